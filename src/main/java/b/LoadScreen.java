package b;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The load screen shown on the game start.
 */
public class LoadScreen extends DemoScreen {

	/**
	 * number of scenes
	 */
	public static int sceneCount;
	
	/**
	 * Text table: 
	 * <pre>[index of the table][index inside the table]</pre>
	 */
	public static String[][] texts;
	
	/**
	 * Whether the scenes are played one after another instead of replaying a single scene.
	 */
	public static boolean storyMode;
	
	/**
	 * Saved state data, stored together with {@link #state1Index}.
	 */
	public static byte[] state1;

	/**
	 * Saved state data that {@link #state3} is restored from.
	 */
	public static byte[] state2;

	/**
	 * Saved state data; when set the player is asked before a new start.
	 */
	public static byte[] state3;

	/**
	 * Saved state data, cleared when {@link #state3} is restored.
	 */
	public static byte[] state4;
	
	/**
	 * Value saved together with {@link #state1}.
	 */
	public static int state1Index;
	
	/**
	 * The mode that is used again when continuing the scenes.
	 */
	public int savedMode;

	/**
	 * Blink counter of the key prompt.
	 */
	public int blinkCounter = 5;
	
	/**
	 * completed width (0-100) of the progress bar
	 */
	public static int progress;
	
	/**
	 * whether the progress bar is still being filled
	 */
	public static boolean progressActive;
	
	
	/**
	 * Creates a new load screen.
	 */
	public LoadScreen(GMIDlet midlet) {
		super(midlet);
		Battle.random = new Random(System.currentTimeMillis());
	}

	/**
	 * Loads the game resources while filling the progress bar.
	 */
	public void onStarted() {
	
		// the time the loading started
		long n = System.currentTimeMillis();

		this.screenState = -3; 
		
		String s = "br0";
		this.sceneImageToCreate = midlet.loadImage(s);
		
		// show/repaint the new resources being loaded to user
		this.requestRepaint();
		
		try {
			
			// load animations
			s = "/l";
			String path = s.startsWith("/") ? "/b" : "/b/";
			path = path + s;
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));			
			
			// The first two bytes are unit indices used later for the menu and back animations.
			byte b2 = stream.readByte();
			byte b3 = stream.readByte();
			stream.readShort();
			
			short mapCount = stream.readShort(); 
			Battle.cellRow = new Battle[mapCount];
			for (int i = 0; i < mapCount; ++i)	{
				Battle.cellRow[i] = new Battle(stream, (byte)0);
			}
			
			
			// if this is a long process we need to see if the expected resource loading time is passed 
			this.updateSplash(n);
			
			// Indices must be prepared after all maps are read and before the images, which follow
			// in the same stream.
			Battle.sortUnits();			

			// notify the midlet how many images follow
			byte b4 = stream.readByte();
			stream.readByte();
			GMIDlet.setImageCount(b4);

			// load the images used in the the game
			int readIndex = 0;
			
			// Images 0 and 1 are read before the loop without a splash time check; image 0 backs
			// the panel template and image 1 is the splash.
			readIndex++;
			GMIDlet.readImage(stream, 0);
			readIndex++;
			GMIDlet.readImage(stream, 1);
			
			for (; readIndex < b4; ++readIndex) {
				GMIDlet.readImage(stream, readIndex);
				this.updateSplash(n);
			}
			
			// the loading bar to be used in the game
			resetProgress();
			addProgress(12);		// 12%

			// create the panel template
			DemoScreen.panelTemplate = new Widget(4, -1, GMIDlet.images[0]);
			{
				DemoScreen.panelTemplate.spacing = 0;
			}
			

			// load the number of scenes
			sceneCount = stream.readByte();		
			this.updateSplash(n);
			addProgress(12);// 24%
			

			// load the sounds
			Battle.readSounds(stream);
			
			// close the main game file that contains the images and animation
			stream.close();
			
			
			this.updateSplash(n);
			addProgress(12);// 36%
			
