/*
 * Drives a full-screen game canvas: a worker thread running run() steps through numbered run
 * states, polling one buffered key and repainting roughly every 70 ms in menu mode, or ticking the
 * current Battle in game mode. Key presses arrive on the UI thread and reach the loop through
 * pendingKey under tickLock, while paint picks the loading screen, the splash, the battle or the
 * active menu panel from screenState. Menu panels come from createPanel by numeric id, and the
 * style of a chosen widget is routed back through handleAction. Settings go into record 1 of the
 * "b_op" record store through saveSettings and come back through loadSettings in the same field
 * order. Localized strings are read from per-language resources under /b, whose list comes from
 * the /lang resource.
 */
package b;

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

public class DemoScreen extends FullCanvas implements Runnable
{
	/**
	 * Set by the constructor; loadText relies on it for resource lookup and for calling
	 * readStrings.
	 */
	public static DemoScreen instance;

	/**
	 * Time in ms at which the run loop starts sound 0; Long.MAX_VALUE means nothing is scheduled.
	 * checkResume sets it and hideNotify cancels it.
	 */
	public long musicResumeTime = Long.MAX_VALUE;

	public static GMIDlet midlet;

	public static Graphics graphics;

	public static Battle currentBattle;

	public final Display display;

	public Image sceneImageToCreate;

	public byte splashStep;

	public static Widget panelTemplate;

	public static int width;

	public static int height;

	/**
	 * paint reads -3 as the loading screen, -1 as the splash and 1 as the running battle; any
	 * other value paints activePanel, and setActivePanel uses 2 for menus.
	 */
	public int screenState = -3;

	/**
	 * State of the run() switch: 1 shows the canvas and starts the worker, 2 initializes, 3 is the
	 * menu loop, 4 resets a game, 5 is the game loop, and -1 ends the loop.
	 */
	public int runState = 1;

	/**
	 * Collects the three key codes typed after '#'.
	 */
	public StringBuffer keyBuffer = new StringBuffer( 3 );

	public boolean cheatEntry;

	public static boolean invertControls;

	public static boolean isDown;

	public static int cheatTextGroup;

	public static int cheatTextIndex;

	public static Thread worker;

	/**
	 * Written by keyPressed on the UI thread and taken by the run loop, both under tickLock; 0
	 * means no key, and -6 pauses the game loop.
	 */
	public int pendingKey;

	public long shownAt;

	/**
	 * A non-zero value tells checkResume that the canvas was hidden since its last check.
	 */
	public long hiddenAt;

	public final Object paintLock = new Object();

	/**
	 * Guards pendingKey and is the object the run loop waits on for frame pacing and while the
	 * canvas is hidden.
	 */
	public final Object tickLock = new Object();

	public static int stateTimer;

	public static int sceneIndex;

	public static int reachedScene;

	public static int stateCounter;

	public Battle activePanel;

	public Battle mainMenuPanel;

	public static int savedSoundSetting;

	/**
	 * Bit field; the two low bits (mask 3) hold the sound setting that setFlag(3, ...) writes and
	 * isFlagSet(3) tests.
	 */
	public static byte flags;

	public static String[] texts;

	public static byte languageCount;

	public static byte languageIndex;

	public static String[] languages;

	public static String portalUrl;

	public static long firstRunTime;

	public static int firstUseTime;

	public static int randomId;

	public boolean splashDone;

	public static String demoMessage;

	public static boolean isDemo;

	public static String demoUrl;

	// set while the last requested frame has been painted
	public static boolean frameDrawn;

	/**
	 * flags starts at 7, so the sound bits are set until loadSettings overwrites them; frameDrawn
	 * starts true, so paint ignores system repaints until requestRepaint clears it.
	 */
	static
	{
		byte[] marker = { 33, 66, 100 };
		flags = 7;
		frameDrawn = true;
	}

	/**
	 * languageIndex stays -1 until loadSettings or the failure path of loadLanguages assigns it.
	 */
	public DemoScreen( GMIDlet midlet )
	{
		firstRunTime = System.currentTimeMillis();
		DemoScreen.midlet = midlet;
		display = Display.getDisplay( WrapperMIDlet.getInstance() );
		instance = this;
		Battle.mainCanvas = this;
		languageIndex = -1;
	}

	/**
	 * Runs on the caller's thread; with runState 1, run() shows the canvas, starts the worker and
	 * returns at once.
	 */
	public void begin()
	{
		run();
	}

