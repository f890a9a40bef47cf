package engine;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * The host's GL driver for engine tests, on top of Robolectric's: it answers an extension
 * string, names buffers, finds uniforms and attributes in the sources a program was linked from,
 * and records programs used, draw calls with the vertices they draw and the uniforms set, texture
 * uploads and deletes, and stencil functions. Use with @Config(shadows = HostGL.class) and call
 * reset() before each test.
 */
@Implements(GLES20.class)
public class HostGL extends ShadowGLES20 {
    /** One draw: the program in use, the GL mode, the vertex count, the vertices drawn and the uniforms set. */
    public static final class Draw {
        public final String program;
        public final int mode;
        public final int count;
        public final float[] vertices;
        public final HashMap<String, float[]> uniforms;
        /** The sources the program was linked from. */
        public final String source = linked.containsKey(current) ? linked.get(current).toString() : null;
        /** The framebuffer drawn into. */
        public final int framebuffer = HostGL.framebuffer;

        Draw(String program, int mode, int count, float[] vertices) {
            this.program = program;
            this.mode = mode;
            this.count = count;
            this.vertices = vertices;
            this.uniforms = new HashMap<>(values.getOrDefault(current, new HashMap<>()));
        }
    }

    public static String extensions = "GL_OES_packed_depth_stencil GL_OES_depth_texture";
    /** Synchronized: the paint thread adds while a test may read programs(). */
    public static final List<Draw> draws = Collections.synchronizedList(new ArrayList<>());
    /** Program name to the name given by its vertex source's first "// name" line. */
    static final HashMap<Integer, String> names = new HashMap<>();
    static final HashMap<Integer, String> sources = new HashMap<>();
    static final HashMap<Integer, StringBuilder> linked = new HashMap<>();
    static final HashMap<String, Integer> attributes = new HashMap<>();
    /** "program:location" to uniform name, and each program's uniform values. */
    static final HashMap<String, String> uniformNames = new HashMap<>();
    static final HashMap<Integer, HashMap<String, float[]>> values = new HashMap<>();
    /** Float copies of the data given to each array buffer. */
    static final HashMap<Integer, float[]> bufferData = new HashMap<>();
    /** Textures uploaded (id, width, height) and deleted. */
    public static final List<int[]> uploads = new ArrayList<>();
    public static final List<Integer> deleted = new ArrayList<>();
    /** Each stencil function set: func, ref, mask. */
    public static final List<int[]> stencils = new ArrayList<>();
    static int buffers, current, arrayBuffer, vertexStride, boundTexture, framebuffer;
    static float[] vertexData;

    /** The programs drawn with so far, in order. */
    public static List<String> programs() {
        List<String> programs = new ArrayList<>();
        synchronized (draws) {
            for (Draw draw : draws) {
                programs.add(draw.program);
            }
        }
        return programs;
    }

    public static void reset() {
        draws.clear();
        names.clear();
        sources.clear();
        linked.clear();
        attributes.clear();
        bufferData.clear();
        stencils.clear();
        uploads.clear();
        deleted.clear();
        uniformNames.clear();
        values.clear();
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
    protected static void glBindBuffer(int target, int buffer) {
        if (target == GLES20.GL_ARRAY_BUFFER) {
            arrayBuffer = buffer;
        }
    }

    @Implementation
    protected static void glBufferData(int target, int size, Buffer data, int usage) {
        if (target == GLES20.GL_ARRAY_BUFFER && data instanceof ByteBuffer) {
            bufferData.put(arrayBuffer, floats((ByteBuffer) data, 0));
        }
    }

    @Implementation
    protected static void glBindFramebuffer(int target, int id) {
        framebuffer = id;
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        boundTexture = texture;
    }

    @Implementation
    protected static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border,
            int format, int type, Buffer pixels) {
        uploads.add(new int[] {boundTexture, width, height});
    }

    @Implementation
    protected static void glDeleteTextures(int n, int[] textures, int offset) {
        for (int i = 0; i < n; i++) {
            deleted.add(textures[offset + i]);
        }
    }

    @Implementation
    protected static void glStencilFunc(int func, int ref, int mask) {
        stencils.add(new int[] {func, ref, mask});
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
        int location = locate(program, name);
        uniformNames.put(program + ":" + location, name);
        return location;
    }

    @Implementation
    protected static void glUniform4fv(int location, int count, float[] value, int offset) {
        setUniform(location, Arrays.copyOfRange(value, offset, offset + count * 4));
    }

    @Implementation
    protected static void glUniform4fv(int location, int count, FloatBuffer value) {
        float[] copy = new float[Math.min(count * 4, value.remaining())];
        value.duplicate().get(copy);
        setUniform(location, copy);
    }

    @Implementation
    protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
        setUniform(location, Arrays.copyOfRange(value, offset, offset + count * 16));
    }

    private static void setUniform(int location, float[] value) {
        values.computeIfAbsent(current, p -> new HashMap<>()).put(uniformNames.get(current + ":" + location), value);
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
        return source == null ? -1 : Math.max(source.indexOf(" " + name + ";"), source.indexOf(" " + name + "["));
    }

    @Implementation
    protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride,
            Buffer data) {
        if (index == 0 && data instanceof ByteBuffer) {
            vertexData = floats((ByteBuffer) data, 0);
            vertexStride = stride == 0 ? size : stride / 4;
        }
    }

    /** From a bound array buffer. */
    @Implementation
    protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride,
            int offset) {
        if (index == 0 && bufferData.containsKey(arrayBuffer)) {
            float[] data = bufferData.get(arrayBuffer);
            vertexData = Arrays.copyOfRange(data, offset / 4, data.length);
            vertexStride = stride == 0 ? size : stride / 4;
        }
    }

    private static float[] floats(ByteBuffer data, int offset) {
        FloatBuffer floats = data.duplicate().order(ByteOrder.nativeOrder()).asFloatBuffer();
        float[] result = new float[floats.remaining()];
        floats.get(result);
        return result;
    }

    /** Records the vertices drawn: count of them from first, out of the data bound to attribute 0. */
    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        float[] drawn = vertexData == null ? null : Arrays.copyOfRange(vertexData,
                Math.min(first * vertexStride, vertexData.length),
                Math.min((first + count) * vertexStride, vertexData.length));
        draws.add(new Draw(programName(), mode, count, drawn));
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
