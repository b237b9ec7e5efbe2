/*
 * Turns object preview and thumbnail requests into protobuf conversion events for an external
 * preview engine, and starts that engine's event consumer when the service is built. The create
 * methods check configuration, bucket, object and file extension, and fill in a default version.
 * They then either run a synchronous request or serialize a ConversionEvent and hand it to the
 * event producer; the async thumbnail path builds request params and funnels into the generic
 * async create path. Deletion is sent as single, batched (grouped by dataspace, up to 50 resources
 * per event) or whole-dataspace events. Preview file ids are built as dataspace-guid-resource
 * strings and parsed back to find objects.
 */
package com.zoho.zos.commons.preview;

import com.google.common.collect.Lists;
import com.zoho.previewengine.client.PreviewEngineEventConsumer;
import com.zoho.previewengine.client.PreviewEngineEventHandler;
import com.zoho.previewengine.client.PreviewEngineEventProducer;
import com.zoho.previewengine.client.util.PreviewEngineSupportedFormats;
import com.zoho.stratus.util.Strings;
import com.zoho.viewer.event.ConversionEventProto;
import com.zoho.viewer.object.FileProto;
import com.zoho.viewer.object.ServiceProto;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.commons.exceptions.StratusException;
import com.zoho.zos.commons.persistence.BeanManager;
import com.zoho.zos.commons.service.BucketService;
import com.zoho.zos.commons.service.ConfigurationService;
import com.zoho.zos.commons.service.ObjectService;
import com.zoho.zos.sdk.application.ComponentRegistry;
import com.zoho.zos.sdk.application.exception.StratusClientInitializationException;
import com.zoho.zos.sdk.application.exception.ZOSException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no state of its own beyond the three resolved services. Building an instance has a side
 * effect: it starts a consumer when preview is enabled, so each new instance makes its own start
 * attempt.
 */
public class PreviewEngineService
{
    private static final Logger LOG = Logger.getLogger(PreviewEngineService.class.getName());
    /**
     * The three collaborators are resolved from the component registry in the constructor. They
     * serve bucket lookup, object lookup and preview configuration (flag, service key, topics,
     * thread count).
     */
    private final BucketService bucketService;
    private final ObjectService objectService;
    private final ConfigurationService configurationService;

    public PreviewEngineService()
    {
        this.bucketService = ComponentRegistry.resolve(BucketService.class);
        this.objectService = ComponentRegistry.resolve(ObjectService.class);
        this.configurationService = ComponentRegistry.resolve(ConfigurationService.class);
        // Runs only after the three fields are set, because the consumer start reads
        // configurationService; moving it earlier would dereference a null field.
        startPreviewEngineConsumer();
    }

    /**
     * Starts the consumer only when preview is enabled and a consumer-topic setting is present;
     * otherwise it returns silently. The group name is the service key with
     * "PreviewEngineConsumer" appended, so a key of "svc" gives "svcPreviewEngineConsumer", and
     * the worker count comes from configuration.
     */
    private void startPreviewEngineConsumer()
    {
        if (!configurationService.isPreviewEnabled())
        {
            return;
        }
        // A null or empty topic setting skips the start without any log line.
        if (configurationService.getPreviewEngineConsumerTopic() != null && !configurationService.getPreviewEngineConsumerTopic().isEmpty())
        {
            // String.split drops trailing empty strings, so a setting of just "," yields zero
            // topics and takes the early return below, while "a,b" yields two. The split topics
            // are used only for logging and this length check; the consumer is built from the
            // group name and handler class alone.
            String[] topics = configurationService.getPreviewEngineConsumerTopic().split(",");
            if (topics.length == 0)
            {
                LOG.info(() -> "Preview consumer topics length is 0");
                return;
            }
            final String consumerGroupName = configurationService.getPreviewEngineServiceKey() + "PreviewEngineConsumer";
            final int noOfThreads = configurationService.getPreviewEngineConsumerThreadCount();
            LOG.info(() -> String.format("Going to initialize consumer for preview engine topics [%s], consumer group name [%s], notification class [%s]", Arrays.toString(topics), consumerGroupName, StratusPreviewEngineEventHandler.class.getName()));
            PreviewEngineEventConsumer previewEngineConsumer = getPreviewEngineEventConsumer(StratusPreviewEngineEventHandler.class, consumerGroupName);
            LOG.info(() -> "Successfully initialized notification for preview engine events");
            // Any failure while starting the worker threads becomes an initialization exception,
            // which propagates out of the constructor and stops the service from being built.
            try
            {
                previewEngineConsumer.initialize(noOfThreads);
            }
            catch (Exception e)
            {
                throw new StratusClientInitializationException("Unable to start consumers", e.getCause());
            }
        }
    }

    /**
     * asSubclass runs before the try block, so a class that is not a PreviewEngineEventHandler
     * throws ClassCastException directly instead of the initialization exception raised for
     * constructor failures.
     */
    private static PreviewEngineEventConsumer getPreviewEngineEventConsumer(Class<?> notificationImpl, String consumerGroupName)
    {
        Class<? extends PreviewEngineEventHandler> previewNotificationClass = notificationImpl.asSubclass(PreviewEngineEventHandler.class);
        PreviewEngineEventConsumer previewEngineConsumer = null;
        try
        {
            previewEngineConsumer = new PreviewEngineEventConsumer(consumerGroupName, previewNotificationClass);
        }
        catch (Exception e)
        {
            throw new StratusClientInitializationException("Preview notification handler instantiation failed", e.getCause());
        }
        return previewEngineConsumer;
    }

