/*
 * Caches particle effect definitions read from ".pe" resources, along with the emitters built from
 * them, and turns each emitter into per-frame GPU data. acquire looks up an emitter in the
 * particle MemoryBuffer, or builds one, and render then takes one of two paths. It either
 * simulates particles, using slots from a static Particle pool, and hands float vertex data to
 * RenderContext.drawEffect, or it extends a ribbon Trail and hands byte vertex data to
 * RenderContext.drawBlurredEffect. submit and drawBatch pass those buffers to the current shader,
 * and dispose queues the emitter so flushPending can delete its GL objects later. Every emitter,
 * definition and trail shares the static scratch vectors and matrices, so the code relies on one
 * call running at a time.
 */
package engine;

import adapter.AdaGL;
import adapter.AdaIO;

import common.MemoryBuffer;
import common.MemoryC;
import common.RenderItem;
import common.Skeleton;
import common.StateHasher;
import common.Toolkit;

import core.Matrix4;
import core.NumObj;
import core.ObjQueue;
import core.ObjVector;
import core.Vector3;
import core.Vector4;

import shader.BaseShader;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Random;

/**
 * Each emitter is a MemoryC cache entry: getMemory reports its charged bytes, isDiscardable lets
 * the cache drop it once a newer frame tick starts without an acquire, and equals/hashCode compare
 * its StateHasher key.
 */
public final class ParticleEmitter implements MemoryC {
	private static final int EMITTER_CONE = 0;
	private static final int EMITTER_CIRCLE = 1;
	private static final int EMITTER_TRAIL = 2;

	/**
	 * Size of the static Particle pool shared by all emitters; allocParticle throws once every
	 * slot is taken and freeing memory returns none.
	 */
	private static final int MAX_PARTICLE_COUNTS = 41943;
	/**
	 * Particles per draw batch, matching the 66 quads that buildMesh writes into one vertex
	 * buffer.
	 */
	private static final int MAX_RENDERS_EACH_DRAW = 66;

	/**
	 * Sixteen floats copied unchanged into every per-draw header by putDefinition.
	 */
	private static float[] quadVerts = new float[] { 0, 1, 0, 0, 0, 3, 0, 0, 2, 3, 0, 0, 2, 1, 0, 0 };
	/**
	 * Scratch for buildMesh: 66 quads times 6 vertices times 4 floats of 4 bytes, which is 66 * 32
	 * * 3 = 6336 bytes.
	 */
	private static ByteBuffer meshBuffer = Toolkit.getNativeBuffer(MAX_RENDERS_EACH_DRAW * 32 * 3);

	/**
	 * Reused by acquire to build a key holding only the definition key, so every emitter of a
	 * shared definition maps to one cache entry.
	 */
	private static StateHasher resourceMap = new StateHasher(1);
	/**
	 * Mutable lookup key for defineMemory; ParticleDef.equals compares its value with defKey, and
	 * each lookup overwrites it.
	 */
	private static NumObj keyHolder = new NumObj(0);
	/**
	 * Fixed rotations, -90 degrees about Z and 90 degrees about X, that applyEmitterMotion applies
	 * to a particle direction when renderMode is 1.
	 */
	private static Matrix4 rotZMatrix;
	private static Matrix4 rotXMatrix;
	private static MemoryBuffer particleMemory;
	private static MemoryBuffer defineMemory;
	// shared pool of particle slots; free slot indices are kept as a stack
	private static Particle[] particlePool;
	private static int[] freeIndices;
	private static int freeCount;

	static {
		rotZMatrix = new Matrix4();
		rotXMatrix = new Matrix4();
		rotZMatrix.rotate(-90, 0, 0, 1);
		rotXMatrix.rotate(90, 1, 0, 0);

		// Emitters live in particleMemory (4 MB) and definitions in defineMemory (1 MB), and both
		// are registered with GsMMC.
		particleMemory = new MemoryBuffer("particle", 4 * 1024 * 1024, 4 * 1024 * 1024);
		defineMemory = new MemoryBuffer("define", 1 * 1024 * 1024, 1 * 1024 * 1024);

		GsMMC.appendBuffer(particleMemory);
		GsMMC.appendBuffer(defineMemory);
		// Every slot starts free, so freeIndices[0..freeCount) lists exactly the free pool
		// indices.
		particlePool = new Particle[MAX_PARTICLE_COUNTS];
		freeIndices = new int[MAX_PARTICLE_COUNTS];
		for (int i = 0; i < MAX_PARTICLE_COUNTS; i++) {
			particlePool[i] = new Particle(i);
			freeIndices[i] = i;
		}
		freeCount = MAX_PARTICLE_COUNTS;
	}

	/**
	 * Holds particle index and time pairs. It starts at 1024 floats and update grows it to fit
	 * every slot of the emitter.
	 */
	private static float[] activeBuf = new float[1024];
	/**
	 * Disposed emitters whose GL buffer and vertex array still need deleting; dispose appends to
	 * it and flushPending drains it, both under this object's lock.
	 */
	private static ObjVector pendingRelease = new ObjVector();
	/**
	 * Scratch objects shared by all code here; for example update fills tmpMatA with the emitter
	 * matrix and applyEmitterMotion later reads it, so the order of these calls matters.
	 */
	private static Vector3 tmpPos = new Vector3();
	private static Vector3 tmpDir = new Vector3();
	private static Vector3 tmpVecA = new Vector3();
	private static Vector3 tmpPosA = new Vector3();
	private static Vector3 tmpPosB = new Vector3();
	private static Vector3 tmpVecB = new Vector3();
	private static Vector3 tmpVecC = new Vector3();
	private static Matrix4 tmpMatA = new Matrix4();
	private static Matrix4 tmpMatB = new Matrix4();
	private static Matrix4 tmpMatC = new Matrix4();
	/**
	 * Channel 255 maps to 255/256, about 0.996, not to 1.
	 */
	private static float colorScale = 1.0F / 256.0F;
	private static Random random = new Random();

	/**
	 * currentPos of the last mode-1 update; a jump of more than 150 from it resets the motion
	 * delta.
	 */
	private int lastFrameTime;
	/**
	 * GL names from buildMesh and createVao; a zero vertexBuffer makes submit build the mesh
	 * again.
	 */
	private int vertexBuffer;
	private int vertexArray;
	/**
	 * Frame tick of the last acquire, read by isDiscardable.
	 */
	private int lastUsedTick;
	private boolean hasLastPos;
	private ParticleDef def;
	private Trail trail;
	private StateHasher key;
	/**
	 * Bytes charged to GsMMC; dispose zeroes it together with extraMemory, so a second dispose
	 * does nothing.
	 */
	private int memorySize;
	/**
	 * Allocated only for cone emitters; update copies the model-view rotation into it and submit
	 * passes it to the shader.
	 */
	private Matrix4 transformMatrix;
	/**
	 * Allocated only when def.mode is 1 or the definition is local. position is this frame's
	 * emitter origin and prevPosition the previous one, which is also reused as scratch for the
	 * spawn offset; positionDelta is their difference.
	 */
	private Vector3 position;
	private Vector3 positionDelta;
	private Vector3 prevPosition;
	/**
	 * Slots taken from the shared pool; the tail may stay null if the constructor loop stops
	 * early, so every loop over it stops at the first null.
	 */
	private Particle[] particles;
	/**
	 * Video memory reserved by the constructor for particle emitters; it stays 0 for trails.
	 */
	private int extraMemory;

