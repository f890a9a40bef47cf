package platform.common;

import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import com.zenravio.utils.GlobalTrustedServer;

/**
 * Accepts the hosts set by SetTrustDomain (a host or any of its subdomains); with no list set, accepts all.
 */
public class MyHostNameVerifyier implements HostnameVerifier {

	@Override
	public boolean verify(String hostname, SSLSession session) {
		Map<String, String> domains = GlobalTrustedServer.getInstance().doMainMap;
		if (domains == null) {
			return true;
		}
		for (String d : domains.keySet()) {
			if (hostname.equalsIgnoreCase(d) || hostname.toLowerCase().endsWith("." + d.toLowerCase())) {
				return true;
			}
		}
		return false;
	}
}
