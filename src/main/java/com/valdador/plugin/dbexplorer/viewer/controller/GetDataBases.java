/*
 * Builds the tree of databases and tables a logged-in user may browse. wczytajBazy collects the
 * database ids linked to the user in UserTableGroup, then for each database keeps only the tables
 * of groups the user is linked to. doPost writes that tree and the user name as JSON. A database
 * where no group is linked is left out.
 */
package com.valdador.plugin.dbexplorer.viewer.controller;

import com.google.gson.Gson;
import com.valdador.plugin.dbexplorer.admin.model.DBExplorerCfgTable;
import com.valdador.plugin.dbexplorer.admin.model.Table;
import com.valdador.plugin.dbexplorer.admin.model.TableGroup;
import com.valdador.plugin.dbexplorer.admin.model.UserTableGroup;
import com.valdador.pwfl.web.util.SessionUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Wczytuje bazy danych i odpowiednie tabele dostępne dla zalogowanego użytkownika.
 */
@Controller("viewerGetDataBases")
public class GetDataBases {

    private static final Logger log = Logger.getLogger(GetDataBases.class);
    /**
     * Session factory of the application's own configuration database, not of the browsed
     * databases.
     */
    @Autowired
    private SessionFactory sf;

    /**
     * Wczytanie całego drzewa zgodnie z użytkownikiem
     */
    @Transactional
    public ArrayList<Object> wczytajBazy(String user) throws Exception {
        ArrayList<Baza> nazwy = new ArrayList<Baza>();
        Map<String, ArrayList<Object>> dane = new HashMap<String, ArrayList<Object>>();
        Session session = null;
        try {
            session = sf.getCurrentSession();
            // distinct makes each database appear once even when the user is linked to several of
            // its groups.
            List<Long> result = session.createQuery(
                    "select distinct dbId from UserTableGroup ut where ut.uzytkownik=:user").
                    setParameter("user", user).
                    list();
            for (Long id : result) {
                ArrayList<Baza> children = new ArrayList<Baza>();
                // Takes the first configuration row with that id; an id with no row fails here and
                // the exception is rethrown.
                DBExplorerCfgTable dbc = (DBExplorerCfgTable) session.createQuery(
                        "from DBExplorerCfgTable db where db.dbId="
                        + id).
                        list().get(0);

                Set<TableGroup> tbg = dbc.getTableGroups();
                for (TableGroup tg : tbg) {
                    // A group counts as granted when at least one link row exists for this user,
                    // group name and database id; the access level is not checked here.
                    List<UserTableGroup> r = session.createQuery(
                            "from UserTableGroup ut where ut.uzytkownik=:user"
                            + " and ut.tableGroupName=:groupName"
                            + " and ut.dbId=" + id).
                            setParameter("user", user).
                            setParameter("groupName", tg.getTableGroupName()).
                            list();
                    if (!r.isEmpty()) {
                        Set<Table> tbn = tg.getTables();
                        for (Table tn : tbn) {
                            children.add(new Baza(tn.getTableName()));
                        }
                    }
                }
                // Only databases with at least one granted table are added, so no database node is
                // empty.
                if (!children.isEmpty()) {
                    nazwy.add(new Baza(dbc.getDbName(), children));
                }
            }
        } catch (Exception e) {
            log.error(e, e);
            throw e;
        }
        // Index 0 holds the map and index 1 the list of database nodes; doPost appends the user
        // name as index 2.
        ArrayList<Object> obiekty = new ArrayList<Object>();
        obiekty.add(dane);
        obiekty.add(nazwy);
        return obiekty;
    }

    @Transactional
    @RequestMapping("viewer/databases")
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, java.io.IOException {
        String sUserName = SessionUtils.getLoggedUserName();
        // Without a logged-in user nothing is written and the response stays empty.
        if (sUserName != null) {
            try {
                ArrayList<Object> dane = wczytajBazy(sUserName);
                Gson gson = new Gson();
                dane.add(sUserName);
                response.setContentType("text/html;charset=UTF-8");
                PrintWriter out = response.getWriter();
                out.print(gson.toJson(dane));
                out.close();
            } catch (Exception e) {
                log.error(e, e);
                // Failures become an HTTP 500 whose message is the exception text.
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
            }
        }
    }

    /**
     * Tree node serialized by Gson: a table is a leaf with an empty children list, and a database
     * is a branch holding its tables.
     */
    public class Baza {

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
