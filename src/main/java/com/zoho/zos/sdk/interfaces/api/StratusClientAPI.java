package com.zoho.zos.sdk.interfaces.api;

import com.zoho.zos.commons.entity.PathInfo;
import com.zoho.zos.commons.entity.bucket.BucketMetrics;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ContainerMetrics;
import com.zoho.zos.commons.entity.container.GetAllElementsContentParams;
import com.zoho.zos.commons.entity.container.GetContainerMetricsParams;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.entity.element.CombineAllElementsParams;
import com.zoho.zos.commons.entity.element.GetElementParams;
import com.zoho.zos.commons.entity.element.TTLOperationType;
import com.zoho.zos.commons.entity.element.UpdateElementTTLParams;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.commons.entity.element.ZipElementsPayload;
import com.zoho.zos.commons.entity.object.GetObjectParams;
import com.zoho.zos.commons.entity.object.ListObjectsParams;
import com.zoho.zos.commons.entity.object.ListObjectsSummary;
import com.zoho.zos.commons.entity.object.ObjectInfo;
import com.zoho.zos.commons.entity.object.ProcessTTLParams;
import com.zoho.zos.commons.entity.object.RangeReadObject;
import com.zoho.zos.commons.entity.object.ReadZipEntry;
import com.zoho.zos.commons.entity.object.RemoveObjectParams;
import com.zoho.zos.commons.entity.object.RemoveObjectsRequest;
import com.zoho.zos.commons.entity.object.VersionSummary;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.entity.object.ZipMultipleObjectsSummary;
import com.zoho.zos.commons.entity.object.ZipObjectsPayload;
import com.zoho.zos.commons.preview.PreviewEngineService;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.commons.storage.ZOSOutputStream;
import com.zoho.zos.sdk.application.ClientStorageService;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.bulkop.BulkWriteParam;
import com.zoho.zos.sdk.application.bulkop.write.BulkWriteClient;
import com.zoho.zos.sdk.application.bulkop.write.ElementBulkWriteApi;
import com.zoho.zos.sdk.application.bulkop.write.ObjectBulkWriteApi;
import com.zoho.zos.sdk.application.events.EventsService;
import com.zoho.zos.sdk.application.exception.ZOSException;
import com.zoho.zos.sdk.application.pojo.cors.CORSConfiguration;
import com.zoho.zos.sdk.application.request.CreateBucketCorsParams;
import com.zoho.zos.sdk.application.request.DeleteBucketCorsParams;
import com.zoho.zos.sdk.application.request.DeleteCommonCorsParams;
import com.zoho.zos.sdk.application.request.GetBucketCorsParams;
import com.zoho.zos.sdk.application.request.GetBucketMetricsParams;
import com.zoho.zos.sdk.application.request.GetCommonCorsParams;
import com.zoho.zos.sdk.application.request.MoveElementParams;
import com.zoho.zos.sdk.application.request.PurgeElementParams;
import com.zoho.zos.sdk.application.request.PutCommonCorsParams;
import com.zoho.zos.sdk.application.request.UpdateBucketCorsParams;
import com.zoho.zos.sdk.application.request.UpdateBucketPartitionParams;
import com.zoho.zos.sdk.application.request.UpdateCommonCorsParams;
import com.zoho.zos.sdk.models.AttachEventListenerParams;
import com.zoho.zos.sdk.models.UpdateUserMetadataParams;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

import org.json.JSONObject;

/**
 * Static facade over the storage client. Apart from the cached configuration service, it holds no
 * state. Each method fetches ClientStorageService.instance() at call time and passes its arguments
 * through unchanged. Container and element operations first call validateContainerFeature, so they
 * fail with ZOSException when the feature is off. Several methods are overloaded on two reference
 * types, for example deleteBucket(String) and deleteBucket(JSONObject). For those, a literal null
 * argument does not compile because the call is ambiguous, so the caller must cast it.
 */
public class StratusClientAPI {

