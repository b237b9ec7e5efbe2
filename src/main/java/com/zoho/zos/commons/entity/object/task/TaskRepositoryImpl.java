/*
 * Maps TaskEntity objects to rows of the StratusTasks table through the DataAccess API, giving
 * create, lookup by ST_ID, status update and delete. Writes go through prepareRow and reads go
 * through prepareSelectQuery and buildFromRow, so the column names in those three helpers must
 * stay in step. Every DataAccessException is wrapped in PersistenceException, and the class keeps
 * no state between calls.
 */
package com.zoho.zos.commons.entity.object.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.zos.commons.exceptions.PersistenceException;

import java.util.Optional;

public class TaskRepositoryImpl implements TaskRepository {

    @Override
    public TaskEntity save(TaskEntity abstractTaskEntity) throws PersistenceException {
        DataObject dataObject = new WritableDataObject();
        Row row = prepareRow(abstractTaskEntity);
        try {
            dataObject.addRow(row);
            DataAccess.add(dataObject);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
        // prepareRow never sets ST_ID, so the id read here is whatever the row holds after
        // DataAccess.add has run; the cast assumes a Long, and the passed entity is mutated and
        // returned.
        abstractTaskEntity.setId((Long) row.get("ST_ID"));
        return abstractTaskEntity;
    }

    @Override
    public Optional<TaskEntity> findById(long id) throws PersistenceException {
        SelectQuery selectQuery = prepareSelectQuery();
        selectQuery.setCriteria(new Criteria(Column.getColumn("StratusTasks", "ST_ID"), id, 0));
        try {
            DataObject dataObject = DataAccess.get(selectQuery);
            // A lookup with no matching row gives an empty Optional rather than an exception.
            if (dataObject.isEmpty()) {
                return Optional.empty();
            }
            // Reads the StratusTasks row of the result and converts it; buildFromRow throws if
            // STATUS holds a code that TaskStatus.from does not know.
            TaskEntity abstractTaskEntity = buildFromRow(dataObject.getRow("StratusTasks"));
            return Optional.of(abstractTaskEntity);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public TaskEntity updateById(TaskEntity abstractTaskEntity) throws PersistenceException {
        // Only STATUS is written and every other field of the entity is ignored; a null status
        // throws NullPointerException before any query runs.
        UpdateQuery query = new UpdateQueryImpl("StratusTasks");
        query.setUpdateColumn("STATUS", abstractTaskEntity.getStatus().value());
        // Rows are matched on ST_ID, so the entity must carry the id set by save or findById.
        query.setCriteria(new Criteria(Column.getColumn("StratusTasks", "ST_ID"), abstractTaskEntity.getId(), 0));
        try {
            DataAccess.update(query);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
        return abstractTaskEntity;
    }

    @Override
    public void deleteById(long id) throws PersistenceException {
        DeleteQuery deleteQuery = new DeleteQueryImpl(Table.getTable("StratusTasks"));
        deleteQuery.setCriteria(new Criteria(Column.getColumn("StratusTasks", "ST_ID"), id, 0));
        try {
            DataAccess.delete(deleteQuery);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Copies every field except the id into a new StratusTasks row and stores the status as its
     * int code, so for example PENDING becomes 1.
     */
    private Row prepareRow(TaskEntity abstractTaskEntity) {
        Row row = new Row("StratusTasks");
        row.set("CLASS_NAME", abstractTaskEntity.getClassName());
        row.set("BUCKET_GUID", abstractTaskEntity.getBucketGuid());
        row.set("ZOSB_ID", abstractTaskEntity.getBucketId());
        row.set("TASK_FILE_GUID", abstractTaskEntity.getTaskFileGuid());
        row.set("BLOCK_ID", abstractTaskEntity.getBlockId());
        row.set("STATUS", abstractTaskEntity.getStatus().value());
        return row;
    }

    /**
     * Selects the same seven columns that buildFromRow reads back.
     */
    private SelectQuery prepareSelectQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("StratusTasks"));
        selectQuery.addSelectColumn(Column.getColumn("StratusTasks", "ST_ID"));
        selectQuery.addSelectColumn(Column.getColumn("StratusTasks", "CLASS_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("StratusTasks", "BUCKET_GUID"));
        selectQuery.addSelectColumn(Column.getColumn("StratusTasks", "ZOSB_ID"));
        selectQuery.addSelectColumn(Column.getColumn("StratusTasks", "TASK_FILE_GUID"));
        selectQuery.addSelectColumn(Column.getColumn("StratusTasks", "BLOCK_ID"));
        selectQuery.addSelectColumn(Column.getColumn("StratusTasks", "STATUS"));
        return selectQuery;
    }

    /**
     * Inverse of prepareRow, plus the id. The casts assume ST_ID and ZOSB_ID come back as Long and
     * STATUS as Integer, and a null in any of those three makes unboxing throw
     * NullPointerException.
     */
    private TaskEntity buildFromRow(Row row) {
        TaskEntity abstractTaskEntity = new TaskEntity();
        abstractTaskEntity.setId((Long) row.get("ST_ID"));
        abstractTaskEntity.setClassName((String) row.get("CLASS_NAME"));
        abstractTaskEntity.setBucketGuid((String) row.get("BUCKET_GUID"));
        abstractTaskEntity.setBucketId((Long) row.get("ZOSB_ID"));
        abstractTaskEntity.setTaskFileGuid((String) row.get("TASK_FILE_GUID"));
        abstractTaskEntity.setBlockId((String) row.get("BLOCK_ID"));
        abstractTaskEntity.setStatus(TaskStatus.from((Integer) row.get("STATUS")));
        return abstractTaskEntity;
    }
}
