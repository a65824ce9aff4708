/*
 * Manages a fixed-size table of sound slots held in static fields, filled by load and driven by
 * play and stop. allocate must run first: before it, findFreeSlot sees capacity -1 and every load
 * returns -1. Each slot keeps a player object along with the name, type, loop count and flag it
 * was loaded with. Only type 0, played through a media Player, and type 7, played through a Sound
 * object, can make a sound. lastPlayed records the slot started last, so starting another slot
 * stops it first and stopLast can stop it.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SoundPlayer
{
    public static int count = 0;
    /**
     * When false, play starts nothing and returns false, though stop still works.
     */
    public static boolean enabled = false;

    // Index tracking.
    private static int current = -1;

    /**
     * Slot started most recently, -1 until a play succeeds; play also uses it to ignore a repeat
     * single play of the slot already sounding.
     */
    private static int lastPlayed = -1;
    private static int lastLoop = -1;

    /**
     * -1 until allocate runs; findFreeSlot loops up to it, so nothing is loaded before then.
     */
    private static int capacity = -1;
    private static int used = -1;
    private static int loaded = 0;

    private static java.lang.Object[] players = null;  // Player or Sound per slot
    /**
     * A non-null name keeps a slot taken even while its player is null.
     */
    private static java.lang.String[] names = null;
    private static byte[][] dataBytes = null;
    private static int[][] dataInts = null;
    /**
     * Per-slot settings stored by load. play and stop dispatch on types, and playMidi passes all
     * four back to load when it reloads a slot.
     */
    private static int[] loops = null;
    private static int[] types = null;
    private static boolean[] flags = null;

    public static java.lang.String none = new java.lang.String("none");

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    /**
     * lastPlayed is -1 before any successful play, and stop returns false for it.
     */
    public static void stopLast() {
        stop(lastPlayed);
    }

    // ---- Buffer management ----

    public static void allocate(int pSize) {
        // Only the first call allocates; later calls keep the existing table and size.
        if (capacity == -1) {
            used = 0;
            capacity = pSize;
            players = new java.lang.Object[pSize];
            names = new java.lang.String[pSize];
            loops = new int[pSize];
            types = new int[pSize];
            flags = new boolean[pSize];
            dataBytes = new byte[pSize][];
            dataInts = new int[pSize][];
        }
    }

    /**
     * Types 0, 2, 4 and 7 are accepted. Metadata is stored only when a slot was returned, and its
     * name keeps the slot taken, also for types 2 and 4, which reserve no player.
     */
    public static int load(java.lang.String pResId, int pType, int pLoops, boolean pFlag) {
        int result = -1;
        if (pType == 0) {  // MIDI
            result = loadMidi(pResId);
        } else if (pType == 2) {  // MMF
            result = loadMmf(pResId);
        } else if (pType == 4) {
            result = loadMidiTrack(pResId);
        } else if (pType == 7) {  // WAV
            result = loadWav(pResId);
        }

        // A loader returns -1 when no slot is free or a WAV read fails, and unknown types leave
        // result at -1; nothing is recorded then.
        if (result != -1) {
            names[result] = pResId;
            types[result] = pType;
            loops[result] = pLoops;
            flags[result] = pFlag;
        }
        return result;
    }

    // ---- Type-specific loaders ----

    public static int loadMidi(java.lang.String pResId) {
        Player mediaPlayer;

        java.lang.String fileName = new java.lang.StringBuffer()
                .append(pResId).append(".mid").toString();
        int slot = findFreeSlot();
        // When createPlayer fails the slot stays null, yet its index is still returned, and
        // playMidi retries the load into it.
        if (slot != -1 && players[slot] == null) {
            try {
                mediaPlayer = Manager.createPlayer(fileName.getClass().getResourceAsStream(fileName), "audio/midi");
                players[slot] = mediaPlayer;
            } catch (IOException e) {
            } catch (MediaException e) {
            }
        }
        return slot;
    }

    /**
     * Returns the first free slot without creating a player. The name that load stores then keeps
     * it taken, and play for type 2 returns false.
     */
    public static int loadMmf(java.lang.String pResId) {
        java.lang.String fileName = new java.lang.StringBuffer()
                .append(pResId).append(".mmf").toString();
        return findFreeSlot();
    }

    /**
     * Like loadMmf: a free slot index with no player behind it, which type 4 playback does not
     * use.
     */
    public static int loadMidiTrack(java.lang.String pResId) {
        java.lang.String fileName = new java.lang.StringBuffer()
                .append(pResId).append(".mid").toString();
        return findFreeSlot();
    }

    /**
     * Reads the .wav resource into memory and stores a Sound built from it; an I/O error returns
     * -1 and leaves the slot free.
     */
    public static int loadWav(java.lang.String pResId) {
        java.lang.String fileName = new java.lang.StringBuffer()
                .append(pResId).append(".wav").toString();
        int slot = findFreeSlot();
        if (slot != -1 && players[slot] == null) {
            try {
                Sound soundPlayer = null;
                InputStream inputStream = fileName.getClass().getResourceAsStream(fileName);
                // Reads one byte at a time into a char of the same value, which is cast back to a
                // byte below.
                java.lang.StringBuffer strBuffer = new java.lang.StringBuffer();
                byte[] buffer = new byte[1];
                while (inputStream.read(buffer) != -1) {
                    strBuffer.append((char) (buffer[0] & 0xFF));
                }
                inputStream.close();
                buffer = new byte[strBuffer.length()];
                for (int j = 0; j < buffer.length; j++) {
                    buffer[j] = (byte) strBuffer.charAt(j);
                }
                byte[] mediaInfo = buffer;
                soundPlayer = new Sound(mediaInfo, 5);
                soundPlayer.init(mediaInfo, 5);
                players[slot] = soundPlayer;
            } catch (IOException e) {
                return -1;
            }
        }
        return slot;
    }

    /**
     * First slot with neither a player nor a name, or -1 when all are taken.
     */
    private static int findFreeSlot() {
        for (int i = 0; i < capacity; i++) {
            if (players[i] == null && names[i] == null) {
                return i;
            }
        }
        return -1;
    }

    // ---- Playback ----

    public static boolean play(int pIndex, int pLoops) {
        current = pIndex;
        if (types[pIndex] == 0) {
            return playMidi(pIndex, pLoops);
        } else if (types[pIndex] == 1) {
            return playStubA(pIndex, pLoops);
        } else if (types[pIndex] == 3) {
            return playStubC(pIndex, pLoops);
        } else if (types[pIndex] == 2) {
            return playMmf(pIndex, pLoops);
        } else if (types[pIndex] == 4) {
            // Type 4 plays rewrite the public none string; for example, slot 3 gives PlaySound3.
            none = new StringBuffer().append("PlaySound").append(pIndex).toString();
            return playMidiTrack(pIndex, pLoops);
        } else if (types[pIndex] == 6) {
            return playStubB(pIndex, pLoops);
        } else if (types[pIndex] == 7) {
            return playWav(pIndex, pLoops);
        } else {
            return false;
        }
    }

    private static boolean playMidi(int pIndex, int pLoops) {
        Player mediaPlayer;
        // A slot whose MIDI load failed is retried on play. Slots below it are all taken, so with
        // its name cleared the retry fills this slot, and load names it again.
        if (players[pIndex] == null) {
            java.lang.String name = names[pIndex];
            names[pIndex] = null;
            load(name, types[pIndex], loops[pIndex], flags[pIndex]);
        }
        mediaPlayer = (Player) players[pIndex];
        if (enabled && mediaPlayer != null) {
            // Asking for a single play of the track already running does nothing.
            if (pIndex == lastPlayed && pLoops == 1 && mediaPlayer.getState() == Player.STARTED) {
                return false;
            }
            // Stops the last slot played, possibly this one, before starting again.
            SoundPlayer.stop(lastPlayed);
            try {
                mediaPlayer.realize();
                mediaPlayer.prefetch();
                // The loop count comes from the value stored at load; pLoops only feeds the repeat
                // check above.
                mediaPlayer.setLoopCount(loops[pIndex]);
                mediaPlayer.start();
                // lastPlayed moves only once start succeeds.
                lastPlayed = pIndex;
                return true;
            } catch (MediaException e) {
                return false;
            }
        }
        return false;
    }

    private static boolean playStubA(int pIndex, int pLoops) {
        return false;
    }

    private static boolean playStubB(int pIndex, int pLoops) {
        return false;
    }

    private static boolean playStubC(int pIndex, int pLoops) {
        return false;
    }

    public static boolean playMmf(int pIndex, int pLoops) {
        return false;
    }

    public static boolean playMidiTrack(int pIndex, int pLoops) {
        return false;
    }

    /**
     * Plays the stored Sound once, whatever the loop settings; pLoops only feeds the repeat check.
     */
    public static boolean playWav(int pIndex, int pLoops) {
        Sound mediaPlayer;
        if (enabled && players[pIndex] != null) {
            try {
                mediaPlayer = (Sound) players[pIndex];
                // && binds tighter than ||, so this returns false for a repeat single play of the
                // sounding slot or for a null player.
                if (pIndex == lastPlayed && pLoops == 1 && mediaPlayer.getState() == Sound.SOUND_PLAYING || mediaPlayer == null) {
                    return false;
                }
                SoundPlayer.stop(lastPlayed);
                mediaPlayer.play(1);
                lastPlayed = pIndex;
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        return false;
    }

    // ---- Stop ----

    public static boolean stop(int pIndex) {
        if (pIndex == -1) {
            return false;
        }
        if (types[pIndex] == 0) {
            return stopMidi(pIndex);
        } else if (types[pIndex] == 1) {
            return stopStubA(pIndex);
        } else if (types[pIndex] == 3) {
            return stopStubC(pIndex);
        } else if (types[pIndex] == 2) {
            return stopMmf(pIndex);
        } else if (types[pIndex] == 4) {
            return stopMidiTrack(pIndex);
        } else if (types[pIndex] == 6) {
            return stopStubB(pIndex);
        } else if (types[pIndex] == 7) {
            return stopWav(pIndex);
        } else {
            return false;
        }
    }

    /**
     * Returns true whether or not the player was running, and false only without a player or on a
     * MediaException.
     */
    private static boolean stopMidi(int pIndex) {
        Player mediaPlayer = (Player) players[pIndex];
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.getState() == Player.STARTED) {
                    mediaPlayer.stop();
                    return true;
                } else {
                    return true;
                }
            } catch (MediaException e) {
                return false;
            }
        }
        return false;
    }

    private static boolean stopStubA(int pIndex) {
        return false;
    }

    private static boolean stopStubC(int pIndex) {
        return false;
    }

    private static boolean stopMmf(int pIndex) {
        return false;
    }

    private static boolean stopMidiTrack(int pIndex) {
        return false;
    }

    private static boolean stopStubB(int pIndex) {
        return false;
    }

    /**
     * Returns true whenever a Sound is stored, after asking it to stop.
     */
    private static boolean stopWav(int pIndex) {
        Sound mediaPlayer;
        if (players[pIndex] != null) {
            try {
                mediaPlayer = (Sound) players[pIndex];
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                }
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        return false;
    }
}
