/*
 * Drives a scrolling item list screen and bundles the helpers it needs: word wrapping, a repaint
 * thread, sound playback, a signed URL builder, a random generator and a tile-scrolling back
 * buffer. Sound state is shared statically. detectPlatform creates soundMap and picks volume
 * tables, loadSounds fills soundData and maps ids into soundMap, and playSound then turns an id
 * into a Player or a tone. player and loopingSound always describe the one current Player, and
 * releasePlayer tears it down. detectPlatform must run before loadSounds, whose id mapping writes
 * into soundMap.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class Form implements Runnable, PlayerListener {
   public static MainCanvas canvas;
   public Graphics graphics;
   public boolean bufferedView;
   public int cameraTileX;
   public int maxY;
   public int posX;
   public int baseY;
   public int minX;
   public int topIndex;
   public int posY;
   public int cameraLimitY;
   public int viewWidth;
   public int viewHeight;
   public int boundsX;
   public int targetY;
   public int itemCount;
   public int cameraStep;
   public int frameBase;
   public int frameSize;
   public int currentFrame;
   public int gravity;
   public int pickupFlag;
   public int halfHeight;
   public static byte[] rawBytes;
   public static byte[][] byteTables;
   public static byte[] byteBuffer;
   public int[][] gridTable;
   public static boolean[] flagTable;
   public static Thread worker;
   public MainCanvas owner;
   public String leftLabel;
   public String rightLabel;
   public Image leftIcon;
   public Image backBuffer;
   public Image bufferImage;
   public static char[] separators;
   public static final Form listener;
   public int delay;
   public static int[] soundMap;
   public static boolean w910Device;
   public static boolean z750Device;
   public static byte[] volumeLevels;
   public static int lastSoundId;
   public static int volume;
   public static Object[] soundData;
   public static final String[] mimeTypes;
   public static Player player;
   public static volatile int loopingSound;
   public static int soundFlags;
   public static String baseUrl;
   public int fadeLevel;
   public int anchor;
   public static long hashSeedA;
   public static int hashSeedB;
   public static int hashSeedC;
   public static String[] soundNames;
   public static long randomSeed;
   public int firstVisible;
   public int visibleCount;
   public static byte keyA;
   public static byte keyB;
   public static boolean soundOn;
   public static int soundTimer;
   public static int soundCount;
   public static int tickCount;
   public static int tileShift;
   public static int tileSize;
   public Vector elements;
   public Element currentItem;
   public Form nextForm;

   /**
    * Draws the title image and title text, moving the origin of g down after each one so that
    * later parts land below it. Then come the soft keys and scroll arrows, then at most
    * visibleCount elements from firstVisible on. The translations build up on g and are not undone
    * before returning.
    */
   public void paint(Graphics g) {
      // Clearing worker makes run leave its loop at its next check, so painting ends the periodic
      // repaint thread.
      worker = null;
      // A negative topIndex means there is no title image. Anchor 17 is HCENTER|TOP, and
      // subtracting the current X translation keeps the image centred on the screen.
      if(this.topIndex >= 0) {
         int titleX = canvas.getWidth() >> 1;
         GMIDlet.drawImageAt(this.topIndex, titleX + -g.getTranslateX(), 18, 17);
         g.translate(0, GMIDlet.getImageHeight(this.topIndex));
      }

      // gravity indexes MainCanvas.texts, so a negative value skips the title text.
      if(this.gravity >= 0) {
         g.setColor(16734464);
         drawText(0, MainCanvas.texts[this.gravity], this.posX >> 1, 22, 17);
         g.translate(0, getAdvance(0));
      }

      // The 18-pixel gap is added only when some header part was drawn.
      if(this.topIndex >= 0 || this.gravity >= 0) {
         g.translate(0, 18);
      }

      // soft key labels or icons at the bottom corners
      if(this.leftLabel != null || this.rightLabel != null) {
         // Adding the negated X translation maps screen column 1 into the translated coordinate
         // space.
         int leftX = -g.getTranslateX() + 1;
         int rightX = -g.getTranslateX() + MainCanvas.canvasWidth - 1;
         // An icon takes priority over the text label. Anchor 20 is TOP|LEFT, with y set to baseY
         // minus the icon height so the icon's bottom sits on baseY, while anchor 36 is
         // BOTTOM|LEFT for text.
         if(this.leftIcon != null) {
            g.drawImage(this.leftIcon, leftX, this.baseY - this.leftIcon.getHeight(), 20);
         } else if(this.leftLabel != null) {
            drawText(0, this.leftLabel, leftX, this.baseY, 36);
         }

         // backBuffer is drawn as the right-hand image with anchor 24 (TOP|RIGHT); without it the
         // right label uses 40 (BOTTOM|RIGHT).
         if(this.backBuffer != null) {
            g.drawImage(this.backBuffer, rightX, this.baseY - this.backBuffer.getHeight(), 24);
         } else if(this.rightLabel != null) {
            drawText(0, this.rightLabel, rightX, this.baseY, 40);
         }
      }

      int centerX = this.posX >> 1;
      boolean canScrollDown;
      // With 10 elements, firstVisible 3 and visibleCount 5, 3 + 5 = 8 < 10, so more items lie
      // below the window.
      if(this.firstVisible + this.visibleCount < this.elements.size()) {
         canScrollDown = true;
      } else {
         canScrollDown = false;
      }

      boolean canScrollUp;
      if(this.firstVisible > 0) {
         canScrollUp = true;
      } else {
         canScrollUp = false;
      }

      // scroll arrows
      if(canScrollDown || canScrollUp) {
         Image arrow = GMIDlet.images[7];
         int halfWidth = arrow.getWidth() >> 1;
         int arrowHeight = arrow.getHeight();
         int arrowY = this.baseY - arrowHeight - 2;
         if(canScrollDown) {
            GMIDlet.drawRegion(7, centerX + (canScrollUp ? -halfWidth : -(halfWidth >> 1)), arrowY, 2, 1, 1, 0);
         }

         if(canScrollUp) {
            GMIDlet.drawRegion(7, centerX + (canScrollDown ? 0 : -(halfWidth >> 1)), arrowY, 2, 1, 0, 0);
         }
      }

      // fadeLevel and anchor serve as the X and Y offsets of the whole list.
      g.translate(this.fadeLevel, this.anchor);
      int width = canvas.getWidth();
      int height = canvas.getHeight();
      // remaining counts down per drawn item. With visibleCount 0 it goes to -1 and never reaches
      // 0, so every element from firstVisible on is drawn.
      int remaining = this.visibleCount;

      for(int index = this.firstVisible; index < this.elements.size(); ++index) {
         Element item = (Element)this.elements.elementAt(index);
         boolean selected;
         // Only the current item in mode 0 or 8 is drawn as selected.
         if(this.currentItem != null && item == this.currentItem && (this.currentItem.mode == 0 || this.currentItem.mode == 8)) {
            selected = true;
         } else {
            selected = false;
         }

         // Elements in mode 0 or 8 get their offset reset on every paint.
         if(item.mode == 0 || item.mode == 8) {
            item.offset = 0;
         }

         if(selected) {
            g.translate(0, 0);
         }

         // The clip is reset to the full canvas before each item, so clipping set by one item
         // never reaches the next.
         g.setClip(-g.getTranslateX(), -g.getTranslateY(), width, height);
         // MainCanvas draws its part of the item first, and the element then paints itself with
         // the same delay value.
         MainCanvas.instance.drawItem(g, this.delay, this, item, selected);
         item.paint(g, this.delay);
         if(selected) {
            g.translate(0, 0);
         }

         if(--remaining == 0) {
            break;
         }
      }

   }

   /**
    * Splits text into lines narrower than maxWidth, measured in font 0. The lineWidth argument is
    * overwritten at once and serves only as the running width. Lines are first joined into one
    * newline-separated string and split at the end, and a '|' in the input forces a line break.
    */
   public static String[] wrapText(String text, int maxWidth, int lineWidth) {
      try {
         // Greek uses ';' as its question mark
         if("el".equals(MainCanvas.languages[MainCanvas.languageIndex])) {
            text = text.replace('?', ';');
         }
      } catch (Exception e) {
      }

      text = text.replace('|', '\n');
      lineWidth = 0;
      int lineCount = 0;
      String line = "";
      String result = "";

      // Each pass takes one word, which is the text up to and including the earliest separator, or
      // all the rest when none is found. If ' ' is a separator, "ab cd" yields "ab " and leaves
      // "cd".
      while(text != null && text.length() > 0) {
         int end = text.length();
         for(int i = 0; i < separators.length; ++i) {
            int pos;
            if((pos = text.indexOf(separators[i])) < end && pos != -1) {
               end = pos;
            }
         }

         String word;
         if(end == text.length()) {
            word = text.substring(0, end);
            text = "";
         } else {
            word = text.substring(0, end + 1);
            text = text.substring(end + 1, text.length());
         }

         int wordWidth;
         // A one-character word is measured untrimmed so that a lone space still has width. Longer
         // words are measured trimmed, and one space width is added when they carried surrounding
         // whitespace.
         if(word.length() <= 1) {
            wordWidth = textWidth(0, word);
         } else {
            wordWidth = textWidth(0, word.trim());
         }

         int spaceWidth = 0;
         if(word.trim().length() != word.length()) {
            spaceWidth = textWidth(0, " ");
         }

         // A word joins the line only when the new width stays below maxWidth - 1 and the line
         // holds no newline yet. A pending newline always forces a new line.
         if(lineWidth + wordWidth + spaceWidth < maxWidth - 1 && line.indexOf(10) == -1) {
            line = line + word;
            lineWidth += wordWidth + spaceWidth;
         } else {
            int charIndex = 0;
            // A word wider than the whole line is split by characters: charIndex advances while
            // characters still fit, and at overflow the first charIndex - 1 characters move onto
            // the line.
            if(wordWidth > maxWidth) {
               // the word alone is too wide: break it between characters
               while(charIndex < word.length()) {
                  if(lineWidth + charWidth(0, word.charAt(charIndex)) < maxWidth) {
                     lineWidth += charWidth(0, word.charAt(charIndex));
                     ++charIndex;
                     continue;
                  }

                  if(charIndex > 1) {
                     line = line + word.substring(0, charIndex - 1);
                     word = word.substring(charIndex - 1, word.length());
                     wordWidth = textWidth(0, word.trim());
                  }

                  // When the remainder fits, the line is flushed and the remainder starts the next
                  // line. Otherwise the line is flushed empty and scanning restarts from charIndex
                  // 0 on the shortened word.
                  if(wordWidth < maxWidth) {
                     // A line that begins with a newline counts one extra line, because the
                     // leading break itself opens a line.
                     if(line.indexOf(10) == 0) {
                        ++lineCount;
                     }

                     result = result + line;
                     if(line.indexOf(10) == -1 || line.indexOf(10) == 0) {
                        result = result + '\n';
                     }

                     line = word;
                     lineWidth = wordWidth + spaceWidth;
                     ++lineCount;
                     break;
                  }

                  if(line.indexOf(10) == 0) {
                     ++lineCount;
                  }

                  result = result + line;
                  if(line.indexOf("\n") == -1 || line.indexOf(10) == 0) {
                     result = result + '\n';
                  }

                  line = "";
                  ++lineCount;
                  lineWidth = 0;
                  charIndex = 0;
               }
            } else {
               // On an ordinary break the line is flushed, with a newline added unless the line
               // already holds one or the word starts with one.
               if(line.length() > 0) {
                  result = result + line;
                  if(line.indexOf(10) == -1 && word.indexOf(10) != 0) {
                     result = result + '\n';
                  }

                  if(word.indexOf(10) != 0 || text.indexOf(10) == 0 && word.indexOf(10) == 0 || line.indexOf(10) != -1) {
                     ++lineCount;
                  }
               }

               line = word;
               lineWidth = wordWidth + spaceWidth;
            }
         }

         // After the last word the pending line is appended, since no later break will flush it.
         if(text.length() == 0 && word.length() > 0) {
            result = result + line;
         }
      }

      // The array has lineCount + 1 slots and is filled by splitting at each newline, with each
      // piece trimmed. Slots not reached when the newlines run out stay null.
      String[] lines = new String[lineCount + 1];
      int newline = 0;

      for(int i = 0; newline != -1 && i < lines.length; ++i) {
         if((newline = result.indexOf("\n")) == -1) {
            text = result.substring(0, result.length());
         } else {
            text = result.substring(0, newline);
         }

         lines[i] = text.trim();
         if(newline >= result.length() || newline == -1) {
            break;
         }

         result = result.substring(newline + 1, result.length());
      }

      return lines;
   }

   /**
    * Requests a repaint every 100 ms while worker is set. The check after the sleep stops one last
    * repaint once worker has been cleared.
    */
   public void run() {
      while(worker != null) {
         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
         }

         if(worker == null) {
            break;
         }

         ((Canvas)canvas).repaint();
      }

   }

   public Form() {
   }

   /**
    * step is a 1-based index into volumeLevels, so 0 or a value past its length throws. The level
    * is applied at once only to a player in state 400 (STARTED); otherwise startPlayer applies it
    * at the next start.
    */
   public static void setVolumeStep(int step) {
      volume = volumeLevels[step - 1];
      if(player != null && player.getState() == 400) {
         VolumeControl control = (VolumeControl)((Controllable)player).getControl("VolumeControl");
         if(control != null) {
            control.setLevel(volume);
            (new StringBuffer()).append("setVolume(").append(volume).append(")").toString();
         }
      }

   }

   public static void detectPlatform() {
      // soundMap is created only once, with 17 slots all set to -1, meaning the id has no sound.
      if(soundMap == null) {
         soundMap = new int[17];

         for(int i = 0; i < soundMap.length; ++i) {
            soundMap[i] = -1;
         }
      }

      try {
         String platform;
         // Without the platform property, the default volume table is kept.
         if((platform = System.getProperty("microedition.platform")) == null) {
            return;
         }

         platform.toUpperCase().startsWith("SONYERICSSONK770");
         platform.toUpperCase().startsWith("SONYERICSSONK850I");
         w910Device = platform.toUpperCase().startsWith("SONYERICSSONW910I");
         z750Device = platform.toUpperCase().startsWith("SONYERICSSONZ750I");
         // W910i and Z750i devices share one three-step table and the Nokia6288 gets its own;
         // every other device keeps volumeLevels unchanged.
         if(w910Device || z750Device) {
            volumeLevels = new byte[]{(byte)43, (byte)70, (byte)99};
         }

         if(platform.toUpperCase().startsWith("NOKIA6288")) {
            volumeLevels = new byte[]{(byte)5, (byte)55, (byte)100};
         }

         return;
      } catch (Exception e) {
         return;
      }
   }

   public static void stopAll() {
      releasePlayer();
   }

   /**
    * Each teardown step has its own try, so a failing stop still lets deallocate and close run.
    * loopingSound is reset even when no player exists.
    */
   private static void releasePlayer() {
      if(player != null) {
         try {
            player.stop();
         } catch (Exception e) {
            (new StringBuffer()).append("stop EXC: ").append(e.toString()).toString();
         }

         try {
            player.deallocate();
         } catch (Exception e) {
            (new StringBuffer()).append("deallocate EXC: ").append(e.toString()).toString();
         }

         try {
            player.close();
         } catch (Exception e) {
            (new StringBuffer()).append("close EXC: ").append(e.toString()).toString();
         }

         player = null;
      }

      loopingSound = -1;
   }

   public static void playSound(int soundId) {
      // Ids outside soundMap or mapped to -1 are ignored, and persisted flag 1 being 0 mutes
      // everything.
      if(soundMap != null && soundId >= 0 && soundId < soundMap.length && soundMap[soundId] >= 0) {
         if(MainCanvas.getPersistFlag(1) == 0) {
            return;
         }

         (new StringBuffer()).append("-- playSound(").append(soundId).append(") --").toString();
         boolean isSfx;
         // Ids above 7 count as effects.
         if(soundId > 7) {
            isSfx = true;
         } else {
            isSfx = false;
         }

         (new StringBuffer()).append("isSfx : ").append(isSfx).toString();
         int index = soundMap[soundId];
         (new StringBuffer()).append("Sound ID ").append(soundId).append(" maps to #").append(index).toString();

         try {
            // A player still in state 400 keeps playing when loopingSound equals the requested id,
            // or when the request is an effect. Any other request replaces it.
            if(loopingSound >= 0) {
               if(player != null && player.getState() == 400) {
                  if(soundId == loopingSound) {
                     return;
                  }

                  // an effect does not interrupt a sound that is still playing
                  if(isSfx) {
                     return;
                  }

                  releasePlayer();
               }

               loopingSound = -1;
            }

            // Any player left over is released before a new one is built.
            if(player != null) {
               releasePlayer();
            }

            // byte[] entries are encoded audio clips, while every other entry is read as a tone
            // triple.
            if(soundData[index] instanceof byte[]) {
               (new StringBuffer()).append("loadSound(#").append(index).append(")").toString();
               if((player = createPlayer((byte[])soundData[index])) != null) {
                  Player created = player;
                  int loops = 1;
                  // A loop count of -1 means endless looping in MMAPI. Sound id 0 and
                  // MainCanvas.loopedSoundId loop, and everything else plays once.
                  if(soundId == MainCanvas.loopedSoundId || soundId == 0) {
                     loops = -1;
                  }

                  (new StringBuffer()).append("handleLoop() : ").append(loops).toString();
                  created.setLoopCount(loops);
               }

               // loopingSound records the id of any started player, looped or not, so the checks
               // above see it while it runs.
               if(startPlayer(player)) {
                  loopingSound = soundId;
                  (new StringBuffer()).append("lpSndIdx: ").append(loopingSound).toString();
                  return;
               }

               // startPlayer has already closed the failed player, so only the shared state is
               // cleared here.
               loopingSound = -1;
               player.removePlayerListener(listener);
               player = null;
               return;
            }

            // Per Manager.playTone, the triple is note, duration in milliseconds and volume.
            short[] tone = (short[])soundData[index];

            try {
               Manager.playTone(tone[0], tone[1], tone[2]);
               return;
            } catch (Exception e) {
               return;
            }
         } catch (Exception e) {
            (new StringBuffer()).append("playSndEXC!!!: ").append(e.toString()).toString();
            return;
         }
      }

      (new StringBuffer()).append("Unknown snd id: ").append(soundId).append(", returning").toString();
   }

   /**
    * Registers the listener, prefetches, applies volume when it is 0 or more, then starts. Any
    * exception, or a null target, leads to false, and a failed player has its listener removed and
    * is closed.
    */
   private static boolean startPlayer(Player target) {
      if(target != null) {
         try {
            target.addPlayerListener(listener);
            (new StringBuffer()).append("STATE: ").append(target.getState()).toString();
            target.prefetch();
            if(volume >= 0) {
               VolumeControl control = (VolumeControl)((Controllable)target).getControl("VolumeControl");
               if(control != null) {
                  control.setLevel(volume);
                  (new StringBuffer()).append("vol set: ").append(volume).toString();
               }
            }

            target.start();
            return true;
         } catch (Exception e) {
            (new StringBuffer()).append("startsndEXC1: ").append(e.toString()).toString();
         }
      }

      if(target != null) {
         try {
            target.removePlayerListener(listener);
         } catch (Exception e) {
            (new StringBuffer()).append("startsndEXC2: ").append(e.toString()).toString();
         }

         try {
            target.close();
         } catch (Exception e) {
            (new StringBuffer()).append("startsndEXC3: ").append(e.toString()).toString();
         }
      }

      return false;
   }

   /**
    * For a 101-byte array, the stream covers bytes 0 to 99 and byte 100 indexes mimeTypes. A
    * failure to create or realize gives null, and the stream is closed in every case.
    */
   private static Player createPlayer(byte[] data) {
      Player created = null;
      // the last byte selects the MIME type, the rest is the audio data
      InputStream stream = new ByteArrayInputStream(data, 0, data.length - 1);

      try {
         try {
            created = Manager.createPlayer(stream, "audio/" + mimeTypes[data[data.length - 1]]);
            created.realize();
            created.addPlayerListener(listener);
         } catch (Exception e) {
            (new StringBuffer()).append("realize EXC: ").append(e.toString()).toString();

            try {
               created.close();
            } catch (Exception closeError) {
            }

            created = null;
         }
      } finally {
         try {
            stream.close();
         } catch (IOException e) {
         }
      }

      return created;
   }

   /**
    * On W910i and Z750i devices, a volumeChanged event sets the level back to volume + 1 whenever
    * it differs.
    */
   public void playerUpdate(Player source, String event, Object eventData) {
      (new StringBuffer()).append("-- PLUPD: ").append(event).append(" at ").append(System.currentTimeMillis()).toString();
      // these models change the volume on their own; put it back
      if(w910Device || z750Device) {
         if(event.equals("volumeChanged")) {
            VolumeControl control = (VolumeControl)((Controllable)source).getControl("VolumeControl");
            if(control != null) {
               int level = control.getLevel();
               (new StringBuffer()).append("getLeveL: ").append(level).toString();
               if(level != volume + 1) {
                  control.setLevel(volume + 1);
               }
            }
         }
      }

   }

   /**
    * Reads a short count, then for each entry a type byte, its payload, a short id count, that
    * many id bytes and one trailing short that is skipped. An unknown type stops loading and
    * leaves the remaining slots null. An exception drops only the entry being read.
    */
   public static void loadSounds(DataInputStream in) throws IOException {
      short count = in.readShort();
      (new StringBuffer()).append("- reading ").append(count).append(" sounds -").toString();
      soundData = new Object[count];

      for(int index = 0; index < count; ++index) {
         try {
            Object entry;
            // 4: audio data followed by its MIME type index, 5: a tone
            switch(in.readByte()) {
            case 4:
               // Type 4 stores the length n plus one byte: the audio followed by the MIME type
               // index that createPlayer expects.
               entry = new byte[in.readShort() + 1];
               in.readFully((byte[])entry);
               break;
            case 5: {
               short[] tone = new short[3];
               tone[0] = (short)in.readByte();
               tone[1] = in.readShort();
               tone[2] = (short)in.readByte();
               entry = tone;
               break;
            }
            default:
               return;
            }

            int idCount = in.readShort();
            soundData[index] = entry;

            while(idCount-- > 0) {
               byte soundId = in.readByte();
               (new StringBuffer()).append("Sound ID:").append(soundId).append(" maps to sound #").append(index).toString();
               // An id listed by a later entry overwrites an earlier mapping.
               soundMap[soundId] = index;
            }

            in.readShort();
         } catch (Exception e) {
         }
      }
   }

   /**
    * The id is 32 hex characters: 16 from hashSeedA and 8 each from hashSeedB and hashSeedC. mixed
    * is value XOR the id's hash. The signature is a checksum byte followed by mixed in hex.
    */
   public static String buildUrl(int value, String level) {
      char[] idChars = new char[32];
      writeHex(idChars, 0, 16, hashSeedA);
      writeHex(idChars, 16, 8, hashSeedB);
      writeHex(idChars, 24, 8, hashSeedC);
      String id = new String(idChars);
      int mixed = value ^ computeHash(id);
      value = mixed & 255;
      value += mixed >> 8 & 255;
      value += mixed >> 16 & 255;
      value += mixed >>> 24;
      // checksum byte that makes the byte sum zero
      value = 256 - (value & 255) & 255;
      StringBuffer buffer = new StringBuffer();
      String hex;
      // A checksum below 16 gets a leading zero so it always takes two digits; a byte sum of 256
      // gives "00".
      if((hex = Integer.toHexString(value)).length() != 2) {
         buffer.append('0');
      }

      buffer.append(hex);
      buffer.append(Integer.toHexString(mixed));
      String signature = buffer.toString();
      buffer = new StringBuffer();
      buffer.append(baseUrl);
      buffer.append("=");
      buffer.append(id);
      buffer.append("&l=");
      buffer.append(level);
      buffer.append("&s=");
      buffer.append(signature);
      return buffer.toString();
   }

   /**
    * Packs the first 16 characters as hex digits into a long. The shift follows each OR, so the
    * packed value ends up one nibble higher, and a character outside the hex digits contributes
    * 15. For "1" the result is 16.
    */
   private static int computeHash(String id) {
      long digits = 0L;

      for(int i = 0; i < id.length() && i < 16; ++i) {
         digits = (digits | 15 & "0123456789abcdef".indexOf(id.charAt(i))) << 4;
      }

      // Only the low 32 bits are kept after the cast, and a zero result is replaced by the same
      // constant.
      int hash = (int)digits + 19760418;
      if(0 == hash) {
         hash = 19760418;
      }

      int factor = hash * hash * 3 + hash;
      int addend = hash * hash * 7 + hash;
      String url = baseUrl;
      int start;
      int rounds;
      // the number of rounds comes from the GID parameter of the URL
      if((start = url.indexOf("GID=")) < 0) {
         rounds = 0;
      } else {
         start += 4;
         int end;
         if((end = url.indexOf("&", start)) < 0) {
            end = url.length();
         }

         rounds = Integer.parseInt(url.substring(start, end));
      }

      for(int i = 0; i < rounds; ++i) {
         // Each round computes hash * factor + addend and then shifts right by 4 with the sign
         // kept; int overflow wraps silently.
         hash = hash * factor + addend >> 4;
      }

      return hash;
   }

   /**
    * Writes the lowest digits * 4 bits of value as lowercase hex, most significant first. Digits 8
    * and value 0x1A give "0000001a".
    */
   private static void writeHex(char[] target, int offset, int digits, long value) {
      for(digits = (digits - 1) * 4; digits >= 0; digits -= 4) {
         target[offset++] = "0123456789abcdef".charAt((int)(value >>> digits) & 15);
      }

   }

   /**
    * Uses the multiplier, increment and 48-bit mask of java.util.Random's generator, and returns
    * the top 32 of the 48 state bits, which can be negative.
    */
   public static int nextRandom(int bound) {
      randomSeed = 25214903917L * randomSeed + 11L & 281474976710655L;
      return (int)(randomSeed >>> 16);
   }

   /**
    * Maps value into 0 to size - 1, so -1 with size 10 gives 9 and 23 gives 3. size must be
    * positive.
    */
   private static int wrapIndex(int value, int size) {
      while(value < 0) {
         value += size;
      }

      if(value >= size) {
         value %= size;
      }

      return value;
   }

   /**
    * Turns pixel sizes into tile counts rounded up by half a tile, then adds one spare tile. With
    * tileSize 16 and tileShift 4, width 176 gives (185 >> 4) + 1 = 12 tiles, or 192 pixels. The
    * buffer is created only once, and later calls keep it at its first size.
    */
   public void allocateBuffer(int width, int height) {
      if(this.bufferedView) {
         width = (width + (tileSize >> 1) + 1 >> tileShift) + 1;
         height = (height + (tileSize >> 1) + 1 >> tileShift) + 1;
         if(this.bufferImage == null) {
            this.bufferImage = Image.createImage(width * tileSize, height * tileSize);
            this.graphics = this.bufferImage.getGraphics();
         }
      }

   }

   public Form(int x, int y) {
      // The no-argument constructor leaves bufferedView false, and with it allocateBuffer and
      // moveCursor do nothing; here it stays true until loadLevel reads the level's flag.
      this.bufferedView = true;
      this.viewWidth = x;
      this.viewHeight = y;
   }

   /**
    * Turns a pixel position into tile coordinates, keeping cameraTileX between posX and minX and
    * maxY between posY and cameraLimitY, as setViewport sets them. It returns false when the view
    * is not buffered or when the tile position is unchanged. cameraStep and frameBase give the
    * view size in tiles.
    */
   public boolean moveCursor(int x, int y) {
      if(this.bufferedView) {
         int oldX = this.cameraTileX;
         int oldY = this.maxY;
         this.cameraTileX = x >> tileShift;
         this.maxY = y >> tileShift;
         if(this.cameraTileX < this.posX) {
            this.cameraTileX = this.posX;
         }

         if(this.maxY < this.posY) {
            this.maxY = this.posY;
         }

         if(this.cameraTileX > this.minX) {
            this.cameraTileX = this.minX;
         }

         if(this.maxY > this.cameraLimitY) {
            this.maxY = this.cameraLimitY;
         }

         x = this.cameraTileX - oldX;
         y = this.maxY - oldY;
         if(x == 0 && y == 0) {
            return false;
         }

         int endX = this.cameraTileX + this.cameraStep;
         int endY = this.maxY + this.frameBase;
         // a step of one tile only redraws the newly exposed row or column
         if(Math.abs(x) < 2 && Math.abs(y) < 2) {
            this.boundsX = wrapIndex(this.boundsX + x, this.cameraStep);
            this.targetY = wrapIndex(this.targetY + y, this.frameBase);
            if(y > 0) {
               for(int tileX = this.cameraTileX; tileX < endX; ++tileX) {
                  drawTile(tileX, endY - 1);
               }
            }

            if(y < 0) {
               for(int tileX = this.cameraTileX; tileX < endX; ++tileX) {
                  drawTile(tileX, this.maxY);
               }
            }

            if(x > 0) {
               for(int tileY = this.maxY; tileY < endY; ++tileY) {
                  drawTile(endX - 1, tileY);
               }
            }

            if(x < 0) {
               for(int tileY = this.maxY; tileY < endY; ++tileY) {
                  drawTile(this.cameraTileX, tileY);
               }
            }
         } else {
            // A larger jump resets the origin to zero and redraws every tile in the view.
            this.boundsX = 0;
            this.targetY = 0;

            for(int tileX = this.cameraTileX; tileX < endX; ++tileX) {
               for(y = this.maxY; y < endY; ++y) {
                  drawTile(tileX, y);
               }
            }
         }

         return true;
      } else {
         return false;
      }
   }
}
