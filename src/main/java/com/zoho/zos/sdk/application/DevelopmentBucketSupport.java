/*
 * A BucketSupport that makes no remote calls and ignores every argument it receives. Each CORS
 * put, update and delete, and each bucket delete, returns the fixed status 200. Each CORS get
 * returns an empty Optional. Bucket creation builds its BucketInfo from that same status, a
 * pseudo-random number and a monotonic ID from UIDService. Because the generator has a fixed seed,
 * each new instance yields the same sequence of numbers.
 */
package com.zoho.zos.sdk.application;

import com.zoho.zos.commons.service.UIDService;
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

import java.io.IOException;
import java.util.Optional;
import java.util.SplittableRandom;

public class DevelopmentBucketSupport implements BucketSupport {

    private final int success = 200;
    /**
     * The bounds passed to nextLong: the lower bound is inclusive and the upper bound exclusive,
     * so drawn values lie in 100000 to 9999999.
     */
    private final long from = 100_000L;
    private final long to = 10_000_000L;
    /**
     * The fixed seed 1000 makes the sequence repeat from the start in every new instance, so
     * results can be reproduced.
     */
    private  final SplittableRandom splittableRandom = new SplittableRandom(1000);

    @Override
    public BucketInfo create(String bucketName, String dataspaceId, AuthInfo authInfo, Long ownerZUID, String service, String stratusServerUrl) {
        // Each call advances the shared generator, so successive creates get different numbers but
        // follow the same order in every instance.
        return new BucketInfo(success, splittableRandom.nextLong(from, to), UIDService.monotonicID());
    }
    
    @Override
    public int delete(String bucketName, AuthInfo authInfo, String serviceName, String stratusServerUrl) throws IOException {
        // The bucket is not looked up, so even an unknown name reports success.
        return success;
    }

    @Override
    public int putBucketCors(CreateBucketCorsParams createBucketCorsParams) throws Exception {
        return success;
    }

    @Override
    public Optional<CORSConfiguration> getBucketCors(GetBucketCorsParams getBucketCorsParams) throws Exception {
        // Empty means no CORS configuration, regardless of which bucket is asked about.
        return Optional.empty();
    }

    @Override
    public int updateBucketCors(UpdateBucketCorsParams updateBucketCorsParams) throws Exception {
        return success;
    }

    @Override
    public int deleteBucketCors(DeleteBucketCorsParams deleteBucketCorsParams) throws Exception {
        return success;
    }

    @Override
    public int putCommonCors(PutCommonCorsParams putCommonCorsParams) throws Exception {
        return success;
    }

    @Override
    public Optional<CORSConfiguration> getCommonCors(GetCommonCorsParams getCommonCorsParams) throws Exception {
        // As with bucket CORS, no configuration is ever reported for any dataspace.
        return Optional.empty();
    }

    @Override
    public int updateCommonCors(UpdateCommonCorsParams updateCommonCorsParams) throws Exception {
        return success;
    }

    @Override
    public int deleteCommonCors(DeleteCommonCorsParams deleteCommonCorsParams) throws Exception {
        return success;
    }

}
