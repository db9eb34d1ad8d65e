package game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wrapper.Wrapped;
import wrapper.WrapperMIDlet;

/**
 * Static entry point that keeps the display, canvas, shared image table and resource readers for
 * the whole app; most methods assume startApp has already set graphics, images and canvas.
 */
public class GMIDlet implements Wrapped
{
	public static Graphics graphics;	
	public static Display display;
	public static Image[] images;
	public static short[] imageSizes;
	public static GMIDlet instance;
	public static MainCanvas canvas;
	public static boolean bitmapFontCurrentFrame;
	// Cell widths of the digit strips in image slots 9 and 15, set when /a/l is loaded.
	public static int[] cellSizes;
	public static int[] codes;
	
	public GMIDlet()
	{			
		instance = this;
	}

	public void startApp()
	{
		// The display reference doubles as a started flag, so a resume after pauseApp does not
		// rebuild the form state or start a second canvas.
		if (display == null)
		{
			display = Display.getDisplay(WrapperMIDlet.getInstance());
			canvas = new LevelSelectScreen(this);
			canvas.begin();
		}
	}

	public void pauseApp()
	{
		if (canvas != null) {
			canvas.hideNotify();
		}
	}

	public void destroyApp(boolean unconditional)
	{
		if (canvas != null) {
			canvas.runState = -1;
		}
	}

	public static void quit()
	{
		canvas.runState = -1;
	}

	public static void allocateImages(int imageCount)
	{
		// Keeps imageFlags the same length as images, so every image slot has a flag slot with the
		// same index.
		imageSizes = new short[(images = new Image[imageCount]).length];
	}

	public static int getImageWidth(int index)
	{
		return images[index].getWidth();
	}

	public static int getImageHeight(int index)
	{
		return images[index].getHeight();
	}

	/**
	 * Reads a frame chain: base image data followed by per-frame patch lists.
	 * With a negative srcLen every frame is built and stored from srcPos on,
	 * otherwise only frame srcLen is built and the other patches are skipped.
	 */
	public static void loadImages(DataInputStream dis, Image[] images, short[] dest, int srcPos, int srcLen, boolean outdated) throws IOException
	{
		try
		{
			short flags = 0;
			byte versionFlag = dis.readByte();
			short frameDataLen = dis.readShort();

			int offset = 0;
			// Without bit 0x2 the data is one plain image, so srcLen is forced to 0 and no patch
			// list or frame count is read.
			if(( versionFlag & 0x2 ) == 0 )
			{
				// single frame without patches
				offset = 1;
				srcLen = 0;
			}

			if ( frameDataLen == 0 )
			{
				// nothing to read
				return;
			}

			byte[] frameData = new byte[ frameDataLen ];

			dis.readFully(frameData);

			short fullFrameCount = 1;
			if ( offset == 0 )
			{
				// With patches the base image is followed by a frame count, and each later frame
				// carries its own patch list.
				fullFrameCount = dis.readShort();
			}

			if ( srcLen < 0 )
			{
				int imageIndex = srcPos;

				byte[] buf = new byte[ frameDataLen ]; 

				for ( int currentFullFrame = 0; currentFullFrame < fullFrameCount; ++currentFullFrame )
				{   
					// Bit 8+n marks frame n as loaded; a short holds this only for n up to 7,
					// since higher bits are dropped when stored.
					flags |= (1<<(8+currentFullFrame));
					// Every frame is patched from a fresh copy of the base data, so patches are
					// relative to frame 0 and never build on each other.
					System.arraycopy(frameData,0,buf,0,frameData.length);
					if ( currentFullFrame > 0 ) // begin patching
					{
						// A patch count byte of 0 means the real count follows as a short; each
						// patch is a short offset plus one byte value, 3 bytes in all.
						int patchCount = dis.readByte() & 0xFF;
						if ( patchCount == 0 )
						{
							patchCount = dis.readShort();
						}

						for ( int i = 0; i < patchCount; ++i )
						{
							buf[dis.readShort()] = dis.readByte();
						}
					}
					// Slots that already hold an image are kept, but their patches are still read
					// so the stream stays aligned.
					if ( images[imageIndex] == null )
					{
						images[imageIndex] = Image.createImage( buf, 0,buf.length );
						// The short pause after each decode gives the device time between image
						// creations.
						try{Thread.sleep(50);}catch(InterruptedException e){}
					}
					imageIndex++;
				}   
			}
			else
			{ 
				int currentFullFrame = 0;

				if ( srcLen > 0 )
				{
					// skip the patches of the preceding frames
					while ( ++currentFullFrame < srcLen )
					{
						int patchCount = dis.readByte() & 0xFF;
						if ( patchCount == 0 )
						{
							patchCount = dis.readShort();
						}
						dis.skipBytes( patchCount * 3 );
					}

					int patchCount = dis.readByte() & 0xFF;
					if ( patchCount == 0 )
					{
						patchCount = dis.readShort();
					}

					for ( int i = 0; i < patchCount; ++i )
					{
						frameData[ dis.readShort() ] = dis.readByte();
					}
				}

				flags = (short)(1 << (8 + srcLen));

				// When outdated, frame n goes to slot srcPos+n; otherwise the chosen frame always
				// goes to slot srcPos.
				if ( (outdated && images[ srcPos + srcLen ] == null)
						|| (!outdated && images[srcPos] == null) )
				{
					Image nImage = Image.createImage( frameData, 0, frameData.length );
					try{Thread.sleep(50);}catch(InterruptedException e){}
					if ( outdated )
					{
						images[srcPos + srcLen ] = nImage;
					}
					else
					{
						images[srcPos] = nImage;
					}
				}

				// skip the patches of the remaining frames
				while ( ++currentFullFrame < fullFrameCount )
				{
					int patchCount = dis.readByte() & 0xFF;
					if ( patchCount == 0 )
					{
						patchCount = dis.readShort();
					}
					dis.skipBytes( patchCount * 3 );
				}
			}

			// The low byte holds the frame count, the high byte the loaded-frame bits; 0x80 marks
			// bit 0x4 of the version byte.
			dest[ srcPos ] = (byte)fullFrameCount;

			if ( !bitmapFontCurrentFrame )
			{
				dest[ srcPos ] |= flags;
			}

			if ( ( versionFlag & 0x4 ) != 0 )
			{
				dest[srcPos] |= 0x80;
			}

		}
		catch(Throwable t)
		{
			throw rethrow(t);
		}
	}

