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

public class DefaultBucketSupport implements BucketSupport {
    @Override
    public BucketInfo create(String bucketName, String dataspaceId, AuthInfo authInfo, final Long ownerZUID, final String service, final String stratusServerUrl) throws Exception {
        CreateBucketHttpRequest httpRequest = new CreateBucketHttpRequest(bucketName, dataspaceId, authInfo, ownerZUID, service, stratusServerUrl);
        httpRequest.execute();
        // When the status is 200 but the x-bucket-id header is absent, Long.parseLong(null) throws
        // NumberFormatException. Any other status yields id 0.
        return new BucketInfo(httpRequest.getResponseStatus(), httpRequest.isSuccessful() ? Long.parseLong(httpRequest.getBucketId()) : 0, httpRequest.getBucketGuid());
    }

    @Override
    public int delete(String bucketName, AuthInfo authInfo, String serviceName, String stratusServerUrl) throws Exception {
        DeleteBucketHttpRequest deleteBucketHttpRequest = new DeleteBucketHttpRequest(bucketName, authInfo, serviceName, stratusServerUrl);
        deleteBucketHttpRequest.execute();
        // DeleteBucketHttpRequest records the code only on success, so a failed delete returns 0
        // and does not throw.
        return deleteBucketHttpRequest.getStatusCode();
    }

    /**
     * Creates or replaces the CORS (Cross-Origin Resource Sharing) configuration for a bucket.
     * <p>
     * The configuration to be set is specified in the params object.
     *
     * @param createBucketCorsParams the bucket name and the CORS configuration to set.
     * @return http status code.
     * @throws Exception if an error occurs during the method call.
     */
    @Override
    public int putBucketCors(CreateBucketCorsParams createBucketCorsParams) throws Exception {
        // Unlike create and delete, the session, service name and Stratus URL come from
        // StratusRequestUtil rather than from the caller.
        PutBucketCorsHttpRequest putBucketCorsHttpRequest = new PutBucketCorsHttpRequest(createBucketCorsParams.getBucketName(),
                StratusRequestUtil.instance().getCurrentSessionInfo(),
                StratusRequestUtil.instance().getServiceName(),
                StratusRequestUtil.instance().getStratusUrl(),
                createBucketCorsParams.getCorsConfiguration());
        putBucketCorsHttpRequest.execute();
        return putBucketCorsHttpRequest.getStatusCode();
    }

    /**
     * Retrieves the CORS (Cross-Origin Resource Sharing) configuration for a bucket.
     * <p>
     * The configuration returned is fetched based on the bucket name specified in the params object.
     *
     * @param getBucketCorsParams the bucket whose CORS configuration is fetched.
     * @return {@link Optional} containing the CORS configuration if found.
     * @throws Exception if an error occurs while fetching the configuration.
     */
    @Override
    public Optional<CORSConfiguration> getBucketCors(GetBucketCorsParams getBucketCorsParams) throws Exception {
        GetBucketCorsHttpRequest getBucketCorsHttpRequest = new GetBucketCorsHttpRequest(getBucketCorsParams.getBucketName(),
                StratusRequestUtil.instance().getCurrentSessionInfo(),
                StratusRequestUtil.instance().getServiceName(),
                StratusRequestUtil.instance().getStratusUrl());
        getBucketCorsHttpRequest.execute();
        // execute throws on any status other than 200, so this line is reached only after a
        // successful fetch.
        return getBucketCorsHttpRequest.getCorsConfiguration();
    }

    /**
     * Updates the CORS (Cross-Origin Resource Sharing) configuration for a bucket.
     * <p>
     * The update is performed using the configuration provided in the params object.
     *
     * @param updateBucketCorsParams the bucket name and the new CORS configuration.
     * @return http status code.
     * @throws Exception if an error occurs during the update operation.
     */
    @Override
    public int updateBucketCors(UpdateBucketCorsParams updateBucketCorsParams) throws Exception {
        // Uses the same request class as putBucketCors. The trailing true is the only difference
        // between the two calls.
        PutBucketCorsHttpRequest putBucketCorsHttpRequest = new PutBucketCorsHttpRequest(updateBucketCorsParams.getBucketName(),
                StratusRequestUtil.instance().getCurrentSessionInfo(),
                StratusRequestUtil.instance().getServiceName(),
                StratusRequestUtil.instance().getStratusUrl(),
                updateBucketCorsParams.getCorsConfiguration(),
                true);
        putBucketCorsHttpRequest.execute();
        return putBucketCorsHttpRequest.getStatusCode();
    }

