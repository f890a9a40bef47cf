package com.zenravio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.OpenableColumns;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The update service: it downloads an APK and hands it to the installer. */
@RunWith(RobolectricTestRunner.class)
public class HuosdkServiceTest {

	/** When the download completes, the installer is started on a content Uri that it may read. */
	@Test
	public void aDownloadedApkIsHandedToTheInstallerThroughTheFileProvider() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent start = new Intent(app, HuosdkService.class).putExtra(HuosdkService.apkUrlExtraKey,
				"http://localhost/game.apk");
		HuosdkService service = Robolectric.buildService(HuosdkService.class, start).create().startCommand(0, 1).get();
		// Without shared storage mounted, the download lands in the app's external files.
		File apk = new File(app.getExternalFilesDir(""), "game.apk");
		Files.write(apk.toPath(), new byte[] { 1, 2, 3 });
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) service.receiver.getDownloadId()));
		shadowOf(Looper.getMainLooper()).idle();

		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("content", install.getData().getScheme());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		try (Cursor file = app.getContentResolver().query(install.getData(), null, null, null, null)) {
			assertTrue(file.moveToFirst());
			assertEquals("game.apk", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(3, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
		}
	}
}
