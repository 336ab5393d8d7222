/*
 * Reads an uploaded .xlsx stream into records for a table, or into just its header names. Each
 * public method copies the stream to a temp file under the configured home's temp/poi folder,
 * opens it as an OPC package, reads only the first sheet, and deletes the temp file after success
 * or failure. Row 0 maps column positions to names. Each later non-empty row becomes a record
 * holding only the columns the table schema knows, with formulas evaluated first and numeric cells
 * read as dates for date, time and date-time columns.
 */
package com.valdador.dbexplorer.alias.data.util;

import com.valdador.dbexplorer.alias.Table;
import com.valdador.dbexplorer.database.Database;
import com.valdador.dbexplorer.database.Record;
import com.valdador.dbexplorer.database.schema.ColumnSchema;
import com.valdador.dbexplorer.database.schema.TableSchema;
import com.valdador.dbexplorer.database.type.BasicDataType;
import com.valdador.pwfl.config.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Component;

@Component
public class ExcelImporter {

    /**
     * Resolved once when the class loads, so a change to the configured home takes effect only
     * after a restart.
     */
    private static final Path TEMP_POI_PATH = Paths.get(Environment.get("plusworkflow.home"), "temp", "poi");

    public List<Record> readRecords(InputStream inputStream, Database database, Table table)
            throws IOException {
        // deleteOnExit is a backstop; the explicit deletes in the failure and finally paths
        // normally remove the file earlier.
        File tempPoiFile = getTempPoiFile();
        tempPoiFile.deleteOnExit();

        // If copying fails, the partial file is deleted and the original exception is rethrown
        // unchanged.
        try (FileOutputStream tempOutputStream = new FileOutputStream(tempPoiFile)) {
            IOUtils.copy(inputStream, tempOutputStream);
        } catch (Exception e) {
            tempPoiFile.delete();
            throw e;
        }

        // The package is closed by try-with-resources before the finally block deletes the file it
        // was opened from.
        try (OPCPackage opcPackage = getOpcPackage(tempPoiFile)) {
            List<Record> records = new ArrayList<>();
            XSSFWorkbook workbook = new XSSFWorkbook(opcPackage);
            XSSFFormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            XSSFSheet sheet = workbook.getSheetAt(0);
            XSSFRow headerRow = sheet.getRow(0);
            if (headerRow == null) {
                return records; // an empty sheet holds no records
            }

            // read header row
            String[] columnNames = new String[headerRow.getLastCellNum()];
            for (Cell cell : headerRow) {
                // Header cells must hold text, because POI throws when getStringCellValue is
                // called on a numeric cell.
                columnNames[cell.getColumnIndex()] = cell.getStringCellValue();
            }

            // read data rows
            for (Row row : sheet) {
                // The sheet iterator yields only rows that exist in the file, so row numbers may
                // have gaps.
                if (row.getRowNum() == 0) {
                    continue; // omit headers
                }
                if (isRowEmpty(row)) {
                    continue; // skip empty rows
                }
                Record record = createRecord(database, table, evaluator, columnNames, row, table.getTableSchema());
                records.add(record);
            }

            return records;
        } finally {
            tempPoiFile.delete();
        }
    }

    /**
     * InvalidFormatException is wrapped so callers only have to handle IOException; both paths
     * delete the temp file before rethrowing.
     */
    private OPCPackage getOpcPackage(File tempPoiFile) throws IOException {
        try {
            return OPCPackage.open(tempPoiFile);
        } catch (InvalidFormatException e1) {
            tempPoiFile.delete();
            throw new IOException(e1);
        } catch (Exception e) {
            tempPoiFile.delete();
            throw e;
        }
    }

    private Record createRecord(Database database, Table table, XSSFFormulaEvaluator evaluator, String[] columnNames,
                                Row row, TableSchema tableSchema) {
        // The record targets the schema and table name from the table schema and is bound to the
        // given database.
        Record record = new Record(tableSchema.getSchema(), tableSchema.getName(), database);
        for (int i = 0; i < columnNames.length; i++) {
            String columnName = columnNames[i];

            // Header names absent from the table schema are ignored, so extra spreadsheet columns
            // do not reach the record.
            if ((columnName != null) && table.getTableSchema().hasColumn(columnName)) {

                // Missing cells are created as blanks, so the evaluator always gets a cell and
                // readCellValue returns null for them.
                Cell cell = row.getCell(i, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
                ColumnSchema columnSchema = table.getTableSchema().getColumn(columnName);
                BasicDataType basicType = BasicDataType.of(columnSchema.getType());
                // evaluateInCell replaces a formula with its result in place, so the cell type
                // checked next is the result's type.
                evaluator.evaluateInCell(cell);
                Object value = readCellValue(cell, basicType);
                record.set(columnName, value);
            }
        }

        return record;
    }

    /**
     * Uses the same temp-file handling as readRecords, but collects header texts in sheet order
     * without keeping their positions, so blank header cells shift later names forward.
     */
    public List<String> readColumnNames(InputStream inputStream) throws IOException {
        File tempPoiFile = getTempPoiFile();
        tempPoiFile.deleteOnExit();

        try (FileOutputStream tempOutputStream = new FileOutputStream(tempPoiFile)) {
            IOUtils.copy(inputStream, tempOutputStream);
        } catch (Exception e) {
            tempPoiFile.delete();
            throw e;
        }

        try (OPCPackage opcPackage = getOpcPackage(tempPoiFile)) {
            List<String> columnNames = new ArrayList<>();
            XSSFWorkbook workbook = new XSSFWorkbook(opcPackage);
            XSSFSheet sheet = workbook.getSheetAt(0);
            XSSFRow headerRow = sheet.getRow(0);
            if (headerRow == null) {
                return columnNames;
            }

            // read header row
            for (Cell cell : headerRow) {
                columnNames.add(cell.getStringCellValue());
            }
            return columnNames;
        } finally {
            tempPoiFile.delete();
        }
    }

    /**
     * Missing directories are created on each call, and the null prefix and suffix let Files pick
     * the name, with ".tmp" as the default suffix.
     */
    private File getTempPoiFile() throws IOException {
        Path tempPoiDirectoryPath = Files.createDirectories(TEMP_POI_PATH);
        Path tempPoiFilePath = Files.createTempFile(tempPoiDirectoryPath, null, null);
        return tempPoiFilePath.toFile();
    }

    /**
     * Numeric cells in non-date columns come back as Double, so an Excel 5 reads as 5.0; blank,
     * error and other cell types give null.
     */
    private Object readCellValue(Cell cell, BasicDataType basicType) {
        Object value = null;
        CellType cellType = cell.getCellType();

        switch (cellType) {
        case STRING:
            value = cell.getStringCellValue();
            break;
        case NUMERIC:
            // check if it's a date
            if (basicType == BasicDataType.DATE || basicType == BasicDataType.DATETIME ||
                    basicType == BasicDataType.TIME) {
                value = cell.getDateCellValue();
            } else {
                value = cell.getNumericCellValue();
            }
            break;
        case BOOLEAN:
            value = cell.getBooleanCellValue();
            break;
        default:
            break;
        }
        return value;
    }

    /**
     * A row counts as empty only when every present cell renders as an empty string, which blank
     * cells do.
     */
    private boolean isRowEmpty(Row row) {
        for (Cell cell : row) {
            if (!cell.toString().isEmpty()) {
                return false;
            }
        }

        return true;
    }
}
