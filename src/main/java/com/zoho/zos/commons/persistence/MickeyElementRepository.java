/*
 * Stores and reads element records in three groups of tables: ZOSElements rows holding each
 * element's storage metadata, ZOSContainerElements rows that map an element id to a container id
 * and name, and the ElementsTrash and ContainerElementsTrash tables. Writes pass Row objects, or
 * update and delete criteria, to DataAccess. Most full element reads join mappings to element rows
 * on EL_ID and convert the element rows in buildElementFromRow. Removal takes two calls with
 * matching criteria: first a trash copy built as one INSERT ... SELECT, then a delete. The copy
 * must run first because the delete removes the rows the copy selects.
 */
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
import com.google.common.collect.Lists;
import com.zoho.conf.Configuration;
import com.zoho.dfs.commons.collect.Tuple;
import com.zoho.zos.commons.CompressionType;
import com.zoho.zos.commons.DfsBlockInfo;
import com.zoho.zos.commons.dfs.entity.DfsBigFile;
import com.zoho.zos.commons.dfs.entity.DfsFile;
import com.zoho.zos.commons.entity.DBVendor;
import com.zoho.zos.commons.entity.PurgeableEntity;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.entity.element.ElementRepository;
import com.zoho.zos.commons.entity.element.ZOSContainerElement;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.commons.entity.object.EncryptionType;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.sdk.application.QueryUtils;
import com.zoho.zos.sdk.schema.Tables;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no instance fields: every method builds its own query from the static constants below and
 * its arguments, so calls share nothing but the database rows they touch.
 */
public class MickeyElementRepository implements ElementRepository {
    private static final Logger LOG = Logger.getLogger(MickeyElementRepository.class.getName());

    /**
     * Table names for live elements, trashed elements and container mappings. The mapping trash
     * table is named by the literal "ContainerElementsTrash" wherever it is used, so renaming that
     * table means changing every such literal.
     */
    private static final String ORG_ELEMENTS = "ZOSElements", ORG_ELEMENTS_TRASH = "ElementsTrash", ORG_CONTAINER_ELEMENTS = "ZOSContainerElements";
    /**
     * Resolved once when the class loads, from the sas.dbserver.name setting. Only the two
     * trash-copy helpers read it, to write the INSERT column list in that database's notation.
     */
    private static final DBVendor DB_VENDOR = DBVendor.lookup(Configuration.getString("sas.dbserver.name"));
    /**
     * Bean name for the read connection used by the raw JDBC counts and scans. The ElementsTrash
     * scans and both grouped trash counts also pass the bucket's dataspace id to the lookup; the
     * other lookups use the name alone.
     */
    private static final String SLAVE_DATA_SOURCE_NAME = "SlaveDataSource";
    /**
     * Alias of the count column in countElementsInContainer; the value is fetched back from the
     * DataSet by this same name, so both uses must stay identical.
     */
    private static final String COUNT_ALIAS_NAME = "COUNT_ALIAS";

    /**
     * Inserts one ZOSElements row from the element's fields, then copies EL_ID from the row back
     * into the element. PARTITION_ID is written here but TTL is not, the opposite of
     * addElementInternal. getEncryptionType() and getCompressionType() are dereferenced directly,
     * so both must be non-null. A DataAccessException from addRow or add becomes a
     * PersistenceException, and then the id copy and the success log are skipped.
     */
    @Override
    public void addElement(final ZOSElement element) throws PersistenceException {
        DataObject dataObject = new WritableDataObject();

        Row row = new Row(ORG_ELEMENTS);
        row.set("EL_ID", element.getElementId());
        row.set("ZOSB_ID", element.getBucketId());
        row.set("CONTAINER_NAME", element.getContainerName());
        row.set("ELEMENT_NAME", element.getElementName());
        row.set("RESOURCE_ID", element.getResourceId());
        row.set("VERSION_ID", element.getVersionId());
        row.set("BLOCK_ID", element.getBlockId());
        row.set("PARTITION_ID", element.getPartitionId());
        row.set("OWNER", element.getOwner());
        row.set("UPLOADED_BY", element.getUploadedBy());
        row.set("ENCRYPTED", element.isEncrypted());
        row.set("ENCRYPTION_TYPE", element.getEncryptionType().getType());
        row.set("CONTENT_TYPE", element.getContentType());
        row.set("SIZE", element.getSize());
        row.set("CHECKSUM", element.getChecksum());
        row.set("COMPRESSED", element.isCompressed());
        row.set("COMPRESSION_TYPE", element.getCompressionType().id());
        row.set("COMPRESSED_LENGTH", element.getCompressedLength());
        row.set("CREATED_AT", element.getCreatedAt());
        row.set("UPDATED_AT", element.getUpdatedAt());
        row.set("BIG_FILE", element.isBigFile());
        row.set("DELETED_AT", element.getDeletedAt());
        try {
            dataObject.addRow(row);
            DataAccess.add(dataObject);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
        // Reads EL_ID from the same Row object after DataAccess.add, so the element takes whatever
        // value the row holds once the insert returns. Assigning that Long to a primitive long
        // throws NullPointerException if the value is null.
        final long generatedId = (Long) row.get("EL_ID");
        element.setElementId(generatedId);
        LOG.info(element.toString() + " created successfully");
    }

    /**
     * Writes elements and their mappings in slices of at most 1000 elements: for each slice, one
     * element insert followed by one mapping insert. For 2500 elements the slices hold 1000, 1000
     * and 500, which gives six DataAccess.add calls. EL_ID is not read back from the inserted rows
     * here, so each mapping carries the id getElementId() returned before the insert. Every
     * element must also have getContainer() set.
     */
    @Override
    public void addContainerElements(List<ZOSElement> zosElementList) throws PersistenceException {
        // Lists.partition returns consecutive sublist views of the input, so the input list must
        // not change while the loop runs. An empty list gives no slices and no database call.
        List<List<ZOSElement>> partition = Lists.partition(zosElementList, 1000);
        for(List<ZOSElement> elementInCurrentBatch: partition){
            // A slice's element rows are written before its mapping rows, so the element rows a
            // mapping names are already inserted when the mapping goes in. If either insert
            // throws, the loop stops and later slices are not attempted.
            addElementInternal(elementInCurrentBatch);
            addContainerElementsInternal(elementInCurrentBatch);
        }
    }

    /**
     * Puts every row of one slice into a single DataObject, so the slice costs one DataAccess.add.
     * Each row gets the EL_ID the element already carries. TTL is written and PARTITION_ID is not,
     * so rows inserted this way take no partition value from the element.
     */
    private void addElementInternal(List<ZOSElement> elementList) throws PersistenceException {
        DataObject dataObject = new WritableDataObject();
        for(ZOSElement element: elementList) {
            Row row = new Row(ORG_ELEMENTS);
            row.set("EL_ID", element.getElementId());
            row.set("ZOSB_ID", element.getBucketId());
            row.set("CONTAINER_NAME", element.getContainerName());
            row.set("ELEMENT_NAME", element.getElementName());
            row.set("RESOURCE_ID", element.getResourceId());
            row.set("VERSION_ID", element.getVersionId());
            row.set("BLOCK_ID", element.getBlockId());
            row.set("OWNER", element.getOwner());
            row.set("UPLOADED_BY", element.getUploadedBy());
            row.set("ENCRYPTED", element.isEncrypted());
            row.set("ENCRYPTION_TYPE", element.getEncryptionType().getType());
            row.set("CONTENT_TYPE", element.getContentType());
            row.set("SIZE", element.getSize());
            row.set("CHECKSUM", element.getChecksum());
            row.set("COMPRESSED", element.isCompressed());
            row.set("COMPRESSION_TYPE", element.getCompressionType().id());
            row.set("COMPRESSED_LENGTH", element.getCompressedLength());
            row.set("TTL", element.getTtl());
            row.set("CREATED_AT", element.getCreatedAt());
            row.set("UPDATED_AT", element.getUpdatedAt());
            row.set("BIG_FILE", element.isBigFile());
            row.set("DELETED_AT", element.getDeletedAt());
            // A failure while adding any row to the DataObject ends the method before
            // DataAccess.add, so this method sends a slice either whole or not at all.
            try {
                dataObject.addRow(row);
            } catch (DataAccessException e) {
                throw new PersistenceException(e);
            }
        }
        try {
            DataAccess.add(dataObject);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Derives mapping rows from the slice through getZosContainerElements and inserts them with
     * one DataAccess.add. DELETED_AT comes from a ZOSContainerElement whose deletedAt is never set
     * along the way, and TTL is not written, so both keep whatever the object or the table
     * supplies.
     */
    private void addContainerElementsInternal(List<ZOSElement> elementList) throws PersistenceException{
        DataObject dataObject = new WritableDataObject();
        List<ZOSContainerElement> containerElementInCurrentBatch = getZosContainerElements(elementList);

        for(ZOSContainerElement containerElement: containerElementInCurrentBatch) {
            Row row = new Row(ORG_CONTAINER_ELEMENTS);
            row.set("CONTAINER_ID", containerElement.getContainerId());
            row.set("EL_ID", containerElement.getElementId());
            row.set("ZOSB_ID", containerElement.getBucketId());
            row.set("ELEMENT_NAME", containerElement.getElementName());
            row.set("CONTAINER_NAME", containerElement.getContainerName());
            row.set("DELETED_AT", containerElement.getDeletedAt());
            try {
                dataObject.addRow(row);
            } catch (DataAccessException e) {
                throw new PersistenceException(e);
            }
        }
        try {
            DataAccess.add(dataObject);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Builds one mapping per element, in input order. Container id and bucket id come from
     * element.getContainer(); both names come from the element. An element with no container
     * throws NullPointerException here, before any mapping row of that slice is written.
     */
    private static List<ZOSContainerElement> getZosContainerElements(List<ZOSElement> zosElementList) {
        List<ZOSContainerElement> containerElementInCurrentBatch = new LinkedList<>();
        for(ZOSElement element: zosElementList) {
            ZOSContainer container= element.getContainer();
            ZOSContainerElement containerElement = new ZOSContainerElement();
            containerElement.setContainerId(container.getContainerId());
            containerElement.setElementId(element.getElementId());
            containerElement.setBucketId(container.getBucketId());
            containerElement.setElementName(element.getElementName());
            containerElement.setContainerName(element.getContainerName());
            containerElementInCurrentBatch.add(containerElement);
        }
        return containerElementInCurrentBatch;
    }

    /**
     * Overwrites every stored column of the element row whose EL_ID equals the element's id,
     * except EL_ID, CREATED_AT and TTL, which keep their stored values. The affected-row count is
     * not checked, so an id with no row changes nothing and is still logged as updated. As in
     * addElement, the encryption and compression types must be non-null.
     */
    @Override
    public void updateElement(final ZOSElement element) throws PersistenceException {
        UpdateQuery query = new UpdateQueryImpl(ORG_ELEMENTS);
        query.setUpdateColumn("ZOSB_ID", element.getBucketId());
        query.setUpdateColumn("CONTAINER_NAME", element.getContainerName());
        query.setUpdateColumn("ELEMENT_NAME", element.getElementName());
        query.setUpdateColumn("RESOURCE_ID", element.getResourceId());
        query.setUpdateColumn("VERSION_ID", element.getVersionId());
        query.setUpdateColumn("BLOCK_ID", element.getBlockId());
        query.setUpdateColumn("PARTITION_ID", element.getPartitionId());
        query.setUpdateColumn("OWNER", element.getOwner());
        query.setUpdateColumn("UPLOADED_BY", element.getUploadedBy());
        query.setUpdateColumn("ENCRYPTED", element.isEncrypted());
        query.setUpdateColumn("ENCRYPTION_TYPE", element.getEncryptionType().getType());
        query.setUpdateColumn("CONTENT_TYPE", element.getContentType());
        query.setUpdateColumn("SIZE", element.getSize());
        query.setUpdateColumn("CHECKSUM", element.getChecksum());
        query.setUpdateColumn("COMPRESSED", element.isCompressed());
        query.setUpdateColumn("COMPRESSION_TYPE", element.getCompressionType().id());
        query.setUpdateColumn("COMPRESSED_LENGTH", element.getCompressedLength());
        query.setUpdateColumn("UPDATED_AT", element.getUpdatedAt());
        query.setUpdateColumn("BIG_FILE", element.isBigFile());
        query.setUpdateColumn("DELETED_AT", element.getDeletedAt());

        final Criteria matchZceId = new Criteria(new Column(ORG_ELEMENTS, "EL_ID"), element.getElementId(), 0);

        query.setCriteria(matchZceId);
        try {
            DataAccess.update(query);
            LOG.info(element.toString() + " updated successfully.");
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Returns the element mapped under elementName in the given container, or null when no mapping
     * matches. The mapping must agree with the container on bucket id, container id and container
     * name, carry this element name, and have DELETED_AT matched against 0. It is joined on EL_ID
     * to its ZOSElements row and sorted by the element's CREATED_AT. When several mappings match,
     * each pass of the loop replaces the result, so only the last pair visited is returned.
     */
    @Override
    public ZOSElement getElement(final ZOSContainer container, final String elementName) throws PersistenceException {
        SelectQuery query = new SelectQueryImpl(new Table(ORG_CONTAINER_ELEMENTS));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ZCE_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "EL_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ELEMENT_NAME"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "DELETED_AT"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "TTL"));

        Criteria matchBucketId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"), container.getBucketId(), 0);
        Criteria matchContainerId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"), container.getContainerId(), 0);
        Criteria matchElementName = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ELEMENT_NAME"), elementName, 0, false);
        Criteria matchContainerName = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"), container.getContainerName(), 0, false);
        Criteria matchDeletedAt = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "DELETED_AT"), 0, 0);

        Criteria criteria = matchBucketId.and(matchContainerId).and(matchElementName).and(matchContainerName).and(matchDeletedAt);

        query.setCriteria(criteria);

        query.addSelectColumn(new Column(ORG_ELEMENTS, "EL_ID"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "ZOSB_ID"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "CONTAINER_NAME"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "ELEMENT_NAME"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "RESOURCE_ID"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "VERSION_ID"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "BLOCK_ID"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "PARTITION_ID"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "OWNER"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "UPLOADED_BY"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "ENCRYPTED"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "ENCRYPTION_TYPE"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "CONTENT_TYPE"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "SIZE"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "CHECKSUM"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "COMPRESSED"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "COMPRESSION_TYPE"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "COMPRESSED_LENGTH"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "TTL"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "CREATED_AT"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "UPDATED_AT"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "BIG_FILE"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "DELETED_AT"));

        // The join on EL_ID makes one result hold rows of both tables. buildElementFromRow later
        // reads DELETED_AT and the other element columns from the ZOSElements rows, so every
        // column it reads must be selected above.
        query.addJoin(new Join(Table.getTable(ORG_CONTAINER_ELEMENTS), Table.getTable(ORG_ELEMENTS),
                new String[]{"EL_ID"}, new String[]{"EL_ID"}, 2));

        query.addSortColumn(new SortColumn(new Column(ORG_ELEMENTS, "CREATED_AT"), true));

        ZOSElement element = null;
        try {
            DataObject dataObject = DataAccess.get(query);
            // A null or empty DataObject leaves element as null, which is the not-found result
            // callers receive.
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator<Row> zosElementsIterator = dataObject.getRows(ORG_ELEMENTS);
                Iterator<Row> zosContainerElementsIterator = dataObject.getRows(ORG_CONTAINER_ELEMENTS);

                // The two tables' rows come from separate iterators and are paired by position, so
                // the TTL of the n-th mapping row is applied to the n-th element row. The loop
                // stops as soon as either side runs out.
                while (zosElementsIterator.hasNext() && zosContainerElementsIterator.hasNext()) {
                    Row row = zosContainerElementsIterator.next();
                    long ttl = row.getLong("TTL");
                    row = zosElementsIterator.next();
                    element = buildElementFromRow(row);
                    // a TTL set on the mapping takes precedence over the element's own TTL
                    if (ttl != 0) {
                        // Example: a mapping TTL of 120 with an element TTL of 3600 gives 120; a
                        // mapping TTL of 0 with an element TTL of 3600 gives 3600.
                        element.setTtl(ttl);
                    } else {
                        element.setTtl((Long) row.get("TTL"));
                    }
                }
            }
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
        return element;
    }

    /**
     * Lists every element that has a live mapping in this container. It uses the same filters as
     * getElement minus the element name, plus the same EL_ID join, CREATED_AT sort and positional
     * TTL pairing. It returns an empty list, never null, when nothing matches, unlike
     * getContainerElements.
     */
    @Override
    public List<ZOSElement> getElements(final ZOSContainer container) throws PersistenceException {
        SelectQuery query = new SelectQueryImpl(new Table(ORG_CONTAINER_ELEMENTS));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ZCE_ID"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "ZOSB_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "EL_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ELEMENT_NAME"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "DELETED_AT"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "TTL"));

        Criteria matchBucketId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"), container.getBucketId(), 0);
        Criteria matchContainerId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"), container.getContainerId(), 0);
        Criteria matchContainerName = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"), container.getContainerName(), 0, false);
        Criteria matchDeletedAt = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "DELETED_AT"), 0, 0);

