/*
 * Entry point for getting an ObjectStore. With useJCL false, it builds a DfsStore directly in the
 * caller's class loader. With useJCL true, it gets the store through JCLHandler from the
 * separately loaded DFS jars and wraps it, so each store call runs under that jar loader.
 */
package com.zoho.zos.commons.fs;

import com.zoho.zos.commons.fs.support.DfsStore;

public class ObjectStoreFactory {
	/**
	 * Checked on each call, so changing it affects only later calls; stores already returned keep
	 * their path.
	 */
	public static boolean useJCL = false;
	
	public static ObjectStore getStoreClient(String fileStoreAPI, String serviceName) throws Exception {
		if(useJCL) {
			ObjectStore objectStore =  getStoreClientWithJCL(fileStoreAPI, serviceName);
			return JCLHandler.getInstance().wrapInStoreFactoryProxy(objectStore);
		}
		return new DfsStore(fileStoreAPI, serviceName);
	}

	public static ObjectStore getStoreClient(String fileStoreAPI, String serviceName, String gridId) throws Exception {
		if(useJCL) {
			ObjectStore objectStore = getStoreClientWithJCL(fileStoreAPI, serviceName, gridId);
			return JCLHandler.getInstance().wrapInStoreFactoryProxy(objectStore);
		}
		return new DfsStore(fileStoreAPI, serviceName, gridId);
	}

	private static ObjectStore getStoreClientWithJCL(String fileStoreAPI, String serviceName) throws Exception {
		return JCLHandler.getInstance().getObjectStore(fileStoreAPI, serviceName);
	}

	private static ObjectStore getStoreClientWithJCL(String fileStoreAPI, String serviceName, String gridId) throws Exception {
		return JCLHandler.getInstance().getObjectStore(fileStoreAPI, serviceName, gridId);
	}
}
