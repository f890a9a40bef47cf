/*
 * Receives login outcomes: an HTTP login's split result, a failure or cancel with its code, and a
 * socket login's user with the raw tokens text.
 */
package com.zenravio.sdk.listener;

import com.sdk.base.model.NPCUser;
import com.zenravio.sdk.domain.LoginErrorMsg;
import com.zenravio.sdk.domain.LogincallBack;

public interface OnLoginListener {
	void loginSuccess(LogincallBack callBack);

	void loginError(LoginErrorMsg msg);

	void onLoginSuccessSocket(NPCUser user, Object data);
}