        Criteria criteria = matchBucketId.and(matchContainerId).and(matchContainerName).and(matchDeletedAt);

        query.setCriteria(criteria);

        query.addSelectColumn(new Column(ORG_ELEMENTS, "EL_ID"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "ZOSB_ID"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "CONTAINER_NAME"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "ELEMENT_NAME"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "RESOURCE_ID"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "VERSION_ID"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "BLOCK_ID"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "PARTITION_ID"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "OWNER"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "UPLOADED_BY"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "ENCRYPTED"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "ENCRYPTION_TYPE"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "CONTENT_TYPE"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "SIZE"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "CHECKSUM"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "COMPRESSED"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "COMPRESSION_TYPE"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "COMPRESSED_LENGTH"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "TTL"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "CREATED_AT"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "UPDATED_AT"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "BIG_FILE"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "DELETED_AT"));

        query.addJoin(new Join(Table.getTable(ORG_CONTAINER_ELEMENTS), Table.getTable(ORG_ELEMENTS),
                new String[]{"EL_ID"}, new String[]{"EL_ID"}, 2));

        query.addSortColumn(new SortColumn(new Column(ORG_ELEMENTS, "CREATED_AT"), true));
        List<ZOSElement> elements = new ArrayList<>();
        try {
            DataObject dataObject = DataAccess.get(query);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator<Row> zosElementsIterator = dataObject.getRows(ORG_ELEMENTS);
                Iterator<Row> zosContainerElementsIterator = dataObject.getRows(ORG_CONTAINER_ELEMENTS);

                while (zosElementsIterator.hasNext() && zosContainerElementsIterator.hasNext()) {
                    ZOSElement element = new ZOSElement();
                    Row row = zosContainerElementsIterator.next();
                    long ttl = row.getLong("TTL");
                    row = zosElementsIterator.next();
                    element = buildElementFromRow(row);
                    if (ttl != 0) {
                        element.setTtl(ttl);
                    } else {
                        element.setTtl((Long) row.get("TTL"));
                    }
                    elements.add(element);
                }
            }
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
        return elements;
    }

    /**
     * Reads ZOSElements alone, without the mapping table, for every row whose bucket id and
     * container name match. Container id and DELETED_AT are not filtered, so rows of every
     * container with that name in the bucket come back, including rows with a non-zero DELETED_AT.
     * TTL is not set on the results because buildElementFromRow does not read it. An empty list
     * means no rows.
     */
    @Override
    public List<ZOSElement> getElementsForAllContainerVersions(final ZOSContainer container) throws PersistenceException {
        SelectQuery query = prepareSelectQueryForElements();
        // prepareSelectQueryForElements leaves DELETED_AT out, yet buildElementFromRow reads it,
        // so the column has to be added before the query runs.
        query.addSelectColumn(new Column(ORG_ELEMENTS, "DELETED_AT"));
        Criteria bucketIdMatches = new Criteria(new Column(ORG_ELEMENTS, "ZOSB_ID"), container.getBucketId(), 0);
        Criteria containerNameMatches = new Criteria(new Column(ORG_ELEMENTS, "CONTAINER_NAME"), container.getContainerName(), 0);
        query.setCriteria(bucketIdMatches.and(containerNameMatches));
        List<ZOSElement> elements = new ArrayList<>();
        try {
            DataObject dataObject = DataAccess.get(query);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator<Row> iterator = dataObject.getRows(ORG_ELEMENTS);
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    ZOSElement element = buildElementFromRow(row);
                    elements.add(element);
                }
            }
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }

        return elements;
    }

    /**
     * Same query as getElementsForAllContainerVersions, narrowed to the names in elementsKeyList,
     * which is passed to comparator 8 as an array. Names are matched on the element rows, not on
     * mappings, so rows with any DELETED_AT value in any same-named container are returned.
     */
    @Override
    public List<ZOSElement> findElementsFromAllContainerVersions(ZOSContainer container, List<String> elementsKeyList) throws PersistenceException {
        SelectQuery query = prepareSelectQueryForElements();
        query.addSelectColumn(new Column(ORG_ELEMENTS, "DELETED_AT"));
        Criteria bucketIdMatches = new Criteria(new Column(ORG_ELEMENTS, "ZOSB_ID"), container.getBucketId(), 0);
        Criteria containerNameMatches = new Criteria(new Column(ORG_ELEMENTS, "CONTAINER_NAME"), container.getContainerName(), 0);
        Criteria elementNameMatches = new Criteria(new Column(ORG_ELEMENTS, "ELEMENT_NAME"), elementsKeyList.toArray(), 8);
        query.setCriteria(bucketIdMatches.and(containerNameMatches).and(elementNameMatches));
        List<ZOSElement> elements = new ArrayList<>();
        try {
            DataObject dataObject = DataAccess.get(query);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator<Row> iterator = dataObject.getRows(ORG_ELEMENTS);
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    ZOSElement element = buildElementFromRow(row);
                    elements.add(element);
                }
            }
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
        return elements;
    }

    /**
     * Turns one ZOSElements row into a new ZOSElement. Every column it reads must be in the select
     * list, DELETED_AT included. TTL is never read, so callers that need TTL set it afterwards, as
     * getElement and getElements do. ENCRYPTED is unboxed into a primitive boolean, so a null
     * value there throws NullPointerException.
     */
    private ZOSElement buildElementFromRow(Row row) {
        ZOSElement element = new ZOSElement();

        element.setElementId((Long) row.get("EL_ID"));
        element.setBucketId((Long) row.get("ZOSB_ID"));
        element.setContainerName((String) row.get("CONTAINER_NAME"));
        element.setElementName((String) row.get("ELEMENT_NAME"));
        element.setResourceId((String) row.get("RESOURCE_ID"));
        element.setVersionId((String) row.get("VERSION_ID"));
        element.setBlockId((String) row.get("BLOCK_ID"));
        element.setPartitionId((Integer) row.get("PARTITION_ID"));
        element.setOwner((Long) row.get("OWNER"));
        element.setUploadedBy((String) row.get("UPLOADED_BY"));
        boolean encrypted = (Boolean) row.get("ENCRYPTED");
        element.setEncrypted(encrypted);
        // ENCRYPTION_TYPE is decoded only for encrypted rows. For other rows the element keeps the
        // encryption type that new ZOSElement() starts with, whatever the column holds.
        if (encrypted) {
            int type = (Integer) row.get("ENCRYPTION_TYPE");
            EncryptionType encryptionType = EncryptionType.getEncryptionType(type);
            element.setEncryptionType(encryptionType);
        }
        element.setContentType((String) row.get("CONTENT_TYPE"));
        element.setSize((Long) row.get("SIZE"));
        element.setChecksum((String) row.get("CHECKSUM"));
        element.setCompressed((Boolean) row.get("COMPRESSED"));
        // A null COMPRESSION_TYPE reads as CompressionType.NONE and a null COMPRESSED_LENGTH as 0,
        // so rows without these values still load. A present type value is passed through
        // CompressionType.from.
        element.setCompressionType(row.get("COMPRESSION_TYPE") != null
                ? CompressionType.from((Integer) row.get("COMPRESSION_TYPE")) : CompressionType.NONE);
        element.setCompressedLength(row.get("COMPRESSED_LENGTH") != null
                ? (Long) row.get("COMPRESSED_LENGTH") : 0L);
        element.setCreatedAt((Long) row.get("CREATED_AT"));
        element.setUpdatedAt((Long) row.get("UPDATED_AT"));
        element.setBigFile((Boolean) row.get("BIG_FILE"));
        element.setDeletedAt((Long) row.get("DELETED_AT"));
        return element;
    }

    /**
     * Marks element rows as deleted instead of removing them. It sets DELETED_AT to the
     * container's getDeletedAt() on every ZOSElements row with the container's name and bucket
     * that passes the comparator-6 DELETED_AT check against 0. Container id is not part of the
     * filter, so same-named containers in the bucket are affected too. Mapping rows are not
     * touched.
     */
    private void removeAllElements(final ZOSContainer container) throws PersistenceException {
        UpdateQuery query = new UpdateQueryImpl(ORG_ELEMENTS);
        query.setUpdateColumn("DELETED_AT", container.getDeletedAt());

        Criteria containerNameMatches = new Criteria(new Column(ORG_ELEMENTS, "CONTAINER_NAME"), container.getContainerName(), 0, false);
        Criteria bucketIdMatches = new Criteria(new Column(ORG_ELEMENTS, "ZOSB_ID"), container.getBucketId(), 0);
        Criteria elementNotMarkedAsDeleted = new Criteria(new Column(ORG_ELEMENTS, "DELETED_AT"), 0, 6);

        Criteria criteria = containerNameMatches.and(bucketIdMatches).and(elementNotMarkedAsDeleted);
        query.setCriteria(criteria);
        try {
            DataAccess.update(query);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Inserts one mapping row, including DELETED_AT and TTL from the argument, then copies ZCE_ID
     * from the row back into the object. Unlike the batch path in addContainerElements, TTL is
     * written here. Unboxing ZCE_ID into a long throws NullPointerException if the row holds no
     * value after the insert. On a DataAccessException the object's id stays as it was.
     */
    @Override
    public void addContainerElement(final ZOSContainerElement containerElement) throws PersistenceException {
        DataObject dataObject = new WritableDataObject();

        Row row = new Row(ORG_CONTAINER_ELEMENTS);
        row.set("CONTAINER_ID", containerElement.getContainerId());
        row.set("EL_ID", containerElement.getElementId());
        row.set("ZOSB_ID", containerElement.getBucketId());
        row.set("ELEMENT_NAME", containerElement.getElementName());
        row.set("CONTAINER_NAME", containerElement.getContainerName());
        row.set("DELETED_AT", containerElement.getDeletedAt());
        row.set("TTL", containerElement.getTtl());

        try {
            dataObject.addRow(row);
            DataAccess.add(dataObject);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
        final long generatedId = (Long) row.get("ZCE_ID");
        containerElement.setZceId(generatedId);
        LOG.info(containerElement.toString() + " created successfully");
    }

    /**
     * Same marking as removeAllElements, narrowed to one element name. DELETED_AT becomes the
     * container's getDeletedAt() on matching element rows of every same-named container in the
     * bucket, and mapping rows stay unchanged.
     */
    private void removeElement(final ZOSContainer container, final String elementName) throws PersistenceException {
        UpdateQuery query = new UpdateQueryImpl(ORG_ELEMENTS);
        query.setUpdateColumn("DELETED_AT", container.getDeletedAt());

        Criteria elementNameMatches = new Criteria(new Column(ORG_ELEMENTS, "ELEMENT_NAME"), elementName, 0, false);
        Criteria containerNameMatches = new Criteria(new Column(ORG_ELEMENTS, "CONTAINER_NAME"), container.getContainerName(), 0, false);
        Criteria bucketIdMatches = new Criteria(new Column(ORG_ELEMENTS, "ZOSB_ID"), container.getBucketId(), 0);
        Criteria elementNotMarkedAsDeleted = new Criteria(new Column(ORG_ELEMENTS, "DELETED_AT"), 0, 6);

        Criteria criteria = elementNameMatches.and(containerNameMatches).and(bucketIdMatches).and(elementNotMarkedAsDeleted);
        query.setCriteria(criteria);
        try {
            DataAccess.update(query);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Returns the container's mappings whose DELETED_AT is matched against 0, as
     * ZOSContainerElement objects carrying every mapping column including TTL. It returns null,
     * not an empty list, when no row matches, so callers must check for null. Both name columns go
     * through toString(), which throws NullPointerException if either value is null.
     */
    @Override
    public List<ZOSContainerElement> getContainerElements(final ZOSContainer container) throws PersistenceException {
        List<ZOSContainerElement> containerElementList = null;
        SelectQuery query = new SelectQueryImpl(new Table(ORG_CONTAINER_ELEMENTS));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ZCE_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "EL_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ELEMENT_NAME"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "DELETED_AT"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "TTL"));

        Criteria matchBucketId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"), container.getBucketId(), 0);
        Criteria matchContainerId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"), container.getContainerId(), 0);
        Criteria containerNameMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"), container.getContainerName(), 0, false);
        Criteria matchDeletedAt = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "DELETED_AT"), 0, 0);

        Criteria criteria = matchBucketId.and(matchContainerId).and(containerNameMatches).and(matchDeletedAt);
        query.setCriteria(criteria);
        try {
            DataObject dataObject = DataAccess.get(query);
            if (dataObject != null && !dataObject.isEmpty()) {
                // The list is created only once a non-empty result arrives, which is why the empty
                // case comes back as null.
                containerElementList = new ArrayList<>();
                Iterator<Row> iterator = dataObject.getRows(ORG_CONTAINER_ELEMENTS);

                while (iterator.hasNext()) {
                    Row row = iterator.next();

                    ZOSContainerElement containerElement = new ZOSContainerElement();
                    containerElement.setZceId((Long) row.get("ZCE_ID"));
                    containerElement.setContainerId((Long) row.get("CONTAINER_ID"));
                    containerElement.setElementId((Long) row.get("EL_ID"));
                    containerElement.setBucketId((Long) row.get("ZOSB_ID"));
                    containerElement.setElementName(row.get("ELEMENT_NAME").toString());
                    containerElement.setContainerName(row.get("CONTAINER_NAME").toString());
                    containerElement.setDeletedAt((Long) row.get("DELETED_AT"));
                    containerElement.setTtl((Long) row.get("TTL"));
                    containerElementList.add(containerElement);
                }
            }
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
        return containerElementList;
    }

    /**
     * Returns the single mapping of elementName in the container, using the same filters as
     * getContainerElements plus the name, or null when none matches. TTL is neither selected nor
     * set, so the returned object carries no stored TTL. When several rows match, the loop keeps
     * the last one visited.
     */
    @Override
    public ZOSContainerElement getContainerElement(final ZOSContainer container, final String elementName) throws PersistenceException {
        ZOSContainerElement containerElement = null;
        SelectQuery query = new SelectQueryImpl(new Table(ORG_CONTAINER_ELEMENTS));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ZCE_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "EL_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ELEMENT_NAME"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "DELETED_AT"));
        Criteria matchBucketId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"), container.getBucketId(), 0);
        Criteria matchContainerId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"), container.getContainerId(), 0);
        Criteria matchElementName = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ELEMENT_NAME"), elementName, 0, false);
        Criteria containerNameMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"), container.getContainerName(), 0, false);
        Criteria matchDeletedAt = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "DELETED_AT"), 0, 0);

        Criteria criteria = matchBucketId.and(matchContainerId).and(matchElementName).and(containerNameMatches).and(matchDeletedAt);
        query.setCriteria(criteria);
        try {
            DataObject dataObject = DataAccess.get(query);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator<Row> iterator = dataObject.getRows(ORG_CONTAINER_ELEMENTS);

                while (iterator.hasNext()) {
                    Row row = iterator.next();

                    containerElement = new ZOSContainerElement();
                    containerElement.setZceId((Long) row.get("ZCE_ID"));
                    containerElement.setContainerId((Long) row.get("CONTAINER_ID"));
                    containerElement.setElementId((Long) row.get("EL_ID"));
                    containerElement.setBucketId((Long) row.get("ZOSB_ID"));
                    containerElement.setElementName(row.get("ELEMENT_NAME").toString());
                    containerElement.setContainerName(row.get("CONTAINER_NAME").toString());
                    containerElement.setDeletedAt((Long) row.get("DELETED_AT"));
                }
            }
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
        return containerElement;
    }

	/**
	 * Rewrites every column of the mapping row with this ZCE_ID from the object, including EL_ID
	 * and CONTAINER_ID. The object therefore needs a valid zceId, such as the one
	 * addContainerElement or getContainerElements fills in. A zceId with no row changes nothing
	 * and is still logged as updated. An object from getContainerElement has no TTL loaded, so
	 * writing it back stores whatever its getTtl() returns.
	 */
	@Override
	public void updateContainerElement(ZOSContainerElement containerElement) throws PersistenceException {
		UpdateQuery query = new UpdateQueryImpl(ORG_CONTAINER_ELEMENTS);
        query.setUpdateColumn("ZOSB_ID", containerElement.getBucketId());
        query.setUpdateColumn("CONTAINER_ID", containerElement.getContainerId());
        query.setUpdateColumn("EL_ID", containerElement.getElementId());
        query.setUpdateColumn("ELEMENT_NAME", containerElement.getElementName());
        query.setUpdateColumn("CONTAINER_NAME", containerElement.getContainerName());
        query.setUpdateColumn("DELETED_AT", containerElement.getDeletedAt());
        query.setUpdateColumn("TTL", containerElement.getTtl());

        final Criteria matchZceId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ZCE_ID"), containerElement.getZceId(), 0);

        query.setCriteria(matchZceId);
        try {
            DataAccess.update(query);
            LOG.info(containerElement.toString() + " updated successfully.");
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
	}

	/**
	 * Copies the ZOSElements rows picked by the criteria into ElementsTrash with one INSERT INTO
	 * ElementsTrash (columns) SELECT ... statement, so no row data passes through Java. Values
	 * land in trash columns by position: the prepareSelectQueryForElements list plus DEL_AT must
	 * match Tables.ElementsTrashTable.getColumns() in count and order. The source DELETED_AT is
	 * not selected. The criteria may use only ZOSElements columns because the select has no join,
	 * and source rows are neither deleted nor changed.
	 */
	private void copyElementsToTrashByCriteria(Criteria criteria, long expiredAt) throws PersistenceException {
        SelectQuery selectQuery = prepareSelectQueryForElements();
        // as we need deleted_at column in the ElementsTrash table, so insert a column with the deletedAt
        // like 'select el_id, resource_id, block_id, number '
        // so here number to col is added for the trash transfer
        Column deletedAt = Column.createFunction("STRATUS_DUMMY_COL", new Object[]{expiredAt});
        // Typed BIGINT and aliased DEL_AT, so the generated SELECT ends with a named numeric
        // column holding expiredAt, last in the select list.
        deletedAt.setDataType("BIGINT");
        deletedAt.setColumnAlias("DEL_AT");
        selectQuery.addSelectColumn(deletedAt);
        selectQuery.setCriteria(criteria);

        // Qualifies the trash table's column names in DB_VENDOR's notation; this string becomes
        // the INSERT's target column list.
        String trashTableColumns = Tables.createQualifiedNotation(ORG_ELEMENTS_TRASH, Tables.ElementsTrashTable.getColumns(), DB_VENDOR);
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            // The SELECT text comes from RelationalAPI.getSelectSQL, so the criteria values appear
            // exactly as the query library renders them; only the table name and the column list
            // are added by hand.
            String rawQuery = new StringBuilder()
                    .append("INSERT INTO ").append(ORG_ELEMENTS_TRASH).append(" ")
                    .append("(").append(trashTableColumns).append(") ")
                    .append(RelationalAPI.getInstance().getSelectSQL(selectQuery)).toString();
            // SQL generation failures (QueryConstructionException) and execution failures
            // (SQLException) both surface as PersistenceException. Either way, try-with-resources
            // closes the connection.
            RelationalAPI.getInstance().execute(connection, rawQuery);
        } catch (SQLException | QueryConstructionException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Same INSERT ... SELECT copy for mappings into ContainerElementsTrash. The select list is
     * ZCE_ID, CONTAINER_ID, EL_ID, ZOSB_ID, ELEMENT_NAME, CONTAINER_NAME and TTL from
     * prepareSelectQueryForContainerElements, then DEL_AT. It must line up by position with
     * Tables.ContainerElementsTrashTable.getColumns(). The mapping's own DELETED_AT is not in the
     * list, so the trash row's timestamp is the expiredAt argument.
     */
    private void copyContainerElementsToTrashByCriteria(Criteria criteria, long expiredAt) throws PersistenceException {
        SelectQuery selectQuery = prepareSelectQueryForContainerElements();
        // as we need deleted_at column in the ContainerElementsTrash table, so insert a column with the deletedAt
        // like 'select zce_id, container_id, number '
        // so here number to col is added for the trash transfer
        Column deletedAt = Column.createFunction("STRATUS_DUMMY_COL", new Object[]{expiredAt});
        deletedAt.setDataType("BIGINT");
        deletedAt.setColumnAlias("DEL_AT");
        selectQuery.addSelectColumn(deletedAt);
        selectQuery.setCriteria(criteria);

        String trashTableColumns = Tables.createQualifiedNotation("ContainerElementsTrash", Tables.ContainerElementsTrashTable.getColumns(), DB_VENDOR);
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            String rawQuery = new StringBuilder()
                    .append("INSERT INTO ").append("ContainerElementsTrash").append(" ")
                    .append("(").append(trashTableColumns).append(") ")
                    .append(RelationalAPI.getInstance().getSelectSQL(selectQuery)).toString();
            RelationalAPI.getInstance().execute(connection, rawQuery);
        } catch (SQLException | QueryConstructionException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Copies an element's mappings into ContainerElementsTrash, stamped with expiredAt, without
     * deleting anything. A mapping must match bucket, element name and container name and pass the
     * comparator-6 DELETED_AT check. When removeAllVersions is false it must also carry this
     * container's id; when true, every same-named container in the bucket counts. Call it before
     * deleteContainerElement with the same arguments, because that method deletes exactly the rows
     * this copy selects.
     */
    @Override
    public void trashContainerElement(ZOSContainer container, String elementName, boolean removeAllVersions, long expiredAt) throws PersistenceException {
        Criteria bucketIdMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"), container.getBucketId(), 0);
        Criteria elementNameMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ELEMENT_NAME"), elementName, 0, false);
        Criteria containerNameMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"), container.getContainerName(), 0, false);
        Criteria elementNotMarkedAsDeleted = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "DELETED_AT"), 0, 6);

        Criteria cntCriteria = bucketIdMatches.and(elementNameMatches).and(containerNameMatches).and(elementNotMarkedAsDeleted);
        // Only the single-container case adds the id criterion; leaving it out is what widens the
        // match to every container with this name.
        if (!removeAllVersions) {
            Criteria containerIdMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"), container.getContainerId(), 0);
            cntCriteria = cntCriteria.and(containerIdMatches);
        }
        copyContainerElementsToTrashByCriteria(cntCriteria, expiredAt);
    }

    /**
     * Deletes the mappings matched by the same filter as trashContainerElement. With
     * removeAllVersions true, it then copies the ZOSElements rows with this name, container name
     * and bucket into ElementsTrash and deletes them. With false, the element rows stay in place.
     * expiredAt only reaches the element trash copy; the mapping rows are deleted without a trash
     * copy unless trashContainerElement ran first.
     */
    @Override
    public void deleteContainerElement(ZOSContainer container, String elementName, boolean removeAllVersions, long expiredAt) throws PersistenceException {
        DeleteQuery deleteQuery = new DeleteQueryImpl(ORG_CONTAINER_ELEMENTS);
        Criteria bucketIdMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"), container.getBucketId(), 0);
        Criteria elementNameMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ELEMENT_NAME"), elementName, 0, false);
        Criteria containerNameMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"), container.getContainerName(), 0, false);
        Criteria elementNotMarkedAsDeleted = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "DELETED_AT"), 0, 6);

        Criteria cntCriteria = bucketIdMatches.and(elementNameMatches).and(containerNameMatches).and(elementNotMarkedAsDeleted);
        if (!removeAllVersions) {
            Criteria containerIdMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"), container.getContainerId(), 0);
            cntCriteria = cntCriteria.and(containerIdMatches);
        }
        deleteQuery.setCriteria(cntCriteria);

        try {
            DataAccess.delete(deleteQuery);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }

        // trashElement has to run before deleteElement: both select element rows by the same name,
        // container name, bucket and DELETED_AT criteria, so in reverse order the copy would find
        // nothing. Example: element rows named a.txt in two containers called docs in one bucket
        // are both copied with expiredAt, then both deleted.
        if (removeAllVersions) {
            trashElement(container, elementName, expiredAt);
            deleteElement(container, elementName);
        }
    }

    /**
     * Deletes mappings whose EL_ID is among primaryKeys within the container's name and bucket,
     * and also within its container id unless removeAllVersions is true. No DELETED_AT criterion
     * applies here, unlike deleteContainerElement. With removeAllVersions, the ZOSElements rows
     * for those ids are then deleted through deleteElements, and this method makes no trash copy.
     */
    @Override
    public void deleteContainerElements(ZOSContainer container, long[] primaryKeys, boolean removeAllVersions) throws PersistenceException {
        DeleteQuery deleteQuery = new DeleteQueryImpl(ORG_CONTAINER_ELEMENTS);
        Criteria bucketIdMatches = new Criteria(
                new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"), container.getBucketId(), 0);
        // primaryKeys is passed whole as a long array with comparator 8, the form every id-list
        // filter in this class uses.
        Criteria elementIdMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "EL_ID"), primaryKeys, 8);
        Criteria containerNameMatches = new Criteria(
                new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"), container.getContainerName(), 0, false);
        Criteria cntCriteria = bucketIdMatches.and(elementIdMatches).and(containerNameMatches);

        if (!removeAllVersions) {
            Criteria containerIdMatches = new Criteria(
                    new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"), container.getContainerId(), 0);
            cntCriteria = cntCriteria.and(containerIdMatches);
        }
        deleteQuery.setCriteria(cntCriteria);

        try {
            DataAccess.delete(deleteQuery);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
        if (removeAllVersions) {
            deleteElements(container, primaryKeys);
        }
    }

	/**
	 * Renames mappings from oldElementName to newElementName among rows with this container name
	 * and bucket whose DELETED_AT is matched against 0. Container id is not filtered, so every
	 * container of that name in the bucket is renamed. renameElementsInElementsTable changes the
	 * element rows; the two updates are independent calls.
	 */
	@Override
	public void renameElementInContainerElementsTable(ZOSBucket bucket, String oldElementName, String newElementName, String containerName)
			throws PersistenceException, StratusException {
		UpdateQuery query = new UpdateQueryImpl(ORG_CONTAINER_ELEMENTS);
		query.setUpdateColumn("ELEMENT_NAME", newElementName);

        Criteria containerNameMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"), containerName, 0, false);
        Criteria elementNotMarkedAsDeleted = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "DELETED_AT"), 0, 0);
        Criteria containerElementBucketIdMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"), bucket.getId(), 0);
        Criteria elementNameMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ELEMENT_NAME"), oldElementName, 0, false);
        Criteria criteria = containerNameMatches.and(elementNameMatches).and(elementNotMarkedAsDeleted).and(containerElementBucketIdMatches);

        query.setCriteria(criteria);
        try {
            DataAccess.update(query);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }

	}

    /**
     * Applies the same rename to ZOSElements rows under the same four criteria. It also sets
     * UPDATED_AT to System.currentTimeMillis() on each renamed row, which the mapping rename does
     * not do.
     */
    @Override
    public void renameElementsInElementsTable(ZOSBucket bucket, String oldElementName, String newElementName, String containerName)
            throws PersistenceException, StratusException {
        UpdateQuery query = new UpdateQueryImpl(ORG_ELEMENTS);
        query.setUpdateColumn("ELEMENT_NAME", newElementName);
        query.setUpdateColumn("UPDATED_AT", System.currentTimeMillis());

        Criteria containerNameMatches = new Criteria(new Column(ORG_ELEMENTS, "CONTAINER_NAME"), containerName, 0, false);
        Criteria elementNotMarkedAsDeleted = new Criteria(new Column(ORG_ELEMENTS, "DELETED_AT"), 0, 0);
        Criteria containerElementBucketIdMatches = new Criteria(new Column(ORG_ELEMENTS, "ZOSB_ID"), bucket.getId(), 0);
        Criteria elementNameMatches = new Criteria(new Column(ORG_ELEMENTS, "ELEMENT_NAME"), oldElementName, 0, false);
        Criteria criteria = containerNameMatches.and(elementNameMatches).and(elementNotMarkedAsDeleted).and(containerElementBucketIdMatches);

        query.setCriteria(criteria);
        try {
            DataAccess.update(query);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
    }


	/**
	 * Moves one element's live mapping from the source container to the destination by rewriting
	 * CONTAINER_ID and CONTAINER_NAME. The source is matched by container id, together with
	 * bucket, element id and DELETED_AT matched against 0. moveElementInElementsTable changes the
	 * element row and matches the source by name instead, so each side of a move is found by a
	 * different key.
	 */
	@Override
	public void moveElementInContainerElementsTable(ZOSBucket bucket, ZOSContainer source, ZOSContainer destination,
			ZOSElement element) throws PersistenceException, StratusException {
		UpdateQuery query = new UpdateQueryImpl(ORG_CONTAINER_ELEMENTS);

		query.setUpdateColumn("CONTAINER_ID", destination.getContainerId());
		query.setUpdateColumn("CONTAINER_NAME", destination.getContainerName());

		Criteria sourceContainerMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"),source.getContainerId(),0);
		Criteria elementNotDeleted = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "DELETED_AT"),0,0);
		Criteria bucketMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"),bucket.getId(),0);
		Criteria elementMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "EL_ID"),element.getElementId(),0);

		Criteria criteria = sourceContainerMatches.and(elementNotDeleted).and(bucketMatches).and(elementMatches);

		query.setCriteria(criteria);
		try {
			DataAccess.update(query);
		} catch (DataAccessException e) {
			throw new PersistenceException(e);
		}
	}

	/**
	 * Changes CONTAINER_NAME of one element row from the source name to the destination name and
	 * stamps UPDATED_AT with the current time. Because the source name is part of the filter, a
	 * repeat call after success matches nothing: the row already carries the destination name.
	 */
	@Override
	public void moveElementInElementsTable(ZOSBucket bucket, ZOSContainer source, ZOSContainer destination,
			ZOSElement element) throws PersistenceException, StratusException {
		UpdateQuery query = new UpdateQueryImpl(ORG_ELEMENTS);

		query.setUpdateColumn("CONTAINER_NAME", destination.getContainerName());
        query.setUpdateColumn("UPDATED_AT", System.currentTimeMillis());

		Criteria sourceContainerMatches = new Criteria(new Column(ORG_ELEMENTS, "CONTAINER_NAME"),source.getContainerName(),0, false);
		Criteria elementNotDeleted = new Criteria(new Column(ORG_ELEMENTS, "DELETED_AT"),0,0);
		Criteria bucketMatches = new Criteria(new Column(ORG_ELEMENTS, "ZOSB_ID"),bucket.getId(),0);
		Criteria elementMatches = new Criteria(new Column(ORG_ELEMENTS, "EL_ID"),element.getElementId(),0);

		Criteria criteria = sourceContainerMatches.and(elementNotDeleted).and(bucketMatches).and(elementMatches);

		query.setCriteria(criteria);
		try {
			DataAccess.update(query);
		} catch (DataAccessException e) {
			throw new PersistenceException(e);
		}
	}


    /**
     * Copies the element rows for one name, in every same-named container of the bucket, into
     * ElementsTrash stamped with expiredAt. It uses the criteria deleteElement deletes by, and
     * deleteContainerElement runs it just before deleteElement.
     */
    private void trashElement(final ZOSContainer container, final String elementName, long expiredAt) throws PersistenceException {
        Criteria elementNameMatches = new Criteria(new Column(ORG_ELEMENTS, "ELEMENT_NAME"), elementName, 0, false);
        Criteria containerNameMatches = new Criteria(new Column(ORG_ELEMENTS, "CONTAINER_NAME"), container.getContainerName(), 0, false);
        Criteria bucketIdMatches = new Criteria(new Column(ORG_ELEMENTS, "ZOSB_ID"), container.getBucketId(), 0);
        Criteria elementNotMarkedAsDeleted = new Criteria(new Column(ORG_ELEMENTS, "DELETED_AT"), 0, 6);

        Criteria criteria = elementNameMatches.and(containerNameMatches).and(bucketIdMatches).and(elementNotMarkedAsDeleted);

        copyElementsToTrashByCriteria(criteria, expiredAt);
    }

    /**
     * Deletes ZOSElements rows with this name, container name and bucket that pass the
     * comparator-6 DELETED_AT check. It makes no trash copy and does not change mapping rows.
     * Because it is public, it can be called without trashElement, and then the rows are gone with
     * no copy in ElementsTrash.
     */
    public void deleteElement(ZOSContainer container, String elementName) throws PersistenceException {
        DeleteQuery deleteQuery = new DeleteQueryImpl(new Table(ORG_ELEMENTS));
        Criteria elementNameMatches = new Criteria(new Column(ORG_ELEMENTS, "ELEMENT_NAME"), elementName, 0, false);
        Criteria containerNameMatches = new Criteria(new Column(ORG_ELEMENTS, "CONTAINER_NAME"), container.getContainerName(), 0, false);
        Criteria bucketIdMatches = new Criteria(new Column(ORG_ELEMENTS, "ZOSB_ID"), container.getBucketId(), 0);
        Criteria elementNotMarkedAsDeleted = new Criteria(new Column(ORG_ELEMENTS, "DELETED_AT"), 0, 6);

        Criteria criteria = elementNameMatches.and(containerNameMatches).and(bucketIdMatches).and(elementNotMarkedAsDeleted);
        deleteQuery.setCriteria(criteria);
        try {
            DataAccess.delete(deleteQuery);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Deletes ZOSElements rows whose EL_ID is in primaryKeys and whose container name and bucket
     * match, whatever their DELETED_AT. No trash copy is made and mapping rows are left as they
     * are; deleteContainerElements removes the mappings before calling it.
     */
    public void deleteElements(ZOSContainer container, long[] primaryKeys) throws PersistenceException {
        DeleteQuery deleteQuery = new DeleteQueryImpl(new Table(ORG_ELEMENTS));
        Criteria elementIdMatches = new Criteria(new Column(ORG_ELEMENTS, "EL_ID"), primaryKeys, 8);
        Criteria containerNameMatches = new Criteria(new Column(ORG_ELEMENTS, "CONTAINER_NAME"), container.getContainerName(), 0, false);
        Criteria bucketIdMatches = new Criteria(new Column(ORG_ELEMENTS, "ZOSB_ID"), container.getBucketId(), 0);

        Criteria criteria = elementIdMatches.and(containerNameMatches).and(bucketIdMatches);
        deleteQuery.setCriteria(criteria);
        try {
            DataAccess.delete(deleteQuery);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Copies all mappings of the container name and bucket that pass the comparator-6 DELETED_AT
     * check into ContainerElementsTrash, limited to this container id when removeAllVersions is
     * false. deleteAllContainerElements deletes the same rows, so this copy has to run before it
     * with the same arguments.
     */
    @Override
    public void trashAllContainerElements(ZOSContainer container, boolean removeAllVersions, long expiredAt) throws PersistenceException {
        Criteria bucketIdMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"), container.getBucketId(), 0);
        Criteria containerNameMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"), container.getContainerName(), 0, false);
        Criteria elementNotMarkedAsDeleted = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "DELETED_AT"), 0, 6);

        Criteria cntCriteria = bucketIdMatches.and(containerNameMatches).and(elementNotMarkedAsDeleted);
        if (!removeAllVersions) {
            Criteria containerIdMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"), container.getContainerId(), 0);
            cntCriteria = cntCriteria.and(containerIdMatches);
        }
        copyContainerElementsToTrashByCriteria(cntCriteria, expiredAt);
    }

    /**
     * Deletes the mappings that trashAllContainerElements copies. The criteria are combined in a
     * different order, but all are joined by and, so both select the same rows. With
     * removeAllVersions, it also copies every element row of the container name and bucket into
     * ElementsTrash and then deletes them, copy first so the delete cannot empty the selection
     * beforehand.
     */
    @Override
    public void deleteAllContainerElements(ZOSContainer container, boolean removeAllVersions, long expiredAt) throws PersistenceException {
        DeleteQuery query = new DeleteQueryImpl(ORG_CONTAINER_ELEMENTS);
        Criteria bucketIdMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"), container.getBucketId(), 0);
        Criteria containerNameMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"), container.getContainerName(), 0, false);
        Criteria elementNotMarkedAsDeleted = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "DELETED_AT"), 0, 6);

        Criteria cntCriteria = containerNameMatches.and(bucketIdMatches).and(elementNotMarkedAsDeleted);
        if (!removeAllVersions) {
            Criteria containerIdMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"), container.getContainerId(), 0);
            cntCriteria = cntCriteria.and(containerIdMatches);
        }
        query.setCriteria(cntCriteria);
        try {
            DataAccess.delete(query);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }

        if (removeAllVersions) {
            trashAllElements(container, expiredAt);
            deleteAllElements(container);
        }
    }

    /**
     * Copies all element rows of the container name and bucket that pass the comparator-6
     * DELETED_AT check into ElementsTrash. The selection matches deleteAllElements(ZOSContainer)
     * exactly.
     */
    private void trashAllElements(final ZOSContainer container, long expiredAt) throws PersistenceException {
        Criteria containerNameMatches = new Criteria(new Column(ORG_ELEMENTS, "CONTAINER_NAME"), container.getContainerName(), 0, false);
        Criteria bucketIdMatches = new Criteria(new Column(ORG_ELEMENTS, "ZOSB_ID"), container.getBucketId(), 0);
        Criteria elementNotMarkedAsDeleted = new Criteria(new Column(ORG_ELEMENTS, "DELETED_AT"), 0, 6);

        Criteria criteria = containerNameMatches.and(bucketIdMatches).and(elementNotMarkedAsDeleted);

        copyElementsToTrashByCriteria(criteria, expiredAt);
    }

    /**
     * Deletes those element rows without a trash copy. Container id is not considered, so
     * same-named containers in the bucket lose their element rows too.
     */
    public void deleteAllElements(final ZOSContainer container) throws PersistenceException {
        DeleteQuery deleteQuery = new DeleteQueryImpl(new Table(ORG_ELEMENTS));
        Criteria containerNameMatches = new Criteria(new Column(ORG_ELEMENTS, "CONTAINER_NAME"), container.getContainerName(), 0, false);
        Criteria bucketIdMatches = new Criteria(new Column(ORG_ELEMENTS, "ZOSB_ID"), container.getBucketId(), 0);
        Criteria elementNotMarkedAsDeleted = new Criteria(new Column(ORG_ELEMENTS, "DELETED_AT"), 0, 6);

        Criteria criteria = containerNameMatches.and(bucketIdMatches).and(elementNotMarkedAsDeleted);
        deleteQuery.setCriteria(criteria);

        try {
            DataAccess.delete(deleteQuery);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Select list of every ZOSElements column that buildElementFromRow reads, except DELETED_AT.
     * The same list, in this order, is the value list of the ElementsTrash copy, so inserting,
     * removing or reordering a column here also shifts which trash column each value goes into.
     * Readers that need DELETED_AT add it themselves.
     */
    private SelectQuery prepareSelectQueryForElements() {
        SelectQuery query = new SelectQueryImpl(new Table(ORG_ELEMENTS));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "EL_ID"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "ZOSB_ID"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "CONTAINER_NAME"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "ELEMENT_NAME"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "RESOURCE_ID"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "VERSION_ID"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "BLOCK_ID"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "PARTITION_ID"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "OWNER"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "UPLOADED_BY"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "ENCRYPTED"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "ENCRYPTION_TYPE"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "CONTENT_TYPE"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "SIZE"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "CHECKSUM"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "COMPRESSED"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "COMPRESSION_TYPE"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "COMPRESSED_LENGTH"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "TTL"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "CREATED_AT"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "UPDATED_AT"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "BIG_FILE"));
        return query;
    }

    /**
     * Select list of mapping columns without DELETED_AT. It serves both the ContainerElementsTrash
     * copy, where its order must match the trash table's column order, and findElements, which
     * adds element columns and a join on top of it.
     */
    private SelectQuery prepareSelectQueryForContainerElements() {
        SelectQuery query = new SelectQueryImpl(new Table(ORG_CONTAINER_ELEMENTS));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ZCE_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "EL_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ELEMENT_NAME"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "TTL"));
        return query;
    }

    /**
     * Appends all ZOSElements columns, including DELETED_AT, to a query the caller already set up,
     * and returns that same query, so columns and criteria added earlier stay. findElements and
     * findAllByPrefixAndElementNames add the EL_ID join after calling it.
     */
    private SelectQuery prepareSelectQuery(SelectQuery query) {
        query.addSelectColumn(new Column(ORG_ELEMENTS, "EL_ID"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "ZOSB_ID"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "CONTAINER_NAME"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "ELEMENT_NAME"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "RESOURCE_ID"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "VERSION_ID"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "BLOCK_ID"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "PARTITION_ID"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "OWNER"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "UPLOADED_BY"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "ENCRYPTED"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "ENCRYPTION_TYPE"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "CONTENT_TYPE"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "SIZE"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "CHECKSUM"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "COMPRESSED"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "COMPRESSION_TYPE"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "COMPRESSED_LENGTH"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "TTL"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "CREATED_AT"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "UPDATED_AT"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "BIG_FILE"));
        query.addSelectColumn(new Column(ORG_ELEMENTS, "DELETED_AT"));
        return query;
    }

    /**
     * Counts all mapping rows with this bucket id and container id over JDBC on the slave
     * connection. No TTL or DELETED_AT criterion is applied, so the result is the container's
     * total mapping count. Zero comes back when the result set has no row.
     */
    @Override
    public long _countExpired(ZOSBucket bucket, ZOSContainer container) throws PersistenceException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ORG_CONTAINER_ELEMENTS));
        // A column over "*" with no table, turned into a count and aliased TOTAL, so the generated
        // SQL counts rows and the JDBC read below can fetch the value by that alias.
        Column total = new Column(null, "*").count();
        total.setColumnAlias("TOTAL");
        selectQuery.addSelectColumn(total);
        Criteria bucketIdMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"), bucket.getId(), 0);
        Criteria containerIdMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"), container.getContainerId(), 0);
        selectQuery.setCriteria(bucketIdMatches.and(containerIdMatches));
        long count = 0;
        // The bean is cast to SlaveDataSource. Any exception during lookup, cast, SQL generation
        // or execution is caught as Exception and rethrown as PersistenceException. The three
        // resources close in reverse order of opening.
        try (Connection connection = ((SlaveDataSource) BeanUtil.lookup(SLAVE_DATA_SOURCE_NAME)).getConnection();
             Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(selectQuery))) {
            if (rs.next()) {
                count = rs.getLong("TOTAL");
            }
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
        return count;
    }

    /**
     * Counts the container's mappings whose TTL passes two checks, comparator 5 against 0 and
     * comparator 7 against expiredAsOf, alongside the bucket and container id criteria. It runs on
     * RelationalAPI's connection, not the slave bean. The count is cast to Integer, so the query
     * layer must return an Integer or the cast throws ClassCastException.
     * findExpiredContainerElements uses the same four criteria, so the two agree for equal
     * arguments.
     */
    @Override
    public int countExpiredContainerElements(ZOSBucket bucket, ZOSContainer container, long expiredAsOf) throws PersistenceException {
    	SelectQuery selectQuery = new SelectQueryImpl(new Table(ORG_CONTAINER_ELEMENTS));
        final Column column = new Column(ORG_CONTAINER_ELEMENTS, "ZCE_ID").count();
        column.setColumnAlias("COUNT");
        selectQuery.addSelectColumn(column);
        int count = 0;

        final Criteria bucketIdMatches = new Criteria(Column.getColumn(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"), bucket.getId(), 0);
        final Criteria expirationCriteriaMatches = new Criteria(Column.getColumn(ORG_CONTAINER_ELEMENTS, "TTL"), expiredAsOf, 7);
        final Criteria expirationGreaterThanZero = new Criteria(Column.getColumn(ORG_CONTAINER_ELEMENTS, "TTL"), 0, 5);
        final Criteria containerIdMatches = new Criteria(Column.getColumn(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"), container.getContainerId(), 0);
        selectQuery.setCriteria(bucketIdMatches.and(containerIdMatches).and(expirationGreaterThanZero).and(expirationCriteriaMatches));

		final RelationalAPI relationalAPI = RelationalAPI.getInstance();

		DataSet dataSet = null;

		try (final Connection connection = relationalAPI.getConnection()) {
			dataSet = relationalAPI.executeQuery(selectQuery, connection);
			if (dataSet.next()) {
				count = (Integer) dataSet.getValue("COUNT");
			}
		} catch (SQLException | QueryConstructionException e) {
			throw new PersistenceException(e);
		} finally {
			try {
				if (dataSet != null) {
					dataSet.close();
				}
			} catch (SQLException e) {
				LOG.log(Level.WARNING, "error releasing resource because ", e);
			}
		}

		return count;
	}

	/**
	 * Returns up to limit mappings with this bucket id and container id, read over JDBC from the
	 * slave connection. Only those two criteria apply, so mappings with any TTL and any DELETED_AT
	 * value can be returned. Range(0, limit) takes rows from the first one on, in whatever order
	 * the database produces, since no sort column is set.
	 */
	@Override
	public List<ZOSContainerElement> _findExpired(ZOSBucket bucket, ZOSContainer container, int limit)
			throws PersistenceException {
		List<ZOSContainerElement> elements = new ArrayList<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ORG_CONTAINER_ELEMENTS));
        selectQuery.addSelectColumn(Column.getColumn(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"));
        selectQuery.addSelectColumn(Column.getColumn(ORG_CONTAINER_ELEMENTS, "ZCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"));
        selectQuery.addSelectColumn(Column.getColumn(ORG_CONTAINER_ELEMENTS, "EL_ID"));
        selectQuery.addSelectColumn(Column.getColumn(ORG_CONTAINER_ELEMENTS, "ELEMENT_NAME"));
        selectQuery.addSelectColumn(Column.getColumn(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"));
        selectQuery.addSelectColumn(Column.getColumn(ORG_CONTAINER_ELEMENTS, "TTL"));
        Criteria bucketIdMatches = new Criteria(Column.getColumn(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"), bucket.getId(), 0);
        Criteria containerIdMatches = new Criteria(Column.getColumn(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"), container.getContainerId(), 0);
        selectQuery.setCriteria(bucketIdMatches.and(containerIdMatches));
        selectQuery.setRange(new Range(0, limit));
        try (Connection connection = ((SlaveDataSource) BeanUtil.lookup(SLAVE_DATA_SOURCE_NAME)).getConnection();
             Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(selectQuery))) {
            while (rs.next()) {
                ZOSContainerElement element = new ZOSContainerElement();
                // ResultSet.getLong and getString return 0 and null for SQL NULL, so a mapping
                // with no TTL comes back with TTL 0 instead of failing.
                element.setContainerId(rs.getLong("CONTAINER_ID"));
                element.setZceId(rs.getLong("ZCE_ID"));
                element.setBucketId(rs.getLong("ZOSB_ID"));
                element.setElementId(rs.getLong("EL_ID"));
                element.setElementName(rs.getString("ELEMENT_NAME"));
                element.setContainerName(rs.getString("CONTAINER_NAME"));
                element.setTtl(rs.getLong("TTL"));
                elements.add(element);
            }
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
        return elements;
	}

    /**
     * Returns up to limit mappings of the container whose TTL passes the same comparator-5 and
     * comparator-7 checks as countExpiredContainerElements, read through the slave connection.
     * With no sort column, rows may come back in any order. Rows whose ZCE_IDs are trashed and
     * deleted between calls no longer match on the next call.
     */
    @Override
    public List<ZOSContainerElement> findExpiredContainerElements(ZOSBucket bucket, ZOSContainer container, long expiredAsOf, int limit) throws PersistenceException {
    	List<ZOSContainerElement> elements = new ArrayList<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ORG_CONTAINER_ELEMENTS));
        selectQuery.addSelectColumn(Column.getColumn(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"));
        selectQuery.addSelectColumn(Column.getColumn(ORG_CONTAINER_ELEMENTS, "ZCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"));
        selectQuery.addSelectColumn(Column.getColumn(ORG_CONTAINER_ELEMENTS, "EL_ID"));
        selectQuery.addSelectColumn(Column.getColumn(ORG_CONTAINER_ELEMENTS, "ELEMENT_NAME"));
        selectQuery.addSelectColumn(Column.getColumn(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"));
        selectQuery.addSelectColumn(Column.getColumn(ORG_CONTAINER_ELEMENTS, "TTL"));

        final Criteria bucketIdMatches = new Criteria(Column.getColumn(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"), bucket.getId(), 0);
        final Criteria containerIdMatches = new Criteria(Column.getColumn(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"), container.getContainerId(), 0);
        final Criteria expirationGreaterThanZero = new Criteria(Column.getColumn(ORG_CONTAINER_ELEMENTS, "TTL"), 0, 5);
        final Criteria expirationCriteriaMatches = new Criteria(Column.getColumn(ORG_CONTAINER_ELEMENTS, "TTL"), expiredAsOf, 7);
        selectQuery.setCriteria(bucketIdMatches.and(containerIdMatches)
                .and(expirationGreaterThanZero).and(expirationCriteriaMatches));
        selectQuery.setRange(new Range(0, limit));

        try (Connection connection = ((SlaveDataSource) BeanUtil.lookup(SLAVE_DATA_SOURCE_NAME)).getConnection();
             Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(selectQuery))) {
            while (rs.next()) {
                ZOSContainerElement element = new ZOSContainerElement();
                element.setContainerId(rs.getLong("CONTAINER_ID"));
                element.setZceId(rs.getLong("ZCE_ID"));
                element.setBucketId(rs.getLong("ZOSB_ID"));
                element.setElementId(rs.getLong("EL_ID"));
                element.setElementName(rs.getString("ELEMENT_NAME"));
                element.setContainerName(rs.getString("CONTAINER_NAME"));
                element.setTtl(rs.getLong("TTL"));
                elements.add(element);
            }
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
        return elements;
    }

	/**
	 * Copies mappings whose ZCE_ID is in primaryKeys and which pass the comparator-6 DELETED_AT
	 * check into ContainerElementsTrash, stamped with expiredAsOf. With a container, the container
	 * id, bucket and container name must match too; with null, ZCE_ID alone decides.
	 * deleteExpiredContainerElements uses the same criteria, so this copy runs before it.
	 */
	@Override
    public void trashExpiredContainerElements(ZOSContainer container, long[] primaryKeys, long expiredAsOf) throws PersistenceException {
        Criteria elementNotMarkedAsDeleted = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "DELETED_AT"), 0, 6);
        Criteria elementZceIdIn = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ZCE_ID"), primaryKeys, 8);
        Criteria finalCriteria = elementZceIdIn.and(elementNotMarkedAsDeleted);
        if (container != null) {
            Criteria containerIdMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"), container.getContainerId(), 0);
            Criteria bucketIdMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"), container.getBucketId(), 0);
            Criteria containerNameMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"), container.getContainerName(), 0, false);
            finalCriteria = finalCriteria.and(containerIdMatches).and(bucketIdMatches).and(containerNameMatches);
        }
        copyContainerElementsToTrashByCriteria(finalCriteria, expiredAsOf);
    }

	/**
	 * Copies ZOSElements rows whose EL_ID is in primaryKeys into ElementsTrash, stamped with
	 * expiredAsOf. There is no DELETED_AT criterion here, and a non-null container adds only
	 * bucket and container name. These are the same criteria deleteExpiredElements uses, so this
	 * copy runs before it.
	 */
	@Override
    public void trashExpiredElements(ZOSContainer container, long[] primaryKeys, long expiredAsOf) throws PersistenceException {
        Criteria finalCriteria = new Criteria(new Column(ORG_ELEMENTS, "EL_ID"), primaryKeys, 8);
        if (container != null) {
            Criteria bucketIdMatches = new Criteria(new Column(ORG_ELEMENTS, "ZOSB_ID"), container.getBucketId(), 0);
            Criteria containerNameMatches = new Criteria(new Column(ORG_ELEMENTS, "CONTAINER_NAME"), container.getContainerName(), 0, false);
            finalCriteria = finalCriteria.and(bucketIdMatches).and(containerNameMatches);
        }
        copyElementsToTrashByCriteria(finalCriteria, expiredAsOf);
    }

    /**
     * Deletes the mappings that trashExpiredContainerElements copies. It matches by ZCE_ID list
     * and the comparator-6 DELETED_AT check, plus container id, container name and bucket for a
     * non-null container.
     */
    @Override
    public void deleteExpiredContainerElements(ZOSContainer container, long[] primaryKeys) throws PersistenceException {
        DeleteQuery query = new DeleteQueryImpl(ORG_CONTAINER_ELEMENTS);
        Criteria elementNotMarkedAsDeleted = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "DELETED_AT"), 0, 6);
        Criteria elementZceIdIn = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ZCE_ID"), primaryKeys, 8);
        Criteria finalCriteria = elementZceIdIn.and(elementNotMarkedAsDeleted);
        if(container != null) {
            Criteria containerIdMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"), container.getContainerId(), 0);
            Criteria containerNameMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"), container.getContainerName(), 0, false);
            Criteria bucketIdMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"), container.getBucketId(), 0);
            finalCriteria = finalCriteria.and(containerIdMatches).and(containerNameMatches).and(bucketIdMatches);
        }
        query.setCriteria(finalCriteria);

        try {
            DataAccess.delete(query);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Deletes the element rows that trashExpiredElements copies. It matches by EL_ID list, plus
     * container name and bucket for a non-null container; no DELETED_AT criterion applies.
     */
    @Override
    public void deleteExpiredElements(ZOSContainer container, long[] primaryKeys) throws PersistenceException {
        DeleteQuery query = new DeleteQueryImpl(ORG_ELEMENTS);
        Criteria finalCriteria = new Criteria(new Column(ORG_ELEMENTS, "EL_ID"), primaryKeys, 8);
        if (container != null) {
            Criteria containerNameMatches = new Criteria(new Column(ORG_ELEMENTS, "CONTAINER_NAME"), container.getContainerName(), 0, false);
            Criteria bucketIdMatches = new Criteria(new Column(ORG_ELEMENTS, "ZOSB_ID"), container.getBucketId(), 0);
            finalCriteria = finalCriteria.and(containerNameMatches).and(bucketIdMatches);
        }
        query.setCriteria(finalCriteria);
        try {
            DataAccess.delete(query);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Deletes ElementsTrash rows of the bucket whose EL_ID is in primaryKeys. BIG_FILE is not
     * checked, so the statement is the same as in deleteAllElementsFromTrash and clearTrash and
     * removes any trashed row with those ids.
     */
    @Override
    public void removeBigFileElementsFromTrash(ZOSBucket bucket, long[] primaryKeys) throws PersistenceException {
        DeleteQuery query = new DeleteQueryImpl(ORG_ELEMENTS_TRASH);
        Criteria bucketIdMatches = new Criteria(new Column(ORG_ELEMENTS_TRASH, "ZOSB_ID"), bucket.getId(), 0);
        Criteria elementIdIn = new Criteria(new Column(ORG_ELEMENTS_TRASH, "EL_ID"), primaryKeys, 8);
        Criteria criteria = bucketIdMatches.and(elementIdIn);
        query.setCriteria(criteria);
        try {
            DataAccess.delete(query);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Lists each distinct BLOCK_ID and PARTITION_ID pair among the bucket's trashed rows that have
     * BIG_FILE false and whose DELETED_AT passes the comparator-7 check against expiredAsOf. It
     * reads from the slave data source of the bucket's dataspace. DISTINCT is applied in SQL, so
     * each pair appears once in the returned list.
     */
    @Override
    public List<DfsBlockInfo> _findBlocksWithTrashedNormalFiles(ZOSBucket bucket, long expiredAsOf) throws PersistenceException {
        List<DfsBlockInfo> blocksAndPartitionList = new ArrayList<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ORG_ELEMENTS_TRASH));
        selectQuery.addSelectColumn(Column.getColumn(ORG_ELEMENTS_TRASH, "BLOCK_ID"));
        selectQuery.addSelectColumn(Column.getColumn(ORG_ELEMENTS_TRASH, "PARTITION_ID"));
        selectQuery.setDistinct(true);
        Criteria zosbIdMatches = new Criteria(Column.getColumn(ORG_ELEMENTS_TRASH, "ZOSB_ID"), bucket.getId(), 0);
        Criteria lessThanTrashedBefore = new Criteria(Column.getColumn(ORG_ELEMENTS_TRASH, "DELETED_AT"), expiredAsOf, 7);
        Criteria notBigFileCriteria = new Criteria(Column.getColumn(ORG_ELEMENTS_TRASH, "BIG_FILE"), false, 0);
        selectQuery.setCriteria(zosbIdMatches.and(lessThanTrashedBefore).and(notBigFileCriteria));
        try (Connection connection = ((SlaveDataSource) BeanUtil.lookup(SLAVE_DATA_SOURCE_NAME, bucket.getDataspaceId())).getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(RelationalAPI.getInstance().getSelectSQL(selectQuery))) {
            while (resultSet.next()) {
                String blockId = resultSet.getString("BLOCK_ID");
                // getInt returns 0 for a NULL PARTITION_ID, and buildDfsBlockInfo then sets no
                // directory, the same result as a stored partition of 0.
                int partitionId = resultSet.getInt("PARTITION_ID");
                blocksAndPartitionList.add(buildDfsBlockInfo(partitionId, blockId));
            }
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
        return blocksAndPartitionList;
    }

    /**
     * Wraps a block id and partition into a DfsBlockInfo, using the partition number as the
     * directory name. For partition 17 and block b1 the directory is "17"; for partition 0 only
     * the block id is set.
     */
    private DfsBlockInfo buildDfsBlockInfo(int partitionId, String blockId) {
        DfsBlockInfo.Builder dfsBlockInfoBuilder = DfsBlockInfo.builder()
                .setBlockId(blockId);

        // partition 0 means the block has no partition directory
        return partitionId != 0
                ? dfsBlockInfoBuilder.setDirectory(String.valueOf(partitionId)).build()
                : dfsBlockInfoBuilder.build();

    }

    /**
     * Returns (EL_ID, RESOURCE_ID) pairs of the bucket's trashed rows in one block whose
     * DELETED_AT passes the comparator-7 check against expiredAsOf. BIG_FILE is not filtered, so
     * big-file rows with that block id are included. The slave connection is looked up for the
     * bucket's dataspace.
     */
    @Override
    public List<Tuple<Long, String>> _findTrashedByBlock(ZOSBucket bucket, String blockId, long expiredAsOf) throws PersistenceException {
        List<Tuple<Long, String>> trashedObjects = new ArrayList<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ORG_ELEMENTS_TRASH));
        selectQuery.addSelectColumn(Column.getColumn(ORG_ELEMENTS_TRASH, "EL_ID"));
        selectQuery.addSelectColumn(Column.getColumn(ORG_ELEMENTS_TRASH, "RESOURCE_ID"));
        Criteria zosbIdMatches = new Criteria(Column.getColumn(ORG_ELEMENTS_TRASH, "ZOSB_ID"), bucket.getId(), 0);
        Criteria blockIdMatches = new Criteria(Column.getColumn(ORG_ELEMENTS_TRASH, "BLOCK_ID"), blockId, 0);
        Criteria lessThanTrashedBefore = new Criteria(Column.getColumn(ORG_ELEMENTS_TRASH, "DELETED_AT"), expiredAsOf, 7);
        selectQuery.setCriteria(zosbIdMatches.and(blockIdMatches).and(lessThanTrashedBefore));
        try (Connection connection = ((SlaveDataSource) BeanUtil.lookup(SLAVE_DATA_SOURCE_NAME, bucket.getDataspaceId())).getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(RelationalAPI.getInstance().getSelectSQL(selectQuery))) {
            while (resultSet.next()) {
                trashedObjects.add(Tuple.of(resultSet.getLong("EL_ID"), resultSet.getString("RESOURCE_ID")));
            }
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
        return trashedObjects;
    }

    /**
     * Builds one PurgeableEntity for each trashed big-file row of the bucket whose DELETED_AT
     * passes the comparator-7 check. Each entity carries the element id, the block id, and a
     * DfsBigFile that uses RESOURCE_ID as both file name and directory name: resource r1 gives
     * file r1 in directory r1. The list is built inside the try block, so a failure in any builder
     * also surfaces as PersistenceException.
     */
    @Override
    public List<PurgeableEntity> _findTrashedBigFileElements(ZOSBucket bucket, long expiredAsOf) throws PersistenceException {
        Column zosbIdColumn = Column.getColumn(ORG_ELEMENTS_TRASH, "ZOSB_ID");
        Column elementIdColumn = Column.getColumn(ORG_ELEMENTS_TRASH, "EL_ID");
        Column resourceIdColumn = Column.getColumn(ORG_ELEMENTS_TRASH, "RESOURCE_ID");
        Column blockIdColumn = Column.getColumn(ORG_ELEMENTS_TRASH, "BLOCK_ID");
        Column bigFileColumn = Column.getColumn(ORG_ELEMENTS_TRASH, "BIG_FILE");
        Column deletedAtColumn = Column.getColumn(ORG_ELEMENTS_TRASH, "DELETED_AT");

        Criteria zosbIdCriteria = new Criteria(zosbIdColumn, bucket.getId(), 0);
        Criteria trashedBeforeCriteria = new Criteria(deletedAtColumn, expiredAsOf, 7);
        Criteria bigFileCriteria = new Criteria(bigFileColumn, true, 0);

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ORG_ELEMENTS_TRASH));
        selectQuery.addSelectColumn(elementIdColumn);
        selectQuery.addSelectColumn(resourceIdColumn);
        selectQuery.addSelectColumn(blockIdColumn);

        selectQuery.setCriteria(zosbIdCriteria.and(trashedBeforeCriteria).and(bigFileCriteria));
        try (Connection connection = ((SlaveDataSource) BeanUtil.lookup(SLAVE_DATA_SOURCE_NAME, bucket.getDataspaceId())).getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(RelationalAPI.getInstance().getSelectSQL(selectQuery))) {
            List<PurgeableEntity> summaries = new ArrayList<>();
            while (resultSet.next()) {
                long elementId = resultSet.getLong("EL_ID");
                String resourceId = resultSet.getString("RESOURCE_ID");
                String blockId = resultSet.getString("BLOCK_ID");
                DfsFile dfsFile = DfsBigFile.builder().withFileName(resourceId)
                        .withDirectoryName(resourceId).build();
                PurgeableEntity objectSummary = PurgeableEntity.builder().withEntityId(elementId)
                        .withDfsFile(dfsFile).withBlockId(blockId).build();
                summaries.add(objectSummary);
            }
            return summaries;
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Deletes ElementsTrash rows of the bucket by EL_ID list. This method, clearTrash and
     * removeBigFileElementsFromTrash all issue the same statement.
     */
    @Override
    public void deleteAllElementsFromTrash(ZOSBucket bucket, long[] primaryKeys) throws PersistenceException {
        DeleteQuery deleteQuery = new DeleteQueryImpl(ORG_ELEMENTS_TRASH);
        Criteria criteria = (new Criteria(new Column(ORG_ELEMENTS_TRASH, "ZOSB_ID"), bucket.getId(), 0))
                .and(new Criteria(new Column(ORG_ELEMENTS_TRASH, "EL_ID"), primaryKeys, 8));
        deleteQuery.setCriteria(criteria);
        try {
            DataAccess.delete(deleteQuery);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Counts ContainerElementsTrash rows of the bucket with DELETED_AT below expiredAsOf, using a
     * hand-written SQL string. Both values are longs, so their decimal text goes straight into the
     * statement: bucket 42 and cutoff 1000 give WHERE ZOSB_ID = 42 AND DELETED_AT < 1000. The
     * slave bean is looked up without the dataspace id.
     */
    @Override
    public long _countExpiredContainerElements(ZOSBucket bucket, long expiredAsOf) throws PersistenceException {
        String rawQuery =
                "SELECT COUNT(*) AS TOTAL FROM ContainerElementsTrash WHERE ZOSB_ID = "
                        + bucket.getId() + " AND DELETED_AT < " + expiredAsOf;
        long count = 0;
        try (Connection connection = ((SlaveDataSource) BeanUtil.lookup(SLAVE_DATA_SOURCE_NAME)).getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(rawQuery)) {
            if (resultSet.next()) {
                count = resultSet.getLong("TOTAL");
            }
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
        return count;
    }

    /**
     * Returns up to limit trashed mappings of the bucket whose DELETED_AT passes the comparator-7
     * check against expiredAsOf. EL_ID and TTL are not selected, so the returned objects carry
     * only container id, ZCE_ID, bucket id and the two names. Their ZCE_IDs are the keys
     * deleteAllContainerElementsFromTrash deletes by.
     */
    @Override
    public List<ZOSContainerElement> _findExpiredContainerElements(ZOSBucket bucket, long expiredAsOf, int limit)
            throws PersistenceException {
        List<ZOSContainerElement> elements = new ArrayList<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ContainerElementsTrash"));
        selectQuery.addSelectColumn(Column.getColumn("ContainerElementsTrash", "CONTAINER_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ContainerElementsTrash", "ZCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ContainerElementsTrash", "ZOSB_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ContainerElementsTrash", "ELEMENT_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ContainerElementsTrash", "CONTAINER_NAME"));

        Criteria bucketIdMatches = new Criteria(Column.getColumn("ContainerElementsTrash", "ZOSB_ID"), bucket.getId(), 0);
        Criteria lessThanTrashedBefore = new Criteria(Column.getColumn("ContainerElementsTrash", "DELETED_AT"), expiredAsOf, 7);
        selectQuery.setCriteria(bucketIdMatches.and(lessThanTrashedBefore));
        selectQuery.setRange(new Range(0, limit));
        try (Connection connection = ((SlaveDataSource) BeanUtil.lookup(SLAVE_DATA_SOURCE_NAME)).getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(RelationalAPI.getInstance().getSelectSQL(selectQuery))) {
            while (resultSet.next()) {
                ZOSContainerElement element = new ZOSContainerElement();
                element.setContainerId(resultSet.getLong("CONTAINER_ID"));
                element.setZceId(resultSet.getLong("ZCE_ID"));
                element.setBucketId(resultSet.getLong("ZOSB_ID"));
                element.setElementName(resultSet.getString("ELEMENT_NAME"));
                element.setContainerName(resultSet.getString("CONTAINER_NAME"));
                elements.add(element);
            }
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
        return elements;
    }

    /**
     * Deletes ContainerElementsTrash rows of the bucket whose ZCE_ID is in primaryKeys; it has no
     * DELETED_AT cutoff, so the caller's key list alone decides.
     */
    @Override
    public void deleteAllContainerElementsFromTrash(ZOSBucket bucket, long[] primaryKeys)
            throws PersistenceException {
        DeleteQuery query = new DeleteQueryImpl("ContainerElementsTrash");
        Criteria criteria = (new Criteria(new Column("ContainerElementsTrash", "ZOSB_ID"),
                bucket.getId(), 0))
                .and(new Criteria(new Column("ContainerElementsTrash", "ZCE_ID"), primaryKeys, 8));
        query.setCriteria(criteria);
        try {
            DataAccess.delete(query);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Counts the bucket's ElementsTrash rows per CONTAINER_NAME with a raw GROUP BY query on the
     * slave connection for the bucket's dataspace. No DELETED_AT cutoff applies, so every trashed
     * row counts. Containers with no trashed rows are absent from the map rather than mapped to 0.
     */
    @Override
    public Map<String, Long> _countTrashedElementsByContainer(ZOSBucket bucket) throws PersistenceException {
        Map<String, Long> countMap = new HashMap<>();
        String rawQuery = new StringBuilder()
                .append("SELECT CONTAINER_NAME, COUNT(*) AS TOTAL ")
                .append("FROM ")
                .append(ORG_ELEMENTS_TRASH).append(" ")
                .append("where ZOSB_ID=").append(bucket.getId()).append(" ")
                .append("GROUP BY CONTAINER_NAME")
                .toString();
        try (Connection connection = ((SlaveDataSource) BeanUtil.lookup(SLAVE_DATA_SOURCE_NAME, bucket.getDataspaceId())).getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(rawQuery)) {
            while (resultSet.next()) {
                String containerName = resultSet.getString("CONTAINER_NAME");
                long count = resultSet.getLong("TOTAL");
                // getString returns null for a NULL CONTAINER_NAME, which becomes the HashMap's
                // null key. Each group name appears once, so no count is overwritten.
                countMap.put(containerName, count);
            }
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
        return countMap;
    }

    /**
     * Same grouping over ContainerElementsTrash by CONTAINER_ID; getLong turns a NULL id into the
     * key 0.
     */
    @Override
    public Map<Long, Long> _countTrashedContainerElementsByContainer(ZOSBucket bucket) throws PersistenceException {
        Map<Long, Long> countMap = new HashMap<>();
        String rawQuery = new StringBuilder()
                .append("SELECT CONTAINER_ID, COUNT(*) AS TOTAL ")
                .append("FROM ")
                .append("ContainerElementsTrash").append(" ")
                .append("where ZOSB_ID=").append(bucket.getId()).append(" ")
                .append("GROUP BY CONTAINER_ID")
                .toString();
        try (Connection connection = ((SlaveDataSource) BeanUtil.lookup(SLAVE_DATA_SOURCE_NAME, bucket.getDataspaceId())).getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(rawQuery)) {
            while (resultSet.next()) {
                long containerId = resultSet.getLong("CONTAINER_ID");
                long count = resultSet.getLong("TOTAL");
                countMap.put(containerId, count);
            }
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
        return countMap;
    }

    /**
     * Returns the bucket's trashed big-file rows as ZOSObject values carrying element id, block id
     * and resource id, or null rather than an empty list when there are none. CONTAINER_NAME is
     * selected but not copied into the objects, and no DELETED_AT cutoff applies.
     */
    @Override
	public List<ZOSObject> findBigFilesInTrash(ZOSBucket bucket) throws PersistenceException {
		List<ZOSObject> elements = null;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ORG_ELEMENTS_TRASH));
        selectQuery.addSelectColumn(Column.getColumn(ORG_ELEMENTS_TRASH, "EL_ID"));
        selectQuery.addSelectColumn(Column.getColumn(ORG_ELEMENTS_TRASH, "BLOCK_ID"));
        selectQuery.addSelectColumn(Column.getColumn(ORG_ELEMENTS_TRASH, "RESOURCE_ID"));
        selectQuery.addSelectColumn(Column.getColumn(ORG_ELEMENTS_TRASH, "CONTAINER_NAME"));

        Criteria bigFileCriteria = new Criteria(new Column(ORG_ELEMENTS_TRASH, "BIG_FILE"), true,0);
        Criteria matchBucketCriteria = new Criteria(new Column(ORG_ELEMENTS_TRASH, "ZOSB_ID"), bucket.getId(), 0);

        Criteria finalCriteria = matchBucketCriteria.and(bigFileCriteria);
        selectQuery.setCriteria(finalCriteria);

        try {
            DataObject dataObject = DataAccess.get(selectQuery);
            if ((dataObject != null) && !(dataObject.isEmpty())) {
                elements = new ArrayList<>();

                Iterator<Row> iterator = dataObject.getRows(ORG_ELEMENTS_TRASH);

                while (iterator.hasNext()) {
                    Row row = iterator.next();

                    ZOSObject object = new ZOSObject();
                    object.setId((Long) row.get("EL_ID"));
                    object.setBlockId((String) row.get("BLOCK_ID"));
                    object.setResourceId((String) row.get("RESOURCE_ID"));

                    elements.add(object);
                }
            }
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
        return elements;
	}

    /**
     * Returns the bucket's big-file element rows in the same ZOSObject form, or null when there
     * are none. DELETED_AT is not filtered, so rows with any DELETED_AT value are included.
     */
    @Override
    public List<ZOSObject> findBigFiles(ZOSBucket bucket) throws PersistenceException {
        List<ZOSObject> elements = null;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ORG_ELEMENTS));
        selectQuery.addSelectColumn(Column.getColumn(ORG_ELEMENTS, "EL_ID"));
        selectQuery.addSelectColumn(Column.getColumn(ORG_ELEMENTS, "BLOCK_ID"));
        selectQuery.addSelectColumn(Column.getColumn(ORG_ELEMENTS, "RESOURCE_ID"));

        Criteria bigFileCriteria = new Criteria(new Column(ORG_ELEMENTS, "BIG_FILE"), true, 0);
        Criteria matchBucketCriteria = new Criteria(new Column(ORG_ELEMENTS, "ZOSB_ID"), bucket.getId(), 0);

        Criteria finalCriteria = matchBucketCriteria.and(bigFileCriteria);
        selectQuery.setCriteria(finalCriteria);

        try {
            DataObject dataObject = DataAccess.get(selectQuery);
            if ((dataObject != null) && !(dataObject.isEmpty())) {
                elements = new ArrayList<>();
                Iterator<Row> iterator = dataObject.getRows(ORG_ELEMENTS);
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    ZOSObject object = new ZOSObject();
                    object.setId((Long) row.get("EL_ID"));
                    object.setBlockId((String) row.get("BLOCK_ID"));
                    object.setResourceId((String) row.get("RESOURCE_ID"));
                    elements.add(object);
                }
            }
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
        return elements;
    }

    /**
     * Returns one page of the bucket's element rows in a block, as ZOSObject values, using
     * Range(startIndex, range); the result is null when the page is empty. No sort column is set,
     * so stable paging relies on the database returning rows in the same order on each call.
     */
    @Override
    public List<ZOSObject> findElementsInBlock(String blockId, ZOSBucket bucket, int startIndex, int range) throws PersistenceException {
        List<ZOSObject> elements = null;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ORG_ELEMENTS));
        selectQuery.addSelectColumn(Column.getColumn(ORG_ELEMENTS, "EL_ID"));
        selectQuery.addSelectColumn(Column.getColumn(ORG_ELEMENTS, "BLOCK_ID"));
        selectQuery.addSelectColumn(Column.getColumn(ORG_ELEMENTS, "RESOURCE_ID"));

        Criteria matchBucketCriteria = new Criteria(new Column(ORG_ELEMENTS, "ZOSB_ID"), bucket.getId(), 0);
        Criteria matchBlockCriteria = new Criteria(new Column(ORG_ELEMENTS, "BLOCK_ID"), blockId, 0);

        selectQuery.setCriteria(matchBucketCriteria.and(matchBlockCriteria));
        Range dataRange= new Range(startIndex, range);
        selectQuery.setRange(dataRange);
        try {
            DataObject dataObject = DataAccess.get(selectQuery);
            if ((dataObject != null) && !(dataObject.isEmpty())) {
                elements = new ArrayList<>();
                Iterator<Row> iterator = dataObject.getRows(ORG_ELEMENTS);
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    ZOSObject object = new ZOSObject();
                    object.setId((Long) row.get("EL_ID"));
                    object.setBlockId((String) row.get("BLOCK_ID"));
                    object.setResourceId((String) row.get("RESOURCE_ID"));
                    elements.add(object);
                }
            }
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
        return elements;
    }

    /**
     * Counts trashed rows of the bucket in one block with COUNT on ELEMENT_NAME. SQL counts only
     * non-null values, so a row with a NULL element name is not counted. The count is read as
     * Integer, and a failure to close the DataSet is ignored.
     */
    @Override
    public int countTrashedElementsInBlock(String blockId, ZOSBucket bucket) throws PersistenceException {
        SelectQuery selectQuery = new SelectQueryImpl(new Table(ORG_ELEMENTS_TRASH));
        final Column column = new Column(ORG_ELEMENTS_TRASH, "ELEMENT_NAME").count();
        column.setColumnAlias("KEY_COUNT");
        selectQuery.addSelectColumn(column);
        int count = 0;

        final Criteria matchBlockIdCriteria = new Criteria(new Column(ORG_ELEMENTS_TRASH, "BLOCK_ID"), blockId, 0);
        final Criteria matchBucketIdCriteria = new Criteria(new Column(ORG_ELEMENTS_TRASH, "ZOSB_ID"), bucket.getId(), 0);
        final Criteria finalCriteria = matchBucketIdCriteria.and(matchBlockIdCriteria);

        selectQuery.setCriteria(finalCriteria);

        final RelationalAPI relationalAPI = RelationalAPI.getInstance();

        DataSet dataSet = null;

        try (final Connection connection = relationalAPI.getConnection()) {
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            if (dataSet.next()) {
                count = (Integer) dataSet.getValue("KEY_COUNT");
            }
        } catch (SQLException | QueryConstructionException e) {
            throw new PersistenceException(e);
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
            } catch (SQLException e) {
                //ignore
            }
        }
        return count;
    }

    /**
     * Counts ZOSElements rows with this BLOCK_ID across every bucket, since no bucket criterion is
     * added. Like countTrashedElementsInBlock, it counts non-null ELEMENT_NAME values.
     */
    @Override
    public int countElementsInBlock(String blockId) throws PersistenceException {
        SelectQuery selectQuery = new SelectQueryImpl(new Table(ORG_ELEMENTS));
        final Column column = new Column(ORG_ELEMENTS, "ELEMENT_NAME").count();
        column.setColumnAlias("KEY_COUNT");
        selectQuery.addSelectColumn(column);
        int count = 0;

        final Criteria matchBlockIdCriteria = new Criteria(new Column(ORG_ELEMENTS, "BLOCK_ID"), blockId, 0);

        selectQuery.setCriteria(matchBlockIdCriteria);

        final RelationalAPI relationalAPI = RelationalAPI.getInstance();

        DataSet dataSet = null;

        try (final Connection connection = relationalAPI.getConnection()) {
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            if (dataSet.next()) {
                count = (Integer) dataSet.getValue("KEY_COUNT");
            }
        } catch (SQLException | QueryConstructionException e) {
            throw new PersistenceException(e);
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
            } catch (SQLException e) {
                //ignore
            }
        }
        return count;
    }

    /**
     * Counts rows of the caller-named table whose ZOSB_ID matches the bucket's id. The name is
     * used both as the table and as the column qualifier, so the table must have a ZOSB_ID column.
     * Rows with a NULL ZOSB_ID cannot match the criterion, so counting that column loses nothing.
     */
    @Override
    public int countContainer(ZOSBucket bucket, String containerTableName) throws PersistenceException {
        SelectQuery selectQuery = new SelectQueryImpl(new Table(containerTableName));
        final Column column = new Column(containerTableName, "ZOSB_ID").count();
        column.setColumnAlias("KEY_COUNT");
        selectQuery.addSelectColumn(column);
        int count = 0;

        final Criteria matchBucketIdCriteria = new Criteria(new Column(containerTableName, "ZOSB_ID"), bucket.getId(), 0);

        selectQuery.setCriteria(matchBucketIdCriteria);

        final RelationalAPI relationalAPI = RelationalAPI.getInstance();

        DataSet dataSet = null;

        try (final Connection connection = relationalAPI.getConnection()) {
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            if (dataSet.next()) {
                count = (Integer) dataSet.getValue("KEY_COUNT");
            }
        } catch (SQLException | QueryConstructionException e) {
            throw new PersistenceException(e);
        } finally {
            try {
                if (dataSet != null) {
                    dataSet.close();
                }
            } catch (SQLException e) {
                //ignore
            }
        }
        return count;
    }

    /**
     * Collects each distinct block and partition pair of the bucket's element rows into a HashSet.
     * BIG_FILE and DELETED_AT are not filtered, so big-file rows and marked rows contribute their
     * blocks too. The set deduplicates by DfsBlockInfo's equals and hashCode, on top of the
     * DISTINCT in SQL.
     */
    @Override
    public HashSet<DfsBlockInfo> findBlockIdsForNormalFiles(ZOSBucket bucket) throws PersistenceException {
        HashSet<DfsBlockInfo> blocksAndPartitionList = new HashSet<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ORG_ELEMENTS));
        selectQuery.addSelectColumn(Column.getColumn(ORG_ELEMENTS, "BLOCK_ID"));
        selectQuery.addSelectColumn(Column.getColumn(ORG_ELEMENTS, "PARTITION_ID"));
        selectQuery.setDistinct(true);
        Criteria criteria = new Criteria(Column.getColumn(ORG_ELEMENTS, "ZOSB_ID"), bucket.getId(), 0);
        selectQuery.setCriteria(criteria);
        try (Connection connection = ((SlaveDataSource) BeanUtil.lookup(SLAVE_DATA_SOURCE_NAME)).getConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(RelationalAPI.getInstance().getSelectSQL(selectQuery));) {
            while (resultSet.next()) {
                String blockId = resultSet.getString("BLOCK_ID");
                int partitionId = resultSet.getInt("PARTITION_ID");
                blocksAndPartitionList.add(buildDfsBlockInfo(partitionId, blockId));
            }
        } catch (Exception e) {
            throw new PersistenceException(e);
        }
        return blocksAndPartitionList;
    }

    /**
     * Returns one page of EL_IDs of the bucket's trashed rows in a block, or null when the page is
     * empty. The array is sized by the DataObject's row count for ElementsTrash: startIndex 0,
     * range 500 and three matching rows give an array of length 3, filled in iteration order.
     */
    @Override
    public long[] findElementIdsInTrashForBlock(ZOSBucket bucket, String blockId, int startIndex, int range) throws PersistenceException {
        int index = 0;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ORG_ELEMENTS_TRASH));
        selectQuery.addSelectColumn(Column.getColumn(ORG_ELEMENTS_TRASH, "EL_ID"));
        Criteria criteria = new Criteria(Column.getColumn(ORG_ELEMENTS_TRASH, "ZOSB_ID"), bucket.getId(), 0);
        Criteria matchBlockCriteria = new Criteria(Column.getColumn(ORG_ELEMENTS_TRASH, "BLOCK_ID"), blockId, 0);
        selectQuery.setCriteria(criteria.and(matchBlockCriteria));
        Range dataRange = new Range(startIndex, range);
        selectQuery.setRange(dataRange);
        try {
            DataObject dataObject = DataAccess.get(selectQuery);
            if ((dataObject != null) && !(dataObject.isEmpty())) {
                long[] elementIds = new long[dataObject.size(ORG_ELEMENTS_TRASH)];
                Iterator<Row> iterator = dataObject.getRows(ORG_ELEMENTS_TRASH);
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    // index advances once per row and cannot pass the array length, because the
                    // array was sized to the same row count. Unboxing a null EL_ID would throw
                    // NullPointerException.
                    elementIds[index++] = (Long) row.get("EL_ID");
                }
                return elementIds;
            }
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
        return null;
    }

    /**
     * Deletes the bucket's ElementsTrash rows by EL_ID list, the same statement as
     * deleteAllElementsFromTrash.
     */
    @Override
    public void clearTrash(ZOSBucket bucket, long[] primaryKeys) throws PersistenceException {
        DeleteQuery deleteQuery = new DeleteQueryImpl(ORG_ELEMENTS_TRASH);
        Criteria criteria = (new Criteria(new Column(ORG_ELEMENTS_TRASH, "ZOSB_ID"),
                bucket.getId(), 0))
                .and(new Criteria(new Column(ORG_ELEMENTS_TRASH, "EL_ID"), primaryKeys, 8));
        deleteQuery.setCriteria(criteria);
        try {
            DataAccess.delete(deleteQuery);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Overload keyed by bucket rather than container: deletes the bucket's ZOSElements rows whose
     * EL_ID is in primaryKeys. It applies no container, DELETED_AT or mapping criteria and makes
     * no trash copy.
     */
    @Override
    public void deleteAllElements(ZOSBucket bucket, long[] primaryKeys) throws PersistenceException {
        DeleteQuery deleteQuery = new DeleteQueryImpl(ORG_ELEMENTS);
        deleteQuery.setCriteria(new Criteria(new Column(ORG_ELEMENTS, "ZOSB_ID"), bucket.getId(), 0)
                .and(new Criteria(Column.getColumn(ORG_ELEMENTS, "EL_ID"), primaryKeys, 8)));

        try {
            DataAccess.delete(deleteQuery);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }

    }

    /**
     * Returns the elements with the given names that have a live mapping in the container.
     * Criteria are set on the mapping table: bucket, container id, container name, names in
     * elementNameList, and DELETED_AT matched against 0. Element columns and the EL_ID join are
     * then added, and only the ZOSElements rows are converted. The bucket id comes from the
     * container. TTL is not set on the results, because buildElementFromRow does not read it and
     * the mapping TTL is not applied.
     */
    @Override
    public List<ZOSElement> findElements(ZOSBucket bucket, ZOSContainer container, List<String> elementNameList) throws PersistenceException {
        SelectQuery query = prepareSelectQueryForContainerElements();

        final Criteria matchBucketId = new Criteria(
                new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"),
                container.getBucketId(),
                0);
        final Criteria matchContainerId = new Criteria(
                new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"),
                container.getContainerId(),
                0);
        final Criteria matchContainerName = new Criteria(
                new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"),
                container.getContainerName(),
                0, false);
        final Criteria matchElementName = new Criteria(
                new Column(ORG_CONTAINER_ELEMENTS, "ELEMENT_NAME"),
                elementNameList.toArray(),
                8);
        final Criteria matchDeletedAt = new Criteria(new Column(ORG_CONTAINER_ELEMENTS,
                "DELETED_AT"), 0, 0);

        final Criteria finalCriteria =
                matchBucketId
                        .and(matchContainerId)
                        .and(matchContainerName)
                        .and(matchElementName)
                        .and(matchDeletedAt);

        query.setCriteria(finalCriteria);

        // prepareSelectQuery appends columns to the query it receives and returns that same
        // object, so the criteria set just above stay in effect.
        query = prepareSelectQuery(query);

        query.addJoin(new Join(Table.getTable(ORG_CONTAINER_ELEMENTS), Table.getTable(ORG_ELEMENTS),
                new String[]{"EL_ID"}, new String[]{"EL_ID"}, 2));

        List<ZOSElement> elementsList = new ArrayList<>();

        try {
            DataObject dataObject = DataAccess.get(query);
            if ((dataObject != null) && !(dataObject.isEmpty())) {
                Iterator<Row> iterator = dataObject.getRows(ORG_ELEMENTS);
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    ZOSElement element = buildElementFromRow(row);
                    elementsList.add(element);
                }
            }
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
        return elementsList;
    }

    /**
     * Counts mappings of the container name and bucket whose EL_ID is in primaryKeys, across every
     * container id with that name. deleteMappings filters with the same three criteria, so this
     * count is the number of rows it can remove. With a count of 2500 and a limit of 1000, at
     * least three deleteMappings calls are needed.
     */
    @Override
    public int countMappings(ZOSContainer container, long[] primaryKeys) throws PersistenceException {
        SelectQuery selectQuery = new SelectQueryImpl(new Table(ORG_CONTAINER_ELEMENTS));
        final Column column = new Column(ORG_CONTAINER_ELEMENTS, "ZCE_ID").count();
        column.setColumnAlias("COUNT");
        selectQuery.addSelectColumn(column);
        int count = 0;

        final Criteria bucketIdMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"), container.getBucketId(), 0);
        final Criteria containerNameMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"), container.getContainerName(), 0);
        final Criteria elementIdMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "EL_ID"), primaryKeys, 8);
        selectQuery.setCriteria(bucketIdMatches.and(containerNameMatches).and(elementIdMatches));

        final RelationalAPI relationalAPI = RelationalAPI.getInstance();

        DataSet dataSet = null;
        try (final Connection connection = relationalAPI.getConnection()) {
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            if (dataSet.next()) {
                count = (Integer) dataSet.getValue("COUNT");
            }
        } catch (SQLException | QueryConstructionException e) {
            throw new PersistenceException(e);
        } finally {
            if (dataSet != null) {
                try {
                    dataSet.close();
                } catch (SQLException e) {
                    LOG.log(Level.WARNING, "error releasing resource because ", e);
                }
            }
        }
        return count;
    }

    /**
     * Deletes mappings with the same three criteria as countMappings, at most limit rows per call
     * through setLimit, so clearing more rows than limit takes further calls.
     */
    @Override
    public void deleteMappings(ZOSContainer container, long[] primaryKeys, int limit) throws PersistenceException {
        DeleteQuery deleteQuery = new DeleteQueryImpl(ORG_CONTAINER_ELEMENTS);
        Criteria bucketIdMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"), container.getBucketId(), 0);
        Criteria elementIdMatches = new Criteria(Column.getColumn(ORG_CONTAINER_ELEMENTS, "EL_ID"), primaryKeys, 8);
        Criteria containerNameMatches = new Criteria(Column.getColumn(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"),
                container.getContainerName(), 0);

        deleteQuery.setCriteria(bucketIdMatches.and(containerNameMatches).and(elementIdMatches));
        deleteQuery.setLimit(limit);
        try {
            DataAccess.delete(deleteQuery);
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

	/**
	 * Counts the bucket's element rows whose TTL passes the comparator-5 check against 0 and the
	 * comparator-7 check against expiredAsOf. findExpiredElementsInBucket uses the same criteria,
	 * so this count tells how many ids it can return. TTL is read from the element row here, not
	 * from mappings.
	 */
	@Override
	public int findExpiredElementsCountInBucket(long bucketId, long expiredAsOf) throws PersistenceException {
		SelectQuery selectQuery = new SelectQueryImpl(new Table(ORG_ELEMENTS));
        final Column column = new Column(ORG_ELEMENTS, "EL_ID").count();
        column.setColumnAlias("COUNT");
        selectQuery.addSelectColumn(column);
        int count = 0;

        final Criteria bucketIdMatchesCriteria = new Criteria(new Column(ORG_ELEMENTS, "ZOSB_ID"), bucketId, 0);
        final Criteria expirationCriteriaMatches = new Criteria(Column.getColumn(ORG_ELEMENTS, "TTL"), expiredAsOf, 7);
        final Criteria expirationGreaterThanZero = new Criteria(Column.getColumn(ORG_ELEMENTS, "TTL"), 0, 5);

        selectQuery.setCriteria(bucketIdMatchesCriteria.and(expirationGreaterThanZero).and(expirationCriteriaMatches));
        final RelationalAPI relationalAPI = RelationalAPI.getInstance();

        DataSet dataSet = null;

        try (final Connection connection = relationalAPI.getConnection()) {
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            if (dataSet.next()) {
                count = (Integer) dataSet.getValue("COUNT");
            }
        } catch (SQLException | QueryConstructionException e) {
            throw new PersistenceException(e);
        } finally {
            if (dataSet != null) {
                try {
                    dataSet.close();
                } catch (SQLException e) {
                    LOG.log(Level.WARNING, "error releasing resource because ", e);
                }
            }
        }
        return count;
	}

	/**
	 * Counts element rows of the container name and bucket that pass the comparator-6 DELETED_AT
	 * check, using COUNT on EL_ID aliased COUNT_ALIAS_NAME. Connection and DataSet are both
	 * try-with-resources, so even on failure the DataSet closes first and the connection after it.
	 */
	@Override
	public int countElementsInContainer(ZOSContainer container) throws PersistenceException {
        int count = 0;
        SelectQuery selectQuery = new SelectQueryImpl(new Table(ORG_ELEMENTS));
        final Column column = new Column(ORG_ELEMENTS, "EL_ID").count();
        column.setColumnAlias(COUNT_ALIAS_NAME);
        selectQuery.addSelectColumn(column);

        Criteria containerNameMatches = new Criteria(new Column(ORG_ELEMENTS, "CONTAINER_NAME"), container.getContainerName(), 0, false);
        Criteria bucketIdMatches = new Criteria(new Column(ORG_ELEMENTS, "ZOSB_ID"), container.getBucketId(), 0, false);
        Criteria elementNotMarkedAsDeleted = new Criteria(new Column(ORG_ELEMENTS, "DELETED_AT"), 0, 6);
        final Criteria criteria = containerNameMatches.and(bucketIdMatches).and(elementNotMarkedAsDeleted);
        selectQuery.setCriteria(criteria);
        final RelationalAPI relationalAPI = RelationalAPI.getInstance();

        try (final Connection connection = relationalAPI.getConnection();
             final DataSet dataSet = relationalAPI.executeQuery(selectQuery, connection)) {
            if (dataSet.next()) {
                count = (Integer) dataSet.getValue(COUNT_ALIAS_NAME);
            }
        }catch (SQLException | QueryConstructionException e){
            throw new PersistenceException(e);
        }
        return count;
    }

	/**
	 * Pages through element ids of the container name and bucket that pass the comparator-6
	 * DELETED_AT check, returning null for an empty page. With 2500 rows and limit 1000, offsets
	 * 0, 1000 and 2000 return 1000, 1000 and 500 ids, and offset 3000 returns null. This holds as
	 * long as the database keeps the same order between calls, since no sort column is set.
	 */
	@Override
	public long[] findElementsBatch(ZOSContainer container, int offset, int limit) throws PersistenceException {
        int index = 0;
        SelectQuery selectQuery = new SelectQueryImpl(new Table(ORG_ELEMENTS));
        selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "EL_ID"));

        Criteria containerNameMatches = new Criteria(
                new Column(ORG_ELEMENTS, "CONTAINER_NAME"), container.getContainerName(), 0, false);
        Criteria bucketIdMatches = new Criteria(
                new Column(ORG_ELEMENTS, "ZOSB_ID"), container.getBucketId(), 0, false);
        Criteria elementNotMarkedAsDeleted = new Criteria(
                new Column(ORG_ELEMENTS, "DELETED_AT"), 0, 6);

        Criteria criteria = containerNameMatches.and(bucketIdMatches).and(elementNotMarkedAsDeleted);
        selectQuery.setCriteria(criteria);
        Range dataRange = new Range(offset, limit);
        selectQuery.setRange(dataRange);
        try {
            DataObject dataObject = DataAccess.get(selectQuery);
            if ((dataObject != null) && !(dataObject.isEmpty())) {
                long[] elementsId = new long[dataObject.size(ORG_ELEMENTS)];
                Iterator<Row> iterator = dataObject.getRows(ORG_ELEMENTS);
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    elementsId[index++] = (Long) row.get("EL_ID");
                }
                return elementsId;
            }
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
        return null;
    }

	/**
	 * Sets CONTAINER_NAME on every mapping whose EL_ID is in primaryKeys. That is the only
	 * criterion, so mappings with those ids in any bucket and container are renamed.
	 * renameContainerInElementsTable changes the element rows in a separate call.
	 */
	@Override
	public void renameContainerInContainerElementsTable(long[] primaryKeys,String renameTo) throws PersistenceException {
		UpdateQuery updateQuery = new UpdateQueryImpl(ORG_CONTAINER_ELEMENTS);
		updateQuery.setUpdateColumn("CONTAINER_NAME", renameTo);
		Criteria elementIdMatches = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "EL_ID"), primaryKeys, 8);
		updateQuery.setCriteria(elementIdMatches);
		try {
			DataAccess.update(updateQuery);
		} catch (DataAccessException e) {
			throw new PersistenceException(e);
		}
	}

	/**
	 * Sets CONTAINER_NAME and UPDATED_AT on ZOSElements rows whose EL_ID is in primaryKeys.
	 * UPDATED_AT comes from the caller, unlike renameElementsInElementsTable, which reads the
	 * clock, so one value can be applied to every batch of a rename.
	 */
	@Override
	public void renameContainerInElementsTable(long[] primaryKeys,String renameTo, long updatedAt) throws PersistenceException {
		UpdateQuery updateQuery = new UpdateQueryImpl(ORG_ELEMENTS);
		updateQuery.setUpdateColumn("CONTAINER_NAME", renameTo);
        updateQuery.setUpdateColumn("UPDATED_AT", updatedAt);
		Criteria elementIdMatches = new Criteria(new Column(ORG_ELEMENTS, "EL_ID"), primaryKeys, 8);
		updateQuery.setCriteria(elementIdMatches);
		try {
			DataAccess.update(updateQuery);
		} catch (DataAccessException e) {
			throw new PersistenceException(e);
		}
	}

	/**
	 * Returns up to limit ids of the bucket's element rows whose TTL passes the same two checks as
	 * findExpiredElementsCountInBucket. The criteria are joined in a different order, but all by
	 * and, so the selection is the same. It returns null when nothing matches, and without a sort
	 * column the database chooses which rows form the batch.
	 */
	@Override
	public long[] findExpiredElementsInBucket(long bucketId, long expiredAsOf, int limit) throws PersistenceException {
		int index = 0;
        SelectQuery selectQuery = new SelectQueryImpl(new Table(ORG_ELEMENTS));
        selectQuery.addSelectColumn(Column.getColumn(ORG_ELEMENTS, "EL_ID"));
        final Criteria bucketIdMatchesCriteria = new Criteria(new Column(ORG_ELEMENTS, "ZOSB_ID"), bucketId, 0);
        final Criteria expirationCriteriaMatches = new Criteria(Column.getColumn(ORG_ELEMENTS, "TTL"), expiredAsOf, 7);
        final Criteria expirationGreaterThanZero = new Criteria(Column.getColumn(ORG_ELEMENTS, "TTL"), 0, 5);

        selectQuery.setCriteria(bucketIdMatchesCriteria.and(expirationCriteriaMatches).and(expirationGreaterThanZero));
        final Range dataRange = new Range(0, limit);
        selectQuery.setRange(dataRange);
        try {
            DataObject dataObject = DataAccess.get(selectQuery);
            if ((dataObject != null) && !(dataObject.isEmpty())) {
                long[] elementIds = new long[dataObject.size(ORG_ELEMENTS)];
                Iterator<Row> iterator = dataObject.getRows(ORG_ELEMENTS);
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    elementIds[index++] = (Long) row.get("EL_ID");
                }
                return elementIds;
            }
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
        return null;
    }

    /**
     * Counts mappings whose EL_ID is in primaryKeys in any bucket or container; a result of 0
     * means no mapping row refers to any of these element ids.
     */
    @Override
    public int countMappingsForElementIds(long[] primaryKeys) throws PersistenceException {
        SelectQuery selectQuery = new SelectQueryImpl(new Table(ORG_CONTAINER_ELEMENTS));
        final Column column = new Column(ORG_CONTAINER_ELEMENTS, "ZCE_ID").count();
        column.setColumnAlias("COUNT");
        selectQuery.addSelectColumn(column);
        int count = 0;

        final Criteria elementIdMatches = new Criteria(
                new Column(ORG_CONTAINER_ELEMENTS, "EL_ID"),
                primaryKeys,
                8);
        selectQuery.setCriteria(elementIdMatches);

        final RelationalAPI relationalAPI = RelationalAPI.getInstance();

        DataSet dataSet = null;
        try (final Connection connection = relationalAPI.getConnection()) {
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            if (dataSet.next()) {
                count = (Integer) dataSet.getValue("COUNT");
            }
        } catch (SQLException | QueryConstructionException e) {
            throw new PersistenceException(e);
        } finally {
            if (dataSet != null) {
                try {
                    dataSet.close();
                } catch (SQLException e) {
                    LOG.log(Level.WARNING, "error releasing resource because ", e);
                }
            }
        }
        return count;
    }

    /**
     * Returns up to limit mappings whose EL_ID is in primaryKeys, with all mapping columns
     * including DELETED_AT and TTL, or null when none match. Like getContainerElements, it calls
     * toString() on both name columns, so a null name throws NullPointerException.
     */
    @Override
    public List<ZOSContainerElement> fetchMappingsForElementIds(long[] primaryKeys, int limit) throws PersistenceException {
        List<ZOSContainerElement> containerElementList = null;
        SelectQuery query = new SelectQueryImpl(new Table(ORG_CONTAINER_ELEMENTS));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ZCE_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "EL_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ELEMENT_NAME"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "DELETED_AT"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "TTL"));

        final Criteria matchElementId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "EL_ID"),
                primaryKeys,
                8);

        query.setCriteria(matchElementId);
        final Range range = new Range(0, limit);
        query.setRange(range);

        try {
            DataObject dataObject = DataAccess.get(query);
            if (dataObject != null && !dataObject.isEmpty()) {
                containerElementList = new ArrayList<>();
                Iterator<Row> iterator = dataObject.getRows(ORG_CONTAINER_ELEMENTS);

                while (iterator.hasNext()) {
                    Row row = iterator.next();

                    ZOSContainerElement containerElement = new ZOSContainerElement();
                    containerElement.setZceId((Long) row.get("ZCE_ID"));
                    containerElement.setContainerId((Long) row.get("CONTAINER_ID"));
                    containerElement.setElementId((Long) row.get("EL_ID"));
                    containerElement.setBucketId((Long) row.get("ZOSB_ID"));
                    containerElement.setElementName(row.get("ELEMENT_NAME").toString());
                    containerElement.setContainerName(row.get("CONTAINER_NAME").toString());
                    containerElement.setDeletedAt((Long) row.get("DELETED_AT"));
                    containerElement.setTtl((Long) row.get("TTL"));
                    containerElementList.add(containerElement);
                }
            }
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
        return containerElementList;
    }

    /**
     * Writes ttlInSeconds into the TTL column of the mapping with this ZCE_ID only; the passed
     * object keeps its old getTtl() value. getElement and getElements then prefer a non-zero
     * stored value over the element row's TTL.
     */
    @Override
    public void updateTTL(ZOSContainerElement containerElement, long ttlInSeconds) throws PersistenceException {
        UpdateQuery query = new UpdateQueryImpl(ORG_CONTAINER_ELEMENTS);
        query.setUpdateColumn("TTL", ttlInSeconds);
        final Criteria matchZceId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ZCE_ID"), containerElement.getZceId(), 0);
        query.setCriteria(matchZceId);
        try {
            DataAccess.update(query);
            // The Supplier form of Logger.info builds the message only when INFO is loggable.
            LOG.info(() -> String.format("%s's ttl[%d] updated successfully", containerElement.toString(), ttlInSeconds));
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Returns elements with a live mapping in the container (bucket id, container id, DELETED_AT
     * matched against 0) whose mapping ELEMENT_NAME either matches a prefix in prefixList through
     * comparator 10 or is one of elementsKeyList. If both lists are empty, no name criterion is
     * added and the element of every live mapping is returned. Container name is not filtered,
     * unlike getElements, and TTL is not set on the results.
     */
    @Override
    public List<ZOSElement> findAllByPrefixAndElementNames(ZOSContainer container, List<String> prefixList, List<String> elementsKeyList)
            throws PersistenceException {
        SelectQuery query = new SelectQueryImpl(new Table(ORG_CONTAINER_ELEMENTS));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ZCE_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "EL_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ELEMENT_NAME"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "DELETED_AT"));
        query.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "TTL"));

        Criteria matchBucketId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"), container.getBucketId(), 0);
        Criteria matchContainerId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"), container.getContainerId(), 0);
        Criteria matchDeletedAt = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "DELETED_AT"), 0, 0);
        // Base criteria every returned element must meet. The name criteria below are joined to it
        // with and before the single setCriteria call.
        Criteria criteria = matchBucketId.and(matchContainerId).and(matchDeletedAt);

        query = prepareSelectQuery(query);
        query.addJoin(new Join(Table.getTable(ORG_CONTAINER_ELEMENTS), Table.getTable(ORG_ELEMENTS),
                new String[]{"EL_ID"}, new String[]{"EL_ID"}, 2));

        Criteria prefixCriteria = null;
        if (!prefixList.isEmpty()) {

            // Prefix criteria are chained with or, so a name qualifies if it matches any one of
            // them. Each prefix passes through QueryUtils.escapeSpecialCharacters before use.
            for (String prefix : prefixList) {
                prefix = QueryUtils.escapeSpecialCharacters(prefix);
                if (prefixCriteria == null) {
                    prefixCriteria = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ELEMENT_NAME"), prefix,
                            10);
                } else {
                    prefixCriteria = prefixCriteria.or(
                            new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ELEMENT_NAME"), prefix, 10));
                }
            }
        }

        Criteria elementKeyCriteria = null;
        if (!elementsKeyList.isEmpty()) {
            // All exact names go into one criterion, as an array with comparator 8.
            elementKeyCriteria = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ELEMENT_NAME"), elementsKeyList.toArray(), 8);
        }

        // Example: prefixes a/ and b/ with key c.txt give base and (a/ or b/ or c.txt); prefixes
        // alone give base and (a/ or b/); keys alone give base and c.txt; both lists empty leave
        // the base criteria alone.
        if (prefixCriteria != null && elementKeyCriteria != null) {
            criteria = criteria.and(prefixCriteria.or(elementKeyCriteria));
        } else if (prefixCriteria != null) {
            criteria = criteria.and(prefixCriteria);
        } else if (elementKeyCriteria != null) {
            criteria = criteria.and(elementKeyCriteria);
        }

        query.setCriteria(criteria);

        List<ZOSElement> elements = new ArrayList<>();
        try {
            DataObject dataObject = DataAccess.get(query);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator<Row> zosElementsIterator = dataObject.getRows(ORG_ELEMENTS);
                Iterator<Row> zosContainerElementsIterator = dataObject.getRows(ORG_CONTAINER_ELEMENTS);

                while (zosElementsIterator.hasNext() && zosContainerElementsIterator.hasNext()) {
                    // Only ZOSElements rows are converted here; the mapping TTL is selected but
                    // not applied, unlike in getElement.
                    Row row = zosElementsIterator.next();
                    ZOSElement element = buildElementFromRow(row);
                    elements.add(element);
                }
            }
        } catch (DataAccessException e) {
            throw new PersistenceException(e);
        }

        return elements;
    }


}
