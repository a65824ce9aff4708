/*
 * Runs a tile-map role-playing game on one canvas. A thread started by the constructor repaints
 * about every 139 ms, and drawFrame hands each frame to one method chosen by screenMode (0 splash,
 * 1 title, 2 map, 3 battle, 4 sound prompt) and subState; that method both draws and handles the
 * pending key. keyPressed only stores a code in key, and handlers act on it during the next frame
 * and then reset it to 8888, meaning no key. State lives in shared fields, including scratch
 * counters such as index and colIndex that many methods overwrite. Every method except the
 * constructor returns early when its guardValue field differs from Guard.values.
 */
package unnamed;

import com.alcatelonetouchx.CanvasPlus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Extends the base canvas class and is also the Runnable whose run method drives repainting; the
 * constructor starts that thread.
 */
public class GameCanvas extends CanvasPlus implements Runnable {
    /**
     * Gates playMusic. drawFrame calls playMusic every frame, so while this is true the player is
     * started again each frame. toggleMusic, the sound prompt and the settings menu change it.
     */
    public boolean musicOn = false;
    /**
     * Looping MIDI player built once in loadMusic. It stays null if creation fails, and each start
     * or stop call sits in a try block that swallows the resulting exception.
     */
    public Player player;
    /**
     * The default font; its height, kept in fontHeight, sets the line spacing of menus and dialogs
     * and the page size in drawDialog.
     */
    public Font font = Font.getFont(0, 0, 0);
    public int fontHeight;
    /**
     * Set by the constructor to the newest canvas.
     */
    public static GameCanvas instance;
    /**
     * Fixed at 240 by the constructor rather than read from the canvas; every layout figure in
     * this class assumes 240 x 320.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int viewTilesW;  //可见区域的宽度（以块为单位）
    public static int viewTilesH;  //可见区域的高度（以块为单位）
    /**
     * Tiles kept between the view's left or top edge and the hero when loadMap centres the view: a
     * hero at tile 14 gives viewX 14 - 5 = 9.
     */
    public static int viewOffsetX;
    public static int viewOffsetY;
    public static boolean running;    //是否运行
    /**
     * Shared scratch fields. Many methods use index, colIndex, value and count as loop variables
     * or temporaries, so any call may overwrite them; a loop over one of them must not call a
     * method that uses the same field.
     */
    public int index;
    public int colIndex;
    public int count;
    public int value;
    public int tempIndex;
    public Image tileSheet; //图块集
    /**
     * Battle sprite images; the splash loads /f0.png to /f5.png into slots 0-5. drawAnimSprite
     * reads cartoon[frame] for party members and cartoon[spriteId] for enemies.
     */
    public Image[] cartoon;
    public Image hero;
    public Image npcSheet;    //NPC图
    public Image logo;
    /**
     * Four quarters of the title picture, drawn at (0,0), (120,0), (0,160) and (120,160); cleared
     * when a new game starts and reloaded when the title is shown again.
     */
    public Image[] titleImages = new Image[4];
    /**
     * Portraits. Slots 1-18 come from /1.png to /18.png and slot 0 stays null; drawMessage only
     * draws faces 1-18.
     */
    public Image[] faceImages;
    public Image swordImage;
    public Image skillEffect1;
    public Image skillEffect2;
    public Image skillEffect3;
    public Image magicResult;
    public Image backMenu;
    public Image menuLock;
    public Image selectImage;
    public Image popupImage;
    public Image chooseImage;
    public Image selectImage1;
    public Image barImage;
    public Image headImage;
    public Image mpImage;//蓝条
    public Image hpImage;//红条
    /**
     * Strip of glyphs of equal width that drawNumber indexes by digit.
     */
    public Image numberSheet;
    /**
     * Top-level screen: 0 splash, 1 title menu, 2 map and its menus, 3 battle, 4 sound prompt.
     * drawFrame dispatches on it.
     */
    public int screenMode = 0;
    public int subState = 0;  //当前状态子分支
    /**
     * While true, drawFrame runs events[activeEvent].execute after drawing the screen each frame,
     * so the event draws over the map.
     */
    public boolean eventActive = false;
    /**
     * While true, drawFrame hides the key from the screen handler and passes it to updateMessage
     * instead, so menus underneath do not react. drawMessage clears this flag when the text runs
     * out.
     */
    public boolean messageActive = false;
    /**
     * Pending key code. keyPressed stores it, and handlers reset it to 8888 once they have acted
     * on it; every handler treats 8888 as no key.
     */
    public int key = 0;
    /**
     * '\n' ends a line in drawDialog and drawWrappedText, and lines are also broken every 9
     * characters.
     */
    public String controlsText = "操作说明\n左软键 游戏菜单\n右软键 系统菜单\n数字键5 确定";
    public String aboutText = "[关于]\n示例软件\n工作室\n客服热线：\n000-00000000  \n客服邮箱：\nservice@mail.example";
    /**
     * Shown by drawDialog before a new game. drawDialog compares its text argument with this field
     * by reference to label the right soft key 跳过 instead of 返回.
     */
    public String storyText = "\u664b\u671d\u672b\u5e74\u516b\u738b\u4e4b\u4e71\u540e\u7684\u7fa4\u9b54\u96c4\u8d77\uff0c\u751f\u7075\u6d82\u70ad\u65f6\u4ee3\u3002\u4f53\u5185\u5c01\u5370\u4e0a\u53e4\u9b54\u517d\u7a77\u5947\u7684\u6606\u4ed1\u6d3e\u5f1f\u5b50\u8427\u5c9a\uff0c\u5728\u88ab\u9b54\u65cf\u706d\u5e08\u593a\u5144\u7684\u60e8\u7978\u4e4b\u540e\u594b\u53d1\u56fe\u5f3a\uff0c\n\u548c\u5e08\u95e8\u5f1f\u5b50\u4eec\u540c\u5fc3\u53cd\u6297\u9b54\u65cf\u7684\u5927\u52bf\u3002";
    public int mapId;//地图编号
    public byte spawnFlag = 0;
    public byte miscFlag = 0;
    /**
     * Read from the first byte of the map file as an unsigned value; together with mapHeight it
     * sizes the three map layers.
     */
    public short mapWidth = 0;//该地图的宽度
    public short mapHeight = 0;//该地图的高度
    /**
     * Map layers indexed [x][y], mapWidth by mapHeight, filled by loadMap. A negative tile id
     * paints black. Overlay ids index npcSheet, and a negative one draws nothing. Collision 1
     * blocks walking, and collision 2 draws the overlay over the hero instead of under it.
     */
    public byte[][] tileIds = null;
    public byte[][] collisionMap = null;
    public byte[][] overlayIds = null;
    /**
     * Enemy type ids read from the map file; updatePlayer picks random entries from the first
     * encounterGroupCount of them.
     */
    public byte[] encounterGroups = new byte[5];
    /**
     * Number of entries in encounterGroups that are real enemy types (3 or more), counted while
     * loading.
     */
    public byte encounterCount;
    /**
     * Per-mille chance of a battle after each completed step: the map file byte times 10, so a
     * byte of 5 gives 50, which is 5%. Zero never triggers, because rollChance(0) is always false.
     */
    public short encounterRate = 0;
    public byte encounterGroupCount;    //组数
    public int tilesPerRow; //每行多少个块
    public MapEvent[] events = null;//该地图的事件类
    /**
     * Set by findEvent; -1 when no event matched.
     */
    public byte activeEvent = -1;    //当前执行的事件
    public byte eventCount = 0;    //事件的数量
    public byte[][] monsterSpriteData = {new byte[0], new byte[0], new byte[0], {19, 7}, {33, 7}, {19, 7}, {19, 7},
            {24, 7}, {34, 7}, {35, 7}, {24, 7}, {35, 7}, {32, 6}, {28, 6}, {32, 11}, {32, 11}, {51, 9}, {28, 6},
            {28, 6}, {24, 6}, {24, 6}, {29, 8}, {23, 8}, {33, 8}, {70, 7}};
    public int[][] monsterBaseStats = {new int[0], new int[0], new int[0], {0, 0, 0, 0, 33, 37}, {-18, -23, 0, -1, 34, 7},
            {0, -25, 0, -9, 30, 15}, {0, -58, 0, -11, 30, 17}, {0, -30, 0, -10, 29, 16}, {0, -28, 0, -17, 34, 23},
            {-34, -29, 0, -11, 35, 16}, {0, -30, 0, -5, 29, 11}, {-30, -30, 0, -15, 51, 21}, {-82, -30, 0, -16, 44, 22},
            new int[0], {-41, -8, 2, -8, 30, 15}, {-41, -8, 2, -8, 30, 15},
            {-7, -19, 36, -3, 13, 8, -51, -19, 9, -3, 10, 8}, {-37, -23, 0, -7, 28, 10}, {-37, -23, 0, -7, 28, 10},
            {-39, -41, -2, -14, 27, 18}, {-39, -41, -2, -14, 27, 18}, {-7, -35, 3, -9, 26, 13}, new int[0],
            {-6, -47, 4, -8, 26, 13},
            {-23, -24, 7, -24, 12, 26, -3, -50, -3, -24, 10, 26, -41, -23, -11, -23, 12, 26, -20, -50, -20, -24, 10, 26,
            -58, -28, -28, -28, 12, 26, -38, -54, -38, -28, 10, 26}};
    public int[][] monsterGrowth = {new int[0], new int[0], new int[0], {0, 0, 0, 0, 19, 30}, {-18, -23, 0, -23, 34, 22},
            {0, -25, 0, -25, 30, 16}, {0, -58, 0, -27, 30, 16}, {0, -30, 0, -30, 29, 20}, {0, -28, 0, -28, 21, 12},
            {-34, -29, 0, -29, 35, 18}, {0, -30, 0, -30, 29, 25}, {-30, -30, 0, -30, 51, 15},
            {-82, -30, 0, -30, 44, 14}, {-25, -62, -2, -29, 33, 13, 3, -49, 3, -16, 23, 13}, {10, -41, 10, -24, 18, 16},
            {-11, -41, 7, -24, 24, 16}, {12, -20, 12, -20, 43, 17, -59, -38, -2, -10, 14, 7},
            {-8, -52, 13, -28, 16, 21}, {13, -52, 13, -33, 21, 26}, {1, -33, 1, -33, 37, 19},
            {-36, -30, 1, -30, 27, 16}, {-18, -46, 18, -20, 6, 11, -12, -56, 24, -19, 6, 10},
            {-8, -31, 10, -31, 12, 26, 0, -57, 0, -31, 10, 26}, {8, -34, 8, -34, 18, 26},
            {20, -41, 38, -41, 12, 26, 28, -67, 28, -41, 10, 26, -5, -28, 25, -28, 12, 26, 15, -54, 15, -28, 10, 26}};
    public byte[][] fightRewardIds = {{27, 6}, {26, 7}, {29, 6}, {0, 0}};
    public int[][] battleRewards = {{0, 0, 0, 0, 30, 37}, {0, 0, 36, 0, 29, 37}, {0, 0, 76, 0, 29, 37}, {0, 0, 0, 0, 30, 37},
            {0, 0, 36, 0, 29, 37}, {0, 0, 76, 0, 29, 37}, {4, -31, 4, -31, 17, 37}, {-58, -31, 0, -31, 30, 37},
            {-128, -31, 0, -33, 34, 37}, {-38, -31, 5, -11, 15, 27}};
    public int[][] emptyLists = {new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
            new int[0], new int[0]};
    /**
     * Hero tile coordinates. saveGame writes them with writeByte and loadGame reads them back with
     * readByte.
     */
    public short playerTileX = 0;
    public short playerTileY = 0;
    public byte moveOffsetX = 0;//人物移动的像素量,每走一步该值归零
    public byte moveOffsetY = 0;//人物移动的像素量,每走一步该值归零
    /**
     * 1 standing, 2 in the middle of a step; the menus only open while standing.
     */
    public byte moveState = 1;
    /**
     * 1 down, 2 up, 3 right, 4 left. This matches the key handling in updatePlayer and the row of
     * the hero sheet that drawPlayer picks.
     */
    public byte facing = 4;    //角色当前的方向
    /**
     * Counts the four frames of a step. Each frame adds 4 pixels to the offset, so four frames
     * cover one 16-pixel tile.
     */
    public byte moveFrame = 0;    //角色动画帧
    /**
     * Total experience needed to leave each level, filled by initData. Entry 0 is 16 and each
     * further gap grows by a fifth in integer maths, giving 16, 35, 57 and 83 for levels 1-4.
     */
    public int[] expTable = new int[50];
    /**
     * Event flags; initStats zeroes them and they are stored whole in the save record.
     */
    public byte[] flags = new byte[200];
    /**
     * Per member, 32 shorts: 0 join state (0 absent, 1 present, 2 revived this round), 1 level, 2
     * HP, 3 MP, 4 max HP, 5 max MP, 6 attack, 7 defence, 8 agility, 9 martial skill, 10-15 the
     * per-level gains added to 4-9, 20-22 the item ids equipped in the body, hand and foot slots,
     * 23-25 learned flags of the three skills, 26-28 their MP costs, and 29-31 their base power.
     */
    public short[][] partyStats = new short[3][32];
    public int[] partyExp = new int[3]; //三人的经验值
    public String[] partyNames = new String[3]; //三人的名字
    /**
     * Skill i has its name in column 2i and its description in column 2i + 1.
     */
    public String[][] skillNames = new String[3][6]; //技能名称与描述
    /**
     * Per item id: column 0 is the count held and column 1 the effect value. Ids 0-11 are
     * consumables, 12-18 weapons, 19-23 body armour, 24-27 boots, 28-34 special equipment, 35-39
     * quest items and 45 the unequip entry. For special item id, row 46 + (id - 28) holds
     * experience in column 0 and level in column 1.
     */
    public short[][] itemCounts = new short[70][2];
    public String[][] itemNames = new String[46][2]; //道具名称与描述(0为名称1为描述)
    /**
     * Per enemy type, 11 shorts: 0 HP, 1 attack, 2 defence, 3 agility, 4 experience given, 5 and 6
     * the first drop id and its per-mille chance, 7 and 8 the second drop id and chance, 9 minimum
     * damage dealt, 10 the per-mille roll applyDamage makes after an enemy hit. Types 0-2 are
     * never filled, because addEnemy treats a type below 3 as an empty slot.
     */
    public short[][] battleCharStats = new short[26][11];
    public GameMIDlet app;
    public long animTime = 0L;
    public int animCounter = 0;
    public int selectedIndex = 0;
    public long minFrameTime = 9999999L;
    public long frameStart;//当前时间
    public long sleepTime;//需要睡眠的时间
    /**
     * When true, the loop sleeps a flat 80 ms instead of topping each frame up to 139 ms.
     */
    public boolean fastMode = false;
    /**
     * Holds musicOn across a pause so resumeGame can restore it. It starts as false, because
     * musicOn is false when the fields initialise.
     */
    public boolean musicBackup = musicOn;
    /**
     * Key held back while a message box is open; 8888 means nothing is held.
     */
    public int savedKey;
    public Image soundPromptImage = null;
    public Image extraImage1 = null;
    public Image extraImage2 = null;
    public Image extraImage3 = null;
    /**
     * Time the current logo appeared; the next splash step sleeps until 1500 ms have passed since
     * then.
     */
    public long splashStart;
    public byte menuCursor = 0;            // 主菜单当前选项
    public String[] mainMenuItems = {"开始游戏", "继续游戏", "游戏帮助", "关于游戏", "退出游戏"};
    /**
     * Title entries. Confirming entry i sets subState to i + 1 in drawTitleMenu, and keyPressed
     * also acts directly on entries 3 and 5.
     */
    public String[] titleMenuItems = {"开始游戏", "继续游戏", "游戏帮助", "声音设置", "关于游戏", "退出游戏"};
    public Image titleSelectImage;
    public int scrollLine = 0;            // 对话框当前滚动行数
    /**
     * Page of the in-game menu: 0 party list, 1 member status, 2 equipment, 3 or 4 bag, 5 skills.
     */
    public byte menuPage;
    /**
     * Counts the ten frames of the curtain that opens after a map change.
     */
    public byte transitionStep = 0;
    /**
     * Indexed by mapId - 1, so it covers map ids 1-15.
     */
    public String[] mapNames = {"旻阳山顶", "山路", "天清观", "炼丹房", "桑野村北", "郎中居", "桑野村南", "村长居", "村外树林", "山洞",
            "金溪密林1", "金溪密林2", "山神洞1", "山神洞2", "山神洞3"};
    /**
     * After a successful save, the settings menu shows 保存成功 for three frames, counted here, and
     * then resets both fields.
     */
    public byte saveFlashFrames = 0;
    public boolean saveSuccess = false;
    public byte settingsCursor = 0;
    /**
     * Settings entries; entry 4 is drawn with the current music state appended.
     */
    public String[] settingsItems = {"返回游戏", "保存进度", "读取进度", "游戏帮助", "声音", "回主菜单"};
    public int viewX = 0; //可见区域X坐标（瓦片坐标）
    public int viewY = 0; //可见区域y坐标（瓦片坐标）
    /**
     * Tile loop counters of drawTiles and drawPlayer; runBattleTurn also uses them as per-frame
     * step sizes for a skill's flying effect.
     */
    public short drawTileX;
    public short drawTileY;
    public short drawX = 0;
    public short drawY = 0;
    public int tileColumn;
    public int tileRow;
    /**
     * Tile range drawn this frame, set by drawMap from the view: 17 columns and 22 rows for a 15
     * by 20 view, with the first column and row just off screen.
     */
    public short startTileX;    //起始X坐标（以块为单位）
    public short startTileY;   //起始Y坐标（以块为单位）
    public short endTileX;    //结束X坐标（以块为单位）
    public short endTileY;   //结束Y坐标（以块为单位）
    /**
     * Pixel position of the first drawn tile: one tile up and left of the screen corner, shifted
     * by the hero's step offset.
     */
    public short baseDrawX;
    public short baseDrawY;
    public byte battleFlag = 0;
    public short selectedChar = 0;            // 当前选择的角色索引
    /**
     * Row chosen on the status page: 0 equipment, 1 bag, 2 skills.
     */
    public short selectedMenu = 0;
    /**
     * Equipment slot 0-2 (body, hand, foot), read from partyStats column 20 + selectedSlot.
     */
    public byte selectedSlot = 0;
    public byte scrollOffset = 0;
    public byte itemMode = 0;            // 物品菜单模式（0=列表,1=选择位置）
    /**
     * Scroll position and cursor row of the equipment list. itemCursor only reaches 1, so further
     * moves scroll the list.
     */
    public byte itemScroll = 0;
    public byte itemCursor = 0;
    public String[] equipSlotNames = {"身", "手", "足"};
    /**
     * Stat index that applyItemEffect or addSkillExp picks for a side bonus; -1 means none.
     */
    public int bonusStat;
    /**
     * Scroll position and cursor row (0-3) of the bag list.
     */
    public byte bagScroll = 0;
    public byte bagCursor = 0;
    /**
     * Item id picked in the bag, or 23 plus the row picked in the skill menu; drawBattleTarget
     * passes it on as the action.
     */
    public byte selectedItem = 0;
    public byte skillCursor = 0;
    /**
     * Turn order: 0-2 are party members and 10-12 enemy rows, sorted fastest first by
     * sortBattleOrder. Only the first combatantCount entries are used.
     */
    public byte[] battleOrder = new byte[6];
    public byte[][] battleActions = new byte[3][2]; // 战斗中角色的行动(0为目标编号，1为道具或武功的编号)
    public byte combatantCount = 0;
    /**
     * Position in battleOrder of the actor now animating; runBattleTurn ends the round once it
     * reaches combatantCount.
     */
    public byte actionIndex = 0;
    public byte actionFlag = 0;
    /**
     * Enemy rows in battle: 0 type id, 1 HP, 2 attack, 3 defence, 4 agility. An HP of 0 or less
     * means dead.
     */
    public short[][] battleEnemyStats = new short[3][6];
    /**
     * Bottom-left anchors of the battle sprites: rows 0-2 for party members, rows 3-5 for the
     * three enemy rows.
     */
    public short[][] spritePositions = {{160, 210}, {141, 192}, {130, 230}, {30, 195}, {15, 220}, {30, 238}};
    public byte battleResult = 0; //战斗结果(1是战斗胜利;2战斗失败)
    /**
     * Counts the nine frames in which the battlefield slides up from 128 pixels below its place.
     */
    public byte introStep;
    /**
     * Chosen target: 0-2 a party member, 10-12 an enemy row, the same encoding battleActions uses.
     */
    public byte targetIndex = 0;
    /**
     * What the target screen is choosing for: 0 a plain attack on an enemy, 1 an item on a party
     * member, 2 a skill on an enemy.
     */
    public byte battlePhase = 0;
    /**
     * Frame counter of the current action's animation; applyDamage and drawDeathAnimation reset it
     * to 0.
     */
    public byte attackStep;
    /**
     * Amount worked out on the first frame of an action and applied on its last.
     */
    public short damage;
    /**
     * Party member an enemy is hitting, or -1 for none; it is kept while the death animation runs.
     */
    public byte targetSlot = -1;
    /**
     * 1 while a kill's death animation is playing; runBattleTurn then hands each frame to
     * drawDeathAnimation.
     */
    public byte deathPending = 0;
    /**
     * Shared by encounter rolls, enemy targeting and rollChance.
     */
    public static Random random = new Random();
    public byte[][] itemEffects = {{-2, 30}, {-2, 30}, {-2, 30}, {-2, 28}, {33, 7}, {34, 11}, {32, 11}, {24, 7}, {34, 7},
            {35, 7}, {24, 7}, {35, 7}, {32, 6}, {28, 6}, {32, 11}, {32, 11}, {51, 9}, {28, 6}, {28, 6}, {24, 6},
            {24, 6}, {29, 8}, {23, 8}, {33, 8}, {70, 7}};
    /**
     * Cycles 0-5 and advances once per battle frame.
     */
    public int animFrame = 0;
    /**
     * Skill experience granted per win; showBattleResult counts it up once per enemy row.
     */
    public int skillExpGain;
    /**
     * Battle command cursor, moved between 0 and 2 by left and right.
     */
    public byte commandCursor = 0;
    public String[] battleCommands = {"攻击", "物品", "武功", "重置"};
    /**
     * Hero sprite position on screen in pixels, worked out by drawPlayer.
     */
    public int drawPixelX;
    public int drawPixelY;
    public int heroFrameOffset;
    /**
     * 0 makes the next loadMap call only schedule a map change. That call sets it to 1, so the
     * following call reads the map.
     */
    public short loadingFlag = 0;
    /**
     * Last decoded map cell (tile, collision, overlay). It survives from one cell to the next so
     * that a repeat marker can copy it.
     */
    public byte[] tileCell = new byte[3];
    public Image fightLeftImage;
    public Image fightRightImage;
    /**
     * Text of the open message box. showMessage appends to it, and drawMessage clears it when the
     * box closes.
     */
    public String messageText = "";
    /**
     * Page of the message being shown, at two lines per page.
     */
    public int messageScroll;
    /**
     * Portrait drawn above the message box, 1-18; other values draw none.
     */
    public int messageFace;
    /**
     * Characters per message line; drawMessage sets it to 9 in both branches.
     */
    public int messageWidthChars = 9;
    public Image speakImage;
    // 与 Guard.values 比较的校验值，不一致时各方法直接返回
    public static int guardValue0 = 37578;
    public static int guardValue1 = 30823;
    public static int guardValue2 = 27356;
    public static int guardValue3 = 33045;
    public static int guardValue4 = 47550;
    public static int guardValue5 = 8341;
    public static int guardValue6 = 34661;
    public static int guardValue7 = 26329;

    /**
     * Builds the background music player from /0.mid. realize and prefetch acquire what start
     * needs, and a loop count of -1 repeats without end. Any failure is swallowed and leaves
     * player as it stood, possibly null.
     */
    public void loadMusic() {
        if (guardValue6 != Guard.values[6]) {
            return;
        }

        try {
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/0.mid"), "audio/midi");
            this.player.realize();
            this.player.prefetch();
            this.player.setLoopCount(-1);
        } catch (Exception e) {
        }

    }

