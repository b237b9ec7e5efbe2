package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the persistence framework's modifiable data object: rows to add, or the rows a
 * query returned (one row per result row and table, in result order).
 */
public class WritableDataObject implements DataObject {

	final Map<String, List<Row>> rows = new LinkedHashMap<>();

	@Override
	public void addRow(Row row) throws DataAccessException {
		rows.computeIfAbsent(row.table, table -> new ArrayList<>()).add(row);
	}

	@Override
	public boolean isEmpty() {
		return rows.isEmpty();
	}

	@Override
	public Iterator<Row> getRows(String tableName) throws DataAccessException {
		return rows(tableName).iterator();
	}

	@Override
	public Row getRow(String tableName) throws DataAccessException {
		return getFirstRow(tableName);
	}

	@Override
	public Row getFirstRow(String tableName) throws DataAccessException {
		List<Row> tableRows = rows(tableName);
		return tableRows.isEmpty() ? null : tableRows.get(0);
	}

	@Override
	public int size(String tableName) throws DataAccessException {
		return rows(tableName).size();
	}

	private List<Row> rows(String tableName) {
		return rows.getOrDefault(tableName, List.of());
	}
}
