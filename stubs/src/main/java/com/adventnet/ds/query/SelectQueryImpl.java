package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the persistence framework's select query: columns in the order added, inner joins,
 * condition, grouping, sort order and row range. Rendered to SQL by {@link Sql}.
 */
public class SelectQueryImpl implements SelectQuery {

	final Table table;
	final List<Column> columns = new ArrayList<>();
	final List<Join> joins = new ArrayList<>();
	final List<SortColumn> sortColumns = new ArrayList<>();
	Criteria criteria;
	GroupByClause groupBy;
	Range range;
	boolean distinct;

	public SelectQueryImpl(Table table) {
		this.table = table;
	}

	@Override
	public void addSelectColumn(Column column) {
		columns.add(column);
	}

	@Override
	public void addSelectColumns(List<Column> columns) {
		this.columns.addAll(columns);
	}

	@Override
	public void addSortColumn(SortColumn sortColumn) {
		sortColumns.add(sortColumn);
	}

	@Override
	public void addSortColumns(List<SortColumn> sortColumns) {
		this.sortColumns.addAll(sortColumns);
	}

	@Override
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public void setRange(Range range) {
		this.range = range;
	}

	@Override
	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	@Override
	public void setGroupByClause(GroupByClause groupByClause) {
		this.groupBy = groupByClause;
	}

	@Override
	public void addJoin(Join join) {
		joins.add(join);
	}

	/** The SQL with its values inlined. */
	@Override
	public String toString() {
		try {
			return Sql.select(this, true).text();
		} catch (QueryConstructionException e) {
			return "SelectQuery on " + table.name + ": " + e.getMessage();
		}
	}
}