    /**
     * Starts the player only when musicOn is true. drawFrame calls this every frame; the Mobile
     * Media API returns at once from start on a player that is already started, and the exception
     * from a null player is swallowed.
     */
    public void playMusic() {
        if (guardValue0 != Guard.values[0]) {
            return;
        }

        if (this.musicOn) {
            try {
                this.player.start();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Stops the player whatever musicOn says; failures, including a missing player, are swallowed.
     */
    public void stopMusic() {
        if (guardValue1 != Guard.values[1]) {
            return;
        }

        try {
            this.player.stop();
        } catch (Exception e) {
        }

    }

    /**
     * Turning music off stops the player at once. Turning it on only sets the flag, and the next
     * playMusic call from drawFrame starts the player.
     */
    private void toggleMusic() {
        if (guardValue5 != Guard.values[5]) {
            return;
        }

        this.musicOn = !this.musicOn;
        if (!this.musicOn) {
            this.stopMusic();
        }

    }

    public void prepareFrame() {
        if (guardValue4 != Guard.values[4]) {
            return;
        }

        try {
            if (this.popupImage == null) {
            }
        } catch (Exception e) {
        }

    }

    /**
     * Drops the popup image reference; screens call this when a dialog or menu closes.
     */
    public void clearPopup() {
        if (guardValue0 != Guard.values[0]) {
            return;
        }

        this.popupImage = null;
    }

    /**
     * Fills the fixed tables once, from run before the loop starts: member names and skill texts,
     * item names with their effect values in itemCounts column 1, enemy types 3-24 in
     * battleCharStats, and the experience table. The state of a new game is set separately by
     * initStats.
     */
    public void initData() {
        if (guardValue4 != Guard.values[4]) {
            return;
        }

        int slot = 0;
        this.partyNames[slot] = "旻天";
        this.skillNames[slot][0] = "天地无用一级";
        this.skillNames[slot][1] = "具有一定的杀伤力";
        this.skillNames[slot][2] = "天地无用二级";
        this.skillNames[slot][3] = "能给敌人造成重创";
        this.skillNames[slot][4] = "天地无用三级";
        this.skillNames[slot][5] = "很耗精力";
        slot = 1;
        this.partyNames[slot] = "卡希斯";
        this.skillNames[slot][0] = "行王拳初级";
        this.skillNames[slot][1] = "将相帝王入门之拳";
        this.skillNames[slot][2] = "行王拳中级";
        this.skillNames[slot][3] = "能给敌人造成重创";
        this.skillNames[slot][4] = "行王拳高级";
        this.skillNames[slot][5] = "很耗精力";
        slot = 2;
        this.partyNames[slot] = "卡希斯";
        this.skillNames[slot][0] = "指禅功初级";
        this.skillNames[slot][1] = "以指之威力制敌";
        this.skillNames[slot][2] = "指禅功中级";
        this.skillNames[slot][3] = "能给敌人造成重创";
        this.skillNames[slot][4] = "指禅功高级";
        this.skillNames[slot][5] = "很耗精力";
        slot = 0;
        this.itemNames[slot][0] = "香草";
        this.itemNames[slot][1] = "体力+40";
        // Column 1 is the effect value: here the HP restored, and for equipment the stat bonus
        // that applyItemEffect applies.
        this.itemCounts[slot][1] = 40;
        slot = 1;
        this.itemNames[slot][0] = "百兽灵丸";
        this.itemNames[slot][1] = "体力+40";
        this.itemCounts[slot][1] = 40;
        slot = 2;
        this.itemNames[slot][0] = "九龙散";
        this.itemNames[slot][1] = "体力+99";
        this.itemCounts[slot][1] = 99;
        slot = 3;
        this.itemNames[slot][0] = "无常丹";
        this.itemNames[slot][1] = "精力+20";
        this.itemCounts[slot][1] = 20;
        slot = 4;
        this.itemNames[slot][0] = "摄妖香";
        this.itemNames[slot][1] = "精力+50";
        this.itemCounts[slot][1] = 50;
        slot = 6;
        this.itemNames[slot][0] = "千年血参";
        this.itemNames[slot][1] = "体力上限+4";
        this.itemCounts[slot][1] = 4;
        slot = 7;
        this.itemNames[slot][0] = "龙之心屑";
        this.itemNames[slot][1] = "精力上限+4";
        this.itemCounts[slot][1] = 4;
        slot = 8;
        this.itemNames[slot][0] = "修罗玉";
        this.itemNames[slot][1] = "攻击力+2";
        this.itemCounts[slot][1] = 2;
        slot = 9;
        this.itemNames[slot][0] = "双面佳人";
        this.itemNames[slot][1] = "防御力+2";
        this.itemCounts[slot][1] = 2;
        slot = 10;
        this.itemNames[slot][0] = "仙鹿茸";
        this.itemNames[slot][1] = "敏捷+2";
        this.itemCounts[slot][1] = 2;
        slot = 11;
        this.itemNames[slot][0] = "玫瑰仙叶";
        this.itemNames[slot][1] = "道术+2";
        this.itemCounts[slot][1] = 2;
        slot = 12;
        this.itemNames[slot][0] = "羽毛剑";
        this.itemNames[slot][1] = "攻击力1";
        this.itemCounts[slot][1] = 1;
        slot = 13;
        this.itemNames[slot][0] = "化骨剑";
        this.itemNames[slot][1] = "攻击力1";
        this.itemCounts[slot][1] = 1;
        slot = 14;
        this.itemNames[slot][0] = "龙剑";
        this.itemNames[slot][1] = "攻击力15";
        this.itemCounts[slot][1] = 15;
        slot = 15;
        this.itemNames[slot][0] = "红云剑";
        this.itemNames[slot][1] = "攻击力40";
        this.itemCounts[slot][1] = 40;
        slot = 16;
        this.itemNames[slot][0] = "烈鸟剑";
        this.itemNames[slot][1] = "攻击力1";
        this.itemCounts[slot][1] = 1;
        slot = 17;
        this.itemNames[slot][0] = "魔龙剑";
        this.itemNames[slot][1] = "攻击力20";
        this.itemCounts[slot][1] = 20;
        slot = 18;
        this.itemNames[slot][0] = "指金剑";
        this.itemNames[slot][1] = "攻击力50";
        this.itemCounts[slot][1] = 50;
        slot = 19;
        this.itemNames[slot][0] = "铁甲";
        this.itemNames[slot][1] = "防御1";
        this.itemCounts[slot][1] = 1;
        slot = 20;
        this.itemNames[slot][0] = "金玉甲";
        this.itemNames[slot][1] = "防御5";
        this.itemCounts[slot][1] = 5;
        slot = 21;
        this.itemNames[slot][0] = "龙鳞甲";
        this.itemNames[slot][1] = "防御力14";
        this.itemCounts[slot][1] = 14;
        slot = 22;
        this.itemNames[slot][0] = "奇幻袍";
        this.itemNames[slot][1] = "防御力35";
        this.itemCounts[slot][1] = 35;
        slot = 23;
        this.itemNames[slot][0] = "金凤袍";
        this.itemNames[slot][1] = "防御力48";
        this.itemCounts[slot][1] = 48;
        slot = 24;
        this.itemNames[slot][0] = "牛皮靴";
        this.itemNames[slot][1] = "敏捷1";
        this.itemCounts[slot][1] = 1;
        slot = 25;
        this.itemNames[slot][0] = "猪头靴";
        this.itemNames[slot][1] = "敏捷6";
        this.itemCounts[slot][1] = 6;
        slot = 26;
        this.itemNames[slot][0] = "像皮靴";
        this.itemNames[slot][1] = "敏捷16";
        this.itemCounts[slot][1] = 16;
        slot = 27;
        this.itemNames[slot][0] = "红云鞋";
        this.itemNames[slot][1] = "敏捷32";
        this.itemCounts[slot][1] = 32;
        // Ids 35-39 are quest items. They get names but no effect value, and the bag lists them
        // after the consumables.
        slot = 35;
        this.itemNames[slot][0] = "金盏草";
        this.itemNames[slot][1] = "药草";
        slot = 36;
        this.itemNames[slot][0] = "井水";
        this.itemNames[slot][1] = "替师父打的井水";
        slot = 37;
        this.itemNames[slot][0] = "大力金刚丸";
        this.itemNames[slot][1] = "用以修炼九阳神功";
        slot = 38;
        this.itemNames[slot][0] = "钥匙";
        this.itemNames[slot][1] = "救下朱元璋所得";
        slot = 39;
        this.itemNames[slot][0] = "信";
        this.itemNames[slot][1] = "岳飞的信";
        // Id 45 is the unequip entry that closes the equipment list; initStats gives it a count of
        // 1 so that findItemSlot finds it.
        slot = 45;
        this.itemNames[slot][0] = "卸载装备";
        this.itemNames[slot][1] = "";
        // Enemy types start at 3. Columns are HP, attack, defence, agility, experience, first drop
        // id and per-mille chance, second drop id and chance, minimum damage, and repeat chance.
        // Type 3 thus has 3 HP and drops item 11 with a chance of 20 per mille, or else item 0
        // with 400 per mille.
        slot = 3;
        this.battleCharStats[slot][0] = 3;
        this.battleCharStats[slot][1] = 3;
        this.battleCharStats[slot][2] = 1;
        this.battleCharStats[slot][3] = 2;
        this.battleCharStats[slot][4] = 1;
        this.battleCharStats[slot][5] = 11;
        this.battleCharStats[slot][6] = 20;
        this.battleCharStats[slot][7] = 0;
        this.battleCharStats[slot][8] = 400;
        this.battleCharStats[slot][9] = 1;
        this.battleCharStats[slot][10] = 120;
        slot = 4;
        this.battleCharStats[slot][0] = 5;
        this.battleCharStats[slot][1] = 7;
        this.battleCharStats[slot][2] = 2;
        this.battleCharStats[slot][3] = 1;
        this.battleCharStats[slot][4] = 2;
        this.battleCharStats[slot][5] = 11;
        this.battleCharStats[slot][6] = 20;
        this.battleCharStats[slot][7] = 0;
        this.battleCharStats[slot][8] = 400;
        this.battleCharStats[slot][9] = 1;
        this.battleCharStats[slot][10] = 120;
        slot = 5;
        this.battleCharStats[slot][0] = 7;
        this.battleCharStats[slot][1] = 8;
        this.battleCharStats[slot][2] = 8;
        this.battleCharStats[slot][3] = 8;
        this.battleCharStats[slot][4] = 3;
        this.battleCharStats[slot][5] = 3;
        this.battleCharStats[slot][6] = 250;
        this.battleCharStats[slot][7] = 0;
        this.battleCharStats[slot][8] = 350;
        this.battleCharStats[slot][9] = 2;
        this.battleCharStats[slot][10] = 120;
        slot = 6;
        this.battleCharStats[slot][0] = 70;
        this.battleCharStats[slot][1] = 15;
        this.battleCharStats[slot][2] = 36;
        this.battleCharStats[slot][3] = 33;
        this.battleCharStats[slot][4] = 4;
        this.battleCharStats[slot][5] = 6;
        this.battleCharStats[slot][6] = 15;
        this.battleCharStats[slot][7] = 3;
        this.battleCharStats[slot][8] = 400;
        this.battleCharStats[slot][9] = 2;
        this.battleCharStats[slot][10] = 124;
        slot = 7;
        this.battleCharStats[slot][0] = 7;
        this.battleCharStats[slot][1] = 8;
        this.battleCharStats[slot][2] = 8;
        this.battleCharStats[slot][3] = 8;
        this.battleCharStats[slot][4] = 3;
        this.battleCharStats[slot][5] = 3;
        this.battleCharStats[slot][6] = 250;
        this.battleCharStats[slot][7] = 0;
        this.battleCharStats[slot][8] = 350;
        this.battleCharStats[slot][9] = 2;
        this.battleCharStats[slot][10] = 120;
        slot = 8;
        this.battleCharStats[slot][0] = 7;
        this.battleCharStats[slot][1] = 9;
        this.battleCharStats[slot][2] = 8;
        this.battleCharStats[slot][3] = 8;
        this.battleCharStats[slot][4] = 3;
        this.battleCharStats[slot][5] = 3;
        this.battleCharStats[slot][6] = 250;
        this.battleCharStats[slot][7] = 0;
        this.battleCharStats[slot][8] = 350;
        this.battleCharStats[slot][9] = 2;
        this.battleCharStats[slot][10] = 120;
        slot = 9;
        this.battleCharStats[slot][0] = 8;
        this.battleCharStats[slot][1] = 9;
        this.battleCharStats[slot][2] = 8;
        this.battleCharStats[slot][3] = 8;
        this.battleCharStats[slot][4] = 3;
        this.battleCharStats[slot][5] = 3;
        this.battleCharStats[slot][6] = 250;
        this.battleCharStats[slot][7] = 0;
        this.battleCharStats[slot][8] = 350;
        this.battleCharStats[slot][9] = 2;
        this.battleCharStats[slot][10] = 120;
        slot = 10;
        this.battleCharStats[slot][0] = 60;
        this.battleCharStats[slot][1] = 10;
        this.battleCharStats[slot][2] = 8;
        this.battleCharStats[slot][3] = 8;
        this.battleCharStats[slot][4] = 3;
        this.battleCharStats[slot][5] = 3;
        this.battleCharStats[slot][6] = 250;
        this.battleCharStats[slot][7] = 0;
        this.battleCharStats[slot][8] = 350;
        this.battleCharStats[slot][9] = 2;
        this.battleCharStats[slot][10] = 120;
        slot = 11;
        this.battleCharStats[slot][0] = 90;
        this.battleCharStats[slot][1] = 20;
        this.battleCharStats[slot][2] = 40;
        this.battleCharStats[slot][3] = 15;
        this.battleCharStats[slot][4] = 10;
        this.battleCharStats[slot][5] = 6;
        this.battleCharStats[slot][6] = 15;
        this.battleCharStats[slot][7] = 3;
        this.battleCharStats[slot][8] = 400;
        this.battleCharStats[slot][9] = 2;
        this.battleCharStats[slot][10] = 124;
        slot = 12;
        this.battleCharStats[slot][0] = 100;
        this.battleCharStats[slot][1] = 24;
        this.battleCharStats[slot][2] = 40;
        this.battleCharStats[slot][3] = 15;
        this.battleCharStats[slot][4] = 10;
        this.battleCharStats[slot][5] = 6;
        this.battleCharStats[slot][6] = 15;
        this.battleCharStats[slot][7] = 3;
        this.battleCharStats[slot][8] = 400;
        this.battleCharStats[slot][9] = 2;
        this.battleCharStats[slot][10] = 124;
        slot = 13;
        this.battleCharStats[slot][0] = 90;
        this.battleCharStats[slot][1] = 55;
        this.battleCharStats[slot][2] = 42;
        this.battleCharStats[slot][3] = 38;
        this.battleCharStats[slot][4] = 10;
        this.battleCharStats[slot][7] = 3;
        this.battleCharStats[slot][8] = 400;
        this.battleCharStats[slot][5] = 10;
        this.battleCharStats[slot][6] = 15;
        this.battleCharStats[slot][9] = 4;
        this.battleCharStats[slot][10] = 100;
        slot = 14;
        this.battleCharStats[slot][0] = 100;
        this.battleCharStats[slot][1] = 66;
        this.battleCharStats[slot][2] = 50;
        this.battleCharStats[slot][3] = 45;
        this.battleCharStats[slot][4] = 11;
        this.battleCharStats[slot][5] = 18;
        this.battleCharStats[slot][6] = 20;
        this.battleCharStats[slot][7] = 2;
        this.battleCharStats[slot][8] = 400;
        this.battleCharStats[slot][9] = 5;
        this.battleCharStats[slot][10] = 100;
        slot = 15;
        this.battleCharStats[slot][0] = 120;
        this.battleCharStats[slot][1] = 78;
        this.battleCharStats[slot][2] = 55;
        this.battleCharStats[slot][3] = 48;
        this.battleCharStats[slot][4] = 12;
        this.battleCharStats[slot][5] = 18;
        this.battleCharStats[slot][7] = 38;
        this.battleCharStats[slot][8] = 500;
        this.battleCharStats[slot][5] = 12;
        this.battleCharStats[slot][6] = 15;
        this.battleCharStats[slot][9] = 5;
        this.battleCharStats[slot][10] = 100;
        slot = 16;
        this.battleCharStats[slot][0] = 130;
        this.battleCharStats[slot][1] = 88;
        this.battleCharStats[slot][2] = 66;
        this.battleCharStats[slot][3] = 55;
        this.battleCharStats[slot][4] = 13;
        this.battleCharStats[slot][5] = 39;
        this.battleCharStats[slot][6] = 250;
        this.battleCharStats[slot][7] = 4;
        this.battleCharStats[slot][8] = 300;
        this.battleCharStats[slot][9] = 6;
        this.battleCharStats[slot][10] = 100;
        slot = 17;
        this.battleCharStats[slot][0] = 150;
        this.battleCharStats[slot][1] = 98;
        this.battleCharStats[slot][2] = 72;
        this.battleCharStats[slot][3] = 58;
        this.battleCharStats[slot][4] = 14;
        this.battleCharStats[slot][5] = 3;
        this.battleCharStats[slot][6] = 300;
        this.battleCharStats[slot][7] = 5;
        this.battleCharStats[slot][8] = 400;
        this.battleCharStats[slot][9] = 6;
        this.battleCharStats[slot][10] = 100;
        slot = 18;
        this.battleCharStats[slot][0] = 180;
        this.battleCharStats[slot][1] = 106;
        this.battleCharStats[slot][2] = 76;
        this.battleCharStats[slot][3] = 62;
        this.battleCharStats[slot][4] = 15;
        this.battleCharStats[slot][5] = 3;
        this.battleCharStats[slot][6] = 350;
        this.battleCharStats[slot][7] = 11;
        this.battleCharStats[slot][8] = 15;
        this.battleCharStats[slot][9] = 7;
        this.battleCharStats[slot][10] = 100;
        slot = 19;
        this.battleCharStats[slot][0] = 200;
        this.battleCharStats[slot][1] = 110;
        this.battleCharStats[slot][2] = 80;
        this.battleCharStats[slot][3] = 70;
        this.battleCharStats[slot][4] = 16;
        this.battleCharStats[slot][5] = 3;
        this.battleCharStats[slot][6] = 400;
        this.battleCharStats[slot][7] = 4;
        this.battleCharStats[slot][8] = 400;
        this.battleCharStats[slot][9] = 7;
        this.battleCharStats[slot][10] = 100;
        slot = 20;
        this.battleCharStats[slot][0] = 210;
        this.battleCharStats[slot][1] = 135;
        this.battleCharStats[slot][2] = 95;
        this.battleCharStats[slot][3] = 79;
        this.battleCharStats[slot][4] = 17;
        this.battleCharStats[slot][5] = 24;
        this.battleCharStats[slot][6] = 30;
        this.battleCharStats[slot][7] = 3;
        this.battleCharStats[slot][8] = 400;
        this.battleCharStats[slot][9] = 8;
        this.battleCharStats[slot][10] = 100;
        slot = 21;
        this.battleCharStats[slot][0] = 220;
        this.battleCharStats[slot][1] = 155;
        this.battleCharStats[slot][2] = 108;
        this.battleCharStats[slot][3] = 89;
        this.battleCharStats[slot][4] = 18;
        this.battleCharStats[slot][5] = 3;
        this.battleCharStats[slot][6] = 400;
        this.battleCharStats[slot][7] = 5;
        this.battleCharStats[slot][8] = 200;
        this.battleCharStats[slot][9] = 10;
        this.battleCharStats[slot][10] = 100;
        slot = 22;
        this.battleCharStats[slot][0] = 250;
        this.battleCharStats[slot][1] = 188;
        this.battleCharStats[slot][2] = 138;
        this.battleCharStats[slot][3] = 100;
        this.battleCharStats[slot][4] = 20;
        this.battleCharStats[slot][5] = 23;
        this.battleCharStats[slot][6] = 40;
        this.battleCharStats[slot][7] = 3;
        this.battleCharStats[slot][8] = 300;
        this.battleCharStats[slot][9] = 12;
        this.battleCharStats[slot][10] = 100;
        slot = 23;
        this.battleCharStats[slot][0] = 1500;
        this.battleCharStats[slot][1] = 220;
        this.battleCharStats[slot][2] = 150;
        this.battleCharStats[slot][3] = 120;
        this.battleCharStats[slot][4] = 30;
        this.battleCharStats[slot][5] = 3;
        this.battleCharStats[slot][6] = 100;
        this.battleCharStats[slot][7] = 5;
        this.battleCharStats[slot][8] = 800;
        this.battleCharStats[slot][9] = 10;
        this.battleCharStats[slot][10] = 100;
        slot = 24;
        this.battleCharStats[slot][0] = 9999;
        this.battleCharStats[slot][1] = 350;
        this.battleCharStats[slot][2] = 200;
        this.battleCharStats[slot][3] = 130;
        this.battleCharStats[slot][4] = 1000;
        this.battleCharStats[slot][5] = 0;
        this.battleCharStats[slot][6] = 0;
        this.battleCharStats[slot][7] = 0;
        this.battleCharStats[slot][8] = 0;
        this.battleCharStats[slot][9] = 15;
        this.battleCharStats[slot][10] = 100;
        // Each gap grows by value * 2 / 10 with integer division: 16 + 3 = 19, so entry 1 is 35;
        // 19 + 3 = 22 gives 57; 22 + 4 = 26 gives 83.
        this.expTable[0] = 16;
        this.value = this.expTable[0];

        for (index = 1; index < 50; ++index) {
            this.value += this.value * 2 / 10;
            this.expTable[index] = this.expTable[index - 1] + this.value;
        }

    }

    /**
     * Sets a new game's state. Member 0 joins at level 1, while members 1 and 2 start absent
     * because column 0 is 0. Experience and flags are zeroed and the bag gets its starting items.
     * The fixed tables from initData are left alone.
     */
    public void initStats() {
        if (guardValue4 != Guard.values[4]) {
            return;
        }

        int member = 0;
        this.partyStats[member][0] = 1;
        this.partyStats[member][1] = 1;
        this.partyStats[member][2] = 40;
        this.partyStats[member][3] = 40;
        this.partyStats[member][4] = 50;
        this.partyStats[member][5] = 50;
        this.partyStats[member][6] = 10;
        this.partyStats[member][7] = 9;
        this.partyStats[member][8] = 5;
        this.partyStats[member][9] = 4;
        this.partyStats[member][10] = 3;
        this.partyStats[member][11] = 2;
        this.partyStats[member][12] = 3;
        this.partyStats[member][13] = 2;
        this.partyStats[member][14] = 1;
        this.partyStats[member][15] = 1;
        this.partyStats[member][16] = 0;
        this.partyStats[member][17] = 0;
        this.partyStats[member][18] = 0;
        this.partyStats[member][19] = 0;
        this.partyStats[member][20] = 0;
        this.partyStats[member][21] = 0;
        this.partyStats[member][22] = 0;
        // All three skill flags (columns 23-25) start set. showBattleResult also sets them at
        // levels 5, 14 and 23.
        this.partyStats[member][23] = 1;
        this.partyStats[member][24] = 1;
        this.partyStats[member][25] = 1;
        // Columns 26-28 are the MP costs of the three skills (6, 10, 18) and 29-31 their base
        // power (25, 40, 60). drawSkillMenu, runBattleTurn and applyDamage read them.
        this.partyStats[member][26] = 6;
        this.partyStats[member][27] = 10;
        this.partyStats[member][28] = 18;
        this.partyStats[member][29] = 25;
        this.partyStats[member][30] = 40;
        this.partyStats[member][31] = 60;
        member = 1;
        this.partyStats[member][0] = 0;
        this.partyStats[member][1] = 1;
        this.partyStats[member][2] = 50;
        this.partyStats[member][3] = 50;
        this.partyStats[member][4] = 50;
        this.partyStats[member][5] = 50;
        this.partyStats[member][6] = 10;
        this.partyStats[member][7] = 7;
        this.partyStats[member][8] = 5;
        this.partyStats[member][9] = 4;
        this.partyStats[member][10] = 2;
        this.partyStats[member][11] = 3;
        this.partyStats[member][12] = 1;
        this.partyStats[member][13] = 2;
        this.partyStats[member][14] = 2;
        this.partyStats[member][15] = 2;
        this.partyStats[member][16] = 0;
        this.partyStats[member][17] = 0;
        this.partyStats[member][18] = 0;
        this.partyStats[member][19] = 0;
        this.partyStats[member][20] = 0;
        this.partyStats[member][21] = 0;
        this.partyStats[member][22] = 0;
        this.partyStats[member][23] = 1;
        this.partyStats[member][24] = 1;
        this.partyStats[member][25] = 1;
        this.partyStats[member][26] = 4;
        this.partyStats[member][27] = 8;
        this.partyStats[member][28] = 10;
        this.partyStats[member][29] = 15;
        this.partyStats[member][30] = 18;
        this.partyStats[member][31] = 22;
        member = 2;
        this.partyStats[member][0] = 0;
        this.partyStats[member][1] = 1;
        this.partyStats[member][2] = 25;
        this.partyStats[member][3] = 1000;
        this.partyStats[member][4] = 25;
        this.partyStats[member][5] = 5;
        this.partyStats[member][6] = 8;
        this.partyStats[member][7] = 7;
        this.partyStats[member][8] = 5;
        this.partyStats[member][9] = 4;
        this.partyStats[member][10] = 2;
        this.partyStats[member][11] = 2;
        this.partyStats[member][12] = 2;
        this.partyStats[member][13] = 2;
        this.partyStats[member][14] = 2;
        this.partyStats[member][15] = 2;
        this.partyStats[member][16] = 0;
        this.partyStats[member][17] = 0;
        this.partyStats[member][18] = 0;
        this.partyStats[member][19] = 0;
        this.partyStats[member][20] = 0;
        this.partyStats[member][21] = 0;
        this.partyStats[member][22] = 0;
        this.partyStats[member][23] = 1;
        this.partyStats[member][24] = 1;
        this.partyStats[member][25] = 1;
        this.partyStats[member][26] = 5;
        this.partyStats[member][27] = 9;
        this.partyStats[member][28] = 16;
        this.partyStats[member][29] = 30;
        this.partyStats[member][30] = 50;
        this.partyStats[member][31] = 75;
        this.partyExp[0] = 0;
        this.partyExp[1] = 0;
        this.partyExp[2] = 0;

        // Clears every count. Rows 46 and up, the records of the special items, also get level 1
        // in column 1, which is the multiplier applyItemEffect uses.
        for (index = 0; index < this.itemCounts.length; ++index) {
            this.itemCounts[index][0] = 0;
            if (index > 45) {
                this.itemCounts[index][0] = 0;
                this.itemCounts[index][1] = 1;
            }
        }

        // The unequip entry gets a count of 1, so findItemSlot over 12-45 finds it and the
        // equipment list ends with it.
        this.itemCounts[45][0] = 1;

        for (index = 0; index < 200; ++index) {
            this.flags[index] = 0;
        }

        // Starting bag: ten each of consumables 0 and 3, one each of weapons 12, 13 and 16, two of
        // armour 19 and three of boots 24.
        this.itemCounts[0][0] = 10;
        this.itemCounts[3][0] = 10;
        this.itemCounts[12][0] = 1;
        this.itemCounts[13][0] = 1;
        this.itemCounts[16][0] = 1;
        this.itemCounts[19][0] = 2;
        this.itemCounts[24][0] = 3;
    }

    /**
     * Wires up the canvas. It builds the music player, switches to full screen, fixes the layout
     * to 240 x 320 (a 15 by 20 tile view) and starts the loop thread last, after the fields that
     * thread reads are set.
     */
    public GameCanvas(GameMIDlet app) {
        this.app = app;
        this.loadMusic();
        this.fontHeight = this.font.getHeight();
        this.setFullScreenMode(true);
        instance = this;
        running = true;
        // 8888 is the value every handler treats as no key.
        this.key = 8888;
        this.cartoon = new Image[14];
        this.faceImages = new Image[19];
        this.mapWidth = 0;
        this.mapHeight = 0;
        this.playerTileX = 14;
        this.playerTileY = 5;
        this.moveOffsetX = 0;
        this.moveOffsetY = 0;
        this.moveState = 1;
        this.facing = 1;
        this.moveFrame = 0;
        // The screen size is fixed here: a width of 240 gives 15 tiles across and a height of 320
        // gives 20 tiles down.
        screenHeight = 320;
        screenWidth = 240;
        viewTilesH = screenHeight / 16;
        viewTilesW = screenWidth / 16;
        viewOffsetX = 5;
        viewOffsetY = 7;

        (new Thread(this)).start();
    }

    /**
     * Every repaint lands here; all drawing and input handling happens inside drawFrame.
     */
    protected void paint(Graphics graphics) {
        if (guardValue6 != Guard.values[6]) {
            return;
        }

        this.drawFrame(graphics);
    }

    /**
     * Game loop. It loads the fixed tables, starts on the splash screen, then repaints about every
     * 139 ms while running is true.
     */
    public void run() {
        if (guardValue3 != Guard.values[3]) {
            return;
        }

        this.initData();
        this.screenMode = 0;
        this.subState = 0;

        while (running) {
            try {
                this.refresh();
                // Tops each frame up to 139 ms: if refresh took 40 ms, the thread sleeps 99 ms; if
                // it took 139 ms or more, it still sleeps 20 ms. On the first pass frameStart is
                // 0, so the result is negative and 20 ms is used.
                this.sleepTime = 139L - (System.currentTimeMillis() - this.frameStart);
                if (this.sleepTime <= 0L) {
                    this.sleepTime = 20L;
                }

                if (this.fastMode) {
                    Thread.sleep(80L);
                } else {
                    Thread.sleep(this.sleepTime);
                }

                // Taken after the sleep, so the next elapsed time measures only the refresh.
                this.frameStart = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Remembers whether music was on, turns it off through toggleMusic, which stops the player,
     * and drops any pending key.
     */
    protected void pauseGame() {
        if (guardValue4 != Guard.values[4]) {
            return;
        }

        this.musicBackup = this.musicOn;
        if (this.musicOn) {
            this.toggleMusic();
        }

        this.key = 8888;
    }

    /**
     * Restores the music flag saved by pauseGame and starts the player if music was on.
     */
    protected void resumeGame() {
        if (guardValue2 != Guard.values[2]) {
            return;
        }

        this.musicOn = this.musicBackup;
        this.playMusic();
    }

    /**
     * serviceRepaints blocks until pending paints have run, so paint has finished before the loop
     * sleeps.
     */
    private void refresh() {
        if (guardValue4 != Guard.values[4]) {
            return;
        }

        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Draws one frame: music, font, the current screen, then any running event and finally the
     * message box on top. Screen handlers read and clear key, so the order of these steps decides
     * who receives each key press.
     */
    private void drawFrame(Graphics graphics) {
        if (guardValue1 != Guard.values[1]) {
            return;
        }

        this.playMusic();
        this.setGameFont(graphics);
        // With a message open, the screen handler sees 8888 and cannot react; the real key is kept
        // in savedKey and given to updateMessage below.
        if (this.messageActive) {
            this.savedKey = this.key;
            this.key = 8888;
        }

        switch (this.screenMode) {
            case 0:
                // Music is stopped for the whole splash, overriding the playMusic call above.
                this.stopMusic();
                this.drawLogoSplash(graphics);
                break;
            case 1:
                this.drawTitleMenu(graphics);
                break;
            case 2:
                this.drawWorld(graphics);
                break;
            case 3:
                this.drawBattle(graphics);
                break;
            case 4:
                this.drawSoundPrompt(graphics);
                break;
            default:
                break;
        }

        // Runs after the screen so the event can draw over it; activeEvent must point at a loaded
        // event.
        if (this.eventActive) {
            this.events[this.activeEvent].execute(this, graphics);
        }

        if (this.messageActive) {
            // Only a real saved key is restored, so a key set during this frame by a handler or
            // event is kept.
            if (this.savedKey != 8888) {
                this.key = this.savedKey;
            }

            this.updateMessage();
            this.drawMessage(graphics);
            this.savedKey = 8888;
        }

    }

    /**
     * Asks whether to play sound. -22 (the 否 label) keeps music off and -21 (是) turns it on; both
     * go to the title menu with the cursor on the first entry and drop the key.
     */
    public void drawSoundPrompt(Graphics graphics) {
        if (guardValue7 != Guard.values[7]) {
            return;
        }

        switch (this.subState) {
            case 0:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (this.soundPromptImage == null) {
                }

                graphics.setColor(-1);
                graphics.drawString("是否开启声音", screenWidth >> 1, screenHeight >> 1, 17);
                graphics.drawString("是", 0, screenHeight - 2, 36);
                graphics.drawString("否", screenWidth, screenHeight - 2, 40);
                switch (this.key) {
                    case -22:
                        System.out.println(this.musicOn);
                        if (this.musicOn) {
                            this.toggleMusic();
                        }

                        // Set to false even when toggleMusic has just cleared it, so music ends up
                        // off whatever musicOn was before.
                        this.musicOn = false;
                        this.screenMode = 1;
                        this.subState = 0;
                        this.menuCursor = 0;
                        this.key = 8888;
                        return;
                    case -21:
                        System.out.println(this.musicOn);
                        this.musicOn = true;
                        this.playMusic();
                        this.screenMode = 1;
                        this.subState = 0;
                        this.menuCursor = 0;
                        this.key = 8888;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Loads the game's images over three frames. subState is post-incremented on entry, so each
     * frame runs the next step: first logo 1, then the sprites and logo 2, then the interface
     * images and the move to the sound prompt.
     */
    private void drawLogoSplash(Graphics graphics) {
        if (guardValue1 != Guard.values[1]) {
            return;
        }

        switch (this.subState++) {
            case 0:
                try {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    this.logo = Image.createImage("/logo1.png");
                    // (screen - image) >> 1 centres the logo, because the subtraction binds before
                    // the shift: a 100-pixel logo sits at (240 - 100) / 2 = 70.
                    graphics.drawImage(this.logo, screenWidth - this.logo.getWidth() >> 1, screenHeight - this.logo.getHeight() >> 1, 20);
                    this.splashStart = System.currentTimeMillis();
                } catch (Exception e) {
                }
                break;
            case 1:
                try {
                    this.logo = null;
                    this.hero = Image.createImage("/role.png");
                    if (this.npcSheet == null) {
                        this.npcSheet = Image.createImage("/NPC.png");
                    }

                    this.faceImages[0] = null;
                    // Portraits 1-18 load from /1.png to /18.png; slot 0 stays empty.
                    for (colIndex = 1; colIndex < 19; ++colIndex) {
                        this.faceImages[colIndex] = Image.createImage("/" + colIndex + ".png");
                    }

                    this.swordImage = Image.createImage("/sword.png");
                    this.speakImage = Image.createImage("/speak.png");

                    try {
                        // Holds the first logo for 1500 ms in total: if loading took 400 ms, the
                        // thread sleeps the remaining 1100 ms. This sleep runs inside paint, so
                        // the whole frame waits with it.
                        if (1500L - (System.currentTimeMillis() - this.splashStart) > 0L) {
                            Thread.sleep(1500L - (System.currentTimeMillis() - this.splashStart));
                        }
                    } catch (Exception e) {
                    }

                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    this.logo = Image.createImage("/logo2.png");
                    graphics.drawImage(this.logo, screenWidth - this.logo.getWidth() >> 1, screenHeight - this.logo.getHeight() >> 1, 20);
                    this.splashStart = System.currentTimeMillis();
                    System.gc();
                } catch (Exception e) {
                }
                break;
            case 2:
                try {
                    this.logo = null;
                    System.gc();
                    this.backMenu = Image.createImage("/menu_back.png");
                    this.menuLock = Image.createImage("/menu_lock.png");
                    this.chooseImage = Image.createImage("/form.png");
                    this.selectImage1 = Image.createImage("/ff.png");
                    this.barImage = Image.createImage("/bar.png");
                    this.numberSheet = Image.createImage("/numx.png");
                    this.headImage = Image.createImage("/head1.png");
                    this.mpImage = Image.createImage("/mp.png");
                    this.hpImage = Image.createImage("/hp.png");
                    this.selectImage = Image.createImage("/menu_select.png");
                    this.skillEffect1 = Image.createImage("/m2.png");
                    this.skillEffect2 = Image.createImage("/m2.png");
                    this.skillEffect3 = Image.createImage("/m3.png");
                    this.magicResult = Image.createImage("/magicResult.png");
                    for (index = 0; index < 6; ++index) {
                        this.cartoon[index] = Image.createImage("/f" + index + ".png");
                        System.out.println("1111 = ");
                    }

                    System.gc();
                    // Step 2 ends by switching to the sound prompt. subState was already
                    // post-incremented to 3, so it is reset to 0 for the new screen.
                    this.screenMode = 4;
                    this.subState = 0;
                    if (1500L - (System.currentTimeMillis() - this.splashStart) > 0L) {
                        Thread.sleep(1500L - (System.currentTimeMillis() - this.splashStart));
                    }
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }

    }

    /**
     * Title screen and the screens its entries open, chosen by subState: 0 the menu, 1 start, 2
     * continue, 3 help, 4 sound, 5 about, 7 and 8 the story. The exit entry is handled in
     * keyPressed.
     */
    private void drawTitleMenu(Graphics graphics) {
        if (guardValue5 != Guard.values[5]) {
            return;
        }

        switch (this.subState) {
            case 0:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                // Loads all four quarters and the selector whenever any quarter is missing, as on
                // the first visit and after a new game has cleared them.
                for (int i = 0; i < this.titleImages.length; ++i) {
                    if (this.titleImages[i] == null) {
                        try {
                            this.titleImages[0] = Image.createImage("/title.png");
                            this.titleImages[1] = Image.createImage("/title1.png");
                            this.titleImages[2] = Image.createImage("/title2.png");
                            this.titleImages[3] = Image.createImage("/title3.png");
                            this.titleSelectImage = Image.createImage("/select1.png");
                        } catch (Exception e) {
                        }
                    }
                }
                graphics.drawImage(this.titleImages[0], 0, 0, 20);
                graphics.drawImage(this.titleImages[1], 120, 0, 20);
                graphics.drawImage(this.titleImages[2], 0, 160, 20);
                graphics.drawImage(this.titleImages[3], 120, 160, 20);
                int menuTextY = 88;
                graphics.setColor(-1);
                // Only the current entry is shown, between << and >>, centred 30 pixels above the
                // bottom; left and right cycle through the entries.
                graphics.drawString("<<" + this.titleMenuItems[this.menuCursor] + ">>", screenWidth >> 1, screenHeight - 30, 17);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                switch (this.key) {
                    case -21:
                    case 53:
                        // Entry 5 is exit. The same key press has already gone through keyPressed,
                        // which shuts the app down while menuCursor is 5.
                        if (this.menuCursor == 5) {
                            this.toggleMusic();
                        }

                        // Entry i opens subState i + 1: start 1, continue 2, help 3, sound 4,
                        // about 5, exit 6.
                        this.subState = this.menuCursor + 1;
                        this.key = 8888;
                        return;
                    case -4: //表示向右按键
                        // -4 moves right and wraps from the last entry to the first; -3 moves left
                        // and wraps the other way.
                        if (this.menuCursor < this.titleMenuItems.length - 1) {
                            ++this.menuCursor;
                        } else {
                            this.menuCursor = 0;
                        }

                        this.key = 8888;
                        return;
                    case -3:
                        if (this.menuCursor > 0) {
                            --this.menuCursor;
                        } else {
                            this.menuCursor = (byte) (this.titleMenuItems.length - 1);
                        }

                        this.key = 8888;
                        return;
                    default:
                        return;
                }
            case 1:
                // Starting a game goes through the story screen (subState 7) first.
                this.subState = 7;
                break;
            case 2:
                // loadGame returns 0 when no save record exists; it then shows 没有进度 and the menu
                // comes back. After a successful load, loadMap has already switched to the map
                // screen.
                if (this.loadGame() == 0) {
                    this.subState = 0;
                }
                break;
            case 3:
                if (this.drawDialog(graphics, this.controlsText) != 0) {
                    this.clearPopup();
                    this.subState = 0;
                }
                break;
            case 4:
                this.subState = 0;
                this.key = 888;
                break;
            case 5:
                if (this.drawDialog(graphics, this.aboutText) != 0) {
                    this.clearPopup();
                    this.subState = 0;
                }
                break;
            case 7:
            case 8:
                // When the story is closed, the title images are freed, a new game is set up and
                // the hero is placed at tile (6, 8) of map 1. loadMap only schedules the map here;
                // the map screen reads it during its curtain.
                if (this.drawDialog(graphics, this.storyText) != 0) {
                    this.clearPopup();

                    for (int i = 0; i < this.titleImages.length; ++i) {
                        this.titleImages[i] = null;
                    }

                    this.initStats();
                    this.playerTileX = 6;
                    this.playerTileY = 8;
                    this.loadMap(1);
                    this.facing = 1;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Draws a full-screen text page and handles its keys. It returns 1 once -22 closes the page,
     * resetting scrollLine, and 0 otherwise. The page shown is number scrollLine, and each page
     * holds screenHeight / fontHeight - 1 lines of at most 9 characters.
     */
    public byte drawDialog(Graphics graphics, String text) {
        if (guardValue1 != Guard.values[1]) {
            return 0;
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        this.prepareFrame();
        this.drawPanel(graphics, 2, 2, screenWidth - 4, screenHeight - 3, 1060933, true);
        System.out.println();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(-1);
        // With a 16-pixel font this gives 320 / 16 - 1 = 19 lines per page.
        int linesPerPage = screenHeight / this.fontHeight - 1;
        int top = 12;
        int left = 12;
        int lineCount = 0;
        int column = 0;

        int pos;
        // Skips the lines of earlier pages. A line ends after 9 characters or at '\n', and '&'
        // restarts the count. The loop stops at the first character of page scrollLine, for
        // example after 19 lines for page 1.
        for (pos = 0; pos < text.length() && lineCount / linesPerPage < this.scrollLine; ++pos) {
            if (text.charAt(pos) == '&') {
                column = 0;
            }

            if (++column >= 9 || text.charAt(pos) == '\n') {
                ++lineCount;
                column = 0;
            }
        }

        // If the text ends before that page, scrollLine steps back so the next frame shows the
        // previous page.
        if (pos < text.length()) {
            this.drawWrappedText(graphics, text, left, top, pos, linesPerPage, 9);
        } else {
            --this.scrollLine;
        }

        switch (this.key) {
            case -22:
                this.key = 8888;
                this.scrollLine = 0;
                return 1;
            // -1 turns back a page. No other key is kept, because key is cleared below in every
            // case.
            case -1:
                if (this.scrollLine > 0) {
                    --this.scrollLine;
                }
                break;
            default:
                break;
        }

        this.key = 8888;
        // Compared by reference, so only the storyText field itself gets the 跳过 label.
        if (text == this.storyText) {
            this.drawSoftKeys(graphics, "", "跳过");
        } else {
            this.drawSoftKeys(graphics, "", "返回");
        }

        return 0;
    }

    /**
     * Draws outlined soft-key labels at the bottom corners: the right label always, and the left
     * label only when both labels are non-empty.
     */
    public void drawSoftKeys(Graphics graphics, String left, String right) {
        if (guardValue1 != Guard.values[1]) {
            return;
        }

        graphics.setColor(-1);
        if (left.length() != 0 && right.length() != 0) {
            // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so the labels sit 2 pixels above
            // the bottom edge.
            this.drawOutlinedText(graphics, left, 0, screenHeight - 2, 16771696, 10376494, 36);
        }

        this.drawOutlinedText(graphics, right, screenWidth - 2, screenHeight - 2, 16771696, 10376494, 40);
    }

    /**
     * Map screen, chosen by subState: 0 walking, 1 in-game menu, 2 settings over the map, 3 and 4
     * the map-change curtain, 5 help opened from settings.
     */
    private void drawWorld(Graphics graphics) {
        if (guardValue2 != Guard.values[2]) {
            return;
        }

        switch (this.subState) {
            case 0:
                // The hero only moves when no message or event owns the input, and the menus only
                // open between steps.
                if (!this.messageActive && !this.eventActive) {
                    this.updatePlayer();
                    if (this.moveState == 1) {
                        switch (this.key) {
                            case -22:
                                // -22 opens the member status page for member 0, and -21 opens the
                                // settings menu.
                                this.subState = 1;
                                this.menuPage = 1;
                                this.key = 8888;
                                this.selectedChar = 0;
                                break;
                            case -21:
                                this.subState = 2;
                                this.menuPage = 0;
                                this.key = 8888;
                                break;
                            default:
                                break;
                        }
                    }
                }

                this.drawMap(graphics);
                break;
            case 1:
                this.drawGameMenu(graphics);
                break;
            case 2: //游戏设置
                this.drawMap(graphics);
                this.drawSettingsMenu(graphics);
                break;
            case 3:
                // One black frame comes before the curtain, so the map is loaded on the next frame
                // behind a blank screen.
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                this.subState = 4;
                this.transitionStep = 0;
                break;
            case 4:
                // The first curtain frame calls loadMap again. loadingFlag is 1 from the first
                // call, so this call reads the map file.
                if (this.transitionStep == 0) {
                    this.loadMap(this.mapId);
                }

                this.drawMap(graphics);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                // Two black halves slide apart by screenWidth / 20 = 12 pixels per frame. After
                // ten frames, whose last shows each half moved 108 pixels, walking resumes and the
                // map is drawn uncovered.
                graphics.fillRect(0 - screenWidth / 20 * this.transitionStep, 0, screenWidth >> 1, screenHeight);
                graphics.fillRect((screenWidth >> 1) + screenWidth / 20 * this.transitionStep, 0, screenWidth >> 1, screenHeight);
                ++this.transitionStep;
                if (this.transitionStep >= 10) {
                    this.subState = 0;
                }
                break;
            case 5:
                if (this.drawDialog(graphics, this.controlsText) != 0) {
                    this.clearPopup();
                    this.subState = 2;
                }
                break;
            default:
                break;
        }

        if (this.subState == 3 || this.subState == 4) {
            // While the curtain runs, the new map's name, mapNames[mapId - 1], is shown in a box
            // near the top.
            this.drawPanel(graphics, (screenWidth >> 1) - 52 - 2, 75, 105, 30, 1060933, true);
            graphics.setColor(232, 220, 192);
            graphics.drawString(this.mapNames[this.mapId - 1], screenWidth >> 1, 80, 16 | 1);
        }

    }

    /**
     * Settings list on a black panel. -22 or entry 0 returns to walking; the other entries save,
     * load, show help, toggle sound or leave for the title. Up and down wrap around.
     */
    public void drawSettingsMenu(Graphics graphics) {
        if (guardValue4 != Guard.values[4]) {
            return;
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        this.prepareFrame();
        this.drawPanel(graphics, 2, 2, screenWidth - 4, screenHeight - 3, 1060933, true);

        for (index = 0; index < this.settingsItems.length; ++index) {
            graphics.setColor(-1);
            if (index == this.settingsCursor) {
                graphics.setColor(16711680);
            }
            if (index == 4) {
                graphics.drawString(this.settingsItems[index] + (this.musicOn ? ":开" : ":关"), screenWidth >> 1, 18 + index * this.fontHeight + 15, 1 | 0x10);
            } else {
                graphics.drawString(this.settingsItems[index], screenWidth >> 1, 18 + index * this.fontHeight + 15, 1 | 0x10);
            }
        }

        // After a successful save, shows the notice for three frames, then clears the flag and the
        // counter.
        if (this.saveSuccess && this.saveFlashFrames < 3) {
            graphics.setColor(16777215);
            graphics.drawString("保存成功", screenWidth >> 1, screenHeight - 60, 17);
            ++this.saveFlashFrames;
        } else {
            this.saveSuccess = false;
            this.saveFlashFrames = 0;
        }

        switch (this.key) {
            case -22:
                this.clearPopup();
                this.subState = 0;
                break;
            case -21:
            case 53:
                switch (this.settingsCursor) {
                    case 0:
                        this.subState = 0;
                        break;
                    case 1:
                        // saveGame returns false on any failure, and then no notice appears.
                        if (this.saveGame()) {
                            this.saveSuccess = true;
                        }
                        break;
                    case 2:
                        // A successful load calls loadMap, which moves to the map-change curtain
                        // (subState 3) and so leaves this menu.
                        this.loadGame();
                        break;
                    case 3:
                        this.subState = 5;
                        break;
                    case 4:
                        this.toggleMusic();
                        break;
                    case 5:
                        // Drops the map arrays before going to the title; a later start or load
                        // reads a map again.
                        this.unloadMap();
                        this.screenMode = 1;
                        this.subState = 0;
                        break;
                    default:
                        break;
                }
                break;
            case -2:
                // Wraps with modulo: from entry 5, down gives (5 + 1) % 6 = 0.
                this.settingsCursor = (byte) ((this.settingsCursor + 1) % this.settingsItems.length);
                break;
            case -1:
                this.settingsCursor = this.settingsCursor == 0 ? (byte) (this.settingsItems.length - 1) : (byte) (this.settingsCursor - 1);
                break;
            default:
                break;
        }

        this.key = 8888;
        this.drawSoftKeys(graphics, "确定", "返回");

    }

    /**
     * Sets up this frame's tile window from the view position and the hero's step offset, then
     * draws the tiles and the hero. Drawing starts one tile up and left of the screen corner, so
     * an edge that is half scrolled in stays covered.
     */
    public void drawMap(Graphics graphics) {
        if (guardValue5 != Guard.values[5]) {
            return;
        }

        // During a step the offset moves the whole map the other way: 8 pixels into a step to the
        // right, drawing starts at -8 - 16 = -24.
        this.drawX = (byte) (-this.moveOffsetX - 16);
        this.drawY = (byte) (-this.moveOffsetY - 16);
        this.baseDrawX = this.drawX;
        this.baseDrawY = this.drawY;
        this.startTileX = (short) this.viewX;
        this.startTileY = (short) this.viewY;
        this.endTileX = (short) (this.startTileX + viewTilesW + 2);
        this.endTileY = (short) (this.startTileY + viewTilesH + 2);
        this.drawTiles(graphics);
        this.drawPlayer(graphics);
    }

    /**
     * Dispatches the in-game menu on menuPage; pages 3 and 4 share the bag view.
     */
    public void drawGameMenu(Graphics graphics) {
        if (guardValue7 != Guard.values[7]) {
            return;
        }

        this.prepareFrame();
        switch (this.menuPage) {
            case 0:
                this.drawPartyStatus(graphics);
                break;
            case 1:
                this.drawCharStatus(graphics);
                break;
            case 2:
                this.drawEquipMenu(graphics);
                break;
            case 3:
            case 4:
                this.drawItemMenu(graphics);
                break;
            case 5:
                this.drawSkillMenu(graphics);
                break;
            default:
                break;
        }

    }

    /**
     * Left and right switch the selected member among those with join state 1, skipping absent
     * ones. Member 0 is always a stop: with only members 0 and 2 present, right goes 0, 2, 0.
     */
    public void moveSelection(Graphics graphics) {
        if (guardValue5 != Guard.values[5]) {
            return;
        }

        switch (this.key) {
            case -4:
                switch (this.selectedChar) {
                    case 0:
                        if (this.partyStats[1][0] == 1) {
                            this.selectedChar = 1;
                        } else if (this.partyStats[2][0] == 1) {
                            this.selectedChar = 2;
                        }
                        break;
                    case 1:
                        if (this.partyStats[2][0] == 1) {
                            this.selectedChar = 2;
                        } else {
                            this.selectedChar = 0;
                        }
                        break;
                    case 2:
                        this.selectedChar = 0;
                        break;
                    default:
                        break;
                }
                break;
            case -3:
                switch (this.selectedChar) {
                    case 0:
                        if (this.partyStats[2][0] == 1) {
                            this.selectedChar = 2;
                        } else if (this.partyStats[1][0] == 1) {
                            this.selectedChar = 1;
                        }
                        break;
                    case 1:
                        this.selectedChar = 0;
                        break;
                    case 2:
                        if (this.partyStats[1][0] == 1) {
                            this.selectedChar = 1;
                        } else {
                            this.selectedChar = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Party overview: one framed row per member, 59 pixels apart from y 14. Present members get a
     * portrait crop and their HP and MP; absent members get a dull panel. Up and down move the
     * selection in the same way as moveSelection, and confirm opens the status page.
     */
    public void drawPartyStatus(Graphics graphics) {
        if (guardValue5 != Guard.values[5]) {
            return;
        }

        this.prepareFrame();
        this.drawPanel(graphics, 2, 2, screenWidth - 4, screenHeight - 3, 1060933, true);
        this.drawSoftKeys(graphics, "确定", "返回");
        int panelY = 14;

        for (index = 0; index < 3; ++index) {
            // The selected row gets a plain light border (corners false); the others get the
            // corner marks.
            this.drawPanel(graphics, 12, panelY, 148, 45, 4803878, this.selectedChar != index);
            this.drawPanel(graphics, 13, panelY + 1, 146, 43, 4803878, this.selectedChar != index);
            this.drawPanel(graphics, 15, panelY + 3, 142, 39, 16187334, this.selectedChar != index);
            graphics.setColor(255, 255, 231);
            graphics.drawRect(19, panelY + 7, 31, 31);
            if (this.partyStats[index][0] == 1) {
                // A 30 by 30 clip shows one face from faceImages[3]; shifting the image 30 pixels
                // left per member picks that member's face.
                graphics.setClip(20, panelY + 8, 30, 30);
                switch (index) {
                    case 0:
                        graphics.drawImage(this.faceImages[3], 20, panelY + 8, 20);
                        break;
                    case 1:
                        graphics.drawImage(this.faceImages[3], -10, panelY + 8, 20);
                        break;
                    case 2:
                        graphics.drawImage(this.faceImages[3], -40, panelY + 8, 20);
                        break;
                    default:
                        break;
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(8680793);
                graphics.drawString("体力     " + this.partyStats[index][2] + "/" + this.partyStats[index][4], 58, panelY + 6, 20);
                graphics.drawString("精力     " + this.partyStats[index][3] + "/" + this.partyStats[index][5], 58, panelY + 24, 20);
            } else {
                this.drawPanel(graphics, 12, panelY, 148, 45, 5327165, true);
            }
            panelY += 59;
        }

        switch (this.key) {
            case -22:
                this.subState = 0;
                this.clearPopup();
                break;
            case -21:
            case 53:
                this.menuPage = 1;
                break;
            case -2:
                switch (this.selectedChar) {
                    case 0:
                        if (this.partyStats[1][0] == 1) {
                            this.selectedChar = 1;
                        } else if (this.partyStats[2][0] == 1) {
                            this.selectedChar = 2;
                        }
                        break;
                    case 1:
                        if (this.partyStats[2][0] == 1) {
                            this.selectedChar = 2;
                        } else {
                            this.selectedChar = 0;
                        }
                        break;
                    case 2:
                        this.selectedChar = 0;
                        break;
                    default:
                        break;
                }
                break;
            case -1:
                switch (this.selectedChar) {
                    case 0:
                        if (this.partyStats[2][0] == 1) {
                            this.selectedChar = 2;
                        } else if (this.partyStats[1][0] == 1) {
                            this.selectedChar = 1;
                        }
                        break;
                    case 1:
                        this.selectedChar = 0;
                        break;
                    case 2:
                        if (this.partyStats[1][0] == 1) {
                            this.selectedChar = 1;
                        } else {
                            this.selectedChar = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        this.key = 8888;
    }

    /**
     * Member status page: portrait, name, level, experience, attack, defence, agility and martial
     * skill, plus three option boxes for equipment, bag and skills. Up and down cycle through the
     * boxes, and confirm opens the matching page.
     */
    public void drawCharStatus(Graphics graphics) {
        if (guardValue5 != Guard.values[5]) {
            return;
        }

        int top = 0;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        this.prepareFrame();
        this.drawPanel(graphics, 2, 2, screenWidth - 4, screenHeight - 3, 1060933, true);

        for (colIndex = 0; colIndex < 3; ++colIndex) {
            // The boxes are stacked fontHeight + 10 pixels apart, and the selected one gets the
            // plain border.
            this.drawPanel(graphics, 11, 24 + (this.fontHeight + 10) * colIndex + 30, 67, 31, 4803878, colIndex != this.selectedMenu);
            this.drawPanel(graphics, 12, 25 + (this.fontHeight + 10) * colIndex + 30, 65, 29, 4803878, colIndex != this.selectedMenu);
            this.drawPanel(graphics, 14, 27 + (this.fontHeight + 10) * colIndex + 30, 61, 25, 4803878, colIndex != this.selectedMenu);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        switch (this.selectedChar) {
            case 0:
                graphics.drawImage(this.headImage, 30, 5, 20);
                break;
            case 1:
                graphics.drawImage(this.faceImages[3], 14, top + 9, 20);
                break;
            case 2:
                graphics.drawImage(this.faceImages[3], -16, top + 9, 20);
                break;
            default:
                break;
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        int rowY = top + 53;
        graphics.setColor(16777215);
        graphics.drawString(this.partyNames[this.selectedChar], 79, top + 8, 20);
        graphics.drawString("等级", 88, rowY, 20);
        graphics.drawString("经验", 88, rowY + this.fontHeight, 20);
        graphics.drawString("攻击", 88, rowY + this.fontHeight * 2, 20);
        graphics.drawString("防御", 88, rowY + this.fontHeight * 3, 20);
        graphics.drawString("敏捷", 88, rowY + this.fontHeight * 4, 20);
        graphics.drawString("武术", 88, rowY + this.fontHeight * 5, 20);
        // Anchor 24 is TOP|RIGHT, so the values are right-aligned at x = 170.
        graphics.drawString(String.valueOf(this.partyStats[this.selectedChar][1]), 170, rowY, 24);
        graphics.drawString(String.valueOf(this.partyExp[this.selectedChar]), 170, rowY + this.fontHeight, 24);
        graphics.drawString(String.valueOf(this.partyStats[this.selectedChar][6]), 170, rowY + this.fontHeight * 2, 24);
        graphics.drawString(String.valueOf(this.partyStats[this.selectedChar][7]), 170, rowY + this.fontHeight * 3, 24);
        graphics.drawString(String.valueOf(this.partyStats[this.selectedChar][8]), 170, rowY + this.fontHeight * 4, 24);
        graphics.drawString(String.valueOf(this.partyStats[this.selectedChar][9]), 170, rowY + this.fontHeight * 5, 24);
        int labelY = 60;
        graphics.setColor(16187334);
        graphics.drawString("装备", 24, labelY, 20);
        graphics.drawString("物品", 24, labelY + this.fontHeight + 10, 20);
        graphics.drawString("武功", 24, labelY + this.fontHeight + 10 + this.fontHeight + 10, 20);
        this.drawSoftKeys(graphics, "确定", "返回");

        switch (this.key) {
            case -22:
                this.subState = 0;
                this.clearPopup();
                break;
            case -21:
            case 53:
                switch (this.selectedMenu) {
                    case 0:
                        this.menuPage = 2;
                        break;
                    case 1:
                        this.menuPage = 3;
                        break;
                    case 2:
                        this.menuPage = 5;
                        break;
                    default:
                        break;
                }
                break;
            case -2:
                switch (this.selectedMenu) {
                    case 0:
                        this.selectedMenu = 1;
                        break;
                    case 1:
                        this.selectedMenu = 2;
                        break;
                    case 2:
                        this.selectedMenu = 0;
                        break;
                    default:
                        break;
                }
                break;
            case -1:
                switch (this.selectedMenu) {
                    case 0:
                        this.selectedMenu = 2;
                        break;
                    case 1:
                        this.selectedMenu = 0;
                        break;
                    case 2:
                        this.selectedMenu = 1;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        this.key = 8888;
    }

    /**
     * Equipment page, used on the map (menuPage 2) and in battle (subState 8). The top shows the
     * three slots, and below it the equipment the party holds. The first confirm switches to the
     * list; the second equips the chosen item into the selected slot, returns any old item to the
     * bag and changes stats through applyItemEffect.
     */
    public void drawEquipMenu(Graphics graphics) {
        if (guardValue5 != Guard.values[5]) {
            return;
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        this.prepareFrame();
        this.drawPanel(graphics, 2, 2, screenWidth - 4, screenHeight - 3, 1060933, true);
        int top = 5;
        this.drawSoftKeys(graphics, "确定", "返回");
        graphics.setClip(0, 0, screenWidth, screenHeight);
        switch (this.selectedChar) {
            case 0:
                graphics.drawImage(this.headImage, 30, 5, 20);
                break;
            case 1:
                graphics.drawImage(this.faceImages[3], 14, top + 4, 20);
                break;
            case 2:
                graphics.drawImage(this.faceImages[3], -16, top + 4, 20);
                break;
            default:
                break;
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.drawString(this.partyNames[this.selectedChar], 79, top + 8, 20);

        for (index = 0; index < 3; ++index) {
            graphics.setColor(16777215);
            if (index == this.selectedSlot) {
                graphics.setColor(16711680);
            }

            graphics.drawString(this.equipSlotNames[index], 26, 50 + top + this.fontHeight * index - 8, 20);
            // Column 20 + slot holds the equipped id; 0 or less means the slot is empty.
            this.value = this.partyStats[this.selectedChar][20 + index];
            if (this.value <= 0) {
                graphics.drawString("无", 45, 50 + top + this.fontHeight * index - 8, 20);
            } else {
                graphics.drawString(this.itemNames[this.value][0], 45, 50 + top + this.fontHeight * index - 8, 20);
                graphics.drawString(this.itemNames[this.value][1], 120, 50 + top + this.fontHeight * index - 8, 20);
            }
        }

        int listX = 24;
        int listY = 75 + this.fontHeight * 3 + top - 2;

        for (index = 0; index < 4; ++index) {
            graphics.setColor(16777215);
            // Lists held ids from 12 upwards. The first id past 34 is shown as the unequip entry
            // and ends the list, without a count; this can be a quest item or id 45.
            this.value = this.findItemSlot(this.itemScroll + index, 12, 45);
            if (this.value < 0) {
                break;
            }

            if (this.value > 34) {
                this.value = 45;
            }

            // Only list mode shows the cursor row in red.
            if (index == this.itemCursor && this.itemMode == 1) {
                graphics.setColor(16711680);
            }

            graphics.drawString(this.itemNames[this.value][0], listX, listY, 20);
            graphics.drawString(this.itemNames[this.value][1], listX + 90, listY, 20);
            if (this.value == 45) {
                break;
            }

            graphics.drawString(String.valueOf(this.itemCounts[this.value][0]), listX + 195, listY + 1, 16 | 8);
            listY += this.fontHeight;
        }

        switch (this.key) {
            case -22:
                if (this.screenMode == 2) {
                    this.menuPage = 1;
                } else {
                    this.subState = 1;
                }

                this.selectedSlot = 0;
                this.scrollOffset = 0;
                this.itemMode = 0;
                this.itemScroll = 0;
                this.itemCursor = 0;
                break;
            case -21:
            case 53:
                switch (this.itemMode) {
                    case 0:
                        this.itemMode = 1;
                        break;
                    case 1: {
                        String text = this.partyNames[this.selectedChar];
                        this.value = this.partyStats[this.selectedChar][20 + this.selectedSlot];
                        // The row under the cursor, counting only real equipment 12-34. No match
                        // means the cursor is on the unequip entry, id 45.
                        this.count = this.findItemSlot(this.itemScroll + this.itemCursor, 12, 34);
                        if (this.count < 0) {
                            this.count = 45;
                        }

                        // Members 1 and 2 may not use item 12 or any id from 28 upwards. The
                        // unequip entry is exempt, so they can still empty a slot.
                        if (this.selectedChar == 1 && this.count == 12 || this.selectedChar == 2 && this.count == 12
                                || (this.selectedChar == 1 || this.selectedChar == 2) && this.count >= 28) {
                            if (this.count != 45) {
                                text = text + "不能装备" + this.itemNames[this.count][0];
                                this.count = -1;
                                this.value = -1;
                            }
                        } else if (((this.count < 19 || this.count > 23) && this.count != 29 && this.count != 32 && this.count != 33 || this.selectedSlot != 0)
                                && ((this.count < 12 || this.count > 18) && this.count != 28 && this.count != 31 || this.selectedSlot != 1)
                                && ((this.count < 24 || this.count > 27) && this.count != 30 && this.count != 34 || this.selectedSlot != 2)
                                && this.count != 45) {
                            // Slot rules: body takes 19-23, 29, 32 and 33; hand takes 12-18, 28
                            // and 31; foot takes 24-27, 30 and 34. Any other pairing, except the
                            // unequip entry, is refused and sets both count and value to -1.
                            text = this.itemNames[this.count][0] + "不能装在此位置！";
                            this.count = -1;
                            this.value = -1;
                        }

                        // A slot holding real equipment is emptied first: its effect is undone
                        // with sign -1 and the item goes back to the bag.
                        if (this.value >= 12) {
                            this.applyItemEffect((byte) this.selectedChar, (byte) this.partyStats[this.selectedChar][20 + this.selectedSlot], (byte) -1);
                            ++this.itemCounts[this.partyStats[this.selectedChar][20 + this.selectedSlot]][0];
                            text = text + "卸下" + this.itemNames[this.partyStats[this.selectedChar][20 + this.selectedSlot]][0] + "\n";
                            this.partyStats[this.selectedChar][20 + this.selectedSlot] = 0;
                        }

                        // Then the new item is applied with sign 1 and taken from the bag.
                        // Swapping weapon 12 for 13 on member 0 gives attack -1, then attack +1
                        // and martial skill +(1 / 2 + 1) = +1.
                        if (this.count >= 12 && this.count != 45) {
                            this.applyItemEffect((byte) this.selectedChar, (byte) this.count, (byte) 1);
                            --this.itemCounts[this.count][0];
                            this.partyStats[this.selectedChar][20 + this.selectedSlot] = (short) this.count;
                            text = text + "装备上" + this.itemNames[this.count][0];
                        }

                        // Choosing unequip on an empty slot shows no message.
                        if (this.value <= 0 && this.count == 45) {
                            text = "";
                        }

                        // A text of two characters or fewer, such as a two-character member name
                        // with nothing appended, is not shown.
                        if (text.length() > 2) {
                            this.showMessage(text, -1);
                        }

                        this.selectedSlot = 0;
                        this.scrollOffset = 0;
                        this.itemMode = 0;
                        this.itemScroll = 0;
                        this.itemCursor = 0;
                        break;
                    }
                    default:
                        break;
                }
                break;
            case -4:
            case -3:
                this.moveSelection(graphics);
                break;
            case -2:
                switch (this.itemMode) {
                    case 0:
                        if (this.selectedSlot < 2) {
                            ++this.selectedSlot;
                        }
                        break;
                    case 1:
                        // The cursor goes down to row 1 at most; below that, down scrolls the list
                        // while the current row still holds equipment.
                        if (this.itemCursor < 1 && this.findItemSlot(this.itemScroll + this.itemCursor + 1, 12, 34) >= 0) {
                            ++this.itemCursor;
                        } else if (this.findItemSlot(this.itemScroll + this.itemCursor, 12, 34) >= 0) {
                            ++this.itemScroll;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case -1:
                switch (this.itemMode) {
                    case 0:
                        if (this.selectedSlot > 0) {
                            --this.selectedSlot;
                        }
                        break;
                    case 1:
                        // Up moves the cursor first. Scrolling up stops at the top, because
                        // findItemSlot returns -1 for a negative position.
                        if (this.itemCursor > 0) {
                            --this.itemCursor;
                        } else if (this.findItemSlot(this.itemScroll - 1, 12, 34) >= 0) {
                            --this.itemScroll;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        this.key = 8888;
    }

    // sign 为 1 时装上、为 -1 时卸下
    public void applyItemEffect(byte member, byte itemId, byte sign) {
        if (guardValue6 != Guard.values[6]) {
            return;
        }

        // Base effect by range: weapons 12-18 add their value to attack, armour 19-23 to defence,
        // and boots 24-27 to agility. Item 14, with value 15, thus gives +15 attack.
        if (itemId >= 12 && itemId <= 18) {
            this.partyStats[member][6] += this.itemCounts[itemId][1] * sign;
        }

        if (itemId >= 19 && itemId <= 23) {
            this.partyStats[member][7] += this.itemCounts[itemId][1] * sign;
        }

        if (itemId >= 24 && itemId <= 27) {
            this.partyStats[member][8] += this.itemCounts[itemId][1] * sign;
        }

        // Some items also give value / 2 + 1 to a second stat: 13, 14, 15, 22 and 26 to martial
        // skill, 16, 17, 18 and 23 to agility, and 25 to defence. Item 14 adds 15 / 2 + 1 = 8
        // martial skill.
        this.bonusStat = -1;
        switch (itemId) {
            case 13:
            case 14:
            case 15:
            case 22:
            case 26:
                this.bonusStat = 9;
                break;
            case 16:
            case 17:
            case 18:
            case 23:
                this.bonusStat = 8;
                break;
            case 25:
                this.bonusStat = 7;
                break;
            case 28:
            case 29:
            case 30:
            case 31:
                // Special items 28-31 add value times their level (row 46 + id - 28, column 1) to
                // attack, defence, agility or martial skill, in that order; item 32 does the same
                // to max HP. Items 33 and 34 change no stat here and act in battle from the body
                // and foot slots.
                this.partyStats[member][6 + itemId - 28] += this.itemCounts[itemId][1] * this.itemCounts[46 + itemId - 28][1] * sign;
                break;
            case 32:
                this.partyStats[member][4] += this.itemCounts[itemId][1] * this.itemCounts[46 + itemId - 28][1] * sign;
                break;
            default:
                break;
        }

        if (this.bonusStat >= 0) {
            this.partyStats[member][this.bonusStat] += (this.itemCounts[itemId][1] / 2 + 1) * sign;
        }

    }

    /**
     * Bag page, on the map (menuPage 3 or 4) and in battle (subState 2). Consumables 0-11 are
     * listed first and quest items 35-39 after them, four rows at a time, with the description of
     * the cursor row below. Confirming a consumable uses it at once on the map, or opens target
     * choice in battle.
     */
    public void drawItemMenu(Graphics graphics) {
        if (guardValue5 != Guard.values[5]) {
            return;
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        this.prepareFrame();
        this.drawPanel(graphics, 2, 2, screenWidth - 4, screenHeight - 3, 1060933, true);
        int top = 5;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        this.drawSoftKeys(graphics, "确定", "返回");
        graphics.setClip(0, 0, screenWidth, screenHeight);
        switch (this.selectedChar) {
            case 0:
                graphics.drawImage(this.headImage, 30, 5, 20);
                break;
            case 1:
                graphics.drawImage(this.faceImages[3], 14, top + 4, 20);
                break;
            case 2:
                graphics.drawImage(this.faceImages[3], -16, top + 4, 20);
                break;
            default:
                break;
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        int statY = top + 53;
        graphics.setColor(16777215);
        graphics.drawString(this.partyNames[this.selectedChar], 79, top + 8, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // 物品栏坐标
        int slotY = 49 + top;
        int startX = 21;

        for (index = 0; index < 4; ++index) {
            // A list position past the consumables carries on into the quest items: with two kinds
            // of consumable held, position 2 is quest item number 2 - 2 = 0.
            this.value = this.findItemSlot(this.bagScroll + index, 0, 11);
            if (this.value < 0) {
                this.value = this.bagScroll + index - this.countItems(0, 11);
                this.value = this.findItemSlot(this.value, 35, 39);
                if (this.value < 0) {
                    break;
                }
            }

            // 绘制物品名和数量
            graphics.setColor(16777215);
            if (index == this.bagCursor) {
                if (this.value >= 35) {
                    // The cursor row's description is wrapped to 3 lines of 8 characters, and
                    // quest items get a <任务物品> header line.
                    this.drawWrappedText(graphics, "<任务物品>\n" + this.itemNames[this.value][1], 25, top + 121 - 2, 0, 3, 8);
                } else {
                    this.drawWrappedText(graphics, this.itemNames[this.value][1], 25, top + 121 - 2, 0, 3, 8);
                }

                graphics.setColor(16711680);
            }

            graphics.drawString(this.itemNames[this.value][0], startX, slotY, 20);
            // Anchor 16|8 is TOP|RIGHT, so counts are right-aligned 130 pixels from the start of
            // the name.
            graphics.drawString(String.valueOf(this.itemCounts[this.value][0]), startX + 130, slotY, 16 | 8);
            slotY += this.fontHeight;
        }

        switch (this.key) {
            case -22:
                if (this.screenMode == 2) {
                    this.menuPage = 1;
                } else {
                    this.subState = 1;
                }

                this.bagScroll = 0;
                this.bagCursor = 0;
                break;
            case -21:
            case 53:
                // Only consumables can be chosen; for a quest item under the cursor, findItemSlot
                // returns -1 and nothing is used.
                this.selectedItem = (byte) this.findItemSlot(this.bagScroll + this.bagCursor, 0, 11);
                if (this.selectedItem < 0) {
                    return;
                }

                if (this.screenMode == 2) {
                    // On the map the item works at once on the selected member, and one is used
                    // up.
                    this.useConsumable(this.selectedItem, (byte) this.selectedChar);
                    --this.itemCounts[this.selectedItem][0];
                    this.showMessage(this.partyNames[this.selectedChar] + "使用了一个" + this.itemNames[this.selectedItem][0], -1);
                } else {
                    // In battle the choice goes to target selection, and setupBattleAction reduces
                    // the count later. If this was the last one, the list is reset so it cannot
                    // point past its end.
                    this.subState = 4;
                    if (this.itemCounts[this.selectedItem][0] - 1 <= 0) {
                        this.bagScroll = 0;
                        this.bagCursor = 0;
                    }
                }

                // Once the stack is empty its row disappears, so the list goes back to the top.
                if (this.itemCounts[this.selectedItem][0] <= 0) {
                    this.bagScroll = 0;
                    this.bagCursor = 0;
                }
                break;
            case -4:
            case -3:
                this.moveSelection(graphics);
                break;
            case -2:
                // Down moves the cursor within the four rows while the next position holds a
                // consumable; otherwise it scrolls if a consumable or quest item comes next, and
                // stops at the end of the list.
                if (this.bagCursor < 3 && this.findItemSlot(this.bagScroll + this.bagCursor + 1, 0, 11) >= 0) {
                    ++this.bagCursor;
                    break;
                }
                if (this.findItemSlot(this.bagScroll + this.bagCursor + 1, 0, 11) < 0) {
                    this.value = this.bagScroll + this.bagCursor + 1 - this.countItems(0, 11);
                    this.value = this.findItemSlot(this.value, 35, 39);
                    if (this.value < 0) {
                        break;
                    }
                }
                ++this.bagScroll;
                break;
            case -1:
                if (this.bagCursor > 0) {
                    --this.bagCursor;
                    break;
                }
                // Up moves the cursor first, then scrolls. At the top the position is -1,
                // findItemSlot returns -1 for both ranges, and scrolling stops.
                if (this.findItemSlot(this.bagScroll - 1, 0, 11) < 0) {
                    this.value = this.bagScroll - 1 - this.countItems(0, 11);
                    this.value = this.findItemSlot(this.value, 35, 39);
                    if (this.value < 0) {
                        break;
                    }
                }
                --this.bagScroll;
                break;
            default:
                break;
        }

        this.key = 8888;
    }

    /**
     * Applies a consumable's value to a member. Items 0-2 restore HP and 3-5 restore MP, each
     * capped at its maximum; items 6-11 raise a stat permanently. HP 30 of 40 plus item 0 (value
     * 40) gives 70, capped to 40.
     */
    public void useConsumable(byte itemId, byte member) {
        if (guardValue4 != Guard.values[4]) {
            return;
        }

        if (itemId >= 0 && itemId <= 2) {
            this.partyStats[member][2] += this.itemCounts[itemId][1];
        }

        if (itemId >= 3 && itemId <= 5) {
            this.partyStats[member][3] += this.itemCounts[itemId][1];
        }

        if (this.partyStats[member][2] > this.partyStats[member][4]) {
            this.partyStats[member][2] = this.partyStats[member][4];
        }

        if (this.partyStats[member][3] > this.partyStats[member][5]) {
            this.partyStats[member][3] = this.partyStats[member][5];
        }

        // id - 2 maps item 6 to max HP, 7 to max MP, 8 to attack, 9 to defence, 10 to agility and
        // 11 to martial skill. This runs after the caps, so raising a maximum does not fill the
        // current value.
        if (itemId >= 6 && itemId <= 11) {
            this.partyStats[member][itemId - 2] += this.itemCounts[itemId][1];
        }

    }

    /**
     * Skill page. It lists the selected member's learned skills with the description of the skill
     * under the cursor. On the map the page is read-only; in battle, confirm picks the skill and
     * opens target choice.
     */
    public void drawSkillMenu(Graphics graphics) {
        if (guardValue0 != Guard.values[0]) {
            return;
        }

        this.prepareFrame();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        this.drawPanel(graphics, 2, 2, screenWidth - 4, screenHeight - 3, 1060933, true);
        if (this.screenMode == 2) {
            this.drawSoftKeys(graphics, "", "返回");
        } else if (this.screenMode == 3) {
            this.drawSoftKeys(graphics, "确定", "返回");
        }

        int top = 5;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        switch (this.selectedChar) {
            case 0:
                graphics.drawImage(this.headImage, 30, 5, 20);
                break;
            case 1:
                graphics.drawImage(this.faceImages[3], 14, top + 4, 20);
                break;
            case 2:
                graphics.drawImage(this.faceImages[3], -16, top + 4, 20);
                break;
            default:
                break;
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.drawString(this.partyNames[this.selectedChar], 79, top + 8, 20);
        int listY = top + 43;

        for (index = 0; index < 3; ++index) {
            graphics.setColor(16777215);
            // Only learned skills (flag above 0) take a row, so the rows close up over an
            // unlearned skill.
            if (this.partyStats[this.selectedChar][23 + index] > 0) {
                if (this.skillCursor == index) {
                    this.drawWrappedText(graphics, this.skillNames[this.selectedChar][(this.skillCursor << 1) + 1], 26, top + 140, 0, 3, 8);
                    graphics.setColor(16711680);
                }

                graphics.drawString(this.skillNames[this.selectedChar][index << 1], 26, listY, 20);
                listY += this.fontHeight;
            }
        }

        switch (this.key) {
            case -22:
                this.skillCursor = 0;
                if (this.screenMode == 2) {
                    this.menuPage = 1;
                    break;
                }
                this.subState = 1;
                break;
            case -21:
            case 53:
                this.selectedItem = (byte) (23 + this.skillCursor);
                if (this.screenMode != 2 && this.partyStats[this.selectedChar][this.selectedItem] > 0) {
                    // A skill needs MP of at least its cost in column 26 + row; member 0 needs 6
                    // MP for the first skill.
                    if (this.partyStats[this.selectedChar][3] < this.partyStats[this.selectedChar][this.selectedItem + 3]) {
                        this.showMessage("精力不足", -1);
                        this.key = 8888;
                        return;
                    }

                    // The chosen action, 23 + row, stays in selectedItem, and target choice
                    // (subState 4) follows.
                    this.subState = 4;
                    this.skillCursor = 0;
                    break;
                }
                return;
            case -4:
            case -3:
                this.moveSelection(graphics);
                break;
            case -2:
                // Down only moves onto a learned skill.
                if (this.skillCursor < 2 && this.partyStats[this.selectedChar][23 + this.skillCursor + 1] > 0) {
                    ++this.skillCursor;
                }
                break;
            case -1:
                if (this.skillCursor > 0) {
                    --this.skillCursor;
                }
                break;
            default:
                break;
        }

        this.key = 8888;
    }

    // 返回 [from, to] 内第 position 个持有数量大于 0 的道具编号，没有则返回 -1
    public int findItemSlot(int position, int from, int to) {
        if (guardValue3 != Guard.values[3]) {
            return 0;
        }

        // Walks from `from` to `to`, counting held ids until the count matches position. With
        // counts 1, 0, 2, 1 for ids 12-15, positions 0, 1 and 2 give 12, 14 and 15, and position 3
        // gives -1. The loop uses the shared colIndex field and leaves it changed.
        int found = 0;
        if (position < 0) {
            return -1;
        }
        for (colIndex = from; colIndex <= to; ++colIndex) {
            if (found == position && this.itemCounts[colIndex][0] > 0) {
                return colIndex;
            }
            if (this.itemCounts[colIndex][0] > 0) {
                found++;
            }
        }

        return -1;
    }

    /**
     * Number of distinct held ids from `from` to `to`, inclusive; this loop also runs over the
     * shared colIndex field.
     */
    public int countItems(int from, int to) {
        if (guardValue3 != Guard.values[3]) {
            return 0;
        }

        int total = 0;

        for (colIndex = from; colIndex <= to; ++colIndex) {
            if (this.itemCounts[colIndex][0] > 0) {
                ++total;
            }
        }

        return total;
    }

    /**
     * Fills a panel, then draws its frame. With corners true it draws a darker rectangle with
     * light 4-pixel marks at each corner; otherwise a plain light rectangle. drawRect covers width
     * + 1 by height + 1 pixels.
     */
    public void drawPanel(Graphics graphics, int x, int y, int width, int height, int color, boolean corners) {
        if (guardValue4 != Guard.values[4]) {
            return;
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        if (corners) {
            graphics.setColor(184, 174, 149);
            graphics.drawRect(x, y, width, height);
            graphics.setColor(255, 255, 231);
            graphics.drawLine(x, y, x + 4, y);
            graphics.drawLine(x, y, x, y + 4);
            graphics.drawLine(x, y + height, x + 4, y + height);
            graphics.drawLine(x, y + height, x, y + height - 4);
            graphics.drawLine(x + width, y, x + width - 4, y);
            graphics.drawLine(x + width, y, x + width, y + 4);
            graphics.drawLine(x + width, y + height, x + width - 4, y + height);
            graphics.drawLine(x + width, y + height, x + width, y + height - 4);
        } else {
            graphics.setColor(255, 255, 231);
            graphics.drawRect(x, y, width, height);
        }

    }

    /**
     * Decides whether a step in the facing direction scrolls the view or moves the hero on screen.
     * Horizontal facings return 1 to scroll or 0 to move the hero, vertical facings 3 to scroll or
     * 2 to move, and any other facing -1. drawTiles, drawPlayer and updatePlayer all call it.
     */
    public int getScrollState() {
        if (guardValue6 != Guard.values[6]) {
            return 0;
        }

        switch (this.facing) {
            case 1:
                // Down scrolls while the bottom row of the view is inside the map and either the
                // view starts at row 0 or below it, or the hero is at least viewOffsetY + 1 rows
                // below the view's top.
                if (this.endTileY <= this.mapHeight && (this.viewY >= 0 || this.playerTileY - this.viewY >= viewOffsetY + 1)) {
                    return 3;
                }
                return 2;
            case 2:
                // Up scrolls once the top of the view is at row 0 or below it and the hero is
                // within viewOffsetY + 1 rows of that top.
                if (this.viewY >= 0 && this.playerTileY - this.viewY <= viewOffsetY + 1) {
                    return 3;
                }
                return 2;
            case 3:
                // Right does not scroll when the view hangs off the left edge with the hero near
                // it, or when the view already reaches past the right edge.
                if (this.viewX < 0 && this.playerTileX - this.viewX < viewOffsetX + 1 || this.endTileX > this.mapWidth) {
                    return 0;
                }
                return 1;
            case 4:
                // Left scrolls when the view starts at column 0 or more and the hero is within
                // viewOffsetX + 1 columns of it: viewX 3 with the hero at 9 gives 6, which
                // scrolls.
                if (this.viewX >= 0 && this.playerTileX - this.viewX <= viewOffsetX + 1) {
                    return 1;
                }
                return 0;
            default:
                return -1;
        }
    }

    /**
     * Draws the ground layer and the overlays that belong under the hero, one 16-pixel cell per
     * tile, clipping each cell so that only one cell of a sheet shows.
     */
    public void drawTiles(Graphics graphics) {
        if (guardValue3 != Guard.values[3]) {
            return;
        }

        // When the view is not scrolling in that direction, the step offset is ignored and drawing
        // starts a flat tile off screen.
        if (this.getScrollState() == 0) {
            this.baseDrawX = -16;
        }

        if (this.getScrollState() == 2) {
            this.baseDrawY = -16;
        }

        this.drawX = this.baseDrawX;
        this.drawY = this.baseDrawY;

        for (this.drawTileY = this.startTileY; this.drawTileY < this.endTileY; this.drawTileY++) {
            for (this.drawTileX = this.startTileX; this.drawTileX < this.endTileX; this.drawTileX++) {
                graphics.setClip(this.drawX, this.drawY, 16, 16);
                if (this.drawTileX >= 0 && this.drawTileY >= 0 && this.drawTileX < this.mapWidth && this.drawTileY < this.mapHeight) {
                    // Converts an id to a sheet cell: row = id / tilesPerRow and column = the
                    // remainder. With 8 tiles per row, id 19 is row 2, column 3, so the sheet is
                    // drawn 48 pixels left of the cell and 32 pixels up.
                    this.tileRow = this.tileIds[this.drawTileX][this.drawTileY] / this.tilesPerRow;
                    this.tileColumn = this.tileIds[this.drawTileX][this.drawTileY] - this.tileRow * this.tilesPerRow;
                    // Ids are signed bytes, so any negative id, including any file byte above 127,
                    // paints black.
                    if (this.tileIds[this.drawTileX][this.drawTileY] >= 0) {
                        graphics.drawImage(this.tileSheet, this.drawX - (this.tileColumn << 4), this.drawY - (this.tileRow << 4), 20);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(this.drawX, this.drawY, 16, 16);
                    }

                    // Overlays on collision-2 cells are skipped here and drawn after the hero in
                    // drawPlayer.
                    if (this.overlayIds[this.drawTileX][this.drawTileY] >= 0 && this.collisionMap[this.drawTileX][this.drawTileY] != 2) {
                        this.tileRow = this.overlayIds[this.drawTileX][this.drawTileY] / this.tilesPerRow;
                        this.tileColumn = this.overlayIds[this.drawTileX][this.drawTileY] - this.tileRow * this.tilesPerRow;
                        graphics.drawImage(this.npcSheet, this.drawX - (this.tileColumn << 4), this.drawY - (this.tileRow << 4), 20);
                    }

                    this.drawX += 16;
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(this.drawX, this.drawY, 16, 16);
                    this.drawX += 16;
                }
            }

            this.drawX = this.baseDrawX;
            this.drawY += 16;
        }

    }

    /**
     * Advances a step in progress and reads the movement keys. A step is four frames of 4 pixels
     * each. When it ends, the hero changes tile, the view scrolls if getScrollState says so, and
     * then a step-on event or a random battle may start.
     */
    public void updatePlayer() {
        if (guardValue7 != Guard.values[7]) {
            return;
        }

        if (this.moveState == 2) {
            this.moveFrame++;
            switch (this.facing) {
                case 1:
                    this.moveOffsetY += 4;
                    break;
                case 2:
                    this.moveOffsetY -= 4;
                    break;
                case 3:
                    this.moveOffsetX += 4;
                    break;
                case 4:
                    this.moveOffsetX -= 4;
                    break;
                default:
                    break;
            }

            if (this.moveFrame >= 4) {
                this.moveFrame = 0;
                this.moveState = 1;
                this.moveOffsetX = 0;
                switch (this.facing) {
                    case 1:
                        // Scrolling is decided before the tile changes, using the facing of the
                        // step.
                        if (this.getScrollState() == 3) {
                            ++this.viewY;
                        }

                        ++this.playerTileY;
                        this.moveOffsetY = 0;
                        break;
                    case 2:
                        if (this.getScrollState() == 3) {
                            --this.viewY;
                        }

                        --this.playerTileY;
                        this.moveOffsetY = 0;
                        break;
                    case 3:
                        if (this.getScrollState() == 1) {
                            ++this.viewX;
                        }

                        ++this.playerTileX;
                        this.moveOffsetX = 0;
                        break;
                    case 4:
                        if (this.getScrollState() == 1) {
                            --this.viewX;
                        }

                        --this.playerTileX;
                        this.moveOffsetX = 0;
                        break;
                    default:
                        break;
                }

                // Step-on events use trigger 1; if one is found it runs and no encounter is
                // rolled.
                this.activeEvent = this.findEvent(this.playerTileX, this.playerTileY, 1);

                if (this.activeEvent != -1) {
                    this.events[this.activeEvent].execute(this, null);
                    return;
                } else if (rollChance(this.encounterRate)) {
                    // Picks 1-3 enemies, or 1-2 on maps 2 and 3. Each type is drawn at random from
                    // the first encounterGroupCount entries of encounterGroups.
                    this.count = Math.abs(random.nextInt()) % (this.mapId != 2 && this.mapId != 3 ? 3 : 2) + 1;
                    this.clearBattleState();

                    for (index = 0; index < this.count; ++index) {
                        this.value = Math.abs(random.nextInt()) % this.encounterGroupCount;
                        this.addEnemy(this.encounterGroups[this.value]);
                    }

                    this.startBattle();
                    return;
                }
            }
        }

        // Input only starts a step between steps. A direction always turns the hero but starts a
        // step only onto a walkable tile. The key is not cleared, so a held direction keeps
        // walking until keyReleased clears it.
        if (this.moveFrame == 0) {
            switch (this.key) {
                case -4:
                    if (this.isWalkable(this.playerTileX + 1, this.playerTileY)) {
                        this.moveOffsetX = 0;
                        this.moveState = 2;
                    }
                    this.facing = 3;
                    break;
                case -3:
                    if (this.isWalkable(this.playerTileX - 1, this.playerTileY)) {
                        this.moveOffsetX = 0;
                        this.moveState = 2;
                    }

                    this.facing = 4;
                    break;
                case -2:
                    if (this.isWalkable(this.playerTileX, this.playerTileY + 1)) {
                        this.moveOffsetY = 0;
                        this.moveState = 2;
                    }

                    this.facing = 1;
                    break;
                case -1:
                    if (this.isWalkable(this.playerTileX, this.playerTileY - 1)) {
                        this.moveOffsetY = 0;
                        this.moveState = 2;
                    }

                    this.facing = 2;
                    break;
                case 53: { //中间的按键
                    short targetX = this.playerTileX;
                    short targetY = this.playerTileY;
                    switch (this.facing) {
                        case 1:
                            ++targetY;
                            break;
                        case 2:
                            --targetY;
                            break;
                        case 3:
                            ++targetX;
                            break;
                        case 4:
                            --targetX;
                            break;
                        default:
                            break;
                    }

                    // The action key looks for a trigger-0 event on the tile the hero faces.
                    this.activeEvent = this.findEvent(targetX, targetY, 0);
                    if (this.activeEvent != -1) {
                        this.events[this.activeEvent].execute(this, null);
                    }

                    this.key = 8888;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Zeroes the turn order, the chosen actions and the enemy rows before a new battle.
     */
    public void clearBattleState() {
        if (guardValue3 != Guard.values[3]) {
            return;
        }

        for (index = 0; index < 6; ++index) {
            this.battleOrder[index] = 0;
        }

        for (index = 0; index < 3; ++index) {
            for (colIndex = 0; colIndex < 2; ++colIndex) {
                this.battleActions[index][colIndex] = 0;
            }
        }

        for (index = 0; index < 3; ++index) {
            for (colIndex = 0; colIndex < 6; ++colIndex) {
                this.battleEnemyStats[index][colIndex] = 0;
            }
        }
    }

    /**
     * Puts an enemy type in the first free row (a type below 3, as in a cleared row) and copies
     * its HP, attack, defence and agility from battleCharStats columns 0-3. If all three rows are
     * filled, the call does nothing.
     */
    public void addEnemy(int enemyType) {
        if (guardValue0 != Guard.values[0]) {
            return;
        }

        for (index = 0; index < 3; ++index) {
            if (this.battleEnemyStats[index][0] < 3) {
                this.battleEnemyStats[index][0] = (short) enemyType;

                for (colIndex = 1; colIndex < 5; ++colIndex) {
                    this.battleEnemyStats[index][colIndex] = this.battleCharStats[enemyType][colIndex - 1];
                }

                return;
            }
        }

    }

    // 按敏捷排序行动顺序；from 为 0 时重新收集参战者（己方 0-2，敌方 10-12）
    public void sortBattleOrder(int from) {
        if (guardValue4 != Guard.values[4]) {
            return;
        }

        if (from == 0) {
            this.index = 0;

            // colIndex counts filled entries in battleOrder and becomes combatantCount.
            for (colIndex = 0; this.index < 3; ++this.index) {
                // Every present member joins the order, even at 0 HP; runBattleTurn skips such
                // members when their turn comes.
                if (this.partyStats[this.index][0] > 0) {
                    this.battleOrder[colIndex++] = (byte) this.index;
                }
            }

            for (this.index = 0; this.index < 3; ++this.index) {
                if (this.battleEnemyStats[this.index][1] > 0) {
                    this.battleOrder[colIndex++] = (byte) (this.index + 10);
                }
            }

            this.combatantCount = (byte) colIndex;
        }

        // Compares every pair of positions from `from` and swaps when the entry at colIndex is
        // slower than the one at index; the full double loop leaves that range fastest first. With
        // agilities [5, 7], the pass i = 1, j = 0 swaps them to [7, 5]. Party agility is column 8
        // and enemy agility column 4. A call with actionIndex + 1 re-sorts only the actors who
        // have not yet moved.
        for (this.index = from; this.index < this.combatantCount; ++this.index) {
            for (colIndex = from; colIndex < this.combatantCount; ++colIndex) {
                short speedA;
                if (this.battleOrder[this.index] < 3) {
                    speedA = this.partyStats[this.battleOrder[this.index]][8];
                } else {
                    speedA = this.battleEnemyStats[this.battleOrder[this.index] - 10][4];
                }

                short speedB;
                if (this.battleOrder[colIndex] < 3) {
                    speedB = this.partyStats[this.battleOrder[colIndex]][8];
                } else {
                    speedB = this.battleEnemyStats[this.battleOrder[colIndex] - 10][4];
                }

                if (speedB < speedA) {
                    short swap = this.battleOrder[this.index];
                    this.battleOrder[this.index] = this.battleOrder[colIndex];
                    this.battleOrder[colIndex] = (byte) swap;
                }
            }
        }

    }

    /**
     * Builds the turn order, puts the selection on member 0 and enters the battle screen at its
     * slide-in.
     */
    public void startBattle() {
        if (guardValue4 != Guard.values[4]) {
            return;
        }

        this.sortBattleOrder(0);
        this.selectedChar = 0;
        this.screenMode = 3;
        this.subState = 0;
        this.introStep = 0;
    }

    /**
     * Battle screen, chosen by subState: 0 slide-in, 1 command choice, 2 bag, 3 skills, 4 target
     * choice, 5 turn playback, 6 result, 7 waiting for the result message, 8 equipment.
     */
    private void drawBattle(Graphics graphics) {
        if (guardValue4 != Guard.values[4]) {
            return;
        }
        this.animFrame = (this.animFrame + 1) % 6;

        switch (this.subState) {
            case 0:
                if (this.introStep <= 8) {
                    this.key = 8888;
                    graphics.setColor(0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // Draws the field shifted down by (8 - introStep) * 16 pixels: 128 on the
                    // first frame and 0 on the ninth. Keys are dropped meanwhile.
                    graphics.translate(0, (8 - this.introStep) * 16);
                    this.drawBattleField(graphics);
                    ++this.introStep;
                    break;
                }
                // After the slide, setupBattleAction(-1, ...) picks the first member who can act.
                // Later rounds come back here with introStep already past 8 and skip the slide.
                this.setupBattleAction((byte) -1, (byte) -1, (byte) 0);
                this.subState = 1;
                break;
            case 1:
                this.drawBattleField(graphics);
                break;
            case 2:
                this.drawBattleSelect(graphics);
                break;
            case 3:
                this.drawBattleAction(graphics);
                break;
            case 4:
                this.drawBattleTarget(graphics);
                break;
            case 5:
                this.runBattleTurn(graphics);
                break;
            case 6:
                this.showBattleResult(graphics);
                break;
            case 7:
                this.drawBattleEnd(graphics);
                break;
            case 8:
                this.drawEquipMenu(graphics);
                break;
            default:
                break;
        }

    }

    /**
     * Command choice for selectedChar. It draws both sides and the HUD; confirm then opens attack
     * targets, the skill list or the bag, or undoes the previous member's choice.
     */
    public void drawBattleField(Graphics graphics) {
        if (guardValue2 != Guard.values[2]) {
            return;
        }

        this.drawBackground(graphics);

        for (index = 0; index < 3; ++index) {
            if (this.partyStats[index][0] > 0) {
                this.drawAnimSprite(graphics, this.spritePositions[index][0], this.spritePositions[index][1], index, 0, 0, index == this.selectedChar ? 1 : 0);
            }
        }

        for (index = 0; index < 3; ++index) {
            if (this.battleEnemyStats[index][1] > 0) {
                this.drawAnimSprite(graphics, this.spritePositions[index + 3][0], this.spritePositions[index + 3][1], this.battleEnemyStats[index][0], 0, 0, 0);
            }
        }

        this.drawHud(graphics);
        switch (this.key) {
            case -21:
            case 53:
                switch (this.commandCursor) {
                    case 0:
                        // Attack targets enemies and starts on the first living one, or 10 if none
                        // is alive.
                        this.subState = 4;
                        this.battlePhase = 0;
                        this.targetIndex = 10;

                        for (index = 0; index < 3; ++index) {
                            if (this.battleEnemyStats[index][1] > 0) {
                                this.targetIndex = (byte) (index + 10);
                                break;
                            }
                        }
                        break;
                    case 1:
                        // Cursor 1 opens the skill list (subState 3) with an enemy as default
                        // target; cursor 2 opens the bag (subState 2) with the first present
                        // member as target.
                        this.subState = 3;
                        this.battlePhase = 2;
                        this.targetIndex = 10;

                        for (index = 0; index < 3; ++index) {
                            if (this.battleEnemyStats[index][1] > 0) {
                                this.targetIndex = (byte) (index + 10);
                                break;
                            }
                        }
                        break;
                    case 2:
                        this.subState = 2;
                        this.battlePhase = 1;
                        this.targetIndex = 0;

                        for (index = 0; index < 3; ++index) {
                            if (this.partyStats[index][0] > 0) {
                                this.targetIndex = (byte) index;
                                break;
                            }
                        }
                        break;
                    case 3:
                        // Undo goes back to the previous member who is present and alive; member 0
                        // has nobody to go back to.
                        this.value = this.selectedChar;
                        switch (this.selectedChar) {
                            case 1:
                                if (this.partyStats[0][0] > 0 && this.partyStats[0][2] > 0) {
                                    --this.selectedChar;
                                }
                                break;
                            case 2:
                                if (this.partyStats[1][0] > 0 && this.partyStats[1][2] > 0) {
                                    --this.selectedChar;
                                } else if (this.partyStats[0][0] > 0 && this.partyStats[0][2] > 0) {
                                    this.selectedChar -= 2;
                                }
                                break;
                            default:
                                break;
                        }

                        // Undoing a choice returns the item the previous member had reserved,
                        // since setupBattleAction already subtracted it; skills (20 and up)
                        // reserve none.
                        if (this.value != this.selectedChar && this.battleActions[this.selectedChar][1] >= 0 && this.battleActions[this.selectedChar][1] < 20) {
                            // The refunded item returns to the bag here.
                            ++this.itemCounts[this.battleActions[this.selectedChar][1]][0];
                        }
                        break;
                    default:
                        break;
                }
                break;
            case -4: //表示向右按键
                // Left and right wrap the cursor over 0-2.
                ++this.commandCursor;
                if (this.commandCursor > 2) {
                    this.commandCursor = 0;
                }
                break;
            case -3:
                --this.commandCursor;
                if (this.commandCursor < 0) {
                    this.commandCursor = 2;
                }
                break;
            default:
                break;
        }

        this.key = 8888;
    }

    public void drawBattleSelect(Graphics graphics) {
        if (guardValue0 != Guard.values[0]) {
            return;
        }

        this.drawItemMenu(graphics);
    }

    public void drawBattleAction(Graphics graphics) {
        if (guardValue7 != Guard.values[7]) {
            return;
        }

        this.drawSkillMenu(graphics);
    }

    /**
     * Target choice. The phase decides which side is highlighted and can be selected; confirm
     * records the action through setupBattleAction, and -22 returns to the commands.
     */
    public void drawBattleTarget(Graphics graphics) {
        if (guardValue1 != Guard.values[1]) {
            return;
        }

        this.drawBackground(graphics);
        this.drawHud(graphics);

        for (index = 0; index < 3; ++index) {
            if (this.partyStats[index][0] > 0) {
                switch (this.battlePhase) {
                    case 0:
                    case 2:
                        this.drawAnimSprite(graphics, this.spritePositions[index][0], this.spritePositions[index][1], index, 0, 0, index == this.selectedChar ? 1 : 0);
                        break;
                    case 1:
                        this.drawAnimSprite(graphics, this.spritePositions[index][0], this.spritePositions[index][1], index, 0, 0, index == this.targetIndex ? 3 : 0);
                        break;
                    default:
                        break;
                }
            }
        }

        for (index = 0; index < 3; ++index) {
            if (this.battleEnemyStats[index][0] > 0 && this.battleEnemyStats[index][1] > 0) {
                switch (this.battlePhase) {
                    case 0:
                    case 2:
                        this.drawAnimSprite(graphics, this.spritePositions[index + 3][0], this.spritePositions[index + 3][1], this.battleEnemyStats[index][0], 0, 0, index == this.targetIndex - 10 ? 2 : 0);
                        break;
                    case 1:
                        this.drawAnimSprite(graphics, this.spritePositions[index + 3][0], this.spritePositions[index + 3][1], this.battleEnemyStats[index][0], 0, 0, 0);
                        break;
                    default:
                        break;
                }
            }
        }

        switch (this.key) {
            case -22:
                this.subState = 1;
                break;
            case -21:
            case 53:
                switch (this.battlePhase) {
                    case 0:
                        // A plain attack is stored as action -1; items and skills pass the id kept
                        // in selectedItem.
                        this.value = -1;
                        break;
                    case 1:
                    case 2:
                        this.value = this.selectedItem;
                        break;
                    default:
                        break;
                }
                // setupBattleAction stores the target and action for this member, then moves to
                // the next member or to playback.
                this.setupBattleAction((byte) this.selectedChar, (byte) this.value, this.targetIndex);
                break;
            case -2:
                // Down moves to the next higher slot on the same side, skipping one gap: with
                // enemies 10 and 12 alive, down from 10 goes to 12. Party slots count any present
                // member, while enemy slots count only living enemies.
                switch (this.targetIndex) {
                    case 0:
                        if (this.partyStats[1][0] > 0) {
                            ++this.targetIndex;
                        } else if (this.partyStats[2][0] > 0) {
                            this.targetIndex += 2;
                        }
                        break;
                    case 1:
                        if (this.partyStats[2][0] > 0) {
                            ++this.targetIndex;
                        }
                        break;
                    case 10:
                        if (this.battleEnemyStats[1][1] > 0) {
                            ++this.targetIndex;
                        } else if (this.battleEnemyStats[2][1] > 0) {
                            this.targetIndex += 2;
                        }
                        break;
                    case 11:
                        if (this.battleEnemyStats[2][1] > 0) {
                            ++this.targetIndex;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case -1:
                switch (this.targetIndex) {
                    case 1:
                        if (this.partyStats[0][0] > 0) {
                            --this.targetIndex;
                        }
                        break;
                    case 2:
                        if (this.partyStats[1][0] > 0) {
                            --this.targetIndex;
                        } else if (this.partyStats[0][0] > 0) {
                            this.targetIndex -= 2;
                        }
                        break;
                    case 11:
                        if (this.battleEnemyStats[0][1] > 0) {
                            --this.targetIndex;
                        }
                        break;
                    case 12:
                        if (this.battleEnemyStats[1][1] > 0) {
                            --this.targetIndex;
                        } else if (this.battleEnemyStats[0][1] > 0) {
                            this.targetIndex -= 2;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        this.key = 8888;
    }

    /**
     * Plays the round, one frame per call. Each actor in battleOrder runs a short animation, and
     * applyDamage or the death animation advances actionIndex. When all have acted, the result is
     * checked, and either the next round's command choice or the result screen follows.
     */
    public void runBattleTurn(Graphics graphics) {
        if (guardValue5 != Guard.values[5]) {
            return;
        }

        if (this.actionIndex >= this.combatantCount) {
            this.key = 8888;
            this.actionIndex = 0;
            this.subState = 0;
            this.selectedChar = 0;
            this.battleResult = this.checkBattleResult();
            if (this.battleResult != 1 && this.battleResult != 2) {
                // Special item 33 in member 0's body slot restores value times its level (row 51)
                // in HP after each round, capped at max HP.
                if (this.partyStats[0][20] == 33) {
                    this.partyStats[0][2] += this.itemCounts[33][1] * this.itemCounts[51][1];
                    if (this.partyStats[0][2] > this.partyStats[0][4]) {
                        this.partyStats[0][2] = this.partyStats[0][4];
                    }
                }
            } else {
                // A win or a loss goes to the result screen.
                this.subState = 6;
            }

            return;
        }

        this.value = this.battleOrder[this.actionIndex];
        if (this.value < 3) {
            this.colIndex = this.battleActions[this.value][0] - 10; //目标编号减10即敌人下标
            // A member who is down, or who was revived this round (state 2), loses the turn, and
            // state 2 turns back to 1.
            if (this.partyStats[this.value][2] <= 0 || this.partyStats[this.value][0] == 2) {
                this.partyStats[this.value][0] = 1;
                ++this.actionIndex;
                return;
            }

            // If the chosen enemy died earlier in the round, the first living enemy becomes the
            // target; with none left the turn is skipped.
            if (this.deathPending == 0 && this.colIndex >= 0) {
                if (this.battleEnemyStats[this.colIndex][1] <= 0) { //重新选择攻击目标
                    this.index = 0;
                    this.colIndex = -1;
                    while (this.index < 3) {
                        if (this.battleEnemyStats[this.index][1] > 0) {
                            this.colIndex = this.index;
                            this.battleActions[this.value][0] = (byte) (this.colIndex + 10);
                            break;
                        }
                        this.index++;
                    }
                }
                if (this.colIndex == -1) {
                    this.attackStep = 0;
                    ++this.actionIndex;
                    return;
                }
            }
        } else {
            this.colIndex = -1;
            // A dead enemy skips its turn, unless its kill animation is still pending.
            if (this.deathPending == 0 && this.battleEnemyStats[this.value - 10][1] <= 0) {
                ++this.actionIndex;
                return;
            }
        }

        this.drawBackground(graphics);
        this.drawHud(graphics);

        for (index = 0; index < 3; ++index) {
            // Everyone not taking part in this action is drawn standing still; the actor and the
            // target are drawn by the action's own frames.
            if (this.partyStats[index][0] > 0 && this.value != index && this.targetSlot != index) {
                this.drawAnimSprite(graphics, this.spritePositions[index][0], this.spritePositions[index][1], index, 0, 0, 0);
            }
        }

        for (index = 0; index < 3; ++index) {
            if (this.battleEnemyStats[index][1] > 0 && index != this.colIndex && this.value - 10 != index) {
                this.drawAnimSprite(graphics, this.spritePositions[index + 3][0], this.spritePositions[index + 3][1], this.battleEnemyStats[index][0], 0, 0, 0);
            }
        }

        // A pending kill plays its death animation instead of a new action.
        if (this.deathPending == 1) {
            this.drawDeathAnimation(this.value, this.colIndex == -1 ? this.targetSlot : this.colIndex, graphics);
            return;
        }

        if (this.value < 3) {
            ++this.attackStep;
            if (this.battleActions[this.value][1] == -1) { //-1 为普通攻击
                switch (this.attackStep) {
                    case 1:
                        // Plain attack: attack minus enemy defence, at least 1, so attack 10
                        // against defence 2 deals 8. Frames 1-4 move the attacker next to the
                        // enemy and back while the number rises 4 pixels a frame, and frame 4
                        // applies the damage.
                        this.damage = (short) (this.partyStats[this.value][6] - this.battleEnemyStats[this.colIndex][3]);
                        if (this.damage <= 0) {
                            this.damage = 1;
                        }

                        this.selectedChar = (short) this.value;
                        this.drawAnimSprite(graphics, this.spritePositions[this.colIndex + 3][0], this.spritePositions[this.colIndex + 3][1], this.battleEnemyStats[this.colIndex][0], 0, 0, 0);
                        this.drawAnimSprite(graphics, this.spritePositions[this.colIndex + 3][0] + 25, this.spritePositions[this.colIndex + 3][1], this.value, 0, 0, 0);
                        break;
                    case 2:
                        this.drawAnimSprite(graphics, this.spritePositions[this.colIndex + 3][0] - 7, this.spritePositions[this.colIndex + 3][1], this.battleEnemyStats[this.colIndex][0], 0, 0, 0);
                        this.drawAnimSprite(graphics, this.spritePositions[this.colIndex + 3][0] + 30, this.spritePositions[this.colIndex + 3][1], this.value, 1, 0, 0);
                        graphics.setColor(16711680);
                        graphics.drawString(String.valueOf(this.damage), this.spritePositions[this.colIndex + 3][0] + 8, this.spritePositions[this.colIndex + 3][1] - 28, 20);
                        break;
                    case 3:
                        this.drawAnimSprite(graphics, this.spritePositions[this.colIndex + 3][0], this.spritePositions[this.colIndex + 3][1], this.battleEnemyStats[this.colIndex][0], 0, 0, 0);
                        this.drawAnimSprite(graphics, this.spritePositions[this.value][0], this.spritePositions[this.value][1], this.value, 0, 0, 0);
                        graphics.setColor(16711680);
                        graphics.drawString(String.valueOf(this.damage) + "", this.spritePositions[this.colIndex + 3][0] + 8, this.spritePositions[this.colIndex + 3][1] - 32, 20);
                        break;
                    case 4:
                        this.drawAnimSprite(graphics, this.spritePositions[this.colIndex + 3][0], this.spritePositions[this.colIndex + 3][1], this.battleEnemyStats[this.colIndex][0], 0, 0, 0);
                        this.drawAnimSprite(graphics, this.spritePositions[this.value][0], this.spritePositions[this.value][1], this.value, 0, 0, 0);
                        graphics.setColor(16711680);
                        graphics.drawString(String.valueOf(this.damage) + "", this.spritePositions[this.colIndex + 3][0] + 8, this.spritePositions[this.colIndex + 3][1] - 36, 20);
                        this.applyDamage(this.value, this.colIndex, -1);
                        break;
                    default:
                        break;
                }
            }

            // Item use (0-19). The number shown is the item's value. The rings of drawEffect mode
            // 0 climb over seven frames, the number rises from frame 5, and frame 7 applies the
            // item.
            if (this.battleActions[this.value][1] >= 0 && this.battleActions[this.value][1] <= 19) {
                this.drawAnimSprite(graphics, this.spritePositions[this.value][0], this.spritePositions[this.value][1], this.value, 2, 0, 0);
                if (this.attackStep % 2 == 0) {
                    graphics.setColor(16777215);
                    graphics.fillArc(this.spritePositions[this.value][0] - 8, this.spritePositions[this.value][1] - 20, 8, 8, 0, 360);
                }

                switch (this.attackStep) {
                    case 1:
                        this.damage = this.itemCounts[this.battleActions[this.value][1]][1];
                        this.selectedChar = (short) this.value;
                        this.drawEffect(graphics, 1, this.spritePositions[this.value][0] - 7 + 4, this.spritePositions[this.value][1] + 8, 0);
                        break;
                    case 2:
                        this.drawEffect(graphics, 1, this.spritePositions[this.value][0] - 7 + 4, this.spritePositions[this.value][1] + 8, 0);
                        this.drawEffect(graphics, 2, this.spritePositions[this.value][0] - 7 + 4, this.spritePositions[this.value][1] + 8, 0);
                        break;
                    case 3:
                        this.drawEffect(graphics, 1, this.spritePositions[this.value][0] - 7 + 4, this.spritePositions[this.value][1] + 8, 0);
                        this.drawEffect(graphics, 2, this.spritePositions[this.value][0] - 7 + 4, this.spritePositions[this.value][1] + 8, 0);
                        this.drawEffect(graphics, 3, this.spritePositions[this.value][0] - 7 + 4, this.spritePositions[this.value][1] + 8, 0);
                        break;
                    case 4:
                        this.drawEffect(graphics, 2, this.spritePositions[this.value][0] - 7 + 4, this.spritePositions[this.value][1] + 8, 0);
                        this.drawEffect(graphics, 3, this.spritePositions[this.value][0] - 7 + 4, this.spritePositions[this.value][1] + 8, 0);
                        this.drawEffect(graphics, 4, this.spritePositions[this.value][0] - 7 + 4, this.spritePositions[this.value][1] + 8, 0);
                        break;
                    case 5:
                        this.drawEffect(graphics, 3, this.spritePositions[this.value][0] - 7 + 4, this.spritePositions[this.value][1] + 8, 0);
                        this.drawEffect(graphics, 4, this.spritePositions[this.value][0] - 7 + 4, this.spritePositions[this.value][1] + 8, 0);
                        this.drawEffect(graphics, 5, this.spritePositions[this.value][0] - 7 + 4, this.spritePositions[this.value][1] + 8, 0);
                        break;
                    case 6:
                        this.drawEffect(graphics, 4, this.spritePositions[this.value][0] - 7 + 4, this.spritePositions[this.value][1] + 8, 0);
                        this.drawEffect(graphics, 5, this.spritePositions[this.value][0] - 7 + 4, this.spritePositions[this.value][1] + 8, 0);
                        break;
                    case 7:
                        this.drawEffect(graphics, 5, this.spritePositions[this.value][0] - 7 + 4, this.spritePositions[this.value][1] + 8, 0);
                        break;
                    default:
                        break;
                }

                if (this.attackStep > 4) {
                    graphics.setColor(16711935);
                    graphics.drawString(String.valueOf(this.damage) + "", this.spritePositions[this.value][0] + 8, this.spritePositions[this.value][1] - 34 - (this.attackStep - 4 << 1), 20);
                    if (this.attackStep >= 7) {
                        this.applyDamage(this.value, this.selectedChar, this.battleActions[this.value][1]);
                    }
                }
            }

            if (this.battleActions[this.value][1] >= 23) {
                if (this.attackStep == 1) {
                    // Skill damage is power times martial skill / 20, minus half the enemy
                    // defence, at least 4. Member 0's first skill with power 25, martial skill 4
                    // and enemy defence 1: 25 * 4 / 20 = 5, minus 1 >> 1 = 0, gives 5.
                    this.damage = (short) (this.partyStats[this.value][this.battleActions[this.value][1] + 6] * this.partyStats[this.value][9] / 20);
                    this.damage -= this.battleEnemyStats[this.colIndex][3] >> 1;
                    if (this.damage < 4) {
                        this.damage = 4;
                    }
                }

                this.drawAnimSprite(graphics, this.spritePositions[this.value][0], this.spritePositions[this.value][1], this.value, 2, 0, 0);
                if ((this.value == 0 || this.value == 1 || this.value == 2) && this.attackStep % 2 == 1) {
                    graphics.setColor(16777215);
                    graphics.fillArc(this.spritePositions[this.value][0] - 8, this.spritePositions[this.value][1] - 20, 8, 8, 0, 360);
                }

                switch (this.value) {
                    case 0:
                        this.index = 4;
                        break;
                    case 1:
                        if (this.battleActions[this.value][1] - 23 + 1 == 1) {
                            this.index = 5;
                        } else if (this.battleActions[this.value][1] - 23 + 1 == 2) {
                            this.index = 8;
                        } else if (this.battleActions[this.value][1] - 23 + 1 == 3) {
                            this.index = 11;
                        }
                        break;
                    case 2:
                        if (this.battleActions[this.value][1] - 23 + 1 == 1) {
                            this.index = 5;
                        } else if (this.battleActions[this.value][1] - 23 + 1 == 2) {
                            this.index = 8;
                        } else if (this.battleActions[this.value][1] - 23 + 1 == 3) {
                            this.index = 11;
                        }
                        break;
                    default:
                        break;
                }

                if (this.attackStep <= this.index && this.attackStep % 4 == 0) {
                    this.drawAnimSprite(graphics, this.spritePositions[this.colIndex + 3][0] + 7, this.spritePositions[this.colIndex + 3][1], this.battleEnemyStats[this.colIndex][0], 0, 0, 0);
                } else {
                    this.drawAnimSprite(graphics, this.spritePositions[this.colIndex + 3][0], this.spritePositions[this.colIndex + 3][1], this.battleEnemyStats[this.colIndex][0], 0, 0, 0);
                }

                if (this.attackStep >= this.index) {
                    graphics.setColor(16711680);
                    graphics.drawString(String.valueOf(this.damage) + "", this.spritePositions[this.colIndex + 3][0] + 10, this.spritePositions[this.colIndex + 3][1] - 32 - (this.attackStep - (this.index - 1) << 1), 20);
                }

                if (this.attackStep <= this.index) {
                    if (this.value == 0 && this.attackStep < this.index) {
                        this.drawTileX = (short) ((this.spritePositions[this.value][0] - 25 - this.spritePositions[this.colIndex + 3][0]) / this.index);
                        this.drawTileY = (short) ((this.spritePositions[this.value][1] - this.spritePositions[this.colIndex + 3][1]) / this.index);
                        this.drawTileX = this.drawTileX == 0 ? (short) (this.drawTileX + 1) : this.drawTileX;
                        this.drawTileY = this.drawTileY == 0 ? (short) (this.drawTileY + 1) : this.drawTileY;
                        this.drawEffect(graphics, this.battleActions[this.value][1] - 23 + 1, this.spritePositions[this.value][0] - this.attackStep * this.drawTileX - 2, this.spritePositions[this.value][1] - this.attackStep * this.drawTileY - 4, 1);
                    }

                    if (this.value == 1) {
                        this.drawEffect(graphics, this.battleActions[this.value][1] - 23 + 1, this.spritePositions[this.colIndex + 3][0], this.spritePositions[this.colIndex + 3][1], 3);
                    }

                    if (this.value == 2) {
                        this.drawEffect(graphics, this.battleActions[this.value][1] - 23 + 1, this.spritePositions[this.colIndex + 3][0], this.spritePositions[this.colIndex + 3][1], 4);
                    }

                    graphics.setClip(this.spritePositions[this.colIndex + 3][0], this.spritePositions[this.colIndex + 3][1] - 46, 40, 46);
                    graphics.drawImage(this.magicResult, this.spritePositions[this.colIndex + 3][0] - this.attackStep * 40, this.spritePositions[this.colIndex + 3][1] - 46, 20);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }

                if (this.attackStep >= this.index + 2) {
                    this.applyDamage(this.value, this.colIndex, this.battleActions[this.value][1]);
                }
            }
        } else {
            this.value -= 10;
            ++this.attackStep;
            switch (this.attackStep) {
                case 1:
                    this.index = 0;
                    this.count = 0;
                    while (this.index < 3) {
                        if (this.partyStats[this.index][0] > 0 && this.partyStats[this.index][2] > 0) {
                            ++this.count;
                        }
                        this.index++;
                    }

                    if (this.count == 0) {
                        this.targetSlot = -1;
                        this.attackStep = 0;
                        ++this.actionIndex;
                        break;
                    }

                    this.index = 0;
                    this.count = Math.abs(random.nextInt()) % this.count;
                    this.targetSlot = -1;
                    while (this.targetSlot < this.count) {
                        if (this.partyStats[this.index][0] > 0 && this.partyStats[this.index][2] > 0) {
                            ++this.targetSlot;
                        }
                        this.index++;
                    }

                    this.targetSlot = (byte) (this.index - 1);
                    this.damage = (short) (this.battleEnemyStats[this.value][2] - this.partyStats[this.targetSlot][7]);
                    if (this.damage <= this.battleCharStats[this.battleEnemyStats[this.value][0]][9]) {
                        this.damage = this.battleCharStats[this.battleEnemyStats[this.value][0]][9];
                    }

                    this.selectedChar = this.targetSlot;
                    this.drawAnimSprite(graphics, this.spritePositions[this.targetSlot][0], this.spritePositions[this.targetSlot][1], this.targetSlot, 0, 0, 0);
                    this.drawAnimSprite(graphics, this.spritePositions[this.targetSlot][0] - 30, this.spritePositions[this.targetSlot][1], this.battleEnemyStats[this.value][0], 0, 0, 0);
                    break;
                case 2:
                    this.drawAnimSprite(graphics, this.spritePositions[this.targetSlot][0] + 7, this.spritePositions[this.targetSlot][1], this.targetSlot, 0, 0, 0);
                    this.drawAnimSprite(graphics, this.spritePositions[this.targetSlot][0] - 30, this.spritePositions[this.targetSlot][1], this.battleEnemyStats[this.value][0], 1, 0, 0);
                    graphics.setColor(16711680);
                    graphics.drawString(String.valueOf(this.damage), this.spritePositions[this.targetSlot][0] + 9, this.spritePositions[this.targetSlot][1] - 30, 20);
                    break;
                case 3:
                    this.drawAnimSprite(graphics, this.spritePositions[this.targetSlot][0], this.spritePositions[this.targetSlot][1], this.targetSlot, 0, 0, 0);
                    this.drawAnimSprite(graphics, this.spritePositions[this.value + 3][0], this.spritePositions[this.value + 3][1], this.battleEnemyStats[this.value][0], 0, 0, 0);
                    graphics.setColor(16711680);
                    graphics.drawString(String.valueOf(this.damage), this.spritePositions[this.targetSlot][0] + 9, this.spritePositions[this.targetSlot][1] - 34, 20);
                    break;
                case 4:
                    this.drawAnimSprite(graphics, this.spritePositions[this.targetSlot][0], this.spritePositions[this.targetSlot][1], this.targetSlot, 0, 0, 0);
                    this.drawAnimSprite(graphics, this.spritePositions[this.value + 3][0], this.spritePositions[this.value + 3][1], this.battleEnemyStats[this.value][0], 0, 0, 0);
                    graphics.setColor(16711680);
                    graphics.drawString(String.valueOf(this.damage), this.spritePositions[this.targetSlot][0] + 9, this.spritePositions[this.targetSlot][1] - 38, 20);
                    this.applyDamage(this.value, this.targetSlot, -2);
                    break;
                default:
                    break;
            }
        }

    }

    // action: -2 敌人攻击，-1 普通攻击，0-19 道具，23 以上武功
    public void applyDamage(int attacker, int target, int action) {
        if (guardValue0 != Guard.values[0]) {
            return;
        }

        if (action >= -1) {
            if (action == -1) {
                this.battleEnemyStats[target][1] -= this.damage;
            }

            if (action >= 23) {
                switch (attacker) {
                    case 0:
                        this.battleEnemyStats[target][1] -= this.damage;
                        break;
                    case 1:
                        switch (action) {
                            case 23:
                                this.battleEnemyStats[target][4] -= this.damage;
                                if (this.battleEnemyStats[target][4] < 0) {
                                    this.battleEnemyStats[target][4] = 0;
                                }

                                this.sortBattleOrder(this.actionIndex + 1);
                                break;
                            case 24:
                                this.battleEnemyStats[target][3] -= this.damage;
                                if (this.battleEnemyStats[target][3] < 0) {
                                    this.battleEnemyStats[target][3] = 0;
                                }
                                break;
                            case 25:
                                this.battleEnemyStats[target][2] -= this.damage;
                                if (this.battleEnemyStats[target][2] < 0) {
                                    this.battleEnemyStats[target][2] = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        if (action > 23) {
                            if (this.battleEnemyStats[target][1] - this.damage >= 0) {
                                this.partyStats[attacker][2] += this.damage >> 2;
                            } else {
                                this.partyStats[attacker][2] += this.battleEnemyStats[target][1] >> 2;
                            }

                            if (this.partyStats[attacker][2] > this.partyStats[attacker][4]) {
                                this.partyStats[attacker][2] = this.partyStats[attacker][4];
                            }
                        }

                        this.battleEnemyStats[target][1] -= this.damage;
                        break;
                    default:
                        break;
                }

                this.partyStats[attacker][3] -= this.partyStats[attacker][action + 3];
            }

            if (action >= 0 && action <= 19) {
                this.tempIndex = 0;
                if (this.partyStats[target][2] == 0) {
                    this.tempIndex = 1;
                }

                this.useConsumable((byte) action, (byte) target);
                if (this.partyStats[target][2] > 0 && this.tempIndex == 1) {
                    this.partyStats[target][0] = 2;
                }
            }

            // A kill sets deathPending, and the next frames run the death animation in
            // drawDeathAnimation. Item use never triggers it.
            if (this.battleEnemyStats[target][1] <= 0 && (action < 0 || action > 19)) {
                this.battleEnemyStats[target][1] = 0;
                this.deathPending = 1;
            } else if (action == -1) {
                this.index = 0;
                if (this.partyStats[attacker][22] == 27) {
                    this.index = 250;
                }

                if (this.partyStats[attacker][22] == 34) {
                    this.index += this.itemCounts[52][1] * this.itemCounts[34][1];
                }

                if (this.index > 800) {
                    this.index = 800;
                }

                if (rollChance(this.index)) {
                    this.actionFlag = 0;
                } else {
                    ++this.actionIndex;
                }
            } else {
                ++this.actionIndex;
            }
        } else {
            this.partyStats[target][2] -= this.damage;
            if (this.partyStats[target][2] <= 0) {
                this.partyStats[target][2] = 0;
                this.deathPending = 1;
            } else {
                if (rollChance(this.battleCharStats[this.battleEnemyStats[target][0]][10])) {
                    this.actionFlag = 0;
                } else {
                    ++this.actionIndex;
                }

                this.targetSlot = -1;
            }
        }

        this.attackStep = 0;
    }

    /**
     * 武功升级
     */
    public String addSkillExp(int member, int slot, int amount) {
        if (guardValue6 != Guard.values[6]) {
            return null;
        }

        this.tempIndex = this.partyStats[member][slot] - 28;
        this.itemCounts[this.tempIndex + 46][0] += amount;
        if (this.itemCounts[this.tempIndex + 46][0] >= 20) {
            ++this.itemCounts[this.tempIndex + 46][1];
            this.itemCounts[this.tempIndex + 46][0] = 0;
            this.bonusStat = -1;
            switch (this.tempIndex + 28) {
                case 28:
                case 29:
                case 30:
                case 31:
                    this.bonusStat = 6 + this.tempIndex;
                    break;
                case 32:
                    this.bonusStat = 4;
                    break;
                default:
                    break;
            }

            if (this.bonusStat >= 0) {
                this.partyStats[member][this.bonusStat] += this.itemCounts[this.tempIndex + 28][1];
            }

            return this.itemNames[this.tempIndex + 28][0] + "升级！";
        }
        return "";
    }

    public void drawDeathAnimation(int actor, int target, Graphics graphics) {
        if (guardValue5 != Guard.values[5]) {
            return;
        }

        if (actor < 3) {
            this.drawAnimSprite(graphics, this.spritePositions[actor][0], this.spritePositions[actor][1], this.value, 0, 0, 0);
            target += 3;
            if (this.attackStep == 0) {
                this.drawAnimSprite(graphics, this.spritePositions[target][0], this.spritePositions[target][1], this.battleEnemyStats[target - 3][0], 0, 0, 0);
            }
        } else {
            int slot = actor - 10 + 3;
            this.drawAnimSprite(graphics, this.spritePositions[slot][0], this.spritePositions[slot][1], this.battleEnemyStats[slot - 3][0], 0, 0, 0);
            if (this.attackStep == 0) {
                this.drawAnimSprite(graphics, this.spritePositions[target][0], this.spritePositions[target][1], target, 0, 0, -1);
            }
        }

        // The death effect runs three frames. The third clears deathPending and moves on to the
        // next actor.
        switch (++this.attackStep) {
            case 1:
                this.drawEffect(graphics, 1, this.spritePositions[target][0] + 7, this.spritePositions[target][1] + 10, 2);
                break;
            case 2:
                this.drawEffect(graphics, 2, this.spritePositions[target][0] + 7, this.spritePositions[target][1] - 20, 2);
                break;
            case 3:
                this.drawEffect(graphics, 2, this.spritePositions[target][0] + 7, this.spritePositions[target][1] - 40, 2);
                this.deathPending = 0;
                this.attackStep = 0;
                ++this.actionIndex;
                this.targetSlot = -1;
                break;
            default:
                break;
        }

    }

    public void drawEffect(Graphics graphics, int type, int x, int y, int mode) {
        if (guardValue6 != Guard.values[6]) {
            return;
        }

        if (mode == 0) {
            switch (type) {
                case 1:
                    graphics.setColor(216, 255, 0);
                    graphics.drawArc(x + 10, y - 39, 10, 3, 0, 360);
                    graphics.drawArc(x + 11, y - 39, 9, 2, 0, 360);
                    break;
                case 2:
                    graphics.setColor(132, 255, 0);
                    graphics.drawArc(x + 5, y - 34, 20, 7, 120, 300);
                    graphics.drawArc(x + 6, y - 34, 18, 6, 120, 300);
                    graphics.drawArc(x + 7, y - 34, 16, 5, 120, 300);
                    break;
                case 3:
                    graphics.setColor(2, 240, 2);
                    graphics.drawArc(x + 3, y - 26, 24, 7, 120, 300);
                    graphics.drawArc(x + 4, y - 26, 22, 6, 120, 300);
                    graphics.drawArc(x + 5, y - 26, 20, 5, 120, 300);
                    break;
                case 4:
                    graphics.setColor(2, 240, 2);
                    graphics.drawArc(x + 1, y - 17, 29, 8, 120, 300);
                    graphics.drawArc(x + 2, y - 17, 27, 7, 120, 300);
                    graphics.drawArc(x + 3, y - 17, 25, 6, 120, 300);
                    break;
                case 5:
                    graphics.setColor(29, 152, 0);
                    graphics.drawArc(x, y - 8, 31, 8, 120, 300);
                    graphics.drawArc(x + 1, y - 8, 29, 7, 120, 300);
                    graphics.drawArc(x + 2, y - 7, 27, 5, 120, 300);
                    break;
                default:
                    break;
            }
        }

        if (mode == 1) {
            switch (type) {
                case 1:
                    y += 8;
                    break;
                case 2:
                    y += 4;
                    break;
                default:
                    break;
            }

            switch (type) {
                case 1:
                    graphics.drawImage(this.skillEffect1, x - 6, y - 3 - 16, 20);
                    break;
                case 2:
                    graphics.drawImage(this.skillEffect2, x + 6, y - 3 - 8, 20);
                    break;
                case 3:
                    graphics.drawImage(this.skillEffect3, x, y - 3 - 8, 20);
                    break;
                default:
                    break;
            }
        }

        if (mode == 2) {
            switch (type) {
                case 1:
                    y -= 4;
                    graphics.setColor(255, 0, 0);
                    graphics.drawArc(x + 1, y - 34, 10, 35, 260, 190);
                    graphics.drawArc(x + 1, y - 35, 9, 35, 260, 190);
                    graphics.drawArc(x, y - 35, 9, 34, 260, 190);
                    graphics.setColor(118, 0, 0);
                    graphics.drawArc(x, y - 34, 8, 32, 240, 190);
                    graphics.drawArc(x, y - 34, 7, 31, 240, 190);
                    graphics.drawArc(x, y - 34, 7, 30, 240, 190);
                    graphics.drawArc(x, y - 34, 7, 29, 240, 190);
                    break;
                case 2:
                    graphics.setColor(255, 0, 0);
                    graphics.drawLine(x, y - 21, x, y - 3);
                    graphics.drawLine(x + 1, y - 25, x + 1, y);
                    graphics.drawLine(x + 2, y - 21, x + 2, y - 3);
                    graphics.fillArc(x, y - 24, 3, 24, 0, 360);
                    graphics.setColor(118, 0, 0);
                    graphics.drawLine(x + 1, y - 21, x + 1, y - 4);
                    break;
                default:
                    break;
            }
        }

        // 等级越高叠加的段数越多：3 依次画 3、2、1 段
        if (mode == 3) {
            int baseX = x;
            int baseY = y;
            byte frame = (byte) (this.attackStep - 1);
            switch (type) {
                case 3: {
                    int partX = baseX - 10;
                    int partY = baseY + 6;
                    graphics.setClip(partX, partY - 35, 20, 35);
                    if (frame > 5 && frame < 11) {
                        graphics.drawImage(this.skillEffect2, partX - (frame - 6) * 20, partY - 35, 20);
                    }
                }
                case 2: {
                    int partX = baseX + 3;
                    int partY = baseY + 6;
                    graphics.setClip(partX, partY - 35, 20, 35);
                    if (frame > 2 && frame < 8) {
                        graphics.drawImage(this.skillEffect2, partX - (frame - 3) * 20, partY - 35, 20);
                    }
                }
                case 1:
                    x = baseX + 18;
                    y = baseY + 6;
                    graphics.setClip(x, y - 35, 20, 35);
                    if (frame < 5) {
                        graphics.drawImage(this.skillEffect2, x - frame * 20, y - 35, 20);
                    }
                    break;
                default:
                    break;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        // Like mode 3, but using 32-pixel frames from skillEffect3. Each part holds its last frame
        // for one extra step.
        if (mode == 4) {
            int baseX = x;
            int baseY = y;
            byte frame = (byte) (this.attackStep - 1);
            switch (type) {
                case 3: {
                    int partX = baseX - 10;
                    int partY = baseY + 6;
                    graphics.setClip(partX, partY - 38, 32, 38);
                    if (frame > 5 && frame < 10) {
                        graphics.drawImage(this.skillEffect3, partX - (frame - 6) * 32, partY - 38, 20);
                    } else if (frame == 10) {
                        graphics.drawImage(this.skillEffect3, partX - (frame - 7) * 32, partY - 38, 20);
                    }
                }
                case 2: {
                    int partX = baseX + 3;
                    int partY = baseY + 6;
                    graphics.setClip(partX, partY - 38, 32, 38);
                    if (frame > 2 && frame < 7) {
                        graphics.drawImage(this.skillEffect3, partX - (frame - 3) * 32, partY - 38, 20);
                    } else if (frame == 7) {
                        graphics.drawImage(this.skillEffect3, partX - (frame - 4) * 32, partY - 38, 20);
                    }
                }
                case 1: {
                    int partX = baseX + 18;
                    int partY = baseY + 6;
                    graphics.setClip(partX, partY - 38, 32, 38);
                    if (frame < 4) {
                        graphics.drawImage(this.skillEffect3, partX - frame * 32, partY - 38, 20);
                    } else if (frame == 4) {
                        graphics.drawImage(this.skillEffect3, partX - (frame - 1) * 32, partY - 38, 20);
                    }
                    break;
                }
                default:
                    break;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

    }

    // 0 继续战斗，1 敌人全灭，2 己方全灭
    public byte checkBattleResult() {
        if (guardValue6 != Guard.values[6]) {
            return 0;
        }

        this.index = 0;
        this.count = -1;
        while (this.index < 3) {
            if (this.partyStats[this.index][0] > 0 && this.partyStats[this.index][2] > 0) {
                this.count = this.index;
                break;
            }
            this.index++;
        }

        if (this.count == -1) {
            return 2;
        }

        this.index = 0;
        this.count = -1;
        while (this.index < 3) {
            if (this.battleEnemyStats[this.index][1] > 0) {
                this.count = this.index;
                break;
            }
            this.index++;
        }

        if (this.count == -1) {
            return 1;
        }
        return 0;
    }

    // 以千分比 chance 的概率返回 true
    public static boolean rollChance(int chance) {
        if (guardValue3 != Guard.values[3]) {
            return false;
        }

        if (Math.abs(random.nextInt() % 1000) < chance) {
            return true;
        }
        return false;
    }

    public void showBattleResult(Graphics graphics) {
        if (guardValue2 != Guard.values[2]) {
            return;
        }

        String result = "";
        switch (this.battleResult) {
            case 1: {
                String text = result + "战斗获胜！";
                this.value = 0; //获得的经验值
                this.index = 0;
                this.skillExpGain = 0;

                while (this.index < 3) {
                    if (this.battleEnemyStats[this.index][0] > 0) {
                        this.value += this.battleCharStats[this.battleEnemyStats[this.index][0]][4];
                        if (rollChance(this.battleCharStats[this.battleEnemyStats[this.index][0]][6])) {
                            text = text + "获得" + this.itemNames[this.battleCharStats[this.battleEnemyStats[this.index][0]][5]][0] + "，";
                            ++this.itemCounts[this.battleCharStats[this.battleEnemyStats[this.index][0]][5]][0];
                            System.out.println("物品1" + text);
                        } else if (rollChance(this.battleCharStats[this.battleEnemyStats[this.index][0]][8])) {
                            text = text + "获得" + this.itemNames[this.battleCharStats[this.battleEnemyStats[this.index][0]][7]][0] + "，";
                            ++this.itemCounts[this.battleCharStats[this.battleEnemyStats[this.index][0]][7]][0];
                            System.out.println("物品2" + text);
                        }
                    }
                    this.index++;
                    this.skillExpGain++;
                }

                result = text + "得到" + this.value + "点经验值！";

                for (index = 0; index < 3; ++index) {
                    if (this.partyStats[index][0] > 0 && this.partyStats[index][2] > 0) {
                        this.partyStats[index][0] = 1;
                        this.partyExp[index] += this.value;
                        if (this.partyStats[index][1] < 50 && this.partyExp[index] >= this.expTable[this.partyStats[index][1] - 1]) {
                            ++this.partyStats[index][1];

                            for (colIndex = 4; colIndex < 10; ++colIndex) {
                                this.partyStats[index][colIndex] += this.partyStats[index][colIndex + 6];
                            }

                            result = result + this.partyNames[index] + "等级上升至" + this.partyStats[index][1] + "级！";
                            if (this.partyStats[index][1] % 9 == 5 && this.partyStats[index][1] < 24) {
                                this.partyStats[index][23 + this.partyStats[index][1] / 9] = 1;
                                result = result + this.partyNames[index] + "学会" + this.skillNames[index][this.partyStats[index][1] / 9 << 1] + "！";
                            }
                        }
                    }
                }

                // Only member 0's equipped items with id 28 or more gain skill experience. The
                // amount is skillExpGain, which the loop above always leaves at 3.
                for (index = 20; index < 23; ++index) {
                    if (this.partyStats[0][index] >= 28) {
                        result = result + this.addSkillExp(0, index, this.skillExpGain);
                    }
                }
                break;
            }
            case 2:
                result = result + "一切都结束了。";
                break;
            default:
                break;
        }

        this.subState = 7;
        this.showMessage(result, -1);
    }

    public void drawBattleEnd(Graphics graphics) {
        if (guardValue2 != Guard.values[2]) {
            return;
        }

        this.drawBackground(graphics);

        for (index = 0; index < 3; ++index) {
            if (this.partyStats[index][0] > 0) {
                this.drawAnimSprite(graphics, this.spritePositions[index][0], this.spritePositions[index][1], index, 0, 0, index == this.selectedChar ? 1 : 0);
            }
        }

        for (index = 0; index < 3; ++index) {
            if (this.battleEnemyStats[index][1] > 0) {
                this.drawAnimSprite(graphics, this.spritePositions[index + 3][0], this.spritePositions[index + 3][1], this.battleEnemyStats[index][0], 0, 0, 0);
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (!this.messageActive) {
            switch (this.battleResult) {
                case 1:
                    this.screenMode = 2;
                    this.subState = 0;
                    break;
                case 2:
                    this.unloadMap();
                    this.screenMode = 1;
                    this.subState = 0;
                    this.eventActive = false;
                    break;
                default:
                    break;
            }
        }

    }

    // 记录 actor 的行动并切换到下一个可行动的角色；全部选定后进入回合执行
    public void setupBattleAction(byte actor, byte item, byte target) {
        if (guardValue4 != Guard.values[4]) {
            return;
        }

        if (actor >= 0) {
            this.subState = 1;
            this.battleActions[actor][0] = target;
            this.battleActions[actor][1] = item;
        } else {
            actor = -1;
        }

        byte next;
        for (next = (byte) (actor + 1); next < 3 && (this.partyStats[next][0] <= 0 || this.partyStats[next][2] <= 0); next++) {
        }

        this.selectedChar = next;
        if (this.selectedChar >= 3) {
            this.selectedChar = 0;
            this.subState = 5;
            this.actionIndex = 0;
            this.attackStep = 0;
            this.targetSlot = -1;
            this.deathPending = 0;
        }

        if (item >= 0 && item < 20) {
            --this.itemCounts[item][0];
        }

    }

    public void drawBackground(Graphics graphics) {
        if (guardValue5 != Guard.values[5]) {
            return;
        }
        graphics.drawImage(this.fightLeftImage, 0, 0, 20);
        graphics.drawImage(this.fightRightImage, 120, 0, 20);
    }

    public void drawAnimSprite(Graphics graphics, int x, int y, int spriteId, int frame, int effectArg, int mode) {
        if (guardValue6 != Guard.values[6]) {
            return;
        }

        System.out.println("wh = " + spriteId);
        int offsetX = 0;
        int offsetY = 0;
        int width;
        int height;
        if (spriteId < 3) {
            width = this.cartoon[frame].getWidth();
            height = this.cartoon[frame].getHeight();
        } else {
            width = this.cartoon[spriteId].getWidth();
            height = this.cartoon[spriteId].getHeight();
        }

        if (mode == 2) {
            if (this.itemEffects[spriteId] != null) {
                this.drawTargetMarker(graphics, x, y, spriteId, effectArg, mode, width);
            } else {
                this.drawTargetMarker(graphics, x, y, spriteId, effectArg, mode, width);
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (spriteId < 3) {
            if (this.partyStats[spriteId][2] <= 0 && mode != -1) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
            } else {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(this.cartoon[frame], x - spriteId * width, y, 36);
            }
        } else {
            graphics.setClip(x, y - height, width, height);
            graphics.drawImage(this.cartoon[spriteId], x - frame * width, y, 36);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);

    }

    public void drawTargetMarker(Graphics graphics, int x, int y, int spriteId, int effectArg, int mode, int width) {
        if (guardValue4 != Guard.values[4]) {
            return;
        }

        if (mode > 0) {
            graphics.drawImage(this.swordImage, x + this.cartoon[spriteId].getWidth() / 2, y - this.cartoon[spriteId].getHeight() - 15, 20);
        }

    }

    public void drawHud(Graphics graphics) {
        if (guardValue2 != Guard.values[2]) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(this.backMenu, screenWidth - this.backMenu.getWidth() >> 1, screenHeight - 80, 20);
        graphics.drawImage(this.chooseImage, screenWidth - this.chooseImage.getWidth() >> 1, screenHeight - 60, 20);
        graphics.drawImage(this.selectImage1, this.commandCursor * 44 + 32, screenHeight - 60, 20);
        graphics.drawImage(this.headImage, 5, screenHeight - 35, 20);
        graphics.drawImage(this.barImage, 63, screenHeight - 33, 20);
        graphics.drawImage(this.menuLock, screenWidth - this.menuLock.getWidth() >> 1, screenHeight - 60, 20);
        //面板数值
        this.drawNumber(graphics, String.valueOf(this.partyStats[this.selectedChar][2]), this.numberSheet, 58, screenHeight - 35, 7);
        this.drawNumber(graphics, String.valueOf(this.partyStats[this.selectedChar][4]), this.numberSheet, 95, screenHeight - 35, 7);
        this.drawNumber(graphics, String.valueOf(this.partyStats[this.selectedChar][3]), this.numberSheet, 58, screenHeight - 21, 7);
        this.drawNumber(graphics, String.valueOf(this.partyStats[this.selectedChar][5]), this.numberSheet, 95, screenHeight - 21, 7);
        drawAligned(graphics, 64, screenHeight - 33 + 7, this.hpImage, 0, 0, this.partyStats[this.selectedChar][2] * 52 / this.partyStats[this.selectedChar][4], 3, 20);
        drawAligned(graphics, 64, screenHeight - 33 + 20, this.mpImage, 0, 0, this.partyStats[this.selectedChar][3] * 52 / this.partyStats[this.selectedChar][5], 3, 20);
        graphics.drawImage(this.barImage, 63, screenHeight - 33, 20);

    }

    public byte findEvent(int tileX, int tileY, int trigger) {
        if (guardValue5 != Guard.values[5]) {
            return 0;
        }

        byte found = -1;

        for (index = 0; index < this.eventCount; ++index) {
            if (this.events[index] != null && this.events[index].x == tileX && this.events[index].y == tileY && this.events[index].trigger == trigger && this.events[index].isEnabled(this)) {
                found = (byte) index;
            }
        }

        return found;
    }

    public boolean isWalkable(int tileX, int tileY) {
        if (guardValue5 != Guard.values[5]) {
            return false;
        }

        if (tileX >= 0 && tileX < this.mapWidth && tileY >= 0 && tileY < this.mapHeight) {
            return this.collisionMap[tileX][tileY] != 1;
        }
        return false;
    }

    public void drawPlayer(Graphics graphics) {
        if (guardValue7 != Guard.values[7]) {
            return;
        }

        this.drawPixelX = this.playerTileX - this.startTileX - 1 << 4;
        this.drawPixelY = (this.playerTileY - this.startTileY - 1 << 4) - 11;
        if (this.getScrollState() == 0) {
            this.drawPixelX += this.moveOffsetX;
        }

        if (this.getScrollState() == 2) {
            this.drawPixelY += this.moveOffsetY;
        }

        graphics.setClip(this.drawPixelX, this.drawPixelY, 19, 34);
        this.heroFrameOffset = (this.facing - 1) * 19 * 3;
        switch (this.moveState) {
            case 1:
                graphics.drawImage(this.hero, this.drawPixelX - this.heroFrameOffset, this.drawPixelY, 20);
                break;
            case 2:
                switch (this.moveFrame) {
                    case 0:
                        graphics.drawImage(this.hero, this.drawPixelX - this.heroFrameOffset - 0, this.drawPixelY, 20);
                        break;
                    case 1:
                        graphics.drawImage(this.hero, this.drawPixelX - this.heroFrameOffset - 19, this.drawPixelY, 20);
                        break;
                    case 2:
                        graphics.drawImage(this.hero, this.drawPixelX - this.heroFrameOffset - 0, this.drawPixelY, 20);
                        break;
                    case 3:
                        graphics.drawImage(this.hero, this.drawPixelX - this.heroFrameOffset - 38, this.drawPixelY, 20);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // 碰撞值为 2 的覆盖层画在人物上方
        this.drawX = this.baseDrawX;
        this.drawY = this.baseDrawY;

        for (this.drawTileY = this.startTileY; this.drawTileY < this.endTileY; this.drawTileY++) {
            for (this.drawTileX = this.startTileX; this.drawTileX < this.endTileX; this.drawTileX++) {
                if (this.drawTileX >= 0 && this.drawTileY >= 0 && this.drawTileX < this.mapWidth && this.drawTileY < this.mapHeight) {
                    graphics.setClip(this.drawX, this.drawY, 16, 16);
                    if (this.overlayIds[this.drawTileX][this.drawTileY] >= 0 && this.collisionMap[this.drawTileX][this.drawTileY] == 2) {
                        this.tileRow = this.overlayIds[this.drawTileX][this.drawTileY] >> 3;
                        this.tileColumn = this.overlayIds[this.drawTileX][this.drawTileY] - (this.tileRow << 3);
                        graphics.drawImage(this.npcSheet, this.drawX - (this.tileColumn << 4), this.drawY - (this.tileRow << 4), 20);
                    }

                    this.drawX += 16;
                } else {
                    this.drawX += 16;
                }
            }

            this.drawX = this.baseDrawX;
            this.drawY += 16;
        }

    }

    public void unloadMap() {
        if (guardValue7 != Guard.values[7]) {
            return;
        }

        this.tileIds = null;
        this.collisionMap = null;
        this.overlayIds = null;
        this.drawX = 0;
        this.drawY = 0;
        this.events = null;
        System.gc();
    }

    // 第一次调用只切换到过场状态，过场中再次调用时才真正读取地图
    public void loadMap(int mapId) {
        if (guardValue6 != Guard.values[6]) {
            return;
        }

        if (mapId > 15) {
            this.screenMode = 1;
            this.subState = 0;
            return;
        }

        if (this.loadingFlag == 0) {
            this.unloadMap();
            this.mapId = mapId;
            this.screenMode = 2;
            this.subState = 3;
            this.loadingFlag = 1;
            return;
        }

        if (mapId == 15) {
            for (int i = 0; i < this.battleCharStats[0].length; i++) {
                this.battleCharStats[6][i] = this.battleCharStats[12][i];
                System.out.println(this.battleCharStats[6][i]);
            }
        }

        try {
            if (mapId <= 15) {
                switch (mapId) {
                    case 1:
                    case 2:
                    case 5:
                    case 7:
                    case 9:
                    case 11:
                    case 12:
                        this.tileSheet = Image.createImage("/picmap.png");
                        if (this.npcSheet == null) {
                            this.npcSheet = Image.createImage("/NPC.png");
                        }
                        break;
                    case 3:
                        this.tileSheet = Image.createImage("/picmap1.png");
                        if (this.npcSheet == null) {
                            this.npcSheet = Image.createImage("/NPC.png");
                        }
                        break;
                    case 4:
                    case 6:
                    case 8:
                        this.tileSheet = Image.createImage("/picmap2.png");
                        if (this.npcSheet == null) {
                            this.npcSheet = Image.createImage("/NPC.png");
                        }
                        break;
                    case 10:
                    case 13:
                    case 14:
                    case 15:
                        this.tileSheet = Image.createImage("/picmap3.png");
                        if (this.npcSheet == null) {
                            this.npcSheet = Image.createImage("/NPC.png");
                        }
                        break;
                    default:
                        break;
                }
            }

            this.tilesPerRow = this.tileSheet.getWidth() / 16;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String fileName;
            if (mapId < 10) {
                fileName = "map0" + mapId + ".dat";
            } else {
                fileName = "map" + mapId + ".dat";
            }

            InputStream resourceStream = GameMIDlet.instance.getClass().getResourceAsStream(fileName);
            DataInputStream stream = new DataInputStream(resourceStream);
            this.mapWidth = stream.readByte();
            if (this.mapWidth < 0) {
                this.mapWidth = (short) (256 + this.mapWidth);
            }

            this.mapHeight = stream.readByte();
            if (this.mapHeight < 0) {
                this.mapHeight = (short) (256 + this.mapHeight);
            }

            this.tileIds = new byte[this.mapWidth][this.mapHeight];
            this.collisionMap = new byte[this.mapWidth][this.mapHeight];
            this.overlayIds = new byte[this.mapWidth][this.mapHeight];
            // -2 之后的 short 表示上一格重复的次数
            short repeat = 0;

            for (index = 0; index < this.mapWidth; ++index) {
                for (colIndex = 0; colIndex < this.mapHeight; ++colIndex) {
                    if (repeat > 0) {
                        --repeat;
                    } else {
                        byte first = stream.readByte();
                        if (first == -2) {
                            repeat = (short) (stream.readShort() - 1);
                        } else {
                            this.tileCell[0] = first;
                            this.tileCell[1] = stream.readByte();
                            this.tileCell[2] = stream.readByte();
                        }
                    }

                    this.tileIds[index][colIndex] = this.tileCell[0];
                    this.collisionMap[index][colIndex] = this.tileCell[1];
                    this.overlayIds[index][colIndex] = this.tileCell[2];
                }
            }

            this.encounterGroupCount = stream.readByte();
            this.encounterRate = (short) (stream.readByte() * 10);
            index = 0;

            for (this.encounterCount = 0; index < 5; ++index) {
                this.encounterGroups[index] = stream.readByte();
                if (this.encounterGroups[index] >= 3) {
                    ++this.encounterCount;
                }
            }

            this.eventCount = stream.readByte();
            this.events = new MapEvent[this.eventCount];

            for (index = 0; index < this.eventCount; ++index) {
                MapEvent event = new MapEvent();
                event.trigger = stream.readByte();
                event.id = stream.readInt();
                event.x = stream.readInt();
                event.y = stream.readInt();
                this.count = stream.readByte();
                event.conditions = new short[this.count][2];

                for (colIndex = 0; colIndex < this.count; ++colIndex) {
                    event.addCondition(stream.readInt(), stream.readInt());
                }

                this.count = stream.readByte();
                event.results = new short[this.count][2];

                for (colIndex = 0; colIndex < this.count; ++colIndex) {
                    event.addResult(stream.readInt(), stream.readInt());
                }

                this.count = stream.readByte();
                event.texts = new String[this.count];
                event.textFaces = new byte[this.count];

                for (colIndex = 0; colIndex < this.count; ++colIndex) {
                    this.tempIndex = stream.readInt();
                    byte[] bytes = new byte[this.tempIndex];
                    stream.read(bytes, 0, this.tempIndex);
                    event.addText(new String(bytes, "UTF-8"), stream.readInt());
                }

                this.count = stream.readByte();
                event.flagIds = new short[this.count];
                event.flagValues = new short[this.count];

                for (colIndex = 0; colIndex < this.count; ++colIndex) {
                    event.addFlag(stream.readInt(), stream.readInt());
                }

                this.count = stream.readByte();
                event.actions = new byte[this.count][5];

                for (colIndex = 0; colIndex < this.count; ++colIndex) {
                    event.addAction(stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt());
                }

                event.setEnemies(stream.readInt(), stream.readInt(), stream.readInt());
                this.count = stream.readByte();

                if (this.count == 1) {
                    event.setTeleport(stream.readInt(), stream.readInt(), stream.readInt());
                }

                event.setLimit(stream.readInt());
                event.init(this);
                this.events[index] = event;
            }

            stream.close();
            resourceStream = null;
            stream = null;
        } catch (Exception e) {
        }

        switch (mapId) {
            case 1:
            case 2:
                this.loadFightImages(1, 1);
                break;
            case 3:
            case 4:
                this.loadFightImages(1, 1);
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
            case 12:
                this.loadFightImages(1, 1);
                break;
            case 10:
            case 13:
            case 14:
            case 15:
                this.loadFightImages(2, 2);
                break;
            default:
                break;
        }

        this.moveOffsetX = 0;
        this.moveOffsetY = 0;
        this.moveState = 1;
        this.moveFrame = 0;
        this.key = 8888;
        this.viewX = this.playerTileX - viewOffsetX;
        this.viewY = this.playerTileY - viewOffsetY;
        System.out.println("LTopX = " + this.viewX);

        this.index = 0;
        if (this.viewX <= -1) {
            this.viewX = -1;
            this.index = 1;
        }

        if (this.viewX + viewTilesW + 2 > this.mapWidth - 1) {
            if (this.index == 1) {
                this.viewX -= (viewTilesW + 1 - this.mapWidth) / 2;
            } else {
                this.viewX = this.mapWidth - (viewTilesW + 1);
            }
        }

        this.index = 0;
        if (this.viewY <= -1) {
            this.viewY = -1;
            this.index = 1;
        }

        if (this.viewY + viewTilesH + 2 >= this.mapHeight - 1) {
            if (this.index == 1) {
                this.viewY -= (viewTilesH + 1 - this.mapHeight) / 2;
            } else {
                this.viewY = this.mapHeight - (viewTilesH + 1);
            }
        }

        System.gc();
        this.loadingFlag = 0;
    }

    public void loadFightImages(int leftId, int rightId) {
        if (guardValue7 != Guard.values[7]) {
            return;
        }

        this.fightLeftImage = null;
        this.fightRightImage = null;
        String leftName = "/fight" + leftId + ".png";
        String rightName = "/fight1" + rightId + ".png";
        System.out.println(leftName);

        try {
            this.fightLeftImage = Image.createImage(leftName);
            this.fightRightImage = Image.createImage(rightName);
        } catch (Exception e) {
        }

    }

    /**
     * A face index of -1 draws no portrait. Values 1..18 select faceImages.
     */
    public void showMessage(String text, int face) {
        if (guardValue0 != Guard.values[0]) {
            return;
        }

        this.messageText = this.messageText + text;
        this.messageFace = face;
        this.messageActive = true;
        this.messageScroll = 0;
    }

    public void updateMessage() {
        if (guardValue4 != Guard.values[4]) {
            return;
        }

        switch (this.key) {
            case -21:
            case -2:
            case 53:
                ++this.messageScroll;
                break;
            case -1:
                if (this.messageScroll > 0) {
                    --this.messageScroll;
                }
                break;
            default:
                break;
        }

        this.key = 8888;
    }

    public void drawMessage(Graphics graphics) {
        if (guardValue3 != Guard.values[3]) {
            return;
        }

        int linesPerPage = 2;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(this.speakImage, 0, screenHeight - this.speakImage.getHeight(), 20);
        if (this.messageFace > 0 && this.messageFace <= 18) {
            graphics.drawImage(this.faceImages[this.messageFace], 0, screenHeight - this.faceImages[this.messageFace].getHeight() - this.speakImage.getHeight(), 20);
            this.messageWidthChars = 9;
        } else {
            this.messageWidthChars = 9;
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        int lineCount = 0;
        int column = 0;
        int pos = 0;
        graphics.setColor(16777113);

        for (; pos < this.messageText.length() && lineCount / linesPerPage < this.messageScroll; ++pos) {
            ++column;
            if (column >= this.messageWidthChars || this.messageText.charAt(pos) == '\n') {
                ++lineCount;
                column = 0;
            }
        }

        if (pos < this.messageText.length()) {
            if (this.messageFace >= 0) {
                this.drawWrappedText(graphics, this.messageText, 10, screenHeight - 65, pos, linesPerPage, this.messageWidthChars);
            } else {
                this.drawWrappedText(graphics, this.messageText, 10, screenHeight - 65, pos, linesPerPage, this.messageWidthChars);
            }
        } else {
            this.messageScroll = 0;
            this.messageText = "";
            this.messageActive = false;
        }

    }

    // 按 anchor 对齐，只显示图片中 (srcX, srcY) 起 width x height 的区域
    public static void drawAligned(Graphics graphics, int x, int y, Image image, int srcX, int srcY, int width, int height, int anchor) {
        if (guardValue6 != Guard.values[6]) {
            return;
        }

        int[] clip = {graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
        switch (anchor) {
            case 3:
                graphics.setClip(x - width / 2, y - height / 2, width, height);
                graphics.drawImage(image, x - srcX - width / 2, y - srcY - height / 2, 20);
                break;
            case 6:
                graphics.setClip(x, y - height / 2, width, height);
                graphics.drawImage(image, x - srcX, y - srcY - height / 2, 20);
                break;
            case 10:
                graphics.setClip(x - width, y - height / 2, width, height);
                graphics.drawImage(image, x - srcX - width, y - srcY - height / 2, 20);
                break;
            case 17:
                graphics.setClip(x - width / 2, y, width, height);
                graphics.drawImage(image, x - srcX - width / 2, y - srcY, 20);
                break;
            case 20:
                graphics.setClip(x, y, width, height);
                graphics.drawImage(image, x - srcX, y - srcY, 20);
                break;
            case 24:
                graphics.setClip(x - width, y, width, height);
                graphics.drawImage(image, x - srcX - width, y - srcY, 20);
                break;
            case 33:
                graphics.setClip(x - width / 2, y - height, width, height);
                graphics.drawImage(image, x - srcX - width / 2, y - srcY - height, 20);
                break;
            case 36:
                graphics.setClip(x, y - height, width, height);
                graphics.drawImage(image, x - srcX, y - srcY - height, 20);
                break;
            case 40:
                graphics.setClip(x - width, y - height, width, height);
                graphics.drawImage(image, x - srcX - width, y - srcY - height, 20);
                break;
            default:
                break;
        }

        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    public void setGameFont(Graphics graphics) {
        if (guardValue0 != Guard.values[0]) {
            return;
        }

        graphics.setFont(Font.getFont(0, 0, 0));
    }

    // 从 start 起绘制至多 maxLines 行，每行 lineChars 个字符；'&' 重置行内计数
    public void drawWrappedText(Graphics graphics, String text, int x, int y, int start, int maxLines, int lineChars) {
        if (guardValue2 != Guard.values[2]) {
            return;
        }

        String line = "";
        int lineNo = 0;
        int column = 0;

        for (; start < text.length() && lineNo < maxLines; ++start) {
            if (text.charAt(start) != '\n' && text.charAt(start) != '&') {
                line = line + text.charAt(start);
            }

            if (++column >= lineChars || text.charAt(start) == '\n' || start >= text.length() - 1) {
                graphics.drawString(line, x, y + lineNo * this.fontHeight, 0);
                ++lineNo;
                column = 0;
                line = "";
            }

            if (text.charAt(start) == '&') {
                column = 0;
            }
        }

    }

    public boolean saveGame() {
        if (guardValue7 != Guard.values[7]) {
            return false;
        }

        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(byteStream);
            stream.writeByte(this.mapId);
            stream.writeByte(this.playerTileX);
            stream.writeByte(this.playerTileY);

            for (index = 0; index < this.partyStats.length; ++index) {
                for (colIndex = 0; colIndex < this.partyStats[0].length; ++colIndex) {
                    stream.writeShort(this.partyStats[index][colIndex]);
                }

                stream.writeInt(this.partyExp[index]);
            }

            for (index = 0; index < this.itemCounts.length; ++index) {
                stream.writeShort(this.itemCounts[index][0]);
                if (index > 45) {
                    stream.writeShort(this.itemCounts[index][1]);
                }
            }

            for (index = 0; index < this.flags.length; ++index) {
                stream.writeByte(this.flags[index]);
            }

            byte[] data = byteStream.toByteArray();
            stream.close();
            byteStream.close();
            RecordStore store = RecordStore.openRecordStore("sunx_zsf", true);
            if (store.getNumRecords() <= 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
            byteStream = null;
            stream = null;
            store = null;
            data = null;
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public byte loadGame() {
        if (guardValue5 != Guard.values[5]) {
            return 0;
        }

        try {
            RecordStore store = RecordStore.openRecordStore("sunx_zsf", true);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                store.closeRecordStore();
                ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                DataInputStream stream = new DataInputStream(byteStream);
                this.mapId = stream.readByte();
                this.playerTileX = stream.readByte();
                this.playerTileY = stream.readByte();

                for (index = 0; index < this.partyStats.length; ++index) {
                    for (colIndex = 0; colIndex < this.partyStats[0].length; ++colIndex) {
                        this.partyStats[index][colIndex] = stream.readShort();
                    }

                    this.partyExp[index] = stream.readInt();
                }

                for (index = 0; index < this.itemCounts.length; ++index) {
                    this.itemCounts[index][0] = stream.readShort();
                    if (index > 45) {
                        this.itemCounts[index][1] = stream.readShort();
                    }
                }

                for (index = 0; index < this.flags.length; ++index) {
                    this.flags[index] = stream.readByte();
                }

                stream.close();
                byteStream.close();
                store = null;
                record = null;
                byteStream = null;
                stream = null;
                System.gc();
                this.loadingFlag = 0;
                this.loadMap(this.mapId);
                return 1;
            }

            store.closeRecordStore();
            store = null;
            this.messageText = "";
            this.showMessage("没有进度", -1);
            return 0;
        } catch (Exception e) {
            return 1;
        }
    }

    public void keyPressed(int keyCode) {
        if (guardValue7 != Guard.values[7]) {
            return;
        }

        // menuCursor 5 is the exit entry. The left soft key, select or 5 stops music and destroys
        // the app from any screen while it is selected.
        if (this.menuCursor == 5) {
            switch (keyCode) {
                case -21:
                case -5:
                case 53:
                    try {
                        this.stopMusic();
                        this.musicOn = false;
                        this.app.destroyApp(true);
                        this.app.notifyDestroyed();
                    } catch (Exception e) {
                    }
                    break;
                default:
                    break;
            }
        }

        // 数字键 2/4/6/8 映射为方向键
        switch (keyCode) {
            case 50:
                keyCode = -1;
                break;
            case 52:
                keyCode = -3;
                break;
            case 54:
                keyCode = -4;
                break;
            case 56:
                keyCode = -2;
                break;
            default:
                break;
        }

        this.key = keyCode;
        if (keyCode == 53 || keyCode == -5) {
            this.key = 53;
        }

        if (this.menuCursor == 3) {
            switch (keyCode) {
                case -21:
                case -5:
                case 53:
                    this.menuCursor = 0;
                    this.screenMode = 4;
                    this.key = 999;
                    break;
                default:
                    break;
            }
        }
    }

    public void keyReleased(int keyCode) {
        if (guardValue0 != Guard.values[0]) {
            return;
        }

        switch (keyCode) {
            case 50:
                keyCode = -1;
                break;
            case 52:
                keyCode = -3;
                break;
            case 54:
                keyCode = -4;
                break;
            case 56:
                keyCode = -2;
                break;
            default:
                break;
        }

        if (this.screenMode == 2 && this.subState == 0 && !this.messageActive) {
            switch (keyCode) {
                case -4:
                case -3:
                case -2:
                case -1:
                    this.key = 8888;
                    break;
                default:
                    break;
            }
        }

    }

    public void drawOutlinedText(Graphics graphics, String text, int x, int y, int color, int outlineColor, int anchor) {
        if (guardValue6 != Guard.values[6]) {
            return;
        }

        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y + 1, anchor);
        graphics.drawString(text, x + 1, y - 1, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.drawString(text, x - 1, y - 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * 用数字图片绘制字符串
     *
     * @param graphics   画布上对象
     * @param text       数值
     * @param image      图片
     * @param x          X坐标
     * @param y          Y坐标
     * @param digitWidth 每个字符的宽度
     */
    public void drawNumber(Graphics graphics, String text, Image image, int x, int y, int digitWidth) {
        if (guardValue5 != Guard.values[5]) {
            return;
        }

        int digit = 0;
        int height = image.getHeight();

        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) != '/' && text.charAt(i) != '+' && text.charAt(i) != '*') {
                if (text.charAt(i) != '%' && text.charAt(i) != '-' && text.charAt(i) != '#') {
                    digit = text.charAt(i) - '0';
                } else {
                    digit = 11;
                }
            } else {
                digit = 10;
            }

            graphics.setClip(x + i * digitWidth, y, digitWidth, height);
            graphics.drawImage(image, x + (i - digit) * digitWidth, y, 20);
        }

    }
}
