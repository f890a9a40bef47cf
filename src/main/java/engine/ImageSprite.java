package engine;

import adapter.AdaGL;
import adapter.AdaIO;

import common.MemoryG;
import common.Toolkit;
import common.Renderable2;
import common.RenderItem;

import core.ObjQueue;

import shader.BaseShader;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;

/**
 * Texture sprite with frame data for sprite sheet animation.
 * Stores frame rectangles, frame sequences and compressed texture data.
 * Supports both full textures and outline-only (frame-based) images.
 */
public final class ImageSprite implements MemoryG, Renderable2 {

	// Queue of preloaded images waiting to be registered
	private static ObjQueue reloadQueue = new ObjQueue();
	// Texture compression: [type (0 ETC2, 1 ASTC), format with alpha, format without alpha]
	private static int[] compressionFormats = new int[3];
	// Shared buffer for vertex data (16 KB)
	private static ByteBuffer nativeBuffer = Toolkit.getNativeBuffer(16384);
	// Reusable read buffer for pixel upload
	private static byte[] readBuffer = new byte[16384];
	// Temp array for GL ID batch calls
	private static int[] glIds = new int[2];

	// OpenGL handles
	private int textureId, vertexBufferId, vertexArrayId;
	// Render loop tick when last used (for LRU eviction)
	private int lastUseTick;

	// Format flags
	private boolean compressed, mipmap, clampEdges, hasAlpha;

	// Heap memory reported to GsMMC (bytes)
	private int estimatedBytes;

	// Frame rectangles: [u0, v0, u1, v1, width, height] per frame ([x, y, width, height] for outline images)
	private float[] vertices;
	// Sequence entries: 6 floats each, [0] is the start offset into frames and [5] the part count
	private float[] texCoords;
	// Sequence parts: [frameId, offsetX, offsetY, scaleX, scaleY, rotation, alpha] per part
	private float[] frames;

	// Video memory size reported through getMemory (bytes)
	private int memoryBytes;
	// Pixel dimensions
	private int width, height;
	// Byte offset to pixel data in resource stream
	private int dataOffset;
	// Resource filename
	private String resourceName;
	// Whether this is an outline-only texture (no pixel data)
	private boolean isOutline;

	/**
	 * Loads a full texture sprite from resource file.
	 * @param id resource filename
	 */
	private ImageSprite(String id) {
		try {
			// Relies on available() reporting the whole resource length here. dataOffset is later
			// that total minus what remains: 10000 - 9000 gives 1000 bytes of header and frame
			// data.
			DataInputStream dis = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(id)));
			Toolkit.logResource(id);

			// Total resource size for offset calculation
			int size = dis.available();
			// Skip 17 header bytes
			dis.skipBytes(17);
			// Four flag bytes follow the 17 skipped header bytes, in this order. Reordering them
			// shifts every later field.
			compressed = dis.readBoolean();
			mipmap = dis.readBoolean();
			clampEdges = dis.readBoolean();
			hasAlpha = dis.readBoolean();

