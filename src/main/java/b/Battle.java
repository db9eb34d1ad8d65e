package b;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class Battle implements PlayerListener {
    public static int tileSize = 20;
    public int totalWidth;
    public int totalHeight;
    public byte[] mapData;  // Map tiles, or card types of a deck
    public int mapWidth;  // Width of the map in tiles
    public int mapHeight;  // Height of the map in tiles
    public byte[] tileFlags;  // Flags of each tile
    public byte[] slideDirs;  // Per-corner flags of each tile
    public int offsetX;
    public int minTileX;
    public int minTileY;
    public int maxTileX;
    public int maxTileY;
    public int[] tileOffsets;  // Offsets of tiles in the tile sheet
    public Image tileSheet;  // Tile sheet image
    public static Image bufferImage;  // Offscreen buffer image
    public static Graphics bufferGraphics;  // Graphics context for the buffer image
    public static int tileSheetColumns;  // Number of columns in the tile sheet
    public int viewWidth;
    public int viewHeight;
    public int viewTileX;
    public int viewTileY;
    public int bufferOriginX;
    public int bufferOriginY;
    public int bufferTilesX;
    public int bufferTilesY;
    public byte type;
    public short unitCount;
    public short lostCount;
    public short deckCount;
    public Unit selectedUnit;
    public Vector units;
    public Vector deck;
    public boolean visible;
    public boolean enabled;
    public boolean scrollable;
    public short cooldown;
    public boolean passable;
    public boolean flipped;
    public boolean forced;
    public boolean repeatTurn;
    public boolean extraTurn;
    public boolean leftSide;
    public boolean checked;
    public Battle[] primaryCards;
    public Battle[] secondaryCards;
    public Battle[] reserveCards;
    public Vector discarded;
    public short primaryCount;
    public short secondaryCount;
    public short reserveCount;
    public boolean hasActed;
    public static Vector sharedCards = new Vector();
    public static Battle[] cardPool;
    public static Unit attackerUnit;
    public static Unit targetUnit;
    public static final Battle defaultCard = new Battle((byte) 0);
    public static boolean soundEnabled;
    public static Object[] cachedData;
    public static final String[] audioTypes;  // Content types supported by the music player
    public static Player musicPlayer;
    public static int currentTrack;
    public static DemoScreen game;
    public Box topBox;
    public Box bottomBox;
    public Box leftBox;
    public Box rightBox;
    public Box centerBox;
    public static Battle[] localCards;
    public byte kind;
    public byte stat;
    public byte anim;
    public byte ready;
    public byte phase;
    public byte action;
    public byte actionParam;
    public byte level;
    public Battle next;
    public Battle prev;
    public Battle parent;
    public static Image[] images;
    public static byte[] imageSizes;
    public static boolean[] imageFlags;
    public static int[] imageIds;
    public short[][] frames;
    public short[] frameData;
    public int frameIndex;
    public int frameTimer;
    public byte[][] animations;
    public int animIndex;
    public int animNext;
    public int animDelay;
    public long lastTime;
    public static Vector messages;
    public static byte[] commands;
    public static Battle[] effects;
    public static int[] effectValues;
    public static byte[] effectTypes;
    public static int effectCount;
    public static int effectIndex;
    public static Battle[] objects;
    public static Graphics screenGraphics;
    public LoadScreen loadScreen;
    public static int screenWidth;
    public static int screenHeight;
    public static int halfWidth;
    public static int halfHeight;
    public static int gameState;
    public static Battle current;
    public static Random random;
    public String[] texts;
    public static short[][] pathData;
    public static int selectedX;
    public static int selectedY;
    public static int selectedIndex;
    public static int targetX;
    public static int targetY;
    public static int cursorX;
    public static int cursorY;
    public static int cursorState;
    public static Battle player;
    public static Battle opponent;
    public Unit playerSelection;
    public Unit opponentSelection;
    public static Unit activeUnit;
    public static Battle dialog;
    public static Battle menu;
    public static Battle marker;
    public static Battle popup;
    public static int[] counters;
    public int posX;
    public int posY;
    public static int moveSpeed;
    public int range;
    public static int moveMode;
    public Unit linkedUnit;
    public static boolean paused;
    public static int scrollX;
    public static int scrollY;
    public String[] labels;
    public int soundId;
    public static long startTime;
    public int soundVolume;
    public int skipCount;
    public Node node;
    public boolean marked;
    public static int[] timings;
    public static boolean waiting;
    public static int tickCount;
    public static int byteOffset;
    public static Image[] fontImages;
    public static byte[] fontWidths;
    public static int upperFirst;
    public static int upperLast;
    public static int lowerFirst;
    public static int lowerLast;
    public static int upperRange;
    public static int lowerRange;
    public static int letterRange;
    public static char[] charTable;
    public static char[] charMap;
    public static byte[] glyphWidths;
    public static char[][] charRows;
    public static byte[] glyphX;
    public static byte[] glyphY;
    public static byte[] glyphW;
    public static byte[] glyphH;
    public static byte[] glyphOffsets;
    public static byte[][] glyphData;
    public static boolean[] glyphLoaded;
    public static boolean[] glyphFlags;
    public static byte[] fontHeights;
    public static byte[] fontSpacing;
    public static String charset;
    public static char[] textBuffer;

    static
    {
        byte[] markers = {33, 66, 100};
        audioTypes = new String[]{
                "midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"
        };
        currentTrack = -1;
        messages = new Vector();
        objects = new Battle[120];
        selectedX = -1;
        selectedY = -1;
        selectedIndex = -1;
        String[] aiStateNames = {"Select action", "Select spell by damage", "Select spell by range", "Search target for spell",
                "Search target for attack", "Prepare attack", "Cast spell", "Select behaviour model",
                "Select move type", "Select move target", "Go closer to player", "Search path", "Move", "Attack",
                "After action"};
        String[] playerStateNames = {"Inicialization", "Show message", "Select crystals", "Prepare turn", "Select player",
                "Select action", "Select spell", "Prepare target place", "Select target place",
                "Prepare warrior target place", "Select warriror target place", "Prepare attack target",
                "Player is moving", "Select target for spell", "Player attack", "Select counterspell",
                "Player after action", "Select opponent", "Opponen tturn", "Opponent attack", "Opponent end turn",
                "Player put crystal", "Opponent put crystal", "Players info", "Wait on end of actions",
                "End game message", "Show story map", "Show story", "Smuglers shop", "Minigame 15",
                "Minigame balance bar", "Mini game again question", "Info about new spell",
                "Info about opponents spell", "Continue question", "Teleport team", "Teleport member",
                "Team member screen", "Game end"};
        startTime = 0L;
        timings = new int[100];
        upperFirst = 65;
        upperLast = 90;
        lowerFirst = 97;
        lowerLast = 122;
        upperRange = upperLast - upperFirst;
        lowerRange = lowerLast - lowerFirst;
        letterRange = upperRange + lowerRange;
        textBuffer = new char[64];
    }

    public static void createBuffer(int width, int height)
    {
        int tileLen = tileSize;

        int w = width/tileLen;
        int h = height/tileLen;

        // Adds one spare tile for scrolling plus one more when the size is not a tile multiple.
        // Example: width 176, tileSize 20 gives 8 + 1 + 1 = 10 tiles, 200 pixels.
        w = (w+1) + (width%tileLen != 0 ? 1 : 0);
        h = (h+1) + (height%tileLen != 0? 1 : 0);

        width = w*tileLen;
        height = h*tileLen;

        // The buffer is created only once and shared by every instance, so a later call with
        // larger sizes keeps the first buffer.
        if (bufferImage == null)
        {
            bufferImage = Image.createImage(width, height);
            bufferGraphics = bufferImage.getGraphics();
        }
    }

    /**
     * Maps any int into [0, numMax), negatives included. Example: wrap(-3, 10) is 7 and wrap(23,
     * 10) is 3. numMax must be positive, or the loop never ends for negative num.
     */
    public static int wrap(int num, int numMax)
    {
        while ( num < 0 )
            num += numMax;
        return num < numMax ? num : num % numMax;
    }
    public Battle(int width, int height)
    {
        this.viewWidth = width;
        this.viewHeight = height;
    }
    public boolean moveView(int x, int y)
    {
        // offsetX shifts only the horizontal axis; drawView and getTileFlags add the same offset,
        // so all three must change together.
        x += offsetX;

        int prevTileX = viewTileX;
        int prevTileY = viewTileY;

        viewTileX = x / tileSize;
        viewTileY = y / tileSize;
        if (viewTileX < minTileX)
            viewTileX = minTileX;
        if (viewTileY < minTileY)
            viewTileY = minTileY;
        if (viewTileX > maxTileX)
            viewTileX = maxTileX;
        if (viewTileY > maxTileY)
            viewTileY = maxTileY;

        // The step is measured after clamping, so a scroll pushed past the map bounds moves the
        // buffer only as far as the clamp allows.
        int dx = viewTileX - prevTileX;
        int dy = viewTileY - prevTileY;
        if (dx == 0 && dy == 0)
            return false;

        int endX = viewTileX + bufferTilesX;
        int endY = viewTileY + bufferTilesY;
        // A step of one tile on each axis is patched by redrawing the row and column that came
        // into view. Larger jumps would leave stale tiles, so the whole buffer is redrawn.
        if (Math.abs(dx) < 2 && Math.abs(dy) < 2)
        {
            // Moved slightly, so just draw edges
            bufferOriginX = wrap(bufferOriginX + dx, bufferTilesX);
            bufferOriginY = wrap(bufferOriginY + dy, bufferTilesY);
            if (dy > 0) // down
            {
                // endY - 1 is the last buffered row, the one that has just come into view.
                for (int i = viewTileX; i < endX; ++i)
                    drawTile(i, endY - 1);
            }
            if (dy < 0) // up
            {
                for (int i = viewTileX; i < endX; ++i)
                    drawTile(i, viewTileY);
            }
            if (dx > 0) // right
            {
                for (int i = viewTileY; i < endY; ++i)
                    drawTile(endX - 1, i);
            }
            if (dx < 0) // left
            {
                for (int i = viewTileY; i < endY; ++i)
                    drawTile(viewTileX, i);
            }
        }
        else
        {
            // Moved big, so draw entire area
            bufferOriginX = 0;
            bufferOriginY = 0;
            for (int i = viewTileX; i < endX; ++i)
                for (int j = viewTileY; j < endY; ++j)
                    drawTile(i, j);
        }
        return true;
    }
    /**
     * Must be called after moveView for the same position, because it reads viewTileX, viewTileY
     * and the ring origin set there.
     */
    public void drawView(int originX, int originY)
    {
        // originX,originY become the sub-tile pixel offset inside the first visible tile.
        originX = originX + offsetX - (viewTileX * tileSize);
        originY = originY - (viewTileY * tileSize);

        // The buffer wraps around, so it is drawn in up to four pieces
        int w1 = Math.min(viewWidth, (bufferTilesX - bufferOriginX) * tileSize - originX);
        int h1 = Math.min(viewHeight, (bufferTilesY - bufferOriginY) * tileSize - originY);
        int w2 = viewWidth - w1;
        int h2 = viewHeight - h1;
        // Each piece is clipped to its own screen rectangle, so the whole buffer can be drawn with
        // an offset and only the wanted part shows.
        if (w1 > 0 && h1 > 0) {
            GMIDlet.graphics.setClip(0, 0, w1, h1);
            GMIDlet.graphics.drawImage(
                    bufferImage,
                    -(originX + (bufferOriginX * tileSize)),
                    -(originY + (bufferOriginY * tileSize)),
                    Graphics.TOP|Graphics.LEFT);
        }
        if (w2 > 0 && h1 > 0) {
            GMIDlet.graphics.setClip(w1, 0, w2, h1);
            GMIDlet.graphics.drawImage(bufferImage, w1, -(originY + (bufferOriginY * tileSize)), Graphics.TOP|Graphics.LEFT);

        }
        if (w1 > 0 && h2 > 0) {
            GMIDlet.graphics.setClip(0, h1, w1, h2);
            GMIDlet.graphics.drawImage(bufferImage, -(originX + (bufferOriginX * tileSize)), h1, Graphics.TOP|Graphics.LEFT);

        }
        if (w2 > 0 && h2 > 0) {
            GMIDlet.graphics.setClip(w1, h1, w2, h2);
            GMIDlet.graphics.drawImage(bufferImage, w1, h1, Graphics.TOP|Graphics.LEFT);
        }
    }
    /**
     * Draws the map tile at map coordinates imgX,imgY into its ring slot. Map coordinates wrap, so
     * the map repeats in both directions.
     */
    private void drawTile (int imgX, int imgY)
    {
        int img1D = mapData[wrap(imgX, mapWidth) + wrap(imgY, mapHeight) * mapWidth] & 0xFF;

        // The top two flag bits choose the mirror or rotation; getTileFlags uses the low six bits
        // for collision.
        int transIndex = tileFlags[img1D] & 192;
        int tileOriginX = wrap(imgX - viewTileX + bufferOriginX, bufferTilesX) * Battle.tileSize;
        int tileOriginY = wrap(imgY - viewTileY + bufferOriginY, bufferTilesY) * Battle.tileSize;

        int tileId = img1D - 1;

        // Tile 0 is empty and is not drawn, so the old pixels stay in that buffer slot.
        if (img1D == 0)
            return;

        // Tiles 1 and 2 map straight to sheet cells 0 and 1. From 3 on, an index goes through
        // tileOffsets and skips those two cells.
        if (img1D > 2)
        {
            tileId = tileOffsets[img1D - 3] + 2;
        }

        int transform = 0;
        switch (transIndex)
        {
            case 64: // horizontal flip
                transform = Sprite.TRANS_MIRROR;
                break;
            case 128: // vertical flip
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            case 192: // horizontal and vertical flip
                transform = Sprite.TRANS_ROT180;
                break;
            default:
                break;
        }

        bufferGraphics.setClip(tileOriginX, tileOriginY, Battle.tileSize, Battle.tileSize);

        bufferGraphics.drawRegion(
                tileSheet,
                (tileId%tileSheetColumns) * Battle.tileSize,
                (tileId/tileSheetColumns) * Battle.tileSize,
                Battle.tileSize,
                Battle.tileSize,
                transform,
                tileOriginX,
                tileOriginY,
                Graphics.TOP|Graphics.LEFT);

    }
    /**
     * The stream order is fixed: a byte, tile size, a byte, width, height, tiles, offset table,
     * default flag, flag overrides, corner overrides and a trailing short. Reading out of order
     * breaks everything after it. Any failure is rethrown unchecked.
     */
    public void loadMap(DataInputStream stream) {
        try {
            int i0;
            stream.readByte();
            // Sets the static tileSize, which affects every instance and later createBuffer calls.
            Battle.tileSize = stream.readByte();
            stream.readByte();
            this.mapWidth = stream.readShort();
            this.mapHeight = stream.readShort();
            this.mapData = new byte[(this.mapWidth*this.mapHeight)];
            stream.readFully(this.mapData);
            i0 = stream.readByte()&255;
            int tileCount = (stream.readByte()&255)+1;
            this.tileOffsets = new int[tileCount];

            // Each entry is a sheet offset followed by the tile index it belongs to. Both carry
            // the -3 shift that drawTile reverses.
            while(i0 > 0){
                int offset = stream.readShort() - 3;
                --i0;
                this.tileOffsets[(stream.readByte()&255) - 3] = offset;
            }

            byte b1 = stream.readByte();
            // Three extra slots cover the fixed tiles 0 to 2, which sit before the tiles counted
            // by tileCount.
            this.tileFlags = new byte[tileCount+3];
            this.slideDirs = new byte[tileCount+3];

            // Every tile starts with the default flag byte, then tiles 0 to 2 are set to no flags
            // before the listed overrides are applied.
            for(i0 = this.tileFlags.length-1; i0 >= 0; --i0) { this.tileFlags[i0] = b1; }

            this.tileFlags[0] = 0;
            this.tileFlags[1] = 0;
            this.tileFlags[2] = 0;
            i0 = stream.readShort();

            while(i0-- > 0){
                this.tileFlags[(stream.readByte()&255)] = stream.readByte();
            }

            i0 = stream.readShort();

            while(i0-- > 0){
                this.slideDirs[(stream.readByte()&255)] = stream.readByte();
            }
            stream.readShort();
        }catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }
    /**
     * Bounds are in map repeats, not tiles. Example: left 0, right 2 on a 30-tile-wide map allows
     * tiles 0 to 60 minus the buffer width.
     */
    public void setViewBounds(int left, int top, int right, int bottom)
    {
        int wInTiles = (right - left) * this.mapWidth;
        int hInTiles = (bottom - top) * this.mapHeight;
        this.totalWidth = wInTiles * Battle.tileSize;
        this.totalHeight = hInTiles * Battle.tileSize;

        // Uses the same tile count formula as createBuffer, capped to the area so a small map is
        // not drawn twice into one buffer.
        this.bufferTilesX = this.viewWidth / Battle.tileSize + 1 + (this.viewWidth%Battle.tileSize == 0 ? 0 : 1);
        this.bufferTilesY = this.viewHeight / Battle.tileSize + 1 + (this.viewHeight%Battle.tileSize == 0 ? 0 : 1);
        if (this.bufferTilesX > wInTiles)
            this.bufferTilesX = wInTiles;
        if (this.bufferTilesY > hInTiles)
            this.bufferTilesY = hInTiles;

        this.minTileX = left * this.mapWidth;
        this.minTileY = top * this.mapHeight;
        // The maximum is the first tile of the view, so the last buffered column still falls
        // inside the area.
        this.maxTileX = right * this.mapWidth - this.bufferTilesX;
        this.maxTileY = bottom * this.mapHeight - this.bufferTilesY;

        // Far away from any valid tile, so the next moveView redraws everything
        this.viewTileX = -1073741824;
    }

    /**
     * The upper limits add back the buffer size, because maxTileX and maxTileY mark where the view
     * starts, not where the area ends.
     */
    private boolean isInBounds(int x, int y)
    {
        return (x >= this.minTileX && x < this.maxTileX + this.bufferTilesX && y >= this.minTileY && y < this.maxTileY + this.bufferTilesY);
    }
    /**
     * Takes pixel coordinates. Outside the bounds it returns 1. Corner tiles give the OR of the
     * two bits for the quarter the point lies in; other tiles give the low six bits of tileFlags.
     */
    public int getTileFlags(int x, int y)
    {
        int flag = 0;
        int tileX = (x + offsetX) / Battle.tileSize;
        int tileY = y / Battle.tileSize;
        if (!isInBounds(tileX, tileY))
            return 1;

        int mapX = wrap(tileX, mapWidth);
        int mapY = wrap(tileY, mapHeight);

        int img1D = 0xFF & mapData[mapX + mapY * mapWidth];

        byte b;
        if ((b = slideDirs[img1D]) != 0)
        {
            // Two bits per tile quarter: top left, top right, bottom left, bottom right
            x = wrap(x - (mapX * Battle.tileSize), Battle.tileSize);
            y = wrap(y - (mapY * Battle.tileSize), Battle.tileSize);

            if (x < Battle.tileSize >> 1 && y < Battle.tileSize >> 1)
                flag |= b & 3;
            // The sign-extending shift is harmless, because each step masks with 3.
            b >>= 2;
            if (x >= Battle.tileSize >> 1 && y < Battle.tileSize >> 1)
                flag |= b & 3;
            b >>= 2;
            if (x < Battle.tileSize >> 1 && y >= Battle.tileSize >> 1)
                flag |= b & 3;
            b >>= 2;
            if (x >= Battle.tileSize >> 1 && y >= Battle.tileSize >> 1)
                flag |= b & 3;
        }
        else
            flag = tileFlags[img1D] & 63;

        return flag;
    }

    /**
     * In this form mapData holds the card types of the deck, and totalHeight is used as a bit set
     * of occupied unit slots (see addSprite).
     */
    public Battle(DataInputStream stream)
            throws IOException
    {
        totalWidth = 8;
        type = stream.readByte();
        initLists();
        if (type != 0)
            readUnits(stream, true);
        else
            readUnits(stream, false);

        mapData = new byte[deckCount];
        for (int i = 0; i < deckCount; i++)
            mapData[i] = deckCard(i).type;

        // For type 0, the deck is emptied after chapter 0, and in chapter 0 the type list is
        // cleared instead. In both cases the rest of the stream is still read.
        if (type == 0)
            if (DemoScreen.chapter > 0)
            {
                deck.removeAllElements();
                deckCount = 0;
            }
            else
            {
                mapData = null;
                mapData = new byte[0];
            }
        // A tagged list of sections: tag 0 holds tileFlags, tag 1 holds slideDirs, and each has a
        // short length. A section of any other tag has no body read.
        int i = stream.readShort();
        while (--i >= 0)
        {
            switch (stream.readByte())
            {
                case 0:
                    tileFlags = new byte[stream.readShort()];
                    if (tileFlags.length > 0)
                        stream.readFully(tileFlags);
                    break;
                case 1:
                    slideDirs = new byte[stream.readShort()];
                    if (slideDirs.length > 0)
                        stream.readFully(slideDirs);
            }
        }
    }
    private void initLists()
    {
        units = new Vector();
        deck = new Vector();
        discarded = new Vector();
        primaryCards = new Battle[9];
        secondaryCards = new Battle[4];
        reserveCards = new Battle[3];
    }
    private void readUnits(DataInputStream stream, boolean isInventory)
            throws IOException
    {
        int i = stream.readShort();
        for (int j = 0; j < i; j++)
            addUnit(stream.readByte(), false);
    }
    /**
     * deckCount is taken again from the Vector size, so it stays in step even if it had drifted.
     */
    public void addUnit(byte type, boolean addInventory)
    {
        Battle card = getUnit(type);
        deck.addElement(card);
        if (addInventory)
            card.activate();

        deckCount = (short)deck.size();
    }
    /**
     * Index must be valid; deckCount is decreased by hand instead of being read from deck.size().
     */
    private void removeUnit(int index)
    {
        deck.removeElementAt(index);
        deckCount -= 1;
    }
    public void addSprite(Unit sprite)
    {
        sprite.owner = this;
        units.addElement(sprite);
        unitCount = (short)(unitCount + 1);
        if (!sprite.isSummoned)
        {
            // Marks the unit's slot in the totalHeight bit mask. Summoned units take no slot, and
            // the bit is not cleared on removal.
            totalHeight |= 1 << sprite.slot;
        }
    }
    public void removeSprite(Unit sprite, boolean addBomb)
    {
        units.removeElement(sprite);
        unitCount -= 1;

        if (type == 0)
        {
            current.playerSelection = null;
            if ((DemoScreen.chapter == LoadScreen.chapterCount - 1) && (sprite.slot == 0))
            {
                current.setSelected(false);
            }
        }
        else
        {
            current.opponentSelection = null;
        }
        // lostCount counts only non-summoned units removed with addBomb set.
        if ((addBomb) && (!sprite.isSummoned))
        {
            lostCount = (short)(lostCount + 1);
        }
        current.updateSelection();
        current.scheduleUpdate(40, 40);
    }

    public void resetFrame() {
        Battle.attackerUnit = null;
        Battle.targetUnit = null;
        this.hasActed = false;
        this.checked = false;
        if(this.cooldown > 0) { --this.cooldown; }
        if(this.repeatTurn) { this.extraTurn = true; }

        for(int i = 0; i < this.unitCount; ++i) { this.pileAt(i).resetTurn(); }
    }

    /**
     * A row is grayed (style 1) when the card costs more than the unit's mana, is an attack after
     * this turn's action, or is not available.
     */
    public void drawUnitList(int startY, int selected, Battle[] fromCard, int fromCount, int cardCount, Unit bomb) {
        int x = this.getAdvance(0) + 1;
        int w = x * cardCount;
        int x2 = startY + w + 18;
        this.drawPanel(10, startY, 112, w, selected, x, false);
        if(cardCount > fromCard.length) { this.drawString(0, DemoScreen.strings[10], 10, startY + (fromCount * x), 20); }
        int i;
        int b;

        for(i = 0; i < fromCount; ++i) {
            b = 0;
            if(fromCard[i].getCost(bomb.element) > bomb.mana || (fromCard[i].isAttackCard() && this.hasActed) || !this.isAvailable(fromCard[i].type)) { b = 1; }
            this.drawString(b, LoadScreen.getText(0, fromCard[i].type * 2), 10, startY, 20);
            startY += x;
        }

        if(selected < fromCard.length) {
            fromCard[selected].drawInfo(10, x2, 112, 0, this.selectedUnit, 1, 16);
        }
    }
    public void drawUnitInfo(int iStartX, int unitCardIndex, Unit bomb) {
        Battle lCard;
        int dY = (lCard = this.primaryCards[unitCardIndex]).drawInfo(10, iStartX, 112, 0, this.selectedUnit, 1, 16) - iStartX;

        boolean b = lCard.getCost(bomb.element) > bomb.mana || (lCard.isAttackCard() && this.hasActed) || !this.isAvailable(lCard.type);
        if(b) {
            Battle.marker.setFrame(this.type == 0 ? 0 : 1, 0);
            Battle.marker.drawFrame(66, iStartX + dY / 2);
        }
    }
    public int layoutUnits(int eX, int nY, int eY, int wNR) {
        int spacing = Unit.spacingValue();

        // Lays out units from index wNR until the next one would end more than 5 pixels below eY,
        // and returns the y where drawing stopped.
        for(; wNR < this.unitCount && (nY = this.pileAt(wNR).paintDetails(eX, nY)) + spacing <= eY + 5; ++wNR) { }

        return nY;
    }
    private boolean hasPrimaryCard(byte typeDialog) {
        for(int i = 0; i < this.primaryCount; ++i) {
            if(this.primaryCards[i].type == typeDialog) {
                return true;
            }
        }

        return false;
    }
    private boolean hasSecondaryCard(byte typeDialog) {
        for(int i = 0; i < this.secondaryCount; ++i) {
            if(this.secondaryCards[i].type == typeDialog) {
                return true;
            }
        }

        return false;
    }
    /**
     * The target is 0 for the hand (primary or secondary by isTypeOne), 1 for discarded, 2 for
     * reserve and 3 for the deck. The hand arrays have fixed sizes of 9, 4 and 3 with no bounds
     * check.
     */
    private void addUnitTo(Battle unit, int to) {
        switch(to) {
            case 0: {
                if(unit.isTypeOne()) {
                    this.primaryCards[this.primaryCount++] = unit;
                } else {
                    this.secondaryCards[this.secondaryCount++] = unit;
                }
                break;
            }
            case 1: {
                this.discarded.addElement(unit);
                break;
            }
            case 2: {
                this.reserveCards[this.reserveCount++] = unit;
                break;
            }
            case 3: {
                this.addUnit(unit.type, false);
            }
        }

    }
    /**
     * The shared static lists are cleared too, so this also affects every other instance. units
     * and deck are null afterwards, and methods that use them must not run again.
     */
    public void disposeAll() {
        for(int i = 0; i < this.unitCount; ++i) { this.pileAt(i).dispose(); }

        for(int i = 0; i < this.primaryCount; ++i) {
            this.primaryCards[i].clearChildren();
        }
        for(int i = 0; i < this.secondaryCount; ++i) {
            this.secondaryCards[i].clearChildren();
        }

        this.units.removeAllElements();
        this.deck.removeAllElements();
        Battle.sharedCards.removeAllElements();
        Unit.activeList.removeAllElements();
        Unit.removedList.removeAllElements();
        this.units = null;
        this.deck = null;
    }

    public boolean findReadyUnit(boolean applyEffect) {
        byte j = 0;
        while(j < this.unitCount) {
            Unit bomb;
            if((bomb = this.pileAt(j)).myTurn()) {
                if(applyEffect) {
                    this.selectedUnit = bomb;
                }

                return true;
            }

            ++j;
        }

        return false;
    }
    public Unit findSelectableUnit(Battle fromUnit) {
        for(int i = 0; i < this.unitCount; ++i) {
            Unit sprite = this.pileAt(i);

            if(fromUnit.matchesSprite(sprite) && sprite.myTurn()) {
                return this.selectedUnit = sprite;
            }
        }

        return null;
    }
    public Unit findFirstSprite(Battle type) {
        for(int i = 0; i < this.unitCount; ++i) {
            Unit sprite = this.pileAt(i);

            if(type.matchesSprite(sprite)) {
                return sprite;
            }
        }

        return null;
    }
    public void notifyAction(Battle asset, Unit button) {
        if(asset.type == 14) {
            Battle.current.setSelected(false);
        } else {
            for(int i = 0; i < this.unitCount; ++i) { this.pileAt(i).onAction(asset, button); }
        }
    }
    public boolean isEmpty() {
        return this.units.size() == 0 ? true : false;
    }
    /**
     * Cards return to the front of the deck with their order kept; walking backwards makes the
     * swap-with-last removal take each card as it is. Two tryMove passes follow, the first with
     * true and the second with false.
     */
    public void rebuildList() {
        int i;
        for(i = this.primaryCount - 1; i >= 0; --i) {
            this.deck.insertElementAt(this.primaryCards[i], 0);
            this.primaryCards[i] = this.primaryCards[this.primaryCount - 1];
            --this.primaryCount;
        }

        for(i = this.secondaryCount - 1; i >= 0; --i) {
            this.deck.insertElementAt(this.secondaryCards[i], 0);
            this.secondaryCards[i] = this.secondaryCards[this.secondaryCount - 1];
            --this.secondaryCount;
        }

        this.deckCount = (short)this.deck.size();

        for(i = this.deckCount - 1; i >= 0; --i) { this.tryMove(this.deckCard(i), i, true); }

        for(i = this.deckCount - 1; i >= 0; --i) { this.tryMove(this.deckCard(i), i, false); }

        this.refreshAll();
    }
}
