package engine;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * The host's GL driver for engine tests, on top of Robolectric's: it answers an extension
 * string, names buffers, finds uniforms and attributes in the sources a program was linked from,
 * and records programs used and draw calls. Use with @Config(shadows = HostGL.class) and call
 * reset() before each test.
 */
@Implements(GLES20.class)
public class HostGL extends ShadowGLES20 {
    /** One draw: the program in use, the GL mode, the vertex count and the vertex data bound. */
    public static final class Draw {
        public final String program;
        public final int mode;
        public final int count;
        public final float[] vertices;

        Draw(String program, int mode, int count, float[] vertices) {
            this.program = program;
            this.mode = mode;
            this.count = count;
            this.vertices = vertices;
        }
    }

    public static String extensions = "GL_OES_packed_depth_stencil GL_OES_depth_texture";
    public static final List<Draw> draws = new ArrayList<>();
    /** Program name to the name given by its vertex source's first "// name" line. */
    static final HashMap<Integer, String> names = new HashMap<>();
    static final HashMap<Integer, String> sources = new HashMap<>();
    static final HashMap<Integer, StringBuilder> linked = new HashMap<>();
    static final HashMap<String, Integer> attributes = new HashMap<>();
    static int buffers, current;
    static float[] vertexData;

    public static void reset() {
        draws.clear();
        names.clear();
        sources.clear();
        linked.clear();
        attributes.clear();
        current = 0;
        vertexData = null;
    }

    @Implementation
    protected static String glGetString(int name) {
        return extensions;
    }

    @Implementation
    protected static void glGenBuffers(int n, int[] ids, int offset) {
        for (int i = 0; i < n; i++) {
            ids[offset + i] = ++buffers;
        }
    }

    @Implementation
    protected static void glShaderSource(int shader, String source) {
        sources.put(shader, source);
    }

    @Implementation
    protected static void glAttachShader(int program, int shader) {
        linked.computeIfAbsent(program, p -> new StringBuilder()).append(sources.get(shader));
    }

    @Implementation
    protected static void glUseProgram(int program) {
        current = program;
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        return locate(program, name);
    }

    @Implementation
    protected static void glBindAttribLocation(int program, int index, String name) {
        attributes.put(program + name, index);
    }

    /** Attributes the program's sources declare are at the location bound before linking. */
    @Implementation
    protected static int glGetAttribLocation(int program, String name) {
        return locate(program, name) < 0 ? -1 : attributes.getOrDefault(program + name, -1);
    }

    private static int locate(int program, String name) {
        StringBuilder source = linked.get(program);
        return source == null ? -1 : source.indexOf(" " + name + ";");
    }

    @Implementation
    protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride,
            Buffer data) {
        if (index == 0 && data instanceof java.nio.ByteBuffer) {
            java.nio.FloatBuffer floats = ((java.nio.ByteBuffer) data).duplicate()
                    .order(java.nio.ByteOrder.nativeOrder()).asFloatBuffer();
            vertexData = new float[floats.remaining()];
            floats.get(vertexData);
        }
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        draws.add(new Draw(programName(), mode, count, vertexData));
    }

    @Implementation
    protected static void glDrawElements(int mode, int count, int type, int offset) {
        draws.add(new Draw(programName(), mode, count, null));
    }

    /** The first line of a program's vertex source, "// name", names it. */
    private static String programName() {
        StringBuilder source = linked.get(current);
        if (source == null) {
            return null;
        }
        int start = source.indexOf("// ");
        return start < 0 ? null : source.substring(start + 3, source.indexOf("\n", start)).trim();
    }
}
