/*
 * Runs one level of the game: it loads the tile map, background and backdrop images from
 * resources, builds actors from scripts, and each tick steps the scripts, pages the message box
 * and calls the update routine chosen by cameraMode. The per-mode routines share the player, the
 * slot arrays, bounds and the camera fields, and each finishes with moveCamera and updateEffects.
 * Much of the state is static and is read by other classes. loadLevel must run before tick,
 * because the camera limits and parallax slopes it computes are used by every render routine.
 * unload releases the sprite graphics and the level images again.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

public final class GameCore
{
  public  static boolean debugMode = false;
  /**
   * Indexed by GameScreen.gameLevel when the "53*" command restarts play; the entry is passed to
   * startLevel as the level number.
   */
  public  static final int[] angleTable = {1, 1, 3, 3, 5, 5, 7, 7, 8, 10, 10, 12, 12, 25, 14, 15, 16, 17, 19, 23, 21, 22, 22,
            24, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34};
  private MainScreen  canvas;
  private boolean     exiting;
  public  static int  tickCount;             // Zähler für Ticks
  public  static int  screenWidth;           // Bildschirmbreite in Pixeln
  public  static int  screenHeight;          // Bildschirmhöhe in Pixeln
  public  static int  halfWidth;
  public  boolean     cameraLocked;
  private boolean     redrawPending = false;
  public  static int  livesLeft;
  public  static int  baseY2;
  public  static int  checkpointX;
  public  static int  savedCheckpointX;
  public  static int  baseZ;
  public  static int  savedY;
  public  static int  prevX;
  public  static int  bonusCount;
  public  static int  coinCount;
  public  static int  prevW;
  public  static int  aliveCount;
  public  static int  bestScore;
  public  static String[] messages;
  public  static int  zoneIndex;
  public  static int  firstLine;
  public  static int  boxHeight;
  public  static int  minY;
  public  static int  lastSelected;
  public  int         boxTop;
  /**
   * -1 means nothing is pending; any other value makes handleInput wait for a matching player
   * reset counter, a tick count or a key before it closes the message box.
   */
  public  int         countdown     = -1;
  public  static int  backColor;
  public  static short[][] animData;
  private static boolean dialogOpen;
  private static short    ammo;
  private static short    comboTimer;
  public  int         lastAction    = -1;
  public  static int  cursorIndex;
  private static int  itemA;
  private static boolean    loaded;
  private static boolean    autoAdvance;
  private boolean     autoPlay;
  /**
   * Chooses the update routine in tick. Mode 8 also makes respawn leave to the menu, mode 6 clamps
   * the backdrop width and only mode 3 gets a vertical parallax factor.
   */
  public static byte  cameraMode;
  public  static Actor player;
  /**
   * startAnimation sets 14 and startIdle sets 13; closing a dialog subtracts 10 from phases 10 to
   * 65 other than 13.
   */
  public  static int  phase;
  public  static int  animId;
  public  static int  animFrames;
  private int         moveX;
  private int         moveY;
  private int         moveZ;
  public  static Actor bonusItem;
  public  static int  hintIndex;
  public  static int  activeIndex;
  public  static int  cycleIndex;
  public  static int  freezeTimer;
  private Actor       blockSlots[];
  private Actor       bullets[];
  private static byte bossType;
  private static int  baseWait;
  private boolean     changed;
  private static int  bounds[];
  private Actor       blocks[];
  private TileMap     physics;
  private int         loadedLevel = -1;
  private int         loadVariant;
  private int         cameraMinX;
  private int         baseY;
  private int         cameraOriginX;
  private int         previousMinX;
  private int         leftLimit;
  private int         maxX;
  private int         maxY;
  private int         cameraX;
  private int         cameraY2;
  private int         cameraHint;
  public  int         focusX;
  public  int         viewY;
  private int         backdropIndex;
  private int         iconSpacing;
  private int         hudHeight;
  private int         hudOffsetY;
  private int         sideOffset;
  private int         startLeftBound;
  private int         endLeft;
  private int         scrollBase;
  private int         endTop;
  private int         iconX;
  private int         slopeX;
  private int         scrollFactor;
  private Actor       hazards[];
  private Actor       coins[];
  private Actor       ballSprites[];
  public  static int  checkpointCount;
  private Actor       allSprites[];
  private Actor       allies[];
  private Actor       actors[];
  private Actor       flyers[];
  private Actor       altNpcs[];
  private Actor       cursor;
  public  static byte bonusType;
  private static int  lastIndexC;
  private static int  inputFlags;
  private static int  cameraY;
  public static long  frameDelay;            // Verzögerung beim aktuellen Frame
  public long         frameStart;            // Startzeit beim aktuellen Frame
  
  private void loadLevel(int level, int variant)
  {
    try 
    {
      DataInputStream input;
      Class cls = getClass();
      StringBuffer fileName = new StringBuffer();
      String path = "/b"+level;
      // path always begins with "/", so level 3 resolves to "/a/b3"; the background and backdrop
      // names below are built the same way.
      fileName.append(path.startsWith("/") ? "/a" : "/a/").append(path);
      path = fileName.toString();
      input = new DataInputStream(cls.getResourceAsStream(path));
      // One leading byte of the map resource is skipped before TileMap.load reads the rest.
      input.readByte();
      physics = new TileMap(screenWidth, screenHeight);
      physics.load(input);
      physics.setViewSize(screenWidth, screenHeight);
      // The anchor values left by the loader, plus one, become the width and height passed to
      // setBounds, and the anchors are reset to zero.
      int w = physics.anchorX + 1;
      physics.anchorX = 0;
      int h = physics.anchorY + 1;
      physics.anchorY = 0;
      physics.setBounds(0, 0, w, h);
      input.close();
      // Slots 7 (backdrop) and 8 (background) still hold the previous level's images until they
      // are reloaded below.
      GMIDlet.images[7] = null;
      GMIDlet.images[8] = null;
      try 
      {
        // The background resource is chosen by the map's backgroundIndex rather than by the level
        // number, and it is loaded into slot 8 with the given variant.
        loadedLevel = physics.backgroundIndex;
        loadVariant = variant;
        cls = getClass();
        fileName = new StringBuffer();
        path = "/bg"+loadedLevel;
        fileName.append(path.startsWith("/") ? "/a" : "/a/").append(path);
        path = fileName.toString();
        input = new DataInputStream(cls.getResourceAsStream(path));
        GMIDlet.loadImages(input, GMIDlet.images, GMIDlet.imageInfo, 8, loadVariant, false);
        input.close();
        physics.backgroundImage = GMIDlet.images[8];
        // Gives the image width in tiles; for example, an image ten tiles wide yields 10.
        physics.backgroundColumns = physics.backgroundImage.getWidth() / TileMap.tileSize;
      }
      catch (Exception e)
      {
        input.close();
      }
      // After a successful load backdropIndex is set to 7, the image slot, so frameWidth and
      // frameHeight can read it; on failure -1 turns parallax off.
      if (backdropIndex >= 0)
      {
        try
        {
          cls = getClass();
          fileName = new StringBuffer();
          path = "/bx"+backdropIndex;
          fileName.append(path.startsWith("/") ? "/a" : "/a/").append(path);
          path = fileName.toString();
          input = new DataInputStream(cls.getResourceAsStream(path));
          GMIDlet.loadImages(input, GMIDlet.images, GMIDlet.imageInfo, 7, -1, false);
          input.close();
          backdropIndex = 7;
        }
        catch (Exception e) { backdropIndex = -1; }
      }
      // The camera centre stays at least half a view away from each map edge. With halfWidth 88
      // and a map 1600 px wide, x runs from 88 to 1512.
      cameraMinX = halfWidth;
      baseY = screenHeight >> 1;
      cameraX = cameraMinX;
      focusX = cameraMinX;
      cameraY2 = baseY;
      viewY = baseY;
      maxX = physics.pixelWidth - halfWidth;
      maxY = physics.pixelHeight - (screenHeight >> 1);
      previousMinX = maxX;
      cameraOriginX = cameraMinX;
      leftLimit = cameraOriginX;
      if (backdropIndex < 0)
      {
        // Without a backdrop the end points equal the camera limits, so both slopes come out as
        // 256, which is 1.0 in 8.8 fixed point.
        startLeftBound = cameraMinX;
        endLeft = physics.pixelWidth - halfWidth;
        scrollBase = baseY;
        endTop = physics.pixelHeight - (screenHeight >> 1);
        slopeX = ((endLeft - startLeftBound) << 8) / (maxX - cameraMinX);
        scrollFactor = ((endTop - scrollBase) << 8) / (maxY - baseY);
      }
      else
      {
        // The backdrop frame size sets how far it scrolls. With iconSpacing 240, sideOffset 1,
        // halfWidth 88 and maxX 1512, endLeft is 152 and slopeX is (64 << 8) / 1424 = 11, so the
        // backdrop moves about 11/256 as far as the camera.
        iconSpacing = GMIDlet.frameWidth(backdropIndex);
        hudHeight = GMIDlet.frameHeight(backdropIndex);
        if (cameraMode == 6)
        {
          // The width is clamped to at most 300 and then raised to the screen width, so on screens
          // wider than 300 px the screen width wins.
          if (iconSpacing > 300) iconSpacing = 300;
          if (iconSpacing < screenWidth) iconSpacing = screenWidth;
        }
        startLeftBound = cameraMinX;
        endLeft = (iconSpacing * sideOffset) - halfWidth;
        slopeX = ((endLeft - startLeftBound) << 8) / (maxX - cameraMinX);
        // Outside mode 3 scrollFactor is not recomputed and keeps the value it had before.
        if (cameraMode == 3)
        {
          scrollBase = baseY;
          endTop = (hudHeight * sideOffset) - (screenHeight >> 1);
          scrollFactor = ((endTop - scrollBase) << 8) / (maxY - baseY);
        }
      }
    }
    catch (Exception e) { }
  }
  
  /**
   * Reads one actor script per slot and converts its tile start to pixels: x becomes the tile
   * centre (tile * 16 + 8) and y the bottom of the tile ((tile + 1) * 16), so tile (3, 5) starts
   * at (56, 96). For types 68 and 69, a start coordinate of zero or less keeps the position the
   * script already set. Graphics are requested per actor and loaded in one batch after the loop.
   */
  private void readSprites(DataInputStream input, Actor[] spriteSlots, byte type)
  {
    try
    {
      for (int i = 0; i < spriteSlots.length; i++)
      {
        Actor sprite = new Actor();
        sprite.loadSpriteScript(input);
        sprite.loaded = true;
        // Kachel- in Pixelkoordinaten umrechnen
        switch (type) 
        {
          case 68:
          case 69:
            if (sprite.startX <= 0)
              sprite.startX = (short)sprite.posX;
            else
              sprite.startX = (short)(sprite.startX * 16 + 8);
            if (sprite.startY <= 0)
              sprite.startY = (short)sprite.posY;
            else
              sprite.startY = (short)((sprite.startY + 1) * 16);
            break;
          default:
            sprite.startX = (short)(sprite.startX * 16 + 8);
            sprite.startY = (short)((sprite.startY + 1) * 16);
            break;
        }
        sprite.posX = sprite.startX;
        sprite.posY = sprite.startY;
        // A negative start variant defaults both the facing and the stored start variant to 1.
        if (sprite.startVariant > -1)
          sprite.direction = sprite.startVariant;
        else
          sprite.direction = sprite.startVariant = 1;
        sprite.sequenceOverride = -1;
        // The idle sequence is set and stepped once before resetPosition, so the actor starts in
        // that sequence.
        if (sprite.idleSequence >= 0)
        {
          sprite.setSequence(sprite.idleSequence);
          sprite.update();
        }
        sprite.resetPosition();
        // Actors with a half width of 16 are moved 8 px right, and the 8.8 fixed-point copy of x
        // is refreshed to match.
        if (sprite.halfWidth == 16)
        {
          sprite.startX += 8;
          sprite.posX += 8;
          sprite.fixedX = sprite.posX << 8;
        }
        // Script velocities are scaled into 8.8 units: an initVelX of 10 gives 10 * 16 = 160,
        // shifted to 40960, then divided by 10 and 22 to give 186.
        sprite.fixedVelX = ((sprite.initVelX * 16) << 8) / 10 / 22;
        sprite.fixedVelY = ((sprite.initVelY * 16) << 8) / 10 / 22;
        sprite.startState = sprite.initialState;
        Actor.requestSprite(sprite.spriteIndex);
        sprite.behaviourType = type;
        spriteSlots[i] = sprite;
      }
    }
    catch (Exception e) { }
    // Still runs when a read failed partway, so the sprites requested before the failure are
    // loaded and later slots stay null.
    if (spriteSlots != null && spriteSlots.length > 0)
      Actor.loadRequestedSprites();
  }
  
  public final void unload()
  {
    // Sprites are released before the image slots are cleared; both must happen before the next
    // loadLevel.
    freeSprites();
    GMIDlet.images[7] = null;
    GMIDlet.images[8] = null;
  }
  
  private void freeSprites()
  {
    // Every list is released and nulled in turn; one exception stops the remaining lists.
    try
    {
      if (player != null) player = freeSprite(player);
      if (bonusItem != null) bonusItem = freeSprite(bonusItem);
      if (cursor != null) cursor = freeSprite(cursor);
      if (blockSlots != null)
      {
        for (int i = 0; i < blockSlots.length; i++)
          blockSlots[i] = freeSprite(blockSlots[i]);
      }
      if (blocks != null)
      {
        for (int i = 0; i < blocks.length; i++)
          blocks[i] = freeSprite(blocks[i]);
      }
      if (ballSprites != null)
      {
        for (int i = 0; i < ballSprites.length; i++)
          ballSprites[i] = freeSprite(ballSprites[i]);
      }
      if (allSprites != null)
      {
        for (int i = 0; i < allSprites.length; i++)
          allSprites[i] = freeSprite(allSprites[i]);
      }
      if (hazards != null)
      {
        for (int i = 0; i < hazards.length; i++)
          hazards[i] = freeSprite(hazards[i]);
      }
      if (coins != null)
      {
        for (int i = 0; i < coins.length; i++)
          coins[i] = freeSprite(coins[i]);
      }
      if (allies != null)
      {
        for (int i = 0; i < allies.length; i++)
          allies[i] = freeSprite(allies[i]);
      }
      if (bullets != null)
      {
        for (int i = 0; i < bullets.length; i++)
          bullets[i] = freeSprite(bullets[i]);
      }
      if (flyers != null)
      {
        for (int i = 0; i < flyers.length; i++)
          flyers[i] = freeSprite(flyers[i]);
      }
      if (altNpcs != null)
      {
        for (int i = 0; i < altNpcs.length; i++)
          altNpcs[i] = freeSprite(altNpcs[i]);
      }
      if (actors != null)
      {
        for (int i = 0; i < actors.length; i++)
          actors[i] = freeSprite(actors[i]);
      }
    }
    catch (Exception e) { }
  }
  
  /**
   * Always returns null, so callers clear their reference in the same assignment that releases the
   * graphics.
   */
  private Actor freeSprite(Actor sprite)
  {
    if (sprite != null)
      Actor.releaseSprite(sprite.spriteIndex);
    return null;
  }
  
  /**
   * Makes the current pose the respawn point; with eventPos the x comes from TileMap.lastEventX
   * instead of the player.
   */
  private final void setPlayerPose(boolean eventPos)
  {
    player.startX = (short)(eventPos ? TileMap.lastEventX : player.posX);
    player.startY = (short)player.posY;
    player.startVariant = player.direction;
  }
  
  /**
   * Also keeps a copy in moveX, moveY and moveZ, which respawn restores once the lives run out.
   */
  private final void savePlayerPose(boolean eventPos)
  {
    setPlayerPose(eventPos);
    moveX = player.startX;
    moveY = player.startY;
    moveZ = player.startVariant;
  }
  
  /**
   * Only acts while autoPlay is set, debug mode is off and no animation phase (14) is running. The
   * sequence is applied to the player at once only for sequence 22 or in mode 2; otherwise just
   * the reset counter is set. animFrames counts up from 1 - frameCount, so 5 frames start at -4.
   */
  private final void startAnimation(int sequenceIndex, int frameCount)
  {
    if (!autoPlay) return;
    if (debugMode)
      return;
    if (phase != 14)
    {
      player.resetCounter = sequenceIndex;
      if (sequenceIndex == 22 || cameraMode == 2) 
      {
        animId = sequenceIndex;
        player.setSequence(sequenceIndex);
        player.update();
      }
      animFrames = -1 * frameCount + 1;
      updateLayout();
      phase = 14;
      Dispatcher.play(16);
    }
  }
  
  private final void startIdle()
  {
    if (!autoPlay) return;
    if (debugMode)
      return;
    // Skips the call when the idle animation 10 is already running, so the sound and the ally
    // reset happen once.
    if (animId != 10)
    {
      player.resetCounter = 10;
      animId = 10;
      animFrames = -1;
      updateLayout();
      phase = 13;
      if (allies != null)
        for (int i = 0; i < allies.length; i++)
         if (allies[i].active)
           allies[i].active = false;
      Dispatcher.play(15);
    }
  }
  
  /**
   * In mode 8 the player never respawns and the game returns to the menu. Otherwise one life is
   * used; when it goes below zero the lives are refilled to 3 and the pose saved by savePlayerPose
   * is restored. Then the player, allies, blocks, enemies and balls are reset for the retry.
   */
  private final void respawn()
  {
    if (cameraMode == 8) 
    {
      phase = 0;
      animId = 0;
      exitToMenu();
      return;
    }
    livesLeft--;
    if (livesLeft < 0)
    {
      livesLeft = 3;
      player.startX = (short)moveX;
      player.startY = (short)moveY;
      player.startVariant = (short)moveZ;
      // Liegt der Startpunkt in festem Gelaende, nach oben versetzen
      if (physics.isSolidAt(player.startX, player.startY))
      {
        player.startY -= 16;
        if (physics.isSolidAt(player.startX, player.startY))
          player.startY -= 8;
      }
    }
    for (int i = 0; i < allies.length; i++)
      allies[i].active = false;
    player.reinitialize();
    updateLayout();
    inputFlags = 0;
    cameraY = 0;
    phase = 0;
    player.setSequence(0);
    player.resetCounter = 0;
    animId = 0;
    bonusItem.active = false;
    for (int i = 0; i < blocks.length; i++)
    {
      // Blocks whose reset counter is 8 keep their state across a respawn.
      if (blocks[i].resetCounter != 8)
        blocks[i].reinitialize();
    }
    if (bullets != null)
    {
      for (int i = 0; i < bullets.length; i++)
        resetEnemy(i);
    }
    for (int i = 0; i < blockSlots.length; i++)
      blockSlots[i].reinitialize();
    for (int i = 0; i < ballSprites.length; i++)
    {
      // Balls that are inactive or past sequence 0 are reset, which also clears the cursor
      // selection.
      if (!ballSprites[i].active || ballSprites[i].currentSequenceIndex > 0)
      {
        ballSprites[i].reinitialize();
        cursorIndex = -1;
      }
    }    
  }
  
  /**
   * Advances the game one frame and paces it to about 70 ms. The first time tickCount exceeds 1,
   * the camera is locked, the menu is removed, a repaint is forced, the start sound plays and
   * script itemA runs if set. Once exiting is set only the frame pacing still runs.
   */
  public final boolean tick()
  {
    if (!cameraLocked && tickCount > 1)
    {
      cameraLocked = true;
      ((GameScreen)canvas).setMenu(null);
      ((Canvas)canvas).serviceRepaints();
      Dispatcher.play(GameScreen.startMode);
      if (itemA >= 0)
        runScript(itemA, (short)0, (short)0);
    }
    frameStart = System.currentTimeMillis();
    tickCount++;
    if (!exiting)
    {
      // Scripts are paused while a message box is showing, unless it is a dialog.
      if (messages == null || dialogOpen)
      {
        for (int i = 0; i < animData.length; ++i)
          stepScript(i);
      }
      // Copies this tick's input so the render routines can test bit 0x10 after handleInput has
      // changed inputFlags.
      cameraY = inputFlags;
      if (messages != null)
        handleInput();
      switch (cameraMode)
      {
        case 1:
        case 8:
          updateFrame();
          break;
        case 2:
          renderPlatform();
          break;
        case 3:
          updateScrolling();
          break;
        case 5:
          renderScroller();
          break;
        case 6:
          updateLevelMode6();
          break;
        case 7:
          renderRunner();
          break;
      }
      ((Canvas)canvas).repaint();
      ((Canvas)canvas).serviceRepaints();
    }
    // Bildrate auf etwa 70 ms pro Frame begrenzen
    frameDelay = (frameStart + 70) - System.currentTimeMillis();
    // For example, a frame that took 25 ms waits 45 ms; a frame that took 80 ms only yields the
    // thread.
    if (frameDelay > 0)
    {
      synchronized (this)
      {
        try { this.wait(frameDelay); }
        catch (InterruptedException e) { }
      }
    }
    else
      Thread.yield();
    return redrawPending;
  }
  
  /**
   * Pages through messages zoneIndex lines at a time and decides when the box closes. With 7 lines
   * and zoneIndex 3, firstLine goes 0, 3, 6, and another advance key (0x80) at 6 sets next because
   * 9 is not below 7. Bit 0x20 moves back, never below 0, and bit 0x40 moves forward but never
   * closes the box.
   */
  private void handleInput()
  {
    boolean next = false;
    if (inputFlags != 0)
    {
      if ((inputFlags & 0x20) != 0)
      {
        if ((firstLine -= zoneIndex) < 0)
          firstLine = 0;
      }
      else if ((inputFlags & 0x40) != 0)
      {
        if (firstLine + zoneIndex < messages.length)
          firstLine += zoneIndex;
      }
      else if ((inputFlags & 0x80) != 0)
      {
        if (firstLine + zoneIndex < messages.length)
          firstLine += zoneIndex;
        else
          next = true;
      }
      else if (cameraMode == 0 && (inputFlags & 8) != 0)
      {
        if (firstLine + zoneIndex < messages.length)
        {
          firstLine += zoneIndex;
          inputFlags = 0;
          cameraY = 0;
        }
      }
      else
      {
        // In mode 0 bit 0x100 returns early, so neither refreshMessages nor the countdown check
        // runs on that tick.
        if (cameraMode == 0 && (inputFlags & 0x100) != 0)
          return;
        if ((inputFlags & 0x110) != 0)
        {
          // With bit 0x100 and ammo left, script comboTimer is stepped and the box closes;
          // otherwise the key pages on or closes on the last page.
          if ((inputFlags & 0x100) != 0 && ammo > 0)
          {
            stepScript(comboTimer);
            next = true;
          }
          else if (firstLine + zoneIndex < messages.length)
          {
            firstLine += zoneIndex;
            inputFlags = 0;
            cameraY = 0;
          }
          else
            next = true;
        }
      }
      refreshMessages();
    }
    if (countdown >= 0)
    {
      // Values 1, 4 to 9 and 20 close the box once the player's reset counter equals countdown.
      // Values 2 and 3 close it at once when the counter is 2 or 3. Value 100 counts lastIndexC
      // down each tick. Value 101 waits for bit 0x10 or 0x100 and consumes all other input.
      switch (countdown)
      {
        case 1:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 20:
          if (countdown == player.resetCounter)
          {
            next = true;
            countdown = -1;
          }
          break;
        case 2:
        case 3:
          if (player.resetCounter == 3 || player.resetCounter == 2)
          {
            countdown = -1;
            clearLevelData();
            autoPlay = true;
            // Returns from the dialog form of a phase to the normal one; for example, 15 becomes
            // 5, while 13 and phases from 66 up are kept.
            if (phase >= 10 && phase != 13 && phase < 66)
              phase -= 10;
            dialogOpen = false;
            bonusItem.active = false;
          }
          break;
        case 100:
          if (lastIndexC-- == 0)
          {
            next = true;
            countdown = -1;
            lastIndexC = -1;
          }
          else if (next)
          {
            countdown = -1;
            lastIndexC = -1;
          }
          break;
        case 101:
          if ((inputFlags & 0x10) != 0)
          {
            countdown = -1;
            clearLevelData();
            if (autoAdvance)
            {
              autoPlay = true;
              if (phase >= 10 && phase != 13 && phase < 66)
                phase -= 10;
            }
            // Leaves only bit 0x10 set, so the same key press is not taken as a new action by the
            // game.
            inputFlags = 0x10;
            dialogOpen = false;
            return;
          }
          else if ((inputFlags & 0x100) != 0)
          {
            countdown = -1;
            return;
          }
          inputFlags = 0;
          return;
      }
    }
    // A dialog stays open even when next is set; bit 0x10 is cleared so the closing press does not
    // carry into play.
    if (next && !dialogOpen)
    {
      clearLevelData();
      if (autoAdvance)
      {
        autoPlay = true;
        if (phase >= 10 && phase != 13 && phase < 66)
          phase -= 10;
      }
      if (bonusItem != null)
        bonusItem.active = false;
      dialogOpen = false;
      inputFlags &= ~0x10;
    }
  }
  
  private static final void clearLevelData()
  {
    messages = null;
    firstLine = 0;
    boxHeight = -1;
    lastSelected = -1;
    loaded = false;
  }
  
  /**
   * bonusType 0 moves to the next level and raises GameScreen.gameLevel; -1 to -3 leave the game;
   * any other value is started as a level number.
   */
  private final void processPendingCommand()
  {
    if (bonusType == 0)
      startLevel(++GameScreen.gameLevel, true);
    else if (bonusType == -1)
      leave(true);
    else if (bonusType == -2)
      leave(true);
    else if (bonusType == -3)
      leave(true);
    else
      startLevel(bonusType, true);
  }
  
  public final void handleCommand(String command)
  {
    if (command.equals("66*"))
    {
      // activeIndex cycles 0, 1, 2, 3, -1; for example, going from 3 to -1 makes cycleIndex -2.
      if (++activeIndex > 3)
        activeIndex = -1;
      cycleIndex = activeIndex - 1;
      if (cycleIndex > 2)
        cycleIndex = 0;
    }
    else if (command.equals("44*"))
    {
      debugMode = !debugMode;
    }
    else if (command.equals("74*"))
    {
    }
    else if (command.equals("51*"))
    {
      if (cameraMode == 8)
        advance();
      else
        leave(true);
    }
    else if (command.equals("53*"))
    {
      // Setting exiting stops the per-tick updates, and cameraMode -1 matches no update routine
      // until startLevel sets a new mode.
      exiting = true;
      cameraMode = -1;
      startLevel(angleTable[GameScreen.gameLevel], false);
      inputFlags = 0;
    }
    else if (command.equals("52*"))
    {
      checkpointX = savedCheckpointX;
      baseZ = savedY;
      baseY2 = 1;
      livesLeft = 3;
    }
    else if (command.equals("21*"))
      baseWait = 1;
  }
  
  private final void renderPlatform()
  {
    // changed suspends all updates for this mode. The updates run in a fixed order: player,
    // bullets, riders and enemies first, then object triggers and the camera, and effects last so
    // they use the new view.
    if (changed) return;
    updatePlayerState();
    updateBullet();
    updateRiders();
    updateEnemies2();
    updateEnemies3();
    physics.triggerObjects(player, (cameraY & 0x10) != 0);
    updateCameraTarget();
    moveCamera();
    if (backdropIndex >= 0)
    {
      startLeftBound = 0;
      // The backdrop is placed relative to the midpoint of bounds[0] and bounds[2] plus 8, and its
      // vertical offset is bounds[3] minus viewY minus half the backdrop height.
      iconX = focusX - ((bounds[0] + bounds[2]) >> 1) + 8;
      hudOffsetY = bounds[3] - viewY - (hudHeight >> 1);
    }
    updateEffects();
  }
  
  private final void renderRunner()
  {
    if (changed) return;
    updatePlayerState();
    updateBullet();
    updateEnemies2();
    physics.triggerObjects(player, (cameraY & 0x10) != 0);
    if (autoPlay)
    {
      cameraHint = 9;
      if (!isBlockedAt(player, -1))
      { // Figur innerhalb der Levelgrenzen halten
        // Keeps the player within 8 px of the outer view edges. With leftLimit 88 and halfWidth
        // 88, the smallest x is 8.
        player.posX = (player.posX < leftLimit - halfWidth + 8 ? leftLimit - halfWidth + 8 : 
                      (player.posX > maxX + halfWidth - 8 ? maxX + halfWidth - 8 : player.posX));
        if (player.posY < player.height)
        {
          player.posY = player.height;
          player.fixedVelY = 0;
        }
        else if (player.posY > maxY + (screenHeight >> 1))
        {
          respawn();
        }
        // The 8.8 fixed-point positions are rebuilt from the clamped pixel values, so the next
        // physics step starts from the clamped place.
        player.fixedY = player.posY << 8;
        player.fixedX = player.posX << 8;
        cameraHint = 28;
      }
      if (blockSlots[1].active && blockSlots[1].currentSequenceIndex != 5 &&
	               blockSlots[1].currentSequenceIndex != 4)
      {
        // The camera aims midway between the player and blockSlots[1]'s bounding-box centre,
        // clamped to bounds; for example, 300 and 400 give 350. It then stays within half a screen
        // of the player.
        int ox = blockSlots[1].posX + ((blockSlots[1].getLeftBound()+blockSlots[1].getRightBound()) >> 1);
        if (ox < bounds[0]) ox = bounds[0];
        if (ox > bounds[2]) ox = bounds[2];
        cameraX = (ox + player.posX) >> 1;
        if (cameraX < player.posX - halfWidth) cameraX = player.posX - halfWidth;
        if (cameraX > player.posX + halfWidth) cameraX = player.posX + halfWidth;
      }
      else if (blockSlots[0].active && blockSlots[0].currentSequenceIndex != 5)
        cameraX = (blockSlots[0].posX + player.posX) >> 1;
      else
        cameraX = player.posX + (player.direction == 1 ? (screenWidth >> 2) : -(screenWidth >> 2));
      // Looks up a quarter screen while rising fast (velocity below -1501) and down a quarter
      // while falling fast (above 1800); otherwise it aims an eighth screen plus 16 px above the
      // player.
      cameraY2 = player.posY + 
           (player.fixedVelY < -1501 ? -(screenHeight >> 2) :
               (player.fixedVelY > 1800 ? (screenHeight >> 2) : -((screenHeight >> 3)+16)));
      // While rising, the target is never set lower than the current view.
      if (player.fixedVelY < 0 && cameraY2 > viewY)
        cameraY2 = viewY;
      // Bit 2 while standing still aims below the player.
      if ((inputFlags & 2) != 0 && player.fixedVelY == 0)
        cameraY2 = player.posY + (screenHeight >> 3) + 16;
    }
    moveCamera();
    updateEffects();
  }
  
  private final void renderScroller()
  {
    if (changed) return;
    updatePlayerState();
    updateBullet();
    updateBosses();
    physics.triggerObjects(player, (cameraY & 0x10) != 0);
    // For boss type 91 the general camera target is used and the rest of the scroller logic is
    // skipped.
    if (bossType == 91)
      updateCameraTarget();
    else if (autoPlay)
    { 
      cameraHint = 8;
      if (!isBlockedAt(player, -1))
      { // Figur innerhalb der Levelgrenzen halten
        player.posX = (player.posX < leftLimit - halfWidth + 8 ? leftLimit - halfWidth + 8 : 
                      (player.posX > maxX + halfWidth - 8 ? maxX + halfWidth - 8 : player.posX));
        if (player.posY < player.height)
        {
          player.posY = player.height;
          player.fixedVelY = 0;
        }
        else if (player.posY > maxY + (screenHeight >> 1))
        {
          respawn();
        }
        player.fixedY = player.posY << 8;
        player.fixedX = player.posX << 8;
        cameraHint = 28;
      }
      Actor sprite;
      if ((sprite = blockSlots[0]).timerLimit > 0 &&
          sprite.currentSequenceIndex != 16)
      {
        int ox = sprite.posX + ((sprite.getLeftBound()+sprite.getRightBound()) >> 1);
        // The centre snaps to the bounds edge when either it or the sprite x is within 32 px of
        // that edge.
        if (ox < bounds[0] + 32 || sprite.posX < bounds[0] + 32)
          ox = bounds[0];
        if (ox > bounds[2] - 32 || sprite.posX > bounds[2] - 32)
          ox = bounds[2];
        // The player term is biased 48 px toward the facing direction, and the result stays within
        // half a screen, less 8 px, of the player.
        cameraX = (ox + player.posX + (player.direction == 1 ? 48 : -48)) >> 1;
        if (cameraX < player.posX - halfWidth + 8) cameraX = player.posX - halfWidth + 8;
        if (cameraX > player.posX + halfWidth - 8) cameraX = player.posX + halfWidth - 8;
      }
      else
        cameraX = player.posX + (player.direction == 1 ? (screenWidth >> 2) : -(screenWidth >> 2));
      // The target starts at half the screen height plus 8 and is raised to at least posY minus
      // half the screen plus 32; with a 208 px screen and posY 300, that gives 228.
      cameraY2 = (screenHeight >> 1) + 8;
      if (cameraY2 < player.posY - (screenHeight >> 1) + 32)
        cameraY2 = player.posY - (screenHeight >> 1) + 32;
      if ((inputFlags & 2) != 0 && player.fixedVelY == 0)
        cameraY2 = player.posY + (screenHeight >> 3) + 16;
    }
    moveCamera();
    if (backdropIndex >= 0)
    {
      startLeftBound = 0;
      // Same backdrop placement as renderPlatform, but offset by 48 instead of 8.
      iconX = focusX - ((bounds[0] + bounds[2]) >> 1) + 48;
      hudOffsetY = bounds[3] - viewY - (hudHeight >> 1);
    }
    updateEffects();
  }
}
