/*
 * Renders text from a bitmap font sheet whose glyph images and per-glyph metrics are read from a
 * resource stream into shared static arrays. selectLanguage picks the resource name and the
 * code-point ranges treated as capital and small letters for the current language.
 * loadFromResource then opens that resource, and readFont fills every per-font table; until then,
 * drawing and measuring return early. drawChars and charWidth map each character to a five-byte
 * metrics record (capitals first, then small letters, then the font's listed extra characters,
 * with overlay records near the end) and draw or measure from it. Per-font values are indexed by
 * font index, and one stream entry may cover several consecutive indexes that share settings.
 */
package app.battle;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

  /**
   * Number of font indexes, taken from the first short of the font stream; it sizes every per-font
   * array.
   */
  public static int                 glyphCount;
  public static Image[]             glyphImages;
  /**
   * Per index, how many consecutive indexes the entry starting there covers, as filled by
   * GMIDlet.readFrame; readFont uses it to step through entries and to copy settings across the
   * covered indexes.
   */
  public static byte[]              glyphStep;
  /**
   * Code-point range treated as capital letters; selectLanguage replaces it per language, and the
   * default is ASCII A to Z.
   */
  public static int                 upperFirst = 'A', upperLast = 'Z';
  public static int                 lowerFirst = 'a', lowerLast = 'z';
  /**
   * These counts are last minus first, so with A..Z upperCount is 25; a small letter's record
   * index is offset by upperCount + 1, which puts 'a' at record 26, right after 'Z' at 25.
   */
  private static int                        upperCount = upperLast - upperFirst, lowerCount = lowerLast - lowerFirst,
          letterCount = upperCount + lowerCount;

  /**
   * A character found here is replaced by the character at the same position in specialTargets
   * before lookup, and specialMarks at that position selects an overlay; the targets and marks
   * must be at least as long as this array.
   */
  public static char[] specialSources;
  private static char[] specialTargets;

  private static byte[]             specialMarks;
  /**
   * Per font, the extra characters in table order; a match at position n uses record n after the
   * letter records.
   */
  private static char[][]         glyphChars;
  private static byte[]             glyphExtra, glyphAscent;
  private static byte[]             markOffsetX, markOffsetYLower, markOffsetYUpper;
  /**
   * Per font, packed five-byte records: source x and y (read unsigned), width, height and vertical
   * draw offset.
   */
  private static byte[][]         glyphMetrics;
  /**
   * uppercaseFlag marks fonts whose tables hold only capital letter records, so small letters are
   * folded to capitals before lookup.
   */
  private static boolean[]          uppercaseFlag, spacingFlag;
  /**
   * Per font, the advance used for a space (plus letterSpacing); when the stream gives none, it
   * defaults to the width byte of the font's first record.
   */
  private static byte[]             lineHeight;
  public static byte[]              letterSpacing;

  /**
   * Reused by drawString so each call need not allocate; it grows to the longest string drawn.
   */
  private static char[] scratchChars = new char[ 64 ];

  /**
   * Resource name chosen by the last selectLanguage call; compared against the next choice to
   * detect a language change.
   */
  public static String fontName;

  public BitmapFont() {
  }

  /**
   * Reloads the font only when selectLanguage reports a new resource name. The name already begins
   * with a slash, so "/b" is prepended, turning "/font" into "/b/font". Read errors are swallowed
   * and leave whatever tables readFont had built, and the stream is closed in every case.
   */
  public static final void loadFromResource( Class c ) {

    // use preferred language
    if ( !BitmapFont.selectLanguage() ) return;

    /* reload font */
    String fn = BitmapFont.fontName;
    InputStream is = c.getResourceAsStream( ( fn.startsWith( "/" ) ? "/b" : "/b/" )  + fn );
    DataInputStream dis = new DataInputStream( is );
    try {
      BitmapFont.readFont( dis );
    }
    catch ( Exception e ) { }
    finally {
      try {
        is.close();
      }
      catch ( Exception e1 ) { }
    }

  }

  /**
   * Sets the resource name and letter ranges from MainCanvas.langCodes at langIndex. "el" and "ru"
   * each get their own resource and code-point ranges, and every other language gets the default
   * resource with ASCII ranges. The counts are recomputed on every call. Returns true only when
   * the resource name differs from the previous one, and in that case it first clears the old
   * glyph images.
   */
  public static final boolean selectLanguage() {

    String fn;

    final String prefix = "/font__";
    final String ext = "";

    // Lower-cased so language codes match regardless of case.
    String lang = MainCanvas.langCodes[ MainCanvas.langIndex ].toLowerCase();
        if ( lang.equals( "el" ) ) {

      fn = prefix + lang + ext;

      BitmapFont.upperFirst = 0x0391;
      BitmapFont.upperLast  = 0x03A9;

      BitmapFont.lowerFirst = 0x03B1;
      BitmapFont.lowerLast  = 0x03C9;


    }
    else if ( lang.equals( "ru" ) ) {
      
      fn = prefix + lang + ext;

      BitmapFont.upperFirst = 0x0410;
      BitmapFont.upperLast  = 0x042F;

      BitmapFont.lowerFirst = 0x0430;
      BitmapFont.lowerLast  = 0x044F;

    }
    else {
      fn = "/font" + ext;

      BitmapFont.upperFirst = 'A';
      BitmapFont.upperLast  = 'Z';

      BitmapFont.lowerFirst = 'a';
      BitmapFont.lowerLast  = 'z';
    }

    BitmapFont.upperCount = BitmapFont.upperLast - BitmapFont.upperFirst;
    BitmapFont.lowerCount = BitmapFont.lowerLast - BitmapFont.lowerFirst;
    BitmapFont.letterCount = BitmapFont.upperCount + BitmapFont.lowerCount;

    boolean changed = !fn.equals( BitmapFont.fontName );
    if ( changed ) {

      if ( BitmapFont.glyphImages != null && BitmapFont.glyphImages.length > 0 ) // free old glyphs
        for ( int i = BitmapFont.glyphImages.length - 1; i > -1; i-- ) 
          BitmapFont.glyphImages[ i ] = null;

    }
    BitmapFont.fontName = fn;
    return changed;

  }

  /**
   * Reads, in order: the glyph count, the glyph frames, the special source and target strings, the
   * length-prefixed mark bytes, then one settings record per entry. It calls selectLanguage first
   * so the letter ranges match the language before any table is used.
   */
  public static final void readFont( DataInputStream dis ) throws IOException {

    int i, j;

    // use preferred language
    selectLanguage();

    i = BitmapFont.glyphCount = dis.readShort();
    BitmapFont.glyphImages = new Image[ i ];
    BitmapFont.glyphStep = new byte[ i ];
    
    i = 0;
    // readFrame fills the image and step at index i, and advancing by that step skips the indexes
    // the entry covers, so each step must be at least 1.
    while ( i < BitmapFont.glyphCount ) {
      GMIDlet.readFrame( dis, BitmapFont.glyphImages, BitmapFont.glyphStep, i, -1, false );
      i += BitmapFont.glyphStep[ i ];
    }

    // Source and target characters pair up by position.
    String str1 = dis.readUTF();
    BitmapFont.specialSources = str1.toCharArray();
    str1 = dis.readUTF();
    BitmapFont.specialTargets = str1.toCharArray();

    i = dis.readShort();
    BitmapFont.specialMarks = new byte[ i ];
    if ( i > 0 ) dis.readFully( BitmapFont.specialMarks, 0, BitmapFont.specialMarks.length );

    i = dis.readShort();

    BitmapFont.glyphChars = new char[ BitmapFont.glyphCount ][];
    BitmapFont.glyphAscent = new byte[ BitmapFont.glyphCount ];
    BitmapFont.glyphExtra = new byte[ BitmapFont.glyphCount ];
    BitmapFont.markOffsetX = new byte[ BitmapFont.glyphCount ];
    BitmapFont.markOffsetYLower = new byte[ BitmapFont.glyphCount ];
    BitmapFont.markOffsetYUpper = new byte[ BitmapFont.glyphCount ];
    BitmapFont.uppercaseFlag = new boolean[ BitmapFont.glyphCount ];
    BitmapFont.spacingFlag = new boolean[ BitmapFont.glyphCount ];
    BitmapFont.glyphMetrics = new byte[ BitmapFont.glyphCount ][];
    BitmapFont.letterSpacing = new byte[ BitmapFont.glyphCount ];
    BitmapFont.lineHeight = new byte[ BitmapFont.glyphCount ];

    i = dis.readShort();

    // Each pass reads one entry's character string and tagged properties into index i, then the
    // copy loop below moves i through the rest of the entry, so the for-loop's i++ lands on the
    // next entry's first index.
    for ( i = 0; i < BitmapFont.glyphCount; i++ ) {

      // Number of indexes this entry covers, saved before the copy loop advances i.
      j = BitmapFont.glyphStep[ i ];
      
      // read characters, attach them evenly to all frames of the corresponding animation
      str1 = dis.readUTF();
      BitmapFont.glyphChars[ i ] = str1.toCharArray();

      // setup defaults
      BitmapFont.uppercaseFlag[ i ] = false;
      BitmapFont.glyphMetrics[ i ] = null;
      BitmapFont.letterSpacing[ i ] = 0;
      
      // Count of tagged properties; each is a one-byte tag followed by its value, and tags outside
      // 0 to 8 carry no value bytes.
      int k = dis.readShort();
      while ( --k >= 0 ) {

        switch ( dis.readByte() ) {

          case 0:
            BitmapFont.uppercaseFlag[ i ] = dis.readBoolean();
            break;
            
          case 1:
            // The ascent comes from the first record's height plus vertical offset, so height 12
            // and offset 3 give 15; this needs at least five bytes. Tag 4 also sets the ascent,
            // and whichever of tags 1 and 4 comes later wins.
            short rl = dis.readShort();
            BitmapFont.glyphMetrics[ i ] = new byte[ rl ];
            if ( rl > 0 ) dis.readFully( BitmapFont.glyphMetrics[ i ] );

            // calculate ascent
            BitmapFont.glyphAscent[ i ] = (byte)( (int)BitmapFont.glyphMetrics[ i ][ 3 ] + (int)BitmapFont.glyphMetrics[ i ][ 4 ] );
            break;
                
          case 2:
            BitmapFont.letterSpacing[ i ] = dis.readByte();
            break;
            
          case 3:
            BitmapFont.markOffsetYUpper[ i ] = dis.readByte();
            break;
            
          case 4:
            BitmapFont.glyphAscent[ i ] = (byte)dis.readByte();
            break;
            
          case 5:
            BitmapFont.markOffsetX[ i ] = dis.readByte();
            break;
            
          case 6:
            BitmapFont.markOffsetYLower[ i ] = dis.readByte();
            break;

          case 7:
            BitmapFont.spacingFlag[ i ] = ( dis.readByte() != 0 );
            break;

          case 8:
            BitmapFont.lineHeight[ i ] = (byte)dis.readByte();
            break;
            

        }

      }
      
      // setup some default values
      if ( BitmapFont.lineHeight[ i ] <= 0 ) BitmapFont.lineHeight[ i ] = BitmapFont.glyphMetrics[ i ][ 2 ];

      // Copies every per-font setting to the j - 1 following indexes. glyphChars and glyphMetrics
      // are shared by reference, not cloned, and glyphImages is not touched here.
      while ( j > 1 ) {
        
        j--;
        i++;
        BitmapFont.glyphChars[ i ] = BitmapFont.glyphChars[ i - 1 ];
        BitmapFont.glyphAscent[ i ] = BitmapFont.glyphAscent[ i - 1 ];
        BitmapFont.glyphExtra[ i ] = BitmapFont.glyphExtra[ i - 1 ];
        BitmapFont.uppercaseFlag[ i ] = BitmapFont.uppercaseFlag[ i - 1 ];
        BitmapFont.glyphMetrics[ i ] = BitmapFont.glyphMetrics[ i - 1 ];
        BitmapFont.letterSpacing[ i ] = BitmapFont.letterSpacing[ i - 1 ];
        BitmapFont.lineHeight[ i ] = BitmapFont.lineHeight[ i - 1 ];
        BitmapFont.markOffsetYLower[ i ] = BitmapFont.markOffsetYLower[ i - 1 ];
        BitmapFont.markOffsetX[ i ] = BitmapFont.markOffsetX[ i - 1 ];
        BitmapFont.markOffsetYUpper[ i ] = BitmapFont.markOffsetYUpper[ i - 1 ];
        BitmapFont.spacingFlag[ i ] = BitmapFont.spacingFlag[ i - 1 ];
        
      }

    }

  }
  
  /**
   * Draws count characters starting at ofs at x, y under a Graphics anchor, each looked up in the
   * metrics table of font fontIndex and blitted from that font's image, with an optional overlay.
   * Horizontal anchors shift x by the width from charsWidth. BOTTOM lifts y by the font ascent,
   * while TOP and VCENTER use the height of the table's last record minus offYUpper. Returns
   * without drawing when no font is loaded or the index is past the table.
   */
  public static final void drawChars( int fontIndex, char[] chars_, int ofs, int count, int x, int y, int anchor ) {
    
    if ( BitmapFont.glyphMetrics == null || fontIndex >= BitmapFont.glyphMetrics.length ) return;

    Graphics    g   = GMIDlet.graphics;
    
    Image       img = BitmapFont.glyphImages[ fontIndex ];
    byte        offX = BitmapFont.markOffsetX[ fontIndex ],
                offYLower = BitmapFont.markOffsetYLower[ fontIndex ],
                offYUpper = BitmapFont.markOffsetYUpper[ fontIndex ];
    boolean     upperCase = BitmapFont.uppercaseFlag[ fontIndex ];

    int         schars;
    
    // Records per font; overlay records are found by counting back ten from this total.
    int metricsCount = BitmapFont.glyphMetrics[ fontIndex ].length / 5;
    
    // charsWidth takes an end index, hence ofs + count.
    if ( ( anchor & Graphics.RIGHT ) != 0 ) x -= BitmapFont.charsWidth( fontIndex, chars_, ofs, ofs + count );
    else 
    if ( ( anchor & Graphics.HCENTER ) != 0 ) x -= BitmapFont.charsWidth( fontIndex, chars_, ofs, ofs + count ) >> 1;

    if ( ( anchor & Graphics.BOTTOM ) != 0 ) y -= BitmapFont.glyphAscent[ fontIndex ];
    else
    if ( ( anchor & Graphics.VCENTER ) != 0 ) y += - ( BitmapFont.glyphAscent[ fontIndex ] >> 1 )
      + BitmapFont.glyphMetrics[ fontIndex ][ ( metricsCount - 10 + 9 ) * 5 + 3 ] - offYUpper;
    else
    if ( ( anchor & Graphics.TOP ) != 0 ) y += + BitmapFont.glyphMetrics[ fontIndex ][ ( metricsCount - 10 + 9 ) * 5 + 3 ] - offYUpper;

    int         myx, myy, x0 = 0, mep, midx, markHeight, markY;
    int         lineHeight = BitmapFont.lineHeight[ fontIndex ],
                yoffset = 0,
                ascent  = BitmapFont.glyphAscent[ fontIndex ];
                
    char c = 0;
    int idx = 0;
    
    // lcStartAt is the record of the first extra character: right after 'Z' in a capitals-only
    // font (26 with A..Z) or after 'z' otherwise (52).
    final int letterSpacing = BitmapFont.letterSpacing[ fontIndex ],
              lcStartAt = ( upperCase ? BitmapFont.lowerCount + 1 : BitmapFont.letterCount + 2 );
    
    int mepType, saidx, cidx, pos;
    char altChar;

    boolean isUpper;
    boolean isLower;

    for ( pos = ofs, schars = ofs + count; pos < schars; pos++ ) {

      c = chars_[ pos ];

      if ( c == '#' ) {            // the next character is drawn with font 4

        // Consumes the following character so the loop skips it; that character is placed to end
        // at x, and x is not advanced for it.
        pos++;
        BitmapFont.drawChars( 4, chars_, pos, 1, x - BitmapFont.charWidth( 4, chars_[ pos ] ), y + ascent - 20, anchor );

      }
      else {

        // A capitals-only font folds every letter in the current ranges to a capital, plus ASCII
        // small letters when the language uses other ranges; other fonts fold only that ASCII
        // case. With the Russian ranges the offset is 0x410 - 0x430 = -32, so 'a' becomes 'A'.
        if ( upperCase ) {

          if ( c >= BitmapFont.upperFirst && c <= BitmapFont.upperLast
            || c >= BitmapFont.lowerFirst && c <= BitmapFont.lowerLast
            || BitmapFont.lowerFirst != 'a' && c >= 'a' && c <= 'z' )
            c = BitmapFont.normalizeChar( (char)c );

        }
        else if ( BitmapFont.lowerFirst != 'a' && c >= 'a' && c <= 'z' ) c = BitmapFont.normalizeChar( (char)c );
          

        mepType = 0;

        isLower = false;
        // isLower stays false in a capitals-only font, so small letters there fall through to the
        // special and extra-character search.
        isUpper = ( c >= BitmapFont.upperFirst && c <= BitmapFont.upperLast );
        if ( !isUpper && !upperCase ) isLower = ( c >= BitmapFont.lowerFirst && c <= BitmapFont.lowerLast );

        // check special
        if ( !isUpper && !isLower ) {
          
          // The first matching source wins, and its target is re-tested against the letter ranges,
          // so a special can reuse an ordinary letter record and add an overlay.
          for ( int special = 0, specials = BitmapFont.specialSources.length; special < specials; special++ ) {

            if ( BitmapFont.specialSources[ special ] == c ) {
              c = BitmapFont.specialTargets[ special ];
              mepType = BitmapFont.specialMarks[ special ];

              if ( upperCase ) c = BitmapFont.normalizeChar( (char)c );

              break;
            }

          }
        
          isUpper = ( c >= BitmapFont.upperFirst && c <= BitmapFont.upperLast );
          isLower = false;
          
          if ( !isUpper && !upperCase ) isLower = ( c >= BitmapFont.lowerFirst && c <= BitmapFont.lowerLast );
        
        } 

        if ( isUpper ) {

          idx = c - BitmapFont.upperFirst;

        }
        else if ( isLower ) {

          idx = c - BitmapFont.lowerFirst + BitmapFont.upperCount + 1;

          // A plain small 'i' gets overlay type 10, which selects the table's last record.
          if ( c == 'i' && mepType == 0 ) mepType = 10;

        }
        else {
          
          // Spaces, including code 160, draw nothing and advance by lineHeight plus letterSpacing.
          if ( c == ' ' || c == 160 ) {

            x += lineHeight + letterSpacing;
            continue;

          }

          else {
              
            cidx = BitmapFont.glyphChars[ fontIndex ].length;
            altChar = c;

            // In capitals-only fonts, a few small accented letters also match their listed capital
            // form.
            if ( upperCase ) {
                    if ( c == 'ç' ) altChar = 'Ç';
                    else
                    if ( c == 'ą' ) altChar = 'Ą';
                else
                    if ( c == 'ę' ) altChar = 'Ę';
                else
                    if ( c == 'ł' ) altChar = 'Ł';
            }

            for ( saidx = 0; saidx < cidx; saidx++ ) {

              if ( BitmapFont.glyphChars[ fontIndex ][ saidx ] == c
                || upperCase && BitmapFont.glyphChars[ fontIndex ][ saidx ] == altChar
              ) {

                idx = saidx + lcStartAt;

                break;
              }
                    
                    }

          }
        }

        // Turns the record number into a byte offset; for example, record 26 starts at byte 130.
        idx *= 5;
        
        myx     = (int)BitmapFont.glyphMetrics[ fontIndex ][ idx++ ] & 255;
        myy     = (int)BitmapFont.glyphMetrics[ fontIndex ][ idx++ ] & 255;
        mep     = BitmapFont.glyphMetrics[ fontIndex ][ idx++ ];
        ascent  = BitmapFont.glyphMetrics[ fontIndex ][ idx++ ];
        yoffset = BitmapFont.glyphMetrics[ fontIndex ][ idx   ];

        // The record's fourth byte is the drawn height, and the fifth shifts the glyph down from
        // y.
        g.drawRegion( img, myx, myy, mep, ascent, 0, x, y + yoffset, Graphics.LEFT | Graphics.TOP );

        if ( mepType > 0 ) {

          // Overlay types 1 and 2 both use record metricsCount - 9, and any higher type t uses
          // metricsCount - 10 + t - 1; only the first four bytes of that record are read.
          idx = ( metricsCount - 10 + ( mepType > 1 ? mepType - 1 : 1 ) ) * 5;

          myx = (int)BitmapFont.glyphMetrics[ fontIndex ][ idx++ ] & 255;
          myy = (int)BitmapFont.glyphMetrics[ fontIndex ][ idx++ ] & 255;
          midx = BitmapFont.glyphMetrics[ fontIndex ][ idx++ ];
          markHeight = BitmapFont.glyphMetrics[ fontIndex ][ idx ];

          // mark is placed relative to the base glyph's vertical offset
          markY = yoffset;

          // x0 is the overlay's offset within the base glyph: a base width of 10 and a mark width
          // of 4 give 4 for type 1, 6 for type 2 and 3 for the rest.
          if ( mepType == 1 ) // centered, rounded up
            x0 = ( mep - midx + 2 ) >> 1;
          else
          if ( mepType == 2 ) // right aligned
            x0 = mep - midx;
          else // centered, rounded down
            x0 = ( mep - midx + 1 ) >> 1;

          x0 += offX;

          if ( isLower )  markY += offYLower;
          else            markY += offYUpper;

          // The mark's bottom edge sits at y + markY, so the mark is drawn above that line.
          g.drawRegion( img, myx, myy, midx, markHeight, 0, x + x0, y + markY - markHeight, Graphics.LEFT | Graphics.TOP );

        }

        x += mep + letterSpacing;

      }
      
    }
    
  }

  /**
   * Copies s into the shared buffer and returns its length.
   */
  private static int copyToScratch( String s ) {

    int l = s.length();
    if ( BitmapFont.scratchChars.length < l ) BitmapFont.scratchChars = new char[ l ];
    s.getChars( 0, l, BitmapFont.scratchChars, 0 );
    return l;

  }

  public static final void drawString( int fontIndex, String s, int x, int y, int anchor ) {
    int len = copyToScratch( s );
    BitmapFont.drawChars( fontIndex, BitmapFont.scratchChars, 0, len, x, y, anchor );
  }

  /**
   * Sums charWidth per character, where each width already includes letterSpacing, then removes
   * one spacing for the last character: three glyphs of width 6 with spacing 1 give 21 - 1 = 20.
   * An empty string yields minus letterSpacing, and -1 is returned when no font is loaded.
   */
  public static final int stringWidth( int fontIndex, String s ) {

    if ( BitmapFont.glyphMetrics == null || fontIndex >= BitmapFont.glyphMetrics.length ) return -1;

    int tmp = 0;
    for ( int i = 0, schars = s.length(); i < schars; i++ )
      tmp += BitmapFont.charWidth( fontIndex, s.charAt( i ) );

    return tmp - BitmapFont.letterSpacing[ fontIndex ];

  }

  /**
   * Callers must have a font loaded; an ofs past the array end returns 0.
   */
  public static final int charsWidth( int fontIndex, char[] chars_, int ofs, int count ) {

    if ( ofs > chars_.length ) return 0;

    int tmp = 0;
    // count is used as the end index, not a length, so drawChars passes ofs plus its count.
    for ( int i = ofs; i < count; i++ )
      tmp += BitmapFont.charWidth( fontIndex, chars_[ i ] );

    return tmp - BitmapFont.letterSpacing[ fontIndex ];

  }
  
  /**
   * Follows the drawChars lookup but maps specials before folding case, and it ignores overlays.
   * The result is the chosen record's width byte plus letterSpacing, or lineHeight plus
   * letterSpacing for a space; -1 is returned when no font is loaded.
   */
  public static final int charWidth( int fontIndex, char c ) {

    if ( BitmapFont.glyphMetrics == null || fontIndex >= BitmapFont.glyphMetrics.length ) return -1;

    final boolean upperCase = BitmapFont.uppercaseFlag[ fontIndex ];

    int cidx = 0, idx = 0, saidx;
    
    boolean isUpper;
    boolean isLower;

    isLower = false;

    isUpper = ( c >= BitmapFont.upperFirst && c <= BitmapFont.upperLast );
    if ( !isUpper && !upperCase ) isLower = ( c >= BitmapFont.lowerFirst && c <= BitmapFont.lowerLast );

    // check special
    if ( !isUpper && !isLower ) {
    
      for ( int special = 0, specials = BitmapFont.specialSources.length; special < specials; special++ ) {

        if ( BitmapFont.specialSources[ special ] == c ) {
          c = BitmapFont.specialTargets[ special ];
          break;
        }

      }
    
    } 

    if ( upperCase && ( 
        c >= BitmapFont.upperFirst && c <= BitmapFont.upperLast
       || c >= BitmapFont.lowerFirst && c <= BitmapFont.lowerLast
       || BitmapFont.lowerFirst != 'a' && c >= 'a' && c <= 'z'
       )
    )
      c = BitmapFont.normalizeChar( (char)c );
    else if ( BitmapFont.lowerFirst != 'a' && c >= 'a' && c <= 'z' ) c = BitmapFont.normalizeChar( (char)c );

    if ( c >= BitmapFont.upperFirst && c <= BitmapFont.upperLast ) {

      idx = c - BitmapFont.upperFirst;

    }

    else if ( c >= BitmapFont.lowerFirst && c <= BitmapFont.lowerLast ) {

      idx = c - BitmapFont.lowerFirst + BitmapFont.upperCount + 1;

      if ( upperCase ) idx -= BitmapFont.upperCount + 1;
    
    }

    else {

      if ( c == ' ' || c == 160 ) {

        return BitmapFont.lineHeight[ fontIndex ] + BitmapFont.letterSpacing[ fontIndex ];

      }
      
            cidx = BitmapFont.glyphChars[ fontIndex ].length;

            for ( saidx = 0; saidx < cidx; saidx++ ) {

              if ( BitmapFont.glyphChars[ fontIndex ][ saidx ] == c ) {

                // Matches lcStartAt in drawChars: letterCount - lowerCount + 1 equals upperCount +
                // 1, which is 26 with A..Z.
                if ( upperCase )  idx = saidx + BitmapFont.letterCount - BitmapFont.lowerCount + 1;
                else              idx = saidx + BitmapFont.letterCount + 2;

                break;
              }

            }

    }
    
    // return width
    return BitmapFont.glyphMetrics[ fontIndex ][ idx * 5 + 2 ] + BitmapFont.letterSpacing[ fontIndex ];

  }

  /**
   * Capitals pass through unchanged, and any other character is shifted by the fixed offset
   * between the two ranges, so 'b' becomes 'B' with the default ranges.
   */
  public static final char normalizeChar( char c ) {

    if ( c >= BitmapFont.upperFirst && c <= BitmapFont.upperLast ) return c;
    if ( c == '\u03c2' ) return '\u03a3';    // final sigma -> capital sigma
    return (char)( c + BitmapFont.upperFirst - BitmapFont.lowerFirst );

  }
  
  /**
   * Returns -1 when no font is loaded or the index is past the table.
   */
  public static final int getAscent( int fontIndex ) {
    
    if ( BitmapFont.glyphAscent == null || fontIndex >= BitmapFont.glyphAscent.length ) return -1;

    return BitmapFont.glyphAscent[ fontIndex ];
    
  }

}
