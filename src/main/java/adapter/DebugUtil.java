package adapter;

import java.util.HashSet;

/**
 * Script debugger hooks. While Debug is set, every instruction passes checkPause; a VM that
 * reaches a breakpoint waits there, with its call stack and variables readable, until resume.
 */
public final class DebugUtil {
	public static boolean Debug;

	private static final HashSet<String> breakpoints = new HashSet<>();
	private static DebugUtilVM pausedVm;

	public interface DebugUtilVM {
		DuFi[] getDUCallStack();

		DuVi getDUVariable(int index);
	}

	public static synchronized void setBreakpoint(String script, String func, int pc, boolean set) {
		String line = getScriptLine(script, func, pc);
		if (set)
			breakpoints.add(line);
		else
			breakpoints.remove(line);
	}

	public static synchronized void checkPause(DebugUtilVM vm, String script, String func, int pc, int op) {
		if (!breakpoints.contains(getScriptLine(script, func, pc)))
			return;
		pausedVm = vm;
		DebugUtil.class.notifyAll();
		while (pausedVm == vm) {
			try {
				DebugUtil.class.wait();
			} catch (InterruptedException e) {
				pausedVm = null;
			}
		}
	}

	/**
	 * The VM stopped at a breakpoint, or null.
	 */
	public static synchronized DebugUtilVM getPaused() {
		return pausedVm;
	}

	public static synchronized void resume() {
		pausedVm = null;
		DebugUtil.class.notifyAll();
	}

	/**
	 * Compiled scripts carry no source lines, so a place is named by script, function and pc.
	 */
	public static String getScriptLine(String script, String func, int pc) {
		return script + ":" + func + ":" + pc;
	}
}
