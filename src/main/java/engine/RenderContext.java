package engine;

import adapter.AdaGL;

import common.Color2;
import common.Material;
import common.Mesh;
import common.RenderNode;
import common.RenderPool;
import common.SceneNode;
import common.ScriptObj;
import common.SpriteState;
import common.Toolkit;

import core.Matrix4;
import core.ObjVector;
import core.Quaternion;
import core.Vector3;

import drawable.Composite;
import drawable.ImageSpace;
import drawable.NinePatch;
import drawable.ShapeRenderer;
import drawable.TextArea;

import math.Camera;
import math.Terrain;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * RenderContext records draw commands of the render thread into render batches.
 * Finished batches are handed over to the GL thread, which renders them and returns them to the idle pool.
 */
public final class RenderContext {

	/**
	 * Batches for sharing commands with the GL thread
	 */
	private static ObjVector idleBatches = new ObjVector();
	private static ObjVector busyBatches = new ObjVector();
	private static RenderPool currentBatch;
	private static RenderPool pendingBatch;

	public static final boolean autoTest = ScriptSettings.getBol("AutoTest");

	private static boolean enabled;
	private static boolean paused;
	private static boolean opaque;
	private static boolean useDepth;
	private static boolean ready = true;
	private static boolean culling = true;
	private static boolean flipped;
	private static final float[] viewport = new float[4];
	private static String blurStyle;

	/**
	 * A white tint value as default
	 */
	public static final float[] white = new float[] {1, 1, 1, 1};

	/**
	 * Override material and fallback material
	 */
	private static SpriteState materialOverride;
	private static SpriteState defaultMaterial = new SpriteState();

	/**
	 * Flags for shader states and command properties
	 */
	private static int sortKey;
	private static int depth;				//nesting depth of loaded passes
	private static int fontIndex;
	private static int drawCount;			//a value increased for each command
	private static int scaledSize;			//geometry scaling parameter
	private static int stackTop;			//current depth of value stack
	private static int maskDepth;			//current mask depth
	private static int textBase;
	private static int textSpacing;
	private static int textOffset;
	private static int layer;				//layer value of commands
	private static int pass;				//pass value of commands
	private static int zOffset;				//offset added to sort keys and orders
	private static int syncCounter;
	private static boolean flushing;
	private static boolean inBillboard;		//whether it's rendering in billboard space
	private static boolean textSmooth;
	private static int textOutline;
	private static int scriptSlot;

	/**
	 * Handle to current scene camera
	 */
	private static SceneNode currentLayer;

	/**
	 * Stacks and buffers for calculating sort keys
	 */
	private static int[] sortMasks = new int[4];
	private static int[] sortCounters = new int[4];

	/**
	 * Buffers for simulating stencil operations
	 */
	private static int[] stencilIds = new int[8];
	private static int[] stencilLayout = new int[9];
	private static int stencilDepth;

	/**
	 * Objects for script usage
	 */
	private static GsVM vm;
	private static ScriptObj[][] scriptArgs = new ScriptObj[6][];

	public static boolean isEnabled() {
		return enabled && !paused;
	}
	/** Recording and ready: hidden content clears ready to advance without drawing. */
	public static boolean isActive() {
		return isEnabled() && ready;
	}
	public static SceneNode getScene() {
		return currentLayer;
	}
	public static GsVM getVm() {
		return vm;
	}
	public static boolean isReady() {
		return ready;
	}
	public static void setReady(boolean b) {
		ready = b;
	}

	/**
	 * The output images
	 */
	public static ImageSpace screenTexture;
	public static ImageSpace post2Texture;

	/**
	 * The stacks for passes, values and colors
	 */
	private static float savedScale;
	private static float[] savedScales = new float[4];
	private static int[] savedState = new int[16];
	private static SceneNode[] layerStack = new SceneNode[4];
	private static int[] valueStack = new int[64];
	private static float[][] matrixStack = new float[16][];
	private static int matrixTop;

	/**
	 * Arrays for simulating scissor rect in VGUI
	 */
	private static float[] clipRects = new float[16];
	private static int clipTop;

	/**
	 * Lock guarding the batch pools shared with the GL thread
	 */
	private static final Object lock = new Object();

	/**
	 * Initialize variables for objects related to the context
	 */
	static {
		// Two batches are enough: one recording and one with the GL thread.
		idleBatches.append(new RenderPool());
		idleBatches.append(new RenderPool());

		for (int i = 0; i < scriptArgs.length; i++) {
			scriptArgs[i] = new ScriptObj[] {new ScriptObj()};
		}
	}

	/**
	 * Decrease the stack top by 1
	 */
	public static void popValue() {
		stackTop--;
	}

	/**
	 * Get the current stack top as integer value
	 * @return
	 */
	public static int peekValue() {
		return valueStack[stackTop];
	}

	/**
	 * Decrease the color stack top without clearing or deleting data
	 */
	public static void popMatrix() {
		// The base color at index 0 is never popped.
		if(matrixTop > 1) {
			matrixTop--;
		}
	}

	/**
	 * Get current color scale at the top of the stack
	 * @return
	 */
	public static float[] currentTransform() {
		return matrixStack[matrixTop - 1];
	}

	/**
	 * Push world matrix data of the current layer
	 */
	public static void beginLayer()
	{
		currentLayer.pushMatrix();
	}

	/**
	 * Pop the latest world matrix of the current layer
	 */
	public static void endLayer()
	{
		currentLayer.popMatrix();
	}

	/**
	 * Push a logical ID to the stencil stack, and enable stencil test
	 */
	public static void pushStencil()
	{
		if(!isEnabled()) {
			return;
		}
		RenderNode command = obtainCommand();
		command.type = 52;
		// The sibling counter is bumped before the IDs are assigned, so consecutive stencils at
		// the same depth get distinct sort fields.
		sortCounters[stencilDepth]++;

		assignStencilIds(command);
		// The stencil command itself sorts with mode 0, ahead of its contents. The contents that
		// follow use mode 1.
		setSortKey(0);
		prepareCommand(command);
		setSortKey(1);
		currentLayer.addDraw(command);
	}

	/**
	 * Change the current reference according to stack depth
	 */
	public static void setStencilRef()
	{
		if(!isEnabled()) {
			return;
		}
		// Reads the entries of the innermost pushed level, so a stencil or clip rect must already
		// be pushed. With depth 0 the index would be -1.
		int depth = stencilDepth;
		RenderNode command = obtainCommand();
		command.type = 53;
		command.value = stencilIds[(depth - 1) * 2 + 1];
		command.param3 = stencilLayout[(depth - 1) * 3 + 2];
		prepareCommand(command);
		setSortKey(2);
		currentLayer.addDraw(command);
	}

	/**
	 * Decrease the current reference in stack and change the current value
	 */
	public static void popStencil()
	{
		if(!isEnabled()) {
			return;
		}
		RenderNode command = obtainCommand();
		command.type = 54;

		if(stencilDepth > 0) {
			stencilDepth--;
		}
		// Depth is decreased first, and mode 3 then still counts the closed level, so the pop
		// sorts after that level's contents. Later commands go back to mode 2.
		setSortKey(3);
		prepareCommand(command);
		setSortKey(2);
		currentLayer.addDraw(command);
	}

