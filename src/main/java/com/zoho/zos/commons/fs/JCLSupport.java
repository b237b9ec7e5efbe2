/*
 * Singleton that loads the DFS library jars from dfsLibPath into a JarClassLoader and creates
 * ObjectStoreClientFactory from them by class name. setDfsLibPath must run first, because every
 * loader lookup is keyed by that static path. switchClassLoaderContext makes the loader the
 * current thread's context class loader, building it if it is missing.
 */
package com.zoho.zos.commons.fs;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.xeustechnologies.jcl.JarClassLoader;
import org.xeustechnologies.jcl.JclObjectFactory;

public class JCLSupport {
	
	private static final Logger LOG = Logger.getLogger(JCLSupport.class.getName());
	private static volatile JCLSupport jclSupport;
	/**
	 * Appended to the application root, so the root needs its own trailing separator; e.g. "/app/"
	 * gives "/app/lib_dfs/".
	 */
	private static final String DFS_LIB_DIR = "lib_dfs"+File.separator;
	public static String dfsLibPath;
	private boolean jarsLoaded = false;
	private final ConcurrentHashMap<String, JarClassLoader> jarClassLoaderConcurrentMap;
	
	private JCLSupport() {
		jarClassLoaderConcurrentMap = new ConcurrentHashMap<>(1);
	}
	
	public static JCLSupport getInstance() {
		
		if (jclSupport == null) {			
			synchronized (JCLSupport.class) {
				
				if (jclSupport == null) {
					jclSupport = new JCLSupport();
				}
			}
		}
		return jclSupport;
	}
	
	private void createLibContext() {
		JarClassLoader jarClassLoader = new JarClassLoader();
        jarClassLoader.add(dfsLibPath);
        // putIfAbsent keeps the first loader registered for a path, so a repeat call does not
        // replace it.
        jarClassLoaderConcurrentMap.putIfAbsent(dfsLibPath, jarClassLoader);
		LOG.info("jars successfully loaded from "+dfsLibPath);
		jarsLoaded = true;
	}
	
	public StoreFactory getStoreSource() {
		if(!jarsLoaded) {
			LOG.info("Loading DFS dependency jars ::");
			createLibContext();
		}
		String apiImpl = "com.zoho.zos.commons.fs.support.ObjectStoreClientFactory";
		// Each call creates a new factory instance from the cached loader; JCLHandler caches the
		// result.
		return (StoreFactory) JclObjectFactory.getInstance().create(getJCLContext(dfsLibPath), apiImpl);
	}
	
	private JarClassLoader getJCLContext(String contextName) {
		return jarClassLoaderConcurrentMap.get(contextName);
	}
	
	public JarClassLoader getDfsLibClassloader() {
		return jarClassLoaderConcurrentMap.get(dfsLibPath);
	}
	
	public static void setDfsLibPath(String appRoot) {
		dfsLibPath = appRoot+DFS_LIB_DIR;
	}
	
	public void switchClassLoaderContext(String dfsLibPath) {
		JarClassLoader jarClassLoader = jarClassLoaderConcurrentMap.get(dfsLibPath);
		if(jarClassLoader == null) {
			createLibContext();
			jarClassLoader = jarClassLoaderConcurrentMap.get(dfsLibPath);
		}
		Thread.currentThread().setContextClassLoader(jarClassLoader);
	}
}
