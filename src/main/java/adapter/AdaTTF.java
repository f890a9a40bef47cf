/*
 * Rasterises glyphs of a font asset on demand into tiles of one shared alpha texture, then builds
 * GL vertex buffers that draw whole strings from those tiles. Per-glyph metrics come from a ".def"
 * asset read in the constructor and scaled to pixels. getDrawData looks up or builds a string's
 * buffer: bufferStr walks its chars, bufferChar emits one quad per glyph, and getTextureID finds
 * or draws the glyph's tile, evicting least recently used tiles through a linked list and charMap
 * when the atlas is full. Evictions and buffer overflow only set clear; checkStrMap must then run
 * to delete the cached string buffers.
 */
package adapter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;

public final class AdaTTF {

	/**
	 * Mutable int key; lookups reuse the shared key field through setKey, while stored entries
	 * each get their own instance.
	 */
	private class CharKey {
		
		public int ch;
		
		public CharKey() {}
		
		public CharKey(int c) {
			ch = c;
		}
		
		public boolean equals(Object o) {
			return o instanceof CharKey && ch == ((CharKey)o).ch;
		}
		
		public int hashCode() {
			return ch;
		}

		public CharKey setKey(int c) {
			ch = c;
			return this;
		}
	};
	
	private class Data {

		public int character;
		
		public float tw, th;
		public float dw, dh, dx, by, cw;
		
		/**
		 * Reads five floats in the order cw, dw, dh, by, dx, each a fraction of the font size.
		 */
		public Data(DataInputStream dis, int fontSize, float sourceW, float sourceH) throws IOException {
			cw = dis.readFloat();
			dw = dis.readFloat();
			dh = dis.readFloat();
			by = dis.readFloat();
			dx = dis.readFloat();
			
			// The box is rounded up to whole pixels and padded by 8, 4 on each side; dw 0.5 at
			// size 20 gives ceil(10) + 8 = 18.
			dw = (float)Math.ceil(dw * fontSize) + 8;
			dh = (float)Math.ceil(dh * fontSize) + 8;
			
			// Box size in texture coordinates of the sourceW by sourceH atlas.
			tw = dw / sourceW;
			th = dh / sourceH;
			
			dx = (float)Math.floor(dx * fontSize);
			by = (float)Math.ceil(by * fontSize);
			cw *= fontSize;
		}
	}
	
	/**
	 * LRU list entry tying a character to its tile index; head is the most recently used, tail the
	 * least.
	 */
	private class Node {
		
		public int ch;
		public int id;
		
		public Node next;
		public Node last;

		public Node(int c, int i) {
			ch = c;
			id = i;
		}
		
		public boolean equals(Object o) {
			return ch == ((Node)o).ch;
		}
	}
	
	/**
	 * Holds one tile's alpha bytes before upload; pixels holds one bitmap row, so rows are at most
	 * 64 wide.
	 */
	private static ByteBuffer buffer = ByteBuffer.allocate(4 * 1024);
	private static int pixels[] = new int[64];
	/**
	 * Each glyph quad is 6 vertices of x, y, u, v floats, 96 bytes, so this holds 512 glyphs.
	 */
	private static ByteBuffer vcBuf = getNativeByteBuffer(8 * 4 * 6 * 256);
	private static int resetBuffer[] = new int[64 * 64];
	private static int genBuffer[] = new int[1];
	
	private Data[] dataArray;
	private int[] rangeArray;
	
	private Bitmap bitmap;
	private Canvas canvas;
	
	private float hgap;
	private float vgap;
	private float ratio;
	
	private int textureID;
	private int limit;
	
	private float[] textureData;
	
	private Paint paint;
	
	private int fontSize;
	private int sourceW, sourceH;
	private int tileWidth;
	/**
	 * Stack of unused tile indices; top is how many remain.
	 */
	private int[] free;
	/**
	 * curBuffer counts glyphs held in cached string buffers, measured against strBuffer.
	 */
	private int top, curBuffer;
	private char[] charBuffer = new char[1];
	
