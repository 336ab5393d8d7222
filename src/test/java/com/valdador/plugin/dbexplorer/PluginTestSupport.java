package com.valdador.plugin.dbexplorer;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.valdador.plugin.framework.host.HostRunner;

import java.sql.Connection;
import java.sql.DriverManager;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The plug-in as the host runner joins it, on a database of its own that is dropped when the tests end.
 * Target databases registered by the tests point at that same database.
 */
public abstract class PluginTestSupport {
	protected static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";
	/**
	 * A new name each run, so runs never meet each other's data.
	 */
	protected static final String DB = "dbex_test_" + System.currentTimeMillis();
	protected static DataSource ds;
	protected static JdbcTemplate jdbc;
	protected static XmlWebApplicationContext plugin;
	protected static MockMvc mvc;

	static {
		try {
			admin("create database " + DB);
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					try {
						// Force ends sessions that are still open at shutdown, which would
						// otherwise block the drop.
						admin("drop database if exists " + DB + " with (force)");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// Points host.db.url at the fresh database before any HostRunner call.
			System.setProperty("host.db.url", SERVER + DB);
			ds = HostRunner.dataSource();
			jdbc = new JdbcTemplate(ds);
			HostRunner.createHostTables(ds);
			plugin = HostRunner.pluginContext(ds);
			// Set before refresh(), since a web context loads its configuration through the
			// servlet context.
			plugin.setServletContext(new MockServletContext());
			plugin.refresh();
			HostRunner.startPlugin(plugin);
			mvc = MockMvcBuilders.webAppContextSetup(plugin).build();
		} catch (Exception e) {
			// A failure here fails every test class built on this one.
			throw new ExceptionInInitializerError(e);
		}
	}

	private static void admin(String sql) throws Exception {
		// Connects to the postgres database because PostgreSQL cannot create or drop the database
		// a session is connected to.
		try (Connection con = DriverManager.getConnection(SERVER + "postgres", "root", "")) {
			con.createStatement().execute(sql);
		}
	}

	/** The request of a user signed in as user (null: nobody), with parameters given as name, value pairs. */
	protected static MockHttpServletRequestBuilder request(String user, String url, String... params) {
		MockHttpServletRequestBuilder b = post(url);
		// A null user sends no username session attribute at all.
		if (user != null) {
			b.sessionAttr("username", user);
		}
		// params must come in pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) {
			b.param(params[i], params[i + 1]);
		}
		return b;
	}

	/** The text that the handler writes. */
	protected static String call(String user, String url, String... params) throws Exception {
		return mvc.perform(request(user, url, params)).andReturn().getResponse().getContentAsString();
	}

	/** The rights JSON that gives user (or a host group) one right on one table group. */
	protected static String rights(String user, String group, int right) {
		// user and group are put in unescaped, so they must hold no quote or backslash.
		return "[{\"user\":\"" + user + "\",\"rights\":[{\"name\":\"" + group + "\",\"right\":" + right + "}]}]";
	}

	/** Registers the test database as a PostgreSQL target named name and gives its id. */
	protected static long addDb(String name) throws Exception {
		// /database/add answers the new id as plain text.
		return Long.parseLong(call("admin", "/database/add", "typ", "PostgreSQL", "nazwa", name, "realName", DB, "adres", "127.0.0.1",
				"port", "5432", "uzytkownik", "root", "haslo", ""));
	}
}
