/*
 * Deletes one DFS file from a given block as a Runnable task, logging failures instead of throwing
 * them. A Builder collects the file, block id, user id and service id, and build passes itself to
 * the constructor, which copies those four values into final fields. When run, the job opens a
 * DfsStore for the user and service and calls the file's delete with both instant and DR deletion
 * requested. The store is then closed whether or not the delete threw.
 */
package com.zoho.zos.commons.dfs.jobs;

import com.zoho.zos.commons.dfs.entity.DfsFile;
import com.zoho.zos.commons.dfs.params.DfsFileDeleteParams;
import com.zoho.zos.commons.fs.ObjectStore;
import com.zoho.zos.commons.fs.StoreException;
import com.zoho.zos.commons.fs.support.DfsStore;
import com.zoho.zos.commons.storage.StorageException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OldDfsFileCleanupJob implements Runnable {
	
	private final DfsFile targetFile;
	private final String blockId;
	private final String userId;
	private final String serviceId;
	
	private static final Logger LOG = Logger.getLogger(OldDfsFileCleanupJob.class.getName());
	
	public OldDfsFileCleanupJob(final Builder builder) {
		this.targetFile = builder.targetFile;
		this.blockId = builder.blockId;
		this.userId = builder.userId;
		this.serviceId = builder.serviceId;
	}

	@Override
	public void run() {
		LOG.info(() -> String.format("Attempting to delete %s from DFS from block %s", targetFile, blockId));
		ObjectStore store = null;
		try {
			// If the store cannot be opened, run logs the error and returns before attempting the
			// delete, so the finally block below is never reached with a null store.
			store = prepareStore();
		} catch (final StorageException e) {
			LOG.log(Level.SEVERE, e, () -> String.format("Unable to initiate ObjectStore to delete %s", targetFile));
			return;
		}
		try {
			// A StoreException is logged at SEVERE and swallowed, so whatever runs this job gets
			// no signal that the delete failed.
			targetFile.delete(DfsFileDeleteParams.builder().fromBlockId(blockId).withStore(store).shouldDeleteFromDr(true).shouldDeleteInstantly(true).build());
		} catch (final StoreException e) {
			LOG.log(Level.SEVERE, e, () -> String.format("Unable to delete file %s form DFS", targetFile));
			return;
		} finally {
			// Runs on every exit from the delete block, including unchecked exceptions, so the
			// store opened above is always released.
			store.close();
		}
	}
	
	/**
	 * Any exception from constructing DfsStore, checked or unchecked, is wrapped as a
	 * StorageException with DFS_ERROR, so run has a single failure type to catch.
	 */
	private ObjectStore prepareStore() throws StorageException {
		try {
			return new DfsStore(userId, serviceId);
		} catch (final Exception exception) {
			throw new StorageException(exception, StorageException.ErrorCode.DFS_ERROR);
		}
	}
	
	public static Builder builder() {
		return new Builder();
	}
	
	public static class Builder {
		
		private DfsFile targetFile;
		private String blockId;
		private String userId;
		private String serviceId;
		
		private Builder() { }
		
		public Builder withTargetFile(final DfsFile targetFile) {
			this.targetFile = targetFile;
			return this;
		}
		
		public Builder fromBlockId(final String blockId) {
			this.blockId = blockId;
			return this;
		}
		
		public Builder withUserId(final String userId) {
			this.userId = userId;
			return this;
		}
		
		public Builder withServiceId(final String serviceId) {
			this.serviceId = serviceId;
			return this;
		}
		
		public OldDfsFileCleanupJob build() {
			return new OldDfsFileCleanupJob(this);
		}
		
	}

}
