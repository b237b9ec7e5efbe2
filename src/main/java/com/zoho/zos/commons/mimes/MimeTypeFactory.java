/*
 * Builds a dummy file name from the extension, asks the JDK's FileNameMap for its content type,
 * then splits the answer at the first slash into a MimeType.
 */
package com.zoho.zos.commons.mimes;

import java.net.URLConnection;
import java.util.Optional;

/**
 * Looks up the media type of a file from its extension in the JDK's file-name map. Unknown
 * extensions give an empty result; callers fall back to APPLICATION_OCTET_STREAM.
 */
public final class MimeTypeFactory {

    public static final MimeType APPLICATION_OCTET_STREAM = new MimeType("application", "octet-stream");

    private MimeTypeFactory() {
    }

    /**
     * The extension is given without its leading dot.
     */
    public static Optional<MimeType> forExtension(String extension) {
        // For example, "png" becomes "file.png", which the map may resolve to "image/png", giving
        // type "image" and subtype "png".
        String contentType = URLConnection.getFileNameMap().getContentTypeFor("file." + extension);
        if (contentType == null) {
            return Optional.empty();
        }
        int slash = contentType.indexOf('/');
        return Optional.of(new MimeType(contentType.substring(0, slash), contentType.substring(slash + 1)));
    }
}
