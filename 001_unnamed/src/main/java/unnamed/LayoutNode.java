/*
 * Builds, lays out and draws a tree of nodes, where each node's kind decides how it measures,
 * places and paints itself; kinds 0 to 7 have their own handlers, and kinds offset by 8 for
 * MODE_WRAP use the default ones. Nodes come from the factory methods, which take a node from a
 * static pool of recycled nodes or construct a ViewComponent, and each new node is appended as the
 * last child of its parent's root node. Layout runs only when a top node, one with no parent, is
 * painted while its needsLayout flag is set. Pass 1 measures natural sizes bottom-up, pass 2 hands
 * spare room down to growing children through savedWidth and savedHeight, and pass 3 sets
 * positions through layoutX and layoutY. Sizes and positions are stored as shorts, and width and
 * height hold the size inside the node's margins.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LayoutNode {
    /**
     * Number of nodes waiting in the pool; slots at and above this index are null.
     */
    private static int poolSize;
    /**
     * Holds recycled nodes until obtainNode reuses them; once 82 are held, recycleNode stops
     * adding and further nodes are left to garbage collection.
     */
    private static LayoutNode[] pool = new LayoutNode[82];
    /**
     * Selects the layout and paint handlers in layoutPass and paint; values of 8 and above go to
     * layoutDefault and paintChildren.
     */
    private int kind;
    /**
     * The node whose child list holds this node; null marks a top node, which is the only kind
     * that runs layout from paint.
     */
    private LayoutNode parent;
    /**
     * Node whose child list receives the children attached to this node; attach sets it to this
     * node, and setRoot can redirect new children into another node's list.
     */
    private LayoutNode root;
    private LayoutNode firstChild;
    private LayoutNode nextSibling;
    /**
     * Read only on a top node; invalidate, release and setBounds set it, and paint clears it
     * before running the passes.
     */
    private boolean needsLayout;
    /**
     * Outer top-left corner set in pass 3; content starts at x + marginLeft and y + marginTop.
     */
    private short x, y;
    private short width, height;
    /**
     * Nonzero when the node asks to be stretched on that axis; recomputed in pass 1, and columns
     * and rows add the children's values up as weights.
     */
    private short growX, growY;
    /**
     * Size offered by the parent in pass 2; fills, wrapped nodes, columns and rows read it as
     * their target size.
     */
    private short savedWidth, savedHeight;
    private short marginLeft, marginRight;
    private short marginTop, marginBottom;
    /**
     * Bit flags read by layoutX and layoutY: 4 left, 1 centre, 8 right, 16 top, 2 middle, 32
     * bottom.
     */
    private int alignment;
    private boolean visible;
    /**
     * Position that a box with no parent takes in pass 3.
     */
    private short baseX, baseY;
    /**
     * Outer size, margins included, that a box takes in pass 1.
     */
    private short boundsWidth, boundsHeight;
    private Image image;
    /**
     * Scratch pair shared by every node: Assets.getSize writes a width into slot 0 and a height
     * into slot 1.
     */
    private static int[] sizeBuffer = new int[2];
    private ImageSprite drawable;
    /**
     * Only MODE_WRAP changes anything when compared against the mode in the constructor and in
     * init; any other value leaves the kind unoffset.
     */
    public final int MODE_NONE = 0;
    public final int MODE_FILL = 1;
    public final int MODE_WRAP = 2;
    /**
     * Columns and rows hold the sum of their growing children's weights here; kind 6 nodes reuse
     * the field for the value they pass to Assets.
     */
    public int weightSum;

    /**
     * Runs only when the pool is empty. A wrapped kind 3 becomes 11, which getBaseKind reports as
     * 8 and getCustomKind reports as 3.
     */
    public LayoutNode(int kind, LayoutNode parent, int mode) {
        if (mode == MODE_WRAP) {
            this.kind = 8 + kind;
        } else {
            this.kind = kind;
        }
        attach(parent);
    }

    /**
     * A top box sized to the screen; setBounds sets needsLayout, so the first paint lays the tree
     * out.
     */
    public static LayoutNode createScreen() {
        LayoutNode screen = newNode(0, null);
        screen.setBounds(0, 0, Bootstrap.getScreenWidth(), Bootstrap.getScreenHeight());
        return screen;
    }

    /**
     * The box keeps this outer size whatever its children measure; its stored origin is used only
     * if it has no parent.
     */
    public static LayoutNode createBox(LayoutNode parent, int width, int height) {
        LayoutNode newNode = newNode(0, parent);
        newNode.setSize(width, height);
        return newNode;
    }

    public static LayoutNode createOverlay(LayoutNode parent) {
        LayoutNode newNode = newNode(1, parent);
        newNode.initOverlay();
        return newNode;
    }

    public static LayoutNode createFill(LayoutNode parent) {
        LayoutNode newNode = newNode(2, parent);
        newNode.initFill();
        return newNode;
    }

    public static LayoutNode createColumn(LayoutNode parent) {
        LayoutNode newNode = newNode(3, parent);
        newNode.initColumn();
        return newNode;
    }

    public static LayoutNode createRow(LayoutNode parent) {
        LayoutNode newNode = newNode(4, parent);
        newNode.initRow();
        return newNode;
    }

    public static LayoutNode createImage(LayoutNode parent, int imageId) {
        LayoutNode newNode = newNode(5, parent);
        newNode.loadImage(imageId);
        return newNode;
    }

    /**
     * Stores a text resource offset, while createIconNode stores a raw value; both build kind 6
     * nodes and are handled in the same way afterwards.
     */
    public static LayoutNode createTextNode(LayoutNode parent, int textId) {
        LayoutNode newNode = newNode(6, parent);
        newNode.setText(textId);
        return newNode;
    }

    public static LayoutNode createIconNode(LayoutNode parent, int value) {
        LayoutNode newNode = newNode(6, parent);
        newNode.setValue(value);
        return newNode;
    }

    public static LayoutNode createDrawable(LayoutNode parent, ImageSprite drawable) {
        LayoutNode newNode = newNode(7, parent);
        newNode.setDrawable(drawable);
        return newNode;
    }

    /**
     * Factory nodes pass mode 1, so their kind is never offset and they use the handler for their
     * own kind.
     */
    private static LayoutNode newNode(int kind, LayoutNode parent) {
        return obtainNode(kind, parent, 1);
    }

    /**
     * Reuses a pooled node when one is available, otherwise constructs a new ViewComponent. init
     * and the constructor both offset only MODE_WRAP kinds.
     */
    public static LayoutNode obtainNode(int kind, LayoutNode parent, int mode) {
        LayoutNode node = null;
        // Takes the node from the top of the pool and nulls its slot; init clears the old links
        // before attach hooks the node into the new parent.
        if (poolSize > 0) {
            poolSize--;
            node = pool[poolSize];
            pool[poolSize] = null;
            node.init(kind, mode);
            node.attach(parent);
        }
        if (node == null) {
            node = new ViewComponent(kind, parent, mode);
        }
        return node;
    }

    /**
     * Recurses into firstChild and nextSibling, so recycling a node also recycles all its
     * descendants and every sibling after it in the same list; a list of n siblings nests n calls
     * deep. The parent link is cleared only when the node fits in the pool.
     */
    public static void recycleNode(LayoutNode node) {
        if (poolSize < 82) {
            pool[poolSize] = node;
            poolSize++;
            node.parent = null;
        }
        if (node.firstChild != null) {
            recycleNode(node.firstChild);
            node.firstChild = null;
        }
        if (node.nextSibling != null) {
            recycleNode(node.nextSibling);
            node.nextSibling = null;
        }
        node.image = null;
        node.drawable = null;
    }

    /**
     * Clears links, sizes, margins and alignment on a reused node; root and visible are set by
     * attach, which obtainNode calls next, while the bounds, the base position and weightSum keep
     * the values from the node's last use.
     */
    public final void init(int kind, int mode) {
        if (mode == MODE_WRAP) {
            this.kind = 8 + kind;
        } else {
            this.kind = kind;
        }
        this.parent = null;
        this.firstChild = null;
        this.nextSibling = null;
        this.needsLayout = false;
        this.x = 0;
        this.y = 0;
        this.width = 0;
        this.height = 0;
        this.growX = 0;
        this.growY = 0;
        this.savedWidth = 0;
        this.savedHeight = 0;
        this.marginLeft = 0;
        this.marginRight = 0;
        this.marginTop = 0;
        this.marginBottom = 0;
        this.alignment = 0;
    }

    /**
     * Appends by walking the whole sibling list, so each attach costs one step per existing child.
     * The default alignment 3 (centred on both axes) passes through setAlignment and becomes 17
     * under a column or 6 under a row.
     */
    public final void attach(LayoutNode parent) {
        this.root = this;
        if (parent != null) {
            this.parent = parent.root;
            if (this.parent.firstChild == null) {
                this.parent.firstChild = this;
            } else {
                LayoutNode last = this.parent.firstChild;
                while (last.nextSibling != null) {
                    last = last.nextSibling;
                }
                last.nextSibling = this;
            }
        }
        setAlignment(3);
        this.visible = true;
    }

    public final void setRoot(LayoutNode root) {
        this.root = root;
    }

    public LayoutNode getFirstChild() {
        return this.firstChild;
    }

    public LayoutNode getNextSibling() {
        return this.nextSibling;
    }

    /**
     * Every wrapped kind maps to 8; kinds 0 to 7 are returned unchanged.
     */
    public final int getBaseKind() {
        return Math.min(this.kind, 8);
    }

    /**
     * Meaningful only for wrapped kinds; for a row, kind 4, it gives -4.
     */
    public final int getCustomKind() {
        return this.kind - 8;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * The outer extent that parents add up and compare when they measure their children.
     */
    private final short outerWidth() {
        return (short) ((this.width + this.marginLeft) + this.marginRight);
    }

    private final short outerHeight() {
        return (short) ((this.height + this.marginTop) + this.marginBottom);
    }

    /**
     * Acts only on a top node: it recycles every child and forces a fresh layout on the next
     * paint. Called on a child node, it does nothing.
     */
    public final void release() {
        if (this.parent == null) {
            if (this.firstChild != null) {
                recycleNode(this.firstChild);
                this.firstChild = null;
                System.gc();
            }
            this.needsLayout = true;
        }
    }

    /**
     * originX is the origin of the slot this node is placed in. Flag 4 puts the node at the left,
     * flag 1 centres it and flag 8 puts it at the right, all inside the parent's left margin. For
     * example, a parent 100 wide and a child 40 wide with 10 of margins give an offset of 25 when
     * centred. If no flag is set, x keeps its old value.
     */
    private final void layoutX(short originX) {
        if ((this.alignment & 4) != 0) {
            this.x = (short) (originX + this.parent.marginLeft);
        } else if ((this.alignment & 1) != 0) {
            this.x = (short) ((originX + ((this.parent.width - outerWidth()) / 2)) + this.parent.marginLeft);
        } else if ((this.alignment & 8) != 0) {
            this.x = (short) ((originX + (this.parent.width - outerWidth())) + this.parent.marginLeft);
        }
    }

    /**
     * Mirrors layoutX on the vertical axis. Take a parent 80 high with marginTop 4 and a child 20
     * high with margins of 5 and 5, so its outer height is 30: middle alignment gives originY + 25
     * + 4 and bottom alignment gives originY + 50 + 4. A child taller than its parent gets a
     * negative offset.
     */
    private final void layoutY(short originY) {
        if ((this.alignment & 16) != 0) {
            this.y = (short) (originY + this.parent.marginTop);
        } else if ((this.alignment & 2) != 0) {
            this.y = (short) ((originY + ((this.parent.height - outerHeight()) / 2)) + this.parent.marginTop);
        } else if ((this.alignment & 32) != 0) {
            this.y = (short) ((originY + (this.parent.height - outerHeight())) + this.parent.marginTop);
        }
    }

    public final void setMargins(int left, int right, int top, int bottom) {
        this.marginLeft = (short) left;
        this.marginRight = (short) right;
        this.marginTop = (short) top;
        this.marginBottom = (short) bottom;
    }

    /**
     * Columns and rows place children along their main axis at a running origin, so only the
     * cross-axis bits are kept and top or left is forced on, which puts the child exactly at that
     * origin. For example, flags 3 under a column become 17. attach resets the alignment to 3, so
     * call this after the node is attached.
     */
    public final void setAlignment(int flags) {
        if (this.parent != null) {
            switch (this.parent.kind) {
                case 3:
                    flags = (flags & 13) | 16;
                    break;
                case 4:
                    flags = (flags & 50) | 4;
                    break;
            }
        }
        this.alignment = flags;
    }

    /**
     * Marks the top node reached through the parent links, so the whole tree is laid out again at
     * that node's next paint, whichever node changed.
     */
    public final void invalidate() {
        LayoutNode layoutNode = this;
        while (layoutNode.parent != null) {
            layoutNode = layoutNode.parent;
        }
        layoutNode.needsLayout = true;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Pass 1 zeroes the measured and offered sizes and the grow flags, so every layout measures
     * from scratch; a kind that sets no size in pass 1 stays at 0.
     */
    public final void layoutPass(int pass) {
        if (pass == 1) {
            this.width = 0;
            this.height = 0;
            this.growX = 0;
            this.growY = 0;
            this.savedWidth = 0;
            this.savedHeight = 0;
        }
        switch (this.kind) {
            case 0:
                layoutBox(pass);
                return;
            case 1:
                layoutOverlay(pass);
                return;
            case 2:
                layoutFill(pass);
                return;
            case 3:
                layoutColumn(pass);
                return;
            case 4:
                layoutRow(pass);
                return;
            case 5:
                layoutImage(pass);
                return;
            case 6:
                layoutIcon(pass);
                return;
            case 7:
                layoutDrawable(pass);
                return;
            default:
                layoutDefault(pass, 0);
                return;
        }
    }

    public final void paint(Graphics graphics) {
        int i = 0;
        // needsLayout is cleared before the passes, so a call to invalidate or setBounds made
        // during them runs the passes once more; the counter stops after two runs.
        while (this.parent == null && this.needsLayout && i < 2) {
            this.needsLayout = false;
            layoutPass(1);
            layoutPass(2);
            layoutPass(3);
            i++;
        }
        // A hidden node is still laid out and keeps its space; only painting of the node and its
        // subtree is skipped.
        if (this.visible) {
            switch (this.kind) {
                case 0:
                    paintBox(graphics);
                    return;
                case 1:
                    paintOverlay(graphics);
                    return;
                case 2:
                    paintFill(graphics);
                    return;
                case 3:
                    paintColumn(graphics);
                    return;
                case 4:
                    paintRow(graphics);
                    return;
                case 5:
                    paintImage(graphics);
                    return;
                case 6:
                    paintIcon(graphics);
                    return;
                case 7:
                    paintDrawable(graphics);
                    return;
                default:
                    paintChildren(graphics);
                    return;
            }
        }
    }

    /**
     * Called only from createScreen; it sets the stored origin as well as the size and requests
     * layout.
     */
    private void setBounds(int x, int y, int width, int height) {
        this.baseX = (short) x;
        this.baseY = (short) y;
        this.boundsWidth = (short) width;
        this.boundsHeight = (short) height;
        this.needsLayout = true;
    }

    /**
     * Sets only the size; baseX and baseY keep their current values.
     */
    private void setSize(int width, int height) {
        this.boundsWidth = (short) width;
        this.boundsHeight = (short) height;
    }

    /**
     * A box takes a fixed size from its bounds and handles only its first child; siblings after
     * that child are not measured, placed or painted. Its grow flags stay 0, so a parent never
     * stretches a box.
     */
    private void layoutBox(int pass) {
        switch (pass) {
            case 1:
                // For example, bounds of 240 by 320 with margins of 10 on each side give 220 by
                // 300.
                this.width = (short) ((this.boundsWidth - this.marginLeft) - this.marginRight);
                this.height = (short) ((this.boundsHeight - this.marginTop) - this.marginBottom);
                if (this.firstChild != null) {
                    this.firstChild.layoutPass(1);
                    return;
                }
                return;
            case 2:
                if (this.firstChild != null) {
                    if (this.firstChild.growY > 0) {
                        this.firstChild.savedHeight = this.height;
                    }
                    if (this.firstChild.growX > 0) {
                        this.firstChild.savedWidth = this.width;
                    }
                    this.firstChild.layoutPass(2);
                    return;
                }
                return;
            case 3:
                // A top box takes its stored origin; a nested box keeps the x and y its parent set
                // earlier in pass 3.
                if (this.parent == null) {
                    this.x = this.baseX;
                    this.y = this.baseY;
                }
                if (this.firstChild != null) {
                    this.firstChild.layoutX(this.x);
                    this.firstChild.layoutY(this.y);
                    this.firstChild.layoutPass(3);
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void paintBox(Graphics graphics) {
        if (this.firstChild != null && this.firstChild != null) {
            this.firstChild.paint(graphics);
        }
    }

    private void initOverlay() {
    }

    /**
     * Places every child at the same origin, and each child is aligned inside the overlay's size
     * by its own flags.
     */
    private void layoutOverlay(int pass) {
        LayoutNode layoutNode;
        switch (pass) {
            case 1:
                for (layoutNode = this.firstChild; layoutNode != null; layoutNode = layoutNode.nextSibling) {
                    layoutNode.layoutPass(1);
                    // The natural size is the largest outer size on each axis: children of 30x10
                    // and 20x40 give 30x40.
                    this.width = (short) Math.max(this.width, layoutNode.outerWidth());
                    this.height = (short) Math.max(this.height, layoutNode.outerHeight());
                }
                return;
            case 2:
                // Each growing child is offered the overlay's full inner size.
                for (layoutNode = this.firstChild; layoutNode != null; layoutNode = layoutNode.nextSibling) {
                    if (layoutNode.growX > 0) {
                        layoutNode.savedWidth = this.width;
                    }
                    if (layoutNode.growY > 0) {
                        layoutNode.savedHeight = this.height;
                    }
                    layoutNode.layoutPass(2);
                }
                return;
            case 3:
                for (layoutNode = this.firstChild; layoutNode != null; layoutNode = layoutNode.nextSibling) {
                    layoutNode.layoutX(this.x);
                    layoutNode.layoutY(this.y);
                    layoutNode.layoutPass(3);
                }
                return;
            default:
                return;
        }
    }

    private void paintOverlay(Graphics graphics) {
        for (LayoutNode layoutNode = this.firstChild; layoutNode != null; layoutNode = layoutNode.nextSibling) {
            layoutNode.paint(graphics);
        }
    }

    private void initFill() {
    }

    /**
     * A fill measures as zero and asks to grow on both axes, so its size is only the room the
     * parent offers in pass 2; the first child's size does not feed back into it.
     */
    private void layoutFill(int pass) {
        switch (pass) {
            case 1:
                this.growX = 1;
                this.growY = 1;
                if (this.firstChild != null) {
                    this.firstChild.layoutPass(1);
                    return;
                }
                return;
            case 2:
                // Both values were zeroed in pass 1; a top fill has no parent to set them, so it
                // ends at 0 by 0.
                this.width = this.savedWidth;
                this.height = this.savedHeight;
                if (this.firstChild != null) {
                    if (this.firstChild.growX > 0) {
                        this.firstChild.savedWidth = this.width;
                    }
                    if (this.firstChild.growY > 0) {
                        this.firstChild.savedHeight = this.height;
                    }
                    this.firstChild.layoutPass(2);
                    return;
                }
                return;
            case 3:
                if (this.firstChild != null) {
                    this.firstChild.layoutX(this.x);
                    this.firstChild.layoutY(this.y);
                    this.firstChild.layoutPass(3);
                    return;
                }
                return;
            default:
                return;
        }
    }

    private void paintFill(Graphics graphics) {
        LayoutNode layoutNode = this.firstChild;
        if (layoutNode != null) {
            layoutNode.paint(graphics);
        }
    }

    private void initColumn() {
    }

    /**
     * Stacks children top to bottom; a column grows vertically when any of its children does.
     */
    private void layoutColumn(int pass) {
        switch (pass) {
            case 1:
                this.weightSum = 0;
                LayoutNode layoutNode = this.firstChild;
                while (layoutNode != null) {
                    layoutNode.layoutPass(1);
                    if (layoutNode.growY > 0) {
                        this.growY = 1;
                        this.weightSum += layoutNode.growY;
                    }
                    this.width = (short) Math.max(this.width, layoutNode.outerWidth());
                    // The height is the sum of the outer heights: children of 20 and 30 give 50.
                    this.height += layoutNode.outerHeight();
                    layoutNode = layoutNode.nextSibling;
                }
                return;
            case 2:
                // Spare height per weight unit. With savedHeight 300, a natural height of 200 and
                // weightSum 2, each unit gets 50; 101 spare pixels would give 50 per unit and
                // leave 1 pixel unused. When the offered height is not larger than the natural
                // height, the share is 0.
                int max = this.weightSum > 0 ? Math.max(0, this.savedHeight - this.height) / this.weightSum : 0;
                if (this.weightSum > 0) {
                    // The column takes the offered height only when some child can absorb it;
                    // otherwise it keeps its natural height.
                    this.height = (short) Math.max(this.height, this.savedHeight);
                }
                for (LayoutNode layoutNode2 = this.firstChild; layoutNode2 != null; layoutNode2 = layoutNode2.nextSibling) {
                    if (layoutNode2.growX > 0) {
                        layoutNode2.savedWidth = this.width;
                    }
                    if (layoutNode2.growY > 0) {
                        // A growing child's target is its natural height plus its share: a fill,
                        // which measures 0 high, with weight 1 gets 50 in the example above.
                        layoutNode2.savedHeight = (short) (layoutNode2.height + (layoutNode2.growY * max));
                    }
                    layoutNode2.layoutPass(2);
                }
                return;
            case 3:
                layoutNode = this.firstChild;
                // s is the running top edge. Because the alignment is forced to the top, each
                // child lands at s plus the column's marginTop, and s then advances by that
                // child's outer height.
                short s = this.y;
                while (layoutNode != null) {
                    layoutNode.layoutX(this.x);
                    layoutNode.layoutY(s);
                    s = (short) (s + layoutNode.outerHeight());
                    layoutNode.layoutPass(3);
                    layoutNode = layoutNode.nextSibling;
                }
                return;
            default:
                return;
        }
    }

    private void paintColumn(Graphics graphics) {
        for (LayoutNode layoutNode = this.firstChild; layoutNode != null; layoutNode = layoutNode.nextSibling) {
            layoutNode.paint(graphics);
        }
    }

    private void initRow() {
    }

    /**
     * Mirrors the column across the x axis: children are laid left to right, widths are added up,
     * and the spare width is shared out by growX weights.
     */
    private void layoutRow(int pass) {
        switch (pass) {
            case 1:
                this.weightSum = 0;
                LayoutNode layoutNode = this.firstChild;
                while (layoutNode != null) {
                    layoutNode.layoutPass(1);
                    if (layoutNode.growX > 0) {
                        this.growX = 1;
                        this.weightSum += layoutNode.growX;
                    }
                    this.width = (short) (this.width + layoutNode.outerWidth());
                    this.height = (short) Math.max(this.height, layoutNode.outerHeight());
                    layoutNode = layoutNode.nextSibling;
                }
                return;
            case 2:
                // The same split as in the column: 50 spare pixels and weightSum 2 give 25 per
                // unit, which is added to each growing child's natural width.
                int max = this.weightSum > 0 ? Math.max(0, this.savedWidth - this.width) / this.weightSum : 0;
                if (this.weightSum > 0) {
                    this.width = (short) Math.max(this.width, this.savedWidth);
                }
                for (LayoutNode layoutNode2 = this.firstChild; layoutNode2 != null; layoutNode2 = layoutNode2.nextSibling) {
                    if (layoutNode2.growX > 0) {
                        layoutNode2.savedWidth = (short) (layoutNode2.width + (layoutNode2.growX * max));
                    }
                    if (layoutNode2.growY > 0) {
                        layoutNode2.savedHeight = this.height;
                    }
                    layoutNode2.layoutPass(2);
                }
                return;
            case 3:
                layoutNode = this.firstChild;
                short s = this.x;
                while (layoutNode != null) {
                    layoutNode.layoutX(s);
                    layoutNode.layoutY(this.y);
                    s = (short) (s + layoutNode.outerWidth());
                    layoutNode.layoutPass(3);
                    layoutNode = layoutNode.nextSibling;
                }
                return;
            default:
                return;
        }
    }

    private void paintRow(Graphics graphics) {
        for (LayoutNode layoutNode = this.firstChild; layoutNode != null; layoutNode = layoutNode.nextSibling) {
            layoutNode.paint(graphics);
        }
    }

    /**
     * layoutImage reads the size of this image in pass 1.
     */
    private void loadImage(int imageId) {
        this.image = Assets.getImage(imageId);
    }

    private void layoutImage(int pass) {
        switch (pass) {
            case 1:
                this.width = (short) this.image.getWidth();
                this.height = (short) this.image.getHeight();
                return;
            default:
                return;
        }
    }

    private void paintImage(Graphics graphics) {
        // In MIDP, anchor 0 is treated as TOP|LEFT, so the image's corner sits at the content
        // origin.
        graphics.drawImage(this.image, this.x + this.marginLeft, this.y + this.marginTop, 0);
    }

    private void setText(int textId) {
        setTextResource(textId);
    }

    /**
     * weightSum holds either this raw value or the offset set by setTextResource; layoutIcon and
     * paintIcon pass it to Assets unchanged.
     */
    private void setValue(int value) {
        this.weightSum = value;
    }

    public int getValue() {
        return this.weightSum;
    }

    /**
     * Public, so the text can be changed after creation; the size is measured only in a layout
     * pass, which runs after invalidate or release.
     */
    public void setTextResource(int textId) {
        this.weightSum = Assets.textOffset(Bootstrap.getMainResource(), 0, textId);
    }

    private void layoutIcon(int pass) {
        switch (pass) {
            case 1:
                // The result is copied out at once because the buffer is shared by all nodes.
                Assets.getSize(this.weightSum, sizeBuffer);
                this.width = (short) sizeBuffer[0];
                this.height = (short) sizeBuffer[1];
                return;
            default:
                return;
        }
    }

    private void paintIcon(Graphics graphics) {
        Assets.draw(graphics, this.weightSum, this.x + this.marginLeft, this.y + this.marginTop, 0);
    }

    public ImageSprite getDrawable() {
        return this.drawable;
    }

    private void setDrawable(ImageSprite drawable) {
        this.drawable = drawable;
    }

    /**
     * The drawable supplies the size in pass 1, and in pass 3 it is moved to the content origin;
     * paintDrawable then draws it at that position.
     */
    private void layoutDrawable(int pass) {
        switch (pass) {
            case 1:
                this.width = (short) this.drawable.getWidth();
                this.height = (short) this.drawable.getHeight();
                return;
            case 3:
                this.drawable.setPosition(this.x + this.marginLeft, this.y + this.marginTop);
                return;
            default:
                return;
        }
    }

    private void paintDrawable(Graphics graphics) {
        this.drawable.paint(graphics);
    }

    /**
     * layoutDefault calls this with 0 at the start of pass 1, before the children are measured,
     * with 1 at the end of pass 2 and with 2 at the end of pass 3, when sizes and positions are
     * final. It does nothing here.
     */
    public void onLayoutPass(int pass) {
    }

    /**
     * A wrapped node takes its first child's outer size and inherits the child's request to grow,
     * then grows to the offered size in pass 2 and passes that size on to the child.
     */
    private final void layoutDefault(int pass, int i2) {
        switch (pass) {
            case 1:
                onLayoutPass(0);
                if (this.firstChild != null) {
                    this.firstChild.layoutPass(1);
                    if (this.firstChild.growX > 0) {
                        this.growX = 1;
                    }
                    if (this.firstChild.growY > 0) {
                        this.growY = 1;
                    }
                    // For example, a child 40 wide with margins of 2 and 3 makes the wrapper 45
                    // wide; the wrapper's own margins are added outside that.
                    this.width = this.firstChild.outerWidth();
                    this.height = this.firstChild.outerHeight();
                    return;
                }
                return;
            case 2:
                if (this.growX != 0) {
                    this.width = (short) Math.max(this.width, this.savedWidth);
                }
                if (this.growY != 0) {
                    this.height = (short) Math.max(this.height, this.savedHeight);
                }
                if (this.firstChild != null) {
                    if (this.firstChild.growX > 0) {
                        this.firstChild.savedWidth = this.width;
                    }
                    if (this.firstChild.growY > 0) {
                        this.firstChild.savedHeight = this.height;
                    }
                    this.firstChild.layoutPass(2);
                }
                onLayoutPass(1);
                return;
            case 3:
                if (this.firstChild != null) {
                    this.firstChild.layoutX(this.x);
                    this.firstChild.layoutY(this.y);
                    this.firstChild.layoutPass(3);
                }
                onLayoutPass(2);
                return;
            default:
                return;
        }
    }

    /**
     * Paints only the first child; that child's siblings are not drawn here.
     */
    public void paintChildren(Graphics graphics) {
        LayoutNode layoutNode = this.firstChild;
        if (layoutNode != null) {
            layoutNode.paint(graphics);
        }
    }
}
