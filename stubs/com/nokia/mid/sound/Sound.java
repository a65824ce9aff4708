/*
 * Stand-in for the Nokia Sound API, which the emulator lacks. The WAV data it is given is played
 * through the emulator's MMAPI player.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class Sound {

    public static final int SOUND_PLAYING = 0;

    private Player player;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    /**
     * type is the Nokia format code; the game passes 5, WAV. Like the Nokia class, data that
     * cannot be played gives an IllegalArgumentException.
     */
    public void init(byte[] data, int type) {
        if (player != null) {
            player.close();
        }
        try {
            // The type argument is ignored and all data is opened as WAV, whereas the Nokia class
            // also takes its tone format.
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage());
        } catch (MediaException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Plays from the start; loop is the number of plays, 0 for endless (MMAPI's -1). One play is
     * the player's default and is not set: the emulator's player starts on setLoopCount(n) and
     * plays n + 1 times.
     */
    public void play(int loop) {
        try {
            player.stop();
            player.prefetch();
            player.setMediaTime(0);
            if (loop != 1) {
                player.setLoopCount(loop == 0 ? -1 : loop);
            }
            player.start();
        } catch (MediaException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /** SOUND_PLAYING while the player runs, else 1 (stopped). */
    public int getState() {
        return player.getState() == Player.STARTED ? SOUND_PLAYING : 1;
    }

    public void stop() {
        try {
            player.stop();
        } catch (MediaException e) {
            // The Nokia stop throws nothing; a player that cannot stop is left as it is.
        }
    }
}
