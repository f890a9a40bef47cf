/*
 * Receives login, socket login, login failure and logout results from an SDK such as NPC_impl.
 */
package com.sdk.base.interfaces;

import com.sdk.base.model.NPCUser;

public interface NPCUserListener {
	void onLogout(Object data);

	void onLoginSuccess(NPCUser user, Object data);

	void onLoginSuccessSocket(NPCUser user, Object data);

	void onLoginFailed(String msg, Object data);
}
