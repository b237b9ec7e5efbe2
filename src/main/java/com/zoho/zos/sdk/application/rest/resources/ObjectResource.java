/*
 * Target naming an object by bucket and key, with an optional version, and reporting the OBJECT
 * type. WebRequest.getObject reads these three values to find the stored object. Instances come
 * from the builder, and toBuilder copies all three values.
 */
package com.zoho.zos.sdk.application.rest.resources;

import java.util.Optional;

public class ObjectResource extends Resource{

  /**
   * Immutable Field
   */
  private final String bucketName;
  private final String objectKey;
  /**
   * Null means no version was given; the getter exposes this as an empty Optional instead of null.
   */
  private final String objectVersion;

  /**
   * Public, but it needs a Builder, which callers can only get from builder() or toBuilder().
   */
  public ObjectResource(Builder builder) {
    this.bucketName = builder.bucketName;
    this.objectKey = builder.objectKey;
    this.objectVersion = builder.objectVersion;
  }
  public String getBucketName() {
    return bucketName;
  }

  public String getObjectKey() {
    return objectKey;
  }

  /**
   * A new Optional is made on each call; WebRequest.getObject unwraps it, so an absent version
   * reaches the lookup as null.
   */
  public Optional<String> getObjectVersion() {
    return Optional.ofNullable(objectVersion);
  }

  @Override
  public ResourceType getResourceType() {
    return ResourceType.OBJECT;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Builder toBuilder() {
    Builder builder = new Builder();
    builder.bucketName = bucketName;
    builder.objectKey = objectKey;
    builder.objectVersion = objectVersion;
    return builder;
  }

  public static class Builder {
    private String bucketName;
    private String objectKey;
    private String objectVersion;

    private Builder() {}

    public Builder withBucketName(String bucketName) {
      this.bucketName = bucketName;
      return this;
    }

    public Builder withObjectKey(String objectKey) {
      this.objectKey = objectKey;
      return this;
    }

    public Builder withObjectVersion(String objectVersion) {
      this.objectVersion = objectVersion;
      return this;
    }

    public ObjectResource build() {
      return new ObjectResource(this);
    }
  }
}
