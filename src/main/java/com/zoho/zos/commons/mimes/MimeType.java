/*
 * Two final strings set by the package-private constructor, so only code in this package, such as
 * MimeTypeFactory, creates instances.
 */
package com.zoho.zos.commons.mimes;

/**
 * A media type such as "application/octet-stream"; toString gives it in that form.
 */
public final class MimeType {

    private final String type;
    private final String subtype;

    MimeType(String type, String subtype) {
        this.type = type;
        this.subtype = subtype;
    }

    @Override
    public String toString() {
        return type + "/" + subtype;
    }
}
