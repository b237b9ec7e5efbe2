package com.zoho.zos.sdk.application;

import com.zoho.conf.Configuration;
import com.zoho.zos.commons.AccountsHelper;
import com.zoho.zos.commons.StratusApplication;

import java.io.File;
import java.net.URL;
import java.util.Objects;
import java.util.logging.Logger;

/**
 * <h1>CoreUtil</h1>
 * <p>
 *     Account specific utilities and other common utilities that can be used across the SDK and handlers.
 * </p>
 */
public final class CoreUtil {

    /**
     * Declared before SERVER_ROOT_DIRECTORY so it is already set when getServerRoot logs during
     * static initialisation.
     */
    private static final Logger LOG = Logger.getLogger(CoreUtil.class.getName());

    /**
     * The configuration key indicating whether the Redis cache feature is enabled.
     */
    private static final String ENABLE_REDIS = "stratus.enable.redis";

    /**
     * Used when the retention period key is absent from the configuration.
     */
    private static final int DEFAULT_RETENTION_PERIOD = 30;

    /**
     * The configuration key that specifies the retention period for deleted files.
     */
    private static final String DELETED_FILES_RETENTION_PERIOD = "stratus.deleted.files.retention.period";

    /**
     * The constant variable representing the Stratus client handler implementation class name.
     */
    private static final String HANDLER_API = "stratus.client.handler";


    /**
     * The constant variable used to define an empty string value.
     */
    private static final String EMPTY_VALUE = "";


    /**
     * The configuration key of the zos client secret key.
     */
    public static final String CLIENT_SECRET_KEY= "stratus.client.secret.key";


    /**
     * The constant variable used to store the value whether the on premise feature enabled or not.
     */
    private static final String ENABLE_ON_PREMISE_FEATURE = "enable.on.premise";

    /**
     * The configuration key that determines whether JCL is used.
     */
    public static final String ENABLE_JCL = "stratus.use.jcl";


    /**
     * The constant variable used to store the service refresh token provided by stratus for each service in property file.
     */
    private static final String EAR_TOKEN = "stratus.ear.token";


    /**
     * The constant variable used to store the stratus service name in property file.
     */
    private static final String SERVICE_NAME = "stratus.service.name";


    /**
     * The constant variable used to store the stratus service authentication mode in property file.
     */
    private static final String AUTH_MODE= "stratus.auth.mode";

    /**
     * The authentication mode used when none is configured.
     */
    private static final String DEFAULT_AUTH_MODE= "ISC_SIGNATURE";


    /**
     * The constant variable used to store the stratus files batch size in property file.
     */
    private static final String BATCH_SIZE = "stratus.files.batch.size";


    /**
     * The configuration key of a custom server root path.
     */
    private static final String SERVER_HOME = "server.home";

    /**
     * The configuration key of the maximum zip size.
     * <p>
     * This value is used to set the maximum allowed size of a zip file. The value fetch
     * from property file.
     * </p>
     */
    public static final String MAX_ZIP_SIZE = "max.zip.size";

    /**
     * Used when the batch size key is absent from the configuration.
     */
    private static final int DEFAULT_BATCH_SIZE = 1000;

    /**
     * Computed once when the class loads. A failure in getServerRoot surfaces as a class
     * initialisation error on first use of CoreUtil.
     */
    private static final String SERVER_ROOT_DIRECTORY = getServerRoot();

    /**
     * Cached service ID of the current application.
     */
    private static long serviceId;

    public static boolean isRedisCacheFeatureEnabled() {
        // The match is exact and case-sensitive, so "TRUE" or a missing key both mean disabled.
        return "true".equals(Configuration.getString(ENABLE_REDIS));
    }

    public static int getDefaultRetentionPeriod(){
        return Configuration.getInteger(DELETED_FILES_RETENTION_PERIOD,DEFAULT_RETENTION_PERIOD);
    }

    /**
     * Retrieves the implementation class name of the Stratus client handler from the configuration.
     * <p>
     * This method fetches the class name associated with the {@code HANDLER_API} property. If the property is not defined,
     * an empty string is returned.
     * </p>
     *
     * @return The fully qualified class name of the handler, or an empty string if not set.
     */
    public static String getHandlerImpl() {
        // Callers get an empty string, not null, when no handler is configured.
        return Configuration.getString(HANDLER_API,EMPTY_VALUE);
    }

    /**
     * Retrieves the client secret key from the configuration.
     * <p>
     * This method fetches the value associated with the {@code CLIENT_SECRET_KEY} property.
     * </p>
     *
     * @return The client secret key.
     */
    public static String getClientSecretKey() {
        return Configuration.getString(CLIENT_SECRET_KEY);
    }

    /**
     * Checks if JCL is enabled.
     * <p>
     * This method retrieves the value associated with the {@code ENABLE_JCL} property from the configuration.
     * It returns {@code true} if the property value is the string "true"; otherwise, it returns {@code false}.
     * </p>
     *
     * @return {@code true} if JCL is enabled, otherwise {@code false}.
     */
    public static boolean isJCLEnabled() {
        // Null-safe and case-sensitive: only the exact string "true" enables JCL.
        return Objects.equals(Configuration.getString(ENABLE_JCL),"true");
    }


