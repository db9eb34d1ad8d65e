/*
 * Keeps the shared tables for a sprite system and the state of each animated, moving sprite.
 * allocateImageSlots must run before loadFrameData, which marks the images used, and
 * allocateSprites must run before templates are filled by loadFrames and copied by
 * loadSpriteScript or copyFrom; copies share the template's frame and sequence arrays by
 * reference. acquireSprite, acquireSpriteAt and releaseSprite adjust per-image reference counts,
 * and updateImageCache then frees or loads images to match. Each tick, update advances the
 * animation and applies pixel velocity, while moveStep and moveTo drive a separate 8.8 fixed-point
 * motion; paint draws every part of the current frame through a clip rectangle.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Sprite {
   /**
    * Indexed by image id; palette variants sit in the slots after the base id, so paint reads
    * imageId plus a palette shift.
    */
   private static Image[] loadedImages;
   // low 7 bits: number of palette variants stored after the base image slot
   private static short[] imageSpans;
   /**
    * Set by loadFrameData for each image id a frame part refers to; updateImageCache only frees or
    * loads slots marked here.
    */
   private static boolean[] imageUsed;
   /**
    * Raised once per part occurrence by adjustFrameCount, so a frame using one image in three
    * parts adds 3; zero lets updateImageCache free the image.
    */
   private static int[] imageRefCounts;
   /**
    * Each sequence is a 6-short header followed by its steps; copies share these arrays with their
    * template.
    */
   public short[][] sequences;
   /**
    * Null means no animation is running, and advanceSequence then does nothing.
    */
   public short[] currentSequence;
   /**
    * Index of the next step to read in currentSequence: 6 is the first step, 0 means the sequence
    * has ended.
    */
   private int sequencePos;
   /**
    * Ticks left in the current step; when the decrement reaches -1 the next step is read.
    */
   private int frameTimer;
   private int repeatCount;
   public int frameIndex;
   /**
    * As set by computeDirection: 0 for negative Y velocity, 1 for positive X, 2 for positive Y, 3
    * for negative X.
    */
   public int direction;
   /**
    * -1 lets velocity choose the direction; any other value overrides it in computeDirection and
    * in the bound getters.
    */
   public int forcedDirection = -1;
   public int posX;
   public int posY;
   public int velX;
   public int velY;
   public int initVelX;
   public int initVelY;
   public int detectRange = 200;
   public int hitDepth = 5;
   public int sequenceOverride = -1;
   public boolean active = true;
   public short startX;
   public short startY;
   /**
    * Stays -1 unless the script sets it, in which case it is the script byte times 10.
    */
   public int timerLimit = -1;
   public byte startState = 0;
   public byte behaviourType = 0;
   public int moveMask;
   public byte fixedHeightOffset;
   public byte initialState = 0;
   public int startVariant = 1;
   public byte jumpSequence = 0;
   public int idleSequence = 0;
   /**
    * Parts whose bottom edge passes this y are cut off at it in paint.
    */
   public int clipBottom = 512;
   public boolean loaded = false;
   public int spriteIndex;
   public int resetCounter = 0;
   /**
    * Per frame: byte 0 box type, bytes 1 to 4 the left, top, right and bottom bounds, then 4 bytes
    * per part: x offset, y offset and a 16-bit big-endian index into frameData.
    */
   public byte[][] frameBoxes;
   /**
    * Slots past the base image to draw from; paint ignores it when it is not below the image's
    * variant count.
    */
   public int paletteOffset;
   private boolean pendingDraw = false;
   public int currentSequenceIndex = -1;
   public int copyCount = 0;
   /**
    * Bit mask of visible parts; -1 shows every part. frameFlags overrides it when flagIndex is
    * set.
    */
   public long frameMask = -1L;
   public int[][] frameFlags;
   public int flagIndex = -1;
   /**
    * True makes the first part test the highest bit and walk down; false makes it test bit 0 and
    * walk up.
    */
   public boolean flagMode = true;
   /**
    * Five bytes per part: source x, source y, width, height and image id.
    */
   public static byte[] frameData;
   public static Sprite[] sprites;
   /**
    * At most 1 per template, because acquiring only counts when the value is 0.
    */
   private static int[] spriteUsers;
   /**
    * The sequence whose frames were counted on acquire, or -1 when all frames were counted.
    */
   private static int[] acquiredSequences;
   /**
    * 8.8 fixed-point position and velocity, used by moveStep, moveTo and the collision helpers.
    */
   public int fixedX;
   public int fixedY;
   public int fixedVelX;
   public int fixedVelY;
   public short moveSteps = -1;
   public boolean collidable = false;
   public int halfWidth;
   /**
    * -1 marks a frame whose bottom bound is below the origin; overlapsSprite never matches such a
    * sprite.
    */
   public int height;
   public boolean stopped = false;
   // Per-sprite state of the enemy, rider, rock and bullet logic in GameCore.
   public int countdown;
   public int anchorX;
   public int anchorY;
   public int aiState;
   public int lastSequence;
   public int breakable;
   public boolean attackable;
   public boolean inView;


   /**
    * Reads the total part count, then groups that each share one image id, and stores 5 bytes per
    * part; a count of 3 gives 15 bytes. imageUsed must already be allocated.
    */
   public static final void loadFrameData(DataInputStream in) throws IOException {
      frameData = new byte[in.readShort() * 5];
      int offset = 0;

      for(short groupCount = in.readShort(); groupCount > 0; --groupCount) {
         short entryCount = in.readShort();
         byte imageId = in.readByte();

         for(int remaining = entryCount; remaining > 0; --remaining) {
            in.readFully(frameData, offset, 4);
            offset += 4;
            frameData[offset++] = imageId;
            imageUsed[imageId & 255] = true;
         }
      }

   }

   /**
    * Must be called before loadFrameData, which writes imageUsed, and before any image counting.
    */
   public static final void allocateImageSlots(int count) {
      loadedImages = new Image[count];
      imageUsed = new boolean[count];
      imageRefCounts = new int[count];
      imageSpans = new short[count];
   }

   public Sprite() {
   }

   public Sprite(Sprite source) {
      this.copyFrom(source);
   }

   /**
    * Reads a template index, copies that template, then reads a counted list of property id and
    * value pairs; ids above 15 are skipped and read no value.
    */
   public final void loadSpriteScript(DataInputStream in) throws IOException {
      this.spriteIndex = in.readByte();
      this.copyFrom(sprites[this.spriteIndex]);
      // Reset after the copy, so a script sprite uses the base image unless property 11 sets an
      // offset.
      this.paletteOffset = 0;

      for(short remaining = in.readShort(); --remaining >= 0; ) {
         byte property = in.readByte();
         switch(property) {
         case 0:
            // The same value also becomes the start direction, since reinitialize copies
            // startVariant into forcedDirection.
            this.sequenceOverride = this.startVariant = in.readShort();
            break;
         case 1:
            this.startX = in.readShort();
            break;
         case 2:
            this.startY = in.readShort();
            break;
         case 3:
            this.initVelX = in.readByte();
            break;
         case 4:
            this.initVelY = in.readByte();
            break;
         case 5:
            this.active = in.readBoolean();
            break;
         case 6:
            this.posX = in.readShort();
            break;
         case 7:
            this.posY = in.readShort();
            break;
         case 8:
            this.detectRange = in.readByte() & 255;
            break;
         case 9:
            // A byte of 3 gives a limit of 30.
            this.timerLimit = (in.readByte() & 255) * 10;
            break;
         case 10:
            this.hitDepth = in.readByte() & 255;
            break;
         case 11:
            this.paletteOffset = in.readByte();
            break;
         case 12:
            this.resetCounter = in.readByte();
            break;
         case 13:
            this.idleSequence = in.readByte();
            break;
         case 14:
            this.initialState = in.readByte();
            break;
         case 15:
            this.jumpSequence = in.readByte();
         }
      }

   }

   /**
    * Skips two leading shorts; bit 0 of the flags long says per-frame mask lists are present, bit
    * 2 sets flagMode.
    */
   public final void loadFrames(DataInputStream in) throws IOException {
      in.readShort();
      in.readShort();
      long flags;
      boolean hasFlags = ((flags = in.readLong()) & 1L) != 0L;
      this.flagMode = (flags & 4L) != 0L;
      short frameCount = in.readShort();
      this.frameBoxes = new byte[frameCount][];

      for(int frame = 0; frame < frameCount; ++frame) {
         // Five header bytes plus 4 per part, so a frame of 3 parts takes 17 bytes.
         byte[] box = new byte[5 + in.readShort() * 4];
         // With flags, the mask list sits between the header and the part bytes, so the frame is
         // read in two pieces around it.
         if(hasFlags) {
            in.readFully(box, 0, 5);
            short flagCount;
            if((flagCount = in.readShort()) > 0) {
               // Created only when a frame actually has masks, so it stays null for sprites
               // without any.
               if(this.frameFlags == null) {
                  this.frameFlags = new int[frameCount][];
               }

               this.frameFlags[frame] = new int[flagCount];

               for(int i = 0; i < flagCount; ++i) {
                  this.frameFlags[frame][i] = in.readInt();
               }
            }

            if(box.length - 5 > 0) {
               in.readFully(box, 5, box.length - 5);
            }
         } else {
            in.readFully(box);
         }

         this.frameBoxes[frame] = box;
      }

      this.sequences = new short[in.readShort()][];

      // header: [0] repeat limit, [1] step type, [2] end action, steps start at 6
      for(int index = 0; index < this.sequences.length; ++index) {
         short stepCount = in.readShort();
         byte type = in.readByte();
         // Type 4 steps hold 2 shorts (duration and frame); other types hold 4 (duration, x step,
         // y step and a frame slot). Three type-0 steps give 18 shorts.
         short[] sequence = new short[6 + (type == 4?2:4) * stepCount];
         sequence[1] = (short)type;
         sequence[0] = (short)in.readByte();
         sequence[2] = (short)in.readByte();

         for(int i = 6; i < sequence.length; ++i) {
            sequence[i] = in.readShort();
         }

         sequence[3] = 32767;
         this.sequences[index] = sequence;
      }

   }

   public final void setReady() {
      this.loaded = true;
   }

   public final boolean overlapsBounds(Sprite other) {
      return this.posX + this.getRightBound() >= other.posX + other.getLeftBound() && this.posX + this.getLeftBound() <= other.posX + other.getRightBound() && this.posY + this.getBottomBound() >= other.posY + other.getTopBound() && this.posY + this.getTopBound() <= other.posY + other.getBottomBound();
   }

   /**
    * Returns false and draws nothing unless the sprite is loaded and active; otherwise it draws
    * each part of the current frame relative to origin plus position.
    */
   public final boolean paint(int originX, int originY) {
      if(this.loaded && this.active) {
         int baseX = originX + this.posX;
         int baseY = originY + this.posY;
         this.direction = this.computeDirection();
         int transform = 0;
         byte[] box;
         // The box type decides the drawing: type 2 flips horizontally facing 3, type 3 flips
         // vertically facing 2, and type 4 rotates for each direction.
         byte boxType = (box = this.frameBoxes[this.frameIndex])[0];
         // 8192 and 16384 are the DirectGraphics flip flags, 90/180/270 its rotations
         switch(this.direction) {
         case 0:
            if(boxType == 4) {
               transform = 270;
            }
            break;
         case 1:
            if(boxType == 4) {
               transform = 0;
            }
            break;
         case 2:
            if(boxType == 3) {
               transform = 16384;
            } else if(boxType == 4) {
               transform = 90;
            }
            break;
         case 3:
            if(boxType == 2) {
               transform = 8192;
            } else if(boxType == 4) {
               transform = 180;
            }
         }

         long mask;
         if(this.flagIndex >= 0 && this.frameFlags[this.frameIndex] != null) {
            mask = (long)this.frameFlags[this.frameIndex][this.flagIndex];
         } else {
            mask = this.frameMask;
         }

         // With flagMode the first bit is the top one for the part count: 3 parts start at 4, then
         // 2, then 1.
         long bit = this.flagMode?1L << (box.length - 5 >> 2) - 1:1L;
         int pos = 5;

         while(pos < box.length) {
            if(mask != -1L && (mask & bit) == 0L) {
               // part hidden by the mask: skip its 4 bytes
               pos += 4;
               if(this.flagMode) {
                  bit >>= 1;
               } else {
                  bit <<= 1;
               }
               continue;
            }

            // The bit moves for every part, drawn or not, so each part keeps its own bit in the
            // mask.
            if(this.flagMode) {
               bit >>= 1;
            } else {
               bit <<= 1;
            }

            int partX = box[pos++];
            int partY = box[pos++];
            int partIndex = (short)((short)(box[pos++] & 255) << 8) | (short)(box[pos++] & 255);
            int dataPos = partIndex * 5;
            int srcX = frameData[dataPos++] & 255;
            int srcY = frameData[dataPos++] & 255;
            byte partWidth = frameData[dataPos++];
            int partHeight = frameData[dataPos++];
            int imageId = frameData[dataPos] & 255;
            short span = imageSpans[imageId];
            // An offset at or past the stored variant count falls back to the base image.
            int paletteShift = this.paletteOffset < (span & 127)?this.paletteOffset:0;
            Image image = loadedImages[imageId + paletteShift];
            // Part offsets are mirrored inside the frame: facing 3 with partX 4 and width 10 gives
            // -14.
            if(boxType == 2 || boxType == 4 || boxType == 8) {
               switch(this.direction) {
               case 2:
                  partY = -partY - partHeight;
                  break;
               case 3:
                  partX = -partX - partWidth;
                  if(this.pendingDraw) {
                  }
               }
            }

            int drawX = partX + baseX;
            int drawY = partY + baseY;
            int overflow;
            // Example: drawY 500, height 20 and clipBottom 512 give an overflow of 8, so only 12
            // rows are drawn.
            if((overflow = drawY + partHeight - this.clipBottom) > 0) {
               partHeight -= overflow;
            }

            if(partHeight > 0) {
               // A horizontal flip mirrors the whole image, so the source column is measured from
               // the image's right edge.
               if(transform == 8192) {
                  srcX = image.getWidth() - srcX - partWidth;
               }

               int clipX = MainCanvas.graphics.getClipX();
               int clipY = MainCanvas.graphics.getClipY();
               int clipWidth = MainCanvas.graphics.getClipWidth();
               int clipHeight = MainCanvas.graphics.getClipHeight();
               int translateX = MainCanvas.graphics.getTranslateX();
               int translateY = MainCanvas.graphics.getTranslateY();
               // Translation is removed so the clip can be set in absolute coordinates to just
               // this part; the image is drawn so its source rectangle lands there, anchored
               // TOP|LEFT (20), and translation and clip are then restored.
               MainCanvas.graphics.translate(-translateX, -translateY);
               MainCanvas.graphics.setClip(drawX + translateX, drawY + translateY, partWidth, partHeight);
               MainCanvas.directGraphics.drawImage(image, drawX - srcX + translateX, drawY - srcY + translateY, 20, transform);
               MainCanvas.graphics.translate(translateX, translateY);
               MainCanvas.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
         }

         this.pendingDraw = false;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Stores the result only when a direction is forced; paint stores it otherwise. Zero velocity
    * keeps a direction valid for the box type, else picks a default.
    */
   public final int computeDirection() {
      if(this.forcedDirection >= 0) {
         return this.direction = this.forcedDirection;
      } else {
         int result = this.direction;
         switch(this.frameBoxes[this.frameIndex][0]) {
         case 2:
            if(this.velX != 0) {
               result = this.velX >= 0?1:3;
            } else if(result != 1 && result != 3) {
               result = 3;
            }
            break;
         case 3:
            if(this.velY != 0) {
               result = this.velY >= 0?2:0;
            } else if(result != 2 && result != 0) {
               result = 0;
            }
            break;
         case 4:
            // The larger speed decides, ties going to the vertical axis; with both speeds zero the
            // old direction stays.
            if(Math.abs(this.velY) >= Math.abs(this.velX)) {
               if(this.velY != 0) {
                  result = this.velY >= 0?2:0;
               }
            } else if(this.velX != 0) {
               result = this.velX >= 0?1:3;
            }
         }

         return result;
      }
   }

   /**
    * The sequence is advanced first, so velocity set by a new step moves the sprite on the same
    * tick.
    */
   public final void update() {
      if(this.loaded) {
         this.advanceSequence();
         this.posX += this.velX;
         this.posY += this.velY;
      }
   }

   /**
    * A timer of 0 makes the next advanceSequence call read the first step at once.
    */
   public final void setSequence(int sequenceIndex) {
      this.currentSequence = this.sequences[sequenceIndex];
      this.sequencePos = 6;
      this.repeatCount = 0;
      this.frameTimer = 0;
      this.currentSequenceIndex = sequenceIndex;
   }

   /**
    * Returns the step count of sequences that carry frames (bit 16 or type 4), else 0. Two 4-short
    * steps: length 14 gives 1 + 5 / 4 = 2; three type-4 steps: length 12 gives 1 + 5 / 2 = 3.
    */
   public final int countSequenceFrames(int sequenceIndex) {
      short[] seq;
      if(((seq = this.sequences[sequenceIndex])[1] & 16) <= 0 && seq[1] != 4) {
         return 0;
      } else {
         int length = seq.length;
         if(seq[1] != 4) {
            return 1 + (length - 6 - 3) / 4;
         } else {
            return 1 + (length - 6 - 1) / 2;
         }
      }
   }

   /**
    * Reads steps while the timer runs out, so a duration of 0 chains into the next step in the
    * same call, and a duration of 2 shows its frame for two calls.
    */
   public final void advanceSequence() {
      short[] seq = this.currentSequence;
      if(seq != null && this.sequencePos > 0) {
         while(--this.frameTimer == -1) {
            if(this.sequencePos == seq.length) {
               ++this.repeatCount;
               // A repeat limit of 0 or less loops the sequence forever.
               if(this.repeatCount < seq[0] || seq[0] <= 0) {
                  this.sequencePos = 6;
                  // The timer restarts at 0, so the loop goes on at once with the first step.
                  this.frameTimer = 0;
               } else {
                  int frame;
                  // end action of the finished sequence
                  switch(seq[2] & 255) {
                  case 1:
                     this.sequencePos = 6;
                     this.frameTimer = 0;

                     this.reinitialize();
                     return;
                  case 2:
                     this.active = false;
                     this.stopped = false;
                     break;
                  case 4:
                     // setSequence followed by update re-enters this method, so the new sequence's
                     // first step applies at once.
                     this.setSequence(this.jumpSequence);
                     this.update();
                     this.resetPosition();
                     return;
                  case 8:
                     this.setSequence(this.currentSequenceIndex + 1);
                     this.update();
                     frame = this.resetFrameBounds();
                     if(this.frameBoxes[frame][4] > 0) {
                        this.height = -1;
                     }

                     return;
                  case 16:
                     this.setSequence(this.idleSequence);
                     this.update();
                     frame = this.resetFrameBounds();
                     if(this.frameBoxes[frame][4] > 0) {
                        this.height = -1;
                     }

                     if(this.behaviourType == 8) {
                        // Example: initVelX 10 gives 160 << 8 = 40960, / 10 = 4096, / 22 = 186.
                        this.fixedVelX = (this.initVelX * 16 << 8) / 10 / 22;
                        this.fixedVelY = (this.initVelY * 16 << 8) / 10 / 22;
                        if(this.forcedDirection == 3 && this.fixedVelX > 0) {
                           this.fixedVelX *= -1;
                        } else if(this.forcedDirection == 1 && this.fixedVelX < 0) {
                           this.fixedVelX *= -1;
                        }
                     }

                     return;
                  case 32:
                     // Toggles between 1 and 3; any other value becomes 1.
                     this.forcedDirection = this.forcedDirection == 1?3:1;
                     this.setSequence(++this.currentSequenceIndex);
                     this.update();
                     frame = this.resetFrameBounds();
                     if(this.frameBoxes[frame][4] > 0) {
                        this.height = -1;
                     }

                     if(this.behaviourType == 8) {
                        this.fixedVelX = (this.initVelX * 16 << 8) / 10 / 22;
                        this.fixedVelY = (this.initVelY * 16 << 8) / 10 / 22;
                        if(this.forcedDirection == 3 && this.fixedVelX > 0) {
                           this.fixedVelX *= -1;
                        } else if(this.forcedDirection == 1 && this.fixedVelX < 0) {
                           this.fixedVelX *= -1;
                        }
                     }

                     return;
                  default:
                     break;
                  }

                  this.sequencePos = 0;
                  this.currentSequence = null;
                  this.currentSequenceIndex = -1;
                  return;
               }
            } else {
               // Non-type-4 steps carry an x and y step; the frame slot is only used when bit 16
               // is set or the type is 4, otherwise it is skipped.
               this.frameTimer = seq[this.sequencePos++];
               int stepX = 0;
               short stepY = 0;
               if(seq[1] != 4) {
                  stepX = seq[this.sequencePos++];
                  stepY = seq[this.sequencePos++];
               }

               if((seq[1] & 16) > 0 || seq[1] == 4) {
                  this.frameIndex = seq[this.sequencePos++];
               } else {
                  ++this.sequencePos;
               }

               // Horizontal-type frames facing 3 negate the x step, so scripted motion follows the
               // facing.
               if(this.frameBoxes[this.frameIndex][0] == 2 && this.computeDirection() == 3) {
                  stepX = -stepX;
               }

               // Low 4 bits: 0 sets velocity, 1 adds to it, other values leave velocity unchanged.
               switch(seq[1] & 15) {
               case 0:
                  this.velX = stepX;
                  this.velY = stepY;
                  break;
               case 1:
                  this.velX += stepX;
                  this.velY += stepY;
               }
            }
         }
      }

   }

   /**
    * Facing 3 mirrors the box: left -4 and right 6 become left -6 and right 4. An out-of-range
    * frame prints a message and gives 0.
    */
   public final int getLeftBound() {
      if(this.frameIndex >= this.frameBoxes.length) {
         System.out.println("ASSERT: spatne zvolena varianta " + this.frameIndex);
         return 0;
      } else {
         int facing = this.forcedDirection != -1?this.forcedDirection:this.direction;
         if(facing == 3) {
            return -this.frameBoxes[this.frameIndex][3];
         } else {
            return this.frameBoxes[this.frameIndex][1];
         }
      }
   }

   public final int getTopBound() {
      if(this.frameIndex >= this.frameBoxes.length) {
         System.out.println("ASSERT: spatne zvolena varianta " + this.frameIndex);
         return 0;
      } else {
         return this.frameBoxes[this.frameIndex][2];
      }
   }

   public final int getRightBound() {
      if(this.frameIndex >= this.frameBoxes.length) {
         System.out.println("ASSERT: spatne zvolena varianta " + this.frameIndex);
         return 0;
      } else {
         int facing = this.forcedDirection != -1?this.forcedDirection:this.direction;
         if(facing == 3) {
            return -this.frameBoxes[this.frameIndex][1];
         } else {
            return this.frameBoxes[this.frameIndex][3];
         }
      }
   }

   public final int getBottomBound() {
      if(this.frameIndex >= this.frameBoxes.length) {
         System.out.println("ASSERT: spatne zvolena varianta " + this.frameIndex);
         return 0;
      } else {
         // The stored bottom is exclusive; subtracting 1 gives the last row inside.
         return this.frameBoxes[this.frameIndex][4] - 1;
      }
   }

   public static final void allocateSprites(int count) {
      sprites = new Sprite[count];
      spriteUsers = new int[count];
      acquiredSequences = new int[count];
   }

   /**
    * Frame boxes, masks and sequences are shared by reference, not duplicated; animation state
    * such as frameIndex is not copied. An index outside the template table throws
    * IllegalArgumentException.
    */
   public final void copyFrom(Sprite source) {
      this.spriteIndex = source.spriteIndex;
      if(this.spriteIndex >= 0 && this.spriteIndex < sprites.length) {
         this.frameFlags = source.frameFlags;
         this.flagIndex = source.flagIndex;
         this.flagMode = source.flagMode;
         this.paletteOffset = source.paletteOffset;
         this.frameBoxes = source.frameBoxes;
         this.active = source.active;
         this.startState = source.startState;
         this.posX = source.posX;
         this.posY = source.posY;
         this.startX = source.startX;
         this.startY = source.startY;
         this.initVelX = source.initVelX;
         this.initVelY = source.initVelY;
         this.detectRange = source.detectRange;
         this.hitDepth = source.hitDepth;
         this.timerLimit = source.timerLimit;
         this.sequenceOverride = source.sequenceOverride;
         this.behaviourType = source.behaviourType;
         this.resetCounter = source.resetCounter;
         // Each copy takes the template's incremented counter as its running number;
         // loadSpriteScript copies the template itself, so that counter counts every copy.
         this.copyCount = ++sprites[this.spriteIndex].copyCount;
         this.idleSequence = source.idleSequence;
         this.jumpSequence = source.jumpSequence;
         this.sequences = source.sequences;
      } else {
         throw new IllegalArgumentException("ERROR: sprite index " + this.spriteIndex + " nenalezen");
      }
   }

   /**
    * Only acts while the template is unused, so a second acquire without a release changes
    * nothing.
    */
   public static final void acquireSprite(int index) {
      if(spriteUsers[index] == 0) {
         ++spriteUsers[index];
         acquiredSequences[index] = -1;
         sprites[index].adjustAllCounts(1);
      }

   }

   /**
    * Counts only the frames the given sequence uses, which limits the images loaded to that
    * sequence.
    */
   public static final void acquireSpriteAt(int index, int sequenceIndex) {
      if(spriteUsers[index] == 0) {
         ++spriteUsers[index];
         acquiredSequences[index] = sequenceIndex;
         sprites[index].adjustSequenceCounts(sequenceIndex, 1);
      }

   }

   /**
    * Undoes whichever kind of acquire was recorded for this template.
    */
   public static final void releaseSprite(int index) {
      if(spriteUsers[index] > 0) {
         --spriteUsers[index];
         if(acquiredSequences[index] >= 0) {
            sprites[index].adjustSequenceCounts(acquiredSequences[index], -1);
         } else {
            sprites[index].adjustAllCounts(-1);
         }
      }

   }

   private void adjustAllCounts(int delta) {
      for(int frame = 0; frame < this.frameBoxes.length; ++frame) {
         this.adjustFrameCount(frame, delta);
      }

   }

   /**
    * The frame slot is at offset 3 in a 4-short step and offset 1 in a 2-short step.
    */
   private void adjustSequenceCounts(int sequenceIndex, int delta) {
      short[] seq;
      if(((seq = this.sequences[sequenceIndex])[1] & 16) > 0 || seq[1] == 4) {
         int frameCount = this.countSequenceFrames(sequenceIndex);
         if(seq[1] != 4) {
            for(int i = 0; i < frameCount; ++i) {
               this.adjustFrameCount(seq[6 + (3 + i * 4)], delta);
            }
         } else {
            for(int i = 0; i < frameCount; ++i) {
               this.adjustFrameCount(seq[6 + (1 + i * 2)], delta);
            }
         }

      }
   }

   /**
    * Skips each part's two offset bytes, reads its part index and adjusts the count of the image
    * that part uses.
    */
   private void adjustFrameCount(int frame, int delta) {
      byte[] box = this.frameBoxes[frame];
      int pos = 5;

      while(pos < box.length) {
         pos += 2;
         int partIndex = (short)((short)(box[pos++] & 255) << 8) | (short)(box[pos++] & 255);
         int imageId = frameData[5 * partIndex + 4] & 255;
         imageRefCounts[imageId] += delta;
      }

   }

   /**
    * Frees first, then loads, so it is meant to run after the acquire and release calls for a
    * scene.
    */
   public static final void updateImageCache() {
      int count = imageRefCounts.length;

      // drop images nobody references any more, with their palette variants
      for(int index = 0; index < count; ++index) {
         if(imageUsed[index] && imageRefCounts[index] == 0 && loadedImages[index] != null) {
            int first = index;
            loadedImages[first] = null;
            int span = imageSpans[first] & 127;
            imageSpans[first] = 0;

            // span is the frame count that loadImages stored, base slot included.
            for(int i = 0; i < span; ++i) {
               loadedImages[first + i] = null;
            }
         }
      }

      Class owner = GMIDlet.instance.getClass();

      for(int index = 0; index < count; ++index) {
         if(imageUsed[index] && imageRefCounts[index] > 0 && loadedImages[index] == null) {
            try {
               // The name always starts with "/", so image 5 is read from "/a/s5".
               String name = "/s" + index;
               String path = new StringBuffer(name.startsWith("/")?"/a":"/a/").append(name).toString();
               DataInputStream stream;
               // A failed load leaves the slot null, so a later call tries again.
               GMIDlet.loadImages(stream = new DataInputStream(owner.getResourceAsStream(path)), loadedImages, imageSpans, index, -1, true);
               stream.close();
            } catch (IOException e) {
            }
         }
      }

   }

   /**
    * Recomputes the size from the frame box, marks frames with a positive bottom by height -1, and
    * restarts fixed-point motion from the pixel position at rest.
    */
   public final void resetPosition() {
      int frame = this.frameIndex;
      // Example: left -8 and right 8 give a half width of 8.
      this.halfWidth = this.frameBoxes[frame][3] - this.frameBoxes[frame][1] >> 1;
      this.height = this.frameBoxes[frame][4] - this.frameBoxes[frame][2];
      if(this.frameBoxes[frame][4] > 0) {
         this.height = -1;
      }

      this.fixedX = this.posX << 8;
      this.fixedY = this.posY << 8;
      this.fixedVelX = 0;
      this.fixedVelY = 0;
   }

   /**
    * Same size update as resetPosition without the height marker or motion reset; the frame index
    * is returned so callers can test its bottom.
    */
   public final int resetFrameBounds() {
      int frame = this.frameIndex;
      this.halfWidth = this.frameBoxes[frame][3] - this.frameBoxes[frame][1] >> 1;
      this.height = this.frameBoxes[frame][4] - this.frameBoxes[frame][2];
      return frame;
   }

   /**
    * Example: fixedX 2560 (10 px) plus 384 gives 2944, so posX becomes 11. The returned mask is
    * nonzero exactly when either fixed velocity is nonzero.
    */
   public final int moveStep() {
      this.fixedX += this.fixedVelX;
      this.fixedY += this.fixedVelY;
      this.posX = this.fixedX >> 8;
      this.posY = this.fixedY >> 8;
      this.moveMask = this.fixedVelX | this.fixedVelY;
      return this.moveMask;
   }

   /**
    * posY is each sprite's bottom row, the box rising height rows and reaching halfWidth each
    * side, edges inclusive; the other sprite must have a positive height.
    */
   public final boolean overlapsSprite(Sprite other) {
      return other.height > 0 && this.posX + this.halfWidth - 1 >= other.posX - other.halfWidth && this.posX - this.halfWidth <= other.posX + other.halfWidth - 1 && this.posY - this.height + 1 <= other.posY && this.posY >= other.posY - other.height + 1;
   }

   /**
    * Uses the same box as overlapsSprite with inclusive edges; the point must not be below posY or
    * above posY minus height.
    */
   public final boolean containsPoint(int x, int y) {
      return this.posX + this.halfWidth >= x && this.posX - this.halfWidth <= x && this.posY >= y && this.posY - this.height <= y;
   }

   /**
    * Acts only when the other sprite is not below this one and was above it one fixed step ago; it
    * is then placed on top and given this sprite's vertical speed.
    */
   public final void pushOnto(Sprite other, int flags) {
      if(other.posY > this.posY) {
         return;
      } else if(other.posY - (other.fixedVelY >> 8) < this.posY) {
         other.posY = this.posY - this.height;
         other.fixedY = other.posY << 8;
         other.fixedVelY = this.fixedVelY;
         // Flag bit 1 lifts the other sprite 5 px and gives it upward speed, clearing its steps
         // and setting resetCounter to 2.
         if((flags & 1) != 0) {
            other.posY -= 5;
            other.fixedY = other.posY << 8;
            other.fixedVelY = -3003;
            other.moveSteps = -1;
            other.resetCounter = 2;
         }
      }

   }

   /**
    * Returns 4 when the other sprite is falling and is less than its speed plus 300 below this
    * top, else 3. Example: top 20480, other at 20600 falling 256 gives 120 < 556, so 4.
    */
   public final int chooseCollisionMode(Sprite other, int flags) {
      int penetration;
      return other.fixedVelY > 0 && (penetration = other.fixedY - (this.fixedY - (this.height << 8))) < other.fixedVelY + 300?4:3;
   }

   /**
    * Restores the start position, state and velocity and starts the idle sequence when it is not
    * negative. Behaviour type 2 stays hidden and stores resetCounter as -(n + 1): 0 becomes -1, 3
    * becomes -4, and a negative value is kept.
    */
   public final void reinitialize() {
      this.posX = this.startX;
      this.posY = this.startY;
      this.velX = 0;
      this.velY = 0;
      this.startState = this.initialState;
      this.stopped = false;
      this.fixedX = this.posX << 8;
      this.fixedY = this.posY << 8;
      // start velocity converted to 8.8 fixed point
      this.fixedVelX = (this.initVelX * 16 << 8) / 10 / 22;
      this.fixedVelY = (this.initVelY * 16 << 8) / 10 / 22;
      if(this.idleSequence >= 0) {
         this.setSequence(this.idleSequence);
         this.update();
      }

      if(this.startVariant > -1) {
         this.forcedDirection = this.startVariant;
      } else {
         this.forcedDirection = -1;
      }

      this.active = true;
      if(this.behaviourType == 2) {
         this.active = false;
         if(this.resetCounter >= 0) {
            this.resetCounter = (this.resetCounter + 1) * -1;
         }
      }

   }

   /**
    * Zero or fewer steps jump straight to the target; otherwise an 8.8 velocity is set for
    * moveStep. From 0 to 100 in 4 steps: 25600 / 4 = 6400, 25 px per step.
    */
   public final void moveTo(int targetX, int targetY, short steps) {
      this.moveSteps = steps;
      if(this.moveSteps <= 0) {
         this.posX = targetX;
         this.posY = targetY;
         this.fixedX = this.posX << 8;
         this.fixedY = this.posY << 8;
         this.fixedVelX = 0;
         this.fixedVelY = 0;
      } else {
         this.fixedX = this.posX << 8;
         this.fixedY = this.posY << 8;
         this.fixedVelX = (targetX - this.posX << 8) / this.moveSteps;
         this.fixedVelY = (targetY - this.posY << 8) / this.moveSteps;
      }
   }
}
