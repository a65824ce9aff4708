/*
 * Runs the game on a FullCanvas. Key events become bit masks in a queue, and a loop switches
 * screens, times frames, drains the queue into the current screen and repaints. Each loop pass
 * holds the canvas monitor and waits after asking for a repaint. paint calls notifyAll when it
 * finishes, so one update runs per painted frame. keyPressed and keyReleased synchronize on the
 * same monitor, so they only add to the queue between frames. The state field holds run, pause,
 * exit and switch-hold bits, and static fields expose screen size, frame timing and a growable
 * table of loaded byte resources.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import fensaro.TrumpTycoon;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main MIDlet canvas responsible for input handling and screen lifecycle.
 */
public class Bootstrap extends FullCanvas implements Runnable {

    /**
     * Each array is one cheat sequence: pound, pound, then 1, 2 or 3. cheatIndex is one position
     * shared by all three and is static, so it lasts across key presses.
     */
    public static int[] cheatKeysA = new int[] { KEY_POUND, KEY_POUND, KEY_NUM1 };
    public static int[] cheatKeysB = new int[] { KEY_POUND, KEY_POUND, KEY_NUM2 };
    public static int[] cheatKeysC = new int[] { KEY_POUND, KEY_POUND, KEY_NUM3 };
    public static int cheatIndex = 0;

    /**
     * navMask and moveMask, 15, cover bits 0-3, which keyToMask gives to key codes -1 to -4.
     */
    public int navMask = 15;
    public int actionMask = 5440;
    public int moveMask = 15;
    public int buttonMask = 6422527;

    private GameScreen listener;
    /**
     * Bits of mapped key masks now held down. processKeyQueue sets them on press and clears them
     * on release.
     */
    private int heldKeys;
    /**
     * Once 30 events are waiting, further events are dropped until processKeyQueue empties the
     * queue.
     */
    private int queueCapacity = 30;
    private int[] keyQueue;
    private int queueCount;
    private Graphics offscreenGraphics;
    private Image offscreenImage;
    public static int platformMode = 0;
    public static int modeNormal = 1;
    public static int modeAlt = 2;
    private static int platformModeRef = platformMode;
    private static int screenWidth;
    private static int screenHeight;
    private GameScreen currentScreen;
    private GameScreen nextScreen;
    /**
     * Bit flags as the code uses them: 1 running, 2 paused, 32 and 64 mark non-manual and manual
     * pause requests, 16 blocks screen switching, and 4 is set on exit.
     */
    private int state = 0;
    private final int codeLeft;
    private final int codeRight;
    private final int codeFire;
    private final int codeUp;
    private final int codeDown;
    private final int codeSoft;
    private final int codeBack;
    public static byte[][] resources;
    public static int frameDelta;
    public static long lastFrameTime;
    public static int frameCount;

    public Bootstrap() {
        codeLeft = 16;
        codeRight = 32;
        codeFire = 64;
        codeUp = 1;
        codeDown = 2;
        codeSoft = 19;
        codeBack = 4;
        // Set before initCanvas, so it is already in place when Assets.initialize runs.
        Assets.canvas = this;
        initCanvas();
    }

    private void initCanvas() {
        state = 1;
        allocateKeyQueue();
        screenWidth = getWidth();
        screenHeight = getHeight();
        Assets.initialize();
        Assets.setSoftkeys(-1, -1);
        lastFrameTime = System.currentTimeMillis();
        // Without native double buffering, frames are drawn into this image and copied to the
        // screen in paint.
        if (!isDoubleBuffered()) {
            offscreenImage = Image.createImage(screenWidth, screenHeight);
            offscreenGraphics = offscreenImage.getGraphics();
        }
    }

    public void showNotify() {
        if (currentScreen != null) {
            currentScreen.show();
        }
    }

    public void hideNotify() {
        if (currentScreen != null) {
            currentScreen.hide();
        }
    }

    private void allocateKeyQueue() {
        keyQueue = new int[queueCapacity];
    }

    public void setScreen(GameScreen eventListener) {
        listener = eventListener;
    }

    /**
     * Pause requests stack by reason. Non-manual then manual pause gives 2|32|64 = 98. Releasing
     * non-manual leaves 66, still paused. Releasing manual then leaves 2, and since no reason bit
     * is left, state returns to 1 and the screen resumes.
     */
    public void setPaused(boolean paused, boolean manual) {
        if (paused) {
            if ((state & 2) == 0) {
                // Entering pause replaces the whole state with 2, which drops the running and
                // switch-hold bits.
                state = 2;
                if (currentScreen != null) {
                    currentScreen.setPaused(true);
                }
            }
            state |= manual ? 64 : 32;
        } else {
            if ((state & 2) != 0) {
                // -65 and -33 are ~64 and ~32, so only the matching reason bit is cleared.
                state &= manual ? -65 : -33;
                if ((state & 96) == 0) {
                    state = 1;
                    if (currentScreen != null) {
                        currentScreen.setPaused(false);
                    }
                }
            }
        }
    }

