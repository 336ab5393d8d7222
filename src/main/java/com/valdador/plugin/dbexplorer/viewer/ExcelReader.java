package com.valdador.plugin.dbexplorer.viewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.springframework.util.StringUtils;

/**
 * Reads the first sheet of an xls or xlsx workbook into one map per data row, keyed by the headers
 * that match the requested fields.
 */
public class ExcelReader {
	private static Logger log = Logger.getLogger(ExcelReader.class);

	public List<Map<String, Object>> readExcel(String filePath, List<String> fields) throws Exception {

		File file = new File(filePath);
		if (!file.exists()) {
			throw new FileNotFoundException("Nie znaleziono pliku: " + filePath);
		}
		String ext = FilenameUtils.getExtension(file.getName());

		// The extension check is case-sensitive, so "XLS" is refused.
		if (!ext.equals("xls") && !ext.equals("xlsx")) {
			throw new Exception("Plik posiada niewłaściwe rozszerzenie: " + ext + ". Dozwolone rozszerzenia to .xls i .xlsx");
		}

		FileInputStream fis = new FileInputStream(file);
		try {
			return readExcel(fis, fields);
		} finally {
			fis.close();
		}
	}

	/**
	 * Read input stream.
	 * 
	 * @param inp
	 *            - input stream of xls file
	 * @return read data
	 * @throws Exception
	 *             the commom exception in model
	 */
	public List<Map<String, Object>> readExcel(InputStream inp, List<String> fields) throws Exception {
		log.debug("Import z excela");

		ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

		log.debug("Wczytuje arkusz");
		// wczytaj plik excela
		Workbook wb = WorkbookFactory.create(inp);
		log.debug("Wczytanie arkusza zakonczone");

		// pierwszy wiersz excela wczytany do row
		Sheet sheet = wb.getSheetAt(0);
		Row row = sheet.getRow(0);

		// Row 0 is the header; a sheet without it fails with a NullPointerException.
		fields = checkHeaders(row, fields);

		int lastRow = sheet.getLastRowNum();
		log.debug("Liczba wierszy w arkuszu: " + lastRow);
		// getLastRowNum is zero-based and inclusive, so this visits rows 1 through lastRow. A
		// missing physical row (an empty line of the sheet) is skipped.
		for (int r = 1; r <= lastRow; r++) {
			row = sheet.getRow(r);
			if (row == null) {
				continue;
			}

			Map<String, Object> hm = new HashMap<String, Object>();

			int lastCellNum = row.getLastCellNum();
			log.debug("Liczba kolumn w wierszu: " + lastCellNum);

			// fields has one entry per header cell; a data row longer than the header throws
			// IndexOutOfBoundsException.
			for (int i = 0; i < lastCellNum; i++) {
				Cell cell = row.getCell(i);
				String field = fields.get(i);

				// A null field marks a header that is blank or not requested, so that column is
				// skipped.
				if (field != null) {

					log.debug("Kolumna: " + field + " wiersz: " + r);

					if (cell == null || cell.getCellType() == Cell.CELL_TYPE_BLANK) {
						log.debug("komórka jest pusta");
						hm.put(field, null);
					} else if (row.getCell(i).getCellType() == Cell.CELL_TYPE_NUMERIC) {
						// W excelu standardowo zaimportowalo zwyklego daton jako
						// CELL_TYPE_NUMERIC. Trzeba skorzystac z isCellDateFormatted

						if (HSSFDateUtil.isCellDateFormatted(row.getCell(i))) {
							log.debug("Data");
							hm.put(field, row.getCell(i).getDateCellValue());
						} else {
							log.debug("Double");
							hm.put(field, row.getCell(i).getNumericCellValue());
						}

					} else if (row.getCell(i).getCellType() == Cell.CELL_TYPE_BOOLEAN) {
						log.debug("boolean");
						hm.put(field, row.getCell(i).getBooleanCellValue());

					} else {
						log.debug("string");
						// Formula and error cells land here too, and getStringCellValue can throw
						// for them.
						hm.put(field, row.getCell(i).getStringCellValue());

					}
				}
			}
			data.add(hm);
		}
		log.debug("Zakonczylem import z excela");
		return data;
	}

	/**
	 * Method return list of columns, which should be saved to db.
	 * 
	 * @param firstRow
	 *            row which contains headers
	 * @param fields
	 *            fields from grid in client app
	 * @return list of fields in right order
	 * @throws Exception
	 */
	private List<String> checkHeaders(Row firstRow, List<String> fields) throws Exception {
		// Every header cell up to getLastCellNum must exist, otherwise getCell returns null and
		// this fails.
		int numberOfCells = firstRow.getLastCellNum();
		log.debug("Liczba kolumn: " + numberOfCells);

		List<String> orderedFields = new ArrayList<String>();
		for (int i = 0; i < numberOfCells; i++) {
			String header = firstRow.getCell(i).getStringCellValue();
			if (!StringUtils.hasText(header)) {
				orderedFields.add(null);
			} else if (!fields.contains(header)) {
				log.debug("Importowany plik zawiera kolumnę o nagłówku: " + header + " która nie zostanie zaimportowana");
				orderedFields.add(null);
			} else
				orderedFields.add(header);
		}

		return orderedFields;
	}
}
