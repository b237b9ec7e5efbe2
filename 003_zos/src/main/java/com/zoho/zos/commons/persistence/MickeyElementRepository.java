/*
 * Stores and reads object-storage metadata in two tables: ZOSElements holds one row per element,
 * and ZOSContainerElements holds the rows that link a container to an element. Single-row writes
 * and reads use DataAccess, and buildElementFromRow turns joined rows back into ZOSElement
 * objects. Removal has three forms: a soft delete that stamps DELETED_AT, a copy into the
 * ElementsTrash and ContainerElementsTrash tables through INSERT ... SELECT, and a hard delete. An
 * isLatest or removeAll flag widens a container-element action from one container id to every
 * container with the same name in the bucket, and then also applies it to ZOSElements. The
 * underscore-prefixed finders and counters read the trash and expiry data through a
 * SlaveDataSource connection, in batches or grouped.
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
import com.zoho.dfs.commons.collect.Tuple;
import com.zoho.zos.commons.CompressionType;
import com.zoho.zos.commons.entity.DBVendor;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.entity.element.ElementRepository;
import com.zoho.zos.commons.entity.element.ZOSContainerElement;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.commons.entity.object.EncryptionType;
import com.zoho.zos.commons.exceptions.PersistenceException;
import com.zoho.zos.sdk.schema.Tables;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class MickeyElementRepository implements ElementRepository
{
	/**
	 * Shared by every method; getElement and getElements log the full query, the data object and
	 * each row at info level.
	 */
	private static final Logger LOG  = Logger.getLogger(MickeyElementRepository.class.getName());
	
	/**
	 * Table of element metadata rows. Its rows are matched by container name and bucket id, never
	 * by container id.
	 */
	private static final String ORG_ELEMENTS = "ZOSElements";
	
	/**
	 * Table linking a container id to an element id. ZCE_ID is its per-row key.
	 */
	private static final String ORG_CONTAINER_ELEMENTS = "ZOSContainerElements";
	
	/**
	 * Resolved once at class load from the "sas.dbserver.name" setting. It is used only to qualify
	 * the trash-table column lists in the two copy-to-trash helpers.
	 */
	private static final DBVendor DB_VENDOR = DBVendor.lookup(Configuration.getString("sas.dbserver.name"));

	/**
	 * Inserts one ZOSElement row from every field of the element, including CREATED_AT. The
	 * encryption type and compression type must be non-null, because their codes are read through
	 * getType() and id().
	 */
	@Override
	public void addElement(ZOSElement element) throws PersistenceException 
	{
		DataObject dO = new WritableDataObject();
		Row row = new Row(ORG_ELEMENTS);
        row.set("EL_ID", element.getElementId());
        row.set("ZOSB_ID", element.getBucketId());
      
        row.set("CONTAINER_NAME",element.getContainerName());
        row.set("ELEMENT_NAME",element.getElementName());
        row.set("RESOURCE_ID",element.getResourceId());
        row.set("VERSION_ID", element.getVersionId());
        row.set("BLOCK_ID",element.getBlockId());
        row.set("OWNER",element.getOwner());
        row.set("ENCRYPTED",element.isEncrypted());
        row.set("ENCRYPTION_TYPE", element.getEncryptionType().getType());
        row.set("CONTENT_TYPE",element.getContentType());
        row.set("SIZE",element.getSize());
        row.set("CHECKSUM",element.getChecksum());
        row.set("COMPRESSED",element.isCompressed());
        row.set("COMPRESSION_TYPE", element.getCompressionType().id());
        row.set("COMPRESSED_LENGTH",element.getCompressedLength());
        row.set("TTL",element.getTtl());
        row.set("CREATED_AT",element.getCreatedAt());
        row.set("UPDATED_AT",element.getUpdatedAt());
        row.set("DELETED_AT", element.getDeletedAt());
        
        try
		{
			// The row is added to a fresh WritableDataObject, so DataAccess.add writes exactly
			// this one row. A DataAccessException is rethrown wrapped in PersistenceException, and
			// the element is then left unchanged.
			dO.addRow(row);
			DataAccess.add(dO);
		}
		catch(DataAccessException ex)
		{
			throw new PersistenceException(ex);
		}
		
		// EL_ID is read back from the row after the add and written onto the element. This way the
		// caller holds whatever id the row carries once it is stored.
		long obId = (long) row.get("EL_ID");
		element.setElementId(obId);
	
		LOG.info(element.toString()+" created successfully");
		
	}

	/**
	 * Overwrites the stored element row selected by EL_ID. EL_ID and CREATED_AT are not in the
	 * update set, so neither can change here. If no row has that id, the update touches nothing
	 * and no error is raised by this code.
	 */
	@Override
	public void updateElement(ZOSElement element) throws PersistenceException 
	{	
		UpdateQuery query = new UpdateQueryImpl(ORG_ELEMENTS);
		query.setUpdateColumn("ZOSB_ID", element.getBucketId());
		query.setUpdateColumn("CONTAINER_NAME",element.getContainerName());
		query.setUpdateColumn("ELEMENT_NAME",element.getElementName());
		query.setUpdateColumn("RESOURCE_ID",element.getResourceId());
		query.setUpdateColumn("VERSION_ID",element.getVersionId());
		query.setUpdateColumn("BLOCK_ID",element.getBlockId());
		query.setUpdateColumn("OWNER",element.getOwner());
		query.setUpdateColumn("ENCRYPTED",element.isEncrypted());
		query.setUpdateColumn("ENCRYPTION_TYPE",element.getEncryptionType().getType());
		query.setUpdateColumn("CONTENT_TYPE",element.getContentType());
		query.setUpdateColumn("SIZE",element.getSize());
		query.setUpdateColumn("CHECKSUM",element.getChecksum());
		query.setUpdateColumn("COMPRESSED",element.isCompressed());
		query.setUpdateColumn("COMPRESSION_TYPE", element.getCompressionType().id());
		query.setUpdateColumn("COMPRESSED_LENGTH",element.getCompressedLength());
		query.setUpdateColumn("TTL",element.getTtl());
		query.setUpdateColumn("UPDATED_AT",element.getUpdatedAt());
		query.setUpdateColumn("DELETED_AT",element.getDeletedAt());
		
		// The element id is the only filter. Every other column of the matched row is replaced
		// with the element's current values.
		Criteria c = new Criteria(new Column(ORG_ELEMENTS,"EL_ID"),element.getElementId(),0);
		query.setCriteria(c);
		
		try 
		{
			DataAccess.update(query);
			LOG.info(element.toString()+" updated successfully.");
		}
		catch (DataAccessException ex)
		{
			throw new PersistenceException(ex);
		}
	}

	/**
	 * Finds one live element by name inside a container. It selects ZOSContainerElements rows
	 * matching bucket id, container id, element name, container name and the DELETED_AT criterion
	 * with value 0. It joins them to ZOSElements on EL_ID and builds the result from the joined
	 * ZOSElements rows.
	 */
	@Override
	public ZOSElement getElement(ZOSContainer zosContainer, String elementName) throws PersistenceException 
	{
		SelectQuery selectQuery = new SelectQueryImpl(new Table(ORG_CONTAINER_ELEMENTS));
		selectQuery.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ZCE_ID"));
		selectQuery.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "EL_ID"));
		selectQuery.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"));
		selectQuery.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ELEMENT_NAME"));
		selectQuery.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"));
		selectQuery.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "DELETED_AT"));	
		
		Criteria bId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"), zosContainer.getBucketId(), 0);
		Criteria cId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"), zosContainer.getContainerId(), 0);
		Criteria eName = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ELEMENT_NAME"), elementName, 0);
		Criteria ctrName = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"), zosContainer.getContainerName(), 0);
		// The DELETED_AT criterion compares against 0 with comparator code 0, the same code used
		// for the id and name filters here.
		Criteria dAt = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "DELETED_AT"), 0, 0);
		
		Criteria c = bId.and(cId).and(eName).and(ctrName).and(dAt);
		
		selectQuery.setCriteria(c);
		
		// The ZOSElements columns are added after the criteria are set. They only widen the select
		// list, and the join added below is what lets them be filled.
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "EL_ID"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "ZOSB_ID"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "CONTAINER_NAME"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "ELEMENT_NAME"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "RESOURCE_ID"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "VERSION_ID"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "BLOCK_ID"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "OWNER"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "ENCRYPTED"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "ENCRYPTION_TYPE"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "CONTENT_TYPE"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "SIZE"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "CHECKSUM"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "COMPRESSED"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "COMPRESSION_TYPE"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "COMPRESSED_LENGTH"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "TTL"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "CREATED_AT"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "UPDATED_AT"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "DELETED_AT"));
		
		// Joins on the EL_ID column of both tables, using join type code 2.
		selectQuery.addJoin(new Join(Table.getTable(ORG_CONTAINER_ELEMENTS), Table.getTable(ORG_ELEMENTS),  new String[] {"EL_ID"}, new String[] {"EL_ID"}, 2));
		
		// Stays null when nothing matches, so callers get null rather than an exception for a
		// missing element.
		ZOSElement element = null;
		try 
		{
			LOG.info("query "+selectQuery);
			DataObject obj = DataAccess.get(selectQuery);
			LOG.info("data obj"+obj);
			if(obj != null && !obj.isEmpty())
			{
				// Only the ZOSElements rows of the result are walked. If several match, each one
				// overwrites element, and the last row returned wins.
				Iterator<Row> itr1 = obj.getRows(ORG_ELEMENTS);
				while (itr1.hasNext())
				{
						Row rs1 = itr1.next();
					
						LOG.info("row "+rs1);
					
						element = buildElementFromRow(rs1);
					
				}
			}
		}
		catch (DataAccessException ex)
		{
			throw new PersistenceException(ex);
		}
		
		return element;
	}

	/**
	 * Same join and filters as getElement without the element-name filter, so it returns every
	 * live element of the container.
	 */
	@Override
	public List<ZOSElement> getElements(ZOSContainer zosContainer) throws PersistenceException 
	{	
		SelectQuery selectQuery = new SelectQueryImpl(new Table(ORG_CONTAINER_ELEMENTS));
		selectQuery.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ZCE_ID"));
		// ZOSElements.ZOSB_ID is listed here and again further down. Both entries name the same
		// column of the joined table.
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "ZOSB_ID"));
		selectQuery.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "EL_ID"));
		selectQuery.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"));
		selectQuery.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ELEMENT_NAME"));
		selectQuery.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"));
		selectQuery.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "DELETED_AT"));
		
		Criteria bId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"), zosContainer.getBucketId(), 0);
		Criteria cId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"), zosContainer.getContainerId(), 0);
		Criteria ctrName = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"), zosContainer.getContainerName(), 0);
		Criteria dAt = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "DELETED_AT"), 0, 0);
		
		Criteria c = bId.and(cId).and(ctrName).and(dAt);
		
		selectQuery.setCriteria(c);
		
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "EL_ID"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "ZOSB_ID"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "CONTAINER_NAME"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "ELEMENT_NAME"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "RESOURCE_ID"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "VERSION_ID"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "BLOCK_ID"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "OWNER"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "ENCRYPTED"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "ENCRYPTION_TYPE"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "CONTENT_TYPE"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "SIZE"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "CHECKSUM"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "COMPRESSED"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "COMPRESSION_TYPE"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "COMPRESSED_LENGTH"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "TTL"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "CREATED_AT"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "UPDATED_AT"));
		selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "DELETED_AT"));
		
		selectQuery.addJoin(new Join(Table.getTable(ORG_CONTAINER_ELEMENTS), Table.getTable(ORG_ELEMENTS),  new String[] {"EL_ID"}, new String[] {"EL_ID"}, 2));
		
		// Stays null when the query finds nothing, so callers must handle null as well as a list.
		List<ZOSElement> eList = null;
		try 
		{
			LOG.info("query "+selectQuery);
			DataObject obj = DataAccess.get(selectQuery);
			LOG.info("data obj"+obj);
			if(obj != null && !obj.isEmpty())
			{
				eList = new ArrayList<ZOSElement>();
				Iterator<Row> itr1 = obj.getRows(ORG_ELEMENTS);
				while (itr1.hasNext())
				{
					Row rs1 = itr1.next();
					LOG.info("row "+rs1);
					
					ZOSElement element = buildElementFromRow(rs1);
					eList.add(element);
				}
			}
		}
		catch (DataAccessException ex)
		{
			throw new PersistenceException(ex);
		}
		
		return eList;
	}	
	
	/**
	 * Maps one ZOSElements row to a new ZOSElement. Columns other than the two nullable ones below
	 * are cast straight to long or boolean, so a null in them would fail when unboxed.
	 */
	private ZOSElement buildElementFromRow(Row row)
	{
		ZOSElement element = new ZOSElement();
		element.setElementId((long)row.get("EL_ID"));
		element.setBucketId((long)row.get("ZOSB_ID"));
		element.setContainerName((String)row.get("CONTAINER_NAME"));
		element.setElementName((String)row.get("ELEMENT_NAME"));
		element.setResourceId((String)row.get("RESOURCE_ID"));
		element.setVersionId((String)row.get("VERSION_ID"));
		element.setBlockId((String)row.get("BLOCK_ID"));
		element.setOwner((long)row.get("OWNER"));
		
		boolean encrypted = (boolean) row.get("ENCRYPTED");
		element.setEncrypted(encrypted);
		
		// The encryption type is read only when ENCRYPTED is true. An unencrypted row leaves the
		// element's encryption type at whatever ZOSElement starts with.
		if(encrypted)
		{
			int et = (int) row.get("ENCRYPTION_TYPE");
			EncryptionType encryType = EncryptionType.getEncryptionType(et);
			element.setEncryptionType(encryType);
		}
		
		
		element.setContentType((String)row.get("CONTENT_TYPE"));
		element.setSize((long)row.get("SIZE"));
		element.setChecksum((String)row.get("CHECKSUM"));
		
		element.setCompressed((boolean)row.get("COMPRESSED"));
		// A null COMPRESSION_TYPE becomes CompressionType.NONE and a null COMPRESSED_LENGTH
		// becomes 0. For example, a row with both columns null yields NONE and 0.
		element.setCompressionType(row.get("COMPRESSION_TYPE") != null ? CompressionType.from((int) row.get("COMPRESSION_TYPE")) : CompressionType.NONE);
		element.setCompressedLength(row.get("COMPRESSED_LENGTH") != null ? (long)row.get("COMPRESSED_LENGTH") : 0);
		
		element.setTtl((long)row.get("TTL"));
		element.setCreatedAt((long)row.get("CREATED_AT"));
		element.setUpdatedAt((long)row.get("UPDATED_AT"));
		element.setDeletedAt((long)row.get("DELETED_AT"));
		
		return element;
	}
	
	/**
	 * Soft-deletes all ZOSElements rows of a container name in a bucket by stamping the
	 * container's own deletedAt. It is called only from removeAllContainerElements when isLatest
	 * is true.
	 */
	private void removeAllElements(ZOSContainer zosContainer) throws PersistenceException 
	{
		UpdateQuery query = new UpdateQueryImpl(ORG_ELEMENTS);
		query.setUpdateColumn("DELETED_AT",zosContainer.getDeletedAt());
		
		Criteria cName = new Criteria(new Column(ORG_ELEMENTS,"CONTAINER_NAME"),zosContainer.getContainerName(),0);
		Criteria bId = new Criteria(new Column(ORG_ELEMENTS,"ZOSB_ID"),zosContainer.getBucketId(),0);
		// Only rows that pass the DELETED_AT criterion (comparator code 6 against 0) are stamped.
		Criteria dAt = new Criteria(new Column(ORG_ELEMENTS, "DELETED_AT"), 0, 6);

		Criteria c = cName.and(bId).and(dAt);

		query.setCriteria(c);

		try
		{
			DataAccess.update(query);
		}
		catch (DataAccessException e)
		{
			throw new PersistenceException(e);
		}

	}
	 
	/**
	 * Inserts one link row into ZOSContainerElements, then copies the row's ZCE_ID onto the
	 * containerElement. The copy happens only after the add succeeds; on failure a
	 * PersistenceException is thrown and the object is not modified.
	 */
	@Override
	public void addContainerElement(ZOSContainerElement containerElement) throws PersistenceException 
	{
		DataObject dO = new WritableDataObject();
		Row row = new Row(ORG_CONTAINER_ELEMENTS);
		row.set("CONTAINER_ID", containerElement.getContainerId());
		row.set("EL_ID", containerElement.getElementId());
		row.set("ZOSB_ID", containerElement.getBucketId());
		row.set("ELEMENT_NAME", containerElement.getElementName());
		row.set("CONTAINER_NAME", containerElement.getContainerName());
		row.set("DELETED_AT", containerElement.getDeletedAt());
		
		try
		{
			dO.addRow(row);
			DataAccess.add(dO);
		}
		catch(DataAccessException ex)
		{
			throw new PersistenceException(ex);
		}
		
		long zceId = (long) row.get("ZCE_ID");
		containerElement.setZceId(zceId);
	
		LOG.info(containerElement.toString()+" created successfully");
	}

	/**
	 * Soft-deletes link rows for one element name by stamping DELETED_AT with the current time.
	 * For example, with removeAll false and container id 12, only container 12's rows change. With
	 * removeAll true, the container-id filter is left off, so rows of every container with the
	 * same name in bucket 5 change. The matching ZOSElements row is then also soft-deleted.
	 */
	@Override
	public void removeContainerElement(ZOSContainer zosContainer, String elementName, boolean removeAll) throws PersistenceException 
	{
		UpdateQuery query = new UpdateQueryImpl(ORG_CONTAINER_ELEMENTS);
		query.setUpdateColumn("DELETED_AT",System.currentTimeMillis());
		
		Criteria cId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"), zosContainer.getContainerId(), 0);
		Criteria bId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"), zosContainer.getBucketId(), 0);
		Criteria eName = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ELEMENT_NAME"), elementName, 0);
		Criteria ctrName = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"), zosContainer.getContainerName(), 0);
		// The DELETED_AT criterion uses comparator code 6 against 0, which limits which rows get
		// the new timestamp.
		Criteria dAt = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "DELETED_AT"), 0, 6);
		
		Criteria c = bId.and(eName).and(ctrName).and(dAt);
		
		// cId is added only when removeAll is false. It is built either way but otherwise ignored.
		if(!removeAll)
		{
			c = c.and(cId);
		}
		
		query.setCriteria(c);
		
		LOG.info("remove container element query "+query);
		
		try
		{
			DataAccess.update(query);
		}
		catch (DataAccessException e)
		{
			throw new PersistenceException(e);
		}
		
		// This runs after the link-table update has succeeded. ZOSElements is stamped with the
		// container's getDeletedAt, not with the current time used just above, so the two tables
		// can hold different deletion times.
		if(removeAll)
		{
			removeElement(zosContainer,elementName);
		}
		
	}
	
	/**
	 * Soft-deletes the ZOSElements row for one element name in the container name and bucket,
	 * stamping the container's deletedAt. Only removeContainerElement calls it, and only when
	 * removeAll is true.
	 */
	private void removeElement(ZOSContainer zosContainer, String elementName) throws PersistenceException 
	{
		UpdateQuery query = new UpdateQueryImpl(ORG_ELEMENTS);
		query.setUpdateColumn("DELETED_AT", zosContainer.getDeletedAt());
		
		Criteria eName = new Criteria(new Column(ORG_ELEMENTS,"ELEMENT_NAME"),elementName,0);
		Criteria ctrName = new Criteria(new Column(ORG_ELEMENTS,"CONTAINER_NAME"),zosContainer.getContainerName(),0);
		Criteria bId = new Criteria(new Column(ORG_ELEMENTS,"ZOSB_ID"),zosContainer.getBucketId(),0);
		Criteria dAt = new Criteria(new Column(ORG_ELEMENTS, "DELETED_AT"), 0, 6);
		
		Criteria c = eName.and(ctrName).and(bId).and(dAt);

		query.setCriteria(c);

		try
		{
			DataAccess.update(query);
		}
		catch (DataAccessException e)
		{
			throw new PersistenceException(e);
		}

	}

	/**
	 * Lists the live link rows of one container, matched on bucket id, container id, container
	 * name and the DELETED_AT criterion with value 0. It reads ZOSContainerElements alone and
	 * performs no join.
	 */
	@Override
	public List<ZOSContainerElement> getContainerElements(ZOSContainer container) throws PersistenceException 
	{
		// Stays null when nothing matches, so an empty container gives null rather than an empty
		// list.
		List<ZOSContainerElement> containerElementList = null;
		SelectQuery selectQuery = new SelectQueryImpl(new Table(ORG_CONTAINER_ELEMENTS));
		selectQuery.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ZCE_ID"));
		selectQuery.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"));
		selectQuery.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "EL_ID"));
		selectQuery.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"));
		selectQuery.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ELEMENT_NAME"));
		selectQuery.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"));
		selectQuery.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "DELETED_AT"));
		
		Criteria bId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"), container.getBucketId(), 0);
		Criteria cId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"), container.getContainerId(), 0);
		Criteria ctrName = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"), container.getContainerName(), 0);
		Criteria dAt = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "DELETED_AT"), 0, 0);
		
		Criteria c = bId.and(cId).and(ctrName).and(dAt);
		
		selectQuery.setCriteria(c);
		try
		{
			DataObject dO = DataAccess.get(selectQuery);
			if(dO != null && !dO.isEmpty())
			{
				containerElementList = new ArrayList<ZOSContainerElement>();
				Iterator<Row> iterator = dO.getRows(ORG_CONTAINER_ELEMENTS);
				while(iterator.hasNext())
				{
					Row row = iterator.next();
					ZOSContainerElement containerElement = new ZOSContainerElement();
					containerElement.setZceId((long) row.get("ZCE_ID"));
					containerElement.setContainerId((long) row.get("CONTAINER_ID"));
					containerElement.setElementId((long) row.get("EL_ID"));
					containerElement.setBucketId((long) row.get("ZOSB_ID"));
					// The names are read with toString(), so a null ELEMENT_NAME or CONTAINER_NAME
					// would throw here.
					containerElement.setElementName(row.get("ELEMENT_NAME").toString());
					containerElement.setContainerName(row.get("CONTAINER_NAME").toString());
					containerElement.setDeletedAt((long) row.get("DELETED_AT"));
					
					containerElementList.add(containerElement);
				}
			}
			
		}
		catch(DataAccessException ex)
		{
			throw new PersistenceException(ex);
		}
		
		return containerElementList;
	}

	/**
	 * Same filters as getContainerElements plus the element name. It returns null when there is no
	 * match, and the last row when there are several.
	 */
	@Override
	public ZOSContainerElement getContainerElement(ZOSContainer container, String elementName) throws PersistenceException 
	{
		ZOSContainerElement containerElement = null;
		SelectQuery selectQuery = new SelectQueryImpl(new Table(ORG_CONTAINER_ELEMENTS));
		selectQuery.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ZCE_ID"));
		selectQuery.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"));
		selectQuery.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "EL_ID"));
		selectQuery.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"));
		selectQuery.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ELEMENT_NAME"));
		selectQuery.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"));
		selectQuery.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "DELETED_AT"));
		
		Criteria bId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"), container.getBucketId(), 0);
		Criteria cId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"), container.getContainerId(), 0);
		Criteria eName = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ELEMENT_NAME"), elementName, 0);
		Criteria ctrName = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"), container.getContainerName(), 0);
		Criteria dAt = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "DELETED_AT"), 0, 0);
		
		Criteria c = bId.and(cId).and(eName).and(ctrName).and(dAt);
		
		selectQuery.setCriteria(c);
		try
		{
			DataObject dO = DataAccess.get(selectQuery);
			if(dO != null && !dO.isEmpty())
			{
				Iterator<Row> iterator = dO.getRows(ORG_CONTAINER_ELEMENTS);
				while(iterator.hasNext())
				{
					Row row  = iterator.next();
					containerElement = new ZOSContainerElement();
					containerElement.setZceId((long) row.get("ZCE_ID"));
					containerElement.setContainerId((long) row.get("CONTAINER_ID"));
					containerElement.setElementId((long) row.get("EL_ID"));
					containerElement.setBucketId((long) row.get("ZOSB_ID"));
					containerElement.setElementName(row.get("ELEMENT_NAME").toString());
					containerElement.setContainerName(row.get("CONTAINER_NAME").toString());
					containerElement.setDeletedAt((long) row.get("DELETED_AT"));
				}
			}
			
		}
		catch(DataAccessException ex)
		{
			throw new PersistenceException(ex);
		}
		
		return containerElement;
	}

	/**
	 * Overwrites every column of the link row whose ZCE_ID matches, including the container and
	 * element ids. The containerElement must already carry a ZCE_ID, for example one set by
	 * addContainerElement or a getter.
	 */
	@Override
	public void updateContainerElement(ZOSContainerElement containerElement) throws PersistenceException 
	{
		UpdateQuery query = new UpdateQueryImpl(ORG_CONTAINER_ELEMENTS);
		query.setUpdateColumn("ZOSB_ID", containerElement.getBucketId());
		query.setUpdateColumn("CONTAINER_ID",containerElement.getContainerId());
		query.setUpdateColumn("EL_ID",containerElement.getElementId());
		query.setUpdateColumn("ELEMENT_NAME",containerElement.getElementName());
		query.setUpdateColumn("CONTAINER_NAME",containerElement.getContainerName());
		query.setUpdateColumn("DELETED_AT",containerElement.getDeletedAt());
		
		Criteria c = new Criteria(new Column(ORG_CONTAINER_ELEMENTS,"ZCE_ID"),containerElement.getZceId(),0);
		query.setCriteria(c);
		
		try 
		{
			DataAccess.update(query);
			LOG.info(containerElement.toString()+" updated successfully.");
		}
		catch (DataAccessException ex)
		{
			throw new PersistenceException(ex);
		}
	}

	 /**
	  * Copies matching ZOSElements rows into ElementsTrash with a single INSERT ... SELECT, so no
	  * rows pass through Java. The select list comes from prepareSelectQueryForElements plus one
	  * constant column holding deletedAt, so every copied row carries the passed time.
	  */
	 private void copyElementsToTrashByCriteria(Criteria criteria,long deletedAt) throws PersistenceException
	    {
	    	SelectQuery selectQuery = prepareSelectQueryForElements();
	        
	        // This is a function column named DUMMY_COL with deletedAt as its argument, typed
	        // BIGINT and aliased DEL_AT. It turns the Java value into a per-row constant in the
	        // SELECT.
	        Column deletedAtCol = Column.createFunction("DUMMY_COL",new Object[]{deletedAt});
	        deletedAtCol.setDataType("BIGINT");
	        deletedAtCol.setColumnAlias("DEL_AT");
	                
	       selectQuery.addSelectColumn(deletedAtCol);
	       				
	       selectQuery.setCriteria(criteria);
	        
	        // INSERT ... SELECT maps values by position. This trash column list must therefore
	        // line up one to one with the select columns in their added order, ending with DEL_AT.
	        String trashTableColumns = Tables.createQualifiedNotation("ElementsTrash", Tables.ElementsTrashTable.getColumns(), DB_VENDOR);
	        
	        // The connection comes from RelationalAPI, not from the DataAccess layer used
	        // elsewhere, and is closed by try-with-resources. SQL or query-building errors are
	        // rethrown as PersistenceException.
	        try(Connection conn = RelationalAPI.getInstance().getConnection())
	        {
	            String sql = "INSERT INTO " + "ElementsTrash" + " " + "(" + trashTableColumns + ") " + RelationalAPI.getInstance().getSelectSQL(selectQuery);
	            RelationalAPI.getInstance().execute(conn,sql);
	        }
	        catch (SQLException|QueryConstructionException e)
	        {
	            throw new PersistenceException(e);
	        }
	    }
	 
	    /**
	     * Counterpart of copyElementsToTrashByCriteria for ZOSContainerElements. It copies the six
	     * link columns plus the deletedAt constant into ContainerElementsTrash under the caller's
	     * criteria.
	     */
	    private void copyContainerElementsToTrashByCriteria(Criteria criteria,long deletedAt) throws PersistenceException
	    {
	    	SelectQuery selectQuery = prepareSelectQueryForContainerElements();
	        
	        Column deletedAtCol = Column.createFunction("DUMMY_COL",new Object[]{deletedAt});
	        deletedAtCol.setDataType("BIGINT");
	        deletedAtCol.setColumnAlias("DEL_AT");
	                
	        selectQuery.addSelectColumn(deletedAtCol);
	       
	        selectQuery.setCriteria(criteria);
	        
	        // Same positional rule: the ContainerElementsTrash column list must match the select
	        // order of prepareSelectQueryForContainerElements followed by DEL_AT.
	        String trashTableColumns = Tables.createQualifiedNotation("ContainerElementsTrash", Tables.ContainerElementsTrashTable.getColumns(), DB_VENDOR);
	        
	        try(Connection conn = RelationalAPI.getInstance().getConnection())
	        {
	            String sql = "INSERT INTO " + "ContainerElementsTrash" + " " + "(" + trashTableColumns + ") " + RelationalAPI.getInstance().getSelectSQL(selectQuery);
	            RelationalAPI.getInstance().execute(conn,sql);
	        }
	        catch (SQLException|QueryConstructionException e)
	        {
	            throw new PersistenceException(e);
	        }
	    }
	    
	    /**
	     * Soft-deletes a container's link rows by stamping the container's deletedAt. With
	     * isLatest true, it drops the container-id filter, so every container of that name in the
	     * bucket is hit. It then soft-deletes their ZOSElements rows through removeAllElements.
	     */
	    @Override
	    public void removeAllContainerElements(ZOSContainer container,boolean isLatest) throws PersistenceException 
	    {
	        UpdateQuery updateQuery = new UpdateQueryImpl(ORG_CONTAINER_ELEMENTS);
	        updateQuery.setUpdateColumn("DELETED_AT",container.getDeletedAt());
	        Criteria containerId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"), container.getContainerId(), 0);
	        Criteria cName = new Criteria(new Column(ORG_CONTAINER_ELEMENTS,"CONTAINER_NAME"),container.getContainerName(),0);
	        Criteria bId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS,"ZOSB_ID"),container.getBucketId(),0);
	        Criteria deletedAt = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "DELETED_AT"), 0, 6);

	        // containerId joins the criteria only when isLatest is false.
	        Criteria all = cName.and(bId).and(deletedAt);
	        if(!isLatest)
	        {
	        	all = all.and(containerId);
	        }
	        
	        updateQuery.setCriteria(all);

	        try
	        {
	            DataAccess.update(updateQuery);
	        }
	        catch (DataAccessException e)
	        {
	            throw new PersistenceException(e);
	        }
	        
	        // Elements are stamped only after the link rows update succeeds. If that update
	        // throws, removeAllElements is never reached.
	        if(isLatest)
	        {
	        	removeAllElements(container);
	        }
	    }
	    
	    /**
	     * Copies the matching link rows of one element name into ContainerElementsTrash and
	     * nothing else; no live row is changed. It takes the same arguments and filters as
	     * deleteContainerElement, so calling it first keeps a trash copy of exactly the rows that
	     * delete then removes.
	     */
	    @Override
	    public void trashContainerElement(ZOSContainer zosContainer, String objectKey, boolean isLatest,long deletedAt)
	            throws PersistenceException
	    {
	    	Criteria bId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"), zosContainer.getBucketId(), 0);
			Criteria eName = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ELEMENT_NAME"), objectKey, 0);
			Criteria ctrName = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"), zosContainer.getContainerName(), 0);
			// Only link rows passing the DELETED_AT criterion (comparator code 6 against 0) are
			// copied.
			Criteria dAt = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "DELETED_AT"), 0, 6);
			
			Criteria c = bId.and(eName).and(ctrName).and(dAt);

			if(!isLatest)
			{
				Criteria cId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"), zosContainer.getContainerId(), 0);
				
				c = c.and(cId);
			}
			
			copyContainerElementsToTrashByCriteria(c,deletedAt);
	    }
	    
	    /**
	     * Hard-deletes the link rows of one element name, limited to one container id unless
	     * isLatest is true. It does not trash the link rows itself. When isLatest is true, it also
	     * trashes and then deletes the element's ZOSElements row.
	     */
	    @Override
	    public void deleteContainerElement(ZOSContainer zosContainer, String objectKey, boolean isLatest,long deletedAt)
	    		throws PersistenceException
	    {
	    	DeleteQuery deleteQuery = new DeleteQueryImpl(ORG_CONTAINER_ELEMENTS);
	    	
	    	Criteria bId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"), zosContainer.getBucketId(), 0);
			Criteria eName = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ELEMENT_NAME"), objectKey, 0);
			Criteria ctrName = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"), zosContainer.getContainerName(), 0);
			Criteria dAt = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "DELETED_AT"), 0, 6);
			
			Criteria c = bId.and(eName).and(ctrName).and(dAt);

			if(!isLatest)
			{
				Criteria cId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"), zosContainer.getContainerId(), 0);
				
				c = c.and(cId);
			}
			
			deleteQuery.setCriteria(c);
			
			try
	        {
	            DataAccess.delete(deleteQuery);
	        }
	        catch (DataAccessException e)
	        {
	            throw new PersistenceException(e);
	        }
			
			// Inside this branch, trashElement must run before deleteElement. The trash copy is
			// selected from the live ZOSElements rows, so the reverse order would find nothing to
			// copy.
			if(isLatest)
			{
				trashElement(zosContainer,objectKey,deletedAt);
				deleteElement(zosContainer, objectKey);
			}
	    }
	    
	    /**
	     * Copies the ZOSElements row for one element name in the container name and bucket into
	     * ElementsTrash, stamped with deletedAt. It applies the same DELETED_AT criterion that
	     * deleteElement uses, so the copy covers exactly the rows deleteElement removes.
	     */
	    private void trashElement(ZOSContainer zosContainer, String elementName,long deletedAt) throws PersistenceException 
		{
			Criteria eName = new Criteria(new Column(ORG_ELEMENTS,"ELEMENT_NAME"),elementName,0);
			Criteria ctrName = new Criteria(new Column(ORG_ELEMENTS,"CONTAINER_NAME"),zosContainer.getContainerName(),0);
			Criteria bId = new Criteria(new Column(ORG_ELEMENTS,"ZOSB_ID"),zosContainer.getBucketId(),0);
			Criteria dAt = new Criteria(new Column(ORG_ELEMENTS, "DELETED_AT"), 0, 6);
			
			Criteria c = eName.and(ctrName).and(bId).and(dAt);

			copyElementsToTrashByCriteria(c,deletedAt);
		}
	    
	    /**
		 * Used to purge the object from SAS without trash.
		 * 
		 * @param zosContainer
		 * @param elementName
		 * @throws PersistenceException
		 */
		public void deleteElement(ZOSContainer zosContainer, String elementName) throws PersistenceException
		{

			// The filters mirror trashElement: element name, container name, bucket id and the
			// DELETED_AT criterion with comparator code 6.
			DeleteQuery dQ = new DeleteQueryImpl(new Table(ORG_ELEMENTS));

			Criteria eName = new Criteria(new Column(ORG_ELEMENTS, "ELEMENT_NAME"), elementName, 0);
			Criteria ctrName = new Criteria(new Column(ORG_ELEMENTS, "CONTAINER_NAME"), zosContainer.getContainerName(), 0);
			Criteria bId = new Criteria(new Column(ORG_ELEMENTS, "ZOSB_ID"), zosContainer.getBucketId(), 0);
			Criteria dAt = new Criteria(new Column(ORG_ELEMENTS, "DELETED_AT"), 0, 6);

			Criteria c = eName.and(ctrName).and(bId).and(dAt);

			dQ.setCriteria(c);

			try
			{
				DataAccess.delete(dQ);
			}
			catch (DataAccessException e)
			{
				throw new PersistenceException(e);
			}

		}
	    /**
	     * Copies all link rows of a container name in the bucket into ContainerElementsTrash,
	     * limited to the container's id unless isLatest is true. Live rows are left in place.
	     */
	    @Override
	    public void trashAllContainerElements(ZOSContainer container, boolean isLatest,long deletedAt) throws PersistenceException 
	    {
	    	Criteria bId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"), container.getBucketId(), 0);
			Criteria ctrName = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"), container.getContainerName(), 0);
			Criteria dAt = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "DELETED_AT"), 0, 6);
			
			Criteria c = bId.and(ctrName).and(dAt);

			if(!isLatest)
			{
				Criteria cId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"), container.getContainerId(), 0);
				
				c = c.and(cId);
			}
			
			copyContainerElementsToTrashByCriteria(c,deletedAt);
	    }
	    
	    /**
	     * Hard-deletes all link rows of a container name in the bucket, or only the container's
	     * own id when isLatest is false. With isLatest true, it then trashes and deletes every
	     * ZOSElements row of that container name. Its filters match trashAllContainerElements,
	     * which a caller runs first to keep trash copies.
	     */
	    @Override
	    public void deleteAllContainerElements(ZOSContainer container, boolean isLatest,long deletedAt) throws PersistenceException
	    {
	    	DeleteQuery deleteQuery = new DeleteQueryImpl(ORG_CONTAINER_ELEMENTS);
	    	
	    	Criteria bId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"), container.getBucketId(), 0);
			Criteria ctrName = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"), container.getContainerName(), 0);
			Criteria dAt = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "DELETED_AT"), 0, 6);
			
			Criteria c = ctrName.and(bId).and(dAt);

			if(!isLatest)
			{
				Criteria cId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"), container.getContainerId(), 0);
				
				c = c.and(cId);
			}
			
			deleteQuery.setCriteria(c);
			
			try
	        {
	            DataAccess.delete(deleteQuery);
	        }
	        catch (DataAccessException e)
	        {
	            throw new PersistenceException(e);
	        }
			
			// The order trashAllElements then deleteAllElements is required, because the trash
			// copy reads the rows that the delete removes.
			if(isLatest)
	        {
				trashAllElements(container,deletedAt);
				deleteAllElements(container);
	        }
	    }
	    
	    /**
	     * Copies every ZOSElements row of the container name in the bucket, under the DELETED_AT
	     * criterion, into ElementsTrash stamped with deletedAt. It uses the same filters as
	     * deleteAllElements.
	     */
	    private void trashAllElements(ZOSContainer container, long deletedAt) throws PersistenceException 
	    {
	    	Criteria cName = new Criteria(new Column(ORG_ELEMENTS,"CONTAINER_NAME"),container.getContainerName(),0);
			Criteria bId = new Criteria(new Column(ORG_ELEMENTS,"ZOSB_ID"),container.getBucketId(),0);
			Criteria dAt = new Criteria(new Column(ORG_ELEMENTS, "DELETED_AT"), 0, 6);

			Criteria c = cName.and(bId).and(dAt);

			copyElementsToTrashByCriteria(c,deletedAt);
	    }
	    
	    /**
		 * Deletes all the elements under a container.
		 * 
		 * @param zosContainer
		 * @throws PersistenceException
		 */
		public void deleteAllElements(ZOSContainer zosContainer) throws PersistenceException
		{

			// Matches on container name and bucket id only, so same-named containers in the bucket
			// all lose their element rows, subject to the DELETED_AT criterion.
			DeleteQuery dQ = new DeleteQueryImpl(new Table(ORG_ELEMENTS));

			Criteria ctrName = new Criteria(new Column(ORG_ELEMENTS, "CONTAINER_NAME"), zosContainer.getContainerName(), 0);
			Criteria bId = new Criteria(new Column(ORG_ELEMENTS, "ZOSB_ID"), zosContainer.getBucketId(), 0);
			Criteria dAt = new Criteria(new Column(ORG_ELEMENTS, "DELETED_AT"), 0, 6);

			Criteria c = ctrName.and(bId).and(dAt);

			dQ.setCriteria(c);

			try
			{
				DataAccess.delete(dQ);
			}
			catch (DataAccessException e)
			{
				throw new PersistenceException(e);
			}

		}

	
	/**
	 * Select list for copying ZOSElements into ElementsTrash. DELETED_AT is deliberately absent;
	 * the caller appends the DEL_AT constant after these columns. Adding, removing or reordering a
	 * column here shifts every value after it in the INSERT.
	 */
	private SelectQuery prepareSelectQueryForElements()
    {
    	SelectQuery selectQuery = new SelectQueryImpl(new Table(ORG_ELEMENTS));

        selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "EL_ID"));
        selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "ZOSB_ID"));
        selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "CONTAINER_NAME"));
        selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "ELEMENT_NAME"));
        selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "RESOURCE_ID"));
        selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "VERSION_ID"));
        selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "BLOCK_ID"));
        selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "OWNER"));
        selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "ENCRYPTED"));
        selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "ENCRYPTION_TYPE"));
        selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "CONTENT_TYPE"));
        selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "SIZE"));
        selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "CHECKSUM"));
        selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "COMPRESSED"));
        selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "COMPRESSION_TYPE"));
        selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "COMPRESSED_LENGTH"));
        selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "TTL"));
        selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "CREATED_AT"));
        selectQuery.addSelectColumn(new Column(ORG_ELEMENTS, "UPDATED_AT"));
		
		return selectQuery;
    }
	
	/**
	 * Select list for copying ZOSContainerElements into ContainerElementsTrash. DELETED_AT is left
	 * out for the same reason, and the order must match the trash table's column list.
	 */
	private SelectQuery prepareSelectQueryForContainerElements()
    {
    	SelectQuery selectQuery = new SelectQueryImpl(new Table(ORG_CONTAINER_ELEMENTS));
        selectQuery.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ZCE_ID"));
        selectQuery.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"));
        selectQuery.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "EL_ID"));
        selectQuery.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"));
        selectQuery.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "ELEMENT_NAME"));
        selectQuery.addSelectColumn(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"));
        
        return selectQuery;
    }

	/**
	 * Counts every ZOSContainerElements row of the bucket id and container id, with no DELETED_AT
	 * filter. For example, bucket id 5 and container id 12 produce "SELECT COUNT(*) AS TOTAL FROM
	 * ZOSContainerElements WHERE ZOSB_ID = 5 AND CONTAINER_ID = 12 ".
	 */
	@Override
	public long _countExpired(ZOSBucket bucket, ZOSContainer container) throws PersistenceException 
	{
		String rawQuery = String.format("SELECT COUNT(*) AS TOTAL FROM %s WHERE %s = %d "
                + "AND %s = %d ",
				
                ORG_CONTAINER_ELEMENTS,
                
                "ZOSB_ID",
                bucket.getId(),
               
                "CONTAINER_ID",
                container.getContainerId());

        long _totalElements = 0;

        // The SlaveDataSource bean is looked up by name without a dataspace id. The connection,
        // statement and result set all close when the try ends.
        try (Connection _conn = ((SlaveDataSource) BeanUtil.lookup("SlaveDataSource")).getConnection();
                Statement _selQuery = _conn.createStatement();
                ResultSet _sr = _selQuery.executeQuery(rawQuery))
        {
            // COUNT(*) returns one row. The if keeps 0 as the result should no row come back.
            if (_sr.next())
            {
                _totalElements = _sr.getLong("TOTAL");
            }
        }
        catch (Exception e)
        {
            throw new PersistenceException(e);
        }
        
        return _totalElements;
	}

	/**
	 * Returns up to batchSize link rows of the bucket and container as partly filled
	 * ZOSContainerElement objects; DELETED_AT is not read. The same filters as _countExpired
	 * apply, so that count can size how many batches to expect.
	 */
	@Override
	public List<ZOSContainerElement> _findExpired(ZOSBucket bucket, ZOSContainer container,int batchSize) throws PersistenceException 
	{
		List<ZOSContainerElement> _contElements = new ArrayList<>();

		
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(ORG_CONTAINER_ELEMENTS));
		selectQuery.addSelectColumn(Column.getColumn(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"));
		selectQuery.addSelectColumn(Column.getColumn(ORG_CONTAINER_ELEMENTS, "ZCE_ID"));
		selectQuery.addSelectColumn(Column.getColumn(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"));
		selectQuery.addSelectColumn(Column.getColumn(ORG_CONTAINER_ELEMENTS, "EL_ID"));
		selectQuery.addSelectColumn(Column.getColumn(ORG_CONTAINER_ELEMENTS, "ELEMENT_NAME"));
		selectQuery.addSelectColumn(Column.getColumn(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"));
		
		Criteria _bckCrit = new Criteria(Column.getColumn(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"), bucket.getId(), 0);
		Criteria _cntrCrit = new Criteria(Column.getColumn(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"), container.getContainerId(), 0);
		
		selectQuery.setCriteria(_bckCrit.and(_cntrCrit));
		// The Range starting at 0 with batchSize entries caps each call at one batch from the
		// start of the result. Repeated calls only advance once the caller has removed the rows
		// returned before.
		selectQuery.setRange(new Range(0, batchSize));

        try (Connection _conn = ((SlaveDataSource) BeanUtil.lookup("SlaveDataSource")).getConnection();
                Statement _selQuery = _conn.createStatement();
                ResultSet _sr = _selQuery.executeQuery(RelationalAPI.getInstance().getSelectSQL(selectQuery)))
        {
            while (_sr.next())
            {
                ZOSContainerElement ele = new ZOSContainerElement();
                ele.setContainerId(_sr.getLong("CONTAINER_ID"));
                ele.setZceId(_sr.getLong("ZCE_ID"));
                ele.setBucketId(_sr.getLong("ZOSB_ID"));
                ele.setElementId(_sr.getLong("EL_ID"));
                ele.setElementName(_sr.getString("ELEMENT_NAME"));
                ele.setContainerName(_sr.getString("CONTAINER_NAME"));

                _contElements.add(ele);
            }
        }
        catch (Exception e)
        {
            throw new PersistenceException(e);
        }
		
		return _contElements;
	}

	/**
	 * Copies the listed link rows into ContainerElementsTrash stamped with deletedAt. The ZCE_ID
	 * array is matched with comparator code 8 and combined with the bucket, container id,
	 * container name and DELETED_AT filters, so ids from another container are not copied.
	 */
	@Override
	public void trashExpiredContainerElements(ZOSContainer container,long _zceIds[],long deletedAt) throws PersistenceException 
	{
		Criteria cId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"), container.getContainerId(), 0);
		Criteria bId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"), container.getBucketId(), 0);
		Criteria ctrName = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"), container.getContainerName(), 0);
		Criteria dAt = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "DELETED_AT"), 0, 6);
		Criteria zceId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ZCE_ID"), _zceIds, 8);
		
		Criteria c = bId.and(ctrName).and(dAt).and(cId).and(zceId);

		copyContainerElementsToTrashByCriteria(c,deletedAt);

	}
	
	/**
	 * Copies ZOSElements rows into ElementsTrash. The array passed as _zceIds is matched against
	 * EL_ID here, so callers supply element ids in it, for example the EL_ID values returned by
	 * _findExpired. No DELETED_AT filter is applied.
	 */
	@Override
	public void trashExpiredElements(ZOSContainer container,long _zceIds[],long deletedAt) throws PersistenceException 
	{
		Criteria bId = new Criteria(new Column(ORG_ELEMENTS,"ZOSB_ID"),container.getBucketId(),0);
		Criteria ctrName = new Criteria(new Column(ORG_ELEMENTS,"CONTAINER_NAME"),container.getContainerName(),0);
		Criteria elementId = new Criteria(new Column(ORG_ELEMENTS, "EL_ID"), _zceIds, 8);

		Criteria c = bId.and(ctrName).and(elementId);

		copyElementsToTrashByCriteria(c,deletedAt);

	}
	
	/**
	 * Hard-deletes the listed link rows. The filters are the same as in
	 * trashExpiredContainerElements, so running that method first leaves a trash copy of exactly
	 * these rows.
	 */
	@Override
	public void deleteExpiredContainerElements(ZOSContainer container,long _zceIds[]) throws PersistenceException
	{
		DeleteQuery deleteQuery = new DeleteQueryImpl(ORG_CONTAINER_ELEMENTS);
		
		Criteria cId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_ID"), container.getContainerId(), 0);
		Criteria ctrName = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "CONTAINER_NAME"), container.getContainerName(), 0);
		Criteria bId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ZOSB_ID"), container.getBucketId(), 0);
		Criteria dAt = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "DELETED_AT"), 0, 6);
		Criteria zceId = new Criteria(new Column(ORG_CONTAINER_ELEMENTS, "ZCE_ID"), _zceIds, 8);
		
		Criteria deleteCriteria = ctrName.and(bId).and(dAt).and(cId).and(zceId);
		
		deleteQuery.setCriteria(deleteCriteria);
		
		try
        {
            DataAccess.delete(deleteQuery);
        }
        catch (DataAccessException e)
        {
            throw new PersistenceException(e);
        }
		
		
	}
	
	/**
	 * Hard-deletes ZOSElements rows whose EL_ID is in the array passed as _zceIds, within the
	 * container name and bucket. Its filters match trashExpiredElements, which must run first if a
	 * trash copy is wanted.
	 */
	@Override
	public void deleteExpiredElements(ZOSContainer container,long _zceIds[]) throws PersistenceException
	{
		DeleteQuery deleteQuery = new DeleteQueryImpl(ORG_ELEMENTS);
		
		Criteria ctrName = new Criteria(new Column(ORG_ELEMENTS,"CONTAINER_NAME"),container.getContainerName(),0);
		Criteria bId = new Criteria(new Column(ORG_ELEMENTS,"ZOSB_ID"),container.getBucketId(),0);
		Criteria elementId = new Criteria(new Column(ORG_ELEMENTS, "EL_ID"), _zceIds, 8);
		
		Criteria deleteCriteria = ctrName.and(bId).and(elementId);
		
		deleteQuery.setCriteria(deleteCriteria);
		
		try
        {
            DataAccess.delete(deleteQuery);
        }
        catch (DataAccessException e)
        {
            throw new PersistenceException(e);
        }
		
		
	}

	/**
	 * Lists each distinct BLOCK_ID in ElementsTrash for the bucket whose DELETED_AT passes
	 * comparator code 7 against deletedAt. Each id can then be passed to _findTrashedByBlock with
	 * the same bucket and deletedAt.
	 */
	@Override
	public List<String> _findBlocksWithTrashedElements(ZOSBucket bucket, long deletedAt) throws PersistenceException 
	{
		List<String> blocks = new ArrayList<>();

		
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ElementsTrash"));
		selectQuery.addSelectColumn(Column.getColumn("ElementsTrash", "BLOCK_ID"));
		selectQuery.setDistinct(true);
		
		Criteria _bckCrit = new Criteria(Column.getColumn("ElementsTrash", "ZOSB_ID"), bucket.getId(), 0);
		Criteria _deletedAt = new Criteria(Column.getColumn("ElementsTrash", "DELETED_AT"), deletedAt, 7);
		
		selectQuery.setCriteria(_bckCrit.and(_deletedAt));

        // Unlike the counters, the SlaveDataSource bean here is looked up with the bucket's
        // dataspace id as well as the name.
        try (Connection _conn = ((SlaveDataSource) BeanUtil.lookup("SlaveDataSource",bucket.getDataspaceId())).getConnection();
                Statement _selQuery = _conn.createStatement();
                ResultSet _sr = _selQuery.executeQuery(RelationalAPI.getInstance().getSelectSQL(selectQuery)))
        {
            while (_sr.next())
            {
                blocks.add(_sr.getString("BLOCK_ID"));
            }
        }
        catch (Exception e)
        {
            throw new PersistenceException(e);
        }
		
		return blocks;
	}

	/**
	 * Returns (EL_ID, RESOURCE_ID) pairs of ElementsTrash rows in one block for the bucket, using
	 * the same DELETED_AT criterion as _findBlocksWithTrashedElements. The EL_ID values can feed
	 * deleteAllElementsFromTrash.
	 */
	@Override
	public List<Tuple<Long, String>> _findTrashedByBlock(ZOSBucket bucket, String blockId, long deletedAt) throws PersistenceException
	{
		List<Tuple<Long, String>> trashedObjects = new ArrayList<>();

		
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ElementsTrash"));
		selectQuery.addSelectColumn(Column.getColumn("ElementsTrash", "EL_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ElementsTrash", "RESOURCE_ID"));
		
		Criteria _bckCrit = new Criteria(Column.getColumn("ElementsTrash", "ZOSB_ID"), bucket.getId(), 0);
		Criteria _blkIdCrit = new Criteria(Column.getColumn("ElementsTrash", "BLOCK_ID"), blockId, 0);
		Criteria _deletedAt = new Criteria(Column.getColumn("ElementsTrash", "DELETED_AT"), deletedAt, 7);
		
		selectQuery.setCriteria(_bckCrit.and(_blkIdCrit).and(_deletedAt));

        try (Connection _conn = ((SlaveDataSource) BeanUtil.lookup("SlaveDataSource",bucket.getDataspaceId())).getConnection();
                Statement _selQuery = _conn.createStatement();
                ResultSet _sr = _selQuery.executeQuery(RelationalAPI.getInstance().getSelectSQL(selectQuery)))
        {
            while (_sr.next())
            {
            	trashedObjects.add(Tuple.of(_sr.getLong("EL_ID"), _sr.getString("RESOURCE_ID")));
            }
        }
        catch (Exception e)
        {
            throw new PersistenceException(e);
        }
		
		return trashedObjects;
	}

	/**
	 * Removes ElementsTrash rows of the bucket whose EL_ID is among the ids held in primaryKeys.
	 * The ids are passed to comparator code 8 as the list's elements() array.
	 */
	@Override
	public void deleteAllElementsFromTrash(ZOSBucket bucket, LongArrayList primaryKeys) throws PersistenceException {
		
		DeleteQuery deleteQuery = new DeleteQueryImpl("ElementsTrash");
		
		Criteria criteria = new Criteria(new Column("ElementsTrash", "ZOSB_ID"), bucket.getId(), 0)
							.and(new Criteria(new Column("ElementsTrash", "EL_ID"), primaryKeys.elements(), 8));
		
		deleteQuery.setCriteria(criteria);
		
		try
		{
		    DataAccess.delete(deleteQuery);
		}
		catch (DataAccessException e)
		{
		    throw new PersistenceException(e);
		}
	}
	
	/**
	 * Counts ContainerElementsTrash rows of the bucket whose DELETED_AT is strictly below
	 * deletedAt. For example, bucket 5 with deletedAt 1000 gives "... WHERE ZOSB_ID = 5 AND
	 * DELETED_AT < 1000". The result is 0 if the query yields no row.
	 */
	@Override
	public long _countExpiredContainerElements(ZOSBucket bucket,long deletedAt) throws PersistenceException 
	{
		String rawQuery = String.format("SELECT COUNT(*) AS TOTAL FROM %s WHERE %s = %d "
                + "AND %s < %d",
				
                "ContainerElementsTrash",
                
                "ZOSB_ID",
                bucket.getId(),
               
                "DELETED_AT",
                deletedAt);

        long _totalElements = 0;

        try (Connection _conn = ((SlaveDataSource) BeanUtil.lookup("SlaveDataSource")).getConnection();
                Statement _selQuery = _conn.createStatement();
                ResultSet _sr = _selQuery.executeQuery(rawQuery))
        {
            if (_sr.next())
            {
                _totalElements = _sr.getLong("TOTAL");
            }
        }
        catch (Exception e)
        {
            throw new PersistenceException(e);
        }
        
        return _totalElements;
	}
	
	/**
	 * Returns up to batchSize ContainerElementsTrash rows of the bucket under comparator code 7 on
	 * DELETED_AT. Element ids are not read, so only the ZCE_ID values are usable for
	 * deleteAllContainerElementsFromTrash.
	 */
	@Override
	public List<ZOSContainerElement> _findExpiredContainerElements(ZOSBucket bucket,long deletedAt,int batchSize) throws PersistenceException 
	{
		List<ZOSContainerElement> _contElements = new ArrayList<>();

		
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ContainerElementsTrash"));
		selectQuery.addSelectColumn(Column.getColumn("ContainerElementsTrash", "CONTAINER_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ContainerElementsTrash", "ZCE_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ContainerElementsTrash", "ZOSB_ID"));
		selectQuery.addSelectColumn(Column.getColumn("ContainerElementsTrash", "ELEMENT_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("ContainerElementsTrash", "CONTAINER_NAME"));
		
		Criteria _bckCrit = new Criteria(Column.getColumn("ContainerElementsTrash", "ZOSB_ID"), bucket.getId(), 0);
		Criteria _deletedAt = new Criteria(Column.getColumn("ContainerElementsTrash", "DELETED_AT"), deletedAt, 7);

		selectQuery.setCriteria(_bckCrit.and(_deletedAt));
		// One batch from the start per call, as in _findExpired. Later calls see new rows only
		// after earlier ones are removed from the trash.
		selectQuery.setRange(new Range(0, batchSize));

        try (Connection _conn = ((SlaveDataSource) BeanUtil.lookup("SlaveDataSource")).getConnection();
                Statement _selQuery = _conn.createStatement();
                ResultSet _sr = _selQuery.executeQuery(RelationalAPI.getInstance().getSelectSQL(selectQuery)))
        {
            while (_sr.next())
            {
                ZOSContainerElement ele = new ZOSContainerElement();
                ele.setContainerId(_sr.getLong("CONTAINER_ID"));
                ele.setZceId(_sr.getLong("ZCE_ID"));
                ele.setBucketId(_sr.getLong("ZOSB_ID"));
                ele.setElementName(_sr.getString("ELEMENT_NAME"));
                ele.setContainerName(_sr.getString("CONTAINER_NAME"));

                _contElements.add(ele);
            }
        }
        catch (Exception e)
        {
            throw new PersistenceException(e);
        }
		
		return _contElements;
	}
	
	/**
	 * Removes ContainerElementsTrash rows of the bucket whose ZCE_ID is in zceIds, matched with
	 * comparator code 8. It is the purge step after _findExpiredContainerElements.
	 */
	@Override
	public void deleteAllContainerElementsFromTrash(ZOSBucket bucket, long[] zceIds) throws PersistenceException
	{
		DeleteQuery deleteQuery = new DeleteQueryImpl("ContainerElementsTrash");
		
		Criteria criteria = new Criteria(new Column("ContainerElementsTrash", "ZOSB_ID"), bucket.getId(), 0)
												.and(new Criteria(new Column("ContainerElementsTrash", "ZCE_ID"), zceIds, 8));
		
		deleteQuery.setCriteria(criteria);
		
		try
        {
            DataAccess.delete(deleteQuery);
        }
        catch (DataAccessException e)
        {
            throw new PersistenceException(e);
        }
	}

	/**
	 * This counts the bucket's ElementsTrash rows grouped by container name and returns an empty
	 * map when the bucket has no trashed rows. Rows of other buckets are not counted.
	 */
	@Override
	public Map<String, Long> _countTrashedElementsByContainer(ZOSBucket bucket) throws PersistenceException
	{
			Map<String, Long> countMap = new HashMap<>();
	        
	        // The bucket id is bound through a PreparedStatement placeholder rather than formatted
	        // into the SQL. The statement groups only by CONTAINER_NAME, so same-named containers
	        // share one count.
	        String rawQuery = "SELECT " + "CONTAINER_NAME" + ", COUNT(*) AS TOTAL " + "FROM " + "ElementsTrash" + " " + "WHERE ZOSB_ID = ? " + "GROUP BY CONTAINER_NAME";

	        try (Connection _conn = ((SlaveDataSource) BeanUtil.lookup("SlaveDataSource")).getConnection();
	                PreparedStatement _selQuery = _conn.prepareStatement(rawQuery))
	        {
	            _selQuery.setLong(1, bucket.getId());
	            // The ResultSet is not in the resource list, but JDBC closes it when its statement
	            // closes at the end of the try.
	            ResultSet _sr = _selQuery.executeQuery();
	            while (_sr.next())
	            {
	                String containerName = _sr.getString("CONTAINER_NAME");
	                long count = _sr.getLong("TOTAL");
	                // GROUP BY yields one row per name, so each key is put once. A null
	                // CONTAINER_NAME becomes a null map key.
	                countMap.put(containerName, count);
	            }
	        }
	        catch (Exception e)
	        {
	            throw new PersistenceException(e);
	        }
	        return countMap;
	}
	/**
	 * This counts the bucket's ContainerElementsTrash rows grouped by container ID and returns an
	 * empty map when the bucket has no trashed rows.
	 */
	@Override
	public Map<Long, Long> _countTrashedContainerElementsByContainer(ZOSBucket bucket) throws PersistenceException
	{
		Map<Long, Long> countMap = new HashMap<>();
        
        // Grouping by CONTAINER_ID keeps same-named containers apart, unlike the element count
        // above, because the link trash table carries the container id.
        String rawQuery = "SELECT " + "CONTAINER_ID" + ", COUNT(*) AS TOTAL " + "FROM " + "ContainerElementsTrash" + " " + "WHERE ZOSB_ID = ? " + "GROUP BY CONTAINER_ID";

        try (Connection _conn = ((SlaveDataSource) BeanUtil.lookup("SlaveDataSource")).getConnection();
                PreparedStatement _selQuery = _conn.prepareStatement(rawQuery))
        {
            _selQuery.setLong(1, bucket.getId());
            // As above, this ResultSet closes with its PreparedStatement when the try block ends.
            ResultSet _sr = _selQuery.executeQuery();
            while (_sr.next())
            {
                long containerId = _sr.getLong("CONTAINER_ID");
                long count = _sr.getLong("TOTAL");
                countMap.put(containerId, count);
            }
        }
        catch (Exception e)
        {
            throw new PersistenceException(e);
        }
        return countMap;
	}
}
