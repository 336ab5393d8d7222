/*
 * Checks that the plug-in's SQL Server dialect maps text types to Unicode types and back, and that
 * the plug-in's tables exist in the host database under the dbex_ prefix.
 */
package com.valdador.plugin.dbexplorer;

import static org.junit.Assert.assertEquals;

import com.valdador.plugin.dbexplorer.viewer.SQLServerDialect;

import java.sql.Types;

import org.hibernate.dialect.Dialect;
import org.junit.Test;

public class LibraryTest extends PluginTestSupport {

	@Test
	public void sqlServerDialectKeepsTextInUnicodeColumns() {
		Dialect dialect = new SQLServerDialect();
		assertEquals("nvarchar(100)", dialect.getTypeName(Types.VARCHAR, 100, 0, 0));
		assertEquals("nvarchar(max)", dialect.getTypeName(Types.CLOB));
		assertEquals("string", dialect.getHibernateTypeName(Types.NVARCHAR));
	}

	@Test
	public void pluginTablesCarryThePrefix() {
		// All four names are counted at once; a missing or unprefixed table gives less than 4.
		assertEquals(4, (int) jdbc.queryForObject("select count(*) from information_schema.tables where table_name in"
				+ " ('dbex_dbexplorer_cfg_table', 'dbex_table_group', 'dbex_group_table', 'dbex_user_table_group')", Integer.class));
	}
}