	public void paint( Graphics g )
	{
		// Draws at most once per requestRepaint; other repaint requests find frameDrawn already
		// true and return.
		if ( frameDrawn )
		{
			return;
		}

		frameDrawn = true;
		// The same Graphics is published to GMIDlet and Battle so their drawing code uses this
		// paint call's context.
		graphics = g;
		GMIDlet.graphics = g;
		Battle.graphics = graphics;

		if ( screenState == 1 )
		{
			currentBattle.render();
			return;
		}

		if ( screenState == -3 )
		{
			drawLoadingScreen();
			return;
		}

		if ( screenState == -1 )
		{
			paintSplash();
			return;
		}

		if ( activePanel != null )
		{
			clearBackground();

			// Bit 0x02 of the panel's cycleIndex makes the panel paint while holding paintLock.
			if ( ( activePanel.cycleIndex & 0x02 ) != 0 )
			{
				synchronized ( paintLock )
				{
					activePanel.paint( GMIDlet.graphics );
				}
			} else
			{
				activePanel.paint( graphics );
			}

			drawOverlay();
		}
	}

	/**
	 * Fills the screen with a solid color and centers sceneImageToCreate when one is set; the size
	 * is read from the canvas on each call.
	 */
	public void drawLoadingScreen()
	{
		final int width = getWidth();
		final int height = getHeight();

		graphics.setColor( 0x24469d );
		graphics.fillRect( 0, 0, width, height );

		final int x = width / 2;
		final int y = height / 2;

		if ( sceneImageToCreate != null )
		{
			graphics.drawImage( sceneImageToCreate, x, y, Graphics.HCENTER | Graphics.VCENTER );
		}
	}

	/**
	 * Uses the static width and height that run() captures at its start.
	 */
	public void clearBackground()
	{
		GMIDlet.graphics.setColor( 0xafd6fe );
		GMIDlet.graphics.fillRect( 0, 0, width, height );
	}

	public void drawOverlay()
	{

	}

	/**
	 * Draws only for a selected item on a panel whose animIndex is 3. With an HCENTER anchor the
	 * rectangle shifts left by half the screen width, e.g. width 176 gives x = -84 and a width of
	 * 168.
	 */
	public void drawItemHighlight( Graphics g, int anchor, Battle panel, Widget item, boolean selected )
	{
		if ( panel.animIndex == 3 && selected )
		{
			int n = 0;
			int color = g.getColor();
			int n2 = item.getHeight() + 2;
			if ( ( anchor & Graphics.HCENTER ) != 0x0 )
			{
				n = 0 - ( width >> 1 );
			}

			g.setColor( 0x27543b );
			g.fillRect( n + 4, item.spacing - 2, width - 8, n2 );
			g.setColor( 0x4d996d );
			g.drawRect( n + 4, item.spacing - 2, width - 8, n2 );
			g.setColor( color );
		}
	}

	public static int getPadding( Widget item )
	{
		return 0;
	}

	public void paintSplash()
	{

	}

	/**
	 * Compares the time since startTime with (splashStep + 1) * 1500 ms. In state -3 the first
	 * call after 1.5 s raises splashStep to 1, switches to the splash state (-1) and drops the
	 * loading image. The method returns false in every case.
	 */
	public boolean updateSplash( long startTime )
	{
		startTime = System.currentTimeMillis() - startTime;
		long duration = ( splashStep + 1 ) * 1500;

		if ( screenState == -3 && startTime > duration )
		{
			splashStep++;

			if ( splashStep >= 1 )
			{
				screenState = -1;
				sceneImageToCreate = null;
			}

			requestRepaint();
			return false;
		}

		return false;
	}

	public void onStarted()
	{

	}

	public void showNotify()
	{
		shownAt = System.currentTimeMillis();
	}

	/**
	 * Clearing shownAt makes checkResume block until showNotify runs again; pending music is
	 * cancelled and sound stops.
	 */
	public void hideNotify()
	{
		hiddenAt = System.currentTimeMillis();
		shownAt = 0L;
		musicResumeTime = Long.MAX_VALUE;
		Battle.stopSound();

		if ( currentBattle != null )
		{
			currentBattle.activate();
		}
	}

