/*
 * Handles /usergrouprights/change: parses a JSON array of per-user rights and saves one
 * UserTableGroup row for each user and group under the given database id. Existing rows for that
 * database are not removed first, so new rows are added alongside them.
 */
package com.valdador.plugin.dbexplorer.admin.controller;

import com.google.gson.Gson;
import com.valdador.plugin.dbexplorer.admin.model.UserTableGroup;
import com.valdador.plugin.dbexplorer.viewer.support.HasPermissionsCondition;

import java.io.IOException;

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
public class ChangeUserGroupRights {
	private final static Logger log = Logger.getLogger(ChangeUserGroupRights.class);

	@Autowired
	private SessionFactory sf;

	/**
	 * Gson target for one user's entry, filled by field name from JSON such as
	 * {"user":"u","rights":[{"name":"g","right":1}]}.
	 */
	static class Right {
		GroupRight[] rights;
		String user;

		public Right() {
		}
	}

	static class GroupRight {
		String name;
		int right;

		public GroupRight() {
		}
	}

	public void changeRights(Right[] rights, String id) {

		Session hs = null;
		try {
			// The shared permission cache is emptied before writing so that later checks read the
			// new rows; it stays cleared even if saving then fails.
			HasPermissionsCondition.cache.clear();
			hs = sf.getCurrentSession();
			for (int i = 0; i < rights.length; i++) {
				for (int j = 0; j < rights[i].rights.length; j++) {
					// For example, two users with three group rights each give six rows, all
					// carrying the same parsed id.
					UserTableGroup ut = new UserTableGroup(rights[i].user, rights[i].rights[j].right, rights[i].rights[j].name, Long.valueOf(id));
					hs.save(ut);
				}

			}

		} catch (Exception e) {
			log.error(e, e);
			throw new RuntimeException(e);
		}
	}

	@Transactional
	@RequestMapping("/usergrouprights/change")
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		String rights = request.getParameter("rights");
		String id = request.getParameter("id");

		Gson gson = new Gson();
		Right[] prawa = gson.fromJson(rights, Right[].class);

		changeRights(prawa, id);
	}

}
