/*
 * Stores, reads and deletes per-container metadata as key/value rows in the ZOSContainersMetadata
 * table, keyed by CONTAINER_ID. A JSONObject is flattened so that each top-level key becomes one
 * row with its value saved as a string, and reading rebuilds a JSONObject from those rows. Update
 * is a delete followed by an add, so the stored set always matches the latest object. Lookups by
 * container and bucket name first resolve the matching container ids from ZOSContainers and then
 * delete each id's metadata.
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
	 * Table and column names for the metadata table; MID is selected on reads but never copied
	 * into the returned JSON.
	 */
	private static class MetaTable {
		private static final String MID = "MID";
		private static final String NAME = "ZOSContainersMetadata";
		private static final String CONTAINER_ID = "CONTAINER_ID";
		private static final String META_KEY = "META_KEY";
		private static final String META_VALUE = "META_VALUE";
	}
	
	/**
	 * Table and column names for the containers table, used only to turn a container and bucket
	 * name into ids.
	 */
	private static class ContainersTable {
		private static final String NAME = "ZOSContainers";
		private static final String CONTAINER_ID = "CONTAINER_ID";
		private static final String CONTAINER_NAME = "CONTAINER_NAME";
		private static final String BUCKET_NAME = "BUCKET_NAME";
	}
	
	@Override
	public void add(long containerId, JSONObject metadata) throws PersistenceException {
		// A null object writes nothing and throws nothing.
		if(metadata==null) {
			return;
		}
		
		DataObject dobj = new WritableDataObject();
		try {
			for (String key : metadata.keySet()) {
				Row row = new Row(MetaTable.NAME);
				row.set(MetaTable.CONTAINER_ID, containerId);
				row.set(MetaTable.META_KEY, key);
				// String.valueOf turns every value into text, so a number such as 5 is stored as
				// "5" and a nested object as its JSON text.
				row.set(MetaTable.META_VALUE, String.valueOf(metadata.get(key)));
				dobj.addRow(row);
			}
			// All rows for the object are sent in this single add call.
			DataAccess.add(dobj);
			LOG.log(Level.INFO, "Metadata stored successfully for container {0}", containerId);
		} catch (DataAccessException e) {
			throw new PersistenceException(e);
		}
	}

	@Override
	public JSONObject getAll(long containerId) throws PersistenceException {
		SelectQuery sq = new SelectQueryImpl(new Table(MetaTable.NAME));
		sq.addSelectColumn(new Column(MetaTable.NAME, MetaTable.MID));
		sq.addSelectColumn(new Column(MetaTable.NAME, MetaTable.CONTAINER_ID));
		sq.addSelectColumn(new Column(MetaTable.NAME, MetaTable.META_KEY));
		sq.addSelectColumn(new Column(MetaTable.NAME, MetaTable.META_VALUE));
		Criteria idCriteria = new Criteria(new Column(MetaTable.NAME, MetaTable.CONTAINER_ID), containerId,
				0);
		sq.setCriteria(idCriteria);
		try {
			DataObject dobj = DataAccess.get(sq);
			if(dobj.isEmpty()) {
				// Returns null rather than an empty object when the container has no rows, so
				// callers must check for null.
				return null;
			}
			
			JSONObject metadata = new JSONObject();
            Iterator<Row> rows = dobj.getRows(MetaTable.NAME);
            while (rows.hasNext()) {
                Row row = rows.next();
                String key = row.get(MetaTable.META_KEY).toString();
                String value = row.get(MetaTable.META_VALUE).toString();
                // Every value comes back as a string, and if two rows share a key, the later row
                // read overwrites the earlier one.
                metadata.put(key, value);
            }
            return metadata;
		} catch (DataAccessException e) {
			throw new PersistenceException(e);
		}
	}

	@Override
	public void removeAll(long containerId) throws PersistenceException {
		DeleteQuery dq = new DeleteQueryImpl(MetaTable.NAME);
		Criteria idCriteria = new Criteria(new Column(MetaTable.NAME, MetaTable.CONTAINER_ID), containerId,
				0);
		dq.setCriteria(idCriteria);
		try {
			DataAccess.delete(dq);
			LOG.log(Level.INFO, "Previously stored meta deleted for container {0}", containerId);
		} catch (DataAccessException e) {
			throw new PersistenceException(e);
		}
	}

	@Override
	public void update(long containerId, JSONObject metadata) throws PersistenceException {
		// The old rows are deleted first so that keys missing from the new object do not survive;
		// with null metadata, add returns early and the container ends up with no metadata.
		removeAll(containerId);
		add(containerId, metadata);
	}

	@Override
	public void removeAllByContainerName(String containerName, String bucketName) throws PersistenceException {
		// An empty set, when no container matches both names, leaves this loop with nothing to
		// delete.
		Set<Long> ids = getAllContainerIds(containerName, bucketName);
		
		for(Long id : ids) {
			removeAll(id);
		}
	}

	private Set<Long> getAllContainerIds(String containerName, String bucketName) throws PersistenceException {
		SelectQuery sq = new SelectQueryImpl(new Table(ContainersTable.NAME));
		sq.addSelectColumn(new Column(ContainersTable.NAME, ContainersTable.CONTAINER_ID));
		
		Criteria namesCriteria = new Criteria(new Column(ContainersTable.NAME, ContainersTable.CONTAINER_NAME),
				containerName, 0);
		Criteria bName = new Criteria(new Column(ContainersTable.NAME, ContainersTable.BUCKET_NAME), bucketName,
				0);
		// Both names must match, since the two criteria are joined with and.
		sq.setCriteria(namesCriteria.and(bName));
		try {
			DataObject dobj = DataAccess.get(sq);
			final Set<Long> ids=new HashSet<>();
			if(dobj.isEmpty()) {
				return ids;
			}
			
            Iterator<Row> rows = dobj.getRows(ContainersTable.NAME);
            while (rows.hasNext()) {
                Row row = rows.next();
                // The cast assumes the CONTAINER_ID column is returned as a Long.
                ids.add((Long) row.get(ContainersTable.CONTAINER_ID));
            }
            
            return ids;
		} catch (DataAccessException e) {
			throw new PersistenceException(e);
		}
	}
}
