package com.zoho.zos.sdk.application;

import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.EncryptionType;

/**
 * @deprecated
 * 
 *             provided interface for applications to handle authentication and
 *             authorization for uploading & downloading objects centrally.
 *             Applications can override this class to implement their own logic
 *             of authentication and authorization.
 */
@Deprecated
public abstract class StratusClientHandler {

	/**
	 * authorize request coming from client side for uploading objects
	 * 
	 * @param request
	 * @return true if the upload is authorized
	 */
	public abstract boolean authorizeUpload(WebRequest request);

	/**
	 * authorize request coming from client side for downloading objects
	 * 
	 * @param request
	 * @return true if the download is authorized
	 */
	public abstract boolean authorizeDownload(WebRequest request);

	/**
	 * returns Object that represents encryption and decryption key for the
	 * object created / read by the request
	 * 
	 * @param request
	 * @param zosBucket
	 * @param keyName
	 * @param encryptionScope
	 * @return object which represents the key
	 */
	public abstract Object getEncryptionDecryptionKey(WebRequest request, ZOSBucket zosBucket, String keyName,
			EncryptionType encryptionScope);

	/**
	 * returns the OAuth token for the current logged in user
	 * 
	 * @return OAuthToken
	 */
	@Deprecated
	public abstract String getOAuthToken();

	/**
	 * intercept the web request; returns it unchanged by default
	 * 
	 * @return the request to be processed
	 */
	public WebRequest intercept(final WebRequest rawRequest) {
		// Subclasses may return a different WebRequest, for example one rebuilt via toBuilder().
		// The default passes the request through unchanged.
		return rawRequest;
	}

}
