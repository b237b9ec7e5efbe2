/*
 * Stores container metadata as key/value rows in the ZOSContainersMetadata table, one row per JSON
 * key, through the DataAccess persistence API. add writes the rows, getAll rebuilds a JSONObject
 * of string values from them, removeAll deletes them by container id, and update runs removeAll
 * and then add. removeAllByContainerName first collects every ZOSContainers id matching a
 * container name and bucket name, then clears the metadata for each one. Each DataAccessException
 * is rethrown as PersistenceException.
 */
package com.zoho.zos.commons.persistence;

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
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.zos.commons.entity.container.ContainerMetadataRepository;
import com.zoho.zos.commons.exceptions.PersistenceException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MickeyContainerMetadataRepository implements ContainerMetadataRepository {

    private static final Logger LOG = Logger.getLogger(MickeyContainerMetadataRepository.class.getName());

    /**
     * Table and column names for the metadata rows, which hold one row per key per container.
     */
    private static class MetaTable {
        private static final String MID = "MID";
        private static final String NAME = "ZOSContainersMetadata";
        private static final String CONTAINER_ID = "CONTAINER_ID";
        private static final String META_KEY = "META_KEY";
        private static final String META_VALUE = "META_VALUE";
    }

    /**
     * Only the columns needed to map a container name and bucket name to container ids.
     */
    private static class ContainersTable {
        private static final String NAME = "ZOSContainers";
        private static final String CONTAINER_ID = "CONTAINER_ID";
        private static final String CONTAINER_NAME = "CONTAINER_NAME";
        private static final String BUCKET_NAME = "BUCKET_NAME";
    }

    @Override
    public void add(long containerId, JSONObject metadata) throws PersistenceException {
        // A null map is a no-op, and no rows are written.
        if(metadata == null){
            return;
        }
        DataObject dataObject = new WritableDataObject();
        try
        {
            Row row;
            for(String key : metadata.keySet()){
                row = new Row(MetaTable.NAME);
                row.set(MetaTable.CONTAINER_ID, containerId);
                row.set(MetaTable.META_KEY, key);
                // Each value is stored as its String.valueOf text, so the number 5 or a nested
                // object comes back from getAll as "5" or as its JSON text.
                row.set(MetaTable.META_VALUE, String.valueOf(metadata.get(key)));
                dataObject.addRow(row);
            }
            // All keys are inserted through a single DataAccess.add call on one DataObject.
            DataAccess.add(dataObject);
            LOG.log(Level.INFO, "Metadata stored successfully for container {0}", containerId);
        }
        catch (DataAccessException e)
        {
            throw new PersistenceException(e);
        }
    }

    @Override
    public JSONObject getAll(long containerId) throws PersistenceException {
        SelectQuery query = new SelectQueryImpl(new Table(MetaTable.NAME));
        query.addSelectColumn(new Column(MetaTable.NAME, MetaTable.MID));
        query.addSelectColumn(new Column(MetaTable.NAME, MetaTable.CONTAINER_ID));
        query.addSelectColumn(new Column(MetaTable.NAME, MetaTable.META_KEY));
        query.addSelectColumn(new Column(MetaTable.NAME, MetaTable.META_VALUE));
        Criteria criteria = new Criteria(new Column(MetaTable.NAME, MetaTable.CONTAINER_ID),
                containerId, 0);
        query.setCriteria(criteria);
        try {
            DataObject dataObject = DataAccess.get(query);
            // No rows gives null rather than an empty JSONObject, so callers must handle null.
            if (dataObject.isEmpty()) {
                return null;
            }
            JSONObject metadata = new JSONObject();
            String key, value;
            Iterator<Row> rows = dataObject.getRows(MetaTable.NAME);
            Row row;
            while(rows.hasNext()) {
                row = rows.next();
                key = row.get(MetaTable.META_KEY).toString();
                value = row.get(MetaTable.META_VALUE).toString();
                // Keys and values are read back as strings; if a key had several rows, the last
                // one read is the one put.
                metadata.put(key, value);
            }
            return metadata;
        } catch (DataAccessException exc) {
            throw new PersistenceException(exc);
        }
    }

    @Override
    public void removeAll(long containerId) throws PersistenceException
    {
        DeleteQuery deleteQuery = new DeleteQueryImpl(MetaTable.NAME);
        Criteria criteria = new Criteria(new Column(MetaTable.NAME, MetaTable.CONTAINER_ID),
                containerId, 0);
        deleteQuery.setCriteria(criteria);
        try
        {
            DataAccess.delete(deleteQuery);
            LOG.log(Level.INFO, "Previously stored meta deleted for container {0}", containerId);
        }
        catch (DataAccessException e)
        {
            throw new PersistenceException(e);
        }
    }

    @Override
    public void update(long containerId, JSONObject metadata) throws PersistenceException {
        // Deleting first makes the new map replace the old one entirely, so keys missing from the
        // new metadata do not survive. With null metadata, update becomes a plain delete.
        removeAll(containerId);
        add(containerId, metadata);
    }

    @Override
    public void removeAllByContainerName(String containerName, String bucketName) throws PersistenceException {
        // A name and bucket pair can match several container ids. Metadata is cleared with one
        // delete per id, and an empty set does nothing.
        Set<Long> allContainerIds = getAllContainerIds(containerName, bucketName);
        for (Long containerId : allContainerIds) {
            removeAll(containerId);
        }
    }

    private Set<Long> getAllContainerIds(String containerName, String bucketName) throws PersistenceException{
        SelectQuery containerVersionsQuery = new SelectQueryImpl(new Table(ContainersTable.NAME));
        containerVersionsQuery.addSelectColumn(new Column(ContainersTable.NAME, ContainersTable.CONTAINER_ID));
        Criteria containerNameMatches = new Criteria(new Column(ContainersTable.NAME, ContainersTable.CONTAINER_NAME),
                containerName, 0, false);
        Criteria bucketNameMatches = new Criteria(new Column(ContainersTable.NAME, ContainersTable.BUCKET_NAME),
                bucketName, 0, false);
        // Both criteria must hold, so only containers with that name in that bucket match.
        containerVersionsQuery.setCriteria(containerNameMatches.and(bucketNameMatches));
        try {
            DataObject dataObject = DataAccess.get(containerVersionsQuery);
            Set<Long> containerIds = new HashSet<>();
            if(dataObject.isEmpty()){
                return containerIds;
            }
            Iterator<Row> rows = dataObject.getRows(ContainersTable.NAME);
            Row row;
            while(rows.hasNext()){
                row = rows.next();
                // The column value is cast directly to Long.
                containerIds.add((Long)row.get(ContainersTable.CONTAINER_ID));
            }
            return containerIds;
        } catch (DataAccessException exc) {
            throw new PersistenceException(exc);
        }
    }
}
