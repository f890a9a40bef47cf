package engine;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Writes a composite (.ce): the composite, module, animation and image name tables, then the
 * sequences added with seq. Keys are 18 floats: start frame, type, index, time, position, scale,
 * rotation, opacity, duration, deltas offset (-1 none), curve offset (-1 none), time offset.
 */
final class Ce {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);
    private final String[][] tables;
    private int count;

    Ce(String[]... tables) {
        this.tables = tables;
    }

    /** One channel: keys, deltas, curves, curve points and euler rotations (two shorts a frame). */
    static float[][] ch(float[] keys, float[] deltas, float[] curves, float[] points, float[] euler) {
        return new float[][] {keys, deltas, curves, points, euler};
    }

    static float[] key(int start, int type, int index, int time, float x, float y, float s, float rz,
            float opacity, int deltas, int curve) {
        return new float[] {start, type, index, time, x, y, 0, s, s, 1, 0, 0, rz, opacity, 0, deltas, curve, 0};
    }

    /**
     * A sequence of frames; flags are event pairs; camera holds 33-value keys (no curve points) and
     * clip the near and far planes (and two params for the parallel form, which reads the same keys).
     */
    Ce seq(int frames, boolean loop, int blendMode, int[] flags, float[] camera, float[] clip,
            float[][]... channels) throws Exception {
        count++;
        Stage.shorts(out, 0, flags.length);
        Stage.shorts(out, flags);
        Stage.shorts(out, 0, 0, camera.length);
        Stage.floats(out, camera);
        Stage.shorts(out, 2, -1, -1, clip.length);
        Stage.floats(out, clip);
        out.writeShort(camera.length);
        Stage.floats(out, camera);
        Stage.shorts(out, 2, -1, -1, clip.length);
        Stage.floats(out, clip);
        out.writeShort(channels.length);
        for (float[][] c : channels) {
            out.writeBoolean(c[2].length > 0);
            out.writeBoolean(c[4].length > 0);
            out.writeByte(0);
            out.writeShort(frames);
            out.writeBoolean(false);
            out.writeShort(0);
            out.writeShort(c[0].length / 18);
            Stage.floats(out, c[0]);
            out.writeShort(c[1].length);
            Stage.floats(out, c[1]);
            out.writeShort(c[2].length);
            Stage.floats(out, c[2]);
            for (int part = 3; part < 5; part++) {
                out.writeShort(c[part].length);
                for (float v : c[part]) {
                    out.writeShort((int) v);
                }
            }
        }
        out.writeShort(frames);
        out.writeBoolean(loop);
        out.writeBoolean(false);
        Stage.shorts(out, blendMode, 0);
        out.writeBoolean(false);
        out.writeShort(0);
        return this;
    }

    void write(String name) throws Exception {
        Stage.put(name, file -> {
            for (String[] table : tables) {
                file.writeShort(table.length);
                for (String s : table) {
                    file.writeUTF(s);
                }
            }
            file.writeShort(count);
            file.write(bytes.toByteArray());
        });
    }
}
