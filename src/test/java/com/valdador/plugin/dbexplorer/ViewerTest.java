/*
 * Drives the viewer endpoints as signed-in users on a target that points at the test database, and
 * checks the answers and the rows left behind. Class setup creates v_ tables of different shapes,
 * registers the target, puts five of them into one table group and grants one user right 2 on it,
 * while a second group stays empty. Tests then read, filter, change, delete, export and import
 * rows as that user, and check refusals for tables outside the group, unknown columns and users
 * without rights. Helpers build a permission check on a mock request, a filter call, an in-memory
 * workbook and a multipart import request.
 */
package com.valdador.plugin.dbexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;

import com.google.gson.JsonParser;
import com.valdador.plugin.dbexplorer.viewer.controller.GetDataBases;
import com.valdador.plugin.dbexplorer.viewer.support.HasPermissionsCondition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.NestedServletException;

public class ViewerTest extends PluginTestSupport {
	private static long id;

	@BeforeClass
	public static void tablesAndRights() throws Exception {
		// Three users: one gets rights in setup, one never does, and one gets rights only in the
		// permission test.
		jdbc.update("insert into usertable values ('v_adam'), ('v_ewa'), ('v_jan')");
		// Columns of several types plus a serial id, so table metadata, typed export cells and the
		// generated flag can all be checked.
		jdbc.execute("create table v_klienci (id serial primary key, nazwa varchar(50), wiek integer, urodzony date, aktywny boolean, utworzony timestamp)");
		// Two of the three names share a prefix for the prefix filter, and the nulls in the second
		// and third rows test empty values in filters and export.
		jdbc.update("insert into v_klienci (nazwa, wiek, urodzony, aktywny, utworzony) values ('Kowalski', 40, '1984-05-01', true, '2024-01-02 12:45:00'),"
				+ " ('Zieliński', 25, '1999-02-03', false, null), ('Kowalczyk', 33, null, true, '2023-06-07 08:00:00')");
		// The first customer row is referenced here, so deleting it must fail on the foreign key.
		jdbc.execute("create table v_zamowienia (klient integer references v_klienci(id))");
		jdbc.update("insert into v_zamowienia values (1)");
		// A table name with a non-ASCII letter; left empty, it shows column types as the database
		// names them (int4, text), unlike a filled table.
		jdbc.execute("create table v_wysyłki (nr integer, opis text)");
		jdbc.execute("create table v_duze (nr integer)");
		// 60 rows, so a 50-row page leaves 10 rows for offset 50.
		jdbc.update("insert into v_duze select generate_series(1, 60)");
		// Tables that the change, delete and import tests fill themselves.
		jdbc.execute("create table v_zmiany (nr integer, opis varchar(20))");
		jdbc.execute("create table v_import (nr integer, opis varchar(20), dzien date, kwota numeric(10,2))");
		// Registered once for the class; the static id is used for later rights changes.
		id = addDb("v_db");
		call("admin", "/tablegroup/add", "id", "" + id, "groupName", "v_g");
		// A group with no tables, to show that a right on it alone does not pass the permission
		// check.
		call("admin", "/tablegroup/add", "id", "" + id, "groupName", "v_pusta");
		// v_zamowienia stays out of the group, so it is only reached through its foreign key.
		call("admin", "/tablegroup/change", "id", "" + id, "groupName", "v_g", "tables",
				"[\"v_klienci\",\"v_wysyłki\",\"v_duze\",\"v_zmiany\",\"v_import\"]");
		call("admin", "/usergrouprights/change", "id", "" + id, "rights", rights("v_adam", "v_g", 2));
	}

