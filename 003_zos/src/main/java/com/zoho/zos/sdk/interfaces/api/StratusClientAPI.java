package com.zoho.zos.sdk.interfaces.api;

import com.zoho.zos.commons.entity.PathInfo;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.container.ZOSContainer;
import com.zoho.zos.commons.entity.element.ZOSElement;
import com.zoho.zos.commons.entity.element.ZipElementsPayload;
import com.zoho.zos.commons.entity.object.VersionSummary;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.entity.object.ZipObjectsPayload;
import com.zoho.zos.commons.storage.ZOSOutputStream;
import com.zoho.zos.sdk.application.ClientStorageService;
import com.zoho.zos.sdk.application.exception.ZOSException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Class to represent Client Class Exposed API's.
 */
public class StratusClientAPI {
    /**
     * Function to create bucket.
     * 
     * @param jsonPayload
     *            - JSONObject containing arguments.
     * 
     * @throws ZOSException
     *             - If error occurs during client api call.
     */
    public static void createBucket(JSONObject jsonPayload) throws ZOSException {
        // Every method looks up the service through ClientStorageService.instance() at call time
        // and keeps no state of its own. This class checks no arguments or payload fields; all of
        // that is left to the delegate.
        ClientStorageService.instance().createBucket(jsonPayload);
    }

    /**
     * Function to head bucket.
     * 
     * @param bucketName
     *            - String containing the Name of the bucket.
     * 
     * @return ZOSBucket - Object representing bucket
     * 
     * @throws ZOSException
     *             - If error occurs during client api call.
     */
    public static ZOSBucket headBucket(String bucketName) throws ZOSException {
        return ClientStorageService.instance().headBucket(bucketName);
    }
    
    /**
     * Function to delete bucket.
     * 
     * @param bucketName
     *            - String containing the Name of the bucket.
     * 
     * @throws ZOSException
     *             - If error occurs during client api call.
     */
    @Deprecated
    public static void deleteBucket(String bucketName) throws ZOSException {
        // This deprecated form identifies the bucket by name only. The JSONObject overload below
        // carries its arguments in a payload instead.
        ClientStorageService.instance().deleteBucket(bucketName);
    }

    /**
     * Function to delete bucket.
     * 
     * @param jsonPayload
     *            - JSONObject containing necessary arguments.
     * @throws ZOSException
     *             - If error occurs during client api call.
     */
    public static void deleteBucket(JSONObject jsonPayload) throws ZOSException {
        ClientStorageService.instance().deleteBucket(jsonPayload);
    }

    /**
     * Function to list all buckets.
     * 
     * @return List of ZosBucket.
     * 
     * @throws ZOSException
     *             - If error occurs during client api call.
     */
    public static List<ZOSBucket> listAllBuckets() throws ZOSException {
        return ClientStorageService.instance().listAllBuckets();
    }

    public static List<ZOSBucket> listTrashedBuckets() throws ZOSException {
        return ClientStorageService.instance().listTrashedBuckets();
    }
    
    /**
     * Function to put object.
     * 
     * @param jsonPayload
     *            - JSONObject containing necessary arguments.
     * @param userMeta
     *            - JSONObject containing the user metadata.
     * 
     * @return ZOSOutputStream - ZOSOutputStream instance to write data.
     * @throws ZOSException
     *             - If error occurs during client api call.
     */
    @Deprecated
    public static ZOSOutputStream putObject(JSONObject jsonPayload, JSONObject userMeta)
            throws ZOSException {
        // The ZOSOutputStream is handed straight back and nothing is written or closed here, so
        // all writing and closing is left to the caller. The same holds for the bucket overload
        // below.
        return ClientStorageService.instance().putObject(jsonPayload, userMeta);
    }

