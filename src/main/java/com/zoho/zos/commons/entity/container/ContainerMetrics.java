/*
 * Immutable value holding one container's size in bytes, made through its Builder; a size never
 * set on the builder comes out as 0.
 */
package com.zoho.zos.commons.entity.container;

public class ContainerMetrics {

    private final long sizeBytes;

    public ContainerMetrics(Builder builder) {
        this.sizeBytes = builder.sizeBytes;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    //region Builder
    public static Builder builder(){
        return new Builder();
    }

    public static final class Builder {

        private long sizeBytes;

        public Builder withSizeBytes(long sizeBytes) {
            this.sizeBytes = sizeBytes;
            return this;
        }

        public ContainerMetrics build() {
            return new ContainerMetrics(this);
        }
    }
    //endregion
}
