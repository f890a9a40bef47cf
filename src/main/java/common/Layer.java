/*
 * Base class for animated layers. Subclasses supply frame and point data through getFrameVector
 * and getPointVector, which here return a shared empty vector. Static helpers search float key
 * tables and unpack short-packed value blocks into one shared scratch vector, so each result must
 * be used before the next call. computeStep and getScaledVector divide their input by 100 and
 * report the whole index only when it changes. Shape and size come from the first point row, and
 * children are Replacement entries tagged with this layer's index.
 */
package common;

import core.NumVector;
import core.ObjVector;

import engine.MusicPlayer;
import engine.RenderContext;
import engine.ScriptSettings;

import math.Occluder;

public abstract class Layer {
    /**
     * Shared counter behind uid, so each Layer created takes the next number from 0.
     */
    private static int nextUid = 0;
    /**
     * Shared by every layer, so appending to it would show up for all callers.
     */
    public static NumVector emptyVector = new NumVector();
    /**
     * Reused by both getValuesFor methods and cleared at the start of each call.
     */
    public static NumVector scratch = new NumVector();
    public static ScriptObj defaults = new ScriptObj();

    static {
        // Nine new ScriptObj entries form the array of the shared defaults object.
        ObjVector refs = new ObjVector();
        for (int i = 0; i < 9; ++i) refs.append(new ScriptObj());
        defaults.setAry(refs);
    }

    public Occluder shape;
    public ScriptObj data;
    public String name;
    public ScriptObj owner;
    public ObjVector children;
    public String label;
    public int uid = nextUid++;
    public int depth;
    public int frame;
    public boolean dirty = false;
    public boolean visible = true;
    public boolean stepping = true;
    public int index;
    /**
     * -1 means no key yet, so the first getScaledVector call with a scale from 0 up returns data.
     */
    public int lastScaledKey = -1;
    public boolean looping;
    public int frameCount;
    public int lastStep = -1;
    public int scale = 1;

    public static int currentCount(){
        return RenderContext.getVm().getHost().getHost().getQuality();
    }

    // Short tables are scanned linearly, longer ones are searched by bisection over the rows.
    public static int findKeyIndex(float[] keyframes, int value, int step){
        // At most 16 rows are scanned linearly, since step << 4 is step * 16.
        if (keyframes.length <= step << 4){
            int i = 0;
            for (; i < keyframes.length; i += step){
                int key = (int)keyframes[i];
                if (key == value) return i;
                if (key > value){
                    break;
                }
            }
            // With no exact match this is the row before the first larger key, for example step 2,
            // keys 0, 10, 20 and value 15 stop at index 4 and return 2. If value exceeds every key
            // and the length is a multiple of step, the loop ends at length and gives the last
            // row.
            return i - step;
        }else{
            int count = keyframes.length / step;
            int hi = count;
            int lo = 0;
            // hi starts at count rather than count - 1, and the loop ends once lo passes hi or
            // both sit at count, so mid stays below count.
            for (; hi >= lo && (hi != lo || (hi >= 0 && hi < count)); ){
                int mid = lo + (hi - lo >> 1);
                int target = mid * step;
                int current = (int)keyframes[target];
                if (value == current) return target;
                if (value > current){
                    lo = mid + 1;
                }else{
                    hi = mid - 1;
                }
            }
            // lo at count means value is above every key, so the last row is returned, and hi
            // below 0 means it is below the first key. Otherwise hi is the last row with a smaller
            // key: keys 0, 10, ..., 390 and value 125 end with hi 12, key 120.
            if (lo >= count){
                return keyframes.length - step;
            }else if (hi < 0){
                return 0;
            }else{
                return hi * step;
            }
        }
    }

    public void onSetPosition(float x, float y, float z){}

    // Each block starts with a header: step in bits 5..15, value count in bits 0..4.
    public static NumVector getValuesFor(short[] keyframes, int lastStep){
        scratch.clear();
        // Blocks must be in ascending step order, because scanning stops at the first larger step;
        // a step with no block leaves scratch empty.
        for (int i = 0; i < keyframes.length;){
            int step = keyframes[i] >>> 5 & 0x7FF;
            int count = keyframes[i] & 0x1F;
            if (step > lastStep){
                break;
            }if (step == lastStep){
                for (int j = 0; j < count; ++j){
                    scratch.append(keyframes[i + j + 1]);
                }
                break;
            }else{
                // Skips the header and its count values.
                i += count + 1;
            }
        }

        return scratch;
    }

