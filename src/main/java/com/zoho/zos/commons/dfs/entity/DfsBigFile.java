/*
 * Represents a large file stored under its own directory, `BIGFILE/<directoryName>/<fileName>`,
 * with both paths worked out once at construction. Read and write build a JSON description through
 * DfsFileJsonInfo and pass it to the store carried in the params. Delete removes the whole
 * directory rather than the single file, either instantly or through the store's regular directory
 * delete. Instances come only from the Builder, which requires a file name and falls back to it as
 * the directory name.
 */
package com.zoho.zos.commons.dfs.entity;

import com.zoho.zos.commons.dfs.DfsFileJsonInfo;
import com.zoho.zos.commons.dfs.params.DfsFileDeleteParams;
import com.zoho.zos.commons.dfs.params.DfsFileReadParams;
import com.zoho.zos.commons.dfs.params.DfsFileWriteParams;
import com.zoho.zos.commons.fs.StoreException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DfsBigFile implements DfsFile {

    private final String directoryName;
    private final String fileName;
    private final long sizeBytes;
    /**
     * Directory that delete removes. It is fixed at construction, so it always matches
     * directoryName.
     */
    private final String relativeDirectoryPath;
    private final String relativeFilePath;

    private static final String RELATIVE_DIRECTORY_PATH_FORMAT = "BIGFILE/%s";
    private static final String RELATIVE_FILE_PATH_FORMAT = "BIGFILE/%s/%s";

    private static final Logger LOG = Logger.getLogger(DfsBigFile.class.getName());

    private DfsBigFile(Builder builder) {
        directoryName = builder.directoryName;
        fileName = builder.fileName;
        sizeBytes = builder.sizeBytes;

        // Example: directoryName "abc" and fileName "data" give "BIGFILE/abc" and
        // "BIGFILE/abc/data"; build() ensures directoryName is never null here.
        relativeDirectoryPath = String.format(RELATIVE_DIRECTORY_PATH_FORMAT, this.directoryName);
        relativeFilePath = String.format(RELATIVE_FILE_PATH_FORMAT, this.directoryName, this.fileName);
    }

    public String getDirectoryName() {
        return directoryName;
    }

    public String getFileName() {
        return fileName;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    public String getRelativeFilePath() {
        return relativeFilePath;
    }

    @Override
    public InputStream read(DfsFileReadParams params) throws StoreException {
        // The store comes from the params, not from this entity, so the same file can be read
        // through whichever store the caller supplies; the stream is returned as the store
        // produced it.
        JSONObject info = DfsFileJsonInfo.forRead(this, params);
        return params.getStore().read(info);
    }

    @Override
    public OutputStream write(DfsFileWriteParams params) throws StoreException {
        // Mirrors read: only the JSON description differs, built by forWrite so write-specific
        // params can be included.
        JSONObject info = DfsFileJsonInfo.forWrite(this, params);
        return params.getStore().write(info);
    }

    @Override
    public void delete(DfsFileDeleteParams params) throws StoreException {
        // Both branches target relativeDirectoryPath, not relativeFilePath, and forward the
        // params' isDrDeleteRequired flag unchanged; only the instant path is logged.
        if (params.isInstantDelete()) {
            LOG.info(String.format("Deleting directory %s instantly", relativeDirectoryPath));
            params.getStore().deleteDirectoryInstantly(relativeDirectoryPath, params.isDrDeleteRequired());
        }
        else {
            params.getStore().deleteDirectory(relativeDirectoryPath, params.isDrDeleteRequired());
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String directoryName;
        private String fileName;
        /**
         * Size stays 0 when withSizeBytes is never called.
         */
        private long sizeBytes = 0;

        private Builder() {
        }

        public Builder withDirectoryName(String directoryName) {
            this.directoryName = directoryName;
            return this;
        }

        public Builder withFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder withSizeBytes(long sizeBytes) {
            this.sizeBytes = sizeBytes;
            return this;
        }

        /**
         * fileName is the only required field. A missing directoryName is written back into the
         * builder, so fileName "f1" alone yields "BIGFILE/f1/f1", and a reused builder keeps that
         * default.
         */
        public DfsBigFile build() {
            if (fileName == null) {
                throw new IllegalArgumentException("`fileName` is required");
            }

            if(directoryName == null) {
                this.directoryName = fileName;
            }

            return new DfsBigFile(this);
        }
    }

    @Override
    public String toString() {
        // Shows directory and file name without the BIGFILE prefix, e.g. DfsBigFile('abc/data').
        return String.format("DfsBigFile('%s/%s')", directoryName, fileName);
    }
}
