package com.zenravio.sdk.caui;

import android.os.Environment;

/**
 * The SDK's key/value file: platform.common.FileRecord's store, rooted at recordBaseDir.
 */
public class FileRecord extends platform.common.FileRecord {
	public static String recordBaseDir;

	/**
	 * Strips the external-storage prefix from recordBaseDir so the path is relative, then appends
	 * dir, e.g. base "/storage/emulated/0/g/" with dir "r" gives "g/r"; a null base counts as
	 * empty.
	 */
	public static void loadRecord(String dir, String name) {
		String ext = Environment.getExternalStorageDirectory().getPath() + "/";
		String base = recordBaseDir == null ? "" : recordBaseDir;
		if (base.startsWith(ext)) {
			base = base.substring(ext.length());
		}
		platform.common.FileRecord.loadRecord(base + dir, name);
	}
}
