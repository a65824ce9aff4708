package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for drawables: a box with a position and a size that the layout tree sizes and
 * positions through getWidth, getHeight and setPosition.
 */
public abstract class BaseWidget {
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean visible;
    public int depth;
    public int cellMask;

    public BaseWidget(int w, int h) {
        this.width = w;
        this.height = h;
        this.visible = true;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setVisible(boolean vis) {
        this.visible = vis;
    }

    /**
     * Called by the layout tree with the content origin, which means inside the margins.
     */
    public void setPosition(int px, int py) {
        this.x = px;
        this.y = py;
    }

    public abstract void paint(Graphics g);
}
