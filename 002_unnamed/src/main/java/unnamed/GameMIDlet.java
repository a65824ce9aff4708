/*
 * The MIDlet entry point: the first startApp builds the GameCanvas and later calls resume it, each
 * then shows it; pauseApp pauses the canvas and destroyApp clears GameCanvas.running.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    public static GameMIDlet instance;
    public GameCanvas canvas;

    public GameMIDlet() {
        instance = this;
    }

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new GameCanvas(this);
        } else {
            this.canvas.resumeGame();
        }

        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
        this.canvas.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.running = false;
    }
}
