/*
 * Holds the table names, column-name constants and fixed column orders for the SQL tables, plus
 * one helper that turns a column list into a comma-separated column string. Each nested table
 * class exposes NAME, one constant per column, and a static getColumns that returns a single
 * shared list in a fixed order. Callers can pass such a list with a table NAME and a DBVendor to
 * createQualifiedNotation to build a select list. Each trash class redeclares only NAME, which
 * hides the parent's value, so it reuses the parent's column constants, column order and
 * getColumns.
 */
package com.zoho.zos.sdk.schema;

import com.zoho.zos.commons.entity.DBVendor;

import java.util.LinkedList;
import java.util.List;

import static java.util.Arrays.asList;

public final class Tables {

  /**
   * For MySQL, each column becomes tableName plus a dot plus the name in backticks, so tableName
   * "ZOSObjects" with [KEY, TTL] gives "ZOSObjects.`KEY`,ZOSObjects.`TTL`". The backticks let
   * MySQL reserved words such as KEY be used as column names. For any other vendor, including a
   * null vendor (the == test does not throw), tableName is ignored and the same columns give
   * "KEY,TTL". An empty list yields "". Input order is kept, and the table name itself is never
   * quoted.
   */
  public static String createQualifiedNotation(String tableName, List<String> columns, DBVendor vendor) {
    // Collects the per-column strings so that String.join can add the separators only between
    // entries.
    List<String> quoted = new LinkedList<>();
    if (vendor == DBVendor.MYSQL) {
      for (String cName : columns) {
        quoted.add(tableName + ".`" + cName + "`");
      }
    } else {
      // Names are copied through as given, with no table prefix and no quoting.
      quoted.addAll(columns);
    }
    return String.join(",", quoted);
  }

  /**
   * Marker type with no methods, visible only inside this package; each nested table class
   * implements it or extends a class that does.
   */
  interface SqlTable {
  }

  /**
   * Names for the objects table; the order of COLUMNS is the order its column names come back from
   * getColumns.
   */
  public static class ObjectsTable implements SqlTable {
    public static final String NAME = "ZOSObjects";
    public static final String ZOS_OBJECT_ID = "ZOS_OBJECT_ID";
    public static final String ZOSB_ID = "ZOSB_ID";
    public static final String BUCKET_ID = "BUCKET_ID";
    public static final String BUCKET_GUID = "BUCKET_GUID";
    public static final String BUCKET_NAME = "BUCKET_NAME";
    public static final String PARTITION_ID = "PARTITION_ID";
    public static final String RESOURCE_ID = "RESOURCE_ID";
    public static final String KEY = "KEY";
    public static final String VERSION = "VERSION";
    public static final String BLOCK_ID = "BLOCK_ID";
    public static final String OWNER = "OWNER";
    public static final String UPLOADED_BY = "UPLOADED_BY";
    public static final String ENCRYPTED = "ENCRYPTED";
    public static final String ENCRYPTION_TYPE = "ENCRYPTION_TYPE";
    public static final String CONTENT_TYPE = "CONTENT_TYPE";
    public static final String CONTENT_LENGTH = "CONTENT_LENGTH";
    public static final String CONTENT_LANGUAGE = "CONTENT_LANGUAGE";
    public static final String CONTENT_CHECKSUM = "CONTENT_CHECKSUM";
    public static final String COMPRESSED = "COMPRESSED";
    public static final String COMPRESSION_TYPE = "COMPRESSION_TYPE";
    public static final String COMPRESSED_LENGTH = "COMPRESSED_LENGTH";
    public static final String STORAGE_CLASS = "STORAGE_CLASS";
    public static final String USER_META_LENGTH = "USER_META_LENGTH";
    public static final String TTL = "TTL";
    public static final String CREATED_AT = "CREATED_AT";
    public static final String UPLOADED_AT = "UPLOADED_AT";
    public static final String UPDATED_AT = "UPDATED_AT";
    public static final String BIG_FILE = "BIG_FILE";
    public static final String DELETED_AT = "DELETED_AT";
    /**
     * Built as a modifiable LinkedList, not a fixed-size view. The same instance is handed to
     * every caller and to ObjectsTrashTable, so adding or removing an entry changes the columns
     * every later caller sees.
     */
    private static final List<String> COLUMNS = new LinkedList<>(asList(
        ZOS_OBJECT_ID,
        ZOSB_ID,
        BUCKET_ID,
        BUCKET_GUID,
        BUCKET_NAME,
        PARTITION_ID,
        RESOURCE_ID,
        KEY,
        VERSION,
        BLOCK_ID,
        OWNER,
        UPLOADED_BY,
        ENCRYPTED,
        ENCRYPTION_TYPE,
        CONTENT_TYPE,
        CONTENT_LENGTH,
        CONTENT_LANGUAGE,
        CONTENT_CHECKSUM,
        COMPRESSED,
        COMPRESSION_TYPE,
        COMPRESSED_LENGTH,
        STORAGE_CLASS,
        USER_META_LENGTH,
        TTL,
        CREATED_AT,
        UPLOADED_AT,
        UPDATED_AT,
        BIG_FILE,
        DELETED_AT));