    /**
     * Checks the source object's extension for the requested thumbnail type and then runs a
     * blocking SyncThumbnailGenRequest. Every failure inside is rethrown wrapped in a new
     * ZOSException, including the ZOSExceptions thrown by the checks.
     */
    public void createThumbnailSync(SyncThumbnailGenParam syncThumbnailGenParam) throws ZOSException
    {
        verifyPreviewEnabled();
        try
        {
            ThumbnailSrcObjectType thumbnailSrcObjectType = syncThumbnailGenParam.getThumbnailType();
            // The destination bucket is replaced by a fresh lookup by name only when it lacks a
            // dataspace id. In that case the immutable param is rebuilt through its builder, and
            // the source object is validated, which defaults a missing version to "NV".
            if (syncThumbnailGenParam.getDestinationBucket().getDataspaceId() == null)  // fetching the dataspaceid as it is null, added to avoid nullpointer
            {
                final ZOSBucket zosBucket = bucketService.lookupByName(syncThumbnailGenParam.getDestinationBucket().getName());
                syncThumbnailGenParam = syncThumbnailGenParam.toBuilder().withDestinationBucket(zosBucket).build();
                validateObjectAndSetVersion(syncThumbnailGenParam.getZosObject());
            }
            final String extension = syncThumbnailGenParam.getZosObject().getExtension();
            // Each listed type is first checked against its own format list; any other type is
            // rejected as invalid params.
            switch (thumbnailSrcObjectType)
            {
                case IMAGE:
                    verifyImageExtension(extension);
                    break;
                case VIDEO:
                    verifyVideoExtension(extension);
                    break;
                case AUDIO:
                    verifyAudioExtension(extension);
                    break;
                case PDF:
                    verifyPdfExtension(extension);
                    break;
                case DEV:
                    verifyDevFileExtension(extension);
                    break;
                default:
                    throw new ZOSException("Unsupported thumbnail type in synchronous thumbnail api with stratus as destination", ZOSException.ErrorCode.INVALID_PARAMS);
            }

            // This second check requires the extension to be on the general engine list as well.
            // An extension therefore has to pass both checks: an image extension missing from the
            // general list is still refused.
            verifyExtension(syncThumbnailGenParam.getZosObject().getExtension());
            new SyncThumbnailGenRequest(syncThumbnailGenParam).execute();
        }
        catch (Exception e)
        {
            throw new ZOSException(e);
        }
    }

    /**
     * Builds a thumbnail-only conversion request for an image and delegates to
     * createPreviewOrThumbnailAsync, which sends it as an event; IMAGE is the only accepted type.
     * The bucket lookup result replaces the bucket on the caller's object, and the version is
     * defaulted in place, so the passed-in object is changed.
     */
    public void createThumbnailAsync(final AsyncThumbnailGenParam asyncThumbnailGenParam) throws ZOSException
    {
        verifyPreviewEnabled();
        ThumbnailSrcObjectType thumbnailSrcObjectType = asyncThumbnailGenParam.getThumbnailType();
        String extension = asyncThumbnailGenParam.getZosObject().getExtension();
        try
        {
            final ZOSBucket zosBucket = bucketService.lookupByName(asyncThumbnailGenParam.getZosObject().getBucket().getName());
            asyncThumbnailGenParam.getZosObject().setBucket(zosBucket);
            validateObjectAndSetVersion(asyncThumbnailGenParam.getZosObject());
        }
        catch (StratusException e)
        {
            throw new ZOSException(e);
        }

        // This null check comes after the lookup and validation, so a null type still costs a
        // bucket lookup before it fails.
        if (thumbnailSrcObjectType == null)
        {
            throw new ZOSException("Thumbnail source object type cannot be null", ZOSException.ErrorCode.INVALID_PARAMS);
        }
        switch (thumbnailSrcObjectType)
        {
            case IMAGE:
                verifyImageExtension(extension);
                List<ThumbnailParam> thumbnailParams = asyncThumbnailGenParam.getThumbnailParams();
                List<ConversionEventProto.ImageParams.ImageDimension> imageDimensions = new ArrayList<>();
                // Each ThumbnailParam becomes one ImageDimension, in the same order, and the
                // thumbnail name is used as the file store path. For example, two params of
                // 100x100 and 400x300 give two dimensions in one event, and an empty list gives an
                // event with no dimensions.
                for (ThumbnailParam thumbnailParam : thumbnailParams)
                {
                    ConversionEventProto.ImageParams.ImageDimension imageDimension = ConversionEventProto.ImageParams.ImageDimension.newBuilder()
                        .setThumbnailFileStorePath(thumbnailParam.getThumbnailName())
                        .setWidth(thumbnailParam.getWidth())
                        .setHeight(thumbnailParam.getHeight())
                        .setQuality(thumbnailParam.getQuality()).build();
                    imageDimensions.add(imageDimension);
                }
                ConversionEventProto.ImageParams imageParams = ConversionEventProto.ImageParams.newBuilder()
                    .addAllImageDimensions(imageDimensions).build();
                ConversionEventProto.RequestParams.Builder requestParamsBuilder = ConversionEventProto.RequestParams.newBuilder();
                requestParamsBuilder.setThumbnailParams(imageParams);
                // The output names only the destination bucket; no object key or version is set,
                // unlike the source details built in createPreviewOrThumbnailAsync.
                FileProto.File.StratusObjectDetails stratusObjectDetails = FileProto.File.StratusObjectDetails.newBuilder()
                    .setBucketName(asyncThumbnailGenParam.getDestinationBucket().getName())
                    .build();

                FileProto.File outputFileMeta = FileProto.File.newBuilder()
                    .setFileSystem(FileProto.File.FileSystem.STRATUS)
                    .setStratusObjectDetails(stratusObjectDetails).build();
                requestParamsBuilder.setOutputFileMeta(outputFileMeta);
                // The event type is CONVERT_ONLY with the thumbnail flag set, and
                // createPreviewOrThumbnailAsync carries these request params into the event
                // unchanged.
                requestParamsBuilder.setPreviewAndThumbnailEventType(ConversionEventProto.RequestParams.PreviewAndThumbnailEventType.CONVERT_ONLY);
                requestParamsBuilder.setGenerateThumbnails(true);
                ZOSObject srcObject = asyncThumbnailGenParam.getZosObject();
                // Only the key, version and bucket name are passed on; the generic path looks up
                // the bucket and object again from these.
                AsyncPreviewOrThumbnailGenParam previewCreationEventParam = AsyncPreviewOrThumbnailGenParam.builder()
                    .setObjectKey(srcObject.getKey())
                    .setObjectVersion(srcObject.getVersion())
                    .setBucketName(srcObject.getBucket().getName())
                    .setConversionRequestParam(requestParamsBuilder.build())
                    .build();
                createPreviewOrThumbnailAsync(previewCreationEventParam);
                break;
            default:
                throw new ZOSException("Unsupported thumbnail type in asynchronous thumbnail api with stratus as destination", ZOSException.ErrorCode.INVALID_PARAMS);
        }
    }

