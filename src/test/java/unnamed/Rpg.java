package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

/** The RPG from its start, driven through its keys; shared by the Rpg*Test classes. */
class Rpg {
    final GameCanvas game;

    /** Starts the MIDlet and answers the sound prompt with "no": the title menu. */
    Rpg() throws Exception {
        // Starts the MIDlet under the emulator with the device description at the given path and
        // the test JAD.
        Phone.start("unnamed.GameMIDlet", "alcatel/device.xml", Phone.jad());
        game = GameCanvas.instance;
        // Screen mode 4 is the sound prompt. The key below answers it.
        until(() -> game.screenMode == 4);
        // the splash holds its last image 1.5 s inside paint, and keys wait for it
        until(() -> System.currentTimeMillis() - game.splashStart > 1700);
        // -22 is the right soft key. It leaves the prompt for the title with music off.
        key(-22);
    }

    /**
     * Fails the test when Phone.waitFor returns false.
     */
    void until(Callable<Boolean> condition) throws Exception {
        assertTrue(Phone.waitFor(condition));
    }

    /** Presses a key (a device button sets it at once) and waits for a whole frame begun after it. */
    void key(int code) throws Exception {
        // Stamped before the press, so only a frame begun after the press counts. One more whole
        // frame then runs.
        long pressed = System.currentTimeMillis();
        Phone.press(code);
        until(() -> game.frameStart > pressed);
        frames(1);
    }

    /** Waits for n frames to begin: the loop stamps frameStart before each. */
    void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            long start = game.frameStart;
            until(() -> game.frameStart != start);
        }
    }

    /** Pages through the message box until it closes. */
    void close() throws Exception {
        frames(2); // an event started by a step shows its message on a later frame
        // At most 20 pages, so a box that stays open cannot loop for ever. 53 is the 5 key.
        for (int i = 0; i < 20 && game.messageActive; i++) {
            key(53);
        }
    }

    /** From the title: new game, the story skipped, map 1 loaded and shown, with no random battle until a test sets a rate. */
    void newGame() throws Exception {
        key(-21);
        until(() -> game.subState == 7);
        key(-22);
        onMap(1);
        game.encounterRate = 0;
    }

    void onMap(int id) throws Exception {
        until(() -> game.screenMode == 2 && game.subState == 0 && game.mapId == id && game.tileIds != null);
    }

    /** Holds an arrow until the hero starts each step, then waits for the step to end. */
    void walk(int code, int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            // The press and release go straight to the display, not through key(), so the arrow is
            // held until moveState 2 shows the step has begun.
            Phone.display().keyPressed(code);
            until(() -> game.moveState == 2);
            Phone.display().keyReleased(code);
            // A step can also end by leaving the map screen, as into a battle, so a screen mode
            // other than 2 ends the wait too.
            until(() -> game.moveState == 1 || game.screenMode != 2);
        }
    }

    boolean at(int x, int y) {
        return game.playerTileX == x && game.playerTileY == y;
    }
}
