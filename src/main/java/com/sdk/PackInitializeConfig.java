package com.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the {"InitializeConfig", key, type, value, ...} action that sets the game's global
 * variables (type Boolean, Number or String).
 */
public class PackInitializeConfig {
	public static final String ACTION = "InitializeConfig";
	private final List<String> args = new ArrayList<String>();

	public void setExtractPlugin() {
		addGlobalVar("ExtractPlugin", "Boolean", "true");
	}

	public void addGlobalVar(String key, String type, String value) {
		args.add(key);
		args.add(type);
		args.add(value);
	}

	public PackInitializeConfig setAgent(String agent) {
		addGlobalVar("Agent", "Number", agent);
		return this;
	}

	public PackInitializeConfig setChannel(String channel) {
		addGlobalVar("Channel", "Number", channel);
		return this;
	}

	/** Takes key, type, value triples; a leading "InitializeConfig" (another toArray()) is skipped. */
	public void addArgsFromArray(String[] array) {
		if (array == null) {
			return;
		}
		int start = array.length > 0 && ACTION.equals(array[0]) ? 1 : 0;
		for (int i = start; i + 2 < array.length; i += 3) {
			addGlobalVar(array[i].trim(), array[i + 1].trim(), array[i + 2].trim());
		}
	}

	public String[] toArray() {
		String[] arr = new String[args.size() + 1];
		arr[0] = ACTION;
		for (int i = 0; i < args.size(); i++) {
			arr[i + 1] = args.get(i);
		}
		return arr;
	}
}
