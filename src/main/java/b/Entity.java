package b;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

// Game object shared by menus, battle units and animated sprites.
public class Entity implements PlayerListener {
    public int tag;
    public int originX;
    public int originY;
    public int arrowY;
    public int posX;
    public int posY;
    public int viewHeight;
    public int[] params;
    public int leftKeyIcon;
    public int rightKeyIcon;
    public int selectedIndex;
    public int firstVisible;
    public int visibleCount;
    public int styleId;
    public int tick;
    public int speedFactor;
    public byte kind;
    public short frameIndex;
    public short loopCount;
    public Vector items;
    public boolean active;
    public boolean enabled;
    public boolean visible;
    public short flag;
    public boolean extraFlag;
    public boolean checked;
    public boolean locked;
    public boolean hidden;
    public Entity[] children;
    public Entity[] links;
    public short entryCount;
    public boolean dirty;
    public static Vector eventQueue = new Vector<>();
    public static Hero selectedUnit;
    public static Hero targetUnit;
    public MenuItem leftSoftKey;
    public MenuItem rightSoftKey;
    public MenuItem titleItem;
    public MenuItem subtitleItem;
    public MenuItem selectedItem;
    public static Entity[] cellRow;
    public byte cardRank;
    public byte spriteId;
    public byte traits;
    public byte scoreValue;
    public byte baseAttack;
    public byte baseDefense;
    public byte cardValue;
    public byte cardGroup;
    public Entity primary;
    public Entity secondary;
    public Entity extraChild;
    public static Image[] frames;
    public static byte[] spriteTypes;
    public static boolean[] loaded;
    public static int[] offsets;
    public short[][] frameData;
    public int spriteIndex;
    public int userData;
    public byte[][] frameBytes;
    public int variant;
    public int currentScriptId;
    public long timeStamp;
    public static Vector spritePool;
    public static byte[] charData;
    public static Entity[] units;
    public static int loadedCount;
    public static int removedCount;
    public static Entity pageCursor;
    public static Random rng;
    public static int turn;
    public static Entity pageList;
    public static Entity activeEntity;
    public static Entity lastEntity;
    public static int pendingCount;
    public static int cooldownB;
    public static int globalX;
    public static int globalY;
    public static int globalFlags;
    public static byte[] rowData;
    public static byte[] columnData;
    public static byte[] cellData;

    public void updateSoftKeys() {
        leftKeyIcon = -1;
        rightKeyIcon = -1;
        if (selectedItem != null) {
            if (leftSoftKey != null) {
                leftKeyIcon = iconForCommand(leftSoftKey.commands[0]);
            }
            if (leftKeyIcon == -1) {
                if (selectedItem.type == 0) {
                    // The && binds tighter than ||, so any item with a target other than -1 gets
                    // icon 1 whatever its content or commands.
                    if (!(selectedItem.content instanceof String) && !(selectedItem.content instanceof MenuItem)
                            && selectedItem.commands == null || selectedItem.target != -1) {
                        leftKeyIcon = 1;
                    } else {
                        leftKeyIcon = 0;
                    }
                } else if (selectedItem.type == 1) {
                    leftKeyIcon = 0;
                }
            }
        }
        // Runs again after the block above so a left soft key still gets its icon when there is no
        // selected item.
        if (leftKeyIcon == -1 && leftSoftKey != null) {
            leftKeyIcon = iconForCommand(leftSoftKey.commands[0]);
        }
        if (rightKeyIcon == -1 && rightSoftKey != null) {
            rightKeyIcon = iconForCommand(rightSoftKey.commands[0]);
        }
    }

    // Maps a soft key command to its icon frame, -1 when it has none.
    private static int iconForCommand(int command) {
        int icon = -1;
        switch (command) {
            case 0:
            case 6:
            case 15:
            case 23:
                icon = 0;
                break;
            case 2:
            case 62:
                icon = 6;
                break;
            case 10:
                icon = 4;
                break;
            case 14:
            case 17:
            case 56:
                icon = 2;
                break;
            case 16:
                icon = 1;
                break;
            case 24:
                icon = 3;
                break;
            case 61:
                icon = 5;
                break;
            case 63:
                icon = 5;
                break;
            default:
                break;
        }
        return icon;
    }

