/*
 * Purges a container's elements from the distributed file store and from the element repository,
 * splitting the input into big files and normal files. Big files are removed from the caller's
 * list first, so the normal pass sees only the remaining elements; the list must therefore be
 * modifiable. Normal files are grouped by block and partition, and one store is opened per group.
 * Both kinds are processed in batches of CoreUtil.getBatchSize() with a 10 ms pause between
 * batches. When purging from all container versions, files are deleted from the store before their
 * repository rows.
 */
package com.zoho.zos.commons.service;

import com.zoho.zos.commons.DfsBlockInfo;
import com.zoho.zos.commons.dfs.entity.DfsBigFile;
import com.zoho.zos.commons.dfs.entity.DfsFile;
import com.zoho.zos.commons.dfs.params.DfsFileDeleteParams;
import com.zoho.zos.commons.entity.container.ContainerRepository;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.entity.element.ElementRepository;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.exceptions.PurgeElementFailureException;
import com.zoho.zos.commons.fs.ObjectStore;
import com.zoho.zos.commons.fs.StoreException;
import com.zoho.zos.commons.fs.support.DfsStore;
import com.zoho.zos.commons.util.ListBatching;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.CoreUtil;
import com.zoho.zos.sdk.application.exception.ZOSException;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class PurgeElementOperation {
    private static final Logger LOG = Logger.getLogger(PurgeElementOperation.class.getName());
    /**
     * Collaborators are resolved from the ComponentRegistry when each instance is created, not
     * passed in.
     */
    protected final ElementRepository elementRepository = ComponentRegistry.resolve(ElementRepository.class);
    protected final ContainerRepository containerRepository = ComponentRegistry.resolve(ContainerRepository.class);
    protected final ConfigurationService configurationService = ComponentRegistry.resolve(ConfigurationService.class);
    /**
     * Scopes every store lookup and repository delete made by this instance.
     */
    protected final ZOSContainer container;

    public PurgeElementOperation(ZOSContainer container) {
        this.container = container;
    }

    /**
     * The order matters: deleteBigElements strips big files out of files in place, which leaves
     * deleteNormalElements with only normal ones.
     */
    public void purgeElements(List<ZOSElement> files, boolean purgeElementsFromAllContainerVersions) throws ZOSException {
        deleteBigElements(files, purgeElementsFromAllContainerVersions);
        deleteNormalElements(files, purgeElementsFromAllContainerVersions);
    }

    protected void deleteBigElements(List<ZOSElement> files, boolean purgeElementsFromAllContainerVersions) throws ZOSException {
        List<ZOSElement> bigFileObjects = filterBigFiles(files);
        LOG.info(() -> String.format("Big file present in passed list: %d", bigFileObjects.size()));
        try {
            if (!bigFileObjects.isEmpty()) {
                purgeBigFiles(bigFileObjects, purgeElementsFromAllContainerVersions);
            }
        } catch (Exception e) {
            // Failures whose cause is a ZOSException propagate unchanged; any other failure is
            // rewrapped with its cause and the PURGE_BIG_FILE_EXCEPTION type.
            if(e.getCause() instanceof ZOSException){
                throw e;
            }
            throw new PurgeElementFailureException ("Error while purging big files", e.getCause(), PurgeElementFailureException.ErrorType.PURGE_BIG_FILE_EXCEPTION);
        }
    }

    protected void deleteNormalElements(List<ZOSElement> files, boolean purgeElementsFromAllContainerVersions) throws ZOSException {
        Map<DfsBlockInfo,List<ZOSElement>> blockIdObjectMap = groupNormalFilesByBlockId(files);
        for(DfsBlockInfo blockInfo : blockIdObjectMap.keySet()){
            // The store is opened once per block group and closed after all of that group's
            // batches have run.
            try (DfsStore dfsStore = DfsStore.getStore(this.container, blockInfo.getBlockId())) {
                ListBatching.of(blockIdObjectMap.get(blockInfo))
                        .sleepBetweenBatches(Duration.of(10, ChronoUnit.MILLIS))
                        .withBatchSize(CoreUtil.getBatchSize())
                        .execute(batch -> {
                            try{
                            purgeNormalFiles(blockInfo,dfsStore,batch, purgeElementsFromAllContainerVersions);
                            }catch(ZOSException e1){
                                // The checked ZOSException is turned into a
                                // PurgeElementFailureException so it can leave the batch lambda.
                                throw new PurgeElementFailureException("Error while purging elements", e1.getCause(), PurgeElementFailureException.ErrorType.PURGE_NORMAL_FILE_EXCEPTION);
                            }
                        });
            } catch (ZOSException | PurgeElementFailureException e) {
                // Only failures caused by a ZOSException are rethrown; any other failure is
                // dropped, and the loop moves on to the next block group.
                if(e.getCause() instanceof ZOSException){
                    throw e;
                }
            }
        }
    }

    private void purgeNormalFiles(DfsBlockInfo blockInfo, ObjectStore dfsStore, List<ZOSElement> elements, boolean purgeElementsFromAllContainerVersions) throws ZOSException{
        long[] elementIds = elements.stream().mapToLong(ZOSElement::getElementId).toArray();
        try{
            if(purgeElementsFromAllContainerVersions) {
                // If the store delete throws, the repository delete below is skipped for the whole
                // batch, so those rows remain.
                deleteNormalElementsFromDFS(elements, dfsStore, blockInfo.getBlockId());
            }
            this.elementRepository.deleteContainerElements(this.container,elementIds, purgeElementsFromAllContainerVersions);
            LOG.info( () -> "Deleted normal elements count: " + elementIds.length);
        }catch(StoreException | PersistenceException e){
            // An unavailable block is logged and skipped; any other store or persistence error is
            // rethrown as a ZOSException.
            wrapAndThrowException(blockInfo,e);
        }
    }

    private void purgeBigFiles(List<ZOSElement> files, boolean purgeElementsFromAllContainerVersions) throws ZOSException {
        try {
            ListBatching.of(files)
                    .sleepBetweenBatches(Duration.of(10, ChronoUnit.MILLIS))
                    .withBatchSize(CoreUtil.getBatchSize())
                    .execute((batch) -> {
                        // These are the IDs of the whole batch, used for the records-only delete
                        // and for the closing log line.
                        long[] elementIds = batch.stream().map(ZOSElement::getElementId).collect(Collectors.toList()).stream().mapToLong(l -> l).toArray();
                        try {
                            if(purgeElementsFromAllContainerVersions) {
                                // Each element is deleted from the store separately, and only
                                // those that succeed have their rows removed, so elements that
                                // failed keep their records.
                                List<ZOSElement> elements = deleteAllFromDfsAndGetSuccessful(batch);
                                long[] successfulIds = elements.stream().mapToLong(ZOSElement::getElementId).toArray();
                                this.elementRepository.deleteContainerElements(this.container, successfulIds, true);
                                LOG.info(() -> String.format("Total big files deleted: %d", successfulIds.length));
                            }else{
                                // Without the all-versions flag, big files lose only their
                                // repository records and stay in the store.
                                this.elementRepository.deleteContainerElements(this.container, elementIds, false);
                            }
                        } catch (PersistenceException e1) {
                            throw new PurgeElementFailureException("Error while purging big elements", e1);
                        }
                        LOG.info(() -> String.format("Total big files deleted: %d", elementIds.length));
                    });
        } catch (PurgeElementFailureException e) {
            if(e.getCause() instanceof ZOSException){
                throw e;
            }
        }
    }

    protected void deleteNormalElementsFromDFS(List<ZOSElement> elements, ObjectStore dfsStore, String blockId) throws StoreException {
        List<String> filePaths = new ArrayList<>();
        for (ZOSElement element : elements) {
            filePaths.add(element.getObjectNameOnDisk());
        }
        dfsStore.deleteFilesInstantly(filePaths, blockId, true);
    }

    /**
     * An element whose store delete throws a ZOSException is logged as a warning and left out of
     * the result instead of stopping the others.
     */
    protected List<ZOSElement> deleteAllFromDfsAndGetSuccessful(List<ZOSElement> files) {
        return files.stream()
                .filter(entity -> {
                    try {
                        deleteFromDfs(entity);
                        return true;
                    } catch (ZOSException e) {
                        LOG.log(Level.WARNING, e, () -> String.format("Unable to delete element [%d] from DFS", entity.getElementId()));
                        return false;
                    }
                })
                .collect(Collectors.toList());
    }

    private void deleteFromDfs(ZOSElement entity) throws ZOSException {
        // Each big file gets its own store for its block, closed once the delete finishes.
        try (DfsStore dfsStore = DfsStore.getStore(this.container, entity.getBlockId())) {
            // The big file is addressed by its resource ID, used as both the file name and the
            // directory name.
            DfsFile dfsFile = DfsBigFile.builder()
                    .withFileName(entity.getResourceId())
                    .withDirectoryName(entity.getResourceId())
                    .build();
            // The delete is instant and also covers the DR copy.
            DfsFileDeleteParams deleteParams = DfsFileDeleteParams.builder()
                    .withStore(dfsStore)
                    .shouldDeleteInstantly(true)
                    .shouldDeleteFromDr(true)
                    .fromBlockId(entity.getBlockId())
                    .build();
            dfsFile.delete(deleteParams);
        } catch (StoreException e) {
            throw new ZOSException(e);
        }
    }

    /**
     * Big files are moved out of the input list rather than copied, so the caller's list shrinks
     * by their count.
     */
    private List<ZOSElement> filterBigFiles(List<ZOSElement> elements) {
        List<ZOSElement> bigFileObjects = new ArrayList<>();
        Iterator<ZOSElement> iterator = elements.listIterator();
        while (iterator.hasNext()) {
            ZOSElement element = iterator.next();
            if (element.isBigFile()) {
                bigFileObjects.add(element);
                iterator.remove();
            }
        }
        return bigFileObjects;
    }

    protected Map<DfsBlockInfo, List<ZOSElement>> groupNormalFilesByBlockId(List<ZOSElement> elements) {
        Map<DfsBlockInfo, List<ZOSElement>> blockIdObjectMap = new HashMap<>();
        DfsBlockInfo dfsBlockInfo;
        for (ZOSElement element : elements) {
            // A partition ID of 0 means no directory; otherwise the directory is the ID as text,
            // e.g. block "b1" with partition 3 gives directory "3".
            dfsBlockInfo = element.getPartitionId() != 0 ? DfsBlockInfo.builder().setBlockId(element.getBlockId()).setDirectory(String.valueOf(element.getPartitionId())).build() : DfsBlockInfo.builder().setBlockId(element.getBlockId()).build();
            // Elements whose block info values are equal in HashMap terms share one list, and that
            // list is created on first use.
            blockIdObjectMap.computeIfAbsent(dfsBlockInfo, key -> new ArrayList<>()).add(element);
        }
        return blockIdObjectMap;
    }
    /**
     * Returns normally only for a BLOCK_NOT_AVAILABLE StoreException, so the caller treats that
     * block as skipped; every other exception is wrapped in a ZOSException.
     */
    public void wrapAndThrowException(DfsBlockInfo dfsBlockInfo, Exception e) throws ZOSException {
        if(e instanceof StoreException) {
            StoreException exception = (StoreException) e;
            if(exception.getErrorType() == StoreException.ErrorType.BLOCK_NOT_AVAILABLE) {
                LOG.warning(String.format("block [%s] with partition [%s] is unavailable. cleanup of " +
                                "this block is being skipped", dfsBlockInfo.getBlockId(), dfsBlockInfo.getDirectory()));
                return;
            }
        }
        throw new ZOSException(e);
    }

}
