/*
 * Holds a block id and a directory, built through a private-constructor Builder and unchangeable
 * afterwards. Equality and hashing look only at blockId. Two instances with the same id but
 * different directories are therefore equal and count as one in sets.
 */
package com.zoho.zos.commons;

import java.util.Objects;

public class DfsBlockInfo {
    public static final String EMPTY_STRING = "";
    private final String blockId;
    private final String directory;

    private DfsBlockInfo(Builder builder) {
        this.blockId = builder.blockId;
        this.directory = builder.directory;
    }

    public String getBlockId() {
        return blockId;
    }

    public String getDirectory() {
        return directory;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public int hashCode() {
        // With a single element, Objects.hash gives 31 + blockId.hashCode(), and 31 when blockId
        // is null.
        return Objects.hash(blockId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DfsBlockInfo that = (DfsBlockInfo) o;
        return Objects.equals(blockId, that.blockId);
    }

    public static class Builder {
        private String blockId;
        /**
         * A directory that is never set becomes the empty string, while blockId stays null.
         */
        private String directory = EMPTY_STRING;

        private Builder() {
        }

        public Builder setBlockId(String blockId) {
            this.blockId = blockId;
            return this;
        }

        public Builder setDirectory(String directory) {
            this.directory = directory;
            return this;
        }

        /**
         * No validation is done, so a null blockId is allowed; two such instances are equal.
         */
        public DfsBlockInfo build() {
            return new DfsBlockInfo(this);
        }
    }
}
