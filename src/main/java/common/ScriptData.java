/*
 * Loads a script resource into tables of strings, string arrays and float, int and short arrays.
 * The resource holds a length, then that many bytes, which go through Toolkit.encrypt with the
 * length's decimal text as key before parsing. Strings are resolved through Language.get once and
 * shared by index. The estimated byte size is reported to GsMMC on load and freed by dispose.
 * Instances equal each other and path strings by path, and can be discarded when ScriptScene does
 * not retain that path.
 */
package common;

import adapter.AdaIO;

import engine.GsMMC;
import engine.ShaderException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class ScriptData implements MemoryC {
    public String[] strings;
    public String[][] stringArrays;
    public float[][] floatArrays;
    public int[][] intArrays;
    public short[][] shortArrays;
    private String path;
    private int memory;

    public static ScriptData load(String path){
        ScriptData result = new ScriptData();

        try {
            DataInputStream stream0 = new DataInputStream(AdaIO.getResourceContent(path));
            byte[] keyData;
            byte[] buffer;
            try {
                int totalLength = stream0.readInt();
                keyData = String.valueOf(totalLength).getBytes();
                buffer = new byte[totalLength];
                stream0.readFully(buffer);
            } finally {
                // The input is closed before decoding, even when reading fails.
                stream0.close();
            }
            Toolkit.encrypt(buffer, keyData);

            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(buffer));
            int memoryBytes = 0;

            // Counts and lengths are signed shorts, so a table holds at most 32767 entries; a
            // negative count throws and becomes a ShaderException.
            String[] uniqueStrings = new String[stream.readShort()];
            for (int i = 0; i < uniqueStrings.length; ++i){
                String key = stream.readUTF();
                uniqueStrings[i] = Language.get(key);
                // A 5-character string adds 50 to the estimate.
                memoryBytes += 40 + uniqueStrings[i].length() * 2;
            }

            String[] mappedStrings = new String[stream.readShort()];
            for (int i = 0; i < mappedStrings.length; ++i) {
                // strings holds indexes into the unique table, so repeats share one String and
                // cost 8 each.
                mappedStrings[i] = uniqueStrings[stream.readShort()];
                memoryBytes += 8;
            }

            String[][] stringArrays = new String[stream.readShort()][];
            for (int i = 0; i < stringArrays.length; ++i){
                short length = stream.readShort();
                // Only the references are counted, at 2 per entry; their strings were counted
                // above.
                memoryBytes += length * 2;
                String[] buf = new String[length];
                for (int j = 0 ; j < buf.length; ++j){
                    buf[j] = uniqueStrings[stream.readShort()];
                }

                stringArrays[i] = buf;
            }

            float[][] floatArrays = new float[stream.readShort()][];
            for (int i = 0; i < floatArrays.length; ++i){
                short length = stream.readShort();
                memoryBytes += length * 4;
                float[] buf = new float[length];
                for (int j = 0; j < buf.length; ++j){
                    buf[j] = stream.readFloat();
                }

                floatArrays[i] = buf;
            }

            int[][] intArrays = new int[stream.readShort()][];
            for (int i = 0; i < intArrays.length; ++i){
                short length = stream.readShort();
                memoryBytes += length * 4;
                int[] buf = new int[length];
                for (int j = 0; j < buf.length; ++j){
                    buf[j] = stream.readInt();
                }

                intArrays[i] = buf;
            }

            short[][] shortArrays = new short[stream.readShort()][];
            for (int i = 0; i < shortArrays.length; ++i){
                short length = stream.readShort();
                memoryBytes += length * 2;
                short[] buf = new short[length];
                for (int j = 0; j < length; ++j){
                    buf[j] = stream.readShort();
                }

                shortArrays[i] = buf;
            }

            result.strings = mappedStrings;
            result.stringArrays = stringArrays;
            result.floatArrays = floatArrays;
            result.intArrays = intArrays;
            result.shortArrays = shortArrays;
            result.memory = memoryBytes;
            stream.close();
            result.path = path;
            // Reported only after every table parses, so a failed load charges nothing.
            GsMMC.applyMemory(memoryBytes);
            return result;
        } catch (Exception e) {
            // Any read error, bad index or decoding failure becomes one ShaderException naming the
            // path.
            throw new ShaderException("Don't load script " + path);
        }
    }

    public boolean isDiscardable(){
        return !ScriptScene.isRetained(path);
    }

    public void dispose(){
        strings = null;
        stringArrays = null;
        floatArrays = null;
        intArrays = null;
        shortArrays = null;
        // Frees the amount charged by load; zeroing it makes a second dispose free nothing.
        GsMMC.freeMemory(memory);
        memory = 0;
    }

    public boolean equals(Object o){
        String path;
        if (o instanceof ScriptData) {
            path = ((ScriptData)o).path;
        }else{
            path = (String)o;
        }

        // Compares paths with another ScriptData or a path String. Any other type throws
        // ClassCastException.
        return this.path.equals(path);
    }

    public int hashCode(){
        // Matches equals, which compares only the path.
        return path.hashCode();
    }

    public int getMemory() {
        return memory;
    }
}