    /**
     * Retrieves the service refresh token associated with each service provided by Stratus.
     * <p>
     * This method fetches the value associated with the {@code EAR_TOKEN} property from the configuration.
     * </p>
     *
     * @return The service refresh token as a string, or {@code null} if not defined.
     */
    public static String getEarRefreshToken() {
        return Configuration.getString(EAR_TOKEN);
    }


    /**
     * Retrieves the Stratus service name from the configuration.
     * <p>
     * This method fetches the value associated with the {@code SERVICE_NAME} property from the configuration.
     * </p>
     *
     * @return The Stratus service name as a string, or {@code null} if not defined.
     */
    public static String getServiceName() {
        return Configuration.getString(SERVICE_NAME);
    }


    /**
     * Retrieves the root directory of the server.
     *
     * @return A string representing the server's root directory.
     */
    public static String getServerRootDir() {
        return SERVER_ROOT_DIRECTORY;
    }

    /**
     * Checks if the on-premise feature is enabled and returns the result as a Boolean.
     *
     * <p>This method retrieves the value of the configuration property associated with the
     * on-premise feature and converts it to a Boolean.
     * If the property is not present, it defaults to "false".</p>
     *
     * @return {@code true} if the on-premise feature is enabled, {@code false} otherwise.
     */
    public static Boolean isOnPremiseEnabled() {
        return  Configuration.getBoolean(ENABLE_ON_PREMISE_FEATURE,"false");
    }

    /**
     * Retrieves the authentication mode set for the service.
     *
     * <p>If no authentication mode is set, it defaults to "ISC_SIGNATURE".</p>
     *
     * @return A string representing the authentication mode for the service.
     */
    public static String getAuthMode() {
        // authorizeRequest compares this value case-insensitively with "TICKET".
        return Configuration.getString(AUTH_MODE,DEFAULT_AUTH_MODE);
    }

    /**
     * Retrieves the size of file batches used for processing in Stratus.
     * If the batch size is not specified, a default value of 1000 is returned.
     *
     * @return the size of file batches to be used in Stratus
     */
    public static int getBatchSize() {
        return Configuration.getInteger(BATCH_SIZE,DEFAULT_BATCH_SIZE);
    }

    /**
     * Returns the maximum file size allowed for zip files.
     * The configured value (2 GB by default) is capped at 5 GB.
     *
     * @return the maximum zip file size, capped at 5 GB
     */
    public static long getMaxZipSize() {
        // The cap is 5 GiB and the default is 2 GiB. For example, a configured 8 GiB returns 5
        // GiB, and 1 GiB is returned unchanged.
        return Math.min(5368709120L,Configuration.getLong(MAX_ZIP_SIZE, 2147483648L));
    }

    /**
     * Retrieves the service ID for the current application.
     *
     * <p>If the service ID is not yet set (i.e., equal to 0), it is fetched
     * from {@link AccountsHelper} while synchronized on the class.</p>
     *
     * @return A string representation of the current service ID.
     */
    public static String getServiceId() {
        // Zero means not fetched yet. If AccountsHelper itself returns 0, the lookup repeats on
        // every call.
        if(serviceId == 0L) {
            synchronized(CoreUtil.class) {
                serviceId = AccountsHelper.currentServiceId();
            }
        }
        // Returned as decimal text, for example 12345 becomes "12345".
        return "" + serviceId;
    }

    /**
     * Determines the root directory of the server.
     * <p>
     * This method checks the configuration for a custom server root path. If not found, it uses the parent
     * of the class loader's root resource. If both methods fail, a runtime exception is thrown.
     * </p>
     *
     * @return The server root directory as a string, ensuring it ends with a slash.
     * @throws RuntimeException if the server root cannot be determined.
     */
    private static String getServerRoot() {
        String rootDir;
        // A configured path wins over the class loader path. Only a trailing slash is added, so
        // "/opt/app" becomes "/opt/app/".
        if ((rootDir = Configuration.getString(SERVER_HOME)) != null) {
            LOG.info(() -> "Setting custom server root path");
            return !rootDir.endsWith("/") ? rootDir + "/" : rootDir;
        }

        // if not configured, use the parent of the class loader's root resource
        final ClassLoader classLoader = StratusApplication.class.getClassLoader();
        // Example: a root resource path of "/srv/app/classes/" has the parent "/srv/app", which
        // becomes "/srv/app/".
        if (classLoader != null) {
            URL resource = classLoader.getResource("/");
            if (resource == null) {
                resource = classLoader.getResource("");
            }
            if (resource != null) {
                File file = new File(resource.getPath());
                rootDir = file.getParent();
            }
        }

        // Reached with null when the class loader is null, neither resource is found or the
        // resource path has no parent.
        if(rootDir == null) {
            throw new RuntimeException("Something went wrong while finding application root");
        }

        if(!rootDir.endsWith("/")) {
            rootDir += "/";
        }

        return rootDir;
    }

}
