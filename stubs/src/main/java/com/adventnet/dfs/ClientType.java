package com.adventnet.dfs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the distributed file system's client type: a number naming which kind of client
 * (and so which grid of blocks) writes go to. 0 is the default client; any other value is accepted
 * and gives one shared instance per value.
 */
public final class ClientType {

	private static final Map<Integer, ClientType> TYPES = new ConcurrentHashMap<>();

	private final int value;

	private ClientType(int value) {
		this.value = value;
	}

	public static ClientType getClientType(int value) {
		return TYPES.computeIfAbsent(value, ClientType::new);
	}

	public int getValue() {
		return value;
	}
}
