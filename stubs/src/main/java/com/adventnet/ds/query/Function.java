package com.adventnet.ds.query;

/**
 * Stand-in for the persistence framework's function column. Two kinds are known:
 * "STRATUS_DUMMY_COL"/"DUMMY_COL" with {value}, a constant column ({@code CAST(value AS type)}),
 * and "STRATUS_GROUP_CONCAT" with {column, separator} ({@code GROUP_CONCAT(column SEPARATOR sep)}).
 */
public class Function extends Column {

	static final String GROUP_CONCAT = "STRATUS_GROUP_CONCAT";

	final Object[] args;

	private Function(String functionName, Object[] args) {
		super(null, functionName);
		this.args = args.clone();
	}

	public static Function createFunction(String functionName, Object[] args) {
		boolean known = GROUP_CONCAT.equals(functionName) ? args.length == 2 && args[0] instanceof Column
				: (functionName.equals("STRATUS_DUMMY_COL") || functionName.equals("DUMMY_COL")) && args.length == 1;
		if (!known) {
			throw new IllegalArgumentException("Unsupported function " + functionName + " with " + args.length + " arguments");
		}
		return new Function(functionName, args);
	}
}
