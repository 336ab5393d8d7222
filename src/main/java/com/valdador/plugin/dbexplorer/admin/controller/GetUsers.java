/*
 * Builds, for one configured database, the table-group access entries of every user in the
 * usertable table, and answers /users with JSON. doPost parses the "id" parameter and calls
 * getUsers. getUsers reads all user ids with native SQL and then queries UserTableGroup rows per
 * user and dbId through the current Hibernate session. The result is [map of user id to Group
 * entries, list of user ids].
 */
package com.valdador.plugin.dbexplorer.admin.controller;

import com.google.gson.Gson;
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
import org.hibernate.type.StandardBasicTypes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class GetUsers {
	private static Logger log = Logger.getLogger(GetUsers.class);

	@Autowired
	private SessionFactory sf;

	/**
	 * Each user costs one Criteria query. A user with no matching rows still gets a map entry with
	 * an empty list.
	 */
	public ArrayList<Object> getUsers(Long id) {
		Session hs = null;
		try {
			hs = sf.getCurrentSession();

			Map<String, ArrayList<Group>> users = new HashMap<String, ArrayList<Group>>();

			List<String> unames = hs
					.createSQLQuery("select userid from usertable")
					.addScalar("userid",
							StandardBasicTypes.STRING).list();
			ArrayList<String> uname = new ArrayList<String>();

			for (String u : unames) {
				log.debug("tworze zapytanie");

				Criteria crit = hs.createCriteria(UserTableGroup.class);

				// The query and the uname list both use the raw user id, before the backslash
				// escaping below.
				crit.add(Restrictions.eq("uzytkownik", u));
				crit.add(Restrictions.eq("dbId", id));

				log.debug("uzytkownik: " + u);
				log.debug("id: " + id);

				List<UserTableGroup> l = crit.list();

				log.debug("ilos\u0107 elementow: " + l.size());

				uname.add(u);

				// Only backslashes are doubled here, not quotes. Example: dom\jan is keyed as
				// dom\\jan in the map, while uname holds dom\jan.
				u = u.replace("\\", "\\\\");
				ArrayList<Group> gr = new ArrayList<Group>();

				for (UserTableGroup ut : l) {
					log.debug("dodaje grupe: nazwa- " + ut.getTableGroupName() + " poziom- " + ut.getAccess());
					gr.add(new Group(ut.getTableGroupName(), ut.getAccess()));

				}
				// Two ids that become the same after escaping would share one map entry, with the
				// later list replacing the earlier.
				users.put(u, gr);
			}

			log.debug("ilosc uzytkownikow: " + users.size());
			ArrayList<Object> ob = new ArrayList<Object>();
			ob.add(users);
			ob.add(uname);
			return ob;
		} catch (Exception e) {
			log.error(e, e);
			throw new RuntimeException(e);
		}
	}

	@Transactional
	@RequestMapping(value = "/users")
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		response.setContentType("text/html;charset=UTF-8");
		Gson gson = new Gson();
		String id = request.getParameter("id");
		ArrayList<Object> dane = null;
		try {
			log.debug("Konweruje id do Longa");
			Long lId = Long.valueOf(id);
			log.debug("Rozpoczynam pobieranie uzytkownikow");

			dane = getUsers(lId);

			PrintWriter pw = response.getWriter();

			String msg = gson.toJson(dane);

			log.debug("wysylam odpowiedz:");
			log.debug(msg);
			pw.print(msg);
			pw.close();
		} catch (Exception e) {
			// A bad id, a query failure or a write failure all end in HTTP 500 carrying the
			// exception message.
			log.error("Blad podczas pobierania uzytkownikow");
			log.error(e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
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
