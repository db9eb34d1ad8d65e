/*
 * Runs a Nokia full-screen launcher as a small state machine. A background thread in run() steps
 * through loading, two timed splash screens, an optional language picker, a main menu with a
 * scrolling title, text pages and an exit prompt. Meanwhile keyPressed() changes the shared static
 * state and paint() renders whatever that state shows. Start-up loads images, the language list
 * with its key/value settings, the saved language choice and the localized labels, in that order.
 * Screen changes go through setState(), which prepares soft labels and wrapped pages, and through
 * redraw(), which forces one synchronous paint.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import wrapper.WrapperMIDlet;

public final class BonusSelectionCanvas extends FullCanvas implements Runnable, GameList
{
	/**
	 * False while the first logo is shown centred on white; true for the second splash, which
	 * drawLogo draws top-centred on the dark background.
	 */
	public boolean splashMode = false;
	public static String[] languageCodes;
	/**
	 * Number of language codes whose text resource opened; loadLanguages packs those codes to the
	 * front of languageCodes and copies this count into languageTotal.
	 */
	public static int validLanguageCount;
	public static boolean multiLanguage;
	private Graphics graphics;
	private Image[] menuImages = null;
	public static Image[] flagImages = null;
	public static Image okFlagImage = null;
	public static int languageIndex = 0;
	public static int languageTotal;
	public static String[] savedStrings = null;
	public static String communityUrl;
	public static String portalUrl;
	public static String demoUrl;
	public static String[] pendingStrings = null;
	public static boolean portalAvailable;
	/**
	 * Once true (after a pick in the language menu, persisted by saveSettings), start-up skips
	 * loading flags and the language menu.
	 */
	private static boolean languageChosen = false;
	public static boolean demoMode = false;
	/**
	 * Highlighted row in the language menu, wrapping between 0 and languageTotal - 1.
	 */
	private int menuSelection = 0;
	private Image logoImage;
	private TextRenderer textRenderer = new TextRenderer();
	private String[] menuItems;
	private int errorCode;
	private Throwable error;
	private String infoText;
	// 1 splash, 2 language menu, 3 main menu, 4/5/101 text pages, 100 exit, 200/300 game launch
	private static int state;
	private String leftSoftLabel;
	private String rightSoftLabel;
	public int screenWidth = 0;
	public int screenHeight = 0;
	private int scrollOffset = 0;
	/**
	 * Selected main-menu entry: 0 and 1 launch games[menuIndex], 2 and 3 open text pages depending
	 * on portalUrl (see keyPressed).
	 */
	private int menuIndex;
	/**
	 * Wrapped text for the current page screen, indexed [page][line]; pageIndex picks the page
	 * drawPage shows.
	 */
	private String[][] pages;
	public static String[] labels;
	private int pageIndex = 0;
	/**
	 * Key that last moved the menu; drawScrollingText nudges the matching arrow 3 px outward for
	 * one frame and then clears it.
	 */
	private int lastKey = 0;
	/**
	 * Set by a select press on screens 4 and 101 and consumed by the run loop, which opens the
	 * portal or exits on its next pass.
	 */
	private boolean actionPending = false;
	/**
	 * Lets renderFrame draw once per redraw(): redraw clears it, the first paint sets it, and
	 * paints arriving before the next redraw return early.
	 */
	private boolean repaintPending = false;
	/**
	 * Read from MainMIDlet.instance when the class is initialized, so that instance must exist
	 * before this class is first used; loadTexts puts it into label 10.
	 */
	public static final String midletVersion = ((MIDlet) MainMIDlet.instance).getAppProperty("MIDlet-Version");
	/**
	 * Stores the new state and prepares that screen before redrawing: the main menu needs its
	 * images and soft labels, and text screens reset to page 0 and wrap their text to the height
	 * left above the soft-key band. That band is scaleToScreen(24) + 20 = 17 + 20 = 37 px, so a
	 * 208 px tall screen gives 171 px of text. States without a case only store the value and
	 * redraw.
	 */
	public final void setState(int state)
	{
		BonusSelectionCanvas.state = state;
		switch (BonusSelectionCanvas.state)
		{
		case 2:
			setSoftLabels("OK", null);
			break;
		case 3:
			loadImages();
			setSoftLabels(getLabel(2), getLabel(3));
			break;
		case 4:
			pageIndex = 0;
			// Clears any earlier select press so the portal is not opened without a new one.
			actionPending = false;
			pages = textRenderer.wrapText(labels[0], screenWidth, screenHeight - (scaleToScreen(24) + 20));
			setSoftLabels(getLabel(7), getLabel(4));
			break;
		case 5:
			pageIndex = 0;
			String s = TextRenderer.format(WrapperMIDlet.getInstance().getAppProperty("MIDlet-Version"), getLabel(10));
			pages = textRenderer.wrapText(s, screenWidth, screenHeight - (scaleToScreen(24) + 20));
			setSoftLabels(null, getLabel(4));
			break;
		case 101:
			pageIndex = 0;
			// Same reset as state 4, so an old press cannot end the program.
			actionPending = false;
			pages = textRenderer.wrapText(labels[6], screenWidth, screenHeight - (scaleToScreen(24) + 20));
			setSoftLabels(getLabel(2), getLabel(4));
			break;
		default:
			break;
		}
		redraw();
	}
	/**
	 * Any code above 0 makes renderFrame cover the screen with the error text; t must not be null,
	 * since its toString() is called here.
	 */
	public final void setError(int code, Throwable t)
	{
		this.errorCode = code;
		this.error = t;
		new StringBuffer().append(" t ").append(t.toString()).toString();
		redraw();
	}
	/**
	 * Drives the screens until state becomes 100 or a game is launched. States 0 and 1 run once
	 * each; the menu, text and waiting states loop, repainting roughly every 100 ms while
	 * keyPressed() changes the state from the UI thread. Leaving through state 100 calls
	 * notifyDestroyed(); launching a game clears notifyExit, which ends the loop without
	 * destroying the launcher.
	 */
	public final void run()
	{
		screenWidth = getWidth();
		screenHeight = getHeight();
		boolean notifyExit = true;
		while (state != 100 && notifyExit)
		{
			switch (state)
			{
			case 0:
				try
				{
					logoImage = Image.createImage("/disney_logo.png");
				}
				catch (Exception e)
				{
				}
				// loadImages calls loadSettings on its first load, so the saved language index and
				// choice are known before loadLanguages decides on flags and matches the demoURL
				// key for that language.
				loadImages();
				loadLanguages();
				textRenderer.setFont(0);
				textRenderer.getLineHeight();
				loadSettings();
				if (!languageChosen)
				{
					// A negative stored index is reset to the first language before the texts are
					// read.
					if (languageIndex < 0)
					{
						languageIndex = 0;
					}
					loadTexts();
				}
				else
				{
					loadTexts();
				}
				setState(1);
				redraw();
				break;
			// Shows the white logo screen for 3 s, then swaps in the second splash image for
			// another 3 s.
			case 1:
				splashMode = false;
				try
				{
					Thread.sleep(3000);
				}
				catch (InterruptedException e)
				{
				}
				splashMode = true;
				// The first logo is dropped and collected before the second image is decoded, so
				// only one splash image is referenced at a time.
				logoImage = null;
				System.gc();
				try
				{
					logoImage = Image.createImage("/splash2.png");
				}
				catch (Exception e)
				{
				}
				redraw();
				try
				{
					Thread.sleep(3000);
				}
				catch (InterruptedException e)
				{
				}
				// The picker appears only with more than one usable language and no saved choice;
				// otherwise texts are reloaded and the main menu opens.
				if (1 < languageTotal && !languageChosen)
				{
					setState(2);
				}
				else
				{
					loadTexts();
					setState(3);
					redraw();
				}
				logoImage = null;
				System.gc();
				break;
			case 2:
				redraw();
				try
				{
					Thread.yield();
					Thread.sleep(100);
				}
				catch (Exception e)
				{
				}
				break;
			case 3:
				animateScroll();
				break;
			case 4:
				// A select press on the portal page opens portalUrl once and clears the flag; the
				// screen stays on state 4.
				if (actionPending)
				{
					MainMIDlet.openUrl(portalUrl);
					actionPending = false;
					break;
				}
				redraw();
				try
				{
					Thread.yield();
					Thread.sleep(100);
				}
				catch (Exception e)
				{
				}
				break;
			case 5:
				redraw();
				try
				{
					Thread.yield();
					Thread.sleep(100);
				}
				catch (Exception e)
				{
				}
				break;
			case 101:
				// A select press on the exit page moves to 100, which ends the loop and destroys
				// the MIDlet.
				if (actionPending)
				{
					setState(100);
					actionPending = false;
					break;
				}
				redraw();
				try
				{
					Thread.yield();
					Thread.sleep(100);
				}
				catch (Exception e)
				{
				}
				break;
			// Frees the canvas's images and texts before starting the chosen game; with notifyExit
			// false the loop stops after this pass even though state becomes 300.
			case 200:
				releaseResources();
				setSoftLabels(null, null);
				notifyExit = false;
				WrapperMIDlet.getInstance().executeMIDlet(games[menuIndex]);
				setState(300);
				break;
			case 300:
				redraw();
				try
				{
					Thread.yield();
					Thread.sleep(100);
				}
				catch (Exception e)
				{
				}
				break;
			default:
				break;
			}
		}
		if (notifyExit)
			WrapperMIDlet.getInstance().notifyDestroyed();
	}
	/**
	 * Requests a paint and blocks in serviceRepaints() until it is done; repaintPending is cleared
	 * first so renderFrame accepts this paint.
	 */
	private void redraw()
	{
		repaintPending = false;
		repaint();
		serviceRepaints();
		try
		{
			Thread.yield();
			Thread.sleep(10);
		}
		catch (Exception e)
		{
		}
	}
	/**
	 * Draws the screen for the current state, rereading width and height each frame, then overlays
	 * the error text when errorCode is positive. States 200 and 300 only fill white, which matters
	 * because releaseResources has nulled the text renderer and images by then.
	 */
	private void renderFrame(Graphics g)
	{
		if (null == g || repaintPending)
		{
			return;
		}
		repaintPending = true;
		screenHeight = getHeight();
		screenWidth = getWidth();
		graphics = g;
		switch (state)
		{
		case 1:
			drawLogo(graphics);
			break;
		case 2:
			drawLanguageMenu(graphics);
			break;
		case 3:
			drawMenu(graphics);
			break;
		case 4:
		case 5:
		case 101:
			int softLabelTop = 0;
			int pageTop = 0;
			// Text area starts at (10, 16), is 20 px narrower than the screen and ends above the
			// 37 px soft-key band; flags 0 keeps it top-left aligned.
			drawPage(graphics, pages, 10, 16, screenWidth - 20, (screenHeight - 16)
					- (scaleToScreen(24) + 20), 0);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			drawSoftLabels(graphics);
			break;
		case 200:
		case 300:
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			break;
		default:
			break;
		}
		if (0 < errorCode)
		{
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(0xff0000);
			if (null != error)
				graphics.drawString(error.toString(), 0, 20, Graphics.TOP | Graphics.LEFT);
			if (null != infoText)
				graphics.drawString(infoText, 0, 50, Graphics.TOP | Graphics.LEFT);
		}
	}
	public final void paint(Graphics g)
	{
		renderFrame(g);
	}
	private void drawLogo(Graphics g)
	{
		// Nothing is drawn while logoImage is null, as when loading failed or between the two
		// splash images.
		if (logoImage != null)
		{
			if (splashMode)
			{
				g.setColor(0x0D003A);
				g.fillRect(0, 0, screenWidth, screenHeight);
				int top = 0;
				g.drawImage(logoImage, screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
			}
			else
			{
				g.setColor(0xffffff);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}
	/**
	 * Scales by 100/136 with two integer truncations: 24 gives 240000 / 136 = 1764, then 17; 60
	 * gives 44, 4 gives 2 and 2 gives 1. The result does not depend on the screen size.
	 */
	private int scaleToScreen(int unit)
	{
		int newSize = 10000 * unit / 136;
		return (newSize / 100);
	}
	/**
	 * Returns its argument unchanged, so values passed through it are used as pixels exactly as
	 * written.
	 */
	private int scaleUnit(int unit)
	{
		return unit;
	}
	/**
	 * Layout is tuned to a 220 px screen height and shifted by the difference. For a 208 px screen
	 * positionOffset is 12, so the button top is 90 - 4 = 86 and the title row is at 165 - (6 + 3)
	 * = 156. For a 176 px screen they become 76 and 132.
	 */
	private void drawMenu(Graphics g)
	{
		int positionOffset = scaleUnit(220) - screenHeight;
		int buttonX = screenWidth >> 1;
		int buttonY = 90 - (positionOffset / 3);
		// The game-2 image height is the reference; shorter button images are centred vertically
		// against it.
		int buttonHeight = menuImages[2].getHeight();
		int buttonSpacing = 165 - ((positionOffset / 2) + (positionOffset / 4));
		g.setColor(0x0D003A);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (menuIndex < 0)
		{
			menuIndex = menuItems.length - 1;
		}
		if (menuIndex >= menuItems.length)
		{
			menuIndex = 0;
		}
		g.drawImage(menuImages[3], screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
		g.drawImage(menuImages[0], screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
		int menuBtnX = buttonX;
		int menuBtnY = buttonY;
		if (0 == menuIndex)
		{
			if (buttonHeight > menuImages[1].getHeight())
				menuBtnY += (buttonHeight - menuImages[1].getHeight()) / 2;
			drawImageAt(g, menuImages[1], menuBtnX, menuBtnY);
		}
		else if (1 == menuIndex)
		{
			if (buttonHeight > menuImages[2].getHeight())
				menuBtnY += (buttonHeight - menuImages[2].getHeight()) / 2;
			drawImageAt(g, menuImages[2], menuBtnX, menuBtnY);
		}
		else if (2 == menuIndex)
		{
			// Without a portal, entry 2 is the about entry, so it uses image 7 (about) instead of
			// image 6 (moregames).
			if (null == portalUrl)
			{
				if (buttonHeight > menuImages[7].getHeight())
					menuBtnY += (buttonHeight - menuImages[7].getHeight()) / 2;
				drawImageAt(g, menuImages[7], menuBtnX, menuBtnY);
			}
			else
			{
				if (buttonHeight > menuImages[6].getHeight())
					menuBtnY += (buttonHeight - menuImages[6].getHeight()) / 2;
				drawImageAt(g, menuImages[6], menuBtnX, menuBtnY);
			}
		}
		else if (3 == menuIndex)
		{
			if (buttonHeight > menuImages[7].getHeight())
				menuBtnY += (buttonHeight - menuImages[7].getHeight()) / 2;
			drawImageAt(g, menuImages[7], menuBtnX, menuBtnY);
		}
		drawScrollingText(g, menuItems[menuIndex], menuBtnX, buttonSpacing, textRenderer
				.stringWidth(menuItems[menuIndex]), scaleUnit(30));
		g.setClip(0, 0, screenWidth, screenHeight);
		drawSoftLabels(g);
	}
	/**
	 * Advances the title 3 px per tick and restarts at 0 once the offset passes the title width
	 * plus 44 px. With a 100 px title the cycle is 144 px, so 147 resets to 0.
	 */
	private void animateScroll()
	{
		scrollOffset += scaleUnit(3);
		int textWidth;
		if ((textWidth = textRenderer.stringWidth(menuItems[menuIndex]) + scaleToScreen(60)) < scrollOffset)
		{
			scrollOffset = 0;
		}
		redraw();
		try
		{
			Thread.sleep(100);
		}
		catch (Exception e)
		{
		}
	}
	private void drawSoftLabels(Graphics g)
	{
		// Left label is anchored bottom-left at x 2 (36 = BOTTOM | LEFT), the right one
		// bottom-right at screenWidth - 2 (40 = BOTTOM | RIGHT).
		if (leftSoftLabel != null || rightSoftLabel != null)
		{
			if (leftSoftLabel != null)
				drawText(g, leftSoftLabel, 2, screenHeight, 36);
			if (rightSoftLabel != null)
				drawText(g, rightSoftLabel, screenWidth - 2, screenHeight, 40);
		}
	}
	private void drawImageAt(Graphics g, Image image, int imageX, int imageY)
	{
		g.drawImage(image, imageX, imageY, Graphics.TOP | Graphics.HCENTER);
	}
	/**
	 * Replaces only the first occurrence and returns source unchanged when search is absent; for
	 * example, "Quit ?" becomes "Quit", a no-break space, then "?".
	 */
	private String replaceFirst(String source, String search, String replacement)
	{
		int idx;
		if ((idx = source.indexOf(search)) != -1)
		{
			return new StringBuffer().append(source.substring(0, idx)).append(replacement).append(
					source.substring(idx + search.length(), source.length())).toString();
		}
		return source;
	}
	/**
	 * Draws the selected title scrolling inside a clipped box centred on textX, then an arrow on
	 * each side. The three draws use menuItems[menuIndex] directly, not the text parameter.
	 */
	private void drawScrollingText(Graphics g, String text, int textX, int textY, int boxWidth,
			int boxHeight)
	{
		int boxX;
		// A title wider than the screen gets a box of screenWidth - 15; the clip is then inset 5
		// px on each side.
		if (boxWidth > screenWidth)
		{
			boxWidth = screenWidth - 15;
		}
		boxX = textX - (boxWidth >> 1);
		int scrollSpeed = scaleUnit(5);
		int scrollerDelay2 = scaleUnit(7);
		// Vertical centre of the text row is the box middle plus scaleToScreen(2) = 1 px; anchor 6
		// is VCENTER | LEFT.
		int scrollerWrapX = textY + boxHeight / 2 + scaleToScreen(2);
		int scrollEndX = textRenderer.stringWidth(menuItems[menuIndex]) + scaleToScreen(60);
		g.setClip(boxX + 5, textY, boxWidth - 10, boxHeight);
		// the title is drawn three times, one cycle apart, so the scroll wraps seamlessly
		textRenderer.drawString(g, menuItems[menuIndex], screenWidth / 2 - (scrollOffset + scrollEndX),
				scrollerWrapX, 6);
		textRenderer.drawString(g, menuItems[menuIndex], screenWidth / 2 - scrollOffset, scrollerWrapX,
				6);
		textRenderer.drawString(g, menuItems[menuIndex], screenWidth / 2 - (scrollOffset - scrollEndX),
				scrollerWrapX, 6);
		int scrollerX2 = textY + boxHeight / 2 + scaleToScreen(4);
		g.setClip(0, 0, screenWidth, screenHeight);
		// Left arrow is right-anchored 5 px left of the box, 3 px further after a left press, but
		// never nearer than 5 px to the screen edge.
		if (isLeftKey(lastKey))
		{
			int arrowOffset = 3;
			int leftScrollPos = boxX - (scrollSpeed + arrowOffset);
			if (leftScrollPos < scrollSpeed)
				leftScrollPos = scrollSpeed;
			g.drawImage(menuImages[4], leftScrollPos, scrollerX2, Graphics.VCENTER | Graphics.RIGHT);
		}
		else
		{
			int leftScrollPos = boxX - scrollSpeed;
			if (leftScrollPos < scrollSpeed)
				leftScrollPos = scrollSpeed;
			g.drawImage(menuImages[4], leftScrollPos, scrollerX2, Graphics.VCENTER | Graphics.RIGHT);
		}
		if (isRightKey(lastKey))
		{
			int arrowOffset = 3;
			int rightScrollPos = boxX + boxWidth + (scrollerDelay2 + arrowOffset);
			// Keeps the whole right arrow image on screen.
			if (rightScrollPos > screenWidth - menuImages[5].getWidth())
				rightScrollPos = screenWidth - menuImages[5].getWidth();
			g.drawImage(menuImages[5], rightScrollPos, scrollerX2, Graphics.VCENTER | Graphics.LEFT);
		}
		else
		{
			int rightScrollPos = boxX + boxWidth + scrollerDelay2;
			if (rightScrollPos > screenWidth - menuImages[5].getWidth())
				rightScrollPos = screenWidth - menuImages[5].getWidth();
			g.drawImage(menuImages[5], rightScrollPos, scrollerX2, Graphics.VCENTER | Graphics.LEFT);
		}
		lastKey = 0;
	}
	private void drawText(Graphics g, String text, int textX, int textY, int textAlign)
	{
		textRenderer.drawString(g, text, textX, textY, textAlign);
	}
	/**
	 * Loads the eight menu images once; later calls return at once while menuImages is set.
	 * Indices follow imageNames: 3 is the background, 4 and 5 the arrows, 6 and 7 the moregames
	 * and about buttons. A failed load stops the loop and leaves the remaining slots null.
	 */
	public final void loadImages()
	{
		String[] imageNames = {"title", "game1", "game2", "bg", "arrowl", "arrowr", "moregames",
				"about"};
		System.gc();
		if (menuImages != null)
		{
			return;
		}
		loadSettings();
		try
		{
			menuImages = new Image[imageNames.length];
			for (int i = 0; i < menuImages.length; i++)
			{
				menuImages[i] = Image.createImage(new StringBuffer().append("/").append(
						imageNames[i]).append(".png").toString());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Drops the canvas's references to images, wrapped pages and string tables, then pauses 100 ms
	 * on each side of System.gc(). Afterwards textRenderer and menuImages are null, so only the
	 * white screens of states 200 and 300 can be painted.
	 */
	public final void releaseResources()
	{
		textRenderer.release();
		textRenderer = null;
		logoImage = null;
		if (null != menuImages)
		{
			for (int i = 0; i < menuImages.length; i++)
			{
				if (null != menuImages[i])
				{
					menuImages[i] = null;
				}
			}
		}
		menuImages = null;
		releaseImages();
		flagImages = null;
		releasePages();
		clearArray(labels);
		clearArray(menuItems);
		clearArray(languageCodes);
		clearArray(savedStrings);
		clearArray(pendingStrings);
		try
		{
			Thread.sleep(100);
		}
		catch (Exception e)
		{
		}
		System.gc();
		try
		{
			Thread.sleep(100);
		}
		catch (Exception e)
		{
		}
	}
	/**
	 * Reads the label file for the current language: a short, 8 UTF strings for labels 0 to 7,
	 * another short, then 3 strings for labels 8 to 10; the other slots of the 19-entry array stay
	 * null. The first '%' in label 10 becomes the MIDlet version. The menu is labels 8 and 9, then
	 * label 1 only when a portal is available, then label 5, giving 4 or 3 entries.
	 */
	public final void loadTexts()
	{
		try
		{
			labels = new String[19];
			int i;
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(
					new StringBuffer().append("/text__").append(languageCodes[languageIndex])
							.append(".txt").toString()));
			// The shorts are read and ignored; they must be present for the strings to line up.
			dis.readShort();
			for (i = 0; i < 8; i++)
			{
				labels[i] = replaceFirst(dis.readUTF(), " ?", "\u00A0?");
			}
			dis.readShort();
			for (; i < 11; i++)
			{
				labels[i] = replaceFirst(dis.readUTF(), " ?", "\u00A0?");
			}
			dis.close();
			int idx;
			if (labels[10] != null)
			{
				if ((idx = labels[10].indexOf('%')) >= 0)
				{
					labels[10] = new StringBuffer().append(labels[10].substring(0, idx)).append(
							midletVersion).append(labels[10].substring(idx + 1)).toString();
				}
			}
			if (portalAvailable)
			{
				menuItems = new String[4];
			}
			else
			{
				menuItems = new String[3];
			}
			int m = 0;
			menuItems[(m++)] = labels[8];
			menuItems[(m++)] = labels[9];
			if (portalAvailable)
				menuItems[(m++)] = labels[1];
			menuItems[(m)] = labels[5];
			return;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Nulls each line of each page before dropping the page table; does nothing when there are no
	 * pages.
	 */
	private void releasePages()
	{
		if (pages == null)
			return;
		for (int i = 0; i < pages.length; i++)
		{
			clearArray(pages[i]);
		}
		pages = null;
	}
	/**
	 * Copies the stream into a byte array in 512-byte chunks until read returns -1; the caller
	 * closes the stream.
	 */
	private byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[512];
		int n;
		while ((n = in.read(buf, 0, buf.length)) != -1)
			out.write(buf, 0, n);
		return out.toByteArray();
	}
	/**
	 * Nulls elements in place, so other holders of the same array also lose the references; a null
	 * array is ignored.
	 */
	private void clearArray(Object[] a)
	{
		if (a == null)
			return;
		for (int i = 0; i < a.length; i++)
			a[i] = null;
	}
	private void releaseImages()
	{
		clearArray(flagImages);
		okFlagImage = null;
	}
	/**
	 * Sum of the first count entries; with pitches 23, 23, 23 and count 2 it gives 46, the offset
	 * of the third flag's centre.
	 */
	private int sumHeights(int count, int[] heights)
	{
		int h = 0;
		for (int i = 0; i < count; i++)
		{
			h += heights[i];
		}
		return h;
	}
	/**
	 * Stacks the flags around the screen centre, puts arrow images beside the highlighted flag and
	 * draws the OK image bottom-left. Rows advance by flag height plus 3 px, while the block is
	 * centred on the plain heights: three 20 px flags on a 208 px screen give a top of (208 - 60)
	 * >> 1 = 74 and centres at 74, 97 and 120. Any exception ends drawing for that frame.
	 */
	private void drawLanguageMenu(Graphics g)
	{
		try
		{
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x0D003A);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(menuImages[3], screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
			int flagX = 0;
			int totalHeight = 0;
			int flagY;
			int[] flagHeights = new int[languageTotal];
			int[] flagWidths = new int[languageTotal];
			for (int i = 0; i < languageTotal; i++)
			{
				flagHeights[i] = flagImages[i].getHeight() + 3;
				flagWidths[i] = flagImages[i].getWidth();
				totalHeight += flagImages[i].getHeight();
			}
			flagY = screenHeight - totalHeight >> 1;
			for (int i = 0; i < languageTotal; i++)
			{
				if (menuSelection == i)
				{
					flagX = screenWidth / 2 - (flagWidths[i] + 10) / 2;
					g.drawImage(menuImages[5], flagX, flagY + sumHeights(i, flagHeights), Graphics.VCENTER | Graphics.RIGHT);
					flagX = screenWidth / 2 + (flagWidths[i] + 10) / 2;
					g.drawImage(menuImages[4], flagX, flagY + sumHeights(i, flagHeights), Graphics.VCENTER | Graphics.LEFT);
				}
				flagX = screenWidth / 2;
				g.drawImage(flagImages[i], flagX, flagY + sumHeights(i, flagHeights), Graphics.HCENTER | Graphics.VCENTER);
			}
			g.drawImage(okFlagImage, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
		}
		catch (Exception e)
		{
		}
	}
	/**
	 * Select loads texts before setState(3) so the main-menu soft labels exist, saves the choice
	 * so the picker is skipped next time, and releases flags only after the state has left the
	 * language menu. Up and down move the highlight with wraparound.
	 */
	private void handleLanguageKey(int key)
	{
		if (isSelectKey(key))
		{
			languageIndex = menuSelection;
			languageChosen = true;
			textRenderer.setFont(0);
			loadTexts();
			saveSettings();
			setState(3);
			releaseImages();
		}
		else if (isUpKey(key))
		{
			menuSelection--;
			if (menuSelection < 0)
			{
				menuSelection = languageTotal - 1;
			}
		}
		else if (isDownKey(key))
		{
			menuSelection++;
			if (languageTotal <= menuSelection)
			{
				menuSelection = 0;
			}
		}
	}
	/**
	 * Accepts the '5' key (53) and the codes -6 and -5 directly, otherwise asks getGameAction for
	 * FIRE; a code getGameAction rejects counts as not pressed.
	 */
	private boolean isSelectKey(int key)
	{
		if (key != 53 && key != -6 && key != -5)
		{
			try
			{
				if (getGameAction(key) == FullCanvas.FIRE)
				{
					return true;
				}
				return false;
			}
			catch (Exception e)
			{
				return false;
			}
		}
		return true;
	}
	/**
	 * '2' (50) or -1, otherwise game action UP.
	 */
	private boolean isUpKey(int key)
	{
		if (key != 50 && key != -1)
		{
			try
			{
				if (getGameAction(key) == FullCanvas.UP)
				{
					return true;
				}
				return false;
			}
			catch (Exception e)
			{
				return false;
			}
		}
		return true;
	}
	/**
	 * '8' (56) or -2, otherwise game action DOWN.
	 */
	private boolean isDownKey(int key)
	{
		if (key != 56 && key != -2)
		{
			try
			{
				if (getGameAction(key) == FullCanvas.DOWN)
				{
					return true;
				}
				return false;
			}
			catch (Exception e)
			{
				return false;
			}
		}
		return true;
	}
	/**
	 * '4' (52) or -3, otherwise game action LEFT.
	 */
	private boolean isLeftKey(int key)
	{
		if (key != 52 && key != -3)
		{
			try
			{
				if (getGameAction(key) == FullCanvas.LEFT)
				{
					return true;
				}
				return false;
			}
			catch (Exception e)
			{
				return false;
			}
		}
		return true;
	}
	/**
	 * '6' (54) or -4, otherwise game action RIGHT.
	 */
	private boolean isRightKey(int key)
	{
		if (key != 54 && key != -4)
		{
			try
			{
				if (getGameAction(key) == FullCanvas.RIGHT)
				{
					return true;
				}
				return false;
			}
			catch (Exception e)
			{
				return false;
			}
		}
		return true;
	}
	/**
	 * Writes languageIndex as an int and languageChosen as a boolean, 5 bytes in that order, into
	 * record 1. When record 1 does not exist, setRecord throws InvalidRecordIDException and the
	 * bytes are added instead; in a new store that record gets ID 1.
	 */
	public final void saveSettings()
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore("WizardsPhantomBonusSelection", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			byte[] array = null;
			try
			{
				dos.writeInt(languageIndex);
				dos.writeBoolean(languageChosen);
				array = baos.toByteArray();
				rs.setRecord(1, array, 0, array.length);
			}
			catch (InvalidRecordIDException e)
			{
				rs.addRecord(array, 0, array.length);
			}
			rs.closeRecordStore();
			dos.close();
			baos.close();
			System.gc();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Reads back the int and boolean written by saveSettings. A missing or empty record is
	 * replaced by a zero-filled buffer, giving languageIndex 0 and languageChosen false. If the
	 * store cannot be opened, array stays null, the read fails and both fields keep their values.
	 */
	public final void loadSettings()
	{
		DataInputStream dis = null;
		byte[] array = null;
		try
		{
			try
			{
				RecordStore rs = RecordStore.openRecordStore("WizardsPhantomBonusSelection", true);
				try
				{
					array = rs.getRecord(1);
					if (array == null || array.length == 0)
					{
						throw new IllegalStateException();
					}
				}
				catch (Exception e)
				{
					array = new byte[1024];
				}
				rs.closeRecordStore();
				System.gc();
			}
			catch (Exception e)
			{
			}
			try
			{
				dis = new DataInputStream(new ByteArrayInputStream(array));
				languageIndex = dis.readInt();
				languageChosen = dis.readBoolean();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (null != dis)
				{
					dis.close();
				}
				System.gc();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Reads the language codes from /lang and, when a choice is still to be made, one flag per
	 * code plus the OK image. It then keeps only codes whose text resource opens. The rest of
	 * /lang is read as UTF key/value pairs until the stream ends, and the catch derives
	 * portalAvailable, demoMode and languageTotal. The method returns false on every path.
	 */
	public final boolean loadLanguages()
	{
		try
		{
			validLanguageCount = 0;
			int i = 0;
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/lang"));
			languageCodes = MainMIDlet.readStringArray(dis);
			new StringBuffer().append("languageCodes.length=").append(languageCodes.length)
					.toString();
			if (languageCodes.length > 1 && !languageChosen)
			{
				flagImages = new Image[languageCodes.length];
				for (i = 0; i < languageCodes.length; i++)
				{
					try
					{
						InputStream ips;
						byte b[] = readAll(ips = new DataInputStream(getClass()
								.getResourceAsStream(
										new StringBuffer().append("/lp__").append(
												languageCodes[i]).append("").toString())));
						flagImages[i] = Image.createImage(b, 0, b.length);
						try
						{
							Thread.sleep(50);
						}
						catch (InterruptedException e)
						{
						}
						ips.close();
					}
					catch (Exception e)
					{
						// A code without a usable flag is nulled; the text check below then drops
						// it.
						languageCodes[i] = null;
					}
				}
				try
				{
					InputStream ips;
					byte b[] = readAll(ips = new DataInputStream(getClass().getResourceAsStream(
							"/lpok")));
					okFlagImage = Image.createImage(b, 0, b.length);
					try
					{
						Thread.sleep(50);
					}
					catch (InterruptedException e)
					{
					}
					ips.close();
				}
				catch (Exception e)
				{
				}
			}
			// A missing resource gives a stream wrapping null whose close() throws, so that code
			// is dropped.
			for (i = 0; i < languageCodes.length; i++)
			{
				try
				{
					DataInputStream dis1;
					dis1 = new DataInputStream(getClass().getResourceAsStream(
							new StringBuffer().append("/text__").append(languageCodes[i]).append(
									".txt").toString()));
					dis1.close();
					System.gc();
				}
				catch (Exception e)
				{
					languageCodes[i] = null;
					continue;
				}
				// Packs kept codes to the front; entries past validLanguageCount keep their old
				// values.
				languageCodes[validLanguageCount++] = languageCodes[i];
			}
			multiLanguage = languageCodes.length > 1;
			try
			{
				String key;
				String value;
				demoUrl = null;
				for (;;)
				{
					// The key demo carries no value; each other key is followed by its value.
					value = (key = dis.readUTF()).equals("demo") ? "" : dis.readUTF();
					if ("portalURL".equals(key))
					{
						portalUrl = MainMIDlet.instance.resolveAppProperty(value);
					}
					if ("visitURL".equals(key))
					{
						MainMIDlet.instance.resolveAppProperty(value);
					}
					if (new StringBuffer().append("demoURL__").append(
							languageCodes[languageIndex].toLowerCase()).toString().equals(key))
					{
						demoUrl = MainMIDlet.instance.resolveAppProperty(value);
					}
					if ("communityURL".equals(key))
					{
						communityUrl = MainMIDlet.instance.resolveAppProperty(value);
					}
					new StringBuffer().append("demoMsg__").append(
							languageCodes[languageIndex].toLowerCase()).toString().equals(key);
					if ("demo".equals(key))
					{
						demoMode = true;
					}
				}
			}
			catch (Exception e)
			{
				// the key/value list ends when the stream runs out
				portalAvailable = portalUrl != null;
				// Demo mode holds if a demo URL for the current language was found or the demo key
				// was present.
				demoMode = demoUrl != null || demoMode;
				languageTotal = validLanguageCount;
				dis.close();
			}
		}
		catch (Exception e)
		{
			return false;
		}
		return false;
	}
	/**
	 * Draws the current page's lines from (x, y), one line height apart, and adds page arrows when
	 * there is more than one page. Flag bit 1 centres the block vertically within height and bit 2
	 * centres each line within width.
	 */
	private void drawPage(Graphics g, String[][] pages, int x, int y, int width, int height,
			int flags)
	{
		g.setColor(0x0D003A);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(menuImages[3], screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
		int textY = y;
		int textX = x;
		if ((flags & 1) != 0)
		{
			textY += (height - pages[pageIndex].length * textRenderer.getLineHeight()) / 2;
		}
		for (int i = 0; i < pages[pageIndex].length; i++)
		{
			if ((flags & 2) != 0)
			{
				textX = x + (width - textRenderer.stringWidth(pages[pageIndex][i])) / 2;
			}
			textRenderer.drawString(g, pages[pageIndex][i], textX, textY, Graphics.TOP | Graphics.LEFT);
			textY += textRenderer.getLineHeight();
		}
		if (1 < pages.length)
		{
			drawPageArrows(g, 0 < pageIndex, pageIndex < pages.length - 1);
		}
	}
	/**
	 * Left and right move one page within 0 and pages.length - 1; an exception, such as null
	 * pages, is ignored.
	 */
	private void scrollPage(int key)
	{
		try
		{
			if (isLeftKey(key) && 0 < pageIndex)
			{
				pageIndex--;
			}
			if (isRightKey(key) && pageIndex < pages.length - 1)
			{
				pageIndex++;
			}
		}
		catch (Exception e)
		{
		}
	}
	/**
	 * Arrows sit 10 px either side of the screen centre with their bottoms 3 px above the edge,
	 * each only when a page exists in that direction.
	 */
	private void drawPageArrows(Graphics g, boolean left, boolean right)
	{
		int top = screenWidth / 2;
		int baseY = screenHeight - 3;
		if (left)
		{
			g.drawImage(menuImages[4], top - 10, baseY, Graphics.BOTTOM | Graphics.RIGHT);
		}
		if (right)
		{
			g.drawImage(menuImages[5], top + 10, baseY, Graphics.BOTTOM | Graphics.LEFT);
		}
	}
	/**
	 * Only -6 (left label) and -7 (right label) are recognised; other codes are ignored.
	 */
	private void setSoftLabel(int softKey, String label)
	{
		if (softKey == -6)
		{
			leftSoftLabel = label;
			return;
		}
		if (softKey == -7)
		{
			rightSoftLabel = label;
		}
	}
	private void setSoftLabels(String leftLabel, String rightLabel)
	{
		setSoftLabel(-6, leftLabel);
		setSoftLabel(-7, rightLabel);
	}
	/**
	 * Runs on the UI thread and mostly sets state or flags, leaving the follow-up work to the run
	 * loop. In the main menu, left and right cycle entries and restart the title scroll, and -7
	 * opens the exit page. On text pages, -7 returns to the menu, select sets actionPending on
	 * screens 4 and 101, and other keys turn pages.
	 */
	public final void keyPressed(int keyCode)
	{
		switch (state)
		{
		case 2:
			handleLanguageKey(keyCode);
			redraw();
			return;
		case 3:
			if (isSelectKey(keyCode))
			{
				// With no portal there are three entries and entry 2 is about, so it opens screen
				// 5; with a portal it opens portal page 4.
				if (2 == menuIndex)
				{
					if (null == portalUrl)
					{
						setState(5);
					}
					else
					{
						setState(4);
					}
				}
				else if (3 == menuIndex)
				{
					setState(5);
				}
				else
				{
					// Entries 0 and 1 launch the matching game through run() state 200.
					setState(200);
				}
				redraw();
			}
			else if (isLeftKey(keyCode))
			{
				menuIndex--;
				if (menuIndex < 0)
				{
					menuIndex = menuItems.length - 1;
				}
				scrollOffset = 0;
				lastKey = keyCode;
			}
			else if (isRightKey(keyCode))
			{
				menuIndex++;
				if (menuIndex >= menuItems.length)
				{
					menuIndex = 0;
				}
				scrollOffset = 0;
				lastKey = keyCode;
			}
			if (keyCode == -7)
			{
				setState(101);
				return;
			}
			break;
		case 4:
			if (keyCode == -7)
			{
				setState(3);
				return;
			}
			if (isSelectKey(keyCode))
			{
				actionPending = true;
				return;
			}
			scrollPage(keyCode);
			redraw();
			return;
		case 5:
			if (keyCode == -7)
			{
				setState(3);
				return;
			}
			scrollPage(keyCode);
			redraw();
			break;
		case 101:
			if (keyCode == -7)
			{
				setState(3);
				return;
			}
			if (isSelectKey(keyCode))
			{
				actionPending = true;
				return;
			}
			scrollPage(keyCode);
			redraw();
			return;
		default:
			break;
		}
	}
	/**
	 * Direct lookup with no bounds or null check; valid only after loadTexts has filled labels.
	 */
	public static final String getLabel(int index)
	{
		return labels[index];
	}
	/**
	 * Makes the run loop stop at its next check and, unless a game was launched, destroy the
	 * MIDlet.
	 */
	public static final void requestExit()
	{
		state = 100;
	}
}
