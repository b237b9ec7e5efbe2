/*
 * Maps an exact constant name such as "STANDARD" to its StorageClass through a table filled once
 * when the enum loads, so any other string gives null.
 */
package com.zoho.zos.commons;

import java.util.HashMap;
import java.util.Map;

public enum StorageClass {
	STANDARD;

	private static Map<String, StorageClass> classes = new HashMap<>();
	
	static {
		for (StorageClass storageClass : StorageClass.values()) {
			classes.put(storageClass.name(), storageClass);
		}
	}
	
	public static StorageClass from(String className) {
		return classes.get(className);
	}

}
