/*
 * Shows a full-screen logo fading in over one second, then gates entry to the game on storage
 * permissions. Once the animation ends, checkUerPermissions either reports everything granted, and
 * the game activity starts, or sends a runtime request and returns false. In the second case the
 * flow continues in onRequestPermissionsResult. That callback starts the game, or shows a
 * PermissionDialog that either closes this activity or runs the check again, so the request can
 * repeat until granted or the player quits.
 */
package com.taldedex.usgp.en.ga2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.ng4.g4lib.R;
import com.sdk.agent.PermissionDialog;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 播放开场 LOGO 动画
 */
public class LogoActivity extends Activity {

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        //隐藏标题，隐藏状态栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The title must be removed before setContentView, since requestWindowFeature is only
        // accepted before content is set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.logo);//载入布局文件
        ImageView logo = (ImageView) findViewById(R.id.logo);//找到布局文件中对应的ImageView,即是我们的logo了。

        // Fades alpha from 0.1 up to fully opaque, so the logo is faintly visible at the start.
        AlphaAnimation animation = new AlphaAnimation(0.1f, 1.0f);//渐隐渐显的动画效果
        animation.setDuration(1000);//动画持续时间1秒
        logo.startAnimation(animation);//开始动画

        //动画的监听，可做自己想做的事情
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // On false, a permission request is pending and this activity stays open until
                // onRequestPermissionsResult runs.
                if (checkUerPermissions()) {
                    startGame();
                    finish();//不要忘记finish掉这个activity，这样在回退的时候就不会再返回到这里了
                }
            }
        });
    }

    protected void startGame() {
        // Explicit intent naming the target class directly.
        Intent i = new Intent();
        i.setClass(LogoActivity.this, GA2GameApplication.class);
        startActivity(i);
    }

    /**
     * 保留进入动画，去掉退出动画
     */
    @Override
    public void overridePendingTransition(int ifIn, int ifOut) {
        // Passing 0 as the exit animation means no exit animation is played, whatever the caller
        // asked for.
        super.overridePendingTransition(ifIn, 0);
    }

    /**
     * Only needs to match the case in onRequestPermissionsResult to route the result back.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 20180327;

    public boolean checkUerPermissions() {
        // Below API 23, permissions are granted at install time, so the check always passes.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            ArrayList<String> permissions = new ArrayList<String>();
            // 读写权限

            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            return checkAndRequestPermissions(permissions);
        } else {
            return true;
        }
    }

    private boolean checkAndRequestPermissions(ArrayList<String> permissions) {
        // Works on a copy, so the caller's list is left untouched. The iterator's remove avoids
        // ConcurrentModificationException while filtering.
        ArrayList<String> permissionsNeeded = new ArrayList<String>(permissions);
        for (Iterator<String> iterator = permissionsNeeded.iterator(); iterator.hasNext(); ) {
            String permission = iterator.next();
            // For example, with WRITE granted and READ not, only READ is left to request.
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                iterator.remove();
            }
        }
        if (permissionsNeeded.size() == 0) {
            return true;
        } else {
            String[] list = permissionsNeeded.toArray(new String[0]);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(list, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
            }
        }
        // Returning false here tells the caller the request is in flight and the game must not
        // start yet.
        return false;
    }

    /***
     * 请求权限回调处理
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS:
                // 权限回调及逻辑操作
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("sdki", "onRequestPermissionsResult: " + "suc");
                    Intent i = new Intent();
                    i.setClass(LogoActivity.this, GA2GameApplication.class);
                    startActivity(i);
                    finish();
                } else {
                    Log.d("sdki", "onRequestPermissionsResult: " + "err");
                    // 显示提示框
                    PermissionDialog permissionDialog = new PermissionDialog(LogoActivity.this, new PermissionDialog.Callback() {
                        @Override
                        public void finishGame() {
                            LogoActivity.this.finish();
                        }

                        @Override
                        public void confirm() {
                            // Re-runs the check. Any permission still missing is requested again
                            // and leads back into this callback; with none missing the game opens.
                            if (LogoActivity.this.checkUerPermissions()) {
                                startGame();
                                finish();
                            }
                        }
                    });
                    permissionDialog.show();
                }
                // Other request codes fall through the switch and are ignored.
                return;
        }
    }
}
