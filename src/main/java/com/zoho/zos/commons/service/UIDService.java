/*
 * Hands out string ids from two shared static generators. The three monotonic methods draw on the
 * ULIDGenerator and the three random methods on the UUIDGenerator, each through nextUID,
 * nextUIDBase64 and nextUIDUrlSafeBase64.
 */
package com.zoho.zos.commons.service;

import com.zoho.stratus.util.UIDGenerator;
import com.zoho.stratus.util.UUIDGenerator;
import com.zoho.zos.commons.util.ULIDGenerator;

public abstract class UIDService {

    private static final UIDGenerator RANDOM_UID = new UUIDGenerator();

    private static final UIDGenerator SORTABLE_UID = new ULIDGenerator();

    /**
     * With this private constructor, no instance is created outside the class, and callers use
     * only the static methods.
     */
    private UIDService() {

    }

    public static String monotonicID() {
        return SORTABLE_UID.nextUID();
    }

    public static String monotonicEncodedID() {
        return SORTABLE_UID.nextUIDBase64();
    }

    public static String monotonicEncodedUrlSafeID() {
        return SORTABLE_UID.nextUIDUrlSafeBase64();
    }

    public static String randomID() {
        return RANDOM_UID.nextUID();
    }

    public static String randomEncodedID() {
        return RANDOM_UID.nextUIDBase64();
    }

    public static String randomEncodedUrlSafeID() {
        return RANDOM_UID.nextUIDUrlSafeBase64();
    }
}
