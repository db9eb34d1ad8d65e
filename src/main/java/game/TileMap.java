package game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns the tiled map, its scrolling off-screen buffer and the tile-based collision and trigger
 * checks for actors. Positions in the actor's "fixed" fields carry 8 fractional bits, so a value
 * >> 8 is in pixels and a pixel value / tileSize is a tile.
 */
public final class TileMap
{
	/**
	 * Bits gathered from every checkFlags call since a caller last set this to 0. Callers clear it
	 * before a probe so that bit 4 can be tested afterwards.
	 */
	public static int collisionFlags;
	
	// Map dimensions in tiles
	private int mapWidth;
	private int mapHeight;
	
    // Viewport dimensions in pixels
    private int viewWidth;
    private int viewHeight;
	// Bounded map size in pixels
	public int pixelWidth;
	public int pixelHeight;
	
	// Flag for using an off-screen image buffer, used for scrolling
	private boolean buffered = true;
	
    // Row data: each row starts with four bytes (first explicit column, tile before it,
    // number of explicit tiles, tile after them) followed by the explicit tiles
	private byte[] tileData;
    // Index of each row in tileData
	private short[] rowOffsets;
	
    // Collision flags per tile type; the top two bits select the drawing transform
	private byte[] collisionTypes;
    // Maps actual tile indexes to their corresponding imagery in the tileset
	private int[] tileIndexMap;
	
    public static int lastEventX;
	public int[] objectIds;
	public byte[] objectSizes;
	public int lastTileX;
	public int lastTileY;
	public int anchorX;
	public int anchorY;
	
	// Tileset image and dimensions
	public Image tileset;
	public int tilesPerRow;
	/**
	 * Fixed at 16 and must stay in step with tileShift, because pixel to tile conversion uses both
	 * / tileSize and >> tileShift.
	 */
	public static int tileSize = 16;
    public static int tileShift = 4;
        
    // Horizontal offset in pixels added to view positions
    public int offsetX;
    
    // Coordinates of the view in tiles
    private int viewTileX;
    private int viewTileY;
    
    // Position to draw tiles on the off-screen buffer, this is used for circular scrolling
    private int scrollX;
    private int scrollY;
    
    // Width and height of the buffer in tiles
    private int visibleCols;
    private int visibleRows;
    
    /**
     * Cached header of the row last read by lookupTile. cachedRun holds that row's index.
     */
    private int runLength;
    private int runBefore;
    private int runSpan;
    private int runAfter;
    private int runPos;
    private int cachedRun;
    
    // Off-screen buffer
    private Image buffer;
    
    // Graphics that tiles are drawn to
    private Graphics graphics;
    
    // Used for calculating intersection with objects
    private int spriteX;
    private int spriteY;
    private int spriteEndX;
    private int spriteEndY;
	
	// Offsets used for calculating viewTileX and viewTileY
	private int minTileX;
	private int minTileY;
	private int maxTileX;
	private int maxTileY;
	
	// Loading related
	public byte version;
		
	public void ensureBuffer(int width, int height)
	{
		// The buffer is created only once. A later call with a different size keeps the old
		// buffer.
		if (buffered)
		{
		    // One extra tile plus rounding so that a partly scrolled view is still covered. For
		    // example, a width of 176 gives ((176 + 8 + 1) >> 4) + 1 = 12 columns, or 192 pixels.
		    int visibleCols = ((width + (tileSize >> 1) + 1) >> tileShift) + 1;
		    int visibleRows = ((height + (tileSize >> 1) + 1) >> tileShift) + 1;
		    
		    if (buffer == null)
		    {
	            buffer = Image.createImage(visibleCols * tileSize, visibleRows * tileSize);
	            graphics = buffer.getGraphics();
		    }
		}
	}
	
	// Wraps value into [0, max); the loop handles negative values, which % alone would not
	public static int wrap(int value, int max)
	{
		// The loop handles negative values, which % alone would leave negative. For example,
		// wrap(-1, 12) is 11.
		while (value < 0)
			value += max;
		if (value >= max)
			value %= max;
		return value;
	}
	
	public TileMap(int viewWidth, int viewHeight)
	{
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
	}
	
