/*
 * Turns Throwables into Record rows, saves them in CrashDB, logs each through LogUtil and triggers
 * CrashReporterApi.upload. The uncaught path saves and uploads on the crashing thread before
 * handing on. The handled path stores first and then uploads on a new thread.
 */
package npc.sdk.crasher;

import android.content.Context;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;

import npc.sdk.crasher.db.CrashDB;
import npc.sdk.crasher.db.Record;

/**
 * Stores uncaught exceptions (tag 10) and reported, handled ones (tag 11) in the crash store and
 * uploads them; an uncaught one then goes on to the handler that was installed before.
 */
public class CrashExceptionHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Per-thread flag that stops reportException from recursing when storing or logging a report
	 * itself reports an exception.
	 */
	private static final ThreadLocal<Boolean> reporting = new ThreadLocal<Boolean>();
	private final Thread.UncaughtExceptionHandler previous;

	CrashExceptionHandler(Thread.UncaughtExceptionHandler previous) {
		this.previous = previous;
	}

	public static void install() {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Install is skipped when a CrashExceptionHandler is already the default, so repeated
		// install calls don't chain copies of it.
		if (!(current instanceof CrashExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CrashExceptionHandler(current));
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			Context ctx = GlobalValue.getInstance().context;
			Record r = record(ctx, "10", ex);
			new CrashDB(ctx).storeSubmit(r);
			LogUtil.logRecord(ctx, 0, 10, r.h(), r.l(), r);
			CrashReporterApi.upload();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}

	/** Stores a handled exception and uploads it on a worker thread. */
	public static void reportException(Throwable ex) {
		final Context ctx = GlobalValue.getInstance().context;
		// With no context set yet, or during a nested report on this thread, the exception is only
		// printed.
		if (ctx == null || Boolean.TRUE.equals(reporting.get())) {
			ex.printStackTrace();
			return;
		}
		reporting.set(true);
		try {
			Record r = record(ctx, "11", ex);
			new CrashDB(ctx).storeException(r);
			LogUtil.logRecord(ctx, 0, 11, r.h(), r.l(), r);
		} finally {
			// Reset in finally, so a store that throws does not block later reports on this
			// thread.
			reporting.set(false);
		}
		// The upload runs off the caller's thread, while uncaughtException uploads inline before
		// passing the crash on.
		new Thread(new Runnable() {
			public void run() {
				CrashReporterApi.upload();
			}
		}).start();
	}

	/**
	 * Sets every column except the id, the counts and ct: msg holds ex.toString(), et holds the
	 * class name and log holds the full stack trace, the fields that LogUtil later receives
	 * through h() and l().
	 */
	static Record record(Context ctx, String tag, Throwable ex) {
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		Record r = new Record();
		r.setB("0");
		r.setTime("" + System.currentTimeMillis());
		r.setTAG(tag);
		r.setAppInfo(ctx.getPackageName());
		r.setPro(ctx.getApplicationInfo().processName);
		r.setDeviceStatu(Build.MODEL);
		r.g(Build.VERSION.RELEASE);
		r.h(String.valueOf(ex));
		r.setJ("");
		r.setK(CrashUtil.activityName(ctx));
		r.setL(ex.getClass().getName());
		r.setM(sw.toString());
		r.setN(GlobalValue.getInstance().channel);
		r.n("" + Runtime.getRuntime().availableProcessors());
		r.setS("");
		return r;
	}
}
