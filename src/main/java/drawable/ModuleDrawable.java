package drawable;

import common.Layer;
import common.ScriptObj;
import common.Skeleton;
import common.SpriteState;
import common.StateHasher;

import core.NumVector;
import core.Vector3;

import engine.AnimationModule;
import engine.RenderContext;
import engine.ShaderException;

import math.Occluder;

/**
 * Layer implementation that draws an animated module by name.
 * 
 * <p>ModuleDrawable draws the module's skeleton animation for the current
 * depth and frame. It supports blending from one depth/frame to another.</p>
 * 
 * <h2>Animation Blending</h2>
 * <p>The {@link #startAnimation(int, int, int, float)} and
 * {@link #setFrame(int, int)} methods store a source depth and frame time
 * that are blended with the current ones while a transition is running.</p>
 * 
 * @see AnimationModule for the underlying module structure
 * @see Skeleton for animation data
 */
public final class ModuleDrawable extends Layer {

	/**
	 * Source depth for animation blending.
	 */
	private int fromFrame;

	/**
	 * Frame time within the source depth, advanced while blending.
	 */
	private int fromTime;

	/**
	 * Script-defined material state.
	 * 
	 * <p>Applied before rendering to modify appearance.
	 */
	private SpriteState state;

	/**
	 * Transition length; the blend factor is remainingTime / duration.
	 */
	private float duration;

	/**
	 * Remaining time in the current transition.
	 * 
	 * <p>Counts down to zero during animation blending.
	 */
	private float remainingTime;

	/**
	 * Cached position offset from the module skeleton.
	 * 
	 * <p>Returned by {@link #getPosition()}.
	 */
	private Vector3 offset;

	/**
	 * Flag indicating whether to subtract the offset from the draw position.
	 */
	private boolean hasOffset;

	/**
	 * Creates a new ModuleDrawable instance with the specified parameters.
	 * 
	 * <p>Initialization sequence:</p>
	 * <ol>
	 *   <li>Store module name and animation depth</li>
	 *   <li>Set visibility to true</li>
	 *   <li>If offset queried, create new Vector3 to receive position data</li>
	 *   <li>Store offset flag</li>
	 * </ol>
	 * 
	 * @param moduleName the resource name of the module
	 * @param animDepth the initial depth/index of the animation to play
	 * @param queryOffset true to enable position offset retrieval from skeleton
	 *                   via getPosition()
	 */
	public ModuleDrawable(String moduleName, int animDepth, boolean queryOffset) {
		// The label is set first because setDepth looks the module up by label and puts it in its
		// error message.
		this.label = moduleName;
		// Throws ShaderException unless the depth sign fits the module: non-negative with a
		// skeleton, negative without one.
		this.setDepth(animDepth);
		this.visible = true;
		if (queryOffset) {
			// The vector exists only when queryOffset is true, and getPosition writes into it, so
			// getPosition needs this flag set.
			this.offset = new Vector3();
		}
		this.hasOffset = queryOffset;
	}

	/**
	 * Determines the current animation transition progress (blend factor).
	 * 
	 * <p>The progress is calculated as remainingTime / duration.</p>
	 * 
	 * @return blend progress, or 0 if no transition is active
	 *         - Returns 0 if remainingTime <= 0 (no active transition)
	 *         - Returns remainingTime/duration during active transition
	 * 
	 * @see #startAnimation(int, int, int, float) - Initiates transitions
	 * @see #render(int, int, int, int, float, float, float, float) - Uses progress
	 */
	private float getProgress() {
		float progress = 0;
		// Example: setFrame with duration 5 gives duration 500; with 250 remaining the factor is
		// 0.5. It falls from 1 towards 0 as the transition runs.
		if (this.remainingTime > 0) {
			progress = (this.remainingTime / this.duration);
		}
		return progress;
	}

	@Override
	protected NumVector getFrameVector(int frame, int index) {
		AnimationModule m = this.getModule();
		NumVector  v = m.getBounds(frame, index);
		return v;
	}