    /**
     * Deletes the CORS (Cross-Origin Resource Sharing) configuration for a bucket.
     * <p>
     * This method removes the existing CORS configuration for the bucket specified in the params object
     * and returns the status code of the operation.
     *
     * @param deleteBucketCorsParams the bucket whose CORS configuration is deleted.
     * @return http status code.
     * @throws Exception if an error occurs during the deletion operation.
     */
    @Override
    public int deleteBucketCors(DeleteBucketCorsParams deleteBucketCorsParams) throws Exception {
        DeleteBucketCorsHttpRequest deleteBucketHttpRequest = new DeleteBucketCorsHttpRequest(deleteBucketCorsParams.getBucketName(),
                StratusRequestUtil.instance().getCurrentSessionInfo(),
                StratusRequestUtil.instance().getServiceName(),
                StratusRequestUtil.instance().getStratusUrl());
        // Any status other than 200 throws ZOSException from execute instead of being returned.
        deleteBucketHttpRequest.execute();
        return deleteBucketHttpRequest.getStatusCode();
    }

    /**
     * Creates or replaces the CORS configuration common to all buckets of a dataspace, the same way
     * putBucketCors does for one bucket.
     *
     * @param putCommonCorsParams the dataspace id and the CORS configuration to set.
     * @return http status code.
     * @throws Exception if an error occurs during the method call.
     */
    @Override
    public int putCommonCors(PutCommonCorsParams putCommonCorsParams) throws Exception {
        PutCommonCorsHttpRequest putCommonCorsHttpRequest = new PutCommonCorsHttpRequest(putCommonCorsParams.getDataspaceId(),
                StratusRequestUtil.instance().getCurrentSessionInfo(),
                StratusRequestUtil.instance().getServiceName(),
                StratusRequestUtil.instance().getStratusUrl(),
                putCommonCorsParams.getCorsConfiguration());
        putCommonCorsHttpRequest.execute();
        return putCommonCorsHttpRequest.getStatusCode();
    }

    /**
     * Retrieves the CORS configuration common to all buckets of a dataspace.
     *
     * @param getCommonCorsParams the dataspace whose common CORS configuration is fetched.
     * @return {@link Optional} containing the CORS configuration if found.
     * @throws Exception if an error occurs while fetching the configuration.
     */
    @Override
    public Optional<CORSConfiguration> getCommonCors(GetCommonCorsParams getCommonCorsParams) throws Exception {
        GetCommonCorsHttpRequest getCommonCorsHttpRequest = new GetCommonCorsHttpRequest(getCommonCorsParams.getDataspaceId(),
                StratusRequestUtil.instance().getCurrentSessionInfo(),
                StratusRequestUtil.instance().getServiceName(),
                StratusRequestUtil.instance().getStratusUrl());
        getCommonCorsHttpRequest.execute();
        return getCommonCorsHttpRequest.getCorsConfiguration();
    }

    /**
     * Updates the CORS configuration common to all buckets of a dataspace. Like updateBucketCors,
     * it uses the put request with the update flag set.
     *
     * @param updateCommonCorsParams the dataspace id and the new CORS configuration.
     * @return http status code.
     * @throws Exception if an error occurs during the update operation.
     */
    @Override
    public int updateCommonCors(UpdateCommonCorsParams updateCommonCorsParams) throws Exception {
        PutCommonCorsHttpRequest putCommonCorsHttpRequest = new PutCommonCorsHttpRequest(updateCommonCorsParams.getDataspaceId(),
                StratusRequestUtil.instance().getCurrentSessionInfo(),
                StratusRequestUtil.instance().getServiceName(),
                StratusRequestUtil.instance().getStratusUrl(),
                updateCommonCorsParams.getCorsConfiguration(),
                true);
        putCommonCorsHttpRequest.execute();
        return putCommonCorsHttpRequest.getStatusCode();
    }

    /**
     * Deletes the CORS configuration common to all buckets of a dataspace.
     *
     * @param deleteCommonCorsParams the dataspace whose common CORS configuration is deleted.
     * @return http status code.
     * @throws Exception if an error occurs during the deletion operation.
     */
    @Override
    public int deleteCommonCors(DeleteCommonCorsParams deleteCommonCorsParams) throws Exception {
        DeleteCommonCorsHttpRequest deleteCommonCorsHttpRequest = new DeleteCommonCorsHttpRequest(deleteCommonCorsParams.getDataspaceId(),
                StratusRequestUtil.instance().getCurrentSessionInfo(),
                StratusRequestUtil.instance().getServiceName(),
                StratusRequestUtil.instance().getStratusUrl());
        deleteCommonCorsHttpRequest.execute();
        return deleteCommonCorsHttpRequest.getStatusCode();
    }
}
