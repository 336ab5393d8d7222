package com.valdador.plugin.dbexplorer;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DataBasesTest extends PluginTestSupport {

	@Test
	public void addedDatabaseIsListed() throws Exception {
		long id = addDb("listed");
		assertTrue(call("admin", "/databases").contains("\"listed\":[" + id + ",\"listed\",\"" + DB + "\",\"127.0.0.1\",\"5432\",\"root\",\"\",\"PostgreSQL\"]"));
	}
}
