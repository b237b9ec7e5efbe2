package com.zoho.zos.commons.service;

/**
 * A service to access the configuration
 */
public interface ConfigurationService {

    /**
     * Fetches a key from the configuration
     * @param key to be search for
     * @return null if the key is not present in the configuration, else the value associated with the key
     */
    String getConfig(String key);

    /**
     * Builds a number from the configuration
     * @param key to be search for
     * @param type extends #java.lang.Number
     * @return 0.(0L,0d..) if the value not a number or if the key not present else the number associated
     * @throws NumberFormatException if the number associated with the key cannot be converted to T type
     */
    <T extends Number> T getNumber(String key, Class<T> type);

    /**
     * Reads the application root directory
     */
    String getAppRootDir();

    String getServiceName();

    String getServiceId();

    boolean isEARConfigured();

    String getEarRefreshToken();

    void setEarStatus(boolean status);

    boolean isJCLEnabled();

    /**
     * Returns a secret value, so it should stay out of log messages.
     */
    String getClientSecretKey();

    String getHandlerImpl();

    String getAuthApi();

    /**
     * The caller supplies defaultValue here, while getNumber above documents 0 as its fallback.
     */
    int getFilesRetentionPeriod(int defaultValue);

    boolean isRedisCachingEnabled();

    String getCacheTypes();

    String getRedisClusters();

    /**
     * The boxed return type allows null, and unboxing a null into an int throws
     * NullPointerException.
     */
    Integer getRedisMaxConn();

    int getRedisReadTimeout();

    int getRedisWaitTimeout();

    /**
     * Checks whether all the given keys are defined,
     * @param keys keys to be checked
     * @return true if all are defined, else false
     */
    boolean haveDefinedProperties(String... keys);
}
