/*
 * Loads an animation module from a named resource, made of material layers plus optional skeleton,
 * sprite and event names, and draws it through RenderContext. Instances are shared through a
 * static memory cache keyed by module name, and their byte cost is reported to GsMMC on load and
 * returned on dispose. Each draw call builds per-layer materials in the shared static blendLayers
 * array, with any matching replacement applied, and sets the static frameTime. It then hands both
 * to the sprite mesh, and optionally to the skeleton for pose and event rendering.
 */
package engine;

import adapter.AdaIO;

import common.Layer;
import common.MatrixEntry;
import common.Material;
import common.MemoryBuffer;
import common.MemoryC;
import common.Mesh;
import common.Replacement;
import common.ScriptObj;
import common.Skeleton;
import common.StateHasher;
import common.Toolkit;

import core.HashMap;
import core.NumVector;
import core.ObjVector;
import core.Vector2;

import java.io.BufferedInputStream;
import java.io.DataInputStream;

public final class AnimationModule implements MemoryC {
	private static MemoryBuffer cache = new MemoryBuffer("module", 256 * 1024, 256 * 1024);
	/**
	 * Shared by every module and refilled by updateLayers on each draw, just before renderBatches
	 * reads it.
	 */
	private static Material[] blendLayers = new Material[16];
	private static Vector2 tmpPoint = new Vector2(); 
	/**
	 * Written by updateLayers and read by the draw call that follows it.
	 */
	private static float frameTime;

	private Material[] layers;
	/**
	 * Bytes counted while reading the layers plus a fixed 128, applied to GsMMC on load and freed
	 * in dispose.
	 */
	private int memorySize;
	private String skeletonName;
	private String spriteName;
	private String eventName;
	private String moduleName;
	/**
	 * Frame tick of the last getModule call; isDiscardable compares it with the current tick.
	 */
	private int lastUsedTick;
	
	static {
		GsMMC.appendBuffer(cache);
	}
	
	/**
	 * Reads a short layer count and that many materials, then the flagged skeleton and sprite
	 * names. The event name is read only if bytes remain after them. Each material's cost is the
	 * drop in available() across its read. Any failure prints the trace, closes the stream and
	 * throws ShaderException, so no half-built module is returned and no memory is applied.
	 */
	private AnimationModule(String name) {
		DataInputStream input = null;
		try {
			input = new DataInputStream(
					new BufferedInputStream(AdaIO.getResourceContent(name)));

			int count = input.readShort();
			layers = new Material[count];
			for (int i = 0; i < layers.length; i++) {
				int len = input.available();
				layers[i] = new Material(input);
				memorySize += len - input.available();
			}
			if (input.readBoolean())
				skeletonName = input.readUTF();
			if (input.readBoolean())
				spriteName = input.readUTF();
			if (input.available() > 0) {
				if (input.readBoolean())
					eventName = input.readUTF();
			}
			memorySize += 128;// 层记录信息占用的内存
			input.close();
			moduleName = name;
			GsMMC.applyMemory(memorySize);
		} catch (Exception e) {
			e.printStackTrace(System.out);
			Toolkit.closeQuietly(input);
			throw new ShaderException("Don't load module " + name);
		}
	}

	public String getName() {
		return moduleName;
	}

	/**
	 * Looks the module up by its plain name, since equals accepts a String; builds and caches it
	 * on a miss. Stamping lastUsedTick on every call keeps it out of discard for the current
	 * frame.
	 */
	public static AnimationModule getModule(String name) {
		AnimationModule module = (AnimationModule) cache.get(name);
		if (module == null) {
			module = new AnimationModule(name);
			cache.put(module);
		}
		module.lastUsedTick = GsManager.getFrameTick();
		return module;
	}
	
	public static void unload(String name) {
		cache.del(name);
	}

	public static void releaseAll() {
		cache.freeAll();
		MatrixEntry.releaseAll();
		Skeleton.clearCache();
	}
	