    /**
     * Resolved once, when the class is initialised, and cached for the life of the class. A
     * ConfigurationService must therefore be registered in ComponentRegistry before any method
     * here is first called. Registering a different instance later has no effect on this field.
     */
    private static ConfigurationService configurationService = ComponentRegistry.resolve(ConfigurationService.class);
//@formatter:off

///$BEGIN:createBucket
    /**
     * To create a bucket within your organization.
     *
     * @param  bucketInfo (JSONObject)
     * @throws ZOSException
     *
     *
     * Sample Usage :
     *
     * JSONObject bucketInfo = new JSONObject();
     * bucketInfo.put("bucketName", "mybucket");
     * bucketInfo.put("aysncReplicate", "false");
     * bucketInfo.put("zone", "<sample_zone>");
     *
     * try {
     *     StratusClientAPI.createBucket(bucketInfo);
     * } catch (ZOSException ex) {
     *     System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     */
    public static void createBucket(JSONObject bucketInfo) throws ZOSException {
        // The JSON object goes to the service as given. Keys and values are not checked here.
        ClientStorageService.instance().createBucket(bucketInfo);
    }
///$END:createBucket

///$BEGIN:putBucketCors
    /**
     * To put a CORS configuration for a bucket within your organization.
     *
     * @param  createBucketCorsParams
     * @throws ZOSException
     *
     *
     * Sample Usage :
     * <p>
     * CreateBucketCorsParams createBucketCorsParams = new CreateBucketCorsParams(
     *                      new CORSConfiguration(3, "*", "PUT", "x-amz-server-side-encryption",
     *                                            "x-amz-server-side-encryption", 3000));
     *
     * try {
     *     StratusClientAPI.putBucketCors(createBucketCorsParams);
     * } catch (ZOSException ex) {
     *     System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     */
    public static void putBucketCors(CreateBucketCorsParams createBucketCorsParams) throws ZOSException {
        ClientStorageService.instance().putBucketCors(createBucketCorsParams);
    }
///$END:putBucketCors

///$BEGIN:updateBucketCors
    /**
     * To update a CORS configuration for a bucket within your organization.
     *
     * @param  updateBucketCorsParams
     * @throws ZOSException
     *
     *
     * Sample Usage :
     * <p>
     * UpdateBucketCorsParams updateBucketCorsParams = null;
     *
     * try {
     *      updateBucketCorsParams = new UpdateBucketCorsParams("mybucket", new CORSConfiguration(1, "*", "PUT",
     *                                     "x-amz-server-side-encryption", "x-amz-server-side-encryption", 3000));
     * } catch (ZOSException ex) {
     *      System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     * try {
     *      StratusClientAPI.updateBucketCors(updateBucketCorsParams);
     * } catch (ZOSException ex) {
     *      System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     */
    public static void updateBucketCors(UpdateBucketCorsParams updateBucketCorsParams) throws ZOSException {
        ClientStorageService.instance().updateBucketCors(updateBucketCorsParams);
    }
///$END:updateBucketCors

///$BEGIN:deleteBucketCors
    /**
     * To remove a CORS configuration for a bucket within your organization.
     *
     * @param  deleteBucketCorsParams
     * @throws ZOSException
     *
     *
     * Sample Usage :
     *
     * DeleteBucketCorsParams deleteBucketCorsParams = null;
     *
     * try {
     *      deleteBucketCorsParams = new DeleteBucketCorsParams("mybucket");
     * } catch (ZOSException ex) {
     *      System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     * try {
     *      StratusClientAPI.deleteBucketCors(deleteBucketCorsParams);
     * } catch (ZOSException ex) {
     *      System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     */
    public static void deleteBucketCors(DeleteBucketCorsParams deleteBucketCorsParams) throws ZOSException {
        ClientStorageService.instance().deleteBucketCors(deleteBucketCorsParams);
    }
///$END:deleteBucketCors

///$BEGIN:getBucketCors
    /**
     * To get a CORS configuration for a bucket within your organization.
     *
     * @param  getBucketCorsParam
     * @return Optional<CORSConfiguration>
     * @throws ZOSException
     *
     *
     * Sample Usage :
     *
     * GetBucketCorsParams getBucketCorsParams = null;
     *
     * try {
     *      getBucketCorsParams = new GetBucketCorsParams("mybucket");
     * } catch (ZOSException ex) {
     *      System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     * try {
     *      StratusClientAPI.getBucketCors(getBucketCorsParams);
     * } catch (ZOSException ex) {
     *      System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     */
    public static Optional<CORSConfiguration> getBucketCors(GetBucketCorsParams getBucketCorsParam) throws ZOSException {
        // The Optional comes from the service unchanged. This method adds no fallback.
        return ClientStorageService.instance().getBucketCors(getBucketCorsParam);
    }
///$END:getBucketCors

///$BEGIN:putCommonCors
    /**
     * To put a common CORS configuration within your organization.
     *
     * @param  putCommonCorsParams
     * @throws ZOSException
     *
     *
     * Sample Usage :
     * <p>
     * PutCommonCorsParams putCommonCorsParams = new PutCommonCorsParams(
     *                                                 new CORSConfiguration(3, "*", "PUT",
     *                                                     "x-amz-server-side-encryption",
     *                                                     "x-amz-server-side-encryption", 3000));
     *
     * try {
     *     StratusClientAPI.putCommonCors(putCommonCorsParams);
     * } catch (ZOSException ex) {
     *     System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     */
    public static void putCommonCors(PutCommonCorsParams putCommonCorsParams) throws ZOSException {
        ClientStorageService.instance().putCommonCors(putCommonCorsParams);
    }
///$END:putCommonCors

///$BEGIN:updateCommonCors
    /**
     * To update a common CORS configuration within your organization.
     *
     * @param updateCommonCorsParams
     * @throws ZOSException
     *
     *
     * Sample Usage :
     * <p>
     * UpdateCommonCorsParams updateCommonCorsParams = null;
     *
     * try {
     *      updateCommonCorsParams = new
     *                      UpdateCommonCorsParams(new
     *                              CORSConfiguration(1, "*", "PUT",
     *                                  "x-amz-server-side-encryption",
     *                                  "x-amz-server-side-encryption", 3000));
     * } catch (ZOSException ex) {
     *      System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     * try {
     *      StratusClientAPI.updateCommonCors(updateCommonCorsParams);
     * } catch (ZOSException ex) {
     *      System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     */
    public static void updateCommonCors(UpdateCommonCorsParams updateCommonCorsParams) throws ZOSException {
        ClientStorageService.instance().updateCommonCors(updateCommonCorsParams);
    }
///$END:updateCommonCors

///$BEGIN:deleteCommonCors
    /**
     * To remove a common CORS configuration within your organization.
     *
     * @throws ZOSException
     *
     *
     * Sample Usage :
     * <p>
     * DeleteCommonCorsParams deleteCommonCorsParams = null;
     *
     * try {
     *      deleteCommonCorsParams = new DeleteCommonCorsParams();
     * } catch (ZOSException ex) {
     *      System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     * try {
     *      StratusClientAPI.deleteCommonCors(deleteCommonCorsParams);
     * } catch (ZOSException ex) {
     *      System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     */
    public static void deleteCommonCors(DeleteCommonCorsParams deleteCommonCorsParam) throws ZOSException {
        ClientStorageService.instance().deleteCommonCors(deleteCommonCorsParam);
    }
///$END:deleteCommonCors

///$BEGIN:getCommonCors
    /**
     * To get a common CORS configuration within your organization.
     *
     * @param getCommonCorsParam
     * @throws ZOSException
     *
     *
     * Sample Usage :
     * <p>
     * GetCommonCorsParams getCommonCorsParams = null;
     *
     * try {
     *      getCommonCorsParams = new GetCommonCorsParams();
     * } catch (ZOSException ex) {
     *      System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     * try {
     *      StratusClientAPI.getCommonCors(getCommonCorsParams);
     * } catch (ZOSException ex) {
     *      System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     */
    public static Optional<CORSConfiguration> getCommonCors(GetCommonCorsParams getCommonCorsParam) throws ZOSException {
        // Same pass-through of the service's Optional as getBucketCors.
        return ClientStorageService.instance().getCommonCors(getCommonCorsParam);
    }
///$END:getCommonCors

///$BEGIN:getHeadBucket
    /**
     * To get the metadata of the bucket.
     *
     * @param  bucketName (String)
     * @return (ZOSBucket)
     * @throws ZOSException
     *
     *
     * Sample Usage :
     *
     *  try {
     *     ZOSBucket  zosBucket = StratusClientAPI.headBucket("mybucket");
     *     System.out.println("BucketName  : " + zosBucket.getBucketName());
     *     System.out.println("BucketCreated  : " + zosBucket.getBucketCreationTime());
     *     System.out.println("Owner : " + zosBucket.getOwner());
     * } catch (ZOSException ex) {
     *     System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     */
    public static ZOSBucket headBucket(String bucketName) throws ZOSException {
        return ClientStorageService.instance().headBucket(bucketName);
    }
///$END:getHeadBucket

///$BEGIN:getBucketMetrics1
    public static BucketMetrics getBucketMetrics(String bucketName) throws ZOSException {
        // Convenience overload that sets only the bucket name. Every other GetBucketMetricsParams
        // field keeps its builder default, so this is the same as calling getBucketMetrics(params)
        // with a builder that sets nothing else.
        return ClientStorageService.instance().getBucketMetrics(GetBucketMetricsParams.Builder.builder().setBucketName(bucketName).build());
    }
///$END:getBucketMetrics1

///$BEGIN:getBucketMetrics
    /**
     * To get the metrics of the bucket.
     *
     * @param getBucketMetricsParams
     * @return (BucketMetrics)
     * @throws ZOSException
     *
     *         Sample Usage :
     *
     *         try {
     *              GetBucketMetricsParams params = GetBucketMetricsParams.Builder.builder()
     *              .setBucketName("mybucket")
     *              .build();
     *              BucketMetrics bucketMetrics  = StratusClientAPI.getBucketMetrics(params);
     *              System.out.println("Total number of objects within the bucket : " + bucketMetrics.getTotalObjects());
     *              System.out.println("Total storage uages : " + bucketMetrics.getStorageUsed());
     *         } catch (ZOSException ex) {
     *              System.err.println("Exception message : " + ex.getMessage());
     *         }
     */
    public static BucketMetrics getBucketMetrics(GetBucketMetricsParams getBucketMetricsParams) throws ZOSException {
        return ClientStorageService.instance().getBucketMetrics(getBucketMetricsParams);
    }
///$END:getBucketMetrics

///$BEGIN:deleteBucketDeprecated
    /**
     * To delete a bucket from your organization.
     *
     * @param  bucketName (String)
     * @throws ZOSException
     *
     *
     * Sample Usage :
     *
     *  try {
     *     StratusClientAPI.deleteBucket("mybucket");
     * } catch (ZOSException ex) {
     *     System.err.println("Exception message : " + ex.getMessage());
     * }
     */
    @Deprecated
    public static void deleteBucket(String bucketName) throws ZOSException {
        // Deprecated string form. Overloaded with deleteBucket(JSONObject), so a bare null
        // argument will not compile.
        ClientStorageService.instance().deleteBucket(bucketName);
    }
///$END:deleteBucketDeprecated

///$BEGIN:deleteBucket
    /**
     * To delete a bucket from your organization.
     *
     * @param  bucketInfo (JSONObject)
     * @throws ZOSException
     *
     *
     * Sample Usage :
     *
     *  try {
     *     JSONObject bucketInfo = new JSONObject();
     *     bucketInfo.put("bucketName", "mybucket");
     *     StratusClientAPI.deleteBucket(bucketInfo);
     * } catch (ZOSException ex) {
     *     System.err.println("Exception message : " + ex.getMessage());
     * }
     */
    public static void deleteBucket(JSONObject bucketInfo) throws ZOSException {
        // JSON form of deleteBucket, passed through without inspection.
        ClientStorageService.instance().deleteBucket(bucketInfo);
    }
///$END:deleteBucket

///$BEGIN:deleteBucketInstantly
    /**
     * To delete a bucket from your organization.
     * <p>
     * Bucket will be permanently deleted instantly.
     *
     * @param  bucketName (String)
     * @throws ZOSException
     *
     *         Sample Usage :
     *         <p>
     *         try {
     *              StratusClientAPI.deleteBucketInstantly("my_bucket_name");
     *         } catch (ZOSException ex) {
     *              System.err.println("Exception message : " + ex.getMessage());
     *         }
     */
    public static void deleteBucketInstantly(String bucketName) throws ZOSException {
        // Separate service call from deleteBucket. The sample comment describes this as a
        // permanent, immediate delete.
        ClientStorageService.instance().deleteBucketInstantly(bucketName);
    }
///$END:deleteBucketInstantly

///$BEGIN:listBuckets
    /**
     * To get the metadata of all the buckets within your organization.
     *
     * @return (List<ZOSBucket>)
     * @throws ZOSException
     *
     *
     * Sample Usage :
     *
     *  try {
     *      List<ZOSBucket> allZosBuckets  = StratusClientAPI.listAllBuckets();
     *      for (ZOSBucket zosBucket : allZosBuckets) {
     *          System.out.println("BucketName  : " + zosBucket.getBucketName());
     *          System.out.println("BucketCreated  : " + zosBucket.getBucketCreationTime());
     *          System.out.println("Owner : " + zosBucket.getOwner());
     *      }
     * } catch (ZOSException ex) {
     *     System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     */
    public static List<ZOSBucket> listAllBuckets() throws ZOSException {
        return ClientStorageService.instance().listAllBuckets();
    }
///$END:listBuckets

///$BEGIN:listTrashedBuckets
    /**
     * To get the metadata of all the trashed buckets within your organization.
     *
     * @return (List<ZOSBucket>) - bucket metadata
     * @throws ZOSException
     *
     *
     * Sample Usage :
     *<p>
     *  try {
     *      List<ZOSBucket> allZosTrashedBuckets  = StratusClientAPI.listTrashedBuckets();
     *      for (ZOSBucket zosTrashedBucket : allZosTrashedBuckets) {
     *          System.out.println("BucketName  : " + zosTrashedBucket.getBucketName());
     *          System.out.println("BucketCreated  : " + zosTrashedBucket.getBucketCreationTime());
     *          System.out.println("BucketDeleted  : " + zosTrashedBucket.getBucketDeletionTime());
     *          System.out.println("Owner : " + zosTrashedBucket.getOwner());
     *      }
     * } catch (ZOSException ex) {
     *     System.err.println("Exception message : " + ex.getMessage());
     *  }
     *
     */
    public static List<ZOSBucket> listTrashedBuckets() throws ZOSException {
        return ClientStorageService.instance().listTrashedBuckets();
    }
///$END:listTrashedBuckets

///$BEGIN:putObject
    /**
     * To put an object within a bucket through OutputStream.
     *
     * @param  objectInfo (JSONObject)
     * @param  userMeta   (JSONObject)
     * @return (ZOSOutputStream)
     * @throws ZOSException
     *
     *
     * Sample Usage :
     *
     *  try {
     *     JSONObject putRequestParam = new JSONObject();
     *     putRequestParam.put("bucketName", "mybucket");
     *     putRequestParam.put("objectKey", "img1.jpg");
     *
     *     JSONObject userMeta = new JSONObject();
     *     userMeta.put("color", "blue");
     *     userMeta.put("scale", "small");
     *
     *     ZOSOutputStream outStream = StratusClientAPI.putObject(putRequestParam, userMeta);
     *     FileInputStream fis = new FileInputStream("/opt/img1.jpg");
     *     doWriteWithStream(fis,outStream)
     *
     * } catch (ZOSException ex) {
     *     System.err.println("Exception message : " + ex.getMessage());
     * } catch (IOException ex) {
     *     System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     */
    @Deprecated
    public static ZOSOutputStream putObject(JSONObject objectInfo, JSONObject userMeta) throws ZOSException {
        // Returns an open ZOSOutputStream and writes no content itself. The caller must write the
        // object bytes through the returned stream, as in the sample.
        return ClientStorageService.instance().putObject(objectInfo, userMeta);
    }

