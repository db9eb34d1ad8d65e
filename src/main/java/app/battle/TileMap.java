/*
 * Draws a scrolling, wrap-around tile map through an off-screen buffer that holds a screen of
 * tiles plus a spare row and column, and answers per-tile collision queries. load reads the grid,
 * the tile remapping and the flag tables; setBounds then fixes the scroll limits and visible tile
 * counts. scrollTo redraws only the tiles that came into view, treating the buffer as a ring
 * through wrapX and wrapY, and draw copies the buffer to the screen in up to four clipped pieces
 * to undo that ring offset. The buffer and its Graphics are static and shared by all instances,
 * and initBuffer must create them before any scrolling.
 */
package app.battle;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

  /**
   * Edge length of a tile in pixels; it is static and load overwrites it, so every map uses the
   * last value loaded.
   */
  public static int  tileSize  = 20;

  public int         pixelWidth, pixelHeight;
  
  /**
   * Row-major grid of unsigned tile codes, mapCols wide; code 0 draws nothing, and codes 1 and 2
   * map directly to sheet cells 0 and 1.
   */
  private byte[]     tiles;
  private int        mapCols, mapRows;
  private byte[]     tileFlags;
  private byte[]     cornerFlags;

  /**
   * Added to every x passed in before it is converted to columns.
   */
  public int         offsetX;
  /**
   * Scroll limits in tiles; maxCol and maxRow are the last top-left positions that still fill the
   * view.
   */
  private int        minCol, minRow;
  private int        maxCol, maxRow;
  /**
   * drawTile turns a code t of 3 or more into sheet cell tileRemap[t - 3] + 2, so a stored short
   * of 10 is kept as 7 and drawn from cell 9.
   */
  private int[]      tileRemap;

  public Image       tileImage;
  public static Image       mapBuffer;
  private static Graphics   bufferGraphics;
  /**
   * Cells per row of the tile sheet, used to turn a cell number into sheet coordinates.
   */
  public static int         tilesPerRow;
  private int        viewportWidth, viewportHeight;
  /**
   * Map tile shown at the top-left of the view.
   */
  private int        curCol,        curRow;
  private int        wrapX,         wrapY;    // position in buffer
  /**
   * Tile counts the buffer covers: one more than needed to span the viewport, capped at the
   * bounded map size.
   */
  private int        visibleCols,   visibleRows;

  /**
   * Sizes the buffer to cover W by H pixels at any sub-tile offset: 176 pixels with tile size 20
   * gives 8 + 1 + 1 = 10 tiles, or 200 pixels. The buffer is created only once, so later calls
   * keep the first size.
   */
  public static final void initBuffer( int W, int H ) {
    int w = W / TileMap.tileSize + 1 + (( W % TileMap.tileSize != 0 ) ? 1 : 0 );
    int h = H / TileMap.tileSize + 1 + (( H % TileMap.tileSize != 0 ) ? 1 : 0 );
    if ( TileMap.mapBuffer == null ) {
      TileMap.mapBuffer = Image.createImage( w * TileMap.tileSize , h * TileMap.tileSize );
      TileMap.bufferGraphics = TileMap.mapBuffer.getGraphics();
    }
  }

  /**
   * Brings val into 0..max-1, negatives included: wrap(-3, 10) is 7 and wrap(23, 10) is 3. max
   * must be positive.
   */
  public static final int wrap( int val, int max ) {
    while ( val < 0 ) val += max;
    if ( val >= max ) val %= max;
    return val;
  }
  
  public TileMap( int vWidth, int vHeight ) {
    viewportWidth = vWidth;
    viewportHeight = vHeight;
  }

  /**
   * Moves the view's top-left to pixel x, y (with x shifted by offsetX), clamps it to the bounds
   * and refreshes the buffer. Returns false when the tile position did not change. A move of at
   * most one tile per axis shifts the ring origin and redraws only the incoming row or column;
   * larger moves redraw every buffer cell from origin 0.
   */
  public final boolean scrollTo( int x, int y ) {

    x += offsetX;

    int oldCol = curCol;
    int oldRow = curRow;

    curCol = x / TileMap.tileSize;
    curRow = y / TileMap.tileSize;

    if ( curCol < minCol ) curCol = minCol;
    if ( curRow < minRow ) curRow = minRow;
    if ( curCol > maxCol ) curCol = maxCol;
    if ( curRow > maxRow ) curRow = maxRow;

    int dx = curCol - oldCol;
    int dy = curRow - oldRow;

    if ( dx == 0 && dy == 0 ) return false;

    int endCol = curCol + visibleCols;
    int endRow = curRow + visibleRows;

    if ( Math.abs( dx ) < 2 && Math.abs( dy ) < 2 ) {
    
      // Shifting the origin keeps buffered tiles in place: the cell that held the old leftmost
      // column now holds the new rightmost one.
      wrapX = TileMap.wrap( wrapX + dx, visibleCols );
      wrapY = TileMap.wrap( wrapY + dy, visibleRows );

      // The new row is endRow - 1 after a downward move and curRow after an upward one; columns
      // follow the same rule.
      if ( dy > 0 ) for ( int i = curCol;   i < endCol; i++ ) drawTile( i, endRow - 1 );
      if ( dy < 0 ) for ( int i = curCol;   i < endCol; i++ ) drawTile( i, curRow    );
      if ( dx > 0 ) for ( int i = curRow;   i < endRow; i++ ) drawTile( endCol - 1, i );
      if ( dx < 0 ) for ( int i = curRow;   i < endRow; i++ ) drawTile( curCol    , i );

    }
    else {
    
      wrapX = wrapY = 0;
      for ( int j = curCol   ; j < endCol; j++ )
      for ( int i = curRow   ; i < endRow; i++ )
        drawTile( j, i );

    }

    return true;

  }

  /**
   * Copies the ring buffer so that map pixel x, y lands at the screen's top-left; scrollTo must
   * have run for the same position. sizeX is the width available before the buffer's right edge,
   * and sizeX2 comes from buffer column 0. For example, viewport 176, visibleCols 10, tile 20,
   * wrapX 3 and ox 5 give sizeX = 135, leaving 41 pixels. The clip stays set to the last piece
   * drawn.
   */
  public final void draw( int x, int y ) {

    x += offsetX;

    int   ox    = x    - curCol * TileMap.tileSize;
    int   oy    = y    - curRow * TileMap.tileSize;
    int   sizeX = Math.min( viewportWidth,  (visibleCols - wrapX) * TileMap.tileSize - ox );
    int   sizeY = Math.min( viewportHeight, (visibleRows - wrapY) * TileMap.tileSize - oy );
    int   sizeX2= viewportWidth - sizeX;
    int   sizeY2= viewportHeight- sizeY;

    if ( sizeX > 0 && sizeY > 0 ) {
      GMIDlet.graphics.setClip      ( 0, 0, sizeX,  sizeY  );
      GMIDlet.graphics.drawImage     ( TileMap.mapBuffer,  -( ox + wrapX * TileMap.tileSize ),  -( oy + wrapY * TileMap.tileSize ),  Graphics.LEFT | Graphics.TOP );
    }

    if ( sizeX2 > 0 && sizeY > 0 ) {
      GMIDlet.graphics.setClip      ( sizeX, 0, sizeX2, sizeY  );
      GMIDlet.graphics.drawImage     ( TileMap.mapBuffer,  sizeX, -( oy + wrapY * TileMap.tileSize ),  Graphics.LEFT | Graphics.TOP );
    }

    if ( sizeX > 0 && sizeY2 > 0 ) {
      GMIDlet.graphics.setClip      ( 0, sizeY, sizeX,  sizeY2 );
      GMIDlet.graphics.drawImage     ( TileMap.mapBuffer,  -( ox + wrapX * TileMap.tileSize ),  sizeY, Graphics.LEFT | Graphics.TOP );
    }

    if ( sizeX2 > 0 && sizeY2 > 0 ) {
      GMIDlet.graphics.setClip      ( sizeX, sizeY, sizeX2, sizeY2 );
      GMIDlet.graphics.drawImage     ( TileMap.mapBuffer,  sizeX, sizeY, Graphics.LEFT | Graphics.TOP );
    }

  }

  /**
   * Renders map tile col,row (wrapped, so the map repeats) into its ring cell, shifting the sheet
   * so the wanted cell falls inside the one-tile clip; cell 7 with tilesPerRow 5 comes from sheet
   * column 2, row 1.
   */
  private void drawTile( int col, int row ) {
    int tile = tiles[ TileMap.wrap( col, mapCols ) + TileMap.wrap( row, mapRows ) * mapCols ] & 0xff;
    int bx = TileMap.wrap( col - curCol + wrapX , visibleCols ) * TileMap.tileSize;
    int by = TileMap.wrap( row - curRow + wrapY , visibleRows ) * TileMap.tileSize;
    int img = tile - 1;
    if ( tile == 0 ) return;
    if ( tile > 2 ) img = tileRemap[ tile - 3 ] + 2;
    bufferGraphics.setClip          ( bx,  by, TileMap.tileSize, TileMap.tileSize );
    bufferGraphics.drawImage        ( tileImage,  bx - ( img % tilesPerRow ) * TileMap.tileSize ,  by - ( img / tilesPerRow ) * TileMap.tileSize ,  Graphics.LEFT | Graphics.TOP );
  }

  /**
   * Reads a map: a three-byte header whose middle byte is the tile size, the dimensions and
   * row-major tiles, the remap entries, then a default flag byte for every code followed by
   * per-code overrides, and corner-flag overrides. Each override is an unsigned code byte followed
   * by its flag byte.
   */
  public final void load( DataInputStream dis ) throws IOException {

    dis.readByte();
    tileSize = dis.readByte();
    dis.readByte();
    
    mapCols = dis.readShort();
    mapRows = dis.readShort();
    tiles = new byte[ mapCols * mapRows ];
    dis.readFully( tiles );

    int tileRemapItems = dis.readByte() & 0xff;
    // Remap slots are indexed by code - 3, and the flag tables add 3 so that codes 0 to 2 have
    // slots.
    int tilesNum = ( dis.readByte() & 0xff ) + 1;
    tileRemap = new int[ tilesNum ];

        int t, i;

    while ( tileRemapItems > 0 ) {
      i = dis.readShort() - 3;
      t = dis.readByte() & 0xff;
      tileRemap[ t - 3 ] = i;
      tileRemapItems--;
    }

    t = dis.readByte();
    tileFlags = new byte[ tilesNum + 3 ];
    cornerFlags = new byte[ tilesNum + 3 ];
    for ( i = tileFlags.length - 1 ; i >= 0; i-- ) tileFlags[ i ] = (byte)t;
    // Codes 0 to 2 always start with zero tile flags, whatever the default byte.
    tileFlags[ 0 ] = tileFlags[ 1 ] = tileFlags[ 2 ] = 0;

    i = dis.readShort();

    while ( i > 0 ) {
      tileFlags[ dis.readByte() & 0xff ] = dis.readByte();
      i--;
    }

    i = dis.readShort();

    while ( i > 0 ) {
      cornerFlags[ dis.readByte() & 0xff ] = dis.readByte();
      i--;
    }

    i = dis.readShort();
    
    
  }

  /**
   * Bounds are given in whole-map units, so a 30-column map with mx 0 and Mx 2 is 60 tiles wide.
   * This must run after load, because it needs mapCols and mapRows.
   */
  public final void setBounds( int mx, int my, int Mx, int My ) {

    int W = ( Mx - mx ) * mapCols;
    int H = ( My - my ) * mapRows;

    pixelWidth  = W * TileMap.tileSize;
    pixelHeight = H * TileMap.tileSize;

    visibleCols = (viewportWidth  / TileMap.tileSize) + 1 + (( viewportWidth  % TileMap.tileSize != 0 ) ? 1 : 0);
    visibleRows = (viewportHeight / TileMap.tileSize) + 1 + (( viewportHeight % TileMap.tileSize != 0 ) ? 1 : 0);

    if ( visibleCols > W ) visibleCols = W;
    if ( visibleRows > H ) visibleRows = H;

    minCol  = mx * mapCols;
    minRow  = my * mapRows;
    maxCol  = Mx * mapCols - visibleCols;
    maxRow  = My * mapRows - visibleRows;
    
    // Puts curCol far from any real column so the next scrollTo sees a large jump and fills the
    // whole buffer.
    curCol  = -1073741824;

  }
  
  /**
   * True when the tile lies inside the bounded area, which ends at maxCol + visibleCols,
   * exclusive.
   */
  private boolean isInBounds( int col, int row ) {
    if ( col < minCol || col >= maxCol + visibleCols
            ||
         row < minRow || row >= maxRow + visibleRows
    )
      return false;
    return true;
  }

  /**
   * Returns collision flags for map pixel x, y, and 1 for points outside the bounds. Tiles with
   * corner flags give per-quadrant results, two bits each, from the low bits up: top-left,
   * top-right, bottom-left, bottom-right. Other tiles return the low six bits of their tile flags.
   */
  public final int getCornerFlags( int x, int y ) {

    int flags = 0;

    int col = ( x + offsetX ) / TileMap.tileSize;
    int row = y / TileMap.tileSize;

    if ( !isInBounds( col, row ) ) return 1;

    col = TileMap.wrap( col, mapCols );
    row = TileMap.wrap( row, mapRows );

    int idx = tiles[ col + row * mapCols ] & 0xff;

    byte fl = cornerFlags[ idx ];

    if ( fl != 0 ) {    // check precise collision
    
      // offsetX is added here as it was for col, so the quadrant test uses the shifted x.
      x = TileMap.wrap( x + offsetX - col * TileMap.tileSize, TileMap.tileSize );
      // Wrapping by tileSize gives the in-tile offset even after col and row were wrapped into the
      // grid.
      y = TileMap.wrap( y - row * TileMap.tileSize, TileMap.tileSize );

      // With tileSize 20 and a local point of 15, 4, only the top-right test passes, so bits 2-3
      // of the corner byte are returned.
      if ( x < TileMap.tileSize >> 1 && y < TileMap.tileSize >> 1 ) flags |= ( fl & 3 );

      fl >>= 2;
      if ( x >= TileMap.tileSize >> 1 && y < TileMap.tileSize >> 1 ) flags |= ( fl & 3 );
      
      fl >>= 2;
      if ( x < TileMap.tileSize >> 1 && y >= TileMap.tileSize >> 1 ) flags |= ( fl & 3 );

      fl >>= 2;
      if ( x >= TileMap.tileSize >> 1 && y >= TileMap.tileSize >> 1 ) flags |= ( fl & 3 );

    }
    else flags |= tileFlags[ idx ] & 63;

    return flags;

  }

}
