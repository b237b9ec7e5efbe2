package com.adventnet.ds.query;

/**
 * Stand-in for the persistence framework's sort column: a column and its direction.
 */
public class SortColumn {

	final Column column;
	final boolean ascending;

	public SortColumn(String tableName, String columnName, boolean ascending) {
		this(new Column(tableName, columnName), ascending);
	}

	public SortColumn(Column column, boolean ascending) {
		this.column = column;
		this.ascending = ascending;
	}
}
