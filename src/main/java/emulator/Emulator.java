/*
 * Application adapter that stores display and agent settings into script globals, builds a
 * GsManager that reads them, and answers one script function by name hash.
 */
package emulator;

import adapter.AdaApplicationImp;
import adapter.AdaContext;
import adapter.Manager;

import common.ScriptObj;

import engine.GsManager;
import engine.ScriptSettings;

import game.GameExtend;

public class Emulator extends AdaApplicationImp {
	@Override
	public Manager initManager(AdaContext context) {
		ScriptSettings.setNum("Resolution", 1);
		ScriptSettings.setNum("Quality", 1);
		ScriptSettings.setNum("OS", 0);
		return new GsManager(this, context, new GameExtend());
	}
	
	@Override
	public void initMoudle() {
		ScriptSettings.setNum("Agent", 500);
		ScriptSettings.setNum("Channel", 1);
	}
	
	@Override
	public boolean noPause() {
		// GsManager checks this on hide and show. True makes it mute and unmute music instead of
		// pausing and resuming it.
		return true;
	}
	
	@Override
	public boolean invokeFunction(String name, Object re, Object sc) {
		ScriptObj scriptObj = (ScriptObj) sc;
		switch(name.hashCode()) {
			case -1257113030:
				scriptObj.setNum(1);
				return true;
		}
		return false;
	}
}
