/*
 * Plays music and sound effects from resources under /snd. loadPlayers must run after settings is
 * set; it creates and prefetches one Player per trackTable row. playTrack then starts a track by
 * index and stops whatever is playing, and stopTrack halts the current track. The settings volume
 * sets each loaded player's level, and at zero it turns playTrack into a stop.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer {

	/**
	 * Each row holds a resource file name and its MIME type; the row index is the track number
	 * that playTrack takes.
	 */
	public String[][] trackTable = {{"intro_0.mid", "audio/midi"},
			{"g2_shoot.wav", "audio/x-wav"}, {"g3_dump.wav", "audio/x-wav"},
			{"m_truck_move.wav", "audio/x-wav"},
			{"m_truck_stop.wav", "audio/x-wav"},
			{"g0_cow.wav", "audio/x-wav"}, {"g1_twist.wav", "audio/x-wav"},
			{"e_gameclear.wav", "audio/x-wav"},
			{"e_gameover.wav", "audio/x-wav"}};
	Player[] players;
	public int currentTrack;
	VolumeControl volume;
	public GameGraphics settings;

	public MusicPlayer() {
		currentTrack = -1;
	}

	public void loadPlayers() {
		players = new Player[trackTable.length];
		for (int i = 0; i < trackTable.length; i++) {
			try {
				InputStream stream = this.getClass().getResourceAsStream(
						"/snd/" + trackTable[i][0]);
				players[i] = Manager.createPlayer(stream, trackTable[i][1]);
			} catch (Exception e) {
			}
			try {
				if (players[i] == null) {
					continue;
				}
				if (players[i].getState() == Player.CLOSED) {
					// A closed player ends the whole loop, so later tracks stay null and playTrack
					// ignores them.
					return;
				}
				players[i].realize();
				if (players[i].getState() == Player.CLOSED) {
					return;
				}
				players[i].prefetch();
				if (players[i].getState() == Player.CLOSED
						|| players[i].getState() == Player.STARTED) {
					return;
				}
				// Track 0 loops forever (-1); every other track plays once.
				players[i].setLoopCount(i == 0 ? -1 : 1);
				volume = (VolumeControl) players[i]
						.getControl("VolumeControl");
				// The setting is multiplied by 25, so a setting of 4 gives level 100.
				volume.setLevel(settings.volume * 25);
			} catch (Exception e) {
			}
		}
	}

	public void playTrack(int track) {
		if (settings.volume == 0) {
			stopTrack();
			return;
		}
		if (track >= players.length || track < 0) {
			return;
		}
		// Track 6 already playing is left running; any other playing track
		// is stopped first, so the same track restarts.
		if (currentTrack >= 0 && players[currentTrack] != null
				&& players[currentTrack].getState() == Player.STARTED) {
			if (currentTrack != track || track != 6) {
				try {
					players[currentTrack].stop();
				} catch (Exception e) {
				}
			} else {
				return;
			}
		}
		if (players == null || players[track] == null
				|| players[track].getState() == Player.STARTED) {
			return;
		}
		try {
			currentTrack = track;
			if (trackTable[track][1] == "audio/midi") {
				try {
					players[track].setMediaTime(0);
				} catch (Exception e) {
				}
			}
			players[track].start();
		} catch (Exception e) {
			System.out.println("Err at Music Start:" + e);
		}
	}

	public void stopTrack() {
		if (currentTrack < 0 || currentTrack >= players.length) {
			return;
		}
		if (players == null || players[currentTrack] == null
				|| players[currentTrack].getState() != Player.STARTED) {
			return;
		}
		try {
			players[currentTrack].stop();
		} catch (Exception e) {
		}
		currentTrack = -1;
	}
}
