/*
 * Keeps a process-wide list of plugin objects loaded by class name, and each forwarding method
 * calls the same hook on every plugin in load order. initPlugins must run first; before it, or
 * after it got a null spec, every forward does nothing. Forwards run on the caller's thread, and
 * an exception from one plugin ends that loop, so later plugins miss the event.
 */
package com.sdk.plugin;

import android.app.Activity;
import android.util.Log;

import com.sdk.base.interfaces.NPCExitListener;
import com.sdk.base.interfaces.NPCPayResultListener;
import com.sdk.base.interfaces.PluginInterface;
import com.sdk.base.model.NPCPayInfo;
import com.sdk.base.model.NPCRoleInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the plugins named in the sdk_plugin resource (class names separated by commas; a name
 * without a package is taken in com.sdk.plugin) and hands each of them every event.
 */
public class PluginManager {
	private static PluginManager instance;
	/**
	 * Package-visible and kept in load order; a name repeated in the spec gives separate instances
	 * that each get every event.
	 */
	final List<PluginInterface> plugins = new ArrayList<PluginInterface>();

	/**
	 * Created lazily under the class lock.
	 */
	public static synchronized PluginManager getInstance() {
		if (instance == null) {
			instance = new PluginManager();
		}
		return instance;
	}

	/**
	 * Each call replaces the whole list. Example: "Foo, com.x.Bar,," loads com.sdk.plugin.Foo and
	 * com.x.Bar; empty names are skipped.
	 */
	public void initPlugins(String spec) {
		plugins.clear();
		if (spec == null) {
			return;
		}
		for (String name : spec.split(",")) {
			name = name.trim();
			if (name.length() == 0) {
				continue;
			}
			// Only a name with no dot gets the package prefix.
			if (name.indexOf('.') < 0) {
				name = "com.sdk.plugin." + name;
			}
			try {
				// Needs a public no-arg constructor; a missing class, a class of the wrong type
				// (ClassCastException) or a failing constructor is logged and skipped, so the
				// other plugins still load.
				plugins.add((PluginInterface) Class.forName(name).newInstance());
			} catch (Exception e) {
				Log.e("SdkInvoker", "plugin " + name + ": " + e);
			}
		}
	}

	public void onCreate(Activity a) {
		for (PluginInterface p : plugins) p.onCreate(a);
	}

	public void onPause(Activity a) {
		for (PluginInterface p : plugins) p.onPause(a);
	}

	public void onResume(Activity a) {
		for (PluginInterface p : plugins) p.onResume(a);
	}

	public void onStop(Activity a) {
		for (PluginInterface p : plugins) p.onStop(a);
	}

	public void onStart(Activity a) {
		for (PluginInterface p : plugins) p.onStart(a);
	}

	public void onDestroy(Activity a) {
		for (PluginInterface p : plugins) p.onDestroy(a);
	}

	public void doAction(String action, Object[] args) {
		for (PluginInterface p : plugins) p.doAction(action, args);
	}

	public void Initialize(Activity a, Object[] args) {
		for (PluginInterface p : plugins) p.Initialize(a, args);
	}

	public void exit(Activity a, NPCExitListener l) {
		for (PluginInterface p : plugins) p.exit(a, l);
	}

	public void CreateRole(Activity a, Object[] args) {
		for (PluginInterface p : plugins) p.CreateRole(a, args);
	}

	public void Register(Activity a, Object[] args) {
		for (PluginInterface p : plugins) p.Register(a, args);
	}

	public void Level_up(Activity a, Object[] args) {
		for (PluginInterface p : plugins) p.Level_up(a, args);
	}

	/**
	 * The Object[] reaches each plugin as PluginInterface.login's Object argument.
	 */
	public void login(Activity a, Object[] args) {
		for (PluginInterface p : plugins) p.login(a, args);
	}

	public void logout(Activity a, Object[] args) {
		for (PluginInterface p : plugins) p.logout(a, args);
	}

	public void pay(Activity a, NPCPayInfo info, NPCPayResultListener l) {
		for (PluginInterface p : plugins) p.pay(a, info, l);
	}

	public void submitGameInfo(Activity a, int type, NPCRoleInfo role) {
		for (PluginInterface p : plugins) p.submitGameInfo(a, type, role);
	}

	public void EnableDataTrack(Activity a, Object[] args) {
		for (PluginInterface p : plugins) p.EnableDataTrack(a, args);
	}
}