	/**
	 * Runs the permission condition for user by binding a mock request with that session user to
	 * RequestContextHolder; the finally unbinds it so no request stays bound to this thread for
	 * later tests.
	 */
	private static boolean condition(String user) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.getSession().setAttribute("username", user);
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		try {
			return new HasPermissionsCondition().isFulfilled();
		} finally {
			RequestContextHolder.resetRequestAttributes();
		}
	}

	/**
	 * Posts a filter on the v_db target from offset 0 as the granted user; filtr and filtrZakres
	 * are JSON arrays and zmieniono is sent as a number.
	 */
	private static String filter(String table, String filtr, String filtrZakres, int zmieniono) throws Exception {
		return call("v_adam", "/filter", "table", table, "baza", "v_db", "offset", "0", "zmieniono", "" + zmieniono, "filtr", filtr,
				"filtrZakres", filtrZakres);
	}

	@Test
	public void startHandsTheViewerBeanToTheConditionThatFollowsTheRights() throws Exception {
		// The plug-in start hands the condition the same GetDataBases instance that the context
		// holds.
		assertSame(plugin.getBean(GetDataBases.class), HasPermissionsCondition.controller);
		assertTrue(condition("v_adam"));
		// A right on the empty group alone fails the check; a right on the group with tables
		// passes it.
		call("admin", "/usergrouprights/change", "id", "" + id, "rights", rights("v_jan", "v_pusta", 1));
		assertFalse(condition("v_jan"));
		call("admin", "/usergrouprights/change", "id", "" + id, "rights", rights("v_jan", "v_g", 1));
		assertTrue(condition("v_jan"));
	}

	@Test
	public void viewerScreenOpens() throws Exception {
		// The first check only sees the forward; the second makes sure the page is packaged under
		// webapp.
		mvc.perform(request("v_adam", "/viewer")).andExpect(forwardedUrl("/viewer.html"));
		assertNotNull(getClass().getResource("/webapp/viewer.html"));
	}

	@Test
	public void databasesTreeOfTheSignedInUser() throws Exception {
		String tree = call("v_adam", "/viewer/databases");
		// The answer is an array of a map, a list of target nodes whose children are the user's
		// tables as leaves, and the user's id.
		assertTrue(tree, tree.startsWith("[{},[{\"text\":\"v_db\",\"leaf\":false,\"children\":[") && tree.endsWith("\"v_adam\"]"));
		assertTrue(tree, tree.contains("{\"text\":\"v_klienci\",\"leaf\":true,\"children\":[]}") && tree.contains("\"v_wysyłki\""));
		// A user with no rights gets an empty map and list, then the id.
		assertEquals("[{},[],\"v_ewa\"]", call("v_ewa", "/viewer/databases"));
	}

	@Test
	public void tablePagesColumnsCountAndAccess() throws Exception {
		String page = call("v_adam", "/table", "table", "v_duze", "offset", "50", "db", "v_db");
		// Offset 50 of 60 rows gives the last 10; after the rows come the column heads, the
		// columns with type and generated flag, the total count 60 and a trailing 2.
		assertEquals("[[[\"51\"],[\"52\"],[\"53\"],[\"54\"],[\"55\"],[\"56\"],[\"57\"],[\"58\"],[\"59\"],[\"60\"]],[{\"text\":\"nr\"}],"
				+ "[{\"name\":\"nr\",\"type\":\"Integer\",\"generated\":false}],60,2]", page);
		// From offset 0 a page holds 50 rows.
		assertEquals(50, JsonParser.parseString(call("v_adam", "/table", "table", "v_duze", "offset", "0", "db", "v_db")).getAsJsonArray().get(0).getAsJsonArray().size());
		String klienci = call("v_adam", "/table", "table", "v_klienci", "offset", "0", "db", "v_db");
		// The serial id column is flagged generated; 3 is the row count.
		assertTrue(klienci, klienci.contains("{\"name\":\"id\",\"type\":\"Integer\",\"generated\":true}") && klienci.contains("\"Zieliński\"")
				&& klienci.endsWith(",3,2]"));
		// An empty table still lists its columns, with the database's type names instead of
		// Integer as in a filled table.
		assertEquals("[[],[{\"text\":\"nr\"},{\"text\":\"opis\"}],[{\"name\":\"nr\",\"type\":\"int4\",\"generated\":false},"
				+ "{\"name\":\"opis\",\"type\":\"text\",\"generated\":false}],0,2]", call("v_adam", "/table", "table", "v_wysyłki", "offset", "0", "db", "v_db"));
		// A further grant on the same group leaves the answer's tail unchanged.
		call("admin", "/usergrouprights/change", "id", "" + id, "rights", rights("v_adam", "v_g", 1));
		assertTrue(call("v_adam", "/table", "table", "v_duze", "offset", "50", "db", "v_db").endsWith(",60,2]"));
		try {
			// A user without rights makes the handler throw, which MockMvc wraps in
			// NestedServletException; its cause's message names the table.
			call("v_ewa", "/table", "table", "v_klienci", "offset", "0", "db", "v_db");
			fail("v_ewa has no right on v_g");
		} catch (NestedServletException e) {
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().endsWith("Brak dostępu do tabeli: v_klienci"));
		}
	}

	@Test
	public void filtersAloneAndTogetherWithTheCount() throws Exception {
		// A filter of 25 on wiek leaves one row, so the rows array holds one row and the count is
		// 1.
		assertTrue(filter("v_klienci", "[{\"key\":\"wiek\",\"value\":\"25\",\"typ\":\"=\"}]", "[]", 1).matches("\\[\\[\\[[^\\]]*\"Zieliński\"[^\\]]*\\]\\],1\\]"));
		// Without an operator the value matches as a prefix: two of the three names start with it;
		// the timestamp text ends in .0.
		String kowal = filter("v_klienci", "[{\"key\":\"nazwa\",\"value\":\"Kowal\"}]", "[]", 1);
		assertTrue(kowal, kowal.endsWith("]],2]") && kowal.contains("\"2023-06-07 08:00:00.0\""));
		// Range keys are pole, od and doo; wiek from 30 to 45 keeps ages 40 and 33, so the count
		// is 2.
		assertTrue(filter("v_klienci", "[]", "[{\"pole\":\"wiek\",\"od\":\"30\",\"doo\":\"45\"}]", 1).endsWith("]],2]"));
		// With zmieniono 0 the last number is 0 although one row, age 25, is 30 or less, so the
		// count is only given when zmieniono is 1.
		assertTrue(filter("v_klienci", "[]", "[{\"pole\":\"wiek\",\"doo\":\"30\"}]", 0).endsWith("]],0]"));
		// Both kinds combine: the prefix keeps two rows and urodzony from 1980-01-01 drops the one
		// with a null date, leaving 1.
		String both = filter("v_klienci", "[{\"key\":\"nazwa\",\"value\":\"Kowal\"}]", "[{\"pole\":\"urodzony\",\"od\":\"1980-01-01\"}]", 1);
		assertTrue(both, both.contains("Kowalski") && both.endsWith("]],1]"));
	}

	@Test
	public void filterRefusesATableOutsideTheGroupsAndAnUnknownColumn() throws Exception {
		// A host table, present in the database but in no group of the target, is refused with a
		// message instead of being read.
		assertEquals("{\"message\":\"Nieznana tabela: usertable\",\"success\":false}", filter("usertable", "[]", "[]", 1));
		assertEquals("{\"message\":\"Nieznana kolumna: 1\\u003d1 or nazwa\",\"success\":false}",
				filter("v_klienci", "[{\"key\":\"1=1 or nazwa\",\"value\":\"x\"}]", "[]", 1));
	}

	@Test
	public void rowChangeAnswersZeroOrTheDatabaseError() throws Exception {
		// Rows of this test only; the record built next matches the first.
		jdbc.update("insert into v_zmiany values (1, 'a'), (2, 'b')");
		// The record gives every column's old value, which selects the row to change.
		String record = "[{\"key\":\"nr\",\"value\":\"1\"},{\"key\":\"opis\",\"value\":\"a\"}]";
		// An apostrophe in the new value is stored as is, and success answers 0.
		assertEquals("0", call("v_adam", "/row/change", "table", "v_zmiany", "baza", "v_db", "col", "opis", "value", "O'Neil", "record", record));
		assertEquals("O'Neil", jdbc.queryForObject("select opis from v_zmiany where nr = 1", String.class));
		// Bad input for an integer column gives the database's own message in a failure Msg.
		String error = call("v_adam", "/row/change", "table", "v_zmiany", "baza", "v_db", "col", "nr", "value", "abc", "record", record);
		assertTrue(error, error.startsWith("{\"message\":\"ERROR: invalid input syntax for type integer") && error.endsWith("\"success\":false}"));
		// An unknown column is refused whether it is the one to change or one in the record.
		assertEquals("{\"message\":\"Nieznana kolumna: brak\",\"success\":false}",
				call("v_adam", "/row/change", "table", "v_zmiany", "baza", "v_db", "col", "brak", "value", "x", "record", record));
		assertEquals("{\"message\":\"Nieznana kolumna: brak\",\"success\":false}", call("v_adam", "/row/change", "table", "v_zmiany", "baza", "v_db",
				"col", "opis", "value", "x", "record", "[{\"key\":\"brak\",\"value\":\"1\"}]"));
		// A host table is refused and the count below shows its row is unchanged.
		assertEquals("{\"message\":\"Nieznana tabela: usertable\",\"success\":false}", call("v_adam", "/row/change", "table", "usertable", "baza",
				"v_db", "col", "userid", "value", "v_x", "record", "[{\"key\":\"userid\",\"value\":\"v_ewa\"}]"));
		assertEquals(1, (int) jdbc.queryForObject("select count(*) from usertable where userid = 'v_ewa'", Integer.class));
	}

	@Test
	public void rowDeleteMatchesEmptyValuesToNullOrEmptyText() throws Exception {
		// A null, an empty text and a null key, to see how an empty value in the record matches.
		jdbc.update("insert into v_zmiany values (10, null), (11, ''), (12, 'c'), (null, 'd')");
		// An empty record value matches both a null and an empty text, so rows 10 and 11 both go;
		// an empty key value matches the null nr.
		call("v_adam", "/row/delete", "baza", "v_db", "tabela", "v_zmiany", "record", "[{\"key\":\"nr\",\"value\":\"10\"},{\"key\":\"opis\",\"value\":\"\"}]");
		call("v_adam", "/row/delete", "baza", "v_db", "tabela", "v_zmiany", "record", "[{\"key\":\"nr\",\"value\":\"11\"},{\"key\":\"opis\",\"value\":\"\"}]");
		call("v_adam", "/row/delete", "baza", "v_db", "tabela", "v_zmiany", "record", "[{\"key\":\"nr\",\"value\":\"\"},{\"key\":\"opis\",\"value\":\"d\"}]");
		assertEquals(0, (int) jdbc.queryForObject("select count(*) from v_zmiany where nr in (10, 11) or nr is null", Integer.class));
		// Row 12 differs in opis, so it stays.
		assertEquals(1, (int) jdbc.queryForObject("select count(*) from v_zmiany where nr = 12", Integer.class));

		assertEquals("{\"message\":\"Nieznana tabela: usertable\",\"success\":false}",
				call("v_adam", "/row/delete", "baza", "v_db", "tabela", "usertable", "record", "[{\"key\":\"userid\",\"value\":\"v_ewa\"}]"));
		assertEquals(1, (int) jdbc.queryForObject("select count(*) from usertable where userid = 'v_ewa'", Integer.class));
		// Deleting the customer that v_zamowienia references fails, and the database's message
		// comes back.
		String error = call("v_adam", "/row/delete", "baza", "v_db", "tabela", "v_klienci", "record", "[{\"key\":\"nazwa\",\"value\":\"Kowalski\"}]");
		assertTrue(error, error.contains("violates foreign key constraint") && error.endsWith("\"success\":false}"));
	}

	@Test
	public void exportWritesTheMatchingRowsInTypedCells() throws Exception {
		// Export takes range filters as key, value, value2, unlike the filter endpoint's pole, od,
		// doo; wiek 30 to 45 keeps two rows and urodzony from 1980-01-01 drops the one with a null
		// date, leaving one.
		byte[] xlsx = mvc.perform(request("v_adam", "/export", "tableName", "v_klienci", "dbName", "v_db", "offset", "0", "limit", "50",
				"filters", "[]", "rangeFilters", "[{\"key\":\"wiek\",\"value\":\"30\",\"value2\":\"45\"},{\"key\":\"urodzony\",\"value\":\"1980-01-01\"}]",
				"fileName", "klienci")).andReturn().getResponse().getContentAsByteArray();
		// Row 0 is the header, so a last row number of 1 means exactly one data row.
		Sheet sheet = WorkbookFactory.create(new ByteArrayInputStream(xlsx)).getSheetAt(0);
		assertEquals(1, sheet.getLastRowNum());
		Row header = sheet.getRow(0);
		Row row = sheet.getRow(1);
		// Cells are found by header name, so the checks do not depend on column order; numbers,
		// dates and booleans must come out as typed cells.
		for (int i = 0; i < header.getLastCellNum(); i++) {
			String column = header.getCell(i).getStringCellValue();
			Cell cell = row.getCell(i);
			if (column.equals("wiek")) {
				assertEquals(40.0, cell.getNumericCellValue(), 0);
			} else if (column.equals("urodzony") || column.equals("utworzony")) {
				assertTrue(DateUtil.isCellDateFormatted(cell));
				if (column.equals("utworzony")) {
					// Both sides read the timestamp in the JVM's default time zone, so the
					// instants must be equal.
					assertEquals(Timestamp.valueOf("2024-01-02 12:45:00").getTime(), cell.getDateCellValue().getTime());
				}
			} else if (column.equals("aktywny")) {
				assertTrue(cell.getBooleanCellValue());
			} else if (column.equals("nazwa")) {
				assertEquals("Kowalski", cell.getStringCellValue());
			}
		}
	}

	/**
	 * Builds a one-sheet workbook and gives its bytes: a Number becomes a numeric cell, an empty
	 * string a blank cell, null no cell at all, anything else a text cell; a null row is skipped,
	 * leaving a gap.
	 */
	private static byte[] workbook(Workbook wb, Object[]... rows) throws Exception {
		Sheet sheet = wb.createSheet();
		for (int r = 0; r < rows.length; r++) {
			if (rows[r] == null) {
				continue;
			}
			Row row = sheet.createRow(r);
			for (int c = 0; c < rows[r].length; c++) {
				if (rows[r][c] instanceof Number) {
					row.createCell(c).setCellValue(((Number) rows[r][c]).doubleValue());
				} else if ("".equals(rows[r][c])) {
					row.createCell(c);
				} else if (rows[r][c] != null) {
					row.createCell(c).setCellValue((String) rows[r][c]);
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		return out.toByteArray();
	}

	/**
	 * Builds the multipart body by hand: each parameter as a form part, then the file part, closed
	 * by the boundary; the file bytes are written as they are so a binary workbook is not
	 * re-encoded, and replace goes as on or off.
	 */
	private static String importFile(String table, String fields, boolean replace, byte[] file) throws Exception {
		String b = "dbexgranica";
		String parts = "";
		String[] params = { "fields", fields, "db", "v_db", "table", table, "replace", replace ? "on" : "off" };
		for (int i = 0; i < params.length; i += 2) {
			parts += "--" + b + "\r\nContent-Disposition: form-data; name=\"" + params[i] + "\"\r\n\r\n" + params[i + 1] + "\r\n";
		}
		parts += "--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"dane\"\r\n\r\n";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(parts.getBytes(StandardCharsets.UTF_8));
		body.write(file);
		body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return mvc.perform(post("/import").sessionAttr("username", "v_adam").contentType("multipart/form-data; boundary=" + b)
				.content(body.toByteArray())).andReturn().getResponse().getContentAsString();
	}

	@Test
	public void importInsertsRowsWithEmptyCellsAsNullAndReplaces() throws Exception {
		// The header names a column that is not imported; the third row has a missing and a blank
		// cell, which must go in as nulls.
		byte[] xlsx = workbook(new XSSFWorkbook(), new Object[] { "nr", "opis", "pominieta", "dzien" }, new Object[] { 1, "a", "x" },
				new Object[] { null, "b", null, "" });
		assertEquals("{\"success\":true}", importFile("v_import", "[\"nr\",\"opis\",\"dzien\"]", false, xlsx));
		// Without replace the same file appends again, so the row with nulls appears twice.
		assertEquals("{\"success\":true}", importFile("v_import", "[\"nr\",\"opis\",\"dzien\"]", false, xlsx));
		assertEquals(2, (int) jdbc.queryForObject("select count(*) from v_import where nr is null and opis = 'b' and dzien is null", Integer.class));

		// An .xls file with columns in another order than the fields list; columns are matched by
		// header name.
		byte[] xls = workbook(new HSSFWorkbook(), new Object[] { "opis", "nr" }, new Object[] { "c", 3 });
		assertEquals("{\"success\":true}", importFile("v_import", "[\"nr\",\"opis\"]", true, xls));
		assertEquals("c", jdbc.queryForObject("select opis from v_import where nr = 3", String.class));
		// Replace empties the table first, leaving only the new row.
		assertEquals(1, (int) jdbc.queryForObject("select count(*) from v_import", Integer.class));

		// Numbers as text, then an empty row: row 2 is skipped, so the row with 5 follows a gap;
		// both data rows go in, giving 1 + 2 = 3.
		byte[] gap = workbook(new XSSFWorkbook(), new Object[] { "nr", "kwota" }, new Object[] { "4", "12.5" }, null, new Object[] { 5 });
		assertEquals("{\"success\":true}", importFile("v_import", "[\"nr\",\"kwota\"]", false, gap));
		// The text 12.5 lands in the numeric column as 12.5.
		assertEquals(12.5, jdbc.queryForObject("select kwota from v_import where nr = 4", Double.class), 0);
		assertEquals(3, (int) jdbc.queryForObject("select count(*) from v_import", Integer.class));
	}

	@Test
	public void importRefusesUnknownColumnsTablesAndFilesThatAreNoWorkbook() throws Exception {
		// A row that each refused import with replace must leave in place.
		jdbc.update("insert into v_wysyłki values (7, 'zostaje')");
		byte[] xlsx = workbook(new XSSFWorkbook(), new Object[] { "nr", "haslo" }, new Object[] { 1, "x" });
		// A column that the table lacks is refused, naming the column and the table.
		assertEquals("{\"message\":\"Nieznana kolumna: haslo w tabeli: v_wysyłki\",\"success\":false}",
				importFile("v_wysyłki", "[\"nr\",\"haslo\"]", true, xlsx));
		assertEquals("{\"message\":\"Nieznana tabela: v_brak\",\"success\":false}", importFile("v_brak", "[\"nr\"]", true, xlsx));
		// Bytes that are no workbook fail; with replace on, the count below shows the table was
		// not emptied.
		assertTrue(importFile("v_wysyłki", "[\"nr\"]", true, "nr;opis".getBytes()).endsWith("\"success\":false}"));
		assertEquals(1, (int) jdbc.queryForObject("select count(*) from v_wysyłki where nr = 7", Integer.class));
		// Empties the table again, since the page test expects it empty.
		jdbc.update("delete from v_wysyłki");
	}
}
