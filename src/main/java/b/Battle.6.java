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
import javax.microedition.media.PlayerListener;

public class Battle implements PlayerListener
{
    public int state;
    public int counter;
    public int posX;
    public int posY;
    public int[] values;
    public int timer;
    public int index;
    public byte kind;
    public Vector items;
    public boolean enabled;
    public short typeId;
    public boolean finished;
    public boolean visible;
    public boolean inProgress;
    public Battle[] children;
    public Battle[] targets;
    public boolean selected;
    public static Entity primaryEntity;
    public static Entity secondaryEntity;
    public static final Battle EMPTY = new Battle((byte) 0);
    public static Object[] objects;
    public Model firstModel;
    public Model secondModel;
    public byte variant;
    public Battle partner;
    public static Image[] images;
    public static Battle[] pool;
    public static int[] table;
    public static byte[] codes;
    public static int total;
    public static Random random;
    public static int selectedIndex;
    public static Battle board;
    public static Battle spare;
    public static Battle player;
    public static int[] counters;
    public int score;
    public static boolean locked;
    public static boolean restricted;
    public static int stage;

    /* font data */
    public static int fontCount;
    public static Image[] fontImages;
    /** Number of consecutive fonts that share one image. */
    public static byte[] fontShare;
    public static int upperFirst;
    public static int upperLast;
    public static int lowerFirst;
    public static int lowerLast;
    public static int upperRange;
    public static int lowerRange;
    public static int letterRange;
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
    public static byte[] fontSpacing;
    public static String fontPath;
    public static char[] charBuffer;