	// Scrolls the view to (x, y)
	public boolean moveView(int x, int y)
	{
		// With no buffer this does nothing, and renderView redraws everything on each call.
		if (buffered)
		{
		    x += offsetX;
		    
            // Calculate the position of the view in tile coordinates
		    int oldViewTileX = viewTileX;
		    int oldViewTileY = viewTileY;
            viewTileX = x >> tileShift;
            viewTileY = y >> tileShift;
            
            // Make sure this is within map limits            
            if (viewTileX < minTileX)
                viewTileX = minTileX;
            if (viewTileY < minTileY)
                viewTileY = minTileY;
            if (viewTileX > maxTileX)
                viewTileX = maxTileX;
            if (viewTileY > maxTileY)
                viewTileY = maxTileY;
            
            // Handle Screen scrolling
            int dx = viewTileX - oldViewTileX;
            int dy = viewTileY - oldViewTileY;
            // The buffer is used as a circular grid. scrollX and scrollY mark where view tile
            // (viewTileX, viewTileY) sits in it, so a one-tile move only redraws the newly exposed
            // row or column.
            if (dx != 0 || dy != 0)
            {
                // maxX and maxY are exclusive, so the new column or row is at maxX - 1 or maxY -
                // 1.
                int maxX = viewTileX + visibleCols;
                int maxY = viewTileY + visibleRows;
                
                // Default case, scroll by at most one tile
                if (Math.abs(dx) < 2 && Math.abs(dy) < 2)
                {
                    // Update scroll position
                    scrollX = wrap(scrollX + dx, visibleCols);
                    scrollY = wrap(scrollY + dy, visibleRows);
                    
                    // Update buffer
                    if (dy > 0) // Down
                        for (int x2 = viewTileX; x2 < maxX; x2++)
                            drawTile(x2, maxY - 1);
                    if (dy < 0) // Up
                        for (int x2 = viewTileX; x2 < maxX; x2++)
                            drawTile(x2, viewTileY);
                    if (dx > 0) // Right
                        for (int y2 = viewTileY; y2 < maxY; y2++)
                            drawTile(maxX - 1, y2);
                    if (dx < 0) // Left
                        for (int y2 = viewTileY; y2 < maxY; y2++)
                            drawTile(viewTileX, y2);
                    
                // Otherwise redraw the entire buffer
                } else {
                    // A jump of two or more tiles makes the circular offsets meaningless, so the
                    // origin is reset and every cell is redrawn.
                    scrollX = 0;
                    scrollY = 0;
                    for (int x2 = viewTileX; x2 < maxX; x2++)
                        for (int y2 = viewTileY; y2 < maxY; y2++)
                            drawTile(x2, y2);
                }
                // True tells the caller that buffer contents changed this frame.
                return true;
            }
		}
		return false; 
	}
	
    public void renderView(int x, int y)
    {
    	x += offsetX;
    	
	    if (buffered) // Draw the portion of the buffer x1, x2, y1, y2 with scrolling and clipping
	    {
            // Calculate dimensions of the buffer to be draw by subtracting the size of the off-buffer portion of the screen
            int x1 = x - (viewTileX << tileShift);
            int y1 = y - (viewTileY << tileShift);
            // Because the buffer wraps, the view can straddle its right or bottom edge. x2 and y2
            // are the widths of the part before the wrap, and x3 and y3 are the widths of the part
            // that continues from the buffer's start.
            int x2 = Math.min(viewWidth, (((visibleCols - scrollX) << tileShift) - x1));
            int y2 = Math.min(viewHeight, (((visibleRows - scrollY) << tileShift) - y1));
            int x3 = viewWidth - x2;
            int y3 = viewHeight - y2;
            
            // Draw part 1 (x - Xmax, y - Ymax) (Top-left)
            if (x2 > 0 && y2 > 0)
            {
                GMIDlet.graphics.setClip(0, 0, x2, y2);
                // This shifts the buffer so that cell (scrollX, scrollY) plus the sub-tile offset
                // lands at the screen origin.
                GMIDlet.graphics.drawImage(buffer, -(x1 + (scrollX << tileShift)), -(y1 + (scrollY << tileShift)), Graphics.LEFT | Graphics.TOP);
            }

            // Draw part 2 (Xmin - Xmax, y - Ymax) (Top-right)
            if (x3 > 0 && y2 > 0)
            {
                GMIDlet.graphics.setClip(x2, 0, x3, y2);
                // The wrapped columns start at buffer x 0 and are drawn right after the first
                // part.
                GMIDlet.graphics.drawImage(buffer, x2, -(y1 + (scrollY << tileShift)), Graphics.LEFT | Graphics.TOP);
            }

            // Draw part 3 (x - Xmax, Ymin - Ymax) (bottom-left)
            if (x2 > 0 && y3 > 0)
            {
                GMIDlet.graphics.setClip(0, y2, x2, y3);
                GMIDlet.graphics.drawImage(buffer, -(x1 + (scrollX << tileShift)), y2, Graphics.LEFT | Graphics.TOP);
            }

            // Draw part 4 (xMin - Xmax, Ymin - Ymax) (bottom-right)
            if (x3 > 0 && y3 > 0)
            {
                GMIDlet.graphics.setClip(x2, y2, x3, y3);
                GMIDlet.graphics.drawImage(buffer, x2, y2, Graphics.LEFT | Graphics.TOP);
            }
	    } 
	    else // Draw the tiles of the view straight to the screen
	    {
	        // Calculate the position of the view in tile coordinates
            viewTileX = x >> tileShift;
            viewTileY = y >> tileShift;
            
            // Make sure this is within map limits            
            if (viewTileX < minTileX)
                viewTileX = minTileX;
            if (viewTileY < minTileY)
                viewTileY = minTileY;
            if (viewTileX > maxTileX)
                viewTileX = maxTileX;
            if (viewTileY > maxTileY)
                viewTileY = maxTileY;

            int maxX = viewTileX + visibleCols;
            int maxY = viewTileY + visibleRows;
            
            // Draw to the screen instead of the buffer
            graphics = GMIDlet.graphics;
            scrollX = 0;
            scrollY = 0;
            
            int x2 = x - (viewTileX << tileShift);
            int y2 = y - (viewTileY << tileShift);
            
            // Translate screen and redraw tiles
            GMIDlet.graphics.translate(-x2, -y2);
            for (int x3 = viewTileX; x3 < maxX; x3++)
                for (int y3 = viewTileY; y3 < maxY; y3++)
                    drawTile(x3, y3);
            GMIDlet.graphics.translate(x2, y2);
	    }
    }

