/*
 * Drives the crash reporter that the Platform fixture starts through one uncaught exception and
 * through caught ones, then checks rows in CrashDB and the bodies the test server receives at
 * /crash. Uploads run on other threads, so the tests poll. awaitUploads waits while any other
 * thread has a CrashReporterApi frame on its stack, and the second test re-reads the database
 * until its row's p() is nonzero.
 */
package npc.sdk.crasher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import npc.sdk.crasher.db.CrashDB;
import npc.sdk.crasher.db.Record;

import org.json.JSONArray;
import org.junit.Test;

import platform.PlatformTestBase;

/** Crash reporting as Platform starts it (ListenCrash in its constructor). */
public class CrashReportTest extends PlatformTestBase {

	private List<String> uploads() {
		// The server keeps bodies per path, and a path that was never posted to has no list, hence
		// the empty fallback.
		List<String> got = server.received.get("/crash");
		return got == null ? java.util.Collections.<String>emptyList() : got;
	}

	@Test
	public void anUncaughtExceptionIsStoredUploadedAndThenRemoved() throws Exception {
		// Earlier uploads may already be recorded, so only the growth from this count is checked.
		int before = uploads().size();
		Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(h instanceof CrashExceptionHandler);
		h.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		assertEquals(before + 1, uploads().size());
		String body = uploads().get(before);
		// The body is form encoded: everything after data= is URL-decoded into a JSON array of
		// records.
		JSONArray data = new JSONArray(java.net.URLDecoder.decode(body.substring(body.indexOf("data=") + 5), "UTF-8"));
		assertEquals("10", data.getJSONObject(0).getString("tag"));
		assertTrue(data.getJSONObject(0).getString("msg").contains("boom"));
		// A stored crash row is deleted once its upload succeeds.
		assertEquals(0, new CrashDB(activity).getAll().size());
	}

	/** Waits until no upload started by an earlier ListenCrash is still running. */
	private static void awaitUploads() throws InterruptedException {
		// At most 1000 rounds of 10 ms, so the wait is capped at about ten seconds.
		for (int i = 0; i < 1000 && uploading(); i++) {
			Thread.sleep(10);
		}
	}

	private static boolean uploading() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) {
				// The thread doing the checking is skipped.
				if (t != Thread.currentThread() && e.getClassName().startsWith(CrashReporterApi.class.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void aCaughtExceptionStaysCountedWhileTheCollectorRefusesIt() throws Exception {
		// Pointing the collector at a path the server does not serve makes uploads fail. The wait
		// then lets uploads from the fixture's own ListenCrash finish first.
		platform.doAction("ListenCrash", new Object[] { "1", "20-2", server.httpBase() + "/nowhere", "false" });
		awaitUploads();
		CrashExceptionHandler.reportException(new RuntimeException("caught"));
		// The same exception reported twice still leaves a single row, as asserted below.
		CrashExceptionHandler.reportException(new RuntimeException("caught"));
		List<Record> rows = new CrashDB(activity).getAll();
		for (int i = 0; i < 500 && (rows.isEmpty() || rows.get(0).p() == 0); i++) {
			Thread.sleep(10);
			rows = new CrashDB(activity).getAll();
		}
		assertEquals(1, rows.size());
		assertEquals("11", rows.get(0).getTAG());
		assertTrue(rows.get(0).p() >= 1);
		// Pointing back at /crash lets a direct upload succeed and empty the table.
		platform.doAction("ListenCrash", new Object[] { "1", "20-2", server.httpBase() + "/crash", "false" });
		assertTrue(CrashReporterApi.upload());
		assertEquals(0, new CrashDB(activity).getAll().size());
	}
}
