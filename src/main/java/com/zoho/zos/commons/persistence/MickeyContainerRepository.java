package com.zoho.zos.commons.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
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
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SlaveDataSource;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.conf.Configuration;
import com.zoho.zos.commons.entity.DBVendor;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ContainerRepository;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.sdk.schema.Tables;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Container repository over the ZOSContainers table. Removing a container only stamps DELETED_AT.
 * Trashing copies rows into ContainersTrash with INSERT ... SELECT. Deleting removes rows
 * outright. Every read filters on DELETED_AT with the same condition, except
 * getContainerVersionCount, updateContainer, findContainerIds and the raw SQL counts.
 */
public class MickeyContainerRepository implements ContainerRepository {
    private static final Logger LOG = Logger.getLogger(MickeyContainerRepository.class.getName());

    private static final String ORG_CONTAINERS = "ZOSContainers";

    /**
     * Resolved once, when the class loads, from the sas.dbserver.name setting. A later change to
     * that setting is not seen until restart. It is used only to qualify the ContainersTrash
     * column list for the INSERT statements.
     */
    private static final DBVendor DB_VENDOR = DBVendor.lookup(Configuration.getString("sas.dbserver.name"));
    private static final String CONTAINER_LENGTH = "CONTAINER_LENGTH";

    /**
     * Adds a new container to the repository.
     * @param container the container object to be added.
     * @throws PersistenceException if an error occurs during the add operation.
     */
    @Override
    public void addContainer(ZOSContainer container) throws PersistenceException {
        // UPDATED_AT and DELETED_AT are not set on insert, so a new row carries whatever the table
        // gives those columns.
        DataObject dataObject = new WritableDataObject();
        Row row = new Row(ORG_CONTAINERS);
        row.set("CONTAINER_ID", container.getContainerId());
        row.set("ZOSB_ID", container.getBucketId());
        row.set("BUCKET_NAME", container.getBucketName());
        row.set("BUCKET_GUID", container.getGuid());
        row.set("CONTAINER_NAME", container.getContainerName());
        row.set("RESOURCE_ID", container.getResourceId());
        row.set("VERSION_ID", container.getVersionId());
        row.set("VERSION_TYPE", container.getVersionType());
        row.set("DEFAULT_ENCRYPTION", container.isDefaultEncryptionEnabled());
        row.set("OWNER", container.getOwner());
        row.set("UPLOADED_BY", container.getUploadedBy());
        row.set("DATASPACE_ID", container.getDataspaceId());
        row.set("GRID", container.getGrid());
        row.set("TTL", container.getTtl());
        row.set("CREATED_AT", container.getCreatedAt());
        try {
            dataObject.addRow(row);
            DataAccess.add(dataObject);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
        // Read back from the row only after DataAccess.add, so the caller's container receives the
        // CONTAINER_ID the row holds once the add has run. On failure the exception is thrown
        // first and the container's id is left unchanged. A null value here would fail when
        // unboxing to long.
        long generatedId = (Long) row.get("CONTAINER_ID");
        container.setContainerId(generatedId);
        LOG.info(container.toString() + " created successfully");
    }

    /**
     * Removes a container from the repository. If removeAll is true, removes all
     * containers with the given name and bucket name, otherwise only removes the
     * container with the given version ID.
     * @param container the container to be removed, containing the necessary
     * identification details.
     * @param removeAll a boolean flag indicating whether to remove all containers
     * with the same name or only the specific container version.
     * @throws PersistenceException if an error occurs during the removal operation.
     */
    @Override
    public void removeContainer(ZOSContainer container, boolean removeAll) throws PersistenceException {
        UpdateQuery query = new UpdateQueryImpl(ORG_CONTAINERS);
        query.setUpdateColumn("DELETED_AT", container.getDeletedAt());
        Criteria cNameC = new Criteria(new Column(ORG_CONTAINERS, "CONTAINER_NAME"), container.getContainerName(), 0, false);
        Criteria cVidC = new Criteria(new Column(ORG_CONTAINERS, "VERSION_ID"), container.getVersionId(), 0, false);
        Criteria bNameC = new Criteria(new Column(ORG_CONTAINERS, "BUCKET_NAME"), container.getBucketName(), 0, false);
        // a container whose DELETED_AT is not above zero has not been marked as deleted
        Criteria cDeletedIsNotEqualC = new Criteria(new Column(ORG_CONTAINERS, "DELETED_AT"), 0, 6);
        // Rows that already fail the DELETED_AT condition are left alone, so a second remove call
        // keeps the first DELETED_AT. With removeAll set, the version id of the argument is
        // ignored and every matching version is stamped.
        Criteria criteria = cNameC.and(bNameC).and(cDeletedIsNotEqualC);
        if (!removeAll) {
            criteria = criteria.and(cVidC);
        }
        query.setCriteria(criteria);
        LOG.info(" remove all" + removeAll + "query " + query);
        try {
            // trashContainer and deleteContainer share this DELETED_AT condition. Once this update
            // has stamped a DELETED_AT that fails the condition, those methods no longer see the
            // row.
            DataAccess.update(query);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Moves a container to the trash. Makes entries for trash in the ContainersTrash table.
     * @param container     the   container to be moved to trash.
     * @param removeAll     a boolean flag indicating whether to remove all containers with the 
     *                      same name or only the specific container version.
     * @param trashExpiry   time (in ms) stored as the deletion time of the trash entries.
     * @throws PersistenceException if an error occurs during the trash operation.
     */
    @Override
    public void trashContainer(ZOSContainer container, boolean removeAll, long trashExpiry) throws PersistenceException {
        // INSERT ... SELECT pairs columns by position, not by name. This list must follow the 16
        // columns of prepareSelectQueryForContainer in the same order, plus one more for the
        // DEL_AT column added below: 17 in all.
        String columnNames = Tables.createQualifiedNotation("ContainersTrash", Tables.ContainersTrashTable.getColumns(), DB_VENDOR);

        SelectQuery query = prepareSelectQueryForContainer();

        Criteria colC = new Criteria(new Column(ORG_CONTAINERS, "CONTAINER_NAME"), container.getContainerName(), 0, false);
        Criteria bNameC = new Criteria(new Column(ORG_CONTAINERS, "BUCKET_NAME"), container.getBucketName(), 0, false);
        Criteria cNeC = new Criteria(new Column(ORG_CONTAINERS, "DELETED_AT"), 0, 6);
        // Same name, bucket and DELETED_AT conditions as deleteContainer. Calling this first and
        // then deleteContainer with the same arguments copies exactly the rows that are then
        // removed. Rows that already fail the DELETED_AT condition are neither copied nor deleted.
        Criteria criteria = colC.and(bNameC).and(cNeC);
        if (!removeAll) {
            Criteria cVidC = new Criteria(new Column(ORG_CONTAINERS, "VERSION_ID"), container.getVersionId(), 0, false);
            criteria = criteria.and(cVidC);
        }
        query.setCriteria(criteria);

        // constant column that fills the trash row's deletion time
        Column deletedAtColumn = Column.createFunction("STRATUS_DUMMY_COL", new Object[]{trashExpiry});
        deletedAtColumn.setDataType("BIGINT");
        deletedAtColumn.setColumnAlias("DEL_AT");
        // Added after the helper's 16 columns, so it is always the 17th select value and lines up
        // with the last trash column. Adding any select column before it would shift its value
        // into the wrong trash column.
        query.addSelectColumn(deletedAtColumn);

        String insertInto;
        // The connection is closed by try-with-resources whether execute succeeds or throws.
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            insertInto = "INSERT INTO " + "ContainersTrash" + "(" + columnNames + ") " +
                    RelationalAPI.getInstance().getSelectSQL(query);
            // Only copies rows, and every copied row gets the same trashExpiry. The source rows
            // stay in ZOSContainers until deleteContainer runs. Running deleteContainer first
            // would leave nothing here to copy.
            RelationalAPI.getInstance().execute(conn, insertInto);
        } catch (QueryConstructionException | SQLException e) {
            throw new PersistenceException(e);
        }

    }

    /**
     * Deletes an container from the repository based on the provided container details.
     * If removeAllVersions is true, all versions of the container with the same name and
     * bucket name will be deleted, otherwise only the container with the specified version
     * ID will be deleted.
     * @param container 		the container to be deleted.
     * @param removeAllVersions a boolean flag indicating whether to remove all versions or not.
     * @throws PersistenceException if an error occurs during the deletion operation.
     */
    @Override
    public void deleteContainer(ZOSContainer container, boolean removeAllVersions) throws PersistenceException {
        DeleteQuery query = new DeleteQueryImpl(ORG_CONTAINERS);
        Criteria colC = new Criteria(new Column(ORG_CONTAINERS, "CONTAINER_NAME"), container.getContainerName(), 0, false);
        Criteria bNameC = new Criteria(new Column(ORG_CONTAINERS, "BUCKET_NAME"), container.getBucketName(), 0, false);
        Criteria cNeC = new Criteria(new Column(ORG_CONTAINERS, "DELETED_AT"), 0, 6);
        Criteria criteria = colC.and(bNameC).and(cNeC);
        if (!removeAllVersions) {
            Criteria cVidC = new Criteria(new Column(ORG_CONTAINERS, "VERSION_ID"), container.getVersionId(), 0, false);
            criteria = criteria.and(cVidC);
        }
        query.setCriteria(criteria);

        try {
            DataAccess.delete(query);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Looks up a container by its name, version, and bucket name.
     * @param containerName    The name of the container.
     * @param containerVersion The version ID of the container.
     * @param bucketName       The name of the bucket containing the container.
     * @return                 The container, or null if not found.
     * @throws PersistenceException If an error occurs during the lookup operation.
     */
    @Override
    public ZOSContainer lookupByNameAndVersion(String containerName, String containerVersion, String bucketName) throws PersistenceException {
        ZOSContainer container = null;
        SelectQuery query = new SelectQueryImpl(new Table(ORG_CONTAINERS));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "CONTAINER_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "ZOSB_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "BUCKET_NAME"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "BUCKET_GUID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "CONTAINER_NAME"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "RESOURCE_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "VERSION_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "VERSION_TYPE"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "DEFAULT_ENCRYPTION"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "OWNER"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "UPLOADED_BY"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "DATASPACE_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "GRID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "TTL"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "CREATED_AT"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "UPDATED_AT"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "DELETED_AT"));

        Criteria colC = new Criteria(new Column(ORG_CONTAINERS, "CONTAINER_NAME"), containerName, 0, false);
        Criteria bNameC = new Criteria(new Column(ORG_CONTAINERS, "BUCKET_NAME"), bucketName, 0, false);
        Criteria cNeC = new Criteria(new Column(ORG_CONTAINERS, "DELETED_AT"), 0, 6);
        Criteria cVidC = new Criteria(new Column(ORG_CONTAINERS, "VERSION_ID"), containerVersion, 0, false);
        Criteria criteria = colC.and(bNameC).and(cNeC).and(cVidC);
        query.setCriteria(criteria);

        try {
            DataObject dataObject = DataAccess.get(query);
            // If more than one row matches, getRow returns one of them and the rest are dropped.
            if(dataObject != null && !dataObject.isEmpty()) {
                Row row = dataObject.getRow(ORG_CONTAINERS);
                // The name and bucket in the result are the caller's arguments, not the stored
                // column values.
                container = new ZOSContainer(containerName, bucketName);
                container.setContainerId((Long) row.get("CONTAINER_ID"));
                container.setBucketId((Long) row.get("ZOSB_ID"));
                container.setGuid((String) row.get("BUCKET_GUID"));
                container.setResourceId((String) row.get("RESOURCE_ID"));
                container.setVersionId((String) row.get("VERSION_ID"));
                container.setVersionType((Integer) row.get("VERSION_TYPE"));
                container.setDefaultEncryptionEnabled((Boolean) row.get("DEFAULT_ENCRYPTION"));
                container.setOwner((Long) row.get("OWNER"));
                container.setUploadedBy((String) row.get("UPLOADED_BY"));
                container.setDataspaceId((String) row.get("DATASPACE_ID"));
                container.setGrid((String) row.get("GRID"));
                container.setTtl((Long) row.get("TTL"));
                container.setCreatedAt((Long) row.get("CREATED_AT"));
                container.setUpdatedAt((Long) row.get("UPDATED_AT"));
                container.setDeletedAt((Long) row.get("DELETED_AT"));
            }
            return container;
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Looks up a container by name for the specified bucket.
     * @param containerName    The name of the container to look up.
     * @param bucketName       The name of the bucket containing the container.
     * @return                 The looked up container object, or null if not found.
     * @throws PersistenceException If an error occurs while accessing the database.
     */
    @Override
    public ZOSContainer lookupByName(String containerName, String bucketName) throws PersistenceException {
        ZOSContainer container = null;
        SelectQuery query = new SelectQueryImpl(new Table(ORG_CONTAINERS));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "CONTAINER_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "ZOSB_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "BUCKET_NAME"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "BUCKET_GUID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "CONTAINER_NAME"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "RESOURCE_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "VERSION_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "VERSION_TYPE"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "DEFAULT_ENCRYPTION"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "OWNER"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "UPLOADED_BY"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "DATASPACE_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "GRID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "TTL"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "CREATED_AT"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "UPDATED_AT"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "DELETED_AT"));

        Criteria colC = new Criteria(new Column(ORG_CONTAINERS, "CONTAINER_NAME"), containerName, 0, false);
        Criteria bNameC = new Criteria(new Column(ORG_CONTAINERS, "BUCKET_NAME"), bucketName, 0, false);
        Criteria cNeC = new Criteria(new Column(ORG_CONTAINERS, "DELETED_AT"), 0, 6);
        Criteria criteria = colC.and(bNameC).and(cNeC);
        // Same CREATED_AT sort as listAllContainersInBucket, which is documented as newest first.
        // Range(0, 1) keeps only the top row, so the result is the most recently created version
        // that is not marked deleted.
        SortColumn sCol = new SortColumn(ORG_CONTAINERS, "CREATED_AT", false);
        query.addSortColumn(sCol);
        query.setRange(new Range(0, 1));
        query.setCriteria(criteria);

        try {
            DataObject dataObject = DataAccess.get(query);
            if(dataObject != null && !dataObject.isEmpty()) {
                Row row = dataObject.getRow(ORG_CONTAINERS);
                container = new ZOSContainer(containerName, bucketName);
                container.setContainerId((Long) row.get("CONTAINER_ID"));
                container.setBucketId((Long) row.get("ZOSB_ID"));
                container.setGuid((String) row.get("BUCKET_GUID"));
                container.setResourceId((String) row.get("RESOURCE_ID"));
                container.setVersionId((String) row.get("VERSION_ID"));
                container.setVersionType((Integer) row.get("VERSION_TYPE"));
                container.setDefaultEncryptionEnabled((Boolean) row.get("DEFAULT_ENCRYPTION"));
                container.setOwner((Long) row.get("OWNER"));
                container.setUploadedBy((String) row.get("UPLOADED_BY"));
                container.setDataspaceId((String) row.get("DATASPACE_ID"));
                container.setGrid((String) row.get("GRID"));
                container.setTtl((Long) row.get("TTL"));
                container.setCreatedAt((Long) row.get("CREATED_AT"));
                container.setUpdatedAt((Long) row.get("UPDATED_AT"));
                container.setDeletedAt((Long) row.get("DELETED_AT"));
            }
            return container;
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Updates the specified container in the repository.
     *
     * @param container The container to update.
     * @throws PersistenceException If this fails while updating.
     */
    @Override
    public void updateContainer(ZOSContainer container) throws PersistenceException {
        UpdateQuery updateQuery = new UpdateQueryImpl(ORG_CONTAINERS);
        updateQuery.setUpdateColumn("UPDATED_AT", container.getUpdatedAt());
        updateQuery.setUpdateColumn("GRID", container.getGrid());
        // Keyed by CONTAINER_ID alone, with no DELETED_AT condition, so a row already marked
        // deleted is updated too. Only UPDATED_AT and GRID are written. Changes to any other field
        // of the container are not persisted.
        Criteria idC = new Criteria(new Column(ORG_CONTAINERS, "CONTAINER_ID"), container.getContainerId(), 0);
        updateQuery.setCriteria(idC);

        try {
            DataAccess.update(updateQuery);
            LOG.info(container.toString() + " updated successfully.");
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Retrieves the total length of a container from the repository based on its container ID.
     * @param containerId The ID of the container whose length is to be retrieved.
     * @return The summed size of the container's elements.
     * @throws PersistenceException If there was an error executing the query or processing the data.
     */
    @Override
    public long getContainerLength(long containerId) throws PersistenceException {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("ZOSContainerElements"));
        // Sums ZOSElements.SIZE over the elements linked to this container through
        // ZOSContainerElements on EL_ID. For example, three linked elements of sizes 100, 250 and
        // 50 give 400.
        Column sumColumn = new Column("ZOSElements", "SIZE").summation();
        sumColumn.setColumnAlias(CONTAINER_LENGTH);
        selectQuery.addSelectColumn(sumColumn);

        Criteria criteria = new Criteria(new Column("ZOSContainerElements", "CONTAINER_ID"), containerId, 0);
        selectQuery.setCriteria(criteria);

        selectQuery.addJoin(new Join(Table.getTable("ZOSContainerElements"), Table.getTable("ZOSElements"), new String[]{"EL_ID"}, new String[]{"EL_ID"}, 2));

        RelationalAPI relApi = RelationalAPI.getInstance();
        try (Connection connection = relApi.getConnection();
             DataSet dataSet = relApi.executeQuery(selectQuery, connection)) {

            if (dataSet != null && dataSet.next()) {
                // SUM yields NULL when no element rows match, so a container with no elements
                // reports 0 rather than null.
                return dataSet.getValue(CONTAINER_LENGTH) != null ? (long) dataSet.getValue(CONTAINER_LENGTH) : 0L;
            }
        } catch (QueryConstructionException | SQLException e) {
            throw new PersistenceException(e);
        }
        return 0L;
    }

    /**
     * Renames the container identified by the old name in the specified bucket.
     * @param container  The container object containing the old name and bucket name to be renamed.
     * @param renameTo   The new name of the container.
     * @throws PersistenceException If an error occurs while renaming the container in the database.
     */
    @Override
    public void renameContainer(ZOSContainer container, String renameTo) throws PersistenceException {
        UpdateQuery query = new UpdateQueryImpl(ORG_CONTAINERS);
        query.setUpdateColumn("CONTAINER_NAME", renameTo);
        query.setUpdateColumn("UPDATED_AT", container.getUpdatedAt());
        // Renames every version with the old name in the bucket that passes the DELETED_AT
        // condition, not a single version. Marked rows keep the old name. Nothing checks whether
        // renameTo is already taken in the bucket.
        Criteria colCr = new Criteria(new Column(ORG_CONTAINERS, "CONTAINER_NAME"), container.getContainerName(), 0, false);
        Criteria bucketCr = new Criteria(new Column(ORG_CONTAINERS, "BUCKET_NAME"), container.getBucketName(), 0, false);
        Criteria delCr = new Criteria(new Column(ORG_CONTAINERS, "DELETED_AT"),0, 6);
        Criteria criteria = colCr.and(bucketCr).and(delCr);
        query.setCriteria(criteria);
        try {
            DataAccess.update(query);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Retrieves a list of all versions of containers with the specified name and bucket name.
     * @param containerName    The name of the containers to retrieve versions for.
     * @param bucketName       The name of the bucket containing the containers.
     * @param offset           The starting index of the first result.
     * @param limit            The maximum number of results to return.
     * @param versionType      The type of version to filter by.
     * @return                 A list of ZOSContainer objects representing all versions of containers with the specified name and bucket name.
     * @throws PersistenceException If an error occurs while accessing the database.
     */
    @Override
    public List<ZOSContainer> listAllVersions(String containerName, String bucketName, int offset, int limit, Integer versionType) throws PersistenceException {
        List<ZOSContainer> cList = new ArrayList<>();
        SelectQuery query = new SelectQueryImpl(new Table(ORG_CONTAINERS));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "CONTAINER_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "ZOSB_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "BUCKET_NAME"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "BUCKET_GUID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "CONTAINER_NAME"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "RESOURCE_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "VERSION_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "VERSION_TYPE"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "DEFAULT_ENCRYPTION"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "OWNER"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "UPLOADED_BY"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "DATASPACE_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "GRID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "TTL"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "CREATED_AT"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "UPDATED_AT"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "DELETED_AT"));

        Criteria colCriteria = new Criteria(new Column(ORG_CONTAINERS, "CONTAINER_NAME"), containerName, 0, false);
        Criteria bucketCriteria = new Criteria(new Column(ORG_CONTAINERS, "BUCKET_NAME"), bucketName, 0, false);
        Criteria delCriteria = new Criteria(new Column(ORG_CONTAINERS, "DELETED_AT"), 0, 6);
        Criteria criteria;
        // A null versionType adds no VERSION_TYPE condition, so every version type is listed.
        if (versionType != null) {
            Criteria vCriteria = new Criteria(new Column(ORG_CONTAINERS, "VERSION_TYPE"), versionType, 0);
            criteria = colCriteria.and(bucketCriteria).and(delCriteria).and(vCriteria);
        } else {
            criteria = colCriteria.and(bucketCriteria).and(delCriteria);
        }
        SortColumn sCol = new SortColumn(ORG_CONTAINERS, "CREATED_AT", false);
        query.addSortColumn(sCol);
        // offset counts from 0. For example, offset 20 with limit 10 yields the 21st to 30th rows
        // in CREATED_AT order. Without the sort, pages could overlap or skip rows between calls.
        query.setRange(new Range(offset, limit));
        query.setCriteria(criteria);

        try {
            DataObject dataObject = DataAccess.get(query);
            if(dataObject != null && !dataObject.isEmpty()) {
                Iterator<Row> rows = dataObject.getRows(ORG_CONTAINERS);
                while(rows.hasNext()) {
                    Row row = rows.next();                        
                    ZOSContainer container = new ZOSContainer(containerName, bucketName);
                    container.setContainerId((Long) row.get("CONTAINER_ID"));
                    container.setBucketId((Long) row.get("ZOSB_ID"));
                    container.setGuid((String) row.get("BUCKET_GUID"));
                    container.setResourceId((String) row.get("RESOURCE_ID"));
                    container.setVersionId((String) row.get("VERSION_ID"));
                    container.setVersionType((Integer) row.get("VERSION_TYPE"));
                    container.setDefaultEncryptionEnabled((Boolean) row.get("DEFAULT_ENCRYPTION"));
                    container.setOwner((Long) row.get("OWNER"));
                    container.setUploadedBy((String) row.get("UPLOADED_BY"));
                    container.setDataspaceId((String) row.get("DATASPACE_ID"));
                    container.setGrid((String) row.get("GRID"));
                    container.setTtl((Long) row.get("TTL"));
                    container.setCreatedAt((Long) row.get("CREATED_AT"));
                    container.setUpdatedAt((Long) row.get("UPDATED_AT"));
                    container.setDeletedAt((Long) row.get("DELETED_AT"));
                    cList.add(container);
                }
            }
            // Never null; an empty list when nothing matches.
            return cList;
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Lists the containers in a given bucket that are not marked as deleted, newest first.
     * @param bucketName The name of the bucket to list containers from.
     * @param offset The offset of the first container to return.
     * @param limit The maximum number of containers to return.
     * @return A list of containers in the specified bucket.
     * @throws PersistenceException If an error occurs while accessing the database.
     */
    @Override
    public List<ZOSContainer> listAllContainersInBucket(String bucketName, int offset, int limit) throws PersistenceException {
        List<ZOSContainer> containerList = new ArrayList<>();
        SelectQuery query = new SelectQueryImpl(new Table(ORG_CONTAINERS));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "CONTAINER_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "ZOSB_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "BUCKET_NAME"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "BUCKET_GUID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "CONTAINER_NAME"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "RESOURCE_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "VERSION_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "VERSION_TYPE"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "DEFAULT_ENCRYPTION"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "OWNER"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "UPLOADED_BY"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "DATASPACE_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "GRID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "TTL"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "CREATED_AT"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "UPDATED_AT"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "DELETED_AT"));
        Criteria bucketCriteria = new Criteria(new Column(ORG_CONTAINERS, "BUCKET_NAME"), bucketName, 0, false);
        Criteria delCriteria = new Criteria(new Column(ORG_CONTAINERS, "DELETED_AT"), 0, 6);
        Criteria criteria = bucketCriteria.and(delCriteria);
        SortColumn sCol = new SortColumn(ORG_CONTAINERS, "CREATED_AT", false);
        query.addSortColumn(sCol);
        query.setRange(new Range(offset, limit));
        query.setCriteria(criteria);

        try {
            DataObject dataObject = DataAccess.get(query);
            if(dataObject != null && !dataObject.isEmpty()) {
                Iterator<Row> rows = dataObject.getRows(ORG_CONTAINERS);
                while(rows.hasNext()) {
                    Row row = rows.next();                        
                    // The name comes from the row here, because the query spans every container in
                    // the bucket.
                    ZOSContainer container = new ZOSContainer((String) row.get("CONTAINER_NAME"), bucketName);
                    container.setContainerId((Long) row.get("CONTAINER_ID"));
                    container.setBucketId((Long) row.get("ZOSB_ID"));
                    container.setGuid((String) row.get("BUCKET_GUID"));
                    container.setResourceId((String) row.get("RESOURCE_ID"));
                    container.setVersionId((String) row.get("VERSION_ID"));
                    container.setVersionType((Integer) row.get("VERSION_TYPE"));
                    container.setDefaultEncryptionEnabled((Boolean) row.get("DEFAULT_ENCRYPTION"));
                    container.setOwner((Long) row.get("OWNER"));
                    container.setUploadedBy((String) row.get("UPLOADED_BY"));
                    container.setDataspaceId((String) row.get("DATASPACE_ID"));
                    container.setGrid((String) row.get("GRID"));
                    container.setTtl((Long) row.get("TTL"));
                    container.setCreatedAt((Long) row.get("CREATED_AT"));
                    container.setUpdatedAt((Long) row.get("UPDATED_AT"));
                    container.setDeletedAt((Long) row.get("DELETED_AT"));
                    containerList.add(container);
                }
            }
            return containerList;
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Finds all containers in a bucket with the given name.
     * @param bucketName    the name of the bucket.
     * @throws PersistenceException if an error occurs during the operation.
     */
    @Override
    public List<ZOSContainer> findAllContainersInBucket(String bucketName) throws PersistenceException {
        List<ZOSContainer> containerList = new ArrayList<>();
        SelectQuery query = new SelectQueryImpl(new Table(ORG_CONTAINERS));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "CONTAINER_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "ZOSB_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "BUCKET_NAME"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "BUCKET_GUID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "CONTAINER_NAME"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "RESOURCE_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "VERSION_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "VERSION_TYPE"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "DEFAULT_ENCRYPTION"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "OWNER"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "UPLOADED_BY"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "DATASPACE_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "GRID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "TTL"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "CREATED_AT"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "UPDATED_AT"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "DELETED_AT"));
        Criteria bucketCriteria = new Criteria(new Column(ORG_CONTAINERS, "BUCKET_NAME"), bucketName, 0, false);
        Criteria delCriteria = new Criteria(new Column(ORG_CONTAINERS, "DELETED_AT"), 0, 6);
        Criteria criteria = bucketCriteria.and(delCriteria);
        // No sort and no range: every matching row is returned, in whatever order the database
        // yields.
        query.setCriteria(criteria);
        try {
            DataObject dataObject = DataAccess.get(query);
            if(dataObject != null && !dataObject.isEmpty()) {
                Iterator<Row> rows = dataObject.getRows(ORG_CONTAINERS);
                while(rows.hasNext()) {
                    Row row = rows.next();
                    ZOSContainer container = new ZOSContainer((String) row.get("CONTAINER_NAME"), bucketName);
                    container.setContainerId((Long) row.get("CONTAINER_ID"));
                    container.setBucketId((Long) row.get("ZOSB_ID"));
                    container.setGuid((String) row.get("BUCKET_GUID"));
                    container.setResourceId((String) row.get("RESOURCE_ID"));
                    container.setVersionId((String) row.get("VERSION_ID"));
                    container.setVersionType((Integer) row.get("VERSION_TYPE"));
                    container.setDefaultEncryptionEnabled((Boolean) row.get("DEFAULT_ENCRYPTION"));
                    container.setOwner((Long) row.get("OWNER"));
                    container.setUploadedBy((String) row.get("UPLOADED_BY"));
                    container.setDataspaceId((String) row.get("DATASPACE_ID"));
                    container.setGrid((String) row.get("GRID"));
                    container.setTtl((Long) row.get("TTL"));
                    container.setCreatedAt((Long) row.get("CREATED_AT"));
                    container.setUpdatedAt((Long) row.get("UPDATED_AT"));
                    container.setDeletedAt((Long) row.get("DELETED_AT"));
                    containerList.add(container);
                }
            }
            return containerList;
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Get the total count of versions for a given container.
     * @param container The container to get the version count for.
     * @return The total count of versions for the given container.
     * @throws PersistenceException If there's an error while executing the query.
     */
    @Override
    public int getContainerVersionCount(ZOSContainer container) throws PersistenceException {
        SelectQuery selectQuery = new SelectQueryImpl(new Table(ORG_CONTAINERS));
        Column countColumn =  Column.getColumn(null, "*").count();
        countColumn.setColumnAlias("TOTAL");
        selectQuery.addSelectColumn(countColumn);

        Criteria bnCri = new Criteria(Column.getColumn(ORG_CONTAINERS, "BUCKET_NAME"), container.getBucketName(), 0, false);
        Criteria cnCri = new Criteria(Column.getColumn(ORG_CONTAINERS, "CONTAINER_NAME"), container.getContainerName(), 0, false);
        // No DELETED_AT condition, so versions already marked deleted are counted as well.
        selectQuery.setCriteria(bnCri.and(cnCri));

        // Logs the full query at info level on every call.
        LOG.info(selectQuery.toString());
        RelationalAPI relApi = RelationalAPI.getInstance();
        try (Connection connection = relApi.getConnection();
             DataSet dataSet = relApi.executeQuery(selectQuery, connection)) {
            // COUNT(*) always returns one row. The 0 fallback only covers a result set with no
            // rows.
            if (dataSet.next()) {
                return (int) dataSet.getValue("TOTAL");
            }
            return 0;
        } catch (SQLException | QueryConstructionException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Helper method to prepare a SELECT query for retrieving container data to be trashed
     * @return SelectQuery object representing the prepared SELECT query
     */
    private SelectQuery prepareSelectQueryForContainer() {
        // Shared by trashContainer and trashAllContainer, which both append DEL_AT afterwards.
        // DELETED_AT is deliberately not among these columns. Adding, removing or reordering a
        // column here must be matched in the ContainersTrash column list, or the INSERT puts
        // values into the wrong columns.
        SelectQuery query = new SelectQueryImpl(new Table(ORG_CONTAINERS));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "CONTAINER_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "ZOSB_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "BUCKET_NAME"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "BUCKET_GUID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "CONTAINER_NAME"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "RESOURCE_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "VERSION_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "VERSION_TYPE"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "DEFAULT_ENCRYPTION"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "OWNER"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "UPLOADED_BY"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "DATASPACE_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "GRID"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "TTL"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "CREATED_AT"));
        query.addSelectColumn(new Column(ORG_CONTAINERS, "UPDATED_AT"));
        return query;
    }

    /**
     * Finds all the expired containers for the given bucket as of the given time-to-live (TTL).
     * @param bucket the bucket to search for expired containers.
     * @param trashedBefore the TTL to use in determining which containers are expired.
     * @return a list of expired containers.
     * @throws PersistenceException if an error occurs while executing the query.
     */
    @Override
    public List<ZOSContainer> _findExpired(ZOSBucket bucket, long trashedBefore) throws PersistenceException {
        List<ZOSContainer> containers = new ArrayList<>();
        SelectQuery query = new SelectQueryImpl(Table.getTable(ORG_CONTAINERS));
        query.addSelectColumn(Column.getColumn(ORG_CONTAINERS, "CONTAINER_ID"));
        query.addSelectColumn(Column.getColumn(ORG_CONTAINERS, "ZOSB_ID"));
        query.addSelectColumn(Column.getColumn(ORG_CONTAINERS, "CONTAINER_ID"));
        query.addSelectColumn(Column.getColumn(ORG_CONTAINERS, "VERSION_ID"));
        query.addSelectColumn(Column.getColumn(ORG_CONTAINERS, "BUCKET_NAME"));
        query.addSelectColumn(Column.getColumn(ORG_CONTAINERS, "CONTAINER_NAME"));

        // Filters on ZOSB_ID and two TTL conditions. DELETED_AT is not consulted, so containers
        // are picked by TTL whether or not they are marked deleted.
        Criteria bucketCriteria = new Criteria(Column.getColumn(ORG_CONTAINERS, "ZOSB_ID"), bucket.getId(), 0);
        Criteria neTTLCriteria = new Criteria(Column.getColumn(ORG_CONTAINERS, "TTL"), 0, 5);
        Criteria ttlCriteria = new Criteria(Column.getColumn(ORG_CONTAINERS, "TTL"), String.valueOf(trashedBefore), 6);
        query.setCriteria(bucketCriteria.and(neTTLCriteria).and(ttlCriteria));

        // Reads through the SlaveDataSource bean rather than RelationalAPI. Failing to look up
        // that bean also ends up as PersistenceException, because every Exception is wrapped.
        try (Connection conn = ((SlaveDataSource)BeanUtil.lookup("SlaveDataSource")).getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(query))) {
            while(rs.next()) {
                // Only name, bucket name, id, version and bucket id are filled. Other fields of
                // the returned containers stay unset. getLong returns 0 for a SQL NULL.
                ZOSContainer container = new ZOSContainer(rs.getString("CONTAINER_NAME"), rs.getString("BUCKET_NAME"));
                container.setContainerId(rs.getLong("CONTAINER_ID"));
                container.setVersionId(rs.getString("VERSION_ID"));
                container.setBucketId(rs.getLong("ZOSB_ID"));
                containers.add(container);
            }
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
        return containers;
    }

    /**
     * Moves the specified array of containers to the trash for the given bucket.
     * @param bucket the bucket from which the containers are to be trashed.
     * @param ids the array of container IDs to be trashed.
     * @throws PersistenceException if an error occurs while executing the query.
     */
    @Override
    public void trashAllContainer(ZOSBucket bucket, long[] ids) throws PersistenceException {
        // Same positional rule as trashContainer: 16 helper columns followed by DEL_AT, matched in
        // order to this trash column list.
        String columnNames = Tables.createQualifiedNotation("ContainersTrash", Tables.ContainersTrashTable.getColumns(), DB_VENDOR);
        SelectQuery query = prepareSelectQueryForContainer();

        // Matches the bucket by name, while purgeAllContainers and delete match it by ZOSB_ID.
        // Callers must pass a bucket whose name and id both fit the rows.
        Criteria bucketNamec = new Criteria(new Column(ORG_CONTAINERS, "BUCKET_NAME"), bucket.getName(), 0, false);
        Criteria cNec = new Criteria(new Column(ORG_CONTAINERS, "DELETED_AT"), 0, 6);
        Criteria containerc = new Criteria(new Column(ORG_CONTAINERS, "CONTAINER_ID"), ids, 8);
        // The ids array is the CONTAINER_ID filter. Combined with the bucket name and DELETED_AT
        // conditions, ids from another bucket or already-marked rows are not copied.
        Criteria criteria = bucketNamec.and(cNec).and(containerc);
        query.setCriteria(criteria);

        // Unlike trashContainer, the stored deletion time is the clock at the moment of this call,
        // not a value from the caller.
        Column deletedAtColumn = Column.createFunction("STRATUS_DUMMY_COL", new Object[]{System.currentTimeMillis()});
        deletedAtColumn.setDataType("BIGINT");
        deletedAtColumn.setColumnAlias("DEL_AT");
        query.addSelectColumn(deletedAtColumn);

        String insertInto;
        try(Connection conn = RelationalAPI.getInstance().getConnection()) {
            insertInto = "INSERT INTO " + "ContainersTrash" + " " +
                    "(" + columnNames + ") " +
                    RelationalAPI.getInstance().getSelectSQL(query);
            RelationalAPI.getInstance().execute(conn, insertInto);
        } catch (QueryConstructionException | SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Deletes from the database the specified array of containers for the given bucket.
     * @param bucket the bucket from which the containers are to be deleted.
     * @param ids the array of container IDs to be deleted.
     * @throws PersistenceException if an error occurs while executing the deletion operation.
     */
    @Override
    public void deleteAllContainer(ZOSBucket bucket, long[] ids) throws PersistenceException {
        DeleteQuery query = new DeleteQueryImpl(ORG_CONTAINERS);

        Criteria bnCri = new Criteria(new Column(ORG_CONTAINERS, "BUCKET_NAME"), bucket.getName(), 0, false);
        Criteria cND = new Criteria(new Column(ORG_CONTAINERS, "DELETED_AT"), 0, 6);
        Criteria pkCri = new Criteria(new Column(ORG_CONTAINERS, "CONTAINER_ID"), ids, 8);
        // Same three conditions as trashAllContainer, so calling trashAllContainer first and then
        // this method with the same bucket and ids removes exactly the rows that were copied.
        Criteria deleteCriteria = bnCri.and(cND).and(pkCri);
        query.setCriteria(deleteCriteria);

        try {
            DataAccess.delete(query);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Finds all containers in the trash table for the given bucket that were
     * marked as deleted before the given epoch time in milliseconds.
     * @param bucket the bucket to search in.
     * @param beforeEpochMillis the epoch time in milliseconds before which the
     * containers were marked as deleted.
     * @return a list of ZOSContainer objects that were marked as deleted before
     * the given epoch time.
     * @throws PersistenceException if there was an error accessing the database.
     */
    @Override
    public List<ZOSContainer> _findDeletedContainers(ZOSBucket bucket, long beforeEpochMillis) throws PersistenceException {
        List<ZOSContainer> containers = new ArrayList<ZOSContainer>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("ContainersTrash"));
        query.addSelectColumn(Column.getColumn("ContainersTrash", "CONTAINER_ID"));
        query.addSelectColumn(Column.getColumn("ContainersTrash", "ZOSB_ID"));
        query.addSelectColumn(Column.getColumn("ContainersTrash", "CONTAINER_ID"));
        query.addSelectColumn(Column.getColumn("ContainersTrash", "VERSION_ID"));
        query.addSelectColumn(Column.getColumn("ContainersTrash", "BUCKET_NAME"));
        query.addSelectColumn(Column.getColumn("ContainersTrash", "CONTAINER_NAME"));

        Criteria bnCri = new Criteria(Column.getColumn("ContainersTrash", "ZOSB_ID"), bucket.getId(), 0);
        // DELETED_AT in ContainersTrash holds the value written as DEL_AT at trash time:
        // trashExpiry from trashContainer, or the clock from trashAllContainer.
        Criteria dCri = new Criteria(Column.getColumn("ContainersTrash", "DELETED_AT"), beforeEpochMillis, 7);
        query.setCriteria(bnCri.and(dCri));
        // At most 1000 rows per call. A caller that needs every match must repeat the call, after
        // purging, until the list comes back empty.
        query.setRange(new Range(0, 1000));

        try (Connection conn = ((SlaveDataSource)BeanUtil.lookup("SlaveDataSource")).getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(query))) {
            while(rs.next()) {
                ZOSContainer container = new ZOSContainer(rs.getString("CONTAINER_NAME"), rs.getString("BUCKET_NAME"));
                container.setContainerId(rs.getLong("CONTAINER_ID"));
                container.setVersionId(rs.getString("VERSION_ID"));
                container.setBucketId(rs.getLong("ZOSB_ID"));
                containers.add(container);
            }
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
        return containers;
    }

    /**
     * Deletes from the database all the containers in the trash table for the given bucket
     * and provided list of container IDs.
     * @param bucket the bucket to delete the containers from.
     * @param containerPKs the list of container IDs to delete.
     * @throws PersistenceException if there was an error accessing the database.
     */
    @Override
    public void purgeAllContainers(ZOSBucket bucket, List<Long> containerPKs) throws PersistenceException {
        DeleteQuery query = new DeleteQueryImpl("ContainersTrash");
        Criteria accessControlGoalsCri = new Criteria(new Column("ContainersTrash", "ZOSB_ID"), bucket.getId(), 0);
        // A null element in containerPKs throws NullPointerException while unboxing, before any
        // query runs. The ZOSB_ID condition keeps ids belonging to another bucket from being
        // purged.
        Criteria idsCri = new Criteria(new Column("ContainersTrash", "CONTAINER_ID"), containerPKs.stream().mapToLong(l -> l).toArray(), 8);
        Criteria criteria = accessControlGoalsCri.and(idsCri);
        query.setCriteria(criteria);
        try {
            DataAccess.delete(query);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Retrieves a limited number of container IDs from a specified table that belong to a specified bucket.
     * @param bucket the bucket to apply the container ID search on.
     * @param tableName the name of the table containing the container IDs.
     * @param primaryKey the name of the primary key column.
     * @param start the starting index of the limited set of container IDs.
     * @param limit the maximum number of container IDs to return.
     * @return a list of container IDs retrieved from the specified table that belong to the specified bucket.
     * @throws PersistenceException if an error occurs while executing the query.
     */
    @Override
    public List<Long> findContainerIds(ZOSBucket bucket, String tableName, String primaryKey, int start, int limit) throws PersistenceException {
        // Stays null, not an empty list, when no row matches, so callers must check for null.
        List<Long> containerIds = null;
        SelectQuery selectQuery = new SelectQueryImpl(new Table(tableName));
        selectQuery.addSelectColumn(new Column(tableName, "CONTAINER_ID"));
        // The primaryKey column is selected, but only CONTAINER_ID values are returned.
        selectQuery.addSelectColumn(new Column(tableName, primaryKey));
        Criteria criteria = new Criteria(new Column(tableName, "ZOSB_ID"), bucket.getId(), 0);
        selectQuery.setCriteria(criteria);
        Range range = new Range(start, limit);
        selectQuery.setRange(range);
        try {
            DataObject dataObject = DataAccess.get(selectQuery);
            if(dataObject != null && !dataObject.isEmpty()) {
                containerIds = new ArrayList<>();
                Iterator<Row> rList = dataObject.getRows(tableName);
                while(rList.hasNext()) {
                    Row row = rList.next();
                    // One entry per row. The same CONTAINER_ID appears more than once when several
                    // rows of tableName share it.
                    containerIds.add((Long) row.get("CONTAINER_ID"));
                }
            }
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
        return containerIds;
    }

    /**
     * Finds a range of container IDs from a specified table.
     * @param bucket the bucket to apply the container ID search on.
     * @param tableName the name of the table containing the container IDs.
     * @param start the starting index of the limited set of container IDs.
     * @param limit the maximum number of container IDs to return.
     * @return a list of container IDs retrieved from the specified table.
     * @throws PersistenceException if an error occurs while executing the query.
     */
    @Override
    public List<Long> findContainerIdsInContainersTable(ZOSBucket bucket, String tableName, int start, int limit) throws PersistenceException {
        // As in findContainerIds, null rather than an empty list is returned when nothing matches.
        List<Long> containerIds = null;
        SelectQuery selectQuery = new SelectQueryImpl(new Table(tableName));
        selectQuery.addSelectColumn(new Column(tableName, "CONTAINER_ID"));
        Criteria criteria = new Criteria(new Column(tableName, "ZOSB_ID"), bucket.getId(), 0);
        selectQuery.setCriteria(criteria);
        Range range = new Range(start, limit);
        selectQuery.setRange(range);
        try {
            DataObject dataObject = DataAccess.get(selectQuery);
            if(dataObject != null && !dataObject.isEmpty()) {
                containerIds = new ArrayList<>();
                Iterator<Row> rList = dataObject.getRows(tableName);
                while(rList.hasNext()) {
                    Row row = rList.next();
                    containerIds.add((Long) row.get("CONTAINER_ID"));
                }
            }
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
        return containerIds;
    }

    /**
     * A method to delete the list of container IDs in a specific table.
     * @param bucket        the bucket containing the containers to be deleted.
     * @param containerIds  a list of container IDs to be deleted from the specified table.
     * @param tableName     the name of the table from which the containers should be deleted.
     * @throws PersistenceException If an error occurs while accessing the database.
     */
    @Override
    public void delete(ZOSBucket bucket, List<Long> containerIds, String tableName) throws PersistenceException {
        DeleteQuery deleteQuery = new DeleteQueryImpl(tableName);
        Criteria accessControlGoalsCri = new Criteria(new Column(tableName, "ZOSB_ID"), bucket.getId(), 0);
        // Scoped by ZOSB_ID as well as the ids, so ids belonging to another bucket are not
        // deleted. A null element throws NullPointerException while unboxing.
        Criteria containerPKsCri = new Criteria(new Column(tableName, "CONTAINER_ID"), containerIds.stream().mapToLong(l -> l).toArray(), 8);
        Criteria criteria = accessControlGoalsCri.and(containerPKsCri);
        deleteQuery.setCriteria(criteria);
        try {
            DataAccess.delete(deleteQuery);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * This method counts the number of trashed containers for each bucket in the
     * container trash table.
     * @return A Map object that maps the bucket ID to the count of trashed containers.
     * @throws PersistenceException If there is an error while performing the operation on the database.
     */
    @Override
    public Map<Long, Long> _countTrashedContainersByBucket() throws PersistenceException {
        Map<Long, Long> countMap = new HashMap<>();
        // One map entry per bucket that has at least one trash row. Buckets with none are absent
        // from the map rather than mapped to 0.
        String query = "SELECT ZOSB_ID, COUNT(*) AS TOTAL " +
                "FROM " + "ContainersTrash" + " " +
                "GROUP BY ZOSB_ID";
        try (Connection conn = ((SlaveDataSource)BeanUtil.lookup("SlaveDataSource")).getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {
            while(rs.next()) {
                Long buckPK = rs.getLong("ZOSB_ID");
                long count = rs.getLong("TOTAL");
                countMap.put(buckPK, count);
            }
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
        return countMap;
    }


    /**
     * Checks if any container exists in the ZOSContainers table.
     * @return true if a container exists, false otherwise.
     * @throws PersistenceException if an error occurs while accessing the database.
     */
    @Override
    public boolean _isContainerExistsInContainersTable() throws PersistenceException {
        long count = 0;
        // Counts every row in every bucket, including rows marked deleted, so any row at all gives
        // true.
        String query = String.format("SELECT COUNT(*) AS TOTAL FROM %s", ORG_CONTAINERS);
        try (Connection conn = ((SlaveDataSource)BeanUtil.lookup("SlaveDataSource")).getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {
            // COUNT(*) always returns one row. count stays 0 only if the result set is empty.
            if(rs.next()) {
                count = rs.getLong("TOTAL");
            }
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
        return count > 0;
    }
}
