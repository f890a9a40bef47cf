package drawable;

import adapter.AdaGL;

import common.RenderItem;
import common.RenderNode;
import common.Toolkit;

import engine.ImageSprite;
import engine.RenderContext;
import engine.ShaderManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import math.Terrain;

import shader.BaseShader;

/**
 * Batches simple billboard sprites over shared quad geometry.
*/
public final class QuadBatch {

	/**
	 * Standard OpenGL enum values for these names.
	 */
	private static final int GL_ARRAY_BUFFER = 34962;

	private static final int GL_ELEMENT_ARRAY_BUFFER = 34963;

	private static final int GL_FLOAT = 5126;

	/**
	 * Number of quads in the shared geometry.
	 */
	private static final int MAX_SPRITES = 64;

	/**
	 * Shared vertex position buffer.
	 */
	private static int positionBuffer;

	/**
	 * Shared texture coordinate buffer (UV coordinates).
	 */
	private static int uvBuffer;

	/**
	 * Shared index buffer (triangle indices).
	 */
	private static int indexBuffer;

	/**
	 * Vertex Array Object for vertex state encapsulation.
	 */
	private static int vertexArray;

	/**
	 * Name of the sprite image used by flush().
	 */
	private static String textureName;

	/**
	 * Sprite data.
	 * 
	 * <p>Format: [x, y, z, scale, x, y, z, scale, ...]
	 * 
	 * <p>Allocated with 256 entries on first use.
	 */
	public float[] vertices;

	/**
	 * Number of floats written to vertices.
	 */
	private int count;

	/**
	 * Depth passed to the layer range when flushing.
	 */
	private int depth;

	/**
	 * Constructs a new sprite batch with specified depth.
	 * 
	 * @param depth the rendering depth
	 */
	public QuadBatch(final int depth) {
		this.depth = depth;
	}

	/**
	 * Releases shared sprite batch resources.
	 * 
	 * <p>Deletes vertex buffers and Vertex Array Object from GPU memory.
	 * 
	 * @param adapterGL the GPU rendering adapter
	 */
	public static void release(final AdaGL adapterGL) {
		// Discard vertex group data
		if (QuadBatch.positionBuffer != 0) {
			// Order matters: slot 3 holds the vertex array, read by deleteVertexArrays at offset
			// 3; deleteBuffers takes the first three.
			final int[] buffers = { QuadBatch.positionBuffer,
					QuadBatch.uvBuffer,
					QuadBatch.indexBuffer,
					QuadBatch.vertexArray };
			final int arraysCount = 1;
			adapterGL.deleteVertexArrays(arraysCount, buffers, 3);
			final int buffersCount = 3;
			adapterGL.deleteBuffers(buffersCount, buffers, 0);

			// Zeroing positionBuffer makes the next draw rebuild everything.
			QuadBatch.vertexArray = 0;
			QuadBatch.indexBuffer = 0;
			QuadBatch.uvBuffer = 0;
			QuadBatch.positionBuffer = 0;
		}
	}

	/**
	 * Draws the shared quad geometry with the current shader.
	 * 
	 * <ol>
	 *   <li>Lazy-initialize quad geometry on first call</li>
	 *   <li>Populate a RenderItem</li>
	 *   <li>Pass it to the current shader</li>
	 * </ol>
	 * 
	 * @param adapterGL the GPU rendering adapter
	 * @param sprite the sprite image for texture
	 * @param worldMatrix the matrix data for the render item
	 * @param modelHash value stored as the render item's sub mesh index
	 */
	public static void draw(final AdaGL adapterGL, final ImageSprite sprite,
			final float[] worldMatrix, final int modelHash) {
		final RenderItem item = RenderItem.obtain();
		final BaseShader shader = ShaderManager.getCurrent();

		// positionBuffer is the sentinel for lazy setup of all shared buffers.
		if (QuadBatch.positionBuffer == 0) {
			QuadBatch.initBuffers(adapterGL);
		}

		// Populate render_item with geometry and texture bindings
		item.boneMatrices = worldMatrix;
		// modelHash is stored in the sub mesh index slot.
		item.subMeshIndex = modelHash;
		// Zero means no bone-weight buffer; the quads are unskinned.
		item.boneWeightBuffer = 0;
		item.positionBuffer = QuadBatch.positionBuffer;      // Vertex positions
		item.vertexArray = QuadBatch.vertexArray;    // Use global vao
		item.uvBuffer = QuadBatch.uvBuffer;           // Texture coordinates
		item.elementBuffer = QuadBatch.indexBuffer;         // Index buffer
		item.textureIds[0] = sprite.getTextureId(adapterGL);

		// Transmit render_item to the shader
		shader.drawShadow(adapterGL, item);
	}

