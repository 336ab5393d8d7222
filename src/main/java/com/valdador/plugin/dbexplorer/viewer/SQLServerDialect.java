/*
 * Extends Hibernate's SQL Server dialect so generated DDL uses Unicode nchar/nvarchar columns and
 * varbinary(max) for large binaries, and so CHAR and NVARCHAR results read as Hibernate strings.
 */
package com.valdador.plugin.dbexplorer.viewer;

import java.sql.Types;

import org.hibernate.type.StandardBasicTypes;

public class SQLServerDialect extends org.hibernate.dialect.SQLServerDialect {

    public SQLServerDialect(){
        super();
        registerColumnType(Types.BIGINT, "bigint");

        // CHAR columns of length up to 255 are read as strings rather than single characters.
        registerHibernateType(Types.CHAR, 255, StandardBasicTypes.STRING.getName());
        registerColumnType(Types.CHAR, "nchar(1)");
        registerHibernateType(Types.NVARCHAR, StandardBasicTypes.STRING.getName());
        // A length-limited registration covers lengths up to 4000, e.g. length 100 gives
        // nvarchar(100). Longer lengths fall to the unlimited registration on the next line,
        // nvarchar(max).
        registerColumnType(Types.VARCHAR, 4000, "nvarchar($l)");
        registerColumnType(Types.VARCHAR, "nvarchar(max)");
        registerColumnType(Types.NVARCHAR, 4000, "nvarchar($l)");
        registerColumnType(Types.NVARCHAR, "nvarchar(max)");
        registerColumnType(Types.VARBINARY, 4000, "varbinary($l)");
        registerColumnType(Types.VARBINARY, "varbinary(max)");
        registerColumnType(Types.BLOB, "varbinary(max)");
        registerColumnType(Types.CLOB, "nvarchar(max)");
    }
}
