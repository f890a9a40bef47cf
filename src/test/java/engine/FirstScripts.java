package engine;

import java.io.File;
import java.nio.file.Files;

/**
 * Writes the shipped first scripts (edition.cs, config.cs, start.cs) and the placeholder font
 * image: run main to write them into src/main/assets.
 */
public class FirstScripts {
    static final File ASSETS = new File("src/main/assets");
    static final String LOG = Script.name(73596374, 1);
    static final String RECT = Script.name(-1759097887, 4);
    static final String TEXT = Script.name(-73412604, 2);
    static final String FONT = Script.name(209417399, 4);
    static final String CREATE_FONT = Script.name(1158881378, 6);
    static final String WAIT = Script.name(1252859529, 0);
    static final String LAYER = Script.name(-1927375779, 1);

    /** Memory budgets (KB), screen bounds, ratio margins ([ratio, margin] pairs), pace, shaders. */
    static Script edition() {
        Script s = new Script();
        Script.Fn f = s.fn("Main_0");
        int[] values = {256 * 1024, 32 * 1024, 128 * 1024, 960, 640, 1280, 768, 30, 0};
        String[] names = {"TotalMemory", "KeepMemory", "VideoMemory", "MinScreenW", "MinScreenH", "MaxScreenW",
                "MaxScreenH", "FramesPerSecond", "ShaderTable"};
        for (int i = 0; i < names.length; i++) {
            f.set(names[i]).num(values[i]).op(8, -2);
        }
        // var 0 starts empty: a pooled VM keeps the slots of its last call.
        f.op(10, 0).op(22, 0).dec(0).op(23, 0).num(0).op(23, 0).dec(2).op(23, 0).num(40).op(23, 0);
        f.set("MaxScreenRatio").op(5, 0).op(8, -2).op(10, 0).op(14, 0);
        return s;
    }

    /** Font image and size for the sprite font, then font 0 from font0.bin in a 512 x 512 atlas. */
    static Script config() {
        Script s = new Script();
        s.fn("Main_0").num(24).str("font.ie").num(1).dec(1).call(FONT, 0).op(9, 0)
                .num(0).num(512).num(512).num(4).dec(0).dec(0).call(CREATE_FONT, 0).op(9, 0)
                .op(10, 0).op(14, 0);
        return s;
    }

    /** The first page: logs once, then each frame, on layer 0, a panel and the game's name. */
    static Script start() {
        Script s = new Script();
        Script.Fn f = s.fn("Main_0").str("start.cs").call(LOG, 0).op(9, 0);
        int loop = f.pc();
        f.num(0).call(LAYER, 0).op(9, 0).num(80).num(80).get("ScreenW").num(160).op(19, 12).get("ScreenH")
                .num(160).op(19, 12).call(RECT, 0).op(9, 0).str("ga2").num(0).call(TEXT, 0).op(9, 0).call(WAIT, 0).op(9, 0).jump(16, loop);
        return s;
    }

    /** The sprite font's placeholder: a white 4 x 4 image, one frame, one sequence of it. */
    static byte[] fontImage() throws Exception {
        return Stage.image(4, 4, new float[][] {{0, 0, 1, 1, 4, 4}}, new float[][] {{0, 0, 0, 4, 4, 1}},
                new float[][] {{0, 0, 0, 1, 1, 0, 1}});
    }

    public static void main(String[] args) throws Exception {
        Files.write(new File(ASSETS, "edition.cs").toPath(), edition().bytes());
        Files.write(new File(ASSETS, "config.cs").toPath(), config().bytes());
        Files.write(new File(ASSETS, "start.cs").toPath(), start().bytes());
        Files.write(new File(ASSETS, "font.ie").toPath(), fontImage());
    }
}
