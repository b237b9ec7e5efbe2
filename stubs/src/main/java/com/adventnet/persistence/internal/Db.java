package com.adventnet.persistence.internal;

import com.adventnet.persistence.DataAccessException;
import com.zoho.conf.Configuration;

import org.h2.api.ErrorCode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

/**
 * Internal helper of the persistence stand-in, with no counterpart in the framework: the embedded
 * H2 database behind every dataspace (all share one schema). The JDBC URL is the setting
 * {@code db.url}, default an in-memory database; the options the code relies on (MySQL mode,
 * unquoted mixed-case names, KEY and VALUE as column names) are added when the URL lacks them.
 * On first use it applies {@code conf/schema.sql}. It binds one transaction connection per thread
 * and keeps the thread's current dataspace.
 */
public final class Db {

	private static final Logger LOG = Logger.getLogger(Db.class.getName());

	private static final String DEFAULT_URL = "jdbc:h2:mem:zos";
	private static final String[] URL_OPTIONS = { "MODE=MySQL", "DATABASE_TO_LOWER=TRUE", "CASE_INSENSITIVE_IDENTIFIERS=TRUE",
			"NON_KEYWORDS=KEY,VALUE" };

	/** The dataspace the thread works on, set by BeanUtil's beans; used in the statement log. */
	public static final ThreadLocal<String> DATASPACE = new ThreadLocal<>();
	private static final ThreadLocal<Connection> TRANSACTION = new ThreadLocal<>();

	private static String url;
	/** Held open for the life of the process so the database stays open between uses. */
	private static Connection keeper;

	private Db() {
	}

	private static synchronized String url() throws SQLException {
		if (url == null) {
			String configured = Configuration.getString("db.url", DEFAULT_URL);
			StringBuilder full = new StringBuilder(configured);
			for (String option : URL_OPTIONS) {
				String key = ";" + option.substring(0, option.indexOf('=') + 1);
				if (!configured.toUpperCase(Locale.ROOT).contains(key)) {
					full.append(';').append(option);
				}
			}
			Connection connection = DriverManager.getConnection(full.toString());
			try (PreparedStatement runScript = connection.prepareStatement("RUNSCRIPT FROM ?")) {
				runScript.setString(1, confFile("schema.sql").toString());
				runScript.execute();
			} catch (SQLException e) {
				connection.close();
				throw e;
			}
			keeper = connection;
			url = full.toString();
			LOG.info(() -> "Database opened at " + url);
		}
		return url;
	}

	/**
	 * A connection for the caller to close: the thread's transaction connection (closing it does
	 * nothing) or, outside a transaction, a new auto-commit connection.
	 */
	public static Connection connection() throws SQLException {
		Connection transaction = TRANSACTION.get();
		if (transaction == null) {
			return DriverManager.getConnection(url());
		}
		return (Connection) Proxy.newProxyInstance(Db.class.getClassLoader(), new Class<?>[] { Connection.class },
				(proxy, method, args) -> {
					if (method.getName().equals("close")) {
						return null;
					}
					try {
						return method.invoke(transaction, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	/**
	 * Runs work in the thread's transaction: commit on return, roll back on any throwable. A call
	 * made while a transaction is open joins it.
	 */
	public static <T> T transact(Callable<T> work) throws Exception {
		if (TRANSACTION.get() != null) {
			return work.call();
		}
		try (Connection connection = DriverManager.getConnection(url())) {
			connection.setAutoCommit(false);
			TRANSACTION.set(connection);
			try {
				T result = work.call();
				connection.commit();
				return result;
			} catch (Throwable t) {
				try {
					connection.rollback();
				} catch (SQLException e) {
					t.addSuppressed(e);
				}
				throw t;
			} finally {
				TRANSACTION.remove();
			}
		}
	}

	/** A statement with its parameters bound; generated keys are available after an insert. */
	public static PreparedStatement prepare(Connection connection, String sql, List<?> params) throws SQLException {
		log(sql);
		PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		try {
			for (int i = 0; i < params.size(); i++) {
				statement.setObject(i + 1, params.get(i));
			}
		} catch (SQLException e) {
			statement.close();
			throw e;
		}
		return statement;
	}

	public static void log(String sql) {
		LOG.fine(() -> "[" + DATASPACE.get() + "] " + sql);
	}

	/**
	 * The error callers get. A duplicate key gets error code 1001 and, as cause, a SQLException
	 * with error code 1001 wrapping H2's.
	 */
	public static DataAccessException error(SQLException e) {
		if (e.getErrorCode() == ErrorCode.DUPLICATE_KEY_1) {
			return new DataAccessException(e.getMessage(), 1001, new SQLException(e.getMessage(), "23000", 1001, e));
		}
		return new DataAccessException(e.getMessage(), e.getErrorCode(), e);
	}

	/**
	 * A file of the main code's settings: {@code <server.home>/conf/<name>} when there, else
	 * {@code server/conf/<name>} under the working directory.
	 */
	public static Path confFile(String name) {
		String home = Configuration.getString("server.home");
		if (home != null && Files.isRegularFile(Path.of(home, "conf", name))) {
			return Path.of(home, "conf", name);
		}
		return Path.of("server", "conf", name);
	}
}
