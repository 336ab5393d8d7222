/*
 * Checks on request whether a configured database can be reached. doPost reads the baza parameter,
 * and testuj loads that database's stored connection record through the injected SessionFactory.
 * It then builds a separate Hibernate factory from that record and runs one trivial query through
 * testQuery. The temporary factory is closed after the check whatever its outcome. The HTTP reply
 * is a JSON number: 0 when the check finishes and -1 when any exception reaches doPost.
 */
package com.valdador.plugin.dbexplorer.admin.controller;

import com.google.gson.Gson;
import com.valdador.plugin.dbexplorer.admin.model.DBExplorerCfgTable;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class Test {

	private static final Logger log = Logger.getLogger(Test.class);

	@Autowired
	private SessionFactory sf;

	/**
	 * Returns false whenever the query succeeds and has no path that returns true; failures are
	 * logged and rethrown, so callers see an exception instead.
	 */
	public boolean testuj(String baza) throws Exception {
		try {

			// getDb gives null when no record has this dbName; the getDbType call below then
			// throws, and the catch reports it.
			DBExplorerCfgTable db = getDb(baza);

			Configuration cfg = new Configuration();

			if (db.getDbType().equals("PostgreSQL")) {
				cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQLDialect");
				cfg.setProperty("hibernate.connection.driver_class", "org.postgresql.Driver");
				cfg.setProperty("hibernate.connection.url",
						"jdbc:postgresql://" + db.getDbUrl() + ":" + db.getDbPort() + "/" + db.getDbRealName());
			} else if (db.getDbType().equals("MSSQL")) {
				cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.SQLServerDialect");
				cfg.setProperty("hibernate.connection.driver_class", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
				cfg.setProperty("hibernate.connection.url",
						"jdbc:sqlserver://" + db.getDbUrl() + ":" + db.getDbPort() + ";databaseName=" + db.getDbRealName());
			} else if (db.getDbType().equals("OracleDB")) {
				cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.OracleDialect");
				cfg.setProperty("hibernate.connection.driver_class", "oracle.jdbc.driver.OracleDriver");
				cfg.setProperty("hibernate.connection.url",
						"jdbc:oracle:thin:@" + db.getDbUrl() + ":" + db.getDbPort() + ":" + db.getDbRealName());
			}
			cfg.setProperty("hibernate.connection.username", db.getDbUser());
			cfg.setProperty("hibernate.connection.password", db.getDbPassword());
			cfg.setProperty("hibernate.hbm2ddl.auto", "update");
			// The thread context is what lets getCurrentSession below return a session
			// bound to this thread.
			cfg.setProperty("hibernate.current_session_context_class", "thread");
			// A new factory per call means each check opens its own connections; closing it in
			// finally releases them even when the query fails.
			SessionFactory factory = cfg.buildSessionFactory();
			try {
				Session session = factory.getCurrentSession();

				testQuery(session, db.getDbType());
			} finally {
				factory.close();
			}
			// Reached only when the query succeeds, so doPost then prints 0.
			return false;
		} catch (Exception ex) {
			log.error(ex, ex);
			throw ex;
		}
	}

	/**
	 * Runs a minimal query in its own transaction: select 1 for PostgreSQL and MSSQL, and a select
	 * from dual for Oracle. Any failure is rolled back, logged and wrapped in a RuntimeException.
	 */
	private void testQuery(Session hs, String dbType) {
		Transaction tx = null;
		try {
			tx = hs.beginTransaction();

			if (dbType.equals("PostgreSQL")) {
				hs.createSQLQuery("select 1").list();
			} else if (dbType.equals("MSSQL")) {
				hs.createSQLQuery("select 1").list();
			} else if (dbType.equals("OracleDB")) {
				hs.createSQLQuery("select  * from dual").list();
			}

			tx.commit();
		} catch (Exception e) {
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			log.error(e, e);
			throw new RuntimeException(e);
		} finally {
			// With the thread context, commit or rollback already closes the session, so the
			// isOpen check keeps it from being closed twice.
			if (hs != null && hs.isOpen()) {
				hs.close();
			}
		}

	}

	/**
	 * Looks up the stored record whose dbName equals baza; uniqueResult gives null for no match
	 * and throws when several rows match.
	 */
	private DBExplorerCfgTable getDb(String baza) throws Exception {
		Session hs = null;
		try {
			hs = sf.getCurrentSession();
			return (DBExplorerCfgTable) hs.createQuery("from DBExplorerCfgTable db where db.dbName=:baza")
					.setParameter("baza", baza).uniqueResult();
		} catch (Exception e) {
			log.error(e, e);
			throw e;
		}
	}

	/**
	 * Supplies the transaction that the current session in getDb runs in.
	 */
	@Transactional
	@RequestMapping("/test")
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		Gson gson = new Gson();

		response.setContentType("text/html;charset=UTF-8");
		String baza = request.getParameter("baza");
		PrintWriter out = response.getWriter();
		try {
			// The true branch is never taken, so -1 comes only from the catch below.
			if (testuj(baza)) {
				out.print(gson.toJson(-1));
			} else {
				out.print(gson.toJson(0));
			}
		} catch (Exception e) {
			out.print(gson.toJson(-1));
			log.error(e, e);
		}
		out.close();
	}
}
