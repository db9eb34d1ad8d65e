/*
 * Runs a turn-based isometric battle on a MIDP device through one class whose instances serve as
 * tile map (worldView), team, shared card definition, scripted sprite, Widget menu panel and
 * battle controller (current). resetGame calls loadResources to read the level, restore saves,
 * deal cards and run init, then chooseNextScreen picks the opening state. Each tick consumes the
 * key bits that setFlagBits gathers in animIndex and runs the current state's handler, which moves
 * on only through changeState; render draws the map, the depth-sorted objects and the overlays.
 * queueAdd and queueRemove only queue sprite requests until refresh loads or frees images. Much
 * state is static, so firstTeam, secondTeam, cursor and worldView must exist before any handler
 * runs.
 */
package b;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Implements PlayerListener only so that the static listener instance can be registered on each
 * sampled-sound Player; playerUpdate ignores every event.
 */
public class Battle implements PlayerListener {
    // ===== Class fields =====
    public static int tileSize = 20;
    public int totalWidth;
    /**
     * For a map, the height in pixels set by setViewBounds. For a team, a bit mask with bit 'type'
     * set for every non-passive unit added through addSprite; checkTurnEnd and checkHitTarget
     * compare actionCount against the first team's mask to see whether every unit type reached its
     * goal.
     */
    public int totalHeight;
    public byte[] mapData;  // Map tiles, or card types of a deck
    public int mapWidth;  // Width of the map in tiles
    public int mapHeight;  // Height of the map in tiles
    public byte[] tileFlags;  // Flags of each tile
    public byte[] slideDirs;  // Per-corner flags of each tile
    /**
     * Pixel shift added to every x before it is turned into a tile column, in moveView, drawView
     * and getTileFlags.
     */
    public int offsetX;
    /**
     * Tile limits for viewTileX/viewTileY, set by setViewBounds; the max values are the last
     * top-left tile at which the whole buffer still lies inside the bounds.
     */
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
    /**
     * Ring-buffer origin: the buffer column (and, in bufferOriginY, the row) holding the tile at
     * viewTileX/viewTileY. moveView shifts it by the scroll delta so that only the newly exposed
     * edge needs drawing.
     */
    public int bufferOriginX;
    public int bufferOriginY;
    /**
     * Size of the offscreen ring in tiles: the view size rounded up plus one spare, capped at the
     * map size by setViewBounds.
     */
    public int bufferTilesX;
    public int bufferTilesY;
    public byte type;
    /**
     * Number of Units in widgets; addSprite, removeSprite and loadCells keep it in step with
     * widgets.size(), and the team loops use it as their bound.
     */
    public short unitCount;
    /**
     * Counts non-passive units removed with addBomb set.
     */
    public short lostCount;
    /**
     * Equal to pending.size() after addUnit, removeUnit, rebuildList and load; loops over the deck
     * use it as the bound.
     */
    public short handCount;
    // The current/last selected unit.
    public Unit selectedUnit;
    /**
     * For a team, the Units on the field; for a menu panel, its Widget rows. pileAt casts every
     * element to Unit, so a team's vector must hold only Units.
     */
    public Vector widgets;
    /**
     * A team's deck: card definitions not placed in leftCards or rightCards. tryMove moves cards
     * from it into the hand, and collectCards moves them to the discard pile or the reserve.
     */
    public Vector pending;
    public boolean visible;
    public boolean enabled;
    public boolean scrollable;
    /**
     * Counts down by one in each resetFrame and stops at 0.
     */
    public short cooldown;
    public boolean passable;
    public boolean flipped;
    public boolean forced;
    public boolean repeatTurn;
    public boolean extraTurn;
    public boolean leftSide;
    public boolean checked;
    /**
     * Hand cards of rank 1 (isTypeOne), at most 9, each kind at most once; cardAt and the card
     * menu index into it.
     */
    public Battle[] leftCards;
    /**
     * Hand cards of rank 2, at most 4, each kind at most once; findMatches scans them.
     */
    public Battle[] rightCards;
    /**
     * Up to three cards of rank 3 or more set aside by collectCards; their ranks set the team's
     * rank flags each round.
     */
    public Battle[] reserveCards;
    /**
     * Cards of rank 0 moved out of the deck by collectCards; sumValues adds their attack, and
     * dealRound passes the total to every unit.
     */
    public Vector discardPile;
    public short leftCount;
    public short rightCount;
    public short reserveCount;
    public boolean hasActed;
    /**
     * Static, so it is shared by all teams; disposeAll empties it.
     */
    public static Vector sharedCards = new Vector();
    public static Battle[] cardPool;
    /**
     * Cleared at the start of each round by resetFrame, together with targetUnit.
     */
    public static Unit attackerUnit;
    public static Unit targetUnit;
    public static final Battle defaultCard = new Battle((byte) 0);
    public static boolean soundEnabled;
    public static Object[] cachedData;
    public static final String[] audioTypes;  // Content types supported by the music player
    public static Player musicPlayer;
    public static int currentTrack;
    public Widget topBox;
    public Widget bottomBox;
    public Widget leftBox;
    public Widget rightBox;
    public Widget centerBox;
    public static Battle[] localCards;
    /**
     * Role-dependent: a card's kind read from its definition record; in the controller, the
     * selected row (0 to 3) of the command menu; for map objects 1 or 2 as set by readObjectArray,
     * which existsAt and findAt test against their mask.
     */
    public byte kind;
    public byte stat;
    public byte anim;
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
    public int frameTimer;
    public byte[][] animations;
    /**
     * Role-dependent: for a sprite, the read position in script, where 6 is the first command and
     * 0 means stopped; for the controller, the mask of held or pressed keys that setFlagBits
     * builds through mapKey; for a team, the hand size limit (8, or 9 with a rank 5 reserve card)
     * that tryMove enforces.
     */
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
    /**
     * The visible-object list, at most 120 entries: paintRect fills it through contains,
     * setScanStart sorts it by posY, and updateAll(int, int) draws it in that order so lower
     * objects cover higher ones.
     */
    public static Battle[] objects;
    public static Graphics graphics;
    public LoadScreen loadScreen;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static int gameState;
    /**
     * The running controller, set by resetGame; team and unit code calls back into it.
     */
    public static Battle current;
    public static Random random;
    public static short[][] pathData;
    public static int selectedX;
    public static int selectedY;
    public static int selectedIndex;
    public static int targetX;
    public static int targetY;
    public static int cursorX;
    public static int cursorY;
    public static int cursorState;
    /**
     * The player's team; secondTeam is the opponent's. Both are built from the level stream in
     * loadResources and released in dispose.
     */
    public static Battle firstTeam;
    public static Battle secondTeam;
    public Unit focus;
    public Unit enemyFocus;
    public static Battle dialog;
    public static Battle menu;
    /**
     * Sprite drawn by drawUnitInfo next to an unusable card; paint steps it every frame.
     */
    public static Battle marker;
    public static Battle popup;
    /**
     * Same array as timings (the static block assigns it to both); saveState writes and
     * restoreState reads every element.
     */
    public static int[] counters;
    public int posX;
    public int posY;
    public static int moveSpeed;
    public int range;
    public static int moveMode;
    public Unit linkedUnit;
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
    /**
     * Code point range of the current font's capital letters; lowerFirst/lowerLast hold the small
     * letters, and each *Range field is last minus first, so A..Z gives 25.
     */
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
	/**
	 * Also role-dependent: for a sprite, the ticks left for the current script command; for the
	 * controller, the Graphics anchor that drawTextLines passes to drawString.
	 */
	public int				cycleIndex;			// Bit 0 set: the focus stops at the list ends instead of wrapping
	public int				layoutTop;
	public int				layoutBottom;
	public byte[]			allowedTypes;		// Optional list of allowed units
	public byte[]			blockedTypes;		// Optional list of blocked units
	public int				textWidth;			// Width used to wrap text lines (in pixels)
	/**
	 * For a sprite it instead forces the facing used by computeDirection, getLeftEdge and
	 * getRightEdge; -1 lets the motion decide.
	 */
	public int				arrowY;				// Height given to the constructor
	public int				spare;				// Height left for the content
	public int[]			lengths;
	public int				markedIndex;
	public int				focusIndex;			// Index of the focused widget
	public int				scrollTop;			// Index of the first visible widget
	/**
	 * For a sprite, clamp's upper limit on dy; for the controller, the largest y the view centre
	 * may reach.
	 */
	public int				visibleCount;		// Number of visible widgets
	public int				margin;
	public boolean			active;
	public boolean			autoPlay;
	public boolean			soundOn;
	public short			turnCount;
	/**
	 * collectCards clears all six of these flags and sets them again from the ranks in
	 * reserveCards; dealRound uses needsRedraw to decide on scaleHealth, and resetFrame copies
	 * hasAce into checkMode.
	 */
	public boolean			needsRedraw;		// Set if a rank 3 card is in neighbors
	public boolean			hasType4;			// Set if a rank 4 card is in neighbors
	public boolean			hasRank5;			// Set if a rank 5 card is in neighbors
	public boolean			hasAce;				// Set if a rank 6 card is in neighbors
	public boolean			checkMode;			// Set if a rank 6 card is in neighbors
	public boolean			canIncrease;		// Set if a rank 7 card is in neighbors
	public boolean			flagRead;
	/**
	 * Searched by canMoveAny for an entry in the same grid cell.
	 */
	public static Vector	removedUnits = new Vector();
	// Result of the last findMatches() call.
	public static Battle[]	matchBuffer;
	public static Unit		lastUnit;
	/**
	 * Empty instance registered as PlayerListener on every sampled Player.
	 */
	public static final Battle	listener = new Battle((byte)0);
	/**
	 * When set, playSound returns without playing anything.
	 */
	public static boolean	soundMuted;
	// Each entry is either byte[] (sampled sound, last byte is the index of its MIME type) or short[3] (tone).
	public static Object[]	sounds;
	// The Player that is playing
	public static Player	currentPlayer;
	/**
	 * ID of the sound owned by currentPlayer, -1 when none; stopSound always resets it.
	 */
	public static int		currentSoundId;
	/**
	 * Receives handleAction, setActivePanel and requestRepaint calls from the menu key handling.
	 */
	public static DemoScreen mainCanvas;
	public Widget			hitBox;					// Widget to receive the action on "fire" key
	public Widget			closeButton;			// Widget to receive the action on the right soft key
	public Widget			labelBox;				// Header widget. Can be null.
	public Widget			bottomPanel;			// Footer widget. Can be null.
	public Widget			centerPanel;			// The widget that has the focus.
	public byte				cardRank;
	public byte				cardSuit;
	public byte				traits;
	public byte				baseAttack;
	public byte				baseDefense;
	public byte				cardValue;
	public byte				cardGroup;
	public Battle			peer;
	public Battle			partnerCard;
	public static byte[]	fontData;
	/**
	 * For a sprite, the script being played, -1 once it ended; isFinished treats 4 and above as
	 * busy. For the controller, init stores the height of the full-screen message boxes here.
	 */
	public int				currentScriptId;
	public static int[]		indexCache;
	public static int		resetCount;
	public static Battle	selectedCard;
	public static Battle	focusCard, hoverCard;
	public int				minSlot;
	public static long		timestamp;
	public static int		dealCount;
	public static byte[]	emptyCells;
	public static byte[]	buffer2;
   public int loopCount;
   public int variant;
   public int facing;
   public int dx;
   public int[] params;
   public int dy;
   public int boundLeft;
   public int boundTop;
   public int boundRight;
   public int duration;
   public int stateTimer;
   public int speedFactor;
   public short baseX;
   public short baseY;
   public short cellX;
   public Unit currentUnit;
   public short cellY;
   public boolean reversed;
   public boolean won;
   public boolean hasMoved;
   public Battle[] subUnits;
   public short code;
   public boolean pendingStart;
   public static Unit unitTemplate;
   public Widget titleBox;
   public Battle linked;
   /**
    * Images by index, loaded lazily in refresh; frameCounts holds (in its low 7 bits) how many
    * consecutive images were loaded from an index, loadable marks indexes named by cellData, and
    * refCounts counts the loaded template parts that use each image.
    */
   public static Image[] frameImages;
   public static byte[] frameCounts;
   public static boolean[] loadable;
   public static int[] refCounts;
   /**
    * Animation scripts of a sprite template; copies share the same arrays.
    */
   public short[][] scripts;
   public short[] script;
   public int spriteIndex;
   /**
    * Frame variants: byte 0 holds the flip mode, bytes 1 to 4 extents, then four bytes per part.
    */
   public byte[][] frames;
   /**
    * For a sprite, the index of the alternative image to draw when that image has enough frames;
    * for the controller, the first unit row shown on the status screens, moved in steps of
    * instanceCount.
    */
   public int contentHeight;
   /**
    * For a sprite copy, how many copies its template had made when it was copied; for the
    * controller, how many unit rows fit on one status page.
    */
   public int instanceCount;
   /**
    * One bit per frame part; a part is drawn only when its bit is set, and -1 draws every part.
    */
   public long frameMask;
   /**
    * Pending sprite requests: index for an add, -index - 1 for a removal; refresh applies and
    * clears them.
    */
   public static Vector spritePool = new Vector();
   /**
    * Five bytes per cell: source x, source y, width, height and image index; loadTable fills it,
    * drawFrame and adjustRefs read it.
    */
   public static byte[] cellData;
   /**
    * Loaded sprite templates by sprite index, with spriteCounts holding how many holders requested
    * each; refresh loads a template on its first request and clears the slot when the count falls
    * to zero.
    */
   public static Battle[] units;
   public static int[] spriteCounts;
   /**
    * The whole frame-image archive, read once by loadSheet and sliced by openFrame.
    */
   public static byte[] buffer;
   /**
    * Entries in use in objects; scanStart is the first entry that addUnique, existsAt and findAt
    * search.
    */
   public static int activeCount;
   public static int scanStart;
   /**
    * Half the screen width (and padding half the height), set by resetGame, so the view centre
    * keeps that far from the map edges.
    */
   public static int windowLeft;
   public static int padding;
   public static Battle template;
   public String[] textLines;
   /**
    * Script slots read by readPrefetch; each is a short array run by playSoundQueue, whose header
    * layout is described there.
    */
   public static short[][] prefetchData;
   /**
    * Screen anchor of grid cell (0, 0); loadResources sets originY to minus the map's pixel
    * height.
    */
   public static int originX;
   public static int originY;
   /**
    * Copied from nextMode by the controller constructor; 2 loads a level in resetGame and enables
    * the battle sounds and prompts.
    */
   public static int gameMode;
   public Unit unit;
   public static Battle cursor;
   public static Battle menuSprite;
   /**
    * The tile map of the current level, sized to the screen.
    */
   public static Battle worldView;
   public int savedMin;
   public static boolean running;
   public Node currentNode;
   public static boolean dirtyAll;
   public static int stepSize;
   public static byte[] glyphBase;
   public static byte[] glyphMinWidth;
   public static byte[] glyphLeft;
   public static byte[] glyphTable;
  public int counter;
  public int extraValue;
  public int[] values;
  public static int globalValue;
  public int timer;
  public int offset;
  public boolean needsConfirm;
  public boolean started;
  public boolean exitRequested;
  public boolean altMode;
  public boolean dirty;
  public boolean flagged;
  public Battle[] sprites;
  public Battle[] overlays;
  public Battle[] neighbors;
  public Vector items;
  public short round;
  public boolean aborted;
  public static Vector affected = new Vector();
  public static Battle[] choices;
  public static Unit pickerUnit;
  public Widget mainWidget;
  public Widget auxWidget;
  public Widget extraWidget;
  public byte menuIndex;
  public byte playMode;
  public byte baseFrame;
  public byte rank;
  public Battle partner;
  public Battle link;
  public int id;
  public byte[][] grid;
  public int order;
  public static byte[] cache;
  public static int frameCount;
  public static int bonus;
  public static int savedValue;
  public static int pendingScript;
  public static int goalY;
  public static int sfxId;
  public static int elapsed;
  public static int unitTotal;
  public static int nextScreen;
  public static Unit pendingState;
  public int turn;
  public int maxTurns;
  /**
   * The controller's state number; changeState sets it and tick dispatches on it. Static, so every
   * instance shares it.
   */
  public static int state;
  /**
   * State entered after a pan (23), a wait (24) or a dismissed message (1).
   */
  public int nextState;
  /**
   * Bit mask of unit types that reached a goal cell; checkTurnEnd declares a win in play modes 1
   * to 3 when it equals the first team's type mask.
   */
  public static int actionCount;
  public Unit pickedTarget;
  public static boolean pauseRequested;
  public static long nextMoveTime;
  /**
   * Current step of the opponent AI run by updateMachine; setAiState keeps the previous one in
   * prevState.
   */
  public int phase;
  public boolean resolved;
  public static int[] timestamps;
  /**
   * True while a scripted tutorial runs; many handlers then allow only the action that the current
   * levelNumber step expects.
   */
  public static boolean isRunning;
  /**
   * Tutorial step; advanceScript increments it and script command 3 can set it.
   */
  public static int levelNumber;
  public static int keyRepeat;
  public static char[] chars;
  public static byte[] widths;
    public int frame;
    public int lastSound;
    public int viewX;
    public int viewY;
    public byte direction;
    public boolean selected;
    public boolean toneActive;
    public boolean holdFrame;
    public boolean moving;
    public byte layer;
    public static int[] offsets;
    /**
     * Goal and trigger areas, two ints per cell, decoded in checkHitTarget; a first int of -1
     * marks an empty entry.
     */
    public static int[] hitCells;
    public int score;
    public int prevState;
    public Node lastNode;
    public boolean quitting;
    public static int[] starPositions;
    public static int hudOffset;
    public static byte[] eventData;
    public static boolean[] unlocked;
    public static byte[] levelData;
    public int index;
    public short typeId;
    public boolean finished;
    public boolean inProgress;
    public Battle[] children;
    public static Unit primaryEntity;
    public static Unit secondaryEntity;
    public static final Battle EMPTY = new Battle((byte) 0);
    public Widget firstModel;
    public Widget secondModel;
    public static int[] table;
    public static byte[] codes;
    public static int total;
    /* font data */
    public static int fontCount;
    /** Number of consecutive fonts that share one image. */
    public static byte[] fontShare;
    /** Accented characters and the base letters and marks they are drawn with. */
    public static char[] accentFrom;
    public static char[] accentTo;
    public static byte[] accentMark;
    public static char[][] fontExtraChars;
    public static byte[] fontOffset;
    public static byte[] fontHeight;
    public static byte[] fontMarkOffsetX;
    public static byte[] fontLowerMarkY;
    public static byte[] fontUpperMarkY;
    /** Glyph table per font, five bytes per glyph: x, y, width, height, y offset. */
    public static byte[][] fontGlyphs;
    public static boolean[] fontUpperOnly;
    public static boolean[] fontOption;
    public static byte[] fontSpaceWidth;
    public static String fontPath;
    public int tag;
    public int leftKeyIcon;
    public int rightKeyIcon;
    public short flag;
    public boolean extraFlag;
    public boolean locked;
    public boolean hidden;
    public Battle[] links;
    public short entryCount;
    public static Vector eventQueue = new Vector<>();
    /**
     * All card definitions, sorted by kind with sortUnits; getUnit indexes it directly.
     */
    public static Battle[] cellRow;
    public byte spriteId;
    public byte scoreValue;
    public Battle primary;
    public Battle secondary;
    public Battle extraChild;
    public int userData;
    public static int loadedCount;
    public static int removedCount;
    public static Battle pageCursor;
    public static Battle pageList;
    public static Battle activeEntity;
    public static Battle lastEntity;
    public static int cooldownA;
    public static int cooldownB;
    public static int globalX;
    public static int globalY;
    public static int globalFlags;
    public static byte[] rowData;
    public static byte[] columnData;
    public int value;
    public int fontMode;
    public int align;
    public byte[] rawData;
    public int iconId;
    public int[] tableData;
    public boolean ready;
    public boolean paused;
    public static boolean restore;
    public boolean moreItems;
    public static Unit focusUnit;
    public Widget closeBox;
    public Battle overlayPanel;
    public short[][] spriteTable;
    public static int pressTicks;
    public static int goalX;
    public static Battle backdrop;
    public static Battle appendPanel;
    public int maxScore;
    public int previousMode;
    public static int moveTicks;
    public Unit selectedAttacker;
    public String[] textItems;
    public int delayTicks;
    public int levelType;
    public static int resourceId;
    public static int appState;
    public static int hudTop;
    public static char[] charBuffer;
    public static byte[] sheetBytes;
    public static byte[][] tileData;
    public static byte[] levelBytes;


    static
    {
        byte[] markers = {33, 66, 100};
        audioTypes = new String[]{
                "midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"
        };
        // -1 marks that no track is chosen yet.
        currentTrack = -1;
        messages = new Vector();
        objects = new Battle[120];
        // -1 in selectedX, selectedY and selectedIndex means nothing is selected; restoreState
        // resets selectedIndex to -1.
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
        counters = timings;
        // Default letter ranges are A-Z and a-z; selectFontLanguage replaces them per language.
        upperFirst = 65;
        upperLast = 90;
        lowerFirst = 97;
        lowerLast = 122;
        upperRange = upperLast - upperFirst;
        lowerRange = lowerLast - lowerFirst;
        letterRange = upperRange + lowerRange;
        // Shared scratch buffer for drawString; copyToBuffer enlarges it when a string is longer.
        textBuffer = new char[64];
    }

    /**
     * Creates the static offscreen map buffer once, sized in whole tiles with one spare row and
     * column so a partly scrolled view is always covered. Example with tileSize 20: width 176
     * gives 176 / 20 = 8, plus 1, plus 1 for the remainder 16, so 10 tiles or 200 pixels. Later
     * calls keep the first image even when the size differs.
     */
    public static void createBuffer(int width, int height)
    {
        int tileLen = tileSize;

        int w = width/tileLen;
        int h = height/tileLen;

        w = (w+1) + (width%tileLen != 0 ? 1 : 0);
        h = (h+1) + (height%tileLen != 0? 1 : 0);

        width = w*tileLen;
        height = h*tileLen;

        if (bufferImage == null)
        {
            bufferImage = Image.createImage(width, height);
            bufferGraphics = bufferImage.getGraphics();
        }
    }