    /**
     * Function to put object.
     * 
     * @param bucketName
     *            - Bucket instance.
     * @param jsonPayload
     *            - JSONObject containing necessary arguments.
     * @param userMeta
     *            - JSONObject containing the user metadata.
     * 
     * @return ZOSOutputStream - ZOSOutputStream instance to write data.
     * @throws ZOSException
     *             - If error occurs during client api call.
     */
    @Deprecated
    public static ZOSOutputStream putObject(ZOSBucket bucketName, JSONObject jsonPayload,
            JSONObject userMeta) throws ZOSException {
        // bucketName is a ZOSBucket instance here, not a String, despite its name.
        return ClientStorageService.instance().putObject(bucketName, jsonPayload, userMeta);
    }

    /**
     * Function to create object.
     * 
     * @param jsonPayload
     *            - JSONObject containing necessary arguments.
     * 
     * @return ZOSObject - ZOSObject instance
     * @throws ZOSException
     *             - If error occurs during client api call.
     */
    public static ZOSObject createObject(JSONObject jsonPayload)
            throws ZOSException {
        return ClientStorageService.instance().createObject(jsonPayload);
    }

    /**
     * Function to create object.
     * 
     * @param bucket
     *            - Bucket instance.
     * @param jsonPayload
     *            - JSONObject containing necessary arguments.
     * 
     * @return ZOSObject - ZOSObject instance
     * @throws ZOSException
     *             - If error occurs during client api call.
     */
    public static ZOSObject createObject(ZOSBucket bucket, JSONObject jsonPayload)
            throws ZOSException {
        return ClientStorageService.instance().createObject(bucket, jsonPayload);
    }
    
    /**
     * Function to update object user metadata.
     * 
     * @param jsonPayload
     *            - JSONObject containing necessary arguments.
     * @throws ZOSException
     *             - If error occurs during client api call.
     */
    public static void updateUserMeta(JSONObject jsonPayload) throws ZOSException {
        // The public name differs from the delegate's updateUserMetadata, so search for both names
        // when tracing calls.
        ClientStorageService.instance().updateUserMetadata(jsonPayload);
    }
    
    /**
     * Function to Get object.
     * 
     * @param jsonPayload
     *            - JSONObject containing necessary arguments
     * 
     * @return ZOSObject - ZOSObject instance
     * @throws ZOSException
     *             - If error occurs during client api call.
     */
    public static ZOSObject getObject(JSONObject jsonPayload) throws ZOSException {
        return ClientStorageService.instance().getObject(jsonPayload);
    }

    public static PathInfo getObjectPath(JSONObject jsonPayload) throws ZOSException {
        return ClientStorageService.instance().getObjectPath(jsonPayload);
    }

    /**
     * Function to rename object.
     * 
     * @param bucketName
     *            - String containing the Name of the bucket.
     * @param existingKey
     *            - String containing the Existing Key.
     * @param renameTo
     *            - String containing the new Key name.
     *            
     * @throws ZOSException
     *             - If error occurs during client api call.
     */
    public static void renameObject(String bucketName, String existingKey, String renameTo)
            throws ZOSException {
        // All three arguments are Strings, so swapping existingKey and renameTo would still
        // compile. Keep the order bucket, existing key, new key.
        ClientStorageService.instance().renameObject(bucketName, existingKey, renameTo);
    }

    /**
     * Function to list objects in bucket.
     * 
     * @param bucketName
     *            - String containing the Name of the bucket.
     * @param options
     *            - JSONObject containing the Options provided to return
     *            objects.
     * 
     * @return List of ZosObject.
     * @throws ZOSException
     *             - If error occurs during client api call.
     */
    public static List<ZOSObject> listObjects(String bucketName, JSONObject options)
            throws ZOSException {
        return ClientStorageService.instance().listObjects(bucketName, options);
    }

