package com.zoho.zos.sdk.application;

import com.zoho.zos.commons.service.UIDService;
import com.zoho.zos.sdk.application.auth.AuthInfo;
import com.zoho.zos.sdk.application.pojo.cors.CORSConfiguration;
import com.zoho.zos.sdk.application.request.CreateBucketCorsParams;
import com.zoho.zos.sdk.application.request.DeleteBucketCorsParams;
import com.zoho.zos.sdk.application.request.GetBucketCorsParams;
import com.zoho.zos.sdk.application.request.UpdateBucketCorsParams;

import java.io.IOException;
import java.util.Optional;
import java.util.SplittableRandom;

/**
 * <p>
 *     Bucket specific operations on stratus for development. This class always reports success
 *     without making an actual call to the stratus server.
 * </p>
 */
public class DevelopmentBucketSupport implements BucketSupport {

    /**
     * Matches the exact 200 that CreateBucketHttpRequest treats as success.
     */
    private final int success = 200;
    private final long from = 100000L;
    private final long to = 10000000L;
    /**
     * The fixed seed makes every new instance produce the same sequence of bucket ids.
     */
    private final SplittableRandom splittableRandom = new SplittableRandom(1000);

    @Override
    public BucketInfo create(String bucketName, String dataspaceId, AuthInfo authInfo, final Long ownerZUID, final String service, final String stratusServerUrl) {
        // The bucket id is drawn from [100000, 10000000), with the upper bound excluded. No server
        // call is made, and the guid is a fresh monotonic ID.
        return new BucketInfo(success, splittableRandom.nextLong(from, to), UIDService.monotonicID());
    }

    @Override
    public int delete(String bucketName, AuthInfo authInfo, String serviceName, String stratusServerUrl) throws IOException {
        // Reports success without removing anything.
        return success;
    }

    /**
     * Development bucket support for putting CORS.
     *
     * @param createBucketCorsParams The parameters for creating a CORS configuration for the bucket.
     *                               This includes the bucket name and the CORS configuration details.
     * @return The success status code.
     * @throws Exception never thrown by this implementation.
     */
    @Override
    public int putBucketCors(CreateBucketCorsParams createBucketCorsParams) throws Exception {
        return success;
    }

    /**
     * Development bucket support for getting CORS.
     *
     * @param getBucketCorsParams The parameters for retrieving the CORS configuration for the bucket,
     *                            which includes the bucket name.
     * @return always an empty {@code Optional}.
     * @throws Exception never thrown by this implementation.
     */
    @Override
    public Optional<CORSConfiguration> getBucketCors(GetBucketCorsParams getBucketCorsParams) throws Exception {
        return Optional.empty();
    }

    /**
     * Development bucket support for updating CORS configuration.
     *
     * @param updateBucketCorsParams The parameters for updating the CORS configuration of the bucket,
     *                               which includes the bucket name and the new CORS configuration details.
     * @return The success status code.
     * @throws Exception never thrown by this implementation.
     */
    @Override
    public int updateBucketCors(UpdateBucketCorsParams updateBucketCorsParams) throws Exception {
        return success;
    }

    /**
     * Development bucket support for deleting CORS configuration.
     *
     * @param deleteBucketCorsParams The parameters for deleting the CORS configuration of the bucket,
     *                               which includes the bucket name.
     * @return The success status code.
     * @throws Exception never thrown by this implementation.
     */
    @Override
    public int deleteBucketCors(DeleteBucketCorsParams deleteBucketCorsParams) throws Exception {
        return success;
    }
}