    // Counts how many items from the first visible one fit into the view height.
    private void computeVisibleCount() {
        int height = 0;
        int count = items.size();
        int limit = this.viewHeight;
        int index;
        // Stops at the first item whose height would push the running total past viewHeight, so a
        // partly fitting item is not counted; an empty list gives visibleCount 0.
        for (index = firstVisible; index < count
                && (height += ((MenuItem) items.elementAt(index)).getHeight()) <= limit; index++) {
        }
        // Example: firstVisible 2, items of heights 10, 10, 10 and viewHeight 25 stop the loop at
        // index 4, giving visibleCount 2.
        visibleCount = index - firstVisible;
    }

    public void resetMenu() {
        // Both constructors set firstVisible to 200, so it has to be reset here before the visible
        // items are measured.
        firstVisible = 0;
        measureItems();
        computeVisibleCount();
        // Only the items that fit on the first page are searched; if none of them is selectable,
        // selectedItem keeps its previous value and selectedIndex ends equal to limit.
        int limit = Math.min(visibleCount, items.size());
        selectedIndex = 0;
        while (selectedIndex < limit) {
            if (((MenuItem) items.elementAt(selectedIndex)).isSelectable()) {
                selectedItem = (MenuItem) items.elementAt(selectedIndex);
                break;
            }
            selectedIndex++;
        }
        updateSoftKeys();
    }

    private boolean hasPrevious() {
        return firstVisible > 0;
    }

    private boolean hasNext() {
        return firstVisible + visibleCount < items.size();
    }

    public void paint(Graphics g) {
        int centerX = GameScreen.width >> 1;
        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();
        g.translate(originX, originY);
        if (titleItem != null) {
            g.translate(centerX - originX, 0);
            titleItem.paint(g, 17);
            g.translate(-(centerX - originX), posX);
        }
        if (subtitleItem != null) {
            g.translate(centerX - originX, 2);
            subtitleItem.paint(g, 17);
            g.translate(-(centerX - originX), posY - 2);
        } else if (posY != 0) {
            g.translate(0, posY);
        }
        if (leftKeyIcon != -1) {
            GMIDlet.drawSprite(GMIDlet.images[45], -g.getTranslateX() + 1,
                    -g.getTranslateY() + GameScreen.height - 1 - 12, 7, 1, leftKeyIcon, 0);
        }
        if (rightKeyIcon != -1) {
            GMIDlet.drawSprite(GMIDlet.images[45], -g.getTranslateX() + GameScreen.width - 1 - 16,
                    -g.getTranslateY() + GameScreen.height - 1 - 12, 7, 1, rightKeyIcon, 0);
        }
        // scroll arrows, drawn in the caller's coordinates
        boolean more = hasNext();
        boolean previous = hasPrevious();
        if (more || previous) {
            int savedX = g.getTranslateX();
            int savedY = g.getTranslateY();
            Image arrow = GMIDlet.images[3];
            int width = arrow.getWidth();
            int halfHeight = arrow.getHeight() / 2;
            int arrowTop = arrowY - halfHeight;
            int middle = GameScreen.width >> 1;
            // Undoes the whole current translation and reapplies the one the caller had on entry,
            // so the arrows are placed in the caller's coordinates rather than the menu origin.
            g.translate(-savedX, -savedY);
            g.translate(translateX, translateY);
            if (more) {
                // The arrow for later items goes left of the centre and the one for earlier items
                // goes right, each 20 pixels out and told apart by the last argument.
                GMIDlet.drawSprite(arrow, middle - 20 - width, arrowTop, 1, 2, 0, 1);
            }
            if (previous) {
                GMIDlet.drawSprite(arrow, middle + 20, arrowTop, 1, 2, 0, 0);
            }
            GMIDlet.graphics.setClip(0, 0, 1024, 1024);
            // Restores the menu translation exactly as it was before the arrows, so the item loop
            // below starts from the right offset.
            g.translate(-translateX, -translateY);
            g.translate(savedX, savedY);
        }
        int count = items.size();
        int usedHeight = 0;
        for (int index = firstVisible; index < count; index++) {
            MenuItem item = (MenuItem) items.elementAt(index);
            boolean focused;
            if (selectedItem != null && item == selectedItem
                    && (selectedItem.type == 0 || selectedItem.type == 1 || selectedItem.type == 7)) {
                focused = true;
            } else {
                focused = false;
            }
            if (item.type == 0 || item.type == 1) {
                if (index == selectedIndex) {
                    item.highlight = 1;
                } else {
                    item.highlight = 0;
                }
            }
            int itemHeight = item.getHeight();
            // Painting stops at the first item that would overflow the view, matching the count
            // made in computeVisibleCount; the translation is not restored on this exit.
            if ((usedHeight += itemHeight) > viewHeight) {
                return;
            }
            // The clip is reset in screen space for each item because drawItemBackground and the
            // item painter may narrow it.
            g.setClip(-g.getTranslateX(), -g.getTranslateY(), 1024, 1024);
            GameScreen.menuStyle.drawItemBackground(g, styleId, this, item, focused);
            item.paint(g, styleId);
            g.translate(0, itemHeight);
        }
    }

