/*
 * Renders bitmap-font text and multi-piece sprite frames, and steps scripted movement sequences
 * for sprite instances. Text drawing maps each character (case folding, accent splitting,
 * extra-character lookup) to a five-byte glyph record in glyphData and blits it from the font
 * image onto sceneGfx, drawing a separate mark glyph for accented letters and measuring through
 * charWidth for anchoring. Sprite data comes from streams: allocateSheets sizes the per-sheet
 * tables and must run before loadFrames, which fills the shared piece table and marks sheetUsed.
 * readAnimations fills an instance's frames and sequences, and readFrame copies a pool template
 * and applies tagged overrides. Each tick update advances the active sequence and moves the
 * instance, and draw resolves the direction, picks a transform and blits each selected piece of
 * the current frame.
 */
package app.ui;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class Form implements Runnable, PlayerListener {
    public boolean visible;
    public boolean active;
    public boolean dirty;
    public static int tmpByte;
    /**
     * Read position in currentData; 0 means no sequence is running, and steps always start at
     * index 6, after the sequence header.
     */
    public int pc;
    public boolean mirrored;
    /**
     * Countdown of ticks left in the current step; update loads the next step each time
     * decrementing it lands on -1.
     */
    public int fadeLevel;
    /**
     * Passes completed through the current sequence, compared with the loop limit in sequence[0].
     */
    public int loopCount;
    public static short maxValue;
    /**
     * Index into frames of the frame draw renders; sequence steps may overwrite it.
     */
    public int stateIndex;
    /**
     * Last resolved direction (0 up, 1 right, 2 down, 3 left); it is the fallback when the
     * instance is not moving on the deciding axis.
     */
    public int direction;
    /**
     * When 0 or more it overrides the movement-based direction; -1 lets resolveState choose from
     * moveX and moveY.
     */
    public int facing;
    public byte mode;
    public static int tmpShort;
    public Form[] subItems;
    public int posX;
    public int posY;
    /**
     * Per-tick displacement added to posX and posY at the end of every active update.
     */
    public int moveX;
    public int moveY;
    public int launchX;
    public int launchY;
    public int threshold;
    public int delay;
    public int cameraStep;
    public int duration;
    public int animationSpeed;
    public int frameBase;
    public int size;
    public int actionState;
    public int frameSize;
    public int currentFrame;
    /**
     * Index into the current frame's masks in frameValues; a negative value makes draw use
     * frameStart instead.
     */
    public int pickupFlag;
    public int tag;
    public int baseOffset;
    public int velX;
    public int velY;
    public int frameTimer;
    public int counter;
    public static int globalTick;
    /**
     * Default piece mask for draw; the constructor value -1 draws every piece.
     */
    public long frameStart;
    /**
     * Target for all text drawing; it must be set before drawString runs.
     */
    public static Graphics sceneGfx;
    public static Image[] fontImages;
    public static int upperStart;
    public static int upperEnd;
    public static int lowerStart;
    public static int lowerEnd;
    public static int upperLast;
    public static int upperOnlyLast;
    public static int lowerLast;
    public static char[] accentChars;
    public static char[] accentBases;
    public static byte[] accentMarks;
    public static char[][] extraChars;
    public static byte[] fontHeights;
    public static byte[] accentXOffsets;
    public static byte[] lowerAccentOffsets;
    public static byte[] accentOffsets;
    /**
     * Per font, five bytes per glyph: unsigned source x, unsigned source y, width, height and
     * vertical draw offset; records from glyphCount - 9 onward are also read as accent marks.
     */
    public static byte[][] glyphData;
    public static boolean[] upperCaseOnly;
    public static byte[] spaceWidths;
    public static byte[] charSpacing;
    /**
     * Shared scratch array that drawString grows to fit and never shrinks; it must be non-null
     * before the first call, and only the first length entries matter per call.
     */
    public static char[] textBuffer;
    public static Image[] sheetImages;
    /**
     * Per base sheet, the low seven bits give how many variant images follow it in sheetImages.
     */
    public static short[] sheetVariants;
    public static boolean[] sheetUsed;
    public static int[] sheetData;
    /**
     * Movement sequences: a six-short header (loop limit, type, end action, 32767, two zero slots)
     * followed by the steps.
     */
    public short[][] frameData;
    public short[] currentData;
    public short animId;
    public short startY;
    public byte hitLeft;
    public byte hitBottom;
    /**
     * Per frame: a five-byte header whose byte 0 is the orientation type, then four bytes per
     * piece (x, y, two-byte piece number).
     */
    public byte[][] frames;
    /**
     * Optional per-frame piece masks; stays null when no frame carried masks, and individual
     * entries stay null for frames without them.
     */
    public int[][] frameValues;
    /**
     * Shared piece table, five bytes per piece: unsigned source x and y, width, height and sheet
     * index.
     */
    public static byte[] pieceData;
    /**
     * Templates readFrame copies from, indexed by the first byte it reads.
     */
    public static Form[] pool;
    public short collisionState;
    public Vector items;
    public static long timestamp;
    public byte[] buffer;
    public Graphics graphics;

    /**
     * Draws text with a bitmap font, each glyph blitted from fontImages[font] onto sceneGfx with a
     * top-left anchor (20); nothing is drawn when glyphData is unset or font is past its end.
     */
    public static void drawString(int font, String text, int x, int y, int anchor) {
        int length = text.length();
        // Grow the shared buffer only when this text is longer than any earlier one.
        if (textBuffer.length < length) {
            textBuffer = new char[length];
        }
        text.getChars(0, length, textBuffer, 0);
        char[] chars = textBuffer;
        if (glyphData != null && font < glyphData.length) {
            Image image = fontImages[font];
            byte accentX = accentXOffsets[font];
            byte lowerAccentY = lowerAccentOffsets[font];
            byte accentY = accentOffsets[font];
            boolean upperOnly = upperCaseOnly[font];
            int glyphCount = glyphData[font].length / 5;
            // Horizontal anchor: bit 8 moves x left by the full measured width so x marks the
            // right edge, bit 1 by half so x marks the centre; a width of 40 gives x - 40 or x -
            // 20.
            if ((anchor & 8) != 0) {
                x -= charsWidth(font, chars, 0, length);
            } else if ((anchor & 1) != 0) {
                x -= charsWidth(font, chars, 0, length) >> 1;
            }
            // Vertical anchor: bit 0x20 lifts y by the font height, bit 2 lifts it by half; bits 2
            // and 0x10 both add the height byte of the last glyph record minus the accent offset.
            if ((anchor & 0x20) != 0) {
                y -= fontHeights[font];
            } else if ((anchor & 2) != 0) {
                y -= fontHeights[font] >> 1;
                y += glyphData[font][(glyphCount - 10 + 9) * 5 + 3] - accentY;
            } else if ((anchor & 0x10) != 0) {
                y += glyphData[font][(glyphCount - 10 + 9) * 5 + 3] - accentY;
            }
            byte spaceWidth = spaceWidths[font];
            int glyph = 0;
            byte spacing = charSpacing[font];
            // first glyph index of the font's extra characters
            int extraBase = lowerLast + 2;
            // Fonts with only capitals place the extra characters straight after the upper-case
            // block.
            if (upperOnly) {
                extraBase = upperOnlyLast + 1;
            }
            for (int index = 0; index < length; index++) {
                int ch = chars[index];
                // Upper-case-only fonts fold both letter ranges and ASCII a to z into capitals
                // through toUpper; a font whose lower range does not start at 97 folds ASCII a to
                // z as well.
                if (upperOnly && (ch >= upperStart && ch <= upperEnd || ch >= lowerStart && ch <= lowerEnd || lowerStart != 97 && ch >= 97 && ch <= 122)) {
                    ch = toUpper((char) ch);
                } else if (lowerStart != 97 && ch >= 97 && ch <= 122) {
                    ch = toUpper((char) ch);
                }
                byte mark = 0;
                boolean isUpper = ch >= upperStart && ch <= upperEnd;
                boolean isLower = false;
                if (!isUpper && !upperOnly) {
                    isLower = ch >= lowerStart && ch <= lowerEnd;
                }
                if (!isUpper && !isLower) {
                    // accented characters are drawn as a base glyph plus a mark
                    for (int k = 0; k < accentChars.length; k++) {
                        if (accentChars[k] == ch) {
                            ch = accentBases[k];
                            mark = accentMarks[k];
                            if (upperOnly) {
                                ch = toUpper((char) ch);
                            }
                            break;
                        }
                    }
                    // Reclassify after the accented character was replaced by its base letter; a
                    // character missing from accentChars keeps its value and may still fall
                    // through to the extra characters.
                    isUpper = ch >= upperStart && ch <= upperEnd;
                    isLower = false;
                    if (!isUpper && !upperOnly) {
                        isLower = ch >= lowerStart && ch <= lowerEnd;
                    }
                }
                // Glyph index: the upper block at ch - upperStart, the lower block after it at ch
                // - lowerStart + upperLast + 1, anything else from extraChars; with upperStart 65,
                // 'C' gives glyph 2 at record offset 10.
                if (isUpper) {
                    glyph = ch - upperStart;
                } else if (!isLower) {
                    // Space and no-break space draw nothing and only advance x by the font's space
                    // width plus spacing.
                    if (ch == 32 || ch == 160) {
                        x += spaceWidth + spacing;
                        continue;
                    }
                    int alternative = ch;
                    // Upper-case-only fonts also accept the capital form of four lowercase
                    // letters, so 231 also matches 199.
                    if (upperOnly) {
                        if (ch == 231) {
                            alternative = 199;
                        } else if (ch == 261) {
                            alternative = 260;
                        } else if (ch == 281) {
                            alternative = 280;
                        } else if (ch == 322) {
                            alternative = 321;
                        }
                    }
                    char[] extra = extraChars[font];
                    for (int k = 0; k < extra.length; k++) {
                        char c = extra[k];
                        if (c == ch || upperOnly && c == alternative) {
                            glyph = k + extraBase;
                            break;
                        }
                    }
                } else {
                    glyph = ch - lowerStart + upperLast + 1;
                    // Lower-case i with no other mark gets mark 10, so it is drawn with the mark
                    // taken from the last glyph record.
                    if (ch == 105 && mark == 0) {
                        mark = 10;
                    }
                }
                int offset = glyph * 5;
                int srcX = glyphData[font][offset++] & 0xff;
                int srcY = glyphData[font][offset++] & 0xff;
                byte width = glyphData[font][offset++];
                byte height = glyphData[font][offset++];
                byte dy = glyphData[font][offset];
                // Each glyph is shifted down by its own dy so glyphs of different heights share
                // one pen line.
                sceneGfx.drawRegion(image, srcX, srcY, width, height, 0, x, y + dy, 20);
                if (mark > 0) {
                    // Mark records sit at the tail of glyphData: marks 1 and 2 both read record
                    // glyphCount - 9, a mark m above 2 reads glyphCount - 11 + m, so mark 10 reads
                    // the last record.
                    int markOffset = (glyphCount - 10 + (mark > 1 ? mark - 1 : 1)) * 5;
                    int markSrcX = glyphData[font][markOffset++] & 0xff;
                    int markSrcY = glyphData[font][markOffset++] & 0xff;
                    byte markWidth = glyphData[font][markOffset++];
                    byte markHeight = glyphData[font][markOffset];
                    int markX;
                    // Horizontal mark placement over the glyph: mark 1 centres rounding right,
                    // mark 2 right-aligns, others centre rounding left; glyph width 7 and mark
                    // width 3 give 3, 4 and 2 before accentX is added.
                    if (mark == 1) {
                        markX = width - markWidth + 2 >> 1;
                    } else if (mark == 2) {
                        markX = width - markWidth;
                    } else {
                        markX = width - markWidth + 1 >> 1;
                    }
                    markX += accentX;
                    int markY;
                    // The mark's bottom edge is placed at the glyph offset plus the lower- or
                    // upper-case accent offset, so the mark is drawn with its height above that
                    // line.
                    if (isLower) {
                        markY = dy + lowerAccentY;
                    } else {
                        markY = dy + accentY;
                    }
                    sceneGfx.drawRegion(image, markSrcX, markSrcY, markWidth, markHeight, 0, x + markX, y + markY - markHeight, 20);
                }
                // Advance the pen by glyph width plus spacing; the width methods subtract one
                // trailing spacing to match this.
                x += width + spacing;
            }
            return;
        }
    }

    /**
     * Sums charWidth over the text and drops the spacing after the last character: widths 5, 6 and
     * 4 with spacing 1 give 18 - 1 = 17, and an empty string gives minus the spacing. Returns -1
     * when fonts are not loaded or font is past the end.
     */
    public static int stringWidth(int font, String text) {
        if (glyphData != null && font < glyphData.length) {
            int width = 0;
            int length = text.length();
            for (int i = 0; i < length; i++) {
                width += charWidth(font, text.charAt(i));
            }
            return width - charSpacing[font];
        }
        return -1;
    }

    /**
     * Measures the first count characters of chars from index 0 with the same trailing-spacing
     * rule as stringWidth; drawString uses it for horizontal anchoring.
     */
    private static int charsWidth(int font, char[] chars, int start, int count) {
        if (0 > chars.length) {
            return 0;
        }
        int width = 0;
        for (int i = 0; i < count; i++) {
            width += charWidth(font, chars[i]);
        }
        return width - charSpacing[font];
    }

    /**
     * Width of one character plus the font spacing, or -1 when no font is loaded; the character is
     * mapped to a glyph record much as in drawString and the record's width byte (offset 2) is
     * read.
     */
    public static int charWidth(int font, char c) {
        if (glyphData != null && font < glyphData.length) {
            boolean upperOnly = upperCaseOnly[font];
            int glyph = 0;
            boolean isUpper = c >= upperStart && c <= upperEnd;
            boolean isLower = false;
            if (!isUpper && !upperOnly) {
                isLower = c >= lowerStart && c <= lowerEnd;
            }
            if (!isUpper && !isLower) {
                // Accented characters are measured by their base letter, so the mark adds no
                // width.
                for (int k = 0; k < accentChars.length; k++) {
                    if (accentChars[k] == c) {
                        c = accentBases[k];
                        break;
                    }
                }
            }
            if (upperOnly && (c >= upperStart && c <= upperEnd || c >= lowerStart && c <= lowerEnd || lowerStart != 97 && c >= 'a' && c <= 'z')) {
                c = toUpper(c);
            } else if (lowerStart != 97 && c >= 'a' && c <= 'z') {
                c = toUpper(c);
            }
            if (c >= upperStart && c <= upperEnd) {
                glyph = c - upperStart;
            } else {
                if (c < lowerStart || c > lowerEnd) {
                    if (c != ' ' && c != '\u00a0') {
                        char[] extra = extraChars[font];
                        for (int k = 0; k < extra.length; k++) {
                            if (extra[k] == c) {
                                if (upperOnly) {
                                    glyph = k + lowerLast - upperOnlyLast + 1;
                                    return glyphData[font][glyph * 5 + 2] + charSpacing[font];
                                }
                                glyph = k + lowerLast + 2;
                                return glyphData[font][glyph * 5 + 2] + charSpacing[font];
                            }
                        }
                        // A character found in neither block nor extraChars is measured as glyph
                        // record 0.
                        return glyphData[font][glyph * 5 + 2] + charSpacing[font];
                    }
                    // Spaces use the font's dedicated space width instead of a glyph record.
                    return spaceWidths[font] + charSpacing[font];
                }
                glyph = c - lowerStart + upperLast + 1;
                // Upper-case-only fonts number the lower block from 0.
                if (upperOnly) {
                    glyph -= upperLast + 1;
                }
            }
            return glyphData[font][glyph * 5 + 2] + charSpacing[font];
        }
        return -1;
    }

    /**
     * Shifts a character by the distance between the two block starts, so with blocks at 97 and 65
     * 'b' becomes 'B'; characters already in the upper block return unchanged, and final sigma is
     * mapped explicitly to capital sigma.
     */
    private static char toUpper(char c) {
        if (c >= upperStart && c <= upperEnd) {
            return c;
        }
        if (c == '\u03c2') {
            return '\u03a3';
        }
        return (char) (c + upperStart - lowerStart);
    }

    /**
     * Returns -1 when heights are not loaded or font is past the end.
     */
    public static int fontHeight(int font) {
        if (fontHeights != null && font < fontHeights.length) {
            return fontHeights[font];
        }
        return -1;
    }

    /**
     * Reads the shared piece table: a total piece count, then groups that each give a piece count
     * and one sheet index; each piece's four stored bytes are copied and the group's sheet index
     * appended, so 2 pieces fill 10 bytes.
     */
    public static void loadFrames(DataInputStream in) {
        try {
            pieceData = new byte[in.readShort() * 5];
            int offset = 0;
            for (int groupCount = in.readShort(); groupCount > 0; groupCount--) {
                short pieceCount = in.readShort();
                byte sheetIndex = in.readByte();
                for (int i = pieceCount; i > 0; i--) {
                    in.readFully(pieceData, offset, 4);
                    offset += 4;
                    pieceData[offset++] = sheetIndex;
                    // Sheet indexes are read unsigned, so stored bytes address sheets 0 to 255.
                    sheetUsed[sheetIndex & 0xff] = true;
                }
            }
        } catch (Throwable thrown) {
            // Any read failure, including a stream that ends early, goes through rethrow and its
            // result is thrown; since no throws clause is declared, callers see an unchecked
            // throwable.
            throw rethrow(thrown);
        }
    }

    /**
     * Creates the four parallel per-sheet tables, all indexed by sheet index; calling it again
     * discards every earlier sheet.
     */
    public static void allocateSheets(int count) {
        sheetImages = new Image[count];
        sheetUsed = new boolean[count];
        sheetData = new int[count];
        sheetVariants = new short[count];
    }

    /**
     * Sets the defaults every instance starts from: frameStart -1 draws all pieces, facing -1 lets
     * movement choose direction, currentFrame, pickupFlag and collisionState start at -1, and
     * mirrored starts true.
     */
    public Form(byte marker) {
        this.facing = -1;
        this.threshold = 200;
        this.delay = 5;
        this.cameraStep = -1;
        this.visible = true;
        this.duration = -1;
        this.animationSpeed = 1;
        this.currentFrame = -1;
        this.frameStart = -1L;
        this.pickupFlag = -1;
        this.mirrored = true;
        this.collisionState = -1;
    }

    /**
     * Applies the same defaults, then copies state from animation through copyFrom, so copied
     * values replace the defaults.
     */
    public Form(Form animation) {
        this.facing = -1;
        this.threshold = 200;
        this.delay = 5;
        this.cameraStep = -1;
        this.visible = true;
        this.duration = -1;
        this.animationSpeed = 1;
        this.currentFrame = -1;
        this.frameStart = -1L;
        this.pickupFlag = -1;
        this.mirrored = true;
        this.collisionState = -1;
        copyFrom(animation);
    }

    /**
     * Reads one placed instance: a pool index, then a count of tagged fields. The pool template is
     * copied first so tags only override it, and frameSize is reset to 0 so the template's variant
     * is not kept unless tag 11 sets it.
     */
    public void readFrame(DataInputStream in) {
        try {
            this.size = in.readByte();
            copyFrom(pool[this.size]);
            this.frameSize = 0;
            short count = in.readShort();
            while (--count >= 0) {
                switch (in.readByte()) {
                    case 0:
                        // Tag 0 sets cameraStep and animationSpeed to the same value.
                        this.cameraStep = this.animationSpeed = in.readShort();
                        continue;
                    case 1:
                        this.animId = in.readShort();
                        continue;
                    case 2:
                        this.startY = in.readShort();
                        continue;
                    case 3:
                        this.launchX = in.readByte();
                        continue;
                    case 4:
                        this.launchY = in.readByte();
                        continue;
                    case 5:
                        this.visible = in.readBoolean();
                        continue;
                    case 6:
                        this.posX = in.readShort();
                        continue;
                    case 7:
                        this.posY = in.readShort();
                        continue;
                    case 8:
                        // Tags 8, 9 and 10 read unsigned bytes, so 200 stays 200; tag 9 also
                        // scales by ten, so 12 gives duration 120.
                        this.threshold = in.readByte() & 0xff;
                        continue;
                    case 9:
                        this.duration = (in.readByte() & 0xff) * 10;
                        continue;
                    case 10:
                        this.delay = in.readByte() & 0xff;
                        continue;
                    case 11:
                        this.frameSize = in.readByte();
                        continue;
                    case 12:
                        this.actionState = in.readByte();
                        continue;
                    case 13:
                        this.frameBase = in.readByte();
                        continue;
                    case 14:
                        this.hitLeft = in.readByte();
                        continue;
                    case 15:
                        this.hitBottom = in.readByte();
                        continue;
                    default:
                        // Tags outside 0 to 15 read no payload.
                        continue;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Loads this instance's frames and movement sequences; the two leading shorts are read and
     * discarded. Flag bit 1 means each frame carries piece masks, and flag bit 4 selects mirrored
     * piece ordering in draw.
     */
    public void readAnimations(DataInputStream in) {
        try {
            in.readShort();
            in.readShort();
            long flags = in.readLong();
            boolean hasMasks = (flags & 1L) != 0L;
            if ((flags & 4L) != 0L) {
                this.mirrored = true;
            } else {
                this.mirrored = false;
            }
            short frameCount = in.readShort();
            this.frames = new byte[frameCount][];
            for (int i = 0; i < frameCount; i++) {
                // Room for the five-byte header plus four bytes per piece, so 3 pieces give 17
                // bytes.
                byte[] frame = new byte[5 + (in.readShort() << 2)];
                // With masks, the stream places them between the header and the piece bytes, so
                // the frame is read in two parts.
                if (hasMasks) {
                    in.readFully(frame, 0, 5);
                    short maskCount = in.readShort();
                    if (maskCount > 0) {
                        // frameValues is created only when the first frame with masks appears,
                        // sized for every frame.
                        if (this.frameValues == null) {
                            this.frameValues = new int[frameCount][];
                        }
                        this.frameValues[i] = new int[maskCount];
                        for (int j = 0; j < maskCount; j++) {
                            this.frameValues[i][j] = in.readInt();
                        }
                    }
                    if (frame.length - 5 > 0) {
                        in.readFully(frame, 5, frame.length - 5);
                    }
                } else {
                    in.readFully(frame);
                }
                this.frames[i] = frame;
            }
            this.frameData = new short[in.readShort()][];
            for (int i = 0; i < this.frameData.length; i++) {
                short stepCount = in.readShort();
                byte type = in.readByte();
                // After a six-short header, steps take 2 shorts for type 4 and 4 shorts otherwise:
                // type 0 with 3 steps gives 18 shorts.
                short[] sequence = new short[6 + (type == 4 ? 2 : 4) * stepCount];
                sequence[1] = (short) type;
                // Header slots read by update: 0 loop limit, 1 type, 2 end action; slots 4 and 5
                // stay zero.
                sequence[0] = (short) in.readByte();
                sequence[2] = (short) in.readByte();
                for (int j = 6; j < sequence.length; j++) {
                    sequence[j] = in.readShort();
                }
                sequence[3] = 32767;
                this.frameData[i] = sequence;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public void activate() {
        this.active = true;
    }

    /**
     * Inclusive overlap test of the two instances' bounds offset by their positions, so boxes that
     * only touch still count as colliding.
     */
    public boolean collides(Form other) {
        return this.posX + getRightBound() >= other.posX + other.getLeftBound() && this.posX + getLeftBound() <= other.posX + other.getRightBound()
                && this.posY + getBottomBound() >= other.posY + other.getTopBound() && this.posY + getTopBound() <= other.posY + other.getBottomBound();
    }

    /**
     * Draws the current frame at the position plus the offsets and returns true, or returns false
     * without drawing when inactive or hidden; it also stores the resolved direction and clears
     * dirty.
     */
    public boolean draw(int xOffset, int yOffset) {
        if (!this.active || !this.visible) {
            return false;
        }
        int drawX = xOffset + this.posX;
        int drawY = yOffset + this.posY;
        this.direction = resolveState();
        int flipMask = 0;
        byte[] frame = this.frames[this.stateIndex];
        byte frameType = frame[0];
        // Transforms use the values drawRegion takes from Sprite: type 4 frames rotate (6 is 270
        // degrees for up, 5 is 90 for down, 3 is 180 for left, 0 for right), type 3 facing down
        // flips vertically (1), type 2 facing left mirrors (2); other combinations draw
        // untransformed.
        switch (this.direction) {
            case 0:
                if (frameType == 4) {
                    flipMask = 6;
                }
                break;
            case 1:
                if (frameType == 4) {
                    flipMask = 0;
                }
                break;
            case 2:
                if (frameType == 3) {
                    flipMask = 1;
                    break;
                }
                if (frameType == 4) {
                    flipMask = 5;
                }
                break;
            case 3:
                if (frameType == 2) {
                    flipMask = 2;
                    break;
                }
                if (frameType == 4) {
                    flipMask = 3;
                }
                break;
            default:
                break;
        }
        long selectedMask;
        // A per-frame mask chosen by pickupFlag is used when one exists, otherwise frameStart; the
        // value -1 draws every piece.
        if (this.pickupFlag < 0 || this.frameValues[this.stateIndex] == null) {
            selectedMask = this.frameStart;
        } else {
            selectedMask = this.frameValues[this.stateIndex][this.pickupFlag];
        }
        long mask = 1L;
        // Mirrored frames test pieces from the highest bit down: 3 pieces start at bit 2 (value 4)
        // and end at bit 0. Otherwise the first piece tests bit 0.
        if (this.mirrored) {
            mask = 1L << ((frame.length - 5 >> 2) - 1);
        }
        int k = 5;
        while (k < frame.length) {
            // pieces whose bit is cleared in the mask are skipped
            if (selectedMask != -1L && (selectedMask & mask) == 0L) {
                k += 4;
                if (this.mirrored) {
                    mask >>= 1;
                } else {
                    mask <<= 1;
                }
                continue;
            }
            // The mask shifts once per piece, both here and in the skip branch, so each piece
            // stays paired with its own bit.
            if (this.mirrored) {
                mask >>= 1;
            } else {
                mask <<= 1;
            }
            int pieceX = frame[k++];
            int pieceY = frame[k++];
            // Bytes 3 and 4 of the piece form a big-endian piece number, times 5 for its pieceData
            // record: bytes 1 and 2 give piece 258 at offset 1290.
            int headerIndex = ((short) ((short) (frame[k++] & 0xff) << 8) | (short) (frame[k++] & 0xff)) * 5;
            int srcX = pieceData[headerIndex++] & 0xff;
            int srcY = pieceData[headerIndex++] & 0xff;
            byte w = pieceData[headerIndex++];
            byte h = pieceData[headerIndex++];
            int sheetIndex = pieceData[headerIndex] & 0xff;
            short variants = sheetVariants[sheetIndex];
            int variant;
            // frameSize picks a variant sheet stored right after the base sheet when it is below
            // the variant count: count 3 and frameSize 2 use sheet index + 2, while frameSize 5
            // falls back to the base sheet.
            if (this.frameSize < (variants & 0x7f)) {
                variant = this.frameSize;
            } else {
                variant = 0;
            }
            Image sheet = sheetImages[sheetIndex + variant];
            // Frame types 2, 3, 4 and 8 reflect piece offsets about the origin when facing down or
            // left: x 4 with width 10 becomes -14, so the span 4..14 becomes -14..-4.
            if (frameType == 2 || frameType == 3 || frameType == 4 || frameType == 8) {
                switch (this.direction) {
                    case 2:
                        pieceY = -pieceY - h;
                        break;
                    case 3:
                        pieceX = -pieceX - w;
                        break;
                    default:
                        break;
                }
            }
            // Pieces are drawn with a top-left anchor (20) on MainCanvas.graphics, not on the
            // sceneGfx used for text.
            MainCanvas.graphics.drawRegion(sheet, srcX, srcY, w, h, flipMask, pieceX + drawX, pieceY + drawY, 20);
        }
        this.dirty = false;
        return true;
    }

    // 0 = up, 1 = right, 2 = down, 3 = left
    private int resolveState() {
        // A fixed facing is both stored in direction and returned; otherwise the direction is
        // computed from movement without being stored. Type 2 frames choose only right or left,
        // type 3 only down or up, type 4 the axis with larger movement, ties going vertical. With
        // no movement on the deciding axis the current direction is kept when it suits the type,
        // else type 2 gives 3 and type 3 gives 0. moveX 3 with moveY -3 on type 4 gives 0.
        if (this.facing >= 0) {
            return this.direction = this.facing;
        }
        int resolvedState = this.direction;
        switch (this.frames[this.stateIndex][0]) {
            case 2:
                if (this.moveX != 0) {
                    return this.moveX >= 0 ? 1 : 3;
                }
                if (resolvedState == 1 || resolvedState == 3) {
                    return resolvedState;
                }
                return 3;
            case 3:
                if (this.moveY != 0) {
                    return this.moveY >= 0 ? 2 : 0;
                }
                if (resolvedState != 2 && resolvedState != 0) {
                    resolvedState = 0;
                }
                return resolvedState;
            case 4:
                if (Math.abs(this.moveY) >= Math.abs(this.moveX)) {
                    if (this.moveY != 0) {
                        return this.moveY >= 0 ? 2 : 0;
                    }
                    return resolvedState;
                }
                if (this.moveX != 0) {
                    return this.moveX >= 0 ? 1 : 3;
                }
                return resolvedState;
            default:
                return resolvedState;
        }
    }

    /**
     * Advances the running sequence by one tick, then moves by moveX and moveY; inactive instances
     * neither advance nor move.
     */
    public void update() {
        if (!this.active) {
            return;
        }
        short[] sequence = this.currentData;
        // A sequence runs only while currentData is set and pc is positive.
        if (sequence != null && this.pc > 0) {
            steps:
            while (--this.fadeLevel == -1) {
                if (this.pc != sequence.length) {
                    this.fadeLevel = sequence[this.pc++];
                    int dx = 0;
                    short dy = 0;
                    // Type 4 steps carry no displacement; other types read dx and dy, and types
                    // with bit 0x10, or type 4, also switch the frame.
                    if (sequence[1] != 4) {
                        dx = sequence[this.pc++];
                        dy = sequence[this.pc++];
                    }
                    if ((sequence[1] & 0x10) > 0 || sequence[1] == 4) {
                        this.stateIndex = sequence[this.pc++];
                    } else {
                        this.pc++;
                    }
                    // On a type 2 frame resolving to left, dx is negated so horizontal steps
                    // follow the facing.
                    if (this.frames[this.stateIndex][0] == 2 && resolveState() == 3) {
                        dx = -dx;
                    }
                    // Low four bits of the type: 0 replaces the motion, 1 adds to it, other values
                    // leave it unchanged.
                    switch (sequence[1] & 0xf) {
                        case 0:
                            this.moveX = dx;
                            this.moveY = dy;
                            break;
                        case 1:
                            this.moveX += dx;
                            this.moveY += dy;
                            break;
                        default:
                            break;
                    }
                    continue;
                }
                // End of the steps: count one pass, and when the limit is reached run the end
                // action in sequence[2]; a limit of 0 or less never ends.
                if (++this.loopCount >= sequence[0] && sequence[0] > 0) {
                    switch (sequence[2] & 0xff) {
                        case 1:
                            // Restart from the first step and hand over to advanceSequence.
                            this.pc = 6;
                            if (sequence[1] != 2 && sequence[1] != 3) {
                                this.fadeLevel = 0;
                            }
                            advanceSequence();
                            break steps;
                        case 2:
                            // Hide, then fall out of the switch into the stop below.
                            this.visible = false;
                            break;
                        case 4:
                            // Switch to the frame numbered by hitBottom, run update once with it,
                            // then call initStep.
                            setFrame(this.hitBottom);
                            update();
                            initStep();
                            break steps;
                        case 8: {
                            // Advance to the next frame and run update for it; a frame whose
                            // header byte 4 is positive sets frameTimer to -1.
                            setFrame(this.currentFrame + 1);
                            update();
                            int frameIndex = getFrameIndex();
                            if (this.frames[frameIndex][4] > 0) {
                                this.frameTimer = -1;
                            }
                            break steps;
                        }
                        case 16: {
                            setFrame(this.frameBase);
                            update();
                            int frameIndex = getFrameIndex();
                            if (this.frames[frameIndex][4] > 0) {
                                this.frameTimer = -1;
                            }
                            if (this.mode == 8) {
                                // In mode 8, launchX and launchY become velocities, shifted left
                                // by 12 and divided by 10 and then 22: launchX 5 gives 20480 / 10
                                // / 22 = 93. The sign of velX is then forced to match facing,
                                // negative for 3 and positive for 1.
                                this.velX = (this.launchX << 4 << 8) / 10 / 22;
                                this.velY = (this.launchY << 4 << 8) / 10 / 22;
                                if (this.facing == 3 && this.velX > 0) {
                                    this.velX = -this.velX;
                                } else if (this.facing == 1 && this.velX < 0) {
                                    this.velX = -this.velX;
                                }
                            }
                            break steps;
                        }
                        case 32: {
                            // Turn between right and left, then advance to the next frame as
                            // action 8 does, with the same launch velocity setup.
                            if (this.facing == 1) {
                                this.facing = 3;
                            } else {
                                this.facing = 1;
                            }
                            setFrame(++this.currentFrame);
                            update();
                            int frameIndex = getFrameIndex();
                            if (this.frames[frameIndex][4] > 0) {
                                this.frameTimer = -1;
                            }
                            if (this.mode == 8) {
                                this.velX = (this.launchX << 4 << 8) / 10 / 22;
                                this.velY = (this.launchY << 4 << 8) / 10 / 22;
                                if (this.facing == 3 && this.velX > 0) {
                                    this.velX = -this.velX;
                                } else if (this.facing == 1 && this.velX < 0) {
                                    this.velX = -this.velX;
                                }
                            }
                            break steps;
                        }
                        default:
                            break;
                    }
                    // Action 2 and any unlisted action stop the sequence and forget the current
                    // frame.
                    this.pc = 0;
                    this.currentData = null;
                    this.currentFrame = -1;
                    break;
                }
                // Passes remain, so rewind to the first step; types other than 2 and 3 set
                // fadeLevel to 0 so the next loop test loads the first step in this same tick.
                this.pc = 6;
                if (sequence[1] != 2 && sequence[1] != 3) {
                    this.fadeLevel = 0;
                }
            }
        }
        // Motion applies on every active tick, even with no sequence running.
        this.posX += this.moveX;
        this.posY += this.moveY;
    }
}
