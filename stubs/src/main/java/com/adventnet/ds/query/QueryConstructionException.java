package com.adventnet.ds.query;

/**
 * Stand-in for the persistence framework's error for a query that cannot be turned into SQL.
 */
public class QueryConstructionException extends Exception {

	public QueryConstructionException(String message) {
		super(message);
	}
}
