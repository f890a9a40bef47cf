/*
 * Writes fixed editor-mode settings into script globals and then builds the GsManager, whose
 * constructor reads those globals.
 */
package editor;

import adapter.AdaApplication;
import adapter.AdaContext;
import adapter.Manager;

import common.ScriptObj;

import engine.GsManager;
import engine.ScriptSettings;

import game.GameExtend;

public class Editor {
	public static Manager initManager(AdaApplication application, AdaContext context) {
		ScriptSettings.setBol("Editor", true);
		ScriptSettings.setNum("Agent", 500);
		ScriptSettings.setNum("Channel", 1);
		ScriptSettings.setNum("Resolution", 1);
		ScriptSettings.setNum("Quality", 1);
		ScriptSettings.setNum("OS", 0);
		return new GsManager(application, context, new GameExtend());
	}
	
	public static boolean invokeFunction(String name, Object re, Object sc) {
		ScriptObj scriptObj = (ScriptObj) sc;
		// Only this one hash value is handled: it sets the result object to 1 and reports true.
		// Every other name reports false.
		switch(name.hashCode()) {
			case -1257113030:
				scriptObj.setNum(1);
				return true;
		}
		return false;
	}
}
