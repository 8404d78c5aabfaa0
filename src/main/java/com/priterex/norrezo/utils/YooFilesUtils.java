/*
 * Maps file names to extensions, MIME types and icon resources, and byte counts to readable sizes.
 * MIME lookups try the built-in table first and fall back to the platform's MimeTypeMap, and the
 * icon is chosen from the MIME type found.
 */
package com.priterex.norrezo.utils;

import android.webkit.MimeTypeMap;

import com.norrezo.R;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * File helpers: extension, MIME type, type icon and readable size.
 */
public class YooFilesUtils {

	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

	/**
	 * Filled once in the static block below from extension and type pairs, read two entries at a
	 * time; lookups use lower-case keys.
	 */
	private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();
	static {
		String[] pairs = {
				"jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
				"bmp", "image/bmp", "webp", "image/webp",
				"mp4", "video/mp4", "3gp", "video/3gpp", "avi", "video/x-msvideo", "mkv", "video/x-matroska",
				"mov", "video/quicktime", "wmv", "video/x-ms-wmv",
				"mp3", "audio/mpeg", "wav", "audio/x-wav", "ogg", "audio/ogg", "m4a", "audio/mp4",
				"aac", "audio/aac", "amr", "audio/amr",
				"txt", "text/plain", "htm", "text/html", "html", "text/html", "csv", "text/csv", "xml", "text/xml",
				"pdf", "application/pdf", "doc", "application/msword",
				"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
				"xls", "application/vnd.ms-excel",
				"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
				"ppt", "application/vnd.ms-powerpoint",
				"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
				"zip", "application/zip", "rar", "application/x-rar-compressed",
				"apk", "application/vnd.android.package-archive" };
		for (int i = 0; i < pairs.length; i += 2) {
			MIME_TYPES.put(pairs[i], pairs[i + 1]);
		}
	}

	/**
	 * The extension of a file name or path, without the dot ("report.PDF" gives "PDF"), or "" if
	 * the name has none.
	 */
	public static String getFileExtension(String path) {
		// The directory part is dropped first, so a dot in a folder name does not count:
		// "dir.v2/readme" gives "", and "a/file." gives "" too.
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/**
	 * The MIME type by the file's extension, e.g. "image/jpeg", or null if it is not known.
	 */
	public static String getFileMime(String path) {
		return getMimeForExtension(getFileExtension(path));
	}

	private static String getMimeForExtension(String extension) {
		// Lower-casing lets "PDF" match the table's "pdf"; an empty extension skips the platform
		// lookup and gives null.
		String ext = extension.toLowerCase();
		String mime = MIME_TYPES.get(ext);
		if (mime == null && ext.length() > 0) {
			mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		}
		return mime;
	}

	/**
	 * The icon for a file of this extension.
	 */
	public static int getFileTypeResource(String extension) {
		String mime = getMimeForExtension(extension);
		if (mime == null) {
			return R.drawable.ic_file_unknown;
		}
		// The part before the slash picks image, video or audio; anything else falls through to
		// the checks on the full type below.
		String type = mime.split("/")[0];
		if (type.equals("image")) {
			return R.drawable.ic_file_image;
		} else if (type.equals("video")) {
			return R.drawable.ic_file_video;
		} else if (type.equals("audio")) {
			return R.drawable.ic_file_audio;
		} else if (type.equals("text") || mime.equals("application/pdf") || mime.contains("ms")
				|| mime.contains("officedocument")) {
			return R.drawable.ic_file_document;
		} else if (mime.contains("zip") || mime.contains("rar")) {
			return R.drawable.ic_file_archive;
		}
		return R.drawable.ic_file_unknown;
	}

	/**
	 * The icon for a device by its OS type as the server reports it ("android").
	 */
	public static int getDeviceTypeResource(String osType) {
		// equalsIgnoreCase is called on the literal, so a null osType just gives the generic
		// device icon.
		if ("android".equalsIgnoreCase(osType)) {
			return R.drawable.ic_device_android;
		}
		return R.drawable.img_devices;
	}

	/**
	 * A size for people, e.g. 1536 gives "1.5 KB".
	 */
	public static String readableFileSize(long size) {
		// Zero and negative sizes return early, since the logarithm below needs a positive number.
		if (size <= 0) {
			return "0 B";
		}
		// The unit is the whole part of log base 1024, capped at TB: 1023 gives 0 and "1,023 B",
		// while 5 x 1024^5 gives 5, capped to 4, so "5,120 TB".
		int group = Math.min((int) (Math.log10(size) / Math.log10(1024)), UNITS.length - 1);
		// The pattern keeps at most one decimal and groups thousands with the default locale's
		// separators.
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + UNITS[group];
	}
}
