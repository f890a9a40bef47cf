/*
 * Typed access to script globals held by GsVM. Setters wrap the value and store it by name;
 * getters unwrap it with a default when the global is missing. refreshCache copies frequently read
 * globals into public static fields, which stay stale until it runs again. Also holds a palette of
 * 100 colors.
 */
package engine;

import common.Color2;
import common.ScriptObj;

public final class ScriptSettings {

	public static int realScreenW;
	public static int realScreenH;
	public static String resourceUrl;
	public static boolean debug;
	public static int framesPerSecond;
	public static int os;
	public static int frameTick;
	/**
	 * Slot 0 starts black, 1 white and the rest 0, and every slot is filled. An index outside
	 * 0..99 throws ArrayIndexOutOfBoundsException before the null check.
	 */
	private static Color2[] colors = new Color2[100];
	private static ScriptObj settingsObj;

	static {
		colors[0] = new Color2(0);
		colors[1] = new Color2(0xFFFFFF);
		for (int i = 2; i < colors.length; i++) {
			colors[i] = new Color2(0);
		}
		settingsObj = new ScriptObj();
	}

	public static Color2 getColor(int index) {
		if (colors[index] == null) {
			throw new ShaderException("Invalid color index " + index);
		}
		return colors[index];
	}

	public static void refreshCache() {
		realScreenW = getNum("RealScreenW");
		realScreenH = getNum("RealScreenH");
		resourceUrl = getStr("ResourceURL");
		debug = getBol("Debug");
		framesPerSecond = getNum("FramesPerSecond");
		os = getNum("OS");
		frameTick = GsManager.getFrameTick();
	}

	public static void setColor(int index, int value) {
		if (colors[index] == null) {
			throw new ShaderException("Invalid color index " + index);
		}
		colors[index].setArgb(value);
	}

	public static void setNum(String name, int value) {
		// One shared settingsObj carries every number, string and boolean into GsVM.setGlobal;
		// setObj passes the caller's object instead.
		ScriptSettings.settingsObj.setNum(value);
		GsVM.setGlobal(name, ScriptSettings.settingsObj);
	}

	public static void setObj(String name, ScriptObj value) {
		GsVM.setGlobal(name, value);
	}

	public static void setStr(String name, String value) {
		ScriptSettings.settingsObj.setStr(value);
		GsVM.setGlobal(name, ScriptSettings.settingsObj);
	}

	public static void setBol(String name, boolean value) {
		ScriptSettings.settingsObj.setBol(value);
		GsVM.setGlobal(name, ScriptSettings.settingsObj);
	}

	public static boolean getBol(String name) {
		ScriptObj result = GsVM.getGlobal(name);
		if (result != null) {
			return result.getBol();
		}
		return false;
	}

	/**
	 * Missing globals read as 0 here, false in getBol and null in getStr and getObj.
	 */
	public static int getNum(String name) {
		ScriptObj result = GsVM.getGlobal(name);
		if (result != null) {
			return result.getNum();
		}
		return 0;
	}

	public static String getStr(String name) {
		ScriptObj result = GsVM.getGlobal(name);
		if (result != null) {
			return result.getStr();
		}
		return null;
	}

	public static ScriptObj getObj(String name) {
		return GsVM.getGlobal(name);
	}

}
