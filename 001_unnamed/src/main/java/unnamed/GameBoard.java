/*
 * Runs a board of plots. It builds a tile map and a cols by rows grid of Plot cells for a new or
 * saved game, turns frame time into steps, cycles, month ends and year ends, and saves the run in
 * small chunks. startGame must run before tick, saveChunk or any cell query, because it creates
 * the sprite world, the tenants and the cells that the other methods read. init, run from the
 * constructor, registers the board in GameContext. Each tick either plays the collect animation
 * started by onCellClicked or advances the timer, whose events recount plot rates, pay income,
 * charge upkeep and shift the per-type shares. Shared state sits in GameContext and in the
 * per-type arrays that recountTypes fills and updateShares reads.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameBoard {
    /**
     * PHASES is the number of steps in one cycle, so with STEP_MS a cycle lasts 7 × 1500 = 10500
     * ms of frame time.
     */
    private static final int PHASES = 7;
    private static final int STEP_MS = 1500;
    public final int YEAR_LENGTH = 365;
    private static final byte NUM_TYPES = 4;
    
    private boolean running;
    public boolean paused;
    
    /**
     * stepIndex counts steps since the run began and cycles counts cycle wraps; the month and year
     * counts grow at month and year ends. All four are stored by save steps 4 and 5.
     */
    private int stepIndex;
    private int cycles;
    private int monthCount;
    private int yearCount;
    /**
     * Share of each of the four plot types, kept at a total of 100 by updateShares; loadShares
     * restores it and save step 5 writes it.
     */
    public byte[] percentages;
    
    private TileMap tileMap;
    /**
     * init and start also reset this to the wrap value, while advanceStage moves it to the start
     * of the current step.
     */
    private int elapsedMs = STEP_MS * PHASES;
    /**
     * Event flags that step() sets for the current call only; each call clears them first, and
     * hasWeekChanged and isMonthEnd expose two of them.
     */
    private boolean dayChanged;
    private boolean weekChanged;
    private boolean monthEnded;
    private boolean yearEnded;

    /**
     * Scratch space for one cell record on save and load; a record holds header, meta and health
     * bytes plus a start byte for sprouting cells, so it uses at most four bytes.
     */
    private byte[] saveBuffer = new byte[160];

    public int viewWidth;
    public int viewHeight;
    /**
     * Plot grid size, 5 × 8 in a new game; written in save step 2.
     */
    public byte cols;
    public byte rows;

    public int tileWidth;
    public int tileHeight;
    private Plot[][] cells;
    private ImageSprite flashLeft;
    private ImageSprite flashRight;
    private ImageSprite flashCenter;
    public ImageSprite[] particleSprites;
    /**
     * Total bonus of all ready cells, replaced on each recountScore call.
     */
    private int scoreTotal;
    /**
     * Result of the last countOwnedPlots call.
     */
    public int ownedCount = 0;
    
    /**
     * Number of chunks in one save; saveChunk recomputes it on each call as 10 + rows × cols + 1,
     * for example 51 on a 5 × 8 board.
     */
    public int saveStepCount = 40;
    /**
     * Next chunk to write; 0 means a new save begins and the save slot is switched.
     */
    public int saveStep;

    /**
     * While this is true, tick calls updateEffects instead of step, so the game clock stands still
     * during the collect animation; startTime and elapsed are in ms.
     */
    public boolean animating;
    public long startTime;
    public long elapsed;
    public int anchorY;
    /**
     * Set once by setFocus, for example from the first cell restored in the sell state.
     */
    public Plot focusCell;
    
    /**
     * Only registers the board and resets the timer fields; the grid, the world and the sprites
     * come later from startGame.
     */
    public GameBoard() {
        super();
        init();
    }

    private void init() {
        // Other code reaches the board through GameContext.board, and startGame itself reads it to
        // set maxCol and maxRow.
        GameContext.board = this;
        elapsedMs = STEP_MS * PHASES;
        startTime = 0;
        elapsed = 0;
        running = false;
        paused = false;
        percentages = new byte[NUM_TYPES];
    }

    /**
     * Makes one hidden particle sprite per plot type from image 39, each frame a fifth of the
     * image width. If the image does not load, particleSprites keeps its previous value.
     * createEffects adds these sprites to the world later.
     */
    public void loadSpinners() {
        Image img = Assets.loadImage(39);
        if (img != null) {
            int[] spinnerFrames = { 100, 0, 200, 1, 300, 2, 400, 3, 500, 4 };
            particleSprites = new ImageSprite[NUM_TYPES];
            for (int i = 0; i < particleSprites.length; ++i) {
                particleSprites[i] = new ImageSprite(img, img.getWidth() / 5, img.getHeight());
                particleSprites[i].setAnimation(spinnerFrames, 130);
                particleSprites[i].setVisible(false);
            }
        }
    }
    
    /**
     * Adds the cursor, the particle sprites and three flash sprites to the current world.
     * startGame calls it last, after GameContext.world is rebuilt, so every game adds these
     * sprites again. The cursor is created once and reused in later games.
     */
    public void createEffects() {
        if (GameContext.screen.cursor == null) {
            Image selectorImage = Assets.loadImage(35);
            GameContext.screen.cursor = new ImageSprite(selectorImage, selectorImage.getWidth() / 3, selectorImage.getHeight());
            GameContext.screen.cursor.setAnimation(GameContext.screen.cursorAnimation, 130);
        }
        GameContext.screen.cursor.show();
        GameContext.world.add(GameContext.screen.cursor);
        GameContext.screen.updateCamera();
        for (int i = 0; i < particleSprites.length; ++i) {
            GameContext.world.add(particleSprites[i]);
        }
        Image img = Assets.loadImage(36);
        // Both side flashes cut image 36 into cells a quarter wide and half high and differ only
        // in their frame lists. All three flashes start hidden until onCellClicked shows them.
        flashLeft = new ImageSprite(img, img.getWidth() / 4, img.getHeight() / 2);
        int[] collectFramesLeft = { 100, 0, 200, 1, 300, 2, 400, 3 };
        flashLeft.setAnimation(collectFramesLeft, 130);
        flashLeft.setVisible(false);
        GameContext.world.add(flashLeft);
        flashRight = new ImageSprite(img, img.getWidth() / 4, img.getHeight() / 2);
        int[] collectFramesRight = { 100, 4, 200, 5, 300, 6, 400, 7 };
        flashRight.setAnimation(collectFramesRight, 130);
        flashRight.setVisible(false);
        GameContext.world.add(flashRight);
        Image imgChest = Assets.loadImage(37);
        flashCenter = new ImageSprite(imgChest, imgChest.getWidth() / 5, imgChest.getHeight());
        int[] rewardFrames = { 100, 0, 200, 1, 300, 2, 400, 3, 500, 4 };
        flashCenter.setAnimation(rewardFrames, 129);
        flashCenter.setVisible(false);
        GameContext.world.add(flashCenter);
    }
    
    public void startGame(boolean loadFile) {
        Creature cr = GameContext.creature;
        if (loadFile) {
            // Each saved value comes from the store under the same pair of keys that saveChunk
            // writes it to; tick is set to 0 instead of restored.
            cr.stage = GameContext.store.getIntSlot(14, 91);
            cr.setScore(GameContext.store.getLong(15, 92));
            cr.tick = 0;
        }
        if (loadFile) {
            stepIndex = GameContext.store.getIntSlot(9, 86);
            cycles = GameContext.store.getIntSlot(10, 87);
            monthCount = GameContext.store.getIntSlot(11, 88);
            yearCount = GameContext.store.getIntSlot(12, 89);
        } else {
            stepIndex = 0;
            // cycles starts at -1 so that the first step() wraps elapsedMs, which starts at
            // STEP_MS * PHASES, and brings it to cycle 0. That fires the new week on the first
            // frame; the step index stays 0 there, so the phase-0 events wait for cycle 52.
            cycles = -1;
            monthCount = 0;
            yearCount = 0;
        }
        
        if (loadFile) {
            GameContext.screen.cursorCol = GameContext.store.getIntSlot(7, 84);
            GameContext.screen.cursorRow = GameContext.store.getIntSlot(8, 85);
        } else {
            // In a new game the cursor starts at column 2, row 2 of the default 5 × 8 board.
            GameContext.screen.cursorCol = 2;
            GameContext.screen.cursorRow = 2;
        }
        
        if (loadFile) {
            cols = GameContext.store.getByteSlot(5, 82);
            rows = GameContext.store.getByteSlot(6, 83);
        } else {
            cols = 5;
            rows = 8;
        }

        // Sprite capacity grows with the board: a 5 × 8 board gives 40 × 9 + 4 = 364.
        int maxSprites = cols * rows * 9 + 1 + 1 + 2;
        GameContext.world = new SpriteWorld(maxSprites);
        // Six tenants, indexes 0 to 5, each set with its index and 101 plus its index. initCells
        // picks from all six, and a saved tenant number n maps back to index n - 1.
        GameContext.tenants = new Tenant[NUM_TYPES + 2];
        for (int i = 0; i < GameContext.tenants.length; ++i) {
            GameContext.tenants[i] = new Tenant();
            GameContext.tenants[i].set(i, 101 + i);
        }
        Image tileset = Assets.loadImage(5);
        // These local cols and rows shadow the fields and size the tile map with extra rows and
        // columns around the plots: 2 × 5 + 3 = 13 columns and 8 + 3 = 11 rows on the default
        // board.
        int cols = 1 + (2 * this.cols + 1) + 1;
        int rows = 1 + (this.rows + 1) + 1;
        this.tileWidth = tileset.getWidth();
        // Both tile sizes come from the tileset width, and a tile is half as tall as it is wide.
        this.tileHeight = tileWidth / 2;
        this.viewWidth = tileWidth;
        this.viewHeight = tileHeight;
        tileMap = new TileMap(cols, rows, new Image[] { tileset }, tileWidth, tileHeight);
        tileMap.setDefaultTile(7);
        buildTiles(tileMap, cols, rows);
        loadSpinners();
        // initCells needs the tenants made above, and recountTypes below needs the cells it
        // creates.
        initCells(loadFile);
        
        GameContext.screen.updateCamera();
        GameContext.world.buildGrid(Bootstrap.gridCellSize(), Bootstrap.gridCellSize());
        
        // Recalc
        animating = false;
        recountTypes();
        // A saved game restores its stored shares. A new game derives them from the rate sums that
        // recountTypes just filled, and updateShares(true) forces their total to 100.
        if (loadFile)
            loadShares();
        else
            updateShares(true);
        refreshCells();
        recountScore();
        // The cursor limits are the last valid column and row.
        GameContext.screen.maxCol = GameContext.board.cols - 1;
        GameContext.screen.maxRow = GameContext.board.rows - 1;

        // The tile map goes into the world before the cursor, particles and flashes that
        // createEffects adds.
        GameContext.world.add(tileMap);
        createEffects();
    }

    /**
     * Drops the tile map and the grid. initCells allocates cells only when the array is null, so
     * the next startGame builds fresh Plot objects.
     */
    public void release() {
        GameContext.world.remove(tileMap);
        tileMap = null;
        cells = null;
        System.gc();
    }

    private void initCells(boolean fromSave) {
        // Fourteen plot images, ids 16 to 29, are shared by every Plot.
        Image[] sprites = new Image[7 * 2];
        for (int i = 0; i < 7 * 2; ++i)
            sprites[i] = Assets.loadImage(16 + i);
        // Cells left from an earlier game are kept and restarted below.
        if (cells == null) {
            cells = new Plot[cols][rows];
            for (int y = 0; y < rows; ++y) {
                for (int x = 0; x < cols; ++x) {
                    cells[x][y] = new Plot(x, y, sprites);
                }
            }
        }
        // Records are read row by row, so cell (x, y) uses store keys 22 + idx and 99 + idx with
        // idx = y × cols + x, the same order saveChunk writes them in.
        int idx = 0;
        if (fromSave) {
            for (int y = 0; y < rows; ++y) {
                for (int x = 0; x < cols; ++x) {
                    GameContext.store.readBytesSlot(22 + idx, 99 + idx, saveBuffer);
                    int bidx = 0;
                    ++idx;
                    Plot cell = cells[x][y];
                    // Header byte: bits 4 to 6 hold the type, bits 2 and 3 the level and bits 0
                    // and 1 the slot. For example, 0x26 gives type 2, level 1, slot 2.
                    byte header_b = saveBuffer[bidx++];
                    byte type = (byte) ((header_b & 0x70) >> 4);
                    byte slot = (byte) (header_b & 3);
                    byte level = (byte) ((header_b & 0xC) >> 2);
                    cell.start(type, slot, level);
                    // Meta byte: bits 4 to 6 hold the tenant number (0 for none), bits 1 to 3 the
                    // state, and bit 0 a flag that saveChunk takes from isPaused. For example,
                    // 0x35 gives tenant 3 (index 2), state 2, flag set.
                    byte meta_b = saveBuffer[bidx++];
                    byte tenant = (byte) ((meta_b & 0x70) >> 4);
                    byte state = (byte) ((meta_b & 0xE) >> 1);
                    boolean harvested = ((meta_b & 1) == 1);
                    if (tenant == 0) {
                        cell.setTenant(null);
                    } else {
                        cell.setTenant(GameContext.tenants[tenant - 1]);
                    }
                    // Only sprouting cells carry an extra byte, read as 0 to 255 and passed to
                    // restart; for every other state the next byte is the health.
                    if (state == Plot.ST_SPROUT)
                        cell.restart(state, saveBuffer[bidx++] & 0xff);
                    else {
                        if (state == Plot.ST_SELL) {
                            // A cell saved in the sell state becomes the focus, but only the first
                            // such cell, because setFocus ignores later calls.
                            setFocus(cell);
                        }
                        cell.setState(state);
                    }
                    cell.setMarkerVisible(false);
                    cell.setHealth(saveBuffer[bidx++]);
                    if (harvested)
                        cell.forceHarvest();
                    // Price and bonus are not stored; they are rebuilt from the restored fields.
                    cell.computePrice();
                    cell.updateBonus();
                }
            }
        } else {
            for (int y = 0; y < rows; ++y) {
                for (int x = 0; x < cols; ++x) {
                    Plot cell = cells[x][y];
                    // In a new game every cell starts empty and stable, with a tenant picked at
                    // random from all six.
                    cell.start(Plot.TYPE_NONE, 0, 0);
                    cell.setState(Plot.ST_STABLE);
                    byte skill = (byte) (Math.abs(Assets.random.nextInt()) % 6);
                    cell.setTenant(GameContext.tenants[skill]);
                    cell.setMarkerVisible(false);
                }
            }
        }
        
        if (!fromSave) {
            // Place clients, none adjacent to another
            int spawned = 0;
            int numSellers = 3 + Math.abs(Assets.random.nextInt()) % 3;
            while (spawned < numSellers) {
                int x = Math.abs(Assets.random.nextInt()) % cols;
                int y = Math.abs(Assets.random.nextInt()) % rows;
                Plot cell = cells[x][y];
                if (cell.getKind() == Plot.TYPE_NONE) {
                    boolean good = true;
                    for (int dy = -1; dy < 2 && good; ++dy)
                        for (int dx = -1; dx < 2 && good; ++dx) {
                            Plot itemCell = cellAt(x + dx, y + dy);
                            if (itemCell != null && itemCell.getKind() == Plot.TYPE_CLIENT)
                                good = false;
                        }
                    if (good) {
                        cell.start(Plot.TYPE_CLIENT, 0, Math.abs(Assets.random.nextInt()) % 3);
                        cell.setState(Plot.ST_STABLE);
                        cell.setTenant(GameContext.tenants[0]);
                        ++spawned;
                    }
                }
            }
            // Fill 65% of the board with random types
            int planted = 0;
            // For example, a 5 × 8 board gets 40 × 65 / 100 = 26 planted cells, each with type 1
            // to 4, variant and level 0 to 2 and health 50 to 99. Only empty cells are taken, so
            // clients are never overwritten.
            int numSeeds = cols * rows * 65 / 100;
            while (planted < numSeeds) {
                int x = Math.abs(Assets.random.nextInt()) % cols, y = Math.abs(Assets.random.nextInt()) % rows;
                Plot cell = cells[x][y];
                if (cell.getKind() == Plot.TYPE_NONE) {
                    int rType = Math.abs(Assets.random.nextInt()) % NUM_TYPES + 1;
                    int rLevel = Math.abs(Assets.random.nextInt()) % 3;
                    cell.start((byte) rType, Math.abs(Assets.random.nextInt()) % 3, rLevel);
                    cell.setState(Plot.ST_STABLE);
                    cell.setHealth((byte) (Math.abs(Assets.random.nextInt()) % 50 + 50));
                    ++planted;
                }
            }
        }

        // A save restores the starting property count and net worth recorded when the game began;
        // a new game takes the current owned count and the score in thousands.
        if (fromSave) {
            int savedPropertyCount = GameContext.store.getIntSlot(19, 96);
            long savedNetWorthThousands = GameContext.store.getLong(20, 97);
            GameContext.screen.setStartState(savedPropertyCount, savedNetWorthThousands);
        } else {
            GameContext.screen.setStartState(countOwnedPlots(), (int) (GameContext.creature.getScore() / 1000L));
        }
    }
    
    /**
     * Fills the tile map in stages: outer ring 0, a checkerboard of 1 and 2 inside, road tiles
     * along the four edges, fixed corner tiles, then scattered obstacles. The bottom corner layout
     * depends on whether the plot row count is even.
     */
    private void buildTiles(TileMap tiles, int cols, int rows) {
        // Background
        for (int x = 0; x < cols; ++x)
            for (int y = 0; y < rows; ++y) {
                byte block = 0;
                if (x != 0 && y != 0 && x != cols - 1 && y != rows - 1) {
                    block = (byte) ((x + y) % 2 + 1);
                }
                tiles.setTile(x, y, block);
            }
        // Top, bottom road
        int exitX = 0, exitY = 0;
        for (int i = 1; i < cols - 1; ++i) {
            tiles.setTile(i, 0, (byte) (5 + i % 2));
            // The bottom road alternates 3 and 4, and its starting phase moves with the parity of
            // the plot row count; exitX is always 0 here.
            tiles.setTile(i, rows - 1, (byte) (3 + (i + this.rows % 2 + exitX) % 2));
        }
        // Right, left road
        for (int i = 1; i < rows - 1; ++i) {
            // The left column alternates 3 on even i and 6 on odd i; the right column alternates 5
            // on even i and 4 on odd i.
            tiles.setTile(0, i, (byte) (3 * (i % 2 + 1)));
            tiles.setTile(cols - 1, i, (byte) (4 + (i + 1) % 2));
        }
        // Corners
        tiles.setTile(cols - 2, 1, (byte) 5);
        tiles.setTile(cols - 1, 1, (byte) 7);
        tiles.setTile(cols - 2, 0, (byte) 7);
        tiles.setTile(cols - 1, 0, (byte) 7);
        tiles.setTile(cols - 1, rows - 1, (byte) 7);
        if (this.rows % 2 == 0) {
            tiles.setTile(1, rows - 2, (byte) 3);
            tiles.setTile(1, rows - 1, (byte) 7);
            tiles.setTile(0, rows - 2, (byte) 7);
            int grass_x = cols - 2, grass_y = rows - 2;
            tiles.setTile(grass_x, grass_y, (byte) ((grass_x + grass_y) % 2 + 8));
        } else {
            tiles.setTile(cols - 2, rows - 2, (byte) 4);
            tiles.setTile(cols - 1, rows - 2, (byte) 7);
            tiles.setTile(cols - 2, rows - 1, (byte) 7);
        }
        // Scatter obstacle tiles over 15% of the map
        int spawned = 0;
        // For example, a 13 × 11 map gets 143 × 15 / 100 = 21 obstacles. A candidate lies in
        // columns 0 to cols - 2 and rows 0 to rows - 2, must hold a tile below 3, and must have no
        // tile of 7 or more directly left, right, above or below.
        int numPillars = cols * rows * 15 / 100;
        while (spawned < numPillars) {
            int x = Math.abs(Assets.random.nextInt()) % (cols - 1), y = Math.abs(Assets.random.nextInt()) % (rows - 1);
            boolean good = true;
            if (tiles.getTile(x, y) >= 3)
                good = false;
            else if (tiles.getTile(x - 1, y) >= 7 || tiles.getTile(x + 1, y) >= 7)
                good = false;
            else if (tiles.getTile(x, y - 1) >= 7 || tiles.getTile(x, y + 1) >= 7)
                good = false;
            if (good) {
                // Obstacles are 8 or 9, which is 7 or more, so no two obstacles are ever placed
                // side by side.
                tiles.setTile(x, y, (byte) ((x + y) % 2 + 8));
                ++spawned;
            }
        }
    }

    /**
     * True for a busy, stable plot with no tenant; isOccupiedSlot below runs the same test but
     * requires a tenant.
     */
    public boolean isFreeSlot(Plot placeCell) {
        if (!placeCell.isBusy())
            return false;
        if (placeCell.getTenant() != null)
            return false;
        if (placeCell.getState() != Plot.ST_STABLE)
            return false;
        return true;
    }

    public boolean isOccupiedSlot(Plot placeCell) {
        if (!placeCell.isBusy())
            return false;
        if (placeCell.getTenant() == null)
            return false;
        if (placeCell.getState() != Plot.ST_STABLE)
            return false;
        return true;
    }

    /**
     * A plot can be built on when it is empty or sold.
     */
    public boolean isSelectable(Plot cell) {
        if (cell.getState() == Plot.ST_SOLD || cell.getKind() == Plot.TYPE_NONE)
            return true;
        return false;
    }
    
    /**
     * Builds on a selectable plot and charges the list price for the kind and level, plus the
     * plot's averagePrice when it has a tenant. If the plot is not selectable, nothing is charged
     * or changed.
     */
    public void placeTile(Plot placeCell, byte kind, int variant, int level) {
        if (isSelectable(placeCell)) {
            int priceTile = Plot.lookupPrice(kind, level);
            if (placeCell.getTenant() != null)
                priceTile += placeCell.averagePrice();
            placeCell.start(kind, variant, level);
            placeCell.reset();
            GameContext.creature.subtractScore(priceTile);
        }
    }

    /**
     * Charges a tenth of the plot's price at its level and rebuilds it one level up; level 2 is
     * the highest.
     */
    public void upgrade(Plot cell) {
        // For example, a plot priced 500 at level 1 costs 50 and becomes level 2.
        GameContext.creature.subtractScore(Plot.lookupPrice(cell.getKind(), cell.getLevel()) / 10);
        cell.start((byte) cell.getKind(), cell.getSlot(), Math.min(cell.getLevel() + 1, 2));
        cell.reset();
    }

    /**
     * onCellClicked collects only from plots that are busy, have no tenant and are stable or
     * selling.
     */
    public boolean isReady(Plot cell) {
        if (cell.getTenant() != null)
            return false;
        if (cell.getState() != Plot.ST_STABLE && cell.getState() != Plot.ST_SELL)
            return false;
        if (!cell.isBusy())
            return false;
        return true;
    }

    public void onCellClicked(Plot cell) {
        if (!isReady(cell))
            return;
        // Income is a tenth of the price with integer division: a price of 1234 pays 123.
        int price = cell.getPrice();
        int income = price / 10;
        // Start animation
        animating = true;
        startTime = System.currentTimeMillis();
        elapsed = 0;
        cell.collect();
        // The effect sprites take their state value from the anchor, offset by ±4, so they sort
        // above or below the cell.
        anchorY = cell.baseY;
        // Reset the slot
        cell.release();
        // Show collect animation
        flashLeft.setPosition(cell.centerX - flashLeft.getWidth() / 2, cell.baseY + 5);
        flashLeft.depth = 100 + anchorY + 4;
        flashLeft.setVisible(true);
        flashLeft.show();
        flashRight.setPosition(cell.centerX - flashRight.getWidth() / 2, cell.baseY - 5);
        flashRight.depth = 100 + anchorY - 4;
        flashRight.setVisible(true);
        flashRight.show();
        flashCenter.setPosition(cell.centerX - flashCenter.getWidth() / 2, cell.baseY - 5);
        flashCenter.depth = 100 + anchorY + 4;
        flashCenter.setVisible(true);
        flashCenter.setAnimating(true);
        // updateEffects animates whichever cell is under the cursor, so the cursor must stay on
        // the clicked cell until the animation ends.
        GameContext.screen.setCursorVisible(false);
        // Increase score
        GameContext.creature.addScore(income);
    }
    
    /**
     * Plays one frame of the 3000 ms collect animation. progress comes from elapsed as of the
     * previous frame, because elapsed is refreshed at the end of the else branch, so the first
     * frame after onCellClicked sees 0.
     */
    public void updateEffects() {
        final int TIME_MAX = 3000;
        int progress = (int) ((elapsed * 100) / TIME_MAX);
        Plot cell = cells[GameContext.screen.cursorCol][GameContext.screen.cursorRow];
        // When the animation ends, the cell is emptied, moved back and given its full sprite
        // region again, and the cursor reappears.
        if (progress >= 100) {
            animating = false;
            startTime = 0;
            GameContext.screen.updateCamera();
            flashLeft.setVisible(false);
            flashLeft.hide();
            flashRight.setVisible(false);
            flashRight.hide();
            flashCenter.setVisible(false);
            flashCenter.hide();
            // Reset the slot
            cell.start(Plot.TYPE_NONE, 0, 0);
            cell.moveTo(0, 0);
            cell.setState(Plot.ST_STABLE);
            cell.baseSprite.resetRegion();
            GameContext.screen.setCursorVisible(true);
        } else {
            // Screen shake
            int screenMoveX = (int) (1 - ((elapsed % 2) << 1));
            GameContext.world.translate(screenMoveX, 0);
            if (flashCenter.isVisible()) {
                // Random.nextInt() % n can be negative, so the offset ranges from -(n - 1) to n -
                // 1; for example, a 48 px wide sprite gives -15 to 15 horizontally.
                flashCenter.setPosition(cell.centerX + Assets.random.nextInt() % (cell.baseSprite.getWidth() / 3), anchorY + Assets.random.nextInt() % (cell.baseSprite.getHeight() / 4));
                flashCenter.setAnimating(false);
            }
            if (progress > 30) {
                // Sink and shrink the cell sprite
                int heightShift = cell.baseSprite.getHeight() * (progress - 30) / 100;
                cell.moveTo(0, heightShift);
                cell.baseSprite.setRegion(heightShift / 4, 0, cell.baseSprite.getWidth() - heightShift / 2, cell.baseSprite.getHeight() - heightShift * 3 / 2);
            }
            elapsed = System.currentTimeMillis() - startTime;
        }
        // The side flash depths follow the cell sprite every frame, one 4 above it and one 4
        // below.
        flashLeft.depth = cell.baseSprite.depth + 4;
        flashRight.depth = cell.baseSprite.depth - 4;
    }
    
    /**
     * Only the first cell passed is kept and spawns particles; later calls change nothing while
     * focusCell is set. advanceFocus needs focusCell to be set.
     */
    public void setFocus(Plot cell) {
        if (focusCell == null) {
            focusCell = cell;
            focusCell.spawnParticles();
        }
    }
    
    public void advanceFocus() {
        focusCell.collect();
    }
    
    /**
     * True only for a busy, unpaused plot with no tenant whose health is below 100.
     */
    public boolean canUpgrade(Plot cell) {
        if (cell.getTenant() != null)
            return false;
        if (!cell.isBusy() || cell.getHealth() >= 100 || cell.isPaused())
            return false;
        return true;
    }

    /**
     * Per-type work arrays indexed by kind - 1, so kinds 1 to 4 map to indexes 0 to 3.
     */
    private byte[] percentage_buffer = new byte[NUM_TYPES];
    private int[] levelSums = new int[NUM_TYPES];
    private long[] rateSums = new long[NUM_TYPES];
    private int[] readyCounts = new int[NUM_TYPES];

    private int typeIndex(Plot c) {
        return c.getKind() - 1;
    }
    private long rateTotal = 0;

    /**
     * Recomputes the level sums, rate sums and counts per type over cells that are not ST_NONE and
     * whose own isReady is true; a level-0 cell adds 1 to levelSums.
     */
    private void recountTypes() {
        int coins_q = 0;
        for (int i = 0; i < NUM_TYPES; ++i) {
            levelSums[i] = 0;
            rateSums[i] = 0;
            readyCounts[i] = 0;
        }
        for (int y = 0; y < rows; ++y) {
            for (int x = 0; x < cols; ++x) { // Add cell chest
                Plot cell = cells[x][y];
                if (cell.getState() != Plot.ST_NONE) {
                    if (cell.isReady()) {
                        byte id = (byte) (typeIndex(cell));
                        levelSums[id] += (cell.getLevel() + 1);
                        rateSums[id] += cell.getRate();
                        readyCounts[id]++;
                    }
                }
            }
        }
        // rateTotal builds up across calls and has a floor of 100. This keeps rateTotal /
        // 100 at 1 or more in updateShares, so it never divides by zero.
        rateTotal += rateSums[0] + rateSums[1] + rateSums[2] + rateSums[3];
        if (rateTotal < 100)
            rateTotal = 100;
    }
    
    /**
     * Sums the bonus of every ready cell and replaces the previous total.
     */
    public void recountScore() {
        int _score = 0;
        for (int y = 0; y < rows; ++y) {
            for (int x = 0; x < cols; ++x) { // Add cell chest
                Plot cell = cells[x][y];
                if (cell.getState() != Plot.ST_NONE) {
                    if (cell.isReady()) {
                        _score += cell.getBonus();
                    }
                }
            }
        }
        scoreTotal = _score;
    }
    
    /**
     * Fills percentages from the four bytes written in save step 5.
     */
    private void loadShares() {
        GameContext.store.readBytesSlot(13, 90, percentages);
    }
    
    /**
     * With loading true, the shares are set from the rate sums, then moved one random point at a
     * time until they total exactly 100. With false, the two types whose computed share rose most
     * over their current share each gain 3 to 7 points, and the other two lose the same amount, so
     * the total is kept. Both paths then lift any share below 10.
     */
    public void updateShares(boolean loading) {
        for (int i = 0; i < NUM_TYPES; ++i) {
            // Each type's share is its rate total as a percentage of rateTotal. The cast to
            // byte wraps if a share passes 127.
            percentage_buffer[i] = (byte) (rateSums[i] / (rateTotal / 100));
        }
        
        // For example, a rateTotal of 400 and rate sums of 100, 200, 60 and 40 give a divisor of 4
        // and shares of 25, 50, 15 and 10.
        if (loading) {
            int shareSum = 0;
            for (int i = 0; i < NUM_TYPES; ++i) {
                percentages[i] = percentage_buffer[i];
                shareSum += percentages[i];
            }
            while (shareSum < 100) {
                percentages[Math.abs(Assets.random.nextInt()) % NUM_TYPES]++;
                ++shareSum;
            }
            while (shareSum > 100) {
                percentages[Math.abs(Assets.random.nextInt()) % NUM_TYPES]--;
                --shareSum;
            }
        } else {
            // Slot 0 holds the largest rise and slot 1 the second largest. A value above slot 1
            // replaces it, and if it is also above slot 0, slot 0 first moves down. For example,
            // rises of 5, -2, 8 and 1 end as 8 (type 2) and 5 (type 0).
            byte[] topRises = { -100, -100 };
            byte[] topRiseTypes = { 0, 0 };
            int shareSum = 0;
            for (int i = 0; i < NUM_TYPES; ++i) {
                byte rise = (byte) (percentage_buffer[i] - percentages[i]);
                if (rise > topRises[1]) {
                    topRises[1] = rise;
                    topRiseTypes[1] = (byte) i;
                    if (rise > topRises[0]) {
                        topRises[1] = topRises[0];
                        topRiseTypes[1] = topRiseTypes[0];
                        topRises[0] = rise;
                        topRiseTypes[0] = (byte) i;
                    }
                }
            }
            
            int delta = Math.abs(Assets.random.nextInt()) % 5 + 3;
            for (int i = 0; i < NUM_TYPES; ++i) {
                if (i == topRiseTypes[0] || i == topRiseTypes[1])
                    percentages[i] += delta;
                else
                    percentages[i] -= delta;
            }
        }
        // Each inner pass moves one point to the low share from every other type above 10, so the
        // total is kept. While the four shares total 100, a share below 10 means at least one is
        // above 30 and can give. One pass can push a share past 10: 9 with three donors becomes
        // 12.
        for (int i = 0; i < NUM_TYPES; ++i) {
            while (percentages[i] < 10) {
                for (int j = 0; j < NUM_TYPES; ++j) {
                    if (j != i && percentages[j] > 10) {
                        --percentages[j];
                        ++percentages[i];
                    }
                }
            }
        }
    }

    /**
     * Recomputes each cell's bonus; onMonthEnd skips this at phase 0.
     */
    public void refreshCells() {
        for (int y = 0; y < rows; ++y) {
            for (int x = 0; x < cols; ++x) {
                cells[x][y].computeBonus();
            }
        }
    }
    /**
     * Pays the player the summed income of every ready plot that has no tenant.
     */
    public void updateFunds() {
        int newIncome = 0;
        for (int y = 0; y < rows; ++y) {
            for (int x = 0; x < cols; ++x) { // Add cell chest
                if (cells[x][y].getTenant() == null && cells[x][y].isReady())
                    newIncome += cells[x][y].getIncome();
            }
        }
        GameContext.creature.addScore(newIncome);
    }
    /**
     * Each plot with no tenant pays its upkeep; the kind is not checked here.
     */
    public void chargeUpkeep() {
        for (int y = 0; y < rows; ++y) {
            for (int x = 0; x < cols; ++x) { // Add cell chest
                if (cells[x][y].getTenant() == null)
                    cells[x][y].payUpkeep();
            }
        }
    }
    /**
     * Counts plots that have no tenant and are not empty, keeps the count in ownedCount and
     * returns it.
     */
    public int countOwnedPlots() {
        ownedCount = 0;
        for (int y = 0; y < rows; ++y) {
            for (int x = 0; x < cols; ++x) {
                if (cells[x][y].getTenant() == null) {
                    if (cells[x][y].getKind() == Plot.TYPE_NONE)
                        continue;
                    ++ownedCount;
                }
            }
        }
        return ownedCount;
    }

    /**
     * Acts only while enabled and not paused, and only PLAY mode moves time: each frame runs
     * either the collect animation or the timer, never both. Cells that are not ST_NONE update
     * every frame, then the world is sorted again so changed depths take effect. creature.settle
     * runs in every mode.
     */
    public void tick() {
        if (!running || paused) return;
        if (GameContext.creature.getMode() == Creature.PLAY) {
            if (animating) {
                updateEffects();
            } else
                step();
            for (int y = 0; y < rows; ++y)
                for (int x = 0; x < cols; ++x)
                    if (cells[x][y].getState() != Plot.ST_NONE)
                        cells[x][y].update();
            GameContext.world.sortByDepth();
        }
        GameContext.creature.settle();
    }

    public void paint(Graphics g) {
        if (GameContext.creature.getMode() == Creature.PLAY || GameContext.creature.getMode() == Creature.PAUSE) {
            if (startTime > 0) {
            }
        }
    }

    /**
     * Resets the timer to the same starting values a new game gets in startGame and clears all
     * event flags.
     */
    public void start() {
        elapsedMs = STEP_MS * PHASES;
        running = true;
        paused = false;
        stepIndex = 0;
        cycles = -1;
        monthCount = 0;
        yearCount = 0;
        dayChanged = false;
        weekChanged = false;
        monthEnded = false;
        yearEnded = false;
        enable();
    }

    /**
     * Puts elapsedMs at the start of the current step within its cycle. For example, stepIndex 30
     * gives 30 % 7 = 2 and 2 × 1500 = 3000, so when cycles matches, the next step() keeps
     * stepIndex 30.
     */
    public void advanceStage() {
        elapsedMs = stepIndex % PHASES * STEP_MS * PHASES / PHASES;
        enable();
    }

    public void enable() {
        running = true;
    }

    public void disable() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Each call adds Bootstrap.frameDelta to elapsedMs. Once a full 10500 ms cycle has passed,
     * cycles rises and elapsedMs restarts at 0, dropping any overshoot. The step index is 7 ×
     * cycles plus the whole 1500 ms steps in the cycle, and only a change of index runs the month
     * check.
     */
    public void step() {
        if (!running || paused) return;
        dayChanged = false;
        weekChanged = false;
        monthEnded = false;
        yearEnded = false;
        elapsedMs += Bootstrap.frameDelta;
        if (elapsedMs >= STEP_MS * PHASES) {
            weekChanged = true;
            ++cycles;
            elapsedMs = 0;
        }
        int newIndex = PHASES * cycles + elapsedMs / STEP_MS;
        if (newIndex != stepIndex) {
            dayChanged = true;
            stepIndex = newIndex;
            // weekday is stepIndex mod 7, which is the step within the current cycle.
            int weekday = stepIndex;
            while (weekday >= PHASES)
                weekday -= PHASES;
            final int firstMonthEndDay = 2, secondMonthEndDay = 4;
            int phase = getPhase();
            // Within each period of 52 cycles, month ends fall on step 0 of cycles 0, 13, 26 and
            // 39, step 2 of cycles 4, 17, 30 and 43, and step 4 of cycles 8, 21, 34 and 47: 12 in
            // all. For example, cycle 4 reaches step 2 at stepIndex 30.
            switch (phase) {
                case 0:
                    if (weekday == 0) {
                        monthEnded = true;
                    }
                    break;
                case 4:
                case 17:
                case 30:
                case 43:
                    if (weekday == firstMonthEndDay) {
                        monthEnded = true;
                    }
                    break;
                case 8:
                case 21:
                case 34:
                case 47:
                    if (weekday == secondMonthEndDay) {
                        monthEnded = true;
                    }
                    break;
                case 13:
                case 26:
                case 39:
                    if (weekday == 0) {
                        monthEnded = true;
                    }
                    break;
            }
            if (monthEnded) {
                ++monthCount;
                // A year ends only once every 52 cycles, at phase 0.
                if (phase == 0) {
                    yearEnded = true;
                    ++yearCount;
                }
            }
        }
        // The handlers run after all flags are set, in a fixed order: day, week, month, year.
        if (dayChanged) onChange();
        if (weekChanged) onNewWeek();
        if (monthEnded) onMonthEnd();
        if (yearEnded) onYearEnd();
    }

    /**
     * Runs on every new step.
     */
    public void onChange() {
        GameContext.creature.update();
    }

    /**
     * Runs on every cycle wrap, including the first step() after start.
     */
    public void onNewWeek() {
        chargeUpkeep();
        GameContext.creature.checkTriggers();
    }

    public void onMonthEnd() {
        // recountTypes refreshes rateSums and rateTotal first. At phase 0, onYearEnd follows in
        // the same step, and its updateShares reads those values.
        recountTypes();
        if (getPhase() != 0) {
            refreshCells();
        }
        updateFunds();
        GameContext.creature.processTurn();
    }
    
    public void onYearEnd() {
        GameContext.creature.idle();
        updateShares(false);
    }

    public boolean hasWeekChanged() { return weekChanged; }
    public boolean isMonthEnd() { return monthEnded; }

    public int getStepIndex() { return stepIndex; }
    public int getCycle() { return cycles; }
    /**
     * cycles mod 52, for example 3 for cycle 55. Before the first wrap, cycles is -1, and so is
     * the phase.
     */
    public int getPhase() { 
        int cyclePhase = getCycle();
        while (cyclePhase >= 52) {
            cyclePhase -= 52;
        }
        return cyclePhase;
    }

    /**
     * Returns null outside the grid, so callers can probe neighbours without their own bounds
     * checks.
     */
    public Plot cellAt(int x, int y) {
        if (x < 0 || x >= cols || y < 0 || y >= rows)
            return null;
        return cells[x][y];
    }

    /**
     * Writes one part of the save per call and returns true once the last part is done. Steps 0 to
     * 9 store global values, each step from 10 to 10 + rows × cols - 1 stores one cell, and the
     * final step updates the best records. For example, a 5 × 8 board takes 51 steps, with cells
     * at steps 10 to 49 and records at step 50.
     */
    public boolean saveChunk() {
        boolean done = false;
        final int firstCellStep = 10, 
        recordsStep = firstCellStep + rows * cols;
        saveStepCount = 10 + rows * cols + 1;
        
        // Each new save alternates between slots 1 and 2; the active slot number is stored only
        // after the last step.
        if (saveStep == 0) {
            if (GameContext.activeSaveSlot == 1)
                GameContext.activeSaveSlot = 2;
            else
                GameContext.activeSaveSlot = 1;
            GameContext.openSave(true);
        }
        Creature creature = GameContext.creature;
        GameScreen2 screen = GameContext.screen;
        int queuedMode = GameContext.creature.getQueuedMode();
        // A pending mode change jumps straight to the records step, so the save finishes on this
        // call with loaded stored as false.
        if (queuedMode != Creature.NONE)
            saveStep = recordsStep;
        if (saveStep < firstCellStep) {
            switch (saveStep) {
                case 0:
                    // Player
                    GameContext.store.setIntSlot(14, 91, creature.stage);
                    GameContext.store.setLong(15, 92, creature.getScore());
                    break;
                case 1:
                    // Flags
                    int flagsBuffer = 0x0;
                    // Bit 12 holds hintsEnabled, and bits 11 down to 0 hold hintSeen[0] to
                    // hintSeen[11]. For example, hints on with only hintSeen[0] seen gives 0x1800.
                    int bit_mask = 0x1000;
                    flagsBuffer |= GameContext.screen.hintsEnabled ? bit_mask : 0;
                    for (int i = 0; i < 12; ++i) {
                        bit_mask >>= 1;
                        flagsBuffer |= GameContext.screen.hintSeen[i] ? bit_mask : 0;
                    }
                    GameContext.store.setIntSlot(67, 144, flagsBuffer);
                    break;
                case 2:
                    // Board size
                    GameContext.store.setByteSlot(5, 82, cols);
                    GameContext.store.setByteSlot(6, 83, rows);
                    break;
                case 3:
                    // Cursor
                    GameContext.store.setIntSlot(7, 84, screen.cursorCol);
                    GameContext.store.setIntSlot(8, 85, screen.cursorRow);
                    break;
                case 4:
                    // Run stats
                    GameContext.store.setIntSlot(9, 86, stepIndex);
                    GameContext.store.setIntSlot(10, 87, cycles);
                    GameContext.store.setIntSlot(11, 88, monthCount);
                    break;
                case 5:
                    // Run stats 2
                    GameContext.store.setIntSlot(12, 89, yearCount);
                    GameContext.store.writeBytesSlot(13, 90, percentages, NUM_TYPES);
                    break;
                case 6:
                    // Values
                    GameContext.store.setIntSlot(17, 94, creature.gained);
                    GameContext.store.setIntSlot(18, 95, creature.spent);
                    GameContext.store.setIntSlot(19, 96, screen.startPropertyCount);
                    GameContext.store.setLong(20, 97, screen.startNetWorthThousands);
                    break;
                case 7:
                    // Lists
                    final int maxData = Creature.MAX_STEPS;
                    GameContext.store.writeIntsSlot(68, 145, creature.history, NUM_TYPES * maxData);
                    GameContext.store.writeIntsSlot(69, 146, creature.trail, NUM_TYPES * maxData);         
                    break;
                case 8:
                    // Shifts
                    GameContext.store.writeIntsSlot(69, 146, creature.trail, NUM_TYPES * Creature.MAX_STEPS);    
                    break;
                case 9:
                    // Values 2
                    GameContext.store.writeIntsSlot(70, 147, creature.values, 4 << 2);
                    break;
            }
        } else if (saveStep < recordsStep) {
            int cell_offset = 0;
            // Cells
            int step = saveStep - firstCellStep;
            // Turns the step into column step mod cols and row step / cols, the order initCells
            // reads in; with 5 columns, step 12 is column 2, row 2.
            int col = step;
            int row = 0;
            while (col >= cols) {
                col -= cols;
                ++row;
            }
            
            Plot cell = cells[col][row];
            
            if (cell != null) {
                // Consts
                int cellType = cell.getKind();
                int cellLevel = cell.getLevel();
                int cellSlot = cell.getSlot();
                // Same header layout that initCells unpacks: 3 bits for type, 2 for level, 2 for
                // slot.
                saveBuffer[cell_offset++] = (byte) ((cellType << 4) | (cellLevel << 2) | cellSlot);
                
                int tenantType = 0;
                int cellState = cell.getState();
                
                // States
                Tenant tenant = cell.getTenant();
                int holdState = cell.isPaused() ? 1 : 0;
                if (tenant != null) {
                    // The tenant number is skill + 1, so 0 can mean no tenant.
                    tenantType = tenant.getSkill() + 1;
                }
                saveBuffer[cell_offset++] = (byte) ((tenantType << 4) | (cellState << 1) | holdState);
                
                if (cellState == Plot.ST_SPROUT) {
                    int startTime = cell.getStartTime();
                    // Only the low 8 bits of the start time are kept; initCells reads them back as
                    // 0 to 255.
                    saveBuffer[cell_offset++] = (byte) startTime;
                }
                saveBuffer[cell_offset++] = cell.getHealth();
            }
            // Writes only the bytes filled for this cell, 3 or 4, or none when the cell is null,
            // under keys 22 + step and 99 + step.
            GameContext.store.writeBytesSlot(22 + step, 99 + step, saveBuffer, cell_offset);
        } else {
            // Final step: stats are saved, and each best value (net worth, owned plot count,
            // stage) is stored only when it is beaten; newRecord tells whether any was.
            creature.saveStats();
            screen.newRecord = false;
            if (screen.computeNetWorth() > screen.bestScore) {
                screen.newRecord = true;
                screen.bestScore = screen.computeNetWorth();
                GameContext.store.setLong(73, 73, screen.bestScore);
            }
            int ownedPlots = countOwnedPlots();
            if (ownedPlots > screen.bestPropertyCount) {
                screen.newRecord = true;
                screen.bestPropertyCount = ownedPlots;
                GameContext.store.setIntSlot(75, 75, screen.bestPropertyCount);
            }
            if (creature.stage > screen.bestRating) {
                screen.newRecord = true;
                screen.bestRating = creature.stage;
                GameContext.store.setIntSlot(76, 76, screen.bestRating);
            }
        }
        ++saveStep;
        
        // After the last step, the active slot and the loaded flag are stored, GameContext.loaded
        // gets the same flag, and saveStep returns to 0 for the next save.
        if (saveStep >= saveStepCount) {
            boolean loaded = true;
            if (GameContext.creature.getQueuedMode() != Creature.NONE)
                loaded = false;
            GameContext.store.setInt(2, GameContext.activeSaveSlot);
            GameContext.store.setBoolean(4, loaded);
            GameContext.loaded = loaded;
            GameContext.resetSave();
            done = true;
            saveStep = 0;
        }
        
        return done;
    }
}
