/*
 * Loads keyframe animations from binary resources, keeps them in a memory-limited cache, and draws
 * them by walking each sequence's keyframes. load returns a cached instance or parses the
 * resource; when AdaIO.resourceIsExist(name, false) is false it builds an outline instead, which
 * holds bounds and frame data that drawFrame never draws. drawFrame finds the active key row of
 * every keyframe for the current time, interpolates offset, scale, rotation and opacity, and then
 * dispatches by row type to nested sequences, sub-animations, images, particles or script-driven
 * widgets. collectAll walks the same rows to gather the images they need. The scratch objects
 * evalResult, tempPoint and tempOffset are static, so all instances share them and each use
 * overwrites them.
 */
package engine;

import adapter.AdaIO;

import common.Language;
import common.Layer;
import common.MemoryBuffer;
import common.MemoryC;
import common.Replacement;
import common.ScriptObj;
import common.StateHasher;
import common.Toolkit;

import core.HashMap;
import core.NumVector;
import core.ObjQueue;
import core.ObjVector;
import core.Vector2;

import drawable.Button2;
import drawable.ImageFrame;
import drawable.TextArea;

import java.io.BufferedInputStream;
import java.io.DataInputStream;

//--- 关键帧动画 ---
public final class Animation2 implements MemoryC, BatchFiller {
	/**
	 * 动画缓存
	 */
	private static MemoryBuffer animationCache = new MemoryBuffer("animation", 1024 * 1536, 1024 * 3072);

	// 每个关键字表的数据个数
	private final static int KEY_STRIDE = 14;

	/**
	 * Filled by Replacement.matchAndFill and read straight afterwards, because any nested
	 * drawFrame or collectAll call overwrites it.
	 */
	private static Replacement evalResult = new Replacement();
	/**
	 * Holds animations built by preload until reloadAll moves them into the cache. Every access
	 * synchronizes on the queue itself.
	 */
	private static ObjQueue reloadQueue;
	/**
	 * Scratch points for the curve blend in drawFrame. Both are rewritten on each use.
	 */
	private static Vector2 tempPoint = new Vector2();
	private static Vector2 tempOffset = new Vector2();

	static {
		GsMMC.appendBuffer(animationCache);

		// 等待重加载的动画队列
		reloadQueue = new ObjQueue();
	}

	/**
	 * 加载动画，已缓存时直接返回缓存
	 */
	public static Animation2 load(String name) {
		// A cache hit skips all parsing. Each new instance is put into the cache, and its
		// estimated size is charged to GsMMC exactly once.
		Animation2 animation = (Animation2) animationCache.get(name);
		if (animation == null) {
			// The full parser reads the string and name tables; the outline parser reads only
			// per-sequence bounds and frame data plus a stored size.
			if (AdaIO.resourceIsExist(name, false)) {
				animation = new Animation2(name);
			} else {
				animation = new Animation2(name, true);
			}
			animationCache.put(animation);
			GsMMC.applyMemory(animation.memoryUsage);
		}
		return animation;
	}

	/**
	 * 移除所有动画缓存并清空等待队列
	 */
	public static void clearAll() {
		// Preloaded animations are never charged to GsMMC until reloadAll runs, so dropping them
		// from the queue needs no freeMemory call.
		animationCache.freeAll();
		synchronized (reloadQueue) {
			reloadQueue.clear();
		}
	}

	/**
	 * 仅载入动画并放入等待队列，不播放
	 * 
	 * @param animationName
	 */
	public static void preload(String animationName) {
		// Always builds the full form, whatever load would have chosen. A parse failure throws
		// ShaderException before anything is queued.
		Animation2 animation = new Animation2(animationName);
		synchronized (reloadQueue) {
			reloadQueue.appendLast(animation);
		}
	}

	/**
	 * 把等待队列中的动画替换进缓存
	 */
	public static void reloadAll() {
		// Drains the queue in order. Each entry first removes any cached animation with the same
		// path and then inserts the fresh one, so the next load returns the new one.
		synchronized (reloadQueue) {
			while (reloadQueue.size() > 0) {
				Animation2 animation = (Animation2) reloadQueue.removeFirst();
				animationCache.del(animation.path);
				animationCache.put(animation);
				GsMMC.applyMemory(animation.memoryUsage);
			}
		}
	}

	/**
	 * 从内存里删除动画 下次使用时候会重新加载
	 * 
	 * @param name
	 */
	public static void unload(String name) {
		// The next load of this name parses the resource again.
		animationCache.del(name);
	}

	/**
	 * An estimate in bytes, not a measurement. Strings count 2 per char plus 16, each sequence
	 * counts 256, and the Sequence and Keyframe constructors add the sizes of their arrays; being
	 * inner classes, they add to this same field.
	 */
	private int memoryUsage;
	private String[] subAnimNames;
	private String[] imageNames;
	private String path;
	private Sequence[] sequences;
	private boolean outlineOnly;

