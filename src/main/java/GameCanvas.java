/*
 * Runs a small phone game on one canvas, drawing every screen into the offscreen image through
 * offGraphics; paint only copies that image, shifted by the shake offsets while the map is shown.
 * keyPressed turns raw key codes into pendingKey, or edits playerName directly during name entry.
 * update then consumes pendingKey once, moves between states and phases, and clears it. The state
 * values are set as follows: 1 by openMap and the game starts, 2 by showCover, 3 by showMessage, 4
 * by showMenu, 5 by openHelp, 8 by submitName, 9 by resetInput, and 6, 7 and 10 by the net
 * screens. loadImages must run before any map drawing or hurricane, quake or event call, because
 * it creates random as well as the sprite sheets.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas {
	boolean loaded;
	public static final int MENU_ITEM_COUNT = 4;
	public static final int ROW_HEIGHT_SMALL = 6;
	public static final int MODE_NONE = 0;
	public static final int SELECTED_TWO = 2;
	public static final int SELECTED_ONE = 1;
	public static final int SELECTED_THREE = 3;
	public static final int KEY_FIVE = 5;
	public static final int TILE_SIZE = 16;
	public static final int HUD_HEIGHT = 21;
	public static final int MAP_TILE_HALF = 33;
	public static final int CELL_COUNT = 72;
	public static final int COLUMN_TWO = 2;
	public static final int COLUMN_FIVE = 5;
	public static final int COLUMN_ONE = 1;
	public static final int ICON_FOUR = 4;
	public static final int ICON_THREE = 3;
	public static final int KEY_LEFT_SOFT = -6;
	public static final int KEY_RIGHT_SOFT = -7;
	public static final int STEP_TWO = 2;
	public static final int STEP_ONE = 1;
	public static final int MARGIN_FIVE = 5;
	public static final int MARGIN_EIGHT = 8;
	public static final int SEVEN = 7;
	public static final int FOUR = 4;
	public static final int SIX = 6;
	public static final int TEN = 10;
	public static final int NINE = 9;
	public static final int THREE_B = 3;
	public static final int THREE_A = 3;
	public static final int FOUR_B = 4;
	public static final int ZERO = 0;
	public static final int FIVE_B = 5;
	public static final int ONE_B = 1;
	public static final int TWO_B = 2;
	public static final int SIZE_32 = 32;
	public static final int SIZE_8 = 8;
	public static final int SIZE_12 = 12;
	public static final int SIZE_32_B = 32;
	public static final int SIZE_44 = 44;
	public static final int SIZE_88 = 88;
	public static final int SIZE_22 = 22;
	/**
	 * One of the conditions submitName checks before a score is added to the high score table.
	 */
	public boolean musicOn;
	/**
	 * Indexed by global.loop.animFrame to colour the selected menu item, so that frame value must
	 * stay within 0..7.
	 */
	public static final int[] COLOR_CYCLE = { 10062692, 11772789, 13351301,
			15126935, 16777215, 15126935, 13351301, 11772789 };
	public Image anim;
	/**
	 * Indexed by an object tile minus 40 in drawTile. A nonzero entry is a 1-based frame in anim
	 * drawn over the tile, and with the active flag it is advanced by global.loop.blink.
	 */
	public byte[] SIDE_FRAMES = { 0, 0, 0, 0, 0, 5, 0, 0, 3, 0, 0, 0, 7, 0,
			0, 9, 0, 0, 0, 1, 11 };
	public static final int[] STEP_TABLE = { STEP_ONE, STEP_TWO, THREE_B,
			FOUR_B, THREE_B, STEP_TWO };
	public int buildingIndex;
	/**
	 * The tile drawn for each of the 17 buildings, indexed by buildingIndex. Every value is above
	 * 40, so drawTile takes them from objectsImage, and 61..63 take the overlay path that draws
	 * tile 55 plus an anim frame.
	 */
	public static final byte[] BUILDING_TILES = { 57, 49, 53, 50, 51, 47, 48, 61,
			62, 63, 56, 54, 44, 59, 46, 52, 58 };
	public static final int LIST_LIMIT = 17;
	public int listScroll;
	public Image buttons;
	public static final int UNIT_HEIGHT = 18;
	/**
	 * Recomputed on each drawBuildingCard call and read by update in phase 2, so the card must
	 * have been drawn before a build key is honoured.
	 */
	public boolean canAfford;
	public int baseX = 32;
	public int baseY = 32;
	public static final int TEXT_CENTER = 33;
	public static final int ALIGN_MID = 3;
	public int halfWidth;
	public int halfHeight;
	public Image check;
	public static final int NONE_BG = 0;
	public static final int COLOR_PALE = 13448244;
	public static final int COLOR_LIGHT = 16116681;
	public static final int COLOR_RED = 0xFF0000;
	public static final int COLOR_GOLD = 16580352;
	public static final int COLOR_DARK_RED = 2743040;
	public static final int COLOR_WHITE = 0xFFFFFF;
	/**
	 * Indexed directly by the tile byte in drawMinimap, so every tile value that can be drawn must
	 * fall inside this table.
	 */
	public static final int[] MINIMAP_COLORS = { 0, 2743040, 16580352, 101119,
			101119, 101119, 16580352, 101119, 101119, 16777215, 16580352,
			101119, 101119, 16777215, 16777215, 16777215, 16777215, 0, 0, 0,
			16777215, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 2140928, 10988452, 10988452, 13448244, 2743040, 13448244,
			13448244, 13448244, 13448244, 13448244, 13448244, 13448244,
			13448244, 13448244, 13448244, 13448244, 13448244, 13448244,
			13448244, 16711680, 13448244, 13448244, 13448244 };
	public static final int COLOR_CYAN = 101119;
	public static final int COLOR_SKY = 13448965;
	public static final int COLOR_BLACK = 0;
	public static final int COLOR_GREY = 10988452;
	public static final int COLOR_NAVY = 2952193;
	public static final int COLOR_BROWN_A = 10062692;
	public static final int COLOR_BROWN_B = 11772789;
	public static final int COLOR_BROWN_C = 13351301;
	public static final int COLOR_BROWN_D = 15126935;
	public static final int COLOR_WHITE_B = 0xFFFFFF;
	public static final int COLOR_DARK_GREEN = 2140928;
	public static final int COLOR_TEXT_SHADOW = 12884290;
	public static final int COLOR_WHITE_C = 0xFFFFFF;
	/**
	 * Region 0..2, taken from the menu cursor on the region page; setRegion turns it into a name
	 * and threat chances, and threatDetails and threatWarnings are indexed by it.
	 */
	public int regionChoice;
	public String regionName;
	public Image coverImage;
	public static final int TITLE_Y = 17;
	public int cursorX;
	public int cursorY;
	public int inputCaret;
	public int camX;
	public int camY;
	public int dayCount;
	/**
	 * The map screens add pad to every x and y, and the offscreen image is margin pixels larger
	 * than the screen. With the resting shake of 4, paint draws the image at -4, which cancels pad
	 * exactly. randomEvent's 0..7 shake therefore moves the view up to 4 px either way.
	 */
	public int pad = 4;
	public int margin = 8;
	public int shakeX;
	public int shakeY;
	public int scrollSpeed = 3;
	public boolean showQuake;
	public int quakeOffset;
	public int quakeIndex;
	boolean pendingRedraw;
	public int messageEndX;
	public int tipX;
	public char typedChar;
	public Font fontSmall;
	public Font fontBold;
	public int lineHeight;
	public int phase;
	public Global global;
	public boolean hasSave;
	public int scrollStep;
	public boolean fromMenu;
	public int listLength;
	public static final int SIZE_18 = 18;
	public int listOffset;
	public static final int BOX_Y = 39;
	public static final int BOX_H = 175;
	public boolean soundPlaying;
	/**
	 * Digit 0..9 of the key just pressed in name entry, or -1 when the key was not a digit.
	 */
	public int pressedIndex;
	/**
	 * Multi-tap letters per digit, indexed by pressedIndex. Keys 0 and 1 have a single character,
	 * so repeating them keeps producing the same one.
	 */
	public static final String[] KEY_LETTERS = { "0", "1", "ABC2", "DEF3",
			"GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };
	/**
	 * Set by keyPressed and cleared at the end of every update, so each press acts at most once.
	 * Arrow and fire game actions are stored as the codes of keys 4, 2, 6, 8 and 5, so update
	 * treats them like the digit keys. The soft keys are stored as -6 and -7.
	 */
	public int pendingKey;
	public int letterIndex;
	/**
	 * Set to -1 to break the multi-tap chain, so that the next digit starts a new letter, and set
	 * to 0 after each typed letter.
	 */
	public int letterTimer;
	public Image landImage;
	public int lastKey;
	public boolean hasName;
	public Image netImage;
	public Image regionIcon;
	public int centerY;
	public int tipWidth;
	public static final int ROW_TOP = 20;
	public static final int ROW_STEP = 24;
	/**
	 * One row per menuPage. The row length becomes itemCount, which bounds the cursor in update
	 * and the rows drawn by drawMenu.
	 */
	public String[][] MENU_LABELS = {
			{ "继续", "新游戏", "帮助", "设置", "退出游戏" }, { "声音" },
			{ "北部", "南部", "东部" }, { "本地", "联网" }, { "查看", "记录" },
			{ "查看", "记录" } };
	public Image menubar;
	public int firstItem;
	public int itemCount;
	public int menuPage;
	public String title;
	/**
	 * The current screen, branched on by update and paint; the values used here are 1 to 10.
	 */
	public int state;
	/**
	 * The state that help returns to when it was opened from the map or from state 8 rather than
	 * from the menu.
	 */
	public int prevState;
	public boolean redrawMinimap;
	/**
	 * Together with hasSave, decides whether the first main-menu item is hidden and whether
	 * selecting it opens the map or loads the save.
	 */
	public boolean noGameRunning;
	boolean flagSet;
	public Image objectsImage;
	public Image peopleImage;
	public static final int TWO_C = 2;
	public static final int TWELVE = 12;
	public String playerName;
	public static final int BOX_H_B = 40;
	public static final int SIZE_32_C = 32;
	public Image resourcesImage;
	public Image resourcesBig;
	public Random random;
	public static final int HEIGHT_172 = 172;
	public static final int SIZE_24 = 24;
	public static final int WIDTH_152 = 152;
	/**
	 * Sized screen plus margin on each axis, so the shifted copy drawn by paint still covers the
	 * whole screen.
	 */
	public Image offscreen;
	public Graphics offGraphics;
	public int screenH;
	public int screenW;
	public int menuCursor;
	public boolean soundOn = true;
	public String message;
	public String messageTitle;
	public int messageLen;
	public String tipText;
	public boolean showTip;
	public int scrollY;
	public Player player;
	public boolean hurricaneActive;
	public Image uraganImage;
	public int camCellX;
	public int camCellY;
	public boolean hurricaneInView;
	public int driftX;
	public int driftY;
	public int spriteX;
	public int spriteY;
	public String[] optionsA = new String[10];
	public String[] optionsB = new String[10];
	public String[] optionsC = new String[10];
	public int messageX;
	public int ICON_X = 11;
	public int tipScroll;
	public int ICON_Y;
	public int bottomY;
	public static final int DEFAULT_Y = 158;
	public static final int SIX_B = 6;

	/**
	 * Fixes the logical screen at 176 by 205 whatever the device reports. It loads the button,
	 * menu bar and check images and the looping MIDI player. Any failure ends the try block,
	 * leaving the later fields null.
	 */
	public GameCanvas(Global global) {
		this.global = global;
		setFullScreenMode(true);
		screenW = 176;
		screenH = 205;
		if (screenH < 200) {
			screenH = 205;
		}
		ICON_Y = 186;
		// The screen centre, 88 by 102, is where isoX and isoY place the camera point.
		halfWidth = screenW >> 1;
		halfHeight = screenH >> 1;
		offscreen = Image.createImage(screenW + margin, screenH + margin);
		offGraphics = offscreen.getGraphics();
		fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = fontSmall.getHeight();
		fontBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		offGraphics.setFont(fontSmall);
		scrollStep = lineHeight;
		// 4 equals pad, so paint's -4 offset lines the map up with the screen while nothing is
		// shaking.
		shakeX = 4;
		shakeY = 4;
		try {
			buttons = Image.createImage("/images/buttons.png");
			menubar = Image.createImage("/images/menubar.png");
			check = Image.createImage("/images/check.png");
			player = Manager.createPlayer(getClass().getResourceAsStream(
					"/music.mid"), "audio/midi");
			player.prefetch();
			player.setLoopCount(0);
		} catch (Exception e) {
		}
	}

	public GameCanvas() {
	}

	/**
	 * loaded is set before any image is read. If one sheet fails to load, the exception is
	 * swallowed and that sheet and every sheet after it stay null.
	 */
	public void loadImages() {
		try {
			loaded = true;
			// random lives only as long as the images: releaseImages clears it, and the quake,
			// hurricane, event and tile-animation code all use it.
			random = new Random(System.currentTimeMillis());
			landImage = Image.createImage("/images/land.png");
			objectsImage = Image.createImage("/images/objects.png");
			resourcesImage = Image.createImage("/images/resources.png");
			anim = Image.createImage("/images/anim.png");
			uraganImage = Image.createImage("/images/uragan.png");
			resourcesBig = Image.createImage("/images/resourcesbig.png");
			peopleImage = Image.createImage("/images/people.png");
			bottomY = screenH - lineHeight;
			System.out.println("LOAD SUCCESS!!");
		} catch (Exception e) {
		}
	}

	public void releaseImages() {
		random = null;
		landImage = null;
		objectsImage = null;
		resourcesImage = null;
		anim = null;
		uraganImage = null;
		resourcesBig = null;
		peopleImage = null;
	}

	/**
	 * Scales a random byte to 0..49: a byte of 200 gives 200*50>>8 = 39, so quakeIndex 3 picks the
	 * label in earthquakeLevels and quakeOffset is 69.
	 */
	public void randomizeQuake() {
		int roll = ((random.nextInt() & 0xFF) * 50) >> 8;
		quakeIndex = roll / 10;
		quakeOffset = 30 + roll;
		showQuake = true;
	}

	public void resetInput() {
		playerName = "";
		inputCaret = 0;
		letterTimer = -1;
		letterIndex = 0;
		lastKey = -1;
		offGraphics.setFont(fontSmall);
		state = NINE;
	}

	/**
	 * Clears the cover image and switches to state 3, where drawMessagePopup shows the title and
	 * the message, and left soft or key 5 leaves the message.
	 */
	public void showMessage(String title, String message) {
		messageLen = 0;
		messageTitle = title;
		this.message = message;
		// messageX is the x at which drawMessagePopup writes the message.
		messageX = 162;
		messageEndX = 24 - fontSmall.stringWidth(message) - 10;
		clearCover();
		state = THREE_A;
	}

	/**
	 * tipX is the start position at which drawTipScroll hides the tip. With tipWidth 50 and a text
	 * 120 px wide, tipX is -80, and starting at 182 with speed 3 the tip disappears on the 88th
	 * frame. tipWidth comes from the last drawMap call.
	 */
	public void showTip(String text) {
		tipText = text;
		tipScroll = 182;
		tipX = tipWidth - fontSmall.stringWidth(text) - 10;
		showTip = true;
	}

	/**
	 * Acts only when hasSave is set. It loads the saved game, reloads the images and shows the
	 * intro matching the world's level.
	 */
	public void continueGame() {
		// With no save this does nothing at all; the menu only calls it when noGameRunning and
		// hasSave are both set.
		if (hasSave) {
			global.world.loadGame();
			// The images are dropped and loaded again so that random and every sheet exist before
			// the map is drawn.
			releaseImages();
			loadImages();
			state = ONE_B;
			phase = ONE_B;
			redrawMinimap = true;
			global.world.gameEnded = false;
			setRegion(regionChoice);
			noGameRunning = false;
			// Levels 1 to 4 each open a message in state 3; any other level shows none and leaves
			// state 1, the map.
			switch (global.world.level) {
			case ONE_B:
				showMessage(regionName, global.text.introText[global.text.localeIndex]
						+ " " + global.text.threatDetails[global.text.localeIndex][regionChoice]);
				break;
			case TWO_B:
				showMessage(regionName,
						global.text.introPhaseOne[global.text.localeIndex]);
				break;
			case THREE_B:
				showMessage(regionName,
						global.text.introPhaseTwo[global.text.localeIndex]);
				break;
			case FOUR_B:
				showMessage(regionName,
						global.text.introPhaseThree[global.text.localeIndex]
								+ " "
								+ global.text.threatWarnings[global.text.localeIndex][regionChoice]);
				break;
			}
			global.world.countUnitTypes();
		}
	}

	/**
	 * Does nothing while a hurricane is flying. Otherwise a coin flip picks the entry edge: the x
	 * edge at 1386 (cell 63) with y in 0..703, or the y = 0 edge with x in 682..1385. The roll is
	 * scaled from 16 bits, so r = 32768 gives 704*32768>>16 = 352.
	 */
	public void spawnHurricane() {
		if (!hurricaneActive) {
			if ((random.nextInt() & 1) != 0) {
				spriteX = 1386;
				spriteY = ((704 * (random.nextInt() & 65535)) >> 16);
			} else {
				spriteX = 682 + ((704 * (random.nextInt() & 65535)) >> 16);
				spriteY = 0;
			}
			driftX = 0;
			driftY = 0;
			hurricaneActive = true;
			hurricaneInView = false;
		}
	}

	/**
	 * The camera follows the cursor cell, 22 world units per cell, or the hurricane sprite while
	 * it is in view. Only cells within 12 of the cursor, clamped to 0..63, are visited.
	 */
	public void drawMap() {
		if (!hurricaneInView) {
			camX = cursorX * SIZE_22;
			camY = cursorY * SIZE_22;
		} else {
			camX = spriteX;
			camY = spriteY;
		}
		offGraphics.setColor(COLOR_BLACK);
		offGraphics.setClip(0, 0, screenW + margin, screenH + margin);
		offGraphics.fillRect(0, 0, screenW + margin, screenH + margin);
		int unitIndex = 0;
		int minY = cursorY - TWELVE;
		int maxY = cursorY + TWELVE;
		int minX = cursorX - TWELVE;
		int maxX = cursorX + TWELVE;
		if (minY < 0) {
			minY = 0;
		}
		if (maxY >= 64) {
			maxY = 63;
		}
		if (minX < 0) {
			minX = 0;
		}
		if (maxX >= 64) {
			maxX = 63;
		}
		// Cells are visited from high to low coordinates. isoY rises as x+y falls, so cells
		// farther up the screen are painted first and nearer ones overlap them.
		for (int mapY = maxY; mapY >= minY; mapY--) {
			for (int mapX = maxX; mapX >= minX; mapX--) {
				// Cells with bit 0 of marks set are never drawn; the same bit blocks cursor moves
				// in update and ends the flight in moveHurricane.
				if ((global.mapGen.marks[mapY][mapX] & 1) == 0) {
					int x = isoX(mapX * 22, mapY * 22);
					int y = isoY(mapX * 22, mapY * 22);
					// Skips cells whose projected point lies more than one 44 px frame outside the
					// screen.
					if ((y < -44) || (y >= screenH + FOUR_B * 11)
							|| (x < -44) || (x >= screenW + 44)) {
						continue;
					}
					byte tile = global.mapGen.tiles[mapY][mapX];
					byte unit = global.mapGen.marks[mapY][mapX];
					// Tile 0 draws nothing. Tiles 3 and 4 swap with a 32-in-256 chance per visible
					// cell per frame, and the swap is written back into the map, so the change
					// persists.
					if ((tile > ZERO) && (tile <= 64)) {
						if ((tile == THREE_B)
								&& ((random.nextInt() & 255) < 32)) {
							tile = 4;
							global.mapGen.tiles[mapY][mapX] = tile;
						}
						if ((tile == FOUR_B)
								&& ((random.nextInt() & 255) < 32)) {
							tile = THREE_B;
							global.mapGen.tiles[mapY][mapX] = tile;
						}
						// Bit 2 of marks makes drawTile add the blink frame to the tile's
						// animation.
						drawTile(tile, x, y, (unit & 4) != 0);
					}
					if ((unit & 2) != 0) {
						// Bit 1 of marks flags a cell holding projectiles. Matching projectiles are
						// found by a linear scan that compares each one's world position divided by
						// 22 with the cell; those whose slot 9 is zero are skipped.
						for (unitIndex = 0; unitIndex < global.world.projectileCount; unitIndex++) {
							if ((global.world.projectiles[unitIndex][0] / 22 == mapX)
									&& ((global.world.projectiles[unitIndex][1] / 22) == mapY)
									&& (global.world.projectiles[unitIndex][9] != ZERO)) {
								 drawProjectile(unitIndex, isoX(global.world.projectiles[unitIndex][0], global.world.projectiles[unitIndex][1]),
								 isoY(global.world.projectiles[unitIndex][0], global.world.projectiles[unitIndex][1]));
							}
						}
					}
				}
			}
		}
		if (!hurricaneInView) {
			// Tile 18 is drawn at the screen centre on top of the map, where the cursor cell
			// always projects.
			drawTile(18, halfWidth, halfHeight, false);
			byte centerTile = global.mapGen.tiles[cursorY][cursorX];
			byte centerFlag = global.mapGen.tileData[cursorY][cursorX];
			// tileData packs a sprite index in the top two bits and a count in the low six: 0x85
			// gives index 2 and count 5. The mask after the shift matters because a byte with the
			// top bit set is negative and shifts in ones.
			if (((centerTile == FIVE_B) && (centerFlag != 0))
					|| ((centerTile == 42) && ((centerFlag & 0xC0) != 0))) {
				drawNumber((centerFlag >> 6) & 3, centerFlag & 0x3F, halfWidth,
						halfHeight);
			}
		} else {
			drawHurricane();
		}
		// The HUD clip covers the bottom 30 px, y 179..208 in the padded image, x from 4 across
		// the screen width.
		offGraphics.setClip(pad, screenH - HUD_HEIGHT - (ICON_THREE * THREE_B)
				+ pad, screenW, HUD_HEIGHT + (ICON_THREE * THREE_B));
		offGraphics.setColor(COLOR_NAVY);
		offGraphics.setFont(fontSmall);
		// A quake label replaces the day counter, and the scrolling tip is only drawn while no
		// quake is shown.
		if (showQuake) {
			String quakeLabel;
			if (global.text.localeIndex == 0) {
				quakeLabel = global.text.earthquakeLevels[global.text.localeIndex][quakeIndex];
			} else {
				quakeLabel = global.text.translate("Earhtquake by power ")
						+ global.text.earthquakeLevels[global.text.localeIndex][quakeIndex];
			}
			offGraphics.setColor(0x000000);
			// Anchor 0x21 is bottom and horizontal centre. Black one pixel lower and right, then
			// white, gives a shadow.
			offGraphics.drawString(quakeLabel, (screenW >> 1) + pad, screenH
					+ pad, 0x21);
			offGraphics.setColor(0xFFFFFF);
			offGraphics.drawString(quakeLabel, (screenW >> 1) - 1 + pad,
					screenH - 1 + pad, 0x21);
		} else {
			String dayLabel = global.text.translate("第") + " " + dayCount + " "
					+ global.text.translate("天");
			// tipWidth is the day label's width plus 4. showTip and drawTipScroll use it, so the
			// tip scrolls only in the area right of the label.
			tipWidth = 4 + fontSmall.stringWidth(dayLabel);
			offGraphics.setColor(0x000000);
			offGraphics.drawString(dayLabel, 1 + pad, screenH + pad,
					Graphics.BOTTOM | Graphics.LEFT);
			offGraphics.setColor(0xFFFFFF);
			offGraphics.drawString(dayLabel, pad, screenH - 1 + pad,
					Graphics.BOTTOM | Graphics.LEFT);
			if (showTip) {
				drawTipScroll();
			}
		}
	}

	/**
	 * Shows building buildingIndex with its text and cost, and sets canAfford for update.
	 */
	public void drawBuildingCard() {
		int localeIndex = 0;
		offGraphics.setClip(0, 0, screenW, screenH);
		clearScreen();
		drawTile(BUILDING_TILES[buildingIndex], 32, 70, true);
		// The text row is chosen by comparing the locale string with "ru" here, not by localeIndex
		// as elsewhere.
		if (global.text.locale.compareTo("ru") == 0) {
			localeIndex = 1;
		}
		int lineCount = global.text.buildingInfo[localeIndex][buildingIndex].length;
		offGraphics.setColor(COLOR_NAVY);
		offGraphics.setFont(fontSmall);
		offGraphics.setClip(0, 0, screenW, screenH);
		int rowOffset = 68;
		int lineStart = 6;
		int lineHeightOffset = lineHeight + 2;
		drawText(global.text.buildingInfo[localeIndex][buildingIndex][0],
				screenW >> 1, lineStart, 17, COLOR_NAVY);
		lineStart = 40;
		for (int i = 1; i < lineCount; i++) {
			drawText(global.text.buildingInfo[localeIndex][buildingIndex][i],
					rowOffset, lineStart, 0x14, COLOR_NAVY);
			lineStart += lineHeightOffset;
		}
		int buttonY = TEN;
		int buttonX = FOUR_B * 23;
		canAfford = true;
		// Each building lists three cost slots of [resource type, amount]; type 0 marks an empty
		// slot. buttonY is used as the x (10) and buttonX as the y, starting at 92 and moving down
		// 40 for each shown cost.
		for (int i = 0; i < THREE_A; i++) {
			byte reqType = GameWorld.buildingCosts[buildingIndex][i][0];

			if (reqType > 0) {
				// Any single cost above the stored counter clears canAfford and colours that
				// amount differently.
				drawResourceIcon(reqType, buttonY, buttonX);
				int textColor;
				if (global.world.counters[reqType] < GameWorld.buildingCosts[buildingIndex][i][1]) {
					textColor = COLOR_SKY;
					canAfford = false;
				} else {
					textColor = COLOR_NAVY;
				}
				offGraphics.setClip(buttonY + MARGIN_EIGHT + SIZE_32_B, buttonX
						+ MARGIN_EIGHT, SIZE_32_B, ROW_HEIGHT_SMALL + 16);
				drawText(
						String.valueOf(GameWorld.buildingCosts[buildingIndex][i][1]),
						buttonY + MARGIN_EIGHT + SIZE_32_B, buttonX + FIVE_B
								+ FIVE_B, 0x14, textColor);
				buttonX += 40;
			}
		}
		// Frame 0 of the button sheet is drawn where an action is not available, so the buttons
		// keep their places.
		if (canAfford) {
			drawButton(SELECTED_ONE, ICON_X, ICON_Y);
		} else {
			drawButton(ZERO, ICON_X, ICON_Y);
		}
		if (buildingIndex > ZERO) {
			drawButton(SELECTED_TWO, ICON_X + 18, ICON_Y);
		} else {
			drawButton(ZERO, ICON_X + 18, ICON_Y);
		}
		if (buildingIndex < 16) {
			drawButton(THREE_A, screenW - ICON_X - 36, ICON_Y);
		} else {
			drawButton(ZERO, screenW - ICON_X - 36, ICON_Y);
		}
		drawButton(FOUR_B, screenW - ICON_X - 16, ICON_Y);
	}

	/**
	 * Lays out the 17 building counts in two columns: entries 0..8 in the left column at x 36, and
	 * entries 9..16 from the top again at x 100, with rows 40 px apart.
	 */
	public void drawBuildingCounts() {
		clearScreen();
		offGraphics.setColor(COLOR_NAVY);
		offGraphics.setFont(fontSmall);
		drawText(global.text.translate("建筑"), screenW >> 1, 16, 17,
				COLOR_NAVY);
		// 88 - 32 - 32 + 8 + 4 = 36.
		int column = (screenW >> 1) - SIZE_32_C - SIZE_32_C + SIZE_8 + 4;
		int row = 4 + listScroll + SIZE_32_C + SIZE_8;
		int baseRow = row;
		// Rows start at 44 + listScroll. update moves listScroll by 40 per press, down to -240.
		for (int i = ZERO; i < LIST_LIMIT; i++) {
			if (i == NINE) {
				column += SIZE_32_B * TWO_C;
				row = baseRow;
			}
			// only rows inside the visible list area are drawn
			if ((row > 42) && (row < 136)) {
				drawTile(BUILDING_TILES[i], column + SIZE_8, row + 22, true);
				offGraphics.setClip(ZERO, ZERO, screenW, screenH);
				drawText("" + global.world.unitTypeCounts[i], column + 40, row
						+ 28, 0x14, COLOR_NAVY);
			}
			row += SIZE_32_B + SIZE_8;
		}
		if (listScroll < 0) {
			drawButton(KEY_FIVE, (screenW >> 1) - 18, ICON_Y);
		} else {
			drawButton(ZERO, (screenW >> 1) - 18, ICON_Y);
		}
		// The down arrow shows while listScroll is above -(440 - 205) = -235, matching the limit
		// update uses.
		if (listScroll > -(SIZE_88 * 5 - screenH)) {
			drawButton(6, screenW >> 1, ICON_Y);
		} else {
			drawButton(ZERO, screenW >> 1, ICON_Y);
		}
		drawButton(SELECTED_ONE, ICON_X, ICON_Y);
	}

	/**
	 * Buttons are 16 px frames side by side in one sheet. The clip shows one frame, and the sheet
	 * is shifted left by 16 per index, so index 3 draws with the sheet moved 48 px left.
	 */
	public void drawButton(int index, int x, int y) {
		offGraphics.setClip(x, y, UNIT_HEIGHT - 2, UNIT_HEIGHT - 2);
		offGraphics.drawImage(buttons, x - SIZE_32_B / 2 * index, y, 20);
	}

	/**
	 * Fills the whole padded image black, then paints a fixed 176 by 220 background area for menu
	 * screens.
	 */
	public void clearScreen() {
		offGraphics.setClip(0, 0, screenW + margin, screenH + margin);
		offGraphics.setColor(0);
		offGraphics.fillRect(0, 0, screenW + margin, screenH + margin);
		offGraphics.setColor(8213570);
		offGraphics.fillRect(0, 0, 176, 220);
	}

	/**
	 * The cover is loaded, drawn and dropped at once, so only the pixels stay in the offscreen
	 * image. The music starts here when sound is on.
	 */
	public void showCover() {
		try {
			if (netImage != null) {
				netImage = null;
			}
			coverImage = Image.createImage("/images/cover.png");
			offGraphics.drawImage(coverImage, 0, 0, 20);
			offGraphics.setColor(255, 255, 255);
			offGraphics.drawString("左软键继续...", 48, 170, 0);
			coverImage = null;
		} catch (Exception e) {
		}
		if (soundOn) {
			try {
				player.start();
			} catch (Exception e) {
			}
		}
		// State 2 waits for left soft, which update turns into showMenu. The forced repaint makes
		// the cover visible immediately.
		state = 2;
		repaint();
		serviceRepaints();
	}

	/**
	 * The shake offsets are rerolled to 0..7 each call, which jitters the map in paint around the
	 * resting value 4.
	 */
	public void randomEvent() {
		shakeX = random.nextInt() & 7;
		shakeY = random.nextInt() & 7;
		int eventRate = 0;
		if (eventRate > 60) {
			eventRate = 60;
		}
		if ((((random.nextInt() & 255) < eventRate) && (global.world.unitCount > 0))) {
			// A random byte scaled by unitCount >> 8 picks a unit in 0..unitCount-1; with 10
			// units, a byte of 200 gives index 7.
			int spawnIndex = ((random.nextInt() & 255)
					* global.world.unitCount) >> 8;
			byte spawnX = global.world.units[spawnIndex][0];
			byte spawnY = global.world.units[spawnIndex][1];
			global.world.hurricaneHit = false;
			global.world.removeUnitAt(spawnX, spawnY);
		}
	}

	/**
	 * Draws the credits text clipped to y 39..174 and scrolled by listOffset, with arrows that
	 * show whether more lines lie above or below.
	 */
	public void drawHelp() {
		clearScreen();
		offGraphics.setFont(fontSmall);
		drawText(global.text.translate("帮助"), screenW >> 1, 16, 17, COLOR_NAVY);
		offGraphics.setClip(0, 39, screenW, 136);
		// Starts one line above, because the loop adds lineHeight before each line, so the first
		// line lands at listOffset + 39.
		int listOffsetY = listOffset + 39 - lineHeight;
		listLength = global.text.credits[global.text.localeIndex].length;
		for (int i = ZERO; i < listLength; i++) {
			listOffsetY += lineHeight;
			if (listOffsetY >= 39 - lineHeight) {
				// Lines above the window are skipped, and the loop stops at the first line below y
				// 175.
				if (listOffsetY > BOX_H) {
					break;
				}
				drawText(global.text.credits[global.text.localeIndex][i], 18,
						listOffsetY, 20, COLOR_NAVY);
			}
		}
		if (listOffset < 0) {
			drawButton(KEY_FIVE, (screenW >> 1) - 18, ICON_Y);
		} else {
			drawButton(ZERO, (screenW >> 1) - 18, ICON_Y);
		}
		// The down limit leaves the last lines in the 136 px window: 20 lines of 13 px allow
		// listOffset down to -124.
		if (listOffset > -(listLength * lineHeight - 136)) {
			drawButton(SIX, screenW >> 1, ICON_Y);
		} else {
			drawButton(ZERO, screenW >> 1, ICON_Y);
		}
		drawButton(SELECTED_ONE, ICON_X, ICON_Y);
		repaint();
		serviceRepaints();
	}

	public void drawMinimap() {
		// redrawMinimap is a one-shot flag. It is set before this screen is entered
		// and cleared once the map is drawn.
		if (redrawMinimap) {
			// centerY here is a local that shadows the field.
			int centerX = screenW >> 1;
			int centerY = 228;
			clearScreen();
			drawText(global.text.translate("地图"), screenW >> 1, 16, 17,
					COLOR_NAVY);
			// the map is drawn as a diamond, two mirrored rows per step
			for (int i = ZERO; i < 32; i++) {
				int startY = 32 - i;
				int endY = 32 + i;
				for (int k = startY; k < endY; k++) {
					if ((global.mapGen.marks[i][k] & 1) == 0) {
						offGraphics.setColor(MINIMAP_COLORS[global.mapGen.tiles[i][k]]);
						// Each cell becomes a 3 px square on a 2 px grid. The cells drawn keep
						// column minus row within -31..31 and column plus row within 32..94, so
						// squares land within x 26..150 and y 40..164.
						offGraphics.fillRect(
								centerX + ((k - i) << ONE_B),
								centerY - ((k + i) << ONE_B),
								THREE_B, THREE_B);
					}
				}
				int opposite = 64 - i - 1;
				for (int k = startY; k < endY; k++) {
					if ((global.mapGen.marks[opposite][k] & 1) == 0) {
						offGraphics.setColor(MINIMAP_COLORS[global.mapGen.tiles[opposite][k]]);
						offGraphics.fillRect(centerX
								+ ((k - opposite) << ONE_B),
								centerY
										- ((k + opposite) << ONE_B),
								THREE_B, THREE_B);
					}
				}
			}
			drawButton(SELECTED_ONE, ICON_X, ICON_Y);
			redrawMinimap = false;
		}
	}

	/**
	 * lineY holds the horizontal centre, 88, for the bars and labels.
	 */
	public void drawMenu() {
		int lineY = (screenW >> 1);
		itemCount = MENU_LABELS[menuPage].length;
		// Centres the list vertically: 5 items of 13 px start at (205 - 65) >> 1 = 70.
		int startLintY = (this.screenH - itemCount * lineHeight) >> 1;
		clearScreen();
		offGraphics.setFont(fontSmall);
		drawText(global.text.translate(title), screenW >> 1, 16, 17, COLOR_NAVY);
		// The first item is hidden and skipped by the cursor when noGameRunning is set and there is
		// no save.
		if ((menuPage == ZERO) && noGameRunning && !hasSave) {
			firstItem = ONE_B;
		} else {
			firstItem = ZERO;
		}
		for (int j = firstItem; j < itemCount; j++) {
			String itemLabel;
			if ((menuPage == ONE_B) && (j == TWO_B)) {
				if (global.text.localeIndex == 0) {
					itemLabel = "Русский";
				} else {
					itemLabel = "English";
				}
			} else {
				itemLabel = global.text.translate(MENU_LABELS[menuPage][j]);
			}
			// Each bar is clipped to 84 by 22 around x 88. The selected item draws the menubar
			// image 22 px higher, which shows the sheet's second 22 px frame, and uses bold text
			// in the cycling colour.
			if (j == menuCursor) {
				offGraphics.setClip(lineY - 42, startLintY, 84, 22);
				offGraphics.drawImage(menubar, lineY, startLintY - 22, 17);
				offGraphics.setFont(fontBold);
				drawText(itemLabel, lineY, startLintY + 3, 17,
						COLOR_CYCLE[global.loop.animFrame]);
			} else {
				offGraphics.setClip(lineY - 42, startLintY, 84, 22);
				offGraphics.drawImage(menubar, lineY, startLintY, 17);
				offGraphics.setFont(fontSmall);
				drawText(itemLabel, lineY, startLintY + 3, 17,
						COLOR_NAVY);
			}
			if (menuPage == ONE_B) {
				// The sound toggle shows a 14 px check frame: the check image is drawn 14 px
				// further left when sound is on, which shows its second frame in the same clip.
				offGraphics.setClip(lineY - 42 - 14, startLintY, 14, 14);
				if (j == ZERO) {
					if (soundOn) {
						offGraphics.drawImage(check, lineY - 42 - 14 - 14,
								startLintY, 20);
					} else {
						offGraphics.drawImage(check, lineY - 42 - 14,
								startLintY, 20);
					}
				}
			}
			startLintY += lineHeight;
		}
		drawButton(SELECTED_ONE, ICON_X, ICON_Y);
		// The back button is only drawn on sub-pages; update returns from them with right soft or
		// key 4.
		if (menuPage != ZERO) {
			drawButton(SELECTED_TWO, screenW - ICON_X - 16, ICON_Y);
		}
		offGraphics.setFont(fontSmall);
		repaint();
		serviceRepaints();
	}

	/**
	 * Projectiles whose slot 9 is 5 use row 4 of peopleImage and a blink column. Others use slot 7 as
	 * the column (4 folds to 0), rows 0..1, or rows 2..3 when slot 2 is positive, picked by frame
	 * parity.
	 */
	public void drawProjectile(int unitIndex, int x, int y) {
		int spriteIndex = 0;
		int frameIndex = 0;
		int extraOffset = 0;
		// Shifts the anchor so that the 12 by 12 frame sits slightly left and above the projected
		// world point.
		x += -6;
		y += -2;
		offGraphics.setClip(x + pad, y + pad, SIZE_12, SIZE_12);
		if (global.world.projectiles[unitIndex][9] == 5) {
			extraOffset = 4;
			if (global.world.projectiles[unitIndex][8] == 0) {
				spriteIndex = global.loop.blink;
			} else {
				spriteIndex = 2 + global.loop.blink;
			}
		} else {
			spriteIndex = global.world.projectiles[unitIndex][7];
			if (spriteIndex == 4) {
				spriteIndex = 0;
			}
			if (global.world.projectiles[unitIndex][2] > 0) {
				frameIndex = 2;
			}
			extraOffset = frameIndex + (global.loop.animFrame & ONE_B);
		}
		offGraphics.drawImage(peopleImage, x - SIZE_12 * spriteIndex + pad, y
				- SIZE_12 * extraOffset + pad, 20);
	}

	/**
	 * Resource types are 1-based. The 32 px icons are laid out four per row, so type 6 becomes
	 * index 5, column 1, row 1, and the sheet is drawn 32 px left and 32 px up.
	 */
	public void drawResourceIcon(int resType, int x, int y) {
		if (resType > 0) {
			resType--;
			offGraphics.setClip(x, y, SIZE_32, SIZE_32);
			offGraphics.drawImage(resourcesBig, x - SIZE_32 * (resType & 3), y
					- SIZE_32 * (resType >> 2), 20);
		}
	}

	/**
	 * Draws an 8 px icon chosen by numValue from resourcesImage 20 px above the point, and prints
	 * numColor beside it as a shadowed number. drawMap passes the two fields unpacked from
	 * tileData.
	 */
	public void drawNumber(int numValue, int numColor, int centerX, int centerY) {
		try {
			centerY += -20;
			int digitX = centerX - 8;
			int digitY = centerY;
			int labelX = centerX + 2;
			int labelY = centerY + (-2);
			offGraphics.setClip(digitX + pad, digitY + pad, 8, 8);
			offGraphics.drawImage(resourcesImage, digitX - numValue * 8 + pad,
					digitY + pad, 20);
			offGraphics.setClip(labelX + pad, labelY + pad, SIZE_32, 16);
			offGraphics.setFont(fontSmall);
			offGraphics.setColor(COLOR_BLACK);
			offGraphics.drawString("" + numColor, labelX + 1 + pad, labelY + 1
					+ pad, 20);
			offGraphics.setColor(0xffffff);
			offGraphics.drawString("" + numColor, labelX + pad, labelY + pad,
					20);
		} catch (Exception e) {
		}
	}

	public void drawMessagePopup() {
		clearScreen();
		drawText(messageTitle, screenW >> 1, 16, 17, COLOR_NAVY);
		// Shows the 44 px square of objectsImage at sheet x 132..175, y 176..219 inside the box at
		// x 66, y 80.
		offGraphics.setClip(66, 80, BOX_H_B + 4, BOX_H_B + 4);
		offGraphics.drawImage(objectsImage, -66, -96, 0);
		drawButton(SELECTED_ONE, ICON_X, ICON_Y);
		// The message text is clipped to a 128 by 18 strip from x 24, y 156.
		offGraphics.setClip(24, 156, SIZE_32_B * 4, UNIT_HEIGHT);
		drawText(message, messageX, 158, 20, COLOR_NAVY);
		repaint();
		serviceRepaints();
	}

	/**
	 * Same two-column layout as drawBuildingCounts, 4 px further left, for counters
	 * 1..counterCount, with entries from 9 on in the second column.
	 */
	public void drawWarehouse() {
		clearScreen();
		offGraphics.setColor(COLOR_NAVY);
		offGraphics.setFont(fontSmall);
		drawText(global.text.translate("仓库"), screenW >> 1, 16, 17, COLOR_NAVY);
		int column = (screenW >> 1) - SIZE_32_C - SIZE_32_C + SIZE_8;
		int row = 4 + scrollY + SIZE_32_C + SIZE_8;
		int baseRow = row;
		for (int j = SELECTED_ONE; j <= global.world.counterCount; j++) {
			if (j == NINE) {
				column += SIZE_32_B * TWO_C;
				row = baseRow;
			}
			if ((row > 42) && (row < 136)) {
				drawResourceIcon(j, column, row);
				offGraphics.setClip(ZERO, ZERO, screenW, screenH);
				drawText("" + global.world.counters[j], column + 40, row
						+ UNIT_HEIGHT + FOUR, 20, COLOR_NAVY);
			}
			row += SIZE_32_B + SIZE_8;
		}
		if (scrollY < 0) {
			drawButton(KEY_FIVE, (screenW >> 1) - 18, ICON_Y);
		} else {
			drawButton(ZERO, (screenW >> 1) - 18, ICON_Y);
		}
		// The down arrow limit -(400 - 205) = -195 matches update, which lets scrollY reach -200
		// in 40 px steps.
		if (scrollY > -(5 * 80 - screenH)) {
			drawButton(6, screenW >> 1, ICON_Y);
		} else {
			drawButton(ZERO, screenW >> 1, ICON_Y);
		}
		drawButton(SELECTED_ONE, ICON_X, ICON_Y);
	}

	/**
	 * Raises the text 2 px and draws a shadow 1 px to the right in a fixed colour before the text
	 * itself.
	 */
	public void drawText(String text, int x, int y, int align, int color) {
		y+=-2;
		offGraphics.setColor(COLOR_TEXT_SHADOW);
		offGraphics.drawString(text, x + 1, y, align);
		offGraphics.setColor(color);
		offGraphics.drawString(text, x, y, align);
	}

	/**
	 * Tiles up to 40 come from landImage in 44 by 32 frames, the others from objectsImage in 44 by
	 * 44 frames numbered from 41. Both sheets are four frames wide and 1-based: land tile 18 is
	 * frame 17, column 0, row 4. Sprites are raised by 21 or 33 px so that their base sits on the
	 * cell's projected point.
	 */
	public void drawTile(int tileIndex, int x, int y, boolean active) {
		int overlaySpriteIndex = 0;
		int animFrame = 0; // frame index inside anim.png (1-based)
		int objFrameH; // frame height
		Image sheet;
		int py = y; // logical sprite placement y-offset
		if (tileIndex <= 40) {
			objFrameH = SIZE_32;
			sheet = landImage;
			py = y - UNIT_HEIGHT - 3;
		} else {
			// Tiles above 60 draw as tile 55 with an extra anim frame from row 3. Tile 61 gives
			// overlay column 0, and tile 55 is frame 15 of objectsImage, column 2, row 3, with
			// SIDE_FRAMES[15] = 9 adding anim frame 9.
			if (tileIndex > 60) {
				overlaySpriteIndex = tileIndex - 60;
				tileIndex = BOX_H_B + 15;
			}
			objFrameH = SIZE_44;
			sheet = objectsImage;
			tileIndex -= 40;
			animFrame = SIDE_FRAMES[tileIndex];
			py = y - SIZE_32_B - 1;
		}
		// The clip is the only bound on a frame, so overlay and animation frames are also cut to
		// the same 44 px box.
		int px = x - SIZE_44 / 2;
		offGraphics.setClip(px + pad, py + pad, SIZE_44, objFrameH);
		offGraphics.drawImage(sheet, px - SIZE_44 * ((tileIndex - 1) & 3) + pad,
				py - objFrameH * ((tileIndex - 1) >> 2) + pad, 20);
		if (overlaySpriteIndex > 0) {
			offGraphics.drawImage(anim, px - SIZE_44
					* (overlaySpriteIndex - 1) + pad, py - objFrameH
					* (THREE_A) + pad, 20);
		}
		if (animFrame > 0) {
			if (active) {
				animFrame += global.loop.blink;
			}
			offGraphics.drawImage(anim, px - SIZE_44 * ((animFrame - 1) & 3)
					+ pad, py - objFrameH * ((animFrame - 1) >> 2) + pad,
					20);
		}
	}

	public void drawTipScroll() {
		// The tip moves left by scrollSpeed each frame and is hidden once its start passes tipX,
		// when its end is 10 px past the left edge of the clip.
		tipScroll -= scrollSpeed;
		if (tipScroll < tipX) {
			showTip = false;
		} else {
			// The clip keeps the tip between the day label and x 176, over the bottom 30 px.
			offGraphics.setClip(tipWidth + pad, screenH - 30 + pad,
					HEIGHT_172 - tipWidth, 30);
			offGraphics.setColor(0x000000);
			offGraphics.drawString(tipText, tipScroll + pad, screenH + pad,
					Graphics.BOTTOM | Graphics.LEFT);
			offGraphics.setColor(0xFFFFFF);
			offGraphics.drawString(tipText, tipScroll - 1 + pad, screenH - 1
					+ pad, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	/**
	 * Each step adds -2..1 to each drift and clamps it to 0..11. The sprite moves toward lower x
	 * and higher y by the drift, so with drifts 3 and 1, x 700 becomes 697 and y 100 becomes 101.
	 */
	public void moveHurricane() {
		driftX += ((random.nextInt() & 3) - 2);
		driftY += ((random.nextInt() & 3) - 2);
		if (driftX < 0) {
			driftX = 0;
		} else {
			if (driftX > SIZE_12 - 1) {
				driftX = SIZE_12 - 1;
			}
		}
		if (driftY < 0) {
			driftY = 0;
		} else {
			if (driftY > SIZE_12 - 1) {
				driftY = SIZE_12 - 1;
			}
		}
		spriteX -= driftX;
		spriteY += driftY;
		// The flight also ends when it leaves the map, below x 22 or beyond y 1386.
		if (spriteX < SIZE_22) {
			spriteX = 0;
			hurricaneActive = false;
		} else {
			if (spriteY > 1386) {
				spriteY = 0;
				hurricaneActive = false;
			} else {
				camCellX = spriteX / SIZE_22;
				camCellY = spriteY / SIZE_22;
				// hurricaneInView turns on at the first cell without flag bit 0, and the flight ends as
				// soon as it reaches a cell with that bit set again.
				if (!hurricaneInView) {
					if ((global.mapGen.marks[camCellY][camCellX] & 1) == 0) {
						hurricaneInView = true;
					}
				} else {
					if ((global.mapGen.marks[camCellY][camCellX] & 1) != 0) {
						hurricaneActive = false;
						hurricaneInView = false;
						global.world.countUnitTypes();
						return;
					}
				}
				// Every step over a tile above 40 calls removeUnitAt, and a step is at most 11 px, so
				// the same cell can trigger it several times.
				if (global.mapGen.tiles[camCellY][camCellX] > 40) {
					global.world.hurricaneHit = true;
					global.world.removeUnitAt(camCellX, camCellY);
				}
			}
		}
	}

	/**
	 * The shake offset applies only on the map itself, state 1 phase 1; every other screen is
	 * drawn without pad and copied at 0,0.
	 */
	public void paint(Graphics g) {
		try {
			int offsetX = 0;
			int offsetY = 0;
			if ((state == ONE_B) && (phase == ONE_B)) {
				offsetX = -shakeX;
				offsetY = -shakeY;
			}
			g.drawImage(offscreen, offsetX, offsetY, 20);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	public void drawNetwork() {
		offGraphics.setClip(0, 0, screenW, screenH);
		offGraphics.setColor(255, 255, 255);
		offGraphics.fillRect(0, 0, screenW, screenH);
		// Anchor 3 centres the image on the screen. netImage must already be loaded by
		// loadNetScreen.
		offGraphics.drawImage(netImage, screenW >> 1, screenH >> 1, 3);
		repaint();
		serviceRepaints();
	}

	/**
	 * Resets the shake to its resting value 4, so paint no longer jitters the map, and recounts
	 * unit types after the quake.
	 */
	public void endQuake() {
		showQuake = false;
		shakeX = 4;
		shakeY = 4;
		global.world.countUnitTypes();
	}

	/**
	 * Always moves to state 8, where a key goes back to the title. The score is saved only with a
	 * nonempty name, a positive score, musicOn set, and either hasName or gameEnded.
	 */
	public void submitName() {
		state = 8;
		if ((playerName.length() > ZERO)
				&& (hasName || global.world.gameEnded)
				&& musicOn && global.world.score > ZERO) {
			global.highScores.addScore(global.world.score,
					playerName);
		}
	}

	/**
	 * Also drops the button sheet, so drawButton needs buttons loaded again before it can draw
	 * anything.
	 */
	public void releaseAll() {
		landImage = null;
		objectsImage = null;
		resourcesImage = null;
		anim = null;
		uraganImage = null;
		buttons = null;
		resourcesBig = null;
		peopleImage = null;
		collectGarbage();
	}

	/**
	 * The short sleep after System.gc gives the collector time to run before the caller continues.
	 */
	public void collectGarbage() {
		System.gc();
		try {
			Thread.sleep(30L);
		} catch (Exception e) {
		}
	}

	// world coordinates to isometric screen coordinates, relative to the camera
	public int isoX(int worldX, int worldY) {
		return halfWidth + (worldX - camX - (worldY - camY));
	}

	/**
	 * One cell step in x (+22) moves the point 22 px right and 11 px up, and one step in y moves
	 * it 22 px left and 11 px up. For a point 22 right of the camera in x, isoX is 110 and isoY is
	 * 91.
	 */
	public int isoY(int worldX, int worldY) {
		return halfHeight - ((worldX - camX + worldY - camY) >> 1);
	}

	/**
	 * Callers set fromMenu, and prevState when needed, before calling this, because the state 5
	 * exit branch reads them.
	 */
	public void openHelp() {
		listOffset = 0;
		state = FIVE_B;
	}

	/**
	 * Hiding the canvas always sends the game to the menu, and stops the music when sound is on.
	 */
	public void hideNotify() {
		showMenu();
		if (soundOn) {
			try {
				player.stop();
			} catch (Exception e) {
			}
		}
	}

	public void showNotify() {
		if (soundOn) {
			try {
				player.start();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Outside name entry only pendingKey is set, and update acts on it later.
	 */
	public void keyPressed(int keyCode) {
		if (state != NINE) {
			// Left soft arrives as -21 or 21 on the key codes this code expects.
			if ((keyCode == -21) || (keyCode == 21)) {
				pendingKey = KEY_LEFT_SOFT;
				return;
			}
			// In state 3, holding right soft raises scrollSpeed to 9 and queues no key;
			// keyReleased sets it back to 3.
			if ((keyCode == -22) || (keyCode == 22)) {
				if (state == THREE_A) {
					scrollSpeed = NINE;
					pendingKey = ZERO;
				} else {
					pendingKey = KEY_RIGHT_SOFT;
				}
				return;
			}
			switch (getGameAction(keyCode)) {
			case LEFT:
				pendingKey = 52;
				break;
			case UP:
				pendingKey = 50;
				break;
			case RIGHT:
				pendingKey = 54;
				break;
			case DOWN:
				pendingKey = 56;
				break;
			case FIRE:
				pendingKey = 53;
				break;
			default:
				pendingKey = keyCode;
				break;
			}
		} else {
			// Name entry, state 9: digit keys type letters, clear (-8) deletes, left soft or fire
			// submits, and left or right move the caret.
			pressedIndex = -1;
			switch (keyCode) {
			case -21:
			case 21:
				submitName();
				break;
			// With the caret at 0 the first character goes. At the end the last goes and the caret
			// moves back: "ABC" with caret 3 becomes "AB" with caret 2. Otherwise the character at
			// the caret goes: "ABC" with caret 1 becomes "AC" with caret 0.
			case -8:
				if (inputCaret <= ZERO) {
					if (playerName.length() > ZERO) {
						playerName = playerName.substring(1);
					}
				} else {
					if (inputCaret == playerName.length()) {
						playerName = playerName
								.substring(0, inputCaret - 1);
					} else {
						playerName = playerName.substring(0, inputCaret)
								+ playerName.substring(inputCaret + 1);
					}
					--inputCaret;
				}
				letterTimer = -1;
				break;
			case 48:
				pressedIndex = ZERO;
				break;
			case 49:
				pressedIndex = ONE_B;
				break;
			case 50:
				pressedIndex = TWO_B;
				break;
			case 51:
				pressedIndex = THREE_B;
				break;
			case 52:
				pressedIndex = FOUR_B;
				break;
			case 53:
				pressedIndex = FIVE_B;
				break;
			case 54:
				pressedIndex = SIX;
				break;
			case 55:
				pressedIndex = SEVEN;
				break;
			case 56:
				pressedIndex = 8;
				break;
			case 57:
				pressedIndex = NINE;
				break;
			default:
				switch (getGameAction(keyCode)) {
				case LEFT:
					if (inputCaret > ZERO) {
						inputCaret--;
						letterTimer = -1;
						letterIndex = ZERO;
					}
					break;
				case RIGHT:
					if (inputCaret < playerName.length()) {
						inputCaret++;
						letterTimer = -1;
						letterIndex = ZERO;
					}
					break;
				case FIRE:
					submitName();
					break;
				}
				break;
			}
			// Multi-tap entry. Repeating a key while its letter is pending cycles through its
			// letters in place; otherwise the key first moves the caret one place right (up to 8)
			// unless nothing has been typed yet. Pressing 2 twice gives "B", then 3 gives "BD".
			if (pressedIndex != -1) {
				if (lastKey == pressedIndex && letterTimer >= 0) {
					letterIndex = (letterIndex + 1)
							% KEY_LETTERS[pressedIndex].length();
					letterTimer = ZERO;
				} else {
					letterIndex = ZERO;
					if ((inputCaret < 8) && (lastKey > -1)) {
						inputCaret++;
					}
					letterTimer = -1;
				}
				typedChar = KEY_LETTERS[pressedIndex].charAt(letterIndex);
				lastKey = pressedIndex;
				letterTimer = ZERO;
				// A typed letter appends at the end or replaces the character under the caret:
				// "AB" with caret 1 and typed 'D' gives "AD".
				if (inputCaret >= playerName.length()) {
					playerName += typedChar;
				} else {
					playerName = playerName.substring(0, inputCaret)
							+ typedChar + playerName.substring(inputCaret + 1);
				}
			}
		}
	}

	public void keyReleased(int keyCode) {
		if ((keyCode == -22) || (keyCode == 22)) {
			scrollSpeed = THREE_B;
		}
	}

	/**
	 * Soft keys are not repeated, so holding them acts once; other held keys repeat as new
	 * presses.
	 */
	public void keyRepeated(int keyCode) {
		if (((keyCode == -21) || (keyCode == -22))
				|| ((keyCode == 21) || (keyCode == 22))) {
			return;
		}
		keyPressed(keyCode);
	}

	/**
	 * Reads pendingKey for the current state and phase, then clears it.
	 */
	public void update() {
		if (state == ONE_B) {
			if (phase == ONE_B) {
				if (pendingKey == KEY_LEFT_SOFT) {
					showMenu();
				} else if (pendingKey == KEY_RIGHT_SOFT) {
					prevState = state;
					fromMenu = false;
					openHelp();
				} else {
					int newX = cursorX;
					int newY = cursorY;
					// Keys 2 and 8 change both coordinates, which moves the cursor straight up or
					// down the screen. Keys 4 and 6 pick an axis by the parity of the two
					// coordinates, so repeated presses zig-zag sideways: key 6 from (10,10) gives
					// (10,9), then (11,9), then (11,8). Keys 1, 3, 7 and 9 move along one axis.
					switch (pendingKey) {
						case 55:
							if (cursorX > 0) {
								newX = cursorX - 1;
							}
							break;
						case 52:
							if ((cursorX & 1) == (cursorY & 1)) {
								if (cursorX > 0) {
									newX = cursorX - 1;
								}
							} else {
								if (cursorY < 63) {
									newY = cursorY + 1;
								}
							}
							break;
						case 57:
							if (cursorY > 0) {
								newY = cursorY - 1;
							}
							break;
						case 49:
							if (cursorY < 63) {
								newY = cursorY + 1;
							}
							break;
						case 54:
							if ((cursorX & 1) == (cursorY & 1)) {
								if (cursorY > 0) {
									newY = cursorY - 1;
								}
							} else {
								if (cursorX < 63) {
									newX = cursorX + 1;
								}
							}
							break;
						case 51:
							if (cursorX < 63) {
								newX = cursorX + 1;
							}
							break;
						case 56:
							if ((cursorX > 0) && (cursorY > 0)) {
								newX = cursorX - 1;
								newY = cursorY - 1;
							}
							break;
						case 50:
							if ((cursorX < 63) && (cursorY < 63)) {
								newX = cursorX + 1;
								newY = cursorY + 1;
							}
							break;
						// Key 0 opens the warehouse, # the minimap (with a fresh draw), * the
						// building counts, and 5 the build card, but only on tile 1.
						case 48:
							phase = THREE_A;
							pendingKey = 0;
							break;
						case 35:
							redrawMinimap = true;
							phase = 4;
							pendingKey = 0;
							break;
						case 42:
							phase = 5;
							pendingKey = 0;
							break;
						case 53:
							if (global.mapGen.tiles[cursorY][cursorX] == SELECTED_ONE) {
								phase = SELECTED_TWO;
							}
							break;
					}
					// A move into a cell with bit 0 of marks set is dropped. Non-move keys leave
					// newX and newY equal to the cursor.
					if ((global.mapGen.marks[newY][newX] & 1) != 0)
						;
					else {
						cursorY = newY;
						cursorX = newX;
					}
				}
			} else {
				// Phase 2 is the build card: 4 and 6 browse, 5 builds when affordable and closes
				// in any case, left soft builds and closes only when affordable, and right soft
				// cancels.
				if (phase == SELECTED_TWO) {
					switch (pendingKey) {
						case 52:
							if (buildingIndex > 0) {
								buildingIndex--;
							}
						break;
						case 54:
							// buildingIndex stays in 0..16, matching the 17 entries of BUILDING_TILES
							// and the build list.
							if (buildingIndex < 16) {
								buildingIndex++;
							}
						break;
					case 53:
						if (canAfford) {
							global.world.placeBuilding(cursorX, cursorY);
						}
						phase = ONE_B;
						break;
					case KEY_RIGHT_SOFT:
						phase = ONE_B;
						break;
					case KEY_LEFT_SOFT:
						if (canAfford) {
							global.world.placeBuilding(cursorX, cursorY);
							phase = ONE_B;
						}
						break;
					}
				} else if (phase == 4) {
					if (pendingKey == KEY_LEFT_SOFT || pendingKey == 53 || pendingKey == 35) {
						phase = ONE_B;
					}
				} else if (phase == THREE_A) {
					switch (pendingKey) {
					case KEY_LEFT_SOFT:
					case 48:
					case 53:
						phase = ONE_B;
						break;
					case 50:
						if (scrollY < 0) {
							scrollY += SIZE_32_B + 8;
						}
						break;
					case 56:
						// Scrolls the warehouse in 40 px steps, down to the limit drawWarehouse
						// also uses.
						if (scrollY > -(400 - screenH)) {
							scrollY -= SIZE_32_B + 8;
						}
						break;
					}
				} else if (phase == FIVE_B) {
					switch (pendingKey) {
					case KEY_LEFT_SOFT:
					case 42:
					case 53:
						phase = ONE_B;
						break;
					case 50:
						if (listScroll < 0) {
							listScroll += SIZE_32_B + 8;
						}
						break;
					case 56:
						// Scrolls the building list by 40 down to -240, as in drawBuildingCounts.
						if (listScroll > -(440 - screenH)) {
							listScroll -= SIZE_32_B + 8;
						}
						break;
					}
				}
			}
		} else if (state == THREE_A) {
			// Leaving a message returns to the map, or, when the game has ended, opens name entry.
			if (pendingKey == KEY_LEFT_SOFT || pendingKey == 53) {
				if (!global.world.gameEnded) {
					openMap();
				} else {
					resetInput();
				}
			}
		} else if (state == FOUR_B) {
			if (pendingKey == 50) {
				// The cursor stays within firstItem..itemCount-1, so a hidden first item can never
				// be selected.
				if (menuCursor > firstItem) {
					menuCursor--;
				}
			} else if (pendingKey == 56) {
				if (menuCursor < itemCount - 1) {
					menuCursor++;
				}
			} else if (pendingKey == 53 || pendingKey == KEY_LEFT_SOFT) {
				if (menuPage == 0) {
					switch (menuCursor) {
					case 0:
						if (!noGameRunning) {
							openMap();
						} else if (hasSave) {
							continueGame();
						}
						break;
					case 1:
						menuPage = 2;
						menuCursor = regionChoice;
						title = "区域";
						break;
					case 2:
						fromMenu = true;
						openHelp();
						break;
					case 3:
						menuPage = ONE_B;
						menuCursor = ZERO;
						title = "设置";
						break;
					case 4:
						if (soundOn) {
							try {
								player.stop();
							} catch (Exception e) {
							}
						}
						global.exitApp();
						break;
					
					}
				} else if (menuPage == ONE_B) {
					if (menuCursor == ZERO) {
						soundOn = !soundOn;
						if (soundOn) {
							try {
								player.start();
							} catch (Exception e) {
							}
						} else {
							try {
								player.stop();
							} catch (Exception e) {
							}
						}
					}
				} else if (menuPage == 2) {
					regionChoice = menuCursor;
					startNewGame();
				}
			} else if (pendingKey == KEY_RIGHT_SOFT || pendingKey == 52) {
				if (menuPage == ONE_B) {
					menuPage = ZERO;
					title = "菜单";
					menuCursor = THREE_A;
				} else if (menuPage == TWO_B) {
					menuPage = ZERO;
					title = "菜单";
					menuCursor = ONE_B;
				} else if (menuPage == THREE_A) {
					menuPage = 0;
					title = "菜单";
					menuCursor = FOUR_B;
				} else if (menuPage == FOUR_B) {
					menuPage = THREE_A;
					title = "高分榜";
					menuCursor = 0;
				} else if (menuPage == FIVE_B) {
					menuPage = THREE_A;
					title = "高分榜";
					menuCursor = ONE_B;
				}
			}
		} else if (state == FIVE_B) {
			// Help scrolls by scrollStep, one text line, within the limits drawHelp uses for its
			// arrows.
			if (pendingKey == 50) {
				if (listOffset < 0) {
					listOffset += scrollStep;
				}
			} else if (pendingKey == 56) {
				if (listOffset > -(listLength * lineHeight - 136)) {
					listOffset -= scrollStep;
				}
			} else if (pendingKey == 53 || pendingKey == KEY_LEFT_SOFT) {
				// From the menu, help returns to the main page with the cursor on the help item;
				// otherwise it returns to prevState.
				if (fromMenu) {
					state = FOUR_B;
					menuPage = 0;
					title = "菜单";
					menuCursor = TWO_B;
				} else {
					state = prevState;
				}
			}
		} else if (state == 8) {
			// soundPlaying decides whether key 5 or left soft opens the net screen or returns to
			// the main menu.
			if ((pendingKey == 53) || (pendingKey == KEY_LEFT_SOFT)) {
				if (!soundPlaying) {
					loadNetScreen(ONE_B);
				} else {
					state = FOUR_B;
					menuPage = 0;
					title = "菜单";
					menuCursor = FOUR_B;
				}
			} else if (pendingKey == KEY_LEFT_SOFT) {
				showMenu();
			} else if (pendingKey == KEY_RIGHT_SOFT) {
				prevState = state;
				fromMenu = false;
				openHelp();
			}
		} else if (state == 2) {
			if (pendingKey == KEY_LEFT_SOFT) {
				showMenu();
			}
		}
		// Clearing here makes each press act only once, even in states that ignore it.
		pendingKey = ZERO;
	}

	public void clearCover() {
		coverImage = null;
		collectGarbage();
	}

	/**
	 * Sets the cursor to the hurricane's cell, so the camera stays where the flight ended once
	 * hurricaneInView clears. The sprite has four 88 px frames in a 2 by 2 grid chosen by
	 * animFrame, offset so its foot lies on the projected point.
	 */
	public void drawHurricane() {
		if (hurricaneInView) {
			cursorX = camCellX;
			cursorY = camCellY;
			int sx = isoX(spriteX, spriteY);
			int sy = isoY(spriteX, spriteY);
			int frame = global.loop.animFrame & THREE_B;
			sx -= 44;
			sy -= 72;
			offGraphics.setClip(sx, sy, SIZE_88, SIZE_88);
			offGraphics.drawImage(uraganImage, sx - SIZE_88 * (frame & 1), sy
					- SIZE_88 * (frame >> 1), 20);

		}
	}

	/**
	 * Draws net.png centred on white, shows it at once, drops the image and stamps lastEventTime
	 * before switching to state 10. If loading fails, the state is left unchanged.
	 */
	public void loadNetImage() {
		try {
			netImage = Image.createImage("/images/net.png");
			offGraphics.setColor(255, 255, 255);
			offGraphics.fillRect(0, 0, screenW, screenH);
			offGraphics.drawImage(netImage, screenW >> 1, screenH >> 1, 3);
			repaint();
			serviceRepaints();
			netImage = null;
			global.loop.lastEventTime = System.currentTimeMillis();
			state = 10;
		} catch (Exception ex) {
		}
	}

	/**
	 * Always opens main page 0 and hides any tip. The cursor starts on the first visible item, the
	 * same rule drawMenu applies.
	 */
	public void showMenu() {
		showTip = false;
		if (coverImage != null) {
			coverImage = null;
		}
		menuPage = ZERO;
		title = "菜单";
		state = FOUR_B;
		if ((menuPage == 0) && noGameRunning && !hasSave) {
			firstItem = ONE_B;
		} else {
			firstItem = ZERO;
		}
		menuCursor = firstItem;
		// The music is restarted only when it is not already playing.
		if (soundOn && player.getState() != Player.STARTED) {
			try {
				player.start();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Loads images and random first, then generates the map and resets the world, starting at day
	 * 1 with no hurricane.
	 */
	public void startNewGame() {
		loadImages();
		global.mapGen.generate();
		state = ONE_B;
		phase = ONE_B;
		buildingIndex = ZERO;
		redrawMinimap = true;
		global.world.resetState();
		dayCount = ONE_B;
		hurricaneActive = false;
		hurricaneInView = false;
		// setRegion runs after world.resetState and writes the region chances into the world.
		setRegion(regionChoice);
		noGameRunning = false;
		// As in continueGame, levels 1 to 4 each open an intro message naming the region.
		switch(global.world.level){
		case ONE_B:
			showMessage(regionName, global.text.introText[global.text.localeIndex]+" "+global.text.threatDetails[global.text.localeIndex][regionChoice]);
			break;
		case TWO_B:
			showMessage(regionName,global.text.introPhaseOne[global.text.localeIndex]);
			break;
		case THREE_B:			
			showMessage(regionName,global.text.introPhaseTwo[global.text.localeIndex]);
			break;
		case FOUR_B:
			showMessage(regionName,global.text.introPhaseThree[global.text.localeIndex]+" "+global.text.threatWarnings[global.text.localeIndex][regionChoice]);
			break;
		}
	}
	/**
	 * Mode 1 loads net.png and mode 2 loads sp.png; other modes keep the current netImage. The
	 * state passes through 6 and ends at 7 with centerY at mid-screen.
	 */
	public void loadNetScreen(int mode) {
		state = SIX;
		try {
			if (mode == ONE_B) {
				netImage = null;
				netImage = Image.createImage("/images/net.png");
			}
			if (mode == TWO_B) {
				netImage = null;
				netImage = Image.createImage("/images/sp.png");
			}
		} catch (Exception ex) {
		}
		centerY = screenH >> 1;
		state = SEVEN;
	}

	/**
	 * Returns to the map view and frees memory before drawing.
	 */
	public void openMap() {		
		state = ONE_B;
		phase = ONE_B;
		collectGarbage();
		// An empty help string for the world's stage shows no tip.
		if(global.text.buildingHelp[global.text.localeIndex][global.world.stage].length()>ZERO){
			showTip(global.text.buildingHelp[global.text.localeIndex][global.world.stage]);
		}
	}

	/**
	 * Regions 0..2 set the name and the threat chances; any other value leaves them as they were.
	 */
	public void setRegion(int region) {
		switch (region) {
		case 0:
			regionName = global.text.translate("北部");
			global.world.glacierChance = 96;
			global.world.seaChance = 48;
			global.world.desertChance = 48;
			break;
		case ONE_B:
			regionName = global.text.translate("南部");
			global.world.glacierChance = 48;
			global.world.seaChance = 48;
			global.world.desertChance = 96;
			break;
		case TWO_B:
			regionName = global.text.translate("东部");
			global.world.glacierChance = 48;
			global.world.seaChance = 96;
			global.world.desertChance = 48;
			break;
		}
	}
}
