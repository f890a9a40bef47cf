/*
 * Drives the engine for an application host. The constructor runs edition.cs, sets up memory and
 * resource caches, and schedules a restart. updateFrame is the logic tick: once the screen size is
 * known it computes the layout; a restart tick clears scenes, lower-case globals and resource
 * caches and runs config.cs; other ticks process pending loads and input, then update all scenes
 * inside a render batch. paintFrame consumes the rendering on the GL side, skipping paints after
 * setting changes and rebuilding shaders when quality changes. It then optionally draws a debug
 * overlay and saves a screenshot. Static fields share frame count, scale and viewport with other
 * engine classes.
 */
package engine;

import adapter.AdaApplication;
import adapter.AdaContext;
import adapter.AdaGL;
import adapter.AdaHTTP;
import adapter.AdaIO;
import adapter.Manager;

import common.Extend;
import common.GsScriptBridge;
import common.MatrixEntry;
import common.Mesh;
import common.Record;
import common.ScriptObj;
import common.ScriptScene;
import common.Skeleton;
import common.Toolkit;

import core.HashMap;
import core.ObjVector;

import drawable.Button2;
import drawable.ImageSpace;
import drawable.QuadBatch;

import math.Occluder;
import math.Terrain;

import network.NetworkConnection;

import shader.BaseShader;
import shader.FlowlightShader;
import shader.OutlineShader;

