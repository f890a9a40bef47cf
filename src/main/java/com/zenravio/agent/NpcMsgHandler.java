package com.zenravio.agent;

/**
 * Optional second receiver of Platform's results (state, data).
 */
public interface NpcMsgHandler {
	void handle(int state, Object data);
}
