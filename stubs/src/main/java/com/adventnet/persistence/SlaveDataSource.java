package com.adventnet.persistence;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stand-in for the persistence framework's read data source bean.
 */
public interface SlaveDataSource {

	Connection getConnection() throws SQLException;
}
