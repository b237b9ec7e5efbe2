/*
 * Holds the inputs for reading the content of every element in one container version: where to
 * find it, how to decrypt it, and an optional function that decides the order. Values are gathered
 * on the mutable Builder and copied once into final fields by the constructor, so an instance does
 * not change after it is built. build() checks nothing, so any field never set stays null, or zero
 * for the decryption id.
 */
package com.zoho.zos.commons.entity.container;

import com.zoho.zos.commons.entity.element.ZOSElement;

import java.util.List;
import java.util.function.Function;

public class GetAllElementsContentParams {

    private final String bucketName;
    private final String containerName;
    private final String containerVersion;
    private final String decryptionCSK;
    private final long decryptionId;
    /**
     * Receives a list of elements and returns a list; because the result is a new list, the
     * function can reorder entries and also drop them.
     */
    private final Function<List<ZOSElement>, List<ZOSElement>> orderProvider;

    public GetAllElementsContentParams(Builder builder) {
        this.bucketName = builder.bucketName;
        this.containerName = builder.containerName;
        this.containerVersion = builder.containerVersion;
        this.decryptionCSK = builder.decryptionCSK;
        // The id is a primitive long, so a builder that never called withDecryptionId gives 0 here
        // rather than null.
        this.decryptionId = builder.decryptionId;
        this.orderProvider = builder.orderProvider;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getContainerName() {
        return containerName;
    }

    public String getContainerVersion() {
        return containerVersion;
    }

    public long getDecryptionId() {
        return decryptionId;
    }

    public String getDecryptionCSK() {
        return decryptionCSK;
    }

    public Function<List<ZOSElement>, List<ZOSElement>> getOrderProvider() {
        return orderProvider;
    }

    //region Builder
    public static Builder builder() {
        return new Builder();
    }
    /**
     * Each with method assigns one field and returns this builder, so calls chain in any order and
     * a repeated call keeps only the last value.
     */
    public static final class Builder {

        private String bucketName;
        private String containerName;
        private String containerVersion;
        private String decryptionCSK;
        private long decryptionId;
        private Function<List<ZOSElement>, List<ZOSElement>> orderProvider;

        public Builder withBucketName(String bucketName) {
            this.bucketName = bucketName;
            return this;
        }

        public Builder withContainerName(String containerName) {
            this.containerName = containerName;
            return this;
        }

        public Builder withContainerVersion(String containerVersion) {
            this.containerVersion = containerVersion;
            return this;
        }

        public Builder withDecryptionCSK(String decryptionCSK) {
            this.decryptionCSK = decryptionCSK;
            return this;
        }

        public Builder withDecryptionId(long decryptionId) {
            this.decryptionId = decryptionId;
            return this;
        }

        public Builder withOrderProvider(Function<List<ZOSElement>, List<ZOSElement>> orderProvider) {
            this.orderProvider = orderProvider;
            return this;
        }

        /**
         * The values are copied into the new instance at this point, so later changes to the
         * builder do not alter an instance already built.
         */
        public GetAllElementsContentParams build() {
            return new GetAllElementsContentParams(this);
        }
    }
    //endregion
}
