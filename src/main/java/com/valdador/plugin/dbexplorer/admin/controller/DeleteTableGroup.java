/*
 * Handles /tablegroup/delete: removes a named table group of one database together with its tables
 * and the user rights granted on it. deleteGroup first bulk-deletes the matching UserTableGroup
 * rows. It then walks the configuration's groups, deleting the named group and its Table entities
 * and collecting the others into a new set, which replaces the collection before the merge.
 */
package com.valdador.plugin.dbexplorer.admin.controller;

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
public class DeleteTableGroup {

	private final static Logger log = Logger.getLogger(DeleteTableGroup.class);

	@Autowired
	private SessionFactory sf;

	public void deleteGroup(String id, String name) {

		Session hs = null;
		try {
			hs = sf.getCurrentSession();

			// Rights are matched on both database id and group name, so a group with the same name
			// in another database keeps its rights.
			Query query = hs.createQuery("delete from UserTableGroup t where t.dbId=:id and t.tableGroupName=:name");
			query.setParameter("id", Long.valueOf(id));
			query.setParameter("name", name);
			query.executeUpdate();

			DBExplorerCfgTable result = (DBExplorerCfgTable) hs.createQuery("from DBExplorerCfgTable db where db.dbId=:id").setParameter("id", Long.valueOf(id)).list().get(0);
			Set<TableGroup> tableGroups = new HashSet<TableGroup>();

			// Every group with the given name is deleted, because the loop does not stop at the
			// first match; for example, groups A, B and C with name B leave A and C.
			for (TableGroup tg : result.getTableGroups()) {
				if (tg.getTableGroupName().equals(name)) {
					for (Table t : tg.getTables()) {
						// A group's tables are deleted before the group itself.
						hs.delete(t);
					}
					hs.delete(tg);
				} else {
					tableGroups.add(tg);
				}
			}

			// Swapping in the set of remaining groups keeps the merged configuration from
			// referring to the deleted ones.
			result.setTableGroups(tableGroups);
			hs.merge(result);

		} catch (Exception e) {
			log.error(e, e);
			throw new RuntimeException(e);
		}
	}

	@Transactional
	@RequestMapping("/tablegroup/delete")
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		String id = request.getParameter("id");
		String name = request.getParameter("name");

		deleteGroup(id, name);
	}
}
