/*
 * Lists the table groups of one configured database and the tables in each group, and answers
 * /tablegroups with JSON. doPost passes the "id" request parameter to getGroups. getGroups loads
 * that DBExplorerCfgTable row through the current Hibernate session inside doPost's transaction
 * and returns [map of group name to table names, list of Group tree nodes].
 */
package com.valdador.plugin.dbexplorer.admin.controller;

import com.google.gson.Gson;
import com.valdador.plugin.dbexplorer.admin.model.DBExplorerCfgTable;
import com.valdador.plugin.dbexplorer.admin.model.Table;
import com.valdador.plugin.dbexplorer.admin.model.TableGroup;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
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
public class GetTableGroups {

	private static final long serialVersionUID = 1L;
	private final static Logger log = Logger.getLogger(GetTableGroups.class);

	@Autowired
	private SessionFactory sf;

	/**
	 * The id is parsed with Long.valueOf, so a null or non-numeric id throws
	 * NumberFormatException. With no matching row, get(0) throws. In both cases the error is
	 * logged and rethrown as a RuntimeException. Example: a group "sales" with tables a and b
	 * gives [{"sales":["a","b"]}, [{"text":"sales","leaf":true}]].
	 */
	public ArrayList<Object> getGroups(String id) {

		Session hs = null;
		try {
			hs = sf.getCurrentSession();
			ArrayList<Group> groups = new ArrayList<Group>();
			Map<String, ArrayList<Object>> dane = new HashMap<String, ArrayList<Object>>();

			DBExplorerCfgTable result = (DBExplorerCfgTable) hs.createQuery(
					"from DBExplorerCfgTable db where db.dbId=:id")
					.setParameter("id", Long.valueOf(id))
					.list().get(0);

			for (TableGroup tg : result.getTableGroups()) {
				String groupName = tg.getTableGroupName();

				groups.add(new Group(groupName));
				ArrayList<Object> tables = new ArrayList<Object>();

				for (Table t : tg.getTables()) {

					tables.add(t.getTableName());
				}

				// Groups with the same name overwrite each other's table list in the map, but each
				// still adds its own node to the groups list.
				dane.put(groupName, tables);
			}

			ArrayList<Object> obiekty = new ArrayList<Object>();
			obiekty.add(dane);
			obiekty.add(groups);
			return obiekty;
		} catch (Exception e) {
			log.error(e, e);
			throw new RuntimeException(e);
		}
	}

	@Transactional
	@RequestMapping(value = "/tablegroups")
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		Gson gson = new Gson();
		response.setContentType("text/html;charset=UTF-8");
		String id = request.getParameter("id");
		ArrayList<Object> dane = getGroups(id);

		PrintWriter out = response.getWriter();

		out.print(gson.toJson(dane));
		out.close();
	}

	/**
	 * Each group is sent as a leaf node, with only its name and leaf written by Gson.
	 */
	class Group {
		String text;
		boolean leaf;

		public Group(String text) {
			this.text = text;
			this.leaf = true;
		}
	}
}