	/**
	 * Character after the one being buffered, consulted for zero-width glyphs.
	 */
	private char next;
	
	private Node head;
	private Node tail;
	private HashMap<CharKey, Node> charMap = new HashMap<CharKey, Node>(256 * 16);
	/**
	 * Keyed by String or CharKey; values are {texture, vertex buffer, vertex count, width * 100,
	 * font size, 0}.
	 */
	private HashMap<Object, int[]> strMap = new HashMap<Object, int[]>(256 * 32);
	
	private CharKey key = new CharKey();
	
	private boolean clear;
	
	/**
	 * Metrics of the previously buffered glyph; its character field records which code used it.
	 */
	private Data last;
	private int strBuffer;

	public AdaTTF(int font, int size, int width, int height, int buffer, float h, float v, float r) {
		Typeface typeface = Typeface.createFromAsset(AdaIO.getContext().getAssets(), "font" + font + ".bin");
		
		try {
			DataInputStream dis = new DataInputStream(AdaIO.getContext().getAssets().open("font" + font + ".def"));

			// Ranges come as triplets of start, end (exclusive) and a base offset into dataArray.
			rangeArray = new int[dis.readInt()];
			for (int i = 0; i < rangeArray.length; i++) 
				rangeArray[i] = dis.readInt();
			dataArray = new Data[dis.readInt()];
			for (int i = 0; i < dataArray.length; i++) 
				dataArray[i] = new Data(dis, size, width, height);
			dis.close();
			
			// The space glyph's advance is forced to a quarter of the size.
			Data data = getData(32);
		    data.cw = (float)size * 0.25f;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Don't load font " + font);
		}
		
		// Tile height: the pixel size plus the 8 pixels of padding.
		fontSize = size + 8;
		
		sourceW = width;
		sourceH = height;
		// Width rounded up to a multiple of 4; size 21 gives fontSize 29 and tileWidth 32.
		tileWidth = (int)(Math.ceil(fontSize / 4.0f) * 4);
		// Tiles that fit the atlas; 512 by 512 with 32 by 29 tiles gives 16 * 17 = 272.
		limit = (width / tileWidth) * (height / fontSize);
		
		bitmap = Bitmap.createBitmap(tileWidth, fontSize, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(bitmap);
		paint = new Paint();
		paint.setTypeface(typeface);
		paint.setTextSize(size);
		paint.setAntiAlias(true);
		
		free = new int[limit];
		// Filled in descending order so the first pop hands out tile 0.
		for (int i = 0; i < limit; i++) {
			free[i] = limit - i - 1;
		}
		top = limit;
		
		ratio = r;
		hgap = h;
		vgap = v;
		strBuffer = buffer;
	}

	private void appendNode(Node node) {
		if (head != null) {
			node.next = head;
			head.last = node;
			head = node;
		} else {
			head = tail = node;
		}
		charMap.put(new CharKey(node.ch), node);
	}
	
	private float bufferChar(AdaGL gl, int c, float x, boolean v, float w) {	// vertical
		int cID = getTextureID(gl, c);
		float ratio = getRatio(c);
		boolean bv = v && c > 255;
		Data data = getData(c);
		
		float	minx = x + data.dx 			- 4;
		float	maxx = minx + data.dw * ratio;
		float	miny = dataArray[0].by - data.by - 4;
		float	maxy = data.dh + miny;
		
		// Zero-advance glyphs are lowered by by - dh when the previous glyph also has no advance
		// or the next is 'ำ', except after codes 3640 to 3642 unless the next is 'ำ'.
		if (data.cw == 0) {
			if ((last != null && last.cw == 0 || next == 'ำ') && (last == null || last.character < (char)3640 || last.character > (char)3642 || next == 'ำ')) {
				float offset = data.by - data.dh;
				miny -= offset; maxy -= offset;
			}
		}
		last = data;
		last.character = c;
		
		int index = cID * 2;
		float minu = textureData[index + 0];
		float minv = textureData[index + 1];
		float maxu = minu + data.tw;
		float maxv = minv + data.th;

		// A non-zero w keeps only the middle third of the tile and stretches it to width w, as the
		// bold underline does.
		if (w != 0) {
			float lu = data.tw / 3;
			minu += lu;
			maxu -= lu;
			
			minx += 4; miny += 6;
			maxx = w + 4; maxy += 6;
		}
		
		// Two triangles, corners 0-1-2 and 0-2-3; in vertical mode corners are swapped to rotate
		// the glyph.
		vcBuf.putFloat(minx);	// 0
		vcBuf.putFloat(bv ? maxy : miny);
		vcBuf.putFloat(minu);
		vcBuf.putFloat(minv);

		vcBuf.putFloat(bv ? maxx : minx);	// 1
		vcBuf.putFloat(maxy);
		vcBuf.putFloat(minu);
		vcBuf.putFloat(maxv);
	
		vcBuf.putFloat(maxx);	// 2
		vcBuf.putFloat(bv ? miny : maxy);
		vcBuf.putFloat(maxu);
		vcBuf.putFloat(maxv);
	
		vcBuf.putFloat(minx);	// 0
		vcBuf.putFloat(bv ? maxy : miny);
		vcBuf.putFloat(minu);
		vcBuf.putFloat(minv);

		vcBuf.putFloat(maxx);	// 2
		vcBuf.putFloat(bv ? miny : maxy);
		vcBuf.putFloat(maxu);
		vcBuf.putFloat(maxv);

		vcBuf.putFloat(bv ? minx : maxx);	// 3
		vcBuf.putFloat(miny);
		vcBuf.putFloat(maxu);
		vcBuf.putFloat(minv);
		
		// Returned advance adds the vertical or horizontal gap.
		return data.cw * ratio + (bv ? vgap : hgap);
	}

	private int[] bufferStr(AdaGL gl, String str, Object key) {
		// A leading '@' selects vertical layout and '#' an underline; either prefix is skipped.
		boolean v = str.charAt(0) == '@';
		boolean bold = str.charAt(0) == '#';
		
		int len = str.length();
		float gap = (float)(fontSize - 8) * 0.25f * ratio;
		float oX = 0;
		int size = 0;
				
		vcBuf.clear();
		// size counts characters that emit no quad, spaces and control codes.
		for (int i = (v || bold ? 1 : 0); i < len; i++) {
			if (i < (len - 1))
				next = str.charAt(i + 1);
			
			char c = str.charAt(i);
			
			if (c == ' ') {
				oX += gap;
				size++;
			} else if (c < ' ') {
				size++;
			} else {
				oX += bufferChar(gl, c, oX, v, 0);
			}
		}
		
		if (bold) {
			bufferChar(gl, '_', 0, false, oX);
			size--;
		}
		vcBuf.flip();
	
		// Turns the skip count into the quad count; "#ab c" skips one space, the underline cancels
		// it, so 5 - 0 - 1 = 4 quads.
		size = len - size;
		size -= (v || bold ? 1 : 0);
		int[] data = new int[] {textureID, buildVertexBuffer(gl, gl.AGL_ARRAY_BUFFER, vcBuf), 
				size * 6, (int)(oX * 100), fontSize - 8, 0};
		
		// Purging is deferred: the flag is only acted on by checkStrMap.
		if (curBuffer >= strBuffer)
			clear = true;
		
		strMap.put(key, data);
		curBuffer += size;

		return data;
	}
	
	private int buildTexture(AdaGL gl) {
		gl.genTextures(1, genBuffer, 0);
		// bindTexture returns the previous binding, restored once the texture is set up.
		int original = gl.bindTexture(gl.AGL_TEXTURE_2D, genBuffer[0]);
		
		gl.texParameterf(gl.AGL_TEXTURE_2D, gl.AGL_TEXTURE_WRAP_S, gl.AGL_CLAMP_TO_EDGE);
		gl.texParameterf(gl.AGL_TEXTURE_2D, gl.AGL_TEXTURE_WRAP_T, gl.AGL_CLAMP_TO_EDGE);
		gl.texParameterf(gl.AGL_TEXTURE_2D, gl.AGL_TEXTURE_MIN_FILTER, gl.AGL_LINEAR);
        gl.texParameterf(gl.AGL_TEXTURE_2D, gl.AGL_TEXTURE_MAG_FILTER, gl.AGL_LINEAR);

		// A zeroed direct buffer, so the atlas starts fully transparent.
		ByteBuffer buffer = getNativeByteBuffer(sourceW * sourceH);
		gl.texImage2D(gl.AGL_TEXTURE_2D, 0, gl.AGL_ALPHA, sourceW, sourceH, 0, gl.AGL_ALPHA, gl.AGL_UNSIGNED_BYTE, buffer);
		
        gl.bindTexture(gl.AGL_TEXTURE_2D, original);
		
		return genBuffer[0];
	}

	private void buildTextureBuffer(AdaGL gl) {
		textureID = buildTexture(gl);
		
		// Tiles are laid out row-major with gap per row; with gap 17, tile 20 sits at column 3,
		// row 1.
		int gap = sourceW / tileWidth;
		textureData = new float[limit * 2];
		
		for (int i = 0, index = 0; i < limit; i++) {
			float x = (i % gap) * tileWidth;
			float y = (i / gap) * fontSize;

			textureData[index++] = x / sourceW;
			textureData[index++] = y / sourceH;
		}
	}

	public static int buildVertexBuffer(AdaGL gl, int type, ByteBuffer target) {
		gl.genBuffers(1, genBuffer, 0);
		gl.bindBuffer(type, genBuffer[0]);
		gl.bufferData(type, target.limit(), target,	gl.AGL_STATIC_DRAW);
		
		return genBuffer[0];
	}
	
	private void clearStrMap(AdaGL gl) {
		Iterator<int[]> iter = strMap.values().iterator();
		while (iter.hasNext()) {
			int[] data = iter.next();
			
			gl.deleteVertexArrays(1, data, 5);
			gl.deleteBuffers(1, data, 1);
		}
		
		strMap.clear();
	}
	
	private Data getData(int c) {
	    // For a range (65, 91, 10), 'C' maps to 67 - 65 + 10 + 1 = 13; codes outside every range
	    // get dataArray[0].
	    for (int i = 0; i < rangeArray.length; i += 3) {
	    	int start = rangeArray[i + 0];
	    	int end   = rangeArray[i + 1];
	    	
	    	if (c >= start && c < end)
	    		return dataArray[(c - start + rangeArray[i + 2] + 1)];
	    }
	    
	    return dataArray[0];
	}
	
	public static ByteBuffer getNativeByteBuffer(int size) {
		// Direct and in native order, as GL uploads read it.
		ByteBuffer buffer = ByteBuffer.allocateDirect(size);
		buffer.order(ByteOrder.nativeOrder());

		return buffer;
	}
	
	private Node getNode(int c) {
		Node node = charMap.get(key.setKey(c));
		
		// A hit is unlinked and moved to head, so the tail stays the least recently used.
		if (node != null && node != head) {
			if (node != tail) {
				node.last.next = node.next;
				node.next.last = node.last;
			} else {
				tail = tail.last;
				tail.next = null;
			}

			node.last = null;
			node.next = head;
			head.last = node;
			head = node;
		}
		
		return node;
	}

	private float getRatio(int c) {
		// Digits and codes above 12288 keep full width; others are scaled by ratio.
		if (c > 12288 || (c <= 57 && c >= 48))
			return 1;
		return ratio;
	}
	
	private int getTextureID(AdaGL gl, int c) {
		// The texture is created on first use, when a GL context is present.
		if (textureID == 0)
			buildTextureBuffer(gl);

		Node node = getNode(c);
		if (node != null) {
			return node.id;
		}

		// When full, tails are evicted down to three quarters; limit 272 frees 68 tiles, and
		// cached strings may point at them, hence clear.
		if (charMap.size() == limit) {
			int size = limit - (limit >> 2);	// 3 / 4
			
			while (charMap.size() > size) {
				node = removeNode();
		
				free[top++] = node.id;
			}
			
			clear = true;
		}
		
		node = new Node(c, free[--top]);
		appendNode(node);
		
		bitmap.setPixels(resetBuffer, 0, tileWidth, 0, 0, tileWidth, fontSize);
		
		charBuffer[0] = (char) c;
		Data data = getData(c);

		float posX = 4 - data.dx, posY = 4 + data.by;
		// Black outline stroke, black fill, then white fill give an outlined glyph.
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFF000000);
		paint.setStrokeWidth(5);
		canvas.drawText(charBuffer, 0, 1, posX, posY, paint);

		paint.setStyle(Paint.Style.FILL);
		canvas.drawText(charBuffer, 0, 1, posX, posY, paint);

		paint.setColor(0xFFFFFFFF);
		canvas.drawText(charBuffer, 0, 1, posX, posY, paint);
		
		buffer.clear();
		for (int i = 0; i < fontSize; i++) {
			bitmap.getPixels(pixels, 0, tileWidth, 0, i, tileWidth, 1);
			
			for (int j = 0; j < tileWidth; j++) {
				int	p = pixels[j] & 0xFF,
					alpha = pixels[j] >>> 24;
				
				// Opaque pixels map to 128..255 by their low byte, translucent ones to 0..127 by
				// alpha.
				if (alpha >= 255)
					buffer.put((byte)((p / 2) + 128));
				else
					buffer.put((byte)(alpha / 2));
			}
		}
		buffer.flip();
		
		int gap = sourceW / tileWidth;
		
		int texture = gl.bindTexture(gl.AGL_TEXTURE_2D, textureID);
		gl.texSubImage2D(gl.AGL_TEXTURE_2D, 0, (node.id % gap) * tileWidth, 
						(node.id / gap) * fontSize, tileWidth, fontSize, gl.AGL_ALPHA, gl.AGL_UNSIGNED_BYTE, buffer);
		
		// Only rebinds when another texture was bound before.
		if (texture != textureID)
			gl.bindTexture(gl.AGL_TEXTURE_2D, texture);
		
		return node.id;
	}
	
