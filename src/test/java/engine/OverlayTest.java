package engine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import adapter.AdaApplicationImp;
import adapter.AdaContext;
import adapter.Manager;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import common.ScriptScene;

import game.GameExtend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** The text input a page opens on the game activity, and the text it reads back. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    static final String INPUT = Script.name(1941500487, 4), VIEW_DATA = Script.name(-1393179633, 0);

    public static class Game extends AdaApplicationImp {
        GsManager manager;

        public Manager initManager(AdaContext context) {
            return manager = new GsManager(this, context, new GameExtend());
        }

        public void initMoudle() {
        }

        public boolean noPause() {
            return false;
        }
    }

    @Test
    public void inputViewHandsTheTypedTextToThePage() throws Exception {
        new Vm();
        Script edition = new Script();
        edition.fn("Main_0").op(10, 0).op(14, 0);
        Vm.prepare(edition);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<Game> controller = Robolectric.buildActivity(Game.class).create().start().resume();
        Game game = controller.get();
        Script page = new Script();
        Script.Fn fn = page.fn("Main_0").let("X", INPUT, "old", "hint", 0, 10);
        int wait = fn.pc();
        fn.let("TEXT", VIEW_DATA).get("TEXT").op(10, 0).op(19, 4);
        int got = fn.pc();
        fn.jump(15, 0).call(SceneTest.SUSPEND, 0).op(9, 0).jump(16, wait).patch(got, fn.pc()).op(10, 0).op(14, 0);
        Vm.write("start.cs", page);
        ScriptScene.start(game.manager);
        ScriptScene.updateAll();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup root = (ViewGroup) game.findViewById(android.R.id.content);
        find(root, EditText.class).setText("new\ntext");
        find(root, Button.class).performClick();
        ScriptScene.updateAll();
        controller.pause().stop();
        assertEquals("new/ntext", ScriptSettings.getStr("TEXT"));
    }

    /** The first view of the type in the tree, depth first. */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
