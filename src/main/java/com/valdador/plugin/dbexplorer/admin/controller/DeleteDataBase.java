/*
 * Handles /database/delete: looks up the configuration by name, closes its cached connection,
 * bulk-deletes the user rights rows for its id and deletes the configuration row, all within
 * doPost's transaction.
 */
package com.valdador.plugin.dbexplorer.admin.controller;

import com.valdador.plugin.dbexplorer.admin.model.DBExplorerCfgTable;

import java.io.IOException;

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
public class DeleteDataBase {
	private final static Logger log = Logger.getLogger(DeleteDataBase.class);

	@Autowired
	private SessionFactory sf;
	@Autowired
	private ConnectionService cs;

	public void usunBaze(String nazwa) {

		Session hs = null;
		try {
			hs = sf.getCurrentSession();
			// The lookup is by name, not id. If several rows share the name, only the first one
			// returned is deleted, and if none match, the call throws.
			DBExplorerCfgTable db = (DBExplorerCfgTable) hs.createQuery("from DBExplorerCfgTable db where db.dbName=:nazwa").setParameter("nazwa", nazwa).list().get(0);

			// Closing the cached factory is not undone by a rollback; if a later step fails, the
			// factory is simply rebuilt on its next use.
			cs.closeSessionFactory(db.getDbName());
			// Removes every user rights row for this database before the configuration row itself
			// is deleted.
			Query query = hs.createQuery("delete from UserTableGroup t where t.dbId='" + db.getDbId() + "'");
			query.executeUpdate();
			hs.delete(db);
		} catch (Exception e) {
			log.error(e, e);
			throw new RuntimeException(e);
		}
	}

	@Transactional
	@RequestMapping("/database/delete")
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		response.setContentType("text/html;charset=UTF-8");
		String nazwa = request.getParameter("nazwa");
		usunBaze(nazwa);
	}

}
