/*
 * Caller of the NIMBUS type that carries no data; its private constructor leaves the nested
 * builder as the only way to create one.
 */
package com.zoho.zos.sdk.application.rest.principal;

public class NimbusPrincipal extends Principal {
  private NimbusPrincipal() {

  }

  @Override
  public PrincipalType getType() {
    return PrincipalType.NIMBUS;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private Builder() {}

    public NimbusPrincipal build() {
      return new NimbusPrincipal();
    }
  }
}
