/*
 * Callback that receives a ZipEntry and returns the entry to use.
 */
package com.zoho.zos.commons.entity.object.zip;

@FunctionalInterface
public interface ZipHandler {
    ZipEntry intercept(final ZipEntry zipEntry);
}
