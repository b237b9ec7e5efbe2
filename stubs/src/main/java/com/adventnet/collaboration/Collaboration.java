package com.adventnet.collaboration;

/**
 * Stand-in for the framework's dataspace service bean.
 */
public interface Collaboration {

	void reserveDataSpace(String name) throws Exception;

	boolean dataSpaceExists(String name) throws Exception;
}
