/*
 * Handles /database/change: loads the configuration row by id, drops the cached connection under
 * its current name, overwrites all seven settings from request parameters and merges the row
 * within doPost's transaction.
 */
package com.valdador.plugin.dbexplorer.admin.controller;

import com.valdador.plugin.dbexplorer.admin.model.DBExplorerCfgTable;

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
public class ChangeDataBase {
	private final static Logger log = Logger.getLogger(ChangeDataBase.class);

	@Autowired
	private SessionFactory sf;
	@Autowired
	private ConnectionService cs;

	/**
	 * Every field is replaced, so a parameter left out of the request sets that field to null.
	 */
	public void zmienBaze(String id, String nazwa, String realName, String adres, String port, String uzytkownik, String haslo, String typ) {

		Session hs = null;
		try {
			hs = sf.getCurrentSession();
			// A non-numeric id or no matching row throws here, and the catch logs it and rethrows
			// it as a RuntimeException.
			DBExplorerCfgTable db = (DBExplorerCfgTable) hs.createQuery("from DBExplorerCfgTable p where p.dbId=:id").setParameter("id", Long.valueOf(id)).list().get(0);
			// This must run before setDbName. ConnectionService caches session factories by name,
			// so after a rename the old entry could no longer be found and its factory with the
			// old settings would stay open.
			cs.closeSessionFactory(db.getDbName());
			db.setDbName(nazwa);
			db.setDbRealName(realName);
			db.setDbUrl(adres);
			db.setDbPort(port);
			db.setDbUser(uzytkownik);
			db.setDbPassword(haslo);
			db.setDbType(typ);
			hs.merge(db);
		} catch (Exception e) {
			log.error(e, e);
			throw new RuntimeException(e);
		}
	}

	@Transactional
	@RequestMapping("/database/change")
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		response.setContentType("text/html;charset=UTF-8");

		String id = request.getParameter("id");
		String typ = request.getParameter("typ");
		String nazwa = request.getParameter("nazwa");
		String realName = request.getParameter("realName");
		String uzytkownik = request.getParameter("uzytkownik");
		String haslo = request.getParameter("haslo");
		String adres = request.getParameter("adres");
		String port = request.getParameter("port");

		zmienBaze(id, nazwa, realName, adres, port, uzytkownik, haslo, typ);
	}

}
