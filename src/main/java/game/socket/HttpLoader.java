/*
 * Keeps one shared slot for the latest HTTP request: request resets status, data and counters,
 * then queues an HttpDownloader through AdaTask, whose callbacks fill the slot from the download
 * thread while callers poll the synchronized getters. Status goes from STATUS_IDLE to
 * STATUS_LOADING on the first progress report, then to STATUS_SUCCESS or STATUS_FAILED.
 */
package game.socket;

import adapter.AdaTask;

import core.HttpCallback;

public class HttpLoader {
    private static int status;
    private static byte[] data;
    private static int downloadedBytes;
    private static int totalBytes;
    private static int requestId;
    public static final int STATUS_IDLE = -3;
    public static final int STATUS_LOADING = -2;
    public static final int STATUS_FAILED = -1;
    public static final int STATUS_SUCCESS = 0;

    public static synchronized int getStatus() {
        return HttpLoader.status;
    }

    public static synchronized byte[] getData() {
        return HttpLoader.data;
    }
    public static synchronized int getDownloadedBytes(){
        return downloadedBytes;
    }
    public static synchronized int getTotalBytes(){
        return totalBytes;
    }

    public static synchronized void request(final String url, final String params, final boolean isPost) {
        HttpLoader.status = STATUS_IDLE;
        HttpLoader.data = null;
        downloadedBytes = 0;
        totalBytes = 0;
        // Each request captures a new id, and callbacks drop themselves once a newer request has
        // started: request 1 still downloading when request 2 starts sees 1 != 2 and leaves
        // request 2's slot untouched.
        final int id = ++requestId;
        final HttpCallback callback = new HttpCallback() {
            @Override
            public void onSuccess(final byte[] data) {
                synchronized (HttpLoader.class) {
                    if (id != requestId) return;
                    HttpLoader.data = data;
                    downloadedBytes = data.length;
                    HttpLoader.status = STATUS_SUCCESS;
                }
            }

            @Override
            public void onProgress(final int readed, final int contentSize) {
                synchronized (HttpLoader.class) {
                    if (id != requestId) return;
                    HttpLoader.status = STATUS_LOADING;
                    downloadedBytes = readed;
                    totalBytes = contentSize;
                }
            }

            @Override
            public void onFail() {
                synchronized (HttpLoader.class) {
                    if (id != requestId) return;
                    HttpLoader.status = STATUS_FAILED;
                }
            }
        };
        final HttpDownloader downloader = new HttpDownloader(url, callback);
        downloader.setParams(params, isPost);
        AdaTask.appendTask(downloader);
    }

    static {
        HttpLoader.status = STATUS_IDLE;
    }
}