	/**
	 * Get current font index
	 * @return
	 */
	public static int getFontIndex() {
		return fontIndex;
	}

	/**
	 * Reset current world matrix from the layer's view matrix
	 */
	public static void resetWorldMatrix() {
		currentLayer.viewSnapshot.fromMatrix(currentLayer.view);
	}

	/**
	 * Reset scissor rect in VGUI
	 */
	public static void resetClip()
	{
		if(!isEnabled()) {
			return;
		}
		RenderNode command = obtainCommand();
		command.type = 51;
		command.width = -1;
		command.height = -1;

		// Also removes the top clip rect and stencil level, undoing one pushClipRect. The -1 size
		// marks the command as a reset.
		clipTop -= 4;
		if(stencilDepth > 0) {
			stencilDepth--;
		}
		setSortKey(3);
		prepareCommand(command);
		setSortKey(2);
		currentLayer.addDraw(command);
	}

	/**
	 * Get current pass value
	 * @return
	 */
	public static int getPass() {
		return pass;
	}

	/**
	 * Get current layer value
	 * @return
	 */
	public static int getLayer() {
		return layer;
	}

	/**
	 * Get the scaled size as integer value
	 * @return
	 */
	public static int getScaledSize() {
		return scaledSize;
	}

	/** Puts back a size read with getScaledSize. */
	public static void setScaledSize(int size) {
		scaledSize = size;
	}

	/**
	 * Whether commands are drawn in billboard space, inside a mask or in a mask-sorted layer
	 * @return
	 */
	public static boolean isInBillboard() {
		return inBillboard || maskDepth > 0 || currentLayer.maskSorted;
	}

	/**
	 * Whether current layer cannot be modified
	 * @return
	 */
	public static boolean isLayerLocked() {
		return currentLayer.maskSorted;
	}

	/**
	 * Fetch the next busy batch for GL thread.
	 * @return whether a batch was taken
	 */
	public static boolean takePendingBatch()
	{
		synchronized(lock)
		{
			// Only one batch is in flight at a time. This returns false until releasePending has
			// handed the previous batch back. Batches are taken oldest first, because busyBatches
			// is appended at the end.
			if(pendingBatch != null || busyBatches.size() <= 0) {
				return false;
			}
			pendingBatch = (RenderPool)busyBatches.removeFirst();
		}
		return true;
	}

	/**
	 * Return the pending batch to the idle pool
	 */
	public static void releasePending()
	{
		synchronized(lock)
		{
			// A second call does nothing, so the same batch can never enter the idle pool twice.
			if(pendingBatch != null) {
				idleBatches.append(pendingBatch);
				pendingBatch = null;
			}
		}
	}

	/**
	 * Setup scene graph for post-processing effects
	 */
	private static void setupPostEffects()
	{
		// Builds the effect chain once per layer. Orders -90, -85 and -80 run the pass, then the
		// down and up blur, then the composite.
		if(currentLayer.parent == null)
		{
			SceneNode child = currentBatch.createPass("postE");
			child.setLayout(currentLayer.layout);
			child.maskLevel = 2;
			currentLayer.parent = child;

			RenderNode command = addLayerCommand(child, 2);
			command.order = -90;

			SpriteState state = currentBatch.nextMatrix();
			state.name = "expand";
			command = drawMaskedTexture("postE", "post4");
			command.order = -85;
			command.state = state;

			//perform blurring downward and upward
			state = currentBatch.nextMatrix();
			state.name = "dualdown";
			command = drawMaskedTexture("post4", "post8");
			command.order = -85;
			command.state = state;

			state = currentBatch.nextMatrix();
			state.name = "dualup";
			command = drawMaskedTexture("post8", "post4");
			command.order = -85;
			command.state = state;

			//render expanded image to main screen
			SceneNode old = currentLayer;
			// selectLayer maps p to pass p * 2 + 1, so layerIndex / 2 reaches the layer group of
			// the current pass.
			selectLayer(old.layerIndex / 2, -90);
			command = drawTexture("post4", 0, 0, 0, 0, 0, -1, -1);
			command.transform.scale(4, 4, 1);
			command.passMode = 2;
			command.order = -80;
			// Restores the caller's layer, which selectLayer replaced.
			currentLayer = old;
		}
	}

	/***************************************************************
	 * A series of functions for post-processing effects
	 **************************************************************/
	private static void addPostProcessPass()
	{
		// Runs once per layer. After the first call, sortGroup is 60, so later commands ordered at
		// 0 become 60 and land after the copy at 50.
		if(currentLayer.sortGroup > 0) return;

		//copy current screen to another buffer with standard material
		RenderNode command = drawMaskedTexture(currentLayer.cacheTexture.getName(), "post2");
		command.colors = matrixStack[0];
		command.state = standardMaterial;
		command.order = 50;
		currentLayer.sortGroup = 60;
	}

	/**
	 * Get a reusable command from the current batch
	 * @return
	 */
	public static RenderNode obtainCommand() {
		return currentBatch.nextNode();
	}

	/***************************************************************
	 * A series of functions for rendering passes
	 **************************************************************/
	/**
	 * Draw the cached texture of a pass
	 * @return
	 */
	public static RenderNode drawLayerCommand(int p, float v, float w, int u, int h, int m, int r, int s)
	{
		return drawTexture(currentBatch.passes[p].cacheTexture.getName(), v, w, u, h, m, r, s);
	}

	/**
	 * Add a command for drawing a pass to the current layer
	 * @param p
	 * @param r
	 * @return
	 */
	public static RenderNode addLayerCommand(SceneNode p, int r) {
		if(!isEnabled()) {
			return null;
		}
		RenderNode command = obtainCommand();
		command.type = 60;
		command.target = p;
		command.value = r;
		prepareCommand(command);

		command.colors = matrixStack[0];
		command.state = null;
		currentLayer.addDraw(command);
		return command;
	}

	/***************************************************************
	 * A series of functions for rendering textures
	 **************************************************************/
	public static RenderNode drawTexture(String n, float v, float w, int u, int h, int m, int r, int s)
	{
		if(!isEnabled()) {
			return null;
		}
		RenderNode command = obtainCommand();
		command.type = 61;
		command.target = ImageSpace.lookup(n);
		command.x = v;
		command.y = w;
		command.flipY = isInBillboard();
		command.value = u;
		command.param3 = h;
		command.param4 = m;
		command.param5 = r;
		command.param6 = s;
		prepareCommand(command);
		currentLayer.addDraw(command);
		return command;
	}

	/**
	 * Draw a full-screen rect filled by specified texture and image mask
	 * @param p texture name, or null for the cache texture of current layer
	 * @param mask
	 * @return
	 */
	public static RenderNode drawMaskedTexture(String p, String mask)
	{
		if(!isEnabled()) {
			return null;
		}
		RenderNode command = obtainCommand();
		command.type = 63;
		command.target = (p != null ? ImageSpace.lookup(p) : currentLayer.cacheTexture);
		command.data = ImageSpace.lookup(mask);

		prepareCommand(command);
		// zOffset moves both the sort key (above the tick bits) and the order of this command.
		command.bucket += (zOffset << 16);
		command.order += zOffset;
		currentLayer.addDraw(command);
		return command;
	}

