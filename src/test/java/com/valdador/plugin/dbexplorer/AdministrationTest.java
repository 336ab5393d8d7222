/*
 * Drives the plug-in's administration endpoints through MockMvc as the admin user and checks their
 * JSON or text answers, and the plug-in's own tables read back over JDBC. Class setup fills the
 * host's user, group and membership tables and creates one table in the shared test database, so a
 * target registered with addDb can see it. Each test registers its own target under a distinct a_
 * name, so the tests do not depend on each other's order although they share one database for the
 * whole run.
 */
package com.valdador.plugin.dbexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;

import com.valdador.plugin.dbexplorer.viewer.support.HasPermissionsCondition;

import org.junit.BeforeClass;
import org.junit.Test;

public class AdministrationTest extends PluginTestSupport {

	@BeforeClass
	public static void hostUsers() {
		// The a_ prefix keeps these rows apart from the v_ rows that ViewerTest puts into the same
		// host tables, since both classes share the one static database of PluginTestSupport.
		jdbc.update("insert into usertable values ('a_ola'), ('a_piotr'), ('a_zofia')");
		jdbc.update("insert into grouptable values ('a_kadry'), ('a_ksiegowosc')");
		// Two of the three users belong to the first group and the second group has no members;
		// later checks expect one group with a right, one with an empty list, and a member list of
		// exactly two.
		jdbc.update("insert into usergrouptable values ('a_piotr', 'a_kadry'), ('a_zofia', 'a_kadry')");
		// A real table in the test database, so a target registered with addDb lists it among its
		// table names.
		jdbc.execute("create table a_faktury (nr integer)");
	}

	/**
	 * Rights of each host user on the table groups of target id, as the admin listing gives them.
	 */
	private static String users(long id) throws Exception {
		return call("admin", "/users", "id", "" + id);
	}

	/**
	 * Open sessions on the test database, counted from PostgreSQL's pg_stat_activity view, to see
	 * whether a connection test leaves connections open.
	 */
	private static int connections() {
		return jdbc.queryForObject("select count(*) from pg_stat_activity where datname = ?", Integer.class, DB);
	}

	@Test
	public void administrationScreenOpens() throws Exception {
		// The first check only sees the forward; the second makes sure the page is really packaged
		// under webapp on the classpath.
		mvc.perform(request("admin", "/administration")).andExpect(forwardedUrl("/administration.html"));
		assertNotNull(getClass().getResource("/webapp/administration.html"));
	}

	@Test
	public void addedDatabaseIsListed() throws Exception {
		long id = addDb("a_listed");
		// The listing is keyed by target name and holds, in order, id, name, database name,
		// address, port as text, user, password and type; the password is empty because addDb
		// sends an empty one.
		assertTrue(call("admin", "/databases").contains("\"a_listed\":[" + id + ",\"a_listed\",\"" + DB + "\",\"127.0.0.1\",\"5432\",\"root\",\"\",\"PostgreSQL\"]"));
	}

	@Test
	public void databaseIsChangedAndDeletedWithItsGroupsAndRights() throws Exception {
		long id = addDb("a_old");
		// A change by id replaces every field, including the name, and the listing key follows the
		// new name.
		call("admin", "/database/change", "id", "" + id, "typ", "MSSQL", "nazwa", "a_new", "realName", "r", "adres", "h", "port", "1",
				"uzytkownik", "u", "haslo", "p");
		assertTrue(call("admin", "/databases").contains("\"a_new\":[" + id + ",\"a_new\",\"r\",\"h\",\"1\",\"u\",\"p\",\"MSSQL\"]"));

		// A group, a table in it and a right make the rows that the delete must also remove; the
		// three counts below check each plug-in table by target id or table name.
		call("admin", "/tablegroup/add", "id", "" + id, "groupName", "g");
		call("admin", "/tablegroup/change", "id", "" + id, "groupName", "g", "tables", "[\"a_faktury\"]");
		call("admin", "/userrights/change", "id", "" + id, "rights", rights("a_ola", "g", 1));
		// Deletion goes by name, not id, so it must use the new name.
		call("admin", "/database/delete", "nazwa", "a_new");

		assertFalse(call("admin", "/databases").contains("a_new"));
		assertEquals(0, (int) jdbc.queryForObject("select count(*) from dbex_table_group where db_id = ?", Integer.class, id));
		assertEquals(0, (int) jdbc.queryForObject("select count(*) from dbex_group_table where table_name = 'a_faktury'", Integer.class));
		assertEquals(0, (int) jdbc.queryForObject("select count(*) from dbex_user_table_group where db_id = ?", Integer.class, id));
	}

