package com.zoho.zos.commons.mimes;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Looks up the media type of a file from its extension. Unknown extensions give an empty result;
 * callers fall back to APPLICATION_OCTET_STREAM.
 */
public final class MimeTypeFactory {

    public static final MimeType APPLICATION_OCTET_STREAM = new MimeType("application", "octet-stream");

    private static final Map<String, MimeType> BY_EXTENSION = new HashMap<>();

    static {
        register("text", "plain", "txt", "text", "log", "conf", "ini");
        register("text", "html", "html", "htm");
        register("text", "css", "css");
        register("text", "csv", "csv");
        register("text", "xml", "xml");
        register("text", "markdown", "md");
        register("text", "javascript", "js", "mjs");
        register("text", "calendar", "ics");
        register("text", "vcard", "vcf");
        register("image", "jpeg", "jpg", "jpeg", "jpe");
        register("image", "png", "png");
        register("image", "gif", "gif");
        register("image", "bmp", "bmp");
        register("image", "webp", "webp");
        register("image", "tiff", "tif", "tiff");
        register("image", "svg+xml", "svg");
        register("image", "x-icon", "ico");
        register("image", "heic", "heic");
        register("audio", "mpeg", "mp3");
        register("audio", "wav", "wav");
        register("audio", "ogg", "ogg", "oga");
        register("audio", "aac", "aac");
        register("audio", "flac", "flac");
        register("audio", "mp4", "m4a");
        register("video", "mp4", "mp4", "m4v");
        register("video", "mpeg", "mpeg", "mpg");
        register("video", "quicktime", "mov");
        register("video", "webm", "webm");
        register("video", "x-msvideo", "avi");
        register("video", "x-matroska", "mkv");
        register("application", "json", "json");
        register("application", "pdf", "pdf");
        register("application", "zip", "zip");
        register("application", "gzip", "gz");
        register("application", "x-tar", "tar");
        register("application", "x-7z-compressed", "7z");
        register("application", "vnd.rar", "rar");
        register("application", "rtf", "rtf");
        register("application", "msword", "doc");
        register("application", "vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
        register("application", "vnd.ms-excel", "xls");
        register("application", "vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
        register("application", "vnd.ms-powerpoint", "ppt");
        register("application", "vnd.openxmlformats-officedocument.presentationml.presentation", "pptx");
        register("application", "vnd.oasis.opendocument.text", "odt");
        register("application", "vnd.oasis.opendocument.spreadsheet", "ods");
        register("application", "vnd.oasis.opendocument.presentation", "odp");
        register("application", "epub+zip", "epub");
        register("application", "java-archive", "jar");
        register("application", "wasm", "wasm");
        register("font", "woff", "woff");
        register("font", "woff2", "woff2");
        register("font", "ttf", "ttf");
        register("font", "otf", "otf");
        register("application", "octet-stream", "bin", "exe");
    }

    private MimeTypeFactory() {
    }

    private static void register(String type, String subtype, String... extensions) {
        MimeType mimeType = new MimeType(type, subtype);
        for (String extension : extensions) {
            BY_EXTENSION.put(extension, mimeType);
        }
    }

    /**
     * The extension is given without its leading dot and matched case-insensitively.
     */
    public static Optional<MimeType> forExtension(String extension) {
        if (extension == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(BY_EXTENSION.get(extension.toLowerCase(Locale.ROOT)));
    }
}
