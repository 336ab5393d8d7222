/*
 * Handles "row/delete", which removes the rows of a table matching a JSON record. doPost decodes
 * the record with Gson and calls deleteRow. That method rejects tables FilterRow.tabelaWBazie does
 * not accept and builds "delete from <table> where ..." with QueryUtils.buildWhere. It runs the
 * statement in a transaction on the current session of the database's session factory. Success
 * sends no body; a failure sends a Msg with the error text and false.
 */
package com.valdador.plugin.dbexplorer.viewer.controller;

import com.google.gson.Gson;
import com.valdador.plugin.dbexplorer.admin.controller.ConnectionService;
import com.valdador.plugin.dbexplorer.admin.controller.MetaDataUtils;
import com.valdador.plugin.dbexplorer.viewer.Msg;
import com.valdador.plugin.dbexplorer.viewer.QueryUtils;
import com.valdador.plugin.dbexplorer.viewer.model.Rekord;
import com.valdador.pwfl.web.util.SessionUtils;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class DeleteRow {

    public static final Logger log = Logger.getLogger(DeleteRow.class);
    @Autowired
    private ConnectionService cs;
    @Autowired
    private MetaDataUtils mdu;

    /**
     * Every row matching the where clause is deleted, and the affected count is not checked. An
     * unknown table fails before any session is opened. An unknown column is found by buildWhere
     * after the transaction has begun, and the outer catch rolls it back.
     */
    public void deleteRow(String baza, String tabela, Rekord[] r) throws Exception {
        Session hs = null;
        Transaction tx = null;
        try {
            if (!FilterRow.tabelaWBazie(mdu.getDbCfg(baza), tabela)) {
                throw new IllegalArgumentException("Nieznana tabela: " + tabela);
            }
            Map<String, Integer> types = mdu.getTypesForTable(baza, tabela);
            hs = cs.getSessionFactory(baza).getCurrentSession();
            tx = hs.beginTransaction();

            String query = "delete from " + tabela + " where ";
            query += QueryUtils.buildWhere(r, types);

            log.debug(query);

            SQLQuery sqlQuery = hs.createSQLQuery(query);
            // The inner catch only logs and rethrows. The rollback happens in the outer catch,
            // which logs the same exception again.
            try {
                sqlQuery.executeUpdate();
            } catch (Exception es) {
                log.error(es, es);
                throw es;
            }
            tx.commit();

            String sUserName = SessionUtils.getLoggedUserName();

            log.debug("[" + new Date() + "]" + "[" + sUserName + "] Usunięto 1 rekord w " + tabela);
        } catch (Exception es) {
            if (tx != null && tx.isActive()) {
                tx.rollback();
            }
            log.error(es, es);
            throw es;
        } finally {
            if (hs != null && hs.isOpen()) {
                hs.close();
            }
        }
    }

    @RequestMapping("row/delete")
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        try {
            String baza = request.getParameter("baza");
            // This endpoint reads the table name from "tabela", while row/change reads it from
            // "table".
            String tabela = request.getParameter("tabela");
            String rekord = request.getParameter("record");

            Gson gson = new Gson();

            Rekord[] r = gson.fromJson(rekord, Rekord[].class);
            deleteRow(baza, tabela, r);
        } catch (Exception e) {
            log.error(e, e);
            // The content type is set only on the error path, since success writes nothing.
            response.setContentType("text/html;charset=UTF-8");
            response.getWriter().print(new Gson().toJson(new Msg(Msg.komunikat(e), false)));
        }

    }
}