    /**
     * Checks configuration, bucket, object and extension, then serializes a ConversionEvent that
     * describes the source object and carries the caller's request params, and hands it to the
     * producer. Any failure, validation ZOSExceptions included, is logged and rethrown wrapped in
     * a new ZOSException.
     */
    public void createPreviewOrThumbnailAsync(final AsyncPreviewOrThumbnailGenParam asyncPreviewOrThumbnailGenParam) throws ZOSException
    {

        verifyPreviewEnabled();
        try
        {
            String serviceKey = configurationService.getPreviewEngineServiceKey();
            String producerTopic = configurationService.getPreviewEngineProducerTopic();

            // validateString throws the exception object built here, so the message is formatted
            // even when the value is valid. The producer topic is only checked for presence; the
            // send call below does not take it.
            validateString(serviceKey, new ZOSException(String.format("Invalid service key [%s]", serviceKey), ZOSException.ErrorCode.INVALID_PREVIEW_PARAM));
            validateString(producerTopic, new ZOSException(String.format("Invalid producer topic [%s]", producerTopic), ZOSException.ErrorCode.INVALID_PREVIEW_PARAM));
            ZOSBucket bucket = bucketService.lookupByName(asyncPreviewOrThumbnailGenParam.getBucketName());
            validateBucket(bucket);
            // find may return null. validateObjectAndSetVersion turns that into KEY_NOT_FOUND, and
            // it defaults a missing version to "NV" before the version is copied into the event.
            final ZOSObject object = objectService.find(bucket, asyncPreviewOrThumbnailGenParam.getObjectKey(), asyncPreviewOrThumbnailGenParam.getObjectVersion());

            validateObjectAndSetVersion(object);

            // The extension comes from the object key, not from the stored object.
            // "docs/report.final.pdf" gives "pdf", while "README" or "notes." give "" and fail the
            // check below.
            String extension = substringAfterLast(asyncPreviewOrThumbnailGenParam.getObjectKey(), ".");
            validateString(extension, new ZOSException("Object key should have extension", ZOSException.ErrorCode.UNSUPPORTED_PREVIEW_FORMAT));

            if (!PreviewEngineSupportedFormats.isPreviewEngineSupportedFormat(extension))
            {
                throw new ZOSException(String.format("Preview failed, Filename Should contain supported extension %s", asyncPreviewOrThumbnailGenParam.getObjectKey()), ZOSException.ErrorCode.UNSUPPORTED_PREVIEW_FORMAT);
            }

            LOG.log(Level.INFO, String.format("PE proto is generating for the object , key:%s bucket:%s", object.getKey(), bucket.getName()));

            String mimeType = object.getContentType();

            try
            {
                // The owner id must parse as a long; otherwise validateAndGetDataspace reports the
                // bucket as common space and no event is sent.
                final ServiceProto.Service serviceDetails = ServiceProto.Service.newBuilder().setServiceId(serviceKey).setOwnerZID(validateAndGetDataspace(bucket.getDataspaceId())).build();
                // The file id has the form dataspace-guid-resourceId, and getPreviewFileInfo later
                // parses this same form back into its parts.
                String fileId = getPreviewOrThumbnailFileId(bucket, object);

                final com.zoho.viewer.association.FileProto.File requestFileDetails = com.zoho.viewer.association.FileProto.File.newBuilder().setFileId(fileId).setVersion(object.getVersion()).build();
                final FileProto.File.StratusObjectDetails stratusObjectDetailsBuilder = FileProto.File.StratusObjectDetails.newBuilder().setBucketName(bucket.getName()).setObjectKey(object.getKey()).setVersionId(object.getVersion()).build();
                final FileProto.File fileMeta = FileProto.File.newBuilder().setFileSystem(FileProto.File.FileSystem.STRATUS).setFileSize(object.getContentLength()).setExtension(extension).setMimeType(mimeType).setStratusObjectDetails(stratusObjectDetailsBuilder).build();
                // The source is described twice: once by file id and version for the engine's
                // records, and once by bucket, key and version for reading the content. The event
                // id is the current time in milliseconds as a string.
                final ConversionEventProto.ConversionEvent eventProto =
                    ConversionEventProto.ConversionEvent.newBuilder()
                        .setServiceDetails(serviceDetails)
                        .setReqFileDetails(requestFileDetails)
                        .setReqFileMeta(fileMeta)
                        .setRequestParams(asyncPreviewOrThumbnailGenParam.getConversionRequestParam())
                        .setEventId(String.valueOf(System.currentTimeMillis()))
                        .build();

                // The bucket id, as a string, is passed as the first argument together with the
                // serialized event bytes.
                PreviewEngineEventProducer.sendDataToKafka(String.valueOf(bucket.getBucketId()), eventProto.toByteArray());
                LOG.log(Level.INFO, String.format("Preview engine event produced to topic successfully, key:%s, id:%s, proto:%s", object.getKey(), fileId, eventProto));
            }
            catch (Exception e)
            {
                LOG.severe(String.format("Failed to generate preview for object [%s] with exception [%s] in topic [%s]", asyncPreviewOrThumbnailGenParam, e, configurationService.getPreviewEngineProducerTopic()));
                throw new ZOSException(e);
            }
        }
        catch (Exception e)
        {
            LOG.severe(String.format("Failed to generate preview for object [%s] with exception [%s] in topic [%s]", asyncPreviewOrThumbnailGenParam, e, configurationService.getPreviewEngineProducerTopic()));
            throw new ZOSException(e);
        }
    }

