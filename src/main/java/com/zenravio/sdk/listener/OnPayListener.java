/*
 * Told once for each listener when the pay screen closes, with its result code in
 * PaycallBack.code.
 */
package com.zenravio.sdk.listener;

import com.zenravio.sdk.domain.PaycallBack;

public interface OnPayListener {
	void PayEnd(PaycallBack callBack);
}
