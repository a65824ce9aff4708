/*
 * Models one cell of a staggered map grid: its kind, variant, level, health and lifecycle state,
 * plus the sprites that draw it. The constructor builds the cell's sprites and adds them to
 * GameContext.world. start assigns kind and level, while setState and restart move the cell
 * between states and drive a timed build animation through animate. update advances the cell by
 * the shared board step index: it drains health during a sale, restores it while paused and
 * applies month-end wear. Price, income and bonus are cached fields recomputed from the price
 * tables, the board percentages and neighbouring cells' payouts, so computePrice must run before
 * updateBonus and getPrice read basePrice.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class Plot {
    private byte kind;   // plot type
    private byte slot;    // visual variant within type
    private byte level;   // upgrade level: 0, 1 or 2
    private int state;   // plot state
    /**
     * Board step index at which the current state began; setState stamps it and update measures
     * elapsed from it.
     */
    private int startTime;
    /**
     * Steps since startTime, refreshed by update only when the step index changes; animate reads
     * it as one frame per 7 steps.
     */
    private int elapsed;
    private int stage;
    /**
     * Last build frame applied; it is -1 after setState or restart, so the next animate starts
     * again from frame 0.
     */
    private int frame;

    /**
     * Sheet holding every kind and level, cut into frames a third of the first image's width wide;
     * computeFrame picks the frame.
     */
    public ImageSprite baseSprite;
    /**
     * centerX and baseY anchor the cell on screen and are fixed in init from col and row; moveTo
     * sets offsetX and offsetY as absolute shifts from that anchor.
     */
    public int centerX = 0, baseY = 0, offsetX = 0, offsetY = 0;

    private int col, row;
    /**
     * Three bar and tick pairs, one per level stage, shown only during the build animation; both
     * sprites of a pair are cut from the same two-frame image.
     */
    private ImageSprite[] frameSprites;
    private ImageSprite[] tickSprites;
    private ImageSprite labelSprite;
    private ImageSprite markerSprite;
    private ImageSprite coinSprite;
    /**
     * null while vacant; setTenant keeps label, coin and marker visibility in step with it.
     */
    private Tenant tenant;
    private int basePrice = 0;   // cached plot price
    private int income = 0;      // cached income estimate
    private int bonus = 0;       // cached bonus
    private byte health = 100;   // health, clamped to 0..100
    /**
     * Set by computeBonus and nonzero only for a stable cell of kind 1 to 4; getBonus returns it
     * and getIncome scales it.
     */
    private int rate = 0;
    /**
     * True only for kinds 1 to 4 after start, and false again after release; isReady requires it.
     */
    private boolean active = false;
    private int lastSpawnTime;   // step index of the last particle spawn
    private int recoverySteps;   // number of steps for health to recover
    private int missingHealth;   // health missing when recovery started
    private byte clientNeighborCount;  // count of neighbours of kind 5
    private byte emptyNeighborCount;   // count of neighbours of kind 6
    private int upkeep;          // cost charged per level
    /**
     * False when payUpkeep could not charge, and month-end wear in update is then 4 health instead
     * of 2. harvest and forceHarvest set it back to true.
     */
    public boolean canAfford = true;
    /**
     * True while health is recovering after a harvest: update heals instead of wearing, canSell is
     * false and harvest does nothing. setTenant clears it.
     */
    public boolean paused = false;

    // states and kinds as the board reads them from save and sets them on a new map
    public static final byte ST_NONE = 0, ST_SOLD = 1, ST_SPROUT = 2, ST_SELL = 4, ST_STABLE = 5;
    public static final byte TYPE_CLIENT = 5, TYPE_NONE = 6;

    /**
     * Prices per level 0 to 2, doubling each level. lookupPrice maps kind 1 to A, 2 to C, 3 to D
     * and 4 to B, so kind 4 has the highest prices.
     */
    public static final int[] RATE_BY_LEVEL_A = {
        2000000, 4000000, 8000000
    };
    public static final int[] RATE_BY_LEVEL_B = {
        3500000, 7000000, 14000000
    };
    public static final int[] RATE_BY_LEVEL_C = {
        3000000, 6000000, 12000000
    };
    public static final int[] RATE_BY_LEVEL_D = {
        2500000, 5000000, 10000000
    };

    /**
     * baseImages must hold at least one image; its first entry sets the base frame size.
     */
    public Plot(int col, int row, Image[] baseImages) {
        this.col = col;
        this.row = row;
        this.init(baseImages);
    }

    private void init(Image[] baseImages) {
        slot = 0;
        kind = 0;
        level = 0;
        state = 0;
        frame = 0;
        startTime = 0;
        tenant = null;
        basePrice = 0;
        income = 0;
        bonus = 0;
        health = 100;
        active = false;
        // Starting 200 steps back lets canSell pass the spawn cooldown as soon as the step index
        // is above 0.
        lastSpawnTime = -200;
        upkeep = 0;
        canAfford = true;
        paused = false;

        baseSprite = new ImageSprite(baseImages, baseImages[0].getWidth() / 3, baseImages[0].getHeight());
        GameContext.world.add(baseSprite);

        Image tickImage = null;
        frameSprites = new ImageSprite[3];
        tickSprites = new ImageSprite[3];
        // Each of the three levels gets a bar sprite on frame 1 and a tick sprite on frame 0, both
        // hidden until animate shows them.
        tickImage = Assets.loadImage(32);
        if (tickImage != null) {
            int tickWidth = tickImage.getWidth() / 2;
            int iStep;
            for (iStep = 0; iStep < 3; iStep++) {
                frameSprites[iStep] = new ImageSprite(tickImage, tickWidth, tickImage.getHeight());
                frameSprites[iStep].setFrame(1);
                frameSprites[iStep].setVisible(false);
                GameContext.world.add(frameSprites[iStep]);
                tickSprites[iStep] = new ImageSprite(tickImage, tickWidth, tickImage.getHeight());
                tickSprites[iStep].setFrame(0);
                tickSprites[iStep].setVisible(false);
                GameContext.world.add(tickSprites[iStep]);
            }
        }

        Image signImage = null;
        signImage = Assets.loadImage(38);
        if (signImage != null) {
            labelSprite = new ImageSprite(signImage, signImage.getWidth() / 4, signImage.getHeight());
            int i = 0;
            // The sequence alternates a number with a frame index, and i++ counts the indices 0 to
            // 3 across the image's four frames.
            int[] seq = {100, i++, 200, i++, 290, i++, 350, i++};
            labelSprite.setAnimation(seq, 130);
            GameContext.world.add(labelSprite);
        }

        Image overImage = null;
        overImage = Assets.loadImage(40);
        if (overImage != null) {
            markerSprite = new ImageSprite(overImage, overImage.getWidth() / 3, overImage.getHeight());
            int i = 0;
            // The last pair names frame 1 rather than i, since this image is cut into only three
            // frames.
            int[] seq = {100, i++, 200, i++, 300, i++, 400, 1};
            markerSprite.setAnimation(seq, 130);
            GameContext.world.add(markerSprite);
        }

        Image coinImage = null;
        coinImage = Assets.loadImage(41);
        if (coinImage != null) {
            coinSprite = new ImageSprite(coinImage, coinImage.getWidth() / 2, coinImage.getHeight());
            int i = 0;
            int[] seq = {500, i++, 1000, i++};
            coinSprite.setAnimation(seq, 130);
            GameContext.world.add(coinSprite);
        }

        // The base depth comes from the anchor. Label, marker and coin sit at fixed offsets of 7,
        // 6 and 5 from it, so their order among themselves never changes.
        centerX = GameContext.cellX(this.col, row);
        baseY = GameContext.cellY(this.col, row);
        offsetX = 0;
        offsetY = 0;
        baseSprite.depth = GameContext.depthAt(centerX, baseY);
        labelSprite.depth = baseSprite.depth + 7;
        markerSprite.depth = baseSprite.depth + 6;
        coinSprite.depth = baseSprite.depth + 5;

        int frameY, iStep;
        for (iStep = 0; iStep < 3; iStep++) {
            // Bars rise 10 pixels per level, and each tick sits 8 pixels below its bar. With baseY
            // 100 and tileHeight 30, bar 0 is at y 85 and bar 2 at y 65.
            frameY = baseY - GameContext.board.tileHeight + 15 - iStep * 10;
            frameSprites[iStep].setPosition(centerX - frameSprites[iStep].getWidth() / 2, frameY);
            // Bars get depths below the base's and ticks above it, one step further per level, so
            // no bar or tick ties with the base.
            frameSprites[iStep].depth = baseSprite.depth + (-1 * (iStep + 1));
            tickSprites[iStep].setPosition(centerX - tickSprites[iStep].getWidth() / 2, frameY + 8);
            tickSprites[iStep].depth = baseSprite.depth + (iStep + 1);
        }
        // Positions base, label, marker and coin at zero offset; the loop above only placed the
        // bars.
        moveTo(0, 0);
    }

    /**
     * Sets state to 1 directly instead of calling setState, so startTime and the animation
     * counters keep their values and setState(ST_SOLD), which calls this, does not recurse. The
     * calls at the end run in order: computePrice stores basePrice before updateBonus derives
     * income from it. For example, kind 1 at level 1 gets basePrice 4,000,000 first.
     */
    public void start(byte pType, int pSlot, int pLevel) {
        slot = (byte) pSlot;
        kind = pType;
        level = (byte) pLevel;
        state = 1;
        rate = 0;
        upkeep = 1000 * level;
        paused = false;

        switch (kind) {
            case 1:
                active = true;
                break;
            case 2:
                active = true;
                break;
            case 3:
                active = true;
                break;
            case 4:
                active = true;
                break;
            case TYPE_CLIENT:
                active = false;
                break;
            case TYPE_NONE:
                active = false;
                // This reset comes after upkeep is set, so a kind 6 plot started at a higher
                // level keeps that level's sell price.
                level = 0;
                break;
            default:
                active = false;
                break;
        }
        this.refreshSprite();
        this.computePrice();
        this.updateBonus();
    }

    /**
     * Enters pState and restarts its timer at the current step index; frame -1 makes the next
     * animate replay from frame 0.
     */
    public void setState(byte pState) {
        state = pState;
        startTime = GameContext.board.getStepIndex();
        elapsed = 0;
        stage = 0;
        frame = -1;

        switch (state) {
            case ST_NONE:
                // Here and in states 2 and 3 the state is not ST_STABLE, so computeBonus only
                // resets rate to 0.
                this.computeBonus();
                health = 100;
                this.setBaseVisible(false);
                break;
            case ST_SOLD:
                // start turns the cell into a kind 6 plot at level 0 with price, income and upkeep
                // 0, and sets state to 1 again.
                this.start(TYPE_NONE, 0, 0);
                this.setBaseVisible(true);
                this.setLabelVisible(false);
                this.setMarkerVisible(false);
                this.setCoinVisible(false);
                break;
            case ST_SPROUT:
                this.computeBonus();
                health = 100;
                break;
            case 3:
                this.computeBonus();
                health = 100;
                break;
            case ST_SELL:
                // Starting a sale costs 15 health; setHealth clamps the result, so 10 health
                // becomes -5 and then 0.
                this.setHealth((byte) (health - 15));
                break;
            case ST_STABLE:
                // Becoming stable does not recompute rate; it stays at what computeBonus last set.
                this.setBaseVisible(true);
                break;
            default:
                break;
        }
    }

    /**
     * Restores a cell from a saved state and start step. Because pStartTime is kept, elapsed may
     * already span several frames, and the loop below applies them through animate as if they had
     * run live. Health returns to 100, and rate is recomputed for pState.
     */
    public void restart(byte pState, int pStartTime) {
        state = pState;
        startTime = pStartTime;
        elapsed = GameContext.board.getStepIndex() - startTime;
        stage = 0;
        frame = -1;

        this.computeBonus();
        health = 100;
        this.setBaseVisible(false);
        // replay the animation steps until the frame no longer advances
        int f;
        do {
            f = frame;
            this.animate();
        } while (f != frame);
    }

    /**
     * Example for a stable kind 1 plot at level 0, board percentage 50 and getRate equal to the
     * 2,000,000 price. 2*2*200 = 800, and *50/100 = 400. price/100 = 20000, and 2,000,000/20000 =
     * 100. Then 400*100/100 = 400. getRate first recomputes the neighbour-based bonus. getPrice
     * must be at least 100, which holds for kinds 1 to 4 once start has set basePrice.
     */
    public void computeBonus() {
        if (state == ST_STABLE && kind >= 1 && kind <= 4) {
            byte bonusPct = GameContext.board.percentages[kind - 1];
            rate = (2 + level) * (2 + level) * 200 * bonusPct / 100 * (getRate() / (getPrice() / 100)) / 100;
        } else {
            rate = 0;
        }
    }

    public int getCol() {
        return col;
    }

    public int getRow() {
        return row;
    }

    public int getState() {
        return state;
    }

    public int getKind() {
        return kind;
    }

    public int getLevel() {
        return level;
    }

    public int getSlot() {
        return slot;
    }

    public int getStartTime() {
        return startTime;
    }

    /**
     * Counts any state but 0 and 1 for kinds up to 4, kind 0 included.
     */
    public boolean isBusy() {
        return state != ST_NONE && state != ST_SOLD && kind <= 4;
    }

    public boolean isReady() {
        return active && state == ST_STABLE;
    }

    public Tenant getTenant() {
        return tenant;
    }

    /**
     * Returns rate from computeBonus, not the bonus field that getRate returns.
     */
    public int getBonus() {
        return rate;
    }

    public byte getHealth() {
        return health;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Scales rate by a fixed factor per kind: rate 400 on kind 2 gives 225*400 = 90,000. Other
     * kinds give 0.
     */
    public int getIncome() {
        int multiplier = 0;
        switch (kind) {
            case 1:
                multiplier = 150;
                break;
            case 2:
                multiplier = 225;
                break;
            case 3:
                multiplier = 188;
                break;
            case 4:
                multiplier = 263;
                break;
            default:
        }
        return multiplier * this.rate;
    }

    public int payUpkeep() {
        // The price must be strictly greater than upkeep. When it is not, nothing is charged
        // and canAfford goes false, which doubles the health loss in update.
        if (GameContext.creature.getClampedScore() > upkeep) {
            canAfford = true;
            GameContext.creature.subtractScore(upkeep);
        } else {
            canAfford = false;
        }
        // upkeep is returned whether or not it was charged; canAfford records which.
        return upkeep;
    }

    /**
     * Vacant cells show the label and, below 51 health, the coin; occupied cells hide both. Either
     * way paused clears and the marker hides, which ends a recovery in progress.
     */
    public void setTenant(Tenant who) {
        tenant = who;
        if (tenant == null) {
            this.setLabelVisible(true);
            if (health < 51) {
                this.setCoinVisible(true);
            }
        } else {
            this.setLabelVisible(false);
            this.setCoinVisible(false);
        }
        paused = false;
        this.setMarkerVisible(false);
    }

    public void setHealth(byte byteValue) {
        if (byteValue < 0) {
            byteValue = 0;
        } else if (byteValue >= 100) {
            byteValue = 100;
        }
        // While a vacant cell recovers, the marker animation is rebuilt with numbers scaled by the
        // new health: 40 gives 40, 120, 160 and 280.
        if (this.getTenant() == null && paused) {
            int i = 0;
            int[] seq = {byteValue, i++, byteValue * 3, i++, byteValue * 4, i++, byteValue * 7, 1};
            markerSprite.setLooping(true);
            markerSprite.setAnimation(seq, 130);
            markerSprite.start();
        }
        health = byteValue;
        // The coin tracks health only while vacant: at 50 it shows and at 51 it hides.
        if (this.getTenant() == null) {
            if (health < 51) {
                this.setCoinVisible(true);
            } else {
                this.setCoinVisible(false);
            }
        }

    }

    /**
     * Shows the frame for the current kind, variant and level, and moves the label to that level's
     * height.
     */
    private void refreshSprite() {
        baseSprite.setFrame(Plot.computeFrame(kind, slot, level));
        this.placeLabel();
    }

    // frame index in the base sprite sheet: three level frames per type slot
    public static int computeFrame(int typeIndex, int variantIndex, int levelIndex) {
        int typeSlot = -1;
        switch (typeIndex) {
            case 0:
                typeSlot = 0;
                break;
            case 1:
                typeSlot = 0 + variantIndex;
                break;
            case 2:
                typeSlot = 3 + variantIndex;
                break;
            case 3:
                typeSlot = 6 + variantIndex;
                break;
            case 4:
                typeSlot = 9 + variantIndex;
                break;
            case TYPE_CLIENT:
                typeSlot = 12;
                break;
            case TYPE_NONE:
                typeSlot = 13;
                break;
            default:
                break;
        }
        // For kind 2, variant 1, level 2, typeSlot is 4, giving 3*4+2 = 14; kind 6 takes frames 39
        // to 41. For kinds 1 to 4, variantIndex must stay 0 to 2 to remain inside the kind's three
        // slots.
        return 3 * typeSlot + levelIndex;
    }

    public void setBaseVisible(boolean pMode) {
        if (this.baseSprite == null) {
            return;
        }
        if (pMode) {
            this.baseSprite.setVisible(true);
        } else {
            baseSprite.setVisible(false);
        }
    }

    public void setMarkerVisible(boolean pMode) {
        if (this.markerSprite == null) {
            return;
        }
        if (pMode) {
            markerSprite.start();
            markerSprite.setVisible(true);
        } else {
            markerSprite.stop();
            markerSprite.setVisible(false);
        }
    }

    /**
     * Each showing picks the sequence by health: below 25 the numbers are 250 and 500, otherwise
     * 750 and 1500. Hiding acts only on a visible coin.
     */
    public void setCoinVisible(boolean pMode) {
        if (this.coinSprite == null) {
            return;
        }
        if (pMode) {
            int i = 0;
            int[] seq;
            if (health < 25) {
                seq = new int[]{250, i++, 500, i++};
            } else {
                seq = new int[]{750, i++, 1500, i++};
            }
            coinSprite.setAnimation(seq, 130);
            coinSprite.setVisible(true);
            coinSprite.setLooping(true);
            coinSprite.start();
        } else if (coinSprite.isVisible()) {
            coinSprite.setVisible(false);
            coinSprite.stop();
        }
    }

    public void setLabelVisible(boolean pMode) {
        if (this.labelSprite == null) {
            return;
        }
        if (pMode) {
            labelSprite.start();
            labelSprite.setVisible(true);
        } else {
            labelSprite.stop();
            labelSprite.setVisible(false);
        }
    }

    /**
     * Raises the label over the base by a level-dependent amount. With a base 60 pixels high and
     * no offset, level 0 puts it at baseY-12 and a kind 6 plot at baseY-5.
     */
    private void placeLabel() {
        int yLoc = baseY + offsetY - baseSprite.getHeight() / 2;
        if (kind == TYPE_NONE) {
            yLoc += 25;
        } else {
            switch (level) {
                case 0:
                    yLoc += 18;
                    break;
                case 1:
                    yLoc += 6;
                    break;
                case 2:
                    yLoc -= 3;
                    break;
            }
        }
        // The cap compares with baseY alone, ignoring offsetY.
        if (yLoc > baseY) {
            yLoc = baseY;
        }
        labelSprite.setPosition(centerX + offsetX - labelSprite.getWidth() / 2, yLoc);
    }

    /**
     * Offsets replace earlier ones rather than adding to them.
     */
    public void moveTo(int deltaX, int deltaY) {
        offsetX = deltaX;
        offsetY = deltaY;
        if (this.baseSprite != null) {
            int xLoc = centerX - baseSprite.getWidth() / 2;
            int yLoc = baseY - baseSprite.getHeight() / 2;
            baseSprite.setPosition(xLoc + offsetX, yLoc + offsetY);
            this.placeLabel();
        } else {
            labelSprite.setPosition(centerX + offsetX, baseY + offsetY - 3);
        }
        markerSprite.setPosition(centerX + offsetX - markerSprite.getWidth() / 2, baseY + offsetY);
        // The coin is centred using the marker's width and shifted 5 pixels right of the marker.
        coinSprite.setPosition(centerX + offsetX + 5 - markerSprite.getWidth() / 2, baseY + offsetY);
    }

    /**
     * Restarts the build. setState(ST_SPROUT) restores health and stamps a new start,
     * setTenant(null) shows the label, and animate at elapsed 0 applies frame 0, which for level 0
     * also shows the base.
     */
    public void reset() {
        this.setState(ST_SPROUT);
        this.setTenant(null);
        this.setBaseVisible(false);
        this.setLabelVisible(true);
        this.animate();
    }

    /**
     * Applies one frame per 7 elapsed steps, walking every skipped frame in turn. Bars go up one
     * per level and the base appears with the top bar, then the bars come down top first. Level 0
     * turns stable at frame 2 (14 steps), level 1 at frame 4 (28) and level 2 at frame 6 (42).
     */
    public void animate() {
        int index = elapsed / 7;
        while (frame < index) {
            frame++;
            switch (frame) {
                case 0:
                case 1:
                    frameSprites[0].setVisible(true);
                    tickSprites[0].setVisible(true);
                    if (this.level == 0) {
                        this.setBaseVisible(true);
                        this.placeLabel();
                    } else {
                        // Until the base shows, the label follows the lowest tick: 2 pixels above
                        // it here, and 5 at frame 2.
                        labelSprite.setPosition(centerX - labelSprite.getWidth() / 2, tickSprites[0].y - 2);
                    }
                    break;
                case 2:
                    if (this.level == 0) {
                        frameSprites[0].setVisible(false);
                        tickSprites[0].setVisible(false);
                        this.setState(ST_STABLE);
                        // setState sets frame back to -1, so returning stops the loop from
                        // replaying frames against the old index.
                        return;
                    } else {
                        frameSprites[1].setVisible(true);
                        tickSprites[1].setVisible(true);
                        if (this.level == 1) {
                            this.setBaseVisible(true);
                            this.placeLabel();
                        } else {
                            labelSprite.setPosition(centerX - labelSprite.getWidth() / 2, tickSprites[0].y - 5);
                        }
                    }
                    break;
                case 3:
                    if (this.level == 1) {
                        frameSprites[1].setVisible(false);
                        tickSprites[1].setVisible(false);
                    } else {
                        frameSprites[2].setVisible(true);
                        tickSprites[2].setVisible(true);
                        this.setBaseVisible(true);
                        this.placeLabel();
                    }
                    break;
                case 4:
                    if (this.level == 1) {
                        frameSprites[0].setVisible(false);
                        tickSprites[0].setVisible(false);
                        this.setState(ST_STABLE);
                        return;
                    } else {
                        frameSprites[2].setVisible(false);
                        tickSprites[2].setVisible(false);
                    }
                    break;
                case 5:
                    frameSprites[1].setVisible(false);
                    tickSprites[1].setVisible(false);
                    break;
                case 6:
                    frameSprites[0].setVisible(false);
                    tickSprites[0].setVisible(false);
                    this.setState(ST_STABLE);
                    return;
            }
        }
    }

    /**
     * Ends any sale first so its particles are hidden, then enters state 3, which restores health
     * to 100 and clears rate. With active false, isReady stays false until start runs again.
     */
    public void release() {
        if (this.getState() == ST_SELL) {
            this.collect();
        }
        this.setState((byte) 3);
        paused = false;
        active = false;
        this.setMarkerVisible(false);
        this.setCoinVisible(false);
    }

    /**
     * Does nothing while paused. Without a tenant it charges calcYield. Recovery speed depends on
     * level: for example at 40 health and level 0, missingHealth 60 gives recoverySteps
     * 60*16/100 = 9, so health rises 6 per step.
     */
    public void harvest() {
        if (!paused) {
            int commission = this.calcYield();
            missingHealth = 100 - this.getHealth();
            recoverySteps = (missingHealth * (2 + 2 * (this.level + 1) * 7)) / 100;
            // Occupied cells are not charged; occupy and transfer set the tenant before calling
            // harvest.
            if (this.getTenant() == null) {
                GameContext.creature.subtractScore(commission);
            }
            paused = true;
            this.setMarkerVisible(true);
            canAfford = true;
            // A harvest during a sale ends the sale and returns the cell to ST_STABLE.
            if (this.getState() == ST_SELL) {
                this.collect();
            }
        }
    }

    /**
     * Starts a recovery like harvest, but charges nothing, runs even while paused and leaves a
     * sale going.
     */
    public void forceHarvest() {
        missingHealth = 100 - this.getHealth();
        recoverySteps = (missingHealth * (2 + 2 * (this.level + 1) * 7)) / 100;
        paused = true;
        this.setMarkerVisible(true);
        canAfford = true;
    }

    /**
     * Charges 0.4% of price per missing health point. Price 2,000,000 and health 40 give
     * 2,000,000/100 = 20000, then *40/100 = 8000, then *60 = 480,000. Full health costs 0.
     */
    public int calcYield() {
        return ((100 - this.getHealth())) * ((40 * (this.getPrice() / 100)) / 100);
    }

    /**
     * Needs a vacant, stable, non-paused cell that isBusy accepts, and more than 200 steps since
     * the last spawn.
     */
    public boolean canSell() {
        return this.isBusy() && this.getTenant() == null && !this.isPaused() && this.getState() == ST_STABLE
                && lastSpawnTime + 200 < GameContext.board.getStepIndex();
    }

    /**
     * Starts a sale. Unless already selling, every shared board particle is scattered around the
     * plot with Assets.random, given a depth 4 over the base and started. The spawn step is then
     * stamped and the state becomes ST_SELL, at a cost of 15 health. While selling, the particles
     * are only set to loop.
     */
    public void spawnParticles() {
        boolean flag = this.getState() != ST_SELL;
        int i;
        for (i = 0; i < GameContext.board.particleSprites.length; i++) {
            if (flag) {
                // The divisors shrink with level, from 8 and 6 at level 0 to 6 and 4 at level 2,
                // so the vertical offsets grow with level.
                GameContext.board.particleSprites[i].setPosition(centerX - baseSprite.getWidth() / 8
                        + Assets.random.nextInt() % (baseSprite.getWidth() / 4),
                        baseY - baseSprite.getHeight() / (-level + 8) + Assets.random.nextInt() % (baseSprite.getHeight() / (-level + 6)));
                GameContext.board.particleSprites[i].depth = baseSprite.depth + 4;
                GameContext.board.particleSprites[i].start();
                GameContext.board.particleSprites[i].setVisible(true);
                lastSpawnTime = GameContext.board.getStepIndex();
            } else {
                GameContext.board.particleSprites[i].setLooping(true);
            }
        }
        if (flag) {
            this.setState(ST_SELL);
        }
    }

    /**
     * Acts only during a sale: it hides every particle, returns to ST_STABLE with a new start
     * step, and clears the board's focusCell and the creature's phase.
     */
    public void collect() {
        if (getState() == ST_SELL) {
            for (int i = 0; i < GameContext.board.particleSprites.length; i++) {
                GameContext.board.particleSprites[i].stop();
                GameContext.board.particleSprites[i].setVisible(false);
            }
            this.setState(ST_STABLE);
            GameContext.board.focusCell = null;
            GameContext.creature.setPhase((byte) 0);
        }
    }

    /**
     * Per-step driver. Work tied to elapsed runs only when the step index has moved, so a second
     * call in the same step neither charges nor heals again. A sale costs 1 health and 1000 score
     * per step, a sprouting cell animates, and otherwise a paused cell heals.
     */
    public void update() {
        if (state == ST_NONE || state == ST_SOLD) {
            return;
        }
        boolean finished = false;
        byte newHealth = health;
        int currentTime = GameContext.board.getStepIndex() - startTime;
        if (currentTime != elapsed) {
            elapsed = currentTime;
            int thisStage = elapsed / 7;
            if (thisStage != stage) {
                stage = thisStage;
            }
            if (state == ST_SELL) {
                newHealth--;
                GameContext.creature.subtractScore(1000);
            } else if (state == ST_SPROUT) {
                this.animate();
            } else if (paused) {
                // recoverySteps is 0 when 6 or fewer points were missing at level 0, so health
                // jumps straight to 100.
                if (recoverySteps == 0) {
                    newHealth = 100;
                } else {
                    // Heals a fixed share each step. At level 2 with 60 missing, recoverySteps is
                    // 60*44/100 = 26 and 60/26 = 2, so 30 steps reach 100.
                    newHealth += missingHealth / recoverySteps;
                }
                if (newHealth >= 100) {
                    newHealth = 100;
                    finished = true;
                    // paused clears before setHealth runs below, so the marker animation is not
                    // rebuilt for the final value; the marker is then hidden.
                    paused = false;
                }
            }
        }
        // Income is refreshed at each week change from current health, in every state but 0 and 1.
        if (GameContext.board.hasWeekChanged()) {
            this.updateBonus();
        }
        // Month-end wear hits only stable cells that are not recovering: 2 health, or 4 if the
        // last upkeep went unpaid.
        if (GameContext.board.isMonthEnd() && this.state == ST_STABLE) {
            if (!paused && canAfford) {
                newHealth -= 2;
            } else if (!paused) {
                newHealth -= 4;
            }
        }
        // All changes pass through setHealth once, so clamping and the coin and marker updates
        // happen a single time.
        if (newHealth != health) {
            this.setHealth(newHealth);
        }
        if (finished) {
            this.setMarkerVisible(false);
        }
        // An occupied cell below 25 health is paused without showing the marker.
        if (this.getTenant() != null && newHealth < 25) {
            paused = true;
        }
    }

    /**
     * levelIndex must be 0 to 2. Kind 2 at level 1 reads RATE_BY_LEVEL_C[1] = 6,000,000, and kinds
     * outside 1 to 4 give 0.
     */
    public static int lookupPrice(int kindIndex, int levelIndex) {
        int amount = 0;
        switch (kindIndex) {
            case 1:
                amount = RATE_BY_LEVEL_A[levelIndex];
                break;
            case 2:
                amount = RATE_BY_LEVEL_C[levelIndex];
                break;
            case 3:
                amount = RATE_BY_LEVEL_D[levelIndex];
                break;
            case 4:
                amount = RATE_BY_LEVEL_B[levelIndex];
                break;
        }
        return amount;
    }

    public int getPrice() {
        return basePrice;
    }

    public int computePrice() {
        basePrice = lookupPrice(kind, level);
        return basePrice;
    }

    /**
     * A fifth of neighborAverage; updateRate uses it as a kind 6 plot's bonus.
     */
    public int averagePrice() {
        return neighborAverage() / 5;
    }

    /**
     * Recomputes the cached bonus that getRate returns. Kind 5 gets 0 and kind 6 a fifth of the
     * neighbour average. Other kinds get a value built from income, the neighbours and the
     * creature's value for the kind.
     */
    public void updateRate() {
        int priceSpread = 0;
        switch (kind) {
            case TYPE_CLIENT:
                bonus = 0;
                break;
            case TYPE_NONE:
                bonus = averagePrice();
                break;
            default: {
                // neighborAverage runs on this line, before the counts below are read, so they
                // describe this cell's current neighbours. A neighbour average 1,000,000 above
                // basePrice adds 1000*20/100 = 200.
                priceSpread = (neighborAverage() - basePrice) / 1000 * 20 / 100;
                bonus = income / 1000 + priceSpread;
                // Each kind 5 neighbour adds 15% and each kind 6 neighbour removes 5% of the value
                // before adjustment. Income 2,200,000 gives 2200, and one kind 5 neighbour makes
                // it 2200+330 = 2530.
                bonus = bonus + clientNeighborCount * (bonus * 15 / 100) + emptyNeighborCount * (bonus * -5 / 100);
                // Dividing by 100 first drops the last two digits: 2530 with a creature value of
                // 10 becomes 25*110 = 2750, and the next line makes it 2,750,000.
                bonus = bonus / 100 * (100 + GameContext.creature.getValue(kind - 1));
                bonus = bonus * 1000;
            }
        }
    }

    /**
     * Recomputes before returning, so each call scans the eight neighbours again.
     */
    public int getRate() {
        this.updateRate();
        return bonus;
    }

    /**
     * Value this cell offers its neighbours: 200000 for kinds 5 and 6 or states 0 and 1, otherwise
     * the cached income. neighborValue screens out kinds 5 and 6 beforehand, so from there only
     * the state rule applies.
     */
    public int getPayout() {
        if (kind == TYPE_NONE || kind == TYPE_CLIENT) {
            return 200000;
        }
        if (this.getState() == ST_NONE || this.getState() == ST_SOLD) {
            return 200000;
        }
        return income;
    }

    // average payout of the eight surrounding cells; also counts kind 5 and kind 6 neighbours
    public int neighborAverage() {
        int[] neighbors = new int[8];
        int cnt = 0;
        clientNeighborCount = 0;
        emptyNeighborCount = 0;
        // Neighbours on the staggered grid are one column off in the same row, two rows off in the
        // same column, and the four cells one row off. For those four the column depends on row
        // parity: col and col-1 on even rows, col+1 and col on odd rows.
        neighbors[cnt++] = neighborValue(col - 1, row);
        neighbors[cnt++] = neighborValue(col, row - 2);
        neighbors[cnt++] = neighborValue(col + 1, row);
        neighbors[cnt++] = neighborValue(col, row + 2);
        neighbors[cnt++] = neighborValue(col + (row % 2), row - 1);
        neighbors[cnt++] = neighborValue(col + (row % 2), row + 1);
        neighbors[cnt++] = neighborValue(col - ((row + 1) % 2), row + 1);
        neighbors[cnt++] = neighborValue(col - ((row + 1) % 2), row - 1);
        // Only positive values count, so off-board, kind 5 and kind 6 neighbours do not lower the
        // mean: 2,000,000 and 200,000 with six zeros give 1,100,000.
        int sum = 0, k = 0;
        for (int i = 0; i < 8; i++) {
            if (neighbors[i] > 0) {
                sum = sum + neighbors[i];
                k++;
            }
        }
        if (k == 0) {
            return 0;
        } else {
            return sum / k;
        }
    }

    /**
     * col and row shadow the cell's own fields here. Besides returning a payout, it bumps the
     * neighbour counters that neighborAverage resets at its start.
     */
    public int neighborValue(int col, int row) {
        Plot neighbor = GameContext.board.cellAt(col, row);
        if (neighbor == null) {
            return 0;
        } else if (neighbor.getKind() == TYPE_CLIENT) {
            clientNeighborCount++;
            return 0;
        } else if (neighbor.getKind() == TYPE_NONE) {
            emptyNeighborCount++;
            return 0;
        } else {
            return neighbor.getPayout();
        }
    }

    /**
     * Recomputes income for kinds 1 to 4 from basePrice, health and the kind's board percentage;
     * computePrice must have set basePrice. At 2,000,000, health 100 and percentage 50: 20000*100
     * + 20000*20 + 200,000 = 2,600,000. At health 0 the first term halves, giving 1,600,000.
     */
    public void updateBonus() {
        switch (kind) {
            case 1:
            case 2:
            case 3:
            case 4: {
                byte bonusValue = GameContext.board.percentages[kind - 1];
                income = basePrice / 100 * (50 + health / 2) + basePrice / 100 * ((bonusValue * 10) / 25) + basePrice / 10;
                // A zero result, such as from basePrice 0, is stored as 1.
                if (income == 0) {
                    income = 1;
                }
                break;
            }
            case TYPE_CLIENT:
                income = 0;
                break;
            case TYPE_NONE:
                income = 0;
                break;
            default:
                income = 0;
                break;
        }
    }
}
