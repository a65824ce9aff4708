/*
 * Runs the game screen as a state machine driven by frames. Each paint call first applies the
 * state queued on an earlier frame. It then steps the option-selection animation, handles the
 * one-shot key in pressedKeys for the current stateId, and draws that state. The states cover
 * asset loading and splash screens, the main and info menus, play on the board with plot actions,
 * tenant auctions and buyouts, round summaries, tutorial hints, saving, and local and online high
 * scores. Transitions go through queueState: the request with the lowest priority value in a frame
 * wins, and updateState sets entering for exactly one frame so each state builds its layout once.
 * Shared text lives in the menuData byte buffer, which many helpers rewrite in place before layout
 * nodes show it.
 */
package unnamed;

import fensaro.TrumpTycoon;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * init creates one instance and registers it as GameContext.screen. It works on the board,
 * creature, store and world reached through GameContext, so those must exist before the states
 * that use them run.
 */
public class GameScreen2 implements GameScreen {

    /**
     * Text resource loaded from /menu.bin. Texts are located by id through Assets.textOffset, and
     * numbers, labels and version bytes are written into it in place, so layout text nodes show
     * the latest values without being rebuilt.
     */
    private byte[] menuData;
    private int screenWidth;
    private int screenHeight;
    private int contentHeight;
    /**
     * One-shot key for the current frame. It is set on press and cleared at the end of each paint,
     * so the state switch acts on a press once.
     */
    private int pressedKeys;
    /**
     * Key held since its press, cleared on any release; states 8 and 9 read it so that holding a
     * key keeps scrolling every frame.
     */
    private int heldKeys;
    /**
     * Softkey ids saved by setSuspended(true) and put back when the suspension ends.
     */
    private int savedLeftSoftkey;
    private int savedRightSoftkey;
    /**
     * Whether the board was running when play was suspended; resuming enables the board again only
     * in that case.
     */
    private boolean boardWasRunning;
    private int propertyCount;
    /**
     * Property count at the start of the round, the baseline for propertyDelta; state 50 and
     * setStartState set it.
     */
    public int startPropertyCount;
    private int gainedValue;
    private int spentValue;
    private long netWorthThousands;
    /**
     * Net worth in thousands at the start of the round, in the same unit updateStats stores in
     * netWorthThousands.
     */
    public long startNetWorthThousands;
    private int netWorthDelta;
    private int propertyDelta;
    private int stageNum;
    private boolean hasTicker = false;
    private long lastTick = 0L;
    private long maxWait = 8000L;
    /**
     * Selection request waiting for applySelection, written only through setSelection. Values: -1
     * none, 0 idle, 1 highlighted, 2 confirmed (checked), 3 finished and ready to queue
     * queuedSelection.
     */
    private int pendingMode;
    /**
     * Selection mode currently shown; paint moves it from 2 to 3 once selectDeadline passes and
     * from 3 back to 0 while queuing the chosen state.
     */
    private int activeMode;
    /**
     * The key still held down, or 0 after it is released; a confirmed choice waits for 0 before it
     * completes.
     */
    private int lastKey;
    /**
     * Frame time after which a confirmed choice may complete; applySelection sets it 200 ms ahead
     * when mode 2 starts.
     */
    private long selectDeadline;
    private int pendingIndex;
    private int selectedIndex;
    /**
     * State to queue when the confirm animation ends, or -1 when no choice is in progress.
     */
    private int queuedSelection = -1;
    /**
     * Text under the option panels that shows the label of the highlighted or confirmed panel.
     */
    private LayoutNode labelNode;
    /**
     * Layout of the four-panel option menu; buildPanels builds it once and every later screen
     * reuses it.
     */
    private LayoutNode menuRoot;
    private ViewComponent infoView;
    /**
     * Content layout that most states release and rebuild in their entering block.
     */
    private LayoutNode contentRoot;
    private ViewComponent progressBar;
    /**
     * Number of items pending in load batch 13 when state 4 starts; it counts as 0 percent for the
     * progress bar.
     */
    private int initialValue;
    /**
     * Horizontal position of the scrolling event text; isActive recomputes it from the clock on
     * every call during an event.
     */
    private int tickerX = 0;
    private int textPtr = 0;
    public int textWidth = 0;
    private int extraState = 0;
    private boolean extraFlag = false;
    private long extraTime = 0L;
    /**
     * Earliest frame time at which a splash or loading screen may move on, one second after it
     * starts.
     */
    private long deadline;
    private Image headerImage;
    private Image stripImage;
    private Image frameImage;
    private Image footerImage;
    /**
     * Height of the header image; content layouts keep this much free at the top.
     */
    private int headerHeight;
    /**
     * Height of the footer image where softkey labels are drawn, used as the bottom margin of many
     * layouts.
     */
    public static int footerHeight;
    /**
     * Option buttons. Panel 0 sits on the left, panel 1 on the right, and panels 2 above 3 in the
     * middle column; keys 4, 8, 1 and 2 choose them.
     */
    private ViewComponent[] panels;
    private int nextScreen;
    /**
     * Tile choice collected in states 31 and 33 and passed to board.placeTile by state 53.
     */
    private byte pickedKind;
    private int pickRoll;
    private int pickedLevel;
    /**
     * Set by the confirm-screen builders when the player cannot afford the cost shown; while it is
     * true the confirm keys do not carry out the action.
     */
    private boolean noFunds;
    /**
     * Scratch flags for chooseTargetFlag; four entries match the cap of four bidders that
     * generateBidders keeps.
     */
    private static boolean[] canRaise = new boolean[4];
    /**
     * Player's raise amount in the live auction, stepped by 1000 between 1000 and 50000.
     */
    private int bidAmount;
    /**
     * Price at stake in the current auction, offer or buyout.
     */
    private int currentBid;
    /**
     * Cash the player can still add on top of currentBid, capped at 50000; recordBid recomputes
     * it.
     */
    private int budget;
    /**
     * Lowest acceptable price; generateBidders measures the plot price against it.
     */
    private int reserve;
    /**
     * AI bidder currently leading, or null while the player leads or no AI has bid.
     */
    private Tenant leadingTenant;
    /**
     * Tenant occupying the plot when the current deal started.
     */
    private Tenant tenant;
    private Plot plot;
    /**
     * Random wait of 1000 to 1999 ms between AI raise attempts in state 37.
     */
    private long timerDelay;
    /**
     * Bidders chosen by generateBidders from the six tenants, trimmed to at most four.
     */
    private Tenant[] candidates;
    private int candidateCount;
    /**
     * Each bidder's private ceiling; an AI bidder raises only while currentBid is below it.
     */
    private int[] candidateBids;
    /**
     * True when no AI bidder could raise; the auction then closes 5 seconds after bidTimerStart
     * unless the player bids.
     */
    private boolean waiting;
    /**
     * Column created by addBidNodes; prepareBidding appends the cash line to it.
     */
    private LayoutNode rowNode;
    /**
     * Bordered box for the auction status text 160, shown only while a countdown or a budget
     * warning applies.
     */
    private LayoutNode statusNode;
    private int statusTextId;
    /**
     * Two bubble sprites from image 14 that addBidNodes creates once and shares across screens.
     */
    private ImageSprite[] bubbles = new ImageSprite[2];
    /**
     * Whether first-time hints may open by themselves; hint 1 lets the player switch them off.
     */
    public boolean hintsEnabled = true;
    public boolean hintOpen = false;
    /**
     * Makes the next paintBackdrop draw dialog 84 once.
     */
    public boolean pendingHint = false;
    /**
     * Per-hint seen flags for ids 0 to 11; tryHint skips a seen hint unless forced.
     */
    public boolean[] hintSeen;
    public int hintId;
    /**
     * State to return to when the hint overlay closes.
     */
    public int hintReturn;
    /**
     * Keeps prepareBidding from resetting the auction texts when state 37 is re-entered after a
     * forced hint.
     */
    public boolean skipBidInit;
    public LayoutNode hintBody;
    /**
     * Hint overlay geometry in pixels, computed by loadHintFlags from the screen size: the outer
     * box, an inner text body and a 10-pixel scrollbar on the right.
     */
    public int hintTop;
    public int hintBottom;
    public int hintLeft;
    public int hintRight;
    public int hintWidth;
    public int hintHeight;
    public int bodyTop;
    public int bodyBottom;
    public int bodyLeft;
    public int bodyRight;
    public int bodyWidth;
    public int scrollbarTop;
    public int scrollbarBottom;
    public int scrollbarLeft;
    public int scrollbarRight;
    public int thumbHeight = 10;
    public int thumbY;
    public int bodyHeight;
    /**
     * Pixel offset of the hint text, kept between 0 and maxScroll.
     */
    public int scrollPos;
    public int maxScroll;
    /**
     * True when the store held no user id (0), so the score server's reply must supply one.
     */
    private boolean needsUserId;
    /**
     * Connection opened in states 90 to 92 and read in states 93 to 95 on a later frame.
     */
    private StreamConnection connection;
    private InputStream input;
    private StringBuffer responseBuffer;
    /**
     * Score screen tab: 0 shows the local bests, 1 to 3 the online tables.
     */
    private int scoreTab;
    private int pageCount;
    private int pageIndex;
    /**
     * When set, state 72 leads to the score submission prompt instead of the main menu.
     */
    public boolean newRecord;
    public long bestScore;
    public int bestPropertyCount;
    public int bestRating;
    /**
     * Thirty online scores, ten per table; entry tab * 10 + row.
     */
    public long[] highScores;
    /**
     * Player's 0-based row in each online table, or -1 when outside the top ten.
     */
    public int[] rankings;
    public ViewComponent nameInput;
    public LayoutNode statusLabel;
    public ImageSprite cursor;
    /**
     * Cursor cell on the board; tryMoveCursor keeps it within 0..maxCol and 0..maxRow.
     */
    public int cursorCol;
    public int cursorRow;
    public int maxCol;
    public int maxRow;
    private int lastCol;
    private int lastRow;
    public int stateId;
    public boolean cheatUsed;
    public int score;
    /**
     * Priority of the state request queued this frame. paint resets it to 100 after updateState,
     * so the first request below 100 is taken and later ones must be lower still.
     */
    private byte queuedPriority;
    /**
     * Priority for transitions caused by keys; requests at 25 (code), 20 (hints), 10 (network
     * error) and 1 (saving) win over it in the same frame.
     */
    public static final byte PRIORITY_INPUT = 30;
    /**
     * Next state to enter, or -1 when none is queued.
     */
    private int queuedState;
    /**
     * True only during the first frame of a state, when its layout and softkeys are set up.
     */
    public boolean entering;
    /**
     * Start of the current AI wait or closing countdown in state 37.
     */
    private long bidTimerStart;
    /**
     * Set by hide; while the creature is paused nothing is drawn.
     */
    private boolean hidden;
    public static final int STATE_MAIN = 27;
    private static final int STATE_QUIT_CONFIRM = 29;
    public SoundPlayer player;
    public int[] soundHandles;
    public int[] cursorAnimation = {100, 0, 200, 1, 300, 2, 400, 1};

    public GameScreen2() {
        init();
    }

    private void init() {
        GameContext.screen = this;
        // Slot 0 holds /menu.bin, slot 1 the hint text and slot 2 the info pages, each loaded
        // later by the states that need them.
        Bootstrap.allocateResources(3);
        Bootstrap.loadResource(0, "/menu.bin");
        menuData = Bootstrap.getMainResource();
        screenWidth = Bootstrap.getScreenWidth();
        screenHeight = Bootstrap.getScreenHeight();
        // Six slots match the six tenants that generateBidders considers.
        candidates = new Tenant[6];
        candidateBids = new int[6];
        GameContext.creature = new Creature();
        // Gives paintTicker a valid text offset before the first event sets one.
        textPtr = Assets.textOffset(menuData, 0, 20);
        skipBidInit = false;
    }

    /**
     * Called once loading ends in state 4. The header and footer heights set the margins of most
     * content layouts, and contentHeight is the area under the header that paintBackdrop clips to.
     */
    private void loadImages() {
        headerImage = Assets.getImage(6);
        headerHeight = headerImage.getHeight();
        contentHeight = screenHeight - headerHeight;
        stripImage = Assets.loadImage(42);
        frameImage = Assets.getImage(42);
        footerImage = Assets.getImage(7);
        footerHeight = footerImage.getHeight();
    }

    public void update() {}

    public void reset() {}

    public void hide() {
        hidden = true;
    }

    /**
     * Clears the hidden flag so paint draws again, and passes true to the creature's setSuspended.
     */
    public void show() {
        hidden = false;
        GameContext.creature.setSuspended(true);
    }

    public void setPaused(boolean paused) {}

    public void paintLayer(Graphics g, ImageSprite sprite) {}

