/*
 * Read-mostly access to service configuration such as cache, Redis, preview engine, storage limits
 * and identity settings. Two setters, setEarStatus and enableContainerFeature, pair with
 * isEARConfigured and isContainerFeatureEnabled.
 */
package com.zoho.zos.commons.service;

public interface ConfigurationService {
    boolean isEARConfigured();

    void setEarStatus(boolean status);

    boolean isContainerFeatureEnabled();

    void enableContainerFeature(boolean status);

    String getCacheTypes();

    String getAuthApi();

    String getRedisClusters();

    Integer getRedisMaxConn();

    int getRedisReadTimeout();

    int getRedisWaitTimeout();

    /**
     * Varargs, so callers can check any number of property keys in one call.
     */
    boolean haveDefinedProperties(String... properties);

    String getConfig(String key);

    <T extends Number> T getNumber(String key, Class<T> type);

    int getFilesRetentionPeriod(int defaultRetentionDays);

    boolean isRedisCachingEnabled();

    String getClientSecretKey();

    String getHandlerImpl();

    String getListenerImpl();

    String getPreviewHandlerImpl();

    String getEarRefreshToken();

    String getAppRootDir();

    String getServiceName();

    String getServiceId();

    int getDfsMaxWritesPerAtomicWrite();

    long getZipExtractThrottleSleepMillis();

    boolean isPreviewEnabled();

    /**
     * SyncThumbnailGenRequest sends this value as the serviceId query parameter.
     */
    String getPreviewEngineServiceKey();

    String getPreviewEngineProducerTopic();

    String getPreviewEngineConsumerTopic();

    int getPreviewEngineConsumerThreadCount();

    /**
     * SyncThumbnailGenRequest compares this value case-insensitively with "csez" to choose which
     * thumbnail domain key to read.
     */
    String getPreviewEngineEnvironment();

    int getPreSignedUrlMaxExpiryDays();
}
