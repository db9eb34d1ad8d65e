/*
 * Drives the application lifecycle for a wrapper host and serves as a static toolkit for the rest
 * of the game. startApp builds the Display and a MainScreen canvas once, and pause and destroy
 * forward to that canvas, so they assume startApp has run. The remaining methods share one static
 * image table and one static Graphics. allocateImages must size the table before readFrame,
 * readImageAt or drawImageAt index into it, and graphics must be set before any draw call. Loaders
 * decode length-prefixed image data from DataInputStreams, while readStrings, skipEntries and a
 * seeded 48-bit random generator serve the same resource and game code.
 */
package app.battle;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDletStateChangeException;

import wrapper.Wrapped;
import wrapper.WrapperMIDlet;

public final class GMIDlet implements Wrapped {

	public GMIDlet() {
		// Publishes the host-created object through the static instance field; the canvas, display
		// and image state are static and shared whichever instance is current.
		instance = this;
	}
	public static GMIDlet instance;
	public static MainCanvas canvas;
	/**
	 * Seeded once at class load from the clock, so each run gets a different random sequence;
	 * nextRandom advances it.
	 */
	private static long seed = System.currentTimeMillis();
	public static Display display;

	public void startApp() throws MIDletStateChangeException
			/////////////////////////////////////////////////////////////////////////////
	{

		// Only the first start builds the display and canvas and starts the game; a start after a
		// pause finds display already set and leaves the existing canvas alone.
		if (display == null) {
			// The Display comes from the wrapper's MIDlet, since this class implements Wrapped
			// rather than extending MIDlet.
			display = Display.getDisplay(WrapperMIDlet.getInstance());
			canvas = new MainScreen(this);
			display.setCurrent(canvas);
			canvas.startGame();
		}

	}

