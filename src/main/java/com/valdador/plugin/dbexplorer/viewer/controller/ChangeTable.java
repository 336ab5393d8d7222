/*
 * Handles "row/change", which sets one column of the rows matching a JSON record in a chosen table
 * and database and answers in JSON. doPost decodes the record with Gson and calls zmienDane. That
 * method rejects the table unless FilterRow.tabelaWBazie accepts it, passes the column through
 * FilterRow.kolumna against the table's known columns, and builds an UPDATE with the value inlined
 * as a quoted literal and the where clause from QueryUtils.buildWhere. It then runs the UPDATE in
 * one transaction. On success the client gets 0; on any failure it gets a Msg with the error text
 * and false.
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
import java.io.PrintWriter;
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
public class ChangeTable {

    public static final Logger log = Logger.getLogger(ChangeTable.class);
    @Autowired
    private ConnectionService cs;
    @Autowired
    private MetaDataUtils mdu;

    /**
     * Returns 0 once the update commits. Failure paths set w to -1 but then rethrow, so callers
     * see the exception rather than -1. The updated-row count is only logged, so matching no rows
     * still returns 0.
     */
    public int zmienDane(String baza, String tabela, String col, String value, Rekord[] r) throws Exception {
        log.debug("baza: " + baza);
        log.debug("tabela: " + tabela);
        log.debug("col: " + col);
        log.debug("value: " + value);
        int w = 0;
        Session session = null;
        Transaction tx = null;
        try {
            if (!FilterRow.tabelaWBazie(mdu.getDbCfg(baza), tabela)) {
                throw new IllegalArgumentException("Nieznana tabela: " + tabela);
            }
            Map<String, Integer> types = mdu.getTypesForTable(baza, tabela);
            // A null value writes SQL null. Otherwise single quotes are doubled, e.g. it's becomes
            // 'it''s'.
            String query = "UPDATE " + tabela + " SET " + FilterRow.kolumna(types.keySet(), col) + " = "
                    + (value == null ? "null" : "'" + value.replace("'", "''") + "'") + " where ";
            query += QueryUtils.buildWhere(r, types);

            session = cs.getSessionFactory(baza).getCurrentSession();
            tx = session.beginTransaction();

            log.debug("Wykonwyanie zapytania: " + query);

            SQLQuery sqlQuery = session.createSQLQuery(query);
            // The inner handler rolls back and closes the session right after the update. The
            // outer catch and finally check isActive and isOpen first, so the rollback and close
            // are not repeated.
            try {
                int updated = sqlQuery.executeUpdate();
                log.debug("Zmieniono " + updated + " wierszy");
                tx.commit();
                log.debug("Pomyślnie wykonano zapytanie");
            } catch (Exception es) {
                w=-1;
                if (tx != null && tx.isActive()) {
                    tx.rollback();
                }
                log.error(es, es);
                throw es;
            } finally {
                if (session != null && session.isOpen()) {
                    session.close();
                }
            }
            // The user-named log line is written only after a successful commit.
            String sUserName = SessionUtils.getLoggedUserName();
            log.debug("[" + new Date() + "]" + "[" + sUserName + "] Zmieniono 1 rekord w " + tabela);
        } catch (Exception e) {
            w=-1;
            if (tx != null && tx.isActive()) {
                tx.rollback();
            }
            log.error(e, e);
            throw e;
        } finally {
            if (session != null && session.isOpen()) {
                session.close();
            }
        }
        return w;
    }

    @RequestMapping("row/change")
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        response.setContentType("text/html;charset=UTF-8");
        String tabela = request.getParameter("table");
        String baza = request.getParameter("baza");
        String col = request.getParameter("col");
        String value = request.getParameter("value");

        String rekord = request.getParameter("record");
        Gson gson = new Gson();
        log.debug("rekord: " + rekord);

        // A missing record parameter makes fromJson return null. buildWhere then fails on r.length
        // inside zmienDane, and the client receives that error as a Msg.
        Rekord[] r = gson.fromJson(rekord, Rekord[].class);
        int w = -1;
        try {
            w = zmienDane(baza, tabela, col, value, r);
            PrintWriter out = response.getWriter();
            // On success the body is the JSON number 0.
            out.print(gson.toJson(w));
            out.close();
        } catch (Exception e) {
            log.error(e, e);

            PrintWriter out = response.getWriter();
            Msg msg = new Msg(Msg.komunikat(e), false);
            out.print(gson.toJson(msg));
            out.close();
        }
    }
}
