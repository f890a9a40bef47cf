package com.net.retrofit;

import java.io.File;

public class FileUtil {

	/** True when the directory exists or was made. */
	public static boolean createOrExistsDir(String dir) {
		File f = new File(dir);
		return f.exists() ? f.isDirectory() : f.mkdirs();
	}
}
