/*
 * Sets the generated flag on the entries of a caller-supplied NazwyKolumn list from the table's
 * JDBC column metadata, without running any query. As a Hibernate Work, it gets its connection
 * from the session that runs it. It changes the listed objects in place and adds or removes none.
 */
package com.valdador.plugin.dbexplorer.viewer;

import com.valdador.plugin.dbexplorer.viewer.model.Kolumny;
import com.valdador.plugin.dbexplorer.viewer.model.NazwyKolumn;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.jdbc.Work;

public class GetIdentityColumnsWork implements Work {

    private String query;
    private String tabela;
    ArrayList<Kolumny> kolumny = new ArrayList<Kolumny>();
    ArrayList<NazwyKolumn> nazwyKolumn = new ArrayList<NazwyKolumn>();
    ArrayList<String> sTyp = new ArrayList<String>();

    public GetIdentityColumnsWork(String query, String tabela, ArrayList<NazwyKolumn> nazwyKolumn) {
        this.query = query;
        this.tabela = tabela;
        this.nazwyKolumn = nazwyKolumn;
    }

    public void execute(Connection conn) throws SQLException {
        ResultSet rsColumns = null;
        try {
            Map<String, Boolean> identityColumns = new HashMap<String, Boolean>();
            DatabaseMetaData meta = conn.getMetaData();
            // Null catalog and schema patterns leave the search unnarrowed. If same-named tables
            // in several schemas are returned, HashMap.put keeps the flag from the last row read
            // for each column name.
            rsColumns = meta.getColumns(null, null, tabela, null);

            while (rsColumns.next()) {
                String columnName = rsColumns.getString("COLUMN_NAME");
                boolean autoIncrement = "YES".equals(rsColumns.getString("IS_AUTOINCREMENT"));
                identityColumns.put(columnName, autoIncrement);
            }

            // Matching is by exact name from getName. Entries with no metadata row keep whatever
            // flag they already had.
            for (NazwyKolumn column : nazwyKolumn) {
                Boolean generated = identityColumns.get(column.getName());
                if (generated != null) {
                    column.setGenerated(generated);
                }
            }
        } catch (Exception e) {
            throw new SQLException(e);
        } finally {
            if (rsColumns != null) {
                rsColumns.close();
            }
        }
    }
}