    /**
     * Returns the shared list itself, not a copy, in the order declared above.
     */
    public static List<String> getColumns() {
      return COLUMNS;
    }
  }

  /**
   * Only NAME is redeclared. ObjectsTrashTable.getColumns() resolves to the parent's static method
   * and returns the parent's list, so the trash table must keep the same columns in the same
   * order.
   */
  public static class ObjectsTrashTable extends ObjectsTable {
    public static final String NAME = "ObjectsTrash";
  }

  /**
   * Names for the buckets table; its ZOSB_ID, BUCKET_ID, BUCKET_GUID and BUCKET_NAME strings are
   * the same as the like-named ObjectsTable constants.
   */
  public static class BucketsTable implements SqlTable {
    public static final String NAME = "ZOSBuckets";
    public static final String ZOSB_ID = "ZOSB_ID";
    public static final String BUCKET_ID = "BUCKET_ID";
    public static final String BUCKET_GUID = "BUCKET_GUID";
    public static final String BUCKET_NAME = "BUCKET_NAME";
    public static final String OWNER = "OWNER";
    public static final String DATASPACE_ID = "DATASPACE_ID";
    public static final String VERSION_ENABLED = "VERSION_ENABLED";
    public static final String DEFAULT_ENCRYPTION = "DEFAULT_ENCRYPTION";
    public static final String GRID = "GRID";
    public static final String OBJECT_AUTO_EXPIRATION = "OBJECT_AUTO_EXPIRATION";
    public static final String EXPIRATION_TIME = "EXPIRATION_TIME";
    public static final String ACCESS_POLICY_ID = "ACCESS_POLICY_ID";
    public static final String LC_ID = "LC_ID";
    public static final String CREATED_AT = "CREATED_AT";
    public static final String UPDATED_AT = "UPDATED_AT";
    public static final String DELETED_AT = "DELETED_AT";
    public static final String ACTIVE_PARTITIONS = "ACTIVE_PARTITIONS";
    public static final String MAX_PARTITIONS = "MAX_PARTITIONS";
    /**
     * Gives the column order used by getColumns; a column constant declared above but left out of
     * this list will not appear in any list built from getColumns.
     */
    private static final List<String> COLUMNS = new LinkedList<>(asList(
        ZOSB_ID,
        BUCKET_ID,
        BUCKET_GUID,
        BUCKET_NAME,
        OWNER,
        DATASPACE_ID,
        VERSION_ENABLED,
        DEFAULT_ENCRYPTION,
        GRID,
        OBJECT_AUTO_EXPIRATION,
        EXPIRATION_TIME,
        ACCESS_POLICY_ID,
        LC_ID,
        CREATED_AT,
        UPDATED_AT,
        DELETED_AT,
        ACTIVE_PARTITIONS,
        MAX_PARTITIONS));

    /**
     * Returns the shared mutable list; a caller that needs to change it should copy it first.
     */
    public static List<String> getColumns() {
      return COLUMNS;
    }
  }