    public Entity(DataInputStream in, byte count) throws IOException {
        // -1 is kept when the stream has no key 1, which leaves the card neither hidden (0) nor
        // special (1).
        scoreValue = -1;
        kind = in.readByte();
        cardRank = in.readByte();
        spriteId = in.readByte();
        traits = in.readByte();
        short attrs = in.readShort();
        // Each attribute is a key byte and a value; keys 0, 6 and 8 carry a byte and key 9 a short
        // that are read only to keep the stream aligned, and unknown keys read no value, so such a
        // key would misalign everything after it.
        for (int k = 0; k < attrs; k++) {
            switch (in.readByte()) {
                case 0:
                    in.readByte();
                    break;
                case 1:
                    scoreValue = in.readByte();
                    break;
                case 2:
                    baseAttack = in.readByte();
                    break;
                case 3:
                    baseDefense = in.readByte();
                    break;
                case 4:
                    cardValue = in.readByte();
                    break;
                case 5:
                    active = in.readBoolean();
                    break;
                case 6:
                    in.readByte();
                    break;
                case 7:
                    cardGroup = in.readByte();
                    break;
                case 8:
                    in.readByte();
                    break;
                case 9:
                    in.readShort();
                    break;
                case 10:
                    visible = in.readBoolean();
                    break;
                case 11:
                    extraFlag = in.readBoolean();
                    break;
            }
        }
        if (scoreValue == 1) {
            enabled = true;
        } else {
            enabled = false;
        }
    }

    public static void sortUnits() {
        int n = cellRow.length;
        int i;
        boolean swapped;
        do {
            swapped = false;
            // Each pass shrinks n by one because the largest kind has moved to the end; the loop
            // ends after a pass with no swaps, ordering cellRow by kind ascending.
            for (--n, i = 0; i < n; ++i) {
                if (cellRow[i].kind > cellRow[i + 1].kind) {
                    final Entity delCardRes = cellRow[i];
                    cellRow[i] = cellRow[i + 1];
                    cellRow[i + 1] = delCardRes;
                    swapped = true;
                }
            }
        } while (swapped);
    }

    public static Entity getUnit(byte slot) {
        return cellRow[slot];
    }

    public void setupUnit() {
        ensureSize(spriteId);
        refresh();
        primary = new Entity(units[spriteId]);
        primary.enabled = true;
        // Rank 2 cards only get a primary; secondary stays null, and applyPreset supplies one for
        // them before initSelected uses it.
        if (cardRank == 2) {
            return;
        }
        this.secondary = new Entity(primary);
        this.secondary.enabled = true;

        if (extraFlag) {
            this.extraChild = new Entity(this.secondary);
            this.extraChild.setScript(4);
        }
    }

    public void applyPreset(final int n, final int n2, final int n3, final int n4, Entity cardRes, int defaultFive) {
        // Only rank 2 cards take the given secondary and defence; other cards must already have a
        // secondary from setupUnit or initSelected dereferences null.
        if (isTypeTwo()) {
            baseDefense = (byte) defaultFive;
            this.secondary = cardRes;

        }

        initSelected(n, n2, n3, n4);
    }

    public Entity initSelected(final int n, final int n2, final int n3, final int n4) {
        setPosition(n, n2);
        this.secondary.posX = n3;
        this.secondary.posY = n4;
        this.secondary.active = false;
        this.secondary.setScript(1);
        return this.secondary;
    }

    public Entity getExtraChild() {
        if (extraFlag) {
            this.extraChild.setScript(4);
        }
        return this.extraChild;
    }

