package com.adventnet.ds.query;

/**
 * Stand-in for the persistence framework's query condition: "column comparator value", or two
 * conditions joined with AND/OR. A value may be another Column. A Criteria is never changed
 * after it is built; and/or return a new one.
 */
public class Criteria {

	static final int EQUAL = 0;
	static final int GREATER_EQUAL = 4;
	static final int GREATER_THAN = 5;
	static final int LESS_EQUAL = 6;
	static final int LESS_THAN = 7;
	static final int IN = 8;
	/** Pattern match: '*' any run, '?' one character, a backslash makes either literal. */
	static final int STARTS_WITH = 10;
	static final int CONTAINS = 12;

	final Column column;
	final Object value;
	final int comparator;
	/** false: strings compare ignoring case. */
	final boolean caseSensitive;

	final Criteria left;
	final String operator;
	final Criteria right;

	public Criteria(Column column, Object value, int comparator) {
		this(column, value, comparator, true);
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
		switch (comparator) {
			case EQUAL, GREATER_EQUAL, GREATER_THAN, LESS_EQUAL, LESS_THAN, IN, STARTS_WITH, CONTAINS -> { }
			default -> throw new IllegalArgumentException("Unsupported comparator " + comparator);
		}
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.caseSensitive = caseSensitive;
		this.left = null;
		this.operator = null;
		this.right = null;
	}

	private Criteria(Criteria left, String operator, Criteria right) {
		this.column = null;
		this.value = null;
		this.comparator = -1;
		this.caseSensitive = true;
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	/** A null other leaves the condition as it is. */
	public Criteria and(Criteria other) {
		return other == null ? this : new Criteria(this, "AND", other);
	}

	/** A null other leaves the condition as it is. */
	public Criteria or(Criteria other) {
		return other == null ? this : new Criteria(this, "OR", other);
	}
}