	/////////////////////////////////////////////////////////////////////////////
	public void pauseApp()
			/////////////////////////////////////////////////////////////////////////////
	{
		// The null check covers a pause that arrives before the first start.
		if (canvas != null) {
			canvas.hideNotify();
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	public void destroyApp(boolean unconditional)
			/////////////////////////////////////////////////////////////////////////////
	{
		resetState();
	}

	/////////////////////////////////////////////////////////////////////////////
	final public void resetState() /////////////////////////////////////////////////////////////////////////////
	{
		// Needs the canvas that startApp creates; called earlier it throws.
		canvas.runState = -1;
	}

	/////////////////////////////////////////////////
	// MIDlet drawer
	/////////////////////////////////////////////////
	public static Image[] images;
	public static Graphics graphics;

	/////////////////////////////////////////////////////////////////////////
	public static final void allocateImages(int icnt)
	/////////////////////////////////////////////////////////////////////////
	{
		// Replaces the whole table, dropping every image loaded so far; new slots are null, which
		// the loaders read as not yet decoded.
		images = new Image[icnt];
	}

	/////////////////////////////////////////////////////////////////////////
	public static final int getImageWidth(int idx)
	/////////////////////////////////////////////////////////////////////////
	{
		return images[idx].getWidth();
	}

	/////////////////////////////////////////////////////////////////////////
	public static final int getImageHeight(int idx)
	/////////////////////////////////////////////////////////////////////////
	{
		return images[idx].getHeight();
	}

	/////////////////////////////////////////////////////////////////////////
	public static final void readFrame(DataInputStream is, Image images[], byte frameFlags[], int x, int y, boolean challengeMode)
	throws IOException
	/////////////////////////////////////////////////////////////////////////
	{
		// Reads one frame block: a flags byte, a short data length, the base image bytes, an
		// optional short frame count, then one patch record per extra frame. Without bit 2 of
		// flags, y is forced to 0 and n stays 1. A zero length returns before frameFlags is
		// touched.
		short f = 0;
		byte flags = is.readByte();
		short xx = is.readShort();
		boolean nn = false;
		if ((flags & 2) == 0)
		{
			nn = true;
			y = 0;
		}

		if (xx == 0)
		{
			return;
		}
		byte d[] = new byte[xx];
		is.readFully(d);
		short n = 1;
		if (!nn)
		{
			n = (short) is.readShort();
		}


		// A negative y decodes every frame into consecutive slots from x; otherwise only frame y
		// is decoded and the other patch records are skipped.
		if (y < 0)
		{
			int pos = x;
			byte nd[] = new byte[xx];
			Image im = null;

			for (short z = 0; z < n; z++)
			{
				f |= (1 << 8 + z);
				// Each frame starts from a fresh copy of the base bytes, so patches are relative
				// to the first frame, not cumulative.
				System.arraycopy(d, 0, nd, 0, d.length);

				// later frames patch single bytes of the first frame's data
				if (z > 0)
				{
					// A count byte of 0 escapes to a short count, so a record can hold more than
					// 255 patches; each patch is a short offset and a byte value, three bytes in
					// all.
					int xy = (is.readByte() & 0xFF);
					if (xy == 0)
					{
						xy = is.readShort();
					}
					for (int i = 0; i < xy; i++)
					{
						int w = is.readShort();
						int k = is.readByte();
						nd[w] = (byte) k;

					}
				}
				// Slots that are already filled are reused, not decoded again; each decode is
				// followed by a 50 ms pause with interruption ignored.
				if (images[pos] == null)
				{
					im = Image.createImage(nd, 0, nd.length);
					images[pos] = im;
					try
					{
						Thread.sleep(50);
					}
					catch (InterruptedException e)
					{
					}
				}
				im = images[pos];
				pos++;
				// Bit 4 of flags asks for a horizontally mirrored copy, stored in the slot after
				// the frame.
				if ((flags & 4) != 0)
				{
					if (images[pos] == null)
					{
						images[pos] = Image.createImage(im, 0, 0, im.getWidth(), im.getHeight(), Sprite.TRANS_MIRROR);
						try
						{
							Thread.sleep(50);
						}
						catch (InterruptedException e)
						{
						}
					}
				}

				// When the block is mirrored or frameFlags[x] is -1, challenge mode moves pos one
				// more slot, so the next frame lands two slots on.
				if (((flags & 4) != 0) || frameFlags[x] == -1)
				{
					if (challengeMode)
					{
						pos++;
					}
				}
			}
		}
		else
		{
			int i = 0;
			Image image = null;
			if (y > 0)
			{
				// Skips patch records 1 to y-1 (a count, then three bytes per patch) and applies
				// record y to the base bytes; for example, with n=4 and y=2 it skips record 1,
				// applies record 2, and the loop at the end skips record 3.
				for (i = 1; i < y; i++)
				{
					int z = (is.readByte() & 0xFF);
					if (z == 0)
					{
						z = is.readShort();
					}
					is.skipBytes(z * 3);
				}
				int z = (is.readByte() & 0xFF);
				if (z == 0)
				{
					z = is.readShort();
				}
				for (int j = 0; j < z; j++)
				{
					int w = is.readShort();
					int k = is.readByte();
					d[w] = (byte) k;
				}
			}

			f = (short) (1 << 8 + y);
			// Challenge mode gives each frame a pair of slots, the frame at x+2y and its mirror at
			// x+2y+1, so x=10, y=2 uses 14 and 15; otherwise frame y goes into slot x.
			if ((challengeMode && (images[x + y * 2] == null)) || (!challengeMode && (images[x] == null)))
			{
				image = Image.createImage(d, 0, d.length);
				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException e)
				{
				}
				if (challengeMode)
					images[x + y * 2] = image;
				else
					images[x] = image;

				if ((flags & 4) != 0)
				{
					images[challengeMode ? x + y * 2 + 1 : x + 1] = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR);
					try
					{
						Thread.sleep(50);
					}
					catch (InterruptedException e)
					{
					}
				}
			}
			// Skips the remaining records so that the stream ends after the whole block whichever
			// frame was picked; with y at 0, i becomes 1 and all n-1 records are skipped.
			for (i++; i < n; i++)
			{
				int z = (is.readByte() & 0xFF);
				if (z == 0)
				{
					z = is.readShort();
				}
				is.skipBytes(z * 3);
			}
		}

		// The low bits of frameFlags[x] keep the frame count, and bit 7 marks a mirrored block.
		frameFlags[x] = (byte) n;
		frameFlags[x] |= f;

		if ((flags & 4) != 0)
		{
			frameFlags[x] |= (1 << 7);
		}
	}

