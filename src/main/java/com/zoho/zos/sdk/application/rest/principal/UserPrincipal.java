/*
 * Carries a user's zuid and an optional IAM user record, filled in through a fluent builder and
 * reported as type USER; the public constructor and builder let subclasses such as the edge
 * variant reuse these fields.
 */
package com.zoho.zos.sdk.application.rest.principal;

import com.adventnet.iam.User;

import java.util.Optional;

public class UserPrincipal extends Principal {
    private final String zuid;
    private final User iamUser;

    public UserPrincipal(Builder builder) {
        this.zuid = builder.zuid;
        this.iamUser = builder.iamUser;
    }

    public String getZuid() {
        return zuid;
    }

    /**
     * A builder that never called setIamUser yields an empty Optional here rather than null.
     */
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

        public Builder setZuid(String zuid) {
            this.zuid = zuid;
            return this;
        }

        public Builder setIamUser(User iamUser) {
            this.iamUser = iamUser;
            return this;
        }

        public UserPrincipal build() {
            return new UserPrincipal(this);
        }
    }

}
