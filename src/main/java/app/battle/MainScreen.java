/*
 * Drives the game's front end: it loads startup resources behind a splash and progress bar, builds
 * and navigates the menus, starts and ends battles, and persists progress. onReady reads the
 * packed resource "/b/l" (template indices, tagged header, units, images, level count, sound) and
 * then the actor templates, before handing off to navigate. createScreen builds menus keyed by a
 * state number that it stores in originX, and the draw hooks test originX to decide what to paint.
 * onMenuAction switches on each item's spacing code to open further menus or to call
 * refreshLanguage, which starts a BattleScreen; onExit decides what follows a battle. The static
 * byte blobs and level counters are shared with BattleScreen and written and read by writeState2
 * and readState in one fixed field order.
 */
package app.battle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainScreen extends MainCanvas {

    /**
     * Seven string groups filled by initStrings and read by getText as texts[group][index].
     */
    public static String[][] texts;
    /**
     * Stored battle data: item 132 and item 139 copy it into activeData, and a null value is
     * persisted as length 0.
     */
    public static byte[] savedData = null;
    /**
     * When non-null, menu 21 offers the continue entry (code 103), item 102 opens menu 23 rather
     * than menu 24, and writeState2 writes the battle blocks.
     */
    public static byte[] activeData = null;
    public static byte[] extraData = null;
    public static byte[] tempData = null;
    /**
     * Set when a run should carry on from saved progress; refreshLanguage then records the level
     * and mode, and onExit moves on to the next screen instead of the root menu.
     */
    public static boolean continuing;
    /**
     * Screen mode that refreshLanguage records while continuing; item 103 restores it into
     * BattleScreen.screenMode, and it is persisted by writeState2.
     */
    public int selectedIndex;
    /**
     * Level count read from "/b/l"; onExit treats level >= maxLevel as the end of the run.
     */
    public static int maxLevel;
    /**
     * Written and read only together with a non-empty extraData.
     */
    public static int extraValue;
    /**
     * When true, onExit starts the next battle at once instead of showing menu 26.
     */
    public static boolean skipIntro;
    /**
     * Set once the last level is reached; computeLevel then returns maxLevel - 1 instead of the
     * last level index.
     */
    public static boolean levelComplete;
    /**
     * Created only on first launch, drawn next to the focused item in originX-3 menus, and
     * released when the splash is left.
     */
    public Actor mascot;
    public static int loadProgress = 0;
    public static boolean loading = false;
    /**
     * Blink countdown for the dismiss prompt in drawError: it starts at 5, so values 4 to -1 pass
     * hidden, then it resets to 10 and values 9 to 5 are drawn, giving 5 shown frames out of every
     * 11.
     */
    private int blinkTimer = 5;

    public MainScreen(GMIDlet midlet){
        super(midlet);
        // Seeds the shared battle RNG with the clock so each launch produces a different sequence.
        BattleScreen.rng = new Random(System.currentTimeMillis());
    }

    public final void onReady() {
        long time;
        time = System.currentTimeMillis();
        System.out.println("loading....");
        // State -3 with the splash image set, and an immediate repaint, keeps the splash on screen
        // during the long loading work below.
        super.state = -3;
        super.splash = MainCanvas.midlet.loadImage("br0");
        repaintNow();
        DataInputStream dis;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream("/b/l"));
            short count;
            byte b0 = 0, b1 = 0;
            byte tile_id = -1, timeline_entry = -1;
            byte tag;
            int i;
            // tagged header entries select the special actor templates
            for (b0 = dis.readByte(), b1 = dis.readByte(), count = dis.readShort(); --count >= 0;) {
                tag = dis.readByte();
                switch (tag) {
                    case 0:
                        tile_id = dis.readByte();
                        break;
                    case 1:
                        BattleScreen.clockSpriteId = dis.readByte();
                        break;
                    case 2:
                        BattleScreen.clockBaseId = dis.readByte();
                        break;
                    case 3:
                        timeline_entry = dis.readByte();
                        break;
                }
            }
            // count is reused here; the header loop left it at -1.
            Unit.units = new Unit[count = dis.readShort()];
            for (i = 0; i < count; i++) {
                Unit.units[i] = new Unit(dis);
            }
            checkSplashTimeout(time);
            // Sorting runs only after every unit is read.
            Unit.sortByKey();
            byte num_images = dis.readByte();
            // The byte after the image count is read and discarded to keep the stream aligned.
            dis.readByte();
            count = 0;
            // Storage must be allocated before any readImageAt call fills slots 0 to num_images -
            // 1.
            GMIDlet.allocateImages(num_images);
            // the first two images are always present
            GMIDlet.readImageAt(dis, 0);
            GMIDlet.readImageAt(dis, 1);
            for (i = 2; i < num_images;) {
                GMIDlet.readImageAt(dis, i++);
                checkSplashTimeout(time);
            }
            // From here, nine calls to advanceLoading(12) reach 96 after eight steps; the ninth
            // caps the bar at 100 and clears loading.
            resetLoading();
            advanceLoading(12);
            // The shared item style uses image 0, which drawBackground also uses to compute the
            // title offset.
            MainCanvas.itemStyle = new Item(4, -1,
                    GMIDlet.images[0]);
            MainCanvas.itemStyle.posY = 0;
            maxLevel = dis.readByte();
            checkSplashTimeout(time);
            advanceLoading(12);
            SoundPlayer.load(dis);
            dis.close();
            checkSplashTimeout(time);
            advanceLoading(12);
            boolean use_default_level = loadRecord();
            advanceLoading(12);
            // Flag bit 3 is captured into startupMode and then cleared in the flags, so it affects
            // only this launch.
            MainCanvas.startupMode = MainCanvas.getFlagBit(3);
            MainCanvas.setFlagBits(3, 0);
            boolean first_launch = loadLanguages();
            advanceLoading(12);
            // Template loading has its own handler, so a failure is printed and the rest of
            // startup still runs; finally closes whichever stream dis holds at that point.
            try {
                dis = new DataInputStream(getClass().getResourceAsStream("/b/fr"));
                // The template count is masked with 255 so a byte value of 128 to 255 is read as
                // positive.
                Actor.initTemplates(dis.readByte() & 255);
                Actor.loadTemplates(dis);
                dis.close();
                dis = new DataInputStream(new SpriteStream(-1));
                Actor.initInstances(dis.readShort());
            } catch (Exception excp) {
                excp.printStackTrace();
            } finally {
                try {
                    dis.close();
                } catch (Exception ign) {
                }
            }
            advanceLoading(12);
            // Each special actor follows the same order: select the template, finalize, then read
            // Actor.templates at that index.
            Actor.selectTemplate(b0);
            Actor.finalizeTemplates();
            // The cursor is the template object itself, while targetMarker is a separate Actor
            // built from the same template, so the two can run animations 0 and 5 at once.
            BattleScreen.cursor = Actor.templates[b0];
            BattleScreen.cursor.enabled = true;
            BattleScreen.cursor.visible = true;
            BattleScreen.cursor.setAnim(0);
            BattleScreen.targetMarker = new Actor(Actor.templates[b0]);
            BattleScreen.targetMarker.enabled = true;
            BattleScreen.targetMarker.setAnim(5);
            BattleScreen.targetMarker.visible = true;
            Actor.selectTemplate(b1);
            Actor.finalizeTemplates();
            BattleScreen.selectMarker = Actor.templates[b1];
            BattleScreen.selectMarker.enabled = true;
            BattleScreen.selectMarker.visible = true;
            BattleScreen.selectMarker.setAnim(0);
            Actor.selectTemplate(tile_id);
            Actor.finalizeTemplates();
            Unit2.deathEffect = Actor.templates[tile_id];
            Unit2.deathEffect.enabled = true;
            Unit2.deathEffect.stats[0][2] = 8;
            Unit2.deathEffect.stats[0][0] = 1;
            advanceLoading(12);
            MainCanvas.loadStrings();
            advanceLoading(12);
            createScreen(4, null);
            // On a non-first launch no mascot is created, so mascot stays null.
            if (first_launch == false) {
                super.pendingKey = 0;
            } else {
                Actor.selectTemplate(timeline_entry);
                Actor.finalizeTemplates();
                mascot = Actor.templates[timeline_entry];
                mascot.enabled = true;
                mascot.visible = true;
                mascot.setAnim(1);
            }
            advanceLoading(12);
            // State 2 is set before navigate, which receives the record and language results.
            super.state = 2;
            navigate(use_default_level, first_launch);
        } catch (Exception excp) {
            return;
        }
    }

    /**
     * Exactly seven groups are read before the base class reads the rest of the same stream; a
     * read failure is swallowed, leaving the remaining groups unset, and super still runs.
     */
    public final void initStrings(DataInputStream dis) {
        try {
            String[][] strings;
            texts = strings = new String[7][];
            for (int i = 0; i < 7; i++) {
                strings[i] = GMIDlet.readStrings(dis);
            }
        } catch (Exception excp) {
        }
        super.initStrings(dis);
    }

    /**
     * An out-of-range request returns a visible marker instead of throwing: with 7 groups,
     * getText(9, 2) gives "!TXT(9/7 :2) ".
     */
    public static final String getText(int group, int index) {

        if (group >= 0 && group < texts.length) {
            String[] items = texts[group];
            if (index >= 0 && index < items.length) {
                return items[index];
            }
        }

        return new StringBuffer().append("!TXT(").append(group).append("/")
                .append(texts.length).append(" :").append(index).append(") ")
                .toString();
    }

    public final void drawSplash() {
        // A splashTicks value of 2 suppresses the base splash drawing.
        if (super.splashTicks != 2) {
            super.drawSplash();
        }
    }

    /**
     * Draws image 1 centred on black; once onScreenKey drops image 1, nothing is drawn here.
     */
    public final void drawError() {
        Image img_splash;
        if ((img_splash = GMIDlet.images[1]) != null) {
            int w, h;
            w = MainCanvas.width;
            h = MainCanvas.height;
            MainCanvas.graphics.setColor(0);
            MainCanvas.graphics.fillRect(0, 0, w, h);
            MainCanvas.graphics.drawImage(img_splash, w >> 1, h >> 1,
                    Graphics.HCENTER | Graphics.VCENTER);
            // After dismissal, text 13 of group 4 blinks in a panel padded by 3 pixels: with a
            // 176-pixel screen and a 100-pixel message, the panel spans x 35 to 141.
            if (super.dismissed) {
                String message = getText(4, 13);
                int h2 = BitmapFont.getAscent(2);
                int width = BitmapFont.stringWidth(2, message);
                BattleScreen.drawTiledPanel((MainCanvas.width - width) / 2 - 3,
                        MainCanvas.height - h2 * 2 - 3, width + 6, h2 + 6);
                if(--blinkTimer >= 5){
                    BitmapFont.drawString(2, message, MainCanvas.width / 2,
                            MainCanvas.height - h2, Graphics.HCENTER
                            | Graphics.BOTTOM);
                } else if (blinkTimer < 0){
                    blinkTimer = 10;
                }
            } else if (super.currentScreen == null
                    || super.currentScreen.originX != 3) {
                loadDemoText();
            }
        }
    }

    /**
     * Acts only for the focused item of an originX-3 menu, placing the mascot left of the centred
     * item at its vertical middle: with marginX 88 and item width 60, px is 58, and an odd x moves
     * it left by half the screen width.
     */
    public final void drawSelection(Graphics g, int x, Menu menu,
            Item item, boolean focused) {
        int px, py;
        if (menu.originX == 3 && focused) {
            px = menu.marginX - item.getWidth2() / 2;
            py = item.posY + item.getHeight3() / 2;
            if ((x & 1) != 0) {
                px -= MainCanvas.width >> 1;
            }
            mascot.setPosition(px, py);
            mascot.render();
        }
    }

    /**
     * The base class gets the first chance, and its menus return before originX and reset are
     * applied. Every case here starts from the menu this method returns for state 0, so state 0
     * must come from the base class.
     */
    public final Menu createScreen(int state, Menu parent) {
        Menu menu;
        if ((menu = super.createScreen(state, parent)) != null) {
            return menu;
        }
        switch (state) {
            case 8 :
                (menu = createScreen(0, parent)).wrapFlag |= 1;
                menu.addItem(2, 31, null);
                break;
            case 21 :
                menu = createScreen(0, parent);
                // The number passed with each item is the code that onMenuAction later reads from
                // item.spacing.
                if (activeData != null) {
                    menu.addItemWithSpacing(new Item(0, 6), 103);
                }
                menu.addItemWithSpacing(new Item(0, -1, getText(4, 9)), 102);
                menu.addItemWithSpacing(new Item(0, 67), 135);
                menu.addItemWithSpacing(new Item(0, 20), 104);
                menu.addItemWithSpacing(new Item(0, -1, getText(4, 3)), 134);
                menu.addItemWithSpacing(new Item(0, 68), 138);
                menu.backItem = new Item(10, 14, super.rootScreen);
                break;
            case 23 :
                (menu = createScreen(0, parent)).addContent(3, getText(4, 0), true);
                // upItem and backItem carry their own action codes; 128 here leads to menu 24.
                menu.upItem = new Item(0, 23);
                menu.upItem.spacing = 128;
                menu.backItem = new Item(10, 24, parent);
                break;
            case 24 :
                menu = createScreen(0, parent);
                menu.addItemWithSpacing(new Item(0, 59), 126);
                menu.addItemWithSpacing(new Item(0, 60), 137);
                menu.backItem = new Item(10, 14, super.rootScreen);
                break;
            case 25 :
                menu = createScreen(0, parent);
                menu.addItemWithSpacing(new Item(0, -1, getText(3, 10)), 129);
                menu.addItemWithSpacing(new Item(0, -1, getText(3, 11)), 130);
                menu.addItemWithSpacing(new Item(0, -1, getText(3, 12)), 131);
                menu.backItem = new Item(10, 14, parent);
                break;
            case 26 :
                (menu = createScreen(0, parent)).addContent(3, getText(4, 5), true);
                menu.upItem = new Item(0, 23);
                menu.upItem.spacing = 132;
                // Unlike the other back items, this one carries code 133, and onMenuAction decides
                // from the level where it goes.
                menu.backItem = new Item(0, 24);
                menu.backItem.spacing = 133;
                break;
            case 27 :
                (menu = createScreen(0, parent)).addContent(3,
                        MainCanvas.strings[70], true);
                menu.upItem = new Item(0, 23);
                menu.upItem.spacing = 139;
                menu.backItem = new Item(10, 24, parent);
                break;
        }
        if (menu != null) {
            // originX records the state so the draw hooks and drawSelection can tell which screen
            // is showing.
            menu.originX = state;
            menu.reset();
        }
        return menu;
    }

    /**
     * The base handler runs first. Cases that return end handling; 138 falls into 104 outside demo
     * mode, setting simpleMode before a new game starts, and 137 sets flag bit 8 before falling
     * into the new-game path of 126.
     */
    public final void onMenuAction(Item item, Menu menu) {
        super.onMenuAction(item, menu);
        if (item == null) {
            return;
        }
        switch (item.spacing) {
            case 12 :
                setScreen(createScreen(21, menu));
                return;
            case 13 :
                setScreen(createScreen(25, super.currentScreen));
                return;
            case 17 :
                setScreen(createScreen(27, super.currentScreen));
                return;
            case 101 :
                // Code 101 acts only in demo mode; there it stops sound, leaves any running game
                // and shows the demo menu.
                if (MainCanvas.demoMode) {
                    super.runState = 3;
                    super.state = 2;
                    SoundPlayer.stop();
                    if (MainCanvas.game != null) {
                        MainCanvas.game.leaveScreen();
                        MainCanvas.game = null;
                    }
                    showDemoMenu();
                    return;
                }
                break;
            case 102 :
                if (activeData != null) {
                    setScreen(createScreen(23, menu));
                    return;
                }
                MainCanvas.setFlagBits(8, 0);
                setScreen(createScreen(24, menu));
                return;
            case 103 :
                // Continue restores the last level and the screen mode that was recorded when the
                // run began.
                MainCanvas.level = MainCanvas.lastLevelIndex;
                continuing = true;
                BattleScreen.screenMode = selectedIndex;
                refreshLanguage();
                return;
            case 138 :
                if(MainCanvas.demoMode){
                    showDemoMenu();
                    return;
                } else {
                    BattleScreen.simpleMode = true;
                }
            case 104 :
                continuing = false;
                BattleScreen.screenMode = 0;
                refreshLanguage();
                return;
            case 137 :
                MainCanvas.setFlagBits(8, 1);
            case 126 :
                clearSaveData();
                continuing = true;
                BattleScreen.screenMode = 1;
                refreshLanguage();
                return;
            case 128 :
                MainCanvas.setFlagBits(8, 0);
                setScreen(createScreen(24, menu));
                return;
            case 129 :
                loadMenuText(8, super.currentScreen);
                return;
            case 130 :
                loadMenuText(9, super.currentScreen);
                return;
            case 131 :
                loadMenuText(10, super.currentScreen);
                return;
            case 132 :
                BattleScreen.screenMode = 2;
                activeData = savedData;
                tempData = null;
                refreshLanguage();
                return;
            case 133 :
                // A negative level means there is no battle to resume, so control returns to the
                // root menu.
                if ((MainCanvas.level) < 0) {
                    setScreen(super.rootScreen);
                } else {
                    BattleScreen.screenMode = 0;
                    refreshLanguage();
                }
                return;
            case 134 :
                if(MainCanvas.demoMode) {
                    showDemoMenu();
                    return;
                } else {
                    continuing = false;
                    BattleScreen.screenMode = 4;
                    refreshLanguage();
                }
                return;
            case 135 :
                BattleScreen.screenMode = 2;
                // The level comes from BattleScreen.randomInt bounded by computeLevel.
                MainCanvas.level = BattleScreen.randomInt(computeLevel());
                continuing = false;
                refreshLanguage();
                return;
            case 139 :
                BattleScreen.screenMode = 2;
                // Code 139 dereferences the current game, so a game must exist when menu 27 is
                // used.
                MainCanvas.game.retryFlag = true;
                activeData = savedData;
                tempData = null;
                refreshLanguage();
        }
    }

    /**
     * Any key unmutes sound, and with no game running it resets timeoutAt to now.
     */
    public final void onScreenKey(int key) {
        if (SoundPlayer.muted) {
            SoundPlayer.muted = false;
            if (MainCanvas.game == null) {
                super.timeoutAt = System.currentTimeMillis();
            }
        }
        // Leaving the dismissed splash opens menu 12, releases the mascot's slot and drops image
        // 1, which stops drawError from painting the splash.
        if (super.state == -1 && super.dismissed) {
            super.rootScreen.reset();
            super.state = 2;
            setScreen(createScreen(12, super.rootScreen));
            if (mascot != null) {
                Actor.releaseSlot(mascot.slot);
                Actor.finalizeTemplates();
                mascot = null;
            }
            GMIDlet.images[1] = null;
        } else {
            super.onScreenKey(key);
        }
    }

    public final void drawBackground() {
        // originX-3 menus reuse the splash and draw a tiled panel centred on marginX behind the
        // items.
        if (super.currentScreen.originX == 3) {
            drawError();
            BattleScreen.drawTiledPanel(super.currentScreen.marginX
                    - (super.currentScreen.itemWidth / 2),
                    super.currentScreen.marginY,
                    super.currentScreen.itemWidth,
                    super.currentScreen.listHeight);
            return;
        }
        MainCanvas.graphics.setColor(0x0E3761);
        MainCanvas.graphics.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
        int title_w = 162;
        int title_x, title_y, content_height;
        // The frame is 25 + 111 + 25 pixels wide: on a 176-pixel screen title_x is 7.
        title_x = (MainCanvas.width - title_w) / 2;
        title_y = GMIDlet.getImageHeight(0) + 0 + 5;
        content_height = MainCanvas.height - title_y - 7 - 25;
        MainCanvas.graphics.setColor(0xF3FDFD);
        MainCanvas.graphics.fillRect(title_x + 25, title_y + 16, 111, content_height - 16);
        int i,
                part_size,
                part_count,
                part_pos,
                panel_y, text;
        part_size = 29;
        GMIDlet.drawRegionAt(54, title_x + 25,
                title_y, 25, 0, 111, 25, 0);
        GMIDlet.drawImageAt(56, MainCanvas.width / 2, title_y - 10,
                Graphics.HCENTER | Graphics.TOP);
        GMIDlet.drawRegionAt(54, title_x, title_y + 10, 0, 0, 25, 50, 0);
        GMIDlet.drawRegionAt(54, title_x + 25 + 111, title_y + 10, 139, 0, 25, 50, 0);
        // side borders are tiled down to the bottom panel
        part_count = (content_height - title_y + 10) / part_size;
        part_pos = title_y + 50;
        for (i = 0; i < part_count; i++) {
            GMIDlet.drawRegionAt(54, title_x, part_pos, 00, 20, 25, 29, 0);
            GMIDlet.drawRegionAt(54, title_x + 25 + 111, part_pos, 139, 20, 25, 29, 0);
            part_pos += part_size;
        }
        // content_height is reused as the bottom panel's y: 25 + 16 + 151 - 25 - 19 = 148 in that
        // example, so image 57 sits at 180.
        content_height = title_y + (16 + content_height - 25 - 19);
        panel_y = content_height;
        GMIDlet.drawRegionAt(54,
                title_x + 05, content_height, 00 + 31, 25, 51, 25, 0);
        GMIDlet.drawRegionAt(54,
                title_x + 00, content_height + 25, 00 + 2, 51, 53, 19, 0);
        GMIDlet.drawRegionAt(54,
                title_x + 00 + 53, content_height + 25, 50 + 5, 50, 51, 25, 0);
        text = content_height + 25 + 07;
        GMIDlet.drawImageAt(57, MainCanvas.width / 2, text,
                Graphics.HCENTER | Graphics.TOP);
        GMIDlet.drawRegionAt(54,
                title_x + 05 + 00 + 53 + 51, panel_y, 86 + 00, 25, 51, 25, 0);
        GMIDlet.drawRegionAt(54,
                title_x + 00 + 53 + 51, panel_y + 25, 106 + 00, 51, 56, 19, 0);
        if(MainCanvas.demoMode) {
            // The translation is cleared so the demo label sits at a fixed screen position
            // whatever offset the menu applied.
            MainCanvas.graphics.translate(
                    -MainCanvas.graphics.getTranslateX(),
                    -MainCanvas.graphics.getTranslateY());
            int height = BitmapFont.getAscent(2);
            MainCanvas.graphics.setColor(0);
            MainCanvas.graphics.fillRect(MainCanvas.width - 40,
                    27, 40, height + 2);
            BitmapFont.drawString(2, "Demo", MainCanvas.width, 27,
                    Graphics.RIGHT | Graphics.TOP);
        }
    }

    /**
     * For menu 8, or while loading, the translation becomes (0, -height/2), so the bar drawn at
     * height - 15 lands at height/2 - 15.
     */
    public final void drawOverlay() {
        Graphics g = GMIDlet.graphics;
        if (super.currentScreen.originX == 8 || loading) {
            g.translate(-g.getTranslateX(), -g.getTranslateY() - MainCanvas.height/2);
            loadDemoText();
        }
    }

    /**
     * With continuing set, a level below maxLevel leads to menu 26 or, with skipIntro, straight to
     * the next battle. Reaching maxLevel marks completion, clears progress and saves. A
     * non-continuing mode-0 battle is followed by a mode-2 battle.
     */
    public final void onExit() {
        super.runState = 3;
        super.state = 2;
        MainCanvas.game = null;
        if (continuing) {
            if (MainCanvas.level < maxLevel) {
                if (skipIntro == false) {
                    setScreen(createScreen(26, super.currentScreen));
                } else {
                    refreshLanguage();
                }
            } else {
                levelComplete = true;
                clearSaveData();
                saveState();
                setScreen(super.rootScreen);
            }
        } else if (BattleScreen.screenMode == 0) {
            BattleScreen.screenMode = 2;
            refreshLanguage();
        } else {
            if(MainCanvas.demoMode){
                showDemoMenu();
            } else {
                setScreen(super.rootScreen);
            }
        }
    }

    private final void refreshLanguage() {
        // Demo mode stops at level 2, and a higher level shows the demo menu instead.
        if(MainCanvas.demoMode && MainCanvas.level > 2){
            showDemoMenu();
            return;
        }
        resetLoading();
        // Only continued runs record their mode and level, which item 103 restores later.
        if (continuing) {
            selectedIndex = BattleScreen.screenMode;
            MainCanvas.lastLevelIndex = MainCanvas.level;
        }
        // The old game is marked done and left before a new BattleScreen replaces it.
        if (MainCanvas.game != null) {
            MainCanvas.game.levelDone = true;
            MainCanvas.game.leaveScreen();
        }
        MainCanvas.game = new BattleScreen(this);
        setScreen(createScreen(8, null));
        // runState 4 keeps advanceLoading active even after loading clears.
        super.runState = 4;
    }

    /**
     * With maxLevel 10 and levelComplete set the result is 9; otherwise a lastLevelIndex of 0
     * becomes 1.
     */
    public static final int computeLevel() {
        if (levelComplete) {
            return maxLevel - 1;
        } else {
            return Math.max(1, MainCanvas.lastLevelIndex);
        }
    }

    public final void writeState(DataOutputStream os) throws Exception {
        writeState2(os);
    }

    public final void loadState(DataInputStream is) throws Exception {
        readState(is);
    }

    // arrays are written as a short length followed by the data; 0 marks an absent array
    private void writeState2(DataOutputStream os) throws Exception {
        os.writeInt(MainCanvas.lastLevelIndex);
        os.writeInt(selectedIndex);
        os.writeInt(MainCanvas.selectedIndex);
        os.writeInt(MainCanvas.savedProgress);
        os.writeBoolean(levelComplete);
        int i;
        if (extraData != null) {
            os.writeShort(extraData.length);
            os.write(extraData);
            os.writeInt(extraValue);
        } else {
            os.writeShort(0);
        }
        // Without activeData, four zero lengths keep the layout readState expects.
        if (activeData != null) {
            if (BattleScreen.cellFlags != null) {
                // The length is the count of shorts, not bytes.
                os.writeShort(BattleScreen.cellFlags.length);
                for (i = 0; i < BattleScreen.cellFlags.length; i++) {
                    os.writeShort(BattleScreen.cellFlags[i]);
                }
            } else {
                os.writeShort(0);
            }
            if (savedData != null) {
                os.writeShort(savedData.length);
                os.write(savedData);
            } else {
                os.writeShort(0);
            }
            if (activeData != null) {
                os.writeShort(activeData.length);
                os.write(activeData);
            } else {
                os.writeShort(0);
            }
            if (tempData != null) {
                os.writeShort(tempData.length);
                os.write(tempData);
            } else {
                os.writeShort(0);
            }
        } else {
            os.writeShort(0);
            os.writeShort(0);
            os.writeShort(0);
            os.writeShort(0);
        }
    }

    /**
     * A zero or negative length skips that field and leaves its current value unchanged rather
     * than setting it to null.
     */
    private void readState(DataInputStream is) throws Exception {
        MainCanvas.lastLevelIndex = is.readInt();
        selectedIndex = is.readInt();
        MainCanvas.selectedIndex = is.readInt();
        MainCanvas.savedProgress = is.readInt();
        levelComplete = is.readBoolean();
        short count;
        int i;
        if ((count = is.readShort()) > 0) {
            extraData = new byte[count];
            is.readFully(extraData);
            extraValue = is.readInt();
        }
        if ((count = is.readShort()) > 0) {
            BattleScreen.cellFlags = new short[count];
            for (i = 0; i < count; i++) {
                BattleScreen.cellFlags[i] = is.readShort();
            }
        }
        if ((count = is.readShort()) > 0) {
            savedData = new byte[count];
            is.readFully(savedData);
        }
        if ((count = is.readShort()) > 0) {
            activeData = new byte[count];
            is.readFully(activeData);
        }
        if ((count = is.readShort()) > 0) {
            tempData = new byte[count];
            is.readFully(tempData);
        }
    }

    public static final void resetLoading() {
        loadProgress = 0;
        loading = true;
    }

    /**
     * Adds n while runState is 4 or loading is set, caps at 100 and clears loading on reaching it,
     * and repaints after each step.
     */
    public final void advanceLoading(int n) {
        if(super.runState == 4 || loading) {
            if (loadProgress + n >= 100) {
                loadProgress = 100;
                loading = false;
            } else {
                loadProgress += n;
            }
            repaintNow();
        }
    }

    /**
     * Draws the progress bar from image 15 with a 72-pixel offset centring, showing loadProgress
     * out of 100; nothing is drawn until the images exist.
     */
    private void loadDemoText() {
        if(GMIDlet.images == null
                || GMIDlet.images[15] == null){
            return;
        }
        Unit2.drawBar(
                15, 
                (MainCanvas.width - 72)/2, MainCanvas.height - 15, 20,
                loadProgress, 100);
    }

    /**
     * Resets the level counters and drops the battle blobs and cellFlags; extraData, extraValue
     * and levelComplete are kept, so a completed run is still saved as complete.
     */
    private void clearSaveData() {
        MainCanvas.lastLevelIndex = 0 ;
        MainCanvas.selectedIndex = 0 ;
        MainCanvas.level = 0 ;
        MainCanvas.savedProgress = 0 ;
        activeData = null ;
        savedData = null ;
        tempData = null ;
        skipIntro = false ;
        BattleScreen.cellFlags = null ;
    }
}
