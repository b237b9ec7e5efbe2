package com.zoho.zos.sdk.application;

import com.zoho.zos.sdk.application.auth.AuthInfo;
import com.zoho.zos.sdk.application.pojo.cors.CORSConfiguration;
import com.zoho.zos.sdk.application.request.CreateBucketCorsParams;
import com.zoho.zos.sdk.application.request.DeleteBucketCorsParams;
import com.zoho.zos.sdk.application.request.DeleteCommonCorsParams;
import com.zoho.zos.sdk.application.request.GetBucketCorsParams;
import com.zoho.zos.sdk.application.request.GetCommonCorsParams;
import com.zoho.zos.sdk.application.request.PutCommonCorsParams;
import com.zoho.zos.sdk.application.request.UpdateBucketCorsParams;
import com.zoho.zos.sdk.application.request.UpdateCommonCorsParams;

import java.util.Optional;

/**
 * <p>Provides a contract for interacting with Bucket-level API operations.</p>
 */
public interface BucketSupport {

    /**
     * create bucket
     *
     * @param bucketName The name of the bucket .
     * @param dataspaceId The dataspace id
     * @param authInfo This contains the cookie information of the user or ISC signature.
     * @param ownerZUID ZUID
     * @param service Service name
     * @param stratusServerUrl Stratus Server Url
     * @return bucket info
     * @throws Exception If an error occur
     */
    BucketInfo create(String bucketName, String dataspaceId, AuthInfo authInfo, final Long ownerZUID, final String service, final String stratusServerUrl) throws Exception;

    /**
     * Deletes the bucket
     *
     * @param bucketName bucket name
     * @param authInfo The authentication information
     * @param serviceName service name
     * @param stratusServerUrl stratus server url
     * @return status code
     * @throws Exception If an error occur
     */
    int delete(String bucketName, AuthInfo authInfo, String serviceName, String stratusServerUrl) throws Exception;

    /**
     * Sets or replaces the CORS configuration for a specified bucket.
     *
     * @param createBucketCorsParams The parameters required to create or replace
     *                               the CORS configuration for the bucket.
     * @return The HTTP response status code from the server, indicating the outcome
     *         of the operation (e.g., 200 for success).
     * @throws Exception If an error occurs during the method call.
     */
    int putBucketCors(CreateBucketCorsParams createBucketCorsParams) throws Exception;

    /**
     * Retrieves the CORS configuration for a specified bucket.
     *
     * @param getBucketCorsParams The parameters required to retrieve the
     *                            CORS configuration of the bucket.
     * @return The CORS configuration of the bucket.
     * @throws Exception If an error occurs during the method call.
     */
    Optional<CORSConfiguration> getBucketCors(GetBucketCorsParams getBucketCorsParams) throws Exception;

    /**
     * Updates the CORS configuration for a specified bucket.
     *
     * @param updateBucketCorsParams The parameters required to update the
     *                               CORS configuration, which include the bucket name and the
     *                               new configuration to be applied.
     * @return The HTTP response status code from the server, indicating the outcome
     *         of the operation (e.g., 200 for success).
     * @throws Exception If an error occurs during the method call.
     */
    int updateBucketCors(UpdateBucketCorsParams updateBucketCorsParams) throws Exception;

    /**
     * Deletes the CORS configuration for a specified bucket.
     *
     * @param deleteBucketCorsParams The parameters required to delete the
     *                               CORS configuration, which include the bucket name from which the
     *                               configuration should be removed
     * @return The HTTP response status code from the server, indicating the outcome
     *         of the operation (e.g., 200 for success).
     * @throws Exception If an error occurs during the method call.
     */
    int deleteBucketCors(DeleteBucketCorsParams deleteBucketCorsParams) throws Exception;

    /**
     * Sets or replaces the CORS configuration common to all buckets of a dataspace.
     *
     * @param putCommonCorsParams The dataspace id and the CORS configuration to set.
     * @return The HTTP response status code from the server (e.g., 200 for success).
     * @throws Exception If an error occurs during the method call.
     */
    int putCommonCors(PutCommonCorsParams putCommonCorsParams) throws Exception;

    /**
     * Retrieves the CORS configuration common to all buckets of a dataspace.
     *
     * @param getCommonCorsParams The dataspace id whose configuration is fetched.
     * @return The common CORS configuration of the dataspace.
     * @throws Exception If an error occurs during the method call.
     */
    Optional<CORSConfiguration> getCommonCors(GetCommonCorsParams getCommonCorsParams) throws Exception;

    /**
     * Updates the CORS configuration common to all buckets of a dataspace.
     *
     * @param updateCommonCorsParams The dataspace id and the new CORS configuration.
     * @return The HTTP response status code from the server (e.g., 200 for success).
     * @throws Exception If an error occurs during the method call.
     */
    int updateCommonCors(UpdateCommonCorsParams updateCommonCorsParams) throws Exception;

    /**
     * Deletes the CORS configuration common to all buckets of a dataspace.
     *
     * @param deleteCommonCorsParams The dataspace id whose configuration is removed.
     * @return The HTTP response status code from the server (e.g., 200 for success).
     * @throws Exception If an error occurs during the method call.
     */
    int deleteCommonCors(DeleteCommonCorsParams deleteCommonCorsParams) throws Exception;

    /**
     * Result of a bucket create call. Instances can only be built inside this package because the
     * constructor is package-private.
     */
    class BucketInfo {
        /**
         * In DefaultBucketSupport, a bucket id is parsed only when this code is exactly 200.
         */
        final int code; //http status code
        /**
         * Zero when the create call did not return 200. The development implementation instead
         * fills it with a random value.
         */
        final long bucketId;
        /**
         * Taken from the x-bucket-guid response header, so it may be null if the server omits it.
         */
        final String guid;

        /**
         * Values are stored as given. No checks are made on the status, id or guid.
         */
        BucketInfo(int code, long bucketId, String guid){
            this.code = code;
            this.bucketId = bucketId;
            this.guid = guid;
        }
    }

}
