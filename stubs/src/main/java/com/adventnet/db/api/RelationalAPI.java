package com.adventnet.db.api;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Sql;
import com.adventnet.persistence.internal.Db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the persistence framework's relational API: connections (the thread's transaction
 * connection while one is open), select queries as SQL text or as a DataSet, and raw SQL.
 */
public final class RelationalAPI {

	private static final RelationalAPI INSTANCE = new RelationalAPI();

	/** The column list of an INSERT: "INSERT INTO t (" + list + ") ...". */
	private static final Pattern INSERT_COLUMNS = Pattern.compile("(?is)(\\s*INSERT\\s+INTO\\s+[^\\s(]+\\s*\\()([^)]*)(\\).*)");

	private RelationalAPI() {
	}

	public static RelationalAPI getInstance() {
		return INSTANCE;
	}

	public Connection getConnection() throws SQLException {
		return Db.connection();
	}

	public DataSet executeQuery(SelectQuery query, Connection connection) throws SQLException, QueryConstructionException {
		Sql sql = Sql.select(query, false);
		try (PreparedStatement statement = sql.prepare(connection); ResultSet rs = statement.executeQuery()) {
			return sql.dataSet(rs);
		}
	}

	/** The select with its values inlined as literals, ending with a blank. */
	public String getSelectSQL(SelectQuery query) throws QueryConstructionException {
		return Sql.select(query, true).text();
	}

	/**
	 * Runs SQL as given, except that table prefixes in an INSERT's column list
	 * ({@code ObjectsTrash.`KEY`}), which MySQL accepts and H2 does not, are dropped.
	 */
	public void execute(Connection connection, String sql) throws SQLException {
		Matcher insert = INSERT_COLUMNS.matcher(sql);
		if (insert.matches()) {
			sql = insert.group(1) + insert.group(2).replaceAll("[\\w`]+\\.", "") + insert.group(3);
		}
		Db.log(sql);
		try (Statement statement = connection.createStatement()) {
			statement.execute(sql);
		}
	}
}
