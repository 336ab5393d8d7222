/*
 * Runs a query and reads the table's column metadata on one JDBC connection, then appends one
 * entry per query column to the caller's lists: a Kolumny with the column label, and a NazwyKolumn
 * with the label, a type name and the auto-increment flag. As a Hibernate Work, it is handed to a
 * session, which supplies the connection and calls execute. Results come back only through the
 * lists given to the constructor, which are appended to and never cleared. Any failure is rethrown
 * as SQLException after the metadata result set and the statement are closed.
 */
package com.valdador.plugin.dbexplorer.viewer;

import com.valdador.plugin.dbexplorer.viewer.model.Kolumny;
import com.valdador.plugin.dbexplorer.viewer.model.NazwyKolumn;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.jdbc.Work;

public class GetColumnsWork implements Work {

    private String query;
    private String tabela;
    ArrayList<Kolumny> kolumny = new ArrayList<Kolumny>();
    ArrayList<NazwyKolumn> nazwyKolumn = new ArrayList<NazwyKolumn>();
    ArrayList<String> sTyp = new ArrayList<String>();

    /**
     * The lists are kept by reference, so the caller reads the filled lists after the session has
     * run this work.
     */
    public GetColumnsWork(String query, String tabela, ArrayList<Kolumny> kolumny, ArrayList<NazwyKolumn> nazwyKolumn, ArrayList<String> sTyp) {
        this.query = query;
        this.tabela = tabela;
        this.kolumny = kolumny;
        this.nazwyKolumn = nazwyKolumn;
        this.sTyp = sTyp;
    }

    public void execute(Connection conn) throws SQLException {
        Statement stmt = null;
        ResultSet rsColumns = null;
        try {
            Map<String, Boolean> identityColumns = new HashMap<String, Boolean>();
            stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(query);
            DatabaseMetaData meta = conn.getMetaData();
            rsColumns = meta.getColumns(null, null, tabela, null);

            ResultSetMetaData rsmd = rs.getMetaData();
            // Type names are appended to sTyp in the order the driver returns metadata rows. Flags
            // are keyed by exact column name, and any IS_AUTOINCREMENT value other than "YES",
            // null included, gives false.
            while (rsColumns.next()) {
                String columnType = rsColumns.getString("TYPE_NAME");
                sTyp.add(columnType);
                String columnName = rsColumns.getString("COLUMN_NAME");
                boolean autoIncrement = "YES".equals(rsColumns.getString("IS_AUTOINCREMENT"));
                identityColumns.put(columnName, autoIncrement);
            }

            int columnCount = rsmd.getColumnCount();
            for (int i = 1; i <= columnCount; i++) {
                kolumny.add(new Kolumny(rsmd.getColumnLabel(i)));
                // sTyp is read by position, so the query's i-th column takes the type of the i-th
                // entry in sTyp, counting any entries it held before execute. If the query has
                // more columns than that, get throws and the catch rethrows it as SQLException.
                NazwyKolumn col = new NazwyKolumn(rsmd.getColumnLabel(i), sTyp.get(i - 1));
                // The lookup uses the query's column label. A label with no matching metadata name
                // leaves setGenerated uncalled.
                Boolean generated = identityColumns.get(rsmd.getColumnLabel(i));
                if (generated != null) {
                    col.setGenerated(generated);
                }
                nazwyKolumn.add(col);
            }
        } catch (Exception e) {
            throw new SQLException(e);
        } finally {
            if (rsColumns != null) {
                rsColumns.close();
            }
            if (stmt != null) {
                stmt.close(); // zamyka też rs
            }
        }
    }
}
