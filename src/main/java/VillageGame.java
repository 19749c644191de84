/*
 * Runs a tile-map action game on a MIDP canvas. One game thread in run() ticks every frameDelay
 * milliseconds: it handles the queued key press, advances one script line, then updates or redraws
 * according to the numeric gameState, and paint() draws whatever screen that state selects. Levels
 * are driven by line-based scripts whose commands load maps, spawn actors, show messages and pan
 * the camera; showMessage, startPan and the timed-play command set loopMode to 4 to hold the
 * script until their state ends. The player is always actors slot 0, bullets and effects live in
 * fixed parallel slot arrays, and progress persists in a small byte record.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All game, menu and script state is kept in fields here, many of them static, and is shared by
 * the game thread in run() and the canvas callbacks keyPressed, keyReleased, paint and hideNotify.
 */
public class VillageGame extends GameCanvas implements Runnable {
	/**
	 * Ranking, sharing, save and purchase forms all go through this object; the shop only adds a
	 * charm when its buyItem call reports success.
	 */
	SmsMenuScreen scoreBoard = new SmsMenuScreen();
	/**
	 * Shop labels; the row order is relied on by the purchase switch in handleKey, where row 0
	 * adds a special charm, row 1 a life and row 2 a transform charm.
	 */
	public static String[] weaponNames = { "必杀符2.0元", "生命符2.0元", "变身符2.0元" };
	/**
	 * Non-null only while the shop is open on top of a message; handleKey in state 14 forwards
	 * keys to it and paint state 14 draws it.
	 */
	public static ListMenu shopMenu;
	/**
	 * Entry 0 is the about text and entry 1 the help text; both are split with wrapText into
	 * scrollable ListMenu rows when opened from a menu.
	 */
	static final String[] aboutTexts = {
			"\n[游戏关于]  \n\n"
			+" 示例游戏工作室\n"
			+"STUDIO版权所有\n"
			+"公司网址:\nwww.studio.example\n"
			+"版本号：1.0.0\n",

			"\n[游戏帮助]\n\n"
					+ "   卡奇是个善良的小怪兽，和其他的善良怪兽幸福的生活在口袋村庄，有一天凶残的怪兽突然闯入了口袋村庄，卡奇为了恢复村庄往常的平静，同凶残的怪兽军团开始了大乱斗。\n\n"
					+ "     按键说明：\n" + "移动：方向键\n" + "左软键：确定，游戏菜单；\n" + "右软键：返回，任务提示；\n"
					+ "5键：普通攻击；\n" + "2键：必杀技；\n" + "#键：变身\n" + "*键：解除变身；\n\n"
					+ "敌人种类：\n" + "精灵冰怪：会发冰元素，能使被攻击者冻住3秒不动；\n" + "赤色火龙：会喷火，而且对附身魔法免疫。\n\n" 
	};
	
	
	/**
	 * Row positions must match the switch in handleKey state 101; entry 1 is only the prefix that
	 * updateDialogLabels completes with the on or off word.
	 */
	static final String[] mainMenuItems = {"开始游戏","音效：","全球排行","游戏帮助","游戏关于","退出游戏"};
	/**
	 * Stage labels take their numeral from this array by stage position, so the stage menu can
	 * list at most six unlocked stages.
	 */
	static final String[] chineseNumerals = { "一", "二", "三", "四", "五", "六" };
	/**
	 * Read with taskIndex minus one after taskIndex is clamped to 1..6, so six entries cover every
	 * reachable index.
	 */
	static final String[] taskHints = {
			"村庄的北部都被怪兽占领了,快去看看！",
			"必须找回水晶石",
			"打败凶猛又狡猾的鹰怪",
			"打败精灵冰怪",
			"消灭幼龙",
			 "拿回水晶石"
	};
	/**
	 * Entry 0 is shown when saveData[0] is non-zero and entry 1 when it is zero.
	 */
	static final String[] onOffTexts = {
			"开", "关"
	};
	/**
	 * The loading screen cycles these with frameCount % 3 to animate the trailing dots.
	 */
	static final String[] loadingTexts = {"加载中...","加载中..","加载中."};
	/**
	 * Row order must match the switch in handleKey state 18; entry 1 gets the on or off word
	 * appended.
	 */
	static final String[] pauseMenuItems = { "购买道具", "音效：", "游戏帮助", "退出游戏" };
	/**
	 * Current hint drawn by drawHud; a single space draws nothing visible until the first hint is
	 * picked.
	 */
	String hintLine = " ";
	/**
	 * Cycled by drawHud with frameCount % 4 during the first 500 frames.
	 */
	static final String[] hintTexts = {
			"5键：普通攻击",
			"2键:超必杀",
			"#键:变身",
			"*键:解除变身"
	};

	/**
	 * Screen and game mode code read by run(), paint() and handleKey: 11 play, 13 loading, 14
	 * message or shop, 15 camera pan, 17 player died, 18 pause menu, 21 stage clear, 22 timed
	 * play, 23 suspended, 24 transform flash, 100 splash, 101 main menu, 102 help, 103 stage
	 * select, 104 about. Any negative value ends run().
	 */
	static byte gameState;
	/**
	 * State to return to after a message closes or the help text is left.
	 */
	static byte returnState;
	/**
	 * State saved by hideNotify and restored by restoreGameState.
	 */
	byte menuState;
	/**
	 * Held-direction flags: handleKey sets one in state 11, releaseKey clears them, and
	 * updateHeldKeys turns them into one move per frame.
	 */
	boolean dpadUp;
	boolean dpadDown;
	boolean dpadLeft;
	boolean dpadRight;
	/**
	 * While true, handleKey ignores every key; beginLoading and pan transitions set it, and
	 * resumeGame and endTransition clear it.
	 */
	boolean inTransition;
	boolean cancelTransformHeld;
	boolean transformHeld;
	boolean pendingReset;
	boolean attackHeld;
	/**
	 * Written by keyPressed on the event thread and consumed at the start of the next frame by
	 * run(); if two presses arrive within one frame only the later keyCode is handled.
	 */
	public static boolean keyPending;
	public static int keyCode;
	/**
	 * Chosen in the constructor from GameCanvas.altLayout; used for menus, messages and wrapText
	 * measurement.
	 */
	static Font font;
	static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * The eight direction codes in ring order, each neighbour 45 degrees apart. Going by
     * checkCollision's movement they are up, up-right, right, down-right, down, down-left, left,
     * up-left. Homing turns step along this ring and directionIndex turns a code into a sprite
     * frame.
     */
    static byte[] dirCodes = { 3, 6, 4, 8, 1, 7, 2, 5 };

	static int[] barColors = { 0xff00, 0xff, 0xffff00, 0xff0000 };
	static int rightAngle = 90;
	static int halfTurn = 180;
	static int threeQuarterTurn = 270;
	static int spawnIndex = 0;

	private Thread gameThread;
	/**
	 * Target frame length in milliseconds (80 from the constructor); run() waits out the rest of
	 * each frame so game speed is tied to this value.
	 */
	public static int frameDelay;
	/**
	 * mainPack holds menu assets and is dropped when a level loads; levelPack is the current level
	 * and is replaced by enterLevel; commonPack is shared and is also the fallback for scripts and
	 * tile images.
	 */
	static ResourceArchive mainPack;
	static ResourceArchive levelPack;
	static ResourceArchive commonPack;
	String emptyText= " ";
	/**
	 * Shared generator for AI choices, spawn spots and effect positions.
	 */
	public static Random random = new Random();
	
	static Image splashImage;
	static Image menuBackground;
	static Image barImage;
	static Image itemImage;
	static Image chainFlag;
	static Image arrowImage;
	static Image helpImage;
	static Image adImage;
	static Image hitSparkImage;
	static Image bombImage;
	
	
	/**
	 * Selected main menu row, refreshed on every key in state 101.
	 */
	int menuIndex;
	int selectedIndex;
	ListMenu helpMenu;
	ListMenu aboutMenu;
	ListMenu mainMenu;
	/**
	 * Save Data.<br>
	 * [0] = music on.<br>
	 * [1] = unlocked levels.<br>
	 * [2] = special attack charms<br>
	 * [3] = transform charms<br>
	 * [4] = lives<br>
	 * score [5][6]
	 */
	static byte[] saveData=new byte[9];
	
	
	/**
	 * Timed play (state 22) ends once timeLimit milliseconds have passed since timerStart.
	 */
	int timeLimit;
	long timerStart;
	/**
	 * Guards updateHeldKeys: while true it returns at once. run() holds it true while the player
	 * is frozen, which is what stops the player moving.
	 */
	boolean updating = false;
	/**
	 * Kill count; it is shown and ranked multiplied by 100 and stored as 16 bits in saveData[5]
	 * and [6].
	 */
	int score;
	/**
	 * Raw map bytes are kept after loading because isPassable and enableTile read and edit the
	 * signed tile codes in place, from offset 4 on.
	 */
	byte[] mapData;
	Image tileImage;
	int mapLayers;
	/**
	 * The player object; loadMap puts it in actors[0], so loops over actors from 0 include the
	 * player.
	 */
	static Sprite player;
	static Sprite[] actors;
	/**
	 * Slot 0 is the player, so spawnActor hands out ids 1 to 118 before its cap stops it.
	 */
	static byte maxActors = 120;
	/**
	 * Capacity passed to the FixedVector holding script lines and the one holding script
	 * variables.
	 */
	static byte maxItems = 100;
	
	byte codesPerTile = 2;
	/**
	 * Camera offsets in pixels, zero or negative: screen position equals world position plus
	 * camera. For example cameraX -40 draws world x 40 at the left edge.
	 */
	static int cameraX;
	static int cameraY;
	String mapName;
	/**
	 * Map link table from loadMap: mapIds holds tile indices and mapNames the script file loaded
	 * when the player enters that tile.
	 */
	String[] mapNames;
	int[] mapIds;
	int mapWidth;
	int mapHeight;
	int tileWidth;
	int tileHeight;
	/**
	 * Despite the names, these three form the path-keyed image cache of loadCachedImage, emptied
	 * by resetImageCache.
	 */
	static byte effectCount;
	static byte effectCap = 30;
	static String[] effectNameList = new String[effectCap];
	static Image[] effectImages = new Image[effectCap];
	/**
	 * Scratch results of checkCollision; blocked tells updateActorAi that a tile, not an actor,
	 * stopped the move.
	 */
	int tileIndex;
	boolean blocked;
	boolean touchedPlayer;
	/**
	 * Read cursor into mapData, advanced by nextByte and the loops in loadMap.
	 */
	int dataPos;
	/**
	 * Frame counter, reset on many transitions; AI cadence, animations and timed screens are all
	 * derived from it.
	 */
	int frameCount;
	int hintTick;
	int flickerTick;
	
	/**
	 * Path of the level pack opened by enterLevel; jumpToLabel copies it to returnLevel.
	 */
	String pendingLevel = null;
	/**
	 * Tile the player stood on last move, so a map link fires only when the player steps onto its
	 * tile, not on every move inside it.
	 */
	int lastPlayerCell;
	String levelFile;
	String returnLevel;
	String currentLine = new String(" ");


	/**
	 * Highest actor id handed out since loadMap; loops run over ids 1..actorCount and skip empty
	 * slots.
	 */
	int actorCount;
	/**
	 * 0 fires the primary weapon from tickWeapon; 1 selects the alternate weapon in
	 * weaponKinds[1].
	 */
	int mode;
	/**
	 * Live counts of kind 1 and kind 6 bullets, checked by tickWeapon against shotMaxAlive before
	 * it fires another.
	 */
	int bulletsLeft;
	int bombsLeft;
	int killCount;
	int rainShots;
	/**
	 * Current task number, set through the script variable ms; picks the task hint and changes
	 * some HUD and map-link rules.
	 */
	int taskIndex;
	int selectedStage;
	int rzValue;
	
	/**
	 * bgMusic plays on the menus and is released by loadLevel; gameMusic plays in levels and is
	 * released by resetGame.
	 */
	static  SoundPlayer bgMusic;
	static  SoundPlayer gameMusic;
	
	/**
	 * Effect slot pool: each slot has a used flag, world position, frame counter and kind (0
	 * spark, 1 and 2 explosion, 3 ice).
	 */
	static byte maxEffectSlots = 50;
	static boolean[] effectUsed = new boolean[maxEffectSlots];
	static int[] effectPosX = new int[maxEffectSlots];
	static int[] effectPosY = new int[maxEffectSlots];
	static byte[] effectFrame = new byte[maxEffectSlots];
	static byte[] effectKind = new byte[maxEffectSlots];
	/**
	 * Per-kind shot tables read from the common pack; a bullet's kind indexes them for its image,
	 * damage, speed, life and flags.
	 */
	String[] shotNames;
	String[] shotImageFiles;
	String[] shotOthers;
	Image[] shotImages;
	int[] shotDamage;
	int[] shotUnusedShort;
	byte[] shotMaxAlive;
	byte[] shotSpeeds;
	byte[] shotLives;
	byte[] shotUnusedByte;
	byte[] shotExplodes;
	byte[] shotHoming;
	byte[] shotPassesWalls;
	byte[] shotShootable;
	/**
	 * Bullet slot pool in parallel arrays. bulletType 0 marks a player bullet and any other value
	 * an enemy bullet; bulletStep is pixels per frame and bulletLife the number of frames it
	 * lives.
	 */
	static byte maxBullets = 50;
	static boolean[] bulletUsed = new boolean[maxBullets];
	static int[] bulletX = new int[maxBullets];
	static int[] bulletY = new int[maxBullets];
	static Image[] bulletImage = new Image[maxBullets];
	static byte[] bulletDir = new byte[maxBullets];
	static byte[] bulletStep = new byte[maxBullets];
	static byte[] bulletLife = new byte[maxBullets];
	static int[] bulletDamage = new int[maxBullets];
	static boolean[] bulletFlag = new boolean[maxBullets];
	static byte[] bulletType = new byte[maxBullets];
	static int[] bulletAge = new int[maxBullets];
	static int[] bulletKind = new int[maxBullets];
	static boolean[] bulletSpecial=new boolean[maxBullets];
	
	/**
	 * Enemy bullets that player bullets may cancel are gathered here during the first pass of
	 * updateBullets, at most ten per frame.
	 */
	static int maxHitTargets = 10;
	int[] hitTargets = new int[maxHitTargets];
	int hitCount;
	
	
	/**
	 * Per-creature tables from the common pack, indexed by creature type; entry 0 supplies the
	 * player's normal collision bounds.
	 */
	static String[] creatureNames;
	static String[] creatureSheets;
	static String[] creatureDeathScripts;
	static int[] creatureKinds;
	static byte[] creatureAnimTypes;
	static int[] creatureHitPoints;
	static int[] creatureTouchDamage;
	static int[] creatureFrameWidths;
	static int[] creatureFrameHeights;
	static byte[] creatureLayers;
	static byte[] creatureFramesPerRow;
	static byte[] creatureSpeeds;
	static byte[] creatureWeapons;
	static byte[] creatureShoots;
	static byte[] creatureWalks;
	static byte[] creatureHittable;
	static byte[] creatureUnused;
	static byte[] creatureTouchHurts;
	static byte[] creatureBoundsX;
	static byte[] creatureBoundsY;
	static byte[] creatureBoundsWidths;
	static byte[] creatureBoundsHeights;
	/**
	 * Remaining pan distance in pixels and the step moved each frame; panFromTile remembers the
	 * top-left tile before panToTile so panBack can return there.
	 */
	int panX;
	int panY;
	int panStep;
	int panFromTileX;
	int panFromTileY;
	/**
	 * Active camera transition kind (50 is a pan, -1 none); while cameraActive is set,
	 * updateActors calls updateTransition each frame.
	 */
	static int cameraLoop;
	int cameraTick;
	boolean cameraActive;
	int tickCap= 20;
	/**
	 * The shot and creature tables and shared images are loaded by the first loadLevel only.
	 */
	boolean needLoad = true;
	/**
	 * Actor ids visible this frame, rebuilt by updateActors with the player at entry 0; bullet
	 * hits and draw sorting only consider these.
	 */
	int[] recentIdList = new int[50];
	int recentCount=0;
	/**
	 * Shot kind of the primary and the alternate weapon.
	 */
	byte[] weaponKinds = new byte[2];
	static boolean soundOn = true;
	static boolean debugMode = false;
	int exitX;
	int exitY;
	byte[] spiralDx = { 13, 12, 9, 5, 0, -5, -9, -12, -13, -12, -9, -5, 0, 5,
			9, 12 };
	byte[] spiralDy = { 0, -5, -9, -12, -13, -12, -9, -5, 0, 5, 9, 12, 13, 12,
			9, 5 };
	int hpLevel = 0;
	/**
	 * Seven formation points laid out around a kind 11 actor when it is spawned.
	 */
	static int[] monsterX = new int[7];
	static int[] monsterY = new int[7];
	static int[] monsterDir = new int[7];
	public boolean sfxEnabled = false;
	public int lastKey = 0;
	/**
	 * Left and right patrol bounds of a kind 2 actor, set by spawnActor to its spawn x and 120
	 * pixels to the right.
	 */
	static int[] lockX = new int[2];
	/**
	 * Anchor for the triple shot of kind 2 actors, updated to the actor's x plus 34 each time it
	 * moves.
	 */
	int platformX = 0;
	byte[] dirCycleA = new byte[] { 21, 11, 2, 0 };
	byte[] dirCycleB = new byte[] { 16, 13, 7, 6 };
	boolean finished;
	ListMenu dialogMenu;
	ListMenu taskDialog;
	ListMenu stageMenu;
	/**
	 * Messages close on their own once autoCloseCounter, counted in milliseconds, reaches
	 * autoCloseDelay; a delay of 0 waits for a key.
	 */
	int autoCloseDelay;
	int autoCloseCounter;
	static String[] dialogLines;
	boolean canInput = true;
	String loadingText;
	/**
	 * Script engine state: the index of the next line, the loaded lines, and the variables that
	 * persist across scripts.
	 */
	private static int scriptIndex;
	private static FixedVector scriptLines;
	public static FixedVector scriptVars;
	/**
	 * Script run mode: 3 runs one line per frame, 4 holds the script while a loading, message, pan
	 * or timed state runs, and 5 means the script has finished and map links may fire.
	 */
	public static int loopMode;
	String currentScript;
	/**
	 * Off-screen tile buffer one tile larger than the view each way, used as a ring buffer by
	 * scrollMap and drawMapLayer.
	 */
	Image backBuffer;
	int lastTileX;
	int lastTileY;
	int tileStartX;
	int tileStartY;
	int viewTilesX;
	int viewTilesY;
	int drawCount;

	int tileValue;
	int drawWidth;
	int tilesPerRow;
	int totalTiles;
	int scrollDx;
	int scrollDelta;
	int offsetX;
	int offsetY2;
	int wrapColumn;
	int wrapRow;
	int wrapBoundXPos;
	int wrapBoundX;
	int wrapPos;
	 int wrapCopy;
	public boolean needRedraw = true;
	/**
	 * Each buffer column or row slot maps to the view column or row whose tiles it currently
	 * holds; the wrap indices record where the ring currently starts for drawMapLayer.
	 */
	public  int[] colIndexMap;
	public int[] rowIndexMap;
	 int wrapColIdx;
	 int wrapRowIdx;
	/**
	 * Tile layers indexed [x][y], holding tile numbers where 0 is empty and n selects the nth
	 * 16-pixel cell of the tile image.
	 */
	byte[][] layerA;
	byte[][] layerB;
	Graphics backGraphics;
	int spawnMaxY;
	int spawnMinX;
	int sortBase;
	int sortCount;
	int drawListLen;
	/**
	 * Scratch arrays for the per-frame sort in drawActors: sort keys, positions in recentIdList,
	 * and the layer-1 actors drawn later by drawFrontActors.
	 */
	int[] sortY;
	int[] sortIndex;
	int[] drawIndices;
	Sprite tempActor;
	int tbActorIndex;
	int cellIndex;

	int hitBottom;
	int hitLeft;
	int hitTop;
	Sprite nearActor;
    Sprite targetActor;
	
	 int halfW;
	 int halfH;
	int deltaX;
	 int deltaY;
	 int absDeltaX;
	 int absDeltaY;
	
	 int curDirIndex;
	 int destDirIndex;
	int stepCount =0;
	 int stepBase;
	 int stepIndex;
	 boolean reverseTurn;
	 /**
	  * Transform state: ghostForm is the armed state after using a charm, possessing means the
	  * player has taken a creature's form, and the possessed fields hold that creature's sheet,
	  * frame size, kind and weapon.
	  */
	 public static boolean ghostForm=false;
	 
