/*
 * Defines the operations callers use against the distributed file store, independent of the client
 * behind them: stream reads and writes described by a JSONObject, rename and delete by path and
 * block id, reading a single entry inside a zip file, atomic write sessions, block lookups and
 * chunked reads that push data to a FileReadListener. Every fallible call reports failure as
 * StoreException, so implementations translate their own client errors into it.
 */
package com.zoho.zos.commons.fs;

import com.adventnet.dfs.FileInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.hadoop.dfs.FileReadListener;
import org.json.JSONObject;

public interface ObjectStore {
    String getServiceId();

    InputStream read(JSONObject json) throws StoreException;

    OutputStream write(JSONObject json) throws StoreException;

    boolean rename(String filePath, String blockId, String newFilePath)
            throws StoreException;

    void deleteFiles(List<String> filePaths, String blockId, boolean isBlocking)
            throws StoreException;

    void deleteFilesInstantly(List<String> filePaths, String blockId, boolean isBlocking)
            throws StoreException;

    void deleteDirectory(String dirPath, boolean isBlocking)
            throws StoreException;

    void deleteDirectoryInstantly(String dirPath, boolean isBlocking)
            throws StoreException;

    InputStream readZipEntry(String filePath, String blockId, String innerPath)
            throws StoreException;

    String getBlockId();

    /**
     * Releases the underlying client and is declared without a checked exception.
     */
    void close();

    String startAtomicWrite(String path) throws StoreException;

    String startAtomicWrite(String path, int dfsMaxWritesPerAtomicWrite) throws StoreException;

    void endAtomicWrite() throws StoreException;

    void rollbackAtomicWrite() throws StoreException;

    FileInfo getLatestBlockID(String path) throws StoreException;

    long getBlockCount(String latestBlockID) throws StoreException;

    void readChunksOfFile(JSONObject query, FileReadListener listener) throws StoreException;
}