	/**
	 * Loads the definition for the key's last entry, then sets up either a Trail or a fixed set of
	 * pool particles laid out in emission rows. Each row starts emitInterval after the previous
	 * one. Within a row, start times are spaced by the reciprocal of a random lifetime until their
	 * sum reaches spawnDensity. All start times repeat every period, so update replays them
	 * cyclically without new allocations.
	 */
	public ParticleEmitter(StateHasher key) {
		def = getDefinition(key.getLastKey());
		if (def.emitterType == EMITTER_TRAIL) {
			trail = new Trail(def);
			this.key = key;
			// The cast applies to lifeMean before the multiply, so lifeMean 20.7 charges 20 * 72 =
			// 1440 bytes.
			memorySize = (int) def.lifeMean * 9 * 2 * 4;
			GsMMC.applyMemory(memorySize);
			return;
		}

		if (def.emitterType == EMITTER_CONE)
			transformMatrix = new Matrix4();

		if (def.mode == 1 || def.isLocal) {
			position = new Vector3();
			positionDelta = new Vector3();
			prevPosition = new Vector3();
		}

		// Number of emission rows; durationMean 1.0, durationSpread 0.5 and emitInterval 0.5 give
		// ceil(3.0) = 3.
		int particleType = (int) Math.ceil((def.durationMean + def.durationSpread) / def.emitInterval);
		float particleRange = (def.lifeMean + def.lifeSpread) * def.spawnDensity;
		// For example, lifeMean 10, lifeSpread 2 and spawnDensity 2 give a range of 24, so 3 rows
		// need 72 slots.
		int particleCounts = (int) (particleRange * particleType);
		particles = new Particle[particleCounts];

		float remain = 0;
		int row = 1;
		for (int i = 0; i < particleCounts; i++) {
			// Reciprocal of a lifetime drawn from [lifeMean - lifeSpread, lifeMean + lifeSpread).
			// With freezeSpeed it is 0, so remain never grows, row stays 1 and every particle
			// starts at time 0.
			float spawnChance = 1 / (def.lifeMean - def.lifeSpread + random.nextFloat() * def.lifeSpread * 2);
			if (def.freezeSpeed)
				spawnChance = 0;

			Particle p = particles[i] = allocParticle();
			p.period = particleType * def.emitInterval;
			// row is 1-based, so the first row begins at remain with no interval added.
			p.startTime = remain + (row - 1) * def.emitInterval;
			p.lifetime = def.durationMean - def.durationSpread + random.nextFloat() * 2 * def.durationSpread;
			p.alive = 0;

			// Shared emitters set up each particle once here; mode-1 and local emitters do it in
			// update on respawn, where applyEmitterMotion can use the emitter matrix that update
			// loads.
			if (def.mode != 1 && !def.isLocal) {
				def.initParticle(p);
			}

			remain += spawnChance;
			if (remain >= def.spawnDensity) {
				// Once row passes particleType the loop ends, leaving the remaining entries of
				// particles null.
				if (row > particleType) {
					break;
				}
				row++;
				remain = 0;
			}
		}

		// Charge estimate of 100 bytes per slot plus 1024.
		memorySize = 100 * particleCounts + 0x400;
		extraMemory = 0x1000;

		this.key = key;
		GsMMC.applyMemory(memorySize);
		VideoMemoryManager.allocate(extraMemory);
	}

	/**
	 * Reads a curve of 101 samples at a percentage. Below 100 it interpolates linearly between the
	 * two neighbouring samples, so 42.25 gives keys[42] + 0.25 * (keys[43] - keys[42]); 100 and
	 * above return keys[100]. Callers sample only non-empty curves.
	 */
	private float sampleCurve(float[] keys, float currentTime) {
		int startTime = (int) currentTime;
		if (startTime < 100)
			return keys[startTime] + (keys[startTime + 1] - keys[startTime]) * (currentTime - startTime);
		else
			return keys[100];
	}

	/**
	 * Writes this frame's particles into the shared vertex floats and returns the buffer position
	 * where they start, which update hands to RenderContext.drawEffect. particleCounts is the
	 * number of floats used in activeBuf (two per particle), and emitterMode is the emitter scale.
	 * The layout is the draw count, then for each draw its particle count, the definition header
	 * and its particles.
	 */
	private int buildVertexData(int particleCounts, float emitterMode, float currentAlpha, boolean isForwardPass) {
		float crossFaceRev;
		// The forward pass mirrors X velocity only for mode-1 cone emitters; putParticle receives
		// this as isValueNegative.
		if (isForwardPass && def.emitterType == EMITTER_CONE && def.mode == 1)
			crossFaceRev = -1;
		else
			crossFaceRev = 1;

		float sizeRev;
		// In the forward pass, mode-0 emitters use size 1; otherwise the emitter scale reaches
		// putParticle as drawFaceRev.
		if (isForwardPass && def.mode == 0)
			sizeRev = 1;
		else
			sizeRev = emitterMode;

		// each draw has a 33 float header, each particle takes 12 floats
		int verticeCount = (int) Math.ceil(particleCounts / 2.0F / MAX_RENDERS_EACH_DRAW);
		// For example, 140 floats are 70 particles: ceil(70 / 66) = 2 draws, and 2 * 33 + 70 * 12
		// + 8 = 914 floats are requested.
		int dataSize = verticeCount * 33 + particleCounts / 2 * 12 + 8;

		FloatBuffer vf = RenderContext.getVertexFloats(dataSize);
		int startPos = vf.position();
		vf.put(verticeCount);

		// renderCounts starts at 65 so the first particle opens a draw; with 70 particles the
		// draws hold 66 and then min(4, 66) = 4.
		for (int particleId = 0, renderCounts = MAX_RENDERS_EACH_DRAW - 1; particleId < particleCounts; particleId += 2) {
			if (++renderCounts >= MAX_RENDERS_EACH_DRAW) {
				int rendersPerDraw = Math.min((particleCounts - particleId) / 2, MAX_RENDERS_EACH_DRAW);
				vf.put(rendersPerDraw);
				putDefinition(vf, isForwardPass);
				renderCounts = 0;
			}

			putParticle(vf, particleId, sizeRev, currentAlpha, isForwardPass, crossFaceRev == -1);
		}

		return startPos;
	}

	/**
	 * Returns the cached emitter for the key, building and caching it on a miss, and marks it used
	 * this frame. Mode-0 non-local definitions map every key to one holding only the definition
	 * key, so all their users share one emitter and its particle slots.
	 */
	public static ParticleEmitter acquire(StateHasher key) {
		ParticleDef ed = getDefinition(key.getLastKey());
		if (ed.mode == 0 && !ed.isLocal)
			key = resourceMap.reset().push(key.getLastKey());

		ParticleEmitter emitter = (ParticleEmitter) particleMemory.get(key);
		if (emitter == null) {
			emitter = new ParticleEmitter(new StateHasher(key));
			particleMemory.put(emitter);
		}

		emitter.lastUsedTick = GsManager.getFrameTick();
		return emitter;
	}

	public static void releaseAll() {
		particleMemory.freeAll();
		defineMemory.freeAll();
	}

	/**
	 * Drops the cached definition for the key and disposes every cached emitter that uses it.
	 */
	public static void releaseByDef(int key) {
		defineMemory.del(keyHolder.setValue(key));
		ObjQueue pool = particleMemory.getElements();

		for (int i = 0; i < pool.size(); i++) {
			ParticleEmitter particle = (ParticleEmitter) pool.get(i);
			if (particle.def.defKey == key) {
				pool.remove(i);
				particle.dispose();
				// Steps back so the element shifted into position i is not skipped.
				i--;
			}
		}
	}

