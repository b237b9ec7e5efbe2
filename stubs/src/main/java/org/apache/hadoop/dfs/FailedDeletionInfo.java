package org.apache.hadoop.dfs;

import java.util.List;

/**
 * Stand-in for the distributed file system's delete result: the names that could not be deleted,
 * and whether everything was deleted.
 */
public class FailedDeletionInfo {

	private final List<String> filenames;

	public FailedDeletionInfo(List<String> filenames) {
		this.filenames = filenames;
	}

	public List<String> getFilenames() {
		return filenames;
	}

	public boolean getResult() {
		return filenames.isEmpty();
	}
}