  /**
   * Names for the elements table. It uses SIZE and CHECKSUM where ObjectsTable uses CONTENT_LENGTH
   * and CONTENT_CHECKSUM, so the two tables' lists cannot be swapped for each other.
   */
  public static class ElementsTable implements SqlTable {
    public static final String NAME = "ZOSElements";
    public static final String EL_ID = "EL_ID";
    public static final String ZOSB_ID = "ZOSB_ID";
    public static final String CONTAINER_NAME = "CONTAINER_NAME";
    public static final String ELEMENT_NAME = "ELEMENT_NAME";
    public static final String RESOURCE_ID = "RESOURCE_ID";
    public static final String VERSION_ID = "VERSION_ID";
    public static final String BLOCK_ID = "BLOCK_ID";
    public static final String PARTITION_ID = "PARTITION_ID";
    public static final String OWNER = "OWNER";
    public static final String UPLOADED_BY = "UPLOADED_BY";
    public static final String ENCRYPTED = "ENCRYPTED";
    public static final String ENCRYPTION_TYPE = "ENCRYPTION_TYPE";
    public static final String CONTENT_TYPE = "CONTENT_TYPE";
    public static final String SIZE = "SIZE";
    public static final String CHECKSUM = "CHECKSUM";
    public static final String COMPRESSED = "COMPRESSED";
    public static final String COMPRESSION_TYPE = "COMPRESSION_TYPE";
    public static final String COMPRESSED_LENGTH = "COMPRESSED_LENGTH";
    public static final String TTL = "TTL";
    public static final String CREATED_AT = "CREATED_AT";
    public static final String UPDATED_AT = "UPDATED_AT";
    public static final String BIG_FILE = "BIG_FILE";
    public static final String DELETED_AT = "DELETED_AT";
    /**
     * Fixed column order for elements, shared by reference with ElementsTrashTable.
     */
    private static final List<String> COLUMNS = new LinkedList<>(asList(
        EL_ID,
        ZOSB_ID,
        CONTAINER_NAME,
        ELEMENT_NAME,
        RESOURCE_ID,
        VERSION_ID,
        BLOCK_ID,
        PARTITION_ID,
        OWNER,
        UPLOADED_BY,
        ENCRYPTED,
        ENCRYPTION_TYPE,
        CONTENT_TYPE,
        SIZE,
        CHECKSUM,
        COMPRESSED,
        COMPRESSION_TYPE,
        COMPRESSED_LENGTH,
        TTL,
        CREATED_AT,
        UPDATED_AT,
        BIG_FILE,
        DELETED_AT));

    public static List<String> getColumns() {
      return COLUMNS;
    }
  }

  /**
   * Hides NAME only; its columns and their order come from ElementsTable.
   */
  public static class ElementsTrashTable extends ElementsTable {
    public static final String NAME = "ElementsTrash";
  }

  /**
   * Names for the containers table; CONTAINER_ID and CONTAINER_NAME here are the same strings as
   * the like-named constants in ContainerElementsTable and ElementsTable.
   */
  public static class ContainersTable implements SqlTable {
    public static final String NAME = "ZOSContainers";
    public static final String CONTAINER_ID = "CONTAINER_ID";
    public static final String ZOSB_ID = "ZOSB_ID";
    public static final String BUCKET_NAME = "BUCKET_NAME";
    public static final String BUCKET_GUID = "BUCKET_GUID";
    public static final String CONTAINER_NAME = "CONTAINER_NAME";
    public static final String RESOURCE_ID = "RESOURCE_ID";
    public static final String VERSION_ID = "VERSION_ID";
    public static final String VERSION_TYPE = "VERSION_TYPE";
    public static final String DEFAULT_ENCRYPTION = "DEFAULT_ENCRYPTION";
    public static final String OWNER = "OWNER";
    public static final String UPLOADED_BY = "UPLOADED_BY";
    public static final String DATASPACE_ID = "DATASPACE_ID";
    public static final String GRID = "GRID";
    public static final String TTL = "TTL";
    public static final String CREATED_AT = "CREATED_AT";
    public static final String UPDATED_AT = "UPDATED_AT";
    public static final String DELETED_AT = "DELETED_AT";
    /**
     * Column order for containers, returned as-is by getColumns and shared with
     * ContainersTrashTable.
     */
    private static final List<String> COLUMNS = new LinkedList<>(asList(
        CONTAINER_ID,
        ZOSB_ID,
        BUCKET_NAME,
        BUCKET_GUID,
        CONTAINER_NAME,
        RESOURCE_ID,
        VERSION_ID,
        VERSION_TYPE,
        DEFAULT_ENCRYPTION,
        OWNER,
        UPLOADED_BY,
        DATASPACE_ID,
        GRID,
        TTL,
        CREATED_AT,
        UPDATED_AT,
        DELETED_AT));

    public static List<String> getColumns() {
      return COLUMNS;
    }
  }

  /**
   * Redeclares NAME and takes every column definition from ContainersTable.
   */
  public static class ContainersTrashTable extends ContainersTable {
    public static final String NAME = "ContainersTrash";
  }