	/**
	 * Deletes the GL objects of every emitter queued by dispose, so it needs a current GL context.
	 */
	public static void flushPending(AdaGL gl) {
		synchronized (pendingRelease) {
			for (int i = 0; i < pendingRelease.size(); i++)
				((ParticleEmitter) pendingRelease.get(i)).deleteGl(gl);

			pendingRelease.clear();
		}
	}

	/**
	 * Pushes the slot index back onto the free stack; dispose calls it once for each slot the
	 * emitter holds.
	 */
	private static void returnParticle(Particle particle) {
		freeIndices[freeCount++] = particle.index;
	}

	/**
	 * Unpacks 0xRRGGBB into three scaled floats and a zero; 0xFF8000 gives about 0.996, 0.5 and 0.
	 */
	private void putColor(FloatBuffer vf, int color) {
		vf.put(((color & 0x00ff0000) >> 16) * colorScale);
		vf.put(((color & 0x0000ff00) >> 8) * colorScale);
		vf.put(((color & 0x000000ff) >> 0) * colorScale);
		vf.put(0);
	}

	/**
	 * Writes one particle's 12 floats: position, a zero, coordZ, the speed-curve value, the
	 * colour-curve value, a frame value, the rotation-curve value and an optional velocity. The
	 * slot index and elapsed time come from activeBuf at particleId and particleId + 1.
	 */
	private void putParticle(FloatBuffer vf, int particleId, float drawFaceRev, float emitterAlpha, boolean isForwardPass, boolean isValueNegative) {
		Particle p = particles[(int) activeBuf[particleId + 0]];
		float currentTime = activeBuf[particleId + 1];
		// Elapsed time as a percentage of lifetime, the x value for every curve; 3 of a 12
		// lifetime gives 25.
		float currentPos = currentTime / p.lifetime * 100;

		float emitterModeRev;
		if (isForwardPass)
			emitterModeRev = -1;
		else
			emitterModeRev = 1;

		float spreadZ;
		if (def.speedCurve.length > 0)
			spreadZ = sampleCurve(def.speedCurve, currentPos) * p.offsetZ;
		else
			spreadZ = p.offsetZ;

		// Circle emitters scale by the emitter size passed in; the others scale by p.scale, which
		// is 1 after initParticle and the emitter scale after applyEmitterMotion.
		spreadZ *= def.emitterType == EMITTER_CIRCLE ? drawFaceRev : p.scale;

		float gradientValue;
		if (def.colorCurve.length > 0)
			gradientValue = sampleCurve(def.colorCurve, currentPos) * p.rotation;
		else
			gradientValue = p.rotation;

		gradientValue *= emitterAlpha;

		// With a size curve, lifetime/100 times the curve value replaces elapsed time in the
		// velocity step below.
		float timeFactor;
		if (def.sizeCurve.length > 0)
			timeFactor = p.lifetime * 0.01F * sampleCurve(def.sizeCurve, currentPos);
		else
			timeFactor = currentTime;

		float currentX = p.posX + (isValueNegative ? -p.velX : p.velX) * timeFactor;
		float currentY = p.posY + p.velY * emitterModeRev * timeFactor;
		float currentZ = p.posZ + p.velZ * timeFactor;
		// Shape-0 particles are also pushed out along their direction by maxRadius times their
		// scale.
		float radialOffset = def.maxRadius * p.scale;

		if (radialOffset != 0 && def.shape == 0) {
			float dirX = p.dirX * radialOffset;
			float dirY = emitterModeRev * p.dirY * radialOffset;
			float dirZ = p.dirZ * radialOffset;
			currentX += dirX;
			currentY += dirY;
			currentZ += dirZ;
		}

		if (def.renderMode != 0) {
			if (def.renderMode == 2) {
				// Distance moved along the flagged axes: velocity * t plus 50 * accel * t * t,
				// with the acceleration term divided by the emitter size except in mode 1.
				float moveOffset = def.velocity * emitterModeRev * currentTime + 50 * def.accel * currentTime * currentTime / (def.mode == 1 ? 1 : drawFaceRev);
				if (def.alignX != 0)
					currentX += moveOffset;
				if (def.alignY != 0)
					currentY += moveOffset * emitterModeRev * (def.emitterType == EMITTER_CONE ? -drawFaceRev : drawFaceRev);
				if (def.alignZ != 0)
					currentZ += moveOffset;
			}

			if (def.renderMode == 3) {
				// Angle in degrees for rotating about the flagged axes, negated for cone emitters.
				float directionValue = def.velocity * emitterModeRev * currentTime + 50 * def.accel * currentTime * currentTime;
				double radians = Math.toRadians(directionValue);
				if (def.emitterType == EMITTER_CONE)
					radians = -radians;

				float altSin = (float) Math.sin(radians);
				float altCos = (float) Math.cos(radians);
				// When posX equals startX, as initParticle leaves it, these offsets are zero and
				// the rotation pivots on the origin; after applyEmitterMotion moves the position,
				// the pivot becomes position minus start.
				float startOffsetX = p.startX - p.posX;
				float startOffsetY = p.startY - p.posY;
				float startOffsetZ = p.startZ - p.posZ;
				float rotatedX = currentX + startOffsetX;
				float rotatedY = currentY + startOffsetY;
				float rotatedZ = currentZ + startOffsetZ;
				float temp;
				if (def.alignX != 0) {
					temp = rotatedY * altCos - rotatedZ * altSin;
					rotatedZ = rotatedZ * altCos + rotatedY * altSin;
					rotatedY = temp;
				}

				if (def.alignY != 0) {
					temp = rotatedX * altCos - rotatedZ * altSin;
					rotatedZ = rotatedZ * altCos + rotatedX * altSin;
					rotatedX = temp;
				}

				if (def.alignZ != 0) {
					temp = rotatedX * altCos - rotatedY * altSin;
					rotatedY = rotatedY * altCos + rotatedX * altSin;
					rotatedX = temp;
				}

				currentX = rotatedX - startOffsetX;
				currentY = rotatedY - startOffsetY;
				currentZ = rotatedZ - startOffsetZ;
			}
		}

		// Only positionMode 0 derives this from the per-particle offsets: offsetX plus offsetY
		// times elapsed (or curve-eased) time.
		float coordZ;
		if (def.positionMode == 0) {
			if (def.alphaCurve.length > 0)
				coordZ = p.offsetX + p.offsetY * (p.lifetime * 0.01F * sampleCurve(def.alphaCurve, currentPos));
			else
				coordZ = p.offsetX + p.offsetY * currentTime;
		} else
			coordZ = 0F;

		// seedMode 2 cycles through the frames flags times per lifetime. At 30 percent with flags
		// 2 and frameCount 8, (0.6 % 1) * 8 = 4.8, which truncates to frame 4, plus 1e-6.
		float accumFactor;
		if (def.seedMode == 2)
			accumFactor = (int) ((currentPos * 0.01F * def.flags) % 1 * def.frameCount) + 1.0E-6F;
		else
			accumFactor = p.randomSeed;

		float extraValue;
		if (def.rotCurve.length > 0)
			extraValue = sampleCurve(def.rotCurve, currentPos);
		else
			extraValue = 1;

		vf.put(currentX);
		vf.put(currentY);
		vf.put(currentZ);
		vf.put(0.0F);
		vf.put(coordZ);
		vf.put(spreadZ);
		vf.put(gradientValue);
		vf.put(accumFactor);
		vf.put(extraValue);
		// Only positionMode 1 sends the velocity; other modes pad with zeros so each particle
		// stays 12 floats.
		if (def.positionMode == 1) {
			vf.put(p.velX);
			vf.put(p.velY);
			vf.put(p.velZ);
		} else {
			vf.put(0.0F);
			vf.put(0.0F);
			vf.put(0.0F);
		}
	}

