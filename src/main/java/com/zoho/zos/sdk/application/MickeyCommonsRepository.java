/*
 * Keeps StratusClientTask records in the TasksBackup table of the commons schema from
 * ClientPersistenceUtil. addTask writes one row of task type value and entity id, and getAllTasks
 * reads every row back into tasks along with their TASK_ID. removeTask deletes rows by type and
 * entity id, so duplicates of the same pair are removed together. Schema lookup and data access
 * failures are wrapped in RepositoryException.
 */
package com.zoho.zos.sdk.application;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.zos.commons.exceptions.SchemaLookupException;
import com.zoho.zos.commons.persistence.RepositoryException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class MickeyCommonsRepository implements CommonsRepository {

  private static final String TASKS_TABLE = "TasksBackup";
  private static final Logger LOG = Logger.getLogger(MickeyCommonsRepository.class.getName());

  /**
   * The task's type and entity id are read before the schema lookup, so a null task throws
   * NullPointerException, which is not wrapped.
   */
  @Override
  public void addTask(StratusClientTask stratusClientTask) throws RepositoryException {
    try {
      DataObject dataObject = new WritableDataObject();
      Row row = new Row(TASKS_TABLE);
      // Stores the enum's numeric value, which getAllTasks maps back with TaskType.fromValue.
      row.set("TASK_TYPE", stratusClientTask.getTaskType().value());
      row.set("ENTITY_ID", stratusClientTask.getEntityId());
      dataObject.addRow(row);
      Persistence persistence = ClientPersistenceUtil.getCommonsDB();
      persistence.add(dataObject);
      Long l = (Long) row.get("TASK_ID");
    } catch (SchemaLookupException | DataAccessException e) {
      throw new RepositoryException(e);
    }
  }

  @Override
  public List<StratusClientTask> getAllTasks() throws RepositoryException {
    try {
      // Stays null when the table has no rows, so callers get null rather than an empty list.
      List<StratusClientTask> clientTasks = null;
      SelectQuery query = new SelectQueryImpl(new Table(TASKS_TABLE));
      query.addSelectColumn(new Column(TASKS_TABLE, "TASK_ID"));
      query.addSelectColumn(new Column(TASKS_TABLE, "TASK_TYPE"));
      query.addSelectColumn(new Column(TASKS_TABLE, "ENTITY_ID"));

      // Reads through the commons Persistence that addTask and removeTask write to.
      Persistence persistence = ClientPersistenceUtil.getCommonsDB();
      // The query has no criteria, so every row of the table comes back.
      DataObject dataObject = persistence.get(query);
      if (dataObject != null && !dataObject.isEmpty()) {
        Iterator<Row> iterator = dataObject.getRows(TASKS_TABLE);
        clientTasks = new ArrayList<>();

        while (iterator.hasNext()) {
          Row row = iterator.next();
          // The casts expect TASK_ID as Long, TASK_TYPE as Integer and ENTITY_ID as String; any
          // other type throws ClassCastException.
          StratusClientTask.Builder builder = StratusClientTask.newBuilder()
              .taskId((Long) row.get("TASK_ID"))
              .taskType(StratusClientTask.TaskType.fromValue((Integer)row.get("TASK_TYPE")))
              .entityId((String)row.get("ENTITY_ID"));
          clientTasks.add(builder.build());
        }
      }
      return clientTasks;
    } catch (SchemaLookupException | DataAccessException e) {
      throw new RepositoryException(e);
    }
  }

  @Override
  public void removeTask(StratusClientTask stratusClientTask) throws RepositoryException {
    try {
      DeleteQuery deleteQuery = new DeleteQueryImpl(TASKS_TABLE);
      // comparator 0: equality match
      Criteria taskTypeCriteria = new Criteria(new Column(TASKS_TABLE, "TASK_TYPE"),
          stratusClientTask.getTaskType().value(), 0);
      Criteria entityIdCriteria = new Criteria(new Column(TASKS_TABLE, "ENTITY_ID"),
          stratusClientTask.getEntityId(), 0);
      // Both criteria are ANDed, so a row is deleted only when type and entity id both match;
      // TASK_ID is ignored, and every row with that pair is removed.
      Criteria criteria = taskTypeCriteria.and(entityIdCriteria);
      deleteQuery.setCriteria(criteria);
      Persistence persistence = ClientPersistenceUtil.getCommonsDB();
      persistence.delete(deleteQuery);
    } catch (SchemaLookupException | DataAccessException e) {
      throw new RepositoryException(e);
    }
  }
}
