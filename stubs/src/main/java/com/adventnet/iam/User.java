package com.adventnet.iam;

/**
 * Stand-in for the identity service's user: the signed-in user's id (ZUID).
 */
public class User {

	private final long zuid;

	public User(long zuid) {
		this.zuid = zuid;
	}

	public String getZuid() {
		return String.valueOf(zuid);
	}

	public long getZUID() {
		return zuid;
	}
}
