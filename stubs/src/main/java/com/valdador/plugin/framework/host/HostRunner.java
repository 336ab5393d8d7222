// Stand-in for the host program (the host can't be had here): runs the plug-in as the host does,
// in embedded Jetty, on the host's database, with a sign-in stand-in and the host's menu.
package com.valdador.plugin.framework.host;

import com.plusmpm.database.DBManagement;
import com.valdador.plugin.dbexplorer.Hook;
import com.valdador.plugin.dbexplorer.viewer.support.HasPermissionsCondition;
import com.valdador.plugin.framework.PluginContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.web.context.request.RequestContextListener;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

public class HostRunner {

	/** The host database, from the settings host.db.url, host.db.user and host.db.password. */
	public static DataSource dataSource() {
		DriverManagerDataSource ds = new DriverManagerDataSource(System.getProperty("host.db.url", "jdbc:postgresql://127.0.0.1:5432/test"),
				System.getProperty("host.db.user", "root"), System.getProperty("host.db.password", ""));
		ds.setDriverClassName("org.postgresql.Driver");
		return ds;
	}

	/** Creates the host's users, groups and group members tables when missing. */
	public static void createHostTables(DataSource ds) {
		JdbcTemplate jdbc = new JdbcTemplate(ds);
		jdbc.execute("create table if not exists usertable (userid varchar(255) primary key)");
		jdbc.execute("create table if not exists grouptable (groupname varchar(255) primary key)");
		jdbc.execute("create table if not exists usergrouptable (userid varchar(255) references usertable,"
				+ " groupname varchar(255) references grouptable, primary key (userid, groupname))");
		DBManagement.setDataSource(ds);
	}

	/** The plug-in's Spring context (not yet refreshed) under a host context holding the DataSource. */
	public static XmlWebApplicationContext pluginContext(DataSource ds) {
		GenericApplicationContext host = new GenericApplicationContext();
		host.getBeanFactory().registerSingleton("dataSource", ds);
		host.refresh();
		XmlWebApplicationContext plugin = new XmlWebApplicationContext();
		plugin.setParent(host);
		plugin.setConfigLocation("classpath:dbexplorer-context.xml");
		return plugin;
	}

	/** Creates the plug-in's Hook, autowires its PluginContext and starts it. */
	public static Hook startPlugin(ConfigurableApplicationContext plugin) throws Exception {
		plugin.getBeanFactory().registerSingleton("pluginContext", new PluginContext(plugin));
		Hook hook = new Hook();
		plugin.getAutowireCapableBeanFactory().autowireBean(hook);
		hook.start();
		return hook;
	}

	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.INFO);
		final DataSource ds = dataSource();
		createHostTables(ds);
		XmlWebApplicationContext plugin = pluginContext(ds);

		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		handler.setBaseResource(Resource.newClassPathResource("/webapp"));
		handler.addEventListener(new RequestContextListener());
		handler.addFilter(new FilterHolder(new SignIn(new JdbcTemplate(ds))), "/*", EnumSet.of(DispatcherType.REQUEST));
		handler.addServlet(new ServletHolder(new Menu()), "");
		handler.addServlet(DefaultServlet.class, "*.html");
		handler.addServlet(new ServletHolder(new DispatcherServlet(plugin)), "/");

		final Server server = new Server(Integer.parseInt(System.getProperty("host.port", "8080")));
		server.setHandler(handler);
		server.start();
		final Hook hook = startPlugin(plugin);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					hook.stop();
					server.stop();
				} catch (Exception e) {
					Logger.getLogger(HostRunner.class).error(e, e);
				}
			}
		});
		server.join();
	}

	/** Sign-in stand-in: takes the user of HTTP Basic auth when usertable holds it; checks no password. */
	static class SignIn implements Filter {
		private final JdbcTemplate jdbc;

		SignIn(JdbcTemplate jdbc) {
			this.jdbc = jdbc;
		}

		public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
			HttpServletRequest request = (HttpServletRequest) req;
			String auth = request.getHeader("Authorization");
			if (auth != null && auth.startsWith("Basic ")) {
				String user = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2)[0];
				if (jdbc.queryForObject("select count(*) from usertable where userid = ?", Integer.class, user) > 0) {
					request.getSession().setAttribute("username", user);
				}
			}
			if (request.getSession().getAttribute("username") == null) {
				((HttpServletResponse) resp).setHeader("WWW-Authenticate", "Basic realm=\"host\"");
				((HttpServletResponse) resp).sendError(HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			chain.doFilter(req, resp);
		}

		public void init(FilterConfig config) {
		}

		public void destroy() {
		}
	}

	/** The host's menu: Administration, and Viewer when the plug-in's condition holds. */
	static class Menu extends HttpServlet {
		private static final long serialVersionUID = 1L;

		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			response.setContentType("text/html;charset=UTF-8");
			String viewer = new HasPermissionsCondition().isFulfilled() ? "<li><a href=\"viewer\">Viewer</a></li>" : "";
			response.getWriter().print("<html><body><h1>Host</h1><p>" + request.getSession().getAttribute("username")
					+ "</p><ul><li><a href=\"administration\">Administration</a></li>" + viewer + "</ul></body></html>");
		}
	}
}
