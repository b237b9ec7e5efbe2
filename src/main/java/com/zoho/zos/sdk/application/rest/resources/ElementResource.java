/*
 * Target addressing a named element inside a versioned container of a bucket, reporting the
 * ELEMENT type. Its four strings are copied from the builder and never change afterwards.
 * toBuilder seeds a new builder with all four, so a copy that differs in one field keeps the other
 * three.
 */
package com.zoho.zos.sdk.application.rest.resources;

/**
 * Represents an element resource associated with a container within a storage bucket.
 * Extends the Resource class.
 *
 */
public class ElementResource extends Resource{

  /**
   * Immutable Field
   */
  private final String bucketName;
  private final String elementName;
  private final String containerName;
  private final String containerVersion;

  /**
   * Public, but it still needs a Builder, and Builder's constructor is private, so callers reach
   * it only through builder() or toBuilder().
   */
  public ElementResource(Builder builder) {
    this.bucketName = builder.bucketName;
    this.elementName = builder.elementName;
    this.containerName = builder.containerName;
    this.containerVersion = builder.containerVersion;
  }
  public String getBucketName() {
    return bucketName;
  }

  public String getElementName() {
    return elementName;
  }

  public String getContainerName() {
    return containerName;
  }

  /**
   * Returned as stored, with no Optional wrapping; unset means null.
   */
  public String getContainerVersion() {
    return containerVersion;
  }

  @Override
  public ResourceType getResourceType() {
    return ResourceType.ELEMENT;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Copies all four fields. For example, toBuilder().withElementName("b").build() keeps the
   * bucket, container and version and changes only the element name.
   */
  public Builder toBuilder() {
    Builder builder = new Builder();
    builder.bucketName = bucketName;
    builder.elementName = elementName;
    builder.containerName = containerName;
    builder.containerVersion = containerVersion;
    return builder;
  }

  public static class Builder {
    private String bucketName;
    private String elementName;
    private String containerName;
    private String containerVersion;

    private Builder() {}

    public Builder withBucketName(String bucketName) {
      this.bucketName = bucketName;
      return this;
    }

    public Builder withElementName(String elementName) {
      this.elementName = elementName;
      return this;
    }

    public Builder withContainerName(String containerName) {
      this.containerName = containerName;
      return this;
    }
    public Builder withContainerVersion(String containerVersion) {
      this.containerVersion = containerVersion;
      return this;
    }
    /**
     * Performs no checks, so any field that was never set is null in the result.
     */
    public ElementResource build() {
      return new ElementResource(this);
    }
  }
}
