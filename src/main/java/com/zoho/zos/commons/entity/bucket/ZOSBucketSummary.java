/*
 * A read-only bucket summary that can only be built through the nested Builder, because its
 * constructor is private. Each Builder setter returns the builder so calls can chain, and build
 * copies the current values into a new summary. Later builder changes therefore do not alter
 * summaries already built. Builder fields left unset give a null name and date, a zero owner and
 * false flags.
 */
package com.zoho.zos.commons.entity.bucket;

import java.util.Date;

public class ZOSBucketSummary {
    private final String bucketName;
    private final long ownerZuid;
    private final boolean versioned;
    private boolean defaultEncryptionEnabled;
    /**
     * The Date reference is assigned directly, not copied, so the builder's caller and callers of
     * getCreatedAt share the same mutable object.
     */
    private final Date createdAt;

    private ZOSBucketSummary(Builder builder){
        this.bucketName=builder.bucketName;
        // The builder calls this value owner, and the summary stores it as ownerZuid.
        this.ownerZuid=builder.owner;
        this.versioned=builder.versioned;
        this.defaultEncryptionEnabled = builder.defaultEncryptionEnabled;
        this.createdAt = builder.createdAt;
    }
    public String getBucketName() {
        return bucketName;
    }
    public long getOwner() {
        return ownerZuid;
    }
    public boolean isVersioned() {
        return versioned;
    }
    public boolean isDefaultEncryptionEnabled() {
        return defaultEncryptionEnabled;
    }
    public Date getCreatedAt(){
        return createdAt;
    }


    public static final class Builder{
        private String bucketName;
        private long owner;
        private boolean versioned;
        private boolean defaultEncryptionEnabled;
        private Date createdAt;

        public Builder bucketName(String bucketName){
            this.bucketName=bucketName;
            return this;
        }
        public Builder owner(long ownerZuid){
            this.owner=ownerZuid;
            return this;
        }
        public Builder versioned(boolean versioned){
            this.versioned=versioned;
            return this;
        }
        public Builder defaultEncryptionEnabled(boolean defaultEncryptionEnabled){
            this.defaultEncryptionEnabled = defaultEncryptionEnabled;
            return this;
        }
        public Builder createdAt(Date createdAt){
            this.createdAt = createdAt;
            return this;
        }
        /**
         * Each call makes a new summary from the builder's current state, so one builder can
         * produce several summaries.
         */
        public ZOSBucketSummary build(){
            return new ZOSBucketSummary(this);
        }
    }
}
