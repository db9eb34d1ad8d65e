/*
 * Draws text with bitmap fonts whose glyphs are regions of page images, and measures that text.
 * load calls selectLanguage to pick the alphabet ranges for the current language. Only when the
 * resource prefix changes does it read every font from one stream through readFont, which fills
 * parallel static arrays indexed by font slot. drawChars, and drawString through a shared char
 * buffer, map each char to a 5-byte glyph record and blit it with the static graphics. charWidth,
 * stringWidth and charsWidth use a similar mapping to measure text. Letters listed in
 * baseDiacritics are drawn as a base letter plus a mark glyph taken from the end of the glyph
 * table.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// case sensitive, "kerning", offsety

public final class BitmapFont {
	/**
	 * Target of every drawRegion call in drawChars; this class never assigns it, so it has to be
	 * set before any drawing.
	 */
	public static Graphics graphics = null;
	// vsechny fonty v jedne tabulce
	public static int fontCount;
	/**
	 * One image per font slot; readImageFrames fills consecutive slots for a font and its
	 * variants, while selectLanguage and releaseImage null slots out.
	 */
	public static Image[] pageImages;
	/**
	 * Written by readImageFrames only at the first slot of each font group. Its low bits hold the
	 * variant count, which readFont uses to step over the group, and bit 0x80 is set when the
	 * image record has flag 4.
	 */
	public static byte variantCounts[];
	// vychozi - anglicka abeceda
	public static int upperStart = 65;
	/**
	 * Both ranges are inclusive, so start + 25 covers 26 letters; selectLanguage overwrites all
	 * four before any font is read.
	 */
	public static int upperEnd = 65 + 25;
	public static int lowerStart = 97;
	public static int lowerEnd = 97 + 25;
	/**
	 * Each count is end minus start, one less than the number of letters: 25, 25 and 50 for the
	 * default ranges. Glyph indexes depend on this: uppercase at 0..upperCount, lowercase from
	 * upperCount + 1, and extra chars from letterCount + 2.
	 */
	private static int upperCount = upperEnd - upperStart;
	private static int lowerCount = lowerEnd - lowerStart;
	private static int letterCount = upperCount + lowerCount;
	// specialni predpocitane "sady"
	public static char[] baseDiacritics;
	/**
	 * Parallel arrays: baseDiacritics[i] is drawn as baseLetters[i] with mark number
	 * baseDecodes[i]; readFont only prints a warning when their lengths differ.
	 */
	public static char[] baseLetters;
	private static byte[] baseDecodes;
	/**
	 * Per font, the chars beyond the alphabet; a char's position here, offset past the letter
	 * glyphs, is its glyph index.
	 */
	private static char extraChars[][];
	private static byte spacings[];
	/**
	 * Not a char width but the font's line height: the first glyph's height plus its y offset, or
	 * a value set directly. drawChars uses it for BOTTOM and VCENTER anchoring, and getWidth
	 * returns it.
	 */
	private static byte widths[];
	/**
	 * leftBearings shifts a mark horizontally; rightBearings and lineOffsets place it vertically
	 * over lowercase and over other letters, and lineOffsets also adjusts TOP and VCENTER
	 * anchoring.
	 */
	private static byte leftBearings[];
	private static byte rightBearings[];
	private static byte lineOffsets[];
	/**
	 * Per font, 5 bytes per glyph record in glyph-index order: x, y, width, height, y offset.
	 */
	private static byte glyphData[][];
	// nastaveni - renderovaci format - uppercase
	public static boolean flags[];
	private static boolean hasShadow[];
	// mezislovni mezera, meziznakova mezera
	public static byte spaceWidths[];
	/**
	 * Both are added per char: a space advances by spaceWidths plus letterSpacing, and every glyph
	 * by its width plus letterSpacing.
	 */
	public static byte letterSpacing[];

	// nacte font pro aktualni jazyk
	public static final void load(Class c) {
		// The stream is opened only when selectLanguage reports a new resource prefix, so calling
		// load again for the same language keeps the loaded fonts; read errors are printed,
		// leaving any arrays readFont had already replaced.
		final boolean languageChanged = selectLanguage();
		if (languageChanged) {
			// nacitam data jednim balickem
			InputStream is = c.getResourceAsStream(resourcePath);
			try {
				DataInputStream dat = null;
				readFont(dat = new DataInputStream(is));
				dat.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				try {
					is.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	public static String resourcePath;

	/**
	 * Clamps languageIndex into the valid range, then picks the resource prefix and letter ranges
	 * from the lowercased language code: "el" and "ru" get their own ranges, every other code the
	 * default ones. The counts are recomputed on every call, but page images are dropped and true
	 * is returned only when the prefix differs from resourcePath. The first call, with
	 * resourcePath still null, always reports a change.
	 */
	public static final boolean selectLanguage() {
		if (BonusSelectionCanvas.languageIndex < 0 || BonusSelectionCanvas.languageIndex >= BonusSelectionCanvas.validLanguageCount)
			BonusSelectionCanvas.languageIndex = 0;
		String resourcePrefix;
		final String checkLocale = BonusSelectionCanvas.languageCodes[BonusSelectionCanvas.languageIndex].toLowerCase();
		if (checkLocale.equals("el")) {
			resourcePrefix = "/font__el";
			upperStart = 0x0391;
			upperEnd = 0x0391 + 24;
			lowerStart = 0x03b1;
			lowerEnd = 0x03b1 + 24;
		} else if (checkLocale.equals("ru")) {
			resourcePrefix = "/font__ru";
			upperStart = 0x0410;
			upperEnd = 0x0410 + 31;
			lowerStart = 0x0430;
			lowerEnd = 0x0430 + 31;
		} else {
			resourcePrefix = "/font";
			upperStart = 65;
			upperEnd = 65 + 25;
			lowerStart = 97;
			lowerEnd = 97 + 25;
		}
		upperCount = upperEnd - upperStart;
		lowerCount = lowerEnd - lowerStart;
		letterCount = upperCount + lowerCount;
		final boolean changed = !resourcePrefix.equals(resourcePath);
		if (changed) {
			// free images from previous language
			if (pageImages != null && pageImages.length > 0) {
				for (int freeIdx = pageImages.length - 1; freeIdx > -1; --freeIdx)
					pageImages[freeIdx] = null;
			}
		}
		// Stored even when unchanged, so the call inside readFont, made after load has set it,
		// returns false.
		resourcePath = resourcePrefix;
		return changed;
	}
	/**
	 * Nulls only the slot equal to fontIndex; an index outside the array matches no slot and
	 * changes nothing.
	 */
	public static final void releaseImage(int fontIndex) {
		// free the image of the given font
		if (pageImages != null && pageImages.length > 0) {
			for (int freeIdx = pageImages.length - 1; freeIdx > -1; --freeIdx) {
				if (fontIndex == freeIdx)
					pageImages[freeIdx] = null;
			}
		}
	}
	// nacte fonty ze streamu
	public static final void readFont(DataInputStream dat) throws IOException {
		// Reads, in order: a short slot count, one image record per font group, the decomposition
		// strings and mark bytes, and two shorts that are discarded. Then, for each font group, it
		// reads an extra-char string and a count of typed properties. Every per-font array is
		// allocated fresh here, so a property a font lacks stays 0 or false.
		selectLanguage();
		// basefont
		fontCount = dat.readShort();
		pageImages = new Image[fontCount];
		variantCounts = new byte[fontCount];

		// obrazky fontu
		for (int skipIdx = 0; skipIdx < fontCount; skipIdx += variantCounts[skipIdx]) {
			// Each call fills the group's slots and stores the variant count at the first slot,
			// which is the step to the next group: a font with three variants takes slots 0 to 2,
			// and the next image record starts at slot 3.
			MainMIDlet.readImageFrames(dat, pageImages, variantCounts, skipIdx, -1, false);
		}

		String baseStr = dat.readUTF();
		baseDiacritics = baseStr.toCharArray();
		baseStr = dat.readUTF();
		baseLetters = baseStr.toCharArray();
		baseDecodes = new byte[dat.readShort()];
		if (baseDecodes.length > 0) {
			dat.readFully(baseDecodes, 0, baseDecodes.length);
		}
		if (baseDiacritics.length != baseLetters.length || baseLetters.length != baseDecodes.length) {
			System.out.println("ASSERT: nesouhlasi pocty zakladu sady - baseDiacriticts:" + baseDiacritics.length
					+ " baseLetters:" + baseLetters.length + " baseDecodes:" + baseDecodes.length);
		}
		dat.readShort();

		extraChars = new char[fontCount][];
		widths = new byte[fontCount];
		spacings = new byte[fontCount];
		leftBearings = new byte[fontCount];
		rightBearings = new byte[fontCount];
		lineOffsets = new byte[fontCount];
		flags = new boolean[fontCount];
		hasShadow = new boolean[fontCount];
		glyphData = new byte[fontCount][];
		letterSpacing = new byte[fontCount];
		spaceWidths = new byte[fontCount];
		dat.readShort();

		// extra chars
		for (int fntIdx = 0; fntIdx < fontCount; fntIdx++) {
			final int fontVariants = variantCounts[fntIdx];
			String s = dat.readUTF();
			extraChars[fntIdx] = s.toCharArray();
			// defaultni hodnoty
			flags[fntIdx] = false;
			glyphData[fntIdx] = null;
			letterSpacing[fntIdx] = 0;

			short frameCount = dat.readShort();
			// typed properties of the font
			while (--frameCount >= 0) {
				// Each property is a type byte followed by its value; an unknown type reads no
				// value, so the next byte is taken as the next type.
				final byte partType = dat.readByte();
				switch (partType) {
				case 0:
					flags[fntIdx] = dat.readBoolean();
					break;
				case 1:
					short glypDataLen = dat.readShort();
					glyphData[fntIdx] = new byte[glypDataLen];
					if (glypDataLen > 0)
						dat.readFully(glyphData[fntIdx]);
					// Line height defaults to glyph 0's height plus its y offset; a type 4
					// property later in the list overrides it, while an earlier one is overwritten
					// here.
					widths[fntIdx] = (byte) (glyphData[fntIdx][3] + glyphData[fntIdx][4]);
					break;
				case 2:
					letterSpacing[fntIdx] = dat.readByte();
					break;
				case 3:
					lineOffsets[fntIdx] = dat.readByte();
					break;
				case 4:
					widths[fntIdx] = dat.readByte();
					break;
				case 5:
					leftBearings[fntIdx] = dat.readByte();
					break;
				case 6:
					rightBearings[fntIdx] = dat.readByte();
					break;
				case 7:
					hasShadow[fntIdx] = (dat.readByte() != 0);
					break;
				case 8:
					spaceWidths[fntIdx] = dat.readByte();
					break;
				default:
				}
			}
			// A missing or non-positive space width falls back to glyph 0's width byte, so a type
			// 1 property must have been read by this point.
			if (spaceWidths[fntIdx] <= 0)
				spaceWidths[fntIdx] = (byte) glyphData[fntIdx][2];

			// tabulka plat pro vsechny varianty
			for (int varFontIdx = fontVariants; varFontIdx > 1; --varFontIdx) {
				// Copies the shared table to each remaining slot of the group; incrementing fntIdx
				// here also makes the outer loop resume after the group. With fontVariants 3, slot
				// 1 copies slot 0 and slot 2 copies slot 1.
				final int variantIndex = ++fntIdx;
				extraChars[variantIndex] = extraChars[variantIndex - 1];
				widths[variantIndex] = widths[variantIndex - 1];
				spacings[variantIndex] = spacings[variantIndex - 1];
				flags[variantIndex] = flags[variantIndex - 1];
				glyphData[variantIndex] = glyphData[variantIndex - 1];
				letterSpacing[variantIndex] = letterSpacing[variantIndex - 1];
				spaceWidths[variantIndex] = spaceWidths[variantIndex - 1];
				leftBearings[variantIndex] = leftBearings[variantIndex - 1];
				rightBearings[variantIndex] = rightBearings[variantIndex - 1];
				lineOffsets[variantIndex] = lineOffsets[variantIndex - 1];
				hasShadow[variantIndex] = hasShadow[variantIndex - 1];
			}
		}
	}

	// vykresli retezec
	// p_font - cislo fontu
	// p_string - char pole na vypis
	// p_start - zacatek substringu
	// p_len - delka substringu
	public static final void drawChars(int p_font, char p_string[], int p_start, int p_len, int p_x, int p_y, int p_anchor) {
		// An unknown font index draws nothing. Otherwise p_len chars from p_start are drawn left
		// to right from the anchored point.
		if (glyphData == null || p_font >= glyphData.length) {
			new StringBuffer().append("Zvoleny font neni pristupny!:").append(p_font).toString();
			return;
		}
		final Image pageImage = pageImages[p_font];
		final byte leftBearing = leftBearings[p_font];
		final byte rightBearing = rightBearings[p_font];
		final byte lineOffset = lineOffsets[p_font];
		final boolean flag = flags[p_font];
		// (unicodeCount - 10 + 9) * 5 on the next line is the byte offset of the last glyph
		// record; its height byte is used for TOP and VCENTER anchoring.
		final int unicodeCount = glyphData[p_font].length / 5;
		// the last 10 glyphs hold the diacritic marks
		final int accentIndex = (unicodeCount - 10 + 9) * 5;

		// Horizontal anchors measure the run with charsWidth, whose last argument is an end index,
		// hence p_start + p_len.
		if ((p_anchor & Graphics.RIGHT) != 0)
			p_x -= charsWidth(p_font, p_string, p_start, p_start + p_len);
		else if ((p_anchor & Graphics.HCENTER) != 0)
			p_x -= charsWidth(p_font, p_string, p_start, p_start + p_len) >> 1;
		// BOTTOM lifts the run by the full line height; VCENTER lifts it by half of it; VCENTER
		// and TOP also move it down by the last glyph's height minus lineOffset.
		if ((p_anchor & Graphics.BOTTOM) != 0) {
			p_y -= widths[p_font];
		} else if ((p_anchor & Graphics.VCENTER) != 0) {
			p_y = p_y - (widths[p_font] >> 1) + (glyphData[p_font][accentIndex + 3] - lineOffset);
		} else if ((p_anchor & Graphics.TOP) != 0) {
			p_y += (glyphData[p_font][accentIndex + 3] - lineOffset);
		}

		byte sImgHeight = 0, sImgWidth = 0, sOffsetY = 0;
		byte bImgHeight = 0, bImgWidth = 0;
		int bOffsetY = 0, bOffsetX = 0;
		int sImgX = 0, sImgY = 0, bImgX = 0, bImgY = 0;
		int glyphIndex = 0, accentGlyphIndex = 0;

		final byte spaceWidth = spaceWidths[p_font];
		int letterIndex = 0;
		final byte spacing = letterSpacing[p_font];
		// First glyph index of the extra chars: after both letter blocks normally, or right after
		// the uppercase block in uppercase format; with the default ranges that is 52 or 26.
		int extraIndex = letterCount + 2;
		if (flag)
			extraIndex = lowerCount + 1;

		p_len += p_start;
		for (int charIdx = p_start; charIdx < p_len; charIdx++) {
			// With a non-default lowerStart, plain 'a' to 'z' are shifted by upperStart -
			// lowerStart, which is -32 for all three range sets, so 'b' becomes 'B' and is then
			// looked up among the extra chars.
			char c = p_string[charIdx];
			// uppercase format and non-latin alphabets draw latin letters as capitals
			if (flag && (c >= upperStart && c <= upperEnd || c >= lowerStart && c <= lowerEnd
					|| lowerStart != 97 && c >= 'a' && c <= 'z'))
				c = toUpperLetter(c);
			else if (lowerStart != 97 && c >= 'a' && c <= 'z')
				c = toUpperLetter(c);

			boolean isUpper, isLower;
			byte changeIndex = 0;
			isUpper = (c >= upperStart && c <= upperEnd);
			isLower = (!flag && (c >= lowerStart && c <= lowerEnd));
			// A char outside both letter ranges is tried as a decomposable letter; a match
			// replaces c with its base letter and stores its mark number in changeIndex, then the
			// ranges are tested again.
			if (!isUpper && !isLower) {
				final int baseCount = baseDiacritics.length;
				// letter with a diacritic mark is drawn as base letter plus the mark
				for (int i = 0; i < baseCount; ++i) {
					if (baseDiacritics[i] == c) {
						c = baseLetters[i];
						changeIndex = baseDecodes[i];
						if (flag)
							c = toUpperLetter(c);
						break;
					}
				}

				isUpper = (c >= upperStart && c <= upperEnd);
				isLower = (!flag && (c >= lowerStart && c <= lowerEnd));
			}

			if (isUpper) {
				// 'A' maps to 0 and 'Z' to 25; lowercase starts at upperCount + 1, so 'a' is 26
				// and 'z' is 51 with the default ranges.
				letterIndex = c + (0 - upperStart);
			} else if (isLower) {
				letterIndex = c + ((0 - lowerStart) + upperCount + 1);
				// A plain 'i' is tagged 10, and the mark step skips 10 on 'i', so no mark is drawn
				// over it.
				if (c == 'i')
					if (changeIndex == 0)
						changeIndex = 10;
			} else {
				// Spaces advance the pen without drawing any glyph.
				if (c == ' ' || c == 160) {
					p_x += spaceWidth + spacing;
					continue;
				}

				// A char found nowhere keeps index 0 and is drawn with the first uppercase glyph.
				letterIndex = 0;
				final int charCount = extraChars[p_font].length;
				char c2 = c;
				// uppercase format also accepts the capital form of some extra chars
				if (flag) {
					switch (c) {
					case 231:
						c2 = 199;
						break;
					case 261:
						c2 = 260;
						break;
					case 281:
						c2 = 280;
						break;
					case 322:
						c2 = 321;
						break;
					}
				}
				final char[] specArray = extraChars[p_font];
				for (int idx = 0; idx < charCount; ++idx) {
					if (specArray[idx] == c) {
						letterIndex = idx + (extraIndex - 0);
						break;
					}
					if (flag && (specArray[idx] == c2)) {
						letterIndex = idx + (extraIndex - 0);
						break;
					}
				}
			}

			// glyph record: x, y, width, height, y offset
			glyphIndex = letterIndex * 5;
			// x and y are read unsigned, so they reach 255; width, height and y offset stay signed
			// bytes.
			sImgX = glyphData[p_font][glyphIndex++] & 0xFF;
			sImgY = glyphData[p_font][glyphIndex++] & 0xFF;
			sImgWidth = glyphData[p_font][glyphIndex++];
			sImgHeight = glyphData[p_font][glyphIndex++];
			sOffsetY = glyphData[p_font][glyphIndex];

			if (sImgX + sImgWidth > pageImage.getWidth())
				new StringBuffer().append("ASSERT Offset prez sirku obr! fontu:").append(p_font).append(" x:")
						.append(sImgX + sImgWidth).toString();
			if (sImgY + sImgHeight > pageImage.getHeight())
				new StringBuffer().append("ASSERT Offset prez vysku obr! fontu:").append(p_font).append(" x:")
						.append(sImgY + sImgHeight).toString();

			// print image region
			graphics.drawRegion(pageImage, sImgX, sImgY, sImgWidth, sImgHeight, 0, p_x, p_y + sOffsetY,
					Graphics.TOP | Graphics.LEFT);

			// diacritic mark over the letter
			if (changeIndex > 0)
				if (changeIndex != 10 || c != 'i') {
					// Mark numbers 1 and 2 both use record unicodeCount - 9, 3 uses unicodeCount -
					// 8, and so on up to 10 at the last record; 1 and 2 differ only in placement.
					accentGlyphIndex = (unicodeCount - 10 + (changeIndex > 1 ? changeIndex - 1 : 1)) * 5;
					bImgX = glyphData[p_font][accentGlyphIndex++] & 0xFF;
					bImgY = glyphData[p_font][accentGlyphIndex++] & 0xFF;
					bImgWidth = glyphData[p_font][accentGlyphIndex++];
					bImgHeight = glyphData[p_font][accentGlyphIndex];
					bOffsetY = sOffsetY;

					// Example with letter width 7 and mark width 3: mark 1 is shifted by
					// (7-3+2)>>1 = 3, mark 2 is right-aligned by 4, and the others by (7-3+1)>>1 =
					// 2, each added to leftBearing.
					bOffsetX = leftBearing;

					// horizontal placement of the mark
					if (changeIndex == 1)
						bOffsetX += (sImgWidth - bImgWidth + 2) >> 1;
					else if (changeIndex == 2)
						bOffsetX += (sImgWidth - bImgWidth);
					else
						bOffsetX += (sImgWidth - bImgWidth + 1) >> 1;

					// The mark's bottom sits at the letter's y offset plus rightBearing for
					// lowercase or lineOffset otherwise, and it is drawn upward from there by its
					// height.
					if (isLower)
						bOffsetY += rightBearing;
					else
						bOffsetY += lineOffset;

					graphics.drawRegion(pageImage, bImgX, bImgY, bImgWidth, bImgHeight, 0, p_x + bOffsetX,
							p_y + bOffsetY - bImgHeight, Graphics.TOP | Graphics.LEFT);
				}
			// Every drawn char, found or not, advances the pen by its glyph width plus
			// letterSpacing.
			p_x += sImgWidth + spacing;
		}
	}

	/**
	 * Shared scratch buffer for drawString; it grows to the longest string seen and never shrinks,
	 * so only the first returned-length chars are valid.
	 */
	private static char charBuffer[] = new char[64];

	// zkopiruje retezec do bufferu, ktery pripadne zvetsi na pozadovanu velikost
	private static int copyToBuffer(final String s) {
		final int len = s.length();
		if (charBuffer.length < len) {
			charBuffer = new char[len];
		}
		s.getChars(0, len, charBuffer, 0);
		return len;
	}

	// vykresli retezec
	public static final void drawString(int p_font, String p_string, int p_x, int p_y, int align) {
		final int textLen = copyToBuffer(p_string);
		// Text is drawn 3 pixels above the requested y.
		p_y -= 3;
		drawChars(p_font, charBuffer, 0, textLen, p_x, p_y, align);
	}

	// sirka retezce v pixelech (v jednom radku)
	public final static int stringWidth(int p_font, String s) {
		// Each charWidth already includes letterSpacing, so one spacing is taken off for the
		// missing gap after the last char: three chars of width 5 with spacing 1 give 3*6 - 1 =
		// 17, and an empty string gives -letterSpacing.
		if (glyphData == null || p_font >= glyphData.length) {
			new StringBuffer().append("Zvoleny font neni pristupny!:").append(p_font).toString();
			return -1;
		}

		final int textLen = s.length();
		int i = 0, stringWidth = 0;
		for (i = 0; i < textLen; ++i)
			stringWidth += charWidth(p_font, s.charAt(i));
		return stringWidth - letterSpacing[p_font];
	}

	// obdoba predchozi pro znaky pole od start do len (bez len)
	public final static int charsWidth(int p_font, char chars[], int start, int len) {
		// A start past the array gives 0, while an empty range inside it gives -letterSpacing, as
		// in stringWidth.
		if (start > chars.length)
			return 0;
		int i = 0, p_stringWidth = 0;
		// len is an end index, not a length; drawChars passes its start plus its length.
		for (i = start; i < len; ++i)
			p_stringWidth += charWidth(p_font, chars[i]);
		return p_stringWidth - letterSpacing[p_font];
	}

	// urci sirku jednoho znaku (pri chybe navratova hodnota -1)
	public final static int charWidth(int p_font, char c) {
		if (glyphData == null || p_font >= glyphData.length) {
			new StringBuffer().append("Zvoleny font neni pristupny!:").append(p_font).toString();
			return -1;
		}

		// Unlike drawChars, decomposition runs before uppercasing here, and in uppercase format a
		// lowercase letter takes the index of its uppercase form. Extra chars start at upperCount
		// + 1 in uppercase format and at letterCount + 2 otherwise, and an unmatched char measures
		// as glyph 0. The result is the glyph's width byte plus letterSpacing.
		int charWidth = 0, letterIdx = 0, i;

		boolean isUpper, isLower;
		final boolean flag = flags[p_font];

		isUpper = (c >= upperStart && c <= upperEnd);
		isLower = (!flag && (c >= lowerStart && c <= lowerEnd));
		if (!isUpper && !isLower) {
			final int baseCount = baseDiacritics.length;
			for (i = 0; i < baseCount; ++i)
				if (baseDiacritics[i] == c) {
					c = baseLetters[i];
					break;
				}
		}

		if (flag && (c >= upperStart && c <= upperEnd || c >= lowerStart && c <= lowerEnd
				|| lowerStart != 97 && c >= 'a' && c <= 'z'))
			c = toUpperLetter(c);
		else if (lowerStart != 97 && c >= 'a' && c <= 'z')
			c = toUpperLetter(c);

		if (c >= upperStart && c <= upperEnd)
			letterIdx = c + (0 - upperStart);
		else if (c >= lowerStart && c <= lowerEnd) {
			letterIdx = c + ((0 - lowerStart) + upperCount + 1);
			if (flag)
				letterIdx -= upperCount + 1;
		} else {
			if (c == ' ' || c == 160)
				return spaceWidths[p_font] + letterSpacing[p_font];
			final char[] specialArray = extraChars[p_font];
			final int charCount = specialArray.length;
			for (i = 0; i < charCount; ++i) {
				if (specialArray[i] == c) {
					if (flag)
						letterIdx = i + (letterCount - lowerCount + 1);
					else
						letterIdx = i + (letterCount + 2);
					break;
				}
			}
		}
		charWidth = glyphData[p_font][letterIdx * 5 + 2] + letterSpacing[p_font];
		return charWidth;
	}

	// prevede pismeno aktualni abecedy na velke
	public final static char toUpperLetter(char c) {
		// Any char outside the uppercase range, except the one special case below, is shifted by
		// upperStart - lowerStart (-32 for every range set here), so the result is only meaningful
		// for lowercase letters.
		if (c >= upperStart && c <= upperEnd) {
			return c;
		}
		// koncova sigma
		else if (c == 0x03C2) {
			return 0x03A3;
		} else {
			if ((char) (c + upperStart - lowerStart) != Character.toUpperCase(c))
				new StringBuffer().append("ASSERT: toUpperCase differ for char ").append(c).append(" (")
						.append((int) c).append(")").toString();

			return (char) (c + upperStart - lowerStart);
		}
	}

	// vrati hodnotu widths pro font
	public final static int getWidth(int p_font) {
		// Returns the line height stored in widths, or -1 for a font slot past the end.
		if (widths == null || p_font >= widths.length) {
			new StringBuffer().append("Zvoleny font neni pristupny!:").append(p_font).toString();
			return -1;
		}
		return widths[p_font];
	}
}
