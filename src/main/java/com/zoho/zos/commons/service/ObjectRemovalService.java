package com.zoho.zos.commons.service;

import com.zoho.zos.commons.exceptions.StratusException;

/**
 * Removes objects by id within one bucket and key.
 */
public interface ObjectRemovalService
{
	void remove(String bucketName, String key, long[] oids) throws StratusException;
}