    /**
     * Function to head object.
     * 
     * @param bucketName
     *            - String containing the Name of the bucket.
     * @param key
     *            - String containing the Key.
     * @param versionId
     *            - String containing the versionId.
     * @return JSONObject - JSONObject containing details about object.
     * @throws ZOSException
     *             - If error occurs during client api call.
     */
    @Deprecated
    public static JSONObject headObject(String bucketName, String key, String versionId)
            throws ZOSException {
        // This deprecated form returns the details as a raw JSONObject. The JSONObject-payload
        // overload returns a ZOSObject instead.
        return ClientStorageService.instance().headObject(bucketName, key, versionId);
    }

    /**
     * Function to head object.
     * 
     * @param jsonPayload
     *            - JSONObject containing necessary arguments to call function.
     * 
     * @return ZOSObject - ZOSObject instance containing details about object.
     * 
     * @throws ZOSException
     *             - If error occurs during client api call.
     */
    public static ZOSObject headObject(JSONObject jsonPayload) throws ZOSException {
        return ClientStorageService.instance().headObject(jsonPayload);
    }

    /**
     * bucketName, key and versionId are all Strings passed on by position, so their order must
     * match the delegate's.
     */
    public static boolean doesObjectExist(String bucketName, String key, String versionId)
            throws ZOSException {
        return ClientStorageService.instance().doesObjectExist(bucketName, key, versionId);
    }
    
    /**
     * Function to remove object.
     * 
     * @param bucketName
     *            - String containing the Name of the bucket.
     * @param key
     *            - String containing the Key.
     * @param versionId
     *            - String containing the versionId.
     * 
     * @throws ZOSException
     *             - If error occurs during client api call.
     */
    @Deprecated
    public static void removeObject(String bucketName, String key, String versionId)
            throws ZOSException {
        ClientStorageService.instance().removeObject(bucketName, key, versionId);
    }

    /**
     * Function to remove object.
     * 
     * @param jsonPayload
     *            - JSONObject containing necessary arguments.
     * 
     * @throws ZOSException
     *             - If error occurs during client api call.
     */
    public static void removeObject(JSONObject jsonPayload) throws ZOSException {
        ClientStorageService.instance().removeObject(jsonPayload);
    }

    /**
     * Function to remove objects by prefixes.
     * 
     * @param jsonPayload
     *            - JSONObject containing necessary arguments.
     * @throws ZOSException
     *             - If error occurs during client api call.
     */
    public static void removeObjectsByPrefix(JSONObject jsonPayload) throws ZOSException {
        ClientStorageService.instance().removeObjectsByPrefix(jsonPayload);
    }

    /**
     * This takes only the bucket name. Unlike removeObjectsByPrefix and removeObject, nothing
     * narrows it to a prefix, key or version.
     */
    public static void removeAllObjects(String bucketName) throws ZOSException {
        ClientStorageService.instance().removeAllObjects(bucketName);
    }

    /**
     * Function to set TTL for objects
     * 
     * @param jsonPayload
     *            - JSONObject containing the necessary object configurations
     * @throws ZOSException
     *             - If error occurs during client api call.
     */
    public static void scheduleObjectExpiration(JSONObject jsonPayload)throws ZOSException{
        // The public "Expiration" names map to the service's TTL methods. schedule, reset and
        // update each go to their matching scheduleObjectTTL, resetObjectTTL and updateObjectTTL.
        ClientStorageService.instance().scheduleObjectTTL(jsonPayload);
    }
    
    /**
     * Function to reset TTL for object
     * 
     * @param jsonPayload
     *            - JSONObject containing the necessary object configurations
     * @throws ZOSException
     *             - If error occurs during client api call.
     */
    public static void resetObjectExpiration(JSONObject jsonPayload)throws ZOSException{
        ClientStorageService.instance().resetObjectTTL(jsonPayload);
    }
    
    /**
     * Function to update TTL for object
     * 
     * @param jsonPayload
     *            - JSONObject containing the necessary object configurations
     * @throws ZOSException
     *             - If error occurs during client api call.
     */
    public static void updateObjectExpiration(JSONObject jsonPayload) throws ZOSException{
        ClientStorageService.instance().updateObjectTTL(jsonPayload);
    }

