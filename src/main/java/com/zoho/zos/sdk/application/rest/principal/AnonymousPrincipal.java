/*
 * Caller with no identity: it has no fields, reports the ANONYMOUS type, and can only be created
 * through its builder.
 */
package com.zoho.zos.sdk.application.rest.principal;

/**
 * Represents an anonymous principal.
 */
public class AnonymousPrincipal extends Principal {

  private AnonymousPrincipal() {
  }

  @Override
  public PrincipalType getType() {
    return PrincipalType.ANONYMOUS;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private Builder() {}

    public AnonymousPrincipal build() {
      return new AnonymousPrincipal();
    }
  }
}