    /**
     * Reduces num into 0..numMax - 1, negatives included: wrap(-3, 10) adds 10 once and gives 7,
     * wrap(23, 10) gives 3. numMax must be positive, or a negative num never leaves the loop. Both
     * the repeating map and the ring buffer rely on it.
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
    /**
     * Scrolls the ring buffer so that pixel (x, y) falls in its top-left tile and redraws only
     * what became visible. The tile is clamped to minTile..maxTile; the result is false when the
     * tile did not change and true otherwise.
     */
    public boolean moveView(int x, int y)
    {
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

        int dx = viewTileX - prevTileX;
        int dy = viewTileY - prevTileY;
        if (dx == 0 && dy == 0)
            return false;

        // One past the last visible tile in each axis; the edge loops draw up to these.
        int endX = viewTileX + bufferTilesX;
        int endY = viewTileY + bufferTilesY;
        // A step of at most one tile per axis exposes only one row and/or column. Example:
        // viewTileX 5 to 6 with bufferTilesX 10 and bufferOriginX 9 gives origin wrap(10, 10) = 0,
        // and the new column 15 lands in buffer column 9, the slot the old column 5 used.
        if (Math.abs(dx) < 2 && Math.abs(dy) < 2)
        {
            // Moved slightly, so just draw edges
            bufferOriginX = wrap(bufferOriginX + dx, bufferTilesX);
            bufferOriginY = wrap(bufferOriginY + dy, bufferTilesY);
            // The origin is moved before drawing because drawTile places each tile relative to
            // bufferOriginX/Y.
            if (dy > 0) // down
            {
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
     * Copies the buffer to the screen for a view whose top-left is at map pixel (originX,
     * originY), normally the point last passed to moveView. After the first two steps
     * originX/originY are the pixel offsets inside the top-left tile.
     */
    public void drawView(int originX, int originY)
    {
        originX = originX + offsetX - (viewTileX * tileSize);
        originY = originY - (viewTileY * tileSize);

        // The buffer wraps around, so it is drawn in up to four pieces
        int w1 = Math.min(viewWidth, (bufferTilesX - bufferOriginX) * tileSize - originX);
        // w1/h1 span from the ring origin to the buffer's right and bottom ends, w2/h2 the rest
        // that wraps to column and row 0. Example: bufferTilesX 10, bufferOriginX 7, tileSize 20,
        // offset 5 and a 176 view give w1 = min(176, 60 - 5) = 55 and w2 = 121.
        int h1 = Math.min(viewHeight, (bufferTilesY - bufferOriginY) * tileSize - originY);
        int w2 = viewWidth - w1;
        int h2 = viewHeight - h1;
        if (w1 > 0 && h1 > 0) {
            GMIDlet.graphics.setClip(0, 0, w1, h1);
            GMIDlet.graphics.drawImage(
                    bufferImage,
                    -(originX + (bufferOriginX * tileSize)),
                    -(originY + (bufferOriginY * tileSize)),
                    Graphics.TOP|Graphics.LEFT);
        }
        // The right piece starts at buffer column 0, so the image's left edge is placed at w1.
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
     * Draws map tile (imgX, imgY) into its ring-buffer slot; the map repeats through wrap, so any
     * coordinate is valid. Tile id 0 is empty and skipped, ids 1 and 2 are sheet cells 0 and 1,
     * and a higher id takes its cell from tileOffsets[id - 3] + 2.
     */
    private void drawTile (int imgX, int imgY)
    {
        int img1D = mapData[wrap(imgX, mapWidth) + wrap(imgY, mapHeight) * mapWidth] & 0xFF;

        // The two top bits of the tile's flags select its mirror or rotation; the low six bits are
        // the collision data that getTileFlags reads.
        int transIndex = tileFlags[img1D] & 192;
        int tileOriginX = wrap(imgX - viewTileX + bufferOriginX, bufferTilesX) * Battle.tileSize;
        int tileOriginY = wrap(imgY - viewTileY + bufferOriginY, bufferTilesY) * Battle.tileSize;

        int tileId = img1D - 1;

        if (img1D == 0)
            return;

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

        // The clip limits drawing to this tile's slot in the buffer.
        bufferGraphics.setClip(tileOriginX, tileOriginY, Battle.tileSize, Battle.tileSize);

        // The sheet is read row by row: cell 13 with 8 columns comes from column 5, row 1, each
        // times tileSize.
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
     * Reads a tile map: a skipped byte, the tile size, another skipped byte, width and height as
     * shorts, one byte per tile row by row, then the tile-offset table, the default flag byte, the
     * flag and corner overrides and a trailing short. Any failure is rethrown unchecked through
     * sneakyThrow.
     */
    public void loadMap(DataInputStream stream) {
        try {
            int i0;
            stream.readByte();
            Battle.tileSize = stream.readByte();
            stream.readByte();
            this.mapWidth = stream.readShort();
            this.mapHeight = stream.readShort();
            this.mapData = new byte[(this.mapWidth*this.mapHeight)];
            stream.readFully(this.mapData);
            // Number of (offset, tile id) records, then a byte which plus one gives the size of
            // tileOffsets, indexed by id - 3.
            i0 = stream.readByte()&255;
            int tileCount = (stream.readByte()&255)+1;
            this.tileOffsets = new int[tileCount];

            while(i0 > 0){
                // Each record's sheet offset is stored reduced by 3 under index id - 3, so ids in
                // the records must be 3 or more.
                int offset = stream.readShort() - 3;
                --i0;
                this.tileOffsets[(stream.readByte()&255) - 3] = offset;
            }

            byte b1 = stream.readByte();
            this.tileFlags = new byte[tileCount+3];
            this.slideDirs = new byte[tileCount+3];

            // Every tile starts with the default flags; ids 0 to 2 are then cleared, and explicit
            // (id, flags) pairs override single tiles.
            for(i0 = this.tileFlags.length-1; i0 >= 0; --i0) { this.tileFlags[i0] = b1; }

            this.tileFlags[0] = 0;
            this.tileFlags[1] = 0;
            this.tileFlags[2] = 0;
            i0 = stream.readShort();

            while(i0-- > 0){
                this.tileFlags[(stream.readByte()&255)] = stream.readByte();
            }

            // (id, corner flags) pairs; a non-zero slideDirs entry makes getTileFlags use
            // per-quarter flags for that tile.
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
     * Sets the view's tile limits and pixel size for a window of left..right and top..bottom map
     * repetitions; loadResources passes 0, 0, 1, 1, one copy of the map. Example: a 40x30 map,
     * tileSize 20 and a 176x208 view give bufferTilesX 10, bufferTilesY 12, maxTileX 30 and
     * maxTileY 18.
     */
    public void setViewBounds(int left, int top, int right, int bottom)
    {
        int wInTiles = (right - left) * this.mapWidth;
        int hInTiles = (bottom - top) * this.mapHeight;
        this.totalWidth = wInTiles * Battle.tileSize;
        this.totalHeight = hInTiles * Battle.tileSize;

        this.bufferTilesX = this.viewWidth / Battle.tileSize + 1 + (this.viewWidth%Battle.tileSize == 0 ? 0 : 1);
        this.bufferTilesY = this.viewHeight / Battle.tileSize + 1 + (this.viewHeight%Battle.tileSize == 0 ? 0 : 1);
        if (this.bufferTilesX > wInTiles)
            this.bufferTilesX = wInTiles;
        if (this.bufferTilesY > hInTiles)
            this.bufferTilesY = hInTiles;

        this.minTileX = left * this.mapWidth;
        this.minTileY = top * this.mapHeight;
        this.maxTileX = right * this.mapWidth - this.bufferTilesX;
        this.maxTileY = bottom * this.mapHeight - this.bufferTilesY;

        // Far away from any valid tile, so the next moveView redraws everything
        this.viewTileX = -1073741824;
    }

    /**
     * True when tile (x, y) lies in the area the view may cover, from the min tile up to the max
     * tile plus the buffer size.
     */
    private boolean isInBounds(int x, int y)
    {
        return (x >= this.minTileX && x < this.maxTileX + this.bufferTilesX && y >= this.minTileY && y < this.maxTileY + this.bufferTilesY);
    }
    /**
     * Returns collision flags at map pixel (x, y): 1 outside the view bounds, otherwise the low
     * six bits of the tile's flags, or, for a tile with corner data, the two-bit field of the
     * quarter holding the point.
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

            // Example with tileSize 20: a point 15 pixels right and 4 down inside its tile is in
            // the top-right quarter, so bits 2-3 of the corner byte are used.
            if (x < Battle.tileSize >> 1 && y < Battle.tileSize >> 1)
                flag |= b & 3;
            // Each shift brings the next quarter's field to the bottom; every test masks with 3,
            // so the sign of the shifted byte does not matter.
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
     * Builds a team from the level stream: a type byte, the deck as a short count and one card
     * kind per byte, and a tagged section list. mapData then keeps the kinds read for the deck;
     * setTextFromBytes lists them and, for the first team, processCommands gives them back as
     * rewards.
     */
    public Battle(DataInputStream stream)
            throws IOException
    {
        totalWidth = 8;
        type = stream.readByte();
        initLists();
        // readUnits adds every card with addInventory false, so no card is activated here
        // whichever flag is passed.
        if (type != 0)
            readUnits(stream, true);
        else
            readUnits(stream, false);

        mapData = new byte[handCount];
        for (int i = 0; i < handCount; i++)
            mapData[i] = deckCard(i).kind;

        // For type 0: after the first scene the deck is emptied while its kinds stay in mapData;
        // in the first scene mapData is emptied and the deck kept.
        if (type == 0)
            if (DemoScreen.sceneIndex > 0)
            {
                pending.removeAllElements();
                handCount = 0;
            }
            else
            {
                mapData = null;
                mapData = new byte[0];
            }
        // A tagged list of sections: tag 0 holds allowedTypes, tag 1 blockedTypes, and each has a
        // short length. A section of any other tag has no body read.
        int i = stream.readShort();
        while (--i >= 0)
        {
            switch (stream.readByte())
            {
                case 0:
                    allowedTypes = new byte[stream.readShort()];
                    if (allowedTypes.length > 0)
                        stream.readFully(allowedTypes);
                    break;
                case 1:
                    blockedTypes = new byte[stream.readShort()];
                    if (blockedTypes.length > 0)
                        stream.readFully(blockedTypes);
            }
        }
    }
    /**
     * The array sizes are the capacities tryMove and collectCards check: 9 rank-1 cards, 4 rank-2
     * cards and 3 reserve cards.
     */
    private void initLists()
    {
        widgets = new Vector();
        pending = new Vector();
        discardPile = new Vector();
        leftCards = new Battle[9];
        rightCards = new Battle[4];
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
     * getUnit returns the shared definition from cellRow, not a copy, so the same object can sit
     * in several decks and activate sets active on it for every holder. handCount is
     * resynchronised from the vector.
     */
    public void addUnit(byte type, boolean addInventory)
    {
        Battle card = getUnit(type);
        pending.addElement(card);
        if (addInventory)
            card.activate();

        handCount = (short)pending.size();
    }
    /**
     * Removes the deck entry at index and keeps handCount in step with pending.
     */
    private void removeUnit(int index)
    {
        pending.removeElementAt(index);
        handCount -= 1;
    }
    /**
     * Adds a unit to the field and records its type: a non-passive unit of type 2 sets bit 4 of
     * totalHeight.
     */
    public void addSprite(Unit sprite)
    {
        sprite.owner = this;
        widgets.addElement(sprite);
        unitCount = (short)(unitCount + 1);
        if (!sprite.passive)
        {
            totalHeight |= 1 << sprite.type;
        }
    }
    /**
     * Takes a unit off the field and clears the controller's focus on the matching side; on the
     * last scene, losing the type-0 unit of a type-0 team ends the battle as a loss. Afterwards
     * the cursor selection and the visible-object list are rebuilt so the unit is no longer drawn.
     */
    public void removeSprite(Unit sprite, boolean addBomb)
    {
        widgets.removeElement(sprite);
        unitCount -= 1;

        if (type == 0)
        {
            current.focus = null;
            if ((DemoScreen.sceneIndex == LoadScreen.sceneCount - 1) && (sprite.type == 0))
            {
                current.setSelected(false);
            }
        }
        else
        {
            current.enemyFocus = null;
        }
        if ((addBomb) && (!sprite.passive))
        {
            lostCount = (short)(lostCount + 1);
        }
        current.updateSelection2();
        current.centerOn(40, 40);
    }

    /**
     * Prepares a team for a new round: clears the static attacker and target, the per-round flags
     * and one cooldown step, and resets every unit's turn state; with hasAce set, checkMode is
     * forced on.
     */
    public void resetFrame() {
        Battle.attackerUnit = null;
        Battle.targetUnit = null;
        this.hasActed = false;
        this.checked = false;
        if(this.cooldown > 0) { --this.cooldown; }
        if(this.hasAce) { this.checkMode = true; }

        for(int i = 0; i < this.unitCount; ++i) { this.pileAt(i).resetTurnState(); }
    }

    /**
     * Draws a card list from y = startY with rows one font height plus one apart, and the selected
     * card's info box below it. A card uses font 1 when its adjusted attack exceeds the unit's
     * power, it is inactive after the team acted, or the tutorial blocks its kind. When cardCount
     * exceeds the array, one extra row with texts[10] follows, matching the final cancel row of
     * handleTargetMenu.
     */
    public void drawUnitList(int startY, int selected, Battle[] fromCard, int fromCount, int cardCount, Unit bomb) {
        int x = this.getFontHeight(0) + 1;
        int w = x * cardCount;
        // The info box position is fixed before startY advances per row: below the whole list plus
        // 18 pixels.
        int x2 = startY + w + 18;
        this.drawPanel(10, startY, 112, w, selected, x, false);
        if(cardCount > fromCard.length) { this.drawString(0, DemoScreen.texts[10], 10, startY + (fromCount * x), Graphics.TOP | Graphics.LEFT); }
        int i;
        int b;

        for(i = 0; i < fromCount; ++i) {
            b = 0;
            if(fromCard[i].getAdjustedAttack(bomb.longRange) > bomb.power || (fromCard[i].isInactive() && this.hasActed) || !this.isAllowed(fromCard[i].kind)) { b = 1; }
            this.drawString(b, LoadScreen.getText(0, fromCard[i].kind * 2), 10, startY, Graphics.TOP | Graphics.LEFT);
            startY += x;
        }

        if(selected < fromCard.length) {
            fromCard[selected].drawInfo(10, x2, 112, 0, this.selectedUnit, 1, 16);
        }
    }
    /**
     * Draws the info box of hand card unitCardIndex at y and, when the card cannot be used now
     * (the same test as drawUnitList), the marker sprite at half the box's height with a variant
     * chosen by the team type.
     */
    public void drawUnitInfo(int iStartX, int unitCardIndex, Unit bomb) {
        Battle lCard;
        int dY = (lCard = this.leftCards[unitCardIndex]).drawInfo(10, iStartX, 112, 0, this.selectedUnit, 1, 16) - iStartX;

        boolean b = lCard.getAdjustedAttack(bomb.longRange) > bomb.power || (lCard.isInactive() && this.hasActed) || !this.isAllowed(lCard.kind);
        if(b) {
            Battle.marker.setFrameVariant(this.type == 0 ? 0 : 1, 0);
            Battle.marker.drawFrame(66, iStartX + dY / 2);
        }
    }
    /**
     * Paints unit details from index wNR on, starting at y = nY, and stops after the first unit
     * whose bottom plus one more row (Unit.getInfoWidth) would pass eY + 5. Returns the y below
     * the last painted unit.
     */
    public int layoutUnits(int eX, int nY, int eY, int wNR) {
        int spacing = Unit.getInfoWidth();

        for(; wNR < this.unitCount && (nY = this.pileAt(wNR).paintDetails(eX, nY)) + spacing <= eY + 5; ++wNR) { }

        return nY;
    }
    /**
     * Only one card of each kind may be in leftCards; tryMove checks this before placing a card.
     */
    private boolean hasPrimaryCard(byte typeDialog) {
        for(int i = 0; i < this.leftCount; ++i) {
            if(this.leftCards[i].kind == typeDialog) {
                return true;
            }
        }

        return false;
    }
    /**
     * The same uniqueness check for rightCards.
     */
    private boolean hasSecondaryCard(byte typeDialog) {
        for(int i = 0; i < this.rightCount; ++i) {
            if(this.rightCards[i].kind == typeDialog) {
                return true;
            }
        }

        return false;
    }
    /**
     * Moves a card to a destination: 0 the hand list matching its rank, 1 the discard pile, 2 the
     * reserve, 3 the end of the deck by kind. Capacity is not checked here; collectCards only uses
     * 2 after checking reserveCount.
     */
    private void addUnitTo(Battle unit, int to) {
        switch(to) {
            case 0: {
                if(unit.isTypeOne()) {
                    this.leftCards[this.leftCount++] = unit;
                } else {
                    this.rightCards[this.rightCount++] = unit;
                }
                break;
            }
            case 1: {
                this.discardPile.addElement(unit);
                break;
            }
            case 2: {
                this.reserveCards[this.reserveCount++] = unit;
                break;
            }
            case 3: {
                this.addUnit(unit.kind, false);
            }
        }

    }
    /**
     * Releases a team when a battle ends: unit turns finish, hand cards drop their sprite
     * references through queueRemove, the static highlight, path and shared-card vectors are
     * emptied, and widgets/pending become null, so no team method that uses them may run
     * afterwards. The unit loop must run before widgets is cleared.
     */
    public void disposeAll() {
        for(int i = 0; i < this.unitCount; ++i) { this.pileAt(i).finishTurn(); }

        for(int i = 0; i < this.leftCount; ++i) {
            this.leftCards[i].clearChildren();
        }
        for(int i = 0; i < this.rightCount; ++i) {
            this.rightCards[i].clearChildren();
        }

        this.widgets.removeAllElements();
        this.pending.removeAllElements();
        Battle.sharedCards.removeAllElements();
        Unit.highlights.removeAllElements();
        Unit.path.removeAllElements();
        this.widgets = null;
        this.pending = null;
    }

    /**
     * Finds the first unit whose needsRedraw() is true, the test changeState and updateMachine use
     * for a unit that may act again; with applyEffect it also becomes selectedUnit. False when
     * there is none.
     */
    public boolean findReadyUnit(boolean applyEffect) {
        byte j = 0;
        while(j < this.unitCount) {
            Unit bomb;
            if((bomb = this.pileAt(j)).needsRedraw()) {
                if(applyEffect) {
                    this.selectedUnit = bomb;
                }

                return true;
            }

            ++j;
        }

        return false;
    }
    /**
     * Selects and returns the unit standing in fromUnit's grid cell (the cursor's) if its
     * needsRedraw() is true; null otherwise.
     */
    public Unit findSelectableUnit(Battle fromUnit) {
        for(int i = 0; i < this.unitCount; ++i) {
            Unit sprite = this.pileAt(i);

            if(fromUnit.sameCell(sprite) && sprite.needsRedraw()) {
                return this.selectedUnit = sprite;
            }
        }

        return null;
    }
    /**
     * Returns the first unit in the same grid cell as the given object, or null.
     */
    public Unit findFirstSprite(Battle type) {
        for(int i = 0; i < this.unitCount; ++i) {
            Unit sprite = this.pileAt(i);

            if(type.sameCell(sprite)) {
                return sprite;
            }
        }

        return null;
    }
    /**
     * A card of kind 14 ends the battle as a loss; any other card strikes every unit of this team.
     */
    public void notifyAction(Battle asset, Unit button) {
        if(asset.kind == 14) {
            Battle.current.setSelected(false);
        } else {
            for(int i = 0; i < this.unitCount; ++i) { this.pileAt(i).strikeWith(asset, button); }
        }
    }
    public boolean isEmpty() {
        return this.widgets.size() == 0 ? true : false;
    }
    /**
     * Returns all hand cards to the deck and places them again under the current limits. Cards go
     * back in front of the deck in their order, right-hand cards first; then a first pass places
     * only kinds listed in allowedTypes and a second any kind not blocked. Both passes run from
     * the end so removing index i leaves the indices still to visit unchanged.
     */
    public void rebuildList() {
        int i;
        for(i = this.leftCount - 1; i >= 0; --i) {
            this.pending.insertElementAt(this.leftCards[i], 0);
            this.leftCards[i] = this.leftCards[this.leftCount - 1];
            --this.leftCount;
        }

        for(i = this.rightCount - 1; i >= 0; --i) {
            this.pending.insertElementAt(this.rightCards[i], 0);
            this.rightCards[i] = this.rightCards[this.rightCount - 1];
            --this.rightCount;
        }

        this.handCount = (short)this.pending.size();

        // Example: deck [A, B], both rank 1 with room in the hand, allowedTypes naming only B: the
        // first pass places B, the second places A.
        for(i = this.handCount - 1; i >= 0; --i) { this.tryMove(this.deckCard(i), i, true); }

        for(i = this.handCount - 1; i >= 0; --i) { this.tryMove(this.deckCard(i), i, false); }

        // Loads sprites for every card now in the hand.
        this.refreshAll();
    }


	
	


	
	

	
	
	
	
	





	
	

	
	
	
	


	
		
	
	
	
	
	
	

	




	
	
	
	
	
	
	
	
	

	
	
	
	
	

	
	
	
	
	
	
	
	
			
	
	
	
	
	

	


	
	


	
	
	
	
	private void tryMove(Battle unit, int slot, boolean force)
	// Try to add card 'unit' to leftCards or rightCards; on success it is removed from pending slot 'slot'.
	{
		byte unitKind = unit.kind;
		
		// The hand may grow to animIndex cards in total: with 8 a card is still placed while left
		// plus right is 7. Before collectCards sets the limit it is 0, so nothing is placed; a
		// card of another rank stays in the deck.
		if (animIndex > leftCount + rightCount)
		{
			if (unit.isTypeOne() && leftCount < leftCards.length)
			{
				// With force set, only kinds in allowedTypes pass; a kind already in this list is
				// never added twice.
				if (isAllowed(unitKind, force) && !hasPrimaryCard(unitKind))
				{
					leftCards[leftCount++] = unit;
					removeUnit(slot);
				}

			} else if (unit.isTypeTwo() && rightCount < rightCards.length)
			{
				if (isAllowed(unitKind, force) && !hasSecondaryCard(unitKind))
				{
					rightCards[rightCount++] = unit;
					removeUnit(slot);
				}

			}

		}

	}
	
	/**
	 * Creates the primary and secondary sprite copies of every hand card through setupUnit.
	 */
	public void refreshAll()
	{

		for (int i = 0; i < leftCount; i++)
		{
			leftCards[i].setupUnit();
		}
		for (int i = 0; i < rightCount; i++)
		{
			rightCards[i].setupUnit();
		}

	}
	
	private boolean isAllowed(byte kindValue, boolean force)
	// A blocked kind is never allowed; when 'force' is set, the kind must also be in allowedTypes.
	{
		
		// Example: allowedTypes {3} and kind 5 is rejected when force is set and accepted when
		// not, unless 5 is also in blockedTypes.
		if (!isAllowedType(kindValue) && force || isBlocked(kindValue))
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * With no allowedTypes list every kind counts as allowed.
	 */
	private boolean isAllowedType(byte kindValue)
	{
		
		if (allowedTypes != null)
		{
			for (int i = 0; i < allowedTypes.length; i++)
			{
				if (allowedTypes[i] == kindValue)
				{
					return true;
				}
			}
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * With no blockedTypes list nothing is blocked.
	 */
	private boolean isBlocked(byte kindValue)
	{
		
		if (blockedTypes != null)
		{
			for (int i = 0; i < blockedTypes.length; i++)
			{
				if (blockedTypes[i] == kindValue)
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	public Battle[] findMatches(Battle other, short limit, byte type)
	// Collect the cards of rightCards sharing a frame bit with 'other' whose adjusted attack is at most 'limit'.
	// Return null if there is no match or 'other' is special.
	{
		
		if (other.isSpecial())
		{
			return null;
		}
		
		int count = 0;
		
		Battle[] found = new Battle[rightCount];
		
		for (int k = 0; k < rightCount; k++)
		{
			// A card matches when its traits share a bit with the other's and its attack, reduced
			// for that type by getAdjustedAttack, is at most limit.
			if ((rightCards[k].traits & other.traits) != 0
					&& rightCards[k].getAdjustedAttack(type) <= limit)
			{
				found[count++] = rightCards[k];
			}
		}
		
		// matchBuffer is reset on every call, so an earlier result is lost; when every card
		// matched, the working array itself is kept instead of a trimmed copy.
		matchBuffer = null;
		
		if (count > 0)
		{
			if (count < rightCount)
			{
				matchBuffer = new Battle[count];
				System.arraycopy(found, 0, matchBuffer, 0, count);
			}
			else
			{
				matchBuffer = found;
			}
		}
		
		return matchBuffer;
	}
	
	/**
	 * Adds every unit inside the box centred on (left, top) with half extents right and bottom to
	 * the shared visible-object list.
	 */
	public void updateAll(int left, int top, int right, int bottom)
	{
		for (int i = 0; i < unitCount; i++)
		{
			((Battle)pileAt(i)).contains(left, top, right, bottom);
		}
	}
	
	public static boolean canMoveAny(Battle unit)
	// Test if an equal unit is in <removedUnits>.
	{
		
		for (int i = 0; i < removedUnits.size(); i++)
		{
			if (unit.sameCell(((Battle)removedUnits.elementAt(i))))
			{
				return true;
			}
		}
		
		return false;
	}
	
	public boolean attachTo(Battle other)
	// Find the pile for 'other' and test whether it can take it.
	{
		Unit pile = findPile(other);
		
		if (pile == null)
		{
			return false;
		}

		return pile.canReach(other);
	}
	
	public Unit findPile(Battle target)
	// Return the pile that takes the given card, and make it the selected one.
	{
		
		short worst = -1;
		Unit best = null;
		
		for (int i = 0; i < unitCount; i++)
		{

			Unit x = pileAt(i);
			if (target.kind == 14) // only the first pile of type 0 is tried
			{
				if (x.type == 0)
				{
					if (x.inAttackRange(target))
					{
						best = x;
					}
					break;
				}
			} else
			{
				// Otherwise the reachable pile with the highest power wins; ties keep the earlier
				// one, and worst starting at -1 lets a power of 0 qualify.
				if (x.power > worst && x.inAttackRange(target))
				{
					best = x;
					worst = best.power;
				}
			}
		}
		
		// The chosen pile also joins the visible-object list unless an object already occupies its
		// cell.
		if (best != null)
		{
			
			selectedUnit = best;

			addUnique(best);
		}
		
		return best;
	}
	
	/**
	 * Returns the unit whose pixel position has the smallest Manhattan distance to target, the
	 * first one on ties, or null for an empty team.
	 */
	public Unit findNearest(Unit target)
	{
		
		int dist;
		int bestDist = Integer.MAX_VALUE;
		Unit x = null, result = null;
		
		for (int i = 0; i < unitCount; i++)
		{
			x = pileAt(i);
			
			if ((dist = Unit.manhattan(((Battle)x).posX, ((Battle)x).posY, ((Battle)target).posX,
					((Battle)target).posY)) < bestDist)
			{
				bestDist = dist;
				result = x;
			}
		}
		
		return result;
	}
	
	public Battle cardAt(byte index)
	{

		return leftCards[index];
	}
	
	/**
	 * Units are stored as widgets; the cast fails if a non-Unit is ever added to a team's widgets.
	 */
	public Unit pileAt(int index)
	{
		return (Unit)widgets.elementAt(index);
	}
	
	public Unit pileByType(byte type)
	// Return the first pile of the given type (the last pile if none matches).
	{

		Unit x = null;

		for (int i = 0; i < unitCount; i++)
		{
			x = pileAt(i);
			
			if (x.type == type)
			{
				break;
			}
		}
		
		// The result is null only for a team without units.
		return x;
	}
	
	/**
	 * Starts a round for the team: collectCards sorts the deck, and when deal is set each unit's
	 * power is adjusted by the summed attack of the discard pile and, with a rank-3 reserve card
	 * present, its health is scaled.
	 */
	public void dealRound(boolean deal)
	{
		short total = collectCards();
		
		if (deal)
		{
			
			for (int i = 0; i < unitCount; i++)
			{
				Unit x = pileAt(i);
				
				x.adjustPower(total);
				
				if (needsRedraw)
				{
					x.scaleHealth();
				}
			}
			
		}
		
	}
	
	private short collectCards()
	// Sort the pending cards and update the flags from the neighbors' ranks.
	// Return the summed attack of the discard pile.
	{
		needsRedraw = hasType4 = hasRank5 = hasAce = checkMode = canIncrease = false;
		
		// Walks the deck from the end so removals do not shift cards still to visit; a card sent
		// back with addUnit is appended behind the walk and is not revisited in this call.
		for (int i = handCount - 1; i >= 0; i--)
		{
			
			Battle j, x;
			j = (Battle)pending.elementAt(i);
			// Rank-0 cards always go to the discard pile.
			if (j.cardRank == 0)
			{
				discardPile.addElement(j);
				removeUnit(i);
			} else if ((GMIDlet.random(8) == 0) && (j.cardRank >= 3))
			{
				if (reserveCount < 3)
				{
					addUnitTo(j, 2);
					removeUnit(i);
				} else if (j.cardRank == 4 || j.cardRank == 6)
				{
					for (int i1 = 0; i1 < 3; i1++)
					{
						if (reserveCards[i1].cardRank != 4 && reserveCards[i1].cardRank != 6)
						{
							x = reserveCards[i1];
							addUnit((x).kind, false);
							reserveCards[i1] = j;
							removeUnit(i);
							break;
						}
					}
				}

			}
		}
		
		// The attack total is taken after the moves above, so cards discarded in this call count.
		short total = sumValues();
		for (int i = 0; i < reserveCount; i++)
		{
			if ((reserveCards[i]).cardRank == 3)
			{
				needsRedraw = true;
			} else if ((reserveCards[i]).cardRank == 4)
			{
				hasType4 = true;
			} else if ((reserveCards[i]).cardRank == 5)
			{
				hasRank5 = true;
			} else if ((reserveCards[i]).cardRank == 6)
			{
				hasAce = checkMode = true;
			} else
			{
				if ((reserveCards[i]).cardRank == 7)
				{
					canIncrease = true;
				}
			}
		}
		
		// A rank-5 reserve card raises the hand limit used by tryMove from 8 to 9.
		if (hasRank5)
		{
			animIndex = 9;
		} else
		{
			animIndex = 8;
		}
		
		return total;
	}
	
	/**
	 * Sum of getAttack over the discard pile, kept as a short.
	 */
	private short sumValues()
	{
		short total = 0;
		for (int i = 0; i < discardPile.size(); i++)
		{
			total += ((Battle)discardPile.elementAt(i)).getAttack();
		}
		return total;
	}
	
	/**
	 * Sets targetLocked on every unit of the team.
	 */
	public void markRefresh()
	{
		for (int i = 0; i < unitCount; i++)
		{
			pileAt(i).targetLocked = true;
		}
	}
	
	public boolean shouldTrigger()
	// Consume the 'active' flag; return true with a 70% chance if it was set.
	{
		
		if (!active)
		{
			return false;
		}
		
		active = false;
		
		// randomBelow(100) gives 0 to 99, so 70 of the 100 values return true.
		if (randomBelow(100) < 70)
		{
			return true;
		}
		
		return false;
	}
	
	private Battle deckCard(int index)
	{
		return (Battle)pending.elementAt(index);

	}
	
	public boolean isFinished()
	// Return true when no pile is still busy.
	{
		Unit x;
		for (int i = 0; i < unitCount; i++)
		{
			x = pileAt(i);
			
			// actIfFree runs on each unit visited, so the check also advances units; it stops at
			// the first busy unit, leaving later units untouched in this call. Busy means a script
			// id of 4 or more, a running damage timer or a dying unit.
			x.actIfFree();
			
			if (((Battle)x).currentScriptId >= 4 || x.damageTimer > 0 || x.dying)
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Writes the card lists as a short count followed by one kind byte per card, in the order
	 * left, right, reserve, discard, deck; load reads the same order. Exceptions are rethrown
	 * unchecked.
	 */
	public void save(DataOutputStream out)
	{
		
		try
		{
			out.writeShort(leftCount);
			
			for (int i = 0; i < leftCount; i++)
				out.writeByte((leftCards[i]).kind);
			
			out.writeShort(rightCount);
			
			for (int i = 0; i < rightCount; i++)
				out.writeByte((rightCards[i]).kind);
			
			out.writeShort(reserveCount);
			
			for (int i = 0; i < reserveCount; i++)
				out.writeByte(reserveCards[i].kind);
			
			out.writeShort(discardPile.size());
			
			for (int i = 0; i < discardPile.size(); i++)
				out.writeByte(((Battle)discardPile.elementAt(i)).kind);
			
			out.writeShort(handCount);
			
			for (int i = 0; i < handCount; i++)
				out.writeByte((deckCard(i)).kind);
			
		} catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
		
	}
	
	public void load(DataInputStream in, boolean force)
	{
		
		try
		{
			leftCount = in.readShort();
			
			for (int i = 0; i < leftCount; i++)
				leftCards[i] = getUnit(in.readByte());
			
			rightCount = in.readShort();
			
			for (int i = 0; i < rightCount; i++)
				rightCards[i] = getUnit(in.readByte());
			
			reserveCount = in.readShort();
			
			for (int i = 0; i < reserveCount; i++)
				reserveCards[i] = getUnit(in.readByte());
			
			short count = in.readShort();
			
			for (int i = 0; i < count; i++)
			{
				Battle unit = getUnit(in.readByte());
				
				discardPile.addElement(unit);
			}
			
			this.readUnits(in, force);
			handCount = (short)pending.size();
			
		} catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
		
	}

	public void saveCells(DataOutputStream out)
	{
		
		try
		{
			out.writeBoolean(active);
			out.writeBoolean(autoPlay);
			out.writeBoolean(soundOn);
			out.writeShort(turnCount);
			out.writeBoolean(flagRead);
			
			out.writeShort(unitCount);
			
			for (int i = 0; i < unitCount; i++)
			{
				Unit x = pileAt(i);
				x.save2(out);
			}
		} catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
		
	}
	
	public void loadCells(DataInputStream in)
	{
		
		try
		{
			active = in.readBoolean();
			autoPlay = in.readBoolean();
			soundOn = in.readBoolean();
			turnCount = in.readShort();
			flagRead = in.readBoolean();
			
			short count = in.readShort();
			
			for (int i = 0; i < count; i++)
			{
				addSprite(new Unit(in));
			}
		} catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
		
	}

	public Battle(byte index)
	{
	}
	
	public static void stopSound()
	// Stop any currently-playing sound.
	{
		
		if (currentSoundId >= 0 && currentPlayer != null)
		{
			try
			{
				currentPlayer.stop();
			} catch (Exception e)
			{
			}
			
			try
			{
				currentPlayer.deallocate();
			} catch (Exception err)
			{
			}
			try
			{
				currentPlayer.close();
			} catch (Exception err)
			{
			}
			
			currentPlayer = null;
		}
		
		currentSoundId = -1;
	}
	
	public static void playSound(int soundId)
	// Play the sound with the given ID. Sounds 0 and 1 loop forever.
	{
		if ((DemoScreen.flags & 3) == 0 || soundMuted)
		{
			return;
		}
		try
		{
			if (sounds == null || soundId < 0 || soundId >= sounds.length || sounds[soundId] == null
					)
			{
				if (soundId == 1 && currentSoundId >= 0)
				{
					stopSound();
				}
				
				return;
			}
			// A looping sound that is already playing is left running.
			if (currentSoundId >= 0 && currentPlayer != null)
			{
				if (currentPlayer.getState() == Player.STARTED && currentSoundId == soundId && (soundId == 0 || soundId == 1))
				{
					return;
				}
				stopSound();
			}
			
			// If this is a sampled sound (byte[]).
			if (sounds[soundId] instanceof byte[])
			{
				byte[] content = (byte[])sounds[soundId];
				InputStream in	= new ByteArrayInputStream(content, 0, content.length - 1);
				Player player	= null;
				
				try
				{
					player = Manager.createPlayer(in,
							"audio/" + audioTypes[content[content.length - 1]]);
					player.realize();
					player.prefetch();
					player.addPlayerListener(listener);
					player.setLoopCount(soundId == 1 || soundId == 0 ? -1 : 1);
					player.start();
					currentSoundId = soundId;
					currentPlayer = player;
				} catch (Exception err)
				{
					try
					{
						player.close();
					} catch (Exception err2)
					{
					}
				}
				
				finally
				{
					try
					{
						in.close();
					} catch (IOException e)
					{
					}
				}
				
			} else
			{
				short[] tone = (short[])sounds[soundId];
				try
				{
					Manager.playTone(tone[0], tone[1], tone[2]);
				} catch (Exception e)
				{
				}
			}
		} catch (Exception err)
		{
		}
		
	}
	
	public static void readSounds(DataInputStream in)
	// Read the sound list.
	{
		
		try
		{
			sounds = new Object[15];
			
			int count = in.readShort();
			
			for (int i = count; i-- > 0;)
			{
				try
				{
					Object content;
					switch (in.readByte())
					{
						case 4:
							// Sampled sound; one more byte for the MIME type index.
							content = new byte[in.readShort() + 1];
							in.readFully((byte[])content);
							break;
						case 5:
							// Tone: note, duration, volume.
							short[] tone = new short[3];
							
							tone[0] = (short)in.readByte();
							tone[1] = in.readShort();
							tone[2] = (short)in.readByte();
							content = tone;
							break;
						default:
							return;
					}
					
					// Store the sound under each of its IDs.
					int refCount = in.readShort();
					for (int j = refCount; j-- > 0;)
						sounds[in.readByte()] = content;
					
					in.readShort();
						
				} catch (Exception e)
				{
				}
				
			}
		} catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
		
	}
	
	public void playerUpdate(Player p, String eventType, Object eventData)
	{

	}
	
	public Battle(int width, int height, Widget label, Widget bottom)
	{
		markedIndex = -1;
		focusIndex = -1;
		margin = 17;
		labelBox = label;
		bottomPanel = bottom;
		layoutTop = 5;
		layoutBottom = 2;
		textWidth = width - 5 - 5;
		arrowY = height;
		widgets = new Vector();
		computeLayout();
	}
	
	private void computeLayout()
	// Reserve room for the header and footer widgets and compute the height left for the content.
	{
		if (labelBox == null)
		{
			posX = 0;
		} else
		{
			posX = labelBox.getHeight() + 0 + 5;
		}
		if (posY == 0)
		{
			if (bottomPanel == null)
			{
				posY = 0;
			} else
			{
				posY = bottomPanel.getHeight() + 2 + 2;
			}
		}
		spare = arrowY - layoutBottom - posX - posY;
		spare -= 12;
	}
	
	public Widget addWidget(int type, int id, Object content)
	{
		Widget widget = new Widget(type, id, content);
		widgets.addElement(widget);
		return widget;
	}
	
	public void addWidget(Widget widget, int id)
	{
		widget.style = id;
		addWidget(widget);
	}
	
	private void addWidget(Widget widget)
	{
		widgets.addElement(widget);
	}
	
	public Widget addItem(int type, Object content, boolean splitBars)
	// Type 3 adds text (a String or String[]) as wrapped lines and returns null; other types add one widget.
	{
		if (type == 3 && content != null)
		{
			if (content instanceof String)
			{
				String s = (String) content;
				int start = 0;
				int end;
				if ((end = s.indexOf("\n")) < 0)
				{
					end = s.length();
					if (splitBars && (end = s.indexOf("|")) < 0)
					{
						end = s.length();
					}
				}
				if (end == 0)
				{
					widgets.addElement(new Widget(2, null, s));
				} else
				{
					while (start < end)
					{
						String[] lines = wrapText(s.substring(start, end), textWidth, 0);
						for (int i1 = 0; i1 < lines.length; i1++)
						{
							Widget line = new Widget(2, null, lines[i1]);
							line.spacing = 3;
							widgets.addElement(line);
						}
						start = end + 1;
						if ((end = s.indexOf("\n", start)) < 0)
						{
							end = s.length();
							if (splitBars && (end = s.indexOf("|", start)) < 0)
							{
								end = s.length();
							}
						}
					}
				}
			} else
			{
				String[] items = (String[]) content;
				type = items.length;
				for (int i = 0; i < type; i++)
				{
					addItem(3, items[i], splitBars);
				}
			}
			return null;
		}
		Widget widget = new Widget(type, null, content);
		widgets.addElement(widget);
		return widget;
	}
	
	public static String[] wrapText(String text, int width, int font)
	// Split the text at line breaks ('\n' or '|') and wrap each line to the given width.
	{
		text = text.replace('|', '\n');
		Vector lines = new Vector();
		int start;
		int end;
		for (start = 0; (end = text.indexOf("\n", start)) != -1; start = end + 1)
		{
			wrapLine(lines, text.substring(start, end), width, font);
		}
		text = text.substring(start);
		wrapLine(lines, text, width, font);
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
	
	private static void wrapLine(Vector lines, String line, int width, int font)
	// Break a line at spaces so that each part is narrower than 'width'.
	{
		if (stringWidth(font, line) > width)
		{
			int start = 0;
			int end = 1;
			int lastBreak = 1;
			while (start < end)
			{
				if (stringWidth(font, line.substring(start, end)) >= width)
				{
					for (; stringWidth(font, line.substring(start, lastBreak)) >= width; lastBreak--)
					{
					}
					if (line.charAt(lastBreak) == ' ')
					{
						lines.addElement(line.substring(start, lastBreak));
					} else
					{
						lines.addElement(line.substring(start, lastBreak + 1));
					}
					start = lastBreak + 1;
				} else if (end == line.length())
				{
					lines.addElement(line.substring(start, end));
					return;
				}
				lastBreak = end;
				if ((end = line.indexOf(' ', end + 1)) == -1)
				{
					end = line.length();
				}
			}
			return;
		}
		lines.addElement(line);
	}
	
	public void handleKey(int key)
	// -1/50 move the focus up, -2/56 down; -3/-4 change the option of the focused widget;
	// fire keys (-5, -6, 0, 53) trigger it, -7 triggers the close button.
	{
		Widget target = null;
		if (key != -2 && key != 56)
		{
			if (key != -1 && key != 50)
			{
				if (centerPanel != null && (centerPanel.type == 0 || centerPanel.type == 1))
				{
					if (key == -3 || key == -4 || key == 0 || key == -6 || key == -5 || key == 53)
					{
						target = centerPanel;
						if (centerPanel.content instanceof Object[] && centerPanel.type == 0)
						{
							if (key == -3)
							{
								if (--centerPanel.index < 0)
								{
									centerPanel.index = ((Object[]) centerPanel.content).length - 1;
								}
							} else if (++centerPanel.index == ((Object[]) centerPanel.content).length)
							{
								centerPanel.index = 0;
							}
						} else if (centerPanel.indices != null && centerPanel.indices.length > 1
								&& centerPanel.type == 0)
						{
							if (key == -3)
							{
								if (--centerPanel.index < 0)
								{
									centerPanel.index = centerPanel.indices.length - 1;
								}
							} else if (++centerPanel.index >= centerPanel.indices.length)
							{
								centerPanel.index = 0;
							}
						} else if (key == -3 || key == -4)
						{
							target = null;
						}
					}
					mainCanvas.requestRepaint();
				}
			} else
			{
				moveFocus(true);
				mainCanvas.requestRepaint();
			}
		} else
		{
			moveFocus(false);
			mainCanvas.requestRepaint();
		}
		if (target == null && (key == -6 || key == -5 || key == 0) && hitBox != null)
		{
			target = hitBox;
		}
		if (target == null && key == -7 && closeButton != null && (centerPanel == null || !centerPanel.selected))
		{
			target = closeButton;
		}
		// Type 10 widgets open the menu they hold.
		if (target != null && target.type == 10)
		{
			mainCanvas.handleAction(target, this);
			mainCanvas.setActivePanel((Battle) target.content);
			target = null;
		}
		if (target != null)
		{
			mainCanvas.handleAction(target, this);
			playSound(16);
		}
	}
	
	private void moveFocus(boolean up)
	// Move the focus to the previous/next focusable widget and scroll to keep it visible.
	{
		Widget previous = centerPanel;
		if (up)
		{
			int max = Math.max(0, scrollTop - 1);
			if (focusIndex == max && (cycleIndex & 1) == 0)
			{
				focusIndex = widgets.size() - 1;
				centerPanel = (Widget) widgets.elementAt(focusIndex);
				scrollTop = widgets.size() - visibleCount;
				computeVisibleCount();
				return;
			}
			while (focusIndex > max)
			{
				focusIndex--;
				if (((Widget) widgets.elementAt(focusIndex)).isFocusable())
				{
					break;
				}
			}
			while (focusIndex < scrollTop)
			{
				scrollTop--;
				computeVisibleCount();
			}
		} else
		{
			int min = Math.min(widgets.size() - 1, scrollTop + visibleCount);
			if (focusIndex > min)
			{
				return;
			}
			if (focusIndex == min && (cycleIndex & 1) == 0)
			{
				focusIndex = 0;
				centerPanel = (Widget) widgets.elementAt(focusIndex);
				scrollTop = 0;
				computeVisibleCount();
				return;
			}
			while (focusIndex < min)
			{
				focusIndex++;
				if (((Widget) widgets.elementAt(focusIndex)).isFocusable())
				{
					break;
				}
			}
			while (focusIndex >= scrollTop + visibleCount)
			{
				scrollTop++;
				computeVisibleCount();
			}
		}
		centerPanel = (Widget) widgets.elementAt(focusIndex);
		updateSoftKeys();
		if (previous != null && previous.isFocusable() && centerPanel != previous && centerPanel.isFocusable())
		{
			playSound(15);
		}
	}


   public boolean drawFrame(int offX, int offY) {
      if(this.enabled && this.active) {
         offX += this.posX;
         offY += this.posY;
         this.facing = this.computeDirection();
         int transform = 0;
         byte[] frame;
         int flipMode = (frame = this.frames[this.variant])[0] & 3;
         switch(this.facing) {
         case 1:
            if(flipMode == 4) {
               transform = 270;
            }
            break;
         case 2:
            if(flipMode == 3) {
               transform = 1;
               break;
            }

            if(flipMode == 4) {
               transform = 180;
            }
            break;
         case 3:
            if(flipMode == 2) {
               transform = 2;
               break;
            }

            if(flipMode == 4) {
               transform = 90;
            }
            break;
         default:
            break;
         }

         long bit;
         if(this.reversed) {
            bit = 1L << (frame.length - 5 >> 2) - 1;
         } else {
            bit = 1L;
         }

         int pos = 5;
         while(pos < frame.length) {
            // parts masked out by frameMask are skipped
            if(this.frameMask != -1L && (this.frameMask & bit) == 0L) {
               pos += 4;
               if(this.reversed) {
                  bit >>= 1;
                  continue;
               }

               bit <<= 1;
               continue;
            }

            if(this.reversed) {
               bit >>= 1;
            } else {
               bit <<= 1;
            }

            int x = frame[pos++];
            int y = frame[pos++];
            int cell;
            if(((cell = (short)((short)(frame[pos++] & 255) << 8) | (short)(frame[pos++] & 255)) & 0x8000) != 0) {
               cell &= 0x7fff;
               if(transform == 2) {
                  transform = 0;
               } else {
                  transform = 2;
               }
            }

            int offset = cell * 5;
            int srcX = cellData[offset++] & 255;
            int srcY = cellData[offset++] & 255;
            byte w = cellData[offset++];
            byte h = cellData[offset++];
            int image = cellData[offset] & 255;
            short count = (short)frameCounts[image];
            int frameOffset;
            if(this.contentHeight < (count & 127)) {
               frameOffset = this.contentHeight;
            } else {
               frameOffset = 0;
            }

            Image img = frameImages[image + frameOffset];
            if(flipMode == 2 || flipMode == 4 || flipMode == 8) {
               switch(this.facing) {
               case 2:
                  y = -y - h;
                  break;
               case 3:
                  x = -x - w;
                  if(this.needsRedraw) {
                  }
                  break;
               default:
                  break;
               }
            }

            DemoScreen.graphics.drawRegion(img, srcX, srcY, w, h, transform, x + offX, y + offY, Graphics.TOP | Graphics.LEFT);
         }

         this.needsRedraw = false;
         return false;
      }

      return false;
   }

   private int computeDirection() {
      if(this.arrowY >= 0) {
         return this.facing = this.arrowY;
      }

      int dir = this.facing;
      switch(this.frames[this.variant][0] & 3) {
      case 2:
         if(this.dx != 0) {
            if(this.dx >= 0) {
               dir = 1;
               break;
            }

            dir = 3;
            break;
         }

         if(dir != 1 && dir != 3) {
            dir = 3;
         }
         break;
      case 3:
         if(this.dy != 0) {
            if(this.dy >= 0) {
               dir = 2;
               break;
            }

            dir = 0;
            break;
         }

         if(dir != 2 && dir != 0) {
            dir = 0;
         }
         break;
      case 4:
         if(Math.abs(this.dy) >= Math.abs(this.dx)) {
            if(this.viewY != 0) {
               if(this.viewY >= 0) {
                  dir = 2;
                  break;
               }

               dir = 0;
            }
            break;
         }

         if(this.dx != 0) {
            if(this.dx >= 0) {
               dir = 1;
               break;
            }

            dir = 3;
         }
         break;
      default:
         break;
      }

      return dir;
   }

   public void step() {
      if(!this.enabled) {
         return;
      }

      this.runScript();
      this.posX += this.dx;
      this.posY += this.dy;
      this.cellX = toCellX(this.posX, this.posY);
      this.cellY = toCellY(this.posX, this.posY);
      ++this.stateTimer;
      if(this.duration > 0 && this.stateTimer > this.duration) {
         this.active = false;
         this.markInactive();
      }
   }

   public void setScript(int index) {
      this.script = this.scripts[index];
      this.animIndex = 6;
      this.loopCount = 0;
      this.cycleIndex = 0;
      this.currentScriptId = index;
   }

   public void setFrameVariant(int scriptIndex, int step) {
      short[] s;
      if(((s = this.scripts[scriptIndex])[1] & 16) > 0 || s[1] == 4) {
         if(s[1] != 4) {
            step = 3 + step * 4;
         } else {
            step = 1 + step * 2;
         }

         this.variant = s[6 + step] & 4095;
      }
   }

   private void runScript() {
      short[] s = this.script;
      if(s != null && this.animIndex > 0) {
         for(--this.cycleIndex; this.cycleIndex == -1; --this.cycleIndex) {
            if(this.animIndex == s.length) {
               ++this.loopCount;
               if(this.loopCount >= s[0] && s[0] > 0) {
                  this.animIndex = 0;
                  this.script = null;
                  this.currentScriptId = -1;
                  if((s[2] & 2) > 0) {
                     this.active = false;
                  }

                  if((s[2] & 4) > 0) {
                     this.markInactive();
                  }

                  return;
               }

               this.animIndex = 6;
               if(s[1] == 2 || s[1] == 3) {
                  this.cycleIndex = 0;
                  continue;
               }

               this.cycleIndex = 0;
            } else {
               this.cycleIndex = s[this.animIndex++];
               int dx = 0;
               short dy = 0;
               if(s[1] != 4) {
                  dx = s[this.animIndex++];
                  dy = s[this.animIndex++];
               }

               if((s[1] & 16) > 0 || s[1] == 4) {
                  this.variant = s[this.animIndex++];
                  this.variant &= 4095;
               }

               if((this.frames[this.variant][0] & 3) == 2 && this.computeDirection() == 3) {
                  dx = -dx;
               }

               switch(s[1] & 15) {
               case 0:
                  this.dx = dx;
                  this.dy = dy;
                  break;
               case 1:
                  this.dx += dx;
                  this.dy += dy;
                  break;
               default:
                  break;
               }
            }
         }
      }
   }

   public void clamp(int vx, int vy) {
      this.dx = vx;
      if(vx > this.boundRight) {
         this.dx = this.boundRight;
      } else if(this.dx < -this.boundRight) {
         this.dx = -this.boundRight;
      }

      this.dy = vy;
      if(vy > this.visibleCount) {
         this.dy = this.visibleCount;
      } else if(vy < 0) {
         this.dy = 0;
      }
   }

   public int getLeftEdge() {
      int frame;
      if(this.variant >= this.frames.length) {
         new StringBuffer().append("ASSERT: spatne zvolena varianta ").append(this.variant).toString();
         frame = 0;
      } else {
         frame = this.arrowY != -1?this.arrowY:this.facing;
         if(frame == 3) {
            frame = -this.frames[this.variant][3];
         } else {
            frame = this.frames[this.variant][1];
         }
      }

      return frame;
   }

   public int getFrameHeight() {
      if(this.variant >= this.frames.length) {
         new StringBuffer().append("ASSERT: spatne zvolena varianta ").append(this.variant).toString();
         return 0;
      } else {
         return this.frames[this.variant][2];
      }
   }

   public int getRightEdge() {
      int frame;
      if(this.variant >= this.frames.length) {
         new StringBuffer().append("ASSERT: spatne zvolena varianta ").append(this.variant).toString();
         frame = 0;
      } else {
         frame = this.arrowY != -1?this.arrowY:this.facing;
         if(frame == 3) {
            frame = -this.frames[this.variant][1];
         } else {
            frame = this.frames[this.variant][3];
         }
      }

      return frame;
   }

   public int getFrameWidth() {
      if(this.variant >= this.frames.length) {
         new StringBuffer().append("ASSERT: spatne zvolena varianta ").append(this.variant).toString();
         return 0;
      } else {
         return this.frames[this.variant][4];
      }
   }

   public static void allocateSprites(int size) {
      units = new Battle[size];
      spriteCounts = new int[size];
   }

   private void copyFrom(Battle other) {
      this.spriteIndex = other.spriteIndex;
      if(this.spriteIndex >= 0 && this.spriteIndex < units.length) {
         this.contentHeight = other.contentHeight;
         this.frames = other.frames;
         this.reversed = other.reversed;
         this.active = other.active;
         this.enabled = other.enabled;
         this.posX = other.posX;
         this.posY = other.posY;
         this.dx = other.dx;
         this.dy = other.dy;
         this.baseX = other.baseX;
         this.baseY = other.baseY;
         this.boundLeft = other.boundLeft;
         this.boundTop = other.boundTop;
         this.boundRight = other.boundRight;
         this.visibleCount = other.visibleCount;
         this.speedFactor = other.speedFactor;
         this.duration = other.duration;
         this.instanceCount = ++units[this.spriteIndex].instanceCount;
         this.scripts = other.scripts;
      } else {
         throw new IllegalArgumentException(new StringBuffer().append("ERROR: sprite index ").append(this.spriteIndex).append(" nenalezen").toString());
      }
   }

   public static void drawAll(Battle[] list, int offX, int offY) {
      for(int i = list.length - 1; i >= 0; --i) {
         list[i].drawFrame(offX, offY);
      }
   }

   public static void stepAll(Battle[] list) {
      for(int i = list.length - 1; i >= 0; --i) {
         list[i].step();
      }
   }

   private void load(int spriteIndex) throws IOException {
      this.spriteIndex = spriteIndex;
      this.readSprites(new DataInputStream(new SpriteStream(spriteIndex)));
   }

   public static void queueAdd(int index) {
      spritePool.addElement(new Integer(index));
   }

   // removals are queued as -index - 1
   public static void queueRemove(int index) {
      spritePool.addElement(new Integer(-index - 1));
   }

   private void applyFrame(int delta) {
      for(int i = 0; i < this.frames.length; ++i) {
         this.adjustRefs(i, delta);
      }
   }

   private void adjustRefs(int variant, int delta) {
      byte[] b = this.frames[variant];
      variant = 5;
      while(variant < b.length) {
         variant += 2;
         int cell = (short)((short)(b[variant++] & 127) << 8) | (short)(b[variant++] & 255);
         int imageIndex = cellData[5 * cell + 4] & 255;
         refCounts[imageIndex] += delta;
      }
   }

   public static void refresh() {
      int len = refCounts.length;

      for(int i = 0; i < spritePool.size(); ++i) {
         int entry;
         if((entry = ((Integer)spritePool.elementAt(i)).intValue()) < 0) {
            int index = -(entry + 1);
            if(--spriteCounts[index] == 0) {
               units[index].applyFrame(-1);
            }
         } else if(++spriteCounts[entry] == 1) {
            units[entry] = new Battle();

            try {
               units[entry].load(entry);
            } catch (IOException e) {
            }

            units[entry].applyFrame(1);
         }
      }

      for(int i = 0; i < spriteCounts.length; ++i) {
         if(spriteCounts[i] <= 0) {
            units[i] = null;
            spriteCounts[i] = 0;
         }
      }

      spritePool.removeAllElements();

      for(int i = 0; i < len; ++i) {
         if(loadable[i] && refCounts[i] == 0 && frameImages[i] != null) {
            frameImages[i] = null;
            int count = frameCounts[i] & 127;
            frameCounts[i] = 0;

            for(int k = 0; k < count; ++k) {
               frameImages[i + k] = null;
            }
         }
      }

      loadSheet(GMIDlet.instance.getClass());

      for(int i = 0; i < len; ++i) {
         if(loadable[i] && refCounts[i] > 0 && frameImages[i] == null) {
            try {
               DataInputStream in;
               GMIDlet.loadImageFrames(in = openFrame(i), frameImages, frameCounts, i, -1, true);
               in.close();
            } catch (IOException e) {
            }
         }
      }
   }

   public static int getRefCount(int spriteIndex) {
      return spriteCounts[spriteIndex];
   }

   private static void loadSheet(Class classType) {
      if(buffer != null) {
         return;
      }

      try {
         String path = "/sx";
         DataInputStream in = new DataInputStream(classType.getResourceAsStream(new StringBuffer(path.startsWith("/")?"/b":"/b/").append(path).toString()));
         buffer = new byte[in.readInt()];
         if(buffer.length > 0) {
            in.readFully(buffer);
         }

         in.close();
      } catch (Exception e) {
      }
   }

   private static DataInputStream openFrame(int frameIndex) throws IOException {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer));
      int count = in.readShort();
      int begin = 2 + count * 4;
      int pos = 2;

      for(int i = 0; i < frameIndex; ++i) {
         pos += 4;
         begin += in.readInt();
      }

      int remain = begin - pos;

      while(remain > 0) {
         remain -= in.skipBytes(remain);
      }

      return in;
   }

   public void placeOnGrid() {
      short cx = toCellX(this.posX, this.posY);
      short cy = toCellY(this.posX, this.posY);
      this.posX = originX + 20 * (cy - cx);
      this.posY = originY + 10 * (cy + cx) + 10;
   }

   // isometric screen position to grid cell
   public static short toCellX(int px, int py) {
      return (short)((40 * (px - originX) + 80 * (-py + originY)) / -1600);
   }

   public static short toCellY(int px, int py) {
      return (short)((40 * (2 * py - 2 * originY) + 20 * (2 * px - 2 * originX)) / 1600);
   }

   public static int screenX(int cellX, int cellY) {
      return originX + 20 * (cellY - cellX);
   }

   public static int screenY(int cellX, int cellY) {
      return originY + 10 * (cellY + cellX) + 10;
   }

   public boolean sameCell(Battle other) {
      if(this.cellX == other.cellX && this.cellY == other.cellY) {
         return true;
      }
      return false;
   }

   public static void resetScan() {
      activeCount = 0;
      scanStart = 0;
   }

   public boolean contains(int x, int y, int rangeX, int rangeY) {
      if(this.posX > x - rangeX && this.posX < x + rangeX && this.posY > y - rangeY && this.posY < y + rangeY) {
         addToList(this);
         return true;
      }
      return false;
   }

   public static void addToList(Battle s) {
      if(activeCount < 120) {
         objects[activeCount++] = s;
      }
   }

   public static void setScanStart(int start) {
      scanStart = start;
      quickSort(objects, start, activeCount - 1);
   }

   public static void updateAll(int offX, int offY) {
      for(int i = 0; i < activeCount; ++i) {
         objects[i].drawFrame(offX, offY);
      }
   }

   public static void advanceAll() {
      for(int i = 0; i < activeCount; ++i) {
         objects[i].step();
      }
   }

   public static void addUnique(Battle s) {
      for(int i = scanStart; i < activeCount; ++i) {
         if(objects[i].sameCell(s)) {
            return;
         }
      }

      addToList(s);
   }

   public static boolean existsAt(short x, short y, int mask) {
      for(int i = scanStart; i < activeCount; ++i) {
         if((objects[i].kind & mask) != 0 && x == objects[i].cellX && y == objects[i].cellY) {
            return true;
         }
      }

      return false;
   }

   public static Battle findAt(short x, short y, int mask) {
      for(int i = scanStart; i < activeCount; ++i) {
         if((objects[i].kind & mask) != 0 && x == objects[i].cellX && y == objects[i].cellY) {
            return objects[i];
         }
      }

      return null;
   }

   public static void quickSort(Battle[] arr, int left, int right) {
      if(right > left) {
         int pivot = partition(arr, left, right);
         quickSort(arr, left, pivot - 1);
         quickSort(arr, pivot + 1, right);
      }
   }

   public static boolean compareY(Battle a, Battle b) {
      if(a.posY >= b.posY) {
         return true;
      }
      return false;
   }

   public static int partition(Battle[] arr, int left, int right) {
      Battle pivot = arr[right];
      int k = left - 1;
      int j = right;

      while(true) {
         do {
            ++k;
         } while(compareY(pivot, arr[k]) && k != right);

         do {
            --j;
         } while(!compareY(pivot, arr[j]) && j != left);

         if(k >= j) {
            swap(arr, k, right);
            return k;
         }

         swap(arr, k, j);
      }
   }

   public static void swap(Battle[] arr, int a, int b) {
      Battle tmp = arr[a];
      arr[a] = arr[b];
      arr[b] = tmp;
   }

   private static int directionOf(int dx, int dy) {
      if(dx == 0 && dy == 0) {
         return -1;
      }

      int ax = Math.abs(dx);
      int ay = Math.abs(dy);
      if(ax < ay >> 1) {
         dx = 0;
      }

      if(ay < ax >> 1) {
         dy = 0;
      }

      return dx > 0?(dy < 0?1:0):(dy > 0?3:2);
   }

   public void setDirection(int dx, int dy, int baseScript) {
      int dir = directionOf(dx, dy);
      int override = 3;
      int scriptIndex;
      if(dir == -1) {
         scriptIndex = 1 + baseScript;
      } else if(dir < 2) {
         scriptIndex = baseScript + dir;
      } else {
         scriptIndex = baseScript + 3 - dir;
         override = 1;
      }

      if(this.arrowY != override || this.currentScriptId != scriptIndex) {
         this.arrowY = override;
         this.setScript(scriptIndex);
         this.step();
      }
   }

   public Battle(LoadScreen screen) {
      this.arrowY = -1;
      this.baseAttack = -1;
      this.loadScreen = screen;
      this.lastSound = -1;
      gameMode = nextScreen = nextMode;
   }

   private void init() {
      for(int i = 0; i < prefetchData.length; ++i) {
         short[] entry;
         (entry = prefetchData[i])[0] = 0;
         entry[1] = 0;
         entry[2] = 0;
      }

      moveSpeed = 10;
      this.duration = 0;
      this.stateTimer = worldView.totalWidth;
      this.speedFactor = 0;
      this.spriteIndex = worldView.totalHeight;
      this.boundLeft = this.duration + windowLeft;
      this.boundTop = this.speedFactor + padding;
      this.boundRight = this.stateTimer - windowLeft;
      this.visibleCount = this.spriteIndex - padding;
      this.posX = this.viewX = cursor.posX;
      this.posY = this.viewY = cursor.posY;
      if(this.viewY - padding < this.speedFactor) {
         this.posY = this.viewY = this.speedFactor + padding;
      }

      if(this.viewY + padding > this.spriteIndex - 1) {
         this.posY = this.viewY = this.spriteIndex - 1 - padding;
      }

      this.currentScriptId = DemoScreen.height - 6 - 4 - 12;
      this.instanceCount = (this.currentScriptId - getFontHeight(2) - 4) / Unit.getInfoWidth();
      this.refreshView();
      this.moveTowardTarget();
      this.paint();
   }

   public void setSelected(boolean value) {
      this.won = value;
      cursor.active = false;
      this.setTextCompact(LoadScreen.getText(3, value?8:7));
      if(gameMode == 2) {
         if(value) {
            playSound(2);
         } else {
            if(!this.hasMoved) {
               this.pendingStart = true;
            }

            playSound(3);
         }
      }

      this.changeState(25);
      this.nextState = state;
   }

   private void processCommands() {
      if(firstTeam.mapData.length > 0 && this.won && LoadScreen.storyMode) {
         for(int i = 0; i < firstTeam.mapData.length; ++i) {
            Battle target = firstTeam;
            target.addUnit(target.mapData[i], false);
         }

         this.setTextFromBytes(firstTeam.mapData, 32);
         return;
      }

      this.enableReverse();
   }

   private void enableReverse() {
      this.exitRequested = true;
   }

   public void isRunning() {
      this.animIndex = 0;
      this.active = false;
   }

   public void activate() {
      this.animIndex = 0;
      this.active = true;
   }

   public void setFlagBits(int flag) {
      if(!this.active && (!this.enabled || this.textLines != null)) {
         this.animIndex |= this.mapKey(flag);
      }
   }

   public void clearFlagBits(int flag) {
      if(!this.active && (!this.enabled || this.textLines != null)) {
         flag = this.mapKey(flag);
         this.animIndex &= ~flag;
      }
   }

   public void render() {
      this.drawState();
      if(this.active) {
         return;
      }

      if(gameMode == 2) {
         this.resetTimers();
      }

      if(this.textLines != null && state != 32 && state != 33) {
         this.drawTextLines(graphics, this.textLines);
      }

      this.drawSelectionMarker();
   }


  private static void readPrefetch(DataInputStream dis) throws IOException {
    int count = dis.readShort();
    prefetchData = new short[count][];
    for (int i = 0; i < prefetchData.length; i++) {
      count = dis.readShort();
      short[] data = new short[5 + count / 2];
      for (int j = 5; j < data.length; j++) {
        data[j] = dis.readShort();
      }
      prefetchData[i] = data;
    }
  }

  // Releases the battle resources and picks the screen to go to next
  public void dispose() {
    popup = null;
    if (nextScreen == 2) {
      if (LoadScreen.storyMode && !aborted
          && !isRunning && state != 37) {
        LoadScreen.state4 = null;
        saveState();
      }
      firstTeam.disposeAll();
      firstTeam = null;
      secondTeam.disposeAll();
      secondTeam = null;
      for (int i = 0; i < sprites.length; i++) {
        sprites[i] = releaseUnit(sprites[i]);
      }
      sprites = null;
      for (int i = 0; i < overlays.length; i++) {
        overlays[i] = releaseUnit(overlays[i]);
      }
      overlays = null;
      for (int i = 0; i < neighbors.length; i++) {
        neighbors[i] = releaseUnit(neighbors[i]);
      }
      neighbors = null;
      if (partner != null) {
        queueRemove(partner.spriteIndex);
        partner = null;
      }
      refresh();

      updateAllUnits();

      worldView = null;
    }
    refresh();

    if (LoadScreen.storyMode && nextScreen == 2) {
      if (won || (hasMoved && !aborted)) {
        LoadScreen.resumed = true;
      } else {
        LoadScreen.resumed = false;
      }

      if (LoadScreen.resumed) {
        DemoScreen.stateTimer = DemoScreen.sceneIndex;
        if (id != -1) {
          if ((id == 1 * 2 || id == 1) && DemoScreen.sceneIndex < LoadScreen.sceneCount) {
            DemoScreen.sceneIndex++;
          }
          nextScreen = id;
        } else if (DemoScreen.sceneIndex > 0) {
          nextScreen = 0;
        } else {
          nextScreen = 2;
        }
      }
    }

    System.gc();
    Thread.currentThread().yield();
  }

  private static Battle releaseUnit(Battle a) {
    if (a != null) {
      queueRemove(a.spriteIndex);
    }
    return null;
  }

  // Runs one frame; returns the exit flag
  public boolean tick() {
    if (!started && frameCount > 1) {
      started = true;

      ((DemoScreen) loadScreen).setActivePanel((Battle) null);
      ((DemoScreen) loadScreen).requestRepaint();
      delay(1);

    }

      long s = System.currentTimeMillis();
      frameCount++;

       if (!active) {
         pauseRequested = false;
         if (textLines == null || altMode) {
           for (int i = 0; i < prefetchData.length; i++) {
             playSoundQueue(i);
           }
         }
         switch (state) {
         case 1:
         if (animIndex != 0) {
            handleStartInput();
         }

         if (isRunning && levelNumber >= 61) {

           break;
         }

         paint();
         break;


         case 25:
           if (animIndex != 0) {
             animIndex = 0;
             if (won && goalY != -1) {
               clearText();
               queueTone(goalY, (short) 0, (short) 0);
             } else if (!won && sfxId != -1) {
               clearText();
               queueTone(sfxId, (short) 0, (short) 0);

             } else {
              processCommands();

             }
           }
           paint();
           break;

         case 4:
         case 7:
         case 8:
         case 10:
         case 12:
         case 14:

            if (animIndex != 0) {

              handleCursorInput();

            }

           switch (state) {
             case 8:
               if (selectedUnit.tryAutoEnd()) {
                refreshHighlights();
               if ((checkHitTarget(selectedUnit)&1) == 0) {
                  changeState(15);
                }
               }
               break;
             case 14:
               selectedUnit.update();
               if (selectedUnit.isIdle() && bothReady()) {
                 changeState(15);
               }
              break;
           }
            paint();
            moveTowardTarget();


                  break;


           case 5:

            if (animIndex != 0) {
              handleCommandMenu();

            }

            paint();

            break;

         case 6:

            if (animIndex != 0) {
               handleCardMenu();

            }

           paint();

            break;

        case 16:

                  if (animIndex != 0) {
                    handleTargetMenu();

                  }
                  break;

        case 18:
            updateMachine();
            paint();
            moveTowardTarget();
            break;

         case 19:


          if (animIndex != 0) {
            if ((animIndex & 1) != 0) {
              if (contentHeight >= instanceCount) {
                contentHeight -= instanceCount;

              }
            } else if ((animIndex & 2) != 0) {
              if (Math.max(firstTeam.unitCount, secondTeam.unitCount)
                  - contentHeight > instanceCount) {
                contentHeight += instanceCount;


              }
            } else {
              closeStatus();

            }
            animIndex = 0;
          }


            paint();
            break;

        case 22:
            if (animIndex != 0) {
              handleStatusScroll();

            }

          paint();

            break;

           case 23:
            paint();
            moveTowardTarget();
            break;

         case 24:
            paint();
            if (bothReady()) {

               changeState(nextState);

            }
            break;

         case 32:
         case 33:

            if (animIndex != 0) {
               handleResultInput();

            }
            break;

         case 37:
           if( (animIndex & 0x10)!=0) {
             baseAttack = -1;
             chooseNextScreen();
           }
           else {
             firstTeam.pileByType(baseAttack).step();
           }
           break;

         default:
            break;
         }

         if (nextScreen == 2 && state < 25 * 1 && state != 1) {
           checkTurnEnd();
         }

         ((DemoScreen) loadScreen).requestRepaint();
      }

      // frame pacing: about 70 ms per frame
      long duration = 70;
      long refresh = s + duration - System.currentTimeMillis();
      if (refresh > 0) {
        synchronized (this) {
          try {
             wait(refresh);
          } catch (InterruptedException e) {
          }
      }

      } else {
         Thread.currentThread().yield();
      }

      return exitRequested;

  }

  private void paint() {
    advanceAll();
    cursor.step();
    marker.step();

    stepAll(neighbors);
  }

  private void checkTurnEnd() {
    if (firstTeam.isEmpty() && actionCount != firstTeam.totalHeight || score > maxTurns
        || (playMode == 2 * 1 || playMode == 1) && firstTeam.reserveCount > 0) {
      setSelected(false);
    }
    if (playMode == 2 * 1 && state != 8 * 1) {
      for (int a = 0; a < firstTeam.unitCount; a++) {
        Unit e = firstTeam.pileAt(a);

        checkHitTarget(e);
      }
    }
    if (playMode == 0&&secondTeam.isEmpty()
        || playMode == 2*1&& actionCount == firstTeam.totalHeight
        || playMode == 1 && actionCount == firstTeam.totalHeight
        || playMode == 3*1&& actionCount == firstTeam.totalHeight) {
      setSelected(true);
    }
  }

  public void updateTurn(boolean aP) {
    if (aP) {
      if (playMode == 0) {
        for (int a = secondTeam.widgets.size() - 1; a >= 0; a--) {
          Unit e = secondTeam.pileAt(a);

          e.runAi();
        }
        focus = null;
      } else {
        setSelected(aP);
      }
    } else {
      if (playMode == 0) {
        for (int a = firstTeam.widgets.size() - 1; a >= 0; a--) {
          Unit e = firstTeam.pileAt(a);

          e.runAi();
        }
        enemyFocus = null;
      } else {
        setSelected(aP);
      }
    }
  }

  private void handleCommandMenu() {
    if ((animIndex & 0x80) != 0) {
     pauseRequested = true;
     return;
    } else if ((animIndex & 0x01) != 0) {
      if (--kind < 0) {
        kind = 3;
      }
    } else if ((animIndex & 0x02) != 0) {
      if (++kind == 4) {
        kind = 0;
      }
    } else if ((animIndex & 0x20) != 0 || (animIndex & 8) != 0) {
      if (firstTeam.findReadyUnit(false)
          && selectedUnit.isReady()
          && (selectedUnit.hasAnyTarget() || selectedUnit.isHealer())) {
        if (!isRunning || levelNumber > 43) {
          changeState(4);

        }
      }
    } else if ((animIndex & 0x40) != 0 && selectedUnit.isReady()
        && (selectedUnit.hasAnyTarget() || selectedUnit.isHealer())) {
      if (!isRunning || levelNumber > 43) {
        selectNextUnit();

      }
    } else if ((animIndex & 0x10) != 0 || (animIndex & 4) != 0) {
      if (isRunning) {
        if (!canActivate()) {
          return;
        }
      }

      switch (kind) {
      case 0:
        if (selectedUnit.isHealer()) {

          changeState(13);

        } else if (selectedUnit.hasAnyTarget()) {
         changeState(6);
        }
        break;
      case 1:
        if (selectedUnit.isReady()) {
          changeState(7);
        }
        break;
      case 2:
        selectedUnit.recoverPower();
        changeState(15);
        break;


      case 3:
        changeState(22);
        break;

      }


      // the stand-by entry is not remembered as the last menu choice
      if (kind != 2) {
        selectedUnit.lastMenu = kind;
      }

      if (isRunning) {
        if (partner != null) {
          partner.active = false;
        }
      }
    }

    animIndex = 0;
  }

  private void handleCardMenu() {
    short l = ((Battle)firstTeam).leftCount;

    if ((animIndex & 0x80) != 0) {
      pauseRequested = true;
      return;
    } else if ((animIndex & 0x01) != 0) {
      if (--menuIndex < 0) {
        menuIndex = 0;
      }
    } else if ((animIndex & 0x02) != 0) {
      if (++menuIndex == l) {
        menuIndex = (byte) (l - 1);
      }
    } else if ((animIndex & 0x20) != 0 || (animIndex & 8) != 0) {
      if (firstTeam.findReadyUnit(true)) {
        if (!isRunning || levelNumber > 43) {
          changeState(5);
        }
      }
    } else if ((animIndex & 0x10) != 0 ) {
      Battle com = firstTeam.cardAt(menuIndex);
      if (selectedUnit.canTarget(com) && isAllowed(com.kind)) {
        selectedUnit.target = com;
        if (com.needsConfirm) {
          changeState(11);
        } else {
          if (com.active) {
            changeState(9);
           } else {
            selectedUnit.attackTarget(null);
           changeState(14);
          }
        }
      }
    }

    animIndex = 0;
  }

  private void handleTargetMenu() {
    // one entry per choice plus a final cancel entry
    int insertPos = matchBuffer.length + 1;

    if ((animIndex & 0x01) != 0) {
      if (--menuIndex < 0) {
        menuIndex = (byte) (insertPos - 1);
      }
    } else if ((animIndex & 0x02) != 0) {
      if (++menuIndex == insertPos) {
        menuIndex = 0;
      }
    } else if ((animIndex & 0x10) != 0) {
      if (menuIndex < insertPos - 1) {
        pickerUnit.selectWeapon(menuIndex);
        Battle t2 = (Battle) targetUnit.target;
        t2.secondary.currentScriptId = -1;
      } else {
        targetUnit.unblock();
      }
      changeState(18);
    }

    animIndex = 0;
  }

  private void handleStatusScroll() {
    if ((animIndex & 0x01) != 0) {
      if (contentHeight >= instanceCount) {
        contentHeight -= instanceCount;
      }
    } else if ((animIndex & 0x02) != 0) {
      if (Math.max(firstTeam.unitCount, secondTeam.unitCount)
          - contentHeight > instanceCount) {
        contentHeight += instanceCount;
      }
    } else if ((animIndex & 0x20) != 0) {
      changeState(5);
    }

    animIndex = 0;
  }

  private void handleCursorInput() {
    if ((animIndex & 0x80) != 0) {
      pauseRequested = true;
      return;
    }

    // the cursor moves at most once every 90 ms
    long s = System.currentTimeMillis();
    if (s < nextMoveTime) {
      return;
    }
    nextMoveTime = s + 90;

    int x = cursor.posX;
    int y = cursor.posY;


    if ((animIndex & 0x08) != 0) { // left
      cursor.posX -= 20;
      cursor.posY -= 10;


    } else if ((animIndex & 0x04) != 0) { // right
      cursor.posX += 20;
      cursor.posY += 10;


    } else if ((animIndex & 0x01) != 0) { // up
      cursor.posX += 20;
      cursor.posY -= 10;

    } else if ((animIndex & 0x02) != 0) { // down
      cursor.posX -= 20;
      cursor.posY += 10;

    } else if ((animIndex & 0x20) != 0) {
      if (isRunning && levelNumber <= 43) {
        return;
      }
      switch (state) {
      case 7:
        startMoveTo(selectedUnit, 5);
        break;
      case 10:
      case 12:
        {

          Unit att = selectedUnit;
          if (selectedUnit.isHealer()) {
            startMoveTo(att, 5);

          } else {
            startMoveTo(att, 6);
          }
        }
        break;
      }
      animIndex &= ~0x20;
    } else if ((animIndex & 0x40) != 0) {

      switch (state) {
      case 4:
      case 7:
        selectNextUnit();
        break;
      case 10:
        selectNextTarget();
        break;
      }

    } else if ((animIndex & 0x10) != 0) {

      switch (state) {
      case 4:
        if (firstTeam.findSelectableUnit(cursor) != null) {
          this.selectedUnit = firstTeam.selectedUnit;
          changeState(5);
        }

        break;
      case 7:
        if (firstTeam.findSelectableUnit(cursor) != null && !isRunning) {
          changeState(4);

        } else if (Unit.isHighlighted(cursor)) {


          // during the tutorial only the prescribed tile is accepted
          if (!isRunning
              || (levelNumber == 5 ? (cursor.cellX == 16 && cursor.cellY == 25)
                  : (levelNumber == 20 ? (cursor.cellX == 16 && cursor.cellY == 19)
                  : (levelNumber == 23 ? (cursor.cellX == 12 && cursor.cellY == 20)
                  : (levelNumber != 29 || (cursor.cellX == 20 && cursor.cellY == 24)))))) {

            this.selectedUnit.moveTo(cursor.posX, cursor.posY);


            changeState(8);

          }
        }

        break;

      case 10:

        if (inAttackRange(cursor)) {

          if (this.selectedUnit.isHealer()) {
            this.selectedUnit.counterAttack(secondTeam.findFirstSprite(cursor));
          } else {
            this.selectedUnit.attackTarget(cursor);

          }
          changeState(14);

        }
        break;
      }
      animIndex &= ~0x10;
    }


    if (state == 7 * 1 || state == 10 * 1) {
      Battle t = this.selectedUnit;
      t.setDirection(t.posX - cursor.posX, t.posY
          - cursor.posY, 0);
    }

    // keep the cursor inside the map
    if (cursor.posX < -cursor.getLeftEdge()
        || cursor.posX > worldView.totalWidth - cursor.getRightEdge()
        || cursor.posY < -cursor.getFrameHeight()
        || cursor.posY > worldView.totalHeight - cursor.getFrameWidth()) {
      cursor.posX = x;
      cursor.posY = y;
    }

    cursor.step();

    updateSelection2();
  }

  public void updateSelection2() {


    Unit highlightedUnit;
    if ((highlightedUnit = findUnitAt(cursor)) != null) {
      if ((highlightedUnit.kind & 4) != 0) {
        if (state == 1 * 1 || state == 4 * 1 || state == 5 * 1) {
          enemyFocus = highlightedUnit;
        }
        focus = null;
      } else {

        if (state == 4 * 1) {
          enemyFocus = null;
        }
        focus = highlightedUnit;
      }
    } else {

      if (state == 4 * 1 || state == 18 * 1) {
        enemyFocus = null;
      }
      focus = null;
    }


    if (state == 7 || state == 10 || state == 8 || state == 12) {
      if (cursor.sameCell(selectedUnit) && selectedUnit.isReady()
          || inAttackRange(cursor)) {
        cursor.setScript(2);
      } else {
        if (Unit.isHighlighted(cursor)) {
          cursor.setScript(0);
        } else {
          cursor.setScript(1);
        }
      }
    } else {
      refreshHighlights();
    }
  }

  private void handleStartInput() {
    if ((animIndex & 0x10) != 0) {
      clearText();

      if (isRunning) {
        advanceScript();
      }

      state = nextState;

      if (DemoScreen.isDown) {

        DemoScreen.cheatTextIndex++;
        if (DemoScreen.cheatTextGroup == 5 && DemoScreen.cheatTextIndex >= 39) {

          DemoScreen.cheatTextIndex = 0;

          DemoScreen.cheatTextGroup++;

        } else if (DemoScreen.cheatTextGroup == 6 && DemoScreen.cheatTextIndex >= 102) {

          DemoScreen.isDown = false;

        }

        setText(LoadScreen.getText(DemoScreen.cheatTextGroup, DemoScreen.cheatTextIndex), 0);
      }
    }
    animIndex = 0;
  }

  private void handleResultInput() {
    if ((animIndex & 0x01) != 0) {

      if (baseFrame > 0) baseFrame--;

    } else if ((animIndex & 0x02) != 0 ) {

      if (canIncrease) baseFrame++;

    } else if ((animIndex & 0x10) != 0 ) {
      clearText();
      if (state == 32 * 1 && DemoScreen.sceneIndex < LoadScreen.sceneCount-1) {
        changeState(38);
      } else {
        changeState(2);
      }
    }
    animIndex = 0;
  }

  // Maps a key code to the internal key bit mask
  private int mapKey(int keyCode) {
    if (textLines != null && !altMode) {
      switch (keyCode) {
      case -7:
        if (state == 27) {
          return 32;
        }
        if (state != 1 && state != 25 && nextScreen != 0 && state != 32 && state != 29) {
          break;
        }
        return 0;
      case -5:
      case 0:
      case 53:
        break;
      case -4:
      case 54:
        return 4;
      case -3:
      case 52:
        return 8;
      case -2:
      case 56:
        return 2;
      case -1:
      case 50:
        return 1;
      default:
        return 0;
      }
      return 16;
    }
    switch (keyCode) {
    case -7:
      return 32;
    case -6:
      return 256;
    case -5:
    case 53:
      return 16;
    case -4:
    case 54:
      return 4;
    case -3:
    case 52:
      return 8;
    case -2:
    case 56:
      return 2;
    case -1:
    case 50:
      return 1;
    case 42:
      return 128;
    case 48:
      return 64;
    default:
      return 0;
    }
  }

  private void selectNextUnit() {
    Unit s;
    if ((s = nextInList(firstTeam.widgets, firstTeam.selectedUnit, false)) != null) {
      firstTeam.selectedUnit = s;
      selectedUnit = s;
      startMoveTo(selectedUnit, 5);
    }
  }

  private void selectNextTarget() {
    Unit s;
    if ((s = nextInList(affected, pickedTarget, true)) != null) {
      pickedTarget = s;
      cursor.posX = s.posX;
      cursor.posY = s.posY;
      cursor.step();
      updateSelection2();
      Battle t = this.selectedUnit;
      t.setDirection(t.posX - cursor.posX, this.selectedUnit.posY
          - cursor.posY, 0);
    }
  }

  // Returns the unit after current in the list that is ready (or any unit when any is set)
  public static Unit nextInList(Vector list, Unit current, boolean any) {
    int size;
    int i = size = list.size();
    byte index = 0;
    for (int k = 0; k < i; k++) {
      if (current == (Unit) list.elementAt(k)) {
        index = (byte) k;
      }
    }
    while (--i >= 0) {
      if (++index >= size) {
        index = 0;
      }
      if ((current = (Unit) list.elementAt(index)).isReady() || any) {
        return current;
      }
    }
    return null;
  }

  private static Unit findUnitAt(Battle place) {
    Unit s;
    if ((s = firstTeam.findFirstSprite(place)) == null) {
      s = secondTeam.findFirstSprite(place);
    }
    return s;
  }

  public void changeState(int newState) {
    switch (newState) {
    case 2:
      secondTeam.resetFrame();
      firstTeam.resetFrame();
      tryStartNext();
      return;
    case 3:
      enemyFocus = null;
      if (firstTeam.findReadyUnit(true)) {
        this.selectedUnit = firstTeam.selectedUnit;
        startMoveTo(this.selectedUnit, 5);
        refreshHighlights();
        return;
      }
      nextState = 17;
      changeState(24);
      return;
    case 5:
      if (pendingScript >= 0) {
        queueTone(pendingScript, (short) 0, (short) 0);
        pendingScript = -1;
        newState = 1;
        nextState = 5;
      }
      kind = this.selectedUnit.lastMenu;
      break;
    case 6:
      menuIndex = 0;
      break;
    case 7:
      {
        Unit unit = this.selectedUnit;
        unit.collectCandidates(unit.effectiveRange(), 14);
        break;
      }
    case 9:
      {
        pickedTarget = null;
        this.selectedUnit.countReachable();
        changeState(10);
        selectNextTarget();
        return;
      }
    case 13:
      pickedTarget = null;
      this.selectedUnit.countAffected(8);
      changeState(10);
      selectNextTarget();
      return;
    case 15:
      if (this.selectedUnit.isReady() && !this.selectedUnit.justRecovered) {
        changeState(5);
        return;
      }
      this.selectedUnit.recoverPower();
      nextState = 17;
      changeState(24);
      return;
    case 16:
      enemyFocus = pickerUnit;
      menuIndex = 0;
      break;
    case 17:
      enemyFocus = null;
      if (secondTeam.findReadyUnit(true)) {
        resolved = false;
        phase = 0;
        focus = pendingState = secondTeam.selectedUnit;
        startMoveTo(pendingState, 18);
        return;
      }
      if (firstTeam.findReadyUnit(false)) {
        nextState = 3;
        changeState(24);
        return;
      }
      if (bothReady()) {
        changeState(19);
      }
      return;
    case 19:
      score++;
      firstTeam.dealRound(true);
      secondTeam.dealRound(true);
      contentHeight = 0;
      if (playMode == 2) {
        actionCount = 0;
      }
      break;
    case 22:
      contentHeight = 0;
      break;
    case 33:
      setTextFromBytes(secondTeam.mapData, 33);
      break;
    case 37:
      ((Battle) firstTeam.pileByType(baseAttack)).setScript(1);
      break;
    case 38:
      prepareNext();
      break;
    default:
      break;
    }
    state = newState;
    // tutorial steps that advance when a given state is entered
    if (isRunning) {
      switch (state) {
      case 5:
        if (levelNumber != 11 && levelNumber != 17 && (levelNumber != 20 || score != 2) && (levelNumber != 24 || score != 3)
            && levelNumber != 48 && levelNumber != 30 && levelNumber != 32 && levelNumber != 34 && levelNumber != 38
            && levelNumber != 40) {
          break;
        }
        advanceScript();
        return;
      case 6:
        if (levelNumber == 13) {
          advanceScript();
          return;
        }
        break;
      case 7:
        if (levelNumber == 3) {
          advanceScript();
          return;
        }
        break;
      case 10:
        if (levelNumber != 15 && levelNumber != 33) {
          break;
        }
        advanceScript();
        return;
      case 16:
        if (levelNumber == 60) {
          advanceScript();
        }
        break;
      case 18:
        if (levelNumber != 6 && levelNumber != 45) {
          break;
        }
        advanceScript();
        return;
      default:
        break;
      }
    }
  }

  private static boolean bothReady() {
    if (firstTeam.isFinished() && secondTeam.isFinished()) {
      return true;
    }
    return false;
  }


    private void tryStartNext() {
        if (DemoScreen.sceneIndex == LoadScreen.sceneCount - 1 && this.score == 10) {
            Battle view = secondTeam;
            view.selectedUnit = view.createUnit((byte) 7);
            this.focus = pendingState = secondTeam.selectedUnit;
            secondTeam.addUnit((byte) 14, false);
            pendingState.target = getUnit((byte) 14);
            this.phase = 0;
            this.startMoveTo(pendingState, 18);
            return;
        }
        this.changeState(3);
    }

    private void moveTowardTarget() {
        boolean fastPan = false;
        switch (state) {
            case 4:
            case 6:
            case 7:
            case 10:
                this.posX = cursor.posX;
                this.posY = cursor.posY;
                fastPan = true;
                break;
            case 8:
                this.posX = this.selectedUnit.posX;
                this.posY = this.selectedUnit.posY;
                break;
            case 18:
                this.posX = pendingState.posX;
                this.posY = pendingState.posY;
                break;
            case 23:
                this.posX = cursor.posX;
                this.posY = cursor.posY;
                break;
            default:
                break;
        }
        int oldViewX = this.viewX;
        int oldViewY = this.viewY;
        int dx = this.posX - this.viewX;
        int dy = this.posY - this.viewY;
        if (fastPan) {
            if (dx - 20 < -centerX) {
                this.viewX -= 20;
            } else if (dx + 20 > centerX) {
                this.viewX += 20;
            }
            if (dy - 10 < -centerY) {
                this.viewY -= 10;
            } else if (dy + 10 > centerY) {
                this.viewY += 10;
            }
        } else {
            if (Math.abs(dx) < moveSpeed) {
                this.viewX = this.posX;
            } else if (dx > 0) {
                this.viewX += moveSpeed;
            } else {
                this.viewX -= moveSpeed;
            }
            if (Math.abs(dy) < moveSpeed) {
                this.viewY = this.posY;
            } else if (dy > 0) {
                this.viewY += moveSpeed;
            } else {
                this.viewY -= moveSpeed;
            }
        }
        if (this.viewX < this.boundLeft) {
            this.viewX = this.boundLeft;
        } else if (this.viewX > this.boundRight) {
            this.viewX = this.boundRight;
        }
        if (this.viewY < this.boundTop) {
            this.viewY = this.boundTop;
        } else if (this.viewY > this.visibleCount) {
            this.viewY = this.visibleCount;
        }
        if (oldViewX == this.viewX && oldViewY == this.viewY) {
            if (state == 23) {
                this.changeState(this.nextState);
                this.updateSelection2();
                return;
            }
            if (state == 8 || state == 18 && this.phase == 12) {
                setScanStart(0);
            }
            return;
        }
        this.refreshView();
    }

    private void startMoveTo(Battle target, int next) {
        this.nextState = next;
        cursor.posX = target.posX;
        cursor.posY = target.posY;
        cursor.step();
        this.changeState(23);
    }

    private void refreshView() {
        worldView.moveView(this.viewX - centerX, this.viewY - centerY);
        this.centerOn(40, 40);
    }

    public static short queueTone(int slot, short x, short y) {
        if (slot >= 0 && !hasSound(prefetchData[slot])) {
            short[] script = prefetchData[slot];
            short result = script[6];
            script[0] = 7;
            script[2] = 0;
            script[1] = 0;
            script[3] = x;
            script[4] = y;
            if (result > 1) {
                return 0;
            }
            return result;
        }
        return -1;
    }

    public static boolean hasSound(short[] script) {
        if (script != null && script[0] > 0) {
            return true;
        }
        return false;
    }

    // Script layout: [0] read position, [1] wait ticks, [2] loop count, [5] loop limit; commands start at index 7.
    private void playSoundQueue(int slot) {
        if (slot == this.lastSound) {
            return;
        }
        boolean stepped = false;
        short[] script;
        if ((script = prefetchData[slot]) != null && script[0] > 0) {
            while (--script[1] == -1) {
                stepped = true;
                if (this.toneActive) {
                    this.textLines = null;
                    this.toneActive = false;
                }
                if (script[0] == script.length) {
                    if (++script[2] >= script[5] && script[5] > 0) {
                        script[0] = 0;
                        if (slot == goalY || slot == sfxId) {
                            goalY = -1;
                            sfxId = -1;
                            this.processCommands();
                        }
                        return;
                    }
                    script[0] = 7;
                    script[1] = 0;
                }
                short command = script[script[0]++];
                script[1] = script[script[0]++];
                switch (command) {
                    case 1:
                        {
                            short textIndex = script[script[0]++];
                            switch (script[script[0]++]) {
                                case 0:
                                    this.toneActive = false;
                                    break;
                                case 1:
                                    this.toneActive = true;
                                    break;
                                default:
                                    break;
                            }
                            short textParam = script[script[0]++];
                            this.setText(LoadScreen.getText(script[script[0]++], textIndex), textParam);
                            break;
                        }
                    case 3:
                        if (script[script[0]++] == 1) {
                            isRunning = true;
                        } else {
                            isRunning = false;
                        }
                        if ((levelNumber = script[script[0]++]) == 0) {
                            this.enemyFocus = this.selectedUnit = firstTeam.pileAt(0);
                            this.focus = secondTeam.pileAt(0);
                        }
                        break;
                    case 4:
                        {
                            short scriptId = script[script[0]++];
                            short placement;
                            switch (placement = script[script[0]++]) {
                                case 0:
                                    this.partner.posX = 45 - this.partner.getLeftEdge();
                                    this.partner.posY = 2 + getFontHeight(2) + 3;
                                    break;
                                case 1:
                                    this.partner.posX = screenWidth - 10 - 40 - this.partner.getRightEdge();
                                    this.partner.posY = DemoScreen.height - 4 - 3 - 6 - 6;
                                    break;
                                case 2:
                                    this.partner.posX = 45 - this.partner.getLeftEdge();
                                    this.partner.posY = 2 + getFontHeight(2) + 3 + 4;
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                    {
                                        int rowHeight = getFontHeight(0) + 1;
                                        this.partner.posX = 5 + computeMaxItemWidth();
                                        this.partner.posY = 40 + rowHeight * (placement - 3) + rowHeight / 2;
                                        break;
                                    }
                                default:
                                    break;
                            }
                            if (scriptId >= 0) {
                                this.partner.active = true;
                                this.partner.setScript(scriptId);
                                break;
                            }
                            this.partner.active = false;
                            break;
                        }
                    case 5:
                        setHitFlag(script[script[0]++], script[script[0]++], false);
                        break;
                    case 6:
                        {
                            byte unitType = (byte) script[script[0]++];
                            Battle view = firstTeam;
                            if (unitType == 18) {
                                view.addUnit(unitType, true);
                            } else {
                                view.addUnit(unitType, false);
                            }
                            this.setTextFromBytes(new byte[]{unitType}, 32);
                            this.counter++;
                            break;
                        }
                    case 8:
                        {
                            short groupId = script[script[0]++];
                            boolean show;
                            if (script[script[0]++] > 0) {
                                show = true;
                            } else {
                                show = false;
                            }
                            if (groupId != 11 && groupId != 12 && groupId != 13) {
                                setGroupVisible(this.sprites, groupId, show);
                                break;
                            }
                            setGroupVisible(this.neighbors, groupId, show);
                            break;
                        }
                    default:
                        break;
                }
                if (this.holdFrame) {
                    script[1] = 0;
                }
            }
            if (this.holdFrame && !stepped) {
                script[1] = 0;
            }
        }
    }

    private static void setGroupVisible(Battle[] group, short groupId, boolean show) {
        for (int i = 0; i < group.length; ++i) {
            if (group[i].id == groupId) {
                group[i].active = show;
                if (show && isRunning) {
                    group[i].setScript(1);
                }
                break;
            }
        }
    }

    private static void setHitFlag(int col, int row, boolean on) {
        int count = hitCells.length;
        for (int i = 0; i < count; i += 2) {
            int cell;
            if ((cell = hitCells[i]) != -1 && ((cell & 0xfff) == col && (cell & 0xfff000) >> 12 == row)) {
                if (on) {
                    hitCells[i + 1] |= 0x100000;
                    return;
                }
                hitCells[i + 1] &= ~0x100000;
                return;
            }
        }
    }

    // Each hit cell takes two ints: packed position and script slot, then packed size and flags.
    public static int checkHitTarget(Unit unit) {
        int col = unit.posX / 20;
        int row = unit.posY / 20;
        int count = hitCells.length;
        int index = 0;
        int flags = 0;
        while (index < count) {
            int cell;
            if ((cell = hitCells[index++]) == -1) {
                index++;
                continue;
            }
            int info = hitCells[index++];
            int left = cell & 0xfff;
            int top = (cell & 0xfff000) >> 12;
            int scriptSlot = cell >> 24 & 0xff;
            int height = info & 0x3f;
            int width = (info & 0xfc0) >> 6;
            if (((flags = info >> 15) & 0x20) == 0) {
                flags = 0;
                continue;
            }
            if (scriptSlot < 0 || col < left || row < top || col >= left + width || row >= top + height) {
                flags = 0;
                continue;
            }
            if ((flags & 1) != 0) {
                actionCount |= 1 << unit.type;
                unit.recoverPower();
                unit.deactivate();
                current.changeState(17);
            } else if ((flags & 2) != 0) {
                actionCount |= 1 << unit.type;
            } else if ((flags & 4) != 0) {
                if (state != 18) {
                    actionCount = firstTeam.totalHeight;
                } else {
                    current.setSelected(false);
                }
                hitCells[index - 1] &= ~0x100000;
            } else {
                queueTone(scriptSlot, (short) left, (short) top);
            }
            break;
        }
        return flags;
    }

    public void centerOn(int width, int height) {
        this.paintRect(this.viewX, this.viewY, width, height);
    }

    public void paintRect(int x, int y, int width, int height) {
        resetScan();
        width = centerX + width;
        height = centerY + height;
        for (int i = 0; i < this.sprites.length; i++) {
            this.sprites[i].contains(x, y, width, height);
        }
        for (int i = 0; i < this.overlays.length; i++) {
            this.overlays[i].contains(x, y, width, height);
        }
        firstTeam.updateAll(x, y, width, height);
        secondTeam.updateAll(x, y, width, height);
        setScanStart(0);
    }

    private void updateMachine() {
        switch (this.phase) {
            case 0:
                if (pendingState.isHealer()) {
                    this.setAiState(4);
                    return;
                }
                if (pendingState.hasAnyTarget() && !this.quitting) {
                    if (pendingState.target == null) {
                        this.setAiState(1);
                        return;
                    }
                    this.setAiState(3);
                    return;
                }
                if (pendingState.isReady()) {
                    this.setAiState(7);
                    return;
                }
                pendingState.recoverPower();
                this.setAiState(14);
                return;
            case 1:
                if (isRunning && (levelNumber == 56 || levelNumber == 59)) {
                    pendingState.target = getUnit((byte) 7);
                    this.advanceScript();
                } else {
                    pendingState.chooseTarget();
                }
                this.setAiState(3);
                return;
            case 2:
                {
                    Battle target = pendingState.partnerUnit = firstTeam.findNearest(pendingState);
                    int distance = Unit.manhattan(pendingState.cellX, pendingState.cellY, target.cellX, target.cellY);
                    pendingState.chooseStrongestTarget(distance);
                    this.setAiState(3);
                    return;
                }
            case 3:
                if (pendingState.target != null) {
                    if (pendingState.target.active) {
                        if (pendingState.countReachable() > 0) {
                            this.setAiState(6);
                            return;
                        }
                        if (pendingState.isReady()) {
                            this.setAiState(7);
                            return;
                        }
                        if (this.prevState != 0 && this.prevState != 1) {
                            pendingState.recoverPower();
                            this.setAiState(14);
                            if (isRunning && (levelNumber == 30 || levelNumber == 36)) {
                                this.advanceScript();
                            }
                            return;
                        }
                        this.setAiState(2);
                        return;
                    }
                    pendingState.attackTarget(null);
                    this.setAiState(13);
                    return;
                }
                this.quitting = true;
                this.setAiState(14);
                return;
            case 4:
                if (pendingState.countAffected(4) > 0) {
                    this.setAiState(5);
                    return;
                }
                if (pendingState.isReady()) {
                    this.setAiState(7);
                    return;
                }
                pendingState.recoverPower();
                this.setAiState(14);
                if (isRunning && levelNumber == 8) {
                    this.advanceScript();
                    return;
                }
                break;
            case 5:
                this.enemyFocus = (Unit) affected.elementAt(0);
                pendingState.counterAttack(this.enemyFocus);
                this.setAiState(14);
                return;
            case 6:
                {
                    Unit victim = (Unit) affected.elementAt(0);
                    this.enemyFocus = victim;
                    int distance = Unit.manhattan(pendingState.cellX, pendingState.cellY, victim.cellX, victim.cellY);
                    if (pendingState.target.cardValue > distance && randomBelow(100) < 30 && pendingState.isReady()) {
                        this.setAiState(7);
                        return;
                    }
                    if (victim.hasPendingAction() && pendingState.target.canSwitchTarget()) {
                        if (affected.size() > 1) {
                            for (int i = 0; i < affected.size(); i++) {
                                Unit other;
                                if (!(other = (Unit) affected.elementAt(i)).hasPendingAction()) {
                                    pendingState.attackTarget(other);
                                    this.setAiState(13);
                                    return;
                                }
                            }
                        }
                        this.quitting = true;
                        if (!pendingState.isReady()) {
                            pendingState.recoverPower();
                        }
                        this.setAiState(14);
                        return;
                    }
                    pendingState.attackTarget(victim);
                    this.setAiState(13);
                    return;
                }
            case 7:
                {
                    Unit mover = pendingState;
                    mover.collectCandidates(mover.effectiveRange(), 14);
                    switch (pendingState.mode) {
                        case 1:
                        case 2:
                            {
                                boolean sameColumn = pendingState.mode == 1;
                                this.lastNode = findFarthestNode(pendingState.cellX, pendingState.cellY, sameColumn, false);
                                this.setAiState(11);
                                return;
                            }
                        case 6:
                            this.setAiState(10);
                            return;
                        case 7:
                            if (isRunning) {
                                if (levelNumber == 8) {
                                    this.lastNode = new Node(18, 25, 0, null);
                                    this.setAiState(11);
                                    return;
                                }
                                if (levelNumber == 20) {
                                    this.lastNode = new Node(18, 21, 0, null);
                                    this.setAiState(11);
                                    pendingState.mode = 4;
                                    return;
                                }
                                return;
                            }
                            pendingState.mode = 4;
                            return;
                        default:
                            this.setAiState(8);
                            return;
                    }
                }
            case 8:
                {
                    if (pendingState.partnerUnit == null || --pendingState.retargetDelay == 0) {
                        pendingState.retargetDelay = 3;
                        pendingState.partnerUnit = firstTeam.findNearest(pendingState);
                    }
                    Battle target = pendingState.partnerUnit;
                    Unit.manhattan(pendingState.cellX, pendingState.cellY, target.cellX, target.cellY);
                    this.setAiState(9);
                    return;
                }
            case 9:
                if (pendingState.isReady()) {
                    Battle target = pendingState.partnerUnit;
                    int distance = Unit.manhattan(pendingState.cellX, pendingState.cellY, target.cellX, target.cellY);
                    byte reach;
                    if (pendingState.target != null) {
                        reach = pendingState.target.cardValue;
                    } else {
                        reach = pendingState.speed;
                    }
                    int keepAway;
                    if (pendingState.mode == 4) {
                        keepAway = 0;
                    } else {
                        if (pendingState.mode == 5) {
                            this.lastNode = findFarthestNode(target.cellX, target.cellY, true, true);
                            this.setAiState(11);
                            return;
                        }
                        if (reach > 0 && reach < distance && randomBelow(100) < 80) {
                            keepAway = reach - 1;
                        } else if (reach > distance && randomBelow(100) < 20) {
                            keepAway = reach - 1;
                        } else {
                            if (pendingState.hasAnyTarget() || !pendingState.isReady() || randomBelow(100) >= 20) {
                                pendingState.recoverPower();
                                this.setAiState(14);
                                return;
                            }
                            keepAway = pendingState.effectiveRange() * 2;
                        }
                    }
                    this.lastNode = findNodeAtDistance(target.cellX, target.cellY, keepAway);
                    if (this.lastNode != null) {
                        this.setAiState(11);
                        return;
                    }
                    pendingState.recoverPower();
                    this.setAiState(14);
                    return;
                }
                pendingState.recoverPower();
                this.setAiState(14);
                return;
            case 11:
                if (pendingState.findPath(this.lastNode.col, this.lastNode.row) > 1) {
                    this.setAiState(12);
                    return;
                }
                pendingState.recoverPower();
                this.setAiState(14);
                return;
            case 12:
                if (pendingState.tryAutoEnd()) {
                    if (this.cardSuit == 3) {
                        checkHitTarget(pendingState);
                    }
                    this.setAiState(14);
                    return;
                }
                break;
            case 13:
                pendingState.update();
                if (pendingState.isIdle()) {
                    this.timer = 0;
                    pendingState.target = null;
                    this.setAiState(14);
                    return;
                }
                break;
            case 14:
                if (pendingState.needsRedraw()) {
                    this.setAiState(0);
                    return;
                }
                this.timer = 0;
                pendingState.recoverPower();
                this.nextState = 3;
                this.changeState(24);
                break;
            default:
                break;
        }
    }

    private void setAiState(int next) {
        this.prevState = this.phase;
        this.phase = next;
        if (next == 13) {
            this.timer = 60;
        }
    }

    private static Node findNodeAtDistance(int col, int row, int minDistance) {
        int best = Integer.MAX_VALUE;
        Node found = null;
        for (int i = 0; i < Unit.highlights.size(); i++) {
            Node node = (Node) Unit.highlights.elementAt(i);
            int distance;
            if ((distance = Unit.manhattan(col, row, node.col, node.row)) > minDistance && distance < best
                    && (node.col != pendingState.cellX || node.row != pendingState.cellY)) {
                best = distance;
                found = node;
            }
        }
        if (found == null && Unit.highlights.size() > 1) {
            Vector nodes = Unit.highlights;
            found = (Node) nodes.elementAt(randomBelow(nodes.size() - 1));
        }
        return found;
    }

    private static Node findFarthestNode(int col, int row, boolean sameColumn, boolean anyLine) {
        int best = 0;
        Node found = null;
        for (int i = 0; i < Unit.highlights.size(); i++) {
            Node node = (Node) Unit.highlights.elementAt(i);
            int distance;
            if ((anyLine || sameColumn && col == node.col || !sameColumn && row == node.row) && (distance = Unit.manhattan(col, row, node.col, node.row)) > best) {
                best = distance;
                found = node;
            }
        }
        return found;
    }

    public static int randomBelow(int bound) {
        return Math.abs(random.nextInt() % bound);
    }

    // Star entries: bits 0-11 hold x, bits 12-23 y, bits 24-30 a per-star value.
    public static void initStars() {
        starPositions = new int[100];
        for (int i = 0; i < 100; i++) {
            int x = randomBelow(screenWidth);
            int y = randomBelow(screenHeight);
            starPositions[i] = y << 12 | x;
        }
    }

    public static void drawStars(Graphics g, int width, int height, int length) {
        g.setColor(11184895);
        for (int i = 0; i < 100; i++) {
            int star;
            int x = (star = starPositions[i]) & 0xfff;
            int depth = (star & 0x7f000000) >> 24;
            int y = (star & 0xfff000) >> 12;
            x -= 2;
            y += 8;
            if (x < 0 || x > width) {
                x = (x + width) % width;
            }
            if (y > height - (depth << 1)) {
                depth = random.nextInt() & 0x7f;
                g.setColor(13684960);
                g.fillRect(x, y, 2, 2);
                g.setColor(11184895);
                y = 0;
            } else {
                g.drawLine(x - 1, y, x, y - length);
            }
            starPositions[i] = x | y << 12 | depth << 24;
        }
    }

    private void advanceScript() {
        switch (++levelNumber) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
            case 16:
            case 18:
            case 19:
            case 21:
            case 22:
            case 25:
                {
                    queueTone(levelNumber, (short) 0, (short) 0);
                    return;
                }
            case 20:
                this.viewX -= 25;
                this.viewY -= 20;
                this.refreshView();
                return;
            case 23:
                this.viewX += 40;
                this.viewY -= 10;
                this.refreshView();
                return;
            case 29:
            case 30:
            case 31:
            case 33:
            case 35:
            case 37:
            case 39:
            case 41:
                {
                    queueTone(levelNumber - 27, (short) 0, (short) 0);
                    break;
                }
            case 43:
            case 50:
                isRunning = false;
                return;
            case 46:
            case 49:
                {
                    queueTone(levelNumber - 44, (short) 0, (short) 0);
                    return;
                }
            case 57:
                {
                    queueTone(levelNumber - 56, (short) 0, (short) 0);
                    return;
                }
            case 61:
                {
                    queueTone(pendingScript, (short) 0, (short) 0);
                    return;
                }
            default:
                break;
        }
    }



    private boolean canActivate()
    {
        switch (levelNumber)
        {
            case 3:
            case 20:
            case 23:
            case 29:
                if (kind != 1)
                {
                    animIndex = 0;
                    return false;
                }
                if (levelNumber == 29)
                {
                    setGroupVisible(neighbors, (short) 11, true);
                    break;
                }
                if (levelNumber == 20)
                {
                    setGroupVisible(neighbors, (short) 12, true);
                    break;
                }
                if (levelNumber == 23)
                {
                    setGroupVisible(neighbors, (short) 13, true);
                }
                break;
            case 6:
            case 24:
            case 30:
            case 35:
            case 36:
                if (kind != 2)
                {
                    animIndex = 0;
                    return false;
                }
                partner.active = false;
                break;
            case 13:
            case 33:
            case 34:
            case 40:
                if (kind != 0)
                {
                    animIndex = 0;
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    public static boolean isAllowed(byte mode)
    {
        if (isRunning && (levelNumber == 34 && mode == 3 || levelNumber == 40 && mode == 0))
        {
            return false;
        }
        return true;
    }

    private static void updatePlayerState()
    {
        Unit entity;
        if ((entity = firstTeam.findFirstSprite(cursor)) != null && entity.isReady())
        {
            cursor.setScript(2);
            return;
        }
        cursor.setScript(1);
    }

    private void saveState()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(won);
            firstTeam.save(out);
            bytes.close();
            out.close();
            LoadScreen.state3 = bytes.toByteArray();
            if (!LoadScreen.completed && LoadScreen.state1Index <= DemoScreen.sceneIndex || DemoScreen.sceneIndex == LoadScreen.sceneCount - 1)
            {
                LoadScreen.state1Index = DemoScreen.sceneIndex;
                ByteArrayOutputStream bestBytes = new ByteArrayOutputStream();
                DataOutputStream bestOut = new DataOutputStream(bestBytes);
                firstTeam.save(bestOut);
                bestBytes.close();
                bestOut.close();
                LoadScreen.state1 = bestBytes.toByteArray();
            }
            if (won)
            {
                LoadScreen.state2 = LoadScreen.state3;
                if (LoadScreen.storyMode)
                {
                    LoadScreen.state4 = null;
                    return;
                }
            }
            else
            {
                ByteArrayOutputStream progressBytes = new ByteArrayOutputStream();
                DataOutputStream progressOut = new DataOutputStream(progressBytes);
                firstTeam.saveCells(progressOut);
                secondTeam.saveCells(progressOut);
                progressOut.writeInt(score);
                for (int i = 0; i < counters.length; i++)
                {
                    progressOut.writeInt(counters[i]);
                }
                progressOut.writeInt(cursor.posX);
                progressOut.writeInt(cursor.posY);
                progressBytes.close();
                progressOut.close();
                LoadScreen.state4 = progressBytes.toByteArray();
            }
        }
        catch (Exception e)
        {
            return;
        }
    }

    private void restoreState() throws IOException
    {
        inProgress = false;
        if (!LoadScreen.storyMode && LoadScreen.state1 != null)
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(LoadScreen.state1));
            firstTeam.load(in, true);
            in.close();
            return;
        }
        if (LoadScreen.state3 != null)
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(LoadScreen.state3));
            boolean wasFinished = in.readBoolean();
            inProgress = !wasFinished;
            if (!restore)
            {
                firstTeam.pending.removeAllElements();
            }
            firstTeam.load(in, true);
            in.close();
            if (LoadScreen.storyMode && !wasFinished)
            {
                DataInputStream progressIn = new DataInputStream(new ByteArrayInputStream(LoadScreen.state4));
                firstTeam.loadCells(progressIn);
                secondTeam.loadCells(progressIn);
                score = progressIn.readInt();
                for (int i = 0; i < counters.length; i++)
                {
                    counters[i] = progressIn.readInt();
                }
                cursor.posX = progressIn.readInt();
                cursor.posY = progressIn.readInt();
                selectedIndex = -1;
                progressIn.close();
            }
            return;
        }
        if (!LoadScreen.storyMode)
        {
            firstTeam.addUnit((byte) 3, false);
        }
    }

    public static void loadFont(Class owner)
    {
        if (selectFontLanguage())
        {
            String path = fontPath;
            InputStream in = owner.getResourceAsStream(new StringBuffer(path.startsWith("/") ? "/b" : "/b/")
                    .append(path).toString());
            try
            {
                readFonts(new DataInputStream(in));
            }
            catch (Exception e)
            {
                // a missing or broken font file leaves the old fonts in place
            }
            finally
            {
                try
                {
                    in.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /** Picks the font file and letter ranges for the current language; true if the font file changed. */
    public static boolean selectFontLanguage()
    {
        String lang;
        String path;
        if ((lang = DemoScreen.languages[DemoScreen.languageIndex].toLowerCase()).equals("el"))
        {
            path = "/font__el";
            upperFirst = 913;
            upperLast = 937;
            lowerFirst = 945;
            lowerLast = 969;
        }
        else if (lang.equals("ru"))
        {
            path = "/font__ru";
            upperFirst = 1040;
            upperLast = 1071;
            lowerFirst = 1072;
            lowerLast = 1103;
        }
        else
        {
            path = "/font__".concat(lang);
            upperFirst = 65;
            upperLast = 90;
            lowerFirst = 97;
            lowerLast = 122;
        }
        upperRange = upperLast - upperFirst;
        lowerRange = lowerLast - lowerFirst;
        letterRange = upperRange + lowerRange;
        boolean changed;
        if ((changed = !path.equals(fontPath)) && fontImages != null && fontImages.length > 0)
        {
            for (int i = fontImages.length - 1; i > -1; i--)
            {
                fontImages[i] = null;
            }
        }
        fontPath = path;
        return changed;
    }

    public static void readFonts(DataInputStream in)
    {
        try
        {
            selectFontLanguage();
            fontImages = new Image[fontCount = in.readShort()];
            fontShare = new byte[fontCount];
            for (int i = 0; i < fontCount; i += fontShare[i])
            {
                GMIDlet.loadImageFrames(in, fontImages, fontShare, i, -1, false);
            }
            accentFrom = in.readUTF().toCharArray();
            accentTo = in.readUTF().toCharArray();
            if ((accentMark = new byte[in.readShort()]).length > 0)
            {
                in.readFully(accentMark, 0, accentMark.length);
            }
            in.readShort();
            fontExtraChars = new char[fontCount][];
            fontHeight = new byte[fontCount];
            fontOffset = new byte[fontCount];
            fontMarkOffsetX = new byte[fontCount];
            fontLowerMarkY = new byte[fontCount];
            fontUpperMarkY = new byte[fontCount];
            fontUpperOnly = new boolean[fontCount];
            fontOption = new boolean[fontCount];
            fontGlyphs = new byte[fontCount][];
            fontSpacing = new byte[fontCount];
            fontSpaceWidth = new byte[fontCount];
            in.readShort();
            for (int i = 0; i < fontCount; i++)
            {
                int shared = fontShare[i];
                String extra = in.readUTF();
                fontExtraChars[i] = extra.toCharArray();
                fontUpperOnly[i] = false;
                fontGlyphs[i] = null;
                fontSpacing[i] = 0;
                int propertyCount = in.readShort();
                while (--propertyCount >= 0)
                {
                    switch (in.readByte())
                    {
                        case 0:
                            fontUpperOnly[i] = in.readBoolean();
                            continue;
                        case 1:
                        {
                            short glyphBytes = in.readShort();
                            fontGlyphs[i] = new byte[glyphBytes];
                            if (glyphBytes > 0)
                            {
                                in.readFully(fontGlyphs[i]);
                            }
                            fontHeight[i] = (byte) (fontGlyphs[i][3] + fontGlyphs[i][4]);
                            continue;
                        }
                        case 2:
                            fontSpacing[i] = in.readByte();
                            continue;
                        case 3:
                            fontUpperMarkY[i] = in.readByte();
                            continue;
                        case 4:
                            fontHeight[i] = in.readByte();
                            continue;
                        case 5:
                            fontMarkOffsetX[i] = in.readByte();
                            continue;
                        case 6:
                            fontLowerMarkY[i] = in.readByte();
                            continue;
                        case 7:
                            fontOption[i] = in.readByte() != 0;
                            continue;
                        case 8:
                            fontSpaceWidth[i] = in.readByte();
                            continue;
                        default:
                            continue;
                    }
                }
                if (fontSpaceWidth[i] <= 0)
                {
                    fontSpaceWidth[i] = fontGlyphs[i][2];
                }
                // fonts sharing one image also share its metrics
                for (; shared > 1; shared--)
                {
                    i++;
                    fontExtraChars[i] = fontExtraChars[i - 1];
                    fontHeight[i] = fontHeight[i - 1];
                    fontOffset[i] = fontOffset[i - 1];
                    fontUpperOnly[i] = fontUpperOnly[i - 1];
                    fontGlyphs[i] = fontGlyphs[i - 1];
                    fontSpacing[i] = fontSpacing[i - 1];
                    fontSpaceWidth[i] = fontSpaceWidth[i - 1];
                    fontMarkOffsetX[i] = fontMarkOffsetX[i - 1];
                    fontLowerMarkY[i] = fontLowerMarkY[i - 1];
                    fontUpperMarkY[i] = fontUpperMarkY[i - 1];
                    fontOption[i] = fontOption[i - 1];
                }
            }
        }
        catch (Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    public static void drawChars(int font, char[] chars, int offset, int count, int x, int y, int anchor)
    {
        if (fontGlyphs != null && font < fontGlyphs.length)
        {
            Graphics graphics = GMIDlet.graphics;
            Image image = fontImages[font];
            byte markOffsetX = fontMarkOffsetX[font];
            byte lowerMarkY = fontLowerMarkY[font];
            byte upperMarkY = fontUpperMarkY[font];
            boolean upperOnly = fontUpperOnly[font];
            int glyphCount = fontGlyphs[font].length / 5;
            if ((anchor & Graphics.RIGHT) != 0)
            {
                x -= charsWidth(font, chars, 0, count);
            }
            else if ((anchor & Graphics.HCENTER) != 0)
            {
                x -= charsWidth(font, chars, 0, count) >> 1;
            }
            if ((anchor & Graphics.BOTTOM) != 0)
            {
                y -= fontHeight[font];
            }
            else if ((anchor & Graphics.VCENTER) != 0)
            {
                y -= fontHeight[font] >> 1;
                int base = (glyphCount - 10 + 9) * 5;
                y += fontGlyphs[font][base + 3] - upperMarkY;
            }
            else if ((anchor & Graphics.TOP) != 0)
            {
                int base = (glyphCount - 10 + 9) * 5;
                y += fontGlyphs[font][base + 3] - upperMarkY;
            }
            byte spaceWidth = fontSpaceWidth[font];
            int glyph = 0;
            byte spacing = fontSpacing[font];
            int extraBase = letterRange + 2;
            if (upperOnly)
            {
                extraBase = lowerRange + 1;
            }
            int end = offset + count;
            for (int pos = offset; pos < end; pos++)
            {
                int ch = chars[pos];
                if (upperOnly && (ch >= upperFirst && ch <= upperLast || ch >= lowerFirst && ch <= lowerLast
                        || lowerFirst != 97 && ch >= 97 && ch <= 122))
                {
                    ch = toUpper((char) ch);
                }
                else if (lowerFirst != 97 && ch >= 97 && ch <= 122)
                {
                    ch = toUpper((char) ch);
                }
                byte mark = 0;
                boolean upper = ch >= upperFirst && ch <= upperLast;
                boolean lower = false;
                if (!upper && !upperOnly)
                {
                    lower = ch >= lowerFirst && ch <= lowerLast;
                }
                if (!upper && !lower)
                {
                    int accentCount = accentFrom.length;
                    for (int k = 0; k < accentCount; k++)
                    {
                        if (accentFrom[k] == ch)
                        {
                            ch = accentTo[k];
                            mark = accentMark[k];
                            if (upperOnly)
                            {
                                ch = toUpper((char) ch);
                            }
                            break;
                        }
                    }
                    upper = ch >= upperFirst && ch <= upperLast;
                    lower = false;
                    if (!upper && !upperOnly)
                    {
                        lower = ch >= lowerFirst && ch <= lowerLast;
                    }
                }
                if (upper)
                {
                    glyph = ch - upperFirst;
                }
                else if (!lower)
                {
                    if (ch == 32 || ch == 160)
                    {
                        x += spaceWidth + spacing;
                        continue;
                    }
                    int extraCount = fontExtraChars[font].length;
                    int alternative = ch;
                    if (upperOnly)
                    {
                        if (ch == 231)
                        {
                            alternative = 199;
                        }
                        else if (ch == 261)
                        {
                            alternative = 260;
                        }
                        else if (ch == 281)
                        {
                            alternative = 280;
                        }
                        else if (ch == 322)
                        {
                            alternative = 321;
                        }
                    }
                    char[] extras = fontExtraChars[font];
                    for (int k = 0; k < extraCount; k++)
                    {
                        char c;
                        if ((c = extras[k]) == ch || upperOnly && c == alternative)
                        {
                            glyph = k + extraBase;
                            break;
                        }
                    }
                }
                else
                {
                    glyph = ch - lowerFirst + upperRange + 1;
                    if (ch == 105 && mark == 0)
                    {
                        mark = 10;
                    }
                }
                int p = glyph * 5;
                int srcX = fontGlyphs[font][p++] & 0xff;
                int srcY = fontGlyphs[font][p++] & 0xff;
                byte width = fontGlyphs[font][p++];
                byte height = fontGlyphs[font][p++];
                int offsetY = fontGlyphs[font][p];
                graphics.drawRegion(image, srcX, srcY, width, height, 0, x, y + offsetY, Graphics.TOP | Graphics.LEFT);
                if (mark > 0)
                {
                    // marks are stored as the last glyphs of the table
                    int m = (glyphCount - 10 + (mark > 1 ? mark - 1 : 1)) * 5;
                    int markX = fontGlyphs[font][m++] & 0xff;
                    int markY = fontGlyphs[font][m++] & 0xff;
                    byte markWidth = fontGlyphs[font][m++];
                    byte markHeight = fontGlyphs[font][m];
                    int shift;
                    if (mark == 1)
                    {
                        shift = width - markWidth + 2 >> 1;
                    }
                    else if (mark == 2)
                    {
                        shift = width - markWidth;
                    }
                    else
                    {
                        shift = width - markWidth + 1 >> 1;
                    }
                    int markLeft = shift + markOffsetX;
                    if (lower)
                    {
                        offsetY += lowerMarkY;
                    }
                    else
                    {
                        offsetY += upperMarkY;
                    }
                    graphics.drawRegion(image, markX, markY, markWidth, markHeight, 0, x + markLeft, y + offsetY - markHeight, Graphics.TOP | Graphics.LEFT);
                }
                x += width + spacing;
            }
        }
    }

    private static int copyToBuffer(String text)
    {
        int length = text.length();
        if (textBuffer.length < length)
        {
            textBuffer = new char[length];
        }
        text.getChars(0, length, textBuffer, 0);
        return length;
    }

    public static void drawString(int font, String text, int x, int y, int anchor)
    {
        int length = copyToBuffer(text);
        drawChars(font, textBuffer, 0, length, x, y, anchor);
    }

    public static int stringWidth(int font, String text)
    {
        if (fontGlyphs != null && font < fontGlyphs.length)
        {
            int width = 0;
            int length = text.length();
            for (int i = 0; i < length; i++)
            {
                width += charWidth(font, text.charAt(i));
            }
            return width - fontSpacing[font];
        }
        return -1;
    }

    public static int charsWidth(int font, char[] chars, int start, int end)
    {
        if (start > chars.length)
        {
            return 0;
        }
        int width = 0;
        for (; start < end; start++)
        {
            width += charWidth(font, chars[start]);
        }
        return width - fontSpacing[font];
    }

    public static int charWidth(int font, char ch)
    {
        if (fontGlyphs != null && font < fontGlyphs.length)
        {
            boolean upperOnly = fontUpperOnly[font];
            int glyph = 0;
            boolean upper = ch >= upperFirst && ch <= upperLast;
            boolean lower = false;
            if (!upper && !upperOnly)
            {
                lower = ch >= lowerFirst && ch <= lowerLast;
            }
            if (!upper && !lower)
            {
                int accentCount = accentFrom.length;
                for (int k = 0; k < accentCount; k++)
                {
                    if (accentFrom[k] == ch)
                    {
                        ch = accentTo[k];
                        break;
                    }
                }
            }
            if (upperOnly && (ch >= upperFirst && ch <= upperLast || ch >= lowerFirst && ch <= lowerLast
                    || lowerFirst != 97 && ch >= 'a' && ch <= 'z'))
            {
                ch = toUpper(ch);
            }
            else if (lowerFirst != 97 && ch >= 'a' && ch <= 'z')
            {
                ch = toUpper(ch);
            }
            if (ch >= upperFirst && ch <= upperLast)
            {
                glyph = ch - upperFirst;
            }
            else
            {
                if (ch < lowerFirst || ch > lowerLast)
                {
                    if (ch != ' ' && ch != '\u00a0')
                    {
                        char[] extras;
                        int length = (extras = fontExtraChars[font]).length;
                        for (int k = 0; k < length; k++)
                        {
                            if (extras[k] == ch)
                            {
                                if (upperOnly)
                                {
                                    glyph = k + letterRange - lowerRange + 1;
                                    return fontGlyphs[font][glyph * 5 + 2] + fontSpacing[font];
                                }
                                glyph = k + letterRange + 2;
                                return fontGlyphs[font][glyph * 5 + 2] + fontSpacing[font];
                            }
                        }
                        return fontGlyphs[font][glyph * 5 + 2] + fontSpacing[font];
                    }
                    return fontSpaceWidth[font] + fontSpacing[font];
                }
                glyph = ch - lowerFirst + upperRange + 1;
                if (upperOnly)
                {
                    glyph -= upperRange + 1;
                }
            }
            return fontGlyphs[font][glyph * 5 + 2] + fontSpacing[font];
        }
        return -1;
    }

    public static char toUpper(char ch)
    {
        if (ch >= upperFirst && ch <= upperLast)
        {
            return ch;
        }
        if (ch == '\u03c2')
        {
            return '\u03a3';
        }
        return (char) (ch + upperFirst - lowerFirst);
    }

    public static int getFontHeight(int font)
    {
        if (fontHeight != null && font < fontHeight.length)
        {
            return fontHeight[font];
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }


    public void updateSoftKeys() {
        leftKeyIcon = -1;
        rightKeyIcon = -1;
        if (centerPanel != null) {
            if (hitBox != null) {
                leftKeyIcon = iconForCommand(hitBox.indices[0]);
            }
            if (leftKeyIcon == -1) {
                if (centerPanel.type == 0) {
                    if (!(centerPanel.content instanceof String) && !(centerPanel.content instanceof Widget)
                            && centerPanel.indices == null || centerPanel.imageIndex != -1) {
                        leftKeyIcon = 1;
                    } else {
                        leftKeyIcon = 0;
                    }
                } else if (centerPanel.type == 1) {
                    leftKeyIcon = 0;
                }
            }
        }
        if (leftKeyIcon == -1 && hitBox != null) {
            leftKeyIcon = iconForCommand(hitBox.indices[0]);
        }
        if (rightKeyIcon == -1 && closeButton != null) {
            rightKeyIcon = iconForCommand(closeButton.indices[0]);
        }
    }

    // Maps a soft key command to its icon frame, -1 when it has none.
    private static int iconForCommand(int command) {
        int icon = -1;
        switch (command) {
            case 0:
            case 6:
            case 15:
            case 23:
                icon = 0;
                break;
            case 2:
            case 62:
                icon = 6;
                break;
            case 10:
                icon = 4;
                break;
            case 14:
            case 17:
            case 56:
                icon = 2;
                break;
            case 16:
                icon = 1;
                break;
            case 24:
                icon = 3;
                break;
            case 61:
                icon = 5;
                break;
            case 63:
                icon = 5;
                break;
            default:
                break;
        }
        return icon;
    }

    // Counts how many items from the first visible one fit into the view height.
    private void computeVisibleCount() {
        int height = 0;
        int count = widgets.size();
        int limit = this.spare;
        int index;
        for (index = scrollTop; index < count
                && (height += ((Widget) widgets.elementAt(index)).getHeight()) <= limit; index++) {
        }
        visibleCount = index - scrollTop;
    }

    public void resetMenu() {
        scrollTop = 0;
        computeLayout();
        computeVisibleCount();
        int limit = Math.min(visibleCount, widgets.size());
        focusIndex = 0;
        while (focusIndex < limit) {
            if (((Widget) widgets.elementAt(focusIndex)).isFocusable()) {
                centerPanel = (Widget) widgets.elementAt(focusIndex);
                break;
            }
            focusIndex++;
        }
        updateSoftKeys();
    }

    private boolean hasPrevious() {
        return scrollTop > 0;
    }

    private boolean hasNext() {
        return scrollTop + visibleCount < widgets.size();
    }

    public void paint(Graphics g) {
        int centerX = DemoScreen.width >> 1;
        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();
        g.translate(layoutTop, layoutBottom);
        if (labelBox != null) {
            g.translate(centerX - layoutTop, 0);
            labelBox.paint(g, 17);
            g.translate(-(centerX - layoutTop), posX);
        }
        if (bottomPanel != null) {
            g.translate(centerX - layoutTop, 2);
            bottomPanel.paint(g, 17);
            g.translate(-(centerX - layoutTop), posY - 2);
        } else if (posY != 0) {
            g.translate(0, posY);
        }
        if (leftKeyIcon != -1) {
            GMIDlet.drawRegion(GMIDlet.images[45], -g.getTranslateX() + 1,
                    -g.getTranslateY() + DemoScreen.height - 1 - 12, 7, 1, leftKeyIcon, 0);
        }
        if (rightKeyIcon != -1) {
            GMIDlet.drawRegion(GMIDlet.images[45], -g.getTranslateX() + DemoScreen.width - 1 - 16,
                    -g.getTranslateY() + DemoScreen.height - 1 - 12, 7, 1, rightKeyIcon, 0);
        }
        // scroll arrows, drawn in the caller's coordinates
        boolean more = hasNext();
        boolean previous = hasPrevious();
        if (more || previous) {
            int savedX = g.getTranslateX();
            int savedY = g.getTranslateY();
            Image arrow = GMIDlet.images[3];
            int width = arrow.getWidth();
            int halfHeight = arrow.getHeight() / 2;
            int arrowTop = arrowY - halfHeight;
            int middle = DemoScreen.width >> 1;
            g.translate(-savedX, -savedY);
            g.translate(translateX, translateY);
            if (more) {
                GMIDlet.drawRegion(arrow, middle - 20 - width, arrowTop, 1, 2, 0, 1);
            }
            if (previous) {
                GMIDlet.drawRegion(arrow, middle + 20, arrowTop, 1, 2, 0, 0);
            }
            GMIDlet.graphics.setClip(0, 0, 1024, 1024);
            g.translate(-translateX, -translateY);
            g.translate(savedX, savedY);
        }
        int count = widgets.size();
        int usedHeight = 0;
        for (int index = scrollTop; index < count; index++) {
            Widget item = (Widget) widgets.elementAt(index);
            boolean focused;
            if (centerPanel != null && item == centerPanel
                    && (centerPanel.type == 0 || centerPanel.type == 1 || centerPanel.type == 7)) {
                focused = true;
            } else {
                focused = false;
            }
            if (item.type == 0 || item.type == 1) {
                if (index == focusIndex) {
                    item.xOffset = 1;
                } else {
                    item.xOffset = 0;
                }
            }
            int itemHeight = item.getHeight();
            if ((usedHeight += itemHeight) > spare) {
                return;
            }
            g.setClip(-g.getTranslateX(), -g.getTranslateY(), 1024, 1024);
            DemoScreen.instance.drawItemHighlight(g, margin, this, item, focused);
            item.paint(g, margin);
            g.translate(0, itemHeight);
        }
    }

    public Battle(DataInputStream in, byte count) throws IOException {
        scoreValue = -1;
        kind = in.readByte();
        cardRank = in.readByte();
        spriteId = in.readByte();
        traits = in.readByte();
        short attrs = in.readShort();
        for (int k = 0; k < attrs; k++) {
            switch (in.readByte()) {
                case 0:
                    in.readByte();
                    break;
                case 1:
                    scoreValue = in.readByte();
                    break;
                case 2:
                    baseAttack = in.readByte();
                    break;
                case 3:
                    baseDefense = in.readByte();
                    break;
                case 4:
                    cardValue = in.readByte();
                    break;
                case 5:
                    active = in.readBoolean();
                    break;
                case 6:
                    in.readByte();
                    break;
                case 7:
                    cardGroup = in.readByte();
                    break;
                case 8:
                    in.readByte();
                    break;
                case 9:
                    in.readShort();
                    break;
                case 10:
                    visible = in.readBoolean();
                    break;
                case 11:
                    extraFlag = in.readBoolean();
                    break;
            }
        }
        if (scoreValue == 1) {
            enabled = true;
        } else {
            enabled = false;
        }
    }

    public static void sortUnits() {
        int n = cellRow.length;
        int i;
        boolean swapped;
        do {
            swapped = false;
            for (--n, i = 0; i < n; ++i) {
                if (cellRow[i].kind > cellRow[i + 1].kind) {
                    final Battle delCardRes = cellRow[i];
                    cellRow[i] = cellRow[i + 1];
                    cellRow[i + 1] = delCardRes;
                    swapped = true;
                }
            }
        } while (swapped);
    }

    public static Battle getUnit(byte slot) {
        return cellRow[slot];
    }

    public void setupUnit() {
        queueAdd(spriteId);
        refresh();
        primary = new Battle(units[spriteId]);
        primary.enabled = true;
        if (cardRank == 2) {
            return;
        }
        this.secondary = new Battle(primary);
        this.secondary.enabled = true;

        if (extraFlag) {
            this.extraChild = new Battle(this.secondary);
            this.extraChild.setScript(4);
        }
    }

    public void applyPreset(final int n, final int n2, final int n3, final int n4, Battle cardRes, int defaultFive) {
        if (isTypeTwo()) {
            baseDefense = (byte) defaultFive;
            this.secondary = cardRes;

        }

        initSelected(n, n2, n3, n4);
    }

    public Battle initSelected(final int n, final int n2, final int n3, final int n4) {
        setPosition(n, n2);
        this.secondary.posX = n3;
        this.secondary.posY = n4;
        this.secondary.active = false;
        this.secondary.setScript(1);
        return this.secondary;
    }

    public Battle getExtraChild() {
        if (extraFlag) {
            this.extraChild.setScript(4);
        }
        return this.extraChild;
    }

    public void setPosition(final int n, final int n2) {
        this.primary.posX = n;
        this.primary.posY = n2;
        this.primary.active = true;
        this.primary.setScript(0);
    }

    public void shiftBy(final int n, final int n2) {
        this.primary.drawFrame(n, n2);
    }

    public void appendInfo(final Vector vector, final int n, final int n2) {
        final String text = LoadScreen.getText(0, this.kind * 2 + 1);
        final String[] wrapText = wrapText(LoadScreen.getText(0, this.kind * 2), n, 1);
        for (int i = 0; i < wrapText.length; ++i) {
            vector.addElement("#" + wrapText[i]);
        }
        vector.addElement(" ");
        if (traits != 32) {
            vector.addElement(LoadScreen.getText(2, 0) + ": " + baseAttack);
            vector.addElement(LoadScreen.getText(2, 1) + ": " + baseDefense);
            String s = LoadScreen.getText(2, 2) + ": ";
            if (cardValue == 0) {
                s += LoadScreen.getText(3, 5);
            } else {
                s += cardValue;
            }
            vector.addElement(s);
        }
        final String[] wrapText2 = wrapText(text, n - n2 * 2, 0);
        for (int j = 0; j < wrapText2.length; ++j) {
            vector.addElement(wrapText2[j]);
        }
        vector.addElement(" ");
    }

    // Draws the info box of this card and returns the y below its last line.
    public int drawInfo(int x, int y, int width, int padding, Unit hero, int mode, int anchor) {
        int lineHeight = getFontHeight(0);
        String description = LoadScreen.getText(0, kind * 2 + 1);
        String[] title = wrapText(LoadScreen.getText(0, kind * 2), width, 1);
        String[] body = wrapText(description, width - padding * 2, 0);
        int height = lineHeight * ((traits == 32 ? 1 : 3) + body.length + title.length - 1
                + (DemoScreen.height > 128 ? 1 : 0));
        if (DemoScreen.height > 128) {
            height += lineHeight / 2;
        }
        if (mode == 1) {
            if (y + height >= DemoScreen.height - 4 - GMIDlet.getImageHeight(3) / 2) {
                y = DemoScreen.height - height - 8 - 6;
            } else {
                y -= GMIDlet.getImageHeight(3) / 2;
            }
            drawPanel(x, y, width, height, -1, 0, false);
            drawString(0, LoadScreen.getText(2, 19) + ": " + hero.power, x + 112, y + 3, Graphics.BOTTOM | Graphics.RIGHT);
            if (!isTypeTwo()) {
                if (current.menuIndex > 0) {
                    GMIDlet.drawRegion(GMIDlet.images[3], x + width / 2, y - 4 - 6 - GMIDlet.getImageHeight(3) / 2, 1, 2,
                            0, 0);
                }
                if (current.menuIndex < firstTeam.leftCount - 1) {
                    GMIDlet.drawRegion(GMIDlet.images[3], x + width / 2, y + height + 4 + 6, 1, 2, 0, 1);
                }
            }
        } else if (mode == 2) {
            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= height;
            }
            fillFrame(x, y, width, height);
        }
        x += padding;
        for (int line = 0; line < title.length; line++) {
            drawString(1, title[line], x, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
        y -= lineHeight;
        if (traits != 32) {
            y += lineHeight;
            String attackText = LoadScreen.getText(2, 0) + ": " + baseAttack;
            if (hero != null && baseAttack != getAdjustedAttack(hero.longRange)) {
                attackText = attackText + " - " + (baseAttack - getAdjustedAttack(hero.longRange));
            }
            drawString(0, attackText, x, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
            String defenseText = LoadScreen.getText(2, 1) + ": " + baseDefense;
            if (hero != null && baseDefense < getEffectiveDefense(hero.shortRange)) {
                defenseText = defenseText + " + " + (getEffectiveDefense(hero.shortRange) - baseDefense);
            }
            drawString(0, defenseText, x, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
            String valueText = LoadScreen.getText(2, 2) + ": ";
            if (cardValue == 0) {
                valueText += LoadScreen.getText(3, 5);
            } else {
                valueText += cardValue;
            }
            drawString(0, valueText, x, y, Graphics.TOP | Graphics.LEFT);
        }
        if (DemoScreen.height > 128) {
            y += lineHeight;
        }
        for (int line = 0; line < body.length; line++) {
            y += lineHeight;
            drawString(0, body[line], x, y, Graphics.TOP | Graphics.LEFT);
        }
        return y + lineHeight * 2;
    }

    public boolean checkMoveDone() {
        this.primary.step();
        if (this.primary.currentScriptId == -1) {
            this.primary.active = false;
            secondary.active = true;
            secondary.step();
            if (extraFlag) {
                extraChild.active = true;
                extraChild.step();
            }

            if (kind == 1) {
                cooldownA = 10;
            } else if (kind == 2) {
                cooldownA = 20;
            } else if (kind == 7) {
                initStars();
                cooldownB = 20;
            }
        }
        return this.primary.currentScriptId == -1 && this.secondary.currentScriptId == -1;
    }

    public byte getEffectiveDefense(final byte b) {
        byte baseDefense = this.baseDefense;
        if ((traits & b) != 0x0) {
            baseDefense += (byte) (this.baseDefense / 5);
        }
        if (scoreValue == 1) {
            baseDefense = 0;
        }
        return baseDefense;
    }

    public void clearAttackState() {
        baseDefense = 0;
        this.secondary = null;
    }

    public short getAdjustedAttack(final byte b) {
        short n = (short) this.baseAttack;
        if ((traits & b) != 0x0) {
            n -= (short) (this.baseAttack / 5);
        }
        return n;
    }

    public short getAttack() {
        return (short) this.baseAttack;
    }

    public boolean isTypeOne() {
        return cardRank == 1;
    }

    public boolean isTypeTwo() {
        return cardRank == 2;
    }

    public boolean isInactive() {
        return (!active && cardRank != 2) || scoreValue == 1;
    }

    public boolean isHidden() {
        return scoreValue == 0;
    }

    public boolean isSpecial() {
        return scoreValue == 1;
    }

    public void clearChildren() {
        queueRemove((int) spriteId);
        primary = null;
        secondary = null;
        this.extraChild = null;
    }

    public static void updateAllUnits() {
        for (int i = 0; i < cellRow.length; ++i) {
            final byte sprite = getUnit((byte) i).spriteId;
            int refCount;
            if ((refCount = getRefCount(sprite)) > 0) {
                for (int j = 0; j < refCount; ++j) {
                    queueRemove((int) sprite);
                }
                refresh();
            }
        }
    }

    public static void loadTable(final DataInputStream dataInputStream) {
        try {
            short counter = dataInputStream.readShort();

            cellData = new byte[counter * 5];
            int k = 0;
            for (int j = dataInputStream.readShort(); j > 0; --j) {
                final short v = dataInputStream.readShort();
                final byte index = dataInputStream.readByte();
                for (int m = v; m > 0; --m) {
                    dataInputStream.readFully(cellData, k, 4);
                    k += 4;
                    cellData[k++] = index;
                    loadable[index & 0xFF] = true;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void allocate(int capacity) {
        frameImages = new Image[capacity];
        loadable = new boolean[capacity];
        Battle.refCounts = new int[capacity];
        frameCounts = new byte[capacity];
    }

    public Battle() {
        arrowY = -1;
        boundRight = 200;
        visibleCount = 5;
        id = -1;
        active = true;
        speedFactor = 100;
        this.currentScriptId = -1;
        frameMask = -1L;
        this.extraFlag = true;
        reversed = true;
    }

    public Battle(final Battle copy) {
        arrowY = -1;
        boundRight = 200;
        visibleCount = 5;
        id = -1;
        active = true;
        speedFactor = 100;
        this.currentScriptId = -1;
        frameMask = -1L;
        this.extraFlag = true;
        reversed = true;
        copyFrom(copy);
    }

    public void readFromStream(final DataInputStream dataInputStream) {
        try {
            spriteIndex = dataInputStream.readByte() & 0xFF;
            queueAdd(spriteIndex);
            refresh();
            copyFrom(units[spriteIndex]);
            variant = 0;
            // property records: a key byte followed by its value
            short value = dataInputStream.readShort();
            while (--value >= 0) {
                switch (dataInputStream.readByte()) {
                    case 0: {
                        this.id = dataInputStream.readShort();
                        continue;
                    }
                    case 1: {
                        this.baseX = dataInputStream.readShort();
                        continue;
                    }
                    case 2: {
                        this.baseY = dataInputStream.readShort();
                        continue;
                    }
                    case 3: {
                        boundLeft = dataInputStream.readByte();
                        continue;
                    }
                    case 4: {
                        this.boundTop = dataInputStream.readByte();
                        continue;
                    }
                    case 5: {
                        active = dataInputStream.readBoolean();
                        continue;
                    }
                    case 6: {
                        this.posX = dataInputStream.readShort();
                        continue;
                    }
                    case 7: {
                        posY = dataInputStream.readShort();
                        continue;
                    }
                    case 8: {
                        boundRight = dataInputStream.readByte();
                        continue;
                    }
                    case 9: {
                        speedFactor = dataInputStream.readByte() * 100;
                        continue;
                    }
                    case 10: {
                        this.visibleCount = dataInputStream.readByte();
                        continue;
                    }
                    case 11: {
                        variant = dataInputStream.readByte();
                        continue;
                    }
                    case 12: {
                        contentHeight = dataInputStream.readInt();
                        continue;
                    }
                    case 13: {
                        this.currentScriptId = dataInputStream.readByte();
                        this.setScript(this.currentScriptId);
                        continue;
                    }
                    case 14: {
                        if (dataInputStream.readByte() != 0) {
                            this.arrowY = 3;
                            continue;
                        }
                        this.arrowY = 1;
                        continue;
                    }
                    default: {
                        continue;
                    }
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private void readSprites(final DataInputStream dataInputStream) throws IOException {
        dataInputStream.readShort();
        dataInputStream.readShort();
        reversed = (dataInputStream.readLong() & 4L) != 0L;
        short value = dataInputStream.readShort();

        frames = new byte[value][];
        for (int i = 0; i < value; ++i) {
            final byte[] array = new byte[5 + dataInputStream.readShort() * 4];
            dataInputStream.readFully(array);
            frames[i] = array;
        }
        final short[][] array2;
        scripts = (array2 = new short[dataInputStream.readShort()][]);
        for (int j = 0; j < array2.length; ++j) {
            final short value2 = dataInputStream.readShort();
            final byte type = dataInputStream.readByte();
            final short[] array3 = new short[6 + (type == 4 ? 2 : 4) * value2];

            array3[1] = type;
            array3[0] = (short) dataInputStream.readByte();
            array3[2] = (short) dataInputStream.readByte();
            for (int k = 6; k < array3.length; ++k) {
                array3[k] = dataInputStream.readShort();
            }
            array3[3] = Short.MAX_VALUE;
            scripts[j] = array3;
        }
    }

    public void markEnabled() {
        this.enabled = true;
        this.stateTimer = 0;
    }

    private void markInactive() {
        this.enabled = false;
    }


    private void drawSelectionMarker() {
        boolean showMarker = false;
        int selectionIconId = -1;
        GMIDlet.drawImageById(47, 0, DemoScreen.height, Graphics.LEFT | Graphics.BOTTOM);
        switch (gameMode) {
            case 1:
                showMarker = true;
                selectionIconId = 4;
                break;
            case 2:
                switch (state) {
                    case 1:
                    case 25:
                    case 37:
                        showMarker = true;
                        break;
                    case 2:
                    case 19:
                    case 22:
                    case 33:
                        selectionIconId = 2;
                        break;
                    case 5:
                        if (selectedUnit.isReady() && (selectedUnit.hasAnyTarget() ||
                                selectedUnit.canStillAct())
                                && (!isRunning || levelNumber > 44)) {
                            selectionIconId = 2;
                        }
                        break;
                    case 6:
                    case 7:
                    case 10:
                    case 12:
                        if (!isRunning || levelNumber > 44) {
                            selectionIconId = 2;
                        }
                        break;
                    case 32:
                        showMarker = true;
                        break;
                }
                break;
        }
        if (showMarker) {
            graphics.setColor(16776992);
            graphics.fillArc(centerX - 3, DemoScreen.height - 7, 6, 6, 0, 360);
            graphics.setColor(0);
            graphics.drawArc(centerX - 4, DemoScreen.height - 8, 8, 8, 0, 360);
        }
        if (selectionIconId > -1) {
            GMIDlet.drawRegion(GMIDlet.images[45], screenWidth - 1 - 16 + 5, DemoScreen.height - 12, 7, 1, selectionIconId, 0);
        }
    }

    private void drawState() {
        int cameraX = -(viewX - centerX);
        int cameraY = -(viewY - centerY);
        if (cooldownA > 0) {
            --cooldownA;
            cameraX += randomBelow(5);
            cameraY += randomBelow(5);
        }
        if (isRunning && state == 1)
            state = previousMode;

        switch (state) {
            case 1:
                worldView.drawView(-cameraX, -cameraY);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (previousMode == 7)
                    Unit.paintHighlights(cameraX, cameraY);
                drawAll(neighbors, cameraX, cameraY);
                cursor.drawFrame(cameraX, cameraY);
                break;
            case 7:
                worldView.drawView(-cameraX, -cameraY);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                Unit.paintHighlights(cameraX, cameraY);
                drawAll(neighbors, cameraX, cameraY);
                cursor.drawFrame(cameraX, cameraY);
                break;
            case 10:
            case 12:
                worldView.drawView(-cameraX, -cameraY);
                graphics.setClip(0, 0, screenWidth, screenHeight);

                drawAll(neighbors, cameraX, cameraY);
                Unit.paintHighlights(cameraX, cameraY);

                cursor.drawFrame(cameraX, cameraY);
                break;
            case 18:
                worldView.drawView(-cameraX, -cameraY);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawAll(neighbors, cameraX, cameraY);

                if (phase == 12)
                    Unit.paintHighlights(cameraX, cameraY);
                break;
            case 19:
                graphics.setColor(0);
                graphics.fillRect(0, 0, DemoScreen.width, DemoScreen.height);
                drawMessageBox(LoadScreen.getText(3, 4) + " " + score);
                return;
            case 22:
                graphics.setColor(0);
                graphics.fillRect(0, 0, DemoScreen.width, DemoScreen.height);
                drawMessageBox(DemoScreen.texts[57] + ": " +
                        (score + 1));
                return;
            case 32:
            case 33:
                graphics.setColor(0);
                graphics.fillRect(0, 0, DemoScreen.width, DemoScreen.height);
                drawItemList();
                return;
            case 37:
                graphics.setColor(0);
                graphics.fillRect(0, 0, DemoScreen.width, DemoScreen.height);
                firstTeam.pileByType(baseAttack).paintHeader(currentScriptId);
                return;
            default:
                worldView.drawView(-cameraX, -cameraY);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawAll(neighbors, cameraX, cameraY);
                cursor.drawFrame(cameraX, cameraY);
                break;
        }
        updateAll(cameraX, cameraY);

        if (focus != null) {
            focus.paintInfo(true);
            if (state != 18) {
                backdrop.drawFrame(focus.posX + cameraX, focus.posY + focus.frames[0][2] + cameraY);
            }
        }
        if (enemyFocus != null)
            enemyFocus.paintInfo(false);
        if (cooldownB > 0) {
            --cooldownB;
            drawStars(graphics, screenWidth, screenHeight, 2);
        }

        switch (state) {
            case 5:
                drawMenuPanels(false);
                break;
            case 6:
                drawMenuPanels(true);
                openSelectedMenu();
                break;
            case 14:
                if (selectedUnit.attacking)
                    showStatusText(targetUnit);
                break;
            case 16:
                applySelectedAction();
                if (isRunning)
                    break;
                // falls through to the delayed status text
            case 18:
                if (pendingState != null && delayTicks > 0) {
                    --delayTicks;
                    showStatusText(pendingState);
                }
                break;
        }

        if (DemoScreen.sceneIndex == LoadScreen.sceneCount - 1 && score < 10 && textLines == null
                && state != 22 && state != 19) {
            int indicatorWidth = 40;
            int indicatorX = screenWidth - indicatorWidth - 4;
            Unit.drawBar(indicatorX, 4, indicatorWidth, 4, 65280, 10 - score, 10);
            indicatorX--;
            graphics.fillTriangle(indicatorX - 8, 0, indicatorX, 0, indicatorX - 4, 4);
            graphics.fillTriangle(indicatorX - 8, 9, indicatorX, 9, indicatorX - 4, 4);
        }
        if (isRunning) {
            if (overlayPanel != null) {
                overlayPanel.step();
                overlayPanel.drawFrame(0, 0);
            }
            if (textLines != null) {
                state = 1;
            }
        }
    }


    private void showStatusText(Unit sprite) {
        String text = sprite.getName() + " " + LoadScreen.getText(3, 6) + " " + sprite.getStatus();
        if (levelNumber != 61 && levelNumber != 62)
            align = 3;
        else
            align = 0;
        cycleIndex = Graphics.LEFT | Graphics.TOP;
        fontMode = 0;
        drawTextLines(graphics, wrapText(text, 122, 0));
    }

    /**
     * Width of the widest of the four menu entries, plus a small margin.
     */
    private static int computeMaxItemWidth() {
        int maxStringWidth = 0;
        for (int k = 0; k < 4; ++k) {
            int stringWidth;
            if ((stringWidth = stringWidth(0, LoadScreen.getText(3, k))) > maxStringWidth)
                maxStringWidth = stringWidth;
        }
        return maxStringWidth + 2;
    }

    private void drawMenuPanels(boolean left) {
        int lineSpacing = getFontHeight(0) + 1;
        int left1 = 5;
        int top = 40;
        int panelWidth = computeMaxItemWidth();
        int panelHeight = lineSpacing * 4;
        drawPanel(left1, top, panelWidth, panelHeight,
                kind, lineSpacing, left);
        for (int k = 0; k < 4; ++k) {
            int mode2 = 0;
            if (k == 0 && !selectedUnit.hasAnyTarget() || k == 1 && !selectedUnit.isReady())
                mode2 = 1;
            String messageText = LoadScreen.getText(3, k);
            if (k == 0 && selectedUnit.isHealer()) {
                if (selectedUnit.canStillAct())
                    mode2 = 0;
                messageText = LoadScreen.getText(3, 9);
            }
            drawString(mode2, messageText, left1, top, (Graphics.LEFT | Graphics.TOP));
            top += lineSpacing;
        }
    }

    private void openSelectedMenu() {
        firstTeam.drawUnitInfo(60, menuIndex, selectedUnit);
    }

    private void applySelectedAction() {
        firstTeam.drawUnitList(10, menuIndex, matchBuffer, matchBuffer.length, matchBuffer.length + 1, targetUnit);
    }

    private void drawMessageBox(String text) {
        int boxWidth = screenWidth - (2 << 1);
        int boxHeight = currentScriptId + 2;
        fillFrame(2, 2, boxWidth, currentScriptId);
        drawString(2, text, screenWidth / 2, 6, (Graphics.HCENTER | Graphics.TOP));
        int cardTop = 6 + (getFontHeight(2) + 2);
        int cardLeft = 2 + boxWidth / 4;
        firstTeam.layoutUnits(cardLeft, cardTop, boxHeight, contentHeight);
        cardLeft = 2 + boxWidth / 4 * 3;
        secondTeam.layoutUnits(cardLeft, cardTop, boxHeight, contentHeight);

        int arrowTop = 13;
        int arrowLeft = 2 + screenWidth - (2 << 1) - 7;
        if (contentHeight > 0)
            GMIDlet.drawRegionById(3, arrowLeft, arrowTop, 1, 2, 0, 0);
        if (Math.max(firstTeam.unitCount, secondTeam.unitCount) - contentHeight > instanceCount)
            GMIDlet.drawRegionById(3, arrowLeft, boxHeight - GMIDlet.getImageHeight(3), 1, 2, 0, 1);
    }

    /**
     * Draws a framed panel; when yinfo is not negative, the row yinfo is highlighted
     * and marked with arrows on both sides.
     */
    public static void drawPanel(int left, int top,
                                 int width, int height, int yinfo, int itemHeight, boolean right) {
        left -= 4;
        top -= 10;
        width += 8;
        height += 20;

        Graphics g = graphics;

        if (right)
            g.setColor(9084834);
        else
            g.setColor(14137984);
        graphics.fillRect(left, top, width, height);

        if (yinfo > -1) {
            if (right)
                GMIDlet.graphics.setColor(6123636);
            else
                GMIDlet.graphics.setColor(10384182);
            GMIDlet.graphics.fillRect(left,
                    (top + (yinfo * itemHeight)) + 4 + 6,
                    width, itemHeight);
        }

        if (right)
            graphics.setColor(13684944);
        else
            graphics.setColor(16777215);
        graphics.drawRect(left, top, width, height);

        if (yinfo > -1) {
            int newY = (top + (yinfo * itemHeight)) + 4;
            GMIDlet.drawRegionById(44, left - 2, newY + (itemHeight - 7) / 2 + 6, 2, 1, 0, 0);
            GMIDlet.drawRegionById(44, (left + width) - 4 + 2, newY + (itemHeight - 7) / 2 + 6, 2, 1, 1, 0);
        }

        GMIDlet.drawRegionById(43, left - 2, top - 2, 2, 2,
                0, 0);
        GMIDlet.drawRegionById(43, (left + width) - 7 + 2, top - 2, 2, 2, 1, 0);
        GMIDlet.drawRegionById(43, left - 2, (top + height) - 7 + 2, 2, 2, 0, 1);
        GMIDlet.drawRegionById(43, (left + width) - 7 + 2, (top + height) - 7 + 2, 2, 2, 1, 1);

    }

    public static void fillFrame(int x, int y, int width, int height) {
        graphics.setColor(14137984);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(16777215);
        graphics.drawRect(x, y, width, height);
    }

    /**
     * @return the y position below the last drawn line, or 0 when there are no lines
     */
    private int drawTextLines(Graphics graphics, String[] lines) {
        if (lines == null)
            return 0;

        int lineCount = lines.length;
        int lineHeight = getFontHeight(fontMode);
        int lineLength = lineCount * lineHeight + 10;
        if (lineCount < 3)
            lineLength += 5;
        int textX = (screenWidth - 124) / 2;
        int textY = (DemoScreen.height - lineLength) / 2;
        if (align == 2)
            textY = DemoScreen.height - lineLength;
        else if (align == 1)
            textY = 0;
        else if (align == 3)
            textY = DemoScreen.height - lineLength - 12;
        fillFrame(textX, textY, 124, lineLength);

        textY += 5;

        if (iconId != -1)
            drawString(2, LoadScreen.getText(1,
                    iconId), textX, textY, Graphics.LEFT | Graphics.BOTTOM);
        if (cycleIndex == (Graphics.HCENTER | Graphics.VCENTER)) {
            textX = centerX;
            textY += 7;
        } else
            textX += 2;
        for (int j = 0; j < lineCount; ++j) {
            drawString(fontMode, lines[j], textX, textY, cycleIndex);
            textY += lineHeight;
        }
        return textY;
    }

    private void drawItemList() {
        fillFrame(2, 3, screenWidth - (2 << 1), currentScriptId);

        int textY = 8;
        int lineHeight = getFontHeight(2);
        int rowHeight = getFontHeight(0);

        for (int k = 0; k < textLines.length; k++) {
            drawString(2, textLines[k], screenWidth / 2, textY, (Graphics.HCENTER | Graphics.TOP));
            textY += lineHeight;
        }

        textY += lineHeight; // y of the first entry
        int halfArrowSize = GMIDlet.getImageHeight(3) / 2;
        int linesPerScreen = (currentScriptId - 3 - textY) / rowHeight;

        int lineCount0 = textItems.length - baseFrame;
        moreItems = false;
        if (lineCount0 >= linesPerScreen) {
            if (lineCount0 > linesPerScreen) {
                GMIDlet.drawRegionById(3, centerX - GMIDlet.getImageWidth(3), 3 + currentScriptId - halfArrowSize, 1, 2, 0, 1);
                moreItems = true;
            }
            lineCount0 = baseFrame + linesPerScreen;
        }

        if (baseFrame > 0) {
            GMIDlet.drawRegionById(3, centerX, 3 + currentScriptId - halfArrowSize, 1, 2, 0, 0);
        }

        for (int j = baseFrame; j < lineCount0; j++) {
            if (textItems[j].startsWith("#")) {
                drawString(1, textItems[j].substring(1), 3, textY, (Graphics.LEFT | Graphics.TOP));
            } else {
                drawString(0, textItems[j], 3, textY, (Graphics.LEFT | Graphics.TOP));
            }
            textY += rowHeight;
        }

    }

    public void setText(String id, int iconId2) {
        if (id == null) {
            textLines = new String[1];
            this.textLines[0] = new String("Missing text");
        } else {
            iconId = iconId2;
            this.textLines = wrapText(id, 120, 0);
        }

        cycleIndex = Graphics.LEFT | Graphics.TOP;
        fontMode = 0;
        align = 0;

        if (gameMode == 2) {
            if (state != 1) {
                previousMode = state;
            }
            changeState(1);
        }
    }

    private void setTextCompact(String textData) {
        cycleIndex = Graphics.HCENTER | Graphics.VCENTER;
        fontMode = 1;
        this.align = 0;
        this.iconId = -1;
        this.textLines = wrapText(textData, 120, 1);

        if (gameMode == 2) {
            if (state != 1)
                previousMode = state;
            changeState(1);
        }
    }

    private void clearText() {
        this.textLines = null;
        this.iconId = -1;
    }

    private void setTextFromBytes(byte[] item, int i) {
        baseFrame = 0;

        Vector strings = new Vector();
        for (int j = 0; j < item.length; j++) {
            getUnit(item[j]).appendInfo(strings, 112, 0);
        }
        strings.removeElementAt(strings.size() - 1);

        textItems = new String[strings.size()];
        strings.copyInto(textItems);

        textLines = wrapText(LoadScreen.getText(4, (i == 32 ? 1 : 2)),
                screenWidth - 6, 2);
        if (i == 32) {
            changeState(i);
        }
    }

    public void resetGame() {
        stopSound();
        current = this;
        isRunning = false;
        score = 0;
        originY = 0;
        maxScore = Integer.MAX_VALUE;
        cardSuit = 0;
        goalX = -1;
        goalY = -1;
        sfxId = -1;
        pendingScript = -1;
        id = -1;
        posX = 0;
        posY = 0;

        ((DemoScreen) loadScreen).requestRepaint();
        screenWidth = (DemoScreen.width);
        screenHeight = (DemoScreen.height);
        centerX = (screenWidth >> 1);
        centerY = (screenHeight >> 1);
        // the view's centre keeps half a screen from the map's edges
        windowLeft = centerX;
        padding = centerY;
        active = true;
        state = 0;
        if (gameMode == 2) {
            loadResources();
            chooseNextScreen();
        }
        begin();
        pressTicks = 0;

        dirty = false;
        paused = false;
        exitRequested = false;
        restore = false;
    }

    private void chooseNextScreen() {
        cursor.active = true;
        if (LoadScreen.storyMode && baseAttack != -1 && !restore) {
            changeState(37);
            return;
        }
        if (restore && !DemoScreen.invertControls) {
            baseAttack = -1;
            goalX = -1;
            secondTeam.rebuildList();
            firstTeam.refreshAll();
            changeState(3);
            return;
        }
        if (LoadScreen.storyMode) {
            if (secondTeam.mapData.length > 0) {
                changeState(33);
                return;
            }
            changeState(2);
        } else {
            changeState(2);
        }
    }

    private void loadResources() {
        Battle k;
        hasMoved = false;

        loadScreen.addProgress(6);
        try {
            if (bufferImage == null) {
                createBuffer(screenWidth, screenHeight);
            }

            byte[] backgroundIds = {1, 1, 1, 1, 1, 1, 1, 1};
            if (GMIDlet.images[5] == null) {
                String backgroundName = "/bg" + backgroundIds[DemoScreen.sceneIndex];
                DataInputStream stream = new DataInputStream(
                        getClass().getResourceAsStream(
                                (backgroundName.startsWith("/") ? "/b" : "/b/") + backgroundName));
                GMIDlet.readImage(stream, 5);
                stream.close();
            }

            loadScreen.addProgress(6);

            String path = "/bb";
            DataInputStream is = new DataInputStream(getClass().getResourceAsStream((path.startsWith("/") ? "/b" : "/b/") + path));
            GMIDlet.skipFrames(is, DemoScreen.sceneIndex);


            worldView = new Battle(screenWidth,
                    screenHeight);
            worldView.loadMap(is);
            is.close();

            loadScreen.addProgress(6);

            worldView.setViewBounds(0, 0, 1, 1);
            worldView.tileSheet = GMIDlet.images[5];
            tileSheetColumns = worldView.tileSheet.getWidth() / tileSize;

            path = "/lx";
            is = new DataInputStream(getClass().getResourceAsStream((path.startsWith("/") ? "/b" : "/b/") + path));
            GMIDlet.skipFrames(is, DemoScreen.sceneIndex);

            loadScreen.addProgress(6);
            is.readShort();
            is.readByte();
            cursor.posX = (is.readShort());
            cursor.posY = (is.readShort());
            cursor.markEnabled();
            loadScreen.addProgress(6);
            is.readByte();
            short j3 = is.readShort();
            // tagged level settings
            while (--j3 >= 0) {
                byte j4;
                switch (is.readByte()) {
                    case 0:
                        cardSuit = is.readByte();
                        playMode = cardSuit;
                        moveTicks = 0;
                        break;
                    case 1:
                        maxScore = is.readByte() & 0xFF;
                        break;
                    case 2:
                        goalX = is.readShort();
                        break;
                    case 3:
                        queueAdd(j4 = is.readByte());
                        refresh();
                        overlayPanel = new Battle(units[j4]);
                        overlayPanel.ready = true;
                        partner = overlayPanel;
                        break;
                    case 4:
                        goalY = is.readShort();
                        break;
                    case 5:
                        sfxId = is.readShort();
                        break;
                    case 6:
                        id = is.readByte();
                        break;
                    case 7:
                        hasMoved = is.readBoolean();
                        break;
                    case 9:
                        pendingScript = is.readShort();
                        break;
                    case 10:
                        is.readByte();
                        break;

                    case 11:
                        is.readBoolean();
                        break;
                    case 12:
                        baseAttack = is.readByte();
                        break;
                }
            }

            maxTurns = maxScore;
            loadScreen.addProgress(6);

            if (!LoadScreen.storyMode && !DemoScreen.invertControls) {
                goalX = -1;
                goalY = -1;
                sfxId = -1;
            }

            short j12 = is.readShort();
            firstTeam = new Battle(is);
            secondTeam = new Battle(is);

            loadScreen.addProgress(6);
            readPrefetch(is);
            loadScreen.addProgress(6);
            is.readByte();
            hitCells = new int[(j12 = is.readShort()) << 1];
            for (int i = 0; i < j12; i++) {
                hitCells[i * 2] = is.readInt();
                hitCells[i * 2 + 1] = ((is.readShort() & 65535)
                        | (is.readByte() & 255) << 16);
                if (!LoadScreen.storyMode && !isRunning && (DemoScreen.sceneIndex == 0 || DemoScreen.sceneIndex == 2))
                    hitCells[i * 2 + 1] &= ~0x100000;
            }
            loadScreen.addProgress(6);
            is.readShort();
            is.skip(is.readShort() << 1);
            is.readShort();

            sprites = readObjectArray(is, false);
            loadScreen.addProgress(6);
            overlays = readObjectArray(is, true);
            loadScreen.addProgress(6);
            neighbors = readObjectArray(is, false);
            loadScreen.addProgress(6);
            Unit g;
            short numChars = is.readShort();
            if (!LoadScreen.storyMode || LoadScreen.state4 == null) {
                for (int i2 = 0; i2 < numChars; ++i2) {
                    g = new Unit(is);
                    if (g.kind2 == 0)
                        firstTeam.addSprite(g);
                    else if (g.type == 7 && DemoScreen.sceneIndex == LoadScreen.sceneCount - 1) {
                        //Modify config for the last level
                        Battle lastMap = getUnit((byte) 14);
                        lastMap.activate();
                        secondTeam.addSprite(g);
                    } else
                        secondTeam.addSprite(g);
                }
            }
            loadScreen.addProgress(6);
            is.close();

            loadScreen.addProgress(6);

            restoreState();
            loadScreen.addProgress(6);

            originX = 0;
            originY = -worldView.totalHeight;

            loadScreen.addProgress(6);
            loadScreen.addProgress(6);

            for (int i5 = 0; i5 < neighbors.length; ++i5)
                neighbors[i5].markEnabled();
            refresh();

            loadScreen.addProgress(6);
            k = firstTeam;

            if (!restore) {
                k.dealRound(true);
            } else {
                k.dealRound(false);
            }
            // Both teams take their cards for this battle from their decks.
            secondTeam.dealRound(true);
            firstTeam.rebuildList();
            secondTeam.rebuildList();
            init();
            loadScreen.addProgress(6);
        } catch (Exception e) {
            // a failed load leaves the level as far as it got
        }
    }

    /**
     * Reads a count-prefixed list of objects; with prepareAll set they are of kind 2
     * and prepared at once, otherwise of kind 1.
     */
    private static Battle[] readObjectArray(DataInputStream dataStream, boolean
            prepareAll) throws IOException {
        int size = dataStream.readShort();
        Battle[] objects = new Battle[size];
        for (int i = 0; i < size; ++i) {
            objects[i] = new Battle();
            objects[i].readFromStream(dataStream);
            objects[i].ready = true;
            if (prepareAll) {
                objects[i].kind = 2;
                objects[i].markEnabled();
            } else {
                objects[i].kind = 1;
            }
        }
        return objects;
    }



    // The mode the next battle starts in; LoadScreen sets it before creating the battle.
    public static int nextMode;

    private void begin() {
        frameCount = 0;
    }

    // Highlighted cells belong to the move and target states only.
    private void refreshHighlights() {
        Unit.highlights.removeAllElements();
    }

    // True when one of the units the chosen card can reach stands on the place.
    private boolean inAttackRange(Battle place) {
        for (int i = 0; i < affected.size(); i++) {
            if (place.sameCell((Battle) affected.elementAt(i))) {
                return true;
            }
        }
        return false;
    }

    private void closeStatus() {
        changeState(2);
    }

    private void prepareNext() {
        exitRequested = true;
    }

    private static void delay(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    private void resetTimers() {
    }

    // A card that lasts for cardGroup turns.
    public boolean isAttacking() {
        return cardGroup > 0;
    }

    public boolean canSwitchTarget() {
        return !isSpecial();
    }

    // A copy of the team's first unit (the first team's when this team is empty), of the given
    // type, joins the team.
    public Unit createUnit(byte unitType) {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            (unitCount > 0 ? this : firstTeam).pileAt(0).save2(new java.io.DataOutputStream(bytes));
            byte[] record = bytes.toByteArray();
            record[1] = unitType;
            Unit unit = new Unit(new DataInputStream(new java.io.ByteArrayInputStream(record)));
            addSprite(unit);
            return unit;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

}