    /**
     * Function to list object versions for key.
     * 
     * @param bucketName
     *            - String containing the Name of the bucket.
     * @param key
     *            - String containing the Key.
     * 
     * @return List of versions.
     * @throws ZOSException
     *             - If error occurs during client api call.
     */
    @Deprecated
    public static List<String> listKeyVersions(String bucketName, String key)
            throws ZOSException {
        // This deprecated form returns plain Strings. The JSONObject overload returns
        // VersionSummary entries.
        return ClientStorageService.instance().listVersionsForKey(bucketName, key);
    }

    public static List<VersionSummary> listKeyVersions(JSONObject jsonPayload) throws ZOSException {
        return ClientStorageService.instance().listVersionsForKey(jsonPayload);
    }

    /**
     * Function to enable versioning in bucket.
     * 
     * @param bucketName
     *            - String containing the Name of the bucket.
     * @return boolean - true if operation successful, else false.
     * @throws ZOSException
     *             - If error occurs during client api call.
     */
    public static boolean enableVersioning(String bucketName) throws ZOSException {
        return ClientStorageService.instance().enableVersioningInBucket(bucketName);
    }

    /**
     * Function to enable default encryption in bucket.
     * 
     * @param bucketName
     *            - String containing the Name of the bucket.
     * @return boolean - true if operation successful, else false.
     * @throws ZOSException
     *             - If error occurs during client api call.
     */
    public static boolean enableDefaultEncryption(String bucketName) throws ZOSException {
        return ClientStorageService.instance().enableDefaultEncryptionInBucket(bucketName);
    }

    public static ZOSContainer createContainer(JSONObject jsonPayload) throws ZOSException {
        return ClientStorageService.instance().createContainer(jsonPayload);
    }
    
    /**
     * metaData goes to the delegate as a separate argument. The single-argument overload passes
     * none.
     */
    public static ZOSContainer createContainer(JSONObject jsonPayload, JSONObject metaData) throws ZOSException {
        return ClientStorageService.instance().createContainer(jsonPayload, metaData);
    }

    public static ZOSContainer getContainer(JSONObject jsonPayload) throws ZOSException {
        return ClientStorageService.instance().getContainer(jsonPayload);
    }

    public static void removeContainer(JSONObject jsonPayload) throws ZOSException {
        ClientStorageService.instance().removeContainer(jsonPayload);
    }

    public static ZOSContainer updateContainer(JSONObject jsonPayload) throws ZOSException {
        return ClientStorageService.instance().updateContainer(jsonPayload);
    }
    
    /**
     * As with createContainer, metaData travels as its own argument rather than inside
     * jsonPayload.
     */
    public static ZOSContainer updateContainer(JSONObject jsonPayload,JSONObject metaData) throws ZOSException {
        return ClientStorageService.instance().updateContainer(jsonPayload, metaData);
    }

    public static void updateContainerMetadata(JSONObject containerInfo, JSONObject userMeta) throws ZOSException {
        ClientStorageService.instance().updateContainerMetadata(containerInfo, userMeta);
    }
    
    /**
     * This returns a raw JSONObject, whereas getContainer returns a ZOSContainer.
     */
    public static JSONObject headContainer(JSONObject jsonPayload) throws ZOSException {
        return ClientStorageService.instance().headContainer(jsonPayload);
    }

    public static int getContainerVersionCount(JSONObject jsonPayload) throws ZOSException {
        return ClientStorageService.instance().getContainerVersionCount(jsonPayload);
    }
    
    public static List<ZOSContainer> listAllContainerVersions(JSONObject jsonPayload) throws ZOSException {
        return ClientStorageService.instance().listAllContainerVersions(jsonPayload);
    }
    
    public static ZOSElement createElement(JSONObject jsonPayload) throws ZOSException {
        return ClientStorageService.instance().createElement(jsonPayload);
    }