  /**
   * Each row pairs a CONTAINER_ID with an EL_ID and also stores ELEMENT_NAME and CONTAINER_NAME;
   * the column strings match those in ContainersTable and ElementsTable.
   */
  public static class ContainerElementsTable implements SqlTable {
    public static final String NAME = "ZOSContainerElements";
    public static final String ZCE_ID = "ZCE_ID";
    public static final String CONTAINER_ID = "CONTAINER_ID";
    public static final String EL_ID = "EL_ID";
    public static final String ZOSB_ID = "ZOSB_ID";
    public static final String ELEMENT_NAME = "ELEMENT_NAME";
    public static final String CONTAINER_NAME = "CONTAINER_NAME";
    public static final String TTL = "TTL";
    public static final String DELETED_AT = "DELETED_AT";
    /**
     * Its eight entries are the order getColumns yields.
     */
    private static final List<String> COLUMNS = new LinkedList<>(asList(
        ZCE_ID,
        CONTAINER_ID,
        EL_ID,
        ZOSB_ID,
        ELEMENT_NAME,
        CONTAINER_NAME,
        TTL,
        DELETED_AT));

    public static List<String> getColumns() {
      return COLUMNS;
    }
  }

  /**
   * Reuses ContainerElementsTable's column list under its own NAME.
   */
  public static class ContainerElementsTrashTable extends ContainerElementsTable {
    public static final String NAME = "ContainerElementsTrash";
  }

  /**
   * Has just two columns, ZOS_OBJECT_ID and META_VALUE; ZOS_OBJECT_ID is the same string as
   * ObjectsTable.ZOS_OBJECT_ID.
   */
  public static class ObjectUserMetaDataTable implements SqlTable {
    public static final String NAME = "ObjectUserMetaData";
    public static final String ZOS_OBJECT_ID = "ZOS_OBJECT_ID";
    public static final String META_VALUE = "META_VALUE";
    /**
     * A two-element modifiable list; as with the other tables, callers share this one instance.
     */
    private static final List<String> COLUMNS = new LinkedList<>(asList(ZOS_OBJECT_ID, META_VALUE));

    public static List<String> getColumns() {
      return COLUMNS;
    }
  }

  /**
   * Hides NAME and inherits the two-column list unchanged.
   */
  public static class ObjectUserMetaDataTrashTable extends ObjectUserMetaDataTable {
    public static final String NAME = "ObjectUserMetaDataTrash";
  }

  /**
   * Names for the table stored as "StratusTasks"; its BUCKET_GUID, ZOSB_ID and BLOCK_ID strings
   * match the like-named constants in ObjectsTable.
   */
  public static class TaskTable implements SqlTable {
    public static final String NAME = "StratusTasks";
    public static final String ST_ID = "ST_ID";
    public static final String CLASS_NAME = "CLASS_NAME";
    public static final String BUCKET_GUID = "BUCKET_GUID";
    public static final String ZOSB_ID = "ZOSB_ID";
    public static final String TASK_FILE_GUID = "TASK_FILE_GUID";
    public static final String BLOCK_ID = "BLOCK_ID";
    public static final String STATUS = "STATUS";
    /**
     * Seven columns, in the order getColumns returns them.
     */
    private static final List<String> COLUMNS = new LinkedList<>(asList(
        ST_ID,
        CLASS_NAME,
        BUCKET_GUID,
        ZOSB_ID,
        TASK_FILE_GUID,
        BLOCK_ID,
        STATUS));

    public static List<String> getColumns() {
      return COLUMNS;
    }
  }

  /**
   * Rows pair a ZOSB_ID with a PARTITION_ID and an IS_ACTIVE column.
   */
  public static class ZOSBucketPartitionTable implements SqlTable {
    public static final String NAME = "ZOSBucketPartition";
    public static final String ZOSB_PARTITION_ID = "ZOSB_PARTITION_ID";
    public static final String ZOSB_ID = "ZOSB_ID";
    public static final String PARTITION_ID = "PARTITION_ID";
    public static final String IS_ACTIVE = "IS_ACTIVE";
    /**
     * Four columns in declared order; there is no trash subclass, so only this class uses the
     * list.
     */
    private static final List<String> COLUMNS = new LinkedList<>(
        asList(ZOSB_PARTITION_ID, ZOSB_ID, PARTITION_ID, IS_ACTIVE));

    public static List<String> getColumns() {
      return COLUMNS;
    }
  }
}
