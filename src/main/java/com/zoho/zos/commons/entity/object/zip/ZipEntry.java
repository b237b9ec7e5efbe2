/*
 * Immutable value holding one entry name, created through a builder; toBuilder copies the name so
 * a changed copy can be built without altering the original.
 */
package com.zoho.zos.commons.entity.object.zip;

public class ZipEntry {
  private final String entryName;

  private ZipEntry(final Builder builder) {
    this.entryName = builder.entryName;
  }

  public String getEntryName() {
    return entryName;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Gives a Builder preset with this entry's name, so callers change only what they set.
   */
  public Builder toBuilder() {
    Builder builder = new Builder();
    builder.entryName = this.entryName;
    return builder;
  }

  public static class Builder {
    private String entryName;

    private Builder() {
    }

    public Builder withEntryName(String entryName) {
      this.entryName = entryName;
      return this;
    }

    public ZipEntry build() {
      return new ZipEntry(this);
    }
  }
}