	/**
	 * Get a float buffer for vertex data
	 * @param num
	 * @return
	 */
	public static FloatBuffer getVertexFloats(int num) {
		return currentBatch.allocFloats(num);
	}

	/**
	 * Set the distance range of the current layer
	 * @param n
	 * @param f
	 */
	public static void setDepthRange(float n, float f)
	{
		Matrix4 o = currentLayer.scratch;
		if(!isEnabled() || f <= n)
		{
			// An empty or inverted range clears m30 instead of writing row 0.
			o.m30 = 0;
			return;
		}
		float range = f - n;
		// Maps distance d to (f - d) / range. For example, with n 10 and f 110, d 10 gives 1 and d
		// 110 gives 0.
		o.setRow(0, f / range, -1 / range, 0, 1);
	}

	/**
	 * Set the color of the range parameters of current layer
	 * @param r
	 * @param g
	 * @param b
	 */
	public static void setRangeColor(float r, float g, float b)
	{
		currentLayer.scratch.setRow(2, r * 0.003921569f, g * 0.003921569f, b * 0.003921569f, 0);
	}

	/**
	 * Set the light color of current layer
	 * @param r
	 * @param g
	 * @param b
	 * @param a
	 */
	public static void setLightColor(float r, float g, float b, float a)
	{
		// Alpha uses a scale of 1/1000, so 1000 gives 1.0.
		currentLayer.lightColor.set(r * 0.003921569f, g * 0.003921569f, b * 0.003921569f, a * 0.001f);
	}

	public static void drawTriangle(float x1, float y1, float x2, float y2, float x3, float y3)
	{
		if(!isEnabled()) {
			return;
		}
		RenderNode command = obtainCommand();
		command.type = 12;
		command.x = x1;
		command.y = y1;
		command.width = x2;
		command.height = y2;
		command.param1 = x3;
		command.param2 = y3;
		prepareCommand(command);
		currentLayer.addDraw(command);
	}

	public static void drawRect(float x, float y, float w, float h, boolean smooth)
	{
		if(!isEnabled()) {
			return;
		}
		RenderNode command = obtainCommand();
		command.type = 10;
		command.x = x;
		command.y = y;
		command.width = w;
		command.height = h;
		command.flipY = smooth;
		prepareCommand(command);
		currentLayer.addDraw(command);
	}

	public static void drawShape(float x, float y, int arg1, int arg2, int arg3, boolean smooth)
	{
		if(!isEnabled()) {
			return;
		}
		RenderNode command = obtainCommand();
		command.type = 11;
		command.x = x;
		command.y = y;
		command.value = arg1;
		command.param3 = arg2;
		command.param4 = arg3;
		command.flipY = smooth;
		prepareCommand(command);
		currentLayer.addDraw(command);
	}

	/**
	 * Multiply current color scale with a predefined color
	 * @param index color index, or negative to keep the color
	 * @param a alpha, or negative to keep the alpha
	 */
	public static void pushIndexedColor(int index, float a)
	{
		float[] o;
		if(isEnabled()) {
			o = currentBatch.nextFloatArray();
		} else {
			// When disabled, the shared scratch array is pushed, so every color pushed while
			// disabled is the same array.
			o = scratchColor;
		}
		float[] p = matrixStack[matrixTop - 1];
		// A negative index keeps the parent's RGB, and a negative alpha keeps the parent's alpha.
		// The result is always multiplied onto the current top.
		if(index >= 0) {
			Color2 color = ScriptSettings.getColor(index);
			o[0] = p[0] * color.red;
			o[1] = p[1] * color.green;
			o[2] = p[2] * color.blue;
		} else {
			o[0] = p[0];
			o[1] = p[1];
			o[2] = p[2];
		}
		if(a >= 0) {
			o[3] = p[3] * a;
		} else {
			o[3] = p[3];
		}
		matrixStack[matrixTop++] = o;
	}

	/**
	 * Specify current layer for rendering
	 * @param p
	 */
	public static void selectLayer(int p, int a)
	{
		// Render layers use odd pass indices, while beginScriptLayer uses even ones. The same p
		// therefore gives two distinct passes.
		currentLayer = currentBatch.acquirePass(p * 2 + 1, a);
		if(!currentLayer.matricesValid) {
			currentLayer.resetProjection();
		}
	}

	/**
	 * Set number of bits for IDs, end of ID and reference
	 */
	public static void setStencilBits(int t, int o, int m)
	{
		// The three bit counts must fill exactly one 8-bit stencil value, and each must be at
		// least 1. Anything else throws before the layout is changed.
		if(t + o + m != 8 || t == 0 || o == 0 || m == 0) {
			throw new ShaderException("Invalid arguments " + t + "," + o + "," + m);
		}
		stencilLayout[0] = (int)Math.pow(2, t);
		stencilLayout[1] = o + m;
		// 255 << shift & 255 keeps only the bits at and above the shift. For example, a shift of 5
		// gives 224.
		stencilLayout[2] = 255 << stencilLayout[1] & 255;
		stencilLayout[3] = (int)Math.pow(2, o);
		stencilLayout[4] = m;
		stencilLayout[5] = 255 << stencilLayout[4] & 255;
		stencilLayout[6] = (int)Math.pow(2, m);
		stencilLayout[7] = 0;
		stencilLayout[8] = 255;
	}

	/**
	 * Multiply current color scale with specified tint
	 * @param r
	 * @param g
	 * @param b
	 * @param a
	 */
	public static void pushScaledColor(int r, int g, int b, float a)
	{
		float[] o;
		if(isEnabled()) {
			o = currentBatch.nextFloatArray();
		} else {
			o = scratchColor;
		}
		float[] p = matrixStack[matrixTop - 1];
		// Only r is checked; when r is negative, g and b are ignored too. 0.003921569 is 1/255, so
		// 255 maps to 1.0 and 128 to about 0.502.
		if(r >= 0) {
			o[0] = p[0] * r * 0.003921569f;
			o[1] = p[1] * g * 0.003921569f;
			o[2] = p[2] * b * 0.003921569f;
		} else {
			o[0] = p[0];
			o[1] = p[1];
			o[2] = p[2];
		}
		if(a >= 0) {
			o[3] = p[3] * a;
		} else {
			o[3] = p[3];
		}
		matrixStack[matrixTop++] = o;
	}

	/**
	 * Set parameters for drawing font strings
	 */
	public static void setTextStyle(int base, int spacing, int offset, boolean smooth, int outline)
	{
		textBase = base;
		textSpacing = spacing;
		textOffset = offset;
		textSmooth = smooth;
		textOutline = outline;
	}

	/**
	 * Begin drawing a script layer
	 * @param p
	 */
	public static void beginScriptLayer(int p, int v, ScriptObj camera)
	{
		currentLayer = currentBatch.acquirePass(p * 2, 0);
		valueStack[stackTop] = v;

		//apply camera layout
		if(camera != null && camera.type() != 0 && vm.getHost().getHost().isActive())
		{
			if(camera.type() == 4) {
				lightCamera.applyTo((Composite)camera.getObj(), false);
			} else {
				lightCamera.load(camera);
			}
			lightCamera.setZoom(GsManager.getScreenScale());
			currentLayer.setLayout(lightCamera);
		}
	}