	/**
	 * Renders the module at the given position.
	 * 
	 * <p>If the offset is enabled, the cached skeleton offset is subtracted
	 * from the position before drawing. The position is then passed to
	 * render() with the current blend state.</p>
	 * 
	 * @param posX the x-coordinate
	 * @param posY the y-coordinate
	 * @param posZ the z-coordinate
	 * 
	 * @see #render(int, int, int, int, float, float, float, float) - Actual rendering
	 */
	@Override
	public void onSetPosition(float posX, float posY, float posZ) {
		if (!this.visible) {
			RenderContext.setReady(false);
		}

		// Subtracts the values from the most recent getPosition call; they are not refreshed here.
		if (this.hasOffset) {
			// Compensate for the skeleton offset
			posX -= this.offset.x;
			posY -= this.offset.y;
			posZ -= this.offset.z;
		}

		// render applies the same state again; the override is cleared after drawing.
		if (this.state != null) {
			// Apply script material state
			RenderContext.setMaterial(this.state);
		}

		// Call rendering function for actual drawing

		this.render(this.fromFrame, this.fromTime, this.depth, this.frame, getProgress(),
				posX, posY, posZ);

		// Reset state for next drawable
		RenderContext.clearMaterialOverride();

		// Restores the ready flag cleared at the start, so both branches must stay paired.
		if (!this.visible) {
			RenderContext.setReady(true);
		}
	}

	/**
	 * Starts animation blending from a given source depth and frame time.
	 * 
	 * <p>Animation flow:</p>
	 * <ol>
	 *   <li>If the new depth differs from the current one, switch to it</li>
	 *   <li>Store the source depth and frame time for blending</li>
	 *   <li>Initialize the transition state</li>
	 * </ol>
	 * 
	 * @param targetFrame the depth to blend from
	 * @param subTime the frame time within that depth (multiplied by 100)
	 * @param frame the depth to switch to
	 * @param duration the initial remaining transition time
	 * 
	 * @see #setFrame(int, int) - Blends from the current depth and frame
	 * @see #render(int, int, int, int, float, float, float, float) - Uses blend data
	 */
	public void startAnimation(final int targetFrame, final int subTime, final int frame,
			final float duration) {
		// setDepth resets frame and remainingTime, so it must run before remainingTime is set
		// below. Keeping the same depth keeps the current frame.
		if (this.depth != frame) {
			this.setDepth(frame);
		}
		this.fromFrame = targetFrame;
		// Frame times are kept in hundredths of a frame, as frameCount is: subTime 3 becomes 300.
		this.fromTime = subTime * 100;
		this.remainingTime = duration;
		// With duration 1 the blend factor equals remainingTime itself.
		this.duration = 1;
	}

