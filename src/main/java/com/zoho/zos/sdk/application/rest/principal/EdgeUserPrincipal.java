/*
 * Extends the user principal with an edge region and reports EDGE_USER as its type; one builder
 * feeds both the inherited fields and the region.
 */
package com.zoho.zos.sdk.application.rest.principal;

public class EdgeUserPrincipal extends UserPrincipal {
    private String edgeRegion;

    public EdgeUserPrincipal(Builder builder) {
        super(builder);
        this.edgeRegion = builder.edgeRegion;
    }

    @Override
    public PrincipalType getType() {
        return PrincipalType.EDGE_USER;
    }

    public String getEdgeRegion() {
        return this.edgeRegion;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends UserPrincipal.Builder {
        private String edgeRegion;

        /**
         * Inherited setters return the parent builder type, so chain this first; build still runs
         * the override below at runtime and returns an EdgeUserPrincipal.
         */
        public Builder withEdgeRegion(String edgeRegion) {
            this.edgeRegion = edgeRegion;
            return this;
        }

        @Override
        public EdgeUserPrincipal build() {
            return new EdgeUserPrincipal(this);
        }
    }
}
