/*
 * Defaults: handleObject returns true for every object, and objectKeyProvider returns null.
 */
package com.zoho.zos.commons.entity.object;

public interface ZipObjectsHandler {
    default boolean handleObject(ZOSObject object) { return true; }

    default String objectKeyProvider(ZOSObject object) { return null; }
}