	public static Image readImage(DataInputStream param) throws IOException
	{
		Image img = null;
		try
		{
			short len= 0;

			len = param.readShort();
			byte[] buf = new byte[ len ];
			param.readFully( buf );
			img = Image.createImage( buf, 0, len );
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}

		return img;
	}

	public static Image loadImageSlot(DataInputStream param, int index)
	{
		Image img = null;
		try
		{
			if ( index >= 0 )
			{
				images[index] = null;
			}
			param.readByte();

			short len= 0;

			if ( ( len = param.readShort() ) > 0 )
			{
				byte[] buf = new byte[ len ];
				param.readFully( buf, 0, len );
				img = Image.createImage( buf, 0, len );
				try{Thread.sleep(50);}catch(InterruptedException e){}
				if ( index >= 0 )
				{
					images[index] = img;
				}
			}		
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
		return img;
	}

	public static void drawImage(Image image, int x, int y, int anchor)
	{
		graphics.drawImage(image, x, y, anchor);
	}

	public static void drawImageSlot(int index, int x, int y, int anchor)
	{
		graphics.drawImage(images[index], x, y, anchor);
	}

	public static void drawFrame(int index, int x, int y, int columns, int rows, int column, int row)
	{
		graphics.drawRegion(images[index], column * (images[index].getWidth() / columns), row * (images[index].getHeight() / rows),(images[index].getWidth() / columns),(images[index].getHeight() / rows), 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws value with the 12-cell digit strip in slot img (cells 0-9 digits, 10 times sign, 11
	 * colon), right-aligned so that its last digit ends at x; zeroPad fills up to digits places.
	 * Returns the x where the number starts, so the next item can be drawn to its left.
	 */
	public static int drawNumber(int img, int value, int digits, int x, int y, boolean zeroPad)
	{
		for (int i = 0; i == 0 || value > 0 || (zeroPad && i < digits); i++, value /= 10)
		{
			x = drawGlyph(img, x, y, value % 10);
		}
		return x;
	}

	/**
	 * Draws cell index of the digit strip in slot img ending at x; returns the x where it starts.
	 */
	public static int drawGlyph(int img, int x, int y, int index)
	{
		x -= getImageWidth(img) / 12;
		drawFrame(img, x, y, 12, 1, index, 0);
		return x;
	}

	public static String[] readStringList(DataInputStream dis) throws IOException
	{

		final String[] array = new String[dis.readShort()];
		for (int i = 0; i < array.length; ++i)
		{
			array[i] = dis.readUTF();
		}
		return array;		
	}
	
	/**
	 * Skips the frame size table and the data of the first skipCount frames.
	 */
	public static void skipFrames( DataInputStream dis, int skipCount )
	throws IOException
	{
		// The table has a 2-byte count and one 4-byte size per frame; summing the first skipCount
		// sizes gives where the wanted data starts.
		int frameIndexBytes	= 2 + ( dis.readShort() << 2 );
		int byteCounter		= 2;
		for ( int i = 0; i < skipCount; ++i )
		{
			byteCounter += 4;
			frameIndexBytes += dis.readInt();
		}
        
        int toSkip = frameIndexBytes - byteCounter;
        
        // skipBytes may skip fewer bytes than asked, so it is repeated until the whole distance is
        // covered.
        while( toSkip > 0 )        
        {
            toSkip -= dis.skipBytes( toSkip );
        }
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
