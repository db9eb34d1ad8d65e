package b;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public class Battle implements PlayerListener {
    // ===== Class fields =====
    public int type;
    public int cycleIndex;
    public int frame;
    public int lastSound;
    public int posX;
    public int posY;
    public int viewX;
    public int[] values;
    public int viewY;
    public int boundLeft;
    public int boundTop;
    public int boundRight;
    public int visibleCount;
    public byte direction;
    public short cellX;
    public Unit waitUnit;
    public boolean active;
    public boolean visible;
    public short cellY;
    public boolean selected;
    public boolean toneActive;
    public boolean holdFrame;
    public boolean moving;
    public boolean enabled;
    public Battle[] buttons;
    public Battle[] backUnits;
    public Battle[] neighbors;
    public short duration;
    public boolean locked;
    public static Vector queue = new Vector();
    public static Unit activeUnit;
    public static int turn;
    public Sprite sprite;
    public byte layer;
    public byte cardSuit;
    public byte counter;
    public byte facing;
    public byte kind;
    public Battle partner;
    public int id;
    public byte[][] grid;
    public static Battle[] units;
    public static int[] offsets;
    public static byte[] buffer;
    public static int screenWidth;
    public static int screenHeight;
    public static int originX;
    public static int originY;
    public static Battle statusView;
    public static Random rng;
    public String[] toneNames;
    public static short[][] soundSlots;
    public static int goalY;
    public static int sfxId;
    public static int pendingScript;
    public static int moveSpeed;
    public static int scanStart;
    public static Battle dialogView;
    public static Battle battleView;
    public Unit initialUnit;
    public Unit focus;
    public static Unit pendingState;
    public static Battle chosenUnit;
    public static Battle mapView;
    public static int[] hitCells;
    public int score;
    public static int mode;
    public int nextState;
    public static int moveMask;
    public static boolean paused;
    public int timer;
    public int state;
    public int prevState;
    public Node lastNode;
    public boolean quitting;
    public static int[] starPositions;
    public static boolean isRunning;
    public static int levelNumber;
    public static int frameCount;
    public static int tick;
    public static int hudOffset;
    public static byte[] eventData;
    public static boolean[] unlocked;
    public static byte[] levelData;
    public static byte[] mapData;

    private void tryStartNext() {
        // Only in the last scene with a score of exactly 10 is a unit 7 spawned with a type-14
        // partner and the camera moved to it; otherwise state 3 follows.
        if (DemoScreen.sceneIndex == LoadScreen.sceneCount - 1 && this.score == 10) {
            Battle view = battleView;
            view.waitUnit = view.createUnit((byte) 7);
            this.focus = pendingState = battleView.waitUnit;
            battleView.addUnit((byte) 14, false);
            pendingState.partner = getUnit((byte) 14);
            this.state = 0;
            this.startMoveTo(pendingState, 18);
            return;
        }
        this.changeState(3);
    }

    private void moveTowardTarget() {
        boolean fastPan = false;
        switch (mode) {
            case 4:
            case 6:
            case 7:
            case 10:
                this.posX = chosenUnit.posX;
                this.posY = chosenUnit.posY;
                fastPan = true;
                break;
            case 8:
                this.posX = ((Battle) this.waitUnit).posX;
                this.posY = ((Battle) this.waitUnit).posY;
                break;
            case 18:
                this.posX = ((Battle) pendingState).posX;
                this.posY = ((Battle) pendingState).posY;
                break;
            case 23:
                this.posX = chosenUnit.posX;
                this.posY = chosenUnit.posY;
                break;
            default:
                break;
        }
        int oldViewX = this.viewX;
        int oldViewY = this.viewY;
        int dx = this.posX - this.viewX;
        int dy = this.posY - this.viewY;
        if (fastPan) {
            // The fast pan steps 20 in x and 10 in y only once the target nears the edge of the
            // window around the view centre, so the view follows without centring.
            if (dx - 20 < -originX) {
                this.viewX -= 20;
            } else if (dx + 20 > originX) {
                this.viewX += 20;
            }
            if (dy - 10 < -originY) {
                this.viewY -= 10;
            } else if (dy + 10 > originY) {
                this.viewY += 10;
            }
        } else {
            // Closer than one step snaps the view to the target, so it cannot pass it and swing
            // back.
            if (Math.abs(dx) < moveSpeed) {
                this.viewX = this.posX;
            } else if (dx > 0) {
                this.viewX += moveSpeed;
            } else {
                this.viewX -= moveSpeed;
            }
            if (Math.abs(dy) < moveSpeed) {
                this.viewY = this.posY;
            } else if (dy > 0) {
                this.viewY += moveSpeed;
            } else {
                this.viewY -= moveSpeed;
            }
        }
        // The view is clamped after moving; visibleCount serves as the bottom limit.
        if (this.viewX < this.boundLeft) {
            this.viewX = this.boundLeft;
        } else if (this.viewX > this.boundRight) {
            this.viewX = this.boundRight;
        }
        if (this.viewY < this.boundTop) {
            this.viewY = this.boundTop;
        } else if (this.viewY > this.visibleCount) {
            this.viewY = this.visibleCount;
        }
        // No change means the pan is over: mode 23 goes on to the state saved by startMoveTo, and
        // modes 8 and 18 restart the scan.
        if (oldViewX == this.viewX && oldViewY == this.viewY) {
            if (mode == 23) {
                this.changeState(this.nextState);
                this.updateSelection();
                return;
            }
            if (mode == 8 || mode == 18 && this.state == 12) {
                setScanStart(0);
            }
            return;
        }
        // Redraw only when the view moved, so a still camera costs nothing.
        this.refreshView();
    }

    private void startMoveTo(Battle target, int next) {
        this.nextState = next;
        // The marker jumps to the target at once; moveTowardTarget then pans to it in mode 23 and
        // goes to next on arrival.
        chosenUnit.posX = target.posX;
        chosenUnit.posY = target.posY;
        chosenUnit.syncPosition();
        this.changeState(23);
    }

    private void refreshView() {
        // viewX/viewY are the screen centre, so the top-left corner is taken back by
        // originX/originY.
        mapView.moveView(this.viewX - originX, this.viewY - originY);
        this.centerOn(40, 40);
    }

    public static short queueTone(int slot, short x, short y) {
        // A slot that is still playing is left alone; -1 tells the caller nothing was queued.
        if (slot >= 0 && !hasSound(soundSlots[slot])) {
            short[] script = soundSlots[slot];
            // Index 6 is read before the reset and folded to 0 when above 1, so callers only ever
            // get -1, 0, 1 or a value of 0 or below taken from the script.
            short result = script[6];
            // Restart from the first command with no wait and no loops done; [3] and [4] keep the
            // place that set it off.
            script[0] = 7;
            script[2] = 0;
            script[1] = 0;
            script[3] = x;
            script[4] = y;
            if (result > 1) {
                return 0;
            }
            return result;
        }
        return -1;
    }

    public static boolean hasSound(short[] script) {
        // Only a script whose read position is above 0 counts as playing; a null slot counts as
        // silent.
        if (script != null && script[0] > 0) {
            return true;
        }
        return false;
    }

    // Script layout: [0] read position, [1] wait ticks, [2] loop count, [5] loop limit; commands start at index 7.
    private void playSoundQueue(int slot) {
        // A slot equal to lastSound is skipped and is not advanced here.
        if (slot == this.lastSound) {
            return;
        }
        boolean stepped = false;
        short[] script;
        if ((script = soundSlots[slot]) != null && script[0] > 0) {
            // The pre-decrement makes a wait of 0 run the next command on this tick; each command
            // then loads its own wait, so several zero-wait commands run back to back in one call.
            while (--script[1] == -1) {
                stepped = true;
                if (this.toneActive) {
                    this.toneNames = null;
                    this.toneActive = false;
                }
                // Reaching the array end means the pass is finished: the loop count is bumped and
                // the script either stops (read position 0) or rewinds to index 7 for another
                // pass.
                if (script[0] == script.length) {
                    // A loop limit of 0 or less never stops the script, so such a script repeats
                    // until something else clears it.
                    if (++script[2] >= script[5] && script[5] > 0) {
                        script[0] = 0;
                        // Only the script stored in goalY or sfxId hands control on to
                        // processCommands when it stops; both markers are cleared first so it
                        // cannot fire twice.
                        if (slot == goalY || slot == sfxId) {
                            goalY = -1;
                            sfxId = -1;
                            this.processCommands();
                        }
                        return;
                    }
                    script[0] = 7;
                    script[1] = 0;
                }
                // Every command starts with two shorts, the opcode and the wait to apply after it;
                // the operands follow, and each case must consume exactly its own count or later
                // reads drift.
                short command = script[script[0]++];
                // The wait is read before the operands on purpose, so a command that sets its wait
                // to 0 lets the loop go on to the next command at once.
                script[1] = script[script[0]++];
                switch (command) {
                    case 1:
                        {
                            short textIndex = script[script[0]++];
                            // Operand 2 of command 1 sets the tone flag: 0 clears it, 1 sets it,
                            // any other value leaves it unchanged.
                            switch (script[script[0]++]) {
                                case 0:
                                    this.toneActive = false;
                                    break;
                                case 1:
                                    this.toneActive = true;
                                    break;
                                default:
                                    break;
                            }
                            short textParam = script[script[0]++];
                            // Both operands are read inside the argument list; Java evaluates
                            // arguments left to right, so the text key is read before the script
                            // moves past it.
                            this.showText(LoadScreen.getText(script[script[0]++], textIndex), textParam);
                            break;
                        }
                    case 3:
                        if (script[script[0]++] == 1) {
                            isRunning = true;
                        } else {
                            isRunning = false;
                        }
                        // Level 0 resets the first unit of each view as the wait, initial and
                        // focus units.
                        if ((levelNumber = script[script[0]++]) == 0) {
                            this.initialUnit = this.waitUnit = dialogView.pileAt(0);
                            this.focus = battleView.pileAt(0);
                        }
                        break;
                    case 4:
                        {
                            short scriptId = script[script[0]++];
                            short placement;
                            switch (placement = script[script[0]++]) {
                                case 0:
                                    this.partner.posX = 45 - this.partner.getLeftWidth();
                                    this.partner.posY = 2 + getAdvance(2) + 3;
                                    break;
                                case 1:
                                    this.partner.posX = screenWidth - 10 - 40 - this.partner.getRightWidth();
                                    this.partner.posY = DemoScreen.height - 4 - 3 - 6 - 6;
                                    break;
                                case 2:
                                    this.partner.posX = 45 - this.partner.getLeftWidth();
                                    this.partner.posY = 2 + getAdvance(2) + 3 + 4;
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                    {
                                        int rowHeight = getAdvance(0) + 1;
                                        this.partner.posX = 5 + getHudX();
                                        // Placements 3 to 5 stack rows under y = 40; with an
                                        // advance of 9 the row height is 10, so placement 4 gives
                                        // 40 + 10 + 5 = 55, the middle of the second row.
                                        this.partner.posY = 40 + rowHeight * (placement - 3) + rowHeight / 2;
                                        break;
                                    }
                                default:
                                    break;
                            }
                            // A negative script id hides the partner and still applies the
                            // placement above.
                            if (scriptId >= 0) {
                                this.partner.active = true;
                                this.partner.setScript(scriptId);
                                break;
                            }
                            this.partner.active = false;
                            break;
                        }
                    case 5:
                        // Column and row operands are read left to right, in the same order
                        // setHitFlag takes them.
                        setHitFlag(script[script[0]++], script[script[0]++], false);
                        break;
                    case 6:
                        {
                            byte unitType = (byte) script[script[0]++];
                            Battle view = dialogView;
                            if (unitType == 18) {
                                view.addUnit(unitType, true);
                            } else {
                                view.addUnit(unitType, false);
                            }
                            this.setTextFromBytes(new byte[]{unitType}, 32);
                            this.counter++;
                            break;
                        }
                    case 8:
                        {
                            short groupId = script[script[0]++];
                            boolean show;
                            if (script[script[0]++] > 0) {
                                show = true;
                            } else {
                                show = false;
                            }
                            // Groups 11 to 13 are looked up among neighbors; every other id is
                            // looked up among buttons.
                            if (groupId != 11 && groupId != 12 && groupId != 13) {
                                setGroupVisible(this.buttons, groupId, show);
                                break;
                            }
                            setGroupVisible(this.neighbors, groupId, show);
                            break;
                        }
                    default:
                        break;
                }
                // While holdFrame is set the wait is forced to 0, so the whole rest of the script
                // runs in this one call.
                if (this.holdFrame) {
                    script[1] = 0;
                }
            }
            // If no command ran this tick, the wait that was just decremented is reset to 0 so the
            // next call does run one.
            if (this.holdFrame && !stepped) {
                script[1] = 0;
            }
        }
    }

    private static void setGroupVisible(Battle[] group, short groupId, boolean show) {
        for (int i = 0; i < group.length; ++i) {
            if (group[i].id == groupId) {
                group[i].active = show;
                if (show && isRunning) {
                    group[i].setScript(1);
                }
                break;
            }
        }
    }

    private static void setHitFlag(int col, int row, boolean on) {
        int count = hitCells.length;
        for (int i = 0; i < count; i += 2) {
            int cell;
            // Slot -1 marks an empty pair. A position packs the column in bits 0-11 and the row in
            // bits 12-23; only the first match is changed.
            if ((cell = hitCells[i]) != -1 && ((cell & 0xfff) == col && (cell & 0xfff000) >> 12 == row)) {
                if (on) {
                    // Bit 20 of the info word is the armed flag that checkHitTarget tests as bit 5
                    // of info >> 15.
                    hitCells[i + 1] |= 0x100000;
                    return;
                }
                hitCells[i + 1] &= ~0x100000;
                return;
            }
        }
    }

    // Each hit cell takes two ints: packed position and script slot, then packed size and flags.
    public static int checkHitTarget(Unit unit) {
        // Cells are 20 pixels square, so a unit at (45, 61) is in column 2, row 3.
        int col = ((Battle) unit).posX / 20;
        int row = ((Battle) unit).posY / 20;
        int count = hitCells.length;
        int index = 0;
        int flags = 0;
        // Every path moves the index by two, so the loop keeps to position/info pairs; the array
        // length must be even.
        while (index < count) {
            int cell;
            if ((cell = hitCells[index++]) == -1) {
                index++;
                continue;
            }
            int info = hitCells[index++];
            int left = cell & 0xfff;
            int top = (cell & 0xfff000) >> 12;
            // The slot is the top byte; the mask keeps it in 0-255, so the below-zero test never
            // removes a cell.
            int scriptSlot = cell >> 24 & 0xff;
            // Height uses info bits 0-5 and width bits 6-11, so an area is at most 63 cells on
            // each side.
            int height = info & 0x3f;
            int width = (info & 0xfc0) >> 6;
            // Disarmed cells are skipped; flags is cleared so a skipped last cell does not leak
            // into the result.
            if (((flags = info >> 15) & 0x20) == 0) {
                flags = 0;
                continue;
            }
            if (scriptSlot < 0 || col < left || row < top || col >= left + width || row >= top + height) {
                flags = 0;
                continue;
            }
            // Only the first armed cell under the unit counts; bits 0, 1 and 2 are tried in that
            // order and any other armed cell plays its slot's script.
            if ((flags & 1) != 0) {
                // moveMask keeps one bit per unit slot, so slots past 31 are out of range for an
                // int mask.
                moveMask |= 1 << unit.slot;
                unit.endTurn();
                unit.deactivate();
                statusView.changeState(17);
            } else if ((flags & 2) != 0) {
                moveMask |= 1 << unit.slot;
            } else if ((flags & 4) != 0) {
                if (mode != 18) {
                    moveMask = dialogView.cycleIndex;
                } else {
                    statusView.setVisible(false);
                }
                // A bit-2 cell disarms itself, so it fires only once until armed again.
                setHitFlag(col, row, false);
            } else {
                queueTone(scriptSlot, (short) left, (short) top);
            }
            break;
        }
        return flags;
    }

    public void centerOn(int width, int height) {
        this.paintRect(this.viewX, this.viewY, width, height);
    }

    public void paintRect(int x, int y, int width, int height) {
        resetScan();
        // Width and height grow by originX/originY, so the bounds area covers the screen half-size
        // plus the given margin around (x, y).
        width = originX + width;
        height = originY + height;
        for (int i = 0; i < this.buttons.length; i++) {
            this.buttons[i].updateBounds(x, y, width, height);
        }
        for (int i = 0; i < this.backUnits.length; i++) {
            this.backUnits[i].updateBounds(x, y, width, height);
        }
        dialogView.updateChildBounds(x, y, width, height);
        battleView.updateChildBounds(x, y, width, height);
        setScanStart(0);
    }

    private void updateMachine() {
        // AI turn machine: each call does at most one step and sets the state for the next frame;
        // 14 moves on to the next unit and ends the side's turn when none remain.
        switch (this.state) {
            case 0:
                if (pendingState.isSupport()) {
                    this.setAiState(4);
                    return;
                }
                if (pendingState.hasWeapon() && !this.quitting) {
                    if (pendingState.partner == null) {
                        this.setAiState(1);
                        return;
                    }
                    this.setAiState(3);
                    return;
                }
                if (pendingState.canMove()) {
                    this.setAiState(7);
                    return;
                }
                pendingState.endTurn();
                this.setAiState(14);
                return;
            case 1:
                if (isRunning && (levelNumber == 56 || levelNumber == 59)) {
                    pendingState.partner = getUnit((byte) 7);
                    this.advanceScript();
                } else {
                    pendingState.pickWeapon();
                }
                this.setAiState(3);
                return;
            case 2:
                {
                    Battle target = pendingState.target = dialogView.findTarget(pendingState);
                    int distance = Unit.manhattan(((Battle) pendingState).cellX, ((Battle) pendingState).cellY, target.cellX, target.cellY);
                    pendingState.chooseStrongestTarget(distance);
                    this.setAiState(3);
                    return;
                }
            case 3:
                if (pendingState.partner != null) {
                    if (pendingState.partner.active) {
                        if (pendingState.countTargets() > 0) {
                            this.setAiState(6);
                            return;
                        }
                        if (pendingState.canMove()) {
                            this.setAiState(7);
                            return;
                        }
                        // Ending without a move is allowed only when the last state was neither 0
                        // nor 1; from those it tries state 2 to pick a target first.
                        if (this.prevState != 0 && this.prevState != 1) {
                            pendingState.endTurn();
                            this.setAiState(14);
                            if (isRunning && (levelNumber == 30 || levelNumber == 36)) {
                                this.advanceScript();
                            }
                            return;
                        }
                        this.setAiState(2);
                        return;
                    }
                    pendingState.startAttack(null);
                    this.setAiState(13);
                    return;
                }
                this.quitting = true;
                this.setAiState(14);
                return;
            case 4:
                if (pendingState.collectTargets(4) > 0) {
                    this.setAiState(5);
                    return;
                }
                if (pendingState.canMove()) {
                    this.setAiState(7);
                    return;
                }
                pendingState.endTurn();
                this.setAiState(14);
                if (isRunning && levelNumber == 8) {
                    this.advanceScript();
                    return;
                }
                break;
            case 5:
                // States 5 and 6 take the first queued unit, so the queue must be filled by the
                // earlier target count.
                this.initialUnit = (Unit) queue.elementAt(0);
                pendingState.assist(this.initialUnit);
                this.setAiState(14);
                return;
            case 6:
                {
                    Unit victim = (Unit) queue.elementAt(0);
                    this.initialUnit = victim;
                    int distance = Unit.manhattan(((Battle) pendingState).cellX, ((Battle) pendingState).cellY, ((Battle) victim).cellX, ((Battle) victim).cellY);
                    // When the partner's reach passes the distance, there is a 30% chance to
                    // reposition before attacking.
                    if (pendingState.partner.kind > distance && randomBelow(100) < 30 && pendingState.canMove()) {
                        this.setAiState(7);
                        return;
                    }
                    if (victim.isProtected() && pendingState.partner.canSwitchTarget()) {
                        if (queue.size() > 1) {
                            for (int i = 0; i < queue.size(); i++) {
                                Unit other;
                                // A protected victim is swapped for the first unprotected one in
                                // the queue; if all are protected the unit gives up attacking.
                                if (!(other = (Unit) queue.elementAt(i)).isProtected()) {
                                    pendingState.startAttack(other);
                                    this.setAiState(13);
                                    return;
                                }
                            }
                        }
                        this.quitting = true;
                        if (!pendingState.canMove()) {
                            pendingState.endTurn();
                        }
                        this.setAiState(14);
                        return;
                    }
                    pendingState.startAttack(victim);
                    this.setAiState(13);
                    return;
                }
            case 7:
                {
                    Unit mover = pendingState;
                    // Fills Unit.highlights with the reachable cells that the node searches below
                    // choose from.
                    mover.markReachable(mover.moveRange(), 14);
                    switch (pendingState.behavior) {
                        case 1:
                        case 2:
                            {
                                boolean sameColumn = pendingState.behavior == 1;
                                this.lastNode = findFarthestNode(((Battle) pendingState).cellX, ((Battle) pendingState).cellY, sameColumn, false);
                                this.setAiState(11);
                                return;
                            }
                        case 6:
                            this.setAiState(10);
                            return;
                        case 7:
                            if (isRunning) {
                                if (levelNumber == 8) {
                                    this.lastNode = new Node(18, 25, 0, null);
                                    this.setAiState(11);
                                    return;
                                }
                                if (levelNumber == 20) {
                                    this.lastNode = new Node(18, 21, 0, null);
                                    this.setAiState(11);
                                    pendingState.behavior = 4;
                                    return;
                                }
                                // Scripted behavior 7 on other levels leaves the state unchanged,
                                // so this step runs again next frame.
                                return;
                            }
                            pendingState.behavior = 4;
                            return;
                        default:
                            this.setAiState(8);
                            return;
                    }
                }
            case 8:
                {
                    // The target is looked up again every third frame, or when there is none.
                    if (pendingState.target == null || --pendingState.retargetDelay == 0) {
                        pendingState.retargetDelay = 3;
                        pendingState.target = dialogView.findTarget(pendingState);
                    }
                    Battle target = pendingState.target;
                    Unit.manhattan(((Battle) pendingState).cellX, ((Battle) pendingState).cellY, target.cellX, target.cellY);
                    this.setAiState(9);
                    return;
                }
            case 9:
                if (pendingState.canMove()) {
                    Battle target = pendingState.target;
                    int distance = Unit.manhattan(((Battle) pendingState).cellX, ((Battle) pendingState).cellY, target.cellX, target.cellY);
                    byte reach;
                    if (pendingState.partner != null) {
                        reach = pendingState.partner.kind;
                    } else {
                        reach = pendingState.baseRange;
                    }
                    int keepAway;
                    if (pendingState.behavior == 4) {
                        keepAway = 0;
                    } else {
                        if (pendingState.behavior == 5) {
                            this.lastNode = findFarthestNode(target.cellX, target.cellY, true, true);
                            this.setAiState(11);
                            return;
                        }
                        // Out of reach: 80% chance to close to reach - 1. In reach: 20% chance to
                        // back off to reach - 1. Otherwise units with no weapon may move away by
                        // twice their range.
                        if (reach > 0 && reach < distance && randomBelow(100) < 80) {
                            keepAway = reach - 1;
                        } else if (reach > distance && randomBelow(100) < 20) {
                            keepAway = reach - 1;
                        } else {
                            if (pendingState.hasWeapon() || !pendingState.isMobile() || randomBelow(100) >= 20) {
                                pendingState.endTurn();
                                this.setAiState(14);
                                return;
                            }
                            keepAway = pendingState.moveRange() * 2;
                        }
                    }
                    this.lastNode = findNodeAtDistance(target.cellX, target.cellY, keepAway);
                    if (this.lastNode != null) {
                        this.setAiState(11);
                        return;
                    }
                    pendingState.endTurn();
                    this.setAiState(14);
                    return;
                }
                pendingState.endTurn();
                this.setAiState(14);
                return;
            case 11:
                // A path of 1 or less means no real move, so the turn ends.
                if (pendingState.planPath(this.lastNode.col, this.lastNode.row) > 1) {
                    this.setAiState(12);
                    return;
                }
                pendingState.endTurn();
                this.setAiState(14);
                return;
            case 12:
                if (pendingState.followPath()) {
                    if (this.cardSuit == 3) {
                        checkHitTarget(pendingState);
                    }
                    this.setAiState(14);
                    return;
                }
                break;
            case 13:
                pendingState.updateAttack();
                if (pendingState.isAttackDone()) {
                    this.timer = 0;
                    pendingState.partner = null;
                    this.setAiState(14);
                    return;
                }
                break;
            case 14:
                if (pendingState.advanceToNext()) {
                    this.setAiState(0);
                    return;
                }
                this.timer = 0;
                pendingState.endTurn();
                this.nextState = 3;
                this.changeState(24);
                break;
            default:
                break;
        }
    }

    private void setAiState(int next) {
        this.prevState = this.state;
        this.state = next;
        // Entering the attack state sets the timer to 60.
        if (next == 13) {
            this.timer = 60;
        }
    }

    private static Node findNodeAtDistance(int col, int row, int minDistance) {
        int best = Integer.MAX_VALUE;
        Node found = null;
        for (int i = 0; i < Unit.highlights.size(); i++) {
            Node node = (Node) Unit.highlights.elementAt(i);
            int distance;
            // Picks the nearest node farther than minDistance, not counting the unit's own cell.
            if ((distance = Unit.manhattan(col, row, node.col, node.row)) > minDistance && distance < best
                    && (node.col != ((Battle) pendingState).cellX || node.row != ((Battle) pendingState).cellY)) {
                best = distance;
                found = node;
            }
        }
        if (found == null && Unit.highlights.size() > 1) {
            Vector nodes = Unit.highlights;
            // The fallback never picks the last highlight, because the bound is size - 1.
            found = (Node) nodes.elementAt(randomBelow(nodes.size() - 1));
        }
        return found;
    }

    private static Node findFarthestNode(int col, int row, boolean sameColumn, boolean anyLine) {
        int best = 0;
        Node found = null;
        for (int i = 0; i < Unit.highlights.size(); i++) {
            Node node = (Node) Unit.highlights.elementAt(i);
            int distance;
            // Matches on the same column or the same row, or any node when anyLine is set; ties
            // keep the first found.
            if ((anyLine || sameColumn && col == node.col || !sameColumn && row == node.row) && (distance = Unit.manhattan(col, row, node.col, node.row)) > best) {
                best = distance;
                found = node;
            }
        }
        return found;
    }

    public static int randomBelow(int bound) {
        // % keeps the sign of nextInt and abs makes it positive, giving 0 to bound-1; bound must
        // be above 0.
        return Math.abs(rng.nextInt() % bound);
    }

    // Star entries: bits 0-11 hold x, bits 12-23 y, bits 24-30 a per-star value.
    public static void initStars() {
        for (int i = 0; i < 100; i++) {
            int x = randomBelow(screenWidth);
            int y = randomBelow(screenHeight);
            // Depth starts at 0, so every star is respawned at the bottom until it wraps once.
            starPositions[i] = y << 12 | x;
        }
    }

    public static void drawStars(Graphics g, int width, int height, int length) {
        g.setColor(11184895);
        for (int i = 0; i < 100; i++) {
            int star;
            int x = (star = starPositions[i]) & 0xfff;
            // The 0x7f mask keeps the shift away from the sign bit.
            int depth = (star & 0x7f000000) >> 24;
            int y = (star & 0xfff000) >> 12;
            // Stars drift 2 left and 8 down per frame; x wraps sideways, and y resets to 0 once
            // past height less twice the depth, with a fresh depth.
            x -= 2;
            y += 8;
            if (x < 0 || x > width) {
                x = (x + width) % width;
            }
            if (y > height - (depth << 1)) {
                depth = rng.nextInt() & 0x7f;
                g.setColor(13684960);
                g.fillRect(x, y, 2, 2);
                g.setColor(11184895);
                y = 0;
            } else {
                g.drawLine(x - 1, y, x, y - length);
            }
            // Packs back into the same layout as initStars.
            starPositions[i] = x | y << 12 | depth << 24;
        }
    }

    private void advanceScript() {
        // levelNumber goes up before the switch, so the cases name the step being entered.
        switch (++levelNumber) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
            case 16:
            case 18:
            case 19:
            case 21:
            case 22:
            case 25:
                {
                    queueTone(levelNumber, (short) 0, (short) 0);
                    return;
                }
            case 20:
                this.viewX -= 25;
                this.viewY -= 20;
                this.refreshView();
                return;
            case 23:
                this.viewX += 40;
                this.viewY -= 10;
                this.refreshView();
                return;
            case 29:
            case 30:
            case 31:
            case 33:
            case 35:
            case 37:
            case 39:
            case 41:
                {
                    // Steps 29 to 41 play slots 2 to 14, step 30 giving slot 3.
                    queueTone(levelNumber - 27, (short) 0, (short) 0);
                    break;
                }
            case 43:
            case 50:
                isRunning = false;
                return;
            case 46:
            case 49:
                {
                    // Steps 46 and 49 play slots 2 and 5.
                    queueTone(levelNumber - 44, (short) 0, (short) 0);
                    return;
                }
            case 57:
                {
                    queueTone(levelNumber - 56, (short) 0, (short) 0);
                    return;
                }
            case 61:
                {
                    queueTone(pendingScript, (short) 0, (short) 0);
                    return;
                }
            default:
                break;
        }
    }
}
