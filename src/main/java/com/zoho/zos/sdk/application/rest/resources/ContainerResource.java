package com.zoho.zos.sdk.application.rest.resources;

/**
 * Represents a container associated with a specific resource.
 * This class extends the `Resource` class and provides access to container information associated with a resource.
 *
 * <p>It includes information about the bucket name, container name, and container version related to a resource.</p>
 *
 */
public class ContainerResource extends Resource {

  /**
   * Immutable Field
   */
  private final String bucketName;
  private final String containerName;
  private final String containerVersion;

  /**
   * Copies the three builder fields as they are. None is checked, so any of them may be null.
   */
  public ContainerResource(Builder builder) {
   this.bucketName = builder.bucketName;
   this.containerName = builder.containerName;
   this.containerVersion = builder.containerVersion;
  }
  public String getBucketName() {
    return bucketName;
  }

  public String getContainerName() {
    return containerName;
  }

  /**
   * Returned as a plain string that may be null, unlike the Optional version on ObjectResource.
   */
  public String getContainerVersion() {
    return containerVersion;
  }

  @Override
  public ResourceType getResourceType() {
    return ResourceType.CONTAINER;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Returns a builder prefilled with all three fields. Building from it leaves this instance
   * unchanged.
   */
  public Builder toBuilder() {
    Builder builder = new Builder();
    builder.bucketName = bucketName;
    builder.containerName = containerName;
    builder.containerVersion = containerVersion;
    return builder;
  }

  public static class Builder {
    private String bucketName;
    private String containerName;
    private String containerVersion;

    private Builder() {}

    public Builder withBucketName(String bucketName) {
      this.bucketName = bucketName;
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

    public ContainerResource build() {
      return new ContainerResource(this);
    }
  }

}
