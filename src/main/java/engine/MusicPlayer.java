/*
 * Caches audio players keyed by numeric id on two channels (1 music, 2 sound effects), with shared
 * static volume, mute and current-track state. initCache must run before load, which builds a full
 * player when the ".we" resource exists and otherwise an outline that only tracks play/pause flags
 * and requests the resource. preload builds full players into a locked queue, and processPending
 * swaps them into the cache in place of outlines, resuming playback if the outline was playing.
 * playEffect suppresses repeats of an id until resetPlayCount.
 */
package engine;

import adapter.AdaEAL;
import adapter.AdaIO;

import common.MemoryBuffer;
import common.MemoryC;
import common.Toolkit;

import core.NumObj;
import core.ObjQueue;

import java.io.DataInputStream;

public final class MusicPlayer implements MemoryC {
	private static MemoryBuffer cache;
	/**
	 * Single key object mutated with setValue before each cache lookup or delete.
	 */
	private static NumObj idKey = new NumObj(0);
	private static ObjQueue pendingTracks = new ObjQueue();
	
	private static int musicVolume = 100;
	private static int effectVolume = 100;
	private static boolean muted;
	private static MusicPlayer currentTrack;
	private static int playingCount;
	/**
	 * Effect ids played since resetPlayCount; only the first playingCount entries are valid.
	 */
	private static int[] activeIds = new int[16];

	private int memorySize;
	private int lastUsedTick;
	private int musicId, channel; // 1 Mus，2 SE
	private boolean outline; // 外观播放器标记
	private boolean outlinePlaying; // 外观播放器的播放状态
	private boolean outlinePaused;
	private AdaEAL player;
	
	/**
	 * Cost is the whole remaining stream length; the data array excludes the 4-byte rate and 4
	 * more trailing bytes. Example: 1000 bytes available gives memorySize 1000 and a 992-byte
	 * array. Any failure becomes ShaderException.
	 */
	private MusicPlayer(int id, int ch){
		try {
			String name = Toolkit.transName(id, ".we");
			DataInputStream stream = new DataInputStream(AdaIO.getResourceContent(name));
			try {
			Toolkit.logResource(name);
			memorySize = stream.available();
			int rate = stream.readInt();
			byte[] data = new byte[stream.available()-4]; 
			stream.readFully(data);
			stream.close();

			player = AdaEAL.createPlayer(rate, data, ch == 1);
			musicId = id;
			channel = ch;
			} finally {
				stream.close();
			}
		} catch (Exception e) {
			throw new ShaderException("Don't load music " + id);
		}
	}
	
	/**
	 * Reads only the header: the rate, which must be 44100 or 22050, then an int stored as the
	 * memory cost. No AdaEAL player is created, so playback calls only flip the outline flags.
	 */
	private MusicPlayer(int id, int ch, boolean outline){
		try {
			String name = Toolkit.transName(id, ".we");
			DataInputStream stream = new DataInputStream(AdaIO.getResourceContent(name));
			try {
			int rate = stream.readInt();
			if(rate==44100 || rate==22050)
			memorySize = stream.readInt(); // 内存占用开销
			else
			throw new Error("Don't support rate" + id); 
			} finally {
				stream.close();
			}
			this.outline = true;
			Toolkit.loadResource(name, String.valueOf(ch));//加载资源
			musicId = id;
			channel = ch;
		} catch (Exception e) {
			throw new ShaderException("Don't load music outline " + id);
		}
	}
	
	/**
	 * Returns null on any load failure after printing its message, so callers must check. Memory
	 * is applied only for newly built players.
	 */
	public static MusicPlayer load(int id, int ch) {
		MusicPlayer player = (MusicPlayer) cache.get(idKey.setValue(id));
		if(player==null) {
			try {
				if (AdaIO.resourceIsExist(Toolkit.transName(id,".we"), false)) {
					player = new MusicPlayer(id, ch);
				} else {
					player = new MusicPlayer(id, ch, true);//外观生成
				}
				cache.put(player);
				GsMMC.applyMemory(player.memorySize);
			} catch (Exception e) {
				System.out.println(e.getMessage());
				return null;
			}	
		}

		player.lastUsedTick = GsManager.getFrameTick();
		return player;
	}
	
	/**
	 * MusicMemory is in kilobytes and 0 means 2048. Example: 2048 gives a 2,097,152-byte limit and
	 * half of it as the first buffer argument.
	 */
	public static void initCache() {
		int value = ScriptSettings.getNum("MusicMemory");
		if (value==0)
			value = 2048;
		value*=1024;
		cache = new MemoryBuffer("music", value/2, value);
		GsMMC.appendBuffer(cache);
	}
	
	/**
	 * The id comes from the first four characters of log and the channel from str. Queued players
	 * reach the cache only through processPending.
	 */
	public static void preload(String log, String str) {
		int id = Integer.parseInt(
				log.substring(0, 4));
		int ch = Integer.parseInt(str);
		MusicPlayer player = new MusicPlayer(id, ch);
		player.lastUsedTick = GsManager.getFrameTick();
		synchronized(pendingTracks) {
			pendingTracks.appendLast(player);
		}
	}
	
