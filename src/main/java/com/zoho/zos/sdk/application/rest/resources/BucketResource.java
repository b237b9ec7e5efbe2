/*
 * Target that names a single bucket and reports the BUCKET type. Instances come from the builder,
 * and toBuilder copies the name so a changed copy can be built.
 */
package com.zoho.zos.sdk.application.rest.resources;

public class BucketResource extends Resource {

  /**
   * Immutable Field
   */
  private final String bucketName;

  private BucketResource(Builder builder) {
    this.bucketName = builder.bucketName;
  }

  public String getBucketName() {
    return bucketName;
  }

  @Override
  public ResourceType getResourceType() {
    return ResourceType.BUCKET;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Returns a fresh builder seeded with this bucket name, so changing that builder leaves this
   * instance untouched.
   */
  public Builder toBuilder() {
    Builder builder = new Builder();
    builder.bucketName = bucketName;
    return builder;
  }

  public static class Builder {
    private String bucketName;

    private Builder() {}

    public Builder withBucketName(String bucketName) {
      this.bucketName = bucketName;
      return this;
    }

    public BucketResource build() {
      return new BucketResource(this);
    }
  }
}
