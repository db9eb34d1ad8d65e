/*
 * Holds one side's battle state: its cards, an item inventory spread over loose items, primary,
 * secondary and special slot arrays and a reserve, and, in mode 0, a 3x3 board of bonus codes with
 * an overflow pool. The stream constructor reads the mode, the loose items and optional allow and
 * block lists. updateSlots sorts loose items by team into the reserve and special slots and
 * recomputes the special flags, and refreshCards then applies the reserve exp and board bonuses to
 * every card. itemAt, slotKind, indexInKind and takeItem treat all item containers as one flat
 * sequence: primary, secondary, reserve, special, then loose. save/loadState and
 * saveFlags/loadFlags write and read matching byte layouts, and the static fields are shared by
 * every instance.
 */
package app.battle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class PlayerState {

    /**
     * 0 or nonzero; mode 0 gets the bonus board in initLists and layout 1, and setMode copies it
     * into each card's side.
     */
    public byte mode;
    /**
     * Separate counter kept in step with cards by addCard and removeCard; the card loops here run
     * to this value, not to cards.size().
     */
    public short cardCount;
    /**
     * Incremented by removeCard only when countMiss is set and the removed card has a gauge.
     */
    public short missCount;
    /**
     * Set by activateReadyCard, findActiveCard and pickCardFor; storeCode uses its kind to choose
     * the board row.
     */
    public Card focusCard;
    public Vector cards;
    /**
     * Loose items; itemCount mirrors its size and must be resynced after any direct Vector change.
     */
    public Vector items;
    /**
     * Filled prefix [0, primaryCount) of a 9-entry array; removals copy the last entry into the
     * hole, so order is not kept.
     */
    public Item[] primarySlots;
    public Item[] secondarySlots;
    public Item[] specialSlots;
    /**
     * Receives team-0 items from updateSlots; sumReserveCost adds up their exp.
     */
    public Vector reserve;

    /**
     * Cap on primaryCount + secondaryCount: 8, or 9 while a team-5 item sits in a special slot.
     */
    public int slotLimit = 8;
    public short primaryCount;
    public short secondaryCount;
    public short specialCount;

    /**
     * Static, so shared by all instances; emptied by releaseAll and searched by isInRegistry.
     */
    public static Vector registry = new Vector();

    /**
     * One-shot flag consumed by rollTrigger.
     */
    public boolean rollPending;
    public boolean hasBonus;
    public boolean hasMark;
    /**
     * Counts down by one per resetTurn and stops at zero.
     */
    public short cooldown;
    public boolean skipped;
    /**
     * Set only by the stream constructor: 1 for mode 0, 2 otherwise.
     */
    public int layout;

    /**
     * These flags are recomputed by updateSlots from the teams (3 to 7) of the items in
     * specialSlots.
     */
    public boolean hasGuard;
    public boolean hasType4;
    public boolean hasExtraSlot;
    public boolean hasType6;
    public boolean pendingTurn;
    public boolean hasType7;
    public boolean busy;

    // bonus codes that are not placed on the board
    private byte[] pool;
    /**
     * Number of used entries at the front of pool, which holds 10 codes.
     */
    public short poolSize;
    // placed bonus codes, indexed by card kind and bonus type
    private byte[][] matrix;

    public short itemCount;
    /**
     * sortKeys of the loose items as read by the stream constructor.
     */
    public byte[] itemIds;
    /**
     * A null list lets every item pass the allow check, while an empty list lets none pass it.
     */
    public byte[] allowList;
    public byte[] blockList;

    /**
     * Result of the last findMatchingSecondary call, or null when nothing matched.
     */
    public static Item[] lastMatches;
    public static Card pendingTarget;
    public static Card hoverCard;

    /**
     * One bit per card kind; addCard is the only code here that changes it, and it only sets bits.
     */
    public int openMask;

    /**
     * Mode 0 makes initLists allocate the board and pool.
     */
    public PlayerState() {
        mode = 0;
        initLists();
    }

    /**
     * Reads a mode byte, a short item count with one sortKey byte per item, then a short count of
     * tagged lists where tag 0 is the allow list and tag 1 the block list, each stored as a short
     * length and that many bytes.
     */
    public PlayerState(DataInputStream in) throws IOException {
        mode = in.readByte();
        layout = (mode == 0) ? 1 : 2;
        // Has to run after mode is read, because initLists allocates the board only for mode 0.
        initLists();
        readItems(in, mode != 0);

        // Taken before the mode-0 branch below, so itemIds holds the keys from the stream even
        // when the loose items are then cleared.
        itemIds = new byte[itemCount];
        for (int i = 0; i < itemCount; i++) {
            itemIds[i] = getItemAt(i).sortKey;
        }

        if (mode == 0) {
            // In mode 0 with a positive scratchB the loose items are dropped but itemIds is kept;
            // otherwise the items are kept and itemIds becomes empty.
            if (MainCanvas.scratchB > 0) {
                items.removeAllElements();
                itemCount = 0;
            } else {
                itemIds = null;
                itemIds = new byte[0];
            }
        }

        short lists = in.readShort();
        // The pre-decrement runs the body exactly lists times; tags other than 0 and 1 read
        // nothing more.
        while (--lists >= 0) {
            switch (in.readByte()) {
                case 0:
                    short n = in.readShort();
                    allowList = new byte[n];
                    // A length of zero gives an empty, non-null array, which behaves differently
                    // from null in inAllowList.
                    if (n > 0) {
                        in.readFully(allowList);
                    }
                    break;
                case 1:
                    n = in.readShort();
                    blockList = new byte[n];
                    if (n > 0) {
                        in.readFully(blockList);
                    }
                    break;
            }
        }
    }

    /**
     * Codes run from 1 to 3 and equal the bonus type plus one. The code goes into the focus card's
     * board row when the kind is at most 2 and that cell is empty; otherwise it is appended to the
     * pool. Example: focus kind 1 and code 2 set matrix[1][1] = 2 if it was 0.
     */
    public final void storeCode(byte code) {
        Card actor;
        if ((actor = focusCard) != null && actor.kind <= 2 && matrix[actor.kind][code - 1] == 0) {
            matrix[actor.kind][code - 1] = code;
        } else {
            pool[poolSize++] = code;
        }
    }

    /**
     * idx is a card kind. In mode 0 a filled cell gives 10 for types 0 and 1 and 1 for any other
     * type; refreshCards adds type 0 to a card's gauge and type 1 to its hp. Example: matrix[2][1]
     * filled gives 10.
     */
    public final short getBoardBonus(int idx, int bonusType) {
        if (mode != 0 || idx > 2) {
            return 0;
        }
        if (matrix[idx][bonusType] > 0) {
            switch (bonusType) {
                case 0:
                    return 10;
                case 1:
                    return 10;
                default:
                    return 1;
            }
        }
        return 0;
    }

    public final void drawBoardCell(int x, int y, byte row, int col) {
        if (matrix[row][col] > 0) {
            // Image 40 + column, the same image drawPoolCell uses for code column + 1.
            GMIDlet.drawImageAt(40 + col, x, y, 3);
        }
    }

    public final void drawPoolCell(int x, int y, int dx) {
        if (dx < poolSize && pool[dx] > 0) {
            GMIDlet.drawImageAt(40 + pool[dx] - 1, x, y, 3);
        }
    }

    /**
     * Toggles one board cell. A filled cell sends code dy+1 to the end of the pool and is cleared;
     * an empty cell takes the first pool entry with code dy+1, and the last pool entry moves into
     * the freed spot. Example: pool [1,3,2], dy 2, empty cell gives matrix cell 3 and pool [1,2].
     * Nothing happens when no entry matches.
     */
    public final void moveToPool(int dx, int dy) {
        if (matrix[dx][dy] > 0) {
            pool[poolSize++] = (byte) (dy + 1);
            matrix[dx][dy] = 0;
        } else {
            for (int i = 0; i < poolSize; i++) {
                if (pool[i] - 1 == dy) {
                    matrix[dx][dy] = pool[i];
                    pool[i] = pool[poolSize - 1];
                    poolSize--;
                    return;
                }
            }
        }
    }

    /**
     * Returns null for an empty cell; otherwise a title from text group 2 at 15+dy and a stat
     * label followed by ": +" and the bonus.
     */
    public final String[] buildTooltip(int dx, int dy) {
        if (matrix[dx][dy] > 0) {
            String[] str = new String[2];
            str[0] = MainScreen.getText(2, 15 + dy);
            switch (dy) {
                case 0:
                    str[1] = MainScreen.getText(2, 0);
                    break;
                case 1:
                    str[1] = MainScreen.getText(2, 4);
                    break;
                case 2:
                    str[1] = MainScreen.getText(2, 18);
                    break;
            }
            str[1] = new StringBuffer().append(str[1]).append(": +").append(getBoardBonus(dx, dy)).toString();
            return str;
        }
        return null;
    }

    /**
     * Slot capacities are 9 primary, 4 secondary and 3 special. pool and matrix are allocated only
     * in mode 0, so storeCode, the board drawing methods, moveToPool, buildTooltip, save and
     * loadState all need mode 0.
     */
    private void initLists() {
        cards = new Vector();
        items = new Vector();
        reserve = new Vector();
        primarySlots = new Item[9];
        secondarySlots = new Item[4];
        specialSlots = new Item[3];

        if (mode == 0) {
            poolSize = 0;
            pool = new byte[10];
            matrix = new byte[3][];

            for (int i = 0; i < 3; i++) {
                matrix[i] = new byte[3];
                for (int j = 0; j < 3; j++) {
                    matrix[i][j] = 0;
                }
            }
        }
    }

    /**
     * Reads a short count and that many sortKey bytes, appending each with addItem without loading
     * sprites.
     */
    private void readItems(DataInputStream in, boolean loadGfx) throws IOException {
        short n = in.readShort();
        for (int i = 0; i < n; i++) {
            addItem(in.readByte(), false);
        }
    }

    /**
     * The Item comes from Item.getByIndex(sortKey), and itemCount is reset from the Vector size.
     */
    public final void addItem(byte sortKey, boolean loadGfx) {
        Item item = Item.getByIndex(sortKey);
        items.addElement(item);
        if (loadGfx) {
            item.loadSprites();
        }
        itemCount = (short) items.size();
    }

    /**
     * Removes only the first loose item with this key; with no match nothing changes.
     */
    public final void removeItem(byte sortKey) {
        for (int i = 0; i < itemCount; i++) {
            if (getItemAt(i).sortKey == sortKey) {
                items.removeElementAt(i);
                itemCount--;
                return;
            }
        }
    }

    private void removeItemAt(int idx) {
        items.removeElementAt(idx);
        itemCount--;
    }

    /**
     * Sets the card's team back-reference. For cards with a gauge, the bit for the kind goes into
     * openMask, e.g. kind 2 sets 4.
     */
    public final void addCard(Card card) {
        card.team = this;
        cards.addElement(card);
        cardCount++;
        if (!card.noGauge) {
            openMask |= 1 << card.kind;
        }
    }

    /**
     * Removes a card and refreshes the battle screen.
     */
    public final void removeCard(Card card, boolean countMiss) {
        cards.removeElement(card);
        cardCount--;
        if (mode == 0) {
            BattleScreen.instance.targetUnit = null;
            // In mode 0, losing the kind-0 card when scratchB equals maxLevel - 1 calls
            // showResult(false).
            if (MainCanvas.scratchB == MainScreen.maxLevel - 1 && card.kind == 0) {
                BattleScreen.instance.showResult(false);
            }
        } else {
            BattleScreen.instance.hoverUnit = null;
        }
        if (countMiss && !card.noGauge) {
            missCount++;
        }
        BattleScreen.instance.refreshHover();
        BattleScreen.instance.moveCameraBy(40, 40);
    }

    /**
     * Clears the static pendingTarget and hoverCard, which affects every instance, then begins the
     * turn for each card.
     */
    public final void resetTurn() {
        pendingTarget = null;
        hoverCard = null;
        skipped = false;
        busy = false;
        if (cooldown > 0) {
            cooldown--;
        }
        // A team-6 special item re-arms pendingTurn at the start of every turn.
        if (hasType6) {
            pendingTurn = true;
        }
        for (int i = 0; i < cardCount; i++) {
            getCard(i).beginTurn();
        }
    }

    /**
     * Row width is slotW * pitch and item details are drawn 12 pixels past it. The names of the
     * first startIdx slots are drawn one slotW apart, and the details of slot y are drawn when y
     * is a valid index.
     */
    public final void drawItemRow(int x, int y, Item[] slots, int startIdx, int pitch, Card focus) {
        int slotW = BitmapFont.getAscent(0) + 1;
        int h = 0;
        int n = slotW * pitch;
        int detailX = x + n + 12;
        BattleScreen.drawFrame(30, x, 120, n, y, slotW, false);
        byte font;
        int slotX = x;
        if (pitch > slots.length) {
            BitmapFont.drawString(0, MainCanvas.strings[10], 30, x + startIdx * slotW, 20);
        }
        for (int i = 0; i < startIdx; i++) {
            font = 0;
            // && binds tighter than ||, so an item is greyed (font 1) when its exp exceeds the
            // focus gauge, when it is targetable while skipped, or when the tutorial disallows it;
            // drawItemSlot uses the same test.
            if (slots[i].getExpAgainst(focus.usableSkillsB) > focus.currentGauge || slots[i].isTargetable() && skipped || !BattleScreen.isTutorialAllowed(slots[i].sortKey)) {
                font = 1;
            }
            BitmapFont.drawString(font, MainScreen.getText(0, slots[i].sortKey * 2), 30, slotX, 20);
            slotX += slotW;
        }
        if (y < slots.length) {
            slots[y].drawDetails(30, detailX, 130, 0, focusCard, 1, 16);
        }
    }

    public final void drawItemSlot(int x, int idx, Card focus) {
        Item slotData = primarySlots[idx];
        // drawDetails returns the right edge, so the marker is centred over the drawn width.
        int end = slotData.drawDetails(30, x, 130, 0, focusCard, 1, 16);
        int slotW = end - x;
        if (slotData.getExpAgainst(focus.usableSkillsB) > focus.currentGauge || slotData.isTargetable() && skipped || !BattleScreen.isTutorialAllowed(slotData.sortKey)) {
            BattleScreen.selectMarker.setCursor(mode == 0 ? 0 : 1, 0);
            BattleScreen.selectMarker.drawCursor(95, x + slotW / 2);
        }
    }

    /**
     * x is the starting y. Each card draws and returns the next y, and the loop stops once another
     * card of height cardH would go past h + 5. Example: cardH 20 and h 100 stop once y passes 85.
     * Returns the y after the last card drawn.
     */
    public final int layoutCards(int baseY, int x, int h, int startIdx) {
        int cardH = Card.getDetailsHeight();
        int y = x;
        for (int i = startIdx; i < cardCount; i++) {
            y = getCard(i).drawDetails(baseY, y);
            if (y + cardH > h + 5) {
                break;
            }
        }
        return y;
    }

    /**
     * Stops the auto-placement code from putting two primary items with the same sortKey.
     */
    private boolean containsPrimary(byte sortKey) {
        for (int i = 0; i < primaryCount; i++) {
            if (primarySlots[i].sortKey == sortKey) {
                return true;
            }
        }
        return false;
    }

    private boolean containsSecondary(byte sortKey) {
        for (int i = 0; i < secondaryCount; i++) {
            if (secondarySlots[i].sortKey == sortKey) {
                return true;
            }
        }
        return false;
    }

    /**
     * Types: 0 picks primary or secondary by isAlly, 1 is the reserve, 2 is special, 3 is loose.
     * No capacity check is made here; updateSlots checks specialCount first.
     */
    public final void placeItem(Item item, int type) {
        switch (type) {
            case 0:
                if (item.isAlly()) {
                    primarySlots[primaryCount++] = item;
                    return;
                }
                secondarySlots[secondaryCount++] = item;
                return;
            case 1:
                reserve.addElement(item);
                return;
            case 2:
                specialSlots[specialCount++] = item;
                return;
            case 3:
                // Goes through addItem, so the loose list gets the Item.getByIndex result for the
                // key rather than this object.
                addItem(item.sortKey, false);
                break;
        }
    }

    /**
     * pitch is the first index and count the number drawn, capped at the kind's size. Example:
     * pitch 2, count 4, size 5 draws items 2 to 4. Reserve icons are 6 pixels apart, the others
     * 31.
     */
    public final void drawItems(int startX, int y, int pitch, int count, int type) {
        int t;
        switch (type) {
            case 0:
                t = primaryCount + secondaryCount;
                break;
            case 1:
                t = reserve.size();
                break;
            case 2:
                t = specialCount;
                break;
            default:
                t = itemCount;
        }

        int max = pitch + count;
        if (max > t) {
            max = t;
        }

        for (int i = pitch; i < max; i++) {
            getItem(i, type).drawIcon(startX, y);
            startX += (type == 1) ? 6 : 31;
        }
    }

    public final Item getItem(int idx, int type) {
        switch (type) {
            case 0:
                // Kind 0 covers primary then secondary: with primaryCount 3, idx 4 gives
                // secondarySlots[1].
                return (idx < primaryCount) ? primarySlots[idx] : secondarySlots[idx - primaryCount];
            case 1:
                return (Item) reserve.elementAt(idx);
            case 2:
                return specialSlots[idx];
            default:
                return getItemAt(idx);
        }
    }

    /**
     * Team 1 goes to primary and team 2 to secondary, each only under slotLimit and without a
     * duplicate key; teams above 2 go to a free special slot, after which updateSlots recomputes
     * the flags. Team-0 items stay loose.
     */
    public final void autoPlace(int idx) {
        Item item;
        if ((item = getItemAt(idx)).team == 1 && slotLimit > primaryCount + secondaryCount) {
            if (!containsPrimary(item.sortKey)) {
                primarySlots[primaryCount++] = item;
                removeItemAt(idx);
            }
        } else if (item.team == 2 && slotLimit > primaryCount + secondaryCount) {
            if (!containsSecondary(item.sortKey)) {
                secondarySlots[secondaryCount++] = item;
                removeItemAt(idx);
            }
        } else if (item.team > 2 && specialCount < 3) {
            specialSlots[specialCount++] = item;
            removeItemAt(idx);
            updateSlots();
        }
    }

    /**
     * idx is flat over primary then secondary. The item's key goes back to the loose list and the
     * last entry of that array fills the hole.
     */
    public final void removeFromSlots(int idx) {
        if (idx < primaryCount) {
            addItem(primarySlots[idx].sortKey, false);
            primarySlots[idx] = primarySlots[primaryCount - 1];
            primaryCount--;
            return;
        }
        idx -= primaryCount;
        addItem(secondarySlots[idx].sortKey, false);
        secondarySlots[idx] = secondarySlots[secondaryCount - 1];
        secondaryCount--;
    }

    public final void unequipSpecial(int idx) {
        // The key returns to the loose list before the swap removal, and updateSlots then
        // recomputes the special flags and slotLimit.
        addItem(specialSlots[idx].sortKey, false);
        specialSlots[idx] = specialSlots[specialCount - 1];
        specialCount--;
        updateSlots();
    }

    public final void drawItemRange(int x, int y, int from, int count) {
        Item item;
        // Stops at the first index past totalItemCount, where itemAt returns null.
        for (int i = from; i < from + count && (item = itemAt(i)) != null; i++) {
            item.drawIcon(x, y);
            x += 32;
        }
    }

    public final Item itemAt(int idx) {
        if (idx < totalItemCount()) {
            return getItem(indexInKind(idx), slotKind(idx));
        }
        return null;
    }

    public final int totalItemCount() {
        return primaryCount + secondaryCount + reserve.size() + specialCount + itemCount;
    }

    /**
     * Example: primary 2, secondary 1, reserve 3, special 1, loose 4. idx 5 gives 5-3 = 2 < 3,
     * reserve (1). idx 7 gives 7-3 = 4, then 4-3 = 1, which is not below 1, so loose (3).
     */
    public final int slotKind(int idx) {
        if (idx < primaryCount + secondaryCount) {
            return 0;
        }
        if ((idx -= primaryCount + secondaryCount) < reserve.size()) {
            return 1;
        }
        if ((idx -= reserve.size()) < specialCount) {
            return 2;
        }
        return 3;
    }

    /**
     * Same steps as slotKind, returning what is left: in that example idx 7 gives 7-3-3-1 = 0, the
     * first loose item.
     */
    private int indexInKind(int idx) {
        if (idx < primaryCount + secondaryCount) {
            return idx;
        }
        if ((idx -= primaryCount + secondaryCount) < reserve.size()) {
            return idx;
        }
        if ((idx -= reserve.size()) < specialCount) {
            return idx;
        }
        return idx - specialCount;
    }

    /**
     * Finds the kind and local index like slotKind and indexInKind, then removes and returns that
     * item. Slot arrays swap in their last entry, while the reserve and loose lists shift down, so
     * later flat indexes change.
     */
    public final Item takeItem(int idx) {
        int wanted;
        Item found = null;
        if (idx < (wanted = primaryCount + secondaryCount)) {
            wanted = 0;
        } else if ((idx -= wanted) < reserve.size()) {
            wanted = 1;
        } else if ((idx -= reserve.size()) < specialCount) {
            wanted = 2;
        } else {
            idx -= specialCount;
            wanted = 3;
        }

        switch (wanted) {
            case 0:
                if (idx < primaryCount) {
                    found = primarySlots[idx];
                    primarySlots[idx] = primarySlots[primaryCount - 1];
                    primaryCount--;
                    break;
                }
                idx -= primaryCount;
                found = secondarySlots[idx];
                secondarySlots[idx] = secondarySlots[secondaryCount - 1];
                secondaryCount--;
                break;
            case 1:
                found = (Item) reserve.elementAt(idx);
                reserve.removeElementAt(idx);
                break;
            case 2:
                found = specialSlots[idx];
                specialSlots[idx] = specialSlots[specialCount - 1];
                specialCount--;
                break;
            case 3:
                found = getItemAt(idx);
                removeItemAt(idx);
                break;
        }
        return found;
    }

    /**
     * Releases card resources and equipped sprites, empties the shared static registry and Card
     * tile lists, and sets cards and items to null, so card and item methods cannot run on this
     * object afterwards.
     */
    public final void releaseAll() {
        int i;
        for (i = 0; i < cardCount; i++) {
            getCard(i).releaseResources();
        }
        for (i = 0; i < primaryCount; i++) {
            primarySlots[i].releaseSprites();
        }
        for (i = 0; i < secondaryCount; i++) {
            secondarySlots[i].releaseSprites();
        }
        cards.removeAllElements();
        items.removeAllElements();
        registry.removeAllElements();
        Card.reachableTiles.removeAllElements();
        Card.pathTiles.removeAllElements();
        cards = null;
        items = null;
    }

    /**
     * Reports whether any card's isDisabled() is true, and with select set makes the first such
     * card the focus.
     */
    public final boolean activateReadyCard(boolean select) {
        byte i;
        for (i = 0; i < cardCount; i++) {
            Card card = getCard(i);
            if (card.isDisabled()) {
                if (select) {
                    focusCard = card;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The first card that both matches the checker and reports isDisabled() becomes the focus and
     * is returned.
     */
    public final Card findActiveCard(Actor checker) {
        for (int i = 0; i < cardCount; i++) {
            Card card = getCard(i);
            if (checker.matches(card) && card.isDisabled()) {
                return (focusCard = card);
            }
        }
        return null;
    }

    /**
     * Like findActiveCard but with no isDisabled test and no focus change.
     */
    public final Card findCard(Actor checker) {
        for (int i = 0; i < cardCount; i++) {
            Card card = getCard(i);
            if (checker.matches(card)) {
                return card;
            }
        }
        return null;
    }

    public final void applyItem(Item item, Card target) {
        // Key 25 ends the battle through showResult(false) instead of running skills.
        if (item.sortKey == 25) {
            BattleScreen.instance.showResult(false);
            return;
        }
        for (int i = 0; i < cardCount; i++) {
            getCard(i).performSkill(item, target);
        }
    }

    public final boolean hasNoCards() {
        // Checks the Vector itself, not cardCount.
        if (cards.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Empties the primary and secondary slots into the front of the loose list. Two passes then
     * re-equip from the end: the first needs allow-list membership, the second only needs the key
     * to be outside the block list. Equipped sprites are loaded at the end.
     */
    public final void rebalanceSlots() {
        int i;
        for (i = primaryCount - 1; i >= 0; i--) {
            // Since i is always the last index here, the swap line below copies the entry onto
            // itself and the count shrinks by one.
            items.insertElementAt(primarySlots[i], 0);
            primarySlots[i] = primarySlots[primaryCount - 1];
            primaryCount--;
        }

        for (i = secondaryCount - 1; i >= 0; i--) {
            items.insertElementAt(secondarySlots[i], 0);
            secondarySlots[i] = secondarySlots[secondaryCount - 1];
            secondaryCount--;
        }

        // insertElementAt leaves itemCount unchanged, so it is resynced before the passes use it
        // as a bound.
        itemCount = (short) items.size();

        // Walking down keeps lower indexes valid when tryMoveToSlot removes the item at i.
        for (i = itemCount - 1; i >= 0; i--) {
            tryMoveToSlot(getItemAt(i), i, true);
        }

        for (i = itemCount - 1; i >= 0; i--) {
            tryMoveToSlot(getItemAt(i), i, false);
        }

        refreshItems();
    }

    /**
     * Skips everything once slotLimit is reached; an item goes to an array only while that array
     * has room and the key passes isAllowed and is not already in it.
     */
    private void tryMoveToSlot(Item item, int idx, boolean once) {
        byte sortKey = item.sortKey;
        if (slotLimit <= primaryCount + secondaryCount) {
            return;
        }
        if (item.isAlly() && primaryCount < primarySlots.length) {
            if (isAllowed(sortKey, once) && !containsPrimary(sortKey)) {
                primarySlots[primaryCount++] = item;
                removeItemAt(idx);
            }
        } else if (item.isEnemy() && secondaryCount < secondarySlots.length && isAllowed(sortKey, once) && !containsSecondary(sortKey)) {
            secondarySlots[secondaryCount++] = item;
            removeItemAt(idx);
        }
    }

    public final void refreshItems() {
        int i;
        for (i = 0; i < primaryCount; i++) {
            primarySlots[i].loadSprites();
        }
        for (i = 0; i < secondaryCount; i++) {
            secondarySlots[i].loadSprites();
        }
    }

    /**
     * Returns block-listed equipped items to the loose list. Walking down means the entry swapped
     * in from the end was already checked.
     */
    public final void dropInvalidItems() {
        int i;
        for (i = primaryCount - 1; i >= 0; i--) {
            if (inBlockList(primarySlots[i].sortKey)) {
                addItem(primarySlots[i].sortKey, false);
                primarySlots[i] = primarySlots[primaryCount - 1];
                primaryCount--;
            }
        }
        for (i = secondaryCount - 1; i >= 0; i--) {
            if (inBlockList(secondarySlots[i].sortKey)) {
                addItem(secondarySlots[i].sortKey, false);
                secondarySlots[i] = secondarySlots[secondaryCount - 1];
                secondaryCount--;
            }
        }
    }

    /**
     * A blocked key always fails. The allow list is checked only when allowGlobal is true, so the
     * second rebalance pass ignores it.
     */
    private boolean isAllowed(byte item, boolean allowGlobal) {
        if ((!inAllowList(item) && allowGlobal) || inBlockList(item)) {
            return false;
        }
        return true;
    }

    private boolean inAllowList(byte item) {
        if (allowList != null) {
            for (int i = 0; i < allowList.length; i++) {
                if (allowList[i] == item) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private boolean inBlockList(byte item) {
        if (blockList != null) {
            for (int i = 0; i < blockList.length; i++) {
                if (blockList[i] == item) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Dead items get null. The result holds the secondary items that share a flag bit with item
     * and whose exp against bit is at most exp. It is trimmed to the match count, or is the
     * scratch array itself when all match, and it is also kept in the static lastMatches.
     */
    public final Item[] findMatchingSecondary(Item item, short exp, byte bit) {
        if (item.isDead()) {
            return null;
        }

        short count = 0;
        Item[] tmp = new Item[secondaryCount];

        for (byte i = 0; i < secondaryCount; i++) {
            if ((secondarySlots[i].flags & item.flags) != 0 && secondarySlots[i].getExpAgainst(bit) <= exp) {
                tmp[count++] = secondarySlots[i];
            }
        }

        lastMatches = null;
        if (count > 0) {
            if (count < secondaryCount) {
                lastMatches = new Item[count];
                System.arraycopy(tmp, 0, lastMatches, 0, count);
            } else {
                lastMatches = tmp;
            }
        }
        return lastMatches;
    }

    public final void drawCards(int baseY, int frameW, int startIdx, int x) {
        for (int i = 0; i < cardCount; i++) {
            getCard(i).drawCard(baseY, frameW, startIdx, x);
        }
    }

    /**
     * Static check over the shared registry using Actor.matches.
     */
    public static final boolean isInRegistry(Actor card) {
        for (int i = 0; i < registry.size(); i++) {
            if (card.matches((Actor) registry.elementAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fails when no card can reach the item; otherwise the chosen card, already made the focus,
     * tries to start the skill.
     */
    public final boolean playItem(Item item) {
        Card card = pickCardFor(item);
        if (card == null) {
            return false;
        }
        return card.tryStartSkill(item);
    }

    public final Card pickCardFor(Item item) {
        Card best = null;
        short bestGauge = -1;
        for (int i = 0; i < cardCount; i++) {
            Card card = getCard(i);
            // For key 25 only the first kind-0 card is considered, and the loop stops there
            // whether or not it can reach the item.
            if (item.sortKey == 25) {
                if (card.kind == 0) {
                    if (card.canReach(item)) {
                        best = card;
                    }
                    break;
                }
            } else if (card.currentGauge > bestGauge && card.canReach(item)) {
                best = card;
                bestGauge = card.currentGauge;
            }
        }
        if (best != null) {
            focusCard = best;
            Actor.register(best);
        }
        return best;
    }

    /**
     * Uses tile coordinates with Manhattan distance; ties keep the earlier card, and with no cards
     * the result is null.
     */
    public final Card findNearestCard(Card target) {
        Card best = null;
        int bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < cardCount; i++) {
            int d;
            Card card = getCard(i);
            if ((d = Card.manhattanDistance(card.tileX, card.tileY, target.tileX, target.tileY)) < bestDist) {
                best = card;
                bestDist = d;
            }
        }
        return best;
    }

    /**
     * True when any card is strictly closer than range in cell coordinates, which differ from the
     * tile coordinates used by findNearestCard.
     */
    public final boolean isInRange(Card point, int range) {
        for (int i = 0; i < cardCount; i++) {
            Actor unit = getCard(i);
            if (range > Card.manhattanDistance(unit.cellX, unit.cellY, point.cellX, point.cellY)) {
                return true;
            }
        }
        return false;
    }

    public final Item getPrimaryItem(byte idx) {
        return primarySlots[idx];
    }

    public final Card getCard(int idx) {
        return (Card) cards.elementAt(idx);
    }

    /**
     * Returns the first card whose kind equals kind.
     */
    public final Card findCardById(byte kind) {
        Card card = null;
        int i = 0;
        while (i < cardCount) {
            if ((card = (Card) cards.elementAt(i)).kind == kind) {
                break;
            }
            i++;
        }
        return card;
    }

    /**
     * updateSlots always runs, so flags and slotLimit refresh even without fullRefresh. A full
     * refresh adds the reserve exp to each gauge, regenerates under a guard item, and adds the
     * board bonuses. Example: reserve exp 15 and a filled matrix[0][0] give a kind-0 card +25
     * gauge.
     */
    public final void refreshCards(boolean fullRefresh) {
        short reserveGauge = updateSlots();

        if (fullRefresh) {
            for (int i = 0; i < cardCount; i++) {
                Card card = getCard(i);
                card.adjustGauge(reserveGauge);
                if (hasGuard) {
                    card.regenerate();
                }
                card.adjustGauge(getBoardBonus(card.kind, 0));
                card.adjustHp(getBoardBonus(card.kind, 1));
            }
        }
    }

    // Sorts loose items into the reserve and special slots, updates the special flags
    // and returns the summed exp of the reserve.
    public final short updateSlots() {
        hasGuard = false;
        hasType4 = false;
        hasExtraSlot = false;
        hasType6 = false;
        pendingTurn = false;
        hasType7 = false;

        // Walks down because removeItemAt shifts later items.
        for (int i = itemCount - 1; i >= 0; i--) {
            Item item;
            if ((item = (Item) items.elementAt(i)).team == 0) {
                reserve.addElement(item);
                removeItemAt(i);
            } else if (MainCanvas.getFlagBit(8) == 0 && item.team >= 3) {
                if (specialCount < 3) {
                    placeItem(item, 2);
                    removeItemAt(i);
                } else if (item.team == 4 || item.team == 6) {
                    for (byte j = 0; j < 3; j++) {
                        if (specialSlots[j].team != 4 && specialSlots[j].team != 6) {
                            addItem(specialSlots[j].sortKey, false);
                            specialSlots[j] = item;
                            removeItemAt(i);
                            break;
                        }
                    }
                }
            }
        }

        // Summed after the moves above, so newly reserved items count.
        short reserveExp = sumReserveCost();
        for (byte j = 0; j < specialCount; j++) {
            if (specialSlots[j].team == 3) {
                hasGuard = true;
            } else if (specialSlots[j].team == 4) {
                hasType4 = true;
            } else if (specialSlots[j].team == 5) {
                hasExtraSlot = true;
            } else if (specialSlots[j].team == 6) {
                hasType6 = true;
                pendingTurn = true;
            } else if (specialSlots[j].team == 7) {
                hasType7 = true;
            }
        }

        // A team-5 special item raises the cap to 9.
        if (hasExtraSlot) {
            slotLimit = 9;
            return reserveExp;
        }

        slotLimit = 8;
        // Secondary holds at most 4, so 9 equipped items means at least 5 primary, and
        // primaryCount - 1 is a valid primary index; that item returns to the loose list.
        if (primaryCount + secondaryCount == 9) {
            removeFromSlots(primaryCount - 1);
        }
        return reserveExp;
    }

    public final short sumReserveCost() {
        short sum = 0;
        for (int i = 0; i < reserve.size(); i++) {
            sum += ((Item) reserve.elementAt(i)).getExp();
        }
        return sum;
    }

    public final void markAllCards() {
        for (int i = 0; i < cardCount; i++) {
            getCard(i).canMove = true;
        }
    }

    /**
     * One-shot: clears rollPending and succeeds only when BattleScreen.randomInt(100) is below 70.
     */
    public final boolean rollTrigger() {
        if (!rollPending) {
            return false;
        }
        rollPending = false;
        if (BattleScreen.randomInt(100) >= 70) {
            return false;
        }
        return true;
    }

    private Item getItemAt(int idx) {
        return (Item) items.elementAt(idx);
    }

    /**
     * Sums the current hp of every card.
     */
    public final int totalCardWeight() {
        int sum = 0;
        for (int i = 0; i < cardCount; i++) {
            sum += getCard(i).hp;
        }
        return sum;
    }

    private boolean hasActiveCards() {
        for (byte i = 0; i < cardCount; i++) {
            if (!getCard(i).noGauge) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs only when some card has a gauge. It resets both slot counts, puts Item.findMatch(3, -1)
     * in secondary and fills 7 primary slots with starter items; the loose list is not touched.
     */
    public final void resetSlots() {
        if (hasActiveCards()) {
            primaryCount = 0;
            secondaryCount = 0;
            Item item;
            (item = Item.findMatch(3, -1)).loadSprites();
            secondarySlots[secondaryCount++] = item;
            addStarterItem(1, 6);
            addStarterItem(1, 6);
            addStarterItem(2, -1);
            addStarterItem(2, -1);
            addStarterItem(4, -1);
            addStarterItem(5, -1);
            addStarterItem(5, -1);
        }
    }

    /**
     * Asks Item.findMatch again until the key is not already in primary, then loads sprites and
     * appends the item.
     */
    private void addStarterItem(int kind, int flagBit) {
        Item item = null;
        do {
            item = Item.findMatch(kind, flagBit);
        } while (containsPrimary(item.sortKey));
        item.loadSprites();
        primarySlots[primaryCount++] = item;
    }

    /**
     * Integer division drops the remainder: weight 100 over 3 cards gives 33 hp and maxHp each. At
     * least one card is needed, since division by zero throws.
     */
    public final void setAllCards(int weight) {
        int unit = weight / cardCount;
        for (int i = 0; i < cardCount; i++) {
            getCard(i).hp = (short) unit;
            getCard(i).maxHp = (short) unit;
        }
    }

    /**
     * Mode 1 for the enemy side, else 0; cards get step size 4 in mode 0 and 8 otherwise.
     */
    public final void setMode(boolean enemy) {
        if (enemy) {
            mode = 1;
        } else {
            mode = 0;
        }
        for (byte i = 0; i < cardCount; i++) {
            getCard(i).side = mode;
            getCard(i).stepSize = (mode == 0) ? (byte) 4 : (byte) 8;
        }
    }

    /**
     * Calls tryAutoAct on each card before testing it and returns false at the first card that is
     * still moving (pathIndex 4 or more), flashing or dying, so later cards are not driven on that
     * call.
     */
    public final boolean allCardsIdle() {
        for (int i = 0; i < cardCount; i++) {
            Card card;
            (card = getCard(i)).tryAutoAct();
            if (card.pathIndex >= 4 || card.flashTimer > 0 || card.dying) {
                return false;
            }
        }
        return true;
    }

    /**
     * Layout: short poolSize and that many pool bytes, the 9 board bytes row by row, then a short
     * count and one sortKey byte each for primary, secondary, special, reserve and loose items;
     * loadState reads the same order.
     */
    public final void save(DataOutputStream out) throws IOException {
        out.writeShort(poolSize);
        if (poolSize > 0) {
            out.write(pool, 0, poolSize);
        }
        for (int i = 0; i < 3; i++) {
            out.write(matrix[i]);
        }
        out.writeShort(primaryCount);
        for (int i = 0; i < primaryCount; i++) {
            out.writeByte(primarySlots[i].sortKey);
        }
        out.writeShort(secondaryCount);
        for (int i = 0; i < secondaryCount; i++) {
            out.writeByte(secondarySlots[i].sortKey);
        }
        out.writeShort(specialCount);
        for (int i = 0; i < specialCount; i++) {
            out.writeByte(specialSlots[i].sortKey);
        }
        out.writeShort(reserve.size());
        for (int i = 0; i < reserve.size(); i++) {
            out.writeByte(((Item) reserve.elementAt(i)).sortKey);
        }
        out.writeShort(itemCount);
        for (int i = 0; i < itemCount; i++) {
            out.writeByte(getItemAt(i).sortKey);
        }
    }

    /**
     * Fills the existing arrays in the save order; the reserve and loose items are appended to
     * what the lists already hold.
     */
    public final void loadState(DataInputStream in, boolean noLoad) throws IOException {
        Item item;
        poolSize = in.readShort();
        if (poolSize > 0) {
            // A single read call may return fewer than poolSize bytes; readFully blocks until
            // all of them arrive.
            in.readFully(pool, 0, poolSize);
        }
        for (byte i = 0; i < 3; i++) {
            // Fills exactly the 3 bytes of each board row.
            in.readFully(matrix[i]);
        }
        primaryCount = in.readShort();
        for (byte i = 0; i < primaryCount; i++) {
            primarySlots[i] = Item.getByIndex(in.readByte());
        }
        secondaryCount = in.readShort();
        for (byte i = 0; i < secondaryCount; i++) {
            secondarySlots[i] = Item.getByIndex(in.readByte());
        }
        specialCount = in.readShort();
        for (byte i = 0; i < specialCount; i++) {
            specialSlots[i] = Item.getByIndex(in.readByte());
        }
        short n = in.readShort();
        for (int i = 0; i < n; i++) {
            item = Item.getByIndex(in.readByte());
            reserve.addElement(item);
        }
        readItems(in, noLoad);
        // addItem already keeps itemCount in step; this sets it once more after the read.
        itemCount = (short) items.size();
    }

    /**
     * Layout: three flags, a short cooldown, the skipped flag, then a short card count followed by
     * each card's own data; loadFlags reads the same order.
     */
    public final void saveFlags(DataOutputStream out) throws IOException {
        out.writeBoolean(rollPending);
        out.writeBoolean(hasBonus);
        out.writeBoolean(hasMark);
        out.writeShort(cooldown);
        out.writeBoolean(skipped);
        out.writeShort(cardCount);
        for (int i = 0; i < cardCount; i++) {
            getCard(i).save(out);
        }
    }

    public final void loadFlags(DataInputStream in) throws IOException {
        rollPending = in.readBoolean();
        hasBonus = in.readBoolean();
        hasMark = in.readBoolean();
        cooldown = in.readShort();
        skipped = in.readBoolean();
        short cnt = in.readShort();
        for (int i = 0; i < cnt; i++) {
            // Goes through addCard so cardCount, openMask and each card's team are rebuilt; cards
            // are appended to any already present.
            addCard(new Card(in));
        }
    }

}
