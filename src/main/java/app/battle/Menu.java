/*
 * Holds a vertical list of Items between an optional header and footer, fits them into a fixed
 * height and moves a selection through the selectable ones. Text is added either as ready-made
 * Items or as strings that addContent wraps into kind 2 lines with wrapText. layout sets the space
 * left for the list, computeVisibleCount turns it into how many items fit from firstVisible, and
 * scroll, reset and paint all rely on those two values. handleKey turns key codes into scrolling,
 * value cycling or actions reported to the shared static screen, which must be set before keys
 * arrive.
 */
package app.battle;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu {

    /**
     * Items get the width minus a 22-pixel margin on each side, e.g. 176 gives itemWidth 132, the
     * width addContent wraps text to.
     */
    public Menu(int width, int height, Item header, Item footer) {
        headerHeight = 0;
        footerHeight = 0;
        rightIcon = -1;
        selectedIndex = -1;
        alignment = 17; // TOP | HCENTER
        headerItem = header;
        footerItem = footer;
        marginX = 22;
        marginY = 2;
        itemWidth = width - marginX - marginX;
        this.height = height;
        items = new Vector();
        layout();
    }

    /**
     * Computes listHeight, the space for items: header height plus 25, footer height plus 2 above
     * and below, marginY and a further 30 are taken off the menu height. Height 200 with a
     * 20-pixel header and a 12-pixel footer gives 200 - 2 - 45 - 16 - 30 = 107.
     */
    public final void layout() {
        if (headerItem == null) {
            headerHeight = 0;
        } else {
            headerHeight = 0;
            headerHeight += headerItem.getHeight3();
            headerHeight += 25;
        }
        
        // Once non-zero, footerHeight keeps its value across later layout calls; only the header
        // is measured again.
        if (footerHeight == 0) {
            if (footerItem == null)
                footerHeight = 0;
            else
                footerHeight = 2 + footerItem.getHeight3() + 2;

        }
        listHeight = height - marginY - headerHeight - footerHeight;
        listHeight -= 30;
    }

    /**
     * Adds an item with at most one string-table index; a negative index leaves it without one.
     */
    public final Item addItem(int type, int index, Object value) {
        Item item = new Item(type, index, value);
        items.addElement(item);
        return item;
    }

    public final void addItemWithSpacing(Item item, int spacing) {
        item.spacing = spacing;
        appendItem(item);
    }

    public final void appendItem(Item item) {
        items.addElement(item);
    }

    /**
     * Type 3 means wrapped text: the string is cut at each newline, and once no newline remains
     * also at pipes when breakOnPipe is set; each piece is wrapped to itemWidth in font 0 and
     * every line becomes its own kind 2 Item, returning null. A String[] is handled element by
     * element. Any other type adds one Item holding value, with no string index, and returns it.
     */
    public final Item addContent(int type, Object value, boolean breakOnPipe) {
        if (type == 3 && value != null) {
            if (value instanceof String) {
                String txt   = (String) value;
                int    start = 0;
                int    pos;
                if ((pos = txt.indexOf("\n")) < 0) {
                    pos = txt.length();
                    if (breakOnPipe && (pos = txt.indexOf("|")) < 0)
                        pos = txt.length();
                }

                // Text starting with a break character, or an empty string, gives pos 0 and is
                // added as one unwrapped kind 2 item.
                if (pos == 0)
                    items.addElement(new Item(2, null, txt));
                else {
                    while (start < txt.length()) {
                        String lines[] = wrapText(txt.substring(start, pos), itemWidth, 0);
                        for (int j = 0; j < lines.length; j++) {
                            Item item;
                            (item = new Item(2, null, lines[j])).posY = 3;
                            items.addElement(item);
                        }

                        // Skips the break character itself; when start passes the length the loop
                        // ends.
                        start = pos + 1;
                        if ((pos = txt.indexOf("\n", start)) < 0) {
                            pos = txt.length();
                            if (breakOnPipe && (pos = txt.indexOf("|", start)) < 0)
                                pos = txt.length();
                        }
                    }
                }
            } else {
                int len = ((String[]) value).length;
                for (int i = 0; i < len; i++)
                    addContent(3, ((String[]) value)[i], breakOnPipe);

            }
            return null;
        } else {
            Item item = new Item(type, null, value);
            items.addElement(item);
            return item;
        }
    }

    /**
     * Every pipe becomes a line break first, even when addContent did not split on pipes, and each
     * resulting line is wrapped separately by wrapLine.
     */
    public static final String[] wrapText(String text, int width, int fontStyle) {
        text = text.replace('|', '\n');
        Vector lines = new Vector();
        int start = 0;
        int pos;
        while ((pos = text.indexOf("\n", start)) != -1) { // Linebreak found
            wrapLine(lines, text.substring(start, pos), width, fontStyle);
            start = pos + 1;
        }
        wrapLine(lines, text.substring(start), width, fontStyle);
        String output[] = new String[lines.size()];
        lines.copyInto(output);
        return output;
    }
    
    /** Breaks a line at spaces into pieces that fit into width */
    private static void wrapLine(Vector lines, String text, int width, int fontStyle) {
        if (Painter.stringWidth(fontStyle, text) > width) {
            int start = 0;
            int pos = 1;
            int lastPos = 1;
            while (start < pos) {
                // pos walks from one space to the next while lastPos keeps the previous candidate
                // end; when start to pos no longer fits, lastPos steps back one character at a
                // time until it fits, so a word wider than width is split mid-word. A space at the
                // cut is dropped, otherwise the character at lastPos stays on this line, and the
                // next line starts after it.
                if (Painter.stringWidth(fontStyle, text.substring(start, pos)) >= width) {
                    while (Painter.stringWidth(fontStyle, text.substring(start, lastPos)) >= width)
                        lastPos--;

                    if (text.charAt(lastPos) == ' ')
                        lines.addElement(text.substring(start, lastPos));
                    else
                        lines.addElement(text.substring(start, lastPos + 1));
                    start = lastPos + 1;
                } else {
                    // The remainder fits and reaches the end of the text, so it becomes the last
                    // line.
                    if (pos == text.length()) {
                        lines.addElement(text.substring(start, pos));
                        return;
                    }
                }
                lastPos = pos;
                // With no further space the candidate end becomes the end of the text.
                if ((pos = text.indexOf(' ', pos + 1)) == -1)
                    pos = text.length();
            }
        } else {
            lines.addElement(text);
        }
    }

    /**
     * Keys -2 and keypad 8 (56) move forward, -1 and keypad 2 (50) move backward; on a selected
     * kind 0 or 1 item, keys -3, -4, 0, -6, -5 and keypad 5 (53) cycle its value or activate it.
     * Otherwise fire keys fall to upItem and -7 to backItem, and the chosen item is reported to
     * screen.
     */
    public final void handleKey(int keyCode) {
        Item item = null;
        if (keyCode == -2 || keyCode == 56) {
            scroll(false);
            screen.repaintNow();
        } else if (keyCode == -1 || keyCode == 50) {
            scroll(true);
            screen.repaintNow();
        } else if (selectedItem != null && (selectedItem.kind == 0 || selectedItem.kind == 1))
        {
            if (keyCode == -3 || keyCode == -4 || keyCode == 0 || keyCode == -6 || keyCode == -5 || keyCode == 53) {
                item = selectedItem;
                // String[] and Item[] content are both Object[], so any array-valued kind 0 item
                // cycles: -3 steps back and the other listed keys step forward, wrapping at both
                // ends, so with 3 values index 0 goes to 2 on -3. The item is still reported as
                // activated afterwards.
                if (selectedItem.content instanceof Object[] && selectedItem.kind == 0) {
                    if (keyCode == -3) {
                        if (--selectedItem.selectedIndex < 0)
                            selectedItem.selectedIndex = ((Object[]) selectedItem.content).length - 1;
                    } else {
                        if (++selectedItem.selectedIndex == ((Object[]) selectedItem.content).length)
                            selectedItem.selectedIndex = 0;
                    }
                } else if (selectedItem.itemIndices != null && selectedItem.itemIndices.length > 1 && selectedItem.kind == 0) {
                    if (keyCode == -3) {
                        if (--selectedItem.selectedIndex < 0)
                            selectedItem.selectedIndex = selectedItem.itemIndices.length - 1;
                    } else {
                        if (++selectedItem.selectedIndex >= selectedItem.itemIndices.length)
                            selectedItem.selectedIndex = 0;
                    }
                } else if (keyCode == -3 || keyCode == -4) {
                    item = null;
                }
            }
            screen.repaintNow();
        }
        if (item == null && (keyCode == -6 || keyCode == -5 || keyCode == 0) && upItem != null)
            item = upItem;
        // The back key does nothing while the selected item is locked.
        if (item == null && keyCode == -7 && backItem != null && (selectedItem == null || !selectedItem.locked))
            item = backItem;
            
        // Kind 10 opens a submenu: its content must be the target Menu, and no event 16 is sent
        // for it.
        if (item != null && item.kind == 10) {
            screen.onMenuAction(item, this);
            screen.setScreen((Menu) item.content);
            item = null;
        }
        if (item != null) {
            screen.onMenuAction(item, this);
            GameScreen.onEvent(16);
        }
    }

    /**
     * Moves the selection to the next selectable item and scrolls the window to keep it visible.
     * With bit 0 of wrapFlag clear, moving past the first or last reachable index jumps to the
     * other end of the list; with it set the selection stays put. Event 15 is sent only when the
     * selection moves between two different selectable items.
     */
    private void scroll(boolean backwards) {
        Item oldSelectedItem = selectedItem;
        if (backwards) {
            // The walk may reach one item above the window, which then scrolls the window up by
            // one.
            int first = Math.max(0, firstVisible - 1);
            if (selectedIndex == first && (wrapFlag & 1) == 0) {
                selectedIndex = items.size() - 1;
                selectedItem  = (Item) items.elementAt(selectedIndex);
                // Uses the current visibleCount so the last items fill the window, then recomputes
                // it for the new position.
                firstVisible  = items.size() - visibleCount;
                computeVisibleCount();
            } else {
                // bring next selectable item into view
                while (selectedIndex > first) {
                    Item item = (Item) items.elementAt(--selectedIndex);
                    if (item.isSelectable())
                        break;
                }

                while (selectedIndex < firstVisible) {
                    firstVisible--;
                    computeVisibleCount();
                }
            }
            
        } else { // forward
            // last may be one past the window: 10 items, firstVisible 0 and visibleCount 4 give
            // last 4, so stepping onto it scrolls the window by one.
            int last = Math.min(items.size() - 1, firstVisible + visibleCount);
            if (selectedIndex > last)
                return;
            if (selectedIndex == last && (wrapFlag & 1) == 0) {
                selectedIndex = 0;
                selectedItem  = (Item) items.elementAt(selectedIndex);
                firstVisible  = 0;
                computeVisibleCount();
            } else {
                // Stops on the first selectable item or at last, which may itself be
                // non-selectable.
                while (selectedIndex < last) {
                    Item item = (Item) items.elementAt(++selectedIndex);
                    if (item.isSelectable())
                        break;
                }
                
                // Recounting after each step matters because item heights differ, so visibleCount
                // changes as the window moves.
                while (selectedIndex >= firstVisible + visibleCount) {
                    firstVisible++;
                    computeVisibleCount();
                }
            }
        }
        selectedItem = (Item) items.elementAt(selectedIndex);// select the item at the new index
        updateIcons();
        
        if (oldSelectedItem != null && oldSelectedItem.isSelectable() && selectedItem != oldSelectedItem && selectedItem.isSelectable())
            GameScreen.onEvent(15);
    }

    /**
     * The left soft-key icon prefers upItem's action; otherwise it follows the selected item, 1
     * for a kind 0 item that cycles values or has a label and 0 for other kind 0 or 1 items. The
     * right icon comes only from backItem. Both actions must carry a string index, since
     * itemIndices[0] is read.
     */
    public final void updateIcons() {
        leftIcon = rightIcon = -1;
        if (selectedItem != null) {
            if (upItem != null)
                leftIcon = iconForCode(upItem.itemIndices[0]);
            if (leftIcon == -1) {
                if (selectedItem.kind == 0) {
                    if ((!(selectedItem.content instanceof String) &&
                         !(selectedItem.content instanceof Item) &&
                         selectedItem.itemIndices == null) ||
                        selectedItem.iconIndex != -1)
                        leftIcon = 1;
                    else
                        leftIcon = 0;
                } else if (selectedItem.kind == 1)
                    leftIcon = 0;
            }
        }
        // Covers the case of no selected item, where only upItem can supply the left icon.
        if (leftIcon == -1 && upItem != null)
            leftIcon = iconForCode(upItem.itemIndices[0]);
        if (rightIcon == -1 && backItem != null)
            rightIcon = iconForCode(backItem.itemIndices[0]);
    }

    /**
     * Maps an action's string-table index to a tile of the soft-key icon strip drawn by paint;
     * unmapped codes give -1, which hides the icon.
     */
    private static int iconForCode(int code) {
        int ret;
        switch (code) {
            case 14:
            case 17:
            case 56:
                ret = 2;
                break;

            case 6:
            case 15:
            case 23:
            case 0:
                ret = 0;
                break;

            case 24:
                ret = 3;
                break;

            case 2:
            case 62:
                ret = 6;
                break;

            case 16:
                ret = 1;
                break;

            case 10:
                ret = 4;
                break;

            case 61:
            case 63:
                ret = 5;
                break;

            default:
                ret = -1;
                break;
        }
        return ret;
    }

    /**
     * Counts how many items from firstVisible fit in listHeight, excluding the one that overflows.
     * With listHeight 107 and items 42 high, 42 and 84 fit but 126 does not, so visibleCount is 2.
     */
    private void computeVisibleCount() {
        int count   = 0;
        int last    = items.size();
        int lenLeft = listHeight;
        int i;
        for (i = firstVisible; i < last; i++) {
            count += ((Item) items.elementAt(i)).getHeight3();
            if (count > lenLeft)
                break;
        }
        visibleCount = i - firstVisible;
    }

    /**
     * Returns to the top and selects the first selectable item inside the first window; if there
     * is none, selectedIndex ends at the window size and selectedItem is not reassigned.
     */
    public final void reset() {
        firstVisible = 0;
        layout();
        computeVisibleCount();
        int lastIndex = Math.min(visibleCount, items.size());
        selectedIndex = 0; 
        do {
            if (selectedIndex >= lastIndex)
                break;
            if (((Item) items.elementAt(selectedIndex)).isSelectable()) {
                selectedItem = (Item) items.elementAt(selectedIndex);
                break;
            }
            selectedIndex++;
        } while (true);
        updateIcons();
    }

    public final boolean canScrollUp() {
        if (firstVisible > 0)
            return true;
        else   
            return false;
    }

    public final boolean canScrollDown() {
        if (firstVisible + visibleCount < items.size())
            return true;
        else
            return false;
    }

    /**
     * Draws header, footer, soft-key icons, scroll arrows and the visible items in coordinates
     * translated to the margins. The footer is drawn directly below the header and the list
     * follows it, each item painted at the origin before the origin moves down by its height.
     */
    public final void paint(Graphics g) {
        int centerX   = MainCanvas.width >> 1;
        int lastTransX = g.getTranslateX();
        int lastTransY = g.getTranslateY();

        g.translate(marginX, marginY);

        if (headerItem != null) {
            g.translate(centerX - marginX, 0);
            headerItem.paint(g, 17);
            // Moves back to the left margin and down past the reserved header height.
            g.translate(-(centerX - marginX), headerHeight - 0);
        }

        if (footerItem != null) {
            g.translate(centerX - marginX, 2);
            footerItem.paint(g, 17);
            g.translate(-(centerX - marginX), footerHeight - 2);
        } else if (footerHeight != 0)
            g.translate(0, footerHeight);

        // Draws left soft key icon
        if (leftIcon != -1) {
            // Subtracting the current translation gives screen positions: the left icon at x 1,
            // the right one 17 pixels from the right edge, both 12 pixels above the bottom.
            GMIDlet.drawTile(GMIDlet.images[45],
                             -g.getTranslateX() + 1, 
                             -g.getTranslateY() + MainCanvas.height - 0 - 12,
                             7, 1, // Select tile
                             leftIcon,
                             0);
        }
        
        // Draws right soft key icon
        if (rightIcon != -1) {
            GMIDlet.drawTile(GMIDlet.images[45],
                             -g.getTranslateX() + MainCanvas.width - 1 - 16,
                             -g.getTranslateY() + MainCanvas.height - 0 - 12,
                             7, 1, // Select tile
                             rightIcon, 0);
        }

        // Show arrows (scrolling)
        boolean scrollDown = canScrollDown();
        boolean scrollUp = canScrollUp();
        if (scrollDown || scrollUp) {
            int oldX = g.getTranslateX();
            int oldY = g.getTranslateY();
            Image  img = GMIDlet.images[3];
            int    w   = img.getWidth();
            // The arrow image holds two frames stacked vertically; the down arrow sits left of
            // centre, the up arrow 20 pixels right of it, at the bottom of the menu height.
            int    h   = img.getHeight() / 2;
            int    dX  = centerX - 20;
            int    dY  = height - h - 0;

            // Switches to the translation paint was called with for the arrows, then restores the
            // item translation.
            g.translate(-oldX, -oldY);
            g.translate(lastTransX, lastTransY);

            if (scrollDown)
                GMIDlet.drawTile(img, dX - w, dY, 1, 2, 0, 1);
            if (scrollUp)
                GMIDlet.drawTile(img, dX + 40, dY, 1, 2, 0, 0);
            GMIDlet.graphics.setClip(0, 0, 1024, 1024);
            g.translate(-lastTransX, -lastTransY);
            g.translate(oldX, oldY);
        }

        // Draw all items
        int total = items.size();
        int totalHeight = 0;
        Item item;
        for (int i = firstVisible; i < total; i++) {
            // Set up selected item
            item = (Item) items.elementAt(i);
            boolean selected =
                selectedItem != null &&
                item == selectedItem &&
                (selectedItem.kind == 0 || selectedItem.kind == 1 || selectedItem.kind == 7);

            // Overrides the font chosen by Item.setMode: style 4 for the item at selectedIndex, 3
            // for the rest.
            if ((item.kind == 0 || item.kind == 1)) {
                if (i == selectedIndex)
                    item.fontStyle = 4;
                else
                    item.fontStyle = 3;
            }
            
            int height = item.getHeight3();
            // Stops at the first item whose height would exceed listHeight, the same cut
            // computeVisibleCount makes.
            if ((totalHeight += height) > listHeight)
                break;
            
            // The clip starts at the screen's top-left corner in these translated coordinates,
            // letting each item and its selection draw anywhere on screen.
            g.setClip(-g.getTranslateX(), -g.getTranslateY(), 1024, 1024);
            MainCanvas.instance.drawSelection(g, alignment, this, item, selected);
            item.paint(g, alignment);
            g.translate(0, height);
        }
    }

    public int   originX;
    public int   alignment;
    
    public Item  headerItem;
    public Item  footerItem;
    /**
     * Action taken by the fire keys when the selected item does not handle them; also supplies the
     * left icon.
     */
    public Item  upItem;
    /**
     * Action for key -7, which also supplies the right icon.
     */
    public Item  backItem;
    
    public Item  selectedItem;
    public Vector items;
    
    public int   selectedIndex;
    public int   marginX;
    public int   marginY;
    public int   itemWidth;
    private int  height;
    
    public int   headerHeight;
    public int   footerHeight;
    public int   listHeight;
    
    /**
     * Index of the first item drawn; visibleCount is how many fit from there.
     */
    public int   firstVisible;
    public int   visibleCount;
    
    /**
     * Bit 0 set stops the selection at the list ends instead of jumping to the other end.
     */
    public int   wrapFlag;
    private int  leftIcon;
    private int  rightIcon;

    /**
     * Shared by every menu for repaints and action callbacks; handleKey needs it set.
     */
    public static MainCanvas screen;
}
