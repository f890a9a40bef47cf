/*
 * Gates Android log calls by a global threshold: a call prints when LogLevel is at or below its
 * own level. At LEVEL_DEBUG (1) all three kinds print, and at LEVEL_ERROR (3) only errors print.
 * checkLogCtrFile can force debug level from a file on external storage.
 */
package com.zenravio.sdk.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Log打印信息
 * 
 */
public class LogUtil {
	/**
	 * 所有日志
	 */
	public static final int LEVEL_DEBUG = 1;

	/**
	 * 调试信息和错误信息
	 */
	public static final int LEVEL_INFO = 2;

	/**
	 * 只打印错误信息
	 */
	public static final int LEVEL_ERROR = 3;
	public final static String TAG="SdkInvoker";
	/**
	 * Starts at LEVEL_DEBUG, so every message prints until setLogLevel raises it.
	 */
	public static int LogLevel = LEVEL_DEBUG;
	
	public static void setLogLevel(int level){
		LogLevel = level;
	}
	public static void info(String tag, String msg) {
		if (LogLevel <= LEVEL_INFO) {
			// Concatenating with "" turns a null message into "null" instead of passing null to
			// Log.
			Log.i(tag, "" + msg);
		}
	}
	
	public static void debug(String tag,String msg){
		if (LogLevel <= LEVEL_DEBUG) {
			Log.d(tag, ""+msg);
		}
	}
	/**
	 * 打印错误日志
	 */
	public static void error(String tag, String msg) {
		if (LogLevel <= LEVEL_ERROR) {
			Log.e(tag, ""+msg);
		}
	}
	
	/**
	 * Switches to debug logging when a control file with the expected MD5 exists on external storage.
	 */
	public static void checkLogCtrFile(){
    	final String path = Environment.getExternalStorageDirectory()+"/logctr";
    	Log.i(TAG, "checkLogCtrFile:"+path);
    	File file = new File(path);
    	Log.i(TAG, "file.exists():"+file.exists());
    	// The level becomes debug only when the file exists and its MD5 from MD5Util equals the
    	// fixed digest; a missing or mismatched file leaves it unchanged, and
    	// FileNotFoundException is ignored.
    	if(file.exists()){
    		try {
				String md5 = MD5Util.getMd5ByFile(file);
				LogUtil.debug("SdkInvoker","md5:"+md5);
				if("fcc23bb79576b58420006229e8fdc839".equals(md5)){
					setLogLevel(LEVEL_DEBUG);
					LogUtil.debug("SdkInvoker","设置日志等级debug");
				}
			} catch (FileNotFoundException e) {
				
			} 
    	}
    }
}
