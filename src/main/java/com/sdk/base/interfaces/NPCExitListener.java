package com.sdk.base.interfaces;

public interface NPCExitListener {
	/** The SDK has no exit screen: the game shows its own. */
	void onNo3rdExiterProvide();

	/** The SDK's exit screen answered; 4 = quit. */
	void onHas3rdExiterProvide(int code);
}
