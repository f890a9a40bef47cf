/*
 * Carries what one draw call needs: material, texture ids, GL buffer handles, index range and
 * per-draw flags. Items come from a fixed ring of pooled instances, and Mesh.prepareRender fills
 * them before handing them to the shader.
 */
package common;

import core.Matrix4;

import engine.GsMMC;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class RenderItem {
	public Matrix4 transform;
	public Material material;
	public float[] ambientColor = new float[4];
	public float[] diffuseColor = new float[4];
	public float[] boneMatrices;
	public int[] textureIds = new int[8];
	public int indexOffset;
	public boolean ready;
	public int indexCount;
	public float[] morphWeights;
	public float distance;
	public int subMeshIndex;
	public int vertexArray;
	public int elementBuffer;
	public int positionBuffer;
	public int uvBuffer;
	public int normalBuffer;
	public int tangentBuffer;
	public int boneIndexBuffer;
	public int baseVertex;
	public int boneWeightBuffer;
	public FloatBuffer vertexBuffer;
	public ByteBuffer indexBuffer;
	public boolean outline;
	public int scale;
	public float offset;
	public int flags;
	public int instanceCount;
	public int primitive;

	/**
	 * Sixteen items reused in turn; each is overwritten by the sixteenth obtain after it, so it
	 * must not be held longer.
	 */
	private static RenderItem[] pool = new RenderItem[16];
	private static int poolCursor;

	static  {
		for (int i = 0; i < pool.length; i++) {
			pool[i] = new RenderItem();
		}

		// Charges 8192 bytes per pooled item to GsMMC, 131072 in all.
		GsMMC.applyMemory(pool.length * 8192);
	}

	public static RenderItem obtain() {
		int id = poolCursor++;
		if (poolCursor == pool.length) {
			poolCursor = 0;
		}

		RenderItem item = pool[id];
		item.reset();

		return item;
	}

	/**
	 * Clears textures, buffer references and flags and sets scale to 1; buffer handles, index
	 * range and transform keep old values until the next fill.
	 */
	public void reset() {		
		for (int i = 0; i < 8; i++) {
			textureIds[i] = 0;
		}

		vertexBuffer = null;
		indexBuffer = null;
		boneMatrices = null;
		morphWeights = null;
		material = null;
		ready = false;
		outline = false;
		scale = 1;
		offset = 0;
		flags = 0;
	}
}
