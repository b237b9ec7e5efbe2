/*
 * Immutable holder of a single name, created only through builder() because both the constructor
 * and the Builder's constructor are private. An unset name builds a ZService whose name is null.
 */
package com.zoho.zos.sdk.application;

/**
 * Identity of a calling service, held by a legacy WebRequest made from that service.
 */
public class ZService {

    private final String name;

    private ZService(Builder builder) {
        this.name = builder.name;
    }

    public String getName() {
        return name;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String name;

        private Builder() {
        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public ZService build() {
            return new ZService(this);
        }
    }
}