    /**
     * Deletes the preview and/or thumbnail of one object. The bucket must exist by name, and the
     * object is found by key and version. Its file id, version and dataspace, plus the caller's
     * exclude flags, are packed into a param for the private overload. The preview-enabled check
     * runs only in that overload, after these lookups.
     */
    public void deletePreviewOrThumbnailAsync(final AsyncPreviewOrThumbnailDeletionParam previewOrThumbnailDeletionInfo) throws ZOSException
    {
        ZOSBucket zosBucket = validateAndFindBucket(previewOrThumbnailDeletionInfo.getBucketName());

        ZOSObject zosObject;
        try
        {
            zosObject = objectService.find(zosBucket, previewOrThumbnailDeletionInfo.getObjectKey(), previewOrThumbnailDeletionInfo.getObjectVersion());
        }
        catch (StratusException e)
        {
            throw new ZOSException(e);
        }

        // Applies the same "NV" default as the create path, so both paths name a blank version the
        // same way in their events.
        validateObjectAndSetVersion(zosObject);

        PreviewOrThumbnailDeletionParam previewOrThumbnailDeletion = PreviewOrThumbnailDeletionParam.builder()
            .setPreviewFileId(getPreviewOrThumbnailFileId(zosBucket, zosObject))
            .setObjectVersion(zosObject.getVersion())
            .setDataspaceId(zosBucket.getDataspaceId())
            .setExcludePreview(previewOrThumbnailDeletionInfo.isExcludePreview())
            .setExcludeThumbnail(previewOrThumbnailDeletionInfo.isExcludeThumbnail())
            .build();
        deletePreviewOrThumbnailAsync(previewOrThumbnailDeletion);
    }

