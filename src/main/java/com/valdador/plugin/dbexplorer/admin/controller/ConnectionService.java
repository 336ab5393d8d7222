/*
 * Keeps one Hibernate SessionFactory per configured database name. Each factory is built on first
 * request from the DBExplorerCfgTable that MetaDataUtils returns for that name, and is reused
 * afterwards. getSessionFactory and closeSessionFactory are both synchronized on the service, so a
 * build and a removal never interleave. Code that changes or deletes a configuration calls
 * closeSessionFactory, so the next request builds a new factory from the current settings.
 */
package com.valdador.plugin.dbexplorer.admin.controller;

import com.valdador.plugin.dbexplorer.admin.model.DBExplorerCfgTable;
import com.valdador.plugin.dbexplorer.viewer.SQLServerDialect;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConnectionService {
	private static Logger log = Logger.getLogger(ConnectionService.class);

	@Autowired
	private MetaDataUtils mdu;

	/**
	 * Created lazily by getSf; getSessionFactory adds entries and closeSessionFactory removes
	 * them.
	 */
	private Map<String, SessionFactory> sf;

	public synchronized SessionFactory getSessionFactory(String dbName) {
		if (getSf().containsKey(dbName)) {
			log.debug("Znaleziono polącenie dla bazy: " + dbName);
			return getSf().get(dbName);
		} else {
			log.debug("nie znaleziono polaczenia dla bazy: " + dbName);
			DBExplorerCfgTable db = mdu.getDbCfg(dbName);
			Configuration cfg = new Configuration();

			// Only the type strings PostgreSQL, MSSQL and OracleDB set a dialect, driver and URL;
			// any other type gets only the common properties below, and a null type throws.
			if (db.getDbType().equals("PostgreSQL")) {
				cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQLDialect");
				cfg.setProperty("hibernate.connection.driver_class", "org.postgresql.Driver");
				cfg.setProperty("hibernate.connection.url", "jdbc:postgresql://" + db.getDbUrl() + ":" + db.getDbPort() + "/" + db.getDbRealName());
			}

			else if (db.getDbType().equals("MSSQL")) {
				cfg.setProperty("hibernate.dialect", SQLServerDialect.class.getName());
				cfg.setProperty("hibernate.connection.driver_class", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
				cfg.setProperty("hibernate.connection.url", "jdbc:sqlserver://" + db.getDbUrl() + ":" + db.getDbPort() + ";useUnicode=true;characterEncoding=UTF-8"
						+ ";databaseName=" + db.getDbRealName());
			} else if (db.getDbType().equals("OracleDB")) {
				cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.OracleDialect");
				cfg.setProperty("hibernate.connection.driver_class", "oracle.jdbc.driver.OracleDriver");
				cfg.setProperty("hibernate.connection.url", "jdbc:oracle:thin:@" + db.getDbUrl() + ":" + db.getDbPort() + ":" + db.getDbRealName());
			}

			cfg.setProperty("hibernate.connection.username", db.getDbUser());
			cfg.setProperty("hibernate.connection.password", db.getDbPassword());
			// With update, Hibernate alters the target schema to match any mapped classes when the
			// factory is built.
			cfg.setProperty("hibernate.hbm2ddl.auto", "update");
			// The thread setting binds this factory's getCurrentSession to the calling thread
			// instead of to Spring's transactions.
			cfg.setProperty("hibernate.current_session_context_class", "thread");

			try {
				ClassLoader old = Thread.currentThread().getContextClassLoader();
				try {
					// The plugin's own class loader is made current while building, so Hibernate
					// resolves driver and dialect classes from the plugin; finally restores the
					// caller's loader even on failure.
					Thread.currentThread().setContextClassLoader(ConnectionService.class.getClassLoader());
					SessionFactory s = cfg.buildSessionFactory();
					// The factory is cached only after a successful build, so a failed build is
					// tried again on the next call.
					getSf().put(dbName, s);
					return s;
				} finally {
					Thread.currentThread().setContextClassLoader(old);
				}
			} catch (Exception ex) {
				log.error(ex, ex);
				throw new RuntimeException(ex);
			}

		}
	}

	/**
	 * Closes and forgets the cached connection of dbName, so that its changed settings are read again.
	 */
	public synchronized void closeSessionFactory(String dbName) {
		SessionFactory s = getSf().remove(dbName);
		if (s != null) {
			s.close();
		}
	}

	public Map<String, SessionFactory> getSf() {
		if (sf == null) {
			sf = new HashMap<String, SessionFactory>();
		}
		return sf;
	}

	/**
	 * A null passed here is replaced by an empty map on the next getSf call.
	 */
	public void setSf(Map<String, SessionFactory> sf) {
		this.sf = sf;
	}
}