	/**
	 * Sets the sprite texture for rendering.
	 * 
	 * @param texName the sprite to render
	 */
	public static void setTextureName(final String texName) {
		QuadBatch.textureName = texName;
	}

	/**
	 * Creates GPU Vertex Array Object to store vertex state.
	 * 
	 * @param adapterGL the GPU rendering adapter
	 */
	private static void createVertexArray(final AdaGL adapterGL) {
		final int[] vao = new int[1];
		adapterGL.genVertexArrays(1, vao, 0);
		QuadBatch.vertexArray = vao[0];
		// The vertex array is bound first so the attribute setup below is recorded into it.
		adapterGL.bindVertexArray(QuadBatch.vertexArray);

		// Attribute 0: three floats per vertex from the position buffer
		adapterGL.bindBuffer(GL_ARRAY_BUFFER, QuadBatch.positionBuffer);
		final int position = 0;
		adapterGL.enableVertexAttribArray(position);
		final int size = 3;
		final boolean normalized = false;
		final int stride = 0;
		final int offset = 0;
		final int type = GL_FLOAT;
		adapterGL.vertexAttribPointer(position, size, type, normalized, stride, offset);

		// Attribute 1: two floats per vertex from the UV buffer
		adapterGL.bindBuffer(GL_ARRAY_BUFFER, QuadBatch.uvBuffer);
		final int uv = 1;
		adapterGL.enableVertexAttribArray(uv);
		final int uvSize = 2;
		final boolean uvNormalized = false;
		final int uvStride = 0;
		final int uvOffset = 0;
		final int uvType = GL_FLOAT;
		adapterGL.vertexAttribPointer(uv, uvSize, uvType, uvNormalized, uvStride, uvOffset);

		// The element buffer binding is recorded into the vertex array, so it must come before the
		// unbind.
		adapterGL.bindBuffer(GL_ELEMENT_ARRAY_BUFFER, QuadBatch.indexBuffer);
		// Unbinding keeps later buffer binds from changing the recorded state.
		adapterGL.bindVertexArray(0);
	}

	/**
	 * Initializes quad geometry buffers.
	 * 
	 * <p>Buffers:
	 * <ul>
	 *   <li>Position: 64 quads * 4 vertices * 3 coordinates = 768 floats</li>
	 *   <li>UV: 64 quads * 4 vertices * 2 coordinates = 512 floats</li>
	 *   <li>Index: 64 quads * 6 indices = 384 indices</li>
	 * </ul>
	 * 
	 * <p>Each vertex holds the quad's slot index followed by a corner:
	 * (-1, -1), (-1, +1), (+1, +1), (+1, -1).
	 * 
	 * @param adapterGL the GPU rendering adapter
	 */
	private static void initBuffers(final AdaGL adapterGL) {
		// 3072 bytes = 64 quads x 4 vertices x 3 floats x 4 bytes. The same buffer is reused for
		// UVs (2048 bytes) and indices (768 bytes).
		final ByteBuffer vertices = Toolkit.getNativeBuffer(3072);
		for (int i = 0; i < QuadBatch.MAX_SPRITES; i++) {
			// The first component holds the slot index, not a coordinate; the other two are the
			// corner.
			vertices.putFloat(i);
			vertices.putFloat(-1);
			vertices.putFloat(-1);
			vertices.putFloat(i);
			vertices.putFloat(-1);
			vertices.putFloat(1);
			vertices.putFloat(i);
			vertices.putFloat(1);
			vertices.putFloat(1);
			vertices.putFloat(i);
			vertices.putFloat(1);
			vertices.putFloat(-1);
		}
		((Buffer) vertices).flip();
		QuadBatch.positionBuffer = Toolkit.buildBuffer(adapterGL, GL_ARRAY_BUFFER, vertices);

		// Create and store texture coordinates
		((Buffer) vertices).clear();
		for (int i = 0; i < QuadBatch.MAX_SPRITES; ++i) {
			// UV pairs (0,1), (0,0), (1,0), (1,1) follow the corner order of the positions.
			vertices.putFloat(0);
			vertices.putFloat(1);
			vertices.putFloat(0);
			vertices.putFloat(0);
			vertices.putFloat(1);
			vertices.putFloat(0);
			vertices.putFloat(1);
			vertices.putFloat(1);
		}
		((Buffer) vertices).flip();
		QuadBatch.uvBuffer = Toolkit.buildBuffer(adapterGL, GL_ARRAY_BUFFER, vertices);

		// 6 indices for a quad in order [0, 1, 2, 0, 2, 3]
		((Buffer) vertices).clear();
		for (short face = 0; face < QuadBatch.MAX_SPRITES; ++face) {
			// The largest index is 63*4+3 = 255, well within a short.
			final short indexBase = (short) (face * 4);
			final short bottomLeft = (short) (indexBase + 1);
			final short bottomRight = (short) (bottomLeft + 1);
			vertices.putShort(indexBase);
			vertices.putShort(bottomLeft);
			vertices.putShort(bottomRight);
			vertices.putShort(indexBase);
			vertices.putShort(bottomRight);
			vertices.putShort((short) (bottomRight + 1));
		}
		((Buffer) vertices).flip();
		QuadBatch.indexBuffer = Toolkit.buildBuffer(adapterGL, GL_ELEMENT_ARRAY_BUFFER, vertices);

		// If device supports it, build geometry VAO
		if (AdaGL.UseVertexArray) {
			QuadBatch.createVertexArray(adapterGL);
		}

		// Runs after the buffer and vertex array binds made above.
		ShaderManager.getCurrent().resetState();
	}