import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class GsManager implements Manager {

	/**
	 * Read from the White global right after edition.cs runs in the constructor.
	 */
	public static boolean whiteBackground;
	/**
	 * Both extension flags are filled by checkGlExtensions on the paint that consumes needRepaint.
	 */
	protected static boolean packedDepthStencilSupported;
	protected static boolean depthTextureSupported;
	/**
	 * Bumped once on a restart tick and once on every normal update. ScriptSettings.refreshCache
	 * copies it.
	 */
	protected static int frameTick;
	protected static float screenScale;
	/**
	 * Both start at -1, which the value 1 that Editor and Emulator write never equals. The first
	 * apply call therefore releases images and schedules skipped paints.
	 */
	protected static int resolutionIndex = -1;
	protected static int qualityIndex = -1;
	/**
	 * Set by updateScreenLayout. viewScale is real pixels per logical unit, and the offsets are
	 * real-pixel margins.
	 */
	protected static float offsetX, offsetY, viewScale;
	/**
	 * Returned directly, not copied, so callers see later layout updates.
	 */
	protected static int[] viewport = new int[4];
	/**
	 * Design limits saved on the first editor prepare request. A later request for default sizing
	 * can restore them after a fixed-size request overwrote the settings.
	 */
	private static int defaultMaxScreenW;
	private static int defaultMinScreenW;
	private static int defaultMaxScreenH;
	private static int defaultMinScreenH;
	public static void incrementFrameTick() {
		frameTick++;
	}

	public static int getFrameTick() {
		return frameTick;
	}

	public static float getScreenScale() {
		return screenScale;
	}

	public static float getOffsetX() {
		return offsetX;
	}

	public static float getOffsetY() {
		return offsetY;
	}

	public static float getViewScale() {
		return viewScale;
	}

	public static boolean hasPackedDepthStencil() {
		return packedDepthStencilSupported;
	}

	public static boolean hasDepthTexture() {
		return depthTextureSupported;
	}

	public static int getResolutionIndex() {
		return resolutionIndex;
	}

	public static int getQualityIndex() {
		return qualityIndex;
	}
	
	public static int[] getViewport() {
		return viewport;
	}

	/**
	 * While this stays positive after updateFrame decrements it, the batch is returned instead of
	 * released. restart sets 4, showNotify sets 2, and requestWaitFrames can only raise it.
	 */
	protected int waitFrames;
	protected long startTime;
	protected long pauseTime;
	/**
	 * Sensor values times 10, truncated toward zero; for example, 9.81 becomes 98.
	 */
	protected int[] gravity = new int[3];
	/**
	 * Value shown on the overlay's last row: ScriptObj.count, taken and reset on every sixth
	 * overlay draw.
	 */
	protected int cachedFps;
	protected int fpsSampleCount;
	/**
	 * Until the host reports a non-zero size, updateFrame returns before doing anything else.
	 */
	protected boolean screenReady;
	/**
	 * needRestart costs one whole update tick in updateFrame. needRepaint costs one paint in
	 * paintFrame.
	 */
	protected boolean needRestart;
	protected boolean needRepaint;
	/**
	 * Paints still to skip after a resolution or quality change.
	 */
	protected int pendingFrames;
	/**
	 * Non-null means the next paint that gets past the skip checks saves the frame to this path
	 * and clears it.
	 */
	protected String screenshotPath;
	protected boolean inputEnabled = true;
	protected boolean exitRequested;
	protected AdaHTTP http;
	protected NetworkConnection networkConnection;
	protected AdaContext context;
	protected AdaApplication application;
	protected Extend extend;
	/**
	 * Bridge handed to every VM that runScript creates.
	 */
	protected GsScriptBridge cache;

	/**
	 * edition.cs runs before the White flag and the memory budget are read, so values it writes to
	 * those globals take effect. restart only raises flags; the reset itself happens in
	 * updateFrame.
	 */
	public GsManager(AdaApplication application, AdaContext context, Extend extend) {
		this.application = application;
		this.context = context;
		this.extend = extend;
		cache = new GsScriptBridge(this, null);
		
		AdaIO.usePatch(true);
		
		runScript("edition.cs");
		whiteBackground = ScriptSettings.getBol("White");
		GsMMC.initialize();
		VideoMemoryManager.initVideoMemory();
		MatrixEntry.initBuffer();
		Skeleton.initCache();
		MusicPlayer.initCache();
		restart();
	}

	/**
	 * MaxScreenRatio is a flat list of (minimum ratio, margin) pairs. The last pair in list order
	 * whose ratio the screen reaches wins, and the result is 0 when none match. For example, [1.5,
	 * 10, 2.0, 40] with ratio 2.1 gives 40.
	 */
	private float getScaleForRatio(float width, float height) {
		ScriptObj maxScreenRatio = ScriptSettings.getObj("MaxScreenRatio");
		float ratio = width / height;
		float result = 0;
		for (int i = 0; i < maxScreenRatio.getAry().size(); i += 2) {
			if (ratio >= maxScreenRatio.getAVal(i).getDec()) {
				result = maxScreenRatio.getAVal(i + 1).getNum();
			}
		}
		return result;
	}

	/**
	 * Fits the logical screen into the real one. Screens no wider than MinScreenW/MinScreenH keep
	 * the width at MinScreenW and let the height grow to MaxScreenH. Wider screens keep the height
	 * at MinScreenH and let the width grow to MaxScreenW. Any excess beyond a maximum becomes a
	 * centered offset.
	 */
	private void updateScreenLayout(int realW, int realH) {
		float maxW = ScriptSettings.getNum("MaxScreenW");
		float maxH = ScriptSettings.getNum("MaxScreenH");
		float minW = ScriptSettings.getNum("MinScreenW");
		float minH = ScriptSettings.getNum("MinScreenH");
		float realRatio = realW / (float) realH;
		ScriptSettings.setNum("RealScreenW", realW);
		ScriptSettings.setNum("RealScreenH", realH);
		float w, h;
		// Example: min 960x540, max 1280x720, real 2400x1080. The ratio 2.22 exceeds 1.78, so the
		// else branch gives viewScale 2, height 540, width 1200 and no offset.
		if (realRatio <= minW / minH) {
			viewScale = realW / minW;
			offsetX = 0.0F;
			w = minW;
			h = realH / viewScale;
			if (h > maxH) {
				// This is (realH - maxH * viewScale) / 2, half the unused real height. The max()
				// keeps the divisor at least realRatio, so the offset is never negative.
				offsetY = (realH - realW / Math.max(realRatio,  minW / maxH)) / 2;
				h = maxH;
			} else {
				offsetY = 0.0F;
			}
			// Above 1 only when extra height was granted; the wide branch always uses 1.
			screenScale = h / minH;
		} else {
			viewScale = realH / minH;
			offsetY = 0.0F;
			h = minH;
			w = realW / viewScale;
			if (w > maxW) {
				// Mirror of the tall case: half the real width left after capping at MaxScreenW
				// logical units.
				offsetX = (realW - realH * Math.min(realRatio, maxW / minH)) / 2;
				w = maxW;
			} else {
				offsetX = 0.0F;
			}
			screenScale = 1.0F;
		}
		// The ratio margin is taken off the longer side, per edge, in real pixels. For example,
		// margin 30 at viewScale 2 moves offsetX by 30 and shrinks width 1200 to 1170.
		if (w > h) {
			float totalOffset = getScaleForRatio(w, h);
			offsetX += totalOffset;
			w -= totalOffset * 2 / viewScale;
		} else {
			float totalOffset = getScaleForRatio(h, w);
			offsetY += totalOffset;
			h -= totalOffset * 2 / viewScale;
		}
		ScriptSettings.setNum("ScreenW", (int) w);
		ScriptSettings.setNum("ScreenH", (int) h);
		// The viewport covers the whole real screen regardless of the offsets.
		viewport[2] = realW;
		viewport[3] = realH;
		viewport[1] = viewport[0] = 0;
	}

	private void checkGlExtensions(AdaGL g) {
		String extensions = g.getString(AdaGL.AGL_EXTENSIONS);
		// Plain substring tests on the extension string; either spelling of each extension counts.
		packedDepthStencilSupported = extensions.contains("GL_OES_packed_depth_stencil") || extensions.contains("GL_EXT_packed_depth_stencil");
		depthTextureSupported = extensions.contains("GL_OES_depth_texture") || extensions.contains("GL_ARB_depth_texture");
	}

	/**
	 * Draws at the current matrix with font 0; callers translate between rows.
	 */
	private void drawDebugNumber(AdaGL g, int number) {
		FontRenderer font = FontRenderer.getFont(0);
		font.draw(g, null, number, 1, 0, false, 1, 0);
	}

	private void setConfigNum(String key, int value) {
		ScriptSettings.setNum(key, value);
	}

	private void takeScreenshot(AdaGL g) {
		// Sized to hold at least one row of RGBA (width * 4) and never under 16384. It uses the
		// cached real size that ScriptSettings.refreshCache last copied.
		ByteBuffer pixelBuffer = Toolkit.getNativeBuffer(Math.max(65536 / 4, ScriptSettings.realScreenW * 4));
		int readW = ScriptSettings.realScreenW;
		int readH = ScriptSettings.realScreenH;
		byte[] pixelData = new byte[readW * readH * 4];
		// Rows are read bottom-up and stored top-down
		for (int row = 0; row < readH; row++) {
			g.readPixels(0, readH - row - 1, readW, 1, AdaGL.AGL_RGBA, AdaGL.AGL_UNSIGNED_BYTE, pixelBuffer);
			// get advances the buffer position, so the clear that follows is needed before the
			// next row is read into it.
			pixelBuffer.get(pixelData, row * readW * 4, readW * 4);
			((Buffer) pixelBuffer).clear();
		}
		application.saveScreenshot(screenshotPath, readW, readH, pixelData);
	}

	/**
	 * Runs Main_0 of the file synchronously in a fresh VM and disposes the VM afterwards.
	 */
	private void runScript(String fileName) {
		GsVM vm = GsVM.createVm(cache, 0, 0, 0, fileName, false);
		vm.invoke("Main_0", null);
		vm.dispose();
	}

	private int getConfigInt(String key) {
		return ScriptSettings.getNum(key);
	}

	private void refreshShader(AdaGL g) {
		// Rebuilds only when the shader manager's index differs from the quality applied by
		// updateFrame. Quality 0 selects FlowlightShader and any other value selects
		// OutlineShader, followed by two wait frames.
		if (ShaderManager.getCurrentIndex() != qualityIndex) {
			ShaderManager.releaseAll(g);
			// The shader definitions are rows of the table edition.cs names.
			ShaderManager.loadSources(ScriptSettings.getNum("ShaderTable"));
			ShaderManager.setCurrent(qualityIndex == 0 ? new FlowlightShader() : new OutlineShader());
			requestWaitFrames(2);
			ShaderManager.setCurrentIndex(qualityIndex);
		}
	}

	/**
	 * A new index drops cached image spaces and makes paintFrame skip one paint and reset the
	 * shader on the next.
	 */
	private void applyResolution() {
		int value = ScriptSettings.getNum("Resolution");
		if (value != resolutionIndex) {
			ImageSpace.releaseAll();
			resolutionIndex = value;
			pendingFrames = 2;
		}
	}

	private void applyQuality() {
		int value = ScriptSettings.getNum("Quality");
		if (value != qualityIndex) {
			ImageSpace.releaseAll();
			pendingFrames = 2;
		}
		// Assigned on every call, and refreshCache also runs on every update, so the
		// ScriptSettings fields trail the globals by at most one tick.
		qualityIndex = value;
		ScriptSettings.refreshCache();
	}

	public String getProperty(String key) {
		return (String) context.getProperty(key);
	}

	/**
	 * Only raises the count; for example, with 3 pending, a request for 2 leaves 3.
	 */
	public void requestWaitFrames(int frames) {
		waitFrames = Math.max(waitFrames, frames);
	}

	/**
	 * With no connection, the result becomes an empty string.
	 */
	public void networkQuery(ScriptObj result) {
		if (networkConnection == null) {
			result.setStr("");
			return;
		}
		networkConnection.query(result);
	}

	/**
	 * Any open connection is closed before the new one replaces it.
	 */
	public void openConnection(String address, int port, int connectTimeout, int readTimeout) {
		if (networkConnection != null) {
			closeConnection();
		}
		networkConnection = new NetworkConnection(address, port, connectTimeout, readTimeout);
	}

	/**
	 * Ignored with no open HTTP session. The array is sized by available() and filled with one
	 * read. Any exception sends an empty body for the key instead.
	 */
	public void setRequestFile(String key, String value) {
		if (http == null) {
			return;
		}
		try {
			InputStream stream = AdaIO.getFileContent(value);
			byte[] data = new byte[stream.available()];
			stream.read(data, 0, data.length);
			stream.close();
			http.setRequest(key, data);
		} catch (Exception exception) {
			http.setRequest(key, new byte[0]);
		}
	}

	public void setRequestFlag(String key, boolean value) {
		if (http != null) {
			http.setRequest(key, value);
		}
	}

	/**
	 * Touch state is reset on every change so slots held before the switch do not stay active.
	 */
	public void setInputEnabled(boolean enabled) {
		inputEnabled = enabled;
		TouchInput.reset();
	}

	/**
	 * Reports true when there is no connection.
	 */
	public boolean networkReceive(int index, ScriptObj result) {
		if (networkConnection == null) {
			return true;
		}
		return networkConnection.receive(index, result);
	}

	public boolean openPlatformUrl(String url) {
		return context.platformRequest(url);
	}

	public void setScreenshotPath(String path) {
		screenshotPath = path;
	}

	/**
	 * Closes any current session before creating the new one for the folder.
	 */
	public void openHttp(String folderPath) {
		if (http != null) {
			http.close();
		}
		http = new AdaHTTP(folderPath);
	}

	@Override
	public void destroy() {
		if (http != null) {
			http.close();
		}
		if (networkConnection != null) {
			networkConnection.close();
		}
		extend.destroy();
	}

	/**
	 * Releases every GL-side cache; the surface can then be recreated without stale handles.
	 */
	@Override
	public void destroyEGL(AdaGL g) {
		VideoMemoryManager.releaseAll(g);
		ParticleEmitter.resetAll(g);
		ShaderManager.releaseAll(g);
		FontRenderer.clearTextures(g);
		QuadBatch.release(g);
	}
	
	/**
	 * debugParams[0] selects the action: "prepare", "restart", or a frame number stored as
	 * EditorFrame. Any other text makes parseInt throw NumberFormatException.
	 */
	@Override
	public void editorDrawFrame(String[] debugParams) {
		if (!debugParams[0].equals("prepare")) {
			if (!debugParams[0].equals("restart")) {
				setConfigNum("EditorFrame", Integer.parseInt(debugParams[0]));
			} else {
				RenderContext.releasePending();
				restart();
			}
		} else {
			// For prepare: [1] "true" restores the default limits, [2] and [3] give the width and
			// height, and [4] onward become the EditorPrepare list.
			int width = Integer.parseInt(debugParams[2]);
			int height = Integer.parseInt(debugParams[3]);
			ScriptObj scriptObj = ScriptSettings.getObj("MaxScreenRatio");
			// Zeroes the margins of the first two MaxScreenRatio pairs.
			scriptObj.getAVal(1).setNum(0);
			scriptObj.getAVal(3).setNum(0);
			if (defaultMaxScreenW == 0) {
				defaultMaxScreenW = getConfigInt("MaxScreenW");
				defaultMinScreenW = getConfigInt("MinScreenW");
				defaultMaxScreenH = getConfigInt("MaxScreenH");
				defaultMinScreenH = getConfigInt("MinScreenH");
			}
			if (debugParams[1].equals("true")) {
				setConfigNum("MaxScreenW", defaultMaxScreenW);
				setConfigNum("MinScreenW", defaultMinScreenW);
				setConfigNum("MaxScreenH", defaultMaxScreenH);
				setConfigNum("MinScreenH", defaultMinScreenH);
			} else {
				// Min and max both equal the given size, so the layout below gets viewScale 1, no
				// offsets, and a logical size equal to the given size unless later ratio pairs
				// carry margins.
				setConfigNum("MaxScreenW", width);
				setConfigNum("MinScreenW", width);
				setConfigNum("MaxScreenH", height);
				setConfigNum("MinScreenH", height);
			}
			ScriptObj prepareList = new ScriptObj();
			for (int i = 4; i < debugParams.length; i++) {
				prepareList.append(new ScriptObj(debugParams[i]));
			}
			ScriptSettings.setObj("EditorPrepare", prepareList);
			RenderContext.releasePending();
			updateScreenLayout(width, height);
			needRepaint = true;
			ImageSpace.releaseAll();
		}
	}

	/**
	 * Each entry is rewritten in place for the caller to read back. Handled entries become null,
	 * and a .cs script known to a scene becomes "file:path". For .pe, .we and .te the part before
	 * the extension must parse as an integer. editor.cs triggers a restart and returns at once,
	 * leaving later entries untouched.
	 */
	@Override
	public void editorResourceChanged(String[] changedFiles) {
		for (int i = 0; i < changedFiles.length; i++) {
			String filePath = changedFiles[i];
			int extIndex = filePath.lastIndexOf(".");
			String extension = filePath.substring(extIndex + 1);
			changedFiles[i] = null;
			if (extension.equals("pe")) {
				ParticleEmitter.releaseByDef(Integer.valueOf(filePath.substring(0, extIndex)));
			} else if (extension.equals("we")) {
				MusicPlayer.unload(Integer.valueOf(filePath.substring(0, extIndex)));
			} else if (extension.equals("te")) {
				DataTable.removeTable(Integer.valueOf(filePath.substring(0, extIndex)));
			} else if (extension.equals("cs")) {
				if (filePath.equals("editor.cs")) {
					restart();
					return;
				}
				String scriptPath = ScriptScene.queryVmKeys(filePath);
				if (scriptPath != null) {
					changedFiles[i] = filePath + ":" + scriptPath;
				}
			} else if (extension.equals("ce")) {
				Composite.unload(filePath);
			} else if (extension.equals("me")) {
				AnimationModule.unload(filePath);
			} else if (extension.equals("ee")) {
				Mesh.evict(filePath);
			} else if (extension.equals("ke")) {
				// Matrix entries are released before the skeleton resource is unloaded.
				MatrixEntry.releaseAll();
				Skeleton.unloadResource(filePath);
			} else if (extension.equals("ae")) {
				Animation2.unload(filePath);
			} else if (extension.equals("ie")) {
				ImageSprite.unloadImage(filePath);
			}
		}
	}

	@Override
	public int getFramePerSecond() {
		int fps = ScriptSettings.getNum("FramesPerSecond");
		// 0, which is also the value of a missing global, falls back to 30.
		return fps == 0 ? 30 : fps;
	}

	@Override
	public void gravityChanged(float x, float y, float z) {
		int[] gravity = this.gravity;
		gravity[0] = (int) (x * 10.0F);
		gravity[1] = (int) (y * 10.0F);
		gravity[2] = (int) (z * 10.0F);
	}

	/**
	 * Synchronized with showNotify and updateFrame, so a hide never lands in the middle of an
	 * update tick.
	 */
	@Override
	public synchronized void hideNotify() {
		pauseTime = System.currentTimeMillis();

		if (application.noPause()) {
			MusicPlayer.setMuted(true);
		} else {
			MusicPlayer.pauseMusic();
		}

		TouchInput.reset();
	}

	public AdaApplication getApplication() {
		return application;
	}

	@Override
	public void keyPressed(int keyCode) {
		if (!inputEnabled) {
			return;
		}
		TouchInput.setSlotActive(keyCode, true);
	}

	@Override
	public void keyReleased(int keyCode) {
		if (!inputEnabled) {
			return;
		}
		TouchInput.setSlotActive(keyCode, false);
	}

	public Extend getExtend() {
		return extend;
	}

	/**
	 * Only flags the reset. The next updateFrame does the work, and four wait frames then delay
	 * rendering.
	 */
	public void restart() {
		startTime = System.currentTimeMillis();
		needRestart = true;
		needRepaint = true;
		extend.restart();
		waitFrames = 4;
	}

	/**
	 * 1000 divided by the larger of the two run-info figures; for example, 20 and 25 give 40.
	 * Returns 0 when both are 0 or below.
	 */
	public int getFrameRate() {
		int[] stats = context.getRunInfo();
		if (stats[0] > 0 || stats[1] > 0) {
			return 1000 / Math.max(stats[0], stats[1]);
		}
		return 0;
	}

	public void exitApplication() {
		if (ScriptSettings.getNum("OS") == 0) {
			// With OS 0 this also freezes updateFrame, which returns at once from then on.
			exitRequested = true;
		}
		context.exitApplication();
	}

	public int getGravityX() {
		return gravity[0];
	}

	@Override
	public void paintFrame(AdaGL g) {
		// These flushes run on every paint, including skipped ones.
		VideoMemoryManager.flushDiscarded(g);
		ParticleEmitter.flushPending(g);
		FontRenderer.checkStringMaps(g);
		// With 2 pending, the first paint decrements and skips, and the second reaches 0, resets
		// the shader and draws. Skipped paints still release the pending render.
		if (pendingFrames > 0) {
			BaseShader current = ShaderManager.getCurrent();
			pendingFrames--;
			if (pendingFrames > 0) {
				RenderContext.releasePending();
				return;
			}
			if (current != null) {
				current.reset();
			}
		}
		// Spends one paint re-reading extensions and dropping shaders; refreshShader rebuilds them
		// on the next paint.
		if (needRepaint) {
			checkGlExtensions(g);
			ShaderManager.releaseAll(g);
			needRepaint = false;
			RenderContext.releasePending();
			return;
		}
		try {
			refreshShader(g);
			if (RenderContext.renderPending(g)) {
				drawDebugOverlay(g);
			}
			RenderContext.releasePending();
		} catch (Exception exception) {
			exception.printStackTrace(System.out);
			// Prints the trace and rethrows as ShaderException; the screenshot step is skipped.
			throw new ShaderException(exception.toString());
		}
		if (screenshotPath != null) {
			takeScreenshot(g);
			screenshotPath = null;
		}
	}

	/**
	 * Draws only in debug mode with a shader host. The counters are read before the overlay draws
	 * anything and reset at the end, so each value counts one paint without the overlay's own draw
	 * calls.
	 */
	private void drawDebugOverlay(AdaGL g) {
		if (ScriptSettings.debug && ShaderManager.getHost() != null) {
			g.useOrthoProjection(1.0F, -1.0F);
			g.setBlendMode(1);
			g.setTestMode(0);
			g.setColor(RenderContext.white);
			FontRenderer font = FontRenderer.getFont(0);
			if (font == null) {
				return;
			}
			float fontSize = 18.0F;
			// fontSize ends up equal to the base size. Each translate inside the scaled matrix
			// therefore moves one 18-unit screen row; for example, base 36 gives scale 0.5 and a
			// 36-unit step.
			float scale = fontSize / font.getBaseSize();
			fontSize /= scale;
			g.pushMatrix();
			g.scale(scale, scale, 1.0F);
			g.translate(4.0F, 4.0F, 0.0F);
			int vertexCount = AdaGL.info[0];
			int flushCount = AdaGL.info[1];
			int bindCount = BaseShader.bindCount;
			int useProgram = BaseShader.programSwitches;
			drawDebugNumber(g, VideoMemoryManager.getFreeMemory());
			ShaderManager.setReady(true);
			g.translate(0.0F, fontSize, 0.0F);
			drawDebugNumber(g, GsMMC.getFreeMemory());
			g.translate(0.0F, fontSize * 2.0F, 0.0F);
			drawDebugNumber(g, GsVM.getStepCount());
			int[] perf = context.getRunInfo();
			g.translate(0.0F, fontSize, 0.0F);
			// The rate row may be left blank, but the translates still run so the rows below stay
			// aligned.
			if (perf[0] > 0 || perf[1] > 0) {
				drawDebugNumber(g, 1000 / Math.max(perf[0], perf[1]));
			}
			g.translate(0.0F, fontSize, 0.0F);
			drawDebugNumber(g, perf[0]);
			g.translate(0.0F, fontSize, 0.0F);
			drawDebugNumber(g, perf[1]);
			g.translate(0.0F, fontSize * 2.0F, 0.0F);
			drawDebugNumber(g, ScriptScene.countVms());
			g.translate(0.0F, fontSize, 0.0F);
			int[] updatedVisible = ScriptScene.getStats();
			drawDebugNumber(g, updatedVisible[0]);
			g.translate(0.0F, fontSize, 0.0F);
			drawDebugNumber(g, updatedVisible[1]);
			g.translate(0.0F, fontSize * 2.0F, 0.0F);
			drawDebugNumber(g, flushCount);
			g.translate(0.0F, fontSize, 0.0F);
			drawDebugNumber(g, vertexCount);
			g.translate(0.0F, fontSize, 0.0F);
			drawDebugNumber(g, bindCount);
			g.translate(0.0F, fontSize, 0.0F);
			drawDebugNumber(g, useProgram);
			g.translate(0.0F, fontSize * 2.0F, 0.0F);
			fpsSampleCount++;
			// Fires every sixth draw; the value shown stays the same between samples.
			if (fpsSampleCount > 5) {
				cachedFps = ScriptObj.count;
				ScriptObj.count = 0;
				fpsSampleCount = 0;
			}
			drawDebugNumber(g, cachedFps);
			BaseShader.bindCount = 0;
			BaseShader.programSwitches = 0;
			AdaGL.info[0] = 0;
			AdaGL.info[1] = 0;
			g.popMatrix();
			ShaderManager.setReady(false);
		}
	}

	@Override
	public void pointerDragged(int x, float pointerX, float pointerY) {
		if (!inputEnabled) {
			return;
		}
		// Event kinds: 2 drag, 1 press, 0 release. Coordinates are truncated to int.
		TouchInput.recordEvent(x, (int) pointerX, (int) pointerY, 2);
	}

	@Override
	public void pointerPressed(int x, float pointerX, float pointerY) {
		if (!inputEnabled) {
			return;
		}
		TouchInput.recordEvent(x, (int) pointerX, (int) pointerY, 1);
	}

	@Override
	public void pointerReleased(int pointerId, float pointerX, float pointerY) {
		if (!inputEnabled) {
			return;
		}
		TouchInput.recordEvent(pointerId, (int) pointerX, (int) pointerY, 0);
	}

	public int getGravityY() {
		return gravity[1];
	}

	public int getGravityZ() {
		return gravity[2];
	}

	@Override
	public boolean requirePaint() {
		return RenderContext.takePendingBatch();
	}

	public void closeConnection() {
		if (networkConnection != null) {
			networkConnection.close();
			networkConnection = null;
		}
	}

	@Override
	public synchronized void showNotify() {
		if (application.noPause()) {
			MusicPlayer.setMuted(false);
		} else {
			MusicPlayer.resumeMusic();
		}
		TouchInput.reset();
		waitFrames = 2;
	}

	public void closeHttp() {
		if (http != null) {
			http.close();
		}
		http = null;
	}

	public int getHttpState() {
		// Needs an open HTTP session; with none, this and the other getHttp methods throw
		// NullPointerException.
		return http.getState();
	}

	@Override
	public synchronized void updateFrame() {
		// Once exit is requested, or while a flush is in progress, the tick does nothing.
		if (exitRequested) return;
		if (RenderContext.isFlushing()) {
			return;
		}
		// Layout, default image spaces and shader attribute names are set up once, on the first
		// tick with a non-zero screen size.
		if (!screenReady) {
			int[] screenSize = context.getScreenSize();
			if (screenSize[0] == 0 || screenSize[1] == 0) {
				return;
			}
			updateScreenLayout(screenSize[0], screenSize[1]);
			ImageSpace.registerDefaults();
			BaseShader.initAttribNames();
			screenReady = true;
		}
		// A restart tick only resets: it clears scenes, globals and caches, runs config.cs, starts
		// the scenes and closes HTTP and network. It returns without updating or rendering.
		if (needRestart) {
			ScriptScene.clearAll();
			RenderContext.setStencilBits(5, 2, 1);
			// Drop script globals whose names do not start with an upper-case letter
			HashMap.Iterator globalKeys = GsVM.globals.keys();
			ObjVector cachedData = new ObjVector();
			while (globalKeys.hasNext()) {
				String key = (String) globalKeys.next();
				// Compares character codes: lower-case letters, '_' and others above 'Z' are
				// dropped, while digits and characters below 'A' are kept. Keys are collected
				// first and removed afterwards so the map is not changed while its iterator runs.
				if (key.charAt(0) > 'Z') {
					cachedData.append(key);
				}
			}
			for (int i = 0; i < cachedData.size(); i++) {
				GsVM.removeGlobal((String) cachedData.get(i));
			}
			frameTick++;
			Animation2.clearAll();
			Composite.clearAll();
			AnimationModule.releaseAll();
			MusicPlayer.releaseAll();
			ParticleEmitter.releaseAll();
			DataTable.releaseAll();
			Terrain.freeAll();
			Record.freeAll();
			GsVM.clearBuffer();
			Skeleton.clearCache();
			ImageSprite.clearPending();
			MusicPlayer.releaseAll();
			Mesh.clearPending();
			VideoMemoryManager.discardAll();
			runScript("config.cs");
			ScriptScene.start(this);
			if (http != null) {
				http.close();
				http = null;
			}
			if (networkConnection != null) {
				networkConnection.close();
				networkConnection = null;
			}
			needRestart = false;
			return;
		}
		// Loaders and input run before the batch so scenes see this tick's data.
		Toolkit.checkDownload();
		Animation2.reloadAll();
		Composite.updatePending();
		ImageSprite.reloadPending();
		MusicPlayer.processPending();
		Mesh.flushPending();
		Skeleton.flushPending();
		TouchInput.processEvents();
		FontRenderer.loadFontData();
		Occluder.clearPool();
		Button2.pollTouch();
		MusicPlayer.resetPlayCount();
		try {
			RenderContext.beginBatch();
			frameTick++;
			// Resolution is applied before the scene update and quality after it, so refreshCache
			// runs after scripts had a chance to change settings.
			applyResolution();
			ScriptScene.updateAll();
			applyQuality();
			waitFrames--;
			// After restart sets 4, three ticks return the batch and the fourth releases it. Later
			// the count goes negative, which requestWaitFrames still overrides.
			if (waitFrames > 0) {
				RenderContext.returnBatch();
			} else {
				RenderContext.releaseBatches();
			}
		} catch (Exception exception) {
			System.out.println();
			exception.printStackTrace(System.out);
			// Rethrown with the script VM's stack trace instead of the Java one.
			throw new ShaderException(GsVM.stackTrace());
		}
	}

	public int getHttpCSize() {
		return http.getCSize();
	}

	public int getHttpRSize() {
		return http.getRSize();
	}

	public byte[] getHttpContent() {
		return http.getContent();
	}

}
