/*
 * Runs the side-scrolling play scene: it lays tile strips out into x positions, seeds background
 * and enemy sprites in patterned groups, moves them every tick, moves and fires for the player,
 * keeps two bullet ring buffers, handles stage completion and aid drops, and draws each frame.
 * Nearly all state lives in static fields of GameCanvas and in fields of the canvas held in game,
 * so the constructor must run before any other call. initGameStage is stepped by
 * GameCanvas.loadProgress, so layout, allocation, sprite seeding and the final switch into play
 * happen in that order. Each tick, updateGame, manageSprites, updateBgSprites and updateBullets
 * run, and drawGame then renders the result. A world x becomes a screen x by adding
 * GameCanvas.scrollX, which only moves from 0 toward negative values as the level scrolls forward.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {
	/**
	 * Static, so it holds the canvas passed to whichever scene was built last. Every method reads
	 * and writes shared game state through it.
	 */
	public static GameCanvas game;
	/**
	 * Copied from GameCanvas in the constructor. drawHud rewrites screenHeight for part of each
	 * frame and then restores it.
	 */
	public int screenWidth;
	public int screenHeight;

	/**
	 * hDir and vDir use 1 for left and up and 0 for right and down. The movement code decreases x
	 * when hDir is 1 and decreases y when vDir is 1, so these four values must stay paired this
	 * way.
	 */
	public int dirLeft = 1, dirRight = 0, dirDown = 0, dirUp = 1;
	/**
	 * Sizes of the HUD sprite strips. loadHudMetrics fills them from game.iconSizes, and they stay
	 * 0 until it runs.
	 */
	public int hudIconHeight, hudIconWidth;
	public int bulletIconWidth, bulletIconHeight;
	public int digitWidth, digitHeight;
	public int barCapWidth, barCapHeight;
	public int barSegWidth, barSegHeight;
	// 背景精灵参数: 速度X,速度Y,范围X,范围Y,帧列数,帧行数
	public int[][] kindParams = {
			{ 5, 3, 180, 60, 2, 2 },
			{ 4, 3, 180, 60, 1, 2 },
			{ 5, 3, 180, 50, 1, 2 },
			{ 3, 2, 90, 0, 1, 1 },
			{ 3, 2, 90, 0, 2, 1 }
	};
	/**
	 * frameIndex points into frameTable. frameLimit equals the table's 100 entries, and
	 * advanceFrame wraps back by 10 before the index can reach it.
	 */
	public int frameIndex = 0, frameLimit = 100;
	// 玩家动画帧偏移序列
	public static final byte[] frameTable = {
			0, 1, 1, 0, 1, 0, 1, 1, 0, 1,
			0, 2, 1, 1, 1, 0, 2, 1, 1, 1,
			0, 1, 0, 2, 1, 0, 1, 0, 2, 1,
			0, 2, 3, 3, 0, 2, 3, 2, 3, 3,
			0, 1, 0, 1, 0, 1, 0, 1, 0, 1,
			2, 3, 2, 3, 2, 3, 2, 3, 2, 3,
			0, 2, 3, 0, 2, 3, 0, 2, 3, 3,
			0, 2, 1, 0, 2, 1, 0, 2, 1, 1,
			0, 2, 0, 2, 1, 1, 0, 2, 1, 1,
			0, 2, 0, 2, 0, 2, 0, 3, 3, 3
	};
	/**
	 * Indexed by sprite kind. Column 11 is the full hit points and is also used as the maximum for
	 * health bars and refills. Columns 10 and 13 are not read by the code here.
	 */
	public int[][] spriteParams;
	/**
	 * Every random offset, layout mode and AI jitter in this class comes from this one generator.
	 */
	public Random random;

	/**
	 * The sprite table is built here rather than in a field initializer because rows 9 and 10 add
	 * GameCanvas.cameraSpeed to their speeds, so they take whatever value it holds when the scene
	 * is constructed.
	 */
	public GameScene(GameCanvas canvas) {
		// 游戏精灵参数: 0速度X,1速度Y,2方向,3范围X,4范围Y,5帧列数,6帧行数,7帧行,8伤害,9视野,11生命,12活动,14攻击间隔,15计时
		spriteParams = new int[][] {
				{ 7, 9, 1, 114, 150, 4, 1, 0, 15, 70, 5, 30, 1, 0, 11, 11 },
				{ 7, 9, 1, 114, 160, 4, 1, 0, 9, 75, 5, 25, 1, 0, 1, 1 },
				{ 7, 9, 1, 114, 180, 4, 1, 0, 12, 75, 7, 40, 1, 0, 2, 2 },
				{ 6, 7, 1, 90, 100, 1, 1, 0, 16, 48, 5, 20, 1, 0, 3, 3 },
				{ 9, 11, 1, 90, 30, 4, 1, 0, 14, 105, 5, 20, 1, 0, 2, 2 },
				{ 7, 8, 1, 114, 210, 4, 1, 0, 18, 60, 7, 45, 1, 0, 10, 10 },
				{ 10, 12, 1, 114, 120, 2, 1, 0, 8, 75, 5, 10, 1, 0, 3, 3 },
				{ 0, 4, 0, 0, 80, 2, 1, 0, 13, 0, 5, 5, 1, 0, 10, 10 },
				{ 6, 8, 1, 114, 200, 13, 1, 0, 24, 85, 7, 70, 1, 0, 11, 11 },
				{ GameCanvas.cameraSpeed + 2, GameCanvas.cameraSpeed + 5, 0, 228, 208, 16, 1, 0, 7, 70, 10, 320, 1, 0, 2, 2 },
				{ GameCanvas.cameraSpeed + 1, GameCanvas.cameraSpeed + 3, 0, 456, 208, 12, 1, 0, 7, 70, 10, 280, 1, 0, 2, 2 }
		};
		// Seeding with the clock makes layouts and AI jitter differ from run to run.
		random = new Random(System.currentTimeMillis());
		game = canvas;
		screenWidth = GameCanvas.screenWidth;
		screenHeight = GameCanvas.screenHeight;
	}

	/**
	 * Turns the menu tile list into start positions as a running sum. A tile id of 0 or more adds
	 * that tile's width, and a negative id adds its absolute value as a gap. For example, ids
	 * {0,-30,1} with widths 100 and 80 give starts {0,100,130} and a total width of 210. The
	 * background sprites are then seeded across that width.
	 */
	public final void initMainMenuBg() {
		// sin records how far setup got, so the error log shows which step threw.
		int sin = 0;
		try {
			GameCanvas.scrollX = 0;
			if (game.menuTileX == null)
				game.menuTileX = new int[game.menuTiles.length];
			sin = 2;
			// px is a short, so a strip wider than 32767 pixels would wrap its positions.
			short px = 0;
			for (int i = 0; i < game.menuTiles.length; i++) {
				game.menuTileX[i] = px; // 每块背景图的起始位置
				if (game.menuTiles[i] >= 0)
					px += game.tileWidths[game.menuTiles[i]];
				else
					px += Math.abs(game.menuTiles[i]);
			}
			game.menuWidth = px; // 整个背景的宽度
			sin = 4;
			// The array holds the sum of all group counts because initBgSprites packs the groups
			// one after another.
			GameCanvas.menuSprites = new Sprite[sumArray(game.menuSpriteCounts)];
			initBgSprites(GameCanvas.menuSprites, kindParams, game.menuSpriteKinds, game.menuSpriteCounts,
					game.menuSpriteModes, game.menuWidth, game.menuTileX, game.menuTiles);
		} catch (Exception e) {
			logError("mainmenuBGInit err:" + e + " sin=" + sin);
		}
	}

	/**
	 * Does the same layout for one stage's preview background, then seeds that stage's background
	 * and enemy sprites. The outer arrays are created on first use, and each stage's slot is
	 * filled on demand.
	 */
	public final void initGameMenuBg(int stageIndex) {
		int sin = 0;
		try {
			GameCanvas.scrollX = 0;
			if (GameCanvas.stageTileX == null)
				GameCanvas.stageTileX = new int[GameCanvas.stageTiles.length][];
			if (GameCanvas.stageTileX[stageIndex] == null)
				GameCanvas.stageTileX[stageIndex] = new int[GameCanvas.stageTiles[stageIndex].length];
			sin = 1;
			short px = 0;
			if (GameCanvas.stageWidths == null)
				GameCanvas.stageWidths = new int[GameCanvas.stageTiles.length];
			for (short i = 0; i < GameCanvas.stageTiles[stageIndex].length; i++) {
				GameCanvas.stageTileX[stageIndex][i] = px;
				if (GameCanvas.stageTiles[stageIndex][i] >= 0)
					px += game.tileWidths[GameCanvas.stageTiles[stageIndex][i]];
				else
					px += Math.abs(GameCanvas.stageTiles[stageIndex][i]);
			}
			// 该关卡的背景总宽度
			GameCanvas.stageWidths[stageIndex] = px;
			sin = 41;
			System.gc();
			if (GameCanvas.stageBgSprites == null)
				GameCanvas.stageBgSprites = new Sprite[GameCanvas.stageTiles.length][];
			GameCanvas.stageBgSprites[stageIndex] = new Sprite[sumArray(GameCanvas.stageBgCounts[stageIndex])];
			initBgSprites(GameCanvas.stageBgSprites[stageIndex], kindParams, GameCanvas.stageBgKinds[stageIndex],
					GameCanvas.stageBgCounts[stageIndex], GameCanvas.stageBgModes[stageIndex],
					GameCanvas.stageWidths[stageIndex], GameCanvas.stageTileX[stageIndex],
					GameCanvas.stageTiles[stageIndex]);
			sin = 6;
			// The player sprite is created here if no earlier setup made it. Its hp is zeroed so
			// this preview does not count as a live player.
			if (GameCanvas.focusSprite == null)
				GameCanvas.focusSprite = new Sprite();
			GameCanvas.focusSprite.hp = 0;
			sin = 7;
			System.gc();
			// Enemy groups get a random layout mode in initEnemySprites, so the stageEnemyModes
			// passed below do not change where they are placed.
			if (GameCanvas.stageEnemySprites == null)
				GameCanvas.stageEnemySprites = new Sprite[GameCanvas.stageTiles.length][];
			GameCanvas.stageEnemySprites[stageIndex] = new Sprite[sumArray(GameCanvas.stageEnemyCounts[stageIndex])];
			initEnemySprites(GameCanvas.stageEnemySprites[stageIndex], spriteParams,
					GameCanvas.stageEnemyKinds[stageIndex], GameCanvas.stageEnemyCounts[stageIndex],
					GameCanvas.stageEnemyModes[stageIndex], GameCanvas.stageWidths[stageIndex],
					GameCanvas.stageTileX[stageIndex], GameCanvas.stageTiles[stageIndex]);
		} catch (Exception e) {
			logError("gamemenuBGInit err:" + e + " sin=" + sin);
		}
	}

	/**
	 * With reset true, every step runs in this one call. With reset false, only the step whose
	 * loadProgress value matches runs, so a loader that raises loadProgress through 10, 20, 25,
	 * 30, 35, 50, 60, 70, 90 and then 100 or more spreads the work across frames. Steps depend on
	 * earlier ones: positions need the arrays from step 10, and sprites need the widths from step
	 * 20.
	 */
	public final void initGameStage(boolean reset) {
		int sin = 1;
		try {
			// Lazily creates the jagged per-chapter and per-sublevel arrays for tile positions and
			// level widths. Slots that already exist are kept.
			if (reset || !reset && GameCanvas.loadProgress == 10) {
				if (game.levelTileX == null)
					game.levelTileX = new int[game.levelTiles.length][][];
				if (game.levelTileX[GameCanvas.chapter] == null)
					game.levelTileX[GameCanvas.chapter] = new int[game.levelTiles[GameCanvas.chapter].length][];
				if (game.levelTileX[GameCanvas.chapter][GameCanvas.subLevel] == null)
					game.levelTileX[GameCanvas.chapter][GameCanvas.subLevel] = new int[game.levelTiles[GameCanvas.chapter][GameCanvas.subLevel].length];
				if (game.levelWidth == null)
					game.levelWidth = new int[game.levelTiles.length][];
				if (game.levelWidth[GameCanvas.chapter] == null)
					game.levelWidth[GameCanvas.chapter] = new int[game.levelTiles[GameCanvas.chapter].length];
			}
			sin = 2;
			if (reset || !reset && GameCanvas.loadProgress == 20) {
				// Same running-sum layout as the menu. Negative tile ids are gaps, and the final
				// sum becomes this sublevel's width.
				short px = 0;
				for (int i = 0; i < game.levelTiles[GameCanvas.chapter][GameCanvas.subLevel].length; i++) {
					game.levelTileX[GameCanvas.chapter][GameCanvas.subLevel][i] = px;
					if (game.levelTiles[GameCanvas.chapter][GameCanvas.subLevel][i] >= 0)
						px += game.tileWidths[game.levelTiles[GameCanvas.chapter][GameCanvas.subLevel][i]];
					else
						px += Math.abs(game.levelTiles[GameCanvas.chapter][GameCanvas.subLevel][i]);
				}
				// 该关卡的背景总宽度
				game.levelWidth[GameCanvas.chapter][GameCanvas.subLevel] = px;
			}
			sin = 3;
			if (reset || !reset && GameCanvas.loadProgress == 25) {
				// Allocation and seeding are split into two progress steps, 25 and 30, with
				// garbage collection between them, to spread memory use over frames.
				GameCanvas.bgSprites = new Sprite[sumArray(GameData.bgSpriteCounts[GameCanvas.chapter][GameCanvas.subLevel])];
				System.gc();
			}
			if (reset || !reset && GameCanvas.loadProgress == 30) {
				System.gc();
				initBgSprites(GameCanvas.bgSprites, kindParams,
						GameData.bgSpriteKinds[GameCanvas.chapter][GameCanvas.subLevel],
						GameData.bgSpriteCounts[GameCanvas.chapter][GameCanvas.subLevel],
						GameData.bgSpriteModes[GameCanvas.chapter][GameCanvas.subLevel],
						game.levelWidth[GameCanvas.chapter][GameCanvas.subLevel],
						game.levelTileX[GameCanvas.chapter][GameCanvas.subLevel],
						game.levelTiles[GameCanvas.chapter][GameCanvas.subLevel]);
			}
			sin = 4;
			// The player is set up only when loadProgress is exactly 35, even on a reset call. A
			// reset therefore reuses the player sprite as it stands.
			if (GameCanvas.loadProgress == 35) {
				initPlayer();
			}
			sin = 5;
			if (reset || !reset && GameCanvas.loadProgress == 50) {
				System.gc();
			}
			if (reset || !reset && GameCanvas.loadProgress == 60) {
				game.loadEffectImages();
				System.gc();
			}
			if (reset || !reset && GameCanvas.loadProgress == 70) {
				System.gc();
				GameCanvas.enemySprites = new Sprite[sumArray(GameData.enemyCounts[GameCanvas.chapter][GameCanvas.subLevel])];
			}
			if (reset || !reset && GameCanvas.loadProgress == 90) {
				System.gc();
				// This mode list is not what decides enemy layout: initEnemySprites draws a random
				// mode for each group.
				int[] modes = { 1 };
				initEnemySprites(GameCanvas.enemySprites, spriteParams,
						GameData.enemyKinds[GameCanvas.chapter][GameCanvas.subLevel],
						GameData.enemyCounts[GameCanvas.chapter][GameCanvas.subLevel], modes,
						game.levelWidth[GameCanvas.chapter][GameCanvas.subLevel],
						game.levelTileX[GameCanvas.chapter][GameCanvas.subLevel],
						game.levelTiles[GameCanvas.chapter][GameCanvas.subLevel]);
			}
			sin = 6;
			// The final step. Because it tests for 100 or more, a loader that overshoots still
			// enters play.
			if (reset || GameCanvas.loadProgress >= 100) {
				// 进入游戏状态
				sin = 7;
				GameCanvas.scrollX = 0;
				GameCanvas.slowFrame = true;
				// subState 23 is the in-play state that updateGame is expected to serve.
				game.subState = 23;
				// 重置按键状态
				GameCanvas.leftPressed = false;
				GameCanvas.rightPressed = false;
				GameCanvas.upPressed = false;
				GameCanvas.downPressed = false;
				GameCanvas.playerHit = false;
				GameCanvas.starPressed = false;
				game.stageLocked = false;
				GameCanvas.hitShakeFrames = 0;
				GameCanvas.slowFrame = true;
				// Key flags and the hit state are cleared so no input or damage from before
				// loading carries into the first tick.
				game.clearKeys();
				initBulletPools();
				// From chapter 3 on, a chosen special weapon becomes type 2. For example,
				// weaponType 1 in chapter 3 becomes 2, and weaponType 0 is left alone.
				if (game.weaponType != 0 && GameCanvas.chapter > 2)
					game.weaponType = 2;
				// A fresh start restores full health from the player's column 11 and refills both
				// ammo kinds. A reset keeps current health and ammo.
				if (!reset) {
					GameCanvas.focusSprite.hp = spriteParams[GameCanvas.playerKind][11];
					GameCanvas.currentHp = GameCanvas.focusSprite.hp;
					game.normalAmmo = game.normalAmmoMax;
					game.specialAmmo = GameData.specialAmmoInit[GameCanvas.chapter];
					if (game.specialAmmo > 0)
						game.specialAmmoGauge = 10;
					game.supplyAids = GameData.supplyAidCounts[GameCanvas.chapter];
					// Medkits are refilled only on a chapter's first sublevel, so they carry over
					// between sublevels of the same chapter.
					if (GameCanvas.subLevel == 0)
						game.medkitAids = GameData.medkitAidCounts[GameCanvas.chapter];
					// A count of 0 is stored as -1. updatePlayerMovement then treats a chapter
					// that never had aid as "no aid" (both below zero) rather than as "aid used
					// up" (both exactly zero).
					if (game.supplyAids == 0)
						game.supplyAids = -1;
					if (game.medkitAids == 0)
						game.medkitAids = -1;
					game.aidActive = false;
				}
				// Chapters 2 and 3, and chapter 1 from its second sublevel, are advanced stages
				// using player kind 9. Chapter 4 also uses kind 9 but is not advanced. All other
				// stages use kind 10 and reset the chapter's top limit to the default.
				if (GameCanvas.chapter > 1 && GameCanvas.chapter < 4
						|| GameCanvas.chapter == 1 && GameCanvas.subLevel >= 1) {
					game.advancedStage = true;
					GameCanvas.playerKind = 9;
					GameCanvas.focusSprite.kind = GameCanvas.playerKind;
				} else {
					if (GameCanvas.chapter == 4) {
						GameCanvas.playerKind = 9;
						GameCanvas.focusSprite.kind = GameCanvas.playerKind;
					} else {
						GameCanvas.playerKind = 10;
						GameCanvas.focusSprite.kind = GameCanvas.playerKind;
					}
					game.advancedStage = false;
					GameData.topLimits[GameCanvas.chapter] = GameData.defaultTopLimit;
				}
				// 初始化游戏UI元素
				game.menuBackground = null;
				System.gc();
				if (!game.advancedStage)
					game.menuBackground = game.loadResourceImage("/bg1.png");
				else
					game.menuBackground = game.loadResourceImage("/bg2.png");
				// bgTileWidth is the period that drawBackground uses to repeat the backdrop.
				game.bgTileWidth = game.menuBackground.getWidth();
				if (game.iconImages == null)
					game.iconImages = new Image[GameData.effectNames.length];
				game.loadImages(game.iconImages, GameData.effectNames, game.iconSizes, GameData.effectFrames);
				game.titleImage = game.loadResourceImage("/face.png");
				// Must run after the icon images load, because the HUD sizes come from
				// game.iconSizes.
				loadHudMetrics();
				System.gc();
				// Sets an 80 ms frame delay for play, which finishBlock's timings count in frames.
				game.setFrameDelay(80L);
				if (!reset)
					game.dialogueActive = true;
				game.finishedLevel = false;
				game.resetDialogue();
				// Both sliding-window starts go back to 0, so culling of sprites and tiles starts
				// from the front of the new level.
				game.firstSpriteIndex = 0;
				game.firstTileIndex = 0;
				if (!reset)
					game.leftDialogue = game.readTextLine("/hd_game", GameCanvas.chapter, GameCanvas.subLevel, 1);
				System.gc();
				return;
			}
		} catch (Exception e) {
			logError("proGameInit err:" + e + " sin=" + sin);
		}
	}

	// 初始化玩家精灵
	private void initPlayer() {
		// Copies the player kind's row of spriteParams onto the player sprite, using the same
		// columns as initEnemyGroup. The frame size is the actor sheet divided by its column and
		// row counts. For example, a 456-pixel-wide sheet with 12 columns gives 38-pixel frames.
		try {
			if (GameCanvas.focusSprite == null)
				GameCanvas.focusSprite = new Sprite();
			int i = GameCanvas.playerKind;
			GameCanvas.focusSprite.variant = 3;
			GameCanvas.focusSprite.kind = i;
			GameCanvas.focusSprite.speedX = spriteParams[i][0];
			GameCanvas.focusSprite.speedY = spriteParams[i][1];
			GameCanvas.focusSprite.rangeX = spriteParams[i][3];
			GameCanvas.focusSprite.rangeY = spriteParams[i][4];
			GameCanvas.focusSprite.frameCols = spriteParams[i][5];
			GameCanvas.focusSprite.frameRows = spriteParams[i][6];
			GameCanvas.focusSprite.hDir = spriteParams[i][2];
			GameCanvas.focusSprite.frameRow = spriteParams[i][7];
			GameCanvas.focusSprite.damage = spriteParams[i][8];
			GameCanvas.focusSprite.sightRange = spriteParams[i][9];
			GameCanvas.focusSprite.hp = spriteParams[i][11];
			GameCanvas.focusSprite.active = spriteParams[i][12];
			GameCanvas.focusSprite.maxTicks = spriteParams[i][14];
			GameCanvas.focusSprite.tick = spriteParams[i][15];
			GameCanvas.focusSprite.frameWidth = game.actorImages[i].getWidth() / GameCanvas.focusSprite.frameCols;
			GameCanvas.focusSprite.frameHeight = game.actorImages[i].getHeight() / GameCanvas.focusSprite.frameRows;
			if (GameCanvas.chapter == 0 && GameCanvas.subLevel == 0)
				game.weaponType = 0;
			// maxHp takes the kind's full health before any carried-over value is applied, so the
			// HUD bar always divides by the full amount.
			GameCanvas.maxHp = GameCanvas.focusSprite.hp;
			// Health left from the previous sublevel wins. Only when currentHp is 0 or less is the
			// sprite's fresh value copied into it.
			if (GameCanvas.currentHp > 0)
				GameCanvas.focusSprite.hp = GameCanvas.currentHp;
			else
				GameCanvas.currentHp = GameCanvas.focusSprite.hp;
			GameCanvas.scrollStartX = 20;
			// Places the player midway down the area below the top limit, raised 5 pixels. For
			// example, screen height 208 and top limit 40 give y 79. Advanced stages center the
			// sprite frame on the screen instead.
			GameCanvas.playerBaseY = (screenHeight - GameData.topLimits[GameCanvas.chapter]) / 2 - 5;
			if (game.advancedStage)
				GameCanvas.playerBaseY = (screenHeight - GameCanvas.focusSprite.frameHeight) / 2;
			// 设置玩家初始位置
			GameCanvas.focusSprite.x = 10;
			GameCanvas.focusSprite.y = GameCanvas.playerBaseY;
			GameCanvas.focusSprite.frameCol = 0;
			GameCanvas.faceFrame = 0;
		} catch (Exception e) {
			logError("playerInit err:" + e);
		}
	}

	/**
	 * Moves every background sprite one step. Kinds 3 and above crawl through updateSlowBg, and
	 * the rest swim through updateFishBg. The loop stops at the first empty slot, so a partly
	 * filled array must be filled from the front.
	 */
	public final void updateBgSprites(Sprite[] sprites, int[] offsets, int[] tileIds, int maxX) {
		try {
			if (sprites == null)
				return;
			for (short ix = 0; ix < sprites.length; ix++) {
				if (sprites[ix] == null)
					return;
				if (sprites[ix].kind >= 3) { // 慢速类型
					updateSlowBg(sprites[ix], sprites[ix].x, sprites[ix].y, sprites[ix].kind, offsets, tileIds, maxX);
				} else { // 普通鱼类型
					updateFishBg(sprites[ix], sprites[ix].x, sprites[ix].y, sprites[ix].variant, sprites[ix].kind,
							offsets, tileIds, maxX);
				}
			}
		} catch (Exception e) {
			logError("gamebgspritAI err:" + e + " sin=");
		}
	}

	/**
	 * Updates enemies from game.firstSpriteIndex onward. Outside menu mode, sprites are laid out
	 * in x order, so the walk ends at the first one more than 130 pixels past the right edge. When
	 * the sprite at the window start is inactive, it is dropped and the window start moves up.
	 * Inactive sprites further along are kept until they reach the front.
	 */
	public final void manageSprites(int[] offsets, int[] tileIds, Sprite[] sprites, Sprite player) {
		try {
			if (sprites == null) {
				logError("gmSprite==null");
				return;
			}
			for (int id = game.firstSpriteIndex; id < sprites.length; id++) {
				// 精灵按顺序排放, 后面的还未进入显示区
				if (sprites[id] != null && sprites[id].x + GameCanvas.scrollX > screenWidth + 130 && !game.menuMode)
					return;
				// In menu mode, inactive sprites are updated too, so the menu backdrop keeps all
				// of them cycling.
				if (sprites[id] != null && (sprites[id].active != 0 || game.menuMode)) {
					updateSprite(sprites, player, id, sprites[id].kind, offsets, tileIds);
				} else if (sprites[id] != null && sprites[id].active == 0 && id == game.firstSpriteIndex
						&& !game.menuMode) {
					// 回收死亡的游戏精灵
					sprites[game.firstSpriteIndex] = null;
					System.gc();
					game.firstSpriteIndex++;
				} else if (sprites[id] == null) {
					logError("gmSprite[" + id + "]==null");
				}
			}
			System.gc();
		} catch (Exception e) {
			logError("gmSpriteManager err:" + e);
		}
	}

	/**
	 * Background swimmer step. Sprites on layer 1 keep to a band just above the ground tile under
	 * them. Other layers sink until they are within rangeY of the screen bottom and then wander.
	 * Horizontally, the sprite patrols until it leaves the strip or its offset passes rangeX, then
	 * turns.
	 */
	private void updateFishBg(Sprite gmFrame, int mx, int my, int layer, int kind, int[] offsets, int[] tileIds,
			int maxX) {
		if (gmFrame == null)
			return;
		// Outside menu mode, sprites more than 150 pixels off either screen edge are frozen, which
		// saves work on long levels.
		if (!game.menuMode && (gmFrame.x + GameCanvas.scrollX > screenWidth + 150
				|| gmFrame.x + GameCanvas.scrollX + gmFrame.frameWidth < -150))
			return;
		try {
			gmFrame.frameCol = (gmFrame.frameCol + 1) % gmFrame.frameCols;
			int newY;
			// Layers other than 1: while more than rangeY from the bottom, move down by speedY;
			// while still on screen, jitter; once below the bottom, climb back. For example, with
			// screen height 208 and rangeY 60, a sprite above y 148 keeps sinking.
			if (layer != 1) {
				if (screenHeight - my > gmFrame.rangeY) {
					newY = my + gmFrame.speedY;
				} else if (screenHeight - my > 0) {
					newY = my + randomSigned(gmFrame.speedY);
				} else {
					newY = my - randomAbs(gmFrame.speedY);
				}
			} else {
				// For layer 1, clip is three quarters of the height of the ground tile near the
				// sprite, or a random 0 to 29 over a gap. The sprite is kept between clip and clip
				// plus rangeY above the bottom. For example, tile height 40 gives clip 30, so with
				// rangeY 60 it sinks while above y 118 and rises once below y 178.
				int tile = getBGImageIndex(mx + 5, 2, offsets, tileIds);
				int clip = randomAbs(30);
				if (tile >= 0)
					clip = game.tileHeights[tile] * 3 / 4;
				if (screenHeight - my > clip + gmFrame.rangeY) {
					newY = my + (gmFrame.speedY + randomAbs(gmFrame.frameHeight));
				} else if (screenHeight - my < clip) {
					newY = my - (gmFrame.speedY + randomAbs(gmFrame.speedY));
				} else {
					newY = my + randomSigned(gmFrame.speedY);
				}
			}
			// 越出边界或移动距离超出范围时换方向
			if (mx < -gmFrame.frameWidth || Math.abs(gmFrame.offsetX) > gmFrame.rangeX
					|| mx > maxX + gmFrame.frameWidth) {
				gmFrame.frameRow = (gmFrame.frameRow + 1) % gmFrame.frameRows;
				if (kind == 1) {
					if (gmFrame.frameRow == 0)
						gmFrame.hDir = 0;
					else
						gmFrame.hDir = 1;
				} else if (gmFrame.frameRow == 0) {
					gmFrame.hDir = 1;
				} else {
					gmFrame.hDir = 0;
				}
				// The offset is cleared only when the patrol range caused the turn. A turn caused
				// by leaving the strip keeps the accumulated offset.
				if (Math.abs(gmFrame.offsetX) >= gmFrame.rangeX)
					gmFrame.offsetX = 0;
			}
			int newX;
			if (gmFrame.hDir == 1) {
				newX = mx - gmFrame.speedX;
				gmFrame.offsetX -= gmFrame.speedX;
			} else {
				newX = mx + gmFrame.speedX;
				gmFrame.offsetX += gmFrame.speedX;
			}
			gmFrame.x = newX;
			gmFrame.y = newY;
		} catch (Exception e) {
			logError("gamebgFishAI err:" + e + " sin=");
		}
	}

	/**
	 * Background crawler step for kinds 3 and 4. The tile id is sampled at (mx + frameWidth) >> 1,
	 * because shift binds after addition; for example, mx 100 and frameWidth 40 sample x 70. Over
	 * tile 0, tile 4 or a gap, the sprite patrols and turns at the strip ends or at rangeX. Over
	 * tiles 1 to 3, it takes random steps that are kept only if it stays over the same tile.
	 */
	private void updateSlowBg(Sprite gmFrame, int mx, int my, int kind, int[] offsets, int[] tileIds, int maxX) {
		int sin = 0;
		// The visible window here is fixed at 220 pixels on the right and 60 on the left, rather
		// than tied to screenWidth.
		if (!game.menuMode && (gmFrame.x + GameCanvas.scrollX > 220
				|| gmFrame.x + GameCanvas.scrollX + gmFrame.frameWidth < -60))
			return;
		try {
			int tile;
			if ((tile = getBGImageIndex(mx + gmFrame.frameWidth >> 1, 2, offsets, tileIds)) == 4 || tile < 0
					|| tile == 0) {
				if (mx < 0 || Math.abs(gmFrame.offsetX) > gmFrame.rangeX || mx > maxX) {
					// Kind 4 turns by stepping its sheet row, where row 0 means left. Other kinds
					// just flip hDir.
					if (kind == 4) {
						gmFrame.frameRow = ++gmFrame.frameRow % gmFrame.frameRows;
						if (gmFrame.frameRow == 0)
							gmFrame.hDir = 1;
						else
							gmFrame.hDir = 0;
					} else if (gmFrame.hDir == 1) {
						gmFrame.hDir = 0;
					} else {
						gmFrame.hDir = 1;
					}
					if (Math.abs(gmFrame.offsetX) >= gmFrame.rangeX)
						gmFrame.offsetX = 0;
				}
				if (gmFrame.hDir == 1) {
					mx -= gmFrame.speedX;
					gmFrame.offsetX -= gmFrame.speedX;
				} else {
					mx += gmFrame.speedX;
					gmFrame.offsetX += gmFrame.speedX;
				}
			}
			sin = 2;
			if (tile == 1 || tile == 2 || tile == 3) {
				// A trial step of up to twice speedX either way. It is kept only if the new spot
				// has the same tile id, which keeps the crawler on its tile.
				int x1 = mx + randomSigned(gmFrame.speedX * 2);
				if (getBGImageIndex(x1 + gmFrame.frameWidth >> 1, 2, offsets, tileIds) == tile) {
					// Kind 4 shows column 0 when stepping left and column 1 when stepping right,
					// changing only when the direction actually changes.
					if (kind == 4) {
						if (mx > x1 && gmFrame.frameCol != 0) {
							gmFrame.frameCol = 0;
							gmFrame.hDir = 1;
						} else if (mx < x1 && gmFrame.frameCol != 1) {
							gmFrame.frameCol = 1;
							gmFrame.hDir = 0;
						}
					}
					mx = x1;
				}
			}
			sin = 3;
			// Resting depth is the tile's height over tiles 1 to 3, or a random amount up to
			// frameHeight + 9 elsewhere. The sprite sinks while higher than that above the bottom,
			// rises when less than half its frame height from the bottom, and jitters in between.
			int clip = randomAbs(gmFrame.frameHeight + 10);
			if (tile >= 0 && tile != 4 && tile != 0)
				clip = game.tileHeights[tile];
			int newY;
			if (screenHeight - my > clip) {
				newY = my + gmFrame.speedY;
			} else if (screenHeight - my < gmFrame.frameHeight >> 1) {
				newY = my - gmFrame.speedY;
			} else {
				newY = my + randomSigned(gmFrame.speedY);
			}
			gmFrame.x = mx;
			gmFrame.y = newY;
		} catch (Exception e) {
			logError("gamebgSlowAI err:" + e + " sin=" + sin);
		}
	}

	/**
	 * nextInt() % max lies strictly between -max and max, so the result is 0 to max - 1; for
	 * example, randomAbs(5) gives 0 to 4. A max of 0 throws ArithmeticException, which the
	 * callers' try blocks catch and log.
	 */
	public final int randomAbs(int max) {
		return Math.abs(random.nextInt() % max);
	}

	/**
	 * Gives -(max-1) to max-1, with the sign taken from nextInt. For example, randomSigned(2) is
	 * -1, 0 or 1, which the mine and enemy code use as a random sign or a pause.
	 */
	public final int randomSigned(int max) {
		return random.nextInt() % max;
	}

	// 返回x处的背景图ID
	private int getBGImageIndex(int x, int width, int[] offsets, int[] ids) {
		try {
			// offsets holds ascending tile start positions and ids the matching entries. The
			// result is the entry of the first tile whose successor starts at or after x. With
			// offsets {0,100,180} and ids {2,-40,3}: x 50 and x 100 give 2, x 150 gives -40 and
			// x 200 gives -1, because the last tile is never matched. A negative id is a gap
			// width, so callers treat any result below 0 as no tile. id is a byte, so a list
			// longer than 127 entries ends in an exception here and yields -1.
			for (byte id = 0; id < offsets.length; id++) {
				if (offsets[id] >= x && id < offsets.length - 1 && x + width <= offsets[id + 1])
					return ids[id];
				if (offsets[id] >= x && id < offsets.length - 1 && x <= offsets[id + 1])
					return ids[id];
				if (id < offsets.length - 1 && x <= offsets[id + 1])
					return ids[id];
			}
			return -1;
		} catch (Exception e) {
			logError("getBGImageIndex err:" + e);
			return -1;
		}
	}

	/**
	 * Sizes sprite arrays from group counts. An empty array gives 0.
	 */
	private int sumArray(int[] a) {
		int total = 0;
		for (int i = 0; i < a.length; i++) {
			total += a[i];
		}
		return total;
	}

	/**
	 * Seeds all background groups into one array. Group i fills the slots from the running sum of
	 * earlier counts up to that sum plus counts[i]; for example, counts {3,2} use slots 0 to 2 and
	 * then 3 to 4. The loop runs over kinds, so counts and moves must be at least as long as
	 * kinds.
	 */
	private void initBgSprites(Sprite[] sprites, // 背景精灵数组
			int[][] ps, // 精灵参数数组
			int[] kinds, // 精灵的类型数组
			int[] counts, // 精灵的数量数组
			int[] moves, // 每组精灵的分布方式
			int totalWidth, // 总宽度
			int[] offsets, // 背景图片起始位置
			int[] tileIds // 背景图片ID数组
	) {
		int animBase = 0;
		for (int i = 0; i < kinds.length; i++) {
			initBgSpriteGroup(sprites, animBase, counts[i], ps, i, moves[i], kinds[i], totalWidth, kinds, offsets,
					tileIds);
			animBase += counts[i]; // 下一组精灵在数组中的起始索引
		}
	}

	/**
	 * Sets up one background group. Every member shares one layer and one direction, copies its
	 * kind's kindParams row and takes its frame size from the background sheet. The group is then
	 * placed at a start x that spreads groups evenly along the strip, for example group 1 of 4 on
	 * an 800-pixel strip starts near 200, and arranged in the pattern selected by mode.
	 */
	private void initBgSpriteGroup(Sprite[] sprites, int animBase, int count, int[][] ps, int group, int mode,
			int kind, int bgMaxX, int[] kinds, int[] offsets, int[] tileIds) {
		int sin = 1;
		try {
			// Layer is 0 to 4 and selects the draw pass: drawBackground draws layers 0 and 1
			// behind the ground tiles and 2 to 5 in front. Crawler kinds 3 and 4 always use layer
			// 3, so they draw in front of the tiles, and start moving left.
			int layer = randomAbs(5);
			int dir = randomAbs(2);
			if (kind == 3 || kind == 4) {
				layer = 3;
				dir = 1;
			}
			for (int i = animBase; i < animBase + count && i < sprites.length; i++) {
				if (sprites[i] == null)
					sprites[i] = new Sprite();
				sprites[i].variant = layer;
				sprites[i].kind = kind;
				sprites[i].speedX = ps[kind][0];
				sprites[i].speedY = ps[kind][1];
				sprites[i].rangeX = ps[kind][2];
				sprites[i].rangeY = ps[kind][3];
				sprites[i].frameCols = ps[kind][4];
				sprites[i].frameRows = ps[kind][5];
				sprites[i].hDir = dir;
				sprites[i].vDir = dir;
				sprites[i].frameWidth = game.bgSpriteImages[kind].getWidth() / sprites[i].frameCols;
				sprites[i].frameHeight = game.bgSpriteImages[kind].getHeight() / sprites[i].frameRows;
				// The starting sheet row is chosen to face hDir, using the same row-to-direction
				// mapping as updateFishBg's turnaround.
				if (kind == 1) {
					if (sprites[i].hDir == 1)
						sprites[i].frameRow = 1;
					else
						sprites[i].frameRow = 0;
				} else if (kind < 3) {
					if (sprites[i].hDir == 1)
						sprites[i].frameRow = 0;
					else
						sprites[i].frameRow = 1;
				}
			}
			sin = 2;
			// 位置初始化
			int jitter = randomSigned(sprites[animBase].frameWidth);
			int dx = group * bgMaxX / kinds.length + jitter; // 起始X坐标
			int dh = sprites[animBase].frameHeight;
			int dw = sprites[animBase].frameWidth + 10;
			sin = 3;
			// Samples the ground tile under the group's left and right edges.
			int left = getBGImageIndex(dx + 2, 2, offsets, tileIds);
			int right = getBGImageIndex(dx + dw - 4, 2, offsets, tileIds);
			sin = 31;
			// baseY becomes the height of the taller ground tile under those edges, ignoring tile
			// 4 and gaps, and otherwise a random 5 to dh + 4. It is then turned into a y measured
			// from the top. For example, screen height 208 and tile heights 40 and 55 give y 153.
			int baseY = randomAbs(dh) + 5;
			if (left != 4 && left >= 0)
				baseY = game.tileHeights[left];
			if (right != 4 && right >= 0 && baseY < game.tileHeights[right])
				baseY = game.tileHeights[right];
			baseY = screenHeight - baseY;
			// Adding the mode makes any error log show which layout pattern failed.
			sin = 100 + mode;
			switch (mode) {
			case 1:
				// Mode 1 puts a row spaced dw + 3 apart, with every odd member raised about half a
				// frame.
				for (short j = 0; j < count && j < sprites.length; j++) {
					sprites[j + animBase].x = dx;
					if (j % 2 == 1)
						sprites[j + animBase].y = baseY - dh / 2 + randomSigned(dh);
					else
						sprites[j + animBase].y = baseY + randomSigned(dh);
					dx += dw + 3;
				}
				break;
			case 2:
			case 3: {
				// Modes 2 and 3 place pairs. The second sprite of each pair sits one frame above
				// the first and is shifted two thirds of a width, left for mode 2 and right for
				// mode 3, and then the next pair starts one step right.
				short skew = (short) (dw * 2 / 3);
				if (mode == 2)
					skew = (short) -skew;
				for (short j = 0; j < count && j < sprites.length; j++) {
					if (j % 2 == 0) {
						sprites[j + animBase].y = baseY + randomSigned(dh);
						sprites[j + animBase].x = dx;
					} else {
						sprites[j + animBase].y = sprites[j + animBase - 1].y - dh;
						sprites[j + animBase].x = dx + skew;
						dx += dw + 3;
					}
				}
				break;
			}
			case 4:
				// Mode 4 places one sprite at baseY and then two in the next column, the second
				// about half a frame higher and the third one frame below it. With a step of 43
				// and a start of 100, members 0 to 5 get x 100, 143, 143, 143, 186 and 186.
				for (short m = 0; m < count && m < sprites.length; m++) {
					sprites[m + animBase].x = dx;
					if (m % 3 == 0) {
						sprites[m + animBase].y = baseY;
						dx += dw + 3;
					} else if (m % 3 == 1) {
						sprites[m + animBase].y = baseY - dh / 2 + randomAbs(dh / 2) - 3;
					} else {
						sprites[m + animBase].y = sprites[m + animBase - 1].y + dh;
					}
				}
				break;
			case 5:
				// Mode 5 stacks three per column: top, middle near baseY, then bottom at baseY,
				// after which x steps right. Each top sprite sits one frame above the previous
				// column's bottom, and the very first one sits at baseY - dh.
				for (short m = 0; m < count && m < sprites.length; m++) { // 上中下3列
					sprites[m + animBase].x = dx;
					if (m % 3 == 1) {
						sprites[m + animBase].y = baseY + randomSigned(dh / 2) - 3;
					} else if (m % 3 == 2) {
						sprites[m + animBase].y = baseY;
						dx += dw + 3;
					} else if (m > 0) {
						sprites[m + animBase].y = sprites[m + animBase - 1].y - dh;
					} else {
						sprites[m + animBase].y = baseY - dh;
					}
				}
				break;
			case 6:
			case 7: {
				// Modes 6 and 7 make rising diagonals of three. Each next sprite sits 3 or more
				// pixels higher than the previous one and is shifted two thirds of a width, left
				// for mode 6 and right for mode 7. x moves on after every third sprite.
				int skew = dw * 2 / 3;
				if (mode == 6)
					skew = -skew;
				for (short j = 0; j < count && j < sprites.length; j++) {
					if (j % 3 == 0) {
						sprites[j + animBase].y = baseY + randomSigned(dh);
						sprites[j + animBase].x = dx;
					} else {
						sprites[j + animBase].y = sprites[j - 1 + animBase].y - 3 - randomAbs(dh);
						sprites[j + animBase].x = sprites[j - 1 + animBase].x + skew;
						if (j % 3 == 2)
							dx += dw + 3;
					}
				}
				break;
			}
			default:
				break;
			}
		} catch (Exception e) {
			logError("gmBGSpriteInit err:" + e + " sin=" + sin);
		}
	}

	/**
	 * Seeds all enemy groups, packed the same way as the background groups. Each group gets a
	 * random mode from 1 to 8, and mode 8 falls through to the clustered default layout in
	 * initEnemyGroup.
	 */
	private void initEnemySprites(Sprite[] sprites, // 精灵数组
			int[][] ps, // 精灵参数数组
			int[] kinds, // 精灵种类数组
			int[] counts, // 精灵的数量数组
			int[] moves, // 每组精灵的分布方式
			int totalWidth, // 总宽度
			int[] offsets, // 背景图片起始位置
			int[] tileIds // 背景图片ID数组
	) {
		int animBase = 0;
		for (int i = 0; i < kinds.length; i++) {
			// 分布方式随机选取
			initEnemyGroup(sprites, animBase, counts[i], ps, i, randomAbs(8) + 1, kinds[i], totalWidth, kinds,
					offsets, tileIds);
			animBase += counts[i];
		}
	}

	/**
	 * Sets up one enemy group from its spriteParams row and places it. Mines of kind 3 (unless the
	 * mode is 6 or 7), kind 4 and kind 7 go to initSpriteGroup for their own placement. Every
	 * other kind uses the mode patterns below, and a final pass pushes anything at or above the
	 * top limit just below it.
	 */
	private void initEnemyGroup(Sprite[] sprites, int animBase, int count, int[][] ps, int group, int mode,
			int kind, int bgMaxX, int[] kinds, int[] offsets, int[] tileIds) {
		int sin = 1;
		try {
			if (sprites == null)
				return;
			// Enemy layers fall in 2 to 4. All of them pass the 0 to 5 filter in drawBackground,
			// so layer does not split enemies into separate draw passes.
			int layer = 2 + randomAbs(3);
			int vDir = randomAbs(2);
			for (int i = animBase; i < animBase + count && i < sprites.length; i++) {
				sin = 10100 + i;
				if (sprites[i] == null)
					sprites[i] = new Sprite();
				sprites[i].variant = layer;
				sprites[i].kind = kind;
				sprites[i].speedX = ps[kind][0];
				sprites[i].speedY = ps[kind][1];
				sprites[i].rangeX = ps[kind][3];
				sprites[i].rangeY = ps[kind][4];
				sprites[i].frameCols = ps[kind][5];
				sprites[i].frameRows = ps[kind][6];
				sprites[i].hDir = ps[kind][2];
				sprites[i].frameRow = ps[kind][7];
				sprites[i].damage = ps[kind][8];
				sprites[i].sightRange = ps[kind][9];
				sprites[i].hp = ps[kind][11];
				sprites[i].active = ps[kind][12];
				sprites[i].maxTicks = ps[kind][14];
				sprites[i].tick = ps[kind][15];
				sprites[i].vDir = vDir;
				sin = 10500 + i;
				sprites[i].frameWidth = game.actorImages[kind].getWidth() / sprites[i].frameCols;
				sprites[i].frameHeight = game.actorImages[kind].getHeight() / sprites[i].frameRows;
				sin = 101;
				// tier drives mine behavior in updateMineSprite: 7 or more tracks the player, 5 or
				// more patrols, and 7 or less moves with random speed. Kinds 5 and 8 are fixed at
				// 9, kind 2 draws 5 to 9, and the other kinds draw 4 to 9, where tier 4 never
				// moves.
				if (kind != 5 && kind != 8) {
					if (kind == 2)
						sprites[i].tier = 5 + randomAbs(5);
					else
						sprites[i].tier = 4 + randomAbs(6);
				} else {
					sprites[i].tier = 9;
				}
			}
			sin = 2;
			// 位置初始化
			int dh = sprites[animBase].frameHeight;
			int dw = sprites[animBase].frameWidth;
			int jitter = randomSigned(dw);
			// Groups are spread over the level with the first one pushed half a screen in. For
			// example, with 3 groups, width 1000 and screen width 176, group 0 starts near 200 +
			// 88 = 288, plus or minus jitter. The short cast wraps x past 32767.
			int dx = (short) ((group + 1) * bgMaxX / (kinds.length + 2) + jitter + screenWidth / 2);
			int left = getBGImageIndex(dx + 2, 2, offsets, tileIds);
			int right = getBGImageIndex(dx + dw - 4, 2, offsets, tileIds);
			sin = 3;
			int baseY = randomAbs(dh) + 5;
			if (left != 4 && left >= 0)
				baseY = game.tileHeights[left];
			if (right != 4 && right >= 0 && baseY < game.tileHeights[right])
				baseY = game.tileHeights[right];
			// ground is three quarters of the taller tile height. lockY is the whole sum shifted
			// right by 1, because shift binds last, which gives the middle of the open water minus
			// a frame. For example, (208 - 30 + 40 - 20) >> 1 = 99.
			int ground = baseY * 3 / 4;
			int lockY = screenHeight - ground + GameData.topLimits[GameCanvas.chapter] - dh >> 1;
			if (kind == 3 && mode != 6 && mode != 7) {
				initSpriteGroup(sprites, animBase, count, mode, kind, dx, dh, ground, dw);
				return;
			}
			if (kind == 7 || kind == 4) {
				initSpriteGroup(sprites, animBase, count, mode, kind, dx, dh, ground, dw);
				return;
			}
			sin = 4;
			switch (mode) {
			case 1:
				// Mode 1 puts a row spaced dw + 13 apart, each member within two frame heights of
				// lockY.
				for (short m = 0; m < count && m + animBase < sprites.length; m++) {
					sprites[animBase + m].y = lockY + randomSigned(dh << 1);
					sprites[animBase + m].x = dx + (dw + 13) * m;
				}
				break;
			case 2:
			case 3: {
				// Modes 2 and 3 place pairs. Even members sit above lockY and are shifted half a
				// width, left for mode 2 and right for mode 3. Odd members sit below lockY, and x
				// then steps two widths right. Anything above the top limit is pulled down to it.
				int offset = dw >> 1;
				if (mode == 2)
					offset = -offset;
				for (short m = 0; m < count && m + animBase < sprites.length; m++) {
					sprites[animBase + m].y = lockY + randomAbs(dh << 1) * (m % 2 == 0 ? -1 : 1);
					sprites[animBase + m].x = dx + offset * (m % 2 == 0 ? 1 : 0);
					if (sprites[animBase + m].y < GameData.topLimits[GameCanvas.chapter])
						sprites[animBase + m].y = GameData.topLimits[GameCanvas.chapter];
					if (m % 2 == 1)
						dx += dw << 1;
				}
				break;
			}
			case 4:
				// Mode 4 places triples in one column: one near lockY, one 1.5 frames above it (or
				// just under the top limit when there is no room), and one 1.5 frames below it (or
				// just above the ground).
				for (short j = 0; j < count && j + animBase < sprites.length; j++) {
					if (j % 3 == 0) {
						sprites[animBase + j].y = lockY + randomSigned(dh);
						sprites[animBase + j].x = dx;
						dx += dw + randomAbs(dw);
					} else if (j % 3 == 1) {
						if (sprites[animBase + j - 1].y - dh * 3 / 2 >= GameData.topLimits[GameCanvas.chapter])
							sprites[animBase + j].y = sprites[animBase + j - 1].y - dh * 3 / 2;
						else
							sprites[animBase + j].y = GameData.topLimits[GameCanvas.chapter] + randomAbs(10);
						sprites[animBase + j].x = dx;
					} else if (j % 3 == 2) {
						if (screenHeight - sprites[animBase + j - 2].y - dh * 5 / 2 >= ground)
							sprites[animBase + j].y = sprites[animBase + j - 2].y + dh * 3 / 2;
						else
							sprites[animBase + j].y = screenHeight - ground - dh - randomAbs(10);
						sprites[animBase + j].x = dx;
						dx += dw + randomAbs(dw);
					}
				}
				break;
			case 5:
				// Mode 5 places one sprite a frame above lockY and one two frames below it at the
				// same x. The third sprite sits at lockY in the next column. The top limit and the
				// ground clamp the first two as in mode 4.
				for (short j = 0; j < count && j + animBase < sprites.length; j++) {
					if (j % 3 == 2) {
						sprites[animBase + j].y = lockY + randomSigned(dh);
						sprites[animBase + j].x = dx;
						dx += dw + randomAbs(dw);
					} else if (j % 3 == 0) {
						if (lockY - dh >= GameData.topLimits[GameCanvas.chapter])
							sprites[animBase + j].y = lockY - dh;
						else
							sprites[animBase + j].y = GameData.topLimits[GameCanvas.chapter] + randomAbs(10);
						sprites[animBase + j].x = dx;
					} else if (j % 3 == 1) {
						if (screenHeight - lockY - dh * 3 >= ground)
							sprites[animBase + j].y = lockY + (dh << 1);
						else
							sprites[animBase + j].y = screenHeight - ground - dh - randomAbs(10);
						sprites[animBase + j].x = dx;
						dx += dw + randomAbs(dw);
					}
				}
				break;
			case 6:
			case 7: {
				int offset = dw >> 1;
				if (mode == 6)
					offset = -offset;
				// 每条斜线的y方向高度
				int band = (screenHeight - ground - GameData.topLimits[GameCanvas.chapter]) / 3;
				for (short m = 0; m < count && m < sprites.length; m++) {
					if (m % 3 == 0) {
						sprites[animBase + m].y = GameData.topLimits[GameCanvas.chapter] + randomAbs(band - dh);
						sprites[animBase + m].x = dx;
					} else {
						sprites[animBase + m].y = GameData.topLimits[GameCanvas.chapter] + band * (m % 3)
								+ randomAbs(band - dh);
						sprites[animBase + m].x = sprites[animBase + m - 1].x + offset;
						if (m % 3 == 2)
							dx += dw << 1;
					}
				}
				break;
			}
			default: {
				// The default layout, mode 8, drops clusters of 1 to 3 sprites. Each cluster
				// shares an x, with up to half a width of jitter, and heights are random between
				// the top limit and the ground. Every cluster ends by stepping x right by 1 to 2
				// widths, and the last cluster is shortened to what remains.
				int remaining = count;
				int cluster = randomAbs(3) + 1;
				if (remaining < cluster)
					cluster = remaining;
				int slot = animBase;
				while (remaining > 0) {
					for (short j = 0; j < cluster; j++) {
						sprites[slot + j].y = GameData.topLimits[GameCanvas.chapter] + randomAbs(
								screenHeight - GameData.topLimits[GameCanvas.chapter] - ground - dh);
						sprites[slot + j].x = dx + randomSigned(dw >> 1);
					}
					dx += dw + randomAbs(dw);
					remaining -= cluster;
					slot += cluster;
					cluster = randomAbs(3) + 1;
					if (remaining < cluster)
						cluster = remaining;
				}
				break;
			}
			}
			// 防止太靠上
			for (short k = 0; k < count; k++) {
				if (k + animBase >= sprites.length)
					return;
				if (sprites[k + animBase] != null
						&& sprites[k + animBase].y <= GameData.topLimits[GameCanvas.chapter])
					sprites[k + animBase].y = GameData.topLimits[GameCanvas.chapter] + randomAbs(5);
			}
		} catch (Exception e) {
			logError("gmGMSpriteInit err:" + e + " sin=" + sin + " kind=" + kind);
		}
	}

	/**
	 * Per-tick AI for swimming enemies. It handles culling, drifting past the player, menu
	 * wrap-around, handing mines, crawlers, kind 7 and kind 8 to their own routines, the death
	 * animation, then approach, shooting, contact damage and idle drift. Returning early at each
	 * stage keeps a sprite to one action per tick.
	 */
	private void updateSprite(Sprite[] sprites, Sprite hero, int id, int kind, int[] offsets, int[] tileIds) {
		try {
			if (sprites[id] == null)
				return;
			if (!game.menuMode && (sprites[id].x + sprites[id].frameWidth + GameCanvas.scrollX < 0
					|| sprites[id].x + GameCanvas.scrollX > screenWidth + 60)) {
				// Only a sprite that has passed off the left edge is deactivated, which lets
				// manageSprites reclaim it once it reaches the front of the window. Sprites beyond
				// the right edge just wait.
				if (sprites[id].x + sprites[id].frameWidth + GameCanvas.scrollX < 0)
					sprites[id].active = 0;
				return;
			}
			// Once an enemy is behind the player it stops acting and just drifts left at speedX.
			if (!game.menuMode && sprites[id].x < hero.x && kind != 7) {
				sprites[id].x -= sprites[id].speedX;
				return;
			}
			// In menu mode, sprites that leave the left side jump forward by a screen width (or a
			// screen width plus 90) so the menu backdrop loops.
			if (game.menuMode) {
				if (sprites[id].x + GameCanvas.scrollX < -screenWidth)
					sprites[id].x += screenWidth;
				if (sprites[id].x + sprites[id].frameWidth + GameCanvas.scrollX < 0) {
					sprites[id].x += screenWidth + 90;
					return;
				}
				if (sprites[id].x + GameCanvas.scrollX > screenWidth + 80)
					return;
			}
			if (kind == 3) { // 水雷
				updateMineSprite(sprites, hero, id, kind, offsets, tileIds);
				return;
			}
			if (kind == 4) {
				updateSwimSprite(sprites, hero, id, kind, offsets, tileIds);
				return;
			}
			if (kind == 7) { // 定点发射物
				updateShooterSprite(sprites, hero, kind, id);
				return;
			}
			if (kind == 8) {
				updateJellyfishSprite(sprites, hero, id, kind, offsets, tileIds);
				return;
			}
			// Dying sprites other than kind 6 advance their frame column up to 3 while sinking
			// twice speedY each tick, and are then deactivated. Kind 6 is deactivated at once.
			if (sprites[id].hp <= 0) { // 死亡动画
				if (kind != 6) {
					if (sprites[id].frameCol <= 2) {
						sprites[id].frameCol++;
						sprites[id].y += sprites[id].speedY << 1;
						return;
					}
					sprites[id].active = 0;
					return;
				}
				sprites[id].active = 0;
				return;
			}
			// Swim animation: kind 2 loops 3 frame columns and the others loop 2.
			if (kind == 2)
				sprites[id].frameCol = ++sprites[id].frameCol % 3;
			else
				sprites[id].frameCol = ++sprites[id].frameCol % 2;
			if (sprites[id].x + sprites[id].frameWidth + GameCanvas.scrollX < 0)
				return;
			// While the player is reeling from a hit, every enemy backs off to the right.
			if (GameCanvas.playerHit) {
				sprites[id].x += sprites[id].speedX + 5;
				return;
			}
			boolean touching = false;
			sprites[id].tick++;
			// The sprite notices the player from 50 pixels beyond its sight range and closes in
			// until it is within sight. For example, with sight range 70, a gap of 100 between its
			// left side and the player's right side makes it advance, while a gap of 50 makes it
			// engage.
			int noticeRange = sprites[id].sightRange + 50; // 提前识别出玩家的距离
			int sightRange = sprites[id].sightRange;
			if (hero.hp > 0 && sprites[id].x - hero.x - hero.frameWidth <= noticeRange
					&& sprites[id].x - hero.x - hero.frameWidth > 0) {
				if (sprites[id].x - hero.x - hero.frameWidth >= sightRange) {
					sprites[id].x -= sprites[id].speedX;
					return;
				}
				// Kinds other than 0 and 5 chase: they step toward the player's middle height by a
				// full or half speedY, jitter when level, and keep closing horizontally until
				// about half a player width away.
				if (kind != 0 && kind != 5) {
					// 向玩家垂直靠近
					if (sprites[id].y + sprites[id].speedY <= hero.y + hero.frameHeight / 2)
						sprites[id].y += sprites[id].speedY;
					else if (sprites[id].y + sprites[id].speedY / 2 <= hero.y + hero.frameHeight / 3)
						sprites[id].y += sprites[id].speedY / 2;
					else if (sprites[id].y - sprites[id].speedY > hero.y + hero.frameHeight / 2)
						sprites[id].y -= sprites[id].speedY;
					else if (sprites[id].y - sprites[id].speedY / 2 > hero.y + hero.frameHeight / 3)
						sprites[id].y -= sprites[id].speedY / 2;
					else
						sprites[id].y += randomSigned(12);
					if (sprites[id].y < GameData.topLimits[GameCanvas.chapter])
						sprites[id].y = GameData.topLimits[GameCanvas.chapter] + 2;
					if (sprites[id].x - hero.x - sprites[id].speedX - (hero.frameWidth >> 1) > 0)
						sprites[id].x -= sprites[id].speedX;
					return;
				}
				// 与玩家在同一水平线上时发射
				if (Math.abs(sprites[id].y + (kind == 0 ? 18 : 6) - hero.frameHeight / 2 - hero.y) < hero.frameHeight
						/ 2 + 6) {
					if (sprites[id].tick < sprites[id].maxTicks) {
						sprites[id].x += sprites[id].speedX + 3;
						return;
					}
					sprites[id].frameCol = 2;
					sprites[id].tick = 0;
					enemyShoot(dirLeft, kind, sprites[id]);
					sprites[id].x += sprites[id].speedX << 1;
					return;
				}
				// When not lined up, a shooter steps toward the player's middle by 2, 1 or half of
				// speedY, taking the largest step that does not overshoot, and then backs off 5 to
				// 24 pixels.
				if (sprites[id].y + sprites[id].speedY * 2 <= hero.y + (hero.frameHeight >> 1))
					sprites[id].y += sprites[id].speedY * 2;
				else if (sprites[id].y + sprites[id].speedY <= hero.y + (hero.frameHeight >> 1))
					sprites[id].y += sprites[id].speedY;
				else if (sprites[id].y + sprites[id].speedY / 2 <= hero.y + (hero.frameHeight >> 1))
					sprites[id].y += sprites[id].speedY / 2;
				else if (sprites[id].y - sprites[id].speedY * 2 >= hero.y + (hero.frameHeight >> 1))
					sprites[id].y -= sprites[id].speedY * 2;
				else if (sprites[id].y - sprites[id].speedY >= hero.y + (hero.frameHeight >> 1))
					sprites[id].y -= sprites[id].speedY;
				else if (sprites[id].y - sprites[id].speedY / 2 >= hero.y + (hero.frameHeight >> 1))
					sprites[id].y -= sprites[id].speedY / 2;
				else
					sprites[id].y += randomSigned(sprites[id].speedY * 2);
				if (sprites[id].y < GameData.topLimits[GameCanvas.chapter])
					sprites[id].y = GameData.topLimits[GameCanvas.chapter];
				sprites[id].x += randomAbs(20) + 5;
				return;
			}
			// 检测身体接触
			if (hero.hp > 0 && sprites[id].x - hero.x - hero.frameWidth <= 0 && sprites[id].x - hero.x >= 0
					&& Math.abs(sprites[id].y + sprites[id].frameHeight / 2 - hero.frameHeight / 2 - hero.y) <= sprites[id].frameHeight
							/ 2 + hero.frameHeight / 2 - 8
					&& kind != 0 && kind != 5) {
				// Until the attack interval has passed, a touching sprite just wobbles away rather
				// than biting.
				if (sprites[id].tick < sprites[id].maxTicks) {
					sprites[id].x += sprites[id].speedX;
					sprites[id].y += randomSigned(sprites[id].speedY);
					return;
				}
				touching = true;
			}
			// Kinds 1, 2 and 6 deal their damage on contact. Kind 6 is spent by it: it deactivates
			// and leaves an in-place explosion through enemyShoot. Setting tick to -3 adds three
			// ticks to the next interval; for example, with maxTicks 1 the next bite comes four
			// updates later.
			if ((kind == 2 || kind == 1 || kind == 6) && touching) {
				if (kind == 1) {
					sprites[id].frameCol = 2;
				} else if (kind == 2) {
					sprites[id].frameCol = 1;
				} else {
					sprites[id].active = 0;
					enemyShoot(dirLeft, kind, sprites[id]);
					sprites[id].x += randomAbs(15) + 8;
				}
				sprites[id].tick = -3;
				hero.hp -= sprites[id].damage;
				GameCanvas.currentHp = hero.hp;
				hero.x -= 10;
				GameCanvas.faceFrame = 4;
				sprites[id].x += 15;
				GameCanvas.hitCount++;
				if (hero.hp <= 0)
					GameCanvas.deathCount++;
			}
			// Any contact flags a player hit. updateGame then shows a hurt frame chosen by hitKind
			// for one shake tick, and every enemy backs off while the flag is set.
			if (touching) {
				GameCanvas.hitKind = sprites[id].kind;
				GameCanvas.playerHit = true;
				GameCanvas.hitShakeFrames = 1;
				return;
			}
			// Idle drift moves 0 or speedY per tick, upward when vDir is 1, and then clamps
			// between the top limit and a random margin of 4 to 13 pixels above the bottom.
			int drift = randomAbs(2) * sprites[id].speedY * (sprites[id].vDir == 1 ? -1 : 1);
			sprites[id].y += drift;
			int top = GameData.topLimits[GameCanvas.chapter];
			int margin = randomAbs(10) + 4;
			if (sprites[id].y < top)
				sprites[id].y = top + randomAbs(sprites[id].speedY);
			else if (screenHeight - sprites[id].y - sprites[id].frameHeight / 2 < margin)
				sprites[id].y = screenHeight - margin - sprites[id].frameHeight - randomAbs(sprites[id].speedY * 3);
			// In menu mode, sprites are pulled back toward mid-screen so they stay in view behind
			// the menu.
			if (game.menuMode) {
				if (sprites[id].y - screenHeight / 2 > 25)
					sprites[id].y -= 15;
				else if (screenHeight / 2 - sprites[id].y > 15)
					sprites[id].y += 12;
			}
			sprites[id].x -= sprites[id].speedX;
		} catch (Exception e) {
			logError("gmFishEnemyAI 2 err:" + e + "sin=");
		}
	}

	/**
	 * Places the kinds that ignore the usual layout patterns. Mines go near the top in mode 1 and
	 * anywhere in the open water otherwise. Kind 4 sits on the ground line, and kind 7 waits below
	 * the screen. Members are spaced two widths apart, or three for kind 7.
	 */
	private void initSpriteGroup(Sprite[] sprites, int animBase, int count, int mode, int kind, int dx, int dh,
			int ground, int dw) {
		try {
			int top = GameData.topLimits[GameCanvas.chapter];
			if (kind == 3) {
				switch (mode) {
				case 1:
					for (short m = 0; m < count; m++) {
						if (m >= sprites.length)
							return;
						sprites[animBase + m].y = top + randomAbs(dh << 2);
						sprites[animBase + m].x = dx + (dw << 1) * m;
					}
					break;
				default:
					for (short m = 0; m < count; m++) {
						if (m >= sprites.length)
							return;
						sprites[animBase + m].y = top + randomAbs(screenHeight - top - ground - dh);
						sprites[animBase + m].x = dx + (dw << 1) * m;
					}
					break;
				}
			} else if (kind == 4) {
				short baseY = (short) (screenHeight - ground - dh);
				for (short m = 0; m < count; m++) {
					if (m >= sprites.length)
						return;
					sprites[animBase + m].y = baseY;
					sprites[animBase + m].x = dx + (dw << 1) * m;
				}
			} else if (kind == 7) {
				short baseY = (short) (screenHeight + 8); // 从屏幕下方升起
				for (short m = 0; m < count; m++) {
					if (m >= sprites.length)
						return;
					// Kind 7 gets a random starting tick of -19 to 19, so neighbors rise out of
					// step, and frame column 0 or 1. Its layer is 0.
					sprites[animBase + m].rangeY = dh;
					sprites[animBase + m].tick = randomSigned(20);
					sprites[animBase + m].frameCol = randomAbs(2);
					sprites[animBase + m].variant = 0;
					sprites[animBase + m].y = baseY;
					sprites[animBase + m].x = dx + dw * 3 * m;
				}
			}
		} catch (Exception e) {
			logError("gmGMSpriteInit2 err:" + e);
		}
	}

	/**
	 * Mine AI. A destroyed mine explodes where it is. A mine touching the player damages and
	 * knocks the player and then explodes. Otherwise tier decides the movement: tier 7 or more
	 * turns toward the player, tier 5 or more patrols within rangeX and rangeY, and tier 4 stays
	 * still.
	 */
	private void updateMineSprite(Sprite[] sprites, Sprite hero, int id, int kind, int[] offsets, int[] tileIds) {
		try {
			if (sprites[id] == null)
				return;
			if (sprites[id].y < GameData.topLimits[GameCanvas.chapter])
				sprites[id].y = GameData.topLimits[GameCanvas.chapter] + randomAbs(sprites[id].speedY);
			if (sprites[id].hp <= 0) {
				sprites[id].active = 0;
				// Type 3 makes enemyShoot set up an explosion at the mine's position instead of a
				// moving bullet.
				enemyShoot(dirLeft, 3, sprites[id]);
				return;
			}
			// 水雷与玩家的碰撞检测
			if (Math.abs(sprites[id].x * 2 + sprites[id].frameWidth - hero.frameWidth - hero.x * 2) < sprites[id].frameWidth
					+ hero.frameWidth + 6
					&& Math.abs(sprites[id].y * 2 + sprites[id].frameHeight - hero.frameHeight - hero.y * 2) < sprites[id].frameHeight
							+ hero.frameHeight + 6
					&& hero.hp > 0) {
				hero.hp -= sprites[id].damage;
				GameCanvas.currentHp = hero.hp;
				hero.x += randomSigned(5) + 2;
				hero.y += randomSigned(5);
				GameCanvas.faceFrame = 4;
				GameCanvas.hitCount++;
				if (hero.hp <= 0)
					GameCanvas.deathCount++;
				sprites[id].active = 0;
				enemyShoot(dirLeft, kind, sprites[id]);
				GameCanvas.hitKind = sprites[id].kind;
				GameCanvas.playerHit = true;
				GameCanvas.hitShakeFrames = 1;
				return;
			}
			// Tracking sets vDir toward the player's middle height, and hDir toward the player
			// only when the player is within sightRange on either side.
			if (sprites[id].tier >= 7) { // 追踪玩家
				if (sprites[id].y < hero.y + hero.frameHeight / 2)
					sprites[id].vDir = dirDown;
				else if (sprites[id].y > hero.y + hero.frameHeight / 2)
					sprites[id].vDir = dirUp;
				if (hero.x - sprites[id].x > 0 && hero.x - sprites[id].x <= sprites[id].sightRange)
					sprites[id].hDir = dirRight;
				else if (sprites[id].x - hero.x - hero.frameWidth > 0
						&& sprites[id].x - hero.x - hero.frameWidth <= sprites[id].sightRange)
					sprites[id].hDir = dirLeft;
			}
			if (sprites[id].tier >= 5) {
				// Patrol turns back on each axis once that axis's offset reaches its range.
				if (Math.abs(sprites[id].offsetY) >= sprites[id].rangeY) {
					if (sprites[id].vDir == dirDown)
						sprites[id].vDir = dirUp;
					else
						sprites[id].vDir = dirDown;
				}
				if (Math.abs(sprites[id].offsetX) >= sprites[id].rangeX) {
					if (sprites[id].hDir == dirRight)
						sprites[id].hDir = dirLeft;
					else
						sprites[id].hDir = dirRight;
				}
				// For tiers up to 7, the step is multiplied by -1, 0 or 1, so those mines twitch
				// and pause instead of gliding.
				int dy = sprites[id].speedY * (sprites[id].vDir == dirDown ? 1 : -1);
				if (sprites[id].tier <= 7) // 移动速度有波动
					dy = randomSigned(2) * dy;
				sprites[id].y += dy;
				sprites[id].offsetY += dy;
				int dx = sprites[id].speedX * (sprites[id].hDir == dirRight ? 1 : -1);
				if (sprites[id].tier <= 7)
					dx = randomSigned(2) * dx;
				sprites[id].x += dx;
				sprites[id].offsetX += dx;
				if (sprites[id].y < GameData.topLimits[GameCanvas.chapter])
					sprites[id].y = GameData.topLimits[GameCanvas.chapter] + randomAbs(sprites[id].speedY);
				// 17 pixels above the bottom is the lowest a mine may go.
				if (sprites[id].y > screenHeight - 17) {
					sprites[id].y = screenHeight - 17;
					return;
				}
			}
		} catch (Exception e) {
			logError("gmshuileiAI err:" + e + " sin=");
		}
	}

	/**
	 * AI for kind 4, a bottom dweller. While tick is below maxTicks, it sinks to the bottom and
	 * creeps right toward the player within rangeX. After that, it strikes when the player is low
	 * and overlapping: it either hits, if it already reaches the player's lower edge, or rises
	 * toward the player. Otherwise it resets its tick, settles and jitters.
	 */
	private void updateSwimSprite(Sprite[] sprites, Sprite hero, int id, int kind, int[] offsets, int[] tileIds) {
		if (sprites[id] != null && sprites[id].active != 0) {
			if (sprites[id].hp <= 0) {
				// Dying takes 3 frame columns while sinking half speedY each tick.
				if (sprites[id].frameCol <= 2) {
					sprites[id].frameCol++;
					sprites[id].y += sprites[id].speedY / 2;
					return;
				}
				sprites[id].active = 0;
				return;
			}
			if (sprites[id].tick < sprites[id].maxTicks) {
				sprites[id].tick++;
				sprites[id].y += sprites[id].speedY;
				if (screenHeight - sprites[id].y - sprites[id].frameHeight < 0)
					sprites[id].y = screenHeight - sprites[id].frameHeight;
				if (sprites[id].x + sprites[id].speedX <= hero.x && sprites[id].offsetX <= sprites[id].rangeX) {
					sprites[id].x += sprites[id].speedX;
					sprites[id].offsetX += sprites[id].speedX;
					return;
				}
				sprites[id].x += randomSigned(sprites[id].speedX);
				return;
			}
			sprites[id].frameCol = ++sprites[id].frameCol % 3;
			// The strike applies only when the player's lower edge is within sightRange of the
			// screen bottom and the horizontal centers overlap.
			if (screenHeight - hero.y - hero.frameHeight < sprites[id].sightRange
					&& Math.abs(sprites[id].x + sprites[id].frameWidth / 2 - hero.frameWidth / 2 - hero.x) <= sprites[id].frameWidth
							/ 2 + hero.frameWidth / 2) {
				if (sprites[id].y - hero.y - hero.frameHeight < 0) {
					if (hero.hp > 0) {
						// A landed strike resets tick to 0, so the creep phase repeats before the
						// next strike.
						sprites[id].tick = 0;
						hero.hp -= sprites[id].damage;
						GameCanvas.currentHp = hero.hp;
						hero.x += randomSigned(10);
						hero.y += randomSigned(10);
						GameCanvas.faceFrame = 4;
						sprites[id].y += sprites[id].speedY;
						GameCanvas.hitCount++;
						if (hero.hp <= 0)
							GameCanvas.deathCount++;
						GameCanvas.hitKind = sprites[id].kind;
						GameCanvas.playerHit = true;
						GameCanvas.hitShakeFrames = 1;
					}
					return;
				}
				// Rises by twice speedY, or by speedY, without passing the player's top.
				if (sprites[id].y - (sprites[id].speedY << 1) >= hero.y)
					sprites[id].y -= sprites[id].speedY << 1;
				else if (sprites[id].y - sprites[id].speedY >= hero.y)
					sprites[id].y -= sprites[id].speedY;
				if (sprites[id].x + sprites[id].speedX <= hero.x && sprites[id].offsetX <= sprites[id].rangeX) {
					sprites[id].x += sprites[id].speedX;
					sprites[id].offsetX += sprites[id].speedX;
				}
				return;
			}
			sprites[id].tick = 0;
			if (screenHeight - sprites[id].y - sprites[id].frameHeight > sprites[id].speedY)
				sprites[id].y += sprites[id].speedY;
			sprites[id].x += randomSigned(sprites[id].speedX);
			return;
		}
	}

	/**
	 * AI for kind 7, which rises from below on a cycle. It waits until tick reaches maxTicks,
	 * rises speedY per update until it has risen one frame height, holds for two more updates, and
	 * then drops back below the screen. For example, with speedY 4 and frame height 20, it rises
	 * in five steps to offset -20, the snap step then moves 0, and it resets three updates later.
	 */
	private void updateShooterSprite(Sprite[] sprites, Sprite hero, int kind, int idx) {
		try {
			if (kind != 7 || sprites[idx] == null)
				return;
			if (sprites[idx].rangeY != sprites[idx].frameHeight)
				sprites[idx].rangeY = sprites[idx].frameHeight;
			sprites[idx].frameCol = ++sprites[idx].frameCol % sprites[idx].frameCols;
			// Damage is checked every update, whatever the phase: the player's lower edge must be
			// below the sprite's top + 2, and horizontal overlap is narrowed by 20 pixels. No
			// damage is dealt while the player is already reeling.
			if (!GameCanvas.playerHit
					&& Math.abs(sprites[idx].x + sprites[idx].frameWidth / 2 - hero.frameWidth / 2 - hero.x) <= sprites[idx].frameWidth
							/ 2 + hero.frameWidth / 2 - 20
					&& hero.y + hero.frameHeight > sprites[idx].y + 2 && hero.hp > 0) {
				hero.hp -= sprites[idx].damage;
				GameCanvas.currentHp = hero.hp;
				hero.x += randomSigned(10);
				hero.y += randomSigned(10);
				GameCanvas.faceFrame = 4;
				GameCanvas.hitKind = sprites[idx].kind;
				GameCanvas.playerHit = true;
				GameCanvas.hitShakeFrames = 1;
				GameCanvas.hitCount++;
				if (hero.hp <= 0)
					GameCanvas.deathCount++;
			}
			if (sprites[idx].tick < sprites[idx].maxTicks) { // 发射间隔
				sprites[idx].tick++;
				return;
			}
			if (sprites[idx].tick == sprites[idx].maxTicks) {
				if (-sprites[idx].offsetY + sprites[idx].speedY <= sprites[idx].frameHeight) {
					sprites[idx].y -= sprites[idx].speedY;
					sprites[idx].offsetY -= sprites[idx].speedY;
					return;
				}
				if (-sprites[idx].offsetY <= sprites[idx].frameHeight) {
					// A final partial step makes the total rise exactly one frame height, using
					// frameHeight + offsetY as the remainder.
					sprites[idx].y -= sprites[idx].frameHeight + sprites[idx].offsetY;
					sprites[idx].tick++;
					return;
				}
				sprites[idx].tick++;
				return;
			}
			sprites[idx].tick++;
			if (sprites[idx].tick >= sprites[idx].maxTicks + 3) {
				// 重新发射
				sprites[idx].offsetY = 0;
				sprites[idx].tick = 0;
				sprites[idx].y = screenHeight + 8;
				return;
			}
		} catch (Exception e) {
			logError("gmwuanwoAI err:" + e + " sin=");
		}
	}

	/**
	 * AI for kind 8, which uses many sheet columns: 6 to 10 for swimming, 5 for closing in, 4 for
	 * stinging, 3 and 0 for passing and 12 for death. Far in its sight it swims in fast while
	 * lining up. Near, it closes more slowly. In contact, it stings once its interval has passed.
	 * Just past the player it darts away. Otherwise it eases back to the swim frames and patrols
	 * within its ranges.
	 */
	private void updateJellyfishSprite(Sprite[] sprites, Sprite hero, int id, int kind, int[] offsets, int[] tileIds) {
		try {
			if (kind != 8 || sprites[id] == null || sprites[id].active == 0)
				return;
			if (sprites[id].hp <= 0) {
				if (sprites[id].frameCol < 12) {
					sprites[id].frameCol = 12;
					sprites[id].y += sprites[id].speedY << 1;
					return;
				}
				sprites[id].active = 0;
				return;
			}
			sprites[id].tick++;
			if (hero.hp > 0 && sprites[id].x - hero.x - hero.frameWidth <= sprites[id].sightRange
					&& sprites[id].x - hero.x - hero.frameWidth > 0) {
				if (sprites[id].x - hero.x - hero.frameWidth >= sprites[id].sightRange / 2) {
					// Cycles swim columns 6 to 10; for example, column 7 becomes 6 + 8 % 5 = 9.
					sprites[id].frameCol = 6 + (sprites[id].frameCol + 1) % 5; // 游动帧
					if (sprites[id].y + sprites[id].speedY < hero.y + hero.frameHeight / 2)
						sprites[id].y += sprites[id].speedY;
					else if (sprites[id].y - sprites[id].speedY > hero.y + hero.frameHeight / 2)
						sprites[id].y -= sprites[id].speedY;
					else if (sprites[id].y - sprites[id].speedY * 2 > hero.y + hero.frameHeight / 2)
						sprites[id].y -= sprites[id].speedY * 2;
					else if (sprites[id].y + sprites[id].speedY * 2 < hero.y + hero.frameHeight / 2)
						sprites[id].y += sprites[id].speedY * 2;
					else if (sprites[id].y - sprites[id].speedY / 2 > hero.y + hero.frameHeight / 2)
						sprites[id].y -= sprites[id].speedY / 2;
					else if (sprites[id].y + sprites[id].speedY / 2 < hero.y + hero.frameHeight / 2)
						sprites[id].y += sprites[id].speedY / 2;
					else
						sprites[id].y -= sprites[id].speedY;
					sprites[id].x -= sprites[id].speedX * 2;
					return;
				}
				sprites[id].frameCol = 5;
				if (sprites[id].y + sprites[id].speedY < hero.y + hero.frameHeight / 2)
					sprites[id].y += sprites[id].speedY;
				else if (sprites[id].y + sprites[id].speedY / 2 < hero.y + hero.frameHeight / 2)
					sprites[id].y += sprites[id].speedY / 2;
				else if (sprites[id].y - sprites[id].speedY > hero.y + hero.frameHeight / 3)
					sprites[id].y -= sprites[id].speedY;
				else if (sprites[id].y - sprites[id].speedY / 2 > hero.y + hero.frameHeight / 3)
					sprites[id].y -= sprites[id].speedY / 2;
				else
					sprites[id].y += randomSigned(sprites[id].speedY + 5);
				if (sprites[id].x - hero.x - hero.frameWidth >= 0)
					sprites[id].x -= sprites[id].speedX;
				return;
			}
			if (hero.hp > 0 && sprites[id].x - hero.x - hero.frameWidth <= 0
					&& Math.abs(sprites[id].y - hero.frameHeight / 2 - hero.y) < hero.frameHeight / 2 + 15
					&& Math.abs(sprites[id].x + sprites[id].frameWidth / 2 - hero.frameWidth / 2 - hero.x) < sprites[id].frameWidth
							/ 2 + hero.frameWidth / 2 - 5) {
				// A sting resets the tick, knocks the player back and pushes the sprite away.
				// Before the interval is up, it hovers at the player's middle instead.
				if (sprites[id].tick >= sprites[id].maxTicks) {
					sprites[id].frameCol = 4; // 攻击帧
					sprites[id].tick = 0;
					hero.hp -= sprites[id].damage;
					GameCanvas.currentHp = hero.hp;
					hero.x -= 10;
					hero.y -= 5;
					GameCanvas.faceFrame = 4;
					sprites[id].x += randomAbs(10) + 10;
					sprites[id].y += randomAbs(5) + 5;
					GameCanvas.hitCount++;
					if (hero.hp <= 0)
						GameCanvas.deathCount++;
					GameCanvas.hitKind = sprites[id].kind;
					GameCanvas.playerHit = true;
					GameCanvas.hitShakeFrames = 1;
					return;
				}
				sprites[id].y = hero.y + hero.frameHeight / 2 + randomSigned(sprites[id].speedY);
				sprites[id].x += randomSigned(sprites[id].speedX) + 4;
				return;
			}
			// Once it has passed the player by less than 10 pixels, it swims right at twice speed.
			// It dodges vertically away from the player's half of the screen while still
			// vertically close.
			if (sprites[id].x - hero.x - hero.frameWidth < 10 && hero.hp > 0) {
				if (sprites[id].frameCol < 4)
					sprites[id].frameCol = 0;
				if (hero.y + hero.frameHeight < screenHeight / 2)
					sprites[id].vDir = dirDown;
				else
					sprites[id].vDir = dirUp;
				if (Math.abs((sprites[id].y << 1) + sprites[id].frameHeight - hero.frameHeight - (hero.y << 1)) < sprites[id].frameHeight
						+ hero.frameHeight + 10) {
					sprites[id].y += sprites[id].speedY * 2 * (sprites[id].vDir == dirUp ? -1 : 1);
					if (sprites[id].y < GameData.topLimits[GameCanvas.chapter])
						sprites[id].y = GameData.topLimits[GameCanvas.chapter] + 2;
				}
				sprites[id].x += sprites[id].speedX * 2;
				if (sprites[id].x - hero.x - hero.frameWidth >= 0)
					sprites[id].frameCol = 3;
				return;
			}
			// Eases back to swimming one step per update, 0 to 3 to 6 and then 4, 5 or 6 to 7,
			// before patrol movement resumes.
			if (sprites[id].frameCol == 0) {
				sprites[id].frameCol = 3;
				return;
			}
			if (sprites[id].frameCol == 3) {
				sprites[id].frameCol = 6;
				return;
			}
			if (sprites[id].frameCol == 4 || sprites[id].frameCol == 5 || sprites[id].frameCol == 6) {
				sprites[id].frameCol = 7;
				return;
			}
			if (Math.abs(sprites[id].offsetX) > sprites[id].rangeX) {
				if (sprites[id].hDir == dirLeft)
					sprites[id].hDir = dirRight;
				else
					sprites[id].hDir = dirLeft;
			}
			if (Math.abs(sprites[id].offsetY) > sprites[id].rangeY) {
				if (sprites[id].vDir == dirUp)
					sprites[id].vDir = dirDown;
				else
					sprites[id].vDir = dirUp;
			}
			int driftY = randomAbs(2) * sprites[id].speedY * (sprites[id].vDir == 1 ? -1 : 1);
			sprites[id].y += driftY;
			sprites[id].offsetY += driftY;
			int driftX = sprites[id].speedX * (sprites[id].hDir == 1 ? -1 : 1);
			sprites[id].x += driftX;
			sprites[id].offsetX += driftX;
			// Keeps the sprite above two thirds of the height of the ground tile under its center,
			// or 10 pixels over a gap.
			int tile = getBGImageIndex(sprites[id].x + sprites[id].frameWidth / 2, 1, offsets, tileIds);
			int clearance = 10;
			if (tile >= 0)
				clearance = game.tileHeights[tile] * 2 / 3;
			if (sprites[id].y < GameData.topLimits[GameCanvas.chapter])
				sprites[id].y = GameData.topLimits[GameCanvas.chapter] + randomAbs(sprites[id].speedY);
			else if (screenHeight - sprites[id].y - sprites[id].frameHeight < clearance)
				sprites[id].y = screenHeight - clearance - sprites[id].frameHeight - randomAbs(sprites[id].speedY * 3);
			if (game.menuMode) {
				if (sprites[id].y - screenHeight / 2 > 50) {
					sprites[id].y -= 10;
					return;
				}
				if (screenHeight / 2 - sprites[id].y > 35) {
					sprites[id].y += 12;
					return;
				}
			}
		} catch (Exception e) {
			logError("gmShuiMuAI err:" + e + " sin=");
		}
	}

	/**
	 * Fills the next enemy bullet slot. head and tail count bullets issued, so a slot is free only
	 * while fewer than the pool size lie between them; for example, with 12 slots, head 3 and tail
	 * 15 the pool is full and the shot is dropped. Type 0 becomes a short-lived bullet of kind 9
	 * in front of the shooter. Type 5 becomes a moving bullet of kind 5. Every other type becomes
	 * an explosion at the shooter's position.
	 */
	private void enemyShoot(int direction, int type, Sprite shooter) {
		try {
			int j = -1;
			if (game.enemyBulletTail - game.enemyBulletHead < game.enemyBullets.length) {
				j = game.enemyBulletTail % game.enemyBullets.length;
				game.enemyBulletTail++;
			}
			if (j < 0)
				return;
			resetBullet(game.enemyBullets[j]);
			// A head of -1 means the pool is empty since the last initBulletPools. The first shot
			// starts the live run here.
			if (game.enemyBulletHead < 0)
				game.enemyBulletHead = j; // 设置起始索引
			// 设置子弹属性
			game.enemyBullets[j].type = type;
			game.enemyBullets[j].damage = shooter.damage;
			if (type == 0) {
				game.enemyBullets[j].kind = 9;
			} else {
				if (type != 5) {
					// 直接在原地爆炸
					game.enemyBullets[j].x = shooter.x;
					game.enemyBullets[j].y = shooter.y;
					// hit true with age -1 sends the bullet straight into updateEnemyBullet's
					// explosion setup on its next update.
					game.enemyBullets[j].age = -1;
					game.enemyBullets[j].hit = true;
					return;
				}
				game.enemyBullets[j].kind = 5;
			}
			game.enemyBullets[j].width = game.bulletSizes[game.enemyBullets[j].kind][0];
			game.enemyBullets[j].height = game.bulletSizes[game.enemyBullets[j].kind][1];
			game.enemyBullets[j].dir = direction;
			// 设置初始位置
			if (type == 5) {
				game.enemyBullets[j].x = shooter.x;
				game.enemyBullets[j].y = shooter.y + 6;
				// A type 5 bullet travels 8 pixels per update for up to 90.
				game.enemyBullets[j].speed = 8;
				game.enemyBullets[j].range = 90;
				return;
			}
			if (type == 0) {
				// A type 0 bullet is placed so it overlaps the shooter's front edge.
				// updateEnemyBullet retires it after two updates, so it acts as a brief strike.
				game.enemyBullets[j].x = shooter.x - game.enemyBullets[j].width + 15;
				game.enemyBullets[j].y = shooter.y - 18 + 10;
				return;
			}
		} catch (Exception e) {
			logError("enemyshoot err:" + e + " sin=");
		}
	}

	/**
	 * Creates the pools once, 16 player bullets and 12 enemy bullets, and empties both logically
	 * on every call by resetting head to -1 and tail to 0. Bullets left from an earlier stage are
	 * neither drawn nor updated again.
	 */
	public final void initBulletPools() {
		if (game.playerBullets == null) {
			game.playerBullets = new Bullet[16];
			for (int i = 0; i < game.playerBullets.length; i++) {
				game.playerBullets[i] = new Bullet();
			}
			System.gc();
		}
		// 重置子弹对象池索引
		game.playerBulletHead = -1;
		game.playerBulletTail = 0;
		if (game.enemyBullets == null) {
			game.enemyBullets = new Bullet[12];
			for (int i = 0; i < game.enemyBullets.length; i++) {
				game.enemyBullets[i] = new Bullet();
			}
			System.gc();
		}
		game.enemyBulletHead = -1;
		game.enemyBulletTail = 0;
	}

	/**
	 * Clears motion and animation state. type, kind, damage, position and direction are left for
	 * the caller to set.
	 */
	public final void resetBullet(Bullet sp) {
		sp.age = 0;
		sp.frameCol = 0;
		sp.travel = 0;
		sp.speed = 0;
		sp.height = 0;
		sp.width = 0;
		sp.done = false;
		sp.hit = false;
		sp.range = 0;
		sp.frameRow = 0;
	}

	/**
	 * Walks each pool from head to tail. A finished bullet at the head moves head forward. A
	 * finished bullet behind a live one is skipped until the head reaches it. Only enemy bullet
	 * types 0, 3, 5 and 6 are updated.
	 */
	public final void updateBullets() {
		try {
			// 处理玩家子弹
			for (int id = game.playerBulletHead; id >= 0 && id < game.playerBulletTail; id++) {
				int j = id % game.playerBullets.length;
				if (game.playerBullets[j] != null && game.playerBullets[j].done) {
					if (id == game.playerBulletHead)
						game.playerBulletHead++;
					System.gc();
				} else if (game.playerBullets[j] != null) {
					updatePlayerBullet(GameCanvas.enemySprites, game.playerBullets, j);
				}
			}
			// 处理敌人子弹
			for (int id = game.enemyBulletHead; id >= 0; id++) {
				if (id >= game.enemyBulletTail)
					return;
				int j = id % game.enemyBullets.length;
				if (game.enemyBullets[j] != null && game.enemyBullets[j].done) {
					if (id == game.enemyBulletHead)
						game.enemyBulletHead++;
					System.gc();
				} else if (game.enemyBullets[j] != null
						&& (game.enemyBullets[j].type == 0 || game.enemyBullets[j].type == 6
								|| game.enemyBullets[j].type == 3 || game.enemyBullets[j].type == 5)) {
					updateEnemyBullet(GameCanvas.enemySprites, GameCanvas.focusSprite, j);
				}
			}
		} catch (Exception e) {
			logError("bulletManager err:" + e + " sin=");
		}
	}

	/**
	 * Advances one player bullet. After a hit, age 0 swaps in an explosion sheet (kind 8 for type
	 * 2, kind 6 otherwise) and later updates play its frames until the last one, one frame earlier
	 * for type 0. In flight, it ends at its range, scans for an enemy to hit, and otherwise moves.
	 */
	private void updatePlayerBullet(Sprite[] sprites, Bullet[] bullets, int i) {
		try {
			if (bullets[i].done)
				return;
			if (bullets[i].hit) {
				if (bullets[i].age == 0) {
					// 切换为爆炸效果
					if (bullets[i].type == 2)
						bullets[i].kind = 8;
					else
						bullets[i].kind = 6;
					bullets[i].width = game.bulletSizes[bullets[i].kind][0];
					bullets[i].height = game.bulletSizes[bullets[i].kind][1];
					if (bullets[i].dir == 0)
						bullets[i].y += bullets[i].width;
					else if (bullets[i].dir == 2)
						bullets[i].y -= bullets[i].width - 3;
					bullets[i].x += bullets[i].width + 5;
					bullets[i].frameCol = 0;
					bullets[i].frameRow = 0;
				} else {
					int blank = 0;
					if (bullets[i].type == 0)
						blank = 1;
					if (bullets[i].frameCol < GameData.bulletFrames[bullets[i].kind][0] - 1 - blank)
						bullets[i].frameCol++;
					else
						bullets[i].done = true;
				}
				bullets[i].age++;
				return;
			}
			bullets[i].age++;
			// A type 2 bullet animates by stepping its sheet kind from 1 up to 4.
			if (bullets[i].type == 2 && bullets[i].kind < 4)
				bullets[i].kind++;
			if (bullets[i].travel >= bullets[i].range) {
				bullets[i].done = true;
				return;
			}
			// 检测与敌人的碰撞
			int di = game.firstSpriteIndex;
			// Only enemies from the window start and within 120 pixels ahead of the bullet are
			// tested. Centers must overlap with 2 pixels of slack on each axis, and enemies with
			// no health left are passed over.
			while (di < sprites.length && (sprites[di] == null || sprites[di].x - bullets[i].x <= 120)) {
				if (sprites[di] != null && sprites[di].x + sprites[di].frameWidth < bullets[i].x
						|| sprites[di] == null || i >= bullets.length || sprites[di].hp <= 0
						|| Math.abs(bullets[i].x + bullets[i].width / 2 - sprites[di].x - sprites[di].frameWidth / 2) >= bullets[i].width
								/ 2 + sprites[di].frameWidth / 2 - 2
						|| Math.abs(bullets[i].y + bullets[i].height / 2 - sprites[di].y - sprites[di].frameHeight / 2) >= bullets[i].height
								/ 2 + sprites[di].frameHeight / 2 - 2) {
					di++;
					continue;
				}
				bullets[i].hit = true;
				bullets[i].age = 0;
				// Score comes from the enemy's kind. sessionRecord counts hits on living enemies,
				// and a hit mine explodes at once.
				GameCanvas.score += GameData.killScores[sprites[di].kind];
				GameCanvas.faceFrame = 3;
				if (sprites[di].hp > 0) {
					GameCanvas.sessionRecord++;
					if (sprites[di].kind == 3)
						enemyShoot(dirLeft, 3, sprites[di]);
				}
				sprites[di].hp -= bullets[i].damage;
				break;
			}
			if (bullets[i].hit)
				return;
			// Player shots are always fired with dir 1, so scrollSpeed is not added and a type 0
			// shot moves 16 per update. Its range of 140 ends it on the tenth update, when travel
			// has reached 144.
			bullets[i].x += bullets[i].speed + (bullets[i].dir != 1 ? GameCanvas.scrollSpeed : 0);
			bullets[i].travel += bullets[i].speed + (bullets[i].dir != 1 ? GameCanvas.scrollSpeed : 0);
		} catch (Exception e) {
			logError("playerBulletAI er:" + e + " sin=");
		}
	}

	/**
	 * Advances one enemy bullet. Explosions get a sheet kind from the bullet type (5 gives 10, 6
	 * gives 8, 3 gives 7) and play to the last frame, which also resets the player's face. Moving
	 * bullets expire at their range or the screen edge and damage the player when centers overlap.
	 */
	private void updateEnemyBullet(Sprite[] sprites, Sprite character, int i) {
		try {
			if (game.enemyBullets[i].done)
				return;
			if (game.enemyBullets[i].hit) {
				// enemyShoot leaves explosions at age -1, so this setup runs while age is still 0
				// or less, and frames start advancing after that.
				if (game.enemyBullets[i].age <= 0 && game.enemyBullets[i].type != 0) {
					if (game.enemyBullets[i].type == 5)
						game.enemyBullets[i].kind = 10;
					else if (game.enemyBullets[i].type == 6)
						game.enemyBullets[i].kind = 8;
					else if (game.enemyBullets[i].type == 3)
						game.enemyBullets[i].kind = 7;
					game.enemyBullets[i].width = game.bulletSizes[game.enemyBullets[i].kind][0];
					game.enemyBullets[i].height = game.bulletSizes[game.enemyBullets[i].kind][1];
					game.enemyBullets[i].frameCol = 0;
					game.enemyBullets[i].frameRow = 0;
				} else if (game.enemyBullets[i].type != 0) {
					if (game.enemyBullets[i].frameCol < GameData.bulletFrames[game.enemyBullets[i].kind][0] - 1) {
						game.enemyBullets[i].frameCol++;
					} else {
						GameCanvas.faceFrame = 0;
						game.enemyBullets[i].done = true;
					}
				} else {
					game.enemyBullets[i].done = true;
				}
				game.enemyBullets[i].age++;
				return;
			}
			game.enemyBullets[i].age++;
			if (game.enemyBullets[i].type == 5 && game.enemyBullets[i].frameCol < 1 && game.enemyBullets[i].age > 1)
				game.enemyBullets[i].frameCol = 1;
			if (game.enemyBullets[i].type == 0 && game.enemyBullets[i].age > 1) {
				game.enemyBullets[i].done = true;
				return;
			}
			if (game.enemyBullets[i].type != 0 && game.enemyBullets[i].travel >= game.enemyBullets[i].range
					|| game.enemyBullets[i].x + GameCanvas.scrollX <= 0) {
				game.enemyBullets[i].done = true;
				return;
			}
			if (Math.abs(game.enemyBullets[i].x + game.enemyBullets[i].width / 2 - character.frameWidth / 2
					- character.x) <= game.enemyBullets[i].width / 2 + character.frameWidth / 2 - 2
					&& Math.abs(game.enemyBullets[i].y + game.enemyBullets[i].height / 2 - character.frameHeight / 2
							- character.y) <= game.enemyBullets[i].height / 2 + character.frameHeight / 2 - 4) {
				game.enemyBullets[i].hit = true;
				game.enemyBullets[i].age = -1;
				GameCanvas.faceFrame = 4;
				if (character.hp > 0) {
					// Damage comes from the spriteParams row indexed by the bullet's type, and the
					// hit marks the player as reeling.
					character.hp -= spriteParams[game.enemyBullets[i].type][8];
					GameCanvas.currentHp = character.hp;
					character.x += randomSigned(10);
					character.y += randomSigned(10);
					GameCanvas.faceFrame = 4;
					GameCanvas.hitCount++;
					if (character.hp <= 0)
						GameCanvas.deathCount++;
					GameCanvas.hitKind = game.enemyBullets[i].type;
					GameCanvas.playerHit = true;
					GameCanvas.hitShakeFrames = 1;
				}
			}
			if (game.enemyBullets[i].hit)
				return;
			if (game.enemyBullets[i].travel >= game.enemyBullets[i].range
					|| game.enemyBullets[i].x < GameCanvas.scrollX
					|| game.enemyBullets[i].y <= GameData.topLimits[GameCanvas.chapter]) {
				game.enemyBullets[i].done = true;
				return;
			}
			if (game.enemyBullets[i].dir == dirRight) {
				game.enemyBullets[i].x += game.enemyBullets[i].speed;
				game.enemyBullets[i].travel += game.enemyBullets[i].speed;
				return;
			}
			if (game.enemyBullets[i].dir == dirLeft) {
				game.enemyBullets[i].x -= game.enemyBullets[i].speed;
				game.enemyBullets[i].travel += game.enemyBullets[i].speed;
				return;
			}
		} catch (Exception e) {
			logError("enemyBulletAI err:" + e + " sin=");
		}
	}

	/**
	 * End-of-stage sequence, stepped by frameTick. Tick 0 picks the first message, which differs
	 * for chapter 4 and the trial build. From tick 16 the second message shows, and from tick 25
	 * the player glides to the right edge by covering 1 / (41 - tick) of the remaining distance
	 * each tick, so tick 40 covers all of it. For example, 100 pixels left at tick 25 moves 100 /
	 * 16 = 6. After tick 40, the next sublevel, chapter or finish screen is set up.
	 */
	public final void finishBlock() {
		try {
			advanceFrame();
			if (GameCanvas.frameTick <= 40L) {
				if (GameCanvas.frameTick == 0L) {
					// A message string is chosen; only which one depends on the chapter and trial
					// flag.
					if (GameCanvas.chapter != 4 && !game.trialVersion) {
						game.finishMessage = "\u5e72\u5f97\u6f02\u4eae!!";
					} else {
						game.finishMessage = !game.trialVersion ? "\u795d\u8d3a\u4f60\u4efb\u52a1\u5b8c\u6210!!"
								: "\u8bd5\u73a9\u7248\u53ea\u6709\u4e00\u5c0f\u5173!";
					}
				}
				if (!game.trialVersion && GameCanvas.frameTick > 15L && GameCanvas.frameTick <= 40L
						&& GameCanvas.chapter != 4) {
					game.finishMessage = "\u9a6c\u4e0a\u7ee7\u7eed\u65b0\u7684\u4efb\u52a1!";
					if (GameCanvas.frameTick >= 25L) {
						// 玩家游出屏幕右侧
						Sprite p = GameCanvas.focusSprite;
						p.x = (int) (p.x + (screenWidth - GameCanvas.focusSprite.x - GameCanvas.scrollX)
								/ (41L - GameCanvas.frameTick));
					}
				}
				GameCanvas.frameTick += 1L;
				return;
			}
			// The player kind and top limit are set again for where play goes next, using the same
			// chapter tests as initGameStage.
			if (!game.trialVersion && GameCanvas.chapter > 1 && GameCanvas.chapter < 4
					|| GameCanvas.chapter == 1 && GameCanvas.subLevel >= 1) {
				game.advancedStage = true;
				GameCanvas.playerKind = 9;
				GameCanvas.focusSprite.kind = GameCanvas.playerKind;
			} else if (!game.trialVersion) {
				game.advancedStage = false;
				GameData.topLimits[GameCanvas.chapter] = GameData.defaultTopLimit;
			}
			// 进入下一关卡
			if (GameCanvas.subLevel < GameData.enemyKinds[GameCanvas.chapter].length || game.trialVersion) {
				// If this is not the last sublevel, the next one starts from scroll 0. On the last
				// sublevel of a chapter whose stageFlags entry is 1, play continues without
				// resetting the scroll. Otherwise the game moves to the next chapter at full
				// health, or shows the finish screen after the last chapter.
				if (GameCanvas.subLevel != GameData.enemyKinds[GameCanvas.chapter].length - 1 && !game.trialVersion) {
					game.firstPlay = false;
					resetStage(true);
					game.leftDialogue = game.readTextLine("/hd_game", GameCanvas.chapter, GameCanvas.subLevel + 1, 1);
				} else if (!game.trialVersion && game.stageFlags[GameCanvas.chapter] == 1) {
					game.firstPlay = false;
					resetStage(false);
					game.leftDialogue = game.readTextLine("/hd_game", GameCanvas.chapter, GameCanvas.subLevel + 1, 1);
				} else if (!game.trialVersion && GameCanvas.chapter < GameData.enemyKinds.length - 1) {
					resetStage(true);
					GameCanvas.subLevel = 0;
					GameCanvas.chapter++;
					GameCanvas.focusSprite.hp = spriteParams[GameCanvas.playerKind][11];
					GameCanvas.currentHp = GameCanvas.focusSprite.hp;
					game.firstPlay = true;
					game.state = 2;
					game.subState = 21;
					game.leftDialogue = game.readTextLine("/hd_menu", GameCanvas.chapter, game.lineIndex, 1);
				} else {
					initFinishScreen();
					game.showDetail = true;
				}
			}
			// Clearing the lock hands control back to updateGame's normal path on the next tick.
			game.stageLocked = false;
		} catch (Exception e) {
			System.out.println("proBlockFinish err:" + e);
		}
	}

	/**
	 * Per-tick play update. A locked stage runs the finish sequence. Key code -7 saves the
	 * position and opens the in-game menu. After that come movement or game-over handling,
	 * animation, hit shake, screen clamps and the end-of-level check.
	 */
	public final void updateGame() {
		if (game.stageLocked) {
			finishBlock();
			return;
		}
		// Everything the menu needs to return to is saved: scroll, chapter, both window starts and
		// the player's position.
		if (game.hasInput() && game.currentKeyPressed() && game.currentKeyCode() == -7) {
			// 打开游戏菜单, 保存当前状态
			GameCanvas.menuIndex = 0;
			GameCanvas.savedMenuIndex = GameCanvas.menuIndex;
			GameCanvas.savedScrollX = GameCanvas.scrollX;
			GameCanvas.savedChapter = GameCanvas.chapter;
			game.savedTileIndex = game.firstTileIndex;
			game.savedSpriteIndex = game.firstSpriteIndex;
			game.savedSpriteX = GameCanvas.focusSprite.x;
			game.savedSpriteY = GameCanvas.focusSprite.y;
			game.menuMode = true;
			if (!GameCanvas.gameOver) {
				// The item lists differ only in their first entry, chosen by whether the game is
				// over.
				int[] menu = { 8, 0, 1, 2, 3, 4, 5 };
				GameCanvas.menuItems = menu;
			} else {
				int[] menu = { 7, 0, 1, 2, 3, 4, 5 };
				GameCanvas.menuItems = menu;
			}
			if (game.isSoundOn())
				game.releaseSounds();
			initMainMenuBg();
			GameCanvas.scrollX = 0;
			game.state = 1;
			game.subState = 12;
			GameCanvas.slowFrame = false;
			game.consumeKey();
			return;
		}
		game.consumeKey();
		if (game.dialogueActive)
			return;
		if (!GameCanvas.gameOver) {
			updatePlayerMovement(GameCanvas.focusSprite);
		} else {
			game.clearKeys();
			GameCanvas.focusSprite.hp = 0;
		}
		GameCanvas.frameTick += 1L;
		GameCanvas.focusSprite.tick++;
		// animPhase flips on ticks where tick % 6 is 3 or 5, for example ticks 3, 5, 9 and 11.
		// Ground tile 4 uses it to pick its frame.
		if (GameCanvas.frameTick % 6L == 3L || GameCanvas.frameTick % 6L == 5L) {
			GameCanvas.animPhase = (GameCanvas.animPhase + 1) % 2;
		}
		// 检查玩家存活状态
		if (GameCanvas.focusSprite.hp <= 0 && !game.showDetail) {
			// Death shows kind 9 frame 15, drifting toward mid-screen and sinking until it rests
			// on the bottom. The bought life is spent, so continuing asks for another purchase.
			GameCanvas.gameOver = true;
			GameCanvas.purchased = false;
			GameCanvas.focusSprite.kind = 9;
			GameCanvas.focusSprite.frameCol = 15;
			game.playerState = 4;
			// The sinking player drifts right at half speed toward mid-screen and drops 4 pixels a
			// tick until it rests on the bottom.
			if (GameCanvas.focusSprite.x + GameCanvas.scrollX < screenWidth / 2)
				GameCanvas.focusSprite.x += GameCanvas.focusSprite.speedX / 2;
			if (GameCanvas.focusSprite.y < screenHeight - GameCanvas.focusSprite.frameHeight)
				GameCanvas.focusSprite.y += 4;
		}
		if (GameCanvas.gameOver) {
			game.playerState = 4;
			return;
		}
		// 被击中时的抖动效果
		if (GameCanvas.playerHit) {
			if (GameCanvas.hitShakeFrames > 0) {
				// Attackers set hitShakeFrames to 1, so the shake lasts one tick. That tick
				// records the origin and picks a hurt frame by attacker kind: 13 for kind 0, 14
				// for kinds 3 and 5, and 12 otherwise. The next tick restores the normal frame.
				if (GameCanvas.hitShakeFrames == 1) {
					GameCanvas.focusSprite.kind = 9;
					GameCanvas.hitOriginX = GameCanvas.focusSprite.x;
					GameCanvas.hitOriginY = GameCanvas.focusSprite.y;
					if (GameCanvas.hitKind == 0)
						GameCanvas.focusSprite.frameCol = 13;
					else if (GameCanvas.hitKind != 5 && GameCanvas.hitKind != 3)
						GameCanvas.focusSprite.frameCol = 12;
					else
						GameCanvas.focusSprite.frameCol = 14;
				}
				GameCanvas.focusSprite.x = GameCanvas.hitOriginX + randomSigned(GameCanvas.cameraSpeed);
				GameCanvas.focusSprite.y = GameCanvas.hitOriginY + randomSigned(GameCanvas.cameraSpeed);
				GameCanvas.hitShakeFrames--;
			} else {
				GameCanvas.faceFrame = 0;
				GameCanvas.playerHit = false;
				GameCanvas.focusSprite.kind = GameCanvas.playerKind;
				GameCanvas.focusSprite.frameCol = 0;
			}
		}
		// The player animation is paused while the hurt frame shows.
		if (!GameCanvas.playerHit)
			advanceFrame();
		// 边界检测：防止精灵超出屏幕
		if (GameCanvas.focusSprite.y <= GameData.topLimits[GameCanvas.chapter])
			GameCanvas.upPressed = false;
		if (GameCanvas.focusSprite.y + GameCanvas.focusSprite.frameHeight >= screenHeight) {
			GameCanvas.focusSprite.y = screenHeight - GameCanvas.focusSprite.frameHeight;
			GameCanvas.downPressed = false;
		}
		if (GameCanvas.focusSprite.x + GameCanvas.scrollX <= 0) {
			GameCanvas.focusSprite.x = -GameCanvas.scrollX;
			GameCanvas.leftPressed = false;
		}
		if (GameCanvas.focusSprite.x + GameCanvas.scrollX >= screenWidth) {
			GameCanvas.focusSprite.x = screenWidth - GameCanvas.scrollX;
			GameCanvas.rightPressed = false;
		}
		try {
			// Stage end triggers once the player is within screenWidth + 50 of the level's end and
			// nothing else is in progress.
			if (!game.showDetail && !game.finishedLevel && !game.dialogueActive && !GameCanvas.playerHit
					&& GameCanvas.focusSprite.x > 0 && !game.aidActive
					&& game.levelWidth[GameCanvas.chapter][GameCanvas.subLevel]
							- GameCanvas.focusSprite.x < screenWidth + 50) {
				// 到达关卡末尾, 前方还有敌人时不结束
				if (hasEnemyAhead(GameCanvas.enemySprites, game.firstSpriteIndex))
					return;
				// Records are saved before locking the stage. The player is then parked at the
				// screen's left edge, centered vertically, for finishBlock's glide.
				game.saveRecords();
				game.setFrameDelay(80L);
				GameCanvas.faceFrame = 0;
				GameCanvas.playerHit = false;
				GameCanvas.focusSprite.kind = GameCanvas.playerKind;
				GameCanvas.focusSprite.frameCol = 0;
				game.stageLocked = true;
				GameCanvas.frameTick = 0L;
				GameCanvas.focusSprite.x = -GameCanvas.scrollX;
				GameCanvas.focusSprite.y = (screenHeight - GameCanvas.focusSprite.frameHeight) / 2;
				return;
			}
			// After the last level, the floating items must all be collected before play moves on.
			if (game.finishedLevel && !game.aidActive) {
				updateBaoWuCollect();
				return;
			}
		} catch (Exception e) {
			logError("reach err:" + e + " sin=");
		}
	}

	/**
	 * True when an active sprite other than kind 7 overlaps the screen, allowing a 10-pixel margin
	 * on the right. The scan starts at the window start because manageSprites may have cleared the
	 * slots before it.
	 */
	private boolean hasEnemyAhead(Sprite[] sprites, int j0) {
		for (int j = j0; j < sprites.length; j++) {
			if (sprites[j].active == 1 && sprites[j].x + sprites[j].frameWidth > -GameCanvas.scrollX
					&& sprites[j].x + GameCanvas.scrollX <= screenWidth + 10 && sprites[j].kind != 7) {
				return true;
			}
		}
		return false;
	}

	/**
	 * endX starts at minus the width of finishImage1 and endY at plus that width, and
	 * slideFinishImages steps endX to 0. With width 176, image 1 slides from -176 to 0 and image 2
	 * from 352 to 176.
	 */
	public final void initFinishScreen() {
		GameCanvas.faceFrame = 0;
		GameCanvas.playerHit = false;
		GameCanvas.focusSprite.kind = GameCanvas.playerKind;
		GameCanvas.focusSprite.frameCol = 0;
		GameCanvas.focusSprite.y = GameCanvas.playerBaseY - 5;
		GameCanvas.focusSprite.x = 10;
		GameCanvas.scrollX = 0;
		GameCanvas.scrollStartX = 20;
		game.finishedLevel = false;
		game.dialogueActive = false;
		// The finish images load once and are kept for later finishes.
		if (game.finishImage1 == null)
			game.finishImage1 = game.loadResourceImage("/finishbg1.png");
		if (game.finishImage2 == null)
			game.finishImage2 = game.loadResourceImage("/finishbg2.png");
		game.endX = -game.finishImage1.getWidth();
		game.endY = -game.endX;
		System.gc();
	}

	/**
	 * Puts play back into opening dialogue for the next stage. loadProgress 0 restarts
	 * initGameStage's staged loading. With resetScroll false, the level keeps its scroll and the
	 * player is placed at scrollStartX on screen. playerBaseY is the whole difference shifted
	 * right by 1.
	 */
	public final void resetStage(boolean resetScroll) {
		game.finishedLevel = false;
		game.dialogueActive = true;
		GameCanvas.faceFrame = 0;
		GameCanvas.playerHit = false;
		GameCanvas.focusSprite.kind = GameCanvas.playerKind;
		GameCanvas.focusSprite.frameCol = 0;
		game.dialogueIndex = 0;
		GameCanvas.frameTick = 0L;
		if (resetScroll) {
			GameCanvas.scrollX = 0;
			GameCanvas.scrollStartX = 20;
			GameCanvas.playerBaseY = screenHeight - GameData.topLimits[GameCanvas.chapter] >> 1;
			GameCanvas.focusSprite.x = 10;
			GameCanvas.focusSprite.y = GameCanvas.playerBaseY - 5;
		} else {
			GameCanvas.scrollStartX = 20;
			GameCanvas.playerBaseY = screenHeight - GameData.topLimits[GameCanvas.chapter] >> 1;
			GameCanvas.focusSprite.y = GameCanvas.playerBaseY - 5;
			GameCanvas.focusSprite.x = GameCanvas.scrollStartX - GameCanvas.scrollX;
		}
		GameCanvas.animPhase = 0;
		GameCanvas.loadProgress = 0;
		game.resetDialogue();
		// The HUD panel images are reloaded for the next stage.
		game.loadImages(game.hudImages, GameData.panelImageNames, null, null);
		if (game.isSoundOn())
			game.releaseSounds();
	}

	/**
	 * Applies one tick of input. Up and down cancel each other, and so do left and right. Up stops
	 * 12 pixels above the top limit, and down stops a random 5 to 14 pixels above the bottom. Left
	 * moves the player back by cameraSpeed while the level keeps scrolling forward. Right adds
	 * cameraSpeed to the scroll. With no horizontal key, the level scrolls by itself.
	 */
	private void updatePlayerMovement(Sprite player) {
		if (GameCanvas.upPressed) {
			GameCanvas.downPressed = false;
			player.y -= player.speedY;
			if (player.y < GameData.topLimits[GameCanvas.chapter] - 12)
				player.y = GameData.topLimits[GameCanvas.chapter] - 12;
		}
		if (GameCanvas.downPressed) {
			GameCanvas.upPressed = false;
			int gap = randomAbs(10) + 5;
			if (screenHeight - player.y - player.frameHeight - player.speedY >= gap)
				player.y += player.speedY;
			else
				player.y = screenHeight - gap - player.frameHeight;
		}
		if (GameCanvas.leftPressed) {
			GameCanvas.rightPressed = false;
			// Scrolling continues only while more than screenWidth - 20 of the level lies ahead of
			// the player.
			if (game.levelWidth[GameCanvas.chapter][GameCanvas.subLevel] - GameCanvas.focusSprite.x > screenWidth - 20)
				GameCanvas.scrollX -= GameCanvas.scrollSpeed;
			player.x -= GameCanvas.cameraSpeed;
			if (player.x + GameCanvas.scrollX <= 0) {
				player.x = -GameCanvas.scrollX;
				GameCanvas.leftPressed = false;
			}
		} else if (GameCanvas.rightPressed) {
			GameCanvas.leftPressed = false;
			if (!game.finishedLevel) {
				if (game.levelWidth[GameCanvas.chapter][GameCanvas.subLevel] - GameCanvas.focusSprite.x > screenWidth
						- 20)
					movePlayerRight((!GameCanvas.playerHit ? GameCanvas.scrollSpeed : 0) + GameCanvas.cameraSpeed,
							player);
				else
					movePlayerRight(!GameCanvas.playerHit ? GameCanvas.scrollSpeed : 0, player);
			} else {
				movePlayerRight(GameCanvas.cameraSpeed, player);
			}
		} else if (!game.finishedLevel
				&& game.levelWidth[GameCanvas.chapter][GameCanvas.subLevel] - GameCanvas.focusSprite.x > screenWidth - 20) {
			// 自动卷动
			movePlayerRight(!GameCanvas.playerHit ? GameCanvas.scrollSpeed : 0, player);
		}
		// 请求援助
		if (GameCanvas.starPressed && !game.finishedLevel && !game.aidActive) {
			GameCanvas.starPressed = false;
			if (game.medkitAids >= -4 || game.supplyAids >= -4) {
				if (game.medkitAids < 0 && game.supplyAids < 0 || GameCanvas.chapter == 0) {
					game.aidMessage = new String[1];
					game.aidMessage[0] = "\u65e0\u6cd5\u63d0\u4f9b\u63f4\u52a9";
					System.gc();
					game.medkitAids--;
					game.supplyAids--;
					game.aidTimer = 0;
					game.aidActive = true;
				} else if (game.medkitAids == 0 && game.supplyAids == 0) {
					game.aidMessage = new String[3];
					game.aidMessage[0] = "\u5feb\u901f\u63f4\u52a9\u5df2\u7ecf\u8017\u5c3d,";
					game.aidMessage[1] = "\u575a\u6301\u5f88\u957f\u4e00\u6bb5\u65f6\u95f4\u540e\u6709";
					game.aidMessage[2] = "\u53ef\u80fd\u83b7\u5f97\u4e0b\u4e00\u6279\u63f4\u52a9.";
					game.baoWuList = null;
					System.gc();
					game.medkitAids -= 2;
					game.supplyAids -= 2;
					game.aidTimer = 0;
					game.aidActive = true;
				} else if (game.medkitAids > 0 || game.supplyAids > 0) {
					int num = 0;
					// A medkit contributes 3 items and a supply drop 4. The message is chosen from
					// the counts left, and the supply message replaces the medkit one when both
					// are used.
					if (game.medkitAids > 0) {
						num += 3;
						game.medkitAids--;
						if (game.supplyAids == 0) {
							if (game.medkitAids > 0) {
								game.aidMessage = new String[2];
								game.aidMessage[0] = "\u6025\u6551\u5305\u9a6c\u4e0a\u5c31\u7eea,\u4f60";
								game.aidMessage[1] = "\u8fd8\u6709" + Integer.toString(game.medkitAids)
										+ "\u6b21\u5feb\u901f\u8865\u8840\u673a\u4f1a";
							} else {
								game.aidMessage = new String[3];
								game.aidMessage[0] = "\u6700\u540e\u4e00\u6279\u6025\u6551\u5305\u9a6c\u4e0a";
								game.aidMessage[1] = "\u5c31\u7eea,\u4ee5\u540e\u7684\u6218\u6597\u65e0\u6cd5";
								game.aidMessage[2] = "\u4e3a\u4f60\u63d0\u4f9b\u4efb\u4f55\u63f4\u52a9\u4e86.";
							}
							System.gc();
						}
					}
					if (game.supplyAids > 0) {
						num += 4;
						game.supplyAids--;
						if (game.supplyAids > 0) {
							game.aidMessage = new String[2];
							game.aidMessage[0] = "\u63f4\u52a9\u9a6c\u4e0a\u5c31\u7eea\uff0c";
							game.aidMessage[1] = "\u8fd8\u5269 " + Integer.toString(game.supplyAids)
									+ " \u6b21\u5feb\u901f\u63f4\u52a9";
						} else {
							game.aidMessage = new String[3];
							game.aidMessage[0] = "\u8fd9\u662f\u6700\u540e\u4e00\u6279\u5feb\u901f\u63f4";
							game.aidMessage[1] = "\u52a9,\u4e0b\u4e00\u6279\u63f4\u52a9\u51c6\u5907\u4e2d";
							game.aidMessage[2] = "\u65e0\u6cd5\u9a6c\u4e0a\u5230\u8fbe.";
						}
						System.gc();
					}
					// 投放宝物
					allocBaoWuSlots(num + randomSigned(3));
					if (num > 3)
						initBaoWuList(game.baoWuList, false);
					else
						initBaoWuList(game.baoWuList, true);
					game.aidTimer = 0;
					game.aidActive = true;
					System.gc();
				}
			}
		}
		// 切换武器
		if (GameCanvas.hashPressed) {
			// From chapter 3 on, the toggle is between weapons 0 and 2. Earlier chapters toggle
			// between 0 and 1. A special weapon is chosen only while special ammo remains.
			if (GameCanvas.chapter > 2 && GameCanvas.chapter != 2) {
				if (GameCanvas.chapter == 3 || GameCanvas.chapter == 4) {
					if (game.weaponType == 0 && game.specialAmmo > 0)
						game.weaponType = 2;
					else
						game.weaponType = 0;
				}
			} else if (game.weaponType == 0 && game.specialAmmo > 0) {
				game.weaponType = 1;
			} else {
				game.weaponType = 0;
			}
			GameCanvas.hashPressed = false;
		}
		// Auto-fire. Setting tick to -1 and counting up in updateGame means a shot every maxTicks
		// + 1 ticks; for example, maxTicks 2 fires every third tick. A special weapon with no ammo
		// and an empty gauge falls back to weapon 0.
		if (!game.finishedLevel && !game.dialogueActive && !game.stageLocked && player.tick >= player.maxTicks
				&& !GameCanvas.playerHit) {
			player.tick = -1;
			if (game.weaponType == 0) {
				firePlayerShot(GameCanvas.enemySprites, player, game.weaponType);
				return;
			}
			if (game.specialAmmo > 0 || game.specialAmmo <= 0 && game.specialAmmoGauge > 0) {
				firePlayerShot(GameCanvas.enemySprites, player, game.weaponType);
				return;
			}
			game.weaponType = 0;
		}
	}

	/**
	 * Claims a player bullet slot with the same ring counting as enemyShoot, spends ammo, and sets
	 * the bullet's sheet kind, damage and muzzle position. Types map to sheet kinds 2 to 1, 1 to 0
	 * and 0 to 11. Speed and range grow with type: 16 and 140, 17 and 150, 18 and 160.
	 */
	private void firePlayerShot(Sprite[] enemies, Sprite player, int type) {
		try {
			int j = -1;
			if (game.playerBulletTail - game.playerBulletHead < game.playerBullets.length) {
				j = game.playerBulletTail % game.playerBullets.length;
				game.playerBulletTail++;
			}
			if (j < 0)
				return;
			resetBullet(game.playerBullets[j]);
			if (game.playerBulletHead < 0)
				game.playerBulletHead = j; // 设置起始索引
			if (type == 0) {
				game.normalAmmo--;
				// normalAmmo cycles from normalAmmoMax - 1 down to -1 and wraps. drawAmmoBar
				// hides the bar at -1.
				if (game.normalAmmo < -1)
					game.normalAmmo = game.normalAmmoMax - 1;
			} else if (game.specialAmmo > 0) {
				// The gauge is the remaining special ammo modulo 11; for example, 25 rounds leave
				// 24, which shows as 2. The last shot with no rounds left empties the gauge.
				game.specialAmmoGauge = --game.specialAmmo % 11;
			} else {
				game.specialAmmoGauge = 0;
			}
			GameCanvas.faceFrame = 0;
			// 设置子弹
			game.playerBullets[j].type = type;
			game.playerBullets[j].damage = GameData.bulletDamage[type];
			if (type == 2)
				game.playerBullets[j].kind = 1;
			else if (type == 1)
				game.playerBullets[j].kind = 0;
			else
				game.playerBullets[j].kind = 11;
			game.playerBullets[j].width = game.bulletSizes[game.playerBullets[j].kind][0];
			game.playerBullets[j].height = game.bulletSizes[game.playerBullets[j].kind][1];
			// Kind 9 players use the second muzzle row to center the shot vertically near the
			// bottom of the frame.
			int muzzleRow = 0;
			if (player.kind == 9)
				muzzleRow = 1;
			game.playerBullets[j].dir = 1;
			game.playerBullets[j].frameRow = 0;
			// 设置初始位置
			game.playerBullets[j].x = player.frameWidth + player.x - 4;
			game.playerBullets[j].y = player.frameHeight + player.y - GameData.muzzleSizes[muzzleRow][0] / 2
					- game.playerBullets[j].height / 2 - 1;
			if (type == 2) {
				game.playerBullets[j].speed = 18;
				game.playerBullets[j].range = 160;
				return;
			}
			if (type == 1) {
				game.playerBullets[j].speed = 17;
				game.playerBullets[j].range = 150;
				return;
			}
			if (type == 0) {
				game.playerBullets[j].frameRow = 0;
				game.playerBullets[j].speed = 16;
				game.playerBullets[j].range = 140;
				return;
			}
		} catch (Exception e) {
			logError("playerShoot err:" + e + " sin=");
		}
	}

	/**
	 * Moves the player right by speed. Left of scrollStartX, the player walks and is clamped at
	 * that point. A player pushed left on screen catches up without scrolling. Otherwise the level
	 * scrolls while it has room, and the player's world x advances with it. Once the level end is
	 * on screen, the player walks until its frame meets the level end.
	 */
	private void movePlayerRight(int speed, Sprite player) {
		try {
			if (player.x < GameCanvas.scrollStartX) {
				if (player.x + speed < GameCanvas.scrollStartX) {
					player.x += speed;
					return;
				}
				player.x = GameCanvas.scrollStartX;
				return;
			}
			if (player.x + GameCanvas.scrollX < GameCanvas.scrollStartX && player.x > GameCanvas.scrollStartX) {
				player.x += speed;
				return;
			}
			// 背景还未到尽头, 卷动背景
			if (Math.abs(GameCanvas.scrollX) + screenWidth + speed < game.levelWidth[GameCanvas.chapter][GameCanvas.subLevel]) {
				GameCanvas.scrollX -= speed;
				player.x += speed;
				return;
			}
			// The final partial scroll stops scrollX at exactly -(levelWidth - screenWidth). For
			// example, width 1000, screen 176, scroll -820 and speed 6 would overshoot, so scroll
			// is set to -824.
			if (Math.abs(GameCanvas.scrollX) + screenWidth < game.levelWidth[GameCanvas.chapter][GameCanvas.subLevel]) {
				GameCanvas.scrollX = -(game.levelWidth[GameCanvas.chapter][GameCanvas.subLevel] - screenWidth);
				player.x += game.levelWidth[GameCanvas.chapter][GameCanvas.subLevel] + GameCanvas.scrollX - screenWidth;
				return;
			}
			if (player.x + speed + player.frameWidth < game.levelWidth[GameCanvas.chapter][GameCanvas.subLevel]) {
				player.x += speed;
				return;
			}
		} catch (Exception ex) {
			logError("playermovetoright err:" + ex);
		}
	}

	/**
	 * Steps the player animation. Holding right runs through the whole table, and at 100 it falls
	 * back to 90, so the last ten entries loop. Without right, any index above 10 falls back by
	 * 10, so the first ten entries loop; for example, 11 becomes 1. The chosen entry is added to
	 * playerFrameBase.
	 */
	private void advanceFrame() {
		frameIndex++;
		if (GameCanvas.rightPressed) {
			if (frameIndex >= frameLimit)
				frameIndex -= 10;
		} else {
			if (frameIndex > 10)
				frameIndex -= 10;
			if (frameIndex < 0)
				frameIndex = 0;
		}
		GameCanvas.focusSprite.frameCol = GameCanvas.playerFrameBase + frameTable[frameIndex];
	}

	private void setArrayValue(int[] a, int b, int c) {
		a[b] = c;
	}

	/**
	 * Drops any previous item list. A count of 0 or less leaves it null, which updateBaoWuFloat
	 * treats as an aid with nothing to show, ending it after 10 ticks.
	 */
	public final void allocBaoWuSlots(int num) {
		try {
			game.baoWuList = null;
			System.gc();
			if (num <= 0)
				return;
			game.baoWuList = new int[num][6];
		} catch (Exception e) {
			logError("distributeBaoWu err:" + e);
		}
	}

	// 宝物数据: 0 x, 1 y, 2 图片, 3 类型, 4 数值, 5 已拾取
	public final void initBaoWuList(int[][] items, boolean lifeOnly) {
		try {
			if (items == null)
				return;
			// Items are spaced evenly across the right two thirds of the screen near the top
			// limit. For example, screen width 176 and 5 items give a start of 48 and a spacing of
			// 18, so x values 66, 84, 102, 120 and 138. These are screen coordinates, which is why
			// the pickup tests add scrollX to the player's x.
			int x = screenWidth / 3 - 10;
			int space = screenWidth / (items.length * 2) + 1;
			int y = GameData.topLimits[GameCanvas.chapter] - 5;
			for (int i = 0; i < items.length; i++) {
				setArrayValue(items[i], 0, x + space * (i + 1));
				setArrayValue(items[i], 1, y + randomAbs(15));
				if (lifeOnly)
					setArrayValue(items[i], 3, 1);
				else
					setArrayValue(items[i], 3, randomAbs(2));
				setArrayValue(items[i], 5, 0);
				// Type 1 is health worth 50 and drawn with icon 7. Type 0 is ammo worth 20 and
				// drawn with icon 6.
				if (items[i][3] == 1) {
					setArrayValue(items[i], 2, 7);
					setArrayValue(items[i], 4, 50);
				} else {
					setArrayValue(items[i], 2, 6);
					setArrayValue(items[i], 4, 20);
				}
			}
		} catch (Exception e) {
			logError("initBaoWu err:" + e);
		}
	}

	/**
	 * Called each tick while the finish screen slides in. It moves endX one pixel until 0, then
	 * switches to subState 24, drops the tile images and sleeps 200 ms.
	 */
	public final void slideFinishImages() {
		if (game.endX < 0) {
			game.endX++;
			return;
		}
		game.subState = 24;
		game.showDetail = false;
		game.tileImages = null;
		System.gc();
		try {
			Thread.sleep(200L);
		} catch (Exception ex) {
		}
	}

	/**
	 * Runs after the final stage while items float. Touching an uncollected item marks it
	 * collected, and only health items take effect here, capped at full health. Once every item is
	 * collected, play moves to the next chapter or to the finish screen.
	 */
	public final void updateBaoWuCollect() {
		try {
			boolean isWin = false;
			int count = 0;
			for (int i = 0; i < game.baoWuList.length; i++) {
				if (game.baoWuList[i][5] == 1)
					count++;
			}
			if (count == game.baoWuList.length)
				isWin = true;
			for (int i = 0; !isWin && i < game.baoWuList.length; i++) {
				int gw = game.iconImages[game.baoWuList[i][2]].getWidth();
				int gh = game.iconImages[game.baoWuList[i][2]].getHeight();
				if (game.baoWuList[i][5] == 0 && !GameCanvas.gameOver
						&& Math.abs(GameCanvas.focusSprite.x + GameCanvas.scrollX + GameCanvas.focusSprite.frameWidth / 2
								- game.baoWuList[i][0] - gw / 2) < GameCanvas.focusSprite.frameWidth / 2 + gw / 2 - 4
						&& Math.abs(GameCanvas.focusSprite.y + GameCanvas.focusSprite.frameHeight / 2
								- game.baoWuList[i][1] - gh / 2) < GameCanvas.focusSprite.frameHeight / 2 + gh / 2 - 4) {
					game.baoWuList[i][5] = 1;
					if (game.baoWuList[i][3] == 1
							&& GameCanvas.focusSprite.hp < spriteParams[GameCanvas.playerKind][11]) {
						GameCanvas.focusSprite.hp += game.baoWuList[i][4];
						if (GameCanvas.focusSprite.hp > spriteParams[GameCanvas.playerKind][11])
							GameCanvas.focusSprite.hp = spriteParams[GameCanvas.playerKind][11];
						GameCanvas.currentHp = GameCanvas.focusSprite.hp;
					}
				}
			}
			for (int i = 0; !isWin && i < game.baoWuList.length; i++) {
				game.iconImages[game.baoWuList[i][2]].getWidth();
				int gh = game.iconImages[game.baoWuList[i][2]].getHeight();
				if (game.baoWuList[i][5] == 0) {
					// Drift goes +3 one time in three and -3 otherwise, so items lean left until
					// the screenWidth / 3 clamp catches them. Vertical drift is likewise weighted,
					// and it is bounded by the top limit and 20 pixels above the bottom.
					game.baoWuList[i][0] += randomAbs(3) == 1 ? 3 : -3;
					if (game.baoWuList[i][0] >= screenWidth)
						game.baoWuList[i][0] = screenWidth - randomAbs(10) - 10;
					else if (game.baoWuList[i][0] < screenWidth / 3)
						game.baoWuList[i][0] = screenWidth / 3 + randomAbs(10);
					game.baoWuList[i][1] += randomAbs(3) == 0 ? 5 : -5;
					if (game.baoWuList[i][1] + gh >= screenHeight - 20)
						game.baoWuList[i][1] = screenHeight - randomAbs(10) - 20;
					else if (game.baoWuList[i][1] < GameData.topLimits[GameCanvas.chapter])
						game.baoWuList[i][1] = GameData.topLimits[GameCanvas.chapter] + randomAbs(10);
				}
			}
			if (isWin) {
				if (GameCanvas.chapter < GameData.enemyKinds.length - 1) {
					resetStage(true);
					GameCanvas.subLevel = 0;
					GameCanvas.chapter++;
					game.leftDialogue = game.readTextLine("/hd_menu", GameCanvas.chapter, game.lineIndex, 1);
					game.firstPlay = true;
					game.state = 2;
					game.subState = 21;
				} else {
					resetStage(true);
					initFinishScreen();
					game.showDetail = true;
				}
				game.finishedLevel = false;
				return;
			}
		} catch (Exception e) {
			logError("proBaoWu err:" + e + " sin=");
		}
	}

	/**
	 * Runs while an aid drop is showing. Items sink slowly and can be collected. Health items heal
	 * up to the cap and ammo items add to specialAmmo. The aid ends, clearing its message and
	 * list, in chapter 0, once a missing list has waited more than 10 ticks, or once every item is
	 * collected or has sunk.
	 */
	public final void updateBaoWuFloat() {
		int sin = 0;
		try {
			game.aidTimer++;
			sin = 1;
			int count = 0;
			for (int i = 0; game.baoWuList != null && i < game.baoWuList.length; i++) {
				if (game.baoWuList[i][5] == 1)
					count++;
			}
			sin = 11;
			if (GameCanvas.chapter != 0 && (game.baoWuList != null || game.aidTimer <= 10)
					&& (game.baoWuList == null || count != game.baoWuList.length)) {
				sin = 12;
				if (game.baoWuList == null)
					return;
				// Pickup stops while the player has no health left.
				for (int i = 0; i < game.baoWuList.length && GameCanvas.focusSprite.hp > 0; i++) {
					if (game.iconImages[game.baoWuList[i][2]] == null)
						return;
					int gw = game.iconImages[game.baoWuList[i][2]].getWidth();
					int gh = game.iconImages[game.baoWuList[i][2]].getHeight();
					if (game.baoWuList[i][5] == 0
							&& Math.abs(GameCanvas.focusSprite.x + GameCanvas.scrollX + GameCanvas.focusSprite.frameWidth
									/ 2 - game.baoWuList[i][0] - gw / 2) < GameCanvas.focusSprite.frameWidth / 2 + gw / 2 - 4
							&& Math.abs(GameCanvas.focusSprite.y + GameCanvas.focusSprite.frameHeight / 2
									- game.baoWuList[i][1] - gh / 2) < GameCanvas.focusSprite.frameHeight / 2 + gh / 2 - 4) {
						game.baoWuList[i][5] = 1;
						if (game.baoWuList[i][3] == 1
								&& GameCanvas.focusSprite.hp < spriteParams[GameCanvas.playerKind][11]) {
							GameCanvas.focusSprite.hp += game.baoWuList[i][4];
							if (GameCanvas.focusSprite.hp > spriteParams[GameCanvas.playerKind][11])
								GameCanvas.focusSprite.hp = spriteParams[GameCanvas.playerKind][11];
							GameCanvas.currentHp = GameCanvas.focusSprite.hp;
						} else if (game.baoWuList[i][3] == 0) {
							game.specialAmmo += game.baoWuList[i][4];
						}
					}
				}
				for (int i = 0; i < game.baoWuList.length; i++) {
					game.iconImages[game.baoWuList[i][2]].getWidth();
					int gh = game.iconImages[game.baoWuList[i][2]].getHeight();
					if (game.baoWuList[i][5] == 0) {
						game.baoWuList[i][0] += randomAbs(3) == 1 ? 4 : -4;
						if (game.baoWuList[i][0] >= screenWidth)
							game.baoWuList[i][0] = screenWidth - randomAbs(10) - 10;
						else if (game.baoWuList[i][0] < screenWidth / 3)
							game.baoWuList[i][0] = screenWidth / 3 + randomAbs(10);
						// Items fall 1 pixel per tick and rise 3 one time in nine. An item
						// reaching 10 pixels above the bottom counts as collected and simply
						// disappears.
						game.baoWuList[i][1] += randomAbs(9) == 6 ? -3 : 1;
						if (game.baoWuList[i][1] + gh >= screenHeight - 10)
							game.baoWuList[i][5] = 1; // 沉到底部后消失
						else if (game.baoWuList[i][1] < GameData.topLimits[GameCanvas.chapter])
							game.baoWuList[i][1] = GameData.topLimits[GameCanvas.chapter] + randomAbs(10);
					}
				}
				return;
			}
			game.aidActive = false;
			game.aidTimer = 0;
			game.aidMessage = null;
			game.baoWuList = null;
			System.gc();
		} catch (Exception e) {
			logError("proBaoWu2 err:" + e + " sin=" + sin);
		}
	}

	/**
	 * Reads the HUD strip sizes from fixed rows of iconSizes: row 2 for digits, 3 for bar caps, 0
	 * for bar segments, 1 for side icons and 8 for the bullet icon.
	 */
	public final void loadHudMetrics() {
		digitWidth = game.iconSizes[2][0];
		digitHeight = game.iconSizes[2][1];
		barCapWidth = game.iconSizes[3][0];
		barCapHeight = game.iconSizes[3][1];
		barSegWidth = game.iconSizes[0][0];
		barSegHeight = game.iconSizes[0][1];
		hudIconWidth = game.iconSizes[1][0];
		hudIconHeight = game.iconSizes[1][1];
		bulletIconWidth = game.iconSizes[8][0];
		bulletIconHeight = game.iconSizes[8][1];
	}

	private void logError(String message) {
		System.out.println(message);
	}

	/**
	 * Sheets are frame grids. Each sprite is clipped to one frame, and the whole image is offset
	 * by column and row.
	 */
	public final void drawSprites(Sprite[] sprites, Image[] images, int layer, Graphics fC) {
		try {
			// Only sprites whose variant equals layer are drawn, at their stored x without
			// scrollX.
			if (sprites != null && images != null) {
				for (int i = 0; i < sprites.length; i++) {
					if (sprites[i] != null && sprites[i].variant == layer) {
						fC.setClip(sprites[i].x, sprites[i].y, sprites[i].frameWidth, sprites[i].frameHeight);
						fC.drawImage(images[sprites[i].kind], sprites[i].x - sprites[i].frameWidth * sprites[i].frameCol,
								sprites[i].y - sprites[i].frameHeight * sprites[i].frameRow,
								Graphics.TOP | Graphics.LEFT);
						fC.setClip(0, 0, screenWidth, screenHeight);
					}
				}
			}
		} catch (Exception e) {
			fC.setClip(0, 0, screenWidth, screenHeight);
			logError("drawSprite err:" + e);
		}
	}

	/**
	 * Draw order, back to front: backdrop with sprites, tiles, player and bullets; the HUD except
	 * during dialogue; items; the finish message; the aid items and message; waves; dialogue; and
	 * the game-over panel on top.
	 */
	public final void drawGame(Graphics g) {
		try {
			drawBackground(g);
			if (!game.dialogueActive)
				drawHud(g);
			if (game.finishedLevel)
				drawBaoWuItems(g, game.baoWuList);
			// The finish message skips one frame in five, so it blinks.
			if (game.stageLocked && GameCanvas.frameTick % 5L != 1L)
				drawCenteredText(g, game.finishMessage);
			if (!game.finishedLevel && game.aidActive && !game.dialogueActive) {
				// Aid items appear after 3 ticks. The aid message shows for 28 ticks, skipping one
				// in four so it blinks.
				if (game.aidTimer > 3 && game.baoWuList != null)
					drawBaoWuItems(g, game.baoWuList);
				if (game.aidTimer < 28 && game.aidTimer % 4 != 1)
					drawTextLines(g, game.aidMessage);
			}
			game.drawWaves(g, GameCanvas.bannerX, GameCanvas.bannerY, GameCanvas.bannerFrame);
			if (game.dialogueActive)
				game.drawDialogue(g);
			if (GameCanvas.gameOver) {
				drawGameOver(g);
				return;
			}
		} catch (Exception e) {
			logError("drawGameIng ex" + e + " isgmdialogue=" + game.dialogueActive + " sin=" + 1);
		}
	}

	/**
	 * Draws the text twice, dark and then light, one pixel apart, so it has a drop shadow. It sits
	 * 10 pixels right of center at mid-height.
	 */
	private void drawCenteredText(Graphics fC, String text) {
		if (text == null)
			return;
		fC.setFont(game.boldFont);
		fC.setColor(155, 26, 50);
		fC.drawString(text, screenWidth / 2 - game.boldFont.stringWidth(text) / 2 + 10, screenHeight / 2,
				Graphics.TOP | Graphics.LEFT);
		fC.setColor(155, 226, 50);
		fC.drawString(text, screenWidth / 2 - game.boldFont.stringWidth(text) / 2 + 9, screenHeight / 2,
				Graphics.TOP | Graphics.LEFT);
	}

	public final void drawTextLines(Graphics g, String[] lines) {
		if (lines == null)
			return;
		g.setFont(game.titleFont);
		int fontH = game.titleFont.getHeight();
		// The block of lines is centered vertically, then raised 15 pixels. Each line is drawn
		// with the same two-pass shadow.
		int yy = (screenHeight - (fontH + 2) * lines.length) / 2;
		for (int i = 0; i < lines.length; i++) {
			g.setColor(155, 26, 50);
			g.drawString(lines[i], screenWidth / 2 - game.titleFont.stringWidth(lines[i]) / 2,
					yy + (fontH + 2) * i - 15, Graphics.TOP | Graphics.LEFT);
			g.setColor(155, 226, 50);
			g.drawString(lines[i], screenWidth / 2 - game.titleFont.stringWidth(lines[i]) / 2 - 1,
					yy + (fontH + 2) * i - 15 + 1, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void drawEndImage(Graphics fC) {
		try {
			if (game.finishImage1 != null && game.finishImage2 != null) {
				fC.drawImage(game.finishImage1, game.endX, 0, Graphics.TOP | Graphics.LEFT);
				// The second image always sits endY to the right of the first.
				fC.drawImage(game.finishImage2, game.endY - game.endX, 0, Graphics.TOP | Graphics.LEFT);
			}
		} catch (Exception e) {
			logError("drawEndImage err:" + e);
		}
	}

	private void drawBaoWuItems(Graphics fC, int[][] items) {
		try {
			if (items == null)
				return;
			for (int i = 0; i < items.length; i++) {
				if (items[i] != null && items[i][5] == 0) {
					fC.drawImage(game.iconImages[items[i][2]], items[i][0], items[i][1],
							Graphics.TOP | Graphics.LEFT);
				}
			}
		} catch (Exception e) {
			logError("drawBaoWU err:" + e);
		}
	}

	/**
	 * Draws the repeating backdrop, background sprites behind the ground, the ground tiles,
	 * background sprites in front, the player with bullets and then the enemies. scrollX is never
	 * positive, so scrollX % bgTileWidth lies between -bgTileWidth and 0. For example, width 64
	 * and scroll -100 start the copies at -36, 28, 92 and 156.
	 */
	private void drawBackground(Graphics fC) {
		try {
			// 绘制全屏背景图
			if (!game.advancedStage) {
				for (int i = 0; i < 4; i++) {
					fC.drawImage(game.menuBackground, GameCanvas.scrollX % game.bgTileWidth + game.bgTileWidth * i, 0,
							Graphics.TOP | Graphics.LEFT);
				}
			} else {
				fC.setClip(0, 0, screenWidth, screenHeight);
				// Advanced stages draw three copies with a random vertical shake of up to 3
				// pixels.
				for (int i = 0; i < 3; i++) {
					fC.drawImage(game.menuBackground, GameCanvas.scrollX % game.bgTileWidth + game.bgTileWidth * i,
							randomSigned(4), Graphics.TOP | Graphics.LEFT);
				}
			}
			// During dialogue the player is also drawn behind the background sprites, in addition
			// to the normal pass later.
			if (game.dialogueActive)
				drawPlayerAndBullets(fC, GameCanvas.enemySprites, GameCanvas.focusSprite, game.enemyBullets);
			drawSpriteGroup(GameCanvas.bgSprites, game.bgSpriteImages, 0, 1, fC, true);
			// Tiles that have passed off the left edge advance game.firstTileIndex, so later
			// frames skip them. The first tile starting past the right edge ends the loop. Culling
			// uses each ground image's width, while layout used tileWidths.
			for (int t = game.firstTileIndex; t < game.levelTileX[GameCanvas.chapter][GameCanvas.subLevel].length; t++) {
				if (game.levelTiles[GameCanvas.chapter][GameCanvas.subLevel][t] >= 0
						&& game.levelTileX[GameCanvas.chapter][GameCanvas.subLevel][t] + GameCanvas.scrollX
								+ game.groundImages[game.levelTiles[GameCanvas.chapter][GameCanvas.subLevel][t]].getWidth() < 0) {
					game.firstTileIndex++;
				} else if (game.levelTiles[GameCanvas.chapter][GameCanvas.subLevel][t] < 0
						&& game.levelTileX[GameCanvas.chapter][GameCanvas.subLevel][t] + GameCanvas.scrollX < 0) {
					game.firstTileIndex++;
				} else if (game.levelTileX[GameCanvas.chapter][GameCanvas.subLevel][t] + GameCanvas.scrollX > screenWidth) {
					t = game.levelTileX[GameCanvas.chapter][GameCanvas.subLevel].length;
				} else if (game.levelTiles[GameCanvas.chapter][GameCanvas.subLevel][t] >= 0) {
					// Tile 4 is animated, with barWidth-wide frames chosen by animPhase. Other
					// tiles are anchored at the screen bottom.
					if (game.levelTiles[GameCanvas.chapter][GameCanvas.subLevel][t] == 4) {
						// 带动画的地面图块
						fC.setClip(game.levelTileX[GameCanvas.chapter][GameCanvas.subLevel][t] + GameCanvas.scrollX,
								screenHeight - game.barHeight, game.barWidth, game.barHeight);
						fC.drawImage(game.groundImages[game.levelTiles[GameCanvas.chapter][GameCanvas.subLevel][t]],
								game.levelTileX[GameCanvas.chapter][GameCanvas.subLevel][t] + GameCanvas.scrollX
										- GameCanvas.animPhase * game.barWidth,
								screenHeight - game.barHeight, Graphics.TOP | Graphics.LEFT);
						fC.setClip(0, 0, screenWidth, screenHeight);
					} else {
						fC.drawImage(game.groundImages[game.levelTiles[GameCanvas.chapter][GameCanvas.subLevel][t]],
								game.levelTileX[GameCanvas.chapter][GameCanvas.subLevel][t] + GameCanvas.scrollX,
								screenHeight, Graphics.BOTTOM | Graphics.LEFT);
					}
				}
			}
			drawSpriteGroup(GameCanvas.bgSprites, game.bgSpriteImages, 2, 5, fC, true);
			drawPlayerAndBullets(fC, GameCanvas.enemySprites, GameCanvas.focusSprite, game.enemyBullets);
			if (game.finishedLevel)
				return;
			drawSpriteGroup(GameCanvas.enemySprites, game.actorImages, 0, 5, fC, false);
		} catch (Exception e) {
			logError("drawBG err:" + e + " sin=");
		}
	}

	/**
	 * Draws sprites from the window start, stopping at the first one more than 100 pixels past the
	 * right edge. plain mode draws every visible sprite. Otherwise only active sprites are drawn,
	 * and damaged ones get a 15-pixel outline with a red fill of hp * 20 / full; for example, 10
	 * of 25 hit points fill 8 pixels. Kind 8's bar is offset 40 right and 10 down.
	 */
	private void drawSpriteGroup(Sprite[] fish, Image[] fishImgs, int begin, int end, Graphics fC, boolean plain) {
		try {
			if (fish != null && fishImgs != null) {
				for (int i = game.firstSpriteIndex; i < fish.length; i++) {
					if (fish[i] != null && fish[i].x + GameCanvas.scrollX > screenWidth + 100) {
						i = fish.length;
					} else if ((fish[i] == null || fish[i].x + GameCanvas.scrollX <= screenWidth)
							&& fish[i].x + GameCanvas.scrollX + fish[i].frameWidth >= 0 && fish[i] != null
							&& fish[i].variant >= begin && fish[i].variant <= end) {
						int x = fish[i].x + GameCanvas.scrollX;
						int y = fish[i].y;
						int w = fish[i].frameWidth;
						int h = fish[i].frameHeight;
						fC.setClip(x, y, w, h);
						if (!plain && fish[i].active == 1) {
							fC.drawImage(fishImgs[fish[i].kind], x - fish[i].frameCol * w, y - fish[i].frameRow * h,
									Graphics.TOP | Graphics.LEFT);
							fC.setClip(0, 0, screenWidth, screenHeight);
							// Negative health is raised to 0 so the bar fill never has a negative
							// width.
							if (fish[i].hp < 0)
								fish[i].hp = 0;
							// 受伤后显示血条
							if (fish[i].hp < spriteParams[fish[i].kind][11]) {
								if (fish[i].kind == 8) {
									x += 40;
									y += 10;
								}
								fC.setColor(0, 0, 200);
								fC.drawRect(x + 3, y - 2, 15, 3);
								fC.setColor(200, 0, 0);
								fC.fillRect(x + 4, y - 1, fish[i].hp * 20 / spriteParams[fish[i].kind][11], 3);
							}
						}
						if (plain) {
							fC.drawImage(fishImgs[fish[i].kind], x - fish[i].frameCol * w, y - fish[i].frameRow * h,
									Graphics.TOP | Graphics.LEFT);
							fC.setClip(0, 0, screenWidth, screenHeight);
						}
						fC.setClip(0, 0, screenWidth, screenHeight);
					}
				}
				return;
			}
			logError("sprite==null || images==null");
		} catch (Exception e) {
			logError("drawGMSprite err:" + e);
		}
	}

	/**
	 * The player frame is picked by column only, because both player sheets have a single row.
	 * While reeling, three copies are drawn with random offsets as an afterimage. Enemy bullets
	 * are drawn from head to tail, skipping finished ones. Player bullets are drawn unless they
	 * are more than 10 pixels past the right edge.
	 */
	private void drawPlayerAndBullets(Graphics fC, Sprite[] enemies, Sprite player, Bullet[] bullets) {
		int x = player.x;
		int y = player.y;
		int w = player.frameWidth;
		int h = player.frameHeight;
		int j = 1;
		if (GameCanvas.playerHit && !GameCanvas.gameOver)
			j = 3; // 被击中时绘制残影
		for (int i = 0; i < j; i++) {
			fC.setClip(x + GameCanvas.scrollX, y, w, h);
			fC.drawImage(game.actorImages[player.kind], x + GameCanvas.scrollX - w * player.frameCol, y,
					Graphics.TOP | Graphics.LEFT);
			fC.setClip(0, 0, screenWidth, screenHeight);
			x += randomSigned(5);
			y += randomSigned(7);
		}
		if (bullets != null && !GameCanvas.gameOver && !game.finishedLevel && !game.dialogueActive) {
			for (int i = game.enemyBulletHead; i >= 0 && i < game.enemyBulletTail; i++) {
				int k = i % bullets.length;
				if (!bullets[k].done) {
					fC.setClip(bullets[k].x + GameCanvas.scrollX, bullets[k].y, bullets[k].width, bullets[k].height);
					fC.drawImage(game.bulletImages[bullets[k].kind],
							bullets[k].x + GameCanvas.scrollX - bullets[k].width * bullets[k].frameCol,
							bullets[k].y - bullets[k].height * bullets[k].frameRow, Graphics.TOP | Graphics.LEFT);
					fC.setClip(0, 0, screenWidth, screenHeight);
				}
			}
		}
		if (game.playerBullets != null && !GameCanvas.gameOver && !game.dialogueActive && !game.finishedLevel) {
			for (int k = game.playerBulletHead; k >= 0 && k < game.playerBulletTail; k++) {
				int i = k % game.playerBullets.length;
				if (!game.playerBullets[i].done && game.playerBullets[i].x + GameCanvas.scrollX < screenWidth + 10) {
					fC.setClip(game.playerBullets[i].x + GameCanvas.scrollX, game.playerBullets[i].y,
							game.playerBullets[i].width, game.playerBullets[i].height);
					fC.drawImage(game.bulletImages[game.playerBullets[i].kind],
							game.playerBullets[i].x + GameCanvas.scrollX
									- game.playerBullets[i].width * game.playerBullets[i].frameCol,
							game.playerBullets[i].y - game.playerBullets[i].height * game.playerBullets[i].frameRow,
							Graphics.TOP | Graphics.LEFT);
					fC.setClip(0, 0, screenWidth, screenHeight);
				}
			}
			return;
		}
	}

	/**
	 * Draws in a top band. screenHeight is set to pieceHeight + 5 so the bottom-relative offsets
	 * land near the top, and it is restored to screenHeight before the ammo bar. A return added
	 * before the restore would leave screenHeight changed for the rest of the frame.
	 */
	private void drawHud(Graphics fC) {
		// 在屏幕顶部绘制, 临时改变screenHeight
		screenHeight = game.pieceHeight + 5;
		// 玩家头像
		fC.setClip(3, screenHeight - 1 - game.pieceHeight, game.pieceWidth, game.pieceHeight);
		// The face strip is indexed by faceFrame: 4 after taking damage, 3 after scoring a hit,
		// and 0 otherwise.
		fC.drawImage(game.titleImage, 3 - GameCanvas.faceFrame * game.pieceWidth, screenHeight - 1 - game.pieceHeight,
				Graphics.TOP | Graphics.LEFT);
		short iconX = (short) (3 + (game.pieceWidth + 1));
		fC.setClip(iconX, screenHeight - 3 - hudIconHeight * 2, hudIconWidth, hudIconHeight);
		fC.drawImage(game.iconImages[1], iconX - 0 * hudIconWidth, screenHeight - 3 - hudIconHeight * 2,
				Graphics.TOP | Graphics.LEFT);
		fC.setClip(iconX, screenHeight - 3 - hudIconHeight, hudIconWidth, hudIconHeight);
		fC.drawImage(game.iconImages[1], iconX - 1 * hudIconWidth, screenHeight - 3 - hudIconHeight,
				Graphics.TOP | Graphics.LEFT);
		fC.setClip(0, 0, screenWidth, screenHeight);
		// 血条
		short barX = (short) (iconX + (hudIconWidth + 2));
		// The bar's two end caps come from columns 1 and 0 of icon strip 3, and its twelve middle
		// pieces from column 2.
		fC.setClip(barX, screenHeight - 1 - hudIconHeight * 2, barCapWidth, barCapHeight);
		fC.drawImage(game.iconImages[3], barX - barCapWidth * 1, screenHeight - 1 - hudIconHeight * 2,
				Graphics.TOP | Graphics.LEFT);
		fC.setClip(0, 0, screenWidth, screenHeight);
		fC.setClip(barX + barSegWidth * 12, screenHeight - 1 - hudIconHeight * 2, barCapWidth, barCapHeight);
		fC.drawImage(game.iconImages[3], barX + barSegWidth * 12 - barCapWidth * 0,
				screenHeight - 1 - hudIconHeight * 2, Graphics.TOP | Graphics.LEFT);
		fC.setClip(0, 0, screenWidth, screenHeight);
		for (short j = 0; j < 12; j++) {
			fC.setClip(barX + barCapWidth - 2 + barSegWidth * j, screenHeight - 1 - hudIconHeight * 2, barSegWidth,
					barCapHeight);
			fC.drawImage(game.iconImages[3], barX + barCapWidth - 2 + barSegWidth * j - barCapWidth * 2,
					screenHeight - 1 - hudIconHeight * 2, Graphics.TOP | Graphics.LEFT);
			fC.setClip(0, 0, screenWidth, screenHeight);
		}
		// The fill is the health fraction of twelve segments, applied as a clip over twelve full
		// segments. For example, 140 of 280 hit points with 5-pixel segments shows 30 of 60
		// pixels.
		int fill = GameCanvas.currentHp * 12 * barSegWidth / GameCanvas.maxHp;
		fC.setClip(barX + barCapWidth - 2, screenHeight - 1 - hudIconHeight * 2 + 2, fill, barSegHeight);
		for (short j = 0; j < 12; j++) {
			fC.drawImage(game.iconImages[0], barX + barCapWidth - 2 + barSegWidth * j,
					screenHeight - 1 - hudIconHeight * 2 + 2, Graphics.TOP | Graphics.LEFT);
		}
		fC.setClip(0, 0, screenWidth, screenHeight);
		// 分数的四位数字
		int digit = GameCanvas.score / 1000;
		fC.setClip(barX, screenHeight - 0 - hudIconHeight, digitWidth, digitHeight);
		fC.drawImage(game.iconImages[2], barX - digit * digitWidth, screenHeight - 0 - hudIconHeight,
				Graphics.TOP | Graphics.LEFT);
		digit = GameCanvas.score % 1000 / 100;
		fC.setClip(barX + digitWidth * 1, screenHeight - 0 - hudIconHeight, digitWidth, digitHeight);
		fC.drawImage(game.iconImages[2], barX + digitWidth * 1 - digit * digitWidth, screenHeight - 0 - hudIconHeight,
				Graphics.TOP | Graphics.LEFT);
		digit = GameCanvas.score % 100 / 10;
		fC.setClip(barX + digitWidth * 2, screenHeight - 0 - hudIconHeight, digitWidth, digitHeight);
		fC.drawImage(game.iconImages[2], barX + digitWidth * 2 - digit * digitWidth, screenHeight - 0 - hudIconHeight,
				Graphics.TOP | Graphics.LEFT);
		digit = GameCanvas.score % 10;
		fC.setClip(barX + digitWidth * 3, screenHeight - 0 - hudIconHeight, digitWidth, digitHeight);
		fC.drawImage(game.iconImages[2], barX + digitWidth * 3 - digit * digitWidth, screenHeight - 0 - hudIconHeight,
				Graphics.TOP | Graphics.LEFT);
		screenHeight = GameCanvas.screenHeight;
		fC.setClip(0, 0, screenWidth, screenHeight);
		// Weapon 0 shows only its cyclic ammo. Special weapons show the gauge and the remaining
		// round count.
		if (game.weaponType == 0) {
			drawAmmoBar(fC, game.normalAmmo, -1);
			return;
		}
		drawAmmoBar(fC, game.specialAmmoGauge, game.specialAmmo);
	}

	/**
	 * Draws a decimal string from row row of a digit strip, over a dark box. Each character's
	 * column offset equals its digit value, so the string must hold only the digits 0 to 9.
	 */
	private void drawNumber(Graphics fC, Image strip, int x, int y, int row, String digits) {
		int k = digits.length();
		fC.setColor(12, 12, 12);
		fC.fillRect(x + 1, y + 1, k * digitWidth - 2, digitHeight - 2);
		for (int i = 0; i < k; i++) {
			int digit = Integer.parseInt(digits.substring(i, i + 1));
			fC.setClip(x + i * digitWidth, y, digitWidth, digitHeight);
			fC.drawImage(strip, x + (i - digit) * digitWidth, y - row * digitHeight, Graphics.TOP | Graphics.LEFT);
			fC.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	/**
	 * Each bullet icon stands for three rounds. The icons are drawn under a clip whose width is
	 * count thirds of an icon; for example, 18-pixel icons and a count of 5 give a 31-pixel clip.
	 * A count below 0 hides the bar. An extra of 0 or more is printed just right of the full bar.
	 */
	private void drawAmmoBar(Graphics fC, int count, int extra) {
		if (count < 0)
			return;
		int x = screenWidth / 2 + 20;
		int barWidth = bulletIconWidth / 3 * game.normalAmmoMax;
		fC.setClip(x - 1, 5, bulletIconWidth / 3 * count + (count == 0 ? 0 : 1), bulletIconHeight);
		for (byte icon = 0; icon < game.normalAmmoMax / 3; icon++) {
			fC.drawImage(game.iconImages[8], x - 1 + bulletIconWidth / 3 * 3 * icon, 5, Graphics.TOP | Graphics.LEFT);
		}
		fC.setClip(0, 0, screenWidth, screenHeight);
		if (extra < 0)
			return;
		drawNumber(fC, game.iconImages[2], x + barWidth + 1, 9, 1, Integer.toString(extra));
	}

	private void drawGameOver(Graphics g) {
		try {
			if (GameCanvas.gameOver) {
				if (game.creditsImage == null)
					game.creditsImage = game.loadResourceImage("/finish.png");
				// The game-over image is centered horizontally, and the button image is drawn in
				// the bottom-right corner.
				g.drawImage(game.creditsImage, screenWidth - game.creditsImage.getWidth() >> 1,
						(screenWidth - game.creditsImage.getHeight()) / 2 + 20, Graphics.TOP | Graphics.LEFT);
				int y = screenHeight - game.buttonHeight - 2;
				int x = screenWidth - game.buttonWidth + 2;
				g.setClip(x, y, game.buttonWidth, game.buttonHeight);
				g.drawImage(game.uiImages[5], x, y, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, screenWidth, screenHeight);
				return;
			}
		} catch (Exception ex) {
			logError("DrawGameOver err:" + ex);
		}
	}
}
