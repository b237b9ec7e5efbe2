/*
 * Holds a name and a principal type, both fixed at construction; the private constructor leaves
 * the nested builder as the only way to create one.
 */
package com.zoho.zos.sdk.application.rest.principal;

public class SignedUrlPrincipal extends Principal {
    private final String principalName;
    private final PrincipalType principalType;

    private SignedUrlPrincipal(Builder builder) {
        this.principalName = builder.principalName;
        this.principalType = builder.principalType;
    }

    public String getName() {
        return this.principalName;
    }

    @Override
    public PrincipalType getType() {
        // Unlike the user principals, the type here comes from the builder, so it is null if
        // setPrincipalType was never called.
        return this.principalType;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String principalName;
        private PrincipalType principalType;

        public Builder setPrincipalName(String principalName) {
            this.principalName = principalName;
            return this;
        }

        public Builder setPrincipalType(PrincipalType principalType) {
            this.principalType = principalType;
            return this;
        }

        public SignedUrlPrincipal build() {
            return new SignedUrlPrincipal(this);
        }
    }

}
