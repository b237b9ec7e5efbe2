/*
 * Describes a validated request to read a byte range of one object, with optional decryption
 * inputs. It is made only through Builder, whose constructor is private. build() requires a bucket
 * name, a key and an explicitly set range begin, and it rejects a negative begin combined with a
 * nonzero end. RangeRead.setEncryptionIdForObject later reads decryptionId, parsed as a long, for
 * SSE_ZOS objects, and decryptionCSK for SSE_C objects.
 */
package com.zoho.zos.commons.entity.object;

import com.zoho.stratus.util.Strings;
import com.zoho.zos.sdk.application.exception.ZOSException;

public class RangeReadObject {

    private final String bucketName;
    private final String key;
    private final String version;
    private long rangeBegin = 0;
    private long rangeEnd = 0;
    private final String decryptionId;
    private final String decryptionCSK;

    /**
     * Separates an unset range begin from an explicit begin of 0, since both leave rangeBegin at
     * 0.
     */
    private boolean hasRangeBegin = false;

    /**
     * Public, but a Builder can only come from builder(), so every instance has passed build()'s
     * checks.
     */
    public RangeReadObject(Builder builder) {
       this.rangeBegin = builder.rangeBegin;
       this.rangeEnd = builder.rangeEnd;
       this.key = builder.key;
       this.version = builder.version;
       this.bucketName = builder.bucketName;
       this.decryptionId = builder.decryptionId;
       this.decryptionCSK = builder.decryptionCSK;
       this.hasRangeBegin = builder.hasRangeBegin;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }

    public String getVersion() {
        return version;
    }

    public long getRangeBegin() {
        return rangeBegin;
    }

    public long getRangeEnd() {
        return rangeEnd;
    }

    public String getDecryptionId() {
        return decryptionId;
    }

    public String getDecryptionCSK() {
        return decryptionCSK;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String bucketName;
        private String key;
        private String version;
        private long rangeBegin;
        private long rangeEnd;
        private String decryptionId;
        private String decryptionCSK;

        private boolean hasRangeBegin = false;

        private Builder() {
        }

        public Builder withBucketName(String bucketName) {
            this.bucketName = bucketName;
            return this;
        }

        public Builder withKey(String key) {
            this.key = key;
            return this;
        }

        public Builder withVersion(String version) {
            this.version = version;
            return this;
        }

        /**
         * Only this method sets hasRangeBegin, so build() fails unless it was called, even when
         * called with 0.
         */
        public Builder withRangeBegin(long rangeBegin) {
            this.rangeBegin = rangeBegin;
            this.hasRangeBegin = true;
            return this;
        }

        public Builder withRangeEnd(long rangeEnd) {
            this.rangeEnd = rangeEnd;
            return this;
        }

        public Builder withDecryptionId(String decryptionId) {
            this.decryptionId = decryptionId;
            return this;
        }

        public Builder withDecryptionCSK(String decryptionCSK) {
            this.decryptionCSK = decryptionCSK;
            return this;
        }

        public RangeReadObject build() throws ZOSException {
            // Strings.isNullOrEmpty rejects both null and empty bucket names and keys.
            if (Strings.isNullOrEmpty(this.bucketName)
                    || Strings.isNullOrEmpty(this.key)
                    || !this.hasRangeBegin) {
                throw new ZOSException("One of the params [bucket_name], [object_key] or [range_begin] is missing", ZOSException.ErrorCode.INVALID_PARAMS);
            }
            // A negative begin is valid only when rangeEnd stays 0. For example, begin -500 with
            // end 0 builds, but begin -500 with end 900 throws INVALID_PARAMS.
            if (this.rangeBegin < 0 &&
                    this.rangeEnd != 0) {
                throw new ZOSException("[range_end] will not be validated if [range_begin] param is less than 0", ZOSException.ErrorCode.INVALID_PARAMS);
            }

            return new RangeReadObject(this);
        }
    }
}