	@Test
	public void connectionTestAnswersZeroOnlyForAReachableTarget() throws Exception {
		// Three targets: one reachable, one on the right host but port 1, and one of type MSSQL,
		// also on port 1.
		addDb("a_reachable");
		call("admin", "/database/add", "typ", "PostgreSQL", "nazwa", "a_wrongport", "realName", DB, "adres", "127.0.0.1", "port", "1",
				"uzytkownik", "root", "haslo", "");
		call("admin", "/database/add", "typ", "MSSQL", "nazwa", "a_mssql", "realName", DB, "adres", "127.0.0.1", "port", "1",
				"uzytkownik", "sa", "haslo", "");
		// Baseline taken after the adds, so only connections opened by the test calls count.
		int connections = connections();
		// Repeated so that one leaked connection per call would show as growth over the baseline.
		for (int i = 0; i < 3; i++) {
			assertEquals("0", call("admin", "/test", "baza", "a_reachable"));
		}
		// Polls at most 20 times 100 ms, about two seconds, until the count falls back to the
		// baseline.
		for (int i = 0; i < 20 && connections() > connections; i++) {
			Thread.sleep(100); // a closed connection's server process ends a moment later
		}
		assertEquals(connections, connections());
		// An unreachable target answers "-1" for either type instead of failing the request.
		assertEquals("-1", call("admin", "/test", "baza", "a_wrongport"));
		assertEquals("-1", call("admin", "/test", "baza", "a_mssql"));
	}

	@Test
	public void tableNamesOfTheTarget() throws Exception {
		addDb("a_names");
		// Each table name comes as an unchecked tree leaf.
		assertTrue(call("admin", "/tablenames", "baza", "a_names").contains("{\"text\":\"a_faktury\",\"leaf\":true,\"checked\":false}"));
		long id = addDb("a_moved");
		assertTrue(call("admin", "/tablenames", "baza", "a_moved").contains("\"a_faktury\""));
		// Moving the same target to port 1 makes the listing answer "-1", so the names come from a
		// connection with the current settings, not from the earlier answer.
		call("admin", "/database/change", "id", "" + id, "typ", "PostgreSQL", "nazwa", "a_moved", "realName", DB, "adres", "127.0.0.1", "port", "1",
				"uzytkownik", "root", "haslo", "");
		assertEquals("-1", call("admin", "/tablenames", "baza", "a_moved"));
	}

