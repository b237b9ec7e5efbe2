/*
 * Reads and writes bucket records in the ZOSBuckets table and their partition rows in
 * ZOSBucketPartition, and computes counts and size sums over the object, container and element
 * tables. Most calls go through the static DataAccess helpers. The two-argument addLocal and
 * findByDataspace resolve a per-dataspace Persistence, addPolicyId writes through the global
 * database, and the two underscore-prefixed scans run generated SQL over plain JDBC on the
 * SlaveDataSource bean. Buckets are soft-deleted: remove and removeLocal stamp DELETED_AT,
 * findTrashed, findInTrash and restoreBucket select rows by a different DELETED_AT comparator, and
 * purgeAll physically deletes rows. Data-layer failures are wrapped in PersistenceException, and
 * unique-key error codes on inserts are tagged DUPLICATE_ENTRY.
 */
package com.zoho.zos.commons.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstructionException;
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
import com.zoho.zos.commons.entity.bucket.BucketRepository;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.bucket.ZOSBucketPartition;
import com.zoho.zos.commons.entity.bucket.ZOSBucketSummary;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.exceptions.SchemaLookupException;
import com.zoho.zos.sdk.application.QueryUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The class holds no instance fields, so all state lives in the tables it queries, and each method
 * builds a fresh query object on every call.
 */
public class MickeyBucketRepository implements BucketRepository {
    /**
     * Shared logger that writes info lines after creates, removals and flag or grid changes, and
     * warnings only when closing a DataSet fails.
     */
    private static final Logger LOG = Logger.getLogger(MickeyBucketRepository.class.getName());

    /**
     * Name of the bucket table, used by every bucket query here; the partition, container and
     * element tables are named by string literals where they are used.
     */
    private static final String ORG_BUCKETS = "ZOSBuckets";

    /**
     * Name of the object table; only findCountOfObjects and getContentLengthSummation read it, and
     * both key on BUCKET_NAME rather than on the bucket's numeric id.
     */
    private static final String ORG_OBJECTS = "ZOSObjects";

    /**
     * Inserts one bucket row through the default DataAccess store and writes the generated ZOSB_ID
     * back onto the passed bucket. DELETED_AT, ACCESS_POLICY_ID, LC_ID and UPDATED_AT are not set,
     * so they take whatever the table supplies. If the add throws, setId is never reached and the
     * bucket's id is left unchanged.
     */
    @Override
    public void addLocal(ZOSBucket zosBucket) throws PersistenceException {
        // define row
        DataObject dataObject = new WritableDataObject();
        // Every column value comes from a getter on zosBucket; the active partition list is stored
        // as the text from getActivePartitionsString, which the finders later pass back into
        // setActivePartitions(String).
        Row row = new Row(ORG_BUCKETS);
        row.set("BUCKET_ID", zosBucket.getBucketId());
        row.set("BUCKET_NAME", zosBucket.getName());
        row.set("BUCKET_GUID", zosBucket.getGuid());
        row.set("OWNER", zosBucket.getOwner());
        row.set("DATASPACE_ID", zosBucket.getDataspaceId());
        row.set("VERSION_ENABLED", zosBucket.isVersioned());
        row.set("DEFAULT_ENCRYPTION", zosBucket.isDefaultEncryptionEnabled());
        row.set("CREATED_AT", zosBucket.getCreatedAt());
        row.set("GRID", zosBucket.getGrid());
        row.set("ACTIVE_PARTITIONS", zosBucket.getActivePartitionsString());
        row.set("MAX_PARTITIONS", zosBucket.getMaxPartitions());
        boolean ukViolated;
        try {
            // The row must be added to the DataObject before the add call, and the same Row
            // instance is read again afterwards to get the generated key.
            dataObject.addRow(row);
            DataAccess.add(dataObject);
        } catch (DataAccessException e) {
            // The flag is decided on only one of two paths. When the cause is an SQLException,
            // only its vendor code 1001 counts. Otherwise only the DataAccessException's own codes
            // 1062, 23505 and 2627 count.
            ukViolated = false;
            if(e.getCause() instanceof SQLException) {
                // Example: a cause SQLException with code 1001 gives DUPLICATE_ENTRY. No
                // SQLException cause and getErrorCode 23505 also gives DUPLICATE_ENTRY. A cause
                // SQLException carrying 1062 gives a plain PersistenceException, because the else
                // branch is skipped.
                if (((SQLException) e.getCause()).getErrorCode() == 1001) {
                    ukViolated = true;
                }
            } else {
                int code = e.getErrorCode();
                if (code == 1062 || code == 23505 || code == 2627) {
                    ukViolated = true;
                }
            }
            if(ukViolated) {
                throw new PersistenceException(e, PersistenceException.ErrorType.DUPLICATE_ENTRY);
            }
            // Any other failure is wrapped without an error type, so callers can tell duplicates
            // from other failures only by the DUPLICATE_ENTRY type.
            throw new PersistenceException(e);
        }
        // The unboxing cast to primitive long requires the add to have filled ZOSB_ID into this
        // Row; a null value here would throw NullPointerException rather than
        // PersistenceException.
        long generatedId = (long) row.get("ZOSB_ID");
        zosBucket.setId(generatedId);
        LOG.info(zosBucket.toString() + " created successfully");
    }

    /**
     * Same insert, generated-id write-back and duplicate mapping as the single-argument addLocal,
     * but the row goes through the Persistence for dataspaceId. The DATASPACE_ID column is still
     * taken from zosBucket.getDataspaceId(); the parameter only selects the schema, so the two
     * values can differ.
     */
    @Override
    public void addLocal(ZOSBucket zosBucket, String dataspaceId) throws PersistenceException {
        // define row
        DataObject dataObject = new WritableDataObject();
        Row row = new Row(ORG_BUCKETS);
        row.set("BUCKET_ID", zosBucket.getBucketId());
        row.set("BUCKET_NAME", zosBucket.getName());
        row.set("BUCKET_GUID", zosBucket.getGuid());
        row.set("OWNER", zosBucket.getOwner());
        row.set("DATASPACE_ID", zosBucket.getDataspaceId());
        row.set("VERSION_ENABLED", zosBucket.isVersioned());
        row.set("DEFAULT_ENCRYPTION", zosBucket.isDefaultEncryptionEnabled());
        row.set("CREATED_AT", zosBucket.getCreatedAt());
        row.set("GRID", zosBucket.getGrid());
        row.set("ACTIVE_PARTITIONS", zosBucket.getActivePartitionsString());
        row.set("MAX_PARTITIONS", zosBucket.getMaxPartitions());
        boolean ukViolated;
        try {
            dataObject.addRow(row);
            // The schema lookup is inside the try after the row is built, so a missing schema is
            // reported by the SchemaLookupException branch with the dataspace id in the message
            // and no error type.
            Persistence schema = ZOSPersistenceUtil.getSchema(dataspaceId);
            schema.add(dataObject);
        } catch (DataAccessException e) {
            ukViolated = false;
            if(e.getCause() instanceof SQLException) {
                if (((SQLException) e.getCause()).getErrorCode() == 1001) {
                    ukViolated = true;
                }
            } else {
                int code = e.getErrorCode();
                if (code == 1062 || code == 23505 || code == 2627) {
                    ukViolated = true;
                }
            }
            if(ukViolated) {
                throw new PersistenceException(e, PersistenceException.ErrorType.DUPLICATE_ENTRY);
            }
            throw new PersistenceException(e);
        } catch (SchemaLookupException e) {
            throw new PersistenceException("unable to find schema " + dataspaceId, e);
        }
        long generatedId = (long) row.get("ZOSB_ID");
        zosBucket.setId(generatedId);
        LOG.info(zosBucket.toString() + " created successfully");
    }