    public void setPosition(final int n, final int n2) {
        this.primary.posX = n;
        this.primary.posY = n2;
        this.primary.active = true;
        this.primary.setScript(0);
    }

    public void shiftBy(final int n, final int n2) {
        this.primary.drawFrame(n, n2);
    }

    public void appendInfo(final Vector vector, final int n, final int n2) {
        final String text = Texts.getText(0, this.kind * 2 + 1);
        final String[] wrapText = wrapText(Texts.getText(0, this.kind * 2), n, 1);
        for (int i = 0; i < wrapText.length; ++i) {
            vector.addElement("#" + wrapText[i]);
        }
        vector.addElement(" ");
        if (traits != 32) {
            vector.addElement(Texts.getText(2, 0) + ": " + baseAttack);
            vector.addElement(Texts.getText(2, 1) + ": " + baseDefense);
            String s = Texts.getText(2, 2) + ": ";
            if (cardValue == 0) {
                s += Texts.getText(3, 5);
            } else {
                s += cardValue;
            }
            vector.addElement(s);
        }
        final String[] wrapText2 = wrapText(text, n - n2 * 2, 0);
        for (int j = 0; j < wrapText2.length; ++j) {
            vector.addElement(wrapText2[j]);
        }
        vector.addElement(" ");
    }

    // Draws the info box of this card and returns the y below its last line.
    public int drawInfo(int x, int y, int width, int padding, Hero hero, int mode, int anchor) {
        int lineHeight = getLineHeight(0);
        String description = Texts.getText(0, kind * 2 + 1);
        String[] title = wrapText(Texts.getText(0, kind * 2), width, 1);
        String[] body = wrapText(description, width - padding * 2, 0);
        // Three stat lines are counted unless traits is 32, plus title and body lines, minus one
        // because the first body line shares the row after the stats, plus a gap row on screens
        // taller than 128.
        int height = lineHeight * ((traits == 32 ? 1 : 3) + body.length + title.length - 1
                + (GameScreen.height > 128 ? 1 : 0));
        if (GameScreen.height > 128) {
            height += lineHeight / 2;
        }
        if (mode == 1) {
            if (y + height >= GameScreen.height - 4 - GMIDlet.imageHeight(3) / 2) {
                // When the box would run into the bottom arrow area it is pinned just above the
                // bottom edge instead.
                y = GameScreen.height - height - 8 - 6;
            } else {
                y -= GMIDlet.imageHeight(3) / 2;
            }
            drawPanel(x, y, width, height, -1, 0, false);
            drawString(0, Texts.getText(2, 19) + ": " + hero.level, x + 112, y + 3, 40);
            if (!isTypeTwo()) {
                // The up arrow appears only when there is an earlier page and the down arrow only
                // before the last entry of pageList.
                if (pageCursor.cardRank > 0) {
                    GMIDlet.drawSprite(GMIDlet.images[3], x + width / 2, y - 4 - 6 - GMIDlet.imageHeight(3) / 2, 1, 2,
                            0, 0);
                }
                if (pageCursor.cardRank < pageList.entryCount - 1) {
                    GMIDlet.drawSprite(GMIDlet.images[3], x + width / 2, y + height + 4 + 6, 1, 2, 0, 1);
                }
            }
        } else if (mode == 2) {
            if ((anchor & 0x20) != 0) {
                y -= height;
            }
            drawFrameBox(x, y, width, height);
        }
        x += padding;
        for (int line = 0; line < title.length; line++) {
            drawString(1, title[line], x, y, 20);
            y += lineHeight;
        }
        // Steps back one line so that, when traits is 32 and there are no stats, the body starts
        // right after the title.
        y -= lineHeight;
        if (traits != 32) {
            y += lineHeight;
            String attackText = Texts.getText(2, 0) + ": " + baseAttack;
            // Shows how much the hero's affinity lowers attack, e.g. baseAttack 15 with a matching
            // trait gives 15 - 3 = 12 and the text "- 3".
            if (hero != null && baseAttack != getAdjustedAttack(hero.attackAffinity)) {
                attackText = attackText + " - " + (baseAttack - getAdjustedAttack(hero.attackAffinity));
            }
            drawString(0, attackText, x, y, 20);
            y += lineHeight;
            String defenseText = Texts.getText(2, 1) + ": " + baseDefense;
            // Shows the defence bonus, e.g. baseDefense 10 with a matching trait becomes 12 and
            // the text "+ 2"; special cards drop to 0, which is never shown.
            if (hero != null && baseDefense < getEffectiveDefense(hero.defenseAffinity)) {
                defenseText = defenseText + " + " + (getEffectiveDefense(hero.defenseAffinity) - baseDefense);
            }
            drawString(0, defenseText, x, y, 20);
            y += lineHeight;
            String valueText = Texts.getText(2, 2) + ": ";
            if (cardValue == 0) {
                valueText += Texts.getText(3, 5);
            } else {
                valueText += cardValue;
            }
            drawString(0, valueText, x, y, 20);
        }
        if (GameScreen.height > 128) {
            y += lineHeight;
        }
        for (int line = 0; line < body.length; line++) {
            y += lineHeight;
            drawString(0, body[line], x, y, 20);
        }
        return y + lineHeight * 2;
    }

