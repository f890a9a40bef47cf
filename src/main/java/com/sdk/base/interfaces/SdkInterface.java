package com.sdk.base.interfaces;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.sdk.PackInitializeConfig;
import com.sdk.base.model.NPCPayInfo;
import com.sdk.base.model.NPCRoleInfo;

import platform.Platform;

/**
 * A login/pay SDK as Platform drives it. Platform hands every action to doAction, then to
 * doAction_cover, which stops Platform's own handling by returning true.
 */
public abstract class SdkInterface {
	public Platform platform;
	public Activity activity;
	public NPCUserListener userListener;

	/**
	 * True selects the house SDK (NPC_impl): the agent is one of the house agents (500 and up).
	 * Lower agents are third-party channels, served by Agent_impl.
	 */
	public static boolean checkSdkConfig(Activity activity, String agent, String channel) {
		try {
			return Integer.parseInt(agent.trim()) >= 500;
		} catch (Exception e) {
			return false;
		}
	}

	public void appAttachBaseContext(Activity activity) {
		this.activity = activity;
	}

	public void appOnCreate(Platform platform) {
		this.platform = platform;
		if (activity == null) {
			activity = platform.activity;
		}
	}

	public void setUserListener(NPCUserListener listener) {
		this.userListener = listener;
	}

	public String[] getGlobalVarStr(PackInitializeConfig config, String agent, String channel) {
		return config.toArray();
	}

	public void doAction(String action, Object[] args) {
	}

	public boolean doAction_cover(String action, Object[] args) {
		return false;
	}

	public abstract void Initialize(boolean develop, boolean debug, NPCInitSDKListener listener);

	public void reInitialize() {
	}

	public abstract void login();

	public abstract void logout();

	public abstract void pay(NPCPayInfo payInfo, NPCPayResultListener listener);

	public abstract void exit(NPCExitListener listener);

	public void loginCAReply(String reply) {
	}

	public void doAntiAddictionQuery(NPCAntiAddictionQueryListerner listener) {
	}

	public void submitGameInfo(int type, NPCRoleInfo roleInfo) {
	}

	public void onCreateRole(NPCRoleInfo roleInfo) {
	}

	public void onRegister(NPCRoleInfo roleInfo) {
	}

	public void onLevelUP(NPCRoleInfo roleInfo) {
	}

	public void enterUserCenter() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onNewIntent(Intent intent) {
	}

	public void onCreate() {
	}

	public void onStart() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	/** Runs on the main looper. */
	public void runInThread(Runnable run) {
		new Handler(activity.getMainLooper()).post(run);
	}

	/** Runs on a new thread. */
	public void runInSysThread(Runnable run) {
		new Thread(run).start();
	}
}
