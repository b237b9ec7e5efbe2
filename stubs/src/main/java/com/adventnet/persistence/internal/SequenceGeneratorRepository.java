package com.adventnet.persistence.internal;

import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.ds.query.Sql;
import com.adventnet.persistence.PersistenceException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the persistence framework's id generator registry. Each generator is a database
 * sequence of the schema, named like "ZOSObjects.OBJECT_AUTO_ID"; none is known before
 * initGeneratorValues has run.
 */
public final class SequenceGeneratorRepository {

	private static final Map<String, SequenceGenerator> GENERATORS = new ConcurrentHashMap<>();

	private SequenceGeneratorRepository() {
	}

	/** The generator, or null when not (yet) known. */
	public static SequenceGenerator get(String name) {
		return GENERATORS.get(name.toLowerCase(Locale.ROOT));
	}

	/** Registers a generator for every sequence of the schema; all belong to the one module. */
	public static void initGeneratorValues(String moduleName) throws PersistenceException {
		try (Connection connection = Db.connection(); Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery("SELECT SEQUENCE_NAME FROM INFORMATION_SCHEMA.SEQUENCES WHERE SEQUENCE_SCHEMA = SCHEMA()")) {
			while (rs.next()) {
				String sequence = rs.getString(1);
				GENERATORS.putIfAbsent(sequence.toLowerCase(Locale.ROOT), () -> next(sequence));
			}
		} catch (SQLException e) {
			throw new PersistenceException("Id generators of " + moduleName + " not available", e);
		}
	}

	private static Long next(String sequence) {
		try (Connection connection = Db.connection(); Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery("SELECT NEXT VALUE FOR " + Sql.quote(sequence))) {
			rs.next();
			return rs.getLong(1);
		} catch (SQLException e) {
			throw new IllegalStateException("No next value of " + sequence, e);
		}
	}
}
