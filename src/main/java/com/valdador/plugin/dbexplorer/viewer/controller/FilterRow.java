/*
 * Answers the viewer's filter requests with one page of rows from a configured table. doPost
 * decodes the JSON filter arrays and paging parameters and passes them to filtr. filtr checks the
 * table against the database configuration and reads the table's column names from result
 * metadata. It then builds a SELECT and a count(*) that share the same WHERE clause, accepting
 * column names only from that metadata set and writing every value as a quoted literal. The
 * response is JSON holding the page of rows as strings and the row count.
 */
package com.valdador.plugin.dbexplorer.viewer.controller;

import com.google.gson.Gson;
import com.valdador.plugin.dbexplorer.admin.controller.ConnectionService;
import com.valdador.plugin.dbexplorer.admin.controller.MetaDataUtils;
import com.valdador.plugin.dbexplorer.admin.model.DBExplorerCfgTable;
import com.valdador.plugin.dbexplorer.admin.model.Table;
import com.valdador.plugin.dbexplorer.admin.model.TableGroup;
import com.valdador.plugin.dbexplorer.viewer.Msg;
import com.valdador.pwfl.web.util.SessionUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.jdbc.Work;
import org.hibernate.transform.AliasToEntityMapResultTransformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Filtruje wynik całkowity dla wpisanych filtrów.
 */
@Controller
public class FilterRow {