	/**
	 * One Runnable serves both threads: the first pass in state 1 starts a worker running this
	 * same method and returns, and the worker then continues from state 2.
	 */
	public void run()
	{
		width = getWidth();
		height = getHeight();

		while ( runState != -1 )
		{
			switch ( runState )
			{
				case 1:
					if ( display.getCurrent() != this )
					{
						display.setCurrent( this );
					}

					runState = 2;
					( worker = new Thread( this ) ).start();
					return;

				case 2:
					// Writes 0 into the sound bits, which also stops any sound.
					setFlag( 3, 0 );
					onStarted();
					runState = 3;
					continue;

				case 3:
					while ( runState == 3 )
					{
						// Blocks here while the canvas is hidden.
						checkResume();

						final long now;

						if ( ( now = System.currentTimeMillis() ) > musicResumeTime )
						{
							musicResumeTime = Long.MAX_VALUE;

							if ( !Battle.soundMuted )
							{
								Battle.playSound( 0 );
							}
						}

						final int key;

						// Reads and clears the key in one locked step, so a write from keyPressed
						// cannot fall between the read and the reset.
						synchronized ( tickLock )
						{
							key = pendingKey;
							pendingKey = 0;
						}

						if ( key != 0 )
						{
							dispatchKey( key );
						}

						requestRepaint();
						final long elapsed = System.currentTimeMillis() - now;

						Thread.yield();

						// keep each frame at about 70 ms
						if ( elapsed < 70L )
						{
							synchronized ( tickLock )
							{
								try
								{
									// Waits for the rest of the frame, e.g. 30 ms of work gives a
									// 40 ms wait.
									tickLock.wait( 70L - elapsed );
								} catch ( InterruptedException ex )
								{
								}
							}
						}
					}

					continue;

				case 4:
					// Drops any buffered key so it is not taken as a pause request in state 5.
					currentBattle.resetGame();
					pendingKey = 0;
					runState = 5;
					continue;

				case 5:
					while ( runState == 5 )
					{
						final boolean resumed;

						// The battle keeps ticking until tick() reports the end, a hide is
						// detected, or key -6 is pending.
						if ( !( resumed = checkResume() ) && pendingKey != -6 )
						{
							if ( currentBattle.tick() )
							{
								// The finished battle is disposed and the settings are saved;
								// onGameClosed is the hook that runs next.
								currentBattle.dispose();
								currentBattle = null;

								saveSettings();
								onGameClosed();
								break;
							}

							continue;
						}

						// Pause path: the game goes back to the menu loop and shows panel 9. Sound
						// is stopped here only for a key pause, because hideNotify has already
						// stopped it on a hide.
						pendingKey = 0;
						runState = 3;

						currentBattle.activate();
						setActivePanel( createPanel( 9, null ) );

						if ( !resumed )
						{
							Battle.stopSound();
						}
						break;
					}

					continue;

				default:
					continue;
			}
		}

		Battle.stopSound();
		WrapperMIDlet.getInstance().handleNotifyDestroyed();
	}

	public void dispatchKey( int key )
	{
		if ( activePanel != null )
		{
			activePanel.handleKey( key );
		}
	}

	/**
	 * '#' (key 35) starts a three-key sequence of MIDP key codes, so "58*" means pressing 5, 8,
	 * then *.
	 */
	public void keyPressed( int key )
	{
		if ( cheatEntry )
		{
			keyBuffer.append( (char) key );

			if ( keyBuffer.length() == 3 )
			{
				String code;

				if ( ( code = keyBuffer.toString() ).equals( "55*" ) && currentBattle != null )
				{
					// Codes 55* and 56* clear Battle.isRunning before calling updateTurn with
					// false or true.
					Battle.isRunning = false;
					currentBattle.updateTurn( false );
				} else if ( code.equals( "56*" ) && currentBattle != null )
				{
					Battle.isRunning = false;
					currentBattle.updateTurn( true );
				} else if ( code.equals( "57*" ) )
				{
					// deletes the saved settings and exits the game
					try
					{
						RecordStore.deleteRecordStore( "b_op" );
					} catch ( RecordStoreException ex )
					{
					}

					midlet.destroyApp( true );
				} else if ( code.equals( "58*" ) && currentBattle != null )
				{
					// refill health
					Unit player = currentBattle.selectedUnit;
					player.health = player.maxHealth;
				} else if ( code.equals( "59*" ) && currentBattle != null )
				{
					// refill energy
					Unit player = currentBattle.selectedUnit;
					player.power = player.maxPower;
				} else if ( code.equals( "60*" ) )
				{
					// invert controls
					if ( !invertControls )
					{
						invertControls = true;
					} else
					{
						invertControls = false;
					}
				} else if ( code.equals( "61*" ) )
				{
					// jump to the last level
					reachedScene = LoadScreen.sceneCount - 1;
				} else if ( code.equals( "63*" ) )
				{
					if ( !isDown )
					{
						isDown = true;
					} else
					{
						isDown = false;
					}

					if ( isDown && currentBattle != null )
					{
						cheatTextGroup = 5;
						cheatTextIndex = 0;
						currentBattle.setText( LoadScreen.getText( cheatTextGroup, cheatTextIndex ), 0 );
					}
				} else if ( code.equals( "64*" ) )
				{
					// cycle through the available languages
					if ( ++languageIndex == languageCount )
					{
						languageIndex = 0;
					}

					loadLanguageText();

				} else if ( code.equals( "65*" ) && currentBattle != null )
				{
					currentBattle.changeState( 19 );
					// The last key of this sequence is replaced by 0, so it is not delivered as an
					// ordinary key below.
					key = 0;
				}

				// The buffer resets after any three keys, whether they matched a code or not.
				keyBuffer.setLength( 0 );
				cheatEntry = false;
			}

		} else if ( key == 35 )
		{
			// The '#' itself still falls through and is delivered as a normal key.
			cheatEntry = true;
		}

		// During play, every key except -6 goes straight to the battle as held-key bits; -6 and
		// all menu keys go through pendingKey to the run loop.
		if ( screenState == 1 && key != -6 )
		{
			currentBattle.setFlagBits( key );
			return;
		}

		synchronized ( tickLock )
		{
			pendingKey = key;
		}
	}