    public boolean checkMoveDone() {
        this.primary.updateAnimation();
        // When the primary animation finishes the secondary, and the extra child if present, take
        // over and start animating in the same call.
        if (this.primary.currentScriptId == -1) {
            this.primary.active = false;
            secondary.active = true;
            secondary.updateAnimation();
            if (extraFlag) {
                extraChild.active = true;
                extraChild.updateAnimation();
            }

            if (kind == 1) {
                pendingCount = 10;
            } else if (kind == 2) {
                pendingCount = 20;
            } else if (kind == 7) {
                initStars();
                cooldownB = 20;
            }
        }
        // Done only when both animations have ended; the kind-based counters are set again on
        // every call after the primary ends.
        return this.primary.currentScriptId == -1 && this.secondary.currentScriptId == -1;
    }

    public byte getEffectiveDefense(final byte b) {
        byte baseDefense = this.baseDefense;
        if ((traits & b) != 0x0) {
            // Integer division gives a fifth rounded down, so defences below 5 gain nothing.
            baseDefense += (byte) (this.baseDefense / 5);
        }
        if (scoreValue == 1) {
            baseDefense = 0;
        }
        return baseDefense;
    }

    public void clearAttackState() {
        baseDefense = 0;
        this.secondary = null;
    }

    public short getAdjustedAttack(final byte b) {
        short n = (short) this.baseAttack;
        if ((traits & b) != 0x0) {
            n -= (short) (this.baseAttack / 5);
        }
        return n;
    }

    public short getAttack() {
        return (short) this.baseAttack;
    }

    public boolean isTypeOne() {
        return cardRank == 1;
    }

    public boolean isTypeTwo() {
        return cardRank == 2;
    }

    public boolean isInactive() {
        return (!active && cardRank != 2) || scoreValue == 1;
    }

    public boolean isHidden() {
        return scoreValue == 0;
    }

    public boolean isSpecial() {
        return scoreValue == 1;
    }

    public void clearChildren() {
        removeUnit((int) spriteId);
        primary = null;
        secondary = null;
        this.extraChild = null;
    }

    public static void updateAllUnits() {
        for (int i = 0; i < cellRow.length; ++i) {
            final byte sprite = getUnit((byte) i).spriteId;
            int refCount;
            // Each sprite is released once per outstanding reference, then the caches are
            // refreshed once for that unit.
            if ((refCount = getRefCount(sprite)) > 0) {
                for (int j = 0; j < refCount; ++j) {
                    removeUnit((int) sprite);
                }
                refresh();
            }
        }
    }