	/**
	 * Set material to be used for rendering
	 * @param m
	 */
	public static void setMaterial(SpriteState m)
	{
		getMaterial().copyFrom(m);
	}

	/**
	 * Draw a mesh with the specified material
	 */
	public static void drawMesh(Mesh m, int s, int e, Material p, float depth)
	{
		int quality = p.type;
		// Quality 4 meshes are skipped entirely at quality index 0.
		if(quality == 4 && GsManager.getQualityIndex() == 0) return;
		float dist = (autoTest ? 0 : depth);
		RenderNode command = obtainCommand();
		command.type = 40;
		command.target = m;
		command.flipY = false;
		command.data = p;
		command.value = s;
		command.param3 = e;
		command.x = dist;
		prepareCommand(command);
		command.testMode = pass;

		// Translucent meshes, or those with sortOrder 2 or more, keep the layer's pass mode. Pass
		// 0 then forces level 3.
		if(command.colors[3] < 1 || p.sortOrder >= 2) {
			command.passMode = layer;
			if(command.testMode == 0) command.level = 3;
		} else {
			command.passMode = 0;
			command.level = p.sortOrder;
		}

		switch(quality) {
		case 3:
			Vector3 targ = getCamera().getPosition();
			// Model-view with the camera position added back into the translation. Order -95 puts
			// it ahead of normal commands.
			scratchMatrix.fromMatrix(getModelViewMatrix());
			scratchMatrix.m03 += targ.x;
			scratchMatrix.m13 += targ.y;
			scratchMatrix.m23 += targ.z;
			command.transform.fromMatrix(currentLayer.view);
			command.transform.mul(scratchMatrix);
			command.order = -95;
			break;
		case 4:
			// The post-process copy must exist first, because it sets sortGroup. The mesh order is
			// then shifted past the copy's order.
			addPostProcessPass();
			SpriteState matrix = currentBatch.nextMatrix();		//capture size at this moment
			// Reciprocal screen size, read now, so later size changes do not affect this command.
			matrix.setRow(2, 1.0f / ScriptSettings.getNum("RealScreenW"), 1.0f / ScriptSettings.getNum("RealScreenH"), 0, 0);
			command.state = matrix;
			command.order = command.order + currentLayer.sortGroup;
			break;
		case 7:
			if(GsManager.getQualityIndex() > 0)
			{
				setupPostEffects();
				currentLayer.submitToParent(command);
				if(command.clipped == 0) command.clipped = 1;
			}
			break;
		}
		currentLayer.addDraw(command);

		// Quality 8 adds a second, smooth copy at pass mode 1 and level 2.
		boolean twice = (quality == 8);
		if(twice) {
			RenderNode extra = obtainCommand();
			extra.copyFrom(command);
			extra.passMode = 1;
			extra.level = 2;
			extra.flipY = true;
			currentLayer.addDraw(extra);
		}

		// A copy goes to the child pass only for quality 1 or 8, only in pass mode 0, and only
		// when the layer is marked modified.
		if(quality != 1 && !twice) {
			return;
		}
		if(command.passMode > 0) {
			return;
		}
		if(!currentLayer.modified) {
			return;
		}
		RenderNode extra = obtainCommand();
		extra.copyFrom(command);
		extra.useDepth = false;
		extra.clipped = 0;
		currentLayer.forwardToChild(extra);
	}

	/**
	 * Prepare a command and add it to the current layer
	 * @param command
	 */
	public static void addCommand(RenderNode command) {
		prepareCommand(command);
		currentLayer.addDraw(command);
	}

	/**
	 * Multiply the layer's view matrix with the specified matrix into the world matrix
	 * @param m
	 */
	public static void multiplyLayerMatrix(Matrix4 m) {
		currentLayer.view.mul(m, currentLayer.viewSnapshot);
	}

	/**
	 * Draw a shape from script vertex data
	 * @param p
	 * @param smooth
	 */
	public static void addVectorCommand(ObjVector p, boolean smooth)
	{
		if(!isEnabled()) {
			return;
		}
		RenderNode command = obtainCommand();
		command.type = 13;
		command.value = ShapeRenderer.writeScriptFloats(p);
		command.flipY = smooth;
		prepareCommand(command);
		currentLayer.addDraw(command);
	}

	/**
	 * Rotate current world matrix by a quaternion
	 * @param m
	 */
	public static void rotateLayer(Quaternion m) {
		currentLayer.viewSnapshot.rotate(m);
	}

	/********************************************************************
	 * Functions for GUI components that do not use stencils
	 *********************************************************************/
	public static void drawSprite(NinePatch patch, ImageSprite source, float p, float w, int a)
	{
		RenderNode command = obtainCommand();
		command.type = 21;
		command.target = source;
		command.data = patch;
		command.flipY = isInBillboard();
		command.x = p;
		command.y = w;
		command.value = a;

		prepareCommand(command);
		currentLayer.addDraw(command);
	}

	/**
	 * Scale current world matrix
	 * @param x
	 * @param y
	 * @param z
	 */
	public static void scaleLayer(float x, float y, float z) {
		currentLayer.viewSnapshot.scale(x, y, z);
	}

	public static void drawLabel(NinePatch patch, ImageSprite s, String p, int chars, boolean mul, int index, int height)
	{
		RenderNode command = obtainCommand();
		command.type = 20;
		command.target = s;
		command.data = patch;
		command.text = p;
		command.flipY = mul;
		command.value = chars;
		command.param3 = index;
		command.param4 = height;

		prepareCommand(command);
		// Inside a billboard the Y axis is already flipped by enterBillboard, so it is negated
		// only outside one.
		if(!isInBillboard()) negateMatrixAxes(command.transform);
		currentLayer.addDraw(command);
	}

	public static void drawTextArea(TextArea source, int index, int offset)
	{
		RenderNode command = obtainCommand();
		command.type = 31;
		command.target = source;
		command.value = index;
		command.param3 = offset;
		prepareCommand(command);
		currentLayer.addDraw(command);
	}

	public static void drawTextImages(TextArea st, ImageSprite s, int p, int v)
	{
		RenderNode command = obtainCommand();
		command.type = 30;
		command.target = st;
		command.data = s;
		command.value = p;
		command.param3 = v;
		prepareCommand(command);
		currentLayer.addDraw(command);
	}

	/********************************************************************
	 * Functions for synchronization
	 *********************************************************************/
	public static void attachVm(GsVM m) {
		// Pool VMs are ignored. Recording is enabled only while the host is flushing.
		if(m.isPool()) return;
		enabled = m.getHost().getHost().isActive();
		vm = m;
	}

	public static void fillBatch(BatchWriter writer, int index, ObjVector data) {
		writer.fill(currentBatch.listeners, index, data);
	}

	public static void fillBatch(BatchFiller filler, int index, ObjVector data) {
		filler.fill(currentBatch.listeners, index, data);
	}