    /**
     * Folds key masks 64, 256, 1024 and 4096 onto 1, 4, 8 and 2, the values state 27 uses for up,
     * left, right and down. In state 64 no folding is done, and there pressedKeys goes to the name
     * input.
     */
    public int mapKey(int keyMask) {
        int result = keyMask;
        if (stateId != 64) {
            switch (keyMask) {
                case 64:
                    result = 1;
                    break;
                case 256:
                    result = 4;
                    break;
                case 1024:
                    result = 8;
                    break;
                case 4096:
                    result = 2;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    public void onMove(int dx, int dy) {}

    /**
     * Records keys in three forms: pressedKeys for one frame, heldKeys until any release, and
     * lastKey until that same key is released. A new press replaces the previous key, so only one
     * key is tracked at a time.
     */
    public void onKey(int keyMask, boolean pressed) {
        if (pressed) {
            pressedKeys = keyMask;
            heldKeys = keyMask;
            lastKey = keyMask;
        } else {
            if (keyMask == lastKey) {
                lastKey = 0;
            }
            heldKeys = 0;
        }
    }

    /**
     * Has no effect before state 6, while loading is under way. Suspending saves the softkeys,
     * shows softkey 5 alone and disables the board; resuming restores the softkeys and enables the
     * board only if it was running before.
     */
    public void setSuspended(boolean suspended) {
        if (stateId < 6) {
            return;
        }
        if (suspended) {
            savedLeftSoftkey = Assets.getLeftSoftkey();
            savedRightSoftkey = Assets.getRightSoftkey();
            Assets.setSoftkeys(5, -1);
            if (GameContext.board != null) {
                boardWasRunning = GameContext.board.isRunning();
                GameContext.board.disable();
            }
        } else {
            Assets.setSoftkeys(savedLeftSoftkey, savedRightSoftkey);
            if (GameContext.board != null) {
                if (boardWasRunning) {
                    GameContext.board.enable();
                } else {
                    GameContext.board.disable();
                }
            }
        }
    }

    /**
     * Sets the baselines that updateStats subtracts; the net worth is expected in thousands.
     */
    public void setStartState(int startPropertyCountValue, long startNetWorthValue) {
        startPropertyCount = startPropertyCountValue;
        startNetWorthThousands = startNetWorthValue;
    }

    /**
     * Adds the creature's score to the price of each plot that has no tenant and reports isBusy;
     * other plots add nothing. Example: score 200000 and two such plots priced 50000 and 80000
     * give 330000. Needs GameContext.board.
     */
    public long computeNetWorth() {
        int ownedPlotValue = 0;
        for (int row = 0; row < GameContext.board.rows; row++) {
            for (int col = 0; col < GameContext.board.cols; col++) {
                Plot entry = GameContext.board.cellAt(col, row);
                if (entry.getTenant() == null && entry.isBusy()) {
                    ownedPlotValue += entry.getPrice();
                }
            }
        }
        return GameContext.creature.getScore() + ownedPlotValue;
    }

    public void updateStats() {
        // Truncates to whole thousands, so a net worth of 1234567 is kept as 1234.
        netWorthThousands = (int) (computeNetWorth() / 1000L);
        propertyCount = GameContext.board.countOwnedPlots();
        gainedValue = GameContext.creature.gained;
        spentValue = GameContext.creature.spent;
        // Change in thousands since the round start, scaled back up by 1000;
        // startNetWorthThousands holds the thousands value saved in state 50.
        netWorthDelta = (int) ((netWorthThousands - startNetWorthThousands) * 1000L);
        // Positive when more plots are owned than at the baseline, negative when fewer.
        propertyDelta = propertyCount - startPropertyCount;
        stageNum = GameContext.creature.stage;
    }

    /**
     * Queues the round summary at code priority 25, which beats any key-driven request made in the
     * same frame.
     */
    public void startRound() {
        queueState(50, (byte) 25);
    }

    /**
     * Refreshes the numbers before building the panel, so the summary shows current values with
     * header text 110.
     */
    public void openSummary() {
        updateStats();
        buildStatsPanel(110);
    }

    /**
     * Rebuilds contentRoot as a column of seven stat lines (texts 111 to 117) between the header
     * and footer, then formats the values into those texts. Profit is gained minus spent, floored
     * at 0; net worth is shown in units again, so 1234 thousands prints as 1234000. The two longer
     * lines are wrapped after formatting so they fit the width.
     */
    public void buildStatsPanel(int headerId) {
        contentRoot.release();
        contentRoot.setMargins(0, 0, headerHeight, footerHeight);
        LayoutNode root = LayoutNode.createColumn(contentRoot);
        ViewComponent.obtainBordered(root, headerId, (byte) 4);
        LayoutNode.createFill(root);
        LayoutNode.createTextNode(root, 111);
        LayoutNode.createTextNode(root, 112);
        LayoutNode.createTextNode(root, 113);
        LayoutNode.createTextNode(root, 114);
        LayoutNode.createTextNode(root, 115);
        LayoutNode.createTextNode(root, 116);
        LayoutNode.createTextNode(root, 117);
        LayoutNode.createFill(root);
        GameContext.formatInt(propertyCount, 111, 17);
        GameContext.formatInt(gainedValue, 112, 10);
        GameContext.formatInt(spentValue, 113, 11);
        int profit = gainedValue - spentValue;
        if (profit < 0) {
            profit = 0;
        }
        GameContext.formatInt(profit, 114, 13);
        GameContext.formatLong(netWorthThousands * 1000L, 115, 12);
        wrapText(115);
        GameContext.formatInt(netWorthDelta, 116, 19);
        wrapText(116);
        GameContext.formatInt(stageNum, 117, 16);
    }

    /**
     * Scores the round from the deltas of updateStats: a rise in net worth or property count adds
     * 2, no change adds 1, a fall adds 0. A total of 3 or more raises creature.stage and plays
     * sound 6, under 2 lowers it and plays sound 7, and exactly 2 leaves it. Example: net worth up
     * and properties down give 2, a neutral verdict; both unchanged also give 2.
     */
    private void buildTrendPanel() {
        contentRoot.release();
        contentRoot.setMargins(0, 0, headerHeight, footerHeight);
        LayoutNode root = LayoutNode.createColumn(contentRoot);
        addPlotNodesFlag(root);
        int score = 0;
        if (netWorthDelta > 0) {
            score += 2;
            wrapText(120);
            LayoutNode.createTextNode(root, 120);
        } else if (netWorthDelta < 0) {
            wrapText(122);
            LayoutNode.createTextNode(root, 122);
        } else {
            score++;
            wrapText(121);
            LayoutNode.createTextNode(root, 121);
        }
        if (propertyDelta > 0) {
            score += 2;
            wrapText(123);
            LayoutNode.createTextNode(root, 123);
        } else if (propertyDelta < 0) {
            wrapText(125);
            LayoutNode.createTextNode(root, 125);
        } else {
            score++;
            wrapText(124);
            LayoutNode.createTextNode(root, 124);
        }
        if (score >= 3) {
            wrapText(126);
            LayoutNode.createTextNode(root, 126);
            GameContext.creature.stage++;
            playSound(6);
        } else if (score < 2) {
            wrapText(127);
            LayoutNode.createTextNode(root, 127);
            GameContext.creature.stage--;
            playSound(7);
        } else {
            wrapText(128);
            LayoutNode.createTextNode(root, 128);
        }
    }

    /**
     * On first use builds a header image over a row of panel 0, a middle column holding panels 2
     * and 3, and panel 1, with labelNode below; later calls reuse that layout. Each call switches
     * all four panels to icon set labelId.
     */
    private void buildPanels(int labelId) {
        if (menuRoot == null) {
            menuRoot = LayoutNode.createScreen();
            LayoutNode column = LayoutNode.createColumn(menuRoot);
            LayoutNode header = LayoutNode.createOverlay(column);
            LayoutNode.createImage(header, 12);
            LayoutNode row = LayoutNode.createRow(header);
            panels = new ViewComponent[4];
            panels[0] = ViewComponent.obtainButtons(row);
            panels[0].setHighlighted(false);
            panels[0].setMargins(1, 8, 0, 0);
            LayoutNode box2 = LayoutNode.createColumn(row);
            panels[2] = ViewComponent.obtainButtons(box2);
            panels[2].setHighlighted(false);
            panels[2].setMargins(0, 0, 0, 4);
            panels[3] = ViewComponent.obtainButtons(box2);
            panels[3].setHighlighted(false);
            panels[3].setMargins(0, 0, 4, 0);
            panels[1] = ViewComponent.obtainButtons(row);
            panels[1].setHighlighted(false);
            panels[1].setMargins(8, 1, 0, 0);
            labelNode = LayoutNode.createTextNode(column, 31);
        }
        for (int i = 0; i < 4; i++) {
            panels[i].setIconSet(labelId);
        }
    }

    /**
     * While the creature is in PLAY with a non-zero phase, it picks the event text and moves the
     * ticker. It ticks the board, and returns false once stateId is 75, which the quit option of
     * state 10 queues.
     */
    public boolean isActive() {
        if (GameContext.creature.getMode() == Creature.PLAY && GameContext.creature.getPhase() != 0) {
            int msgId = 0;
            // Phases 1 to 9 map to event texts 70 to 78; any other phase leaves text id 0.
            switch (GameContext.creature.getPhase()) {
                case 1:
                    msgId = 70;
                    break;
                case 2:
                    msgId = 71;
                    break;
                case 3:
                    msgId = 72;
                    break;
                case 4:
                    msgId = 73;
                    break;
                case 5:
                    msgId = 74;
                    break;
                case 6:
                    msgId = 75;
                    break;
                case 7:
                    msgId = 76;
                    break;
                case 8:
                    msgId = 77;
                    break;
                case 9:
                    msgId = 78;
                    break;
                default:
                    break;
            }
            textPtr = Assets.textOffset(Bootstrap.getMainResource(), 0, msgId);
            textWidth = Assets.textWidth(Bootstrap.getMainResource(), textPtr);
            int width = Bootstrap.getScreenWidth();
            // Scrolls the event text right to left one pixel every 90 ms: tickerX runs from width
            // down to -textWidth, then wraps. Example: width 176, text 100 wide gives a 276-step
            // cycle.
            tickerX = width - (int) Math.abs(System.currentTimeMillis() / 90L % (width + textWidth));
        }
        if (GameContext.board != null) {
            GameContext.board.tick();
        }
        return stateId != 75;
    }

    /**
     * Draws one frame. While the creature is paused only the pause handling runs. Otherwise it
     * applies the queued state, steps the selection animation, runs the current state's case and
     * clears pressedKeys so the key counts once.
     */
    public void paint(Graphics g) {
        GameBoard board = GameContext.board;
        if (GameContext.creature.getMode() == Creature.PAUSE) {
            // Nothing is drawn while the canvas is hidden.
            if (hidden) {
                return;
            }
            // From state 6 on, except the network states 90 to 98, the pause dialog stays until
            // key 2097152 ends the suspension; during loading or a network exchange the suspension
            // is lifted at once.
            if (stateId >= 6 && (stateId < 90 || stateId > 98)) {
                switch (pressedKeys) {
                    case 2097152:
                        GameContext.creature.setSuspended(false);
                        break;
                    default:
                        break;
                }
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                paintDialog(g, 81);
                pressedKeys = 0;
                return;
            }
            GameContext.creature.setSuspended(false);
            return;
        }
        updateState();
        // Reset after updateState, so the first request this frame with a value under 100 is
        // accepted.
        queuedPriority = 100;
        // Every new state starts with no option highlighted.
        if (entering) {
            setSelection(0, -1);
        }
        applySelection(g);
        // Mode 2 completes once its 200 ms have passed and the key is released; mode 3 then queues
        // the chosen state and drops back to 0. In mode 1, key 65536 confirms the highlighted
        // panel without pressing its direction again.
        if (activeMode == 2) {
            if (selectDeadline < Bootstrap.lastFrameTime && lastKey == 0) {
                setSelection(3, -1);
            }
        } else if (activeMode == 3) {
            setSelection(0, -1);
            queueState(queuedSelection, PRIORITY_INPUT);
            queuedSelection = -1;
        } else if (activeMode == 1 && pressedKeys == 65536) {
            setSelection(2, selectedIndex);
        }
        switch (stateId) {
            // Starts the image load groups and registers the images. When batch (580, 0) has
            // arrived it builds the font from image 0, frees that image and moves to the first
            // splash.
            case 0:
                if (entering) {
                    Assets.beginLoading(42);
                    Assets.queueLoad(580, 0);
                    Assets.queueLoad(580, 4);
                    Assets.queueLoad(580, 7);
                    Assets.queueLoad(580, 10);
                    Assets.queueLoad(580, 13);
                    Assets.allocateImages(15);
                    Assets.registerImage(1, 0, 5, 2);
                    Assets.registerImage(2, 0, 6, 4);
                    Assets.registerImage(3, 0, 7, 2);
                    Assets.registerImage(4, 0, 8, 2);
                    Assets.registerImage(6, 0, 10, 4);
                    Assets.registerImage(11, 0, 15, 2);
                    Assets.registerImage(13, 0, 17, 2);
                    Assets.registerImage(5, 0, 9, 2);
                    Assets.registerImage(0, 0, 4, 4);
                    Assets.registerImage(7, 0, 11, 4);
                    Assets.registerImage(8, 0, 12, 4);
                    Assets.registerImage(9, 0, 13, 4);
                    Assets.registerImage(10, 0, 14, 4);
                    Assets.registerImage(12, 0, 16, 4);
                    Assets.registerImage(14, 0, 19, 4);
                }
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (Assets.isLoaded(580, 0)) {
                    Assets.initFont(Assets.getImage(0), Bootstrap.getMainResource(), 4616, 0);
                    Assets.releaseImage(0);
                    queueState(1, (byte) 25);
                }
                break;
            // Splash states 1 to 3 each stay at least one second and until the next load batch (4,
            // 7 and 10) is complete; each frees the previous splash image on entry.
            case 1:
                if (entering) {
                    deadline = Bootstrap.lastFrameTime + 1000L;
                    contentRoot = LayoutNode.createScreen();
                    LayoutNode.createImage(contentRoot, 1);
                }
                if (Assets.isLoaded(580, 4) && deadline < Bootstrap.lastFrameTime) {
                    queueState(2, (byte) 25);
                }
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth, screenHeight);
                contentRoot.paint(g);
                break;
            case 2:
                if (entering) {
                    Assets.dropImage(1, true);
                    deadline = Bootstrap.lastFrameTime + 1000L;
                    contentRoot.release();
                    LayoutNode.createImage(contentRoot, 2);
                }
                if (Assets.isLoaded(580, 7) && deadline < Bootstrap.lastFrameTime) {
                    queueState(3, (byte) 25);
                }
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth, screenHeight);
                contentRoot.paint(g);
                break;
            case 3:
                if (entering) {
                    Assets.dropImage(2, true);
                    deadline = Bootstrap.lastFrameTime + 1000L;
                    contentRoot.release();
                    LayoutNode.createImage(contentRoot, 3);
                }
                if (Assets.isLoaded(580, 10) && deadline < Bootstrap.lastFrameTime) {
                    queueState(4, (byte) 25);
                }
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth, screenHeight);
                contentRoot.paint(g);
                break;
            // Final loading screen with a bar for batch 13. Example: 40 items pending at entry and
            // 10 left give (40 - 10) * 100 / 40 = 75 percent.
            case 4: {
                if (entering) {
                    Assets.dropImage(3, true);
                    deadline = Bootstrap.lastFrameTime + 1000L;
                    contentRoot.release();
                    LayoutNode col = LayoutNode.createOverlay(contentRoot);
                    LayoutNode.createImage(col, 4);
                    LayoutNode row = LayoutNode.createColumn(col);
                    LayoutNode.createFill(row);
                    progressBar = ViewComponent.obtainProgressBar(row);
                    LayoutNode.createFill(row);
                    initialValue = Assets.pendingCount(580, 13);
                }
                int remaining = Assets.pendingCount(580, 13);
                int pct = (initialValue - remaining) * 100 / initialValue;
                progressBar.setValueAndRefresh(pct);
                // From the second frame on, opens the save store if needed and loads the sound
                // matching the current percentage, so sounds load alongside the images.
                if (!entering) {
                    if (GameContext.store == null) {
                        GameContext.openSave(true);
                    }
                    loadSounds(pct);
                }
                // Once the batch and the one-second minimum are both done, remaining sounds are
                // loaded and the board is created. Settings and personal bests are then read from
                // the store; without a saved game the active save slot falls back to 1.
                if (Assets.isLoaded(580, 13) && deadline < Bootstrap.lastFrameTime) {
                    Assets.finishLoading();
                    loadSounds(-1);
                    GameContext.board = new GameBoard();
                    GameContext.soundEnabled = GameContext.store.getBoolean(3);
                    GameContext.loaded = GameContext.store.getBoolean(4);
                    if (GameContext.loaded) {
                        GameContext.activeSaveSlot = GameContext.store.getInt(2);
                    } else {
                        GameContext.activeSaveSlot = 1;
                    }
                    bestScore = GameContext.store.getLong(73, 73);
                    bestPropertyCount = GameContext.store.getIntSlot(75, 75);
                    bestRating = GameContext.store.getIntSlot(76, 76);
                    loadHighScores();
                    loadImages();
                    Assets.dropImage(4, true);
                    queueState(6, (byte) 25);
                }
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                contentRoot.paint(g);
                // Writes the application's version bytes into text 62 after its first byte, and
                // draws the text in a dark box right of centre. The width used for the box is
                // measured before that write.
                short infoPtr = Assets.textOffset(menuData, 0, 62);
                int infoWidth = Assets.textWidth(menuData, infoPtr);
                for (int i = 0; i < TrumpTycoon.appVersion.length; i++) {
                    menuData[infoPtr + 1 + i] = TrumpTycoon.appVersion[i];
                }
                int infoX = screenWidth - infoWidth - 5;
                int infoY = screenHeight / 2 - 30;
                g.setColor(986895);
                g.fillRect(infoX - 2, infoY, infoWidth + 4, 10);
                g.setColor(16777215);
                Assets.drawText(g, menuData, infoPtr, infoX, infoY, 0);
                break;
            }
            // Main menu. Up toggles sound (11), down opens the info submenu (7), left goes to game
            // choice (20) with a saved game or starts one (22) without, right shows scores (61),
            // and 2097152 asks to quit (10). Panel 0's icon reflects the sound setting.
            case 6:
                if (entering) {
                    buildPanels(1);
                    setOptionVisibility(0, 10, GameContext.soundEnabled ? 1 : 2, 3, true);
                    setPanelLabels(33, 41, 42, 39);
                    Assets.setSoftkeys(2, -1);
                }
                switch (pressedKeys) {
                    case 1:
                        selectOption(2, 11);
                        break;
                    case 2:
                        selectOption(3, 7);
                        break;
                    case 4:
                        if (GameContext.isLoaded()) {
                            selectOption(0, 20);
                            break;
                        }
                        selectOption(0, 22);
                        break;
                    case 8:
                        selectOption(1, 61);
                        break;
                    case 2097152:
                        queueState(10, PRIORITY_INPUT);
                        break;
                    default:
                        break;
                }
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                paintMenuBar(g, true);
                break;
            // Info submenu: left and right open pages 8 and 9. 2097152 calls reserveResource on
            // slot 2, where those pages load /info.bin, then returns to the main menu.
            case 7:
                if (entering) {
                    setOptionVisibility(8, 9, -1, -1, true);
                    setPanelLabels(38, 40, 31, 31);
                    Assets.setSoftkeys(3, -1);
                }
                switch (pressedKeys) {
                    case 4:
                        selectOption(0, 8);
                        break;
                    case 8:
                        selectOption(1, 9);
                        break;
                    case 2097152:
                        Bootstrap.reserveResource(2);
                        queueState(6, PRIORITY_INPUT);
                        break;
                    default:
                        break;
                }
                g.setColor(4342338);
                g.fillRect(0, 0, screenWidth, screenHeight);
                paintMenuBar(g, true);
                break;
            // Loads /info.bin into slot 2 and shows a scrollable view; the two pages differ only
            // in the flag passed to obtainScrollable. A held up or down key scrolls a third of the
            // screen height per frame, and arrows show the directions that still have text.
            case 8:
            case 9: {
                boolean canScrollUp = false;
                boolean canScrollDown = false;
                if (entering) {
                    Bootstrap.loadResource(2, "/info.bin");
                    contentRoot.release();
                    contentRoot.setMargins(1, 1, 0, footerHeight + 10);
                    if (stateId == 8) {
                        infoView = ViewComponent.obtainScrollable(contentRoot, 131218);
                    } else {
                        infoView = ViewComponent.obtainScrollable(contentRoot, 131072);
                    }
                    Assets.setSoftkeys(3, -1);
                }
                int scrollStep = Bootstrap.getScreenHeight() / 3;
                switch (heldKeys) {
                    case 1:
                        infoView.scrollBy(-scrollStep);
                        break;
                    case 2:
                        infoView.scrollBy(scrollStep);
                        break;
                    case 2097152:
                        queueState(7, PRIORITY_INPUT);
                        break;
                    default:
                        break;
                }
                g.setColor(4342338);
                g.fillRect(0, 0, screenWidth, screenHeight);
                contentRoot.paint(g);
                if (infoView.getScroll() > 0) {
                    canScrollUp = true;
                }
                if (infoView.getScroll() < infoView.getMaxScroll()) {
                    canScrollDown = true;
                }
                paintArrows(g, canScrollUp, canScrollDown);
                break;
            }
            // Quit confirmation: left queues state 75, which makes isActive return false; right
            // returns to the menu. contentRoot is created here when this screen comes before any
            // state that builds it.
            case 10:
                if (entering) {
                    setOptionVisibility(4, 5, -1, -1, true);
                    setPanelLabels(43, 44, 31, 31);
                    Assets.setSoftkeys(-1, -1);
                    if (contentRoot == null) {
                        contentRoot = LayoutNode.createScreen();
                    } else {
                        contentRoot.release();
                    }
                    contentRoot.setMargins(0, 0, 50, 50);
                    LayoutNode col = LayoutNode.createColumn(contentRoot);
                    LayoutNode.createTextNode(col, 87);
                    LayoutNode.createFill(col);
                    wrapText(87);
                }
                if (pressedKeys == 4) {
                    selectOption(0, 75);
                } else if (pressedKeys == 8) {
                    selectOption(1, 6);
                }
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                paintMenuBar(g, true);
                contentRoot.paint(g);
                break;
            // One-frame state: flips the sound setting, stops the last sound when muting, stores
            // the flag in slot 3 and returns to the menu. pressedKeys is cleared so the key that
            // led here has no further effect this frame.
            case 11:
                if (GameContext.soundEnabled) {
                    GameContext.soundEnabled = false;
                    SoundPlayer.disable();
                    SoundPlayer.stopLast();
                } else {
                    GameContext.soundEnabled = true;
                    SoundPlayer.enable();
                }
                GameContext.store.setBoolean(3, GameContext.soundEnabled);
                GameContext.resetSave();
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                paintMenuBar(g, true);
                pressedKeys = 0;
                queueState(6, PRIORITY_INPUT);
                break;
            // Game choice. With a saved game, left continues (23) and right asks before starting
            // over (21). Without one, panel 0 is hidden and right starts a new game (22).
            case 20:
                if (entering) {
                    int activeId = -1;
                    int pausedId = 31;
                    if (GameContext.isLoaded()) {
                        activeId = 6;
                        pausedId = 34;
                        wrapText(34);
                    }
                    setOptionVisibility(activeId, 7, -1, -1, true);
                    setPanelLabels(pausedId, 35, 31, 31);
                    Assets.setSoftkeys(1, -1);
                }
                switch (pressedKeys) {
                    case 4:
                        if (GameContext.isLoaded()) {
                            selectOption(0, 23);
                        }
                        break;
                    case 8:
                        if (GameContext.isLoaded()) {
                            selectOption(1, 21);
                            break;
                        }
                        selectOption(1, 22);
                        break;
                    case 2097152:
                        queueState(6, PRIORITY_INPUT);
                        break;
                    default:
                        break;
                }
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                paintMenuBar(g, true);
                break;
            // Asks before replacing the saved game: left starts a new game, right goes back to the
            // choice.
            case 21:
                if (entering) {
                    setOptionVisibility(4, 5, -1, -1, true);
                    setPanelLabels(36, 37, 31, 31);
                    Assets.setSoftkeys(-1, -1);
                    if (contentRoot == null) {
                        contentRoot = LayoutNode.createScreen();
                    } else {
                        contentRoot.release();
                    }
                    contentRoot.setMargins(0, 0, 55, 65);
                    LayoutNode col = LayoutNode.createColumn(contentRoot);
                    LayoutNode.createTextNode(col, 83);
                    LayoutNode.createFill(col);
                    LayoutNode.createTextNode(col, 86);
                }
                if (pressedKeys == 4) {
                    selectOption(0, 22);
                } else if (pressedKeys == 8) {
                    selectOption(1, 20);
                }
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                paintMenuBar(g, true);
                contentRoot.paint(g);
                break;
            // New game: creature and board restart, the cursor is shown and all hints count as
            // unseen.
            case 22:
                Assets.setSoftkeys(-1, -1);
                GameContext.creature.start(false);
                GameContext.board.start();
                setCursorVisible(true);
                loadHintFlags(false);
                queueState(STATE_MAIN, (byte) 25);
                break;
            // Continues the saved game; the hint switch and seen flags come from the store.
            case 23:
                Assets.setSoftkeys(-1, -1);
                GameContext.creature.start(true);
                GameContext.board.advanceStage();
                setCursorVisible(true);
                loadHintFlags(true);
                queueState(STATE_MAIN, (byte) 25);
                paintBackdrop(g);
                break;
            // Main play state. On entry the option panels are hidden, the board runs and text 67
            // gets the week of the year, cycle mod 52, so cycle 60 shows 8. A first-time hint that
            // fires takes over the frame and the rest of the state is skipped.
            case 27:
                if (entering) {
                    buildPanels(0);
                    contentRoot.release();
                    GameContext.board.enable();
                    setOptionVisibility(-1, -1, -1, -1, false);
                    setPanelLabels(31, 31, 31, 31);
                    Assets.setSoftkeys(4, 0);
                    int week = GameContext.board.getCycle() % 52;
                    short weekPtr = Assets.textOffset(menuData, 0, 67);
                    int weekLen = Assets.writeNumber(week, menuData, weekPtr);
                    menuData[weekPtr + weekLen] = 0;
                    if (tryHint(g, (byte) 1, false)) {
                        playSound(4);
                        paintBackdrop(g);
                        break;
                    }
                }
                // Phase 1 has hint 7 and other non-zero phases hint 8; the tryHint flags keep each
                // from opening a second time.
                if (GameContext.creature.getPhase() != 0) {
                    if (GameContext.creature.getPhase() == 1) {
                        if (tryHint(g, (byte) 7, false)) {
                            paintBackdrop(g);
                            break;
                        }
                    } else if (tryHint(g, (byte) 8, false)) {
                        paintBackdrop(g);
                        break;
                    }
                }
                // Arrows move the cursor. Key 32 opens the charts (58), the select keys open the
                // plot menu (30), 16384 replays the hint for the current phase, and 2097152 pauses
                // (28).
                switch (pressedKeys) {
                    case 1:
                        moveUp();
                        break;
                    case 2:
                        moveDown();
                        break;
                    case 4:
                        moveLeft();
                        break;
                    case 8:
                        moveRight();
                        break;
                    case 32:
                        queueState(58, PRIORITY_INPUT);
                        break;
                    case 512:
                    case 65536:
                    case 4194304:
                        queueState(30, PRIORITY_INPUT);
                        break;
                    case 16384:
                        if (GameContext.creature.getPhase() != 0) {
                            if (GameContext.creature.getPhase() == 1) {
                                tryHint(g, (byte) 7, true);
                                break;
                            }
                            tryHint(g, (byte) 8, true);
                            break;
                        }
                        tryHint(g, (byte) 1, true);
                        break;
                    case 2097152:
                        queueState(28, PRIORITY_INPUT);
                        break;
                    default:
                        break;
                }
                paintBackdrop(g);
                break;
            // In-game pause: the board stops, the select keys resume play, and 2097152 asks
            // whether to quit.
            case 28:
                if (entering) {
                    GameContext.board.disable();
                    setOptionVisibility(-1, -1, -1, -1, false);
                    setPanelLabels(31, 31, 31, 31);
                    Assets.setSoftkeys(Constants.TEXT_EXIT, Constants.TEXT_RESUME);
                }
                switch (pressedKeys) {
                    case 65536:
                    case 4194304:
                        queueState(STATE_MAIN, PRIORITY_INPUT);
                        break;
                    case 2097152:
                        queueState(STATE_QUIT_CONFIRM, PRIORITY_INPUT);
                        break;
                    default:
                        break;
                }
                paintBackdrop(g);
                paintDialog(g, 81);
                break;
            // Quit from play: the select keys save the game through state 70, and 2097152 goes
            // back to play. The box matches paintDialog, with text 82.
            case 29: {
                if (entering) {
                    setOptionVisibility(-1, -1, -1, -1, false);
                    setPanelLabels(31, 31, 31, 31);
                    Assets.setSoftkeys(11, 10);
                }
                switch (pressedKeys) {
                    case 65536:
                    case 4194304:
                        queueState(70, PRIORITY_INPUT);
                        break;
                    case 2097152:
                        queueState(STATE_MAIN, PRIORITY_INPUT);
                        break;
                    default:
                        break;
                }
                paintBackdrop(g);
                int dialogW = 100;
                int dialogH = 30;
                int dialogX = Bootstrap.getScreenWidth() / 2 - dialogW / 2;
                int dialogY = Bootstrap.getScreenHeight() / 2 - dialogH / 2;
                g.setColor(4342338);
                g.fillRect(dialogX, dialogY, dialogW, dialogH);
                g.setColor(200, 200, 200);
                g.drawRect(dialogX, dialogY, dialogW, dialogH);
                short quitPtr = Assets.textOffset(menuData, 0, 82);
                int quitW = Assets.textWidth(Bootstrap.getMainResource(), quitPtr);
                Assets.drawText(g, menuData, quitPtr, Bootstrap.getScreenWidth() / 2 - quitW / 2, Bootstrap.getScreenHeight() / 2 - Assets.fontHeight(Assets.currentFont()) / 2, 0);
                break;
            }
            // Plot menu for the cursor's plot. Panel 0 always opens the details (52). Panel 1
            // builds (31) on a selectable plot or upgrades (54) when canUpgrade holds, and panel 2
            // harvests (55) when isReady. Panel 3 auctions (40) a free slot or buys out (38) an
            // occupied one.
            case 30: {
                Plot e = getCurrentEntry();
                // The first-time hint depends on the plot: 2 when selectable, 4 when a tenant
                // holds a plot that is not a client, 5 when there is no tenant.
                if (entering) {
                    buildPanels(2);
                    if (board.isSelectable(e)) {
                        if (tryHint(g, (byte) 2, false)) {
                            paintBackdrop(g);
                            break;
                        }
                    } else if (e.getTenant() != null && e.getKind() != Plot.TYPE_CLIENT) {
                        if (tryHint(g, (byte) 4, false)) {
                            paintBackdrop(g);
                            break;
                        }
                    } else if (e.getTenant() == null && tryHint(g, (byte) 5, false)) {
                        paintBackdrop(g);
                        break;
                    }
                }
                int id1 = -1;
                int id2 = -1;
                int id3 = -1;
                int label1 = 31;
                int label2 = 31;
                int label3 = 31;
                if (e.getTenant() == null) {
                    if (board.canUpgrade(e)) {
                        id1 = 1;
                        label1 = 47;
                    }
                    if (board.isReady(e)) {
                        id2 = 4;
                        label2 = 51;
                    }
                    if (board.isFreeSlot(e)) {
                        id3 = 2;
                        label3 = 49;
                    }
                } else if (board.isOccupiedSlot(e) && e.getTenant() != null) {
                    id3 = 3;
                    label3 = 50;
                }
                if (board.isSelectable(e) && id1 != 1) {
                    id1 = 0;
                    label1 = 46;
                }
                if (entering) {
                    GameContext.board.disable();
                    setOptionVisibility(5, id1, id2, id3, false);
                    setPanelLabels(48, label1, label2, label3);
                    Assets.setSoftkeys(1, -1);
                }
                if (pressedKeys == 4) {
                    nextScreen = 6;
                    selectOption(0, 52);
                } else if (pressedKeys == 8 && board.isSelectable(e)) {
                    nextScreen = 0;
                    selectOption(1, 31);
                } else if (pressedKeys == 8 && board.canUpgrade(e)) {
                    nextScreen = 1;
                    selectOption(1, 54);
                } else if (pressedKeys == 1 && id2 != -1) {
                    nextScreen = 2;
                    selectOption(2, 55);
                } else if (pressedKeys == 2 && id3 != -1) {
                    if (id3 == 2) {
                        nextScreen = 4;
                        selectOption(3, 40);
                    } else {
                        nextScreen = 3;
                        selectOption(3, 38);
                    }
                } else if (pressedKeys == 2097152) {
                    queueState(STATE_MAIN, PRIORITY_INPUT);
                }
                // 16384 replays the hint that fits this plot and skips drawing for the frame.
                if (pressedKeys == 16384) {
                    if (board.isSelectable(e)) {
                        tryHint(g, (byte) 2, true);
                    } else if (e.getTenant() != null && e.getKind() != Plot.TYPE_CLIENT) {
                        tryHint(g, (byte) 4, true);
                    } else if (e.getTenant() == null) {
                        tryHint(g, (byte) 5, true);
                    }
                    break;
                }
                paintBackdrop(g);
                paintMenuBar(g, false);
                break;
            }
            // Kind choice for a new tile. pickRoll is redrawn every frame, so the value kept is
            // the one from the frame the choice is made; it lies in 0 to 2 and goes to
            // computeFrame and placeTile.
            case 31:
                pickRoll = Math.abs(Assets.random.nextInt()) % 3;
                if (entering) {
                    buildPanels(3);
                    setOptionVisibility(1, 3, 2, 0, false);
                    setPanelLabels(53, 55, 54, 52);
                    Assets.setSoftkeys(3, -1);
                }
                // Up picks kind 4, down 1, left 2 and right 3; each continues to the level choice
                // (33).
                switch (pressedKeys) {
                    case 1:
                        pickedKind = 4;
                        selectOption(2, 33);
                        break;
                    case 2:
                        pickedKind = 1;
                        selectOption(3, 33);
                        break;
                    case 4:
                        pickedKind = 2;
                        selectOption(0, 33);
                        break;
                    case 8:
                        pickedKind = 3;
                        selectOption(1, 33);
                        break;
                    case 2097152:
                        queueState(30, PRIORITY_INPUT);
                        break;
                    default:
                        break;
                }
                paintBackdrop(g);
                paintMenuBar(g, false);
                break;
            // Level choice: left picks 0, up 1 and right 2, then the build confirmation (53).
            case 33:
                if (entering) {
                    setOptionVisibility(4, 6, 5, -1, false);
                    setPanelLabels(56, 58, 57, 31);
                    Assets.setSoftkeys(3, -1);
                }
                switch (pressedKeys) {
                    case 1:
                        pickedLevel = 1;
                        selectOption(2, 53);
                        break;
                    case 4:
                        pickedLevel = 0;
                        selectOption(0, 53);
                        break;
                    case 8:
                        pickedLevel = 2;
                        selectOption(1, 53);
                        break;
                    case 2097152:
                        queueState(31, PRIORITY_INPUT);
                        break;
                    default:
                        break;
                }
                paintBackdrop(g);
                paintMenuBar(g, false);
                break;
            // Offer for a tenanted plot, opened by openPlot. On entry updateBid builds the screen
            // and the bidders. Accepting starts the live auction (37); declining, or confirming
            // without the funds, settles at once through applyBid with AI resolution.
            case 35:
                if (entering) {
                    updateBid();
                    if (noFunds) {
                        Assets.setSoftkeys(-1, 7);
                    } else {
                        Assets.setSoftkeys(11, 10);
                    }
                }
                if (pressedKeys == 4194304 || pressedKeys == 65536) {
                    if (noFunds) {
                        applyBid(true, false);
                    } else {
                        nextScreen = 4;
                        queueState(37, PRIORITY_INPUT);
                    }
                } else if (pressedKeys == 2097152 && !noFunds) {
                    applyBid(true, false);
                }
                g.setColor(4342338);
                g.fillRect(0, 0, Bootstrap.getScreenWidth(), Bootstrap.getScreenHeight());
                contentRoot.paint(g);
                break;
            // Auction result screen built by buildBidList; key 4194304 returns to play.
            case 36:
                if (entering) {
                    Assets.setSoftkeys(-1, 7);
                    buildBidList();
                }
                if (pressedKeys == 4194304) {
                    queueState(STATE_MAIN, PRIORITY_INPUT);
                }
                g.setColor(4342338);
                g.fillRect(0, 0, Bootstrap.getScreenWidth(), Bootstrap.getScreenHeight());
                contentRoot.paint(g);
                break;
            // Live auction. Every 1 to 2 seconds chooseTargetFlag lets one AI bidder raise. When
            // none can, waiting starts and the auction closes 5 seconds later unless the player
            // bids, which restarts the timing.
            case 37: {
                if (entering) {
                    // If the entry hint opens, the rest of the setup waits until the state is
                    // re-entered after the hint closes.
                    if (tryHint(g, (byte) 6, false)) {
                        paintBackdrop(g);
                        break;
                    }
                    GameContext.board.disable();
                    bidTimerStart = Bootstrap.lastFrameTime;
                    timerDelay = Math.abs(Assets.random.nextLong()) % 1000L + 1000L;
                    waiting = false;
                    prepareBidding();
                    if (plot.getTenant() == null) {
                        Assets.setSoftkeys(-1, 7);
                    } else {
                        Assets.setSoftkeys(1, 8);
                    }
                }
                // Cleared after entry, so only the re-entry that follows a forced hint keeps the
                // earlier amounts.
                skipBidInit = false;
                Tenant currentTenant = plot.getTenant();
                if (waiting) {
                    if (System.currentTimeMillis() > bidTimerStart + 5000L) {
                        if (currentTenant == null) {
                            // The closing call does not resolve AI bids, so whoever leads
                            // (leadingTenant, or null for the player) takes the plot.
                            applyBid(false, false);
                        } else {
                            applyBid(false, true);
                        }
                        waiting = false;
                    }
                } else if (System.currentTimeMillis() > bidTimerStart + timerDelay) {
                    bidTimerStart = System.currentTimeMillis();
                    timerDelay = Math.abs(Assets.random.nextLong()) % 1000L + 1000L;
                    waiting = chooseTargetFlag();
                }
                // With a tenant on the plot the player bids. Up and down change the raise, a
                // select key places it when cash allows and otherwise settles, and 2097152 settles
                // with AI resolution while budget exceeds 1000. Without a tenant the player can
                // only end the auction with 4194304.
                if (currentTenant != null) {
                    if ((pressedKeys == 1 || pressedKeys == 64) && bidAmount < 50000) {
                        bidAmount += 1000;
                        GameContext.formatInt(bidAmount, 158, 1);
                        contentRoot.invalidate();
                    } else if ((pressedKeys == 2 || pressedKeys == 4096) && bidAmount > 1000) {
                        bidAmount -= 1000;
                        GameContext.formatInt(bidAmount, 158, 1);
                        contentRoot.invalidate();
                    } else if (pressedKeys == 4194304 || pressedKeys == 512 || pressedKeys == 65536) {
                        if (GameContext.creature.canAfford(currentBid + bidAmount)) {
                            recordBid(null, bidAmount);
                            bidTimerStart = System.currentTimeMillis();
                            waiting = false;
                        } else {
                            applyBid(true, false);
                        }
                    } else if (pressedKeys == 2097152 && currentTenant != null && budget > 1000) {
                        applyBid(true, true);
                    }
                } else if (pressedKeys == 4194304) {
                    applyBid(true, false);
                }
                int previous = statusTextId;
                statusTextId = 165;
                boolean showWait = waiting;
                // The countdown text follows the time left: 2500 ms left gives 2500 / 1666 = 1, so
                // text 162, and 1000 ms left gives text 163. After time runs out the id stays at
                // 163.
                if (waiting) {
                    int remainingMs = (int) bidTimerStart + 5000 - (int) Bootstrap.lastFrameTime;
                    if (remainingMs < 5000) {
                        statusTextId = 163 - Math.max(remainingMs / 1666, 0);
                    }
                } else if (currentTenant != null && budget < 1000) {
                    statusTextId = 164;
                    Assets.setSoftkeys(-1, 7);
                    showWait = true;
                }
                if (statusTextId != previous) {
                    GameContext.copyString(165, 160);
                    contentRoot.invalidate();
                } else {
                    GameContext.copyString(statusTextId, 160);
                    contentRoot.invalidate();
                }
                statusNode.setVisible(showWait);
                // Marks that the forced hint is opening, so the return keeps the current bid
                // values.
                if (pressedKeys == 16384) {
                    tryHint(g, (byte) 6, true);
                    skipBidInit = true;
                    break;
                }
                g.setColor(4342338);
                g.fillRect(0, 0, Bootstrap.getScreenWidth(), Bootstrap.getScreenHeight());
                contentRoot.paint(g);
                break;
            }
            // Buyout offer to the plot's tenant, priced by refreshPlot at 140 to 159 percent of
            // the plot price. Confirming with the funds asks tenant.evict: success shows the
            // result (39), refusal returns to the plot menu.
            case 38:
                if (entering) {
                    refreshPlot();
                    if (noFunds) {
                        Assets.setSoftkeys(1, -1);
                    } else {
                        Assets.setSoftkeys(11, 10);
                    }
                }
                if (pressedKeys != 4194304 && pressedKeys != 65536 || noFunds) {
                    if (pressedKeys == 2097152) {
                        queueState(30, PRIORITY_INPUT);
                    }
                } else if (tenant.evict(plot, currentBid)) {
                    queueState(39, PRIORITY_INPUT);
                } else {
                    queueState(30, PRIORITY_INPUT);
                }
                g.setColor(4342338);
                g.fillRect(0, 0, Bootstrap.getScreenWidth(), Bootstrap.getScreenHeight());
                contentRoot.paint(g);
                break;
            case 39:
                if (entering) {
                    refreshPlot();
                    Assets.setSoftkeys(5, -1);
                }
                // Result of a successful buyout; either key returns to play.
                if (pressedKeys == 2097152 || pressedKeys == 65536) {
                    queueState(STATE_MAIN, PRIORITY_INPUT);
                }
                g.setColor(4342338);
                g.fillRect(0, 0, Bootstrap.getScreenWidth(), Bootstrap.getScreenHeight());
                contentRoot.paint(g);
                break;
            // Auction of the player's own plot. Up and down move the reserve by 10000, the up step
            // only while it is under 200000000 and the down step only while it is over 10000.
            // Confirming starts bidding from the reserve: two or more bidders open the live
            // auction, otherwise applyBid runs without AI resolution while nobody leads.
            case 40:
                if (entering) {
                    buildAuctionSetup();
                    Assets.setSoftkeys(1, 7);
                }
                if (pressedKeys == 4194304 || pressedKeys == 65536) {
                    currentBid = reserve;
                    generateBidders(plot);
                    if (candidateCount > 1) {
                        queueState(37, PRIORITY_INPUT);
                    } else {
                        applyBid(false, true);
                    }
                } else if (pressedKeys == 2097152) {
                    queueState(STATE_MAIN, PRIORITY_INPUT);
                } else if (pressedKeys == 1) {
                    if (reserve < 200000000) {
                        reserve += 10000;
                    }
                    GameContext.formatInt(reserve, 151, 1);
                } else if (pressedKeys == 2) {
                    if (reserve > 10000) {
                        reserve -= 10000;
                    }
                    GameContext.formatInt(reserve, 151, 1);
                }
                g.setColor(4342338);
                g.fillRect(0, 0, Bootstrap.getScreenWidth(), Bootstrap.getScreenHeight());
                contentRoot.paint(g);
                break;
            // Start of a round summary. updateStats measures the deltas against the old baselines
            // before they are replaced, so state 51 judges the round that just ended; the new
            // baselines apply to the next one.
            case 50:
                if (entering) {
                    if (tryHint(g, (byte) 11, false)) {
                        paintBackdrop(g);
                        break;
                    }
                    GameContext.board.disable();
                    setOptionVisibility(-1, -1, -1, -1, false);
                    setPanelLabels(31, 31, 31, 31);
                    Assets.setSoftkeys(-1, 7);
                    updateStats();
                    startPropertyCount = propertyCount;
                    startNetWorthThousands = netWorthThousands;
                    buildStatsPanel(109);
                }
                if (pressedKeys == 4194304 || pressedKeys == 65536) {
                    queueState(51, PRIORITY_INPUT);
                } else if (pressedKeys == 16384) {
                    tryHint(g, (byte) 11, true);
                    break;
                }
                paintBackdrop(g);
                paintBottomBar(g, false);
                contentRoot.paint(g);
                break;
            // After the verdict, a stage of 100 or more sets queued mode 3 and a stage of 0 sets
            // queued mode 2, both leading to state 73. Other stages save and resume play through
            // 77. Image 15, loaded for the trend panel, is dropped.
            case 51:
                if (entering) {
                    setOptionVisibility(-1, -1, -1, -1, false);
                    setPanelLabels(31, 31, 31, 31);
                    Assets.setSoftkeys(-1, 7);
                    buildTrendPanel();
                }
                if (pressedKeys == 4194304 || pressedKeys == 65536) {
                    if (GameContext.creature.stage >= 100) {
                        GameContext.creature.setQueuedMode((byte) 3);
                        queueState(73, PRIORITY_INPUT);
                    } else if (GameContext.creature.stage == 0) {
                        GameContext.creature.setQueuedMode((byte) 2);
                        queueState(73, PRIORITY_INPUT);
                    } else {
                        queueState(77, PRIORITY_INPUT);
                    }
                    Assets.dropImage(15, false);
                }
                paintBackdrop(g);
                paintBottomBar(g, false);
                contentRoot.paint(g);
                break;
            // Plot details screen; 16384 replays hint 3 and 2097152 returns to the plot menu.
            case 52:
                if (entering) {
                    if (tryHint(g, (byte) 3, false)) {
                        paintBackdrop(g);
                        break;
                    }
                    GameContext.board.disable();
                    Assets.setSoftkeys(3, -1);
                    setPlotDetails(getCurrentEntry());
                }
                switch (pressedKeys) {
                    case 16384:
                        tryHint(g, (byte) 3, true);
                        break;
                    case 2097152:
                        queueState(30, PRIORITY_INPUT);
                        break;
                    default:
                        break;
                }
                g.setColor(4342338);
                g.fillRect(0, 0, Bootstrap.getScreenWidth(), Bootstrap.getScreenHeight());
                contentRoot.paint(g);
                break;
            // Build confirmation: with the funds, a select key places the chosen tile and returns
            // to play; 2097152 goes back to the level choice.
            case 53:
                if (entering) {
                    buildTileChoice();
                    if (noFunds) {
                        Assets.setSoftkeys(3, -1);
                    } else {
                        Assets.setSoftkeys(11, 10);
                    }
                }
                switch (pressedKeys) {
                    case 65536:
                    case 4194304:
                        if (!noFunds) {
                            board.placeTile(getCurrentEntry(), pickedKind, pickRoll, pickedLevel);
                            queueState(STATE_MAIN, PRIORITY_INPUT);
                        }
                        break;
                    case 2097152:
                        queueState(33, PRIORITY_INPUT);
                        break;
                    default:
                        break;
                }
                g.setColor(4342338);
                g.fillRect(0, 0, Bootstrap.getScreenWidth(), Bootstrap.getScreenHeight());
                contentRoot.paint(g);
                break;
            // Upgrade confirmation: a select key upgrades the plot when noFunds is clear; 2097152
            // cancels to play.
            case 54:
                if (entering) {
                    buildUpgradeChoice();
                    if (noFunds) {
                        Assets.setSoftkeys(3, -1);
                    } else {
                        Assets.setSoftkeys(11, 10);
                    }
                }
                switch (pressedKeys) {
                    case 65536:
                    case 4194304:
                        if (!noFunds) {
                            board.upgrade(getCurrentEntry());
                            queueState(STATE_MAIN, PRIORITY_INPUT);
                        }
                        break;
                    case 2097152:
                        queueState(STATE_MAIN, PRIORITY_INPUT);
                        break;
                    default:
                        break;
                }
                g.setColor(4342338);
                g.fillRect(0, 0, Bootstrap.getScreenWidth(), Bootstrap.getScreenHeight());
                contentRoot.paint(g);
                break;
            // Harvest confirmation: with the funds the plot is harvested; 2097152 cancels to play.
            case 55:
                if (entering) {
                    buildHarvestChoice();
                    if (noFunds) {
                        Assets.setSoftkeys(3, -1);
                    } else {
                        Assets.setSoftkeys(11, 10);
                    }
                }
                switch (pressedKeys) {
                    case 65536:
                    case 4194304:
                        if (!noFunds) {
                            getCurrentEntry().harvest();
                            queueState(STATE_MAIN, PRIORITY_INPUT);
                        }
                        break;
                    case 2097152:
                        queueState(STATE_MAIN, PRIORITY_INPUT);
                        break;
                    default:
                        break;
                }
                g.setColor(4342338);
                g.fillRect(0, 0, Bootstrap.getScreenWidth(), Bootstrap.getScreenHeight());
                contentRoot.paint(g);
                break;
            // Round summary; the select keys switch to the chart screen and 2097152 returns to
            // play.
            case 57:
                if (entering) {
                    if (tryHint(g, (byte) 9, false)) {
                        paintBackdrop(g);
                        break;
                    }
                    GameContext.board.disable();
                    Assets.setSoftkeys(5, 6);
                    openSummary();
                }
                switch (pressedKeys) {
                    case 16384:
                        tryHint(g, (byte) 9, true);
                        break;
                    case 65536:
                    case 4194304:
                        queueState(58, PRIORITY_INPUT);
                        break;
                    case 2097152:
                        queueState(STATE_MAIN, PRIORITY_INPUT);
                        break;
                    default:
                        break;
                }
                g.setColor(4342338);
                g.fillRect(0, 0, Bootstrap.getScreenWidth(), Bootstrap.getScreenHeight());
                contentRoot.paint(g);
                break;
            // Chart screen; the select keys switch to the summary and 2097152 returns to play.
            case 58:
                if (entering) {
                    if (tryHint(g, (byte) 10, false)) {
                        paintBackdrop(g);
                        break;
                    }
                    GameContext.board.disable();
                    Assets.setSoftkeys(5, 6);
                    buildScorePanel();
                }
                switch (pressedKeys) {
                    case 16384:
                        tryHint(g, (byte) 10, true);
                        break;
                    case 65536:
                    case 4194304:
                        queueState(57, PRIORITY_INPUT);
                        break;
                    case 2097152:
                        queueState(STATE_MAIN, PRIORITY_INPUT);
                        break;
                    default:
                        break;
                }
                g.setColor(4342338);
                g.fillRect(0, 0, Bootstrap.getScreenWidth(), Bootstrap.getScreenHeight());
                paintChart(g);
                contentRoot.paint(g);
                break;
            // Hint overlay. Up and down page by the body height less 10 pixels of overlap, clamped
            // to 0..maxScroll; with a body height of 131 a page is 121 pixels. Hint 1 asks about
            // hints: the select keys keep them on and 2097152 turns them off. Other hints close
            // only with 2097152.
            case 60:
                if (entering) {
                    loadHintText();
                    buildHintPanel();
                    paintHintOverlay(g, true);
                } else {
                    paintHintOverlay(g, false);
                }
                switch (pressedKeys) {
                    case 1:
                        scrollPos -= bodyHeight - 10;
                        if (scrollPos < 0) {
                            scrollPos = 0;
                        }
                        paintHintOverlay(g, true);
                        break;
                    case 2:
                        scrollPos += bodyHeight - 10;
                        if (scrollPos > maxScroll) {
                            scrollPos = maxScroll;
                        }
                        paintHintOverlay(g, true);
                        break;
                    case 65536:
                    case 4194304:
                        if (hintId == 1) {
                            hintsEnabled = true;
                            closeHint();
                        }
                        break;
                    case 2097152:
                        if (hintId == 1) {
                            hintsEnabled = false;
                        }
                        closeHint();
                        break;
                    default:
                        break;
                }
                break;
            // Score screen. Tab 0 shows the local bests and tabs 1 to 3 the online tables; any tab
            // or page change re-enters state 61 so the entry block rebuilds the table. Without
            // network, tab switching and submission are disabled and the side arrows are not
            // drawn.
            case 61: {
                if (entering) {
                    if (TrumpTycoon.networkEnabled) {
                        Assets.setSoftkeys(3, 14);
                    } else {
                        Assets.setSoftkeys(3, -1);
                    }
                    if (scoreTab == 0) {
                        buildLocalScores();
                    } else {
                        buildOnlineScores(scoreTab - 1);
                    }
                }
                switch (pressedKeys) {
                    case 1: {
                        int prev = pageIndex;
                        // Moves the page selection within 0..pageCount-1; a change re-enters state
                        // 61 so the table is rebuilt.
                        pageIndex = Math.max(0, pageIndex - 1);
                        if (pageIndex != prev) {
                            queueState(61, PRIORITY_INPUT);
                        }
                        break;
                    }
                    case 2: {
                        int prev = pageIndex;
                        pageIndex = Math.min(pageCount - 1, pageIndex + 1);
                        if (pageIndex != prev) {
                            queueState(61, PRIORITY_INPUT);
                        }
                        break;
                    }
                    case 4:
                    case 8:
                        if (TrumpTycoon.networkEnabled) {
                            if (pressedKeys == 8) {
                                // Tabs wrap around, so right from tab 3 gives tab 0.
                                scoreTab = (scoreTab + 1) % 4;
                            } else {
                                scoreTab = Assets.wrap(scoreTab - 1, 4);
                            }
                            queueState(61, PRIORITY_INPUT);
                        }
                        break;
                    case 65536:
                    case 4194304:
                        if (TrumpTycoon.networkEnabled) {
                            queueState(63, PRIORITY_INPUT);
                        }
                        break;
                    case 2097152:
                        queueState(6, PRIORITY_INPUT);
                        newRecord = false;
                        break;
                    default:
                        break;
                }
                g.setColor(4342338);
                g.fillRect(0, 0, screenWidth, screenHeight);
                contentRoot.paint(g);
                if (scoreTab != 0 && pageCount > 1) {
                    boolean canScrollUp = false;
                    boolean canScrollDown = false;
                    if (pageIndex > 0) {
                        canScrollUp = true;
                    }
                    if (pageIndex < pageCount - 1) {
                        canScrollDown = true;
                    }
                    paintArrows(g, canScrollUp, canScrollDown);
                }
                int midY = screenHeight >> 1;
                int topY = midY;
                int rightX = screenWidth - 3;
                int bottomY = midY;
                g.setColor(16563712);
                if (TrumpTycoon.networkEnabled) {
                    g.drawLine(3, topY, 8, topY - 4);
                    g.drawLine(3, topY, 8, topY + 4);
                    g.drawLine(8, topY - 4, 8, topY + 4);
                    g.drawLine(rightX, bottomY, rightX - 5, bottomY - 4);
                    g.drawLine(rightX, bottomY, rightX - 5, bottomY + 4);
                    g.drawLine(rightX - 5, bottomY - 4, rightX - 5, bottomY + 4);
                }
                break;
            }
            // Submission prompts: 62 follows a new record and 63 comes from the score screen.
            // Without network the state returns straight to 61.
            case 62:
            case 63:
                if (TrumpTycoon.networkEnabled) {
                    if (entering) {
                        Assets.setSoftkeys(11, 10);
                        contentRoot.release();
                        LayoutNode parent = LayoutNode.createColumn(contentRoot);
                        if (stateId == 62) {
                            LayoutNode.createTextNode(parent, 217);
                            LayoutNode.createTextNode(parent, 218);
                            wrapText(217);
                        } else {
                            LayoutNode.createTextNode(parent, 219);
                            LayoutNode.createTextNode(parent, 220);
                        }
                    }
                    if (pressedKeys == 2097152) {
                        queueState(61, PRIORITY_INPUT);
                    } else if (pressedKeys == 4194304 || pressedKeys == 65536) {
                        short namePtr = Assets.textOffset(menuData, 0, 233);
                        // A stored name skips entry of a new one and goes straight to submission; the record
                        // is created as four zero bytes, an empty name.
                        if (GameContext.store.readBytesSlotAt(72, 72, menuData, namePtr) == 0 || menuData[namePtr] == 0) {
                            queueState(64, PRIORITY_INPUT);
                        } else {
                            queueState(90, PRIORITY_INPUT);
                        }
                    }
                    g.setColor(4342338);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    contentRoot.paint(g);
                    break;
                }
                entering = true;
                queueState(61, PRIORITY_INPUT);
                break;
            // Name entry. The right softkey and status text 222 appear once the name has a
            // character, and text 20 returns when it is empty again. With a name, a select key
            // stores 10 bytes of text 233 in store record 72 and starts the upload (90). Any other
            // key goes to the text input.
            case 64: {
                if (entering) {
                    contentRoot.release();
                    LayoutNode parent = LayoutNode.createColumn(contentRoot);
                    LayoutNode.createTextNode(parent, 221);
                    nameInput = ViewComponent.obtainTextInput(parent);
                    statusLabel = LayoutNode.createTextNode(parent, 20);
                }
                int nameLength = 0;
                if (nameInput != null) {
                    nameLength = nameInput.getTextLength();
                }
                if (nameLength == 0 && (entering || Assets.getRightSoftkey() != -1)) {
                    Assets.setSoftkeys(-1, -1);
                    statusLabel.setTextResource(20);
                    contentRoot.invalidate();
                }
                if (nameLength != 0 && (entering || Assets.getRightSoftkey() == -1)) {
                    Assets.setSoftkeys(-1, 7);
                    statusLabel.setTextResource(222);
                    contentRoot.invalidate();
                }
                if (pressedKeys != 4194304 && pressedKeys != 65536 || nameLength <= 0) {
                    nameInput.handleKey(pressedKeys);
                } else {
                    short namePtr = Assets.textOffset(menuData, 0, 233);
                    GameContext.store.writeBytesRangeSlot(72, 72, menuData, namePtr, 10);
                    queueState(90, PRIORITY_INPUT);
                }
                g.setColor(4342338);
                g.fillRect(0, 0, screenWidth, screenHeight);
                contentRoot.paint(g);
                break;
            }
            // Shown when an upload step fails; 2097152 returns to the score screen.
            case 67:
                if (entering) {
                    Assets.setSoftkeys(3, -1);
                    contentRoot.release();
                    LayoutNode.createTextNode(LayoutNode.createColumn(contentRoot), 226);
                }
                if (pressedKeys == 2097152) {
                    queueState(61, PRIORITY_INPUT);
                }
                g.setColor(4342338);
                g.fillRect(0, 0, screenWidth, screenHeight);
                contentRoot.paint(g);
                break;
            // Saving starts at step 0 and moves on at priority 1, which beats any other request
            // this frame. State 70 saves before leaving to the menu (71), and 77 saves before
            // resuming play (78).
            case 70:
            case 77:
                GameContext.board.saveStep = 0;
                Assets.setSoftkeys(-1, -1);
                if (stateId == 70) {
                    queueState(71, (byte) 1);
                } else {
                    queueState(78, (byte) 1);
                }
                buildWaitPanel(g);
                g.setColor(4342338);
                g.fillRect(0, 0, Bootstrap.getScreenWidth(), Bootstrap.getScreenHeight());
                contentRoot.paint(g);
                break;
            // Saves one chunk per frame after the first; progress is saveStep * 100 /
            // saveStepCount, so step 3 of 12 shows 25, and it is set to 100 when done or out of
            // range. When done, 71 continues to 72 and 78 returns to play.
            case 71:
            case 78: {
                boolean done = false;
                if (entering) {
                    Assets.setSoftkeys(-1, -1);
                    buildWaitPanel(g);
                } else {
                    done = GameContext.board.saveChunk();
                    if (done) {
                        if (stateId == 71) {
                            queueState(72, (byte) 1);
                        } else {
                            queueState(STATE_MAIN, (byte) 1);
                        }
                    }
                }
                int pct = GameContext.board.saveStep * 100 / GameContext.board.saveStepCount;
                if (done || pct < 0 || pct > 100) {
                    pct = 100;
                }
                progressBar.setValueAndRefresh(pct);
                g.setColor(4342338);
                g.fillRect(0, 0, Bootstrap.getScreenWidth(), Bootstrap.getScreenHeight());
                contentRoot.paint(g);
                break;
            }
            // Resets the creature and the save; a new record leads to the submission prompt (62),
            // otherwise to the main menu.
            case 72:
                Assets.setSoftkeys(-1, -1);
                GameContext.creature.reset();
                if (newRecord) {
                    GameContext.resetSave();
                    queueState(62, (byte) 1);
                } else {
                    GameContext.resetSave();
                    queueState(6, (byte) 1);
                }
                g.setColor(4342338);
                g.fillRect(0, 0, Bootstrap.getScreenWidth(), Bootstrap.getScreenHeight());
                break;
            // End of the game: shows the settlement screen, then saves a chunk per frame. When the
            // save is done the loaded flag is cleared and state 74 waits for a key.
            case 73:
                if (entering) {
                    GameContext.board.disable();
                    Assets.setSoftkeys(-1, -1);
                    buildSettleNodes();
                } else if (GameContext.board.saveChunk()) {
                    GameContext.loaded = false;
                    queueState(74, (byte) 1);
                }
                g.setColor(4342338);
                g.fillRect(0, 0, Bootstrap.getScreenWidth(), Bootstrap.getScreenHeight());
                contentRoot.paint(g);
                break;
            // A select key sets the stage back to 0, drops image 15 and goes to 72.
            case 74:
                if (entering) {
                    Assets.setSoftkeys(-1, 7);
                }
                if (pressedKeys == 4194304 || pressedKeys == 65536) {
                    GameContext.creature.stage = 0;
                    Assets.dropImage(15, false);
                    queueState(72, (byte) 1);
                }
                g.setColor(4342338);
                g.fillRect(0, 0, Bootstrap.getScreenWidth(), Bootstrap.getScreenHeight());
                contentRoot.paint(g);
                break;
            case 76:
                break;
            // Dialog 85. The select keys leave: 79 goes to the menu through 72, and 80 goes back
            // to play. 2097152 runs the save again (71 or 78).
            case 79:
            case 80:
                if (entering) {
                    Assets.setSoftkeys(3, 7);
                }
                switch (pressedKeys) {
                    case 65536:
                    case 4194304:
                        if (stateId == 79) {
                            queueState(72, (byte) 1);
                            break;
                        }
                        queueState(STATE_MAIN, (byte) 1);
                        break;
                    case 2097152:
                        if (stateId == 79) {
                            queueState(71, PRIORITY_INPUT);
                            break;
                        }
                        queueState(78, PRIORITY_INPUT);
                        break;
                    default:
                        break;
                }
                g.setColor(4342338);
                g.fillRect(0, 0, Bootstrap.getScreenWidth(), Bootstrap.getScreenHeight());
                paintDialog(g, 85);
                break;
            // Uploads one table per state, tables 1 to 3 for states 90 to 92. If the connection
            // opens, the reply is read in states 93 to 95; otherwise the error screen is queued at
            // priority 10.
            case 90:
            case 91:
            case 92: {
                int table = stateId - 90;
                if (entering) {
                    Assets.setSoftkeys(-1, -1);
                    contentRoot.release();
                    LayoutNode root = LayoutNode.createColumn(contentRoot);
                    LayoutNode.createTextNode(root, 223);
                    LayoutNode.createTextNode(root, 224);
                    LayoutNode.createIconNode(root, Assets.textId(0, 225) + 2 - table);
                }
                boolean opened = openScoreConnection(table + 1);
                queuedState = -1;
                if (opened) {
                    queueState(93 + table, (byte) 25);
                } else {
                    queueState(67, (byte) 10);
                }
                g.setColor(4342338);
                g.fillRect(0, 0, screenWidth, screenHeight);
                contentRoot.paint(g);
                break;
            }
            // Reads the reply for the same table; -1 means it was read completely and 0 that
            // reading failed.
            case 93:
            case 94:
            case 95: {
                int table = stateId - 93;
                switch (readScoreResponse(table + 1)) {
                    case -1:
                        queuedState = -1;
                        queueState(96 + table, (byte) 25);
                        break;
                    case 0:
                        queuedState = -1;
                        queueState(67, (byte) 25);
                        break;
                    default:
                        break;
                }
                g.setColor(4342338);
                g.fillRect(0, 0, screenWidth, screenHeight);
                contentRoot.paint(g);
                break;
            }
            // Parses the reply. After tables 1 and 2 the next upload starts; after table 3 the
            // tables are saved to the store and the score screen is shown. A failed parse shows
            // the error screen.
            case 96:
            case 97:
            case 98: {
                int table = stateId - 96;
                if (parseHighScore(table + 1)) {
                    if (table < 2) {
                        queueState(90 + table + 1, (byte) 25);
                    } else {
                        saveHighScores();
                        queueState(61, (byte) 25);
                    }
                } else {
                    queueState(67, (byte) 25);
                }
                g.setColor(4342338);
                g.fillRect(0, 0, screenWidth, screenHeight);
                contentRoot.paint(g);
                break;
            }
            default:
                break;
        }
        // Clears the key here so each press is handled in one frame only.
        pressedKeys = 0;
    }

