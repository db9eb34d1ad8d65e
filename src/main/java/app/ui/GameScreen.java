/*
 * Holds the game's level progress and builds its menus and result screens on top of MainCanvas,
 * using the shared Form and GMIDlet helpers. onInit runs once: it restores the saved record, reads
 * the "/a/l" list file (images, layout metrics, level tables, form indices) and the "/a/spr" form
 * file, then waits for the splash state before restarting. Progress lives in static fields that
 * are persisted by readExtra/saveExtra, updated by recordResult and unlockLevel, and summarised by
 * countSolved. createScreen builds numbered screens whose elements carry command codes in their
 * size field. handleCommand maps those codes back to levels or to further screens.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends MainCanvas {
	
	/**
	 * Number of regular levels open to the player; levels 0..unlocked-1 are playable. It starts at
	 * 1, and unlockLevel never raises it above 8 (2 in demo mode).
	 */
	public static int unlocked = 1;
	/**
	 * Total number of level slots and the length of levelMin/levelMax. It stays 0 until a saved
	 * record or the list file supplies it.
	 */
	public static int lastLevel;
	public static int currentLevel;
	public static byte[] levelTypes;
	public static byte[] levelIds;
	/**
	 * Form slot index for the level sprite, or -1 when the list file names none; initForms skips
	 * the sprite while it is negative.
	 */
	public static int spriteIndex = -1;
	public static int optionIndex = -1;
	public static Form levelSprite;
	public static int menuFormIndex;
	public static Form menuForm;
	public static int menuItemsIndex;
	/**
	 * Two forms built from the same template slot; update and drawItem move entry 0 next to a
	 * result row as a marker.
	 */
	public static Form[] menuItems;
	/**
	 * Best recorded time per level; 0 means the level has never been finished, which recordResult
	 * treats as a first result.
	 */
	public static int[] levelMin;
	/**
	 * Per-level target: -1 for collectible kinds (1, 3, 8), 0 for unplayed, otherwise the best
	 * limit value seen.
	 */
	public static int[] levelMax;
	/**
	 * Four bytes per level at index level*4: coins, coinsMax, stars, starsMax for collectible
	 * kinds, or only byte 0 (3 minus rank) for other kinds.
	 */
	public static byte[] levelFlags;
	/**
	 * True only right after unlockLevel opened a new level; setNextLabel reads it to choose the
	 * result screen's soft keys.
	 */
	public static boolean levelUnlocked;
	/**
	 * Either 0 or the highest bonus id reached (27 to 31), as stored by unlockLevel.
	 */
	public static int bonusLevel;
	/**
	 * Wrapped rank text, built by createScreen(68) and drawn by update for screen 68, so that
	 * screen must be created before it is updated.
	 */
	public String[] labels = null;
	
	public GameScreen(GMIDlet app) {
		super(app);
	}

	/**
	 * Builds the level sprite and the menu forms from templates loaded by onInit, freeing each
	 * template slot after use, then lets Form release its loading buffers.
	 */
	public void initForms() {
		super.initForms();
		if (spriteIndex >= 0) {
			levelSprite = new Form(Form.forms[spriteIndex]);
			levelSprite.prepare();
			levelSprite.setActive(true);
			levelSprite.setSelected(0);
			Form.freeSlot(spriteIndex);
		}
		// menuForm is built only once; release never clears it, so it survives across calls.
		if (menuForm == null) {
			menuForm = new Form(Form.forms[menuFormIndex]);
			menuForm.prepare();
			menuForm.setActive(true);
			menuForm.setSelected(0);
			menuForm.layout();
			Form.freeSlot(menuFormIndex);
		}
		// Entry 0 reuses the template form itself, and entry 1 is a copy that differs only in
		// having item 1 selected.
		if (menuItems == null) {
			menuItems = new Form[2];
			menuItems[0] = Form.forms[menuItemsIndex];
			menuItems[0].prepare();
			menuItems[0].setActive(true);
			menuItems[0].setSelected(0);
			menuItems[0].layout();
			menuItems[1] = new Form(Form.forms[menuItemsIndex]);
			menuItems[1].prepare();
			menuItems[1].setActive(true);
			menuItems[1].setSelected(1);
			menuItems[1].layout();
			Form.freeSlot(menuItemsIndex);
		}
		Form.release();
	}

	
	/**
	 * Loads a localized image by adding the current language suffix to name and reading it from
	 * under "/a". For example "/title__" becomes "/a/title__" plus the suffix. It returns null if
	 * reading fails.
	 */
	public Image loadImage(String name) {
		Image img= null;
		String file = name + languageNames[languageIndex];
		DataInputStream input= new DataInputStream(getClass().getResourceAsStream(new StringBuffer(file.startsWith("/") ? "/a" : "/a/").append(file).toString()));
		
		try {
			img = GMIDlet.readImage(input);
		}catch (IOException ee) {}
		finally {
			try {
				input.close();
			} catch (Exception ex) {}
		}
		
		return img;
		
	}	

	/**
	 * Drops the sprite and menuItems and clears their slots so the next initForms rebuilds them;
	 * menuForm is kept.
	 */
	public static void release() {
		if (spriteIndex>=0) {
			levelSprite = null;
			Form.clearSlot(spriteIndex);
		}
		if (menuItemsIndex>=0) {
			menuItems = null;
			Form.clearSlot(menuItemsIndex);
		}
		Form.release();
	}

	/**
	 * Startup sequence; every step depends on the previous one having filled in the shared static
	 * tables. Any exception ends the sequence silently.
	 */
	public void onInit() {
		long startTime = System.currentTimeMillis();
		state= -3;
		loadDemoImage();
		repaintNow();
		// The saved record is read first so that a stored lastLevel takes precedence over the one
		// in the list file.
		loadRecord();
		boolean languages= loadLanguages();
		try {
            final Image logo = loadImage("/title__");
            final String listFile = "/l";
            final DataInputStream input= new DataInputStream(getClass().getResourceAsStream(new StringBuffer(listFile.startsWith("/") ? "/a" : "/a/").append(listFile).toString()));
            // The list file starts with an image count and one ignored byte; the images follow in
            // order.
            final byte count= input.readByte();
            input.readByte();
            GMIDlet.allocateImages(count);
            int i=0;
            // Image 0 is read to advance the stream, then replaced with the localized logo loaded
            // above.
            GMIDlet.readImageAt(input, i++);
            GMIDlet.images[0] = logo;
			GMIDlet.readImageAt(input,i++);
            while(i < count) {
            	GMIDlet.readImageAt(input,i++);
            	}
        	// Slot 3 holds the demo badge, which drawTitle and paintBackground draw only in demo
        	// mode.
        	if (!demo) GMIDlet.images[3] = null;
			GMIDlet.frameIds = new int[2];
			GMIDlet.frameIds[0]= 0;
			GMIDlet.frameIds[1]= GMIDlet.frameIds[0];
            // When no record was loaded, the level count comes from here and the progress arrays
            // are allocated; otherwise the byte is only skipped to keep the stream aligned.
            if (lastLevel==0){
            	lastLevel= input.readByte();
            	levelMin= new int[lastLevel];
            	levelMax= new int[lastLevel];
            	levelFlags = new byte[4*lastLevel];
            }	
            else input.readByte();
			Form.readMeta(input);
			input.readShort();
			Form.lineGap= (short)input.readByte();
			Form.fontSize = (short)input.readByte();
			input.readShort();
			// Scales the stored byte by 32, so a byte of 3 gives a rowHeight of 96.
			Form.rowHeight = ((input.readByte() & 0xFF) << 1) << 4;
            Form.borderSize = input.readByte();
            Form.shadowSize = input.readByte();
			levelTypes=new byte[input.readShort()];
			input.readFully(levelTypes);
			levelIds= new byte[input.readShort()];
			input.readFully(levelIds);
			menuFormIndex = input.readByte();
			menuItemsIndex = input.readByte();
            // Tagged records: tag 0 sets spriteIndex and tag 1 sets optionIndex, each from the
            // next byte. Any other tag consumes only its own byte.
            for (int n = input.readShort(); --n >= 0; ) {
                switch (input.readByte()) {
                    case 0: spriteIndex = input.readByte(); break;
                    case 1: optionIndex = input.readByte(); break;
                }
            }
            // skip the remaining records of the list file
            final short recordCount = input.readShort();
            // Each remaining record is four bytes (byte, byte, short) and is read only to move
            // past it.
            for(int i2 = 0; i2 < recordCount; ++i2) {
                input.readByte();
                input.readByte();
                input.readShort();
            }
            input.close();
            final String spriteFile = "/spr";
            final InputStream formInput= getClass().getResourceAsStream(new StringBuffer(spriteFile.startsWith("/") ? "/a" : "/a/").append(spriteFile).toString());
            try {
                final DataInputStream forms= new DataInputStream(formInput);
                // The form count is read as an unsigned byte, so the values 128 to 255 are not
                // negative.
                Form.allocateForms(forms.readByte() & 0xFF);
                Form.readLayouts(forms);
                final short itemCount= forms.readShort();
                Form.allocateItems(itemCount);
                for (int k = 0; k < itemCount; k++) {
                    Form form = new Form((byte)0);
                    form.id= k;
                    form.readFrom(forms);
                    Form.forms[k]=form;
                    // Called after every form so that the demo timeout is still checked while a
                    // long form file loads.
                    this.checkDemoTimeout(startTime);
                }
            } catch (Exception ex) {
            } finally {
                try {
                    formInput.close();
                } catch (Exception ex2) {
                }
            }
            startGame();
            initForms();
            createScreen(4, null);
            // Polls every 20 ms until the splash screen reaches state 2, checking the demo timeout
            // on each pass.
            while (state != 2) {
                checkDemoTimeout(startTime);
                try {
                    Thread.sleep(20L);
                } catch (Exception ex3) {
                }
            }
            phase= 0;
            restart(languages);
            // The splash logo in slot 1 is dropped once startup ends; drawTitle draws nothing
            // while it is null.
            GMIDlet.images[1] = null;
        } catch (Exception ex4) {}
		}

	/**
	 * Reads the record in exactly the order saveExtra writes it: unlocked, lastLevel, counter,
	 * min/max int pairs per level, flag bytes, bonusLevel. Errors are swallowed, so fields read
	 * before a failure keep their new values.
	 */
	public void readExtra(DataInputStream input) {
	try {
		unlocked= input.readByte();
		lastLevel= input.readByte();
		levelMin= new int[lastLevel];
		levelMax= new int[lastLevel];
		levelFlags= new byte[lastLevel*4];
		counter= input.readInt();
		for (int i= 0; i < levelMin.length; i++){
	    levelMin[i]= input.readInt();
		levelMax[i]= input.readInt();}
        input.readFully(levelFlags);
        bonusLevel= input.readByte();	
	}catch (Exception e) {}
	}
	
	/**
	 * Writes unlocked and lastLevel as single bytes, so they round-trip only while they fit in a
	 * signed byte.
	 */
	public void saveExtra(DataOutputStream output) {
	try {
		output.writeByte((byte)unlocked);
		output.writeByte((byte)lastLevel);
		output.writeInt(counter);
		for (int i= 0; i< levelMin.length; i++){
		output.writeInt(levelMin[i]);
		output.writeInt(levelMax[i]);
		}
		output.write(levelFlags);
		output.writeByte(bonusLevel);
	}catch (Exception e) {}
	}
	
	/**
	 * Decodes a three-character code: the first two digits give a level number, and a third digit
	 * of 0 starts it. For example, "070" starts level 7 when lastLevel exceeds 7. A '*' as the
	 * third character gives texty 250, which falls through to the special codes.
	 */
	public void handleText(String text) {
		short texty= (short)((text.charAt(2)-48)&0xFF);
		short textx= (short)(10*((text.charAt(0)-48)&0xFF)+((text.charAt(1)-48)&0xFF));
			if (texty==0)
			{
				if (textx<lastLevel)
				{
				selectedLevel= textx;
				Form.drawLine= false;
				startLevel();
				}
			}
			else
			{
				if (text.equals("12*"))
				{
				unlockLevel(unlocked);
				}
				else if (text.equals("11*"))
				{
				// Opens all eight regular slots, then steps back past trailing slots whose level
				// type is negative.
				unlocked= 8;
				while (levelTypes[unlocked-1]<0)
				unlocked--;
				}
			}
	}
	
	/**
	 * Skips the inherited refresh while mode is 2.
	 */
	public void refresh() {
		if (mode != 2)
		super.refresh();
	}

	/**
	 * Draws the splash only while the logo in image slot 1 exists. The anchors are the MIDP
	 * constants: 3 centres the image on both axes, 20 is top-left, 17 is top-centre and 24 is
	 * top-right.
	 */
	public void drawTitle() {
		final Image logo = GMIDlet.images[1];
        if(logo != null) {
            final int width = canvasWidth;
            final int height = canvasHeight;
            graphics.setColor(1179725);
            graphics.fillRect(0, 0, width, height);
            final int centerX = width >> 1;
            graphics.drawImage(logo, centerX, height >> 1, 3);
            Image image = GMIDlet.images[11];
            if(image != null) {
                graphics.drawImage(image, 10, 5, 20);
            }
            image = GMIDlet.images[0];
            if(image != null) {
                graphics.drawImage(image, centerX, 108, 17);
            }
            if(demo) {
                GMIDlet.drawImageAt(3, canvasWidth, 0, 24);
            }
        }
    }
	
	/**
	 * After the normal drawing, an element whose size is 500 (the progress row of screen 9) gets
	 * menuItems[0] below it and a bar chart fed with countSolved().
	 */
	public void drawItem(Graphics g, int height, Form parent, Element e, boolean hasFocus) {
		super.drawItem(g, height, parent, e, hasFocus);
		 if (e.size==500)
         {
            	menuItems[0].moveTo(5, e.y+27); 
            	menuItems[0].layout();
                Form.drawBars(13, countSolved(), 16, 14, 13, 94, 6404091, 4555680, 13548964, 13259264, 15625984, 11590653, 4018539, 0);
         }
		// A red underline marks the focused element except on screen 7. On screen 9 it also marks
		// the last item while a hint exists; it is drawn only when texts is loaded.
		if((hasFocus && current.screenId != 7) || (Form.hint != null && current.screenId == 9 && e == current.items.elementAt(current.items.size() - 1))) {
                g.setColor(16711680);
                int width = 0;
                final int n = e.y + e.getHeight2();
                if(texts != null) {
                    g.drawLine(width, n, width + e.getWidth(), n);
                }
            }
	}
	
	/**
	 * Per-frame layout hook. Screen 5 pins menuForm 35 pixels below the visible top by cancelling
	 * the current vertical translation.
	 */
	public void update() {
	        final Graphics graphics = GMIDlet.graphics;
	        switch (current.screenId) {
	            case 5: {
	                if (menuForm != null) {
	                    menuForm.moveTo(0, -graphics.getTranslateY() + 35);
	                    menuForm.layout();
	                    break;
	                }
	                break;
	            }
	            case 68: {
	                int rowHeight = Form.fontHeight(0);
	                int rowHeight2 = Form.fontHeight(0);
	                rowHeight--;
	                rowHeight2--;
	                int n;
	                // Kinds 1, 3 and 8 are the collectible kinds with no time target; for them, n
	                // = 0 stops the marker from being placed beside the time.
	                if (Form.kind == 1 || Form.kind == 3 || Form.kind == 8){
	                    n = 0;
	                }
	                else {
	                    n = 1;
	                }
	                Form.drawText(0, menuStrings[6], 0, 0, 20);
	                int y = rowHeight + 0;
	                for (int row = 0; row < labels.length; ++row) {
	                    Form.drawText(0, labels[row], 0, y, 20);
	                    y += rowHeight2;
	                }
	                y += rowHeight >> 1;
	                // Converts timeValue to seconds by multiplying by 70 and dividing by 1024. For
	                // example, 1000 gives 68 seconds, shown as "1:08".
	                final int seconds = Form.timeValue * 70 >> 10;
	                final int n4 = seconds % 60;
	                final int n3 = seconds / 60;
	                Form.drawText(0, menuStrings[32], 0, y, 20);
	                String string;
	                if (n4 < 10) {
	                    string = ":0";
	                }
	                else {
	                    string = ":";
	                }
	                Form.drawText(0, new StringBuffer().append("").append(n3).append(string).append(n4).toString(), 100, y, 24);
	                // Each row whose target was met moves menuItems[0] beside it, so the last
	                // qualifying row (coins, then stars, then time) decides where the marker ends
	                // up.
	                if (n != 0 && Form.timeValue <= Form.maxValue && menuItems != null) {
	                    menuItems[0].moveTo(110, y + 15);
	                }
	                y += rowHeight2;
	                if (Form.starsMax > 0) {
	                    Form.drawText(0, menuStrings[34], 0, y, 20);
	                    Form.drawText(0, new StringBuffer().append(Form.stars).append("/").append(Form.starsMax).toString(), 100, y, 24);
	                    if (menuItems != null && Form.stars == Form.starsMax){
	                    	menuItems[0].moveTo(110, y + 15);
	                    }
	                    y += rowHeight2;
	                }
	                if (Form.coinsMax > 0) {
	                    Form.drawText(0, menuStrings[35], 0, y, 20);
	                    Form.drawText(0, new StringBuffer().append(Form.coins).append("/").append(Form.coinsMax).toString(), 100, y, 24);
	                    if (menuItems != null && Form.coins == Form.coinsMax){
	                    	menuItems[0].moveTo(110, y + 15);
	                    }
	                }
	                if (menuItems != null) {
	                    for (int row = 0; row < menuItems.length; ++row) {
	                        menuItems[row].layout();
	                    }
	                    break;
	                    }
	                break;
	                }
	            }
	        }
	
	/**
	 * Paints a white page with a header band, logo and optional demo badge. Screen 10 gets only
	 * the white fill. Screen 5, unless its flags include 0x100, gets a 70-pixel band.
	 */
	public void paintBackground() {
        final Graphics graphics = GMIDlet.graphics;
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, canvasWidth, canvasHeight);
        if(current.screenId != 10) {
            graphics.setColor(1179725);
            graphics.fillRect(0, 0, canvasWidth, 34);
            GMIDlet.drawImageAt(11, 14, 2, 20);
            if(demo) {
                GMIDlet.drawImageAt(3, canvasWidth, 0, 24);
            }
            if((current.flags & 0x100) == 0 && current.screenId != 67) {
                int n = 0;
                if(current.screenId == 5) {
                    n = 1;
                }
                if(n != 0) {
                    graphics.setColor(1179725);
                    graphics.fillRect(0, 0, canvasWidth, 70);
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 70, canvasWidth, canvasHeight - 70);
                    if(demo) {
                        GMIDlet.drawImageAt(3, canvasWidth, 0, 24);
                    }
                }
            }
        }
    }
	
	/**
	 * The inherited builder is asked first, and its result wins. Otherwise the id picks one of the
	 * game screens below; each sets command codes in element sizes that handleCommand decodes.
	 */
	public Form createScreen(int id, final Form form) {
		Form formScreen = super.createScreen(id, form);
		if (formScreen != null) return formScreen;
		switch(id) {
		case 5:
			formScreen= new Form(getWidth()-4,getHeight(), -1, -1, id);
			formScreen.flags|= 0x1;
			formScreen.anchor=17;
			formScreen.x= (titleBar.width>>1)+2;
			formScreen.cursorY= 80;
			formScreen.addCommand(1, 31, null);
			// A negative level type means the level has no name, so the intro screen shows no
			// title line.
			final byte levelType=levelTypes[selectedLevel];
			if (levelType >=0){
				Element item= new Element(1,-1, menuStrings[levelType+11]);
				item.fontIndex = 0;
				formScreen.addElement(item);
			}
			formScreen.show();
			break;
		case 68:
			formScreen = new Form(MainCanvas.canvasWidth - 4, MainCanvas.canvasHeight, 0, -1, id);
			formScreen.softKeyLeft = new Element(0, 6);
			// fillFlag is set by unlockLevel when demo mode caps progress; it is consumed here
			// once so that the code-57 key appears a single time.
			if (demo && fillFlag) {
				fillFlag = false;
				formScreen.softKeyLeft.size = 57;
			}
			else if (unlocked == 8){
				formScreen.softKeyLeft.size = 6;
				formScreen.softKeyRight = null;
			}
			else {
				setNextLabel(formScreen);
			}
			formScreen.listener = this;
			formScreen.show();
			final int countSolved = countSolved();
			final int calcRows = calcRows(countSolved);
			// Chooses the rank text through calcRows, so more solved goals select later entries in
			// menuStrings.
			labels = Form.wrapText(menuStrings[calcRows + 0], getWidth() - 8, 0);

			break;
		case 9:
			formScreen = new Form(getWidth() - 4, getHeight(), 0, -1, id);
			formScreen.flags |= 0x109;
			formScreen.bottom= getHeight()-28;
			formScreen.addItem(1, (Object) (texts[32]+":"));
			formScreen.addItem(1, (Object) Integer.toString(counter)).fontIndex=0;
			final int countSolved2 = countSolved();
			final Element container = formScreen.addItem(1, (Object) (menuStrings[5] + ":"));
			// Size 500 tags this row for drawItem, which draws the progress bars beneath it.
			container.size = 500;
			container.y = 0;
			final int calcRows2 = calcRows(countSolved2);
			formScreen.addItem(1, (Object) (menuStrings[6]+":")).y = 9;
			final String[] array= Form.wrapText(menuStrings[calcRows2+0], getWidth()- 4, 0);
			final int firstRow= formScreen.items.size();
			formScreen.addItem(2,array);
			for (int row = 0; row < array.length; row++){
				((Element) formScreen.items.elementAt(row+firstRow)).fontIndex=0;
			}
			if (Form.hint != null)
			{
				// Extra entry and a hint soft key (code 59, image 16) shown only when Form.hint is
				// set.
				final Element container2 = new Element(1, 60);
				container2.y <<= 2;
                container2.fontIndex = 0;
				formScreen.addElement(container2);
				final Element hintKey = new Element(4, null, GMIDlet.images[16]);
				hintKey.extraIndex = 60;
				hintKey.size = 59;
				formScreen.softKeyLeft = hintKey;
			}
			formScreen.softKeyRight = new Element(3, 14, titleBar);
			formScreen.listener= this;
			formScreen.show();
			break;
		case 67:
			formScreen = new Form(getWidth() - 4, getHeight(), 0, -1, id);
			formScreen.flags |= 1;
			formScreen.listener= this;
			formScreen.softKeyRight = new Element(3, 14, titleBar);
			// The top entry depends on progress: 57 in demo mode once two levels are open, 151
			// (continue) while fewer than eight are open, otherwise 501 (the reset confirmation).
			if (demo && unlocked >= 2){		
				formScreen.addElement(new Element(0, 6), 57);
			}
				else if (unlocked<8)
				formScreen.addElement(new Element(0,6), 151);
				else
				formScreen.addElement(new Element(0,61), 501);
			// One entry per group up to the group of the newest open level, coded 152 and up;
			// handleCommand maps those codes to screens 69 to 72.
			final int groupCount= levelIds[unlocked -1]+1;
			for (int levelId = 0; levelId < groupCount; levelId++) {
            formScreen.addElement(new Element(0, -1, menuStrings[levelId + 7]), levelId + 152);
        	}
			formScreen.show();
			break;
		case 66:
			formScreen = new Form(canvasWidth - 4, canvasHeight, 0, -1, id);
			formScreen.flags |= 0x20000;
			formScreen.anchor= 17;
			formScreen.x= (titleBar.width>>1)+2;
			formScreen.addItem(1, (Object) "EVAS").extraIndex = 38;
			formScreen.softKeyLeft = null;
			formScreen.softKeyRight = null;
			formScreen.show();
			break;
		case 74:
			formScreen = new Form(canvasWidth - 4, canvasHeight, 0, -1, id);
			formScreen.anchor = 17;
			formScreen.x= canvasWidth >>1;
			final Element container4=new Element(1,-1, menuStrings[7+levelIds[unlocked-1]]);
			container4.y= canvasHeight >>2;
			container4.fontIndex = 0;
			formScreen.addElement(container4);
			formScreen.softKeyLeft = new Element(0, 6);
			formScreen.softKeyLeft.size = 151;
			formScreen.listener = this;
			formScreen.show();
			break;
		case 75:
			formScreen = new Form(getWidth()- 4, getHeight(),0,-1, id);
			formScreen.flags |= 1;
			// Entries run from bonus 0 to bonusLevel-26. For example, bonusLevel 28 yields three
			// entries coded 161 to 163, which start levels 26 to 28.
			final int lastBonus=bonusLevel-26;
			for (int bonusId = 0; bonusId<=lastBonus; bonusId++){
				formScreen.addElement(new Element(0,-1, menuStrings[30]+" "+bonusId), bonusId+161);
			}
			formScreen.listener= this;
			formScreen.softKeyRight = new Element(3, 14, titleBar);
			formScreen.show();
			break;
		case 69:
		case 70:
		case 71:
		case 72:
			final int group= id - 69;
			formScreen = new Form(getWidth()- 4, getHeight(), 0, -1, id);
			formScreen.flags |= 1;
			formScreen.listener= this;
			(formScreen.softKeyRight = new Element(0, 14)).size= 12;
			for (int level= 0; level<unlocked; level++){
			// id is reused here to hold the level type. The form has already been built with the
			// screen id, and open levels with a negative type are left out.
			if (levelIds[level]==group && (id = levelTypes[level])>=0)
			formScreen.addElement(new Element(0,-1, menuStrings[id +11]), level+100);
			}
			formScreen.show();
			break;
		case 73:
			formScreen = new Form(getWidth()-4, getHeight(), 0, -1, id);
			formScreen.flags |= 1;
			formScreen.listener= this;
			// Both screen 73 and screen 78 return to the caller's form through their right soft
			// key.
			formScreen.softKeyRight = new Element(3, 14, form);
			for (int k = 0; k < 4; k++){
				formScreen.addElement(new Element(0,-1, menuStrings[k+25]), k+157);
			}
			formScreen.show();
			break;
		case 78:
			formScreen = new Form(getWidth() - 4, getHeight(), 0, -1, id);
			formScreen.anchor = 17;
			formScreen.x= formScreen.width/2;
			formScreen.addItem(2, (Object) texts[62]);
			final Element container5 = new Element(0, 23, titleBar);
			// Code 502 on the left key resets all progress in handleCommand.
			container5.size = 502;
			formScreen.softKeyLeft = container5;
			formScreen.softKeyRight = new Element(3, 24, form);
			formScreen.listener= this;
			formScreen.show();
			break;
		case 76:
			formScreen = new Form(getWidth() - 4, getHeight(),0,-1, id);
			formScreen.flags |= 1;
			formScreen.addItem(1, (Object) menuStrings[31]);
			formScreen.listener= this;
			formScreen.softKeyLeft = new Element(0, 6);
			setNextLabel(formScreen);
			formScreen.show();
			break;
		}
		
		return formScreen;
	}

	/**
	 * Sets the result screen's soft keys. After a fresh unlock, unlocked is at least 2, so index
	 * unlocked-2 is valid. The key is 156 (group title) when the newest level starts a new group,
	 * otherwise 151 (play it), with 150 (group menu) on the right.
	 */
	private static void setNextLabel(Form form) {
		if (levelUnlocked) {
        final boolean c = levelIds[unlocked - 2] != levelIds[unlocked - 1];
        final Element softKeyLeft = form.softKeyLeft;
        if(c) {
            softKeyLeft.size = 156;
        }
        else {
            softKeyLeft.size = 151;
        }
        (form.softKeyRight = new Element(0, 14)).size = 150;
    }
    else if(currentLevel == 20) {
        form.softKeyLeft.size = 3;
    }
    else {
        form.softKeyLeft.size = 150;
    }
}

	/**
	 * Decodes the command code carried in element.size. The ranges are checked first: 157-160 open
	 * screens 14-17, 100-131 start that regular level, and 161-165 start bonus levels 26-30. The
	 * switch handles the remaining single codes.
	 */
	public void handleCommand(Element element, final Form form) {
		super.handleCommand(element, form);
		if(element == null) {
            return;
        }
		if (element.size >= 157 && element.size < 161) {
            final int number = element.size - 157 + 14;
            setCurrent(this.createScreen(number, form));
            return;
        }
		else if (element.size >= 100 && element.size < 132) {
            selectedLevel = element.size - 100;
            Form.drawLine = false;
            startLevel();
            return;
            }
		else if (element.size >= 161 && element.size < 166) {
            selectedLevel = 26 + (element.size - 161);
            Form.drawLine = false;
            startLevel();
            return;
        }
		    int number = 0;
		    switch (element.size) {
		            case 17: {
		                Form.drawLine = true;
		                startLevel();
		                return;
		            }
		            case 150: {
		                setCurrent(createScreen(67, null));
		                return;
		            }
		            case 156: {
		                number = 74;
		                break;
		            }
		            case 151: {
		                selectedLevel = unlocked - 1;
		                Form.drawLine = false;
		                startLevel();
		                return;
		            }
		            // Clears every level result and the counter and saves, then falls through into
		            // case 12. With unlocked now 1, that case opens screen 74.
		            case 502: {
		            	unlocked = 1;
		            	for (int i = 0; i < lastLevel; ++i){
		            		levelMin[i] = 0;
		            		levelMax[i] = 0;
		            	}
		            	for (int i = 0; i < 4 * lastLevel; ++i){
		            		levelFlags[i] = 0;
		            	}
		            	counter = 0;
		            	saveState();
		            }
		            case 12: {
		            	number = ((unlocked == 1) ? 74 : 67);
		            	break;
		            	}
		            case 13: {
		                number = 73;
		                break;
		            }
		            case 501: {
		                number = 78;
		                break;
		            	}
		            case 10: {
		                // Reloads the localized title image, for example after the language
		                // changes.
		                GMIDlet.images[0] = this.loadImage("/title__");
		                return;
		            	}
		            case 200: {
		                // The bonus list is shown only after a bonus level has been reached;
		                // otherwise an information form is shown instead.
		                if (bonusLevel > 0) {
		                    number = 75;
		                    break;
		                }
		                setCurrent(createInfoForm(32, form));
		                return;
					}
		            case 201: {
		                number = 76;
		            	break;
		            }
		            case 152: {
		        		setCurrent(createScreen(69, null));
		            	return;
		            }
		            case 153:{
		                setCurrent(createScreen(70, null));
		            	return;
		            }
		            case 154:{
		            	setCurrent(createScreen(71, null));
		            	return;
		            }
		            case 155: {
		            	setCurrent(createScreen(72, null));
		            	return;
		            }
		            default: {
		                return;
		            }
		        }
		        setCurrent(createScreen(number, form));
		    }
	
    /**
     * Any earlier pending form is disposed before a new one is created for selectedLevel. The
     * intro screen 5 is then shown, and gameState is set to 4.
     */
    private void startLevel() {
        if(pendingForm != null) {
        	pendingForm.dispose();
        }
        currentLevel = selectedLevel;
        pendingForm = new Form(this);
        setCurrent(createScreen(5, null));
        gameState = 4;
        
    }
	
    /**
     * Ids above 26 are bonus levels: only ids up to 31 that are higher than the current bonusLevel
     * are stored. Other ids open levels up to id. Returns true only when unlocked grew. For
     * example, with unlocked 3, unlockLevel(3) sets it to 4.
     */
    public static boolean unlockLevel(int id) {
        if(id > 26) {
            if(id <= 31 && id > bonusLevel) {
                bonusLevel = id;
                
            }
        }
        else {
        	if (id >= unlocked){
        		unlocked = id + 1;
        		levelUnlocked= true;
        		// Demo mode caps progress at two levels and sets fillFlag for the result screen.
        		// Full mode caps it at eight. In both cases no unlock is reported.
        		if (demo && unlocked>2){
					unlocked= 2;
					fillFlag= true;
					levelUnlocked= false;
				}
				else if (unlocked>8){
					unlocked= 8;
					levelUnlocked= false;
				}
				else if (levelTypes[unlocked-1]<0)
				{
					unlockLevel(unlocked);
					levelUnlocked= true;
				}
        		return true;
        	}
        	else levelUnlocked= false;
        }  
        return false;
    }
    
	/**
	 * Stores the finished level's result. A first result is copied in as is. Later results keep
	 * the best values: the lowest time, the most coins and stars, and the lowest limit and rank
	 * byte. counter then grows by Form.step, and Form is reset.
	 */
	public static void recordResult() {
		if (levelMin[currentLevel]==0) {
			levelMin[currentLevel] = Form.timeValue;
			if (Form.kind == 1 || Form.kind == 3 || Form.kind == 8) {
				levelMax[currentLevel] = -1;
				int x = currentLevel << 2;
				levelFlags[x++]= (byte)Form.coins;
				levelFlags[x++]= (byte)Form.coinsMax;
				levelFlags[x++]= (byte)Form.stars;
				levelFlags[x]= (byte)Form.starsMax;
			}
			else {
				levelMax[currentLevel] = Form.maxValue;
				levelFlags[currentLevel << 2] = (byte)(3 - Form.rank);
			}
		}
		else {
			if (Form.kind == 1 || Form.kind == 3 || Form.kind == 8) {
				levelMin[currentLevel] = Math.min(Form.timeValue,levelMin[currentLevel]);
				levelMax[currentLevel] = -1;
				int x = currentLevel << 2;
				// The left index is evaluated before the right side, so x-1 is the same slot being
				// written. Each count is therefore compared with its own stored best.
				levelFlags[x++]= (byte)Math.max(Form.coins,levelFlags[x-1]);
				levelFlags[x++]= (byte)Form.coinsMax;
				levelFlags[x++]= (byte)Math.max(Form.stars,levelFlags[x-1]);
				levelFlags[x]= (byte)Form.starsMax;
			}
			else {
				// The stored limit becomes the lowest of the old limit, the old time and the new
				// maxValue. That value is written back to Form.maxValue.
				int val = Math.min(levelMax[currentLevel], levelMin[currentLevel]);
				levelMax[currentLevel] = Math.min(Form.maxValue, val);
				Form.maxValue = levelMax[currentLevel];
				levelMin[currentLevel] = Math.min(Form.timeValue,levelMin[currentLevel]);
				levelFlags[currentLevel << 2] = (byte)Math.min(3 - Form.rank, levelFlags[currentLevel << 2]);
			}
		}
				counter+= Form.step;
				Form.reset(0);
	}
	
	/**
	 * Returns entry index of group group in textTable.
	 */
	public static String lookupText(int group, int index) {
		return textTable[group][index];
	}

	/**
	 * Maps a solved-goal count to a text index as (cur-1)*5/13. For example, 14 gives 5 and 1
	 * gives 0. A count of 0 also gives 0.
	 */
	private static int calcRows(int cur) {
		if (cur > 0)
		{
			cur--;
			final int nRows = (cur * 5) / 13;
			return nRows;
		}
		return 0;
	}
	/**
	 * Counts goals met, at most two per level. A collectible level counts coins and stars that
	 * were each fully collected with a non-zero maximum. A timed level counts a time within its
	 * limit and a rank byte of 0. Unplayed levels (levelMax 0) add nothing.
	 */
	private static int countSolved() {
        int solved = 0;
        for (int i = 0; i < levelMin.length; i++) {
        	int x = levelMax[i];
            if (x == -1) {
            	int i2 = i << 2;
        	    // Compares the collected count with the maximum in the next byte, and i2-1 then
        	    // refers to that maximum, so a zero maximum never counts.
        	    if (levelFlags[i2++] == levelFlags[i2++] && levelFlags[i2-1] > 0) {
        	    	solved++;
        	    }
        	    if (levelFlags[i2++] == levelFlags[i2++] && levelFlags[i2-1] > 0) {
        	    	solved++;
        	    }
        	}
            else if (x != 0) {
        		if (levelMin[i] <= levelMax[i]) {
        			solved++;
        		}
        		if (levelFlags[i << 2] == 0) {
        			solved++;
        		}
        	}
        }
        return solved;
	}
}
