/*
 * Caller identified only by a service name. It reports the Z_SERVICE type and is created only
 * through its builder.
 */
package com.zoho.zos.sdk.application.rest.principal;

/**
 * A representation of a service.
 */
public class ZServicePrincipal extends Principal {

  /**
   * Immutable Field
   */
  private final String serviceName;

  private ZServicePrincipal(Builder builder) {
    this.serviceName = builder.serviceName;
  }

  public String getServiceName() {
    return serviceName;
  }

  @Override
  public PrincipalType getType() {
    return PrincipalType.Z_SERVICE;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private String serviceName;

    private Builder() {}

    /**
     * Sets the name that getServiceName returns; a builder that is never given one builds a
     * principal with a null name.
     */
    public Builder withName(String serviceName) {
      this.serviceName = serviceName;
      return this;
    }

    public ZServicePrincipal build() {
      return new ZServicePrincipal(this);
    }
  }
}