	/////////////////////////////////////////////////////////////////////////
	public static final Image readImageAt(DataInputStream dis, int idx)
	throws IOException
	/////////////////////////////////////////////////////////////////////////
	{
		Image image = null;
		// Clears the slot first, so a zero or negative size leaves it null; a negative idx only
		// returns the image without storing it.
		if (idx >= 0)
			images[idx] = null;
		// One leading byte is read and ignored before the short size; readImage expects no such
		// byte.
		dis.readByte();
		int imageSize = dis.readShort();
		if (imageSize > 0)
		{
			byte[] data = new byte[imageSize];
			dis.readFully(data, 0, imageSize);
			image = Image.createImage(data, 0, imageSize);

			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e){}


			if (idx >= 0)
				images[idx] = image;
		}
		return image;
	}

	/////////////////////////////////////////////////////////////////////////
	public final Image loadImage(String res)
	/////////////////////////////////////////////////////////////////////////
	{
		DataInputStream dis = null;
		Image image = null;

		try
		{
			// Resources are looked up under /b, so res "x" resolves to "/b/x"; r always begins
			// with a slash, so the "/b/" branch is never taken. Any failure, a missing resource
			// included, yields null.
			String r = "/" + res;
			Object obj = this.getClass();
			{
				String path = r;
				dis = new DataInputStream(((Class) obj).getResourceAsStream(new StringBuffer(path.startsWith("/") ? "/b" : "/b/").append(path).toString()));
			}

			image = readImage(dis);
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				if (dis != null)
					dis.close();
			}
			catch (Exception e)
			{
			}
		}

		return image;
	}

	/////////////////////////////////////////////////////////////////////////
	public final Image readImage(DataInputStream dis)
	/////////////////////////////////////////////////////////////////////////
	{
		Image image = null;
		try
		{
			// Returns null for a non-positive size or on any read or decode error, since every
			// exception is swallowed.
			int imageSize = dis.readShort();
			if (imageSize > 0)
			{
				byte[] b = new byte[imageSize];
				dis.readFully(b, 0, imageSize);
				image = Image.createImage(b, 0, imageSize);
				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
		catch (Exception e)
		{
		}
		return image;
	}

	/////////////////////////////////////////////////////////////////////////
	public static final void drawImage(Image image, int x, int y, int align)
	/////////////////////////////////////////////////////////////////////////
	{
		graphics.drawImage(image, x, y, align);
	}

	/////////////////////////////////////////////////////////////////////////
	public static final void drawImageAt(int idx, int x, int y, int align)
	/////////////////////////////////////////////////////////////////////////
	{
		graphics.drawImage(images[idx], x, y, align);
	}

	/////////////////////////////////////////////////////////////////////////
	public static final void drawFrame(int iid, int ax, int ay, int axc, int ayc, int xc, int yc)
	/////////////////////////////////////////////////////////////////////////
	{
		Image i = images[iid];
		drawTile(i, ax, ay, axc, ayc, xc, yc);
	}

	/////////////////////////////////////////////////////////////////////////
	public static final void drawTile(Image i, int ax, int ay, int axc, int ayc, int xc, int yc)
	/////////////////////////////////////////////////////////////////////////
	{
		int x = 0, y = 0;
		// Treats the image as an axc by ayc grid of equal cells and draws cell (xc, yc) with its
		// top-left corner at (ax, ay); anchor 20 is TOP|LEFT, and integer division drops leftover
		// pixels.
		int xs = i.getWidth() / axc;
		int ys = i.getHeight() / ayc;
		graphics.drawRegion(i, x + xc * xs, y + yc * ys, xs, ys, 0, ax, ay, 20);
	}

	/////////////////////////////////////////////////////////////////////////
	public static final int drawNumber(Image image, int number, int x, int y, int spacing, int align, boolean v)
	/////////////////////////////////////////////////////////////////////////
	{
		// The strip holds align equal tiles: 0-9 are digits, and tile 10 is drawn for a negative
		// number and as the v marker. Digits go right to left from x, and at most two are drawn.
		// For example, a 110-pixel strip with align 11 gives numWidth 10; drawing 42 at x=100 with
		// spacing 2 puts 2 at 100 and 4 at 88, leaves x at 76 and returns 86.
		int numWidth = image.getWidth() / align;
		int digits = number > 9 ? 2 : 1;
		for (int k = 0; k < digits; k++)
		{
			int index = 10;
			if (number > 0)
			{
				index = number % 10;
			}
			else if (number == 0)
			{
				if (k == 0)
				{
					index = 0;
				}
			}
			drawTile(image, x, y, align, 1, index, 0);
			x -= (numWidth + spacing);
			number /= 10;
		}

		if (v)
		{
			drawTile(image, x, y, align, 1, 10, 0);
		}

		return (x + numWidth);
	}

	/////////////////////////////////////////////////////////////////////////
	public static final void drawRegionAt(int idx, int x, int y, int xc, int yc, int w, int h, int align)
	/////////////////////////////////////////////////////////////////////////
	{
		Image image = images[idx];
		// align is passed as the drawRegion transform, not the anchor; the anchor is fixed at
		// top-left.
		graphics.drawRegion(image, xc, yc, w, h, align, x, y, 20);
	}

	/////////////////////////////////////////////////////////////////////////
	public static final String[] readStrings(DataInputStream dis)
	throws IOException
	/////////////////////////////////////////////////////////////////////////
	{
		// Reads a short count followed by that many modified-UTF-8 strings; a negative count
		// throws NegativeArraySizeException.
		String[] a = new String[dis.readShort()];
		for (int i = 0; i < a.length; i++)
		{
			a[i] = dis.readUTF();
		}
		return a;
	}

	/////////////////////////////////////////////////////////////////////////
	private static int nextRandom(int shift)
	/////////////////////////////////////////////////////////////////////////
	{
		// Uses the same 48-bit linear congruential step as java.util.Random: multiply, add 11,
		// keep the low 48 bits. The result is the top shift bits of the new state, so random(4)
		// gives 0 to 15; a shift above 31 can give negative ints.
		seed = (seed * 25214903917L + 11) & 281474976710655L;
		return (int) (seed >>> (48 - shift));
	}

	/////////////////////////////////////////////////////////////////////////
	public static final int random(int arg)
	/////////////////////////////////////////////////////////////////////////
	{
		return nextRandom(arg);
	}


	/////////////////////////////////////////////////////////////////////////
	public static final void skipEntries(DataInputStream dis, int numEntries)
	throws IOException
	/////////////////////////////////////////////////////////////////////////
	{
		// The layout is a short count C, then C int sizes, then the data blocks. After reading
		// numEntries sizes, the method skips the rest of the size table plus the data of those
		// entries, landing at the data of entry numEntries. For example, C=3, numEntries=1 and
		// size 100 give skSize 114 and skEnd 6, so 108 bytes are skipped.
		int skSize = 2 + dis.readShort() * 4;
		int skEnd = 2;
		for (int xx = 0; xx < numEntries; xx++)
		{
			skEnd += 4;
			skSize += dis.readInt();
		}
		int fix = skSize - skEnd;
		// skipBytes may skip fewer bytes than asked, so the loop runs until the whole gap is
		// passed.
		while (fix > 0)
		{
			fix -= dis.skipBytes(fix);
		}
	}
}
