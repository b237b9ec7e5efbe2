/*
 * Result of an existence check: either one shared absent instance or a new present instance
 * holding an id and a ttl.
 */
package com.zoho.zos.commons.entity.object;

public class ObjectExistenceSummary {

    private boolean exists;

    public boolean exists() {
        return exists;
    }

    public long getId() {
        return id;
    }

    public long getTtl() {
        return ttl;
    }

    private long id;
    private long ttl;

    /**
     * absent() returns this same instance every time, and its id and ttl stay 0.
     */
    private static final ObjectExistenceSummary ABSENT;

    static {
        ABSENT = new ObjectExistenceSummary();
        ABSENT.exists = false;
    }

    public static ObjectExistenceSummary absent() {
        return ABSENT;
    }

    public static ObjectExistenceSummary present(long id, long ttl) {
        ObjectExistenceSummary summary = new ObjectExistenceSummary();
        summary.exists = true;
        summary.id = id;
        summary.ttl = ttl;
        return summary;
    }
}
