/*
 * Gives each compression type a fixed numeric id and resolves types from that id or from a
 * lowercase name through two maps filled once when the enum loads.
 */
package com.zoho.zos.commons;

import java.util.HashMap;
import java.util.Map;

public enum CompressionType {
  NONE(0),
  GZIP(1),
  DEFLATE(2),
  BR(3);

  private int typeId;

  private static final Map<Integer, CompressionType> ID_TO_TYPE = new HashMap<>();
  private static final Map<String, CompressionType> NAME_TO_TYPE = new HashMap<>();

  static {
    for (CompressionType compressionType : CompressionType.values()) {
      ID_TO_TYPE.put(compressionType.id(), compressionType);
      NAME_TO_TYPE.put(compressionType.name().toLowerCase(), compressionType);
    }
  }

  CompressionType(int type) {this.typeId = type;}

  public int id() {
    return typeId;
  }

  public static CompressionType from(int type) {
    return ID_TO_TYPE.get(type);
  }

  /**
   * Matching is case-sensitive against lowercase names: "gzip" gives GZIP but "GZIP" gives null,
   * as does an unknown id passed to from(int).
   */
  public static CompressionType from(String name) {
    return NAME_TO_TYPE.get(name);
  }
}
