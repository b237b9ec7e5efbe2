/*
 * Target that selects several objects in one bucket, as a list of object versions together with a
 * list of prefixes, and reports the ZIP_OBJECTS type. Both lists default to empty in the builder
 * and are kept by reference, not copied. toBuilder hands the same list instances to the new
 * builder.
 */
package com.zoho.zos.sdk.application.rest.resources;

import java.util.ArrayList;
import java.util.List;

public class ZipObjectsResource extends Resource{

  /**
   * Immutable Field
   */
  private final String buketName;
  /**
   * Same list the builder held, so changes made through the getter or by the original supplier are
   * visible here.
   */
  private final List<ObjectVersion> objectVersionList;
  private final List<String> prefix;

  public ZipObjectsResource(Builder builder) {
    this.buketName = builder.bucketName;
    this.objectVersionList = builder.objectVersionList;
    this.prefix = builder.prefix;
  }

  public String getBuketName() {
    return buketName;
  }

  public List<ObjectVersion> getObjectVersionList() {
    return objectVersionList;
  }

  public List<String> getPrefix() {
    return prefix;
  }

  @Override
  public ResourceType getResourceType() {
    return ResourceType.ZIP_OBJECTS;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * The new builder shares both lists with this instance, so adding to one of them also changes
   * what this resource returns.
   */
  public Builder toBuilder() {
    Builder builder = new Builder();
    builder.bucketName = buketName;
    builder.prefix = prefix;
    builder.objectVersionList = objectVersionList;
    return builder;
  }

  public static class Builder {
    private String bucketName;
    /**
     * Empty by default, so an unset list reads as empty rather than null; passing null to
     * withObjectVersionList still stores null.
     */
    private List<ObjectVersion> objectVersionList = new ArrayList<>();
    private List<String> prefix = new ArrayList<>();

    private Builder() {
    }

    public Builder withBucketName(String bucketName) {
      this.bucketName = bucketName;
      return this;
    }

    public Builder withObjectVersionList(List<ObjectVersion> objectVersionList) {
      this.objectVersionList = objectVersionList;
      return this;
    }

    public Builder withPrefix(List<String> prefix) {
      this.prefix = prefix;
      return this;
    }

    public ZipObjectsResource build() {
      return new ZipObjectsResource(this);
    }
  }
}
