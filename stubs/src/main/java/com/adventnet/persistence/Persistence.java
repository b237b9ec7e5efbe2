package com.adventnet.persistence;

import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

/**
 * Stand-in for the persistence framework's Persistence bean: DataAccess's operations on the
 * dataspace the bean was looked up for.
 */
public interface Persistence {

	DataObject add(DataObject dataObject) throws DataAccessException;

	DataObject get(SelectQuery query) throws DataAccessException;

	int update(UpdateQuery query) throws DataAccessException;

	int delete(DeleteQuery query) throws DataAccessException;
}