    @Deprecated
    public static ZOSOutputStream putObject(ZOSBucket bucket, JSONObject objectInfo, JSONObject userMeta) throws ZOSException {
        // Bucket-object variant of the deprecated putObject. As above, the caller writes the
        // content through the returned stream.
        return ClientStorageService.instance().putObject(bucket, objectInfo, userMeta);
    }
///$END:putObject

///$BEGIN:createObject
    /**
     * To create an object within a bucket.
     *
     * @param  objectInfo (JSONObject)
     * @return (ZOSObject)
     * @throws ZOSException
     *
     *
     * Sample Usage :
     *
     * try {
     *      JSONObject createObjParam = new JSONObject();
     *      createObjParam.put("bucketName", "mybucket");
     *      createObjParam.put("objectKey", "folder1");
     *      createObjParam.put("isEncrypted", false);
     *
     *      JSONObject userMeta = new JSONObject();
     *      userMeta.put("color", "blue");
     *      userMeta.put("scale", "small");
     *
     *      JSONObject input = new JSONObject();
     *      input.put(OBJECT_PARAM_KEY, createObjParam);
     *      input.put(USER_META_JKEY, userMeta);
     *
     *      ZOSObject zosObject = StratusClientAPI.createObject(input);
     *      System.out.println("ObjectModified  : " + zosObject.getLastModifiedTime());
     *      System.out.println("ObjectSize : " + zosObject.getObjectSize());
     * } catch (ZOSException ex) {
     *      System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     */
    public static ZOSObject createObject(JSONObject objectInfo) throws ZOSException {
        return ClientStorageService.instance().createObject(objectInfo);
    }

    public static ZOSObject createObject(ZOSBucket bucket, JSONObject objectInfo) throws ZOSException {
        // Unlike the single-argument overload, this one passes the bucket object and always passes
        // true as the third argument. Callers cannot choose that flag through this method.
        return ClientStorageService.instance().createObject(bucket, objectInfo, true);
    }
///$END:createObject

///$BEGIN:updateUserMeta
    /**
     * To update the user metadata of an object within a bucket.
     *
     * @param  objectInfo (JSONObject)
     * @throws ZOSException
     *
     *
     * Sample Usage :
     *
     *  try {
     *      JSONObject updateReqParam = new JSONObject();
     *      updateReqParam.put("bucketName", "mybucket");
     *      updateReqParam.put("objectKey", "img1.jpg");
     *
     *     JSONObject userMeta = new JSONObject();
     *     userMeta.put("color", "pink");
     *     userMeta.put("scale", "large");
     *     updateReqParam.put("userMetadata", userMeta);
     *
     *     StratusClientAPI.updateUserMeta(updateReqParam);
     *
     * } catch (ZOSException ex) {
     *     System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     */
    public static void updateUserMeta(JSONObject objectInfo) throws ZOSException {
        // JSON form. The UpdateUserMetadataParams overload below calls an overload of the same
        // service method, and a bare null is ambiguous between them.
        ClientStorageService.instance().updateUserMetadata(objectInfo);
    }