	private int lookupTile(int x, int y)
	{
	    // Collision checks and drawing tend to hit the same row repeatedly, so the row header is
	    // parsed only when y changes. load sets cachedRun to -1000, which is never a valid row.
	    if (y != cachedRun)
	    {
	        runPos = rowOffsets[y];
	        runLength = tileData[runPos++] & 255;
	        runBefore = tileData[runPos++] & 255;
	        runSpan = tileData[runPos++] & 255;
	        runAfter = tileData[runPos++] & 255;
	        cachedRun = y;
	    }
	    
	    int tile;
	    // Columns left of the explicit run return the "before" tile, and columns past it return
	    // the "after" tile. Only the middle span is stored byte by byte.
	    if (x < runLength)
	        tile = runBefore;
	    else if (x >= runLength + runSpan)
	        tile = runAfter;
	    else
	        tile = tileData[runPos + x - runLength] & 255;
	    return tile;
	}
	
	// Draws the tile at map cell (x, y) into the current graphics
	private void drawTile(int x, int y)
	{
		// Coordinates wrap, so the map repeats in both directions.
		int tileType = lookupTile(wrap(x, mapWidth), wrap(y, mapHeight));
		// The top two bits select the transform, and the remaining bits are collision flags.
		int collisionType = collisionTypes[tileType] & 0xC0;
		// When drawing straight to the screen, empty tiles are skipped so that earlier drawing
		// shows through.
		if (!buffered && tileType == 0)
			return;
		
        // This is the cell in the circular buffer. With no buffer, scroll is 0, so it is just the
        // position relative to the view.
        int posX = wrap(x - viewTileX + scrollX, visibleCols) << tileShift;
        int posY = wrap(y - viewTileY + scrollY, visibleRows) << tileShift;
        
		// Tile 0 is empty; tiles 1 and 2 use the first two tileset entries, the rest go through tileIndexMap
		int index = tileType - 1; 
		if (tileType == 0)
		{
			graphics.setClip(posX, posY, tileSize, tileSize);
			graphics.fillRect(posX, posY, tileSize, tileSize);
			return;
		}
		else if (tileType > 2)
			index = tileIndexMap[tileType - 3] + 2;
		int transform = 0;

		// These are the MIDP Sprite transform values: 0x40 gives mirror (2), 0x80 gives mirror
		// rotated 180, a vertical flip (1), and 0xC0 gives rotate 180 (3).
		switch(collisionType)
		{
		case 0x40: transform = 2; break;
		case 0x80: transform = 1; break;
		case 0xC0: transform = 3; break;
		}
		
        // Clipping to the cell stops drawRegion from spilling into neighbouring cells.
        graphics.setClip(posX, posY, tileSize, tileSize);
		// The tileset is a grid of 16-pixel tiles, tilesPerRow wide.
		graphics.drawRegion(tileset, (int)(index % tilesPerRow) << tileShift, (int)(index / tilesPerRow) << tileShift, tileSize, tileSize, transform, posX, posY, Graphics.LEFT | Graphics.TOP);
	}
	
