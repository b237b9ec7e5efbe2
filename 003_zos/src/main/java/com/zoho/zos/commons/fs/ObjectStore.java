/*
 * Contract for a block-based file store client: callers open streams to read, write or overwrite
 * named files in a block, rename or delete files, check whether a block exists, and call close
 * once done so the client can be handed back.
 */
package com.zoho.zos.commons.fs;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface ObjectStore {
	public InputStream read(String path, String blockId, boolean closeClient, boolean useGZIP)throws StoreException;
	public OutputStream write(String fileName,boolean  createAlways, short replicationCount, boolean closeDfsClientOnClosingOutputStream, boolean drWrite)throws StoreException;
	public OutputStream overwrite(String fileName, String blockId, short replicationCount, boolean closeDfsClientOnClosingOutputStream, boolean drWrite) throws StoreException;
    public boolean rename(String filename, String blockId, String newFileName) throws StoreException;
    public void delete(List<String> fileNameList, String blockId, boolean drDelete) throws StoreException;
    public String getBlockId();
    public void close();
    public boolean doesBlockExist(String blockId) throws StoreException;
}