	/*
	 * 更新层的材质替换及特效时间
	 */
	private void updateLayers(ObjVector vector, int sec100) {
		int fix = ScriptSettings.getNum("FramesPerSecond"); 
		int startSec100 = 0; // 替换项的时间偏移
		boolean isDelay = false;
		
		if(vector!=null)
			for(int i = 0 ; i < vector.size() ; i++) {
				Replacement rep = (Replacement) ((ScriptObj) vector.get(i)).getObj();
				if(rep.ref!=null) {
					// A null targetName applies the replacement to every module.
					if(rep.targetName==null || moduleName.equals(rep.targetName)) {
						for(int j=0; j<layers.length; j++) {
							blendLayers[j] = layers[j];
							if(matchesFilter(blendLayers[j].name, rep.aliases, rep.tags)) {
								Material material = RenderContext.getStats();
								material.copyFrom(layers[j]);
								material.parseFrom(rep.ref);
								blendLayers[j] = material;
							}
						}
						isDelay = true;
						startSec100 = rep.slot;
						break;
					}
				}
			}
			
		if(isDelay==false) {
			for(int j=0; j<layers.length; j++) {
				blendLayers[j] = layers[j];
				Material material = RenderContext.getStats();
				material.copyFrom(layers[j]);
				blendLayers[j] = material;
			}
			startSec100 = 0;
		}
		
		double second = (double)(sec100 - startSec100) * 0.01f;
		
		frameTime = (float)((second)/fix) % 100;
		for(int i = 0, len=layers.length ; i<len ; i++)
			blendLayers[i].resolveTextures();
	}
	
	/**
	 * Loads only references containing a '.', and skips null or already collected ones.
	 */
	private void cacheIfPath(String ref, HashMap map) {
		if (ref==null || map.containsKey(ref))
			return;
		if(ref.indexOf('.')>=0) {
			map.put(ref, ImageSprite.loadImage(ref));
		}
	}
	