	public void load(DataInputStream input) throws IOException
	{
	    int i, j, len;
	    
	    // Load all map data
        version = input.readByte();
        // The stored tile size is read to advance the stream but is then overridden. Rendering and
        // collision assume 16.
        tileSize = input.readByte();
        tileSize = 16;
        input.readByte();
        mapWidth = input.readShort();
        mapHeight = input.readShort();
        buffered = input.readByte() != 0;
		input.readByte();
		input.readByte();
		anchorX = input.readShort();
		anchorY = input.readShort();
		
		// Create rows offsets array and subtract (mapHeight + 1) * 2 from each
		int offsetAdjust = (mapHeight + 1) * 2;
		rowOffsets = new short[mapHeight];
		for (i = 0; i < mapHeight; i++)
			rowOffsets[i] = (short)(input.readShort() - offsetAdjust);
		
		// The extra entry after the row offsets marks the end of the tile data, so after
		// adjustment it is the data length.
		tileData = new byte[input.readShort() - offsetAdjust];
		input.readFully(tileData);
		
		len = input.readByte() & 255;
		// The map is sized from the highest tile number. Entries are stored at tile - 3, since
		// tiles 0 to 2 never go through this map.
		tileIndexMap = new int[(input.readByte() & 255) + 1];
		while (len-- > 0)
		{
		    j = input.readShort();
		    tileIndexMap[(input.readByte() & 255) - 3] = j - 3;
		}
		
		// One default collision byte is applied to every tile type. The per-tile overrides follow.
		j = input.readByte();
		collisionTypes = new byte[tileIndexMap.length + 3];
		for (i = collisionTypes.length - 1; i >= 0; i--)
            collisionTypes[i] = (byte)j;
		// Tiles 0, 1 and 2 never collide and are never transformed, whatever the default is.
		collisionTypes[0] = 0;
		collisionTypes[1] = 0;
		collisionTypes[2] = 0;
		
		len = input.readShort();
        while (len-- > 0)
        {
        	i = input.readByte() & 255;
        	j = input.readByte();
        	// The index comes from a single unsigned byte, so at most 256 tile types can be given
        	// overrides.
        	collisionTypes[i] = (byte)j;
        }
        
        input.readShort();
        input.readByte();
        
        len = input.readShort();
        objectIds = new int[len];
        objectSizes = new byte[len];
        for (i = 0; i < len; i++)
        {
            j = input.readInt();
            int k = input.readByte();
            objectIds[i] = j;
            objectSizes[i] = (byte)k;
        }
        
        // New row data invalidates any cached row header.
        cachedRun = -1000;
	}
	
	public void setBounds(int minX, int minY, int maxX, int maxY)
	{
	    // The bounds count repeats of the map. For example, minX 0, maxX 2 and mapWidth 20 give 40
	    // tiles, or 640 pixels.
	    int width = (maxX - minX) * mapWidth;
	    int height = (maxY - minY) * mapHeight;
	    
	    pixelWidth = width << tileShift;
	    pixelHeight = height << tileShift;
	    
        // Size of the buffer in tiles
        visibleCols = ((viewWidth + (tileSize >> 1) + 1) >> tileShift) + 1;
        visibleRows = ((viewHeight + (tileSize >> 1) + 1) >> tileShift) + 1;
        
        // Make sure the rendering buffer don't go outside of the map
        if (visibleCols > width)
        	visibleCols = width;
        if (visibleRows > height)
        	visibleRows = height;
		
		minTileX = minX * mapWidth;
		minTileY = minY * mapHeight;
		// The view's left tile must leave visibleCols columns before the right bound.
		maxTileX = (maxX * mapWidth) - visibleCols;
		maxTileY = (maxY * mapHeight) - visibleRows;

		// This is far from any clamped position, so the next moveView sees a large move and
		// redraws the whole buffer.
		viewTileX = -1073741824; // Make sure it will trigger a redraw
	}
	
	public boolean isSolidAt(int x, int y)
	{
		// This converts pixels to tiles. Mask 0x37 covers flags 1, 2, 4, 0x10 and 0x20.
		x /= tileSize;
		y /= tileSize;
		return checkFlags(x, y, 0x37);
	}
	
	private boolean checkFlags(int x, int y, int mask)
    {
        // This uses % rather than wrap, so only non-negative coordinates map back into the map.
        x %= mapWidth;
        y %= mapHeight;
	    // lastTileX and lastTileY record the most recent probed cell for later use.
	    lastTileX = x;
	    lastTileY = y;
	    byte tileType = collisionTypes[lookupTile(x, y)];
	    collisionFlags |= tileType;
	    if ((tileType & mask) != 0)
            return true;
        return false;
	}
	