    /**
     * A key that matches the current position in any cheat array advances cheatIndex, and any
     * other key resets it. This only happens while cheats are enabled and the screen is in
     * STATE_MAIN. Every key, cheat or not, is still queued below as normal input.
     */
    public synchronized void keyPressed(int keyCode) {
        if (TrumpTycoon.cheatEnabled && GameContext.screen.stateId == GameScreen2.STATE_MAIN
                && (keyCode == cheatKeysA[cheatIndex] || keyCode == cheatKeysB[cheatIndex] || keyCode == cheatKeysC[cheatIndex])) {
            cheatIndex++;
            // All three arrays have length 3, so the third matching key completes a sequence, and
            // the switch picks the action from that last key.
            if (cheatIndex == cheatKeysA.length || cheatIndex == cheatKeysB.length || cheatIndex == cheatKeysC.length) {
                switch (keyCode) {
                    case KEY_NUM1:
                        GameContext.screen.cheatUsed = true;
                        GameContext.screen.queueState(50, GameScreen2.PRIORITY_INPUT);
                        break;
                    case KEY_NUM2:
                        GameContext.screen.cheatUsed = true;
                        GameContext.creature.setQueuedMode((byte) 3);
                        GameContext.screen.queueState(73, GameScreen2.PRIORITY_INPUT);
                        break;
                    case KEY_NUM3:
                        GameContext.screen.cheatUsed = true;
                        GameContext.creature.setQueuedMode((byte) 2);
                        GameContext.screen.queueState(73, GameScreen2.PRIORITY_INPUT);
                        break;
                    default:
                        break;
                }
                cheatIndex = 0;
            }
        } else {
            cheatIndex = 0;
        }

        // getGameAction throws for codes it does not know. Falling back to 0 makes keyToMask
        // return 0 for such keys unless they are digits, star, pound or softkeys.
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        int keyMask = keyToMask(gameAction, keyCode);
        if (queueCount < queueCapacity) {
            // The sign bit marks a press, and the low 31 bits carry the mask. A release is stored
            // without it.
            keyQueue[queueCount++] = 0x80000000 | keyMask;
        }
    }

    public synchronized void keyReleased(int keyCode) {
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        int keyMask = keyToMask(gameAction, keyCode);
        if (queueCount < queueCapacity) {
            keyQueue[queueCount++] = 0 | keyMask;
        }
    }

    public int mapKey(int value) {
        // With no current screen, the mask passes through unchanged.
        return currentScreen != null ? currentScreen.mapKey(value) : value;
    }

    public void processKeyQueue() {
        for (int idx = 0; idx < queueCount; ++idx) {
            // Masks of 0 come from unmapped keys and are skipped.
            int value = keyQueue[idx] & 2147483647;
            boolean isPress = (keyQueue[idx] & Integer.MIN_VALUE) != 0;
            if (value != 0) {
                int eventType = mapKey(value);
                if (isPress) {
                    heldKeys |= eventType;
                } else {
                    heldKeys &= ~eventType;
                }
                if ((eventType & moveMask) != 0) {
                    int offsetX = 0;
                    int offsetY = 0;
                    if (isPress) {
                        // A press of key code -1 gives mask 1, so offsetY is -1. Mask 4, from -3,
                        // gives offsetX -1.
                        switch (eventType & navMask) {
                            case 1:
                                offsetY = -1;
                                break;
                            case 2:
                                offsetY = 1;
                                break;
                            case 4:
                                offsetX = -1;
                                break;
                            case 8:
                                offsetX = 1;
                        }
                    }
                    // On release, both offsets stay 0, so the listener gets onMove(0, 0).
                    listener.onMove(offsetX, offsetY);
                }
                // buttonMask 6422527 is 0x61FFFF, covering bits 0-16 plus 21 and 22. The masks for
                // game actions 9-12 (bits 17-20) never reach onKey.
                if ((eventType & buttonMask) != 0) {
                    listener.onKey(eventType, isPress);
                }
            }
        }
        queueCount = 0;
    }

