/*
 * Answers /users/group with the ids of the users in the group named by the "grupa" parameter.
 * getUsers asks DBManagement for the group's members, keeps the first element of each returned
 * row, and wraps the list as the single element of the JSON array.
 */
package com.valdador.plugin.dbexplorer.admin.controller;

import com.google.gson.Gson;
import com.plusmpm.database.DBManagement;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class GetUsersByGroup {

	public ArrayList<Object> getUsers(String grupa) {

		DBManagement dbm = new DBManagement();
		// The parameter is passed through unchecked, including when it is null.
		ArrayList<String[]> s = dbm.getUsersIdsFromGroup(grupa, "", 0, 100000);

		ArrayList<String> unames = new ArrayList<String>();

		for (String[] ss : s) {
			// Only index 0 of each row is kept. Example: rows [["jan", ...], ["ola", ...]] give
			// [["jan","ola"]].
			unames.add(ss[0]);
		}

		ArrayList<Object> ob = new ArrayList<Object>();
		ob.add(unames);
		return ob;
	}

	@Transactional
	@RequestMapping(value = "/users/group")
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		response.setContentType("text/html;charset=UTF-8");
		Gson gson = new Gson();
		String grupa = request.getParameter("grupa");
		ArrayList<Object> dane = getUsers(grupa);

		PrintWriter pw = response.getWriter();
		pw.print(gson.toJson(dane));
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
