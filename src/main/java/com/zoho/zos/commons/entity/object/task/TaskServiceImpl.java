/*
 * Coordinates task storage across two places: the JSON payload goes to ContentStorage under the
 * bucket GUID and the configured service id, and the task record goes to the repository. addTask
 * writes the file first, then fills the entity's file, block and bucket fields and saves it, and
 * it removes the file again if saving fails. getTaskJSON and deleteTask use the record's
 * bucketGuid, taskFileGuid and blockId to find the file, so those three values must stay as
 * addTask wrote them. Collaborators are resolved once from ComponentRegistry in the constructor.
 */
package com.zoho.zos.commons.entity.object.task;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.exceptions.ContentStorageException;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.commons.service.ContentStorage;
import com.zoho.zos.commons.service.UIDService;
import com.zoho.zos.sdk.application.ComponentRegistry;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskServiceImpl implements TaskService {
    private static final Logger LOG = Logger.getLogger(TaskServiceImpl.class.getName());
    private final TaskRepository taskRepository;
    private final ConfigurationService configurationService;

    public TaskServiceImpl() {
        this.taskRepository = ComponentRegistry.resolve(TaskRepository.class);
        this.configurationService = ComponentRegistry.resolve(ConfigurationService.class);
    }

    @Override
    public TaskEntity addTask(ZOSBucket bucket, byte[] taskJSON, TaskEntity taskEntity)
            throws PersistenceException {
        // Stays null if the JSON write fails, which tells the catch block there is no file to
        // remove.
        TaskEntity newTask = null;
        try {
            newTask = storeTaskJSON(bucket, taskJSON, taskEntity);
            newTask.setBucketId(bucket.getId());
            newTask.setBucketGuid(bucket.getGuid());
            return taskRepository.save(newTask);
        } catch (Exception e) {
            // Nothing was stored if the JSON write itself failed
            if (newTask != null) {
                // Removal of the written file is best-effort: its own failures are only logged, so
                // the original exception is what reaches the caller, wrapped in
                // PersistenceException.
                silentCleanup(newTask, bucket);
            }
            throw new PersistenceException(e);
        }
    }

    @Override
    public byte[] getTaskJSON(long id) throws ContentStorageException, PersistenceException {
        // Optional.get throws NoSuchElementException when no record has this id, and that
        // exception is neither declared nor wrapped.
        TaskEntity abstractTaskEntity = this.taskRepository.findById(id).get();
        return this.readFileOnDisk(abstractTaskEntity.getBucketGuid(), abstractTaskEntity.getTaskFileGuid(), abstractTaskEntity.getBlockId());
    }

    @Override
    public void updateTask(TaskEntity task) throws Exception {
        taskRepository.updateById(task);
    }

    @Override
    public void deleteTask(TaskEntity task) throws ContentStorageException, PersistenceException {
        // The file is removed before the record, so if removal throws, the record is left in
        // place.
        this.removeFileOnDisk(task.getBucketGuid(), task.getTaskFileGuid(), task.getBlockId());
        LOG.info(String.format("Task JSON file removed for this [%s] taskId", task.getId()));
        TaskRepository abstractTaskRepository = new TaskRepositoryImpl();
        abstractTaskRepository.deleteById(task.getId());
    }

    private byte[] readFileOnDisk(String dfsUserId, String resourceId, String filePathRef) throws ContentStorageException {
        String serviceId = this.configurationService.getServiceId();
        return ContentStorage.readBytes(dfsUserId, serviceId, resourceId, filePathRef);
    }

    private TaskEntity storeTaskJSON(ZOSBucket bucket, byte[] taskJson,TaskEntity taskEntity) throws ContentStorageException {
        // A fresh monotonic id becomes the file's resource id and is stored as taskFileGuid.
        String fileName = UIDService.monotonicID();
        String blockId = this.writeJSONFile(bucket, taskJson, fileName);
        LOG.info(String.format("Task JSON file %s stored at block %s", fileName, blockId));
        // Mutates and returns the caller's entity rather than a copy.
        taskEntity.setTaskFileGuid(fileName);
        taskEntity.setBlockId(blockId);
        return taskEntity;
    }

    private String writeJSONFile(ZOSBucket bucket, byte[] taskJSON, String resourceId) throws ContentStorageException {
        String dfsUserId = bucket.getGuid();
        String serviceId = this.configurationService.getServiceId();
        try {
            // The returned string is the block id that later reads and removals need.
            return ContentStorage.writeBytes(dfsUserId, serviceId, resourceId, taskJSON);
        } catch (ContentStorageException e) {
            LOG.severe(String.format("DFS write failed to %s/%s/%s", dfsUserId, serviceId, resourceId));
            throw e;
        }
    }

    /**
     * Catches every Exception so that cleanup can never replace the error being reported.
     */
    private void silentCleanup(TaskEntity abstractTaskEntity, ZOSBucket bucket) {
        try {
            removeFileOnDisk(bucket.getGuid(), abstractTaskEntity.getTaskFileGuid(), abstractTaskEntity.getBlockId());
            LOG.log(Level.INFO, String.format("Task JSON file %s removed from block %s", abstractTaskEntity.getTaskFileGuid(), abstractTaskEntity.getBlockId()));
        } catch (Exception silent) {
            LOG.log(Level.WARNING, String.format("Removal of Task JSON file %s from block %s failed",
                    abstractTaskEntity.getTaskFileGuid(), abstractTaskEntity.getBlockId()));
        }
    }

    private void removeFileOnDisk(String dfsUserId, String resourceId, String filePathRef) throws ContentStorageException {
        String serviceId = this.configurationService.getServiceId();
        try {
            ContentStorage.remove(dfsUserId, serviceId, resourceId, filePathRef);
        } catch (ContentStorageException e) {
            LOG.log(Level.SEVERE, String.format("unable to remove Task JSON file [%s] from block [%s]", resourceId, filePathRef), e);
            throw e;
        }
    }
}
