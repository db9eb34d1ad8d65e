/*
 * Presents sprite data split across numbered resource files under /b as one continuous byte
 * stream. The constructor looks up a start offset in the index resource, opens the chunk holding
 * it and skips to the position. read then hands out bytes, opening the next chunk file each time
 * chunkSize bytes of the current one are consumed.
 */
package app.battle;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SpriteStream extends InputStream
{
    private DataInputStream chunk;
    private int chunkSize;
    private int chunkIndex;
    private int offset;

    public SpriteStream(int chunkNumber)
        throws IOException
    {
        String indexFile = "spr_";
        Class mainClass = GMIDlet.instance.getClass();
        DataInputStream indexStream = new DataInputStream(mainClass.getResourceAsStream((new StringBuffer()).append(indexFile.startsWith("/") ? "/b" : "/b/").append(indexFile).toString()));
        chunkSize = indexStream.readInt();
        if (chunkNumber >= 0)
        {
            // Each index entry is a 4-byte int; an offset of 10000 with chunkSize 4096 opens spr_2
            // and skips 1808 bytes.
            indexStream.skipBytes(chunkNumber << 2);
            int chunkOffset = indexStream.readInt();
            chunkIndex = chunkOffset / chunkSize;
            offset = chunkOffset % chunkSize;
        } else
        {
            // A negative chunkNumber starts at the beginning of the first chunk.
            offset = 0;
            chunkIndex = 0;
        }
        String chunkFile = (new StringBuffer()).append("spr_").append(chunkIndex).toString();
        chunk = new DataInputStream(mainClass.getResourceAsStream((new StringBuffer()).append(chunkFile.startsWith("/") ? "/b" : "/b/").append(chunkFile).toString()));
        chunk.skipBytes(offset);
        indexStream.close();
    }

    private void openNextChunk()
    {
        try
        {
            chunk.close();
        } catch (IOException e)
        {
        }
        String chunkFile = (new StringBuffer()).append("spr_").append(++chunkIndex).toString();
        Class mainClass = GMIDlet.instance.getClass();
        chunk = new DataInputStream(mainClass.getResourceAsStream((new StringBuffer()).append(chunkFile.startsWith("/") ? "/b" : "/b/").append(chunkFile).toString()));
        offset = 0;
    }

    public final int read()
        throws IOException
    {
        int spriteByte = chunk.read();
        offset++;
        if (offset == chunkSize)
        {
            openNextChunk();
        }
        return spriteByte;
    }

    public final void close()
        throws IOException
    {
        chunk.close();
        // With chunk cleared, any later read throws a NullPointerException.
        chunk = null;
    }
}
