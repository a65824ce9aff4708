/*
 * Holds one map event's data and runs it against the GameCanvas it is given. The add methods fill
 * preallocated arrays slot by slot, and isEnabled gates the event on its run limit and flag
 * conditions. execute is first called with a null Graphics to arm the event, then called again to
 * move it on one step per call. init and applyActions write the action cells into the canvas's
 * tileIds, collisionMap and overlayIds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 地图事件，由 GameCanvas.loadMap 读入。
 * 执行顺序：对话 -> 剧情战斗 -> 物品、旗标、地图修改 -> 传送。
 */
public class MapEvent {
    public byte trigger;    //0 = 面前按5键, 1 = 踩上
    public int id;
    public int x;
    public int y;
    public short[][] conditions;    //{旗标编号, 值}，全部相等时事件可用
    public short[][] results;    //{道具编号, 数量}
    public String[] texts;    //对话
    public byte[] textFaces;    //对话头像（-1 为无）
    public short[] flagIds;    //结束时设置的旗标
    public short[] flagValues;
    public byte[][] actions;    //地图修改 {x, y, 图块, 碰撞, 覆盖层}
    public int[] enemies = new int[3];    //剧情战斗的敌人类型（< 3 为空）
    public int[] teleport = null;    //{地图, x, y}
    public int limit;    //每次进入地图后可执行的次数（0 为不限）
    public int runs;
    public int step;    //当前步骤
    /**
     * Fill counters of the add methods: each add writes at its counter and moves it on, so the
     * arrays must be allocated before the first add, and an add beyond their length throws
     * ArrayIndexOutOfBoundsException.
     */
    private int conditionCount;
    private int resultCount;
    private int textCount;
    private int flagCount;
    private int actionCount;

    public void addCondition(int flagId, int value) {
        this.conditions[this.conditionCount][0] = (short) flagId;
        // The counter advances only on the second write, so the flag id and its value land in the
        // same row.
        this.conditions[this.conditionCount++][1] = (short) value;
    }

    public void addResult(int itemId, int amount) {
        this.results[this.resultCount][0] = (short) itemId;
        this.results[this.resultCount++][1] = (short) amount;
    }

    public void addText(String text, int face) {
        this.texts[this.textCount] = text;
        this.textFaces[this.textCount++] = (byte) face;
    }

    public void addFlag(int flagId, int value) {
        this.flagIds[this.flagCount] = (short) flagId;
        this.flagValues[this.flagCount++] = (short) value;
    }

    public void addAction(int tileX, int tileY, int tile, int collision, int overlay) {
        byte[] action = this.actions[this.actionCount++];
        action[0] = (byte) tileX;
        action[1] = (byte) tileY;
        action[2] = (byte) tile;
        action[3] = (byte) collision;
        action[4] = (byte) overlay;
    }

    public void setEnemies(int enemy1, int enemy2, int enemy3) {
        this.enemies[0] = enemy1;
        this.enemies[1] = enemy2;
        this.enemies[2] = enemy3;
    }

    public void setTeleport(int mapId, int tileX, int tileY) {
        this.teleport = new int[]{mapId, tileX, tileY};
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    // 读入后调用：旗标都已设好的事件已经做完，再做一次它的地图修改，重新进入地图时保持
    public void init(GameCanvas gc) {
        // An event that sets no flags never counts as done here, so init leaves its map cells
        // untouched.
        if (this.flagIds.length == 0) {
            return;
        }

        for (int i = 0; i < this.flagIds.length; ++i) {
            if (gc.flags[this.flagIds[i]] != this.flagValues[i]) {
                return;
            }
        }

        this.applyActions(gc);
    }

    // findEvent 在 gc.index 的循环中调用，这里只用局部变量
    public boolean isEnabled(GameCanvas gc) {
        // A limit of 0 means no cap; with limit 1, runs reaches 1 after one full run and the event
        // stays disabled.
        if (this.limit > 0 && this.runs >= this.limit) {
            return false;
        }

        // Every condition must match; an empty condition array leaves the event enabled.
        for (int i = 0; i < this.conditions.length; ++i) {
            if (gc.flags[this.conditions[i][0]] != this.conditions[i][1]) {
                return false;
            }
        }

        return true;
    }

    public void applyActions(GameCanvas gc) {
        for (int i = 0; i < this.actions.length; ++i) {
            byte[] action = this.actions[i];
            gc.tileIds[action[0]][action[1]] = action[2];
            gc.collisionMap[action[0]][action[1]] = action[3];
            gc.overlayIds[action[0]][action[1]] = action[4];
        }
    }

    // graphics 为 null（updatePlayer 中调用）时只开始事件；各步骤由 drawFrame 每帧在画完地图后调用执行，
    // 所以传送不会在同一帧的 drawMap 之前卸下地图
    public void execute(GameCanvas gc, Graphics graphics) {
        if (graphics == null) {
            // Resets step, so a repeated run starts again from its first text.
            this.step = 0;
            gc.eventActive = true;
            return;
        }

        // 等对话框关闭、战斗结束（胜利后回到 screenMode 2；失败时 GameCanvas 清除 eventActive）
        if (gc.messageActive || gc.screenMode == 3) {
            return;
        }

        // One text per call: with two texts, step 0 and step 1 each show one, and step 2 reaches
        // the battle check.
        if (this.step < this.texts.length) {
            gc.showMessage(this.texts[this.step], this.textFaces[this.step]);
            ++this.step;
            return;
        }

        if (this.step == this.texts.length) {
            // Step is raised before the check, so the call after a battle skips to the results
            // instead of starting the fight again; with no enemy type of 3 or more it falls
            // through in this same call.
            ++this.step;
            if (this.enemies[0] >= 3 || this.enemies[1] >= 3 || this.enemies[2] >= 3) {
                gc.clearBattleState();
                for (int i = 0; i < 3; ++i) {
                    if (this.enemies[i] >= 3) {
                        gc.addEnemy(this.enemies[i]);
                    }
                }

                gc.startBattle();
                return;
            }
        }

        for (int i = 0; i < this.results.length; ++i) {
            // Adds to column 0 of the item's row; a negative amount takes items away.
            gc.itemCounts[this.results[i][0]][0] += this.results[i][1];
        }

        for (int i = 0; i < this.flagIds.length; ++i) {
            gc.flags[this.flagIds[i]] = (byte) this.flagValues[i];
        }

        this.applyActions(gc);
        // Counts only runs that reached the end, which is what limit is checked against.
        ++this.runs;
        gc.eventActive = false;
        if (this.teleport != null) {
            // The player's tile is set before loadMap is called with the target map.
            gc.playerTileX = (short) this.teleport[1];
            gc.playerTileY = (short) this.teleport[2];
            gc.loadMap(this.teleport[0]);
        }
    }
}
