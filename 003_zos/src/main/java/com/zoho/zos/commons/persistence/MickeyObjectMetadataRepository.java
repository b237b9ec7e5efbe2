/*
 * Persists one metadata string per object in ObjectUserMetaData, keyed by ZOS_OBJECT_ID; add, get,
 * update and delete all work on that id alone. Each copy-to-trash method builds a criteria and
 * passes it to copyToTrashByCriteria. Most of these criteria filter on the bucket, key or version
 * columns of ZOSObjects. copyToTrashByCriteria turns the metadata select into a single INSERT ...
 * SELECT into ObjectUserMetaDataTrash. Rows are copied, not moved, so the originals stay until
 * delete is called. The database vendor is resolved once when the class loads and shapes the
 * column list of that insert.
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

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * Implementation of {@link ObjectMetadataRepository} with Table
 * ObjectUserMetaData to persist metadata in Mickey.
 *
 */
public class MickeyObjectMetadataRepository implements ObjectMetadataRepository {
	private static final Logger LOG = Logger.getLogger(MickeyObjectMetadataRepository.class.getName());

	private static final String META_TABLE = "ZOSObjectsMetadata"; // No i18n
	/**
	 * Read from configuration once, at class load, and passed to Tables when naming the trash
	 * columns; because the field is static final, a changed setting only takes effect in a new
	 * JVM.
	 */
	private static final DBVendor DB_VENDOR = DBVendor.lookup(Configuration.getString("sas.dbserver.name"));

	@Override
	public void add(long objectId, String metaObject) throws PersistenceException {
		DataObject dataObject = new WritableDataObject();
		Row row = new Row("ObjectUserMetaData");
		row.set("ZOS_OBJECT_ID", objectId);
		// The string is stored as given, but get reads the column back as a byte stream rather
		// than a String.
		row.set("META_VALUE", metaObject);
		try {
			dataObject.addRow(row);
			DataAccess.add(dataObject);
			LOG.info("metadata added successfully for object " + objectId); // No
																			// I18N
		} catch (DataAccessException e) {
			throw new PersistenceException(e);
		}
	}

	@Override
	public String get(long objectId) throws PersistenceException {
		SelectQuery selectQuery = prepareSelectQuery();
		selectQuery.setCriteria(getIdMatchesCriteria(objectId));
		try {
			DataObject dataObject = DataAccess.get(selectQuery);
			if (dataObject.isEmpty()) {
				// No row for the id gives null.
				return null;
			}
			// Only the first row is read if several rows share the id.
			Row row = dataObject.getFirstRow("ObjectUserMetaData");
			ByteArrayInputStream inputStream = (ByteArrayInputStream) row.get("META_VALUE");
			// The column comes back as a ByteArrayInputStream and is decoded with the platform
			// default charset, so the text read back depends on the JVM's charset setting.
			return Streams.readText(inputStream, Charset.defaultCharset());
		} catch (DataAccessException | IOException e) {
			throw new PersistenceException(e);
		}
	}

	@Override
	public void update(long objectId, String metaObject) throws PersistenceException {
		UpdateQuery updateQuery = new UpdateQueryImpl("ObjectUserMetaData");
		updateQuery.setUpdateColumn("META_VALUE", metaObject);
		// Only META_VALUE of existing rows for this id changes; if no row exists, nothing is
		// inserted, unlike add.
		updateQuery.setCriteria(getIdMatchesCriteria(objectId));
		try {
			DataAccess.update(updateQuery);
			LOG.info("metadata updated successfully for object " + objectId); // No
																				// I18N
		} catch (DataAccessException e) {
			throw new PersistenceException(e);
		}
	}

	@Override
	public void delete(long objectId) throws PersistenceException {
		DeleteQuery deleteQuery = new DeleteQueryImpl("ObjectUserMetaData");
		deleteQuery.setCriteria(getIdMatchesCriteria(objectId));
		try {
			DataAccess.delete(deleteQuery);
			LOG.info("Previously attached metadata deleted for " + objectId); // No
																				// I18N
		} catch (DataAccessException e) {
			throw new PersistenceException(e);
		}
	}

	private void copyToTrashByCriteria(Criteria criteria, Join join) throws PersistenceException {
		copyToTrashByCriteria(criteria, join, null, null);
	}

	private void copyToTrashByCriteria(Criteria criteria, Join join, SortColumn sortColumn, Range range)
			throws PersistenceException {
		// The trash column list must match, in count and order, the two columns that
		// prepareSelectQuery selects, because the INSERT maps columns by position.
		String trashTableColumns = Tables.createQualifiedNotation("ObjectUserMetaDataTrash",
				Tables.ObjectUserMetaDataTrashTable.getColumns(), DB_VENDOR);
		SelectQuery selectQuery = prepareSelectQuery();
		// The join argument is only checked for null; a non-null value adds a fresh join from
		// prepareJoinOnObjectTable, which is needed whenever the criteria names ZOSObjects
		// columns.
		if (join != null) {
			selectQuery.addJoin(prepareJoinOnObjectTable());
		}
		if (sortColumn != null) {
			selectQuery.addSortColumn(sortColumn);
		}
		// Only copyLatestVersionToTrash passes a sort and a range; both become part of the
		// generated SELECT.
		if (range != null) {
			selectQuery.setRange(range);
		}
		selectQuery.setCriteria(criteria);
		// The try-with-resources closes the connection after the single statement runs.
		try (Connection connection = RelationalAPI.getInstance().getConnection()) {
			StringBuilder query = new StringBuilder();
			// Builds INSERT INTO ObjectUserMetaDataTrash (columns) followed by the SELECT SQL that
			// RelationalAPI generates, so the copy runs as one database statement.
			query.append("INSERT INTO ").append("ObjectUserMetaDataTrash").append(" ").append("(")
					.append(trashTableColumns).append(") ")
					.append(RelationalAPI.getInstance().getSelectSQL(selectQuery));
			RelationalAPI.getInstance().execute(connection, query.toString());
		} catch (SQLException | QueryConstructionException e) {
			throw new PersistenceException(e);
		}
	}

