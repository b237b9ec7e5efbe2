package com.zoho.zos.commons.storage;

import java.util.Optional;

/**
 * This interface helps to handle callbacks after write completion and write failure.
 * 
 */
public interface WriteListener {


    /**
     * Processes the state after successfully writing to Stratus.
     *
     * @param fileSize the size of the file written to Stratus
     * @param compressedFileSize the compressed size of the file written to Stratus, if compression is enabled
     * @param checksum the md5 checksum of file content
     * @throws StorageException
     */
    void handleSuccess(long fileSize, long compressedFileSize, String checksum) throws StorageException;

    /**
     * Handles the operation to be peformed, in case of an exception while writing to Stratus.
     *
     * @param t the throwable encountered when writing to Stratus
     * @throws StorageException
     */
    void handleFailure(Optional<? extends Throwable> t) throws StorageException;

}