    /**
     * The stage decides which kind may activate; a wrong kind clears state and refuses. Stages 29,
     * 20 and 23 also trigger events 11, 12 and 13 on the targets.
     */
    private boolean canActivate()
    {
        switch (stage)
        {
            case 3:
            case 20:
            case 23:
            case 29:
                if (kind != 1)
                {
                    state = 0;
                    return false;
                }
                if (stage == 29)
                {
                    trigger(targets, (short) 11, true);
                    break;
                }
                if (stage == 20)
                {
                    trigger(targets, (short) 12, true);
                    break;
                }
                if (stage == 23)
                {
                    trigger(targets, (short) 13, true);
                }
                break;
            case 6:
            case 24:
            case 30:
            case 35:
            case 36:
                if (kind != 2)
                {
                    state = 0;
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
                    state = 0;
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
        // When restricted, only mode 3 in stage 34 and mode 0 in stage 40 are refused.
        if (restricted && (stage == 34 && mode == 3 || stage == 40 && mode == 0))
        {
            return false;
        }
        return true;
    }

    private static void updatePlayerState()
    {
        Entity entity;
        if ((entity = board.findEntity(player)) != null && entity.isDone())
        {
            player.setStatus(2);
            return;
        }
        player.setStatus(1);
    }

    /**
     * The state blob starts with the finished flag, which restoreState reads first. Progress data
     * is written only for an unfinished game and must be read in the same order: board, spare,
     * score, counters, player x and y. Any exception drops the save silently.
     */
    private void saveState()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(finished);
            board.writeAll(out);
            bytes.close();
            out.close();
            SaveData.stateData = bytes.toByteArray();
            // The best level is saved when the game is not completed and the level has not gone
            // backwards, and always on the last level.
            if (!SaveData.completed && SaveData.bestLevel <= Game.level || Game.level == SaveData.levelCount - 1)
            {
                SaveData.bestLevel = Game.level;
                ByteArrayOutputStream bestBytes = new ByteArrayOutputStream();
                DataOutputStream bestOut = new DataOutputStream(bestBytes);
                board.writeAll(bestOut);
                bestBytes.close();
                bestOut.close();
                SaveData.bestLevelData = bestBytes.toByteArray();
            }
            if (finished)
            {
                SaveData.finishedData = SaveData.stateData;
                if (SaveData.resuming)
                {
                    SaveData.progressData = null;
                    return;
                }
            }
            else
            {
                ByteArrayOutputStream progressBytes = new ByteArrayOutputStream();
                DataOutputStream progressOut = new DataOutputStream(progressBytes);
                board.writeProgress(progressOut);
                spare.writeProgress(progressOut);
                progressOut.writeInt(score);
                for (int i = 0; i < counters.length; i++)
                {
                    progressOut.writeInt(counters[i]);
                }
                progressOut.writeInt(player.posX);
                progressOut.writeInt(player.posY);
                progressBytes.close();
                progressOut.close();
                SaveData.progressData = progressBytes.toByteArray();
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
        // A fresh start prefers the best level snapshot over the last state.
        if (!SaveData.resuming && SaveData.bestLevelData != null)
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(SaveData.bestLevelData));
            board.readAll(in, true);
            in.close();
            return;
        }
        if (SaveData.stateData != null)
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(SaveData.stateData));
            boolean wasFinished = in.readBoolean();
            inProgress = !wasFinished;
            if (!SaveData.keepItems)
            {
                board.items.removeAllElements();
            }
            board.readAll(in, true);
            in.close();
            if (SaveData.resuming && !wasFinished)
            {
                // Requires progressData written by saveState for the same game. It is null after a
                // finished save, and this branch skips it only because wasFinished is then true.
                DataInputStream progressIn = new DataInputStream(new ByteArrayInputStream(SaveData.progressData));
                board.readProgress(progressIn);
                spare.readProgress(progressIn);
                score = progressIn.readInt();
                for (int i = 0; i < counters.length; i++)
                {
                    counters[i] = progressIn.readInt();
                }
                player.posX = progressIn.readInt();
                player.posY = progressIn.readInt();
                selectedIndex = -1;
                progressIn.close();
            }
            return;
        }
        if (!SaveData.resuming)
        {
            board.reset((byte) 3, false);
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
        if ((lang = Game.languages[Game.language].toLowerCase()).equals("el"))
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
        // Ranges are last minus first, so a run of 26 ASCII letters gives 25 and letterRange is
        // 50. Glyph indexes elsewhere add 1 or 2 to these to step past the end of a run.
        upperRange = upperLast - upperFirst;
        lowerRange = lowerLast - lowerFirst;
        letterRange = upperRange + lowerRange;
        boolean changed;
        // When the file changes, the old font images are dropped so the next load has to fill them
        // again; the same path keeps them.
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

    /**
     * Reads the font file in stream order: font count, shared images, accent tables, a skipped
     * short, per-font arrays, a second skipped short, then one property block per font. Reading
     * out of this order misaligns every later field.
     */
    public static void readFonts(DataInputStream in)
    {
        try
        {
            selectFontLanguage();
            fontImages = new Image[fontCount = in.readShort()];
            fontShare = new byte[fontCount];
            // Steps by fontShare[i], which is filled during the same loop, so each shared image is
            // loaded only once for its whole group. A share of zero would stop the index from
            // advancing.
            for (int i = 0; i < fontCount; i += fontShare[i])
            {
                GMIDlet.loadImages(in, fontImages, fontShare, i, -1, false);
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
                // Properties are tagged records. Unknown tags are skipped without reading a value,
                // so an unknown tag that carries data would throw off the rest of the stream.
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
                            // Glyph 0's height plus its y offset sets the default line height;
                            // property 4 overrides it only if it comes later in the block. An
                            // empty glyph table makes this index throw.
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
                // A missing or non-positive space width falls back to the width of glyph 0.
                if (fontSpaceWidth[i] <= 0)
                {
                    fontSpaceWidth[i] = fontGlyphs[i][2];
                }
                // fonts sharing one image also share its metrics
                for (; shared > 1; shared--)
                {
                    // This advances the outer index inside the loop, so the copied fonts read no
                    // property block of their own.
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
            // Passes any failure on unchanged, checked exceptions included, without declaring
            // them. loadFont catches it and keeps the fonts it had.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Anchor bits follow the lcdui Graphics constants: 8 RIGHT and 1 HCENTER move x back by the
     * full or half width; 0x20 BOTTOM, 2 VCENTER and 0x10 BASELINE adjust y. Glyphs are drawn
     * top-left (20).
     */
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
            if ((anchor & 8) != 0)
            {
                x -= charsWidth(font, chars, 0, count);
            }
            else if ((anchor & 1) != 0)
            {
                x -= charsWidth(font, chars, 0, count) >> 1;
            }
            if ((anchor & 0x20) != 0)
            {
                y -= fontHeight[font];
            }
            else if ((anchor & 2) != 0)
            {
                y -= fontHeight[font] >> 1;
                // Index glyphCount - 1, the last glyph of the table. Its height minus upperMarkY
                // sets the baseline shift.
                int base = (glyphCount - 10 + 9) * 5;
                y += fontGlyphs[font][base + 3] - upperMarkY;
            }
            else if ((anchor & 0x10) != 0)
            {
                int base = (glyphCount - 10 + 9) * 5;
                y += fontGlyphs[font][base + 3] - upperMarkY;
            }
            byte spaceWidth = fontSpaceWidth[font];
            int glyph = 0;
            byte spacing = fontSpacing[font];
            // Glyph order is capitals, then small letters, then the extra characters. In
            // upper-only fonts the extras start after the capitals alone. Example, ASCII: capitals
            // 0..25, small letters 26..51, extras from 52.
            int extraBase = letterRange + 2;
            if (upperOnly)
            {
                extraBase = lowerRange + 1;
            }
            int end = offset + count;
            for (int pos = offset; pos < end; pos++)
            {
                int ch = chars[pos];
                // Fonts whose small letters are not ASCII have no Latin small glyphs, so a..z are
                // mapped to capitals. Upper-only fonts map small letters of the current alphabet
                // as well.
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
                    // An accented character is drawn as its base letter plus a mark index taken
                    // from the accent tables.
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
                    // Plain and no-break spaces take no glyph; they only advance x.
                    if (ch == 32 || ch == 160)
                    {
                        x += spaceWidth + spacing;
                        continue;
                    }
                    int extraCount = fontExtraChars[font].length;
                    int alternative = ch;
                    // For these four small letters, upper-only fonts also accept the capital form
                    // found in the extras.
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
                    // A character in no list keeps the previous glyph value, or 0 for the first
                    // character.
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
                    // A plain small 'i' is given mark 10, which is drawn from the glyph table's
                    // marks.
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
                graphics.drawRegion(image, srcX, srcY, width, height, 0, x, y + offsetY, 20);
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
                        // Centres the mark over the glyph, rounding half up for mark 1 and half
                        // down for marks above 2; mark 2 is right-aligned.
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
                    // The mark's bottom edge sits on the glyph's offset line, raised by the lower
                    // or upper mark offset.
                    graphics.drawRegion(image, markX, markY, markWidth, markHeight, 0, x + markLeft, y + offsetY - markHeight, 20);
                }
                x += width + spacing;
            }
        }
    }

    private static int copyToBuffer(String text)
    {
        int length = text.length();
        // The shared buffer only grows and is never shrunk. It must be allocated before first use.
        if (charBuffer.length < length)
        {
            charBuffer = new char[length];
        }
        text.getChars(0, length, charBuffer, 0);
        return length;
    }

    public static void drawString(int font, String text, int x, int y, int anchor)
    {
        int length = copyToBuffer(text);
        drawChars(font, charBuffer, 0, length, x, y, anchor);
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
            // Each character adds its own width plus spacing, so the trailing spacing is taken off
            // once. Empty text gives minus the spacing.
            return width - fontSpacing[font];
        }
        return -1;
    }

    /**
     * End is exclusive. Only a start past the array end returns 0; an end past the array end
     * throws.
     */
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
                                    // In upper-only fonts the extras come right after the
                                    // capitals: letterRange - lowerRange + 1 equals upperRange +
                                    // 1.
                                    glyph = k + letterRange - lowerRange + 1;
                                    return fontGlyphs[font][glyph * 5 + 2] + fontSpacing[font];
                                }
                                glyph = k + letterRange + 2;
                                return fontGlyphs[font][glyph * 5 + 2] + fontSpacing[font];
                            }
                        }
                        // A character with no glyph is measured as glyph 0.
                        return fontGlyphs[font][glyph * 5 + 2] + fontSpacing[font];
                    }
                    return fontSpaceWidth[font] + fontSpacing[font];
                }
                glyph = ch - lowerFirst + upperRange + 1;
                if (upperOnly)
                {
                    // This maps small letters back onto capital glyphs, consistent with the
                    // upper-only index layout.
                    glyph -= upperRange + 1;
                }
            }
            return fontGlyphs[font][glyph * 5 + 2] + fontSpacing[font];
        }
        return -1;
    }

    /**
     * Shifts by the distance between the two alphabet runs, for example 97 becomes 65. Final sigma
     * is a special case because it sits outside the plain offset. Characters in neither run are
     * shifted as well.
     */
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
}
