/*
 * Gathers SQL text and named values through chained append and addParam calls, setParameter being
 * the same call; DBI.fetchQuery reads both package-private fields directly.
 */
package com.webcqs.common;

import java.util.HashMap;
import java.util.Map;

/**
 * SQL text whose values are named as :name, with those values.
 */
public class QueryObject {
	final StringBuilder sql = new StringBuilder();
	/**
	 * Setting a name twice keeps the last value; a Collection value later becomes one ? per
	 * element.
	 */
	final Map<String,Object> params = new HashMap<String,Object>();

	public static QueryObject getSQLQuery() {
		return new QueryObject();
	}

	public QueryObject append(String s) {
		sql.append(s);
		return this;
	}

	public QueryObject addParam(String name, Object value) {
		params.put(name, value);
		return this;
	}

	public QueryObject setParameter(String name, Object value) {
		return addParam(name, value);
	}

	public void clear() {
		sql.setLength(0);
		params.clear();
	}
}
