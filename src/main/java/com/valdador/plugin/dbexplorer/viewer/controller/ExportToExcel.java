/*
 * Handles "export", which streams table rows as an .xlsx attachment, filtered and paged through
 * QueryExecutor. doPost reads the file name, paging and JSON filter lists from request parameters
 * and gets the table's JDBC types from MetaDataUtils. It converts those types to ExcelWriter cell
 * codes, loads rows with getData, and has ExcelWriter write the workbook straight to the response
 * stream. Headers go out before the body. An error before the response is committed becomes HTTP
 * 500 with the exception message; after that, the error is only logged.
 */
package com.valdador.plugin.dbexplorer.viewer.controller;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdador.plugin.dbexplorer.admin.controller.MetaDataUtils;
import com.valdador.plugin.dbexplorer.viewer.ExcelWriter;
import com.valdador.plugin.dbexplorer.viewer.QueryExecutor;
import com.valdador.plugin.dbexplorer.viewer.model.Filter;
import com.valdador.plugin.dbexplorer.viewer.model.RangeFilter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class ExportToExcel {

    public static final Logger log = Logger.getLogger(ExportToExcel.class);
    @Autowired
    private MetaDataUtils mdu;
    @Autowired
    private QueryExecutor queryExecutor;

    /**
     * Only doPost carries a mapping. Its RequestMapping sets no HTTP method, so Spring routes GET
     * and POST alike to it.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        doPost(req, resp);
    }

    @RequestMapping("export")
    public void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        String tableName = req.getParameter("tableName");
        String dbName = req.getParameter("dbName");
        String sOffset = req.getParameter("offset");
        String sLimit = req.getParameter("limit");
        String sFilters = req.getParameter("filters");
        String sRangeFilters = req.getParameter("rangeFilters");
        String fileName = req.getParameter("fileName");

        // Paging parameters that cannot be parsed fall back to offset 0 and limit 50, so an export
        // without a limit holds at most 50 rows, while limit -1 exports every row.
        fileName = readFileName(fileName);
        int offset = readOffset(sOffset);
        int limit = readLimit(sLimit);

        log.debug(sFilters);
        Gson gson = new Gson();

        resp.setContentType("application/ms-excel");
        // The file name is placed inside the quotes as given.
        resp.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");

        try {
            Type type = new TypeToken<List<Filter>>() {
            }.getType();
            // Gson returns null for a missing parameter, and getData loops over both lists, so
            // each filter list must be sent, even as [], or the export ends in a 500.
            List<Filter> filters = gson.fromJson(sFilters, type);

            Type rangeType = new TypeToken<List<RangeFilter>>() {
            }.getType();
            List<RangeFilter> rangeFilters = gson.fromJson(sRangeFilters, rangeType);

            log.debug(filters);
            ServletOutputStream sos = resp.getOutputStream();

            ExcelWriter ew = new ExcelWriter();

            Map<String, Integer> sqlTypes = mdu.getTypesForTable(dbName, tableName);
            Map<String, Integer> excelTypes = convert(sqlTypes);

            Map<String, String> headers = new HashMap<String, String>();
            // Each column's header label is its own column name.
            for (String col : sqlTypes.keySet()) {
                headers.put(col, col);
            }
            List<Map<String, Object>> map = queryExecutor.getData(filters, rangeFilters, tableName,
                    dbName, offset, limit, sqlTypes);
            // The byte count from generateExcel is sent as Content-Length, narrowed to int.
            long size = ew.generateExcel(map, headers, sos, excelTypes);

            resp.setContentLength((int) size);

            sos.flush();
        } catch (Exception e) {
            log.error(e, e);
            // Once bytes have reached the client, reset is not possible, so the partial file
            // stands and the error is only logged.
            if (!resp.isCommitted()) {
                resp.reset();
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            }
        }
    }

    /**
     * Appends .xlsx unless the extension is exactly "xlsx". For example, "report" becomes
     * "report.xlsx", and because the test is case-sensitive, "report.XLSX" becomes
     * "report.XLSX.xlsx".
     */
    private String readFileName(String fileName) {
        String ext = FilenameUtils.getExtension(fileName);
        log.debug(ext);
        if (ext.equals("xlsx")) {
            return fileName;
        }
        return fileName + ".xlsx";
    }

    /**
     * Any parse failure, a null parameter included, logs a warning and gives 50.
     */
    private int readLimit(String sLimit) {
        try {
            return Integer.valueOf(sLimit);
        } catch (Exception e) {
            log.warn("Nie udało się odczytać limitu: " + sLimit);
            return 50;
        }
    }

    /**
     * Any parse failure, a null parameter included, logs a warning and gives 0.
     */
    private int readOffset(String sOffset) {
        try {
            return Integer.valueOf(sOffset);
        } catch (Exception e) {
            log.warn("Nie udało się odczytać offsetu: " + sOffset);
            return 0;
        }
    }

    // Maps JDBC column types to the cell type codes passed to ExcelWriter
    private Map<String, Integer> convert(Map<String, Integer> sqlTypes) {
        Map<String, Integer> excelTypes = new HashMap<String, Integer>();
        for (String key : sqlTypes.keySet()) {
            int type = sqlTypes.get(key);
            // DATE maps to a date cell, while TIME and TIMESTAMP map to date-time. Unlisted codes
            // such as VARCHAR fall back to string cells.
            switch (type) {
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                case Types.BIGINT:
                case Types.DECIMAL:
                case Types.NUMERIC:
                case Types.FLOAT:
                case Types.REAL:
                case Types.DOUBLE:
                    excelTypes.put(key, ExcelWriter.NUMERIC);
                    break;
                case Types.DATE:
                    excelTypes.put(key, ExcelWriter.DATE);
                    break;
                case Types.BIT:
                    excelTypes.put(key, ExcelWriter.BOOLEAN);
                    break;
                case Types.TIME:
                case Types.TIMESTAMP:
                    excelTypes.put(key, ExcelWriter.DATETIME);
                    break;
                default:
                    excelTypes.put(key, ExcelWriter.STRING);
                    break;
            }
        }
        return excelTypes;
    }
}
