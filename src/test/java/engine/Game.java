package engine;

import static org.robolectric.Shadows.shadowOf;

import adapter.AdaApplicationImp;
import adapter.AdaContextImp;
import adapter.AdaIO;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.taldedex.usgp.en.ga2.GA2GameApplication;
import com.zenravio.sdk.moudles.CAConstants;

import java.io.File;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import platform.Actionable;
import platform.network.GlobalConfig;
import standin.StandInServer;

/**
 * The host's part that Robolectric leaves out, for the game activity: storage mounted, the
 * stand-in server on loopback, the surface callbacks fired with a screen size (HostGL answers
 * glGetString). Scripts written with patch() run in place of the shipped ones.
 */
class Game {
    static StandInServer server;
    ActivityController<? extends AdaApplicationImp> controller;
    AdaApplicationImp activity;
    AdaContextImp view;

    /** Starts the stand-in and points the platform's settings at it. */
    static void serve() throws Exception {
        if (server == null) {
            File patch = new File(System.getProperty("java.io.tmpdir"), "standin-patch-" + System.nanoTime());
            patch.mkdirs();
            server = new StandInServer(patch).start(0, 0);
        }
        GlobalConfig.serverHost = "127.0.0.1";
        GlobalConfig.serverPort = server.socketPort();
        CAConstants.CA_HOST = server.httpBase();
    }

    /** Places a compiled script where AdaIO reads patch files. */
    static void patch(String name, byte[] script) {
        AdaIO.initialize(RuntimeEnvironment.getApplication());
        AdaIO.setFileContent(AdaIO.PatchDirectory + "/" + name, script);
    }

    static void patch(String name, Script script) throws Exception {
        patch(name, script.bytes());
    }

    /** Launches the game activity (onCreate runs edition.cs), then gives it a w x h surface. */
    static Game launch(int w, int h) throws Exception {
        return launch(GA2GameApplication.class, w, h);
    }

    static Game launch(Class<? extends AdaApplicationImp> host, int w, int h) throws Exception {
        return launch(host, new Intent(), w, h);
    }

    static Game launch(Class<? extends AdaApplicationImp> host, Intent intent, int w, int h) throws Exception {
        serve();
        Vm.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Game game = new Game();
        game.controller = Robolectric.buildActivity(host, intent).setup();
        game.activity = game.controller.get();
        ViewGroup layout = (ViewGroup) game.activity.findViewById(android.R.id.content);
        game.view = (AdaContextImp) ((ViewGroup) layout.getChildAt(0)).getChildAt(0);
        if (w > 0) {
            game.surface(w, h);
        }
        return game;
    }

    /** Fires the surface callbacks; each waits for the paint thread to take it. */
    void surface(int w, int h) {
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) view.getHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 1, w, h);
        }
    }

    /** Posts an action as Platform does. */
    void act(Object... action) {
        ((Actionable) activity).putAction(action);
    }

    /** Lets the update thread run n more updates (frame ticks), idling the main looper. */
    void frames(int n) throws InterruptedException {
        int end = GsManager.getFrameTick() + n;
        for (int i = 0; i < 1000 && GsManager.getFrameTick() < end; i++) {
            idle();
            Thread.sleep(5);
        }
        idle();
    }

    /** Waits, within a bound as frames() does, until something and all the programs named have drawn; returns the programs drawn. */
    List<String> drawn(String... programs) throws InterruptedException {
        List<String> drawn = HostGL.programs();
        for (int i = 0; i < 1000 && (drawn.isEmpty() || !drawn.containsAll(Arrays.asList(programs))); i++) {
            idle();
            Thread.sleep(10);
            drawn = HostGL.programs();
        }
        return drawn;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Destroys the activity: Destroy goes to Platform, the threads are joined and the engine is
     * released; the System.exit that ends the process is refused and returned.
     */
    SecurityException destroy() {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission permission) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            controller.pause().stop().destroy();
            return null;
        } catch (SecurityException e) {
            return e;
        } finally {
            System.setSecurityManager(previous);
        }
    }
}
