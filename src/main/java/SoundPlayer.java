/*
 * Keeps one MIDI Player at a time for the music. load closes the previous player, then builds a
 * new one from a class-path resource. The static start and stop calls take whatever load returned,
 * null included.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Loads and plays the MIDI tracks. Only one track is kept: loading a new one closes the last. A
 * phone or machine that cannot play sound only loses the music: load then gives null, and start
 * and stop pass over it.
 */
public final class SoundPlayer {

	private Player last;

	public final Player load(String file) {
		if (last != null) {
			// Closed before the new load, so last never keeps a closed player: it ends as the new
			// one or as null.
			last.close();
		}
		try {
			InputStream in = getClass().getResourceAsStream(file);
			last = Manager.createPlayer(in, "audio/midi");
			// A loop count of -1 repeats the track until it is stopped.
			last.setLoopCount(-1);
		} catch (Exception e) {
			e.printStackTrace();
			last = null;
		}
		return last;
	}

	public static void startPlayer(Player player) {
		try {
			if (player != null) player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void stopPlayer(Player player) {
		try {
			if (player != null) player.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
