/*
 * Wraps a non-cancelable AlertDialog with two buttons that forward to the caller's Callback: the
 * positive one calls confirm, the negative one calls finishGame.
 */
package com.sdk.agent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ng4.g4lib.R;

/**
 * Shown when the storage permission was denied: retry asks again, close ends the game.
 */
public class PermissionDialog {

    public interface Callback {
        void finishGame();

        void confirm();
    }

    private final AlertDialog dialog;

    public PermissionDialog(Activity activity, final Callback callback) {
        // Built once in the constructor; setCancelable(false) means back or an outside touch
        // cannot close it, so one of the two buttons must be pressed.
        dialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.permission_info)
                .setCancelable(false)
                .setPositiveButton(R.string.permission_retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        callback.confirm();
                    }
                })
                .setNegativeButton(R.string.permission_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        callback.finishGame();
                    }
                })
                .create();
    }

    /**
     * The same dialog object is shown again on each call.
     */
    public void show() {
        dialog.show();
    }
}
