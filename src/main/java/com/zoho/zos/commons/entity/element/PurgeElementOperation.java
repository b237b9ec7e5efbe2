/*
 * Single-method contract for a purge job started by doExecute.
 */
package com.zoho.zos.commons.entity.element;

public interface PurgeElementOperation {
	void doExecute();
}