	/**
	 * Renders the animated module at specified position and animation state.
	 * 
	 * <p>Rendering stages:</p>
	 * <ol>
	 *   <li>If a shape is set, set the occluder context</li>
	 *   <li>Retrieve module and skeleton</li>
	 *   <li>If no skeleton: draw the module directly</li>
	 *   <li>Fire the skeleton event for the current step, if any</li>
	 *   <li>Set up the state hash</li>
	 *   <li>Apply optional sprite state</li>
	 *   <li>Draw frame with or without animation blending</li>
	 *   <li>Reset rendering state</li>
	 *   <li>If a shape is set, reset the occluder context</li>
	 * </ol>
	 * 
	 * @param fromFrame the source depth for animation blending
	 * @param fromTime the frame time within the source depth
	 * @param targetFrame the depth to draw
	 * @param frame the current frame time
	 * @param blendFactor the interpolation amount
	 * @param posX the x-coordinate
	 * @param posY the y-coordinate
	 * @param posZ the z-coordinate
	 * 
	 * @see #startAnimation(int, int, int, float) - Initiates blending
	 */
	public void render(final int fromFrame, final int fromTime, final int targetFrame,
			final int frame, final float blendFactor, final float posX, final float posY,
			final float posZ) {
		// Fetched before the shape check because the occluder context needs the module sprite.
		final AnimationModule module = this.getModule();
		if (this.shape != null) {
			Occluder.setContext(this.shape, this.data, module.getSprite());
		}
		final Skeleton skeleton = module.getSkeleton();
		// Without a skeleton there are no events, hashing or blending; the module draws itself
		// directly.
		if (skeleton == null) {
			// Path for simple rendering without skeleton
			module.draw(posX, posY, posZ, index, this.children);
			if (this.shape != null) {
				Occluder.reset();
			}
			return;
		}

		// Fire the skeleton event that belongs to the current step
		final int eventIndex = this.computeStep(frame);
		// A negative step means no event belongs to this frame time.
		if (eventIndex >= 0) {
			skeleton.fireEvent(targetFrame, eventIndex);
		}

		// Keyed by uid so the draw calls receive per-drawable state.
		final StateHasher hasher = StateHasher.obtain();
		hasher.reset();
		hasher.push(this.uid);

		if (this.state != null) {
			RenderContext.setMaterial(this.state);
		}
		// Any positive factor takes the blended path; zero or below draws only the target depth.
		if (blendFactor > 0) {
			// Blend between the source and the current depth
			module.drawFrameEx(fromFrame, fromTime, targetFrame, frame, blendFactor, posX, posY,
					posZ, hasher, index, this.children, this.owner, this.name);
		} else {
			// Draw directly when no frame transition exists
			module.drawFrame(targetFrame, frame, posX, posY, posZ,
					hasher, index, this.children, this.owner, this.name);
		}

		// Clear the render state override
		RenderContext.clearMaterialOverride();
		// Pairs with setContext above, under the same shape condition.
		if (this.shape != null) {
			Occluder.reset();
		}
	}

	/**
	 * Loads a script into the sprite state.
	 * 
	 * <p>The state is applied by RenderContext.setMaterial() while drawing.</p>
	 * 
	 * @param script the rendering state script object
	 * 
	 * @see #render(int, int, int, int, float, float, float, float) - Uses state
	 */
	public void addScript(final ScriptObj script) {
		// Created on first use; later scripts load into the same state object.
		if (this.state == null) {
			this.state = new SpriteState();
		}
		this.state.load(script);
	}

	@Override
	public NumVector getPointVector(int frame, int index) {
		final AnimationModule m = this.getModule();
		final NumVector simpleVct = m.getVectorAt(frame, index);
		return simpleVct;
	}

	@Override
	public void setDepth(int depth) {
		super.setDepth(depth);
		final Skeleton skeleton = this.getModule().getSkeleton();
		// && binds tighter than ||: skeleton modules need depth >= 0, skeleton-less modules need
		// depth < 0.
		if (skeleton != null && depth < 0 || skeleton == null && depth >= 0) {
			throw new ShaderException("Module index error " + this.label + ":" + depth);
		}
		// Skeleton-less modules keep their frame count, looping flag, frame and transition
		// unchanged.
		if (skeleton == null) {
			return;
		}
		// Example: 12 keyframes give 1200.
		this.frameCount = skeleton.getFrameCount(depth) * 100;

		this.looping = skeleton.isLooping(depth);

		// Non-looping animations end one frame earlier
		if (!this.looping) {
			// A non-looping 12-frame animation ends at 1100, so isDirty reports completion on
			// reaching the last keyframe.
			this.frameCount -= 100;
		}

		// Changing depth this way cancels any running transition and restarts at frame 0.
		this.remainingTime = 0;
		this.frame = 0;
	}

	/**
	 * Switches to a new depth, blending from the current depth and frame.
	 * 
	 * <p>The frame count is updated to match the new depth's keyframe count.</p>
	 * 
	 * @param depth the target animation depth to transition to
	 * @param duration the transition duration in frames
	 * 
	 * @see #startAnimation(int, int, int, float) -  starts similar blending
	 * @see #setDepth(int) - Sets depth without blending
	 */
	public void setFrame(final int depth, final int duration) {
		// Duration is given in frames: 5 becomes 500, so the blend factor starts at 1.
		this.duration = duration * 100;
		// The current depth and frame time become the blend source and must be read before they
		// are overwritten below.
		this.fromFrame = this.depth;
		this.fromTime = this.frame;
		this.remainingTime = this.duration;
		// Assigned directly, bypassing setDepth, so remainingTime is not cleared and no sign check
		// runs. The module must have a skeleton, as it is dereferenced below.
		this.depth = depth;

		final Skeleton skeleton = this.getModule().getSkeleton();

		// Calc how many keyframes in the target depth
		this.frameCount = skeleton.getFrameCount(depth) * 100;
		this.looping = skeleton.isLooping(depth);
		// As in setDepth, non-looping animations end one frame earlier: 12 non-looping frames
		// give 1100, 12 looping give 1200.
		if (!this.looping) {
			this.frameCount -= 100;
		}

		this.frame = 0;
	}