    /**
     * Sends one DeleteResource event for a single file id and version, and sets each exclude flag
     * only when it is true. Configuration failures throw directly, while failures during building
     * or sending are logged and rethrown wrapped.
     */
    private void deletePreviewOrThumbnailAsync(PreviewOrThumbnailDeletionParam previewOrThumbnailDeletionParam) throws ZOSException
    {

        verifyPreviewEnabled();

        String serviceKey = configurationService.getPreviewEngineServiceKey();
        String producerTopic = configurationService.getPreviewEngineProducerTopic();

        validateString(serviceKey, new ZOSException(String.format("Invalid service key [%s]", serviceKey), ZOSException.ErrorCode.INVALID_PREVIEW_PARAM));
        validateString(producerTopic, new ZOSException(String.format("Invalid producer topic [%s]", producerTopic), ZOSException.ErrorCode.INVALID_PREVIEW_PARAM));

        try
        {
            ConversionEventProto.ConversionEvent.Builder eventProtoBuilder = ConversionEventProto.ConversionEvent.newBuilder();
            ConversionEventProto.RequestParams.Builder reqParamsBuilder = ConversionEventProto.RequestParams.newBuilder();
            // As in the create path, the dataspace id must be numeric, or the call fails with the
            // common-space error.
            final ServiceProto.Service serviceDetails = ServiceProto.Service.newBuilder().setServiceId(serviceKey).setOwnerZID(validateAndGetDataspace(previewOrThumbnailDeletionParam.getDataspaceId())).build();

            ConversionEventProto.ResourceWithVersions resourceBuilder = ConversionEventProto.ResourceWithVersions.newBuilder().setFileId(previewOrThumbnailDeletionParam.getPreviewFileId()).addVersions(previewOrThumbnailDeletionParam.getObjectVersion()).build();
            ConversionEventProto.DeletionParams.Builder deletionParamsBuilder = ConversionEventProto.DeletionParams.newBuilder().setDeleteType(ConversionEventProto.DeletionParams.DeleteType.DeleteResource).addResources(resourceBuilder);

            if (previewOrThumbnailDeletionParam.isExcludePreview())
            {
                deletionParamsBuilder.setExcludePreview(true);
            }
            if (previewOrThumbnailDeletionParam.isExcludeThumbnail())
            {
                deletionParamsBuilder.setExcludeThumbnail(true);
            }
            reqParamsBuilder.setDeletionParams(deletionParamsBuilder.build()).setPreviewAndThumbnailEventType(ConversionEventProto.RequestParams.PreviewAndThumbnailEventType.DELETE);
            eventProtoBuilder = eventProtoBuilder.setServiceDetails(serviceDetails).setRequestParams(reqParamsBuilder.build());
            // Here the dataspace id, not the bucket id, is passed as the first argument to the
            // producer.
            PreviewEngineEventProducer.sendDataToKafka(previewOrThumbnailDeletionParam.getDataspaceId(), eventProtoBuilder.build().toByteArray());
            LOG.log(Level.INFO, String.format("Preview engine delete event produced to topic successfully, resource id:%s, version:%s, proto:%s", previewOrThumbnailDeletionParam.getPreviewFileId(), previewOrThumbnailDeletionParam.getObjectVersion(), eventProtoBuilder.build()));
        }
        catch (Exception e)
        {
            LOG.severe(String.format("Failed to delete preview for object [%s] with exception [%s]", previewOrThumbnailDeletionParam, e));
            throw new ZOSException(e);
        }
    }

    /**
     * Asks the engine over HTTP for an object's preview status; unlike the event paths, it does
     * not check the preview-enabled flag. Any failure is logged and rethrown wrapped.
     */
    public PreviewStatus getObjectPreviewStatus(PreviewStatusParam previewStatusParam) throws ZOSException
    {
        try
        {
            return new PreviewInfoHttpRequest(previewStatusParam).execute();
        }
        catch (Exception e)
        {
            LOG.severe("Error occurred while getting preview info from preview engine" + e);
            throw new ZOSException(e);
        }
    }

    /**
     * Builds deletion params for many objects in one bucket and hands them to the batching
     * overload. All objects are validated first, so a null anywhere throws before any param is
     * built, and blank versions are set to "NV" in place on the caller's objects.
     */
    public void _createPreviewEngineDeletionEventInBatches(ZOSBucket zosBucket, List<ZOSObject> zosObjects, boolean excludePreviewDelete, boolean excludeThumbnailDelete) throws ZOSException
    {
        List<PreviewOrThumbnailDeletionParam> previewOrThumbnailDeletionParams = new ArrayList<>();
        for (ZOSObject zosObject : zosObjects)
        {
            validateObjectAndSetVersion(zosObject);
        }
        // The exclude flags are not set on these params; the batching overload applies its own
        // arguments to every event instead.
        zosObjects.forEach(zosObject -> {
            PreviewOrThumbnailDeletionParam param = PreviewOrThumbnailDeletionParam.builder()
                .setPreviewFileId(getPreviewOrThumbnailFileId(zosBucket, zosObject))
                .setObjectVersion(zosObject.getVersion())
                .setDataspaceId(zosBucket.getDataspaceId())
                .build();
            previewOrThumbnailDeletionParams.add(param);
        });
        _createPreviewEngineDeletionEventInBatches(previewOrThumbnailDeletionParams, excludePreviewDelete, excludeThumbnailDelete);
    }

