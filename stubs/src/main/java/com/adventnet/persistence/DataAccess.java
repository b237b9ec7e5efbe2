package com.adventnet.persistence;

import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Sql;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.internal.Db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the persistence framework's data access: add, read, update and delete rows. Each
 * call runs in the thread's transaction, or in one of its own.
 */
public final class DataAccess {

	private DataAccess() {
	}

	/** Inserts every row; generated keys are set into the caller's rows. */
	public static DataObject add(DataObject dataObject) throws DataAccessException {
		return run(connection -> {
			for (List<Row> rows : ((WritableDataObject) dataObject).rows.values()) {
				for (Row row : rows) {
					insert(connection, row);
				}
			}
			return dataObject;
		});
	}

	/** Never null. With joins, each result row gives one Row per table. */
	public static DataObject get(SelectQuery query) throws DataAccessException {
		return run(connection -> {
			Sql sql = Sql.select(query, false);
			WritableDataObject result = new WritableDataObject();
			try (PreparedStatement statement = sql.prepare(connection); ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					Map<String, Row> rows = new LinkedHashMap<>();
					for (int i = 0; i < sql.size(); i++) {
						rows.computeIfAbsent(sql.table(i), Row::new).set(sql.label(i), sql.read(rs, i));
					}
					for (Row row : rows.values()) {
						result.addRow(row);
					}
				}
			}
			return result;
		});
	}

	/** The number of rows changed. */
	public static int update(UpdateQuery query) throws DataAccessException {
		return run(connection -> execute(connection, Sql.update(query)));
	}

	/** The number of rows removed. */
	public static int delete(DeleteQuery query) throws DataAccessException {
		return run(connection -> execute(connection, Sql.delete(query)));
	}

	private static int execute(Connection connection, Sql sql) throws SQLException {
		try (PreparedStatement statement = sql.prepare(connection)) {
			return statement.executeUpdate();
		}
	}

	private static void insert(Connection connection, Row row) throws SQLException {
		String sql = Sql.insert(row.table, row.values.keySet());
		try (PreparedStatement statement = Db.prepare(connection, sql, new ArrayList<>(row.values.values()))) {
			statement.executeUpdate();
			try (ResultSet keys = statement.getGeneratedKeys()) {
				ResultSetMetaData meta = keys.getMetaData();
				if (keys.next()) {
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						if (row.get(meta.getColumnLabel(i)) == null) {
							row.set(meta.getColumnLabel(i), keys.getObject(i));
						}
					}
				}
			}
		}
	}

	private interface Work<T> {
		T run(Connection connection) throws Exception;
	}

	private static <T> T run(Work<T> work) throws DataAccessException {
		try {
			return Db.transact(() -> {
				try (Connection connection = Db.connection()) {
					return work.run(connection);
				}
			});
		} catch (DataAccessException | RuntimeException e) {
			throw e;
		} catch (SQLException e) {
			throw Db.error(e);
		} catch (Exception e) {
			throw new DataAccessException(e.getMessage(), 0, e);
		}
	}
}
