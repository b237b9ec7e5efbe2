package com.zoho.zos.sdk.application;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.EncryptionType;

/**
 * Hooks used by <code>StratusClient</code> to authorize upload and download requests and to supply
 * encryption keys.
 */
public abstract class StratusClientHandler {
  /**
   * Indicates whether the provided request is allowed to perform an upload operation.
   *
   * @param originalRequest The original request
   * @return {@code True}, if the request is allowed to upload a file; {@code false} otherwise
   */
  public abstract boolean authorizeUpload(WebRequest originalRequest);

  /**
   * Indicates whether the provided request is allowed to perform a download operation.
   *
   * @param originalRequest The original request
   * @return {@code True}, if the request is allowed to download a file; {@code false} otherwise
   */
  public abstract boolean authorizeDownload(WebRequest originalRequest);

  /**
   * Returns the key used for encrypting or decrypting content.
   *
   * @param originalRequest The original request
   * @param zosBucket       ZOSBucket for which the encryption operation is being done
   * @param key             the key the operation is done for
   * @param encryptionType  the type of encryption
   * @return the encryption key
   */
  public abstract Object getEncryptionDecryptionKey(WebRequest originalRequest, ZOSBucket zosBucket, String key, EncryptionType encryptionType);

  /**
   * Lets the client pre-intercept the present request and return an updated version of it.
   * By default the given request is returned unchanged.
   *
   * @param originalRequest the request to intercept
   * @return The updated request
   */
  public WebRequest intercept(final WebRequest originalRequest) {
    // WebRequest fields are final, so an override that needs a change builds a copy with
    // toBuilder(), edits it and returns the new instance. Returning the argument means no change.
    return originalRequest; // Pass-through
  }

  /**
   * @return String OAuth token
   */
  @Deprecated
  public abstract String getOAuthToken();
}