    public static NumVector getValuesForStride(short[] keyframes, int lastStep, int stride){
        scratch.clear();
        int previous = -1;
        for (int i = 0; i < keyframes.length;){
            int step = keyframes[i] >>> 5 & 0x7FF;
            int count = keyframes[i] & 0x1F;
            // Blocks with lower steps are skipped. Each block holds count * stride values after
            // its header. The last block at or before lastStep is copied: the final block when
            // all are before it, the first when none is.
            if (step != lastStep && i < keyframes.length - count * stride - 1){
                if (step < lastStep){
                    previous = i;
                    i += count * stride + 1;
                    continue;
                }
            }
            // With block steps 0, 4 and 8 and lastStep 5, block 8 is the last and larger one, so i
            // goes back to block 4 and its count is read again.
            if (step > lastStep && previous >= 0){
                i = previous;
                count = keyframes[i] & 0x1F;
            }
            for (int j = 0; j < count * stride; ++j){
                scratch.append(keyframes[i + j + 1]);
            }
            break;
        }

        return scratch;
    }

    protected NumVector getFrameVector(int step, int frame){
        return emptyVector;
    }

    public NumVector getScaledVector(int step, int scale, boolean forceRun){
        // Truncates scale / 100: scales 250 and 299 both give key 2, so the second call returns
        // emptyVector unless forceRun is set.
        int keyIndex = (int)(scale * 0.01F);
        if (!forceRun && lastScaledKey == keyIndex) return emptyVector;

        lastScaledKey = keyIndex;
        return getFrameVector(step, lastScaledKey);
    }

    public void setScale(int v){
        scale = v;
    }

    /**
     * Row 0 needs seven values; an empty row leaves shape and data unchanged.
     */
    public void setShape(int layer, ScriptObj data){
        NumVector v = getPointVector(layer, 0);
        if (v.size() < 1) return;

        shape = new Occluder(v.get(0), v.get(1), v.get(2), v.get(3), v.get(4), v.get(5), v.get(6));
        this.data = new ScriptObj(data);
    }

    public void setOwner(ScriptObj owner, String name){
        this.owner = owner;
        this.name = name;
    }

    public void setChildren(ObjVector children){
        this.children = children;
        // Each child must hold a Replacement, or the cast throws; it takes the current index, so
        // set index before calling this.
        if (children != null){
            for (int i = 0; i < children.size(); ++i)
                ((Replacement)((ScriptObj)children.get(i)).getObj()).slot = index;
        }
    }

    public void setVisible(boolean v){
        visible = v;
    }

    public int getDepth(){
        return depth;
    }

    public NumVector getPointVector(int layer, int keyIndex){
        return emptyVector;
    }

    public void setDepth(int v){
        depth = v;
    }

    public void setStepping(boolean stepping){
        this.stepping = stepping;
    }

    protected int computeStep(int v){
        // With stepping off, every call reports no change.
        if (!stepping) return -1;

        // For example 150 gives step 1; a later 199 returns -1, while 200 returns 2.
        int stepIndex = (int)(v * 0.01F);
        if (lastStep != stepIndex){
            lastStep = stepIndex;
            return lastStep;
        }else{
            return -1;
        }
    }

    public int getFrame(){
        if (looping){
            // Wraps non-negative frames into 0..frameCount-1; looping with frameCount 0 throws
            // ArithmeticException.
            return frame % frameCount;
        }
        return frame;
    }

    public void setFrame(int frame){
        this.frame = frame;
    }

    public int getFrameCount(){
        return frameCount;
    }

    public float getWidth(int layer){
        NumVector v = getPointVector(layer, 0);
        if (v.size() < 1) return 0;

        // Rows whose size is a multiple of seven use twice the larger of values 4 and 6, so 3 and
        // 5 give width 10; other rows read value 3 directly.
        return v.size() % 7 == 0 ? Math.max(v.get(4), v.get(6)) * 2 : v.get(3);
    }

    public float getHeight(int layer){
        NumVector v = getPointVector(layer, 0);
        if (v.size() < 1) return 0;

        // Same split as getWidth: twice value 5, or value 4.
        return v.size() % 7 == 0 ? v.get(5) * 2 : v.get(4);
    }

    public void release(){
        // Drops only the occluder and data; children and timing state stay.
        shape = null;
        data = null;
    }

    public static void triggerEvent(short[] eventList, int v){
        // When setting OS is 1, v is lowered by one first, so 0 plays nothing.
        if (ScriptSettings.getNum("OS") == 1){
            if (--v < 0) return;
        }

        // Nothing plays while the host reports it is inactive.
        if (!RenderContext.getVm().getHost().getHost().isActive()) return;

        // eventList holds pairs of id and effect; only the first pair whose id equals v plays.
        for (int i = 0; i < eventList.length; i += 2){
            if (eventList[i] == v){
                MusicPlayer.playEffect(eventList[i + 1]);
                break;
            }
        }
    }

    /** Advances the time like isDirty, and reports whether the layer still plays. */
    public boolean isPlaying() {
        return !isDirty();
    }

    public boolean isDirty() {
        return dirty;
    }
}