	/**
	 * Writes 32 floats per draw: the frame cell rect, frameCount, frameCols, the pass sign, a
	 * zero, quadVerts, then the start and end colours.
	 */
	private void putDefinition(FloatBuffer vf, boolean isForwardPass) {
		vf.put(def.uvRect[0]);
		vf.put(def.uvRect[1]);
		vf.put(def.uvRect[2]);
		vf.put(def.uvRect[3]);
		vf.put(def.frameCount);
		vf.put(def.frameCols);
		vf.put(isForwardPass ? 1 : -1);
		vf.put(0);
		vf.put(quadVerts);
		putColor(vf, def.colorStart);
		putColor(vf, def.colorEnd);
	}

	/**
	 * Empties both caches, then deletes the GL objects of all emitters queued so far, so it needs
	 * a current GL context.
	 */
	public static void resetAll(AdaGL gl) {
		particleMemory.freeAll();
		defineMemory.freeAll();
		flushPending(gl);
	}

	/**
	 * Returns the cached definition, loading the resource on a miss, and stamps lastTick so the
	 * definition stays non-discardable this frame.
	 */
	private static ParticleDef getDefinition(int key) {
		ParticleDef particle = (ParticleDef) defineMemory.get(keyHolder.setValue(key));
		if (particle == null) {
			particle = new ParticleDef(key);
			defineMemory.put(particle);
		}

		particle.lastTick = GsManager.getFrameTick();
		return particle;
	}

	/**
	 * Attribute 0 reads 4 tightly packed floats per vertex, matching the layout buildMesh writes.
	 */
	private void createVao(AdaGL gl) {
		int[] arr = new int[1];
		gl.genVertexArrays(1, arr, 0);
		vertexArray = arr[0];
		gl.bindVertexArray(vertexArray);
		gl.bindBuffer(AdaGL.AGL_ARRAY_BUFFER, vertexBuffer);
		gl.enableVertexAttribArray(0);
		gl.vertexAttribPointer(0, 4, AdaGL.AGL_FLOAT, false, 0, 0);
		gl.bindVertexArray(0);
	}

	/**
	 * Builds one static vertex buffer of 66 quads, each two triangles with corners 0-1-2 and
	 * 0-2-3. Each vertex stores its batch slot times 3, its corner number and a corner of a
	 * startMin by startMax rectangle starting at (centerX, centerY), with the offsets taken from
	 * ImageSprite.
	 */
	private void buildMesh(AdaGL gl) {
		float centerX = ImageSprite.horizontalOffset(def.gradientKeys, def.startMin);
		float centerY = -ImageSprite.verticalOffset(def.gradientKeys, def.startMax);
		float ex1 = centerX + def.startMin;
		float ey1 = centerY - def.startMax;
		((Buffer) meshBuffer).clear();

		for (int i = 0; i < MAX_RENDERS_EACH_DRAW; i++) {
			float frame = 3 * i;

			meshBuffer.putFloat(frame); meshBuffer.putFloat(0); meshBuffer.putFloat(centerX); meshBuffer.putFloat(centerY);
			meshBuffer.putFloat(frame); meshBuffer.putFloat(1); meshBuffer.putFloat(centerX); meshBuffer.putFloat(ey1);
			meshBuffer.putFloat(frame); meshBuffer.putFloat(2); meshBuffer.putFloat(ex1); meshBuffer.putFloat(ey1);

			meshBuffer.putFloat(frame); meshBuffer.putFloat(0); meshBuffer.putFloat(centerX); meshBuffer.putFloat(centerY);
			meshBuffer.putFloat(frame); meshBuffer.putFloat(2); meshBuffer.putFloat(ex1); meshBuffer.putFloat(ey1);
			meshBuffer.putFloat(frame); meshBuffer.putFloat(3); meshBuffer.putFloat(ex1); meshBuffer.putFloat(centerY);
		}

		((Buffer) meshBuffer).flip();
		vertexBuffer = Toolkit.buildBuffer(gl, AdaGL.AGL_ARRAY_BUFFER, meshBuffer);
		if (AdaGL.UseVertexArray)
			createVao(gl);

		ShaderManager.getCurrent().resetState();
	}

	private void deleteGl(AdaGL gl) {
		int[] vboids = { vertexBuffer, vertexArray };
		// vboids[1] holds the vertex array and vboids[0] the buffer, hence the array offsets 1 and
		// 0.
		gl.deleteVertexArrays(1, vboids, 1);
		gl.deleteBuffers(1, vboids, 0);
		// Zero marks the mesh as unbuilt; particles and trail are dropped with it.
		vertexBuffer = 0;
		particles = null;
		trail = null;
	}

	/**
	 * Pops a free slot index. If none is left, it asks particleMemory to free 8 KB, since an
	 * emitter's dispose pushes its slots back onto the stack, and throws if the stack is still
	 * empty.
	 */
	private static Particle allocParticle() {
		if (freeCount < 1) {
			particleMemory.freeMemory(8 * 1024);
			if (freeCount < 1)
				throw new ShaderException("Particle item not enough");
		}

		int idx = freeIndices[--freeCount];
		return particlePool[idx];
	}

	/**
	 * Does nothing while the render context is inactive or in autoTest; otherwise trail emitters
	 * go to renderTrail and the rest to update.
	 */
	public void render(int currentPos, boolean needSpawn) {
		if (RenderContext.isActive() && !RenderContext.autoTest) {
			if (isParticleMode())
				update(currentPos, RenderContext.isInBillboard(), needSpawn);
			else
				renderTrail(currentPos);
		}
	}

