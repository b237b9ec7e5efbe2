/*
 * Resolves this component's settings from two sources: the global Configuration, looked up under a
 * "stratus."-prefixed, dot-separated form of each key, and a lowercased copy of the Properties
 * given to the constructor. Many getters first test the global key through
 * isConfiguredInConfigurationProp. When it is present they read it from Configuration or from a
 * CoreUtil accessor, and when it is null they fall back to the local map. Some numeric settings
 * add defaults or clamping, while the EAR and container flags are plain fields changed only
 * through their setters. The resolved service id is kept in a static field, so once computed it is
 * shared by all instances.
 */
package com.zoho.zos.commons.service.impl;

import com.zoho.conf.Configuration;
import com.zoho.stratus.util.Numbers;
import com.zoho.stratus.util.Strings;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.sdk.application.CoreUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppConfigurationService implements ConfigurationService {

    private static final Logger LOG = Logger.getLogger(AppConfigurationService.class.getName());

    private static final String SERVICE_NAME = "service_name";
    public static final String DFS_SERVICE_TYPE = "dfs_service_type";
    private static final String DFS_MAX_WRITES_PER_ATOMIC_WRITE = "dfs_max_writes_per_atomic_write";
    private static final String ZIP_EXTRACT_THROTTLE_SLEEP_MILLIS = "zip_extract_throttle_sleep_millis";
    private static final String EAR_TOKEN = "ear_token";
    private static final String EAR_TOKEN_HOLDER = "ear_token_holder";
    public static final String CLIENT_SECRET_KEY = "client_secret_key";
    public static final String AUTH_API = "auth_api";
    public static final String HANDLER_API = "client_handler";
    public static final String LISTENER_API = "client_event_listener";
    public static final String PREVIEW_HANDLER_API = "preview_auth_handler";
    public static final String TEST_MODE = "test_mode";
    public static final String DELETED_FILES_RETENTION_PERIOD = "deleted_files_retention_period";
    public static final String ENABLE_REDIS = "enable_redis";
    public static final String CACHE_NAMES = "cache_types";
    public static final String REDIS_CLUSTERS = "redis_clusters";
    public static final String REDIS_MAX_CONN = "redis_max_active_conn";
    public static final String REDIS_READ_TIMEOUT = "redis_read_timeout";
    public static final String REDIS_WAIT_TIMEOUT = "redis_wait_timeout";
    public static final String EMPTY_VALUE = "";
    public static final String STRATUS_PREFIX = "stratus.";
    private static final String PREVIEW_ENGINE_PRODUCER_TOPIC = "com.zoho.previewengine.mqueue.producer.topic";
    private static final String PREVIEW_ENGINE_CONSUMER_TOPIC = "com.zoho.previewengine.mqueue.consumer.topics";
    private static final String PREVIEW_ENGINE_CONSUMER_THREAD_COUNT = "preview_engine_consumer_thread_count";
    private static final String PREVIEW_ENGINE_SERVICE_KEY = "preview_engine_service_key";
    private static final String PREVIEW_ENGINE_ENVIRONMENT = "preview_engine_environment";
    private static final String PREVIEW_ENABLED = "preview_enabled";
    private static final String PRE_SIGNED_URL_EXPIRY_DAYS = "pre_signed_url_expiry_days";
    private static final String RO_SUFFIX = "-ro";
    /**
     * Static cache filled by getServiceId; once it is non-null, that method returns it for every
     * later call from any instance.
     */
    private static String zcpAppName;

    private final String applicationRootDirectory;
    /**
     * Local fallback settings keyed by lowercased property name; filled once in the constructor
     * and not changed afterwards.
     */
    private final Map<String, String> configurations = new HashMap<>();
    /**
     * Both flags start false and change only through setEarStatus and enableContainerFeature.
     */
    private boolean earStatus;
    private boolean containerStatus;
    /**
     * Name of the Configuration key that getEarRefreshToken reads; it comes from the
     * ear_token_holder property or is defaulted in the constructor.
     */
    private String earTokenHolder;

    /**
     * Serves as both the upper bound and the fallback in getDfsMaxWritesPerAtomicWrite.
     */
    private static final int DEFAULT_DFS_MAX_WRITES_PER_ATOMIC_WRITE = 50;
    private static final long DEFAULT_ZIP_EXTRACT_THROTTLE_SLEEP_MILLIS = 1_000L;

    public AppConfigurationService(String applicationRootDirectory, Properties properties) {
        this.applicationRootDirectory = applicationRootDirectory;
        // Keys are lowercased so that the lowercase constants used by the getters match, however
        // the property names were cased.
        Map<String, String> definedProperties = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            if (definedProperties.containsKey(key)) {
                continue;
            }
            String value = properties.getProperty(key);
            definedProperties.put(key.toLowerCase(), value);
        }
        configurations.putAll(definedProperties);
        // If ear_token_holder is missing or empty, the token is read from the global key derived
        // from ear_token, which is "stratus.ear.token".
        earTokenHolder = configurations.get(EAR_TOKEN_HOLDER);
        if (earTokenHolder == null || earTokenHolder.isEmpty()) {
            earTokenHolder = transformToConfigurationPropKey(EAR_TOKEN);
        }
    }

    @Override
    public String getConfig(String configKey) {
        // A globally set key wins; otherwise the local lookup lowercases the key and yields an
        // empty string when it is absent.
        if (isConfiguredInConfigurationProp(configKey)) {
            return Configuration.getString(transformToConfigurationPropKey(configKey));
        }
        return configurations.getOrDefault(configKey.toLowerCase(), EMPTY_VALUE);
    }

    @Override
    public <T extends Number> T getNumber(String configKey, Class<T> targetClass) {
        // Unlike getConfig, the local lookup uses the key exactly as passed; a key not in the map
        // yields zero parsed into the requested number type.
        if (isConfiguredInConfigurationProp(configKey)) {
            return Numbers.parseNumber(Configuration.getString(transformToConfigurationPropKey(configKey)), targetClass);
        } else if (!configurations.containsKey(configKey)) {
            return Numbers.parseNumber("0", targetClass);
        }
        return Numbers.parseNumber(configurations.get(configKey), targetClass);
    }

    @Override
    public String getAppRootDir() {
        return applicationRootDirectory;
    }

    @Override
    public String getServiceName() {
        // When the global key is present its value is not read here; the name comes from CoreUtil
        // instead. With neither source set, the result is null.
        if (isConfiguredInConfigurationProp(SERVICE_NAME)) {
            return CoreUtil.getServiceName();
        }
        return configurations.get(SERVICE_NAME);
    }

    @Override
    public String getServiceId() {
        // Later calls return the cached id without reading either source again.
        if (zcpAppName != null) {
            return zcpAppName;
        }
        DfsServiceType dfsServiceType;
        // The type name must match a DfsServiceType constant exactly, because valueOf throws
        // IllegalArgumentException otherwise; an absent or empty local value selects IAMSERVICE.
        if (isConfiguredInConfigurationProp(DFS_SERVICE_TYPE)) {
            dfsServiceType = DfsServiceType.valueOf(CoreUtil.getDfsServiceType());
        } else {
            String serviceType = configurations.get(DFS_SERVICE_TYPE);
            if (Strings.isNullOrEmpty(serviceType)) {
                serviceType = DfsServiceType.IAMSERVICE.name(); // defaulting to IAMService
            }
            dfsServiceType = DfsServiceType.valueOf(serviceType);
        }
        // cached in the static field for later calls
        zcpAppName = dfsServiceType == DfsServiceType.ZACSERVICE ? getZacServiceName() : CoreUtil.getServiceId();
        return zcpAppName;
    }

    @Override
    public int getDfsMaxWritesPerAtomicWrite() {
        int dfsMaxWritesPerAtomicWrite;
        if (isConfiguredInConfigurationProp(DFS_MAX_WRITES_PER_ATOMIC_WRITE)) {
            dfsMaxWritesPerAtomicWrite = Configuration.getInteger(transformToConfigurationPropKey(DFS_MAX_WRITES_PER_ATOMIC_WRITE));
        } else {
            // With neither source set, Integer.parseInt receives null and throws
            // NumberFormatException, so this setting needs a value in one of them.
            dfsMaxWritesPerAtomicWrite = Integer.parseInt(configurations.get(DFS_MAX_WRITES_PER_ATOMIC_WRITE));
        }
        // Values outside 1 to 50 fall back to 50: 0 or 80 give 50, while 20 is returned as is.
        if (dfsMaxWritesPerAtomicWrite <= 0 || dfsMaxWritesPerAtomicWrite > DEFAULT_DFS_MAX_WRITES_PER_ATOMIC_WRITE) { // Sanity Check
            return DEFAULT_DFS_MAX_WRITES_PER_ATOMIC_WRITE;
        }
        return dfsMaxWritesPerAtomicWrite;
    }

    @Override
    public long getZipExtractThrottleSleepMillis() {
        long zipExtractThrottleSleepMillis;
        if (isConfiguredInConfigurationProp(ZIP_EXTRACT_THROTTLE_SLEEP_MILLIS)) {
            zipExtractThrottleSleepMillis = Configuration.getLong(transformToConfigurationPropKey(ZIP_EXTRACT_THROTTLE_SLEEP_MILLIS));
        } else {
            // As with the write limit, a missing local value makes Long.parseLong throw
            // NumberFormatException.
            zipExtractThrottleSleepMillis = Long.parseLong(configurations.get(ZIP_EXTRACT_THROTTLE_SLEEP_MILLIS));
        }
        // Zero or negative values, for example -5, are replaced by the default of 1000
        // milliseconds.
        if (zipExtractThrottleSleepMillis > 0) {
            return zipExtractThrottleSleepMillis;
        }
        return DEFAULT_ZIP_EXTRACT_THROTTLE_SLEEP_MILLIS;
    }

    @Override
    public boolean isPreviewEnabled() {
        if (isConfiguredInConfigurationProp(PREVIEW_ENABLED)) {
            return Configuration.getBoolean(transformToConfigurationPropKey(PREVIEW_ENABLED));
        }
        // Boolean.parseBoolean accepts "true" in any case and treats a missing value as false.
        return Boolean.parseBoolean(configurations.get(PREVIEW_ENABLED));
    }

    @Override
    public String getPreviewEngineServiceKey() {
        if (isConfiguredInConfigurationProp(PREVIEW_ENGINE_SERVICE_KEY)) {
            return Configuration.getString(transformToConfigurationPropKey(PREVIEW_ENGINE_SERVICE_KEY));
        }
        return configurations.get(PREVIEW_ENGINE_SERVICE_KEY);
    }

    @Override
    public String getPreviewEngineProducerTopic() {
        // The topic keys are already full property names, so they are checked as given without the
        // prefix transform; null means no topic is set.
        if (checkInConfiguration(PREVIEW_ENGINE_PRODUCER_TOPIC)) {
            return Configuration.getString(PREVIEW_ENGINE_PRODUCER_TOPIC);
        }
        return null;
    }

    @Override
    public String getPreviewEngineConsumerTopic() {
        if (checkInConfiguration(PREVIEW_ENGINE_CONSUMER_TOPIC)) {
            return Configuration.getString(PREVIEW_ENGINE_CONSUMER_TOPIC);
        }
        return null;
    }

    @Override
    public int getPreviewEngineConsumerThreadCount() {
        String threadCount;
        if (isConfiguredInConfigurationProp(PREVIEW_ENGINE_CONSUMER_THREAD_COUNT)) {
            // Both branches fall back to the CoreUtil default string before parsing; a non-numeric
            // value makes Integer.parseInt throw.
            threadCount = Configuration.getString(transformToConfigurationPropKey(PREVIEW_ENGINE_CONSUMER_THREAD_COUNT), CoreUtil.DEFAULT_PREVIEW_ENGINE_CONSUMER_THREAD_COUNT);
        } else {
            threadCount = configurations.getOrDefault(PREVIEW_ENGINE_CONSUMER_THREAD_COUNT, CoreUtil.DEFAULT_PREVIEW_ENGINE_CONSUMER_THREAD_COUNT);
        }
        return Integer.parseInt(threadCount);
    }

    @Override
    public String getPreviewEngineEnvironment() {
        if (isConfiguredInConfigurationProp(PREVIEW_ENGINE_ENVIRONMENT)) {
            return Configuration.getString(transformToConfigurationPropKey(PREVIEW_ENGINE_ENVIRONMENT));
        }
        return configurations.get(PREVIEW_ENGINE_ENVIRONMENT);
    }

    @Override
    public int getPreSignedUrlMaxExpiryDays() {
        if (isConfiguredInConfigurationProp(PRE_SIGNED_URL_EXPIRY_DAYS)) {
            return Configuration.getInteger(transformToConfigurationPropKey(PRE_SIGNED_URL_EXPIRY_DAYS));
        }
        // There is no default here: a missing local value makes Integer.parseInt throw
        // NumberFormatException.
        return Integer.parseInt(configurations.get(PRE_SIGNED_URL_EXPIRY_DAYS.toLowerCase()));
    }

    @Override
    public boolean isEARConfigured() {
        return earStatus;
    }

    @Override
    public boolean isContainerFeatureEnabled() {
        return containerStatus;
    }

    @Override
    public String getEarRefreshToken() {
        // earTokenHolder already holds a full Configuration key, so it is checked directly rather
        // than transformed; the local fallback is the ear_token property.
        if (checkInConfiguration(earTokenHolder)) {
            return Configuration.getString(earTokenHolder);
        }
        return configurations.get(EAR_TOKEN);
    }

    @Override
    public void setEarStatus(boolean status) {
        earStatus = status;
    }

    @Override
    public void enableContainerFeature(boolean status) {
        containerStatus = status;
    }

    @Override
    public String getClientSecretKey() {
        // If the global key is present, the value comes from CoreUtil; the local fallback returns
        // null when the entry is absent.
        if (isConfiguredInConfigurationProp(CLIENT_SECRET_KEY)) {
            return CoreUtil.getClientSecretKey();
        }
        return configurations.get(CLIENT_SECRET_KEY);
    }

    @Override
    public String getHandlerImpl() {
        // Follows the same pattern as getClientSecretKey, but an absent local entry gives an empty
        // string instead of null; the listener and preview handler getters behave the same way.
        if (isConfiguredInConfigurationProp(HANDLER_API)) {
            return CoreUtil.getHandlerImpl();
        }
        return configurations.getOrDefault(HANDLER_API, EMPTY_VALUE);
    }

    @Override
    public String getListenerImpl() {
        if (isConfiguredInConfigurationProp(LISTENER_API)) {
            return CoreUtil.getListenerImpl();
        }
        return configurations.getOrDefault(LISTENER_API, EMPTY_VALUE);
    }

    @Override
    public String getPreviewHandlerImpl() {
        if (isConfiguredInConfigurationProp(PREVIEW_HANDLER_API)) {
            return CoreUtil.getPreviewHandlerImpl();
        }
        return configurations.getOrDefault(PREVIEW_HANDLER_API, EMPTY_VALUE);
    }

    @Override
    public String getAuthApi() {
        // Read only from the local map; the global Configuration is not consulted for this setting
        // or for the cache and cluster settings below.
        return configurations.getOrDefault(AUTH_API, EMPTY_VALUE);
    }

    @Override
    public int getFilesRetentionPeriod(int defaultValue) {
        // When the global key exists, the CoreUtil value is used and defaultValue is ignored.
        if (isConfiguredInConfigurationProp(DELETED_FILES_RETENTION_PERIOD)) {
            return CoreUtil.getDefaultRetentionPeriod();
        }
        return getIntegerValueOrDefault(DELETED_FILES_RETENTION_PERIOD, defaultValue);
    }

    @Override
    public boolean isRedisCachingEnabled() {
        if (isConfiguredInConfigurationProp(ENABLE_REDIS)) {
            return CoreUtil.isRedisCacheFeatureEnabled();
        }
        // Locally, only the exact lowercase string "true" enables caching; "TRUE" does not, unlike
        // the parseBoolean used by isPreviewEnabled.
        return configurations.containsKey(ENABLE_REDIS) && configurations.get(ENABLE_REDIS).equals("true");
    }

    @Override
    public String getCacheTypes() {
        return configurations.getOrDefault(CACHE_NAMES, EMPTY_VALUE);
    }

    @Override
    public String getRedisClusters() {
        return configurations.getOrDefault(REDIS_CLUSTERS, EMPTY_VALUE);
    }

    @Override
    public Integer getRedisMaxConn() {
        // A missing or non-integer value gives 10 here, and 2000 for each of the two timeouts
        // below.
        return getIntegerValueOrDefault(REDIS_MAX_CONN, 10);
    }

    @Override
    public int getRedisReadTimeout() {
        return getIntegerValueOrDefault(REDIS_READ_TIMEOUT, 2000);
    }

    @Override
    public int getRedisWaitTimeout() {
        return getIntegerValueOrDefault(REDIS_WAIT_TIMEOUT, 2000);
    }

    @Override
    public boolean haveDefinedProperties(String... props) {
        // Keys are matched as given, without lowercasing, and an empty argument list returns true.
        for (String prop : props) {
            if (!configurations.containsKey(prop) || (configurations.get(prop) == null)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns defaultValue when the key is absent. It also returns defaultValue, after logging a
     * warning, when the value does not parse; for example "abc" for redis_max_active_conn yields
     * 10.
     */
    private int getIntegerValueOrDefault(String lookupKey, int defaultValue) {
        int value = defaultValue;
        try {
            if (configurations.containsKey(lookupKey)) {
                value = Integer.parseInt(configurations.get(lookupKey));
            }
        } catch (NumberFormatException e) {
            LOG.log(Level.WARNING, String.format("value of %s should be a proper integer :: falling back to default %d", lookupKey,
                    defaultValue));
        }
        return value;
    }

    private String transformToConfigurationPropKey(String conKey) {
        // Underscores become dots and the result is lowercased under the prefix, so
        // "redis_read_timeout" becomes "stratus.redis.read.timeout".
        return STRATUS_PREFIX + conKey.replace("_", ".").toLowerCase();
    }

    private boolean isConfiguredInConfigurationProp(String conKey) {
        String confPropKey = transformToConfigurationPropKey(conKey);
        return checkInConfiguration(confPropKey);
    }

    private boolean checkInConfiguration(String conKey) {
        // Presence means Configuration returns a non-null string; the log messages are built by
        // suppliers, so they are formatted only when FINE logging is enabled.
        if (Configuration.getString(conKey) != null) {
            LOG.fine(() -> String.format("[%s] - available in configuration.properties", conKey));
            return true;
        }
        LOG.fine(() -> String.format("[%s] - not available in configuration.properties", conKey));
        return false;
    }

    private String getZacServiceName() {
        // The prefixed name takes priority over the plain zcp.app.name key.
        boolean customDfsServiceConfigured = checkInConfiguration("stratus.zcp.app.name");
        // This local variable shadows the static cache; getServiceId stores the returned value in
        // the static field.
        String zcpAppName;
        if (customDfsServiceConfigured) {
            zcpAppName = Configuration.getString("stratus.zcp.app.name");
        } else {
            zcpAppName = Configuration.getString("zcp.app.name");
        }
        // A trailing "-ro" is dropped, so "files-ro" resolves to "files".
        if (zcpAppName.endsWith(RO_SUFFIX)) {
            zcpAppName = zcpAppName.substring(0, zcpAppName.length() - RO_SUFFIX.length());
        }
        return zcpAppName;
    }

}
