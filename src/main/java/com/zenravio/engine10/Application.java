/*
 * Hosts the script engine and bridges it to a Platform object. initManager seeds ScriptSettings
 * and creates the GsManager, and initMoudle creates the Platform and adds more settings. Scripts
 * call native code through invokeFunction, which dispatches on the hash of the function name.
 * Actions from putAction wait in a locked queue until beforeUpdateFrame drains it once per frame
 * into processAction. Activity lifecycle events are forwarded to the Platform as named actions
 * once it exists.
 */
package com.zenravio.engine10;

import adapter.AdaApplicationImp;
import adapter.AdaContext;
import adapter.Manager;

import android.content.Intent;

import common.ScriptObj;

import core.ObjQueue;
import core.ObjVector;

import engine.GsManager;
import engine.ScriptSettings;

import game.GameExtend;

import java.util.Arrays;

import platform.Actionable;
import platform.Platform;

public class Application extends AdaApplicationImp implements Actionable {
    /**
     * Returns null unless the object has type 5. Otherwise each element is turned into its string
     * form, so nested values arrive as text.
     */
    private Object[] toObjectArray(ScriptObj obj) {
        Object[] ary = null;
        // 5: array type
        if (obj.type() != 5)
            return ary;
        ObjVector v = obj.getAry();
        ary = new Object[v.size()];
        for (int i = 0; i < v.size(); ++i) {
            ary[i] = ((ScriptObj) v.get(i)).toString();
        }

        return ary;
    }

    /**
     * Builds a ScriptObj wrapping a vector of string ScriptObjs. Each element is cast to String,
     * so a non-String element throws ClassCastException.
     */
    private ScriptObj toScriptObj(Object[] ary) {
        ScriptObj o = null;
        ObjVector v = new ObjVector();
        for (int i = 0; i < ary.length; ++i) {
            v.append(new ScriptObj((String) ary[i]));
        }
        o = new ScriptObj(v);
        return o;
    }

    private Platform platform;
    private GsManager gsManager;

    @Override
    public Manager initManager(AdaContext ctx) {
        ScriptSettings.setNum("OS", 1);
        ScriptSettings.setNum("Resolution", 1);
        ScriptSettings.setNum("Quality", 1);

        // GsManager is built after the settings above, so they are in place when it starts.
        gsManager = new GsManager(this, ctx, new GameExtend());
        return gsManager;
    }

    @Override
    public void initMoudle() {
        platform = new Platform(this, this);
        ScriptSettings.setNum("Agent", 500);
        ScriptSettings.setNum("Channel", 1);
    }

    public void processAction(Object[] param) {
        System.out.println("doAction " + Arrays.toString(param));
        // param[0] is the action name; unrecognised names are silently ignored.
        String action = (String) param[0];
        if (action.equals("InitializeConfig")) {
            // 参数按 (key, type, value) 三个一组
            for (int i = 1; i < param.length; i += 3) {
                String key = (String) param[i + 0];
                String typeStr = (String) param[i + 1];
                String valueStr = (String) param[i + 2];
                if (typeStr.equals("Boolean")) {
                    ScriptSettings.setBol(key, Boolean.parseBoolean(valueStr));
                } else if (typeStr.equals("Number")) {
                    ScriptSettings.setNum(key, Integer.parseInt(valueStr));
                } else if (typeStr.equals("String")) {
                    ScriptSettings.setStr(key, valueStr);
                }
            }
        } else if (action.equals("RestartGame")) {
            gsManager.restart();
        } else if (action.equals("ExitGame")) {
            gsManager.exitApplication();
        }
    }

    @Override
    public boolean invokeFunction(String func, Object args, Object ret) {
        // Both casts assume the engine passes a ScriptObj array and a ScriptObj result holder.
        ScriptObj[] a = (ScriptObj[]) args;
        ScriptObj r = (ScriptObj) ret;
        // 按函数名的哈希值分发
        switch (func.hashCode()) {
            case -1626702538:
                r.setNum(platform.getState());
                break;
            case -1257113030:
                r.setNum(1);
                break;
            case -542156326:
                r.set(toScriptObj(platform.getResult()));
                break;
            case -65120089:
                // a[0] supplies the platform action name, and a[1] is converted to a string array,
                // or null when it is not array-typed.
                platform.doAction(a[0].getStr(), toObjectArray(a[1]));
                break;
            case 44414001:
                r.setNum(1);
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void putAction(Object[] param) {
        // The queue is guarded by its own lock here and in beforeUpdateFrame, so appends and
        // drains never interleave.
        synchronized (actionQueue) {
            actionQueue.appendLast(param);
        }
    }

    private ObjQueue actionQueue = new ObjQueue();

    @Override
    public void beforeUpdateFrame() {
        // Read again each frame, so a NeedKeyEvent change from InitializeConfig shows up in
        // needKeyEvent from the next frame.
        keyEventEnabled = ScriptSettings.getBol("NeedKeyEvent");
        synchronized (actionQueue) {
            // Actions run while the lock is held, so putAction from another thread waits until the
            // drain ends. A putAction made inside processAction on this thread re-enters the lock
            // and is handled in the same loop.
            while (actionQueue.size() > 0) {
                Object[] cmd = (Object[]) (actionQueue.removeFirst());
                processAction(cmd);
            }
        }
    }

    @Override
    public boolean noPause() {
        return false;
    }

    private boolean keyEventEnabled = false;

    @Override
    protected boolean needKeyEvent() {
        return keyEventEnabled;
    }

    @Override
    protected void exitConfirm() {
        // When the script sets AppWillCheckExit, exit handling goes to the platform's "Exit"
        // action instead of the default confirmation.
        if (ScriptSettings.getBol("AppWillCheckExit")) {
            platform.doAction("Exit", null);
        } else {
            super.exitConfirm();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // platform stays null until initMoudle runs, and lifecycle events before that are not
        // forwarded.
        if (platform != null)
            platform.doAction("Start", null);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (platform != null)
            platform.doAction("Pause", null);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (platform != null)
            platform.doAction("Resume", null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (platform != null)
            platform.doAction("Intent", new Object[]{intent});
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (platform != null)
            platform.doAction("Stop", null);
    }

    @Override
    public void onDestroy() {
        // Unlike the other callbacks, Destroy is forwarded before the superclass runs its own
        // teardown.
        if (platform != null)
            platform.doAction("Destroy", null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The platform receives requestCode, resultCode and data in that order, with the int codes
        // boxed.
        if (platform != null)
            platform.doAction("Result", new Object[]{requestCode, resultCode, data});
    }
}
