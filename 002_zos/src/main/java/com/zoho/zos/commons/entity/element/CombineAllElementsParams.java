/*
 * Holds the inputs for joining all elements of a container version into one object: source bucket,
 * container and version, target object key and owner, the overwrite, compress and
 * container-metadata flags, and how to decrypt. Decryption is given as two functions applied to
 * each ZOSElement, so each element can resolve its own id and customer-supplied key instead of all
 * sharing one. Values are set on the Builder and copied by the constructor. build() does no
 * checks, so unset strings and functions stay null and unset flags stay false.
 */
package com.zoho.zos.commons.entity.element;

import java.util.function.Function;

public class CombineAllElementsParams {

    private final String bucketName;
    private final String containerName;
    private final String containerVersion;
    private final String objectKey;
    private final String owner;
    private final boolean overwrite;
    private boolean retrieveContainerMetadata;
    /**
     * Maps one element to the decryption id to use for it; null when withDecryptionIdProvider was
     * never called.
     */
    private final Function<ZOSElement, Long> decryptionIdProvider;
    /**
     * Maps one element to its customer-supplied key string; null when withDecryptionCskProvider
     * was never called.
     */
    private final Function<ZOSElement, String> decryptionCskProvider;
    private final boolean compress;

    /**
     * Fields are assigned in a different order from their declarations, but each is set exactly
     * once from the builder field of the same name, so the order carries no meaning.
     */
    public CombineAllElementsParams(Builder builder) {
        this.containerName = builder.containerName;
        this.bucketName = builder.bucketName;
        this.containerVersion = builder.containerVersion;
        this.objectKey = builder.objectKey;
        this.owner = builder.owner;
        this.overwrite = builder.overwrite;
        this.decryptionIdProvider = builder.decryptionIdProvider;
        this.decryptionCskProvider = builder.decryptionCskProvider;
        this.compress = builder.compress;
        this.retrieveContainerMetadata = builder.retrieveContainerMetadata;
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

    public String getObjectKey() {
        return objectKey;
    }

    public String getOwner() {
        return owner;
    }

    public Function<ZOSElement, Long> getDecryptionIdProvider() {
        return decryptionIdProvider;
    }

    public Function<ZOSElement, String> getDecryptionCskProvider() {
        return decryptionCskProvider;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public boolean isCompress() {
        return compress;
    }

    public boolean isRetrieveContainerMetadata() {
        return retrieveContainerMetadata;
    }

    //region Builder
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Both the with and set methods store one value and return this builder for chaining. The
     * three booleans default to false, so a bare build() asks for no overwrite, no compression and
     * no container metadata.
     */
    public static final class Builder {

        private String bucketName;
        private String containerName;
        private String containerVersion;
        private String objectKey;
        private String owner;
        private boolean overwrite;
        private Function<ZOSElement, Long> decryptionIdProvider;
        private Function<ZOSElement, String> decryptionCskProvider;
        private boolean compress;
        private boolean retrieveContainerMetadata;

        public Builder withBucketName(String bucketName) {
            this.bucketName = bucketName;
            return this;
        }

        public Builder withContainerName(String containerName) {
            this.containerName = containerName;
            return this;
        }

        public Builder withDecryptionIdProvider(Function<ZOSElement, Long> decryptionIdProvider) {
            this.decryptionIdProvider = decryptionIdProvider;
            return this;
        }

        public Builder withDecryptionCskProvider(Function<ZOSElement, String> decryptionCskProvider) {
            this.decryptionCskProvider = decryptionCskProvider;
            return this;
        }

        public Builder withContainerVersion(String containerVersion) {
            this.containerVersion = containerVersion;
            return this;
        }

        public Builder withObjectKey(String objectKey) {
            this.objectKey = objectKey;
            return this;
        }

        public Builder withOwner(String owner) {
            this.owner = owner;
            return this;
        }

        public Builder setOverwrite(boolean overwrite) {
            this.overwrite = overwrite;
            return this;
        }

        public Builder setCompress(boolean compress) {
            this.compress = compress;
            return this;
        }

        public Builder setRetrieveContainerMetadata(boolean retrieveContainerMetadata) {
            this.retrieveContainerMetadata = retrieveContainerMetadata;
            return this;
        }

        /**
         * Passes the builder itself to the public constructor, which copies every value at once;
         * the builder can then be changed or reused without touching this instance.
         */
        public CombineAllElementsParams build() {
            return new CombineAllElementsParams(this);
        }
    }
    //endregion
}