	// Check for vertical collisions
	public byte stepVertical(Sprite actor, int blockerColY)
	{
		byte flags = 0;

		// A velocity of 0 counts as moving down, so a resting actor is still checked against the
		// floor.
		if (actor.fixedVelY >= 0) // Moving down
		{
			// Get corner points
			int posX = actor.posX;
			
			// Use feet
			int actorFeetY = (actor.fixedY + actor.fixedVelY) >> 8;
			int posY = actorFeetY;
			
			// Get corner points tiles
			int minX = (posX - actor.halfWidth + 1) / tileSize;
			int maxX = (posX + actor.halfWidth - 1) / tileSize;
			int minY = posY / tileSize;
			
			collisionFlags = 0;
			boolean left = checkFlags(minX, minY, 1);
			boolean right = checkFlags(maxX, minY, 1);
			if (left || right)
			{
                // Landing zeroes the velocity. A velocity already at 0 means the actor is standing
                // there.
                if (actor.fixedVelY > 0)
                {
                    actor.fixedVelY = 0;
                    if (actor.behaviourType == 1)
                        actor.resetCounter = 14;
                } else if (actor.behaviourType == 1
                    && (!checkFlags(minX, minY, 0x21) || !checkFlags(maxX, minY, 0x21))
                    && actor.currentSequenceIndex != 26 && actor.currentSequenceIndex != 27)
                {
					if (actor.forcedDirection == 1)
					{
						if (!right)
							actor.resetCounter = 26;
					} else
					{
						if (!left)
							actor.resetCounter = 26;
					}
                }
				// The feet snap to the top of the tile that was hit.
				actor.posY = (minY) * tileSize;
				actor.fixedY = actor.posY << 8;
				flags |= 2;
			} else
			{
				// Flag 4 tiles end the step with 16 before any gravity is applied.
				if ((collisionFlags & 4) != 0)
					return 16;
				
				// Gravity adds 300 per step, capped at 3600. 3899 is left as it is above the cap.
				if (actor.fixedVelY > 3600)
				{
					if (actor.fixedVelY != 3899)
						actor.fixedVelY = 3600;
				} else if ((actor.fixedVelY += 300) == 0)
				{
					actor.fixedVelY++;
				}
			}
		} else if (actor.fixedVelY < 0) // Moving up
		{
			// Apply gravity, keeping the velocity non-zero
			actor.fixedVelY += 300;
			if (actor.fixedVelY == 0)
				actor.fixedVelY = 1;

			int posX = actor.posX;

			// Use head
			int actorHeadY = ((actor.fixedY + actor.fixedVelY) >> 8);
			int posY = actorHeadY - actor.height;

			// Get corner points tiles
			int minX = (posX - actor.halfWidth + 1) / tileSize;
			int maxX = (posX + actor.halfWidth - 1) / tileSize;
			int minY = posY / tileSize;
		
			collisionFlags = 0;
			boolean left = checkFlags(minX, minY, 0x21);
			boolean right = checkFlags(maxX, minY, 0x21);
			if (left || right)
			{
				// Hit something
                actor.fixedVelY = 1;
				// This places the head one pixel below the tile that was hit. A velocity of 1
				// starts the descent.
				actor.posY = ((minY + 1) * tileSize + 1) + actor.height;
				actor.fixedY = actor.posY << 8;
				flags |= 1;
			} else if (actor.posY < actor.height + 1)
			{
				// Keep the head below the top of the map
                actor.fixedVelY = 1;
				actor.posY = actor.height;
				actor.fixedY = actor.posY << 8;
				flags |= 1;
			}
			if ((collisionFlags & 4) != 0)
			{
				actor.fixedVelY = 1;
				return 16;
			}
		}
		
        // Horizontal collision, only when moving sideways or when input flags are given
		if (actor.fixedVelX != 0 || blockerColY != 0)
		{
			// Get current tile position
	        int checkX;
			if (actor.fixedVelX > 0 || actor.forcedDirection == 1)
			{
			    checkX = (actor.fixedX + actor.fixedVelX >> 8) + actor.halfWidth;
                // Stay inside the right edge of the bounded map
                if (checkX >= (maxTileX + visibleCols) * tileSize)
                    checkX -= tileSize >> 1;
			}
        	else
		        checkX = ((actor.fixedX + actor.fixedVelX) >> 8) - actor.halfWidth - 1;
	        int checkY = (actor.fixedY + actor.fixedVelY) >> 8;
			
			int checkGrid = checkX / tileSize;
			
			// Use body
			int checkMin = (checkY - actor.height * 4 / 5) / tileSize;
			int checkMax = (checkY - actor.height / 5) / tileSize;
			
			int wallFlagsStart, wallFlagsEnd;

			collisionFlags = 0;
			boolean min = checkFlags(checkGrid, checkMin, 0x25);
			// Each probe's flags are kept apart so that a wall with flag 1 at both heights can be
			// told apart from a single hit.
			wallFlagsStart = collisionFlags;

			collisionFlags = 0;
			boolean max = checkFlags(checkGrid, checkMax, 0x25);
			wallFlagsEnd = collisionFlags;
			
			if (min || max)
			{
				// Update actor
				int correction = 0;
				if (actor.behaviourType == 1)
				{
					if (((wallFlagsStart | wallFlagsEnd) & 4) != 0)
						return 16;

					int checkX2 = actor.posX / tileSize;
					// This is the row under the feet after this step's vertical movement.
					int checkY2 = (actor.posY - 1 + (actor.fixedVelY >> 8) + tileSize) / tileSize;
					
					if (actor.fixedVelY >= 0 && (checkFlags(checkX2, checkY2, 1) || checkFlags(checkX2, checkY2 + 1, 1)))
					{
					    // Standing on ground
					    actor.moveSteps = -1;
					    if (actor.resetCounter == 7)
					        actor.resetCounter = 4;
					} else if ((wallFlagsStart & 0x01) != 0 && (wallFlagsEnd & 0x01) != 0)
					{
					    if ((blockerColY & 1) != 0)
					    {
					        // Jump, high if the space above and ahead is free
					        int frontX = (actor.posX + (actor.forcedDirection == 1 ? tileSize : -tileSize)) / tileSize;
                            int headY = (actor.posY - actor.height - 2) / tileSize;
                            if (!checkFlags(checkX2, headY, 1) && !checkFlags(frontX, headY, 37))
                            {
                                // This is the high jump. correction 1 pushes the actor one extra
                                // pixel off the wall and clears the returned flags.
                                actor.fixedVelY = -2002;
                                actor.moveSteps = -1;
                                actor.resetCounter = 28;
                                correction = 1;
                            } else
                            { // Small jump
                                actor.fixedVelY = -921;
                                actor.moveSteps = -1;
                                actor.resetCounter = 8;
                            }
					    } else if ((blockerColY & 0xC) != 0)
					    {
                            actor.fixedVelY = 112;
                            actor.moveSteps = 99;
                            actor.resetCounter = 7;
					    } else
					    {
					        // Limit the falling speed against the wall
					        if (actor.fixedVelY > 225)
					        {
		                        actor.fixedVelY = 225;
		                        if (actor.moveSteps == -1)
		                        {
		                            actor.moveSteps = 99;
		                            actor.resetCounter = 7;
		                        } else if (actor.moveSteps == 0)
		                        {
		                            correction = 1;
		                            actor.resetCounter = 4;
		                        }
					        }
					    }
					}
				}
                if (actor.forcedDirection == 1)
                {
                    actor.posX = checkGrid * tileSize - actor.halfWidth - correction;
            	    // Multiplying by (1 - correction) reports no wall hit when the actor was
            	    // pushed off it.
            	    flags = (byte)((flags | 8) * (1 - correction));
                } else {
					actor.posX = (checkGrid + 1) * tileSize + actor.halfWidth + correction;
				    flags = (byte)((flags | 4) * (1 - correction));
                }
				// The fixed position is rebuilt from the pixel position, so any fraction is
				// dropped.
				actor.fixedX = actor.posX << 8;
	            actor.fixedVelX = 0;
			}
		}
		
		return flags;
	}
	
