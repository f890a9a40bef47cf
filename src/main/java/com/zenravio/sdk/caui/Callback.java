/*
 * Generic SDK callback: an operation name with its parameters.
 */
package com.zenravio.sdk.caui;

public interface Callback {
	void operate(String what, Object[] params);
}