	/**
	 * Tags act as an exclusion list and take priority over aliases, which act as an inclusion
	 * list; with neither, every layer matches. Example: tags {"a"} rejects "a" and accepts "b".
	 */
	private boolean matchesFilter(String name, String[] aliases, String[] tags) {
		if(tags!=null) {
			for(int i = 0 ; i < tags.length ; i++)
				if(name.equals(tags[i])) return false;
			return true;
		} else if(aliases!=null) {
			for(int i = 0 ; i < aliases.length ; i++)
				if(name.equals(aliases[i])) return true;
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Returns -1 unless the mesh has a LOD table and a skeleton exists; -1 is also what draw
	 * passes directly.
	 */
	private int resolveFrameX(Mesh mesh, Skeleton skeleton, int start, int end) {
		if(mesh.getLodTable()!=null && skeleton!=null) {
			skeleton.getFrameCursor(start, end, tmpPoint);
			return (int)tmpPoint.x;
		}
		return -1;
	}
	
	/*
	 * 不使用骨骼姿态的绘制
	 */
	public void draw(float x, float y, float layer, int sec100, ObjVector vector) {
		if(!RenderContext.isActive())
			return;
		if(RenderContext.autoTest) sec100 = 0;
		boolean isLayer = x!=0 || y!=0 || layer!=0;
		if(isLayer) {
			RenderContext.beginLayer();
			RenderContext.translateLayer(x,y,layer);
		}
		boolean canSkinning = layers[0].type==3;
		Mesh mesh = getSprite();
		if(canSkinning || mesh.isVisible(null, -1)) {
			if(layers[0].type==1)
				mesh.updateSpatialBounds(null,mesh.getIndices());
			updateLayers(vector, sec100);
			mesh.renderBatches(-1, null, blendLayers, frameTime);
		}
		if(isLayer) RenderContext.endLayer();
	}
	
	
	/**
	 * In autoTest, looping animations with more than one frame are pinned to frame 0 and time 0.
	 * Bounds use the skeleton's root keys when a skeleton exists, else the mesh indices.
	 */
	public void drawFrame(int layer, int frame, float x, float y, float z, StateHasher hasher, int sec100, ObjVector vector, ScriptObj action, String name) {
		if(!RenderContext.isActive())
			return;
		
		boolean isLayer = x!=0 || y!=0 || z!=0;
		if(isLayer) {
			RenderContext.beginLayer();
			RenderContext.translateLayer(x,y,z);
		}
		boolean canSkinning = layers[0].type==3;
		Mesh mesh = getSprite();
		float[] pose = null;
		if(canSkinning || mesh.isVisible(null, -1)) {
			Skeleton skeleton = getSkeleton();
			if (RenderContext.autoTest && skeleton!=null) {
				if (skeleton.isLooping(layer) && skeleton.getFrameCount(layer)>1) {
					frame = 0;
					sec100 = 0;
				}
			}
			if (skeleton  != null)
				pose = skeleton.getPose(layer, frame);
			if(layers[0].type==1)
				mesh.updateSpatialBounds(pose,skeleton!=null?skeleton.getRootKeys():mesh.getIndices());
			updateLayers(vector, sec100);
			mesh.renderBatches(resolveFrameX(mesh,skeleton,layer,frame), pose, blendLayers, frameTime);
			if(skeleton!=null && eventName!=null) {
				skeleton.renderModule(eventName, layer, frame, hasher, sec100, vector, action, name);
			}
		}
		if(isLayer) RenderContext.endLayer();
	}
	
	/**
	 * Blends pose (lay, lf) toward (clay, cf) by lxp. The frame cursor and event rendering use
	 * only the target pair clay/cf.
	 */
	public void drawFrameEx(int lay, int lf, int clay, int cf, float lxp, float x, float y, float z, StateHasher hasher, int sec100, ObjVector vector, ScriptObj action, String name) {
		if (!RenderContext.isActive())
			return;
		
		boolean isLayer = x!=0 || y!=0 || z!=0;
		if(isLayer) {
			RenderContext.beginLayer();
			RenderContext.translateLayer(x,y,z);
		}
		boolean canSkinning = layers[0].type==3;
		Mesh mesh = getSprite();
		float[] pose = null;
		if(canSkinning || mesh.isVisible(null, -1)) {
			Skeleton skeleton = getSkeleton();
			if (RenderContext.autoTest && skeleton!=null) {
				if (skeleton.isLooping(lay) && skeleton.getFrameCount(lay)>1) {
					cf = lf = 0;
					sec100 = 0;
				}
			}
			if (skeleton  != null)
				pose = skeleton.blendPose(lay, lf, clay, cf, lxp);
			if(layers[0].type==1)
				mesh.updateSpatialBounds(pose,skeleton!=null?skeleton.getRootKeys():mesh.getIndices());
			updateLayers(vector, sec100);
			mesh.renderBatches(resolveFrameX(mesh,skeleton,clay,cf), pose, blendLayers, frameTime);
			if(skeleton!=null && eventName!=null) {
				skeleton.renderModule(eventName, clay, cf, hasher, sec100, vector, action, name);
			}
		}
		if(isLayer) RenderContext.endLayer();
	}
	
	/**
	 * Checks five texture slots per layer, then lets the skeleton bind its images, then adds the
	 * sprite mesh under its name if absent.
	 */
	public void collectResources(HashMap images, ObjVector replaceRefs) {
		for (int i = 0; i < layers.length; i++) {
			Material layer = layers[i];
			for (int j = 0; j < 5; j++)
				cacheIfPath(layer.textureNames[j], images);
		}
		Skeleton skeleton = getSkeleton();
		if(skeleton!=null) {
			skeleton.bindAll(eventName, images);
		}
		if (spriteName!=null && !images.containsKey(spriteName))
			images.put(spriteName, Mesh.load(spriteName));
	}

	public NumVector getBounds(int i, int j) {
		Skeleton skeleton = getSkeleton();
		if(skeleton!=null)
			return skeleton.getEventAt(i, j);
		else
			return Layer.emptyVector;
	}

	/**
	 * Without a skeleton, falls back to the sprite's bounds at index 0, so a module with neither
	 * name set fails here.
	 */
	public NumVector getVectorAt(int i, int j) {
		Skeleton skeleton = getSkeleton();
		if(skeleton!=null)
			return skeleton.getEventData(i, j);
		else
			return getSprite().getBoundsAt(0);
	}
	
	/**
	 * Prefers the event name, then the skeleton's default target, else null.
	 */
	public String getScriptName() {
		if (eventName!=null) {
			return eventName;
		} else if (skeletonName!=null) {
			return getSkeleton().getDefaultTarget();
		}
		return null;
	}

	public Skeleton getSkeleton() {
		if (skeletonName!=null)
			return Skeleton.load(skeletonName);
		return null;
	}
	
	public Mesh getSprite() {
		if (spriteName!=null)
			return Mesh.load(spriteName);
		return null;
	}

	@Override
	public void dispose() {
		layers = null;
		skeletonName = null;
		spriteName = null;
		GsMMC.freeMemory(memorySize);
		memorySize=0;
	}

	@Override
	public boolean equals(Object object) {
		String name = object instanceof AnimationModule ? 
			 ((AnimationModule)object).moduleName : (String)object;
		return moduleName.equals(name);
	}

	@Override
	public int getMemory() {
		return memorySize;
	}

	@Override
	public int hashCode() {
		return moduleName.hashCode();
	}

	@Override
	public boolean isDiscardable() {
		return lastUsedTick < GsManager.getFrameTick();
	}
}
