/*
 * Holds the drawing parameters for one sprite: seven rows of four floats, each with a fifth "set"
 * flag, plus three texture slots, a name and a mode. load fills these from a script array, and
 * draw pushes them to the GL adapter. Rows 0–2 go to shader arguments 3–5 only when flagged. Rows
 * 3–6 hold the matrix that setMatrix writes and are sent as matrix 3.
 */
package common;

import adapter.AdaGL;

import core.Matrix4;
import core.ObjVector;

import drawable.ImageSpace;
import engine.ImageSprite;

public final class SpriteState{
	public float[][] rows=new float[7][5];
	public Renderable2[] textures=new Renderable2[3];
	public String name;
	public int mode;
	/**
	 * Only the flags are cleared, so draw skips rows 0–2 until they are set again, while matrix
	 * rows keep their old values.
	 */
	public void reset() {
		for(int j=0;j<rows.length;j++) {
			rows[j][4]=0;
		}
		name=null;
		mode=0;
		for(int j=0;j<textures.length;j++) {
			textures[j]=null;
		}
	}
	public void setRow(int id,float x,float y,float z,float w) {
		float[] ar=rows[id];
		ar[0]=x; ar[1]=y; ar[2]=z; ar[3]=w; ar[4]=1;
	}
	/**
	 * Each entry is read with getDec, so numbers, decimals and biggers are all accepted.
	 */
	public void setRowFromObj(int id,ScriptObj obj) {
		float[] r=rows[id];
		ObjVector ls=obj.getAry();
		r[0]=((ScriptObj)ls.get(0)).getDec();
		r[1]=((ScriptObj)ls.get(1)).getDec();
		r[2]=((ScriptObj)ls.get(2)).getDec();
		r[3]=((ScriptObj)ls.get(3)).getDec();
		r[4]=1;
	}
	public void setName(String nm) {
		setNameMode(nm,0);
	}
	public void setNameMode(String nm,int mode) {
		name=nm;
		this.mode=mode;
	}
	//不含'.'的按名字查找，否则按文件加载
	public void setTexture(int id,String url) {
		// Names without a dot are looked up in ImageSpace; names with a dot are loaded as image
		// files.
		Renderable2 im=(Renderable2)(url.indexOf('.')<0?ImageSpace.lookup(url):ImageSprite.loadImage(url));
		textures[id]=im;
	}
	public void draw(AdaGL gl,RenderItem itm) {
		// Only slots 0 and 1 are drawn, into texture ids 1 and 2.
		for(int j=0;j<2;j++) if(textures[j]!=null)itm.textureIds[j+1]=textures[j].getTextureId(gl);
		for(int j=0;j<3;j++) {
			int id=3+j;
			if(gl.hasArg(id))if(rows[j][4]>0)gl.setUniArg(id,rows[j]);
		}
		// Matrix rows are sent without checking their flags.
		if(gl.hasMat(3))for(int j=0;j<4;j++) {
			float[] rw=rows[3+j];
			gl.setUniMat(3,j,rw[0],rw[1],rw[2],rw[3]);
		}
	}
	/**
	 * Entries 0–6 fill rows, 7–8 fill texture slots 0–1 and 9 sets the name. Null entries are
	 * skipped, leaving earlier values, and entries past 9 are ignored.
	 */
	public void load(ScriptObj obj) {
		ObjVector ls=obj.getAry();
		int sz=ls.size();
		for(int j=0;j<sz;j++) {
			ScriptObj tb=(ScriptObj)ls.get(j);
			if(tb.type()==0) continue;
			switch(j) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				setRowFromObj(j,tb);
				break;
			case 7:
			case 8:
				setTexture(j-7,tb.getStr());
				break;
			case 9:
				setName(tb.getStr());
				break;
			}
		}
	}
	/**
	 * Flags are copied with the rows, and textures are copied as references.
	 */
	public void copyFrom(SpriteState ss) {
		for(int j=0;j<rows.length;j++) {
			float[] rw=rows[j];
			for(int k=0;k<rw.length;k++) rw[k]=ss.rows[j][k];
		}
		name=ss.name;
		mode=ss.mode;
		for(int j=0;j<textures.length;j++) textures[j]=ss.textures[j];
	}
	public void setMatrix(Matrix4 mot) {
		setRow(3,mot.m00,mot.m10,mot.m20,mot.m30);
		setRow(4,mot.m01,mot.m11,mot.m21,mot.m31);
		setRow(5,mot.m02,mot.m12,mot.m22,mot.m32);
		setRow(6,mot.m03,mot.m13,mot.m23,mot.m33);
	}
}
