package common;

import engine.GsVM;

/**
 * The game's own script functions, asked before the host application's.
 */
public interface Extend {
	boolean invokeFunction(GsVM vm, String name, ScriptObj[] args, ScriptObj ret);

	void restart();

	void destroy();
}
