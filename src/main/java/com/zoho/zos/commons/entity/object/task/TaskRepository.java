/*
 * Persistence contract for task records keyed by a long id; each method reports storage failures
 * as PersistenceException.
 */
package com.zoho.zos.commons.entity.object.task;

import com.zoho.zos.commons.exceptions.PersistenceException;

import java.util.Optional;

public interface TaskRepository {
    TaskEntity save(TaskEntity abstractTask) throws PersistenceException;

    Optional<TaskEntity> findById(long id) throws PersistenceException;

    TaskEntity updateById(TaskEntity abstractTaskEntity) throws PersistenceException;

    void deleteById(long id) throws PersistenceException;

}
