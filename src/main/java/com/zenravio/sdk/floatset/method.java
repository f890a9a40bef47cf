package com.zenravio.sdk.floatset;

/**
 * A floating window that can be shown and removed.
 */
public interface method {
	void show();

	void remove();
}
