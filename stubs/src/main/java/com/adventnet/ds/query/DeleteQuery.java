package com.adventnet.ds.query;

/**
 * Stand-in for the persistence framework's delete query.
 */
public interface DeleteQuery {

	void setCriteria(Criteria criteria);

	void setLimit(int limit);
}
