/*
 * Carries the bucket name for removing a bucket's CORS setup, on top of the shared StratusRequest
 * state. builder() starts empty, and toBuilder() hands both the base state and the name to a new
 * builder, so one request can be turned into another without touching the original. The name is
 * not validated, so a null one passes through build().
 */
package com.zoho.zos.sdk.application.request;

import com.zoho.zos.sdk.application.StratusRequest;

public class DeleteBucketCorsParams extends StratusRequest {
    private final String bucketName;

    public DeleteBucketCorsParams(BuilderImpl builder) {
        super(builder);
        this.bucketName = builder.bucketName;
    }

    public String getBucketName() {
        return bucketName;
    }

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

        private String bucketName;

        BuilderImpl() {

        }

        /**
         * Copies the base state first, then the name.
         */
        BuilderImpl(DeleteBucketCorsParams model) {
            super(model);
            this.bucketName = model.bucketName;
        }

        @Override
        public Builder bucketName(String bucketName) {
            this.bucketName = bucketName;
            return this;
        }

        @Override
        public DeleteBucketCorsParams build() {
            return new DeleteBucketCorsParams(this);
        }
    }

    public interface Builder extends StratusRequest.Builder {

        Builder bucketName(String bucketName);

        @Override
        DeleteBucketCorsParams build();
    }
}