    public static void updateUserMeta(UpdateUserMetadataParams updateUserMetadataParams) throws ZOSException {
        // Typed form of updateUserMeta.
        ClientStorageService.instance().updateUserMetadata(updateUserMetadataParams);
    }
///$END:updateUserMeta

///$BEGIN:getObjectDeprecated
    /**
     * To get an object from a bucket.
     *
     * @param  objectInfo (JSONObject)
     * @return (ZOSObject)
     * @throws ZOSException
     *
     *
     * Sample Usage :
     *
     *  try {
     *     JSONObject objectParam = new JSONObject();
     *     objectParam.put("bucketName", "mybucket");
     *     objectParam.put("objectKey", "img1.jpg");
     *
     *     ZOSObject object = StratusClientAPI.getObject(objectParam);
     *
     *     // to get object metadata.
     *     System.out.println("ObjectVersionId : " + object.getObjectMetadata().getVersionId());
     *     System.out.println("ObjectMetadata : " + object.getObjectMetadata().getObjectInfo());
     *     System.out.println("ObjectUserMetadata : " + object.getObjectMetadata().getUserMetadata());
     *    // to get object content.
     *     FileOutputStream fos = new FileOutputStream("/opt/ima1.jpg");
     *     doReadWithStream(object.getObjectContent(),fos)
     *
     * } catch (ZOSException ex) {
     *     System.err.println("Exception message : " + ex.getMessage());
     * } catch (IOException ex) {
     *     System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     */
    @Deprecated
    public static ZOSObject getObject(JSONObject objectInfo) throws ZOSException {
        // Deprecated JSON form. The GetObjectParams overload below is the typed equivalent. A
        // literal null argument is ambiguous between the two.
        return ClientStorageService.instance().getObject(objectInfo);
    }
///$END:getObjectDeprecated

///$BEGIN:getObject
    public static ZOSObject getObject(GetObjectParams objectParams) throws ZOSException {
        // Typed counterpart of the deprecated JSON getObject.
        return ClientStorageService.instance().getObject(objectParams);
    }
///$END:getObject

///$BEGIN:getObjectPath
    /**
     * To get an object path from the Stratus Server.
     *
     * @param  objectInfo (JSONObject)
     * @return (PathInfo)
     * @throws ZOSException
     *
     *
     * Sample Usage :
     *
     *  try {
     *      JSONObject objectParam = new JSONObject();
     *      objectParam.put("bucketName", "mybucket");
     *      objectParam.put("objectKey", "img1.jpg");
     *
     *      PathInfo pathInfo = getObjectPath(objectParam);
     *      System.out.println("path : " + pathInfo.getPath());
     * } catch (ZOSException ex) {
     *      System.err.println("Exception : " + ex.getMessage());
     * }
     */
    public static PathInfo getObjectPath(JSONObject objectInfo) throws ZOSException {
        return ClientStorageService.instance().getObjectPath(objectInfo);
    }
///$END:getObjectPath

///$BEGIN:extractZipEntry
    /**
     * To extract a zip entry from the Zip File (ZOSObject)
     *
     * @param  getZipEntryParams (ReadZipEntry)
     * @return (InputStream)
     * @throws ZOSException
     *
     *
     * Sample Usage :
     *
     * try {
     *      ObjectInfo objectInfo = new ObjectInfo("mybucket", "result.zip");
     *      ReadZipEntry getZipEntryParams = new ReadZipEntry.Builder().objectInfo(objectInfo).zipEntryName("img1.jpg").build();
     *      InputStream is =StratusClientAPI.extractZipEntry(getZipEntryParams);
     *      FileOutputStream fos = new FileOutputStream("/opt/ima1.jpg");
     *      doReadWithStream(is,fos)
     * } catch (ZOSException ex) {
     *      System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     */
    public static InputStream extractZipEntry(ReadZipEntry getZipEntryParams) throws ZOSException {
        // The public name says "extract" but the service call is readZipEntry. The caller reads
        // the returned InputStream; no file is written here.
        return ClientStorageService.instance().readZipEntry(getZipEntryParams);
    }
///$END:extractZipEntry

///$BEGIN:copyObject
    /**
     * To copy an object from an existing bucket to a user-specified bucket.
     *
     * @param  objectInfo (JSONObject)
     * @throws ZOSException
     *
     *
     * Sample Usage :
     *
     * try{
     *      JSONObject copyParam = new JSONObject();
     *      copyParam.put("sourceBucket", "mybucket");
     *      copyParam.put("sourceKey", "img1.jpg");
     *      copyParam.put("destinationBucket", "desBucket");
     *      copyParam.put("destinationKey", "/opt/saveDir/img2.jpg");
     *      copyParam.put("accessControl", ObjectAccess.PUBLIC.getString());
     *
     *     JSONObject userMeta = new JSONObject();
     *     userMeta.put("color", "blue");
     *     userMeta.put("scale", "small");
     *     copyParam.put("userMetadata", userMeta);
     *
     *     StratusClientAPI.copyObject(copyParam);
     *
     * } catch (ZOSException ex) {
     *    System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     */
    public static void copyObject(JSONObject objectInfo) throws ZOSException {
        ClientStorageService.instance().copyObject(objectInfo);
    }
///$END:copyObject

///$BEGIN:renameObject
    /**
     * To rename an object within a bucket.
     *
     * @param  bucketName (String)
     * @param  currentKey (String)
     * @param  renameTo   (String)
     * @throws ZOSException
     *
     *
     * Sample Usage :
     * <p>
     *  try {
     *     StratusClientAPI.renameObject("mybucket", "/opt/saveDir/img2.jpg", "/opt/saveDir/img3.jpg");
     *  } catch (ZOSException ex) {
     *     System.err.println("Exception message : " + ex.getMessage());
     *  }
     *
     */
    public static void renameObject(String bucketName, String currentKey, String renameTo) throws ZOSException {
        ClientStorageService.instance().renameObject(bucketName, currentKey, renameTo);
    }
///$END:renameObject

///$BEGIN:renameObjectsByPrefix
    /**
     * To rename objects based on the object prefix.
     *
     * @param  objectsInfo (JSONObject)
     * @throws ZOSException
     *
     *
     * Sample Usage :
     *
     * try {
     *     JSONObject renameParam = new JSONObject();
     *     renameParam.put("bucketName", "mybucket");
     *     renameParam.put("prefix", "folder1/test/");
     *     renameParam.put("renameTo", "folder_test/");
     *
     *    StratusClientAPI.renameObjectsByPrefix(renameParam);
     *
     * } catch (ZOSException ex) {
     *    System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     */
    public static void renameObjectsByPrefix(JSONObject objectsInfo) throws ZOSException {
        ClientStorageService.instance().renameObjectsByPrefix(objectsInfo);
    }
///$END:renameObjectsByPrefix

///$BEGIN:listObjects
    /**
     * To list objects within a bucket based on the user-specified conditions.
     *
     * @param  bucketName (String)
     * @param  options    (JSONObject)
     * @return (List<ZOSObject>)
     * @throws ZOSException
     *
     *
     * Sample Usage :
     *
     * try{
     *      JSONObject listObjParam = new JSONObject();
     *      listObjParam.put("prefix", "/opt/");
     *      listObjParam.put("delimiter", "/");
     *      listObjParam.put("markerKey", "img1.jpg");
     *      listObjParam.put("maxResults", "100");
     *
     *      listObjParam.put("filters", new JSONObject());
     *      listObjParam.getJSONObject("filters").put("storageClass", "standard");
     *
     *      listObjParam.put("traversal", new JSONObject());
     *      listObjParam.getJSONObject("traversal").put("prefix", "/opt/");
     *      listObjParam.getJSONObject("traversal").put("markerKey", "img1");
     *
     *
     *      List<ZOSObject> responseObjects = StratusClientAPI.listObjects("mybucket",listObjParam);
     *
     *       for(ZOSObject zosObject : responseObjects) {
     *           System.out.println("ObjectKey"+ zosObject.getObjectKey());
     *       }
     *
     * } catch (ZOSException ex) {
     *      System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     */
    public static List<ZOSObject> listObjects(String bucketName, JSONObject options) throws ZOSException {
        // Returns a plain list. The ListObjectsParams overload returns a ListObjectsSummary
        // instead, so the two overloads are not interchangeable for callers.
        return ClientStorageService.instance().listObjects(bucketName, options);
    }
///$END:listObjects

///$BEGIN:listObjects1
    public static ListObjectsSummary listObjects(ListObjectsParams listObjectsParams) throws ZOSException {
        // Typed-parameter overload that returns ListObjectsSummary rather than a bare list.
        return ClientStorageService.instance().listObjects(listObjectsParams);
    }
///$END:listObjects1
///$BEGIN:listObjectsByKeys
    /**
     * To list objects within a bucket by their keys.
     *
     * @param  bucketName (String)
     * @param  keyList    (List<String>)
     * @return (List<ZOSObject>)
     * @throws ZOSException
     *
     *
     * Sample Usage :
     *
     * try{
     *     List<String> keys = new ArrayList<>();
     *     keys.add("img1.jpg");
     *     keys.add("img2.jpg");
     *     keys.add("img3.jpg");
     *
     *     List<ZOSObject> responseObjects = StratusClientAPI.listObjectsByKeys("mybucket",keys);
     *
     *     for(ZOSObject zosObject : responseObjects) {
     *         System.out.println("ObjectKey"+ zosObject.getObjectKey());
     *     }
     *
     * } catch (ZOSException ex) {
     *     System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     */
    public static List<ZOSObject> listObjectsByKeys(String bucketName, List<String> keyList) throws ZOSException {
        return ClientStorageService.instance().listObjectsByKeys(bucketName, keyList);
    }
///$END:listObjectsByKeys

///$BEGIN:headObjectDeprecated
    /**
     * To return the metadata of an object without returning the object itself.
     *
     * @param  bucketName (String)
     * @param  objectKey  (String)
     * @param  versionId (String)
     * @return (JSONObject)
     * @throws ZOSException
     *
     *
     * Sample Usage :
     *
     * try{
     *     JSONObject objectMetaData = StratusClientAPI.headObject(bucketName, objectKey, null);
     *     System.out.println("objectKey : "+ objectMetaData.getString("objectKey"));
     *     System.out.println("objectSize : "+ objectMetaData.getString("objectSize"));
     *     System.out.println("objectCreated : "+ objectMetaData.getLong("objectCreated"));
     * } catch (ZOSException ex) {
     *     System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     */
    @Deprecated
    public static JSONObject headObject(String bucketName, String objectKey, String versionId) throws ZOSException {
        // Deprecated form that returns the metadata as a JSONObject. The JSON-request overload
        // below returns a ZOSObject.
        return ClientStorageService.instance().headObject(bucketName, objectKey, versionId);
    }
///$END:headObjectDeprecated

///$BEGIN:headObject
    public static ZOSObject headObject(JSONObject headObjectRequest) throws ZOSException {
        // Request-object form that returns a ZOSObject, unlike the deprecated three-string
        // overload.
        return ClientStorageService.instance().headObject(headObjectRequest);
    }
///$END:headObject

///$BEGIN:does_object_exist
    /**
     * To check whether the provided object key exists in the bucket within your organization's Stratus file system.
     *
     * @param  bucketName (String)
     * @param  objectKey  (String)
     * @param  versionId (String)
     * @return (boolean)
     * @throws ZOSException
     *
     *         Sample Usage :
     *         <p>
     *         try {
     *             boolean doesObjExist = StratusClientAPI.doesObjectExist("bucketName", "objectKey", ZOSConstants.LATEST_VERSION_ID);
     *             System.out.println("Does object exist? " + doesObjExist);
     *         } catch (ZOSException ex) {
     *             System.err.println("Exception message : " + ex.getMessage());
     *         }
     *
     */
    public static boolean doesObjectExist(String bucketName, String objectKey, String versionId) throws ZOSException {
        return ClientStorageService.instance().doesObjectExist(bucketName, objectKey, versionId);
    }
///$END:does_object_exist

///$BEGIN:removeObjectDeprecated
    /**
     * To remove an object from a bucket.
     *
     * @param bucketName (String)
     * @param objectKey  (String)
     * @param versionId  (String)
     * @throws ZOSException
     *
     *
     * Sample Usage :
     *
     * try{
     *      StratusClientAPI.removeObject("mybucket", "imag1.jpg", ZOSConstants.LATEST_VERSION_ID);
     * } catch (ZOSException ex) {
     *      System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     */
    @Deprecated
    public static void removeObject(String bucketName, String objectKey, String versionId) throws ZOSException {
        // Deprecated three-string form that passes the version id through unchanged.
        ClientStorageService.instance().removeObject(bucketName, objectKey, versionId);
    }
///$END:removeObjectDeprecated

///$BEGIN:removeObject
    public static void removeObject(JSONObject removeObjectParam) throws ZOSException {
        // JSON request form. It shares its name with the RemoveObjectParams overload, so a bare
        // null is ambiguous.
        ClientStorageService.instance().removeObject(removeObjectParam);
    }
///$END:removeObject

///$BEGIN:removeObjectParam
    public static void removeObject(RemoveObjectParams removeObjectParams) throws ZOSException {
        // Typed request form of removeObject.
        ClientStorageService.instance().removeObject(removeObjectParams);
    }
///$END:removeObjectParam

///$BEGIN:purgeObjects
    /**
     * To purge the specified object within the organization specific zone.
     *
     * @param  bucketName (String)
     * @param  objects    (List<ObjectInfo>)
     * @throws ZOSException
     * <p>
     *         Sample Usage :
     *         <p>
     *         try {
     *               List<ObjectInfo> objectInfos = new ArrayList<>();
     *               objectInfos.add(new ObjectInfo("img1.jpg", "01523247732136990023400001"));
     *               purgeObjects("mybucket", objectInfos);
     *         } catch (ZOSException ex) {
     *               System.err.println("Exception message : " + ex.getMessage());
     *         }
     */
    public static void purgeObjects(String bucketName, List<ObjectInfo> objects) throws ZOSException {
        // The object list goes to the service as given. No empty-list or null check happens here.
        ClientStorageService.instance().purgeObjects(bucketName, objects);
    }

