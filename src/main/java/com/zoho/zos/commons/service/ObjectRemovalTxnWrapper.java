/*
 * Declares removal of objects by an id array alone, with no bucket or key.
 */
package com.zoho.zos.commons.service;

import com.zoho.zos.commons.exceptions.StratusException;

public interface ObjectRemovalTxnWrapper
{
	void remove(long[] oids) throws StratusException;
}
