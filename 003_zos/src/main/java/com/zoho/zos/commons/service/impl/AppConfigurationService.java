/*
 * Holds application settings loaded from a Properties object in a map keyed by lowercased property
 * name, and serves typed reads over it. String reads default to the empty string, and flags are
 * true only for the exact text "true". Integer reads fall back to a supplied default when the
 * value is absent or unparseable. The service id is fetched from AccountsHelper and cached, while
 * the EAR status is a flag set from outside through setEarStatus.
 */
package com.zoho.zos.commons.service.impl;

import com.zoho.stratus.util.Numbers;
import com.zoho.zos.commons.AccountsHelper;
import com.zoho.zos.commons.service.ConfigurationService;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppConfigurationService implements ConfigurationService {

    private static final Logger LOG = Logger.getLogger(AppConfigurationService.class.getName());
    /**
     * These constants are used directly as map keys, which matches because every stored key is
     * lowercased and each constant is already lowercase.
     */
    private static final String SERVICE_NAME = "service_name";
    private static final String EAR_TOKEN = "ear_token";
    public static final String CLIENT_SECRET_KEY = "client_secret_key";
    public static final String AUTH_API = "auth_api";
    public static final String HANDLER_API = "client_handler";
    public static final String TEST_MODE = "test_mode";
    public static final String ENABLE_JCL = "use_jcl";
	public static final String DELETED_FILES_RETENTION_PERIOD = "deleted_files_retention_period";
	public static final String ENABLE_REDIS = "enable_redis";
	public static final String CACHE_NAMES = "cache_types";
	public static final String REDIS_CLUSTERS = "redis_clusters";
	public static final String REDIS_MAX_CONN = "redis_max_active_conn";
	public static final String REDIS_READ_TIMEOUT = "redis_read_timeout";
	public static final String REDIS_WAIT_TIMEOUT = "redis_wait_timeout";
	/**
	 * Serves both as the default for missing values and as the prefix that turns the numeric
	 * service id into a string.
	 */
	public static final String EMPTY_VALUE = "";


    private final String applicationRootDirectory;
    private final Map<String, String> configurations = new HashMap<>();
    /**
     * Zero means the id has not been fetched yet.
     */
    private long serviceId;
    private boolean earStatus;

    public AppConfigurationService(final String applicationHome, final Properties properties) {
        this.applicationRootDirectory = applicationHome;

        final Map<String, String> definedProperties = new HashMap<>();
        // Each name is lowercased before storing, so names differing only in case collapse into
        // one entry, and one value replaces the other depending on iteration order.
        for (final String key : properties.stringPropertyNames()) {
            if (definedProperties.containsKey(key)) {
                continue;
            }
            final String value = properties.getProperty(key);
            definedProperties.put(key.toLowerCase(), value); // No I18N
        }
        this.configurations.putAll(definedProperties);
    }

    @Override
    public String getConfig(String configKey) {
        // The key is lowercased here, so "Service_Name" and "service_name" return the same value;
        // an absent key yields "".
        return this.configurations.getOrDefault(configKey.toLowerCase(), EMPTY_VALUE);
    }

    @Override
    public <T extends Number> T getNumber(final String configKey, final Class<T> targetClass) {
        // An absent key yields zero parsed into targetClass, such as an Integer 0 or a Long 0; the
        // key is looked up exactly as given.
        if (!this.configurations.containsKey(configKey)) {
            return Numbers.parseNumber("0", targetClass);
        }
        return Numbers.parseNumber(this.configurations.get(configKey), targetClass);
    }

    @Override
    public String getAppRootDir() {
        return this.applicationRootDirectory;
    }

    @Override
    public String getServiceName() {
        return this.configurations.get(SERVICE_NAME);
    }

    @Override
    public String getServiceId() {
        // The fetch repeats on each call while the cached id is still zero, for example when
        // currentServiceId itself returns 0.
        if (this.serviceId == 0) {
            synchronized (AppConfigurationService.class) {
                this.serviceId = AccountsHelper.currentServiceId();
            }
        }
        // Concatenation renders the long as text, so 1234 becomes "1234".
        return EMPTY_VALUE + this.serviceId;
    }

    @Override
    public boolean isEARConfigured() {
        return this.earStatus;
    }

    @Override
    public String getEarRefreshToken() {
        return this.configurations.get(EAR_TOKEN);
    }

    @Override
    public void setEarStatus(final boolean status) {
        this.earStatus = status;
    }

    @Override
    public boolean isJCLEnabled(){
        // The comparison is case-sensitive, so "TRUE" or " true" yields false.
        return this.configurations.containsKey(ENABLE_JCL)
            ? this.configurations.get(ENABLE_JCL).equals("true") : false;
    }

	@Override
	public String getClientSecretKey() {
		return this.configurations.get(CLIENT_SECRET_KEY);
	}

	@Override
	public String getHandlerImpl() {
		return this.configurations.getOrDefault(HANDLER_API, EMPTY_VALUE);
	}

	@Override
	public String getAuthApi() {
		return this.configurations.getOrDefault(AUTH_API, EMPTY_VALUE);
	}

	@Override
	public int getFilesRetentionPeriod(int defaultValue) {
		return this.getIntegerValueOrDefault(DELETED_FILES_RETENTION_PERIOD, defaultValue);
	}

	@Override
	public boolean isRedisCachingEnabled() {
		return this.configurations.containsKey(ENABLE_REDIS)
				? this.configurations.get(ENABLE_REDIS).equals("true") : false;
	}

	@Override
	public String getCacheTypes() {
		return this.configurations.getOrDefault(CACHE_NAMES, EMPTY_VALUE);
	}

	@Override
	public String getRedisClusters() {
		return this.configurations.getOrDefault(REDIS_CLUSTERS, EMPTY_VALUE);
	}

	@Override
	public Integer getRedisMaxConn() {
		return this.getIntegerValueOrDefault(REDIS_MAX_CONN, 10);
	}
	
	@Override
	public int getRedisReadTimeout() {
		return this.getIntegerValueOrDefault(REDIS_READ_TIMEOUT, 2000);
	}
	
	@Override
	public int getRedisWaitTimeout() {
		return this.getIntegerValueOrDefault(REDIS_WAIT_TIMEOUT, 2000);
	}

	@Override
	public boolean haveDefinedProperties(String... props) {
		// Keys are checked as given, without lowercasing; an empty argument list returns true, and
		// an empty-string value counts as defined.
		for (String prop : props) {
			if (!this.configurations.containsKey(prop) || this.configurations.get(prop) == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Shared by the retention and Redis getters: redis_read_timeout=abc logs a warning and returns
	 * 2000, while an absent key returns the default with no warning.
	 */
	private int getIntegerValueOrDefault(final String lookupKey, final int defaultValue) {
		int value = defaultValue;
		try {
		    if(this.configurations.containsKey(lookupKey)) {
                // An empty value also throws NumberFormatException here, so value keeps the
                // default.
                value = Integer.parseInt(this.configurations.get(lookupKey));
            }
		} catch(NumberFormatException e) { // No I18N
			LOG.log(Level.WARNING, String.format(
					"value of %s should be a proper integer :: falling back to default %d", lookupKey, defaultValue));
		}

		return value;
	}

}
