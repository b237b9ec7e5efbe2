package com.adventnet.ds.query;

/**
 * Stand-in for the persistence framework's row range: a 0-based offset and a row count.
 */
public class Range {

	final int start;
	final int count;

	public Range(int startIndex, int numberOfRows) {
		this.start = startIndex;
		this.count = numberOfRows;
	}
}
