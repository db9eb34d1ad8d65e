/*
 * Drives the whole application: a splash image, a menu system built from Menu and Item objects,
 * and a battle game handled by BattleScreen. Painting branches on the state field, and a worker
 * thread branches on runState. The first call to run makes the canvas current and starts a thread
 * that re-enters run. That thread then either paces menu frames at about 70 ms or hands each tick
 * to the game. Keys go straight to the game or wait in pendingKey for the menu loop. Settings are
 * kept as one record in the record store, and text is read from per-language resources under /b.
 */
package app.battle;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import wrapper.WrapperMIDlet;

public class MainCanvas extends FullCanvas implements Runnable
  {
  /**
   * Set by the constructor; loadStrings reaches the canvas through this static, so it needs a
   * constructed instance.
   */
  public static MainCanvas instance = null;

  /**
   * Wall-clock time after which the menu loop plays sound 0 once; Long.MAX_VALUE means disarmed.
   * consumeInputEvent arms it one second after the canvas is shown again.
   */
  public long timeoutAt = Long.MAX_VALUE;
  public static GMIDlet midlet;
  public static Graphics graphics;
  public static BattleScreen game;
  public final Display display;
  public Image splash;
  /**
   * Counts 1500 ms splash periods; checkSplashTimeout ends the splash at the first one.
   */
  public byte splashTicks;
  public static Item itemStyle;
  public static int width;
  public static int height;

  /**
   * Paint mode: -3 splash, -1 after the splash or reset, 1 game rendering, 2 menu.
   */
  public int state = -3;
  /**
   * Worker phase: 1 start, 2 init, 3 menu loop, 4 enter game, 5 game loop; the outer loop in run
   * ends when it is -1.
   */
  public int runState = 1;
  private StringBuffer keyBuffer = new StringBuffer( 3 );
  private boolean collectingKeys;
  public static boolean debugMode = false;
  public static boolean slowMode = false;
  public static int debugLevel;
  public static int debugSubLevel;
  public static Thread thread;
  /**
   * Holds the latest key not sent straight to the game; the running loop reads and zeroes it, so
   * only the last key between two reads is acted on.
   */
  public int pendingKey;
  public long shownAt;
  /**
   * A non-zero value tells consumeInputEvent that the canvas was hidden since its last check.
   */
  public long hiddenAt;
  private final Object paintLock = new Object();
  /**
   * Used as a timed sleep for frame pacing and for the wait until the canvas is shown again.
   */
  private final Object sleepLock = new Object();
  public static int scratchA;
  public static int scratchB;

  public static int lastLevelIndex = 0;
  public static int selectedIndex = 0;
  /**
   * Indexed by line number when loadMenuText builds section 10; a positive entry adds an icon item
   * before that line.
   */
  private static final byte[] keyHints = { 13, 15, 25, -1, -1, -1, -1, -1 };
  public Menu currentScreen;
  public Menu rootScreen;
  public static int startupMode;
  /**
   * The low two bits hold the sound volume level (0 means silent), and higher bits are single
   * switches read by getFlagBit. The start value 5 gives volume 1 plus the bit of value 4.
   */
  public static byte flags;
  public static String[] strings;
  public static byte langCount;
  public static byte langIndex;
  public static String[] langCodes;
  public static String portalUrl;
  private static long startTime;
  private static int sessionStart;
  private static int sessionSalt;
  public boolean dismissed;
  public static String demoMessage;
  public static boolean demoMode;
  public static String demoUrl;
  /**
   * While true, paint draws nothing. repaintNow clears it for one paint, and paint sets it again,
   * so only repaints made through repaintNow reach the screen.
   */
  private static boolean repaintPending;


  static
    {
    byte[] reserved = { 33, 66, 100 };
    flags = 5;
    // Starting as true keeps every paint empty until the first repaintNow.
    repaintPending = true;
    }


  public MainCanvas( final GMIDlet midlet )
    {
    startTime = System.currentTimeMillis();
    this.midlet = midlet;
    // The display comes from the wrapper MIDlet, not from the GMIDlet passed in.
    display = Display.getDisplay( WrapperMIDlet.getInstance() );
    instance = this;
    Menu.screen = this;
    // -1 marks that no language is chosen yet; loadLanguages checks for a negative value.
    langIndex = -1;
    }

  public final void startGame()
    {
    // On the first pass runState is 1, so run only shows the canvas and starts the worker thread,
    // and this call returns at once.
    run();
    }

  public final void paint( Graphics graphics )
    {
    if ( repaintPending )
      {
      return;
      }
    repaintPending = true;
    // The shared static Graphics fields are refreshed on each paint so that other classes draw on
    // the Graphics of the current paint call.
    this.graphics = graphics;
    GMIDlet.graphics = this.graphics;
    BattleScreen.graphics = this.graphics;
    if ( state == 1 )
      {
      game.render();
      return;
      }
    if ( state == -3 )
      {
      drawSplash();
      return;
      }
    if ( state == -1 )
      {
      drawError();
      return;
      }
    if ( currentScreen != null )
      {
      drawBackground();
      // Bit 2 is set when the options menu holds the language chooser; that menu is painted under
      // paintLock.
      if ( ( currentScreen.wrapFlag & 2 ) != 0 )
        {
        synchronized ( paintLock )
          {
          currentScreen.paint( GMIDlet.graphics );
          }
        }
      else
        {
        currentScreen.paint( graphics );
        }
      drawOverlay();
      }
    }

  public void drawSplash()
    {
    int screenWidth = getWidth();
    int screenHeight = getHeight();
    graphics.setColor( 2377373 );
    graphics.fillRect( 0, 0, screenWidth, screenHeight );
    int centerX = screenWidth / 2;
    int centerY = screenHeight / 2;
    if ( splash != null )
      {
      // Anchor 3 is HCENTER|VCENTER, so the image is centered on the screen.
      graphics.drawImage( splash, centerX, centerY, 3 );
      }
    }


  public void drawBackground()
    {
    GMIDlet.graphics.setColor( 931681 );
    GMIDlet.graphics.fillRect( 0, 0, width, height );
    }

  public void drawOverlay()
    {
    }

  public void drawSelection( Graphics graphics, int centerMode, Menu menu, Item node, boolean selected )
    {
    // Only menus built by createScreen mode 3 (the language list) draw a highlight box, since
    // originX holds the creating mode.
    if ( menu.originX == 3 && selected )
      {
      int x0 = 0;
      int savedColor = graphics.getColor();
      int y0 = 0;
      int boxHeight = node.getHeight3() + 2;
      if ( ( centerMode & 1 ) != 0 )
        {
        // When bit 1 of centerMode is set, coordinates are relative to the screen center. For
        // example, width 240 gives x0 = -120, so the box spans from -116 with width 232.
        x0 = 0 - ( width >> 1 );
        }
      graphics.setColor( 2577467 );
      graphics.fillRect( x0 + 4, node.posY - 2, width - 8, boxHeight );
      graphics.setColor( 5085549 );
      graphics.drawRect( x0 + 4, node.posY - 2, width - 8, boxHeight );
      graphics.setColor( savedColor );
      }
    }

  public final int getExtraHeight( final Item node )
    {
    return 0;
    }

  public void drawError()
    {
    }

  /**
   * event is a start timestamp. With splashTicks 0 the threshold is 1500 ms, and the first expiry
   * always moves state to -1 and drops the image. The method returns false on every path.
   */
  public final boolean checkSplashTimeout( final long event )
    {
    long now = System.currentTimeMillis() - event;
    long threshold = ( splashTicks + 1 ) * 1500;
    if ( state != -3 || now <= threshold )
      {
      return false;
      }
    splashTicks++;
    if ( splashTicks >= 1 )
      {
      state = -1;
      splash = null;
      }
    repaintNow();
    return false;
    }

  public void onReady()
    {
    }

  public final void showNotify()
    {
    shownAt = System.currentTimeMillis();
    }

  public final void hideNotify()
    {
    hiddenAt = System.currentTimeMillis();
    // Zeroing shownAt makes consumeInputEvent wait until showNotify sets it again.
    shownAt = 0L;
    timeoutAt = Long.MAX_VALUE;
    SoundPlayer.stop();
    if ( game != null )
      {
      game.lockInput();
      }
    }

  public final void run()
    {
    long frameTimer = 0L;
    width = getWidth();
    height = getHeight();
    while ( runState != -1 )
      {
      switch ( runState )
        {
        // This runs on the caller's thread and returns right after starting the worker, so the
        // caller is not blocked; the worker re-enters run and finds runState 2.
        case 1:
          if (display.getCurrent() != this) {
                  display.setCurrent( this);
              }
          runState = 2;
          thread = new Thread( this );
          thread.start();
          return;
        case 2:
          // Clearing the volume bits also calls SoundPlayer.stop.
          setFlagBits( 3, 0 );
          onReady();
          runState = 3;
          break;
        case 3:
          while ( runState == 3 ) 
            {
            consumeInputEvent();
            long start, elapsed;
            int lastClicked;
            // The assignment captures the frame start time, which is used later for pacing.
            if ( ( start = System.currentTimeMillis() ) > timeoutAt )
              {
              timeoutAt = Long.MAX_VALUE;
              if ( !SoundPlayer.muted )
                {
                SoundPlayer.play( 0 );
                }
              }
            // The key is taken and cleared before handling, so a key set while onScreenKey runs is
            // kept for the next frame.
            lastClicked = pendingKey;
            pendingKey = 0;
            if ( lastClicked != 0 )
              {
              onScreenKey( lastClicked );
              }
            repaintNow();
            elapsed = System.currentTimeMillis() - start;
            Thread.yield();
            // Each frame waits for the rest of 70 ms. For example, 25 ms of work gives a 45 ms
            // wait.
            if ( elapsed < 70L )
              {
              synchronized ( sleepLock )
                {
                try
                  {
                  sleepLock.wait( 70L - elapsed );
                  }
                catch ( InterruptedException interruptedexception )
                  {
                  }
                }
              }
            }
          break;
        case 4:
          game.enterScreen();
          // Drops any key left over from the menu so that it does not reach the game.
          pendingKey = 0;
          runState = 5;
          break;
        case 5:
          while ( runState == 5 ) 
            {
            boolean result = consumeInputEvent();
            // Opens the pause menu (mode 9) after the canvas was hidden, or on soft key -6 outside
            // stages 34 and 31. The hide path already stopped sound in hideNotify, so only the key
            // path stops it here.
            if ( ( result || pendingKey == -6 && BattleScreen.stage != 34 && BattleScreen.stage != 31 ) )
              {
              pendingKey = 0;
              runState = 3;
              game.lockInput();
              setScreen( createScreen( 9, null ) );
              if ( !result )
                {
                SoundPlayer.stop();
                }
              break;
              }
            // A true result from tick ends the game: the screen is left, settings are saved and
            // onExit runs.
            if ( !game.tick() )
              {
              continue;
              }
            game.leaveScreen();
            game = null;
            saveState();
            onExit();
            break;
            }
          break;
        }
      }
    SoundPlayer.stop();
    GMIDlet object = midlet;
    // Reached once runState is -1; the wrapper is told that the application is finished.
    WrapperMIDlet.getInstance().handleNotifyDestroyed();
    }

  public void onScreenKey( final int keyCode )
    {
    if ( currentScreen != null )
      {
      currentScreen.handleKey( keyCode );
      }
    }

  public final void keyPressed( int keyCode )
    {
    // '#' starts a three-key debug code
    if ( collectingKeys )
      {
      // Key codes are kept as characters so that the three-key sequence can be compared with
      // string literals.
      keyBuffer.append( (char) keyCode );
      if ( keyBuffer.length() == 3 )
        {
        String capturedKeys;
        if ( ( capturedKeys = keyBuffer.toString() ).equals( "55*" ) && game != null )
          {
          BattleScreen.tutorialMode = false;
          game.setSkipMode( false );
          }
        else if ( capturedKeys.equals( "56*" ) && game != null )
          {
          BattleScreen.tutorialMode = false;
          game.setSkipMode( true );
          }
        else if ( capturedKeys.equals( "57*" ) )
          {
          try
            {
            String storeName = "op";
            // Deletes the saved-settings store and then quits.
            RecordStore.deleteRecordStore( ( new StringBuffer( "b_" ) ).append( storeName ).toString() );
            }
          catch ( RecordStoreException recordStoreException )
            {
            }
          midlet.destroyApp( true );
          }
        else if ( capturedKeys.equals( "58*" ) && game != null )
          {
          game.activeUnit.hp = game.activeUnit.maxHp;
          }
        else if ( capturedKeys.equals( "59*" ) && game != null )
          {
          game.activeUnit.actions = game.activeUnit.maxActions;
          }
        else if ( capturedKeys.equals( "60*" ) )
          {
          debugMode = !debugMode;
          }
        else if ( capturedKeys.equals( "61*" ) )
          {
          for ( int i = 0; i < BattleScreen.cellFlags.length; i++ )
            {
            // Clears the bits of value 1 and 4 in every cell flag.
            BattleScreen.cellFlags[ i ] &= 0xfffffffe;
            BattleScreen.cellFlags[ i ] &= 0xfffffffb;
            }
          lastLevelIndex = MainScreen.maxLevel - 1;
          }
        else if ( capturedKeys.equals( "62*" ) )
          {
          if ( game != null )
            {
            game.resetPuzzle();
            game.checkPuzzleSolved();
            }
          }
        else if ( capturedKeys.equals( "63*" ) )
          {
          slowMode = !slowMode;
          if ( slowMode && game != null )
            {
            debugLevel = 5;
            debugSubLevel = 0;
            game.showMessage( MainScreen.getText( debugLevel, debugSubLevel ), 0 );
            }
          }
        else if ( capturedKeys.equals( "64*" ) )
          {
          // Cycles to the next language, wrapping to 0 at langCount.
          if ( ++langIndex == langCount )
            {
            langIndex = 0;
            }
          refreshLanguage();
          }
        else if ( capturedKeys.equals( "65*" ) && game != null )
          {
          game.setState( 19 );
          // A zero code keeps this final key of the sequence from reaching the game.
          keyCode = 0;
          }
        keyBuffer.setLength( 0 );
        collectingKeys = false;
        }
      }
    else if ( keyCode == 35 )
      {
      collectingKeys = true;
      }
    // In game state every key goes to the game, including '#' and keys of a code. The exception is
    // soft key -6 outside stages 34 and 31, which is parked so that the game loop can open the
    // pause menu.
    if ( state == 1 && ( keyCode != -6 || BattleScreen.stage == 34 || BattleScreen.stage == 31 ) )
      {
      game.pressKey( keyCode );
      }
    else
      {
      pendingKey = keyCode;
      }
    }

  public final void keyReleased( final int keyCode )
    {
    if ( state == 1 && game != null )
      {
      game.releaseKey( keyCode );
      }
    }

  /**
   * Hook for data written after the shared header; loadState must read the same data in the same
   * order.
   */
  public void writeState( final DataOutputStream dataOutputStream ) throws Exception
    {
    }

  public void initStrings( final DataInputStream dataInputStream )
    {
    // Labels 43 to 45 name the volume levels offered by the volume selector in createScreen mode
    // 7.
    strings[ 43 ] = "II";
    strings[ 44 ] = "IIII";
    strings[ 45 ] = "IIIIII";
    String input;
    int idx;
    if ( ( idx = ( input = strings[ 41 ] ).indexOf( " " ) ) > -1 )
      {
      char ch = input.charAt( idx + 1 );
      // String.replace swaps every occurrence of the character after the first space, not only
      // that one.
      strings[ 41 ] = input.replace( ch, BitmapFont.normalizeChar( ch ) );
      }
    }

  /**
   * Writes, in order, a byte of flags, a byte of langIndex, a long startTime, two ints and then
   * writeState data; loadRecord reads the same order. Any exception is swallowed.
   */
  public final void saveState()
    {
    try
      {
      ByteArrayOutputStream baos = new ByteArrayOutputStream( 150 );
      DataOutputStream dos;
      ( dos = new DataOutputStream( baos ) ).writeByte( flags );
      dos.writeByte( langIndex );
      dos.writeLong( startTime );
      dos.writeInt( sessionStart );
      dos.writeInt( sessionSalt );
      writeState( dos );
      saveRecord( dos, baos, true );
      return;
      }
    catch ( Exception exception )
      {
      return;
      }
    }

  /**
   * Mask 3 returns the volume level (0 to 3); any other mask returns 1 if any of its bits is set.
   * For example, flags 5 gives getFlagBit(3) = 1, getFlagBit(4) = 1 and getFlagBit(2) = 0.
   */
  public static final int getFlagBit( final int flag )
    {
    if ( flag == 3 )
      {
      return flag & flags;
      }
    if ( ( flag & flags ) > 0 )
      {
      return 1;
      }
    return 0;
    }

  public static final void setFlagBits( int bits, int value )
    {
    int wasSilent = ( flags & 3 ) == 0 ? 1 : 0;
    // For single-switch masks, any non-zero value becomes all ones, so every bit of the mask is
    // set.
    if ( bits != 3 && value != 0 )
      {
      value = -1;
      }
    // Keeps bits outside the mask and takes masked bits from value. For example, flags 5 with
    // setFlagBits(3, 2) gives (4) | (2) = 6.
    flags = (byte) ( ( ~bits & flags ) | ( value & bits ) );
    if ( bits == 3 )
      {
      if ( value == 0 )
        {
        SoundPlayer.stop();
        return;
        }
      SoundPlayer.setVolume( value );
      // Music starts only when sound goes from silent to on while no game runs.
      if ( game == null && wasSilent != 0 )
        {
        SoundPlayer.play( 0 );
        }
      }
    }

  public final void navigate( final boolean showMenu, final boolean goBack )
    {
    if ( goBack )
      {
      setScreen( createScreen( 3, null ) );
      return;
      }
    BitmapFont.loadFromResource( this.getClass() );
    reset( showMenu );
    }

  /**
   * The argument is not read; the canvas returns to state -1 with no splash image.
   */
  private void reset( final boolean value )
    {
    state = -1;
    splash = null;
    dismissed = true;
    }

  /**
   * Builds the menu for a mode and records the mode in originX. Item spacing values are the action
   * codes dispatched by onMenuAction. Modes 0, 3, 9 and 12, and modes 6, 7, 10 and 15 through mode
   * 0, read rootScreen.itemWidth, so mode 4 must run first. Modes not listed return null.
   */
  public Menu createScreen( int mode, final Menu ref )
    {
    Menu menu = null;
    Item entry = null;
    switch ( mode )
      {
      case 0:
        ( menu = new Menu( width, height, itemStyle, null ) ).alignment = 17;
        menu.marginX = ( rootScreen.itemWidth >> 1 ) + 22;
        break;
      case 2:
        ( menu = new Menu( width, height, itemStyle, null ) ).wrapFlag = 1;
        menu.alignment = 20;
        menu.backItem = new Item( 10, 14, ref );
        break;
      case 3:
        ( menu = new Menu( width, height, null, null ) ).alignment = 17;
        menu.marginX = ( rootScreen.itemWidth >> 1 ) + 22;
        menu.marginY = 60;
        Item item = null;
        // Each language item gets action 25 + i; onMenuAction maps codes 25 to 45 back to
        // langIndex.
        for ( int i = 0; i < langCount; i++ )
          {
          ( item = menu.addContent( 0, GMIDlet.instance.loadImage( "lp__".concat( langCodes[ i ] ) ), false ) ).spacing = 25 + i;
          item.posY = 5;
          }
        menu.upItem = new Item( 0, 0, rootScreen );
        menu.reset();
        break;
      case 4:
        rootScreen = new Menu( width, height, itemStyle, null );
        rootScreen.alignment = 17;
        rootScreen.marginX = ( rootScreen.itemWidth >> 1 ) + 22;
        entry = new Item( 0, 4 );
        rootScreen.addItemWithSpacing( entry, 12 );
        entry = new Item( 0, 3 );
        rootScreen.addItemWithSpacing( entry, 7 );
        entry = new Item( 0, 7 );
        rootScreen.addItemWithSpacing( entry, 13 );
        entry = new Item( 0, 8 );
        rootScreen.addItemWithSpacing( entry, 14 );
        if ( portalUrl != null )
          {
          entry = new Item( 0, 41 );
          rootScreen.addItemWithSpacing( entry, 18 );
          }
        entry = new Item( 0, 1 );
        rootScreen.addItemWithSpacing( entry, 79 );
        rootScreen.reset();
        menu = rootScreen;
        break;
      case 6:
      // Mode 15 comes from the root action 79, and its confirm action 4 resets the MIDlet. Mode 6
      // comes from the pause action 5, and its action 6 quits the game to the root menu.
      case 15:
        Menu src = createScreen( 0, ref );
        entry = new Item( 0, 23, rootScreen );
        if ( mode == 15 )
          {
          src.addContent( 3, strings[ 54 ], false );
          entry.spacing = 4;
          src.backItem = new Item( 10, 24, rootScreen );
          }
        else
          {
          src.addContent( 3, strings[ 40 ], false );
          entry.spacing = 6;
          src.backItem = new Item( 10, 24, ref );
          }
        src.upItem = entry;
        src.reset();
        menu = src;
        break;
      case 7:
        Menu parent = createScreen( 0, ref );
        menu = parent;
        parent.wrapFlag |= 1;
        final int[] labelIds =
            {
              22, 21
            };
        // The four choices stand for volume levels 0 to 3; the selection starts at the current
        // level, and action 8 stores it.
        entry = new Item( 0, new int[]
          {
            22, 43, 44, 45
          }, null );
        entry.iconIndex = 66;
        entry.spacing = 8;
        entry.selectedIndex = getFlagBit( 3 );
        menu.addItemWithSpacing( entry, entry.spacing );
        // Language can be changed only outside a game and only when more than one language is
        // available.
        if ( game == null && langCount > 1 )
          {
          final int[] sources = new int[ langCount ];
          for ( int i = 0; i < langCount; i++ )
            {
            sources[ i ] = 12;
            }
          entry = new Item( 0, sources, null );
          entry.iconIndex = 11;
          entry.spacing = 10;
          entry.selectedIndex = langIndex;
          entry.posY = 18;
          menu.addItemWithSpacing( entry, entry.spacing );
          menu.wrapFlag |= 2;
          }
        entry = new Item( 10, 14, ref );
        entry.spacing = 11;
        menu.backItem = entry;
        menu.reset();
        break;
      case 9:
        ( menu = new Menu( width, height, itemStyle, null ) ).alignment = 17;
        menu.marginX = ( rootScreen.itemWidth >> 1 ) + 22;
        entry = new Item( 0, 17 );
        menu.addItemWithSpacing( entry, 16 );
        // The entry with action 17 appears only when the game's screenMode is 2.
        if ( BattleScreen.screenMode == 2 )
          {
          entry = new Item( 0, 5 );
          menu.addItemWithSpacing( entry, 17 );
          }
        entry = new Item( 0, 3 );
        menu.addItemWithSpacing( entry, 7 );
        entry = new Item( 0, 7 );
        menu.addItemWithSpacing( entry, 13 );
        entry = new Item( 0, 13 );
        menu.addItemWithSpacing( entry, 5 );
        menu.reset();
        break;
      // Reached through root action 18, which exists only when portalUrl is set; its action 19
      // opens that URL.
      case 10:
        menu = createScreen( 0, ref );
        menu.addContent( 3, strings[ 42 ], true );
        menu.upItem = new Item( 0, 23, rootScreen );
        menu.upItem.spacing = 19;
        menu.backItem = new Item( 10, 14, rootScreen );
        menu.reset();
        break;
      // Actions 21 and 20 turn sound on and off.
      case 12:
        ( menu = createScreen( 0, ref ) ).addContent( 3, strings[ 46 ], true );
        entry = new Item( 10, 23, ref );
        entry.spacing = 21;
        menu.upItem = entry;
        menu.backItem = new Item( 10, 24, ref );
        menu.backItem.spacing = 20;
        menu.reset();
        break;
      }
    if ( menu != null )
      {
      menu.originX = mode;
      }
    return menu;
    }

  public void onMenuAction( final Item item, final Menu menu )
    {
    // The first menu action starts the session, recording the time and a random salt that
    // saveState stores.
    if ( sessionStart == 0 )
      {
      sessionStart = (int) System.currentTimeMillis();
      sessionSalt = GMIDlet.random( 32 );
      }
    SoundPlayer.muted = false;
    if ( item == null )
      {
      return;
      }
    switch ( item.spacing )
      {
      case 4:
        midlet.resetState();
        return;
      case 5:
        setScreen( createScreen( 6, menu ) );
        return;
      case 6:
        BattleScreen.simpleMode = false;
        // setScreen runs before the game is dropped.
        setScreen( rootScreen );
        game.leaveScreen();
        game = null;
        saveState();
        return;
      case 7:
        setScreen( createScreen( 7, menu ) );
        return;
      case 8:
        setFlagBits( 3, item.selectedIndex );
        return;
      case 10:
        if ( langCount > 1 )
          {
          langIndex = (byte) item.selectedIndex;
          refreshLanguage();
          return;
          }
        break;
      case 11:
        saveState();
        return;
      case 14:
        loadMenuText( 11, menu );
        return;
      case 16:
        setScreen( (Menu) null );
        // setScreen(null) returns to game rendering, and runState 5 moves the worker thread from
        // the menu loop into the game loop.
        runState = 5;
        SoundPlayer.play( 1 );
        return;
      case 18:
        setScreen( createScreen( 10, menu ) );
        return;
      case 19:
        openUrl( portalUrl );
        return;
      case 20:
        setFlagBits( 3, 0 );
        return;
      case 21:
        // Restores the startup volume, or level 2 when startupMode is 0.
        setFlagBits( 3, startupMode == 0 ? 2 : startupMode );
        return;
      case 24:
        try
          {
          GMIDlet object = midlet;
          String url = demoUrl;
          WrapperMIDlet.getInstance().handlePlatformRequest( url );
          }
        catch ( Exception exception )
          {
          }
        midlet.destroyApp( true );
        return;
      case 79:
        setScreen( createScreen( 15, menu ) );
        return;
      default:
        if ( item.spacing >= 25 && item.spacing <= 45 && langCount > 1 )
          {
          // Switching language reloads text and font, saves, and returns to state -1.
          langIndex = (byte) ( item.spacing - 25 );
          loadStrings();
          BitmapFont.loadFromResource( this.getClass() );
          saveState();
          reset( true );
          }
      }

    }

  private void openUrl( String url )
    {
    SoundPlayer.stop();
    try
      {
      GMIDlet object = midlet;
      String target = url;
      WrapperMIDlet.getInstance().handlePlatformRequest( target );
      }
    catch ( Exception exception )
      {
      }
    // The application exits whether or not the platform request succeeded.
    midlet.destroyApp( true );
    }

  public final void setScreen( final Menu screen )
    {
    if ( screen != null )
      {
      currentScreen = screen;
      // Entering a menu from the game, or reaching the root menu from state -1, switches painting
      // to menu mode.
      if ( ( state == -1 && screen == rootScreen ) || state == 1 )
        {
        state = 2;
        }
      currentScreen.updateIcons();
      if ( screen == rootScreen && !SoundPlayer.muted )
        {
        SoundPlayer.play( 0 );
        }
      }
    else
      {
      // A null screen means "back to the game" and requires game to be set.
      state = 1;
      game.clearKeys();
      }
    }

  /**
   * Returns true once after the canvas was hidden. It mutes sound unless in game, then blocks the
   * worker thread in 100 ms polls until showNotify runs. In a menu with no game, it arms timeoutAt
   * so that music resumes a second after reshowing.
   */
  public final boolean consumeInputEvent()
    {
    if ( hiddenAt > 0L )
      {
      hiddenAt = 0L;
      if ( state != 1 )
        {
        SoundPlayer.muted = true;
        }
      while ( shownAt <= 0L )
        {
        synchronized ( sleepLock )
          {
          try
            {
            sleepLock.wait( 100L );
            }
          catch ( InterruptedException interruptedexception )
            {
            }
          }
        }
      if ( state == 2 && game == null )
        {
        timeoutAt = shownAt + 1000L;
        }
      return true;
      }
    return false;
    }

  public static final String[] readStringArray( final DataInputStream dataInputStream ) throws IOException
    {
    short counter;
    // The format is a short count followed by that many UTF strings.
    String[] strArray = new String[ counter = dataInputStream.readShort() ];
    for ( int count = 0; count < counter; count++ )
      {
      strArray[ count ] = dataInputStream.readUTF();
      }
    return strArray;
    }

  private void refreshLanguage()
    {
    loadStrings();
    BitmapFont.loadFromResource( this.getClass() );
    // currentScreen must be set, since its icons are refreshed.
    currentScreen.updateIcons();
    }

  // Resource names are resolved under /b like a class-relative lookup
  private static String resourcePath( final String name )
    {
    // For example, "/lang" and "lang" both become "/b/lang".
    return new StringBuffer( name.startsWith( "/" ) ? "/b" : "/b/" ).append( name ).toString();
    }

  public static final synchronized void loadStrings()
    {
    try
      {
      Class resourceClass = instance.getClass();
      DataInputStream dataStream = new DataInputStream( resourceClass.getResourceAsStream( resourcePath( new StringBuffer( "/text__" ).append( langCodes[ langIndex ] ).append( ".txt" ).toString() ) ) );
      // On a failed read, strings is left null. A failure with a non-zero index retries once with
      // language 0.
      strings = null;
      strings = readStringArray( dataStream );
      instance.initStrings( dataStream );
      dataStream.close();
      return;
      }
    catch ( Exception exception )
      {
      if ( langIndex != 0 )
        {
        langIndex = 0;
        loadStrings();
        return;
        }
      }
    }

  public final boolean loadLanguages()
    {
    Class resourceClass = this.getClass();
    // The file starts with the list of language codes and then holds key and value UTF pairs.
    DataInputStream dataInputStream = new DataInputStream( resourceClass.getResourceAsStream( resourcePath( "/lang" ) ) );
    try
      {
      langCodes = GMIDlet.readStrings( dataInputStream );
      langCount = 0;
      for ( int i = 0; i < langCodes.length; i++ )
        {
        try
          {
          Class probeClass = this.getClass();
          DataInputStream probeStream;
          ( probeStream = new DataInputStream( probeClass.getResourceAsStream( resourcePath( new StringBuffer( "/text__" ).append( langCodes[ i ] ).append( ".txt" ).toString() ) ) ) ).close();
          System.gc();
          }
        catch ( Exception exception )
          {
          langCodes[ i ] = null;
          continue;
          }
        langCodes[ langCount++ ] = langCodes[ i ];
        }

      // Reading stops when readUTF throws at the end of the stream, which leads to the catch
      // block.
      while ( true )
        {
        String input = dataInputStream.readUTF();
        String value = dataInputStream.readUTF();
        if ( "portalURL".equals( input ) )
          {
          portalUrl = resolveUrl( value );
          }
        if ( "communityURL".equals( input ) )
          {
          resolveUrl( value );
          }
        if ( "demo".equals( input ) )
          {
          demoMode = true;
          }
        }

      }
    catch ( Exception exception )
      {
      // Returns true only when no language had been chosen yet and more than one is available;
      // langIndex is then set to 0.
      if ( langIndex < 0)
        {
        langIndex = 0;
        if ( langCount > 1 )
          {
          return true;
          }
        return false;
        }
      }
    finally
      {
      try
        {
        dataInputStream.close();
        }
      catch ( Exception exception )
        {
        }
      }
    return false;
    }

  /**
   * Each text section starts with a short count, and each entry is length-prefixed, so earlier
   * sections are skipped by their lengths. Section 0 is the array that loadStrings reads, and type
   * 11 skips sections 0 to 10. Any failure leaves the current screen unchanged.
   */
  public final void loadMenuText( final int type, final Menu menu )
    {
    try
      {
      Class resourceClass = this.getClass();
      DataInputStream dataStream = new DataInputStream( resourceClass.getResourceAsStream( resourcePath( new StringBuffer( "/text__" ).append( langCodes[ langIndex ] ).append( ".txt" ).toString() ) ) );
      Menu page = createScreen( 2, menu );
      short count = 0;
      for ( int idx = 0; idx < type; idx++ )
        {
        count = dataStream.readShort();
        for ( int i = 0; i < count; i++ )
          {
          dataStream.skipBytes( dataStream.readShort() );
          }
        }
      count = dataStream.readShort();
      if ( demoMode && type == 11 )
        {
        page.addContent( 3, "DEMO", false );
        }
      for ( int i = 0; i < count; i++ )
        {
        if ( type == 10 && keyHints[ i ] > 0 )
          {
          page.addItem( 4, -1, new byte[]
            {
              keyHints[ i ], 20
            } );
          }
        if ( type == 9 && i == 6 )
          {
          // In section 9, the seventh line is read but not shown.
          dataStream.readUTF();
          }
        else
          {
          page.addContent( 3, dataStream.readUTF(), true );
          }
        }
      if ( type == 11 )
        {
        // Section 11 ends with the app's MIDlet-Version property after the label strings[25].
        page.addItem( 2, -1, ( new StringBuffer( String.valueOf( strings[ 25 ] ) ) ).append( ": " ).append( WrapperMIDlet.getInstance().handleGetAppProperty( "MIDlet-Version" ) ).toString() );
        }
      dataStream.close();
      page.reset();
      setScreen( page );
      return;
      }
    catch ( Exception exception )
      {
      return;
      }
    }

  /**
   * Keeps the settings as record 1. The first save adds it to the empty store, and later saves
   * overwrite it. Closing first flushes the DataOutputStream so that the bytes are complete;
   * errors are ignored.
   */
  public static final void saveRecord( final DataOutputStream dataOutputStream, final ByteArrayOutputStream byteArrayOutputStream, final boolean close ) throws Exception
    {
    if ( close )
      {
      byteArrayOutputStream.close();
      dataOutputStream.close();
      }
    byte[] record = byteArrayOutputStream.toByteArray();
    RecordStore store = null;
    try
      {
      String storeName = "op";
      if ( ( store = RecordStore.openRecordStore( ( new StringBuffer( "b_" ) ).append( storeName ).toString(), true ) ).getNumRecords() == 0 )
        {
        store.addRecord( record, 0, record.length );
        }
      else
        {
        store.setRecord( 1, record, 0, record.length );
        }
      }
    catch ( Exception exception )
      {
      }
    finally
      {
      try
        {
        if ( store != null )
          {
          store.closeRecordStore();
          }
        }
      catch ( RecordStoreException recordStoreException )
        {
        }
      }
    }

  public void loadState( final DataInputStream dataInputStream ) throws Exception
    {
    }

  public final boolean loadRecord()
    {
    boolean missing = true;
    DataInputStream dataInputStream = null;
    RecordStore store = null;
    boolean failed = false;
    try
      {
      String storeName = "op";
      // Opening without create fails when nothing was saved.
      dataInputStream = new DataInputStream( new ByteArrayInputStream( ( store = RecordStore.openRecordStore( ( new StringBuffer( "b_" ) ).append( storeName ).toString(), false ) ).getRecord( 1 ) ) );
      missing = false;
      }
    catch ( Exception exception )
      {
      failed = true;
      }
    finally
      {
      try
        {
        if ( store != null )
          {
          store.closeRecordStore();
          }
        }
      catch ( RecordStoreException recordStoreException )
        {
        }
      try
        {
        // Any failure to read the record deletes the store so that later saves start fresh.
        if ( failed )
          {
          String storeName = "op";
          RecordStore.deleteRecordStore( ( new StringBuffer( "b_" ) ).append( storeName ).toString() );
          }
        }
      catch ( RecordStoreException recordStoreException )
        {
        }
      }
    // If opening failed, the stream is null and the first read throws. The defaults stay, and
    // fields read before an error keep their new values.
    try
      {
      flags = dataInputStream.readByte();
      langIndex = dataInputStream.readByte();
      startTime = dataInputStream.readLong();
      sessionStart = dataInputStream.readInt();
      sessionSalt = dataInputStream.readInt();
      loadState( dataInputStream );
      }
    catch ( Exception exception )
      {
      }
    finally
      {
      try
        {
        if ( dataInputStream != null )
          {
          dataInputStream.close();
          }
        }
      catch ( IOException ioException )
        {
        }
      }
    // True means there were no saved settings.
    return missing;
    }

  public final void showDemoMenu()
    {
    Menu page;
    ( page = new Menu( width, height, itemStyle, null ) ).alignment = 17;
    page.marginX = ( rootScreen.itemWidth >> 1 ) + 22;
    page.wrapFlag = 1;
    loadDemoText();
    page.addContent( 3, demoMessage, true );
    if ( demoUrl != null )
      {
      Item item = new Item( 0, 23 );
      // Action 24 opens demoUrl and then exits.
      item.spacing = 24;
      page.upItem = item;
      page.backItem = new Item( 10, 24, rootScreen );
      }
    else
      {
      page.backItem = new Item( 10, 14, rootScreen );
      }
    page.reset();
    setScreen( page );
    }

  private void loadDemoText()
    {
    Class resourceClass = this.getClass();
    InputStream inputStream = resourceClass.getResourceAsStream( resourcePath( "/lang" ) );
    try
      {
      DataInputStream stream = new DataInputStream( inputStream );
      // Skips the language code list at the start of the file.
      GMIDlet.readStrings( stream );
      String messageKey = new StringBuffer( "demoMsg__" ).append( langCodes[ langIndex ].toLowerCase() ).toString();
      String urlKey = new StringBuffer( "demoURL__" ).append( langCodes[ langIndex ].toLowerCase() ).toString();
      demoMessage = null;
      demoUrl = null;
      // Each UTF string is checked against both keys, and the string after a match is taken as its
      // value. The loop ends when reading past the end throws.
      while ( true )
        {
        String current = stream.readUTF();
        if ( messageKey.equals( current ) )
          {
          demoMessage = stream.readUTF();
          }
        if ( urlKey.equals( current ) )
          {
          demoUrl = resolveUrl( stream.readUTF() );
          }
        }

      }
    catch ( Exception exception )
      {
      }
    finally
      {
      try
        {
        if ( inputStream != null )
          {
          inputStream.close();
          }
        }
      catch ( Exception exception )
        {
        }
      }
    }

  public final void repaintNow()
    {
    repaintPending = false;
    repaint();
    // serviceRepaints blocks until the paint with repaintPending cleared has run.
    serviceRepaints();
    }

  // "jad:" URLs name an application property, optionally followed by "|" and a prefix for the encoded value
  private static String resolveUrl( String url )
    {
    if ( !url.startsWith( "jad:" ) )
      {
      return url;
      }
    int pipePos;
    // The prefixed form needs a pipe with a non-blank text after it. Otherwise the text before any
    // pipe is used as a property name and its raw value is returned.
    if ( ( pipePos = ( url = url.substring( 4 ) ).lastIndexOf( 124 ) ) != -1 && url.substring( pipePos + 1 ).trim().length() != 0 )
      {
      String propertyName = url.substring( 0, pipePos );
      String prefix = url.substring( pipePos + 1 );
      GMIDlet owner = GMIDlet.instance;
      String propertyValue;
      if ( ( propertyValue = WrapperMIDlet.getInstance().handleGetAppProperty( propertyName ) ) == null )
        {
        return null;
        }
      String combined;
      // For example, "jad:P|Q" with property P equal to "a b" gives "Q&url=a+b". A result longer
      // than 128 characters falls back to the raw property value.
      if ( ( combined = new StringBuffer( String.valueOf( prefix ) ).append( "&url=" ).append( urlEncode( propertyValue ) ).toString() ).length() > 128 )
        {
        return propertyValue;
        }
      return combined;
      }
    String propertyName;
    if ( pipePos == -1 )
      {
      propertyName = url;
      }
    else
      {
      propertyName = url.substring( 0, pipePos );
      }
    GMIDlet owner = GMIDlet.instance;
    return WrapperMIDlet.getInstance().handleGetAppProperty( propertyName );
    }

  private static String urlEncode( String text )
    {
    StringBuffer stringBuffer = new StringBuffer();
    for ( int i = 0; i < text.length(); i++ )
      {
      char charAt;
      if ( ( charAt = text.charAt( i ) ) == ' ' )
        {
        stringBuffer.append( "+" );
        }
      else if ( ( charAt >= '0' && charAt <= '9' ) || ( charAt >= 'A' && charAt <= 'Z' ) || ( charAt >= 'a' && charAt <= 'z' ) )
        {
        stringBuffer.append( charAt );
        }
      else if ( charAt == '-' || charAt == '_' || charAt == '.' )
        {
        stringBuffer.append( charAt );
        }
      else
        {
        stringBuffer.append( "%" );
        // The hex code is not padded. For example, '/' gives "%2F", but a character below 0x10
        // gives one digit, and characters above 0xFF give more than two.
        stringBuffer.append( Integer.toHexString( charAt ).toUpperCase() );
        }
      }
    return stringBuffer.toString();
    }

  /**
   * Hook run after a finished game has been saved.
   */
  public void onExit()
    {
    }

  }
