package adapter;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;

/**
 * Plays one sound held in memory: 16-bit little-endian mono PCM at the given rate. Music loops;
 * an effect plays once and starts over on each play.
 */
public final class AdaEAL {
	private static final ArrayList<AdaEAL> players = new ArrayList<>();

	private AudioTrack track;
	private int frames;
	private boolean loop;
	private boolean playing;
	private boolean paused;

	private AdaEAL(int sampleRate, byte[] data, boolean loop) {
		this.loop = loop;
		frames = data.length / 2;
		track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(data.length, 2), AudioTrack.MODE_STATIC);
		track.write(data, 0, data.length);
		if (loop && frames > 0)
			track.setLoopPoints(0, frames, -1);
	}

	public static synchronized AdaEAL createPlayer(int sampleRate, byte[] data, boolean loop) {
		AdaEAL player = new AdaEAL(sampleRate, data, loop);
		players.add(player);
		return player;
	}

	public static synchronized void removePlayer(AdaEAL player) {
		players.remove(player);
		player.track.release();
	}

	public static synchronized void destroy() {
		for (AdaEAL player : players)
			player.track.release();
		players.clear();
	}

	/**
	 * An effect counts as playing until its last frame has been played.
	 */
	public boolean isPlaying() {
		return playing && (loop || track.getPlaybackHeadPosition() < frames);
	}

	public boolean isPaused() {
		return paused;
	}

	public void setVolume(float volume) {
		track.setVolume(volume / 100f);
	}

	public void play() {
		if (!paused) {
			track.stop();
			track.reloadStaticData();
		}
		track.play();
		playing = true;
		paused = false;
	}

	public void pause() {
		if (playing) {
			track.pause();
			playing = false;
			paused = true;
		}
	}

	public void stop() {
		track.stop();
		playing = false;
		paused = false;
	}
}
