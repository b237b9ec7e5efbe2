/*
 * Wraps a JSON request body for zipping stored objects and reads typed values from it: object keys
 * from "objects", prefixes from "prefix", the bucket name, decryption details and the "include"
 * version mode. Instances are made only through Builder, which also carries the continuation
 * token, an optional ZipObjectsHandler and the skip-prefix flag. Building runs both validations,
 * so an invalid include value, or a skip-prefix request without exactly one prefix and no object
 * keys, fails at build time rather than at use. The JSONObject is kept by reference and read again
 * on every getter call.
 */
package com.zoho.zos.commons.entity.object;

import com.zoho.zos.sdk.application.exception.ZOSException;
import com.zoho.zos.sdk.application.exception.ZOSException.ErrorCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.zoho.zos.sdk.application.exception.ZOSException.ErrorCode.INVALID_PARAMS;

/**
 * Represents payload structure for fetching object keys and prefix.
 */
public class ZipObjectsPayload {

    private ZipObjectsHandler objectHandler = null;

    public ZipObjectsHandler getObjectHandler() {
        return objectHandler;
    }


    /**
     * constructs instance {@link ZipObjectsPayload} with provided attributes
     *
     * @throws ZOSException
     */
    private ZipObjectsPayload(final Builder builder) throws ZOSException {
        // All fields are copied before the validation calls below, because both validations read
        // jsonPayload and skipPrefixInOutput.
        objectHandler = builder.objectHandler;
        this.jsonPayload = builder.jsonPayload;
        this.continuationToken = builder.continuationToken;
        this.skipPrefixInOutput = builder.skipPrefixInOutput;
        // When skipping is enabled this calls getPrefixes and getObjectKeys, so a malformed
        // "prefix" or "objects" value also fails here, during build().
        validSkipPrefixParam();
        validateIncludeFlag();
    }

    private JSONObject jsonPayload;

    private String continuationToken;

    private boolean skipPrefixInOutput;

    public JSONObject getJsonPayload() {
        return jsonPayload;
    }

    public static class Builder {
        private ZipObjectsHandler objectHandler = null;
        private JSONObject jsonPayload;
        private String continuationToken;
        private boolean skipPrefixInOutput = false;

        public Builder(final JSONObject payload) {
            this.jsonPayload = payload;
        }

        public Builder withObjectHandler(ZipObjectsHandler objectHandler) {
            this.objectHandler = objectHandler;
            return this;
        }

        public Builder setContinuationToken(final String continuationToken) {
            this.continuationToken = continuationToken;
            return this;
        }

        public Builder setSkipPrefixInOutput(final boolean skipPrefixInOutput) {
            this.skipPrefixInOutput = skipPrefixInOutput;
            return this;
        }

        public ZipObjectsPayload build() throws ZOSException {
            return new ZipObjectsPayload(this);
        }
    }


    public String getBucketName() throws ZOSException {
        String bucketName = jsonPayload.getString("bucketName");
        if (bucketName == null) {
            throw new ZOSException("Bucket name is not present in payload", INVALID_PARAMS);
        }
        return bucketName;
    }

    public List<String> getObjectKeys() throws ZOSException {
        // A missing "objects" field means no explicit keys and yields an empty list; a present
        // field that is not an array is an error.
        if (!jsonPayload.has("objects")) {
            return new ArrayList<>();
        }
        JSONArray objectsArray = jsonPayload.optJSONArray("objects");
        if (objectsArray == null) {
            throw new ZOSException("Objects key should be an array", INVALID_PARAMS);
        }
        List<String> objectKeys = new ArrayList<>();
        for (int i = 0; i < objectsArray.length(); i++) {
            JSONObject objectNode = objectsArray.optJSONObject(i);
            if (objectNode == null) {
                throw new ZOSException("Each entry should be an object", INVALID_PARAMS);
            }
            String objectKey = objectNode.optString("key");
            if (objectKey == null) {
                throw new ZOSException("Key should be present", INVALID_PARAMS);
            }
            objectKeys.add(objectKey);
        }
        return objectKeys;
    }

