/*
 * Apache HttpClient SSL socket factory whose sockets come from its own SSLContext, where the
 * server certificate is accepted only if GlobalTrustedServer.verifyServerSign approves the leaf
 * certificate's encoded bytes. The truststore argument only reaches the superclass, because both
 * createSocket overrides use sslContext instead.
 */
package platform.common;

import android.util.Log;

import com.zenravio.utils.GlobalTrustedServer;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class EasySSLSocketFactory extends SSLSocketFactory {
	private static final String TAG = "SdkInvoker";

	/**
	 * This field initializer runs before the constructor body; a NoSuchAlgorithmException it
	 * raises is covered by the constructor's throws clause.
	 */
	SSLContext sslContext = SSLContext.getInstance("SSL");

	public EasySSLSocketFactory(KeyStore truststore)
			throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException {
		super(truststore);
		// 实现一个信任管理器
		X509TrustManager tm = new X509TrustManager() {
			// 检查客户端证书
			public void checkClientTrusted(X509Certificate[] chain,
					String authType) throws CertificateException {
			}

			// 检查服务器端证书
			public void checkServerTrusted(X509Certificate[] chain,
					String authType) throws CertificateException {
				// 判断服务器端证书
				X509Certificate cert = chain[0];
				// Only chain[0] is examined. A false verdict, an encoding failure or a missing
				// algorithm each become CertificateException, which makes the handshake fail.
				try {
					if (!GlobalTrustedServer.getInstance().verifyServerSign(
							cert.getEncoded())) {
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

			// 获得所有的可信任的根证书颁发机构
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}
		};
		// Null key managers mean no client certificate is offered, and a null SecureRandom means
		// the default source is used.
		sslContext.init(null, new TrustManager[] { tm }, null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException, UnknownHostException {
		return sslContext.getSocketFactory().createSocket(socket, host, port,
				autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}
}
