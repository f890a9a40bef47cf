/*
 * Receives the result code of SdkInterface.doAntiAddictionQuery, the anti-addiction query.
 */
package com.sdk.base.interfaces;

public interface NPCAntiAddictionQueryListerner {
	void onAntiAddictionQuery(int errorcode);
}