    /**
     * Same contract as getObjectKeys: an absent "prefix" gives an empty list, while a non-array
     * value throws INVALID_PARAMS.
     */
    public List<String> getPrefixes() throws ZOSException {
        if (!jsonPayload.has("prefix")) {
            return new ArrayList<>();
        }
        JSONArray prefixArray = jsonPayload.optJSONArray("prefix");
        if (prefixArray == null) {
            throw new ZOSException("Prefix key should be an array", INVALID_PARAMS);
        }
        List<String> prefixes = new ArrayList<>();

        for (int i = 0; i < prefixArray.length(); i++) {
            String prefix = prefixArray.optString(i);
            if (prefix == null) {
                throw new ZOSException("Each entry should be a string in prefix", INVALID_PARAMS);
            }
            prefixes.add(prefix);
        }

        return prefixes;
    }

    public long getDecryptionId() throws ZOSException {
        // -1 marks an absent or non-numeric field, so a stored id of exactly -1 is also rejected.
        long decryptionId = jsonPayload.optLong("decryptionId", -1);
        if (decryptionId == -1) {
            throw new ZOSException("Error decrypting file :: Invalid decryption key", ErrorCode.OBJECT_IS_ENCRYPTED);
        }

        return decryptionId;
    }

    /**
     * Uses the same -1 sentinel as getDecryptionId, so it is true exactly when getDecryptionId
     * would not throw.
     */
    public boolean isDecryptionIdExist() {
        return jsonPayload.optLong("decryptionId", -1) != -1;
    }

    public String getDecryptionCSK() throws ZOSException {
        // The explicit null default means a missing "decryptionCSK" field reaches the null check
        // and throws.
        String clientDecryptionKey = jsonPayload.optString("decryptionCSK", null);
        if (clientDecryptionKey == null) {
            throw new ZOSException("Error decrypting file :: Invalid decryption key", ErrorCode.OBJECT_IS_ENCRYPTED);
        }
        return clientDecryptionKey;
    }

    public String getContinuationToken() {
        return continuationToken;
    }

    /**
     * Field initializers run before the constructor body whatever their position, so this is
     * already true when validateIncludeFlag runs and can only be switched to false there.
     */
    private boolean isZipTopVersions = true;

    public boolean hasZipAllVersions() {
        // The match is exact and case-sensitive: "*" selects all versions, while "all" or " *" do
        // not.
        return this.jsonPayload.optString("include").equals("*");
    }

    public boolean hasZipTopVersions() {
        // A missing or empty "include" defaults to top versions; "top" in lower case is not
        // accepted and makes validateIncludeFlag throw.
        return this.jsonPayload.optString("include").isEmpty() ||
                this.jsonPayload.optString("include").equals("Top");
    }

    public boolean isZipTopVersions() {
        return isZipTopVersions;
    }

    /**
     * Called from the constructor; "*" clears isZipTopVersions, an empty value or "Top" keeps the
     * default true, and anything else throws INVALID_PARAMS.
     */
    public void validateIncludeFlag() throws ZOSException {
        if (hasZipAllVersions()) {
            isZipTopVersions = false;
        } else if (hasZipTopVersions()) {
            return;
        } else {
            throw new ZOSException("include should be either '*' or 'Top' only", INVALID_PARAMS);
        }
    }


    public boolean isSkipPrefixInOutputEnabled() {
        return this.skipPrefixInOutput;
    }


    /**
     * Does nothing unless skipping is enabled; otherwise the request must name exactly one prefix
     * and no individual objects, so every output path starts with that single prefix.
     */
    private void validSkipPrefixParam() throws ZOSException {

        if (!isSkipPrefixInOutputEnabled()) {
            return;
        }


        List<String> prefixes = getPrefixes();

        // getPrefixes never returns null, so this requires size 1: zero prefixes is rejected as
        // well as two or more.
        if (prefixes != null && prefixes.size() != 1) {
            throw new ZOSException("More than 1 'prefix' is not supported for skipping common prefix in output feature",
                    INVALID_PARAMS);
        }

        if (getObjectKeys() != null && !getObjectKeys().isEmpty()) {
            throw new ZOSException("'Object' keys list must be empty for skipping common prefix in output feature",
                    INVALID_PARAMS);
        }

    }

    /**
     * Relies on validSkipPrefixParam having ensured exactly one prefix when skipping is enabled,
     * so get(0) cannot fail on a built instance.
     */
    public Optional<Integer> getFilePathTrimLength() throws ZOSException {

        List<String> prefixes = getPrefixes();
        if (isSkipPrefixInOutputEnabled()) {
            // For prefix "photos/2023/" the trim length is 12, so "photos/2023/a.jpg" would be
            // written as "a.jpg".
            return Optional.of(prefixes.get(0).length());
        }
        return Optional.empty();
    }

}
