/*
 * Represents one menu entry that draws and measures itself according to an integer kind: single or
 * cycling text, stacked text lines, plain text, sprite frames, an animated Actor, or a left/right
 * text pair. Text comes either from the content object or from indices into MainCanvas.strings,
 * and an optional label line from that table can sit above it. paint, getHeight3 and getWidth2
 * branch on the same kind and content type, so a new kind must be handled alike in all three to
 * keep Menu's layout matching what is drawn. Menu reads isSelectable, selectedIndex, fontStyle and
 * locked to drive navigation and highlighting.
 */
package app.battle;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Item {

    /**
     * Takes a whole array of string-table indices; passing -1 to setup leaves itemIndices unset so
     * this array is stored as is, and a null array leaves the item without string-table text.
     */
    public Item(int kind, int[] index, Object content) {
        setup(kind, -1, content);
        itemIndices = index;
        setMode(kind);
    }

    public Item(int kind, int index, Object content) {
        setup(kind, index, content);
        setMode(kind);
    }

    public Item(int kind, int index) {
        setup(kind, index, null);
        setMode(kind);
    }

    /**
     * Shared by every constructor: a non-negative index becomes a one-element itemIndices array, a
     * negative one leaves it null, and iconIndex starts at -1, meaning no label line.
     */
    private void setup(int kind, int index, Object content) {
        this.kind = kind;
        if (index >= 0) {
            itemIndices = new int[1];
            itemIndices[0] = index;
        }
        this.content = content;
        iconIndex = -1;
    }

    /**
     * Picks the default font per kind; kind 5 requires content to be an Actor, which is reset and
     * marked selected here. Menu.paint later overwrites fontStyle with 3 or 4 for kinds 0 and 1.
     */
    private void setMode(int kind) {
        switch (kind) {
            case 0:
                fontStyle = 3;
                break;
            case 5:
                ((Actor) content).reset();
                ((Actor) content).selected = true;
                fontStyle = 0;
                break;
            default:
                fontStyle = 0;
                break;
        }
    }

    public final void paint(Graphics g, int anchor)
    {
        int transY = 0;

        if (iconIndex != -1) { // Draw label line above the content if present
            // The label takes one line of font 0 plus 3 pixels; translating by that amount lets
            // everything below draw at its usual posY, and the translation is undone at the end of
            // paint.
            transY = Painter.getAscent(0) + 3;
            if (MainCanvas.strings != null && MainCanvas.strings[iconIndex] != null)
                Painter.drawString(0, MainCanvas.strings[iconIndex], posX, posY, anchor);
            g.translate(0, transY);
        }

        if (content != null) {
            switch (kind) {
                case 0:
                    // Kind 0 shows one value; for array content selectedIndex picks the visible
                    // element, which Menu.handleKey cycles. Text uses posX, while images are drawn
                    // at x 0.
                    int x = posX;
                    if (content instanceof String)
                        Painter.drawString(fontStyle, (String) content, x, posY, anchor);
                    else
                    if (content instanceof String[]) {
                        String[] o = (String[]) content;
                        Painter.drawString(fontStyle, o[selectedIndex], x, posY, anchor);
                    } else
                    if (content instanceof Item)
                        ((Item) content).paint(g, anchor);
                    else
                    if (content instanceof Image)
                        GMIDlet.drawImage((Image) content, 0, posY, anchor);
                    else if (content instanceof Item[]) {
                        Item o = ((Item[]) content)[selectedIndex];
                        o.paint(g, anchor);
                    }
                    break;

                case 1:
                    int y = posY;
                    // Each line sits ascent + 3 pixels below the previous one, the same step
                    // getHeight3 uses, so three lines at ascent 10 take 39 pixels.
                    int dy = Painter.getAscent(fontStyle) + 3;
                    for (int j = 0; j < ((String[]) content).length; j++) {
                        Painter.drawString(fontStyle, ((String[]) content)[j], posX, y, anchor);
                        y += dy;
                    }
                    break;
                case 2:
                    Painter.drawString(fontStyle, (String) content, posX, posY, anchor);
                    break;
                case 4:
                    if (content instanceof byte[]) {
                        byte[] sprite = (byte[]) content;
                        if (sprite.length == 2)
                            GMIDlet.drawImageAt(sprite[0], 0, posY, sprite[1]);
                        else {
                            // A two-byte sprite draws a whole image by number; a longer one draws
                            // a frame with x set to the negated first string index, or 0 when
                            // there is none.
                            int state = 0;
                            if (itemIndices != null)
                                state = itemIndices[0];
                            GMIDlet.drawFrame(sprite[0], -state, posY, sprite[1], sprite[2], sprite[3], sprite[4]);
                        }
                    } else if (content instanceof Image)
                        GMIDlet.drawImage((Image) content, 0, posY, anchor);
                    break;

                case 5:
                    ((Actor) content).draw(0, posY);
                    break;
                case 6: {
                    // Left-aligned text and right-aligned text on one line
                    String[] pair = (String[]) content;
                    Painter.drawString(fontStyle, pair[0], posX, posY, 20);
                    // Here selectedIndex serves as the x distance to the right-aligned text rather
                    // than a choice index; anchors 20 and 24 are Graphics TOP|LEFT and TOP|RIGHT.
                    Painter.drawString(fontStyle, pair[1], posX + selectedIndex, posY, 24);
                    break;
                }
                default:
                    break;
            }
        }

        // Runs even when content was drawn above, so an item holding both draws both at the same
        // posY.
        if (itemIndices != null) {
            switch (kind) {
                case 0:
                    // With several indices selectedIndex chooses the shown string, e.g. indices
                    // {4, 7, 9} with selectedIndex 1 show strings[7]; a single index or an
                    // out-of-range selectedIndex falls back to the first entry.
                    if (itemIndices.length > 1 && selectedIndex < itemIndices.length) {
                        if (MainCanvas.strings != null)
                            Painter.drawString(fontStyle, MainCanvas.strings[itemIndices[selectedIndex]], posX, posY, anchor);
                    } else
                        Painter.drawString(fontStyle, MainCanvas.strings[itemIndices[0]], posX, posY, anchor);
                    break;

                case 1:
                    int y = 0;
                    int dy = Painter.getAscent(fontStyle) + 3;
                    // Each index draws one line of string-table text.
                    for (int j = 0; j < itemIndices.length; j++) {
                        Painter.drawString(fontStyle, MainCanvas.strings[itemIndices[j]], posX, posY + y, anchor);
                        y += dy;
                    }
                    break;
                case 2:
                    Painter.drawString(fontStyle, MainCanvas.strings[itemIndices[0]], posX, posY, anchor);
                    break;
            }
        }

        // Restores the label translation so the caller's origin is unchanged.
        if (iconIndex != -1)
            g.translate(0, -transY);
    }

    /**
     * Kinds 0, 1, 7 and 10 can receive the selection; Menu.scroll and reset skip the others.
     */
    public final boolean isSelectable() {
        return kind == 10 || kind == 7 || kind == 0 || kind == 1;
    }

    /**
     * Returns the slot height Menu lays out with: label line if any, the content or string-table
     * height by kind, plus posY as top padding. A kind 1 item with three strings at ascent 10 and
     * a label gives 13 + 39 + 3 = 55.
     */
    public final int getHeight3() {
        int height = 0;
        if (iconIndex != -1)
            height = Painter.getAscent(0) + 3;

        if (content != null) {
            switch (kind) {
                // Anything other than an image or nested item counts as one text line, including a
                // String[], since only its selected element is drawn.
                case 0:
                case 2:
                case 6:
                    // An Image adds its own height.
                    if (content instanceof Image)
                        height += ((Image) content).getHeight();
                    else
                    if (content instanceof Item)
                        height += ((Item) content).getHeight3();
                    else
                    if (content instanceof Item[])
                        height += ((Item[]) content)[selectedIndex].getHeight3();
                    else
                        height += Painter.getAscent(fontStyle);
                    break;

                case 1:
                    height += ((String[]) content).length * (Painter.getAscent(fontStyle) + 3);
                    break;

                case 4:
                    if (content instanceof byte[]) {
                        byte data[] = (byte[]) content;
                        // A two-byte sprite counts as the whole image; otherwise the image height
                        // is divided by the third byte to get one frame's height.
                        if (data.length == 2)
                            height += GMIDlet.getImageHeight(data[0]);
                        else
                            height += GMIDlet.getImageHeight(data[0]) / data[2];
                    } else if (content instanceof Image)
                        height += ((Image) content).getHeight();
                    break;

                case 5:
                    // An Actor's height is its extent above plus below its origin.
                    height += ((Actor) content).getTop() + ((Actor) content).getBottom();
                    break;
                
                case 7:
                    // Kind 7 height comes from MainCanvas and is only asked for when content is
                    // non-null.
                    height += MainCanvas.instance.getExtraHeight(this);
                    break;
                
                default:
                    break;
            }
        } else if (itemIndices != null) {
            switch (kind) {
                case 0:
                case 2:
                    height += Painter.getAscent(fontStyle);
                    break;

                case 1:
                    height += itemIndices.length * (Painter.getAscent(fontStyle) + 3);
                    break;
            }
        }
        return height + posY;
    }

    /**
     * Returns the drawn width excluding posX, widened to the label's width when a label is set.
     */
    public final int getWidth2() {
        int width = 0;
        switch (kind) {
            case 0:
            case 2:
                if (content != null) {
                    if (content instanceof String)
                        width = Painter.stringWidth(fontStyle, (String) content);
                    else
                    if (content instanceof String[])
                        width = Painter.stringWidth(fontStyle, ((String[]) content)[selectedIndex]);
                    else
                    if (content instanceof Item)
                        width = ((Item) content).getWidth2();
                    else
                    if (content instanceof Item[])
                        width = ((Item[]) content)[selectedIndex].getWidth2();
                    else
                    if (content instanceof Image)
                        width = ((Image) content).getWidth();
                } else if (itemIndices != null) {
                    if (itemIndices.length > 1 && selectedIndex < itemIndices.length)
                        width = Painter.stringWidth(fontStyle, MainCanvas.strings[itemIndices[selectedIndex]]);
                    else
                        width = Painter.stringWidth(fontStyle, MainCanvas.strings[itemIndices[0]]);
                }
                break;
            case 1:
                if (content != null) {
                    int max = 0;
                    String s[] = (String[]) content;
                    for (int i = 0; i < s.length; i++)
                        max = Math.max(max, Painter.stringWidth(fontStyle, s[i]));

                    width = max;
                }
                break;
            case 4:
                if (content instanceof Image)
                    width = ((Image) content).getWidth();
                else if (content != null) {
                    // Kind 4 also accepts an Object[] pair of a caption String and a sprite byte
                    // array; pw holds the caption width, added in front of the image width.
                    int pw = 0;
                    byte data[];
                    if (content instanceof byte[]) {
                        data = (byte[]) content;
                    } else {
                        Object obj[] = (Object[]) content;
                        pw = Painter.stringWidth(fontStyle, (String) obj[0]);
                        data = (byte[]) obj[1];
                    }
                    // For frame sprites the image width is divided by the second byte, while
                    // getHeight3 divides the height by the third.
                    if (data.length == 2)
                        width = pw + GMIDlet.getImageWidth(data[0]);
                    else
                        width = pw + GMIDlet.getImageWidth(data[0]) / data[1];
                }
                break;
            default:
                break;
        }
        if (iconIndex != -1)
            width = Math.max(width, Painter.stringWidth(0, MainCanvas.strings[iconIndex]));
        return width;
    }

    public int posX;
    /**
     * Default 3 acts as top padding: getHeight3 adds it and paint draws content at this offset.
     */
    public int posY = 3;
    public int kind;
    /**
     * Its runtime type selects the drawing branch: String, String[], Item, Item[], Image, byte[],
     * Object[] or Actor, depending on kind.
     */
    public Object content;
    public int itemIndices[] = null;
    /**
     * Chooses the shown element of a cycling kind 0 item; kind 6 uses it as the right text's x
     * offset.
     */
    public int selectedIndex;
    /**
     * Index into MainCanvas.strings for a label line above the content, or -1 for none.
     */
    public int iconIndex;
    /**
     * While the selected item is locked, Menu.handleKey ignores the back key.
     */
    public boolean locked;
    public int fontStyle;
    public int spacing;
}
