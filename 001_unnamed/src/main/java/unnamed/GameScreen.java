package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Contract for a screen driven by the game canvas: per-frame update and paint, sizing, visibility
 * and pausing.
 */
public interface GameScreen {

	void update();
	void reset();
	void setSize(int width, int height);
	void setVisible(int col, boolean active);
	int stateOf(int col);
	boolean isActive();
	void paint(Graphics graphics);
	void paintLayer(Graphics graphics, ImageSprite layer);
	void paintAt(Graphics graphics, int x, int y);
	void hide();
	void show();
	void setPaused(boolean paused);
}
