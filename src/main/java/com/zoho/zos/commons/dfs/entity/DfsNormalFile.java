/*
 * Represents an ordinary file addressed by a partition id and a file name, whose store path is
 * computed once in the constructor: bare for partition 0, otherwise prefixed with the partition
 * id. Read and write hand a DfsFileJsonInfo description to the store given in the params. Delete
 * passes that single path, with the params' block id and flags, to the store's instant or regular
 * file delete. The Builder requires only the file name.
 */
package com.zoho.zos.commons.dfs.entity;

import com.zoho.zos.commons.dfs.DfsFileJsonInfo;
import com.zoho.zos.commons.dfs.params.DfsFileDeleteParams;
import com.zoho.zos.commons.dfs.params.DfsFileReadParams;
import com.zoho.zos.commons.dfs.params.DfsFileWriteParams;
import com.zoho.zos.commons.fs.StoreException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

public class DfsNormalFile implements DfsFile {

    private final int partitionId;
    private final String fileName;
    private final String fullFilePath;

    private static final String PARTITIONED_PATH_TEMPLATE = "%d/%s";

    private DfsNormalFile(Builder builder) {
        this.partitionId = builder.partitionId;
        this.fileName = builder.fileName;

        // Example: partition 0 with "a.txt" gives "a.txt"; partition 3 gives "3/a.txt". Any
        // nonzero id, negative ones included, gets the prefix.
        if (this.partitionId == 0) {
            this.fullFilePath = this.fileName;
        }
        else {
            this.fullFilePath = String.format(PARTITIONED_PATH_TEMPLATE, this.partitionId, this.fileName);
        }
    }

    public int getPartitionId() {
        return partitionId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFullFilePath() {
        return fullFilePath;
    }

    @Override
    public InputStream read(DfsFileReadParams params) throws StoreException {
        // Same flow as big files: describe the file as JSON, then let the params' store open the
        // stream.
        return params.getStore().read(DfsFileJsonInfo.forRead(this, params));
    }

    @Override
    public OutputStream write(DfsFileWriteParams params) throws StoreException {
        return params.getStore().write(DfsFileJsonInfo.forWrite(this, params));
    }

    @Override
    public void delete(DfsFileDeleteParams params) throws StoreException {
        // The store's delete calls take a list, so the one path is wrapped in an immutable
        // single-element list.
        List<String> filePathList = Collections.singletonList(this.fullFilePath);
        if (params.isInstantDelete()) {
            params.getStore().deleteFilesInstantly(filePathList, params.getBlockId(), params.isDrDeleteRequired());
        }
        else {
            params.getStore().deleteFiles(filePathList, params.getBlockId(), params.isDrDeleteRequired());
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Default 0 selects the unprefixed path.
         */
        private int partitionId = 0;
        private String fileName;

        private Builder() {}

        public Builder withPartitionId(int partitionId) {
            this.partitionId = partitionId;
            return this;
        }

        public Builder withFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        /**
         * Without a file name no path could be formed, so build fails fast.
         */
        public DfsNormalFile build() {
            if (this.fileName == null) {
                throw new IllegalArgumentException("`fileName` param is required");
            }
            return new DfsNormalFile(this);
        }
    }
}
