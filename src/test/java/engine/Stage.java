package engine;

import adapter.AdaGL;
import adapter.AdaIO;

import common.RenderNode;

import core.ObjVector;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

/**
 * A running engine for the drawing tests, as the host runs it: updateFrame records a frame from the
 * page scripts and paintFrame draws it with AdaGL on HostGL; config.cs names the shipped font.ie as
 * the image font and start.cs is the first page. start(page) runs on a 200x100 screen with a shader table
 * (9001.te) whose programs each declare their name on the first line of the vertex source, as
 * HostGL reads; start(videoKB, page) on a W x H screen with the shipped table. Also writes the
 * test files: .ie images and other patch files in the engine's big-endian format.
 */
final class Stage {
    static final int W = 320, H = 240;
    static final String FONT = Script.name(209417399, 4), BEGIN = Script.name(-1560965522, 2),
            DRAW = Script.name(81078051, 4), SUSPEND = Script.name(1252859529, 0),
            SELECT_LAYER = Script.name(-1927375779, 1);
    final Vm vm = new Vm();
    final String[] shaders;
    GsManager manager;
    AdaGL gl;
    /** The Quality edition.cs sets: 0 draws with FlowlightShader, more with OutlineShader. */
    int quality;

    /** shaders lists the material programs of 9001.te. Resource files are written next. */
    Stage(String... shaders) {
        this.shaders = shaders;
    }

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

    /** A w x h image of one frame (sequence 0 = that frame). */
    static void image(String name, int w, int h) throws Exception {
        image(name, w, h, new float[][] {{0, 0, 1, 1, w, h}}, new float[][] {{0, 0, 0, 0, 0, 1}},
                new float[][] {{0, 0, 0, 1, 1, 0, 1}});
    }

    /**
     * Writes an RGBA .ie image: frame rects [u0, v0, u1, v1, w, h], sequences ([0] first part's
     * float index, [3], [4] values, [5] part count) and parts [frame, x, y, sx, sy, rotation,
     * alpha]. Pixels are opaque white. Write after new Stage(), which sets up the files.
     */
    static void image(String name, int w, int h, float[][] frames, float[][] sequences, float[][] parts)
            throws Exception {
        AdaIO.setFileContent(AdaIO.PatchDirectory + "/" + name, image(w, h, frames, sequences, parts));
    }

    static byte[] image(int w, int h, float[][] frames, float[][] sequences, float[][] parts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[17]);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeBoolean(true);
        out.writeBoolean(true);
        out.writeShort(frames.length);
        out.writeShort(sequences.length);
        out.writeShort(parts.length);
        for (float[][] table : new float[][][] {frames, sequences, parts}) {
            for (float[] row : table) {
                floats(out, row);
            }
        }
        out.writeInt(w);
        out.writeInt(h);
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(pixels)) {
            byte[] white = new byte[w * h * 4];
            java.util.Arrays.fill(white, (byte) -1);
            zip.write(white);
        }
        out.writeInt(w * h * 4);
        out.write(pixels.toByteArray());
        return bytes.toByteArray();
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

    /** A page's Main_0 that selects screen layer 0; end it with loop. */
    static Script.Fn main(Script page) {
        return layer(page.fn("Main_0"));
    }

    /** Selects screen layer 0. */
    static Script.Fn layer(Script.Fn main) {
        return main.num(0).call(SELECT_LAYER, 0).op(9, 0);
    }

    /** Waits for the next frame, then runs Main_0 again from the start. */
    static Script loop(Script page, Script.Fn main) {
        return loop(page, main, 0);
    }

    /** Waits for the next frame, then runs Main_0 again from pc top. */
    static Script loop(Script page, Script.Fn main, int top) {
        main.call(SUSPEND, 0).op(9, 0).jump(16, top);
        return page;
    }

    /** Boots the engine on a 200x100 screen with the 9001 table and start as the first page. */
    Stage start(Script start) throws Exception {
        shaders(shaders);
        return boot(new int[] {200, 100, 400, 200}, 64 * 1024, 9001, start);
    }

    /** Boots on a W x H screen with a video memory budget in KB, then runs frames until one is painted. */
    Stage start(int videoKB, Script page) throws Exception {
        boot(new int[] {W, H, W, H}, videoKB, 0, page);
        for (int i = 0; i < 8; i++) {
            step();
        }
        return this;
    }

    /** bounds: the screen's width and height, then MaxScreenW and MaxScreenH. */
    private Stage boot(int[] bounds, int videoKB, int table, Script page) throws Exception {
        HostGL.reset();
        Script edition = new Script();
        edition.fn("Main_0").set("VideoMemory").num(videoKB).op(8, -2).set("MinScreenW").num(bounds[0]).op(8, -2)
                .set("MaxScreenW").num(bounds[2]).op(8, -2).set("MinScreenH").num(bounds[1]).op(8, -2)
                .set("MaxScreenH").num(bounds[3]).op(8, -2).set("FramesPerSecond").num(30).op(8, -2)
                .set("Quality").num(quality).op(8, -2).set("ShaderTable").num(table).op(8, -2)
                .set("MaxScreenRatio").call(GsVMTest.NEW_ARRAY, 0).op(8, -2).op(10, 0).op(14, 0);
        Script config = new Script();
        config.fn("Main_0").num(16).str("font.ie").num(1).dec(1).call(FONT, 0).op(9, 0).op(10, 0).op(14, 0);
        Vm.write("config.cs", config);
        Vm.write("start.cs", page);
        manager = vm.boot(edition);
        vm.screen = new int[] {bounds[0], bounds[1]};
        gl = new AdaGL(bounds[0], bounds[1]);
        return this;
    }

    /** One update: the page's script runs and its batch is recorded. */
    void update() {
        manager.updateFrame();
    }

    /** One update and, when a recorded frame is ready, one paint. */
    void step() {
        update();
        if (manager.requirePaint()) {
            manager.paintFrame(gl);
        }
    }

    /** Records and paints one frame; returns its draws. */
    List<HostGL.Draw> frame() {
        HostGL.draws.clear();
        HostGL.stencils.clear();
        step();
        return HostGL.draws;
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

    /**
     * The 2D model matrix of a draw on the W x H screen, from its uni_MatrixProjectionViewModel:
     * m00, m10, m01, m11, then the translation.
     */
    static float[] model(HostGL.Draw draw) {
        float[] m = draw.uniforms.get("uni_MatrixProjectionViewModel");
        return new float[] {m[0] * W / 2, -m[1] * H / 2, m[4] * W / 2, -m[5] * H / 2, (m[12] + 1) * W / 2,
            (1 - m[13]) * H / 2};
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