	public static void drawString(FontRenderer font, String text, int value, int flags)
	{
		RenderNode command = obtainCommand();
		command.type = 32;
		command.target = font;
		command.data = text;
		command.value = value;
		command.param3 = textSpacing;
		command.param4 = textOffset;
		command.flipY = textSmooth;
		command.param5 = textOutline;
		command.param6 = flags;
		prepareCommand(command);
		if(!isInBillboard()) negateMatrixAxes(command.transform);
		currentLayer.addDraw(command);
	}

	/**
	 * Create a pass and make it the current layer, saving the state of the previous one
	 */
	public static SceneNode loadPass(String p, ScriptObj camera)
	{
		SceneNode old = currentBatch.createPass(p);
		int width = old.cacheTexture.getWidth();
		int height = old.cacheTexture.getHeight();

		if(camera != null)
		{
			if(camera.type() == 4) {
				lightCamera.applyTo((Composite)camera.getObj(), false);
			} else {
				lightCamera.load(camera);
			}
			lightCamera.setZoom(1);
			old.setLayoutSize(lightCamera, width, height);
		} else {
			old.setViewport(width, height);
		}

		// Each nesting level saves four ints, one scale and one layer. With arrays of 4 and 16,
		// loadPass can nest four levels deep.
		savedScales[depth] = savedScale;
		// A fresh white color is pushed, so tints from the parent layer do not carry into the
		// pass.
		float[] o = currentBatch.nextFloatArray();
		for(int i = 0; i < 4; i++) {
			o[i] = 1.0f;
		}
		matrixStack[matrixTop++] = o;
		savedState[depth * 4] = maskDepth;
		savedState[depth * 4 + 1] = drawCount;
		savedState[depth * 4 + 2] = zOffset;
		savedState[depth * 4 + 3] = stackTop;
		zOffset = 0;
		drawCount = 0;
		maskDepth = 0;
		// The pass starts with order value 0 above the parent's stack entry. unloadPass restores
		// the parent's stackTop.
		valueStack[++stackTop] = 0;

		layerStack[depth] = currentLayer;
		currentLayer = old;
		depth++;
		return currentLayer;
	}

	/**
	 * Restore the state saved by loadPass()
	 */
	public static void unloadPass()
	{
		// Must mirror loadPass exactly. matrixTop-- drops the white color pushed there, so any
		// color pushed inside the pass must be popped first.
		depth--;
		savedScale = savedScales[depth];
		matrixTop--;
		maskDepth = savedState[depth * 4];
		drawCount = savedState[depth * 4 + 1];
		zOffset = savedState[depth * 4 + 2];
		stackTop = savedState[depth * 4 + 3];
		currentLayer = layerStack[depth];
	}

	/**
	 * Get a byte buffer from the current batch
	 * @param bytes
	 * @return
	 */
	public static ByteBuffer getByteBuffer(int bytes) {
		return currentBatch.allocBytes(bytes);
	}

	/**
	 * Set the height range along the camera direction
	 * @param n
	 * @param f
	 */
	public static void setShadowRange(float n, float f)
	{
		Matrix4 o = currentLayer.scratch;
		if(!isEnabled() || f <= n)
		{
			o.m31 = 0;
			return;
		}
		Vector3 target = currentLayer.layout.getTarget();
		Vector3 p = currentLayer.layout.getPosition();
		scratchVec.set(target).sub(p);
		scratchVec.normalize();
		scratchVec2.set(scratchVec);
		// Height of the point at near distance n along the view direction. The far height is
		// computed from the direction kept in scratchVec.
		float t = scratchVec2.mul(n).add(p).y;
		float range = t - scratchVec.mul(f).add(p).y;
		// Maps height y to (t - y) / range, which is 1 at the near height and 0 at the far one.
		o.setRow(1, t / range, -1 / range, 0, 1);
	}

	/**
	 * Set global tint of the current batch
	 * @param r
	 * @param g
	 * @param b
	 */
	public static void setGlobalTint(float r, float g, float b)
	{
		float[] o = currentBatch.clearColor;
		o[0] = r * 0.003921569f;
		o[1] = g * 0.003921569f;
		o[2] = b * 0.003921569f;
		o[3] = 1.0f;
	}

	/**
	 * Rotate current world matrix along the specified axis
	 * @param angle
	 * @param x
	 * @param y
	 * @param z
	 */
	public static void rotateMatrix(float angle, float x, float y, float z)
	{
		currentLayer.viewSnapshot.rotate(angle, x, y, z);
	}

	/**
	 * Set the current layer by pass index
	 * @param k
	 * @param j
	 */
	public static void setLayerRange(int k, int j)
	{
		currentLayer = currentBatch.acquirePass(k, j);
	}

	/**
	 * Initialize properties of a command from the current state
	 * @param command
	 */
	public static void prepareCommand(RenderNode command)
	{
		// Layer index in the high bits, tick count in the low bits. For example, layer 3 at tick 5
		// gives 3 * 65536 + 5 = 196613.
		command.bucket = (currentLayer.layer << 16) + GsVM.getTickCount();
		// The stencil-derived sort key sits above a 6-bit field for zOffset, so zOffset must stay
		// below 64 to stay in its own field.
		command.maskState = (sortKey << 6) + zOffset;
		command.masked = opaque;
		command.useDepth = useDepth;
		// May be null when no override was requested.
		command.state = materialOverride;
		command.batchable = false;

		command.transform.fromMatrix(getWorldMatrix());
		command.colors = matrixStack[matrixTop - 1];
		command.clipped = scaledSize;

		// Mask-sorted layers always use pass 0, whatever setPassMode chose.
		command.testMode = (!currentLayer.maskSorted ? pass : 0);
		command.order = peekValue();
		command.level = 2;
		command.passMode = layer;
		command.kind = drawCount;
		if(!currentLayer.maskSorted) {
			// Inside a mask every command takes the depth recorded when the first mask level was
			// entered, so the masked contents sort together with their mask.
			command.sortDepth = (maskDepth > 0 ? savedScale : command.transform.m23);
		}
		// Only non-opaque commands advance drawCount. Consecutive opaque commands share one
		// drawIndex.
		if(!opaque) {
			drawCount++;
		}
	}

	/**
	 * Negate the Y axis column of a matrix
	 * @param o
	 */
	public static void negateMatrixAxes(Matrix4 o) {
		o.m01 = -o.m01;
		o.m11 = -o.m11;
		o.m21 = -o.m21;
	}

	/**
	 * Specify the texture to be used in blur commands, until a new one is specified
	 * @param p
	 */
	public static void setTextureKey(String p) {
		blurStyle = p;
	}

	/**
	 * Insert a command for blurring the child pass
	 * @param p
	 */
	public static void addBlurPass(String p)
	{
		SceneNode child = currentLayer.child;
		// Runs once per layer, because targetFrame is non-null after the first call.
		if(!isEnabled() || child == null || currentLayer.targetFrame != null) return;

		RenderNode command = drawMaskedTexture(child.cacheTexture.getName(), p);
		currentLayer.targetFrame = ImageSpace.lookup(p);
		SpriteState state = currentBatch.nextMatrix();
		// Uses whatever setTextureKey stored last.
		state.setTexture(0, blurStyle);
		command.passMode = 0;
		state.name = "smblur";
		command.state = state;
		command.order = -85;
		command.level = 0;
	}

