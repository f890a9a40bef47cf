package engine;

import adapter.AdaGL;
import adapter.AdaIO;

import common.RenderNode;
import common.ScriptObj;

import core.ObjVector;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

/**
 * A running engine for the drawing tests: the host's update and paint calls on a 200x100 screen,
 * with start.cs as the first page, config.cs naming a font image, and a shader table (9001.te)
 * whose programs each declare their name on the first line of the vertex source, as HostGL reads.
 */
final class Stage {
    static final String FONT = Script.name(209417399, 4), BEGIN = Script.name(-1560965522, 2),
            DRAW = Script.name(81078051, 4), SUSPEND = Script.name(1252859529, 0);
    final Vm vm = new Vm();
    final AdaGL gl = new AdaGL(200, 100);
    GsManager manager;

    interface Body {
        void write(DataOutputStream out) throws Exception;
    }

    /** Writes a patch file in the engine's big-endian format. */
    static void put(String name, Body body) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        body.write(out);
        AdaIO.setFileContent(AdaIO.PatchDirectory + "/" + name, bytes.toByteArray());
    }

    static void text(String name, String text) throws Exception {
        AdaIO.setFileContent(AdaIO.PatchDirectory + "/" + name, text.getBytes("UTF-8"));
    }

    /** A w x h image of one opaque frame (sequence 0 = that frame). */
    static void image(String name, int w, int h) throws Exception {
        image(name, w, h, 0);
    }

    /** A w x h image of one frame whose sequence 0 draws frame part. */
    static void image(String name, int w, int h, int part) throws Exception {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(pixels)) {
            for (int i = 0; i < w * h; i++) {
                zip.write(new byte[] {-1, 0, 0, -1});
            }
        }
        put(name, out -> {
            out.write(new byte[17]);
            out.writeBoolean(false);
            out.writeBoolean(false);
            out.writeBoolean(false);
            out.writeBoolean(true);
            out.writeShort(1);
            out.writeShort(1);
            out.writeShort(1);
            floats(out, 0, 0, 1, 1, w, h);
            floats(out, 0, 0, 0, 0, 0, 1);
            floats(out, part, 0, 0, 1, 1, 0, 1);
            out.writeInt(w);
            out.writeInt(h);
            out.writeInt(pixels.size());
            out.write(pixels.toByteArray());
        });
    }

    static void floats(DataOutputStream out, float... values) throws Exception {
        for (float v : values) {
            out.writeFloat(v);
        }
    }

    static void shorts(DataOutputStream out, int... values) throws Exception {
        for (int v : values) {
            out.writeShort(v);
        }
    }

    /** Programs for every shader name the engine asks for; all variant bits allowed. */
    static void shaders(String... extra) throws Exception {
        String[] names = {"depth", "geometry_emissive", "geometry_outline", "particle20", "particle21",
            "particle30", "particle31", "trail", "trail_t", "quadrangle", "standard", "shape", "shadowf",
            "font01", "font23", "expand", "dualdown", "dualup", "smblur", "ninepanel"};
        StringBuilder defs = new StringBuilder();
        List<String> all = new ArrayList<>(List.of(names));
        all.addAll(List.of(extra));
        for (String name : all) {
            defs.append(defs.length() == 0 ? "" : ",").append("\"").append(name).append("\",\"\",\"")
                    .append(name).append("\",\"").append(name).append("\",\"11111111\"");
            text(name + ".vs", "// " + name + "\nattribute vec4 att_Vertex;\nuniform vec4 uni_Color;\n");
            text(name + ".fs", "void main() {}\n");
        }
        text("9001.te", "[[\"id\",\"defs\"],[1,[" + defs + "]],[2,[]],[3,[]]]");
    }

    /** A camera array in var: fov, near, far, position, target, roll, params. */
    static Script.Fn camera(Script.Fn f, int var, float fov) {
        for (float v : new float[] {fov, 1, 100, 0, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0}) {
            f.dec(v).op(23, var);
        }
        return f;
    }

    /**
     * start.cs: global M = make(name, depth) (var 1), then setup, then every frame a layer under a
     * camera looking from z 10 at the origin (var 0), each, M drawn at the origin, and a suspend.
     */
    static Script page(String make, String name, int depth, Consumer<Script.Fn> setup,
            Consumer<Script.Fn> each) {
        Script s = new Script();
        Script.Fn f = camera(s.fn("Main_0"), 0, 35);
        f.str(name).num(depth).call(make, 2).op(22, 1).set("M").op(5, 1).op(8, -2);
        setup.accept(f);
        int loop = f.pc();
        f.num(1).op(5, 0).call(BEGIN, 2).op(9, 0);
        each.accept(f);
        f.op(5, 1).dec(0).dec(0).dec(0).call(DRAW, 2).op(9, 0)
                .call(SUSPEND, 2).op(9, 0).jump(16, loop);
        return s;
    }

    /** Sets up the host; shaders lists the material programs. Resource files are written next. */
    Stage(String... shaders) throws Exception {
        HostGL.reset();
        ScriptSettings.setNum("MinScreenW", 200);
        ScriptSettings.setNum("MinScreenH", 100);
        ScriptSettings.setNum("MaxScreenW", 400);
        ScriptSettings.setNum("MaxScreenH", 200);
        ScriptSettings.setObj("MaxScreenRatio", new ScriptObj(new ObjVector()));
        ScriptSettings.setNum("FramesPerSecond", 25);
        shaders(shaders);
        image("font.ie", 2, 2);
    }

    /** Boots the engine with start as the first page. */
    Stage start(Script start) throws Exception {
        Script config = new Script();
        config.fn("Main_0").num(16).str("font.ie").num(0).dec(1).call(FONT, 0).op(9, 0).op(10, 0).op(14, 0);
        Vm.write("config.cs", config);
        Vm.write("start.cs", start);
        Script edition = new Script();
        edition.fn("Main_0").op(10, 0).op(14, 0);
        manager = vm.boot(edition);
        ScriptSettings.setNum("ShaderTable", 9001);
        vm.screen = new int[] {200, 100};
        return this;
    }

    /** Puts back the shader selection and settings the stage changed, for the tests that follow. */
    static void reset() {
        ShaderManager.setCurrentIndex(-1);
        GsManager.qualityIndex = -1;
        GsVM.removeGlobal("ShaderTable");
        GsVM.removeGlobal("Quality");
        RenderContext.setCulling(true);
    }

    /** One update: the page's script runs and its batch is recorded. */
    void update() {
        manager.updateFrame();
    }

    /** Updates and paints until a recorded frame has been drawn; returns the draws of that paint. */
    List<HostGL.Draw> run() {
        for (int i = 0; i < 12; i++) {
            update();
            if (manager.requirePaint()) {
                HostGL.draws.clear();
                manager.paintFrame(gl);
                if (!HostGL.draws.isEmpty()) {
                    return HostGL.draws;
                }
            }
        }
        return HostGL.draws;
    }

    /** The commands recorded into the pass the script drew last. */
    static List<RenderNode> recorded() {
        List<RenderNode> nodes = new ArrayList<>();
        ObjVector list = RenderContext.getScene().drawList;
        for (int i = 0; i < list.size(); i++) {
            nodes.add((RenderNode) list.get(i));
        }
        return nodes;
    }
}
