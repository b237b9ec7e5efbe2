package com.zoho.zos.commons.jobs;

import com.google.common.collect.Lists;
import com.zoho.conf.Configuration;
import com.zoho.scheduler.RunnableJob;
import com.zoho.zos.cache.RedisCacheHelper;
import com.zoho.zos.commons.entity.bucket.BucketRepository;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ContainerRepository;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.entity.element.ElementRepository;
import com.zoho.zos.commons.entity.element.ZOSContainerElement;
import com.zoho.zos.commons.exceptions.BeanLookupException;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.persistence.BeanManager;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.commons.service.ContainerElementTxnWrapper;
import com.zoho.zos.commons.service.ContainerService;
import com.zoho.zos.commons.service.ElementTxnWrapper;
import com.zoho.zos.sdk.application.ComponentRegistry;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * <p>A scheduled job that marks containers to deleted state 
 * if they have reached TTL (Time To Live)</p>
 */
public class SoftDeleteExpiredContainers implements RunnableJob {

	private static final Logger LOG=Logger.getLogger(SoftDeleteExpiredContainers.class.getName());
	private final BucketRepository bucketRepository=ComponentRegistry.resolve(BucketRepository.class);
	private final ContainerRepository containerRepository=ComponentRegistry.resolve(ContainerRepository.class);
	private final ElementRepository elementRepository=ComponentRegistry.resolve(ElementRepository.class);
	private final ContainerElementTxnWrapper txnWrapper=ComponentRegistry.resolve(ContainerElementTxnWrapper.class);
	private final ContainerService containerService=ComponentRegistry.resolve(ContainerService.class);
	private final RedisCacheHelper redisCacheHelper=ComponentRegistry.resolve(RedisCacheHelper.class);
	private final ConfigurationService configurationService=ComponentRegistry.resolve(ConfigurationService.class);
	/**
	 * The defaults are 10000 rows per lookup, 1000 elements per transaction and 100 ms between
	 * lookups. A tenth of that pause, 10 ms, is used between transactions.
	 */
	private final int takeRowsPerQuery=Configuration.getInteger("expiry.lookup.rows", 10000);
	private final int trashBatchSize=Configuration.getInteger("trash.batch.size", 1000);
	private final int pauseDuration=Configuration.getInteger("trash.batch.pause", 100);
	
	public SoftDeleteExpiredContainers() throws BeanLookupException {}
	
	@Override
    public void run(long jobID) throws Exception {
		// Only the exact, case-sensitive value "true" enables the job. It is off when the setting
		// is absent.
		if(!isSoftDeletionOfExpiredFilesEnabled()){
			LOG.info("Soft deletion of TTL expired files has been disabled");
			return;
		}
		Instant start=Instant.now();
        LOG.info(String.format("SoftDeleteExpiredContainers task  %d", jobID));
        trashExpired();
        Instant end=Instant.now();
        LOG.info(String.format("Expiration checking task [%d] finished in %d seconds", jobID, Duration.between(start, end).getSeconds()));
    }
	
