/*
 * Creates an ObjectStore for an API key and service, optionally with a grid id.
 */
package com.zoho.zos.commons.fs;

public interface StoreFactory {
	public ObjectStore getStore(String fileStoreApiKey, String serviceName) throws Exception;
	public ObjectStore getStore(String fileStoreApiKey, String serviceName, String gridId) throws Exception;
}
