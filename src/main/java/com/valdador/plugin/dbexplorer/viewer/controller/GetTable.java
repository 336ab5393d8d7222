/*
 * Returns a page of a table together with its column list and the user's access level. pobierzDane
 * works in two steps. First, in the configuration database, it finds the table group holding the
 * table and the user's highest access for that group, failing when there is none. Then, in the
 * browsed database, it counts the rows and reads a page of up to 50. For an empty table, or an
 * offset at or past the end, the columns come from metadata through GetColumnsWork instead of from
 * the first row. doPost passes the request parameters in and writes the result as JSON.
 */
package com.valdador.plugin.dbexplorer.viewer.controller;

import com.google.gson.Gson;
import com.valdador.plugin.dbexplorer.admin.controller.ConnectionService;
import com.valdador.plugin.dbexplorer.admin.model.DBExplorerCfgTable;
import com.valdador.plugin.dbexplorer.admin.model.Table;
import com.valdador.plugin.dbexplorer.admin.model.TableGroup;
import com.valdador.plugin.dbexplorer.viewer.GetColumnsWork;
import com.valdador.plugin.dbexplorer.viewer.GetIdentityColumnsWork;
import com.valdador.plugin.dbexplorer.viewer.model.Kolumny;
import com.valdador.plugin.dbexplorer.viewer.model.NazwyKolumn;
import com.valdador.pwfl.web.util.SessionUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.transform.AliasToEntityMapResultTransformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Wczytuje dane z przekazanej tabeli.
 */
@Controller
public class GetTable {

    public static final Logger log = Logger.getLogger(GetTable.class);
    /**
     * Session factory of the configuration database that holds DBExplorerCfgTable and
     * UserTableGroup.
     */
    @Autowired
    private SessionFactory sf;
    /**
     * Supplies the session factory of the browsed database named by baza.
     */
    @Autowired
    private ConnectionService cs;