	/**
	 * Remember the current count of commands
	 */
	public static void captureSyncCounter() {
		syncCounter = currentBatch.nodeIndex;
	}

	/**
	 * Draw a cached texture to current layer
	 * @param s
	 */
	public static void drawFullTexture(String s)
	{
		if(!isEnabled()) {
			return;
		}
		RenderNode command = obtainCommand();
		command.type = 62;
		command.target = (s != null ? ImageSpace.lookup(s) : currentLayer.cacheTexture);
		prepareCommand(command);
		command.bucket += (zOffset << 16);
		command.order += zOffset;
		currentLayer.addDraw(command);
	}

	/**
	 * Call a script function with one argument, using a rotating set of argument arrays
	 * @param f
	 * @param p
	 * @return
	 */
	public static ScriptObj callScript(String f, ScriptObj p)
	{
		// Six argument arrays rotate, so up to six recent calls keep their own argument. The
		// seventh call reuses the first array.
		ScriptObj[] o = scriptArgs[scriptSlot++];
		if(scriptSlot >= scriptArgs.length) scriptSlot = 0;
		o[0].set(p);
		return vm.getHost().invoke(f, o);
	}

	/**
	 * Draw a pass of the current batch into the current layer
	 * @param pass
	 * @param p
	 */
	public static RenderNode addCommandFromLayer(int pass, int p)
	{
		return addLayerCommand(currentBatch.passes[pass], p);
	}

	/**
	 * Translate current world matrix
	 * @param x
	 * @param y
	 * @param z
	 */
	public static void translateLayer(float x, float y, float z) {
		currentLayer.viewSnapshot.translate(x, y, z);
	}

	/**
	 * Push a scissor rect, intersected with the current one
	 * @param vx
	 * @param vy
	 * @param w
	 * @param h
	 */
	public static void pushClipRect(float vx, float vy, float w, float h)
	{
		if(!isEnabled()) {
			return;
		}
		RenderNode command = obtainCommand();
		command.type = 51;
		// Negative sizes are flipped into a positive rect. For example, x 10 with width -4 becomes
		// x 6 with width 4.
		if(w < 0) vx -= (w = -w);
		if(h < 0) vy -= (h = -h);
		command.x = vx;
		command.y = vy;
		command.width = w;
		command.height = h;

		//calculate intersection of current rect and existing rect
		Matrix4 view = getWorldMatrix();
		float[] r = clipRects;
		// clipTop starts at 0 and the first rect is written at index 4. The 16-float array
		// therefore holds three nested rects.
		clipTop += 4;

		// Only scale (m00, m11) and translation are applied. The rect is assumed to stay
		// axis-aligned.
		vx = vx * view.m00 + view.m03;
		vy = vy * view.m11 + view.m13;
		w *= view.m00;
		h *= view.m11;
		if(clipTop > 4) {
			w -= Math.max(0, r[clipTop - 4] - vx);
			h -= Math.max(0, r[clipTop - 3] - vy);
			vx = Math.max(vx, r[clipTop - 4]);
			vy = Math.max(vy, r[clipTop - 3]);
			// Trims the part past the parent's right edge. For example, with parent x 0 and width
			// 100, child x 80 and width 50 overflow by 30, leaving width 20.
			float res = vx + w - r[clipTop - 4] - r[clipTop - 2];			//overflow on the right side
			if(res > 0) w -= res;
			res = vy + h - r[clipTop - 3] - r[clipTop - 1];					//overflow on the bottom side
			if(res > 0) h -= res;
		}
		r[clipTop] = vx;
		r[clipTop + 1] = vy;
		r[clipTop + 2] = w;
		r[clipTop + 3] = h;

		//add this command as stencil to make it recursive
		sortCounters[stencilDepth]++;
		assignStencilIds(command);
		setSortKey(0);
		prepareCommand(command);
		setSortKey(2);
		currentLayer.addDraw(command);
	}

	/**
	 * Set offset added to sort keys and orders
	 * @param f
	 */
	public static void setOutlineOffset(int f) {
		zOffset = f;
	}

	//add stencil ID to command
	private static void assignStencilIds(RenderNode command) {
		// stencilLayout holds three entries per level: ID wrap limit, shift and mask. With 9
		// entries, at most three nested levels are described.
		int pos = stencilDepth * 3, from = stencilDepth * 2;
		stencilIds[from]++;
		// IDs cycle from 1 up to the wrap limit minus 1. 0 is never issued, so it stays free for
		// areas outside any stencil.
		if(stencilIds[from] >= stencilLayout[pos]) {
			stencilIds[from] = 1;
		}
		// Example for setStencilBits(3, 3, 2). Level 0 IDs run 1..7 and are shifted by 5 under
		// mask 224. Level 1 IDs run 1..7, shifted by 2, plus the parent's value, under mask 252.
		// Level 2 IDs run 1..3, unshifted, under mask 255.
		int linear = stencilIds[from] << stencilLayout[pos + 1];
		if(stencilDepth > 0) {
			linear += stencilIds[from - 1];
		}
		stencilIds[from + 1] = linear;
		command.value = (stencilDepth == 0 ? 0x207 : 0x202);
		command.param3 = linear;
		command.param4 = (stencilDepth == 0 ? 0 : stencilIds[from - 1]);
		command.param5 = stencilLayout[pos + 2];
		// Clears the counter of the next deeper level, so each new parent starts its children's
		// IDs from 1 again.
		stencilIds[from + 2] = 0;
		stencilDepth++;
	}

	//build the sort key from stencil counters and the given mode
	public static void setSortKey(int mode)
	{
		// Packs one 6-bit counter per active stencil level, starting at bit 18 and moving down,
		// then puts the mode in the next free field. A counter of 64 or more spills into the field
		// above.
		int count = stencilDepth;
		// Mode 3 is used right after a level was popped. It still includes that popped level's
		// counter, so the pop command sorts inside the level it closes.
		if(mode == 3) count++;
		int shift = 18;
		sortKey = 0;
		for(int i = 0; i < count; i++) {
			sortKey |= sortCounters[i] << shift;
			shift -= 6;
		}
		sortKey += mode << shift;
		if(mode == 3) {
			// Example: depth 0 after a pop, with counter 1. This gives 1 << 18, plus 3 << 12, plus
			// sortMasks[0] * 3 = 3 << 18.
			sortKey += sortMasks[stencilDepth] * mode;
		}
	}

	/**
	 * Push the current stack value plus an offset
	 * @param offset
	 */
	public static void pushValue(int offset)
	{
		// Pushes the current top plus the offset. For example, a top of 10 with offset 5 pushes
		// 15. prepareCommand uses the top as the command order.
		int value = offset + valueStack[stackTop++];
		valueStack[stackTop] = value;
	}

	/**
	 * Update flag for opaque elements
	 * @param opa
	 */
	public static void setOpaque(boolean opa)
	{
		// Ignored outside billboard, mask or mask-sorted layers. Switching to non-opaque starts a
		// new drawIndex.
		if(!isInBillboard()) return;
		if(!opa) drawCount++;
		opaque = opa;
	}

