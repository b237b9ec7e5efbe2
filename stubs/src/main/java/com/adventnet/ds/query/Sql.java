package com.adventnet.ds.query;

import com.adventnet.persistence.internal.Db;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Internal helper of the persistence stand-in, with no counterpart in the framework: renders the
 * query objects of this package as MySQL-flavoured SQL that H2 runs in MySQL mode. Values become
 * JDBC parameters, or literals for {@code getSelectSQL}, whose text callers run themselves. For a
 * select it also knows the result columns: their table, their label (alias, else column name) and
 * the Java type callers expect (COUNT as Integer, SUM as Long, BLOB as ByteArrayInputStream).
 */
public final class Sql {

	private final StringBuilder text = new StringBuilder();
	/** null: values are written as literals. */
	private final List<Object> params;
	private List<Column> columns = List.of();
	private String baseTable;

	private Sql(boolean inline) {
		this.params = inline ? null : new ArrayList<>();
	}

	/** The select; with inline, values are literals. The text ends with a blank. */
	public static Sql select(SelectQuery query, boolean inline) throws QueryConstructionException {
		Sql sql = new Sql(inline);
		SelectQueryImpl select = (SelectQueryImpl) query;
		sql.columns = List.copyOf(select.columns);
		sql.baseTable = select.table.name;
		sql.select(select);
		sql.text.append(' ');
		return sql;
	}

	public static Sql update(UpdateQuery query) throws QueryConstructionException {
		UpdateQueryImpl update = (UpdateQueryImpl) query;
		Sql sql = new Sql(false);
		sql.text.append("UPDATE ").append(quote(update.table)).append(" SET ");
		String separator = "";
		for (Map.Entry<String, Object> entry : update.values.entrySet()) {
			sql.text.append(separator).append(quote(entry.getKey())).append(" = ");
			if (entry.getValue() instanceof CaseExpression caseExpression) {
				sql.caseExpression(caseExpression);
			} else {
				sql.value(entry.getValue());
			}
			separator = ", ";
		}
		sql.where(update.joins, update.criteria);
		return sql;
	}

	public static Sql delete(DeleteQuery query) throws QueryConstructionException {
		DeleteQueryImpl delete = (DeleteQueryImpl) query;
		Sql sql = new Sql(false);
		sql.text.append("DELETE FROM ").append(quote(delete.table));
		sql.where(List.of(), delete.criteria);
		if (delete.limit != null) {
			sql.text.append(" LIMIT ").append(delete.limit);
		}
		return sql;
	}

	/** An INSERT of one row with a parameter per column. */
	public static String insert(String table, Collection<String> columnNames) {
		return "INSERT INTO " + quote(table) + " (" + columnNames.stream().map(Sql::quote).collect(Collectors.joining(", "))
				+ ") VALUES (" + String.join(", ", Collections.nCopies(columnNames.size(), "?")) + ")";
	}

	/** A MySQL-quoted identifier. */
	public static String quote(String identifier) {
		return "`" + identifier.replace("`", "``") + "`";
	}

	public String text() {
		return text.toString();
	}

	public PreparedStatement prepare(Connection connection) throws SQLException {
		return Db.prepare(connection, text(), params == null ? List.of() : params);
	}

	public int size() {
		return columns.size();
	}

	/** The table a result column belongs to; aggregates and functions belong to the base table. */
	public String table(int index) {
		Column column = columns.get(index);
		return column.table != null ? column.table : baseTable;
	}

	public String label(int index) {
		Column column = columns.get(index);
		return column.alias != null ? column.alias : column.name;
	}

	/** The value of result column index (0-based) in the type callers cast it to. */
	public Object read(ResultSet rs, int index) throws SQLException {
		Object value = rs.getObject(index + 1);
		if (value instanceof Blob) {
			return new ByteArrayInputStream(rs.getBytes(index + 1));
		}
		if (value instanceof Clob) {
			return rs.getString(index + 1);
		}
		String aggregate = columns.get(index).aggregate;
		if (value instanceof Number number && "COUNT".equals(aggregate)) {
			return number.intValue();
		}
		if (value instanceof Number number && "SUM".equals(aggregate)) {
			return number.longValue();
		}
		return value;
	}

