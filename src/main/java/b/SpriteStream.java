package b;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads sprite data as one continuous stream across the chunk files spr_0, spr_1, …, each holding
 * size bytes.
 */
public class SpriteStream extends InputStream
{
  public SpriteStream(int position) throws IOException
  {
    Class clazz = GMIDlet.instance.getClass();
    String dataPath = "spr_";
    if (!dataPath.startsWith("/"))
      dataPath = "/b" + "/" + dataPath;
    else
      dataPath = "/b" + dataPath;
    DataInputStream file = new DataInputStream(clazz.getResourceAsStream(dataPath));
    size = file.readInt();
    // A negative position starts at the beginning of chunk 0. For example, with size 1000, an
    // offset of 2500 gives chunk 2 at byte 500.
    if (position >= 0)
    {
      // The index file holds one absolute offset per sprite, split into chunk files of equal size
      file.skipBytes(position << 2);
      position = file.readInt();
      sprite = position / size;
      offset = position % size;
    }
    else
    {
      offset = (sprite = 0);
    }
    dataPath = "spr_" + sprite;
    String resourcePath = dataPath;
    if (!resourcePath.startsWith("/"))
      resourcePath = "/b" + "/" + resourcePath;
    else
      resourcePath = "/b" + resourcePath;
    stream = new DataInputStream(clazz.getResourceAsStream(resourcePath));
    // The index stream is closed only after the chunk is positioned; if opening fails, it is left
    // open.
    stream.skipBytes(offset);
    file.close();
  }

  private void openNext()
  {
    sprite += 1;
    String dataPath = "spr_" + sprite;
    Class clazz = GMIDlet.instance.getClass();
    String resourcePath = dataPath;
    if (!resourcePath.startsWith("/"))
      resourcePath = "/b" + "/" + resourcePath;
    else
      resourcePath = "/b" + resourcePath;
    try { stream.close(); } catch (IOException e) { }
    stream = new DataInputStream(clazz.getResourceAsStream(resourcePath));
    offset = 0;
  }

  public int read() throws IOException
  {
    int value = stream.read();
    offset += 1;
    // Reaching the chunk size switches to the next chunk, so the following read comes from it. The
    // old chunk stream is closed.
    if (offset == size)
      openNext();
    return value;
  }

  public void close() throws IOException
  {
    stream.close();
    stream = null;
  }

  public int offset;
  public int sprite;
  public int size;
  public DataInputStream stream;
}
