/*
 * Maps storage class names to enum constants through a lookup table filled once at class load.
 */
package com.zoho.zos.commons;

import java.util.HashMap;
import java.util.Map;

public enum StorageClass {
    STANDARD,
    ARCHIVE;

    private static Map<String, StorageClass> classes;

    static {
        classes = new HashMap<>();
        for (StorageClass storageClass : StorageClass.values()) {
            classes.put(storageClass.name(), storageClass);
        }
    }

	/**
	 * Exact, case-sensitive match; null or an unknown name such as "archive" returns null instead
	 * of throwing as valueOf would.
	 */
	public static StorageClass from(String className) {
        return classes.get(className);
    }
}
