/*
 * Stores per-container metadata as one row per key in ZOSContainersMetadata and reads it back as a
 * JSONObject whose values are all strings. add writes each JSON key as a row tied to the container
 * id, getAll selects rows by that id and rebuilds the object, and removeAll deletes them. update
 * depends on call order: it deletes every existing row before adding the new set, so keys missing
 * from the new JSON are gone afterwards. removeAllByContainerName first resolves a container and
 * bucket name to every matching CONTAINER_ID in ZOSContainers, then clears metadata for each id.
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

/**
 * Implementation of ContainerMetadataRepository with Table
 * {@link MetaTable} to store in Mickey.
 *
 *
 */
public class MickeyContainerMetadataRepository implements ContainerMetadataRepository {
    private static final Logger LOG = Logger.getLogger(MickeyContainerMetadataRepository.class.getName());

    /**
     * Persistence table variables.
     *
     */
    private static class MetaTable {
        /**
         * Column and table names of the metadata table; add never sets MID, and only getAll
         * selects it.
         */
        private static final String MID = "MID"; // No i18n
        private static final String NAME = "ZOSContainersMetadata"; // No i18n
        private static final String CONTAINER_ID = "CONTAINER_ID"; // No i18n
        private static final String META_KEY = "META_KEY"; // No i18n
        private static final String META_VALUE = "META_VALUE"; // No i18n
    }

    /**
     * Persistence table variables.
     *
     */
    private static class ContainersTable {
        /**
         * Used only by getAllContainerIds to find container ids by container name and bucket name.
         */
        private static final String NAME = "ZOSContainers"; // No i18n
        private static final String CONTAINER_ID = "CONTAINER_ID"; // No i18n
        private static final String CONTAINER_NAME = "CONTAINER_NAME"; // No i18n
        private static final String BUCKET_NAME = "BUCKET_NAME"; // No i18n
    }

    @Override
    public void add(long containerId, JSONObject metadata) throws PersistenceException {
        // A null map does nothing, so update with null leaves the container with no metadata
        // because removeAll has already run.
        if (metadata == null) {
            return;
        }
        // All rows are collected into one DataObject and written by a single DataAccess.add call
        // after the loop, instead of one write per key.
        DataObject dataObject = new WritableDataObject();
        try {
            String metaKey;
            for (Object keyObj : metadata.keySet()) {
                metaKey = (String) keyObj;
                Row row = new Row(MetaTable.NAME);
                row.set(MetaTable.CONTAINER_ID, containerId);
                row.set(MetaTable.META_KEY, metaKey);
                // Every value is stored in its string form, so types are lost: {"size": 5} is
                // stored as "5", and getAll returns it as the string "5".
                row.set(MetaTable.META_VALUE, String.valueOf(metadata.get(metaKey)));

                dataObject.addRow(row);
            }
            DataAccess.add(dataObject);
            LOG.log(Level.INFO, "Metadata stored successfully for container {0}", containerId); // No i18n
        } catch (DataAccessException e) {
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

        // Restricts the select to rows for this containerId, using comparator code 0 like every
        // criteria in this class.
        Criteria criteria = new Criteria(new Column(MetaTable.NAME, MetaTable.CONTAINER_ID), containerId,
                0);
        query.setCriteria(criteria);

        try {
            DataObject dataObject = DataAccess.get(query);
            // No rows gives null, not an empty JSONObject, so callers must check for null.
            if (dataObject.isEmpty()) {
                return null;
            }
            JSONObject metadata = new JSONObject();
            Iterator<Row> rows = dataObject.getRows(MetaTable.NAME);
            Row row;
            String key;
            String value;
            while (rows.hasNext()) {
                row = rows.next();
                key = row.get(MetaTable.META_KEY).toString();
                value = row.get(MetaTable.META_VALUE).toString();
                // If more than one row has the same key, put keeps the value of the last row read.
                metadata.put(key, value);
            }
            return metadata;
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public void removeAll(long containerId) throws PersistenceException {
        DeleteQuery deleteQuery = new DeleteQueryImpl(MetaTable.NAME);
        Criteria criteria = new Criteria(new Column(MetaTable.NAME, MetaTable.CONTAINER_ID), containerId,
                0);
        deleteQuery.setCriteria(criteria);
        try {
            DataAccess.delete(deleteQuery);
            LOG.log(Level.INFO, "Previously stored meta deleted for container {0}", containerId); // No i18n
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public void update(long containerId, JSONObject metadata) throws PersistenceException {
        // Removal must come first; adding first would leave old and new rows for the same key side
        // by side, and getAll would then keep whichever row it read last.
        removeAll(containerId);
        add(containerId, metadata);
    }
    
    @Override
    public void removeAllByContainerName(String containerName, String bucketName) throws PersistenceException {
    	Set<Long> allContainerIds = getAllContainerIds(containerName, bucketName);
    	// An unknown container or bucket name gives an empty set, so nothing is deleted and no
    	// error is raised.
    	for(Long containerId:allContainerIds) {
    		removeAll(containerId);
    	}
    }
    
    private Set<Long> getAllContainerIds(String containerName, String bucketName)throws PersistenceException {
    	SelectQuery containerVersionsQuery = new SelectQueryImpl(new Table(ContainersTable.NAME));
    	containerVersionsQuery.addSelectColumn(new Column(ContainersTable.NAME, ContainersTable.CONTAINER_ID));

    	Criteria containerNameMatches = new Criteria(new Column(ContainersTable.NAME, ContainersTable.CONTAINER_NAME),
    			containerName, 0);
    	Criteria bucketNameMatches = new Criteria(new Column(ContainersTable.NAME, ContainersTable.BUCKET_NAME),
    			bucketName, 0);
    	// Both names must match, so a container with the same name in another bucket is left
    	// alone.
    	containerVersionsQuery.setCriteria(containerNameMatches.and(bucketNameMatches));
    	try {
    		DataObject dataObject = DataAccess.get(containerVersionsQuery);
    		Iterator<Row> rows;
    		// A Set collapses repeated ids, so removeAll runs once per distinct container id.
    		Set<Long> containerIds = new HashSet<Long>();
    		Row row;
    		if (dataObject.isEmpty()) {
    			return containerIds;
    		}
    		rows = dataObject.getRows(ContainersTable.NAME);
    		while (rows.hasNext()) {
    			row = rows.next();
    			// The cast requires the CONTAINER_ID column to come back as a Long.
    			containerIds.add((Long)row.get(ContainersTable.CONTAINER_ID));
    		}
    		return containerIds;
    	} catch (DataAccessException e) {
    		throw new PersistenceException(e);
    	}
    }
}
