package common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import adapter.AdaGL;
import adapter.AdaHTTP;
import adapter.AdaIO;
import adapter.AdaTTF;
import android.util.Base64;
import core.HashMap;
import core.HttpCallback;
import core.Matrix4;
import core.NumObj;
import core.NumVector;
import core.ObjQueue;
import core.ObjVector;
import core.Vector3;
import core.Vector4;
import drawable.Preloader;
import engine.GsManager;
import engine.MusicPlayer;
import engine.RenderContext;
import engine.ScriptSettings;
import extend.Ext_Json;
import game.extension.LcgRandom;
import math.Camera;
import math.Ray;

/**
 * Static helpers of the engine, the script VM and the script bridge.
 */
public final class Toolkit {

    private static final long startTime = System.currentTimeMillis();

    private static final LcgRandom random = new LcgRandom();
    private static final HashMap savedSeeds = new HashMap();

    /** Names whose full resource is being fetched, and those fetched, as {name, extra}. */
    private static final HashMap requested = new HashMap();
    private static final ObjQueue downloaded = new ObjQueue();

    private static final Matrix4 tmpMatrix = new Matrix4();
    private static final Vector4 tmpVec4 = new Vector4();
    private static final Ray tmpRay = new Ray();

    /* ---------------- buffers ---------------- */

    public static ByteBuffer getNativeBuffer(int bytes) {
        return AdaTTF.getNativeByteBuffer(bytes);
    }

    /** Uploads data into a new GL buffer bound to target and returns its name. */
    public static int buildBuffer(AdaGL gl, int target, ByteBuffer data) {
        return AdaTTF.buildVertexBuffer(gl, target, data);
    }

    /** Closes a resource stream on a load's error path; null and errors from closing are ignored. */
    public static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    /* ---------------- resources ---------------- */

    /** A full resource was loaded. */
    public static void logResource(String name) {
        Logger.log("resource " + name);
    }

    /** Only the outline of name is here: fetch the full resource from the resource server. */
    public static void loadResource(String name) {
        loadResource(name, null);
    }

    /** extra is handed to the loader with the resource, as the channel of a sound. */
    public static void loadResource(final String name, final String extra) {
        synchronized (requested) {
            if (requested.get(name) != null) {
                return;
            }
            requested.put(name, name);
        }
        final String path = AdaIO.cachedPath(name);
        AdaHTTP.httpDownload(ScriptSettings.resourceUrl + path, new HttpCallback() {
            public void onProgress(int read, int total) {
            }

            public void onFail() {
                synchronized (requested) {
                    requested.del(name);
                }
            }

            public void onSuccess(byte[] content) {
                AdaIO.setFileContent(path, content);
                synchronized (requested) {
                    downloaded.appendLast(new String[] {name, extra});
                }
            }
        });
    }

    /** Runs every update: the fetched resources are preloaded to replace their outlines. */
    public static void checkDownload() {
        while (true) {
            String[] item;
            synchronized (requested) {
                if (downloaded.size() == 0) {
                    return;
                }
                item = (String[]) downloaded.removeFirst();
                requested.del(item[0]);
            }
            if (item[1] != null) {
                MusicPlayer.preload(item[0], item[1]);
            } else {
                Preloader.load(item[0]);
            }
        }
    }

    /** The resource name of a numbered resource: 12 and ".pe" give "0012.pe". */
    public static String transName(int id, String ext) {
        return String.format("%04d", id) + ext;
    }

    /* ---------------- numbers and text ---------------- */

    /**
     * The decimal digits of n: [0] is the digit count, [1] holds '-' for a negative number (a
     * slot the caller may reuse for a sign) and the digits of |n| start at [2].
     */
    public static char[] parseNumber(int n) {
        String digits = Long.toString(Math.abs((long) n));
        char[] result = new char[digits.length() + 2];
        result[0] = (char) digits.length();
        result[1] = n < 0 ? '-' : '+';
        digits.getChars(0, digits.length(), result, 2);
        return result;
    }

    public static int intLength(int n) {
        return String.valueOf(n).length();
    }

    /** The signed number written in s from index from up to to. */
    public static int stringToInt(String s, int from, int to) {
        return Integer.parseInt(s.substring(from, to));
    }