	/**
	 * goes through the expired containers of all buckets, moves their expired elements to trash
	 * and then deletes the containers
	 * @throws ScheduledJobException if lookup or removal of any kind fails, this job is prevented from further execution
	 */
	private void trashExpired() throws ScheduledJobException {
		ZoneId zoneId=ZoneId.systemDefault();
		ZonedDateTime today=ZonedDateTime.ofInstant(Instant.now(), zoneId);
		// Container TTL is compared in epoch seconds. Elements are stamped with this same instant
		// in epoch milliseconds, so every element trashed in one run gets the same removal time.
		long before=today.toEpochSecond();
		LOG.info(String.format("Configured TTL would be compared against %d (current epoch second)", before));
		LongOpenHashSet referenceIds=null;
		try {
			List<ZOSBucket> buckets=findAvailableBuckets();
			if(buckets==null || buckets.isEmpty()){
				LOG.info("no bucket found in current schema");
				return;
			}
			LOG.info(String.format("total buckets %d", buckets.size()));
			for(ZOSBucket bucket : buckets){
				LOG.info(String.format("current bucket: [%s]", bucket.getName()));
				// A fresh set per bucket means duplicate filtering spans all expired containers of
				// one bucket but never carries over to the next bucket.
				referenceIds=new LongOpenHashSet();
				boolean isVersioned=bucket.isVersioned();
				List<ZOSContainer> containers=findExpiredContainers(bucket, before);
				if(containers==null || containers.isEmpty()){
					LOG.info(String.format("No expired containers found in [%s]", bucket.getName()));
					continue;
				}
				
				for(ZOSContainer container: containers){
					long expiredCount=findNumberOfElements(bucket, container);
					if(expiredCount==0) {
						LOG.info(String.format("No elements found in [%s]", container.getContainerName()));
						continue;
					}
					// The lookup takes no offset, so each pass repeats the same query. The pass
					// count, fixed from the initial count, caps the loop in case earlier rows keep
					// matching. An empty lookup ends it sooner.
					int totalQueries=estimateNumberOfQueries(expiredCount);
					long removedCount=0;
					while(totalQueries>0) {
						List<ZOSContainerElement> expiredElements=findNextBatchOfExpiredElements(bucket,container);
						if(expiredElements.size()==0){ //terminating statement
							break;
						}
						// Elements already seen for this bucket are dropped, so a row returned
						// again by a later lookup is not trashed twice.
						List<ZOSContainerElement> usableElements = filterDuplicatesByIds(expiredElements, referenceIds);
						removedCount+=removeElements(bucket,container, usableElements, trashBatchSize, today, isVersioned);
						totalQueries--;
						dozeOff(pauseDuration);
					}
					LOG.info(String.format("a total of [%d] elements moved to trash",removedCount));
				}
				// This runs after all containers' elements are handled, including containers
				// skipped for having no expired elements. Any removal failure throws before
				// reaching here, so no container of the bucket is deleted.
				deleteContainers(bucket, containers);
			}
		} catch (ScheduledJobException e) {
			// Rethrowing stops the remaining buckets in this run.
			LOG.log(Level.SEVERE, String.format("Soft delete task failed because: %s", e.getMessage()), e);
			throw e;
		}
	}
	
	/**
	 * finds buckets in current schema
	 * @return {@code List#ZOSBucket} for the available buckets
	 * @throws ScheduledJobException if list of buckets could not be retrieved
	 */
	private List<ZOSBucket> findAvailableBuckets() throws ScheduledJobException {
		try {
			return bucketRepository._findAllForScheduler();
		} catch (PersistenceException e) {
			throw new ScheduledJobException("Unable to query available buckets from current schema", e);
		}
	}
	
	/**
	 * finds expired containers in a bucket
	 * @param bucket reference of the search
	 * @param before the epoch time to filter expired containers
	 * @return {@code List#ZOSContainer} referring the expired containers
	 * @throws ScheduledJobException if containers could not be queried
	 */
	private List<ZOSContainer> findExpiredContainers(ZOSBucket bucket, long before) throws ScheduledJobException {
		try {
			return containerRepository._findExpired(bucket, before);
		} catch (Exception e) {
			throw new ScheduledJobException("Unable to query expired containers", e);
		}
	}
	
	/**
	 * finds number of elements held by a container that have reached expiry time
	 * @param bucket reference of the search
	 * @param container reference of the search
	 * @return number of rows
	 * @throws ScheduledJobException if count could not be retrieved
	 */
	private long findNumberOfElements(ZOSBucket bucket, ZOSContainer container) throws ScheduledJobException {
		try {
			return elementRepository._countExpired(bucket, container);
		} catch (PersistenceException e) {
			throw new ScheduledJobException("Unable to query number of elements from container", e);
		}
	}
	
	
	/**
	 * estimates number of queries required to fetch the elements, {@code takeRowsPerQuery} at a time
	 * @param numberOfElements total number of elements
	 * @return number of queries required
	 */
	private int estimateNumberOfQueries(long numberOfElements) {
		// This is ceiling division. For example, 25001 elements at 10000 rows give 2 remainder 1,
		// so 3 queries. A configured row count of zero makes this throw ArithmeticException.
		int requiredNumberOfQueries=(int) (numberOfElements/takeRowsPerQuery);
		return (numberOfElements%takeRowsPerQuery)==0?requiredNumberOfQueries:requiredNumberOfQueries+1;
	}
	
	/**
	 * finds the limited number of expired elements
	 * @param bucket reference of the search
	 * @param container reference of the search
	 * @return {@code List#ZOSContainerElement} elements that have reached expiry
	 * @throws ScheduledJobException if elements could not be queried
	 */
	private List<ZOSContainerElement> findNextBatchOfExpiredElements(ZOSBucket bucket, ZOSContainer container) throws ScheduledJobException{
		try {
			return elementRepository._findExpired(bucket, container, takeRowsPerQuery);
		} catch (Exception e) {
			throw new ScheduledJobException("Unable to query elements", e);
		}
	}
	
