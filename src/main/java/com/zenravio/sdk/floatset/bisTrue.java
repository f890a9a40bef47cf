/*
 * Singleton wrapper that holds the SettingFloat instance and forwards show and remove to it,
 * printing any exception instead of throwing it. Each remove variant also clears the singleton, so
 * the next getInstance builds a new wrapper. showSMRZ removes the float and then opens the
 * real-name verification page.
 */
package com.zenravio.sdk.floatset;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.zenravio.sdk.floatset.ui.FloatWebActivity;
import com.zenravio.sdk.moudles.CAConstants;

public class bisTrue {
    private static bisTrue instance ;
    public Activity activity;
    private static SettingFloat settingFloat;

    public static Context context;
    private bisTrue(Context curentContext) {
        context = curentContext.getApplicationContext();
        // The cast means the first getInstance call must pass an Activity; any other context
        // throws ClassCastException.
        activity = (Activity) curentContext;
        settingFloat = SettingFloat.getInstance(context);
    }

    public static synchronized bisTrue getInstance(Context c) {
        if (instance == null) {
            instance = new bisTrue(c);
        }
        return instance;
    }
    public void show(){
        try {
            settingFloat.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Static, so callers can use it without an instance; when no SettingFloat was ever obtained,
     * only the singleton is cleared.
     */
    public static void remove() {
        try {
            if (settingFloat != null) {
                settingFloat.remove();
            }
            instance = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void removeFloat() {
        try {
            settingFloat.remove();
            instance = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissFloat() {
        removeFloat();
    }

    public void removeFloatWithArgs(String format, String message) {
        removeFloat();
    }

    /**
     * Reports GONE once the overlay has been removed, otherwise the root layout's own visibility.
     */
    public int getVisibility() {
        if (settingFloat.Rlayout == null) {
            return View.GONE;
        }
        int i = settingFloat.Rlayout.getVisibility();
        return i;

    }
    public void checkFloatPermission() {
    }
    public static void showSMRZ() {
        remove();
        // Uses the static application context saved by the constructor, so getInstance must have
        // run at least once before this call.
        FloatWebActivity.intentActivity(context,"实名认证", CAConstants.url(CAConstants.URL_realName));
    }
}
