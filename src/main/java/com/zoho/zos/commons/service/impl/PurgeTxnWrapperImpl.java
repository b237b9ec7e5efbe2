/*
 * Runs the periodic purge of trashed data, first for containers and then for objects, when the
 * overall purge job is enabled in configuration. Each part has its own configuration flag, and the
 * container part also needs the container feature enabled and a positive answer from
 * _isContainerExistsInContainersTable. Exceptions from the purge jobs propagate to the caller, so
 * a failure in the container purge stops the object purge from running. Each part logs its elapsed
 * time in whole seconds.
 */
package com.zoho.zos.commons.service.impl;

import com.zoho.conf.Configuration;
import com.zoho.zos.commons.entity.container.ContainerRepository;
import com.zoho.zos.commons.jobs.PurgeExpiredElementsImpl;
import com.zoho.zos.commons.jobs.PurgeExpiredObjectsImpl;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.sdk.application.ComponentRegistry;

import java.time.Duration;
import java.time.Instant;
import java.util.logging.Logger;

public class PurgeTxnWrapperImpl implements PurgeTxnWrapper {
    private static final Logger LOG = Logger.getLogger(PurgeTxnWrapperImpl.class.getName());

    /**
     * Resolved once when the class is initialised and shared by every instance.
     */
    private static final ConfigurationService CONFIGURATION_SERVICE = ComponentRegistry.resolve(ConfigurationService.class);

    private final PurgeExpiredObjectsImpl purgeExpiredObjectsImpl;
    private final PurgeExpiredElementsImpl purgeExpiredElementsImpl;
    private final ContainerRepository containerRepository;

    /**
     * The two purge job objects are created here, one per wrapper, while the container repository
     * comes from the registry.
     */
    public PurgeTxnWrapperImpl() {
        purgeExpiredObjectsImpl = new PurgeExpiredObjectsImpl();
        purgeExpiredElementsImpl = new PurgeExpiredElementsImpl();
        containerRepository = ComponentRegistry.resolve(ContainerRepository.class);
    }

    @Override
    public void startExpiredResourcePurge(long jobID) throws Exception {
        if (!isPurgeOfExpirationJobEnabled()) {
            LOG.info("Purge expiration job has been disabled");
            return;
        }
        // Containers are purged before objects, and the bucket purge runs only if the container
        // purge returns without throwing.
        purgeContainerData(jobID);
        purgeBucketData(jobID);
    }

    private void purgeBucketData(long jobID) throws Exception {
        Instant startForObjectsPurging = Instant.now();
        LOG.info(String.format("Weekly cleanup task for objects: %d", jobID));
        if (isPurgeOfTrashedObjectsEnabled()) {
            LOG.info("Purge for trashed objects started");
            purgeExpiredObjectsImpl.doPurgeObjects();
        } else {
            LOG.info("Purge for trashed objects has been disabled");
        }
        Instant endForObjectsPurging = Instant.now();

        // Also logged when the trashed-objects flag is off. Duration.getSeconds truncates, so a
        // run of 1.9 seconds is reported as 1.
        LOG.info(String.format("Weekly cleanup task %d finished successfully in %d seconds",
            jobID, Duration.between(startForObjectsPurging, endForObjectsPurging).getSeconds()));
    }

    private void purgeContainerData(long jobID) throws Exception {
        // Both early returns skip the timing log, so nothing about the element purge is logged
        // except the reason.
        if (!CONFIGURATION_SERVICE.isContainerFeatureEnabled()) {
            LOG.info(() -> "Container feature is not enabled");
            return;
        }

        if (!containerRepository._isContainerExistsInContainersTable()) {
            LOG.info(() -> "Container does not exist in ZOSContainers");
            return;
        }

        Instant start = Instant.now();
        LOG.info(String.format("Weekly cleanup task for elements: %d", jobID));
        if (isPurgeOfTrashedElementsEnabled()) {
            LOG.info("Purge for trashed elements started");
            purgeExpiredElementsImpl.doPurgeElements();
        } else {
            LOG.info("Purge for trashed elements has been disabled");
        }

        Instant end = Instant.now();
        LOG.info(String.format("Weekly cleanup task %d finished successfully in %d seconds",
            jobID, Duration.between(start, end).getSeconds()));
    }

    private boolean isPurgeOfExpirationJobEnabled() {
        // Missing keys default to "true", so the job runs unless the key is set otherwise. The
        // match is exact and case-sensitive, so a value such as "TRUE" disables it. The same rule
        // applies to the two flags below.
        return "true".equals(Configuration.getString("enable.purge.expiration.job", "true"));
    }

    private boolean isPurgeOfTrashedObjectsEnabled() {
        return "true".equals(Configuration.getString("enable.trashed.objects.purge", "true"));
    }

    private boolean isPurgeOfTrashedElementsEnabled() {
        return "true".equals(Configuration.getString("enable.trashed.elements.purge", "true"));
    }
}
