/*
 * Static helpers that send HTTP requests and return the response body as a String, logging checked
 * I/O failures instead of throwing them. The two form-POST methods, when the connection is HTTPS
 * and getSLLContext returns a context, install its socket factory and MyHostNameVerifyier. That
 * context's trust manager accepts a server only when GlobalTrustedServer.verifyServerSign approves
 * the encoded leaf certificate. reportJson posts JSON without that SSL setup, and sendGet issues a
 * GET with fixed headers and timeouts. stringFrom and bytesFrom drain and close the response
 * streams used by post3 and reportJson.
 */
package com.zenravio.sdk.caui;

import android.util.Log;

import com.zenravio.sdk.utils.LogUtil;
import com.zenravio.utils.GlobalTrustedServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import platform.common.MyHostNameVerifyier;

public class HttpsHandler {

	private static final String TAG = "SdkInvoker";

	/**
	 * Form-POSTs params and returns the body for HTTP 200, the error-stream body for any other
	 * status, or "" when there is no error body, the URL is malformed or I/O fails. The timeout,
	 * in milliseconds, applies to both connect and read. A null params throws NullPointerException
	 * before the try block.
	 */
	public static String post3(String urlString, String params, int timeout) {

		// Encoded once with the platform default charset, so the Content-Length header below
		// matches the bytes actually written.
		byte[] data = params.getBytes();
		String message = "";
		try {
			URL url = new URL(urlString);

			HttpURLConnection conn = (HttpURLConnection) url
					.openConnection();

			conn.setRequestMethod("POST");
			// Only HTTPS connections get the custom socket factory; if getSLLContext returned
			// null, the platform defaults stay in place.
			if (conn instanceof HttpsURLConnection) {
				SSLContext sllContext = getSLLContext();
				if (sllContext != null) {
					SSLSocketFactory socketFactory = sllContext
							.getSocketFactory();
					((HttpsURLConnection) conn)
							.setSSLSocketFactory(socketFactory);
					((HttpsURLConnection) conn)
							.setHostnameVerifier(new MyHostNameVerifyier());
				}
			}
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Length", String.valueOf(data.length));
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

			conn.connect();
			// The body must be written and its stream closed before getResponseCode, which waits
			// for the server's reply.
			OutputStream outputStream = conn.getOutputStream();
			outputStream.write(data);
			outputStream.close();

			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream inptStream = conn.getInputStream();
				message = stringFrom(inptStream);
				LogUtil.debug(TAG, "HTTP result : " + message);
			} else {
				LogUtil.debug(TAG, "HTTP result code : " + responseCode);
				// The error stream can be null when the server sent no body, and then message
				// stays "".
				InputStream errStream = conn.getErrorStream();
				if (errStream != null) {
					message = stringFrom(errStream);
				}
			}
			conn.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			LogUtil.debug(TAG, "e an error occured, because " + e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			LogUtil.debug(TAG, "ioe an error occured, because " + e.toString());
		}
		return message;
	}