    /**
     *
     * To purge the specified element within the organization specific zone.
     *
     * @param purgeElementParams
     * @throws ZOSException
     *
     * Sample Usage :
     * <p>
     *
     * PurgeElementParams purgeElementParams = PurgeElementParams.Builder.builder()
     *                  .bucketName("my_bucket_name")
     *                  .containerName("my_container")
     *                  .containerVersion("container_version_id")
     *                  .elementName("sample_file.txt")
     *                  .elementLastModifiedTime(1601353129000L)
     *                  .build();
     *
     */
    public static void purgeElements(PurgeElementParams purgeElementParams) throws ZOSException {
        // Element purge lives beside object purge but takes a single builder-made params object
        // instead of a bucket name and list.
        ClientStorageService.instance().purgeElements(purgeElementParams);
    }
///$END:purgeObjects

///$BEGIN:purgeBucket
    /**
     * To purge all the objects and containers within the specified bucket.
     *
     * @param  bucketName (String)
     * @throws ZOSException
     * <p>
     *         Sample Usage :
     *         <p>
     *         try {
     *             StratusClientAPI.purgeBucket("my_bucket_name");
     *         } catch (ZOSException ex) {
     *             System.err.println("Exception message : " + ex.getMessage());
     *         }
     */
    public static void purgeBucket(String bucketName) throws ZOSException {
        // Takes only a bucket name. This is a different service call from removeAllObjects,
        // although both sample comments describe clearing a bucket.
        ClientStorageService.instance().purgeBucket(bucketName);
    }
///$END:purgeBucket

///$BEGIN:removeObjectsByPrefix
    /**
     * To remove objects based on the specified prefix.
     *
     * @param  objectsInfo (JSONObject)
     * @throws ZOSException
     *
     *
     * Sample Usage :
     *
     * try {
     *      JSONObject removeParam = new JSONObject();
     *      removeParam.put("bucketName", "mybucket");
     *     removeParam.put("prefix", "folder1/test/");
     *
     *     StratusClientAPI.removeObjectsByPrefix(removeParam);
     *
     * } catch (ZOSException ex) {
     *      System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     */
    public static void removeObjectsByPrefix(JSONObject objectsInfo) throws ZOSException {
        ClientStorageService.instance().removeObjectsByPrefix(objectsInfo);
    }
///$END:removeObjectsByPrefix

///$BEGIN:removeAllObjects
    /**
     * To purge all the objects and containers within the specified bucket instantly.
     *
     * @param  bucketName (String)
     * @throws ZOSException
     * <p>
     *         Sample Usage :
     *         <p>
     *         try {
     *             StratusClientAPI.removeAllObjects("my_bucket_name");
     *         } catch (ZOSException ex) {
     *             System.err.println("Exception message : " + ex.getMessage());
     *         }
     */
    public static void removeAllObjects(String bucketName) throws ZOSException {
        // Separate service method from purgeBucket with the same single-argument shape. Do not
        // merge the two without checking the service.
        ClientStorageService.instance().removeAllObjects(bucketName);
    }
///$END:removeAllObjects

///$BEGIN:restoreObjectsFromTrash
    /**
     * To revert the deleted objects.
     *
     * @param  bucketName  (String)
     * @param  objectInfos (List<ObjectInfo>)
     * @throws ZOSException
     *
     *         Sample Usage :
     *         <p>
     *         try {
     *               List<ObjectInfo> objectInfos = new ArrayList<>();
     *               objectInfos.add(new ObjectInfo("img1.jpg", "01523247732136990023400002"));
     *               restoreObjectsFromTrash("mybucket", objectInfos);
     *         } catch (ZOSException ex) {
     *               System.err.println("Exception message : " + ex.getMessage());
     *         }
     */
    public static void restoreObjectsFromTrash(final String bucketName, final List<ObjectInfo> objectInfos) throws ZOSException {
        // Both parameters are final and forwarded unchanged. An empty list reaches the service
        // as-is.
        ClientStorageService.instance().restoreObjectsFromTrash(bucketName, objectInfos);
    }
///$END:restoreObjectsFromTrash

///$BEGIN:removeObjectVersions
    public static void removeObjectVersions(RemoveObjectsRequest removeObjectsRequest) throws ZOSException {
        // The request is unpacked here into its bucket name and object list, so a null request
        // throws NullPointerException before the service is reached. Any other fields of
        // RemoveObjectsRequest are not forwarded.
        ClientStorageService.instance().removeObjects(removeObjectsRequest.getBucketName(), removeObjectsRequest.getObjectInfoList());
    }
///$END:removeObjectVersions

///$BEGIN:scheduleObjectExpiration
    /**
     * To set expiration date for an object
     *
     * @param  objectInfo (JSONObject)
     * @throws ZOSException
     *         Sample Usage:
     *         1.given epoch time
     *         JSONObject objInfo = new JSONObject().put("bucketName",bucketName).put("objectKey","img1.jpg")
     *         .put("expirationTime",1560319291467L).put(ZOSConstants.VERSION_IDENTIFIER,"01507165003636170008600002");
     *         2.enabling default lifecycle policy
     *         JSONObject objInfo = new JSONObject().put("bucketName",bucketName).put("objectKey","img1.jpg")
     *         .put(ZOSConstants.VERSION_IDENTIFIER,"01507165003636170008600002")
     *         .put("enableLifecyclePolicy",true);
     *         StratusClientAPI.scheduleObjectExpiration(objInfo)
     */
    public static void scheduleObjectExpiration(JSONObject objectInfo) throws ZOSException {
        // Expiration is expressed to the service as a TTL. The same JSON object can carry either
        // an explicit "expirationTime" or "enableLifecyclePolicy", as the sample shows.
        ClientStorageService.instance().scheduleObjectTTL(objectInfo);
    }
///$END:scheduleObjectExpiration

///$BEGIN:scheduleObjectsExpirationBasedOnPrefix
    public static void scheduleObjectsExpirationBasedOnPrefix(ProcessTTLParams processTTLParams) throws ZOSException {
        // All three prefix-based TTL methods call the same service method. Only the
        // TTLOperationType differs: SET here, RESET and UPDATE below. Keep each constant paired
        // with its public method name.
        ClientStorageService.instance().processObjectTTLByPrefix(processTTLParams , TTLOperationType.SET);
    }
///$END:scheduleObjectsExpirationBasedOnPrefix

///$BEGIN:resetObjectExpiration
    /**
     * To reset a scheduled expiration date of an object
     *
     * @param objectInfo
     * @throws ZOSException
     *
     *         Sample Usage:
     *         <p>
     *         JSONObject resetObjExpParam = new JSONObject().put("bucketName",bucketName).put("objectKey","img1.jpg");
     *         StratusClientAPI.resetObjectExpiration(resetObjExpParam);
     */
    public static void resetObjectExpiration(JSONObject objectInfo) throws ZOSException {
        // Resets the scheduled expiration of one object through resetObjectTTL.
        ClientStorageService.instance().resetObjectTTL(objectInfo);
    }
///$END:resetObjectExpiration

///$BEGIN:resetObjectsExpirationBasedOnPrefix
    /**
     * To reset the scheduled expiration dates of objects based on the specified prefix.
     *
     * @param  processTTLParams (ProcessTTLParams)
     * @throws ZOSException
     */
    public static void resetObjectsExpirationBasedOnPrefix(ProcessTTLParams processTTLParams) throws ZOSException {
        // Same service call as the SET and UPDATE variants, with RESET as the operation type.
        ClientStorageService.instance().processObjectTTLByPrefix(processTTLParams , TTLOperationType.RESET);
    }
///$END:resetObjectsExpirationBasedOnPrefix

///$BEGIN:updateObjectExpiration
    public static void updateObjectExpiration(JSONObject objectInfo) throws ZOSException {
        // Single-object update counterpart of updateObjectExpirationBasedOnPrefix.
        ClientStorageService.instance().updateObjectTTL(objectInfo);
    }
///$END:updateObjectExpiration

///$BEGIN:updateObjectsExpirationBasedOnPrefix
    public static void updateObjectExpirationBasedOnPrefix(ProcessTTLParams processTTLParams) throws ZOSException {
        // Same service call as the SET and RESET variants, with UPDATE as the operation type.
        ClientStorageService.instance().processObjectTTLByPrefix(processTTLParams , TTLOperationType.UPDATE);
    }
///$END:updateObjectsExpirationBasedOnPrefix

///$BEGIN:listKeyVersions
    /**
     * To get all the versions of an object within a bucket.
     *
     * @param  bucketName (String)
     * @param  objectKey  (String)
     * @return (List<String>)
     * @throws ZOSException
     *
     *
     * Sample Usage :
     *
     * try{
     *
     *     List<String> allVersions =  StratusClientAPI.listKeyVersions(bucketName, objectKey);
     *
     *     for(String versionId : allVersions) {
     *         System.out.println("VersionId"+ versionId);
     *     }
     * } catch (ZOSException ex) {
     *      System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     */
    @Deprecated
    public static List<String> listKeyVersions(String bucketName, String objectKey) throws ZOSException {
        // Deprecated overload that returns plain version ids as strings. The JSON overload below
        // returns VersionSummary objects instead.
        return ClientStorageService.instance().listVersionsForKey(bucketName, objectKey);
    }
///$END:listKeyVersions

///$BEGIN:listVersions
    public static List<VersionSummary> listKeyVersions(JSONObject versionRequestParam) throws ZOSException {
        // Returns VersionSummary entries, while the deprecated string overload returns bare
        // version ids. Changing one does not change the other.
        return ClientStorageService.instance().listVersionsForKey(versionRequestParam);
    }
///$END:listVersions

///$BEGIN:enableVersioning
    /**
     * To enable versioning in an existing bucket.
     *
     * @param  bucketName (String)
     * @return (boolean)
     * @throws ZOSException
     *
     *
     * Sample Usage :
     *
     * try{
     *
     *     boolean isVersionEnable = StratusClientAPI.enableVersioning("mybucket");
     *
     *
     * } catch (ZOSException ex) {
     *      System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     */
    public static boolean enableVersioning(String bucketName) throws ZOSException {
        // The boolean comes straight from the service and is not interpreted here.
        return ClientStorageService.instance().enableVersioningInBucket(bucketName);
    }
///$END:enableVersioning

///$BEGIN:enableDefaultEncryption
    /**
     * To enable default encryption in an existing bucket.
     *
     * @param  bucketName (String)
     * @return (boolean)
     * @throws ZOSException
     *
     *
     * Sample Usage :
     *
     * try{
     *     boolean isDefaultEncryptionEnabled = StratusClientAPI.enableDefaultEncryption("sample");
     * } catch (ZOSException ex) {
     *     System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     */
    public static boolean enableDefaultEncryption(String bucketName) throws ZOSException {
        // Boolean result passed through from the service unchanged.
        return ClientStorageService.instance().enableDefaultEncryptionInBucket(bucketName);
    }
///$END:enableDefaultEncryption

///$BEGIN:disableDefaultEncryption
    /**
     * To disable default encryption in an existing bucket.
     *
     * @param  bucketName (String)
     * @return (boolean)
     * @throws ZOSException
     *
     *
     * Sample Usage :
     *
     * try{
     *     boolean isDefaultEncryptionEnabled = StratusClientAPI.disableDefaultEncryption("mybucket");
     * } catch (ZOSException ex) {
     *     System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     */
    public static boolean disableDefaultEncryption(String bucketName) throws ZOSException {
        // Boolean result passed through unchanged. The sample's variable name does not define what
        // it means.
        return ClientStorageService.instance().disableDefaultEncryptionInBucket(bucketName);
    }
///$END:disableDefaultEncryption

///$BEGIN:updateBucketPartition
    /**
     * To update the partition count in an existing bucket.
     *
     * @param  updateBucketPartitionParams (UpdateBucketPartitionParams)
     * @throws ZOSException
     *
     *
     * Sample Usage :
     *
     * try{
     *     UpdateBucketPartitionParams params = UpdateBucketPartitionParams.Builder.builder().partitionClass("test").bucketName("test").build();
     *     StratusClientAPI.updateBucketPartitionCount(params);
     * } catch (ZOSException ex) {
     *     System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     */
    public static void updateBucketPartitionCount(UpdateBucketPartitionParams updateBucketPartitionParams) throws ZOSException {
        ClientStorageService.instance().updateBucketPartitionCount(updateBucketPartitionParams);
    }
///$END:updateBucketPartition

///$BEGIN:extractZipObject
    /**
     * To extract the zip object and store it in the user mentioned location and to rename the zip entry names.
     *
     * @param  objectInfo (JSONObject)
     * @throws ZOSException
     *
     *
     * Sample Usage :
     *
     * try {
     *     JSONObject extractZipObjParam = new JSONObject();
     *     extractZipObjParam.put("bucketName", "mybucket");
     *     extractZipObjParam.put("objectKey", "result.zip");
     *     extractZipObjParam.put("extractionPrefix", "test/filesExtractedFromFolder1");
     *     JSONObject rename = new JSONObject();
     *     rename.put("path1/img2.jpg", "folder1/img2.jpg");
     *     rename.put("path1/testDir/img4.jpg", "folder1/testDir/img4.jpg");
     *     extractZipObjParam.put("rename", rename);
     *     StratusClientAPI.extractZipObject(extractZipObjParam);
     *
     * } catch (ZOSException ex) {
     *     System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     */
    public static void extractZipObject(JSONObject objectInfo) throws ZOSException {
        ClientStorageService.instance().extractZipObject(objectInfo);
    }
///$END:extractZipObject

///$BEGIN:rangeReadObject
    /**
     * To get a range of bytes from an object and print to File or Response.
     *
     * @param  rangeReadObject (RangeReadObject)
     * @param  stream          (OutputStream)
     * @throws ZOSException
     */
    public static void rangeReadObject(RangeReadObject rangeReadObject, OutputStream stream) throws ZOSException {
        // The caller supplies and keeps the output stream. This method neither creates nor closes
        // it and only passes it to the service together with the range request.
        ClientStorageService.instance().rangeReadObject(rangeReadObject, stream);
    }
///$END:rangeReadObject

///$BEGIN:createContainer
    /**
     * To create a container within a bucket.
     *
     * @param  containerInfo (JSONObject)
     * @return (ZOSContainer)
     * @throws ZOSException
     *
     *
     * Sample Usage :
     * <p>
     *
     * try {
     *      JSONObject clientStorageServiceInput = new JSONObject();
     *          clientStorageServiceInput.put("bucketName", bucketName);
     *          clientStorageServiceInput.put("containerName", containerName + i);
     *          int size = 100;
     *          if (content!= null) {
     *              clientStorageServiceInput.put("content", content);
     *          } else {
     *              clientStorageServiceInput.put("size", size);
     *          }
     *          clientStorageServiceInput.put("storageClass", ObjectStorageClass.STANDARD.getString());
     *          clientStorageServiceInput.put("accessControl", ZOSConstants.ObjectAccess.PRIVATE.getString());
     *
     *     ZOSContainer zosContainer = StratusClientAPI.createContainer(clientStorageServiceInput);
     * } catch (ZOSException ex) {
     *     System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     */
    public static ZOSContainer createContainer(JSONObject containerInfo) throws ZOSException {
        // Gate first: with the container feature off, nothing is created and ZOSException is
        // thrown.
        validateContainerFeature();
        return ClientStorageService.instance().createContainer(containerInfo);
    }
///$END:createContainer

///$BEGIN:createContainerWithMetadata
    public static ZOSContainer createContainer(JSONObject containerInfo, JSONObject metadata) throws ZOSException {
        // Same gate as the single-argument overload. The metadata object is passed through
        // alongside the container info.
        validateContainerFeature();
        return ClientStorageService.instance().createContainer(containerInfo, metadata);
    }
///$END:createContainerWithMetadata

///$BEGIN:getContainer
    /**
     * To get a container from a bucket.
     *
     * @param  containerInfo (JSONObject)
     * @return (ZOSContainer)
     * @throws ZOSException
     *
     *
     * Sample Usage :
     *
     *  try {
     *     JSONObject containerInfo = new JSONObject();
     *         containerInfo.put("bucketName", bucketName);
     *         containerInfo.put("containerName", containerName + i);
     *      ZOSContainer zosContainer = StratusClientAPI.getContainer(containerInfo);
     * } catch (ZOSException ex) {
     *     System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     */
    public static ZOSContainer getContainer(JSONObject containerInfo) throws ZOSException {

        validateContainerFeature();
        // Gate first, then fetch.
        return ClientStorageService.instance().getContainer(containerInfo);
    }
///$END:getContainer

///$BEGIN:listElements
    public static List<ZOSElement> listElements(JSONObject containerInfo) throws ZOSException {
        validateContainerFeature();
        // Gated like every container and element read.
        return ClientStorageService.instance().listElements(containerInfo);
    }
///$END:listElements

///$BEGIN:renameContainer
    public static void renameContainer(JSONObject containerInfo) throws ZOSException {
        validateContainerFeature();
        // Gated before the rename is forwarded.
        ClientStorageService.instance().renameContainer(containerInfo);
    }
///$END:renameContainer

///$BEGIN:removeContainer
    public static void removeContainer(JSONObject containerInfo) throws ZOSException {
        validateContainerFeature();
        // Gated before removal is forwarded.
        ClientStorageService.instance().removeContainer(containerInfo);
    }
///$END:removeContainer

///$BEGIN:updateContainer
    /**
     * To update an existing container from the bucket.
     *
     * @param containerInfo
     * @return (ZOSContainer)
     * @throws ZOSException
     *         <p>
     *         Sample Usage :
     *         <p>
     *         try {
     *         ZOSContainer zosContainer = StratusClientAPI.updateContainer(containerInfo);
     *         } catch (ZOSException ex) {
     *         System.err.println("Exception message : " + ex.getMessage());
     *         }
     */
    public static ZOSContainer updateContainer(final JSONObject containerInfo) throws ZOSException {
        validateContainerFeature();
        // Gated. The single-argument form carries no separate metadata object.
        return ClientStorageService.instance().updateContainer(containerInfo);
    }
///$END:updateContainer

///$BEGIN:updateContainer1
    public static ZOSContainer updateContainer(JSONObject containerInfo, JSONObject containerMeta) throws ZOSException {
        validateContainerFeature();
        // Gated. Container info and metadata are forwarded as two separate objects.
        return ClientStorageService.instance().updateContainer(containerInfo, containerMeta);
    }
///$END:updateContainer1

///$BEGIN:updateContainerMetadata
    public static void updateContainerMetadata(JSONObject containerInfo, JSONObject containerMeta) throws ZOSException {
        validateContainerFeature();
        // Gated. No container is returned, unlike updateContainer.
        ClientStorageService.instance().updateContainerMetadata(containerInfo, containerMeta);
    }
///$END:updateContainerMetadata

///$BEGIN:getContainerVersionCount
    /**
     * To retrieve the version count of an existing container from the bucket.
     *
     * @param containerInfo
     * @return (int)
     * @throws ZOSException
     *         <p>
     *         Sample Usage :
     *         <p>
     *         try {
     *               StratusClientAPI.getContainerVersionCount(containerInfo);
     *         } catch (ZOSException ex) {
     *               System.err.println("Exception message : " + ex.getMessage());
     *         }
     */
    public static int getContainerVersionCount(final JSONObject containerInfo) throws ZOSException {
        validateContainerFeature();
        // Gated. The int count comes straight from the service.
        return ClientStorageService.instance().getContainerVersionCount(containerInfo);
    }
///$END:getContainerVersionCount

///$BEGIN:getContainerMetrics
    public static ContainerMetrics getContainerMetrics(final GetContainerMetricsParams containerParams) throws ZOSException {
        validateContainerFeature();
        // Gated. The typed params object is forwarded unchanged.
        return ClientStorageService.instance().getContainerMetrics(containerParams);
    }
///$END:getContainerMetrics

///$BEGIN:listAllContainerVersions
    public static List<ZOSContainer> listAllContainerVersions(JSONObject containerInfo) throws ZOSException {
        validateContainerFeature();
        // Gated before listing versions.
        return ClientStorageService.instance().listAllContainerVersions(containerInfo);
    }
///$END:listAllContainerVersions

///$BEGIN:listAllContainersInBucket
    public static List<ZOSContainer> listAllContainersInBucket(JSONObject bucket) throws ZOSException {
        validateContainerFeature();
        // Gated. The argument is a JSON description of the bucket, not a ZOSBucket.
        return ClientStorageService.instance().listAllContainersInBucket(bucket);
    }
///$END:listAllContainersInBucket

///$BEGIN:createElement
    /**
     * To create an element within a container.
     *
     * @param  elementInfo (JSONObject)
     * @return (ZOSElement)
     * @throws ZOSException
     *
     * Sample Usage :
     *
     * try {
     *        JSONObject simpleElementParams = new JSONObject();
     *        simpleElementParams.put("bucketName", bucketName);
     *        simpleElementParams.put("containerName", containerName);
     *        simpleElementParams.put("containerVersion", RequestClientUtil.latestVersionOfContainer(containerName, bucketName));
     *        simpleElementParams.put("elementName",simpleElement.getElementName());
     *        simpleElementParams.put("blockCount", X);
     *
     *        SimpleElement element = (SimpleElement) StratusClientAPI.createElement(simpleElementParams);
     *    } catch (ZOSException ex) {
     *        System.err.println("Exception message : " + ex.getMessage());
     *    }
     *
     */
    public static ZOSElement createElement(JSONObject elementInfo) throws ZOSException {
        validateContainerFeature();
        // The second argument is always true for this entry point, and no overload here lets a
        // caller pass anything else.
        return ClientStorageService.instance().createElement(elementInfo, true);
    }
///$END:createElement

///$BEGIN:updateElement
    /**
     * To update an existing element from the container.
     *
     * @param elementInfo
     * @return (ZOSElement)
     * @throws ZOSException
     *         <p>
     *         Sample Usage :
     *         <p>
     *         try {
     *         JSONObject simpleElementParams = new JSONObject();
     *         simpleElementParams.put(ZOSConstants.ZOSKey.BUCKET_NAME.getString(), bucketName);
     *         simpleElementParams.put(ZOSConstants.ZOSKey.CONTAINER_NAME.getString(), containerName);
     *         simpleElementParams.put(ZOSConstants.ZOSKey.CONTAINER_VERSION.getString(), "01509740422401010000600003");
     *         simpleElementParams.put(ZOSConstants.ZOSKey.ELEMENT_NAME.getString(), "name1");
     *         ZOSElement element = StratusClientAPI.updateElement(simpleElementParams);
     *         } catch (ZOSException ex) {
     *         System.err.println("Exception message : " + ex.getMessage());
     *         }
     */
    public static ZOSElement updateElement(final JSONObject elementInfo) throws ZOSException {
        validateContainerFeature();
        // Gated before the update is forwarded.
        return ClientStorageService.instance().updateElement(elementInfo);
    }
///$END:updateElement

///$BEGIN:getElementDeprecated
    /**
     * To get an element from a container.
     *
     * @param  elementInfo (JSONObject)
     * @return (ZOSElement)
     * @throws ZOSException
     *
     *
     * Sample Usage :
     *
     * <p>
     *     try {
     *          JSONObject requestParams = new JSONObject();
     *         requestParams.put("bucketName", bucketName);
     *         requestParams.put("containerName", ContainerName);
     *         requestParams.put("containerVersion","01528264493467120000400001");
     *         JSONObject digest =  new JSONObject().put("elementName",elementString).put("algorithm",checksumAlgorithm);
     *         requestParams = new JSONObject().put("blockparam",requestParams).put("digest",digest)
     *      ZOSElement object = StratusClientAPI.getElement(requestParams);
     * } catch (ZOSException ex) {
     *     System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     */
    @Deprecated
    public static ZOSElement getElement(JSONObject elementInfo) throws ZOSException {
        validateContainerFeature();
        // Deprecated JSON form. It is gated the same way as the typed GetElementParams overload.
        return ClientStorageService.instance().getElement(elementInfo);
    }
///$END:getElementDeprecated

///$BEGIN:getElement
    public static ZOSElement getElement(GetElementParams elementParams) throws ZOSException {
        validateContainerFeature();
        // Typed form, gated like the deprecated JSON overload.
        return ClientStorageService.instance().getElement(elementParams);
    }
///$END:getElement

///$BEGIN:moveElement
    public static void moveElement(MoveElementParams moveElementParams) throws ZOSException {
        validateContainerFeature();
        // Gated before the move is forwarded.
        ClientStorageService.instance().moveElement(moveElementParams);
    }
///$END:moveElement

///$BEGIN:head_element
    /**
     * To get the metadata from an element.
     *
     * @param elementInfo (JSONObject)
     * @return (ZOSElement)
     * @throws ZOSException
     *
     *         Sample Usage :
     *         <p>
     *         try {
     *         ZOSElement zOSElement = StratusClientAPI.headElement(elementInfo);
     *         } catch (ZOSException ex) {
     *         System.err.println("Exception message : " + ex.getMessage());
     *         }
     */
    public static ZOSElement headElement(JSONObject elementInfo) throws ZOSException {
        validateContainerFeature();
        // Gated before the metadata lookup.
        return ClientStorageService.instance().headElement(elementInfo);
    }
///$END:head_element

///$BEGIN:replace_element
    /**
     * To replace an element with a different name.
     *
     * @param elementInfo
     * @return (ZOSElement)
     * @throws ZOSException
     *         <p>
     *         Sample Usage :
     *         <p>
     *         try {
     *         ZOSElement replacedElement = StratusClientAPI.replaceElement(replaceElementParams);
     *         } catch (ZOSException ex) {
     *         System.err.println("Exception message : " + ex.getMessage());
     *         }
     */
    public static ZOSElement replaceElement(final JSONObject elementInfo) throws ZOSException {
        validateContainerFeature();
        // Gated before replacement.
        return ClientStorageService.instance().replaceElement(elementInfo);
    }
///$END:replace_element

///$BEGIN:removeElement
    /**
     * To remove an element from the container.
     *
     * @param elementInfo
     * @throws ZOSException
     *         <p>
     *         Sample Usage :
     *         <p>
     *         try {
     *         StratusClientAPI.removeElement(removeElementParams);
     *         } catch (ZOSException ex) {
     *         System.err.println("Exception message : " + ex.getMessage());
     *         }
     */
    public static void removeElement(JSONObject elementInfo) throws ZOSException {
        validateContainerFeature();
        // Gated before removal.
        ClientStorageService.instance().removeElement(elementInfo);
    }
///$END:removeElement

///$BEGIN:renameElement
    /**
     * To rename an element within the container.
     *
     * @param elementInfo
     * @throws ZOSException
     *         <p>
     *         Sample Usage :
     *         <p>
     *         try {
     *         StratusClientAPI.renameElement(json);
     *         } catch (ZOSException ex) {
     *         System.err.println("Exception message : " + ex.getMessage());
     *         }
     */
    public static void renameElement(JSONObject elementInfo) throws ZOSException {
        validateContainerFeature();
        // Gated before the rename.
        ClientStorageService.instance().renameElement(elementInfo);
    }
///$END:renameElement

///$BEGIN:getAllElementContent
    /**
     * To get all the elements content within the specified container.
     *
     * @param getAllElementsContentRequest
     * @throws ZOSException
     * @return (InputStream)
     *
     *         Sample Usage :
     *         <p>
     *         try {
     *         JSONObject getAllElementsContentRequest = new JSONObject();
     *         getAllElementsContentRequest.put("bucketName", "test");
     *         getAllElementsContentRequest.put("containerName", "test1");
     *         InputStream inputStream = StratusClientAPI.getAllElementContent(getAllElementsContentRequest);
     *         doReadWithStream(inputStream, requestOutputStream);
     *         } catch (ZOSException ex) {
     *         System.err.println("Exception message : " + ex.getMessage());
     *         } catch (IOException e) {
     *         System.err.println("Exception message : " + e.getMessage());
     *         }
     */
    public static InputStream getAllElementContent(JSONObject getAllElementsContentRequest) throws ZOSException {
        validateContainerFeature();
        // Converts the JSON request into GetAllElementsContentParams before the container-feature
        // check result is used by the service. "bucketName" and "containerName" are required: if
        // either is missing, org.json throws an unchecked JSONException. That exception is not
        // wrapped in ZOSException here, so callers catching only ZOSException will not see it. The
        // other three keys are optional. When absent, "containerVersion" and "decryptionCSK"
        // become "" and "decryptionId" becomes -1, and the builder receives those values as-is. A
        // present "decryptionId" that is neither a number nor a numeric string also throws
        // JSONException.
        GetAllElementsContentParams getAllElementsContentParams =
        // @formatter:off
                GetAllElementsContentParams.builder()
                .withBucketName(getAllElementsContentRequest.getString("bucketName"))
                .withContainerName(getAllElementsContentRequest.getString("containerName"))
                .withContainerVersion(getAllElementsContentRequest.has("containerVersion")
                    ? getAllElementsContentRequest.getString("containerVersion"): "")
                .withDecryptionId(getAllElementsContentRequest.has("decryptionId")
                    ? getAllElementsContentRequest.getLong("decryptionId"): -1)
                .withDecryptionCSK(getAllElementsContentRequest.has("decryptionCSK") ?
                                   getAllElementsContentRequest.getString("decryptionCSK"): "")
                .build();
        // @formatter:on
        return ClientStorageService.instance().getAllElementContent(getAllElementsContentParams);
    }
///$END:getAllElementContent

///$BEGIN:getAllElementContent1
    /**
     * To get all the elements content within the specified container.
     *
     * @param getAllElementContentRequest
     * @throws ZOSException
     * @return (InputStream)
     *
     *         Sample Usage :
     *         <p>
     *         try {
     *         GetAllElementsContentParams getAllElementsContentParams =
     *         GetAllElementsContentParams.builder().withBucketName("test")
     *         .withContainerName("test1").withContainerVersion("01520493759609030000b00002").build();
     *         InputStream inputStream = StratusClientAPI.getAllElementContent(getAllElementsContentParams);
     *         doReadWithStream(inputStream, requestOutputStream);
     *         } catch (ZOSException ex) {
     *         System.err.println("Exception message : " + ex.getMessage());
     *         } catch (IOException e) {
     *         System.err.println("Exception message : " + e.getMessage());
     *         }
     */
    public static InputStream getAllElementContent(GetAllElementsContentParams getAllElementContentRequest) throws ZOSException {
        validateContainerFeature();
        // Typed form. It skips the JSON conversion done by the other overload, so empty or default
        // fields are whatever the caller's builder set.
        return ClientStorageService.instance().getAllElementContent(getAllElementContentRequest);
    }
///$END:getAllElementContent1

///$BEGIN:combineElements
    /**
     * To combine all the elements of the specified container.
     *
     * @param combineAllElementParams
     * @throws ZOSException
     * @return (ZOSObject)
     *
     *
     * Sample Usage :
     *
     *
     *         try {
     *             CombineAllElementsParams combineElementRequest = new CombineAllElementsParams.Builder().
     *             withBucketName("mybucket").
     *             withContainerName("mycontiner").
     *             withContainerVersion("01509043811020010008400002").
     *             withMoveElementsTo("doc/include").build();
     *             ZOSObject object = StratusClientAPI.combineAllElements(combineElementRequest);
     *         } catch (ZOSException ex) {
     *             System.err.println("Exception message : " + ex.getMessage());
     *         }
     */
    public static ZOSObject combineAllElements(CombineAllElementsParams combineAllElementParams) throws ZOSException {
        validateContainerFeature();
        // Gated. Returns the ZOSObject produced by combining the container's elements.
        return ClientStorageService.instance().combineAllElements(combineAllElementParams);
    }
///$END:combineElements

///$BEGIN:doSignDeprecated
    /**
     * To sign an HTTP event.
     *
     * @param  zosBucket (ZOSBucket)
     * @param  objectKey (String)
     * @return (String)
     * @throws ZOSException
     *
     *
     * Sample Usage :
     *
     * try {
     *     String signature = StratusClientAPI.signObject(bucket,objectKey);
     * } catch(ZOSException ex){
     *      System.err.println("Exception message : " + ex.getMessage());
     * }
     *
     */
    @Deprecated
    public static String signObject(ZOSBucket zosBucket, String objectKey) throws ZOSException {
        // Deprecated. Signs for a bucket and a single object key.
        return ClientStorageService.instance().doSign(zosBucket, objectKey);
    }