	// This only check for collisions below the character, used for the fall state
    public byte stepDown(Sprite actor, int blockerColY)
	{
		byte flags = 0;
		
		// Get corner points
		int posX = actor.posX;
		
		// Use feet
		int actorFeetY = (actor.fixedY + actor.fixedVelY) >> 8;
		int posY = actorFeetY;
		
	    // Get corner points tiles
        int minX = (posX - actor.halfWidth) / tileSize;
        // Unlike stepVertical, the left corner is not pulled in.
        int maxX = (posX + actor.halfWidth - 1) / tileSize;
        int minY = posY / tileSize;
		
		// Reset collected collision flags
		collisionFlags = 0;

        // Mask 0x21 means that both solid floors and 0x20 tiles stop the fall.
        if (!checkFlags(minX, minY, 0x21) && !checkFlags(maxX, minY, 0x21))
        {
            // Stop descend
			if ((collisionFlags & 4) != 0)
			{
				// On a flag 4 tile, the actor moves to its next animation sequence and stops.
				actor.setSequence(actor.currentSequenceIndex + 1);
				actor.update();
                actor.fixedVelY = 0;
				return 16;
			}
			
            if (actor.fixedVelY > 3600)
                actor.fixedVelY = 3600;
            else
                actor.fixedVelY += 300;
        } else
        {
            actor.posY = minY * tileSize;
            actor.fixedY = actor.posY << 8;
            actor.fixedVelY = 0;
            flags |= 2;
        }

		return flags;
	}
	
    // Checks the tile column ahead: returns 0 if it is free with ground below, else 12
    public byte probeGround(Sprite actor, int blockerColY)
	{
		int dir = actor.fixedVelX > 0 ? 1 : -1;
		// edgeX is the leading side of the actor after the move, minus one pixel of velocity.
		int edgeX = ((actor.fixedX + (actor.fixedVelX + -dir * 256)) >> 8) + actor.halfWidth + dir * actor.halfWidth;
        int posY = actor.posY - (tileSize >> 1);
		
		// Get tiles to check
		int tileX = (edgeX - actor.halfWidth + 1) / tileSize;
		int minSY = (posY - tileSize) / tileSize;
		int midSY = (posY) / tileSize;
		int maxSY = (posY + tileSize) / tileSize;
        
        collisionFlags = 0;
        // The column ahead must be free at body and head height and have floor beneath. A 12 stops
        // movement in both directions.
        if (!checkFlags(tileX, minSY, 0x25) && !checkFlags(tileX, midSY, 0x25) && checkFlags(tileX, maxSY, 0x21))
            return 0;
	
		return 12;
	}
    
