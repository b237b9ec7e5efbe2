/*
 * Holds the bucket, container and element names and the optional decryption details for reading
 * one element, as an immutable value made only through its nested Builder. The Builder's three
 * name setters pass their argument through Validate.paramNotBlank before storing it, and every
 * setter returns the builder for chaining. build() copies every field into a new GetElementParams
 * and checks nothing, so a name that was never set arrives as null.
 */
package com.zoho.zos.commons.entity.element;

import com.zoho.zos.sdk.application.pojo.cors.Validate;

public class GetElementParams {
    private final String bucketName;
    private final String containerName;
    private final String elementName;
    private final String containerVersion;
    private final String decryptionCSK;
    private final long decryptionId;

    /**
     * Private, so instances come only from Builder.build(), which passes itself in to be copied
     * field by field.
     */
    private GetElementParams(final Builder builder) {
        this.bucketName = builder.bucketName;
        this.containerName = builder.containerName;
        this.containerVersion = builder.containerVersion;
        this.elementName = builder.elementName;
        this.decryptionCSK = builder.decryptionCSK;
        this.decryptionId = builder.decryptionId;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getContainerName() {
        return containerName;
    }

    public String getElementName() {
        return elementName;
    }

    public String getContainerVersion() {
        return containerVersion;
    }

    public String getDecryptionCSK() {
        return decryptionCSK;
    }

    public long getDecryptionId() {
        return decryptionId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private String bucketName;
        private String containerName;
        private String elementName;
        /**
         * An empty string, not null, is the default; passing null to setContainerVersion replaces
         * it with null.
         */
        private String containerVersion = "";
        private String decryptionCSK;
        /**
         * -1 is the value when no decryption id is set; setDecryptionId accepts any value,
         * including negatives.
         */
        private long decryptionId = -1L;

        private Builder() {
        }


        public Builder setBucketName(String bucketName) {
            Validate.paramNotBlank(bucketName, "bucketName");
            this.bucketName = bucketName;
            return this;
        }

        public Builder setContainerName(String containerName) {
            Validate.paramNotBlank(containerName, "containerName");
            this.containerName = containerName;
            return this;
        }

        public Builder setContainerVersion(String containerVersion) {
            this.containerVersion = containerVersion;
            return this;
        }

        public Builder setElementName(String elementName) {
            Validate.paramNotBlank(elementName, "elementName");
            this.elementName = elementName;
            return this;
        }

        /**
         * Unlike the name setters, nothing is checked here, so a null or blank key is stored as
         * given.
         */
        public Builder setDecryptionCSK(String decryptionCSK) {
            this.decryptionCSK = decryptionCSK;
            return this;
        }

        public Builder setDecryptionId(long decryptionId) {
            this.decryptionId = decryptionId;
            return this;
        }

        public GetElementParams build() {
            return new GetElementParams(this);
        }
    }
}
