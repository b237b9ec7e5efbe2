package com.zoho.zos.sdk.application.events.rest;

import com.zoho.zos.sdk.application.events.EventParams;
import com.zoho.zos.sdk.application.events.EventType;
import com.zoho.zos.sdk.application.rest.principal.Principal;
import com.zoho.zos.sdk.application.rest.resources.Resource;

import java.util.Optional;

/**
 * Carries the outcome of one REST upload. Nothing is checked at build time, and every field may be
 * null. Status and errorInfo are set independently, so nothing ties error info to UNSUCCESSFUL.
 */
public class RestApiUploadEventParams implements EventParams {

    private final Resource resource;
    private final Principal principal;
    private final String dataspaceId;
    private final Status status;
    private final String extraParam;
    private final ErrorInfo errorInfo;

    private RestApiUploadEventParams(Builder builder) {
        this.resource = builder.resource;
        this.principal = builder.principal;
        this.dataspaceId = builder.dataspaceId;
        this.status = builder.status;
        this.errorInfo = builder.errorInfo;
        // Takes the builder's current values; later builder changes do not reach this instance.
        this.extraParam = builder.extraParam;
    }

    /**
     * @return the resource of upload request
     */
    public Resource getResource() {
        return resource;
    }

    /**
     * @return the principal of upload request
     */
    public Principal getPrincipal() {
        return principal;
    }

    /**
     * @return the dataspaceId of upload request
     */
    public String getDataspaceId() {
        return dataspaceId;
    }

    /**
     * @return the status of upload request
     */
    public Status getStatus() {
        return status;
    }

    /**
     * @return the error information for upload request
     */
    public Optional<ErrorInfo> getErrorInfo() {
        // Absent error info comes back as Optional.empty, while extraParam is returned as is and
        // may be null.
        return Optional.ofNullable(errorInfo);
    }

    /**
     * @return extra parameter, if any, passed by the client
     */
    public String getExtraParam() {
        return extraParam;
    }

    /**
     * Create a new RestApiUploadEventParams builder
     *
     * @return RestApiUploadEventParams builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Status stays null if withStatus is never called.
     */
    public enum Status {
        SUCCESSFUL, UNSUCCESSFUL
    }

    /**
     * Builder for RestApiUploadEventParams
     */
    public static class Builder {

        private Resource resource;
        private Principal principal;
        private String dataspaceId;
        private Status status;
        private ErrorInfo errorInfo;
        private String extraParam;

        /**
         * Instances come only from builder().
         */
        private Builder() {
        }

        /**
         * The event resource
         *
         * @param resource of the upload request
         * @return builder
         */
        public Builder withResource(Resource resource) {
            this.resource = resource;
            return this;
        }

        /**
         * The event principal
         *
         * @param principal of the request
         * @return builder
         */
        public Builder withPrincipal(Principal principal) {
            this.principal = principal;
            return this;
        }

        /**
         * The dataspaceId of the upload request
         *
         * @param dataspaceId of the upload request
         * @return builder
         */
        public Builder withDataspaceId(String dataspaceId) {
            this.dataspaceId = dataspaceId;
            return this;
        }

        /**
         * The status of the upload request
         *
         * @param status of the upload request
         * @return builder
         */
        public Builder withStatus(Status status) {
            this.status = status;
            return this;
        }

        /**
         * The error info of the upload request.
         *
         * @param errorInfo of the upload request
         * @return builder
         */
        public Builder withErrorInfo(ErrorInfo errorInfo) {
            this.errorInfo = errorInfo;
            return this;
        }

        /**
         * @param extraParam extra parameter, if any, passed by the client
         * @return builder
         */
        public Builder withExtraParam(String extraParam) {
            this.extraParam = extraParam;
            return this;
        }

        /**
         * Create a RestApiUploadEventParams instance based on this builder
         * configuration.
         *
         * @return RestApiUploadEventParams instance
         */
        public RestApiUploadEventParams build() {
            // Performs no checks, so a partly filled builder still yields an instance.
            return new RestApiUploadEventParams(this);
        }
    }

    @Override
    public EventType getType() {
        // Fixed whatever the builder held; the enclosing StratusClientEvent carries its own type,
        // which is set separately.
        return EventType.REST_API_UPLOAD;
    }
}