	public DataSet dataSet(ResultSet rs) throws SQLException {
		List<Object[]> rows = new ArrayList<>();
		while (rs.next()) {
			Object[] row = new Object[size()];
			for (int i = 0; i < row.length; i++) {
				row[i] = read(rs, i);
			}
			rows.add(row);
		}
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < size(); i++) {
			labels.add(label(i));
		}
		return new DataSet(labels, rows);
	}

	private void select(SelectQueryImpl query) throws QueryConstructionException {
		if (query.columns.isEmpty()) {
			throw new QueryConstructionException("No select columns in the query on " + query.table.name);
		}
		text.append(query.distinct ? "SELECT DISTINCT " : "SELECT ");
		String separator = "";
		for (Column column : query.columns) {
			text.append(separator);
			column(column);
			if (column.alias != null) {
				text.append(" AS ").append(quote(column.alias));
			}
			separator = ", ";
		}
		text.append(" FROM ");
		table(query.table);
		for (Join join : query.joins) {
			text.append(" INNER JOIN ");
			table(join.referenced);
			text.append(" ON ");
			joinCondition(join);
		}
		where(List.of(), query.criteria);
		if (query.groupBy != null) {
			text.append(" GROUP BY ");
			separator = "";
			for (Column column : query.groupBy.columns) {
				text.append(separator);
				column(column);
				separator = ", ";
			}
		}
		separator = " ORDER BY ";
		for (SortColumn sort : query.sortColumns) {
			text.append(separator);
			column(sort.column);
			text.append(sort.ascending ? " ASC" : " DESC");
			separator = ", ";
		}
		if (query.range != null) {
			text.append(" LIMIT ").append(query.range.count).append(" OFFSET ").append(query.range.start);
		}
	}

	private void table(Table table) throws QueryConstructionException {
		if (table instanceof DerivedTable derived) {
			text.append('(');
			select((SelectQueryImpl) derived.query);
			text.append(") ");
		}
		text.append(quote(table.name));
	}

	/**
	 * H2 has no UPDATE ... JOIN, so there each inner join becomes an EXISTS test on the joined
	 * table.
	 */
	private void where(List<Join> joins, Criteria criteria) throws QueryConstructionException {
		String glue = " WHERE ";
		for (Join join : joins) {
			text.append(glue).append("EXISTS (SELECT 1 FROM ");
			table(join.referenced);
			text.append(" WHERE ");
			joinCondition(join);
			text.append(')');
			glue = " AND ";
		}
		if (criteria != null) {
			text.append(glue).append('(');
			criteria(criteria);
			text.append(')');
		}
	}

	private void joinCondition(Join join) {
		if (join.condition != null) {
			criteria(join.condition);
			return;
		}
		for (int i = 0; i < join.baseColumns.length; i++) {
			text.append(i == 0 ? "" : " AND ")
					.append(quote(join.base.name)).append('.').append(quote(join.baseColumns[i])).append(" = ")
					.append(quote(join.referenced.name)).append('.').append(quote(join.referencedColumns[i]));
		}
	}

	private void column(Column column) {
		if (column instanceof Function function) {
			if (Function.GROUP_CONCAT.equals(function.name)) {
				text.append("GROUP_CONCAT(");
				column((Column) function.args[0]);
				text.append(" SEPARATOR ").append(literal(function.args[1])).append(')');
			} else {
				text.append("CAST(");
				value(function.args[0]);
				text.append(" AS ").append(function.dataType != null ? function.dataType : "BIGINT").append(')');
			}
			return;
		}
		if (column.aggregate != null) {
			text.append(column.aggregate).append('(');
		}
		if ("*".equals(column.name)) {
			text.append('*');
		} else {
			if (column.table != null) {
				text.append(quote(column.table)).append('.');
			}
			text.append(quote(column.name));
		}
		if (column.aggregate != null) {
			text.append(')');
		}
	}

	private void criteria(Criteria criteria) {
		if (criteria.column == null) {
			// A left side joined by the same operator goes without parentheses, so a long and/or
			// chain stays flat (the database's parser recurses once per parenthesis).
			boolean chain = criteria.left.column == null && criteria.left.operator.equals(criteria.operator);
			text.append(chain ? "" : "(");
			criteria(criteria.left);
			text.append(chain ? " " : ") ").append(criteria.operator).append(" (");
			criteria(criteria.right);
			text.append(')');
			return;
		}
		Object value = criteria.value;
		switch (criteria.comparator) {
			case Criteria.IN -> in(criteria);
			case Criteria.STARTS_WITH, Criteria.CONTAINS -> like(criteria);
			default -> {
				if (value == null && criteria.comparator == Criteria.EQUAL) {
					column(criteria.column);
					text.append(" IS NULL");
					return;
				}
				boolean ignoreCase = !criteria.caseSensitive && value instanceof String;
				operand(criteria.column, ignoreCase);
				text.append(' ').append(operator(criteria.comparator)).append(' ');
				if (value instanceof Column other) {
					column(other);
				} else {
					value(ignoreCase ? lower(value) : value);
				}
			}
		}
	}

	private static String operator(int comparator) {
		return switch (comparator) {
			case Criteria.GREATER_EQUAL -> ">=";
			case Criteria.GREATER_THAN -> ">";
			case Criteria.LESS_EQUAL -> "<=";
			case Criteria.LESS_THAN -> "<";
			default -> "=";
		};
	}

	/** The value is an array (primitive or not); an empty one matches nothing. */
	private void in(Criteria criteria) {
		List<Object> items = new ArrayList<>();
		Object value = criteria.value;
		if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				items.add(Array.get(value, i));
			}
		} else {
			items.add(value);
		}
		if (items.isEmpty()) {
			text.append("1 = 0");
			return;
		}
		boolean ignoreCase = !criteria.caseSensitive && items.stream().anyMatch(String.class::isInstance);
		operand(criteria.column, ignoreCase);
		text.append(" IN (");
		for (int i = 0; i < items.size(); i++) {
			text.append(i == 0 ? "" : ", ");
			value(ignoreCase ? lower(items.get(i)) : items.get(i));
		}
		text.append(')');
	}

	private void like(Criteria criteria) {
		String pattern = likePattern(String.valueOf(criteria.value)) + "%";
		if (criteria.comparator == Criteria.CONTAINS) {
			pattern = "%" + pattern;
		}
		boolean ignoreCase = !criteria.caseSensitive;
		operand(criteria.column, ignoreCase);
		text.append(" LIKE ");
		value(ignoreCase ? lower(pattern) : pattern);
		text.append(" ESCAPE '\\'");
	}

	/**
	 * The framework's pattern ('*' any run, '?' one character, "\*" and "\?" literal) as a LIKE
	 * pattern with backslash as escape.
	 */
	private static String likePattern(String pattern) {
		StringBuilder like = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '\\' && i + 1 < pattern.length() && (pattern.charAt(i + 1) == '*' || pattern.charAt(i + 1) == '?')) {
				like.append(pattern.charAt(++i));
			} else if (c == '*') {
				like.append('%');
			} else if (c == '?') {
				like.append('_');
			} else {
				if (c == '%' || c == '_' || c == '\\') {
					like.append('\\');
				}
				like.append(c);
			}
		}
		return like.toString();
	}

	private void operand(Column column, boolean ignoreCase) {
		if (ignoreCase) {
			text.append("LOWER(");
			column(column);
			text.append(')');
		} else {
			column(column);
		}
	}

	private static Object lower(Object value) {
		return value instanceof String s ? s.toLowerCase(Locale.ROOT) : value;
	}

	private void caseExpression(CaseExpression expression) {
		text.append("CASE");
		for (int i = 0; i < expression.conditions.size(); i++) {
			text.append(" WHEN (");
			criteria(expression.conditions.get(i));
			text.append(") THEN ");
			value(expression.results.get(i));
		}
		text.append(" END");
	}

	private void value(Object value) {
		if (params == null) {
			text.append(literal(value));
		} else {
			text.append('?');
			params.add(value);
		}
	}

	/** A SQL literal; in H2's MySQL mode a backslash in a string literal is a plain character. */
	private static String literal(Object value) {
		if (value == null) {
			return "NULL";
		}
		if (value instanceof Boolean || value instanceof Number) {
			return value.toString();
		}
		if (value instanceof Timestamp) {
			return "TIMESTAMP '" + value + "'";
		}
		return "'" + value.toString().replace("'", "''") + "'";
	}
}
