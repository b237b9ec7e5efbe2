/*
 * Keeps object metadata rows in the ZOSObjects table and moves them through soft deletion, copying
 * into ObjectsTrash, and hard deletion, as an ObjectRepository. Most lookups build a SelectQuery
 * from AND/OR Criteria, fetch a DataObject through DataAccess or a dataspace Persistence, and turn
 * each Row into a ZOSObject with buildObjectFromRow. Counts and scans render the query to SQL with
 * RelationalAPI and read a ResultSet from a SlaveDataSource connection. Soft deletion writes
 * DELETED_AT and sets TTL to 0. Trash copies use INSERT ... SELECT from ZOSObjects, so they must
 * run before the matching deletes. Only static constants are shared.
 */
package com.zoho.zos.commons.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SlaveDataSource;
import com.adventnet.persistence.WritableDataObject;
import com.google.common.collect.Lists;
import com.zoho.conf.Configuration;
import com.zoho.dfs.commons.collect.Tuple;
import com.zoho.stratus.bridge.ObjectVersion;
import com.zoho.stratus.util.Strings;
import com.zoho.zos.commons.CompressionType;
import com.zoho.zos.commons.DfsBlockInfo;
import com.zoho.zos.commons.dfs.entity.DfsBigFile;
import com.zoho.zos.commons.dfs.entity.DfsFile;
import com.zoho.zos.commons.entity.DBVendor;
import com.zoho.zos.commons.entity.PurgeableEntity;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.EncryptionType;
import com.zoho.zos.commons.entity.object.ListObjectsParams;
import com.zoho.zos.commons.entity.object.ObjectExistenceSummary;
import com.zoho.zos.commons.entity.object.ObjectInfo;
import com.zoho.zos.commons.entity.object.ObjectRepository;
import com.zoho.zos.commons.entity.object.VersionSummary;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.entity.object.ZOSObjectSummary;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.exceptions.SchemaLookupException;
import com.zoho.zos.commons.vo.BlockObjectsVO;
import com.zoho.zos.sdk.application.QueryUtils;
import com.zoho.zos.sdk.schema.Tables;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps no per-instance fields: every method builds its own query objects and connections and lets
 * them go before returning. Callers share nothing through an instance beyond the static constants
 * below, so the order of calls matters only where one method reads rows that another writes, such
 * as copying to trash before deleting.
 */
public class MickeyObjectRepository implements ObjectRepository {
  private static final Logger LOG = Logger.getLogger(MickeyObjectRepository.class.getName());

  // Table Constants
  protected static final String ORG_BUCKETS = "ZOSBuckets";
  /**
   * Name of the table holding live and soft-deleted object rows. Every query that is not about the
   * trash uses it, and buildObjectFromRow reads column names of this table.
   */
  protected static final String ORG_OBJECT = "ZOSObjects";
  /**
   * Name of the trash table. Its rows are written by INSERT ... SELECT from ZOSObjects plus one
   * extra deletion-time value, so its columns must line up by position with prepareSelectQuery's
   * columns followed by DEL_AT.
   */
  protected static final String ORG_OBJECT_TRASH = "ObjectsTrash";

  /**
   * Column alias given to the concatenated RESOURCE_ID aggregate in
   * _findDeletedObjectsGroupedByBucketId; the same constant reads the value back from the
   * ResultSet, so both uses must stay the same string.
   */
  private static final String FILES = "FILES";

  // Error Constants
  private static final int ERR_DUP_ENTRY = 1001;

  // Database Server Name
  private static final DBVendor DB_VENDOR = DBVendor.lookup(Configuration.getString("sas.dbserver.name"));

  /**
   * Bean name passed to BeanUtil.lookup to obtain read connections for existence checks, counts
   * and scans. The trash scans also pass the bucket's dataspace id as a second argument, so they
   * read from that dataspace rather than the default one.
   */
  private static final String SLAVE_DATA_SOURCE_NAME = "SlaveDataSource";

  /**
   * Inserts one row built field by field from the object, commits it with DataAccess.add, and then
   * copies ZOS_OBJECT_ID from the row back onto the object. A failure becomes DUPLICATE_ENTRY when
   * the cause is an SQLException whose code equals ERR_DUP_ENTRY. It also becomes DUPLICATE_ENTRY
   * when the cause is not an SQLException and the DataAccessException code is 1062, 23505 or 2627.
   * Any other failure becomes a plain PersistenceException.
   */
  @Override
  public void add(ZOSObject object) throws PersistenceException {
    // Row
    DataObject dataObject = new WritableDataObject();

    // The row targets ZOSObjects, so every column name set below must exist in that table or the
    // add fails.
    Row row = new Row(ORG_OBJECT);
    // The object's id goes into the row; the value read back after the add is what is stored on
    // the object.
    row.set("ZOS_OBJECT_ID", object.getId());
    row.set("ZOSB_ID", object.getBucket().getId());
    row.set("BUCKET_ID", object.getBucket().getBucketId());
    row.set("BUCKET_GUID", object.getBucket().getGuid());
    row.set("PARTITION_ID", object.getPartitionId());
    row.set("RESOURCE_ID", object.getResourceId());
    row.set("BUCKET_NAME", object.getBucket().getName());
    row.set("KEY", object.getKey());
    {
      // A null version leaves VERSION unset on the row. On reads, buildObjectFromRow treats the
      // stored string "NV" as no version, and findObjectIds turns an empty version into "NV", so
      // unversioned rows carry that string.
      String version = object.getVersion();
      if (version != null)
        row.set("VERSION", version);
    }

    row.set("BLOCK_ID", object.getBlockId());
    row.set("OWNER", object.getOwner());
    row.set("UPLOADED_BY", object.getUploadedBy());
    row.set("ENCRYPTED", object.isEncrypted());
    // getEncryptionType and getCompressionType are dereferenced without a check, so an object with
    // either one null fails with a NullPointerException before anything is written.
    row.set("ENCRYPTION_TYPE", object.getEncryptionType().getType());
    row.set("CONTENT_TYPE", object.getContentType());
    row.set("CONTENT_LENGTH", object.getContentLength());
    row.set("CONTENT_LANGUAGE", object.getContentLanguage());
    row.set("COMPRESSED", object.isCompressed());
    row.set("COMPRESSION_TYPE", object.getCompressionType().id());
    row.set("COMPRESSED_LENGTH", object.getCompressedLength());
    row.set("CONTENT_CHECKSUM", object.getChecksum());
    // STORAGE_CLASS is written as "STANDARD" whatever the object holds; only update writes the
    // object's own storage class name.
    row.set("STORAGE_CLASS", "STANDARD");
    row.set("USER_META_LENGTH", object.getUserMetadataLength());
    row.set("TTL", object.getTtl());
    row.set("UPLOADED_AT", object.getUploadedAt());
    row.set("CREATED_AT", object.getCreatedAt());
    row.set("UPDATED_AT", object.getUpdatedAt());
    row.set("BIG_FILE", object.isBigFile());

    try {
      // addRow sits inside the try because it can throw DataAccessException too; both failures go
      // through the same classification below.
      dataObject.addRow(row);
      DataAccess.add(dataObject);
    } catch (DataAccessException e) {
      boolean ukViolated = false;
      Throwable cause = e.getCause();

      // When the cause is an SQLException only its vendor code is compared, with ERR_DUP_ENTRY;
      // the three numeric codes in the else branch are compared only when the cause is something
      // else.
      if (cause instanceof SQLException) {
        if (((SQLException) cause).getErrorCode() == ERR_DUP_ENTRY)
          ukViolated = true;
      } else {
        int code = e.getErrorCode();
        // Any one of the three codes is enough to mark ukViolated. For example, a
        // DataAccessException with no SQLException cause and code 23505 ends as DUPLICATE_ENTRY.
        if (code == 1062 || code == 23505 || code == 2627)
          ukViolated = true;
      }

      if (ukViolated)
        throw new PersistenceException(e, PersistenceException.ErrorType.DUPLICATE_ENTRY);
      else
        throw new PersistenceException(e);
    }

    // Read after the add rather than taken from the object, so the object carries the id the row
    // holds once stored. The cast to Long unboxes, so a null value here would throw a
    // NullPointerException.
    long objectId = (Long) row.get("ZOS_OBJECT_ID");
    object.setId(objectId);

    // Logged only on success; any failure has already left the method by throwing.
    LOG.info(object.toString() + " stored successfully.");
  }

  /**
   * Stores the list in batches of at most 1000 rows; each batch is one DataAccess.add. For
   * example, 2500 objects give batches of 1000, 1000 and 500. A failure in the third batch leaves
   * the first two stored, because each batch commits on its own. Unlike the single-object add, ids
   * are not copied back onto the objects.
   */
  @Override
  public void add(List<ZOSObject> objects) throws PersistenceException {

    // Guava's Lists.partition returns consecutive sublist views of the input; an empty input
    // yields no batches, so nothing is written and nothing is logged.
    List<List<ZOSObject>> partition = Lists.partition(objects, 1000);

    for (List<ZOSObject> zosObjects : partition) {

      // Row
      DataObject dataObject = new WritableDataObject();

      // A fresh WritableDataObject per batch keeps rows of earlier batches from being added again.
      for (ZOSObject object : zosObjects) {

        Row row = new Row(ORG_OBJECT);
        row.set("ZOS_OBJECT_ID", object.getId());
        row.set("ZOSB_ID", object.getBucket().getId());
        row.set("BUCKET_ID", object.getBucket().getBucketId());
        row.set("BUCKET_GUID", object.getBucket().getGuid());
        row.set("PARTITION_ID", object.getPartitionId());
        row.set("RESOURCE_ID", object.getResourceId());
        row.set("BUCKET_NAME", object.getBucket().getName());
        row.set("KEY", object.getKey());
        {
          String version = object.getVersion();
          if (version != null)
            row.set("VERSION", version);
        }

        row.set("BLOCK_ID", object.getBlockId());
        row.set("OWNER", object.getOwner());
        row.set("UPLOADED_BY", object.getUploadedBy());
        row.set("ENCRYPTED", object.isEncrypted());
        row.set("ENCRYPTION_TYPE", object.getEncryptionType().getType());
        row.set("CONTENT_TYPE", object.getContentType());
        row.set("CONTENT_LENGTH", object.getContentLength());
        row.set("CONTENT_LANGUAGE", object.getContentLanguage());
        row.set("COMPRESSED", object.isCompressed());
        row.set("COMPRESSION_TYPE", object.getCompressionType().id());
        row.set("COMPRESSED_LENGTH", object.getCompressedLength());
        row.set("CONTENT_CHECKSUM", object.getChecksum());
        row.set("STORAGE_CLASS", "STANDARD");
        row.set("USER_META_LENGTH", object.getUserMetadataLength());
        row.set("TTL", object.getTtl());
        row.set("UPLOADED_AT", object.getUploadedAt());
        row.set("CREATED_AT", object.getCreatedAt());
        row.set("UPDATED_AT", object.getUpdatedAt());
        row.set("BIG_FILE", object.isBigFile());

        try {
          // If addRow fails, handleDataAccessException always throws, so the whole method stops
          // mid-batch and that batch is never sent.
          dataObject.addRow(row);
        } catch (DataAccessException e) {
          handleDataAccessException(e);
        }
      }

      try {
        // One DataAccess.add per batch; the log line follows only when that batch succeeded.
        DataAccess.add(dataObject);
        LOG.info(zosObjects + " stored successfully.");
      } catch (DataAccessException e) {
        // Batch failures get the same duplicate-entry classification as the single-object add.
        handleDataAccessException(e);
      }
    }
  }

  /**
   * Turns a DataAccessException into a PersistenceException, tagging it DUPLICATE_ENTRY when the
   * cause's SQLException code equals ERR_DUP_ENTRY. It also tags it when there is no SQLException
   * cause and the exception's own code is 1062, 23505 or 2627. It never returns normally; callers
   * that invoke it end their flow there.
   */
  private void handleDataAccessException(DataAccessException e) throws PersistenceException {
    boolean ukViolated = false;
    Throwable cause = e.getCause();

    // Only an SQLException cause is checked for ERR_DUP_ENTRY; a different cause falls through to
    // the exception's own error code.
    if (cause instanceof SQLException) {
      if (((SQLException) cause).getErrorCode() == ERR_DUP_ENTRY)
        ukViolated = true;
    } else {
      int code = e.getErrorCode();
      if (code == 1062 || code == 23505 || code == 2627)
        ukViolated = true;
    }

    if (ukViolated) {
      throw new PersistenceException(e, PersistenceException.ErrorType.DUPLICATE_ENTRY);
    } else {
      throw new PersistenceException(e);
    }
  }

  /**
   * Looks up a row by bucket name and key, filtered by the notDeleted criterion, and reports its
   * ZOS_OBJECT_ID and TTL. The lookup goes through the default DataAccess. When several rows
   * match, such as several versions of one key, the first row of the returned DataObject is used;
   * the query has no sort to pick a specific one.
   */
  @Override
  public ObjectExistenceSummary exists(String bucketName, String key) throws PersistenceException {

    // Query
    SelectQuery query = new SelectQueryImpl(new Table(ORG_OBJECT));
    query.addSelectColumn(new Column(ORG_OBJECT, "ZOS_OBJECT_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "TTL"));

    // WHERE Condition
    Criteria matchBucket = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucketName, 0, false);
    Criteria matchKey = new Criteria(new Column(ORG_OBJECT, "KEY"), key, 0, false);
    // The DELETED_AT criterion here is built with comparator code 6.
    Criteria notDeleted = new Criteria(new Column(ORG_OBJECT, "DELETED_AT"), 0, 6);

    Criteria criteria = matchBucket.and(matchKey).and(notDeleted);
    query.setCriteria(criteria);

    // Get
    try {
      DataObject dataObject = DataAccess.get(query);

      // A null or empty result falls through to absent() after the try; only a matching row
      // produces present().
      if (dataObject != null && !dataObject.isEmpty()) {

        Row row = dataObject.getFirstRow(ORG_OBJECT);

        long id = (Long) row.get("ZOS_OBJECT_ID");
        // Both values are unboxed from Long, so a null TTL in the row would throw a
        // NullPointerException rather than return.
        long ttl = (Long) row.get("TTL");

        return ObjectExistenceSummary.present(id, ttl);
      }
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }

    return ObjectExistenceSummary.absent();
  }

  /**
   * Boolean form of the existence check that reads through a SlaveDataSource connection with
   * RelationalAPI instead of DataAccess. It returns true as soon as the first row is read and
   * false when the DataSet is empty.
   */
  @Override
  public boolean _exists(String bucketName, String key) throws PersistenceException {

    // Query
    SelectQuery query = new SelectQueryImpl(new Table(ORG_OBJECT));
    query.addSelectColumn(new Column(ORG_OBJECT, "ZOS_OBJECT_ID"));

    // WHERE Condition
    Criteria matchBucket = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucketName, 0, false);
    Criteria matchKey = new Criteria(new Column(ORG_OBJECT, "KEY"), key, 0, false);
    // The DELETED_AT criterion here uses comparator code 0, unlike the code 6 used by exists.
    Criteria notDeleted = new Criteria(new Column(ORG_OBJECT, "DELETED_AT"), 0, 0);

    Criteria criteria = matchBucket.and(matchKey).and(notDeleted);
    query.setCriteria(criteria);

    DataSet dataSet = null;
    RelationalAPI relationalAPI = RelationalAPI.getInstance();

    // The connection is closed by try-with-resources, while the DataSet is closed separately in
    // the finally block below.
    try (
        Connection connection = ((SlaveDataSource) BeanUtil.lookup(SLAVE_DATA_SOURCE_NAME)).getConnection()
    ) {

      dataSet = relationalAPI.executeQuery(query, connection);

      // Only whether a first row exists matters; no column is read.
      if (dataSet.next()) {
        return true;
      }

    } catch (Exception exp) {
      // Catches Exception broadly, so a failed bean lookup or cast of the data source is wrapped
      // the same way as a query failure.
      throw new PersistenceException(exp);
    } finally {
      try {
        if (dataSet != null) {
          dataSet.close();
        }
      } catch (SQLException exp) {
        // A failure while closing the DataSet is only logged, so it never replaces the true or
        // false result or an exception already on its way out.
        LOG.log(Level.WARNING, "error releasing resource because ", exp);
      }
    }
    return false;
  }

