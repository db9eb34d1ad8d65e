/*
 * Serves two roles: a scrollable menu screen built from Element items, and a sprite object driven
 * by template data, frame animations and 8.8 fixed-point motion. As a menu, createItem and
 * createItemAt fill items, fallStep picks the first selectable visible item, and handleKey moves
 * the selection or fires commands through the MainCanvas listener, refreshing soft-key labels
 * through updateLabels. As a sprite, copies take shared data from the static templates array, and
 * template reference counts drive imageRefCounts, which updateImages uses to load or drop resource
 * images. Several int fields serve both roles, so visibleCount, actionState and anchor mean
 * whatever the last method that set them wrote.
 */
package app.ui;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class Form implements Runnable, PlayerListener {
  public static Graphics screen;
  public Host host;
  public boolean visible;
  public static int globalCounter;
  public int delay;
  public boolean active;
  public int phase;
  public static short[][] sharedAnimations;
  public int anchor;
  public static int globalIndex;
  public static byte globalFlag;
  public static short globalMax;
  public byte formatVersion;
  public int selectedIndex;
  public int firstVisible;
  /**
   * Number of items that fit from firstVisible; resetPosition also fills it from cameraStep, and
   * the bound getters read it as a direction when it is not -1.
   */
  public int visibleCount;
  public byte mode;
  public int posX;
  public int posY;
  public int actionState;
  public int imageId;
  public int gravity;
  public int flags;
  public int kind;
  public int depth;
  /**
   * halfWidth2 and halfHeight are the collision half-width and full height; a halfHeight of -1
   * (set by initStep) keeps intersects from ever reporting a hit on this form as the other one.
   */
  public int timer;
  public int group;
  public int targetY;
  public int cameraStep;
  public int frameBase;
  public int templateIndex;
  public int linkIndex;
  public int energy;
  public int frameIndex;
  public int serial;
  public int speed;
  public int fixedX;
  public int fixedY;
  public int velX;
  public int velY;
  public int halfWidth2;
  public int halfHeight;
  public static int spriteCount;
  public static char[] charBuffer;
  /**
   * Holds the value of velX | velY after each advance call, so it is nonzero exactly while the
   * form moves.
   */
  public static byte[] byteBuffer;
  public static char[][] charTable;
  public static String message;
  public static Image[] spriteImages;
  /**
   * Low 7 bits give how many slots of spriteImages, this one included, belong to the same image,
   * cleared together on unload.
   */
  public static short[] imageInfo;
  public static boolean[] imageManaged;
  /**
   * Counts per image how many referenced template states use it; updateImages loads images above
   * zero and drops managed ones at zero.
   */
  public static int[] imageRefCounts;
  public short[][] animations;
  public short[] animation;
  public short startX;
  public short startY;
  public byte startFlag;
  public byte facing;
  public byte[][] stateData;
  public int[][] attributes;
  public static byte[] partData;
  public static Form[] templates;
  /**
   * Per template 0 or 1, because acquire only increments from 0; acquiring twice still needs only
   * one release.
   */
  public static int[] templateRefs;
  private static boolean[] templateFramesOnly;
  /**
   * Holds the step count passed to moveTo, used as the divisor for the per-step velocities.
   */
  public short collisionState;
  public MainCanvas listener;
  public static MainCanvas canvas;
  public Element firstItem;
  public Element secondItem;
  public String textKey;
  public String textKey2;
  public Image firstImage;
  public Image backBuffer;
  public Vector items;
  public Element currentItem;
  public static long lastTime;
  public static int repaintCount;
  public byte[] data;
  public Graphics graphics;

  /**
   * Restarting a frame resets delay, anchor and phase so the new animation plays from its first
   * step.
   */
  public void setFrame(int frame) {
    animation = animations[frame];
    delay = 6;
    anchor = 0;
    phase = 0;
    frameIndex = frame;
  }

  /**
   * Returns 0 when selectedIndex is past the state table. With direction 3 the box is mirrored: a
   * row whose bytes 1 and 3 are -5 and 12 gives a left bound of -12 instead of -5.
   */
  public int getLeftBound() {
    if (selectedIndex >= stateData.length) {
      new StringBuffer().append("ASSERT: spatne zvolena varianta ").append(selectedIndex).toString();
      return 0;
    }
    return (visibleCount != -1 ? visibleCount : firstVisible) == 3 ?
      -stateData[selectedIndex][3] :
      stateData[selectedIndex][1];
  }

  public int getMaxValue() {
    if (selectedIndex >= stateData.length) {
      new StringBuffer().append("ASSERT: spatne zvolena varianta ").append(selectedIndex).toString();
      return 0;
    }
    return stateData[selectedIndex][2];
  }

  /**
   * Mirror of getLeftBound: for direction 3 it returns the negated left byte, so the row above
   * gives 5 instead of 12.
   */
  public int getHeight4() {
    if (selectedIndex >= stateData.length) {
      new StringBuffer().append("ASSERT: spatne zvolena varianta ").append(selectedIndex).toString();
      return 0;
    }
    return (visibleCount != -1 ? visibleCount : firstVisible) == 3 ?
      -stateData[selectedIndex][1] :
      stateData[selectedIndex][3];
  }

  public int getLastIndex() {
    if (selectedIndex >= stateData.length) {
      new StringBuffer().append("ASSERT: spatne zvolena varianta ").append(selectedIndex).toString();
      return 0;
    }
    return stateData[selectedIndex][4] - 1;
  }

  public static void initTemplates(int count) {
    templates = new Form[count];
    templateRefs = new int[count];
    templateFramesOnly = new boolean[count];
  }

  /**
   * The arrays attributes, stateData and animations are assigned by reference, so every copy
   * shares them with its source. Throws IllegalArgumentException when templateIndex is outside
   * templates.
   */
  private void copyFrom(Form source) {
    templateIndex = source.templateIndex;
    if (templateIndex >= 0 && templateIndex < templates.length) {
      attributes = source.attributes;
      speed = source.speed;
      active = source.active;
      energy = source.energy;
      stateData = source.stateData;
      visible = source.visible;
      formatVersion = source.formatVersion;
      posX = source.posX;
      posY = source.posY;
      startX = source.startX;
      startY = source.startY;
      gravity = source.gravity;
      flags = source.flags;
      kind = source.kind;
      depth = source.depth;
      group = source.group;
      timer = source.timer;
      mode = source.mode;
      linkIndex = source.linkIndex;
      // each copy takes the next serial number of its template
      serial = ++templates[templateIndex].serial;
      frameBase = source.frameBase;
      facing = source.facing;
      animations = source.animations;
      return;
    }
    throw new IllegalArgumentException(new StringBuffer().append("ERROR: sprite index ").append(templateIndex)
        .append(" nenalezen").toString());
  }

  /**
   * Only the first acquire counts the template's images, for every state it has; updateImages must
   * run afterwards to actually load them.
   */
  public static void acquireTemplate(int index) {
    if (templateRefs[index] == 0) {
      templateRefs[index]++;
      templates[index].addImageRefs(1);
    }
  }

  /**
   * Unlike acquireTemplate, this counts images only for the states named by the frame records of
   * the first animation, and only when its type short has bit 0x10 set or equals 4. The reference
   * is taken even when no image is counted.
   */
  public static void acquireTemplateFrames(int index, int animationIndex) {
    if (templateRefs[index] == 0) {
      templateRefs[index]++;
      templateFramesOnly[index] = true;
      addTemplateFrameRefs(templates[index], 1);
    }
  }

  // adds delta to the image counts of the states named by the frame records of the first animation
  private static void addTemplateFrameRefs(Form template, int delta) {
    short[] frames = template.animations[0];
    if ((frames[1] & 0x10) > 0 || frames[1] == 4) {
      // frame records after the 6-short header are 2 shorts long for type 4, else 4
      int length = frames.length;
      // Example: a non-type-4 array of 18 shorts gives 1 + (18 - 9) / 4 = 3 records, and a
      // type-4 array of 12 shorts gives 1 + (12 - 7) / 2 = 3.
      int count = frames[1] != 4 ? 1 + (length - 6 - 3) / 4 : 1 + (length - 6 - 1) / 2;
      if (frames[1] != 4) {
        for (int i = 0; i < count; i++) {
          template.addStateImageRefs(frames[3 + (i << 2) + 6], delta);
        }
        return;
      }
      for (int i = 0; i < count; i++) {
        template.addStateImageRefs(frames[1 + (i << 1) + 6], delta);
      }
    }
  }

  /**
   * Decrements only a positive count, so an extra release has no effect; images are dropped by the
   * next updateImages.
   */
  public static void releaseTemplate(int index) {
    if (templateRefs[index] > 0) {
      templateRefs[index]--;
      if (templateFramesOnly[index]) {
        templateFramesOnly[index] = false;
        addTemplateFrameRefs(templates[index], -1);
      } else {
        templates[index].addImageRefs(-1);
      }
    }
  }

  private void addImageRefs(int delta) {
    for (int i = 0; i < stateData.length; i++) {
      addStateImageRefs(i, delta);
    }
  }

  /**
   * After a 5-byte header each record is 4 bytes: two skipped bytes, then a big-endian part number
   * whose fifth byte in partData is the image index.
   */
  private void addStateImageRefs(int stateIndex, int delta) {
    byte[] bytes = stateData[stateIndex];
    int pos = 5;
    while (pos < bytes.length) {
      pos += 2;
      int part = (short) ((short) (bytes[pos++] & 0xff) << 8) | (short) (bytes[pos++] & 0xff);
      int image = partData[part * 5 + 4] & 0xff;
      imageRefCounts[image] += delta;
    }
  }

  /**
   * Must follow any acquire or release, since those only adjust counts. Unmanaged images are never
   * touched here.
   */
  public static void updateImages() {
    int count = imageRefCounts.length;
    // drop images nobody refers to any more
    for (int i = 0; i < count; i++) {
      if (imageManaged[i] && imageRefCounts[i] == 0 && spriteImages[i] != null) {
        spriteImages[i] = null;
        int parts = imageInfo[i] & 0x7f;
        imageInfo[i] = 0;
        for (int k = 0; k < parts; k++) {
          spriteImages[i + k] = null;
        }
      }
    }
    // load images that are referred to but not loaded yet
    Class type = GMIDlet.instance.getClass();
    for (int i = 0; i < count; i++) {
      // A slot whose load throws IOException stays null, so it is tried again on the next call.
      if (imageManaged[i] && imageRefCounts[i] > 0 && spriteImages[i] == null) {
        try {
          // The name starts with "/", so the resource path becomes "/a" followed by it, for
          // example "/a/s7" for image 7.
          String name = new StringBuffer().append("/s").append(i).toString();
          DataInputStream stream;
          GMIDlet.readImages(stream = new DataInputStream(type.getResourceAsStream(new StringBuffer(name.startsWith("/")
              ? "/a" : "/a/").append(name).toString())), spriteImages, imageInfo, i, -1, true);
          stream.close();
        } catch (IOException e) {}
      }
    }
  }

  /**
   * With an image, posY is raised by that image's height plus 18 more pixels.
   */
  public Form(int x, int y, int imageId, int extraValue, int kind) {
    delay = 20;
    anchor = 4;
    items = new Vector();
    selectedIndex = -1;
    visibleCount = -1;
    actionState = -1;
    this.imageId = -1;
    gravity = -1;
    this.kind = kind;
    this.posX = x;
    this.posY = y;
    if (imageId >= 0) {
      this.imageId = imageId;
      this.posY -= GMIDlet.getImageHeight(imageId);
    }
    if (imageId >= 0) this.posY -= 18;
    phase = 3;
  }

  public void addItemWithWidth(Element item, int width) {
    item.size = width; addItem(item);
  }

  public void addItem(Element item) {
    items.addElement(item); item.owner = this;
  }

  /**
   * Type 2 text is split into lines and wrapped to width posX - 4; each piece becomes a type-1
   * Element and null is returned. Other types get a single Element owned by this form.
   */
  public Element createItem(int type, Object content) {
    if (type != 2 || content == null) {
      Element item = new Element(type, null, content);
      items.addElement(item); item.owner = this;
      return item;
    } else {
      if( content instanceof String) {
        int count = 0, count2 = 0;
        String str = (String) content;
        count2 = str.indexOf("\n");
        // A semicolon is a separator only when no newline remains from the search position onward.
        if (count2 < 0) count2 = str.indexOf(";");
        if (count2 < 0) count2 = str.length();
        // Text that starts with a separator is added whole as one line, without wrapping.
        if (count2 == 0) {items.addElement(new Element(1, null, str));
        } else {
          // Example: for "ab\ncd" the segments are [0,2) and [3,5); count then becomes 6 and the
          // loop ends.
          while(count < str.length()) {
            String[] text = wrapText(str.substring(count, count2), posX - 4, 0);
            for (int i = 0; i < text.length; i++) {
              Element item2 = new Element(1, null, text[i]);
              item2.y = 0;
              items.addElement(item2);
            }
            count2++;
            count = count2;
            count2 = str.indexOf("\n", count);
            if (count2 < 0) count2 = str.indexOf(";", count);
            if (count2 < 0) count2 = str.length();
          }
        }
      } else {
        int count = ((String[]) content).length;
        for(int z = 0; z < count; z++) {
          createItem(2, (Object) ((String[]) content)[z]);
        }
      }
      return null;
    }
  }

  /**
   * Like createItem, but type 2 splits only on newlines and wraps to width posX. When arg is 0 or
   * more, the text MainCanvas.texts[arg] is wrapped and appended after the content, and "Error!"
   * is shown when neither is given.
   */
  public Element createItemAt(int type, int arg, Object content) {
    if (type != 2) {
      Element item;
      if (arg != -1) item = new Element(type, arg, content);
      else item = new Element(type, null, content);
      items.addElement(item); item.owner = this;
      return item;
    } else {
      if (content != null) {
        int count = 0, count2 = 0;
        if ((content instanceof String)) {
          String str = (String) content;
          count2 = str.indexOf("\n");
          if(count2 < 0) { count2 = str.length(); }
          while (count < str.length()) {
            String[] text = wrapText(str.substring(count, count2), posX, 0);
            for (int i = 0; i < text.length; i++) {
              items.addElement(new Element(1, null, text[i]));
            }
            count2++;
            count = count2;
            count2 = str.indexOf("\n", count);
            if(count2 < 0) { count2 = str.length(); }
          }
        } else {
          count = ((String[]) content).length;
          for (int z = 0; z < count; z++) {
            createItemAt(2, -1, ((String[]) content)[z]);
          }
        }
      }
      if ( arg >= 0 ) {
        String str = MainCanvas.texts[arg];
        int count = 0, count2 = str.indexOf("\n");
        if(count2 < 0) { count2 = str.length(); }
        while(count < str.length()) {
          String[] text = wrapText(str.substring(count, count2), posX, 0);
          for (int i = 0; i < text.length; i++) {
            items.addElement(new Element(1, null, text[i]));
          }
          count2++;
          count = count2;
          count2 = str.indexOf("\n", count);
          if(count2 < 0) { count2 = str.length(); }
        }
      } else if (content == null) { createItemAt(2, -1, "Error!"); }
      return null;
    }
  }

  /**
   * The height budget is posY - anchor, replaced by actionState when positive, then reduced by
   * getAdvance(0) + 4; a negative actionState adds its size back. Example: budget 100, item
   * heights 40 each, totals 40, 80, 120 stop at the third item, giving visibleCount 2.
   */
  private void computeVisibleCount() {
    int totalHeight = 0;
    int totalItems = items.size();
    int limit = posY - anchor;
    if (actionState > 0) limit = actionState;
    limit -= getAdvance(0) + 4;
    if (actionState < 0) limit -= actionState;
    int i;
    for(i = firstVisible; i < totalItems; ++i) {
      Element element = (Element) items.elementAt(i);
      totalHeight += element.getHeight2() + element.y;
      if (totalHeight > limit) {
        break;
      }
    }
    visibleCount = i - firstVisible;
  }

  /**
   * Scrolls to the top and selects the first selectable visible item. If none is selectable, the
   * last visible item is kept; with no visible items selectedIndex stays -1 and currentItem is
   * left unchanged.
   */
  public void fallStep() {
    firstVisible = 0;
    selectedIndex = -1;
    computeVisibleCount();
    int min = Math.min(visibleCount, items.size());
    do {
      ++selectedIndex;
    } while(selectedIndex < min && !((Element) items.elementAt(selectedIndex)).isSelectable());
    if (selectedIndex == min) {selectedIndex = min - 1;}
    if (selectedIndex >= 0) {currentItem = (Element) items.elementAt(selectedIndex);}
    updateLabels();
  }

  /**
   * Stepping stops at the limit even on an unselectable item. The limit going down reaches one
   * past the visible window, so the selection can step into the next item and the window then
   * scrolls.
   */
  private void moveSelection(boolean up) {
    if (items.size() == 0) return;
    if (up) {
      int limit = Math.max(0, firstVisible - 1);
      // without flag 0x100 the selection wraps around
      if (selectedIndex == limit && (flags & 0x100) == 0) {
        selectedIndex = items.size() - 1;
        currentItem = (Element) items.elementAt(selectedIndex);
        // Counts from the old visibleCount, then recomputes it, since item heights differ.
        firstVisible = items.size() - visibleCount;
        computeVisibleCount();
        updateLabels();
        return;
      }
      while(selectedIndex > limit) {
        --selectedIndex;
        if (((Element) items.elementAt(selectedIndex)).isSelectable()) break;
      }
      // Scrolling one item at a time with recomputation keeps visibleCount right for
      // variable-height items.
      while(selectedIndex < firstVisible) {
        --firstVisible; computeVisibleCount();
      }
    } else { // Down
      int limit = Math.min(items.size() - 1, firstVisible + visibleCount);
      if (selectedIndex == limit && (flags & 0x100) == 0) {
        selectedIndex = 0;
        currentItem = (Element) items.elementAt(selectedIndex);
        firstVisible = 0;
        computeVisibleCount();
        updateLabels();
        return;
      }
      while(selectedIndex < limit) {
        ++selectedIndex;
        if (((Element) items.elementAt(selectedIndex)).isSelectable()) break;
      }
      while(selectedIndex >= firstVisible + visibleCount) {
        ++firstVisible; computeVisibleCount();
      }
    }
    currentItem = (Element) items.elementAt(selectedIndex);
    updateLabels();
  }

  /**
   * The left soft-key label depends on the selected item: a kind-4 firstItem wins, then kind 0 and
   * 8 items choose text 15 or 16; otherwise labelFor decides. An item's own imageIndex image
   * overrides the image found by imageForLabel.
   */
  public void updateLabels() {
    String str2;
    String str = null;
    str2 = null;
    firstImage = null;
    backBuffer = null;
    if (currentItem != null) {
      if (firstItem != null && firstItem.kind == 4) {
        str = MainCanvas.texts[firstItem.extraIndex];
        firstImage = (Image) firstItem.content;
      } else if (currentItem.kind == 0) {
        // Text 16 is used when the content is neither String nor Element and args is null, or
        // whenever extraIndex is set.
        if (!(currentItem.content instanceof String) && !(currentItem.content instanceof Element) && currentItem.args == null
            || currentItem.extraIndex != -1) {
          str = MainCanvas.texts[16];
        } else {
          str = MainCanvas.texts[15];
        }
      } else if (currentItem.kind == 8) {
        str = MainCanvas.texts[15];
      }
    }
    if (str == null) {
      str = labelFor(firstItem);
    }
    textKey = str;
    if (str2 == null) {
      str2 = labelFor(secondItem);
    }
    textKey2 = str2;
    if (firstItem != null && firstItem.imageIndex >= 0) {
      firstImage = GMIDlet.images[firstItem.imageIndex];
    }
    if (secondItem != null && secondItem.imageIndex >= 0) {
      backBuffer = GMIDlet.images[secondItem.imageIndex];
    }
    if (firstImage == null) {
      firstImage = imageForLabel(textKey);
    }
    if (backBuffer == null) {
      backBuffer = imageForLabel(textKey2);
    }
  }

  /**
   * Matches by string equality, so the chosen image depends on the label text.
   */
  private static Image imageForLabel(String label) {
    if (label != null) {
      if (label.equals(MainCanvas.texts[15])
          || label.equals(MainCanvas.texts[23])
          || label.equals(MainCanvas.texts[6])) {
        return GMIDlet.images[15];
      }
      if (label.equals(MainCanvas.texts[16])) {
        return GMIDlet.images[14];
      }
      if (label.equals(MainCanvas.texts[14])) {
        return GMIDlet.images[12];
      }
      if (label.equals(MainCanvas.texts[24])) {
        return GMIDlet.images[13];
      }
    }
    return null;
  }

  /**
   * Kind 0 items use String content directly, else the text indexed by args[0]; kind 3 always uses
   * args[0]; any other kind gives null.
   */
  private static String labelFor(Element item) {
    if (item != null) {
      if (item.kind == 0) {
        return (item.content instanceof String) ?
            (String) item.content :
            MainCanvas.texts[item.args[0]];
      }
      if (item.kind == 3) {
        return MainCanvas.texts[item.args[0]];
      }
    }
    return null;
  }

  /**
   * Down is -2 or Canvas.KEY_NUM8, up is -1 or Canvas.KEY_NUM2. On a kind 0 or 8 item the listed
   * keys make it the command; Canvas.KEY_NUM4 and -3 step a choice backward, other keys step it
   * forward with wraparound.
   */
  public void handleKey(int keyCode) {
    Element command = null;
    if (keyCode == -2 || keyCode == 56) { // Down
      moveSelection(false);
      ((Canvas) canvas).repaint();
    } else if (keyCode != -1 && keyCode != 50) {
      if (currentItem != null && (currentItem.kind == 0 || currentItem.kind == 8)) {
        if (keyCode == -3 || keyCode == -4 || keyCode == 0 ||
            keyCode == -6 || keyCode == -5 || keyCode == 53 ||
            keyCode == 52 || keyCode == 54) {
          command = currentItem;
          if (currentItem.content instanceof Object[] && currentItem.kind == 0) {
            if (keyCode == -3 || keyCode == 52) {
              --currentItem.index;
              if (currentItem.index < 0) {currentItem.index = ((Object[]) (Object[])
                  currentItem.content).length - 1;
              }
            } else {
              ++currentItem.index;
              if (currentItem.index == ((Object[]) (Object[])
                  currentItem.content).length) {currentItem.index = 0;
              }
            }
          } else if (currentItem.args != null && currentItem.args.length > 1 &&
                     currentItem.kind == 0) {
            if (keyCode == -3 || keyCode == 52) {
              --currentItem.index;
              if (currentItem.index < 0) {
                currentItem.index = currentItem.args.length - 1;
              }
            } else {
              ++currentItem.index;
              if (currentItem.index >= currentItem.args.length) {
                currentItem.index = 0;
              }
            }
          } else if (keyCode == -3 || keyCode == -4 ||
                     keyCode == 52 || keyCode == 54) {
            // Left and right keys on an item without choices do nothing, while fire keys still
            // activate it.
            command = null;
          }
        }
        ((Canvas) canvas).repaint();
      }
    } else {
      moveSelection(true);
      ((Canvas) canvas).repaint();
    }
    // Fire keys with nothing selected fall back to firstItem, and -7 to secondItem.
    if (command == null && (keyCode == -6 || keyCode == -5 ||
                            keyCode == 0 || keyCode == 53) &&
        firstItem != null) {
      command = firstItem;
    }
    if (command == null && keyCode == -7 && secondItem != null) {
      command = secondItem;
    }
    // Kind 3 commands switch to the Form held in content after notifying the listener, and play no
    // sound.
    if (command != null && command.kind == 3) {
      if (listener != null) {
        listener.handleCommand(command, this);
      }
      canvas.setCurrent((Form) command.content);
      command = null;
    }
    if (command != null) {
      if (listener != null) {
        listener.handleCommand(command, this);
      }
      playSound2(102);
    }
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  /**
   * Velocities are per step in 8.8. Example: posX 10, target 20, 5 steps gives (10 << 8) / 5 =
   * 512, two pixels per advance.
   */
  public void moveTo(int targetX, int targetY, short stepCount) {
    collisionState = stepCount;
    if (stepCount <= 0) {
      posX = targetX;
      posY = targetY;
      fixedX = posX << 8;
      fixedY = posY << 8;
      velX = velY = 0;
      return;
    }
    fixedX = posX << 8;
    fixedY = posY << 8;
    velX = (targetX - posX << 8) / collisionState;
    velY = (targetY - posY << 8) / collisionState;
  }

  public void resetPosition() {
    posX = startX;
    posY = startY;
    actionState = 0;
    imageId = 0;
    formatVersion = startFlag;
    fixedX = posX << 8;
    fixedY = posY << 8;
    // Example: gravity 11 gives (45056 / 10) / 22 = 204, about 0.8 pixel per step in 8.8.
    velX = ((gravity << 4 << 8) / 10) / 22;
    velY = ((flags << 4 << 8) / 10) / 22;
    if (frameBase >= 0) {
      setFrame(frameBase);
      // update runs only after setFrame has set the animation it works on.
      update();
    }
    if (cameraStep > -1) {visibleCount = cameraStep;} else {visibleCount = -1;}
    visible = true;
    if (mode == 2) {
      visible = false;
      // Encodes as -(n + 1) so that index 0 becomes -1 and stays negative.
      if (linkIndex >= 0) linkIndex = -(linkIndex + 1);
    }
  }

  /**
   * The >> 1 floors, so a width of 7 gives a half-width of 3.
   */
  public int getFrameIndex() {
    int top = this.selectedIndex;
    halfWidth2 = (stateData[top][3] - stateData[top][1]) >> 1;
    this.halfHeight = stateData[top][4] - stateData[top][2];
    return top;
  }

  public void initStep() {
    int top = this.selectedIndex;
    halfWidth2 = (stateData[top][3] - stateData[top][1]) >> 1;
    this.halfHeight = stateData[top][4] - stateData[top][2];
    if (stateData[top][4] > 0) {
      this.halfHeight = -1;
    }
    // positions and velocities are kept in 8.8 fixed point
    fixedX = posX << 8;
    fixedY = posY << 8;
    velX = 0;
    velY = 0;
  }

  public int advance() {
    fixedX += velX;
    fixedY += velY;
    posX = fixedX >> 8;
    posY = fixedY >> 8;
    this.targetY = velX | velY;
    return targetY;
  }

  /**
   * posY is the bottom edge: this form spans posY - halfHeight + 1 to posY, and the other form
   * likewise. The other form must have a positive halfHeight.
   */
  public boolean intersects(Form other) {
    if (other.halfHeight > 0 &&
        posX + halfWidth2 - 1 >= other.posX - other.halfWidth2 &&
        posX - halfWidth2 <= other.posX + other.halfWidth2 - 1 &&
        posY - halfHeight + 1 <= other.posY &&
        posY >= other.posY - other.halfHeight + 1) {
      return true;
    }
    return false;
  }

  /**
   * Returns 4 when the other form falls and its bottom lies less than velY + 300 (8.8) below this
   * form's top. Example: top 20480, other fixedY 20736, velY 256: 256 < 556 gives 4.
   */
  public int getHitType(Form other) {
    return other.velY > 0 && other.fixedY - (fixedY - (halfHeight << 8)) < other.velY +
           300 ?
           4 : 3;
  }

}
