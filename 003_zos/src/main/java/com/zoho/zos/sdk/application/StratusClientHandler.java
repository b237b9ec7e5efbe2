/*
 * Abstract hooks that a configured implementation supplies: the key used to encrypt or decrypt a
 * named object in a bucket, and yes/no decisions on uploads and downloads for a WebRequest.
 */
package com.zoho.zos.sdk.application;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.EncryptionType;

public abstract class StratusClientHandler {
    public abstract Object getEncryptionDecryptionKey(WebRequest request, ZOSBucket bucket,
                                                      String keyName, EncryptionType encType);

    public abstract boolean authorizeUpload(WebRequest request);

    public abstract boolean authorizeDownload(WebRequest request);

    @Deprecated
    public abstract String getOAuthToken();
}
