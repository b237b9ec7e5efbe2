/*
 * Lists the sort orders for listings; of() parses one from text and falls back to created.
 */
package com.zoho.zos.sdk.application;

public enum SortCriterion {

    key,
    created,
    modified,
    size;

    public static SortCriterion of(String criteria) {
        if (criteria == null) {
            return created;
        }
        // The match is exact and case-sensitive, so "Size" or "" gives created, just like null
        // does.
        switch (criteria) {
            case "key":
                return key;
            case "modified":
                return modified;
            case "size":
                return size;
            default:
                return created;
        }
    }

}