	/**
	 * Simulates one frame: it picks active particles by their cyclic time, respawns finished ones
	 * for mode-1 and local emitters, writes vertex data and submits one effect draw. Mode-1
	 * emitters draw inside their own layer with a reset world matrix, and applyEmitterMotion
	 * places their particles in world space using tmpMatA.
	 */
	public void update(int currentPos, boolean inBillboard, boolean needSpawn) {
		ImageSprite material = ImageSprite.loadImage(def.textureName);
		if (material.isOutlineImage())
			return;

		Matrix4 oldMatrix = def.mode == 1 ? RenderContext.getModelViewMatrix() : RenderContext.getWorldMatrix();
		tmpMatA.fromMatrix(oldMatrix);
		tmpMatA.getScale(tmpVecA);

		// An axis scale below 1e-4 skips the frame.
		if (tmpVecA.x < 1.0E-4F || tmpVecA.y < 1.0E-4F || tmpVecA.z < 1.0E-4F)
			return;

		// Largest axis scale, used for the sizes and speeds of respawned particles.
		float emitterScale = Math.max(Math.max(tmpVecA.x, tmpVecA.y), tmpVecA.z);
		tmpMatB.loadIdentity();

		if (def.mode == 1) {
			// The delta counts only between updates at most 150 apart; a larger jump, or the first
			// update, restarts from the current origin with a zero delta.
			if (hasLastPos && Math.abs(lastFrameTime - currentPos) <= 150) {
				prevPosition.set(position);
				tmpMatA.transform(position.set(0, 0, 0));
				positionDelta.set(position).sub(prevPosition);
			} else {
				tmpMatA.transform(position.set(0, 0, 0));
				positionDelta.set(0, 0, 0);
				hasLastPos = true;
			}

			lastFrameTime = currentPos;
			// Cone emitters take the model-view rotation into tmpMatB, which is later copied into
			// transformMatrix for submit.
			if (def.emitterType == EMITTER_CONE) {
				tmpMatC.fromMatrix(RenderContext.getModelViewMatrix());
				tmpMatC.getRotation(tmpVecA);
				tmpMatB.setRotation(tmpVecA.x, tmpVecA.y, tmpVecA.z);
			}

			RenderContext.beginLayer();
			RenderContext.resetWorldMatrix();
		}

		int prevLayer = RenderContext.getLayer();
		// gravity 1 forces layer 2 for this draw, and the old layer is restored afterwards.
		boolean moveToLayer2 = def.gravity == 1 && prevLayer != 2;
		if (moveToLayer2)
			RenderContext.setLayer(2);

		boolean recycleRender = def.mode == 1 || def.isLocal;
		// Emission clock: currentPos is scaled by 0.01 and by 1/count + 0.001, so count 50 at
		// currentPos 1000 gives 10 * 0.021 = 0.21; trailNear then shifts it back.
		float particleStepInv = (1.0F / def.count) + 0.001F;
		float cumEmitTime = currentPos * 0.01F * particleStepInv;
		int activeCount = 0;
		if (activeBuf.length < particles.length * 2)
			activeBuf = new float[particles.length * 2];

		for (int i = 0; i < particles.length; i++) {
			float emitTime = cumEmitTime + -def.trailNear;
			Particle particle = particles[i];

			if (particle == null)
				break;

			if (emitTime < particle.startTime)
				continue;

			// Time inside the particle's current cycle; past its lifetime the particle is skipped
			// and, for recycling emitters, marked dead.
			float currentTime = (emitTime - particle.startTime) % particle.period;
			if (!(currentTime <= particle.lifetime)) {
				if (recycleRender)
					particle.alive = 0;

				continue;
			}

			boolean shouldRender = true;
			if (recycleRender) {
				// A particle respawns when its cycle has just started (within one step), when it
				// is marked dead, or at currentPos 0; without needSpawn it is hidden instead.
				if (currentTime <= particleStepInv || particle.alive == 0 || currentPos == 0) {
					if (needSpawn) {
						def.initParticle(particle);
						if (def.mode == 1)
							def.applyEmitterMotion(particle, emitterScale, prevPosition.set(positionDelta).mul(currentTime * def.count));

						particle.alive = 1;
					} else
						shouldRender = false;
				}
			}

			if (shouldRender) {
				activeBuf[activeCount++] = i;
				activeBuf[activeCount++] = currentTime;
			}
		}

		// Alpha of the current transform; below 0.01 nothing is drawn.
		float currentAlpha = RenderContext.currentTransform()[3];
		if (activeCount > 0 && currentAlpha > 0.01F) {
			// inBillboard is passed as the forward-pass flag.
			int offset = buildVertexData(activeCount, emitterScale, currentAlpha, inBillboard);
			if (transformMatrix != null)
				transformMatrix.fromMatrix(tmpMatB);

			RenderContext.drawEffect(this, material, offset, def.blendMode);
		}

		if (moveToLayer2)
			RenderContext.setLayer(prevLayer);

		if (def.mode == 1)
			RenderContext.endLayer();
	}

	/**
	 * Draws a trail: the int at offset is the element count, the limit is set to that many 8-float
	 * vertices, and the buffer is cleared afterwards. With shouldClean, post2Texture is bound in
	 * slot 5 and ambientColor[1] becomes 0.5.
	 */
	public void drawBatch(AdaGL gl, ByteBuffer vb, ImageSprite sprite, int offset, boolean shouldClean) {
		RenderItem extra = RenderItem.obtain();
		if (shouldClean)
			extra.textureIds[5] = RenderContext.post2Texture.getTextureId(gl);

		((Buffer) vb).position(offset);
		// For example, segCount 5 wrote 8 here, so the limit ends 256 bytes after the count.
		int elementCount = vb.getInt();
		((Buffer) vb).limit(vb.position() + elementCount * 8 * 4);
		extra.textureIds[0] = sprite.getTextureId(gl);
		extra.indexBuffer = vb;
		extra.indexCount = elementCount;
		extra.ambientColor[0] = 0.1F;
		extra.ambientColor[1] = shouldClean ? 0.5F : 0.0F;

		BaseShader shader = ShaderManager.getCurrent();
		gl.loadIdentity();
		shader.drawTrail(gl, extra);
		((Buffer) vb).clear();
	}

	/**
	 * Sends particle vertex floats to the shader, building the quad mesh first if vertexBuffer is
	 * 0; emitterType and positionMode travel in primitive and instanceCount.
	 */
	public void submit(AdaGL gl, FloatBuffer buffer, ImageSprite disposable, int subMesh, float offset) {
		if (vertexBuffer == 0)
			buildMesh(gl);

		RenderItem extra = RenderItem.obtain();
		extra.primitive = def.emitterType;
		extra.instanceCount = def.positionMode;
		extra.textureIds[0] = disposable.getTextureId(gl);
		extra.positionBuffer = vertexBuffer;
		extra.vertexArray = vertexArray;
		extra.offset = offset;
		extra.vertexBuffer = buffer;
		extra.subMeshIndex = subMesh;
		extra.transform = transformMatrix;

		ShaderManager.getCurrent().drawParticles(gl, extra);
	}

	/**
	 * Extends the trail and queues a draw once it has at least two segments, requesting blur only
	 * at quality above 0 with seedMode above 0; outline sprites and near-zero scale skip the
	 * frame, as in update.
	 */
	public void renderTrail(int currentPos) {
		ImageSprite sprite = ImageSprite.loadImage(def.textureName);
		if (sprite.isOutlineImage())
			return;

		RenderContext.getModelViewMatrix().getScale(tmpVecA);
		if (tmpVecA.x < 1.0E-4F || tmpVecA.y < 1.0E-4F || tmpVecA.z < 1.0E-4F)
			return;

		int vertOffset = trail.buildTrail(currentPos, def);
		if (vertOffset < 0)
			return;

		RenderContext.drawBlurredEffect(this, sprite, vertOffset, GsManager.getQualityIndex() > 0 && def.seedMode > 0);
	}

	/**
	 * Only trail emitters have a Trail, so this is false for them.
	 */
	public boolean isParticleMode() {
		return trail == null;
	}

	/**
	 * Returns slots up to the first null, releases the memory charges and queues GL deletion; the
	 * zero check makes a repeated call do nothing.
	 */
	@Override
	public void dispose() {
		if (memorySize == 0 && extraMemory == 0)
			return;

		if (particles != null) {
			for (int i = 0; i < particles.length; i++) {
				Particle p = particles[i];
				if (p == null)
					break;

				returnParticle(p);
			}
		}

		GsMMC.freeMemory(memorySize);
		VideoMemoryManager.releaseMemory(extraMemory);
		memorySize = 0;
		extraMemory = 0;
		synchronized (pendingRelease) {
			pendingRelease.append(this);
		}
	}

	@Override
	public boolean equals(Object realKey) {
		// Accepts either another emitter or a bare StateHasher, so cache lookups by key match
		// stored emitters.
		StateHasher key = (realKey instanceof ParticleEmitter) ? ((ParticleEmitter) realKey).key : (StateHasher) realKey;
		return this.key.equals(key);
	}

