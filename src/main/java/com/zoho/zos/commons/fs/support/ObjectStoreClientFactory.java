/*
 * Created by name inside the DFS jar loader; each call builds a new DfsStore, using the grid-id
 * constructor when a grid id is given.
 */
package com.zoho.zos.commons.fs.support;

import com.zoho.zos.commons.fs.ObjectStore;
import com.zoho.zos.commons.fs.StoreFactory;

public class ObjectStoreClientFactory implements StoreFactory{

	@Override
	public ObjectStore getStore(String fileStoreApiKey, String serviceName) throws Exception {
		return new DfsStore(fileStoreApiKey, serviceName);
	}

	@Override
	public ObjectStore getStore(String fileStoreApiKey, String serviceName, String gridId) throws Exception {
		return new DfsStore(fileStoreApiKey, serviceName, gridId);
	}
}
