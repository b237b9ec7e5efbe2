package com.adventnet.persistence.internal;

import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

/**
 * Stand-in for the persistence framework's Persistence bean implementation. BeanUtil sets the
 * dataspace around each call; all dataspaces share one schema, so the work is DataAccess's.
 */
public class PersistenceBean implements Persistence {

	@Override
	public DataObject add(DataObject dataObject) throws DataAccessException {
		return DataAccess.add(dataObject);
	}

	@Override
	public DataObject get(SelectQuery query) throws DataAccessException {
		return DataAccess.get(query);
	}

	@Override
	public int update(UpdateQuery query) throws DataAccessException {
		return DataAccess.update(query);
	}

	@Override
	public int delete(DeleteQuery query) throws DataAccessException {
		return DataAccess.delete(query);
	}
}
