package com.zoho.zos.commons.dfs.params;

import com.zoho.zos.commons.fs.ObjectStore;

/**
 * Parameters for performing Read operation on a provided File Block
 *
 */
public class DfsFileReadParams {

    private final ObjectStore store;
    private final String blockId;
    private final boolean isCloseClientEnabled;
    private final boolean isGzipDecompressRequired;

    /**
     * Values are copied from the builder, so this object does not change if the builder is used
     * again.
     */
    private DfsFileReadParams(Builder builder) {

        this.store = builder.store;
        this.blockId = builder.blockId;
        this.isCloseClientEnabled = builder.isCloseClientEnabled;
        this.isGzipDecompressRequired = builder.isGzipDecompressRequired;
    }

    /**
     * Supplies an instance of {@link ObjectStore} which will be used to read the
     * file from DFS
     * 
     * @return Instance of {@link ObjectStore} which will be used to read the file
     */
    public ObjectStore getStore() { return this.store; }

    /**
     * Supplies the YodaChain BlockId from which this file must be read
     * 
     * @return String - holding the YodaChain BlockId of the File
     */
    public String getBlockId() { return this.blockId; }

    /**
     * Indicates whether the client of the {@link ObjectStore} must be
     * automatically closed once the read operation completed
     * 
     * @return boolean - holding <code>true</code> if the client is enabled to close
     *         once the read operation completed, <code>false</code> otherwise
     */
    public boolean isCloseClientEnabled() { return this.isCloseClientEnabled; }

    /**
     * Indicates whether the read operation must be performed in gzip decompression
     * 
     * @return boolean - holding <code>true</code> if the read operation must be
     *         performed by decompressing the File using gzip algorithm,
     *         <code>false</code> otherwise
     */
    public boolean isGzipDecompressRequired() { return this.isGzipDecompressRequired; }

    /**
     * Supplies a Builder to build Objects of Type {@link DfsFileReadParams}
     * 
     * @return Builder object to build Objects of Type {@link DfsFileReadParams}
     */
    public static Builder builder() { return new Builder(); }

    /**
     * Implements Builder Pattern for Objects of Type {@link DfsFileReadParams}
     *
     */
    public static class Builder {

        private ObjectStore store;
        private String blockId;
        /**
         * Defaults: the store client is not closed after reading, and content is read as stored,
         * without gzip decompression. This object only carries these flags, and the store reads
         * them.
         */
        private boolean isCloseClientEnabled = false;
        private boolean isGzipDecompressRequired = false;

        private Builder() {
            // To ensure private access to the Constructor
        }

        /**
         * Sets the Instance of {@link ObjectStore} for reading the File from DFS
         * 
         * @param store
         *              Instance of {@link ObjectStore} to read the file
         * 
         * @return this Builder object
         */
        public Builder withStore(ObjectStore store) {
            this.store = store;
            return this;
        }

        /**
         * Sets the YodaChain BlockId from which this file must be read
         * 
         * @param blockId
         *                YodaChain BlockId of this File
         * 
         * @return this Builder object
         */
        public Builder fromBlock(String blockId) {
            this.blockId = blockId;
            return this;
        }

        /**
         * Sets if the client of the provided Instance of {@link ObjectStore} must
         * be closed once read operation completed.
         * 
         * @param closeClient
         *                    - <code>true</code> if the client must be closed once
         *                    read operation completed, <code>false</code> otherwise
         * 
         * @return this Builder object
         */
        public Builder shouldAutoCloseClient(boolean closeClient) {
            // Enabling this ties the store's client to a single read, so a store shared across
            // several reads would normally leave it false.
            this.isCloseClientEnabled = closeClient;
            return this;
        }

        /**
         * Sets if the read operation must be done by decompressing the File using gzip
         * algorithm
         * 
         * @param isGzipDecompressRequired
         *                                 - <code>true</code> if the read operation
         *                                 must be performed by decompressing the
         *                                 File using gzip algorithm,
         *                                 <code>false</code> otherwise
         * 
         * @return this Builder object
         */
        public Builder shouldDecompressGzip(boolean isGzipDecompressRequired) {
            // Should match the shouldCompressGzip setting used when the file was written.
            this.isGzipDecompressRequired = isGzipDecompressRequired;
            return this;
        }

        /**
         * Builds an Object of Type {@link DfsFileReadParams} with the specified Params
         * 
         * @return Object of Type {@link DfsFileReadParams}
         */
        public DfsFileReadParams build() {

            // Both the store and blockId are required. Empty strings pass because only null is
            // checked.
            if (null == this.store) {
                throw new IllegalArgumentException("`store` param is required");
            }
            if (null == this.blockId) {
                throw new IllegalArgumentException("`blockId` param is required");
            }

            return new DfsFileReadParams(this);
        }
    }
}
