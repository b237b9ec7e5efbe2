package com.zoho.zos.commons.dfs.entity;

import com.zoho.zos.commons.dfs.params.DfsFileDeleteParams;
import com.zoho.zos.commons.dfs.params.DfsFileReadParams;
import com.zoho.zos.commons.dfs.params.DfsFileWriteParams;
import com.zoho.zos.commons.fs.StoreException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Models a File IO operation over DFS
 *
 */
public interface DfsFile {

    /**
     * Reads the Entire file from DFS as a standalone Input Stream
     * 
     * @param params
     *               Params for performing the read operation
     * 
     * @return InputStream object of this File
     * 
     * @throws StoreException
     *                        If any Error occurs while reading this File from DFS
     */
    public InputStream read(DfsFileReadParams params) throws StoreException;

    /**
     * Returns an Output Stream to write contents to this File in DFS
     * 
     * @param params
     *               Params for performing the write operation
     * 
     * @return OutputStream object to write data to
     * 
     * @throws StoreException
     *                        If any Error occurs while creating an Output Stream
     *                        to this File in DFS
     */
    public OutputStream write(DfsFileWriteParams params) throws StoreException;

    /**
     * Deletes this file from DFS
     * 
     * @param params
     *               Params for performing the delete operation
     * 
     * @throws StoreException
     *                        If any Error occurs while deleting this file from DFS
     */
    public void delete(DfsFileDeleteParams params) throws StoreException;
}
