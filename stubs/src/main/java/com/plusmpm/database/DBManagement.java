// Stand-in for the host program's user service (the host can't be had here): reads the host's
// groups and their members from the host database tables that HostRunner creates.
package com.plusmpm.database;

import com.plusmpm.util.GroupInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.sql.DataSource;

public class DBManagement {
	private static DataSource dataSource;

	public static void setDataSource(DataSource ds) {
		dataSource = ds;
	}

	public ArrayList<GroupInfo> GetGruoupList() {
		ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
		for (String[] row : select("select groupname from grouptable order by groupname")) {
			groups.add(new GroupInfo(row[0]));
		}
		return groups;
	}

	/**
	 * Userids of the group's members that start with filter, sorted, from offset, at most limit.
	 */
	public ArrayList<String[]> getUsersIdsFromGroup(String group, String filter, int offset, int limit) {
		return select("select userid from usergrouptable where groupname = ? and userid like ? order by userid offset ? limit ?",
				group, filter + "%", offset, limit);
	}

	private ArrayList<String[]> select(String sql, Object... params) {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		try (Connection con = dataSource.getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				rows.add(new String[] { rs.getString(1) });
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return rows;
	}
}
