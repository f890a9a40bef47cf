/*
 * Loads a packed mesh resource in two stages: a constructor reads only the header (group table,
 * bounds table, optional LOD table) and estimates GPU memory, and loadBuffers later rereads the
 * file past that header, decodes the quantized vertex streams into a shared ByteBuffer and uploads
 * each as a GL buffer on the first render or draw. Meshes are cached in VideoMemoryManager by
 * resource path, either at once in load or later through preload and flushPending. renderBatches
 * chooses which groups to draw by LOD, visibility and instancing and passes them to
 * RenderContext.drawMesh, while draw uses prepareRender to fill a pooled RenderItem and hands it
 * to the current shader.
 */
package common;

import adapter.AdaGL;
import adapter.AdaIO;

import core.Matrix4;
import core.NumVector;
import core.ObjQueue;
import core.Vector3;

import engine.GsMMC;
import engine.GsManager;
import engine.RenderContext;
import engine.ShaderException;
import engine.ShaderManager;
import engine.VideoMemoryManager;

import math.Occluder;

import shader.BaseShader;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class Mesh implements MemoryG, Renderable {
	/**
	 * Per group, the bytes of engine matrix slots that fillInstanceBuffer copies, one 12-float
	 * block each.
	 */
	private byte[][] groups;
	/**
	 * Four ints per group: a key used as material index, LOD level and instancing run key, the
	 * start triangle, the triangle count and a bounds index passed to isVisible.
	 */
	private int[] faceData;
	/**
	 * Header short table whose per-group entries getBoundsAt hands to the occluder; the triangle
	 * indices loaded by loadBuffers go to indexBuffer instead.
	 */
	private short[] indices;
	private Vector3 center;
	private int indexBuffer;
	private int boneWeightBuffer;
	private int positionBuffer;
	private int uvBuffer;
	private int normalBuffer;
	private int tangentBuffer;
	private int boneIndexBuffer;
	private int vertexArray;
	/**
	 * Number of UV sets per vertex; each adds two floats, so the uv attribute has stride*2
	 * components.
	 */
	private int stride;
	/**
	 * Set only by the outline constructor; such meshes keep just the header and never upload or
	 * draw.
	 */
	private boolean outlineOnly;
	/**
	 * Pairs of (key, level), present only when the index count word has bit 0x01000000 set.
	 */
	private short[] lodTable;
	/**
	 * Bytes of header data held in memory and charged to GsMMC; 0 after dispose, which makes draw
	 * skip the mesh.
	 */
	private int memorySize;
	private float radius;
	private String resourcePath;
	/**
	 * Bytes consumed before the vertex counts, so loadBuffers can skip straight to them.
	 */
	private int headerSize;
	private boolean hasMorphs;
	/**
	 * Estimated GPU bytes, floats times 4, reported through getMemory.
	 */
	private int memoryUsage;
	private int lastUsedFrame;
	/**
	 * Groups packed by the last fillInstanceBuffer call; renderBatches reads it right after to
	 * skip them.
	 */
	private static int instanceCount;
	/**
	 * Preloaded meshes waiting for flushPending; every access is synchronized on the queue itself.
	 */
	private static ObjQueue pendingMeshes = new ObjQueue();
	/**
	 * Static scratch vectors used by isVisible, so visibility tests must not run concurrently.
	 */
	private static Vector3 tempVector = new Vector3();
	private static Vector3 tempScale = new Vector3();
	
	/**
	 * Reads the header only and estimates GPU memory; the stream is closed and resourcePath set
	 * only on success, and any failure is rethrown as a ShaderException.
	 */
	private Mesh(String path) {
		DataInputStream dis = null;
		try {

			dis = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(path)));
			Toolkit.logResource(path);
			int available = dis.available();

			int v = dis.readShort();
			if (v == 0x0006) {
				throw new ShaderException("format error");
			}
			
			this.center = new Vector3(dis.readFloat(), dis.readFloat(), dis.readFloat());
			this.radius = dis.readFloat();
			
			int groupNum = dis.readInt();
			byte[] face = null;
			faceData = new int[groupNum * 4];
			groups = new byte[groupNum][];
			
			for (int i = 0; i < groupNum; i++) {				
				faceData[i * 4 + 0] = dis.readInt();
				faceData[i * 4 + 1] = dis.readInt();
				faceData[i * 4 + 2] = dis.readInt();
				faceData[i * 4 + 3] = dis.readInt();
				
				face = new byte[dis.readShort()];
				for (int j = 0; j < face.length; j++) {
					face[j] = dis.readByte();

				}
				groups[i] = face;
				this.memorySize += face.length;
			}

			this.memorySize += faceData.length * 2;
			
			int v3 = dis.readInt();
			// The low 16 bits give the short count and bit 0x01000000 flags a LOD table, so
			// 0x01000010 means 16 shorts followed by a LOD table.
			this.indices = new short[0xFFFF & v3];
			for (int i = 0; i < indices.length; i++) {
				this.indices[i] = dis.readShort();
			}
			
			this.memorySize += indices.length * 2;
			
			/* LOD */
			if ((v3 & 0x01000000) > 0) {
				this.lodTable = new short[dis.readInt()];
				for (int i = 0; i < this.lodTable.length; i++) {
					this.lodTable[i] = dis.readShort();
				}
				
				this.memorySize += this.lodTable.length * 2;
			}
						
			this.headerSize = available - dis.available();
			int size = 0;
			// Sums float counts in the order loadBuffers reads them: positions x3, UVs x stride
			// x2, normals x3, tangents x4, bone indices x4, the morph count x4 (read as bone
			// weight count by loadBuffers) and triangles x3; 100 positions alone give 300 floats,
			// 1200 bytes.
			size += dis.readInt() * 3;
			int uvCount = dis.readInt();
			this.stride = dis.readInt();
			size += uvCount * this.stride * 2;
			size += dis.readInt() * 3;
			size += dis.readInt() * 4;
			size += dis.readInt() * 4;
			int morphNum = dis.readInt();
			
			hasMorphs = morphNum > 0;
			size += morphNum * 4;
			size += dis.readInt() * 3;
			
			this.memoryUsage = size * 4;
			dis.close();
			
			this.resourcePath = path;

		} catch (Exception e) {			
			e.printStackTrace(System.out);
			Toolkit.closeQuietly(dis);
			throw new ShaderException("Don't load mesh " + path);
		}
	}
	
	/* 省略モード */
	private Mesh(String path, boolean outlineMesh) {
		// Outline mode, used by load when resourceIsExist returns false: skips each group's four
		// ints and byte list, reads the short table with a plain 16-bit count, then takes
		// memorySize and memoryUsage straight from the stream; faceData and groups stay null.
		DataInputStream dis = null;
		try {

			dis = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(path)));
			int v = dis.readShort();
			
			if (v == 0x0006) {
				throw new ShaderException("format error");
			}
			
			this.center = new Vector3(dis.readFloat(), dis.readFloat(), dis.readFloat());
			this.radius = dis.readFloat();
			
			int groupNum = dis.readInt();
			for (int i = 0; i < groupNum; i++) {
				dis.skipBytes(16);
				dis.skipBytes(dis.readShort());
			}
			
			this.indices = new short[dis.readShort()];
			for (int i = 0; i < indices.length; i++) {
				this.indices[i] = dis.readShort();
			}
			
			dis.readBoolean();
			this.memorySize = dis.readInt();
			this.memoryUsage = dis.readInt();			
			this.outlineOnly = true;			
			dis.close();
			
			Toolkit.loadResource(path);
			this.resourcePath = path;

		} catch (Exception e) {
			e.printStackTrace(System.out);
			Toolkit.closeQuietly(dis);
			throw new ShaderException("Don't load mesh outline " + path);
		}
	}
	
	/**
	 * Turns the group's start triangle into a byte offset into the 16-bit index buffer and its
	 * triangle count into an index count: start 10 and count 5 give offset 60 and 15 indices.
	 * Returns null while any material texture has id 0, so the caller skips the draw.
	 */
	private RenderItem prepareRender(AdaGL gl, FloatBuffer instanceBuffer, int grp, int subMesh, Material material, float distance, boolean enableVsmShadow) {

		int startPos = faceData[grp * 4 + 1] * 2 * 3;
		int vcount = faceData[grp * 4 + 2] * 3;
		
		RenderItem item = RenderItem.obtain();
		material.bindTextures(gl, item);

		if (!item.ready) {
			return null;
		}

		// Types 1, 2 and 4 put an extra frame texture in slot 5; types 1 and 2 do so only when
		// enableVsmShadow is set.
		switch (material.type) {
		case 1:
			if (enableVsmShadow) {
				item.textureIds[5] = ShaderManager.getHost().sourceFrame.resolve(gl);
			}
			break;
		case 2:
			if (enableVsmShadow) {
				item.textureIds[5] = ShaderManager.getHost().targetFrame.getTextureId(gl);
			}	
			break;
		case 4:
			item.textureIds[5] = RenderContext.post2Texture.getTextureId(gl);
			break;
		case 3:
			break;
		}
		
		item.vertexBuffer = instanceBuffer;
		item.subMeshIndex = subMesh;
		item.material = material;
		
		item.positionBuffer = positionBuffer;
		item.uvBuffer = uvBuffer;
		// The item's scale field carries the UV set count.
		item.scale = stride;
		item.normalBuffer = normalBuffer;
		item.tangentBuffer = tangentBuffer;
		item.boneIndexBuffer = boneIndexBuffer;
		item.boneWeightBuffer = boneWeightBuffer;
		item.elementBuffer = indexBuffer;
		item.vertexArray = vertexArray;
		item.indexCount = vcount;
		item.indexOffset = startPos;
		item.distance = distance;
		
		if (subMesh < 0) {
			item.boneWeightBuffer = 0;
		}
		
		return item;
	}

	/**
	 * Returns the cached mesh for the path or builds and registers a new one, charging its
	 * memorySize to GsMMC; stamping lastUsedFrame keeps isDiscardable false for the current frame
	 * tick.
	 */
	public static Mesh load(String path) {
		Mesh mesh = (Mesh)VideoMemoryManager.getCached(path);
				
		if (mesh == null) {
			if (AdaIO.resourceIsExist(path, false)) {
				mesh = new Mesh(path);
			} else {
				mesh = new Mesh(path, true);
			}
			
			VideoMemoryManager.register(mesh);
			GsMMC.applyMemory(mesh.memorySize);
		}
		
		mesh.lastUsedFrame = GsManager.getFrameTick();
		return mesh;
	}
	
	public static void clearPending() {
		synchronized (pendingMeshes) {
			pendingMeshes.clear();
		}
	}
	
	/**
	 * Packs the run of consecutive groups from firstIdx sharing its key into one vertex float
	 * block: the run length, then per group its byte offset, index count and face count, followed
	 * by 12 floats from engineDynMatrix per face byte. Keys 2, 2, 5 from index 0 pack two groups.
	 * Returns the block's start position and leaves the run length in instanceCount.
	 */
	private int fillInstanceBuffer(float[] engineDynMatrix, int firstIdx) {
		int k = firstIdx * 4;
		int matrixIndex = faceData[k + 0];
		int faceLength = faceData.length / 4;
		int i = firstIdx;
		int it;
		int advance = 8;
		byte[] faces;

		for (; i < faceLength; i++) {
			faces = groups[i];
			// Sizes are added before the key check, so the group that ends the run is also counted
			// in the reservation.
			advance += faces.length * 12 + 3;
			k = i * 4;
			if (matrixIndex != faceData[k]) {
				break;
			}
		}

	 	FloatBuffer instanceBuffer = RenderContext.getVertexFloats(advance);
	 	int basePos = instanceBuffer.position();

		instanceCount = i - firstIdx;
		instanceBuffer.put(instanceCount);

		for (; firstIdx < i; firstIdx++) {
			k = firstIdx * 4;
			faces = groups[firstIdx];

			instanceBuffer.put(faceData[k + 1] * 3 * 2);
			instanceBuffer.put(faceData[k + 2] * 3);
			instanceBuffer.put(faces.length);
			
			for (int j = 0; j < faces.length; j++) {
				// Face bytes are unsigned matrix slots; slot 200 copies floats 2400 to 2411.
				it = (faces[j] & 0xFF) * 12;
				instanceBuffer.put(engineDynMatrix, it, 12);
			}
 		}

		return basePos;
	}
		
	/**
	 * Registers each preloaded mesh, first discarding any cached mesh for the same path so the new
	 * one replaces it, then charges memory and stamps the frame as load does.
	 */
	public static void flushPending() {
		synchronized (pendingMeshes) {
			Mesh item = null;

			while (pendingMeshes.size() > 0) {
				item = (Mesh)pendingMeshes.removeFirst();
				VideoMemoryManager.discard(item.resourcePath);
				VideoMemoryManager.register(item);
				GsMMC.applyMemory(item.memorySize);
				item.lastUsedFrame = GsManager.getFrameTick();
			}
		}
	}
	
	/**
	 * Records the attribute layout in a vertex array object: location 0 position (3 floats), 1 UVs
	 * (stride*2 floats), then 2 normal, 3 tangent, 4 bone index and 5 bone weight, each only when
	 * its buffer exists. The element buffer is bound while the VAO is bound so it is stored with
	 * it, and unbinding at the end keeps later binds out of it.
	 */
	private void setupVertexArray(AdaGL gl) {
		int[] vao = new int[1];
		gl.genVertexArrays(1, vao, 0);		
		vertexArray = vao[0];

		gl.bindVertexArray(vertexArray);
		gl.bindBuffer(AdaGL.AGL_ARRAY_BUFFER, positionBuffer);
		gl.enableVertexAttribArray(0);
		gl.vertexAttribPointer(0, 3, AdaGL.AGL_FLOAT, false, 0, 0);
		
		gl.bindBuffer(AdaGL.AGL_ARRAY_BUFFER, uvBuffer);
		gl.enableVertexAttribArray(1);
		gl.vertexAttribPointer(1, stride * 2, AdaGL.AGL_FLOAT, false, 0, 0);

		gl.bindBuffer(AdaGL.AGL_ELEMENT_ARRAY_BUFFER, indexBuffer);
		
		if (normalBuffer != 0) {
			gl.bindBuffer(AdaGL.AGL_ARRAY_BUFFER, normalBuffer);
			gl.enableVertexAttribArray(2);
			gl.vertexAttribPointer(2, 3, AdaGL.AGL_FLOAT, false, 0, 0);
		}
		
		if (tangentBuffer != 0) {
			gl.bindBuffer(AdaGL.AGL_ARRAY_BUFFER, tangentBuffer);
			gl.enableVertexAttribArray(3);
			gl.vertexAttribPointer(3, 4, AdaGL.AGL_FLOAT, false, 0, 0);
		}
		
		if (boneIndexBuffer != 0) {
			gl.bindBuffer(AdaGL.AGL_ARRAY_BUFFER, boneIndexBuffer);
			gl.enableVertexAttribArray(4);
			gl.vertexAttribPointer(4, 4, AdaGL.AGL_FLOAT, false, 0, 0);
		}
		
		if (boneWeightBuffer != 0) {
			gl.bindBuffer(AdaGL.AGL_ARRAY_BUFFER, boneWeightBuffer);
			gl.enableVertexAttribArray(5);
			gl.vertexAttribPointer(5, 4, AdaGL.AGL_FLOAT, false, 0, 0);
		}

		gl.bindVertexArray(0);
	}
	
	public static void evict(String path) {
		VideoMemoryManager.discard(path);
	}
	
	/**
	 * Uploads the shared buffer as an array buffer; callers fill and flip it first.
	 */
	private int uploadBuffer(AdaGL gl) {
		return Toolkit.buildBuffer(gl, AdaGL.AGL_ARRAY_BUFFER, VideoMemoryManager.sharedBuffer);
	}
	
	/**
	 * Reads the header now but defers registration and memory charging until flushPending; a
	 * missing resource throws here, since only the full constructor is used.
	 */
	public static void preload(String path) {
		Mesh item = new Mesh(path);
		
		synchronized (pendingMeshes) {
			pendingMeshes.appendLast(item);
		}
	}
	
	/**
	 * Reopens the resource, skips headerSize bytes and decodes each stream in file order into the
	 * shared ByteBuffer, uploading one GL buffer per non-empty stream. Each section is read in
	 * full because the next one starts right after it. Ends by calling resetState on the current
	 * shader.
	 */
	private void loadBuffers(AdaGL gl) {
		RenderContext.requestFlush();
		DataInputStream dis = null;

		try {
			dis = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(resourcePath)));
			
			/* header */
			dis.skipBytes(headerSize);
			
			/* バッファをロード */
			ByteBuffer bb = VideoMemoryManager.sharedBuffer;
			int len = dis.readInt();
			int len2 = dis.readInt();
			int stride = dis.readInt();
			int normalLength = dis.readInt();
			int tangentLength = dis.readInt();
			int boneCount = dis.readInt();
			int boneWeightCount = dis.readInt();
			int indexCount = dis.readInt();

			float[] offset = new float[3];
			float[] scale = new float[3];
			
			// Each axis stores an offset and scale, and value = offset + scale * short, so offset
			// 1.0, scale 0.01 and 250 give 3.5.
			for (int i = 0; i < 3; i++) {
				offset[i] = dis.readFloat();
				scale[i] = dis.readFloat();
			}
			
			((Buffer) bb).clear();
			for (int i = 0; i < len; i++) {
				for (int j = 0; j < 3; j++) {
					bb.putFloat(offset[j] + (scale[j] * dis.readShort()));
				}
			}

			((Buffer) bb).flip();
			if (len > 0) {			
				positionBuffer = uploadBuffer(gl);
			}
			
			offset = new float[2];
			scale = new float[2];
			
			for (int i = 0; i < 2; i++) {
				offset[i] = dis.readFloat();
				scale[i] = dis.readFloat();
			}
			
			((Buffer) bb).clear();
			for (int i = 0; i < len2; i++) {
				// Each UV vertex holds stride sets of two quantized shorts, decoded with one
				// offset and scale per component.
				for (int j = 0; j < stride; j++) {
					for (int k = 0; k < 2; k++) {
						bb.putFloat(offset[k] + (scale[k] * dis.readShort()));
					}
				}
			}

			((Buffer) bb).flip();
			if (len2 > 0) {
				uvBuffer = uploadBuffer(gl);
			}

			((Buffer) bb).clear();
			for (int i = 0; i < normalLength; i++) {
				for (int j = 0; j < 3; j++) {
					// Signed bytes map to about -1..1: 127 gives 1.0 and -64 about -0.504.
					bb.putFloat(dis.readByte() * (1F / 127F));
				}
			}

			((Buffer) bb).flip();
			if (normalLength > 0) {
				normalBuffer = uploadBuffer(gl);
			}

			((Buffer) bb).clear();
			for (int i = 0; i < tangentLength; i++) {
				for (int j = 0; j < 4; j++) {
					bb.putFloat(dis.readByte() * (1F / 127F));
				}
			}

			((Buffer) bb).flip();
			if (tangentLength > 0) {
				tangentBuffer = uploadBuffer(gl);
			}
			
			((Buffer) bb).clear();
			for (int i = 0; i < boneCount; i++) {
				for (int j = 0; j < 4; j++) {
					// Bone indices are unsigned bytes divided by 255, so 255 becomes 1.0.
					bb.putFloat((dis.readUnsignedByte()) * (1F / 255F));
				}
			}

			((Buffer) bb).flip();
			if (boneCount > 0) {
				boneIndexBuffer = uploadBuffer(gl);
			}
			
			// Four bytes per entry; odd positions are divided by 100 and even ones kept raw, so
			// bytes 3, 50 become 3.0, 0.5.
			boneWeightCount *= 4;
			((Buffer) bb).clear();
			for (int i = 0; i < boneWeightCount; i++) {
				float v = dis.readByte();
				
				if ((i & 1) == 1) {
					v *= 1F / 100F;
				}
				
				bb.putFloat(v);
			}

			((Buffer) bb).flip();
			if (boneWeightCount > 0) {
				boneWeightBuffer = uploadBuffer(gl);
			}

			// Index data holds three shorts per triangle.
			indexCount *= 3;
			((Buffer) bb).clear();
			for (int i = 0; i < indexCount; i++) {
				bb.putShort(dis.readShort());
			}

			((Buffer) bb).flip();
			if (indexCount > 0) {
				indexBuffer = Toolkit.buildBuffer(gl, AdaGL.AGL_ELEMENT_ARRAY_BUFFER, VideoMemoryManager.sharedBuffer);
			}

			if (AdaGL.UseVertexArray) {
				setupVertexArray(gl);
			}
			
			dis.close();
			ShaderManager.getCurrent().resetState();

		} catch(Exception e) {
			e.printStackTrace(System.out);
			Toolkit.closeQuietly(dis);
			throw new ShaderException("Don't load mesh " + resourcePath);
		}
	}
	
	/**
	 * Guards against groups with no entry: with 16 shorts, grp 3 needs 24 and gets the empty
	 * vector.
	 */
	public NumVector getBoundsAt(int grp) {
		if (indices.length < grp * 8) {
			return Layer.emptyVector;
		}

		return Layer.getValuesForStride(indices, grp, 7);
	}
	
	/**
	 * Draws nothing for outline meshes or an empty matrix array. Without a LOD table each group is
	 * drawn with its own material, and a non-null matrix array packs groups sharing a key into one
	 * instanced draw.
	 */
	public void renderBatches(int approved, float[] enginDynMatrix, Material[] materials, float outlineOffset) {
		if (outlineOnly || (enginDynMatrix != null && enginDynMatrix.length == 0)) {
			return;
		}
		
		int faceLength = faceData.length / 4;
		Occluder.submit(this);
		
		short lv = 0;
		// Walks (key, level) pairs while the key is below approved and takes the level of the last
		// pair passed, or of the first pair when none is passed (approved -1 when drawn without a
		// pose). Only the first group whose key equals that level is drawn, and it uses material 0.
		if (lodTable != null) {
			int i = 0;
			for (; i < lodTable.length; ) {
				if (lodTable[i] < approved) {
					i += 2;
				} else if (lodTable[i] == approved) {
					i += 2;
					break;
				} else {
					break;
				}
			}
			
			// With table 0,3,10,2,20,1 and approved 15, keys 0 and 10 pass and 20 stops the walk,
			// giving level 2; approved 10 also gives 2, and approved 25 runs off the end and takes
			// the last level, 1.
			lv = lodTable[i > 0 ? i - 1 : 1];
		}
		
		int mi;
		Material material;

		for (int i = 0; i < faceLength; i++) {
			int k = i * 4;
			mi = faceData[k + 0];
			if (lodTable != null) {
				if (mi != lv) {
					continue;
				}				
				mi = 0;
			}

			material = materials[mi];
 
			// Type 3 and instanced draws skip culling; otherwise isVisible gets a null matrix, so
			// a non-negative bounds index uses the occluder test and a negative one the bounding
			// sphere test.
			if (material.type == 3 || enginDynMatrix != null || isVisible(enginDynMatrix, faceData[k + 3])) {
				RenderContext.updateScaledSize(material.blendMode);
				RenderContext.drawMesh(this, i, enginDynMatrix != null ? fillInstanceBuffer(enginDynMatrix, i) : -1, material, outlineOffset);
				if (enginDynMatrix != null) {
					// Skips the rest of the packed run; the loop increment supplies the last step.
					i += instanceCount - 1;
				}
			}

			if (lodTable != null) {
				break;
			}
		}

		// Restores the default scaled size after the per-material changes.
		RenderContext.updateScaledSize(0);
	}

	/**
	 * Uploads GL buffers on first render; positionBuffer 0 marks them not yet loaded.
	 */
	@Override
	public void render(AdaGL gl) {
		if (!outlineOnly) {
			if (positionBuffer == 0) {
				loadBuffers(gl);
			}
		}
	}

	/**
	 * Skips depth and emissive passes 1 and 2 when the current shader index is below 1, disposed
	 * meshes and draws whose current color alpha is under 0.01, then loads buffers if needed.
	 * Passes 1 and 2 select a named program and draw the item directly; other passes set outline,
	 * offset and flip flags on the item and go through the shader's draw.
	 */
	public void draw(AdaGL gl, FloatBuffer instanceBuffer, int grp, int subMesh, Material material, float distance,
			float outlineOffset, boolean enableVsmShadow, int passType, int flipped) {
		
		/* デプスバッファ深度なし */
		if (ShaderManager.getCurrentIndex() < 1 && (passType == 1 || passType == 2)) {
			return;
		}

		if (memorySize == 0 || memoryUsage == 0 || gl.getColor()[3] < 0.01F) {
			return;
		}

		if (positionBuffer == 0) {
			loadBuffers(gl);
		}

		RenderItem item = prepareRender(gl, instanceBuffer, grp, subMesh, material, distance, enableVsmShadow);
		if (item == null) {
			return;
		}

		/* シェーダ */
		BaseShader program = ShaderManager.getCurrent();
		try {
			switch (passType) {
			case 1:
				program.bindProgram(gl, program.selectProgram(gl, "depth", item));
				program.drawMesh(gl, item);
				break;

			case 2:
				program.bindProgram(gl, program.selectProgram(gl, "geometry_emissive", item));
				program.drawMesh(gl, item);
				break;

			default:
				// enableVsmShadow doubles as the item's outline flag here.
				item.outline = enableVsmShadow;
				item.offset = outlineOffset;
				item.flags = flipped;
				program.draw(gl, item);
			}
			
		} catch (Exception e) {
			e.printStackTrace(System.out);
			throw new ShaderException("Mesh render error " + resourcePath);
		}
	}
	
	/**
	 * Only at quality index 0 or below with a ready render context, grows the scene bounds by the
	 * larger of entries 5 and 7 of the given table. Without a matrix this needs more than eight
	 * entries per group, so 4 groups need a length of at least 40.
	 */
	public void updateSpatialBounds(float[] enginDynMatrix, short[] enableVsmShadow) {		
		if (GsManager.getQualityIndex() <= 0) {
			if (RenderContext.isReady()) {
				if (enginDynMatrix == null) {
					int faceLength = faceData.length / 4;
					if ((enableVsmShadow.length / 8) > faceLength) {
						RenderContext.getScene().getBounds().extend(Math.max(enableVsmShadow[5], enableVsmShadow[7]));					
					}
				} else {
					if (enableVsmShadow.length >= 1) {
						RenderContext.getScene().getBounds().extend(Math.max(enableVsmShadow[5], enableVsmShadow[7]));
					}
				}
			}
		}
	}
	
	/**
	 * With a null matrix and a non-negative index asks the occluder; otherwise transforms the
	 * center by the model-view matrix and tests a sphere whose radius is scaled by the largest
	 * axis scale, so radius 2 with scales 1, 3 and 0.5 gives 6. Any axis scale below 0.0001 counts
	 * as invisible.
	 */
	public boolean isVisible(float[] enginDynMatrix, int idx) {
		if (enginDynMatrix == null && idx >= 0) {
			return Occluder.testBounds(getBoundsAt(idx));
		}

		Matrix4 mat = RenderContext.getModelViewMatrix();
		mat.getScale(tempScale);
	
		if (tempScale.x < 0.0001F || tempScale.y < 0.0001F || tempScale.z < 0.0001F) {
			return false;
		}

		tempVector.set(center);
		mat.transform(tempVector);
		float m = Math.max(Math.max(tempScale.x, tempScale.y), tempScale.z);
		return RenderContext.isVisibleSphere(tempVector, radius * m);
	}
	
	public short[] getIndices() {
		return indices;
	}
	
	public short[] getLodTable() {
		return this.lodTable;
	}
	
	/**
	 * Returns the memory charge to GsMMC; zero memorySize and memoryUsage make draw return early
	 * afterwards.
	 */
	@Override
	public void dispose() {
		GsMMC.freeMemory(memorySize);
		memorySize = 0;
		memoryUsage = 0;
	}

	/**
	 * Outline meshes own no GL objects. The vertex array handle sits at index 7 so one array
	 * serves both deletes: the VAO from offset 7 and the seven buffers from offset 0. Zeroed
	 * handles make render and draw treat the buffers as unloaded.
	 */
	@Override
	public void dispose(AdaGL gl) {
		if (outlineOnly) {
			return;
		}

		int[] deletes = new int[] {
				positionBuffer, normalBuffer, tangentBuffer, uvBuffer, boneWeightBuffer, boneIndexBuffer, indexBuffer, vertexArray
		};
		
		gl.deleteVertexArrays(1, deletes, 7);		
		gl.deleteBuffers(7, deletes, 0);
		
		vertexArray = 0;
		boneIndexBuffer = 0;
		indexBuffer = 0;
		boneWeightBuffer = 0;
		uvBuffer = 0;
		tangentBuffer = 0;
		normalBuffer = 0;
		positionBuffer = 0;
		faceData = null;
		groups = null;
	}

	/**
	 * Matches on resourcePath against either a path string or another mesh; hashCode uses the same
	 * path.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof String) {
			String str = (String)obj;
			return this.resourcePath.equals(str);
		}
		
		if (obj instanceof Mesh) {
			String str = ((Mesh)obj).resourcePath;
			return this.resourcePath.equals(str);
		}
		
		return false;
	}
	
	@Override
	public int getMemory() {
		return memoryUsage;
	}
	
	@Override
	public int hashCode() {
		return this.resourcePath.hashCode();
	}

	/**
	 * True once the frame tick has moved past the last load or flush that used this mesh.
	 */
	@Override
	public boolean isDiscardable() {
		return lastUsedFrame < GsManager.getFrameTick();
	}
}
