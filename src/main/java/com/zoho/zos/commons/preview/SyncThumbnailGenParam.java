/*
 * Holds the inputs for one synchronous thumbnail generation call (source object, list of thumbnail
 * outputs, destination bucket and source type) and turns them into the three encoded strings that
 * SyncThumbnailGenRequest sends as query parameters. Instances are created only through Builder,
 * and their fields are final references. The output details become a URL-encoded JSON array. The
 * source and target details each become a FileProto.File message that is serialized to bytes,
 * Base64-encoded and then URL-encoded.
 */
package com.zoho.zos.commons.preview;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zoho.viewer.object.FileProto;
import com.zoho.zos.commons.entity.bucket.ZOSBucket;
import com.zoho.zos.commons.entity.object.ZOSObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncThumbnailGenParam {
    private final ZOSObject zosObject;
    private final List<ThumbnailParam> thumbnailParams;
    private final ZOSBucket destinationBucket;
    /**
     * Exposed through getThumbnailType; none of the prepare methods read it.
     */
    private final ThumbnailSrcObjectType thumbnailSrcObjectType;

    /**
     * Copies the builder's references without checks, so any field may be null; a null only
     * surfaces when a prepare method dereferences it, for example a null list in
     * prepareOutputDetailsJson.
     */
    private SyncThumbnailGenParam(Builder builder) {
        this.zosObject = builder.zosObject;
        this.thumbnailParams = builder.thumbnailParam;
        this.destinationBucket = builder.destinationBucket;
        this.thumbnailSrcObjectType = builder.thumbnailSrcObjectType;
    }

    /**
     * Returns the list held since build rather than a copy, so a caller's later changes show up in
     * later prepareOutputDetailsJson calls.
     */
    public List<ThumbnailParam> getThumbnailParams() {
        return thumbnailParams;
    }

    public ZOSObject getZosObject() {
        return zosObject;
    }

    public ZOSBucket getDestinationBucket() {
        return destinationBucket;
    }

    public ThumbnailSrcObjectType getThumbnailType() {
        return thumbnailSrcObjectType;
    }

    /**
     * Each ThumbnailParam becomes a map with keys filepath, dimension and quality, and the list is
     * written as a JSON array. One entry yields [{"filepath":...,"dimension":...,"quality":...}]
     * with key order set by HashMap iteration. An empty list yields "[]", which encodes to
     * "%5B%5D".
     */
    public String prepareOutputDetailsJson() throws JsonProcessingException {
        List<Map<String, Object>> params = new ArrayList<>();

        for (ThumbnailParam thumbnailParam : thumbnailParams) {
            Map<String, Object> thumbnail = new HashMap<>();
            thumbnail.put("filepath", thumbnailParam.getThumbnailName());
            thumbnail.put("dimension", thumbnailParam.getDimension());
            thumbnail.put("quality", thumbnailParam.getQuality());
            params.add(thumbnail);
        }

        String jsonString = new ObjectMapper().writeValueAsString(params);
        // Form encoding turns spaces into '+' and escapes quotes, braces and brackets so the JSON
        // survives as a single query value.
        return URLEncoder.encode(jsonString, StandardCharsets.UTF_8);
    }

    /**
     * Describes only the destination bucket name; each thumbnail's path travels separately in the
     * filepath entries of prepareOutputDetailsJson.
     */
    public String prepareTargetBucketDetailsJson() {
        FileProto.File.StratusObjectDetails stratusObjectDetails = FileProto.File.StratusObjectDetails.newBuilder()
                .setBucketName(destinationBucket.getName())
                .build();

        FileProto.File outputFileMeta = FileProto.File.newBuilder()
                .setFileSystem(FileProto.File.FileSystem.STRATUS)
                .setStratusObjectDetails(stratusObjectDetails)
                .build();

        byte[] encodedOutputFile = outputFileMeta.toByteArray();
        // Standard Base64 can contain '+', '/' and '='; the URL encoding below turns them into
        // %2B, %2F and %3D so '+' is not read back as a space.
        byte[] base64EncodedOutputFile = Base64.getEncoder().encode(encodedOutputFile);

        // Base64 output is pure ASCII, so decoding it as UTF-8 loses nothing.
        return URLEncoder.encode(new String(base64EncodedOutputFile, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    }

    /**
     * The bucket comes from the object itself, not from destinationBucket, so the source and
     * target may be different buckets.
     */
    public String prepareSourceDetailsJson() {
        ZOSBucket bucket = zosObject.getBucket();

        // A null version is replaced by the literal "NV", so the version setter always receives a
        // non-null string; key, size, extension and MIME type are passed through unchecked.
        FileProto.File.StratusObjectDetails stratusObjectDetails = FileProto.File.StratusObjectDetails.newBuilder()
                .setBucketName(bucket.getName())
                .setObjectKey(zosObject.getKey())
                .setVersionId(zosObject.getVersion() != null ? zosObject.getVersion() : "NV")
                .build();

        FileProto.File fileMeta = FileProto.File.newBuilder()
                .setFileSystem(FileProto.File.FileSystem.STRATUS)
                .setFileSize(zosObject.getContentLength())
                .setExtension(zosObject.getExtension())
                .setMimeType(zosObject.getContentType())
                .setStratusObjectDetails(stratusObjectDetails)
                .build();

        byte[] encodedOutputFile = fileMeta.toByteArray();
        byte[] base64EncodedOutputFile = Base64.getEncoder().encode(encodedOutputFile);

        return URLEncoder.encode(new String(base64EncodedOutputFile, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    }

    /**
     * Copies the four references, so the new builder shares the same thumbnail list and entity
     * instances with this object.
     */
    public Builder toBuilder() {
        final Builder builder = new Builder();
        builder.zosObject = zosObject;
        builder.thumbnailParam = thumbnailParams;
        builder.destinationBucket = destinationBucket;
        builder.thumbnailSrcObjectType = thumbnailSrcObjectType;
        return builder;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable holder with no validation; each build call creates a new parameter object over
     * whatever references are set at that moment.
     */
    public static class Builder {
        private ZOSObject zosObject;
        private List<ThumbnailParam> thumbnailParam;
        private ZOSBucket destinationBucket;
        private ThumbnailSrcObjectType thumbnailSrcObjectType;

        public Builder withZosObject(ZOSObject zosObject) {
            this.zosObject = zosObject;
            return this;
        }

        public Builder withDestinationBucket(ZOSBucket destinationBucket) {
            this.destinationBucket = destinationBucket;
            return this;
        }

        public Builder withThumbnailParam(List<ThumbnailParam> thumbnailParam) {
            this.thumbnailParam = thumbnailParam;
            return this;
        }

        public Builder withThumbnailType(ThumbnailSrcObjectType thumbnailSrcObjectType) {
            this.thumbnailSrcObjectType = thumbnailSrcObjectType;
            return this;
        }

        public SyncThumbnailGenParam build() {
            return new SyncThumbnailGenParam(this);
        }
    }
}