	/**
	 * 新动画
	 * 
	 * @param name
	 */
	private Animation2(String name) {
		// Layout: a short string count and that many UTF strings, then three tables of short
		// indices into those strings (sub-animation names, image names) and a short sequence count
		// followed by the sequences. path is set only after a full read, and any failure closes
		// the stream and throws ShaderException.
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(name)));
			Toolkit.logResource(name);

			String[] strings = new String[dis.readShort()];
			for (int i = 0; i < strings.length; i++) {
				// Each stored string is the result of Language.get applied to the raw UTF text.
				strings[i] = Language.get(dis.readUTF());
				memoryUsage += strings[i].length() * 2 + 16;
			}

			subAnimNames = new String[dis.readShort()];
			for (int i = 0; i < subAnimNames.length; i++) {
				// An index outside the string table throws here, and the catch below turns that
				// into ShaderException.
				subAnimNames[i] = strings[dis.readShort()];
			}

			imageNames = new String[dis.readShort()];
			for (int i = 0; i < imageNames.length; i++) {
				imageNames[i] = strings[dis.readShort()];
			}
			sequences = new Sequence[dis.readShort()];
			for (int i = 0; i < sequences.length; i++) {
				sequences[i] = new Sequence(dis, strings);
				memoryUsage += 256;
			}
			dis.close();
			path = name;
		} catch (Exception e) {
			Toolkit.closeQuietly(dis);
			e.printStackTrace(System.out);
			throw new ShaderException("Don't load animation " + name);
		}
	}

	/**
	 * 载入动画轮廓
	 */
	private Animation2(String name, boolean isOutline) {
		// Outline layout: a short sequence count, each sequence read by the one-argument Sequence
		// constructor, then an int giving the memory size to charge. imageNames and subAnimNames
		// stay null, and outlineOnly makes drawFrame return at once.
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(name)));
			sequences = new Sequence[dis.readShort()];
			for (int i = 0; i < sequences.length; i++) {
				sequences[i] = new Sequence(dis);
			}
			memoryUsage = dis.readInt();
			outlineOnly = true;
			dis.close();
			Toolkit.loadResource(name);
			path = name;
		} catch (Exception e) {
			Toolkit.closeQuietly(dis);
			e.printStackTrace(System.out);
			throw new ShaderException("Don't load animation outline " + name);
		}
	}

	/**
	 * Pads the parent's array with empty ScriptObj entries until index exists, so the call never
	 * fails on a short array. Handlers write into the returned slot, and the write persists in the
	 * script's own data.
	 */
	private ScriptObj getChild(ScriptObj parent, int index) {
		ObjVector list = parent.getAry();
		while (list.size() <= index) {
			list.append(new ScriptObj());
		}
		return ((ScriptObj) list.get(index)).getRef();
	}

	/**
	 * Returns null when the vector is null or too short, or when the element is null or has type
	 * 0; otherwise it returns the element's array.
	 */
	private ObjVector getArrayAt(ObjVector vector, int index) {
		if (vector == null || vector.size() <= index)
			return null;
		ScriptObj value = (ScriptObj) vector.get(index);
		return value == null || value.type() == 0 ? null : value.getAry();
	}

	/**
	 * 文字超出宽度时截断并加上省略号
	 */
	private String ellipsize(int font, String src, int size, int width) {
		// Text whose measured width fits is returned unchanged. Otherwise char widths are scaled
		// by size over the base size and summed, and chars are kept while the running sum stays
		// below width minus the ellipsis width. Example: width 100, ellipsis 12 gives limit 88;
		// with chars of scaled width 10, eight fit (80) and the ninth reaches 90, so eight chars
		// plus the ellipsis result. If the loop runs out of chars first, no ellipsis is added.
		StringBuffer string = new StringBuffer();
		FontRenderer font2 = FontRenderer.getFont(font);
		if (font2.measure(src, 0, size) <= width)
			return src;
		float scale = ((float) size) / font2.getBaseSize();
		String ellipsis = ScriptSettings.getStr("Ellipsis");
		int limit = (int) (width - font2.measure(ellipsis, 0, size));
		float count = 0;
		for (int i = 0; i < src.length(); i++) {
			char ch = src.charAt(i);
			count += font2.charWidth(ch) * scale;
			if (count < limit) {
				string.append(ch);
			} else {
				string.append(ellipsis);
				break;
			}
		}
		return string.toString();
	}

	private void drawSubAnimation(int aniIndex, int imageIndex, int index, StateHasher hasher, int i, int loop,
			ObjVector vParams, ObjVector vCallback) {
		// aniIndex is 1-based here (entry 0 is reached with aniIndex 1), unlike image indices. tag
		// and finish are copied out before the nested draw, because that draw reuses evalResult.
		Replacement.matchAndFill(subAnimNames[aniIndex - 1], imageIndex, vParams, evalResult);
		ScriptObj tag = evalResult.replaceRef;
		String finish = evalResult.replaceTag;
		if (evalResult.targetName != null) {
			// Goes through load, so the target comes from or enters the cache. The children
			// resolved by matchAndFill become the nested vParams.
			load(evalResult.targetName).drawFrame(evalResult.targetIndex, index, hasher, i, loop,
					evalResult.children, vCallback, null, null);
		}
		if (finish != null)
			RenderContext.callScript(finish, tag);
	}

	/**
	 * imageIndex is pushed onto the hasher only while the emitter is looked up, so emitters are
	 * keyed per image within the current hash path.
	 */
	private void setupTransform(int imageIndex, int index, StateHasher hasher, int i, float[] data) {
		hasher.push(imageIndex);
		ParticleEmitter emitter = ParticleEmitter.acquire(hasher);
		hasher.pop();
		// data is the whole key array, so entries 0 and 1 are the first row's start frame and
		// type. When they are 0 and 2, the emitter gets the rate value i; otherwise it gets the
		// time value index.
		emitter.render(data[0] == 0 && data[1] == 2 ? i : index, true);
	}

	private void runScriptFrame(int aniIndex, int imageIndex, ObjVector vParams) {
		// Image indices are 0-based, unlike sub-animation indices. The resolved image region is
		// drawn first, then any resolved script runs with the resolved reference.
		Replacement.matchAndFill(imageNames[aniIndex], imageIndex, vParams, evalResult);
		if (evalResult.targetName != null) {
			RenderContext.drawTextureRegion(ImageSprite.loadImage(evalResult.targetName), evalResult.targetIndex);
		}
		if (evalResult.replaceTag != null)
			RenderContext.callScript(evalResult.replaceTag, evalResult.replaceRef);
	}

	/**
	 * 三次曲线插值
	 */
	private void evalBezier(float[] values, int baseIndex, float bx, float by, Vector2 out, float t) {
		// Evaluates a cubic with no constant term beyond the base point: x = c2*t^3 + c1*t^2 +
		// c0*t + bx, with coefficients at baseIndex+0..2 for x and +3..5 for y. Example: c = 2, 4,
		// 8, bx = 1, t = 0.5 gives 2*0.5 + 4*0.25 + 8*0.125 + 1 = 4.
		float tt = t * t;
		float ttt = tt * t;
		out.x = values[baseIndex + 2] * ttt + values[baseIndex + 1] * tt + values[baseIndex + 0] * t + bx;
		out.y = values[baseIndex + 5] * ttt + values[baseIndex + 4] * tt + values[baseIndex + 3] * t + by;
	}

	private void applyImageFrame(Keyframe key, float scaleX, float scaleY, ObjVector vParams) {
		// Script slots: 0 is the enable flag (false skips drawing), 1 is the update value, and 2
		// is a callback name used only when it holds a string.
		ScriptObj currArgs = Replacement.getRefAt(key.vectorIndex, vParams);
		boolean isDefinedData = currArgs != null && currArgs.type() != 0;
		ScriptObj vUpdata = null;
		ScriptObj vCallback = null;
		if (isDefinedData) {
			vUpdata = getChild(currArgs, 0);
			if (!vUpdata.getBol()) {
				return;
			}
			vUpdata = getChild(currArgs, 1);
			ScriptObj callback = getChild(currArgs, 2);
			vCallback = callback.getStr() != null ? callback : null;
		}
		FrameTag tag = key.tag;
		// Scale is passed on in percent, truncated: 1.5 becomes 150 and 0.999 becomes 99.
		// drawFrame skips scaleLayer for this row type, so the scale is applied only here.
		int vScaleX = (int) (scaleX * 100);
		int vScaleY = (int) (scaleY * 100);
		// Without a callback the image is drawn directly. With a callback the script does the
		// drawing, and a row without an image name is clipped to the rect derived from imageIndex.
		if (tag.imageName != null && vCallback == null) {
			RenderContext.drawQuad(ImageSprite.loadImage(tag.imageName), 0, 0, vScaleX, vScaleY, tag.imageIndex);
		} else {
			if (vCallback == null)
				return;
			if (tag.imageName == null) {
				int src = tag.imageIndex;
				float width = vScaleX;
				// 画面朝向不同时纵向偏移取反
				RenderContext.pushClipRect(ImageSprite.horizontalOffset(src, width),
						RenderContext.isInBillboard() ? ImageSprite.verticalOffset(tag.imageIndex, vScaleY)
								: -ImageSprite.verticalOffset(tag.imageIndex, vScaleY),
						width, vScaleY);
			}
			// The argument array is built once per tag and then overwritten on every call, so the
			// callback receives the same ScriptObj each frame, filled with update value, image
			// name, x percent and y percent.
			ScriptObj data = tag.cachedObj;
			if (data == null) {
				ObjVector ary = new ObjVector();
				for (int i = 0; i < 4; i++) {
					ary.append(new ScriptObj());
				}
				data = tag.cachedObj = new ScriptObj(ary);
			}
			getSlot(data, 0).set(vUpdata);
			getSlot(data, 1).setStr(tag.imageName);
			getSlot(data, 2).setNum(vScaleX);
			getSlot(data, 3).setNum(vScaleY);
			RenderContext.callScript(vCallback.getStr(), data);
			// Clears the clip pushed above; it is only set when no image name exists.
			if (tag.imageName == null) {
				RenderContext.resetClip();
			}
		}
	}

	private void drawSpriteFrame(Keyframe key, int index, StateHasher hasher, int i, ObjVector vParams) {
		// Script slots: 0 is the enable flag, 1 is an override (an object, or a frame number), 2
		// is a progress value handed to the callback, and 3 is the callback name.
		ScriptObj currArgs = Replacement.getRefAt(key.vectorIndex, vParams);
		boolean isDefinedData = currArgs != null && currArgs.type() != 0;
		ScriptObj args;
		ScriptObj vProgress;
		ScriptObj vCallback = null;
		ScriptObj vUpadta = null;
		if (isDefinedData) {
			vUpadta = getChild(currArgs, 0);
			if (!vUpadta.getBol()) {
				return;
			}
			args = getChild(currArgs, 1);
			args = args.type() == 0 ? null : args;
			vProgress = getChild(currArgs, 2);
			ScriptObj callback = getChild(currArgs, 3);
			vCallback = callback.getStr() != null ? callback : null;
		} else {
			args = null;
			vProgress = null;
		}
		// Override type 4 holds an object: a Layer has its position reset to the origin, and
		// anything else is cast to ImageFrame and drawn at its own frame. A numeric override (type
		// 2) or no override falls through to the tag's image.
		if (args != null && args.type() != 2) {
			if (args.type() == 4) {
				if (args.getObj() instanceof Layer) {
					Layer layer = (Layer) args.getObj();
					layer.onSetPosition(0.0f, 0.0f, 0.0f);
					layer.isDirty();
				} else {
					ImageFrame layoutLabel = (ImageFrame) args.getObj();
					RenderContext.drawTextureRegion(layoutLabel.getImage(), layoutLabel.frame);
				}
			}
		} else {
			FrameTag tag = key.tag;
			// A numeric override of -1 hides the image; any other number picks the frame, and
			// without an override tag.defaultNum picks it.
			if (tag.imageName != null && (args == null || args.getNum() != -1)) {
				int vIndex = args != null ? args.getNum() : tag.defaultNum;
				int type = tag.mode;
				String imageName = tag.imageName;
				if (type == 1) {
					// Mode 1 treats the name as an animation. Passing loop 0 becomes -1 after the
					// decrement in drawFrame, so that nested draw runs with null vParams.
					load(imageName).drawFrame(vIndex, index, hasher, i, 0, null, null, null, null);
				} else {
					RenderContext.drawTextureRegion(ImageSprite.loadImage(imageName), vIndex);
				}
			}
		}
		// Runs even when nothing was drawn above, as long as a callback name was given.
		if (vCallback != null) {
			RenderContext.callScript(vCallback.getStr(), vProgress);
		}
	}

	/**
	 * Unlike getChild this never grows the array; it is only used on the cached arrays built with
	 * exactly 4 or 2 entries.
	 */
	private ScriptObj getSlot(ScriptObj tag, int index) {
		ObjVector vector = tag.getAry();
		return (ScriptObj) vector.get(index);
	}

	private void applyTextFrame(Keyframe key, ObjVector vParams) {
		// Script slots: 0 is the enable flag, 1 is text or a numeric start, 2 is a style number
		// (type 2 only), 3 is passed to the callback, 4 is the callback name, and 5 caches the
		// shortened text.
		ScriptObj currArgs = Replacement.getRefAt(key.vectorIndex, vParams);
		boolean isDefinedData = currArgs != null && currArgs.type() != 0;
		ScriptObj vUpdata = null;
		ScriptObj vButton = null;
		if (isDefinedData) {
			vUpdata = getChild(currArgs, 0);
			if (!vUpdata.getBol()) {
				return;
			}
			vUpdata = getChild(currArgs, 1);
			vButton = getChild(currArgs, 2);
			vButton = vButton.type() != 2 ? null : vButton;
		}
		FrameTag tag = key.tag;
		int start = 0;
		String text = tag.defaultName;
		// A string in slot 1 replaces the tag's default text. A number sets the start value and
		// clears the text, so drawing goes through the numeric path.
		if (vUpdata != null) {
			if (vUpdata.type() == 3) {
				text = vUpdata.getStr();
			}
			if (vUpdata.type() == 2) {
				start = vUpdata.getNum();
				text = null;
			}
		}
		int maxWidth = tag.maxLevel;
		int direction = tag.extent;
		int vid = tag.imageIndex;
		boolean hasData = currArgs != null && currArgs.type() != 0;
		// The shortened text is computed once and stored in slot 5, then reused on later frames
		// until the script clears that slot. The font comes from the first char of idList read as
		// a digit, so "3" gives font 3; extent serves as the size, and maxLevel+1 as the width.
		if (hasData && tag.maxLevel != 0 && text != null) {
			int targetWidth = maxWidth;
			ScriptObj ellipsized = getChild(currArgs, 5);
			if (ellipsized.type() == 0) {
				ellipsized.setStr(ellipsize(tag.idList != null ? tag.idList.charAt(0) - '0' : 0, text, direction,
						targetWidth + 1));
			}
			start = 0;
			text = ellipsized.getStr();
		}
		// Built once per tag. Slot 1 then holds an ImageFrame for the tag's image for the life of
		// the tag, and the remaining slots are refilled before each callback.
		ScriptObj args = tag.cachedObj;
		if (args == null) {
			ObjVector ary = new ObjVector();
			for (int i = 0; i < 4; i++) {
				ary.append(new ScriptObj());
			}
			args = new ScriptObj(ary);
			if (tag.imageName != null) {
				boolean reuse = tag.defaultNum == 1;
				getSlot(args, 1).setObj(new ImageFrame(tag.imageName, reuse, 1.0f, tag.layer));
			}
			tag.cachedObj = args;
		}
		ScriptObj activeButton;
		ScriptObj text2;
		if (hasData) {
			activeButton = getChild(currArgs, 4);
			text2 = activeButton.type() != 0 ? getChild(currArgs, 3) : null;
		} else {
			text2 = null;
			activeButton = null;
		}
		// With no callback name the argument array is dropped, and the text is drawn directly
		// below.
		if (activeButton == null || activeButton.type() == 0)
			args = null;
		if (args != null) {
			ScriptObj slot1 = getSlot(args, 2);
			if (text != null) {
				slot1.setStr(text);
			} else {
				slot1.setNum(start);
			}
			getSlot(args, 0).set(text2);
			getSlot(args, 3).setNum(vid);
		}
		if (tag.imageName != null) {
			ImageSprite img = ImageSprite.loadImage(tag.imageName);
			if (args == null) {
				RenderContext.drawStyledText(img, text, start, tag.defaultNum == 1, 1.0f, tag.layer, 0.0f, 0.0f, vid);
			} else {
				RenderContext.callScript(activeButton.getStr(), args);
			}
		} else {
			// A digit of 0 or no idList keeps the current font. A nonzero font is reset to 0 after
			// drawing, so later rows are not affected.
			int font = tag.idList != null ? tag.idList.charAt(0) - '0' : 0;
			int reuse = vButton != null ? vButton.getNum() : tag.numDefault;
			RenderContext.setTextStyle(direction, reuse, tag.flagA, tag.mode == 1, tag.flagB);
			if (font > 0)
				RenderContext.setFontIndex(font);
			if (args == null)
				RenderContext.drawFont(text, start, 0.0f, 0.0f, vid);
			else
				RenderContext.callScript(activeButton.getStr(), args);
			if (font > 0)
				RenderContext.setFontIndex(0);
		}
	}

	private void applyDrawableFrame(Keyframe keyframe, ObjVector vParams) {
		// Without script data the keyframe's own defaultObj is used; getChild grows it on demand,
		// so widget state persists per keyframe.
		ScriptObj data = Replacement.getRefAt(keyframe.vectorIndex, vParams);
		FrameTag tag = keyframe.tag;
		boolean isDefinedData = data != null && data.type() != 0;
		if (isDefinedData && !getChild(data, 0).getBol())
			return;
		ScriptObj vArgs = isDefinedData ? data : keyframe.defaultObj;
		// Slot 6 caches the TextArea, which is built only the first time. Text comes from slot 1
		// when it is a string, or else from the tag's default.
		TextArea textArea = (TextArea) getChild(vArgs, 6).getObj();
		if (textArea == null) {
			ScriptObj oData = getChild(vArgs, 1);
			String text = oData.type() == 3 ? oData.getStr() : tag.defaultName;
			// idList is parsed as comma-separated integers: "1,4" gives a state array [1, 4] and
			// "5" gives the number 5. A non-numeric entry throws NumberFormatException.
			String[] strlist = tag.idList.split(",");
			ScriptObj state = new ScriptObj();
			if (strlist.length > 1) {
				for (int i = 0; i < strlist.length; i++) {
					state.append(new ScriptObj(Integer.parseInt(strlist[i])));
				}
			} else {
				state.setNum(Integer.parseInt(strlist[0]));
			}
			textArea = new TextArea(text, tag.imageName, state, tag.maxLevel, tag.imageIndex, tag.extent, tag.numDefault,
					tag.flagA, tag.flagB);
			getChild(vArgs, 6).setObj(textArea);
			ScriptObj vMouseLeftCallback = getChild(vArgs, 2);
			ScriptObj vCallback = getChild(vArgs, 3);
			// Handlers are installed only when slot 3 holds a value, with slot 2 as the mouse-left
			// callback.
			if (vCallback.type() != 0)
				textArea.setHandlers(vMouseLeftCallback, vCallback.getStr(), null);
		}
		ScriptObj callback = getChild(vArgs, 5);
		// With no callback name in slot 5 the area draws itself. Otherwise the script receives a
		// reused two-slot array holding slot 4's value and the TextArea.
		if (callback.type() == 0) {
			textArea.draw(0, -1, 0, 0);
			return;
		}
		ScriptObj param = getChild(vArgs, 4);
		ScriptObj slots = tag.cachedObj;
		if (slots == null) {
			ObjVector temp = new ObjVector();
			for (int i = 0; i < 2; i++) {
				temp.append(new ScriptObj());
			}
			slots = tag.cachedObj = new ScriptObj(temp);
		}
		getSlot(slots, 0).set(param);
		getSlot(slots, 1).setObj(textArea);
		RenderContext.callScript(callback.getStr(), slots);
	}

	/**
	 * 按键帧调用按钮类
	 * 
	 * @param key
	 * @param vParams
	 */
	private void applyButtonFrame(Keyframe key, ObjVector vParams) {
		// Script slots: 0 is the enable flag, 1 is the animation config, 2 is the value for the
		// handler, 3 is the handler name, 4 is the active flag, 5 selects the handler style, 6
		// caches the Button2, and 7 keeps the last seen active flag.
		ScriptObj data = Replacement.getRefAt(key.vectorIndex, vParams);
		boolean isDefinedData = data != null && data.type() != 0;
		if (isDefinedData && !getChild(data, 0).getBol())
			return;
		ScriptObj args = isDefinedData ? data : key.defaultObj;
		Button2 button = (Button2) getChild(args, 6).getObj();
		if (button == null) {
			FrameTag tag = key.tag;
			if (tag.imageName != null) {
				ScriptObj oAnmiConf = getChild(args, 1);
				button = new Button2(tag.imageName, 4);
				if (oAnmiConf.type() == 0 && tag.defaultName != null) {
					oAnmiConf.setStr(tag.defaultName);
				}
				// An array config (type 5) becomes the button's animation vector directly; any
				// other config is wrapped as [[true, reference to slot 1]]. An empty slot 1 is
				// first given the tag's default name.
				if (oAnmiConf.type() == 5) {
					button.getAnimation().setVector(oAnmiConf.getAry());
				} else {
					ObjVector config = new ObjVector();
					config.append(new ScriptObj(true));
					ScriptObj temp = new ScriptObj();
					temp.setRef(oAnmiConf);
					config.append(temp);
					ObjVector wrapper = new ObjVector();
					wrapper.append(new ScriptObj(config));
					button.getAnimation().setVector(wrapper);
				}
			} else {
				button = new Button2(tag.mode, tag.defaultNum, 8);
			}
			getChild(args, 6).setObj(button);
		}
		ScriptObj activeButton = getChild(args, 4);
		ScriptObj lastActive = getChild(args, 7);
		// setSelected runs only when the active flag changes, with the negation of the new value,
		// so it is not called again on every frame.
		if (!activeButton.equals(lastActive)) {
			lastActive.set(activeButton);
			button.setSelected(!lastActive.getBol());
		}
		int status = button.handleInput(RenderContext.getVm().isActiveTop());
		button.render(0, 0, false);
		ScriptObj activate = getChild(args, 2);
		ScriptObj handler = getChild(args, 3);

		boolean callback = getChild(args, 5).getBol();
		// In the simple style a status of 3 runs the handler with slot 2's value, and a status of
		// 2 releases the active button. Otherwise the handler gets a reused pair holding slot 2's
		// value and the raw status.
		if (handler == null || !callback) {
			// 状态 3 触发回调，状态 2 释放激活按钮
			if (status == 3 && handler.type() == 3) {
				RenderContext.callScript(handler.getStr(), activate);
			}
			if (status == 2) {
				Button2.releaseActive();
			}
		} else {
			FrameTag tag = key.tag;
			ScriptObj data2 = tag.cachedObj;
			if (data2 == null) {
				ObjVector vector = new ObjVector();
				vector.append(new ScriptObj());
				vector.append(new ScriptObj());
				data2 = tag.cachedObj = new ScriptObj(vector);
			}
			getSlot(data2, 0).set(activate);
			getSlot(data2, 1).setNum(status);
			RenderContext.callScript(handler.getStr(), data2);
		}
	}

	/**
	 * 获取动画帧数
	 * 
	 * @param index
	 * @return 帧数
	 */
	public int getFrameCount(int index) {
		return sequences[index].frameCount;
	}

	/**
	 * 获取指定动作上的帧数据
	 * 
	 * @param index
	 * @param frame
	 * @return 帧数据
	 */
	public NumVector getFrameData(int index, int frame) {
		// An empty table yields the shared empty vector. A looping sequence wraps the frame, so
		// with a frameCount of 10, frame 25 reads frame 5; a looping sequence with frameCount 0
		// throws ArithmeticException.
		Sequence sequence = sequences[index];
		if (sequence.frameData.length < 1)
			return Layer.emptyVector;
		return Layer.getValuesFor(sequence.frameData, sequence.looping ? frame % sequence.frameCount : frame);
	}

	public void fill(HashMap result, int collectIndex, ObjVector vParams) {
		collectAll(result, collectIndex, vParams);
	}

	public void collectAll(HashMap result, int collectIndex, ObjVector vParams) {
		// collectIndex -1 visits every sequence; any other value visits only that one. Keyframes
		// above the current Quality setting are skipped, just as in drawFrame.
		int standard = ScriptSettings.getNum("Quality");
		for (int i = 0; i < sequences.length; i++) {
			if (collectIndex != i && collectIndex != -1)
				continue;
			Keyframe[] keyframes = sequences[i].keyframes;
			for (int j = 0; j < keyframes.length; j++) {
				if (keyframes[j].minQuality > standard)
					continue;
				collectSubAnims(result, keyframes[j].keyData, vParams);
			}
			// Runs after each visited sequence, passing the sequence's value data to MusicPlayer.
			releaseFrame(i);
		}
	}

	private void collectSubAnims(HashMap result, float[] keys, ObjVector vParams) {
		// Steps through rows of KEY_STRIDE floats, reading type, d1 and d2 from offsets 1 to 3.
		// Negative types are ignored.
		for (int i = 0; i < keys.length; i += KEY_STRIDE) {
			int type = (int) keys[i + 1];
			int d1 = (int) keys[i + 2];
			int d2 = (int) keys[i + 3];
			if (type < 0)
				continue;
			switch (type) {
			case 3:
				Replacement.matchAndFill(imageNames[d1], d2, vParams, evalResult);
				// Each image name is loaded at most once per result map.
				if (evalResult.targetName != null && !result.containsKey(evalResult.targetName)) {
					result.put(evalResult.targetName, ImageSprite.loadImage(evalResult.targetName));
				}
				break;
			case 1:
				// Type 1 recurses into the resolved sub-animation's sequence, and type 0 recurses
				// into sequence d2 of this animation, so every nested image is gathered too.
				Replacement.matchAndFill(subAnimNames[d1 - 1], d2, vParams, evalResult);
				if (evalResult.targetName != null) {
					load(evalResult.targetName).collectAll(result, evalResult.targetIndex, vParams);
				}
				break;
			case 0:
				collectAll(result, d2, vParams);
				break;
			}
		}
	}

	/**
	 * 获取指定动作上指定关键帧的碰撞数据
	 * 
	 * @param id
	 * @param currentFrame
	 * @return 碰撞数据
	 */
	public NumVector getBoundsData(int id, int currentFrame) {
		Sequence sequence = sequences[id];
		if (sequence.boundsData.length < 1)
			return Layer.emptyVector;
		// currentFrame is in hundredths: 1234 gives frame 12, wrapped by frameCount, and the table
		// is read in strides of 5.
		return Layer.getValuesForStride(sequence.boundsData, (int) (currentFrame * 0.01f) % sequence.frameCount, 5);
	}

	/**
	 * 判断指定的动画是否是循环动画
	 * 
	 * @param id
	 * @return 是否循环
	 */
	public boolean isLooping(int id) {
		return sequences[id].looping;
	}

	/**
	 * 设置当前帧的值
	 * 
	 * @param id 动作ID
	 * @param value 值
	 */
	public void setFrameValue(int id, int value) {
		Sequence sequence = sequences[id];
		if (sequence.valueData.length < 1)
			return;
		// An empty value table makes this a no-op.
		Layer.triggerEvent(sequence.valueData, value);
	}

	private void releaseFrame(int index) {
		// Entries are read as pairs, and only the odd positions are passed on: [a, b, c, d] loads
		// b and d.
		short[] audios = sequences[index].valueData;
		for (int i = 1; i < audios.length; i += 2) {
			MusicPlayer.load(audios[i], 2);
		}
	}

	/**
	 * 按偏移绘制动画
	 */
	public void draw(int index, int time, float offsetX, float offsetY, StateHasher hasher, int i, int loop, ObjVector vParams,
			ObjVector vCallback, ScriptObj tag, String finish) {
		// A layer is opened only when an offset exists or the context is not a billboard. Outside
		// a billboard, Y is flipped by scaling with -1. The same two flags decide endLayer, so
		// begin and end stay paired.
		boolean offset = offsetX != 0 || offsetY != 0;
		boolean polarity = RenderContext.isInBillboard();
		if (offset || !polarity) {
			RenderContext.beginLayer();
			if (offset) {
				RenderContext.translateLayer(offsetX, offsetY, 0);
			}
			if (!polarity) {
				RenderContext.scaleLayer(1, -1, 1);
			}
		}
		// Mask depth is switched on around the draw and off after it, also when nothing is drawn.
		RenderContext.changeMaskDepth(true);
		drawFrame(index, time, hasher, i, loop, vParams, vCallback, tag, finish);
		RenderContext.changeMaskDepth(false);
		if (offset || !polarity) {
			RenderContext.endLayer();
		}
	}

	/**
	 * 绘制动画
	 * 
	 * @param index 动作
	 * @param runtime 运行时间
	 */
	public void drawFrame(int index, int runtime, StateHasher hasher, int i, int loop, ObjVector vParams,
			ObjVector vCallback, ScriptObj tag, String finish) {
		// Returns without drawing for an outline, for a disposed animation (null sequences), or
		// when the context is inactive and no params, callbacks or finish script were given. A bad
		// index throws ShaderException naming the path.
		if (outlineOnly || sequences == null || (!RenderContext.isActive() && vParams == null && vCallback == null && finish == null)) {
			return;
		} else if (index < 0 || index >= sequences.length) {
			throw new ShaderException("Animation index error " + path + ":" + index);
		}
		boolean loopMotion = sequences[index].looping;
		if (RenderContext.autoTest && loopMotion && sequences[index].frameCount > 1) {
			// 自动测试时循环动画强制从第一帧播放
			runtime = i = 0;
		}
		// The layer, scale and z offset are saved here and restored after the loop, so a blend or
		// scale change applies only while this sequence draws.
		int layer = RenderContext.getLayer();
		if (sequences[index].hasBlend) {
			RenderContext.setLayer(2);
		}
		int scale = RenderContext.getScaledSize();
		if (sequences[index].blendMode != 0) {
			RenderContext.updateScaledSize(sequences[index].blendMode);
		}
		int depth = RenderContext.getZOffset();
		// Runtime is in hundredths of a frame: 250 gives integerStart 2 and floatStart about 0.5.
		// The tiny addend nudges products that land just below a whole frame up to that frame.
		float currentFrame = runtime * 0.01f + 0.000001f;
		int integerStart = (int) currentFrame;
		float floatStart = currentFrame - integerStart;
		// Each nesting level uses up one loop count. Once it goes negative, this level and every
		// level below it run with null vParams; draw with loop 1 keeps params at this level and
		// drops them one level down.
		--loop;
		if (loop < 0) {
			vParams = null;
		}
		int standard = ScriptSettings.getNum("Quality");
		Keyframe[] keys = sequences[index].keyframes;
		// Keyframes are drawn from the last to the first, so earlier entries draw over later ones.
		for (int i2 = keys.length - 1; i2 >= 0; i2--) {
			Keyframe keyframe = keys[i2];
			if (keyframe.minQuality > standard)
				continue;
			int frameCount = keyframe.frameCount - 1;
			// Looping keyframes wrap by frameCount-1: with 11 frames and integerStart 23 the frame
			// is 3. Non-looping ones clamp, giving min(23, 10) = 10.
			int frame = loopMotion && frameCount > 0 ? integerStart % frameCount : Math.min(integerStart, frameCount);
			int begin = Layer.findKeyIndex(keyframe.keyData, frame, KEY_STRIDE);
			if (begin < 0)
				continue;
			float[] keyData = keyframe.keyData;
			// Row layout: start frame, type, d1, d2, offset x/y, scale x/y, rotation, opacity,
			// frame offset, delta index, curve index and trigger, for KEY_STRIDE (14) floats.
			int keyframeIndex = (int) keyData[begin + 0];
			int type = (int) keyData[begin + 1];
			int d1 = (int) keyData[begin + 2];
			int d2 = (int) keyData[begin + 3];
			if (type < 0)
				continue;
			float offsetX = keyData[begin + 4];
			float offsetY = keyData[begin + 5];
			float vcX = keyData[begin + 6];
			float vcY = keyData[begin + 7];
			float rotation = keyData[begin + 8];
			float opacity = keyData[begin + 9];
			int frameOffset = (int) keyData[begin + 10];
			// 更新表索引
			int deltaIndex = (int) keyData[begin + 11];
			// 曲线表索引
			int deltaID = (int) keyData[begin + 12];
			int trigger = (int) keyData[begin + 13];
			// Progress since the row began, fraction included: a row starting at 2, frame 3 and
			// floatStart 0.5 give 1.5.
			float animeProgressRate = frame - keyframeIndex + floatStart;
			// Each delta block holds 12 coefficients, pairs of velocity and acceleration for x, y,
			// scale x, scale y, rotation and opacity. Each value gains v*p + a*p*p/2: x 10, v 4, a
			// 2, p 1.5 gives 10 + 6 + 2.25 = 18.25.
			if (deltaIndex >= 0) {
				float[] updates = keyframe.transformDeltas;
				float amtScale = animeProgressRate * animeProgressRate * 0.5f;
				boolean isTransformed = false;
				boolean shouldComputeRotation = true;

				if (keyframe.useCurve && deltaID >= 0) {
					// 获取曲线表
					float[] points = keyframe.curveKeys;
					short[] delayTables = keyframe.curveIndex;
					short[] easings = keyframe.curveValues;
					// The curve's base entry plus progress indexes the curve index table. A
					// non-negative entry gives the curve parameter, scaled by a fixed factor. The
					// next entry, if larger, gives the following point; otherwise the row's raw
					// offset is used. The two points are blended by floatStart.
					int curveIndex = (int) (points[deltaID] + animeProgressRate);
					boolean inRange = curveIndex >= 0 && curveIndex + 1 < delayTables.length;
					short delay;
					if (inRange && (delay = delayTables[curveIndex]) >= 0) {
						evalBezier(points, deltaID + 1, offsetX, offsetY, tempPoint, delay * 3.051851E-005f);
						if (delayTables[curveIndex + 1] > delay) {
							evalBezier(points, deltaID + 1, offsetX, offsetY, tempOffset,
									delayTables[curveIndex + 1] * 3.051851E-005f);
						} else {
							tempOffset.set(keyData[begin + 4], keyData[begin + 5]);
						}
						tempPoint.mul(1 - floatStart);
						tempOffset.mul(floatStart);
						tempPoint.add(tempOffset);
						offsetX = tempPoint.x;
						offsetY = tempPoint.y;
						isTransformed = true;
					}
					// 阶梯状的插值.
					if (keyframe.stepped) {
						rotation = easings[curveIndex];
						if (inRange) {
							rotation += (easings[curveIndex + 1] - rotation) * floatStart;
						}
						shouldComputeRotation = false;
					}
				}
				// The offset deltas apply only when the curve did not place the point.
				if (!isTransformed) {
					if (updates[deltaIndex + 0] != 0) {
						offsetX += updates[deltaIndex + 0] * animeProgressRate;
					}
					if (updates[deltaIndex + 1] != 0) {
						offsetX += updates[deltaIndex + 1] * amtScale;
					}
					if (updates[deltaIndex + 2] != 0) {
						offsetY += updates[deltaIndex + 2] * animeProgressRate;
					}
					if (updates[deltaIndex + 3] != 0) {
						offsetY += updates[deltaIndex + 3] * amtScale;
					}
				}
				if (shouldComputeRotation) {
					if (updates[deltaIndex + 8] != 0) {
						rotation += updates[deltaIndex + 8] * animeProgressRate;
					}
					if (updates[deltaIndex + 9] != 0) {
						rotation += updates[deltaIndex + 9] * amtScale;
					}
				}
				if (updates[deltaIndex + 4] != 0) {
					vcX += updates[deltaIndex + 4] * animeProgressRate;
				}
				if (updates[deltaIndex + 5] != 0) {
					vcX += updates[deltaIndex + 5] * amtScale;
				}
				if (updates[deltaIndex + 6] != 0) {
					vcY += updates[deltaIndex + 6] * animeProgressRate;
				}
				if (updates[deltaIndex + 7] != 0) {
					vcY += updates[deltaIndex + 7] * amtScale;
				}
				if (updates[deltaIndex + 10] != 0) {
					opacity += updates[deltaIndex + 10] * animeProgressRate;
				}
				if (updates[deltaIndex + 11] != 0) {
					opacity += updates[deltaIndex + 11] * amtScale;
				}
			}

			// Rows this transparent are skipped entirely, with no layer, hasher push or callback.
			if (opacity < 0.01f) {
				continue;
			}
			if (opacity < 1) {
				// Paired with the popMatrix after drawing, under the same opacity test.
				RenderContext.pushIndexedColor(-1, opacity);
			}
			// Each row draws in its own layer, so its translate, rotate and scale do not leak to
			// the next row.
			RenderContext.beginLayer();
			if (offsetX != 0 || offsetY != 0) {
				RenderContext.translateLayer(offsetX, offsetY, 0);
			}
			if (rotation != 0) {
				RenderContext.rotateMatrix(rotation, 0, 0, 1);
			}
			// Type 14 skips the layer scale because applyImageFrame takes vcX and vcY as its own
			// size.
			if ((vcX != 1 || vcY != 1) && type != 14) {
				RenderContext.scaleLayer(vcX, vcY, 1);
			}
			// 确定动画的时间
			if (!loopMotion || frameCount <= 0) {
				frame = integerStart;
			}
			// Child time in hundredths: frame 3, row start 2, frame offset 5 and floatStart 0.5
			// give 650.
			int animateTime1 = (int) ((frame - keyframeIndex + frameOffset + floatStart) * 100);
			int animateRate;
			// A looping row with a negative trigger derives its rate from the frame (frame*100
			// plus the trigger); any other row offsets the caller's i.
			if (loopMotion && trigger < 0) {
				animateRate = frame * 100 + trigger;
			} else {
				animateRate = i + trigger;
			}
			// 动画的深度
			RenderContext.setOutlineOffset(depth + keyframe.drawOffset);
			// Balanced by hasher.pop() after the row is drawn, so per-row state such as emitters
			// is keyed by path, sequence and row.
			hasher.mixString(path, index, i2);
			// A keyframe that takes a substitute hands drawing to the caller's finish script. The
			// shared Layer.defaults array is filled with argValue, a name chosen by type, d2 and
			// tag; types other than 0, 1 and 3 throw.
			String script = keyframe.useSubstitute ? finish : null;
			// Keyframes without a vector index never see the caller's callback vector.
			ObjVector vArgs = keyframe.vectorIndex < 0 ? null : vCallback;
			if (script != null) {
				ObjVector vector = Layer.defaults.getAry();
				String drawId;
				switch (type) {
				case 3:
					drawId = imageNames[d1];
					break;
				case 0:
					drawId = path;
					break;
				case 1:
					drawId = subAnimNames[d1 - 1];
					break;
				default:
					throw new ShaderException("Invaild frame type");
				}
				((ScriptObj) vector.get(0)).setNum(keyframe.argValue);
				((ScriptObj) vector.get(1)).setStr(drawId);
				((ScriptObj) vector.get(2)).setNum(d2);
				((ScriptObj) vector.get(3)).set(tag);
				RenderContext.callScript(script, Layer.defaults);
			} else {
				switch (type) {
				case 0:
					drawFrame(d2, animateTime1, hasher, animateRate, loop, vParams, vArgs, null, null);
					break;
				case 1:
					drawSubAnimation(d1, d2, animateTime1, hasher, animateRate, loop, vParams, null);
					break;
				case 2:
					setupTransform(d1, animateTime1, hasher, animateRate, keyData);
					break;
				case 3:
					runScriptFrame(d1, d2, vParams);
					break;
				case 10:
					drawSpriteFrame(keyframe, animateTime1, hasher, animateRate, vArgs);
					break;
				case 11:
					applyTextFrame(keyframe, vArgs);
					break;
				case 12:
					applyDrawableFrame(keyframe, vArgs);
					break;
				case 13:
					applyButtonFrame(keyframe, vArgs);
					break;
				case 14:
					applyImageFrame(keyframe, vcX, vcY, vArgs);
					break;
				case 20: {
					// Types 20 and 21 take their child vector from vArgs at the keyframe's index.
					// An empty vector skips drawing, while a missing one still draws with null
					// children.
					ObjVector children = getArrayAt(vArgs, keyframe.vectorIndex);
					if (children == null || children.size() > 0) {
						drawFrame(d2, animateTime1, hasher, animateRate, loop, vParams, children, null, null);
					}
					break;
				}
				case 21: {
					ObjVector children = getArrayAt(vArgs, keyframe.vectorIndex);
					if (children == null || children.size() > 0) {
						drawSubAnimation(d1, d2, animateTime1, hasher, animateRate, loop, vParams, children);
					}
					break;
				}
				default:
					break;
				}
			}
			hasher.pop();
			RenderContext.endLayer();
			if (opacity < 1) {
				RenderContext.popMatrix();
			}
		}
		// Restores what was saved before the loop, including any z offset set per row.
		RenderContext.setOutlineOffset(depth);
		RenderContext.setScaledSize(scale);
		RenderContext.setLayer(layer);
	}

	@Override
	public void dispose() {
		// Tables are dropped and the charge is returned to GsMMC. Zeroing the size makes a second
		// dispose free nothing, and null sequences make drawFrame return early.
		imageNames = null;
		subAnimNames = null;
		sequences = null;
		GsMMC.freeMemory(this.memoryUsage);
		this.memoryUsage = 0;
	}

	@Override
	public boolean equals(Object obj) {
		// Matches another animation or a plain String by path; any other object compares against
		// null and gives false.
		String path1 = obj instanceof Animation2 ? ((Animation2) obj).path : obj instanceof String ? (String) obj : null;
		return path.equals(path1);
	}

	@Override
	public int getMemory() {
		return memoryUsage;
	}

	@Override
	public int hashCode() {
		return path.hashCode();
	}

	@Override
	public boolean isDiscardable() {
		return true;
	}

	/**
	 * Parsed in this order: curve flag, stepped flag, minimum quality, vector index, draw offset,
	 * an optional tag, frame count, substitute flag, arg value, then the key rows and the delta,
	 * curve-key, curve-index and curve-value tables, each with a short length.
	 */
	private final class Keyframe {

		/**
		 * 更新表数据
		 */
		public float[] transformDeltas;

		/**
		 * 关键帧表
		 */
		public float[] keyData;

		public FrameTag tag;

		/**
		 * Starts empty and is grown by getChild. Handlers use it when the script supplies no data,
		 * so widget objects cached in its slot 6 persist with the keyframe.
		 */
		public ScriptObj defaultObj = new ScriptObj(new ObjVector());

		public int frameCount;

		public int argValue;

		public float[] curveKeys;

		public short[] curveIndex;

		public boolean useSubstitute;

		public int drawOffset;

		public boolean useCurve;

		public boolean stepped;

		public int minQuality;

		public short[] curveValues;

		public int vectorIndex;

		public Keyframe(DataInputStream dis, String[] strings) throws Exception {
			useCurve = dis.readBoolean();
			stepped = dis.readBoolean();
			minQuality = dis.readShort();
			vectorIndex = dis.readShort();
			drawOffset = dis.readShort();
			// A tag is read only for keyframes that have a vector index; otherwise the field stays
			// null.
			if (vectorIndex >= 0) {
				tag = new FrameTag(dis, strings);
			}
			frameCount = dis.readShort();
			useSubstitute = dis.readBoolean();
			argValue = dis.readShort();
			// The short gives the row count, times 14 floats per row, which must match KEY_STRIDE
			// used when reading the rows.
			keyData = new float[dis.readShort() * 14];
			memoryUsage += keyData.length * 4;
			for (int i = 0; i < keyData.length; i++) {
				keyData[i] = dis.readFloat();
			}
			transformDeltas = new float[dis.readShort()];
			memoryUsage += transformDeltas.length * 4;
			for (int i = 0; i < transformDeltas.length; i++) {
				transformDeltas[i] = dis.readFloat();
			}
			curveKeys = new float[dis.readShort()];
			memoryUsage += curveKeys.length * 4;
			for (int i = 0; i < curveKeys.length; i++) {
				curveKeys[i] = dis.readFloat();
			}
			curveIndex = new short[dis.readShort()];
			memoryUsage += curveIndex.length * 2;
			for (int i = 0; i < curveIndex.length; i++) {
				curveIndex[i] = dis.readShort();
			}
			curveValues = new short[dis.readShort()];
			memoryUsage += curveValues.length * 2;
			for (int i = 0; i < curveValues.length; i++) {
				curveValues[i] = dis.readShort();
			}
		}

	}

	/**
	 * Read as three string-table indices (id list, default name, image name, where a negative
	 * index leaves null) followed by nine shorts. cachedObj is not read; the handlers fill it
	 * lazily.
	 */
	private final class FrameTag {

		public int extent;

		public int numDefault;

		public int flagA;

		public int flagB;

		public int maxLevel;

		public int imageIndex;

		public int layer;

		public int mode;

		public String imageName;

		public String defaultName;

		public int defaultNum;

		public String idList;

		/**
		 * Argument array built on first use by a row handler and reused on later frames; its size
		 * depends on the handler (4 or 2 slots).
		 */
		public ScriptObj cachedObj;

		public FrameTag(DataInputStream dis, String[] strings) throws Exception {
			short nameIndex = dis.readShort();
			if (nameIndex >= 0) {
				idList = strings[nameIndex];
			}
			nameIndex = dis.readShort();
			if (nameIndex >= 0) {
				defaultName = strings[nameIndex];
			}
			nameIndex = dis.readShort();
			if (nameIndex >= 0) {
				imageName = strings[nameIndex];
			}
			imageIndex = dis.readShort();
			mode = dis.readShort();
			defaultNum = dis.readShort();
			layer = dis.readShort();
			extent = dis.readShort();
			numDefault = dis.readShort();
			flagA = dis.readShort();
			flagB = dis.readShort();
			maxLevel = dis.readShort();
		}
	}

	/**
	 * 动画序列结构
	 */
	private final class Sequence {
		/**
		 * The two constructors read the shared fields in different orders; each must match its own
		 * file layout.
		 */
		public short[] valueData;
		public short[] boundsData;
		public boolean looping;
		public Keyframe[] keyframes;
		public int frameCount;
		public short[] frameData;
		/**
		 * When set, drawFrame draws this sequence on layer 2; a nonzero blendMode is passed to
		 * updateScaledSize. Both are restored afterwards.
		 */
		public boolean hasBlend;
		public int blendMode;

		/**
		 * Outline layout: bounds, frame data, looping flag and frame count. The empty keyframe and
		 * value arrays let collectAll and releaseFrame run over outlines without special cases.
		 */
		public Sequence(DataInputStream dis) throws Exception {
			int size = dis.readShort();
			boundsData = new short[size];
			for (int i = 0; i < size; i++) {
				boundsData[i] = dis.readShort();
			}
			size = dis.readShort();
			frameData = new short[size];
			for (int i = 0; i < size; i++) {
				frameData[i] = dis.readShort();
			}
			looping = dis.readBoolean();
			frameCount = dis.readShort();
			keyframes = new Keyframe[0];
			valueData = new short[0];
		}

		/**
		 * Full layout: frame data, value data, bounds data, the keyframes, looping flag, frame
		 * count, blend flag and blend mode. Each short array adds 2 bytes per entry to the outer
		 * size estimate.
		 */
		public Sequence(DataInputStream dis, String[] strings) throws Exception {
			int size = dis.readShort();
			memoryUsage += size * 2;
			frameData = new short[size];
			for (int i = 0; i < size; i++) {
				frameData[i] = dis.readShort();
			}
			size = dis.readShort();
			memoryUsage += size * 2;
			valueData = new short[size];
			for (int i = 0; i < size; i++) {
				valueData[i] = dis.readShort();
			}
			size = dis.readShort();
			memoryUsage += size * 2;
			boundsData = new short[size];
			for (int i = 0; i < size; i++) {
				boundsData[i] = dis.readShort();
			}
			keyframes = new Keyframe[dis.readShort()];
			for (int i = 0; i < keyframes.length; i++) {
				keyframes[i] = new Keyframe(dis, strings);
			}
			looping = dis.readBoolean();
			frameCount = dis.readShort();
			hasBlend = dis.readBoolean();
			blendMode = dis.readShort();
		}

	}

}
