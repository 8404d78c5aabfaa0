/*
 * Stand-in for Dropbox SDK v1's DropboxAPI (the SDK and its service are not served by any registry).
 * The account is a real folder, the system property norrezo.dropbox.dir (default "dropbox" under
 * java.io.tmpdir); a Dropbox path such as "/Photos/a.jpg" names the file of that folder. Share links
 * are the property norrezo.dropbox.url (the stub server's base for the folder) plus the URL-encoded
 * path. Every call needs a linked session holding a key that a sign-in of this run granted; any other
 * key (say one stored before and revoked since) is refused as unlinked, as the service does.
 */
package com.dropbox.client2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

public class DropboxAPI<SESS extends Session> {

	/** A file or folder of the account. */
	public static class Entry {
		public String path;
		public boolean isDir;
		public boolean isDeleted;
		public long bytes;
		/** Readable size, e.g. "2.5 KB". */
		public String size;
		public String icon;
		/** The children of a listed folder, else null. */
		public List<Entry> contents;

		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	public static class DropboxLink {
		public final String url;

		DropboxLink(String url) {
			this.url = url;
		}
	}

	public static class DropboxInputStream extends FilterInputStream {
		DropboxInputStream(InputStream in) {
			super(in);
		}
	}

	public enum ThumbSize {
		ICON_128x128
	}

	public enum ThumbFormat {
		JPEG
	}

	private static final Set<String> sGranted = Collections.synchronizedSet(new HashSet<String>());

	private final SESS mSession;

	/** The service side of a sign-in: the key is valid from now on. */
	public static void grant(String key) {
		sGranted.add(key);
	}

	public DropboxAPI(SESS session) {
		mSession = session;
	}

	public SESS getSession() {
		return mSession;
	}

	/** The entry of path; with list, a folder's entry holds its children. Hash, rev and the limit are not used. */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		path = normalize(path);
		File file = existing(path);
		Entry entry = entry(path, file);
		if (list && entry.isDir) {
			entry.contents = new ArrayList<Entry>();
			for (File child : file.listFiles()) {
				entry.contents.add(entry((path.equals("/") ? "" : path) + "/" + child.getName(), child));
			}
		}
		return entry;
	}

	/** Deletes a file, or a folder with all it holds. */
	public void delete(String path) throws DropboxException {
		deleteAll(existing(normalize(path)));
	}

	/** Copies the file's bytes to os, telling listener the bytes done after each block. Rev is not used. */
	public void getFile(String path, String rev, OutputStream os, ProgressListener listener) throws DropboxException {
		// Returns nothing, unlike the SDK's getFile, which returns a DropboxFileInfo describing
		// the file.
		File file = existing(normalize(path));
		long total = file.length();
		long done = 0;
		byte[] buffer = new byte[8192];
		try {
			InputStream in = new FileInputStream(file);
			try {
				int n;
				while ((n = in.read(buffer)) != -1) {
					os.write(buffer, 0, n);
					done += n;
					if (listener != null) {
						// Called after every 8192-byte block, without the SDK's throttling of
						// progress calls to the listener's progressInterval.
						listener.onProgress(done, total);
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new DropboxException(e.toString());
		}
	}

	/** A link through which the stub server serves the file. */
	public DropboxLink share(String path) throws DropboxException {
		path = normalize(path);
		existing(path);
		String base = System.getProperty("norrezo.dropbox.url", "http://127.0.0.1:8080/dropbox/");
		StringBuilder url = new StringBuilder(base.endsWith("/") ? base : base + "/");
		String[] parts = path.substring(1).split("/");
		try {
			for (int i = 0; i < parts.length; i++) {
				url.append(i > 0 ? "/" : "").append(URLEncoder.encode(parts[i], "UTF-8").replace("+", "%20"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new DropboxException(e.toString());
		}
		return new DropboxLink(url.toString());
	}

	/** The image scaled to fit 128x128, as JPEG (the app's one choice); as Dropbox, only image types have one. */
	public DropboxInputStream getThumbnailStream(String path, ThumbSize size, ThumbFormat format) throws DropboxException {
		File file = existing(normalize(path));
		Bitmap image = BitmapFactory.decodeFile(file.getPath());
		if (image == null || !path.toLowerCase(Locale.US).matches(".*\\.(jpe?g|png|gif|bmp|tiff?)")) {
			throw new DropboxException("No thumbnail for " + path);
		}
		float scale = Math.min(1f, Math.min(128f / image.getWidth(), 128f / image.getHeight()));
		Bitmap thumb = Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)),
				Math.max(1, Math.round(image.getHeight() * scale)), true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return new DropboxInputStream(new ByteArrayInputStream(out.toByteArray()));
	}

	/** The account's folder; it always exists. */
	private static File root() {
		File root = new File(System.getProperty("norrezo.dropbox.dir",
				new File(System.getProperty("java.io.tmpdir"), "dropbox").getPath()));
		root.mkdirs();
		return root;
	}

	/** "/" for the root, else a leading slash and no trailing one. */
	private static String normalize(String path) {
		if (path == null || path.length() == 0) {
			path = "/";
		}
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		while (path.length() > 1 && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}

	private File existing(String path) throws DropboxException {
		if (!mSession.isLinked() || !sGranted.contains(mSession.getAccessTokenPair().key)) {
			throw new DropboxUnlinkedException();
		}
		File file = new File(root(), path);
		if (!file.exists()) {
			// A missing path throws a plain DropboxException here. The SDK instead throws
			// DropboxServerException with a 404 status, so code that checks that status cannot
			// tell the two cases apart.
			throw new DropboxException("Not found: " + path);
		}
		return file;
	}

	private static Entry entry(String path, File file) {
		Entry entry = new Entry();
		entry.path = path;
		entry.isDir = file.isDirectory();
		entry.bytes = entry.isDir ? 0 : file.length();
		entry.size = readableSize(entry.bytes);
		// Every file gets page_white here, while the service gives type-specific icon names, such
		// as page_white_picture for images.
		entry.icon = entry.isDir ? "folder" : "page_white";
		return entry;
	}

	private static String readableSize(long bytes) {
		if (bytes < 1024) {
			return bytes + " bytes";
		}
		String[] units = { "KB", "MB", "GB", "TB" };
		double value = bytes;
		int unit = -1;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f %s", value, units[unit]);
	}

	private static void deleteAll(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAll(child);
			}
		}
		file.delete();
	}
}
