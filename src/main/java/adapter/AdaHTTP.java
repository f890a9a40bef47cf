/*
 * Performs HTTP GET and POST requests as tasks on the AdaTask queue and reports results through
 * HttpCallback. An AdaHTTP instance acts as its own callback: its Downloader writes state, sizes
 * and content, and the caller polls the getters. The static block sets process-wide defaults:
 * HTTPS trust through MyTrustManager, a custom host name verifier, and no automatic redirects.
 * httpDownload forwards results to a caller-supplied callback, while httpNotify sends a request
 * and discards its outcome.
 */
package adapter;

import android.util.Log;

import com.zenravio.utils.GlobalTrustedServer;

import core.HttpCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import platform.common.MyHostNameVerifyier;

public final class AdaHTTP implements HttpCallback {

	/**
	 * Negative states mean pending or failed and 0 means done; a new instance stays in
	 * State_Prepare until the first progress callback.
	 */
	public static final int State_Fail = -1;
	public static final int State_Progress = -2;
	public static final int State_Prepare = -3;
	public static final int State_Success = 0;
	/**
	 * Volatile because the Downloader's run writes these while the owner reads them through the
	 * getters.
	 */
	private volatile byte[] content;
	private volatile int state = State_Prepare;
	/**
	 * cSize is the expected total length and rSize the bytes received so far.
	 */
	private int cSize, rSize;
	private Downloader downloader;

	public AdaHTTP(String httpURL) {
		System.out.println("Create connect httpURL=" + httpURL);
		downloader = new Downloader(httpURL, this);
	}

