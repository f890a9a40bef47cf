package core;

/** What an HTTP download reports: progress while reading, then success with the body or failure. */
public interface HttpCallback
{
    void onProgress(int read, int total);

    void onFail();

    void onSuccess(byte[] content);
}