    public static void loadTable(final DataInputStream dataInputStream) {
        try {
            short counter = dataInputStream.readShort();

            // Room for counter records of five bytes: four data bytes and the index byte; a total
            // above counter overflows the array.
            charData = new byte[counter * 5];
            int k = 0;
            for (int j = dataInputStream.readShort(); j > 0; --j) {
                final short v = dataInputStream.readShort();
                final byte index = dataInputStream.readByte();
                for (int m = v; m > 0; --m) {
                    dataInputStream.readFully(charData, k, 4);
                    k += 4;
                    charData[k++] = index;
                    // The index is read as unsigned, so values up to 255 need loaded to have been
                    // sized by allocate first.
                    loaded[index & 0xFF] = true;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static void allocate(int capacity) {
        frames = new Image[capacity];
        loaded = new boolean[capacity];
        Entity.offsets = new int[capacity];
        spriteTypes = new byte[capacity];
    }

    public Entity() {
        arrowY = -1;
        firstVisible = 200;
        visibleCount = 5;
        styleId = -1;
        active = true;
        speedFactor = 100;
        this.currentScriptId = -1;
        timeStamp = -1L;
        this.extraFlag = true;
    }

    public Entity(final Entity copy) {
        arrowY = -1;
        firstVisible = 200;
        visibleCount = 5;
        styleId = -1;
        active = true;
        speedFactor = 100;
        this.currentScriptId = -1;
        timeStamp = -1L;
        this.extraFlag = true;
        copyFrom(copy);
    }

    public void readFromStream(final DataInputStream dataInputStream) {
        try {
            // Read as unsigned so sprite indexes from 128 to 255 are valid.
            spriteIndex = dataInputStream.readByte() & 0xFF;
            ensureSize(spriteIndex);
            refresh();
            // The template's fields are copied first so that the property records below only
            // override what they name.
            copyFrom(units[spriteIndex]);
            variant = 0;
            // property records: a key byte followed by its value
            short value = dataInputStream.readShort();
            while (--value >= 0) {
                switch (dataInputStream.readByte()) {
                    case 0: {
                        this.styleId = dataInputStream.readShort();
                        continue;
                    }
                    case 1: {
                        this.frameIndex = dataInputStream.readShort();
                        continue;
                    }
                    case 2: {
                        this.loopCount = dataInputStream.readShort();
                        continue;
                    }
                    case 3: {
                        rightKeyIcon = dataInputStream.readByte();
                        continue;
                    }
                    case 4: {
                        this.selectedIndex = dataInputStream.readByte();
                        continue;
                    }
                    case 5: {
                        active = dataInputStream.readBoolean();
                        continue;
                    }
                    case 6: {
                        this.posX = dataInputStream.readShort();
                        continue;
                    }
                    case 7: {
                        posY = dataInputStream.readShort();
                        continue;
                    }
                    case 8: {
                        firstVisible = dataInputStream.readByte();
                        continue;
                    }
                    case 9: {
                        // The stored byte is a whole multiple, e.g. 2 becomes 200, matching the
                        // default of 100.
                        speedFactor = dataInputStream.readByte() * 100;
                        continue;
                    }
                    case 10: {
                        this.visibleCount = dataInputStream.readByte();
                        continue;
                    }
                    case 11: {
                        variant = dataInputStream.readByte();
                        continue;
                    }
                    case 12: {
                        userData = dataInputStream.readInt();
                        continue;
                    }
                    case 13: {
                        this.currentScriptId = dataInputStream.readByte();
                        this.setScript(this.currentScriptId);
                        continue;
                    }
                    case 14: {
                        if (dataInputStream.readByte() != 0) {
                            this.arrowY = 3;
                            continue;
                        }
                        this.arrowY = 1;
                        continue;
                    }
                    default: {
                        continue;
                    }
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private void readSprites(final DataInputStream dataInputStream) throws IOException {
        dataInputStream.readShort();
        dataInputStream.readShort();
        dataInputStream.readLong();
        short value = dataInputStream.readShort();

        frameBytes = new byte[value][];
        for (int i = 0; i < value; ++i) {
            // Each frame record holds five header bytes followed by four bytes per entry.
            final byte[] array = new byte[5 + dataInputStream.readShort() * 4];
            dataInputStream.readFully(array);
            frameBytes[i] = array;
        }
        final short[][] array2;
        frameData = (array2 = new short[dataInputStream.readShort()][]);
        for (int j = 0; j < array2.length; ++j) {
            final short value2 = dataInputStream.readShort();
            final byte type = dataInputStream.readByte();
            // Six header slots, then two shorts per entry for type 4 and four for any other type.
            final short[] array3 = new short[6 + (type == 4 ? 2 : 4) * value2];

            array3[1] = type;
            array3[0] = (short) dataInputStream.readByte();
            array3[2] = (short) dataInputStream.readByte();
            for (int k = 6; k < array3.length; ++k) {
                array3[k] = dataInputStream.readShort();
            }
            // Slot 3 starts at Short.MAX_VALUE while slots 4 and 5 stay zero.
            array3[3] = Short.MAX_VALUE;
            frameData[j] = array3;
        }
    }

    public void markEnabled() {
        this.enabled = true;
        this.tick = 0;
    }

    private void markInactive() {
        this.enabled = false;
    }
}
