package com.adventnet.persistence;

import java.util.Iterator;

/**
 * Stand-in for the persistence framework's data object: rows grouped by table, in the order added.
 */
public interface DataObject {

	void addRow(Row row) throws DataAccessException;

	boolean isEmpty();

	Iterator<Row> getRows(String tableName) throws DataAccessException;

	/** The first row of the table, or null. */
	Row getRow(String tableName) throws DataAccessException;

	/** The first row of the table, or null. */
	Row getFirstRow(String tableName) throws DataAccessException;

	int size(String tableName) throws DataAccessException;
}
