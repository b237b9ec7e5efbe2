package com.adventnet.dfs;

/**
 * Stand-in for the distributed file system's block description: the id of a block.
 */
public class FileInfo {

	private final String blockId;

	public FileInfo(String blockId) {
		this.blockId = blockId;
	}
}
