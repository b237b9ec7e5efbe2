/*
 * Provides static accessors for configuration-driven settings. Each getter reads one key from
 * Configuration and falls back to a default where one is passed. The server root directory is
 * computed once during class initialization, so a failure there makes the first use of the class
 * fail. The service ID is fetched on demand and cached in a static field.
 */
package com.zoho.zos.sdk.application;

import com.zoho.conf.Configuration;
import com.zoho.zos.commons.AccountsHelper;
import com.zoho.zos.commons.StratusApplication;
import com.zoho.zos.commons.service.impl.DfsServiceType;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public final class CoreUtil {

    private static final Logger LOG = Logger.getLogger(CoreUtil.class.getName());
    private static final String ENABLE_REDIS = "stratus.enable.redis";
    private static final int DEFAULT_RETENTION_PERIOD = 30;
    private static final String DELETED_FILES_RETENTION_PERIOD = "stratus.deleted.files.retention.period";
    private static final String HANDLER_API = "stratus.client.handler";
    private static final String LISTENER_API = "stratus.client.event.listener";
    private static final String PREVIEW_API = "preview.client.handler";
    private static final String EMPTY_VALUE = "";
    public static final String CLIENT_SECRET_KEY = "stratus.client.secret.key";
    private static final String ENABLE_ON_PREMISE_FEATURE = "stratus.enable.on.premise";
    private static final String ENABLE_CONTAINER = "stratus.enable.container";
    private static final String SERVICE_NAME = "stratus.service.name";
    private static final String DFS_SERVICE_TYPE = "stratus.dfs.service.type";
    private static final String AUTH_MODE = "stratus.auth.mode";
    private static final String DEFAULT_AUTH_MODE = "ISC_SIGNATURE";
    private static final String BATCH_SIZE = "stratus.files.batch.size";
    private static final String SERVER_HOME = "server.home";
    public static final String MAX_ZIP_SIZE = "stratus.max.zip.size";
    public static final int MAX_PARTITION_BLOCK_COUNT = 50_000;
    public static final int MAX_ALLOWED_BUCKET_PARTITION = 50;
    public static final int DEFAULT_BUCKET_PARTITION = 1;
    private static final int DEFAULT_BATCH_SIZE = 1000;
    public static final String DEFAULT_PREVIEW_ENGINE_CONSUMER_THREAD_COUNT = "10";
    private static final String PAUSE_BETWEEN_SUCCESSIVE_DELETE = "stratus.purge.sleep.duration";
    private static final String PAUSE_BETWEEN_PARTITION_REFRESH = "stratus.partition.refresh.sleep.duration";
    /**
     * This runs during static initialization, in declaration order. LOG is declared earlier, so
     * getServerRoot can log. An exception thrown here surfaces as an ExceptionInInitializerError
     * on first access to CoreUtil.
     */
    private static final String SERVER_ROOT_DIRECTORY = getServerRoot();
    /**
     * A value of 0 means the ID has not been fetched yet.
     */
    private static long serviceId;

    /**
     * Returns a new mutable list holding only partition 1 on each call, so a caller can change it
     * without affecting other callers.
     */
    public static List<Integer> getDefaultBucketActivePartitionsList(){
        List<Integer> activePartitions = new ArrayList<>();
        activePartitions.add(DEFAULT_BUCKET_PARTITION);
        return activePartitions;
    }

    public static boolean isRedisCacheFeatureEnabled() {
        // Only the exact string "true" enables the feature. "TRUE", any other value or a missing
        // key gives false, and a null value does not throw because equals is called on the
        // literal.
        return "true".equals(Configuration.getString(ENABLE_REDIS));
    }

    public static int getDefaultRetentionPeriod() {
        return Configuration.getInteger(DELETED_FILES_RETENTION_PERIOD, DEFAULT_RETENTION_PERIOD);
    }

    /**
     * Uses an empty string rather than null when the key is unset, so callers test for emptiness.
     */
    public static String getHandlerImpl() {
        return Configuration.getString(HANDLER_API, EMPTY_VALUE);
    }

    public static String getListenerImpl() {
        return Configuration.getString(LISTENER_API, EMPTY_VALUE);
    }

    public static String getPreviewHandlerImpl() {
        return Configuration.getString(PREVIEW_API, EMPTY_VALUE);
    }

    public static String getClientSecretKey() {
        return Configuration.getString(CLIENT_SECRET_KEY);
    }

    public static String getServiceName() {
        return Configuration.getString(SERVICE_NAME);
    }

    public static String getDfsServiceType() {
        // Falls back to the name of the IAMSERVICE constant.
        return Configuration.getString(DFS_SERVICE_TYPE, DfsServiceType.IAMSERVICE.name());
    }

    public static String getServerRootDir(){
        return SERVER_ROOT_DIRECTORY;
    }

    public static Boolean isOnPremiseEnabled() {
        // The default is passed as the string "false" rather than as a boolean.
        return Configuration.getBoolean(ENABLE_ON_PREMISE_FEATURE, "false");
    }

    public static String getAuthMode() {
        return Configuration.getString(AUTH_MODE, DEFAULT_AUTH_MODE);
    }

    public static int getBatchSize(){
        return Configuration.getInteger(BATCH_SIZE, DEFAULT_BATCH_SIZE);
    }

    // Configured size is capped at 5 GB; default is 2 GB
    public static long getMaxZipSize(){
        // A configured 8589934592 returns 5368709120, while 1073741824 is returned unchanged. No
        // lower bound is applied, so zero or negative values pass through.
        return Math.min(5368709120L, Configuration.getLong(MAX_ZIP_SIZE, 2147483648L));
    }

    public static int getPauseDurationBetweenSuccessiveDelete(){
        // Falls back to 100 when the key is unset; the next getter uses the same default.
        return Configuration.getInteger(PAUSE_BETWEEN_SUCCESSIVE_DELETE, 100);
    }

    public static int getPauseDurationBetweenPartitionRefresh(){
        return Configuration.getInteger(PAUSE_BETWEEN_PARTITION_REFRESH, 100);
    }

    /**
     * The ID is fetched from AccountsHelper while the cached value is 0. If the fetched ID is
     * itself 0, every call fetches again. The result is the ID as a decimal string, so 12345 gives
     * "12345".
     */
    public static String getServiceId(){
        if(serviceId == 0) {
            synchronized (CoreUtil.class) {
                serviceId = AccountsHelper.currentServiceId();
            }
        }
        return serviceId + "";
    }

    /**
     * server.home wins when set. Otherwise the root is the parent of the directory behind the
     * class loader's "/" resource, or its "" resource when "/" is not found. The result always
     * ends in '/', e.g. "/opt/app" becomes "/opt/app/".
     */
    private static String getServerRoot(){
        String rootDir;
        // rootDir stays null when server.home is unset; the null check further down relies on
        // that.
        if((rootDir = Configuration.getString(SERVER_HOME)) != null){
            LOG.info(() -> "Setting custom server root path");
            return rootDir.endsWith("/") ? rootDir: rootDir + "/";
        }

        ClassLoader loader = StratusApplication.class.getClassLoader();
        if(loader != null) {
            URL resource = loader.getResource("/");
            if(resource == null) {
                // If "/" cannot be resolved, the loader's "" resource is tried instead, which
                // usually maps to the classpath root directory.
                resource = loader.getResource("");
            }
            if(resource != null) {
                String classPath = resource.getPath();
                File file = new File(classPath);
                // Takes the parent of the classpath directory, so a path "/opt/app/classes/"
                // yields "/opt/app".
                rootDir = file.getParent();
            }
        }
        // Reached when there is no class loader, when neither resource is found, or when the path
        // has no parent.
        if(rootDir == null) {
            throw new RuntimeException("Something went wrong while finding application root");
        }
        return rootDir.endsWith("/") ? rootDir : rootDir + "/";
    }
}
