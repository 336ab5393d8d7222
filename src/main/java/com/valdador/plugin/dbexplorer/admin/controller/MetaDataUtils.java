/*
 * Reads the column types of one table in a configured external database. getTypesForTable looks up
 * the database's settings with getDbCfg in the host Hibernate session. It then opens a plain JDBC
 * connection with getConnection and reads the column metadata of the table. The connection is
 * opened per call and closed before returning.
 */
package com.valdador.plugin.dbexplorer.admin.controller;

import com.valdador.plugin.dbexplorer.admin.model.DBExplorerCfgTable;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class MetaDataUtils {
	private static Logger log = Logger.getLogger(MetaDataUtils.class);

	@Autowired
	private SessionFactory sf;

	@Transactional
	public Map<String, Integer> getTypesForTable(String dbName, String tableName)
			throws Exception {
		Map<String, Integer> types = new HashMap<String, Integer>();

		DBExplorerCfgTable dbCfg = getDbCfg(dbName);
		Connection con = getConnection(dbCfg);
		try {
			DatabaseMetaData meta = con.getMetaData();

			ResultSet rsColumns = meta.getColumns(null, null, tableName, null);
			while (rsColumns.next()) {
				Integer columnType = rsColumns.getInt("DATA_TYPE");
				String columnName = rsColumns.getString("COLUMN_NAME");

				types.put(columnName, columnType);
				log.debug("colType: " + columnType);
			}
			rsColumns.close();
		} finally {
			// The connection is closed even when reading metadata fails, because it is not pooled
			// or reused.
			con.close();
		}
		return types;
	}

	private Connection getConnection(DBExplorerCfgTable db) throws SQLException {
		Connection con = null;
		if (db.getDbType().equals("PostgreSQL")) {
			try {
				con = DriverManager.getConnection(
						"jdbc:postgresql://" + db.getDbUrl() + ":"
								+ db.getDbPort() + "/" + db.getDbRealName(),
						db.getDbUser(), db.getDbPassword());
			} catch (Exception e) {
				log.error(e, e);
				throw e;
			}
		} else if (db.getDbType().equals("MSSQL")) {
			try {
				String c = "jdbc:sqlserver://" + db.getDbUrl() + ":"
						+ db.getDbPort()
						+ ";useUnicode=true;characterEncoding=UTF-8"
						+ ";databaseName=" + db.getDbRealName();
				con = DriverManager.getConnection(c, db.getDbUser(),
						db.getDbPassword());
			} catch (Exception e) {
				log.error(e, e);
				throw e;
			}
		} else if (db.getDbType().equals("OracleDB")) {
			try {
				con = DriverManager.getConnection(
						"jdbc:oracle:thin:@" + db.getDbUrl() + ":" + db.getDbPort() + ":" + db.getDbRealName(), db.getDbUser(),
						db.getDbPassword());
			} catch (Exception e) {
				log.error(e, e);
				throw e;
			}
		}

		// The result is null for any other database type.
		return con;
	}

	@Transactional
	public DBExplorerCfgTable getDbCfg(String dbName) {

		Session hs = null;
		try {
			hs = sf.getCurrentSession();

			Criteria crit = hs.createCriteria(DBExplorerCfgTable.class);

			crit.add(Restrictions.eq("dbName", dbName));
			List<DBExplorerCfgTable> list = crit.list();

			if (list.isEmpty()) {
				return null;
			}
			return list.get(0);
		} catch (Exception e) {
			log.error(e, e);
			throw new RuntimeException(e);
		}
	}
}
