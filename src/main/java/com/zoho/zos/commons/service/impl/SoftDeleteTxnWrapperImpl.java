/*
 * Runs the scheduled soft delete of expired items: objects first, then containers. Each step
 * catches every Exception itself and logs it at SEVERE, so a failure in the object step does not
 * stop the container step. Neither step lets an exception reach the caller of
 * startSoftDeleteSchedule. The container step runs only when the container feature is enabled and
 * _isContainerExistsInContainersTable returns true. Both steps log their elapsed time in whole
 * seconds.
 */
package com.zoho.zos.commons.service.impl;

import com.zoho.zos.commons.entity.container.ContainerRepository;
import com.zoho.zos.commons.jobs.SoftDeleteExpiredContainersImpl;
import com.zoho.zos.commons.jobs.SoftDeleteExpiredObjectsImpl;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.sdk.application.ComponentRegistry;

import java.time.Duration;
import java.time.Instant;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SoftDeleteTxnWrapperImpl implements SoftDeleteTxnWrapper {
    private static final Logger LOG = Logger.getLogger(SoftDeleteTxnWrapperImpl.class.getName());

    /**
     * A static field resolved when the class is initialised, so every instance shares it.
     */
    private static ConfigurationService configurationService = ComponentRegistry.resolve(ConfigurationService.class);

    private final SoftDeleteExpiredObjectsImpl softDeleteExpiredObjectsImpl;
    private final SoftDeleteExpiredContainersImpl softDeleteExpiredContainersImpl;
    private final ContainerRepository containerRepository;


    public SoftDeleteTxnWrapperImpl() {
        softDeleteExpiredObjectsImpl = new SoftDeleteExpiredObjectsImpl();
        softDeleteExpiredContainersImpl = new SoftDeleteExpiredContainersImpl();
        this.containerRepository = ComponentRegistry.resolve(ContainerRepository.class);
    }

    @Override
    public void startSoftDeleteSchedule(long jobID) throws Exception {
        // Objects are handled before containers. Each call swallows its own exceptions, so both
        // always run in this order.
        softDeleteObjects(jobID);
        softDeleteContainers(jobID);
    }

    private void softDeleteObjects(long jobID) {
        try {
            Instant startForObjectsExpiration = Instant.now();
            LOG.info(String.format("SoftDeleteExpiredObjects task  %d", jobID));
            softDeleteExpiredObjectsImpl.doTrashObjects();
            Instant endForObjectsExpiration = Instant.now();

            // Logged only when doTrashObjects returns normally. Duration.getSeconds truncates to
            // whole seconds.
            LOG.info(String.format("Expiration checking task [%d] finished in %d seconds",
                jobID, Duration.between(startForObjectsExpiration, endForObjectsExpiration).getSeconds()));
        } catch (Exception exception) {
            LOG.log(Level.SEVERE, "Exception while soft deleting objects", exception);
        }
    }

    private void softDeleteContainers(long jobID) {
        try {
            // The feature and table checks run inside the try, so an exception from either one is
            // also logged rather than thrown.
            if (!configurationService.isContainerFeatureEnabled()) {
                LOG.info(() -> "Container feature is not enabled");
                return;
            }

            if (!containerRepository._isContainerExistsInContainersTable()) {
                LOG.info(() -> "Container does not exist in ZOSContainers");
                return;
            }

            Instant startForContainersExpiration = Instant.now();
            LOG.info(String.format("SoftDeleteExpiredContainers task  %d", jobID));
            softDeleteExpiredContainersImpl.doTrashContainers();
            Instant endForForContainersExpiration = Instant.now();

            LOG.info(String.format("Expiration checking task [%d] finished in %d seconds",
                jobID, Duration.between(startForContainersExpiration, endForForContainersExpiration).getSeconds()));
        } catch (Exception exception) {
            LOG.log(Level.SEVERE, "Exception while soft deleting containers", exception);
        }
    }
}
