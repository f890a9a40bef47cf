package common;

import core.Matrix4;

/**
 * One recorded draw command. RenderContext fills it on the update thread from its current state;
 * SceneNode sorts and draws it on the GL thread. type is the command code, and target, data,
 * value, param1..param6, x, y, width, height and flipY are its operands.
 */
public final class RenderNode {
    public int type;
    public Object target;
    public Object data;
    public int value;
    public float param1, param2;
    public int param3, param4, param5, param6;
    public float x, y, width, height;
    /** A per-command flag: filled shapes, a flipped image, bold or smooth text. */
    public boolean flipY;
    public String text;
    /** The colour row of the value stack current at recording time (shared, not copied). */
    public float[] colors;
    /** The world matrix (view times model) at recording time. */
    public final Matrix4 transform = new Matrix4();
    /** The material override of the sprite, or null. */
    public SpriteState state;
    /** The blend mode (AdaGL BlendMode_*), 0 for opaque content. */
    public int passMode;
    /** The depth test mode (AdaGL TestMode_*). */
    public int testMode;
    /** Sort keys: order first (the value stack's, or a pass's below it), then depth, then level. */
    public int level;
    public float sortDepth;
    public int order;
    /** The per-command size factor, also the clipping flag. */
    public float clipped;
    /** Mask-sorted layers sort by bucket, then within one stencil group by maskState. */
    public int bucket;
    public int maskState;
    /** Consecutive opaque commands share one kind, and only those may be reordered. */
    public boolean masked;
    public int kind;
    public boolean useDepth;
    /** Set when the command can be drawn in one batch with the one before it. */
    public boolean batchable;
    public Object bind, op;

    public void copyFrom(RenderNode o) {
        type = o.type;
        target = o.target;
        data = o.data;
        value = o.value;
        param1 = o.param1;
        param2 = o.param2;
        param3 = o.param3;
        param4 = o.param4;
        param5 = o.param5;
        param6 = o.param6;
        x = o.x;
        y = o.y;
        width = o.width;
        height = o.height;
        flipY = o.flipY;
        text = o.text;
        colors = o.colors;
        transform.fromMatrix(o.transform);
        state = o.state;
        passMode = o.passMode;
        testMode = o.testMode;
        level = o.level;
        sortDepth = o.sortDepth;
        order = o.order;
        clipped = o.clipped;
        bucket = o.bucket;
        maskState = o.maskState;
        masked = o.masked;
        kind = o.kind;
        useDepth = o.useDepth;
        batchable = o.batchable;
        bind = o.bind;
        op = o.op;
    }
}
