/*
 * A pooled layout node whose look and behaviour depend on a kind number fixed at creation. The
 * static obtain methods fetch a node of kind 1 to 8 from LayoutNode's pool and build its children;
 * onLayoutPass and paintChildren then dispatch on that kind. The content, innerView and inherited
 * weightSum fields mean different things per kind, such as a button's icon set and frame, a scroll
 * view's list config, a swatch colour, a percentage or multi-tap state. A scroll view (kind 3)
 * wraps a clipped framed view (kind 1) that holds a column of entries, and scrollBy moves that
 * inner view.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ViewComponent extends LayoutNode
{
    /**
     * Offset that paintFramed subtracts from the children when drawing; used by kind 1.
     */
    private int scrollX;
    private int scrollY;
    private boolean highlighted;
    private boolean checked;
    /**
     * Largest allowed scrollPos, set in layout pass 2 of kind 3.
     */
    private int maxScroll;
    private int scrollPos;
    /**
     * Chooses which sides paintBand extends to; set by placeCorner and placeEdge.
     */
    private byte alignMode;
    /**
     * Byte offset of text 287 in the main resource, where the progress bar writes its percentage.
     */
    private int bufOffset;
    /**
     * Frame time of the last accepted key, used to end a multi-tap cycle.
     */
    private long lastKeyTime;
    private LayoutNode content;
    private LayoutNode innerView;

    public static ViewComponent obtainFramed(final LayoutNode parent) {
        final ViewComponent node = poolCreate(1, parent);
        node.initFramed(parent);
        return node;
    }
    
    public static ViewComponent obtainButtons(final LayoutNode parent) {
        final ViewComponent node = poolCreate(2, parent);
        node.buildButtons();
        return node;
    }
    
    public static ViewComponent obtainScrollable(final LayoutNode parent, final int config) {
        final ViewComponent node = poolCreate(3, parent);
        node.buildLayout(config);
        return node;
    }
    
    public static ViewComponent obtainImaged(final LayoutNode parent, final ImageSprite imageSpec) {
        final ViewComponent node = poolCreate(4, parent);
        node.setContent(imageSpec);
        return node;
    }
    
    public static ViewComponent obtainBordered(final LayoutNode parent, final int labelId, final byte mode) {
        final ViewComponent node = poolCreate(5, parent);
        node.placeCorner(labelId, mode);
        return node;
    }
    
    /**
     * Also kind 5: it differs from obtainBordered only in that the child is an icon node rather
     * than a text node.
     */
    public static ViewComponent obtainPadded(final LayoutNode parent, final int labelId, final byte mode) {
        final ViewComponent node = poolCreate(5, parent);
        node.placeEdge(labelId, mode);
        return node;
    }
    
    public static ViewComponent obtainSwatch(final LayoutNode parent, final int color24) {
        final ViewComponent node = poolCreate(6, parent);
        node.setFillColor(color24);
        return node;
    }
    
    public static ViewComponent obtainProgressBar(final LayoutNode parent) {
        final ViewComponent node = poolCreate(7, parent);
        node.initProgressBar();
        return node;
    }
    
    public static ViewComponent obtainTextInput(final LayoutNode parent) {
        final ViewComponent node = poolCreate(8, parent);
        node.buildTextInput();
        return node;
    }

    /**
     * The cast requires the pool to return a ViewComponent for these kinds.
     */
    private static ViewComponent poolCreate(final int kind, final LayoutNode parent) {
        return (ViewComponent)LayoutNode.obtainNode(kind, parent, 2);
    }

    public ViewComponent(final int kind, final LayoutNode parent, final int action) {
        super(kind, parent, action);
    }
    
    @Override
    public void onLayoutPass(final int pass) {
        // Only kinds 2, 3 and 7 react to layout passes; the others keep the base layout.
        switch (this.getCustomKind()) {
            case 2: {
                this.applyCheck(pass);
                break;
            }
            case 3: {
                this.layoutScrollable(pass);
                break;
            }
            case 7: {
                this.writeBuffer(pass);
                break;
            }
        }
    }

    @Override
    public void paintChildren(final Graphics g) {
        // Each kind paints itself; a kind outside 1..8 paints nothing here, not even its children.
        switch (this.getCustomKind()) {
            case 1: {
                this.paintFramed(g);
                break;
            }
            case 2: {
                this.paintCheckbox(g);
                break;
            }
            case 3: {
                this.paintContent(g);
                break;
            }
            case 4: {
                this.paintPanel(g);
                break;
            }
            case 5: {
                this.paintBand(g);
                break;
            }
            case 6: {
                this.paintMarker(g);
                break;
            }
            case 7: {
                this.paintBar(g);
                break;
            }
            case 8: {
                this.paintCaret(g);
                break;
            }
        }
    }
    
    /**
     * The fill child supplies the clip rectangle that paintFramed uses.
     */
    private void initFramed(final LayoutNode parent) {
        this.content = LayoutNode.createFill(this);
        this.setRoot(this.content);
    }
    
    public void scroll(final int dx, final int dy) {
        this.scrollX += dx;
        this.scrollY += dy;
    }
    
    /**
     * The clip is set before translating, so it stays in unscrolled coordinates while the children
     * drawn after the translate shift up by scrollY. Translation and clip are restored afterwards
     * so that later siblings draw unshifted.
     */
    private void paintFramed(final Graphics g) {
        final int prevClipX = Assets.getClipX(g);
        final int prevClipY = Assets.getClipY(g);
        final int prevClipW = Assets.getClipWidth(g);
        final int prevClipH = Assets.getClipHeight(g);
        Assets.setClip(g, this.content.getX(), this.content.getY(), this.content.getWidth(), this.content.getHeight());
        g.translate(-this.scrollX, -this.scrollY);
        super.paintChildren(g);
        g.translate(this.scrollX, this.scrollY);
        Assets.setClip(g, prevClipX, prevClipY, prevClipW, prevClipH);
    }
    
    /**
     * Stacks an icon from image 8 over a background from image 11 in one overlay. The icon gets
     * the unchecked margins that applyCheck also uses, and weightSum = 1 means icon set 1, frame
     * 0.
     */
    private void buildButtons() {
        final LayoutNode overlay = LayoutNode.createOverlay(this);
        this.content = LayoutNode.createDrawable(overlay, new ImageSprite(Assets.getImage(11), 35, 36));
        this.innerView = LayoutNode.createDrawable(overlay, new ImageSprite(Assets.getImage(8), 30, 30));
        this.innerView.setMargins(1, 2, 1, 3);
        this.weightSum = 1;
    }

    /**
     * Only the chosen set's image stays loaded: the other two are dropped and garbage collection
     * is requested before the new image is used. For set 2, images 8 and 10 are dropped and image
     * 9 is loaded if absent. A set outside 1..3 drops all three and leaves the icon's images
     * unchanged.
     */
    public void setIconSet(final int set) {
        int loadedImg = -1;
        if (set != 1) {
            Assets.dropImage(8, false);
        }
        else {
            loadedImg = 8;
            if (Assets.getImage(8) == null) {
                Assets.loadImage(8, "/M1.png");
            }
        }
        if (set != 2) {
            Assets.dropImage(9, false);
        }
        else {
            loadedImg = 9;
            if (Assets.getImage(9) == null) {
                Assets.loadImage(9, "/M3.png");
            }
        }
        if (set != 3) {
            Assets.dropImage(10, false);
        }
        else {
            loadedImg = 10;
            if (Assets.getImage(10) == null) {
                Assets.loadImage(10, "/M13.png");
            }
        }
        System.gc();
        if (loadedImg != -1) {
            final Image img = Assets.getImage(loadedImg);
            this.innerView.getDrawable().setImages(new Image[] { img });
            this.invalidate();
        }
        // Low byte holds the icon set, high byte the animation frame
        this.weightSum = (set | (this.weightSum & 0xFF00));
    }

    /**
     * Keeps the icon set in the low byte; set 2 with frame 3 gives 3 * 256 + 2 = 770.
     */
    public void setAnimation(final int frame) {
        this.innerView.getDrawable().setFrame(frame);
        this.weightSum &= 0xFF;
        this.weightSum |= frame << 8;
    }
    
    public void setHighlighted(final boolean value) {
        this.highlighted = value;
    }
    
    public void setChecked(final boolean value) {
        this.checked = value;
    }
    
    /**
     * In pass 0 only, the checked state switches the background to frame 1 and moves the icon
     * through different margins.
     */
    private void applyCheck(final int pass) {
        if (pass == 0) {
            if (this.checked) {
                this.innerView.setMargins(3, 0, 3, 1);
                this.content.getDrawable().setFrame(1);
            }
            else {
                this.innerView.setMargins(1, 2, 1, 3);
                this.content.getDrawable().setFrame(0);
            }
        }
    }
    
    /**
     * The icon is painted last so it stays above the two-pixel highlight border.
     */
    private void paintCheckbox(final Graphics g) {
        final int bx = this.content.getX();
        final int by = this.content.getY();
        this.content.paint(g);
        if (this.highlighted) {
            final int rectWidth = this.content.getWidth() - 1 - 1;
            final int rectHeight = this.content.getHeight() - 2 - 1;
            g.setColor(16563712);
            g.drawRect(bx, by, rectWidth, rectHeight);
            g.drawRect(bx + 1, by + 1, rectWidth - 2, rectHeight - 2);
        }
        this.innerView.paint(g);
    }
    
    /**
     * weightSum keeps the config id, and entries are read from Assets.listEntry until one of kind
     * 0. Kind 2 entries become padded icons with mode 1, kind 1 entries padded icons with mode 4,
     * and any other kind a plain icon node; each gets entry + 1 as its id.
     */
    private void buildLayout(final int config) {
        this.innerView = obtainFramed(this);
        this.content = LayoutNode.createColumn(this.innerView);
        this.content.setAlignment(17);
        this.weightSum = config;
        int index = 0;
        int entry = Assets.listEntry(this.weightSum, index);
        while (Assets.entryKind(entry) != 0) {
            final int type = Assets.entryKind(entry);
            final int pos = entry + 1;
            for (int repeat = 1, i = 1; i <= repeat; ++i) {
                if (type == 2) {
                    obtainPadded(this.content, pos, (byte)1).setAlignment(20);
                }
                else if (type == 1) {
                    obtainPadded(this.content, pos, (byte)4).setAlignment(17);
                }
                else {
                    LayoutNode.createIconNode(this.content, pos).setAlignment(20);
                }
            }
            entry = Assets.listEntry(this.weightSum, ++index);
        }
    }
    
    /**
     * Clamps to 0..maxScroll and scrolls the inner view only by the change actually made: from 30
     * with a limit of 40, a delta of 20 ends at 40 and scrolls 10. innerView must be a
     * ViewComponent, as it is for kind 3.
     */
    public void scrollBy(final int delta) {
        final int oldPos = this.scrollPos;
        this.scrollPos += delta;
        this.scrollPos = Math.max(0, this.scrollPos);
        this.scrollPos = Math.min(this.maxScroll, this.scrollPos);
        ((ViewComponent)this.innerView).scroll(0, this.scrollPos - oldPos);
    }
    
    public int getScroll() {
        return this.scrollPos;
    }
    
    public int getMaxScroll() {
        return this.maxScroll;
    }

    /**
     * Pass 1 acts only when the column is wider than the visible view: it hands each child of base
     * kind 6 to Assets.lineCount with the view's width, then invalidates the node. Pass 2 takes
     * the overflow height as the scroll limit, so a 150-pixel column in a 100-pixel view gives 50
     * and a shorter column gives 0.
     */
    private void layoutScrollable(final int pass) {
        switch (pass) {
            case 1: {
                LayoutNode node = this.content.getFirstChild();
                final int viewWidth = this.innerView.getWidth();
                if (this.content.getWidth() > viewWidth) {
                    for (; node != null; node = node.getNextSibling()) {
                        if (node.getBaseKind() == 6) {
                            Assets.lineCount(node.getValue(), viewWidth);
                        }
                    }
                    this.invalidate();
                }
                break;
            }
            case 2: {
                this.maxScroll = Math.max(0, this.content.getHeight() - this.innerView.getHeight());
                break;
            }
        }
    }
    
    private void paintContent(final Graphics g) {
        this.innerView.paint(g);
    }
    
    private void setContent(final ImageSprite imageSpec) {
        this.content = LayoutNode.createDrawable(this, imageSpec);
    }
    
    /**
     * Draws from y 0 down to the content's bottom, inset 4 pixels on each side: two outline
     * rectangles, a fill of colour 0 inside them, then the children on top.
     */
    private void paintPanel(final Graphics g) {
        g.setColor(16563712);
        final int x = this.content.getX() + 4;
        final int y = this.content.getY();
        final int width = this.content.getWidth() - 8;
        final int bottom = y + this.content.getHeight();
        g.drawRect(x, 0, width - 1, bottom - 1);
        g.drawRect(x + 1, 0, width - 2 - 1, bottom - 1 - 1);
        g.setColor(0);
        g.fillRect(x + 2, 0, width - 4, bottom - 2);
        super.paintChildren(g);
    }
    
    /**
     * Mode 1 sets the second margin to 2, mode 2 the first, modes 3 and 4 both, and any other mode
     * neither; the last two margins are always 2. placeEdge applies the same rule to an icon.
     */
    private void placeCorner(final int labelId, final byte mode) {
        this.alignMode = mode;
        final LayoutNode label = LayoutNode.createTextNode(this, labelId);
        int cx = 0;
        int cy = 0;
        if (this.alignMode == 1) {
            cy = 2;
        }
        else if (this.alignMode == 2) {
            cx = 2;
        }
        else if (this.alignMode == 4 || this.alignMode == 3) {
            cx = 2;
            cy = 2;
        }
        label.setMargins(cx, cy, 2, 2);
    }
    
    private void placeEdge(final int iconId, final byte mode) {
        this.alignMode = mode;
        final LayoutNode icon = LayoutNode.createIconNode(this, iconId);
        int cx = 0;
        int cy = 0;
        if (this.alignMode == 1) {
            cy = 2;
        }
        else if (this.alignMode == 2) {
            cx = 2;
        }
        else if (this.alignMode == 4 || this.alignMode == 3) {
            cx = 2;
            cy = 2;
        }
        icon.setMargins(cx, cy, 2, 2);
    }
    
    /**
     * Before the children, a band of colour 0 is filled at the first child's y with this node's
     * height. Mode 1 runs from screen x 0 to this node's right edge, mode 2 from the first child
     * to the screen's right edge, mode 4 across the whole screen, and mode 3 from the first child
     * for this node's width; mode 0 fills nothing.
     */
    private void paintBand(final Graphics g) {
        if (this.alignMode != 0) {
            g.setColor(0);
            final LayoutNode firstChild = this.getFirstChild();
            int x = firstChild.getX();
            final int y = firstChild.getY();
            int w = this.getWidth();
            final int h = this.getHeight();
            if (this.alignMode == 1) {
                x = 0;
                w += this.getX();
            }
            else if (this.alignMode == 2) {
                w = Bootstrap.getScreenWidth() - x;
            }
            else if (this.alignMode == 4) {
                x = 0;
                w = Bootstrap.getScreenWidth();
            }
            g.fillRect(x, y, w, h);
        }
        super.paintChildren(g);
    }
    
    private void setFillColor(final int color) {
        this.weightSum = color;
    }
    
    /**
     * Fills a 5-pixel square ten pixels left of and two pixels above the node's position, in the
     * colour stored by setFillColor; children are not painted.
     */
    private void paintMarker(final Graphics g) {
        final int size = 5;
        g.setColor(this.weightSum);
        final int x = this.getX() - (size + size);
        final int y = this.getY() - 2;
        final int thickness = 5;
        g.fillRect(x, y, size, thickness);
    }
    
    /**
     * The percentage label is an icon node given the text's buffer offset, placed over an 80 by 20
     * box in one overlay; the value starts at 0.
     */
    private void initProgressBar() {
        this.bufOffset = Assets.textOffset(Bootstrap.getMainResource(), 0, 287);
        this.content = LayoutNode.createOverlay(this);
        LayoutNode.createBox(this.content, 80, 20);
        LayoutNode.createIconNode(this.content, this.bufOffset);
        this.weightSum = 0;
    }
    
    /**
     * value is a percentage: paintBar scales its fill width by value / 100, and pass 0 writes it
     * followed by '%'.
     */
    public void setValueAndRefresh(final int value) {
        this.weightSum = value;
        this.invalidate();
    }
    
    /**
     * Each pass 0 rewrites the text in place, number then '%' then terminator, so the label shows
     * the latest value after an invalidate.
     */
    private void writeBuffer(final int pass) {
        if (pass == 0) {
            final byte[] buf = Bootstrap.getMainResource();
            final int len = Assets.writeNumber(this.weightSum, buf, this.bufOffset);
            buf[this.bufOffset + len] = 37;
            buf[this.bufOffset + len + 1] = 0;
        }
    }
    
    /**
     * The bar is filled in two colours, the second covering value percent of the width (20 of 80
     * pixels at 25). A one-pixel outline surrounds it, and the children draw the label last.
     */
    private void paintBar(final Graphics g) {
        final int x = this.content.getX();
        final int y = this.content.getY();
        final int w = this.content.getWidth();
        final int h = this.content.getHeight();
        g.setColor(16777215);
        g.drawRect(x - 1, y - 1, w + 2 - 1, h + 2 - 1);
        g.setColor(1720434);
        g.fillRect(x, y, w, h);
        g.setColor(3829922);
        g.fillRect(x, y, w * this.weightSum / 100, h);
        super.paintChildren(g);
    }
    
    /**
     * Text id 233 is the edit buffer that handleKey changes and getTextLength measures.
     */
    private void buildTextInput() {
        final LayoutNode col = LayoutNode.createRow(this);
        LayoutNode.createRow(col).setMargins(0, 0, Assets.getSpacing(0), 0);
        this.content = LayoutNode.createTextNode(col, 233);
        this.setMargins(0, 4, 0, 0);
    }
    
    public int getTextLength() {
        final byte[] buf = Bootstrap.getMainResource();
        return Assets.textLength(buf, Assets.textOffset(buf, 0, 233));
    }
    
    // Multi-tap text entry: repeated presses of a key within 1.5 s cycle through its characters
    public void handleKey(final int keyCode) {
        final byte[] buf = Bootstrap.getMainResource();
        // weightSum packs the state: the ones digit is the key being cycled (0 for none), and the
        // tens digit is the 1-based position in that key's five-character group.
        int cycleKey = this.weightSum % 10;
        int charIndex = this.weightSum / 10;
        boolean appendNew = cycleKey == 0;
        long delay = Bootstrap.lastFrameTime - this.lastKeyTime;
        // After the timeout, any pending character is kept and the next key starts a new one.
        if (delay > 1500L && charIndex != 0) {
            appendNew = true;
            cycleKey = (charIndex = 0);
        }
        final short off = Assets.textOffset(buf, 0, 233);
        final int len = Assets.textLength(buf, off);
        // This key deletes the last character and ends any cycle.
        if (keyCode == 16384) {
            if (len > 0) {
                buf[off + len - 1] = 0;
                cycleKey = (charIndex = 0);
                this.lastKeyTime = Bootstrap.lastFrameTime;
                this.invalidate();
            }
        }
        else if (64 <= keyCode && keyCode <= 8192) {
            int keyDigit = -1;
            switch (keyCode) {
                case 64: {
                    keyDigit = 2;
                    break;
                }
                case 128: {
                    keyDigit = 3;
                    break;
                }
                case 256: {
                    keyDigit = 4;
                    break;
                }
                case 512: {
                    keyDigit = 5;
                    break;
                }
                case 1024: {
                    keyDigit = 6;
                    break;
                }
                case 2048: {
                    keyDigit = 7;
                    break;
                }
                case 4096: {
                    keyDigit = 8;
                    break;
                }
                case 8192: {
                    keyDigit = 9;
                    break;
                }
            }
            if (keyDigit > 0) {
                // The same key within the timeout advances the position, wrapping from 5 back to
                // 1, while a different key starts at position 1 on a new character. Pressing digit
                // 3 twice quickly first appends table entry 5 with state 13, then replaces it with
                // entry 6 and state 23.
                if (delay <= 1500L || charIndex == 0) {
                    if (cycleKey == keyDigit) {
                        charIndex = charIndex % 5 + 1;
                    }
                    else {
                        cycleKey = keyDigit;
                        charIndex = 1;
                        appendNew = true;
                    }
                }
                // Text 288 holds five bytes per key, starting with digit 2; an entry equal to '_'
                // is skipped in favour of the next one in the group.
                final short otab = Assets.textOffset(buf, 0, 288);
                byte ch = buf[otab + 5 * (keyDigit - 2) + charIndex - 1];
                if (ch == 95) {
                    ch = buf[otab + 5 * (keyDigit - 2) + ++charIndex - 1];
                }
                // Appending writes at the end, while cycling overwrites the last character.
                final int o = off + (len + (appendNew ? 0 : -1));
                // Text is limited to 10 characters; the last one can still cycle, and a key that
                // adds nothing starts no cycle.
                if (len < 10 || !appendNew) {
                    buf[o] = ch;
                    buf[o + 1] = 0;
                    this.invalidate();
                } else {
                    cycleKey = (charIndex = 0);
                }
                this.lastKeyTime = Bootstrap.lastFrameTime;
            }
        }
        this.weightSum = charIndex * 10 + cycleKey;
    }
    
    private void paintCaret(final Graphics g) {
        // While a character is still cycling, the line moves 4 pixels left so that it ends at the
        // text's right edge instead of starting there.
        final boolean noCycle = this.weightSum % 10 == 0;
        super.paintChildren(g);
        int x = this.content.getX() + this.content.getWidth();
        final int y = this.content.getY() + this.getHeight() + 1;
        if (!noCycle) {
            x -= 4;
        }
        g.setColor(65280);
        g.drawLine(x, y, x + 4, y);
    }
}
