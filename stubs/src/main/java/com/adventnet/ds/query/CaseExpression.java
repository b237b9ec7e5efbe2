package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the persistence framework's CASE expression, used as an update value:
 * {@code CASE WHEN c1 THEN v1 WHEN c2 THEN v2 ... END}, without ELSE.
 */
public class CaseExpression {

	final List<Criteria> conditions = new ArrayList<>();
	final List<Object> results = new ArrayList<>();

	/** The alias would name the expression in a select list; as an update value it plays no part. */
	public CaseExpression(String alias) {
	}

	public void addWhen(Criteria condition, Object result) {
		conditions.add(condition);
		results.add(result);
	}
}
