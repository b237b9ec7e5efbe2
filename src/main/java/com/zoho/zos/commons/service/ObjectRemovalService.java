package com.zoho.zos.commons.service;

import com.zoho.zos.commons.exceptions.StratusException;

/**
 * Removes objects by id within one bucket and block.
 */
public interface ObjectRemovalService
{
	void remove(String bucketName, String blockId, long[] oids) throws StratusException;
}
