package com.adventnet.persistence;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the persistence framework's table row: column values by name (names match
 * ignoring case). A column never set is left out of an insert, so the table default applies;
 * an absent column reads as null.
 */
public class Row {

	final String table;
	final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public Row(String tableName) {
		this.table = tableName;
	}

	public Object get(String columnName) {
		return values.get(columnName);
	}

	public Long getLong(String columnName) {
		Object value = values.get(columnName);
		return value == null ? null : ((Number) value).longValue();
	}

	public void set(String columnName, Object value) {
		values.put(columnName, value);
	}
}
