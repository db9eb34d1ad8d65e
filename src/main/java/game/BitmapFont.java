/*
 * Draws text from bitmap fonts whose glyphs are cut out of images, choosing the font resource and
 * letter code point ranges from the current language. loadFontResource asks selectLanguage whether
 * the font name changed and, if so, readFont fills the shared static tables from a resource
 * stream. drawChars, stringWidth, charWidth and getGlyphHeight check that those tables exist and
 * draw nothing or return -1 before a font is loaded. Each font slot owns a table of five-byte
 * glyph entries: uppercase letters first, then lowercase, then the font's extra symbols. The
 * graphics field must be assigned before any drawing call.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * Scratch copy of a string for drawString; replaced by a larger array when a string exceeds
     * its length, never shrunk.
     */
    private static char[] textBuffer = new char[64];
    /**
     * Per image slot, how many consecutive slots readFont treats as one font; the image load loop
     * steps by this value.
     */
    public static short[] glyphSpans;
    public static int glyphCount;
    /**
     * One image per font slot; slots of a multi-slot font share metrics but each keeps its own
     * image.
     */
    public static Image[] glyphImages;
    /**
     * Inclusive code point bounds of the current language's uppercase and lowercase runs; Latin
     * 65..90 and 97..122 by default.
     */
    public static int upperStart;
    public static int upperEnd;
    public static int lowerStart;
    public static int lowerEnd;
    /**
     * Bound differences, so one less than the letter count: 25 for Latin, putting lowercase
     * entries at upperLen + 1 = 26 onward and symbols from totalLen + 2 = 52.
     */
    private static int upperLen;
    private static int lowerLen;
    private static int totalLen;
    /**
     * Target of every draw; must be set before drawChars or drawString.
     */
    public static Graphics graphics;
    /**
     * Parallel with remapTargets: a character found at index j here is drawn as remapTargets[j],
     * with remapFlags[j] as its accent number.
     */
    public static char[] remapSources;
    private static char[] remapTargets;
    private static byte[] remapFlags;
    private static char[][] glyphChars;
    private static byte[] glyphTrackDelta;
    private static byte[] glyphHeights;
    private static byte[] glyphAscent;
    private static byte[] glyphDescent;
    private static byte[] glyphWidthOffset;
    /**
     * Per font, five bytes per glyph: unsigned source x and y, then signed width, height and
     * vertical offset. Null means no font is loaded.
     */
    private static byte[][] glyphTable;
    /**
     * Added after every glyph and space; width sums subtract it once so the trailing gap is not
     * counted.
     */
    public static byte[] glyphExtraSpacing;
    /**
     * Fonts flagged here fold lowercase letters onto uppercase glyphs, so their symbol entries
     * start right after the uppercase run.
     */
    private static boolean[] glyphBaseline;
    private static boolean[] glyphRightAlignDots;
    private static byte[] glyphSpacing;
    /**
     * Resource name of the loaded font; null forces the next selectLanguage call to report a
     * change.
     */
    public static String currentFontName;

    /**
     * Reads the font only when selectLanguage reports a changed font name. If the stream cannot be
     * opened or parsed, nothing is drawn and the font is read again on the next call.
     */
    public static final void loadFontResource(Class owner) {
        if (selectLanguage()) {
            String fontName = currentFontName;
            // With the Russian font name this builds /a/font__ru.
            String path = "/a";
            if (fontName.startsWith("/")) {
                path = path + fontName;
            } else {
                path = path + "/" + fontName;
            }

            InputStream stream = owner.getResourceAsStream(path);

            try {
                DataInputStream data = new DataInputStream(stream);
                // A null stream fails at the first read and reaches the same catch; the finally
                // closes the stream on both paths and ignores close failures.
                readFont(data);
            } catch (Exception e) {
                // a font that fails to load is cleared so it is read again
                currentFontName = null;
                // With glyphTable null, every drawing and width call treats the font as absent
                // until a later load succeeds.
                glyphTable = null;
                return;
            } finally {
                try {
                    stream.close();
                } catch (Exception e) {
                }

            }

        }
    }

    public static final boolean selectLanguage() {
        // An unset index of -1 falls back to the first language code.
        int langIndex = MainCanvas.langIndex;
        if (langIndex == -1) {
            langIndex = 0;
        }

        String fontName;
        String langCode = MainCanvas.langCodes[langIndex].toLowerCase();
        // Each branch fixes the font resource and the inclusive letter bounds; any code other than
        // el and ru uses the Latin font.
        if (langCode.equals("el")) {
            fontName = "/font__el";
            upperStart = 913;
            upperEnd = 937;
            lowerStart = 945;
            lowerEnd = 969;
        } else if (langCode.equals("ru")) {
            fontName = "/font__ru";
            upperStart = 1040;
            upperEnd = 1071;
            lowerStart = 1072;
            lowerEnd = 1103;
        } else {
            fontName = "/font";
            upperStart = 65;
            upperEnd = 90;
            lowerStart = 97;
            lowerEnd = 122;
        }

        // Recomputed on every call, so readFont calling this again after the name is already
        // current still refreshes the ranges without reporting a change.
        upperLen = upperEnd - upperStart;
        lowerLen = lowerEnd - lowerStart;
        totalLen = upperLen + lowerLen;
        // Compared before currentFontName is overwritten; a call while the name is null reports a
        // change.
        boolean changed = !fontName.equals(currentFontName);
        // On a change the old image references are dropped before the new font is read.
        if (changed && glyphImages != null && glyphImages.length > 0) {
            for (int i = glyphImages.length - 1; i > -1; --i) {
                glyphImages[i] = null;
            }
        }

        currentFontName = fontName;
        return changed;
    }

    public static final void readFont(DataInputStream in) throws IOException {
        selectLanguage();
        glyphCount = in.readShort();
        glyphImages = new Image[glyphCount];
        glyphSpans = new short[glyphCount];
        // The flag is raised only while the font images are read.
        GMIDlet.bitmapFontCurrentFrame = true;

        int font;
        // glyphSpans starts zeroed, so the step comes from what loadImages stores at index font;
        // each stored span must be at least 1 for the loop to advance.
        for (font = 0; font < glyphCount; font += glyphSpans[font]) {
            GMIDlet.loadImages(in, glyphImages, glyphSpans, font, -1, false);
        }

        GMIDlet.bitmapFontCurrentFrame = false;
        // Remap sources and targets are two UTF strings whose characters pair up by index.
        String text = in.readUTF();
        remapSources = text.toCharArray();
        text = in.readUTF();
        remapTargets = text.toCharArray();
        // Flags carry their own length prefix; readFully is skipped when the count is zero.
        int flagCount = in.readShort();
        remapFlags = new byte[flagCount];
        if (remapFlags.length > 0) {
            in.readFully(remapFlags, 0, remapFlags.length);
        }

        // skipped value
        in.readShort();
        glyphChars = new char[glyphCount][];
        glyphHeights = new byte[glyphCount];
        glyphTrackDelta = new byte[glyphCount];
        glyphAscent = new byte[glyphCount];
        glyphWidthOffset = new byte[glyphCount];
        glyphDescent = new byte[glyphCount];
        glyphBaseline = new boolean[glyphCount];
        glyphRightAlignDots = new boolean[glyphCount];
        glyphTable = new byte[glyphCount][];
        glyphExtraSpacing = new byte[glyphCount];
        glyphSpacing = new byte[glyphCount];
        // skipped value
        in.readShort();

        // Only the first slot of each span is read from the stream; the inner loop below fills the
        // rest and moves font past them.
        for (font = 0; font < glyphCount; ++font) {
            int span = glyphSpans[font];
            String symbols = in.readUTF();
            glyphChars[font] = symbols.toCharArray();
            glyphBaseline[font] = false;
            glyphTable[font] = null;
            glyphExtraSpacing[font] = 0;
            // Baseline, table and extra spacing are reset here; the other metrics stay zero from
            // allocation unless a tag sets them.
            int tagCount = in.readShort();

            // tagged properties; unknown tags carry no data
            while (--tagCount >= 0) {
                int tag = in.readByte();
                int tableLength;
                switch (tag) {
                    case 0:
                        glyphBaseline[font] = in.readBoolean();
                        break;
                    case 1:
                        tableLength = in.readShort();
                        glyphTable[font] = new byte[tableLength];
                        if (tableLength > 0) {
                            in.readFully(glyphTable[font]);
                        }

                        // Height defaults to entry 0's height plus its y offset; a tag 4 read
                        // later overrides it, and a tag 1 read after tag 4 overwrites that value.
                        glyphHeights[font] = (byte) (glyphTable[font][3] + glyphTable[font][4]);
                        break;
                    case 2:
                        glyphExtraSpacing[font] = in.readByte();
                        break;
                    case 3:
                        glyphDescent[font] = in.readByte();
                        break;
                    case 4:
                        glyphHeights[font] = in.readByte();
                        break;
                    case 5:
                        glyphAscent[font] = in.readByte();
                        break;
                    case 6:
                        glyphWidthOffset[font] = in.readByte();
                        break;
                    case 7:
                        glyphRightAlignDots[font] = in.readByte() != 0;
                        break;
                    case 8:
                        glyphSpacing[font] = in.readByte();
                }
            }

            // A missing or non-positive spacing falls back to the width byte of entry 0, which
            // needs tag 1 to have supplied a table.
            if (glyphSpacing[font] <= 0) {
                glyphSpacing[font] = glyphTable[font][2];
            }

            // fonts spanning several images share the same metrics
            for (; span > 1; --span) {
                ++font;
                glyphChars[font] = glyphChars[font - 1];
                glyphHeights[font] = glyphHeights[font - 1];
                glyphTrackDelta[font] = glyphTrackDelta[font - 1];
                glyphBaseline[font] = glyphBaseline[font - 1];
                glyphTable[font] = glyphTable[font - 1];
                glyphExtraSpacing[font] = glyphExtraSpacing[font - 1];
                glyphSpacing[font] = glyphSpacing[font - 1];
                glyphAscent[font] = glyphAscent[font - 1];
                glyphWidthOffset[font] = glyphWidthOffset[font - 1];
                glyphDescent[font] = glyphDescent[font - 1];
                glyphRightAlignDots[font] = glyphRightAlignDots[font - 1];
            }
        }

    }

    public static final void drawChars(int font, char[] chars, int offset, int count, int x, int y, int anchor) {
        if (glyphTable != null) {
            if (font < glyphTable.length) {
                Image image = glyphImages[font];
                byte ascent = glyphAscent[font];
                byte widthOffset = glyphWidthOffset[font];
                byte descent = glyphDescent[font];
                boolean baseline = glyphBaseline[font];
                // Number of five-byte entries; accent entries are addressed relative to this
                // count.
                int entryCount = glyphTable[font].length / 5;
                // Horizontal anchors move x left by the full or half string width; LEFT or no
                // horizontal flag leaves x as given.
                if ((anchor & Graphics.RIGHT) != 0) {
                    int width = charsWidth(font, chars, offset, offset + count);
                    x -= width;
                } else if ((anchor & Graphics.HCENTER) != 0) {
                    int width = charsWidth(font, chars, offset, offset + count);
                    x -= width >> 1;
                }

                // BOTTOM lifts y by the font height. VCENTER and TOP both add the last entry's
                // height less descent, since entryCount - 10 + 9 is entryCount - 1. Example:
                // height 12, last entry height 4, descent 1: VCENTER gives y - 6 + 3.
                if ((anchor & Graphics.BOTTOM) != 0) {
                    y -= glyphHeights[font];
                } else if ((anchor & Graphics.VCENTER) != 0) {
                    y -= glyphHeights[font] >> 1;
                    y += glyphTable[font][(entryCount - 10 + 9) * 5 + 3] - descent;
                } else if ((anchor & Graphics.TOP) != 0) {
                    y += glyphTable[font][(entryCount - 10 + 9) * 5 + 3] - descent;
                }

                byte spaceWidth = glyphSpacing[font];
                // kept across characters: a symbol missing from the font reuses the previous glyph
                int glyphIndex = 0;
                byte extraSpacing = glyphExtraSpacing[font];
                // First symbol entry: 52 for Latin after both letter runs, or 26 for baseline
                // fonts, which fold lowercase onto uppercase.
                int symbolBase = totalLen + 2;
                if (baseline) {
                    symbolBase = lowerLen + 1;
                }

                int end = offset + count;
                for (int i = offset; i < end; ++i) {
                    char c = chars[i];
                    // Baseline fonts fold letters of either run, and non-Latin fonts fold ASCII
                    // lowercase, through normalizeChar. Example: in the Russian font 97 becomes 97
                    // + 1040 - 1072 = 65, outside 1040..1071, so it goes on to the remap and
                    // symbol lookups.
                    if (baseline && (c >= upperStart && c <= upperEnd || c >= lowerStart && c <= lowerEnd || lowerStart != 97 && c >= 97 && c <= 122)) {
                        c = normalizeChar(c);
                    } else if (lowerStart != 97 && c >= 97 && c <= 122) {
                        c = normalizeChar(c);
                    }

                    byte accent = 0;
                    boolean isUpper = c >= upperStart && c <= upperEnd;
                    boolean isLower = false;
                    // Baseline fonts never take the lowercase path, so their letters must already
                    // be uppercase here.
                    if (!isUpper && !baseline) {
                        isLower = c >= lowerStart && c <= lowerEnd;
                    }

                    // Characters outside both runs get one remap attempt by linear search; the
                    // first matching source wins and its flag becomes the accent to overlay.
                    if (!isUpper && !isLower) {
                        int remapCount = remapSources.length;

                        for (int j = 0; j < remapCount; ++j) {
                            if (remapSources[j] == c) {
                                c = remapTargets[j];
                                accent = remapFlags[j];
                                if (baseline) {
                                    // normalizeChar shifts any target not already in the uppercase
                                    // run.
                                    c = normalizeChar(c);
                                }
                                break;
                            }
                        }

                        // Classification is repeated because the remapped character may now fall
                        // in a letter run.
                        isUpper = c >= upperStart && c <= upperEnd;
                        isLower = false;
                        if (!isUpper && !baseline) {
                            isLower = c >= lowerStart && c <= lowerEnd;
                        }
                    }

                    if (isUpper) {
                        glyphIndex = c - upperStart;
                    } else if (!isLower) {
                        // Spaces, including 160, advance x without drawing and leave glyphIndex
                        // unchanged.
                        if (c == 32 || c == 160) {
                            x += spaceWidth + extraSpacing;
                            continue;
                        }

                        int symbolCount = glyphChars[font].length;
                        char alternate = c;
                        // Baseline fonts also accept a stored symbol equal to a paired code point,
                        // so 261 matches an entry holding 260.
                        if (baseline) {
                            if (c == 231) {
                                alternate = 199;
                            } else if (c == 261) {
                                alternate = 260;
                            } else if (c == 281) {
                                alternate = 280;
                            } else if (c == 322) {
                                alternate = 321;
                            }
                        }

                        char[] symbols = glyphChars[font];
                        for (int j = 0; j < symbolCount; ++j) {
                            char symbol = symbols[j];
                            // Match j becomes entry j + symbolBase; with no match glyphIndex keeps
                            // the previous character's entry, or 0 at the start.
                            if (symbol == c || baseline && symbol == alternate) {
                                glyphIndex = j + symbolBase;
                                break;
                            }
                        }
                    } else {
                        // Lowercase entries follow the uppercase run: for Latin, 98 maps to 98 -
                        // 97 + 25 + 1 = 27.
                        glyphIndex = c - lowerStart + upperLen + 1;
                        // A plain 'i' gets accent 10, which draws the last table entry over the
                        // glyph.
                        if (c == 'i' && accent == 0) {
                            accent = 10;
                        }
                    }

                    // srcX and srcY are masked to 0..255; width, height and offsetY stay signed.
                    int pos = glyphIndex * 5;
                    int srcX = glyphTable[font][pos++] & 255;
                    int srcY = glyphTable[font][pos++] & 255;
                    byte width = glyphTable[font][pos++];
                    byte height = glyphTable[font][pos++];
                    byte offsetY = glyphTable[font][pos];
                    graphics.drawRegion(image, srcX, srcY, width, height, 0, x, y + offsetY, Graphics.TOP | Graphics.LEFT);
                    if (accent > 0) {
                        // accent glyphs are stored in the last entries of the table
                        int accentPos = (entryCount - 10 + (accent > 1 ? accent - 1 : 1)) * 5;
                        int accentX = glyphTable[font][accentPos++] & 255;
                        int accentY = glyphTable[font][accentPos++] & 255;
                        byte accentWidth = glyphTable[font][accentPos++];
                        byte accentHeight = glyphTable[font][accentPos];
                        int shiftX;
                        // Accent 1 centres rounding right, 2 right-aligns, others centre rounding
                        // left. Example: width 7 and accent width 3 give 3, 4 and 2.
                        if (accent == 1) {
                            shiftX = width - accentWidth + 2 >> 1;
                        } else if (accent == 2) {
                            shiftX = width - accentWidth;
                        } else {
                            shiftX = width - accentWidth + 1 >> 1;
                        }

                        // The ascent value is added as a horizontal nudge; the vertical base uses
                        // widthOffset for lowercase and descent otherwise, and the accent's bottom
                        // edge lands on y + shiftY.
                        shiftX += ascent;
                        int shiftY;
                        if (isLower) {
                            shiftY = offsetY + widthOffset;
                        } else {
                            shiftY = offsetY + descent;
                        }

                        graphics.drawRegion(image, accentX, accentY, accentWidth, accentHeight, 0, x + shiftX, y + shiftY - accentHeight, Graphics.TOP | Graphics.LEFT);
                    }

                    // The advance uses the base glyph width only, so accents never widen the text.
                    x += width + extraSpacing;
                }
            }
        }
    }

    private static int copyToTextBuffer(String text) {
        int length = text.length();
        if (textBuffer.length < length) {
            textBuffer = new char[length];
        }

        // Characters past the returned length in textBuffer are left from earlier calls.
        text.getChars(0, length, textBuffer, 0);
        return length;
    }

    public static final void drawString(int font, String text, int x, int y, int anchor) {
        int length = copyToTextBuffer(text);
        drawChars(font, textBuffer, 0, length, x, y, anchor);
    }

    public static final int stringWidth(int font, String text) {
        // Returns -1 before loading or for a font index past the last slot.
        if (glyphTable != null && font < glyphTable.length) {
            int width = 0;
            int length = text.length();

            for (int i = 0; i < length; ++i) {
                char c = text.charAt(i);
                width += charWidth(font, c);
            }

            // Each charWidth includes one extra spacing, so n characters carry n of them for n - 1
            // gaps; an empty string yields minus the extra spacing.
            width -= glyphExtraSpacing[font];
            return width;
        } else {
            return -1;
        }
    }

    public static final int charsWidth(int font, char[] chars, int start, int end) {
        // end is exclusive. Only a start past the array end returns 0; start equal to end returns
        // minus the extra spacing.
        if (start > chars.length) {
            return 0;
        } else {
            int width = 0;

            for (int i = start; i < end; ++i) {
                char c = chars[i];
                width += charWidth(font, c);
            }

            width -= glyphExtraSpacing[font];
            return width;
        }
    }

    public static final int charWidth(int font, char c) {
        if (glyphTable != null && font < glyphTable.length) {
            boolean baseline = glyphBaseline[font];
            int glyphIndex = 0;
            boolean isUpper = c >= upperStart && c <= upperEnd;
            boolean isLower = false;
            if (!isUpper && !baseline) {
                isLower = c >= lowerStart && c <= lowerEnd;
            }

            // Here the remap runs before letter folding and the accent flag is ignored, since
            // accents never change the advance.
            if (!isUpper && !isLower) {
                int remapCount = remapSources.length;

                for (int j = 0; j < remapCount; ++j) {
                    if (remapSources[j] == c) {
                        c = remapTargets[j];
                        break;
                    }
                }
            }

            if (baseline && (c >= upperStart && c <= upperEnd || c >= lowerStart && c <= lowerEnd || lowerStart != 97 && c >= 97 && c <= 122)) {
                c = normalizeChar(c);
            } else if (lowerStart != 97 && c >= 97 && c <= 122) {
                c = normalizeChar(c);
            }

            if (c >= upperStart && c <= upperEnd) {
                glyphIndex = c - upperStart;
            } else if (c >= lowerStart && c <= lowerEnd) {
                glyphIndex = c - lowerStart + upperLen + 1;
                if (baseline) {
                    glyphIndex -= upperLen + 1;
                }
            } else if (c != 32 && c != 160) {
                char[] symbols = glyphChars[font];
                int symbolCount = symbols.length;

                for (int j = 0; j < symbolCount; ++j) {
                    if (symbols[j] == c) {
                        if (baseline) {
                            // totalLen - lowerLen + 1 equals upperLen + 1, the baseline symbolBase
                            // in drawChars; the other branch uses its totalLen + 2.
                            glyphIndex = j + totalLen - lowerLen + 1;
                            return glyphTable[font][glyphIndex * 5 + 2] + glyphExtraSpacing[font];
                        }

                        glyphIndex = j + totalLen + 2;
                        return glyphTable[font][glyphIndex * 5 + 2] + glyphExtraSpacing[font];
                    }
                }

                // unknown symbols take the width of the first glyph
                return glyphTable[font][glyphIndex * 5 + 2] + glyphExtraSpacing[font];
            } else {
                // Spaces use the font spacing plus extra spacing, the same advance drawChars
                // applies.
                return glyphSpacing[font] + glyphExtraSpacing[font];
            }

            return glyphTable[font][glyphIndex * 5 + 2] + glyphExtraSpacing[font];
        } else {
            return -1;
        }
    }

    public static final char normalizeChar(char c) {
        // Example in the Greek range: 945 becomes 945 + 913 - 945 = 913, while 962 is
        // special-cased to 931 instead of the 930 the shift would give.
        if (c >= upperStart && c <= upperEnd) {
            return c;
        } else if (c == 962) {
            return 931;
        } else {
            c = (char) (c + upperStart - lowerStart);
            return c;
        }
    }

    public static final int getGlyphHeight(int font) {
        // The height comes from tag 4 or from entry 0 via tag 1; -1 before any font is read.
        if (glyphHeights != null && font < glyphHeights.length) {
            return glyphHeights[font];
        } else {
            return -1;
        }
    }

    static {
        // Latin defaults give the bounds and lengths values before selectLanguage first runs.
        upperStart = 65;
        upperEnd = 90;
        lowerStart = 97;
        lowerEnd = 122;
        upperLen = upperEnd - upperStart;
        lowerLen = lowerEnd - lowerStart;
        totalLen = upperLen + lowerLen;
    }
}