    /**
     * Groups params by dataspace id and sends one DELETE event per group for each chunk of at most
     * 50 resources. If preview is disabled it only logs and returns, and a failing chunk is logged
     * and skipped so later chunks still go out. For example, 120 params in dataspace A and 10 in B
     * give events of 50, 50 and 20 for A and one of 10 for B, in HashMap order.
     */
    public void _createPreviewEngineDeletionEventInBatches(List<PreviewOrThumbnailDeletionParam> previewOrThumbnailDeletionParams, boolean excludePreviewDelete, boolean excludeThumbnailDelete) throws ZOSException
    {
        if (!configurationService.isPreviewEnabled())
        {
            LOG.severe(() -> "Deletion event called, but couldn't proceed since preview is disabled " + previewOrThumbnailDeletionParams);
            return;
        }

        Map<String, List<PreviewOrThumbnailDeletionParam>> previewEngineDeletionEventMap = new HashMap<>();

        // computeIfAbsent keeps input order within each group. HashMap accepts a null key, so
        // params without a dataspace id form their own group.
        previewOrThumbnailDeletionParams.stream().forEach(object ->
                previewEngineDeletionEventMap.computeIfAbsent(object.getDataspaceId(), k -> new ArrayList<>()).add(object)
        );

        for (Map.Entry<String, List<PreviewOrThumbnailDeletionParam>> entry : previewEngineDeletionEventMap.entrySet())
        {
            // One deletion event per batch of at most 50 resources
            List<List<PreviewOrThumbnailDeletionParam>> previewMetaSplit = Lists.partition(entry.getValue(), 50);
            for (List<PreviewOrThumbnailDeletionParam> previewMetaList : previewMetaSplit)
            {
                // Configuration is read and checked once per chunk. These checks sit outside the
                // try, so a missing key or topic throws out of the method and the remaining chunks
                // are abandoned.
                String serviceKey = configurationService.getPreviewEngineServiceKey();
                String producerTopic = configurationService.getPreviewEngineProducerTopic();

                validateString(serviceKey, new ZOSException(String.format("Invalid service key [%s]", serviceKey), ZOSException.ErrorCode.INVALID_PREVIEW_PARAM));
                validateString(producerTopic, new ZOSException(String.format("Invalid producer topic [%s]", producerTopic), ZOSException.ErrorCode.INVALID_PREVIEW_PARAM));
                try
                {
                    ConversionEventProto.ConversionEvent.Builder eventProtoBuilder = ConversionEventProto.ConversionEvent.newBuilder();
                    ConversionEventProto.RequestParams.Builder reqParamsBuilder = ConversionEventProto.RequestParams.newBuilder();
                    // The group's dataspace id is used as the owner directly, without the numeric
                    // check that the single-object paths apply.
                    final ServiceProto.Service serviceDetails = ServiceProto.Service.newBuilder().setServiceId(serviceKey).setOwnerZID(entry.getKey()).build();
                    List<ConversionEventProto.ResourceWithVersions> resources = new ArrayList<>();
                    // Each param becomes one resource with its single version, so a chunk of 50
                    // params lists 50 resources in one event.
                    for (PreviewOrThumbnailDeletionParam previewMeta : previewMetaList)
                    {
                        ConversionEventProto.ResourceWithVersions.Builder resourceBuilder = ConversionEventProto.ResourceWithVersions.newBuilder();
                        resourceBuilder.setFileId(previewMeta.getPreviewFileId());
                        resourceBuilder.addVersions(previewMeta.getObjectVersion());
                        resources.add(resourceBuilder.build());
                    }

                    ConversionEventProto.DeletionParams.Builder deletionParams = ConversionEventProto.DeletionParams.newBuilder()
                        .setDeleteType(ConversionEventProto.DeletionParams.DeleteType.DeleteResource)
                        .addAllResources(resources);

                    // Any exclude flags held on the params are ignored here; the method arguments
                    // alone decide these fields, for all chunks alike.
                    if (excludePreviewDelete)
                    {
                        deletionParams.setExcludePreview(true);
                    }
                    if (excludeThumbnailDelete)
                    {
                        deletionParams.setExcludeThumbnail(true);
                    }

                    reqParamsBuilder.setDeletionParams(deletionParams.build())
                        .setPreviewAndThumbnailEventType(ConversionEventProto.RequestParams.PreviewAndThumbnailEventType.DELETE);
                    eventProtoBuilder = eventProtoBuilder
                        .setServiceDetails(serviceDetails)
                        .setRequestParams(reqParamsBuilder.build());
                    PreviewEngineEventProducer.sendDataToKafka(entry.getKey(), eventProtoBuilder.build().toByteArray());
                    LOG.log(Level.INFO, MessageFormat.format("Deleted the preview data of the object, Id - {0} and version - {1}", entry.getKey(), deletionParams));
                }
                catch (Exception e)
                {
                    LOG.severe(String.format("Failed to delete preview for object [%s] with exception [%s]", entry.getValue(), e));
                }
            }
        }
    }

    /**
     * Resolves a preview file id back to its object. The id is split into dataspace, bucket guid
     * and resource id, and the ObjectService for that dataspace is looked up. A missing object
     * gives an empty Optional rather than an exception.
     */
    public Optional<ZOSObject> getObjectFromPreviewFileId(String fileId) throws ZOSException
    {
        PreviewFileInfo previewFileInfo = getPreviewFileInfo(fileId);
        try
        {
            return Optional.ofNullable(getObjectService(previewFileInfo.getDataspaceId()).findByResourceId(previewFileInfo.getBucketGuid(), previewFileInfo.getResourceId()));
        }
        catch (StratusException e)
        {
            throw new ZOSException(e);
        }
    }

    /**
     * Reverses getPreviewOrThumbnailFileId by splitting on "-": "42-g1-r9" gives dataspace 42,
     * bucket guid g1 and resource r9. The parts must not contain hyphens themselves. Fewer than
     * three pieces throws ArrayIndexOutOfBoundsException, and pieces after the third are ignored.
     */
    public PreviewFileInfo getPreviewFileInfo(String fileId)
    {
        String[] split = fileId.split("-");
        return PreviewFileInfo.builder().setDataspaceId(split[0]).setBucketGuid(split[1]).setResourceId(split[2]).build();
    }

    /**
     * Builds the preview file id as dataspace-guid-resourceId, for example "42-g1-r9". When the
     * bucket lacks a dataspace id it is looked up again by name. If that lookup throws, the
     * failure is only logged and the original bucket is used, so the id then begins with "null".
     */
    public String getPreviewOrThumbnailFileId(ZOSBucket zosBucket, ZOSObject zosObject)
    {
        if (zosBucket.getDataspaceId() == null) // fetching the dataspaceid as it is null, added to avoid nullpointer
        {
            try
            {
                zosBucket = bucketService.lookupByName(zosBucket.getName());
            }
            catch (StratusException e)
            {
                LOG.severe(String.format("Failed to get bucket %s data space id for object %s", zosBucket, zosObject));
            }
        }
        return String.format("%s-%s-%s", zosBucket.getDataspaceId(), zosBucket.getGuid(), zosObject.getResourceId());
    }