	public void keyReleased( int key )
	{
		if ( screenState == 1 && currentBattle != null )
		{
			currentBattle.clearFlagBits( key );
		}
	}

	public void writeState( DataOutputStream dos )
	{

	}

	/**
	 * Overwrites entries 43 to 45 with fixed strings and upper-cases the character after the first
	 * space of entry 41. String.replace changes every occurrence of that character, e.g. "go go"
	 * becomes "Go Go".
	 */
	public void readStrings( DataInputStream d )
	{
		texts[43] = "II";
		texts[44] = "IIII";
		texts[45] = "IIIIII";

		String str;
		int index;
		if ( ( index = ( str = texts[41] ).indexOf( " " ) ) > -1 )
		{
			final char char1 = str.charAt( index + 1 );
			texts[41] = str.replace( char1, Battle.toUpper( char1 ) );
		}
	}

	/**
	 * Field order must match loadSettings: flags, languageIndex, firstRunTime, firstUseTime,
	 * randomId, then writeState. Any failure is swallowed and nothing is stored.
	 */
	public void saveSettings()
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream( 150 );
			DataOutputStream dos;

			( dos = new DataOutputStream( out ) ).writeByte( flags );
			dos.writeByte( languageIndex );
			dos.writeLong( firstRunTime );
			dos.writeInt( firstUseTime );
			dos.writeInt( randomId );