	@Test
	public void groupsAreAddedChangedListedAndDeletedWithTheirRights() throws Exception {
		long id = addDb("a_groups");
		call("admin", "/tablegroup/add", "id", "" + id, "groupName", "g1");
		call("admin", "/tablegroup/add", "id", "" + id, "groupName", "g2");
		call("admin", "/tablegroup/change", "id", "" + id, "groupName", "g1", "tables", "[\"x\",\"y\"]");
		// The second list replaces the first, so x is gone and only y and z remain, in either
		// order, which the regex below allows.
		call("admin", "/tablegroup/change", "id", "" + id, "groupName", "g1", "tables", "[\"y\",\"z\"]");
		String groups = call("admin", "/tablegroups", "id", "" + id);
		// The answer holds a map of group to tables and a list of tree leaves, one per group; a
		// group with no tables maps to an empty list.
		assertTrue(groups, groups.matches(".*\"g1\":\\[\"[yz]\",\"[yz]\"\\].*") && groups.contains("\"g2\":[]"));
		assertTrue(groups.contains("{\"text\":\"g1\",\"leaf\":true}") && groups.contains("{\"text\":\"g2\",\"leaf\":true}"));

		// Rights on both groups, so the delete can be seen to remove only the right on g1.
		call("admin", "/userrights/change", "id", "" + id, "rights",
				"[{\"user\":\"a_ola\",\"rights\":[{\"name\":\"g1\",\"right\":1},{\"name\":\"g2\",\"right\":2}]}]");
		call("admin", "/tablegroup/delete", "id", "" + id, "name", "g1");
		// Deleting g1 drops its tables from dbex_group_table and its right from the user, while g2
		// and its right stay.
		assertEquals("[{\"g2\":[]},[{\"text\":\"g2\",\"leaf\":true}]]", call("admin", "/tablegroups", "id", "" + id));
		assertTrue(users(id).contains("\"a_ola\":[{\"name\":\"g2\",\"access\":2}]"));
		assertEquals(0, (int) jdbc.queryForObject("select count(*) from dbex_group_table where table_name in ('x', 'y', 'z')", Integer.class));
	}

	@Test
	public void usersAndHostGroupsWithTheirRights() throws Exception {
		long id = addDb("a_users");
		call("admin", "/tablegroup/add", "id", "" + id, "groupName", "g");
		// The rights endpoint is given a host group's name here, and the group listing below shows
		// it with access 3.
		call("admin", "/userrights/change", "id", "" + id, "rights", rights("a_kadry", "g", 3));
		String users = users(id);
		// Members of that host group still list no rights of their own, so a group's right is not
		// copied onto its users in this listing.
		assertTrue(users, users.contains("\"a_ola\":[]") && users.contains("\"a_piotr\":[]") && users.contains("\"a_zofia\""));
		String groups = call("admin", "/usergroups", "id", "" + id);
		assertTrue(groups, groups.contains("\"a_kadry\":[{\"name\":\"g\",\"access\":3}]") && groups.contains("\"a_ksiegowosc\":[]"));
		// The answer is an array holding one sorted list of member ids.
		assertEquals("[[\"a_piotr\",\"a_zofia\"]]", call("admin", "/users/group", "grupa", "a_kadry"));
	}

	@Test
	public void userRightsReplaceAndGroupRightsAdd() throws Exception {
		long id = addDb("a_rights");
		// Any cached entry must be cleared by a rights change; the cache is the static map of
		// HasPermissionsCondition.
		HasPermissionsCondition.cache.put("a_ola", false);
		call("admin", "/userrights/change", "id", "" + id, "rights", rights("a_ola", "g1", 1));
		assertTrue(HasPermissionsCondition.cache.isEmpty());
		// User rights are replaced as a whole: setting a right for another user drops the first
		// user's right, so that user lists none again.
		call("admin", "/userrights/change", "id", "" + id, "rights", rights("a_piotr", "g1", 2));
		assertTrue(users(id).contains("\"a_ola\":[]"));

		HasPermissionsCondition.cache.put("a_ola", false);
		// The host-group rights endpoint adds to the stored rights instead: the earlier user keeps
		// g1 and the new one gains g2, and it too clears the cache.
		call("admin", "/usergrouprights/change", "id", "" + id, "rights", rights("a_zofia", "g2", 1));
		assertTrue(HasPermissionsCondition.cache.isEmpty());
		String users = users(id);
		assertTrue(users, users.contains("\"a_piotr\":[{\"name\":\"g1\",\"access\":2}]") && users.contains("\"a_zofia\":[{\"name\":\"g2\",\"access\":1}]"));
	}
}
