/*
 * Draws a grid of tiles, one byte per cell, cut from one or more equally sized tile sheets.
 * setTileImages fixes the sheet and tile sizes and derives how many tiles each sheet holds. Tile
 * values are 1-based across all sheets in order, so values past tilesPerImage continue on the next
 * sheet. paint walks only the cells under the current clip and draws each one through a per-tile
 * clip, with the static clipBuffer keeping the caller's clip until the end.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap extends BaseWidget
{
    /**
     * Shared by every TileMap; holds the caller's clip while paint changes it for each tile.
     */
    public static int[] clipBuffer;
    public Image[] tileImages;
    public int imageWidth;
    public int imageHeight;
    public int tileWidth;
    public int tileHeight;
    public int tilesPerImage;
    public int cols;
    public int rows;
    public byte[] tileData;
    public int defaultTile;
    public int emptyTile;

    public TileMap(final int columns, final int rows, final Image[] tileImages, final int tileWidth, final int tileHeight) {
        super(columns * tileWidth, rows * tileHeight);
        this.emptyTile = -1;
        this.cols = columns;
        this.rows = rows;
        this.setTileImages(tileImages, tileWidth, tileHeight);
        // Row-major with index col + row * cols; every cell starts at 0, which paint leaves
        // undrawn.
        this.tileData = new byte[this.cols * this.rows];
    }

    public void setDefaultTile(final int tileIndex) {
        this.defaultTile = tileIndex;
    }

    /**
     * Cells outside the map report defaultTile, so a nonzero default is also drawn over any clip
     * area beyond the map edges.
     */
    public byte getTile(final int col, final int row) {
        int tile = this.defaultTile;
        if (0 <= col && col < this.cols && 0 <= row && row < this.rows) {
            tile = this.tileData[col + row * this.cols];
        }
        return (byte)tile;
    }

    /**
     * No range check is made: col and row must lie inside the map.
     */
    public void setTile(final int col, final int row, final byte tileIndex) {
        this.tileData[col + row * this.cols] = tileIndex;
    }

    /**
     * Every sheet is taken to have the first sheet's size. A 64x32 sheet with 16x16 tiles holds 4
     * * 2 = 8 tiles.
     */
    public void setTileImages(final Image[] tileImages, final int tileWidth, final int tileHeight) {
        final int w = tileImages[0].getWidth();
        final int h = tileImages[0].getHeight();
        this.tileImages = tileImages;
        this.imageWidth = w;
        this.imageHeight = h;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.tilesPerImage = this.imageWidth / this.tileWidth * (this.imageHeight / this.tileHeight);
    }

    @Override
    public void paint(final Graphics g) {
        if (this.visible) {
            final int totalTiles = this.tilesPerImage * this.tileImages.length;
            final int cx = Assets.getClipX(g);
            final int cy = Assets.getClipY(g);
            final int cw = Assets.getClipWidth(g);
            final int ch = Assets.getClipHeight(g);
            Assets.saveClip(g, TileMap.clipBuffer);
            // One extra column covers a tile cut by the clip's left edge, and one more is added
            // when the width is not a whole number of tiles; cw = 100 with 16-pixel tiles gives 6
            // + 2 = 8.
            final int visibleCols = cw / this.tileWidth + ((cw % this.tileWidth == 0) ? 1 : 2);
            final int visibleRows = ch / this.tileHeight + ((ch % this.tileHeight == 0) ? 1 : 2);
            final int startRow = Assets.toCell(cy, this.tileHeight);
            final int endRow = startRow + visibleRows;
            final int startCol = Assets.toCell(cx, this.tileWidth);
            final int endCol = startCol + visibleCols;
            DirectUtils.getDirectGraphics(g);
            for (int col = startCol; col < endCol; ++col) {
                for (int row = startRow; row < endRow; ++row) {
                    // Stored bytes above 127 read back negative and are skipped like 0.
                    int tile = this.getTile(col, row);
                    // Tile value 0 is empty; others are 1-based indices into the tile sheets
                    if (tile > 0) {
                        --tile;
                        // With 8 tiles per sheet, stored value 11 becomes tile 10: sheet 1, cell
                        // 2, with sheetX = 32 and sheetY = 0 on a 64-pixel-wide sheet.
                        final int cell = tile % this.tilesPerImage;
                        final int sheetX = cell * this.tileWidth % this.imageWidth;
                        final int sheetY = cell * this.tileWidth / this.imageWidth * this.tileHeight;
                        final int drawX = col * this.tileWidth;
                        final int drawY = row * this.tileHeight;
                        if (drawX < cx + cw && drawY < cy + ch) {
                            // The clip is narrowed to this one tile and intersected with the
                            // caller's clip, so drawing the whole sheet at an offset shows only
                            // the chosen tile.
                            Assets.setClip(g, drawX, drawY, this.tileWidth, this.tileHeight);
                            Assets.clipRect(g, cx, cy, cw, ch);
                            g.drawImage(this.tileImages[tile / this.tilesPerImage], drawX - sheetX, drawY - sheetY, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
            }
            Assets.restoreClip(g, TileMap.clipBuffer);
        }
    }

    static {
        TileMap.clipBuffer = new int[4];
    }
}
