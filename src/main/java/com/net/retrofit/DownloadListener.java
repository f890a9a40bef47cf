/*
 * Callbacks for one file download: start, progress as done of total, the saved path on finish, or
 * failure.
 */
package com.net.retrofit;

public interface DownloadListener {
	void onStart();

	void onFinish(String path);

	void onProgress(long done, long total);

	void onFailure();
}