	@Override
	public void copyAllToTrashByObjectId(LongArrayList objectIds) throws PersistenceException {
		// All ids go into one criteria on ObjectUserMetaData itself (comparator code 8), so no
		// ZOSObjects column is involved and null is passed as the join.
		Criteria allIdsMatch = new Criteria(Column.getColumn("ObjectUserMetaData", "ZOS_OBJECT_ID"), objectIds.toLongArray(), 8);
		copyToTrashByCriteria(allIdsMatch, null);
	}

	@Override
	public void copyToTrash(ZOSObject object) throws PersistenceException {
		String version = object.getVersion();
		// A null version is matched as the literal "NV".
		if (version == null) {
			version = "NV";
		}
		Criteria criteria = new Criteria(new Column("ZOSObjects", "BUCKET_NAME"),
				object.getBucket().getName(), 0)
						.and(new Criteria(new Column("ZOSObjects", "KEY"), object.getKey(),
								0));
		// "*" skips the version filter, so metadata for every version of the key is copied; any
		// other value, including "NV", copies only that version.
		if (!version.equals("*")) {
			Criteria versionMatches = new Criteria(new Column("ZOSObjects", "VERSION"), version,
					0);
			criteria = criteria.and(versionMatches);
		}
		copyToTrashByCriteria(criteria, prepareJoinOnObjectTable());
	}

	@Override
	public void copyLatestVersionToTrash(ZOSObject object) throws PersistenceException {
		// Only ZOSObjects rows whose DELETED_AT is 0 qualify; they are ordered on UPLOADED_AT with
		// the flag false, and Range(0, 1) keeps a single row, so at most one version's metadata is
		// copied.
		Criteria criteria = new Criteria(new Column("ZOSObjects", "BUCKET_NAME"),
				object.getBucket().getName(), 0)
						.and(new Criteria(new Column("ZOSObjects", "KEY"), object.getKey(),
								0))
						.and(new Criteria(new Column("ZOSObjects", "DELETED_AT"), 0,
								0));
		copyToTrashByCriteria(criteria, prepareJoinOnObjectTable(),
				new SortColumn("ZOSObjects", "UPLOADED_AT", false), new Range(0, 1));
	}

	@Override
	public void copyAllInBucketToTrash(ZOSBucket bucket) throws PersistenceException {
		Criteria bucketNameMatches = new Criteria(
				Column.getColumn("ZOSObjects", "BUCKET_NAME"),
				bucket.getName(), 0);
		copyToTrashByCriteria(bucketNameMatches, prepareJoinOnObjectTable());
	}

	@Override
	public void copyAllInBucketToTrashByPrefix(ZOSBucket bucket, String prefix) throws PersistenceException {
		Criteria criteria = new Criteria(new Column("ZOSObjects", "BUCKET_NAME"), bucket.getName(),
				0);
		// A null prefix copies metadata for the whole bucket, as copyAllInBucketToTrash does;
		// otherwise the key is also matched against the prefix with comparator code 10.
		if (prefix != null) {
			criteria = criteria.and(
					new Criteria(new Column("ZOSObjects", "KEY"), prefix, 10));
		}
		copyToTrashByCriteria(criteria, prepareJoinOnObjectTable());
	}

	private SelectQuery prepareSelectQuery() {
		// Selects ZOS_OBJECT_ID and then META_VALUE; the trash insert depends on this order.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ObjectUserMetaData"));
		selectQuery.addSelectColumn(Column.getColumn("ObjectUserMetaData", "ZOS_OBJECT_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ObjectUserMetaData", "META_VALUE"));
		return selectQuery;
	}

	private Join prepareJoinOnObjectTable() {
		// Joins metadata rows to ZOSObjects on ZOS_OBJECT_ID, with join type code 2, so that
		// criteria can filter on bucket, key, version and date columns.
		Join join = new Join(Table.getTable("ObjectUserMetaData"), Table.getTable("ZOSObjects"),
				new Criteria(Column.getColumn("ObjectUserMetaData", "ZOS_OBJECT_ID"),
						Column.getColumn("ZOSObjects", "ZOS_OBJECT_ID"), 0),
				2);
		return join;
	}

	private Criteria getIdMatchesCriteria(long objectId) {
		return new Criteria(Column.getColumn("ObjectUserMetaData", "ZOS_OBJECT_ID"), objectId,
				0);
	}
}
