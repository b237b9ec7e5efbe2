package com.zoho.zos;

import host.HostLauncher;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * One program per test run, started through the host launcher's own code path: an in-memory
 * database, a temporary file-system root under target/ and free loopback ports.
 */
public final class TestHost {

	private static HostLauncher host;

	private TestHost() {
	}

	public static synchronized HostLauncher start() throws Exception {
		if (host == null) {
			System.setProperty("db.url", "jdbc:h2:mem:zostest");
			System.setProperty("dfs.root.dir", Files.createTempDirectory(Files.createDirectories(Path.of("target")), "test-dfs").toString());
			System.setProperty("storage.server.port", "0");
			System.setProperty("servlet.port", "0");
			host = HostLauncher.start();
		}
		HostLauncher.signIn();
		return host;
	}
}
