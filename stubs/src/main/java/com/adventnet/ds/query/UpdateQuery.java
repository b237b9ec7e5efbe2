package com.adventnet.ds.query;

/**
 * Stand-in for the persistence framework's update query.
 */
public interface UpdateQuery {

	void setUpdateColumn(String columnName, Object value);

	void setCriteria(Criteria criteria);

	void addJoin(Join join);
}