	static {
		try {
			SSLContext sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, new TrustManager[]{new MyTrustManager()}, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
			// With redirects off, a 3xx reply reaches run as a non-200 code and fails.
			HttpURLConnection.setFollowRedirects(false);
			HttpsURLConnection.setDefaultHostnameVerifier(new MyHostNameVerifyier());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void httpDownload(String url, HttpCallback cb) {
		Downloader d = new Downloader(url, cb);
		AdaTask.appendTask(d);
	}

	public static void httpNotify(String url) {
		Downloader d = new Downloader(url, new EmptyCallback());
		AdaTask.appendTask(d);
	}

	/**
	 * Returns the first proxy that has an address; a direct connection has none, so it yields
	 * null, as does any exception. Also turns on system proxy lookup for the whole process.
	 */
	public static Proxy detectProxy(String url) {
		try {
			System.setProperty("java.net.useSystemProxies", "true");
			ProxySelector selector = ProxySelector.getDefault();
			List<Proxy> list = selector.select(new URI(url));
			for (int i = 0; i < list.size(); i++) {
				Proxy p = list.get(i);
				if (p.address() != null)
					return p;
			}
		} catch (Exception e) {
			//ignored
		}
		return null;
	}

	/**
	 * Each call queues the same Downloader again; later arguments replace earlier ones.
	 */
	public void setRequest(String args, boolean post) {
		System.out.println("args=" + args + " post=" + post);
		downloader.setRequest(args, post);
		AdaTask.appendTask(downloader);
	}

	/**
	 * Supplying data always makes the request a POST.
	 */
	public void setRequest(String args, byte[] data) {
		downloader.setRequest(args, data);
		AdaTask.appendTask(downloader);
	}

	public void close() {
		downloader.close();
	}

	@Override
	public void onProgress(int r, int max) {
		state = State_Progress;
		rSize = r;
		cSize = max;
	}

	@Override
	public void onFail() {
		state = State_Fail;
	}

	@Override
	public void onSuccess(byte[] content) {
		this.content = content;
		this.state = State_Success;
	}

	public int getCSize() {
		return cSize;
	}

	public int getRSize() {
		return rSize;
	}

	public byte[] getContent() {
		return content;
	}

	public int getState() {
		return state;
	}

	private static class Downloader implements Runnable {

		private HttpCallback cb;
		private InputStream inputStream;
		private String args, httpURL;
		private boolean post;
		private byte[] data;
		private HttpURLConnection connection;
		private Proxy proxy;

		public Downloader(String httpURL, HttpCallback cb) {
			this.httpURL = httpURL;
			this.cb = cb;
			this.proxy = detectProxy(httpURL);
		}

		public void setRequest(String args, boolean post) {
			this.args = args;
			this.post = post;
		}

		public void setRequest(String args, byte[] data) {
			this.args = args;
			this.data = data;
			this.post = true;
		}

		public void run() {
			String url = httpURL;
			if (!post || data != null) {
				if (args != null) {
					if (url.lastIndexOf("?") == -1)
						url += "?" + args;
					else
						url += "&" + args;
				}
			}
			System.out.println(url);
			try {
				if (proxy != null)
					connection = (HttpURLConnection) new URL(url).openConnection(proxy);
				else
					connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setRequestProperty("ContentType", "multipart/form-data");
				connection.setRequestProperty("Accept-Encoding", "identity");
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				connection.setUseCaches(false);
				connection.setDoInput(true);
				// A POST with neither args nor data is sent as a GET.
				if (post && (args != null || data != null)) {
					byte[] body = data != null ? data : args.getBytes("utf-8");
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Length", String.valueOf(body.length));
					connection.connect();
					OutputStream os = connection.getOutputStream();
					os.write(body);
					os.close();
				} else {
					connection.setRequestMethod("GET");
					connection.connect();
				}
				// Any status other than 200, or an unknown length (-1), is turned into onFail.
				int code = connection.getResponseCode();
				if (code != 200)
					throw new RuntimeException();
				int length = connection.getContentLength();
				if (length == -1)
					throw new RuntimeException();
				cb.onProgress(0, length);
				inputStream = connection.getInputStream();
				// The initial buffer is capped at 8192 bytes, however large the declared length.
				ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
				byte[] buffer = new byte[8192];
				int left = 0;
				// Reads exactly the declared length, reporting progress after each chunk; e.g.
				// 20000 bytes arrive as 8192, 8192 and 3616. An early end of stream fails the
				// download.
				while (left < length) {
					int n = inputStream.read(buffer, 0, Math.min(buffer.length, length - left));
					if (n < 0)
						throw new RuntimeException();
					out.write(buffer, 0, n);
					left += n;
					cb.onProgress(left, length);
				}
				cb.onSuccess(out.toByteArray());
			} catch (Exception e) {
				cb.onFail();
			} finally {
				// Runs on success and failure alike, so the connection is always released.
				close();
			}
		}

		public void close() {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					//ignored
				}
				inputStream = null;
			}
		}
	}

	/**
	 * Discards every callback; used by httpNotify.
	 */
	private static class EmptyCallback implements HttpCallback {

		@Override
		public void onFail() {
			//ignored
		}

		@Override
		public void onProgress(int i, int j) {
			//ignored
		}

		@Override
		public void onSuccess(byte[] content) {
			//ignored
		}
	}

	/**
	 * Rejects the server unless GlobalTrustedServer's verifyServerSign accepts the encoded leaf
	 * certificate chain[0]. Encoding and algorithm errors are logged and rethrown as
	 * CertificateException, which fails the handshake.
	 */
	private static class MyTrustManager implements X509TrustManager {
		private static final String TAG = "SdkInvoker";

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			X509Certificate serverCert = chain[0];
			try {
				if (!GlobalTrustedServer.getInstance().verifyServerSign(serverCert.getEncoded())) {
					throw new CertificateException();
				}
			} catch (CertificateEncodingException e) {
				Log.e(TAG, e.getMessage());
				throw new CertificateException(e);
			} catch (NoSuchAlgorithmException e) {
				Log.e(TAG, e.getMessage());
				throw new CertificateException(e);
			}
		}

		@Override
		public void checkClientTrusted(X509Certificate[] xcs, String str) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}
	}
}
