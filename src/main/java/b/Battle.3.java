package b;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class Battle implements PlayerListener {
   public int animIndex;
   public int cycleIndex;
   public byte[] pendingBytes;
   public int loopCount;
   public int variant;
   public int facing;
   public int arrowY;
   public int posX;
   public int posY;
   public int dx;
   public int[] params;
   public int dy;
   public int boundLeft;
   public int boundTop;
   public int boundRight;
   public int visibleCount;
   public int duration;
   public int stateTimer;
   public int speedFactor;
   public byte kind;
   public short baseX;
   public short baseY;
   public short cellX;
   public Actor currentUnit;
   public Vector eventQueue;
   public boolean active;
   public boolean enabled;
   public boolean needsRedraw;
   public short cellY;
   public boolean reversed;
   public boolean selected;
   public boolean canIncrease;
   public boolean checkMode;
   public boolean hasMoved;
   public Battle[] subUnits;
   public Battle[] neighbors;
   public short code;
   public boolean pendingStart;
   public static Actor unitTemplate;
   public Box hitBox;
   public Box titleBox;
   public Box labelBox;
   public byte state;
   public byte baseAttack;
   public byte cardValue;
   public byte cardGroup;
   public Battle linked;
   public static Image[] frameImages;
   public static byte[] frameCounts;
   public static boolean[] loadable;
   public static int[] refCounts;
   public short[][] scripts;
   public short[] script;
   public int spriteIndex;
   public byte[][] frames;
   public int contentHeight;
   public int currentScriptId;
   public int instanceCount;
   public long frameMask;
   public static Vector pending;
   public static byte[] cellData;
   public static Battle[] units;
   public static int[] spriteCounts;
   public static byte[] buffer;
   public static int activeCount;
   public static int scanStart;
   public static Battle[] activeSprites;
   public static Graphics screenGraphics;
   public LoadScreen loadScreen;
   public static int windowLeft;
   public static int margin;
   public static int padding;
   public static Battle template;
   public static Random rng;
   public String[] sounds;
   public static short[][] queue;
   public static int moveSpeed;
   public static int originX;
   public static int originY;
   public static int gameMode;
   public static Battle root;
   public static Battle selectedSprite;
   public Actor unit;
   public static Battle focusSprite;
   public static Battle menuSprite;
   public static Battle anchorSprite;
   public static int mode;
   public int savedMin;
   public static boolean running;
   public Node currentNode;
   public static boolean dirtyAll;
   public static int stepSize;
   public static byte[] glyphBase;
   public static byte[] glyphMinWidth;
   public static byte[] glyphLeft;
   public static byte[] glyphTable;

   public boolean drawFrame(int offX, int offY) {
      if(this.enabled && this.active) {
         offX += this.posX;
         offY += this.posY;
         this.facing = this.computeDirection();
         int transform = 0;
         byte[] frame;
         // The low 2 bits of the frame header select the rotation/mirror scheme. These bits can
         // only be 0..3, so the flipMode == 4 and == 8 branches never match.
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
            // The top bit of the cell index toggles the horizontal mirror for this part only. It
            // toggles the shared transform, so the toggle carries over to the following parts of
            // the same frame.
            if(((cell = (short)((short)(frame[pos++] & 255) << 8) | (short)(frame[pos++] & 255)) & 0x8000) != 0) {
               cell &= 0x7fff;
               if(transform == 2) {
                  transform = 0;
               } else {
                  transform = 2;
               }
            }

            // cellData holds 5 bytes per cell: srcX, srcY, width, height, image index.
            int offset = cell * 5;
            int srcX = cellData[offset++] & 255;
            int srcY = cellData[offset++] & 255;
            byte w = cellData[offset++];
            byte h = cellData[offset++];
            int image = cellData[offset] & 255;
            short count = (short)frameCounts[image];
            int frameOffset;
            // The low 7 bits of frameCounts give the number of alternate images stored after the
            // base slot. contentHeight selects one of them when it is in range, otherwise the base
            // image is used.
            if(this.contentHeight < (count & 127)) {
               frameOffset = this.contentHeight;
            } else {
               frameOffset = 0;
            }

            Image img = frameImages[image + frameOffset];
            // For mirrored facings the part offset is reflected about the origin, so it must also
            // subtract the part size. For example, x=4 with w=10 becomes -14.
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

            // The anchor 20 is TOP|LEFT.
            DemoScreen.graphics.drawRegion(img, srcX, srcY, w, h, transform, x + offX, y + offY, 20);
         }

         this.needsRedraw = false;
         return false;
      }

      return false;
   }

   /**
    * Facing codes are 0=up, 1=right, 2=down, 3=left. A fixed arrowY overrides motion; otherwise
    * the facing follows dx/dy. When there is no motion, the last facing is kept if it is valid for
    * the scheme.
    */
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
         // A diagonal tie goes to the vertical axis.
         if(Math.abs(this.dy) >= Math.abs(this.dx)) {
            if(this.dy != 0) {
               if(this.dy >= 0) {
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

   /**
    * The step stride matches runScript: 4 shorts with a variant, or 2 for format 4, with the
    * variant as the last short of the step.
    */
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
         // cycleIndex counts down the ticks left in the current step. A new step is read only when
         // it reaches -1, and a zero-tick step is read straight away in the same call.
         for(--this.cycleIndex; this.cycleIndex == -1; --this.cycleIndex) {
            // Script layout: [0]=loop limit (0 means forever), [1]=step format/flags, [2]=end
            // flags, then steps from index 6.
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
               // For formats 2 and 3 a wrap rereads the first step in the same tick instead of
               // waiting a tick.
               if(s[1] == 2 || s[1] == 3) {
                  continue;
               }

               this.cycleIndex = 0;
            } else {
               this.cycleIndex = s[this.animIndex++];
               int dx = 0;
               short dy = 0;
               // Format 4 steps carry only a tick count and a variant; other formats also carry dx
               // and dy.
               if(s[1] != 4) {
                  dx = s[this.animIndex++];
                  dy = s[this.animIndex++];
               }

               if((s[1] & 16) > 0 || s[1] == 4) {
                  this.variant = s[this.animIndex++];
                  this.variant &= 4095;
               }

               // Side-facing sprites author motion for the right-facing direction, so it is
               // mirrored when facing left.
               if((this.frames[this.variant][0] & 3) == 2 && this.computeDirection() == 3) {
                  dx = -dx;
               }

               // Mode 0 sets the velocity; mode 1 adds to it as an acceleration.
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
      // dx is limited symmetrically to ±boundRight. dy is limited to 0..visibleCount, so it never
      // goes negative.
      if(vx > this.boundRight) {
         this.dx = this.boundRight;
      } else if(this.dx < -this.boundRight) {
         this.dx = -this.boundRight;
      }

      this.dy = vy;
      if(vy > this.visibleCount) {
         this.dy = this.visibleCount;
      } else if(this.dy < 0) {
         this.dy = 0;
      }
   }

   public int getLeftEdge() {
      int frame;
      if(this.variant >= this.frames.length) {
         new StringBuffer().append("ASSERT: spatne zvolena varianta ").append(this.variant).toString();
         frame = 0;
      } else {
         // When facing left the horizontal extents swap and change sign, matching the mirrored
         // drawing.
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
         // The instance number is taken from the shared counter on the loaded template of this
         // sprite index.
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
      pending.addElement(new Integer(index));
   }

   // removals are queued as -index - 1
   public static void queueRemove(int index) {
      pending.addElement(new Integer(-index - 1));
   }

   private void applyFrame(int delta) {
      for(int i = 0; i < this.frames.length; ++i) {
         this.adjustRefs(i, delta);
      }
   }

   /**
    * Only the cell index (top flag bit masked off) is read from each 4-byte part, to count
    * references per image.
    */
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

   /**
    * Pending adds and removals are applied first, then unused images are dropped, and only then
    * are needed images loaded. This way an image released and reacquired in the same batch is not
    * reloaded.
    */
   public static void refresh() {
      int len = refCounts.length;

      for(int i = 0; i < pending.size(); ++i) {
         int entry;
         if((entry = ((Integer)pending.elementAt(i)).intValue()) < 0) {
            int index = -(entry + 1);
            // The last removal releases the template's image references; the first add loads the
            // template and takes them.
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

      pending.removeAllElements();

      for(int i = 0; i < len; ++i) {
         // Only the base slot is checked, but the whole run of alternates stored after it is
         // cleared with it.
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
      // The sheet is read once and kept; later calls reuse the same buffer.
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

   /**
    * The buffer holds a 2-byte count, a table of 4-byte lengths, then the data. The stream is
    * positioned at the start of entry frameIndex by summing the lengths before it.
    */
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

      // skipBytes may skip fewer bytes than asked, so it loops.
      while(remain > 0) {
         remain -= in.skipBytes(remain);
      }

      return in;
   }

   public void placeOnGrid() {
      short cx = toCellX(this.posX, this.posY);
      short cy = toCellY(this.posX, this.posY);
      // Snaps the position to the centre of its cell, 10 px below the tile's top corner.
      this.posX = originX + 20 * (cy - cx);
      this.posY = originY + 10 * (cy + cx) + 10;
   }

   // isometric screen position to grid cell
   public static short toCellX(int px, int py) {
      // This is the inverse of screenX/screenY, with tiles 40 px wide and 20 px tall. For example,
      // the screen point (origin+20, origin+10) maps to cell (0,1). Integer division truncates
      // toward zero.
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
      // The list holds at most 120 entries; further entries are dropped silently.
      if(activeCount < 120) {
         activeSprites[activeCount++] = s;
      }
   }

   public static void setScanStart(int start) {
      scanStart = start;
      // Only the tail from start onward is depth-sorted by posY, so the lower sprites draw later.
      quickSort(activeSprites, start, activeCount - 1);
   }

   public static void updateAll(int offX, int offY) {
      for(int i = 0; i < activeCount; ++i) {
         activeSprites[i].drawFrame(offX, offY);
      }
   }

   public static void advanceAll() {
      for(int i = 0; i < activeCount; ++i) {
         activeSprites[i].step();
      }
   }

   public static void addUnique(Battle s) {
      for(int i = scanStart; i < activeCount; ++i) {
         if(activeSprites[i].sameCell(s)) {
            return;
         }
      }

      addToList(s);
   }

   /**
    * The search covers only the sorted tail from scanStart.
    */
   public static boolean existsAt(short x, short y, int mask) {
      for(int i = scanStart; i < activeCount; ++i) {
         if((activeSprites[i].kind & mask) != 0 && x == activeSprites[i].cellX && y == activeSprites[i].cellY) {
            return true;
         }
      }

      return false;
   }

   public static Battle findAt(short x, short y, int mask) {
      for(int i = scanStart; i < activeCount; ++i) {
         if((activeSprites[i].kind & mask) != 0 && x == activeSprites[i].cellX && y == activeSprites[i].cellY) {
            return activeSprites[i];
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

   /**
    * Hoare-style partition around the last element. Equal posY values go to the left side.
    */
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

   /**
    * A component is dropped when it is under half of the other, so mild diagonals count as
    * straight. This returns 0..3, or -1 when there is no motion.
    */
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
         // With no motion the baseScript+1 script is used.
         scriptIndex = 1 + baseScript;
      } else if(dir < 2) {
         scriptIndex = baseScript + dir;
      } else {
         // Directions 2 and 3 reuse the scripts of 1 and 0, and force arrowY to 1 instead of 3.
         scriptIndex = baseScript + 3 - dir;
         override = 1;
      }

      // The script restarts only when the direction or script actually changes, so repeated calls
      // do not reset the animation.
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
   }

   private void init() {
      for(int i = 0; i < queue.length; ++i) {
         short[] entry;
         (entry = queue[i])[0] = 0;
         entry[1] = 0;
         entry[2] = 0;
      }

      moveSpeed = 10;
      this.duration = 0;
      this.stateTimer = anchorSprite.animIndex;
      this.speedFactor = 0;
      this.spriteIndex = anchorSprite.cycleIndex;
      this.boundLeft = this.duration + margin;
      this.boundTop = this.speedFactor + padding;
      this.boundRight = this.stateTimer - margin;
      this.visibleCount = this.spriteIndex - padding;
      this.posX = this.dx = focusSprite.posX;
      this.posY = this.dy = focusSprite.posY;
      if(this.dy - padding < this.speedFactor) {
         this.posY = this.dy = this.speedFactor + padding;
      }

      if(this.dy + padding > this.spriteIndex - 1) {
         this.posY = this.dy = this.spriteIndex - 1 - padding;
      }

      this.currentScriptId = DemoScreen.pendingTarget - 6 - 4 - 12;
      this.instanceCount = (this.currentScriptId - getAdvance(2) - 4) / Actor.rowHeight();
      this.refreshView();
      this.moveTowardTarget();
      this.paint();
   }

   public void setSelected(boolean value) {
      this.selected = value;
      focusSprite.active = false;
      this.setTextCompact(LoadScreen.getText(3, value?8:7));
      if(gameMode == 2) {
         if(value) {
            notifyResult(2);
         } else {
            if(!this.hasMoved) {
               this.pendingStart = true;
            }

            notifyResult(3);
         }
      }

      this.changeState(25);
      this.savedMin = mode;
   }

   private void processCommands() {
      if(root.pendingBytes.length > 0 && this.selected && LoadScreen.loading) {
         for(int i = 0; i < root.pendingBytes.length; ++i) {
            Battle target = root;
            target.addUnit(target.pendingBytes[i], false);
         }

         this.setTextFromBytes(root.pendingBytes, 32);
         return;
      }

      this.enableReverse();
   }

   private void enableReverse() {
      this.reversed = true;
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
      // Bits can change only while inactive, and only when disabled or when sounds are set.
      if(!this.active && (!this.enabled || this.sounds != null)) {
         this.animIndex |= this.toFlagBits(flag);
      }
   }

   public void clearFlagBits(int flag) {
      if(!this.active && (!this.enabled || this.sounds != null)) {
         flag = this.toFlagBits(flag);
         this.animIndex &= ~flag;
      }
   }

   public void update() {
      if(this.active) {
         return;
      }

      if(gameMode == 2) {
         this.resetTimers();
      }

      if(this.sounds != null && mode != 32 && mode != 33) {
         this.drawTextLines(screenGraphics, this.sounds);
      }

      this.drawSelectionMarker();
   }
}
