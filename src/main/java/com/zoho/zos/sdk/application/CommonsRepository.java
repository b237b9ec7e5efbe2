/*
 * Storage for StratusClientTask records: add one, list them all, or remove those matching a task,
 * with each operation reporting failure as RepositoryException.
 */
package com.zoho.zos.sdk.application;

import com.zoho.zos.commons.persistence.RepositoryException;

import java.util.List;

public interface CommonsRepository {

  void addTask(StratusClientTask stratusClientTask) throws RepositoryException;

  List<StratusClientTask> getAllTasks() throws RepositoryException;

  void removeTask(StratusClientTask stratusClientTask) throws RepositoryException;
}
