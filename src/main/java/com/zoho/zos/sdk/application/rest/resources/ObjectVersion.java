/*
 * Pairs a key with an optional version. Values go through a Builder with a private constructor,
 * reachable only through builder(), and build copies them into final fields.
 */
package com.zoho.zos.sdk.application.rest.resources;

/**
 * One object key and, optionally, the version of it asked for.
 */
public class ObjectVersion {

  /**
   * Immutable Field
   */
  private final String key;
  private final String version;

  private ObjectVersion(Builder builder) {
    this.key = builder.key;
    this.version = builder.version;
  }

  public String getKey() {
    return key;
  }

  /**
   * Null when no version was given.
   */
  public String getVersion() {
    return version;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Nothing is validated: build accepts a null key as readily as a null version, and the builder
   * can be reused for further instances.
   */
  public static class Builder {
    private String key;
    private String version;

    private Builder() {}

    public Builder withKey(String key) {
      this.key = key;
      return this;
    }

    public Builder withVersion(String version) {
      this.version = version;
      return this;
    }

    public ObjectVersion build() {
      return new ObjectVersion(this);
    }
  }
}