    /**
     * Gives the per-database Hibernate session factory that filtr opens its session from.
     */
    @Autowired
    private ConnectionService cs;
    /**
     * Resolves the configuration record of a database name, used both for the table check and for
     * choosing how to read count(*).
     */
    @Autowired
    private MetaDataUtils mdu;
    public static final Logger log = Logger.getLogger(FilterRow.class);
    /**
     * Obsługuje filtry równości oraz filtry szukające podanej frazy (like).
     * Dla pól zakresowych można podać zakres lub tylko jedną granicę; wiele
     * filtrów może zostać użytych w tym samym czasie.
     */
    public ArrayList<Object> filtr(Filtr[] f, FiltrZakres[] fz, String table, String baza, int offs, int zmieniono) throws Exception {
        Session hs = null;
        Transaction tx = null;
        try {
            // A WHERE clause is started when either array is present; with both null the queries
            // read the whole table and its full count.
            boolean ok = f != null || fz != null;
            DBExplorerCfgTable db = mdu.getDbCfg(baza);
            // The table name goes into the SQL unquoted, so it must match exactly (case-sensitive
            // equals) a table listed in one of the database's table groups.
            if (!tabelaWBazie(db, table)) {
                throw new IllegalArgumentException("Nieznana tabela: " + table);
            }
            hs = cs.getSessionFactory(baza).getCurrentSession();
            tx = hs.beginTransaction();
            // Runs inside the transaction just begun, so the metadata probe and both queries share
            // one session.
            Set<String> kolumny = kolumnyTabeli(hs, table);
            String query = "SELECT * FROM " + table;
            String query2 = "SELECT count(*) FROM " + table;
            if (ok) {
                query = query + " where "; //tworzenie zapytania w wersji wspólnej
                query2 = query2 + " where ";
            }
            if (f != null) {
                // l marks the query length right after " where "; a longer query means a condition
                // is already written and the next needs " and ". For filters a=x (typ null) and
                // b=5 (typ set) this yields "where a like 'x%' and b='5'".
                int l = query.length();
                for (int i = 0; i < f.length; i++) {
                    if (query.length() > l) {
                        query = query + " and ";
                        query2 = query2 + " and ";
                    }
                    String klucz = kolumna(kolumny, f[i].key);
                    // A non-null typ, whatever its value, selects exact equality; a null typ makes
                    // a prefix match by appending % to the value.
                    if (f[i].typ != null) {
                        query = query + klucz + "=" + literal(f[i].value.toString());
                        query2 = query2 + klucz + "=" + literal(f[i].value.toString());
                    } else {
                        query = query + klucz + " like " + literal(f[i].value.toString() + "%");
                        query2 = query2 + klucz + " like " + literal(f[i].value.toString() + "%");
                    }

                }
            }
            if (fz != null) {
                // The range loop adds no separator before its first item, so one is put here when
                // equality filters were written first.
                if (f != null) {
                    query = query + " and ";
                    query2 = query2 + " and ";
                }
                for (int i = 0; i < fz.length; i++) {
                    if (i > 0) {
                        query = query + " and ";
                        query2 = query2 + " and ";
                    }
                    String pole = kolumna(kolumny, fz[i].pole);
                    // A missing lower bound gives pole <= doo, a missing upper bound gives pole >=
                    // od, and both bounds give a between; e.g. od 10 and doo 20 yield "pole
                    // between '10' and '20'".
                    if (fz[i].od == null) {
                        query = query + pole + " <= " + literal(fz[i].doo);
                        query2 = query2 + pole + " <= " + literal(fz[i].doo);
                    } else if (fz[i].doo == null) {
                        query = query + pole + " >= " + literal(fz[i].od);
                        query2 = query2 + pole + " >= " + literal(fz[i].od);
                    } else {
                        query = query + pole + " between " + literal(fz[i].od) + " and " + literal(fz[i].doo);
                        query2 = query2 + pole + " between " + literal(fz[i].od) + " and " + literal(fz[i].doo);
                    }
                }
            }
            SQLQuery sqlQuery = hs.createSQLQuery(query);
            sqlQuery.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE);
            long liczbaWierszy = 0;
            // The count runs only when zmieniono is non-zero; otherwise liczbaWierszy stays 0 in
            // the response.
            if (zmieniono != 0) { //jeżeli generowane jest zapytanie o ilość wierszy dla danej tabeli
                SQLQuery ilosc = hs.createSQLQuery(query2);
                // Each cast follows the Java type the code expects that database's driver to
                // return for count(*); a dbType other than these three leaves the count at 0.
                if (db.getDbType().equals("PostgreSQL")) {
                    BigInteger b = (BigInteger) ilosc.list().get(0);
                    liczbaWierszy = b.longValue();
                } else if (db.getDbType().equals("MSSQL")) {
                    Integer b = (Integer) ilosc.list().get(0);
                    liczbaWierszy = b.intValue();
                } else if (db.getDbType().equals("OracleDB")) { //Oracle zwraca count(*) jako BigDecimal
                    BigDecimal b = (BigDecimal) ilosc.list().get(0);
                    liczbaWierszy = b.longValue();
                }
            }

            // Pages hold at most 50 rows; setFirstResult skips offs rows, so offset 100 returns
            // rows 101 to 150 in the order the database returns them.
            int iLimit = 50;
            if (offs > 0) //PRZEKAZYWANIE OFFSETU DO ZAPYTANIA
            {
                sqlQuery.setFirstResult(offs);
            }
            if (iLimit > 0) {
                sqlQuery.setMaxResults(iLimit);
            }

            List<Map<String, Object>> result = sqlQuery.list();
            tx.commit();
            ArrayList<ArrayList<String>> wartosci = new ArrayList<ArrayList<String>>();
            // Each row becomes a list of strings in the map's value order; null cells become empty
            // strings so every JSON row keeps its width.
            for (Map<String, Object> rows : result) {
                ArrayList<String> values = new ArrayList<String>();
                for (Object cells : rows.values()) {
                    if (cells == null) {
                        values.add("");
                    } else if (cells.getClass().getSimpleName().equals("Timestamp")) {
                        Timestamp t = (Timestamp) cells;
                        values.add(t.toString());
                    } else {
                        values.add(cells.toString());
                    }
                }
                wartosci.add(values);
                String sUserName = SessionUtils.getLoggedUserName();
                log.debug("[" + new java.util.Date() + "]" + "[" + sUserName + "] Oczytano " + liczbaWierszy + " rekordy z " + table);
            }
            // Index 0 holds the rows, index 1 the row count as a long.
            ArrayList<Object> obiekty = new ArrayList<Object>();
            obiekty.add(wartosci);
            obiekty.add(liczbaWierszy);
            return obiekty;
        } catch (Exception es) {
            // Rolls back only while the transaction is still active, e.g. not once commit has run;
            // the exception is then logged and rethrown for doPost to report.
            if (tx != null) {
                if (tx.isActive()) {
                    tx.rollback();

                }
            }
            log.error(es, es);
            throw es;
        } 
        finally {
            // The session is closed on both the success and the failure path.
            if (hs != null) {
                if (hs.isOpen()) {
                    hs.close();
                }
            }
        }
    }
    /**
     * Scans every table group of the configuration and returns true on the first exact name match.
     */
    static boolean tabelaWBazie(DBExplorerCfgTable db, String table) {
        for (TableGroup tg : db.getTableGroups()) {
            for (Table t : tg.getTables()) {
                if (t.getTableName().equals(table)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Probes the table with SELECT * limited to one row and collects both the label and the name
     * of each column, so a filter may use either spelling; the statement and result set are closed
     * in finally blocks even when the query fails.
     */
    private static Set<String> kolumnyTabeli(Session hs, final String table) {
        final Set<String> kolumny = new HashSet<String>();
        hs.doWork(new Work() {
            public void execute(Connection connection) throws SQLException {
                PreparedStatement ps = connection.prepareStatement("SELECT * FROM " + table);
                try {
                    ps.setMaxRows(1);
                    ResultSet rs = ps.executeQuery();
                    try {
                        ResultSetMetaData md = rs.getMetaData();
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                            kolumny.add(md.getColumnLabel(i));
                            kolumny.add(md.getColumnName(i));
                        }
                    } finally {
                        rs.close();
                    }
                } finally {
                    ps.close();
                }
            }
        });
        return kolumny;
    }

    /**
     * Rejects a null or unknown column name with IllegalArgumentException, which aborts filtr
     * before any query runs.
     */
    static String kolumna(Set<String> kolumny, String nazwa) {
        if (nazwa == null || !kolumny.contains(nazwa)) {
            throw new IllegalArgumentException("Nieznana kolumna: " + nazwa);
        }
        return nazwa;
    }

    /**
     * Wraps the value in single quotes and doubles any quote inside it, so it's becomes 'it''s'.
     */
    private static String literal(String wartosc) {
        return "'" + wartosc.replace("'", "''") + "'";
    }

     @RequestMapping("filter")
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, java.io.IOException {
        try {
            response.setContentType("text/html;charset=UTF-8");
            String filtr = request.getParameter("filtr");
            String filtrZakres = request.getParameter("filtrZakres");
            String table = request.getParameter("table");
            String baza = request.getParameter("baza");
            Gson gson = new Gson();
            // offset and zmieniono must be integers; a missing or non-numeric value throws
            // NumberFormatException, which lands in the catch below.
            int offs = Integer.valueOf(request.getParameter("offset"));
            int zmieniono = Integer.valueOf(request.getParameter("zmieniono"));
            Filtr[] f = null;
            FiltrZakres[] fz = null;
            // A missing parameter or the literal "[]" leaves the array null, which filtr reads as
            // no filter of that kind.
            if (filtr == null || filtr.equals("[]")) {
                f = null;
            } else {
                f = gson.fromJson(filtr, Filtr[].class);
            }
            if (filtrZakres == null || filtrZakres.equals("[]")) {
                fz = null;
            } else {
                fz = gson.fromJson(filtrZakres, FiltrZakres[].class);
            }

            ArrayList<Object> dane = filtr(f, fz, table, baza, offs, zmieniono);
            PrintWriter out = response.getWriter();
            out.print(gson.toJson(dane));  //zwraca wynik do viewer.js
            out.close();

        } catch (Exception e) {
            log.error(e, e);
            // Failures are reported as a JSON Msg carrying false, not as an HTTP error status.
            response.getWriter().print(new Gson().toJson(new Msg(Msg.komunikat(e), false)));
        }
    }

    /**
     * Equality or prefix filter filled by Gson: key names the column, value is the compared text,
     * and typ chooses the kind.
     */
    static class Filtr {

        String key;
        String value = null;
        String typ = null;

        public Filtr() {
        }
    }

    /**
     * Range filter filled by Gson: pole names the column, od is the lower bound and doo the upper
     * bound; one of the two may be missing.
     */
    static class FiltrZakres {

        String od;
        String doo;
        String pole;

        public FiltrZakres() {
        }
    }
}
