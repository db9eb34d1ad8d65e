/*
 * Keeps a vertical list of LayoutItem rows for a menu or text screen. It tracks which row is
 * selected and which slice is scrolled into view, and draws the list with a header, a title,
 * soft-key labels or icons and scroll arrows. Text passed to appendItem or appendItemWithHint is
 * cut by wrapText into one type-1 row per line. resetSelection must run after the rows are added
 * so that visibleCount and the selection exist. onKey then moves the selection, cycles option
 * rows, and hands chosen rows to the listener or opens a submenu on the shared static canvas.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemPanel implements Runnable {
  /**
   * Shared by all panels. paint creates it while the painted panel is animated and sets it to null
   * otherwise, which makes run return.
   */
  public static Thread repaintThread;
  public MainCanvas listener;
  /**
   * Static canvas used for repaints, for its size in paint and for setMenu; listener is per panel
   * and only receives onMenuAction.
   */
  public static MainCanvas canvas;
  /**
   * Shared cursor sprite, updated on every paint and drawn beside the selected type-0 or type-8
   * row; when null no cursor is drawn.
   */
  public static Sprite cursor;
  /**
   * When true, the up and down keys, key 53 and the right command are ignored, but keys -6, -5 and
   * 0 still fire parentItem.
   */
  public boolean disabled = false;
  /**
   * Fired by keys -6, -5, 0 or 53 when the selected row does not take the key; it also supplies
   * the left soft-key label and icon.
   */
  public LayoutItem parentItem;
  /**
   * Fired by key -7, and shown as the right soft key, only while no row is selected or the
   * selected row's visible flag is false.
   */
  public LayoutItem rightCommand;
  private String leftLabel;
  private String rightLabel;
  private Image leftIcon;
  private Image rightIcon;
  public int itemSpacing = 20;
  public int offsetX = 0;
  /**
   * Vertical shift applied before rows are drawn; computeVisibleCount subtracts it from height
   * unless contentHeight is positive.
   */
  public int offsetY = 7;
  public final Vector items = new Vector();
  public LayoutItem selectedItem;
  /**
   * -1 means nothing is selected; otherwise an index into items that moveSelection keeps inside
   * the visible window.
   */
  public int selectedIndex = -1;
  public int topIndex;
  /**
   * Count of rows from topIndex that fit, set by computeVisibleCount; it is -1 until that has run.
   */
  public int visibleCount = -1;
  public final int width;
  public int height;
  /**
   * A positive value replaces height - offsetY as the room for rows; a negative value adds its
   * magnitude to that room.
   */
  public int contentHeight = -1;
  public boolean animated;
  public int headerImageIndex = -1;
  public int titleIndex = -1;
  /**
   * Bit 256 stops the selection wrapping from the last row to the first and back.
   */
  public int flags;
  public final int mode;
  /**
   * Either flag makes paint enter the scroll-arrow block; the arrows themselves follow
   * hasItemsAbove and hasItemsBelow.
   */
  public boolean overflowUp;
  public boolean overflowDown;
  /**
   * Written into each type-0 or type-8 row's fontId in paint: highlightColor for the selected
   * index, normalColor for the rest.
   */
  public int normalColor = 0;
  public int highlightColor = 1;
  public int state = 0;
  /**
   * Characters at which wrapText may break; each piece keeps its separator at its end. 32 is the
   * space character.
   */
  private static char[] separators = {'\n', 32,  ',', '?', '-', ':', ';', '/', '.', '"', '!'};

  public ItemPanel(int width, int height, int headerImage, int title, int mode) {
    this.mode = mode;
    this.width = width;
    this.height = height;
    // Each header part shrinks height by exactly what paint later translates by. For example, a
    // height of 320 with a 40-pixel image and a 14-pixel title becomes 320 - 40 - 14 - 18 = 248.
    if (headerImage >= 0) {
      this.headerImageIndex = headerImage;
      this.height -= GMIDlet.getImageHeight(headerImage);
    }

    if (title >= 0) {
      this.titleIndex = title;
      this.height -= BitmapFont.getGlyphHeight(0);
    }

    // One shared 18-pixel gap, matching the translate(0, 18) in paint.
    if (title >= 0 || headerImage >= 0) {
      this.height -= 18;
    }

    this.offsetX = 18;
  }

  public final void addItemAt(LayoutItem itemToAdd, int spacing) {
    itemToAdd.spacing = spacing;
    this.addItem(itemToAdd);
  }

  /**
   * Links the item back to this panel through its screen field, which the text rows built by
   * appendItem do not get.
   */
  public final void addItem(LayoutItem item) {
    this.items.addElement(item);
    item.screen = this;
  }

  /**
   * Type 2 turns a String, or each String of a String[], into wrapped type-1 rows and returns
   * null; any other type becomes one row that is returned.
   */
  public final LayoutItem appendItem(int type, Object content) {
    if (type == 2 && content != null) {
      int nextPos;
      int lastPos;
      String remaining;
      if (content instanceof String) {
        // Text is split at line breaks or ';' and each part is wrapped separately
        remaining = (String)content;
        lastPos = 0;
        // A newline is searched first, and ';' only when no newline remains, so when both are
        // present the newline wins even if ';' comes earlier.
        if ((nextPos = remaining.indexOf("\n")) < 0 && (nextPos = remaining.indexOf(";")) < 0) {
          nextPos = remaining.length();
        }
        // Text that is empty or begins with a delimiter is added unwrapped as a single row.
        if (nextPos == 0) {
          this.items.addElement(new LayoutItem(1, null, remaining));
        } else {
          // The loop stops as soon as the next part would be empty.
          while (lastPos < nextPos) {
            // Wrapped 10 pixels narrower than the panel; each line becomes a type-1 row with yPos
            // 0 and no screen link.
            String[] wrappedLines = wrapText(remaining.substring(lastPos, nextPos), this.width - 10, 0);
            for (int i = 0; i < wrappedLines.length; ++i) {
              LayoutItem lineItem = new LayoutItem(1, null, wrappedLines[i]);
              lineItem.yPos = 0;
              this.items.addElement(lineItem);
            }
            lastPos = nextPos + 1;
            if ((nextPos = remaining.indexOf("\n", lastPos)) < 0 && (nextPos = remaining.indexOf(";", lastPos)) < 0) {
              nextPos = remaining.length();
            }
          }
        }
      } else {
        for (lastPos = 0; lastPos < ((String[])content).length; ++lastPos) {
          this.appendItem(2, ((String[])content)[lastPos]);
        }
      }
      return null;
    } else {
      LayoutItem newItem = new LayoutItem(type, null, content);
      this.items.addElement(newItem);
      newItem.screen = this;
      return newItem;
    }
  }

  /**
   * Like appendItem, but text is split only at newlines and wrapped to the full width. An extra of
   * 0 or more appends that MainCanvas.texts entry after the content, and an extra below -1 appends
   * "Error!". For other types, extra reaches the LayoutItem constructor unless it is -1.
   */
  public final LayoutItem appendItemWithHint(int type, int extra, Object content) {
    int nextPos;
    int startPos;
    String remaining;
    if (type == 2) {
      if (content != null) {
        if (content instanceof String) {
          remaining = (String)content;
          startPos = 0;
          nextPos = (nextPos = remaining.indexOf("\n")) < 0 ? remaining.length() : nextPos;

          while (startPos < nextPos) {
            String[] wrappedLines = wrapText(remaining.substring(startPos, nextPos), this.width, 0);
            for (int i = 0; i < wrappedLines.length; ++i) {
              this.items.addElement(new LayoutItem(1, null, wrappedLines[i]));
            }
            startPos = nextPos + 1;
            nextPos = (nextPos = remaining.indexOf("\n", startPos)) < 0 ? remaining.length() : nextPos;
          }
        } else {
          for (startPos = 0; startPos < ((String[])content).length; ++startPos) {
            appendItemWithHint(2, -1, ((String[])content)[startPos]);
          }
        }
      }

      if (extra >= 0) {
        remaining = MainCanvas.texts[extra];
        startPos = 0;
        nextPos = (nextPos = remaining.indexOf("\n")) < 0 ? remaining.length() : nextPos;

        while (startPos < nextPos) {
          String[] wrappedLines = wrapText(remaining.substring(startPos, nextPos), this.width, 0);
          for (int i = 0; i < wrappedLines.length; ++i) {
            this.items.addElement(new LayoutItem(1, null, wrappedLines[i]));
          }
          startPos = nextPos + 1;
          nextPos = (nextPos = remaining.indexOf("\n", startPos)) < 0 ? remaining.length() : nextPos;
        }
      } else if (extra != -1) {
        appendItemWithHint(2, -1, "Error!");
      }

      return null;
    } else {
      LayoutItem newItem;
      if (extra != -1) {
        newItem = new LayoutItem(type, extra, content);
      } else {
        newItem = new LayoutItem(type, null, content);
      }

      this.items.addElement(newItem);
      newItem.screen = this;
      return newItem;
    }
  }

  public final void resetSelection() {
    this.topIndex = 0;
    this.selectedIndex = -1;
    this.computeVisibleCount();

    // Only rows in the first visible window are searched for the first inline one.
    int maxIndex = Math.min(this.visibleCount, this.items.size());
    while (++this.selectedIndex < maxIndex && !((LayoutItem)this.items.elementAt(this.selectedIndex)).isInline()) {
    }

    // With no inline row in view, the loop ends at maxIndex and the last visible row is chosen.
    // With nothing visible, maxIndex is 0 and selectedIndex drops back to -1, leaving selectedItem
    // as it was.
    if (this.selectedIndex == maxIndex) {
      this.selectedIndex = maxIndex - 1;
    }

    if (this.selectedIndex >= 0) {
      this.selectedItem = (LayoutItem)this.items.elementAt(this.selectedIndex);
    }

    this.updateSoftKeys();
  }

  private void computeVisibleCount() {
    int totalHeight = 0;
    int count = this.items.size();
    // Example: height 200, offsetY 7 and a 12-pixel glyph give 193 - (11 + 10) = 172, and the
    // default contentHeight of -1 adds 1, for 173.
    int remainingHeight = this.height - this.offsetY;
    if (this.contentHeight > 0) {
      remainingHeight = this.contentHeight;
    }

    remainingHeight -= BitmapFont.getGlyphHeight(0) - 1 + 10;
    if (this.contentHeight < 0) {
      remainingHeight -= this.contentHeight;
    }

    int endIndex;
    for (endIndex = this.topIndex; endIndex < count; ++endIndex) {
      LayoutItem item = (LayoutItem)this.items.elementAt(endIndex);
      // The row that overflows is not counted, so visibleCount covers only rows that fit fully.
      if ((totalHeight += item.getHeight() + item.yPos) > remainingHeight) {
        break;
      }
    }

    this.visibleCount = endIndex - this.topIndex;
  }

  /**
   * A direction of true moves up and false moves down. Each step skips rows that are not inline
   * and scrolls topIndex until the selection is in view.
   */
  private void moveSelection(boolean direction) {
    if (this.items.size() != 0) {
      if (direction) {
        // minIndex can be one row above the window, so a step up may reach that row and scroll to
        // it.
        int minIndex = Math.max(0, this.topIndex - 1);
        // Wrap around to the last item unless wrapping is disabled
        if (this.selectedIndex == minIndex && (this.flags & 256) == 0) {
          this.selectedIndex = this.items.size() - 1;
          this.selectedItem = (LayoutItem)this.items.elementAt(this.selectedIndex);
          // Uses the visibleCount of the current window and then recomputes it for the new top;
          // the wrap returns before updateSoftKeys runs.
          this.topIndex = this.items.size() - this.visibleCount;
          this.computeVisibleCount();
          return;
        }

        // Stops at minIndex even when that row is not inline.
        while (this.selectedIndex > minIndex && !((LayoutItem)this.items.elementAt(--this.selectedIndex)).isInline()) {
        }

        while (this.selectedIndex < this.topIndex) {
          --this.topIndex;
          this.computeVisibleCount();
        }
      } else {
        // One past the window: with 10 rows, topIndex 2 and visibleCount 4, rows 2 to 5 show and
        // maxIndex is 6, so stepping onto 6 scrolls topIndex to 3.
        int maxIndex = Math.min(this.items.size() - 1, this.topIndex + this.visibleCount);
        // Wrap around to the first item unless wrapping is disabled
        if (this.selectedIndex == maxIndex && (this.flags & 256) == 0) {
          this.selectedIndex = 0;
          this.selectedItem = (LayoutItem)this.items.elementAt(this.selectedIndex);
          this.topIndex = 0;
          this.computeVisibleCount();
          return;
        }

        while (this.selectedIndex < maxIndex && !((LayoutItem)this.items.elementAt(++this.selectedIndex)).isInline()) {
        }

        while (this.selectedIndex >= this.topIndex + this.visibleCount) {
          ++this.topIndex;
          this.computeVisibleCount();
        }
      }

      this.selectedItem = (LayoutItem)this.items.elementAt(this.selectedIndex);
      this.updateSoftKeys();
    }
  }

  /**
   * Rebuilds both soft keys from the selected row, parentItem and rightCommand. Explicit image
   * slots win over icons looked up from the label text.
   */
  public final void updateSoftKeys() {
    this.leftIcon = null;
    this.rightIcon = null;
    this.leftLabel = null;
    this.rightLabel = null;
    if (this.selectedItem != null) {
      if (this.parentItem != null && this.parentItem.type == 4) {
        this.leftLabel = MainCanvas.texts[this.parentItem.imageIndex];
        this.leftIcon = (Image)this.parentItem.content;
      } else if (this.selectedItem.type == 0) {
        // Rows with an image, or whose content is neither a String nor a LayoutItem and that have
        // no resourceIds, get texts[16], except in mode 7. Other type-0 rows get texts[15].
        if ((!(this.selectedItem.content instanceof String) && !(this.selectedItem.content instanceof LayoutItem) && this.selectedItem.resourceIds == null) || this.selectedItem.imageIndex != -1) {
          if (this.mode != 7) {
            this.leftLabel = MainCanvas.texts[16];
          }
        } else {
          this.leftLabel = MainCanvas.texts[15];
        }
      } else if (this.selectedItem.type == 8) {
        this.leftLabel = MainCanvas.texts[15];
      }
    }

    if (this.leftLabel == null) {
      this.leftLabel = labelOf(this.parentItem);
    }

    // rightLabel was just cleared, so only the selected row decides whether the right soft key
    // shows.
    if (this.rightLabel == null && (this.selectedItem == null || !this.selectedItem.visible)) {
      this.rightLabel = labelOf(this.rightCommand);
    }

    // A selectedIndex of 0 or more on these items is used as an image slot and replaces any icon
    // chosen above.
    if (this.parentItem != null && this.parentItem.selectedIndex >= 0) {
      this.leftIcon = GMIDlet.images[this.parentItem.selectedIndex];
    }

    if (this.rightCommand != null && this.rightCommand.selectedIndex >= 0) {
      this.rightIcon = GMIDlet.images[this.rightCommand.selectedIndex];
    }

    if (this.leftIcon == null) {
      this.leftIcon = iconForLabel(this.leftLabel);
    }

    if (this.rightIcon == null) {
      this.rightIcon = iconForLabel(this.rightLabel);
    }

  }

  /**
   * Matches by text against the currently loaded MainCanvas.texts entries. A label with no match
   * gets no icon, and paint then draws the text instead.
   */
  private Image iconForLabel(String labels) {
    if (labels != null) {
      if (labels.equals(MainCanvas.texts[15]) || labels.equals(MainCanvas.texts[23]) || labels.equals(MainCanvas.texts[6])) {
        return GMIDlet.images[41];
      }

      if (labels.equals(MainCanvas.texts[16])) {
        return GMIDlet.images[40];
      }

      if (labels.equals(MainCanvas.texts[14])) {
        return GMIDlet.images[38];
      }

      if (labels.equals(MainCanvas.texts[24])) {
        return GMIDlet.images[39];
      }
    }

    return null;
  }

  /**
   * Type 0 uses a String content or else its first resource text, type 3 uses its first resource
   * text, and any other type or null has no label.
   */
  private static String labelOf(LayoutItem item) {
    if (item != null) {
      if (item.type == 0) {
        return item.content instanceof String ? (String)item.content : MainCanvas.texts[item.resourceIds[0]];
      }

      if (item.type == 3) {
        return MainCanvas.texts[item.resourceIds[0]];
      }
    }

    return null;
  }

  /**
   * Up and down move the selection. Keys on a type-0 or type-8 row may cycle its options or choose
   * it, and otherwise parentItem or rightCommand is fired. A chosen type-3 item opens its content
   * as the new menu.
   */
  public final void onKey(int key) {
    LayoutItem triggerItem = null;
    // 56 and 50 are the MIDP codes for the 8 and 2 number keys.
    if ((key == -2 || key == 56) && !this.disabled) {
      this.moveSelection(false);
      ((Canvas)canvas).repaint();
    } else if ((key == -1 || key == 50) && !this.disabled) {
      this.moveSelection(true);
      ((Canvas)canvas).repaint();
    } else if (this.selectedItem != null && (this.selectedItem.type == 0 || this.selectedItem.type == 8)) {
      if (key == -3 || key == -4 || key == 0 || key == -6 || key == -5 || key == 53 || key == 52 || key == 54) {
        triggerItem = this.selectedItem;
        // Option rows: -3 and 52, the 4 key, step back and the other listed keys step forward,
        // both wrapping. The row stays the trigger, so the listener hears each change.
        if (this.selectedItem.content instanceof Object[] && this.selectedItem.type == 0) {
          if (key != -3 && key != 52) {
            if (++this.selectedItem.index == ((Object[])this.selectedItem.content).length) {
              this.selectedItem.index = 0;
            }
          } else {
            --this.selectedItem.index;
            if (this.selectedItem.index < 0) {
              this.selectedItem.index = ((Object[])this.selectedItem.content).length - 1;
            }
          }
        } else if (this.selectedItem.resourceIds != null && this.selectedItem.resourceIds.length > 1 && this.selectedItem.type == 0) {
          if (key != -3 && key != 52) {
            ++this.selectedItem.index;
            if (this.selectedItem.index >= this.selectedItem.resourceIds.length) {
              this.selectedItem.index = 0;
            }
          } else {
            --this.selectedItem.index;
            if (this.selectedItem.index < 0) {
              this.selectedItem.index = this.selectedItem.resourceIds.length - 1;
            }
          }
        } else if (key == -3 || key == -4 || key == 52 || key == 54) {
          triggerItem = null;
        }
      }

      ((Canvas)canvas).repaint();
    }

    // Keys -6, -5 and 0 fire parentItem even while disabled; 53, the 5 key, does so only when
    // enabled.
    if (triggerItem == null && (key == -6 || key == -5 || key == 0 || !this.disabled && key == 53) && this.parentItem != null) {
      triggerItem = this.parentItem;
    }

    if (triggerItem == null && key == -7 && this.rightCommand != null && !this.disabled && (this.selectedItem == null || !this.selectedItem.visible)) {
      triggerItem = this.rightCommand;
    }

    // Tells the listener and then switches the canvas to the panel held in its content; no sound
    // is played on this path.
    if (triggerItem != null && triggerItem.type == 3) {
      if (this.listener != null) {
        this.listener.onMenuAction(triggerItem, this);
      }

      canvas.setMenu((ItemPanel)triggerItem.content);
      triggerItem = null;
    }

    if (triggerItem != null) {
      if (this.listener != null) {
        this.listener.onMenuAction(triggerItem, this);
      }

      SoundPlayer.playSound2(102);
    }

  }

  /**
   * Draws the header, title, soft keys and scroll arrows in panel coordinates, then translates by
   * offsetX and offsetY and draws the visible rows from topIndex.
   */
  public final void paint(Graphics g) {
    if (this.animated) {
      if (repaintThread == null) {
        repaintThread = new Thread(this);
        repaintThread.start();
      }
    } else {
      repaintThread = null;
    }

    if (cursor != null) {
      cursor.update();
    }

    if (this.headerImageIndex >= 0) {
      // Subtracting the x translation centres the header on the canvas whatever offset the caller
      // applied.
      GMIDlet.drawImageSlot(this.headerImageIndex, -g.getTranslateX() + (canvas.getWidth() >> 1), 18, Graphics.TOP | Graphics.HCENTER);
      g.translate(0, GMIDlet.getImageHeight(this.headerImageIndex));
    }

    if (this.titleIndex >= 0) {
      g.setColor(16734464);
      BitmapFont.drawString(0, MainCanvas.texts[this.titleIndex], this.width >> 1, 22, Graphics.TOP | Graphics.HCENTER);
      g.translate(0, BitmapFont.getGlyphHeight(0));
    }

    if (this.headerImageIndex >= 0 || this.titleIndex >= 0) {
      g.translate(0, 18);
    }

    if (this.leftLabel != null || this.rightLabel != null) {
      // Subtracting the translation keeps the soft keys 2 pixels inside the screen edges. Because
      // height was cut by the same amounts translated above, height - 1 lands on the bottom row of
      // the original height.
      int leftX = -g.getTranslateX() + 2;
      int posX2 = -g.getTranslateX() + MainCanvas.screenWidth - 2;
      if (this.leftIcon != null) {
        g.drawImage(this.leftIcon, leftX, this.height - 1 - this.leftIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
      } else if (this.leftLabel != null) {
        BitmapFont.drawString(0, this.leftLabel, leftX, this.height - 1, Graphics.BOTTOM | Graphics.LEFT);
      }

      if (this.rightIcon != null) {
        g.drawImage(this.rightIcon, posX2, this.height - 1 - this.rightIcon.getHeight(), Graphics.TOP | Graphics.RIGHT);
      } else if (this.rightLabel != null) {
        BitmapFont.drawString(0, this.rightLabel, posX2, this.height - 1, Graphics.BOTTOM | Graphics.RIGHT);
      }
    }

    int centerX = this.width >> 1;
    boolean needScrollDown = this.hasItemsBelow();
    boolean needScrollUp = this.hasItemsAbove();
    if (needScrollDown || needScrollUp || this.overflowUp || this.overflowDown) {
      Image scrollIcon = GMIDlet.images[5];
      int iconHalfWidth = scrollIcon.getWidth() >> 1;
      int iconHeight = scrollIcon.getHeight();
      int scrollY = this.height - (iconHeight >> 1) - 10;
      if (needScrollDown) {
        // With both arrows shown, the down arrow sits half an icon left of centre and the up arrow
        // at centre; a lone arrow is moved a quarter icon left.
        GMIDlet.drawFrame(5, centerX + (needScrollUp ? -iconHalfWidth : -(iconHalfWidth >> 1)), scrollY, 2, 1, 1, 0);
      }

      if (needScrollUp) {
        GMIDlet.drawFrame(5, centerX + (needScrollDown ? 0 : -(iconHalfWidth >> 1)), scrollY, 2, 1, 0, 0);
      }
    }

    g.translate(this.offsetX, this.offsetY);
    int canvasWidth = canvas.getWidth();
    int canvasHeight = canvas.getHeight();

    // A visibleCount of 0 or below never reaches 0 after the decrement, so in that case every row
    // from topIndex on is drawn.
    int remaining = this.visibleCount;
    for (int index = this.topIndex; index < this.items.size(); ++index) {
      LayoutItem item = (LayoutItem)this.items.elementAt(index);
      boolean selected = this.selectedItem != null && item == this.selectedItem && (this.selectedItem.type == 0 || this.selectedItem.type == 8);
      if (cursor != null && selected) {
        // Translating by -(translateX + 6) puts the origin 6 pixels left of the screen edge, so
        // the cursor's left bound sits at x 12 whatever offsetX is; the translation is then
        // restored.
        int cursorX = g.getTranslateX() + 6;
        g.translate(-cursorX, 0);
        int cursorY = this.selectedItem.yPos + (this.selectedItem.getHeight() >> 1);
        if (this.selectedItem.imageIndex != -1) {
          // Rows with an image get the cursor pushed down by half a glyph plus 1.
          cursorY += (BitmapFont.getGlyphHeight(item.fontId) >> 1) + 1;
        }
        cursor.paint(18 - cursor.getLeftBound(), cursorY);
        g.translate(cursorX, 0);
      }

      if (item.type == 0 || item.type == 8) {
        if (index == this.selectedIndex) {
          item.fontId = this.highlightColor;
        } else {
          item.fontId = this.normalColor;
        }
      }

      if (selected) {
        g.translate(0, 0);
      }

      // Resets the clip to the whole canvas, in the current translated coordinates, before each
      // row is drawn.
      g.setClip(-g.getTranslateX(), -g.getTranslateY(), canvasWidth, canvasHeight);
      MainCanvas.instance.drawMenuTrack(g, this.itemSpacing, this, item, selected);

      item.draw(g, this.itemSpacing);

      if (selected) {
        g.translate(0, 0);
      }

      if (--remaining == 0) {
        break;
      }
    }

  }

  /**
   * Breaks text into lines narrower than maxWidth, splitting at separators and inside words that
   * are too long. minLines is not a line count: it is passed as the first argument to every
   * BitmapFont width call.
   */
  public static final String[] wrapText(String text, int maxWidth, int minLines) {
    // Greek uses ';' as its question mark
    try {
      if ("el".equals(MainCanvas.langCodes[MainCanvas.langIndex])) {
        text = text.replace('?', ';');
      }
    } catch (Exception e) {
    }

    // A '|' in source text forces a line break.
    text = text.replace('|', '\n');
    int currentWidth = 0;
    int lineCount = 0;
    String currentSegment = "";
    String result = "";

    while (text != null && text.length() > 0) {
      int offset = text.length();

      // Finds the earliest separator; the piece taken includes it, or is all the rest when none is
      // found.
      for (int i = 0; i < separators.length; ++i) {
        int found = text.indexOf(separators[i]);
        if (found < offset && found != -1) {
          offset = found;
        }
      }

      String nextSegment;
      if (offset == text.length()) {
        nextSegment = text.substring(0, offset);
        text = "";
      } else {
        nextSegment = text.substring(0, offset + 1);
        text = text.substring(offset + 1, text.length());
      }

      // Single-character pieces are measured as they are, so a lone space keeps its width. Longer
      // ones are measured trimmed, with one space width added back when trimming removed
      // something.
      int segmentWidth = nextSegment.length() <= 1 ? BitmapFont.stringWidth(minLines, nextSegment) : BitmapFont.stringWidth(minLines, nextSegment.trim());

      int spaceWidth = 0;
      if (nextSegment.trim().length() != nextSegment.length()) {
        spaceWidth = BitmapFont.stringWidth(minLines, " ");
      }

      // Example: "Hi there" splits into "Hi " and "there". If the widths fit, both join one line
      // and the result is ["Hi there"]; otherwise "Hi " is flushed with a newline and the result
      // is ["Hi", "there"].
      if (currentWidth + segmentWidth + spaceWidth < maxWidth - 1 && currentSegment.indexOf(10) == -1) {
        currentSegment = new StringBuffer().append(currentSegment).append(nextSegment).toString();
        currentWidth += segmentWidth + spaceWidth;
      } else {
        int charIndex = 0;
        if (segmentWidth > maxWidth) {
          // Segment wider than a line: break it inside the word
          while (charIndex < nextSegment.length()) {
            if (currentWidth + BitmapFont.charWidth(minLines, nextSegment.charAt(charIndex)) < maxWidth) {
              currentWidth += BitmapFont.charWidth(minLines, nextSegment.charAt(charIndex));
              ++charIndex;
              continue;
            }

            // Moves one character fewer than fit into the line and keeps the rest as the piece; if
            // 0 or 1 fit, nothing is moved.
            if (charIndex > 1) {
              currentSegment = new StringBuffer().append(currentSegment).append(nextSegment.substring(0, charIndex - 1)).toString();
              nextSegment = nextSegment.substring(charIndex - 1, nextSegment.length());
              segmentWidth = BitmapFont.stringWidth(minLines, nextSegment.trim());
            }

            // The rest now fits on a fresh line, so the current line is flushed and the rest
            // starts the next one.
            if (segmentWidth < maxWidth) {
              if (currentSegment.indexOf(10) == 0) {
                ++lineCount;
              }

              result = new StringBuffer().append(result).append(currentSegment).toString();
              if (currentSegment.indexOf(10) == -1 || currentSegment.indexOf(10) == 0) {
                result = new StringBuffer().append(result).append('\n').toString();
              }
              currentSegment = nextSegment;
              currentWidth = segmentWidth + spaceWidth;
              ++lineCount;
              break;
            }

            // The rest is still too wide, so the line is flushed and scanning restarts on an empty
            // line.
            if (currentSegment.indexOf(10) == 0) {
              ++lineCount;
            }

            result = new StringBuffer().append(result).append(currentSegment).toString();
            if (currentSegment.indexOf("\n") == -1 || currentSegment.indexOf(10) == 0) {
              result = new StringBuffer().append(result).append('\n').toString();
            }
            currentSegment = "";
            ++lineCount;
            currentWidth = 0;
            charIndex = 0;
          }
        } else {
          // A piece that fits the width but not the current line flushes that line. A newline is
          // added only if neither side already supplies one.
          if (currentSegment.length() > 0) {
            result = new StringBuffer().append(result).append(currentSegment).toString();
            if (currentSegment.indexOf(10) == -1 && nextSegment.indexOf(10) != 0) {
              result = new StringBuffer().append(result).append('\n').toString();
            }

            if (nextSegment.indexOf(10) != 0 || text.indexOf(10) == 0 && nextSegment.indexOf(10) == 0 || currentSegment.indexOf(10) != -1) {
              ++lineCount;
            }
          }

          currentSegment = nextSegment;
          currentWidth = segmentWidth + spaceWidth;
        }
      }

      // The last piece is consumed, so the line still being built is appended.
      if (text.length() == 0 && nextSegment.length() > 0) {
        result = new StringBuffer().append(result).append(currentSegment).toString();
      }
    }

    // lineCount tracks the line breaks written, so the array has one slot per expected line.
    // result is then cut at each newline and each line trimmed.
    String[] resultArray = new String[lineCount + 1];
    int newlinePos = 0;

    for (int i = 0; newlinePos != -1 && i < resultArray.length; ++i) {
      if ((newlinePos = result.indexOf("\n")) == -1) {
        currentSegment = result.substring(0, result.length());
      } else {
        currentSegment = result.substring(0, newlinePos);
      }

      resultArray[i] = currentSegment.trim();
      if (newlinePos >= result.length() || newlinePos == -1) {
        break;
      }

      result = result.substring(newlinePos + 1, result.length());
    }

    return resultArray;
  }

  public final boolean hasItemsAbove() {
    if (this.topIndex > 0) {
      return true;
    } else {
      return false;
    }
  }

  public final boolean hasItemsBelow() {
    if (this.topIndex + this.visibleCount < this.items.size()) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Repaints every 100 ms and returns once paint has set repaintThread to null; the second check
   * skips a repaint that would follow such a stop.
   */
  public final void run() {
    while(true) {
      if (repaintThread != null) {
        try {
          Thread.sleep(100L);
        } catch (InterruptedException e) {
        }

        if (repaintThread != null) {
          ((Canvas)canvas).repaint();
          continue;
        }
      }

      return;
    }
  }
}