	/**
	 * Change current draw mask depth
	 * @param val
	 * @return
	 */
	public static int changeMaskDepth(boolean val)
	{
		maskDepth += (val ? 1 : -1);
		// The z translation is recorded on entering the first mask level only, and prepareCommand
		// uses it as the depth of every masked command.
		if(val && maskDepth == 1 && !currentLayer.maskSorted) {
			savedScale = currentLayer.viewSnapshot.m23;
		}
		if(!opaque) drawCount++;
		return maskDepth;
	}

	/**
	 * Set flag for shader to draw depth values
	 * @param use
	 */
	public static void setUseDepth(boolean use) {
		useDepth = use;
	}

	/**
	 * Set current font index
	 * @param index
	 */
	public static void setFontIndex(int index) {
		fontIndex = index;
	}

	/**
	 * Update the scaled size for 3D geometry rendering
	 * @param factor
	 */
	public static void updateScaledSize(int factor)
	{
		if(GsManager.getQualityIndex() < 1 || currentLayer.maskSorted || autoTest) return;
		currentLayer.viewSnapshot.getScale(scratchVec);
		// Largest axis scale times factor. For example, scale (2, 1, 1) with factor 10 gives 20.
		// Early returns leave the old value.
		scaledSize = (int)(Math.max(Math.max(scratchVec.x, scratchVec.y), scratchVec.z) * factor);
	}

	/**
	 * Take an idle batch, or the oldest busy one, and reset the context
	 */
	public static void beginBatch()
	{
		synchronized(lock) {
			// Take an idle batch if one exists. Otherwise reuse the newest busy batch, which is
			// the one the GL thread would take last. Recording never waits for the GL thread; a
			// frame it has not taken yet is recorded over.
			currentBatch = (idleBatches.size() > 0 ? (RenderPool)idleBatches.remove(0) : (RenderPool)busyBatches.removeLast());
		}
		resetState();
	}

	public static void returnBatch()
	{
		synchronized(lock) {
			idleBatches.append(currentBatch);
		}
	}

	/**
	 * Set modified flag of the current layer
	 * @param b
	 */
	public static void setLayerEnabled(boolean b) {
		currentLayer.modified = b;
	}

	/**
	 * Set the pass for commands
	 * @param val
	 */
	public static void setPassMode(int val)
	{
		if(isLayerLocked()) throw new ShaderException("Invalid call");
		pass = val;
	}

	/**
	 * reset all context variables
	 */
	public static void resetState()
	{
		screenTexture = ImageSpace.lookup("screen");
		post2Texture = ImageSpace.lookup("post2");
		layer = 1;
		pass = 1;
		useDepth = false;
		opaque = false;
		inBillboard = false;
		zOffset = 0;
		drawCount = 0;
		stencilDepth = 0;
		scriptSlot = 0;
		stackTop = 0;
		depth = 0;
		maskDepth = 0;
		clipTop = 0;
		ready = true;
		scaledSize = 0;
		// Field weights matching setSortKey's shifts of 18, 12, 6 and 0.
		sortMasks[0] = (1 << 18);
		sortMasks[1] = (1 << 12);
		sortMasks[2] = (1 << 6);
		sortMasks[3] = 1;
		for(int i = 0; i < 4; i++) {
			sortCounters[i] = 1;
		}
		setSortKey(2);
		currentBatch.reset();

		// Taken after currentBatch.reset(), from the batch now being recorded.
		standardMaterial = currentBatch.nextMatrix();
		standardMaterial.name = "standard";
		float[] o = currentBatch.nextFloatArray();
		for(int i = 0; i < 4; i++) {
			o[i] = 1.0f;
		}
		matrixStack[0] = o;
		matrixTop = 1;
		stencilIds[0] = 0;

		//set default parameters for drawing font string
		fontIndex = 0;
		textBase = 32;
		textSpacing = 1;
		textOffset = 0;
		textSmooth = false;
		textOutline = 0;
	}

	public static void setLayer(int p) {
		layer = p;
	}

	/**
	 * Hand the current batch over to the GL thread
	 */
	public static void releaseBatches()
	{
		// Each non-empty pass is sorted before the batch becomes visible to the GL thread. After
		// the append, the render thread must not touch currentBatch until beginBatch takes a batch
		// again.
		for(int i = 0; i < currentBatch.passCount; i++)
		{
			SceneNode sprite = currentBatch.passes[i];
			if(sprite.drawList.size() <= 0) continue;
			sprite.renderable.flush();
			sprite.sortDrawList();
			sprite.markBatchable();
		}
		synchronized(lock)
		{
			busyBatches.append(currentBatch);
		}
		// The VM is dropped with the batch, so attachVm must run again before script calls in the
		// next frame.
		vm = null;
	}

	public static boolean isFlushing()
	{
		return flushing;
	}

	/**
	 * Return position of current sort position
	 * @return
	 */
	public static int getSortKeyValue() {
		// For example, layerIndex 3 with layer 2 gives 302. Layer values of 100 or more overlap
		// the next index.
		return currentLayer.layerIndex * 100 + currentLayer.layer;
	}

	public static void requestFlush()
	{
		flushing = true;
	}

	public static void clearFlush()
	{
		flushing = false;
	}

	public static Camera getCamera() {
		return currentLayer.layout;
	}

	public static SpriteState getMaterial()
	{
		SpriteState m = materialOverride;
		// Created lazily: from the batch when enabled, otherwise the shared default. It stays in
		// use until clearMaterialOverride.
		if(m == null)
		{
			if(isEnabled()) {
				m = currentBatch.nextMatrix();
			} else {
				m = defaultMaterial;
			}
			materialOverride = m;
		}
		return m;
	}

	public static void clearMaterialOverride() {
		materialOverride = null;
	}

	public static int getZOffset() {
		return zOffset;
	}

	public static void endBillboard()
	{
		if(!inBillboard) throw new ShaderException("Not in billboard");
		inBillboard = false;
		endLayer();
	}

	public static boolean isCounterChanged() {
		return syncCounter != currentBatch.nodeIndex;
	}

	public static Matrix4 getViewMatrix() {
		return currentLayer.projection;
	}
	public static Matrix4 getWorldMatrix() {
		return currentLayer.viewSnapshot;
	}
	public static Matrix4 getModelMatrix() {
		return currentLayer.viewInverse;
	}
	public static Matrix4 getModelViewMatrix()
	{
		return currentLayer.viewInverse.mul(currentLayer.viewSnapshot, scratchMatrix);
	}

	/************************************************************
	 * Scratch objects for calculations
	 ***********************************************************/
	private static final float[] scratchColor = new float[4];
	private static final Matrix4 scratchMatrix = new Matrix4();
	private static final Camera lightCamera = new Camera();
	private static final Vector3 scratchVec = new Vector3();
	private static final Vector3 scratchVec2 = new Vector3();