  /**
   * Versioned form of exists: adds an exact VERSION match to the bucket and key criteria. It
   * returns present(id, ttl) from the first matching row and absent() otherwise.
   */
  @Override
  public ObjectExistenceSummary exists(String bucketName, String objectKey, String version)
      throws PersistenceException {

    SelectQuery query = new SelectQueryImpl(new Table(ORG_OBJECT));
    query.addSelectColumn(new Column(ORG_OBJECT, "ZOS_OBJECT_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "TTL"));

    Criteria matchBucket = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucketName, 0, false);
    Criteria matchKey = new Criteria(new Column(ORG_OBJECT, "KEY"), objectKey, 0, false);
    Criteria matchVersion = new Criteria(new Column(ORG_OBJECT, "VERSION"), version, 0, false);
    Criteria notDeleted = new Criteria(new Column(ORG_OBJECT, "DELETED_AT"), 0, 6);

    // The four criteria are chained with and, so a row must meet all of them.
    Criteria criteria = matchBucket.and(matchKey).and(matchVersion).and(notDeleted);
    query.setCriteria(criteria);

    try {
      DataObject dataObject = DataAccess.get(query);

      if (dataObject != null && !dataObject.isEmpty()) {

        Row row = dataObject.getFirstRow(ORG_OBJECT);

        long id = (Long) row.get("ZOS_OBJECT_ID");
        long ttl = (Long) row.get("TTL");

        return ObjectExistenceSummary.present(id, ttl);
      }
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }

    return ObjectExistenceSummary.absent();
  }

  /**
   * Loads the full metadata of one object in three modes chosen by the bucket and the flag. For an
   * unversioned bucket it matches key only. With fetchSpecifiedVersion on a versioned bucket it
   * matches key and version. Otherwise it returns the most recently uploaded row of the key. It
   * returns null when nothing matches.
   */
  @Override
  public ZOSObject find(ZOSBucket bucket, String key, boolean fetchSpecifiedVersion, String version,
      String dataspace) throws PersistenceException {
    // Stays null unless a row is found, and null is what the caller receives for a missing object.
    ZOSObject object = null;
    String bucketName = bucket.getName();

    // Query
    SelectQuery query = new SelectQueryImpl(new Table(ORG_OBJECT));
    query.addSelectColumn(new Column(ORG_OBJECT, "ZOS_OBJECT_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BUCKET_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BUCKET_GUID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BLOCK_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "RESOURCE_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "PARTITION_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "VERSION"));
    query.addSelectColumn(new Column(ORG_OBJECT, "OWNER"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPLOADED_BY"));
    query.addSelectColumn(new Column(ORG_OBJECT, "ENCRYPTED"));
    query.addSelectColumn(new Column(ORG_OBJECT, "ENCRYPTION_TYPE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_TYPE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_LENGTH"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_LANGUAGE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_CHECKSUM"));
    query.addSelectColumn(new Column(ORG_OBJECT, "COMPRESSED"));
    query.addSelectColumn(new Column(ORG_OBJECT, "COMPRESSION_TYPE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "COMPRESSED_LENGTH"));
    query.addSelectColumn(new Column(ORG_OBJECT, "USER_META_LENGTH"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPLOADED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CREATED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "DELETED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPDATED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "TTL"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BIG_FILE"));

    // WHERE Condition
    Criteria matchBucket = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucketName, 0, false);
    // Each branch below sets matchKey and objectExists; matchVersion is used only in the
    // specified-version branch.
    Criteria matchKey;
    Criteria objectExists = null;
    Criteria notDeleted = new Criteria(new Column(ORG_OBJECT, "DELETED_AT"), 0, 0);
    Criteria matchVersion;

    // Unversioned bucket: no sort and no range are set, so if several live rows share the key, the
    // first row the DataObject returns is used.
    if (!bucket.isVersioned()) {
      matchKey = new Criteria(new Column(ORG_OBJECT, "KEY"), key, 0, false);
      objectExists = matchBucket.and(matchKey).and(notDeleted);
    } else if (fetchSpecifiedVersion) {
      matchKey = new Criteria(new Column(ORG_OBJECT, "KEY"), key, 0, false);
      matchVersion = new Criteria(new Column(ORG_OBJECT, "VERSION"), version, 0, false);
      objectExists = matchBucket.and(matchKey).and(matchVersion).and(notDeleted);
    } else {
      matchKey = new Criteria(new Column(ORG_OBJECT, "KEY"), key, 0, false);
      objectExists = matchBucket.and(matchKey).and(notDeleted);

      SortColumn sortColumn = new SortColumn(ORG_OBJECT, "UPLOADED_AT", false);
      query.addSortColumn(sortColumn);
      // Range(0, 1) keeps a single row, so the first row below is the newest one after the sort.
      Range range = new Range(0, 1);
      query.setRange(range);
    }

    query.setCriteria(objectExists);

    try {
      DataObject dataObject;
      // A null or empty dataspace reads through the default DataAccess. Any other value resolves a
      // Persistence for that dataspace, and a failed lookup surfaces as SchemaLookupException
      // wrapped below.
      if (Strings.isNullOrEmpty(dataspace)) {
        dataObject = DataAccess.get(query);
      } else {
        Persistence persistence = ZOSPersistenceUtil.getSchema(dataspace);
        LOG.info(String.format("Searching for object in dataspace %s", dataspace));
        dataObject = persistence.get(query);
      }

      if (dataObject != null && !dataObject.isEmpty()) {

        Row row = dataObject.getFirstRow(ORG_OBJECT);
        object = buildObjectFromRow(row);
        // BUCKET_NAME and KEY are not among the selected columns, so the bucket name and key are
        // set from the caller's values after building.
        object.getBucket().setName(bucketName);
        object.setKey(key);
      }
    } catch (DataAccessException | SchemaLookupException e) {
      throw new PersistenceException(e);
    }

    return object;
  }

  /**
   * Returns the ids of live rows for a bucket name and key, narrowed by a version selector, or
   * null when nothing matches. The selector "*" means every version; "Top", in any case, means the
   * newest upload; any other value is an exact VERSION match.
   */
  @Override
  public long[] findObjectIds(ZOSBucket bucket, String key, String version) throws PersistenceException {

    SelectQuery query = new SelectQueryImpl(new Table(ORG_OBJECT));
    query.addSelectColumn(new Column(ORG_OBJECT, "ZOS_OBJECT_ID"));

    Criteria matchBucket = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucket.getName(), 0, false);
    Criteria matchKey;
    Criteria objectExists = null;
    Criteria notDeleted = new Criteria(new Column(ORG_OBJECT, "DELETED_AT"), 0, 0);
    Criteria matchVersion;

    matchKey = new Criteria(new Column(ORG_OBJECT, "KEY"), key, 0, false);
    objectExists = matchBucket.and(matchKey).and(notDeleted);

    // A null or empty version becomes "NV". For example, version null leads to an exact match on
    // VERSION "NV", not to all versions.
    if (!com.zoho.dfs.commons.util.Strings.hasLength(version)) {
      version = "NV";
    }

    // "*" leaves objectExists unchanged, so every live row of the key is returned.
    if (version.equals("*")) {
      // All versions: no version filter
    } else if (version.equalsIgnoreCase("Top")) {
      SortColumn sortColumn = new SortColumn(ORG_OBJECT, "UPLOADED_AT", false);
      query.addSortColumn(sortColumn);
      Range range = new Range(0, 1);
      query.setRange(range);
    } else {
      matchVersion = new Criteria(new Column(ORG_OBJECT, "VERSION"), version, 0, false);
      objectExists = objectExists.and(matchVersion);
    }

    query.setCriteria(objectExists);

    try {
      DataObject dataObject = DataAccess.get(query);
      // An empty result returns null, not an empty array, so callers must check for null.
      if (dataObject.isEmpty())
        return null;
      // The array is sized from the row count, so index never runs past its end while filling it.
      long[] objectIds = new long[dataObject.size(ORG_OBJECT)];

      int index = 0;
      for (Iterator<Row> iterator = dataObject.getRows(ORG_OBJECT); iterator.hasNext();) {
        Row row = iterator.next();
        objectIds[index++] = (long) row.get("ZOS_OBJECT_ID");
      }

      return objectIds;
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Loads one object from the bucket's own dataspace. With a non-empty version it matches that
   * version exactly; otherwise it takes the newest upload of the key through a descending
   * UPLOADED_AT sort and a one-row range. It returns null when no live row matches.
   */
  @Override
  public ZOSObject findByBucket(ZOSBucket bucket, String key, String version) throws PersistenceException {
    ZOSObject object = null;

    // Query
    SelectQuery query = new SelectQueryImpl(new Table(ORG_OBJECT));
    query.addSelectColumn(new Column(ORG_OBJECT, "ZOS_OBJECT_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BUCKET_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BUCKET_GUID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BLOCK_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "RESOURCE_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "PARTITION_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "VERSION"));
    query.addSelectColumn(new Column(ORG_OBJECT, "OWNER"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPLOADED_BY"));
    query.addSelectColumn(new Column(ORG_OBJECT, "ENCRYPTED"));
    query.addSelectColumn(new Column(ORG_OBJECT, "ENCRYPTION_TYPE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_TYPE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_LENGTH"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_LANGUAGE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_CHECKSUM"));
    query.addSelectColumn(new Column(ORG_OBJECT, "COMPRESSED"));
    query.addSelectColumn(new Column(ORG_OBJECT, "COMPRESSION_TYPE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "COMPRESSED_LENGTH"));
    query.addSelectColumn(new Column(ORG_OBJECT, "USER_META_LENGTH"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPLOADED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CREATED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPDATED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "DELETED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "TTL"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BIG_FILE"));

    // WHERE Condition
    Criteria matchBucket = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucket.getName(), 0, false);
    Criteria matchKey = new Criteria(new Column(ORG_OBJECT, "KEY"), key, 0, false);
    Criteria notDeleted = new Criteria(new Column(ORG_OBJECT, "DELETED_AT"), 0, 0);

    Criteria criteria = null;

    // hasLength treats null and "" alike, so both fall into the newest-upload branch.
    if (com.zoho.dfs.commons.util.Strings.hasLength(version)) {
      Criteria matchVersion = new Criteria(new Column(ORG_OBJECT, "VERSION"), version, 0, false);
      criteria = matchBucket.and(matchKey).and(matchVersion).and(notDeleted);
    } else {
      criteria = matchBucket.and(matchKey).and(notDeleted);

      SortColumn sortColumn = new SortColumn(ORG_OBJECT, "UPLOADED_AT", false);
      query.addSortColumn(sortColumn);
      Range range = new Range(0, 1);
      query.setRange(range);
    }

    query.setCriteria(criteria);

    // Get
    try {
      // The Persistence comes from bucket.getDataspaceId(), unlike find, which uses the default
      // DataAccess when no dataspace is given.
      Persistence persistence = ZOSPersistenceUtil.getSchema(bucket.getDataspaceId());
      DataObject dataObject = persistence.get(query);
      if (dataObject != null && !dataObject.isEmpty()) {

        Row row = dataObject.getFirstRow(ORG_OBJECT);
        object = buildObjectFromRow(row);
        // The bucket built from the row is replaced by the caller's bucket. The key is set from
        // the argument because KEY is not selected here.
        object.setBucket(bucket);
        object.setKey(key);
      }
    } catch (DataAccessException | SchemaLookupException e) {
      throw new PersistenceException(e);
    }

    return object;
  }

  /**
   * Loads the first row whose RESOURCE_ID and BUCKET_GUID equal the arguments. The criteria have
   * no DELETED_AT condition, so a soft-deleted row can be returned. The result is null when
   * nothing matches.
   */
  @Override
  public ZOSObject findByResourceId(String bucketGuid, String resourceId) throws PersistenceException {
    ZOSObject object = null;

    // Query
    SelectQuery query = new SelectQueryImpl(new Table(ORG_OBJECT));
    query.addSelectColumn(new Column(ORG_OBJECT, "ZOS_OBJECT_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BUCKET_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BUCKET_NAME"));
    query.addSelectColumn(new Column(ORG_OBJECT, "KEY"));
    query.addSelectColumn(new Column(ORG_OBJECT, "VERSION"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BLOCK_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "PARTITION_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "VERSION"));
    query.addSelectColumn(new Column(ORG_OBJECT, "OWNER"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPLOADED_BY"));
    query.addSelectColumn(new Column(ORG_OBJECT, "ENCRYPTED"));
    query.addSelectColumn(new Column(ORG_OBJECT, "ENCRYPTION_TYPE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_TYPE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_LENGTH"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_LANGUAGE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_CHECKSUM"));
    query.addSelectColumn(new Column(ORG_OBJECT, "COMPRESSED"));
    query.addSelectColumn(new Column(ORG_OBJECT, "COMPRESSION_TYPE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "COMPRESSED_LENGTH"));
    query.addSelectColumn(new Column(ORG_OBJECT, "USER_META_LENGTH"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPLOADED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CREATED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPDATED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "DELETED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "TTL"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BIG_FILE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "PREVIEW_AVAILABLE"));

    // WHERE Condition
    Criteria resourceIdCriteria = new Criteria(new Column(ORG_OBJECT, "RESOURCE_ID"), resourceId, 0);
    Criteria bucketGuidCriteria = new Criteria(new Column(ORG_OBJECT, "BUCKET_GUID"), bucketGuid, 0);

    Criteria matchResourceAndBucketGuid = resourceIdCriteria.and(bucketGuidCriteria);

    query.setCriteria(matchResourceAndBucketGuid);

    // Get
    try {
      DataObject dataObject = DataAccess.get(query);

      if (dataObject != null && !dataObject.isEmpty()) {
        Row row = dataObject.getFirstRow(ORG_OBJECT);

        object = buildObjectFromRow(row);
        // RESOURCE_ID is not among the selected columns, so the caller's resourceId is set on the
        // result after buildObjectFromRow.
        object.setResourceId(resourceId);
      }
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }

    return object;
  }

  /**
   * Lists rows of a bucket that match any of several key or key-and-version pairs, newest upload
   * first, paged with offset and total. It returns null, not an empty list, when nothing matches.
   */
  @Override
  public List<ZOSObject> findObjectVersions(ZOSBucket bucket, List<ObjectInfo> objectInfos, int offset,
      int total) throws PersistenceException {
    List<ZOSObject> objects = null;

    // Query
    SelectQuery query = new SelectQueryImpl(new Table(ORG_OBJECT));
    query.addSelectColumn(new Column(ORG_OBJECT, "ZOS_OBJECT_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BUCKET_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BUCKET_GUID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "KEY"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BLOCK_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "RESOURCE_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "PARTITION_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "VERSION"));
    query.addSelectColumn(new Column(ORG_OBJECT, "OWNER"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPLOADED_BY"));
    query.addSelectColumn(new Column(ORG_OBJECT, "ENCRYPTED"));
    query.addSelectColumn(new Column(ORG_OBJECT, "ENCRYPTION_TYPE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_TYPE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_LENGTH"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_LANGUAGE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_CHECKSUM"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_CHECKSUM"));
    query.addSelectColumn(new Column(ORG_OBJECT, "COMPRESSED"));
    query.addSelectColumn(new Column(ORG_OBJECT, "COMPRESSION_TYPE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "COMPRESSED_LENGTH"));
    query.addSelectColumn(new Column(ORG_OBJECT, "USER_META_LENGTH"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPLOADED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CREATED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPDATED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "DELETED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "TTL"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BIG_FILE"));

    // WHERE Condition
    Criteria bucketPKMatches = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucket.getName(), 0, false);

    Criteria allKeysCriteria = null;
    // Builds one OR term per ObjectInfo. For example, infos (a, v1) and (b, no version) give (KEY
    // a AND VERSION v1) OR (KEY b), so every version of b matches.
    for (ObjectInfo kv : objectInfos) {
      Criteria keyCriteria = new Criteria(new Column(ORG_OBJECT, "KEY"), kv.getKey(), 0, false);

      // The version check uses com.zoho.stratus.util.Strings here, while several other methods use
      // com.zoho.dfs.commons.util.Strings for the same test.
      if (Strings.hasLength(kv.getVersion()))
        keyCriteria = keyCriteria.and(new Criteria(new Column(ORG_OBJECT, "VERSION"), kv.getVersion(), 0,
            false));

      if (allKeysCriteria == null) {
        allKeysCriteria = keyCriteria;
      } else {
        allKeysCriteria = allKeysCriteria.or(keyCriteria);
      }
    }

    // The bucket criterion is ANDed with the whole OR group. No DELETED_AT condition is added, so
    // soft-deleted versions also appear.
    Criteria finalCriteria = bucketPKMatches.and(allKeysCriteria);

    SortColumn sortColumn = new SortColumn(ORG_OBJECT, "UPLOADED_AT", false);
    // Range takes offset as the start position and total as the row count, applied after the
    // descending UPLOADED_AT sort, so pages follow upload time.
    Range range = new Range(offset, total);

    query.addSortColumn(sortColumn);
    query.setRange(range);
    query.setCriteria(finalCriteria);

    // Get
    try {
      DataObject dataObject = DataAccess.get(query);

      // The list is created only when rows exist; an empty result returns null.
      if (dataObject != null && !dataObject.isEmpty()) {
        objects = new ArrayList<>();

        for (Iterator<Row> iterator = dataObject.getRows(ORG_OBJECT); iterator.hasNext();) {
          Row row = iterator.next();
          objects.add(buildObjectFromRow(row));
        }
      }
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }

    return objects;
  }

  /**
   * Returns up to maxKeys rows of the bucket that pass the DELETED_AT criterion. No sort is set,
   * so which rows make up the first maxKeys is left to the database. It returns null when nothing
   * matches.
   */
  @Override
  public List<ZOSObject> findAll(ZOSBucket bucket, int maxKeys) throws PersistenceException {
    List<ZOSObject> objects = null;

    // Query
    SelectQuery query = new SelectQueryImpl(new Table(ORG_OBJECT));
    query.addSelectColumn(new Column(ORG_OBJECT, "ZOS_OBJECT_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BUCKET_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BUCKET_GUID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "KEY"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BLOCK_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "RESOURCE_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "PARTITION_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "VERSION"));
    query.addSelectColumn(new Column(ORG_OBJECT, "OWNER"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPLOADED_BY"));
    query.addSelectColumn(new Column(ORG_OBJECT, "ENCRYPTED"));
    query.addSelectColumn(new Column(ORG_OBJECT, "ENCRYPTION_TYPE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_TYPE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_LENGTH"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_LANGUAGE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_CHECKSUM"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_CHECKSUM"));
    query.addSelectColumn(new Column(ORG_OBJECT, "COMPRESSED"));
    query.addSelectColumn(new Column(ORG_OBJECT, "COMPRESSION_TYPE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "COMPRESSED_LENGTH"));
    query.addSelectColumn(new Column(ORG_OBJECT, "USER_META_LENGTH"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPLOADED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CREATED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPDATED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "DELETED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "TTL"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BIG_FILE"));

    // WHERE Condition
    Criteria bucketPKMatches = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucket.getName(), 0, false);
    Criteria objectNotMarkedAsDeleted = new Criteria(new Column(ORG_OBJECT, "DELETED_AT"), 0, 0);
    Criteria criteria = bucketPKMatches.and(objectNotMarkedAsDeleted);
    query.setCriteria(criteria);

    // Range(0, maxKeys) caps the row count at maxKeys.
    Range range = new Range(0, maxKeys);
    query.setRange(range);

    // Get
    try {
      DataObject dataObject = DataAccess.get(query);

      if (dataObject != null && !dataObject.isEmpty()) {
        objects = new ArrayList<>();

        for (Iterator<Row> iterator = dataObject.getRows(ORG_OBJECT); iterator.hasNext();) {
          Row row = iterator.next();
          objects.add(buildObjectFromRow(row));
        }
      }
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }

    return objects;
  }

  /**
   * Lists a bucket's rows, optionally narrowed by key prefix and an upload-time cutoff, sorted by
   * UPLOADED_AT and then ZOS_OBJECT_ID in the requested direction, and paged with offset and
   * total. It returns null when nothing matches.
   */
  @Override
  public List<ZOSObject> findAll(ZOSBucket bucket, String prefix, int offset, int total,
      long beforeEpochMilli, boolean isAscendingSort) throws PersistenceException {
    List<ZOSObject> objects = null;

    // Query
    SelectQuery query = new SelectQueryImpl(new Table(ORG_OBJECT));
    query.addSelectColumn(new Column(ORG_OBJECT, "ZOS_OBJECT_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BUCKET_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BUCKET_GUID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BUCKET_NAME"));
    query.addSelectColumn(new Column(ORG_OBJECT, "KEY"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BLOCK_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "PARTITION_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "RESOURCE_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "VERSION"));
    query.addSelectColumn(new Column(ORG_OBJECT, "OWNER"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPLOADED_BY"));
    query.addSelectColumn(new Column(ORG_OBJECT, "ENCRYPTED"));
    query.addSelectColumn(new Column(ORG_OBJECT, "ENCRYPTION_TYPE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "COMPRESSED"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_TYPE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_LENGTH"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_LANGUAGE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_CHECKSUM"));
    query.addSelectColumn(new Column(ORG_OBJECT, "COMPRESSION_TYPE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "USER_META_LENGTH"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPLOADED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CREATED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPDATED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "DELETED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "TTL"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BIG_FILE"));

    // WHERE Condition
    Criteria bucketCriteria = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucket.getName(), 0, false);

    if (prefix != null) {
      // The prefix passes through QueryUtils.escapeSpecialCharacters before it becomes the KEY
      // criterion value; a null prefix adds no key condition at all.
      prefix = QueryUtils.escapeSpecialCharacters(prefix);
      Criteria keyStartsWith = new Criteria(new Column(ORG_OBJECT, "KEY"), prefix, 10, false);
      bucketCriteria = bucketCriteria.and(keyStartsWith);
    }

    Criteria objectNotMarkedAsDeleted = new Criteria(new Column(ORG_OBJECT, "DELETED_AT"), 0, 0);
    Criteria criteria = bucketCriteria.and(objectNotMarkedAsDeleted);

    // A beforeEpochMilli of 0 turns the upload-time cutoff off; any other value adds a criterion
    // on UPLOADED_AT.
    if (beforeEpochMilli != 0L) {
      criteria = criteria.and(new Criteria(new Column(ORG_OBJECT, "UPLOADED_AT"), beforeEpochMilli, 6));
    }

    // ZOS_OBJECT_ID is the second sort key, so rows uploaded in the same millisecond keep one
    // fixed order. Without it, offset paging could repeat or skip such rows between pages.
    SortColumn sortColumnUsingUploadedAt = new SortColumn(ORG_OBJECT, "UPLOADED_AT", isAscendingSort);
    SortColumn sortColumnUsingObjectsPK = new SortColumn(ORG_OBJECT, "ZOS_OBJECT_ID", isAscendingSort);

    List<SortColumn> sortColumnList = new ArrayList<>();

    sortColumnList.add(sortColumnUsingUploadedAt);
    sortColumnList.add(sortColumnUsingObjectsPK);

    query.addSortColumns(sortColumnList);

    Range range = new Range(offset, total);

    query.setCriteria(criteria);
    query.setRange(range);

    // Get
    try {
      DataObject dataObject = DataAccess.get(query);

      // A null list is returned when the page is empty, including a page past the last row.
      if (dataObject != null && !dataObject.isEmpty()) {
        objects = new ArrayList<>();

        for (Iterator<Row> iterator = dataObject.getRows(ORG_OBJECT); iterator.hasNext();) {
          Row row = iterator.next();
          objects.add(buildObjectFromRow(row));
        }
      }
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }

    return objects;
  }

  /**
   * Like the prefix listing above, but the time cutoff goes through
   * findObjectsBeforeTaskSubmissionTime, so each row is judged by its latest change time. It can
   * also add a TTL condition, and it sorts by UPLOADED_AT only, with no id tie-break. It returns
   * null when nothing matches.
   */
  @Override
  public List<ZOSObject> findAllByPrefix(ZOSBucket bucket, String prefix, int offset, int total,
      long beforeEpochMilli, boolean isAscendingSort, boolean includeTTL) throws PersistenceException {
    List<ZOSObject> objects = null;

    // Query
    SelectQuery query = new SelectQueryImpl(new Table(ORG_OBJECT));
    query.addSelectColumn(new Column(ORG_OBJECT, "ZOS_OBJECT_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BUCKET_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BUCKET_GUID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BUCKET_NAME"));
    query.addSelectColumn(new Column(ORG_OBJECT, "KEY"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BLOCK_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "PARTITION_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "RESOURCE_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "VERSION"));
    query.addSelectColumn(new Column(ORG_OBJECT, "OWNER"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPLOADED_BY"));
    query.addSelectColumn(new Column(ORG_OBJECT, "ENCRYPTED"));
    query.addSelectColumn(new Column(ORG_OBJECT, "ENCRYPTION_TYPE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "COMPRESSED"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_TYPE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_LENGTH"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_LANGUAGE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_CHECKSUM"));
    query.addSelectColumn(new Column(ORG_OBJECT, "COMPRESSION_TYPE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "USER_META_LENGTH"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPLOADED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CREATED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPDATED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "DELETED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "TTL"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BIG_FILE"));

    // WHERE Condition
    Criteria bucketCriteria = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucket.getName(), 0, false);

    if (prefix != null) {
      prefix = QueryUtils.escapeSpecialCharacters(prefix);
      Criteria keyStartsWith = new Criteria(new Column(ORG_OBJECT, "KEY"), prefix, 10, false);
      bucketCriteria = bucketCriteria.and(keyStartsWith);
    }

    Criteria objectNotMarkedAsDeleted = new Criteria(new Column(ORG_OBJECT, "DELETED_AT"), 0, 0);
    Criteria criteria = bucketCriteria.and(objectNotMarkedAsDeleted);

    if (beforeEpochMilli != 0L) {
      // The cutoff is applied only for a non-zero beforeEpochMilli, and then as the OR group built
      // by the helper below.
      criteria = criteria.and(findObjectsBeforeTaskSubmissionTime(beforeEpochMilli));
    }

    // With includeTTL true, a TTL criterion against 0 narrows the rows; with false, TTL plays no
    // part in the selection.
    if (includeTTL) {
      criteria = criteria.and(new Criteria(new Column(ORG_OBJECT, "TTL"), 0, 0));
    }

    // Only one sort column is set, so rows with equal UPLOADED_AT have no fixed order between
    // pages.
    SortColumn sortColumn = new SortColumn(ORG_OBJECT, "UPLOADED_AT", isAscendingSort);

    Range range = new Range(offset, total);

    query.setCriteria(criteria);
    query.addSortColumn(sortColumn);
    query.setRange(range);

    // Get
    try {
      DataObject dataObject = DataAccess.get(query);

      if (dataObject != null && !dataObject.isEmpty()) {
        objects = new ArrayList<>();

        for (Iterator<Row> iterator = dataObject.getRows(ORG_OBJECT); iterator.hasNext();) {
          Row row = iterator.next();
          objects.add(buildObjectFromRow(row));
        }
      }
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }

    return objects;
  }

  /**
   * Builds a time cutoff that checks UPLOADED_AT for rows matched by updatedAtZero and UPDATED_AT
   * for rows matched by updateAtNonZero, joined with or. For example, with beforeEpochMilli 5000,
   * a row with UPDATED_AT 0 and UPLOADED_AT 4000 is judged by 4000, while a row with UPDATED_AT
   * 6000 is judged by 6000.
   */
  private Criteria findObjectsBeforeTaskSubmissionTime(long beforeEpochMilli) {

    Criteria updatedAtZero = new Criteria(new Column(ORG_OBJECT, "UPDATED_AT"), 0, 0);
    Criteria uploadedAtBefore = new Criteria(new Column(ORG_OBJECT, "UPLOADED_AT"), beforeEpochMilli, 6);
    // Both parts of each pair must hold, so the UPDATED_AT test decides which timestamp the cutoff
    // compares.
    Criteria nonUpdatedObjectCriteria = updatedAtZero.and(uploadedAtBefore);

    Criteria updateAtNonZero = new Criteria(new Column(ORG_OBJECT, "UPDATED_AT"), 0, 5);
    Criteria updatedAtBefore = new Criteria(new Column(ORG_OBJECT, "UPDATED_AT"), beforeEpochMilli, 6);
    Criteria updatedObjectCriteria = updateAtNonZero.and(updatedAtBefore);

    return nonUpdatedObjectCriteria.or(updatedObjectCriteria);
  }

  /**
   * Lists a bucket's live rows according to ListObjectsParams: prefix, upload-time bounds, a
   * substring of the key, a sort field and direction, and a start position. Unlike the other
   * listings it returns an empty list, never null, when nothing matches.
   */
  @Override
  public List<ZOSObject> findAll(ZOSBucket bucket, ListObjectsParams listObjectsParams, int totalKeys)
      throws PersistenceException {
    List<ZOSObject> objects = new ArrayList<>();
    SelectQuery query = new SelectQueryImpl(new Table(ORG_OBJECT));

    // @formatter:off
    query.addSelectColumn(new Column(ORG_OBJECT, "ZOS_OBJECT_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "ZOSB_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BUCKET_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BUCKET_GUID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BUCKET_NAME"));
    query.addSelectColumn(new Column(ORG_OBJECT, "KEY"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BLOCK_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "PARTITION_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "RESOURCE_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "VERSION"));
    query.addSelectColumn(new Column(ORG_OBJECT, "OWNER"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPLOADED_BY"));
    query.addSelectColumn(new Column(ORG_OBJECT, "ENCRYPTED"));
    query.addSelectColumn(new Column(ORG_OBJECT, "ENCRYPTION_TYPE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "COMPRESSED"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_TYPE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_LENGTH"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_LANGUAGE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_CHECKSUM"));
    query.addSelectColumn(new Column(ORG_OBJECT, "COMPRESSION_TYPE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "USER_META_LENGTH"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPLOADED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CREATED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPDATED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "DELETED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "TTL"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BIG_FILE"));

    Criteria bucketCriteria = new Criteria(
        new Column(ORG_OBJECT, "BUCKET_NAME"),
        bucket.getName(),
        0,
        false);

    // A null prefix adds no key condition; a non-null one is escaped and then used with the same
    // comparator code 10 as the other prefix listings.
    String prefix = listObjectsParams.getPrefix();

    if (prefix != null) {
      prefix = QueryUtils.escapeSpecialCharacters(prefix);
      Criteria keyStartsWith = new Criteria(
          new Column(ORG_OBJECT, "KEY"),
          prefix,
          10,
          false);

      bucketCriteria = bucketCriteria.and(keyStartsWith);
    }

    Criteria objectNotMarkedAsDeleted = new Criteria(
        new Column(ORG_OBJECT, "DELETED_AT"),
        0,
        0);

    Criteria criteria = bucketCriteria.and(objectNotMarkedAsDeleted);

    //< Before Time
    if (listObjectsParams.getBeforeEpochMilli() != 0L) {
      // The upper bound on UPLOADED_AT applies only when beforeEpochMilli is non-zero.
      criteria = criteria.and(new Criteria(
          new Column(ORG_OBJECT, "UPLOADED_AT"),
          listObjectsParams.getBeforeEpochMilli(),
          6));
    }

    //> After Time
    if (listObjectsParams.getAfterEpochMilli() > 0L) {
      // The lower bound applies only for a value above 0, so zero and negative values both leave
      // it off.
      criteria = criteria.and(new Criteria(
          new Column(ORG_OBJECT, "UPLOADED_AT"),
          listObjectsParams.getAfterEpochMilli(),
          4));
    }

    //> Contains
    if (listObjectsParams.getContains() != null && !listObjectsParams.getContains().isEmpty()) {
      // The contains criterion is added only for a non-null, non-empty string.
      criteria = criteria.and(new Criteria(
          new Column(ORG_OBJECT, "KEY"),
          listObjectsParams.getContains(),
          12));
    }

    //Sorting
    switch (listObjectsParams.getSortBy()) {
      // Key, modified and size sort on one column each, with no tie-break; modified sorts on
      // UPDATED_AT.
      case key:
        query.addSortColumn(new SortColumn(ORG_OBJECT, "KEY", listObjectsParams.isAscendingSort()));
        break;

      case modified:
        query.addSortColumn(new SortColumn(ORG_OBJECT, "UPDATED_AT", listObjectsParams.isAscendingSort()));
        break;

      case size:
        query.addSortColumn(new SortColumn(ORG_OBJECT, "CONTENT_LENGTH", listObjectsParams.isAscendingSort()));
        break;

      // Every other sort value falls here and uses UPLOADED_AT with ZOS_OBJECT_ID as the
      // tie-break, as the other upload-ordered listings do.
      default:
        //uploaded
        SortColumn sortColumnUsingUploadedAt = new SortColumn(
            ORG_OBJECT, "UPLOADED_AT",
            listObjectsParams.isAscendingSort());

        SortColumn sortColumnUsingObjectsPK = new SortColumn(
            ORG_OBJECT, "ZOS_OBJECT_ID",
            listObjectsParams.isAscendingSort());

        List<SortColumn> sortColumnList = new ArrayList<>();
        sortColumnList.add(sortColumnUsingUploadedAt);
        sortColumnList.add(sortColumnUsingObjectsPK);

        query.addSortColumns(sortColumnList);
    }

    // The start position comes from the params, while the row count is the separate totalKeys
    // argument.
    Range range = new Range(
        listObjectsParams.getStartAt(),
        totalKeys);

    query.setCriteria(criteria);
    query.setRange(range);
    // @formatter:on

    // Get
    try {
      DataObject dataObject = DataAccess.get(query);

      if (dataObject != null && !dataObject.isEmpty()) {
        // The list is replaced by a new one holding the rows; with no rows the empty list made at
        // the start is returned.
        objects = new ArrayList<>();

        for (Iterator<Row> iterator = dataObject.getRows(ORG_OBJECT); iterator.hasNext();) {
          Row row = iterator.next();
          objects.add(buildObjectFromRow(row));
        }
      }
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }

    return objects;
  }

  /**
   * Lists the objects of a specific bucket in the given dataspace
   *
   * @param dataspaceId
   *          : The dataspace to look up
   * @param bucket
   *          : The bucket
   * @param prefix
   *          : The Search prefix of the Object
   * @param startIndex
   *          : The starting Index of the Result
   * @param endIndex
   *          : The second range value of the result
   * @return : List of the Objects in the buckets
   * @throws PersistenceException
   *           : the Persistence exception
   */
  @Override
  public List<ZOSObject> findAllBySchema(String dataspaceId, ZOSBucket bucket, String prefix, int startIndex,
      int endIndex) throws PersistenceException {
    // where condition: Prefix and Bucket name
    Criteria bucketCriteria = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucket.getName(), 0, false);
    // Escapes the prefix and ANDs it onto the bucket match, as the other prefix listings do.
    if (prefix != null) {
      prefix = QueryUtils.escapeSpecialCharacters(prefix);
      Criteria keyStartsWith = new Criteria(new Column(ORG_OBJECT, "KEY"), prefix, 10, false);
      bucketCriteria = bucketCriteria.and(keyStartsWith);
    }
    // The DELETED_AT criterion here uses comparator code 6.
    Criteria objectNotMarkedAsDeleted = new Criteria(new Column(ORG_OBJECT, "DELETED_AT"), 0, 6);
    Criteria criteria = bucketCriteria.and(objectNotMarkedAsDeleted);
    // Set the range
    Range range = new Range(startIndex, endIndex);

    // Stays null unless rows are found, so an empty page returns null.
    List<ZOSObject> objects = null;
    SelectQuery query = new SelectQueryImpl(new Table(ORG_OBJECT));
    query.addSelectColumn(new Column(ORG_OBJECT, "ZOS_OBJECT_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BUCKET_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BUCKET_GUID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "KEY"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BLOCK_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "PARTITION_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "RESOURCE_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "VERSION"));
    query.addSelectColumn(new Column(ORG_OBJECT, "OWNER"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPLOADED_BY"));
    query.addSelectColumn(new Column(ORG_OBJECT, "ENCRYPTED"));
    query.addSelectColumn(new Column(ORG_OBJECT, "ENCRYPTION_TYPE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "COMPRESSED"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_TYPE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_LENGTH"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_LANGUAGE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_CHECKSUM"));
    query.addSelectColumn(new Column(ORG_OBJECT, "USER_META_LENGTH"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPLOADED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CREATED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPDATED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "DELETED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "TTL"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BIG_FILE"));

    query.setCriteria(criteria);
    query.setRange(range);

    // Get
    try {
      // Resolves the Persistence of the named dataspace; a failed lookup is wrapped together with
      // data access errors.
      Persistence persistence = ZOSPersistenceUtil.getSchema(dataspaceId);

      DataObject dataObject = persistence.get(query);

      if (dataObject != null && !dataObject.isEmpty()) {
        objects = new ArrayList<>();

        for (Iterator<Row> iterator = dataObject.getRows(ORG_OBJECT); iterator.hasNext();) {
          Row row = iterator.next();
          objects.add(buildObjectFromRow(row));
        }
      }
    } catch (SchemaLookupException | DataAccessException e) {
      throw new PersistenceException(e);
    }

    return objects;
  }

  /**
   * Lists lean summaries of a bucket's rows, optionally narrowed by prefix and an upload-time
   * cutoff. Results are sorted newest upload first, with ZOS_OBJECT_ID as a descending tie-break,
   * and paged by offset and total. It returns null when nothing matches.
   */
  @Override
  public List<ZOSObjectSummary> findAllSummaries(ZOSBucket bucket, String prefix, int offset, int total,
      long beforeEpochMilli) throws PersistenceException {
    List<ZOSObjectSummary> summaries = null;

    // Query
    SelectQuery query = new SelectQueryImpl(new Table(ORG_OBJECT));
    query.addSelectColumn(new Column(ORG_OBJECT, "ZOS_OBJECT_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "KEY"));
    query.addSelectColumn(new Column(ORG_OBJECT, "RESOURCE_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "VERSION"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_LENGTH"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_CHECKSUM"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPLOADED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPDATED_AT"));

    Criteria bucketCriteria = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucket.getName(), 0, false);

    if (prefix != null) {
      prefix = QueryUtils.escapeSpecialCharacters(prefix);

      Criteria keyStartsWith = new Criteria(new Column(ORG_OBJECT, "KEY"), prefix, 10, false);
      bucketCriteria = bucketCriteria.and(keyStartsWith);
    }

    // The DELETED_AT criterion here uses comparator code 6.
    Criteria objectNotMarkedAsDeleted = new Criteria(new Column(ORG_OBJECT, "DELETED_AT"), 0, 6);

    Criteria criteria = bucketCriteria.and(objectNotMarkedAsDeleted);

    // A beforeEpochMilli of 0 leaves out the cutoff on UPLOADED_AT.
    if (beforeEpochMilli != 0L) {
      criteria = criteria.and(new Criteria(new Column(ORG_OBJECT, "UPLOADED_AT"), beforeEpochMilli, 6));
    }

    query.setCriteria(criteria);

    SortColumn sortColumnUsingUploadedAt = new SortColumn(ORG_OBJECT, "UPLOADED_AT", false);
    SortColumn sortColumnUsingObjectsPK = new SortColumn(ORG_OBJECT, "ZOS_OBJECT_ID", false);

    List<SortColumn> sortColumnList = new ArrayList<>();

    sortColumnList.add(sortColumnUsingUploadedAt);
    sortColumnList.add(sortColumnUsingObjectsPK);

    query.addSortColumns(sortColumnList);
    query.setRange(new Range(offset, total));

    // Get
    try {
      DataObject dataObject = DataAccess.get(query);

      if (dataObject != null && !dataObject.isEmpty()) {
        summaries = new ArrayList<>();

        Iterator<Row> iterator = dataObject.getRows(ORG_OBJECT);

        while (iterator.hasNext()) {
          Row row = iterator.next();

          // @formatter:off
          ZOSObject object = new ZOSObject();
          object.setKey((String) row.get("KEY"));
          // Casting the raw value to long unboxes a Long, so a null CONTENT_LENGTH, UPLOADED_AT or
          // UPDATED_AT would throw a NullPointerException.
          object.setContentLength((long) row.get("CONTENT_LENGTH"));
          object.setChecksum((String) row.get("CONTENT_CHECKSUM"));
          object.setResourceId((String) row.get("RESOURCE_ID"));
          object.setUploadedAt((long) row.get("UPLOADED_AT"));
          // CREATED_AT is not among the selected columns for this query.
          object.setCreatedAt((Timestamp) row.get("CREATED_AT"));
          object.setUpdatedAt((long) row.get("UPDATED_AT"));
          // @formatter:on

          String versionId = (String) row.get("VERSION");
          // "NV" leaves the version unset; a null VERSION would throw a NullPointerException at
          // equals.
          if (!versionId.equals("NV")) {
            object.setVersion(versionId);
          }

          // The caller's bucket is attached to each object before summary() is taken.
          object.setBucket(bucket);

          summaries.add(object.summary());
        }
      }
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }

    return summaries;
  }

  /**
   * Loads one object by bucket name and key from the named schema, with an exact version match
   * when fetchSpecifiedVersion is true. No sort is set in either case, so with several live
   * versions and no requested version the first row returned is used. It returns null when nothing
   * matches.
   */
  @Override
  public ZOSObject findBySchema(String schema, String bucketName, String key, boolean fetchSpecifiedVersion,
      String version) throws PersistenceException {
    ZOSObject object = null;

    // Query
    SelectQuery query = new SelectQueryImpl(new Table(ORG_OBJECT));

    // @formatter:off
    query.addSelectColumn(new Column(ORG_OBJECT, "ZOS_OBJECT_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BUCKET_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BUCKET_GUID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BUCKET_NAME"));
    query.addSelectColumn(new Column(ORG_OBJECT, "KEY"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BLOCK_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "PARTITION_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "RESOURCE_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "VERSION"));
    query.addSelectColumn(new Column(ORG_OBJECT, "OWNER"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPLOADED_BY"));
    query.addSelectColumn(new Column(ORG_OBJECT, "ENCRYPTED"));
    query.addSelectColumn(new Column(ORG_OBJECT, "ENCRYPTION_TYPE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_TYPE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_LENGTH"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_LANGUAGE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_CHECKSUM"));
    query.addSelectColumn(new Column(ORG_OBJECT, "COMPRESSED"));
    query.addSelectColumn(new Column(ORG_OBJECT, "COMPRESSION_TYPE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "COMPRESSED_LENGTH"));
    query.addSelectColumn(new Column(ORG_OBJECT, "USER_META_LENGTH"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPLOADED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CREATED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPDATED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "DELETED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "TTL"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BIG_FILE"));
    // @formatter:on

    // WHERE Condition
    Criteria matchBucket = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucketName, 0, false);
    Criteria notDeleted = new Criteria(new Column(ORG_OBJECT, "DELETED_AT"), 0, 0);

    Criteria matchKey = new Criteria(new Column(ORG_OBJECT, "KEY"), key, 0, false);

    Criteria criteria = null;

    if (fetchSpecifiedVersion) {
      Criteria matchVersion = new Criteria(new Column(ORG_OBJECT, "VERSION"), version, 0, false);
      criteria = matchBucket.and(matchKey).and(matchVersion).and(notDeleted);
    } else {
      criteria = matchBucket.and(matchKey).and(notDeleted);
    }

    query.setCriteria(criteria);

    // Get
    try {
      // The schema name is resolved to a Persistence here; both lookup and data errors become
      // PersistenceException.
      Persistence persistence = ZOSPersistenceUtil.getSchema(schema);
      DataObject dataObject = persistence.get(query);
      if (dataObject != null && !dataObject.isEmpty()) {

        Row row = dataObject.getFirstRow(ORG_OBJECT);
        object = buildObjectFromRow(row);
      }
    } catch (SchemaLookupException | DataAccessException e) {
      throw new PersistenceException(e);
    }

    return object;
  }

  /**
   * Groups rows that passed both DELETED_AT bounds by bucket id, guid, name and block, reading
   * through a SlaveDataSource connection. It gives one BlockObjectsVO per group with that group's
   * RESOURCE_ID values joined by commas. For example, rows r1, r2 and r3 in one bucket and block
   * give one entry whose file string holds all three ids, in the order the database produces.
   */
  @Override
  public List<BlockObjectsVO> _findDeletedObjectsGroupedByBucketId(long beforeEpochMillis)
      throws PersistenceException {

    List<BlockObjectsVO> blockObjects = new ArrayList<>();

    Table objectsTable = Table.getTable(ORG_OBJECT);

    Column bucketIdColumn = Column.getColumn(ORG_OBJECT, "ZOSB_ID");
    Column bucketGuidColumn = Column.getColumn(ORG_OBJECT, "BUCKET_GUID");
    Column bucketNameColumn = Column.getColumn(ORG_OBJECT, "BUCKET_NAME");
    Column blockIdColumn = Column.getColumn(ORG_OBJECT, "BLOCK_ID");
    Column deletedAtColumn = Column.getColumn(ORG_OBJECT, "DELETED_AT");
    Column resourceIdColumn = Column.getColumn(ORG_OBJECT, "RESOURCE_ID");

    // Comma separated resource ids of each group
    Function filesColumn = Function.createFunction(
        "STRATUS_GROUP_CONCAT",
        new Object[] { resourceIdColumn, "," });
    // The alias is what resultSet.getString(FILES) reads, so the alias and the lookup share the
    // FILES constant.
    filesColumn.setColumnAlias(FILES);

    List<Column> selectColumns = new ArrayList<>();
    selectColumns.add(bucketIdColumn);
    selectColumns.add(bucketGuidColumn);
    selectColumns.add(bucketNameColumn);
    selectColumns.add(blockIdColumn);
    selectColumns.add(filesColumn);

    // The group columns are exactly the non-aggregate select columns, which SQL GROUP BY needs for
    // every selected column outside the aggregate.
    List<Column> groupColumns = new ArrayList<>();
    groupColumns.add(bucketIdColumn);
    groupColumns.add(bucketGuidColumn);
    groupColumns.add(bucketNameColumn);
    groupColumns.add(blockIdColumn);

    Criteria deletedAtCriteria = new Criteria(deletedAtColumn, 0, 5)
        .and(new Criteria(deletedAtColumn, beforeEpochMillis, 7));

    // DELETED_AT is bounded on both sides, against 0 with code 5 and against beforeEpochMillis
    // with code 7.
    SelectQuery selectQuery = new SelectQueryImpl(objectsTable);
    selectQuery.addSelectColumns(selectColumns);
    selectQuery.setGroupByClause(new GroupByClause(groupColumns));
    selectQuery.setCriteria(deletedAtCriteria);

    // The query is rendered to SQL text by getSelectSQL and run on a plain Statement; all three
    // resources close in reverse order when the block ends.
    try (
        Connection connection = ((SlaveDataSource) BeanUtil.lookup(SLAVE_DATA_SOURCE_NAME)).getConnection();
        Statement statement = connection.createStatement();
        ResultSet resultSet = statement.executeQuery(RelationalAPI.getInstance().getSelectSQL(selectQuery))) {

      while (resultSet.next()) {
        // ZOSB_ID is read as the bucket key for the value object, while BUCKET_ID is not selected
        // here.
        long bucketPK = resultSet.getLong("ZOSB_ID");
        String bucketName = resultSet.getString("BUCKET_NAME");
        String bucketGuid = resultSet.getString("BUCKET_GUID");
        String blockId = resultSet.getString("BLOCK_ID");
        String concatenatedFileName = resultSet.getString(FILES);

        BlockObjectsVO objects = new BlockObjectsVO(bucketPK, bucketGuid, bucketName, blockId, concatenatedFileName);
        blockObjects.add(objects);
      }

    } catch (Exception e) {
      throw new PersistenceException(e);
    }

    return blockObjects;
  }

  /**
   * Returns the ids of rows passing notDeleted whose TTL passes two criteria: one against 0 and
   * one against beforeEpoch. It reads through a SlaveDataSource connection and returns an empty
   * list when nothing matches.
   */
  @Override
  public List<Long> _findByTTLInterval(long beforeEpoch) throws PersistenceException {
    List<Long> objectsPK = new ArrayList<>();
    SelectQuery query = new SelectQueryImpl(new Table(ORG_OBJECT));
    query.addSelectColumn(new Column(ORG_OBJECT, "ZOS_OBJECT_ID"));

    Criteria notDeleted = new Criteria(new Column(ORG_OBJECT, "DELETED_AT"), 0, 0);

    Criteria ttlCriteria = new Criteria(new Column(ORG_OBJECT, "TTL"), 0, 5)
        .and(new Criteria(new Column(ORG_OBJECT, "TTL"), beforeEpoch, 7));

    Criteria selectCriteria = notDeleted.and(ttlCriteria);
    query.setCriteria(selectCriteria);

    try (
        Connection connection = ((SlaveDataSource) BeanUtil.lookup(SLAVE_DATA_SOURCE_NAME)).getConnection();
        Statement statement = connection.createStatement();
        ResultSet resultSet = statement.executeQuery(RelationalAPI.getInstance().getSelectSQL(query))) {

      while (resultSet.next()) {
        // getLong returns 0 for an SQL NULL under JDBC rules, but ZOS_OBJECT_ID is the row key
        // used everywhere else.
        objectsPK.add(resultSet.getLong("ZOS_OBJECT_ID"));
      }

    } catch (Exception e) {
      throw new PersistenceException(e);
    }
    return objectsPK;
  }

  /**
   * Loads a lean object with only key, id, block, resource, partition and big-file flag. It
   * matches bucket name and key among live rows, with no version filter and no sort, so with
   * several versions the first row returned is used. It returns null when nothing matches.
   */
  @Override
  public ZOSObject findOrNull(ZOSBucket bucket, String key) throws PersistenceException {
    ZOSObject object = null;

    // Query
    SelectQuery query = new SelectQueryImpl(new Table(ORG_OBJECT));
    query.addSelectColumn(new Column(ORG_OBJECT, "ZOS_OBJECT_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BLOCK_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "RESOURCE_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "PARTITION_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "BIG_FILE"));

    // WHERE Condition
    Criteria matchBucket = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucket.getName(), 0, false);
    Criteria notDeleted = new Criteria(new Column(ORG_OBJECT, "DELETED_AT"), 0, 0);
    Criteria matchKey = new Criteria(new Column(ORG_OBJECT, "KEY"), key, 0, false);

    Criteria criteria = matchBucket.and(matchKey).and(notDeleted);

    query.setCriteria(criteria);

    // Get
    try {
      DataObject dataObject = DataAccess.get(query);

      if (dataObject != null && !dataObject.isEmpty()) {
        Row row = dataObject.getFirstRow(ORG_OBJECT);

        // Only the fields read below are set; callers get defaults for everything else, including
        // the bucket.
        object = new ZOSObject();
        object.setKey(key);
        object.setId((long) row.get("ZOS_OBJECT_ID"));
        object.setBlockId((String) row.get("BLOCK_ID"));
        object.setResourceId((String) row.get("RESOURCE_ID"));
        // The cast to int unboxes an Integer, so a null PARTITION_ID would throw a
        // NullPointerException.
        object.setPartitionId((int) row.get("PARTITION_ID"));
        object.setBigFile((Boolean) row.get("BIG_FILE"));
      }
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }

    return object;
  }

  /**
   * Lists version summaries of one key, newest upload first with ZOS_OBJECT_ID as a descending
   * tie-break, paged by offset and limit. It returns an empty list, never null, when nothing
   * matches.
   */
  @Override
  public List<VersionSummary> findVersionSummaries(ZOSBucket bucket, String key, int offset, int limit,
      long beforeEpochMilli) throws PersistenceException {
    List<VersionSummary> summaries = new ArrayList<>();

    SelectQuery query = new SelectQueryImpl(new Table(ORG_OBJECT));
    query.addSelectColumn(new Column(ORG_OBJECT, "ZOS_OBJECT_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "VERSION"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_LENGTH"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_CHECKSUM"));
    query.addSelectColumn(new Column(ORG_OBJECT, "STORAGE_CLASS"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPLOADED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPDATED_AT"));

    Criteria bucketPKMatches = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucket.getName(), 0, false);
    Criteria objectExists = new Criteria(new Column(ORG_OBJECT, "KEY"), key, 0, false);
    Criteria objectNotMarkedAsDeleted = new Criteria(new Column(ORG_OBJECT, "DELETED_AT"), 0, 0);

    Criteria criteria = bucketPKMatches.and(objectExists).and(objectNotMarkedAsDeleted);

    // A beforeEpochMilli of 0 leaves out the cutoff on UPLOADED_AT.
    if (beforeEpochMilli != 0L) {
      criteria = criteria.and(new Criteria(new Column(ORG_OBJECT, "UPLOADED_AT"), beforeEpochMilli, 6));
    }

    query.setCriteria(criteria);

    SortColumn sortColumnUsingUploadedAt = new SortColumn(ORG_OBJECT, "UPLOADED_AT", false);
    SortColumn sortColumnUsingObjectsPK = new SortColumn(ORG_OBJECT, "ZOS_OBJECT_ID", false);

    List<SortColumn> sortColumnList = new ArrayList<>();

    sortColumnList.add(sortColumnUsingUploadedAt);
    sortColumnList.add(sortColumnUsingObjectsPK);

    query.addSortColumns(sortColumnList);

    Range range = new Range(offset, limit);
    query.setRange(range);

    try {
      DataObject dataObject = DataAccess.get(query);

      if (dataObject != null && !dataObject.isEmpty()) {
        Iterator<Row> iterator = dataObject.getRows(ORG_OBJECT);

        while (iterator.hasNext()) {
          Row row = iterator.next();

          VersionSummary summary = new VersionSummary();

          summary.setSize((long) row.get("CONTENT_LENGTH"));
          summary.setVersionId((String) row.get("VERSION"));
          summary.setEtag((String) row.get("CONTENT_CHECKSUM"));
          summary.setStorageClass((String) row.get("STORAGE_CLASS"));

          // A non-zero UPDATED_AT wins. For example, UPDATED_AT 0 with UPLOADED_AT 1500 gives a
          // last-modified Date of 1500 ms, while UPDATED_AT 2000 gives 2000 ms.
          long updatedAt = (long) row.get("UPDATED_AT");

          // Fall back to the upload time when no update time is recorded
          final long lastModified;
          if (updatedAt != 0L) {
            lastModified = updatedAt;
          } else {
            lastModified = (long) row.get("UPLOADED_AT");
          }

          // The chosen epoch milliseconds become a java.util.Date for the summary.
          summary.setLastModified(new Date(lastModified));

          summaries.add(summary);
        }
      }
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }

    return summaries;
  }

  /**
   * Lists summaries of every live version of the given object's key, newest upload first, without
   * paging. The caller's object is reused for each row, so after the call it holds the values of
   * the last row read, the oldest upload. It returns null when no live version exists.
   */
  @Override
  public List<ZOSObjectSummary> listVersions(ZOSObject object) throws PersistenceException {
    List<ZOSObjectSummary> objectSummaryList = null;

    // Query
    SelectQuery query = new SelectQueryImpl(new Table(ORG_OBJECT));
    query.addSelectColumn(new Column(ORG_OBJECT, "ZOS_OBJECT_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "RESOURCE_ID"));
    query.addSelectColumn(new Column(ORG_OBJECT, "VERSION"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_TYPE"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_LENGTH"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_CHECKSUM"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPLOADED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "CREATED_AT"));
    query.addSelectColumn(new Column(ORG_OBJECT, "UPDATED_AT"));

    // WHERE Condition
    Criteria matchBucketPK = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), object.getBucket().getName(), 0,
        false);
    Criteria matchKeyName = new Criteria(new Column(ORG_OBJECT, "KEY"), object.getKey(), 0, false);
    Criteria objectNotMarkedAsDeleted = new Criteria(new Column(ORG_OBJECT, "DELETED_AT"), 0, 0);
    Criteria criteria = matchBucketPK.and(matchKeyName).and(objectNotMarkedAsDeleted);
    query.setCriteria(criteria);

    SortColumn sortColumn = new SortColumn(ORG_OBJECT, "UPLOADED_AT", false);
    query.addSortColumn(sortColumn);

    try {
      DataObject dataObject = DataAccess.get(query);

      if (dataObject != null && !dataObject.isEmpty()) {
        objectSummaryList = new ArrayList<>();

        for (Iterator<Row> iterator = dataObject.getRows(ORG_OBJECT); iterator.hasNext();) {
          Row row = iterator.next();
          // Each row overwrites these fields on the caller's object before summary() is taken; the
          // summary therefore reflects the current row's values.
          object.setResourceId((String) row.get("RESOURCE_ID"));
          object.setContentLength((long) row.get("CONTENT_LENGTH"));
          object.setUploadedAt((long) row.get("UPLOADED_AT"));
          object.setCreatedAt((Timestamp) row.get("CREATED_AT"));
          object.setUpdatedAt((long) row.get("UPDATED_AT"));
          object.setVersion((String) row.get("VERSION"));
          objectSummaryList.add(object.summary());
        }
      }
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }

    return objectSummaryList;
  }

  /**
   * Soft-deletes rows of a bucket and key by writing the object's deletedAt and setting TTL to 0,
   * limited to rows passing the DELETED_AT criterion. When the object has no version, or the
   * version "NV", every matching live version of the key is marked.
   */
  @Override
  public void remove(ZOSObject object) throws PersistenceException {

    // Query
    UpdateQuery query = new UpdateQueryImpl(ORG_OBJECT);

    // @formatter:off
    query.setUpdateColumn("TTL", 0L);
    // The deletion time comes from the object, so the caller decides the timestamp stored.
    query.setUpdateColumn("DELETED_AT", object.getDeletedAt());

    // WHERE Condition
    Criteria bucketExists = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), object.getBucket().getName(), 0,
        false);
    Criteria objectExists = new Criteria(new Column(ORG_OBJECT, "KEY"), object.getKey(), 0, false);

    Criteria criteria = bucketExists.and(objectExists);

    // Only a version other than null or "NV" narrows the update to that single version.
    if (object.getVersion() != null && !object.getVersion().equals("NV")) {
      Criteria objectVersionMatches = new Criteria(new Column(ORG_OBJECT, "VERSION"), object.getVersion(), 0,
          false);

      criteria = criteria.and(objectVersionMatches);
    }

    Criteria objectNotMarkedAsDeleted = new Criteria(new Column(ORG_OBJECT, "DELETED_AT"), 0, 0);

    criteria = criteria.and(objectNotMarkedAsDeleted);
    query.setCriteria(criteria);
    // @formatter:on

    try {
      // The updated row count is not checked, so a key with no live rows completes without error.
      DataAccess.update(query);
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Soft-deletes every row of the bucket that passes the DELETED_AT criterion, stamping the
   * current time in milliseconds and setting TTL to 0.
   */
  @Override
  public void removeAll(ZOSBucket bucket) throws PersistenceException {
    // Query
    UpdateQuery query = new UpdateQueryImpl(ORG_OBJECT);
    query.setUpdateColumn("TTL", 0L);
    query.setUpdateColumn("DELETED_AT", System.currentTimeMillis());

    // WHERE Condition
    Criteria bucketNameMatches = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucket.getName(), 0, false);
    // The DELETED_AT criterion here uses comparator code 6.
    Criteria objectNotMarkedAsDeleted = new Criteria(new Column(ORG_OBJECT, "DELETED_AT"), 0, 6);
    Criteria criteria = bucketNameMatches.and(objectNotMarkedAsDeleted);
    query.setCriteria(criteria);

    try {
      DataAccess.update(query);
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Soft-deletes rows by their ZOS_OBJECT_ID with the given deletion time, setting TTL to 0,
   * without any bucket or DELETED_AT condition.
   */
  @Override
  public void removeAll(List<ZOSObject> deletableObjects, long deletedAt) throws PersistenceException {
    // Query
    UpdateQuery query = new UpdateQueryImpl(ORG_OBJECT);
    query.setUpdateColumn("TTL", 0L);
    query.setUpdateColumn("DELETED_AT", deletedAt);

    List<Long> ids = new ArrayList<>();
    // The ids become a long[] through mapToLong, which unboxes each Long, so an object with a null
    // id fails with a NullPointerException.
    deletableObjects.forEach(object -> ids.add(object.getId()));
    Criteria objectIdMatches = new Criteria(new Column(ORG_OBJECT, "ZOS_OBJECT_ID"),
        (ids.stream().mapToLong(l -> l).toArray()), 8);

    query.setCriteria(objectIdMatches);

    try {
      DataAccess.update(query);
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Soft-deletes live rows of the bucket matching any of the objects' key or key-and-version
   * pairs, with the given time and TTL set to 0. An object without a version matches every live
   * version of its key.
   */
  @Override
  public void removeAll(ZOSBucket bucket, List<ZOSObject> deletableObjects, long deletedAt)
      throws PersistenceException {
    // @formatter:off
    //DELETED_AT = CURRENT_TIME
    UpdateQuery query = new UpdateQueryImpl(ORG_OBJECT);
    query.setUpdateColumn("DELETED_AT", deletedAt);
    query.setUpdateColumn("TTL", 0L);

    //BUCKET
    Criteria metaCriteria = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucket.getName(), 0, false);

    //KEY
    Criteria allKeysCriteria = null;
    for (ZOSObject object : deletableObjects) {
      // One OR term per object: key alone, or key AND version when the version has length.
      Criteria keyCriteria = new Criteria(new Column(ORG_OBJECT, "KEY"), object.getKey(), 0, false);

      if (com.zoho.dfs.commons.util.Strings.hasLength(object.getVersion()))
        keyCriteria = keyCriteria.and(new Criteria(new Column(ORG_OBJECT, "VERSION"), object.getVersion(), 0,
            false));

      if (allKeysCriteria == null) {
        allKeysCriteria = keyCriteria;
      } else {
        allKeysCriteria = allKeysCriteria.or(keyCriteria);
      }
    }
    // @formatter:on

    //ONLY IF EXISTS
    Criteria notDeleted = new Criteria(new Column(ORG_OBJECT, "DELETED_AT"), 0, 0);

    // The bucket and live-row conditions wrap the whole OR group, so a pair from the list never
    // reaches rows of another bucket.
    Criteria finalCriteria = metaCriteria.and(allKeysCriteria).and(notDeleted);
    query.setCriteria(finalCriteria);

    try {
      DataAccess.update(query);
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Soft-deletes only the newest live upload of the object's key, writing the object's deletedAt
   * and TTL 0. A one-row subquery sorted by UPLOADED_AT descending picks that row's id, and the
   * update is joined to it on ZOS_OBJECT_ID. Rows not in the subquery are not touched.
   */
  @Override
  public void removeLatestVersion(ZOSObject object) throws PersistenceException {
    // @formatter:off
    // Query
    UpdateQuery updateQuery = new UpdateQueryImpl(ORG_OBJECT);
    updateQuery.setUpdateColumn("TTL", 0L);
    updateQuery.setUpdateColumn("DELETED_AT", object.getDeletedAt());

    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ORG_OBJECT));
    selectQuery.addSelectColumn(Column.getColumn(ORG_OBJECT, "ZOS_OBJECT_ID"));

    // WHERE Condition
    Criteria criteria = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), object.getBucket().getName(), 0,
        false)
            .and(new Criteria(new Column(ORG_OBJECT, "KEY"), object.getKey(), 0, false))
            .and(new Criteria(new Column(ORG_OBJECT, "DELETED_AT"), 0, 0));

    // The subquery applies the bucket, key and live-row criteria, so the newest row is chosen
    // among live versions only.
    selectQuery.setCriteria(criteria);

    SortColumn sortColumn = new SortColumn(ORG_OBJECT, "UPLOADED_AT", false);
    selectQuery.addSortColumn(sortColumn);

    Range range = new Range(0, 1);
    // Range(0, 1) keeps just the first row after the descending sort, so the derived table holds a
    // single id.
    selectQuery.setRange(range);

    // Latest version only: join against the newest row of the key
    DerivedTable derivedTable = new DerivedTable("a", selectQuery);

    // The join is on ZOS_OBJECT_ID between ZOSObjects and the derived table "a" with join type 2;
    // the updated rows are those the join keeps.
    Join join = new Join(Table.getTable(ORG_OBJECT), derivedTable, new String[] { "ZOS_OBJECT_ID" },
        new String[] { "ZOS_OBJECT_ID" }, 2);

    updateQuery.addJoin(join);
    // @formatter:on

    try {
      DataAccess.update(updateQuery);
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Deletes the objects of a bucket
   *
   * @param bucketName
   *          : The name of the bucket
   * @param resourceIds
   *          : The list of resourceIds to be deleted
   * @throws PersistenceException
   *           : The Persistence Exception
   */
  @Override
  public void purgeAll(String bucketName, List<String> resourceIds) throws PersistenceException {
    // Hard-deletes rows of the bucket whose RESOURCE_ID is in the given list and whose DELETED_AT
    // passes the markedAsDeleted criterion, comparator code 5 against 0.
    DeleteQuery deleteQuery = new DeleteQueryImpl(ORG_OBJECT);

    // WHERE Condition
    Criteria bucketIdMatches = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucketName, 0, false);
    // The list becomes an Object[] for a membership test with comparator code 8 on RESOURCE_ID.
    Criteria resourceIdMatches = new Criteria(new Column(ORG_OBJECT, "RESOURCE_ID"), resourceIds.toArray(), 8,
        false);
    Criteria markedAsDeleted = new Criteria(new Column(ORG_OBJECT, "DELETED_AT"), 0, 5);

    Criteria deleteCriteria = bucketIdMatches.and(resourceIdMatches).and(markedAsDeleted);
    deleteQuery.setCriteria(deleteCriteria);

    try {
      DataAccess.delete(deleteQuery);
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Soft-deletes rows by primary key with the given time and TTL 0, with no bucket or DELETED_AT
   * condition, so already-deleted rows get the new time written too.
   */
  @Override
  public void removeByPrimaryKeys(List<Long> objectPKs, long deletedAt) throws PersistenceException {
    // Query
    UpdateQuery query = new UpdateQueryImpl(ORG_OBJECT);

    // @formatter:off
    query.setUpdateColumn("TTL", 0L);
    query.setUpdateColumn("DELETED_AT", deletedAt);

    // WHERE Condition
    Criteria matchPKs = new Criteria(new Column(ORG_OBJECT, "ZOS_OBJECT_ID"), objectPKs.toArray(new Long[0]), 8);

    query.setCriteria(matchPKs);
    // @formatter:on

    try {
      DataAccess.update(query);
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Soft-deletes every row of the bucket whose key starts with the given prefix, after escaping
   * it, with the given time and TTL 0. The criteria hold no DELETED_AT condition.
   */
  @Override
  public void removeByPrefix(ZOSBucket bucket, String prefix, long deletedAt) throws PersistenceException {
    // Query
    UpdateQuery query = new UpdateQueryImpl(ORG_OBJECT);

    // @formatter:off
    query.setUpdateColumn("TTL", 0L);
    query.setUpdateColumn("DELETED_AT", deletedAt);

    // WHERE Condition
    prefix = QueryUtils.escapeSpecialCharacters(prefix);

    Criteria bucketMatches = new Criteria(Column.getColumn(ORG_OBJECT, "BUCKET_NAME"), bucket.getName(), 0, false);
    Criteria prefixMatches = new Criteria(Column.getColumn(ORG_OBJECT, "KEY"), prefix, 10, false);

    query.setCriteria(bucketMatches.and(prefixMatches));
    // @formatter:on

    try {
      DataAccess.update(query);
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Sets KEY to replaceKey and UPDATED_AT to now on every live row of the bucket with searchKey,
   * so all live versions of that key are renamed together.
   */
  @Override
  public void rename(ZOSBucket bucket, String searchKey, String replaceKey) throws PersistenceException {
    UpdateQuery query = new UpdateQueryImpl(ORG_OBJECT);

    // @formatter:off
    query.setUpdateColumn("KEY", replaceKey);
    query.setUpdateColumn("UPDATED_AT", System.currentTimeMillis());

    // WHERE Condition
    Criteria bucketNameMatches = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucket.getName(), 0, false);
    Criteria objectExists = new Criteria(new Column(ORG_OBJECT, "KEY"), searchKey, 0, false);
    Criteria objectNotMarkedAsDeleted = new Criteria(new Column(ORG_OBJECT, "DELETED_AT"), 0, 0);
    Criteria criteria = bucketNameMatches.and(objectExists).and(objectNotMarkedAsDeleted);
    query.setCriteria(criteria);
    // @formatter:on

    try {
      DataAccess.update(query);
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Renames many keys in one update, rewriting the first occurrence of oldPrefix in each listed
   * key to newPrefix. Only live rows of the bucket listed in objectKeys and passing the UPDATED_AT
   * cutoff are changed. Every changed row gets UPDATED_AT set to the current time.
   */
  @Override
  public void renameByPrefix(ZOSBucket bucket, String oldPrefix, String newPrefix, List<String> objectKeys,
      long beforeEpochMilli) throws PersistenceException {
    UpdateQuery query = new UpdateQueryImpl(ORG_OBJECT);

    // CASE WHEN KEY = old THEN new ... for each key
    CaseExpression ce = new CaseExpression("ColumnAlias");

    // Adds one WHEN per key, mapping that exact key to its rewritten form; the KEY criterion on
    // the update limits rows to the same keys, so every updated row has a matching WHEN.
    for (String objectKey : objectKeys) {
      // Pattern.quote and Matcher.quoteReplacement make both prefixes literal text. For example,
      // oldPrefix "docs/" and newPrefix "archive/" turn "docs/a/docs/b.txt" into
      // "archive/a/docs/b.txt", leaving the second "docs/" unchanged.
      String replaceKey = objectKey.replaceFirst(Pattern.quote(oldPrefix), Matcher.quoteReplacement(newPrefix));
      Criteria objectExists = new Criteria(new Column(ORG_OBJECT, "KEY"), objectKey, 0, false);
      ce.addWhen(objectExists, replaceKey);
    }

    query.setUpdateColumn("KEY", ce);
    // UPDATED_AT is set in the same update, so a later call with an earlier beforeEpochMilli no
    // longer selects these rows.
    query.setUpdateColumn("UPDATED_AT", System.currentTimeMillis());

    Criteria bucketNameMatches = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucket.getName(), 0, false);
    Criteria objectNotMarkedAsDeleted = new Criteria(new Column(ORG_OBJECT, "DELETED_AT"), 0, 0);
    // UPDATED_AT is compared with beforeEpochMilli using comparator code 6.
    Criteria objectUpdatedBeforeThisEpoch = new Criteria(new Column(ORG_OBJECT, "UPDATED_AT"), beforeEpochMilli,
        6);

    Criteria criteria = bucketNameMatches.and(objectNotMarkedAsDeleted).and(objectUpdatedBeforeThisEpoch);
    // The key list becomes an Object[] matched with comparator code 8, the same keys used for the
    // WHEN branches.
    Criteria objectKeyMatched = new Criteria(new Column(ORG_OBJECT, "KEY"), objectKeys.toArray(), 8, false);
    query.setCriteria(criteria.and(objectKeyMatched));

    try {
      DataAccess.update(query);
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Writes the TTL and the current UPDATED_AT on live rows of the bucket matching the objects' key
   * or key-and-version pairs. The objectTTLNotSet criterion, TTL against 0, limits it to rows that
   * pass that test, so rows failing it keep their TTL.
   */
  @Override
  public void setTTL(ZOSBucket bucket, List<ZOSObject> objects, long ttlInSeconds) throws PersistenceException {
    // @formatter:off
    UpdateQuery query = new UpdateQueryImpl(ORG_OBJECT);
    query.setUpdateColumn("TTL", ttlInSeconds);
    query.setUpdateColumn("UPDATED_AT", System.currentTimeMillis());

    // METADATA
    Criteria metaCriteria = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucket.getName(), 0, false);

    // KEY
    Criteria allKeysCriteria = null; // KEY = xxx && VERSION = xxx , AND NESTED
    for (ZOSObject object : objects) {
      // One OR term per object; an object without a version matches every live version of its key.
      Criteria keyCriteria = new Criteria(new Column(ORG_OBJECT, "KEY"), object.getKey(), 0, false);

      if (com.zoho.dfs.commons.util.Strings.hasLength(object.getVersion())) {
        keyCriteria = keyCriteria.and(new Criteria(new Column(ORG_OBJECT, "VERSION"), object.getVersion(), 0,
            false));
      }

      if (allKeysCriteria == null) {
        allKeysCriteria = keyCriteria;
      } else {
        allKeysCriteria = allKeysCriteria.or(keyCriteria);
      }
    }

    // ONLY IF EXISTS
    Criteria objectNotMarkedDeleted = new Criteria(new Column(ORG_OBJECT, "DELETED_AT"), 0, 0);

    // TTL not set
    Criteria objectTTLNotSet = new Criteria(new Column(ORG_OBJECT, "TTL"), 0, 0);

    // The bucket, live-row and TTL conditions wrap the whole OR group, so each applies to every
    // listed key.
    Criteria combinedCriteria = metaCriteria.and(allKeysCriteria).and(objectNotMarkedDeleted)
        .and(objectTTLNotSet);
    query.setCriteria(combinedCriteria);
    // @formatter:on

    try {
      DataAccess.update(query);
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Writes the TTL and the current UPDATED_AT on live rows of the bucket matching the objects' key
   * or key-and-version pairs. There is no TTL condition, so a TTL already set is overwritten.
   */
  @Override
  public void updateTTL(ZOSBucket bucket, List<ZOSObject> objects, long ttlInSeconds)
      throws PersistenceException {
    // @formatter:off
    UpdateQuery query = new UpdateQueryImpl(ORG_OBJECT);
    query.setUpdateColumn("TTL", ttlInSeconds);
    query.setUpdateColumn("UPDATED_AT", System.currentTimeMillis());

    // METADATA
    Criteria metaCriteria = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucket.getName(), 0, false);

    // KEY
    Criteria allKeysCriteria = null; // KEY = xxx && VERSION = xxx , AND NESTED
    // Same OR group as setTTL: key alone, or key AND version when the version has length.
    for (ZOSObject object : objects) {
      Criteria keyCriteria = new Criteria(new Column(ORG_OBJECT, "KEY"), object.getKey(), 0, false);

      if (com.zoho.dfs.commons.util.Strings.hasLength(object.getVersion())) {
        keyCriteria = keyCriteria.and(new Criteria(new Column(ORG_OBJECT, "VERSION"), object.getVersion(), 0,
            false));
      }

      if (allKeysCriteria == null) {
        allKeysCriteria = keyCriteria;
      } else {
        allKeysCriteria = allKeysCriteria.or(keyCriteria);
      }
    }

    // ONLY IF EXISTS
    Criteria objectNotMarkedDeleted = new Criteria(new Column(ORG_OBJECT, "DELETED_AT"), 0, 0);

    // Without the TTL criterion that setTTL adds, every matched live row is updated.
    Criteria combinedCriteria = metaCriteria.and(allKeysCriteria).and(objectNotMarkedDeleted);
    query.setCriteria(combinedCriteria);
    // @formatter:on

    try {
      DataAccess.update(query);
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Writes TTL 0 and the current UPDATED_AT on live rows of the bucket matching the objects' key
   * or key-and-version pairs, using the same matching rules as setTTL and updateTTL.
   */
  @Override
  public void resetTTL(ZOSBucket bucket, List<ZOSObject> objects) throws PersistenceException {
    // @formatter:off
    UpdateQuery query = new UpdateQueryImpl(ORG_OBJECT);
    query.setUpdateColumn("TTL", 0);
    query.setUpdateColumn("UPDATED_AT", System.currentTimeMillis());

    // METADATA
    Criteria metaCriteria = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucket.getName(), 0, false);

    // KEY
    Criteria allKeysCriteria = null; // KEY = xxx && VERSION = xxx , AND NESTED
    // An object without a version resets the TTL of every live version of its key.
    for (ZOSObject object : objects) {
      Criteria keyCriteria = new Criteria(new Column(ORG_OBJECT, "KEY"), object.getKey(), 0, false);

      if (com.zoho.dfs.commons.util.Strings.hasLength(object.getVersion())) {
        keyCriteria = keyCriteria.and(new Criteria(new Column(ORG_OBJECT, "VERSION"), object.getVersion(), 0,
            false));
      }

      if (allKeysCriteria == null) {
        allKeysCriteria = keyCriteria;
      } else {
        allKeysCriteria = allKeysCriteria.or(keyCriteria);
      }
    }

    // ONLY IF EXISTS
    Criteria objectNotMarkedDeleted = new Criteria(new Column(ORG_OBJECT, "DELETED_AT"), 0, 0);

    Criteria combinedCriteria = metaCriteria.and(allKeysCriteria).and(objectNotMarkedDeleted);
    query.setCriteria(combinedCriteria);
    // @formatter:on

    try {
      DataAccess.update(query);
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Overwrites the content, storage, encryption, compression and timestamp columns of the row
   * whose ZOS_OBJECT_ID equals the object's id. It throws unless exactly one row was updated.
   */
  @Override
  public void update(ZOSObject object) throws PersistenceException {
    // Query
    UpdateQuery query = new UpdateQueryImpl(ORG_OBJECT);

    // @formatter:off
    query.setUpdateColumn("RESOURCE_ID", object.getResourceId());
    query.setUpdateColumn("BLOCK_ID", object.getBlockId());
    query.setUpdateColumn("PARTITION_ID", object.getPartitionId());
    query.setUpdateColumn("CONTENT_TYPE", object.getContentType());
    query.setUpdateColumn("CONTENT_LENGTH", object.getContentLength());
    query.setUpdateColumn("CONTENT_LANGUAGE", object.getContentLanguage());
    query.setUpdateColumn("CONTENT_CHECKSUM", object.getChecksum());
    // getStorageClass, getEncryptionType and getCompressionType are dereferenced directly, so a
    // null in any of them throws before the update runs.
    query.setUpdateColumn("STORAGE_CLASS", object.getStorageClass().name());
    query.setUpdateColumn("ENCRYPTED", object.isEncrypted());
    query.setUpdateColumn("ENCRYPTION_TYPE", object.getEncryptionType().getType());
    query.setUpdateColumn("COMPRESSED", object.isCompressed());
    query.setUpdateColumn("COMPRESSION_TYPE", object.getCompressionType().id());
    query.setUpdateColumn("COMPRESSED_LENGTH", object.getCompressedLength());
    query.setUpdateColumn("USER_META_LENGTH", object.getUserMetadataLength());
    query.setUpdateColumn("UPDATED_AT", object.getUpdatedAt());
    query.setUpdateColumn("BIG_FILE", object.isBigFile());

    // WHERE Condition
    Criteria matchObjectPK = new Criteria(new Column(ORG_OBJECT, "ZOS_OBJECT_ID"), object.getId(), 0);

    query.setCriteria(matchObjectPK);
    // @formatter:on

    try {
      int updatedRows = DataAccess.update(query);

      // Zero rows, as with an unknown id, and more than one row both fail. The
      // PersistenceException thrown here is not a DataAccessException, so it leaves through the
      // method unchanged.
      if (updatedRows != 1) {
        throw new PersistenceException(String.format("No rows updated : %s", object.toString()));
      } else {
        // The message is built through a Supplier, so toString runs only when INFO logging is
        // enabled.
        LOG.info(() -> String.format("%s updated successfully.", object.toString()));
      }
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }
  }

  //HELPERS
  private ZOSObject buildObjectFromRow(Row row) {
    // Maps one row of ZOSObjects or ObjectsTrash to a ZOSObject with a partially filled bucket:
    // bucketId, guid and name only. Callers that need ZOSB_ID set it afterwards. Many columns are
    // cast straight from the row to primitives, so those must be present and non-null in the query
    // result.
    ZOSObject object = new ZOSObject();

    ZOSBucket bucket = new ZOSBucket();
    // The (long) cast unboxes a Long, so the row must carry a non-null BUCKET_ID, the same for
    // ZOS_OBJECT_ID, OWNER and the other primitive casts below.
    bucket.setBucketId((long) row.get("BUCKET_ID"));

    String guid = (String) row.get("BUCKET_GUID");
    // A guid equal to "-XX" leaves the bucket guid unset; any other value, including null, is
    // copied.
    if (!"-XX".equals(guid)) {
      bucket.setGuid(guid);
    }

    bucket.setName((String) row.get("BUCKET_NAME"));

    // @formatter:off
    object.setBucket(bucket);
    object.setId((long) row.get("ZOS_OBJECT_ID"));
    object.setKey((String) row.get("KEY"));
    object.setResourceId((String) row.get("RESOURCE_ID"));

    String version = (String) row.get("VERSION");
    // "NV" leaves the version unset on the object; a null VERSION would throw a
    // NullPointerException at equals.
    if (!version.equals("NV")) {
      object.setVersion(version);
    }

    object.setBlockId((String) row.get("BLOCK_ID"));
    object.setPartitionId((int) row.get("PARTITION_ID"));
    object.setOwner((long) row.get("OWNER"));
    object.setUploadedBy((String) row.get("UPLOADED_BY"));

    boolean encrypted = (boolean) row.get("ENCRYPTED");
    object.setEncrypted(encrypted);
    // ENCRYPTION_TYPE is read only when ENCRYPTED is true, so unencrypted rows keep the ZOSObject
    // default type.
    if (encrypted) {
      int type = (int) row.get("ENCRYPTION_TYPE");
      EncryptionType encryptionType = EncryptionType.getEncryptionType(type);
      object.setEncryptionType(encryptionType);
    }

    object.setContentType((String) row.get("CONTENT_TYPE"));
    object.setContentLength((long) row.get("CONTENT_LENGTH"));
    object.setContentLanguage((String) row.get("CONTENT_LANGUAGE"));
    object.setCompressed((boolean) row.get("COMPRESSED"));
    // A null COMPRESSION_TYPE, for example when the column is not selected or not stored, maps to
    // CompressionType.NONE instead of failing the cast.
    object.setCompressionType(
        (row.get("COMPRESSION_TYPE") != null)
        ? CompressionType.from((int) row.get("COMPRESSION_TYPE"))
            : CompressionType.NONE
        );
    // A null COMPRESSED_LENGTH becomes 0; for example, the prefix listings do not select this
    // column.
    object.setCompressedLength((row.get("COMPRESSED_LENGTH") != null) ? (long) row.get("COMPRESSED_LENGTH") : 0);
    object.setChecksum((String) row.get("CONTENT_CHECKSUM"));
    object.setUserMetadataLength((int) row.get("USER_META_LENGTH"));
    object.setUploadedAt((long) row.get("UPLOADED_AT"));
    object.setCreatedAt((Timestamp) row.get("CREATED_AT"));
    object.setUpdatedAt((long) row.get("UPDATED_AT"));
    object.setTtl((long) row.get("TTL"));
    // BIG_FILE is cast to Boolean rather than boolean, so a null value is passed on to setBigFile
    // unchanged.
    object.setBigFile((Boolean) row.get("BIG_FILE"));
    // @formatter:on

    return object;
  }

  /**
   * Copies every row matching the criteria into the trash, with no sort and no range.
   */
  private void copyToTrashByCriteria(Criteria criteria) throws PersistenceException {
    copyToTrashByCriteria(criteria, null, null);
  }

  /**
   * Copies ZOSObjects rows matching the criteria into ObjectsTrash with one INSERT ... SELECT on a
   * master connection from RelationalAPI. Each copied row also gets the current time as its DEL_AT
   * value. The optional sort column and range are applied to the select before it is rendered.
   */
  private void copyToTrashByCriteria(Criteria criteria, SortColumn sortColumn, Range range)
      throws PersistenceException {
    // prepareSelectQuery fixes the column order of the select; INSERT ... SELECT pairs columns by
    // position, so that order must match the trash column list built below.
    SelectQuery selectQuery = prepareSelectQuery();
    // Current time as the trash deletion time column
    Column deletedAt = Column.createFunction("STRATUS_DUMMY_COL",
        new Object[] { System.currentTimeMillis() });
    deletedAt.setDataType("BIGINT");
    // DEL_AT is added last, after the columns of prepareSelectQuery, so it lines up with the last
    // trash column.
    deletedAt.setColumnAlias("DEL_AT");
    selectQuery.addSelectColumn(deletedAt);
    if (sortColumn != null) {
      selectQuery.addSortColumn(sortColumn);
    }
    if (range != null) {
      selectQuery.setRange(range);
    }
    selectQuery.setCriteria(criteria);

    // Builds the trash table's column list qualified for the database vendor read from
    // configuration; its order has to agree with the select columns plus DEL_AT.
    String trashTableColumns = Tables.createQualifiedNotation(ORG_OBJECT_TRASH,
        Tables.ObjectsTrashTable.getColumns(), DB_VENDOR);

    try (
        Connection connection = RelationalAPI.getInstance().getConnection()) {
      // The statement text is "INSERT INTO ObjectsTrash (columns) " followed by the rendered
      // select, so one database round trip copies all rows.
      String rawQuery = new StringBuilder()
          .append("INSERT INTO ")
          .append(ORG_OBJECT_TRASH)
          .append(" ")
          .append("(")
          .append(trashTableColumns)
          .append(") ")
          .append(RelationalAPI.getInstance().getSelectSQL(selectQuery))
          .toString();
      // No duplicate handling is added here, unlike copyToTrash, so whether copying a row already
      // in the trash fails is left to the database.
      RelationalAPI.getInstance().execute(connection, rawQuery);
    } catch (SQLException | QueryConstructionException e) {
      throw new PersistenceException(e);
    }
  }

  ///////////////////////////////// START - TRASH Related Methods////////////////////////////////

  @Override
  public void copyToTrash(long[] objectIds) throws PersistenceException {
    // Query
    SelectQuery selectQuery = prepareSelectQuery();
    // Copies the rows with the given ids into the trash, stamping the current time as DEL_AT, with
    // the same positional column matching as copyToTrashByCriteria.
    Column deletedAt = Column.createFunction("STRATUS_DUMMY_COL",
        new Object[] { System.currentTimeMillis() });
    deletedAt.setDataType("BIGINT");
    deletedAt.setColumnAlias("DEL_AT");
    selectQuery.addSelectColumn(deletedAt);

    // WHERE Condition
    Criteria criteria = new Criteria(new Column(ORG_OBJECT, "ZOS_OBJECT_ID"), objectIds, 8, false);
    // Rows are chosen by id only, with no bucket or deletion-state condition.
    selectQuery.setCriteria(criteria);

    String trashTableColumns = Tables.createQualifiedNotation(ORG_OBJECT_TRASH,
        Tables.ObjectsTrashTable.getColumns(), DB_VENDOR);

    // Opens a master connection from RelationalAPI, not the SlaveDataSource, since this writes.
    try (
        Connection connection = RelationalAPI.getInstance().getConnection()) {
      // Rows already in the trash are left unchanged
      String rawQuery = new StringBuilder()
          .append("INSERT INTO ")
          .append(ORG_OBJECT_TRASH)
          .append(" ")
          .append("(")
          .append(trashTableColumns)
          .append(") ")
          .append(RelationalAPI.getInstance().getSelectSQL(selectQuery))
          .append("ON DUPLICATE KEY UPDATE ")
          .append(ORG_OBJECT_TRASH)
          .append(".`")
          .append("ZOS_OBJECT_ID")
          .append("`")
          .append("=")
          .append(ORG_OBJECT_TRASH)
          .append(".`")
          .append("ZOS_OBJECT_ID")
          .append("`")
          .toString();
      RelationalAPI.getInstance().execute(connection, rawQuery);
    } catch (SQLException | QueryConstructionException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Copies every row of the bucket into the trash, whatever its DELETED_AT value.
   */
  @Override
  public void copyAllToTrash(ZOSBucket bucket) throws PersistenceException {
    // WHERE Condition
    Criteria criteria = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucket.getName(), 0, false);
    copyToTrashByCriteria(criteria);
  }

  /**
   * Copies the single row of the bucket with the given id into the trash.
   */
  @Override
  public void copyToTrashById(String bucketName, long expiredObjectId) throws PersistenceException {
    Criteria criteria = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucketName, 0, false)
        .and(new Criteria(new Column(ORG_OBJECT, "ZOS_OBJECT_ID"), expiredObjectId, 0));
    copyToTrashByCriteria(criteria);
  }

  /**
   * Copies the bucket's rows whose ids are in the array into the trash; the BUCKET_NAME criterion
   * here has no trailing false argument.
   */
  @Override
  public void copyAllObjectsToTrash(ZOSBucket bucket, long[] objectIdArray) throws PersistenceException {
    Criteria criteria = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucket.getName(), 0)
        .and(new Criteria(Column.getColumn(ORG_OBJECT, "ZOS_OBJECT_ID"), objectIdArray, 8));

    copyToTrashByCriteria(criteria);
  }

  /**
   * Hard-deletes rows by id from ZOSObjects and returns the count DataAccess.delete reports. Run
   * it after the copy to trash, because the copy reads these same rows.
   */
  @Override
  public int deleteAll(long[] objectIds) throws PersistenceException {
    DeleteQuery deleteQuery = new DeleteQueryImpl(ORG_OBJECT);

    Column zosObjectIdColumn = Column.getColumn(ORG_OBJECT, "ZOS_OBJECT_ID");
    Criteria criteria = new Criteria(zosObjectIdColumn, objectIds, 8);

    deleteQuery.setCriteria(criteria);
    try {
      return DataAccess.delete(deleteQuery);
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Hard-deletes every row of the bucket from ZOSObjects, matched by name only, whatever the
   * deletion state.
   */
  @Override
  public void deleteAllByBucket(ZOSBucket bucket) throws PersistenceException {
    DeleteQuery deleteQuery = new DeleteQueryImpl(ORG_OBJECT);
    deleteQuery.setCriteria(
        new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucket.getName(), 0, false));
    try {
      DataAccess.delete(deleteQuery);
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Hard-deletes one row matched by both bucket name and id, so an id from another bucket deletes
   * nothing.
   */
  @Override
  public void deleteByObjectId(String bucketName, long expiredObjectId) throws PersistenceException {
    DeleteQuery query = new DeleteQueryImpl(ORG_OBJECT);

    // WHERE Condition
    Criteria matchPKs = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucketName, 0, false)
        .and(new Criteria(new Column(ORG_OBJECT, "ZOS_OBJECT_ID"), expiredObjectId, 0));

    query.setCriteria(matchPKs);

    try {
      DataAccess.delete(query);
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Hard-deletes the bucket's rows whose ids are in the array; the bucket match keeps stray ids of
   * other buckets from being removed.
   */
  @Override
  public void deleteAllObjects(ZOSBucket bucket, long[] objectIdArray) throws PersistenceException {
    DeleteQuery deleteQuery = new DeleteQueryImpl(ORG_OBJECT);
    deleteQuery
        .setCriteria(new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucket.getName(), 0, false)
            .and(new Criteria(Column.getColumn(ORG_OBJECT, "ZOS_OBJECT_ID"), objectIdArray, 8)));
    try {
      DataAccess.delete(deleteQuery);
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Counts the bucket's rows, matched by ZOSB_ID, whose TTL passes two criteria: against 0 with
   * code 5 and against expiredBefore with code 6. It reads through a SlaveDataSource connection
   * and returns 0 when no result row comes back.
   */
  @Override
  public long _countExpired(ZOSBucket bucket, long expiredBefore) throws PersistenceException {
    // Query
    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ORG_OBJECT));

    // @formatter:off
    Column total = new Column(null, "*").count();
    // The alias TOTAL is the name read from the ResultSet below, so both must stay in step.
    total.setColumnAlias("TOTAL");
    selectQuery.addSelectColumn(total);

    // WHERE Condition
    Criteria bucketIdMatches = new Criteria(
        new Column(ORG_OBJECT, "ZOSB_ID"),
        bucket.getId(),
        0);

    Criteria ttlNonZero = new Criteria(
        Column.getColumn(ORG_OBJECT, "TTL"), 0,
        5);

    Criteria ttlExpiredBefore = new Criteria(
        Column.getColumn(ORG_OBJECT, "TTL"),
        expiredBefore,
        6);

    selectQuery.setCriteria(bucketIdMatches.and(ttlNonZero).and(ttlExpiredBefore));
    // @formatter:on

    long count = 0;
    // The count runs as rendered SQL on a plain Statement, and all resources close when the block
    // ends.
    try (
        Connection connection = ((SlaveDataSource) BeanUtil.lookup(SLAVE_DATA_SOURCE_NAME)).getConnection();
        Statement statement = connection.createStatement();
        ResultSet resultSet = statement.executeQuery(RelationalAPI.getInstance().getSelectSQL(selectQuery))) {

      if (resultSet.next()) {
        count = resultSet.getLong("TOTAL");
      }

    } catch (Exception e) {
      throw new PersistenceException(e);
    }

    return count;
  }

  /**
   * Returns up to limit lean objects of the bucket with id, key, resource id and block id,
   * selected by the same TTL criteria as _countExpired. It reads through a SlaveDataSource
   * connection and returns an empty list when nothing matches.
   */
  @Override
  public List<ZOSObject> _findExpired(ZOSBucket bucket, long expiredBefore, int limit)
      throws PersistenceException {
    // Query
    List<ZOSObject> objects = new ArrayList<>();
    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ORG_OBJECT));

    // @formatter:off
    selectQuery.addSelectColumn(Column.getColumn(ORG_OBJECT, "ZOS_OBJECT_ID"));
    selectQuery.addSelectColumn(Column.getColumn(ORG_OBJECT, "KEY"));
    selectQuery.addSelectColumn(Column.getColumn(ORG_OBJECT, "RESOURCE_ID"));
    selectQuery.addSelectColumn(Column.getColumn(ORG_OBJECT, "BLOCK_ID"));

    // WHERE Condition
    Criteria bucketIdMatches = new Criteria(
        Column.getColumn(ORG_OBJECT, "ZOSB_ID"),
        bucket.getId(),
        0);

    Criteria ttlNonZero = new Criteria(
        Column.getColumn(ORG_OBJECT, "TTL"), 0,
        5);

    Criteria ttlExpiredBefore = new Criteria(
        Column.getColumn(ORG_OBJECT, "TTL"),
        expiredBefore,
        6);

    selectQuery.setCriteria(bucketIdMatches.and(ttlNonZero).and(ttlExpiredBefore));

    // No sort is set, so which rows fill the limit is left to the database.
    selectQuery.setRange(new Range(0, limit));
    // @formatter:on

    try (
        Connection connection = ((SlaveDataSource) BeanUtil.lookup(SLAVE_DATA_SOURCE_NAME)).getConnection();
        Statement statement = connection.createStatement();
        ResultSet resultSet = statement.executeQuery(RelationalAPI.getInstance().getSelectSQL(selectQuery))) {

      while (resultSet.next()) {

        ZOSObject object = new ZOSObject();

        // Only these four fields are filled; bucket and the other metadata stay at ZOSObject
        // defaults.
        object.setId(resultSet.getLong("ZOS_OBJECT_ID"));
        object.setKey(resultSet.getString("KEY"));
        object.setResourceId(resultSet.getString("RESOURCE_ID"));
        object.setBlockId(resultSet.getString("BLOCK_ID"));

        objects.add(object);
      }

    } catch (Exception e) {
      throw new PersistenceException(e);
    }

    return objects;
  }

  @Override
  public void trashExpired(String bucketName, long[] expiredObjectIds, long expiredAt)
      throws PersistenceException {
    // Copies the named bucket's rows with the given ids into the trash through
    // copyToTrashByCriteria; expiredAt does not enter the query, since the trash time comes from
    // the clock inside that helper.
    Criteria criteria = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucketName, 0, false)
        .and(new Criteria(new Column(ORG_OBJECT, "ZOS_OBJECT_ID"), expiredObjectIds, 8));
    copyToTrashByCriteria(criteria);
  }

  /**
   * Hard-deletes the named bucket's rows with the given ids, without returning a count, unlike
   * deleteAll(long[]).
   */
  @Override
  public void deleteAll(String bucketName, long[] objectIds) throws PersistenceException {
    // Query
    DeleteQuery query = new DeleteQueryImpl(ORG_OBJECT);

    // WHERE Condition
    Criteria matchPKs = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucketName, 0, false)
        .and(new Criteria(new Column(ORG_OBJECT, "ZOS_OBJECT_ID"), objectIds, 8));

    query.setCriteria(matchPKs);

    try {
      DataAccess.delete(query);
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }
  }

  ////////////////////////////////// END - TRASH Related Methods/////////////////////////////////

  @Override
  public List<Tuple<Long, String>> _findTrashedByBlock(ZOSBucket bucket, String blockId, long trashedBefore)
      throws PersistenceException {
    // Pairs of ZOS_OBJECT_ID and RESOURCE_ID for trash rows of the bucket, matched by ZOSB_ID, and
    // block whose DELETED_AT passes the comparator-7 test against trashedBefore; empty when none
    // match.
    List<Tuple<Long, String>> trashedObjects = new ArrayList<>();
    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ORG_OBJECT_TRASH));
    selectQuery.addSelectColumn(Column.getColumn(ORG_OBJECT_TRASH, "ZOS_OBJECT_ID"));
    selectQuery.addSelectColumn(Column.getColumn(ORG_OBJECT_TRASH, "RESOURCE_ID"));

    // WHERE Condition
    Criteria zosbIdMatches = new Criteria(
        Column.getColumn(ORG_OBJECT_TRASH, "ZOSB_ID"),
        bucket.getId(),
        0);

    Criteria blockIdMatches = new Criteria(
        Column.getColumn(ORG_OBJECT_TRASH, "BLOCK_ID"),
        blockId,
        0);

    Criteria deletedBefore = new Criteria(
        Column.getColumn(ORG_OBJECT_TRASH, "DELETED_AT"),
        trashedBefore,
        7);

    selectQuery.setCriteria(zosbIdMatches.and(blockIdMatches).and(deletedBefore));

    // The lookup passes the bucket's dataspace id, so the trash is read from that dataspace's
    // slave source.
    try (
        Connection connection = ((SlaveDataSource) BeanUtil
            .lookup(SLAVE_DATA_SOURCE_NAME, bucket.getDataspaceId())).getConnection();
        Statement statement = connection.createStatement();
        ResultSet resultSet = statement.executeQuery(RelationalAPI.getInstance().getSelectSQL(selectQuery))) {

      while (resultSet.next()) {
        trashedObjects.add(
            Tuple.of(resultSet.getLong("ZOS_OBJECT_ID"),
                resultSet.getString("RESOURCE_ID")));
      }

    } catch (Exception e) {
      throw new PersistenceException(e);
    }

    return trashedObjects;
  }

  /**
   * Hard-deletes trash rows of the bucket, matched by ZOSB_ID, whose ids are in primaryKeys; ids
   * belonging to another bucket are left alone.
   */
  @Override
  public void clearTrash(ZOSBucket bucket, long[] primaryKeys) throws PersistenceException {
    DeleteQuery deleteQuery = new DeleteQueryImpl(ORG_OBJECT_TRASH);

    Criteria criteria = new Criteria(
        new Column(ORG_OBJECT_TRASH, "ZOSB_ID"),
        bucket.getId(),
        0).and(
            new Criteria(new Column(ORG_OBJECT_TRASH, "ZOS_OBJECT_ID"),
                primaryKeys,
                8));

    deleteQuery.setCriteria(criteria);

    try {
      DataAccess.delete(deleteQuery);
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }
  }

  @Override
  public long[] findObjectIdsInTrashForBlock(ZOSBucket bucket, String blockId, int start, int limit)
      throws PersistenceException {

    // Query
    int index = 0;
    // Stays null when nothing matches, so callers get null rather than an empty array.
    long[] objectIds = null;

    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ORG_OBJECT_TRASH));

    selectQuery.addSelectColumn(Column.getColumn(ORG_OBJECT_TRASH, "ZOS_OBJECT_ID"));

    // Matches trash rows by bucket name and block, with no time condition, and pages them by start
    // and limit through DataAccess, not the slave source.
    Criteria criteria = new Criteria(
        Column.getColumn(ORG_OBJECT_TRASH, "BUCKET_NAME"),
        bucket.getName(),
        0);

    Criteria matchBlockCriteria = new Criteria(
        Column.getColumn(ORG_OBJECT_TRASH, "BLOCK_ID"),
        blockId,
        0);

    selectQuery.setCriteria(criteria.and(matchBlockCriteria));

    Range range = new Range(start, limit);
    selectQuery.setRange(range);

    // Get
    try {
      DataObject dataObject = DataAccess.get(selectQuery);

      if (dataObject == null || dataObject.isEmpty()) {
        objectIds = null;
      } else {
        // Sized from the trash row count, so the index stays within bounds.
        objectIds = new long[dataObject.size(ORG_OBJECT_TRASH)];
        for (Iterator<Row> iterator = dataObject.getRows(ORG_OBJECT_TRASH); iterator.hasNext();) {
          Row row = iterator.next();
          objectIds[index++] = (long) row.get("ZOS_OBJECT_ID");
        }
      }
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }
    return objectIds;
  }

  /**
   * This method is used to fetch all the blocks that have trashed objects which are not big files
   *
   * ObjectsTrash Table
   */
  @Override
  public List<DfsBlockInfo> _findBlocksWithTrashedNormalFiles(ZOSBucket bucket, long trashedBefore)
      throws PersistenceException {
    // One DfsBlockInfo per distinct block and partition pair among the bucket's trash rows whose
    // DELETED_AT passes the comparator-7 test against trashedBefore and whose BIG_FILE is false.
    // The list is empty when none match.
    List<DfsBlockInfo> blocksAndPartitionList = new ArrayList<>();

    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ORG_OBJECT_TRASH));

    selectQuery.addSelectColumn(Column.getColumn(ORG_OBJECT_TRASH, "BLOCK_ID"));
    selectQuery.addSelectColumn(Column.getColumn(ORG_OBJECT_TRASH, "PARTITION_ID"));
    // DISTINCT on block and partition makes each pair appear once, however many trashed objects
    // share it.
    selectQuery.setDistinct(true);

    Criteria zosbIdMatches = new Criteria(
        Column.getColumn(ORG_OBJECT_TRASH, "ZOSB_ID"),
        bucket.getId(),
        0);

    Criteria trashedBeforeMatches = new Criteria(
        Column.getColumn(ORG_OBJECT_TRASH, "DELETED_AT"),
        trashedBefore,
        7);

    // Only trashed objects that are not big files
    Criteria notBigFileCriteria = new Criteria(
        Column.getColumn(ORG_OBJECT_TRASH, "BIG_FILE"),
        false,
        0);

    selectQuery.setCriteria(zosbIdMatches.and(trashedBeforeMatches).and(notBigFileCriteria));

    try (
        //ObjectsTrash Table
        Connection connection = ((SlaveDataSource) BeanUtil
            .lookup(SLAVE_DATA_SOURCE_NAME, bucket.getDataspaceId())).getConnection();
        Statement statement = connection.createStatement();
        ResultSet resultSet = statement.executeQuery(RelationalAPI.getInstance().getSelectSQL(selectQuery))) {

      while (resultSet.next()) {
        //ObjectsTrash Table
        String blockId = resultSet.getString("BLOCK_ID");
        // getInt returns 0 for an SQL NULL under JDBC rules, and buildDfsBlockInfo then leaves the
        // directory unset.
        int partitionId = resultSet.getInt("PARTITION_ID");

        blocksAndPartitionList.add(buildDfsBlockInfo(partitionId, blockId));
      }

    } catch (Exception e) {
      throw new PersistenceException(e);
    }

    return blocksAndPartitionList;
  }

  /**
   * Builds purge entries for the bucket's trashed big files whose DELETED_AT passes the
   * comparator-7 test against trashedBefore. Each entry carries the object id, the block id and a
   * DfsBigFile named by the resource id. It reads through the dataspace's slave source and returns
   * an empty list when none match.
   */
  @Override
  public List<PurgeableEntity> _findTrashedBigFileObjects(ZOSBucket bucket, long trashedBefore)
      throws PersistenceException {
    final Column zosbIdColumn = Column.getColumn(ORG_OBJECT_TRASH, "ZOSB_ID");
    final Column objectIdColumn = Column.getColumn(ORG_OBJECT_TRASH, "ZOS_OBJECT_ID");
    final Column resourceIdColumn = Column.getColumn(ORG_OBJECT_TRASH, "RESOURCE_ID");
    final Column blockIdColumn = Column.getColumn(ORG_OBJECT_TRASH, "BLOCK_ID");
    final Column bigFileColumn = Column.getColumn(ORG_OBJECT_TRASH, "BIG_FILE");
    final Column deletedAtColumn = Column.getColumn(ORG_OBJECT_TRASH, "DELETED_AT");

    Criteria zosbIdCriteria = new Criteria(zosbIdColumn, bucket.getId(), 0);
    Criteria trashedBeforeCriteria = new Criteria(deletedAtColumn, trashedBefore, 7);
    Criteria bigFileCriteria = new Criteria(bigFileColumn, true, 0);

    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ORG_OBJECT_TRASH));
    selectQuery.addSelectColumn(objectIdColumn);
    selectQuery.addSelectColumn(resourceIdColumn);
    selectQuery.addSelectColumn(blockIdColumn);
    selectQuery.setCriteria(zosbIdCriteria.and(trashedBeforeCriteria).and(bigFileCriteria));

    try (
        Connection connection = ((SlaveDataSource) BeanUtil
            .lookup(SLAVE_DATA_SOURCE_NAME, bucket.getDataspaceId())).getConnection();
        Statement statement = connection.createStatement();
        ResultSet resultSet = statement.executeQuery(RelationalAPI.getInstance().getSelectSQL(selectQuery))) {
      List<PurgeableEntity> summaries = new ArrayList<>();
      while (resultSet.next()) {
        long objectId = resultSet.getLong("ZOS_OBJECT_ID");
        String resourceId = resultSet.getString("RESOURCE_ID");
        String blockId = resultSet.getString("BLOCK_ID");

        // The resource id serves as both file name and directory name of the big file.
        final DfsFile dfsFile = DfsBigFile.builder().withFileName(resourceId).withDirectoryName(resourceId)
            .build();

        PurgeableEntity objectSummary = PurgeableEntity.builder().withEntityId(objectId).withDfsFile(dfsFile)
            .withBlockId(blockId).build();
        summaries.add(objectSummary);
      }
      // The list is returned from inside the try, so a failure while reading discards any entries
      // built so far.
      return summaries;
    } catch (Exception e) {
      throw new PersistenceException(e);
    }
  }

  /**
   * Loads full objects of the bucket, matched by ZOSB_ID, whose BIG_FILE is true. There is no
   * DELETED_AT condition, so soft-deleted rows are included. It returns null when none match.
   */
  @Override
  public List<ZOSObject> findBigFileObjectsInBucket(ZOSBucket bucket) throws PersistenceException {
    // Query
    List<ZOSObject> objects = null;
    SelectQuery selectQuery = prepareSelectQuery();

    // WHERE Condition
    final Criteria bigFileCriteria = new Criteria(new Column(ORG_OBJECT, "BIG_FILE"), true, 0);

    final Criteria matchBucketCriteria = new Criteria(new Column(ORG_OBJECT, "ZOSB_ID"), bucket.getId(), 0);

    final Criteria finalCriteria = matchBucketCriteria.and(bigFileCriteria);

    selectQuery.setCriteria(finalCriteria);

    // Get
    try {
      DataObject dataObject = DataAccess.get(selectQuery);

      if (dataObject != null && !dataObject.isEmpty()) {
        objects = new ArrayList<>();

        for (Iterator<Row> iterator = dataObject.getRows(ORG_OBJECT); iterator.hasNext();) {
          Row row = iterator.next();
          objects.add(buildObjectFromRow(row));
        }
      }
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }

    return objects;
  }

  /**
   * Loads full objects from the bucket's trash rows whose BIG_FILE is true, mapped by the same
   * buildObjectFromRow used for live rows, since the trash shares the column names. It returns
   * null when none match.
   */
  @Override
  public List<ZOSObject> findBigFileObjectsInTrash(ZOSBucket bucket) throws PersistenceException {
    // Query
    List<ZOSObject> objects = null;
    SelectQuery selectQuery = prepareSelectQueryForTrashedObject();

    // WHERE Condition
    final Criteria bigFileCriteria = new Criteria(new Column(ORG_OBJECT_TRASH, "BIG_FILE"), true, 0);

    final Criteria matchBucketCriteria = new Criteria(new Column(ORG_OBJECT_TRASH, "ZOSB_ID"), bucket.getId(), 0);

    final Criteria finalCriteria = matchBucketCriteria.and(bigFileCriteria);

    selectQuery.setCriteria(finalCriteria);

    // Get
    try {
      // The rows are read with DataAccess.get under the trash table name, which is why the
      // iteration below asks for ORG_OBJECT_TRASH rows.
      DataObject dataObject = DataAccess.get(selectQuery);

      if (dataObject != null && !dataObject.isEmpty()) {
        objects = new ArrayList<>();

        for (Iterator<Row> iterator = dataObject.getRows(ORG_OBJECT_TRASH); iterator.hasNext();) {
          Row row = iterator.next();
          objects.add(buildObjectFromRow(row));
        }
      }
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }

    return objects;
  }

  /**
   * Counts trash rows per bucket name with a raw GROUP BY query on a SlaveDataSource connection.
   * GROUP BY gives one row per name, so each put adds a new key. The map is empty when the trash
   * is empty.
   */
  @Override
  public Map<String, Long> _countTrashed() throws PersistenceException {
    // Query
    Map<String, Long> countMap = new HashMap<>();
    // @formatter:off
    String rawQuery = new StringBuilder()
        .append("SELECT BUCKET_NAME, COUNT(*) AS TOTAL ")
        .append("FROM ")
        .append(ORG_OBJECT_TRASH)
        .append(" ")
        .append("GROUP BY BUCKET_NAME")
        .toString();
    // @formatter:on

    try (
        Connection connection = ((SlaveDataSource) BeanUtil.lookup(SLAVE_DATA_SOURCE_NAME)).getConnection();
        Statement statement = connection.createStatement();
        ResultSet resultSet = statement.executeQuery(rawQuery)) {
      while (resultSet.next()) {
        String bucketName = resultSet.getString("BUCKET_NAME");
        long count = resultSet.getLong("TOTAL");
        countMap.put(bucketName, count);
      }
    } catch (Exception e) {
      throw new PersistenceException(e);
    }

    return countMap;
  }

  /**
   * Counts rows in ZOSObjects whose BLOCK_ID matches, over all buckets and deletion states, on a
   * master connection from RelationalAPI. It returns 0 when no result row is read.
   */
  @Override
  public int countObjectsInBlock(String blockId) throws PersistenceException {
    SelectQuery selectQuery = new SelectQueryImpl(new Table(ORG_OBJECT));
    Column column = new Column(ORG_OBJECT, "KEY").count();
    column.setColumnAlias("KEY_COUNT");
    selectQuery.addSelectColumn(column);

    int count = 0;

    Criteria criteria = new Criteria(new Column(ORG_OBJECT, "BLOCK_ID"), blockId, 0);
    selectQuery.setCriteria(criteria);

    RelationalAPI relationalAPI = RelationalAPI.getInstance();

    // Declared outside the try so the finally block can close it; it stays null if the query never
    // ran.
    DataSet dataSet = null;

    try (
        Connection connection = relationalAPI.getConnection();) {

      dataSet = relationalAPI.executeQuery(selectQuery, connection);

      if (dataSet.next()) {
        // The (int) cast requires getValue to yield an Integer; a different boxed type would fail
        // with ClassCastException.
        count = (int) dataSet.getValue("KEY_COUNT");
      }

    } catch (SQLException | QueryConstructionException exp) {
      throw new PersistenceException(exp);
    } finally {
      try {
        if (dataSet != null) {
          dataSet.close();
        }
      } catch (SQLException exp) {
        // ignore exception while releasing resources
      }
    }

    return count;
  }

  /**
   * Counts trash rows of the bucket, matched by ZOSB_ID, in the given block on a master
   * connection. It returns 0 when no result row is read.
   */
  @Override
  public int countTrashedObjectsInBlock(String blockId, ZOSBucket bucket) throws PersistenceException {
    SelectQuery selectQuery = new SelectQueryImpl(new Table(ORG_OBJECT_TRASH));
    Column column = new Column(ORG_OBJECT_TRASH, "KEY").count();
    column.setColumnAlias("KEY_COUNT");
    selectQuery.addSelectColumn(column);

    int count = 0;

    Criteria matchBlockIdCriteria = new Criteria(new Column(ORG_OBJECT_TRASH, "BLOCK_ID"), blockId, 0);
    Criteria matchBucketIdCriteria = new Criteria(new Column(ORG_OBJECT_TRASH, "ZOSB_ID"), bucket.getId(), 0);
    final Criteria finalCriteria = matchBucketIdCriteria.and(matchBlockIdCriteria);

    selectQuery.setCriteria(finalCriteria);

    RelationalAPI relationalAPI = RelationalAPI.getInstance();

    DataSet dataSet = null;

    try (
        Connection connection = relationalAPI.getConnection();) {

      dataSet = relationalAPI.executeQuery(selectQuery, connection);

      if (dataSet.next()) {
        count = (int) dataSet.getValue("KEY_COUNT");
      }

    } catch (SQLException | QueryConstructionException exp) {
      throw new PersistenceException(exp);
    } finally {
      try {
        if (dataSet != null) {
          dataSet.close();
        }
      } catch (SQLException exp) {
        // ignore exception while releasing resources
      }
    }

    return count;
  }

  /**
   * Loads live rows of the bucket whose keys are in keyList, sorted by UPDATED_AT descending with
   * no range, so several versions of one key all come back. It returns null when none match.
   */
  @Override
  public List<ZOSObject> findObjectsByKeys(ZOSBucket bucket, List<String> keyList) throws PersistenceException {
    // Query
    List<ZOSObject> objects = null;
    SelectQuery query = prepareSelectQuery();

    // WHERE Condition
    Criteria bucketCriteria = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucket.getName(), 0, false);
    Criteria objectNotMarkedAsDeleted = new Criteria(new Column(ORG_OBJECT, "DELETED_AT"), 0, 0);
    // The key list becomes an Object[] for a comparator-8 match on KEY.
    Criteria objectKeyMatched = new Criteria(new Column(ORG_OBJECT, "KEY"), keyList.toArray(), 8, false);
    Criteria criteria = bucketCriteria.and(objectNotMarkedAsDeleted).and(objectKeyMatched);
    SortColumn sortColumn = new SortColumn(ORG_OBJECT, "UPDATED_AT", false);
    query.setCriteria(criteria);
    query.addSortColumn(sortColumn);

    // Get
    try {
      DataObject dataObject = DataAccess.get(query);

      if (dataObject != null && !dataObject.isEmpty()) {
        objects = new ArrayList<>();

        for (Iterator<Row> iterator = dataObject.getRows(ORG_OBJECT); iterator.hasNext();) {
          Row row = iterator.next();
          objects.add(buildObjectFromRow(row));
        }
      }
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }
    return objects;
  }

  /**
   * Returns all the objects in trash for a list of object keys
   */
  @Override
  public List<ZOSObject> findAllTrashed(String bucketName, List<ObjectInfo> objectInfos)
      throws PersistenceException {
    // Query
    List<ZOSObject> trashedObjects = new ArrayList<>();
    // Loads trash rows of a bucket matching any of the key or key-and-version pairs, with ZOSB_ID
    // copied onto each object's bucket. It returns an empty list, not null, when none match.
    SelectQuery selectQuery = prepareSelectQueryForTrashedObject();

    // WHERE Condition
    Criteria bucketCriteria = new Criteria(new Column(ORG_OBJECT_TRASH, "BUCKET_NAME"), bucketName, 0, false);

    Criteria allKeysCriteria = null;
    for (ObjectInfo objectInfo : objectInfos) {
      // One OR term per ObjectInfo; an entry without a version matches every trashed version of
      // its key.
      Criteria keyCriteria = new Criteria(new Column(ORG_OBJECT_TRASH, "KEY"), objectInfo.getKey(), 0, false);

      if (com.zoho.dfs.commons.util.Strings.hasLength(objectInfo.getVersion()))
        keyCriteria = keyCriteria.and(new Criteria(new Column(ORG_OBJECT_TRASH, "VERSION"),
            objectInfo.getVersion(), 0, false));

      if (allKeysCriteria == null) {
        allKeysCriteria = keyCriteria;
      } else {
        allKeysCriteria = allKeysCriteria.or(keyCriteria);
      }
    }

    Criteria finalCriteria = bucketCriteria.and(allKeysCriteria);
    selectQuery.setCriteria(finalCriteria);

    // Get
    try {
      DataObject dataObject = DataAccess.get(selectQuery);

      if (dataObject != null && !dataObject.isEmpty()) {
        trashedObjects = new ArrayList<>();
        for (Iterator<Row> iterator = dataObject.getRows(ORG_OBJECT_TRASH); iterator.hasNext();) {
          Row row = iterator.next();
          ZOSObject object = buildObjectFromRow(row);
          // buildObjectFromRow does not read ZOSB_ID, so the bucket id is set here from the trash
          // row.
          object.getBucket().setId((long) row.get("ZOSB_ID"));
          trashedObjects.add(object);
        }
      }

    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }

    return trashedObjects;
  }

  /**
   * Loads live rows of a bucket whose key starts with any of the given prefixes and whose
   * UPLOADED_AT passes the comparator-6 test against beforeEpochMillis. It pages with start and
   * limit without a sort and sets ZOSB_ID on each bucket. It returns an empty list when none
   * match.
   */
  @Override
  public List<ZOSObject> findObjectsByPrefix(String bucketName, int start, int limit,
      long beforeEpochMillis, List<String> prefixes) throws PersistenceException {
    // Query
    List<ZOSObject> objects = new ArrayList<>();
    SelectQuery query = prepareSelectQuery();

    // WHERE Condition
    Criteria bucketCriteria = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucketName, 0, false);
    Criteria prefixCriteria = null;
    if (!prefixes.isEmpty()) {
      for (String prefix : prefixes) {
        // Each prefix is escaped before it becomes a KEY criterion, and the criteria are joined
        // with or.
        prefix = QueryUtils.escapeSpecialCharacters(prefix);
        if (prefixCriteria == null) {
          prefixCriteria = new Criteria(new Column(ORG_OBJECT, "KEY"), prefix, 10, false);
        } else {
          prefixCriteria = prefixCriteria.or(
              new Criteria(new Column(ORG_OBJECT, "KEY"), prefix, 10, false));
        }
      }
    }

    Criteria objectNotMarkedAsDeleted = new Criteria(new Column(ORG_OBJECT, "DELETED_AT"), 0, 0);
    Criteria objectsBeforeTimestamp = new Criteria(new Column(ORG_OBJECT, "UPLOADED_AT"), beforeEpochMillis, 6);
    // The prefix group is ANDed in as a whole, so the time and deletion conditions hold for every
    // prefix.
    Criteria finalCriteria = bucketCriteria.and(prefixCriteria).and(objectsBeforeTimestamp)
        .and(objectNotMarkedAsDeleted);
    query.setCriteria(finalCriteria);

    Range range = new Range(start, limit);
    query.setRange(range);

    // Get
    try {
      DataObject dataObject = DataAccess.get(query);

      if (dataObject != null && !dataObject.isEmpty()) {
        objects = new ArrayList<>();

        for (Iterator<Row> iterator = dataObject.getRows(ORG_OBJECT); iterator.hasNext();) {
          Row row = iterator.next();
          ZOSObject object = buildObjectFromRow(row);
          object.getBucket().setId((long) row.get("ZOSB_ID"));
          objects.add(object);
        }
      }
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }

    return objects;
  }

  /**
   * Loads live rows of a bucket uploaded before the cutoff whose TTL is zero or not yet reached,
   * narrowed to listed prefixes, listed keys, or either. Results are sorted by key ascending and
   * then newest upload first, paged by offset and limit. It returns an empty list when none match.
   */
  @Override
  public List<ZOSObject> findAllByPrefixesAndKeys(ZOSBucket bucket, int offset, int limit, long beforeEpochMilli,
      List<String> prefixes, List<String> objectKeys) throws PersistenceException {

    // Query
    List<ZOSObject> objects = new ArrayList<>();
    SelectQuery query = prepareSelectQuery();

    // @formatter:off

    Criteria bucketPKMatches = new Criteria(
        new Column(ORG_OBJECT, "BUCKET_NAME"),
        bucket.getName(),
        0);

    Criteria objectNotMarkedAsDeleted = new Criteria(
        new Column(ORG_OBJECT, "DELETED_AT"),
        0,
        0);

    Criteria objectsCreatedBeforeThisTimeStamp = new Criteria(
        new Column(ORG_OBJECT, "UPLOADED_AT"),
        beforeEpochMilli,
        6);

    //TTL
    //Not set or not yet elapsed
    Criteria ttlisZero =  new Criteria(
        new Column(ORG_OBJECT, "TTL"),
        0,
        0);

    // toEpochSecond gives the same value for any zone, since it counts seconds from the epoch
    // instant. TTL is therefore compared with the current time in epoch seconds, not milliseconds.
    Criteria ttlIsNotElapsed =  new Criteria(
        new Column(ORG_OBJECT, "TTL"),
        ZonedDateTime.ofInstant(Instant.now(), ZoneId.systemDefault()).toEpochSecond(),
        4);

    // A row passes when either TTL test holds.
    Criteria ttlCriteria = ttlisZero.or(ttlIsNotElapsed);

    // @formatter:on

    Criteria criteria = bucketPKMatches
        .and(objectNotMarkedAsDeleted)
        .and(objectsCreatedBeforeThisTimeStamp)
        .and(ttlCriteria);

    // Prefixes
    Criteria prefixCriteria = null;
    if (!prefixes.isEmpty()) {
      for (String prefix : prefixes) {
        prefix = QueryUtils.escapeSpecialCharacters(prefix);

        if (prefixCriteria == null) {
          // These prefix criteria use the three-argument Criteria form, without the false argument
          // passed in findObjectsByPrefix.
          prefixCriteria = new Criteria(new Column(ORG_OBJECT, "KEY"), prefix, 10);
        } else {
          prefixCriteria = prefixCriteria
              .or(new Criteria(new Column(ORG_OBJECT, "KEY"), prefix, 10));
        }
      }
    }

    // KeyName
    Criteria objectKeyCriteria = null;
    if (!objectKeys.isEmpty()) {
      for (String objectKey : objectKeys) {
        if (objectKeyCriteria == null) {
          objectKeyCriteria = new Criteria(new Column(ORG_OBJECT, "KEY"), objectKey, 0);
        } else {
          objectKeyCriteria = objectKeyCriteria
              .or(new Criteria(new Column(ORG_OBJECT, "KEY"), objectKey, 0));
        }
      }
    }

    // With both lists, a row may match a prefix or a listed key. With one list, only that list
    // applies. With both lists empty, no key condition is added and every live row of the bucket
    // passing the time and TTL tests qualifies.
    if (prefixCriteria != null && objectKeyCriteria != null) {
      criteria = criteria.and(prefixCriteria.or(objectKeyCriteria));
    } else if (prefixCriteria != null) {
      criteria = criteria.and(prefixCriteria);
    } else if (objectKeyCriteria != null) {
      criteria = criteria.and(objectKeyCriteria);
    }

    query.setCriteria(criteria);
    // Sorting by key first keeps all versions of a key together, and the second sort orders them
    // newest upload first.
    query.addSortColumn(new SortColumn(ORG_OBJECT, "KEY", true));
    query.addSortColumn(new SortColumn(ORG_OBJECT, "UPLOADED_AT", false));

    Range range = new Range(offset, limit);
    query.setRange(range);

    // Get
    try {
      DataObject dataObject = DataAccess.get(query);

      if (dataObject != null && !dataObject.isEmpty()) {
        for (Iterator<Row> iterator = dataObject.getRows(ORG_OBJECT); iterator.hasNext();) {
          Row row = iterator.next();
          objects.add(buildObjectFromRow(row));
        }
      }
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }

    return objects;
  }

  /**
   * Loads rows of the bucket stored in the given block, paged by start and limit with no sort and
   * no DELETED_AT condition, so soft-deleted rows appear. ZOSB_ID is set on each bucket. It
   * returns an empty list when none match.
   */
  @Override
  public List<ZOSObject> findObjectsInBlock(String blockId, ZOSBucket bucket, int start, int limit)
      throws PersistenceException {
    // Query
    List<ZOSObject> objects = new ArrayList<>();
    SelectQuery query = prepareSelectQuery();

    Criteria bucketCriteria = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucket.getName(), 0, false);
    Criteria blockCriteria = new Criteria(new Column(ORG_OBJECT, "BLOCK_ID"), blockId, 0, false);
    query.setCriteria(bucketCriteria.and(blockCriteria));

    Range range = new Range(start, limit);
    query.setRange(range);

    // Get
    try {
      DataObject dataObject = DataAccess.get(query);

      if (dataObject != null && !dataObject.isEmpty()) {
        objects = new ArrayList<>();

        for (Iterator<Row> iterator = dataObject.getRows(ORG_OBJECT); iterator.hasNext();) {
          Row row = iterator.next();
          ZOSObject object = buildObjectFromRow(row);
          object.getBucket().setId((long) row.get("ZOSB_ID"));
          objects.add(object);
        }
      }
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }

    return objects;
  }

  /**
   * Loads every row of the bucket matching any of the key or key-and-version pairs, with no
   * DELETED_AT condition, sort or range, and sets ZOSB_ID on each bucket. It returns an empty list
   * when none match.
   */
  @Override
  public List<ZOSObject> findObjects(ZOSBucket bucket, List<ObjectInfo> objectInfos)
      throws PersistenceException {
    // Query
    List<ZOSObject> objects = new ArrayList<>();
    SelectQuery selectQuery = prepareSelectQuery();

    Criteria bucketPKMatches = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucket.getName(), 0, false);

    Criteria allKeysCriteria = null;
    for (ObjectInfo kv : objectInfos) {
      // One OR term per ObjectInfo; an entry without a version matches every version of its key.
      Criteria keyCriteria = new Criteria(new Column(ORG_OBJECT, "KEY"), kv.getKey(), 0, false);

      if (com.zoho.dfs.commons.util.Strings.hasLength(kv.getVersion()))
        keyCriteria = keyCriteria.and(new Criteria(new Column(ORG_OBJECT, "VERSION"), kv.getVersion(), 0,
            false));

      if (allKeysCriteria == null) {
        allKeysCriteria = keyCriteria;
      } else {
        allKeysCriteria = allKeysCriteria.or(keyCriteria);
      }
    }

    Criteria finalCriteria = bucketPKMatches.and(allKeysCriteria);
    selectQuery.setCriteria(finalCriteria);

    // Get
    try {
      DataObject dataObject = DataAccess.get(selectQuery);

      if (dataObject != null && !dataObject.isEmpty()) {
        objects = new ArrayList<>();

        for (Iterator<Row> iterator = dataObject.getRows(ORG_OBJECT); iterator.hasNext();) {
          Row row = iterator.next();
          ZOSObject object = buildObjectFromRow(row);
          object.getBucket().setId((long) row.get("ZOSB_ID"));

          objects.add(object);
        }
      }
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }

    return objects;
  }

  /**
   * Loads live rows of a bucket matching any of the key or key-and-version pairs whose UPLOADED_AT
   * passes the comparator-6 test against beforeEpochMillis. Results are sorted by key ascending,
   * then newest upload first, and paged by start and limit. It returns an empty list when none
   * match.
   */
  @Override
  public List<ZOSObject> findObjects(String bucketName, int start, int limit, long beforeEpochMillis,
      List<ObjectVersion> objectVersions) throws PersistenceException {

    // Query
    List<ZOSObject> objects = new ArrayList<>();
    SelectQuery query = prepareSelectQuery();

    // WHERE Condition
    Criteria bucketCriteria = new Criteria(new Column(ORG_OBJECT, "BUCKET_NAME"), bucketName, 0, false);

    Criteria allKeysCriteria = null;
    for (ObjectVersion kv : objectVersions) {
      Criteria keyCriteria = new Criteria(new Column(ORG_OBJECT, "KEY"), kv.getKey(), 0, false);

      // The version test uses com.zoho.stratus.util.Strings, so an empty version adds no VERSION
      // condition.
      if (Strings.hasLength(kv.getVersion()))
        keyCriteria = keyCriteria.and(new Criteria(new Column(ORG_OBJECT, "VERSION"), kv.getVersion(), 0,
            false));

      if (allKeysCriteria == null) {
        allKeysCriteria = keyCriteria;
      } else {
        allKeysCriteria = allKeysCriteria.or(keyCriteria);
      }
    }

    // ObjectNotDeleted
    Criteria objectNotMarkedAsDeleted = new Criteria(new Column(ORG_OBJECT, "DELETED_AT"), 0, 0);

    // ObjectsBeforeTimestamp
    Criteria objectsBeforeTimestamp = new Criteria(new Column(ORG_OBJECT, "UPLOADED_AT"), beforeEpochMillis, 6);

    Criteria finalCriteria = bucketCriteria.and(allKeysCriteria).and(objectsBeforeTimestamp)
        .and(objectNotMarkedAsDeleted);
    query.setCriteria(finalCriteria);

    query.addSortColumn(new SortColumn(ORG_OBJECT, "KEY", true));
    query.addSortColumn(new SortColumn(ORG_OBJECT, "UPLOADED_AT", false));

    Range range = new Range(start, limit);
    query.setRange(range);

    // Get
    try {
      DataObject dataObject = DataAccess.get(query);

      if (dataObject != null && !dataObject.isEmpty()) {
        objects = new ArrayList<>();

        for (Iterator<Row> iterator = dataObject.getRows(ORG_OBJECT); iterator.hasNext();) {
          Row row = iterator.next();
          ZOSObject object = buildObjectFromRow(row);
          object.getBucket().setId((long) row.get("ZOSB_ID"));

          objects.add(object);
        }
      }
    } catch (DataAccessException e) {
      throw new PersistenceException(e);
    }

    return objects;
  }

  /**
   * Collects the distinct block and partition pairs of all the bucket's rows, matched by ZOSB_ID,
   * whatever their deletion state, through a SlaveDataSource connection.
   */
  @Override
  public HashSet<DfsBlockInfo> findBlockIds(ZOSBucket bucket) throws PersistenceException {
    HashSet<DfsBlockInfo> blocksAndPartitionSet = new HashSet<>();

    // Query
    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ORG_OBJECT));
    selectQuery.addSelectColumn(Column.getColumn(ORG_OBJECT, "BLOCK_ID"));
    selectQuery.addSelectColumn(Column.getColumn(ORG_OBJECT, "PARTITION_ID"));
    selectQuery.setDistinct(true);

    Criteria criteria = new Criteria(
        Column.getColumn(ORG_OBJECT, "ZOSB_ID"),
        bucket.getId(),
        0);
    selectQuery.setCriteria(criteria);

    try (
        Connection connection = ((SlaveDataSource) BeanUtil.lookup(SLAVE_DATA_SOURCE_NAME)).getConnection();
        Statement statement = connection.createStatement();
        ResultSet resultSet = statement.executeQuery(RelationalAPI.getInstance().getSelectSQL(selectQuery))) {

      while (resultSet.next()) {
        String blockId = resultSet.getString("BLOCK_ID");
        int partitionId = resultSet.getInt("PARTITION_ID");
        // A partition of 0, including an SQL NULL read as 0 by getInt, gives a DfsBlockInfo
        // without a directory.
        blocksAndPartitionSet.add(buildDfsBlockInfo(partitionId, blockId));
      }

    } catch (Exception e) {
      throw new PersistenceException(e);
    }

    return blocksAndPartitionSet;
  }

  /**
   * Collects the distinct block and partition pairs of the bucket's trash rows, matched by
   * ZOSB_ID, through the default SlaveDataSource, without the dataspace argument used by the other
   * trash scans.
   */
  @Override
  public HashSet<DfsBlockInfo> findBlockIdsInTrash(ZOSBucket bucket) throws PersistenceException {
    HashSet<DfsBlockInfo> blocksAndPartitionSet = new HashSet<>();

    // Query
    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ORG_OBJECT_TRASH));
    selectQuery.addSelectColumn(Column.getColumn(ORG_OBJECT_TRASH, "BLOCK_ID"));
    selectQuery.addSelectColumn(Column.getColumn(ORG_OBJECT_TRASH, "PARTITION_ID"));
    selectQuery.setDistinct(true);

    Criteria criteria = new Criteria(
        Column.getColumn(ORG_OBJECT_TRASH, "ZOSB_ID"),
        bucket.getId(),
        0);
    selectQuery.setCriteria(criteria);

    try (
        Connection connection = ((SlaveDataSource) BeanUtil.lookup(SLAVE_DATA_SOURCE_NAME)).getConnection();
        Statement statement = connection.createStatement();
        ResultSet resultSet = statement.executeQuery(RelationalAPI.getInstance().getSelectSQL(selectQuery))) {

      while (resultSet.next()) {
        String blockId = resultSet.getString("BLOCK_ID");
        int partitionId = resultSet.getInt("PARTITION_ID");
        blocksAndPartitionSet.add(buildDfsBlockInfo(partitionId, blockId));
      }

    } catch (Exception e) {
      throw new PersistenceException(e);
    }

    return blocksAndPartitionSet;
  }

  /**
   * Writes the given objects, named trashedObjects here, into ZOSObjects with their existing
   * ZOS_OBJECT_ID in one DataAccess.add, so either all rows of the call are stored or the call
   * fails. It uses the same duplicate-entry classification as the single add.
   */
  @Override
  public void addAll(List<ZOSObject> trashedObjects) throws PersistenceException {
    // Row
    DataObject dataObject = new WritableDataObject();

    try {
      // Unlike the batched add, all rows go into one DataObject with no size limit, so a large
      // list becomes one large write.
      for (ZOSObject object : trashedObjects) {
        Row row = new Row(ORG_OBJECT);
        row.set("ZOS_OBJECT_ID", object.getId());
        row.set("ZOSB_ID", object.getBucket().getId());
        row.set("BUCKET_ID", object.getBucket().getBucketId());
        row.set("BUCKET_GUID", object.getBucket().getGuid());
        row.set("PARTITION_ID", object.getPartitionId());
        row.set("RESOURCE_ID", object.getResourceId());
        row.set("BUCKET_NAME", object.getBucket().getName());
        row.set("KEY", object.getKey());
        {
          String version = object.getVersion();
          // A null version leaves VERSION unset, as in the other add methods.
          if (version != null)
            row.set("VERSION", version);
        }

        row.set("BLOCK_ID", object.getBlockId());
        row.set("OWNER", object.getOwner());
        row.set("UPLOADED_BY", object.getUploadedBy());
        row.set("ENCRYPTED", object.isEncrypted());
        row.set("ENCRYPTION_TYPE", object.getEncryptionType().getType());
        row.set("CONTENT_TYPE", object.getContentType());
        row.set("CONTENT_LENGTH", object.getContentLength());
        row.set("CONTENT_LANGUAGE", object.getContentLanguage());
        row.set("COMPRESSED", object.isCompressed());
        row.set("COMPRESSION_TYPE", object.getCompressionType().id());
        row.set("COMPRESSED_LENGTH", object.getCompressedLength());
        row.set("CONTENT_CHECKSUM", object.getChecksum());
        // STORAGE_CLASS is written as "STANDARD" for every object here too.
        row.set("STORAGE_CLASS", "STANDARD");
        row.set("USER_META_LENGTH", object.getUserMetadataLength());
        row.set("TTL", object.getTtl());
        row.set("UPLOADED_AT", object.getUploadedAt());
        row.set("CREATED_AT", object.getCreatedAt());
        row.set("UPDATED_AT", object.getUpdatedAt());
        row.set("BIG_FILE", object.isBigFile());
        dataObject.addRow(row);
      }

      DataAccess.add(dataObject);
    } catch (DataAccessException e) {
      boolean ukViolated = false;
      Throwable cause = e.getCause();

      // The classification repeats handleDataAccessException inline: ERR_DUP_ENTRY on an
      // SQLException cause, or 1062, 23505 or 2627 on the exception itself.
      if (cause instanceof SQLException) {
        if (((SQLException) cause).getErrorCode() == ERR_DUP_ENTRY)
          ukViolated = true;
      } else {
        int code = e.getErrorCode();
        if (code == 1062 || code == 23505 || code == 2627)
          ukViolated = true;
      }

      if (ukViolated)
        throw new PersistenceException(e, PersistenceException.ErrorType.DUPLICATE_ENTRY);
      else
        throw new PersistenceException(e);
    }
  }

  /**
   * Builds a select of ZOSObjects with a fixed list of 28 columns. It leaves out DELETED_AT, so
   * objects built from it keep their defaults for that field. The copy-to-trash methods rely on
   * this exact order, so inserting, removing or reordering a column here must be matched in the
   * trash column list.
   */
  private SelectQuery prepareSelectQuery() {
    SelectQuery selectQuery = new SelectQueryImpl(new Table(ORG_OBJECT));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT, "ZOS_OBJECT_ID"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT, "ZOSB_ID"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT, "BUCKET_ID"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT, "BUCKET_GUID"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT, "BUCKET_NAME"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT, "PARTITION_ID"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT, "RESOURCE_ID"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT, "KEY"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT, "VERSION"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT, "BLOCK_ID"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT, "OWNER"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT, "UPLOADED_BY"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT, "ENCRYPTED"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT, "ENCRYPTION_TYPE"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_TYPE"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_LENGTH"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_LANGUAGE"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT, "CONTENT_CHECKSUM"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT, "COMPRESSED"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT, "COMPRESSION_TYPE"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT, "COMPRESSED_LENGTH"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT, "STORAGE_CLASS"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT, "USER_META_LENGTH"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT, "TTL"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT, "CREATED_AT"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT, "UPLOADED_AT"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT, "UPDATED_AT"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT, "BIG_FILE"));
    return selectQuery;
  }

  /**
   * Same columns as prepareSelectQuery but read from ObjectsTrash, with DELETED_AT added at the
   * end; buildObjectFromRow ignores that last column.
   */
  private SelectQuery prepareSelectQueryForTrashedObject() {
    SelectQuery selectQuery = new SelectQueryImpl(new Table(ORG_OBJECT_TRASH));

    // @formatter:off
    selectQuery.addSelectColumn(new Column(ORG_OBJECT_TRASH, "ZOS_OBJECT_ID"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT_TRASH, "ZOSB_ID"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT_TRASH, "BUCKET_ID"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT_TRASH, "BUCKET_GUID"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT_TRASH, "BUCKET_NAME"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT_TRASH, "PARTITION_ID"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT_TRASH, "RESOURCE_ID"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT_TRASH, "KEY"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT_TRASH, "VERSION"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT_TRASH, "BLOCK_ID"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT_TRASH, "OWNER"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT_TRASH, "UPLOADED_BY"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT_TRASH, "ENCRYPTED"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT_TRASH, "ENCRYPTION_TYPE"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT_TRASH, "CONTENT_TYPE"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT_TRASH, "CONTENT_LENGTH"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT_TRASH, "CONTENT_LANGUAGE"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT_TRASH, "CONTENT_CHECKSUM"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT_TRASH, "COMPRESSED"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT_TRASH, "COMPRESSION_TYPE"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT_TRASH, "COMPRESSED_LENGTH"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT_TRASH, "STORAGE_CLASS"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT_TRASH, "USER_META_LENGTH"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT_TRASH, "TTL"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT_TRASH, "CREATED_AT"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT_TRASH, "UPLOADED_AT"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT_TRASH, "UPDATED_AT"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT_TRASH, "BIG_FILE"));
    selectQuery.addSelectColumn(new Column(ORG_OBJECT_TRASH, "DELETED_AT"));
    // @formatter:on

    return selectQuery;
  }

  /**
   * Wraps a block id and partition into a DfsBlockInfo, setting the directory to the partition
   * number as decimal text only when it is non-zero. For example, partition 7 gives directory "7",
   * while partition 0 gives no directory.
   */
  private DfsBlockInfo buildDfsBlockInfo(int partitionId, String blockId) {
    DfsBlockInfo.Builder dfsBlockInfoBuilder = DfsBlockInfo.builder().setBlockId(blockId);
    return partitionId != 0
        ? dfsBlockInfoBuilder.setDirectory(String.valueOf(partitionId)).build()
            : dfsBlockInfoBuilder.build();
  }
}
