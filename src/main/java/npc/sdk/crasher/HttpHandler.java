/*
 * Sends a string body as an HTTP POST and returns the response text. report forwards to urlPost,
 * which opens the connection and, for HTTPS, installs a socket factory from getSLLContext plus the
 * static hostname verifier. It then writes the bytes and reads either the normal stream or the
 * error stream line by line. Failures are logged and turn into an empty result rather than an
 * exception.
 */
package npc.sdk.crasher;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class HttpHandler {

    /**
     * Delegates each check to the platform's default verifier, looked up at the moment of
     * verification, so setting it on a connection keeps the standard hostname matching.
     */
    private static HostnameVerifier   hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    

    /**
     * Returns whatever urlPost returns: the response body, or an empty string when the request
     * fails.
     */
    public static String report(String reportUrl, String report, String token, int httpTimeOut) {

        return urlPost(reportUrl, report, httpTimeOut);
    }

    public static String urlPost(String requestUrl, String data, int httpTimeOut) {
        // Encoded before the try block, so a null data throws NullPointerException to the caller
        // instead of being logged.
        byte[] sendBytes = data.getBytes();
        String result = "";
        URL url = null;
        HttpURLConnection conn = null;
        try {
            url = new URL(requestUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");

            if (conn instanceof HttpsURLConnection) {
                SSLContext ctx = getSLLContext();
                // A null context, from a failed getSLLContext, leaves the connection with its
                // default socket factory and verifier.
                if (ctx != null) {
                    SSLSocketFactory sf = ctx.getSocketFactory();
                    ((HttpsURLConnection) conn).setSSLSocketFactory(sf);
                    ((HttpsURLConnection) conn).setHostnameVerifier(hostnameVerifier);
                }
            }

            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // The same millisecond value bounds both connecting and each read; 0 means wait
            // indefinitely.
            conn.setConnectTimeout(httpTimeOut);
            conn.setReadTimeout(httpTimeOut);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");

            // Length counts the encoded bytes rather than the string's characters, so a character
            // that encodes to several bytes adds several to it.
            conn.setRequestProperty("Content-Length", String.valueOf(sendBytes.length));
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            conn.connect();
            OutputStream outStream = conn.getOutputStream();
            outStream.write(sendBytes);
            outStream.close();

            // fall back to the error stream when the server answers with an error code
            InputStreamReader reader;
            try {
                reader = new InputStreamReader(conn.getInputStream(), "UTF-8");
            } catch (IOException i) {
                InputStream errorStream = conn.getErrorStream();
                if (errorStream == null) {
                    throw i;
                }
                reader = new InputStreamReader(errorStream, "UTF-8");
            }
            BufferedReader br = new BufferedReader(reader);
            StringBuilder builder = new StringBuilder();
            String line;
            // readLine drops line terminators, so a two-line body "ok" then "done" comes back as
            // "okdone".
            while ((line = br.readLine()) != null) {
                builder.append(line);
            }
            result = builder.toString();
            br.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.i("HttpHandler", "e an error occured, because " + e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("HttpHandler", "ioe an error occured, because " + e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        Log.i("HttpHandler", result);
        return result;
    }

    public static SSLContext getSLLContext() {
        SSLContext ctx = null;
        try {
            // Any failure here is printed and the method returns null, which urlPost handles by
            // keeping the connection's own settings.
            ctx = SSLContext.getInstance("SSL");
            // default trust managers, so server certificates are validated
            ctx.init(null, null, new SecureRandom());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ctx;
    }

    private static String stringFrom(InputStream is) throws IOException {
        // Decodes with the platform default charset.
        return new String(bytesFrom(is));
    }

    private static byte[] bytesFrom(InputStream is) throws IOException {
        // Copies the stream in 1024-byte chunks until read returns -1; the input stream itself is
        // left open for the caller.
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int read = 0;
        while ((read = is.read(buffer)) != -1) {
            bos.write(buffer, 0, read);
        }
        bos.close();
        return bos.toByteArray();
    }

    private static final String TAG = "HttpHandler";
}