	private Node removeNode() {
		// Callers must ensure the list is non-empty.
		Node node = tail;
		
		if (node != head) {	// still more than one node in list
			tail = tail.last;
			tail.next = null;
		} else {			// now there is only one node left
			head = tail = null;
		}
		
		charMap.remove(key.setKey(node.ch));
		
		return node;
	}
	
	public float charWidth(int c) {
		if (c > 32)
			return getData(c).cw * getRatio(c);
		// The space is a quarter of the default glyph's advance; codes below 32 return the code
		// itself.
		return c == 32 ? dataArray[0].cw * 0.25f : c;
	}
	
	public void checkStrMap(AdaGL gl) {
		if (!clear)
			return;
		
		curBuffer = 0;
		clear = false;
		clearStrMap(gl);
		
	}
	
	/**
	 * Drops the atlas and every tile assignment, then forces the string cache purge since all
	 * buffers refer to old tiles.
	 */
	public void clearTexture(AdaGL gl) {
		if (textureID != 0) {
			genBuffer[0] = textureID;
			gl.deleteTextures(1, genBuffer, 0);
			textureID = 0;
		}
		
		charMap.clear();
		head = tail = null;
		
		for (int i = 0; i < limit; i++) {
			free[i] = limit - i - 1;
		}
		top = limit;
		
		clear = true;
		checkStrMap(gl);
	}
	
	public void destroy() {
		bitmap.recycle();
	}
	
	public int[] getDrawData(AdaGL gl, int c) {
		// A miss is cached under a new CharKey, as the shared key keeps changing.
		int[] data = strMap.get(key.setKey(c));
		return data == null ? bufferStr(gl, String.valueOf(c), new CharKey(c)) : data;
	}
	
	public int[] getDrawData(AdaGL gl, String str) {
		int[] data = strMap.get(str);
		return data == null ? bufferStr(gl, str, str) : data;
	}
}