    /**
     * Draws a softkey label in the footer image at the bottom left (anchor 1) or bottom right
     * (anchor 2), with the text centred in the image; other anchors draw nothing. While the
     * application's ready flag is false the sides swap. slot is a byte offset into menuData.
     */
    public void paintAt(Graphics g, int anchor, int slot) {
        if (!TrumpTycoon.ready) {
            anchor = 3 - anchor;
        }
        int iconWidth = footerImage.getWidth();
        int barHeight = footerHeight;
        int rowY = Bootstrap.getScreenHeight() - barHeight;
        Assets.currentFont();
        switch (anchor) {
            case 1: {
                int x = 5;
                g.drawImage(footerImage, x, rowY, Graphics.LEFT | Graphics.TOP);
                int textX1 = x + (iconWidth - Assets.textWidth(menuData, slot)) / 2;
                int textY1 = rowY + (1 + (barHeight - Assets.fontHeight(0)) / 2);
                Assets.drawText(g, menuData, slot, textX1, textY1, 0);
                break;
            }
            case 2: {
                int x2 = Bootstrap.getScreenWidth() - 5 - iconWidth;
                g.drawImage(footerImage, x2, rowY, Graphics.LEFT | Graphics.TOP);
                int textX2 = x2 + (iconWidth - Assets.textWidth(menuData, slot)) / 2;
                int textY2 = rowY + (1 + (barHeight - Assets.fontHeight(0)) / 2);
                Assets.drawText(g, menuData, slot, textX2, textY2, 0);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Stores the label text ids for the four panels where applySelection reads them; ids must fit
     * in a byte.
     */
    private void setPanelLabels(int idA, int idB, int idC, int idD) {
        menuData[30] = (byte) idA;
        menuData[31] = (byte) idB;
        menuData[32] = (byte) idC;
        menuData[33] = (byte) idD;
    }

    /**
     * Shows or hides each of the four panels in order: -1 hides it, any other value shows it with
     * that animation id. Margins are reset and the layout is invalidated so the change is redrawn.
     */
    private void setOptionVisibility(int idA, int idB, int idC, int idD, boolean clear) {
        menuRoot.setMargins(0, 0, 0, 0);
        menuRoot.invalidate();
        panels[0].setVisible(idA != -1);
        if (idA != -1) {
            panels[0].setAnimation(idA);
        }
        panels[1].setVisible(idB != -1);
        if (idB != -1) {
            panels[1].setAnimation(idB);
        }
        panels[2].setVisible(idC != -1);
        if (idC != -1) {
            panels[2].setAnimation(idC);
        }
        panels[3].setVisible(idD != -1);
        if (idD != -1) {
            panels[3].setAnimation(idD);
        }
    }

    /**
     * The first press of a direction highlights that panel and remembers its target. The same
     * direction again confirms it, and another direction moves the highlight and the target. In
     * modes 2 and 3 the call is ignored, so a choice already confirmed cannot change.
     */
    private void selectOption(int index, int targetState) {
        if (activeMode == 0) {
            setSelection(1, index);
            queuedSelection = targetState;
        } else if (activeMode == 1) {
            if (selectedIndex == index) {
                setSelection(2, index);
            } else {
                setSelection(1, index);
                queuedSelection = targetState;
            }
        }
    }

    /**
     * Applies the pending request at the start of a frame. It removes the previous panel's check
     * or highlight, then shows the new one with its label. Entering mode 2 starts the 200 ms delay
     * that paint waits for before queuing the target state.
     */
    private void applySelection(Graphics g) {
        if (pendingMode == -1) {
            return;
        }
        boolean isPending = pendingMode == 2;
        boolean isConfirm = pendingMode == 1;
        boolean wasPending = activeMode == 2;
        boolean wasConfirm = activeMode == 1;
        if (wasPending) {
            labelNode.setTextResource(31);
            panels[selectedIndex].setChecked(false);
            menuRoot.invalidate();
        } else if (wasConfirm) {
            labelNode.setTextResource(31);
            menuRoot.invalidate();
            panels[selectedIndex].setHighlighted(false);
        }
        activeMode = pendingMode;
        selectedIndex = pendingIndex;
        pendingMode = -1;
        pendingIndex = -1;
        if (activeMode == 2) {
            selectDeadline = Bootstrap.lastFrameTime + 200L;
        }
        if (isPending) {
            // The label comes from the per-state text ids written into menuData[30..33] by
            // setPanelLabels, indexed by panel.
            labelNode.setTextResource(menuData[30 + selectedIndex]);
            panels[selectedIndex].setChecked(true);
            menuRoot.invalidate();
        } else if (isConfirm) {
            labelNode.setTextResource(menuData[30 + selectedIndex]);
            menuRoot.invalidate();
            panels[selectedIndex].setHighlighted(true);
        }
    }

    /**
     * Only the first request per frame is kept; later calls are ignored until applySelection
     * consumes it.
     */
    private void setSelection(int mode, int index) {
        if (pendingMode == -1) {
            pendingMode = mode;
            pendingIndex = index;
        }
    }

    /**
     * Draws the event strip under the header with the scrolling text clipped to it, 5 pixels in
     * from each side; nothing is drawn in phase 0. The clip is restored to the full screen
     * afterwards.
     */
    public void paintTicker(Graphics g) {
        if (GameContext.creature.getPhase() == 0) {
            return;
        }
        int stripHeight = Assets.fontHeight(Assets.currentFont()) + 4;
        int stripY = headerHeight;
        g.drawImage(stripImage, 0, stripY, Graphics.LEFT | Graphics.TOP);
        Assets.setClip(g, 5, stripY + 1, Bootstrap.getScreenWidth() - 10, stripHeight - 2);
        Assets.drawText(g, Bootstrap.getMainResource(), textPtr, tickerX, stripY + 4, Graphics.LEFT | Graphics.TOP);
        Assets.setClip(g, 0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws cash, the number in text 67 and the day number in fixed columns over the header image.
     * Negative cash is set to 0 in the creature itself, not only on screen.
     */
    private void paintHeader(Graphics g) {
        g.drawImage(headerImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        short balancePtr = Assets.textOffset(menuData, 0, 66);
        long balance = GameContext.creature.getScore();
        if (balance < 0L) {
            GameContext.creature.setScore(0L);
            balance = 0L;
        }
        boolean isLarge = false;
        int displayBalance;
        // Above 999999999 the balance is shown in thousands with suffix text 69 at x 12, so
        // 1234567890 shows as 1234567.
        if (balance > 999999999L) {
            displayBalance = (int) (balance / 1000L);
            isLarge = true;
        } else {
            displayBalance = (int) balance;
        }
        GameContext.formatInt(displayBalance, 66, 0);
        int balWidth = Assets.textWidth(menuData, balancePtr);
        short stagePtr = Assets.textOffset(menuData, 0, 67);
        // Text 67 is rewritten from board.getPhase only when the week has changed, so it otherwise
        // keeps the value state 27 wrote.
        if (GameContext.board.hasWeekChanged()) {
            int stageLen = Assets.writeNumber(GameContext.board.getPhase(), menuData, stagePtr);
            menuData[stagePtr + stageLen] = 0;
        }
        int stageWidth = Assets.textWidth(menuData, stagePtr);
        short clockPtr = Assets.textOffset(menuData, 0, 68);
        int weekday;
        // Reduces the step index modulo 7 and shows it as day 1 to 7; step 9 shows 3.
        for (weekday = GameContext.board.getStepIndex(); weekday >= 7; weekday -= 7) {}
        int clockLen = Assets.writeNumber(weekday + 1, menuData, clockPtr);
        menuData[clockPtr + clockLen] = 0;
        int clockWidth = Assets.textWidth(menuData, clockPtr);
        // The balance is right-aligned at x 72; the other two numbers are centred in 17-pixel
        // columns starting at x 106 and x 150.
        int balanceX = 72 - balWidth;
        if (isLarge) {
            balanceX = 12;
            short suffixPtr = Assets.textOffset(menuData, 0, 69);
            Assets.drawText(g, menuData, suffixPtr, balanceX + balWidth + 2, 3, 0);
        }
        Assets.drawText(g, menuData, balancePtr, balanceX, 3, 0);
        int stageLabelX = 106 + (17 - stageWidth) / 2;
        Assets.drawText(g, menuData, stagePtr, stageLabelX, 3, 0);
        int clockX = 150 + (17 - clockWidth) / 2;
        Assets.drawText(g, menuData, clockPtr, clockX, 3, 0);
        Assets.drawText(g, menuData, clockPtr, clockX, 3, 0);
    }

    /**
     * Paints the play view behind most in-game states: the background and world are clipped under
     * the header, then the board, the header and, in the main state only, the ticker. A pending
     * hint adds dialog 84 once.
     */
    private void paintBackdrop(Graphics g) {
        Assets.setClip(g, 0, headerHeight, screenWidth, contentHeight);
        g.setColor(3041794);
        g.fillRect(0, headerHeight, screenWidth, contentHeight);
        GameContext.world.paint(g);
        Assets.setClip(g, 0, 0, screenWidth, screenHeight);
        GameContext.board.paint(g);
        paintHeader(g);
        if (stateId == STATE_MAIN) {
            paintTicker(g);
        }
        if (pendingHint) {
            paintDialog(g, 84);
            pendingHint = false;
        }
    }

    /**
     * Fills a band centred vertically that leaves three header heights free, or two on screens
     * under 120 pixels, and edges it with two lines on each side. Example: height 208 with a
     * 20-pixel header gives a 148-pixel band from y 30.
     */
    private void paintBottomBar(Graphics g, boolean withFrame) {
        int squish = 3;
        if (screenHeight < 120) {
            squish = 2;
        }
        int panelHeight = screenHeight - squish * headerHeight;
        int panelY = (screenHeight - panelHeight) / 2;
        g.setColor(4342338);
        g.fillRect(0, panelY, screenWidth, panelHeight);
        g.setColor(16563712);
        g.drawLine(0, panelY, screenWidth, panelY);
        g.setColor(14474460);
        g.drawLine(0, panelY + 1, screenWidth, panelY + 1);
        g.setColor(2171169);
        g.drawLine(0, panelY + panelHeight - 1, screenWidth, panelY + panelHeight - 1);
        g.setColor(16563712);
        g.drawLine(0, panelY + panelHeight, screenWidth, panelY + panelHeight);
    }

    private void paintMenuBar(Graphics g, boolean withFrame) {
        paintBottomBar(g, withFrame);
        menuRoot.paint(g);
    }

    /**
     * Draws a fixed 100 by 30 box at the screen centre with the message centred in it.
     */
    private void paintDialog(Graphics g, int messageId) {
        int textW = 100;
        int textH = 30;
        int textX = Bootstrap.getScreenWidth() / 2 - textW / 2;
        int textY = Bootstrap.getScreenHeight() / 2 - textH / 2;
        g.setColor(4342338);
        g.fillRect(textX, textY, textW, textH);
        g.setColor(200, 200, 200);
        g.drawRect(textX, textY, textW, textH);
        short msgPtr = Assets.textOffset(menuData, 0, messageId);
        int msgW = Assets.textWidth(Bootstrap.getMainResource(), msgPtr);
        Assets.drawText(g, menuData, msgPtr, Bootstrap.getScreenWidth() / 2 - msgW / 2, Bootstrap.getScreenHeight() / 2 - Assets.fontHeight(Assets.currentFont()) / 2, 0);
    }

    /**
     * Layout for the save screens: text 27 and a new progress bar spaced by fills; the bar
     * replaces progressBar, which states 71 and 78 update.
     */
    private void buildWaitPanel(Graphics g) {
        contentRoot.release();
        LayoutNode root = LayoutNode.createColumn(contentRoot);
        LayoutNode.createFill(root);
        LayoutNode.createTextNode(root, 27);
        LayoutNode.createFill(root);
        progressBar = ViewComponent.obtainProgressBar(root);
        progressBar.setMargins(0, 0, 3, 0);
        LayoutNode.createFill(root);
    }

    /**
     * Four rows, each a coloured swatch, a label and a creature value as a percentage. The colours
     * match paintChart's lines, and the rows show series 1, 2, 3 and 0 in that order.
     */
    public void buildScorePanel() {
        contentRoot.release();
        contentRoot.setMargins(0, 0, headerHeight, footerHeight);
        LayoutNode root = LayoutNode.createColumn(contentRoot);
        ViewComponent.obtainBordered(root, 187, (byte) 4);
        LayoutNode row1 = LayoutNode.createRow(root);
        LayoutNode swatch1 = LayoutNode.createColumn(row1);
        ViewComponent.obtainSwatch(swatch1, 25855);
        swatch1.setMargins(14, 0, 0, 0);
        LayoutNode.createTextNode(row1, 190);
        LayoutNode.createFill(row1);
        LayoutNode.createTextNode(row1, 191);
        GameContext.formatPercent(191, GameContext.creature.getValue(1), true);
        LayoutNode row2 = LayoutNode.createRow(root);
        LayoutNode swatch2 = LayoutNode.createColumn(row2);
        ViewComponent.obtainSwatch(swatch2, 16724530);
        swatch2.setMargins(14, 0, 0, 0);
        LayoutNode.createTextNode(row2, 193);
        LayoutNode.createFill(row2);
        LayoutNode.createTextNode(row2, 194);
        GameContext.formatPercent(194, GameContext.creature.getValue(2), true);
        LayoutNode row3 = LayoutNode.createRow(root);
        LayoutNode swatch3 = LayoutNode.createColumn(row3);
        ViewComponent.obtainSwatch(swatch3, 13158400);
        swatch3.setMargins(14, 0, 0, 0);
        LayoutNode.createTextNode(row3, 196);
        LayoutNode.createFill(row3);
        LayoutNode.createTextNode(row3, 197);
        GameContext.formatPercent(197, GameContext.creature.getValue(3), true);
        LayoutNode row4 = LayoutNode.createRow(root);
        LayoutNode swatch4 = LayoutNode.createColumn(row4);
        ViewComponent.obtainSwatch(swatch4, 51200);
        swatch4.setMargins(14, 0, 0, 0);
        LayoutNode.createTextNode(row4, 199);
        LayoutNode.createFill(row4);
        LayoutNode.createTextNode(row4, 200);
        GameContext.formatPercent(200, GameContext.creature.getValue(0), true);
        LayoutNode.createFill(root);
        LayoutNode.createRow(root).setMargins(0, screenWidth, 0, 6);
    }

    /**
     * Plots four series across seven columns: six history samples, then the current value in the
     * last column. A value maps to y = value * -25 / 33 + centre, so +33 sits 25 pixels above the
     * centre line; value 10 gives -250 / 33 = -7, seven pixels up.
     */
    private void paintChart(Graphics g) {
        int left = 30;
        int top = screenHeight / 3 + 10;
        int width = screenWidth - left - 15;
        int height = 80;
        int sampleCount = 6 + 0 * 6;
        int stepX = width / (sampleCount + 1);
        int center = height / 2 + top;
        int scale = -25;
        int maxValue = 33;
        g.setColor(50, 50, 50);
        Assets.setClip(g, 0, 0, screenWidth, screenHeight);
        g.fillRect(left, top, width, height);
        g.setColor(150, 150, 150);
        for (int i = 0; i < sampleCount + 1; i++) {
            int x = left + stepX * i + stepX / 2;
            g.drawLine(x, top + height, x, top + height + 7);
        }
        g.setColor(0, 0, 0);
        // Dark marker on column 6 separates the current value from the history.
        int currentX = left + stepX * 6 + stepX / 2;
        g.drawLine(currentX, top, currentX, top + height);
        int lineY = top + height / 2;
        g.drawLine(left, lineY, left + width, lineY);
        g.setColor(150, 150, 150);
        g.drawLine(left - 7, lineY, left, lineY);
        g.drawLine(left - 7, lineY - scale, left, lineY - scale);
        g.drawLine(left - 7, lineY + scale, left, lineY + scale);
        short labelPtr = Assets.textOffset(menuData, 0, 202);
        int labelW = Assets.textWidth(Bootstrap.getMainResource(), labelPtr);
        int labelX = screenWidth / 2 - labelW / 2;
        int labelY = top + height + 8;
        short topPtr = Assets.textOffset(menuData, 0, 203);
        GameContext.formatPercent(203, 33, false);
        short bottomPtr = Assets.textOffset(menuData, 0, 204);
        GameContext.formatPercent(204, -33, false);
        g.setColor(25, 25, 25);
        g.fillRect(labelX - 2, labelY - 1, labelW + 4, 11);
        g.fillRect(2, lineY + scale - 5, 20, 13);
        g.fillRect(2, lineY - scale - 5, 25, 13);
        g.setColor(150, 150, 150);
        Assets.drawText(g, menuData, labelPtr, labelX, labelY, 0);
        Assets.drawText(g, menuData, topPtr, 2, lineY + scale - 4, 0);
        Assets.drawText(g, menuData, bottomPtr, 2, lineY - scale - 4, 0);
        // Series 0 to 3 use the same colours as the swatches in buildScorePanel.
        for (int series = 0; series < 4; series++) {
            int x = left + stepX / 2;
            switch (series) {
                case 0:
                    g.setColor(51200);
                    break;
                case 1:
                    g.setColor(25855);
                    break;
                case 2:
                    g.setColor(16724530);
                    break;
                case 3:
                    g.setColor(13158400);
                    break;
                default:
                    break;
            }
            int sample = 0;
            int prevY = GameContext.creature.getHistory(series, sample) * scale / maxValue + center;
            for (; sample < 6 - 1; sample++) {
                int nextY = GameContext.creature.getHistory(series, sample + 1) * scale / maxValue + center;
                g.drawLine(x, prevY, x + stepX, nextY);
                prevY = nextY;
                x += stepX;
            }
            int finalY = GameContext.creature.getValue(series) * scale / maxValue + center;
            g.drawLine(x, prevY, x + stepX, finalY);
        }
    }

    /**
     * Returns to the main play state at code priority 25.
     */
    public void showResultScreen() {
        queueState(STATE_MAIN, (byte) 25);
    }

    /**
     * Settlement layout: image 15, text 80, then an outcome chosen by the creature's queued mode.
     * Modes 1 and 2 show text 129; mode 3 shows texts 130 and 131 and plays sound 5.
     */
    public void buildSettleNodes() {
        contentRoot.release();
        LayoutNode root = LayoutNode.createColumn(contentRoot);
        LayoutNode.createFill(root);
        addPlotNodesFlag(root);
        LayoutNode.createFill(root);
        LayoutNode.createTextNode(root, 80);
        LayoutNode.createFill(root);
        switch (GameContext.creature.getQueuedMode()) {
            case 1:
            case 2:
                LayoutNode.createTextNode(root, 129);
                wrapText(129);
                break;
            case 3:
                LayoutNode.createTextNode(root, 130);
                wrapText(130);
                LayoutNode.createFill(root);
                LayoutNode.createTextNode(root, 131);
                playSound(5);
                break;
            default:
                break;
        }
        LayoutNode.createFill(root);
    }

    /**
     * Plot details. A client plot shows text 100 at level 2 or 98 otherwise, plus text 169. Other
     * plots show kind and level, the price and the owner line, which is text 107 without a tenant
     * and the text whose id tenant.getLevel returns with one; kinds other than TYPE_NONE add
     * income and bonus. The owner line is left out only for a tenanted TYPE_NONE plot.
     */
    public void setPlotDetails(Plot entry) {
        tenant = entry.getTenant();
        contentRoot.release();
        contentRoot.setMargins(0, 0, 0, footerHeight);
        LayoutNode root = LayoutNode.createColumn(contentRoot);
        LayoutNode.createColumn(root).setMargins(Bootstrap.getScreenWidth(), 0, 0, 0);
        LayoutNode.createFill(root);
        addTenantNodes(root, entry, tenant);
        LayoutNode.createFill(root);
        LayoutNode body = LayoutNode.createColumn(root);
        if (entry.getKind() == Plot.TYPE_CLIENT) {
            if (entry.getLevel() == 2) {
                LayoutNode.createTextNode(body, 100);
            } else {
                LayoutNode.createTextNode(body, 98);
            }
            LayoutNode.createTextNode(body, 169);
            wrapText(169);
        } else {
            LayoutNode header = LayoutNode.createRow(body);
            LayoutNode.createTextNode(header, 166);
            addKindNodes(header, entry.getKind(), entry.getLevel());
            LayoutNode.createTextNode(body, 168);
            GameContext.formatInt(entry.getPrice(), 149, 1);
            LayoutNode.createTextNode(body, 149);
            if (entry.getKind() != Plot.TYPE_NONE || tenant == null) {
                LayoutNode.createTextNode(body, 167);
                LayoutNode sub = LayoutNode.createRow(LayoutNode.createRow(body));
                if (tenant == null) {
                    GameContext.copyString(107, 153);
                } else {
                    GameContext.copyString(tenant.getLevel(), 153);
                }
                LayoutNode.createTextNode(sub, 153);
            }
            if (entry.getKind() != Plot.TYPE_NONE) {
                addIncomeNodes(body, entry.getIncome());
                addBonusNodes(body, entry.getBonus());
            }
        }
        LayoutNode.createFill(root);
    }

    /**
     * Adds the wrapped shortage text 185 that the confirm screens show when funds fall short.
     */
    private void addCaptionNode(LayoutNode parent) {
        LayoutNode.createTextNode(parent, 185);
        wrapText(185);
    }

    /**
     * Previews the chosen tile using the plot's sprite set, with the frame from computeFrame. The
     * cost is the list price for kind and level, plus averagePrice when the plot has a tenant;
     * noFunds comes from canAfford.
     */
    private void buildTileChoice() {
        contentRoot.release();
        contentRoot.setMargins(0, 0, 1, 1);
        LayoutNode root = LayoutNode.createColumn(contentRoot);
        ImageSprite tileImg = getCurrentEntry().baseSprite.createSprite();
        LayoutNode img = LayoutNode.createColumn(root);
        tileImg.setFrame(Plot.computeFrame(pickedKind, pickRoll, pickedLevel));
        LayoutNode.createDrawable(img, tileImg);
        LayoutNode kindRow = LayoutNode.createRow(root);
        LayoutNode.createTextNode(kindRow, 166);
        addKindNodes(kindRow, pickedKind, pickedLevel);
        wrapText(170);
        LayoutNode.createTextNode(root, 170);
        int tileCost = Plot.lookupPrice(pickedKind, pickedLevel);
        if (getCurrentEntry().getTenant() != null) {
            tileCost += getCurrentEntry().averagePrice();
        }
        GameContext.formatInt(tileCost, 184, 1);
        LayoutNode.createTextNode(root, 184);
        addCashNodes(root);
        LayoutNode.createFill(root);
        if (GameContext.creature.canAfford(tileCost)) {
            LayoutNode.createTextNode(root, 171);
            noFunds = false;
        } else {
            addCaptionNode(root);
            noFunds = true;
        }
        LayoutNode.createFill(root);
    }

    /**
     * Shows a tenth of the list price for the plot's kind and level, so 200000 shows 20000.
     * noFunds is cleared, so state 54 accepts the select keys.
     */
    private void buildUpgradeChoice() {
        contentRoot.release();
        Plot entry = getCurrentEntry();
        tenant = entry.getTenant();
        LayoutNode root = LayoutNode.createColumn(contentRoot);
        ImageSprite tileImg = entry.baseSprite.createSprite();
        LayoutNode.createDrawable(LayoutNode.createColumn(root), tileImg);
        LayoutNode kindRow = LayoutNode.createRow(root);
        LayoutNode.createTextNode(kindRow, 166);
        addKindNodes(kindRow, entry.getKind(), entry.getLevel());
        wrapText(172);
        LayoutNode.createTextNode(root, 172);
        GameContext.formatInt(Plot.lookupPrice(entry.getKind(), entry.getLevel()) / 10, 184, 1);
        LayoutNode.createTextNode(root, 184);
        wrapText(173);
        LayoutNode.createTextNode(root, 173);
        noFunds = false;
        LayoutNode.createFill(root);
    }

    /**
     * The cost shown and checked is the plot's calcYield; noFunds is set when the player cannot
     * afford it.
     */
    private void buildHarvestChoice() {
        contentRoot.release();
        Plot entry = getCurrentEntry();
        tenant = entry.getTenant();
        LayoutNode root = LayoutNode.createColumn(contentRoot);
        ImageSprite tileImg = entry.baseSprite.createSprite();
        LayoutNode.createDrawable(LayoutNode.createColumn(root), tileImg);
        LayoutNode kindRow = LayoutNode.createRow(root);
        LayoutNode.createTextNode(kindRow, 166);
        addKindNodes(kindRow, entry.getKind(), entry.getLevel());
        wrapText(174);
        LayoutNode.createTextNode(root, 174);
        int harvestCost = entry.calcYield();
        GameContext.formatInt(harvestCost, 184, 1);
        LayoutNode.createTextNode(root, 184);
        addCashNodes(root);
        LayoutNode.createFill(root);
        if (GameContext.creature.canAfford(harvestCost)) {
            LayoutNode.createTextNode(root, 175);
            noFunds = false;
        } else {
            addCaptionNode(root);
            noFunds = true;
        }
        LayoutNode.createFill(root);
    }

    /**
     * Starts a tenant offer for target: stops the board, records the plot and its tenant, clears
     * the bids and opens state 35.
     */
    public void openPlot(int selection, int field, Plot target) {
        GameContext.board.disable();
        this.plot = target;
        tenant = this.plot.getTenant();
        currentBid = 0;
        bidAmount = 0;
        nextScreen = 5;
        queueState(35, (byte) 25);
    }

    /**
     * Settles an auction or offer. With auto, AI valuations are resolved first. Then the outcome
     * is applied: with no AI winner, a sitting tenant is evicted at currentBid and the cursor
     * moves to the plot. An AI winner occupies an empty plot, or the sitting tenant transfers the
     * plot to it. The result screen 36 follows.
     */
    public void applyBid(boolean auto, boolean accepted) {
        Tenant winner = leadingTenant;
        if (auto) {
            int topBid = 0;
            int secondBid = 0;
            int topIndex = 0;
            // Finds the highest and second-highest valuations and the index of the highest.
            for (int i = 0; i < candidateCount; i++) {
                if (candidateBids[i] > topBid) {
                    secondBid = topBid;
                    topBid = candidateBids[i];
                    topIndex = i;
                } else if (candidateBids[i] > secondBid) {
                    secondBid = candidateBids[i];
                }
            }
            // With nobody leading, a current bid already at or above the top valuation leaves no
            // AI winner. Otherwise the bid rises to at least the second valuation plus bidStep of
            // the top bidder. Example: valuations 60000 and 45000 with bid 40000 give 45000 plus a
            // random 1000 to 14000.
            if (leadingTenant == null) {
                if (currentBid >= topBid) {
                    currentBid = currentBid;
                } else {
                    if (currentBid < secondBid) {
                        currentBid = secondBid;
                    }
                    currentBid += bidStep(topIndex);
                    winner = candidates[topIndex];
                    leadingTenant = winner;
                }
            } else {
                if (leadingTenant != candidates[topIndex]) {
                    currentBid = secondBid + bidStep(topIndex);
                } else if (currentBid < secondBid) {
                    currentBid = secondBid + bidStep(topIndex);
                }
                winner = candidates[topIndex];
                leadingTenant = winner;
            }
        }
        if (winner == null) {
            if (tenant != null) {
                tenant.evict(plot, currentBid);
                tryMoveCursor(plot.getCol(), plot.getRow());
            }
        } else if (tenant == null) {
            winner.occupy(plot, currentBid);
        } else {
            tenant.transfer(winner, plot, currentBid);
        }
        queueState(36, (byte) 25);
    }

    /**
     * Builds the offer screen for state 35. The reserve is 90 percent of the price counted in
     * hundreds: 123456 gives 1234 * 90 = 111060. Bidders are generated from it, and the player may
     * accept only with cash for the opening bid plus 1000. Needs a tenant on the plot.
     */
    private void updateBid() {
        int rate = plot.getPrice();
        leadingTenant = null;
        reserve = rate / 100 * 90;
        generateBidders(plot);
        contentRoot.release();
        contentRoot.setMargins(0, 0, 0, footerHeight);
        tenant = plot.getTenant();
        LayoutNode root = LayoutNode.createColumn(contentRoot);
        LayoutNode.createColumn(root).setMargins(Bootstrap.getScreenWidth(), 0, 0, 0);
        LayoutNode.createFill(root);
        addTenantNodes(root, plot, tenant);
        LayoutNode.createFill(root);
        LayoutNode body = LayoutNode.createColumn(root);
        LayoutNode title = LayoutNode.createRow(body);
        addKindNodes(title, plot.getKind(), plot.getLevel());
        if (screenWidth == 112) {
            LayoutNode.createTextNode(title, 137);
        }
        LayoutNode ownerRow = LayoutNode.createRow(body);
        LayoutNode.createTextNode(ownerRow, 138);
        GameContext.copyString(tenant.getLevel(), 153);
        LayoutNode.createTextNode(ownerRow, 153);
        LayoutNode.createFill(body);
        LayoutNode rateRow = LayoutNode.createRow(body);
        LayoutNode.createTextNode(rateRow, 139);
        GameContext.formatInt(rate, 149, 1);
        LayoutNode.createTextNode(rateRow, 149);
        addIncomeNodes(body, plot.getIncome());
        addPlotNodes(body, plot);
        addCashNodes(body);
        LayoutNode.createFill(body);
        if (GameContext.creature.canAfford(currentBid + 1000)) {
            noFunds = false;
            wrapText(140);
            LayoutNode.createIconNode(body, Assets.textOffset(menuData, 0, 140));
        } else {
            addCaptionNode(body);
            noFunds = true;
        }
        LayoutNode.createFill(root);
    }

    /**
     * Sets up an auction of the cursor's plot with no tenant involved. The reserve is 90 percent
     * of the price counted in whole 100000s: 250000 gives 2 * 90000 = 180000, and any price under
     * 100000 gives 0.
     */
    private void buildAuctionSetup() {
        plot = getCurrentEntry();
        int price = plot.getPrice();
        tenant = null;
        currentBid = 0;
        bidAmount = 0;
        reserve = price / 100000 * 90000;
        leadingTenant = null;
        contentRoot.release();
        contentRoot.setMargins(0, 0, 0, footerHeight);
        LayoutNode root = LayoutNode.createColumn(contentRoot);
        LayoutNode.createColumn(root).setMargins(Bootstrap.getScreenWidth(), 0, 0, 0);
        LayoutNode.createFill(root);
        addTenantNodes(root, plot, tenant);
        LayoutNode.createFill(root);
        LayoutNode body = LayoutNode.createColumn(root);
        LayoutNode title = LayoutNode.createRow(body);
        addKindNodes(title, plot.getKind(), plot.getLevel());
        if (screenWidth == 112) {
            LayoutNode.createTextNode(title, 137);
        }
        LayoutNode priceRow = LayoutNode.createRow(body);
        LayoutNode.createTextNode(priceRow, 139);
        GameContext.formatInt(price, 149, 1);
        LayoutNode.createTextNode(priceRow, 149);
        addIncomeNodes(body, plot.getIncome());
        short hintPtr = Assets.textOffset(menuData, 0, 141);
        Assets.wrapLines(menuData, hintPtr, Bootstrap.getScreenWidth() - 40);
        LayoutNode.createIconNode(body, hintPtr);
        // The reserve is shown in text 151 between the bubble sprites, where state 40 updates it.
        addBidNodes(root, 151);
        GameContext.formatInt(reserve, 151, 1);
        LayoutNode.createFill(root);
    }

    /**
     * Result screen. When the plot had no tenant and still has none, it shows text 146 if nobody
     * bid, otherwise 147. Otherwise it shows the plot, its owner now (text 144 when empty) and the
     * final bid.
     */
    private void buildBidList() {
        contentRoot.release();
        contentRoot.setMargins(0, 0, 0, footerHeight);
        Tenant owner = plot.getTenant();
        LayoutNode root = LayoutNode.createColumn(contentRoot);
        LayoutNode.createColumn(root).setMargins(Bootstrap.getScreenWidth(), 0, 0, 0);
        LayoutNode.createFill(root);
        addTenantNodes(root, plot, owner);
        LayoutNode.createFill(root);
        LayoutNode body = LayoutNode.createColumn(root);
        if (owner == null && tenant == null) {
            if (candidateCount == 0) {
                LayoutNode.createTextNode(body, 146);
                wrapText(146);
            } else {
                LayoutNode.createTextNode(body, 147);
            }
        } else {
            LayoutNode title = LayoutNode.createRow(body);
            addKindNodes(title, plot.getKind(), plot.getLevel());
            LayoutNode.createTextNode(title, 142);
            LayoutNode.createFill(body);
            LayoutNode.createTextNode(body, 143);
            if (owner == null) {
                LayoutNode.createTextNode(body, 144);
            } else {
                GameContext.copyString(plot.getTenant().getLevel(), 153);
                LayoutNode.createTextNode(body, 153);
            }
            LayoutNode.createFill(body);
            GameContext.formatInt(currentBid, 151, 1);
            LayoutNode summary = LayoutNode.createRow(body);
            LayoutNode.createTextNode(summary, 145);
            LayoutNode.createTextNode(summary, 151);
        }
        LayoutNode.createFill(root);
    }

    /**
     * Adds a value between two bubble sprites cut from the two-frame image 14; the upper one uses
     * frame 1. The sprites are created on the first call and shared by every later layout. Slot
     * 158, the player's raise, also gets labels 155 and 156 beside it.
     */
    private void addBidNodes(LayoutNode parent, int slotId) {
        Image bubbleImg = Assets.getImage(14);
        int bubbleW = bubbleImg.getWidth() / 2;
        int bubbleH = bubbleImg.getHeight();
        if (bubbles[0] == null) {
            bubbles[0] = new ImageSprite(bubbleImg, bubbleW, bubbleH);
            bubbles[0].setFrame(1);
            bubbles[1] = new ImageSprite(bubbleImg, bubbleW, bubbleH);
        }
        rowNode = LayoutNode.createColumn(parent);
        if (slotId == 158) {
            LayoutNode group = LayoutNode.createRow(rowNode);
            LayoutNode knob = LayoutNode.createColumn(group);
            LayoutNode.createTextNode(knob, 155);
            LayoutNode.createTextNode(knob, 156);
            knob.setMargins(0, 4, 0, 0);
            LayoutNode controls = LayoutNode.createColumn(group);
            LayoutNode gap = LayoutNode.createRow(controls);
            gap.setMargins(45, 0, 0, 0);
            LayoutNode left = LayoutNode.createDrawable(controls, bubbles[0]);
            left.setMargins(0, 0, 0, 2);
            LayoutNode.createTextNode(controls, 158);
            LayoutNode right = LayoutNode.createDrawable(controls, bubbles[1]);
            right.setMargins(0, 0, 2, 0);
        } else {
            LayoutNode col = LayoutNode.createColumn(LayoutNode.createRow(rowNode));
            LayoutNode gap = LayoutNode.createRow(col);
            gap.setMargins(50, 0, 0, 0);
            LayoutNode left = LayoutNode.createDrawable(col, bubbles[0]);
            left.setMargins(0, 0, 0, 2);
            LayoutNode.createTextNode(col, slotId);
            LayoutNode right = LayoutNode.createDrawable(col, bubbles[1]);
            right.setMargins(0, 0, 2, 0);
        }
    }

    /**
     * Builds the live auction screen. Unless returning from a hint, it resets the raise to 5000
     * and the budget to 50000 and refills texts 158, 151, 177, 154, 149 and 153. The layout then
     * holds the plot sprite and price, the raise control and cash when a tenant is present, up to
     * four bidder portraits in a 2 by 2 box, and the hidden status box.
     */
    private void prepareBidding() {
        if (!skipBidInit) {
            bidAmount = 5000;
            budget = 50000;
            GameContext.formatInt(bidAmount, 158, 1);
            GameContext.formatInt(currentBid, 151, 1);
            GameContext.formatInt(GameContext.creature.getClampedScore(), 177, 1);
            GameContext.formatInt(0, 154, 1);
            GameContext.formatInt(plot.getPrice(), 149, 1);
            GameContext.copyString(108, 153);
        }
        contentRoot.release();
        contentRoot.setMargins(0, 0, 0, footerHeight);
        LayoutNode root = LayoutNode.createColumn(contentRoot);
        LayoutNode.createFill(root);
        LayoutNode leftRow = LayoutNode.createRow(root);
        ViewComponent.obtainImaged(leftRow, plot.baseSprite.createSprite()).setMargins(5, 5, 5, 5);
        LayoutNode infoCol = LayoutNode.createColumn(leftRow);
        ViewComponent.obtainBordered(infoCol, 148, (byte) 2).setAlignment(20);
        LayoutNode.createTextNode(infoCol, 149).setAlignment(24);
        ViewComponent.obtainBordered(infoCol, 150, (byte) 2).setAlignment(20);
        LayoutNode.createTextNode(infoCol, 151).setAlignment(24);
        ViewComponent.obtainBordered(infoCol, 152, (byte) 2).setAlignment(20);
        LayoutNode.createTextNode(infoCol, 153);
        LayoutNode.createTextNode(infoCol, 154);
        LayoutNode.createFill(root);
        LayoutNode rightRow = LayoutNode.createRow(root);
        if (tenant != null) {
            addBidNodes(rightRow, 158);
            LayoutNode.createFill(rightRow);
        }
        if (tenant != null) {
            LayoutNode.createTextNode(rowNode, 176);
            LayoutNode.createTextNode(rowNode, 177);
        }
        LayoutNode avatarCol = LayoutNode.createColumn(rightRow);
        Image tenantImg = Assets.getImage(13);
        int frameW = tenantImg.getWidth() / 3;
        int frameH = tenantImg.getHeight() / 2;
        LayoutNode avatarBox = LayoutNode.createColumn(LayoutNode.createBox(avatarCol, 2 * frameW + 4, 2 * frameH + 4));
        avatarBox.setAlignment(17);
        // Each portrait uses the bidder's getSkill as its frame in the 3 by 2 sheet of image 13.
        if (candidateCount > 0) {
            LayoutNode row1 = LayoutNode.createRow(avatarBox);
            ImageSprite candA = new ImageSprite(tenantImg, frameW, frameH);
            LayoutNode.createDrawable(row1, candA).setMargins(1, 1, 1, 1);
            candA.setFrame(candidates[0].getSkill());
            if (candidateCount > 1) {
                ImageSprite candB = new ImageSprite(tenantImg, frameW, frameH);
                LayoutNode.createDrawable(row1, candB).setMargins(1, 1, 1, 1);
                candB.setFrame(candidates[1].getSkill());
                if (candidateCount > 2) {
                    LayoutNode row2 = LayoutNode.createRow(avatarBox);
                    ImageSprite candC = new ImageSprite(tenantImg, frameW, frameH);
                    LayoutNode.createDrawable(row2, candC).setMargins(1, 1, 1, 1);
                    candC.setFrame(candidates[2].getSkill());
                    if (candidateCount > 3) {
                        ImageSprite candD = new ImageSprite(tenantImg, frameW, frameH);
                        LayoutNode.createDrawable(row2, candD).setMargins(1, 1, 1, 1);
                        candD.setFrame(candidates[3].getSkill());
                    }
                }
            }
        }
        statusNode = ViewComponent.obtainBordered(root, 160, (byte) 4);
        statusNode.setVisible(false);
        LayoutNode.createFill(root);
    }

    /**
     * Picks bidders for target and their valuations, then sets the opening bid. threshold is the
     * price per percent of the reserve: price 100000 with reserve 90000 gives unit 900 and
     * threshold 111. Below 105 nobody bids and currentBid is left as it was.
     */
    private void generateBidders(Plot target) {
        if (target == null) {
            return;
        }
        int value = target.getPrice();
        int minBidders = 0;
        int bestChance = -1;
        int secondChance = -1;
        Tenant best = null;
        Tenant second = null;
        candidateCount = 0;
        if (target.getTenant() != null) {
            minBidders = 2;
        }
        int unit = reserve / 100;
        if (unit == 0) {
            unit = 1;
        }
        int threshold = value / unit;
        if (threshold < 105) {
            return;
        }
        // Each tenant joins with a chance of computeRent * threshold / 100 percent; the two most
        // interested tenants that did not join are remembered.
        for (int i = 0; i < 6; i++) {
            int chance = GameContext.tenants[i].computeRent(target) * threshold / 100;
            if (Math.abs(Assets.random.nextInt()) % 100 < chance) {
                candidates[candidateCount++] = GameContext.tenants[i];
            } else if (chance > secondChance) {
                if (chance > bestChance) {
                    secondChance = bestChance;
                    bestChance = chance;
                    second = best;
                    best = GameContext.tenants[i];
                } else {
                    secondChance = chance;
                    second = GameContext.tenants[i];
                }
            }
        }
        // An occupied plot needs at least two bidders, topped up from the remembered tenants when
        // any exist.
        for (; candidateCount < minBidders && best != null; best = second) {
            candidates[candidateCount++] = best;
        }
        // keep at most four bidders, dropping the least interested one each time
        while (candidateCount > 4) {
            int removeIndex = candidateCount;
            int lowest = 101;
            for (int i = 0; i < candidateCount; i++) {
                int score = candidates[i].computeRent(target);
                if (score < lowest) {
                    removeIndex = i;
                    lowest = score;
                }
            }
            candidateCount--;
            for (int i = removeIndex; i < candidateCount; i++) {
                candidates[i] = candidates[i + 1];
            }
        }
        // Each valuation is a random percentage in [100 - spread, 100 + spread) of the price, and
        // at least 110 percent of the reserve. Example: price 100000, spread 20 and reserve 90000
        // give 80000 to 119000, raised to 99000 when lower.
        int baseline = reserve / 100 * 110;
        for (int i = 0; i < candidateCount; i++) {
            int spread = candidates[i].getBase();
            int valuationPct = Math.abs(Assets.random.nextInt()) % (spread + spread) + (100 - spread);
            candidateBids[i] = valuationPct * (value / 100);
            if (candidateBids[i] < baseline) {
                candidateBids[i] = baseline;
            }
        }
        // The opening bid is 90 percent of the lowest valuation, at least the reserve, rounded
        // down to 1000. A lowest valuation of 99000 gives 89100, raised to a 90000 reserve.
        currentBid = candidateBids[0];
        for (int i = 0; i < candidateCount; i++) {
            if (candidateBids[i] < currentBid) {
                currentBid = candidateBids[i];
            }
        }
        currentBid = currentBid * 90 / 100;
        if (currentBid < reserve) {
            currentBid = reserve;
        }
        currentBid = currentBid / 1000 * 1000;
    }

    /**
     * Makes bidder the leader (null means the player) and adds amount to the bid, refreshing the
     * texts. The budget becomes cash minus the bid, capped at 50000 and rounded down to thousands,
     * and the raise is cut to fit it. Example: cash 120000 and bid 95500 give 24000, so a raise of
     * 30000 drops to 24000. Under 1000 neither is adjusted.
     */
    private void recordBid(Tenant bidder, int amount) {
        leadingTenant = bidder;
        currentBid += amount;
        GameContext.formatInt(currentBid, 151, 1);
        GameContext.formatInt(amount, 154, 1);
        if (bidder == null) {
            GameContext.copyString(107, 153);
        } else {
            GameContext.copyString(bidder.getLevel(), 153);
        }
        contentRoot.invalidate();
        budget = GameContext.creature.getClampedScore() - currentBid;
        if (budget >= 50000) {
            budget = 50000;
        } else if (budget >= 1000) {
            budget = budget / 1000 * 1000;
            if (bidAmount > budget) {
                bidAmount = budget;
                GameContext.formatInt(bidAmount, 158, 1);
            }
        }
    }

    /**
     * Lets one random bidder raise by bidStep, chosen among those not leading whose valuation
     * exceeds the bid by more than 1. Returns true when nobody could raise, which starts state
     * 37's closing countdown.
     */
    private boolean chooseTargetFlag() {
        boolean eligible = false;
        for (int i = 0; i < candidateCount; i++) {
            canRaise[i] = false;
            if (currentBid < candidateBids[i] - 1 && candidates[i] != leadingTenant) {
                eligible = true;
                canRaise[i] = true;
            }
        }
        if (eligible) {
            int chosen;
            do {
                chosen = Math.abs(Assets.random.nextInt()) % candidateCount;
            } while (!canRaise[chosen]);
            if (candidates[chosen] == leadingTenant) {
                chosen = 0;
            }
            recordBid(candidates[chosen], bidStep(chosen));
        }
        return !eligible;
    }

    /**
     * Returns a random raise in whole thousands below the gap to the candidate's valuation. A gap
     * of 15000 gives 1000 to 14000; gaps over 50000 count as 50000, so 49000 is the most. A gap of
     * 1000 or less, or a negative one, gives 1000.
     */
    private int bidStep(int candidateIndex) {
        int step = 1000;
        int gap = (candidateBids[candidateIndex] - currentBid) / 1000;
        if (gap > 1) {
            if (gap > 50) {
                gap = 50;
            }
            step = (Math.abs(Assets.random.nextInt()) % (gap - 1) + 1) * 1000;
        }
        return step;
    }

    /**
     * Shared by states 38 and 39. In 38 it reloads the cursor's plot and tenant, prices the buyout
     * and checks the funds. In 39 it shows the outcome at the price already set.
     */
    public void refreshPlot() {
        if (stateId == 38) {
            plot = getCurrentEntry();
            tenant = plot.getTenant();
            GameContext.board.disable();
        }
        contentRoot.release();
        contentRoot.setMargins(0, 0, 0, footerHeight);
        ImageSprite tileImg = plot.baseSprite.createSprite();
        LayoutNode root = LayoutNode.createColumn(contentRoot);
        LayoutNode row = LayoutNode.createRow(root);
        LayoutNode.createDrawable(LayoutNode.createColumn(row), tileImg);
        addTenantIcon(LayoutNode.createColumn(row), tenant);
        LayoutNode.createFill(root);
        if (stateId == 38) {
            // Price 50000 gives 500 * 100 + 500 * (40 to 59), a buyout of 70000 to 79500.
            int price = plot.getPrice() / 100;
            currentBid = price * 100 + price * (40 + Math.abs(Assets.random.nextInt()) % 20);
            wrapText(132);
            GameContext.copyString(tenant.getLevel(), 153);
            LayoutNode.createTextNode(root, 153);
            LayoutNode.createTextNode(root, 132);
            addKindNodes(LayoutNode.createRow(root), plot.getKind(), plot.getLevel());
            LayoutNode.createTextNode(root, 133);
            GameContext.formatInt(currentBid, 151, 1);
            LayoutNode.createTextNode(root, 151);
            addPlotNodes(root, plot);
            addCashNodes(root);
            LayoutNode.createFill(root);
            if (GameContext.creature.canAfford(currentBid)) {
                wrapText(134);
                LayoutNode.createTextNode(root, 134);
                LayoutNode.createFill(root);
                noFunds = false;
            } else {
                wrapText(136);
                LayoutNode.createTextNode(root, 136);
                LayoutNode.createFill(root);
                noFunds = true;
            }
        } else {
            wrapText(135);
            LayoutNode.createTextNode(LayoutNode.createRow(root), 135);
            addKindNodes(LayoutNode.createRow(root), plot.getKind(), plot.getLevel());
            LayoutNode.createTextNode(root, 133);
            GameContext.formatInt(currentBid, 151, 1);
            LayoutNode.createTextNode(root, 151);
        }
        LayoutNode.createFill(root);
    }

    /**
     * Adds the tenant portrait from a sheet of 3 by 2 frames in image 13, with getSkill as the
     * frame; a null owner adds nothing.
     */
    private void addTenantIcon(LayoutNode parent, Tenant owner) {
        if (owner == null) {
            return;
        }
        Image tenantImg = Assets.getImage(13);
        int frameW = tenantImg.getWidth() / 3;
        int frameH = tenantImg.getHeight() / 2;
        ImageSprite tenantIcon = new ImageSprite(tenantImg, frameW, frameH);
        LayoutNode.createDrawable(parent, tenantIcon);
        tenantIcon.setFrame(owner.getSkill());
    }

    /**
     * Loads image 15 from /M11.png and shows it; states 51 and 74 drop it again.
     */
    private void addPlotNodesFlag(LayoutNode parent) {
        Assets.loadImage(15, "/M11.png");
        LayoutNode.createImage(parent, 15);
    }

    /**
     * Centres the plot sprite in a row; tenanted plots other than client and TYPE_NONE also get
     * the tenant portrait.
     */
    private void addTenantNodes(LayoutNode parent, Plot entry, Tenant owner) {
        ImageSprite tileImg = entry.baseSprite.createSprite();
        LayoutNode row = LayoutNode.createRow(parent);
        LayoutNode.createFill(row);
        ViewComponent.obtainImaged(row, tileImg);
        if (owner != null && entry.getKind() != Plot.TYPE_CLIENT && entry.getKind() != Plot.TYPE_NONE) {
            LayoutNode.createFill(row);
            addTenantIcon(row, owner);
        }
        LayoutNode.createFill(row);
    }

    /**
     * Adds the level text 91 + level for kinds other than client and TYPE_NONE, then the kind text
     * 93 + kind.
     */
    private void addKindNodes(LayoutNode container, int kind, int level) {
        if (kind != Plot.TYPE_CLIENT && kind != Plot.TYPE_NONE) {
            LayoutNode.createTextNode(container, 91 + level);
        }
        LayoutNode.createTextNode(container, 93 + kind);
    }

    /**
     * Shows the player's cash in text 177 beside label 176.
     */
    private void addCashNodes(LayoutNode parent) {
        LayoutNode row = LayoutNode.createRow(parent);
        LayoutNode.createTextNode(row, 176);
        LayoutNode.createTextNode(row, 177);
        GameContext.formatLong(GameContext.creature.getScore(), 177, 1);
    }

    private void addIncomeNodes(LayoutNode parent, int rate) {
        LayoutNode row = LayoutNode.createRow(parent);
        LayoutNode.createTextNode(row, 178);
        LayoutNode.createTextNode(row, 179);
        GameContext.formatPercent(179, rate, false);
    }

    /**
     * Uses creature value kind - 1, so kind 1 reads value 0.
     */
    private void addPlotNodes(LayoutNode parent, Plot entry) {
        LayoutNode row = LayoutNode.createRow(parent);
        LayoutNode.createTextNode(row, 180);
        LayoutNode.createTextNode(row, 181);
        GameContext.formatPercent(181, GameContext.creature.getValue(entry.getKind() - 1), false);
    }

    private void addBonusNodes(LayoutNode parent, int value) {
        LayoutNode row = LayoutNode.createRow(parent);
        LayoutNode.createTextNode(row, 182);
        LayoutNode.createTextNode(row, 183);
        GameContext.formatInt(value, 183, 0);
    }

    private void loadHintText() {
        Bootstrap.loadResource(1, "/tuto.bin");
    }

    private void unloadHintText() {
        Bootstrap.reserveResource(1);
    }

    /**
     * With loadAll the hint switch and seen flags come from store slot (67, 144); otherwise hints
     * are on and all unseen. It then computes the overlay geometry from the screen size.
     */
    private void loadHintFlags(boolean loadAll) {
        if (hintSeen == null) {
            hintSeen = new boolean[12];
        }
        if (loadAll) {
            int mask = GameContext.store.getIntSlot(67, 144);
            // Bit 4096 holds hintsEnabled and bits 2048 down to 1 hold hintSeen[0] to
            // hintSeen[11], so hint 1 uses bit 1024.
            int bit = 4096;
            hintsEnabled = (mask & bit) != 0;
            for (int i = 0; i < 12; i++) {
                bit >>= 1;
                hintSeen[i] = (mask & bit) != 0;
            }
        } else {
            hintsEnabled = true;
            for (int i = 0; i < 12; i++) {
                hintSeen[i] = false;
            }
        }
        // On a 176 by 208 screen the box spans y 40 to 173 and x 3 to 173, leaving a body 158 wide
        // and 131 high beside the scrollbar.
        hintTop = 40;
        hintBottom = Bootstrap.getScreenHeight() - 35;
        hintLeft = 3;
        hintRight = Bootstrap.getScreenWidth() - 3;
        hintWidth = hintRight - hintLeft;
        hintHeight = hintBottom - hintTop;
        bodyTop = hintTop + 1;
        bodyBottom = hintBottom - 1;
        bodyLeft = hintLeft + 1;
        bodyRight = hintRight - 10 - 1;
        bodyWidth = bodyRight - bodyLeft;
        bodyHeight = bodyBottom - bodyTop;
        scrollbarTop = hintTop + 1;
        scrollbarBottom = hintBottom - 1;
        scrollbarLeft = hintRight - 10;
        scrollbarRight = hintRight - 1;
        thumbY = bodyTop + 10;
    }

    /**
     * Marks the hint seen and lays out its text: hint ids 1 to 11 read entry of the same number
     * from the hint file. Hint 1 offers both softkeys, others only softkey 5.
     */
    private void buildHintPanel() {
        contentRoot.release();
        hintSeen[hintId] = true;
        scrollPos = 0;
        LayoutNode root = LayoutNode.createColumn(contentRoot);
        int fileId = 0;
        switch (hintId) {
            case 1:
                fileId = 1;
                break;
            case 2:
                fileId = 2;
                break;
            case 3:
                fileId = 3;
                break;
            case 4:
                fileId = 4;
                break;
            case 5:
                fileId = 5;
                break;
            case 6:
                fileId = 6;
                break;
            case 7:
                fileId = 7;
                break;
            case 8:
                fileId = 8;
                break;
            case 9:
                fileId = 9;
                break;
            case 10:
                fileId = 10;
                break;
            case 11:
                fileId = 11;
                break;
            default:
                break;
        }
        if (hintId == 1) {
            Assets.setSoftkeys(13, 12);
        } else {
            Assets.setSoftkeys(5, -1);
        }
        int textId = Assets.textId(65536, fileId);
        int lines = Assets.lineCount(textId, bodyWidth - 14);
        int lineH = Assets.fontHeight(Assets.currentFont());
        // maxScroll is the text height plus one line beyond the body, at least 1 so the thumb
        // division works. Example: 20 lines of 12 pixels in a 131-pixel body give 252 - 131 = 121.
        maxScroll = (lines + 1) * lineH - bodyHeight;
        if (maxScroll <= 0) {
            maxScroll = 1;
        }
        hintBody = LayoutNode.createIconNode(root, textId);
    }

    /**
     * Redraws the backdrop with the hint box over it: the title from entry 0 of the hint file, the
     * frames and a 10-pixel scrollbar. The body is painted shifted up by scrollPos and clipped to
     * the inner box less 2 pixels at top and bottom.
     */
    private void paintHintOverlay(Graphics g, boolean fullRedraw) {
        paintBackdrop(g);
        g.setColor(4342338);
        g.fillRect(hintLeft, hintTop, hintWidth, hintHeight);
        hintBody.setVisible(false);
        g.setColor(0);
        g.fillRect(hintLeft, hintTop - 15, hintWidth, 12);
        g.setColor(15790320);
        g.drawRect(hintLeft, hintTop - 15, hintWidth, 12);
        int titleId = Assets.textId(65536, 0);
        int titleW = Assets.textIdWidth(titleId);
        Assets.draw(g, titleId, screenWidth / 2 - titleW / 2, hintTop - 14, 0);
        int bodyX = -hintBody.getX() + bodyLeft + 7;
        int bodyY = -scrollPos + -hintBody.getY() + bodyTop + 4;
        g.setColor(15790320);
        g.drawRect(hintLeft, hintTop, hintRight - hintLeft, hintBottom - hintTop);
        g.drawRect(bodyLeft, bodyTop, bodyRight - bodyLeft, bodyBottom - bodyTop);
        g.setColor(12632064);
        g.drawRect(scrollbarLeft, scrollbarTop, 10, bodyHeight);
        g.drawLine(scrollbarLeft + 1, scrollbarTop + 10, scrollbarRight, scrollbarTop + 10);
        g.drawLine(scrollbarLeft + 1, scrollbarBottom - 10, scrollbarRight, scrollbarBottom - 10);
        g.drawRect(scrollbarLeft + 3, scrollbarTop + 10, 3, bodyHeight - 20);
        g.setColor(15790320);
        g.drawLine(scrollbarLeft + 2, scrollbarTop + 10 - 2, scrollbarLeft + 5, scrollbarTop + 2);
        g.drawLine(scrollbarLeft + 5, scrollbarTop + 2, scrollbarLeft + 10 - 2, scrollbarTop + 10 - 2);
        g.drawLine(scrollbarLeft + 2, scrollbarBottom - 10 + 2, scrollbarLeft + 5, scrollbarBottom - 2);
        g.drawLine(scrollbarLeft + 5, scrollbarBottom - 2, scrollbarLeft + 10 - 2, scrollbarBottom - 10 + 2);
        g.translate(bodyX, bodyY);
        Assets.setClip(g, -bodyX, -bodyY + 2 + bodyTop, bodyWidth, bodyHeight - 4);
        hintBody.setVisible(true);
        hintBody.paint(g);
        g.translate(-bodyX, -bodyY);
        Assets.setClip(g, 0, 0, screenWidth, screenHeight);
        g.translate(0, 0);
        // The thumb follows scrollPos / maxScroll across the track less the thumb. Example:
        // scrollPos 60 of 121 with body height 131 gives 49 percent of 101, so 49 pixels down.
        int thumbPct = scrollPos * 100 / maxScroll;
        int thumbSpan = bodyHeight - 20 - thumbHeight;
        thumbY = scrollbarTop + 10 + thumbSpan * thumbPct / 100;
        g.setColor(12632064);
        g.fillRect(scrollbarLeft, thumbY + 1, 10, thumbHeight - 1);
    }

    /**
     * Without force, a hint opens only when hints are on, none is open and it has not been seen.
     * Opening stops the board, remembers the current state and queues the overlay at priority 20,
     * ahead of key requests. Returning true tells the caller to skip the rest of its frame.
     */
    private boolean tryHint(Graphics g, byte id, boolean force) {
        if (!force) {
            if (!hintsEnabled || hintOpen) {
                return false;
            }
            if (hintSeen[id]) {
                return false;
            }
        }
        GameContext.board.disable();
        hintOpen = true;
        pendingHint = true;
        this.hintId = id;
        hintReturn = stateId;
        queueState(60, (byte) 20);
        return true;
    }

    /**
     * Returns to the remembered state, whose entering block then runs again, and releases the hint
     * text.
     */
    private void closeHint() {
        hintOpen = false;
        queueState(hintReturn, PRIORITY_INPUT);
        hintId = 0;
        unloadHintText();
    }

    /**
     * Shows the three personal bests on one page and also writes them back to store records 73, 75
     * and 76.
     */
    private void buildLocalScores() {
        if (contentRoot == null) {
            contentRoot = LayoutNode.createScreen();
        } else {
            contentRoot.release();
        }
        contentRoot.setMargins(0, 0, 0, footerHeight);
        pageIndex = 0;
        pageCount = 1;
        GameContext.formatLong(bestScore, 212, 1);
        GameContext.store.setLong(73, 73, bestScore);
        GameContext.formatInt(bestPropertyCount, 214, 0);
        GameContext.store.setIntSlot(75, 75, bestPropertyCount);
        GameContext.formatInt(bestRating, 216, 0);
        GameContext.store.setIntSlot(76, 76, bestRating);
        LayoutNode root = LayoutNode.createColumn(contentRoot);
        ViewComponent.obtainBordered(root, 209, (byte) 4).setMargins(0, 0, 5, 0);
        LayoutNode.createFill(root);
        LayoutNode.createTextNode(root, 211);
        LayoutNode.createTextNode(root, 212);
        LayoutNode.createFill(root);
        LayoutNode.createTextNode(root, 213);
        LayoutNode.createTextNode(root, 214);
        LayoutNode.createFill(root);
        LayoutNode.createTextNode(root, 215);
        LayoutNode.createTextNode(root, 216);
        LayoutNode.createFill(root);
        wrapText(213);
    }

    /**
     * Lists one online table, five rows per page out of ten entries. Row slot = 5 * page + row and
     * entry = tab * 10 + slot, so tab 1, page 1, row 2 shows entry 17.
     */
    private void buildOnlineScores(int tab) {
        byte[] textData = Bootstrap.getMainResource();
        contentRoot.release();
        LayoutNode root = LayoutNode.createColumn(contentRoot);
        ViewComponent.obtainBordered(root, 210, (byte) 4);
        LayoutNode.createTextNode(root, 234 + tab);
        wrapText(234 + tab);
        int lineH = Assets.fontHeight(0);
        int boxH = Bootstrap.getScreenHeight() - 3 * lineH - footerHeight;
        pageCount = (10 * lineH + (boxH - 1)) / boxH;
        int pageRows = (10 + pageCount - 1) / pageCount;
        pageCount = 2;
        int rows = 5;
        int menuPage = Math.min(pageCount - 1, pageIndex);
        for (int row = 0; row < rows; row++) {
            LayoutNode line = LayoutNode.createRow(root);
            LayoutNode.createFill(line);
            LayoutNode rankArea = LayoutNode.createColumn(line);
            rankArea.setAlignment(6);
            LayoutNode.createFill(line);
            LayoutNode nameArea = LayoutNode.createColumn(line);
            LayoutNode scoreRow = LayoutNode.createColumn(LayoutNode.createRow(root));
            LayoutNode statusArea = LayoutNode.createColumn(line);
            LayoutNode.createFill(line);
            int slot = rows * menuPage + row;
            int scoreIndex = tab * 10 + slot;
            if (slot >= 10) {
                break;
            }
            short textBase = Assets.textOffset(textData, 0, 247 + scoreIndex);
            int numberOffset = 0;
            // Scores of the first table get byte 36 written at the start of their text and are
            // formatted one position further on.
            if (tab == 0) {
                numberOffset = 1;
                textData[Assets.textOffset(textData, 0, 277 + slot)] = 36;
            }
            GameContext.formatLongGrouped(highScores[scoreIndex], 277 + slot, numberOffset);
            LayoutNode.createTextNode(rankArea, 237 + slot).setMargins(0, 3, 0, 0);
            LayoutNode.createTextNode(nameArea, 247 + scoreIndex).setMargins(0, 3, 0, 0);
            // Rows whose name starts with byte 32 show blank text 20 instead of a score.
            if (menuData[textBase] == 32) {
                LayoutNode.createTextNode(scoreRow, 20);
            } else {
                LayoutNode.createTextNode(scoreRow, 277 + slot);
            }
            // The player's own row, taken from rankings, gets marker text 232.
            if (rankings[tab] == slot) {
                LayoutNode.createTextNode(statusArea, 232).setMargins(3, 0, 0, 0);
            } else {
                LayoutNode.createTextNode(statusArea, 20);
            }
        }
        LayoutNode.createTextNode(root, 229);
        LayoutNode.createFill(root);
        root.setMargins(0, 0, 0, 4);
    }

    /**
     * Opens the upload for one table's best value: 1 is cash, 2 the property count and 3 the
     * rating. The payload adds the player's name and a code from the stored user id, dot-separated
     * and Base64-encoded into the request. Returns false when opening fails; an open connection is
     * kept for readScoreResponse.
     */
    private boolean openScoreConnection(int table) {
        int userId = GameContext.store.getInt(71);
        // A stored id of 0 means the reply must carry a new id for parseHighScore to succeed.
        needsUserId = userId == 0;
        short namePtr = Assets.textOffset(menuData, 0, 233);
        int nameLen = Assets.textLength(menuData, namePtr);
        String playerName = new String(menuData, namePtr, nameLen);
        String token = GameContext.buildCode(userId);
        long score = 0L;
        int playerType = table;
        switch (playerType) {
            case 1:
                score = bestScore;
                break;
            case 2:
                score = bestPropertyCount;
                break;
            case 3:
                score = bestRating;
                break;
            default:
                break;
        }
        String payload = new StringBuffer().append("15.13.").append(playerType).append(".").append(5).append(".").append(token)
                .append(".").append(score).append(".").append(playerName).toString();
        System.out.println(new StringBuffer().append("url params = ").append(payload).toString());
        String encoded = GameContext.encodeBase64(payload);
        String url = new StringBuffer().append("http://www.highscores.example/j_index.cfm?gv=").append(encoded).toString();
        boolean result = true;
        try {
            try {
                connection = (StreamConnection) Connector.open(url);
                if (responseBuffer == null) {
                    responseBuffer = new StringBuffer();
                } else {
                    responseBuffer.setLength(0);
                }
            } finally {
                // When opening did not produce both the connection and the buffer, the connection
                // is closed and cleared so the next state cannot read from it.
                if (connection == null || responseBuffer == null) {
                    result = false;
                    if (connection != null) {
                        connection.close();
                        connection = null;
                    }
                }
            }
        } catch (Throwable e) {
            result = false;
        }
        return result;
    }

    // -1 when the response was read completely, 0 on failure
    private int readScoreResponse(int table) {
        // Reads the whole reply as characters in a single call, then closes the connection and
        // stream whether or not reading succeeded.
        boolean ok = true;
        try {
            try {
                input = connection.openInputStream();
                int b;
                while ((b = input.read()) != -1) {
                    responseBuffer.append((char) b);
                }
            } finally {
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
                if (input != null) {
                    input.close();
                    input = null;
                }
            }
        } catch (Throwable e) {
            ok = false;
        }
        return ok ? -1 : 0;
    }

    /**
     * Reads an hsresult XML reply. Up to ten highscores entries overwrite this table's names, cut
     * to 10 characters, and scores. The user element gives a new id when one was needed and the
     * player's rank: rank 3 is stored as row 2, rank 15 as -1. Succeeds only when the rank, plus
     * the id if needed, was read.
     */
    private boolean parseHighScore(int table) {
        System.gc();
        int parsedCount = 0;
        XmlNode root = XmlNode.parse(responseBuffer.toString());
        if (!root.malformed && root.getTagName().equals("hsresult")) {
            XmlNode listNode = XmlNode.findChildOf(root, "highscores");
            if (listNode != null) {
                System.out.println("update highscore=========");
                for (int i = 0; i < listNode.getChildCount() && i < 10; i++) {
                    XmlNode entryNode = listNode.getChild(i);
                    XmlNode nameNode = entryNode.findChild("name");
                    XmlNode scoreNode = entryNode.findChild("score");
                    if (nameNode != null && scoreNode != null) {
                        String player = nameNode.getText();
                        short nameBase = Assets.textOffset(menuData, 0, 247 + 10 * (table - 1) + i);
                        int playerLen = Math.min(player.length(), 10);
                        Assets.copyString(player, 0, playerLen, menuData, nameBase);
                        highScores[10 * (table - 1) + i] = Long.parseLong(scoreNode.getText());
                    }
                }
            }
            XmlNode userNode = XmlNode.findChildOf(root, "user");
            if (userNode != null) {
                if (needsUserId) {
                    XmlNode idNode = userNode.findChild("id");
                    if (idNode != null) {
                        int value = Integer.parseInt(idNode.getText());
                        GameContext.store.setInt(71, value);
                        GameContext.resetSave();
                        parsedCount++;
                    }
                }
                XmlNode rankNode = userNode.findChild("rank");
                if (rankNode != null) {
                    int rank = Integer.parseInt(rankNode.getText());
                    if (rank <= 10) {
                        rankings[table - 1] = rank - 1;
                    } else {
                        rankings[table - 1] = -1;
                    }
                    parsedCount++;
                }
            }
        }
        return needsUserId ? parsedCount == 2 : parsedCount == 1;
    }

    /**
     * Loads once: names from record 77 into the text area from 247, scores from record 78 and
     * ranks from record 79.
     */
    private void loadHighScores() {
        if (highScores == null) {
            highScores = new long[30];
            rankings = new int[3];
            short scoresPtr = Assets.textOffset(menuData, 0, 247);
            GameContext.store.readBytesAt(77, menuData, scoresPtr);
            GameContext.store.readLongs(78, highScores);
            GameContext.store.readInts(79, rankings);
        }
    }

    /**
     * Writes back 330 bytes of name text from text 247, the thirty scores and three ranks, then
     * calls resetSave.
     */
    private void saveHighScores() {
        short scoresPtr = Assets.textOffset(menuData, 0, 247);
        GameContext.store.writeBytesRange(77, menuData, scoresPtr, 330);
        GameContext.store.writeLongs(78, highScores, 30);
        GameContext.store.writeInts(79, rankings, 3);
        GameContext.resetSave();
    }

    /**
     * Moves only when the cursor is visible and the cell lies within 0..maxCol and 0..maxRow
     * inclusive; returns whether it moved.
     */
    public boolean tryMoveCursor(int col, int row) {
        if (cursor.isVisible() && col >= 0 && col <= maxCol && row >= 0 && row <= maxRow) {
            cursorCol = col;
            cursorRow = row;
            updateCamera();
            return true;
        }
        return false;
    }

    /**
     * Centres the world view on the cursor cell and places the cursor sprite over it. The sprite's
     * depth is 8 above the cell's depth.
     */
    public void updateCamera() {
        lastCol = cursorCol;
        lastRow = cursorRow;
        int centerY = GameContext.cellY(lastCol, lastRow);
        int camX = GameContext.cellX(lastCol, lastRow) - Bootstrap.getScreenWidth() / 2;
        int camY = centerY - Bootstrap.getScreenHeight() / 2;
        int scrollX;
        // odd rows of the map are shifted by half a tile
        if (lastRow % 2 == 0) {
            scrollX = camX + (GameContext.board.tileWidth / 2 + 5);
        } else {
            scrollX = camX - (GameContext.board.tileWidth / 2 - 5);
        }
        GameContext.world.setOrigin(scrollX, camY);
        if (cursor != null) {
            int frameY = GameContext.cellY(cursorCol, cursorRow);
            int frameX = GameContext.cellX(cursorCol, cursorRow);
            int spriteX = frameX - cursor.getWidth() / 2;
            int spriteY = frameY - cursor.getHeight() / 2;
            cursor.setPosition(spriteX, spriteY);
            cursor.depth = GameContext.depthAt(frameX, frameY) + 8;
        }
    }

    /**
     * Each move goes through tryMoveCursor, so it is ignored at the map edge or while the cursor
     * is hidden.
     */
    public void moveLeft() {
        tryMoveCursor(cursorCol - 1, cursorRow);
    }

    public void moveRight() {
        tryMoveCursor(cursorCol + 1, cursorRow);
    }

    public void moveUp() {
        tryMoveCursor(cursorCol, cursorRow - 1);
    }

    public void moveDown() {
        tryMoveCursor(cursorCol, cursorRow + 1);
    }

    /**
     * A hidden cursor also blocks tryMoveCursor.
     */
    public void setCursorVisible(boolean value) {
        cursor.setVisible(value);
    }

    public Plot getCurrentEntry() {
        return GameContext.board.cellAt(cursorCol, cursorRow);
    }

    /**
     * Applies the request queued on an earlier frame, including those from outside paint such as
     * startRound or openPlot, and marks only that frame as entering.
     */
    private void updateState() {
        if (queuedState != -1) {
            stateId = queuedState;
            entering = true;
            queuedState = -1;
        } else {
            entering = false;
        }
    }

    // a lower priority value wins over requests made earlier in the same frame
    public void queueState(int nextState, byte priority) {
        if (priority < queuedPriority) {
            queuedState = nextState;
            queuedPriority = priority;
        }
    }

    /**
     * Allocates eight sound slots on the first call. pct -1 loads every sound not yet loaded;
     * otherwise slot pct / 12 is loaded, so 30 percent loads slot 2 and 96 or more loads nothing.
     * When slot 0 has just loaded and sound is on, sound 0 starts.
     */
    private void loadSounds(int pct) {
        boolean started = false;
        if (soundHandles == null) {
            soundHandles = new int[8];
            for (int i = 0; i < 8; i++) {
                soundHandles[i] = -1;
            }
            SoundPlayer.allocate(8);
            SoundPlayer.enable();
        }
        if (pct == -1) {
            for (int i = 0; i < 8; i++) {
                loadSound(i);
            }
            return;
        }
        if (soundHandles != null) {
            int slot = pct / 12;
            if (slot < 8) {
                started = loadSound(slot);
            }
            if (started && slot == 0) {
                GameContext.soundEnabled = GameContext.store.getBoolean(3);
                if (GameContext.soundEnabled) {
                    playSound(0);
                }
            }
        }
    }

    /**
     * Loads a sound once and returns true only when this call loaded it. Indices 4 to 7 pass 7
     * rather than 0 as the second argument.
     */
    private boolean loadSound(int index) {
        String[] paths = {"/Theme", "/sell", "/buy", "/Event", "/Welcome", "/Grats", "/Future", "/Mistakes"};
        if (soundHandles[index] == -1) {
            int repeat = 0;
            if (index >= 4) {
                repeat = 7;
            }
            soundHandles[index] = SoundPlayer.load(paths[index], repeat, 1, true);
            return true;
        }
        return false;
    }

    /**
     * Plays only when sounds are allocated, sound is enabled and that slot has loaded; returns
     * whether it played.
     */
    public boolean playSound(int index) {
        if (soundHandles != null && GameContext.soundEnabled && soundHandles[index] != -1) {
            SoundPlayer.play(soundHandles[index], 0);
            return true;
        }
        return false;
    }

    /**
     * Wraps a menuData text in place to the screen width, after its content changes and before it
     * is laid out.
     */
    private void wrapText(int labelId) {
        short ptr = Assets.textOffset(menuData, 0, labelId);
        Assets.wrapLines(menuData, ptr, Bootstrap.getScreenWidth());
    }

    /**
     * Draws an up arrow left of centre and a down arrow right of centre at the bottom of the
     * screen, each only when that direction can scroll.
     */
    private void paintArrows(Graphics g, boolean up, boolean down) {
        int center = screenWidth >> 1;
        g.setColor(16563712);
        int x1 = center - 5;
        int y1 = screenHeight - 7;
        int x2 = center + 5;
        int y2 = screenHeight - 2;
        if (up) {
            g.drawLine(x1, y1, x1 - 4, y1 + 5);
            g.drawLine(x1, y1, x1 + 4, y1 + 5);
            g.drawLine(x1 - 4, y1 + 5, x1 + 4, y1 + 5);
        }
        if (down) {
            g.drawLine(x2, y2, x2 - 4, y2 - 5);
            g.drawLine(x2, y2, x2 + 4, y2 - 5);
            g.drawLine(x2 - 4, y2 - 5, x2 + 4, y2 - 5);
        }
    }
}
