package npc.sdk.crasher.conf;

/**
 * Where crash reports are posted.
 */
public class NetConfig {
	private static String url;

	public static void setProtocol(String host) {
		url = host;
	}

	public static String getUrl() {
		return url;
	}
}
