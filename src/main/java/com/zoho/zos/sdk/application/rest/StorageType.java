/*
 * Lets a storage backend add its own context to an outgoing MetadataMessage.
 */
package com.zoho.zos.sdk.application.rest;

import com.zoho.stratus.bridge.MetadataMessage;

public interface StorageType {
    void setMetadataContext(MetadataMessage message);
}
