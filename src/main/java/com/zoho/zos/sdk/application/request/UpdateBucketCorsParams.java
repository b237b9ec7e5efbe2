/*
 * Holds the parameters for updating a bucket's CORS setup: a bucket name and rules gathered
 * through addRules, plus the StratusRequest base state. Each addRules call appends one rule in
 * call order, and build() wraps the collected list in a CORSConfiguration that getCorsRules reads
 * back. toBuilder() copies the base state and the rules into a fresh list, so changes to the copy
 * stay out of this object.
 */
package com.zoho.zos.sdk.application.request;

import com.zoho.zos.sdk.application.StratusRequest;
import com.zoho.zos.sdk.application.pojo.cors.CORSConfiguration;
import com.zoho.zos.sdk.application.pojo.cors.CorsRule;

import java.util.ArrayList;
import java.util.List;

public class UpdateBucketCorsParams extends StratusRequest {

    private final CORSConfiguration corsConfiguration;
    private final String bucketName;

    /**
     * The builder's list is handed to the configuration as it stands when build() runs.
     */
    public UpdateBucketCorsParams(BuilderImpl builder) {
        super(builder);
        this.corsConfiguration = new CORSConfiguration(builder.corsRules);
        this.bucketName = builder.bucketName;
    }

    public CORSConfiguration getCorsConfiguration() {
        return corsConfiguration;
    }

    public String getBucketName() {
        return bucketName;
    }

    public List<CorsRule> getCorsRules() {
        return corsConfiguration.corsRules();
    }

    @Override
    public Builder toBuilder() {
        return new BuilderImpl(this);
    }

    public static Builder builder() {
        return new BuilderImpl();
    }

    public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

        private List<CorsRule> corsRules;
        private String bucketName;

        BuilderImpl() {
            this.corsRules = new ArrayList<>();
        }

        BuilderImpl(UpdateBucketCorsParams model) {
            super(model);
            this.corsRules = new ArrayList<>(model.getCorsRules());
            this.bucketName = model.bucketName;
        }

        @Override
        public Builder bucketName(String bucketName) {
            this.bucketName = bucketName;
            return this;
        }

        @Override
        public Builder addRules(CorsRule corsRule) {
            // Adds one rule per call; duplicates are kept and the bucket name is never checked.
            this.corsRules.add(corsRule);
            return this;
        }

        @Override
        public UpdateBucketCorsParams build() {
            return new UpdateBucketCorsParams(this);
        }
    }

    public interface Builder extends StratusRequest.Builder {

        Builder bucketName(String bucketName);

        Builder addRules(CorsRule corsRule);

        @Override
        UpdateBucketCorsParams build();
    }
}
