/*
 * Holds the single StratusClient, which sets the deployment mode, runs the inherited application
 * setup and authenticates the service against the Stratus server. doInitialize sets the production
 * and on-premise flags first, then calls initialize, then resolves ConfigurationService to set up
 * the Redis cache and default services, and reads the client version last.
 * doAuthenticateStratusClient reads those flags to skip authentication outside production or
 * on-premise. It turns a false answer from StratusClientAuthenticationHandler into a
 * StratusClientInitializationException.
 */
package com.zoho.zos.sdk.application;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.zoho.conf.Configuration;
import com.zoho.stratus.util.Strings;
import com.zoho.zos.commons.AccountsHelper;
import com.zoho.zos.commons.StratusApplication;
import com.zoho.zos.commons.exceptions.AppInitializationException;
import com.zoho.zos.commons.exceptions.BeanLookupException;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.sdk.application.exception.StratusClientInitializationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * Singleton client that initializes the Stratus application and authenticates it against the Stratus server.
 */
public class StratusClient extends StratusApplication {
    private static final Logger LOG = Logger.getLogger(StratusClient.class.getName());
    private static final String STRATUS_APP = "Stratus";
    private static final String VERSION_INFO_FILE_NAME = "client_version.txt";
    private static final String CLIENT_UNAUTHORIZED_ERROR = "StratusClient authentication failed! Either " +
            "CLIENT_SECRET_KEY mismatched or service not registered %s";
    /**
     * Counts the calls that reach the authentication step; it is only logged and is never reset.
     */
    private int authAttemptSoFar = 0;
    private String stratusAppUrl;
    /**
     * Stays true unless the production setting equals "false", ignoring case, so an unset value
     * means production mode.
     */
    boolean productionDeployment = true;//true means production mode and false means Development mode
    boolean onPremiseDeployment = false;
    String clientVersion;

    private StratusClient() {
    }
    private static class StratusClientInstanceHolder{
        /**
         * Created once, when the holder class is first loaded by the first instance() call.
         */
        private static final StratusClient INSTANCE = new StratusClient();
    }
    public static StratusClient instance(){
        return StratusClientInstanceHolder.INSTANCE;
    }

    public void doInitialize() throws AppInitializationException {
        //if production="false" ZOS services runs in development mode
        String deploymentStatus = Configuration.getString("production");
        if("false".equalsIgnoreCase(deploymentStatus)){
            LOG.info("deployment mode: development");
            this.productionDeployment = false;
        }

        //onPremiseDeployment specific configurations
        if (CoreUtil.isOnPremiseEnabled()) {
            LOG.info(() -> "Setting production to false for OnPremise");
            this.onPremiseDeployment = true;
        }

        try {
            initialize();
        } catch (MetaDataException e) {
            throw new AppInitializationException("Unable to enable container feature", e);
        }

        ConfigurationService configurationService = ComponentRegistry.resolve(ConfigurationService.class);

        // A missing bean in either the Redis cache setup or the default service registration ends
        // with the same AppInitializationException.
        try {
            initRedisCache(configurationService);
            registerDefaultServices(configurationService);
        } catch (BeanLookupException e) {
            throw new AppInitializationException("one or more bean definitions not found:::ensure bean.xml is present in Stratus module", e);
        }

        // Read last; a missing version file throws StratusClientInitializationException, which
        // passes through without being wrapped as AppInitializationException.
        this.clientVersion = getClientVersion(configurationService.getAppRootDir());
    }

    void reserveCommonSchemaIfNotExists() {
        // Runs only when production is explicitly "true" and gridType is 1, so an unset production
        // value skips it. If the common schema is missing and stratus.client.auto.reserve.space is
        // false, it fails. Otherwise a missing schema is reserved, and any failure while reserving
        // becomes a RuntimeException.
        if ("true".equalsIgnoreCase(Configuration.getString("production")) && 1 == gridType) {
            boolean reserved = ClientPersistenceUtil.doesCommonsDBExist();
            boolean reserveCommonSpace = Configuration.getBoolean("stratus.client.auto.reserve.space","true");
            if(!reserved && !reserveCommonSpace){
                throw new RuntimeException("Common space is not reserved and reserve common schema is disabled");
            }
            if (reserved) {
                LOG.info("common schema for StratusClient already exists");
            }
            else{
                LOG.info("common schema for StratusClient does not exist yet::reserving now");
                try {
                    ClientPersistenceUtil.reserveCommonsDB();
                } catch (Exception e) {
                    throw new RuntimeException("failed to reserve common schema for StratusClient", e);
                }
            }
        }
    }

    void doAuthenticateStratusClient(ConfigurationService configurationService) {
        if(!this.productionDeployment){
            LOG.info("skipping authentication for non-production deployment");
            return;
        }
        if(this.onPremiseDeployment){
            LOG.info("skipping authentication for Onpremise");
            return;
        }
        // Development and on-premise modes return before this point, so they are not counted as
        // attempts.
        this.authAttemptSoFar++;
        LOG.info("Trying to authenticate StratusClient :: Authentication attempt " + this.authAttemptSoFar);
        String clientSecretKey = configurationService.getClientSecretKey();
        // A null or empty key fails without any request being sent.
        if (clientSecretKey != null && !clientSecretKey.isEmpty()) {
            StratusClientAuthenticationHandler authenticationHandler = new StratusClientAuthenticationHandler(clientSecretKey,
                    configurationService.getServiceName(), getStratusUrl());

            // False covers both a 401 and any other unexpected status, so either one ends here as
            // an initialization error.
            boolean authenticated = authenticationHandler.authenticate();
            if (authenticated) {
                LOG.info("StratusClient authenticated successfully");
            } else {
                throw new StratusClientInitializationException(String.format(CLIENT_UNAUTHORIZED_ERROR,
                        configurationService.getServiceName()));
            }
        } else {
            LOG.severe("Unable to authenticate StratusClient :: No secret key found");
            throw new StratusClientInitializationException(String.format(CLIENT_UNAUTHORIZED_ERROR,
                    configurationService.getServiceName()));
        }
    }

    String getStratusUrl() {
        // A null from webUrlOf is not cached, so the lookup repeats on the next call.
        if (stratusAppUrl == null) {
            stratusAppUrl = AccountsHelper.webUrlOf(STRATUS_APP);
        }
        return stratusAppUrl;
    }

    private String getClientVersion(String rootPath) {
        // rootPath is joined to "conf" with no separator, so it must end with one; "/app/" gives
        // /app/conf/Stratus/client_version.txt on Unix.
        String versionsFile = rootPath + "conf" + File.separatorChar + "Stratus" +
                File.separatorChar + VERSION_INFO_FILE_NAME;
        // Only the first line is read; try-with-resources closes the reader on success or failure.
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(versionsFile)))) {
            //first line contains stratus_client version
            String clientVersion = reader.readLine();
            return Strings.trimAllWhitespace(clientVersion);

        } catch (IOException exp) {
            throw new StratusClientInitializationException("unable to read " + VERSION_INFO_FILE_NAME + " " +
                    "from Stratus module::::ensure file exists");
        }
    }
}