			boolean optionsLoaded = this.loadSettings();
			addProgress(12);// 48%
			
						
			// Flag 3 is read once into defaultIndex and then cleared, so it only has an effect on
			// this start.
			DemoScreen.savedSoundSetting = DemoScreen.isFlagSet(3);
			DemoScreen.setFlag(3, 0); 
			// check the state saved
			boolean savedState = this.loadLanguages();
			
			
			addProgress(12);// 60%
			
			
			s = "/fr";
			// load the text tables
			{
				path = s.startsWith("/") ? "/b" : "/b/";
				path = path + s;
					
				stream = new DataInputStream(getClass().getResourceAsStream(path));

				try {
					
					int tableCount = stream.readByte() & 0xFF;
					Battle.allocate(tableCount);
					
					// The stream is closed here and again in finally; the second close is guarded
					// by its own try.
					Battle.loadTable(stream);
					
					stream.close();
					
					// The stored value comes from a separate SpriteStream, not from the text file.
					final SpriteStream st = new SpriteStream(-1);
					stream = new DataInputStream(st); 
					Battle.allocateSprites(stream.readShort());
					
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						stream.close();
					} catch (Exception e) {}
				}
			}
			
			addProgress(12);// 72%
			
			Battle.queueAdd(b2);
			Battle.refresh();
			Battle.cursor = Battle.units[b2];
			Battle.cursor.enabled = true;
			Battle.cursor.active = true;
			Battle.cursor.setScript(0);

			// The start animation is a copy of the menu unit so it can run script 5 while the menu
			// unit runs script 0.
			Battle.backdrop = new Battle(Battle.units[b2]);
			Battle.backdrop.enabled = true;
			Battle.backdrop.setScript(5); 
			Battle.backdrop.active = true;
			
			Battle.queueAdd(b3);
			Battle.refresh();
			Battle.marker = Battle.units[b3];
			Battle.marker.enabled = true;
			Battle.marker.active = true; 
			Battle.marker.setScript(0);
				
			addProgress(12);// 84%

			DemoScreen.loadText();
						
			addProgress(12); // 96%
			
			createPanel(4, null);	

			// Without a saved state the start option falls back to the first entry.
			if (!savedState) {
				this.pendingKey = 0;
			}
			
			addProgress(12);
			
			// loadPhase goes from -3 during loading to 2 once finished; any exception before here
			// leaves it at -3 and is ignored.
			this.screenState = 2;
			this.enterSplashOrNot(optionsLoaded, savedState);

		}catch(Exception e){}
	}
	
	/**
	 * Reads the texts of the game needed for initial phase.
	 */
	public void readStrings(DataInputStream stream) {
		
		// the text for loading phase
		try {
			// The first seven tables are read here; a failure leaves the remaining entries null
			// but still lets the base class read the rest.
			texts = new String[7][];
			
			int tableCount = 7;
			for (int i = 0; i < tableCount; ++i) {
				texts[i] = GMIDlet.readStrings(stream);
			}
		} catch (Exception e) {
			// unable to load texts
		}
		
		// and now load the rest of the text of the game
		super.readStrings(stream);

	}
	
	/**
	 * Retrieves the text of the given index from the string table.
	 */
	public static String getText(int tableIndex, int textIndex) {
		
		// Out of range indices return a marker string with the requested indices instead of
		// throwing, so missing texts show up on screen.
		if (tableIndex < 0 || tableIndex >= texts.length) {
			return "!TXT(" + tableIndex + "/" + texts.length + " :" + textIndex + ") ";
		}
		
		final String[] TABLE_VALUES = texts[tableIndex];
		if (textIndex < 0 || textIndex >= TABLE_VALUES.length) {
			return "!TXT(" + tableIndex + "/" + texts.length + " :" + textIndex + ") ";
		}
		
		return TABLE_VALUES[textIndex];
	}


	/**
	 * Skips the base update while the input state is 2.
	 */
	public void drawLoadingScreen() {
		if (this.splashStep == 2) {
			return;
		}
		super.drawLoadingScreen();
	}

	/**
	 * Draws the splash image together with the key prompt or the progress bar.
	 */
	public void paintSplash() {
		
		final Image img = GMIDlet.images[1];
		if (img != null) {
			final int screenWidth = DemoScreen.width;
			final int screenHeight = DemoScreen.height;
			
			DemoScreen.graphics.setColor(0); // black background
			DemoScreen.graphics.fillRect(0, 0, screenWidth, screenHeight);
			
			DemoScreen.graphics.drawImage(img, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		
			// draw the blinking key prompt
			if (this.splashDone) {
				final String text = getText(4, 13);
				final int h = Battle.getFontHeight(0x2);
				final int textWidth = Battle.stringWidth(0x2, text);
				
				Battle.fillFrame((DemoScreen.width - textWidth) / 2 - 3, DemoScreen.height - h * 2 - 3, textWidth + 6, h + 6);
				
				// The counter runs 10 down to -1; the text is drawn while it is 5 or above and
				// hidden below 5, which makes it blink.
				--this.blinkCounter;
				if (this.blinkCounter < 5) {
					if (this.blinkCounter < 0) {
						this.blinkCounter = 10;
					}
					return;
				}
				
				Battle.drawString(0x2, text, DemoScreen.width / 2, DemoScreen.height - h, Graphics.HCENTER | Graphics.BOTTOM);
			} else if (this.activePanel == null
					|| this.activePanel.animIndex != 3) {
				LoadScreen.drawProgress();
			}
		}
	}
	
	/**
	 * Draw the arrow signs on left and right of the selected (focused 
	 * or highlit ) item.
	 */
	public void drawItemHighlight(Graphics g, int panelStyle, Battle screen, Widget selected, boolean paintSelection) {
		
		if (paintSelection) {

			// calculate the draw location
			int drawX = screen.layoutTop - (selected.getWidth() / 2);
			int drawY = selected.spacing 
					+ ((selected.getHeight() - selected.spacing) / 2) - (GMIDlet.getImageHeight(44) / 2); 

			if (selected.imageIndex != -1) {
				drawY += Battle.getFontHeight(0) / 2 
						+ GMIDlet.getImageHeight(44) / 2;
			}

			if ((panelStyle & 1) != 0) {
				drawX -= (DemoScreen.width) >> 1;				
			}
						
			// draw markers
			final int markerSize = GMIDlet.getImageWidth(44);
			GMIDlet.drawRegionById(44, drawX - markerSize, drawY, 2, 1, 0 ,0);
			drawX += selected.getWidth();
			GMIDlet.drawRegionById(44, drawX + markerSize / 2, drawY, 2, 1, 1 ,0);
		}
	}
	

	
	/**
	 * Creates a load screen panel with the given id.
	 */
	public Battle createPanel(int id, Battle parent) {
		
		Battle p = super.createPanel(id, parent);
		if (p != null) {
			return p;
		}
				
		switch (id) {
			
			case 0x08 :
				p = createPanel(0, parent);
				p.cycleIndex |= 1;
				p.addWidget(0x2, 31, null);
				break;

			case 0x15 :
				p = createPanel(0, parent);
				// The continue entry is offered only when a saved state exists.
				if (state3 != null) {
					p.addWidget(new Widget(0, 6), 103);
				}
				p.addWidget(new Widget(0, -1 ,getText(0x4, 9)), 102);
				p.addWidget(new Widget(0, 67), 135);
				p.addWidget(new Widget(0, 20), 104);
				p.closeButton = new Widget(10, 14, super.mainMenuPanel);
				break;

			case 0x16 :
				// replay scenes
				p = createPanel(0, parent);
				int typeID;
				final int last = getLastScene();
				for (int i = 0; i <= last; ++i) {
					typeID = 105 + i;
					p.addWidget(new Widget(0, -1, DemoScreen.texts[9] + " " + (i + 1)), typeID);
				}
				p.closeButton = new Widget(10, 14, parent);
				break;
				
			case 0x17 :
				{
					p = createPanel(0, parent);
					
					p.addItem(0x3, getText(0x4, 0), true);
					
					p.hitBox = new Widget(0, 23);
					p.hitBox.style = 126;
					
					p.closeButton = new Widget(10, 24, parent);
				}
				break;
				
			case 0x19 :					
				p = createPanel(0, parent);
				p.addWidget(new Widget(0, -1, getText(0x3, 10)), 0x81);
				p.addWidget(new Widget(0, -1, getText(0x3, 11)), 0x82);
				p.addWidget(new Widget(0, -1, getText(0x3, 12)), 0x83);
				p.closeButton = new Widget(10, 14, parent);
				break;
				
			case 0x1A :
				p = createPanel(0, parent);
				p.addItem(0x3, getText(0x4, 5), true);
				p.hitBox = new Widget(0, 23);
				p.hitBox.style = 132;
				p.closeButton = new Widget(0, 24);
				p.closeButton.style = 133;
				break;
				
			case 0x1B : 				
				p = createPanel(0, parent);
				p.addItem(0x3, DemoScreen.texts[70], true);
				p.hitBox = new Widget(0, 23);
				p.hitBox.style = 139;
				p.closeButton = new Widget(10, 24, parent);
				break;
						
		}

		if (p != null) {
			p.animIndex = id;
			p.resetMenu();
		}
		
		return p;
	}
	
	/**
	 * Handles the cell which is pressed on the active panel.
	 */
	public void handleAction(Widget cell, Battle panel) {
		super.handleAction(cell, panel);
		
		if (cell == null)	{
			return;
		}

		switch (cell.style) {

			case 12 :
				this.setActivePanel(this.createPanel(0x15, panel));
				return;

			case 13 :
				this.setActivePanel(this.createPanel(0x19, super.activePanel));
				return;

			case 17 :
				this.setActivePanel(this.createPanel(0x1B, super.activePanel));
				return;

			case 101 :
				if (DemoScreen.isDemo) {
					this.runState = 3;
					this.screenState = 2;
					Battle.stopSound();
					if (DemoScreen.currentBattle != null) {
						DemoScreen.currentBattle.dispose();
						DemoScreen.currentBattle = null;
					}
					this.showDemoScreen();
					return;
				}
				break;
			
			case 102 :
				// ask first when there is a saved state
				if (state3 != null) {
					this.setActivePanel(this.createPanel(0x17, panel));
					return;
				}
					
				this.resetState();
				
				storyMode = true;
				Battle.nextMode = 2;
				this.enterNextState();
				return;

			case 103 :
				// continue from the reached scene
				DemoScreen.sceneIndex = DemoScreen.reachedScene;
				storyMode = true;
				Battle.nextMode = this.savedMode;
				this.enterNextState();
				return;

			case 104 :
				this.setActivePanel(this.createPanel(0x16, panel));
				return;

			case 126 :
				this.resetState();
				
				storyMode = true;
				Battle.nextMode = 2;
				this.enterNextState();
				return;
				
			case 129 :
				this.buildMenu(8, super.activePanel);
				return;
				
			case 130 :
				this.buildMenu(9, super.activePanel);
				return;
			
			case 131 :
				this.buildMenu(10, super.activePanel);
				return;

			case 132 :
				Battle.nextMode = 2;
				// Restoring copies state2 into state3 by reference and drops state4.
				state3 = state2;
				state4 = null;
				this.enterNextState();
				return;
			
			case 133 :
				this.setActivePanel(super.mainMenuPanel);
				return;

			case 135 :
				// random scene
				Battle.nextMode = 2;
				// The upper bound is the last unlocked scene, so the random pick stays within
				// scenes the player can already replay.
				DemoScreen.sceneIndex = Battle.randomBelow(getLastScene());
				storyMode = false;
				this.enterNextState();
				return;

			case 139 :
				Battle.nextMode = 2;
				DemoScreen.currentBattle.restore = true;
				state3 = state2;
				state4 = null;
				this.enterNextState();
				return;

			// replay scene
			default:
				// Replay styles 105 to 126 map to scenes 0 to 21; createPanel 0x16 assigns 105 + i
				// for each unlocked scene, so more than 22 scenes would not be handled here.
				if (cell.style >= 105 && cell.style < 105 + 22) {
					storyMode = false;
					DemoScreen.sceneIndex = cell.style - 105;
					Battle.nextMode = 2;
					this.enterNextState();
				}
				break;
		}
	}
	
	/**
	 * Overrides the key action to skip the loading screen.
	 */
	public void dispatchKey(int keyCode) {
		
		// Any key press unmutes sound; the input timer is refreshed only outside a running scene.
		if (Battle.soundMuted) {
			Battle.soundMuted = false;
			if (DemoScreen.currentBattle == null) {
				this.musicResumeTime = System.currentTimeMillis();
			}
		}
		
		// The first key press after loading only leaves the splash; the splash image is released
		// because it is not drawn again.
		if (this.screenState == -1 && this.splashDone) {
			this.mainMenuPanel.resetMenu();
			this.screenState = 2;
			this.setActivePanel(this.createPanel(12, this.mainMenuPanel));
			GMIDlet.images[1] = null;
			return;
		}
		super.dispatchKey(keyCode);
	}
	
	
	/**
	 * Covers the screen with the background color, or draws the splash when panel 3 is active.
	 */
	public void clearBackground() {
		
		// The active panel is assumed non-null here, unlike in onSplashDone.
		if (this.activePanel.animIndex == 0x3) {
			paintSplash();
			
			Battle.fillFrame(this.activePanel.layoutTop - this.activePanel.textWidth / 2, this.activePanel.layoutBottom, this.activePanel.textWidth, this.activePanel.spare);
			return;
		}

		DemoScreen.graphics.setColor(0xAFD6FE);
		DemoScreen.graphics.fillRect(0, 0, DemoScreen.width, DemoScreen.height);
		
		/*
		 * show if this is a demo build
		 */		
		if (DemoScreen.isDemo) {
						
			// reset the graphics translation 
			DemoScreen.graphics.translate(-DemoScreen.graphics.getTranslateX(), -DemoScreen.graphics.getTranslateY());
			
			// show a rectangle and the demo string on the top right of the screen
			final int height = Battle.getFontHeight(0x2);
			
			DemoScreen.graphics.setColor(0);
			DemoScreen.graphics.fillRect(DemoScreen.width - 30, 18, 30, height + 2);
			
			Battle.drawString(0x2, "Demo", DemoScreen.width, 18, Graphics.RIGHT | Graphics.TOP);
		}	
	}
	
	/**
	 * Draws the progress bar while loading.
	 */
	public void drawOverlay() {
		
		final Graphics g = GMIDlet.graphics;
		
		if (this.activePanel.animIndex == 0x8 || progressActive) {
			// reset the graphics translation 
			g.translate(-g.getTranslateX(), -g.getTranslateY() - DemoScreen.height / 2);
			
			LoadScreen.drawProgress();
		}
	}
	

	/**
	 * Called when a scene has ended.
	 */
	public void onGameClosed() {
		
		this.runState = 3;
		this.screenState = 2;
				
		DemoScreen.currentBattle = null;

		if (storyMode) {

			// check whether we still have scenes to be shown
			if (DemoScreen.sceneIndex < sceneCount) {
				
				// Without resume the player is first shown panel 0x1A, whose buttons either
				// restore (132) or return to the main menu (133).
				if (!resumed) {
					this.setActivePanel(createPanel(0x1A, this.activePanel));
					return;
				}
				
				this.enterNextState();
								
			} else {
				// no more scenes to play so let's go to the menu
				completed = true;
				
				// After finishing all scenes the progress is reset but completed stays true, so
				// all scenes remain replayable.
				this.resetState();
				
				// show the main menu
				this.saveSettings();
				this.setActivePanel(this.mainMenuPanel);
			}
		} else {
			if (DemoScreen.isDemo) {
				this.showDemoScreen();
			} else {
				this.setActivePanel(this.mainMenuPanel);
			}
		}
	}
	
	/**
	 * start the loading of the next scene
	 */
	private void enterNextState() {
		
		// Demo builds stop before the fourth scene, index 3, and show the demo screen instead.
		if (DemoScreen.isDemo && DemoScreen.sceneIndex > 2) {
			this.showDemoScreen();
			return;
		}
		
		// reset the loading progress and prepare the loading screen
		resetProgress();
				
		// remember the mode and the reached scene
		if (storyMode) {
			// Only story runs update the continue point; replaying a single scene leaves
			// reachedScene and savedMode unchanged.
			this.savedMode = Battle.nextMode;
			DemoScreen.reachedScene = DemoScreen.sceneIndex;
		}

		/*
		 * create the loading screen
		 */
		if (DemoScreen.currentBattle != null) {
			DemoScreen.currentBattle.aborted = true;
			DemoScreen.currentBattle.dispose();
		}
		DemoScreen.currentBattle = new Battle(this);
		setActivePanel(this.createPanel(0x08, null));		
		
		this.runState = 4;
	}
	
	/**
	 * Returns the last available scene to play.
	 */
	public static int getLastScene() {
		if (completed) {
			// if the user ever played all the scenes then all the scenes are available
			return sceneCount - 1;
		}
		// Before completion at least scenes 0 and 1 are offered, even when no scene was reached.
		return Math.max(1, DemoScreen.reachedScene);
	}

	public static boolean resumed;
	public static boolean completed;
	
	/**
	 * Writes the state of the game to be saved.
	 * @see #readState(DataInputStream)
	 */
	public void writeState(DataOutputStream dataoutputstream) {
		writeState2(dataoutputstream);
	}

	/**
	 * Loads the state of the game from the save data.
	 * @see #writeState(DataOutputStream)
	 */
	public void readState(DataInputStream datainputstream) {
        readState2(datainputstream);						
	}



	/**
	 * Writes the progress values and the saved state arrays.
	 * @see #readState2(DataInputStream)
	 */
	private void writeState2(DataOutputStream paramDataOutputStream) {
		
		try {
                paramDataOutputStream.writeInt(DemoScreen.reachedScene); 
                paramDataOutputStream.writeInt(savedMode); 
                paramDataOutputStream.writeInt(DemoScreen.stateCounter); 
                paramDataOutputStream.writeInt(DemoScreen.stateTimer); 
                paramDataOutputStream.writeBoolean(completed);
                                
                // Length is written as a short, so arrays longer than 32767 bytes are read back as
                // a negative length and skipped.
                if (state1 != null) {
                	paramDataOutputStream.writeShort(state1.length);
                	paramDataOutputStream.write(LoadScreen.state1);
                	paramDataOutputStream.writeInt(LoadScreen.state1Index);
                } else {
                	paramDataOutputStream.writeShort(0);
                }
                
                // When state3 is null, three zero lengths stand for the three arrays, as
                // readState2 always reads three more shorts.
                if (state3 != null) {
                	if (LoadScreen.state2 != null) {
                		paramDataOutputStream.writeShort(LoadScreen.state2.length);
                		paramDataOutputStream.write(LoadScreen.state2);
                	} else {
                		paramDataOutputStream.writeShort(0);
                	}
                	
                	if (LoadScreen.state3 != null) {
                		paramDataOutputStream.writeShort(LoadScreen.state3.length);
                		paramDataOutputStream.write(LoadScreen.state3);
                	} else {
                		paramDataOutputStream.writeShort(0);
                	}
                	
                	if (LoadScreen.state4 != null) {
                		paramDataOutputStream.writeShort(LoadScreen.state4.length);
                		paramDataOutputStream.write(LoadScreen.state4);
                	} else {
                		paramDataOutputStream.writeShort(0);
                	}
                } else {
                	paramDataOutputStream.writeShort(0);
                	paramDataOutputStream.writeShort(0);
                	paramDataOutputStream.writeShort(0);
                }
        } catch (Throwable thrown) {
			throw rethrow(thrown);
		} 
	}

	/**
	 * Loads the state of the game from the save data.
	 * @see #writeState2(DataOutputStream)
	 */
	private void readState2(DataInputStream paramDataInputStream) {
		
		try {
                // Field order must match writeState2 exactly: four ints, a boolean, then the
                // length-prefixed arrays.
                DemoScreen.reachedScene = paramDataInputStream.readInt(); 
                
                savedMode = paramDataInputStream.readInt(); 
                DemoScreen.stateCounter = paramDataInputStream.readInt(); 
                DemoScreen.stateTimer = paramDataInputStream.readInt();
                completed = paramDataInputStream.readBoolean(); 
                 
                short len = 0; 
                // A zero or negative length leaves the array as it was, so a slot written as
                // length 0 keeps any value already in memory rather than clearing it.
                if ((len = paramDataInputStream.readShort()) > 0) {
                	LoadScreen.state1 = new byte[len];
                	paramDataInputStream.readFully(LoadScreen.state1);
                	LoadScreen.state1Index = paramDataInputStream.readInt();
                }
                
                if ((len = paramDataInputStream.readShort()) > 0) {
                	LoadScreen.state2 = new byte[len];
                	paramDataInputStream.readFully(LoadScreen.state2);
                }
                
                if ((len = paramDataInputStream.readShort()) > 0) {
                	LoadScreen.state3 = new byte[len];
                	paramDataInputStream.readFully(LoadScreen.state3);
                }
                                               
                if ((len = paramDataInputStream.readShort()) > 0) {
                	state4 = new byte[len];
                	paramDataInputStream.readFully(state4);
                }
        } catch (Throwable thrown) {
			throw rethrow(thrown);
		} 

	}
		
	//
	// draw and reset the progress bar.
	//

	public static void resetProgress() {
		progress = 0;
		progressActive = true;
	}
	
	/**
	 * Adds the given percentage to the loading progress bar.
	 * @param percent progress to be added
	 */
	public void addProgress(int percent) {

		// Progress is only added while the bar is active or during phase 4; once it reaches 100 it
		// stays there until resetProgress is called.
		if (this.runState  != 4 && !progressActive) { 
			return;
		}
		
		// Steps are clamped to 100, so the ninth 12% step in loadResources ends at 100 instead of
		// 108 and turns the bar off.
		if (progress + percent >= 100) {
			progress = 100;
			progressActive = false;
		} else {
			progress += percent;
		}
		
		this.requestRepaint();
	}
	
	/**
	 * Draws the progress bar at the bottom of the screen.
	 */
	private static void drawProgress() {
		final int BAR_PROGRESS_WIDTH = 40;
		final int BAR_PROGRESS_HEIGHT = 4;
		Unit.drawBar((DemoScreen.width - BAR_PROGRESS_WIDTH) / 2, DemoScreen.height - BAR_PROGRESS_HEIGHT * 2, 
				BAR_PROGRESS_WIDTH, BAR_PROGRESS_HEIGHT, 0xFF, progress, 100);
	}

	/**
	 * Reset the state of the game locally.
	 */
	private static void resetState() {
		// state1 and state1Index are kept, and completed is not cleared.
		DemoScreen.reachedScene = 0;
		DemoScreen.stateCounter = 0;
		DemoScreen.sceneIndex = 0;
		DemoScreen.stateTimer = 0;

		LoadScreen.state2 = null;
		LoadScreen.state3 = null;
		state4 = null;

		resumed = false;		
	}

	/**
	 * Rethrows the given throwable without declaring it.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked exception escape without a throws clause; the method
		// never returns normally, and the return type only lets callers write "throw
		// rethrow(...)".
		throw (T) thrown;
	}

}
