package com.zoho.zos.commons.dfs.params;

import com.zoho.zos.commons.fs.ObjectStore;

/**
 * Parameters for performing Delete operation on a provided File Block
 *
 */
public class DfsFileDeleteParams {

    private final ObjectStore store;
    private final String blockId;
    private final boolean isInstantDelete;
    private final boolean isDrDeleteRequired;

    /**
     * Values are copied from the builder, so later builder calls do not change an object that has
     * already been built.
     */
    private DfsFileDeleteParams(Builder builder) {

        this.store = builder.store;
        this.blockId = builder.blockId;
        this.isInstantDelete = builder.isInstantDelete;
        this.isDrDeleteRequired = builder.isDrDeleteRequired;
    }

    /**
     * Supplies an Instance of {@link ObjectStore} which will be used to delete the
     * File from DFS
     * 
     * @return instance of {@link ObjectStore}
     */
    public ObjectStore getStore() { return this.store; }

    /**
     * Supplies the YodaChain BlockId from which this File must be deleted
     * 
     * @return String - holding the YodaChain BlockId
     */
    public String getBlockId() { return this.blockId; }

    /**
     * Indicates whether this File must be deleted instantly
     * 
     * @return boolean - holding <code>true</code> if <code>target file</code> must
     *         be instantly deleted, <code>false</code> otherwise
     */
    public boolean isInstantDelete() { return this.isInstantDelete; }

    /**
     * Indicates whether this File should be deleted in the Configured DR too or not
     * 
     * @return boolean - holding <code>true</code> if <code>target file</code> must
     *         be deleted in DR too, <code>false</code> otherwise
     */
    public boolean isDrDeleteRequired() { return this.isDrDeleteRequired; }

    /**
     * Supplies a Builder to build Objects of Type {@link DfsFileDeleteParams}
     * 
     * @return Builder object to build Objects of Type
     *         {@link DfsFileDeleteParams}
     */
    public static Builder builder() { return new Builder(); }

    /**
     * Implements Builder Pattern for Objects of Type {@link DfsFileDeleteParams}
     *
     */
    public static class Builder {
        private ObjectStore store;
        private String blockId;
        /**
         * Defaults: a delete is deferred unless the caller asks for an instant one, and DR is
         * included unless the caller opts out with shouldDeleteFromDr(false).
         */
        private boolean isInstantDelete = false;
        private boolean isDrDeleteRequired = true;

        private Builder() {
            // To ensure private access to the Constructor
        }

        /**
         * Sets the Instance of {@link ObjectStore} for deleting the Target File from
         * DFS
         * 
         * @param store
         *              Instance of {@link ObjectStore} for deleting the File
         * 
         * @return this Builder object
         */
        public Builder withStore(ObjectStore store) {
            this.store = store;
            return this;
        }

        /**
         * Sets the YodaChain BlockId from which this File must be deleted from
         * 
         * @param blockId
         *                BlockId of this file
         * 
         * @return this Builder object
         */
        public Builder fromBlockId(String blockId) {
            // Only null is rejected at build time. An empty string is accepted.
            this.blockId = blockId;
            return this;
        }

        /**
         * Sets if the Target File should be instantly deleted
         * 
         * @param isInstantDelete
         *                        - <code>true</code> if <code>target file</code> must
         *                        be instantly deleted, <code>false</code> otherwise
         * 
         * @return this Builder object
         */
        public Builder shouldDeleteInstantly(boolean isInstantDelete) {
            this.isInstantDelete = isInstantDelete;
            return this;
        }

        /**
         * Sets if the Target File should be deleted in the Configured
         * DR too or not
         * 
         * @param isDrDeleteRequired
         *                           - <code>true</code> if <code>target file</code>
         *                           must be deleted from DR, <code>false</code>
         *                           otherwise
         * 
         * @return this Builder object
         */
        public Builder shouldDeleteFromDr(boolean isDrDeleteRequired) {
            this.isDrDeleteRequired = isDrDeleteRequired;
            return this;
        }

        /**
         * Builds an Object of Type {@link DfsFileDeleteParams} with the specified
         * Params
         * 
         * @return Object of Type {@link DfsFileDeleteParams}
         */
        public DfsFileDeleteParams build() {
            // Only the store and blockId are required, and the two flags always have values.
            // blockId is required even though DfsBigFile.delete does not pass it to the store.
            if (null == this.store) {
                throw new IllegalArgumentException("`store` param is required");
            }
            // Checked here for every file type, so both DfsNormalFile and DfsBigFile deletes need
            // a non-null blockId.
            if (null == this.blockId) {
                throw new IllegalArgumentException("`blockId` param is required");
            }

            return new DfsFileDeleteParams(this);
        }
    }
}
