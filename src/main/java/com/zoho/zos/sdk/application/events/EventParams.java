/*
 * Implementations report which event kind their parameters describe, e.g. REST_API_UPLOAD for
 * upload parameters.
 */
package com.zoho.zos.sdk.application.events;

public interface EventParams {

    EventType getType();
}
