/*
 * Wraps the single object whose preview status is wanted, and PreviewInfoHttpRequest reads it in
 * its constructor. The builder does not reject null, so a missing object only surfaces when
 * execute() dereferences it.
 */
package com.zoho.zos.commons.preview;

import com.zoho.zos.commons.entity.object.ZOSObject;

public class PreviewStatusParam {
    private final ZOSObject zosObject;

    private PreviewStatusParam(Builder builder) {
        this.zosObject = builder.zosObject;
    }

    public ZOSObject getZosObject() {
        return zosObject;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private ZOSObject zosObject;

        public Builder withZosObject(ZOSObject zosObject) {
            this.zosObject = zosObject;
            return this;
        }

        public PreviewStatusParam build() {
            return new PreviewStatusParam(this);
        }
    }
}
