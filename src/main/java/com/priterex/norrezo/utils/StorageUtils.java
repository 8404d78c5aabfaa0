/*
 * Lists storage mount paths and reports free space; both read fresh system state on each call and
 * cache nothing.
 */
package com.priterex.norrezo.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's storage volumes: the primary external storage first (where the NorreZo folder
 * lives), then the secondary cards the system lists in SECONDARY_STORAGE.
 */
public class StorageUtils {

	public static class StorageInfo {

		/** Absolute mount path, without a trailing slash. */
		public final String path;

		StorageInfo(String path) {
			this.path = path;
		}
	}

	public static List<StorageInfo> getStorageList() {
		List<StorageInfo> list = new ArrayList<StorageInfo>();
		String primary = Environment.getExternalStorageDirectory().getPath();
		list.add(new StorageInfo(primary));

		String secondary = System.getenv("SECONDARY_STORAGE");
		if (secondary != null) {
			// SECONDARY_STORAGE holds colon-separated paths; each is kept only if it is a readable
			// directory and is not the primary path again, so the primary never appears twice.
			for (String path : secondary.split(":")) {
				File dir = new File(path);
				if (dir.isDirectory() && dir.canRead() && !dir.getPath().equals(primary)) {
					list.add(new StorageInfo(dir.getPath()));
				}
			}
		}
		return list;
	}

	/**
	 * Free bytes on the primary external storage, where received files are written.
	 */
	public static long getAvailableSpaceInBytes() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Both factors are widened to long before multiplying: 1,000,000 blocks of 4096 bytes is
		// about 4.1 billion, past the int range.
		return (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
	}
}
