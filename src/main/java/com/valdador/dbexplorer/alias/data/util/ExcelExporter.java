/*
 * Builds a streaming Excel workbook from a table's schema and a list of records. Row 0 holds the
 * column names, and each record becomes one row whose cells are typed by the column's basic data
 * type, or by the value's runtime class when the column has no basic type. Date, time and
 * date-time cells share three styles whose formats follow the current Spring locale. Column widths
 * are auto-sized after every row is written, which needs column tracking switched on before any
 * row exists. The workbook is returned unwritten to the caller.
 */
package com.valdador.dbexplorer.alias.data.util;

import com.valdador.dbexplorer.alias.Table;
import com.valdador.dbexplorer.database.Record;
import com.valdador.dbexplorer.database.schema.ColumnSchema;
import com.valdador.dbexplorer.database.type.BasicDataType;

import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.util.DateFormatConverter;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.util.NumberUtils;

@Component
public class ExcelExporter {

    /**
     * Cells follow the schema's column order for both header and data rows, so cell i of every row
     * matches header i; an empty record list yields a sheet with only the header row.
     */
    public SXSSFWorkbook exportRecords(Table table, List<Record> records) {
        SXSSFWorkbook workbook = new SXSSFWorkbook();
        SXSSFSheet sheet = workbook.createSheet(table.getName());
        // auto calculate column widths
        sheet.trackAllColumnsForAutoSizing();

        // create header row
        int columnsCount = addHeaderRow(sheet, table);

        // DateFormatConverter turns the Java pattern into an Excel number format tuned to the
        // request locale, so the same export shows dates differently per user locale.
        String localeDatePattern = DateFormatConverter.convert(LocaleContextHolder.getLocale(),
                "yyyy-MM-dd");
        String localeTimePattern = DateFormatConverter.convert(LocaleContextHolder.getLocale(),
                "HH:mm:ss");
        String localeDateTimePattern = DateFormatConverter.convert(LocaleContextHolder.getLocale(),
                "yyyy-MM-dd HH:mm:ss");

        // style for date cells
        CellStyle dateCellStyle = workbook.createCellStyle();
        // The three styles are created once and shared by all matching cells, which keeps the
        // workbook's style table at three entries however many rows are written.
        dateCellStyle.setDataFormat(workbook.createDataFormat().getFormat(localeDatePattern));

        // style for time cells
        CellStyle timeCellStyle = workbook.createCellStyle();
        timeCellStyle.setDataFormat(workbook.createDataFormat().getFormat(localeTimePattern));

        // style for date+time cells
        CellStyle dateTimeCellStyle = workbook.createCellStyle();
        dateTimeCellStyle.setDataFormat(workbook.createDataFormat().getFormat(localeDateTimePattern));

        // Starts at 1 because addHeaderRow already used row 0.
        int rowNr = 1;
        // create rows
        for (Record record : records) {
            SXSSFRow row = sheet.createRow(rowNr++);
            int colNr = 0;

            for (ColumnSchema column : table.getTableSchema().getColumns()) {
                // The cell is created before the null check, so a null value leaves an empty cell
                // in place rather than shifting later columns.
                SXSSFCell cell = row.createCell(colNr++);
                Object value = record.get(column.getName());
                if (value == null) {
                    continue;
                }

                // A null result means the column type has no basic mapping, and the value falls
                // through to the runtime-type branch below.
                BasicDataType basicDataType = BasicDataType.of(column.getType());
                if (basicDataType != null) {
                    // columns with a known basic type
                    switch (basicDataType) {
                    case STRING:
                        cell.setCellValue(value.toString());
                        break;
                    case INTEGER:
                        // The value must be a Number; for example an Integer 42 becomes Long 42
                        // and is stored as the numeric cell 42.
                        cell.setCellValue(NumberUtils.convertNumberToTargetClass((Number) value, Long.class)
                                .longValue());
                        break;
                    case FLOAT:
                        cell.setCellValue(NumberUtils.convertNumberToTargetClass((Number) value, Double.class)
                                .doubleValue());
                        break;
                    case BOOLEAN:
                        cell.setCellValue(((Boolean) value).booleanValue());
                        break;
                    case DATE:
                        // Excel stores the Date as a serial number, and only the attached style
                        // makes it display as a date.
                        cell.setCellValue((Date) value);
                        cell.setCellStyle(dateCellStyle);
                        break;
                    case TIME:
                        cell.setCellValue((Date) value);
                        cell.setCellStyle(timeCellStyle);
                        break;
                    case DATETIME:
                        cell.setCellValue((Date) value);
                        cell.setCellStyle(dateTimeCellStyle);
                        break;
                    }
                    // Skips the runtime-type fallback, which is meant only for columns without a
                    // basic type.
                    continue;
                }

                // other values, by their runtime type
                if (value instanceof Boolean) {
                    cell.setCellValue(((Boolean) value).booleanValue());
                } else if (value instanceof Number) {
                    // convert to double
                    cell.setCellValue(NumberUtils.convertNumberToTargetClass((Number) value, Double.class)
                            .doubleValue());
                } else if (value instanceof Date) {
                    // Dates from columns of unknown type get the full date-time style, so no time
                    // part is hidden.
                    cell.setCellValue((Date) value);
                    cell.setCellStyle(dateTimeCellStyle);
                } else {
                    cell.setCellValue(value.toString());
                }
            }
        }

        // Auto-sizing uses the column count returned by the header step, which equals the schema's
        // column count.
        for (int i = 0; i < columnsCount; i++) {
            sheet.autoSizeColumn(i);
        }

        return workbook;

    }

    private int addHeaderRow(SXSSFSheet sheet, Table table) {
        int colNr = 0;
        SXSSFRow headerRow = sheet.createRow(0);
        for (ColumnSchema column : table.getTableSchema().getColumns()) {
            SXSSFCell cell = headerRow.createCell(colNr++);
            cell.setCellValue(column.getName());
        }

        return colNr;
    }
}
