package drawable;

import adapter.AdaGL;

import common.RenderItem;
import common.ScriptObj;
import common.Toolkit;

import core.ObjVector;

import engine.GsMMC;
import engine.RenderContext;
import engine.ShaderManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import shader.BaseShader;

/**
 * Helpers that draw simple 2D shapes through the current shader.
 */
public final class ShapeRenderer {

	/**
	 * Static trigonometric lookup table used for circle rendering.
	 * 
	 * <p>Holds a (0, 0) point followed by cos/sin pairs for 0..360 degrees.
	 */
	private static ByteBuffer trigTable = Toolkit.getNativeBuffer(2896);

	/**
	 * Pre-allocated scratch buffer for temporary vertex data packing.
	 */
	private static ByteBuffer vertexScratch = Toolkit.getNativeBuffer(256);

	static {
		// Account for the native buffers
		GsMMC.applyMemory(ShapeRenderer.trigTable.capacity());
		GsMMC.applyMemory(ShapeRenderer.vertexScratch.capacity());

		// A (0,0) centre precedes the 361 cos/sin pairs: 362 pairs x 8 bytes = 2896 bytes.
		ShapeRenderer.trigTable.putFloat(0);
		ShapeRenderer.trigTable.putFloat(0);

		// Inclusive bound, so the 360-degree point repeats the first and closes the circle.
		for (int index = 0; index <= 360; ++index) {
			final double radians = Math.toRadians(index);
			ShapeRenderer.trigTable.putFloat((float) Math.cos(radians));
			ShapeRenderer.trigTable.putFloat((float) Math.sin(radians));
		}
		((Buffer) ShapeRenderer.trigTable).flip();
	}

	/**
	 * Writes the count and the decimal values of the vector into the render byte buffer.
	 *
	 * @param trg vector of script objects
	 * @return start position of the written data
	 */
	public static int writeScriptFloats(final ObjVector trg) {
		final int count = trg.size();
		// One int for the count plus one float per value: 6 values need 28 bytes.
		final ByteBuffer buffer = RenderContext.getByteBuffer((count + 1) * 4);  // + count
		final int start = buffer.position();
		buffer.putInt(count);
		for (int index = 0; index < count; ++index) {
			// Every element must be a ScriptObj or the cast throws ClassCastException.
			buffer.putFloat(((ScriptObj) trg.get(index)).getDec());
		}
		return start;
	}

	/**
	 * draws 1 triangle.
	 *
	 * @param adapterGL GL rendering state object
	 * @param x1 X coord 1.
	 * @param y1 Y coord 1.
	 * @param x2 X coord 2.
	 * @param y2 Y coord 2.
	 * @param x3 X coord 3.
	 * @param y3 Y coord 3.
	 */
	public static void drawTriangle(final AdaGL adapterGL, final float x1, final float y1, final float x2,
			final float y2,
			final float x3, final float y3) {
		final RenderItem item = RenderItem.obtain();
		final BaseShader shader = ShaderManager.getCurrent();
		// Transfer the data 3 points
		final ByteBuffer buffer = ShapeRenderer.vertexScratch;
		((Buffer) buffer).clear();
		buffer.putFloat(x1);
		buffer.putFloat(y1);
		buffer.putFloat(x2);
		buffer.putFloat(y2);
		buffer.putFloat(x3);
		buffer.putFloat(y3);
		((Buffer) buffer).flip();
		item.indexBuffer = buffer;

		item.baseVertex = 4;
		item.indexOffset = 0;
		item.indexCount = 3;
		shader.drawShape(adapterGL, item, 2);
	}

	/**
	 * Draws a rectangle given a starting point, width and height.
	 *
	 * @param adapterGL GL rendering state object
	 * @param x X coord of the starting point.
	 * @param y Y coord of the staring point.
	 * @param width rectangle width.
	 * @param height rectangle height.
	 * @param drawMode draw mode passed to the shader.
	 */
	public static void drawRect(final AdaGL adapterGL, final float x, final float y, final float width,
			final float height, final int drawMode) {
		// Initialize the instance data
		final RenderItem item = RenderItem.obtain();
		final BaseShader shader = ShaderManager.getCurrent();
		final ByteBuffer buffer = ShapeRenderer.vertexScratch;
		((Buffer) buffer).clear();
		final float right = width + x;
		final float bottom = height + y;
		// Corners go right-bottom, right-top, left-top, left-bottom.
		buffer.putFloat(right);
		buffer.putFloat(bottom);
		buffer.putFloat(right);
		buffer.putFloat(y);
		buffer.putFloat(x);
		buffer.putFloat(y);
		buffer.putFloat(x);
		buffer.putFloat(bottom);
		((Buffer) buffer).flip();
		item.indexBuffer = buffer;

		item.baseVertex = drawMode;
		item.indexOffset = 0;
		item.indexCount = 4;
		shader.drawShape(adapterGL, item, 2);
	}

	/**
	 * Draws the circle.
	 *
	 * @param adapterGL GL rendering state object
	 * @param x X coord of the center point.
	 * @param y Y coord of the center point.
	 * @param radius circle radius.
	 * @param angle angle in degrees.
	 * @param edges specifies number of points on the edge of the circle.
	 * @param drawMode draw mode passed to the shader.
	 */
	public static void drawCircle(final AdaGL adapterGL, final float x, final float y, final float radius,
			final float angle,
			final int edges, final int drawMode) {
		final RenderItem item = RenderItem.obtain();
		final BaseShader shader = ShaderManager.getCurrent();
		adapterGL.pushMatrix();
		adapterGL.translate(x, y, 0);
		adapterGL.rotate(angle, 0, 0, 1);
		// The table holds a unit circle; the matrix supplies centre, rotation and radius, and is
		// restored after the draw.
		adapterGL.scale(radius, radius, 1);

		// Limit the number of edges to the table size
		final int count = Math.min(360, Math.abs(edges));

		item.indexBuffer = ShapeRenderer.trigTable;

		item.baseVertex = drawMode;
		if (drawMode != 3) {
			item.indexOffset = 0;
			// Includes the centre and count+1 rim points: 360 edges use all 362 pairs.
			item.indexCount = count + 2;
		} else {  // if 3, skip the 0, 0 point
			item.indexOffset = 1;
			item.indexCount = count;
		}
		shader.drawShape(adapterGL, item, 2);

		adapterGL.popMatrix();
	}

	/**
	 * Draws a polygon from point data written by writeScriptFloats.
	 *
	 * @param adapterGL GL rendering state object.
	 * @param trg buffer holding the data.
	 * @param size start position of the data: [ [int count] [float, float] ... ]
	 * @param drawMode draw mode passed to the shader.
	 */
	public static void drawPolygon(final AdaGL adapterGL, final ByteBuffer trg, final int size,
			final int drawMode) {
		final RenderItem item = RenderItem.obtain();
		final BaseShader shader = ShaderManager.getCurrent();

		// Read the number of values stored at the start position
		((Buffer) trg).position(size);
		// Reading the count moves the position to the first coordinate, at size + 4.
		final int count = trg.getInt();
		// Limit the number of coords: count floats of 4 bytes
		((Buffer) trg).limit(size + 4 + (count * 4));
		item.indexBuffer = trg;

		item.baseVertex = drawMode;
		item.indexOffset = 0;
		// The count is in floats, read as x,y pairs: 8 floats give 4 points, and an odd last float
		// is dropped.
		item.indexCount = count / 2;
		shader.drawShape(adapterGL, item, 2);

		((Buffer) trg).clear();
	}
}
