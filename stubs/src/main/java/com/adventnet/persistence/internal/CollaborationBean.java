package com.adventnet.persistence.internal;

import com.adventnet.collaboration.Collaboration;
import com.adventnet.ds.query.Sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Stand-in for the framework's dataspace service bean implementation. All dataspaces share the
 * one schema of tables; reserving a dataspace records its name as an (empty) database schema, so
 * the reservation outlives a restart with a file database.
 */
public class CollaborationBean implements Collaboration {

	@Override
	public void reserveDataSpace(String name) throws Exception {
		try (Connection connection = Db.connection(); Statement statement = connection.createStatement()) {
			statement.execute("CREATE SCHEMA IF NOT EXISTS " + Sql.quote(name));
		}
	}

	@Override
	public boolean dataSpaceExists(String name) throws Exception {
		try (Connection connection = Db.connection();
				PreparedStatement statement = connection.prepareStatement(
						"SELECT 1 FROM INFORMATION_SCHEMA.SCHEMATA WHERE LOWER(SCHEMA_NAME) = LOWER(?)")) {
			statement.setString(1, name);
			try (ResultSet rs = statement.executeQuery()) {
				return rs.next();
			}
		}
	}
}
