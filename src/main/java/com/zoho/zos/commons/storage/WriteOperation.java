package com.zoho.zos.commons.storage;

/**
 * ZOSOutputStream.close uses this to decide whether a failed write still closes the destination.
 */
public enum WriteOperation {

    /**
     * The operation of writing a fresh object to Stratus
     */
    FRESH_WRITE,
    /**
     * The operation of overwriting an existing object
     */
    OVERWRITE
}
