/*
 * Keeps a registry of named shader entries and builds program variants on demand. loadSources
 * reads data-table rows into string arrays, and loadDefinitions turns one of those arrays into
 * entries. compileShader masks the requested variant bits with the entry's flags and caches one
 * Program per variant. It merges vertex and fragment code along the chain of base entries,
 * prepends #define lines and compiles through the GL adapter. It also holds static current shader,
 * index, callback, host and ready/enabled flags that other renderers read. releaseAll deletes the
 * built programs and empties the registry, so definitions must be loaded again.
 */
package engine;

import adapter.AdaGL;
import adapter.AdaIO;

import common.ScriptObj;
import common.SceneNode;
import common.SpriteState;

import core.HashMap;
import core.NumObj;
import core.ObjVector;
import core.Program;

import java.io.DataInputStream;

import shader.BaseShader;

public final class ShaderManager {
    private static boolean enabled;
    private static boolean ready;
    /**
     * Shader name to ShaderEntry.
     */
    private static HashMap entries = new HashMap();
    /**
     * One string array per table row; loadDefinitions reads it with a 1-based index.
     */
    private static String[][] sources;
    private static int currentIndex = -1;
    private static BaseShader current;
    private static SpriteState callback;
    private static SceneNode host;
    
    /**
     * Recursively merges the base entry's chain first. The base result is used only when both its
     * vertex and fragment code resolved.
     */
    private static String[] mergeSources(String baseKey, String shaderId) {
        ShaderEntry baseEntry = (ShaderEntry)entries.get(baseKey);
        String[] baseSources = baseEntry != null ? mergeSources(baseEntry.basePath, baseEntry.name) : null;
        if(baseSources == null || baseSources[0] == null || baseSources[1] == null) {
            baseSources = null;
        }
        
        ShaderEntry shaderEntry = (ShaderEntry)entries.get(shaderId);
        // Layout: [vertex code, fragment code, define lines].
        String[] result = new String[]{null, null, shaderEntry.defines};
        Program program = shaderEntry.getProgram(0);
        // A file named "-.vs" or "-.fs" means the entry has no code of its own for that stage and
        // takes the base code.
        if(!program.vsFile.equals("-.vs")) {
            result[0] = readResource(program.vsFile);
        }
        if(!program.fsFile.equals("-.fs")) {
            result[1] = readResource(program.fsFile);
        }
        
        if(baseSources != null) {
            for(int i=0; i < 2; ++i) {
                if(result[i] != null) {
                    result[i] = applyIncludes(baseSources[i], result[i]);
                } else {
                    result[i] = baseSources[i];
                }
            }
            // The entry's own defines come before the base's.
            result[2] += baseSources[2];
        }
        return result;
    }
    
    // Segments alternate between a marker line and the code inserted after that marker in the base source.
    private static String applyIncludes(String base, String code) {
        // Text before the first marker is dropped, every occurrence of a token in base gets its
        // code, and a token segment with no following code segment throws
        // ArrayIndexOutOfBoundsException.
        String[] segments = code.split("//--------------------------------------------");
        for(int pos = 1; pos < segments.length; pos += 2) {
            String token = segments[pos].trim();
            base = base.replace(token, token+"\r\n"+segments[pos+1]);
        }
        return base;
    }
    
    /**
     * Reads as many bytes as available() reports and decodes them as UTF-8. Any failure becomes a
     * RuntimeException naming the path.
     */
    private static String readResource(String path) {
        try {
            DataInputStream stream = new DataInputStream(AdaIO.getResourceContent(path));
            try {
                byte[] data = new byte[stream.available()];
                stream.readFully(data);
                return new String(data, "utf-8");
            } finally {
                stream.close();
            }
        } catch(Exception e) {
            throw new RuntimeException("Don't load file "+path);
        }
    }

    /**
     * The program under key 0 holds the file paths; a repeated name replaces the earlier entry.
     */
    private static void register(String name, String path, String vsPath, String fsPath, int flags, String defines) {
        Program prog = new Program(vsPath, fsPath);
        ShaderEntry entry = new ShaderEntry(prog, name, path, flags, defines);
        entries.put(name, entry);
    }
    
    public static int compileShader(AdaGL gl, String shaderId, int variantBits) {
        ShaderEntry entry = (ShaderEntry)entries.get(shaderId);
        if(entry == null) {
            throw new ShaderException("Don't defined shader "+shaderId);
        } else {
            // Bits the entry does not declare are dropped, e.g. flags 0b10000110 with a request of
            // 0xFF gives 0b10000110, which adds GS_SKELETON, GS_SHADOW and GS_GRAY.
            variantBits = variantBits & entry.flags;
            Program prog = entry.getProgram(variantBits);
            if(prog == null) {
                Program basicProg = entry.getProgram(0);
                prog = new Program(basicProg.vsFile, basicProg.fsFile);
                entry.putProgram(variantBits, prog);
            }
            
            // A nonzero handle means this variant was already built.
            if(prog.pg != 0) {
                return prog.pg;
            }
            
            // Source files are read again for each variant built.
            String[] sources = mergeSources(entry.basePath, shaderId);   
            StringBuffer defineBuilder = new StringBuffer(sources[2]);
            if((variantBits & 0x80) > 0) {
                defineBuilder.append("#define GS_SKELETON \r\n");
            }
            if((variantBits & 0x40) > 0) {
                defineBuilder.append("#define GS_DFOG \r\n");
            }
            if((variantBits & 0x20) > 0) {
                defineBuilder.append("#define GS_HFOG \r\n");
            }
            if((variantBits & 0x10) > 0) {
                defineBuilder.append("#define GS_MASK \r\n");
            }
            if((variantBits & 8) > 0) {
                defineBuilder.append("#define GS_SOFT \r\n");
            }
            if((variantBits & 4) > 0) {
                defineBuilder.append("#define GS_SHADOW \r\n");
            }
            if((variantBits & 2) > 0) {
                defineBuilder.append("#define GS_GRAY \r\n");
            }
            // Not part of the variant key, so a cached program keeps the setting it was built
            // with.
            if(GsManager.whiteBackground) {
                defineBuilder.append("#define GS_WHITE \r\n");
            }
            String codePrefix = defineBuilder.toString();
            String vsCode = codePrefix + "\r\n" + sources[0];
            String fsCode = codePrefix + "\r\n" + sources[1];
            
            try {
                gl.createProgram(prog, vsCode, fsCode, BaseShader.attribNames);
                return prog.pg;
            } catch(Exception e) {
                String p = shaderId+":"+Integer.toBinaryString(variantBits);
                e.printStackTrace(System.out);
                throw new ShaderException("Create shader error "+p);
            }
        }
    }
    
