/*
 * Trashes the elements whose expiry has passed in every container of one bucket, without removing
 * the containers. The cutoff is the epoch second of the inherited today field, fixed when this
 * instance is built. The same value drives both the count and the batched lookups, which the base
 * class performs.
 */
package com.zoho.zos.commons.jobs;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.exceptions.StratusException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

public class RemoveExpiredElements extends SoftDeleteExpiredContainersImpl {

    private static final Logger LOG = Logger.getLogger(RemoveExpiredElements.class.getName());
    private final ZOSBucket bucket;

    public RemoveExpiredElements(ZOSBucket bucket) {
        this.bucket = bucket;
    }

    public void removeExpiredElements() throws ScheduledJobException {
        try {
            // Shared across all containers of the bucket, so an element id trashed once is skipped
            // in later lookups.
            List<Long> referenceIds = new ArrayList<>();
            // Every container of the bucket, looked up by bucket name, not only the expired ones.
            List<ZOSContainer> activeContainers = findActiveContainers(bucket);

            for (ZOSContainer zosContainer : activeContainers) {
                int countOfExpiredElements = findNumberOfExpiredElements(bucket, zosContainer, today.toEpochSecond());
                boolean removeElementFromAllContainerVersions = shouldRemoveAllVersions(bucket, zosContainer);
                // A zero count skips the container without any lookup query.
                if (countOfExpiredElements == 0) {
                    LOG.info(String.format("no expired elements found in the container %s in bucket %s",
                            zosContainer.getContainerName(),
                            bucket.getName()));
                    continue;
                }
                // Passing the cutoff as the marker makes the base class use
                // findExpiredContainerElements with the same cutoff as the count; 25000 expired
                // elements allow up to three lookups at the default 10000 rows per query.
                removeExpiredElements(bucket,
                        zosContainer,
                        referenceIds,
                        removeElementFromAllContainerVersions,
                        today,
                        countOfExpiredElements,
                        Optional.of(today.toEpochSecond()));
            }
        } catch (StratusException e) {
            throw new ScheduledJobException("Unable to delete expired elements", e);
        }
    }

    private List<ZOSContainer> findActiveContainers(ZOSBucket bucket) throws ScheduledJobException {
        try {
            return containerRepository.findAllContainersInBucket(bucket.getName());
        } catch (Exception e) {
            throw new ScheduledJobException("Unable to find active containers", e);
        }
    }

    private int findNumberOfExpiredElements(ZOSBucket bucket, ZOSContainer container, long expiredAsOf) throws ScheduledJobException {
        try {
            return elementRepository.countExpiredContainerElements(bucket, container, expiredAsOf);
        } catch (Exception e) {
            throw new ScheduledJobException("Unable to query number of elements from container", e);
        }
    }
}
