/*
 * Bootstraps the application's configuration at startup. initialize builds an instance, loads
 * stratus.properties from under the server root, wraps the properties in an
 * AppConfigurationService and registers it in ComponentRegistry. It then sets the EAR encryption
 * status and the container feature flag on that same service, which both steps resolve from the
 * registry, so registration must come first. registerDefaultServices and initRedisCache are not
 * called by initialize; they take a ConfigurationService and either fill the registry with
 * repositories, transaction wrappers and services, or set up Redis caches when enabled.
 */
package com.zoho.zos.commons;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.conf.Configuration;
import com.zoho.ear.fileencryptagent.FileEncryptAgent;
import com.zoho.stratus.util.Strings;
import com.zoho.zos.cache.CacheInitializationException;
import com.zoho.zos.cache.RedisCacheBootstrapper;
import com.zoho.zos.commons.entity.bucket.BucketRepository;
import com.zoho.zos.commons.entity.bucket.ZOSBucketPartitionHandler;
import com.zoho.zos.commons.entity.container.ContainerMetadataRepository;
import com.zoho.zos.commons.entity.container.ContainerRepository;
import com.zoho.zos.commons.entity.element.ElementRepository;
import com.zoho.zos.commons.entity.object.ObjectMetadataRepository;
import com.zoho.zos.commons.entity.object.ObjectRepository;
import com.zoho.zos.commons.entity.object.task.TaskRepository;
import com.zoho.zos.commons.entity.object.task.TaskRepositoryImpl;
import com.zoho.zos.commons.entity.object.task.TaskService;
import com.zoho.zos.commons.entity.object.task.TaskServiceImpl;
import com.zoho.zos.commons.exceptions.BeanLookupException;
import com.zoho.zos.commons.persistence.BeanManager;
import com.zoho.zos.commons.persistence.MickeyBucketRepository;
import com.zoho.zos.commons.persistence.MickeyContainerMetadataRepository;
import com.zoho.zos.commons.persistence.MickeyContainerRepository;
import com.zoho.zos.commons.persistence.MickeyElementRepository;
import com.zoho.zos.commons.persistence.MickeyObjectMetadataRepository;
import com.zoho.zos.commons.persistence.MickeyObjectRepository;
import com.zoho.zos.commons.preview.PreviewEngineService;
import com.zoho.zos.commons.service.BucketService;
import com.zoho.zos.commons.service.BucketTxnWrapper;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.commons.service.ContainerElementTxnWrapper;
import com.zoho.zos.commons.service.ContainerService;
import com.zoho.zos.commons.service.ContainerTxnWrapper;
import com.zoho.zos.commons.service.ElementService;
import com.zoho.zos.commons.service.ElementTxnWrapper;
import com.zoho.zos.commons.service.ObjectRemovalService;
import com.zoho.zos.commons.service.ObjectRemovalTxnWrapper;
import com.zoho.zos.commons.service.ObjectService;
import com.zoho.zos.commons.service.ObjectTxnWrapper;
import com.zoho.zos.commons.service.ZipService;
import com.zoho.zos.commons.service.impl.AppConfigurationService;
import com.zoho.zos.commons.service.impl.StratusBucketService;
import com.zoho.zos.commons.service.impl.StratusContainerService;
import com.zoho.zos.commons.service.impl.StratusElementService;
import com.zoho.zos.commons.service.impl.StratusObjectRemovalService;
import com.zoho.zos.commons.service.impl.StratusObjectService;
import com.zoho.zos.commons.service.impl.ZipServiceImpl;
import com.zoho.zos.sdk.application.ApiImplLoader;
import com.zoho.zos.sdk.application.CommonsRepository;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.CoreUtil;
import com.zoho.zos.sdk.application.MickeyCommonsRepository;
import com.zoho.zos.sdk.application.events.EventsService;
import com.zoho.zos.sdk.application.events.StratusClientEventListener;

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
    /**
     * Value 1, visible to subclasses together with gridType.
     */
    protected final static int GRID_TYPE_MASTER = 1;
    private static final String CONFIG_FILE_NAME = "stratus.properties";

    /**
     * Read from the "sas.grid.type" key whenever an instance is constructed, so initialize reads
     * it as well, though none of its steps use it.
     */
    protected final int gridType = Configuration.getInteger(GRID_TYPE);

    /**
     * A missing or unreadable properties file surfaces as a RuntimeException before anything is
     * registered; MetaDataException can come only from the container feature check at the end.
     */
    public static void initialize() throws MetaDataException {
        //configure stratus
        StratusApplication application = new StratusApplication();
        String applicationRootDir = CoreUtil.getServerRootDir();
        Properties properties = application.readAndFetchConfigurations(applicationRootDir);
        application.registerGlobalSingletons(applicationRootDir, properties);
        application.configureEARAndSetStatus();
        application.configureContainerFeature();
    }

    private void configureEARAndSetStatus() {

        ConfigurationService configurationService = ComponentRegistry.resolve(ConfigurationService.class);
        // In on-premise mode the EAR status is set to true without checking any token or loading
        // security files.
        if (CoreUtil.isOnPremiseEnabled()) {
            configurationService.setEarStatus(true);
            LOG.info (() -> "EAR initialization skipped due to on premise mode");
            return;
        }
        // The root dir and token come from the registered configuration service rather than the
        // raw properties; a missing token or a setup failure yields false.
        boolean earStatus = maybeSetupEAR(configurationService.getAppRootDir(), configurationService.getEarRefreshToken());
        configurationService.setEarStatus(earStatus);
    }

    private void configureContainerFeature() throws MetaDataException {
        ConfigurationService configurationService = ComponentRegistry.resolve(ConfigurationService.class);
        // The feature is on exactly when the metadata layer returns a table definition named
        // "ZOSContainers"; a null result turns it off, while a MetaDataException propagates out of
        // initialize.
        boolean containerFeatureEnabled = MetaDataUtil.getTableDefinitionByName("ZOSContainers") != null;
        configurationService.enableContainerFeature(containerFeatureEnabled);
    }

    private void registerGlobalSingletons(String applicationRootDir, Properties configuredProperties) {
        // The only binding made during initialize; the EAR and container steps look up
        // ConfigurationService.class to reach this instance.
        ConfigurationService configurationService = new AppConfigurationService(applicationRootDir, configuredProperties);
        ComponentRegistry.register(ConfigurationService.class, configurationService);
        LOG.info("all service instances bound successfully");
    }

    /**
     * Does nothing unless Redis caching is enabled in the given configuration.
     */
    protected void initRedisCache(ConfigurationService configurationService) {
        //check redis enabling
        if (configurationService.isRedisCachingEnabled()) {
            LOG.info("redis caching is enabled:::initializing caches");
            //init and load values to caches
            try {
                //delegate work to the caching service
                RedisCacheBootstrapper.initAllCaches(configurationService);
            } catch (CacheInitializationException e) {
                // A cache setup failure is logged and not rethrown, so the caller carries on.
                LOG.log(Level.WARNING, "unable to set up cache successfully", e);
            }
        }
    }

    /**
     * Registers in stages: new repository instances, then transaction wrappers fetched by bean
     * name, then services each built around the wrapper looked up before it, and finally events,
     * preview and other helpers.
     */
    protected void registerDefaultServices(ConfigurationService configurationService) throws BeanLookupException {
        //register repositories
        ComponentRegistry.register(BucketRepository.class, new MickeyBucketRepository());
        ComponentRegistry.register(ObjectRepository.class, new MickeyObjectRepository());
        ComponentRegistry.register(ObjectMetadataRepository.class, new MickeyObjectMetadataRepository());
        ComponentRegistry.register(ContainerRepository.class, new MickeyContainerRepository());
        ComponentRegistry.register(ContainerMetadataRepository.class, new MickeyContainerMetadataRepository());
        ComponentRegistry.register(ElementRepository.class, new MickeyElementRepository());
        ComponentRegistry.register(CommonsRepository.class, new MickeyCommonsRepository());

        //lookup TXN wrappers
        BucketTxnWrapper bucketTxnWrapper = BeanManager.lookup("BucketTxnWrapper", BucketTxnWrapper.class);
        ComponentRegistry.register(BucketTxnWrapper.class, bucketTxnWrapper);

        ObjectTxnWrapper objectTxnWrapper = BeanManager.lookup("ObjectTxnWrapper", ObjectTxnWrapper.class);
        ComponentRegistry.register(ObjectTxnWrapper.class, objectTxnWrapper);

        ObjectRemovalTxnWrapper objectRemovalTxnWrapper = BeanManager.lookup("ObjectRemovalTxnWrapper", ObjectRemovalTxnWrapper.class);
        ComponentRegistry.register(ObjectRemovalTxnWrapper.class, objectRemovalTxnWrapper);

        ContainerTxnWrapper containerTxnWrapper = BeanManager.lookup("ContainerTxnWrapper", ContainerTxnWrapper.class);
        ComponentRegistry.register(ContainerTxnWrapper.class, containerTxnWrapper);

        ElementTxnWrapper elementTxnWrapper = BeanManager.lookup("ElementTxnWrapper", ElementTxnWrapper.class);
        ComponentRegistry.register(ElementTxnWrapper.class, elementTxnWrapper);

        //register services
        BucketService bucketService = new StratusBucketService(bucketTxnWrapper);
        ComponentRegistry.register(BucketService.class, bucketService);

        ObjectService objectService = new StratusObjectService(objectTxnWrapper);
        ComponentRegistry.register(ObjectService.class, objectService);

        ObjectRemovalService objectRemovalService = new StratusObjectRemovalService(objectRemovalTxnWrapper);
        ComponentRegistry.register(ObjectRemovalService.class, objectRemovalService);

        ContainerService containerService = new StratusContainerService(containerTxnWrapper);
        ComponentRegistry.register(ContainerService.class, containerService);

        ElementService elementService = new StratusElementService(elementTxnWrapper);
        ComponentRegistry.register(ElementService.class, elementService);

        // This wrapper is looked up after the services are built and is passed to none of them
        // here.
        ContainerElementTxnWrapper containerElementTxnWrapper = BeanManager.lookup("ContainerElementTxnWrapper", ContainerElementTxnWrapper.class);
        ComponentRegistry.register(ContainerElementTxnWrapper.class, containerElementTxnWrapper);

        ComponentRegistry.register(TaskRepository.class, new TaskRepositoryImpl());
        ComponentRegistry.register(TaskService.class, new TaskServiceImpl());

        ComponentRegistry.register(ZipService.class, new ZipServiceImpl());

        ComponentRegistry.register(ZOSBucketPartitionHandler.class, new ZOSBucketPartitionHandler());

        // EventsService must be registered before the listener block below, which resolves it from
        // the registry to attach the listener.
        ComponentRegistry.register(EventsService.class, new EventsService());

        ComponentRegistry.register(PreviewEngineService.class, new PreviewEngineService());

        // An empty listener setting leaves EventsService without a listener; otherwise the
        // configured value is handed to ApiImplLoader to obtain a StratusClientEventListener.
        if (!configurationService.getListenerImpl().isEmpty()) {
            StratusClientEventListener eventListener = ApiImplLoader.getImplementation(configurationService.getListenerImpl(), StratusClientEventListener.class);
            ComponentRegistry.resolve(EventsService.class).setEventListener(eventListener);
        }
    }

    private Properties readAndFetchConfigurations(String rootPath) {
        // rootPath is joined without a separator, so it must end with one; for "/srv/app/" this
        // gives "/srv/app/conf/Stratus/stratus.properties" where the separator is '/'.
        String configFile = rootPath + "conf" + File.separatorChar + "Stratus" +File.separatorChar+  CONFIG_FILE_NAME;
        return readFileAsProperties(configFile);
    }

    /**
     * Returns true only when a token is present and the security and agent setup succeed. Errors
     * during that setup are logged and leave the result false.
     */
    private boolean maybeSetupEAR(String rootPath, String kmsAuthToken) {
        boolean earStatus = false;
        if (Strings.hasValue(kmsAuthToken)) {
            LOG.info("kms token found :: going to initialize ear client");
            try {
                // These paths are also plain concatenations, and the second uses a literal '/'
                // rather than File.separatorChar.
                final String SECURITY_FILES[] = { rootPath + "security-properties.xml", rootPath + "conf/security-privatekey.xml" };
                // The security configuration is loaded before the token is handed to
                // FileEncryptAgent; if loading throws, the token is never set and the status stays
                // false.
                SecurityUtil.initSecurityConfiguration(SECURITY_FILES);
                FileEncryptAgent.setAuthToken(kmsAuthToken);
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
        // try-with-resources closes the stream whether or not load succeeds.
        try(InputStream in = new FileInputStream(file)) {
            Properties props = new Properties();
            props.load(in);
            return props;
        } catch(IOException exp) {
            // Every IOException, from opening or from load, becomes this unchecked exception with
            // the same "file not found" message, which aborts initialize.
            throw new RuntimeException(file + " file not found");
        }
    }
}
