/*
 * Writes a list of row maps to a single-sheet .xlsx workbook. createHeaderRow fills row 0 with
 * header labels and fixes the column order from the key order of the headers map. writeData adds
 * one row per map, and setCellValue converts each value's text into a cell according to its
 * column's type code in excelTypes. generateExcel resets the workbook and creation helper fields
 * on each call, so setCellValue depends on that call and one instance handles one call at a time.
 * The byte count written to the stream is returned.
 */
package com.valdador.plugin.dbexplorer.viewer;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelWriter {
	/**
	 * Type codes expected as values of excelTypes; any other code is written as text.
	 */
	public static final int STRING = 0;
	public static final int NUMERIC = 1;
	public static final int DATE = 2;
	public static final int BOOLEAN = 3;
	public static final int DATETIME = 4;
	/**
	 * Parses DATE values, which must begin with text in yyyy-MM-dd form; parse reads from the
	 * start and ignores anything after the date.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * HH is the 24-hour clock of the values' text (Timestamp.toString).
	 */
	private SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static Logger log = Logger.getLogger(ExcelWriter.class);
	private CreationHelper ch;
	private Workbook wb;


	/**
	 * Generate excel.
	 * @param map
	 *            - data
	 * @param headers
	 *            - headers pdsName
	 * @param os
	 *            - stream where data willl be written
	 * @throws IOException e
	 * @throws ParseException e
	 */
	public long generateExcel(List<Map<String, Object>> map, Map<String, String> headers, OutputStream os, Map<String, Integer> excelTypes)
			throws IOException, ParseException {
		wb = new XSSFWorkbook();
		ch = wb.getCreationHelper();
		Sheet sheet = wb.createSheet();

		// headers names
		Row firstRow = sheet.createRow(0);
		// list of bd names
		List<String> fields = createHeaderRow(headers, firstRow);

		writeData(map, fields, sheet, excelTypes);

		CountingOutputStream cos = new CountingOutputStream(os);

		wb.write(cos);

		// Closing the counting wrapper also closes os.
		cos.close();

		return cos.getByteCount();
	}

	private void writeData(List<Map<String, Object>> map, List<String> fields, Sheet sheet, Map<String, Integer> excelTypes)
			throws ParseException {
		// Data starts at row 1, below the header row.
		int rowIdx = 1;
		for (Map<String, Object> row : map) {
			Row r = sheet.createRow(rowIdx);
			createRow(row, r, fields, excelTypes);
			rowIdx++;
		}
	}

	/**
	 * Every field gets a cell, left empty when the value is null; excelTypes must hold each field,
	 * or unboxing its null throws.
	 */
	private void createRow(Map<String, Object> row, Row r, List<String> fields, Map<String, Integer> excelTypes) throws ParseException {
		int i = 0;
		while (i < fields.size()) {
			String field = fields.get(i);
			Cell cell = r.createCell(i);
			int type = excelTypes.get(field);

			if (row.get(field) != null) {
				// Values pass through toString, so each setter parses text; a Double 3.0 arrives
				// as "3.0" and parses back to 3.0.
				String value = row.get(field).toString();
				setCellValue(type, value, cell);
			}
			i++;
		}
	}

	private void setCellValue(int type, String value, Cell cell) throws ParseException {

		if (type == NUMERIC) {
			// Excel automatically saves everything in a double format. Even if it looks as
			// an integer it's stored as a double.
			double d = Double.parseDouble(value);
			cell.setCellValue(d);
			cell.setCellType(Cell.CELL_TYPE_NUMERIC); // to set it explicitly, but not needed really
		} else if (type == DATE) {
			CellStyle cellStyle = wb.createCellStyle();
			cellStyle.setDataFormat(ch.createDataFormat().getFormat("yyyy-MM-dd"));
			Date d = sdf.parse(value);
			cell.setCellValue(d);
			cell.setCellStyle(cellStyle);
		} else if (type == DATETIME) {
			CellStyle cellStyle = wb.createCellStyle();
			// With no AM/PM marker, hh in an Excel format shows 24-hour time, which matches the
			// parsed text.
			cellStyle.setDataFormat(ch.createDataFormat().getFormat("yyyy-MM-dd hh:mm:ss"));
			Date d = sdfTime.parse(value);
			cell.setCellValue(d);
			cell.setCellStyle(cellStyle);
		} else if (type == BOOLEAN) {
			// Gives true only for text equal to "true", ignoring case; any other text becomes
			// false.
			boolean b = Boolean.valueOf(value);
			cell.setCellValue(b);
			cell.setCellType(Cell.CELL_TYPE_BOOLEAN); // to set it explicitly, but not needed really
		} else {
			cell.setCellValue(value);	
		}
	}

	private List<String> createHeaderRow(Map<String, String> headers, Row firstRow) {
		List<String> orderedFields = new ArrayList<String>();
		// Column order is the map's iteration order, so a LinkedHashMap keeps insertion order.
		// Keys are the field names and values are the header labels.
		Iterator<String> it = headers.keySet().iterator();

		int i = 0;
		while (i < headers.keySet().size()) {
			String key = it.next();
			Cell cell = firstRow.createCell(i);
			cell.setCellValue(headers.get(key));
			orderedFields.add(key);
			i++;
		}
		return orderedFields;
	}

}
