package engine;

import adapter.AdaGL;
import adapter.AdaIO;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Runs the engine as the host does: updateFrame records a frame from the page scripts and
 * paintFrame draws it with AdaGL on HostGL. Also writes test images in the .ie format.
 */
final class Frames {
    static final int W = 320, H = 240;
    static final String SELECT_LAYER = Script.name(-1927375779, 1), SUSPEND = Script.name(1252859529, 0),
            FONT_IMAGE = Script.name(209417399, 4);
    final Vm vm = new Vm();
    GsManager manager;
    AdaGL gl;
    /** The Quality edition.cs sets: 0 draws with FlowlightShader, more with OutlineShader. */
    int quality;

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

    /**
     * Boots with a video memory budget in KB, config.cs naming font.ie as the image font, and page
     * as start.cs, then runs frames until one is painted.
     */
    Frames start(int videoKB, Script page) throws Exception {
        HostGL.reset();
        // A frame that failed in an earlier test is still held for painting.
        RenderContext.releasePending();
        vm.screen = new int[] {W, H};
        image("font.ie", 4, 4, new float[][] {{0, 0, 1, 1, 4, 4}}, new float[][] {{0, 0, 0, 4, 4, 1}},
                new float[][] {{0, 0, 0, 1, 1, 0, 1}});
        Script edition = new Script();
        edition.fn("Main_0").set("VideoMemory").num(videoKB).op(8, -2).set("MinScreenW").num(W).op(8, -2)
                .set("MaxScreenW").num(W).op(8, -2).set("MinScreenH").num(H).op(8, -2)
                .set("MaxScreenH").num(H).op(8, -2).set("FramesPerSecond").num(30).op(8, -2)
                .set("Quality").num(quality).op(8, -2).set("ShaderTable").num(0).op(8, -2)
                .set("MaxScreenRatio").call(GsVMTest.NEW_ARRAY, 0).op(8, -2).op(10, 0).op(14, 0);
        Script config = new Script();
        config.fn("Main_0").num(16).str("font.ie").num(1).dec(1).call(FONT_IMAGE, 0).op(9, 0).op(10, 0).op(14, 0);
        Vm.write("config.cs", config);
        Vm.write("start.cs", page);
        manager = vm.boot(edition);
        gl = new AdaGL(W, H);
        for (int i = 0; i < 8; i++) {
            step();
        }
        return this;
    }

    /** One update and, when a recorded frame is ready, one paint. */
    void step() {
        manager.updateFrame();
        if (manager.requirePaint()) {
            manager.paintFrame(gl);
        }
    }

    /**
     * The 2D model matrix of a draw on the screen, from its uni_MatrixProjectionViewModel: m00,
     * m10, m01, m11, then the translation.
     */
    static float[] model(HostGL.Draw draw) {
        float[] m = draw.uniforms.get("uni_MatrixProjectionViewModel");
        return new float[] {m[0] * W / 2, -m[1] * H / 2, m[4] * W / 2, -m[5] * H / 2, (m[12] + 1) * W / 2,
            (1 - m[13]) * H / 2};
    }

    /** Records and paints one frame; returns its draws. */
    List<HostGL.Draw> frame() {
        HostGL.draws.clear();
        HostGL.stencils.clear();
        step();
        return HostGL.draws;
    }

    /**
     * Writes an uncompressed RGBA .ie image: frame rects [u0, v0, u1, v1, w, h], sequences
     * ([0] first part's float index, [3], [4] values, [5] part count) and parts [frame, x, y,
     * sx, sy, rotation, alpha]. Pixels are opaque white. Write after new Frames(), which sets up
     * the files.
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
                for (float f : row) {
                    out.writeFloat(f);
                }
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
}
