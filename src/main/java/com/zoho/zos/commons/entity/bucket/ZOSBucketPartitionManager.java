/*
 * Walks every bucket returned by BucketRepository and asks ZOSBucketPartitionHandler to revise its
 * partitions, passing the BucketService looked up for that bucket's dataspace. Buckets are handled
 * one at a time with a 50 ms pause between them. Any exception ends the loop and propagates, so
 * later buckets are left unrevised.
 */
package com.zoho.zos.commons.entity.bucket;

import com.adventnet.mfw.bean.BeanUtil;
import com.zoho.zos.commons.service.BucketService;
import com.zoho.zos.sdk.application.ComponentRegistry;

import java.util.List;
import java.util.logging.Logger;

public class ZOSBucketPartitionManager {
    private static final Logger LOG = Logger.getLogger(ZOSBucketPartitionHandler.class.getName());

    public void reviseBucketPartitionInCurrentSchema() throws Exception {
        LOG.info(()->("Starting Partition Addition Schedule"));
        List<ZOSBucket> zosBucketList = ComponentRegistry.resolve(BucketRepository.class).findAllBuckets();
        for (ZOSBucket zosBucket : zosBucketList) {
            // The handler and the service are resolved again for every bucket, not once before the
            // loop.
            ComponentRegistry.resolve(ZOSBucketPartitionHandler.class).reviseBucketPartition(zosBucket,getBucketServiceByDataspace(zosBucket.getDataspaceId()));
            Thread.sleep(50);
        }
        LOG.info(()->("Partition Addition Schedule Ended"));
    }

    private BucketService getBucketServiceByDataspace(String organizationId) throws Exception {
        // Looks up the bean named BucketService for the given dataspace id; if the bean is of
        // another type, the cast throws ClassCastException.
        return (BucketService)BeanUtil.lookup("BucketService", organizationId);
    }

}