    @Deprecated
    public static String signBucket(final ZOSBucket zosBucket) throws ZOSException {
        // Deprecated. Bucket-only variant of the signing call.
        return ClientStorageService.instance().doSign(zosBucket);
    }
///$END:doSignDeprecated

///$BEGIN:doSign1
    public static String signObjectForVersion1(ZOSBucket zosBucket, int duration, LinkedHashMap<String, String> eventDetails) throws ZOSException {
        // LinkedHashMap in the signature requires an insertion-ordered map, so the order in which
        // the caller puts event details is the order the signer receives them. This overload takes
        // no endpoint, unlike signObjectForVersion2.
        return ClientStorageService.instance().doSign(zosBucket, duration, eventDetails);
    }
///$END:doSign1

///$BEGIN:doSign2
    public static String signObjectForVersion2(ZOSBucket zosBucket, String endpoint, int duration, LinkedHashMap<String, String> eventDetails) throws ZOSException {
        // Same as signObjectForVersion1 but with an explicit endpoint string. The event-detail map
        // keeps the caller's insertion order.
        return ClientStorageService.instance().doSign(zosBucket, endpoint, duration, eventDetails);
    }
///$END:doSign2

///$BEGIN:doSign3
    public static String signObjectsForZipDownload(ZOSBucket zosBucket, int duration, LinkedHashMap<String, String> eventDetails, JSONObject jsonPayload) throws ZOSException {
        // Adds a JSON payload to the version-1 style arguments. The payload goes to the signer
        // unchanged alongside the ordered event details.
        return ClientStorageService.instance().doSign(zosBucket, duration, eventDetails, jsonPayload);
    }
///$END:doSign3

///$BEGIN:zipMultipleObjects
    @Deprecated
    public static void zipMultipleObjects(ZipObjectsPayload payload, OutputStream os) throws ZOSException {
        // Deprecated object zip. The archive is written into the caller's stream, and the caller
        // keeps ownership of that stream.
        ClientStorageService.instance().zipMultipleObjects(payload, os);
    }

