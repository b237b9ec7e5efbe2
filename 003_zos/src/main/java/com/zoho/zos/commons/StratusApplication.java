/*
 * Boots the shared components in a fixed order: initialize finds the directory above the class
 * path root, loads conf/Stratus/stratus.properties beneath it, and registers an
 * AppConfigurationService built from both in ComponentRegistry. It then resolves that same service
 * to try enabling the EAR encryption client and stores whether this worked. Each step feeds the
 * next, so reordering them breaks lookups or paths. A missing root or properties file aborts
 * startup with an exception, while an encryption failure only logs and records false. The
 * protected helpers for Redis caches and default services take the configuration service as input
 * and are not called from initialize.
 */
package com.zoho.zos.commons;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.conf.Configuration;
import com.zoho.ear.fileencryptagent.FileEncryptAgent;
import com.zoho.stratus.util.Strings;
import com.zoho.zos.cache.CacheInitializationException;
import com.zoho.zos.cache.RedisCacheBootstrapper;
import com.zoho.zos.commons.entity.bucket.BucketRepository;
import com.zoho.zos.commons.entity.container.ContainerMetadataRepository;
import com.zoho.zos.commons.entity.container.ContainerRepository;
import com.zoho.zos.commons.entity.element.ElementRepository;
import com.zoho.zos.commons.entity.object.ObjectMetadataRepository;
import com.zoho.zos.commons.entity.object.ObjectRepository;
import com.zoho.zos.commons.exceptions.AppInitializationException;
import com.zoho.zos.commons.exceptions.BeanLookupException;
import com.zoho.zos.commons.persistence.BeanManager;
import com.zoho.zos.commons.persistence.MickeyBucketRepository;
import com.zoho.zos.commons.persistence.MickeyContainerMetadataRepository;
import com.zoho.zos.commons.persistence.MickeyContainerRepository;
import com.zoho.zos.commons.persistence.MickeyElementRepository;
import com.zoho.zos.commons.persistence.MickeyObjectMetadataRepository;
import com.zoho.zos.commons.persistence.MickeyObjectRepository;
import com.zoho.zos.commons.service.BucketService;
import com.zoho.zos.commons.service.BucketTxnWrapper;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.commons.service.ContainerElementTxnWrapper;
import com.zoho.zos.commons.service.ContainerService;
import com.zoho.zos.commons.service.ContainerTxnWrapper;
import com.zoho.zos.commons.service.ElementService;
import com.zoho.zos.commons.service.ElementTxnWrapper;
import com.zoho.zos.commons.service.ObjectService;
import com.zoho.zos.commons.service.ObjectTxnWrapper;
import com.zoho.zos.commons.service.impl.AppConfigurationService;
import com.zoho.zos.commons.service.impl.StratusBucketService;
import com.zoho.zos.commons.service.impl.StratusContainerService;
import com.zoho.zos.commons.service.impl.StratusElementService;
import com.zoho.zos.commons.service.impl.StratusObjectService;
import com.zoho.zos.sdk.application.CommonsRepository;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.MickeyCommonsRepository;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StratusApplication {

  private static final Logger LOG = Logger.getLogger(StratusApplication.class.getName());

  private static final String GRID_TYPE = "sas.grid.type";
  protected static final int GRID_TYPE_MASTER = 1;

  private static final String CONFIG_FILE_NAME = "stratus.properties";

  /**
   * Read once at construction from the setting named by GRID_TYPE, so an instance keeps the value
   * present when it was built.
   */
  protected final int gridType;

  public StratusApplication() {
    gridType = Configuration.getInteger(GRID_TYPE);
  }

  /**
   * Runs the steps in dependency order: the root must end in a slash before the properties path is
   * built, and the configuration service must be registered before configureEARAndSetStatus
   * resolves it.
   */
  public static void initialize() throws AppInitializationException {
    StratusApplication application = new StratusApplication();
    String applicationRootDir = application.findAppRoot();
    Properties properties = application.readAndFetchConfigurations(applicationRootDir);
    application.registerGlobalSingletons(applicationRootDir, properties);
    application.configureEARAndSetStatus();

  }

  /**
   * Reads the root and token back from the registered service rather than from parameters, so it
   * only works after registerGlobalSingletons; the result of maybeSetupEAR is stored even when
   * false, so the service records that encryption is off.
   */
  private void configureEARAndSetStatus() {
    ConfigurationService configurationService = ComponentRegistry.resolve(ConfigurationService.class);
    boolean earStatus = maybeSetupEAR(configurationService.getAppRootDir(), configurationService.getEarRefreshToken());
    configurationService.setEarStatus(earStatus);
  }

  /**
   * Only the configuration service is registered here; repositories and services are handled by
   * registerDefaultServices.
   */
  private void registerGlobalSingletons(String applicationRootDir, Properties configuredProperties) {

    ConfigurationService configurationService = new AppConfigurationService(applicationRootDir, configuredProperties);

    ComponentRegistry.register(ConfigurationService.class, configurationService);

    LOG.info("all service instances bound successfully");

  }

  /**
   * Skips all cache work when caching is disabled; an initialization failure is logged as a
   * warning and not rethrown, so startup proceeds without the caches.
   */
  protected void initRedisCache(ConfigurationService configurationService) {
    if (configurationService.isRedisCachingEnabled()) {
      LOG.info("redis caching is enabled:::initializing caches");
      try {
        RedisCacheBootstrapper.initAllCaches(configurationService);
      } catch (CacheInitializationException e) {
        LOG.log(Level.WARNING, "unable to set up cache successfully", e);
      }
    }
  }

  /**
   * Repositories are built directly, while transaction wrappers come from BeanManager by bean name
   * and are passed to the matching service constructors, so each lookup has to come before its
   * service. The bucket, object and container-element wrappers are registered themselves; the
   * container and element wrappers are only passed to their services.
   */
  protected void registerDefaultServices(ConfigurationService configurationService)
      throws BeanLookupException {
    // Register the bean instances
    ComponentRegistry.register(BucketRepository.class, new MickeyBucketRepository());
    ComponentRegistry.register(ObjectRepository.class, new MickeyObjectRepository());
    ComponentRegistry.register(ObjectMetadataRepository.class, new MickeyObjectMetadataRepository());
    ComponentRegistry.register(ContainerRepository.class, new MickeyContainerRepository());
    ComponentRegistry.register(ContainerMetadataRepository.class, new MickeyContainerMetadataRepository());
    ComponentRegistry.register(ElementRepository.class, new MickeyElementRepository());
    ComponentRegistry.register(CommonsRepository.class, new MickeyCommonsRepository());

    // A BeanLookupException from this or any later lookup propagates, after the components above
    // have already been passed to ComponentRegistry.
    BucketTxnWrapper bucketTxnWrapper = BeanManager.lookup("BucketTxnWrapper", BucketTxnWrapper.class);
    ComponentRegistry.register(BucketTxnWrapper.class, bucketTxnWrapper);

    ObjectTxnWrapper objectTxnWrapper = BeanManager.lookup("ObjectTxnWrapper", ObjectTxnWrapper.class);
    ComponentRegistry.register(ObjectTxnWrapper.class, objectTxnWrapper);

    BucketService bucketService = new StratusBucketService(bucketTxnWrapper);
    ComponentRegistry.register(BucketService.class, bucketService);

    ObjectService objectService = new StratusObjectService(objectTxnWrapper);
    ComponentRegistry.register(ObjectService.class, objectService);

    ContainerService containerService = new StratusContainerService(BeanManager.lookup("ContainerTxnWrapper", ContainerTxnWrapper.class));
    ComponentRegistry.register(ContainerService.class, containerService);

    ElementService elementService = new StratusElementService(BeanManager.lookup("ElementTxnWrapper", ElementTxnWrapper.class));
    ComponentRegistry.register(ElementService.class, elementService);

    ContainerElementTxnWrapper containerElementTxnWrapper = BeanManager.lookup("ContainerElementTxnWrapper", ContainerElementTxnWrapper.class);
    ComponentRegistry.register(ContainerElementTxnWrapper.class, containerElementTxnWrapper);
  }

  private Properties readAndFetchConfigurations(String rootPath) {
    // Relies on rootPath ending in a separator, which findAppRoot guarantees: a root of
    // /app/WEB-INF/ gives /app/WEB-INF/conf/Stratus/stratus.properties where the separator is /.
    String configFile = rootPath + "conf" + File.separatorChar + "Stratus" + File.separatorChar + CONFIG_FILE_NAME;
    return readFileAsProperties(configFile);
  }

  private String findAppRoot() throws AppInitializationException {
    String rootDir = null;
    ClassLoader loader = StratusApplication.class.getClassLoader();
    if (loader != null) {
      // Takes the directory above the class path root: /app/WEB-INF/classes/ yields the parent
      // /app/WEB-INF.
      String classPath = loader.getResource("/").getPath();
      File file = new File(classPath);
      rootDir = file.getParent();
    }
    // Still null when there is no class loader or the path has no parent, which stops
    // initialization.
    if (rootDir == null) {
      throw new AppInitializationException("Something went wrong while finding application root");
    }

    // Adds the trailing slash that the path joins in readAndFetchConfigurations and maybeSetupEAR
    // expect, turning /app/WEB-INF into /app/WEB-INF/.
    if (!rootDir.endsWith("/")) {
      rootDir += "/";
    }

    return rootDir;
  }

  private boolean maybeSetupEAR(String rootPath, String kmsAuthToken) {
    boolean earStatus = false;
    // Encryption is attempted only with a token that Strings.hasValue accepts; otherwise the
    // method logs and returns false.
    if (Strings.hasValue(kmsAuthToken)) {
      LOG.info("kms token found :: going to initialize ear client");
      try {
        // Both files are resolved under rootPath, the second inside its conf folder.
        String[] SECURITY_FILES = { rootPath + "security-properties.xml", (rootPath + "conf/security-privatekey.xml") };
        SecurityUtil.initSecurityConfiguration(SECURITY_FILES);
        FileEncryptAgent.setAuthToken(kmsAuthToken);
        // Set only after both setup calls return; an exception from either is caught below and
        // leaves the result false, so a failed encryption setup does not stop startup.
        earStatus = true;
        LOG.info("Encryption service successfully initialized ");
      } catch (Exception e) {
        LOG.log(Level.WARNING, "Something went wrong while setting up FileEncryptAgent :: disabling encryption service", e);
      }
    } else {
      LOG.warning("kms auth token not found :: disabling encryption service");
    }
    return earStatus;
  }

  private Properties readFileAsProperties(String file) {

    // try-with-resources closes the stream whether loading succeeds or fails.
    try (InputStream in = new FileInputStream(file)) {
      Properties props = new Properties();
      props.load(in);
      return props;
    } catch (IOException exp) {
      // Every IOException, including a read error on an existing file, surfaces as this unchecked
      // exception, which initialize does not catch.
      throw new RuntimeException(file + " file not found");
    }
  }
}
