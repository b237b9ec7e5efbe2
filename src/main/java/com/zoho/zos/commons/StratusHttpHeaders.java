/*
 * Holds only the names of custom x- prefixed HTTP headers, all lowercase, grouped as service and
 * request control, bucket details, object key and version, gzip compression and user ZUID; the
 * class has no behavior beyond these constants.
 */
package com.zoho.zos.commons;

public class StratusHttpHeaders {
  public static final String SERVICE_NAME = "x-service";
  public static final String SECRET_KEY = "x-secret-key";
  public static final String OVERWRITE = "x-overwrite";
  public static final String OWNER = "x-owner";

  public static final String BUCKET_NAME = "x-bucket";
  public static final String DATASPACE_ID = "x-dataspace-id";
  public static final String BUCKET_GUID = "x-bucket-guid";
  public static final String BUCKET_ID = "x-bucket-id";
  public static final String BUCKET_DEFAULT_ENCRYPTION = "x-bucket-default-encryption";
  public static final String BUCKET_CANNED_ACL = "x-bucket-acl";

  public static final String OBJECT_KEY = "x-key";
  public static final String OBJECT_VERSION = "x-key-version";

  public static final String COMPRESS_GZIP = "x-compress-gzip";

  public static final String USER_ZUID = "x-user-zuid";
}