    public static ZOSElement updateElement(JSONObject jsonPayload) throws ZOSException {
        return ClientStorageService.instance().updateElement(jsonPayload);
    }
    
    public static ZOSElement getElement(JSONObject jsonPayload) throws ZOSException {
        return ClientStorageService.instance().getElement(jsonPayload);
    }

    public static ZOSElement replaceElement(JSONObject jsonPayload) throws ZOSException {
        return ClientStorageService.instance().replaceElement(jsonPayload);
    }
    
    public static void removeElement(JSONObject jsonPayload) throws ZOSException {
        ClientStorageService.instance().removeElement(jsonPayload);
    }
    
    /**
     * The returned stream is the caller's to read and close, as with getObjectContent.
     */
    public static InputStream getAllElementContent(JSONObject jsonPayload) throws ZOSException {
        return ClientStorageService.instance().getAllElementContent(jsonPayload);
    }

    /**
     * Generates pre-signed request URL for the object in a bucket.
     * 
     * @param bucketName Bucket containing the object
     * @param key Key to the object
     * @return String containing pre-signed url
     * @throws ZOSException
     *             - If error occurs during client api call.
     */
    public static String signObject (ZOSBucket bucketName, String key) throws ZOSException {
        // bucketName is a ZOSBucket, not a String. Passing the key selects the two-argument doSign
        // overload, which differs from signBucket's one-argument call.
        return ClientStorageService.instance().doSign(bucketName, key);
    }
    
    /**
     * @param bucketName
     *            - Bucket instance.
     * @return String - Pre-Signed URL.
     * @throws ZOSException
     *             - If error occurs during client api call.
     */
    public static String signBucket(ZOSBucket bucketName) throws ZOSException {
        return ClientStorageService.instance().doSign(bucketName);
    }

    /**
     * The doSign overloads are chosen by argument types alone: (bucket), (bucket, key), (bucket,
     * seconds, params) and (bucket, key, seconds, params). Changing a parameter type in any of the
     * four sign methods can quietly route the call to a different overload. This form passes no
     * object key.
     */
    public static String signObjectForVersion1(ZOSBucket bucketName, int expirationSeconds, LinkedHashMap<String, String> params) throws ZOSException{
        return ClientStorageService.instance().doSign(bucketName, expirationSeconds, params);
    }

    /**
     * This works like signObjectForVersion1 but adds the object key. LinkedHashMap keeps insertion
     * order, so params reach doSign in the order the caller put them.
     */
    public static String signObjectForVersion2(ZOSBucket bucketName, String objectKey, int expirationSeconds, LinkedHashMap<String, String> params) throws ZOSException{
        return ClientStorageService.instance().doSign(bucketName, objectKey, expirationSeconds, params);
    }
    
    /**
     * Unlike every other method here, this one and zipMultipleElements are instance methods, so
     * callers need a StratusClientAPI object. They also declare Exception, so callers must handle
     * any checked exception, not only ZOSException. The output stream is passed through and is
     * neither opened nor closed here.
     */
    public void zipMultipleObjects(ZipObjectsPayload payload, OutputStream output) throws Exception {
        ClientStorageService.instance().zipMultipleObjects(payload, output);
    }
    
    /**
     * This has the same shape as zipMultipleObjects: it is an instance method, it throws
     * Exception, and the output stream stays with the caller.
     */
    public void zipMultipleElements(ZipElementsPayload payload, OutputStream output) throws Exception {
        ClientStorageService.instance().zipMultipleElements(payload, output);
    }

    /**
     * The stream is returned as the delegate gives it. This method neither reads nor closes it, so
     * the caller owns it.
     */
    public static InputStream getObjectContent(ZOSObject object, JSONObject jsonPayload) throws ZOSException {
        return ClientStorageService.instance().getObjectContent(object, jsonPayload);
    }
    
}
