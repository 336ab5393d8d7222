/*
 * Handles /tablegroup/add: loads the database configuration whose id is in the id parameter, adds
 * a new TableGroup named by groupName to its group set, and merges the change within doPost's
 * transaction.
 */
package com.valdador.plugin.dbexplorer.admin.controller;

import com.valdador.plugin.dbexplorer.admin.model.DBExplorerCfgTable;
import com.valdador.plugin.dbexplorer.admin.model.TableGroup;

import java.io.IOException;
import java.util.Set;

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
public class AddTableGroup {

	private final static Logger log = Logger.getLogger(AddTableGroup.class);

	@Autowired
	private SessionFactory sf;

	public void addGroup(String id, String name) {

		Session hs = null;
		try {
			hs = sf.getCurrentSession();

			// Long.valueOf throws on a missing or non-numeric id, and get(0) throws when no row
			// matches; both land in the catch, which logs and rethrows unchecked.
			DBExplorerCfgTable result = (DBExplorerCfgTable) hs.createQuery("from DBExplorerCfgTable db where db.dbId=:id").setParameter("id", Long.valueOf(id)).list().get(0);
			Set<TableGroup> tableGroups = result.getTableGroups();
			// The group goes into a Set, so whether a duplicate name is kept depends on
			// TableGroup's equality.
			tableGroups.add(new TableGroup(name));
			result.setTableGroups(tableGroups);
			hs.merge(result);
		} catch (Exception e) {
			log.error(e, e);
			throw new RuntimeException(e);
		}
	}

	@Transactional
	@RequestMapping("/tablegroup/add")
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		String id = request.getParameter("id");
		String name = request.getParameter("groupName");

		addGroup(id, name);
	}
}
