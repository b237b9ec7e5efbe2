package com.zoho.zos.commons.preview;

/**
 * This ENUM contains supported thumbnail object type
 */
public enum ThumbnailSrcObjectType {
    /**
     * Constants carry no fields; callers tell them apart by identity alone.
     */
    IMAGE,
    VIDEO,
    PDF,
    AUDIO,
    DEV
}
