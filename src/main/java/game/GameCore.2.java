/*
 * Loads a level from a packed resource stream, and holds that level's state in mostly static
 * fields that other classes read. It also draws the world backdrop and the dialogue text box.
 * changeLevel puts up the loading menu, calls unload, sets MainCanvas.gameLevel and then calls
 * loadLevel. loadLevel reads a header whose layout depends on levelMode, then sprite tables in a
 * fixed order, then packed placements and path data, and finally builds the player, HUD,
 * projectile and cursor sprites. enterState sets flags and the cursor for a prompt, then calls
 * setText and updateLayout, which fill messages, firstLine, lineCount, boxTop and boxHeight for
 * drawTextBox to read.
 */
package game;

import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;

public final class GameCore {
	public static boolean debugOn = false;
	public static Graphics g;
	private LevelSelectScreen canvas;
	private boolean isRunning;
	public static int gameTime;
	public static int screenWidth;
	public static int screenHeight;
	public static int halfScreenWidth;
	public static int topOffset;
	public static int bottomOffset;
	public static int itemA;
	public static int itemB;
	public boolean scrolling;
	public static boolean isMenuOpen;
	public static int startCountdown;
	public static int spawnPosition;
	public static int activeControls;
	public static int globalAnimFrame;
	public static boolean showHud;
	public static int zoomLevel;
	public static int timeCounter;
	public static int timeLimit;
	public static String[] messages;
	public static int maxLines;
	public static int firstLine;
	public static int boxHeight;
	public static int lineCount;
	public static int promptType;
	public int boxTop;
	public boolean boxAtTop;
	/**
	 * Starts at -1; enterState mode 4 sets it to 100.
	 */
	public int countdown = -1;
	public static int bgColor;
	/**
	 * Each path array keeps five leading slots free, and loadLevel fills the rest from the stream.
	 */
	public static short[][] pathData;
	private static boolean isResultsActive;
	public static boolean textFinished;
	public static int flashEffect;
	private static int sceneryType;
	private static int enemyKind;
	private static int trapKind;
	private static boolean resumeAfterText;
	private boolean unloading;
	public static byte levelMode;
	public static short playerSpriteId;
	public static Sprite player;
	public static int storyStage;
	public static int animInstance;
	public static short hudSpriteId;
	public static Sprite hudAnimSprite;
	public static int hudPalette;
	private Sprite[] spawnSprites;
	public static byte projectileSpriteId;
	private Sprite[] projectileSprites;
	private static byte levelVariant;
	private static byte bossType;
	private static short bossParam;
	private boolean finished;
	/**
	 * Holds values scaled by 16 in levelMode 1 and 8, and raw bytes in levelModes 2, 5, 6 and 7.
	 */
	private static int[] groundRows;
	private static int[] speedData;
	private Sprite[] pickupSprites;
	private TileMap map;
	private int bgImage;
	private int bgWidth;
	private int bgHeight;
	private int horizonOffset;
	private int bgStyle;
	private int skyColor;
	private int groundColor;
	private int bgScrollX;
	private int bgScrollY;
	private Sprite[] decorSprites;
	private Sprite[] overlaySprites;
	private Sprite[] itemSprites;
	public static int firstMarkerIndex;
	private Sprite[] placedSprites;
	/**
	 * One packed int per placed sprite, holding the template index, x and y.
	 */
	private int[] placements;
	private Sprite[] enemySprites;
	private Sprite[] npcSprites;
	private Sprite[] triggerSprites;
	private Sprite[] sceneSprites;
	private static byte levelOption;
	public static short cursorSpriteId;
	private Sprite cursor;
	/**
	 * Filled only in levelMode 0, as pairs of arrays: even index is a start column followed by row
	 * values, odd index is five shorts per image record.
	 */
	private static short[][] decoratedTiles;
	public static byte soundFlag;
	private static int promptTimer;
	private static int promptStep;
	public static long fpsSystemTime;

