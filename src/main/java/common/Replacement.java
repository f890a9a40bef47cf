/*
 * Rename rule for named, indexed children. Entries built with target and replacement names and
 * indexes sit in child lists as ScriptObj wrappers. matchAndFill finds the first entry for a name
 * and index and copies its replacement into a caller-owned Replacement, which otherwise keeps the
 * name and index unchanged. Entries built with a ref, aliases and tags are never matched.
 */
package common;

import core.ObjVector;

public final class Replacement {
    public String[] aliases;
    public String[] tags;
    public ScriptObj replaceRef;
    public ScriptObj ref;
    public String targetName;
    public int targetIndex;
    public ObjVector children;
    public String replaceName;
    public int replaceIndex;
    public String replaceTag;

    /**
     * Set by Layer.setChildren to the owning layer's index.
     */
    public int slot;

    public Replacement(){}

    public Replacement(String t, ScriptObj r, String a, String p){
        ref = r;
        targetName = t;
        // Comma-separated lists; a null argument leaves the array null.
        if (a != null) aliases = a.split(",");
        if (p != null) tags = p.split(",");
    }

    public Replacement(String t, int x, String n, int k, ScriptObj ref, String format, ObjVector c){
        this.targetName = t;
        this.targetIndex = x;
        this.replaceName = n;
        this.replaceIndex = k;
        this.replaceRef = ref;
        this.replaceTag = format;
        this.children = c;
    }

    public static ScriptObj getRefAt(int index, ObjVector children){
        if (children == null || index >= children.size()) return null;
        ScriptObj xl = (ScriptObj)children.get(index);
        return xl.getRef();
    }

    public static void matchAndFill(String name, int k, ObjVector children, Replacement replacement){
        replacement.targetName = name;
        replacement.targetIndex = k;
        replacement.children = children;
        replacement.replaceRef = null;
        replacement.replaceTag = null;

        // A null name or list leaves the identity mapping just set, with null ref and tag.
        if (name != null && children != null){
            for (int i = 0; i < children.size(); ++i) {
                Replacement e = (Replacement) ((ScriptObj) children.get(i)).getObj();
                // Names are compared with equals. Entries with a ref never match.
                if (e.targetName == null || !name.equals(e.targetName) || e.ref != null) continue;

                // A negative targetIndex matches any k and keeps k: an entry mapping arm, -1 to
                // leg turns arm 3 into leg 3.
                if (e.targetIndex >= 0){
                    if (e.targetIndex != k) continue;
                    replacement.targetName = e.replaceName;
                    replacement.targetIndex = e.replaceIndex;
                }else{
                    replacement.targetName = e.replaceName;
                }

                // Set only by the entry that is applied.
                replacement.children = e.children;
                replacement.replaceTag = e.replaceTag;
                replacement.replaceRef = e.replaceRef;
                break;
            }
        }
    }

    public String toString(){
        return "Replace " + targetName + " : " + targetIndex + " to " + replaceName + " : " + replaceIndex;
    }
}
