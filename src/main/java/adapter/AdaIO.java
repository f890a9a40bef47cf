/*
 * Resolves named resources for the app from several sources and manages a per-app storage
 * directory. initialize must run first: it sets the asset manager and the base directory, then
 * loads the version table, the two packed outlines and the name remap, in that order because
 * loadOutline reads the versions of the outline files. getResourceContent and resourceIsExist
 * check, in turn, a patch folder, a downloaded copy, the bundled assets when the key's version is
 * not newer than localVer, and finally the packed outline data. All state is static and shared by
 * every caller.
 */
package adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import core.HashMap;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class AdaIO {
  public static final String ResourceFile = "resource.out";
  public static final String UpdateFile = "update.out";
  public static final String PatchDirectory = "patch";

  protected static AssetManager manager;
  protected static Context context;

  private static String directory;
  private static String format = "rgba/";

  private static boolean usePatch;

  private static Outline updateOutline;
  private static Outline resourceOutline;
  /**
   * Maps each resource key to the version number it was listed under in version.json; keys absent
   * here are treated as version 1000.
   */
  private static HashMap version = new HashMap();

  /**
   * Version of the bundled assets, read from the "version" asset; a key whose version is at most
   * this value is served from assets.
   */
  private static int localVer = 1000;

  /**
   * Optional map from resource key to the asset name actually opened; null when the "remap" asset
   * is missing or unreadable.
   */
  public static HashMap fileRemap;

  /**
   * In-memory index of a packed resource file: an int count, then count triples, then one blob
   * that every entry's bytes are sliced from.
   */
  private static class Outline {
    // head holds triples of (name hash, offset, length), sorted by hash
    private int[] head;
    private byte[] data;

    public Outline(DataInputStream dis) throws Exception {
      head = new int[dis.readInt() * 3];

      for (int i = 0; i < head.length; ++i) {
        head[i] = dis.readInt();
      }

      // Everything after the index becomes the blob, and offsets in head are relative to its
      // start.
      data = new byte[dis.available()];
      dis.readFully(data);
    }

    /**
     * Binary search over the triples by String.hashCode, so head must be sorted ascending by hash.
     * Returns the position of the offset field, so head[result] is the offset and head[result + 1]
     * the length; -1 if absent. For head = {h0,0,10, h1,10,5} with h1 > h0, a key hashing to h1
     * probes i=0, moves l to 1, then matches at k=3 and returns 4.
     */
    public int find(String key) {
      int l = 0;
      int r = head.length / 3 - 1;
      int h = key.hashCode();

      while (l <= r) {
        // Midpoint computed as (r - l) / 2 + l.
        int i = (r - l >> 1) + l;
        int k = i * 3;

        if (h == head[k]) {
          return k + 1;
        }

        if (h > head[k]) {
          l = i + 1;
        } else {
          r = i - 1;
        }
      }

      return -1;
    }

    public InputStream getData(String key) {
      int index = find(key);

      if (index >= 0) {
        // Wraps a slice of the shared blob; for the example above this is offset 10, length 5.
        return new ByteArrayInputStream(data, head[index + 0], head[index + 1]);
      }

      return null;
    }
  }

  /**
   * Builds the relative download path: a prefix chosen by extension, then the key's version, then
   * the key. A key "x.ie" at version 1005 with the default format gives "rgba/1005/x.ie"; an
   * unlisted "x.png" gives "comm/1000/x.png".
   */
  public static String cachedPath(String key) {
    String s;

    if (key.endsWith(".out")) {
      s = "out/";
    } else if (key.endsWith(".ie")) {
      s = format;
    } else {
      s = "comm/";
    }

    Integer ver = (Integer) version.get(key);

    if (ver == null) {
      ver = 1000;
    }

    return s + ver + "/" + key;
  }

  /**
   * Deletes the named path under the base directory and recreates it empty, unless it is a regular
   * file, which is left untouched.
   */
  public static void clearDirectory(String name) {
    File f = new File(directory + name);

    if (f.isFile()) {
      return;
    }

    deleteDirectory(f);
    f.mkdirs();
  }

  /**
   * Depth-first: children are removed before the directory itself, since File.delete fails on a
   * non-empty directory.
   */
  private static void deleteDirectory(File f) {
    if (f.isDirectory()) {
      File[] files = f.listFiles();

      for (int i = 0; i < files.length; ++i) {
        deleteDirectory(files[i]);
      }
    }

    f.delete();
  }

  public static void deleteFile(String key) {
    File f = new File(directory + key);

    f.delete();
  }

  public static boolean fileIsExist(String key) {
    File f = new File(directory + key);

    return f.exists();
  }

  public static String getBaseDirectory() {
    return directory;
  }

  public static Context getContext() {
    return context;
  }

  /**
   * Returns null instead of throwing when the file cannot be opened; the caller must close the
   * returned stream.
   */
  public static InputStream getFileContent(String name) {
    try {
      FileInputStream fis = new FileInputStream(directory + name);

      return fis;
    } catch (Exception ex) {
    }

    return null;
  }

  public static String[] getFileList(String key) {
    return new File(directory + key).list();
  }

  /**
   * Falls back to the key itself when no remap is loaded or the key has no entry.
   */
  private static String getFileRemap(String key) {
    String s = null;

    if (fileRemap != null) {
      s = (String) fileRemap.get(key);
    }

    if (s != null) {
      return s;
    }

    return key;
  }

  /**
   * Reports free bytes on the external storage root.
   */
  public static long getFreeSpace() {
    StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());

    return stat.getFreeBytes();
  }

  /**
   * The update outline takes priority, so a key present in both outlines is served from the update
   * data. Entries with a compressed extension are gunzipped fully into memory; a decompression
   * failure yields null.
   */
  private static InputStream getOutlineContent(String name) {
    InputStream is = null;

    if (updateOutline != null) {
      is = updateOutline.getData(name);
    }

    if (is == null) {
      if (resourceOutline != null) {
        is = resourceOutline.getData(name);
      }
    }

    try {
      if (is != null && usedZip(name)) {
        is = unzipStream(new GZIPInputStream(is));
      }
    } catch (Exception ex) {
      return null;
    }

    return is;
  }

  /**
   * Lookup order: patch file when patching is on; the downloaded copy at cachedPath when either
   * outline lists the key; the asset under its remapped name when the key's version does not
   * exceed localVer; otherwise the outline blob. A missing downloaded file or a failed asset open
   * falls through to the next source.
   */
  public static InputStream getResourceContent(String key) {
    InputStream is;

    if (usePatch) {
      String patchKey = PatchDirectory + "/" + key;

      if (fileIsExist(patchKey)) {
        return getFileContent(patchKey);
      }
    }

    if (hasOutline(key)) {
      if ((is = getFileContent(cachedPath(key))) != null) {
        return is;
      }
    }

    try {
      if (getVersion(key) <= localVer) {
        is = manager.open(getFileRemap(key));
        return is;
      }
    } catch (Exception ex) {
    }

    return getOutlineContent(key);
  }

  private static int getVersion(String key) {
    Integer v = (Integer) version.get(key);

    if (v == null) {
      return 1000;
    }

    return v;
  }

  private static boolean hasOutline(String key) {
    if (resourceOutline != null && resourceOutline.find(key) >= 0) {
      return true;
    }

    if (updateOutline != null && updateOutline.find(key) >= 0) {
      return true;
    }

    return false;
  }

  /**
   * The base directory is an app-named folder on the external storage root for apps targeting
   * below Android M, otherwise the app-specific external files directory. The name comes from the
   * app_name_en string resource.
   */
  public static void initialize(Context ctx) {
    manager = ctx.getAssets();
    context = ctx;

    int index = ctx.getResources().getIdentifier("app_name_en", "string", ctx.getPackageName());
    String name = ctx.getString(index);

    if (ctx.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M) {
      directory = Environment.getExternalStorageDirectory() + "/" + name + "/";
    } else {
      directory = ctx.getExternalFilesDir(name).getAbsolutePath() + "/";
    }

    new File(directory).mkdirs();
    new File(directory + PatchDirectory).mkdirs();

    // Versions must load before outlines, which pick a downloaded copy of each outline file only
    // when its version exceeds localVer.
    loadVersion();
    loadOutline();
    loadFileRemap();
  }

  /**
   * Reads an int count followed by that many pairs of modified-UTF-8 strings, key then target.
   */
  public static void loadFileRemap() {
    try {
      DataInputStream dis = new DataInputStream(manager.open("remap"));

      fileRemap = new HashMap(10240);

      for (int i = dis.readInt(); i > 0; --i) {
        fileRemap.put(dis.readUTF(), dis.readUTF());
      }

      dis.close();
    } catch (Exception ex) {
      fileRemap = null;
    }
  }

  /**
   * Each outline loads independently; a failure leaves only that one null, and lookups then skip
   * it.
   */
  public static void loadOutline() {
    try {
      InputStream is;
      Integer ver = (Integer) version.get(ResourceFile);

      // A newer downloaded copy under out/<version>/ replaces the bundled asset.
      if (ver != null && ver > localVer) {
        is = getFileContent("out/" + ver + "/" + ResourceFile);
      } else {
        is = manager.open(ResourceFile);
      }

      resourceOutline = new Outline(new DataInputStream(new BufferedInputStream(is)));
      is.close();
    } catch (Exception ex) {
      resourceOutline = null;
    }

    try {
      InputStream is;
      Integer ver = (Integer) version.get(UpdateFile);

      if (ver != null && ver > localVer) {
        is = getFileContent("out/" + ver + "/" + UpdateFile);
      } else {
        is = manager.open(UpdateFile);
      }

      updateOutline = new Outline(new DataInputStream(new BufferedInputStream(is)));
      is.close();
    } catch (Exception ex) {
      updateOutline = null;
    }
  }

  /**
   * version.json in the base directory maps version numbers, written as keys, to arrays of
   * resource keys; its "version" entry is skipped. Any parse error clears the whole table, so
   * every key falls back to 1000.
   */
  public static void loadVersion() {
    InputStream vis = null;

    try {
      Gson gson = new Gson();
      vis = getFileContent("version.json");
      JsonObject json = gson.fromJson(new InputStreamReader(vis, "UTF-8"), JsonObject.class);

      for (Map.Entry<String, JsonElement> e : json.entrySet()) {
        JsonArray ja = (JsonArray) e.getValue();
        String key = e.getKey();

        if (key.equals("version")) {
          continue;
        }

        Integer v = new Integer(key);

        for (int i = 0; i < ja.size(); ++i) {
          version.put(ja.get(i).getAsString(), v);
        }
      }
    } catch (Exception ex) {
      version.clear();
    } finally {
      if (vis != null) {
        try {
          vis.close();
        } catch (Exception ex) {
        }
      }
    }

    // The "version" asset holds localVer as text; if it is absent or not a number, localVer keeps
    // its current value.
    try {
      InputStream is = manager.open("version");
      byte[] b = new byte[is.available()];

      is.read(b);
      is.close();

      localVer = Integer.parseInt(new String(b).trim());
    } catch (Exception ex) {
    }
  }

  /**
   * Follows the same order as getResourceContent. For a key listed in an outline, assets true
   * makes the listing alone count, since the blob can supply the data; otherwise the downloaded
   * copy at cachedPath must exist.
   */
  public static boolean resourceIsExist(String key, boolean assets) {
    if (usePatch && fileIsExist(PatchDirectory + "/" + key)) {
      return true;
    }

    try {
      if (getVersion(key) <= localVer) {
        manager.open(getFileRemap(key)).close();
        return true;
      }
    } catch (Exception ex) {
    }

    if (hasOutline(key)) {
      return assets || fileIsExist(cachedPath(key));
    }

    return false;
  }

  /**
   * Synchronized so concurrent writers do not interleave. Parent directories are created as
   * needed; on any failure the possibly partial file is deleted.
   */
  public static synchronized void setFileContent(String key, byte[] data) {
    try {
      int index = key.lastIndexOf("/");

      if (index >= 0) {
        File file = new File(directory + key.substring(0, index));

        if (!file.exists()) {
          file.mkdirs();
        }
      }

      FileOutputStream fos = new FileOutputStream(directory + key);
      fos.write(data);
      fos.close();
    } catch (Exception ex) {
      ex.printStackTrace(System.out);
      new File(directory + key).delete();
    }
  }

  public static void setImageFormat(String name) {
    format = name + "/";
  }

  public static void setLocalVersion(int ver) {
    localVer = ver;
  }

  /**
   * Drains the stream into memory in 8 KB chunks; the given stream is not closed here.
   */
  private static InputStream unzipStream(InputStream is) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int r;

    while ((r = is.read(buffer)) >= 0) {
      out.write(buffer, 0, r);
    }

    return new ByteArrayInputStream(out.toByteArray());
  }

  public static void usePatch(boolean flag) {
    usePatch = flag;
  }

  /**
   * Extensions whose outline entries are stored gzip-compressed.
   */
  private static boolean usedZip(String key) {
    if (key.endsWith(".csv")) {
      return true;
    }

    if (key.endsWith(".ce")) {
      return true;
    }

    if (key.endsWith(".ee")) {
      return true;
    }

    if (key.endsWith(".te")) {
      return true;
    }

    if (key.endsWith(".cs")) {
      return true;
    }

    return false;
  }
}
