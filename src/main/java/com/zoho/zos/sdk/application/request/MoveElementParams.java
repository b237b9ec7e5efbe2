/*
 * Holds the names needed to move one element from a source container to a destination container in
 * a bucket, as an immutable value made through a builder. Each setter for a required name rejects
 * a blank value as soon as it is called. build then refuses any required name that was never set,
 * throwing ZOSException with INVALID_PARAMS. The destination container version is optional and
 * passes through unchecked, so it may be null.
 */
package com.zoho.zos.sdk.application.request;

import com.zoho.stratus.util.Strings;
import com.zoho.zos.sdk.application.exception.ZOSException;
import com.zoho.zos.sdk.application.pojo.cors.Validate;

public class MoveElementParams {
    private final String bucketName;
    private final String sourceContainerName;
    private final String destinationContainerName;
    private final String elementName;
    /**
     * Optional, and null when its setter was never called, because neither the setter nor build
     * checks it.
     */
    private final String destinationContainerVersion;

    private MoveElementParams(Builder builder) {
        this.bucketName = builder.bucketName;
        this.sourceContainerName = builder.sourceContainerName;
        this.destinationContainerName = builder.destinationContainerName;
        this.destinationContainerVersion = builder.destinationContainerVersion;
        this.elementName = builder.elementName;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getSourceContainerName() {
        return sourceContainerName;
    }

    public String getDestinationContainerName() {
        return destinationContainerName;
    }

    public String getElementName() {
        return elementName;
    }

    public String getDestinationContainerVersion() {
        return destinationContainerVersion;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Every field starts null, and the private constructor means a builder can only come from
     * MoveElementParams.builder().
     */
    public static final class Builder {
        private String bucketName;
        private String sourceContainerName;
        private String destinationContainerName;
        private String elementName;
        private String destinationContainerVersion;

        private Builder() {
        }

        public Builder setBucketName(String bucketName) {
            String paramName = "bucketName";
            Validate.paramNotBlank(bucketName, paramName);
            this.bucketName = bucketName;
            return this;
        }

        public Builder setSourceContainerName(String sourceContainerName) {
            String paramName = "sourceContainerName";
            Validate.paramNotBlank(sourceContainerName, paramName);
            this.sourceContainerName = sourceContainerName;
            return this;
        }

        public Builder setDestinationContainerName(String destinationContainerName) {
            String paramName = "destinationContainerName";
            Validate.paramNotBlank(destinationContainerName, paramName);
            this.destinationContainerName = destinationContainerName;
            return this;
        }

        /**
         * Unlike the other setters, this one accepts any value, null or blank included, and a
         * later call replaces the earlier one.
         */
        public Builder setDestinationContainerVersion(String destinationContainerVersion) {
            this.destinationContainerVersion = destinationContainerVersion;
            return this;
        }

        public Builder setElementName(String elementName) {
            String paramName = "elementName";
            Validate.paramNotBlank(elementName, paramName);
            this.elementName = elementName;
            return this;
        }

        /**
         * The setters already refuse blank input, so this check mainly catches a required setter
         * that was skipped. For example, setting the bucket and both containers but not the
         * element name throws here instead of returning a half-filled object.
         */
        public MoveElementParams build() throws ZOSException {
            // Validate required fields
            if (Strings.isNullOrEmpty(bucketName) || Strings.isNullOrEmpty(sourceContainerName)
                    || Strings.isNullOrEmpty(destinationContainerName) || Strings.isNullOrEmpty(elementName)) {
                throw new ZOSException("Mandatory params are required", ZOSException.ErrorCode.INVALID_PARAMS);
            }
            return new MoveElementParams(this);
        }
    }
}