    /**
     * Sends one DeleteUser event covering a whole dataspace, with no resources listed. A disabled
     * preview, a null id or missing configuration all throw. Failures while building or sending
     * are only logged, so the caller sees success either way.
     */
    public void deleteAllPreviewDataInPreviewEngine(String dataspaceId) throws ZOSException
    {
        verifyPreviewEnabled();

        if (dataspaceId == null)
        {
            throw new ZOSException("Data space id of the buckets in current space is null", ZOSException.ErrorCode.INVALID_PREVIEW_PARAM);
        }

        String serviceKey = configurationService.getPreviewEngineServiceKey();
        String producerTopic = configurationService.getPreviewEngineProducerTopic();

        validateString(serviceKey, new ZOSException(String.format("Invalid service key [%s]", serviceKey), ZOSException.ErrorCode.INVALID_PREVIEW_PARAM));
        validateString(producerTopic, new ZOSException(String.format("Invalid producer topic [%s]", producerTopic), ZOSException.ErrorCode.INVALID_PREVIEW_PARAM));

        try
        {
            ConversionEventProto.ConversionEvent.Builder eventProtoBuilder = ConversionEventProto.ConversionEvent.newBuilder();
            ConversionEventProto.RequestParams.Builder reqParamsBuilder = ConversionEventProto.RequestParams.newBuilder();
            ConversionEventProto.DeletionParams deletionParams = ConversionEventProto.DeletionParams.newBuilder().setDeleteType(ConversionEventProto.DeletionParams.DeleteType.DeleteUser).build();
            reqParamsBuilder.setDeletionParams(deletionParams).setPreviewAndThumbnailEventType(ConversionEventProto.RequestParams.PreviewAndThumbnailEventType.DELETE);

            final ServiceProto.Service serviceDetails = ServiceProto.Service.newBuilder().setServiceId(serviceKey).setOwnerZID(dataspaceId).build();
            eventProtoBuilder = eventProtoBuilder.setServiceDetails(serviceDetails).setRequestParams(reqParamsBuilder.build());
            PreviewEngineEventProducer.sendDataToKafka(dataspaceId, eventProtoBuilder.build().toByteArray());
            LOG.log(Level.INFO, MessageFormat.format("Deleted the preview data of the zsoid, Id - {0} - {1}", dataspaceId, eventProtoBuilder));
        }
        catch (Exception e)
        {
            LOG.log(Level.SEVERE, MessageFormat.format("failed to delete preview data of the zsoid, Id - {0}", dataspaceId), e);
        }

    }


    /**
     * Rejects a null or empty name as invalid params and a missing bucket as BUCKET_NOT_FOUND;
     * lookup failures are wrapped in ZOSException.
     */
    private ZOSBucket validateAndFindBucket(String bucketName) throws ZOSException
    {
        if (Strings.anyNullOrEmpty(bucketName))
        {
            throw new ZOSException("Invalid bucket name provided", ZOSException.ErrorCode.INVALID_PARAMS);
        }
        ZOSBucket bucket = null;
        try
        {
            bucket = bucketService.lookupByName(bucketName);
            if (bucket == null)
            {
                throw new ZOSException(String.format("%s bucket does not exist", bucketName), ZOSException.ErrorCode.BUCKET_NOT_FOUND);
            }
        }
        catch (StratusException e)
        {
            throw new ZOSException(e);
        }
        return bucket;
    }


    /**
     * Accepts a dataspace id only if Long.parseLong succeeds, and returns it unchanged. "12345"
     * passes, while null, "", non-numeric text or a value beyond the long range fails with the
     * common-space message.
     */
    private String validateAndGetDataspace(String dataspaceId) throws ZOSException
    {
        try
        {
            Long.parseLong(dataspaceId);
            return dataspaceId;
        }
        catch (Exception e)
        {
            throw new ZOSException("Preview actions not supported for common space buckets", ZOSException.ErrorCode.INVALID_PARAMS);
        }
    }

    /**
     * The shared guard for the event paths. It throws instead of returning a flag, so each caller
     * stops at this point when preview is off.
     */
    private void verifyPreviewEnabled() throws ZOSException
    {
        if (!configurationService.isPreviewEnabled())
        {
            throw new ZOSException("Preview is disabled", ZOSException.ErrorCode.PREVIEW_DISABLED);
        }
    }

    /**
     * The general engine-format check used after the type-specific one in the synchronous path.
     * The message puts a dot before the extension, so "xyz" is reported as ".xyz".
     */
    private void verifyExtension(String extension) throws ZOSException
    {
        verifyExtensionString(extension);
        boolean isExtensionSupported = PreviewEngineSupportedFormats.isPreviewEngineSupportedFormat(extension);
        if (!isExtensionSupported)
        {
            throw new ZOSException(String.format("Preview/Thumbnail generation failed, Unsupported File format .%s", extension), ZOSException.ErrorCode.UNSUPPORTED_PREVIEW_FORMAT);
        }
    }