	/**
	 * The swap starts playback only if the replaced entry was a playing outline and the preload is
	 * under 15 ticks old; volume is reapplied by channel and mute. currentTrack is redirected to
	 * the new player when it pointed at the old one.
	 */
	public static void processPending() {
		synchronized(pendingTracks) {
			while(pendingTracks.size()>0) {
				MusicPlayer player = (MusicPlayer) pendingTracks.removeFirst();
				MusicPlayer old = (MusicPlayer) cache.get(idKey.setValue(player.musicId));
				cache.del(idKey.setValue(player.musicId));
				cache.put(player);
				GsMMC.applyMemory(player.memorySize);
				
				int currentTick = GsManager.getFrameTick();
				if(old!=null && old.outlinePlaying && currentTick-player.lastUsedTick<15) {
					player.play();
					player.setVolume(muted?0:player.channel==1?musicVolume:effectVolume);
				}
				
				player.lastUsedTick = currentTick;
				if(currentTrack==old && old!=null) {
					currentTrack = player;
				}
			}
		}		
	}
	
	public static void unload(int id) {
		cache.del(idKey.setValue(id));
	}
	
	public static void setEffectVolume(int vol) {
		effectVolume = vol;
		int v = muted? 0:vol;
		ObjQueue queue = cache.getElements();
		for(int i=0; i<queue.size(); i++) {
			MusicPlayer player = (MusicPlayer) queue.get(i);
			if(player.channel==2) {
				player.setVolume(v);
			}
		}
	}
	
	public static void setMusicVolume(int vol) {
		musicVolume = vol;
		int v = muted? 0:vol;
		ObjQueue queue = cache.getElements();
		for(int i=0; i<queue.size(); i++) {
			MusicPlayer player = (MusicPlayer) queue.get(i);
			if(player.channel==1) {
				player.setVolume(v);
			}
		}
	}
	
	/**
	 * Up to 16 ids are recorded; beyond that, effects still play but repeats are not suppressed.
	 */
	public static void playEffect(int id) {
		for(int i=0; i<playingCount; i++) {
			if(activeIds[i]==id){ // 忽略同一id短时间重复播放
				return;
			}
		}
		MusicPlayer se = MusicPlayer.load(id, 2);
		if(se==null){ 
			return;
		}
		if(playingCount < activeIds.length) {
			activeIds[playingCount++] = id;
		}
		se.play();
		se.setVolume(muted? 0 : effectVolume);
	}

	/**
	 * Replaying the current track only refreshes its volume; a different track stops the previous
	 * one first.
	 */
	public static void playMusic(int id) {
		MusicPlayer bgm = MusicPlayer.load(id, 1);
		if(bgm==null){
			return;
		}
		if(bgm!=currentTrack) {
			if(currentTrack!=null) {
				currentTrack.stop();
			}
			currentTrack = bgm;
			currentTrack.play();
		}
		bgm.setVolume(muted? 0 : musicVolume);
	}

	public static void resetPlayCount() {
		MusicPlayer.playingCount = 0;
	}
	
	/**
	 * Reapplying both stored volumes pushes the new mute state to every cached player.
	 */
	public static void setMuted(boolean value) {
		MusicPlayer.muted = value;
		setMusicVolume(musicVolume);
		setEffectVolume(effectVolume);
	}
	
	/**
	 * Also stops every cached sound effect, whether or not music was playing.
	 */
	public static void pauseMusic() {
		MusicPlayer bgm = currentTrack;
		if(bgm!=null && bgm.isPlaying()) {
			currentTrack.pause();
		}
		stopAllEffects();
	}
	
	public static void resumeMusic() {
		MusicPlayer bgm = currentTrack;
		if(bgm!=null && bgm.isPaused()) {
			currentTrack.play();
		}
	}
	
	public static void releaseAll() {
		cache.freeAll();
		currentTrack = null;
		synchronized(pendingTracks) {
			pendingTracks.clear();
		}
	}
	
	public static void stopMusic() {
		MusicPlayer bgm = currentTrack;
		if(bgm!=null) {
			bgm.stop();
			currentTrack = null;
		}
	}
	
	public static void stopAllEffects() {
		ObjQueue queue = cache.getElements();
		for(int i=0; i<queue.size(); i++) {
			MusicPlayer player = (MusicPlayer) queue.get(i);
			if(player.channel==2) {
				player.stop();
			}
		}
	}
	
	public static int getCurrentMusicId() {
		MusicPlayer bgm = currentTrack;
		if(bgm!=null) {
			return bgm.musicId;
		} else {
			return 0;
		}
	}

	public boolean isPlaying() {
		if(!outline)
		return player.isPlaying();
		else return outlinePlaying;
	}
	
	public boolean isPaused() {
		if(!outline)
		return player.isPaused();
		else return outlinePaused;
	}
	
	public void setVolume(float volume) {
		if(!outline)
		player.setVolume(volume);
	}
	
	public void pause() {
		if(!outline)
			player.pause();
		else {
			outlinePlaying = false;
			outlinePaused = true;
		}
	}
	
	public void play() {
		if(outline) {
			outlinePlaying = true;
			outlinePaused = false;
		} else
			player.play();
	}
	
	public void stop() {
		if(outline) {
			outlinePlaying = outlinePaused = false;
		} else
			player.stop();
	}
	
	@Override
	public boolean isDiscardable() {
		return currentTrack==this? false : 
			lastUsedTick < GsManager.getFrameTick();
	}

	@Override
	public int getMemory() {
		return memorySize;
	}

	@Override
	public void dispose() {
		if(player!=null) {
			AdaEAL.removePlayer(player);
			player = null;
		}
		GsMMC.freeMemory(memorySize);
		memorySize=0;
	}

	@Override
	public boolean equals(Object object) {
		// A non-player argument is cast to NumObj and compared by its value, matching the idKey
		// lookups.
		int id = object instanceof MusicPlayer ?
			((MusicPlayer)object).musicId : ((NumObj)object).value;
		return musicId == id;
	}
	
	@Override
	public int hashCode() {
		return musicId;
	}
}
