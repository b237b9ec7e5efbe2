package com.zoho.previewengine.client.util;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the preview engine client's list of supported formats: file extensions (without
 * the dot, any case) the engine can preview or make thumbnails of, by kind.
 */
public final class PreviewEngineSupportedFormats {

	private static final Set<String> IMAGE = Set.of("jpg", "jpeg", "png", "gif", "bmp", "webp", "tif", "tiff", "heic", "svg");
	private static final Set<String> VIDEO = Set.of("mp4", "mov", "avi", "mkv", "webm", "m4v");
	private static final Set<String> PDF = Set.of("pdf");
	private static final Set<String> AUDIO = Set.of("mp3", "wav", "aac", "ogg", "flac", "m4a");
	private static final Set<String> DEVELOPER = Set.of("java", "js", "ts", "py", "c", "cpp", "h", "json", "xml", "html", "css", "sh", "sql", "md", "yaml", "yml", "txt");
	private static final Set<String> OFFICE = Set.of("doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp", "rtf", "csv");
	private static final Set<String> ALL = Stream.of(IMAGE, VIDEO, PDF, AUDIO, DEVELOPER, OFFICE)
			.flatMap(Set::stream).collect(Collectors.toUnmodifiableSet());

	private PreviewEngineSupportedFormats() {
	}

	private static boolean in(Set<String> formats, String ext) {
		return ext != null && formats.contains(ext.toLowerCase(Locale.ROOT));
	}

	public static boolean isPreviewEngineSupportedFormat(String ext) {
		return in(ALL, ext);
	}

	public static boolean isSupportedImageFormat(String ext) {
		return in(IMAGE, ext);
	}

	public static boolean isSupportedVideoFormat(String ext) {
		return in(VIDEO, ext);
	}

	public static boolean isSupportedPdfFormat(String ext) {
		return in(PDF, ext);
	}

	public static boolean isSupportedAudioFormat(String ext) {
		return in(AUDIO, ext);
	}

	public static boolean isSupportedDeveloperFileFormat(String ext) {
		return in(DEVELOPER, ext);
	}
}
