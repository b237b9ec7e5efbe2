/*
 * Invocation handler that runs each call on the wrapped object with the DFS library loader as the
 * thread context loader, then restores the previous one.
 */
package com.zoho.zos.commons.fs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Logger;

public class StoreFactoryDynamicProxy implements InvocationHandler{

	private static final Logger LOG = Logger.getLogger(StoreFactoryDynamicProxy.class.getName());
	private Object apiObject;
	
	public StoreFactoryDynamicProxy(Object apiObject) {
		this.apiObject = apiObject;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		LOG.fine(() -> "Switching to dfs_lib classpath");
		ClassLoader parentClassLoader = Thread.currentThread().getContextClassLoader();
		JCLSupport.getInstance().switchClassLoaderContext(JCLSupport.dfsLibPath);
		try {
			return method.invoke(apiObject, args);
		}catch(InvocationTargetException e) {
			// Unwraps the reflection wrapper so callers see the target's own exception, such as
			// StoreException.
			throw e.getCause();
		}finally {
			LOG.fine(() -> "Switching back to default classpath");
			// Runs in finally, so the caller's loader is restored even when the call throws.
			Thread.currentThread().setContextClassLoader(parentClassLoader);
		}
	}
}