    // Check if the actor's body overlaps a solid tile after applying its velocity
    public boolean hitsWall(Sprite actor)
	{
		boolean flags = false;
		
		int x = actor.posX;
		int y = actor.posY;
		
		x -= actor.halfWidth;
		x += (actor.fixedVelX >> 8);
		
		int x2 = actor.posX;
		x2 += actor.halfWidth;
		x2 += (actor.fixedVelX >> 8);
		
		int x3 = actor.posX;
		x3 += (actor.fixedVelX >> 8);
		
		y -= actor.height;
		y += (actor.fixedVelY >> 8);

		int y2b = actor.posY;
		y2b += (actor.fixedVelY >> 8);
		
		int y3b = actor.posY;
	    y3b -= (actor.height >> 1);
		y3b += (actor.fixedVelY >> 8);
		
		// Corners are inset by a quarter of the half-width and an eighth of the height. Midpoints
		// of each side are also tested.
		int offset = actor.halfWidth >> 2;
		int offsetY = actor.height >> 3;

		if (isSolidAt(x + offset, y + offsetY)
		    || isSolidAt(x + offset, y2b - offsetY)
		    || isSolidAt(x2 - offset, y + offsetY)
		    || isSolidAt(x2 - offset, y2b - offsetY)
			|| isSolidAt(x3, y)
			|| isSolidAt(x3, y2b)
			|| isSolidAt(x, y3b)
            || isSolidAt(x2, y3b))
			flags = true;
		
		return flags;
	}
	
    // Stops horizontal movement against walls and all movement on flag 4 tiles
    public int clampHorizontal(Sprite actor)
	{
        int flags = 0;
        
        // Left column
        int xL = (actor.posX - actor.halfWidth) / tileSize;
        // Right column
        int xH = (actor.posX + actor.halfWidth) / tileSize;
        // Top row
        int y1 = (actor.posY - actor.height) / tileSize;
        // Bottom row
        int y2 = (actor.posY) / tileSize;
            
        // Walls only stop movement toward them. The flag 4 test runs only when no wall blocked.
        if (actor.fixedVelX < 0 && (checkFlags(xL, y1, 1) || checkFlags(xL, y2, 1)))
        {
            actor.fixedVelX = 0;
            flags |= 4;
        } else if (actor.fixedVelX > 0 && (checkFlags(xH, y1, 1) || checkFlags(xH, y2, 1)))
        {
            actor.fixedVelX = 0;
            flags |= 8;
        } else if (checkFlags(xL, y1, 4) || checkFlags(xL, y2, 4) || checkFlags(xH, y1, 4) || checkFlags(xH, y2, 4))
        {
            actor.fixedVelX = 0;
            actor.fixedVelY = 0;
            flags |= 16;
        }
        
        return flags;
    }
	
