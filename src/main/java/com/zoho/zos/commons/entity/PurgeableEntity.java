/*
 * Immutable record of an entity id, a DfsFile and a block id, made only through the nested
 * Builder, whose build() rejects any unset field before the private constructor copies the
 * builder's values.
 */
package com.zoho.zos.commons.entity;

import com.zoho.zos.commons.dfs.entity.DfsFile;

public class PurgeableEntity {

  private final long id;
  private final DfsFile dfsFile;
  private final String blockId;

  private PurgeableEntity(Builder builder) {
    this.id = builder.id;
    this.dfsFile = builder.dfsFile;
    this.blockId = builder.blockId;
  }

  public long getId() {
    return id;
  }

  public DfsFile getDfsFile() {
    return dfsFile;
  }

  public String getBlockId() {
    return blockId;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {

    /**
     * -1 is the "not set" marker, so build() also rejects an id explicitly set to -1.
     */
    private long id = -1L;
    private DfsFile dfsFile;
    private String blockId;

    private Builder() {
    }

    public Builder withEntityId(long id) {
      this.id = id;
      return this;
    }

    public Builder withDfsFile(DfsFile dfsFile) {
      this.dfsFile = dfsFile;
      return this;
    }

    public Builder withBlockId(String blockId) {
      this.blockId = blockId;
      return this;
    }

    /**
     * Checks run in the order id, dfsFile, blockId, and only the first missing field is reported;
     * an empty blockId passes because only null is rejected.
     */
    public PurgeableEntity build() {
      if (id == -1L) {
        throw new IllegalArgumentException("`id` param is required");
      }
      if (dfsFile == null) {
        throw new IllegalArgumentException("`dfsFile` param is required");
      }
      if (blockId == null) {
        throw new IllegalArgumentException("`blockId` param is required");
      }
      return new PurgeableEntity(this);
    }
  }
}
