package com.zoho.dfs.commons.collect;

/**
 * Stand-in for the file-system commons' pair type: an immutable pair, or the empty tuple whose
 * parts are null.
 */
public final class Tuple<A, B> {

	private static final Tuple<?, ?> EMPTY = new Tuple<>(null, null, true);

	private final A first;
	private final B second;
	private final boolean empty;

	private Tuple(A first, B second, boolean empty) {
		this.first = first;
		this.second = second;
		this.empty = empty;
	}

	public static <A, B> Tuple<A, B> of(A first, B second) {
		return new Tuple<>(first, second, false);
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
		return empty;
	}
}
