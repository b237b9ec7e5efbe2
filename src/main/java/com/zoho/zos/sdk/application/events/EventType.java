package com.zoho.zos.sdk.application.events;

/**
 * Types of StratusClient Events.
 */
public enum EventType {
    /**
     * REST API upload event.
     */
    REST_API_UPLOAD,
    /**
     * Malware scan event.
     */
    MALWARE_SCAN,
    /**
     * Preview Callback Notification.
     */
    PREVIEW_NOTIFICATION
}
