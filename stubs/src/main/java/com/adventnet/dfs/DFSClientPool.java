package com.adventnet.dfs;

import com.zoho.conf.Configuration;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the distributed file system's client pool. Each call hands out a new client over a
 * local directory tree: the root is the setting {@code dfs.root.dir} (default {@code dfs} under
 * java.io.tmpdir), and an owner's (bucket's or container's) blocks live under
 * {@code <root>/<service id>/<owner guid>/}. A service id of the form "service/partition" names
 * the service's partition. New blocks open in a grid: the one a write client is bound to, "ct<n>"
 * for a client of type n &gt; 0, else the setting {@code dfs.grid.name} (default "local").
 */
public class DFSClientPool {

	private static final String TYPED_GRID_PREFIX = "ct";

	private DFSClientPool() {
	}

	public static DFSClient getDFSClient(String ownerGuid, String serviceId) throws DFSException {
		return client(ownerGuid, serviceId, defaultGrid());
	}

	public static DFSClient getDFSClient(String ownerGuid, String serviceId, ClientType type) throws DFSException {
		return client(ownerGuid, serviceId, type.getValue() > 0 ? TYPED_GRID_PREFIX + type.getValue() : defaultGrid());
	}

	public static DFSClient getDFSClientForWrite(String ownerGuid, String serviceId, String gridId) throws DFSException {
		String grid = gridId == null ? "" : gridId.split(":", -1)[0];
		return client(ownerGuid, serviceId, grid.isEmpty() ? defaultGrid() : grid);
	}

	/**
	 * The client type whose writes open blocks in the given grid: n for "ct<n>", else 0.
	 */
	public static int getDFSClientType(String gridPrefix) {
		return gridPrefix.startsWith(TYPED_GRID_PREFIX) ? Integer.parseInt(gridPrefix.substring(TYPED_GRID_PREFIX.length())) : 0;
	}

	public static void returnDFSClient(DFSClient client) {
		// Clients hold no connection; a returned client is simply dropped.
	}

	private static DFSClient client(String ownerGuid, String serviceId, String grid) {
		int slash = serviceId.indexOf('/');
		String service = slash < 0 ? serviceId : serviceId.substring(0, slash);
		String partition = slash < 0 ? null : serviceId.substring(slash + 1);
		Path root = Paths.get(Configuration.getString("dfs.root.dir", Paths.get(System.getProperty("java.io.tmpdir"), "dfs").toString()));
		return new DFSClient(root.resolve(service).resolve(ownerGuid), partition, grid);
	}

	private static String defaultGrid() {
		return Configuration.getString("dfs.grid.name", "local");
	}
}
