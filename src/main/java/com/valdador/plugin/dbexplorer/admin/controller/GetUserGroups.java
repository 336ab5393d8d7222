/*
 * Builds, for one configured database, the table-group access entries of every platform user
 * group, and answers /usergroups with JSON. doPost parses the "id" parameter and calls getUsers.
 * getUsers takes the group list from DBManagement and, for each group, queries UserTableGroup rows
 * by group name and dbId through the current Hibernate session. The result is [map of group name
 * to its Group entries, list of group names].
 */
package com.valdador.plugin.dbexplorer.admin.controller;

import com.google.gson.Gson;
import com.plusmpm.database.DBManagement;
import com.plusmpm.util.GroupInfo;
import com.valdador.plugin.dbexplorer.admin.model.UserTableGroup;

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
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class GetUserGroups {

	private static final long serialVersionUID = 1L;

	private static Logger log = Logger.getLogger(GetUserGroups.class);

	@Autowired
	private SessionFactory sf;

	/**
	 * Each group costs one Criteria query. A group with no matching rows still gets a map entry
	 * with an empty list.
	 */
	public ArrayList<Object> getUsers(Long id) {
		DBManagement dbm = new DBManagement();
		Session hs = null;
		try {
			hs = sf.getCurrentSession();

			ArrayList<String> gname = new ArrayList<String>();
			Map<String, ArrayList<Group>> groups = new HashMap<String, ArrayList<Group>>();

			ArrayList<GroupInfo> allGroup = dbm.GetGruoupList();

			for (GroupInfo gi : allGroup) {
				gname.add(gi.getM_sGroupName());
				Criteria crit = hs.createCriteria(UserTableGroup.class);

				// The query uses the group name as stored, before the escaping further down
				// changes it.
				crit.add(Restrictions.eq("uzytkownik", gi.getM_sGroupName()));
				crit.add(Restrictions.eq("dbId", id));

				log.debug("uzytkownik: " + gi.getM_sGroupName());
				log.debug("id: " + id);

				List<UserTableGroup> l = crit.list();

				// escape backslashes and quotes in the group name used as map key
				if ((gi.getM_sGroupName().contains("\""))
						|| (gi.getM_sGroupName().contains("\\"))) {
					// This rewrites the name on the GroupInfo object itself. Example: a"b becomes
					// a\"b; Gson then escapes it again, so a client parsing the JSON sees the key
					// a\"b.
					gi.setM_sGroupName(gi
							.getM_sGroupName()
							.replace("\\", "\\\\")
							.replace("\"", "\\\""));
				}
				ArrayList<Group> gr = new ArrayList<Group>();

				for (UserTableGroup ut : l) {
					gr.add(new Group(ut.getTableGroupName(), ut.getAccess()));
				}
				groups.put(gi.getM_sGroupName(), gr);
			}

			ArrayList<Object> ob = new ArrayList<Object>();
			ob.add(groups);
			// gname was filled before the escaping, so this list keeps the raw names, e.g. a"b,
			// while the map keys are escaped.
			ob.add(gname);
			return ob;
		} catch (Exception e) {
			log.error(e, e);
			throw new RuntimeException(e);
		}
	}

	@Transactional
	@RequestMapping(value = "/usergroups")
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		response.setContentType("text/html;charset=UTF-8");
		Gson gson = new Gson();
		String id = request.getParameter("id");
		ArrayList<Object> dane = null;
		try {
			dane = getUsers(Long.valueOf(id));
		} catch (Exception e) {
			log.error(e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			return;
		}
		PrintWriter pw = response.getWriter();

		String msg = gson.toJson(dane);
		log.debug(msg);
		pw.print(msg);
		pw.close();
	}

	class Group {
		String name;
		int access;

		public Group(String name, int access) {
			this.name = name;
			this.access = access;
		}
	}
}
