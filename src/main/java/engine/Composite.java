/*
 * Loads a composite animation resource from a binary stream into sequences of channels and plays
 * them back. For each frame, every channel picks a key, computes position, rotation, scale and
 * opacity from linear and quadratic deltas or from cubic curves, and draws the item it links to
 * inside its own render layer. That item can be a sequence of this composite, another composite,
 * an animation module frame, a masked animation, an image region or a particle effect. Loaded
 * composites live in one shared MemoryBuffer keyed by resource name: load fills it on the calling
 * thread, while preload builds an instance and queues it in pending until updatePending moves it
 * into the cache. collect walks the same keys to gather the resources a sequence needs, and
 * evaluate drives a Camera from a sequence's camera keys. Static scratch vectors and the helper
 * Replacement are shared by all calls, so results read from them are copied to locals before
 * nested draws reuse them.
 */
package engine;

import adapter.AdaIO;

import common.Layer;
import common.MemoryBuffer;
import common.MemoryC;
import common.Replacement;
import common.ScriptObj;
import common.StateHasher;
import common.Toolkit;

import core.HashMap;
import core.NumVector;
import core.ObjQueue;
import core.ObjVector;
import core.Quaternion;
import core.Vector3;

import math.Camera;
import math.Occluder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;

/**
 * A composite is a series of seqences. It refer many resources of different kind, and let them work together,
 * like animation and labels.
 */
public final class Composite implements MemoryC, BatchWriter
{
	/** The cache of models. */
	private static MemoryBuffer cache = new MemoryBuffer("composite", 2 * 1024 * 1024, 4 * 1024 * 1024);
	
	/**
	 * Runs once when the class initializes, so the shared cache is handed to GsMMC before any
	 * composite is loaded into it.
	 */
	static
	{
		// Registered only here; the cache itself is never replaced afterwards.
		GsMMC.appendBuffer(cache);
	}
	
	// The model set load by another thread.
	private static ObjQueue pending = new ObjQueue();
	
	// Some help object.
	private static Quaternion tmpRotation = new Quaternion();
	/**
	 * Scratch vectors shared by every instance; drawFrame and evaluate overwrite them on each
	 * call, and drawFrame copies their values into locals before any nested draw, so recursion
	 * through drawFrame does not disturb them.
	 */
	private static Vector3 tmpPos = new Vector3();
	/**
	 * Holds the second curve sample in drawFrame and the evaluated target point in evaluate.
	 */
	private static Vector3 tmpVel = new Vector3();
	/**
	 * Used only by evaluate, for the position curve sample at the next frame.
	 */
	private static Vector3 tmpCurve = new Vector3();
	/**
	 * Used only by evaluate, for the target curve sample at the next frame.
	 */
	private static Vector3 tmpAux = new Vector3();
	
	/**
	 * One Replacement filled by every matchAndFill call in this class; each call overwrites the
	 * previous result, so callers must read or copy the fields they need before the next match or
	 * nested draw.
	 */
	private static Replacement helper = new Replacement();
	
	/**
	 * References to other composites.
	 */
	private String[] names;
	
	/**
	 * The estimated size in memory.
	 */
	private int memoryBytes;
	
	/**
	 * References to animation modules.
	 */
	private String[] strings;
	
	/**
	 * References to masked animations.
	 */
	private String[] scripts;
	
	/**
	 * References to images.
	 */
	private String[] labels;
	
	/**
	 * All the sequences in the model.
	 */
	private Sequence[] sequences;
	
	/**
	 * The resource name.
	 */
	private String resourceName;
	
	/**
	 * Is the sequence only contain position and frame index.
	 */
	private boolean outline;

	/**
	 * Initialize this model by resource name.
	 * 
	 * @param resourceName The resource
	 */
	private Composite(String resourceName)
	{
		// Kept outside the try so the finally block can close the stream even when reading fails
		// part way.
		DataInputStream in = null;
		// The stream must be read in this exact order: four string tables (names, strings,
		// scripts, labels), each a 16-bit count followed by UTF strings, then a 16-bit sequence
		// count and the sequences themselves.
		try
		{
			in = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(resourceName)));
			// Logged only after the resource stream has been opened.
			Toolkit.logResource(resourceName);
			
			// Counts are read as signed 16-bit values, so each table can hold 0 to 32767 entries;
			// a larger value reads as negative, the array allocation throws, and the catch below
			// turns that into ShaderException.
			names = new String[in.readShort()];
			for (int i = 0; i < names.length; i++)
			{
				names[i] = in.readUTF();
				// Memory estimate: two bytes per character plus 64 of overhead per string, so a
				// 10-character name adds 84.
				memoryBytes += names[i].length() * 2 + 64;
			}
			
			// Animation module names, indexed from zero by channel keys of type 2.
			strings = new String[in.readShort()];
			for (int i = 0; i < strings.length; i++)
			{
				strings[i] = in.readUTF();
				memoryBytes += strings[i].length() * 2 + 64;
			}
			
			// Masked animation names, indexed from zero by channel keys of type 3.
			scripts = new String[in.readShort()];
			for (int i = 0; i < scripts.length; i++)
			{
				scripts[i] = in.readUTF();
				memoryBytes += scripts[i].length() * 2 + 64;
			}
			
			// Image names, indexed from zero by channel keys of type 4.
			labels = new String[in.readShort()];
			for (int i = 0; i < labels.length; i++)
			{
				labels[i] = in.readUTF();
				memoryBytes += labels[i].length() * 2 + 64;
			}
			
			// Each Sequence and its Channels add their array sizes to this instance's memoryBytes
			// while they are built.
			sequences = new Sequence[in.readShort()];
			
			for (int i = 0; i < sequences.length; i++)
			{
				sequences[i] = new Sequence(in);
				// Flat 256 bytes per sequence, on top of what the Sequence constructor already
				// added for its arrays.
				memoryBytes += 256;
			}
			
