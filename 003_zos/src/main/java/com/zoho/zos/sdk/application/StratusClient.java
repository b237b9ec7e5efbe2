/*
 * Process-wide singleton that sets up the Stratus client. doInitialize reads the production flag,
 * runs the inherited initialize, calls initRedisCache and registerDefaultServices with the
 * registered ConfigurationService, reads the client version file and may switch on JCL class
 * loading. CreateBucketHttpRequest reads the stored clientVersion, so doInitialize must finish
 * before buckets are created. Authentication and common-schema reservation are separate
 * package-level calls, each gated on the production setting.
 */
package com.zoho.zos.sdk.application;

import com.zoho.conf.Configuration;
import com.zoho.stratus.http.HttpClient;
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
  private static final String CLIENT_UNAUTHORIZED_ERROR = "StratusClient authentication failed! "
      + "Either CLIENT_SECRET_KEY mismatched or service not registered";

  /**
   * Counts only the calls that pass the production check; it feeds the log line and is never
   * reset.
   */
  private int authAttemptSoFar = 0;

  private String stratusAppUrl;
  /**
   * Defaults to true; only a "production" setting of "false", in any case, turns it off, so a
   * missing setting keeps production mode.
   */
  boolean productionDeployment = true;
  String clientVersion;

  //==========Singleton implementation==========

  private StratusClient() {
  }

  /**
   * Holder-class idiom: the JVM builds INSTANCE once, lazily, on the first instance() call,
   * without explicit locking.
   */
  private static class StratusClientInstanceHolder {
    private static final StratusClient INSTANCE = new StratusClient();
  }

  public static StratusClient instance() {
    return StratusClientInstanceHolder.INSTANCE;
  }

  //==========Singleton implementation==========

  @Override
  public void doInitialize() throws AppInitializationException {
    String deploymentStatus = Configuration.getString("production");
    if ("false".equalsIgnoreCase(deploymentStatus)) {
      LOG.info("deployment mode: development");
      productionDeployment = false;
    }
    initialize();
    // Resolves the ConfigurationService from ComponentRegistry; every later step in this method
    // reads from it.
    ConfigurationService configurationService = ComponentRegistry.resolve(ConfigurationService.class);

    try {
      initRedisCache(configurationService);
      registerDefaultServices(configurationService);
    } catch(BeanLookupException e) {
      throw new AppInitializationException("one or more bean definitions not found:::ensure "
          + "bean.xml is present in Stratus module", e);
    }

    clientVersion = getClientVersion(configurationService.getAppRootDir());

    if(configurationService.isJCLEnabled()) {
      LOG.info("Classloading through JCL has been enabled");
      JCLSupport.setDfsLibPath(configurationService.getAppRootDir());
      ObjectStoreFactory.useJCL = true;
    }
  }

  /**
   * reserves common schema {@link ClientPersistenceUtil#CLIENT_COMMON_SCHEMA} if not reserved already.
   * ===ONLY FOR PRODUCTION GRID[1]===
   */
  void reserveCommonSchemaIfNotExists() {
    // Reserves only when the setting is exactly "true", in any case, and gridType is 1; unlike
    // doInitialize, a missing setting here skips reservation.
    if("true".equalsIgnoreCase(Configuration.getString("production")) && 1 == gridType) {
      boolean reserved = ClientPersistenceUtil.doesCommonsDBExist();
      if(!reserved) {
        LOG.info("common schema for StratusClient does not exist yet::reserving now");
        try {
          ClientPersistenceUtil.reserveCommonsDB();
        } catch (Exception e) {
          throw new RuntimeException("failed to reserve common schema for StratusClient", e);
        }
      } else {
        LOG.info("common schema for StratusClient already exists");
      }
    }
  }

  void doAuthenticateStratusClient(ConfigurationService configurationService, HttpClient httpClient) {
    // In development mode this returns at once, without counting an attempt.
    if(!productionDeployment) {
      LOG.info("skipping authentication for non-production deployment");
      return;
    }
    boolean authenticated = false;
    String clientSecretKey;

    ++authAttemptSoFar;
    LOG.info("Trying to authenticate StratusClient :: Authentication attempt " + authAttemptSoFar);

    clientSecretKey = configurationService.getClientSecretKey();
    // A missing key only logs and returns, leaving the client unauthenticated without an
    // exception, while a rejected key throws below.
    if(clientSecretKey == null || clientSecretKey.isEmpty()) {
      LOG.severe("Unable to authenticate StratusClient :: No secret key found");
      return;
    }

    StratusClientAuthenticationHandler authenticationHandler = new StratusClientAuthenticationHandler(
        clientSecretKey, configurationService.getServiceName(),getStratusUrl(), httpClient);

    // authenticate returns false both for a 401 and for unexpected statuses, so every one of those
    // throws the unauthorized error here.
    authenticated = authenticationHandler.authenticate();

    if (authenticated) {
      LOG.info("StratusClient authenticated successfully");
    } else {
      throw new StratusClientInitializationException(CLIENT_UNAUTHORIZED_ERROR);
    }
  }

  String getStratusUrl() {
    // The URL is resolved on first use and cached; a null result is looked up again on the next
    // call.
    if(stratusAppUrl == null) {
      stratusAppUrl = AccountsHelper.webUrlOf(STRATUS_APP);
    }
    return stratusAppUrl;
  }

  private String getClientVersion(String rootPath) {
    // rootPath is joined without a separator, so it must end with one: root "/app/" gives
    // "/app/conf/Stratus/client_version.txt" on Unix.
    String versionsFile = rootPath + "conf" + File.separatorChar + STRATUS_APP + File.separatorChar
        + VERSION_INFO_FILE_NAME;
    try (BufferedReader br = new BufferedReader(new FileReader(new File(versionsFile)))) {
      // Reads only the first line and strips all of its whitespace.
      String clientVersion = br.readLine();
      return Strings.trimAllWhitespace(clientVersion);
    } catch (IOException exp) {
      throw new StratusClientInitializationException("unable to read client_version.txt from "
          + "Stratus module::::ensure file exists");
    }
  }
}
