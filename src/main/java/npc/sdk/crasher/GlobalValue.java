package npc.sdk.crasher;

import android.content.Context;

/**
 * The crash reporter's settings: app key, channel, console output (c), context and user info.
 */
public class GlobalValue {
	private static final GlobalValue instance = new GlobalValue();

	public String appkey;
	public String channel;
	public boolean c = false;
	public Context context;
	public String userinfo = "";

	public static GlobalValue getInstance() {
		return instance;
	}
}
