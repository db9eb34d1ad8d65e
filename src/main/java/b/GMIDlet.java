/*
 * Loads images and string tables from length-prefixed binary streams and draws them through one
 * shared static Graphics. Single images go into the shared images array, while loadImageFrames
 * rebuilds animation frames into a caller's array by patching a base image. A 48-bit generator
 * kept in startTime supplies random bits. Lifecycle calls create the Display and a LoadScreen
 * once, forward pause to that screen and set its runState to -1 on destroy.
 */
package b;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wrapper.Wrapped;
import wrapper.WrapperMIDlet;

public class GMIDlet implements Wrapped
{
  /**
   * Replaces the whole array, so every image loaded before is dropped.
   */
  public static void setImageCount(int size)
  {
    images = new Image[size];
  }

  public static int getImageWidth(int id)
  {
    return images[id].getWidth();
  }

  public static int getImageHeight(int id)
  {
    return images[id].getHeight();
  }

  // Frames after the first are stored as (offset, value) byte patches applied to the base image data
  public static void loadImageFrames(DataInputStream file, Image[] target, byte[] frameData, int startSlot, int specificFrame, boolean preferDirect)
  {
    try
    {
      short flags = 0;
      byte header = file.readByte();
      short dataLen = file.readShort();
      int singleFrame = 0;
      // Header bit 0x2 marks a multi-frame block; without it only the base image is read and
      // specificFrame is forced to 0.
      if ((header & 0x2) == 0)
      {
        singleFrame = 1;
        specificFrame = 0;
      }
      // An empty block returns before frameData is written.
      if (dataLen == 0)
        return;
      byte[] pixelData = new byte[dataLen];
      file.readFully(pixelData);
      short frameCount = 1;
      if (singleFrame == 0)
        frameCount = file.readShort();
      int targetSlot;
      // A negative specificFrame decodes every frame into consecutive slots from startSlot; slots
      // already filled are kept, but their patch bytes are still read.
      if (specificFrame < 0)
      {
        targetSlot = startSlot;
        byte[] frameBuffer = new byte[dataLen];
        for (int f = 0; f < frameCount; f += 1)
        {
          flags = (short)(flags | 1 << f + 8);
          // Each frame starts again from the base data, so patches are relative to frame 0 and do
          // not build on each other.
          System.arraycopy(pixelData, 0, frameBuffer, 0, pixelData.length);
          int count;
          if (f > 0)
          {
            // A count byte of 0 means a short follows with the real count, for frames with more
            // than 255 patches.
            count = (int)file.readByte() & 255;
            if (count == 0)
              count = (int) file.readShort();
            for (int d = 0; d < count; d += 1)
            {
              short offset = file.readShort();
              byte deltaValue = file.readByte();
              frameBuffer[offset] = deltaValue;
            }
          }
          if (target[targetSlot] == null)
          {
            target[targetSlot] = Image.createImage(frameBuffer, 0, frameBuffer.length);
            try
            {
              Thread.sleep(50);
            }
            catch (InterruptedException e) { }
          }
          targetSlot++;
        }
      }
      else
      {
        // Skips the patches of frames 1 to specificFrame-1 at 3 bytes each, then applies only
        // frame specificFrame's patches. Example: specificFrame 3 skips frames 1 and 2 and applies
        // frame 3.
        targetSlot = 0;
        if (specificFrame > 0)
        {
          while (++targetSlot < specificFrame)
          {
            int patchCount = (int)file.readByte() & 255;
            if (patchCount == 0)
              patchCount = (int) file.readShort();
            file.skipBytes(patchCount * 3);
          }
          int patchCount = (int)file.readByte() & 255;
          if (patchCount == 0)
            patchCount = (int) file.readShort();
          for (int d = 0; d < patchCount; d += 1)
          {
            short offset = file.readShort();
            byte deltaValue = file.readByte();
            pixelData[offset] = deltaValue;
          }
        }
        flags = (short)(flags | 1 << specificFrame + 8);
        // preferDirect stores the frame in its own slot, startSlot + specificFrame; otherwise
        // every requested frame shares startSlot.
        if (((preferDirect) && (target[(startSlot + specificFrame)] == null)) || (!preferDirect && (target[startSlot] == null)))
        {
          Image frameImage = Image.createImage(pixelData, 0, pixelData.length);
          try
          {
            Thread.sleep(50);
          }
          catch (InterruptedException e) { }
          if (preferDirect)
            target[(startSlot + specificFrame)] = frameImage;
          else
            target[startSlot] = frameImage;
        }
        // Consumes the rest of the frames so the stream ends just past this block.
        while (++targetSlot < frameCount)
        {
          int patchCount = (int)file.readByte() & 255;
          if (patchCount == 0)
            patchCount = (int) file.readShort();
          file.skipBytes(patchCount * 3);
        }
      }
      // The frame count goes in the low bits; only the low byte of flags survives the byte cast.
      frameData[startSlot] = (byte)frameCount;
      frameData[startSlot] = (byte)(frameData[startSlot] | flags);
      // Header bit 0x4 is kept as the 0x80 bit of the same entry.
      if ((header & 0x4) != 0)
        frameData[startSlot] = (byte)(frameData[startSlot] | 0x80);
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  /**
   * Reads one header byte, which is discarded, then a short length and the image bytes. A length
   * read as zero or negative returns null. A non-negative index also stores the result in images.
   */
  public static Image readImage(DataInputStream file, int index)
  {
    try
    {
      Image result = null;
      // Clears the slot first, so it stays null when the length is zero or reading throws.
      if (index >= 0)
        images[index] = null;
      file.readByte();
      short imageLen = file.readShort();
      if (imageLen > 0)
      {
        byte[] imageData = new byte[imageLen];
        file.readFully(imageData, 0, imageLen);
        result = Image.createImage(imageData, 0, imageLen);
        try
        {
          Thread.sleep(50);
        }
        catch (InterruptedException e) { }
        if (index >= 0)
          images[index] = result;
      }
      return result;
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  public Image loadImage(String filename)
  {
    Image resultImage = null;
    DataInputStream inputStream = null;
    try
    {
      Class clazz = getClass();
      String dataPath = "/" + filename;
      // dataPath always begins with "/", so the resource read is "/b/" plus filename; "x.png"
      // becomes "/b/x.png".
      if (!dataPath.startsWith("/"))
        dataPath = "/b" + "/" + dataPath;
      else
        dataPath = "/b" + dataPath;
      inputStream = new DataInputStream(clazz.getResourceAsStream(dataPath));
      // Every failure is reported here, and null is returned.
      resultImage = readImageData(inputStream);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      try
      {
        if (inputStream != null)
          inputStream.close();
      }
      catch (Exception e) { }
    }
    return resultImage;
  }

  private static Image readImageData(DataInputStream stream)
  {
    Image resultImage = null;
    try
    {
      short imageLen = stream.readShort();
      if (imageLen > 0)
      {
        byte[] imageData = new byte[imageLen];
        stream.readFully(imageData, 0, imageLen);
        resultImage = Image.createImage(imageData, 0, imageLen);
        try
        {
          Thread.sleep(50);
        }
        catch (InterruptedException e) { }
      }
    }
    catch (Exception e)
    {
      throw rethrow(e);
    }
    return resultImage;
  }

  /**
   * The arguments go straight through to Graphics.drawImage as x, y and anchor, so the parameter
   * named anchor is the x coordinate.
   */
  public static void drawImage(Image sourceImage, int anchor, int drawX, int drawY)
  {
    graphics.drawImage(sourceImage, anchor, drawX, drawY);
  }

  /**
   * Draws images[modes] with imageId as x, anchor as y and variant as the anchor.
   */
  public static void drawImageById(int modes, int imageId, int anchor, int variant)
  {
    graphics.drawImage(images[modes], imageId, anchor, variant);
  }

  public static void drawRegionById(int modes, int drawX, int drawY, int cols, int rows, int tileCol, int tileRow)
  {
    GMIDlet.drawRegion(images[modes], drawX, drawY, cols, rows, tileCol, tileRow);
  }

  // Draws one tile of an image split into a grid of cols x rows tiles
  public static void drawRegion(Image sourceImage, int drawX, int drawY, int cols, int rows, int tileCol, int tileRow)
  {
    // Tile size uses integer division: a 64-pixel-wide image with 4 columns gives 16-pixel tiles,
    // and tileCol 2 starts at source x 32.
    int tileWidth = sourceImage.getWidth() / cols;
    int tileHeight = sourceImage.getHeight() / rows;
    graphics.drawRegion(sourceImage, tileCol * tileWidth, tileRow * tileHeight, tileWidth, tileHeight, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * A count of 0 gives an empty array; each string is read in modified UTF-8.
   */
  public static String[] readStrings(DataInputStream inputStream) throws IOException
  {
    short count = inputStream.readShort();
    String[] strings = new String[count];
    for (int i = 0; i < count; i += 1)
      strings[i] = inputStream.readUTF();
    return strings;
  }

  // 48-bit linear congruential generator returning the requested number of high bits
  private static int nextBits(int number)
  {
    // Advances startTime, keeps the low 48 bits, and returns the top number bits; number 8 gives a
    // value from 0 to 255.
    return (int)((startTime = startTime * 25214903917L + 11 & 0xFFFFFFFFFFFFL) >>> 48 - number);
  }

  /**
   * The argument is the number of random bits requested, not a seed.
   */
  public static int random(int seed)
  {
    return nextBits(seed);
  }

  // Skips the offset table and the given number of entries, whose lengths are listed in that table
  public static void skipFrames(DataInputStream stream, int sequence) throws IOException
  {
    // offset counts bytes consumed and j marks where the wanted data begins. Example: 3 entries
    // and sequence 2 give j = 14 + len0 + len1; after reading two ints offset is 10, so 4 + len0 +
    // len1 bytes are skipped.
    int numberOfFrames = stream.readShort();
    int offset = 2;
    int j = 2 + numberOfFrames * 4;
    for (int i = 0; i < sequence; i++)
    {
      offset += 4;
      j += stream.readInt();
    }
    int remainingBytes = j - offset;
    // skipBytes may skip fewer bytes than asked, so it loops until the gap is consumed.
    while (remainingBytes > 0)
    {
      remainingBytes -= stream.skipBytes(remainingBytes);
    }
  }

  // Rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // The cast is erased, so the original throwable is thrown unchanged; the RuntimeException
    // return type lets callers write throw rethrow(t) to end a method.
    throw (T) thrown;
  }

  public GMIDlet()
  {
    instance = this;
  }

  public void startApp()
  {
    // The null check keeps a resume after pause from creating a second LoadScreen.
    if (display == null)
    {
      display = Display.getDisplay(WrapperMIDlet.getInstance());
      screen = new LoadScreen(this);
      screen.begin();
    }
  }

  public void pauseApp()
  {
    if (screen != null)
      screen.hideNotify();
  }

  public void destroyApp(boolean unconditional)
  {
    clearSelection();
  }

  /**
   * Needs startApp to have created screen.
   */
  public static void clearSelection()
  {
    screen.runState = -1;
  }
  
  /**
   * Target of every draw helper here; it must be assigned before any of them is called.
   */
  public static Graphics graphics;
  public static Display display;
  public static DemoScreen screen;
  public static Image[] images;
  /**
   * State of the random generator, seeded from the clock when the class loads and changed on every
   * nextBits call.
   */
  public static long startTime = System.currentTimeMillis();
  public static GMIDlet instance;
}
