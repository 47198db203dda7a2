/*
 * Loads two MIDI players in init, from /sound0.mid and /sound1.mid, realized and prefetched so
 * they can start at once; a slot whose load throws stays null, and setVolume and play skip it.
 * play stops the player in current, rewinds the chosen one, starts it and records it as current,
 * which is the player that stop and pause halt. init must run before setVolume or play, since both
 * read the players array.
 */
package engine.core;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's MIDI sounds: index 0 is the music, index 1 the short sound at the sound
 * prompt. Nothing plays while enabled is false.
 */
public final class SoundPlayer {

    public static boolean enabled = false;

    private static Player[] players;
    private static Player current;

    public static void init() {
        players = new Player[2];
        for (int i = 0; i < players.length; i++) {
            try {
                players[i] = Manager.createPlayer(SoundPlayer.class.getResourceAsStream("/sound" + i + ".mid"), "audio/midi");
                players[i].realize();
                players[i].prefetch();
            } catch (Exception e) {
                players[i] = null;
            }
        }
    }

    public static void setVolume(int level) {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                VolumeControl control = (VolumeControl) players[i].getControl("VolumeControl");
                if (control != null) {
                    control.setLevel(level);
                }
            }
        }
    }

    public static void play(int index, boolean loop) {
        if (!enabled) {
            return;
        }
        stop();
        Player player = players[index];
        if (player != null) {
            try {
                // A loop count of -1 repeats without end; 1 plays the sound once.
                player.setLoopCount(loop ? -1 : 1);
                // Rewinding makes a replayed sound start from its beginning, not from where an
                // earlier stop left it.
                player.setMediaTime(0);
                player.start();
                current = player;
            } catch (MediaException e) {
            }
        }
    }

    public static void stop() {
        if (current != null) {
            try {
                current.stop();
            } catch (MediaException e) {
            }
            // current is cleared even when stop threw, so later stop calls do nothing.
            current = null;
        }
    }

    public static void pause() {
        stop();
    }
}
