package com.adventnet.dfs;

/**
 * Stand-in for the distributed file system's client type: a number naming which kind of client
 * (and so which grid of blocks) writes go to. 0 is the default client; any other value is accepted.
 */
public final class ClientType {

	private final int value;

	private ClientType(int value) {
		this.value = value;
	}

	public static ClientType getClientType(int value) {
		return new ClientType(value);
	}

	public int getValue() {
		return value;
	}
}