    /**
     * The five type-specific checks share one shape. Each rejects a blank extension, asks the
     * matching PreviewEngineSupportedFormats list, and fails with UNSUPPORTED_PREVIEW_FORMAT and a
     * message naming the type.
     */
    private void verifyImageExtension(String extension) throws ZOSException
    {
        verifyExtensionString(extension);
        boolean isExtensionSupported = PreviewEngineSupportedFormats.isSupportedImageFormat(extension);
        if (!isExtensionSupported)
        {
            throw new ZOSException(String.format("Preview/Thumbnail generation failed, Unsupported image format .%s", extension), ZOSException.ErrorCode.UNSUPPORTED_PREVIEW_FORMAT);
        }
    }

    private void verifyVideoExtension(String extension) throws ZOSException
    {
        verifyExtensionString(extension);
        boolean isExtensionSupported = PreviewEngineSupportedFormats.isSupportedVideoFormat(extension);
        if (!isExtensionSupported)
        {
            throw new ZOSException(String.format("Preview/Thumbnail generation failed, Unsupported video format .%s", extension), ZOSException.ErrorCode.UNSUPPORTED_PREVIEW_FORMAT);
        }
    }

    private void verifyPdfExtension(String extension) throws ZOSException
    {
        verifyExtensionString(extension);
        boolean isExtensionSupported = PreviewEngineSupportedFormats.isSupportedPdfFormat(extension);
        if (!isExtensionSupported)
        {
            throw new ZOSException(String.format("Preview/Thumbnail generation failed, Unsupported pdf format .%s", extension), ZOSException.ErrorCode.UNSUPPORTED_PREVIEW_FORMAT);
        }
    }

    private void verifyAudioExtension(String extension) throws ZOSException
    {
        verifyExtensionString(extension);
        boolean isExtensionSupported = PreviewEngineSupportedFormats.isSupportedAudioFormat(extension);
        if (!isExtensionSupported)
        {
            throw new ZOSException(String.format("Preview/Thumbnail generation failed, Unsupported audio format .%s", extension), ZOSException.ErrorCode.UNSUPPORTED_PREVIEW_FORMAT);
        }
    }

    private void verifyDevFileExtension(String extension) throws ZOSException
    {
        verifyExtensionString(extension);
        boolean isExtensionSupported = PreviewEngineSupportedFormats.isSupportedDeveloperFileFormat(extension);
        if (!isExtensionSupported)
        {
            throw new ZOSException(String.format("Preview/Thumbnail generation failed, Unsupported developer file format .%s", extension), ZOSException.ErrorCode.UNSUPPORTED_PREVIEW_FORMAT);
        }
    }

    /**
     * Returns normally only for a non-null, non-empty extension; null or "" fails with
     * UNSUPPORTED_PREVIEW_FORMAT.
     */
    private void verifyExtensionString(String extension) throws ZOSException
    {
        if (!(extension == null || extension.isEmpty()))
        {
            return;
        }
        throw new ZOSException("Objects uploaded should have valid extension", ZOSException.ErrorCode.UNSUPPORTED_PREVIEW_FORMAT);
    }

    /**
     * Turns a null bucket lookup result into BUCKET_NOT_FOUND before any of the bucket's fields
     * are read.
     */
    private void validateBucket(ZOSBucket zosBucket) throws ZOSException
    {
        if (zosBucket == null)
        {
            throw new ZOSException("No such bucket exists", ZOSException.ErrorCode.BUCKET_NOT_FOUND);
        }
    }


    /**
     * Throws the exception the caller built when the value is null or empty, so each call site
     * picks its own message and error code.
     */
    private void validateString(String val, ZOSException e) throws ZOSException
    {
        if (Strings.isNullOrEmpty(val))
        {
            throw e;
        }
    }

    /**
     * Static, so the same object rule is shared across paths. A null object throws KEY_NOT_FOUND,
     * and a null or empty version is replaced in place by "NV", which changes the caller's object.
     */
    public static void validateObjectAndSetVersion(ZOSObject object) throws ZOSException
    {
        if (object == null)
        {
            throw new ZOSException("No such object exists", ZOSException.ErrorCode.KEY_NOT_FOUND);
        }

        if (object.getVersion() == null || object.getVersion().isEmpty())
        {
            object.setVersion("NV");
        }

        if (object.getVersion() == null)
        {
            throw new ZOSException(ZOSException.ErrorCode.valueOf("Version id is required for object in versioned bucket"));
        }
    }

    /**
     * Returns the text after the last separator, so "a.b.c" gives "c". A null or empty input is
     * returned as is, and an input with no separator, or with one at the very end, gives "". An
     * empty separator also gives "".
     */
    private String substringAfterLast(String str, String separator)
    {
        if (isEmpty(str))
        {
            return str;
        }
        if (isEmpty(separator))
        {
            return "";
        }
        int pos = str.lastIndexOf(separator);
        if (pos == -1 || pos == (str.length() - separator.length()))
        {
            return "";
        }
        return str.substring(pos + separator.length());
    }

    private boolean isEmpty(CharSequence cs)
    {
        return cs == null || cs.length() == 0;
    }

    /**
     * Looks up the dataspace-specific ObjectService by name from the bean manager. Any failure is
     * wrapped in the checked exception that getObjectFromPreviewFileId then converts to
     * ZOSException.
     */
    private ObjectService getObjectService(String dataspaceId) throws StratusException
    {
        try
        {
            return BeanManager.lookup("ObjectService", ObjectService.class, dataspaceId);
        }
        catch (Exception e)
        {
            throw new StratusException(e);
        }
    }

}
