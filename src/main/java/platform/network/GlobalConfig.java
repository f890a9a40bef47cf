/*
 * Holds process-wide server, channel and login settings as mutable static fields.
 */
package platform.network;

public class GlobalConfig {
	/** Account server address used when InitializeSocket passes none. */
	public static String serverHost = "127.0.0.1";
	public static int serverPort = 9100;

	public static String natvieAgent;
	public static String natvieChannel;
	public static String agent;
	public static String channel;
	public static boolean needExitConfirm = false;
	public static boolean enableNpcPay = false;
	public static int loginConfig = 0;
	public static String SDK_ENTRY = "";

	/**
	 * Resets only needExitConfirm and SDK_ENTRY; the host, port, channels and other flags keep
	 * their current values.
	 */
	public static void init() {
		needExitConfirm = false;
		SDK_ENTRY = "";
	}
}