			// resourceName is set only after the whole stream has been read, so a composite that
			// failed to load is never given a name.
			in.close();
			this.resourceName = resourceName;
			
		}
		catch (Exception err)
		{
			// Any read or format error is printed and rethrown as ShaderException carrying the
			// resource name, so a failed composite is never returned or cached.
			err.printStackTrace(System.out);
			throw new ShaderException("Don't load composite " + resourceName);
		}
		finally
		{
			// Runs even after the explicit close above or after a failure, so the stream is
			// released on every path.
			Toolkit.closeQuietly(in);
		}
	}
	
	/**
	 * Initialize this composite as outline.
	 * 
	 * @param resourceName The resource name.
	 * @param outline This is a useless switch.
	 */
	private Composite(String resourceName, boolean outline)
	{
		// Reads the outline format: a 16-bit sequence count, each sequence in its outline form,
		// and then a 32-bit memory size stored in the file instead of being computed.
		DataInputStream in = null;
		try
		{
			in = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(resourceName)));
			
			// Outline sequences carry no channels, so drawFrame and collect have nothing to act on
			// for this composite.
			sequences = new Sequence[in.readShort()];
			
			for (int i = 0; i < sequences.length; i++)
			{
				sequences[i] = new Sequence(in, true);
			}
			
			// The memory estimate comes from the stream itself, and the Sequence outline
			// constructor adds nothing to it.
			memoryBytes = in.readInt();
			// Makes drawFrame return at once for this composite, while the camera, frame and
			// outline queries still work.
			this.outline = true;
			in.close();
			// resourceName is set last here as well, so a failed read leaves it unset.
			Toolkit.loadResource(resourceName);
			this.resourceName = resourceName;
			
		}
		catch (Exception err)
		{
			err.printStackTrace(System.out);
			// The message tells an outline failure apart from a full-load failure.
			throw new ShaderException("Don't load composite outline " + resourceName);
		}
		finally
		{
			// Closes the stream on both success and failure.
			Toolkit.closeQuietly(in);
		}
	}
	
	/**
	 * Load a model from resource, the method will find in memory, if not exist, try from resources.
	 * The model is preserved for later.
	 * If not exist in resource, will automatically load its ouline.
	 */
	public static Composite load(String resourceName)
	{
		// A cache hit returns the shared instance, so every caller of one resource name gets the
		// same Composite.
		Composite model = (Composite) cache.get(resourceName);
		
		if (model == null)
		{
			// The full format is chosen only when the resource exists; otherwise the outline
			// constructor is tried with the same name, and if that also fails, ShaderException
			// reaches the caller and nothing is cached.
			if (AdaIO.resourceIsExist(resourceName, false))
			{
				model = new Composite(resourceName);
			}
			else
			{
				model = new Composite(resourceName, true);
			}
			
			// The estimate is reported to GsMMC only for newly built composites, not for cache
			// hits.
			cache.put(model);
			GsMMC.applyMemory(model.memoryBytes);
		}
		
		return model;
	}
	
	/**
	 * Clear all models from memory.
	 */
	public static void clearAll()
	{
		// Drops cached composites first, then any preloaded ones still queued, so a later
		// updatePending cannot bring back composites built before the clear.
		cache.freeAll();
		synchronized (pending)
		{
			pending.clear();
		}
	}
	
	/**
	 * Draw a frame of an animation module, blended with a second frame when weight is positive.
	 */
	private void drawBlended(int index, int fixedTime, int time, int subIndex, float weight, StateHasher context, int blend, int mode, ObjVector fixedParent)
	{
		// Resolves the module reference for fixedTime; helper then holds the target module name,
		// frame index, children and an optional replace script.
		Replacement.matchAndFill(strings[index], fixedTime, fixedParent, helper);
		// Copied out first because matchAndFill below and the nested draws overwrite helper.
		ScriptObj replaceRef = helper.replaceRef;
		String replaceTag = helper.replaceTag;
		
		if (helper.targetName != null)
		{
			ObjVector childParent = null;
			
			// A positive weight draws a blend of two frames; the target name and index are saved
			// before the second matchAndFill reuses helper for subIndex.
			if (weight > 0)
			{
				String resourceName = helper.targetName;
				int index2 = helper.targetIndex;
				Replacement.matchAndFill(strings[index], subIndex, helper.children, helper);
				AnimationModule module2 = AnimationModule.getModule(resourceName);
				// The blended frame gets weight 1 - weight, so with weight 0.25 the second frame
				// is drawn at 0.75; when mode is 0 or below, the null childParent is passed
				// instead of the resolved children.
				module2.drawFrameEx(index2, time, helper.targetIndex, 0, 1 - weight, 0, 0, 0, context, blend, (mode <= 0) ? childParent : helper.children, null, null);
				
			}
			else
			{
				// Without a weight, the single resolved frame is drawn directly.
				AnimationModule module = AnimationModule.getModule(helper.targetName);
				module.drawFrame(helper.targetIndex, time, 0, 0, 0, context, blend, (mode <= 0) ? childParent : helper.children,
						null, null);
			}
		}
		
		if (replaceTag != null)
		{
			// The replace script runs after the module draw and receives the reference captured
			// before any nested call.
			RenderContext.callScript(replaceTag, replaceRef);
		}
	}
	
	/**
	 * Draw another composite referred by this one.
	 */
	private void drawSprite(int index, int fixedTime, int time, StateHasher context, int blend, int mode, ObjVector fixedParent)
	{
		// Composite references are one-based, so key index 1 maps to names[0].
		Replacement.matchAndFill(names[index - 1], fixedTime, fixedParent, helper);
		ScriptObj replaceRef = helper.replaceRef;
		String replaceTag = helper.replaceTag;
		
		if (helper.targetName != null)
		{
			// Loads through the shared cache, so the referenced composite is read at most once
			// until it is unloaded or discarded.
			Composite fx = Composite.load(helper.targetName);
			// Draws through drawFrame rather than draw, so no extra translation layer or occluder
			// submission is added for the child.
			fx.drawFrame(helper.targetIndex, time, context, blend, mode, helper.children,null,null);
		}
		
		if (replaceTag != null)
		{
			RenderContext.callScript(replaceTag, replaceRef);
		}
	}
	
	/**
	 * Draw an effect.
	 */
	private void applyEffect(int index, int time, StateHasher context, int blend, float[] ptrC)
	{
		// The index is pushed onto the context only for the emitter lookup and popped right away,
		// so the context is balanced again before rendering.
		context.push(index);
		
		ParticleEmitter emitter = ParticleEmitter.acquire(context);
		
		context.pop();
		
		// ptrC is the channel's whole key array, so this tests the start time and type of its
		// first key: when the first key starts at frame 0 with type 5, the timing input replaces
		// the computed time.
		if (ptrC[0] == 0 && ptrC[1] == 5)
		{
			time = blend;
		}
		
		emitter.render(time, true);
	}
	
	/**
	 * Draw an image region.
	 */
	private void drawLabel(int index, int time, ObjVector fixedParent)
	{
		// Images are resolved by the time value alone; unlike the other draw helpers, there is no
		// separate fixed time.
		Replacement.matchAndFill(labels[index], time, fixedParent, helper);
		
		if (helper.targetName != null)
		{
			ImageSprite sprite = ImageSprite.loadImage(helper.targetName);
			// helper.targetIndex selects the region inside the loaded image.
			RenderContext.drawTextureRegion(sprite, helper.targetIndex);
		}
		
		if (helper.replaceTag != null)
		{
			RenderContext.callScript(helper.replaceTag, helper.replaceRef);
		}
	}
	
	/**
	 * Collect all resource.
	 */
	private void collectEntries(HashMap map, float[] ptr, ObjVector fixedParent)
	{
		// Walks every 18-value key of a channel, not just the current one, so resources for all
		// frames are gathered.
		for (int i = 0; i < ptr.length; i += 18)
		{
			int type = (int) ptr[i + 1];
			int index = (int) ptr[i + 2];
			int time = (int) ptr[i + 3];
			
			switch (type)
			{
			// Type -1 marks an empty key and links to nothing.
			case -1:
				break;
			case 0:
				// Type 0 links to another sequence of this composite; slot 3 holds its sequence
				// index.
				this.collect(map, time, fixedParent);
				break;
			case 1:
				// Type 1 references are one-based, the same as in drawSprite.
				Replacement.matchAndFill(names[index - 1], time, fixedParent, helper);
				
				if (helper.targetName != null)
				{
					Composite composite = Composite.load(helper.targetName);
					// Recursion into the referenced composite; a composite that refers back to
					// itself would recurse without end.
					composite.collect(map, helper.targetIndex, fixedParent);
				}
				break;
			case 2:
				Replacement.matchAndFill(strings[index], time, fixedParent, helper);
				
				if (helper.targetName != null)
				{
					AnimationModule module = AnimationModule.getModule(helper.targetName);
					module.collectResources(map, fixedParent);
				}
				
				break;
			case 3:
				Replacement.matchAndFill(scripts[index], time, fixedParent, helper);
				
				if (helper.targetName != null)
				{
					Animation2 model = Animation2.load(helper.targetName);
					model.collectAll(map, helper.targetIndex, fixedParent);
				}
				
				break;
			case 4:
				Replacement.matchAndFill(labels[index], time, fixedParent, helper);
				
				if (helper.targetName != null)
				{
					// Existing entries are kept, so each image is loaded and stored only once per
					// map.
					if (!map.containsKey(helper.targetName))
					{
						map.put(helper.targetName, ImageSprite.loadImage(helper.targetName));
					}
				}
				
				break;

			// Unknown types fall through to case 5, so they are skipped just like effects.
			default:

			case 5:
				// Do nothing.
				break;
			}
		}
	}
	
	/**
	 * Get the position by inter-polating along curve.
	 */
	private void evalCubicPos(float[] ptr, int index, float toX, float toY, float toZ, Vector3 out, float t)
	{
		// Cubic with the constant term supplied by the caller: out = c2*t^3 + c1*t^2 + c0*t +
		// base, with nine coefficients from index, three per axis; for example t = 0.5, c0 = 2, c1
		// = 4, c2 = 8 and base 1 give 1 + 1 + 1 + 1 = 4.
		float t2 = t * t;
		float t3 = t2 * t;
		
		out.x = ptr[index + 2] * t3 + ptr[index + 1] * t2 + ptr[index + 0] * t + toX;
		out.y = ptr[index + 5] * t3 + ptr[index + 4] * t2 + ptr[index + 3] * t + toY;
		out.z = ptr[index + 8] * t3 + ptr[index + 7] * t2 + ptr[index + 6] * t + toZ;
	}
	
	/**
	 * Evaluate a cubic curve whose base point is stored just before its coefficients.
	 */
	private void evalCubicVec(float[] ptr, int index, Vector3 out, float t)
	{
		// Same cubic as evalCubicPos, but the base point is the three floats at index and the nine
		// coefficients follow it, so twelve values are read in all.
		float t2 = t * t;
		float t3 = t2 * t;
		
		index += 3;
		out.x = ptr[index + 2] * t3 + ptr[index + 1] * t2 + ptr[index + 0] * t + ptr[index - 3];
		out.y = ptr[index + 5] * t3 + ptr[index + 4] * t2 + ptr[index + 3] * t + ptr[index - 2];
		out.z = ptr[index + 8] * t3 + ptr[index + 7] * t2 + ptr[index + 6] * t + ptr[index - 1];
	}
	
	/**
	 * Create models in the pending list.
	 */
	public static void updatePending()
	{
		// The whole drain runs under the pending lock, so a preload that finishes meanwhile waits
		// and is picked up by a later call.
		synchronized (pending)
		{
			while (pending.size() > 0)
			{
				Composite model = (Composite) pending.removeFirst();
				// Deleting first makes the preloaded instance replace any copy that load already
				// cached under the same name.
				cache.del(model.resourceName);
				cache.put(model);
				GsMMC.applyMemory(model.memoryBytes);
			}
		}
	}
	
	/**
	 * Draw a special animation as mask.
	 */
	private void drawMasked(int index, int fixedTime, int time, StateHasher context, int blend, int mode, ObjVector fixedParent)
	{
		// Opens a layer flipped on Y and turns mask depth on; both are undone in reverse order at
		// the end, so nothing below can return early between the two.
		RenderContext.beginLayer();
		RenderContext.scaleLayer(1, -1, 1);
		RenderContext.changeMaskDepth(true);
		
		Replacement.matchAndFill(scripts[index], fixedTime, fixedParent, helper);
		// Script reference and tag are copied before the animation draw, which may reuse helper.
		ScriptObj model = helper.replaceRef;
		String script = helper.replaceTag;
		
		if (helper.targetName != null)
		{
			Animation2 animation = Animation2.load(helper.targetName);
			// Scripts entries are loaded as Animation2, drawn with the resolved children as the
			// parent list.
			animation.drawFrame(helper.targetIndex, time, context, blend, mode, helper.children, null, null,null);
		}
		
		if (script != null)
		{
			RenderContext.callScript(script, model);
		}
		
		RenderContext.changeMaskDepth(false);
		RenderContext.endLayer();
	}
	
	/**
	 * Try remove this composite from memory.
	 */
	public static void unload(String resourceName)
	{
		// Only removes the cache entry; a composite already held by a caller stays usable.
		cache.del(resourceName);
	}
	
	/**
	 * Notify the music player of the events of a sequence.
	 */
	private void resetIndices(int index)
	{
		// frameFlags is read as pairs, and each value at an odd position is passed to
		// MusicPlayer.load with 2, so for the flags {0, 7, 40, 9} the values 7 and 9 are loaded.
		Sequence sequence = sequences[index];
		short[] ptr = sequence.frameFlags;
		
		for (int i = 1; i < ptr.length; i += 2)
		{
			MusicPlayer.load(ptr[i], 2);
		}
	}
	
	/**
	 * Load a composite and queue it to be cached by updatePending.
	 */
	public static void preload(String resourceName)
	{
		// Parsing happens on the calling thread outside the lock; only the append is synchronized,
		// and the cache is not touched until updatePending runs.
		Composite model = new Composite(resourceName);
		
		synchronized (pending)
		{
			pending.appendLast(model);
		}
	}
	
	/**
	 * Get the sequence length.
	 */
	public int getFrameCount(int index)
	{
		// Throws ArrayIndexOutOfBoundsException for an index outside the sequences.
		Sequence sequence = sequences[index];
		return sequence.frameCount;
	}
	
	/**
	 * Get the special frame data.
	 */
	public NumVector getFrameData(int index, int time)
	{
		Sequence sequence = sequences[index];
		// Unlike drawFrame, the time here is used as a frame number directly, with no division by
		// 100.
		short[] ptr = sequence.frameIndices;
		
		if (ptr.length < 1)
		{
			return Layer.emptyVector;
		}
		
		// Looping sequences wrap, so time 13 with 10 frames gives frame 3; non-looping ones pass
		// the time through unchanged.
		time = (sequence.looping) ? (time % sequence.frameCount) : time;
		return Layer.getValuesFor(ptr, time);
	}
	
	/**
	 * Draw a special frame of a sequence.
	 */
	public void draw(int index, int time, float toX, float toY, float toZ, StateHasher context, int blend, int mode, ObjVector fixedParent,
			ScriptObj replaceRef, String replaceTag)
	{
		// A layer is pushed only when there is an offset or billboarding, so billboard math works
		// on a layer of its own and a plain draw costs no push.
		boolean matrixPushed = (toX != 0) || (toY != 0) || (toZ != 0) || (sequences[index].billboardMode > 0);
		
		if (matrixPushed)
		{
			RenderContext.beginLayer();
			RenderContext.translateLayer(toX, toY, toZ);
		}
		
		// Submitted before drawing, so drawFrame's Occluder.testBounds check can work with this
		// composite.
		Occluder.submit(this);
		this.drawFrame(index, time, context, blend, mode, fixedParent, replaceRef, replaceTag);
		
		if (matrixPushed)
		{
			RenderContext.endLayer();
		}
	}
	
	/**
	 * Draw a special frame of a sequence.
	 */
	public void drawFrame(int index, int time, StateHasher context, int blend, int mode, ObjVector fixedParent, ScriptObj replaceRef,
			String replaceTag)
	{
		// Outline composites hold no channels and are never drawn.
		if (this.outline)
		{
			return;
		}
		
		// Skips drawing when the composite has been disposed, or when rendering is inactive and
		// neither a parent list nor a replace script needs the walk.
		if ((sequences == null) || ((!RenderContext.isActive()) && (fixedParent == null) && (replaceTag == null)))
		{
			return;
		}
		
		// The index is checked before any render state changes, so this exception leaves no pushed
		// value or layer behind.
		if ((index < 0) || (index >= sequences.length))
		{
			throw new ShaderException("Composite index error " + resourceName + ":" + index);
		}
		
		// Times are in hundredths of a frame, so time 250 looks up the bounds for frame 2; when
		// bounds exist and fail the occluder test, nothing is drawn.
		NumVector ptr = Layer.getValuesForStride(sequences[index].frameSteps, (int) (time * 0.01f), 7);
		
		if ((ptr.size() > 0) && (!Occluder.testBounds(ptr)))
		{
			return;
		}
		
		boolean looping = sequences[index].looping;
		
		// In auto-test mode, looping sequences with more than one frame are pinned to their first
		// frame and a zero timing input.
		if (RenderContext.autoTest && looping)
		{
			if (sequences[index].frameCount > 1)
			{
				time = 0;
				blend = 0;
			}
		}
		
		if (sequences[index].billboardMode > 0)
		{
			Toolkit.billboard(RenderContext.getCamera(), RenderContext.getWorldMatrix(), sequences[index].billboardMode == 1, true);
		}
		
		// Each piece of render state changed below is saved first and restored after the channel
		// loop, in reverse order.
		int previousQuality = sequences[index].quality;
		
		if (previousQuality != 0)
		{
			RenderContext.pushValue(previousQuality);
		}
		
		int previousLayer = RenderContext.getLayer();
		
		if (sequences[index].mirrored)
		{
			RenderContext.setLayer(2);
		}
		
		int previousSize = RenderContext.getScaledSize();
		
		if (sequences[index].blendMode != 0)
		{
			RenderContext.updateScaledSize(sequences[index].blendMode);
		}
		
		int previousPass = RenderContext.getPass();
		
		if(sequences[index].lit)
		{
			RenderContext.setPassMode(0);
		}
		
		// The tiny offset keeps values like 2.9999999 from flooring to the previous frame; time
		// 250 gives frame 2 and weight about 0.5.
		float delta = (time * 0.01f);
		delta += 0.000001f;
		
		int frame = (int) delta;
		float weight = delta - frame;
		// Each nesting level lowers mode by one, and once it drops below zero the parent list is
		// no longer passed on.
		int mode2 = mode - 1;
		fixedParent = (mode2 < 0) ? null : fixedParent;
		
		// Channels whose quality is above the current setting are skipped here and in collect
		// alike.
		int qualityInput = ScriptSettings.getNum("Quality");
		Channel[] channels = sequences[index].channels;
		
		for (int i = 0; i < channels.length; i++)
		{
			Channel channel = channels[i];
			
			if (channel.quality > qualityInput)
			{
				continue;
			}
			
			// Looping channels wrap on frameCount - 1: with frameCount 4, frame 7 maps to 7 % 3 =
			// 1; non-looping ones stop at 3, and a single-frame channel always stays at 0.
			int len = channel.frameCount - 1;
			int vfrm = (looping && (len > 0)) ? (frame % len) : Math.min(frame, len);
			// Finds the 18-value key that covers vfrm; a negative result means no key applies and
			// the channel draws nothing.
			int index2 = Layer.findKeyIndex(channel.keys, vfrm, 18);
			
			if (index2 < 0)
			{
				continue;
			}
			
			// Key layout: start, type, index, time, translation 4-6, scale 7-9, rotation 10-12,
			// opacity 13, duration 14, delta offset 15, curve offset 16 and timing input 17.
			float[] ptrA = channel.keys;
			int startTime = (int) ptrA[index2 + 0];
			int animationType = (int) ptrA[index2 + 1];
			int animationIndex = (int) ptrA[index2 + 2];
			int animationTime = (int) ptrA[index2 + 3];
			
			if (animationType < 0)
			{
				continue;
			}
			
			float toX = ptrA[index2 + 4];
			float toY = ptrA[index2 + 5];
			float toZ = ptrA[index2 + 6];
			float scaleX = ptrA[index2 + 7];
			float scaleY = ptrA[index2 + 8];
			float scaleZ = ptrA[index2 + 9];
			
			float rotX = ptrA[index2 + 10];
			float rotY = ptrA[index2 + 11];
			float rotZ = ptrA[index2 + 12];
			float opacity = ptrA[index2 + 13];
			
			int mode3 = (int) ptrA[index2 + 17];
			int duration = (int) ptrA[index2 + 14];
			int baseTime = (int) ptrA[index2 + 15];
			int subIndex = (int) ptrA[index2 + 16];
			
			float oblend = 0;
			int subIndex2 = 0;
			boolean useEuler = false;
			
			// Frames elapsed since the key started, including the fractional weight; for example
			// key start 3, frame 5 and weight 0.5 give 2.5.
			delta = vfrm - startTime + weight;
			
			// A negative baseTime means the key has no deltas and its values are used as stored.
			if (baseTime >= 0)
			{
				float[] ptrB = channel.deltas;
				// Values follow v0 + v*d + a*d^2/2, so with d = 2, v = 3 and a = 1 a coordinate
				// moves by 6 + 2 = 8.
				float delta2 = 0.5f * delta * delta;
				
				boolean useQuat = true;
				boolean useCurve = false;
				
				if ((channel.hasCurve) && (subIndex >= 0))
				{
					float[] bmap = channel.curves;
					short[] emap = channel.curvePoints;
					short[] rmap = channel.rotations;
					// curves[subIndex] holds a frame offset; adding the elapsed time gives the
					// curve frame, and its curvePoints entry is a parameter in units of 1/32767,
					// so 16384 is about t = 0.5.
					int vfrm2 = (int) (bmap[subIndex] + delta);
					// A frame is usable only when it and the next one lie inside curvePoints,
					// since both are sampled.
					boolean bPos = (vfrm2 >= 0) && (vfrm2 + 1 < emap.length);
					short etp = -1;
					
					// A negative parameter marks a frame without a curve, and the linear and
					// quadratic deltas are used instead.
					if ((bPos) && ((etp = emap[vfrm2]) >= 0))
					{
						useCurve = true;
						evalCubicPos(bmap, subIndex + 1, toX, toY, toZ, tmpPos, etp * (1f / 32767));
						
						// When the next parameter does not move forward along the curve, the key's
						// stored translation serves as the second sample.
						if (emap[vfrm2 + 1] > etp)
						{
							evalCubicPos(bmap, subIndex + 1, toX, toY, toZ, tmpVel, emap[vfrm2 + 1] * (1f / 32767));
						}
						else
						{
							tmpVel.set(ptrA[index2 + 4], ptrA[index2 + 5], ptrA[index2 + 6]);
						}
						
						// Blends the two samples by the fractional weight, so motion between whole
						// frames stays smooth.
						tmpPos.mul(1 - weight);
						tmpVel.mul(weight);
						tmpPos.add(tmpVel);
						toX = tmpPos.x;
						toY = tmpPos.y;
						toZ = tmpPos.z;
						
					}
					
					// Euler channels read Y and Z rotation pairs from the rotation table at 2 *
					// vfrm2 and interpolate toward the next pair; X is not used, and quaternion
					// deltas are turned off.
					if (channel.hasEuler)
					{
						int vfrm3 = 2 * vfrm2;
						rotY = rmap[vfrm3]; 
						rotZ = rmap[vfrm3 + 1];
						if(bPos)
						{
							rotY += (rmap[vfrm3+2]-rotY)*weight;
							rotZ += (rmap[vfrm3+3]-rotZ)*weight;
						}
						useEuler = true;
						useQuat = false;
					}
				}
				
				// Position deltas are skipped when a curve already gave the position.
				if (!useCurve)
				{
					// Delta layout from baseTime: velocity and acceleration pairs for X, Y, Z
					// position (0-5), scale (6-11), rotation (12-17), opacity (18-19), then blend
					// weight (20-21) and the second frame index (22) for type 2.
					if (ptrB[baseTime + 0] != 0)
					{
						toX += ptrB[baseTime + 0] * delta;
					}
					
					if (ptrB[baseTime + 1] != 0)
					{
						toX += ptrB[baseTime + 1] * delta2;
					}
					
					if (ptrB[baseTime + 2] != 0)
					{
						toY += ptrB[baseTime + 2] * delta;
						
					}
					
					if (ptrB[baseTime + 3] != 0)
					{
						toY += ptrB[baseTime + 3] * delta2;
					}
					
					if (ptrB[baseTime + 4] != 0)
					{
						toZ += ptrB[baseTime + 4] * delta;
					}
					
					if (ptrB[baseTime + 5] != 0)
					{
						toZ += ptrB[baseTime + 5] * delta2;
					}
				}
				
				if (useQuat)
				{
					if (ptrB[baseTime + 12] != 0)
					{
						rotX += ptrB[baseTime + 12] * delta;
					}
					
					if (ptrB[baseTime + 13] != 0)
					{
						rotX += ptrB[baseTime + 13] * delta2;
					}
					
					if (ptrB[baseTime + 14] != 0)
					{
						rotY += ptrB[baseTime + 14] * delta;
					}
					
					if (ptrB[baseTime + 15] != 0)
					{
						rotY += ptrB[baseTime + 15] * delta2;
					}
					
					if (ptrB[baseTime + 16] != 0)
					{
						rotZ += ptrB[baseTime + 16] * delta;
					}
					
					if (ptrB[baseTime + 17] != 0)
					{
						rotZ += ptrB[baseTime + 17] * delta2;
					}
				}
				
				if (ptrB[baseTime + 6] != 0)
				{
					scaleX += ptrB[baseTime + 6] * delta;
				}
				
				if (ptrB[baseTime + 7] != 0)
				{
					scaleX += ptrB[baseTime + 7] * delta2;
				}
				
				if (ptrB[baseTime + 8] != 0)
				{
					scaleY += ptrB[baseTime + 8] * delta;
				}
				
				if (ptrB[baseTime + 9] != 0)
				{
					scaleY += ptrB[baseTime + 9] * delta2;
				}
				
				if (ptrB[baseTime + 10] != 0)
				{
					scaleZ += ptrB[baseTime + 10] * delta;
				}
				
				if (ptrB[baseTime + 11] != 0)
				{
					scaleZ += ptrB[baseTime + 11] * delta2;
				}

				if (ptrB[baseTime + 18] != 0)
				{
					opacity += ptrB[baseTime + 18] * delta;
				}

				if (ptrB[baseTime + 19] != 0)
				{
					opacity += ptrB[baseTime + 19] * delta2;
				}
				
				// Only type 2 keys carry a blend weight and a second frame, used by drawBlended.
				if (animationType == 2)
				{
					if (ptrB[baseTime + 20] != 0)
					{
						oblend += ptrB[baseTime + 20] * delta;
					}
					
					if (ptrB[baseTime + 21] != 0)
					{
						oblend += ptrB[baseTime + 21] * delta2;
					}
					
					subIndex2 = (int) ptrB[baseTime + 22];
				}
			}
			
			// Nearly invisible channels are skipped before any layer or color is pushed, so there
			// is nothing to pop.
			if (opacity < 0.01f)
			{
				continue;
			}
			
			// A color entry is pushed only when opacity is below 1 and is removed after the layer
			// ends.
			boolean scaled = (opacity < 1f);
			
			if (scaled)
			{
				RenderContext.pushIndexedColor(-1, opacity);
			}
			
			RenderContext.beginLayer();
			
			// Each transform is applied only when it differs from identity, in the order
			// translate, rotate, scale.
			if ((toX != 0) || (toY != 0) || (toZ != 0))
			{
				RenderContext.translateLayer(toX, toY, toZ);
			}
			
			if ((rotX != 0) || (rotY != 0) || (rotZ != 0))
			{
				// Euler channels rotate about Y then Z; the others build a quaternion from all
				// three angles.
				if (useEuler)
				{
					RenderContext.rotateMatrix(rotY, 0, 1, 0);
					RenderContext.rotateMatrix(rotZ, 0, 0, 1);
				}
				else
				{
					tmpRotation.fromAngles(rotX, rotY, rotZ);
					RenderContext.rotateLayer(tmpRotation);
				}
				
			}
			
			if ((scaleX != 1) || (scaleY != 1) || (scaleZ != 1))
			{
				RenderContext.scaleLayer(scaleX, scaleY, scaleZ);
			}
			
			// Non-looping channels time their children from the unclamped frame, so the child
			// keeps advancing past the channel's end.
			vfrm = (looping && (len > 0)) ? vfrm : frame;
			// Child time, back in hundredths: frame 5, key start 3, duration 10 and weight 0.5
			// give (5 - 3 + 10 + 0.5) * 100 = 1250.
			time = (int) ((vfrm - startTime + duration + weight) * 100);
			
			// For looping channels a negative slot 17 is offset by 100 per wrapped frame;
			// otherwise it is added to the incoming timing input.
			int timeInput = (looping && (mode3 < 0)) ? (mode3 + 100 * vfrm) : (blend + mode3);
			
			// Tags the context with resource, sequence and channel; the context.pop after drawing
			// closes this entry for every channel drawn.
			context.mixString(resourceName, index, i);
			// Only channels flagged as scripted hand drawing to the caller's replace script; all
			// others draw their linked item directly.
			String replaceTag2 = (channel.scripted) ? replaceTag : null;
			
			if (replaceTag2 == null)
			{
				switch (animationType)
				{
				case 0:
				{
					// Type 0 draws another sequence of this same composite, with the key's time
					// slot as its sequence index.
					this.drawFrame(animationTime, time, context, timeInput, mode2, fixedParent, null, null);
					break;
				}
				case 1:
				{
					drawSprite(animationIndex, animationTime, time, context, timeInput, mode2, fixedParent);
					break;
				}
				case 2:
				{
					drawBlended(animationIndex, animationTime, time, subIndex2, oblend, context, timeInput, mode2, fixedParent);
					break;
				}
				case 3:
				{
					drawMasked(animationIndex, animationTime, time, context, timeInput, mode2, fixedParent);
					break;
				}
				case 4:
				{
					drawLabel(animationIndex, animationTime, fixedParent);
					break;
				}
				case 5:
				{
					applyEffect(animationIndex, time, context, timeInput, ptrA);
					break;
				}
				}
			}
			else
			{
				// The script receives Layer.defaults, whose first four entries get the channel's
				// script index, reference name, animation time and the caller's reference; entries
				// 4 to 6 carry blend data for type 2.
				ObjVector vect = Layer.defaults.getAry();
				
				String refName = null;
				
				switch (animationType)
				{
				case 0:
				{
					refName = resourceName;
					break;
				}
				case 1:
				{
					// Type 1 references are one-based here as well.
					refName = names[animationIndex - 1];
					break;
				}
				case 2:
				{
					refName = strings[animationIndex];
					
					// With a blend weight the script gets the whole frame, the second frame index
					// and 1 - weight; otherwise entry 4 is set to -1 to mark no blending.
					if (oblend > 0)
					{
						((ScriptObj) vect.get(4)).setNum(time / 100);
						((ScriptObj) vect.get(5)).setNum(subIndex2);
						((ScriptObj) vect.get(6)).setDec(1 - oblend);
					}
					else
					{
						((ScriptObj) vect.get(4)).setNum(-1);
					}
					
					break;
				}
				case 3:
				{
					refName = scripts[animationIndex];
					break;
				}
				case 4:
				{
					refName = labels[animationIndex];
					break;
				}
				default:
				{
					break;
				}
				}
				
				((ScriptObj) vect.get(0)).setNum(channel.scriptIndex);
				((ScriptObj) vect.get(1)).setStr(refName);
				((ScriptObj) vect.get(2)).setNum(animationTime);
				((ScriptObj) vect.get(3)).set(replaceRef);
				// For type 5 and unknown types the reference name is null.
				RenderContext.callScript(replaceTag2, Layer.defaults);
			}
			
			context.pop();
			RenderContext.endLayer();
			
			if (scaled)
			{
				// Removes the color pushed for reduced opacity, after the channel's layer has
				// ended.
				RenderContext.popMatrix();
			}
		}
		
		// Restores the saved state in reverse of the order it was set.
		RenderContext.setPassMode(previousPass);
		RenderContext.setScaledSize(previousSize);
		RenderContext.setLayer(previousLayer);
		
		if (previousQuality != 0)
		{
			RenderContext.popValue();
		}
	}
	
	public void fill(HashMap map, int index, ObjVector fixedParent)
	{
		// Same as collect, with the same index rule.
		collect(map, index, fixedParent);
	}

	/**
	 * Collect all resource to prepare.
	 */
	public void collect(HashMap map, int index, ObjVector fixedParent)
	{
		// Uses the same quality filter as drawFrame, so only channels that could be drawn
		// contribute resources.
		int qualityInput = ScriptSettings.getNum("Quality");
		
		for (int i = 0; i < sequences.length; i++)
		{
			// An index of -1 collects every sequence; any other value collects only that one, and
			// an out-of-range value collects nothing.
			if ((index == i) || (index == -1))
			{
				Channel[] channels = sequences[i].channels;
				
				for (int j = 0; j < channels.length; j++)
				{
					if (channels[j].quality <= qualityInput)
					{
						this.collectEntries(map, channels[j].keys, fixedParent);
					}
				}
				
				// Music events of each collected sequence are loaded along with its resources.
				resetIndices(i);
			}
		}
	}
	
	/**
	 * Evaluate the camera of a sequence at a time.
	 * @param time The time to get data.
	 */
	public void evaluate(Camera camera, int index, int time, boolean pers)
	{
		Sequence sequence = sequences[index];
		
		// Perspective mode reads the rot tables and extra settings; otherwise the pos tables and
		// scale settings are read.
		float[] ptrA = pers ? sequence.rotKeys : sequence.posKeys;
		short[] ptrB = pers ? sequence.rotIndices : sequence.posIndices;
		float[] other = pers ? sequence.extraKeys : sequence.scaleKeys;
		
		// Without camera keys, only the clip range is reset to zero and the camera is otherwise
		// left unchanged.
		if ((ptrA == null) || (ptrA.length < 1))
		{
			camera.setClip(0, 0);
			return;
		}
		
		float delta = ((time * 0.01f) + 0.000001f);
		int frame = (int) delta;
		float fraction = delta - frame;
		boolean looping = sequence.looping;
		int length = sequence.frameCount;
		// Non-looping sequences clamp to frameCount here, not to frameCount - 1 as drawFrame does.
		int vfrm = (looping) ? (frame % length) : Math.min(frame, length);
		
		int key = -1;
		
		float startTime = 0;
		
		// Keys are 33 floats with the start frame first; the chosen key is the one that starts at
		// vfrm or the last one before it, so for starts 0, 10, 20 and vfrm 15 the key at 10 is
		// used.
		for (int i = 0; i < ptrA.length; i += 33)
		{
			if (ptrA[i] >= vfrm)
			{
				key = (ptrA[i] > vfrm) ? (i - 33) : i;
				break;
			}
		}
		
		// When no key starts at or after vfrm, or the first key already starts later, the last key
		// is used.
		if (key < 0)
		{
			key = ptrA.length - 33;
		}
		
		startTime = ptrA[key + 0];
		delta = (vfrm + fraction - (int) startTime);
		float delta2 = 0.5f * delta * delta;
		
		// Key layout: start, field-of-view velocity, acceleration and base (1-3), roll velocity,
		// acceleration and base (4-6), index offset 7, curve flag 8, position block 9-20 and
		// target block 21-32.
		int baseTime = (int) ptrA[key + 7];
		
		if (baseTime >= 0)
		{
			int subIndex = (int) ptrA[key + 8];
			// The index table holds two parameters per frame, one for the position and one for the
			// target, so frame d of a key reads entries baseTime + 2d and the next.
			int keyIndex = baseTime + 2 * (int) delta;
			
			if (subIndex < 0)
			{
				keyIndex = 0;
			}
			
			short etp = ptrB[keyIndex + 0];
			short rtP = ptrB[keyIndex + 1];
			boolean hasNext = (fraction >= 0) && (keyIndex + 2 < ptrB.length);
			
			// Uses the base and delta form when curves are off or not usable for this frame; the
			// same slots otherwise hold cubic coefficients.
			if ((subIndex < 0) || (etp < 0) || (rtP < 0) || (!hasNext))
			{
				float toX = ptrA[key + 9 + 0];
				float toY = ptrA[key + 9 + 1];
				float toZ = ptrA[key + 9 + 2];
				
				if (ptrA[key + 9 + 3] != 0)
				{
					toX += ptrA[key + 9 + 3] * delta;
				}
				
				if (ptrA[key + 9 + 4] != 0)
				{
					toX += ptrA[key + 9 + 4] * delta2;
				}
				
				if (ptrA[key + 9 + 5] != 0)
				{
					toY += ptrA[key + 9 + 5] * delta;
				}
				
				if (ptrA[key + 9 + 6] != 0)
				{
					toY += ptrA[key + 9 + 6] * delta2;
				}
				
				if (ptrA[key + 9 + 7] != 0)
				{
					toZ += ptrA[key + 9 + 7] * delta;
				}
				
				if (ptrA[key + 9 + 8] != 0)
				{
					toZ += ptrA[key + 9 + 8] * delta2;
				}
				
				tmpPos.set(toX, toY, toZ);
				
				float rotX = ptrA[key + 21 + 0];
				float rotY = ptrA[key + 21 + 1];
				float rotZ = ptrA[key + 21 + 2];
				
				if (ptrA[key + 21 + 3] != 0)
				{
					rotX += ptrA[key + 21 + 3] * delta;
				}
				
				if (ptrA[key + 21 + 4] != 0)
				{
					rotX += ptrA[key + 21 + 4] * delta2;
				}
				
				if (ptrA[key + 21 + 5] != 0)
				{
					rotY += ptrA[key + 21 + 5] * delta;
				}
				
				if (ptrA[key + 21 + 6] != 0)
				{
					rotY += ptrA[key + 21 + 6] * delta2;
				}
				
				if (ptrA[key + 21 + 7] != 0)
				{
					rotZ += ptrA[key + 21 + 7] * delta;
				}
				
				if (ptrA[key + 21 + 8] != 0)
				{
					rotZ += ptrA[key + 21 + 8] * delta2;
				}
				
				tmpVel.set(rotX, rotY, rotZ);
			}
			else
			{
				// Parameters are stored in units of 1/32767 along each curve.
				float etpf = etp * (1f / 32767);
				float rtPf = rtP * (1f / 32767);
				
				evalCubicVec(ptrA, key + 9, tmpPos, etpf);
				
				// When the next parameter does not move forward, the block's base point is used as
				// the second sample.
				if (ptrB[keyIndex + 2] > etp)
				{
					evalCubicVec(ptrA, key + 9, tmpCurve, ptrB[keyIndex + 2] * (1f / 32767));
				}
				else
				{
					tmpCurve.set(ptrA[key + 9 + 0], ptrA[key + 9 + 1], ptrA[key + 9 + 2]);
				}
				
				// Position and target are each blended between the current and next frame by the
				// fractional part.
				tmpPos.mul(1 - fraction);
				tmpCurve.mul(fraction);
				tmpPos.add(tmpCurve);
				
				evalCubicVec(ptrA, key + 21, tmpVel, rtPf);
				
				if (ptrB[keyIndex + 3] > rtP)
				{
					evalCubicVec(ptrA, key + 21, tmpAux, ptrB[keyIndex + 3] * (1f / 32767));
				}
				else
				{
					tmpAux.set(ptrA[key + 21 + 0], ptrA[key + 21 + 1], ptrA[key + 21 + 2]);
				}
				
				tmpVel.mul(1 - fraction);
				tmpAux.mul(fraction);
				tmpVel.add(tmpAux);
			}
		}
		else
		{
			// Keys without deltas use the stored position and target as they are.
			tmpPos.x = ptrA[key + 9];
			tmpPos.y = ptrA[key + 9 + 1];
			tmpPos.z = ptrA[key + 9 + 2];
			tmpVel.x = ptrA[key + 21];
			tmpVel.y = ptrA[key + 21 + 1];
			tmpVel.z = ptrA[key + 21 + 2];
		}
		
		// Field of view and roll use the same v0 + v*d + a*d^2/2 form as the position deltas.
		float dfov = ptrA[key + 3];
		
		if (ptrA[key + 1] != 0)
		{
			dfov += ptrA[key + 1] * delta;
		}
		
		if (ptrA[key + 2] != 0)
		{
			dfov += ptrA[key + 2] * delta2;
		}
		
		float droll = ptrA[key + 6];
		
		if (ptrA[key + 4] != 0)
		{
			droll += ptrA[key + 4] * delta;
		}
		
		if (ptrA[key + 5] != 0)
		{
			droll += ptrA[key + 5] * delta2;
		}
		
		camera.setLookAt(tmpPos.x, tmpPos.y, tmpPos.z, tmpVel.x, tmpVel.y, tmpVel.z);
		// The first two values of the settings array are always the clip range, so it needs at
		// least two entries, and four in perspective mode.
		camera.setClip(other[0], other[1]);
		
		// Perspective mode zeroes fov and roll and passes the negated field-of-view value, the
		// roll and two extra settings as camera parameters 0 to 3.
		if (pers)
		{
			camera.setFov(0);
			camera.setRoll(0);
			camera.setParam(0, -dfov);
			camera.setParam(1, droll);
			camera.setParam(2, other[2]);
			camera.setParam(3, other[3]);
		}
		else
		{
			camera.setFov(dfov);
			camera.setRoll(droll);
		}
	}
	
	/**
	 * Get the outline data of the sequence at a time.
	 */
	public NumVector getOutlineData(int index, int time)
	{
		Sequence sequence = sequences[index];
		short[] ptr = sequence.frameOffsets;
		
		if (ptr.length < 1)
		{
			return Layer.emptyVector;
		}
		
		// Time is in hundredths and always wraps on frameCount, even for non-looping sequences:
		// time 1234 with 10 frames gives frame 2.
		return Layer.getValuesForStride(ptr, ((int) (time * 0.01f)) % sequence.frameCount, 7);
	}
	
	/**
	 * Get the sequence is looping or not.
	 */
	public boolean isLooping(int index)
	{
		return sequences[index].looping;
	}
	
	/**
	 * Get the sequence count.
	 */
	public int getSequenceCount()
	{
		return sequences.length;
	}
	
	/**
	 * Set offset, which is the time of effect happen.
	 */
	public void setOffset(int index, int offsetMillis)
	{
		Sequence sequence = sequences[index];
		
		// Sequences without events, including outline ones, return without triggering anything.
		if (sequence.frameFlags.length < 1)
		{
			return;
		}
		
		Layer.triggerEvent(sequence.frameFlags, offsetMillis);
	}
	
	@Override
	public void dispose()
	{
		// Help GC, release all working memory.
		scripts = null;
		// Once sequences is null, drawFrame returns early, but the query methods would throw if
		// still called.
		sequences = null;
		labels = null;
		
		// memoryBytes is zeroed after it is freed, so a second dispose frees nothing more.
		GsMMC.freeMemory(memoryBytes);
		memoryBytes = 0;
	}
	
	@Override
	public boolean equals(Object o)
	{
		// Accepts either a Composite or a resource name string, so an instance compares equal to
		// its own name; any other type makes the cast throw.
		String resourceName = (o instanceof Composite) ? ((Composite) o).resourceName : (String) o;
		return this.resourceName.equals(resourceName);
	}
	
	@Override
	public int getMemory()
	{
		return memoryBytes;
	}
	
	@Override
	public int hashCode()
	{
		// Hashes the resource name only, matching equals.
		return resourceName.hashCode();
	}
	
	@Override
	public boolean isDiscardable()
	{
		// Every composite can be dropped from the cache and reloaded later from its resource.
		return true;
	}

	/**
	 * A period of time to maintain same animation type.
	 */
	private final class Channel
	{
		/**
		 * Whether the position may follow a curve.
		 */
		public boolean hasCurve;
		
		/**
		 * Whether the rotation is read from the rotation table.
		 */
		public boolean hasEuler;
		
		/**
		 * The quality level needed to draw this channel.
		 */
		public int quality;
		
		/**
		 * Length.
		 */
		public int frameCount;
		
		/**
		 * Whether drawing is handed to the replace script.
		 */
		public boolean scripted;
		
		/**
		 * The value handed to the replace script.
		 */
		public int scriptIndex;
		
		/**
		 * Keys of 18 values each: times and links, position, scale, rotation, opacity and offsets.
		 */
		public float keys[];
		
		/**
		 * Velocity and acceleration of the key values.
		 */
		public float deltas[];
		
		/**
		 * Position curve data.
		 */
		public float curves[];
		
		/**
		 * Curve positions for each frame.
		 */
		public short curvePoints[];
		
		/**
		 * Rotation values, two for each frame.
		 */
		public short rotations[];
		
		/**
		 * Initialize the channel data.
		 */
		public Channel(DataInputStream in) throws Exception
		{
			// Read order: curve flag, Euler flag, quality byte, frame count, scripted flag, script
			// index, then the key, delta, curve, curve point and rotation tables, each preceded by
			// a 16-bit count.
			hasCurve = in.readBoolean();
			hasEuler = in.readBoolean();
			quality = in.readByte();
			frameCount = in.readShort();
			scripted = in.readBoolean();
			scriptIndex = in.readShort();
			// The count is in keys, so 2 keys read 36 floats.
			keys = new float[in.readShort() * 18];
			// Adds to the enclosing Composite's memoryBytes, four bytes per float and two per
			// short.
			memoryBytes += keys.length * 4;
			
			for (int i = 0; i < keys.length; i++)
			{
				keys[i] = in.readFloat();
			}
			
			deltas = new float[in.readShort()];
			memoryBytes += deltas.length * 4;
			
			for (int i = 0; i < deltas.length; i++)
			{
				deltas[i] = in.readFloat();
			}
			
			curves = new float[in.readShort()];
			memoryBytes += curves.length * 4;
			
			for (int i = 0; i < curves.length; i++)
			{
				curves[i] = in.readFloat();
			}
			
			curvePoints = new short[in.readShort()];
			memoryBytes += curvePoints.length * 2;
			
			for (int i = 0; i < curvePoints.length; i++)
			{
				curvePoints[i] = in.readShort();
			}
			
			rotations = new short[in.readShort()];
			memoryBytes += rotations.length * 2;
			
			for (int i = 0; i < rotations.length; i++)
			{
				rotations[i] = in.readShort();
			}
		}
	}

	/**
	 * A Sequence with joint and camera.
	 * 
	 */
	private final class Sequence
	{
		/**
		 * Animation length.
		 */
		public int frameCount;
		
		/**
		 * When set, the layer is switched to 2 while drawing.
		 */
		public boolean mirrored;
		
		/**
		 * Billboard mode: 0 none, 1 or above enables billboarding.
		 */
		public int billboardMode;
		
		/**
		 * When set, the pass mode is 0 while drawing.
		 */
		public boolean lit;
		
		/**
		 * Value pushed while drawing, 0 for none.
		 */
		public int quality;
		
		/**
		 * Looping.
		 */
		public boolean looping;
		
		/**
		 * Camera keys used when not in perspective mode, 33 values a key.
		 */
		public float posKeys[];
		
		/**
		 * Scaled size used while drawing, 0 for none.
		 */
		public int blendMode;
		
		/**
		 * Curve indices for posKeys.
		 */
		public short posIndices[];
		
		/**
		 * Clip settings used when not in perspective mode.
		 */
		public float scaleKeys[];
		
		/**
		 * The channels of this sequence.
		 */
		public Channel channels[];
		
		/**
		 * Camera keys used in perspective mode, 33 values a key.
		 */
		public float rotKeys[];
		
		/**
		 * Curve indices for rotKeys.
		 */
		public short rotIndices[];
		
		/**
		 * Event data, triggered through setOffset.
		 */
		public short frameFlags[];
		
		/**
		 * Clip and parameter settings used in perspective mode.
		 */
		public float extraKeys[];
		
		/**
		 * Outline data, 7 values a frame.
		 */
		public short frameOffsets[];
		
		/**
		 * Bounds data, 7 values a frame.
		 */
		public short frameSteps[];
		
		/**
		 * Frame data.
		 */
		public short frameIndices[];
		
		/**
		 * Initialize the sequence, read from composite data.
		 */
		public Sequence(DataInputStream in) throws Exception
		{
			// Read order of the full format: frame data, event flags, outline, bounds, pos keys
			// and indices, scale keys, rot keys and indices, extra keys, channels, then the scalar
			// settings.
			int len = in.readShort();
			// Each table adds its byte size to the enclosing composite's estimate; channels add
			// their own.
			memoryBytes += len * 2;
			frameIndices = new short[len];
			
			for (int i = 0; i < len; i++)
			{
				frameIndices[i] = in.readShort();
			}
			
			len = in.readShort();
			memoryBytes += len * 2;
			frameFlags = new short[len];
			
			for (int i = 0; i < len; i++)
			{
				frameFlags[i] = in.readShort();
			}
			
			len = in.readShort();
			memoryBytes += len * 2;
			frameOffsets = new short[len];
			
			for (int i = 0; i < len; i++)
			{
				frameOffsets[i] = in.readShort();
			}
			
			len = in.readShort();
			memoryBytes += len * 2;
			frameSteps = new short[len];
			
			for (int i = 0; i < len; i++)
			{
				frameSteps[i] = in.readShort();
			}
			
			len = in.readShort();
			memoryBytes += len * 4;
			posKeys = new float[len];
			
			for (int i = 0; i < len; i++)
			{
				posKeys[i] = in.readFloat();
			}
			
			len = in.readShort();
			memoryBytes += len * 2;
			posIndices = new short[len];
			
			for (int i = 0; i < len; i++)
			{
				posIndices[i] = in.readShort();
			}
			
			len = in.readShort();
			memoryBytes += len * 4;
			scaleKeys = new float[len];
			
			for (int i = 0; i < len; i++)
			{
				scaleKeys[i] = in.readFloat();
			}
			
			len = in.readShort();
			memoryBytes += len * 4;
			rotKeys = new float[len];
			
			for (int i = 0; i < len; i++)
			{
				rotKeys[i] = in.readFloat();
			}
			
			len = in.readShort();
			memoryBytes += len * 2;
			rotIndices = new short[len];
			
			for (int i = 0; i < len; i++)
			{
				rotIndices[i] = in.readShort();
			}
			
			len = in.readShort();
			memoryBytes += len * 4;
			extraKeys = new float[len];
			
			for (int i = 0; i < len; i++)
			{
				extraKeys[i] = in.readFloat();
			}
			
			len = in.readShort();
			channels = new Channel[len];
			
			for (int i = 0; i < len; i++)
			{
				channels[i] = new Channel(in);
			}
			
			// The scalar settings come after all tables, so changing the table order breaks
			// everything read after it.
			frameCount = in.readShort();
			looping = in.readBoolean();
			mirrored = in.readBoolean();
			blendMode = in.readShort();
			billboardMode = in.readShort();
			lit = in.readBoolean();
			quality = in.readShort();
		}
		
		/**
		 * Initialize the sequence, read from composite data. The sequence only contain position and rotation.
		 */
		public Sequence(DataInputStream in, boolean onlyPerspective) throws Exception
		{
			// Outline order differs from the full format: outline data comes first, there are no
			// event, bounds or channel tables, and only frameCount and looping follow.
			int len = in.readShort();
			frameOffsets = new short[len];
			
			for (int i = 0; i < len; i++)
			{
				frameOffsets[i] = in.readShort();
			}
			
			len = in.readShort();
			frameIndices = new short[len];
			
			for (int i = 0; i < len; i++)
			{
				frameIndices[i] = in.readShort();
			}
			
			len = in.readShort();
			posKeys = new float[len];
			
			for (int i = 0; i < len; i++)
			{
				posKeys[i] = in.readFloat();
			}
			
			len = in.readShort();
			posIndices = new short[len];
			
			for (int i = 0; i < len; i++)
			{
				posIndices[i] = in.readShort();
			}
			
			len = in.readShort();
			scaleKeys = new float[len];
			
			for (int i = 0; i < len; i++)
			{
				scaleKeys[i] = in.readFloat();
			}
			
			len = in.readShort();
			rotKeys = new float[len];
			
			for (int i = 0; i < len; i++)
			{
				rotKeys[i] = in.readFloat();
			}
			
			len = in.readShort();
			rotIndices = new short[len];
			
			for (int i = 0; i < len; i++)
			{
				rotIndices[i] = in.readShort();
			}
			
			len = in.readShort();
			extraKeys = new float[len];
			
			for (int i = 0; i < len; i++)
			{
				extraKeys[i] = in.readFloat();
			}
			
			// Settings not stored in the outline keep their defaults: not mirrored, no billboard,
			// unlit and quality 0.
			frameCount = in.readShort();
			looping = in.readBoolean();
			
			// Fields that an outline does not store.
			frameSteps = new short[0];
			// Empty arrays rather than null, so collect, resetIndices, setOffset and drawFrame's
			// bounds lookup find nothing to do instead of failing.
			channels = new Channel[0];
			frameFlags = new short[0];
		}
	}
}