	@Override
	public int getMemory() {
		return memorySize;
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public boolean isDiscardable() {
		// True once the frame tick has moved past the last acquire.
		return lastUsedTick < GsManager.getFrameTick();
	}

	/**
	 * Ring buffer of trail segments: points holds each segment's start at an even index and its
	 * end at the next, and pointParams holds one entry per segment with its half vector in xyz and
	 * emit time in w. readIndex marks the oldest segment and writeIndex the next slot to write;
	 * capacity is the truncated lifeMean.
	 */
	private class Trail {
		public Vector3[] points;
		public Vector4[] pointParams;
		public float[] colorBase = new float[3];
		public float[] colorDelta = new float[3];
		public float[] colorCur = new float[3];
		public int segCount;
		public int writeIndex;
		public int readIndex;
		public float timeAcc;
		public Vector3 lastStart = new Vector3();
		public Vector3 lastEnd = new Vector3();
		public int lastFrame = 0;
		public float timeStep;

		public Trail(ParticleDef def) {
			// Added to timeAcc once per buildTrail call.
			timeStep = 1.0F / def.count + 1.0E-6F;
			int particleLife = (int) def.lifeMean;
			points = new Vector3[particleLife * 2];
			pointParams = new Vector4[particleLife];

			for (int i = 0; i < points.length; i++)
				points[i] = new Vector3();

			for (int i = 0; i < pointParams.length; i++)
				pointParams[i] = new Vector4();

			decodeColor(def.colorStart, colorBase);
			decodeColor(def.colorEnd, colorDelta);
			for (int i = 0; i < 3; i++)
				colorDelta[i] -= colorBase[i];
		}

		private void decodeColor(int hex, float[] rgb) {
			rgb[0] = ((hex & 0x00ff0000) >> 16) * colorScale;
			rgb[1] = ((hex & 0x0000ff00) >> 8) * colorScale;
			rgb[2] = ((hex & 0x000000ff) >> 0) * colorScale;
		}

		/**
		 * Appends a segment, dropping the oldest when full by advancing readIndex. With a speed
		 * curve it stores half the segment vector, so start (0,0,0) and end (0,2,0) give (0,1,0),
		 * which buildTrail uses to shrink both ends toward the midpoint.
		 */
		private void addSegment(Vector3 startPos, Vector3 endPos, float emitTime) {
			if (segCount < points.length / 2)
				segCount++;
			else {
				readIndex += 2;
				if (readIndex >= points.length)
					readIndex = 0;
			}

			if (def.speedCurve.length > 0) {
				tmpVecA.set(endPos).sub(startPos).normalize();
				tmpVecA.mul(endPos.distance(startPos) * 0.5F);
				pointParams[writeIndex >> 1].set(tmpVecA.x, tmpVecA.y, tmpVecA.z, emitTime);
			} else
				pointParams[writeIndex >> 1].w = emitTime;

			points[writeIndex++].set(startPos);
			points[writeIndex++].set(endPos);
			if (writeIndex >= points.length)
				writeIndex = 0;
		}

		/**
		 * Fills a sharp turn between the last and current segment directions with extra segments
		 * taken from the skeleton root matrix. A 50 degree turn with minRadius 10 makes 5 parts
		 * and adds 4 segments at fractions 0.8, 0.6, 0.4 and 0.2, each timestamped timeStep times
		 * its fraction before timeAcc. Only tmpVecB and tmpVecC change, so tmpPosA and tmpPosB
		 * stay valid for the caller.
		 */
		private void fillGap(ParticleDef def) {
			tmpVecB.set(tmpPosB).sub(tmpPosA).normalize();
			tmpVecC.set(lastEnd).sub(lastStart).normalize();
			float angle = (float) Math.toDegrees(Math.acos(tmpVecB.dot(tmpVecC)));
			float seg = def.minRadius;

			// Turns smaller than 1.5 times minRadius degrees add nothing.
			if (angle < 1.5F * seg)
				return;

			int segCount = (int) Math.ceil(angle / seg);
			for (int i = 1; i < segCount; i++) {
				float emitTime = 1 - i * (1 / (float) segCount);
				Matrix4 matrix = Skeleton.current.computeRootMatrix(emitTime);
				matrix.transform(tmpVecC.set(0, def.maxRadius, 0));
				matrix.transform(tmpVecB.set(0, 0, 0));
				addSegment(tmpVecB, tmpVecC, timeAcc - timeStep * emitTime);
			}
		}

		/**
		 * Records this frame's base and tip, and adds a segment when either end moved more than
		 * spawnDensity times the matrix scale. It then expires segments older than durationMean
		 * and writes two 8-float vertices per segment, newest first, into the shared byte buffer.
		 * Returns the start position, or -1 with fewer than two segments.
		 */
		public int buildTrail(int currentPos, ParticleDef def) {
			Matrix4 matrix = RenderContext.getModelViewMatrix();
			matrix.transform(tmpPosB.set(0, def.maxRadius, 0));
			matrix.transform(tmpPosA.set(0, 0, 0));

			timeAcc += timeStep;
			int currentFrameTick = GsManager.getFrameTick();
			// Length of the matrix Y column, so the distance thresholds follow the emitter's
			// scale.
			float matrixScale = (float) Math.sqrt(matrix.m01 * matrix.m01 + matrix.m11 * matrix.m11 + matrix.m21 * matrix.m21);
			float minScope = def.trailNear * matrixScale;
			float maxScope = def.spawnDensity * matrixScale;

			float offsetA = tmpPosA.distance(lastStart);
			float offsetB = tmpPosB.distance(lastEnd);
			int frameDiff = currentFrameTick - lastFrame;

			// An empty trail is seeded with last frame's pair if that frame was the previous one
			// and either end moved more than trailNear times the scale.
			if (segCount == 0) {
				if (frameDiff < 2 && (offsetA > minScope || offsetB > minScope))
					addSegment(lastStart, lastEnd, timeAcc - frameDiff);
			} else if (frameDiff > 5) {
				segCount = 0;
				writeIndex = readIndex = 0;
			}

			if (segCount > 0 && (offsetA > maxScope || offsetB > maxScope)) {
				if (Skeleton.current != null && GsManager.getQualityIndex() > 0)
					fillGap(def);

				addSegment(tmpPosA, tmpPosB, timeAcc);
			}

			lastStart.set(tmpPosA);
			lastEnd.set(tmpPosB);
			lastFrame = currentFrameTick;

			// Expires the oldest segments by their stored emit time.
			while (segCount > 0 && timeAcc - pointParams[readIndex >> 1].w > def.durationMean) {
				readIndex += 2;
				segCount--;
				if (readIndex >= points.length)
					readIndex = 0;
			}

			if (segCount < 2)
				return -1;

			ByteBuffer vb = RenderContext.getByteBuffer(points.length * 8 * 4);
			int startPos = vb.position();
			vb.putInt(segCount * 2 - 2);

			// Start vertices carry 10 (or 5 when seedMode is not 0) plus the scroll value in w,
			// and end vertices carry just the scroll value.
			float baseY = def.seedMode == 0 ? 10 : 5;
			float emitTime = segCount - 1;
			float value = 0;
			// With durationSpread, the scroll value follows currentPos and wraps, staying in (0,
			// 1] for positive inputs.
			if (def.durationSpread != 0)
				value = 1 - (currentPos * def.durationSpread * 0.01F % emitTime) / emitTime % 1;

			// The scroll value grows by 1/(segCount - 1) per segment.
			float uvZ = 1 / emitTime;
			int index = writeIndex;

			for (int i = 0; i < segCount; i++) {
				// Percentage along the trail, from 1 at the newest segment to 101 at the oldest,
				// where sampleCurve clamps to keys[100].
				float prevPos = 1 + 100 * i / emitTime;
				float alphaCoef = 1;
				if (def.colorCurve.length > 0)
					alphaCoef = sampleCurve(def.colorCurve, prevPos);

				float seedout = 0;
				if (def.speedCurve.length > 0)
					seedout = sampleCurve(def.speedCurve, prevPos);

				if (def.rotCurve.length > 0) {
					for (int j = 0; j < 3; j++)
						colorCur[j] = colorBase[j] + sampleCurve(def.rotCurve, prevPos) * colorDelta[j];
				} else {
					float animatePos = prevPos * 0.01F;
					for (int j = 0; j < 3; j++)
						colorCur[j] = colorBase[j] + colorDelta[j] * animatePos;
				}

				// Walks backward from writeIndex, wrapping from 0 to the array end, so it visits
				// exactly the segCount live segments.
				if (index <= 0)
					index = points.length;

				Vector3 ep2 = points[--index];
				Vector3 ep1 = points[--index];
				Vector3 startPoint = ep1;
				Vector3 endPoint = ep2;

				// seedout 1 keeps the full segment; 0 moves both ends to its midpoint.
				if (def.speedCurve.length > 0) {
					Vector4 params = pointParams[index >> 1];
					tmpVecB.set(params.x, params.y, params.z).mul(1 - seedout);
					startPoint = tmpPosA.set(ep1).add(tmpVecB);
					endPoint = tmpPosB.set(ep2).sub(tmpVecB);
				}

				vb.putFloat(startPoint.x); vb.putFloat(startPoint.y); vb.putFloat(startPoint.z); vb.putFloat(baseY + value);
				vb.putFloat(colorCur[0]); vb.putFloat(colorCur[1]); vb.putFloat(colorCur[2]); vb.putFloat(alphaCoef);

				vb.putFloat(endPoint.x); vb.putFloat(endPoint.y); vb.putFloat(endPoint.z); vb.putFloat(0 + value);
				vb.putFloat(colorCur[0]); vb.putFloat(colorCur[1]); vb.putFloat(colorCur[2]); vb.putFloat(alphaCoef);

				value += uvZ;
			}

			return startPos;
		}
	}

	/**
	 * Pool slot whose index never changes; initParticle and applyEmitterMotion rewrite the other
	 * fields whenever the slot is reused. alive is 1 after a respawn and 0 when marked dead.
	 */
	private static class Particle {
		public int index;
		public float randomSeed;
		public float startX;
		public float startY;
		public float startZ;
		public float posX;
		public float posY;
		public float posZ;
		public float dirX;
		public float dirY;
		public float dirZ;
		public float speed;
		public float velX;
		public float velY;
		public float velZ;
		public float period;
		public float startTime;
		public float lifetime;
		public float alive;
		public float offsetX;
		public float offsetY;
		public float offsetZ;
		public float scale;
		public float rotation;

		public Particle(int idx) {
			index = idx;
		}
	}

	/**
	 * Effect definition read from a ".pe" resource in a fixed field order and cached in
	 * defineMemory under defKey; it also draws random start positions, directions and per-particle
	 * values for new particles.
	 */
	private static class ParticleDef implements MemoryC {
		public int count;
		public int emitterType;
		public int shape;
		public float maxRadius;
		public float minRadius;
		public float lifeMean;
		public float lifeSpread;
		public boolean isLocal;
		public boolean freezeSpeed;
		public float trailNear;
		public float spawnDensity;
		public float emitInterval;
		public float durationMean;
		public float durationSpread;
		public float spreadX;
		public float spreadY;
		public int gravity;
		public int blendMode;
		public int mode;
		public int positionMode;
		public String textureName;
		public int atlasIndex;
		public int seedMode;
		public int flags;
		public int frameCount;
		public int frameCols;
		public float[] uvRect;
		public int gradientKeys;
		public float startMin;
		public float startMax;
		public float[] sizeCurve;
		public float sizeMin;
		public float sizeMax;
		public float sizeDelta;
		public float sizeJitter;
		public float[] alphaCurve;
		public float alphaMin;
		public float alphaMax;
		public float[] speedCurve;
		public float speedMin;
		public float speedMax;
		public float[] colorCurve;
		public float colorMin;
		public float colorRange;
		public float[] rotCurve;
		public int colorStart;
		public int colorEnd;
		public float renderMode;
		public float accel;
		public float velocity;
		public float alignX;
		public float alignY;
		public float alignZ;
		private int lastTick;
		private int memorySize;
		private int defKey;

		public ParticleDef(int key) {
			try {
				String scriptPath = Toolkit.transName(key, ".pe");
				DataInputStream buffer = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(scriptPath)));
				int memoryStart = buffer.available();
				count = buffer.readInt();
				emitterType = buffer.readInt();
				shape = buffer.readInt();
				maxRadius = buffer.readFloat();
				minRadius = buffer.readFloat();
				lifeMean = buffer.readFloat();
				lifeSpread = buffer.readFloat();
				isLocal = buffer.readBoolean();
				freezeSpeed = buffer.readBoolean();
				trailNear = buffer.readFloat();
				spawnDensity = buffer.readFloat();
				emitInterval = buffer.readFloat();
				durationMean = buffer.readFloat();
				durationSpread = buffer.readFloat();
				spreadX = buffer.readFloat();
				spreadY = buffer.readFloat();
				gravity = buffer.readInt();
				blendMode = buffer.readInt();
				mode = buffer.readInt();
				positionMode = buffer.readInt();
				textureName = buffer.readUTF();
				atlasIndex = buffer.readInt();
				seedMode = buffer.readInt();
				flags = buffer.readInt();
				frameCount = buffer.readInt();
				frameCols = buffer.readInt();

				// The frame rect is reduced to one animation cell: width divided by frameCols and
				// height by the row count, so a 0.5-high rect with frameCount 6 and frameCols 4
				// has ceil(1.5) = 2 rows and becomes 0.25.
				uvRect = new float[6];
				ImageSprite.loadImage(textureName).getFrameRect(atlasIndex, uvRect);
				uvRect[2] -= uvRect[0];
				uvRect[3] -= uvRect[1];
				uvRect[2] /= frameCols;
				uvRect[3] = (float) (uvRect[3] / Math.ceil((float) frameCount / frameCols));

				gradientKeys = buffer.readInt();
				startMin = buffer.readFloat();
				startMax = buffer.readFloat();

				// Each curve is a short count followed by that many floats; a count of 0 turns the
				// curve off for sampling.
				sizeCurve = new float[buffer.readShort()];
				for (int i = 0; i < sizeCurve.length; i++)
					sizeCurve[i] = buffer.readFloat();

				sizeMin = buffer.readFloat();
				sizeMax = buffer.readFloat();
				sizeDelta = buffer.readFloat();
				sizeJitter = buffer.readFloat();

				alphaCurve = new float[buffer.readShort()];
				for (int i = 0; i < alphaCurve.length; i++)
					alphaCurve[i] = buffer.readFloat();

				alphaMin = buffer.readFloat();
				alphaMax = buffer.readFloat();

				speedCurve = new float[buffer.readShort()];
				for (int i = 0; i < speedCurve.length; i++)
					speedCurve[i] = buffer.readFloat();

				speedMin = buffer.readFloat();
				speedMax = buffer.readFloat();

				colorCurve = new float[buffer.readShort()];
				for (int i = 0; i < colorCurve.length; i++)
					colorCurve[i] = buffer.readFloat();

				colorMin = buffer.readFloat();
				colorRange = buffer.readFloat();

				rotCurve = new float[buffer.readShort()];
				for (int i = 0; i < rotCurve.length; i++)
					rotCurve[i] = buffer.readFloat();

				colorStart = buffer.readInt();
				colorEnd = buffer.readInt();

				renderMode = buffer.readInt();
				accel = buffer.readFloat();
				velocity = buffer.readFloat();
				alignX = buffer.readInt();
				alignY = buffer.readInt();
				alignZ = buffer.readInt();

				// The charge equals the bytes consumed from the stream.
				memorySize = memoryStart - buffer.available();

				defKey = key;
				buffer.close();
				GsMMC.applyMemory(memorySize);
			} catch (Exception ex) {
				ex.printStackTrace(System.out);
				// Any read failure becomes a ShaderException naming the key.
				throw new ShaderException("Don't load particle " + key);
			}
		}

