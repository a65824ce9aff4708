package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Static services shared by the game: the MIDlet and its canvas, resources read from the jar,
 * images, the bitmap font and the texts, the soft-key labels and clip helpers.
 *
 * Texts are zero-terminated byte strings inside the resources of Bootstrap.resources, found
 * through tables of big-endian shorts holding their byte offsets. Byte 10 ends a line. A text
 * handle is resource << 16 | offset, so in resource 0 the handle is the offset itself.
 */
public class Assets {
    public static Bootstrap canvas;
    public static Random random;
    private static MIDlet midlet;
    private static int leftSoftkey;
    private static int rightSoftkey;
    /**
     * Images by id, file /M<id>.png unless registered or loaded under another name.
     */
    private static Image[] images;
    /**
     * The batch loader: the file of each registered id, the ids that start a batch and the next id
     * to load.
     */
    private static String[] imageFiles;
    private static boolean[] batchStarts;
    private static int nextLoad;
    /**
     * One font, index 0, is all the game uses. Its metrics at fontOffsets: first character code,
     * glyph count, pixels between glyphs, then the width of each glyph. The glyphs stand side by
     * side in one row of the font image, as high as the image.
     */
    private static int font;
    private static Image[] fontImages = new Image[1];
    private static byte[][] fontData = new byte[1][];
    private static int[] fontOffsets = new int[1];
    private static int[][] glyphX = new int[1][];

    public static void attach(MIDlet m) {
        midlet = m;
    }

    public static MIDlet getMidlet() {
        return midlet;
    }

    public static void initialize() {
        random = new Random();
    }