	/**
	 * further breaks expired elements to batches and executes transactions to move them to trash
	 * @param bucket reference of the search
	 * @param container reference of the search
	 * @param removableElements {@code List#ZOSContainerElement} elements that have to be removed
	 * @param subBatchSize the number of elements to be removed in a single transaction
	 * @param removalTime time at which the elements have to marked for deletion
	 * @return total number of elements removed
	 * @throws ScheduledJobException if any batch could not be removed
	 */
	private int removeElements(ZOSBucket bucket, ZOSContainer container, List<ZOSContainerElement> removableElements, int subBatchSize, ZonedDateTime removalTime, boolean isVersioned) throws ScheduledJobException{
		int totalRemoved=0;
		// For example, 10000 elements with a batch size of 1000 give 10 transactions, each
		// followed by a pause of pauseDuration/10 ms.
		List<List<ZOSContainerElement>> batches=Lists.partition(removableElements,subBatchSize);
		LOG.info(String.format("total batches %d", batches.size()));
		for(List<ZOSContainerElement> currentBatch : batches){
			// removeCurrentBatch returns true or throws. The whole batch size is added on success,
			// and a failure aborts instead of skipping the batch.
			if(removeCurrentBatch(bucket,container,currentBatch,removalTime, isVersioned))
				totalRemoved=totalRemoved+currentBatch.size();
			dozeOff(pauseDuration/10);
		}
		return totalRemoved;
	}
	
	/**
	 * triggers the transaction enabling the removal of current batch
	 * 
	 * @param bucket reference of the search
	 * @param container reference of the search
	 * @param currentBatch {@code List#ZOSContainerElement} elements that have to be removed
	 * @param removalTime time at which the elements have to marked for deletion
	 * @return whether current batch was removed without any issues
	 * @throws ScheduledJobException if batch could not be removed
	 */
	private boolean removeCurrentBatch(ZOSBucket bucket, ZOSContainer container, List<ZOSContainerElement> currentBatch, ZonedDateTime removalTime, boolean isVersioned) throws ScheduledJobException{
		try {
			ElementTxnWrapper txnWrapper=(ElementTxnWrapper) BeanManager.lookup("ElementTxnWrapper");
			txnWrapper.trashExpired(bucket,container,currentBatch,null, removalTime.toInstant().toEpochMilli(), isVersioned);
			return true;
		} catch (Exception e) {
			throw new ScheduledJobException("Unable to remove expired element", e);
		}
	}
	
	/**
	 * filters out the elements that are already processed in a previous batch
	 * @param expiredElements current batch of expired elements
	 * @param referenceIds {@code LongOpenHashSet} Set of references for matching.
	 * @return filtered List of not yet processed elements
	 */
	List<ZOSContainerElement> filterDuplicatesByIds(List<ZOSContainerElement> expiredElements, LongOpenHashSet referenceIds){
		 // The set is empty only on the first lookup for a bucket. That list is taken as-is, so
		 // duplicates inside it are not removed.
		 if(referenceIds.size()==0) {
			 referenceIds.addAll(expiredElements.stream().map(ZOSContainerElement::getZceId).collect(Collectors.toList()));
			 return expiredElements;
		 }
		 List <ZOSContainerElement> currentElements=new ArrayList<ZOSContainerElement>();
		 for(ZOSContainerElement element : expiredElements) {
			 if(referenceIds.contains(element.getZceId())) {
				 continue;
			 }
			 referenceIds.add(element.getZceId());
			 currentElements.add(element);
		 }
		return currentElements;
	}
	
	
	/**
	 * triggers the transaction enabling the deletion of containers
	 * @param bucket reference of the search
	 * @param containers {@code List#ZOSContainer} containers that have to be deleted
	 * @throws ScheduledJobException if deletion of containers cannot be executed
	 */
	private void deleteContainers(ZOSBucket bucket, List<ZOSContainer> containers) throws ScheduledJobException{
		try{
			// All expired containers of the bucket are removed in a single call.
			long[] expiredContainerIds=containers.stream().mapToLong(ZOSContainer::getContainerId).toArray();
			containerService.removeContainer(bucket, expiredContainerIds);
		}catch(Exception e){
			throw new ScheduledJobException("Unable to delete expired containers", e);
		}
	}
	
	/**
	 * briefly pauses the current thread for the given milliseconds
	 */
	private void dozeOff(int millis){
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			LOG.warning(String.format("unable to pause for %d ms", millis));
		}
	}
	
	private boolean isSoftDeletionOfExpiredFilesEnabled() {
		return "true".equals(Configuration.getString("enable.ttl.expiration.job", "false"));
	}
}
