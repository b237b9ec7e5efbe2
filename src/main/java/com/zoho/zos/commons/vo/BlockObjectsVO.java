/*
 * Holds one block's bucket identity, its block id and the names of the files stored for it, parsed
 * from a comma-joined string.
 */
package com.zoho.zos.commons.vo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class hold block objects data
 */
public class BlockObjectsVO {
    
	private final long bucketPK;
	private final String bucketGUID;
    private final String bucketName;
    private final String blockId;
    private final List<String> filesOnDisk;
    
    public BlockObjectsVO(long bucketPK, String bucketGUID, String bucketName, String blockId, String concatenatedFileNames) {
        this.bucketPK = bucketPK;
    	this.bucketGUID = bucketGUID;
        this.bucketName = bucketName;
		this.blockId =blockId;
		// split drops trailing empty entries, so "a,b," gives [a, b]. The ArrayList copy makes the
		// list resizable, and getFilesOnDisk returns this list directly, so a caller's changes
		// show here.
		this.filesOnDisk = new ArrayList<>(Arrays.asList(concatenatedFileNames.split(",")));
    }

    public long getBucketPK() {return bucketPK;}
	public String getBucketGUID() {return bucketGUID;}

    public String getBucketName() {
        return bucketName;
    }

	public String getBlockId() {
		return blockId;
	}

	public List<String> getFilesOnDisk() {
		return filesOnDisk;
	}
}
