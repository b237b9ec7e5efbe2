package com.adventnet.ds.query;

import java.util.List;

/**
 * Stand-in for the persistence framework's GROUP BY clause.
 */
public class GroupByClause {

	final List<Column> columns;

	public GroupByClause(List<Column> columns) {
		this.columns = List.copyOf(columns);
	}
}