	/**
	 * Updates animation progression for this module drawable.
	 * 
	 * <p>Animation blending phase (remainingTime > 0):
	 * <ul>
	 *   <li>Advances the source frame time</li>
	 *   <li>Decrements the remaining transition time</li>
	 * </ul>
	 * 
	 * <p>Animation playback phase (remainingTime <= 0):
	 * <ul>
	 *   <li>Advances the frame time</li>
	 *   <li>Reports completion for non-looping animations past the end</li>
	 * </ul>
	 * 
	 * @return true if a non-looping animation is complete, false otherwise
	 * 
	 * @see #startAnimation(int, int, int, float) - Initiates animation blending
	 */
	@Override
	public boolean isDirty() {
		// Each call advances time by one tick, so it should run once per tick.
		this.dirty = false;
		// Frame counter progresses by the delta count per tick
		final int delta = Layer.currentCount();
		// While a transition runs, frame stays put and only the source time moves.
		if (this.remainingTime <= 0) {
			// Normal playback mode
			this.frame += delta;
			// For non-looping, check if reached end frame
			if (this.frame >= this.frameCount && !this.looping) {
				// frame is not clamped or wrapped, so this stays true on every later call until
				// the depth changes.
				this.dirty = true;
			}
		} else {
			// During blending, interpolation progresses
			this.fromTime += delta;
			this.remainingTime -= delta;
		}
		// index advances in both phases.
		this.index += delta;
		return this.dirty;
	}

	/**
	 * Retrieves the AnimationModule for this drawable's label.
	 * 
	 * @return the AnimationModule instance
	 * 
	 * @see AnimationModule - The module class
	 */
	public AnimationModule getModule() {
		// Looked up by label on every call; nothing is cached.
		final AnimationModule module = AnimationModule.getModule(this.label);
		return module;
	}

	/**
	 * Returns current skeletal position offset.
	 * 
	 * <p>Offset retrieval:</p>
	 * <ol>
	 *   <li>Reset the offset to zero</li>
	 *   <li>If the module has a skeleton:</li>
	 *   <ol>
	 *     <li>If blending: get the blended offset</li>
	 *     <li>Otherwise: get current frame's offset</li>
	 *   </ol>
	 *   <li>Return offset vector</li>
	 * </ol>
	 * 
	 * @return Vector3 containing the current position offset from skeleton
	 * 
	 * @see Skeleton#getRootOffset(int, int, Vector3) - Simple offset retrieval
	 * @see Skeleton#getBlendedOffset(int, int, int, int, float, Vector3) - Blended offset
	 */
	public Vector3 getPosition() {
		// Needs queryOffset true in the constructor, or offset is null.
		final Skeleton skeleton = this.getModule().getSkeleton();
		// Reuse the existing vector
		this.offset.set(0, 0, 0);

		final float progress = this.getProgress();
		if (skeleton != null) {
			if (progress > 0) {
				// If during blending, apply interpolation offset
				skeleton.getBlendedOffset(this.fromFrame, this.fromTime, this.depth,
						this.frame, progress, this.offset);
			} else {
				// Normal case: offset of the current keyframe
				skeleton.getRootOffset(this.depth, this.frame, this.offset);
			}
		}
		// The same vector is returned every time, and onSetPosition subtracts its values.
		return this.offset;
	}

	@Override
	public String toString() {
		return "Module " + this.label + " : " + this.depth;
	}
}
