/*
 * Runs the level-select, result and statistics menus of a game built on MainCanvas. onStart loads
 * the splash, save record, languages, image slots and tuning values from the "/a/l" resource, then
 * sprite definitions from "/a/spr", and polls until state becomes 2. createMenu builds a panel for
 * each mode number, and onMenuAction turns each chosen item's spacing code into another menu or
 * into openLevel, which starts a GameCore scene. Progress lives in static per-level arrays that
 * recordResult updates, countCompleted scores and readExtra/writeState save and load in matching
 * order.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelSelectScreen extends MainCanvas {
	
	/**
	 * Zero means not yet known: onStart reads the count from "/a/l" only while it is 0. readExtra
	 * also sets it and reallocates the three stat arrays to match.
	 */
	public static int levelCount = 0;
	
	/**
	 * One byte per level. A negative value marks a level that unlockLevel skips and the category
	 * menus leave out; otherwise 11 plus the value indexes the level's name in strings.
	 */
	public static byte[] levelFlags;
	
	/**
	 * One category per level: compared with mode - 69 in the category menus, added to 7 for a
	 * category label and to 29 for a background image slot.
	 */
	public static byte[] levelTypes;
	
	/**
	 * mainSpriteIndex stays -1 unless the sprite table in "/a/l" has a type-0 entry, and onDispose
	 * and unloadResources skip the main sprite while it is negative; counterSpriteIndex is read
	 * from "/a/l".
	 */
	private static int mainSpriteIndex = -1, counterSpriteIndex;
	
	/**
	 * Set only from a type-1 entry of the sprite table in "/a/l"; otherwise stays -1.
	 */
	public static int optionalSpriteIndex = -1;
	
	/**
	 * Rebuilt from the sprite definition on every onDispose call while mainSpriteIndex is
	 * non-negative.
	 */
	public static Sprite mainSprite;
			
	/**
	 * Read from "/a/l"; onDispose builds bottomSprite from it, and that sprite is drawn in the
	 * mode 5 overlay.
	 */
	private static int bottomSpriteIndex;
	
	public static Sprite bottomSprite;
		
	/**
	 * Built once in onDispose. Slot 0 is the shared definition in Sprite.sprites itself, not a
	 * copy, so calling update on it advances that definition's animation; slot 1 is a copy set to
	 * sequence 1.
	 */
	public static Sprite[] counterSprites;
	
	/**
	 * Recorded level time in GameCore.baseY2 units; 0 means the level has no result yet, which
	 * recordResult uses to choose the first-result branch.
	 */
	public static int[] statTimes;
	
	/**
	 * Target time for timed levels, or -1 for levels scored by collected counts; 0 (fresh or
	 * reset) makes countCompleted ignore the level.
	 */
	public static int[] statBestTimes;
	
	/**
	 * Four bytes per level starting at level << 2. Timed levels use only the first byte (3 -
	 * livesLeft, 0 being best); count levels store baseZ, aliveCount, checkpointX and
	 * savedCheckpointX in that order.
	 */
	public static byte[] statStars;
					
	/**
	 * Highest bonus level (26 to 30) unlocked, or 0 for none; the bonus list shows maxUnlocked -
	 * 26 + 1 entries, so 28 gives three.
	 */
	private static int maxUnlocked = 0;
		
	/**
	 * Height of image slot 20, set in onDispose and used to place the bottom bar in
	 * paintBackground.
	 */
	public int bottomBarHeight;
	
	/**
	 * One-based number of the furthest reachable level, so levelTypes[currentLevel - 1] is its
	 * category; unlockLevel caps it at 22, or at 5 in the demo.
	 */
	public static int currentLevel = 1;
	
	/**
	 * Set when unlockLevel moves currentLevel forward; setDefaultButton then offers the next level
	 * instead of the category menu.
	 */
	public static boolean advancing;
	
	/** Selected level for game start. */
	public static int selectedIndex;
					
	/** Slot of the level selected in the bonus levels menu (-1 means other). */
	private int selectedSlot = -1;
	
	/**
	 * Wrapped rank text, built in createMenu mode 68 and drawn line by line in the mode 68
	 * overlay, so that menu must be created before its overlay is painted.
	 */
	private String[] infoLines = null;
		
	public LevelSelectScreen(GMIDlet midlet) {
		super(midlet);
	}
	
	public final void onDispose() {
		// Reloads the menu images, fixes the bottom bar height and builds the menu sprites. Main
		// and counter sprites are rebuilt after unloadResources has cleared them, but bottomSprite
		// is built only the first time.
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/a/mi"));
		try {
			// Slots 22 to 34 inclusive, the same thirteen slots unloadResources clears. An
			// IOException stops the loop and leaves the remaining slots as they were.
			for (int i = 22; i <= 34; i++ ) {
				GMIDlet.loadImages(stream, GMIDlet.images, GMIDlet.imageSizes, i, -1, false);
			}
		} catch (IOException e) {
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
		bottomBarHeight = GMIDlet.getImageHeight(20);
		// The main sprite is copied fresh on each call; the bottom and counter sprites below are
		// kept once built.
		if (mainSpriteIndex >= 0) {
			mainSprite = new Sprite(Sprite.sprites[mainSpriteIndex]);
			mainSprite.setReady();
			mainSprite.active = true;
			mainSprite.setSequence(0);
			Sprite.acquireSprite(mainSpriteIndex);
		}
		if (bottomSprite == null) {
			bottomSprite = new Sprite(Sprite.sprites[bottomSpriteIndex]);
			bottomSprite.setReady();
			bottomSprite.active = true;
			bottomSprite.setSequence(0);
			bottomSprite.update();
			Sprite.acquireSprite(bottomSpriteIndex);
		}
		if (counterSprites == null) {
			/* 0: goal met, 1: goal missed */
			counterSprites = new Sprite[2];
			// Slot 0 takes the definition directly, while slot 1 is a new copy so the two can show
			// different sequences at once.
			counterSprites[0] = Sprite.sprites[counterSpriteIndex];
			counterSprites[0].setReady();
			counterSprites[0].active = true;
			counterSprites[0].setSequence(0);
			counterSprites[0].update();
			counterSprites[1] = new Sprite(Sprite.sprites[counterSpriteIndex]);
			counterSprites[1].setReady();
			counterSprites[1].active = true;
			counterSprites[1].setSequence(1);
			counterSprites[1].update();
			Sprite.acquireSprite(counterSpriteIndex);
		}
		// Refreshes the sprite image cache after the acquisitions above.
		Sprite.updateImageCache();
	}
		
	/* Load images in the current language. */
	public final Image resolveUrl(String name ) {
		Image image = null;
		// Builds the path from the name plus the current language code, adding "/a" when the name
		// already starts with "/" and "/a/" otherwise: "/title__" with code "de" becomes
		// "/a/title__de".
		String path = name + langCodes[langIndex];
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream((path.startsWith("/") ? "/a" : "/a/") + path));
		try {
			image = GMIDlet.readImage(stream);
		} catch (IOException e ) {
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
		// Null when reading fails with an IOException.
		return image;
	}
	
	public static final void unloadResources()
	{
		// Frees the thirteen slots onDispose loads plus the subtitle in slot 37, then releases the
		// main and counter sprites so onDispose rebuilds them.
		for (int i = 22; i <= 34; i++) {
			GMIDlet.images[i] = null;
		}
		GMIDlet.images[37] = null;
		
		/* Sprites */
		if (mainSpriteIndex >= 0) {
			mainSprite = null;
			Sprite.releaseSprite(mainSpriteIndex);
		}
		if (counterSpriteIndex >= 0) {
			counterSprites = null;
			Sprite.releaseSprite(counterSpriteIndex);
		}
		Sprite.updateImageCache();
	}
		   	
	public final void onStart() {
	    long time = System.currentTimeMillis();
	    // Loading order matters: the save record is read before "/a/l" so levelCount may already
	    // be set, and sprites must exist before onDispose and the menus use them.
	    state = -3;
	    SoundPlayer.initDeviceQuirks();
	    loadSplash();
	    loadSaveRecord();
	    final boolean reducedSize = loadLanguages();
	    try {
	    	// The localized title is read first because slot 0 loaded from "/a/l" is replaced by
	    	// it.
	    	Image backImg = resolveUrl("/title__");
	    	DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/a/l"));
	    	// The first byte is the slot count; the second is read and ignored.
	    	byte imgCount = stream.readByte();
	        stream.readByte();
	        final int imgSlots = imgCount;
	        GMIDlet.allocateImages(imgSlots);
	        int slot = 0;
	        // Slot 0 is still read from the stream so later data stays aligned, and is then
	        // overwritten with the localized title.
	        GMIDlet.loadImageSlot(stream, slot++);
	        GMIDlet.images[0] = backImg;
	        GMIDlet.loadImageSlot(stream, slot++);
	        while (slot < imgCount) {
	        	GMIDlet.loadImageSlot(stream, slot++);
	        }
	        // Slot 4 is the badge drawn only in demo builds, so other builds drop it.
	        if (!demo) {
	    		GMIDlet.images[4] = null;
	    	}
	        final String lang = langCodes[langIndex];
	        // Only languages other than "it" and "de" get a subtitle image; for those two, slot 37
	        // is not set here.
	        if (!lang.equals("it") && !lang.equals("de")) {
	        	Image subtitleImg = resolveUrl("/subtitle__");
	        	GMIDlet.images[37] = subtitleImg;
	        }
	        GMIDlet.cellSizes = new int[2];
	        // Each cell size is the image width split into 12 columns: a 120-pixel-wide slot 9
	        // gives 10.
	        GMIDlet.cellSizes[0] = GMIDlet.getImageWidth(9) / 12;
	        GMIDlet.cellSizes[1] = GMIDlet.getImageWidth(15) / 12;
	        // When readExtra has already set levelCount, the byte is still consumed so the fields
	        // after it stay aligned.
	        if (levelCount == 0) {
	        	levelCount = stream.readByte();
				statTimes = new int[levelCount];
				statBestTimes = new int[levelCount];
				statStars = new byte[levelCount * 4];
			} else {
				stream.readByte();
			}
			SoundPlayer.readSounds(stream);
			stream.readShort();
			GameCore.playerSpriteId = (short) stream.readByte();
			GameCore.hudSpriteId = (short) stream.readByte();
	        short unused1 = stream.readShort();
	        // The unsigned byte is doubled and then multiplied by 16: 10 gives 320; the division
	        // by 1 does nothing.
	        GameCore.bulletVelocity = ((stream.readByte() & 0xFF) << 1) * 16 / 1;
	        GameCore.projectileSpriteId = stream.readByte();
	        GameCore.maxShots = stream.readByte();
	        GameCore.shotRange = stream.readByte();
			// Multiplication binds before the shift, so a signed byte b becomes (b * 16 << 8) /
			// 100, that is b * 4096 / 100: 25 gives 1024.
			GameCore.spitVelocity = (stream.readByte() * 16 << 8) / 100;
			GameCore.accelY = (stream.readByte() * 16 << 8) / 100;
			GameCore.friction = (stream.readByte() * 16 << 8) / 100;
			final int scaleSize = stream.readShort();
			// Even entries use the same fixed-point scaling as the velocities above; odd entries
			// are stored as raw bytes.
			GameCore.attackTimings = new int[scaleSize];
	        for (int k = 0; k < scaleSize; k++) {
	            if ((k & 1) == 1) {
	            	GameCore.attackTimings[ k ] = stream.readByte();
	            } else {
	            	GameCore.attackTimings[ k ] = (stream.readByte() * 16 << 8 ) / 100;
	            }
	        }
			// Each flag and type table is a short length followed by that many bytes.
			levelFlags = new byte[stream.readShort()];
			stream.readFully(levelFlags);
			levelTypes = new byte[stream.readShort()];
			stream.readFully(levelTypes);
			bottomSpriteIndex = stream.readByte();
			GameCore.cursorSpriteId = (short) stream.readByte();
			counterSpriteIndex = stream.readByte();
			// A short count of tagged entries: tag 0 and tag 1 are each followed by a sprite index
			// byte; other tags read nothing further.
			int y = stream.readShort();
			while(--y >= 0) {
				switch (stream.readByte()) {
					case 0:
						mainSpriteIndex = stream.readByte();
						break;
					case 1:
						optionalSpriteIndex = stream.readByte();
						break;
					default:
						break;
				}
	        }
			// Records of two bytes and a short, read and ignored to leave the stream at its end.
			y = stream.readShort();
	        for (int i = 0; i < y; i++) {
	            stream.readByte();
	            stream.readByte();
	            stream.readShort();
	        }
	         stream.close();
	         stream = new DataInputStream(getClass().getResourceAsStream("/a/spr"));
	         try {
	        	// The frame count is an unsigned byte, so up to 255 frames. Each sprite entry is
	        	// followed by a splash update so the splash keeps animating during the long load;
	        	// an exception leaves later sprites unset.
	        	final int frameCount = stream.readByte() & 0xFF;
				Sprite.allocateImageSlots(frameCount);
	            Sprite.loadFrameData(stream);
	            final short spriteCount = stream.readShort();
	            Sprite.allocateSprites(spriteCount);	            
	            for (int n = 0; n < spriteCount; n++) {
	                Sprite sprite = new Sprite();
	                sprite.spriteIndex = n;
	            	sprite.loadFrames(stream);
	                Sprite.sprites[n] = sprite;
	                updateSplash(time);
	            }
	         } catch (Exception unused3) {
	         } finally {
	             try {
	            	 stream.close();
	             } catch (Exception ex) {
	             }
	         }
	         loadTexts();
	         // onDispose runs only after the sprite table exists, since it copies sprites by
	         // index.
	         onDispose();
	         createMenu(4, null);
	         // Polls every 20 ms, advancing the splash, until state reaches 2.
	         while (state != 2) {
	        	 updateSplash(time);
	        	 try {
					Thread.sleep(20);
				} catch (Exception e) {
				}
	         }
	         // The pending key is cleared before goBack so no key from the loading phase is still
	         // queued.
	         pendingKey = 0;
	         goBack(reducedSize);
	         // Clearing slot 1 ends the loading screen, because paintLoading draws only while that
	         // slot holds an image.
	         GMIDlet.images[1] = null;
	     } catch (Exception ex) {
	     }
	}
	
	/**
	 * Fields are read in exactly the order writeState writes them: current level, level count,
	 * sessionId, a time and best-time pair per level, four star bytes per level, then maxUnlocked.
	 * An exception leaves whatever was read so far in place.
	 */
	public final void readExtra(final DataInputStream in) {
		try {
			currentLevel = in.readByte();
			levelCount = in.readByte();
			statTimes = new int[levelCount];
			statBestTimes = new int[levelCount];
			statStars = new byte[levelCount * 4];
			sessionId = in.readInt();
			for (int i = 0; i < statTimes.length; i++) {
				statTimes[i] = in.readInt();
				statBestTimes[i] = in.readInt();
			}
			in.readFully(statStars);
			maxUnlocked = in.readByte();
		} catch (Exception e) {
		}
	}

	/**
	 * Writes the same layout readExtra reads; writeByte keeps only the low 8 bits of currentLevel
	 * and levelCount.
	 */
	public final void writeState(final DataOutputStream out) {
		try {
			out.writeByte(currentLevel);
	        out.writeByte(levelCount);
			out.writeInt(sessionId);
			for (int i = 0; i < statTimes.length; i++) {
				out.writeInt(statTimes[i]);
				out.writeInt(statBestTimes[i]);
			}
			out.write(statStars);
			out.writeByte(maxUnlocked);
	    } catch (Exception e) {
	    }
	}
	
	/**
	 * Clears times, best times, star bytes, sessionId and currentLevel, then saves. maxUnlocked is
	 * left as it is, and best times of 0 make countCompleted ignore every level.
	 */
	private void resetProgress() {
		currentLevel = 1;
		for (int i = 0; i < levelCount; i++) {
			statTimes[i] = 0;
			statBestTimes[i] = 0;
		}
		for (int i = 0; i < levelCount * 4; i++) {
			statStars[i] = 0;
		}
		sessionId = 0;
		saveGame();
	} 
																			
	public final void onText(final String code) {
		// The third character is a digit flag and the first two form a number. '*' gives (42 - 48)
		// & 0xff = 250, so codes ending in '*' skip the level branch. The code must have at least
		// three characters.
		short digit1 = (short) (((code.charAt(2) - '0') & 0xff));
        short digit2 = (short) (((code.charAt(0) - '0') & 0xff) * 10 + ((code.charAt(1) - '0') & 0xff));
		// A code like "070" gives digit1 0 and digit2 7, and opens level index 7 if it is below
		// levelCount.
		if (digit1 == 0) {
			if (digit2 < levelCount) {
				gameLevel = digit2;
				GameCore.pendingRedraw = false;
				openLevel();
			}
		} else if (code.equals("12*")) {
			unlockLevel(currentLevel + 1);
		} else if (code.equals("11*")) {
			// Jumps to level 22, then steps back while the level's flag is negative so
			// currentLevel lands on a playable level.
			currentLevel = 22;
			while (levelFlags[currentLevel - 1] < 0)
				currentLevel--;
		} else if (code.equals("13*")) {
			return;
		} else if (code.equals("21*")) {
			// Setting maxUnlocked to 26 or 30 changes the bonus entry, so the main menu is
			// rebuilt.
			maxUnlocked = 26;
			setMenu(createMenu(4, null));
		} else if (code.equals("23*")) {
			maxUnlocked = 30;
			setMenu(createMenu(4, null));
		}
	}
	
	public final void paintSplash() {
		// Splash index 2 is not drawn.
		if (splashIndex == 2) {
			return;
		}
		super.paintSplash();
	}
		
	public final void paintLoading() {
		// Draws the loading screen only while slot 1 holds an image, which onStart clears once
		// loading ends.
		final Image errorImage = GMIDlet.images[1];
		if (errorImage != null) {
			final int width = screenWidth;
			final int height = screenHeight;
			final int x = width >> 1;
			graphics.setColor(0x12004D);
			graphics.fillRect(0, 0, width, height);
			graphics.drawImage(errorImage, x, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
			final Image image = GMIDlet.images[35];
			if (image != null) {
				graphics.drawImage(image, 10, 5, Graphics.TOP | Graphics.LEFT);
			}
			final Image subtitleImg = GMIDlet.images[37];
			if (subtitleImg != null) {
				graphics.drawImage(subtitleImg, 8, 20, Graphics.TOP | Graphics.LEFT);
			}
			final Image logo = GMIDlet.images[0];
			if (logo != null) {
				graphics.drawImage(logo, x, screenHeight - 5, Graphics.HCENTER | Graphics.BOTTOM);
			}
			if (demo) {
				GMIDlet.drawImageSlot(4, screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
			}
		}
	}
			
	public final void drawMenuTrack(Graphics graphics, int spacing, ItemPanel panel, LayoutItem item, boolean first) {
		super.drawMenuTrack(graphics, spacing, panel, item, first);
		// Spacing 500 marks the completion row built in createMenu mode 9; the meter receives 26,
		// the cap countCompleted applies, with the current count.
		if (item.spacing == 500) {
			counterSprites[0].paint(5, item.yPos + 24);
			counterSprites[0].update();
			GameCore.drawMeter(26, countCompleted(), 24, 28, 13, 110, 0x61B7FB, 0x4583A0, 0xCEBDA4, 0xCA5200, 0xEE6F00, 0xB0DBFD, 0x3D516B, 0);
		}
	}
	
	public final void paintOverlay() {
		Graphics graphics = GMIDlet.graphics;
		// Positions add the negated graphics translation so they stay fixed on screen whatever
		// translation the menu panel has set.
		switch (currentMenu.mode) {
		case 5:
			if (bottomSprite	!= null) {
				bottomSprite.paint(0, -graphics.getTranslateY() + 68);
				bottomSprite.update();
			}
			break;
		case 68:
			final int left = -graphics.getTranslateX() + 12;
			final int toolbarTextX = -graphics.getTranslateX() + 138;
			final int startY = -graphics.getTranslateY() + 95;
			final int rightTextX = -graphics.getTranslateX() + 152;
			final int btnH = BitmapFont.getGlyphHeight(0);
			final int rowSpacing = BitmapFont.getGlyphHeight(0) + 2;

			// Camera modes 1, 3 and 8 are the levels recordResult scores by collected counts; all
			// others are timed.
			final boolean drawSeconds = GameCore.cameraMode != 1 
					&& GameCore.cameraMode != 3
					&& GameCore.cameraMode != 8;
			int y = startY;
			BitmapFont.drawString(0, strings[6], left, y, Graphics.TOP | Graphics.LEFT);
			y += btnH;
			for (int i = 0; i < infoLines.length; i++) {
				BitmapFont.drawString(0, infoLines[i], left, y, Graphics.TOP | Graphics.LEFT);
				y += rowSpacing;
			}
			y += btnH;
			// Converts baseY2 to seconds by multiplying by 70/1024: 2048 gives 140, shown as
			// "2:20".
			int i = GameCore.baseY2 * 70 >> 10;
 			int sec = i % 60;
			int min = i / 60; 
			BitmapFont.drawString(0, strings[32], left, y, Graphics.TOP | Graphics.LEFT);
			BitmapFont.drawString(0, "" + min + (sec < 10 ? ":0" : ":") + sec, toolbarTextX, y, Graphics.TOP | Graphics.RIGHT);
			if (drawSeconds) {
				// The goal-met marker is drawn only when the run time is within the time limit.
				if (GameCore.baseY2 <= GameCore.timeLimit) {	
					if (counterSprites != null) {
						counterSprites[0].paint(rightTextX, y + 8);
					}
				}
			}
			y += rowSpacing;
			if (drawSeconds) {
				i = GameCore.timeLimit * 70 >> 10;
				sec = i % 60;
				min = i / 60;
				BitmapFont.drawString(0, strings[33], left, y, Graphics.TOP | Graphics.LEFT);
				BitmapFont.drawString(0, "" + min + (sec < 10 ? ":0" : ":") + sec, toolbarTextX, y, Graphics.TOP | Graphics.RIGHT);
				y += rowSpacing;
				// The first star byte holds 3 - livesLeft, so 0 gets the goal-met marker.
				final int stars = statStars[selectedIndex << 2];
				BitmapFont.drawString(0, strings[36], left, y, Graphics.TOP | Graphics.LEFT);
				BitmapFont.drawString(0, "" + stars, toolbarTextX, y, Graphics.TOP | Graphics.RIGHT);
				if (stars == 0) {
					if (counterSprites != null) {
						counterSprites[0].paint(rightTextX, y + 8);
					}
				}
			} else {
				// Each count row shows current/required and is drawn only when the required amount
				// is positive; sprite 0 marks equal values, sprite 1 unequal ones.
				if (GameCore.savedCheckpointX > 0) {
					BitmapFont.drawString(0, strings[34], left, y, Graphics.TOP | Graphics.LEFT);
					BitmapFont.drawString(0, "" + GameCore.checkpointX + "/" + GameCore.savedCheckpointX, toolbarTextX, y, Graphics.TOP | Graphics.RIGHT);
					if (counterSprites != null) {
						counterSprites[(GameCore.checkpointX == GameCore.savedCheckpointX ? 0 : 1)].paint(rightTextX, y + 8);
					}
					y += rowSpacing;
				}
				if (GameCore.aliveCount > 0) {
					BitmapFont.drawString(0, strings[35], left, y, Graphics.TOP | Graphics.LEFT);
					BitmapFont.drawString(0, "" + GameCore.baseZ + "/" + GameCore.aliveCount, toolbarTextX, y, Graphics.TOP | Graphics.RIGHT);
					if (counterSprites != null) {
						counterSprites[(GameCore.baseZ == GameCore.aliveCount ? 0 : 1)].paint(rightTextX, y + 8);
					}
				}
			}
			// Only slot 0 is updated, and slot 0 is the shared sprite definition.
			if (counterSprites != null) {
				counterSprites[0].update();
			}
			break;
		case 69:
		case 70:
		case 71:
		case 72:
			final int selectedSpacing = currentMenu.selectedItem.spacing;
			// Items in the category lists have spacing 100 plus the level index, so subtracting
			// 100 recovers it.
			int levelIndex = selectedSpacing - 100;
			int n = statTimes[levelIndex];
			// Levels with no recorded time show no statistics.
			if (n != 0) {
				final int bestLevelTime = statBestTimes[levelIndex];
				final int col1X = -graphics.getTranslateX() + 8;
				int curY = -graphics.getTranslateY() + 138;
				final int col2X = -graphics.getTranslateX() + 132;
				final int col3X = -graphics.getTranslateX() + 146;
				final int lineSpacing = BitmapFont.getGlyphHeight(0) + 5;
				BitmapFont.drawString(0, strings[32], col1X, curY, Graphics.TOP | Graphics.LEFT);
				int totalTicks = n * 70 >> 10;
 				int seconds = totalTicks % 60;
				int minutes = totalTicks / 60; 
				BitmapFont.drawString(0, "" + minutes + (seconds < 10 ? ":0" : ":") + seconds, col2X, curY, Graphics.TOP | Graphics.RIGHT);
				if (bestLevelTime != -1) {	
					counterSprites[(n <= bestLevelTime ? 0 : 1)].paint(col3X, curY + 8);
				} 
				curY += lineSpacing;
				if (bestLevelTime == -1) {
					// Star bytes for count levels: collected count, required count, checkpoint
					// count, required checkpoints.
					int slot = levelIndex << 2;
					int collectedMin = statStars[slot++];
					int collectedMax = statStars[slot++];
					int otherMin = statStars[slot++];
					final int otherMax = statStars[slot];
					if (otherMax > 0) {
						BitmapFont.drawString(0, strings[34], col1X, curY, Graphics.TOP | Graphics.LEFT);
						BitmapFont.drawString(0, "" + otherMin + "/" + otherMax, col2X, curY, Graphics.TOP | Graphics.RIGHT);
						counterSprites[(otherMin == otherMax ? 0 : 1)].paint(col3X, curY + 8);
						curY += lineSpacing;
					}
					if (collectedMax > 0) {
						BitmapFont.drawString(0, strings[35], col1X, curY, Graphics.TOP | Graphics.LEFT);
						BitmapFont.drawString(0, "" + collectedMin + "/" + collectedMax, col2X, curY, Graphics.TOP | Graphics.RIGHT);
						counterSprites[(collectedMin == collectedMax ? 0 : 1)].paint(col3X, curY + 8);
					}
				} else {
					int slot = levelIndex << 2;
					final int stars = statStars[slot]; 
					totalTicks = bestLevelTime * 70 >> 10;
 					seconds = totalTicks % 60;
					minutes = totalTicks / 60; 
					BitmapFont.drawString(0, strings[33], col1X, curY, Graphics.TOP | Graphics.LEFT);
					BitmapFont.drawString(0, "" + minutes + (seconds < 10 ? ":0" : ":") + seconds, col2X, curY, Graphics.TOP | Graphics.RIGHT);					
					curY += lineSpacing;
					BitmapFont.drawString(0, strings[36], col1X, curY, Graphics.TOP | Graphics.LEFT);
					BitmapFont.drawString(0, "" + stars, col2X, curY, Graphics.TOP | Graphics.RIGHT);
					// A first star byte of 0 means every star was earned, so it gets the goal-met
					// sprite.
					counterSprites[(stars == 0) ? 0 : 1].paint(col3X, curY + 8);
				}
				counterSprites[0].update();
			}
			break;
		}
	}
		
	public final void paintBackground() {
		Graphics graphics = GMIDlet.graphics;
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		// Mode 10 gets only the white fill.
		if (currentMenu.mode == 10) {
			return;
		}
		// Menus with flag 0x100 skip the per-mode images but still get the header below.
		if ((currentMenu.flags & 0x100) == 0) {
			if (currentMenu.mode == 67) {
				if (GMIDlet.images[21] != null) {
					GMIDlet.drawImageSlot(21, 0, screenHeight + 1, Graphics.BOTTOM | Graphics.LEFT);
				}
				if (GMIDlet.images[20] != null) {
					GMIDlet.drawImageSlot(20, screenWidth, screenHeight + 1, Graphics.BOTTOM | Graphics.RIGHT);
				}
				int imageIndex = -1;
				// The selected item picks the background: 151 shows the current level's category
				// image, and 152 to 155 show category images 29 to 32.
				switch (currentMenu.selectedItem.spacing) {
				case 151:
					imageIndex = 29 + levelTypes[currentLevel - 1];
					break;
				case 152:
					imageIndex = 29;
					break;
				case 153:
					imageIndex = 30;
					break;
				case 154:
					imageIndex = 31;
					break;
				case 155:
					imageIndex = 32;
					break;
				}
				if (imageIndex != -1) {
					GMIDlet.drawImageSlot(imageIndex, 0, screenHeight - 19, Graphics.BOTTOM | Graphics.LEFT);
				}
			} else if (currentMenu.mode == 74) {
				if (GMIDlet.images[21] != null) {
					GMIDlet.drawImageSlot(21, 0, screenHeight + 1, Graphics.BOTTOM | Graphics.LEFT);
				}
				if (GMIDlet.images[20] != null) {
					GMIDlet.drawImageSlot(20, screenWidth, screenHeight + 1, Graphics.BOTTOM | Graphics.RIGHT);
				}
				GMIDlet.drawImageSlot(29 + levelTypes[currentLevel - 1], 0, screenHeight - 19, Graphics.BOTTOM | Graphics.LEFT);
			} else if (currentMenu.mode == 9) {
				GMIDlet.drawImageSlot(34, screenWidth, 45, Graphics.RIGHT | Graphics.TOP);
				GMIDlet.drawFrame(33, 124, 47, 5, 1, levelToPage(countCompleted()), 0);
			} else if (currentMenu.mode == 68) {
				GMIDlet.drawImageSlot(34, screenWidth, 45, Graphics.RIGHT | Graphics.TOP);
				GMIDlet.drawFrame(33, 124, 47, 5, 1, levelToPage(countCompleted()), 0);
				if (GMIDlet.images[21] != null) {
					GMIDlet.drawImageSlot(21, 0, screenHeight + 1, Graphics.BOTTOM | Graphics.LEFT);
				}
			} else {
				int topImageIndex = -1;
				switch (currentMenu.mode) {
				case 2:
					topImageIndex = 28;
					break; 
				case 3:
					if (scene == null) {
						topImageIndex = 25;
					}
					break;
				case 4:
					// Spacing 12 and the bonus entry (200) have fixed images; other items use 22
					// plus their position minus 1.
					if (currentMenu.selectedItem.spacing == 12) {
						topImageIndex = 22;
					} else if (currentMenu.selectedItem.spacing == 200) {
						topImageIndex = 26;
					} else {
						topImageIndex = 22 + currentMenu.selectedIndex - 1;
					}
					break;
				case 8:
					topImageIndex = 24;
					break;
				case 73:
				case 75:
					topImageIndex = 26;
					break;
				}
				if (GMIDlet.images[21] != null && currentMenu.mode != 7) {
					GMIDlet.drawImageSlot(21, 0, screenHeight + 1, Graphics.BOTTOM | Graphics.LEFT);
				}
				if (topImageIndex != -1 && GMIDlet.images[topImageIndex] != null) {
					GMIDlet.drawImageSlot(topImageIndex, 64, 107, Graphics.TOP | Graphics.LEFT);
				}
				if (GMIDlet.images[20] != null && currentMenu.mode != 7) {
					GMIDlet.drawImageSlot(20, screenWidth, screenHeight + 1, Graphics.BOTTOM | Graphics.RIGHT);
				}
			}
		}
		// The header fills down to where image 36 sits on the bottom bar: screen height 208, bar
		// height 20 and image height 30 give y 159.
		int bottomImageY = screenHeight - bottomBarHeight - GMIDlet.getImageHeight(36) + 1;
		graphics.setColor(0x12004D);
		graphics.fillRect(0, 0, screenWidth, bottomImageY);
		GMIDlet.drawImageSlot(36, 0, bottomImageY, Graphics.LEFT | Graphics.TOP);
		if (GMIDlet.images[19] != null) {
			GMIDlet.drawImageSlot(19, 0, bottomImageY, Graphics.LEFT | Graphics.TOP);
		}
		if (demo) {
			GMIDlet.drawImageSlot(4, screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
		}
		GMIDlet.drawImageSlot(35, 14, 0, Graphics.LEFT | Graphics.TOP);
		// Mode 5 replaces this with a fixed split at y 116.
		if (currentMenu.mode == 5) {
			graphics.setColor(0x12004D);
			graphics.fillRect(0, 0, screenWidth, 116);
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 116, screenWidth, screenHeight - 116);
			GMIDlet.drawImageSlot(36, 0, 116, Graphics.LEFT | Graphics.TOP);
			if (demo) {
				GMIDlet.drawImageSlot(4, screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
			}
		}
	}
		
	public final ItemPanel createMenu(int mode, ItemPanel prevMenu) {
		// The parent class is asked first; only when it returns null are this class's own modes
		// built. For mode 4, the bonus entry (spacing 200) is inserted at position 1, as an item
		// of type 0 once maxUnlocked reaches 26 and otherwise as a type-1 item with font 2.
		ItemPanel menu = super.createMenu(mode, prevMenu);
		if (menu != null) {
			if (mode == 4) {
				LayoutItem deco;
				if (maxUnlocked >= 26) {
					deco = new LayoutItem(0, -1, strings[29]);
				} else {
					deco = new LayoutItem(1, -1, strings[29]);
					deco.fontId = 2;
				}
				deco.spacing = 200;
				menu.items.insertElementAt(deco, 1);
				menu.resetSelection();
			}
			return menu;
		}
		switch (mode) {
		case 5:
			menu = new ItemPanel(getWidth() - 10, getHeight(), -1, -1, mode);
			menu.flags |= 1;
			menu.itemSpacing = 17;
			menu.offsetX = (mainMenu.height >> 1) + 5;
			menu.offsetY = 130;
			menu.appendItemWithHint(1, 31, null);
			// Bonus levels 26 to 30 are titled with strings[30] and a number from 1, so level 27
			// shows 2.
			if (gameLevel >= 26 && gameLevel <= 30) {
				final LayoutItem levelText = new LayoutItem(1, -1, strings[30] + " " + (gameLevel - 26 + 1));
				levelText.fontId = 0;
				menu.addItem(levelText);
			} else {
				final int type = levelFlags[gameLevel];
				if (type >= 0) {
					final LayoutItem levelText = new LayoutItem(1, -1, strings[11 + type]);
					levelText.fontId = 0;
					menu.addItem(levelText);
				}
			}
			menu.resetSelection();
			break;
		case 9: {
			menu = new ItemPanel(getWidth() - 10, getHeight(), 0, -1, mode);
			menu.flags |= 0x109;
			menu.appendItem(1, texts[32] + ":");
			LayoutItem item = menu.appendItem(1, Integer.toString(sessionId));
			item.fontId = 0;
			final int completed = countCompleted();
			LayoutItem complete = menu.appendItem(1, strings[5] + ":");
			// Spacing 500 makes drawMenuTrack draw the completion meter on this row.
			complete.spacing = 500;
			complete.yPos = 10;
			int index = levelToPage(completed);
			item = menu.appendItem(1, strings[6] + ":");
			item.yPos = 20;
			int firstIndex;
			String[] s = ItemPanel.wrapText(strings[index], getWidth() - 10, 0);
			firstIndex = menu.items.size();
			menu.appendItem(2, s);
			for (int i = 0; i < s.length; i++) {
				item = (LayoutItem) menu.items.elementAt(i + firstIndex);
				item.fontId = 0;
			}
			if (RequestSigner.paramName != null) {
				LayoutItem feedback = new LayoutItem(1, 60);
				feedback.yPos = (feedback.yPos << 2);
				feedback.fontId = 1;
				menu.addItem(feedback);
				menu.parentItem = new LayoutItem(4, null, GMIDlet.images[42]);
				menu.parentItem.imageIndex = 60;
				menu.parentItem.spacing = 59;
			}
			menu.rightCommand = new LayoutItem(3, 14, mainMenu);
			menu.listener = this;
			menu.resetSelection();
			break;
		}
		case 66:
			menu = new ItemPanel(screenWidth - 10, screenHeight, 0, -1, mode);
			menu.flags |= 0x20000;
			menu.itemSpacing = 17;
			menu.offsetX = (mainMenu.height >> 1) + 5;
			menu.appendItem(1, "").imageIndex = 38;
			menu.parentItem = null;
			menu.rightCommand = null;
			menu.resetSelection();
			break;
		case 67: {
			menu = new ItemPanel(getWidth() - 10, getHeight(), 0, -1, mode);
			menu.flags |= 1;
			menu.listener = this;
			menu.rightCommand = new LayoutItem(3, 14, mainMenu);
			// The first entry is the demo's end action (57) from level 5 on, the play action (151)
			// before level 22, and the reset confirmation (501) at level 22.
			if (demo && currentLevel >= 5) {
				menu.addItemAt(new LayoutItem(0, 6), 57);
			} else if (currentLevel < 22) {
				menu.addItemAt(new LayoutItem(0, 6), 151);
			} else {
				menu.addItemAt(new LayoutItem(0, 61), 501);
			}
			// One entry per category up to the current level's: type 2 adds items 152, 153 and
			// 154.
			int len = levelTypes[currentLevel - 1] + 1;
			for (int i = 0; i < len; i++) {
				menu.addItemAt(new LayoutItem(0, -1, strings[7 + i]), 152 + i);
			}
			menu.resetSelection();
			break;
		}
		case 68: {
			menu = new ItemPanel(screenWidth - 10, screenHeight, 0, -1, mode);
			menu.parentItem = new LayoutItem(0, 6);
			// The parent action is chosen by priority: demo end, a first unlock of the bonus
			// levels at 13 completions, the final level 22, then the usual choice from
			// setDefaultButton.
			if (demo && initialized) {
				initialized = false;
				menu.parentItem.spacing = 57;
			} else if (maxUnlocked == 0 && countCompleted() >= 13) { 
				maxUnlocked = 26;
				// Position 1 of the main menu is the bonus entry inserted for mode 4, switched
				// here to the enabled type and font.
				LayoutItem deco = (LayoutItem) mainMenu.items.elementAt(1);
				deco.type = 0;
				deco.fontId = 0;
				menu.parentItem.spacing = 201;
			} else if (currentLevel == 22) {
				menu.parentItem.spacing = 6;
				menu.rightCommand = null;
			} else {
				setDefaultButton(menu);
			}
			menu.listener = this;
			menu.resetSelection();
			final int page = levelToPage(countCompleted());
			infoLines = ItemPanel.wrapText(strings[page], getWidth() - 10, 0);
			break;
		}
		case 69:
		case 70:
		case 71:
		case 72: {
			// Lists only levels below currentLevel whose category matches the mode and whose flag
			// is non-negative; spacing 100 + i lets onMenuAction open level i.
			final int type = mode - 69;
			menu = new ItemPanel(getWidth() - 10, getHeight(), 0, -1, mode);
			menu.flags |= 1;
			menu.listener = this;
			menu.rightCommand = new LayoutItem(0, 14);
			// Spacing 12 returns to the category menu, or to the first-level intro at level 1.
			menu.rightCommand.spacing = 12;
			for (int i = 0; i < currentLevel; i++) {
				if (levelTypes[i] != type) {
					continue;
				}
				final int flag = levelFlags[i];
				if (flag < 0) {
					continue;
				}
				menu.addItemAt(new LayoutItem(0, -1, strings[11 + flag]), 100 + i);
			}
			menu.resetSelection();
			break;
		}
		case 73:
			menu = new ItemPanel(getWidth() - 10, getHeight(), 0, -1, mode);
			menu.flags |= 1;
			menu.listener = this;
			menu.rightCommand = new LayoutItem(3, 14, prevMenu);
			for (int i = 0; i < 4; i++) {
				// Spacings 157 to 160 make onMenuAction open parent modes 14 to 17.
				menu.addItemAt(new LayoutItem(0, -1, strings[25 + i]), 157 + i);
			}
			menu.resetSelection();
			break;
		case 74: {
			menu = new ItemPanel(screenWidth - 10, screenHeight, 0, -1, mode);
			menu.itemSpacing = 17;
			menu.offsetX = screenWidth >> 1;
			LayoutItem level = new LayoutItem(1, -1, strings[7 + levelTypes[currentLevel - 1]]);
			level.yPos = 34;
			menu.addItem(level);
			menu.parentItem = new LayoutItem(0, 6);
			menu.parentItem.spacing = 151;
			menu.listener = this;
			menu.resetSelection();
			break;
		}
		case 75: {
			menu = new ItemPanel(getWidth() - 10, getHeight(), 0, -1, mode);
			menu.flags |= 1;
			int maxIndex = maxUnlocked - 26;
			// Entries run from spacing 161 up to 161 + maxUnlocked - 26.
			for (int i = 0; i <= maxIndex; i++) {
				menu.addItemAt(new LayoutItem(0, -1, strings[30] + " " + (i + 1)), 161 + i);
			}
			menu.listener = this;
			menu.rightCommand = new LayoutItem(3, 14, mainMenu);
			menu.resetSelection();
			// Focuses the entry after the last bonus level played, wrapping after five: slot 1
			// focuses 2, slot 4 focuses 0, and -1 focuses 0.
			int focusIndex = (selectedSlot + 1) % 5;
			menu.selectedIndex = focusIndex;
			menu.selectedItem = (LayoutItem) menu.items.elementAt(focusIndex);
			break;
		}
		case 76: {
			menu = new ItemPanel(getWidth() - 10, getHeight(), 0, -1, mode);
			menu.flags |= 1;
			final String[] lines = ItemPanel.wrapText(strings[31], getWidth() - 10, 0);
			for (byte i = 0; i < lines.length; i++) {
				menu.appendItem(1, lines[i]);
			}
			menu.listener = this;
			menu.parentItem = new LayoutItem(0, 6);
			setDefaultButton(menu);
			menu.resetSelection();
			break;
		}
		case 78: {
			ItemPanel confirm = new ItemPanel(getWidth() - 10, getHeight(), 0, -1, mode);
			confirm.itemSpacing = 17;
			confirm.offsetX = confirm.height / 2;
			confirm.appendItem(2, texts[62]);
			LayoutItem ok = new LayoutItem(0, 23, mainMenu);
			// Spacing 502 resets progress in onMenuAction and then continues into the case for 12.
			ok.spacing = 502;
			confirm.parentItem = ok;
			confirm.rightCommand = new LayoutItem(3, 24, prevMenu);
			confirm.listener = this;
			confirm.resetSelection();
			menu = confirm;
			break;
		}
		}
		return menu;
	}
		
	private void setDefaultButton(ItemPanel menu) {
		// Needs currentLevel of at least 2, since it compares the new level's category with the
		// previous one. A category change leads to the intro menu (156); the same category plays
		// directly (151), and the right command (150) opens the category menu.
		if (advancing) {
			boolean hardMode = levelTypes[currentLevel - 2] != levelTypes[currentLevel - 1];
			menu.parentItem.spacing = hardMode ? 156 : 151;
			menu.rightCommand = new LayoutItem(0, 14);
			menu.rightCommand.spacing = 150;
		} else {
			if (selectedIndex == 20) {
				menu.parentItem.spacing = 3;
			} else {
				menu.parentItem.spacing = 150;
			}
		}
	}
		
	public final void onMenuAction(LayoutItem action, ItemPanel menu) {
		super.onMenuAction(action, menu);
		if (action == null) {
			return;
		}
		// Spacing ranges are checked before the switch: 157 to 160 open modes 14 to 17, 100 to 131
		// start that level index, and 161 to 165 start bonus levels 26 to 30 and remember the slot
		// for focusing mode 75.
		if (action.spacing >= 157 && action.spacing < 161) {
			setMenu(createMenu(14 + (action.spacing - 157), menu));
			return;
		} else if (action.spacing >= 100 && action.spacing < 132) {
			gameLevel = action.spacing - 100;
			GameCore.pendingRedraw = false;
			openLevel();
			return;
		} else if (action.spacing >= 161 && action.spacing <= 165) {
			gameLevel = 26 + action.spacing - 161;
			GameCore.pendingRedraw = false;
			selectedSlot = action.spacing - 161; 
			openLevel(); 
			return;
		}
		switch (action.spacing) {
		case 10:
			GMIDlet.images[0] = resolveUrl("/title__");
			break;
		// No break here, so after the reset the menu for 12 opens.
		case 502:
			resetProgress();
		case 12:
			setMenu(createMenu(currentLevel == 1 ? 74 : 67, menu));
			break;
		case 13:
			setMenu(createMenu(73, menu));
			break;
		case 17:
			GameCore.pendingRedraw = true;
			openLevel();
			break;
		case 150:
			setMenu(createMenu(67, null));
			break;
		case 151:
			gameLevel = currentLevel - 1;
			GameCore.pendingRedraw = false;
			openLevel();
			break;
		case 152:
			setMenu(createMenu(69, null));
			break;
		case 153:
			setMenu(createMenu(70, null));
			break;
		case 154:
			setMenu(createMenu(71, null));
			break;
		case 155:
			setMenu(createMenu(72, null));
			break;
		case 156:
			setMenu(createMenu(74, menu));
			break;
		case 200:
			selectedSlot = -1;
			if (maxUnlocked > 0) {
				setMenu(createMenu(75, menu));
			} else {
				setMenu(createTextMenu(32, menu));
			}
			break;
		case 201:
			setMenu(createMenu(76, menu));
			break;
		case 501:
			setMenu(createMenu(78, menu));
			break;
		}
	}
	
	private void openLevel() {
		// The previous scene is disposed before a new GameCore replaces it; selectedIndex keeps
		// the level index for recordResult and the overlays.
		if (scene != null) {
			scene.dispose();
		}
		selectedIndex = gameLevel;
		scene = new GameCore(this);
		setMenu(createMenu(5, null));
		runState = 4;
	}
	
	public static final boolean unlockLevel(int index) {
		// Indices 27 to 30 only raise maxUnlocked. Other indices at or past currentLevel move it
		// to index + 1: currentLevel 4 with index 4 gives 5. Replaying an earlier level clears
		// advancing and returns false.
		if (index > 26) {
			if (index <= 30 && index > maxUnlocked) {
				maxUnlocked = index;
			}
		} else if (index >= currentLevel) {
			currentLevel = index + 1;
			advancing = true;
			// The demo stops at level 5 and sets initialized, which mode 68 uses to show the demo
			// end action.
			if (demo && currentLevel > 5) {
				currentLevel = 5;
				initialized = true;
				advancing = false;
			} else if (currentLevel > 22) {
				currentLevel = 22;
				advancing = false;
			} else {
				// A negative flag makes the level skipped, so the call recurses to move past it.
				if (levelFlags[currentLevel - 1] < 0) {
					unlockLevel(currentLevel);
					advancing = true;
				}
			}
			return true;
		} else {
			advancing = false;
		}
		return false;
	}
	
	public final void recordResult(boolean won) {
		// A time of 0 means the first result for this level, which is stored as it is; later
		// results keep the better of the old and new values.
		if (statTimes[selectedIndex] == 0) {
			statTimes[selectedIndex] = GameCore.baseY2;
			if (GameCore.cameraMode != 1 
					&& GameCore.cameraMode != 3
					&& GameCore.cameraMode != 8) {
				statBestTimes[selectedIndex] = GameCore.timeLimit;
				// Stores 3 - GameCore.livesLeft, so 0 means all stars earned; the menus and countCompleted
				// treat 0 as the goal met.
				statStars[selectedIndex << 2] = (byte) (3 - GameCore.livesLeft);
			} else {
				// Count levels store -1 as their best time, which the overlays and countCompleted
				// use to choose the count branch.
				statBestTimes[selectedIndex] = -1;
				int slot = selectedIndex << 2; 
				statStars[slot++] = (byte) GameCore.baseZ;
				statStars[slot++] = (byte) GameCore.aliveCount;
				statStars[slot++] = (byte) GameCore.checkpointX;
				statStars[slot] = (byte) GameCore.savedCheckpointX;
			}
		} else {
			if (GameCore.cameraMode != 1 
					&& GameCore.cameraMode != 3
					&& GameCore.cameraMode != 8) {
				// The best time kept is the lowest of the stored best, the stored time and the new
				// best, and it is copied back to GameCore.timeLimit.
				int min = Math.min(statBestTimes[selectedIndex], statTimes[selectedIndex]);
				statBestTimes[selectedIndex] = Math.min(GameCore.timeLimit, min);
				GameCore.timeLimit = statBestTimes[selectedIndex];
				statTimes[selectedIndex] = Math.min(GameCore.baseY2, statTimes[selectedIndex] );
				statStars[selectedIndex << 2] = (byte) Math.min(3 - GameCore.livesLeft, statStars[selectedIndex << 2]);
			} else {
				statTimes[selectedIndex] = Math.min(GameCore.baseY2, statTimes[selectedIndex]);
				statBestTimes[selectedIndex] = -1;
				int slot = selectedIndex << 2; 
				// The index on the left is evaluated and slot incremented before the right side
				// runs, so statStars[slot - 1] reads the same byte being written: for slot 8 both
				// refer to byte 8. The stored count only grows.
				statStars[slot++] = (byte) Math.max(GameCore.baseZ, statStars[slot - 1]);
				statStars[slot++] = (byte) GameCore.aliveCount;
				statStars[slot++] = (byte) Math.max(GameCore.checkpointX, statStars[slot - 1]);
				statStars[slot] = (byte) GameCore.savedCheckpointX;
			}
		}
		// sessionId adds up GameCore.levelNumber on every result and is shown in the mode 9
		// statistics.
		sessionId += GameCore.levelNumber;
		SoundPlayer.playSound2(0);
	}
	
	public static final String getText(final int n, final int n2) {
		// Looks up entry n2 in row n of tips; out-of-range indices throw.
		final String[] array = tips[n];
		return array[n2];
	}
	
	private static int levelToPage(int completedCount) {
		if (completedCount > 0) {
			// Maps 1 to 26 completions onto pages 0 to 4: 13 gives 12 * 5 / 26 = 2, and 26 gives
			// 4. Zero completions map to page 0.
			return (completedCount - 1) * 5 / 26;
		}
		return 0;
	}
			
	private int countCompleted() {
		// Each level can add up to two: a count level for each full pair with a positive required
		// count, and a timed level for time within target plus a star byte of 0.
		int completed = 0;
		for (int i = 0; i < statTimes.length; i++) {
			int statBestTime = statBestTimes[i];
			if (statBestTime == -1) {
				int slot = i << 2;
				int mincollectedCount = statStars[slot++];
				int maxcollectedCount = statStars[slot++];
				// After two increments, slot - 1 is the required count, so a pair of 0/0 does not
				// count: bytes 5, 5, 0, 0 add one.
				if (mincollectedCount == maxcollectedCount && statStars[slot - 1] > 0) {
					completed++;
				}
				final int minotherCount = statStars[slot++];
				final int maxotherCount = statStars[slot++];
				if (minotherCount == maxotherCount && statStars[slot - 1] > 0) {
					completed++;
				}
			} else {
				// A best time of 0, from a fresh or reset record, leaves the level uncounted.
				if (statBestTime != 0) {
					if (statTimes[i] <= statBestTimes[i]) {
						completed++;
					}
					if (statStars[i << 2] == 0) {
						completed++;
					}
				}
			}
		}
		// Capped at 26, the top of the range used by levelToPage and the meter.
		if (completed > 26) {
			completed = 26;
		}
		return completed;
	}
}