	public  static boolean possessing = false;
	public static String possessedSheet="";
	public static int possessedFrameWidth;
	public static int possessedFrameHeight;
	public static int possessedKind;
	 
	 /**
	  * Frames spent in a taken form; run() ends the form once this exceeds maxPossessTicks.
	  */
	 public int possessTicks;
	 public int maxPossessTicks = 300;
	 static int flashIndex;
	
	
	Image strikeImage;
	boolean specialActive = false;
	
	/**
	 * Frames since the special attack began; drawGameScene ends the attack once this passes 30.
	 */
	int specialCount;
	 int effX=0;
	 int effY=0;
	 int effX2Pos=0;
	 int effY2Pos=0;
	 int effX3Pos=0;
	 int effY3Pos=0;
	 boolean allowMusic =true;
	 /**
	  * playerFrozen stops player movement for about 31 frames; actorFrozen keeps the ice effect
	  * drawn while any actor is frozen.
	  */
	 static boolean playerFrozen;
	 static boolean actorFrozen;
	 public int playerFrozenTicks;
	 Image iceImage;
	 Sprite spriteTemp;
	 protected int possessedWeapon;
	 /**
	  * elapsedMs is refreshed every play frame from startMillis.
	  */
	 public int timeoutMs = 30000;
	 public long startMillis;
	 public int elapsedMs;
	 /**
	  * Reward text from grantReward, shown by resumeGame when a reward was rolled.
	  */
	 public static String statusMessage = "";
	 

	/**
	 * Builds a new three-row shop list from weaponNames. It is only opened with a message already
	 * showing, so it lives inside state 14 where keys and painting reach it.
	 */
	public void showShopMenu() {
		shopMenu = new ListMenu("\u8d2d\u4e70\u9053\u5177", weaponNames, 0, 88, 3, 1, 80);
		shopMenu.centerHorizontally();
	}

	/**
	 * Adds count charms of one kind to the save data and sets statusMessage for resumeGame to
	 * show: type 0 raises special charms, 1 transform charms, 2 lives, and any other type only
	 * sets the text. saveRecord is not called here, so the change is written at the next save.
	 */
	public void grantReward(int type, int count) {
		String[] itemName = { "必杀符", "变身符", "生命符" };
		statusMessage =new StringBuffer().append("通过排行得到以下奖品：")
				.append(count).append("个").append(itemName[type]).toString();
		switch (type) {
		case 0:
			saveData[2] += count;
			break;
		case 1:
			saveData[3] += count;
			break;
		case 2:
			saveData[4] += count;
			break;
		default:
			break;
		}

	}

	
	
