package drawable;

import common.Layer;
import common.StateHasher;

import engine.ParticleEmitter;
import engine.RenderContext;

/**
 * Layer implementation for particle effects.
 * 
 * @see ParticleEmitter for the particle emission system
 */
public final class ParticleDrawable extends Layer {

	/**
	 * Particle effect ID.
	 * 
	 * <p>Parsed from the module label.
	 */
	private int particleId;

	/**
	 * Particle active flag passed to the emitter when rendering.
	 */
	private boolean alive;

	/**
	 * Creates a new ParticleDrawable instance.
	 * 
	 * <p>The particle ID is obtained by removing the last 3 characters
	 * of the label and parsing the rest as an integer.</p>
	 * 
	 * @param moduleName the particle module label
	 */
	public ParticleDrawable(final String moduleName) {
		this.alive = true;
		// The label must be a decimal integer followed by exactly 3 characters: "42abc" gives 42.
		// Fewer than 3 characters throw StringIndexOutOfBoundsException; a non-numeric prefix
		// throws NumberFormatException.
		this.particleId = Integer.parseInt(moduleName.substring(0, moduleName.length() - 3));
		this.label = moduleName;
	}

	/**
	 * Renders the particle effect at the given offset.
	 * 
	 * <p>If the offset is non-zero, the layer matrix is translated
	 * (beginLayer/translateLayer/endLayer) around the draw call.</p>
	 * 
	 * @param posX the x-coordinate offset
	 * @param posY the y-coordinate offset
	 * @param posZ the z-coordinate offset
	 */
	@Override
	public void onSetPosition(final float posX, final float posY, final float posZ) {
		// A zero offset skips the layer push; begin and end must stay paired on the same flag.
		final boolean hasOffset = posX != 0 || posY != 0 || posZ != 0;
		if (hasOffset) {
			RenderContext.beginLayer();
			RenderContext.translateLayer(posX, posY, posZ);
		}

		// The emitter is looked up again on every render.
		this.getParticle().render(this.frame, this.alive);

		if (hasOffset) {
			RenderContext.endLayer();
		}
	}

	/**
	 * Sets particle animation frame and marks the particle as active.
	 * 
	 * @param frameIndex the frame time for particle animation
	 */
	@Override
	public void setFrame(final int frameIndex) {
		this.frame = frameIndex;
		// Setting a frame reactivates an effect stopped by deactivate.
		this.alive = true;
	}

	/**
	 * Advances the particle frame time by the current tick count.
	 * 
	 * @return always false
	 */
	@Override
	public boolean isDirty() {
		this.dirty = false;
		// Particle progresses according to the delta count
		this.frame += Layer.currentCount();
		return this.dirty;
	}


	/**
	 * Retrieves the particle emitter for this layer's uid and particle ID.
	 * 
	 * @return the ParticleEmitter instance for this particle effect
	 * 
	 * @see ParticleEmitter - The particle system implementation
	 */
	public ParticleEmitter getParticle() {
		// Keyed by uid then particleId, so each drawable gets its own emitter per effect.
		final StateHasher state = StateHasher.obtain();
		state.reset();
		state.push(this.uid);
		state.push(this.particleId);
		final ParticleEmitter particle = ParticleEmitter.acquire(state);
		return particle;
	}

	/**
	 * Marks the particle effect as inactive.
	 * 
	 * @see #setFrame(int) - Also sets alive = true
	 */
	public void deactivate() {
		this.alive = false;
	}

	@Override
	public String toString() {
		return "Particle " + this.particleId;
	}
}