    /**
     * Sets ACCESS_POLICY_ID and stamps UPDATED_AT with the current epoch milliseconds on every row
     * whose BUCKET_NAME matches the bucket's name. There is no DELETED_AT condition, so trashed
     * rows with that name are updated too. The number of rows changed is not checked.
     */
    @Override
    public void addPolicy(long policyId, ZOSBucket zosBucket) throws PersistenceException {
        UpdateQuery query = new UpdateQueryImpl(ORG_BUCKETS);
        query.setUpdateColumn("ACCESS_POLICY_ID", policyId);
        query.setUpdateColumn("UPDATED_AT", System.currentTimeMillis());
        // Every BUCKET_NAME criterion in this class uses this four-argument form with operator 0
        // and flag false. Changing it in one method alone would make that method select different
        // rows from the others.
        Criteria criteria = new Criteria(
                new Column(ORG_BUCKETS, "BUCKET_NAME"),
                zosBucket.getName(),
                0,
                false);
        query.setCriteria(criteria);
        try{
            DataAccess.update(query);
        } catch(DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Looks up one bucket by name among rows passing the DELETED_AT condition and maps it to a
     * ZOSBucket, returning null when nothing matches. Only the single row from getRow is mapped,
     * so several matching rows are not detected.
     */
    @Override
    public ZOSBucket find(String name) throws PersistenceException {
        ZOSBucket zosBucket = null;
        SelectQuery query = new SelectQueryImpl(new Table(ORG_BUCKETS));
        query.addSelectColumn(new Column(ORG_BUCKETS, "ZOSB_ID"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "BUCKET_ID"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "BUCKET_NAME"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "BUCKET_GUID"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "VERSION_ENABLED"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "DEFAULT_ENCRYPTION"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "CREATED_AT"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "GRID"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "OWNER"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "ACCESS_POLICY_ID"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "LC_ID"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "DATASPACE_ID"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "ACTIVE_PARTITIONS"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "MAX_PARTITIONS"));
        Criteria matchBucket = new Criteria(
                new Column(ORG_BUCKETS, "BUCKET_NAME"), name,
                0, false);
        // Comparator 6 against 0 is the DELETED_AT condition shared by find, findByDataspace,
        // findIdByName, findAllBucketSummaries, remove and removeLocal. findAllBuckets uses
        // comparator 0, and the trash methods use 5, so those methods select other row sets.
        Criteria bucketNotDeleted = new Criteria(
                new Column(ORG_BUCKETS, "DELETED_AT"), 0,
                6
        );
        Criteria criteria = matchBucket.and(bucketNotDeleted);
        query.setCriteria(criteria);
        try {
            // A null or empty DataObject leaves zosBucket null, and that null is what the method
            // returns for "not found".
            DataObject dataObject = DataAccess.get(query);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row = dataObject.getRow(ORG_BUCKETS);
                zosBucket = new ZOSBucket();
                zosBucket.setId((Long)row.get("ZOSB_ID"));
                zosBucket.setBucketId((Long)row.get("BUCKET_ID"));
                // The name is taken from the argument, not from the row's BUCKET_NAME column, so
                // the returned bucket carries exactly the string the caller passed.
                zosBucket.setName(name);
                String guid = (String)row.get("BUCKET_GUID");
                // A stored GUID equal to the literal "-XX" is not copied, so the bucket keeps the
                // guid ZOSBucket starts with. A null GUID also fails this equals check and is
                // passed to setGuid.
                if(!"-XX".equals(guid)) {
                    zosBucket.setGuid(guid);
                }
                zosBucket.setCreatedAt((Timestamp)row.get("CREATED_AT"));
                zosBucket.setVersioned((Boolean)row.get("VERSION_ENABLED"));
                zosBucket.setDefaultEncryptionEnabled((Boolean)row.get("DEFAULT_ENCRYPTION"));
                zosBucket.setActivePartitions((String) row.get("ACTIVE_PARTITIONS"));
                zosBucket.setMaxPartitions((Long) row.get("MAX_PARTITIONS"));
                // GRID, ACCESS_POLICY_ID, LC_ID and DATASPACE_ID are copied only when non-null, so
                // the bucket keeps its own defaults for them. GRID is turned into text with
                // toString whatever type the column returns. The other columns are set
                // unconditionally.
                if(row.get("GRID")!=null) {
                    zosBucket.setGrid(row.get("GRID").toString());
                }
                zosBucket.setOwner((Long)row.get("OWNER"));
                if(row.get("ACCESS_POLICY_ID")!=null) {
                    zosBucket.setPolicyId((Long) row.get("ACCESS_POLICY_ID"));
                }
                if(row.get("LC_ID")!=null) {
                    zosBucket.setLifecycleId((Long) row.get("LC_ID"));
                }
                if(row.get("DATASPACE_ID")!=null) {
                    zosBucket.setDataspaceId((String) row.get("DATASPACE_ID"));
                }
            }
            return zosBucket;
        } catch (DataAccessException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * The string argument is compared exactly (operator 0) against BUCKET_GUID, not against the
     * numeric BUCKET_ID. No DELETED_AT condition is applied, so a soft-deleted bucket is returned
     * as well. The mapping matches find, except that the name comes from the row; the method
     * returns null when no row matches.
     */
    @Override
    public ZOSBucket findBucketById(String bucketId) throws PersistenceException {
        ZOSBucket zosBucket = null;
        SelectQuery query = new SelectQueryImpl(new Table(ORG_BUCKETS));
        query.addSelectColumn(new Column(ORG_BUCKETS, "ZOSB_ID"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "BUCKET_ID"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "BUCKET_NAME"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "BUCKET_GUID"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "VERSION_ENABLED"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "DEFAULT_ENCRYPTION"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "CREATED_AT"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "GRID"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "OWNER"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "ACCESS_POLICY_ID"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "LC_ID"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "DATASPACE_ID"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "ACTIVE_PARTITIONS"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "MAX_PARTITIONS"));
        Criteria matchBucketId = new Criteria(
                new Column(ORG_BUCKETS, "BUCKET_GUID"), bucketId,
                0);
        query.setCriteria(matchBucketId);
        try {
            DataObject dataObject = DataAccess.get(query);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row = dataObject.getRow(ORG_BUCKETS);
                zosBucket = new ZOSBucket();
                zosBucket.setId((Long)row.get("ZOSB_ID"));
                zosBucket.setBucketId((Long)row.get("BUCKET_ID"));
                zosBucket.setName((String) row.get("BUCKET_NAME"));
                String guid = (String)row.get("BUCKET_GUID");
                // Example: calling with "-XX" matches rows stored with that GUID, yet this check
                // leaves the returned bucket's guid unset.
                if(!"-XX".equals(guid)) {
                    zosBucket.setGuid(guid);
                }
                zosBucket.setCreatedAt((Timestamp)row.get("CREATED_AT"));
                zosBucket.setVersioned((Boolean)row.get("VERSION_ENABLED"));
                zosBucket.setDefaultEncryptionEnabled((Boolean)row.get("DEFAULT_ENCRYPTION"));
                zosBucket.setActivePartitions((String) row.get("ACTIVE_PARTITIONS"));
                zosBucket.setMaxPartitions((Long) row.get("MAX_PARTITIONS"));
                if(row.get("GRID")!=null) {
                    zosBucket.setGrid(row.get("GRID").toString());
                }
                zosBucket.setOwner((Long)row.get("OWNER"));
                if(row.get("ACCESS_POLICY_ID")!=null) {
                    zosBucket.setPolicyId((Long) row.get("ACCESS_POLICY_ID"));
                }
                if(row.get("LC_ID")!=null) {
                    zosBucket.setLifecycleId((Long) row.get("LC_ID"));
                }
                if(row.get("DATASPACE_ID")!=null) {
                    zosBucket.setDataspaceId((String) row.get("DATASPACE_ID"));
                }
            }
            return zosBucket;
        } catch (DataAccessException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Same columns, criteria and mapping as find, but the query runs against the Persistence that
     * ZOSPersistenceUtil returns for dataspaceId. A failed schema lookup and a data failure both
     * become a plain PersistenceException with no extra message.
     */
    @Override
    public ZOSBucket findByDataspace(String bucketName, String dataspaceId) throws PersistenceException {
        ZOSBucket zosBucket = null;
        SelectQuery query = new SelectQueryImpl(new Table(ORG_BUCKETS));
        query.addSelectColumn(Column.getColumn(ORG_BUCKETS, "ZOSB_ID"));
        query.addSelectColumn(Column.getColumn(ORG_BUCKETS, "BUCKET_ID"));
        query.addSelectColumn(Column.getColumn(ORG_BUCKETS, "BUCKET_NAME"));
        query.addSelectColumn(Column.getColumn(ORG_BUCKETS, "BUCKET_GUID"));
        query.addSelectColumn(Column.getColumn(ORG_BUCKETS, "VERSION_ENABLED"));
        query.addSelectColumn(Column.getColumn(ORG_BUCKETS, "DEFAULT_ENCRYPTION"));
        query.addSelectColumn(Column.getColumn(ORG_BUCKETS, "CREATED_AT"));
        query.addSelectColumn(Column.getColumn(ORG_BUCKETS, "GRID"));
        query.addSelectColumn(Column.getColumn(ORG_BUCKETS, "OWNER"));
        query.addSelectColumn(Column.getColumn(ORG_BUCKETS, "ACCESS_POLICY_ID"));
        query.addSelectColumn(Column.getColumn(ORG_BUCKETS, "LC_ID"));
        query.addSelectColumn(Column.getColumn(ORG_BUCKETS, "DATASPACE_ID"));
        query.addSelectColumn(Column.getColumn(ORG_BUCKETS, "ACTIVE_PARTITIONS"));
        query.addSelectColumn(Column.getColumn(ORG_BUCKETS, "MAX_PARTITIONS"));
        Criteria matchBucket = new Criteria(
                new Column(ORG_BUCKETS, "BUCKET_NAME"), bucketName,
                0, false);
        Criteria bucketNotDeleted = new Criteria(
                new Column(ORG_BUCKETS, "DELETED_AT"), 0,
                6
        );
        Criteria criteria = matchBucket.and(bucketNotDeleted);
        query.setCriteria(criteria);
        try {
            // The lookup sits inside the try so that its SchemaLookupException reaches the
            // multi-catch below.
            Persistence schema = ZOSPersistenceUtil.getSchema(dataspaceId);
            DataObject dataObject = schema.get(query);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row = dataObject.getRow(ORG_BUCKETS);
                zosBucket = new ZOSBucket();
                zosBucket.setId((Long)row.get("ZOSB_ID"));
                zosBucket.setBucketId((Long)row.get("BUCKET_ID"));
                zosBucket.setName(bucketName);
                String guid = (String)row.get("BUCKET_GUID");
                if(!"-XX".equals(guid)) {
                    zosBucket.setGuid(guid);
                }
                zosBucket.setCreatedAt((Timestamp)row.get("CREATED_AT"));
                zosBucket.setVersioned((Boolean)row.get("VERSION_ENABLED"));
                zosBucket.setDefaultEncryptionEnabled((Boolean)row.get("DEFAULT_ENCRYPTION"));
                zosBucket.setActivePartitions((String) row.get("ACTIVE_PARTITIONS"));
                zosBucket.setMaxPartitions((Long) row.get("MAX_PARTITIONS"));
                if(row.get("GRID")!=null) {
                    zosBucket.setGrid(row.get("GRID").toString());
                }
                zosBucket.setOwner((Long)row.get("OWNER"));
                if(row.get("ACCESS_POLICY_ID")!=null) {
                    zosBucket.setPolicyId((Long) row.get("ACCESS_POLICY_ID"));
                }
                if(row.get("LC_ID")!=null) {
                    zosBucket.setLifecycleId((Long) row.get("LC_ID"));
                }
                if(row.get("DATASPACE_ID")!=null) {
                    zosBucket.setDataspaceId((String) row.get("DATASPACE_ID"));
                }
            }
            return zosBucket;
        } catch (DataAccessException | SchemaLookupException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Returns the BUCKET_GUID of the row with this name under find's DELETED_AT condition, or the
     * empty string when none matches, so callers must test for "" rather than null. Unlike the
     * finders, this method returns a stored "-XX" unchanged, and a null GUID comes back as null.
     */
    @Override
    public String findIdByName(String name) throws PersistenceException {
        String bucketId = "";
        SelectQuery query = new SelectQueryImpl(new Table(ORG_BUCKETS));
        query.addSelectColumn(new Column(ORG_BUCKETS, "ZOSB_ID"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "BUCKET_GUID"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "BUCKET_NAME"));
        Criteria matchBucket = new Criteria(
                new Column(ORG_BUCKETS, "BUCKET_NAME"), name,
                0, false);
        Criteria bucketNotDeleted = new Criteria(
                new Column(ORG_BUCKETS, "DELETED_AT"), 0,
                6
        );
        Criteria criteria = matchBucket.and(bucketNotDeleted);
        query.setCriteria(criteria);
        try {
            DataObject dataObject = DataAccess.get(query);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row = dataObject.getRow(ORG_BUCKETS);
                bucketId = (String) row.get("BUCKET_GUID");
            }
            return bucketId;
        } catch (DataAccessException ex) {
            throw new PersistenceException(ex);
        }
    }


    /**
     * Lists buckets whose DELETED_AT passes comparator 0 against 0, a different condition code
     * from find's 6. Returns an empty list, never null, when nothing matches. Policy and lifecycle
     * ids are not selected, so those fields stay at their defaults.
     */
    @Override
    public List<ZOSBucket> findAllBuckets() throws PersistenceException {
        SelectQuery query = new SelectQueryImpl(new Table(ORG_BUCKETS));
        query.addSelectColumn(new Column(ORG_BUCKETS, "ZOSB_ID"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "BUCKET_ID"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "BUCKET_NAME"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "BUCKET_GUID"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "OWNER"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "DATASPACE_ID"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "VERSION_ENABLED"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "DEFAULT_ENCRYPTION"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "GRID"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "CREATED_AT"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "ACTIVE_PARTITIONS"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "MAX_PARTITIONS"));
        Criteria criteria = new Criteria(
                new Column(ORG_BUCKETS, "DELETED_AT"), 0,
                0
        );
        query.setCriteria(criteria);
        try {
            List<ZOSBucket> buckets = new ArrayList<>();
            ZOSBucket bucket;
            DataObject dataObject = DataAccess.get(query);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator<Row> iterator = dataObject.getRows(ORG_BUCKETS);
                while(iterator.hasNext()) {
                    Row row = iterator.next();
                    bucket = new ZOSBucket();
                    bucket.setId((Long)row.get("ZOSB_ID"));
                    bucket.setBucketId((Long)row.get("BUCKET_ID"));
                    bucket.setName((String) row.get("BUCKET_NAME"));
                    String guid = (String)row.get("BUCKET_GUID");
                    if(!"-XX".equals(guid)) {
                        bucket.setGuid(guid);
                    }
                    bucket.setOwner((Long)row.get("OWNER"));
                    // DATASPACE_ID is copied without the null check the single-bucket finders use,
                    // so a null column sets a null dataspace id.
                    bucket.setDataspaceId((String) row.get("DATASPACE_ID"));
                    bucket.setVersioned((Boolean)row.get("VERSION_ENABLED"));
                    bucket.setDefaultEncryptionEnabled((Boolean)row.get("DEFAULT_ENCRYPTION"));
                    if(row.get("GRID")!=null) {
                        bucket.setGrid(row.get("GRID").toString());
                    }
                    bucket.setCreatedAt((Timestamp)row.get("CREATED_AT"));
                    bucket.setActivePartitions((String) row.get("ACTIVE_PARTITIONS"));
                    bucket.setMaxPartitions((Long) row.get("MAX_PARTITIONS"));
                    buckets.add(bucket);
                }
            }
            return buckets;
        } catch (DataAccessException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Lists rows whose DELETED_AT passes comparator 5, the condition also used by findInTrash,
     * _findByDeletedAt and restoreBucket, and copies DELETED_AT into each bucket. An empty result
     * gives an empty list.
     */
    @Override
    public List<ZOSBucket> findTrashed() throws PersistenceException {
        SelectQuery query = new SelectQueryImpl(new Table(ORG_BUCKETS));
        query.addSelectColumn(new Column(ORG_BUCKETS, "ZOSB_ID"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "BUCKET_ID"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "BUCKET_NAME"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "BUCKET_GUID"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "OWNER"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "DATASPACE_ID"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "VERSION_ENABLED"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "DEFAULT_ENCRYPTION"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "GRID"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "CREATED_AT"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "DELETED_AT"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "ACTIVE_PARTITIONS"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "MAX_PARTITIONS"));
        Criteria criteria = new Criteria(
                new Column(ORG_BUCKETS, "DELETED_AT"), 0,
                5
        );
        query.setCriteria(criteria);
        try {
            List<ZOSBucket> buckets = new ArrayList<>();
            ZOSBucket bucket;
            DataObject dataObject = DataAccess.get(query);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator<Row> iterator = dataObject.getRows(ORG_BUCKETS);
                while(iterator.hasNext()) {
                    Row row = iterator.next();
                    bucket = new ZOSBucket();
                    bucket.setId((Long)row.get("ZOSB_ID"));
                    bucket.setBucketId((Long)row.get("BUCKET_ID"));
                    bucket.setName((String) row.get("BUCKET_NAME"));
                    String guid = (String)row.get("BUCKET_GUID");
                    if(!"-XX".equals(guid)) {
                        bucket.setGuid(guid);
                    }
                    bucket.setOwner((Long)row.get("OWNER"));
                    bucket.setDataspaceId((String) row.get("DATASPACE_ID"));
                    bucket.setVersioned((Boolean)row.get("VERSION_ENABLED"));
                    bucket.setDefaultEncryptionEnabled((Boolean)row.get("DEFAULT_ENCRYPTION"));
                    if(row.get("GRID")!=null) {
                        bucket.setGrid(row.get("GRID").toString());
                    }
                    bucket.setCreatedAt((Timestamp)row.get("CREATED_AT"));
                    // The (Long) cast requires DELETED_AT to come back as a Long; a null passes
                    // the cast unchanged.
                    bucket.setDeletedAt((Long)row.get("DELETED_AT"));
                    bucket.setActivePartitions((String) row.get("ACTIVE_PARTITIONS"));
                    bucket.setMaxPartitions((Long) row.get("MAX_PARTITIONS"));
                    buckets.add(bucket);
                }
            }
            return buckets;
        } catch (DataAccessException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Builds summaries for rows under find's DELETED_AT condition. Returns null, not an empty
     * list, when no rows come back, so callers must null-check the result.
     */
    @Override
    public List<ZOSBucketSummary> findAllBucketSummaries() throws PersistenceException {
        SelectQuery query = new SelectQueryImpl(new Table(ORG_BUCKETS));
        query.addSelectColumn(new Column(ORG_BUCKETS, "ZOSB_ID"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "BUCKET_NAME"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "OWNER"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "CREATED_AT"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "VERSION_ENABLED"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "DEFAULT_ENCRYPTION"));
        Criteria bucketNotDeleted = new Criteria(
                new Column(ORG_BUCKETS, "DELETED_AT"), 0,
                6
        );
        query.setCriteria(bucketNotDeleted);
        try {
            List<ZOSBucketSummary> bucketSummaries = null;
            DataObject dataObject = DataAccess.get(query);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator<Row> iterator = dataObject.getRows(ORG_BUCKETS);
                bucketSummaries = new ArrayList<>();
                while(iterator.hasNext()) {
                    Row row = iterator.next();
                    // CREATED_AT is converted to java.util.Date through getTime, so a row with a
                    // null CREATED_AT throws NullPointerException, which the DataAccessException
                    // catch does not cover.
                    ZOSBucketSummary bucketSummary = new ZOSBucketSummary.Builder()
                            .bucketName((String)row.get("BUCKET_NAME"))
                            .owner((Long)row.get("OWNER"))
                            .versioned((Boolean)row.get("VERSION_ENABLED"))
                            .defaultEncryptionEnabled((Boolean)row.get("DEFAULT_ENCRYPTION"))
                            .createdAt(new Date(((Timestamp)row.get("CREATED_AT")).getTime()))
                            .build();
                    bucketSummaries.add(bucketSummary);
                }
            }
            return bucketSummaries;
        } catch (DataAccessException ex) {
            throw new PersistenceException(ex);
        }
    }


    /**
     * Counts ZOSObjects rows that match the bucket's name and whose DELETED_AT passes comparator 0
     * against 0. A KEY condition built from the prefix can narrow the count. The query runs
     * through RelationalAPI on its own connection and reads one aggregate value.
     */
    @Override
    public int findCountOfObjects(ZOSBucket bucket, String prefix) throws PersistenceException {
        SelectQuery query = new SelectQueryImpl(new Table(ORG_OBJECTS));
        // COUNT(*) is built on a column with a null table. The alias TOTAL is the key used to read
        // the value back below, so both places must change together.
        Column total = (new Column(null, "*")).count();
        total.setColumnAlias("TOTAL");
        query.addSelectColumn(total);
        Criteria bucketNameMatches = new Criteria(
                new Column(ORG_OBJECTS, "BUCKET_NAME"), bucket.getName(),
                0, false);
        Criteria objectNotMarkedAsDeleted = new Criteria(
                new Column(ORG_OBJECTS, "DELETED_AT"), 0,
                0);
        Criteria criteria = bucketNameMatches.and(objectNotMarkedAsDeleted);
        // Only a null prefix skips the KEY condition. Otherwise the prefix is passed through
        // QueryUtils.escapeSpecialCharacters and used with comparator 10 and flag true.
        if(prefix!=null) {
            prefix = QueryUtils.escapeSpecialCharacters(prefix);
            criteria = criteria.and(new Criteria(
                    new Column(ORG_OBJECTS, "KEY"), prefix,
                    10, true));
        }
        query.setCriteria(criteria);
        int count = 0;
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        DataSet dataSet = null;
        // The connection is a try-with-resources resource, but the DataSet is not, so the DataSet
        // is closed by hand in the finally block below.
        try (Connection connection = relationalAPI.getConnection();) {
            dataSet = relationalAPI.executeQuery(query, connection);
            if (dataSet.next()) {
                // getValue returns Object, and the (int) cast goes through Integer and unboxes, so
                // the count must come back as an Integer. With no result row, count stays 0.
                count = (int) dataSet.getValue("TOTAL");
            }
        } catch(SQLException | QueryConstructionException ex) {
            throw new PersistenceException(ex);
        } finally {
            // A failure while closing is only logged, so it never replaces the returned count or a
            // PersistenceException already being thrown.
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
            } catch(SQLException ex) {
                LOG.log(Level.WARNING, "error releasing resource because ", ex);
            }
        }
        return count;
    }

    /**
     * Counts every ZOSContainers row whose ZOSB_ID equals bucket.getId(), with no DELETED_AT
     * filter. The bucket must already carry its generated id, as set by addLocal or the finders.
     */
    @Override
    public int findCountOfContainers(ZOSBucket bucket) throws PersistenceException {
        SelectQuery query = new SelectQueryImpl(new Table("ZOSContainers"));
        Column total = (new Column(null, "*")).count();
        total.setColumnAlias("TOTAL");
        query.addSelectColumn(total);
        Criteria bucketMatchesCriteria = new Criteria(
                new Column("ZOSContainers", "ZOSB_ID"), bucket.getId(),
                0);
        query.setCriteria(bucketMatchesCriteria);
        int count = 0;
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        DataSet dataSet = null;
        try (Connection connection = relationalAPI.getConnection();) {
            dataSet = relationalAPI.executeQuery(query, connection);
            if (dataSet.next()) {
                // Same Integer-only cast and zero default as findCountOfObjects.
                count = (int) dataSet.getValue("TOTAL");
            }
        } catch(SQLException | QueryConstructionException ex) {
            throw new PersistenceException(ex);
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
            } catch(SQLException ex) {
                LOG.log(Level.WARNING, "error releasing resource because ", ex);
            }
        }
        return count;
    }

    /**
     * Reads the buckets whose DELETED_AT passes comparator 5, as findTrashed does, but over plain
     * JDBC on the SlaveDataSource bean. The framework query is turned into SQL text with
     * getSelectSQL. Only the id, bucket id, name, GUID and DELETED_AT are filled in.
     */
    @Override
    public List<ZOSBucket> _findByDeletedAt() throws PersistenceException {
        List<ZOSBucket> deletedBuckets = new ArrayList<ZOSBucket>();
        SelectQuery selectQuery = new SelectQueryImpl(new Table(ORG_BUCKETS));
        selectQuery.addSelectColumn(new Column(ORG_BUCKETS, "ZOSB_ID"));
        selectQuery.addSelectColumn(new Column(ORG_BUCKETS, "BUCKET_ID"));
        selectQuery.addSelectColumn(new Column(ORG_BUCKETS, "BUCKET_NAME"));
        selectQuery.addSelectColumn(new Column(ORG_BUCKETS, "BUCKET_GUID"));
        selectQuery.addSelectColumn(new Column(ORG_BUCKETS, "DELETED_AT"));
        selectQuery.setCriteria(
                new Criteria(new Column(ORG_BUCKETS, "DELETED_AT"),
                        0, 5));
        // Resources close in reverse order: ResultSet, then Statement, then Connection. Any
        // exception in the bean lookup, the SlaveDataSource cast, SQL generation or row reading is
        // wrapped in PersistenceException.
        try (Connection connection = ((SlaveDataSource) BeanUtil.lookup("SlaveDataSource"))
                .getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(RelationalAPI
                     .getInstance().getSelectSQL(selectQuery));) {
            while(resultSet.next()) {
                ZOSBucket bucket = new ZOSBucket();
                // JDBC getLong returns 0 for SQL NULL, so a null column reads as 0 here rather
                // than as null.
                bucket.setId(resultSet.getLong("ZOSB_ID"));
                bucket.setBucketId(resultSet.getLong("BUCKET_ID"));
                bucket.setName(resultSet.getString("BUCKET_NAME"));
                // The "-XX" GUID check the other finders apply is not used on this path, so that
                // literal is copied as is.
                bucket.setGuid(resultSet.getString("BUCKET_GUID"));
                bucket.setDeletedAt(resultSet.getLong("DELETED_AT"));
                deletedBuckets.add(bucket);
            }
        } catch (Exception ex) {
            throw new PersistenceException(ex);
        }
        return deletedBuckets;
    }

    /**
     * Physically deletes bucket rows whose ZOSB_ID is in bucketPKs (comparator 8) and whose
     * DELETED_AT passes comparator 4 against 0. A key in the list whose row fails the DELETED_AT
     * condition is left in place.
     */
    @Override
    public void purgeAll(List<Long> bucketPKs) throws PersistenceException {
        DeleteQuery deleteQuery = new DeleteQueryImpl(ORG_BUCKETS);
        Criteria markedAsDeleted = new Criteria(
                new Column(ORG_BUCKETS, "DELETED_AT"), 0,
                4);
        // The list is unboxed into a long[] before any query runs, so a null list or a null
        // element throws NullPointerException here, outside the try.
        Criteria bucketPKsMatch = new Criteria(
                new Column(ORG_BUCKETS, "ZOSB_ID"), bucketPKs.stream().mapToLong(l -> l).toArray(),
                8);
        Criteria deleteCriteria = markedAsDeleted.and(bucketPKsMatch);
        deleteQuery.setCriteria(deleteCriteria);
        try{
            DataAccess.delete(deleteQuery);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Soft-deletes by writing the deletedAt argument into DELETED_AT for rows with this name under
     * find's DELETED_AT condition, so the row that find returns is the one stamped. The timestamp
     * comes from the argument, not from the bucket object.
     */
    @Override
    public void remove(ZOSBucket bucket, long deletedAt) throws PersistenceException {
        UpdateQuery query = new UpdateQueryImpl(ORG_BUCKETS);
        query.setUpdateColumn("DELETED_AT", deletedAt);
        Criteria bucketNameMatches = new Criteria(
                new Column(ORG_BUCKETS, "BUCKET_NAME"), bucket.getName(),
                0, false);
        Criteria bucketNotMarkedAsDeleted = new Criteria(
                new Column(ORG_BUCKETS, "DELETED_AT"), 0,
                6);
        Criteria criteria = bucketNameMatches.and(bucketNotMarkedAsDeleted);
        query.setCriteria(criteria);
        try{
            DataAccess.update(query);
        } catch(DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Same soft delete as remove, but the timestamp is taken from zosBucket.getDeletedAt(), so the
     * caller must set it before calling.
     */
    @Override
    public void removeLocal(ZOSBucket zosBucket) throws PersistenceException {
        UpdateQuery deleteQuery = new UpdateQueryImpl(ORG_BUCKETS);
        deleteQuery.setUpdateColumn("DELETED_AT", zosBucket.getDeletedAt());
        Criteria bucketNameMatches = new Criteria(
                new Column(ORG_BUCKETS, "BUCKET_NAME"), zosBucket.getName(),
                0, false);
        Criteria bucketNotAlreadyDeleted = new Criteria(
                new Column(ORG_BUCKETS, "DELETED_AT"), 0,
                6);
        // The operands are joined in the reverse order from remove, which gives the same AND
        // condition.
        Criteria criteria = bucketNotAlreadyDeleted.and(bucketNameMatches);
        deleteQuery.setCriteria(criteria);
        try{
            DataAccess.update(deleteQuery);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
        // This line is written whenever update returns without an exception, whether or not any
        // row changed.
        LOG.info("<" + zosBucket.getName() + "> removed successfully");
    }

    public void addPolicyId(long policyId, long bucketId) throws PersistenceException {
        UpdateQuery query = new UpdateQueryImpl(ORG_BUCKETS);
        query.setUpdateColumn("ACCESS_POLICY_ID", policyId);
        query.setUpdateColumn("UPDATED_AT", System.currentTimeMillis());
        Criteria criteria = new Criteria(
                new Column(ORG_BUCKETS, "BUCKET_ID"),
                bucketId,
                0);
        query.setCriteria(criteria);
        // The Persistence is obtained before the try, so only a DataAccessException from the
        // update itself is wrapped.
        Persistence orgSpace = ZOSPersistenceUtil.getGlobalDB();
        try{
            orgSpace.update(query);
        } catch(DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Overwrites GRID for every row with the bucket's name, trashed or not. UPDATED_AT is left as
     * it was, unlike in the flag setters.
     */
    @Override
    public void updateLastWrittenGrid(ZOSBucket zosBucket, String grid) throws PersistenceException {
        UpdateQuery query = new UpdateQueryImpl(ORG_BUCKETS);
        query.setUpdateColumn("GRID", grid);
        Criteria criteria = new Criteria(
                new Column(ORG_BUCKETS, "BUCKET_NAME"), zosBucket.getName(),
                0, false);
        query.setCriteria(criteria);
        try {
            DataAccess.update(query);
            LOG.info("Updated grid for bucket <" + zosBucket.getName() + "> is: " + grid);
        } catch (DataAccessException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Rewrites DATASPACE_ID and UPDATED_AT for all rows with this name on the default DataAccess
     * store. No row is moved between dataspace schemas here.
     */
    @Override
    public void updateDataspaceId(ZOSBucket zosBucket, String dspaceId) throws PersistenceException {
        UpdateQuery query = new UpdateQueryImpl(ORG_BUCKETS);
        query.setUpdateColumn("DATASPACE_ID", dspaceId);
        query.setUpdateColumn("UPDATED_AT", System.currentTimeMillis());
        Criteria criteria = new Criteria(
                new Column(ORG_BUCKETS, "BUCKET_NAME"), zosBucket.getName(),
                0, false);
        query.setCriteria(criteria);
        try {
            DataAccess.update(query);
        } catch (DataAccessException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Sets VERSION_ENABLED to true and stamps UPDATED_AT for every row with the bucket's name.
     * Calling it on a bucket that is already versioned only rewrites the same value and a new
     * timestamp.
     */
    @Override
    public void enableVersioning(ZOSBucket bucket) throws PersistenceException {
        UpdateQuery query = new UpdateQueryImpl(ORG_BUCKETS);
        query.setUpdateColumn("VERSION_ENABLED", true);
        query.setUpdateColumn("UPDATED_AT", System.currentTimeMillis());
        Criteria criteria = new Criteria(
                new Column(ORG_BUCKETS, "BUCKET_NAME"), bucket.getName(),
                0, false);
        query.setCriteria(criteria);
        try {
            DataAccess.update(query);
            LOG.info("Enabled versioning for bucket <" + bucket.getName() +">");
        } catch (DataAccessException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Writes true to DEFAULT_ENCRYPTION with the same name-only criteria and UPDATED_AT stamp that
     * disableDefaultEncryption uses to write false.
     */
    @Override
    public void enableDefaultEncryption(ZOSBucket bucket) throws PersistenceException {
        UpdateQuery query = new UpdateQueryImpl(ORG_BUCKETS);
        query.setUpdateColumn("DEFAULT_ENCRYPTION", true);
        query.setUpdateColumn("UPDATED_AT", System.currentTimeMillis());
        Criteria criteria = new Criteria(
                new Column(ORG_BUCKETS, "BUCKET_NAME"), bucket.getName(),
                0, false);
        query.setCriteria(criteria);
        try {
            DataAccess.update(query);
            LOG.info("Default encryption enabled for bucket <" + bucket.getName() +">");
        } catch (DataAccessException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Reads every bucket row with no criteria at all, over JDBC on the SlaveDataSource, so
     * soft-deleted rows are included. An exception at any step is wrapped in PersistenceException.
     */
    @Override
    public List<ZOSBucket> _findAllForScheduler() throws PersistenceException {
        List<ZOSBucket> buckets = new ArrayList<>();
        SelectQuery selectQuery = new SelectQueryImpl(new Table(ORG_BUCKETS));
        selectQuery.addSelectColumn(new Column(ORG_BUCKETS, "ZOSB_ID"));
        selectQuery.addSelectColumn(new Column(ORG_BUCKETS, "BUCKET_ID"));
        selectQuery.addSelectColumn(new Column(ORG_BUCKETS, "BUCKET_NAME"));
        selectQuery.addSelectColumn(new Column(ORG_BUCKETS, "BUCKET_GUID"));
        selectQuery.addSelectColumn(new Column(ORG_BUCKETS, "DATASPACE_ID"));
        selectQuery.addSelectColumn(new Column(ORG_BUCKETS, "VERSION_ENABLED"));
        selectQuery.addSelectColumn(new Column(ORG_BUCKETS, "MAX_PARTITIONS"));

        try (Connection connection = ((SlaveDataSource) BeanUtil.lookup("SlaveDataSource"))
                .getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(RelationalAPI
                     .getInstance().getSelectSQL(selectQuery));) {
            while(resultSet.next()) {
                ZOSBucket bucket = new ZOSBucket();
                bucket.setId(resultSet.getLong("ZOSB_ID"));
                bucket.setBucketId(resultSet.getLong("BUCKET_ID"));
                bucket.setName(resultSet.getString("BUCKET_NAME"));
                bucket.setGuid(resultSet.getString("BUCKET_GUID"));
                // getBoolean and getLong turn SQL NULL into false and 0, so a row with no
                // VERSION_ENABLED or MAX_PARTITIONS reads as unversioned with 0 max partitions.
                bucket.setVersioned(resultSet.getBoolean("VERSION_ENABLED"));
                bucket.setDataspaceId(resultSet.getString("DATASPACE_ID"));
                bucket.setMaxPartitions(resultSet.getLong("MAX_PARTITIONS"));
                buckets.add(bucket);
            }
        } catch (Exception ex) {
            throw new PersistenceException(ex);
        }
        return buckets;
    }

    /**
     * Sums CONTENT_LENGTH over the same object rows that findCountOfObjects counts, including the
     * optional escaped KEY condition built from the prefix.
     */
    @Override
    public long getContentLengthSummation(ZOSBucket bucket, String prefix) throws PersistenceException {
        SelectQuery query = new SelectQueryImpl(new Table(ORG_OBJECTS));
        Column total = (new Column(ORG_OBJECTS, "CONTENT_LENGTH")).summation();
        total.setColumnAlias("TOTAL");
        query.addSelectColumn(total);
        Criteria bucketNameMatches = new Criteria(
                new Column(ORG_OBJECTS, "BUCKET_NAME"), bucket.getName(),
                0, false);
        Criteria objectNotMarkedAsDeleted = new Criteria(
                new Column(ORG_OBJECTS, "DELETED_AT"), 0,
                0);
        Criteria criteria = bucketNameMatches.and(objectNotMarkedAsDeleted);
        if(prefix!=null) {
            prefix = QueryUtils.escapeSpecialCharacters(prefix);
            criteria = criteria.and(new Criteria(
                    new Column(ORG_OBJECTS, "KEY"), prefix,
                    10, true));
        }
        query.setCriteria(criteria);
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        DataSet dataSet = null;
        try (Connection connection = relationalAPI.getConnection();) {
            dataSet = relationalAPI.executeQuery(query, connection);
            // If the DataSet is null or has no row, control runs through the finally block and
            // reaches the trailing return 0L.
            if (dataSet != null && dataSet.next()) {
                Object size = dataSet.getValue("TOTAL");
                // SQL SUM over no rows yields NULL, which is mapped to 0L here. For example, a
                // bucket with no matching objects returns 0. A non-null total must come back as a
                // Long for the cast below.
                if(size == null) {
                    size = 0L;
                }
                return (long) size;
            }
        } catch(SQLException | QueryConstructionException ex) {
            throw new PersistenceException(ex);
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
            } catch(SQLException ex) {
                LOG.log(Level.WARNING, "error releasing resource because ", ex);
            }
        }
        return 0L;
    }

    /**
     * Looks up a bucket by name among rows whose DELETED_AT passes comparator 5 and also copies
     * DELETED_AT onto it. ACTIVE_PARTITIONS and MAX_PARTITIONS are not selected, so the partition
     * fields keep their defaults. Returns null when nothing matches; with several matches only the
     * row from getRow is mapped.
     */
    @Override
    public ZOSBucket findInTrash(String bucketName) throws PersistenceException {
        ZOSBucket zosBucket = null;
        SelectQuery query = new SelectQueryImpl(new Table(ORG_BUCKETS));
        query.addSelectColumn(new Column(ORG_BUCKETS, "ZOSB_ID"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "BUCKET_ID"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "BUCKET_NAME"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "BUCKET_GUID"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "VERSION_ENABLED"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "DEFAULT_ENCRYPTION"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "CREATED_AT"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "GRID"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "OWNER"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "ACCESS_POLICY_ID"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "LC_ID"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "DATASPACE_ID"));
        query.addSelectColumn(new Column(ORG_BUCKETS, "DELETED_AT"));
        Criteria matchBucket = new Criteria(
                new Column(ORG_BUCKETS, "BUCKET_NAME"), bucketName,
                0, false);
        Criteria bucketDeleted = new Criteria(
                new Column(ORG_BUCKETS, "DELETED_AT"), 0,
                5
        );
        Criteria criteria = matchBucket.and(bucketDeleted);
        query.setCriteria(criteria);
        try {
            DataObject dataObject = DataAccess.get(query);
            if (dataObject != null && !dataObject.isEmpty()) {
                Row row = dataObject.getRow(ORG_BUCKETS);
                zosBucket = new ZOSBucket();
                zosBucket.setId((Long)row.get("ZOSB_ID"));
                zosBucket.setBucketId((Long)row.get("BUCKET_ID"));
                zosBucket.setName(bucketName);
                String guid = (String)row.get("BUCKET_GUID");
                if(!"-XX".equals(guid)) {
                    zosBucket.setGuid(guid);
                }
                zosBucket.setCreatedAt((Timestamp)row.get("CREATED_AT"));
                zosBucket.setVersioned((Boolean)row.get("VERSION_ENABLED"));
                zosBucket.setDefaultEncryptionEnabled((Boolean)row.get("DEFAULT_ENCRYPTION"));
                if(row.get("GRID")!=null) {
                    zosBucket.setGrid(row.get("GRID").toString());
                }
                zosBucket.setOwner((Long)row.get("OWNER"));
                if(row.get("ACCESS_POLICY_ID")!=null) {
                    zosBucket.setPolicyId((Long) row.get("ACCESS_POLICY_ID"));
                }
                if(row.get("LC_ID")!=null) {
                    zosBucket.setLifecycleId((Long) row.get("LC_ID"));
                }
                if(row.get("DATASPACE_ID")!=null) {
                    zosBucket.setDataspaceId((String) row.get("DATASPACE_ID"));
                }
                zosBucket.setDeletedAt((Long)row.get("DELETED_AT"));
            }
            return zosBucket;
        } catch (DataAccessException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Resets DELETED_AT to 0 for rows with the bucket's name that pass comparator 5, which are the
     * rows findInTrash would return. Every DELETED_AT criterion here compares against 0, so after
     * the reset the row is judged again by those conditions against the value 0.
     */
    @Override
    public void restoreBucket(ZOSBucket bucket) throws PersistenceException {
        UpdateQuery query = new UpdateQueryImpl(ORG_BUCKETS);
        query.setUpdateColumn("DELETED_AT", 0);
        Criteria bucketNameMatches = new Criteria(
                new Column(ORG_BUCKETS, "BUCKET_NAME"), bucket.getName(),
                0, false);
        Criteria bucketDeleted = new Criteria(
                new Column(ORG_BUCKETS, "DELETED_AT"), 0,
                5
        );
        Criteria criteria = bucketNameMatches.and(bucketDeleted);
        query.setCriteria(criteria);
        try{
            DataAccess.update(query);
        } catch(DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Counts ZOSElements rows for the bucket's ZOSB_ID with no DELETED_AT filter.
     * findSizeForAllContainers filters on DELETED_AT, so the two can cover different sets of
     * elements.
     */
    @Override
    public int findCountOfAllElements(ZOSBucket bucket) throws PersistenceException {
        SelectQuery query = new SelectQueryImpl(new Table("ZOSElements"));
        // Uses the same Integer-only cast and zero default as the other count methods.
        Column total = (new Column(null, "*")).count();
        total.setColumnAlias("TOTAL");
        query.addSelectColumn(total);
        Criteria bucketMatchesCriteria = new Criteria(
                new Column("ZOSElements", "ZOSB_ID"), bucket.getId(),
                0);
        query.setCriteria(bucketMatchesCriteria);
        int count = 0;
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        DataSet dataSet = null;
        try (Connection connection = relationalAPI.getConnection();) {
            dataSet = relationalAPI.executeQuery(query, connection);
            if (dataSet.next()) {
                count = (int) dataSet.getValue("TOTAL");
            }
        } catch(SQLException | QueryConstructionException ex) {
            throw new PersistenceException(ex);
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
            } catch(SQLException ex) {
                LOG.log(Level.WARNING, "error releasing resource because ", ex);
            }
        }
        return count;
    }

    /**
     * Sums SIZE over ZOSElements for the bucket's id, keeping only rows whose DELETED_AT passes
     * comparator 0 against 0. The alias SIZE reuses the column name and is the key read below.
     */
    @Override
    public long findSizeForAllContainers(ZOSBucket bucket) throws PersistenceException {
        SelectQuery query = new SelectQueryImpl(new Table("ZOSElements"));
        Column total = (new Column("ZOSElements", "SIZE")).summation();
        total.setColumnAlias("SIZE");
        query.addSelectColumn(total);
        Criteria bucketIdMatches = new Criteria(
                new Column("ZOSElements", "ZOSB_ID"), bucket.getId(),
                0);
        Criteria elementNotDeleted = new Criteria(
                new Column("ZOSElements", "DELETED_AT"), 0,
                0);
        Criteria criteria = bucketIdMatches.and(elementNotDeleted);
        query.setCriteria(criteria);
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        DataSet dataSet = null;
        try (Connection connection = relationalAPI.getConnection();) {
            dataSet = relationalAPI.executeQuery(query, connection);
            if (dataSet != null && dataSet.next()) {
                Object size = dataSet.getValue("SIZE");
                // An empty set gives a null sum, which becomes 0L. A non-null sum must be a Long
                // for the cast.
                if(size == null) {
                    size = 0L;
                }
                return (long) size;
            }
        } catch(SQLException | QueryConstructionException ex) {
            throw new PersistenceException(ex);
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
            } catch(SQLException ex) {
                LOG.log(Level.WARNING, "error releasing resource because ", ex);
            }
        }
        return 0L;
    }

    /**
     * Writes false to DEFAULT_ENCRYPTION and stamps UPDATED_AT for every row with this name,
     * mirroring enableDefaultEncryption.
     */
    @Override
    public void disableDefaultEncryption(ZOSBucket bucket) throws PersistenceException {
        UpdateQuery query = new UpdateQueryImpl(ORG_BUCKETS);
        query.setUpdateColumn("DEFAULT_ENCRYPTION", false);
        query.setUpdateColumn("UPDATED_AT", System.currentTimeMillis());
        Criteria criteria = new Criteria(
                new Column(ORG_BUCKETS, "BUCKET_NAME"), bucket.getName(),
                0, false);
        query.setCriteria(criteria);
        try {
            DataAccess.update(query);
            LOG.info("Default encryption disabled for bucket <" + bucket.getName() +">");
        } catch (DataAccessException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Returns the partition rows for the bucket's ZOSB_ID as a LinkedList, or an empty list when
     * there are none. The casts require ZOSB_ID to be a Long, PARTITION_ID an Integer and
     * IS_ACTIVE a Boolean.
     */
    @Override
    public List<ZOSBucketPartition> findAllBucketPartitions(ZOSBucket bucket) throws PersistenceException {
        SelectQuery query = new SelectQueryImpl(new Table("ZOSBucketPartition"));
        query.addSelectColumn(new Column("ZOSBucketPartition", "ZOSB_PARTITION_ID"));
        query.addSelectColumn(new Column("ZOSBucketPartition", "ZOSB_ID"));
        query.addSelectColumn(new Column("ZOSBucketPartition", "PARTITION_ID"));
        query.addSelectColumn(new Column("ZOSBucketPartition", "IS_ACTIVE"));
        Criteria bucketIdMatches = new Criteria(
                new Column("ZOSBucketPartition", "ZOSB_ID"), bucket.getId(),
                0);
        query.setCriteria(bucketIdMatches);
        // Ordering by PARTITION_ID is requested from the database. The LinkedList keeps rows in
        // the order the DataObject iterator yields them.
        SortColumn sortColumn = new SortColumn(new Column("ZOSBucketPartition", "PARTITION_ID"), true);
        query.addSortColumn(sortColumn);
        List<ZOSBucketPartition> sortedPartition = new LinkedList<>();
        try {
            DataObject dataObject = DataAccess.get(query);
            if(!dataObject.isEmpty()) {
                Iterator<Row> iterator = dataObject.getRows("ZOSBucketPartition");
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    ZOSBucketPartition zosBucketPartition = ZOSBucketPartition.builder()
                            .setZosBucketId((Long) row.get("ZOSB_ID"))
                            .setPartitionId((Integer) row.get("PARTITION_ID"))
                            .setActive((Boolean) row.get("IS_ACTIVE"))
                            .build();
                    sortedPartition.add(zosBucketPartition);
                }
            }

            return sortedPartition;

        } catch (DataAccessException ex) {
            throw new PersistenceException(ex);
        }
    }

    @Override
    public List<ZOSBucketPartition> findAllActiveBucketPartitions(ZOSBucket bucket) throws PersistenceException {
        SelectQuery query = new SelectQueryImpl(new Table("ZOSBucketPartition"));
        query.addSelectColumn(new Column("ZOSBucketPartition", "ZOSB_PARTITION_ID"));
        query.addSelectColumn(new Column("ZOSBucketPartition", "ZOSB_ID"));
        query.addSelectColumn(new Column("ZOSBucketPartition", "PARTITION_ID"));
        query.addSelectColumn(new Column("ZOSBucketPartition", "IS_ACTIVE"));
        Criteria bucketIdMatches = new Criteria(
                new Column("ZOSBucketPartition", "ZOSB_ID"), bucket.getId(),
                0);
        // This extra IS_ACTIVE condition (operator 0, value true) is the only difference from
        // findAllBucketPartitions, so the result is a subset of that method's list.
        Criteria partitionsActive = new Criteria(new Column("ZOSBucketPartition", "IS_ACTIVE"), true, 0);
        query.setCriteria(bucketIdMatches.and(partitionsActive));
        SortColumn sortColumn = new SortColumn(new Column("ZOSBucketPartition", "PARTITION_ID"), true);
        query.addSortColumn(sortColumn);
        List<ZOSBucketPartition> sortedPartition = new LinkedList<>();
        try {
            DataObject dataObject = DataAccess.get(query);
            if(!dataObject.isEmpty()) {
                Iterator<Row> iterator = dataObject.getRows("ZOSBucketPartition");
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    ZOSBucketPartition zosBucketPartition = ZOSBucketPartition.builder()
                            .setZosBucketId((Long) row.get("ZOSB_ID"))
                            .setPartitionId((Integer) row.get("PARTITION_ID"))
                            .setActive((Boolean) row.get("IS_ACTIVE"))
                            .build();
                    sortedPartition.add(zosBucketPartition);
                }
            }
            return sortedPartition;

        } catch (DataAccessException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Inserts every partition in one DataObject with a single DataAccess.add. A failure is mapped
     * with the same duplicate-code rules as addLocal. Generated keys are not read back into the
     * partition objects.
     */
    @Override
    public void addBucketPartition(List<ZOSBucketPartition> partitionList) throws PersistenceException {

        // define row
        DataObject dataObject = new WritableDataObject();
        boolean ukViolated;
        try {
            // Each partition becomes its own Row. Rows are added before the one add call, so
            // partitions collected before a failure are not written individually.
            for(ZOSBucketPartition partition : partitionList) {
                Row row = new Row("ZOSBucketPartition");
                row.set("ZOSB_ID", partition.getZosBucketId());
                row.set("PARTITION_ID", partition.getPartitionId());
                row.set("IS_ACTIVE", partition.isActive());
                dataObject.addRow(row);
            }
            DataAccess.add(dataObject);

        } catch (DataAccessException e) {
            ukViolated = false;
            if(e.getCause() instanceof SQLException) {
                if (((SQLException) e.getCause()).getErrorCode() == 1001) {
                    ukViolated = true;
                }
            } else {
                int code = e.getErrorCode();
                if (code == 1062 || code == 23505 || code == 2627) {
                    ukViolated = true;
                }
            }
            if(ukViolated) {
                throw new PersistenceException(e, PersistenceException.ErrorType.DUPLICATE_ENTRY);
            }
            throw new PersistenceException(e);
        }
    }

    /**
     * Writes IS_ACTIVE for the rows keyed by both ZOSB_ID and PARTITION_ID. The criterion named
     * bucketNameMatches compares ZOSB_ID, not a name.
     */
    @Override
    public void updateBucketPartitionState(ZOSBucketPartition partition) throws PersistenceException {
        UpdateQuery query = new UpdateQueryImpl("ZOSBucketPartition");
        query.setUpdateColumn("IS_ACTIVE", partition.isActive());
        Criteria bucketNameMatches = new Criteria(
                new Column("ZOSBucketPartition", "ZOSB_ID"),
                partition.getZosBucketId(),
                0, false);
        Criteria partitionIdMatches = new Criteria(
                new Column("ZOSBucketPartition", "PARTITION_ID"),
                partition.getPartitionId(),
                0);
        Criteria criteria = bucketNameMatches.and(partitionIdMatches);
        query.setCriteria(criteria);
        try {
            DataAccess.update(query);
        } catch (DataAccessException ex) {
            throw new PersistenceException(ex);
        }
    }

    /**
     * Stores the bucket's MAX_PARTITIONS and its active partition list, as text from
     * getActivePartitionsString, on rows with this name. The finders read the text back through
     * setActivePartitions(String), so the two formats must stay in step. The ZOSBucketPartition
     * rows themselves are updated separately, by addBucketPartition and
     * updateBucketPartitionState.
     */
    @Override
    public void reviseBucketPartitionList(ZOSBucket zosBucket) throws PersistenceException {
        UpdateQuery query = new UpdateQueryImpl(ORG_BUCKETS);
        query.setUpdateColumn("MAX_PARTITIONS", zosBucket.getMaxPartitions());
        query.setUpdateColumn("ACTIVE_PARTITIONS", zosBucket.getActivePartitionsString());
        Criteria criteria = new Criteria(
                new Column(ORG_BUCKETS, "BUCKET_NAME"), zosBucket.getName(),
                0, false);
        query.setCriteria(criteria);
        try {
            DataAccess.update(query);
        } catch (DataAccessException ex) {
            throw new PersistenceException(ex);
        }
    }

}
