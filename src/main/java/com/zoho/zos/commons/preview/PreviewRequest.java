/*
 * Describes a preview request: the object, a dataspace id, a free-form additional string and the
 * principal making the request. PreviewAuthorizationHandler.authorizePreview receives this object.
 * It is built through the nested Builder, which stores each value as given and checks nothing.
 */
package com.zoho.zos.commons.preview;

import com.zoho.zos.commons.entity.object.ZOSObject;
import com.zoho.zos.sdk.application.rest.principal.Principal;

public class PreviewRequest {
    private final ZOSObject zosObject;
    private final String dataspaceId;
    private final String additionalParam;
    private final Principal requestPrincipal;

    /**
     * The constructor is public, so callers may skip build(). Either way, the builder's current
     * values are read once, and later setter calls on that builder do not change this instance.
     */
    public PreviewRequest(Builder builder) {
        this.zosObject = builder.zosObject;
        this.dataspaceId = builder.dataspaceId;
        this.additionalParam = builder.additionalParam;
        this.requestPrincipal = builder.requestPrincipal;
    }

    public ZOSObject getZosObject() {
        return zosObject;
    }

    public String getDataspaceId() {
        return dataspaceId;
    }

    /**
     * This is null when setAdditionalParam was never called.
     */
    public String getAdditionalParam() {
        return additionalParam;
    }

    public Principal getRequestPrincipal() {
        return requestPrincipal;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private ZOSObject zosObject;
        private String dataspaceId;
        private String additionalParam;
        private Principal requestPrincipal;

        public Builder setZosObject(ZOSObject zosObject) {
            this.zosObject = zosObject;
            return this;
        }

        public Builder setDataspaceId(String dataspaceId) {
            this.dataspaceId = dataspaceId;
            return this;
        }

        public Builder setAdditionalParam(String additionalParam) {
            this.additionalParam = additionalParam;
            return this;
        }

        public Builder setRequestPrincipal(Principal principal) {
            this.requestPrincipal = principal;
            return this;
        }

        public PreviewRequest build() {
            return new PreviewRequest(this);
        }
    }
}