	/**
	 * When a background image exists, scene sprites are painted before the map and so appear
	 * behind it; without one, the map is drawn first and the sprites are painted over it. Sprites
	 * are updated only when painted, so a sprite out of range does not advance its animation.
	 */
	private void drawWorld(int camX, int camY) {
		if (bgImage >= 0) {
			// In every mode but 3 the screen is split horizontally at half height plus
			// horizonOffset. The image is drawn twice, bgWidth apart, so scrolling by bgScrollX
			// never shows a gap.
			if (levelMode != 3) {
				g.setColor(skyColor);
				g.fillRect(0, 0, screenWidth, (screenHeight >> 1) + horizonOffset);
				g.setColor(groundColor);
				g.fillRect(0, (screenHeight >> 1) + horizonOffset, screenWidth, screenHeight);
				GMIDlet.drawImage(bgImage, -bgScrollX, (screenHeight >> 1) + horizonOffset, 6);
				GMIDlet.drawImage(bgImage, -bgScrollX + bgWidth, (screenHeight >> 1) + horizonOffset, 6);
			} else {
				// Mode 3 splits the screen into left and right halves, and stacks the image three
				// times vertically, bgHeight apart, for vertical scrolling.
				g.setColor(skyColor);
				g.fillRect(0, 0, halfScreenWidth, screenHeight);
				g.setColor(groundColor);
				g.fillRect(halfScreenWidth, 0, halfScreenWidth, screenHeight);
				GMIDlet.drawImage(bgImage, halfScreenWidth, -bgScrollY, 17);
				GMIDlet.drawImage(bgImage, halfScreenWidth, -bgScrollY + bgHeight, 17);
				GMIDlet.drawImage(bgImage, halfScreenWidth, -bgScrollY + (2 * bgHeight), 17);
			}
			for (int i = 0; i < sceneSprites.length; i++) {
				if (isInRange(sceneSprites[i], 3)) {
					sceneSprites[i].paint(-camX, -camY);
					sceneSprites[i].update();
				}
			}
			map.renderView(camX, camY);
		} else {
			map.renderView(camX, camY);
			// Reset to the full screen after renderView, so the sprites are not cut by any clip
			// the map leaves behind.
			g.setClip(0, 0, screenWidth, screenHeight);
			for (int i = 0; i < sceneSprites.length; i++) {
				if (isBlockedAt(sceneSprites[i], 2)) {
					sceneSprites[i].paint(-camX, -camY);
					sceneSprites[i].update();
				}
			}
		}
	}

