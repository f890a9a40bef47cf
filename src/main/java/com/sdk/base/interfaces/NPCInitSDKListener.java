/*
 * Told when an SDK finishes starting up; NPC_impl always passes 0.
 */
package com.sdk.base.interfaces;

public interface NPCInitSDKListener {
	void onInitFinish(int code, String msg);
}
