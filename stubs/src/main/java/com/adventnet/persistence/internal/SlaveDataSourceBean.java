package com.adventnet.persistence.internal;

import com.adventnet.persistence.SlaveDataSource;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stand-in for the persistence framework's read data source bean implementation: a connection to
 * the same database (the thread's transaction connection while one is open).
 */
public class SlaveDataSourceBean implements SlaveDataSource {

	@Override
	public Connection getConnection() throws SQLException {
		return Db.connection();
	}
}