    /**
     * A length of -1 reads the resource to its end.
     */
    public static byte[] loadData(String name, int length) {
        try {
            InputStream in = Assets.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            // The length is tested before each read, so a length of 0 reads no byte and gives an
            // empty array. A negative length counts away from zero and stops only at the end of
            // the stream.
            while (length-- != 0 && (b = in.read()) != -1) {
                out.write(b);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    // ---- Soft keys ----

    /**
     * Text ids of the labels for the back key (left) and the confirm key (right); -1 shows none.
     */
    public static void setSoftkeys(int left, int right) {
        leftSoftkey = left;
        rightSoftkey = right;
    }

    public static int getLeftSoftkey() {
        return leftSoftkey;
    }

    public static int getRightSoftkey() {
        return rightSoftkey;
    }

    /**
     * Drawn after the screen, so the labels sit over it. The screen's paintAt places anchor 1 and
     * 2 on the sides their keys are on.
     */
    public static void paintOverlay(Graphics g) {
        // Soft-key label ids index the offset table at the start of the main resource.
        byte[] texts = Bootstrap.getMainResource();
        if (leftSoftkey != -1) {
            canvas.paintAt(g, 1, textOffset(texts, 0, leftSoftkey));
        }
        if (rightSoftkey != -1) {
            canvas.paintAt(g, 2, textOffset(texts, 0, rightSoftkey));
        }
    }

    // ---- Images ----

    /**
     * Makes room for image ids 0 to lastId and starts an empty batch list.
     */
    public static void beginLoading(int lastId) {
        // Ids run from 0 to lastId, so both arrays hold lastId + 1 entries.
        images = new Image[lastId + 1];
        batchStarts = new boolean[lastId + 1];
        nextLoad = 0;
    }

    /**
     * Registered id first starts a batch, which runs up to the next batch's first id. The first
     * argument of queueLoad, isLoaded and pendingCount is the loading time allowed per call in ms;
     * only isLoaded spends it.
     */
    public static void queueLoad(int budget, int first) {
        // This only marks the id. Images are loaded by isLoaded and finishLoading.
        batchStarts[first] = true;
    }

    public static void allocateImages(int count) {
        imageFiles = new String[count];
    }

    /**
     * Id is loaded from /M<file>.png. The callers pass resource 0 and flags 2 or 4; a PNG file
     * needs neither.
     */
    public static void registerImage(int id, int resource, int file, int flags) {
        // An id that is never registered stays null here, and loadNext skips it.
        imageFiles[id] = "/M" + file + ".png";
    }

    /**
     * Loads registered images in id order for up to budget ms, at least one, but not past the
     * batch that starts at first; true once that batch is loaded.
     */
    public static boolean isLoaded(int budget, int first) {
        int end = batchEnd(first);
        long start = System.currentTimeMillis();
        // The time is checked before each image, so an image that overruns the budget still
        // finishes loading. The call can run over the budget by one image.
        while (nextLoad < end && System.currentTimeMillis() - start < budget) {
            loadNext();
        }
        return nextLoad >= end;
    }

    /**
     * Images still to load up to the end of the batch that starts at first.
     */
    public static int pendingCount(int budget, int first) {
        // This goes below zero once loading has passed the end of this batch.
        return batchEnd(first) - nextLoad;
    }

    /**
     * Loads the registered images the batches left.
     */
    public static void finishLoading() {
        while (nextLoad < imageFiles.length) {
            loadNext();
        }
    }

    private static int batchEnd(int first) {
        // The count starts after first, so the batch's own start mark does not end it. batchStarts
        // must be at least as long as imageFiles, because the loop indexes it up to
        // imageFiles.length.
        int end = first + 1;
        while (end < imageFiles.length && !batchStarts[end]) {
            end++;
        }
        return end;
    }

    private static void loadNext() {
        if (imageFiles[nextLoad] != null) {
            loadImage(nextLoad, imageFiles[nextLoad]);
        }
        // The id advances even when the file could not be read, so a missing image does not stall
        // loading.
        nextLoad++;
    }

    /**
     * Null while the image is not loaded.
     */
    public static Image getImage(int id) {
        return images[id];
    }

    public static Image loadImage(int id) {
        return loadImage(id, "/M" + id + ".png");
    }

    /**
     * Loads the file unless the id holds an image already; null if the file cannot be read.
     */
    public static Image loadImage(int id, String name) {
        // If the id already holds an image, that image is kept even when name points at another
        // file.
        if (images[id] == null) {
            try {
                images[id] = Image.createImage(name);
            } catch (IOException e) {
            }
        }
        return images[id];
    }

    public static void releaseImage(int id) {
        images[id] = null;
    }

    /**
     * Drops the image, and with collect also has its memory reclaimed now.
     */
    public static void dropImage(int id, boolean collect) {
        images[id] = null;
        if (collect) {
            // System.gc only asks for a collection. The image is freed only if nothing else still
            // holds it.
            System.gc();
        }
    }

    // ---- Font ----

    /**
     * The metrics are read from data at offset; they are not copied, so data must stay loaded.
     */
    public static void initFont(Image image, byte[] data, int offset, int index) {
        fontImages[index] = image;
        fontData[index] = data;
        fontOffsets[index] = offset;
        // The glyph count is at offset + 1, and the glyph widths start at offset + 3.
        int count = data[offset + 1] & 0xFF;
        glyphX[index] = new int[count];
        // glyphX[0] stays 0, and each glyph starts where the earlier widths add up to. Spacing is
        // not counted here, because the glyphs touch in the image: widths 3, 5, 4 give x positions
        // 0, 3, 8.
        for (int i = 1; i < count; i++) {
            glyphX[index][i] = glyphX[index][i - 1] + (data[offset + 2 + i] & 0xFF);
        }
        // The arrays hold one slot, so index must be 0.
        font = index;
    }

    public static int currentFont() {
        return font;
    }

    public static int fontHeight(int index) {
        return fontImages[index].getHeight();
    }

    public static int getSpacing(int index) {
        // The spacing is read as a signed byte, so a value above 127 comes back negative and pulls
        // glyphs together.
        return fontData[index][fontOffsets[index] + 2];
    }

    /**
     * Index of c's glyph in the current font, -1 for a character it lacks.
     */
    private static int glyphIndex(byte c) {
        // The first character code is subtracted: with a first code of 32, 'A' (65) is glyph 33.
        int glyph = (c & 0xFF) - (fontData[font][fontOffsets[font]] & 0xFF);
        // Codes below the first code, or past the glyph count, give -1. Such characters draw
        // nothing and take no width.
        return glyph >= 0 && glyph < glyphX[font].length ? glyph : -1;
    }

    private static int glyphWidth(int glyph) {
        return fontData[font][fontOffsets[font] + 3 + glyph] & 0xFF;
    }

    /**
     * The advance of c: its glyph and the space after it.
     */
    private static int charWidth(byte c) {
        int glyph = glyphIndex(c);
        return glyph == -1 ? 0 : glyphWidth(glyph) + getSpacing(font);
    }

    // ---- Texts ----

    /**
     * Entry index of the short table at table: the offset of a text, or of other data.
     */
    public static short textOffset(byte[] data, int table, int index) {
        int at = table + 2 * index;
        // The high byte is sign-extended. Bytes 0x01 0x2C give 300, but offsets of 32768 and above
        // come back negative.
        return (short) ((data[at] << 8) | (data[at + 1] & 0xFF));
    }

    public static int textLength(byte[] data, int ptr) {
        int length = 0;
        // The text must end with a zero inside data, or the read runs past the end of the array.
        while (data[ptr + length] != 0) {
            length++;
        }
        return length;
    }

    /**
     * Writes the decimal digits, with a leading minus when negative, and no terminator; returns
     * the number of bytes written.
     */
    public static int writeNumber(int value, byte[] data, int ptr) {
        // Integer.MIN_VALUE takes 11 characters, so data needs up to 11 bytes free at ptr.
        String digits = Integer.toString(value);
        for (int i = 0; i < digits.length(); i++) {
            data[ptr + i] = (byte) digits.charAt(i);
        }
        return digits.length();
    }

    /**
     * Copies length characters as bytes and ends them with a zero.
     */
    public static void copyString(String text, int from, int length, byte[] data, int ptr) {
        for (int i = 0; i < length; i++) {
            // Each char is cut to its low byte, and data needs length + 1 bytes at ptr.
            data[ptr + i] = (byte) text.charAt(from + i);
        }
        data[ptr + length] = 0;
    }

    /**
     * Width in pixels of the widest line.
     */
    public static int textWidth(byte[] data, int ptr) {
        int widest = 0;
        int width = 0;
        for (int i = ptr; data[i] != 0; i++) {
            // The widest width is only updated on characters, so an empty line counts as width 0.
            if (data[i] == 10) {
                width = 0;
            } else {
                width += charWidth(data[i]);
                widest = Math.max(widest, width);
            }
        }
        return widest;
    }

    /**
     * The callers pass anchor 0 or TOP | LEFT: (x, y) is the top left of the first line.
     */
    public static void drawText(Graphics g, byte[] data, int ptr, int x, int y, int anchor) {
        Image image = fontImages[font];
        // The anchor is not used; every line is drawn from (x, y) as top left.
        int lineX = x;
        for (int i = ptr; data[i] != 0; i++) {
            if (data[i] == 10) {
                lineX = x;
                // The line height is the height of the font image.
                y += fontHeight(font);
            } else {
                int glyph = glyphIndex(data[i]);
                if (glyph != -1) {
                    g.drawRegion(image, glyphX[font][glyph], 0, glyphWidth(glyph), image.getHeight(), 0, lineX, y,
                            Graphics.TOP | Graphics.LEFT);
                    // A character missing from the font takes no space.
                    lineX += charWidth(data[i]);
                }
            }
        }
    }

    /**
     * Breaks the text in place, turning spaces into line ends so that lines fit width where the
     * words allow; returns the number of lines.
     */
    public static int wrapLines(byte[] data, int ptr, int width) {
        int lines = 1;
        int lineWidth = 0;
        int lastSpace = -1;
        for (int i = ptr; data[i] != 0; i++) {
            if (data[i] == 10) {
                lines++;
                lineWidth = 0;
                lastSpace = -1;
            } else {
                if (data[i] == 32) {
                    lastSpace = i;
                }
                lineWidth += charWidth(data[i]);
                // A word with no earlier space on its line is never broken and runs past width.
                // The breaks stay in the resource, so a later call with a wider width does not
                // join the lines again.
                if (lineWidth > width && lastSpace != -1) {
                    // The loop goes on from the new line end, which starts the next line.
                    data[lastSpace] = 10;
                    i = lastSpace - 1;
                }
            }
        }
        return lines;
    }

    // ---- Text handles ----

    /**
     * Handle of text id of the resource in base (resource << 16), whose table is at its start.
     */
    public static int textId(int base, int id) {
        // The low 16 bits of base must be 0. A negative short from textOffset would sign-extend
        // over the resource bits, so offsets must stay below 32768.
        return base | textOffset(Bootstrap.resources[base >>> 16], 0, id);
    }

    public static int textIdWidth(int handle) {
        return textWidth(Bootstrap.resources[handle >>> 16], handle & 0xFFFF);
    }

    public static void draw(Graphics g, int handle, int x, int y, int anchor) {
        drawText(g, Bootstrap.resources[handle >>> 16], handle & 0xFFFF, x, y, anchor);
    }

    /**
     * Width of the widest line and height of all lines.
     */
    public static void getSize(int handle, int[] size) {
        byte[] data = Bootstrap.resources[handle >>> 16];
        int lines = 1;
        for (int i = handle & 0xFFFF; data[i] != 0; i++) {
            if (data[i] == 10) {
                lines++;
            }
        }
        size[0] = textWidth(data, handle & 0xFFFF);
        // A trailing line end counts as one more, empty line.
        size[1] = lines * fontHeight(font);
    }

    /**
     * Wraps the text in place to width, see wrapLines, and returns its number of lines.
     */
    public static int lineCount(int handle, int width) {
        // This changes the resource text, and every later draw of the handle shows the breaks.
        return wrapLines(Bootstrap.resources[handle >>> 16], handle & 0xFFFF, width);
    }

    /**
     * Handle of entry index of the list at handle list. Each entry is a kind byte and a
     * zero-terminated text; a kind of 0 ends the list.
     */
    public static int listEntry(int list, int index) {
        byte[] data = Bootstrap.resources[list >>> 16];
        int at = list & 0xFFFF;
        // Index 0 gives the list's own handle. The walk does not look at kinds, so index must not
        // pass the entry of kind 0.
        for (; index > 0; index--) {
            // Past the kind byte, then past the text and its terminator.
            at++;
            while (data[at++] != 0) {
            }
        }
        // The resource bits are kept, so an offset of 65536 or more would spill into them.
        return (list & 0xFFFF0000) | at;
    }

    /**
     * The kind byte of the list entry at handle entry.
     */
    public static int entryKind(int entry) {
        // The kind is a signed byte.
        return Bootstrap.resources[entry >>> 16][entry & 0xFFFF];
    }

    // ---- Numbers ----

    /**
     * value modulo n in 0..n-1, also for negative values: wrap(-1, 4) is 3.
     */
    public static int wrap(int value, int n) {
        // n must be positive: -5 % 4 is -1, then -1 + 4 is 3, and 3 % 4 is 3.
        return (value % n + n) % n;
    }

    /**
     * Index of the cell of size that holds coordinate value, rounding down also below 0.
     */
    public static int toCell(int value, int size) {
        // Plain division rounds toward zero. With size 16, -1 and -16 go to cell -1, and -17 goes
        // to cell -2.
        return value >= 0 ? value / size : (value + 1) / size - 1;
    }

    // ---- Clip ----

    public static int getClipX(Graphics g) {
        return g.getClipX();
    }

    public static int getClipY(Graphics g) {
        return g.getClipY();
    }

    public static int getClipWidth(Graphics g) {
        return g.getClipWidth();
    }

    public static int getClipHeight(Graphics g) {
        return g.getClipHeight();
    }

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /**
     * Narrows the clip to its intersection with the rectangle.
     */
    public static void clipRect(Graphics g, int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    /**
     * Keeps x, y, width and height of the clip in the first four entries of clip.
     */
    public static void saveClip(Graphics g, int[] clip) {
        // clip needs at least four entries.
        clip[0] = g.getClipX();
        clip[1] = g.getClipY();
        clip[2] = g.getClipWidth();
        clip[3] = g.getClipHeight();
    }

    public static void restoreClip(Graphics g, int[] clip) {
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }
}
