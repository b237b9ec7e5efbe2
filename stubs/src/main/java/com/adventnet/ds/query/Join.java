package com.adventnet.ds.query;

/**
 * Stand-in for the persistence framework's join: the referenced table joined to the base table on
 * pairs of equal columns, or on a condition. Only the inner join (type 2) is supported.
 */
public class Join {

	static final int INNER_JOIN = 2;

	final Table base;
	final Table referenced;
	final String[] baseColumns;
	final String[] referencedColumns;
	final Criteria condition;

	public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
		this(baseTable, referencedTable, baseColumns.clone(), referencedColumns.clone(), null, joinType);
		if (baseColumns.length != referencedColumns.length || baseColumns.length == 0) {
			throw new IllegalArgumentException("Join columns do not pair up");
		}
	}

	public Join(Table baseTable, Table referencedTable, Criteria condition, int joinType) {
		this(baseTable, referencedTable, null, null, condition, joinType);
	}

	private Join(Table base, Table referenced, String[] baseColumns, String[] referencedColumns, Criteria condition, int joinType) {
		if (joinType != INNER_JOIN) {
			throw new IllegalArgumentException("Unsupported join type " + joinType);
		}
		this.base = base;
		this.referenced = referenced;
		this.baseColumns = baseColumns;
		this.referencedColumns = referencedColumns;
		this.condition = condition;
	}
}
