/*
 * Carries the bucket, container, optional container version and list of element names for a purge,
 * made through a builder whose setters check each value as it arrives. Unlike MoveElementParams,
 * build runs no final check. Any field whose setter was skipped therefore stays null, except the
 * version, which defaults to an empty string.
 */
package com.zoho.zos.sdk.application.request;

import com.zoho.zos.sdk.application.pojo.cors.Validate;

import java.util.Collections;
import java.util.List;

public class PurgeElementParams {
    private final String bucketName;
    private final String containerName;
    private final String containerVersion;
    /**
     * Holds the read-only wrapper made in withElementNames, so callers of getElementsNames cannot
     * add or remove names through it.
     */
    private final List<String> elementNames;

    private PurgeElementParams(Builder builder) {
        this.bucketName = builder.bucketName;
        this.containerName = builder.containerName;
        this.elementNames = builder.elementsNames;
        this.containerVersion = builder.containerVersion;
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

    public List<String> getElementsNames() {
        return elementNames;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String bucketName;
        private String containerName;
        /**
         * Starts as an empty string, not null. Because withContainerVersion rejects blank input,
         * an empty version here means that setter was never called.
         */
        private String containerVersion = "";
        private List<String> elementsNames;

        private Builder() {
        }

        public Builder withBucketName(String bucketName) {
            String paramName = "bucketName";
            Validate.paramNotBlank(bucketName, paramName);
            this.bucketName = bucketName;
            return this;
        }

        public Builder withContainerName(String containerName) {
            String paramName = "containerName";
            Validate.paramNotBlank(containerName, paramName);
            this.containerName = containerName;
            return this;
        }

        public Builder withContainerVersion(String containerVersion) {
            String paramName = "containerVersion";
            Validate.paramNotBlank(containerVersion, paramName);
            this.containerVersion = containerVersion;
            return this;
        }

        public Builder withElementNames(List<String> elementsNames) {
            String paramName = "elementsNames";
            Validate.paramNotNull(elementsNames, paramName);
            // The wrapper is a view over the caller's list, not a copy, so later changes the
            // caller makes to that list still show through the built object.
            this.elementsNames = Collections.unmodifiableList(elementsNames);
            return this;
        }

        public PurgeElementParams build() {
            return new PurgeElementParams(this);
        }
    }
}