	/**
	 * Reads the layout computed by updateLayout, so setText or updateLayout must run first. The
	 * body is two overlapping rectangles forming a cross, which leaves 6-pixel corners for the
	 * corner frames.
	 */
	private void drawTextBox() {
		g.setClip(0, boxTop, MainCanvas.screenWidth, MainCanvas.screenHeight);
		g.setColor(bgColor);
		g.fillRect(0, boxTop + 6, screenWidth, boxHeight - 12);
		g.fillRect(6, boxTop, screenWidth - 12, boxHeight);
		int y = boxTop;
		// Top border is two black lines over one white line; the bottom border mirrors it, white
		// then two black.
		g.setColor(0);
		g.drawLine(6, y, screenWidth - 6, y);
		y++;
		g.setColor(0);
		g.drawLine(6, y, screenWidth - 6, y);
		y++;
		g.setColor(0xffffff);
		g.drawLine(6, y, screenWidth - 6, y);
		y = boxTop + boxHeight - 3;
		g.setColor(0xffffff);
		g.drawLine(6, y, screenWidth - 6, y);
		y++;
		g.setColor(0);
		g.drawLine(6, y, screenWidth - 6, y);
		y++;
		g.setColor(0);
		g.drawLine(6, y, screenWidth - 6, y);
		// Side borders use the same black-black-white pattern, running only between the 6-pixel
		// corners.
		int x = 0;
		g.setColor(0);
		g.drawLine(x, boxTop + 6, x, boxTop - 6 + boxHeight);
		x = 1;
		g.setColor(0);
		g.drawLine(x, boxTop + 6, x, boxTop - 6 + boxHeight);
		x = 2;
		g.setColor(0xffffff);
		g.drawLine(x, boxTop + 6, x, boxTop - 6 + boxHeight);
		x = screenWidth - 3;
		g.setColor(0xffffff);
		g.drawLine(x, boxTop + 6, x, boxTop - 6 + boxHeight);
		x++;
		g.setColor(0);
		g.drawLine(x, boxTop + 6, x, boxTop - 6 + boxHeight);
		x++;
		g.setColor(0);
		g.drawLine(x, boxTop + 6, x, boxTop - 6 + boxHeight);
		// rounded corners
		GMIDlet.drawFrame(11, 0, boxTop, 2, 2, 0, 0);
		GMIDlet.drawFrame(11, screenWidth - 6, boxTop, 2, 2, 1, 0);
		GMIDlet.drawFrame(11, 0, boxTop + boxHeight - 6, 2, 2, 0, 1);
		GMIDlet.drawFrame(11, screenWidth - 6, boxTop + boxHeight - 6, 2, 2, 1, 1);
		// A positive promptType puts the indicator at the right, 42 pixels from the edge; zero
		// puts it at the left; a negative value draws no indicator.
		if (promptType > 0) {
			GMIDlet.drawFrame(17, screenWidth - 42, boxTop + boxHeight - 8, 5, 1, promptType, 0);
			cursor.paint(screenWidth - 42, boxTop + boxHeight);
		} else if (promptType > -1) {
			GMIDlet.drawFrame(17, 0, boxTop + boxHeight - 8, 5, 1, 0, 0);
			cursor.paint(42, boxTop + boxHeight);
		}
		// Text starts 2 pixels below the box top with a 7-pixel left margin, which matches the
		// default wrap width of screenWidth - 14 in setText.
		int tY = boxTop + 2;
		for (int j = firstLine; j < firstLine + lineCount; j++) {
			BitmapFont.drawString(0, messages[j], 7, tY, 20);
			tY += BitmapFont.getGlyphHeight(0);
		}
	}

	/**
	 * Mode picks which flags are set. Modes 0, 1, 3 and 5 add 10 to storyStage only while it is
	 * below 10, so it is raised at most once. arrow becomes promptType and picks the cursor
	 * sequence: 10 if positive, 9 if zero, and the cursor is hidden if negative. The text box is
	 * always placed at the top.
	 */
	private final void enterState(int arrow, int textGroup, int textId, int mode) {
		// Defaults to 15; mode 5 overwrites it with 17 when storyStage is 1 or the level is mode
		// 3.
		player.resetCounter = 15;
		switch (mode) {
			case 0:
				isResultsActive = false;
				unloading = false;
				resumeAfterText = true;
				resetPlayerMotion();
				if (storyStage < 10) {
					storyStage += 10;
				}
				break;
			case 1:
				isResultsActive = true;
				if (storyStage < 10) {
					storyStage += 10;
				}
				break;
			case 2:
				resetPlayerMotion();
				isResultsActive = false;
				break;
			case 3:
				isResultsActive = false;
				resumeAfterText = true;
				if (storyStage < 10) {
					storyStage += 10;
				}
				break;
			case 4:
				countdown = 100;
				isResultsActive = false;
				break;
			case 5:
				isResultsActive = false;
				if (storyStage != 1 && levelMode != 3) {
					resumeAfterText = true;
				} else {
					resumeAfterText = false;
					player.resetCounter = 17;
				}
				resetPlayerMotion();
				if (storyStage < 10) {
					storyStage += 10;
				}
				break;
			default:
				break;
		}
		promptType = arrow;
		if (arrow > 0) {
			cursor.setSequence(10);
			cursor.update();
			cursor.active = true;
		} else if (arrow > -1) {
			cursor.setSequence(9);
			cursor.update();
			cursor.active = true;
		} else {
			cursor.active = false;
		}
		player.fixedVelX = 0;
		promptTimer = 0;
		promptStep = 0;
		textFinished = false;
		// cursor must already exist, which loadLevel ensures for every level mode.
		setText(LevelSelectScreen.getText(textGroup, textId), -1, true);
	}