	private static SpriteState standardMaterial;
	public static void drawQuad(ImageSprite s, float x, float y, float w, float h, int outline) {
		NinePatch.drawPanel(s, x, y, w, h, outline);
	}
	public static void drawTextureRegion(ImageSprite source, int flip)
	{
		// Commands with alpha below 0.001 are not recorded.
		if(source.isOutlineImage() || !isEnabled() || currentTransform()[3] < 0.001f) {
			return;
		}
		RenderNode command = obtainCommand();
		command.type = 22;
		command.target = source;
		command.value = flip;
		prepareCommand(command);

		if(!isInBillboard()) negateMatrixAxes(command.transform);
		currentLayer.addDraw(command);
	}

	public static void drawStyledText(ImageSprite s, String p, int outline, boolean smooth, float iconSize, int shadow, float posX, float stretch, int mask) {
		NinePatch.drawLabel(s, p, outline, smooth, iconSize, shadow, posX, stretch, mask);
	}

	public static void drawEffect(ParticleEmitter source, ImageSprite image, int value, int nodeRef)
	{
		RenderNode command = obtainCommand();
		command.type = 41;
		command.target = source;
		command.data = image;
		command.value = value;
		// The scaled size applies to this command only. The previous value is restored after it is
		// prepared.
		int oldSize = scaledSize;
		updateScaledSize(nodeRef);
		prepareCommand(command);
		scaledSize = oldSize;
		currentLayer.addDraw(command);
	}

	public static void drawBlurredEffect(ParticleEmitter source, ImageSprite image, int offset, boolean blur) {
		RenderNode command = obtainCommand();
		command.type = 42;
		command.target = source;
		command.data = image;
		command.flipY = false;
		command.value = offset;
		prepareCommand(command);
		currentLayer.addDraw(command);
		if(!blur) return;

		//draw again after the post-processing copy
		addPostProcessPass();
		command = obtainCommand();
		command.type = 42;
		command.target = source;
		command.data = image;
		command.flipY = true;
		command.value = offset;
		prepareCommand(command);

		command.passMode = 1;
		command.order += currentLayer.sortGroup;
		currentLayer.addDraw(command);
	}

	public static void setupLight(String p, ScriptObj camera)
	{
		// At most one light child per layer. It is skipped entirely at quality index 0 or when
		// disabled.
		if(GsManager.getQualityIndex() == 0 || !isEnabled() || currentLayer.child != null) return;
		if(camera.type() == 4) {
			lightCamera.applyTo((Composite)camera.getObj(), true);
		} else {
			lightCamera.load(camera);
		}
		// Only parallel (fov 0) light cameras are accepted.
		if(lightCamera.getFov() > 0) throw new RuntimeException("Light must be parallel mode");
		lightCamera.setZoom(1);

		//calculate directional shadow parameters
		SceneNode child = currentBatch.createPass(p);
		int width = child.cacheTexture.getWidth(), height = child.cacheTexture.getHeight();
		// Scale is the shorter texture side over 1024. For example, 2048x1024 gives 1.0 and
		// 512x512 gives 0.5.
		float scale = (width > height ? height : width) / 1024.0f;
		float size = lightCamera.getParam(0) * scale;
		float param1 = lightCamera.getParam(1);
		float param2 = lightCamera.getParam(2);
		float range = lightCamera.getParam(3) * scale;

		RenderNode command = addLayerCommand(child, -1);
		command.passMode = 0;
		command.order = -90;
		command.level = 0;

		child.setLayoutSize(lightCamera, (int)(width / size), (int)(height / size));
		currentLayer.maskMatrix.fromMatrix(child.projection);
		currentLayer.maskMatrix.mul(child.view);
		currentLayer.textureMatrix.setRow(0, range / width, range / height, size, param1);
		currentLayer.textureMatrix.setRow(1, param2, 0, 0, 0);

		//normalized view direction of the current layer
		scratchVec.set(currentLayer.layout.getTarget()).sub(currentLayer.layout.getPosition());
		scratchVec.normalize();
		currentLayer.textureMatrix.setRow(2, scratchVec);
		currentLayer.sourceFrame = child.cacheTexture;
		currentLayer.child = child;
		child.maskLevel = 1;
		// Marks the layer modified, which lets drawMesh forward copies of quality 1 and 8 meshes
		// to this child.
		currentLayer.modified = true;
	}

	public static void applyTerrainParams(Terrain terrain, float f1, float f2, float f3, float f4) {
		currentLayer.renderable.addSprite(terrain, f1, f2, f3, f4);
	}

	public static void drawFont(String source, int outline, float px, float py, int alignment) {
		if(!isEnabled()) {
			return;
		}
		FontRenderer.getFont(fontIndex).drawText(source, outline, px, py, alignment, textBase);
	}

	/********************************************************************
	 * Frustum tests against the current layer
	 * @param fmin
	 * @param fmax
	 * @return
	 */
	public static boolean isVisibleBox(Vector3 fmin, Vector3 fmax) {
		if(!culling) return true;
		// Reports not visible when there is no layer or its matrices are not valid.
		return (currentLayer != null && currentLayer.matricesValid ? currentLayer.matrixApplier.isBoxVisible(fmin, fmax) : false);
	}

	public static boolean isVisibleSphere(Vector3 center, float radius) {
		if(!culling) return true;
		return (currentLayer != null && currentLayer.matricesValid ? currentLayer.matrixApplier.isSphereVisible(center, radius) : false);
	}

	public static void setPaused(boolean b) {
		paused = b;
	}

	/** Off, the frustum tests pass everything. */
	public static void setCulling(boolean b) {
		culling = b;
	}

	/** Whether the script already flipped the Y axis of the current layer. */
	public static void setFlipped(boolean b) {
		flipped = b;
	}

	public static boolean isFlipped() {
		return flipped;
	}

	/** The current clip rect: x, y, width, height. */
	public static float[] getViewport() {
		copyClipRects(viewport);
		return viewport;
	}

	/** Draws a model with its animation time in hundredths of a second, without a skeleton. */
	public static void drawResource(AnimationModule module, int time, ObjVector params) {
		module.draw(0, 0, 0, time, params);
	}

	/** Draws one frame of an image at the origin. */
	public static void drawResource(ImageSprite image, int frame, ObjVector params) {
		drawTextureRegion(image, frame);
	}

	public static void enterBillboard(boolean s, boolean m)
	{
		// Billboards cannot nest and cannot be entered on mask-sorted layers. Every enterBillboard
		// must be paired with endBillboard to pop the layer matrix.
		if(inBillboard || currentLayer.maskSorted) throw new ShaderException("Could not enter billboard");
		inBillboard = true;
		beginLayer();
		Toolkit.billboard(getCamera(), getWorldMatrix(), s, m);
		scaleLayer(1, -1, 1);			//flip the Y axis
	}

	public static void copyClipRects(float[] buffer)
	{
		for(int i = 0; i < 4; i++) {
			buffer[i] = clipRects[clipTop + i];
		}
	}

	public static boolean renderPending(AdaGL adapter)
	{
		// Read outside the lock. pendingBatch changes only in takePendingBatch and releasePending,
		// so it stays stable when those are called on the same thread as this method.
		RenderPool batch = pendingBatch;
		if(batch != null)
		{
			batch.render(adapter);
			return true;
		}
		return false;
	}

	public static Material getStats() {
		return currentBatch.nextEntry();
	}
}
