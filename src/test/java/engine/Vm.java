package engine;

import adapter.AdaApplication;
import adapter.AdaContext;
import adapter.AdaIO;

import common.ScriptScene;

import game.GameExtend;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.robolectric.RuntimeEnvironment;

/**
 * Boots the script engine as the hosts do: edition.cs (written as a patch file) runs inside the
 * GsManager constructor. Also the host's side for the tests: it records what the engine asks.
 */
class Vm implements AdaApplication, AdaContext {
    int[] screen = {0, 0};

    /** A test's host: no globals yet, as in a fresh process. */
    Vm() {
        AdaIO.initialize(RuntimeEnvironment.getApplication());
        GsVM.globals.clear();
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
        prepare(edition);
        return new GsManager(application, this, new GameExtend());
    }

    /** The settings a host gives and edition.cs, for a manager built next. */
    static void prepare(Script edition) throws Exception {
        reset();
        ScriptSettings.setNum("OS", 1);
        ScriptSettings.setNum("TotalMemory", 256 * 1024);
        ScriptSettings.setNum("VideoMemory", 64 * 1024);
        ScriptSettings.setNum("ShaderTable", 0);
        write("edition.cs", edition);
    }

    /** What an earlier test's engine left: its pages, cached scripts, an unpainted frame and settings. */
    static void reset() {
        ScriptScene.clearAll();
        GsVM.clearBuffer();
        // A frame an earlier test recorded or took for painting and never painted still holds
        // its batch and the flushing flag.
        RenderContext.releasePending();
        RenderContext.clearFlush();
        // The shader table, quality and culling a fresh process starts with.
        ShaderManager.setCurrentIndex(-1);
        GsManager.qualityIndex = -1;
        RenderContext.setCulling(true);
    }

    /**
     * Boots with the screen bounds edition.cs sets (ratios: MaxScreenRatio as JSON), writes
     * config.cs and start.cs, and runs the first update on a screen of width by height.
     */
    GsManager firstUpdate(int[] bounds, String ratios, Script config, Script start, int width, int height)
            throws Exception {
        write("config.cs", config);
        write("start.cs", start);
        Script edition = new Script();
        edition.fn("Main_0")
                .set("MinScreenW").num(bounds[0]).op(8, -2).set("MinScreenH").num(bounds[1]).op(8, -2)
                .set("MaxScreenW").num(bounds[2]).op(8, -2).set("MaxScreenH").num(bounds[3]).op(8, -2)
                .let("MaxScreenRatio", Script.name(-730189122, 1), ratios)
                .op(10, 0).op(14, 0);
        GsManager manager = boot(edition);
        screen = new int[] {width, height};
        manager.updateFrame();
        return manager;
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

    interface Conversation {
        void talk(DataInputStream in, DataOutputStream out) throws Exception;
    }

    /** A loopback server that holds one conversation until either side closes. */
    static ServerSocket serve(Conversation conversation) throws IOException {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                conversation.talk(new DataInputStream(socket.getInputStream()), new DataOutputStream(socket.getOutputStream()));
            } catch (Exception e) {
                // the connection closed
            }
        }).start();
        return server;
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
