package com.adventnet.ds.query;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the persistence framework's query result. The rows are read into memory when the
 * query runs, so the set stays usable after its connection is closed.
 */
public class DataSet implements AutoCloseable {

	private final List<String> labels;
	private final Iterator<Object[]> rows;
	private Object[] current;

	DataSet(List<String> labels, List<Object[]> rows) {
		this.labels = labels;
		this.rows = rows.iterator();
	}

	public boolean next() throws SQLException {
		current = rows.hasNext() ? rows.next() : null;
		return current != null;
	}

	/** The value of the current row under a column alias or, without one, the column name. */
	public Object getValue(String name) throws SQLException {
		if (current == null) {
			throw new SQLException("No current row");
		}
		for (int i = 0; i < labels.size(); i++) {
			if (labels.get(i).equalsIgnoreCase(name)) {
				return current[i];
			}
		}
		throw new SQLException("No column " + name + " in " + labels);
	}

	@Override
	public void close() throws SQLException {
		current = null;
	}
}
