/*
 * Drives the whole program from one canvas: a splash and loading phase, a menu loop and a game
 * loop, switched by the state and runState fields. begin calls run once on the caller's thread.
 * That call shows the canvas and starts a worker thread, which re-enters run and loops until
 * runState is -1. Keys either go straight to the running scene or are left as one pending key that
 * the loop hands to the current ItemPanel, and onMenuAction handles menu actions by numeric code.
 * Texts, the language list and URL settings come from resources under /a, and settings plus a
 * five-entry score table are kept in the record store a_op.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import wrapper.WrapperMIDlet;

public class MainCanvas extends FullCanvas implements Runnable {
  public static MainCanvas instance = null;
  
  /**
   * Time after which the menu loop starts menu sound 0 once; Long.MAX_VALUE means no restart is
   * pending.
   */
  public long idleDeadline = Long.MAX_VALUE;
  
  public static GMIDlet midlet;
  public static Graphics graphics;
  public static DirectGraphics directGraphics;
  public static GameCore scene;
  public final Display display;
  public Image splashImage;
  public byte splashIndex;
  public static int screenWidth;
  public static int screenHeight;
  /**
   * Sound number that action 16 plays when the game resumes.
   */
  public static int startMode = 1;
  /**
   * Display phase read by paint: -3 splash, -1 loading, 1 game scene, and any other value paints
   * currentMenu.
   */
  public int state = -3;
  /**
   * Step of run's state machine; -1 ends the loop and reports the MIDlet destroyed.
   */
  public int runState = 1;
  /**
   * Collects the three key characters typed after '#'.
   */
  private StringBuffer keyBuffer = new StringBuffer(3);
  private boolean codeEntry;
  public static Thread thread;
  /**
   * Latest key the loop has not handled yet; 0 means none, and a newer key overwrites an unhandled
   * one.
   */
  public int pendingKey;
  public long showTime;
  public long hideTime;
  /**
   * Held while painting menus flagged 8192.
   */
  private final Object paintLock = new Object();
  /**
   * Object the worker thread waits on, both for frame pacing and while the canvas is hidden.
   */
  private final Object sleepLock = new Object();
  public static int sessionId;
  public static int gameLevel;
  public ItemPanel currentMenu;
  public ItemPanel mainMenu;
  public ItemPanel gameMenu;
  /**
   * Three setting bytes stored at the head of the save record; byte 1 sets the sound volume (0
   * stops sound) and byte 2 also switches sound, as setSaveByte shows.
   */
  public static byte[] saveData = new byte[]{0, 0, 0};
  /**
   * Volume byte kept by applyLanguage before it mutes sound, and restored by action 21; -1 until
   * then.
   */
  public static byte savedValue = -1;
  public static String[] texts;
  public static byte langCount;
  public static byte langIndex;
  public static String[] langCodes;
  public static String portalUrl;
  public static int[] scores;
  public static String[] playerNames;
  public Sprite musicPlayer = null;
  public boolean busy = false;
  public static String[] strings;
  public static String[][] tips;
  public static boolean demo;
  public static final String N_RECORDSTORE_SAVE = "op";
  public static final String N_RECORDSTORE = "a_";
  public static String demoUrl;
  // Tile style of the level being loaded (0..7), written by GameCore.loadLevel.
  public static byte tileStyle;
  public static boolean initialized = false;
  
  static {
    byte[] steps = {25, 50, 80};
  }
  
  /**
   * Publishes this canvas through static fields that other classes read. langIndex -1 marks that
   * no language is chosen yet, so loadLanguages picks one from the locale. The time seed set here
   * is overwritten if loadSaveRecord reads a record.
   */
  public MainCanvas(GMIDlet app) {
    midlet = app;
    display = Display.getDisplay(WrapperMIDlet.getInstance());
    instance = this;
    ItemPanel.canvas = this;
    langIndex = -1;
    RequestSigner.seed = System.currentTimeMillis();
  }
  
  public final void begin() {
    // Must be called while runState is 1: run then shows this canvas, starts the worker thread and
    // returns at once.
    run();
  }
  
  public final void paint(Graphics g) {
    // While busy is set during a language switch nothing is painted, so no frame draws while texts
    // and the font are being replaced.
    if (busy) {
      return;
    }
    // Hands the current Graphics to the other drawing classes through their static fields before
    // anything draws.
    graphics = g;
    GMIDlet.graphics = graphics;
    BitmapFont.graphics = graphics;
    GameCore.graphics = graphics;
    directGraphics = DirectUtils.getDirectGraphics(GMIDlet.graphics);
    
    if (state == 1) {
      scene.render();
    } else if (state == -3) {
      paintSplash();
    } else if (state == -1) {
      paintLoading();
    } else if (currentMenu != null) {
      paintBackground();
      // Menus flagged 8192, which is the options menu when it carries a language slider, are
      // painted while holding paintLock.
      if ((currentMenu.flags & 8192) != 0) {
        synchronized (paintLock) {
          currentMenu.paint(GMIDlet.graphics);
        }
      } else {
        currentMenu.paint(graphics);
      }
      paintOverlay();
    }
  }
  
  /** Paints the splash screen */
  public void paintSplash() {
    int sw = getWidth();
    int sh = getHeight();
    graphics.setColor(16777215);
    graphics.setClip(0, 0, sw, sh);
    graphics.fillRect(0, 0, sw, sh);
    int x = sw / 2;
    int y = sh / 2;
    // Without a loaded image only the white screen is shown.
    if (splashImage != null) {
      graphics.drawImage(splashImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }
  }
  
  public void paintBackground() {
    GMIDlet.graphics.setColor(16777215);
    GMIDlet.graphics.fillRect(0, 0, screenWidth, screenHeight);
  }
  
  public void paintOverlay() {
  }
  
  /** Draws the menu actor beside the selected item */
  public void drawMenuTrack(Graphics g, int lane, ItemPanel menu, LayoutItem it, boolean sel) {
    // Draws only for the selected item of menus flagged 65536 (the language picker). The sprite
    // goes at x 4 and the item's yPos; odd lanes shift it left by half the screen, e.g. 4 - 88 =
    // -84 on a 176-pixel-wide screen.
    if ((menu.flags & 65536) != 0 && sel) {
      int ox = 0;
      int oldColor = g.getColor();
      int bw;
      int bh;
      bw = 0;
      bh = it.getHeight();
      int lx = 4;
      int ly = it.yPos;
      if ((lane & 1) != 0) {
        ox = 0 - (screenWidth >> 1);
      }
      lx += ox;
      if (musicPlayer != null) {
        musicPlayer.paint(lx, ly);
        // Advances the sprite's animation after each draw.
        musicPlayer.update();
      }
    }
  }
  
  public void paintLoading() {
  }
  
  /** Loads the splash image for the current splash index */
  public final void loadSplash() {
    try {
      Class cls = this.getClass();
      // Builds the resource /a/br plus the splash index, e.g. /a/br0; the name starts with '/', so
      // the prefix is /a without a second slash.
      String name = new StringBuffer().append("/br").append(splashIndex).toString();
      DataInputStream dis = new DataInputStream(cls.getResourceAsStream(new StringBuffer(name.startsWith("/") ? "/a" : "/a/").append(name).toString()));
      splashImage = GMIDlet.loadImageSlot(dis, -1);
      dis.close();
    } catch (Exception e) {
    }
  }
  
  /** Advances the splash screen state */
  public final boolean updateSplash(long elapsed) {
    // The argument is a start time, not an elapsed time. Each phase ends (splashIndex + 1) * 1500
    // ms after it: at index 0 the splash ends after 1500 ms, the index becomes 1 and loading
    // starts, and loading then ends after 3000 ms.
    long realElapsed = System.currentTimeMillis() - elapsed;
    long duration = (splashIndex + 1) * 1500;
    if (state == -3 && realElapsed > duration) {
      ++splashIndex;
      // Only one splash image is used, so index 1 already ends the splash phase.
      if (splashIndex >= 1) {
        state = -1;
        splashImage = null;
      } else {
        loadSplash();
      }
      repaintNow();
      return false;
    }
    if (state == -1 && realElapsed > duration) {
      // Returns true even without a main menu, but state then stays -1 and the loading screen
      // keeps showing.
      if (mainMenu == null) {
        return true;
      }
      state = 2;
      return true;
    }
    return false;
  }
  
  public void onStart() {
  }
  
  public final void showNotify() {
    showTime = System.currentTimeMillis();
    StringBuffer sb = new StringBuffer().append("---- showNotify() ");
    sb.append(showTime);
    sb.append(" ----");
  }
  
  public final void hideNotify() {
    hideTime = System.currentTimeMillis();
    StringBuffer sb = new StringBuffer().append("---- hideNotify() ");
    sb.append(hideTime);
    sb.append(" ----");
    // Clearing showTime makes syncFrame wait until the next showNotify.
    showTime = 0;
    // Cancels a pending sound restart; syncFrame may set a new one once the canvas is shown again.
    idleDeadline = Long.MAX_VALUE;
    SoundPlayer.stop();
    if (scene != null) {
      scene.pause();
    }
  }
  
  public final void repaintNow() {
    // serviceRepaints blocks until the paint is done, so each loop frame finishes painting before
    // it measures its time and sleeps.
    repaint();
    serviceRepaints();
  }
  
  public final void run() {
    long lastTime = 0;
    screenWidth = getWidth();
    screenHeight = getHeight();
    
    while (runState != -1) {
      switch (runState) {
        // First call, on the caller's thread: makes this canvas current, moves to step 2 and
        // starts the worker thread that runs every later step, then returns.
        case 1:
          if (display.getCurrent() != this) {
            display.setCurrent(this);
          }
          runState = 2;
          thread = new Thread(this);
          thread.start();
          return;
        case 2:
          onStart();
          runState = 3;
          break;
        case 3:
          while (runState == 3) {
            long start;
            syncFrame();
            // The deadline is cleared once passed, so menu sound 0 starts at most once per
            // deadline, and only with no scene and sound not suspended.
            if ((start = System.currentTimeMillis()) > idleDeadline) {
              idleDeadline = Long.MAX_VALUE;
              if (!SoundPlayer.suspended && scene == null) {
                SoundPlayer.playSound2(0);
              }
            }
            // Reads and clears the pending key, then hands it to the current menu.
            int pending = pendingKey;
            pendingKey = 0;
            if (pending != 0) {
              dispatchKey(pending);
            }
            repaintNow();
            long paintTime = System.currentTimeMillis() - start;
            Thread.yield();
            // Frames take at least 70 ms: a frame that painted in 20 ms waits 50 ms, and a slower
            // frame only yields.
            if (paintTime < 70) {
              synchronized (sleepLock) {
                try {
                  sleepLock.wait(70 - paintTime);
                } catch (InterruptedException e) {
                }
              }
            }
          }
          break;
        case 4:
          // Starts the scene at gameLevel; step 5 then runs the game loop.
          GameCore.showingMenu = true;
          scene.start(gameLevel);
          runState = 5;
          break;
        case 5:
          while (runState == 5) {
            // A true result means the canvas was hidden and shown again. This leaves the game the
            // same way the -6 key does: the scene pauses and the game menu is reset and shown.
            boolean restart = syncFrame();
            if (restart || pendingKey == -6) {
              pendingKey = 0;
              runState = 3;
              scene.pause();
              gameMenu.resetSelection();
              setMenu(gameMenu);
              // After a hide, hideNotify has already stopped sound, so only the -6 key stops it
              // here.
              if (!restart) {
                SoundPlayer.stop();
              }
              break;
            }
            if (scene.isFinished()) {
              // The result menu id depends on GameCore.cameraMode; it is built before the scene is
              // disposed, and menu 66 is current while saveGame writes the record.
              ItemPanel savedMenu = createMenu(GameCore.cameraMode == 8 ? 75 : 68, null);
              setMenu(createMenu(66, null));
              saveGame();
              runState = 3;
              setMenu(savedMenu);
              scene.dispose();
              scene = null;
              onDispose();
              pendingKey = 0;
              break;
            }
          }
          break;
      }
    }
    // Reached only when runState is -1: sound stops and the MIDlet is reported destroyed.
    SoundPlayer.stop();
    GMIDlet app = midlet;
    WrapperMIDlet.getInstance().handleNotifyDestroyed();
  }
  
  /** Passes a key to the current menu. */
  public final void dispatchKey(int key) {
    if (currentMenu != null) {
      // Menus in mode 9 ignore the fire key -5 and the keys '4', '5' and '6' (codes 52, 53 and
      // 54).
      if (currentMenu.mode == 9) {
        if (key != -5 && key != 53 && key != 52 && key != 54) {
          currentMenu.onKey(key);
        }
      } else {
        currentMenu.onKey(key);
      }
    }
  }
  
  public void onDispose() {
  }
  
  /** Routes an entered key code to the menus or the running game. */
  public final void onTextInput(String el) {
    // Codes typed in the menus go to the onText hook, and codes typed in the game go to the scene;
    // in any other step they are dropped.
    switch (runState) {
      case 3:
        onText(el);
        break;
      case 5:
        scene.handleCommand(el);
        break;
    }
  }
  
  public void onText(String el) {
  }
  
  public final void keyPressed(int key) {
    String val;
    // On the first key with a zero request count (none restored from a save), the counter is
    // seeded with the current time cut to an int, and a session id is drawn.
    if (RequestSigner.requestCount == 0) {
      RequestSigner.requestCount = (int) System.currentTimeMillis();
      RequestSigner.sessionId = RequestSigner.nextRandom(32);
    }
    // '#' starts a three-key code; some codes map to soft keys
    if (codeEntry) {
      // Key codes are stored as chars, so digit and '*' keys arrive as their characters; a second
      // '#' typed here is stored as well.
      keyBuffer.append((char) key);
      if (keyBuffer.length() == 3) {
        val = keyBuffer.toString();
        // Of the complete codes, 57* does nothing, 71* turns this key into -6 and 93* into -7, and
        // any other code goes to onTextInput. Example: # 7 1 * leaves key -6 for the checks below.
        if (val.equals("57*")) {
        } else if (val.equals("71*")) {
          key = -6;
        } else if (val.equals("93*")) {
          key = -7;
        } else {
          onTextInput(val);
        }
        keyBuffer.setLength(0);
        codeEntry = false;
      }
    } else if (key == 35) {
      codeEntry = true;
    }
    // In the game every key except -6 goes straight into the scene's flags. -6, and every key
    // outside the game, waits in pendingKey; the game loop picks up -6 and opens the game menu.
    if (state == 1 && key != -6) {
      scene.addFlags(key);
    } else {
      pendingKey = key;
    }
  }
  
  public final void keyReleased(int key) {
    // Only clears scene flags during the game; releases anywhere else are ignored.
    if (state == 1) {
      scene.clearFlags(key);
    }
  }
  
  public void writeState(DataOutputStream dos) throws Exception {
  }
  
  public static final void loadStrings(DataInputStream dis) throws IOException {
    // Expects texts to be read already from the same stream. Fixed labels go into texts 43 to 45,
    // which options menu 3 uses as slider hints, and entry 55 is built from entries 47 and 56.
    texts[43] = "II";
    texts[44] = "IIII";
    texts[45] = "IIIIII";
    texts[55] = new StringBuffer().append(texts[47]).append(" + ").append(texts[56]).toString();
    // The stream goes on with the strings block and then 26 tip blocks. A text file therefore
    // holds block 0 (texts), block 1 (strings) and blocks 2 to 27 (tips) before the pages that
    // createTextMenu reads.
    strings = readStringArray(dis);
    tips = new String[26][];
    for (int i = 0; i < 26; ++i) {
      tips[i] = readStringArray(dis);
    }
    if (instance.mainMenu != null) {
      // Renames the second main menu item after the texts change.
      LayoutItem it = (LayoutItem) instance.mainMenu.items.elementAt(1);
      it.content = strings[29];
    }
    // Requires the canvas to be a LevelSelectScreen; any other class makes this cast throw, and
    // loadTexts then treats it as a failed load.
    GMIDlet.images[0] = ((LevelSelectScreen) instance).resolveUrl("/title__");
  }
  
  /** Writes the save record */
  public final void saveGame() {
    try {
      // Record layout: the three setting bytes, langIndex, whatever writeState adds, then
      // writeSaveRecord's fields. loadSaveRecord reads them in the same order with readExtra in
      // writeState's place, so the two hooks must match. A failure skips the save without any
      // error.
      ByteArrayOutputStream baos = new ByteArrayOutputStream(150);
      DataOutputStream dos = new DataOutputStream(baos);
      dos.write(saveData);
      dos.writeByte(langIndex);
      writeState(dos);
      writeSaveRecord(dos, baos, true);
    } catch (Exception e) {
    }
  }
  
  public static final byte getSaveByte(int idx) {
    return saveData[idx];
  }
  
  public static final void setSaveByte(int idx, int val) {
    byte old = saveData[idx];
    saveData[idx] = (byte) val;
    // Byte 1: 0 stops sound. Any other value sets the volume and, when it comes from 0 with no
    // scene, starts menu sound 0.
    if (idx == 1) {
      if (val == 0) {
        SoundPlayer.stop();
      } else {
        SoundPlayer.setVolume2(val);
        if (scene == null && old == 0) {
          SoundPlayer.playSound2(0);
        }
      }
    }
    // Byte 2 counts only while byte 1 is non-zero. Going from 1 to 0 or 2 starts menu sound when
    // there is no scene, and going to 1 from 0 or 2 stops it. Example: with bytes {0,2,1},
    // setSaveByte(2,0) plays sound 0 in the menus.
    if (idx == 2 && saveData[1] > 0) {
      if (old == 1 && (val == 0 || val == 2)) {
        if (scene == null) {
          SoundPlayer.playSound2(0);
        }
      }
      if (val == 1 && (old == 0 || old == 2)) {
        SoundPlayer.stop();
      }
    }
  }
  
  public final void goBack(boolean langSel) {
    // With more than one language the picker menu 7 opens; otherwise the font loads and menu 10
    // follows.
    if (langSel && langCount > 1) {
      setMenu(createMenu(7, null));
    } else {
      BitmapFont.loadFontResource(this.getClass());
      applyLanguage(false);
    }
  }
  
  private void applyLanguage(boolean reloadData) {
    // Keeps the volume byte in savedValue and mutes sound before menu 10 appears; action 21
    // restores it later, or sets 1 if it was 0 or less.
    savedValue = getSaveByte(1);
    setSaveByte(1, 0);
    setMenu(createMenu(10, mainMenu));
  }
  
  /** Builds the menu widget identified by the given menu id */
  public ItemPanel createMenu(int id, ItemPanel backMenu) {
    ItemPanel menu = null;
    // Ids 14 to 17 become text pages 28 to 31 (1 + (id - 14) + 27, so 14 gives 28). The switch has
    // no case for them, so the text menu is returned.
    if (id < 14 || id >= 18) {
    } else {
      menu = createTextMenu(1 + (id - 14) + 27, backMenu);
    }
    switch (id) {
      case 1: {
        ItemPanel menu1 = (menu = new ItemPanel(getWidth() - 10, getHeight(), 0, -1, id));
        menu1.itemSpacing = 5;
        menu1.offsetX = menu1.width / 2;
        menu1.appendItemWithHint(2, 30, null);
        menu1.parentItem = new LayoutItem(0, 23);
        menu1.rightCommand = new LayoutItem(3, 24, backMenu);
        menu1.listener = this;
        menu1.resetSelection();
        break;
      }
      case 2: {
        menu = (menu = new ItemPanel(getWidth() - 10, getHeight(), 0, -1, id));
        menu.itemSpacing = 17;
        menu.offsetX = menu.width / 2;
        menu.appendItem(2, texts[40]);
        LayoutItem parent = new LayoutItem(0, 23, mainMenu);
        parent.spacing = 6;
        menu.parentItem = parent;
        menu.rightCommand = new LayoutItem(3, 24, gameMenu);
        menu.listener = this;
        menu.resetSelection();
        break;
      }
      case 6: {
        // Case 4 also builds this menu, so gameMenu exists whenever mainMenu does.
        gameMenu = new ItemPanel(getWidth() - 10, getHeight(), 0, -1, id);
        gameMenu.flags |= 1;
        LayoutItem li = new LayoutItem(0, 17);
        gameMenu.addItemAt(li, 16);
        li = new LayoutItem(0, 5);
        gameMenu.addItemAt(li, 17);
        li = new LayoutItem(0, 3);
        gameMenu.addItemAt(li, 7);
        li = new LayoutItem(0, 7);
        gameMenu.addItemAt(li, 13);
        li = new LayoutItem(0, 13);
        gameMenu.addItemAt(li, 5);
        gameMenu.resetSelection();
        gameMenu.listener = this;
        menu = gameMenu;
        break;
      }
      case 3: {
        menu = (menu = new ItemPanel(getWidth() - 10, getHeight(), 0, -1, id));
        menu.state = 0;
        // Volume slider with four positions, starting at the stored byte 1.
        LayoutItem slideIt = new LayoutItem(0, new int[]{22, 43, 44, 45}, null);
        slideIt.imageIndex = 57;
        slideIt.spacing = 20;
        slideIt.index = getSaveByte(1);
        menu.addItemAt(slideIt, slideIt.spacing);
        slideIt = new LayoutItem(0, new int[]{22, 21}, null);
        slideIt.imageIndex = 19;
        slideIt.spacing = 9;
        // The language slider appears only outside a game and with more than one language; its
        // index starts at langIndex, and action 10 reloads the texts when it moves.
        if (scene == null && langCount > 1) {
          int[] langHints = new int[langCount];
          for (int i = 0; i < langCount; ++i) {
            langHints[i] = 12;
          }
          slideIt = new LayoutItem(0, langHints, null);
          slideIt.imageIndex = 11;
          slideIt.spacing = 10;
          slideIt.index = langIndex;
          slideIt.yPos = 2;
          menu.addItemAt(slideIt, slideIt.spacing);
          // Makes paint hold paintLock while drawing this menu.
          menu.flags |= 8192;
        }
        slideIt = new LayoutItem(3, 14, backMenu);
        slideIt.spacing = 11;
        menu.rightCommand = slideIt;
        menu.listener = this;
        menu.resetSelection();
        break;
      }
      case 21: {
        menu = new ItemPanel(screenWidth - 10, screenHeight, 0, -1, -1);
        menu.flags = 256;
        menu.itemSpacing = 17;
        menu.offsetX = screenWidth >> 1;
        menu.appendItemWithHint(2, 59, null);
        menu.parentItem = new LayoutItem(0, 23);
        menu.parentItem.spacing = 60;
        menu.rightCommand = new LayoutItem(3, 24, backMenu);
        menu.resetSelection();
        menu.listener = this;
        break;
      }
      case 20: {
        menu = new ItemPanel(screenWidth - 10, screenHeight, 0, -1, -1);
        menu.flags = 256;
        menu.itemSpacing = 17;
        menu.offsetX = screenWidth >> 1;
        // readDemoMessage also sets demoUrl, which decides whether a left command with action 58
        // to open it is offered.
        menu.appendItem(2, readDemoMessage());
        if (demoUrl != null) {
          menu.parentItem = new LayoutItem(0, 23);
          menu.parentItem.spacing = 58;
          menu.rightCommand = new LayoutItem(3, 24, mainMenu);
        } else {
          menu.rightCommand = new LayoutItem(3, 14, mainMenu);
        }
        menu.listener = this;
        menu.resetSelection();
        break;
      }
      case 13:
        menu = createTextMenu(33, backMenu);
        break;
      case 77: {
        menu = new ItemPanel(getWidth() - 10, getHeight(), 0, -1, id);
        menu.itemSpacing = 17;
        menu.offsetX = menu.width / 2;
        menu.appendItem(2, texts[58]);
        LayoutItem li = new LayoutItem(0, 23, null);
        li.spacing = 4;
        menu.parentItem = li;
        menu.rightCommand = new LayoutItem(3, 24, mainMenu);
        menu.listener = this;
        menu.resetSelection();
        break;
      }
      case 7: {
        menu = (menu = new ItemPanel(getWidth() - 10, getHeight(), 0, -1, id));
        menu.itemSpacing = 17;
        // Offset from the main menu's width, so mainMenu must already exist.
        menu.offsetX = (mainMenu.width >> 1) + 5;
        menu.flags |= 65536;
        // Content height is the screen height minus offsetY, image 5's height and another 28
        // pixels.
        menu.contentHeight = (screenHeight - menu.offsetY - 18 - GMIDlet.getImageHeight(5) - 10);
        for (int idx = 0; idx < langCount; ++idx) {
          DataInputStream lpis = null;
          try {
            Class cls = this.getClass();
            // Each language shows the picture /a/lp__ plus its code. Its action code is 25 plus
            // its index, which onMenuAction maps back to langIndex.
            String name = new StringBuffer().append("/lp__").append(langCodes[idx]).toString();
            LayoutItem li = menu.appendItem(0, GMIDlet.readImage(lpis = new DataInputStream(cls.getResourceAsStream(new StringBuffer(name.startsWith("/") ? "/a" : "/a/").append(name).toString()))));
            li.spacing = 25 + idx;
          } catch (Exception e) {
            // A picture that cannot be read only drops that item; the other items keep the codes
            // tied to their own index.
            System.out.println(new StringBuffer().append("language picture read error:").append(langCodes[idx]).toString());
          } finally {
            if (lpis != null) {
              try {
                lpis.close();
              } catch (Exception e) {
              }
            }
          }
        }
        LayoutItem parent = new LayoutItem(4, null, GMIDlet.images[41]);
        parent.imageIndex = 0;
        menu.parentItem = parent;
        menu.resetSelection();
        menu.listener = this;
        // When a sprite index is set, drawMenuTrack draws this animated sprite beside the selected
        // item.
        if (LevelSelectScreen.optionalSpriteIndex >= 0) {
          musicPlayer = new Sprite(Sprite.sprites[LevelSelectScreen.optionalSpriteIndex]);
          musicPlayer.setReady();
          Sprite.acquireSpriteAt(LevelSelectScreen.optionalSpriteIndex, 0);
          Sprite.updateImageCache();
          musicPlayer.active = true;
          musicPlayer.setSequence(4);
        }
        break;
      }
      case 10: {
        menu = (menu = new ItemPanel(getWidth() - 10, getHeight(), -1, -1, id));
        menu.itemSpacing = 17;
        menu.offsetX = menu.width / 2;
        // Centres image 3 and one font line vertically, leaving 40 pixels: height 208, image 60
        // and glyph 12 give an offset of 48.
        menu.offsetY = (menu.height - GMIDlet.getImageHeight(3) - BitmapFont.getGlyphHeight((byte) 0) - 40) / 2;
        menu.addItem(new LayoutItem(4, null, GMIDlet.images[3]));
        LayoutItem li = new LayoutItem(1, 46, null);
        li.fontId = 0;
        li.yPos = 20;
        menu.addItem(li);
        li = new LayoutItem(0, 23);
        li.spacing = 21;
        menu.parentItem = li;
        li = new LayoutItem(3, 24, backMenu);
        li.spacing = 22;
        menu.rightCommand = li;
        menu.listener = this;
        menu.resetSelection();
        break;
      }
      case 4: {
        // Also builds gameMenu; the portal item is added only when loadLanguages found a portal
        // URL.
        mainMenu = new ItemPanel(getWidth() - 10, getHeight(), 0, -1, id);
        mainMenu.flags |= 1;
        mainMenu.itemSpacing = 20;
        LayoutItem li = new LayoutItem(0, 4);
        mainMenu.addItemAt(li, 12);
        li = new LayoutItem(0, 28);
        mainMenu.addItemAt(li, 3);
        if (portalUrl != null) {
          li = new LayoutItem(0, 41);
          mainMenu.addItemAt(li, 18);
        }
        li = new LayoutItem(0, 3);
        mainMenu.addItemAt(li, 7);
        li = new LayoutItem(0, 7);
        mainMenu.addItemAt(li, 13);
        li = new LayoutItem(0, 8);
        mainMenu.addItemAt(li, 14);
        li = new LayoutItem(0, 1);
        mainMenu.addItemAt(li, 202);
        mainMenu.resetSelection();
        mainMenu.listener = this;
        createMenu(6, null);
        menu = mainMenu;
        break;
      }
      case 8: {
        menu = (menu = new ItemPanel(getWidth() - 10, getHeight(), 0, -1, id));
        menu.itemSpacing = 17;
        menu.offsetX = (mainMenu.width >> 1) + 5;
        menu.appendItem(2, texts[42]);
        menu.parentItem = new LayoutItem(0, 23, mainMenu);
        menu.parentItem.spacing = 19;
        menu.rightCommand = new LayoutItem(3, 24, mainMenu);
        menu.resetSelection();
        menu.listener = this;
        break;
      }
    }
    return menu;
  }
  
  /**
   * Menu action callback.
   */
  public void onMenuAction(LayoutItem it, ItemPanel menu) {
    // Any menu action outside a game lifts the sound suspension and sets the idle deadline to now,
    // so the next menu frame restarts menu sound 0.
    if (scene == null) {
      SoundPlayer.suspended = false;
      idleDeadline = System.currentTimeMillis();
    }
    if (it == null) {
      return;
    }
    // Actions are told apart by the item's spacing value.
    switch (it.spacing) {
      case 3:
        setMenu(createMenu(9, menu));
        break;
      case 4:
        midlet.quit();
        break;
      case 14: {
        setMenu(createMenu(13, menu));
        break;
      }
      case 7: {
        setMenu(createMenu(3, menu));
        break;
      }
      case 11:
        saveGame();
        break;
      case 22:
        GMIDlet.images[3] = null;
        mainMenu.resetSelection();
        break;
      case 20:
        setSaveByte(1, it.index);
        break;
      case 21:
        // Restores the volume saved by applyLanguage, or 1 when it was 0 or less, then returns to
        // the main menu.
        if (savedValue > 0) {
          setSaveByte(1, savedValue);
        } else {
          setSaveByte(1, 1);
        }
        setMenu(mainMenu);
        GMIDlet.images[3] = null;
        mainMenu.resetSelection();
        break;
      case 10: {
        // Language slider: busy stops paint while texts and the font are replaced.
        if (langCount <= 1) {
          break;
        }
        langIndex = (byte) it.index;
        busy = true;
        loadTexts();
        BitmapFont.loadFontResource(this.getClass());
        currentMenu.updateSoftKeys();
        busy = false;
        break;
      }
      case 8:
        setSaveByte(2, it.index);
        break;
      case 59:
        setMenu(createMenu(21, mainMenu));
        break;
      case 58:
        // Asks the platform to open the demo URL, then destroys the MIDlet even if the request
        // failed.
        try {
          GMIDlet app = midlet;
          String target = demoUrl;
          WrapperMIDlet.getInstance().handlePlatformRequest(target);
        } catch (Exception e) {
        }
        midlet.destroyApp(true);
        break;
      case 57:
        setMenu(createMenu(20, menu));
        break;
      case 19:
        openUrl(portalUrl);
        break;
      case 18:
        setMenu(createMenu(8, menu));
        break;
      case 6:
        setMenu(mainMenu);
        if (scene != null) {
          scene.dispose();
        }
        scene = null;
        onDispose();
        break;
      case 5:
        setMenu(createMenu(2, menu));
        break;
      case 60:
        // Opens a query that RequestSigner builds from the session id and the current language
        // code.
        openUrl(RequestSigner.buildSignedQuery(sessionId, langCodes[langIndex]));
        break;
      case 202:
        setMenu(createMenu(77, menu));
        break;
      case 16:
        // Returns to the game: setMenu(null) sets state 1 and resumes the scene, runState 5
        // restarts the game loop, and sound startMode plays.
        setMenu((ItemPanel) null);
        runState = 5;
        SoundPlayer.playSound2(startMode);
        break;
      default:
        break;
    }
    // Picture items of menu 7 carry codes 25 to 45, so at most 21 languages can be chosen; code 27
    // selects langIndex 2. The choice is saved at once and then shown through applyLanguage.
    if (it.spacing >= 25 && it.spacing <= 45 && langCount > 1) {
      langIndex = (byte) (it.spacing - 25);
      loadTexts();
      BitmapFont.loadFontResource(this.getClass());
      saveGame();
      applyLanguage(true);
    }
  }
  
  public final void setMenu(ItemPanel menu) {
    if (menu != null) {
      currentMenu = menu;
      // Leaving the loading screen needs the main menu, while from the game any menu moves state
      // to 2.
      if ((state == -1 && menu == mainMenu) || state == 1) {
        state = 2;
      }
      currentMenu.updateSoftKeys();
      if (menu == mainMenu && !SoundPlayer.suspended) {
        SoundPlayer.playSound2(0);
      }
    } else {
      // A null menu means resume the game, so a scene must exist.
      ItemPanel.repaintThread = null;
      state = 1;
      scene.resume();
    }
  }
  
  /**
   * After the canvas was hidden, waits until it is shown again and
   * returns true; otherwise returns false.
   */
  public final boolean syncFrame() {
    // Only hideNotify sets hideTime; clearing it first makes one hide produce one true result.
    if (hideTime > 0) {
      hideTime = 0;
      if (state != 1) {
        // Outside the game, suspended keeps setMenu and the idle restart from starting menu sound
        // until a menu action clears it.
        SoundPlayer.suspended = true;
      }
      
      // Polls every 100 ms until showNotify sets showTime.
      while (showTime <= 0) {
        synchronized (sleepLock) {
          try {
            sleepLock.wait(100);
          } catch (InterruptedException e) {
          }
        }
      }
      if (state == 2 && scene == null) {
        // Sets the idle deadline one second after the canvas reappeared.
        idleDeadline = showTime + 1000;
      }
      return true;
    }
    return false;
  }
  
  public static final String[] readStringArray(DataInputStream dis) throws IOException {
    // Format: a signed short count, then that many UTF strings; a negative count makes the array
    // allocation throw.
    short cnt = dis.readShort();
    String[] arr = new String[cnt];
    for (int i = 0; i < cnt; ++i) {
      arr[i] = dis.readUTF();
    }
    return arr;
  }
  
  public static final synchronized void loadTexts() {
    try {
      Class cls = ((Object) instance).getClass();
      // Reads /a/text__ plus the language code plus .txt: block 0 into texts, then the rest
      // through loadStrings.
      String name = new StringBuffer().append("/text__").append(langCodes[langIndex]).append(".txt").toString();
      DataInputStream dis = new DataInputStream(cls.getResourceAsStream(new StringBuffer(name.startsWith("/") ? "/a" : "/a/").append(name).toString()));
      texts = null;
      texts = readStringArray(dis);
      loadStrings(dis);
      dis.close();
    } catch (Exception e) {
      // Any failure falls back to language 0 and retries; a failure at index 0 ends the retries.
      if (langIndex != 0) {
        langIndex = 0;
        loadTexts();
      }
    }
  }
  
  /**
   * Loads the language list, demo flag and external URLs.
   */
  public final boolean loadLanguages() {
    Class cls = this.getClass();
    String name = "/lang";
    // /a/lang holds a string list of language codes followed by UTF key entries, some of them
    // followed by a value.
    DataInputStream dis = new DataInputStream(cls.getResourceAsStream(new StringBuffer(name.startsWith("/") ? "/a" : "/a/").append(name).toString()));
    boolean probed = false;
    try {
      langCodes = GMIDlet.readStringList(dis);
      langCount = 0;
      DataInputStream check = null;
      int i = 0;
      // Codes whose text file opens are packed to the front and counted in langCount: codes en,
      // xx, de with xx failing become en, de, de with langCount 2.
      while (i < langCodes.length) {
        try {
          Class cls2 = this.getClass();
          String txt = new StringBuffer().append("/text__").append(langCodes[i]).append(".txt").toString();
          // Only checks that the text file can be opened and closed; if that throws, the code is
          // nulled and skipped.
          check = new DataInputStream(cls2.getResourceAsStream(new StringBuffer(txt.startsWith("/") ? "/a" : "/a/").append(txt).toString()));
          check.close();
          System.gc();
        } catch (Exception cex) {
          langCodes[i] = null;
          ++i;
          continue;
        }
        langCodes[langCount] = langCodes[i];
        ++langCount;
        ++i;
      }
      // Reads entries until the stream ends; the end-of-stream exception leads into the catch,
      // which is the normal way out.
      for (; ; ) {
        String key = dis.readUTF();
        if ("portalJadURL".equals(key) || "portalURL".equals(key)) {
          // URL values may use the jad: form, which resolveUrl fills in from application
          // properties.
          portalUrl = resolveUrl(dis.readUTF());
        }
        if ("communityURL".equals(key)) {
          RequestSigner.paramName = resolveUrl(dis.readUTF());
        }
        if ("demo".equals(key)) {
          demo = true;
        }
      }
    } catch (Exception e) {
      try {
        dis.close();
      } catch (Exception ce) {
      }
      // Only when no language was chosen yet: the first code the locale starts with is picked
      // (locale de-DE picks code de), else index 0, and only then is true returned.
      if (langIndex < 0) {
        String locale = System.getProperty("microedition.locale");
        if (locale == null) {
          langIndex = 0;
        } else {
          for (langIndex = 0; langIndex < langCount && !locale.startsWith(langCodes[langIndex]); ++langIndex) {
          }
          if (langIndex >= langCount) {
            langIndex = 0;
          }
        }
        probed = true;
      }
      return probed;
    }
  }
  
  /**
   * Resolves "jad:KEY" entries from the JAD.
   */
  private static String resolveUrl(String ref) {
    if (!ref.startsWith("jad:")) {
      return ref;
    }
    ref = ref.substring(4);
    int delim = ref.lastIndexOf('|');
    // jad:KEY, or jad:KEY| with nothing after the bar, returns property KEY as it is.
    if (delim == -1 || ref.substring(delim + 1).trim().length() == 0) {
      String k = (delim == -1) ? ref : ref.substring(0, delim);
      GMIDlet app = midlet;
      String key = k;
      String resolved = WrapperMIDlet.getInstance().handleGetAppProperty(key);
      return resolved;
    }
    String key = ref.substring(0, delim);
    String appended = ref.substring(delim + 1);
    GMIDlet app = midlet;
    String source = key;
    String resolved = WrapperMIDlet.getInstance().handleGetAppProperty(source);
    if (resolved == null) {
      return null;
    }
    appended = new StringBuffer().append(appended).append("&url=").append(urlEncode(resolved)).toString();
    // Results longer than 128 characters fall back to the bare property value.
    if (appended.length() > 128) {
      appended = resolved;
    }
    return appended;
  }
  
  private static String urlEncode(String s) {
    StringBuffer sb = new StringBuffer();
    // Spaces become '+', letters, digits, '-', '_' and '.' stay, and every other char becomes '%'
    // plus its upper-case hex code: "a b/c" gives "a+b%2Fc".
    for (int i = 0; i < s.length(); ++i) {
      char ch;
      if ((ch = s.charAt(i)) == ' ') {
        sb.append("+");
      } else if (ch >= '0' && ch <= '9' || ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z') {
        sb.append(ch);
      } else if (ch == '-' || ch == '_' || ch == '.') {
        sb.append(ch);
      } else {
        sb.append("%");
        sb.append(Integer.toHexString(ch).toUpperCase());
      }
    }
    return sb.toString();
  }
  
  /**
   * Builds text-page menus (controls, about, etc.) from the
   * language text file.
   */
  public final ItemPanel createTextMenu(int page, ItemPanel backMenu) {
    ItemPanel menu = null;
    try {
      Class cls = this.getClass();
      String name = new StringBuffer().append("/text__").append(langCodes[langIndex]).append(".txt").toString();
      DataInputStream dis = new DataInputStream(cls.getResourceAsStream(new StringBuffer(name.startsWith("/") ? "/a" : "/a/").append(name).toString()));
      menu = new ItemPanel(getWidth() - 20, getHeight(), 0, -1, 1024);
      menu.flags = 256;
      menu.itemSpacing = 20;
      menu.offsetX = 10;
      // Skips the first page blocks. Each block is a short count of strings, and each string is a
      // short length then its bytes, the layout readUTF reads.
      for (int p = 0; p < page; ++p) {
        short cnt = dis.readShort();
        for (int i = 0; i < cnt; ++i) {
          short skip = dis.readShort();
          dis.skipBytes(skip);
        }
      }
      short cnt = dis.readShort();
      for (int i = 0; i < cnt; ++i) {
        String s = dis.readUTF();
        menu.appendItem(2, s);
      }
      dis.close();
      // Page 33, used by menu 13, also gets a line with texts[25] and the MIDlet-Version property.
      if (page == 33) {
        StringBuffer sb = new StringBuffer().append(texts[25]).append(": ");
        GMIDlet app = midlet;
        String key = "MIDlet-Version";
        String ver = WrapperMIDlet.getInstance().handleGetAppProperty(key);
        menu.appendItem(1, sb.append(ver).toString());
      }
      menu.rightCommand = new LayoutItem(3, 14, backMenu);
      menu.resetSelection();
    } catch (Exception e) {
    }
    // After a failure this is whatever was built before it, possibly null or a menu without a back
    // command.
    return menu;
  }
  
  /** Writes a save record to disk */
  public static final void writeSaveRecord(DataOutputStream dos, ByteArrayOutputStream bos, boolean close) throws Exception {
    // Requires scores and playerNames, which loadSaveRecord creates. A null name is stored as an
    // empty string and read back as "".
    dos.writeLong(RequestSigner.seed);
    dos.writeInt(RequestSigner.requestCount);
    dos.writeInt(RequestSigner.sessionId);
    for (int i = 0; i < 5; ++i) {
      dos.writeInt(scores[i]);
      if (playerNames[i] != null) {
        dos.writeUTF(playerNames[i]);
      } else {
        dos.writeUTF("");
      }
    }
    // DataOutputStream writes straight into the byte array, which stays readable after close, so
    // the bytes taken below are complete.
    if (close) {
      bos.close();
      dos.close();
    }
    
    byte[] data = bos.toByteArray();
    RecordStore rs = null;
    try {
      boolean createIfMissing = true;
      String name = N_RECORDSTORE_SAVE;
      rs = RecordStore.openRecordStore(new StringBuffer(N_RECORDSTORE).append(name).toString(), createIfMissing);
      // The store holds a single record: it is added as id 1 when the store is empty and
      // overwritten after that.
      if (rs.getNumRecords() == 0) {
        rs.addRecord(data, 0, data.length);
      } else {
        rs.setRecord(1, data, 0, data.length);
      }
    } catch (Exception e) {
    } finally {
      try {
        if (rs != null) {
          rs.closeRecordStore();
        }
      } catch (RecordStoreException e) {
      }
    }
  }
  
  public void readExtra(DataInputStream dis) throws Exception {
  }
  
  /** Reads the save record from disk */
  public final void loadSaveRecord() {
    DataInputStream dis = null;
    RecordStore rs = null;
    boolean reCreated = false;
    String[] names;
    // With no record stores at all, opening is skipped and the defaults remain.
    if ((names = RecordStore.listRecordStores()) != null) {
      for (int i = 0; i < names.length; ++i) {
        if (names[i].startsWith(N_RECORDSTORE)) {
          names[i] = names[i].substring(2);
        }
      }
    }
    if (names != null) {
      try {
        boolean createIfMissing = false;
        String name = N_RECORDSTORE_SAVE;
        rs = RecordStore.openRecordStore(new StringBuffer(N_RECORDSTORE).append(name).toString(), createIfMissing);
        dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
      } catch (Exception e) {
        // A store that cannot be opened, or has no record 1, is deleted in the finally block.
        reCreated = true;
      } finally {
        if (rs != null) {
          try {
            rs.closeRecordStore();
          } catch (RecordStoreException e) {
          }
        }
        if (reCreated) {
          try {
            String name = N_RECORDSTORE_SAVE;
            RecordStore.deleteRecordStore(new StringBuffer(N_RECORDSTORE).append(name).toString());
          } catch (RecordStoreException e) {
          }
        }
      }
    }
    // The score table is reset to five empty entries before any reading, even when no record
    // exists.
    scores = new int[5];
    playerNames = new String[5];
    if (dis != null) {
      try {
        // Same order as saveGame and writeSaveRecord write it.
        dis.readFully(saveData);
        langIndex = dis.readByte();
        readExtra(dis);
        RequestSigner.seed = dis.readLong();
        RequestSigner.requestCount = dis.readInt();
        RequestSigner.sessionId = dis.readInt();
        for (int i = 0; i < 5; ++i) {
          scores[i] = dis.readInt();
          playerNames[i] = dis.readUTF();
        }
      } catch (Exception e) {
        // A short or broken record clears the scores and names; fields read before the failure
        // keep the values read.
        for (int i = 0; i < 5; ++i) {
          scores[i] = 0;
          playerNames[i] = null;
        }
      } finally {
        if (dis != null) {
          try {
            dis.close();
          } catch (IOException e) {
          }
        }
      }
    }
  }
  
  private String readDemoMessage() {
    Class cls = this.getClass();
    String name = "/lang";
    InputStream is = cls.getResourceAsStream(new StringBuffer(name.startsWith("/") ? "/a" : "/a/").append(name).toString());
    String msg = null;
    try {
      DataInputStream dis;
      GMIDlet.readStringList(dis = new DataInputStream(is));
      // Keys use the lower-case language code, e.g. demoMsg__en and demoURL__en.
      String mKey = new StringBuffer().append("demoMsg__").append(langCodes[langIndex].toLowerCase()).toString();
      String uKey = new StringBuffer().append("demoURL__").append(langCodes[langIndex].toLowerCase()).toString();
      // demoUrl is cleared first, so a language without a demo URL gets only a back command in
      // menu 20.
      demoUrl = null;
      // The loop ends on the end-of-stream exception, returning the message if one was found.
      for (; ; ) {
        String k = dis.readUTF();
        if (mKey.equals(k)) {
          msg = dis.readUTF();
        }
        if (uKey.equals(k)) {
          demoUrl = dis.readUTF();
        }
      }
    } catch (Exception e) {
    } finally {
      try {
        if (is != null) {
          is.close();
        }
      } catch (Exception e) {
      }
    }
    return msg;
  }
  
  private final void openUrl(String url) {
    // A null URL, such as a missing portal setting, does nothing; otherwise the MIDlet is
    // destroyed after the platform request, even if that request failed.
    if (url == null) {
      return;
    }
    try {
      GMIDlet app = midlet;
      String target = url;
      WrapperMIDlet.getInstance().handlePlatformRequest(target);
    } catch (Exception e) {
    }
    midlet.destroyApp(true);
  }
}
