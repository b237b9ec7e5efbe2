package com.zoho.stratus.bridge;

/**
 * Stand-in for the storage-server protocol's upload-failure report: why an upload failed.
 */
public class UploadFailureInfo {

	public enum Cause {
		DISK_WRITE_FAILED, UNKNOWN
	}

	private Cause cause;

	private UploadFailureInfo() {
	}

	public UploadFailureInfo(Cause cause) {
		this.cause = cause;
	}

	public Cause getCause() {
		return cause;
	}
}
