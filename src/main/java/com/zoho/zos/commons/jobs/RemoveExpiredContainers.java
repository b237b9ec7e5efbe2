/*
 * Trashes a given set of expired containers in one bucket. Each container's expired elements are
 * trashed first through the inherited batched removal, and then all containers are removed in one
 * call and their cache entries evicted. Element ids trashed for one container are remembered, so a
 * later container does not trash them again.
 */
package com.zoho.zos.commons.jobs;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.exceptions.StratusException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

public class RemoveExpiredContainers extends SoftDeleteExpiredContainersImpl {

    private static final Logger LOG = Logger.getLogger(RemoveExpiredContainers.class.getName());
    private final ZOSBucket bucket;
    private final List<ZOSContainer> containers;

    public RemoveExpiredContainers(ZOSBucket bucket, List<ZOSContainer> containers) {
        this.bucket = bucket;
        this.containers = containers;
    }

    public void removeExpiredContainers() throws ScheduledJobException {
        try {
            List<Long> referenceIds = new ArrayList<>();
            for (ZOSContainer container : containers) {
                // Counted per container with _countExpired; the count bounds the number of lookup
                // queries below.
                long countOfMappings = findNumberOfElements(bucket, container);
                boolean removeElementFromAllContainerVersions = shouldRemoveAllVersions(bucket, container);
                // An empty container is skipped here but is still removed with the others
                // afterwards.
                if (countOfMappings == 0) {
                    LOG.info(String.format("No elements found in [%s]", container.getContainerName()));
                    continue;
                }
                // An empty marker selects the lookup query without a cutoff; the long count is
                // narrowed to int.
                removeExpiredElements(bucket,
                        container,
                        referenceIds,
                        removeElementFromAllContainerVersions,
                        today,
                        (int) countOfMappings,
                        Optional.empty());
            }
            // Reached only when no container threw, so one failure leaves all of them in place.
            deleteContainers(bucket, containers);
        } catch (StratusException e) {
            throw new ScheduledJobException("Unable to delete expired containers", e);
        }
    }

    private long findNumberOfElements(ZOSBucket bucket, ZOSContainer container) throws ScheduledJobException {
        try {
            return elementRepository._countExpired(bucket, container);
        } catch (PersistenceException e) {
            throw new ScheduledJobException("Unable to query number of elements from container", e);
        }
    }
}
