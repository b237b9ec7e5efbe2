package com.zoho.zos.commons.service.impl;

/**
 * Enum representing DFS service types
 */
public enum DfsServiceType {
    /**
     * Declaration order fixes ordinals: IAMSERVICE is 0, ZACSERVICE is 1.
     */
    IAMSERVICE,
    ZACSERVICE
}