    public static void loadSources(int tableIndex) {
        // Table rows are 1-based; column 1 must hold an array whose items become strings. Any
        // failure is reported with the 0-based index.
        sources = new String[DataTable.countRows(tableIndex)][];
        for(int index = 0; index < sources.length; ++index) {
            try {
                ObjVector data = new ObjVector();
                DataTable.getTable(tableIndex).loadRows(index+1, data, false);
                ObjVector vec = ((ScriptObj)data.get(1)).getAry();
                String[] items = new String[vec.size()];

                for(int i=0; i < vec.size(); ++i) {
                    items[i] = ((ScriptObj)vec.get(i)).toString();
                }

                sources[index] = items;
            } catch(Exception e) {
                e.printStackTrace(System.out);
                throw new ShaderException("Can't parse "+index);
            }
        }
    }
    
    /**
     * Only programs with a handle are deleted.
     */
    public static void releaseAll(AdaGL gl) {
        HashMap.Iterator iter = entries.values();
        while(iter.hasNext()) {
            ShaderEntry entry = (ShaderEntry)iter.next();
            entry.deletePrograms(gl);
        }
        entries.clear();
        current = null;
        currentIndex = -1;
    }
    
    public static void setReady(boolean isReady) {
        ready = isReady;
    }
    
    public static boolean isReady() {
        return ready;
    }
    
    public static void setEnabled(boolean mode) {
        enabled = mode;
    }
    
    public static boolean isEnabled() {
        return enabled;
    }
    
    public static BaseShader getCurrent() {
        return current;
    }
    
    /**
     * Resets the shader as it becomes current; a null argument throws NullPointerException.
     */
    public static void setCurrent(BaseShader shader) {
        current = shader;
        shader.reset();
    }
    
    public static void setCallback(SpriteState cb) {
        callback = cb;
    }
    
    public static SpriteState getCallback() {
        return callback;
    }
    
    public static void setHost(SceneNode target) {
        host = target;
    }
    
    public static SceneNode getHost() {
        return host;
    }
    
    public static void setCurrentIndex(int index) {
        currentIndex = index;
    }
    
    public static int getCurrentIndex() {
        return currentIndex;
    }
    
    // Each definition is five strings: name, base key, vertex file, fragment file, "flags;macro,macro".
    public static void loadDefinitions(int tableIndex) {
        // tableIndex counts from 1, matching the table's row numbers.
        String[] sources = ShaderManager.sources[tableIndex-1];
        
        for(int i=0; i < sources.length; i += 5) {
            String cfgStr = sources[i+4];
            String[] cfg = cfgStr.split(";");
            // Parsed as binary, e.g. "10000110" gives 134.
            int mask = Integer.parseInt(cfg[0], 2);

            String path = sources[i+1];
            String[] macros;
            String defines;
            // E.g. "110;A,B" gives "#define A \r\n#define B \r\n".
            if(cfg.length > 1) {
                macros = cfg[1].split(",");
                defines = "";

                for(int k=0; k < macros.length; ++k) {
                    defines += "#define "+macros[k]+" \r\n";
                }
            } else {
                defines = "";
            }

            // Base names get ".vs" and ".fs" appended.
            register(sources[i+0], path, sources[i+2]+".vs", sources[i+3]+".fs", mask, defines);
        }
    }

    /**
     * Maps variant bits to Program; key 0 holds the base program whose file paths new variants
     * copy.
     */
    private static class ShaderEntry {
        public String name;
        public String basePath;
        public int flags;
        public HashMap programs = new HashMap(64);
        public String defines;
        /**
         * Shared key reused for lookups; putProgram stores a new key object so stored keys never
         * change.
         */
        private static NumObj lookupKey = new NumObj(0);

        public ShaderEntry(Program base, String name, String basePath, int flags, String defines) {
            this.programs.put(new NumObj(0), base);
            this.name = name;
            this.basePath = basePath;
            this.flags = flags;
            this.defines = defines;
        }
        
        public Program getProgram(int key) {
            return (Program)programs.get(lookupKey.setValue(key));
        }
        
        public void putProgram(int key, Program program) {
            programs.put(new NumObj(key), program);
        }
        
        public void deletePrograms(AdaGL gl) {
            HashMap.Iterator iter = programs.values();
            while(iter.hasNext()) {
                Program program = (Program)iter.next();
                if(program.pg != 0) {
                    gl.deleteProgram(program);
                }
            }
        }
    }
}