	/**
	 * 使用HttpURLConnection发送post请求
	 * 
	 * @param urlString
	 * @param post
	 * @param timeout
	 * @return
	 */
	public static String post(String urlString, String post, int timeout) {

		// Unlike post3, this returns null on any failure and reads the body as UTF-8 line by line.
		// It never reads the error stream: an error status makes getInputStream throw, and that
		// exception is rethrown and caught below, so the result stays null.
		byte[] data = post.getBytes();
		String message = null;

		try {
			URL url = new URL(urlString);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			if (conn instanceof HttpsURLConnection) {
				SSLContext sllContext = getSLLContext();
				if (sllContext != null) {
					SSLSocketFactory socketFactory = sllContext
							.getSocketFactory();
					((HttpsURLConnection) conn)
							.setSSLSocketFactory(socketFactory);
					((HttpsURLConnection) conn)
							.setHostnameVerifier(new MyHostNameVerifyier());
				}
			}
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Length",
					String.valueOf(data.length));
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");

			conn.connect();
			OutputStream outputStream = conn.getOutputStream();
			outputStream.write(data);
			outputStream.close();
			StringBuilder sbResult = new StringBuilder();
			InputStreamReader isw = null;
			try {
				isw = new InputStreamReader(conn.getInputStream(), "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
			if (isw != null) {
				BufferedReader br = new BufferedReader(isw);
				String line;
				// readLine drops line breaks, so a multi-line body comes back joined, e.g. "a\nb"
				// yields "ab".
				while ((line = br.readLine()) != null) {

					sbResult.append(line);
				}
				br.close();
			}
			message = sbResult.toString();
			conn.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			LogUtil.debug(TAG, "e an error occured, because " + e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.debug(TAG, "ioe an error occured, because " + e.toString());
		}
		return message;
	}
	
	/**
	 * GETs url and returns the body decoded as UTF-8 with line breaks removed. On any exception it
	 * logs and returns whatever had been read so far, or "" if nothing was read. The connect
	 * timeout is 20 s and the read timeout is 10 s.
	 */
	public static String sendGet(String url, String param) {
		String result = "";
		BufferedReader in = null;
		try {
			String urlNameString = url;
			if (param != null) {
				// param is appended verbatim, so it must already be URL-encoded; e.g. "a=1" gives
				// url + "?a=1".
				urlNameString = url + "?" + param;
			}
			LogUtil.info(TAG, urlNameString);
			URL realUrl = new URL(urlNameString);
			// 打开和URL之间的连接
			URLConnection connection = realUrl.openConnection();
			// 设置通用的请求属性
			connection.setRequestProperty("accept", "*/*");
			connection.setRequestProperty("connection", "Keep-Alive");
			connection.setRequestProperty("user-agent",
					"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(10000);
			connection.setRequestProperty("Content-type", "application/xml");
			// 建立实际的连接
			connection.connect();
			// 获取所有响应头字段
			connection.getHeaderFields();
			
			// 定义 BufferedReader输入流来读取URL的响应
			in = new BufferedReader(new InputStreamReader(
					connection.getInputStream(),"utf-8"));
			String line;
			while ((line = in.readLine()) != null) {
				result += line;
			}
		} catch (Exception e) {
			LogUtil.error(TAG, e.getMessage());
			e.printStackTrace();
		} finally {
			// Closing the reader also closes the connection's input stream; a failure here is only
			// logged and does not change the result.
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception ex) {
				LogUtil.error(TAG, ex.getMessage());
				ex.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 获取SSLContext
	 * 
	 * @return
	 */
	public static SSLContext getSLLContext() {
		// Exceptions are printed and swallowed; if SSLContext.getInstance itself fails, the method
		// returns null.
		SSLContext sslContext = null;
		try {
			sslContext = SSLContext.getInstance("SSL");
			// A null key-manager array means no client certificate is offered, and the single
			// trust manager below replaces the platform's default chain validation.
			sslContext.init(null, new TrustManager[] { new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {

				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain,
						String authType) throws CertificateException {
					// Only the leaf certificate chain[0] is checked. Its DER encoding goes to
					// GlobalTrustedServer.verifyServerSign, and a false result or an encoding or
					// algorithm error becomes a CertificateException, which aborts the handshake.
					X509Certificate certificate = chain[0];
					try {
						byte[] certEncoded = certificate.getEncoded();
						if (!GlobalTrustedServer.getInstance()
								.verifyServerSign(certEncoded)) {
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
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[] {};
				}
			} }, new SecureRandom());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sslContext;
	}

	/**
	 * 使用json的另一种方式
	 * 
	 * @param urlString
	 * @param params
	 * @param timeout
	 * @return
	 */
	public static String reportJson(String urlString, String params, int timeout){
		// Same request and response flow as post3, but with JSON Content-Type and Accept headers
		// and no custom socket factory, so HTTPS uses HttpsURLConnection's default trust checks.
		// The full request body goes to the debug log.
		LogUtil.debug(TAG,"HttpHandler post : " + urlString+ " and post data is : "+params);
		byte[] data = params.getBytes();
		String message = "";
		try {
			URL url = new URL(urlString);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Length", String.valueOf(data.length));
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Accept","application/json");
			
			conn.connect();
			OutputStream outputStream = conn.getOutputStream();
			outputStream.write(data);
			outputStream.close();

			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream inptStream = conn.getInputStream();
				message = stringFrom(inptStream);
				LogUtil.debug(TAG,"HTTP result : " +message);
			} else {
				// As in post3, a non-200 status returns the error-stream body, or "" when there is
				// none.
				InputStream errStream = conn.getErrorStream();
				if (errStream != null) {
					message = stringFrom(errStream);
				}
				LogUtil.debug(TAG,"HTTP result code : " +responseCode);
			}
			conn.disconnect();
		} catch (MalformedURLException e) {
			LogUtil.debug(TAG,"an error occured, because " +e.toString());
		} catch (IOException e) {
			LogUtil.debug(TAG,"an error occured, because " +e.toString());
		}
		return message;
	}

	/**
	 * Decodes with the platform default charset rather than UTF-8, and the finally block closes
	 * the stream even when reading fails.
	 */
	private static String stringFrom(InputStream stream) throws IOException {
		try {
			return new String(bytesFrom(stream));
		} finally {
			stream.close();
		}
	}

	/**
	 * Reads at most 1024 bytes per call until read returns -1; e.g. a 2500-byte body filled
	 * greedily takes reads of 1024, 1024 and 452. The caller owns the stream and must close it.
	 */
	private static byte[] bytesFrom(InputStream stream) throws IOException {
		byte[] buffer = new byte[1024];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int readCount = 0;
		while ((readCount = stream.read(buffer)) != -1) {
			baos.write(buffer, 0, readCount);
		}
		baos.close();
		return baos.toByteArray();
	}


}
