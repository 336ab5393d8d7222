/*
 * Handles /tablegroup/change: replaces the tables of one named group in a database configuration
 * with a list sent as a JSON array of names. doPost parses the JSON with Gson. changeGroup loads
 * the configuration, removes the group's old Table rows with bulk deletes, gives the group a fresh
 * set of Table objects and merges the configuration.
 */
package com.valdador.plugin.dbexplorer.admin.controller;

import com.google.gson.Gson;
import com.valdador.plugin.dbexplorer.admin.model.DBExplorerCfgTable;
import com.valdador.plugin.dbexplorer.admin.model.Table;
import com.valdador.plugin.dbexplorer.admin.model.TableGroup;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class ChangeTableGroup {

	private final static Logger log = Logger.getLogger(ChangeTableGroup.class);

	@Autowired
	private SessionFactory sf;

	/**
	 * Only the first group whose name equals name is changed; if none matches, no tables are
	 * deleted and only the merge runs. A null tables array throws at tables.length and is rethrown
	 * by the catch.
	 */
	public void changeGroup(String id, String[] tables, String name) {

		Session hs = null;
		try {
			hs = sf.getCurrentSession();

			DBExplorerCfgTable result = (DBExplorerCfgTable) hs.createQuery("from DBExplorerCfgTable db where db.dbId=:id").setParameter("id", Long.valueOf(id)).list().get(0);
			Set<Table> sTables = new HashSet<Table>();
			for (int i = 0; i < tables.length; i++) {
				sTables.add(new Table(tables[i]));
			}

			Set<TableGroup> tableGroups = result.getTableGroups();

			for (TableGroup tg : tableGroups) {
				if (tg.getTableGroupName().equals(name)) {
					for (Table t : tg.getTables()) {
						Long tid = t.getTableId();
						// Each old table is removed by its own bulk delete with the id joined into
						// the HQL, so a group of three tables issues three statements.
						Query query = hs.createQuery("delete from Table t where t.tableId=" + tid);
						query.executeUpdate();
					}
					// The old collection is swapped for the new set only after its rows are
					// deleted.
					tg.setTables(sTables);
					break;
				}
			}

			result.setTableGroups(tableGroups);
			hs.merge(result);

		} catch (Exception e) {
			log.error(e, e);
			throw new RuntimeException(e);
		}
	}

	@Transactional
	@RequestMapping("/tablegroup/change")
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		String id = request.getParameter("id");
		String tables = request.getParameter("tables");
		String name = request.getParameter("groupName");

		Gson gson = new Gson();
		// For example, ["a","b"] yields two names; a missing parameter makes fromJson return null.
		String[] tab = gson.fromJson(tables, String[].class);

		changeGroup(id, tab, name);
	}

}