    public static int toInt(ScriptObj v) {
        return (int) toDouble(v);
    }

    public static float toFloat(ScriptObj v) {
        return (float) toDouble(v);
    }

    private static double toDouble(ScriptObj v) {
        switch (v.type()) {
        case 1:
            return v.getBol() ? 1 : 0;
        case 2:
            return v.getNum();
        case 3:
            return Double.parseDouble(v.getStr().trim());
        case 6:
            return toDouble(v.getRef());
        case 7:
            return v.getDec();
        case 9:
            return v.getBig().value;
        default:
            return 0;
        }
    }

    /** The value as a number with the given count of decimals. */
    public static String toString(ScriptObj v, int decimals) {
        return String.format("%." + decimals + "f", toDouble(v));
    }

    public static void transVector(NumVector in, ObjVector out) {
        for (int i = 0; i < in.size(); i++) {
            out.append(new ScriptObj(in.get(i)));
        }
    }

    /**
     * Rectangles as {x, y, width, height}: out receives the overlap of a and b. Returns false, and
     * leaves out empty, when they do not overlap.
     */
    public static boolean intersect(ObjVector a, ObjVector b, ObjVector out) {
        float left = Math.max(rectValue(a, 0), rectValue(b, 0));
        float top = Math.max(rectValue(a, 1), rectValue(b, 1));
        float right = Math.min(rectValue(a, 0) + rectValue(a, 2), rectValue(b, 0) + rectValue(b, 2));
        float bottom = Math.min(rectValue(a, 1) + rectValue(a, 3), rectValue(b, 1) + rectValue(b, 3));
        out.clear();
        if (right <= left || bottom <= top) {
            return false;
        }
        out.append(new ScriptObj(left));
        out.append(new ScriptObj(top));
        out.append(new ScriptObj(right - left));
        out.append(new ScriptObj(bottom - top));
        return true;
    }

    private static float rectValue(ObjVector rect, int index) {
        return toFloat((ScriptObj) rect.get(index));
    }

    /* ---------------- time and random numbers ---------------- */

    /** Milliseconds since the program started. */
    public static int getRunTime() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    /** Seconds since 1970. */
    public static int getSysTime() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static void setRandom(int seed) {
        random.setSeed(seed);
    }

    /** Stores seed in a save slot, to be taken up by loadRandom(slot). */
    public static void setRandom(int seed, int slot) {
        savedSeeds.put(new NumObj(slot), new NumObj(seed));
    }

    public static void saveRandom(int slot) {
        setRandom(random.getSeed(), slot);
    }

    /** An empty slot leaves the generator as it is. */
    public static void loadRandom(int slot) {
        NumObj seed = (NumObj) savedSeeds.get(new NumObj(slot));
        if (seed != null) {
            random.setSeed(seed.value);
        }
    }

    /** In [0, 1). */
    public static float getRandomFloat() {
        return random.nextFloat();
    }

    /** In [0, n). */
    public static int getRandomInt(int n) {
        return (int) (random.nextFloat() * n);
    }

    /** In [low, high]. */
    public static int getRandomInt(int low, int high) {
        return low + getRandomInt(high - low + 1);
    }

    /* ---------------- encodings ---------------- */

    /** The compiled script transform: each byte XORed with the key's bytes in turn. */
    public static void encrypt(byte[] data, byte[] key) {
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
    }

