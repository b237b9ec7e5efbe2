/*
 * Stores one metadata string per object id in the ObjectUserMetaData table and copies it to and
 * from ObjectUserMetaDataTrash. The single-object add, get, update and delete methods go through
 * the DataAccess API with a criteria on ZOS_OBJECT_ID. The trash copies build a SelectQuery over
 * the two metadata columns, render it to SQL with RelationalAPI and prefix it with an INSERT INTO
 * column list. Each copy therefore runs as a single INSERT ... SELECT inside the database. Stored
 * values are read back as byte streams and decoded with the platform default charset.
 */
package com.zoho.zos.commons.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.conf.Configuration;
import com.zoho.dfs.commons.util.Streams;
import com.zoho.zos.commons.entity.DBVendor;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.ObjectMetadataRepository;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.sdk.schema.Tables;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class MickeyObjectMetadataRepository implements ObjectMetadataRepository {


	private static final Logger LOG = Logger.getLogger(MickeyObjectMetadataRepository.class.getName());

	private static final String META_TABLE = "ZOSObjectsMetadata";
	/**
	 * Resolved once at class load from the sas.dbserver.name setting; it decides how the INSERT
	 * column lists are qualified.
	 */
	private static final DBVendor DB_VENDOR = DBVendor.lookup(Configuration.getString("sas.dbserver.name"));

	@Override
	public void add(final long objectId, final String metaObject) throws PersistenceException {

		// The value is written as given; get and findMetadataOfObjects later read it back as a
		// byte stream.
		DataObject dataObject = new WritableDataObject();
		Row row = new Row("ObjectUserMetaData");
		row.set("ZOS_OBJECT_ID", objectId);
		row.set("META_VALUE", metaObject);
		try {
		    dataObject.addRow(row);
		    DataAccess.add(dataObject);
			LOG.info("metadata added successfully for object " + objectId);
		} catch (DataAccessException e) {
			throw new PersistenceException(e);
		}

	}

	@Override
	public String get(final long objectId) throws PersistenceException {

        SelectQuery selectQuery = prepareSelectQuery();
        selectQuery.setCriteria(getIdMatchesCriteria(objectId));

		try {
			DataObject dataObject = DataAccess.get(selectQuery);
			// An id with no row yields null instead of an exception.
			if (dataObject.isEmpty()) { 
				return null;
			}
			// Only the first row is read, so if several rows share the id the rest are ignored.
			Row row = dataObject.getFirstRow("ObjectUserMetaData");
			ByteArrayInputStream inputStream = (ByteArrayInputStream) row.get("META_VALUE");
			// Decoded with the JVM default charset, so the text read back depends on the platform
			// running the code.
			return Streams.readText(inputStream, Charset.defaultCharset());
		} catch (DataAccessException | IOException e) {
			throw new PersistenceException(e);
		}

	}

	@Override
	public void update(final long objectId, final String metaObject) throws PersistenceException {

        UpdateQuery updateQuery = new UpdateQueryImpl("ObjectUserMetaData");
        updateQuery.setUpdateColumn("META_VALUE", metaObject);
        // Only rows already present for the id change; an id with no row gets nothing inserted.
        updateQuery.setCriteria(getIdMatchesCriteria(objectId));

        try {
            DataAccess.update(updateQuery);
            LOG.info("metadata updated successfully for object " + objectId);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
	}

	@Override
	public void delete(final long objectId) throws PersistenceException {

        DeleteQuery deleteQuery = new DeleteQueryImpl("ObjectUserMetaData");
        deleteQuery.setCriteria(getIdMatchesCriteria(objectId));

        try {
            DataAccess.delete(deleteQuery);
            LOG.info("Previously attached metadata deleted for " + objectId);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
	}

	/**
	 * Copy data to trash by criteria
	 *
	 * @param criteria the criteria
	 * @param join     join
	 * @throws PersistenceException exception
	 */
	private void copyToTrashByCriteria(final Criteria criteria, final Join join) throws PersistenceException {
		// Passes no sort column or range, so every matching row is copied.
		copyToTrashByCriteria(criteria, join, null, null);
	}

	/**
	 * copy to trash by criteria, sort column and range
	 *
	 * @param criteria the criteria
	 * @param join     join
	 * @param sortCol  sort column
	 * @param range    range
	 * @throws PersistenceException exception
	 */
	private void copyToTrashByCriteria(final Criteria criteria, final Join join, final SortColumn sortCol, final Range range) throws PersistenceException {

		// INSERT ... SELECT maps columns by position, so this trash column list must line up with
		// the ZOS_OBJECT_ID, META_VALUE order that prepareSelectQuery selects.
		String trashTableColumns = Tables
				.createQualifiedNotation("ObjectUserMetaDataTrash", Tables.ObjectUserMetaDataTrashTable.getColumns(), DB_VENDOR);

		SelectQuery selectQuery = prepareSelectQuery();

		// A non-null join argument only switches the join on; the join actually added comes from
		// prepareJoinOnObjectTable, which criteria on ZOSObjects columns need.
		if (join != null) {
			selectQuery.addJoin(prepareJoinOnObjectTable());
		}

		if (sortCol != null) {
			selectQuery.addSortColumn(sortCol);
		}

		if (range != null) {
			selectQuery.setRange(range);
		}

		selectQuery.setCriteria(criteria);

		try (Connection connection = RelationalAPI.getInstance().getConnection()) {

			// The select is rendered to SQL by RelationalAPI and run on a connection that
			// try-with-resources closes. SQL and query-building failures both become
			// PersistenceException.
			String rawQuery =
					"INSERT INTO " + "ObjectUserMetaDataTrash" + " " + "(" + trashTableColumns + ") " + RelationalAPI.getInstance()
							.getSelectSQL(selectQuery);

			RelationalAPI.getInstance().execute(connection, rawQuery);

		} catch (SQLException | QueryConstructionException e) {
			throw new PersistenceException(e);
		}
	}

	@Override
	public void copyAllToTrashByObjectId(final long[] objectIds) throws PersistenceException {
		// No join is passed because the ids are matched on the metadata table itself.
		Criteria allIdsMatch = new Criteria(
				Column.getColumn("ObjectUserMetaData", "ZOS_OBJECT_ID"), objectIds, 8);

		copyToTrashByCriteria(allIdsMatch, null);
	}

	@Override
	public void copyAllInBucketToTrash(final ZOSBucket bucket) throws PersistenceException {

		// The bucket name is a ZOSObjects column, so this copy needs the join to that table.
		Criteria bucketNameMatches = new Criteria(Column.getColumn("ZOSObjects", "BUCKET_NAME"), bucket.getName(),
				0, false);
		copyToTrashByCriteria(bucketNameMatches, prepareJoinOnObjectTable());
	}

	@Override public void copyAllObjectsMetadataToTrash(final ZOSBucket bucket, final long[] objectIdArray) throws PersistenceException {

		// Both filters use ZOSObjects columns, the bucket name and the given id array, so the join
		// is required here too.
		Criteria criteria = new Criteria(new Column("ZOSObjects", "BUCKET_NAME"), bucket.getName(),
				0, false)
				.and(new Criteria(Column.getColumn("ZOSObjects", "ZOS_OBJECT_ID"), objectIdArray, 8));

		copyToTrashByCriteria(criteria, prepareJoinOnObjectTable());
	}

	@Override
	public void undoTrashAll(final long[] objectIds) throws PersistenceException {

		// Reverse of the trash copy: rows for the ids are selected from the trash table and
		// inserted back into ObjectUserMetaData with positionally matched columns. This method
		// leaves the trash rows in place.
		String metadataTableColumns = Tables.createQualifiedNotation("ObjectUserMetaData", Tables.ObjectUserMetaDataTable.getColumns(), DB_VENDOR);

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ObjectUserMetaDataTrash"));
		selectQuery.addSelectColumn(Column.getColumn("ObjectUserMetaDataTrash", "ZOS_OBJECT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ObjectUserMetaDataTrash", "META_VALUE"));

		Criteria allIdsMatch = new Criteria(
				Column.getColumn("ObjectUserMetaDataTrash", "ZOS_OBJECT_ID"), objectIds, 8);

		selectQuery.setCriteria(allIdsMatch);

		try (Connection connection = RelationalAPI.getInstance().getConnection()) {
			String rawQuery =
					"INSERT INTO `" + "ObjectUserMetaData" + "` " + "(" + metadataTableColumns + ") " + RelationalAPI.getInstance()
							.getSelectSQL(selectQuery);

			RelationalAPI.getInstance().execute(connection, rawQuery);
		} catch (SQLException | QueryConstructionException e) {
			throw new PersistenceException(e);
		}
	}

	@Override
	public Map<Long, String> findMetadataOfObjects(final List<ZOSObject> objects) throws PersistenceException {

		long[] objectIds = objects.stream()
				.map(ZOSObject::getId)
				.collect(Collectors.toList())
				.stream()
				.mapToLong(l -> l)
				.toArray();
		// Objects without stored metadata get no entry, so callers must expect missing keys; an
		// empty result returns the empty map.
		Map<Long, String> metadataMap = new HashMap<>();

		SelectQuery selectQuery = prepareSelectQuery();

		Criteria criteria = new Criteria(
				Column.getColumn("ObjectUserMetaData", "ZOS_OBJECT_ID"), objectIds, 8);
		selectQuery.setCriteria(criteria);

		try {
			DataObject dataObject = DataAccess.get(selectQuery);
			if (dataObject.isEmpty()) {
				return metadataMap;
			}
			Iterator<Row> iterator = dataObject.getRows("ObjectUserMetaData");
			while (iterator.hasNext()) {
				Row row = iterator.next();
				ByteArrayInputStream inputStream = (ByteArrayInputStream) row.get("META_VALUE");

				String metaValue =
						Streams.readText(inputStream, Charset.defaultCharset());
				// If two rows share an id, the later one overwrites the earlier one in the map.
				metadataMap.put(row.getLong("ZOS_OBJECT_ID"), metaValue);
			}

			return metadataMap;

		} catch (DataAccessException | IOException e) {
			throw new PersistenceException(e);
		}
	}

	/**
	 * to prepare basic select query
	 *
	 * @return selectQuery
	 */
	private SelectQuery prepareSelectQuery() {

		// These two columns, in this order, are what every trash copy inserts positionally into
		// the trash table.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ObjectUserMetaData"));

		selectQuery.addSelectColumn(Column.getColumn("ObjectUserMetaData", "ZOS_OBJECT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ObjectUserMetaData", "META_VALUE"));

		return selectQuery;
	}

	/**
	 * to prepare join statement on ZOSObjects table
	 *
	 * @return join
	 */
	private Join prepareJoinOnObjectTable() {

		// Links metadata rows to ZOSObjects through their ZOS_OBJECT_ID columns, so criteria can
		// filter metadata by object fields such as BUCKET_NAME.
		Join join = new Join(Table.getTable("ObjectUserMetaData"), Table.getTable("ZOSObjects"), new Criteria(
				Column.getColumn("ObjectUserMetaData", "ZOS_OBJECT_ID"),
				Column.getColumn("ZOSObjects", "ZOS_OBJECT_ID"), 0), 2);

		return join;
	}

	/**
	 * to get criteria for match with objectId column
	 *
	 * @param objectId objectId on which criteria needs to be prepared
	 *
	 * @return criteria
	 */
	private Criteria getIdMatchesCriteria(final long objectId) {
		// Shared by get, update and delete, so all three act on the same rows for a given id.
		return new Criteria(Column.getColumn("ObjectUserMetaData", "ZOS_OBJECT_ID"), objectId, 0);
	}
}
