/*
 * Looks a table up in the current schema's INFORMATION_SCHEMA, matching the name ignoring case; a
 * missing table gives null.
 */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.internal.Db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stand-in for the persistence framework's schema metadata lookups.
 */
public final class MetaDataUtil {

	private MetaDataUtil() {
	}

	/** A definition when the table exists in the database, else null. */
	public static TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException {
		try (Connection connection = Db.connection();
				PreparedStatement statement = connection.prepareStatement(
						"SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = SCHEMA() AND LOWER(TABLE_NAME) = LOWER(?)")) {
			statement.setString(1, tableName);
			try (ResultSet rs = statement.executeQuery()) {
				return rs.next() ? new TableDefinition() : null;
			}
		} catch (SQLException e) {
			throw new MetaDataException("Cannot look up table " + tableName, e);
		}
	}
}