			writeState( dos );
			writeRecord( dos, out, true );
		} catch ( Exception e )
		{
		}
	}

	/**
	 * Returns 1 if any bit of k is set in flags, otherwise 0; createPanel uses the result as a
	 * list index.
	 */
	public static int isFlagSet( int k )
	{
		if ( ( k & flags ) > 0 )
		{
			return ( 1 );
		}

		return ( 0 );
	}

	/**
	 * The bits of flags outside k are kept and the bits inside k are taken from l. For k other
	 * than 3, any non-zero l becomes -1, which sets all of k's bits. Example: flags 7 and
	 * setFlag(3, 2) give (~3 & 7) | (3 & 2) = 4 | 2 = 6. For k 3, l 0 stops sound; otherwise sound
	 * 0 starts only when there is no battle and both sound bits were clear before.
	 */
	public static void setFlag( int k, int l )
	{
		boolean flag;
		if ( ( flags & 3 ) == 0 )
			flag = true;
		else
			flag = false;
		if ( k != 3 && l != 0 )
			l = -1;
		flags = (byte) ( ~k & flags | k & l );
		if ( k == 3 )
		{
			if ( l == 0 )
			{
				Battle.stopSound();
				return;
			}

			if ( currentBattle == null && flag )
				Battle.playSound( 0 );
		}
	}

	/**
	 * Loads the font and enters the splash whatever savedState is.
	 */
	public void enterSplashOrNot( boolean optionsLoaded, boolean savedState )
	{
		Battle.loadFont( this.getClass() );
		enterSplash( optionsLoaded );
	}

	private void enterSplash( boolean optionsLoaded )
	{
		screenState = -1;
		sceneImageToCreate = null;
		splashDone = true;
	}

	/**
	 * Ids 0 and 9 read mainMenuPanel.textWidth, so panel 4 must be built first. Ids 6, 7, 10, 12
	 * and 15 start from a panel 0, and every panel built gets animIndex = id, which
	 * drawItemHighlight checks.
	 */
	public Battle createPanel( int id, Battle parent )
	{
		Battle ret = null;

		switch ( id )
		{
			case 0:
			{
				ret = new Battle( width, height, panelTemplate, null );
				ret.margin = 17;
				ret.layoutTop = ( mainMenuPanel.textWidth >> 1 ) + 5;
				break;
			}
			case 2:
			{
				Battle panel = new Battle( width, height, panelTemplate, null );
				panel.cycleIndex = 1;
				panel.margin = 20;
				panel.closeButton = new Widget( 10, 14, parent );
				ret = panel;
				break;
			}
			case 4:
			{
				mainMenuPanel = new Battle( width, height, panelTemplate, null );
				mainMenuPanel.margin = 17;
				mainMenuPanel.layoutTop = ( mainMenuPanel.textWidth >> 1 ) + 5;

				Widget cell;
				cell = new Widget( 0, 4 );
				// Several of these second arguments (7, 14, 18, 79) are case labels in
				// handleAction.
				mainMenuPanel.addWidget( cell, 12 );

				cell = new Widget( 0, 3 );
				mainMenuPanel.addWidget( cell, 7 );

				cell = new Widget( 0, 7 );
				mainMenuPanel.addWidget( cell, 13 );

				cell = new Widget( 0, 8 );
				mainMenuPanel.addWidget( cell, 14 );

				// The portal entry appears only when loadLanguages resolved a portalURL.
				if ( portalUrl != null )
				{
					cell = new Widget( 0, 41 );
					mainMenuPanel.addWidget( cell, 18 );
				}

				cell = new Widget( 0, 1 );
				mainMenuPanel.addWidget( cell, 79 );
				mainMenuPanel.resetMenu();
				ret = mainMenuPanel;
				break;
			}
			case 6:
			case 15:
			{
				Battle panel = createPanel( 0, parent );

				Widget cell = new Widget( 0, 23, mainMenuPanel );

				// Panels 15 and 6 differ in text, close target and hit-box style: style 4 clears
				// the selection, while style 6 returns to the main menu and disposes the battle.
				if ( id == 15 )
				{
					panel.addItem( 3, texts[54], false );
					cell.style = 4;
					panel.closeButton = new Widget( 10, 24, mainMenuPanel );
				} else
				{
					panel.addItem( 3, texts[40], false );
					cell.style = 6;
					panel.closeButton = new Widget( 10, 24, parent );
				}

				panel.hitBox = cell;
				panel.resetMenu();
				ret = panel;
				break;
			}
			case 7:
			{
				Battle panel = createPanel( 0, parent );
				panel.cycleIndex |= 1;

				int[] list = { 22, 21 };
				Widget cell = new Widget( 0, list, null );
				cell.imageIndex = 18;
				cell.style = 8;
				// isFlagSet gives 0 or 1 here; handleAction case 8 passes this index back to
				// setFlag(3, index).
				cell.index = isFlagSet( 3 );
				panel.addWidget( cell, cell.style );

				Widget back = new Widget( 10, 14, parent );
				back.style = 11;
				panel.closeButton = back;
				panel.resetMenu();
				ret = panel;
				break;
			}
			case 9:
			{
				ret = new Battle( width, height, panelTemplate, null );
				ret.margin = 17;
				ret.layoutTop = ( mainMenuPanel.textWidth >> 1 ) + 5;

				ret.addWidget( new Widget( 0, 17 ), 16 );

				if ( Battle.gameMode == 2 )
				{
					ret.addWidget( new Widget( 0, 5 ), 17 );
				}

				ret.addWidget( new Widget( 0, 3 ), 7 );
				ret.addWidget( new Widget( 0, 7 ), 13 );
				ret.addWidget( new Widget( 0, 13 ), 5 );
				ret.resetMenu();
				break;
			}
			case 10:
			{
				ret = createPanel( 0, parent );
				ret.addItem( 3, texts[42], true );

				ret.hitBox = new Widget( 0, 23, mainMenuPanel );
				ret.hitBox.style = 19;

				ret.closeButton = new Widget( 10, 14, mainMenuPanel );
				ret.resetMenu();
				break;
			}
			case 12:
			{
				Battle panel = createPanel( 0, parent );
				panel.addItem( 3, texts[46], true );

				Widget cell = new Widget( 10, 23, parent );
				cell.style = 21;
				panel.hitBox = cell;

				panel.closeButton = new Widget( 10, 24, parent );
				panel.closeButton.style = 20;
				panel.resetMenu();
				ret = panel;
				break;
			}
			default:
				break;
		}

		if ( ret != null )
		{
			ret.animIndex = id;
		}

		return ( ret );
	}

	/**
	 * The first action stamps firstUseTime, truncated to int, and randomId once; each call unmutes
	 * sound before a null cell is ignored.
	 */
	public void handleAction( Widget cell, Battle panel )
	{
		if ( firstUseTime == 0 )
		{
			firstUseTime = (int) System.currentTimeMillis();
			randomId = GMIDlet.random( 32 );
		}

		Battle.soundMuted = false;

		if ( cell == null )
		{
			return;
		}

		switch ( cell.style )
		{
			case 4:
				GMIDlet.clearSelection();
				return;

			case 5:
				setActivePanel( createPanel( 6, panel ) );
				return;

			case 6:
				setActivePanel( mainMenuPanel );
				currentBattle.dispose();
				currentBattle = null;
				saveSettings();
				return;

			case 7:
				setActivePanel( createPanel( 7, panel ) );
				return;

			case 8:
				setFlag( 3, cell.index );
				return;

			case 11:
				saveSettings();
				return;

			case 14:
				buildMenu( 11, panel );
				return;

			case 16:
				setActivePanel( null );
				runState = 5;
				Battle.playSound( 1 );
				return;

			case 18:
				setActivePanel( createPanel( 10, panel ) );
				return;

			case 19:
				openUrl( portalUrl );
				return;

			case 20:
				setFlag( 3, 0 );
				return;

			case 21:
				// Restores savedSoundSetting, or 2 when that is 0.
				if ( savedSoundSetting == 0 )
				{
					setFlag( 3, 2 );
					return;
				}

				setFlag( 3, savedSoundSetting );
				return;

			// Opens demoUrl and quits; unlike openUrl, this path does not stop sound first.
			case 24:
				try
				{
					WrapperMIDlet.getInstance().handlePlatformRequest( demoUrl );
				} catch ( Exception exception )
				{
				}

				midlet.destroyApp( true );
				break;

			case 79:
				setActivePanel( createPanel( 15, panel ) );
				return;

			default:
				break;
		}
	}

	private static void openUrl( String url )
	{
		Battle.stopSound();

		try
		{
			WrapperMIDlet.getInstance().handlePlatformRequest( url );
		} catch ( Exception exception )
		{
		}

		midlet.destroyApp( true );
	}

	/**
	 * A non-null panel becomes active and state 2 is entered when it leaves a battle or when the
	 * main menu replaces the splash; the main menu also starts sound 0 unless muted. Null returns
	 * to the running battle (state 1).
	 */
	public void setActivePanel( Battle panel )
	{
		if ( panel != null )
		{
			activePanel = panel;

			if ( ( screenState == -1 && panel == mainMenuPanel ) || screenState == 1 )
			{
				screenState = 2;
			}

			activePanel.updateSoftKeys();

			if ( panel == mainMenuPanel && !Battle.soundMuted )
			{
				Battle.playSound( 0 );
				return;
			}
		} else
		{
			screenState = 1;
			currentBattle.isRunning();
		}
	}

	/**
	 * Returns true only when a hide was recorded. It mutes sound outside a battle and polls every
	 * 100 ms until showNotify sets shownAt. In a menu with no battle, music is scheduled one
	 * second after the canvas reappears.
	 */
	private boolean checkResume()
	{
		if ( this.hiddenAt > 0L )
		{
			this.hiddenAt = 0L;

			if ( screenState != 1 )
			{
				Battle.soundMuted = true;
			}

			// wait until the canvas is shown again
			while ( this.shownAt <= 0L )
			{
				synchronized ( tickLock )
				{
					try
					{
						tickLock.wait( 100L );
					} catch ( InterruptedException e )
					{
					}
				}
			}

			if ( screenState == 2 && currentBattle == null )
			{
				musicResumeTime = this.shownAt + 1000L;
			}

			return ( true );
		}

		return ( false );
	}

	/**
	 * Format: a short count followed by that many UTF strings; a negative count throws
	 * NegativeArraySizeException.
	 */
	public static String[] readStringArray( DataInputStream dis ) throws IOException
	{
		short count;
		String[] ret = new String[ count = dis.readShort() ];

		for ( int i = 0; i < count; i++ )
		{
			ret[i] = dis.readUTF();
		}

		return ( ret );
	}

	private void loadLanguageText()
	{
		loadText();
		Battle.loadFont( this.getClass() );
		activePanel.updateSoftKeys();
	}

	/**
	 * Texts are set to null before reading, so a failure after that point leaves texts null; all
	 * errors end the method silently.
	 */
	public static synchronized void loadText()
	{
		try
		{
			Class clz = DemoScreen.instance.getClass();

			String iFile = "/text__" + languages[ languageIndex ] + ".txt";
			// A leading "/" gets "/b", so the final path is "/b/text__<lang>.txt".
			iFile = ( iFile.startsWith( "/" ) ? "/b" : "/b/" ) + iFile;

			DataInputStream dis = new DataInputStream( clz.getResourceAsStream( iFile ) );

			// release the old strings before loading the new ones
			DemoScreen.texts = null;

			DemoScreen.texts = readStringArray( dis );
			DemoScreen.instance.readStrings( dis );
			dis.close();
		}
		catch ( Exception e )
		{
			return;
		}
	}

	/**
	 * The pair loop ends only by an exception, normally end of data, so the method always returns
	 * false after setting languageIndex to 0.
	 */
	public boolean loadLanguages()
	{
		Class clz = this.getClass();

		// get the list of languages
		String iFile = "/lang";

		DataInputStream dis = new DataInputStream( clz.getResourceAsStream( ( iFile.startsWith( "/" ) ? "/b" : "/b/" ) + iFile ) );

		try
		{
			languages = GMIDlet.readStrings( dis );

			// keep only the languages whose text file is present
			languageCount = 0;

			for ( int i = 0; i < languages.length; i++ )
			{
				try
				{
					Class clz2 = this.getClass();
					String textFile = "/text__" + languages[ i ] + ".txt";

					// A missing resource gives a null stream; closing the wrapper then throws, and
					// the language is dropped.
					new DataInputStream( clz2.getResourceAsStream( ( textFile.startsWith( "/" ) ? "/b" : "/b/" ) + textFile ) ).close();

					System.gc();
				}
				catch ( Exception e )
				{
					// cannot open the text file
					languages[ i ] = null;
					continue;
				}

				// Compacts in place, e.g. {en, fr, de} with fr missing becomes {en, de, de} with
				// languageCount 2; entries from languageCount on are stale.
				languages[ languageCount++ ] = languages[ i ];
			}

			// read name/value pairs until the end of the file
			while ( true )
			{
				String name = dis.readUTF();
				String value = dis.readUTF();

				if ( "portalURL".equals( name ) )
				{
					portalUrl = resolveUrl( value );
				}

				if ( "communityURL".equals( name ) )
				{
					// The resolved community URL is discarded.
					resolveUrl( value );
				}

				if ( "demo".equals( name ) )
				{
					isDemo = true;
				}
			}
		}
		catch ( Exception e )
		{
			languageIndex = 0;
			return ( false );
		}
		finally
		{
			try
			{
				dis.close();
			}
			catch ( Exception e )
			{
			}
		}
	}

	/**
	 * Reopens the current text file, skips group string groups and lists the next one in a panel
	 * 2. Any failure leaves the current panel shown.
	 */
	public void buildMenu( int group, Battle parent )
	{
		try
		{
			Class clz = this.getClass();

			String iFile = "/text__" + languages[ languageIndex ] + ".txt";

			DataInputStream dis = new DataInputStream( clz.getResourceAsStream( ( iFile.startsWith( "/" ) ? "/b" : "/b/" ) + iFile ) );
			Battle panel = createPanel( 2, parent );

			// skip to the wanted string group
			for ( int i = 0; i < group; i++ )
			{
				short count = dis.readShort();

				for ( int j = 0; j < count; j++ )
				{
					// Each UTF string is a two-byte length followed by its bytes, so this skips
					// one string.
					dis.skipBytes( dis.readShort() );
				}
			}

			short count = dis.readShort();

			// mark demo
			if ( isDemo && group == 11 )
			{
				panel.addItem( 3, "DEMO", false );
			}

			for ( int i = 0; i < count; i++ )
			{
				// Group 10 adds a colored widget before each of its first two strings and skips
				// the rest.
				if ( group == 10 )
				{
					if ( i >= 2 )
					{
						dis.readUTF(); // skip these
						continue;
					}

					int[] data = new int[ 1 ];
					if ( i == 0 )
					{
						data[ 0 ] = 0xff0000;
					} else
					{
						data[ 0 ] = 0x0000ff;
					}

					panel.addWidget( 11, -1, data );
				}

				// ignore these for the game menu
				if ( group == 9 && ( i == 6 || i == 3 || i == 1 || i == 2 ) )
				{
					dis.readUTF(); // skip these
				} else
				{
					String str = dis.readUTF();
					int id;

					// Inserts "|" right after the six-character marker.
					if ( group == 11 && ( id = str.indexOf( "co.uk/" ) ) != -1 )
					{
						String tmp = str.substring( 0, id + 6 );
						str = tmp + "|" + str.substring( id + 6, str.length() );
					}

					// add the text item
					panel.addItem( 3, str, true );
				}
			}

			// Group 11 ends with a line showing texts[25] and the MIDlet-Version property.
			if ( group == 11 )
			{
				StringBuffer buffer = new StringBuffer().append( texts[ 25 ] ).append( ": " );
				panel.addWidget( 2, -1, buffer.append( WrapperMIDlet.getInstance().handleGetAppProperty( "MIDlet-Version" ) ).toString() );
			}

			dis.close();
			panel.resetMenu();
			setActivePanel( panel );
		}
		catch ( Exception e )
		{
			return;
		}
	}

	public static void writeRecord( DataOutputStream dos, ByteArrayOutputStream out, boolean closeFirst ) throws IOException
	{
		// When closeFirst is true, the streams are closed before toByteArray. This flushes the
		// DataOutputStream so every written byte is captured.
		if ( closeFirst )
		{
			out.close();
			dos.close();
		}

		byte[] data = out.toByteArray();
		RecordStore rs = null;

		try
		{
			// An empty store gets its first record; otherwise record 1 is overwritten, and errors
			// are swallowed.
			if ( ( rs = RecordStore.openRecordStore( "b_op", true ) ).getNumRecords() == 0 )
			{
				rs.addRecord( data, 0, data.length );
			} else
			{
				rs.setRecord( 1, data, 0, data.length );
			}
		} catch ( Exception ex )
		{
		} finally
		{
			try
			{
				if ( rs != null )
				{
					rs.closeRecordStore();
				}
			} catch ( RecordStoreException ex )
			{
			}
		}
	}

	public void readState( DataInputStream dis )
	{

	}

	// returns true when no saved settings could be opened
	public boolean loadSettings()
	{
		DataInputStream dis = null;
		RecordStore rs = null;
		boolean error = true;

		try
		{
			rs = RecordStore.openRecordStore( "b_op", false );
			// If this fails, dis stays null, so the reads below throw, the exception is swallowed
			// and the current statics are kept.
			dis = new DataInputStream( new ByteArrayInputStream( rs.getRecord( 1 ) ) );
			error = false;
		}
		catch ( Exception e )
		{
		} finally
		{
			if ( rs != null )
			{
				try
				{
					rs.closeRecordStore();
				}
				catch ( RecordStoreException e )
				{
				}
			}
		}

		if ( error )
		{
			try
			{
				RecordStore.deleteRecordStore( "b_op" );
			}
			catch ( RecordStoreException ex )
			{
			}
		}

		try
		{
			// Same order as saveSettings.
			flags = dis.readByte();
			languageIndex = dis.readByte();
			firstRunTime = dis.readLong();
			firstUseTime = dis.readInt();
			randomId = dis.readInt();

			readState( dis );
		}
		catch ( Exception e )
		{
		}
		finally
		{
			if ( dis != null )
			{
				try
				{
					dis.close();
				}
				catch ( IOException e )
				{
				}
			}
		}

		return ( error );
	}

	/**
	 * The message and link come from loadDemoText; with a demo URL, the hit box (style 24) opens
	 * it and quits.
	 */
	public void showDemoScreen()
	{
		Battle panel = new Battle( width, height, panelTemplate, null );
		panel.margin = 17;
		panel.layoutTop = ( mainMenuPanel.textWidth >> 1 ) + 5;
		panel.cycleIndex = 1;
		loadDemoText();
		panel.addItem( 3, demoMessage, true );

		if ( demoUrl != null )
		{
			Widget link = new Widget( 0, 23 );
			link.style = 24;
			panel.hitBox = link;
			panel.closeButton = new Widget( 10, 24, mainMenuPanel );
		} else
		{
			panel.closeButton = new Widget( 10, 14, mainMenuPanel );
		}

		panel.resetMenu();
		setActivePanel( panel );
	}

	private void loadDemoText()
	{
		Class clz = this.getClass();
		String iFile = "/lang";

		InputStream is = clz.getResourceAsStream( ( iFile.startsWith( "/" ) ? "/b" : "/b/" ) + iFile );

		try
		{
			DataInputStream dis = new DataInputStream( is );
			GMIDlet.readStrings( dis );

			// Tags use the lower-cased current language code.
			final String msgTag = "demoMsg__" + languages[ languageIndex ].toLowerCase();
			final String urlTag = "demoURL__" + languages[ languageIndex ].toLowerCase();

			demoMessage = null;
			demoUrl = null;

			while ( true )
			{
				String name = dis.readUTF();

				if ( msgTag.equals( name ) )
				{
					demoMessage = dis.readUTF();
				}

				if ( urlTag.equals( name ) )
				{
					demoUrl = resolveUrl( dis.readUTF() );
				}
			}
		}
		catch ( Exception e )
		{
		}
		finally
		{
			try
			{
				if ( is != null )
					is.close();
			} catch ( Exception e )
			{
			}
		}
	}

	/**
	 * Clears frameDrawn so the next paint draws; serviceRepaints waits for that paint, so the run
	 * loop's frame time includes drawing.
	 */
	public void requestRepaint()
	{
		frameDrawn = false;
		repaint();
		serviceRepaints();
	}

	// "jad:" values name a JAD property, optionally followed by "|" and a base URL
	private static String resolveUrl( String link )
	{
		if ( !link.startsWith( "jad:" ) )
		{
			return ( link );
		}

		int pos;

		// "jad:Tag|base" with a non-blank base gives base + "&url=" + the encoded property value,
		// or just the value when that result exceeds 128 characters. A missing property gives
		// null. A blank base is cut off and only the property is returned.
		if ( ( pos = ( link = link.substring( 4 ) ).lastIndexOf( '|' ) ) != -1
				&& link.substring( pos + 1 ).trim().length() != 0 )
		{
			String tag = link.substring( 0, pos );
			link = link.substring( pos + 1 );

			String value;

			if ( ( value = WrapperMIDlet.getInstance().handleGetAppProperty( tag ) ) == null )
			{
				return ( null );
			}

			if ( ( link = link + "&url=" + urlEncode( value ) ).length() > 128 )
			{
				return ( value );
			}

			return ( link );
		}

		if ( pos != -1 )
		{
			link = link.substring( 0, pos );
		}

		return ( WrapperMIDlet.getInstance().handleGetAppProperty( link ) );
	}

	/**
	 * Spaces become "+", ASCII letters, digits, '-', '_' and '.' are kept, and anything else
	 * becomes '%' plus its char code in upper-case hex without padding, so a tab (9) becomes "%9".
	 */
	private static String urlEncode( String text )
	{
		int i;
		StringBuffer buffer;
		char c;

		buffer = new StringBuffer();

		for ( i = 0; i < text.length(); i++ )
		{
			if ( ( c = text.charAt( i ) ) == ' ' )
			{
				buffer.append( "+" );
			} else if ( ( c >= 0x30 && c <= 0x39 ) || ( c >= 0x41 && c <= 0x5A ) || ( c >= 0x61 && c <= 0x7A ) )
			{
				buffer.append( c );
			} else if ( c == '-' || c == '_' || c == '.' )
			{
				buffer.append( c );
			} else
			{
				buffer.append( "%" );
				buffer.append( Integer.toHexString( c ).toUpperCase() );
			}
		}

		return ( buffer.toString() );
	}

	public void onGameClosed()
	{

	}
}
