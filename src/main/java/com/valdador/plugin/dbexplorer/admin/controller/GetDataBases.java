/*
 * Lists every configured database from DBExplorerCfgTable and sends it to the /databases request
 * as JSON. wczytajBazy builds a two-element list holding a map from database name to its settings
 * and a list of Baza tree nodes, and doPost serialises that list with Gson. The query uses the
 * current Hibernate session, which depends on the Spring transaction around doPost.
 */
package com.valdador.plugin.dbexplorer.admin.controller;

import com.google.gson.Gson;
import com.valdador.plugin.dbexplorer.admin.model.DBExplorerCfgTable;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class GetDataBases {

	private final static Logger log = Logger.getLogger(GetDataBases.class);
	@Autowired
	private SessionFactory sf;

	/**
	 * Returns [map, nodes]. Example: one row named "crm" gives
	 * [{"crm":[id,"crm",realName,host,port,user,password,type]}, [{"text":"crm","leaf":true}]].
	 * With no rows both parts are empty. If two rows share a name, the map keeps only the later
	 * row's settings while the node list still holds both. Any failure is logged and rethrown as a
	 * RuntimeException.
	 */
	public ArrayList<Object> wczytajBazy() {

		ArrayList<Baza> nazwy = new ArrayList<Baza>();
		Map<String, ArrayList<Object>> dane = new HashMap<String, ArrayList<Object>>();

		Session hs = null;
		try {
			hs = sf.getCurrentSession();
			List<DBExplorerCfgTable> result = hs.createQuery(
					"from DBExplorerCfgTable").list();
			for (DBExplorerCfgTable db : result) {
				ArrayList<Object> list = new ArrayList<Object>();

				nazwy.add(new Baza(db.getDbName()));
				// The values form a positional JSON array: 0 id, 1 name, 2 real name, 3 host, 4
				// port, 5 user, 6 password, 7 type. Reordering these adds changes what each index
				// holds.
				list.add(db.getDbId());
				list.add(db.getDbName());
				list.add(db.getDbRealName());
				list.add(db.getDbUrl());
				list.add(db.getDbPort());
				list.add(db.getDbUser());
				list.add(db.getDbPassword());
				list.add(db.getDbType());
				dane.put(db.getDbName(), list);
			}

			ArrayList<Object> obiekty = new ArrayList<Object>();
			obiekty.add(dane);
			obiekty.add(nazwy);
			return obiekty;
		} catch (Exception e) {
			log.error(e, e);
			throw new RuntimeException(e);
		}
	}

	@Transactional
	@RequestMapping(value = "/databases")
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		response.setContentType("text/html;charset=UTF-8");
		ArrayList<Object> dane = wczytajBazy();
		Gson gson = new Gson();
		PrintWriter out = response.getWriter();
		out.print(gson.toJson(dane));
		out.close();
	}

	/**
	 * Gson writes text and leaf for each node, and leaf is always true, so every database node is
	 * a leaf.
	 */
	class Baza {
		String text;
		boolean leaf;

		public Baza(String text) {
			this.text = text;
			this.leaf = true;
		}
	}
}
