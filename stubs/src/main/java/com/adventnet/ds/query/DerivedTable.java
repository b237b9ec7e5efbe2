package com.adventnet.ds.query;

/**
 * Stand-in for the persistence framework's derived table: a sub-select used as a table under an
 * alias, as in {@code (SELECT ...) a}.
 */
public class DerivedTable extends Table {

	final SelectQuery query;

	public DerivedTable(String alias, SelectQuery subQuery) {
		super(alias);
		this.query = subQuery;
	}
}