		/**
		 * Tilts the direction from +Y by a uniform angle in [-spreadX, spreadX) degrees;
		 * circle-type emitters also tilt it into Z by up to spreadY. The start position is the
		 * origin.
		 */
		private void setConeDirection() {
			double angleRot = (float) Math.toRadians((random.nextFloat() * spreadX * 2) - spreadX);
			float sin = (float) Math.sin(angleRot);
			float cos = (float) Math.cos(angleRot);

			if (emitterType == EMITTER_CIRCLE) {
				float angleXz = (float) Math.toRadians((random.nextFloat() * spreadY * 2) - spreadY);
				tmpDir.set(sin * (float) Math.cos(angleXz), cos, (float) Math.sin(angleXz));
			} else
				tmpDir.set(sin, cos, 0);

			tmpDir.normalize();
			tmpPos.set(0, 0, 0);
		}

		/**
		 * Start point at a uniform angle with a radius uniform between minRadius and maxRadius, in
		 * the XZ plane for circle-type emitters and XY otherwise; the direction is +Y.
		 */
		private void setCircleDirection() {
			float radians = (float) Math.toRadians(random.nextFloat() * 360);
			float radius = minRadius + random.nextFloat() * (maxRadius - minRadius);
			float circleX = (float) Math.cos((double) radians) * radius;
			float circleY = (float) Math.sin((double) radians) * radius;
			tmpDir.set(0, 1, 0);
			tmpDir.normalize();

			if (emitterType == EMITTER_CIRCLE)
				tmpPos.set(circleX, 0, circleY);
			else
				tmpPos.set(circleX, circleY, 0);
		}

