package engine;

import adapter.AdaApplication;
import adapter.AdaContext;
import adapter.AdaIO;

import common.ScriptScene;

import game.GameExtend;

import org.robolectric.RuntimeEnvironment;

/**
 * Boots the script engine as the hosts do: edition.cs (written as a patch file) runs inside the
 * GsManager constructor. Also the host's side for the tests: it records what the engine asks.
 */
class Vm implements AdaApplication, AdaContext {
    int[] screen = {0, 0};

    Vm() {
        AdaIO.initialize(RuntimeEnvironment.getApplication());
    }
    String url;

    static void write(String name, Script script) throws Exception {
        AdaIO.setFileContent(AdaIO.PatchDirectory + "/" + name, script.bytes());
    }

    /** Writes the scripts, then builds a manager whose constructor runs edition.cs. */
    GsManager boot(Script edition) throws Exception {
        return boot(edition, this);
    }

    GsManager boot(Script edition, AdaApplication application) throws Exception {
        ScriptScene.clearAll();
        GsVM.clearBuffer();
        ScriptSettings.setNum("OS", 1);
        ScriptSettings.setNum("TotalMemory", 256 * 1024);
        ScriptSettings.setNum("VideoMemory", 64 * 1024);
        write("edition.cs", edition);
        return new GsManager(application, this, new GameExtend());
    }

    /** Boots with an empty edition.cs and opens start.cs as the first page, as a restart does. */
    GsManager start(Script page) throws Exception {
        Script edition = new Script();
        edition.fn("Main_0").op(10, 0).op(14, 0);
        GsManager manager = boot(edition);
        write("start.cs", page);
        ScriptScene.start(manager);
        return manager;
    }

    public String getViewData() {
        return null;
    }

    public void hideView() {
    }

    public boolean invokeFunction(String name, Object args, Object ret) {
        return false;
    }

    public boolean noPause() {
        return false;
    }

    public void saveScreenshot(String path, int width, int height, byte[] buffer) {
    }

    public void showInputView(String text, String hint, int inputMode, int maxlength) {
    }

    public void showVideoView(String path, boolean allowExit) {
    }

    public void showWebView(String content, String layout) {
    }

    public void exitApplication() {
    }

    public Object getProperty(String key) {
        return null;
    }

    public int[] getRunInfo() {
        return new int[3];
    }

    public int[] getScreenSize() {
        return screen;
    }

    public boolean platformRequest(String url) {
        this.url = url;
        return true;
    }
}
