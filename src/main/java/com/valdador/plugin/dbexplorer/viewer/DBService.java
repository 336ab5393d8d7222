/*
 * Inserts rows into a table of a configured database. insertRows checks the table and columns
 * against column types from MetaDataUtils and builds one parameterised insert with buildColumns
 * and buildValues. It then runs that insert once per row map inside a single transaction on a
 * session from ConnectionService. Each value is bound according to its column's JDBC type, and
 * setNull handles nulls. With replace set, the table is emptied first in the same transaction, so
 * a failure also rolls back the delete.
 */
package com.valdador.plugin.dbexplorer.viewer;

import com.valdador.plugin.dbexplorer.admin.controller.ConnectionService;
import com.valdador.plugin.dbexplorer.admin.controller.MetaDataUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class DBService {

	@Autowired
	private ConnectionService cs;
	@Autowired
	private MetaDataUtils mdu;

	private static Logger log = Logger.getLogger(DBService.class);

	public void insertRows(List<Map<String, Object>> data, String dbName, String tableName, List<String> columns,
			boolean replace) throws Exception {
		// get types of columns
		Map<String, Integer> types = mdu.getTypesForTable(dbName, tableName);
		// only the table and columns known from the database metadata go into the query
		if (types == null || types.isEmpty()) {
			throw new IllegalArgumentException("Nieznana tabela: " + tableName);
		}
		// Column names are placed into the SQL and used as parameter names, so each must be a
		// known column of the table.
		for (String col : columns) {
			if (!types.containsKey(col)) {
				throw new IllegalArgumentException("Nieznana kolumna: " + col + " w tabeli: " + tableName);
			}
		}

		Session hs = null;
		Transaction tx = null;

		try {
			hs = cs.getSessionFactory(dbName).getCurrentSession();
			// build query
			String cols = buildColumns(columns);
			String query = "insert into " + tableName + " " + cols + " values ";
			String values = buildValues(columns);
			query += values;
			log.debug("query: " + query);

			tx = hs.beginTransaction();

			if (replace) {
				log.debug("usuwam wszystkie rekordy z tabeli: " + tableName);
				hs.createSQLQuery("delete from " + tableName).executeUpdate();
			}

			for (Map<String, Object> map : data) {
				SQLQuery sql = hs.createSQLQuery(query);

				for (String col : columns) {
					// The check above guarantees a type for every column, so unboxing here cannot
					// hit null.
					int type = types.get(col);

					// A key that is absent from the row map counts as null.
					Object value = map.get(col);
					if (value == null) {
						setNull(sql, hs, col, type);
						continue;
					}

					// Dates become Timestamps directly. Other values must be text in the
					// yyyy-mm-dd hh:mm:ss[.f] form, or valueOf throws and the whole insert rolls
					// back.
					if (type == Types.TIMESTAMP) {

						Timestamp timestamp = null;
						if (value instanceof Date) {
							timestamp = new Timestamp(((Date) value).getTime());
						} else if (value != null) {
							timestamp = Timestamp.valueOf(value.toString());
						}
						sql.setParameter(col, timestamp);
					} else if (isNumeric(type)) {
						// Other value types for a numeric column set no parameter at all.
						if (value instanceof Number) {

							sql.setParameter(col, value);
						} else if (value instanceof String) {
							// Blank text in a numeric column is stored as null; other text must
							// parse as a BigDecimal, so "12.50" binds 12.50.
							if (!StringUtils.hasText((String) value)) {
								setNull(sql, hs, col, type);
							} else
								sql.setParameter(col, new BigDecimal((String) value));
						}
					} else {
						// pass doubles as plain decimal text, without exponent notation
						if (value instanceof Double) {
							// Formats with no grouping or exponent and up to 16 fraction digits,
							// so 1.0E7 becomes 10000000 and 12.25 stays 12.25.
							DecimalFormat df = new DecimalFormat("#", DecimalFormatSymbols.getInstance(Locale.ROOT));
							df.setMaximumFractionDigits(16);
							value = df.format(value);
						}
						sql.setParameter(col, value);
					}
				}
				// Each row map runs as its own statement inside the one transaction.
				sql.executeUpdate();
			}

			tx.commit();
		} catch (Exception e) {
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			log.error(e, e);
			throw e;
		} finally {
			if (hs != null && hs.isOpen()) {
				hs.close();
			}
		}
	}

	/**
	 * Binds a null typed by the column's JDBC type, so the database takes it for any column type.
	 */
	private static void setNull(SQLQuery sql, Session hs, String col, int type) {
		// The dialect maps the JDBC type code to a Hibernate type name, and heuristicType turns
		// that name into the Type used for the null.
		String typeName = ((SessionFactoryImplementor) hs.getSessionFactory()).getDialect().getHibernateTypeName(type);
		sql.setParameter(col, null, hs.getSessionFactory().getTypeHelper().heuristicType(typeName));
	}

	/**
	 * Build list of named parameters for the columns.
	 * 
	 * @param columns
	 *            columns
	 * @return query as string
	 */
	private static String buildValues(List<String> columns) {
		// Needs at least one column, because the substring drops the last comma; for example, [a,
		// b] gives (:a,:b).
		String values = "(";
		for (String col : columns) {
			values += ":" + col + ",";
		}
		values = values.substring(0, values.length() - 1);
		values = values + ")";
		return values;
	}

	/**
	 * Build query which name of columns.
	 * 
	 * @param columns
	 *            columns
	 * @return query as string
	 */
	private static String buildColumns(List<String> columns) {
		// For [a, b], this gives (a,b); the names must match the parameter names from buildValues.
		String cols = "(";
		for (String col : columns) {
			cols += col + ",";
		}
		cols = cols.substring(0, cols.length() - 1);
		cols = cols + ")";
		return cols;
	}

	/**
	 * Only these integer and decimal JDBC types count; BIT, BOOLEAN and character types fall
	 * through to the plain branch.
	 */
	private boolean isNumeric(int type) {
		switch (type) {
		case Types.BIGINT:
		case Types.SMALLINT:
		case Types.DECIMAL:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.INTEGER:
		case Types.NUMERIC:
		case Types.REAL:
		case Types.TINYINT:
			return true;
		default:
			return false;
		}
	}
}
