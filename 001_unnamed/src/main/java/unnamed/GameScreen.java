/*
 * Declares what a game screen must provide: per-frame update and reset, movement and key input,
 * painting, showing or hiding, and pausing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface GameScreen {

	void update();
	void reset();
	void onMove(int dx, int dy);
	void onKey(int keyMask, boolean pressed);
	int mapKey(int keyMask);
	boolean isActive();
	void paint(Graphics graphics);
	void paintLayer(Graphics graphics, ImageSprite layer);
	void paintAt(Graphics graphics, int anchor, int slot);
	void hide();
	void show();
	void setPaused(boolean paused);
}
