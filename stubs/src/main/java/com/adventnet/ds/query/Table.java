package com.adventnet.ds.query;

/**
 * Stand-in for the persistence framework's query table: a table named in a query.
 */
public class Table {

	final String name;

	public Table(String tableName) {
		this.name = tableName;
	}

	public static Table getTable(String tableName) {
		return new Table(tableName);
	}
}