		/**
		 * Start point uniform in a rectangle of half-size maxRadius by minRadius, in the same
		 * plane choice as setCircleDirection; the direction is +Y.
		 */
		private void setRectDirection() {
			float rectX = -maxRadius + random.nextFloat() * maxRadius * 2;
			float rectY = -minRadius + random.nextFloat() * minRadius * 2;
			tmpDir.set(0, 1, 0);
			tmpDir.normalize();

			if (emitterType == EMITTER_CIRCLE)
				tmpPos.set(rectX, 0, rectY);
			else
				tmpPos.set(rectX, rectY, 0);
		}

		/**
		 * Each random value is uniform in a centre plus or minus a spread, so speedMin 5 and
		 * speedMax 1 give offsetZ in [4, 6). Shape values other than 0 to 2 keep tmpDir and tmpPos
		 * from the previous call.
		 */
		public void initParticle(Particle p) {
			float offsetX = positionMode == 0 ? sizeDelta - sizeJitter + random.nextFloat() * 2 * sizeJitter : 0;
			float offsetY = positionMode == 0 ? alphaMin - alphaMax + random.nextFloat() * 2 * alphaMax : 0;
			float offsetZ = speedMin - speedMax + random.nextFloat() * 2 * speedMax;
			float offsetR = colorMin - colorRange + random.nextFloat() * 2 * colorRange;

			switch (shape) {
				case 0:
					setConeDirection();
					break;
				case 1:
					setCircleDirection();
					break;
				case 2:
					setRectDirection();
					break;
			}

			float scale = sizeMin - sizeMax + sizeMax * 2 * random.nextFloat();
			tmpVecA.set(tmpDir);
			// In mode 0 the velocity is direction times scale; mode 1 keeps the unit direction
			// until applyEmitterMotion scales it.
			if (mode == 0)
				tmpVecA.mul(scale);

			// seedMode 1 picks a random start frame.
			p.randomSeed = seedMode == 1 ? Toolkit.getRandomInt(frameCount) : 0;
			p.startX = tmpPos.x;
			p.startY = tmpPos.y;
			p.startZ = tmpPos.z;
			p.posX = tmpPos.x;
			p.posY = tmpPos.y;
			p.posZ = tmpPos.z;
			p.dirX = tmpDir.x;
			p.dirY = tmpDir.y;
			p.dirZ = tmpDir.z;
			p.velX = tmpVecA.x;
			p.velY = tmpVecA.y;
			p.velZ = tmpVecA.z;
			p.speed = scale;
			p.offsetX = offsetX;
			p.offsetY = offsetY;
			p.offsetZ = offsetZ;
			p.scale = 1;
			p.rotation = offsetR;
		}

		/**
		 * Moves a respawned particle into world space. The start point goes through tmpMatA, which
		 * update loaded with the emitter matrix, and is then shifted back by offset. The direction
		 * is turned by the fixed rotations in renderMode 1, or by tmpMatA otherwise, then
		 * normalised and scaled by speed times emitterScale.
		 */
		public void applyEmitterMotion(Particle p, float emitterScale, Vector3 offset) {
			tmpPos.set(p.startX, p.startY, p.startZ);
			tmpVecA.set(p.dirX, p.dirY, p.dirZ);
			tmpMatA.transform(tmpPos);

			if (renderMode == 1) {
				if (alignX != 0)
					rotZMatrix.mul(tmpVecA);

				if (alignZ != 0)
					rotXMatrix.mul(tmpVecA);
			} else
				tmpMatA.mul(tmpVecA);

			tmpVecA.normalize();
			tmpPos.sub(offset);
			float size = p.speed * emitterScale;
			tmpVecA.mul(size);

			p.posX = tmpPos.x;
			p.posY = tmpPos.y;
			p.posZ = tmpPos.z;
			p.velX = tmpVecA.x;
			p.velY = tmpVecA.y;
			p.velZ = tmpVecA.z;
			p.scale = emitterScale;
		}

		@Override
		public void dispose() {
			GsMMC.freeMemory(memorySize);
			memorySize = 0;
		}

		@Override
		public boolean equals(Object obj) {
			// Accepts another definition or a NumObj lookup key such as keyHolder.
			int hash = obj instanceof ParticleDef ? ((ParticleDef) obj).defKey : ((NumObj) obj).value;
			return defKey == hash;
		}

		@Override
		public int getMemory() {
			return memorySize;
		}

		@Override
		public int hashCode() {
			return defKey;
		}

		@Override
		public boolean isDiscardable() {
			// True once the frame tick has moved past the last getDefinition.
			return lastTick < GsManager.getFrameTick();
		}
	}
}
