package com.adventnet.ds.query;

/**
 * Stand-in for the persistence framework's query column: a column of a table ({@code null} table
 * with "*" for all columns), COUNT or SUM over one, or a function column (see {@link Function}),
 * optionally with a result alias.
 */
public class Column {

	final String table;
	final String name;
	/** null, "COUNT" or "SUM". */
	String aggregate;
	String alias;
	String dataType;

	public Column(String tableName, String columnName) {
		this.table = tableName;
		this.name = columnName;
	}

	public static Column getColumn(String tableName, String columnName) {
		return new Column(tableName, columnName);
	}

	public static Column createFunction(String functionName, Object[] args) {
		return Function.createFunction(functionName, args);
	}

	public Column count() {
		return aggregate("COUNT");
	}

	public Column summation() {
		return aggregate("SUM");
	}

	private Column aggregate(String function) {
		Column column = new Column(table, name);
		column.aggregate = function;
		return column;
	}

	public void setColumnAlias(String alias) {
		this.alias = alias;
	}

	/** The SQL type of a constant function column. */
	public void setDataType(String sqlType) {
		this.dataType = sqlType;
	}
}
