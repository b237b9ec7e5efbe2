package com.adventnet.ds.query;

/**
 * Stand-in for the persistence framework's delete query: a table, a condition and an optional
 * row limit.
 */
public class DeleteQueryImpl implements DeleteQuery {

	final String table;
	Criteria criteria;
	Integer limit;

	public DeleteQueryImpl(String tableName) {
		this.table = tableName;
	}

	public DeleteQueryImpl(Table table) {
		this(table.name);
	}

	@Override
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public void setLimit(int limit) {
		this.limit = limit;
	}
}
