package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the persistence framework's update query: the columns to set, in call order (a
 * value may be a {@link CaseExpression}), a condition and inner joins that limit the rows.
 */
public class UpdateQueryImpl implements UpdateQuery {

	final String table;
	final Map<String, Object> values = new LinkedHashMap<>();
	final List<Join> joins = new ArrayList<>();
	Criteria criteria;

	public UpdateQueryImpl(String tableName) {
		this.table = tableName;
	}

	@Override
	public void setUpdateColumn(String columnName, Object value) {
		values.put(columnName, value);
	}

	@Override
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public void addJoin(Join join) {
		joins.add(join);
	}
}