    /**
     * Powiązanie grupy tabeli z użytkownikiem i zwrócenie danych tabeli wraz z listą kolumn.
     * Jeżeli tabela jest pusta, kolumny są wczytywane z metadanych.
     */
    public ArrayList<Object> pobierzDane(String tabela, String baza, String user, int offs) {
        Session hs = null;
        DBExplorerCfgTable db = null;
        Transaction tx = null;
        Integer access = null;
        try {
            hs = sf.getCurrentSession();
            // uniqueResult expects at most one configuration per database name; an unknown name
            // leaves db null, and the loop below then fails.
            db = (DBExplorerCfgTable) hs.createQuery(
                    "from DBExplorerCfgTable db where db.dbName=:baza")
                    .setParameter("baza", baza).uniqueResult();

            TableGroup g = null;
            // break leaves only the inner loop, so when several groups hold the table the last one
            // visited is kept; a table in no group leaves g null and fails at the access query.
            for (TableGroup tg : db.getTableGroups()) {
                for (Table t : tg.getTables()) {
                    if (t.getTableName().equals(tabela)) {
                        g = tg;
                        break;
                    }
                }
            }
            // max(access) picks the highest level among the user's link rows for this group; when
            // there are no rows the result is null, which is turned into an exception.
            access = (Integer) hs.createQuery("select max(access) from UserTableGroup utg where utg.uzytkownik=:user and utg.tableGroupName=:groupName and utg.dbId='" + db.getDbId() + "'")
                    .setParameter("user", user).setParameter("groupName", g.getTableGroupName()).uniqueResult();
            if (access == null) {
                throw new IllegalArgumentException("Brak dostępu do tabeli: " + tabela);
            }
        } catch (Exception e) {
            log.error(e, e);
            // Every failure of the permission step is wrapped in RuntimeException, so the data
            // step runs only with a non-null access.
            throw new RuntimeException(e);
        }

        try {
            hs = cs.getSessionFactory(baza).getCurrentSession();
            String query = "SELECT * FROM " + tabela;
            String query2 = "SELECT count(*) FROM " + tabela;
            tx = hs.beginTransaction();
            SQLQuery sqlQuery = hs.createSQLQuery(query);
            long liczbaWierszy = 0;
            SQLQuery ilosc = hs.createSQLQuery(query2);
            // Same per-database cast of count(*) as in FilterRow; any other dbType keeps the count
            // at 0, which sends the request into the metadata branch.
            if (db.getDbType().equals("PostgreSQL")) {
                BigInteger b = (BigInteger) ilosc.list().get(0);
                liczbaWierszy = b.longValue();
            } else if (db.getDbType().equals("MSSQL")) {
                Integer b = (Integer) ilosc.list().get(0);
                liczbaWierszy = b.intValue();
            } else if (db.getDbType().equals("OracleDB")) {
                BigDecimal b = (BigDecimal) ilosc.list().get(0);
                liczbaWierszy = b.longValue();
            }
            ArrayList<Kolumny> kolumny = new ArrayList<Kolumny>();
            ArrayList<NazwyKolumn> nazwyKolumn = new ArrayList<NazwyKolumn>();
            ArrayList<ArrayList<String>> wartosci = new ArrayList<ArrayList<String>>();
            ArrayList<String> sTyp = new ArrayList<String>();
            // Example: a table of 100 rows with offset 100 takes this branch, so the client gets
            // the columns and an empty row list.
            if (liczbaWierszy == 0 || offs >= liczbaWierszy) { //jeżeli tabela jest pusta to powstaje problem z zapytanie ponieważ funckja setResultTransformer listy wynikowej bądzie zawsze pusta dlatego trzeba użyć hibernate.doWork (inna metoda przekazywania zapytania bez listy wynikowej) i w tej metodzie z Metadanych wyciągamy kolumny tabeli
                hs.doWork(new GetColumnsWork(query, tabela, kolumny, nazwyKolumn, sTyp));
            } else {
                sqlQuery.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE); //wynik zapytania jako mapa kolumna -> wartość
                int iLimit = 50;
                if (offs > 0) { //PRZEKAZYWANIE OFFSETU DO ZAPYTANIA
                    sqlQuery.setFirstResult(offs);
                }
                if (iLimit > 0) {
                    sqlQuery.setMaxResults(iLimit);
                }

                List<Map<String, Object>> result = sqlQuery.list();
                // Column types come from the first row only, as each value's class name, so a
                // column that is null in that row is reported as String even if later rows hold
                // numbers.
                Map<String, Object> first = result.get(0);
                for (Object type : first.values()) {
                    if (type != null) {
                        sTyp.add(type.getClass().getSimpleName());
                    } else {
                        sTyp.add("String"); //wszyst z null traktowane jako Stringi
                    }
                }
                int i = 0;
                // keySet and values of the same map iterate in the same order, so header i pairs
                // with sTyp.get(i).
                for (Object header : first.keySet()) {
                    kolumny.add(new Kolumny(header.toString()));
                    nazwyKolumn.add(new NazwyKolumn(header.toString(), sTyp.get(i)));
                    i++;
                }
                // GetIdentityColumnsWork receives the finished nazwyKolumn list and runs only in
                // this non-empty branch.
                hs.doWork(new GetIdentityColumnsWork(query, tabela, nazwyKolumn));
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
                    log.debug("[" + new Date() + "]" + "[" + sUserName + "] Oczytano " + liczbaWierszy + " rekordy z " + tabela);
                }
            }
            // The commit comes after all reading, so both branches share one transaction.
            tx.commit();
            // Order of the response list: rows, column headers, named columns with types, row
            // count, access level.
            ArrayList<Object> obiekty = new ArrayList<Object>();
            obiekty.add(wartosci);
            obiekty.add(kolumny);
            obiekty.add(nazwyKolumn);
            obiekty.add(liczbaWierszy);
            obiekty.add(access);
            return obiekty;
        } catch (Exception e) {
            // Rolls back only while the transaction is still active; the error is rethrown
            // wrapped, and the finally block closes the session.
            if (tx != null) {
                if (tx.isActive()) {
                    tx.rollback();
                }
            }
            log.error(e, e);
            throw new RuntimeException(e);
        } 
        finally {
            if (hs != null) {
                if (hs.isOpen()) {
                    hs.close();
                }
            }
        }
    }

    @Transactional
    @RequestMapping("table")
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, java.io.IOException {
        Gson gson = new Gson();
        String tabela = request.getParameter("table");
        // offset is parsed before the login check, so a missing or non-numeric value throws even
        // for anonymous requests; errors from pobierzDane are not caught here.
        int offs = Integer.valueOf(request.getParameter("offset"));
        String baza = request.getParameter("db");
        String sUserName = SessionUtils.getLoggedUserName();
        // Without a logged-in user the response stays empty.
        if (sUserName != null) {
            response.setContentType("text/html;charset=UTF-8");
            PrintWriter out = response.getWriter();
            ArrayList<Object> dane = pobierzDane(tabela, baza, sUserName, offs);
            out.print(gson.toJson(dane));
            out.close();
        }
    }

    /**
     * Tree node with the same shape as GetDataBases.Baza: a leaf when built from a name alone, a
     * branch when given children.
     */
    class Baza {

        String text;
        boolean leaf;
        ArrayList<Baza> children = new ArrayList<Baza>(); //domyślnie pusta lista zamiast null

        public Baza(String text) {
            this.text = text;
            this.leaf = true;
        }

        public Baza(String text, ArrayList<Baza> children) {
            this.text = text;
            this.leaf = false;
            this.children = children;
        }
    }
}