	/**
	 * A negative maxWidth means the screen width minus 7 pixels on each side. The scroll position
	 * restarts at the first wrapped line.
	 */
	public final void setText(String texts, int maxWidth, boolean atTop) {
		if (maxWidth < 0) {
			maxWidth = screenWidth - 14;
		}
		messages = ItemPanel.wrapText(texts, maxWidth, 0);
		firstLine = 0;
		boxAtTop = atTop;
		updateLayout();
	}

	/**
	 * Shows at most maxLines lines from firstLine. For example, with 7 wrapped lines, maxLines 4
	 * and firstLine 4, lineCount is 3; with a 12-pixel glyph height the box is 3 * 12 + 10 = 46
	 * pixels high. If no lines are left, the box is 10 pixels high. A bottom box sits just above
	 * bottomOffset, because screenHeight already excludes it.
	 */
	public final void updateLayout() {
		lineCount = Math.min(maxLines, messages.length - firstLine);
		boxHeight = (lineCount * BitmapFont.getGlyphHeight(0)) + 10;
		boxTop = boxAtTop ? 0 : topOffset + screenHeight - boxHeight;
	}

	private void startLevel(int lvlIndex, boolean menu) {
		isMenuOpen = menu;
		showHud = false;
		// Unlocking is keyed on the current MainCanvas.gameLevel, so it runs before changeLevel
		// overwrites that value.
		if (lvlIndex == LevelSelectScreen.currentLevel - 1) {
			LevelSelectScreen.unlockLevel(MainCanvas.gameLevel);
		}
		changeLevel(lvlIndex);
	}

	/**
	 * Shows menu mode 5 in canvas state 2 and repaints it before the blocking load. The previous
	 * state comes back only if the new level's levelMode is not 0; after a mode 0 load the canvas
	 * stays in state 2.
	 */
	public final void changeLevel(int level) {
		MainCanvas o = (MainCanvas) canvas;
		int st = o.state;
		if (o.state != 2) {
			if (o.currentMenu.mode != 5) {
				o.setMenu(canvas.createMenu(5, null));
			}
			o.state = 2;
		}
		repaintCanvas();
		unload();
		MainCanvas.gameLevel = level;
		loadLevel();
		if (levelMode != 0) {
			o.state = st;
		}
	}

	private void repaintCanvas() {
		((MainCanvas) canvas).repaintNow();
	}