	/**
	 * Flushes accumulated sprites as a render command.
	 * 
	 * <p>Flush process:</p>
	 * <ol>
	 *   <li>If no sprites (count < 1) or rendering inactive, do nothing</li>
	 *   <li>Set the layer range for this batch's depth</li>
	 *   <li>Create render command with sprite data</li>
	 *   <li>Add the command to the render context</li>
	 *   <li>Reset batch counter</li>
	 * </ol>
	 */
	public void flush() {
		// When rendering is inactive the count is kept, so later addSprite calls keep appending.
		if (this.count < 1 || !RenderContext.isActive()) {
			return;
		}

		final int layerOffset = 0;
		RenderContext.setLayerRange(this.depth, layerOffset);

		final RenderNode command = RenderContext.obtainCommand();
		RenderContext.prepareCommand(command);

		command.type = 55;

		// The texture name is static and shared by every batch; it is read at flush time.
		command.target = ImageSprite.loadImage(QuadBatch.textureName);
		// The command shares this array; later addSprite calls write into the same array.
		command.data = this.vertices;
		command.value = this.count;

		RenderContext.addCommand(command);

		// Mark the data was sent
		this.count = 0;
	}

	
	/**
	 * Adds a sprite placed on the terrain, scaled by its height above the ground.
	 * Sprites too far from the terrain or with a scale outside [10, 200] are skipped.
	 */
	public void addSprite(final Terrain terrain, final float posX, final float posY, final float posZ,
			final float scale) {
		// Calculate the vertical position of the ground as reference standard
		final float terrainHeight =
				terrain.getHeight(posX, posZ) + 1;
		// Skip invalid terrain heights and positions well below the ground
		if (Math.abs(terrainHeight) > 16384 || posY < terrainHeight - 10) {
			// Rejects sprites more than 10 below the reference height and heights beyond +-16384.
			return;
		}
		// Scale shrinks as the position rises above the ground
		final float heightRatio = Math.min(200, terrainHeight + 200 - posY) * scale * .01f;

		// Example: scale 50 at reference height gives 200*50*0.01 = 100 and is kept; 150 units
		// higher gives 50*0.5 = 25.
		if (heightRatio < 10 || heightRatio > 200) {
			return;
		}

		// 256 floats hold 64 sprites of 4 floats; callers must flush before adding a 65th.
		if (this.vertices == null) {
			this.vertices = new float[256];
		}
		final float[] array = this.vertices;
		array[this.count++] = posX;
		// The stored height is the terrain reference, not posY.
		array[this.count++] = terrainHeight;
		array[this.count++] = posZ;
		array[this.count++] = heightRatio;
	}
}
