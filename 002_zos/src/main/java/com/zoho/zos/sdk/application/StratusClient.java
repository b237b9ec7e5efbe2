/*
 * Holds the process-wide StratusClient singleton and sets it up for the SDK. doInitialize reads
 * the production flag and runs the base initialize. It then resolves ConfigurationService, sets up
 * the Redis cache and bean-defined services, reads the client version file and may switch class
 * loading to JCL. Request classes send StratusClient.instance().clientVersion as a header, so that
 * value stays null until doInitialize has run. Package-level helpers reserve the common schema and
 * authenticate the client against the Stratus server. They share the production setting and the
 * lazily cached Stratus URL.
 */
package com.zoho.zos.sdk.application;

import com.zoho.conf.Configuration;
import com.zoho.stratus.util.Strings;
import com.zoho.zos.commons.AccountsHelper;
import com.zoho.zos.commons.StratusApplication;
import com.zoho.zos.commons.exceptions.AppInitializationException;
import com.zoho.zos.commons.exceptions.BeanLookupException;
import com.zoho.zos.commons.fs.JCLSupport;
import com.zoho.zos.commons.fs.ObjectStoreFactory;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.sdk.application.exception.StratusClientInitializationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.logging.Logger;

public class StratusClient extends StratusApplication {
	private static final Logger LOG = Logger.getLogger(StratusClient.class.getName());
	private static final String STRATUS_APP = "Stratus";
	private static final String VERSION_INFO_FILE_NAME = "client_version.txt";
	private static final String CLIENT_UNAUTHORIZED_ERROR = "StratusClient authentication failed! Either CLIENT_SECRET_KEY mismatched or service not registered";

	/**
	 * Counts the calls that reach the real authentication step; it is only used in log lines and
	 * is never reset.
	 */
	private int authAttemptSoFar = 0;
	/**
	 * Filled on the first getStratusUrl call and reused after that.
	 */
	private String stratusAppUrl;
	// true if deployment is production
	boolean productionDeployment = true;
	// read from client_version.txt of the Stratus module
	String clientVersion;
	/**
	 * prevents external instantiation of this class
	 */
	private StratusClient() {
	}

	/**
	 * lazily initialized holder of the single instance
	 */
	private static class StratusClientInstanceHolder {
		/**
		 * The holder class is initialized on the first instance() call, and JVM class
		 * initialization guarantees exactly one instance even across threads.
		 */
		private static final StratusClient INSTANCE = new StratusClient();
	}

	/**
	 * obtain the singleton instance
	 * 
	 * @return single instance of StratusClient
	 */
	public static StratusClient instance() {
		return StratusClientInstanceHolder.INSTANCE;
	}

	@Override
	public void doInitialize() throws AppInitializationException {
		// deployment is treated as production unless explicitly set to false
		final String deploymentStatus = Configuration.getString("production");
		// For example, "FALSE" switches to development, while a missing value or "no" keeps
		// production.
		if ("false".equalsIgnoreCase(deploymentStatus)) {
			LOG.info("deployment mode: development");
			productionDeployment = false;
		}

		initialize();
		ConfigurationService configurationService = ComponentRegistry.resolve(ConfigurationService.class);
		try {
			initRedisCache(configurationService);
			// will load the beans as per the bean.xml
			registerDefaultServices(configurationService);
		} catch (BeanLookupException e) {
			// Any missing bean, from either the cache setup or the service registration, ends
			// initialization with this wrapped error.
			throw new AppInitializationException("one or more bean definitions not found:::ensure bean.xml is present in Stratus module", e);
		}
		// The version is read after the services are registered; a missing file aborts
		// initialization with StratusClientInitializationException.
		clientVersion = getClientVersion(configurationService.getAppRootDir());
		if (configurationService.isJCLEnabled()) {
			LOG.info("Classloading through JCL has been enabled");
			// Setting the DFS Library base path for JCL
			JCLSupport.setDfsLibPath(configurationService.getAppRootDir());
			// This is a static flag, so it affects every ObjectStoreFactory user in the process.
			ObjectStoreFactory.useJCL = true;
		}
	}