	/**
	 * Every table reference is cleared and the collector is run before the new stream is opened,
	 * so the previous level's data can be freed first. The reads below must follow the resource's
	 * byte layout exactly; any step out of order shifts every later field.
	 */
	private void loadLevel() {
		try {
			System.currentTimeMillis();
			SoundPlayer.stop();
			spawnSprites = null;
			pickupSprites = null;
			itemSprites = null;
			placedSprites = null;
			decorSprites = null;
			overlaySprites = null;
			enemySprites = null;
			placements = null;
			decoratedTiles = null;
			projectileSprites = null;
			triggerSprites = null;
			sceneSprites = null;
			npcSprites = null;
			speedData = null;
			groundRows = null;
			LevelSelectScreen.unloadResources();
			System.gc();
			// Resolves to "/a/l" followed by the level number, for example "/a/l3".
			String name = "/l" + MainCanvas.gameLevel;
			DataInputStream dis = new DataInputStream(
					getClass().getResourceAsStream((name.startsWith("/") ? "/a" : "/a/") + name));
			dis.readInt();
			// Start column and row become pixels: x is the tile centre and y the tile's bottom
			// edge. With a tileSize of 16, column 3 and row 2 give x = 56 and y = 48.
			int playerStartX = (dis.readShort() * TileMap.tileSize) + (TileMap.tileSize >> 1);
			int playerStartY = (dis.readShort() * TileMap.tileSize) + TileMap.tileSize;
			dis.readShort();
			levelMode = dis.readByte();
			byte tileSetId = -1;
			bgImage = -1;
			boolean hasTileSet = false;
			// Defaults are reset here, because each mode reads only some of these values and the
			// rest would otherwise keep the previous level's data.
			levelOption = 0;
			enemyKind = -1;
			sceneryType = -1;
			firstMarkerIndex = -1;
			trapKind = -1;
			flashEffect = -1;
			maxLines = 4;
			soundFlag = 0;
			finished = false;
			// Uses projectileSpriteId unless property 2 overrides it; the lead id stays -1 unless
			// property 1 sets it.
			byte projectileId = projectileSpriteId;
			byte leadProjectileId = -1;
			debugOn = false;
			repaintCanvas();
			switch (levelMode) {
				case 0: {
					hasTileSet = false;
					tileSetId = (byte) (dis.readByte() & 0xff);
					MainCanvas.tileStyle = dis.readByte();
					dis.readInt();
					byte groupCount = (byte) (dis.readByte() & 0xff);
					soundFlag = dis.readByte();
					dis.readShort();
					// each group: a row list followed by its image records of 5 values
					decoratedTiles = new short[groupCount * 2][];
					for (int i = 0; i < groupCount * 2; i += 2) {
						byte startCol = (byte) (dis.readByte() & 0xff);
						short rows = dis.readShort();
						decoratedTiles[i] = new short[rows + 1];
						decoratedTiles[i][0] = (short) startCol;
						for (int j = 1; j < rows + 1; j++) {
							decoratedTiles[i][j] = dis.readShort();
						}
						byte numImages = (byte) (dis.readByte() & 0xff);
						dis.readShort();
						decoratedTiles[i + 1] = new short[numImages * 5];
						for (int k = 0; k < numImages; k++) {
							decoratedTiles[i + 1][(k * 5) + 0] = (short) (byte) (dis.readByte() & 0xff);
							decoratedTiles[i + 1][(k * 5) + 1] = dis.readShort();
							decoratedTiles[i + 1][(k * 5) + 2] = dis.readShort();
							decoratedTiles[i + 1][(k * 5) + 3] = (short) (byte) (dis.readByte() & 0xff);
							decoratedTiles[i + 1][(k * 5) + 4] = (short) (byte) (dis.readByte() & 0xff);
							dis.readShort();
						}
					}
					// Mode 0 reserves a 20-pixel strip at the bottom of the screen.
					topOffset = 0;
					bottomOffset = 20;
					break;
				}
				case 1:
				case 8: {
					hasTileSet = true;
					tileSetId = dis.readByte();
					bgImage = dis.readByte();
					bgStyle = dis.readByte();
					horizonOffset = dis.readByte();
					skyColor = dis.readInt();
					groundColor = dis.readInt();
					hudPalette = dis.readByte();
					levelOption = dis.readByte();
					MainCanvas.tileStyle = dis.readByte();
					// Optional properties are tagged records: tag 0 is a scenery type and tag 1 a
					// row list scaled by 16. Other tags carry no payload here.
					short nProps = dis.readShort();
					for (int iP = 0; iP < nProps; iP++) {
						switch (dis.readByte()) {
							case 0:
								sceneryType = dis.readByte();
								break;
							case 1: {
								short count = dis.readShort();
								groundRows = new int[count];
								for (int nS = 0; nS < count; nS++) {
									groundRows[nS] = dis.readByte() * 16;
								}
								break;
							}
							default:
								break;
						}
					}
					topOffset = 0;
					bottomOffset = 0;
					levelVariant = 11;
					break;
				}
				case 2:
				case 5:
				case 6:
				case 7: {
					hasTileSet = true;
					tileSetId = dis.readByte();
					bgImage = dis.readByte();
					bgStyle = dis.readByte();
					horizonOffset = dis.readByte();
					skyColor = dis.readInt();
					groundColor = dis.readInt();
					hudPalette = dis.readByte();
					bossType = dis.readByte();
					bossParam = dis.readShort();
					MainCanvas.tileStyle = dis.readByte();
					timeLimit = dis.readShort();
					// Rescales the stored value by 1024/70; a stored 35 becomes 35 * 1024 / 70 =
					// 512.
					timeLimit = (timeLimit << 10) / 70;
					short nProps = dis.readShort();
					for (int iP = 0; iP < nProps; iP++) {
						switch (dis.readByte()) {
							case 0:
								enemyKind = dis.readByte();
								break;
							case 1:
								leadProjectileId = dis.readByte();
								break;
							case 2:
								projectileId = dis.readByte();
								break;
							case 3: {
								short count = dis.readShort();
								groundRows = new int[count];
								for (int nS = 0; nS < count; nS++) {
									groundRows[nS] = dis.readByte();
								}
								break;
							}
							case 4: {
								speedData = new int[dis.readShort()];
								// Only the first entry is scaled, as value * 16, shifted left by
								// 8, divided by 100; a byte of 50 gives 800 << 8 / 100 = 2048. The
								// remaining entries are stored raw.
								speedData[0] = (dis.readByte() * 16 << 8) / 100;
								for (int k = 1; k < speedData.length; k++) {
									speedData[k] = dis.readByte();
								}
								break;
							}
							case 5:
								soundFlag = dis.readByte();
								break;
							case 6:
								trapKind = dis.readByte();
								break;
							// Tag 7 carries one byte, which is read and discarded to keep the
							// stream aligned.
							case 7:
								dis.readByte();
								break;
							default:
								break;
						}
					}
					levelVariant = 99;
					topOffset = 0;
					bottomOffset = 0;
					break;
				}
				case 3: {
					hasTileSet = true;
					tileSetId = dis.readByte();
					bgImage = dis.readByte();
					bgStyle = dis.readByte();
					horizonOffset = 0;
					skyColor = dis.readInt();
					groundColor = dis.readInt();
					hudPalette = -1;
					levelOption = -1;
					MainCanvas.tileStyle = dis.readByte();
					dis.readShort();
					topOffset = 0;
					bottomOffset = 0;
					levelVariant = 11;
					break;
				}
				default:
					break;
			}
			// Any tile style outside 0 to 7 falls back to 1.
			if (MainCanvas.tileStyle < 0 || MainCanvas.tileStyle > 7) {
				MainCanvas.tileStyle = 1;
			}
			repaintCanvas();
			screenWidth = MainCanvas.screenWidth;
			halfScreenWidth = screenWidth >> 1;
			// Play area height excludes the reserved strips; a 320-pixel canvas in mode 0 gives
			// 300.
			screenHeight = MainCanvas.screenHeight - topOffset - bottomOffset;
			if (hasTileSet) {
				loadTiles(tileSetId, 0);
			}
			repaintCanvas();
			// Each table is a count followed by records; the numeric flag passed with it differs
			// per table.
			spawnSprites = new Sprite[dis.readShort()];
			loadSpritesFromDataStream(dis, spawnSprites, (byte) 8);
			repaintCanvas();
			pickupSprites = new Sprite[dis.readShort()];
			loadSpritesFromDataStream(dis, pickupSprites, (byte) 2);
			repaintCanvas();
			itemSprites = new Sprite[dis.readShort()];
			loadSpritesFromDataStream(dis, itemSprites, (byte) 16);
			// Templates are only prototypes for placedSprites and are not kept after this method.
			Sprite[] templates = new Sprite[dis.readShort()];
			loadSpritesFromDataStream(dis, templates, (byte) 64);
			repaintCanvas();
			decorSprites = new Sprite[dis.readShort()];
			loadSpritesFromDataStream(dis, decorSprites, (byte) 32);
			overlaySprites = new Sprite[dis.readShort()];
			loadSpritesFromDataStream(dis, overlaySprites, (byte) 32);
			repaintCanvas();
			enemySprites = new Sprite[dis.readShort()];
			loadSpritesFromDataStream(dis, enemySprites, (byte) 65);
			repaintCanvas();
			npcSprites = new Sprite[dis.readShort()];
			loadSpritesFromDataStream(dis, npcSprites, (byte) 65);
			repaintCanvas();
			placements = new int[dis.readShort()];
			for (int i = 0; i < placements.length; i++) {
				placements[i] = dis.readInt() & ~0;
			}
			// With no templates, the placement list is discarded even if the stream held entries.
			if (templates.length == 0) {
				placedSprites = new Sprite[0];
				placements = new int[0];
			} else {
				int pI = 0;
				// Mode 8 makes one placed sprite per template, in template order, and ignores
				// placements and spawn markers.
				if (levelMode == 8) {
					placedSprites = new Sprite[templates.length];
					for (int i = 0; i < templates.length; i++, pI++) {
						placedSprites[pI] = new Sprite(templates[i]);
						placedSprites[pI].loaded = true;
						placedSprites[pI].resetPosition();
						placedSprites[pI].setSequence(placedSprites[i].idleSequence);
						placedSprites[pI].update();
					}
				} else {
					// Spawn markers fill the first slots, followed by one slot per placement.
					int offset = 0 + (spawnSprites != null ? spawnSprites.length : 0);
					placedSprites = new Sprite[offset + (placements != null ? placements.length : 0)];
					if (spawnSprites != null && spawnSprites.length > 0) {
						firstMarkerIndex = 0;
						for (int i = 0; i < spawnSprites.length; i++, pI++) {
							// Every marker is an inactive copy of template 1 showing sequence 3,
							// so this path needs at least two templates whenever spawn sprites
							// exist.
							placedSprites[pI] = new Sprite(templates[1]);
							placedSprites[pI].loaded = true;
							placedSprites[pI].resetPosition();
							placedSprites[pI].setSequence(3);
							placedSprites[pI].update();
							placedSprites[pI].active = false;
						}
					}
					if (placements != null && placements.length > 0) {
						for (int i = 0; i < placements.length; i++, pI++) {
							// packed placement: template in bits 26-27, x in bits 13-25, y in bits 0-12
							int pIndex = (placements[i] >> 26) & 3;
							int x = (placements[i] >> 13) & 0x1fff;
							int y = placements[i] & 0x1fff;
							placedSprites[pI] = new Sprite(templates[pIndex]);
							placedSprites[pI].loaded = true;
							placedSprites[pI].posX = x;
							placedSprites[pI].posY = y;
							// Records which of the four templates the sprite came from.
							placedSprites[pI].resetCounter = pIndex;
							placedSprites[pI].resetPosition();
							placedSprites[pI].setSequence(placedSprites[pI].idleSequence);
							placedSprites[pI].update();
						}
					}
				}
			}
			repaintCanvas();
			dis.readShort();
			triggerSprites = new Sprite[dis.readShort()];
			loadSpritesFromDataStream(dis, triggerSprites, (byte) 68);
			sceneSprites = new Sprite[dis.readShort()];
			loadSpritesFromDataStream(dis, sceneSprites, (byte) 69);
			repaintCanvas();
			try {
				// If reading paths throws, the level gets an empty path list instead of failing
				// the whole load.
				pathData = new short[dis.readShort()][];
				for (int iA = 0; iA < pathData.length; iA++) {
					// the first five slots are left free as a header
					short[] path = new short[(dis.readShort() / 2) + 5];
					for (int iA0 = 5; iA0 < path.length; iA0++) {
						path[iA0] = dis.readShort();
					}
					pathData[iA] = path;
				}
			} catch (Exception e) {
				pathData = new short[0][];
				dis.close();
			}
			dis.close();
			repaintCanvas();
			// Mode 0 levels get no player, HUD or projectile setup; only the cursor below is
			// built.
			if (levelMode != 0) {
				// The player is built only once and then reused across levels; only its position
				// and velocity are reset each load.
				if (player == null) {
					player = new Sprite(Sprite.sprites[playerSpriteId]);
					player.setReady();
					player.active = true;
					player.setSequence(0);
					player.update();
					Sprite.acquireSprite(playerSpriteId);
					player.behaviourType = 1;
					player.forcedDirection = 1;
					player.idleSequence = 0;
				}
				repaintCanvas();
				hudAnimSprite = new Sprite(Sprite.sprites[hudSpriteId]);
				hudAnimSprite.setReady();
				// HUD palettes 1 to 3 map to offsets 0 to 2; any other value uses 0.
				if (hudPalette > 0 && hudPalette <= 3) {
					hudAnimSprite.paletteOffset = hudPalette - 1;
				} else {
					hudAnimSprite.paletteOffset = 0;
				}
				hudAnimSprite.active = false;
				hudAnimSprite.setSequence(0);
				hudAnimSprite.update();
				Sprite.acquireSprite(hudSpriteId);
				hudAnimSprite.behaviourType = 4;
				hudAnimSprite.width = 2;
				hudAnimSprite.height = 2;
				if (levelMode != 1 && levelMode != 3 && levelMode != 8) {
					if (levelMode == 2 || levelMode == 5 || levelMode == 6 || levelMode == 7) {
						// Boss type sets the projectile pool. 91 and 95 get 15 projectiles with
						// slot 0 from the lead sprite; 92 gets 4 lead sprites; 94 gets 5. Any
						// other type gets none.
						switch (bossType) {
							case 91:
							case 95:
								projectileSprites = new Sprite[15];
								projectileSprites[0] = new Sprite(Sprite.sprites[leadProjectileId]);
								projectileSprites[0].setReady();
								projectileSprites[0].active = false;
								Sprite.acquireSprite(leadProjectileId);
								projectileSprites[0].behaviourType = 67;
								for (int i = 1; i < projectileSprites.length; i++) {
									projectileSprites[i] = new Sprite(Sprite.sprites[projectileId]);
									projectileSprites[i].setReady();
									projectileSprites[i].active = false;
									projectileSprites[i].behaviourType = 67;
								}
								// acquireSprite runs once per sprite id, not once per instance.
								Sprite.acquireSprite(projectileId);
								break;
							case 92:
								projectileSprites = new Sprite[4];
								for (int i = 0; i < projectileSprites.length; i++) {
									projectileSprites[i] = new Sprite(Sprite.sprites[leadProjectileId]);
									projectileSprites[i].setReady();
									projectileSprites[i].active = false;
									projectileSprites[i].behaviourType = 67;
									projectileSprites[i].jumpSequence = 3;
									projectileSprites[i].setSequence(2);
									projectileSprites[i].update();
								}
								Sprite.acquireSprite(leadProjectileId);
								break;
							case 94:
								projectileSprites = new Sprite[5];
								for (int i = 0; i < projectileSprites.length; i++) {
									projectileSprites[i] = new Sprite(Sprite.sprites[projectileId]);
									projectileSprites[i].setReady();
									projectileSprites[i].active = false;
									projectileSprites[i].behaviourType = 67;
								}
								Sprite.acquireSprite(projectileId);
								break;
							default:
								break;
						}
					}
				} else if (spawnSprites != null && spawnSprites.length > 0) {
					projectileSprites = new Sprite[5];
					for (int i = 0; i < projectileSprites.length; i++) {
						projectileSprites[i] = new Sprite(Sprite.sprites[projectileId]);
						projectileSprites[i].setReady();
						projectileSprites[i].active = false;
						projectileSprites[i].behaviourType = 67;
					}
					Sprite.acquireSprite(projectileId);
				}
				player.posX = playerStartX;
				player.posY = playerStartY;
				// Fixed-point copies hold the pixel position shifted left by 8, so a posX of 56
				// becomes 14336.
				player.fixedX = player.posX << 8;
				player.fixedY = player.posY << 8;
				player.fixedVelX = 0;
				player.fixedVelY = 0;
			}
			// Built for every mode, because enterState and drawTextBox use it even in mode 0
			// levels.
			cursor = new Sprite(Sprite.sprites[cursorSpriteId]);
			cursor.setReady();
			cursor.active = false;
			cursor.setSequence(0);
			Sprite.acquireSprite(cursorSpriteId);
			cursor.behaviourType = 66;
			repaintCanvas();
			Sprite.updateImageCache();
			repaintCanvas();
			// gameTime and scrolling are cleared after reset and resume have run.
			reset();
			resume();
			repaintCanvas();
			gameTime = 0;
			scrolling = false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
