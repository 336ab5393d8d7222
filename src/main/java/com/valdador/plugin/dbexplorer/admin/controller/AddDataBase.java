/*
 * Handles /database/add. It reads seven connection settings from request parameters, saves them as
 * a new DBExplorerCfgTable in the current Hibernate session inside doPost's Spring transaction,
 * and writes the generated id back as the response body.
 */
package com.valdador.plugin.dbexplorer.admin.controller;

import com.valdador.plugin.dbexplorer.admin.model.DBExplorerCfgTable;

import java.io.IOException;
import java.io.PrintWriter;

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
public class AddDataBase {
	private final static Logger log = Logger.getLogger(AddDataBase.class);

	@Autowired
	private SessionFactory sf;

	public long dodajBaze(String nazwa, String realName, String adres, String port, String uzytkownik, String haslo, String typ) {

		Session hs = null;
		try {
			hs = sf.getCurrentSession();

			DBExplorerCfgTable db = new DBExplorerCfgTable(nazwa, realName, adres, port, uzytkownik, haslo, typ);
			hs.save(db);
			// save assigns the generated identifier, so getDbId returns it here.
			return db.getDbId();
		} catch (Exception e) {
			log.error(e, e);
			throw new RuntimeException(e);
		}
	}

	@Transactional
	@RequestMapping("/database/add")
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		response.setContentType("text/html;charset=UTF-8");

		// A missing parameter arrives as null and is stored without any check.
		String typ = request.getParameter("typ");
		String nazwa = request.getParameter("nazwa");
		String realName = request.getParameter("realName");
		String adres = request.getParameter("adres");
		String port = request.getParameter("port");
		String uzytkownik = request.getParameter("uzytkownik");
		String haslo = request.getParameter("haslo");

		long id = dodajBaze(nazwa, realName, adres, port, uzytkownik, haslo, typ);
		PrintWriter pw = response.getWriter();
		// The client receives only the number, for example 42.
		pw.print(id);

		pw.close();
	}
}
