/*
 * Contract for task operations that pair a persisted task record with a JSON payload held in
 * content storage under the task's bucket.
 */
package com.zoho.zos.commons.entity.object.task;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.exceptions.BeanLookupException;
import com.zoho.zos.commons.exceptions.ContentStorageException;
import com.zoho.zos.commons.exceptions.PersistenceException;

public interface TaskService {
    TaskEntity addTask(ZOSBucket bucket, byte[] taskJSON, TaskEntity taskEntity) throws PersistenceException;

    byte[] getTaskJSON(long taskId) throws ContentStorageException, PersistenceException;

    void updateTask(TaskEntity task) throws Exception;

    /**
     * Removes both the stored JSON and the record.
     */
    void deleteTask(TaskEntity task) throws ContentStorageException, BeanLookupException, PersistenceException;

}
