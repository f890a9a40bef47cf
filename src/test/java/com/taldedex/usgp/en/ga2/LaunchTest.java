/*
 * Checks the launch flow. The logo screen finishes its fade and asks for both storage permissions;
 * on a grant it starts the game activity and finishes. On a denial, a dialog offers to ask again
 * or to close. The helpers play the system's part: answer returns a permission result for the
 * latest request, started drains the activities the logo opened, and click presses a button of the
 * latest dialog and then runs the main looper.
 */
package com.taldedex.usgp.en.ga2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The launcher: the logo fades in, the storage permission is asked, then the game opens. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Both permissions are answered together, with one result for each.
     */
    public static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * The action of the intent that asks for permissions; started uses it to find the latest
     * request.
     */
    public static final String REQUEST = "android.content.pm.action.REQUEST_PERMISSIONS";

    /** Draws the logo screen across its one-second fade, so the animation ends. */
    public static LogoActivity fadeIn() {
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        View decor = logo.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // Three rounds of 600 ms make 1.8 s, past the one-second fade, and each draw lets the
        // view's animation advance.
        for (int i = 0; i < 3; i++) {
            decor.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        return logo;
    }

    /** Whether the logo screen opened the game activity since the last look. */
    static boolean gameStarted(Activity logo) {
        return started(logo, GA2GameApplication.class.getName()) != null;
    }

    /** The last activity the logo screen started since the last look whose class or action is given. */
    public static Intent started(Activity logo, String name) {
        Intent found = null;
        // Drains the queue of started activities, so a later call sees only newer starts; the last
        // match wins.
        for (Intent intent; (intent = shadowOf(logo).getNextStartedActivity()) != null;) {
            if (name.equals(intent.getAction())
                    || intent.getComponent() != null && name.equals(intent.getComponent().getClassName())) {
                found = intent;
            }
        }
        return found;
    }

    /** Answers the pending permission request as the system does. */
    public static void answer(Activity logo, int result) {
        Intent request = started(logo, REQUEST);
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result, result});
        // The system's answer comes back as an activity result for the request intent, carrying
        // the names and results arrays.
        shadowOf(logo).receiveResult(request, Activity.RESULT_OK, answer);
    }

    public static void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        // Runs what the click posted to the main looper before the test checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantedPermissionsOpenTheGame() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        LogoActivity logo = fadeIn();
        assertTrue(gameStarted(logo));
        assertTrue(logo.isFinishing());
    }

    @Test
    public void deniedPermissionsAskAgainFromTheDialog() {
        LogoActivity logo = fadeIn();
        assertEquals(20180327, shadowOf(logo).getLastRequestedPermission().requestCode);
        answer(logo, PackageManager.PERMISSION_DENIED);
        assertFalse(gameStarted(logo));
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(logo.isFinishing());
        // The positive button asked again, so this answer goes to the new request that started
        // finds.
        answer(logo, PackageManager.PERMISSION_GRANTED);
        assertTrue(gameStarted(logo));
        assertTrue(logo.isFinishing());
    }

    /** Granted in the settings while the dialog shows: retry finds nothing to ask and opens the game. */
    @Test
    public void grantedWhileTheDialogShowsOpensTheGameOnRetry() {
        LogoActivity logo = fadeIn();
        answer(logo, PackageManager.PERMISSION_DENIED);
        // Granted outside the request flow, so no new request is left to answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(gameStarted(logo));
        assertTrue(logo.isFinishing());
    }

    @Test
    public void deniedPermissionsCloseFromTheDialog() {
        LogoActivity logo = fadeIn();
        answer(logo, PackageManager.PERMISSION_DENIED);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(logo.isFinishing());
        assertFalse(gameStarted(logo));
    }

    @Test
    public void storageNotMountedShowsTheCardDialog() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, the game shows the card dialog instead of its content.
        GA2GameApplication game = Robolectric.buildActivity(GA2GameApplication.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(game.getString(com.ng4.g4lib.R.string.app_info_card), shadowOf(dialog).getTitle());
        // The content view has no children.
        assertEquals(0, ((android.view.ViewGroup) game.findViewById(android.R.id.content)).getChildCount());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(game.isFinishing());
    }
}
