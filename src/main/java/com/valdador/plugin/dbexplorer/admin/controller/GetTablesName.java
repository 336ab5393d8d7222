/*
 * Lists the table names of one configured database for the /tablenames request. pobierzNazwyTabel
 * first looks up the database's settings by name in the host session. It then picks a catalogue
 * query for the database type and runs it through a session from ConnectionService for that
 * database, in a transaction it begins and ends itself. doPost turns the resulting Table nodes
 * into JSON, or writes -1 when loading fails.
 */
package com.valdador.plugin.dbexplorer.admin.controller;

import com.google.gson.Gson;
import com.valdador.plugin.dbexplorer.admin.model.DBExplorerCfgTable;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class GetTablesName {
	private final static Logger log = Logger.getLogger(GetTablesName.class);

	@Autowired
	private SessionFactory sf;

	@Autowired
	private ConnectionService cs;

	/**
	 * uniqueResult throws if several rows share the name. It returns null if none match, and the
	 * getDbType call below then throws outside the try; that exception reaches doPost's catch.
	 */
	public ArrayList<Table> pobierzNazwyTabel(String baza)
			throws HibernateException, Exception {
		Session hs = null;
		DBExplorerCfgTable db = null;

		try {
			hs = sf.getCurrentSession();
			db = (DBExplorerCfgTable) hs.createQuery(
					"from DBExplorerCfgTable db where db.dbName=:baza")
					.setParameter("baza", baza)
					.uniqueResult();
		} catch (Exception e) {
			log.error(e, e);
			throw new RuntimeException(e);
		}

		String query = null;
		// Each query aliases its column to tablename so the one addScalar call below fits all
		// three types. PostgreSQL lists the public schema sorted by name, MSSQL lists sys.tables,
		// and Oracle lists tables in the USERS tablespace.
		if (db.getDbType().equals("PostgreSQL")) {
			query = "select tablename as tablename from pg_tables where schemaname='public' order by tablename";
		} else if (db.getDbType().equals("MSSQL")) {
			query = "select name as tablename from sys.tables";
		} else if (db.getDbType().equals("OracleDB")) {
			query = "select table_name as tablename from all_tables where tablespace_name='USERS'";

		}

		ArrayList<Table> list = new ArrayList<Table>();
		Transaction tx = null;

		hs = null; // the host's session stays open for its transaction, whatever the target does
		try {
			// The target session's transaction is committed on success and rolled back on failure.
			// The finally block closes the session either way.
			hs = cs.getSessionFactory(baza).getCurrentSession();
			tx = hs.beginTransaction();
			SQLQuery sqlQuery = hs.createSQLQuery(query);
			sqlQuery.addScalar("tablename", StandardBasicTypes.STRING);
			List<Object> result = sqlQuery.list();

			for (Object row : result) {
				list.add(new Table(row.toString()));

			}

			tx.commit();
		} catch (Exception e) {
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}

			log.error(e, e);
			// The flag is set and the exception still propagates, so doPost's catch writes -1.
			blad = true;
			throw new RuntimeException(e);
		} finally {
			if (hs != null && hs.isOpen()) {
				hs.close();
			}
		}

		return list;

	}

	/**
	 * doPost resets this to false at the start of each request, and pobierzNazwyTabel sets it when
	 * reading the target database fails.
	 */
	private boolean blad = false;

	@Transactional
	@RequestMapping(value = "/tablenames")
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		this.blad = false;
		Gson gson = new Gson();
		ArrayList<Table> dane;
		response.setContentType("text/html;charset=UTF-8");
		String baza = request.getParameter("baza");
		try {
			dane = pobierzNazwyTabel(baza);

			PrintWriter out = response.getWriter();
			if (!blad) {
				out.print(gson.toJson(dane));
			} else {
				
				// -1 is the JSON answer for a failed lookup, written in place of a list.
				out.print(gson.toJson(-1));
			}
			out.close();
		} catch (Exception e) {
			// Covers an unknown database name and any failure from pobierzNazwyTabel. The response
			// still carries -1 rather than an HTTP error.
			log.error(e, e);
			response.getWriter().print(gson.toJson(-1));
		}
	}

	/**
	 * Gson writes text, leaf (always true) and checked (always false) for each table.
	 */
	class Table {
		String text;
		boolean leaf;
		boolean checked;

		public Table(String text) {
			this.text = text;
			this.leaf = true;
			this.checked = false;
		}
	}
}
