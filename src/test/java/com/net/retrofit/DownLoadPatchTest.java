/*
 * Downloads a 10,000-byte patch from the test server's patch directory into a fresh folder and
 * checks the order of the listener's events. It then asks for a file that does not exist and
 * expects only a failure.
 */
package com.net.retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import platform.PlatformTestBase;

/** A patch fetched from the stand-in's patch host. */
public class DownLoadPatchTest extends PlatformTestBase {

	private final List<String> events = new CopyOnWriteArrayList<String>();
	private final DownloadListener listener = new DownloadListener() {
		public void onStart() {
			events.add("start");
		}

		public void onFinish(String path) {
			events.add("finish " + path);
		}

		public void onProgress(long done, long total) {
			events.add("progress " + done + "/" + total);
		}

		public void onFailure() {
			events.add("failure");
		}
	};

	/**
	 * Polls for up to about 10 s (1000 rounds of 10 ms), running idle() each round, until the last
	 * event is a finish or a failure has arrived. On timeout it just returns, and the assertions
	 * that follow fail.
	 */
	private void waitEnd() throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			idle();
			if (!events.isEmpty() && (events.get(events.size() - 1).startsWith("finish") || events.contains("failure"))) {
				return;
			}
			Thread.sleep(10);
		}
	}

	@Test
	public void aPatchIsDownloadedWithProgressAndAMissingOneFails() throws Exception {
		byte[] data = new byte[10000];
		data[9999] = 7;
		new File(server.patchDir, "v2").mkdirs();
		Files.write(new File(server.patchDir, "v2/p.zip").toPath(), data);
		// nanoTime makes the folder new on each run, so no p.zip left by an earlier run can pass
		// the length check.
		File dir = new File(activity.getFilesDir(), "patch" + System.nanoTime());
		DownLoadPatch patch = new DownLoadPatch(server.httpBase() + "/patch/");
		patch.downloadFile("v2/p.zip", dir.getPath(), listener);
		waitEnd();
		assertEquals("start", events.get(0));
		// The last progress event before finish must report all 10000 of 10000 bytes.
		assertEquals("progress 10000/10000", events.get(events.size() - 2));
		assertTrue(events.get(events.size() - 1).startsWith("finish"));
		assertEquals(10000, new File(dir, "p.zip").length());

		events.clear();
		patch.downloadFile("v2/none.zip", dir.getPath(), listener);
		waitEnd();
		// events was cleared, so failure must be the first event; no start comes before it.
		assertEquals("failure", events.get(0));
		assertFalse(new File(dir, "none.zip").exists());
	}
}