    /**
     * The element variant passes the container-feature gate before zipping. The object variant
     * above does not, because it works on plain objects. Zip output is written into the caller's
     * stream.
     */
    public static void zipMultipleElements(ZipElementsPayload payload, OutputStream os) throws ZOSException {
        validateContainerFeature();
        ClientStorageService.instance().zipMultipleElements(payload, os);
    }
///$END:zipMultipleObjects

///$BEGIN:zipMultipleObjectsWithToken
    /**
     * Creates a zip file containing the specified objects and returns a token identifier.
     *
     * @param payload zip entry configurations
     * @param os OutputStream to write the zip file
     * @return ZipMultipleObjectsSummary containing the zip file token and metadata
     * @throws ZOSException if an error occurs during the zip operation
     *
     *
     * Sample Payload structure:
     * JSONArray zipEntries = new JSONArray();
     * JSONObject entry1 = new JSONObject();
     * entry1.put("bucketName", "my_bucket");
     * entry1.put("objectKey", "myFile.jpg");
     * entry1.put("versionId", "01234567890123456789012345678901");
     * entry1.put("rename", "renamedFile.jpg"); // optional
     * zipEntries.put(entry1);
     *
     * JSONObject zipPayload = new JSONObject();
     * zipPayload.put("zipName", "myArchive");
     * zipPayload.put("zipEntries", zipEntries);
     * zipPayload.put("targetBucket", "target_bucket");
     *
     */
    public static ZipMultipleObjectsSummary zipMultipleObjectsWithToken(final ZipObjectsPayload payload, final OutputStream os) throws ZOSException {
        // Unlike zipMultipleObjects, this returns a summary carrying the token and metadata. The
        // zip bytes still go into the caller's stream.
        return ClientStorageService.instance().zipMultipleObjectsWithToken(payload, os);
    }
///$END:zipMultipleObjectsWithToken

///$BEGIN:attach_event_listener
    /**
     * To attach a custom EventListener to receive stratus events.
     *
     * @param  attachEventListenerParams (AttachEventListenerParams)
     *         <p>
     *         Sample Usage :
     *         <p>
     *         try {
     *              AttachEventListenerParams attachEventListenerParams = AttachEventListenerParams.Builder.builder()
     *              .setListener(zosEvent)
     *              .build();
     *              StratusClientAPI.attachEventListener(attachEventListenerParams);
     *         } catch (ZOSException ex) {
     *              System.err.println("Exception message : " + ex.getMessage());
     *         }
     */
    public static void attachEventListener(final AttachEventListenerParams attachEventListenerParams) {
        // The events service is looked up on every call instead of being cached like the
        // configuration service. This method declares no ZOSException. A null params object fails
        // with NullPointerException at getListener.
        EventsService eventsService = ComponentRegistry.resolve(EventsService.class);
        eventsService.setEventListener(attachEventListenerParams.getListener());
    }
///$END:attach_event_listener

///$BEGIN:getPreviewEngineService
    public static PreviewEngineService getPreviewEngineService() {
        // Declares no ZOSException and returns whatever preview service the storage client holds.
        return ClientStorageService.instance().getPreviewEngineService();
    }
///$END:getPreviewEngineService

///$BEGIN:getObjectContent
    public static InputStream getObjectContent(ZOSObject zosObject, JSONObject jsonPayload) throws ZOSException {
        // The JSON payload is passed to the service together with an already obtained ZOSObject.
        // Nothing is read or copied here.
        return ClientStorageService.instance().getObjectContent(zosObject, jsonPayload);
    }
///$END:getObjectContent

