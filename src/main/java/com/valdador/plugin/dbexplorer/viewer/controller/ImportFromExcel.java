/*
 * Imports rows from an uploaded spreadsheet into a table of a browsed database. The multipart
 * request is split into form fields and an in-memory file stream. The JSON list of field names
 * guides ExcelReader in turning the sheet into row maps, and DBService inserts them, optionally
 * with replacement. Both success and failure are answered as a JSON Msg.
 */
package com.valdador.plugin.dbexplorer.viewer.controller;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdador.plugin.dbexplorer.viewer.DBService;
import com.valdador.plugin.dbexplorer.viewer.ExcelReader;
import com.valdador.plugin.dbexplorer.viewer.Msg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Import danych z excel
 */
@Controller
public class ImportFromExcel{

    public static final Logger log = Logger.getLogger(ImportFromExcel.class);
    @Autowired
    private DBService dbs;

    /**
     * GET requests take the same path as POST.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        this.doPost(req, resp);
    }

     @RequestMapping("import")
    public void doPost(HttpServletRequest req, HttpServletResponse resp)throws ServletException, IOException  {
        Gson gson = new Gson();
        try {
            resp.setContentType("text/html;charset=UTF-8");

            //1. pobieranie parametrów
            Map<String, Object> params = readParams(req);
            //2. przetworzenie pliku excela
            ExcelReader er = new ExcelReader();
            // Keys are the form field names and a missing field gives null; a missing fields value
            // makes fields null, so fields.size() throws into the catch.
            InputStream is = (InputStream) params.get("file");
            String sFields = (String) params.get("fields");
            String sReplace = (String) params.get("replace");
            boolean replace = readBoolean(sReplace);
            String db = (String) params.get("db");
            String table = (String) params.get("table");
            log.debug(sFields);
            
            Type type = new TypeToken<List<String>>() {
            }.getType();
            // fields is a JSON array of strings, e.g. ["id","name"], passed to both the reader and
            // the insert so both use the same column list.
            List<String> fields = gson.fromJson(sFields, type); 
            
            log.debug(fields.size());
            List<Map<String, Object>> data = er.readExcel(is, fields);
            //3. umieszczenie w bazie danych
            dbs.insertRows(data, db, table, fields, replace);

            //4. przekazanie wiadomości na stronę
            Msg msg = new Msg();
            resp.getWriter().print(gson.toJson(msg));
        } catch (Exception e) {
            log.error(e,e);
            // The exception message is sent back with false; no HTTP error status is set.
            Msg msg = new Msg(e.getMessage(), false);
            resp.getWriter().print(gson.toJson(msg));
        }

    }

    /**
     * "on", the value a browser sends for a checked box without a value attribute, gives true;
     * otherwise Boolean.valueOf accepts "true" in any case, and a null value throws on equals and
     * yields false.
     */
    private boolean readBoolean(String sReplace) {
        try {
            if (sReplace.equals("on")) {
                return true;
            } else {
                return Boolean.valueOf(sReplace);
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Parses the whole multipart body; a repeated field name overwrites the earlier value.
     */
    private Map<String, Object> readParams(HttpServletRequest req) throws FileUploadException, IOException {
        Map<String, Object> params = new HashMap<String, Object>();
        FileItemFactory factory = new DiskFileItemFactory();

        ServletFileUpload upload =
                new ServletFileUpload(factory);
        // Parse the request
        List<FileItem> items = upload.parseRequest(req);
        Iterator<FileItem> it = items.iterator();
        while (it.hasNext()) {
            FileItem item = it.next();
            if (item.isFormField()) {
                String fieldname = item.getFieldName();
                // Form values are decoded as UTF-8.
                String fieldvalue = item.getString("UTF-8");
                params.put(fieldname, fieldvalue);
            } else {

                // Id of the input field.
                String fieldname = item.getFieldName();
                // Name of the file.
                String filename = FilenameUtils.getName(item.getName());
                // InputStream of the file content.
                InputStream filecontent = new ByteArrayInputStream(item.get());
                // The content is already copied into a byte array, so deleting the item's
                // temporary storage leaves the stream intact.
                item.delete();
                params.put(fieldname, filecontent);
                // The file's base name, stripped of any client path, is stored under the field
                // name plus "-name", e.g. "file-name" for the field "file".
                params.put(fieldname + "-name", filename);
            }
        }
        return params;
    }
}
