/*
 * Singleton that builds ObjectStore instances through a StoreFactory that JCLSupport loads from a
 * separate jar class loader. The factory is created lazily and cached. It is then wrapped in a
 * StoreFactoryDynamicProxy, so each getStore call runs with the DFS library loader as the thread
 * context loader. Returned stores are wrapped the same way by wrapInStoreFactoryProxy.
 */
package com.zoho.zos.commons.fs;

import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.xeustechnologies.jcl.JarClassLoader;

public class JCLHandler {
	
	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built handler.
	 */
	private static volatile JCLHandler jclHandler;
	/**
	 * Each map holds at most one entry under a fixed key, acting as a lazily filled cache guarded
	 * by check, lock and recheck.
	 */
	private final ConcurrentMap<String, StoreFactory> storeSourceConcurrentMap;
	private final ConcurrentMap<String, StoreFactory> storeProxySourceConcurrentMap;
	private static final String STORE_SOURCE = "StoreSource";
	private static final String STORE_PROXY = "StoreProxy";
	private static final Class[] DYNAMIC_PROXY_CLASSES = {ObjectStore.class};
	
	private JCLHandler() {
		storeSourceConcurrentMap = new ConcurrentHashMap<>(1);
		storeProxySourceConcurrentMap = new ConcurrentHashMap<>(1);
	}
	
	public static JCLHandler getInstance() {
		
		if (jclHandler == null) {			
			synchronized (JCLHandler.class) {
				
				if (jclHandler == null) {
					jclHandler = new JCLHandler();
				}
			}
		}
		return jclHandler;
	}
	
	public ObjectStore getObjectStore(String bucketId, String serviceId) throws Exception {
		return getProxyStoreSource().getStore(bucketId, serviceId);
	}
	
	public ObjectStore getObjectStore(String bucketId, String serviceId, String gridId) throws Exception {
		return getProxyStoreSource().getStore(bucketId, serviceId, gridId);
	}
	
	/**
	 * Relies on the DFS library loader that JCLSupport creates when the factory is first built,
	 * which happens through getObjectStore.
	 */
	public ObjectStore wrapInStoreFactoryProxy(ObjectStore objectStore) {
		JarClassLoader dfsLibClassloader = JCLSupport.getInstance().getDfsLibClassloader();
		return (ObjectStore)Proxy.newProxyInstance(dfsLibClassloader, DYNAMIC_PROXY_CLASSES, new StoreFactoryDynamicProxy(objectStore));
	}
	
	private StoreFactory getProxyStoreSource() {
		StoreFactory storeFactoryProxy = storeProxySourceConcurrentMap.get(STORE_PROXY);
		if(storeFactoryProxy != null) {
			return storeFactoryProxy;
		}
		synchronized (storeProxySourceConcurrentMap) {
			storeFactoryProxy = storeProxySourceConcurrentMap.get(STORE_PROXY);
			if(storeFactoryProxy == null) {
				// This proxy is defined in the loader of the StoreFactory interface, while the
				// real factory behind it comes from the jar loader.
				storeFactoryProxy = (StoreFactory)Proxy.newProxyInstance(StoreFactory.class.getClassLoader(),
						new Class[] {StoreFactory.class}, new StoreFactoryDynamicProxy(getStoreSource()));
				storeProxySourceConcurrentMap.putIfAbsent(STORE_PROXY, storeFactoryProxy);
			}
			return storeFactoryProxy;
		}
	}
	
	private StoreFactory getStoreSource() {
		StoreFactory storeFactory = storeSourceConcurrentMap.get(STORE_SOURCE);
		if(storeFactory != null) {
			return storeFactory;
		}
		synchronized (storeSourceConcurrentMap) {
			storeFactory = storeSourceConcurrentMap.get(STORE_SOURCE);
			if(storeFactory == null) {
				storeFactory = JCLSupport.getInstance().getStoreSource();
				storeSourceConcurrentMap.putIfAbsent(STORE_SOURCE, storeFactory);
			}
			return storeFactory;
		}
	}
}
