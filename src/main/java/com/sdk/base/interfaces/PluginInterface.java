/*
 * Base for plugins that mirror the activity lifecycle and the game's account, pay and role
 * actions. Every hook except runInThread is abstract, so a plugin must implement all of them even
 * if it ignores most. PluginManager calls each hook on every loaded plugin in load order.
 */
package com.sdk.base.interfaces;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.sdk.base.model.NPCPayInfo;
import com.sdk.base.model.NPCRoleInfo;

/**
 * A plugin that PluginManager hands every Platform action and lifecycle event to.
 */
public abstract class PluginInterface {
	public abstract void onCreate(Activity activity);

	public abstract void onResume(Activity activity);

	public abstract void onPause(Activity activity);

	public abstract void onStop(Activity activity);

	public abstract void onDestroy(Activity activity);

	public abstract void onStart(Activity activity);

	public abstract void onRestart(Activity activity);

	public abstract void onNewIntent(Activity activity, Intent intent);

	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

	public abstract void exit(Activity activity, NPCExitListener listener);

	public abstract void pay(Activity activity, NPCPayInfo payInfo, NPCPayResultListener listener);

	/**
	 * PluginManager passes its Object[] args here as obj.
	 */
	public abstract void login(Activity activity, Object obj);

	public abstract void logout(Activity activity, Object obj);

	public abstract void Initialize(Activity activity, Object[] args);

	public abstract void EnableDataTrack(Activity activity, Object[] args);

	public abstract void CreateRole(Activity activity, Object[] args);

	public abstract void Register(Activity activity, Object[] args);

	public abstract void Level_up(Activity activity, Object[] args);

	public abstract void submitGameInfo(Activity activity, int type, NPCRoleInfo roleInfo);

	public abstract void doAction(String action, Object[] args);

	/**
	 * Posts run to the activity's main looper and returns at once; run executes later on the UI
	 * thread, not on the caller's thread.
	 */
	public void runInThread(Activity activity, Runnable run) {
		new Handler(activity.getMainLooper()).post(run);
	}
}
