package com.zoho.zos.commons.dfs.params;

import com.zoho.zos.commons.fs.ObjectStore;

/**
 * Parameters for performing Write operation on a File Block
 *
 */
public class DfsFileWriteParams {

    private final ObjectStore store;
    /**
     * Kept as a short to match withReplicationCount, so callers must cast int literals, e.g.
     * (short) 2.
     */
    private final short replicationCount;
    private final boolean isGzipCompressionRequired;
    private final boolean isDrWriteRequired;

    /**
     * Values are copied from the builder, so later builder calls do not change an object that has
     * already been built. Unlike read and delete, no blockId is carried here.
     */
    private DfsFileWriteParams(Builder builder) {

        this.store = builder.store;
        this.replicationCount = builder.replicationCount;
        this.isGzipCompressionRequired = builder.isGzipCompressionRequired;
        this.isDrWriteRequired = builder.isDrWriteRequired;
    }

    /**
     * Supplies an Instance of {@link ObjectStore} through which the File will be
     * written into DFS
     * 
     * @return Instance of {@link ObjectStore}
     */
    public ObjectStore getStore() { return this.store; }

    /**
     * Supplies the No. of the Replications to be made for this File in DFS
     * 
     * @return short - holding the No. of the Replications to be made
     */
    public short getReplicationCount() { return this.replicationCount; }

    /**
     * Indicates whether the write operation must be performed in gzip compression
     * 
     * @return boolean - holding <code>true</code> if the write operation must be
     *         performed by compressing the File using gzip algorithm,
     *         <code>false</code> otherwise
     */
    public boolean isGzipCompressionRequired() { return this.isGzipCompressionRequired; }

    /**
     * Indicates whether the written file (using the Provided Instance of
     * {@link ObjectStore}) must be written into Configured DR too.
     * 
     * @return boolean - holding <code>true</code> if the written file must be
     *         written into DR too, <code>false</code> otherwise
     */
    public boolean isDrWriteRequired() { return this.isDrWriteRequired; }

    /**
     * Supplies a Builder to build Objects of Type {@link DfsFileWriteParams}
     * 
     * @return Builder object to build Objects of Type {@link DfsFileWriteParams}
     */
    public static Builder builder() { return new Builder(); }

    /**
     * Implements Builder Pattern for Objects of Type {@link DfsFileWriteParams}
     *
     */
    public static class Builder {

        private ObjectStore store;
        /**
         * Defaults: 3 replicas, no gzip compression, and DR write on. A caller that sets nothing
         * gets all three.
         */
        private short replicationCount = 3;
        private boolean isGzipCompressionRequired = false;
        private boolean isDrWriteRequired = true;

        private Builder() {
            // To ensure private access to the Constructor
        }

        /**
         * Sets the Instance of {@link ObjectStore} for performing Write operation.
         * 
         * @param store
         *              - Instance of {@link ObjectStore} for Writing the File into
         *              DFS
         * 
         * @return this Builder object
         */
        public Builder withStore(ObjectStore store) {
            this.store = store;
            return this;
        }

        /**
         * Sets the No. of the Replications to be made for this File in DFS
         * 
         * @param replicationCount
         *                         - No. of the Replications to be made
         * 
         * @return this Builder object
         */
        public Builder withReplicationCount(short replicationCount) {
            // No range check is made, so 0 or a negative count is passed on as given.
            this.replicationCount = replicationCount;
            return this;
        }

        /**
         * Sets if the Written File must be compressed using <code>gzip</code> algorithm
         * 
         * @param isGzipCompressionRequired
         *                                  - <code>true</code> if the write operation
         *                                  must be performed by compressing the File
         *                                  using gzip algorithm, <code>false</code>
         *                                  otherwise
         * 
         * @return this Builder object
         */
        public Builder shouldCompressGzip(boolean isGzipCompressionRequired) {
            // Files written with this set need shouldDecompressGzip(true) on read to get the
            // original bytes back.
            this.isGzipCompressionRequired = isGzipCompressionRequired;
            return this;
        }

        /**
         * Sets if the file written using the provided Instance of {@link ObjectStore}
         * must be written into Configured DR too.
         * 
         * @param isDrWriteRequired
         *                          - if the written file must be written into the
         *                          Configured DR too
         * 
         * @return this Builder object
         */
        public Builder shouldWriteToDr(boolean isDrWriteRequired) {
            // Unlike the delete params, there is no requirement that the delete DR flag match this
            // one.
            this.isDrWriteRequired = isDrWriteRequired;
            return this;
        }

        /**
         * Builds an Object of Type {@link DfsFileWriteParams} with the specified Params
         * 
         * @return Object of Type {@link DfsFileWriteParams}
         */
        public DfsFileWriteParams build() {

            // The store is the only required value. Every other field falls back to its default.
            if (null == this.store) {
                throw new IllegalArgumentException("`store` param is required");
            }
            return new DfsFileWriteParams(this);
        }
    }
}
