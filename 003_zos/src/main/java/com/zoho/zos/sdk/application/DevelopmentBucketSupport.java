/*
 * Answers bucket calls without any HTTP request: create reports 200 with a pseudo-random id and a
 * monotonic guid, and delete reports 200 without doing anything.
 */
package com.zoho.zos.sdk.application;

import com.zoho.stratus.http.HttpClient;
import com.zoho.zos.commons.service.UIDService;
import com.zoho.zos.sdk.application.auth.AuthInfo;

import java.io.IOException;
import java.util.SplittableRandom;

public class DevelopmentBucketSupport implements BucketSupport {

    private final int success = 200;

    private final long from = 100000L;
    private final long to = 10000000L;
    /**
     * The fixed seed 1000 makes every run produce the same id sequence; nextLong draws from 100000
     * inclusive to 10000000 exclusive.
     */
    private final SplittableRandom splittableRandom = new SplittableRandom(1000L);
    public BucketInfo create(String bucketName, String dataspaceId, AuthInfo info, Long ownerZUID,
                             String serviceName, String stratusServerUrl,
                             HttpClient nettyHttpClient) {

        return new BucketInfo(success, splittableRandom.nextLong(from, to), UIDService.monotonicID());
    }

    public int delete(String bucketName, AuthInfo info, String serviceName, String stratusServerUrl,
                       HttpClient nettyHttpClient) throws IOException {
        return success;
    }

}
