/*
 * Caller identified by a zuid, with an optional IAM User attached. Its type is always USER, and
 * the private constructor means it can only be created through its builder.
 */
package com.zoho.zos.sdk.application.rest.principal;

import com.adventnet.iam.User;

import java.util.Optional;

/**
 * A representation of a user.
 */
public class UserPrincipal extends Principal {

  /**
   * Immutable Field
   */
  private final String zuid;
  /**
   * May be null when the builder never set it, which is why the getter wraps it in an Optional.
   */
  private final User iamUser;

  private UserPrincipal(Builder builder) {
    this.zuid = builder.zuid;
    this.iamUser = builder.iamUser;
  }

  public String getZuid() {
    return zuid;
  }

  public Optional<User> getIamUser() {
    return Optional.ofNullable(iamUser);
  }

  @Override
  public PrincipalType getType() {
    return PrincipalType.USER;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private String zuid;
    private User iamUser;

    private Builder() {}

    public Builder setZuid(String zuid) {
      this.zuid = zuid;
      return this;
    }

    public Builder setIamUser(User iamUser) {
      this.iamUser = iamUser;
      return this;
    }

    /**
     * Builds without checks, so a principal with a null zuid is possible.
     */
    public UserPrincipal build() {
      return new UserPrincipal(this);
    }
  }
}
