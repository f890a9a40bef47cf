/*
 * Holds a material's render settings, up to five texture paths and four color floats, filled from
 * a binary stream, a positional script array or another material. Paths become loaded images only
 * when resolveTextures runs, and bindTextures then writes each image's texture id into a
 * RenderItem for Mesh.prepareRender.
 */
package common;

import adapter.AdaGL;

import core.ObjVector;

import engine.ImageSprite;

import java.io.DataInputStream;

public final class Material {
	/**
	 * Mesh.prepareRender switches on this to fill texture slot 5 for types 1, 2 and 4, and
	 * Mesh.renderBatches draws type 3 without a visibility test.
	 */
	public int type;
	public String name;
	public int sortOrder;
	public int blendMode;
	public int cullMode;
	public int alphaMode;
	public float alphaCutoff;
	
	public float shininess;
	public String[] textureNames = new String[5];
	public Renderable2[] textures = new Renderable2[5];
	public float[] colors = new float[4];
	
	public Material() {
		
	}
	
	/**
	 * Stream order is type, optional name, sort order, blend and cull modes, five optional texture
	 * paths, four colors, then alpha mode, cutoff and shininess; textures stay unresolved.
	 */
	public Material(DataInputStream dis) throws Exception  {
		type = dis.readInt();
		name = readOptionalString(dis);
		sortOrder = dis.readInt();
		blendMode = dis.readInt();
		cullMode = dis.readInt();
		
		for (int i = 0; i < 5; i++) {
			textureNames[i] = readOptionalString(dis);
		}
		
		for (int i = 0; i < 4; i++) {
			colors[i] = dis.readFloat();
		}
		
		alphaMode = dis.readInt();
		alphaCutoff = dis.readFloat();
		shininess = dis.readFloat();
	}
	
	private Renderable2 findTexture(String path) {
		if (path != null) {
			return ImageSprite.loadImage(path);
		}
		
		return null;
	}
	
	/**
	 * Each optional string is a boolean flag followed by a UTF string only when the flag is true;
	 * a false flag gives null.
	 */
	private static String readOptionalString(DataInputStream dis) throws Exception {
		if (dis.readBoolean()) {
			return dis.readUTF();
		}
		
		return null;
	}
	
	/**
	 * Maps an empty script string to null so resolveTextures leaves that slot without an image.
	 */
	private String readStringValue(ScriptObj obj) {
		String str = obj.getStr();
		return str.length() == 0 ? null : str;
	}
	
	public void resolveTextures() {
		for(int i = 0; i < 5; i++) {
			textures[i] = findTexture(textureNames[i]);
		}
	}
	
	/**
	 * Marks the item ready, then copies each resolved texture's id into the matching slot; the
	 * first id of 0 clears ready and stops, leaving later slots unset, and Mesh.prepareRender then
	 * drops the item.
	 */
	public void bindTextures(AdaGL gl, RenderItem item) {
		int texId;
		item.ready = true;		
		for (int i = 0; i < 5; i++) {
			if (textures[i] != null) {
				texId = textures[i].getTextureId(gl);
				item.textureIds[i] = texId;

				if (texId == 0) {
					item.ready = false;
					break;				
				}
			}
		}
	}
	
	/**
	 * Entries are positional in an order unlike the stream constructor: alpha mode, cutoff and
	 * shininess sit at 10 to 12 and colors at 13 to 16. Entries of type 0 keep the current value,
	 * and indices past 16 are ignored.
	 */
	public void parseFrom(ScriptObj obj) {
		ObjVector arr = obj.getAry();
		int k = arr.size();
		ScriptObj mem;
		
		for (int i = 0; i < k; i++) {
			mem = (ScriptObj)arr.get(i);
			if (mem.type() == 0) {
				continue;
			}

			switch (i) {
			case 0:
				this.type = mem.getNum();
				break;
			case 1:
				this.name = mem.getStr();
				break;
			case 2:
				this.sortOrder = mem.getNum();
				break;
			case 3:
				this.blendMode = mem.getNum();
				break;
			case 4:
				this.cullMode = mem.getNum();
				break;
			case 5:
				this.textureNames[0] = readStringValue(mem);
				break;
			case 6:
				this.textureNames[1] = readStringValue(mem);
				break;
			case 7:
				this.textureNames[2] = readStringValue(mem);
				break;
			case 8:
				this.textureNames[3] = readStringValue(mem);
				break;
			case 9:
				this.textureNames[4] = readStringValue(mem);
				break;
			case 10:
				this.alphaMode = mem.getNum();
				break;
			case 11:
				this.alphaCutoff = mem.getDec();
				break;
			case 12:
				this.shininess = mem.getDec();
				break;
			case 13:
				this.colors[0] = mem.getDec();
				break;
			case 14:
				this.colors[1] = mem.getDec();
				break;
			case 15:
				this.colors[2] = mem.getDec();
				break;
			case 16:
				this.colors[3] = mem.getDec();
				break;
			}
		}
	}
	
	/**
	 * Copies settings and texture paths but not the resolved textures array, so resolveTextures
	 * must run before this material binds textures.
	 */
	public void copyFrom(Material mtl) {
		this.type = mtl.type;
		this.name = mtl.name;
		this.sortOrder = mtl.sortOrder;
		this.blendMode = mtl.blendMode;
		this.cullMode = mtl.cullMode;
		
		for (int i = 0; i < 5; i++) {
			this.textureNames[i] = mtl.textureNames[i];
		}
		
		for (int i = 0; i < 4; i++) {
			this.colors[i] = mtl.colors[i];
		}
		
		this.alphaMode = mtl.alphaMode;
		this.alphaCutoff = mtl.alphaCutoff;
		this.shininess = mtl.shininess;
	}
}
