/*
 * Wraps a string-to-string metadata map. A map given to the constructor is used directly, so add
 * and getAll act on the caller's own map.
 */
package com.zoho.zos.commons.entity.object;

import java.util.HashMap;
import java.util.Map;

public class ObjectMetadata {

    private final Map<String, String> metadata;

    public ObjectMetadata(Map<String, String> meta) {
        metadata = meta;
    }

    public ObjectMetadata() {
        metadata = new HashMap<>();
    }

    public void add(String key, String value) {
        metadata.put(key, value);
    }

    public Map<String, String> getAll() {
        return metadata;
    }

    public boolean hasMetadata() {
        return !metadata.isEmpty();
    }
}