    /**
     * Maps a key to one bit. Key code -3 gives 1 << 2 = 4. Digit '5' (53) gives 1 << 9 = 512, so
     * digits take bits 4-13, star bit 14 and pound bit 15.
     */
    private final int keyToMask(int gameAction, int keyCode) {
        switch (keyCode) {
            case -1:
            case -2:
            case -3:
            case -4:
                return 1 << -keyCode - 1;
            case -7:
                // The two softkeys swap between bits 21 and 22 depending on the ready flag.
                return !TrumpTycoon.ready ? 2097152 : 4194304;
            case -6:
                return !TrumpTycoon.ready ? 4194304 : 2097152;
            default:
                if (keyCode >= 48 && keyCode <= 57) {
                    return 1 << keyCode - 48 + 4;
                }
                if (keyCode == KEY_STAR) {
                    return 0x4000;
                }
                if (keyCode == KEY_POUND) {
                    return 0x8000;
                }

                // Game actions 8 to 12 map to bits 16 to 20. For example, 8 becomes 1 << 16.
                return (gameAction < 8 || gameAction > 12) ? 0 : 1 << gameAction + 8;
        }
    }

    public void setNextScreen(GameScreen screen) {
        nextScreen = screen;
    }

    /**
     * setNextScreen must be called before this thread starts. Otherwise currentScreen stays null
     * and the first frame fails on it.
     */
    public void run() {
        synchronized (this) {
            try {
                while (true) {
                    // A switch resets and drops the old screen before the new one is updated and
                    // made the input listener.
                    if (currentScreen != nextScreen && (state & 16) == 0) {
                        if (currentScreen != null) {
                            currentScreen.reset();
                            currentScreen = null;
                        }

                        System.gc();
                        currentScreen = nextScreen;
                        currentScreen.update();
                        setScreen(currentScreen);
                    }
                    long lastFrameCopy = lastFrameTime;
                    lastFrameTime = System.currentTimeMillis();
                    // Clamped at 0 so a clock that goes backward never gives a negative frame
                    // time.
                    frameDelta = Math.max((int) (lastFrameTime - lastFrameCopy), 0);
                    ++frameCount;
                    processKeyQueue();
                    boolean isRunning = true;
                    // isActive is only checked while state is exactly 1, so a paused game never
                    // ends here.
                    if (state == 1) {
                        isRunning = currentScreen.isActive();
                    }
                    if (!isRunning) {
                        state = 4;
                        Assets.getMidlet().notifyDestroyed();
                        break;
                    }

                    // repaint only schedules paint. wait() then gives up the monitor, so key
                    // events and paint can run until paint's notifyAll wakes the loop.
                    repaint();

                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
            } catch (Throwable throwable) {
                // After a failure, the loop waits for one more paint notification before
                // rethrowing.
                try {
                    wait();
                } catch (InterruptedException e) {
                }
                throw throwable;
            }

            // After exit, the thread waits once more before run returns.
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Synchronized with run, so painting never overlaps a loop pass. Each return path notifies the
     * waiting loop.
     */
    public synchronized void paint(Graphics graphics) {
        Graphics screenGraphics = null;
        if (offscreenGraphics != null) {
            screenGraphics = graphics;
            graphics = offscreenGraphics;
        }

        try {
            if (currentScreen == null) {
                notifyAll();
                return;
            }
            currentScreen.paint(graphics);
            Assets.paintOverlay(graphics);
        } finally {
            // The finally block copies the offscreen image even if the screen's paint throws.
            if (offscreenGraphics != null) {
                screenGraphics.drawImage(offscreenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            }

            notifyAll();
        }

    }

    public void paintAt(Graphics graphics, int anchor, int slot) {
        currentScreen.paintAt(graphics, anchor, slot);
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Cell size of the sprite world's 16x16 grid: one map tile, so the 13-tile-wide map fits.
     */
    public static int gridCellSize() {
        return GameContext.board.tileWidth;
    }

    public static void allocateResources(int capacity) {
        resources = new byte[capacity][];
    }

    /**
     * Grows the table to index + 1 entries and keeps the ones already loaded. With 3 entries and
     * index 5, it becomes 6 entries with the first 3 copied. A slot already filled is not loaded
     * again.
     */
    public static void loadResource(int index, String key) {
        if (resources == null || resources.length <= index) {
            byte[][] backup = resources;
            resources = new byte[index + 1][];
            if (backup != null) {
                System.arraycopy(backup, 0, resources, 0, backup.length);
            }
        }

        if (resources[index] == null) {
            resources[index] = Assets.loadData(key, -1);
        }
    }

    public static void reserveResource(int index) {
    }

    public static byte[] getMainResource() {
        return resources[0];
    }
}
