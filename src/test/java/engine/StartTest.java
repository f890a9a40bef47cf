/*
 * Boots the game activity under Robolectric, with HostGL shadowing GL, and checks start-up, screen
 * layout, restarts, platform actions, input, overlays and the editor and emulator hosts. Most
 * tests patch config.cs or start.cs with a hand-built Script before Game.launch, advance the
 * engine with game.frames and read results back through ScriptSettings globals. Scripted pages end
 * each pass by calling WAIT and jumping back, so they keep running across frames. HostGL is reset
 * before each test, and whatever the game field holds is destroyed after it.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adapter.AdaIO;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.VideoView;

import common.ScriptScene;

import editor.Editor;

import emulator.Emulator;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The game activity from its launch: the engine boots, runs its first scripts and draws. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGL.class)
public class StartTest {
    /**
     * Called once per pass by every scripted loop below, just before the loop jumps back.
     */
    static final String WAIT = Script.name(1252859529, 0);
    /**
     * Holds the game a test launched so end() can destroy it; a test that destroys its game itself
     * sets this to null.
     */
    Game game;

    @Before
    public void clear() {
        // Without this reset, state the shadow recorded in one test would carry into the next.
        HostGL.reset();
    }

    @After
    public void end() {
        if (game != null) {
            game.destroy();
        }
    }

    @Test
    public void bootRunsEditionAndSizesTheCaches() throws Exception {
        // Launched with a 0x0 surface; the sizes below come from the edition settings, not the
        // screen.
        game = Game.launch(0, 0);
        assertEquals(960, ScriptSettings.getNum("MinScreenW"));
        assertEquals(30, ScriptSettings.getNum("FramesPerSecond"));
        assertEquals(128 * 1024 * 1024, VideoMemoryManager.getFreeMemory());
        // 224 MiB less 4112 KiB, 234,881,024 − 4,210,688 = 230,670,336 bytes; the check allows up
        // to 1 MiB below that.
        int free = (256 - 32) * 1024 * 1024 - 4112 * 1024;
        assertTrue(GsMMC.getFreeMemory() <= free && GsMMC.getFreeMemory() > free - 1024 * 1024);
        // The window's surface comes before the activity ends.
        game.surface(1280, 720);
    }

    @Test
    public void firstFramesRunConfigAndStartAndDraw() throws Exception {
        game = Game.launch(1280, 720);
        game.frames(8);
        List<String> programs = game.drawn("shape", "font");
        assertTrue(programs.toString(), programs.contains("shape") && programs.contains("font"));
        assertNotNull(FontRenderer.getFont(0));
        assertEquals("start.cs", ScriptScene.getPageName(0));
        // Reads the static swaps field of the EGL object's class by reflection; a positive count
        // after eight frames shows frames were presented.
        assertTrue(EGLContext.getEGL().getClass().getField("swaps").getInt(null) > 0);
        assertTrue(GsManager.hasPackedDepthStencil());
    }

    /** Two screens: one wider than MaxScreenW/MinScreenH (pillar-box and ratio margin), one taller. */
    @Test
    public void screenLayoutBoxesWideAndTallScreens() throws Exception {
        // Wider than the design ratio, so the picture is boxed left and right: the offset is 120
        // plus a 40 ratio margin.
        game = Game.launch(2400, 1080);
        game.frames(2);
        assertEquals(1232, ScriptSettings.getNum("ScreenW"));
        assertEquals(640, ScriptSettings.getNum("ScreenH"));
        assertEquals(120 + 40, GsManager.getOffsetX(), 0.01f);
        game.destroy();
        // Taller than wide: 960 units scale to 1024 px, a factor of 1024 / 960, so 768 units take
        // 819.2 px and (1024 − 819.2) / 2 = 102.4 px is left above and below.
        game = Game.launch(1024, 1024);
        game.frames(2);
        assertEquals(960, ScriptSettings.getNum("ScreenW"));
        assertEquals(768, ScriptSettings.getNum("ScreenH"));
        assertEquals(0, GsManager.getOffsetX(), 0f);
        assertEquals(102.4f, GsManager.getOffsetY(), 0.01f);
    }

    @Test
    public void restartGameRunsConfigAndStartAgain() throws Exception {
        // The patched config.cs and start.cs each raise their own counter once per run, which the
        // counts of 1 and then 2 below show.
        Script config = new Script();
        config.fn("Main_0").set("Configs").get("Configs").num(1).op(19, 11).op(8, -2).num(24).str("font.ie").num(1)
                .dec(1).call(FirstScripts.FONT, 0).op(9, 0).op(10, 0).op(14, 0);
        Game.patch("config.cs", config);
        Script start = new Script();
        Script.Fn main = start.fn("Main_0").set("Starts").get("Starts").num(1).op(19, 11).op(8, -2);
        main.call(WAIT, 0).op(9, 0).jump(16, main.pc() - 3);
        Game.patch("start.cs", start);
        // Zeroed before launch so the first run reads exactly 1, whatever earlier tests left.
        ScriptSettings.setNum("Configs", 0);
        ScriptSettings.setNum("Starts", 0);
        game = Game.launch(1280, 720);
        game.frames(4);
        assertEquals(1, ScriptSettings.getNum("Configs"));
        assertEquals(1, ScriptSettings.getNum("Starts"));
        // A lower-case global; RestartGame drops those, as the last assertion checks.
        ScriptSettings.setNum("lower", 1);
        game.act("RestartGame");
        game.frames(4);
        assertEquals(2, ScriptSettings.getNum("Configs"));
        assertEquals(2, ScriptSettings.getNum("Starts"));
        assertFalse(GsVM.globals.containsKey("lower"));
    }

    /** Platform's settings reach the scripts. */
    @Test
    public void initializeConfigFromPlatformReachesTheScripts() throws Exception {
        game = Game.launch(1280, 720);
        game.frames(2);
        // Platform's own InitializeConfig: the channel from assets/agent and the globalvar string.
        assertEquals(20, ScriptSettings.getNum("Agent"));
        assertTrue(ScriptSettings.getBol("AppWillCheckExit"));
        // Settings come as name, type and value triples; "7" given as a Number reads back as 7.
        game.act("InitializeConfig", "Name", "String", "ga2", "Level", "Number", "7");
        game.frames(2);
        assertEquals("ga2", ScriptSettings.getStr("Name"));
        assertEquals(7, ScriptSettings.getNum("Level"));
    }

    @Test
    public void backKeyAndExit() throws Exception {
        // Set before launch so the back key goes to exit handling and not to the scripts; with it
        // true the back key reaches the page and no dialog opens.
        ScriptSettings.setBol("NeedKeyEvent", false);
        game = Game.launch(1280, 720);
        game.frames(2);
        // Cleared so platformActions sees only what the back key below causes.
        ShadowLog.clear();
        // AppWillCheckExit is true here, from the platform's InitializeConfig, so back only asks
        // Platform for Exit.
        back();
        assertTrue(platformActions().contains("Exit"));
        ScriptSettings.setBol("AppWillCheckExit", false);
        // With AppWillCheckExit false the game opens its own exit dialog instead.
        back();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(game.activity.getString(com.ng4.g4lib.R.string.app_info_exit), shadowOf(dialog).getTitle());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(game.activity.isFinishing());
        // The script-side exit opens a new dialog, which the identity check below tells from the
        // first.
        game.act("ExitGame");
        game.frames(2);
        Game.idle();
        AlertDialog second = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(second != dialog);
        click(second, DialogInterface.BUTTON_POSITIVE);
        assertTrue(game.activity.isFinishing());
    }

    @Test
    public void lifecycleIsForwardedToPlatform() throws Exception {
        game = Game.launch(1280, 720);
        game.frames(4);
        // Cleared after the first frames so only the calls below show in the log.
        ShadowLog.clear();
        game.controller.pause().resume().pause().stop().restart().resume();
        game.controller.newIntent(new Intent("open"));
        ReflectionHelpers.callInstanceMethod(Activity.class, game.activity, "onActivityResult",
                ClassParameter.from(int.class, 7), ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, new Intent()));
        // The Game helper's destroy hands back the SecurityException raised by the exit; its
        // message carries status 0.
        SecurityException exit = game.destroy();
        // Already destroyed, so end() must not destroy it again.
        game = null;
        assertEquals("exit 0", exit.getMessage());
        // restart() is forwarded as Start, newIntent as Intent and onActivityResult as Result; the
        // last Pause, Stop and Destroy come from destroy().
        assertEquals(List.of("Pause", "Resume", "Pause", "Stop", "Start", "Resume", "Intent", "Result", "Pause",
                "Stop", "Destroy"), platformActions());
    }

    /**
     * The landscape game activity handles a turn and a resize (as into split screen) itself: it is
     * not recreated (which would exit).
     */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void turnToPortraitKeepsTheGameRunning() throws Exception {
        game = Game.launch(1280, 720);
        game.frames(2);
        // Copied from the current configuration so every field not set below stays as it was.
        Configuration portrait = new Configuration(game.activity.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        portrait.screenWidthDp = 320;
        portrait.screenHeightDp = 640;
        portrait.smallestScreenWidthDp = 320;
        portrait.screenLayout = Configuration.SCREENLAYOUT_SIZE_SMALL | Configuration.SCREENLAYOUT_LONG_YES;
        game.controller.configurationChange(portrait);
        // The controller still holds the same activity instance, so it was not recreated.
        assertSame(game.activity, game.controller.get());
        int tick = GsManager.getFrameTick();
        game.frames(2);
        assertTrue(GsManager.getFrameTick() > tick);
    }

    @Test
    public void touchKeysAndGravityReachTheScripts() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // Registered before launch so the game finds an accelerometer when it starts.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Script start = new Script();
        // Binds S, X, K and G to reader names, so each pass stores the touch state, touch x, key
        // code and gravity that the assertions below read.
        start.fn("Main_0").let("S", Script.name(715737934, 0)).let("X", Script.name(-1746358411, 0))
                .let("K", Script.name(1070025884, 0))
                .let("G", Script.name(-1233137423, 0)).call(WAIT, 0).op(9, 0).jump(16, 0);
        Game.patch("start.cs", start);
        game = Game.launch(1280, 720);
        game.frames(4);
        game.view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 225f, 90f, 0));
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {1.5f, 9.8f, 0}).build());
        // Turned on after launch so the back key below goes to the page; hence no dialog at the
        // end.
        ScriptSettings.setBol("NeedKeyEvent", true);
        game.frames(2);
        game.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.frames(2);
        assertEquals(1, ScriptSettings.getNum("S"));
        // 225 px on a screen scaled by 720 / 640.
        assertEquals(200, ScriptSettings.getNum("X"));
        assertEquals(KeyEvent.KEYCODE_BACK, ScriptSettings.getNum("K"));
        // The accelerometer's x of 1.5 reaches the script as 15.
        assertEquals(15, ScriptSettings.getNum("G"));
        assertEquals(null, ShadowAlertDialog.getLatestDialog());
        // A cancelled gesture releases the pointer.
        game.view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 225f, 90f, 0));
        game.frames(2);
        assertEquals(0, ScriptSettings.getNum("S"));
    }

    /** Each overlay a page opens hands its result back to the page. */
    @Test
    public void overlaysHandTheirResultToThePage() throws Exception {
        // Reader names handed to await: the text result is read through one, the web and video
        // results through the other.
        String reader = Script.name(-1393179633, 0), raw = Script.name(-1597173095, 0);
        Script start = new Script();
        // The first overlay gets the text "old", a hint, 0 and 10; the 10 is the limit the edit
        // below is counted against.
        Script.Fn fn = start.fn("Main_0").str("old").str("hint").num(0).num(10)
                .call(Script.name(1941500487, 4), 0).op(9, 0);
        // Each await stores the previous overlay's result in its global and loops until it is set
        // before the next overlay opens.
        await(fn, "TEXT", reader).str("http://127.0.0.1/help").str("640,480").call(Script.name(-1706595569, 2), 0)
                .op(9, 0);
        await(fn, "WEB", raw).str("intro.mp4").op(1, 1).call(Script.name(-1004558794, 2), 0).op(9, 0);
        await(fn, "VIDEO", raw).str("none.mp4").op(1, 1).call(Script.name(-1004558794, 2), 0).op(9, 0);
        int end = await(fn, "NO_VIDEO", raw).pc();
        fn.call(WAIT, 0).op(9, 0).jump(16, end);
        Game.patch("start.cs", start);
        // Only intro.mp4 is patched in, so the VIDEO overlay plays a file while none.mp4 exists as
        // neither file nor resource.
        Game.patch("intro.mp4", new byte[] {1, 2, 3});
        game = Game.launch(1280, 720);
        game.frames(4);
        EditText edit = find(game.activity.getWindow().getDecorView(), EditText.class);
        // "new\nold" with indices 4 to 7 replaced gives "new\ntext"; the result comes back with
        // the line break as "/n".
        edit.setText("new\nold");
        // Replacing "old" counts the new text against what is left, 8 of 10.
        edit.getText().replace(4, 7, "text");
        find(game.activity.getWindow().getDecorView(), Button.class).performClick();
        game.frames(3);
        assertEquals("new/ntext", ScriptSettings.getStr("TEXT"));
        WebView web = find(game.activity.getWindow().getDecorView(), WebView.class);
        assertEquals("http://127.0.0.1/help", shadowOf(web).getLastLoadedUrl());
        // The callback URL is decoded before it reaches the page: %21 becomes "!".
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "gscallback:done%21");
        game.frames(3);
        assertEquals("gscallback:done!", ScriptSettings.getStr("WEB"));
        VideoView video = find(game.activity.getWindow().getDecorView(), VideoView.class);
        assertTrue(AdaIO.fileIsExist("intro.mp4"));
        // A touch on the playing video ends it, and the page receives an empty result.
        video.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0));
        game.frames(3);
        assertEquals("", ScriptSettings.getStr("VIDEO"));
        // A video that is neither a file nor a resource ends at once with an empty result.
        game.frames(3);
        assertEquals("", ScriptSettings.getStr("NO_VIDEO"));
    }

    /** The editor's and the emulator's hosts boot the same engine with their own settings. */
    @Test
    public void editorAndEmulatorRunTheEngine() throws Exception {
        Vm vm = new Vm();
        // The same Vm serves as both hosts the editor's manager is built with.
        GsManager manager = (GsManager) Editor.initManager(vm, vm);
        // The screen size is set after the manager exists and before its first frame.
        vm.screen = new int[] {1280, 720};
        for (int i = 0; i < 3; i++) {
            manager.updateFrame();
        }
        assertTrue(ScriptSettings.getBol("Editor"));
        assertEquals("start.cs", ScriptScene.getPageName(0));
        // A "prepare" frame carries the new screen size, 800 by 600, which becomes ScreenW and
        // ScreenH.
        manager.editorDrawFrame(new String[] {"prepare", "false", "800", "600"});
        assertEquals(800, ScriptSettings.getNum("ScreenW"));
        assertEquals(600, ScriptSettings.getNum("ScreenH"));
        // A single number is stored as the editor's frame index.
        manager.editorDrawFrame(new String[] {"12"});
        assertEquals(12, ScriptSettings.getNum("EditorFrame"));
        // The emulator host runs the same launch path; it reports OS 0.
        game = Game.launch(Emulator.class, 1280, 720);
        game.frames(8);
        assertEquals(0, ScriptSettings.getNum("OS"));
        assertFalse(game.drawn().isEmpty());
    }

    /**
     * Emits a wait loop that stores the previous overlay's result in the global, tests it, and
     * repeats through WAIT until it is set. The jump emitted at got is written with target 0 and
     * patched to the pc after the loop once that is known; the returned Fn continues from there.
     */
    private static Script.Fn await(Script.Fn fn, String global, String reader) {
        int wait = fn.pc();
        fn.let(global, reader).get(global).op(10, 0).op(19, 4);
        int got = fn.pc();
        return fn.jump(15, 0).call(WAIT, 0).op(9, 0).jump(16, wait).patch(got, fn.pc());
    }

    /** The first view of the type in the tree, depth first. */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // Checked on each pass, so a view that is not a ViewGroup ends the loop at once and the
        // search returns null when nothing matches.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void back() {
        // Both the press and the release are sent, then Game.idle runs before the caller checks
        // for a dialog or platform action.
        game.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Game.idle();
    }

    private static void click(AlertDialog dialog, int button) {
        // Game.idle follows the click so the checks after it see the dialog's effect.
        dialog.getButton(button).performClick();
        Game.idle();
    }

    /** The actions Platform was asked for, from its log. */
    private static List<String> platformActions() {
        List<String> actions = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SdkInvoker")) {
            if (item.msg.startsWith("doAction ")) {
                // Strips the nine characters of "doAction ", leaving the action name.
                actions.add(item.msg.substring(9));
            }
        }
        return actions;
    }
}
