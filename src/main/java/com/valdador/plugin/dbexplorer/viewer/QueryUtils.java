/*
 * Builds the SQL where clause that picks a table row from its column/value pairs, used by the row
 * update and delete handlers.
 */
package com.valdador.plugin.dbexplorer.viewer;

import com.valdador.plugin.dbexplorer.viewer.model.Rekord;

import java.sql.Types;
import java.util.Map;

public class QueryUtils {

    /**
     * Every key must appear in types, or IllegalArgumentException is thrown. Values go in as
     * quoted literals with single quotes doubled, and conditions are joined by "and". A null or
     * empty value matches null, and for text columns also the empty string: an empty value on a
     * VARCHAR column name gives "( name is null  OR name = '' )". An empty array returns "".
     */
    public static String buildWhere(Rekord[] r, Map<String, Integer> types) {
        String query = "";
        for (int i = 0; i < r.length; i++) {
            if (!types.containsKey(r[i].key)) {
                throw new IllegalArgumentException("Nieznana kolumna: " + r[i].key);
            }
            if (r[i].value != null && !r[i].value.isEmpty()) {
                query += r[i].key + " = '" + r[i].value.replace("'", "''") + "' ";
            } else {
                query += "( " + r[i].key + " is null ";

                if (isStringCol(types.get(r[i].key))) {
                    query += " OR " + r[i].key + " = '' )";
                } else {
                    query += " )";
                }
            }
            if (r.length - 1 > i) {
                query += "and ";
            }
        }
        return query;
    }

    /**
     * Returns true only for the six character JDBC codes tested. A null type throws
     * NullPointerException from equals.
     */
    public static boolean isStringCol(Integer type) {
        if (type.equals(Types.CHAR) || type.equals(Types.NCHAR) 
		|| type.equals(Types.LONGNVARCHAR) || type.equals(Types.LONGVARCHAR)
		|| type.equals(Types.VARCHAR) || type.equals(Types.NVARCHAR)) {
            return true;
        } else {
            return false;
        }
    }
}
