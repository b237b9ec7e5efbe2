/*
 * Exposes an object's on-disk name, compressed length and overwrite flag.
 */
package com.zoho.zos.commons.entity.object;

public interface StratusResource {
    String getObjectNameOnDisk();
    long getCompressedLength();
    boolean isOverwrite();
}
