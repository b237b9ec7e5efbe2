/*
 * Builds the JSON descriptors for reading and writing stored files, with one static method for
 * each pairing of operation and file kind. Normal files go in by their full path and big files by
 * their relative path, and a boolean flag tells the two apart. Read descriptors carry the block id
 * and the close-client flag. Write descriptors carry the replication count and drWrite flag, and
 * only big-file writes add the size. Every descriptor gets its compressionKind from the same
 * private helper chain.
 */
package com.zoho.zos.commons.dfs;

import com.zoho.zos.commons.dfs.entity.DfsBigFile;
import com.zoho.zos.commons.dfs.entity.DfsNormalFile;
import com.zoho.zos.commons.dfs.params.DfsFileReadParams;
import com.zoho.zos.commons.dfs.params.DfsFileWriteParams;

import org.json.JSONObject;

public class DfsFileJsonInfo {

  /**
   * These key names are shared by all four builders; reads use bigFileRead and writes use
   * bigFileWrite, so the two shapes differ in that key too.
   */
  private static final String FILE_PATH = "filePath";
  private static final String BLOCK_ID = "blockId";
  private static final String BIG_FILE_WRITE = "bigFileWrite";
  private static final String BIG_FILE_READ = "bigFileRead";
  private static final String COMPRESSION_KIND = "compressionKind";
  private static final String FILE_SIZE = "fileSize";
  private static final String DR_WRITE = "drWrite";
  private static final String REPLICATION_COUNT = "replicationCount";
  private static final String CLOSE_CLIENT = "closeClient";

  private static final String COMPRESSION_TYPE_GZ = "gzip";
  private static final String COMPRESSION_TYPE_NONE = "none";

  public static JSONObject forRead(
      final DfsNormalFile dfsNormalFile,
      final DfsFileReadParams readParams
  ) {
    return new JSONObject()
        .put(FILE_PATH, dfsNormalFile.getFullFilePath())
        .put(BIG_FILE_READ, false)
        .put(BLOCK_ID, readParams.getBlockId())
        .put(COMPRESSION_KIND, getCompressionKind(readParams))
        .put(CLOSE_CLIENT, readParams.isCloseClientEnabled());
  }

  public static JSONObject forRead(
      final DfsBigFile dfsBigFile,
      final DfsFileReadParams readParams
  ) {
    return new JSONObject()
        .put(FILE_PATH, dfsBigFile.getRelativeFilePath())
        .put(BIG_FILE_READ, true)
        .put(BLOCK_ID, readParams.getBlockId())
        .put(COMPRESSION_KIND, getCompressionKind(readParams))
        .put(CLOSE_CLIENT, readParams.isCloseClientEnabled());
  }

  public static JSONObject forWrite(
      final DfsNormalFile dfsNormalFile,
      final DfsFileWriteParams writeParams
  ) {
    return new JSONObject()
        .put(FILE_PATH, dfsNormalFile.getFullFilePath())
        .put(BIG_FILE_WRITE, false)
        .put(REPLICATION_COUNT, writeParams.getReplicationCount())
        .put(DR_WRITE, writeParams.isDrWriteRequired())
        .put(COMPRESSION_KIND, getCompressionKind(writeParams));
  }

  public static JSONObject forWrite(
      final DfsBigFile dfsBigFile,
      final DfsFileWriteParams writeParams
  ) {
    // Unlike the normal-file write, this adds fileSize from the entity, so a big-file write
    // carries six keys where a normal-file write carries five.
    return new JSONObject()
        .put(FILE_PATH, dfsBigFile.getRelativeFilePath())
        .put(BIG_FILE_WRITE, true)
        .put(FILE_SIZE, dfsBigFile.getSizeBytes())
        .put(REPLICATION_COUNT, writeParams.getReplicationCount())
        .put(DR_WRITE, writeParams.isDrWriteRequired())
        .put(COMPRESSION_KIND, getCompressionKind(writeParams));
  }

  private static String getCompressionKind(final DfsFileReadParams params) {
    return getCompressionKind(params.isGzipDecompressRequired());
  }

  private static String getCompressionKind(final DfsFileWriteParams params) {
    return getCompressionKind(params.isGzipCompressionRequired());
  }

  /**
   * Turns the flag into the value sent: true gives gzip and false gives none. Read params supply
   * their decompress flag and write params their compression flag.
   */
  private static String getCompressionKind(final boolean isGzip) {
    if (isGzip) {
      return COMPRESSION_TYPE_GZ;
    }
    return COMPRESSION_TYPE_NONE;
  }
}
