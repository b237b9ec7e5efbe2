package com.zoho.dfs.commons.collect;

/**
 * Stand-in for the file-system commons' pair type: an immutable pair, or the empty tuple whose
 * parts are null.
 */
public final class Tuple<A, B> {

	private static final Tuple<?, ?> EMPTY = new Tuple<>(null, null);

	private final A first;
	private final B second;

	private Tuple(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public static <A, B> Tuple<A, B> of(A first, B second) {
		return new Tuple<>(first, second);
	}

	@SuppressWarnings("unchecked")
	public static <A, B> Tuple<A, B> empty() {
		return (Tuple<A, B>) EMPTY;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	public boolean isEmpty() {
		return this == EMPTY;
	}
}
