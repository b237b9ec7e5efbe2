/*
 * Adapts a pooled DFSClient to the ObjectStore contract. Each constructor borrows one client from
 * DFSClientPool, and the store keeps that client for its whole life. Every operation delegates
 * straight to the client. A DFSException raised by a call is rethrown as a StoreException whose
 * ErrorType is looked up from the DFS error code. close hands the client back to the pool, so it
 * belongs at the end of the store's use.
 */
package com.zoho.zos.commons.fs.support;

import com.adventnet.dfs.DFSClient;
import com.adventnet.dfs.DFSClientPool;
import com.adventnet.dfs.DFSException;
import com.adventnet.dfs.FileInfo;
import com.zoho.zos.commons.fs.ObjectStore;
import com.zoho.zos.commons.fs.StoreException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class DfsStore implements ObjectStore{

	/**
	 * Borrowed from the pool in a constructor and handed back only by close.
	 */
	private final DFSClient dfsClient;

	/**
	 * Borrows a general client through getDFSClient; if that throws, no store is built.
	 */
	public DfsStore(String fileStoreAPI, String serviceName) throws StoreException {
		try {
			dfsClient = DFSClientPool.getDFSClient(fileStoreAPI, serviceName);
		} catch (DFSException e) {
			// The code passes through fromExceptionCode, so a DFS code with no matching ErrorType
			// yields a StoreException whose type is null.
			throw new StoreException(e.getMessage(), StoreException.ErrorType.fromExceptionCode(e.getErrorCode()));
		}
	}

	/**
	 * Borrows through getDFSClientForWrite, which also takes a grid id, instead of the general
	 * getDFSClient.
	 */
	public DfsStore(String fileStoreAPI, String serviceName, String gridId) throws StoreException {
		try {
			dfsClient = DFSClientPool.getDFSClientForWrite(fileStoreAPI, serviceName, gridId);
		} catch (DFSException e) {
			throw new StoreException(e.getMessage(), StoreException.ErrorType.fromExceptionCode(e.getErrorCode()));
		}
	}

	@Override
	public InputStream read(String path, String blockId, boolean closeClient, boolean useGZIP)throws StoreException {
		try {
			return dfsClient.read(path, blockId, closeClient, useGZIP);
		} catch (DFSException e) {
			throw new StoreException(e.getMessage(), StoreException.ErrorType.fromExceptionCode(e.getErrorCode()));
		}
	}

	@Override
	public OutputStream write(String fileName,boolean  createAlways, short replicationCount, boolean closeDfsClientOnClosingOutputStream, boolean drWrite)throws StoreException {
		try {
			return dfsClient.write(fileName, createAlways, replicationCount, closeDfsClientOnClosingOutputStream, drWrite);
		} catch (DFSException e) {
			throw new StoreException(e.getMessage(), StoreException.ErrorType.fromExceptionCode(e.getErrorCode()));
		}
	}

	@Override
	public OutputStream overwrite(String fileName, String blockId, short replicationCount, boolean closeDfsClientOnClosingOutputStream, boolean drWrite) throws StoreException {
		try {
			return dfsClient.overwrite(fileName, blockId, replicationCount, closeDfsClientOnClosingOutputStream, drWrite);
		} catch (DFSException e) {
			throw new StoreException(e.getMessage(), StoreException.ErrorType.fromExceptionCode(e.getErrorCode()));
		}
	}

	@Override
	public boolean rename(String fileName, String blockId, String newFileName) throws StoreException {
		try {
			return dfsClient.rename(fileName, blockId, newFileName);
		} catch (DFSException e) {
			throw new StoreException(e.getMessage(), StoreException.ErrorType.fromExceptionCode(e.getErrorCode()));
		}
	}

	@Override
	public void delete(List<String> fileNameList, String blockId, boolean drDelete) throws StoreException {
		try {
			dfsClient.delete(fileNameList, blockId, drDelete);
		} catch (DFSException e) {
			throw new StoreException(e.getMessage(), StoreException.ErrorType.fromExceptionCode(e.getErrorCode()));
		}
	}

	@Override
	public String getBlockId() {
		return dfsClient.getBlockId();
	}

	@Override
	public void close() {
		// Returns the client to DFSClientPool rather than closing it.
		DFSClientPool.returnDFSClient(dfsClient);
	}

	@Override
	public boolean doesBlockExist(String blockId) throws StoreException {
		try {
			FileInfo blockInfo = dfsClient.getBlockDetails("", blockId);
			// Existence needs both a non-null result and a matching block id; details that come
			// back for a different id count as absent and give false.
			return blockInfo != null && blockId.equals(blockInfo.getBlockId()) ? true : false;
		} catch (DFSException e) {
			throw new StoreException(e.getMessage(), StoreException.ErrorType.fromExceptionCode(e.getErrorCode()));
		}
	}
}
