/*
 * Builds and runs a paged "select *" over one table with optional equality, prefix-like and range
 * filters, and returns the rows as column-to-value maps. createFilterQuery writes the where clause
 * with named placeholders, and setParameters binds values under those same names. Each text value
 * is converted by getValue according to the column's JDBC type code from sqlTypes, so the two
 * methods must stay in step: every placeholder written must be bound. The query runs in its own
 * transaction on the current session of the named database's session factory. It is committed
 * after the rows are read and rolled back on failure.
 */
package com.valdador.plugin.dbexplorer.viewer;

import com.plusmpm.util.Tools;
import com.valdador.plugin.dbexplorer.admin.controller.ConnectionService;
import com.valdador.plugin.dbexplorer.admin.controller.MetaDataUtils;
import com.valdador.plugin.dbexplorer.viewer.model.Filter;
import com.valdador.plugin.dbexplorer.viewer.model.RangeFilter;

import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class QueryExecutor {

	@Autowired
	private MetaDataUtils mdu;
	@Autowired
	private ConnectionService cs;
	private static Logger log = Logger.getLogger(QueryExecutor.class);

	/**
	 * offset goes to setFirstResult, and a limit below zero, e.g. -1, sets no row cap. With no
	 * filters the where clause is empty and the whole table is read.
	 */
	public List<Map<String, Object>> getData(List<Filter> filters, List<RangeFilter> rangeFilters,
		String tableName, String dbName, int offset, int limit, Map<String, Integer> sqlTypes)
		throws Exception {

		String from = "select * from " + tableName;
		log.debug("From: " + from);

		String filterQuery = createFilterQuery(filters, rangeFilters);
		if (!filterQuery.isEmpty()) {
			filterQuery = " where " + filterQuery;
		}

		log.debug("filterQuery: " + filterQuery);

		Session hs = null;
		Transaction tx = null;
		try {
			hs = cs.getSessionFactory(dbName).getCurrentSession();
			tx = hs.beginTransaction();
			SQLQuery sql = hs.createSQLQuery(from + filterQuery);

			setParameters(sql, filters, rangeFilters, sqlTypes);
			// ALIAS_TO_ENTITY_MAP turns each row into a map keyed by column alias, which gives the
			// List of maps returned.
			sql.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);

			sql.setFirstResult(offset);
			if(limit > -1) {
				sql.setMaxResults(limit);
			}
			List<Map<String, Object>> data = sql.list();
			tx.commit();
			return data;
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
	 * Binds one parameter per filter and one or two per range filter, named by the filter key. A
	 * typed filter converts its value with getValue. An untyped one binds the raw text plus "%"
	 * for the prefix like-match, e.g. "ab" binds "ab%".
	 */
	private void setParameters(SQLQuery sql, List<Filter> filters, List<RangeFilter> rangeFilters , Map<String, Integer> sqlTypes) throws ParseException{

		for (Filter filter : filters) {
			if (filter.getType() != null) {
				Object value = getValue(sqlTypes.get(filter.getKey()), filter.getValue());
				sql.setParameter(filter.getKey(), value);
			} else {
				sql.setParameter(filter.getKey(), filter.getValue() + "%");
			}
		}

		for (RangeFilter rf : rangeFilters) {
			// Here and in createFilterQuery the lower bound counts as empty only when null, while
			// the upper bound is tested with Tools.isNullOrEmpty. Both methods must use the same
			// tests so the names bound match the placeholders.
			boolean fromIsEmpty = rf.getValue() == null;
			boolean toIsEmpty = Tools.isNullOrEmpty(rf.getValue2());

			Integer type = sqlTypes.get(rf.getKey());
			if (fromIsEmpty) {
				sql.setParameter(rf.getKey(), getValue(type, rf.getValue2()));
			} else if (toIsEmpty) {
				sql.setParameter(rf.getKey(), getValue(type, rf.getValue()));
			} else {
				sql.setParameter(rf.getKey(), getValue(type, rf.getValue()));
				sql.setParameter(rf.getKey() + "2", getValue(type, rf.getValue2()));
			}
		}
	}

	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Converts filter text to the Java type for the column's JDBC code. For example, INTEGER "42"
	 * gives Long 42, DOUBLE "1.5" gives Double 1.5, and a DATE in yyyy-MM-dd form gives a
	 * java.util.Date. It is synchronized because one SimpleDateFormat, which is not thread-safe,
	 * is shared by this singleton component. A column missing from sqlTypes gives a null type, and
	 * switching on it throws NullPointerException. Text that cannot be parsed throws
	 * NumberFormatException or ParseException.
	 */
	private synchronized Object getValue(Integer type, String value) throws ParseException {
		switch (type) {
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
		case Types.BIGINT:
		case Types.NUMERIC:
			return Long.valueOf(value);
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
			return Double.valueOf(value);
		case Types.TIMESTAMP:
		case Types.TIME:
		case Types.DATE:
			return sdf.parse(value);
		case Types.BIT:
			return Boolean.valueOf(value);
		default:
			return value;
		}
	}

	/**
	 * Joins conditions with " and ". For example, a typed filter on id plus a range on price with
	 * only a lower bound yields " id= :id and  price>= :price".
	 */
	private String createFilterQuery(List<Filter> filters, List<RangeFilter> rangeFilters) {
		String query = "";

		for (Filter filter : filters) {
			if (!query.isEmpty()) {
				query += " and ";
			}
			if (filter.getType() != null) {
				query += " " + filter.getKey() + "= :" + filter.getKey();
			} else {
				query += " " + filter.getKey() + " like :" + filter.getKey();
			}
		}

		for (RangeFilter rf : rangeFilters) {
			boolean fromIsEmpty = rf.getValue() == null;
			boolean toIsEmpty = Tools.isNullOrEmpty(rf.getValue2());

			if (!query.isEmpty()) {
				query += " and ";
			}

			// A lower bound alone gives >=, an upper bound alone gives <=, and every other case,
			// including both bounds set, falls to between.
			if (!fromIsEmpty && toIsEmpty) {
				query += " " + rf.getKey() + ">= :" + rf.getKey();
			} else if (fromIsEmpty && !toIsEmpty) {
				query += " " + rf.getKey() + "<= :" + rf.getKey();
			} else {
				// upper bound is bound under the key with a "2" suffix
				query += " " + rf.getKey() + " between :" + rf.getKey() + " and :"
					+ rf.getKey()  + "2";
			}
		}
		return query;
	}
}
