package com.adventnet.dfs;

/**
 * Stand-in for the distributed file system's checked error: a message and the numeric error code
 * the project maps to its own store error types (108 file not available, 115 block not available,
 * 119 write failed, 120 read failed, 101 file already available).
 */
public class DFSException extends Exception {

	private final int errorCode;

	public DFSException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