    private static void validateContainerFeature() throws ZOSException {
        // The flag is read from the configuration service on every call rather than cached here. A
        // change in its answer applies to the next container or element call. When the flag is
        // false, the call fails with CONTAINER_FEATURE_NOT_ENABLED before any storage service is
        // touched.
        if (!configurationService.isContainerFeatureEnabled()) {
            throw new ZOSException("Container feature not enabled", ZOSException.ErrorCode.CONTAINER_FEATURE_NOT_ENABLED);
        }
    }

///$BEGIN:Object_Bulk_write
public static BulkWriteClient<ZOSObject> getObjectBulkWriteClient(BulkWriteParam bulkWriteParam) throws ZOSException {
        // Each call builds a new ObjectBulkWriteApi and a new client, so clients are never shared
        // between callers. Any failure in building the write API from bulkWriteParam surfaces here
        // as ZOSException.
        ObjectBulkWriteApi objectBulkLoadApi = new ObjectBulkWriteApi(bulkWriteParam);
        return new BulkWriteClient<>(objectBulkLoadApi);

    }
///$END:Object_Bulk_write
///$BEGIN:element_bulk_write
    public static BulkWriteClient<ZOSElement> getElementBulkWriteClient(BulkWriteParam bulkWriteParam) throws ZOSException {
        // Element counterpart of getObjectBulkWriteClient. Each call returns a fresh client
        // wrapping a fresh ElementBulkWriteApi built from the given parameters.
        ElementBulkWriteApi elementBulkLoadApi = new ElementBulkWriteApi(bulkWriteParam);
        return new BulkWriteClient<>(elementBulkLoadApi);
    }
///$END:element_bulk_write

///$BEGIN:updateElementTTL
    public static void updateElementExpiration(final UpdateElementTTLParams updateElementTTLParams) throws ZOSException {
        ClientStorageService.instance().updateElementTTL(updateElementTTLParams);
    }
///$END:updateElementTTL

}
