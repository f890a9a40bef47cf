/*
 * Plugin whose only working parts feed a device-data sync service; the lifecycle, login, pay and
 * exit hooks do nothing. EnableDataTrack must run first: it sets the static enableSynData flag,
 * and Initialize returns at once while that flag is false. Initialize, submitGameInfo and the
 * getDeviceInfoReceiveData action each hand their work to runInThread and catch every exception,
 * so failures are only printed. The data fetch writes its result into the shared Platform._this
 * object and brackets it with state changes.
 */
package com.sdk.plugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.sdk.base.interfaces.NPCExitListener;
import com.sdk.base.interfaces.NPCPayResultListener;
import com.sdk.base.interfaces.PluginInterface;
import com.sdk.base.model.NPCPayInfo;
import com.sdk.base.model.NPCRoleInfo;

import platform.Platform;
import platform.syndata.DeviceInfoSyn;

public class Plugin_syndata extends PluginInterface {
    static String TAG = "SdkInvoker";
    /**
     * Static, so it is shared by every instance of the plugin.
     */
    public static boolean enableSynData;
    final static public String getDeviceInfoReceiveData = "getDeviceInfoReceiveData";
    /**
     * Set inside the runnable, so only the first Initialize that gets past the flag check does the
     * one-time setup.
     */
    boolean Initialized = false;

    @Override
    public void onCreate(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onDestroy(Activity activity) {
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onRestart(Activity activity) {
    }

    @Override
    public void onActivityResult(int arg0, int arg1, Intent arg2) {
    }

    @Override
    public void exit(Activity activity, NPCExitListener exitListener) {
    }

    @Override
    public void pay(Activity activity, NPCPayInfo payInfo,
                    NPCPayResultListener payResultListener) {
    }

    @Override
    public void login(Activity activity, Object obj) {
    }

    @Override
    public void logout(Activity activity, Object obj) {
    }

    @Override
    public void Initialize(final Activity ac, final Object[] args) {
        if (!enableSynData)
            return;
        runInThread(ac, new Runnable() {
            @Override
            public void run() {
                try {
                    // The restart runs on every call, including the first, before the one-time
                    // init below.
                    DeviceInfoSyn.getInstance().restart();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // initialize only once; later calls just restart
                if (Initialized)
                    return;
                Initialized = true;

                try {
                    // args[0] is the caid passed to init; the activity is stored statically on
                    // DeviceInfoSyn before init runs.
                    String caid = (String) args[0];
                    Log.i(TAG, "启动DeviceInfoSyn");
                    DeviceInfoSyn.activity = ac;
                    String agent = Platform._this.agent;
                    String channel = Platform._this.channel;
                    DeviceInfoSyn.getInstance()
                            .init(agent,
                                    channel,
                                    caid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void EnableDataTrack(Activity activity, Object[] args) {
        // Needs at least two entries. The flag comes from the string at index 1, so "true" in any
        // letter case enables sync, and anything else, including null, disables it.
        if (1 >= args.length)
            return;
        enableSynData = Boolean.parseBoolean((String) args[1]);
        if (enableSynData) Log.i(TAG, "开启SynData");
    }

    @Override
    public void CreateRole(Activity activity, Object[] args) {
    }

    @Override
    public void Register(Activity activity, Object[] args) {
    }

    @Override
    public void Level_up(Activity activity, Object[] args) {
    }

    @Override
    public void submitGameInfo(final Activity activity, final int index,
                               final NPCRoleInfo roleInfo) {
        // Runs without checking enableSynData and passes on the role's server ID and role ID.
        runInThread(activity, new Runnable() {
            @Override
            public void run() {
                try {
                    String serverID = roleInfo.getServerId();
                    String role = roleInfo.getRoleId();
                    DeviceInfoSyn.getInstance().enterSubmit(serverID, role);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void doAction(String action, Object[] args) {
        // Only this one action name is handled; others are ignored. A null action throws here.
        if (action.equals(getDeviceInfoReceiveData)) {
            getDeviceInfoReceiveData(action, args);
        }
    }

    public void getDeviceInfoReceiveData(String action, Object[] args) {
        runInThread(Platform._this.activity, new Runnable() {
            @Override
            public void run() {
                try {
                    // If getData throws, setStateSuccess is skipped, so the state stays as
                    // setStateDoing left it and result is unchanged.
                    Platform._this.setStateDoing();
                    Platform._this.result = DeviceInfoSyn.getInstance().getData();
                    Platform._this.setStateSuccess();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
