package com.zoho.zos.commons.storage;

import com.zoho.zos.commons.fs.JCLSupport;

import java.util.logging.Logger;

/**
 * This class as to be used in all Stratus FS API. This class will take care of switching the classloaders to DFS classloader.
 *
 * <p><strong>Caution : Always call the end method to switch back to the previous class loader context.</strong>
 *
 */
public class JclDfsContextSession {

	private boolean contextSwitched = false;

	private ClassLoader parentClassLoader;

	private static final Logger LOG = Logger.getLogger(JclDfsContextSession.class.getName());

	/**
	 * This method will switch the classLoader context to the custom DFS classLoader .
	 *
	 */
	public void init() {
		// Repeated init calls on one instance do nothing, so the loader saved first is not
		// replaced by the DFS loader.
		if (!contextSwitched) {
			LOG.fine(()-> "Switching to DFS Classpath");
			// Read before switching, because end() puts exactly this loader back on the current
			// thread.
			parentClassLoader = Thread.currentThread().getContextClassLoader();
			JCLSupport.getInstance().switchClassLoaderContext(JCLSupport.dfsLibPath);
			contextSwitched = true;
		}
	}

	/**
	 * This method will revert back the classloader context to the one active before init was called
	 */
	public void end() {
		if (contextSwitched) {
			LOG.fine(()-> "Switching back to default classpath");
			// Does nothing when init was never called.
			Thread.currentThread().setContextClassLoader(parentClassLoader);
		}
	}

}