	/**
	 * reserves the common schema in production deployments on grid type 1 if
	 * the schema doesn't exist and auto reservation is enabled.
	 */
	void reserveCommonSchemaIfNotExists() {
		// This reads the property differently from doInitialize: here only "true" counts, so a
		// missing value means no reservation even though doInitialize treats it as production.
		final boolean isProdAndCommonsDeployment = "true".equalsIgnoreCase(Configuration.getString("production")) && (1 == gridType);
		// reserve grid/space only in Commons in Prod deployment
		if (isProdAndCommonsDeployment) {
			final boolean reserved = ClientPersistenceUtil.doesCommonsDBExist();
			// When the property is absent, auto reservation defaults to enabled.
			final boolean reserveCommonSpace = Configuration.getBoolean("stratus.client.auto.reserve.space", "true");
			// There are three cases: not reserved with auto reservation disabled throws; already
			// reserved only logs; not reserved with auto reservation enabled reserves now.
			if (!reserved && !reserveCommonSpace) {
				throw new RuntimeException("Common space is not reserved and reserve common schema is disabled");
			} else if (reserved) {
				LOG.info("common schema for StratusClient already exists");
			} else {
				// reserve only if not yet reserved and auto reserve enabled
				LOG.info("common schema for StratusClient does not exist yet::reserving now");
				try {
					ClientPersistenceUtil.reserveCommonsDB();
				} catch (Exception e) {
					// Any failure during reservation surfaces as an unchecked exception that keeps
					// the cause.
					throw new RuntimeException("failed to reserve common schema for StratusClient", e);
				}
			}
		}
	}

	void doAuthenticateStratusClient(final ConfigurationService configurationService) {
		// In development the method returns before the attempt counter is increased.
		if (!productionDeployment) {
			LOG.info("skipping authentication for non-production deployment");
			return;
		}
		authAttemptSoFar++;
		LOG.info("Trying to authenticate StratusClient :: Authentication attempt " + authAttemptSoFar);
		final String clientSecretKey = configurationService.getClientSecretKey();
		// A null or empty key fails with the same message as a rejection by the server.
		if (clientSecretKey == null || clientSecretKey.isEmpty()) {
			LOG.severe("Unable to authenticate StratusClient :: No secret key found");
			throw new StratusClientInitializationException(CLIENT_UNAUTHORIZED_ERROR);
		}
		final StratusClientAuthenticationHandler authenticationHandler = new StratusClientAuthenticationHandler(clientSecretKey,
				configurationService.getServiceName(), getStratusUrl());
		// authenticate returns false both for 401 and for other non-2xx statuses, so either one
		// ends here in an exception.
		final boolean authenticated = authenticationHandler.authenticate();
		if (authenticated) {
			LOG.info("StratusClient authenticated successfully");
		} else {
			throw new StratusClientInitializationException(CLIENT_UNAUTHORIZED_ERROR);
		}
	}

	String getStratusUrl() {
		// If webUrlOf returns null, the lookup is simply repeated on the next call.
		if (stratusAppUrl == null) {
			stratusAppUrl = AccountsHelper.webUrlOf(STRATUS_APP);
		}
		return stratusAppUrl;
	}

	private String getClientVersion(final String rootPath) {
		final StringBuilder versionsFile = new StringBuilder();
		// No separator is inserted after rootPath, so it must end with one; for example,
		// "/opt/app/" gives "/opt/app/conf/Stratus/client_version.txt".
		versionsFile.append(rootPath).append("conf").append(File.separatorChar).append(STRATUS_APP).append(File.separatorChar)
				.append(VERSION_INFO_FILE_NAME);
		try (BufferedReader reader = new BufferedReader(new FileReader(new File(versionsFile.toString())))) {
			// Only the first line is used, with every whitespace character removed.
			return Strings.trimAllWhitespace(reader.readLine());
		} catch (IOException exp) {
			throw new StratusClientInitializationException(
					"unable to read client_version.txt from Stratus module::::ensure file exists");
		}
	}

}