			// Read frame rectangle count
			int vc = dis.readShort();
			// Read sequence count
			int tc = dis.readShort();
			// Read sequence part count
			int fc = dis.readShort();
			// 6 floats per frame rectangle
			int v = vc * 6;
			// 6 floats per sequence entry
			int t = tc * 6;
			// 7 floats per sequence part (id, x, y, sx, sy, r, a)
			int f = fc * 7;
			// Accumulate array sizes in bytes for memory tracking
			estimatedBytes += v * 4 + t * 4 + f * 4;
			// Counts are signed 16-bit values. With 10 frames, 2 sequences and 5 parts there are
			// 60 + 12 + 35 floats, so estimatedBytes is 428.
			vertices = new float[v];
			for (int i = 0; i < vc; i++) {
				vertices[i * 6 + 0] = dis.readFloat();
				vertices[i * 6 + 1] = dis.readFloat();
				vertices[i * 6 + 2] = dis.readFloat();
				vertices[i * 6 + 3] = dis.readFloat();
				vertices[i * 6 + 4] = dis.readFloat();
				vertices[i * 6 + 5] = dis.readFloat();
			}
			// Read sequence data
			texCoords = new float[t];
			for (int i = 0; i < tc; i++) {
				texCoords[i * 6 + 0] = dis.readFloat();
				texCoords[i * 6 + 1] = dis.readFloat();
				texCoords[i * 6 + 2] = dis.readFloat();
				texCoords[i * 6 + 3] = dis.readFloat();
				texCoords[i * 6 + 4] = dis.readFloat();
				texCoords[i * 6 + 5] = dis.readFloat();
			}
			frames = new float[f];
			for (int i = 0; i < fc; i++) {
				frames[i * 7 + 0] = dis.readFloat();
				frames[i * 7 + 1] = dis.readFloat();
				frames[i * 7 + 2] = dis.readFloat();
				frames[i * 7 + 3] = dis.readFloat();
				frames[i * 7 + 4] = dis.readFloat();
				frames[i * 7 + 5] = dis.readFloat();
				frames[i * 7 + 6] = dis.readFloat();
			}
			// 48 bytes per frame
			memoryBytes += vertices.length / 6 * 4 * 4 * 3;
			// Read texture dimensions
			width = dis.readInt();
			height = dis.readInt();
			// Pixel data size for memory tracking
			int imageBytes = !compressed ? width * height * (hasAlpha ? 4 : 3) : computeMemorySize();
			// A 256x256 uncompressed image with alpha counts 262144 bytes, on top of 48 bytes per
			// frame (10 frames give 480). The compressed size comes from computeMemorySize, so
			// setCompressionFormat must already have run.
			memoryBytes += imageBytes;
			// Calculate byte offset to pixel data
			dataOffset = size - dis.available();
			dis.close();
			// resourceName is set only after every read succeeded. Any failure surfaces as
			// ShaderException.
			resourceName = id;
		} catch (Exception exp) {
			exp.printStackTrace(System.out);
			throw new ShaderException("Don't load image " + id);
		}
	}

	/**
	 * Loads an outline-only texture (no GPU texture, just geometry + frame data).
	 * @param id resource filename
	 * @param outline true to load outline variant
	 */
	private ImageSprite(String id, boolean outline) {
		try {
			DataInputStream dis = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(id)));
			// Compressed
			compressed = dis.readBoolean();
			// HasAlpha
			hasAlpha = dis.readBoolean();
			// X, Y, W, H per frame
			int dv = dis.readShort() * 4;
			// 2 values per sequence entry
			int dt = dis.readShort() * 2;
			// Outline files store each frame as four shorts [x, y, width, height] and each
			// sequence entry as two shorts. No part data is read, so frames stays null.
			vertices = new float[dv];
			for (int i = 0; i < dv; i++) {
				vertices[i] = dis.readShort();
			}
			texCoords = new float[dt];
			for (int i = 0; i < dt; i++) {
				texCoords[i] = dis.readShort();
			}
			width = dis.readShort();
			height = dis.readShort();
			// Both memory figures come from the file because there is no pixel data to measure.
			estimatedBytes = dis.readInt();
			memoryBytes = dis.readInt();
			isOutline = true;
			dis.close();
			Toolkit.loadResource(id);
			resourceName = id;
		} catch (Exception exp) {
			exp.printStackTrace(System.out);
			throw new ShaderException("Don't load image outline " + id);
		}
	}

	/**
	 * Calculates horizontal alignment offset for sprite.
	 * @param anchor anchor position
	 * @param spriteWidth sprite width
	 * @return horizontal offset
	 */
	public static float horizontalOffset(int anchor, float spriteWidth) {
		// Anchors 1, 8 and 5 center horizontally and 2, 3 and 4 align the right edge. Any other
		// value keeps the left edge. Width 64 with anchor 1 gives -32.
		if (anchor == 1 || anchor == 8 || anchor == 5)
			return -spriteWidth / 2;
		if (anchor == 2 || anchor == 3 || anchor == 4)
			return -spriteWidth;
		return 0;
	}

	/**
	 * Creates an OpenGL VAO for the vertex buffer.
	 * @param buffer vertex buffer ID
	 * @return vertex array ID
	 */
	private int createVertexArray(AdaGL gl, int buffer) {
		// glIds is shared scratch, so the new id must be returned before another gen call reuses
		// it. Attribute 0 takes 4 tightly packed floats from offset 0, matching the [x, y, u, v]
		// layout from buildVertexBuffer.
		gl.genVertexArrays(1, glIds, 0);
		gl.bindVertexArray(glIds[0]);
		gl.bindBuffer(AdaGL.AGL_ARRAY_BUFFER, buffer); // GL_ARRAY_BUFFER
		gl.enableVertexAttribArray(0);
		gl.vertexAttribPointer(0, 4, AdaGL.AGL_FLOAT, false, 0, 0); // GL_FLOAT
		// Unbinding keeps later attribute setup from altering this VAO.
		gl.bindVertexArray(0);
		return glIds[0];
	}

	/**
	 * Load image from cache or create new instance.
	 * @param id resource filename
	 * @return loaded image
	 */
	public static ImageSprite loadImage(String id) {
		// A hit is promoted to the LRU front. A miss builds the full variant when the resource
		// exists and the outline variant otherwise.
		ImageSprite tex = (ImageSprite) VideoMemoryManager.getCached(id);
		if (tex == null) {
			if (AdaIO.resourceIsExist(id, false)) {
				tex = new ImageSprite(id);

			} else {
				tex = new ImageSprite(id, true);
			}
			// register reserves memoryBytes against the video budget and can throw before the heap
			// bytes are applied.
			VideoMemoryManager.register(tex);
			GsMMC.applyMemory(tex.estimatedBytes);
		}
		// Stamping the current tick keeps isDiscardable false until the tick advances.
		tex.lastUseTick = GsManager.getFrameTick();
		return tex;
	}

	/**
	 * Calculates vertical alignment offset for sprite.
	 * @param anchor anchor position
	 * @param spriteHeight sprite height
	 * @return vertical offset
	 */
	public static float verticalOffset(int anchor, float spriteHeight) {
		// Anchors 7, 8 and 3 center vertically and 6, 5 and 4 align the bottom edge. Height 40
		// with anchor 6 gives -40.
		if (anchor == 7 || anchor == 8 || anchor == 3)
			return -spriteHeight / 2;
		if (anchor == 6 || anchor == 5 || anchor == 4)
			return -spriteHeight;
		return 0;
	}

	/** Clears pending reload queue. */
	public static void clearPending() {
		synchronized (reloadQueue) {
			// Queued images were never registered, so dropping them releases no tracked memory.
			reloadQueue.clear();
		}
	}

	/**
	 * Unload image from cache by resource ID.
	 * @param id resource filename
	 */
	public static void unloadImage(String id) {
		VideoMemoryManager.discard(id);
	}

	private int createTexture(AdaGL gl) {
		int xy = clampEdges ? AdaGL.AGL_CLAMP_TO_EDGE : AdaGL.AGL_REPEAT;
		// The previous binding returned by bindTexture is restored at the end, so callers keep
		// their bound texture.
		gl.genTextures(1, glIds, 0);
		int currentTex = gl.bindTexture(AdaGL.AGL_TEXTURE_2D, glIds[0]);
		gl.texParameterf(AdaGL.AGL_TEXTURE_2D, AdaGL.AGL_TEXTURE_MIN_FILTER, AdaGL.AGL_LINEAR);
		gl.texParameterf(AdaGL.AGL_TEXTURE_2D, AdaGL.AGL_TEXTURE_MAG_FILTER, AdaGL.AGL_LINEAR);
		gl.texParameterf(AdaGL.AGL_TEXTURE_2D, AdaGL.AGL_TEXTURE_WRAP_S, xy);
		gl.texParameterf(AdaGL.AGL_TEXTURE_2D, AdaGL.AGL_TEXTURE_WRAP_T, xy);
		if (compressed) {
			// Index 1 holds the format with alpha and index 2 the one without. The byte count must
			// match what loadPixelData put into sharedBuffer.
			int fi = compressionFormats[hasAlpha ? 1 : 2];
			gl.compressedTexImage2D(AdaGL.AGL_TEXTURE_2D, 0, fi, width, height, 0, computeMemorySize(), VideoMemoryManager.sharedBuffer);
		} else {
			int fi = hasAlpha ? AdaGL.AGL_RGBA : AdaGL.AGL_RGB;
			gl.texImage2D(AdaGL.AGL_TEXTURE_2D, 0, fi, width, height, 0, fi, AdaGL.AGL_UNSIGNED_BYTE, VideoMemoryManager.sharedBuffer);
		}
		if (mipmap)
			gl.generateMipmap(AdaGL.AGL_TEXTURE_2D);
		gl.bindTexture(AdaGL.AGL_TEXTURE_2D, currentTex);
		return glIds[0];
	}

	/** Registers all preloaded images in the cache. */
	public static void reloadPending() {
		synchronized (reloadQueue) {
			while (reloadQueue.size() > 0) {
				ImageSprite image = (ImageSprite) reloadQueue.removeFirst();
				// Discarding any cached instance of the same name first keeps its memory from
				// being counted twice.
				VideoMemoryManager.discard(image.resourceName);
				VideoMemoryManager.register(image);
				GsMMC.applyMemory(image.estimatedBytes);
				image.lastUseTick = GsManager.getFrameTick();
			}
		}
	}

	/**
	 * Set texture compression format.
	 * @param ext "astc" for ASTC, otherwise ETC2
	 */
	public static void setCompressionFormat(String ext) {
		// Must run before compressed images are constructed, since their size is computed from
		// compressionFormats[0] at load time. Until then index 0 is 0, the first branch of
		// computeMemorySize.
		if (ext.equals("astc")) {
			compressionFormats[1] = 0x93B0;
			compressionFormats[2] = 0x93B2;
			compressionFormats[0] = 1;
		} else {
			compressionFormats[1] = 0x9278;
			compressionFormats[2] = 0x9274;
			compressionFormats[0] = 0;
		}
	}

	/** Loads pixel data and uploads the texture to the GPU. */
	private void prepareTexture(AdaGL gl) {
		// loadPixelData fills the shared upload buffer that createTexture reads, so this order
		// must hold.
		RenderContext.requestFlush();
		loadPixelData();
		textureId = createTexture(gl);
	}

	/**
	 * Preload image asynchronously.
	 * @param id resource filename
	 */
	public static void preload(String id) {
		// Only header and frame data are read here. Registration and memory accounting wait for
		// reloadPending.
		ImageSprite tex = new ImageSprite(id);
		synchronized (reloadQueue) {
			reloadQueue.appendLast(tex);
		}
	}

	/**
	 * Builds vertex buffer from the frame rectangles.
	 * Each frame becomes four vertices of [x, y, u, v].
	 */
	private void buildVertexBuffer(AdaGL gl) {
		// Nothing to build once dispose(gl) has cleared the arrays.
		if (vertices == null || texCoords == null)
			return;

		ByteBuffer bf = nativeBuffer;
		((Buffer) bf).clear();
		// Each rect [u0, v0, u1, v1, w, h] yields corners (0,0), (0,h), (w,h), (w,0), each written
		// as [x, y, u, v]. That is 16 floats or 64 bytes per frame, so the 16 KB buffer holds at
		// most 256 frames.
		for (int i = 0; i < vertices.length;) {
			// Four corners of the frame quad
			float px = vertices[i++];
			float py = vertices[i++];
			float pz = vertices[i++];
			float tx = vertices[i++];
			float ty = vertices[i++];
			float tz = vertices[i++];
			bf.putFloat(0);
			bf.putFloat(0);
			bf.putFloat(px);
			bf.putFloat(py);
			bf.putFloat(0);
			bf.putFloat(tz);

			bf.putFloat(px);
			bf.putFloat(tx);
			bf.putFloat(ty);
			bf.putFloat(tz);
			bf.putFloat(pz);
			bf.putFloat(tx);
			bf.putFloat(ty);
			bf.putFloat(0);
			bf.putFloat(pz);
			bf.putFloat(py);
		}
		((Buffer) bf).flip();
		vertexBufferId = Toolkit.buildBuffer(gl, AdaGL.AGL_ARRAY_BUFFER, bf); // GL_ARRAY_BUFFER
		if (AdaGL.UseVertexArray) {
			vertexArrayId = createVertexArray(gl, vertexBufferId);
		}
		ShaderManager.getCurrent().resetState();
	}

	/** Calculates compressed texture memory size. */
	private int computeMemorySize() {
		switch (compressionFormats[0]) {
		case 0: // ETC2
			// ETC2 costs 1 byte per pixel with alpha and half a byte without. A 256x256 image
			// gives 65536 or 32768 bytes.
			return width * height / (hasAlpha ? 1 : 2);
		case 1: // ASTC, 16 bytes per block
			// ASTC blocks are 4x4 with alpha and 5x5 without, rounded up per axis. A 100x100 image
			// gives 25*25*16 = 10000 or 20*20*16 = 6400 bytes.
			float bw = hasAlpha ? 4 : 5;
			return (int) Math.ceil(width / bw) * (int) Math.ceil(height / bw) * 16;
		default:
			return -1;
		}
	}

	/** Loads compressed pixel data from resource stream. */
	private void loadPixelData() {
		try {
			DataInputStream dis = new DataInputStream(AdaIO.getResourceContent(resourceName));
			// Skip ahead to pixel data
			dis.skipBytes(dataOffset);
			((Buffer) VideoMemoryManager.sharedBuffer).clear();
			// Data length
			int totalBytes = dis.readInt();
			// Each read is capped at the bytes still expected, and the loop also stops at end of
			// stream.
			int chunkSize = Math.min(readBuffer.length, totalBytes);
			// Decompress GZIP pixel data
			GZIPInputStream gis = new GZIPInputStream(dis);
			for (int bytesRead; (bytesRead = gis.read(readBuffer, 0, chunkSize)) > 0;) {
				VideoMemoryManager.sharedBuffer.put(readBuffer, 0, bytesRead);
				totalBytes -= bytesRead;
				chunkSize = Math.min(readBuffer.length, totalBytes);
				if (totalBytes < 1)
					break;
			}
			gis.close();
			((Buffer) VideoMemoryManager.sharedBuffer).flip();
		} catch (Exception exp) {
			exp.printStackTrace(System.out);
			throw new ShaderException("Don't load image " + resourceName);
		}
	}

	/**
	 * Draw sprite at the given offset.
	 * @param id frame index
	 * @param x horizontal offset
	 * @param y vertical offset
	 */
	public void drawAt(int id, float x, float y) {
		// Whether offset translation is needed
		boolean offset = x != 0 || y != 0;
		// Layer begin and end always pair, so a zero offset skips both.
		if (offset) {
            RenderContext.beginLayer();
            RenderContext.translateLayer(x, y, 0);
        }
		RenderContext.drawTextureRegion(this, id);
		if (offset) {
            RenderContext.endLayer();
        }
	}

	/**
	 * Get frame rectangle.
	 * @param frame frame index
	 * @param r output array [u0, v0, u1, v1, width, height]
	 */
	public void getFrameRect(int frame, float[] r) {
		if (!isOutline) {
			// Full texture frame
			int base = frame * 6;
			for (int i = 0; i < 6; i++) {
				r[i] = vertices[base + i];
			}
		} else {
			// Outline frame
			int base = frame * 4;
			float x = vertices[base + 0];
			float y = vertices[base + 1];
			float w = vertices[base + 2];
			float h = vertices[base + 3];
			// Pixel rects become normalized coordinates. x=32 and w=16 on a 128-wide texture give
			// 0.25 and 0.375.
			r[0] = x / width;
			r[1] = y / height;
			r[2] = (x + w) / width;
			r[3] = (y + h) / height;
			r[4] = w;
			r[5] = h;
		}
	}

	@Override
	public void render(AdaGL gl) {
		// Full images upload their texture and vertex buffer on first render. Outline images never
		// do.
		if (!isOutline && textureId == 0) {
			prepareTexture(gl);
			buildVertexBuffer(gl);
		}
	}

	/**
	 * Draw a frame sequence.
	 * @param index frame sequence index
	 * @param scale scale factor
	 */
	public void drawFrames(AdaGL gl, int index, float scale) {
		// dispose() zeroes both counts, which turns drawing into a no-op.
		if (estimatedBytes == 0 || memoryBytes == 0)
			return;
		// Texture data has been released
		int offset = index * 6;
		if (offset < 0 || offset >= texCoords.length)
			throw new ShaderException("Image index error " + resourceName + ":" + index);
		// Entry [0] is a float index into frames and [5] the part count. Start 14 with 3 parts
		// visits 14, 21 and 28.
		int start = (int) texCoords[offset + 0];
		int end = (int) (start + texCoords[offset + 5] * 7);
		for (int i = start; i < end; i += 7) {
			int id = (int) frames[i + 0];
			int x = (int) frames[i + 1];
			int y = (int) frames[i + 2];
			float w = frames[i + 3];
			float h = frames[i + 4];
			float r = frames[i + 5];
			float a = frames[i + 6];
			// Get alpha before add matrix
			float alpha = gl.getColor()[3];
			if (a < 1)
				gl.setAlpha(alpha * a);
			gl.pushMatrix();
			if (x != 0 || y != 0) {
				gl.translate(x, y, 0);
			}
			if (r != 0)
				gl.rotate(r, 0, 0, 1);
			if (w != 1 || h != 1)
				gl.scale(w, h, 1);
			// A negative id names another sequence: -1 draws sequence 0.
			if (id < 0) {
				drawFrames(gl, -id - 1, scale);
			} else {
				drawFrame(gl, id, scale);
			}
			if (a < 1)
				gl.setAlpha(alpha);
			gl.popMatrix();
		}
	}

	@Override
	public boolean isClamped() {
		return clampEdges;
	}

	/**
	 * Get frame width.
	 * @param frame frame index
	 * @return frame width
	 */
	public float getFrameOffsetX(int frame) {
		if (!isOutline) {
			// Full texture frame
			return vertices[frame * 6 + 4];
		} else {
			// Outline frame
			return vertices[frame * 4 + 2];
		}
	}

	/**
	 * Get frame height.
	 * @param frame frame index
	 * @return frame height
	 */
	public float getFrameOffsetY(int frame) {
		if (!isOutline) {
			// Full texture frame
			return vertices[frame * 6 + 5];
		} else {
			// Outline frame
			return vertices[frame * 4 + 3];
		}
	}

	@Override
	public int getTextureId(AdaGL gl) {
		if (textureId == 0 && !isOutline)
			prepareTexture(gl);
		return textureId;
	}

	/**
	 * Draw single frame.
	 * @param index frame index
	 * @param scale scale factor
	 */
	public void drawFrame(AdaGL gl, int index, float scale) {
		if (estimatedBytes == 0 || memoryBytes == 0)
			return;
		// Texture data has been released
		int offset = index * 4;
		// Each frame owns 4 consecutive vertices, so offset is the index of its first vertex.
		if (index < 0 || index >= getFrameCount())
			throw new ShaderException("Image index error " + resourceName + ":" + index);
		if (ShaderManager.isReady()) {
			ShaderManager.getCurrent().drawRange(gl, 6, offset);
			return;
		}
		RenderItem item = RenderItem.obtain();
		BaseShader shader = ShaderManager.getCurrent();
		// The texture is uploaded here when render has not yet done so.
		if (textureId == 0)
			prepareTexture(gl);
		if (vertexBufferId == 0)
			buildVertexBuffer(gl);
		item.textureIds[0] = textureId;
		item.positionBuffer = vertexBufferId;
		item.vertexArray = vertexArrayId;
		item.baseVertex = 6;
		item.indexOffset = offset;
		item.offset = scale;
		shader.drawQuad(gl, item);
	}

	/**
	 * Get value 3 of a sequence entry (value 0 for outline images).
	 * @param frame sequence index
	 * @return entry value
	 */
	public float getFrameU(int frame) {
		if (!isOutline) {
			return texCoords[frame * 6 + 3];
		} else {
			return texCoords[frame * 2 + 0];
		}
	}

	/**
	 * Get value 4 of a sequence entry (value 1 for outline images).
	 * @param frame sequence index
	 * @return entry value
	 */
	public float getFrameV(int frame) {
		if (!isOutline) {
			return texCoords[frame * 6 + 4];
		} else {
			return texCoords[frame * 2 + 1];
		}
	}

	/**
	 * Check if this is an outline-only image.
	 * @return true if outline
	 */
	public boolean isOutlineImage() {
		return isOutline;
	}

	/** Release memory tracking. */
	@Override
	public void dispose() {
		// Only tracked sizes are released here. GL objects wait for dispose(gl), reached through
		// VideoMemoryManager.flushDiscarded.
		GsMMC.freeMemory(estimatedBytes);
		estimatedBytes = 0;
		memoryBytes = 0;
	}

	@Override
	public void dispose(AdaGL gl) {
		if (isOutline)
			return;
		gl.deleteTextures(1, new int[] { textureId }, 0);
		int[] vbos = { vertexBufferId, vertexArrayId };
		// Offset 1 deletes vertexArrayId and offset 0 deletes vertexBufferId from the same array.
		gl.deleteVertexArrays(1, vbos, 1);
		gl.deleteBuffers(1, vbos, 0);
		textureId = 0;
		vertexBufferId = 0;
		vertices = null;
		texCoords = null;
		frames = null;
	}

	/**
	 * Get frame count.
	 * @return number of frames
	 */
	public int getFrameCount() {
		if (!isOutline)
			return vertices.length / 6;
		return vertices.length / 4;
	}

	@Override
	public boolean equals(Object obj) {
		// A String argument is compared with resourceName, so the cache can be searched by
		// resource name. hashCode uses the same string.
		if (obj instanceof String) {
			String oth = (String) obj;
			return resourceName.equals(oth);
		} else if (obj instanceof ImageSprite) {
			String oth = ((ImageSprite) obj).resourceName;
			return resourceName.equals(oth);
		}
		return false;
	}

	/**
	 * Get source resource name.
	 * @return filename
	 */
	public String getResourceName() {
		return resourceName;
	}

	/**
	 * Get texture width.
	 * @return width in pixels
	 */
	public int getWidth() {
		return width;
	}

	@Override
	public int getMemory() {
		return memoryBytes;
	}

	/**
	 * Get texture height.
	 * @return height in pixels
	 */
	public int getHeight() {
		return height;
	}

	@Override
	public int hashCode() {
		return resourceName.hashCode();
	}

	@Override
	public boolean isDiscardable() {
		// Becomes true once the frame tick has moved past the last use.
		return lastUseTick < GsManager.getFrameTick();
	}

}