    // Moves the actor in sub-steps, bouncing off solid tiles, so that fast
    // actors and bullets don't pass through tiles
	public byte moveSwept(Sprite actor, int div, int moveStep, int retries)
	{
	    byte flags = 0;
	    
		// The start is kept so that a move without a bounce can be applied exactly. Dividing the
		// velocity loses the remainder, for example 1000 / 3 gives 333, and 333 * 3 is 999.
		int startX = actor.fixedX;
		int startY = actor.fixedY;
		for (int i = 0; i < moveStep; i++)
		{
		    // Each sub-step moves 1/div of the velocity, moveStep times.
		    actor.fixedX += actor.fixedVelX / div;
		    actor.fixedY += actor.fixedVelY / div;
		    
		    int x = actor.fixedX >> 8;
		    int y = actor.fixedY >> 8;
			
			int tileX = x / tileSize;
			int tileY = y / tileSize;
	        collisionFlags = 0;
			// Mask 0x21 sets which tiles bounce, and flag 4 tiles end the move instead.
			if (checkFlags(tileX, tileY, 0x21))
			{
			    // Get center of tile
	            int centerX = (tileX * tileSize + (tileSize >> 1)) << 8;
				int centerY = (tileY * tileSize + (tileSize >> 1)) << 8;

			    // Distance to the tile center in fixed-point coordinates
			    int diffX = Math.abs(actor.fixedX - centerX);
	            int diffY = Math.abs(actor.fixedY - centerY);
			    
	            // Recover from a corner situation
	            if (diffX == diffY)
	            {
		            if (actor.fixedVelY > 0)
		                actor.fixedY--;
		            else if (actor.fixedVelY < 0)
		                actor.fixedY++;
		            else if (actor.fixedVelX > 0)
		                actor.fixedX--;
		            else
		                actor.fixedX++;
	                diffX = Math.abs(actor.fixedX - centerX);
	                diffY = Math.abs(actor.fixedY - centerY);
	            }
	            
				// Bounce on the axis closer to the tile's edge
				if (diffX < diffY)
				{
	  	            actor.fixedVelY *= -1;
	  	            
                    flags = 3;
				} else
				{
	                actor.fixedVelX *= -1;

                    flags = 12;
				}
                
		        int x2 = actor.fixedX + actor.fixedVelX / div;
		        int y2 = actor.fixedY + actor.fixedVelY / div;
                // The bounced step still hits a solid tile: undo the bounce and step back
                if (checkFlags((x2 >> 8) / tileSize, (y2 >> 8) / tileSize, 0x21))
                {
                    if (flags == 3)
                        actor.fixedVelY *= -1;
                    else
                        actor.fixedVelX *= -1;
    				actor.fixedX -= actor.fixedVelX / div;
    				actor.fixedY -= actor.fixedVelY / div;

	                // Subdivide for more accuracy
	                if (++retries < 2)
	                {
	                    // The recursive call moves the actor itself and sets its pixel position.
	                    flags = (byte)moveSwept(actor, div * 4, 4, retries);
	                } else
	                {
	                    // Try bouncing on the other axis instead
	                    x2 -= actor.fixedVelX / div;
	                    y2 -= actor.fixedVelY / div;
	                    
	                    if (flags == 3)
	                        actor.fixedVelX *= -1;
	                    else
	                        actor.fixedVelY *= -1;
	                    
	                    x2 += actor.fixedVelX / div;
	                    y2 += actor.fixedVelY / div;
	                    
	                    if (checkFlags((x2 >> 8) / tileSize, (y2 >> 8) / tileSize, 0x21))
	                    {
	                        if (flags == 3)
	                            actor.fixedVelY *= -1;
	                        else
	                            actor.fixedVelX *= -1;
	                    }
	                }
                }
			} else if ((collisionFlags & 4) != 0)
			{
	            // Only behaviour type 4 triggers the hazard handler, but every actor stops with 4.
	            if (actor.behaviourType == 4)
	                GameCore.resetBullet();
				return 4;
			}
		}
		
        // When a bounce happens, the position is left where the stepping stopped.
        if (flags == 0)
        {
    		actor.fixedX = startX + actor.fixedVelX;
    		actor.fixedY = startY + actor.fixedVelY;
        }
        actor.posX = actor.fixedX >> 8;
        actor.posY = actor.fixedY >> 8;
		
		return flags;
	}
	
    // Triggers objects linked to the tile map; stops at the first object that is filtered out
    public void triggerObjects(Sprite actor, boolean onGround)
	{
		int minX = (actor.posX - actor.halfWidth) / tileSize;
		int maxX = (actor.posX + actor.halfWidth) / tileSize;
		int minY = (actor.posY - actor.height) / tileSize;
		int maxY = (actor.posY + 2) / tileSize;

		for (int i = 0; i < objectIds.length; i++)
		{
		    int id = objectIds[i];
			if (id != -1)
			{
				// id layout: bits 0-8 are the tile x, 9-17 the tile y, 18-24 the event type, bit
				// 25 the repeat bit, and bits 29-30 the ground condition. -1 marks an object
				// already used.
				spriteX = id & 511;
				spriteY = id >> 9 & 511;
				
				// The high nibble of the size is the width in tiles, and the low nibble is the
				// height.
				spriteEndX = spriteX + (objectSizes[i] >> 4 & 15);
				spriteEndY = spriteY + (objectSizes[i] & 15);
				
				// The actor's tile box is tested against the object's area. The bottom is extended
				// 2 pixels so that standing on it counts.
				if (minX < spriteEndX &&
					maxX >= spriteX &&
					minY < spriteEndY &&
					maxY >= spriteY)
				{
					int groundFlags = id >> 29 & 3;
					if (groundFlags != 0)
					{
						// Condition 1 needs behaviour type 1 on the ground, condition 2 excludes
						// type 1, and condition 3 needs any actor on the ground. A failed
						// condition ends the whole scan.
						if (groundFlags == 1 && (!onGround || actor.behaviourType != 1))
							return;
						else if (groundFlags == 2 && actor.behaviourType == 1)
							return;
						else if (groundFlags == 3 && !onGround)
							return;
					}
					
					int type = id >> 18 & 127;
					// The event already running is not restarted, and the scan stops here.
					if (type == GameCore.playingScript)
					    return;
					
					// Objects without the repeat bit fire only once
					if ((id >> 25 & 1) == 0)
						objectIds[i] = -1;
                    
                    // This is the pixel centre of the object's first column, using 16-pixel tiles.
                    lastEventX = spriteX * 16 + 8;
					GameCore.runScript(type, (short)spriteX, (short)spriteY);
				}
			}
		}
	}
}
