package com.adventnet.ds.query;

import java.util.List;

/**
 * Stand-in for the persistence framework's select query.
 */
public interface SelectQuery {

	void addSelectColumn(Column column);

	void addSelectColumns(List<Column> columns);

	void addSortColumn(SortColumn sortColumn);

	void addSortColumns(List<SortColumn> sortColumns);

	void setCriteria(Criteria criteria);

	void setRange(Range range);

	void setDistinct(boolean distinct);

	void setGroupByClause(GroupByClause groupByClause);

	void addJoin(Join join);
}
