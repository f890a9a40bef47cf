/*
 * Runnable that performs one HTTP GET or POST and reports to an HttpCallback: onProgress with (0,
 * total) and after every read, then either onSuccess with the whole body or onFail. The proxy is
 * chosen by AdaHTTP.detectProxy when the object is built, and run always ends by releasing the
 * connection and stream through disconnect.
 */
package game.socket;

import adapter.AdaHTTP;

import core.HttpCallback;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

class HttpDownloader implements Runnable {
    private String url;
    private byte[] body;
    private String params;
    private boolean isPost;
    private HttpURLConnection connection;
    private InputStream input;
    private HttpCallback callback;
    private Proxy proxy;

    public HttpDownloader(final String url, final HttpCallback callback) {
        this.url = url;
        this.callback = callback;
        this.proxy = AdaHTTP.detectProxy(url);
    }

    public void setParams(final String params, final boolean isPost) {
        this.params = params;
        this.isPost = isPost;
    }

    /**
     * Forces POST; params then go into the query string and body is sent as is.
     */
    public void setBody(String params, byte[] body) {
        this.params = params;
        this.body = body;
        this.isPost = true;
    }

    @Override
    public void run() {
        // params join the query for a GET or for a POST with an explicit body; a URL ending
        // "a?x=1" with params "y=2" becomes "a?x=1&y=2". A POST without a body sends params as the
        // body instead.
        if ((!this.isPost || body != null) && this.params != null) {
            if (this.url.lastIndexOf("?") == -1) {
                this.url = this.url + "?" + this.params;
            }
            else {
                this.url = this.url + "&" + this.params;
            }
        }
        System.out.println("run():" + this.url);
        try {
            if (this.proxy != null) {
                this.connection = (HttpURLConnection) new URL(this.url).openConnection(this.proxy);
            }
            else {
                this.connection = (HttpURLConnection) new URL(this.url).openConnection();
            }
            // setFollowRedirects is a static setting, so it applies to every HttpURLConnection in
            // the process.
            HttpURLConnection.setFollowRedirects(true);
            this.connection.setRequestProperty("ContentType", "multipart/form-data");
            this.connection.setRequestProperty("Accept-Encoding", "identity");
            this.connection.setConnectTimeout(10000);
            this.connection.setReadTimeout(10000);
            this.connection.setUseCaches(false);
            this.connection.setDoInput(true);
            this.connection.setRequestProperty("Connection", "close");
            // A POST with neither params nor body falls through to a GET.
            if (isPost && (params != null || body != null)) {
                body = (body == null) ? params.getBytes("utf-8") : body;
                this.connection.setRequestMethod("POST");
                this.connection.setDoOutput(true);
                this.connection.setRequestProperty("Content-Length", String.valueOf(body.length));
                this.connection.connect();
                final OutputStream output = this.connection.getOutputStream();
                output.write(body);
                output.close();
            }
            else {
                this.connection.setRequestMethod("GET");
                this.connection.connect();
            }
            int responseCode = connection.getResponseCode();
            System.out.println("responseCode=" + responseCode);
            // Any status other than 200, a missing Content-Length (as in a chunked reply) or a
            // stream ending early becomes onFail through the catch below.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new RuntimeException(String.format("Server responses an error:%d msg:%s", responseCode, connection.getResponseMessage()));
            }
            int contentSize = connection.getContentLength();
            System.out.println("contentSize=" + contentSize);
            if (contentSize == -1) {
                throw new RuntimeException("Cann't get Content-Length from headers");
            }
            callback.onProgress(0, contentSize);
            //read
            int readed = 0;
            input = connection.getInputStream();
            // The whole body is buffered in one array of the declared size; a size of 0 skips the
            // loop and calls onSuccess with an empty array.
            final byte[] bytes = new byte[contentSize];
            while (readed < contentSize) {
                int read = input.read(bytes, readed, contentSize - readed);
                if (read < 0) {
                    throw new RuntimeException("Stream ended before Content-Length");
                }
                readed += read;
                callback.onProgress(readed, contentSize);
            }
            callback.onSuccess(bytes);
        }
        catch (Exception e) {
            e.printStackTrace(System.out);
            callback.onFail();
        }
        finally {
            this.disconnect();
        }
    }

    /**
     * Close errors are ignored and both fields are cleared, so calling it again does nothing.
     */
    public void disconnect() {
        if (this.connection != null) {
            this.connection.disconnect();
            this.connection = null;
        }
        if (input != null) {
            try {
                input.close();
            }
            catch (Exception e) {
                ;
            }
            input = null;
        }
    }
}