	/**
	 * Loads or creates the save record, opens the menu pack and menu music, and starts the game
	 * thread in the splash state.
	 */
	public VillageGame() {
		try {
			// Record 1 of the store holds the whole saveData array; an empty store gets the
			// defaults added as that first record, so later setRecord(1, ...) calls have a record
			// to overwrite.
			RecordStore store = RecordStore.openRecordStore("STPM", true);
			if (store.getNumRecords() > 0) {
				saveData = store.getRecord(1);
				// Rebuilds the 16-bit score from two bytes, high byte first, masking each to undo
				// sign extension; for example bytes 1 and 44 give 256 + 44 = 300.
				score = (saveData[5] & 0xff) << 8 | saveData[6] & 0xff;
			} else {
				//Default save data
				saveData[0] = 1;//music
				saveData[1] = 1;//unlocked levels
				saveData[2] = 2;//special attack charms
				saveData[3] = 2;//transform charms
				saveData[4] = 3;//lives
				store.addRecord(saveData, 0, saveData.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("db error ");
		}

		mainPack = new ResourceArchive("/ma.pak", true);
		if(bgMusic ==null)
		   bgMusic= new SoundPlayer("/bg.mid", "audio/midi", true);
		splashImage = mainPack.getImage("/hakuna.png");
		// The splash state makes run() open the common pack on frame 10 and build the main menu on
		// frame 20.
		gameState = 100;
		frameDelay = 80;
		gameThread = new Thread(this);
		gameThread.start();
		startMillis = System.currentTimeMillis();
		scoreBoard.setupSmsAddress();
		// altLayout picks the large font and also shifts the HUD numbers in drawHud.
		if (GameCanvas.altLayout)
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		else
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}
	
	/**
	 * Stores the music flag in saveData[0] and writes the record at once; callers start or stop
	 * the actual music player themselves.
	 */
	public void setMusicOn(boolean on){
		  if(on){
			  saveData[0]=1;
			  GameCanvas.idleUpdate();
		  }else{
			  saveData[0]=0;
			  GameCanvas.idleRender();
		  }
		  saveRecord();
	  }
	
	/**
	 * Packs score into saveData[5] and [6], high byte first (300 gives 1 and 44), then overwrites
	 * record 1. Only the low 16 bits survive, and any store error is ignored so a failed save is
	 * silent.
	 */
	public void saveRecord() {
		try {
			saveData[5] = (byte) (score >> 8 & 0xff);
			saveData[6] = (byte) (score & 0xff);
			RecordStore store = RecordStore.openRecordStore("STPM", true);
			store.setRecord(1, saveData, 0, saveData.length);
			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Frees the splash image, loads the menu images, builds the main menu, switches to state 101
	 * and plays menu music. The selection icon comes from commonPack, which run() opens ten frames
	 * before calling this.
	 */
	public void openMainMenu() {
		if (mainPack == null) {
			mainPack = new ResourceArchive("/ma.pak", true);
		}
		splashImage = null;
		System.gc();
		//Background image
		menuBackground = mainPack.getImage("/m.png");
		adImage = mainPack.getImage("/ad.png");
		itemImage = commonPack.getImage("/item.png");
		arrowImage=mainPack.getImage("/ar.png");
		// The menu gets its own label copy, so its item 1 can be rewritten with the on/off word
		// while mainMenuItems[1] stays the plain prefix.
		String[] labels = new String[mainMenuItems.length];
		for (int i = 0; i < mainMenuItems.length; i++)
			labels[i] = mainMenuItems[i];
		mainMenu = new ListMenu(null, labels, 23, 85, mainMenuItems.length, 1,
				font.stringWidth(mainMenuItems[0]));
		// Has to follow construction of mainMenu, because it writes the music label into
		// mainMenu.items[1].
		updateDialogLabels();
		mainMenu.centerHorizontally();
		mainMenu.show();
		mainMenu.layoutMode = 1;
		ListMenu.selectIcon = itemImage;

		menuIndex = 0;
		gameState = 101;
		if(bgMusic ==null)
		   bgMusic= new SoundPlayer("/bg.mid", "audio/midi", true);
        bgMusic.play();
	}

	/**
	 * Stores the exit tile named by a script g command.
	 */
	public void setExitPoint(int tx, int ty) {
		exitX = tx;
		exitY = ty;
		System.out.println(new StringBuffer().append("exitx exity = ")
				.append(exitX).append(" ").append(exitY).toString());
	}

	/**
	 * Replaces the bullet arrays with fresh zeroed ones so no bullet from the previous map
	 * survives into the new one.
	 */
	private void allocBullets() {
		bulletUsed = new boolean[maxBullets];
		bulletX = new int[maxBullets];
		bulletY = new int[maxBullets];
		bulletImage = new Image[maxBullets];
		bulletDir = new byte[maxBullets];
		bulletStep = new byte[maxBullets];
		bulletLife = new byte[maxBullets];
		bulletDamage = new int[maxBullets];
		bulletFlag = new boolean[maxBullets];
		bulletType = new byte[maxBullets];
		bulletAge = new int[maxBullets];
		bulletKind= new int[maxBullets];
	}

	/**
	 * Runs one frame of bullets in two passes. The first retires expired bullets, moves live ones,
	 * steers homing ones, drops those hitting a wall and resolves hits: enemy bullets against the
	 * player's bounds, player bullets against on-screen hittable actors. The second pass lets
	 * player bullets cancel shootable enemy bullets gathered in hitTargets.
	 */
	private void updateBullets() {
		hitCount = 0;
		halfW=0;
		halfH=0;
		for (int i = 0; i < maxBullets; ++i) {
			if (bulletUsed[i]) {
				// Both half sizes come from the image height; drawBullets likewise sizes bullet
				// frames by height, so a sheet's frame is as wide as it is tall.
				halfW = bulletImage[i].getHeight() / 2;
				halfH = bulletImage[i].getHeight() / 2;
				// bulletAge counts the updates the bullet has moved, so a life of 10 gives ten
				// moves before removal on the eleventh update.
				if (bulletAge[i] >= bulletLife[i]) {
					bulletUsed[i] = false;
					// Kinds 1 and 6 have live counters that tickWeapon checks before firing, so
					// removing one here frees a shot for the next volley.
					switch (bulletKind[i]) {
					case 1:
						bulletsLeft--;
						break;
					case 6:
						rainShots--;
						break;
					default:
						break;
					}
					// Exploding kinds leave a 24-pixel explosion centred on the bullet, hence the
					// shift of 12.
					if (shotExplodes[bulletKind[i]] != 0) {
						spawnEffect(bulletX[i] + halfW - 12, bulletY[i] + halfH - 12, 1);
					}
				} else {
					// Only the first ten shootable bullets per frame can be cancelled by player
					// shots that frame.
					if (shotShootable[bulletKind[i]] == 1 && hitCount < maxHitTargets)
						hitTargets[hitCount++] = i;
					// Codes 1 to 4 move down, left, up and right. The diagonal codes 5 to 8 move
					// along one axis only here (5 up, 6 right, 7 left, 8 down), unlike stepActor.
					bulletAge[i]++;
					switch (bulletDir[i]) {
					case 1:
						bulletY[i] += bulletStep[i];
						break;
					case 2:
						bulletX[i] -= bulletStep[i];
						break;
					case 3:
						bulletY[i] -= bulletStep[i];
						break;
					case 4:
						bulletX[i] += bulletStep[i];
						break;
					case 5:
						bulletY[i] -= bulletStep[i];
						break;
					case 6:
						bulletX[i] += bulletStep[i];
						break;
					case 7:
						bulletX[i] -= bulletStep[i];
						break;
					case 8:
						bulletY[i] += bulletStep[i];
						break;
					default:
						break;
					}
					// homing bullets turn one step towards the player every third frame
					if (shotHoming[bulletKind[i]] == 1&& bulletAge[i] % 3 == 0) {
						// dx and dy run from player to bullet; their signs pick the quadrant and a
						// 3:1 ratio picks a straight over a diagonal direction. For a bullet 30 px
						// right of and 5 px below the player, adx 30 >= 15 gives newDir 2, heading
						// left.
						int dx = bulletX[i] - player.posX;
						int dy = bulletY[i] - player.posY;
						int adx = Math.abs(dx);
						int ady = Math.abs(dy);
						int newDir;
						if (dx >= 0) {
							if (dy >= 0) {
								if (adx >= 3 * ady)
									newDir = 2;
								else if (ady >= 3 * adx)
									newDir = 3;
								else
									newDir = 5;
							} else if (adx >= 3 * ady)
								newDir = 2;
							else if (ady >= 3 * adx)
								newDir = 1;
							else
								newDir = 7;
						} else if (dy >= 0) {
							if (adx >= 3 * ady)
								newDir = 4;
							else if (ady >= 3 * adx)
								newDir = 3;
							else
								newDir = 6;
						} else if (adx >= 3 * ady)
							newDir = 4;
						else if (ady >= 3 * adx)
							newDir = 1;
						else
							newDir = 8;
						// Finds the ring positions in dirCodes of the current and the wanted
						// direction.
						curDirIndex = 0;
						destDirIndex = 0;
						for (int k = 0; k < dirCodes.length; ++k) {
							if (dirCodes[k] == bulletDir[i])
								curDirIndex = k;
							if (dirCodes[k] == newDir)
								destDirIndex = k;
						}
						// Counts clockwise ring steps from current to wanted; more than four means
						// counter-clockwise is shorter, and either way the bullet turns one step
						// only. Example: current 3 (index 0) and wanted 2 (index 6) is six steps,
						// so it turns back to index 7, code 5.
						reverseTurn = false;
						stepCount = 0;
						stepBase = 0;
						stepIndex = curDirIndex;
						while (stepIndex != destDirIndex) {
							stepIndex++;
							if (stepIndex >= dirCodes.length)
								stepIndex = 0;
							stepCount++;
						}
						if (stepCount > 4)
							reverseTurn = true;
						if (reverseTurn) {
							if (curDirIndex > 0)
								curDirIndex--;
							else
								curDirIndex = dirCodes.length - 1;
						} else if (curDirIndex + 1 < dirCodes.length)
							curDirIndex++;
						else
							curDirIndex = 0;
						bulletDir[i] = dirCodes[curDirIndex];
					}
					
					// Only bullets strictly inside the map are tested against tiles; the tile
					// index is the pixel position divided by 16, so tile (2,3) on a 20-wide map is
					// 62.
					if (shotPassesWalls[bulletKind[i]] == 0 && bulletX[i] > 0
							&& bulletX[i] < mapWidth << 4 && bulletY[i] > 0
							&& bulletY[i] < mapHeight << 4
							&& !isPassable((bulletX[i] >> 4) + (bulletY[i] >> 4) * mapWidth)) {
						bulletUsed[i] = false;
						if (bulletKind[i] == 1)
							bulletsLeft--;
					}
					
					// Enemy bullet: it hits if its centre or one of four points a quarter of its
					// height away diagonally lies strictly inside the player's bounds; continue
					// moves on to the next bullet.
					if (bulletType[i] != 0) {
						int cx = bulletX[i] + halfW;
						int cy = bulletY[i] + halfH;
						int px = player.posX + player.boundsX;
						int py = player.posY + player.boundsY;
						int rx = player.posX + player.boundsX + player.boundsWidth;
						int ry = player.posY + player.boundsY + player.boundsHeight;
						int hw = halfW / 2;
						int hh = halfH / 2;
						try {
							if (player.hitPoints <= 0
									|| (cx <= px || cx >= rx || cy <= py || cy >= ry)
									&& (cx - hw <= px || cx - hw >= rx || cy - hh <= py || cy - hh >= ry)
									&& (cx + hw <= px || cx + hw >= rx || cy - hh <= py || cy - hh >= ry)
									&& (cx - hw <= px || cx - hw >= rx || cy + hh <= py || cy + hh >= ry)
									&& (cx + hw <= px || cx + hw >= rx || cy + hh <= py || cy + hh >= ry))
								continue;
							// Ice bullets freeze and damage even inside the spawn grace period;
							// run() thaws the player after about 31 frames.
							if (bulletKind[i] == 4) {//ice bullet
								playerFrozen = true;
								bulletUsed[i] = false;
								damagePlayer(bulletDamage[i]);
								spawnEffect(bulletX[i] + halfW - 12,
										bulletY[i] + halfW - 12, 3);
								continue;
							}
							// Other bullets only count once the player has been alive 20 ticks;
							// before that they pass through without being removed.
							if (player.aliveTicks >= 20L) {
								spawnEffect(bulletX[i] + halfW - 12,
										bulletY[i] + halfH - 12, 0);
								bulletUsed[i] = false;
								damagePlayer(bulletDamage[i]);
								continue;
							}
							continue;
						} catch (Exception ex) {
							continue;
						}

					} else {
						// recentIdList[0] is the player, so j starts at 1 and player bullets only
						// test actors that are on screen this frame.
						if (recentCount > 1) {
							tempActor = null;
							for (int j = 1; j < recentCount; ++j) {
								tempActor = actors[recentIdList[j]];
								if (tempActor != null) {
									// The bullet is treated as a square of its image height and
									// overlap is tested against the actor's bounds box.
									if (tempActor.hittable == 1
											&& bulletX[i]
													+ bulletImage[i]
															.getHeight() > tempActor.posX
													+ tempActor.boundsX
													&& bulletX[i] < tempActor.posX
															+ tempActor.boundsX
															+ tempActor.boundsWidth
													&& bulletY[i]
															+ bulletImage[i]
																	.getHeight() > tempActor.posY
													+ tempActor.boundsY
													&& bulletY[i] < tempActor.posY
															+ tempActor.boundsY
															+ tempActor.boundsHeight) {
										bulletUsed[i] = false;
										// An ice bullet freezes the actor as well; actorFrozen
										// keeps the ice effect visible.
										if (bulletKind[i] == 4) {
											tempActor.frozen = true;
											actorFrozen =true;
											damageActor(tempActor,
													bulletDamage[i], 0);
											spawnEffect(tempActor.posX,
													tempActor.posY, 3);
										} else {
											damageActor(tempActor,
													bulletDamage[i], 0);
											spawnEffect(bulletX[i], bulletY[i],
													0);
										}

										switch (bulletKind[i]) {
										case 1:
											bulletsLeft--;
											break;
										case 6:
											rainShots--;
											break;
										default:
											break;
										}
										// Returning ends updateBullets for this frame after one
										// hit, so later slots and the cancel pass wait until the
										// next frame.
										return;

									}
									tempActor = null;
								}
							}
						}
					}
				}
			}
		}
		
		// player bullets cancel out enemy bullets they touch
		for (int i = 0; i < maxBullets; i++) {
			// Player bullet centres are tested against a 13 by 13 box at each gathered enemy
			// bullet's position; both bullets are removed on contact.
			if (bulletUsed[i]) {
				halfW = bulletImage[i].getHeight() / 2;
				halfH = bulletImage[i].getHeight() / 2;
				if (bulletType[i] == 0 && hitCount>0) {
					for (int j = 0; j < hitCount; ++j) {
						if ((bulletUsed[hitTargets[j]])
								&& (bulletX[i] + halfW) > bulletX[hitTargets[j]]
								&& (bulletX[i] + halfW) < bulletX[hitTargets[j]] + 13
								&& (bulletY[i] + halfH) > bulletY[hitTargets[j]]
								&& (bulletY[i] + halfH) < (bulletY[hitTargets[j]] + 13)) {
							bulletUsed[i] = false;
							spawnEffect(bulletX[i], bulletY[i], 0);
							bulletUsed[hitTargets[j]] = false;
							switch (bulletKind[i]) {
							case 1:
								bulletsLeft--;
								break;
							case 6:
								rainShots--;
								break;
							default:
								break;
							}
							// As above, the pass stops after the first cancellation in a frame.
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Subtracts damage and, at zero or below, counts a kill, clears actorFrozen, runs the death
	 * script or shows an effect, and empties the actor's slot.
	 */
	private void damageActor(Sprite actor, int damage, int kind) {
		actor.hitPoints -= damage;
		if (actor.hitPoints <= 0) {
			score++;
			actorFrozen = false;
			// A death script name longer than one character is loaded only when the text from its
			// first dot on is exactly .s, so boss.s splits into boss and .s; loading it replaces
			// the running script. Shorter names give explosion effect 2 for kinds 11, 13 and 15
			// and effect 1 otherwise; a null name shows nothing.
			if (actor.deathScript != null) {
				if (actor.deathScript.trim().length() > 1) {
					String stem = fieldOf(actor.deathScript, 1, ".");
					String extension = actor.deathScript.substring(stem.length(),
							(actor.deathScript.length()));
					if (extension.compareTo(".s") == 0) {
						loadScript(levelPack, actor.deathScript);
					}
				} else if (actor.spriteKind == 11 || actor.spriteKind == 13
						|| actor.spriteKind == 15)
					spawnEffect(actor.posX, actor.posY, 2);
				else
					spawnEffect(actor.posX, actor.posY, 1);
			}
			// The slot is found by spriteId, which spawnActor sets to the slot number.
			actors[actor.spriteId] = null;
		}

	}

	/**
	 * Damage applies only after 20 alive ticks. At zero HP the game enters state 17, where run()
	 * spends a life, and aliveTicks restarts the grace period.
	 */
	private void damagePlayer(int damage) {
		if (player.aliveTicks > 20L)
			player.hitPoints -= damage; 
		if (player.hitPoints <= 0){
			gameState = 17;
			frameCount = 0;
			player.aliveTicks = 0L;
		}
	}

	/**
	 * Refills HP, restarts the grace period and returns to play; called from state 17 while lives
	 * remain.
	 */
	private void resetPlayerHealth() {
		player.aliveTicks = 0L;
		player.hitPoints = player.maxHitPoints;
		gameState = 11;
	}

	/**
	 * In play states other than the pan (15) it polls held keys, rebuilds recentIdList with the
	 * on-screen actors, runs their AI and updates bullets. A running pan advances here too;
	 * updateTransition repaints by itself, so the plain repaint is only needed otherwise.
	 */
	private void updateActors() {
		if (gameState != 15) {
			updateHeldKeys();
			SoundPlayer.count++;
			tbActorIndex = 0;
			recentCount = 1;
			recentIdList[0] = 0;
			tempActor = null;
			// Actor ids run from 1 to actorCount; empty slots are removed or dead actors.
			for (int i = 1; i < actorCount+1; i++) {
				tempActor = actors[i];
				if (tempActor != null) {
					if (tempActor.spriteKind == 17){
						tbActorIndex = i;
					}
					if (onScreen(tempActor)) {
						recentIdList[recentCount] = i;
						recentCount++;
						if (tempActor.spriteKind != 17)
							updateActorAi(tempActor);
					}
				}
			}

			// The kind 17 actor, remembered as tbActorIndex, runs its AI whenever script variable
			// tb is 0, on screen or not.
			if (tbActorIndex != 0 && varValue("tb") == 0) 
				updateActorAi(actors[tbActorIndex]);
			updateBullets();
		}
		if (cameraActive && gameState != 13) {
			updateTransition();
		}

		if (!cameraActive)
			requestRepaint();
	}

	/**
	 * Main game loop. Handles queued key input, runs the script and advances
	 * the current state once per frame.
	 */
	public void run() {
		// Exits when gameState goes negative, as the exit menu row sets.
		while (gameState >= 0) {
			final long startTime = System.currentTimeMillis();
			// The key is handled on this thread, before the update, so handlers never run during
			// an update or script step.
			if (keyPending) {
				handleKey(keyCode);
				keyPending = false;
			}
			// Runs at most one script line per frame, and only while loopMode is 3.
			stepScript();
			frameCount++;
			hintTick++;
			switch (gameState) {
			// States 11 and 15 share this path; updateActors skips actor updates during the pan
			// and only moves the camera.
			case 11:
			case 15:
				if(possessing){
					possessTicks++;
				}
				elapsedMs = (int)(System.currentTimeMillis() - startMillis);
				 if(specialActive){
					 specialCount++;
				 }
				 // While frozen, updating stays true so updateHeldKeys ignores the keys; after 31
				 // frames, about 2.5 s at 80 ms, the freeze ends.
				 if(playerFrozen){
					 playerFrozenTicks++;
					 updating =true;
				 }
				 
				 if(playerFrozenTicks >30){
					 playerFrozen=false;
					 playerFrozenTicks=0;
					 updating=false;
				 }
				updateActors();
				// A taken form ends after more than 300 frames, about 24 s at 80 ms, restoring the
				// normal bar and creature 0's bounds as endTransform does.
				if(possessing && possessTicks > maxPossessTicks)
				{
					possessTicks =0;
					ghostForm=false;
					possessing =false;
					barImage = commonPack.getImage("/bar.png");
					flashIndex =0;
					Sprite.ghostImage =null;
					Sprite.possessedImage =null;
					player.boundsX = creatureBoundsX[0];
					player.boundsY = creatureBoundsY[0];
					player.boundsWidth =creatureBoundsWidths[0];
					player.boundsHeight=creatureBoundsHeights[0];
				}
				break;
			 
			case 13: 
			case 18:
			case 103:
				requestRepaint();
				break;
			// Adds one frame length per frame, so a 1000 ms delay at 80 ms closes the message on
			// the 13th frame; a delay of 0 waits for the right soft key.
			case 14:
				autoCloseCounter += frameDelay;
				if (taskDialog != null)
					taskDialog.tickScroll();
				if(autoCloseDelay!=0 && autoCloseCounter >= autoCloseDelay)
					closeMessage();
				repaintRegion(0, 0, GameCanvas.screenWidth, GameCanvas.paddedHeight);
				break;
			// Runs once per death: it spends a life, then either resumes play with full HP or
			// shows the failure message, which moves to state 14.
			case 17:
				saveData[4]--;
				if (saveData[4] > 0)
					resetPlayerHealth();
				else
					showMessage("任务失败,退出游戏",0,false);
				repaintRegion(0, 0, GameCanvas.screenWidth, GameCanvas.paddedHeight);
				break;
			 // The stage-clear screen stays for six frames, then switches to the loading screen
			 // and resumes the script that set state 21.
			 case 21:
				 if(frameCount >5){
					 gameState =13;
					 loopMode =3;
				 }
				 requestRepaint();
				 break;
			 
			 // Plays normally until timeLimit milliseconds pass, then returns to state 11 and lets
			 // the script continue.
			 case 22://playable with a time limit
				 updateActors();
				 if(System.currentTimeMillis()-timerStart>=timeLimit){
					 gameState =11;
					 loopMode =3;
				 }
				 break;
			
			// The flash toggles Sprite.showEffect every frame while flashIndex is up to 10, every
			// even index from 11 to 13, and every third index after that.
			case 24:
				if(possessing){
					flashIndex++;
					if (flashIndex > 10 && flashIndex <= 13) {
						if ((flashIndex & 1) == 0)
							Sprite.showEffect = !Sprite.showEffect;
					} else if (flashIndex > 13) {
						if ((flashIndex % 3) == 0)
							Sprite.showEffect = !Sprite.showEffect;
					} else
						Sprite.showEffect = !Sprite.showEffect;
				}
				repaint();
				break;
			// The common pack must exist before openMainMenu runs, because the menu's selection
			// icon is taken from it; frame 10 loads it and frame 20 opens the menu.
			case 100:
				if (frameCount == 10)
					commonPack = new ResourceArchive("/co.pak", true);
				if (frameCount >= 20)
					openMainMenu();
				repaint();
				break;
			case 101:
				if(mainMenu!=null)
				  mainMenu.show();
				requestRepaint();
				break;
			case 102:
				helpMenu.tickScroll();
				repaint();
				break;
			
			case 104:
				aboutMenu.tickScroll();
				repaint();
				break;
			default:
				break;
			}

			// Yields until the frame has lasted frameDelay ms since startTime; a frame that took
			// 30 ms waits about 50 ms more at 80 ms.
			while (System.currentTimeMillis() - startTime < frameDelay)
				Thread.yield();
		}
	}

	/**
	 * Draws nothing for a null image; anchor 20 is TOP | LEFT.
	 */
	public static void drawImageAt(Graphics g, Image img, int x, int y) {
		if (img != null)
			g.drawImage(img, x, y, 20);
	}

	// Draws the text with a one-pixel outline so it stays readable on any background
	public static void drawOutlinedText(Graphics g, String text, int x, int y,
			int borderColor, int fillColor) {
		// Four copies in borderColor, shifted one pixel left, right, up and down, make the
		// outline; the fill copy is drawn last on top.
		g.setColor(borderColor);
		g.drawString(text, x - 1, y, 20);
		g.drawString(text, x + 1, y, 20);
		g.drawString(text, x, y - 1, 20);
		g.drawString(text, x, y + 1, 20);
		g.setColor(fillColor);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	// Splits text into lines that fit the given width
	public static String[] wrapText(String text, int availWidth) {
		// Adds character widths until the total reaches availWidth or a newline. Words are not
		// kept whole, and the character that overflows starts the next line without its width
		// being counted.
		int prevStart = 0;
		int width = 0;
		FixedVector lines = new FixedVector(50);
		// A trailing newline flushes the last line. With 12-pixel characters and width 30, abc
		// gives ab at the third character and then c at the added newline.
		String full = new StringBuffer().append(text).append('\n').toString();
		for (int i = 0; i < full.length(); ++i) {
			width += font.charWidth(full.charAt(i));
			if (width >= availWidth || full.charAt(i) == '\n') {
				lines.add(new String(full.substring(prevStart, i)));
				prevStart = i;
				if (full.charAt(i) == '\n')
					prevStart++;
				width = 0;
			}
		}

		String[] result = new String[lines.getSize()];
		for (int j = 0; j < lines.getSize(); ++j)
			result[j] = (String) lines.getBySlot(j);
		return result;
	}

	/**
	 * Switches from the menus into play: frees menu images and menu music, shows the loading
	 * screen, loads the shared tables once, creates a fresh actor array and player, runs var.s,
	 * then loads the level script from commonPack and lets it run.
	 */
	public void loadLevel(String levelPath) {
		bgMusic.release();
		bgMusic = null;
		if (menuBackground != null) {
			menuBackground = null;
		}
		if (arrowImage != null) {
			arrowImage = null;
		}
		
		if (mainMenu != null) {
			mainMenu=null;
		}
		if (stageMenu != null) {
			stageMenu=null;
		}
		System.gc();
		beginLoading("");
		if (gameMusic ==null) {
			gameMusic = new SoundPlayer("/gbg.mid","audio/midi",true);
		}

		// needLoad is cleared at the end, so the tables and shared images are read once per run
		// even though each stage calls this method.
		if (needLoad) {
			byte[] buf = commonPack.readDecompressed("/x.bst");
			// The record count is a big-endian 16-bit value in the first two bytes of the table.
			int recordCount = (buf[0] << 8) | (buf[1] & 0xff);
			shotNames = new String[recordCount];
			shotImageFiles = new String[recordCount];
			shotOthers = new String[recordCount];
			shotImages = new Image[recordCount];
			// Names and image files come from a text table with three fields per record; the
			// binary table holds the numbers.
			loadDataTable("/x.bss", recordCount, shotNames, shotImageFiles, shotOthers);
			for (int ni = 0; ni < recordCount; ++ni) {
				shotImages[ni] = loadCachedImage(commonPack, new StringBuffer()
						.append("/").append(shotImageFiles[ni]).toString(), 0, 0);
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(buf);
			DataInputStream dis = new DataInputStream(bais);
			try {
				shotDamage = new int[recordCount];
				shotUnusedShort = new int[recordCount];
				shotMaxAlive = new byte[recordCount];
				shotSpeeds = new byte[recordCount];
				shotLives = new byte[recordCount];
				shotUnusedByte = new byte[recordCount];
				shotExplodes = new byte[recordCount];
				shotHoming = new byte[recordCount];
				shotPassesWalls = new byte[recordCount];
				shotShootable = new byte[recordCount];
				// Skips the count, then reads 16 bytes per record: an ignored short, damage, an
				// unused short, then max alive, speed, life, an unused byte, explode flag, two
				// ignored bytes, homing, passes-walls and shootable.
				dis.readShort();
				for (int ni = 0; ni < recordCount; ++ni) {
					dis.readShort();
					shotDamage[ni] = dis.readShort();
					shotUnusedShort[ni] = dis.readShort();
					shotMaxAlive[ni] = dis.readByte();
					shotSpeeds[ni] = dis.readByte();
					shotLives[ni] = dis.readByte();
					shotUnusedByte[ni] = dis.readByte();
					shotExplodes[ni] = dis.readByte();
					dis.readByte();
					dis.readByte();
					shotHoming[ni] = dis.readByte();
					shotPassesWalls[ni] = dis.readByte();
					shotShootable[ni] = dis.readByte();
				}
				bais.close();
				dis.close();
			} catch (Exception ex2) {
			}
			// Creature records are 24 bytes each: kind, animation type, HP, touch damage, frame
			// width and height, then the byte fields in the order they are assigned.
			buf = commonPack.readDecompressed("/x.sgr");
			recordCount = (buf[0] << 8) | (buf[1] & 0xff);
			creatureNames = new String[recordCount];
			creatureSheets = new String[recordCount];
			creatureDeathScripts = new String[recordCount];
			loadDataTable("/x.sgs", recordCount, creatureNames, creatureSheets,
					creatureDeathScripts);
			creatureKinds = new int[recordCount];
			creatureAnimTypes = new byte[recordCount];
			creatureHitPoints = new int[recordCount];
			creatureTouchDamage = new int[recordCount];
			creatureFrameWidths = new int[recordCount];
			creatureFrameHeights = new int[recordCount];
			creatureLayers = new byte[recordCount];
			creatureFramesPerRow = new byte[recordCount];
			creatureSpeeds = new byte[recordCount];
			creatureWeapons = new byte[recordCount];
			creatureShoots = new byte[recordCount];
			creatureWalks = new byte[recordCount];
			creatureHittable = new byte[recordCount];
			creatureUnused = new byte[recordCount];
			creatureTouchHurts = new byte[recordCount];
			creatureBoundsX = new byte[recordCount];
			creatureBoundsY = new byte[recordCount];
			creatureBoundsWidths = new byte[recordCount];
			creatureBoundsHeights = new byte[recordCount];
			try {
				ByteArrayInputStream bais2 = new ByteArrayInputStream(buf);
				DataInputStream dis2 = new DataInputStream(bais2);
				dis2.readShort();
				for (int ni = 0; ni < recordCount; ++ni) {
					creatureKinds[ni] = dis2.readShort();
					creatureAnimTypes[ni] = dis2.readByte();
					creatureHitPoints[ni] = dis2.readShort();
					creatureTouchDamage[ni] = dis2.readShort();
					creatureFrameWidths[ni] = dis2.readShort();
					creatureFrameHeights[ni] = dis2.readShort();
					creatureLayers[ni] = dis2.readByte();
					creatureFramesPerRow[ni] = dis2.readByte();
					creatureSpeeds[ni] = dis2.readByte();
					creatureWeapons[ni] = dis2.readByte();
					creatureShoots[ni] = dis2.readByte();
					creatureWalks[ni] = dis2.readByte();
					creatureHittable[ni] = dis2.readByte();
					creatureUnused[ni] = dis2.readByte();
					creatureTouchHurts[ni] = dis2.readByte();
					creatureBoundsX[ni] = dis2.readByte();
					creatureBoundsY[ni] = dis2.readByte();
					creatureBoundsWidths[ni] = dis2.readByte();
					creatureBoundsHeights[ni] = dis2.readByte();
				}
				dis2.close();
				bais2.close();
			} catch (Exception ex3) {
			}

			hitSparkImage = commonPack.getImage("/shtfr.png");
			bombImage = commonPack.getImage("/bomb1.png");
			barImage = commonPack.getImage("/bar.png");
			helpImage = commonPack.getImage("/help.png");
			iceImage = commonPack.getImage("/bingzhu.png");
			strikeImage = commonPack.getImage("/m2.png");
			needLoad = false;
		}
		
		// Dropping mainPack frees menu assets; openMainMenu opens it again when it is null.
		mainPack=null;
		System.gc();
		// resetImageCache later clears every slot again, and loadMap puts the player back at slot
		// 0.
		actors = new Sprite[maxActors];
		player = new Sprite(0, 0);
		player.state = 1;
		// Always starts a level with at least one life.
		if (saveData[4] <= 0)
			saveData[4] = 1;
		
		weaponKinds[0] = 0;
		weaponKinds[1] = 1;
		taskIndex = 0;
		mode = 0;
		cameraY = 0;
		cameraX = 0;
		// Shows the loading screen while initGame and the level script run.
		gameState = 13;
		requestRepaint();
		// initGame runs var.s to completion first, because loadScript below replaces the script
		// lines.
		initGame();
		loadScript(commonPack, levelPath);
		loopMode = 3;
		attackHeld = false;
		pendingReset = false;
		transformHeld = false;
		cancelTransformHeld = false;
		inTransition = false;
		dpadRight = false;
		dpadLeft = false;
		dpadDown = false;
		dpadUp = false;
	}

	/**
	 * Splits a |-separated text into records of three fields (name, image, other). For example
	 * a|b|c|d|e|f| with n = 2 gives names a and d, images b and e, others c and f; reading stops
	 * after n records, and text after the last | is ignored.
	 */
	private void loadDataTable(String txtPath, int n, String[] names,
			String[] images, String[] others) {
		String s1 = commonPack.getString(txtPath);
		int st = 0;
		int j = 0;
		for (int i = 0; i < s1.length(); i++) {
			if (s1.charAt(i) == '|') {
				if (j % 3 == 0)
					names[j / 3] = new String(s1.substring(st, i));
				else if (j % 3 == 1)
					images[j / 3] = new String(s1.substring(st, i));
				else if (j % 3 == 2)
					others[j / 3] = new String(s1.substring(st, i));
				j++;
				if (j / 3 >= n)
					return;
				st = i + 1;
			}
		}
	}

	/**
	 * Takes the first free effect slot; when all 50 are busy, slot 0 is overwritten.
	 */
	public void spawnEffect(int x, int y, int kind) {
		int j = 0;
		for (int i = 0; i < maxEffectSlots; i++)
			if (!effectUsed[i]) {
				j = i;
				break;
			}
		effectPosX[j] = x;
		effectPosY[j] = y;
		effectFrame[j] = 0;
		effectUsed[j] = true;
		effectKind[j] = (byte) kind;
	}

	/**
	 * Takes the first free bullet slot, or reuses slot 0 when all 50 are busy. Direction, speed
	 * and life are stored as bytes.
	 */
	public void spawnBullet(int type, int x, int y, Image img, int dir, int speed,
			int life, int damage, boolean special, int kind) {
		int j = 0;
		for (int i = 0; i < maxBullets; i++) {
			if (!bulletUsed[i]) {
				j = i;
				break;
			}
		}
		
		bulletUsed[j] = true;
		bulletType[j] = (byte) type;
		bulletX[j] = x;
		bulletY[j] = y;
		bulletImage[j] = img;
		bulletDir[j] = (byte) dir;
		bulletStep[j] = (byte) speed;
		bulletLife[j] = (byte) life;
		bulletDamage[j] = damage;
		bulletFlag[j] = special;
		bulletAge[j] = 0;
		bulletKind[j] = kind;
	}

	/**
	 * Spawns the shot or shots for one attack. The position depends on the shooter's kind and
	 * facing, and stats come from the shot table entry of the chosen weapon.
	 */
	public void fireBullet(Sprite shooter, int type, int kind) {
		int weapon = shooter.weaponKind;
		// the player shoots with the weapon of the creature it turned into
		if (shooter.spriteId == 0) {
			// The creature's kind and frame size are borrowed so the placement switch uses its
			// layout; the frame size goes back to 23 by 29 at the end of the method.
			weapon = kind;
			shooter.spriteKind = possessedKind;
			shooter.frameWidth = possessedFrameWidth;
			shooter.frameHeight = possessedFrameHeight;
		}

		// Default position centres the shot image on the shooter's frame; the cases below override
		// it for each facing.
		int x = shooter.posX + (shooter.frameWidth - shotImages[weapon].getWidth()) / 2;
		int y = shooter.posY + (shooter.frameHeight - shotImages[weapon].getHeight()) / 2;
		switch (shooter.spriteKind) {
		// Kinds 1 and 5 place the shot by a quarter of the sheet width, since those sheets hold
		// four frames side by side.
		case 1:
		case 5:
			switch (shooter.direction) {
			case 1:
			case 8:
				x = shooter.posX
						+ ((shooter.frameWidth - (shotImages[weapon].getWidth() >> 2)) >> 1);
				y = shooter.posY + shooter.frameWidth - 10;
				break;
			case 2:
			case 7:
				x = shooter.posX;
				break;
			case 3:
			case 5:
				x = shooter.posX
						+ ((shooter.frameWidth - (shotImages[weapon].getWidth() >> 2)) >> 1);
				y = shooter.posY;
				break;
			case 4:
			case 6:
				x = shooter.posX + shooter.frameWidth;
				break;
			default:
				break;
			}
			spawnBullet(type, x, y, shotImages[weapon], shooter.direction,
					shotSpeeds[weapon], shotLives[weapon],
					shotDamage[weapon], true, weapon);
			break;
		// Kind 2 drops three downward shots 10 px apart from platformX, 30 px below its top,
		// whatever way it faces.
		case 2:
			spawnBullet(type, platformX, shooter.posY + 30,
					shotImages[weapon], 1, shotSpeeds[weapon], shotLives[weapon],
					shotDamage[weapon], true, weapon);
			spawnBullet(type, platformX + 10, shooter.posY + 30,
					shotImages[weapon], 1, shotSpeeds[weapon], shotLives[weapon],
					shotDamage[weapon], true, weapon);
			spawnBullet(type, platformX + 20, shooter.posY + 30,
					shotImages[weapon], 1, shotSpeeds[weapon], shotLives[weapon],
					shotDamage[weapon], true, weapon);
			break;
		case 3:
		case 7:
			switch (shooter.direction) {
			case 1:
			case 8:
				x = shooter.posX
						+ ((shooter.frameWidth - (shotImages[weapon].getWidth() >> 1)) >> 1);
				y = shooter.posY + shooter.frameWidth;
				break;
			case 2:
			case 7:
				x = shooter.posX;
				break;
			case 3:
			case 5:
				x = shooter.posX
						+ ((shooter.frameWidth - (shotImages[weapon].getWidth() >> 1)) >> 1);
				y = shooter.posY - 5;
				break;
			case 4:
			case 6:
				x = shooter.posX + shooter.frameWidth;
				break;
			default:
				break;
			}
			spawnBullet(type, x, y, shotImages[weapon], shooter.direction,
					shotSpeeds[weapon], shotLives[weapon],
					shotDamage[weapon], true, weapon);
			break;
		case 8:
			switch (shooter.direction) {
			case 1:
			case 8:
				x = shooter.posX
						+ ((shooter.frameWidth - shotImages[weapon].getWidth()) >> 1)
						+ 8;
				y = shooter.posY + shooter.frameWidth - 10;
				break;
			case 2:
			case 7:
				x = shooter.posX;
				break;
			case 3:
			case 5:
				x = shooter.posX
						+ ((shooter.frameWidth - shotImages[weapon].getWidth()) >> 1)
						+ 8;
				y = shooter.posY;
				break;
			case 4:
			case 6:
				x = shooter.posX + shooter.frameWidth;
				break;
			default:
				break;
			}
			spawnBullet(type, x, y, shotImages[weapon], shooter.direction,
					shotSpeeds[weapon], shotLives[weapon],
					shotDamage[weapon], true, weapon);
			break;
		default:
			switch (shooter.direction) {
			case 1:
			case 8:
				x = shooter.posX
						+ ((shooter.frameWidth - shotImages[weapon].getWidth()) >> 1);
				y = shooter.posY + shooter.frameWidth - 10;
				break;
			case 2:
			case 7:
				x = shooter.posX;
				break;
			case 3:
			case 5:
				x = shooter.posX
						+ ((shooter.frameWidth - shotImages[weapon].getWidth()) >> 1);
				y = shooter.posY;
				break;
			case 4:
			case 6:
				x = shooter.posX + shooter.frameWidth;
				break;
			default:
				break;
			}
			// Kind 10 fires four shots, up, down, left and right, instead of the single shot in
			// its facing.
			if (shooter.spriteKind == 10) {
				spawnBullet(type, x, y, shotImages[weapon], 3,
						shotSpeeds[weapon], shotLives[weapon],
						shotDamage[weapon], true, weapon);
				spawnBullet(type, x, y, shotImages[weapon], 1,
						shotSpeeds[weapon], shotLives[weapon],
						shotDamage[weapon], true, weapon);
				spawnBullet(type, x, y, shotImages[weapon], 2,
						shotSpeeds[weapon], shotLives[weapon],
						shotDamage[weapon], true, weapon);
				spawnBullet(type, x, y, shotImages[weapon], 4,
						shotSpeeds[weapon], shotLives[weapon],
						shotDamage[weapon], true, weapon);
				break;
			}
			spawnBullet(type, x, y, shotImages[weapon],
					shooter.direction, shotSpeeds[weapon], shotLives[weapon],
					shotDamage[weapon], true, weapon);
			break;
		}

		if (shooter.spriteId == 0) {
			shooter.frameWidth = 23;
			shooter.frameHeight = 29;
		}
	}

	/**
	 * Empties every actor slot, the player's included, and drops the image cache.
	 */
	public static void resetImageCache() {
		for (int i = 0; i < maxActors; i++) {
			actors[i] = null;
		}
		effectNameList = null;
		effectImages = null;
		System.gc();
		effectNameList = new String[effectCap];
		effectImages = new Image[effectCap];
		effectCount = 0;
	}

	/**
	 * Returns the cached image for a path, loading and appending it on first use; lookup is a
	 * linear scan of the effectCount names.
	 */
	public static Image loadCachedImage(ResourceArchive pak, String imgPath,
			int frameW, int frameH) {
		int m = -1;
		for (int i = 0; i < effectCount; i++) 
		{
			if (imgPath.compareTo(effectNameList[i]) == 0) {
				m = i;
				break;
			}
		}
		if (m == -1) {
			effectNameList[effectCount] = imgPath;
			Image img = pak.getImage(imgPath);
			if (frameW == 0)
				frameW = img.getHeight();
			if (frameH == 0)
				frameH = img.getHeight();
			effectImages[effectCount] = img;
			effectCount++;
			return effectImages[effectCount - 1];
		} else {
			return effectImages[m];
		}
	}

	/**
	 * Opens a new level pack and shows the loading screen; the old tile image and pack are
	 * released first.
	 */
	public void enterLevel(String levelPath) {
		gameState = 13;
		pendingLevel = levelPath;
		releaseTiles();
		levelPack = null;
		System.gc();
		currentLine = pendingLevel;
		levelPack = new ResourceArchive(pendingLevel, true);
	}

	/**
	 * Returns the byte at dataPos and advances it; loadMap reads the header and link table through
	 * it.
	 */
	public byte nextByte() {
		byte result = mapData[dataPos];
		dataPos++;
		return result;
	}

	/**
	 * Reads a map from the level pack and prepares drawing for it. The script is held while
	 * loading and runs again afterwards, actor and bullet state are reset, and the back buffer is
	 * set for a full redraw.
	 */
	public boolean loadMap(String mapPack, String tilePng) {
		loopMode = 4;
		cameraY = 0;
		cameraX = 0;
		specialActive = false;
		mapName = currentScript;
		needRedraw = true;
		mapNames = null;
		resetImageCache();
		System.gc();
		actorCount = 0;
		actors[actorCount] = player;
		player.reset();
		allocBullets();
		bulletsLeft = 0;
		bombsLeft = 0;
		killCount = 0;
		rainShots = 0;
		dataPos = 0;
		// map file: header, two tile layers, then map links
		mapData = levelPack.readDecompressed(mapPack);
		// Header bytes are width and height in tiles, then tile width and height; they are signed,
		// so each must stay under 128.
		mapWidth = nextByte();
		mapHeight = nextByte();
		tileWidth = nextByte();
		tileHeight = nextByte();
		layerA = new byte[mapWidth][mapHeight];
		layerB = new byte[mapWidth][mapHeight];
		// Two bytes per cell, rows outermost, so cell (x, y) sits at offset 4 + 2 * (y * mapWidth
		// + x). The layers keep the absolute value for drawing, while mapData keeps the sign that
		// isPassable reads.
		for (int y = 0; y < mapHeight; y++)
			for (int x = 0; x < mapWidth; x++) {
				layerA[x][y] = (byte) Math.abs(mapData[dataPos++]);
				layerB[x][y] = (byte) Math.abs(mapData[dataPos++]);
			}

		// Link records: a big-endian 16-bit tile index, a length byte, then that many bytes of
		// script name.
		byte mapCount = nextByte();
		mapNames = new String[mapCount];
		mapIds = new int[mapCount];
		int bn = 0;
		for (int i = 0; i < mapCount; i++) {
			int nId = (nextByte() << 8 | (nextByte() & 0xff));
			byte nl = nextByte();
			mapIds[bn] = nId;
			String nt = new String(mapData, dataPos, nl);
			dataPos += nl;
			mapNames[bn] = nt;
			bn++;
		}

		mapLayers = nextByte();
		loadTileImage(tilePng);
		levelFile = tilePng;
		// A 176-pixel screen gives 11 columns; the buffer is then (11 + 1) * 16 by (12 + 1) * 16,
		// that is 192 by 208.
		viewTilesX = GameCanvas.screenWidth >> 4;
		viewTilesY = 12;
		
		if (backBuffer == null)
			backBuffer = Image.createImage((viewTilesX + 1) << 4,
					(viewTilesY + 1) << 4);
		backGraphics = backBuffer.getGraphics();
		backGraphics.setColor(0);
		// Tile images are cut into 16-pixel cells, so an image 128 pixels wide holds 8 tiles per
		// row.
		tilesPerRow = tileImage.getWidth() >> 4;
		totalTiles = mapWidth * mapHeight;
		loopMode = 3;
		return true;
	}

	public void releaseTiles() {
		tileImage = null;
		System.gc();
	}

	/**
	 * Looks for the tile image in the level pack first and the common pack second.
	 */
	public void loadTileImage(String tilePng) {
		System.gc();
		releaseTiles();
		Image img = levelPack.getImage(tilePng);
		if (img == null)
			img = commonPack.getImage(tilePng);
		tileImage = img;
		System.gc();
	}

	/**
	 * Returns the link row for a tile index, or -1 when the tile has no link.
	 */
	public int findMapIndex(int key) {
		for (int i = 0; i < mapIds.length; i++)
			if (key == mapIds[i] && mapNames[i] != null)
				return i;
		return -1;
	}

	/**
	 * Keys 5, 6 and 53 all confirm in menus.
	 */
	public static boolean isActionKey(int keyCode) {
		if (keyCode == 6 || keyCode == 53 || keyCode == 5)
			return true;
		else
			return false;
	}

	/**
	 * Ends a taken form at once: clears the flags, restores the normal bar and gives the player
	 * creature 0's bounds again.
	 */
	public void endTransform() {
			possessTicks = 0;
			ghostForm =false;
			possessing = false;
			barImage = commonPack.getImage("/bar.png");
			flashIndex = 0;
			Sprite.ghostImage=null;
			Sprite.possessedImage =null;
			player.boundsX = creatureBoundsX[0];
			player.boundsY = creatureBoundsY[0];
			player.boundsWidth =creatureBoundsWidths[0];
			player.boundsHeight=creatureBoundsHeights[0];
	}
	
	/**
	 * Dispatches one mapped key by game state. Keys 1 to 4 are the directions, 5 and 53 fire, 6 is
	 * the left soft key and 7 the right soft key.
	 */
	private void handleKey(int keyCode) {
		if (inTransition)
			return;
		switch (gameState) {
		case 11:
			switch (keyCode) {
			case 1:
				dpadUp = true;
				break;
			case 2:
				dpadDown = true;
				break;
			case 3:
				dpadLeft = true;
				break;
			case 4:
				dpadRight = true;
				break;
			case 5:
			case 53:// fire key
				// In a taken form each press fires once with that creature's weapon; otherwise the
				// press arms attackHeld, and tickWeapon keeps firing while it stays set.
				if(possessing){
					fireBullet(player, 0, possessedWeapon);
					break;
				}
				mode = 0;
				weaponKinds[0] = 1;
				attackHeld = true; 
				break;
			case 6:// menu
				// The label copy lets updateDialogLabels append the music word to the pause menu
				// without changing pauseMenuItems.
				String labels[] = new String[pauseMenuItems.length];
				for (int i = 0; i < pauseMenuItems.length; i++)
					labels[i] = pauseMenuItems[i];
				dialogMenu = new ListMenu(null, labels, 22, 12,
						pauseMenuItems.length, 1, font
								.stringWidth(pauseMenuItems[0]));
				updateDialogLabels();
				dialogMenu.centerVertically();
				dialogMenu.centerHorizontally();
				dialogMenu.show();
				gameState = 18;// Pause game
				break;
			// The hint message is shown first so that state 14 is active, then the shop opens on
			// top; both close on the next right soft key.
			case 7:// task hint
				if (taskIndex < 1)
					taskIndex = 1;
				if (taskIndex > 6)
					taskIndex = 6;
				showMessage(new StringBuffer().append("任务提示：\n")
						.append(taskHints[(taskIndex - 1)]).toString(), 0, false);
				taskDialog.originY = 8;
				showShopMenu();
				break;
			// Uses one transform charm and arms the form; the creature is taken when the player
			// next touches a suitable actor in checkCollision.
			case 35:// transform
				if (!ghostForm && saveData[3] >= 1) {
					Sprite.loadPossessed = true;
					Sprite.loadGhost = true;
					ghostForm = true;
					saveData[3]--;
				}
				break;
			case 42:// cancel transform
				 endTransform();
				break;
			case 48:
			case 55:
				break;
			case 49:
				break;
			// Uses one special charm; drawGameScene runs the attack and damages on-screen enemies
			// while specialActive stays true.
			case 50:// special attack
				if (saveData[2] >= 1) {
					specialCount =0;
					specialActive = true;
					startMillis = System.currentTimeMillis();
					saveData[2]--;
				}
				break;
			case 51:
				break;
			default:
				System.out.println("default...");
				break;
			}
			break;
		// Any key in state 12 resumes play and the script.
		case 12:
			loopMode = 3;
			gameState = 11;
			break;

		// The right soft key closes the message and the shop together; other keys go to the shop
		// while it is open.
		case 14:// message and shop
			if (keyCode == 7) {
				autoCloseCounter = 0;
				closeMessage();
				shopMenu = null;
			}
			if (shopMenu != null) 
			{
				shopMenu.handleKey(keyCode);
				// Maps the shop row to the saveData offset above index 2: row 0 goes to
				// saveData[2], row 1 to saveData[4] and row 2 to saveData[3].
				int[] itemMap = { 0, 2, 1 };
				if (isActionKey(keyCode))
				{
					// Checking for 125 or less keeps the count at most 126 after the increment,
					// below the byte maximum of 127.
					if (saveData[2 + itemMap[shopMenu.getSelectedIndex()]] <= 125)
					{
						if (scoreBoard.buyItem(shopMenu.getSelectedIndex())) {
						  switch (shopMenu.getSelectedIndex()) {
							case 0:
								saveData[2]++;
							    break;
						      case 1:
						    	saveData[4]++;
							    break;
						    case 2: 
						    	saveData[3]++;
						    	break;
						    default:
						    	break;
				           }
					   }
				  }
			   }
			}
			break;
		case 18: {// pause menu
			dialogMenu.handleKey(keyCode);
			selectedIndex = dialogMenu.getSelectedIndex();
			// The right soft key closes the pause menu and resumes play.
			if (keyCode == 7) {
				dialogMenu = null;
				gameState = 11;
			}
			switch (keyCode) {
				case 5:
				case 6:
				case 53:
				switch (selectedIndex) {
					case 0:// items
						dialogMenu = null;
						gameState = 11;
						if (taskIndex < 1)
							taskIndex = 1;
						if (taskIndex > 6)
							taskIndex = 6;
						showMessage(new StringBuffer().append("任务提示：\n")
								.append(taskHints[(taskIndex - 1)]).toString(), 0, false);
						taskDialog.originY = 8;
						showShopMenu();
						break;
					// Flips the saved flag, stops or starts the level music, and refreshes the
					// on/off label.
					case 1:// music
						if (saveData[0] == 1) {
							setMusicOn(false);
							gameMusic.stopAndRewind();
						} else {
							setMusicOn(true);
						    gameMusic.play();
						}
						updateDialogLabels();
						break;
					case 2:// help
						String labels[] = wrapText(aboutTexts[1], GameCanvas.screenWidth - 30);
						helpMenu = new ListMenu(null, labels, -2, 5,
							11, 1, GameCanvas.screenWidth - 20);
						helpMenu.highlightOn = false;
						helpMenu.iconMode = false;
						helpMenu.borderColor =0xffffff;
						helpMenu.showFrame = false;
						helpMenu.scrollable = true;
						returnState = 18;
						gameState = 102;
						break;
					// Shows a message that closes after 5000 ms and opens the ranking form with
					// the score.
					case 3:// quit
						showMessage(" 退出游戏 ", 5000,false);
						requestRepaint();
						scoreBoard.showRankForm(0,
								new StringBuffer().append("排行,我的得分:")
										.append(score * 100)
										.toString());
						break;
					default:
						break;
				}
				break;
				default:
				break;
			}
		}
			break;
		case 23:
			if (keyCode == 7)
				restoreGameState();
			break;
		
		case 101:// main menu
			// Left and right act as up and down, so any direction moves the selection.
			if(keyCode==3) keyCode=1;
			if(keyCode==4)keyCode=2;
			mainMenu.handleKey(keyCode);
			menuIndex = mainMenu.getSelectedIndex();
			switch (keyCode) {
			case 5:
			case 6:
			case 53:
				switch (menuIndex) {
				case 0:// stage select
				    String[] labels3;
					// The list has one row per unlocked stage, saveData[1], and each label uses
					// the numeral at the same position.
					labels3 = new String[saveData[1]];
					for (int i = 0; i < saveData[1]; ++i)
						labels3[i] = new StringBuffer().append(
								"关卡").append(
								chineseNumerals[i]).toString();
					stageMenu = new ListMenu(null, labels3, 22, 0,
							labels3.length, 1,
						    font.stringWidth(labels3[0]));
				    stageMenu.centerVertically();
				    stageMenu.centerHorizontally();
				    stageMenu.show();  
					gameState = 103;
				    break;
				case 1:// music
					if (saveData[0] == 1) {
						setMusicOn(false);
						bgMusic.stopAndRewind();
					} else {
						setMusicOn(true);
						bgMusic.play();
					}
					updateDialogLabels();
					break;
				case 2:// rank
					scoreBoard.showShareForm(new StringBuffer()
							.append("排行,我的得分:").append(score * 100)
							.toString());
					break;
				case 3: // help
					String labels[] = wrapText(aboutTexts[1], GameCanvas.screenWidth - 30);
					helpMenu = new ListMenu(null, labels, -2, 5,
						11, 1, GameCanvas.screenWidth - 20);
					helpMenu.highlightOn = false;
					helpMenu.iconMode = false;
					helpMenu.borderColor = 0xffffff;
					helpMenu.showFrame = false;
					helpMenu.scrollable = true;
					returnState = 101;
					gameState = 102;
					break;
				case 4: // about
					String labels2[] = wrapText(aboutTexts[0], GameCanvas.screenWidth - 30);
					aboutMenu = new ListMenu(null, labels2, -2, 5,
						11, 1,GameCanvas.screenWidth - 20);
					aboutMenu.highlightOn = false;
					aboutMenu.iconMode = false;
					aboutMenu.borderColor =0xffffff;
					aboutMenu.showFrame = false;
					aboutMenu.scrollable = true;
					gameState = 104;
					break;
				// A negative state ends run() before the application exits.
				case 5:// exit game
					gameState =-1;
					if(bgMusic!=null){
						bgMusic.stopAndRewind();
					}
					GameMidlet.exit();
					return;
				default:
					break;
				}
				break;
			default:
				break;
			}
			requestRepaint();
			break;
			
		case 102:// help text
			helpMenu.handleKey(keyCode);
			if (keyCode == 7 ){
				helpMenu = null;
				gameState = returnState;
			}
			repaint();
			break;
		// Confirming loads the script for the chosen stage, so row 0 loads /1.s.
		case 103:// stage menu
			stageMenu.handleKey(keyCode);
			selectedStage = stageMenu.getSelectedIndex();
			if (keyCode == 7) {
				stageMenu = null;
				gameState = 101;
			}
			if (isActionKey(keyCode)) {
				loadLevel(new StringBuffer().append("/").append(selectedStage+1).append(".s").toString());
			}

			break;

		case 104:// about text
			aboutMenu.handleKey(keyCode);
			if (keyCode == 7) {
				aboutMenu = null;
				gameState = 101;
			}
			repaint();
			break;
		default:
			break;
		}
	}

		/**
		 * Every release first clears all direction and attack flags, so lifting any key stops
		 * movement; the switch then also clears the flags for that key, such as the transform
		 * flags.
		 */
		private void releaseKey(int keyCode) {
		flickerTick = 0;
		attackHeld = false;
		dpadRight = false;
		dpadLeft = false;
		dpadDown = false;
		dpadUp = false;
		attackHeld = false;
		switch (keyCode) {
		case 1:
		case 50:// 2
			dpadUp = false;
			break;
		case 2:
		case 56:// 8
			dpadDown = false;
			break;
		case 3:
		case 52:// 4
			dpadLeft = false;
			break;
		case 4:
		case 54:// 6
			dpadRight = false;
			break;
		case 5:
		case 8:
		case 53:// 5
			attackHeld = false;
			break;
		case 35: // #
			transformHeld = false;
			break;
		case 42:// *
			cancelTransformHeld = false;
			break;
		case 49: // 1
			dpadUp = false;
			dpadLeft = false;
			break;
		case 51: // 3
			dpadUp = false;
			dpadRight = false;
			attackHeld = false;
			break;
		case 55: // 7
			dpadDown = false;
			dpadLeft = false;
			break;
		case 57: // 9
			dpadDown = false;
			dpadRight = false;
			break;
		default:
			break;
		}
	}

	/**
	 * Key codes are made positive and mapped, then queued for run(), which handles them on the
	 * game thread.
	 */
	public void keyPressed(int keyCode) {
		keyCode = mapKey(Math.abs(keyCode));
		this.keyCode = keyCode;
		keyPending = true;
	}

	protected void keyReleased(int keyCode) {
		keyCode = mapKey(Math.abs(keyCode));
		releaseKey(keyCode);
	}
	
	/**
	 * serviceRepaints waits until paint has run; it is skipped once the game is exiting.
	 */
	public void requestRepaint() {
		repaint();
		if (gameState != -1)
			serviceRepaints();
	}

	public void repaintRegion(int x, int y, int w, int h) {
		repaint(x, y, w, h);
		if (gameState != -1)
			serviceRepaints();
	}

	/**
	 * Turns held keys into at most one move per frame, with priority down, up, right, left, then
	 * fires if the attack key is held.
	 */
	public void updateHeldKeys() {
		if (updating) {
			return;
		}
		updating = true;
		// A change of facing clears lastDirection.
		if (player.lastDirection != 0 && player.direction != player.lastDirection)
			player.lastDirection = 0;
		
		if (dpadDown) {
			movePlayer(3);
		} else if (dpadUp) {
			movePlayer(1);
		} else if (dpadRight) {
			movePlayer(2);
		} else if (dpadLeft) {
			movePlayer(4);
		}
		
		if(attackHeld){
			tickWeapon();
		}
		
		updating = false;

	}

	/**
	 * Called each frame while attack is held; flickerTick counts those frames and releaseKey
	 * resets it.
	 */
	private void tickWeapon() {
		flickerTick++;	
			// fires on every second tick while the attack key is held
			if (mode == 0 && (flickerTick & 1) == 1) {
				// Caps live primary shots at shotMaxAlive: with a limit of 3, shots fire while
				// bulletsLeft is 0, 1 or 2 and stop at 3.
				if (bulletsLeft > (shotMaxAlive[weaponKinds[0]] - 1))
					return;
				if (bulletsLeft < 0)
					bulletsLeft = 0;
				bulletsLeft++;
				spawnBullet(
					0,
					player.posX
	                 + ((player.frameWidth - shotImages[weaponKinds[0]].getHeight()) >> 1),
					player.posY
					+ ((player.frameHeight - shotImages[weaponKinds[0]].getHeight()) >> 1),
					shotImages[weaponKinds[0]],
					player.direction, shotSpeeds[weaponKinds[0]],
					shotLives[weaponKinds[0]], shotDamage[weaponKinds[0]],
					true, weaponKinds[0]);
			}
			if (mode == 1) {
				switch (weaponKinds[1]) {
				// Alternate weapon kind 6 drops shots at random screen positions, keeping at most
				// shotMaxAlive minus 1 alive.
				case 6:
					if ((flickerTick & 1) == 1) {
						if (rainShots > (shotMaxAlive[6] - 2))
							return;
						if (rainShots < 0)
							rainShots = 0;
						rainShots++;
						spawnBullet(
							0,
							(random.nextInt() >>> 1)
								% GameCanvas.screenWidth,
							(random.nextInt() >>> 1)
								% GameCanvas.paddedHeight,
							shotImages[6],
							player.direction,
							shotSpeeds[6], 
							shotLives[6],
							shotDamage[6], true, 6);
					}
					break;

				default:
					break;
				}
			}

	}

	/**
	 * Runs one AI step for a live actor. It returns true only on odd frames, when the actor is
	 * skipped, and false otherwise.
	 */
	public boolean updateActorAi(Sprite actor) {
		if (actor.hitPoints > 0) {
			// actors only think on every second frame
			if ((frameCount & 1) != 0)
				return true;
			// deltaX and deltaY run from the player to the actor.
			deltaX = actor.posX - player.posX;
			deltaY = actor.posY - player.posY;
			absDeltaX = Math.abs(deltaX);
			absDeltaY = Math.abs(deltaY);
			switch (actor.spriteKind) {
			
			// Kind 2 patrols between lockX[0] and lockX[1], may turn around at random every 40
			// frames, fires every 20 frames, and fires a diagonal pair every 32 frames.
			case 2:
				if (frameCount % 40 == 0 && (Math.abs(random.nextInt()) & 1) == 0) {
					switch (actor.direction) {
					case 2:
						actor.setDirection(4);
						break;
					case 4:
						actor.setDirection(2);
						break;
					default:
						break;
					}
				}
				if (actor.posX <= lockX[0])
					actor.setDirection(4);
				else if (actor.posX >= lockX[1])
					actor.setDirection(2);
				stepActor(actor);
				platformX = actor.posX + 34;
				if (frameCount % 20 == 0) {
					fireBullet(actor, 1, 0);
				}
				// The pair uses shot 3's image and stats but is tagged as kind 5, which decides
				// its drawing and wall rules.
				if ((frameCount & 31) == 16) {
					spawnBullet(1, actor.posX, actor.posY + 22,
							shotImages[3], 7, shotSpeeds[3], shotLives[3],
							shotDamage[3], true, 5);
					spawnBullet(1, actor.posX + 70, actor.posY + 22,
							shotImages[3], 8, shotSpeeds[3], shotLives[3],
							shotDamage[3], true, 5);
				}

				break;
			default:
				// Most kinds steer toward the player, using the same quadrant and 3:1 rule as
				// homing bullets; for example deltaX 10 and deltaY 10 gives 5, up-left.
				if (actor.spriteKind != 1 && actor.spriteKind != 9) {
					if (deltaX >= 0) {
						if (deltaY >= 0) {
							if (absDeltaX >= 3 * absDeltaY)
								actor.setDirection(2);
							else if (absDeltaY >= 3 * absDeltaX)
								actor.setDirection(3);
							else
								actor.setDirection(5);
						} else if (absDeltaX >= 3 * absDeltaY)
							actor.setDirection(2);
						else if (absDeltaY >= 3 * absDeltaX)
							actor.setDirection(1);
						else
							actor.setDirection(7);
					} else if (deltaY >= 0) {
						if (absDeltaX >= 3 * absDeltaY)
							actor.setDirection(4);
						else if (absDeltaY >= 3 * absDeltaX)
							actor.setDirection(3);
						else
							actor.setDirection(6);
					} else if (absDeltaX >= 3 * absDeltaY)
						actor.setDirection(4);
					else if (absDeltaY >= 3 * absDeltaX)
						actor.setDirection(1);
					else
						actor.setDirection(8);
				} else if (!actor.frozen) {
					// Kinds 1 and 9 move only straight: they close a vertical gap of 20 px or more
					// first, then a horizontal one.
					if (absDeltaY >= 20) {
						if (deltaY > 0)
							actor.setDirection(3);
						else
							actor.setDirection(1);
					} else if (absDeltaX >= 20) {
						if (deltaX > 0)
							actor.setDirection(2);
						else
							actor.setDirection(4);
					}
				}
				// Every 16 frames an unfrozen shooter fires with roughly even odds.
				if ((frameCount & 15) == 0 && actor.shoots != 0 && !actor.frozen) {
					if (actor.spriteKind != 1 && actor.spriteKind != 2) {
						if (actor.spriteKind == 10) {
							if (Math.abs(random.nextInt()) % 2 > 0)
								fireBullet(actor, 1, 0);
						} else if (Math.abs(random.nextInt()) % 2 == 0)
							fireBullet(actor, 1, 0);
					} else if (Math.abs(random.nextInt()) % 2 > 0) {
						fireBullet(actor, 1, 0);
					}
				}
				if (actor.walks == 0) 
					break;
				// A free path means a step, but kind 3 only steps while the player is 64 or more
				// pixels away on some axis. A tile block makes the actor turn and try once more.
				if (checkCollision(actor)) {
					if (actor.spriteKind != 3)
						stepActor(actor);
					else if (absDeltaX >= 64 || absDeltaY >= 64) {
						stepActor(actor);
					}
				} else if (blocked) {
					randomizeDirection(actor, 1);
					if (checkCollision(actor))
						stepActor(actor);
				}
				break;
			}
		}
		return false;
	}

	/**
	 * Closes the message and returns to returnState, or to play when returnState is the message
	 * state itself. With no lives left, or once finished is set, the rank form follows.
	 */
	private void closeMessage() {
		autoCloseCounter = 0;
		taskDialog = null;
		loopMode = 3;
		if (gameState == returnState)
			gameState = 11;
		else
			gameState = returnState;
		if(saveData[4]<=0||finished)
			scoreBoard.showRankForm(1, "战斗失败");
		requestRepaint();
	}

	/**
	 * Clips to one frame and shifts the sheet so that frame lands at (x, y). For a 60-pixel-wide
	 * sheet with 15-pixel frames there are 4 per row, so frame 5 draws from column 1, row 1.
	 */
	public static void drawFrame(Graphics g, Image img, int x, int y,
			int frame, int fw, int fh) {
		g.setClip(x, y, fw, fh);
		int framesPerRow = img.getWidth() / fw;
		g.drawImage(img, x - (frame % framesPerRow) * fw, y - (frame / framesPerRow)
				* fh, 20);
	}

	/**
	 * Redraws every tile of the back buffer from tileStartX and tileStartY; used after loadMap and
	 * whenever needRedraw is set.
	 */
	public void redrawBackBuffer() {
		Graphics gr = backBuffer.getGraphics();
		gr.setColor(0);
		gr.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
		int n = viewTilesX + 1;
		int m = viewTilesY + 1;
		drawCount = 0;
		for (int i = 0; i < n; i++)
			if (((tileStartX + i) >= 0) && (tileStartX + i) < mapWidth)
				for (int j2 = 0; j2 < m; j2++)
					if ((tileStartY + j2) >= 0 && (tileStartY + j2) < mapHeight) {
						tileValue = layerA[tileStartX + i][tileStartY + j2];
						if (tileValue != 0) {
							// Tile n is cell n - 1 of the tile image: with 8 tiles per row, tile
							// 10 is column 1, row 1, read from (16, 16).
							gr.drawRegion(tileImage,
									((tileValue - 1) % tilesPerRow) << 4,
									((tileValue - 1) / tilesPerRow) << 4,
									tileWidth, tileHeight, 0, i << 4, j2 << 4, 20);
						}
						tileValue = layerB[tileStartX + i][tileStartY + j2];
						if (tileValue != 0)
							gr.drawRegion(tileImage,
									((tileValue - 1) % tilesPerRow) << 4,
									((tileValue - 1) / tilesPerRow) << 4,
									tileWidth, tileHeight, 0, i << 4, j2 << 4, 20);
					}
		lastTileX = tileStartX;
		lastTileY = tileStartY;
	}

	// The back buffer is used as a ring buffer: only the newly exposed
	// columns and rows are redrawn when the camera crosses a tile border.
	public void scrollMap() {
		// The top-left visible tile follows from the camera, so cameraX -40 gives tile column 2.
		tileStartX = -cameraX >> 4;
		tileStartY = -cameraY >> 4;

		// A full redraw resets both maps to identity slots and the ring starts at 0.
		if (needRedraw) {
			colIndexMap = new int[viewTilesX + 1];
			rowIndexMap = new int[viewTilesY + 1];
			drawWidth = colIndexMap.length;
			for (int i = 0; i < drawWidth; i++)
				colIndexMap[i] = i;
			drawWidth = rowIndexMap.length;
			for (int i = 0; i < drawWidth; i++)
				rowIndexMap[i] = i;
			redrawBackBuffer();
			wrapRowIdx = 0;
			wrapColIdx = 0;
			needRedraw = false;
			return;
		}

		scrollDx = tileStartX - lastTileX;
		scrollDelta = tileStartY - lastTileY;
		if (scrollDx == 0 && scrollDelta == 0)
			return;
		int idx = 0;
		int srcCol = 0;
		int srcRow = 0;
		int count = 0;
		int idx2 = 0;
		int rr = 0;
		
		if (scrollDx > 0) {
			int m = viewTilesY + 1;
			for (int i = 0; i < scrollDx; i++) {
				// Scrolling right reuses the slots that held the leftmost view columns for the
				// newly exposed map columns on the right. Rows use lastTileY because the vertical
				// scroll is applied below.
				idx = columnIndexOf(scrollDx - 1 - i) << 4;
				srcCol = tileStartX + viewTilesX - count;
				backGraphics.fillRect(idx, 0, tileWidth,
						backBuffer.getHeight());
				if (srcCol >= 0 && srcCol < mapWidth) 
				{
					for (int j2 = 0; j2 < m; j2++) 
					{
						if ((lastTileY + rowIndexMap[j2]) >= 0  && (lastTileY + rowIndexMap[j2]) < mapHeight) 
						{
							tileValue = layerA[srcCol][lastTileY + rowIndexMap[j2]];
							if (tileValue != 0)
							 {
								backGraphics.drawRegion(tileImage,
										((tileValue - 1) % tilesPerRow) << 4,
										((tileValue - 1) / tilesPerRow) << 4,
										tileWidth, tileHeight, 0, idx,
										(j2 << 4), 20);
							}
							tileValue = layerB[srcCol][lastTileY + rowIndexMap[j2]];
							if (tileValue != 0) {
								backGraphics.drawRegion(tileImage,
										((tileValue - 1) % tilesPerRow) << 4,
										((tileValue - 1) / tilesPerRow) << 4,
										tileWidth, tileHeight, 0, idx,
										(j2 << 4), 20);
							}
						}
					}
				}
				count++;
			}
			drawWidth = colIndexMap.length;
			wrapColIdx = (wrapColIdx + 1) % drawWidth;
			// Renumbers slots after the shift: with 12 slots and a shift of 1, the slot that held
			// column 0 now holds column 11, and every other slot drops by one.
			for (int i = 0; i < drawWidth; i++)
				colIndexMap[i] = (colIndexMap[i] + drawWidth - scrollDx)
						% drawWidth;
			lastTileX = tileStartX;
		} else if (scrollDx < 0) {
			int m = viewTilesY + 1;
			// Scrolling left refills the slots that held the rightmost columns with map columns
			// starting at tileStartX.
			for (int i = viewTilesX; i > viewTilesX + scrollDx; i--) {
				idx2 = columnIndexOf(viewTilesX + scrollDx + 1 + count) << 4;
				srcCol = tileStartX + count;
				backGraphics.fillRect(idx2, 0, tileWidth,
						backBuffer.getHeight());
				if (srcCol >= 0 && srcCol < mapWidth)
					for (int j2 = 0; j2 < m; j2++) {
						if ((lastTileY + rowIndexMap[j2]) >= 0
								&& (lastTileY + rowIndexMap[j2]) < mapHeight) {
							tileValue = layerA[srcCol][lastTileY
									+ rowIndexMap[j2]];
							if (tileValue != 0)
								backGraphics.drawRegion(tileImage,
										((tileValue - 1) % tilesPerRow) << 4,
										((tileValue - 1) / tilesPerRow) << 4,
										tileWidth, tileHeight, 0, idx2,
										(j2 << 4), 20);
							tileValue = layerB[srcCol][lastTileY
									+ rowIndexMap[j2]];
							if (tileValue != 0) {
								backGraphics.drawRegion(tileImage,
										((tileValue - 1) % tilesPerRow) << 4,
										((tileValue - 1) / tilesPerRow) << 4,
										tileWidth, tileHeight, 0, idx2,
										(j2 << 4), 20);
							}
						}
					}
				count++;
			}
			drawWidth = colIndexMap.length;
			wrapColIdx = (wrapColIdx + drawWidth - 1) % drawWidth;
			// With a negative shift the remap adds: for a shift of -1, slot value 11 becomes 12 %
			// 12 = 0.
			for (int i = 0; i < drawWidth; i++)
				colIndexMap[i] = (colIndexMap[i] - scrollDx) % drawWidth;
			lastTileX = tileStartX;
		}
		count = 0;
		if (scrollDelta > 0) {
			int n = viewTilesX + 1;
			for (int j2 = 0; j2 < scrollDelta; j2++) {
				// Rows are refilled like columns, but with colIndexMap and the new tileStartX,
				// since the horizontal scroll has already been applied.
				rr = rowIndexOf(scrollDelta - 1 - j2) << 4;
				srcRow = tileStartY + viewTilesY - count;
				backGraphics.fillRect(0, rr, backBuffer.getWidth(), tileHeight);
				if (srcRow >= 0 && srcRow < mapHeight)
					for (int j = 0; j < n; j++)
				        if ((tileStartX + colIndexMap[j]) >= 0
							&& (tileStartX + colIndexMap[j]) < mapWidth) {
						    tileValue = layerA[tileStartX + colIndexMap[j]][srcRow];
						    if (tileValue != 0)
							    backGraphics.drawRegion(tileImage,
								    ((tileValue - 1) % tilesPerRow) << 4,
								    ((tileValue - 1) / tilesPerRow) << 4,
								    tileWidth, tileHeight, 0, (j << 4), rr,
								    20);
						    tileValue = layerB[tileStartX + colIndexMap[j]][srcRow];
						    if (tileValue != 0)
							    backGraphics.drawRegion(tileImage,
								    ((tileValue - 1) % tilesPerRow) << 4,
								    ((tileValue - 1) / tilesPerRow) << 4,
								    tileWidth, tileHeight, 0, (j << 4), rr,
								    20);
					}
				count++;
			}
			drawWidth = rowIndexMap.length;
			wrapRowIdx = (wrapRowIdx + 1) % drawWidth;
			for (int j2 = 0; j2 < drawWidth; j2++)
				rowIndexMap[j2] = (rowIndexMap[j2] + drawWidth - scrollDelta)
						% drawWidth;
			lastTileY = tileStartY;
		} else if (scrollDelta < 0) {
			int n = viewTilesX + 1;
			for (int j2 = viewTilesY; j2 > viewTilesY + scrollDelta; j2--) {
				rr = rowIndexOf(viewTilesY + scrollDelta + 1 + count) << 4;
				srcRow = tileStartY + count;
				backGraphics.fillRect(0, rr, backBuffer.getWidth(), tileHeight);
				if (srcRow >= 0 && srcRow < mapHeight) {
					for (int j = 0; j < n; j++)
						if ((tileStartX + colIndexMap[j]) >= 0
								&& (tileStartX + colIndexMap[j]) < mapWidth) {
							tileValue = layerA[tileStartX + colIndexMap[j]][srcRow];
							if (tileValue != 0)
								backGraphics.drawRegion(tileImage,
										((tileValue - 1) % tilesPerRow) << 4,
										((tileValue - 1) / tilesPerRow) << 4,
										tileWidth, tileHeight, 0, (j << 4),
										rr, 20);
							tileValue = layerB[tileStartX + colIndexMap[j]][srcRow];
							if (tileValue != 0)
								backGraphics.drawRegion(tileImage,
										((tileValue - 1) % tilesPerRow) << 4,
										((tileValue - 1) / tilesPerRow) << 4,
										tileWidth, tileHeight, 0, (j << 4),
										rr, 20);
						}
				}
				count++;
			}
			drawWidth = rowIndexMap.length;
			wrapRowIdx = (wrapRowIdx + drawWidth - 1) % drawWidth;
			for (int j2 = 0; j2 < drawWidth; j2++)
				rowIndexMap[j2] = (rowIndexMap[j2] - scrollDelta) % drawWidth;
			lastTileY = tileStartY;
		}
	}

	/**
	 * Returns the buffer slot holding a view column, or -1 when no slot holds it.
	 */
	public int columnIndexOf(int col) {
		for (int i = 0; i < colIndexMap.length; i++)
			if (colIndexMap[i] == col)
				return i;
		return -1;
	}

	public int rowIndexOf(int row) {
		for (int i = 0; i < rowIndexMap.length; i++)
			if (rowIndexMap[i] == row)
				return i;
		return -1;
	}

	// Draws the ring-buffered back buffer in up to four pieces
	public void drawMapLayer(Graphics g) {
		// offsetX is the sub-tile part of the camera: cameraX -40 gives -40 + 32 = -8.
		offsetX = cameraX + ((-cameraX >> 4) << 4);  
		offsetY2 = cameraY + ((-cameraY >> 4) << 4);
		wrapColumn = wrapColIdx;
		wrapRow = wrapRowIdx;
		// Without wrap the buffer is drawn once; otherwise it is drawn in two or four clipped
		// pieces so the ring appears in order on screen.
		if (wrapColumn == 0 && wrapRow == 0) {
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.paddedHeight);
			g.drawImage(backBuffer, offsetX, offsetY2, 20);
		} else if (wrapRow == 0) {
			int b = (((viewTilesX + 1 - wrapColumn) << 4) + offsetX);
			g.setClip(0, 0, b, GameCanvas.paddedHeight);
			g.drawImage(backBuffer, offsetX - (wrapColumn << 4), offsetY2, 20);
			g.setClip(b, 0, GameCanvas.screenWidth - b, GameCanvas.paddedHeight);
			g.drawImage(backBuffer, b, offsetY2, 20);
		} else if (wrapColumn == 0) {
			int b2 = ((viewTilesY + 1 - wrapRow) << 4) + offsetY2;
			g.setClip(0, 0, GameCanvas.screenWidth, b2);
			g.drawImage(backBuffer, offsetX, offsetY2 - (wrapRow << 4), 20);
			g.setClip(0, b2, GameCanvas.screenWidth, GameCanvas.paddedHeight - b2);
			g.drawImage(backBuffer, offsetX, b2, 20);
		} else {
			wrapBoundXPos = ((viewTilesX + 1 - wrapColumn) << 4) + offsetX;
			wrapBoundX = ((viewTilesY + 1 - wrapRow) << 4) + offsetY2;
			wrapPos = offsetX - (wrapColumn << 4);
			wrapCopy = offsetY2 - (wrapRow << 4);
			g.setClip(0, 0, wrapBoundXPos, wrapBoundX);
			g.drawImage(backBuffer, wrapPos, wrapCopy, 20);
			g.setClip(wrapBoundXPos, 0, GameCanvas.screenWidth - wrapBoundXPos, wrapBoundX);
			g.drawImage(backBuffer, wrapBoundXPos, wrapCopy, 20);
			g.setClip(0, wrapBoundX, wrapBoundXPos, GameCanvas.paddedHeight - wrapBoundX);
			g.drawImage(backBuffer, wrapPos, wrapBoundX, 20);
			g.setClip(wrapBoundXPos, wrapBoundX, GameCanvas.screenWidth - wrapBoundXPos,
					GameCanvas.paddedHeight - wrapBoundX);
			g.drawImage(backBuffer, wrapBoundXPos, wrapBoundX, 20);
		}
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.paddedHeight);
	}

	// Draws the visible actors sorted by their bottom edge
	public void drawActors(Graphics g) {
		// Sorts the visible actors by their bottom edge with a selection sort and draws layer-0
		// actors in that order, so lower actors overlap higher ones. Layer-1 actors are only
		// collected here, for drawFrontActors.
		spawnMaxY = 0;
		spawnMinX = 0;
		sortBase = 0;
		drawListLen = 0;
		sortCount = recentCount;
		tempActor = null;
		sortY = new int[sortCount];
		sortIndex = new int[sortCount];
		drawIndices = new int[sortCount];
		int first = 1;
		// Entry 0 is the player, keyed by its bottom edge.
		sortY[0] = player.posY + player.frameHeight;
		sortIndex[0] = 0;
		for (int i = 0; i < sortCount; i++) {
			if (i < sortCount - 1) {
				spawnMaxY = sortY[i];
				sortBase = sortIndex[i];
				spawnMinX = i; 
				for (int j = i + 1; j < sortCount; j++) {
					// During the first outer pass the inner loop also fills the sort keys and
					// collects the layer-1 actors.
					if (first != 0) {
						tempActor = actors[recentIdList[j]];
						if (tempActor == null)
							continue;
						if (tempActor.layer == 1) {
							drawIndices[drawListLen] = j;
							drawListLen++;
						}
						sortY[j] = tempActor.posY + tempActor.frameHeight;
						sortIndex[j] = j;
						// Kinds 12 and 5 get key 0, so they sort first and are drawn beneath the
						// others.
						if (tempActor.spriteKind == 12
							  || tempActor.spriteKind == 5)
							sortY[j] = 0;
					}
					if (sortY[j] < spawnMaxY) {
						spawnMaxY = sortY[j];
						sortBase = sortIndex[j];
						spawnMinX = j;
					}
				}
				first = 0;
				// Swaps the smallest key found into position i before that actor is drawn.
				sortY[spawnMinX] = sortY[i];
				sortY[i] = spawnMaxY;
				sortIndex[spawnMinX] = sortIndex[i];
				sortIndex[i] = sortBase;
			}
			tempActor = actors[recentIdList[sortIndex[i]]];
			// Kind 17 is drawn separately below, only while script variable tb is 0.
			if (tempActor != null && tempActor.layer == 0 && tempActor.spriteKind != 17)
				tempActor.draw(g, cameraX, cameraY);
		}
		if (tbActorIndex != 0 && varValue("tb") == 0) {
			actors[tbActorIndex].draw(g, cameraX, cameraY);
		  }
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Layer-1 actors are drawn after the bullets and special effects, so they appear on top of
	 * them.
	 */
	public void drawFrontActors(Graphics g) {
		if (drawListLen != 0) {
			for (int i = 0; i < drawListLen; i++) {
				tempActor = actors[recentIdList[drawIndices[i]]];
				if (tempActor != null) {
					tempActor.draw(g, cameraX, cameraY);
				}
			}
		}
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Draws live bullets; culling only checks the right and bottom screen edges.
	 */
	public void drawBullets(Graphics g) {
		for (int i = 0; i < maxBullets; i++) {
			if (bulletUsed[i]
					&& bulletX[i] + cameraX < GameCanvas.screenWidth
					&& bulletY[i] + cameraY < GameCanvas.paddedHeight) {
				// Kinds 3, 4 and 8 flip between two frames by age, kind 6 is not drawn, and other
				// sheets pick their frame by size or direction.
				switch (bulletKind[i]) {
				case 3:
				case 4:
				case 8:
					drawFrame(g, bulletImage[i], bulletX[i] + cameraX,
							bulletY[i] + cameraY, bulletAge[i] & 1,
							bulletImage[i].getHeight(),
							bulletImage[i].getHeight());
					break;
				case 6:
					break;
				default:
					if (bulletImage[i].getWidth() == bulletImage[i].getHeight())
						drawFrame(g, bulletImage[i], bulletX[i] + cameraX,
								bulletY[i] + cameraY, 0,
								bulletImage[i].getHeight(),
								bulletImage[i].getHeight());
					else if (bulletKind[i] == 100) {
						drawFrame(g, bulletImage[i], bulletX[i] + cameraX,
								bulletY[i] + cameraY, 0,
								bulletImage[i].getWidth(),
								bulletImage[i].getHeight());
					} 
					else if (bulletKind[i] != 7 && bulletKind[i] != 1
							&& bulletKind[i] != 5 && bulletKind[i] != 10) {
						drawFrame(g, bulletImage[i], bulletX[i] + cameraX,
								bulletY[i] + cameraY,
								directionIndex(bulletDir[i]),
								bulletImage[i].getHeight(),
								bulletImage[i].getHeight());
					}
					else {
						// these bullet sheets have one frame per main direction
						int frame = 0;
						// Up codes 3 and 5 use frame 0, right 4 and 6 frame 1, down 1 and 8 frame
						// 2, left 2 and 7 frame 3.
						switch (bulletDir[i]) {
						case 1:frame=2;break;
						case 2:frame=3;break;
						case 3:frame=0;break;
						case 4:frame=1;break;
						case 5:frame=0;break;
						case 6:frame=1;break;
						case 7:frame=3;break;
						case 8:frame=2;break;
						default:break;
						}
						
						drawFrame(g, bulletImage[i], bulletX[i] + cameraX,
								bulletY[i] + cameraY,
								frame,
								bulletImage[i].getHeight(),
								bulletImage[i].getHeight());	
					}
					break;
				}
			}
		}
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Effects advance one frame per paint, so sparks and explosions last four painted frames,
	 * while ice stays until nothing is frozen.
	 */
	public void drawEffects(Graphics g) {
		for (int i = 0; i < maxEffectSlots; i++) {
			if (effectUsed[i]) {
				switch (effectKind[i]) {
				case 0:
					drawFrame(g, hitSparkImage, effectPosX[i] + cameraX,
							effectPosY[i] + cameraY, effectFrame[i], 15, 15);
					effectFrame[i]++;
					if (effectFrame[i] >= 4)
						effectUsed[i] = false;
					break;
				case 1:
				case 2:
					drawFrame(g, bombImage, effectPosX[i] + cameraX,
							effectPosY[i] + cameraY, effectFrame[i], 24, 23);
					effectFrame[i]++;
					if (effectFrame[i] >= 4)
						effectUsed[i] = false;
					break;
				case 3:
					if(!playerFrozen && !actorFrozen){
						effectUsed[i] = false;
						break;
					}
					if (iceImage == null) {
						effectUsed[i] = false;
						break;
					}
					g.drawImage(iceImage, effectPosX[i] + cameraX, (effectPosY[i] - 5) + cameraY, 20);
					break;
				
				default:
					break;
				}

			}
		}

	}

	
	/**
	 * Draws the status bar, the HP or form-time bars, the charm and life counts, hints, score and
	 * live enemy count.
	 */
	public void drawHud(Graphics g) {
		g.setFont(smallFont);
		if(possessing){
			g.drawImage(barImage,0, GameCanvas.screenHeight - barImage.getHeight(), 20);
			// The form timer bar is 77 px at the start and shrinks evenly: after 150 of 300 ticks
			// it is 150 * 77 / 300 = 38 px.
			int timeWidth =(maxPossessTicks - possessTicks)*77/maxPossessTicks;
			g.setColor(0xffff);
			g.fillRect(78,GameCanvas.screenHeight - 10,timeWidth,4);
			
			 if (gameState != 17) {
				// In a taken form the bar's missing part is painted over in dark colours: at half
				// HP, 44 of the 88 px are covered.
				int hpWidth = (player.hitPoints * 88/player.maxHitPoints);
				g.setColor(0x000000);
				g.fillRect(27+hpWidth,GameCanvas.screenHeight - 27,88-hpWidth, 2);
				g.setColor(0x33304b);
				g.fillRect(27+hpWidth, GameCanvas.screenHeight - 25, 88-hpWidth, 4);
				g.setColor(0x5a5772);
				g.fillRect(27+hpWidth, GameCanvas.screenHeight - 21, 88-hpWidth, 2);
			 }
			
		}else{
			// Non-alternate layouts lift the counts 4 px.
			int adjust=0;
		   if (!GameCanvas.altLayout)
			     adjust=-4;
		   g.drawImage(barImage,0, GameCanvas.screenHeight - barImage.getHeight(), 20);
		   drawOutlinedText(g, new StringBuffer().append(saveData[2]).append("").toString(),
				   112, GameCanvas.screenHeight-12+adjust,0,0x00FF00);
		   drawOutlinedText(g, new StringBuffer().append(saveData[3]).append("").toString(),
				   150, GameCanvas.screenHeight-12+adjust,0,0x00FF00);
		   drawOutlinedText(g, new StringBuffer().append(saveData[4]).append("").toString(),
				   72, GameCanvas.screenHeight-12+adjust,0,0x00FF00);
		   
		   if (gameState != 17) {
			   int hpWidth = (player.hitPoints * 88/player.maxHitPoints);
			   g.setColor(0xff0000);
			   // while freshly spawned the bar grows block by block
			   if(player.aliveTicks <= 11L){
				   // Two 4-pixel blocks are added per tick, so at 11 ticks there are 22 blocks, 88
				   // px, the full bar width.
				   for(int i=0;i< (player.aliveTicks *2L);i++){
					   g.fillRect(i*4+27, GameCanvas.screenHeight - 25, 4, 4);
				   }
			   }else
			       g.fillRect(27, GameCanvas.screenHeight - 25, hpWidth, 4);
		   }
		}
		
		// A new hint is picked after 60 hint ticks and shown for the first 30; after frame 500 no
		// new hint is picked.
		if (hintTick > 60 && frameCount <500) {
			hintTick = 0;
			hintLine = hintTexts[frameCount % 4];
		}
		if (hintTick < 30)
			drawOutlinedText(g, hintLine, 5, 10,
					0, 0xEEFF);
		int adjust2 = 0;
		if (!GameCanvas.altLayout)
			adjust2 = -3;

		// The shown score is kills times 100.
		drawOutlinedText(g, new StringBuffer().append(score * 100).append("")
				.toString(),
				125, GameCanvas.screenHeight - 31 + adjust2, 0,0x00FF00);
		// Task 3 hides the live enemy count.
		if (taskIndex != 3)
			drawOutlinedText(g, new StringBuffer().append(countLiveActors())
				.append("").toString(),
			  150, 5, 0, 0x00FF00);
		
        g.setFont(font);
		
	}

	/**
	 * Counts non-empty slots from 1 to actorCount, leaving out the player.
	 */
	public int countLiveActors() {
		int total = 0;
		for (int i = 1; i < actorCount + 1; i++)
			if (actors[i] != null)
				 total++;
		return total;

	}

	/**
	 * Draws the screen for the current state; the play states all share drawGameScene.
	 */
	public void paint(Graphics g) {
		g.setFont(font);
		switch (gameState) {
		case 11:
		case 15:
		case 17:
		case 18:
		case 22:
		case 24:
			drawGameScene(g);
			break;
		// The loading screen draws green lines every 2 px, the item image, and dots cycling with
		// frameCount.
		case 13:// loading
			g.setColor(0, 0xFF, 0);
			for (int i = 0; i < (GameCanvas.screenHeight / 2); i++) {
				g.drawLine(0, i * 2, GameCanvas.screenWidth, i * 2);
			}
			g.setColor(0xFFFFFF);
			drawImageAt(g,itemImage,(GameCanvas.screenWidth-itemImage.getWidth())/2,
					(GameCanvas.screenHeight-itemImage.getHeight())/2);
			int strLen=font.stringWidth(loadingTexts[frameCount % 3]);
			g.drawString(loadingTexts[frameCount % 3], (GameCanvas.screenWidth-strLen)/2,
				(GameCanvas.screenHeight-20)/2+3,20);
			break;
		case 14:
			drawGameScene(g);
			g.setColor(0);
			if (taskDialog != null) {
				g.fillRect(0, taskDialog.originY - 5, GameCanvas.screenWidth,taskDialog.getContentHeight());
				taskDialog.paint(g);
			}
			if (shopMenu != null)
				shopMenu.paint(g);
			break;
		// Tasks before 6 show task done and a next-stage line; task 6 shows the all-tasks-done
		// line.
		case 21:// level complete
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			if(taskIndex <6){
				drawOutlinedText(g, "任务完成",(GameCanvas.screenWidth - font.stringWidth("任务完成")) / 2, 20,0,0xffff00);
				drawOutlinedText(g, "准备下一关！",(GameCanvas.screenWidth - font.stringWidth("准备下一关！")) / 2, 45,0,0xffff00);
				break;
			}
			drawOutlinedText(g, "任务全部完成！",(GameCanvas.screenWidth - font.stringWidth("任务全部完成！")) / 2, 45,0,0xffff00);
			break;
		case 23:// paused
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			String[] pauseLines = wrapText("游戏暂停\n"
					+ "按右软键返回\n", GameCanvas.screenWidth);
		    for (int i = 0; i < pauseLines.length; i++) {
		    	drawOutlinedText(g, pauseLines[i], (GameCanvas.screenWidth-font.stringWidth(pauseLines[i]))/2, 
			     (GameCanvas.screenHeight-(pauseLines.length*22))/2+i*22,
			     0xffff00,0);
		     }
			break;
		case 100:// splash
			if(frameCount<30 )
				g.setColor(0xffffff);
			else
				g.setColor(0);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			if(splashImage!=null)
			    g.drawImage(splashImage,GameCanvas.screenWidth/2,
					 GameCanvas.screenHeight/2,Graphics.VCENTER | Graphics.HCENTER);
			break;
		// The stage menu draws on a green line pattern over the main menu.
		case 101:
		case 103:// main menu and stage menu
			g.setColor(255, 255, 255);
			g.drawImage(menuBackground, 0, 0, 20);
			if(mainMenu!=null)
			   drawOutlinedText(g,mainMenu.items[mainMenu.getSelectedIndex()],
					(GameCanvas.screenWidth-font.stringWidth(mainMenu.items[mainMenu.getSelectedIndex()]))/2,
					GameCanvas.screenHeight-31,0xffffff,0xff);
			drawFrame(g, arrowImage, 
					(GameCanvas.screenWidth-font.stringWidth(mainMenu.items[mainMenu.getSelectedIndex()]))/2-16-3, 
					GameCanvas.screenHeight-25,
					frameCount%2,
					16, 9);
			drawFrame(g, arrowImage, 
					(GameCanvas.screenWidth+font.stringWidth(mainMenu.items[mainMenu.getSelectedIndex()]))/2+3, 
					GameCanvas.screenHeight-25,
					2+frameCount%2,
					16, 9);
			g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
			 if(stageMenu!=null){  
				    g.setColor(0x00ff00);
					for (int k = 0; k < (GameCanvas.screenHeight / 2); k++) {
					g.drawLine(0, k * 2, GameCanvas.screenWidth, k * 2);
		         }}
			if(stageMenu!=null)
				 stageMenu.paint(g);
			break;
		case 102:
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			helpMenu.paint(g);
			break;
		case 104:
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			aboutMenu.paint(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the map, actors, bullets, special effect, front actors and effects, then the HUD and
	 * pause menu. Any exception in the scene is printed, and the HUD is still drawn.
	 */
	public void drawGameScene(Graphics g) {
		try {
			 g.setColor(0);
			 g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.paddedHeight);
			 // scrollMap refreshes the back buffer for this camera position before drawMapLayer
			 // copies it.
			 scrollMap();
			 drawMapLayer(g);
			 g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			 drawActors(g);
			 drawBullets(g);
			 
             // New strike positions are chosen every third count; the banner image rises 15 px per
             // count from y 240.
             if (specialActive) {
			 if (specialCount % 3 == 0) {
				effX = (random.nextInt() >>> 1) % GameCanvas.screenWidth;
				effY = (random.nextInt() >>> 1) % GameCanvas.paddedHeight;
				effX2Pos = (random.nextInt() >>> 1) % GameCanvas.screenWidth;
				effY2Pos = (random.nextInt() >>> 1) % GameCanvas.paddedHeight;
				effX3Pos = (random.nextInt() >>> 1) % GameCanvas.screenWidth;
				effY3Pos = (random.nextInt() >>> 1) % GameCanvas.paddedHeight;
			 }
				g.drawImage(Sprite.specialImage, (GameCanvas.screenWidth - Sprite.specialImage.getWidth()) >> 1,
						240 - specialCount * 15, 20);
				drawFrame(g, strikeImage, effX, effY, specialCount % 3, 46, 55);
				drawFrame(g, strikeImage, effX2Pos, effY2Pos, specialCount % 3, 46, 55);
				drawFrame(g, strikeImage, effX3Pos, effY3Pos, specialCount % 3, 46, 55);
				int k5;
				k5 = effY / 20 + 1;
				for (int i = 0; i < k5; i++)
					drawFrame(g, strikeImage, effX, i * 20, specialCount % 3,
							46, 20);
				k5 = effY2Pos / 20 + 1;
				for (int i = 0; i < k5; i++)
					drawFrame(g, strikeImage, effX2Pos, i * 20, specialCount % 3, 46, 20);
				k5 = effY3Pos / 20 + 1;
				for (int i = 0; i < k5; i++)
					drawFrame(g, strikeImage, effX3Pos, i * 20, specialCount % 3, 46, 20);
				// the special attack hurts every visible non-player actor
				for (int i = 0; i < (actorCount + 1); i++) {
					// Damage is dealt during painting: 15 to each on-screen actor that is not the
					// player, on every painted frame until the attack ends.
					spriteTemp = actors[i];
					if (spriteTemp != null) {
						int state = spriteTemp.state;
						if (state != 1 && spriteTemp != null && spriteTemp.spriteKind != 0
								&& onScreen(spriteTemp)) {
							damageActor(spriteTemp, 15, 1);
						}
					}
				}

				// The attack ends once specialCount passes 30.
				if (specialCount > 30)
					specialActive = false;
			}
			drawFrontActors(g);
			drawEffects(g);
		} catch (Exception e) {
			e.printStackTrace();
		}
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		drawHud(g);
		if (dialogMenu != null) {
			dialogMenu.paint(g);
		}
	}

	/**
	 * Returns the ring position of a direction code for frame lookup, or 0 for an unknown code.
	 */
	public int directionIndex(int d) {
		for (int i = 0; i < dirCodes.length; ++i) {
			if (d == dirCodes[i])
				return i;
		}
		return 0;
	}

	/**
	 * Moves the player for one frame in movement code type (1 up, 2 right, 3 down, 4 left, as
	 * updateHeldKeys sends). Map links are checked first.
	 */
	public void movePlayer(int type) {
		player.setAction(type);
		byte tid = Sprite.mapDirection(type);
		player.lastDirection = tid;
		// The link cell is the tile under the centre of the bounds: centre (40, 70) on a 20-wide
		// map is tile 4 * 20 + 2 = 82.
		cellIndex = ((player.posY + player.boundsY + (player.boundsHeight >> 1)) >> 4) * mapWidth
				+ ((player.posX + player.boundsX + (player.boundsWidth >> 1)) >> 4);
		// stepping on a map link loads the linked script
		int idx = findMapIndex(cellIndex);
		// Links only fire after the running script has finished (loopMode 5) and when the player
		// enters a new cell. Outside task 3 all enemies must be dead first.
		if (idx != -1 && lastPlayerCell != cellIndex && loopMode == 5) {
			if (taskIndex == 3) {
				loadScript(levelPack,new StringBuffer().append("/").append(
						mapNames[idx]).toString());
				loopMode =3;
			} else if (countLiveActors() == 0) {
				loadScript(levelPack,new StringBuffer().append("/").append(
						mapNames[idx]).toString());
				loopMode =3;
			} else
				showMessage("消灭所有怪物才能离开此地！", 0, false);
		}
		lastPlayerCell = cellIndex;
		// Codes up to 4 move one step if the path is free; higher codes try each action in
		// player.frameRange in turn.
		if (type <= 4) {
			player.speedLevel = type;
			if (checkCollision(player))
				stepPlayerCamera(type);
		} else {
			player.speedLevel = type;
			for (int i = 0; i < player.frameRange.length; i++) {
				player.setAction(player.frameRange[i]);
				if (checkCollision(player))
					stepPlayerCamera(player.frameRange[i]);
			}
			player.setDirection(player.speedLevel);
		}
	}

	/**
	 * Returns whether unit may move one moveSpeed step in its facing. Nine points of the moved
	 * bounds box are tested against tiles and nearby actors; contacts also deal touch damage or
	 * start a taken form.
	 */
	public boolean checkCollision(Sprite unit) {
		// Layer-1 actors ignore collision completely.
		if (unit.layer == 1)
			return true;
		tileIndex = -1;
		blocked = false;
		touchedPlayer = false;
		cellIndex = 0;
		int l = unit.posX + unit.boundsX;
		int b = unit.posY + unit.boundsY;
		int px = unit.posX;
		int py = unit.posY;
		// Probes the position one step ahead: 1 down, 2 left, 3 up, 4 right, and 5 to 8 the
		// diagonals.
		switch (unit.direction) {
		case 1:
			b += unit.moveSpeed;
			py += unit.moveSpeed;
			break;
		case 2:
			l -= unit.moveSpeed;
			px -= unit.moveSpeed;
			break;
		case 3:
			b -= unit.moveSpeed;
			py -= unit.moveSpeed;
			break;
		case 4:
			l += unit.moveSpeed;
			px += unit.moveSpeed;
			break;
		case 5:
			b -= unit.moveSpeed;
			py -= unit.moveSpeed;
			l -= unit.moveSpeed;
			px -= unit.moveSpeed;
			break;
		case 6:
			b -= unit.moveSpeed;
			py -= unit.moveSpeed;
			l += unit.moveSpeed;
			px += unit.moveSpeed;
			break;
		case 7:
			l -= unit.moveSpeed;
			px -= unit.moveSpeed;
			b += unit.moveSpeed;
			py += unit.moveSpeed;
			break;
		case 8:
			l += unit.moveSpeed;
			px += unit.moveSpeed;
			b += unit.moveSpeed;
			py += unit.moveSpeed;
			break;
		default:
			break;
		}
		// A move that would leave the map's pixel area returns false without setting blocked.
		if (px >= 0 && py >= 0
				&& (px + unit.frameWidth) < (mapWidth << 4)
				&& (py + unit.frameHeight) < (mapHeight << 4)) 
		{
			// Probes the centre of each edge, the four corners and the middle of the bounds; any
			// blocked tile stops the move and sets blocked.
			cellIndex = tileIndexAt(l + (unit.boundsWidth >> 1), b);
			tileIndex = cellIndex;
			if (!isPassable(cellIndex)) {
				blocked = true;
				return false;
			}
			cellIndex = tileIndexAt(l + (unit.boundsWidth >> 1), b
					+ unit.boundsHeight);
			tileIndex = cellIndex;
			if (!isPassable(cellIndex)) {
				blocked = true;
				return false;
			}
			cellIndex = tileIndexAt(l, b + (unit.boundsHeight >> 1));
			tileIndex = cellIndex;
			if (!isPassable(cellIndex)) {
				blocked = true;
				return false;
			}
			cellIndex = tileIndexAt(l + unit.boundsWidth,
					b + (unit.boundsHeight >> 1));
			tileIndex = cellIndex;
			if (!isPassable(cellIndex)) {
				blocked = true;
				return false;
			}
			cellIndex = tileIndexAt(l, b);
			tileIndex = cellIndex;
			if (!isPassable(cellIndex)) {
				blocked = true;
				return false;
			}
			cellIndex = tileIndexAt(l + unit.boundsWidth, b);
			tileIndex = cellIndex;
			if (!isPassable(cellIndex)) {
				blocked = true;
				return false;
			}
			cellIndex = tileIndexAt(l + unit.boundsWidth, b + unit.boundsHeight);
			tileIndex = cellIndex;
			if (!isPassable(cellIndex)) {
				blocked = true;
				return false;
			}
			cellIndex = tileIndexAt(l, b + unit.boundsHeight);
			tileIndex = cellIndex;
			if (!isPassable(cellIndex)) {
				blocked = true;
				return false;
			}
			cellIndex = tileIndexAt(l + (unit.boundsWidth >> 1),
					b + (unit.boundsHeight >> 1));
			tileIndex = cellIndex;
			if (!isPassable(cellIndex)) {
				blocked = true;
				return false;
			}

			boolean collisionFree = true;
			try {
				for (int i = 0; i < (actorCount + 1); i++) 
				{
					nearActor = actors[i];
					if (nearActor != null && nearActor.layer != 1) {
						int tilesApartX = Math.abs(nearActor.posX - unit.posX) >> 4;
						int tilesApartY = Math.abs(nearActor.posY - unit.posY) >> 4;
						if (nearActor.spriteId != unit.spriteId && tilesApartX < 5
								&& tilesApartY < 4) {
							if (nearActor.hitTest(l, b)) {
								collisionFree = false;
							} else if (nearActor.hitTest(l + unit.boundsWidth, b)) {
								collisionFree = false;
							} else if (nearActor.hitTest(l, b
									+ unit.boundsHeight)) {
								collisionFree = false;
							} else if (nearActor.hitTest(l + unit.boundsWidth, b
								+ unit.boundsHeight)) {
								collisionFree = false;
							} else if (nearActor.hitTest(l
									+ (unit.boundsWidth >> 1), b
									+ (unit.boundsHeight >> 1))) {
								collisionFree = false;
							} else if (nearActor.hitTest(l
									+ (unit.boundsWidth >> 1), b)) {
								collisionFree = false;
							} else if (nearActor.hitTest(l
									+ (unit.boundsWidth >> 1), b
									+ unit.boundsHeight)) {
								collisionFree = false;
							} else if (nearActor.hitTest(l, b
									+ (unit.boundsHeight >> 1))) {
								collisionFree = false;
							} else if (nearActor.hitTest(l + unit.boundsWidth,
									b + (unit.boundsHeight >> 1))) {
								collisionFree = false;
							}
							// Kind 2 is wide, so four quarter points on its top and bottom edges
							// are tested too.
							if (unit.spriteKind == 2) {
								if (nearActor.hitTest(l
										+ (unit.boundsWidth >> 2), b)) {
									collisionFree = false;
								} else if (nearActor.hitTest(l + 3
										* (unit.boundsWidth >> 2), b)) {
									collisionFree = false;
								} else if (nearActor.hitTest(l
										+ (unit.boundsWidth >> 2), b
										+ unit.boundsHeight)) {
									collisionFree = false;
								} else if (nearActor.hitTest(l + 3
										* (unit.boundsWidth >> 2), b
									+ unit.boundsHeight)) {
									collisionFree = false;
								}
							}

							if(!collisionFree){
								// an actor running into the player
								if(unit.state!=1 && i==0 && unit.hitPoints>0){
									// When a live enemy with the touch-hurt flag walks into the
									// player, it takes the player's touch damage and the player
									// takes its own.
									touchedPlayer=true;
									if(unit.touchHurt ==1){
									  damageActor(unit,player.touchDamage,1);
									  if((unit.touchDamage) != 0){
										damagePlayer(unit.touchDamage);
									  }
									}
								}
								
								// the player running into an actor
								if(unit.state==1)
								{
									// When the player walks into a touch-hurt actor, both take
									// damage. Otherwise an armed form that is not yet taken takes
									// over any actor with at most 1000 max HP.
									targetActor= actors[i];
									if (targetActor != null) {
									if(targetActor.touchHurt == 1){
										damageActor(targetActor,player.touchDamage,1);
										 if((targetActor.touchDamage) != 0){
											 damagePlayer(targetActor.touchDamage);
										 }
									 }else if (ghostForm && !possessing && targetActor.maxHitPoints <=1000) {
										 // transform into the touched creature
										 possessing = true;
										 // The creature's sheet, size, kind and weapon are copied
										 // and its slot emptied; the flash state 24 starts, and
										 // the move is allowed.
										 barImage = commonPack.getImage("/bar1.png");
										 possessedSheet = targetActor.imagePath;
										 possessedFrameWidth = targetActor.frameWidth;
										 possessedFrameHeight = targetActor.frameHeight;
										 possessedKind = targetActor.spriteKind;
										 possessedWeapon = targetActor.weaponKind;
										 actors[targetActor.spriteId] = null;
										 flashIndex = 0;
										 returnState= gameState;
										 gameState = 24;
										 return true;
									}
									}
								}
								// Two walking enemies may pass through each other; every other
								// contact blocks the move.
								if(unit.state != 1 && unit.walks == 1 && nearActor.state != 1 && nearActor.walks == 1)
								   return true;
								return false;
							}
						}
					}
				}
				return true;
			} catch (Exception ex) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Appends the on or off word to item 1 of whichever of the pause and main menus exist.
	 */
	public void updateDialogLabels() {
		String onOff = onOffTexts[0];

		if (saveData[0] == 0)
			onOff = onOffTexts[1];

		if (dialogMenu != null)
			dialogMenu.items[1] = new StringBuffer().append(pauseMenuItems[1])
					.append(onOff).toString();
		if (mainMenu != null)
			mainMenu.items[1] = new StringBuffer().append(mainMenuItems[1])
					.append(onOff).toString();
	}
	
	/**
	 * Turns the unit to code direction + 1 or direction + 3, wrapped into 1 to 4. From 4 that
	 * gives 1 or 3, and from 1 it gives 2 or 4. With chanceX 1 the modulo test always passes, so
	 * the choice is a coin flip.
	 */
	public void randomizeDirection(Sprite unit, int chanceX) {
		int turn = 0;
		if (random.nextInt() % chanceX == 0){
			turn = Math.abs(random.nextInt() & 1);
		}
		int dir = (unit.direction + 2 * turn + 1);
		if (dir > 4)
			dir = ((dir - 1) & 0x3) +1;
		unit.setDirection(dir);
	}

	/**
	 * Moves a walking, unfrozen unit one step in its facing and advances its walk frame.
	 */
	public void stepActor(Sprite unit) {
		if(unit.walks == 1 &&
			!unit.frozen){
			switch(unit.direction){
				case 1:    unit.posY += unit.moveSpeed;
					      break;
				case 2:   unit.posX -= unit.moveSpeed;
					     break;
				case 3:  unit.posY -= unit.moveSpeed;
					    break;  
				case 4: unit.posX += unit.moveSpeed;
					   break;      
				// Diagonals move moveSpeed - 1 per axis, so speed 3 moves 2 and 2; kind 2 moves
				// moveSpeed + 2 per axis instead.
				case 5:
					if(unit.spriteKind ==2){
				    	unit.posX -= unit.moveSpeed + 2;
				    	unit.posY -= unit.moveSpeed + 2;
				    	break;
				    }
					unit.posX -= unit.moveSpeed - 1;
					unit.posY -= unit.moveSpeed - 1;
					break;
				case 6:
					if(unit.spriteKind ==2){
				    	unit.posX += unit.moveSpeed + 2;
				    	unit.posY -= unit.moveSpeed + 2;
				    	break;
				    }
					unit.posX += unit.moveSpeed - 1;
					unit.posY -= unit.moveSpeed - 1;
					break;
				case 7:
					if(unit.spriteKind ==2){
				    	unit.posX -= unit.moveSpeed + 2;
				    	unit.posY += unit.moveSpeed + 2;
				    	break;
				    }
					unit.posX -= unit.moveSpeed - 1;
					unit.posY += unit.moveSpeed - 1;
					break;
				case 8:
					if(unit.spriteKind ==2){
				    	unit.posX += unit.moveSpeed + 2;
				    	unit.posY += unit.moveSpeed + 2;
				    	break;
				    }
					unit.posX += unit.moveSpeed - 1;
					unit.posY += unit.moveSpeed - 1;
					break;
				default:
					break;
			} 
			// The walk frame wraps at framesPerRow.
			unit.frameOffset++;
			if (unit.frameOffset >= unit.framesPerRow)
				unit.frameOffset = 0;
		}
	}
	
	// each tile has two codes; the first must be positive and the second not negative
	public boolean isPassable(int tile) {
	    // A tile's codes sit at offset 4 + 2 * tile; tile 62 reads bytes 128 and 129. The first
	    // must be above 0 and the second not below 0.
	    if (mapData[tile * 2 + 4] <= 0)
			     return false;
		    if (mapData[tile * 2 + 5] < 0)
			    return false;
		

		return true;
	}

	/**
	 * Converts a pixel position to a row-major tile index.
	 */
	public int tileIndexAt(int x, int y) {
		return (y >> 4) * mapWidth + (x >> 4);
	}

	/**
	 * True when the unit's frame overlaps the view rectangle of screenWidth by paddedHeight at the
	 * camera.
	 */
	public boolean onScreen(Sprite unit) {
		if (unit.posX + unit.frameWidth > -cameraX
				&& unit.posY + unit.frameHeight > -cameraY
				&& unit.posX < (-cameraX + GameCanvas.screenWidth)
				&& unit.posY < (-cameraY + GameCanvas.paddedHeight))
			return true;
		return false;
	}

	public boolean playerPastCenter(int dir) {
		// Returns whether the player's centre on screen has reached the middle in movement
		// direction dir (2 right, 4 left, 3 down, 1 up). Only then may the camera scroll instead
		// of the player moving on screen.
		int cx = player.screenX + (player.frameWidth >> 1);
		int cy = player.screenY + (player.frameHeight >> 1);
		int mx = GameCanvas.screenWidth >> 1;
		int my = GameCanvas.paddedHeight >> 1;

		if (dir == 2) {
			if (cx < mx)
				return false;
			else
				return true;
		} else if (dir == 4) {
			if (cx > mx)
				return false;
			else
				return true;
		} else if (dir == 3) {
			if (cy < my)
				return false;
			else
				return true;
		} else if (dir == 1) {
			if (cy > my)
				return false;
			else
				return true;
		}

		return true;
	}

	public boolean scrollCamera(int dir, int amt) {
		// Vertical moves are halved when speedLevel is above 4; horizontal moves are not.
		int adjusted = amt;
		if (player.speedLevel > 4)
			adjusted = amt / 2;
		switch (dir) {
		case 1:
			if (cameraY < 0) {
				cameraY += adjusted;
				return true;
			}
			return false;

		case 2:
			// Scrolls right while cameraX stays above screenWidth - mapWidth * 16; the amt terms
			// cancel. A 176 px screen on a 30-tile map stops at -304.
			if (cameraX - amt > (GameCanvas.screenWidth - (mapWidth << 4)) - amt) {
				cameraX -= amt;
				return true;
			}
			return false;

		case 3:
			// Scrolls down while cameraY stays above 192 - mapHeight * 16; a 20-tile-high map
			// stops at -128.
			if (cameraY - adjusted > (192 - (mapHeight << 4)) - adjusted) {
				cameraY -= adjusted;
				return true;
			}
			return false;

		case 4:
			if (cameraX < 0) {
				cameraX += amt;
				return true;
			}
			return false;
		default:
			return true;
		}
	}

	// scrolls the camera when possible, otherwise moves the player on screen
	private void stepPlayerCamera(int dir) {
		// If the camera scrolls, player.step moves the player in the world; otherwise moveByStep
		// moves it within the screen rectangle.
		if (playerPastCenter(dir) && scrollCamera(dir, player.moveSpeed)) {
			player.step(dir);
		} else {
			player.moveByStep(dir, 0, 0, GameCanvas.screenWidth,
					GameCanvas.paddedHeight);
		}
	}

	/**
	 * Moves the player from the top-left to tile (tileCols, tileRows) in whole-tile steps, so the
	 * camera follows: 3 columns with 16-pixel tiles means three steps right. The script is held
	 * meanwhile and moveSpeed is restored afterwards.
	 */
	public void placePlayer(int tileCols, int tileRows) {
		loopMode = 4;
		cameraY = 0;
		cameraX = 0;
		player.reset();
		player.speedLevel = 1;
		int temp = player.moveSpeed;
		player.moveSpeed = tileWidth;
		for (int i = 0; i < (tileCols << 4); i += player.moveSpeed)
			stepPlayerCamera(2);
		player.moveSpeed = tileHeight;
		for (int i = 0; i < (tileRows << 4); i += player.moveSpeed)
			stepPlayerCamera(3);
		player.moveSpeed = temp;
		loopMode = 3;

	}

	/**
	 * Shows up to five wrapped rows in a message, optionally with two blank lines on top and
	 * scrolling. It remembers the current state in returnState, enters state 14 and holds the
	 * script until closeMessage.
	 */
	public void showMessage(String text, int autoCloseDelay, boolean padTop) {
		this.autoCloseDelay = autoCloseDelay;
		if (padTop)
			text = new StringBuffer().append("\n\n").append(text).toString();
		dialogLines = wrapText(text, GameCanvas.screenWidth - 40);
		int rows = dialogLines.length;
		if (rows > 5)
			rows = 5;
		taskDialog = new ListMenu(null, dialogLines, 0, 34, rows, 1,
				GameCanvas.screenWidth - 26);
		taskDialog.highlightOn = false;
		taskDialog.iconMode = false;
		taskDialog.scrollable = padTop;
		taskDialog.layoutMode = 1;
		taskDialog.setVisible(true);
		taskDialog.centerVertically();
		returnState = gameState;
		gameState = 14;
		loopMode = 4;
	}

	/**
	 * Type 0 only saves and shows the save form. Other types save, reset the script variables RZ
	 * and HT, free level data and level music, and go back to the main menu.
	 */
	public void resetGame(int type) {
		saveRecord();
		if (type == 0) {
			scoreBoard.showSaveForm();
			return;
		}
		endTransform();
		setScriptVar("RZ", 0);
		setScriptVar("HT", 0);
		frameCount = 0;
		currentLine = " ";
		levelFile = null;
		tileImage = null;
		chainFlag = null;
		mapNames = null;
		resetImageCache();
		mapData = null;
		dialogMenu = null;
		System.gc();
		scriptLines.reset();
		if (gameMusic!=null) {
			gameMusic.release();
			gameMusic = null;
		}
		openMainMenu();

	}
	
	 /**
	  * Creates actor spriteType in the next slot at tile (tx, ty), facing dirCode. It returns null
	  * when the table is full, and gives kinds 11 and 2 their formation or patrol setup.
	  */
	 public Sprite spawnActor(int spriteType, int dirCode, int tx, int ty) {
		if (actorCount >= (maxActors - 1))
			return null;
		++actorCount;
		System.out.println(new StringBuffer().append("npcMax = ").append(actorCount).toString());
		loopMode = 4;
		Sprite actor = new Sprite(spriteType, actorCount);
		actor.setDirection(dirCode);
		actor.posX = tx << 4;
		actor.posY = ty << 4;
		if (actor.spriteKind == 11) {
			// Seven formation points around a kind 11 actor: three columns 60 px apart, rows 0, 60
			// and 120 px down, each with a heading 0, 1 or 2.
			monsterX[6] = monsterX[3] = monsterX[0] = actor.posX;
			monsterX[1] = monsterX[2] = actor.posX - 60;
			monsterX[4] = monsterX[5] = actor.posX + 60;
			monsterY[5] = monsterY[1] = monsterY[0] = actor.posY; 
			monsterY[4] = monsterY[3] = monsterY[2] = actor.posY + 60;
			monsterY[6] = actor.posY + 120;
			monsterDir[4] = monsterDir[2] = monsterDir[0] = 0;
			monsterDir[5] = monsterDir[3] = monsterDir[1] = 1;
			monsterDir[6] = 2;
		} else if (actor.spriteKind == 2) 
		{
			lockX[0] = actor.posX;
			lockX[1] = actor.posX + 120;
		}
		actors[actorCount] = actor;
		loopMode = 3;
		return actor;
	}
	 
	 /**
	  * Places numActors actors of one type on random free tiles, each facing a random code from 1
	  * to 4. Errors stop placing silently.
	  */
	 public void spawnRandomActors(int spriteType, int numActors) {
			try {
				int y = 0;
				int x = 0;
				boolean found = false;
				for (int i = 0; i < numActors; ++i) {
					// pick a random free spot with walkable tiles around it
					while (!found) {
						// x falls in 0..mapWidth-2 and y in 1..mapHeight-3. The tile, its left and
						// right neighbours and the tile below must be passable, and no actor may
						// be on it.
						x = Math.abs(random.nextInt() % (mapWidth - 1));
						y = Math.abs(random.nextInt() % (mapHeight - 3)) + 1;
						if (x <= (mapWidth - 1) && y <= (mapHeight - 1)
								&& isPassable(y * mapWidth + x - 1)
								&& isPassable(y * mapWidth + x)
								&& isPassable(y * mapWidth + x + 1)
								&& isPassable((y + 1) * mapWidth + x)
								&& !isTileOccupied(x, y))
							found = true;
					}
					spawnActor(spriteType,
							Math.abs(random.nextInt() % 4) + 1, x, y);
					found = false;
				}
			} catch (Exception ex) {
			}
		}
		
	 /**
	  * A tile counts as occupied if any of five points of an actor's frame (four corners and the
	  * centre) falls in it.
	  */
	 private boolean isTileOccupied(int x, int y) {
			for (int i = 0; i < (actorCount + 1); ++i) {
				tempActor = null;
				tempActor = actors[i];
				if (tempActor != null) {
					if (tempActor.posX / tileWidth == x
							&& tempActor.posY / tileHeight == y)
						return true;
					if ((tempActor.posX + tempActor.frameWidth)
							/ tileWidth == x
							&& tempActor.posY / tileHeight == y)
						return true;
					if ((tempActor.posX + tempActor.frameWidth / 2)
							/ tileWidth == x
							&& (tempActor.posY + tempActor.frameHeight / 2)
									/ tileHeight == y)
						return true;
					if (tempActor.posX / tileWidth == x
							&& (tempActor.posY + tempActor.frameHeight)
									/ tileHeight == y)
						return true;
					if ((tempActor.posX + tempActor.frameWidth)
							/ tileWidth == x
							&& (tempActor.posY + tempActor.frameHeight)
									/ tileHeight == y)
						return true;
				}
			}
			return false;
		}

		/**
		 * Empties a slot by id; actorCount is unchanged.
		 */
		public void removeActor(int id) {
			actors[id] = null;
		}

		/**
		 * Shows the loading screen, blocks input and stops level music until resumeGame.
		 */
		public void beginLoading(String description) {  
			if (gameMusic != null)
				gameMusic.stopAndRewind();
			loadingText = description;
			frameCount = 0;
			gameState = 13;
			inTransition = true;
			canInput = false;
			finished = false;
			requestRepaint();
		}

		/**
		 * Returns to play and restarts level music; when scoreBoard.rollReward() is positive, the
		 * reward text is shown as a message.
		 */
		public void resumeGame() { 
			gameState = 11;
			canInput = true;
			inTransition = false;
			gameMusic.play();
			if (scoreBoard.rollReward() > 0)
				showMessage(statusMessage, 0, false);
		}
		
	/**
	 * Creates fresh script storage and runs var.s to the end at once, one line per loop pass, so
	 * its variables exist before the level script runs.
	 */
	public void initGame() {
		scriptVars = new FixedVector(maxItems);
		scriptLines = new FixedVector(maxItems);
		loadScript(commonPack, "/var.s");
		loopMode = 3;
		while (loopMode != 5)
			stepScript();
	}

	/**
	 * Loads a script file from the given pak (falling back to the common pak)
	 * and stores its trimmed, non-empty lines.
	 */
	private boolean loadScript(ResourceArchive pak, String fileName) {
		if (fileName == null)
			return false;
		fileName = fileName.trim();
		// A file missing from the given pack is read from commonPack.
		if (pak.indexOf(fileName) < 0)
			pak = commonPack;
		loopMode = 4;
		currentScript = fileName;
		// Lines end at carriage returns; a trailing one ends the last line, and the trim removes
		// the line feeds.
		String script = new StringBuffer().append(pak.getString(fileName)).append('\r').toString();
		int lineStart = 0;
		scriptIndex = 0;
		scriptLines.reset();
		for (int i = 0; i < script.length(); ++i) {
			if (script.charAt(i) == '\r') {
				String line = new String(script.substring(lineStart, i).trim());
				lineStart = i;
				if (line.trim().length() > 0)
					scriptLines.add(line);
			}
		}
		System.gc();
		loopMode = 3;
		return true;
	}

	/**
	 * Switches execution to another script file of the current level.
	 */
	private void jumpToLabel(String label) {
		returnLevel = pendingLevel;
		loopMode = 5;
		loadScript(levelPack, label);
		scriptIndex = -1;
	}

	/** Sets a script variable and mirrors RZ, HT and ms into fields. */
	private void setScriptVar(String name, int value) {
		((GameVar) scriptVars.getBySlot(findVarIndex(name))).value = value;
		if (name.compareTo("RZ") == 0)
			rzValue = value;
		if (name.compareTo("HT") == 0)
			hpLevel = value;
		// Setting ms also raises the unlocked stage count to the task number, which then shows in
		// the stage menu.
		if (name.compareTo("ms") == 0) {
			taskIndex = value;
			if(taskIndex>saveData[1])
				saveData[1] = (byte)taskIndex;
		}
	}

	/**
	 * Parse then run an individual script line.
	 */
	public final boolean runScriptLine(String line) {
		// Lines ending in a colon are labels and do nothing.
		if (line.charAt(line.length() - 1) == ':')
			return true;
		System.out.println(line);
		GameVar var = new GameVar();
		// The first character picks the command and the rest is a comma-separated argument list
		// read by argText and argInt.
		switch (line.charAt(0)) {

		case '0':
			int nCol = argInt(line, 1);
			int nRow = argInt(line, 2);
			placePlayer(nCol, nRow);
			break;

		case '1':
			frameCount = 0;
			player.hitPoints = player.maxHitPoints;
			gameState = 21;
			loopMode = 4;
			setScriptVar("RZ", 0);
			setScriptVar("HT", 0);
			break;

		case '2':
			scoreBoard.showRankForm(0,
					new StringBuffer().append("排行,我的得分:")
							.append(score * 100).toString());
			break;

		case '3':
			loadMap(argText(line, 1), argText(line, 2));
			break;

		case '4':
			int closeDelay = argInt(line, 2);
			if (closeDelay < 0)
				closeDelay = 1000;
			showMessage(argText(line, 1), closeDelay, argIsTrue(line, 3));
			break;

		case '6':
			jumpToLabel(argText(line, 1));
			break;

		case '7':
			String newTag = argText(line, 1);
			int initialValue = argInt(line, 2);
			var.label = newTag;
			var.value = initialValue;
			scriptVars.add(var);
			break;

		case '8':
			// Assignment such as 8hp=hp+5: the target comes before the equals sign, and the first
			// operator found in + - * / % order splits the right side. With hp 10 this stores 15.
			// A plain right side is copied from a variable or parsed as a number.
			String[] sym = { "+", "-", "*", "/", "%" };
			String expr = line.substring(1, line.length());
			GameVar back = (GameVar) scriptVars.getBySlot(findVarIndex(fieldOf(expr, 1, "=").trim()));
			int sign = expr.indexOf('=');
			int opIndex = 0;
			int symIndex = -1;
			for (int i = 0; i < sym.length; i++) {
				opIndex = expr.indexOf(sym[i]);
				if (opIndex >= 0) {
					symIndex = i;
					break;
				}
			}

			if (symIndex >= 0) {
				String aStr = expr.substring(sign + 1, opIndex).trim();
				String bStr = expr.substring(opIndex + 1, expr.length())
						.trim();
				// varValue returns 0 for unknown names, so a zero result is retried as a number
				// literal; a variable holding 0 gives the same result.
				int aNum = varValue(aStr);
				if (aNum == 0)
					aNum = parseIntSafe(aStr);
				int bNum = varValue(bStr);
				if (bNum == 0)
					bNum = parseIntSafe(bStr);
				int result = 0;
				switch (symIndex) {
				case 0:
					result = aNum + bNum;
					break;
				case 1:
					result = aNum - bNum;
					break;
				case 2:
					result = aNum * bNum;
					break;
				case 3:
					if (bNum != 0)
						result = aNum / bNum;
					else
						System.out.println("cmd error!");
					break;
				case 4:
					result = aNum % bNum;
					break;
				default:
					break;
				}
				setScriptVar(back.label, result);
				break;

			}
			String result = expr.substring(sign + 1,
					expr.length()).trim();
			if (findVarIndex(result) >= 0) {
				setScriptVar(back.label, varValue(result));
				break;
			}
			setScriptVar(back.label, parseIntSafe(result));
			break;

		// On a failed test the loop leaves scriptIndex on the line a, and stepScript's increment
		// moves past it; with no such line the rest of the script is skipped.
		case '9':
			// when the condition fails, skip ahead to the line "a"
			if (!evaluateCondition(argText(line, 1)))
				for (int i = scriptIndex; i < scriptLines.getSize()
						&& ((String) scriptLines.getBySlot(i)).compareTo("a") != 0; i++)
					scriptIndex++;
			break;

		// Ends the script at once: scriptIndex moves past the end and loopMode 5 stops stepping.
		case ';':
			loopMode = 5;
			scriptIndex = scriptLines.getSize();
			break;

		// Spawn command, for example <3,left,5,7 spawns type 3 facing code 2 at tile (5, 7).
		case '<':
			spawnActor(argInt(line, 1),
					dirFromName(argText(line, 2).toLowerCase()),
					argInt(line, 3), argInt(line, 4));
			break;

		case '=':
			startPan(argInt(line, 1), argInt(line, 2), argInt(line, 3));
			break;

		case '>':
			player.setDirection(dirFromName(argText(line, 1).toLowerCase()));
			break;

		case '@':
			removeActor(argInt(line, 1));
			break;

		case 'H':
			beginLoading(argText(line, 1));
			break;

		case 'I':
			resumeGame();
			break;

		case 'M':
			enterLevel(argText(line, 1));
			break;

		case 'P':
			handleKey(argInt(line, 1));
			break;

		case 'Q':
			releaseKey(argInt(line, 1));
			break;

		case 'R':
			frameCount = 0;
			timeLimit = argInt(line, 1);
			timerStart = System.currentTimeMillis();
			gameState = 22;
			loopMode = 4;
			break;

		case 'd':
			spawnRandomActors(argInt(line, 1), argInt(line, 2));
			break;

		case 'g':
			setExitPoint(argInt(line, 1), argInt(line, 2));
			break;

		case 'h':
			enableTile(argInt(line, 1), argInt(line, 2));
			break;

		case 'i':
			panToTile(argInt(line, 1), argInt(line, 2), argInt(line, 3));
			break;

		case 'j':
			panBack();
			break;

		default:
			break;
		}

		return true;
	}

	/** Makes a tile passable by clearing the negative flag on its codes. */
	public void enableTile(int x, int y) {
		// Only negative codes are flipped, so a tile whose first code is 0 stays blocked.
		int tile = x + y * mapWidth;
		for (int i = 0; i < codesPerTile; i++) {
			if (mapData[tile * 2 + i + 4] < 0)
				mapData[tile * 2 + i + 4] *= -1;
		}
	}

	/**
	 * Pans the camera so that the given tile becomes the top-left tile.
	 */
	public void panToTile(int tx, int ty, int p) {
		this.panFromTileX = -cameraX >> 4;
		this.panFromTileY = -cameraY >> 4;
		// The offset is in pixels from the current top-left tile: going from tile column 2 to 5
		// gives 80 - 32 = 48, which moves cameraX by -48.
		int x = (tx << 4) - (this.panFromTileX << 4);
		int y = (ty << 4) - (this.panFromTileY << 4);
		startPan(x, y, p);
	}

	/** Pans the camera back to the last remembered top-left tile. */
	public void panBack() {
		panToTile(this.panFromTileX, this.panFromTileY, panStep);
	}

	/**
	 * Starts a camera pan by the given offsets, moving by the given step per
	 * frame.
	 */
	public void startPan(int panX, int panY, int step) {
		// The pan ends only when both offsets reach exactly zero, so each offset needs to be a
		// multiple of step; 48 with step 4 takes 12 frames.
		this.panX = panX;
		this.panY = panY;
		this.panStep = step;
		gameState = 15;
		beginTransition(50);
		loopMode = 4;
	}

	/**
	 * Begins a camera transition (50 = pan) and blocks key input while it runs.
	 */
	public void beginTransition(int kind) {
		requestRepaint();
		cameraLoop = kind;
		cameraActive = true;
		switch (kind) {
		case 50:
			inTransition = true;
			break;
		default:
			break;
		}
	}

	/** Advances the running camera pan by one step. */
	public void updateTransition() {
		cameraTick++;
		switch (cameraLoop) {
		case 50:
			if (panX > 0) {
				panX -= panStep;
				cameraX -= panStep;
			}
			if (panX < 0) {
				panX += panStep;
				cameraX += panStep;
			}
			if (panY > 0) {
				panY -= panStep;
				cameraY -= panStep;
			}
			if (panY < 0) {
				panY += panStep;
				cameraY += panStep;
			}

			// The pan ends in play state 11 with the script running again.
			if (panX == 0 && panY == 0) {
				endTransition(50);
			}
			break;
		default:
			break;
		}
		requestRepaint();
	}

	/** Ends the camera transition and hands control back to gameplay. */
	public void endTransition(int kind) {
		cameraActive = false;
		cameraLoop = -1;
		switch (kind) {
		case 50:
			inTransition = false;
			gameState = 11;
			loopMode = 3;
			break;
		default:
			break;
		}
	}

	/** Maps a direction name to the numeric direction used internally. */
	public int dirFromName(String name) {
		// Only the first letter counts: l gives 2, r 4, u 3, and anything else 1.
		char c = name.charAt(0);
		if (c == 'l')
			return 2;
		if (c == 'r')
			return 4;
		if (c == 'u')
			return 3;
		return 1;
	}

	/**
	 * Evaluates a comparison between a variable and a number. Supports
	 * {@code <}, {@code =}, {@code >} and {@code !}.
	 */
	public final boolean evaluateCondition(String line) {
		String[] syms = { "<", "=", ">", "!" };
		int symIndex = 0;
		int bc = 0;
		// The first symbol found in < = > ! order is used, so hp>3 compares with >, and a line
		// with no symbol is false.
		for (int i = 0; i < syms.length; i++) {
			bc = line.indexOf(syms[i]);
			if (bc >= 0) {
				symIndex = i;
				break;
			}
		}

		if (bc < 0)
			return false;
		int varIndex = varValue(line.substring(0, bc));
		int value = parseIntSafe(line.substring(bc + 1,
				line.length()));
		switch (symIndex) {
		case 0:// <
			return varIndex < value;
		case 1:// =
			return varIndex == value;
		case 2:// >
			return varIndex > value;
		case 3:// !
			return varIndex != value;
		default:
			return true;
		}

	}

	/** Finds the index of a variable in the script variable collection. */
	public final int findVarIndex(String str) {
		for (int i = 0; i < scriptVars.getSize(); i++) {
			// Names match case-insensitively; unknown names give -1.
			if (((GameVar) scriptVars.getBySlot(i)).label.toLowerCase().compareTo(str.toLowerCase()) == 0)
				return i;
		}
		return -1;
	}

	/** Gets the value of a script variable by name, or 0 if unknown. */
	public final int varValue(String var) {
		for (int i = 0; i < scriptVars.getSize(); i++) {
			GameVar def = (GameVar) scriptVars.getBySlot(i);
			if (def.label.toLowerCase().compareTo(var.toLowerCase()) == 0)
				return def.value;
		}

		// 0 here is indistinguishable from a variable that holds 0.
		return 0;
	}

	/** Extracts the nth argument string from the command line. */
	public final String argText(String line, int nth) {
		try {
			// Drops the command letter and appends a comma before splitting, so <3,left,5,7 gives
			// left for nth 2. A missing field comes back as null.
			String p = new String(line.substring(1, line.length())
					.trim());
			return fieldOf(new StringBuffer().append(p).append(",").toString(), nth, ",").trim();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Checks whether the nth argument is the literal "true", case-insensitive.
	 */
	public final boolean argIsTrue(String line, int nth) {
		try {
			if (argText(line, nth).toLowerCase().compareTo("true") != 0)
				return false;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads the nth argument as an integer; a variable name yields the
	 * variable's value.
	 */
	public final int argInt(String line, int nth) {
		try {
			String tok = argText(line, nth).trim();
			// A variable name yields its value, otherwise the text is parsed, and anything else
			// yields 0.
			if (findVarIndex(tok) >= 0)
				return varValue(tok);
			return parseIntSafe(argText(line, nth));
		} catch (Exception ex) {
			return 0;
		}

	}

	/**
	 * Runs the next script line while the script engine is running (mode 3).
	 */
	public final void stepScript() {
		if (loopMode == 3) {
			if (scriptIndex < scriptLines.getSize()) {
				try {
					// A failing line is ignored and the index still advances, so one bad line
					// cannot stall the script.
					runScriptLine((String) scriptLines.getBySlot(scriptIndex));
				} catch (Exception e) {
				}
				scriptIndex++;
			} else {
				loopMode = 5;
				scriptLines.reset();
			}
		}
	}

	/** Returns field 'num' (1-based) of a string split by the delimiter. */
	public static String fieldOf(String s, int num, String symbol) {
		// Returns the nth field, counting from 1, or null when there are fewer fields: field 2 of
		// a,b,c is b.
		int st = fieldStart(s, num, symbol);
		if (st == -1)
			return null;
		return new String(s.substring(st, fieldEnd(s, num, symbol)));
	}

	/** Locates the start index of the nth field in string. */
	public static int fieldStart(String s, int num, String symbol) {
		if (num < 1)
			return -1;
		if (num == 1)
			return 0;
		int pos = 0;
		int field = 1;
		// Skips num - 1 delimiters; for a,b,c and num 2 the start is 2.
		do {
			int idx = s.indexOf(symbol, pos);
			field++;
			if (idx == -1)
				return -1;
			pos = idx + symbol.length();
		} while (field != num);
		return pos;
	}

	/** Locates the end index (exclusive) of the nth field in string. */
	public static int fieldEnd(String s, int num, String symbol) {
		if (num < 1)
			return -1;
		int field = 0;
		int pos = 0;
		while (true) {
			// Returns the index of the nth delimiter, or the string end for the last field; field
			// 2 of a,b,c ends at 3.
			int idx = s.indexOf(symbol, pos);
			field++;
			if (idx == -1)
				return s.length();
			if (field == num)
				return idx;
			pos = idx + symbol.length();
		}
	}

	/** Same as parseInt but returns 0 if invalid input (never throws). */
	public static int parseIntSafe(String t) {
		try {
			// Blank, null or malformed text gives 0.
			return Integer.valueOf(t).intValue();
		} catch (Exception e) {
			return 0;
		}

	}

	/**
	 * When play or the main menu loses the screen, music stops and state 23 shows the paused
	 * screen until the right soft key.
	 */
	protected void hideNotify() {
		if (gameState == 11 || gameState == 101) {
			menuState = gameState;
			if (bgMusic != null)
				bgMusic.stopAndRewind();
			else if (gameMusic != null)
				gameMusic.stopAndRewind();
			gameState = 23;
		}
	}

	public void showNotify() {
	}

	/**
	 * Returns to the saved state and restarts whichever music player exists, menu music first.
	 */
	public void restoreGameState() {
		gameState = menuState;
		if (bgMusic != null)
			bgMusic.play();
		else if (gameMusic != null)
			gameMusic.play();
		repaint();
	}

}
