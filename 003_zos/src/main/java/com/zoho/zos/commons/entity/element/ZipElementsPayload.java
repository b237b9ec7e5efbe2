/*
 * Carries a zip request as a JSON object plus an optional element filter, built through the nested
 * Builder. Each getter reads its field from the JSON only when it is called, and throws
 * ZOSException when a required value is absent.
 */
package com.zoho.zos.commons.entity.element;

import com.zoho.zos.sdk.application.exception.ZOSException;
import com.zoho.zos.sdk.application.exception.ZOSException.ErrorCode;

import org.json.JSONObject;

public class ZipElementsPayload {
    /**
     * A null handler means the zip includes every element of the container.
     */
    private ZipElementsHandler elementHandler = null;
    private JSONObject jsonPayload;

    public ZipElementsHandler getElementHandler() {
        return elementHandler;
    }

    private ZipElementsPayload(ZipElementsPayload.Builder builder) {
        elementHandler = builder.elementHandler;
        jsonPayload = builder.jsonPayload;
    }

    public static class Builder {

        private ZipElementsHandler elementHandler = null;
        private JSONObject jsonPayload;

        public Builder(JSONObject jsonPayload) {
            this.jsonPayload = jsonPayload;
        }

        public Builder withElementHandler(ZipElementsHandler elementHandler) {
            this.elementHandler = elementHandler;
            return this;
        }

        public ZipElementsPayload build() {
            return new ZipElementsPayload(this);
        }
    }

    public String getBucketName() throws ZOSException {
        // org.json's getString throws JSONException when the key is missing, so the null-or-empty
        // check mainly catches a name that is present but empty.
        String bucketName = jsonPayload.getString("bucketName");
        if (bucketName == null || bucketName.isEmpty()) {
            throw new ZOSException("Bucket name is not present in payload", ErrorCode.INVALID_PARAMS);
        }
        return bucketName;
    }

    public String getContainerName() throws ZOSException {
        String containerName = jsonPayload.getString("container");
        if (containerName == null || containerName.isEmpty()) {
            throw new ZOSException("ContainerName is not in payload", ErrorCode.INVALID_PARAMS);
        }
        return containerName;
    }

    public long getDecryptionId() throws ZOSException {
        // -1 marks an absent or non-numeric id. An explicit -1 in the payload is rejected in the
        // same way.
        long decryptionId = jsonPayload.optLong("decryptionId", -1);
        if (decryptionId == -1) {
            throw new ZOSException("Error decrypting file :: Invalid decryption key", ErrorCode.OBJECT_IS_ENCRYPTED);
        }
        return decryptionId;
    }

    public String getDecryptionCSK() throws ZOSException {
        // The result is null when the key is absent, and that case is rejected; an empty string
        // passes through unchanged.
        String clientDecryptionKey = jsonPayload.optString("decryptionCSK", null);
        if (clientDecryptionKey == null) {
            throw new ZOSException("Error decrypting file :: Invalid decryption key", ErrorCode.OBJECT_IS_ENCRYPTED);
        }
        return clientDecryptionKey;
    }
}
