/*
 * Loads skeletal animation data from a binary resource, caches each skeleton in a shared memory
 * buffer keyed by its path, and evaluates bone poses for a given frame. load returns the cached
 * instance or parses either a full skeleton or an outline variant that has module ranges but no
 * bones. getFrameCursor turns a frame value in hundredths into a position inside a module's
 * keyframe range. getPose and blendPose use that position to sample every bone, chain each bone to
 * its parent, and pack the results into the static poseData array, 12 floats per bone.
 * renderModule then reads poseData back into per-bone world matrices to draw attached composites,
 * and computeRootMatrix reuses the bone and module it records in state. All instances share the
 * static scratch matrices, quaternions and poseData, so each pose call overwrites the array
 * returned by the previous one.
 */
package common;

import adapter.AdaIO;

import core.HashMap;
import core.Matrix4;
import core.NumObj;
import core.NumVector;
import core.ObjQueue;
import core.ObjVector;
import core.Quaternion;
import core.Vector2;
import core.Vector3;

import engine.Composite;
import engine.GsMMC;
import engine.GsManager;
import engine.RenderContext;
import engine.ScriptSettings;
import engine.ShaderException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class Skeleton implements MemoryC {

	/**
	 * Cache created by initCache; load and the other static helpers dereference it, so initCache
	 * must run first.
	 */
	private static MemoryBuffer buffer;
	/**
	 * Skeletons parsed by preload wait here until flushPending moves them into buffer; every
	 * access synchronizes on this queue.
	 */
	private static ObjQueue pending = new ObjQueue();
	/**
	 * 3060 floats at 12 per bone holds packed poses for up to 255 bones.
	 */
	private static float[] poseData = new float[1020 * 3];
	private static Quaternion rotA = new Quaternion();
	private static Quaternion rotB = new Quaternion();
	private static Quaternion rotC = new Quaternion();
	private static Replacement tmpEvent = new Replacement();
	/**
	 * World matrix saved just before renderModule multiplies in a bone matrix; parentWorld holds
	 * the result just after.
	 */
	private static Matrix4 rootWorld = new Matrix4();
	private static Matrix4 parentWorld = new Matrix4();
	private static Matrix4 scratch = new Matrix4();
	/**
	 * Stays cached between computeRootMatrix calls until renderModule binds another bone.
	 */
	private static Matrix4 tmpInv = new Matrix4();
	private static Vector2 posA = new Vector2();
	private static Vector2 posB = new Vector2();
	/**
	 * keyOut receives each translation or scale sample; keyTmp keeps the first sample while
	 * blendBone takes the second.
	 */
	private static float[] keyOut = new float[4];
	private static float[] keyTmp = new float[4];
	private static float[] emptyPose = new float[0];
	/**
	 * Bones from the bone last bound in renderModule up to the root, tip first.
	 */
	private static ObjVector chain = new ObjVector();
	/**
	 * Reusable lookup key; entries are stored under a fresh NumObj because this one is mutated on
	 * every lookup.
	 */
	private static NumObj indexKey = new NumObj(0);

	/**
	 * Frame tick of the last load or flush, compared in isDiscardable.
	 */
	private int lastUsedTick;
	private String resourceName;
	/**
	 * Estimated cost reported to GsMMC: 128 per module plus each bone's memoryCost, or a value
	 * read from the file for the outline variant.
	 */
	private int memorySize;
	/**
	 * Multiplies the frame cursor to give the time used to look up bone keys.
	 */
	private float timeScale;
	private String defaultTarget;
	private Bone[] bones;
	private AnimRange[] modules;
	/**
	 * Bone index to that bone's world matrix, filled by buildBindPose.
	 */
	private HashMap boneMatrices = new HashMap();
	private boolean outlineOnly;
	/**
	 * [0] and [1] are the module and frame of the last pose call; [2] is the bone last bound by
	 * renderModule; [3] is the bone whose chain computeRootMatrix last built, with -1 forcing a
	 * rebuild.
	 */
	private int[] state = new int[4];
	/**
	 * Set to this skeleton while renderModule draws and restored afterwards.
	 */
	public static Skeleton current;

	private Skeleton(String path) {
		// parse the skeleton file
		DataInputStream in = null;
		try {
			in = new DataInputStream(
				new BufferedInputStream(AdaIO.getResourceContent(path)));
			Toolkit.logResource(path);
			// Optional default target: a boolean flag, then a UTF string when the flag is true.
			defaultTarget = in.readBoolean() ? in.readUTF() : null;

			// load modules
			short mc = in.readShort();
			modules = new AnimRange[mc];
			for (int i = 0; i < mc; i++) {
				modules[i] = new AnimRange(in);
				memorySize += 128;
			}

			// load bones
			short bc = in.readShort();
			// The array is assigned before bones are read because each Bone constructor reads its
			// parent's bindMatrix from it, so parents must come before their children in the file.
			bones = new Bone[bc];
			for (int i = 0; i < bc; i++) {
				Bone b = new Bone(in);
				bones[i] = b;
				memorySize += b.memoryCost;
			}
			// Inversion waits until every bone is read, because each child builds its bind matrix
			// from its parent's uninverted one.
			for (int i = 0; i < bc; i++)
				bones[i].bindMatrix.invert();

			timeScale = in.readFloat();
			in.close();
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			// Any read or parse failure becomes a ShaderException; the finally block closes the
			// stream on both paths.
			throw new ShaderException("Don't load skeleton " + path);
		} finally {
			Toolkit.closeQuietly(in);
		}
		resourceName = path;
	}

	private Skeleton(String path, boolean x) {
		// load outline-only variant of the skeleton
		DataInputStream in = null;
		try {
			in = new DataInputStream(
				new BufferedInputStream(AdaIO.getResourceContent(path)));
			// Outline format: target, modules without bone channels, timeScale, then a stored
			// memory size; no bones are read.
			defaultTarget = in.readBoolean() ? in.readUTF() : null;
			modules = new AnimRange[in.readShort()];
			for (int i = 0; i < modules.length; i++)
				modules[i] = new AnimRange(in, true);
			timeScale = in.readFloat();
			memorySize = in.readInt();
			outlineOnly = true;
			in.close();
			Toolkit.loadResource(path);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			throw new ShaderException("Don't load skeleton outline " + path);
		} finally {
			Toolkit.closeQuietly(in);
		}
		resourceName = path;
	}

	public static Skeleton load(String path) {
		Skeleton sk = (Skeleton) buffer.get(path);
		if (sk == null) {
			// When resourceIsExist reports false, the outline variant is built from the same path.
			if (AdaIO.resourceIsExist(path, false))
				sk = new Skeleton(path);
			else
				sk = new Skeleton(path, true);

			buffer.put(sk);
			// Memory is charged only when a new skeleton enters the cache; a hit just refreshes
			// lastUsedTick.
			GsMMC.applyMemory(sk.memorySize);
		}
		sk.lastUsedTick = GsManager.getFrameTick();
		return sk;
	}

	public static void initCache() {
		// The setting is in kilobytes; 0 falls back to 8192, giving 8388608 bytes, with 4194304 as
		// the first size argument.
		int cacheSize = ScriptSettings.getNum("SkeletonMemory");
		if (cacheSize == 0)
			cacheSize = 8192;
		cacheSize *= 1024;
		buffer = new MemoryBuffer("skeleton", cacheSize / 2, cacheSize);
		GsMMC.appendBuffer(buffer);
	}

	// fills each referenced bone's matrix from the packed pose times its inverted bind matrix
	private void buildBindPose(short[] chunk) {
		// chunk holds pairs of bone index and entry index; only the bone index is used, and a
		// negative one has no matrix.
		for (int i = 0; i < chunk.length; i += 2) {
			short parent = chunk[i];
			if (parent < 0)
				continue;
			Matrix4 mtx = (Matrix4) boneMatrices.get(indexKey.setValue(parent));
			if (mtx == null) {
				mtx = new Matrix4();
				boneMatrices.put(new NumObj(parent), mtx);
			}

			// Reads the slot packPoseMatrices wrote for this bone, e.g. bone 3 uses
			// poseData[36..47], so poseData must still hold this skeleton's latest pose.
			int j = parent * 12;
			mtx.m00 = poseData[j++];
			mtx.m10 = poseData[j++];
			mtx.m20 = poseData[j++];
			mtx.m03 = poseData[j++];
			mtx.m01 = poseData[j++];
			mtx.m11 = poseData[j++];
			mtx.m21 = poseData[j++];
			mtx.m13 = poseData[j++];
			mtx.m02 = poseData[j++];
			mtx.m12 = poseData[j++];
			mtx.m22 = poseData[j++];
			mtx.m23 = poseData[j++];
			// The bottom row is reset because the packed form stores only the top three rows.
			mtx.m30 = 0;
			mtx.m31 = 0;
			mtx.m32 = 0;
			mtx.m33 = 1;

			// bindMatrix is already inverted, so inverting the copy cancels the inverse-bind
			// factor packPoseMatrices applied, leaving the bone's animated world matrix.
			scratch.fromMatrix(bones[parent].bindMatrix);
			mtx.mul(scratch.invert());
		}
	}

	private boolean runScript(String fn, String target, int id, ScriptObj style) {
		if (fn == null)
			return false;
		// Fills the shared Layer.defaults parameter object in place: slots 0 and 2 get id, slot 1
		// the target, slot 3 the style.
		ScriptObj params = Layer.defaults;
		params.getAVal(0).setNum(id);
		params.getAVal(1).setStr(target);
		params.getAVal(2).setNum(id);
		params.getAVal(3).set(style);
		// The script's boolean result decides whether renderModule skips its default composite
		// draw.
		return RenderContext.callScript(fn, params).checkBol();
	}

	public static void clearCache() {
		buffer.freeAll();
		synchronized (pending) {
			pending.clear();
		}
	}

	public static void unloadResource(String path) {
		buffer.del(path);
	}

	public static void flushPending() {
		synchronized (pending) {
			// Deleting first replaces any cached skeleton with the same path, since equals
			// compares resourceName.
			while (pending.size() > 0) {
				Skeleton sk = (Skeleton) pending.removeFirst();
				buffer.del(sk.resourceName);
				buffer.put(sk);
				GsMMC.applyMemory(sk.memorySize);
				sk.lastUsedTick = GsManager.getFrameTick();
			}
		}
	}

	public static void preload(String name) {
		// Parsing happens before the lock is taken, so the queue is held only while appending.
		Skeleton loaded = new Skeleton(name);
		synchronized (pending) {
			pending.appendLast(loaded);
		}
	}

	private void packPoseMatrices() {
		int offset = 0;
		// Each bone gets 12 floats: its world matrix times its inverted bind matrix.
		for (int idx = 0; idx < bones.length; idx++) {
			scratch.fromMatrix(bones[idx].worldMatrix);
			scratch.mul(bones[idx].bindMatrix);
			scratch.toGLArray(poseData, offset);
			offset += 12;
		}
	}

	public Matrix4 computeRootMatrix(float frame) {
		// world matrix of the bone last bound in renderModule, sampled at an offset frame
		if (state[3] != state[2]) {
			getFrameCursor(state[0], state[1], posA);
			Bone tip = bones[state[2]];
			chain.clear();
			while (true) {
				chain.append(tip);
				if (tip.parentIndex < 0)
					break;
				tip = bones[tip.parentIndex];
			}
		}
		// Time is the cursor time minus an offset in keyframes, truncated toward zero; e.g.
		// timeScale 30, posA.x 2.5, frame 0.5 gives 75 - 15 = 60.
		float t = (int) (timeScale * posA.x - timeScale * frame);
		int n = chain.size() - 1;
		// Updates run from root to tip so each parent's worldMatrix is current before its child
		// reads it.
		while (n >= 0) {
			((Bone) chain.get(n)).updateBone(t);
			n--;
		}
		// Index 0 of chain is the tip bone that renderModule bound.
		Bone root = (Bone) chain.get(0);
		if (state[3] != state[2]) {
			// tmpInv = inverse(parentWorld) × current world matrix, recomputed only when the chain
			// was rebuilt.
			tmpInv.fromMatrix(parentWorld);
			tmpInv.invert();
			tmpInv.mul(RenderContext.getWorldMatrix());
		}
		// Result is rootWorld × tip world × tmpInv, then premultiplied by the model matrix; the
		// returned matrix is the static scratch, overwritten by the next use.
		scratch.fromMatrix(rootWorld);
		scratch.mul(root.worldMatrix);
		scratch.mul(tmpInv);
		RenderContext.getModelMatrix().mul(scratch, scratch);
		state[3] = state[2];
		return scratch;
	}

	public NumVector getEventData(int i, int frame) {
		AnimRange range = modules[i];
		short[] width = range.eventChannel;
		if (width.length < 1)
			return Layer.emptyVector;
		int period = range.endFrame - range.startFrame;
		// Frame is in hundredths, e.g. 1250 becomes 12, and is wrapped by the range length whether
		// or not the range loops.
		int time = (int) (frame * 0.01f);
		if (period > 0)
			time %= period;
		return Layer.getValuesForStride(width, time, 7);
	}

	public void getRootOffset(int i, int frame, Vector3 out) {
		getFrameCursor(i, frame, posA);
		float t = (int) (timeScale * posA.x);
		// Samples only bone 0 and returns its translation.
		bones[0].updateBone(t);
		bones[0].worldMatrix.getTranslation(out);
	}

	public void getBlendedOffset(int i, int frame, int j, int k, float alpha, Vector3 out) {
		getFrameCursor(i, frame, posA);
		getFrameCursor(j, k, posB);
		float t0 = (int) (timeScale * posA.x);
		float t1 = (int) (timeScale * posB.x);
		// alpha weights the first module's sample: 1 gives module i's offset, 0 gives module j's.
		bones[0].blendBone(t0, t1, alpha);
		bones[0].worldMatrix.getTranslation(out);
	}

	public void getFrameCursor(int i, int frame, Vector2 out) {
		if (i < 0 || i >= modules.length)
			throw new ShaderException("Module index error " + resourceName + ":" + i);
		AnimRange range = modules[i];
		int start = range.startFrame;
		int end = range.endFrame;
		int count = end - start;
		// The epsilon lifts values that land just below a whole keyframe; e.g. start 10, end 20,
		// frame 1250 gives t 12.5, intPart 12, frameIndex 22.
		float t = frame * 0.01f + 1.0e-6f;
		int intPart = (int) t;
		float fPart = t - intPart;
		int frameIndex = start + intPart;
		if (frameIndex >= end) {
			// Looping wraps the offset: 12 % 10 = 2 gives frameIndex 12, so out is (12.5, 2); not
			// looping clamps to (20, 9).
			if (range.loop && end > start) {
				intPart %= count;
				frameIndex = start + intPart;
			} else {
				intPart = count - 1;
				frameIndex = end;
				fPart = 0;
			}
		}
		// Single-frame ranges always sample the start; an empty range (start == end) falls into
		// the clamp branch with intPart -1.
		if (count == 1) {
			frameIndex = start;
			intPart = 0;
			fPart = 0;
		}
		// x is the absolute key position used to sample bones; y is the whole-frame offset inside
		// the range.
		out.x = frameIndex + fPart;
		out.y = intPart;
	}

	public boolean isLooping(int i) {
		return modules[i].loop;
	}

	public float[] blendPose(int i, int a, int j, int b, float alpha) {
		if (outlineOnly)
			return emptyPose;
		if (i < 0 || i >= modules.length)
			throw new ShaderException("Skeleton update error " + resourceName + ":" + i);
		if (j < 0 || j >= modules.length)
			throw new ShaderException("Skeleton update error " + resourceName + ":" + j);
		getFrameCursor(i, a, posA);
		getFrameCursor(j, b, posB);
		float t0 = (int) (timeScale * posA.x);
		float t1 = (int) (timeScale * posB.x);
		// Records the second module and frame for computeRootMatrix.
		state[0] = j;
		state[1] = b;
		for (int n = 0; n < bones.length; n++)
			bones[n].blendBone(t0, t1, alpha);
		packPoseMatrices();
		return poseData;
	}

	public int getFrameCount(int i) {
		if (i < 0 || i >= modules.length)
			return 0;
		AnimRange range = modules[i];
		return range.endFrame - range.startFrame;
	}

	public NumVector getEventAt(int i, int frame) {
		AnimRange range = modules[i];
		short[] sigCh = range.tagChannel;
		if (sigCh.length < 1)
			return Layer.emptyVector;
		int total = range.endFrame - range.startFrame;
		// frame is used as given here, without the hundredths scaling in getEventData, and wraps
		// only for looping ranges.
		int offset = frame;
		if (range.loop && total > 0)
			offset %= total;
		return Layer.getValuesFor(sigCh, offset);
	}

	public void fireEvent(int i, int frame) {
		AnimRange range = modules[i];
		short[] eventCh = range.pairChannel;
		// The outline variant has an empty pairChannel, so it never fires events.
		if (eventCh.length < 1)
			return;
		int total = range.endFrame - range.startFrame;
		int offset = frame;
		if (range.loop && total > 0)
			offset %= total;
		Layer.triggerEvent(eventCh, offset);
	}

	public short[] getRootKeys() {
		return modules[0].eventChannel;
	}

	public float[] getPose(int i, int frame) {
		if (outlineOnly)
			return emptyPose;
		if (i < 0 || i >= modules.length)
			throw new ShaderException("Skeleton update error " + resourceName + ":" + i);
		// Pose caching needs a size MatrixEntry accepts and at least 100 from
		// Layer.currentCount().
		boolean cache = MatrixEntry.isValidSize(getFrameCount(i), isLooping(i));
		if (Layer.currentCount() < 100)
			cache = false;
		getFrameCursor(i, frame, posA);
		// State is recorded before the cache check so computeRootMatrix sees this module even on a
		// cache hit.
		state[0] = i;
		state[1] = frame;

		// A hit fills poseData without updating any bone's worldMatrix.
		if (cache && MatrixEntry.readMatrix(resourceName, i, (int) posA.y, poseData))
			return poseData;

		float t = (int) (timeScale * posA.x);
		for (int n = 0; n < bones.length; n++)
			bones[n].updateBone(t);
		packPoseMatrices();

		if (cache)
			MatrixEntry.writeMatrix(resourceName, i, (int) posA.y, poseData);
		return poseData;
	}

	public void bindAll(String target, HashMap catRules) {
		if (target == null)
			target = defaultTarget;
		if (target != null) {
			// Each sequence of the target composite collects into catRules; with no target and no
			// default nothing happens.
			Composite comp = Composite.load(target);
			for (int i = 0; i < comp.getSequenceCount(); i++)
				comp.collect(catRules, i, null);
		}
	}

	public void renderModule(String target, int i, int offset, StateHasher st,
		int id, ObjVector style, ScriptObj ev, String fn) {
		if (outlineOnly)
			return;
		short[] chunk = modules[i].boneChannel;
		// Requires poseData to hold this skeleton's pose from the latest getPose or blendPose.
		buildBindPose(chunk);
		Skeleton prev = current;
		current = this;
		// pairs of bone index and entry index; a negative entry index selects id as the frame
		for (int j = 0; j < chunk.length; j += 2) {
			short parent = chunk[j + 0];
			int idx = chunk[j + 1];
			int frameArg = offset;
			if (idx < 0) {
				// Negative entries decode as -idx - 2, e.g. -5 becomes entry 3.
				idx = -idx - 2;
				frameArg = id;
			}
			Replacement entry = tmpEvent;
			Replacement.matchAndFill(target != null ? target : defaultTarget, idx, style, entry);
			// Pairs with no matching replacement target are skipped without opening a layer.
			if (entry.targetName == null)
				continue;
			// The ready flag is cleared for the layer and restored once it ends.
			boolean wasReady = RenderContext.isReady();
			RenderContext.setReady(false);
			RenderContext.beginLayer();
			// For a real bone, the world matrix before and after the multiply is saved, and
			// state[3] = -1 makes the next computeRootMatrix rebuild its chain for this bone.
			if (parent >= 0) {
				rootWorld.fromMatrix(RenderContext.getWorldMatrix());
				RenderContext.getWorldMatrix().mul((Matrix4) boneMatrices.get(indexKey.setValue(parent)));
				parentWorld.fromMatrix(RenderContext.getWorldMatrix());
				state[2] = parent;
				state[3] = -1;
			} else {
				// The reassigned id persists for later pairs in this loop.
				id = frameArg;
			}
			// A script that returns true replaces the composite draw; the bone index is pushed
			// onto st only around that draw.
			if (!runScript(fn, entry.targetName, entry.targetIndex, ev)) {
				Composite comp = Composite.load(entry.targetName);
				st.push(parent);
				comp.drawFrame(entry.targetIndex, frameArg, st, id, 1, entry.children, null, null);
				st.pop();
			}
			RenderContext.endLayer();
			RenderContext.setReady(wasReady);
		}
		current = prev;
	}

	public int getBoneCount() {
		return bones.length;
	}

	@Override
	public void dispose() {
		modules = null;
		bones = null;
		GsMMC.freeMemory(memorySize);
		// Zeroing keeps a repeated dispose from freeing the same amount twice.
		memorySize = 0;
	}

	public String getDefaultTarget() {
		return defaultTarget;
	}

	@Override
	public boolean equals(Object obj) {
		// Accepts either a Skeleton or a path String and compares by the name.
		String name = obj instanceof Skeleton ? ((Skeleton) obj).resourceName : (String) obj;
		return resourceName.equals(name);
	}

	@Override
	public int getMemory() {
		return memorySize;
	}

	@Override
	public int hashCode() {
		return resourceName.hashCode();
	}

	@Override
	public boolean isDiscardable() {
		// True once a later frame tick passes without load or flushPending refreshing
		// lastUsedTick.
		return lastUsedTick < GsManager.getFrameTick();
	}

	/**
	 * Full format: tag, pair, event and bone channels, each a count followed by shorts, then
	 * start, end and loop; the outline format has only event and tag channels, and boneChannel
	 * stays null.
	 */
	private final class AnimRange {

		public int startFrame;
		public int endFrame;
		public boolean loop;
		public short[] eventChannel;
		public short[] tagChannel;
		public short[] boneChannel;
		public short[] pairChannel;

		public AnimRange(DataInputStream in) throws Exception {
			short tc = in.readShort();
			tagChannel = new short[tc];
			for (int i = 0; i < tc; i++)
				tagChannel[i] = in.readShort();
			short pc = in.readShort();
			pairChannel = new short[pc];
			for (int i = 0; i < pc; i++)
				pairChannel[i] = in.readShort();
			short ec = in.readShort();
			eventChannel = new short[ec];
			for (int i = 0; i < ec; i++)
				eventChannel[i] = in.readShort();
			short bc = in.readShort();
			boneChannel = new short[bc];
			for (int i = 0; i < bc; i++)
				boneChannel[i] = in.readShort();
			startFrame = in.readShort();
			endFrame = in.readShort();
			loop = in.readBoolean();
		}

		public AnimRange(DataInputStream in, boolean x) throws Exception {
			short ec = in.readShort();
			eventChannel = new short[ec];
			for (int i = 0; i < ec; i++)
				eventChannel[i] = in.readShort();
			short tc = in.readShort();
			tagChannel = new short[tc];
			for (int i = 0; i < tc; i++)
				tagChannel[i] = in.readShort();
			startFrame = in.readShort();
			endFrame = in.readShort();
			loop = in.readBoolean();
			pairChannel = new short[0];
		}
	}

	private final class Bone {

		public Matrix4 localMatrix = new Matrix4();
		public Matrix4 bindMatrix = new Matrix4();
		public Matrix4 worldMatrix = new Matrix4();
		public int parentIndex;
		public float[] scaleKeys;
		public float[] translationKeys;
		public int memoryCost;
		public float[] rotationKeys;

		/**
		 * bindMatrix is the parent's uninverted bind matrix times the local transform, so parents
		 * must be read first.
		 */
		public Bone(DataInputStream in) throws IOException {
			parentIndex = in.readShort();
			localMatrix.setTranslation(in.readFloat(), in.readFloat(), in.readFloat());
			localMatrix.setRotation(in.readFloat(), in.readFloat(), in.readFloat());
			localMatrix.setScale(in.readFloat(), in.readFloat(), in.readFloat());
			if (parentIndex != -1)
				bones[parentIndex].bindMatrix.mul(localMatrix, bindMatrix);
			else
				bindMatrix.fromMatrix(localMatrix);

			float[] tMin = new float[3];
			float[] tMax = new float[3];
			for (int i = 0; i < 3; i++) {
				tMin[i] = in.readFloat();
				tMax[i] = in.readFloat();
			}
			int nt = in.readShort();
			translationKeys = new float[nt * 4];
			for (int i = 0; i < translationKeys.length;) {
				// Key times are unsigned shorts doubled, e.g. 0xFFFF becomes 131070; each axis
				// value is min plus the stored max times the short.
				translationKeys[i++] = (0xffff & in.readShort()) * 2;
				for (int k = 0; k < 3; k++)
					translationKeys[i++] = tMin[k] + tMax[k] * in.readShort();
			}

			int nr = in.readShort();
			rotationKeys = new float[nr * 5];
			for (int i = 0; i < rotationKeys.length;) {
				rotationKeys[i++] = (in.readShort() & 0xffff) * 2;
				for (int k = 0; k < 4; k++)
					rotationKeys[i++] = in.readShort() * 3.051851e-05f;
			}

			float[] sMin = new float[3];
			float[] sMax = new float[3];
			for (int i = 0; i < 3; i++) {
				sMin[i] = in.readFloat();
				sMax[i] = in.readFloat();
			}
			int ns = in.readShort();
			scaleKeys = new float[ns * 4];
			for (int i = 0; i < scaleKeys.length;) {
				scaleKeys[i++] = (in.readShort() & 0xffff) * 2;
				for (int k = 0; k < 3; k++)
					scaleKeys[i++] = sMin[k] + sMax[k] * in.readShort();
			}
			// 4 per translation float, 5 per rotation float, plus 128; e.g. 10 keys of each give
			// 160 + 250 + 128 = 538.
			memoryCost = translationKeys.length * 4 + rotationKeys.length * 5 + 128;
		}

		/**
		 * Binary search over key times at the given stride: an exact match returns its offset,
		 * otherwise -(insertion index × stride); e.g. times 0, 4, 8 at stride 4 with t = 5 return
		 * -8.
		 */
		private int findKeyIndex(float[] keys, int stride, float t) {
			int start = 0;
			int end = keys.length / stride - 1;
			while (true) {
				if (end < start)
					return keys.length == stride ? 0 : -start * stride;
				int mid = start + ((end - start) >> 1);
				float val = keys[mid * stride];
				if (t == val)
					return mid * stride;
				if (t > val)
					start = mid + 1;
				else
					end = mid - 1;
			}
		}

		private void lerpVector(float[] keys, int k0, int k1, float frac) {
			keyOut[0] = keys[k0 + 1] * (1.0f - frac) + keys[k1 + 1] * frac;
			keyOut[1] = keys[k0 + 2] * (1.0f - frac) + keys[k1 + 2] * frac;
			keyOut[2] = keys[k0 + 3] * (1.0f - frac) + keys[k1 + 3] * frac;
		}

		private void slerpRotation(float[] keys, int k0, int k1, float frac) {
			float qx0 = keys[k0 + 1];
			float qy0 = keys[k0 + 2];
			float qz0 = keys[k0 + 3];
			float qw0 = keys[k0 + 4];
			float qx1 = keys[k1 + 1];
			float qy1 = keys[k1 + 2];
			float qz1 = keys[k1 + 3];
			float qw1 = keys[k1 + 4];
			rotA.set(qx0, qy0, qz0, qw0);
			rotC.set(qx1, qy1, qz1, qw1);
			// The interpolated rotation is left in rotA for the caller.
			rotA.nlerp(rotC, frac);
		}

		private void sampleTranslation(float t) {
			int k = findKeyIndex(translationKeys, 4, t);
			if (k >= 0) {
				keyOut[0] = translationKeys[k + 1];
				keyOut[1] = translationKeys[k + 2];
				keyOut[2] = translationKeys[k + 3];
			} else {
				// Clamping k1 to the last key means times past the end extrapolate: for times 0,
				// 4, 8, t = 10 gives k0 4, k1 8, frac 1.5.
				int k1 = Math.min(translationKeys.length - 4, -k);
				int k0 = k1 - 4;
				lerpVector(translationKeys, k0, k1, (t - translationKeys[k0]) / (translationKeys[k1] - translationKeys[k0]));
			}
		}

		private void sampleRotation(float t) {
			int k = findKeyIndex(rotationKeys, 5, t);
			if (k >= 0) {
				rotA.set(rotationKeys[k + 1], rotationKeys[k + 2], rotationKeys[k + 3], rotationKeys[k + 4]);
			} else {
				int k1 = Math.min(rotationKeys.length - 5, -k);
				int k0 = k1 - 5;
				slerpRotation(rotationKeys, k0, k1, (t - rotationKeys[k0]) / (rotationKeys[k1] - rotationKeys[k0]));
			}
		}

		private void sampleScale(float t) {
			int k = findKeyIndex(scaleKeys, 4, t);
			if (k >= 0) {
				keyOut[0] = scaleKeys[k + 1];
				keyOut[1] = scaleKeys[k + 2];
				keyOut[2] = scaleKeys[k + 3];
			} else {
				int k1 = Math.min(scaleKeys.length - 4, -k);
				int k0 = k1 - 4;
				lerpVector(scaleKeys, k0, k1, (t - scaleKeys[k0]) / (scaleKeys[k1] - scaleKeys[k0]));
			}
		}

		public void blendBone(float t0, float t1, float rate) {
			float inv = 1.0f - rate;
			// Translation, rotation, then scale are applied to identity; each result mixes the t1
			// sample by 1 - rate and the t0 sample by rate.
			worldMatrix.loadIdentity();

			if (translationKeys.length > 0) {
				sampleTranslation(t0);
				keyTmp[0] = keyOut[0];
				keyTmp[1] = keyOut[1];
				keyTmp[2] = keyOut[2];
				sampleTranslation(t1);
				worldMatrix.setTranslation(
					keyOut[0] * inv + keyTmp[0] * rate,
					keyOut[1] * inv + keyTmp[1] * rate,
					keyOut[2] * inv + keyTmp[2] * rate);
			}

			if (rotationKeys.length > 0) {
				sampleRotation(t0);
				rotB.set(rotA);
				sampleRotation(t1);
				rotA.nlerp(rotB, rate);
				worldMatrix.setRotation(rotA);
			}

			if (scaleKeys.length > 0) {
				sampleScale(t0);
				keyTmp[0] = keyOut[0];
				keyTmp[1] = keyOut[1];
				keyTmp[2] = keyOut[2];
				sampleScale(t1);
				worldMatrix.scale(
					keyOut[0] * inv + keyTmp[0] * rate,
					keyOut[1] * inv + keyTmp[1] * rate,
					keyOut[2] * inv + keyTmp[2] * rate);
			}

			// Local transform times animation, then the parent's world matrix in front, which must
			// already be updated; ascending index loops rely on parents having lower indices.
			localMatrix.mul(worldMatrix, worldMatrix);
			if (parentIndex != -1)
				bones[parentIndex].worldMatrix.mul(worldMatrix, worldMatrix);
		}

		public void updateBone(float t) {
			worldMatrix.loadIdentity();

			if (translationKeys.length > 0) {
				sampleTranslation(t);
				worldMatrix.setTranslation(keyOut[0], keyOut[1], keyOut[2]);
			}

			if (rotationKeys.length > 0) {
				sampleRotation(t);
				worldMatrix.setRotation(rotA);
			}

			if (scaleKeys.length > 0) {
				sampleScale(t);
				worldMatrix.scale(keyOut[0], keyOut[1], keyOut[2]);
			}

			localMatrix.mul(worldMatrix, worldMatrix);
			if (parentIndex != -1)
				bones[parentIndex].worldMatrix.mul(worldMatrix, worldMatrix);
		}
	}
}