    public static byte[] rc4Encrypt(byte[] data, byte[] key) {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (key[i % key.length] & 0xFF)) & 0xFF;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        byte[] out = new byte[data.length];
        for (int k = 0, i = 0, j = 0; k < data.length; k++) {
            i = (i + 1) & 0xFF;
            j = (j + s[i]) & 0xFF;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            out[k] = (byte) (data[k] ^ s[(s[i] + s[j]) & 0xFF]);
        }
        return out;
    }

    public static String base64encode(byte[] data, boolean wrapLines) {
        return Base64.encodeToString(data, wrapLines ? Base64.DEFAULT : Base64.NO_WRAP);
    }

    /** Throws IllegalArgumentException on text that is not Base64. */
    public static byte[] base64decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }

    /** Lower-case hex of the MD5 of the UTF-8 text. */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String encodeURL(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Null for a bad escape, which the script reads as null. */
    public static String decodeURL(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /* ---------------- HTTP content ---------------- */

    public static String parseTXT(byte[] content) {
        try {
            return new String(content, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static ScriptObj parseJSON(byte[] content) {
        return Ext_Json.parse(parseTXT(content));
    }

    /** Stores content as the file path under the base directory. */
    public static boolean parseFILE(byte[] content, String path) {
        if (content == null) {
            return false;
        }
        AdaIO.setFileContent(path, content);
        return true;
    }

    /** Unpacks the ZIP archive in content into the folder dir under the base directory. */
    public static boolean parseZIP(byte[] content, String dir) {
        try {
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content));
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory() || ("/" + entry.getName() + "/").contains("/../")) {
                    continue;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int n; (n = zip.read(buffer)) > 0;) {
                    out.write(buffer, 0, n);
                }
                AdaIO.setFileContent(dir + "/" + entry.getName(), out.toByteArray());
            }
            zip.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /* ---------------- coordinates ---------------- */

    /**
     * Keeps the position and the column lengths of the world (view times model) matrix and turns
     * its axes to face the camera: all of them when spherical, else about its own Y axis. Without
     * keepScale the axes become unit length.
     */
    public static void billboard(Camera camera, Matrix4 world, boolean spherical, boolean keepScale) {
        Vector3 scale = world.getScale();
        if (!keepScale) {
            scale.set(1, 1, 1);
        }
        if (spherical) {
            world.m00 = scale.x; world.m01 = 0;       world.m02 = 0;
            world.m10 = 0;       world.m11 = scale.y; world.m12 = 0;
            world.m20 = 0;       world.m21 = 0;       world.m22 = scale.z;
            return;
        }
        Vector3 up = new Vector3(world.m01, world.m11, world.m21).normalize();
        // Z turns toward the eye, which is the origin of view space, around the up axis.
        Vector3 toEye = new Vector3(-world.m03, -world.m13, -world.m23);
        Vector3 z = new Vector3(up.x, up.y, up.z).mul(-up.dot(toEye)).add(toEye).normalize();
        Vector3 x = new Vector3(up.x, up.y, up.z).cross(z);
        world.m00 = x.x * scale.x;  world.m10 = x.y * scale.x;  world.m20 = x.z * scale.x;
        world.m01 = up.x * scale.y; world.m11 = up.y * scale.y; world.m21 = up.z * scale.y;
        world.m02 = z.x * scale.z;  world.m12 = z.y * scale.z;  world.m22 = z.z * scale.z;
    }

    /** Screen pixels and window depth (0 near, 1 far) to the world, through the current layer. */
    public static Vector3 uiToWorld(float x, float y, float depth) {
        int[] vp = GsManager.getViewport();
        Vector4 v = tmpVec4.set((x - vp[0]) * 2 / vp[2] - 1, (vp[3] - y - vp[1]) * 2 / vp[3] - 1, depth * 2 - 1, 1);
        RenderContext.getViewMatrix().invert(tmpMatrix).mul(v).scalar();
        return new Vector3(v.x, v.y, v.z);
    }

    /** A world point to screen pixels; z is its window depth. */
    public static Vector3 worldToUI(float x, float y, float z) {
        int[] vp = GsManager.getViewport();
        Vector4 v = RenderContext.getViewMatrix().mul(tmpVec4.set(x, y, z, 1)).scalar();
        return new Vector3(vp[0] + (v.x + 1) / 2 * vp[2], vp[3] - vp[1] - (v.y + 1) / 2 * vp[3], (v.z + 1) / 2);
    }

    /** A point of the drawing plane (world z 0) to screen pixels. */
    public static Vector3 partToUI(float x, float y) {
        return worldToUI(x, y, 0);
    }

    /** Screen pixels to the point of the drawing plane (world z 0) under them. */
    public static Vector3 UIToPart(float x, float y) {
        tmpMatrix.loadIdentity();
        tmpRay.computeRay(RenderContext.getViewMatrix(), tmpMatrix, GsManager.getViewport(), x, y);
        float t = -tmpRay.origin.z / tmpRay.direction.z;
        return new Vector3().set(tmpRay.direction).mul(t).add(tmpRay.origin);
    }
}
