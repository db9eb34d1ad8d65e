package b;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.media.PlayerListener;

public class Battle implements PlayerListener {
  public int animIndex;
  public int cycleIndex;
  public byte[] extraData;
  public int counter;
  public int extraValue;
  public int posX;
  public int posY;
  public int[] values;
  public static int globalValue;
  public int timer;
  public int offset;
  public byte kind;
  public short unitCount;
  public short tileX;
  public Unit selectedUnit;
  public boolean active;
  public boolean needsConfirm;
  public boolean started;
  public short tileY;
  public boolean exitRequested;
  public boolean won;
  public boolean altMode;
  public boolean dirty;
  public boolean flagged;
  public boolean canIncrease;
  public boolean hasMoved;
  public Battle[] sprites;
  public Battle[] overlays;
  public Battle[] neighbors;
  public Vector items;
  public short leftCount;
  public short round;
  public boolean aborted;
  public static Vector targets = new Vector();
  public static Battle[] choices;
  public static Unit pickerUnit;
  public static Unit targetUnit;
  public Widget mainWidget;
  public Widget auxWidget;
  public Widget extraWidget;
  public byte menuIndex;
  public byte playMode;
  public byte baseFrame;
  public byte baseAttack;
  public byte facing;
  public byte rank;
  public Battle target;
  public Battle link;
  public Battle parent;
  public int cameraX;
  public int id;
  public byte[][] grid;
  public int contentHeight;
  public int order;
  public int instanceCount;
  public static Battle[] pool;
  public static byte[] cache;
  public LoadScreen screen;
  public static int frameCount;
  public static int bonus;
  public static int savedValue;
  public static Battle popup;
  public static Random random;
  public String[] texts;
  public static short[][] prefetchData;
  public static int pendingScript;
  public static int goalY;
  public static int sfxId;
  public static int elapsed;
  public static int unitTotal;
  public static int nextScreen;
  public static Battle firstTeam;
  public static Battle secondTeam;
  public Unit enemyFocus;
  public Unit focus;
  public static Unit lastUnit;
  public static Battle cursor;
  public static Battle marker;
  public static Battle map;
  public int turn;
  public int maxTurns;
  public static int state;
  public int nextState;
  public static int actionCount;
  public Unit pickedTarget;
  public static boolean pauseRequested;
  public static long nextMoveTime;
  public int phase;
  public LsGame game;
  public boolean resolved;
  public static int[] timestamps;
  public static boolean isRunning;
  public static int levelNumber;
  public static int scrollX;
  public static int scrollY;
  public static int keyRepeat;
  public static char[] chars;
  public static byte[] buffer;
  public static byte[] widths;
  public static boolean[] visible;
  public static byte[] indices;
  public static char[] textBuffer;

  private static void readPrefetch(DataInputStream dis) throws IOException {
    int count = dis.readShort();
    // The outer count comes from a signed short, so a value above 32767 on the stream turns
    // negative and the allocation throws NegativeArraySizeException.
    prefetchData = new short[count][];
    for (int i = 0; i < prefetchData.length; i++) {
      count = dis.readShort();
      // Each entry reserves five leading slots that are left at zero, followed by count / 2 values
      // read from the stream; for example, a count of 6 gives an array of length 8 with data[5..7]
      // filled. An odd count drops its last half, and a negative count makes the array allocation
      // throw.
      short[] data = new short[5 + count / 2];
      for (int j = 5; j < data.length; j++) {
        data[j] = dis.readShort();
      }
      prefetchData[i] = data;
    }
  }

  // Releases the battle resources and picks the screen to go to next
  public void dispose() {
    popup = null;
    // The full teardown of teams, sprite arrays and the map happens only when the next screen is
    // 2. Every other path only refreshes.
    if (nextScreen == 2) {
      // The state is saved before the teams are disposed, because saveState may still read them. A
      // save is skipped when the battle was aborted, during the tutorial, and in state 37.
      if (LoadScreen.loading && !aborted
          && !isRunning && state != 37) {
        LoadScreen.script = null;
        saveState();
      }
      firstTeam.dispose2();
      firstTeam = null;
      secondTeam.dispose2();
      secondTeam = null;
      // Each slot is dequeued by its cameraX before the array is dropped. Null slots are skipped
      // by releaseUnit.
      for (int i = 0; i < sprites.length; i++) {
        sprites[i] = releaseUnit(sprites[i]);
      }
      sprites = null;
      for (int i = 0; i < overlays.length; i++) {
        overlays[i] = releaseUnit(overlays[i]);
      }
      overlays = null;
      for (int i = 0; i < neighbors.length; i++) {
        neighbors[i] = releaseUnit(neighbors[i]);
      }
      neighbors = null;
      if (target != null) {
        queueRemove(target.cameraX);
        target = null;
      }
      refresh();

      updateAllUnits();

      map = null;
    }
    refresh();

    if (LoadScreen.loading && nextScreen == 2) {
      // The run counts as resumed on a win, or when a move was made and the battle was not
      // aborted.
      if (won || (hasMoved && !aborted)) {
        LoadScreen.resumed = true;
      } else {
        LoadScreen.resumed = false;
      }

      if (LoadScreen.resumed) {
        DemoScreen.previousStage = DemoScreen.stage;
        if (id != -1) {
          // Only ids 1 and 2 advance the stage, and the stage never goes past sceneCount. Any id
          // other than -1 becomes the next screen. With id -1, the next screen is 0 once a stage
          // has been reached, otherwise 2.
          if ((id == 1 * 2 || id == 1) && DemoScreen.stage < LoadScreen.sceneCount) {
            DemoScreen.stage++;
          }
          nextScreen = id;
        } else if (DemoScreen.stage > 0) {
          nextScreen = 0;
        } else {
          nextScreen = 2;
        }
      }
    }

    System.gc();
    Thread.currentThread().yield();
  }

  private static Battle releaseUnit(Battle a) {
    if (a != null) {
      queueRemove(a.cameraX);
    }
    return null;
  }

  // Runs one frame; returns the exit flag
  public boolean update() {
    // The start-up block runs once, on the first update after frameCount exceeds 1.
    if (!started && frameCount > 1) {
      started = true;

      ((DemoScreen) screen).setActivePanel((Battle) null);
      ((DemoScreen) screen).requestRepaint();
      delay(1);

    }

      long s = System.currentTimeMillis();
      frameCount++;

       // Input and state handling are skipped while active is set, but frame pacing still runs.
       if (!active) {
         pauseRequested = false;
         if (texts == null || altMode) {
           for (int i = 0; i < prefetchData.length; i++) {
             loadSequence(i);
           }
         }
         switch (state) {
         case 1:
         if (animIndex != 0) {
            handleStartInput();
         }

         // Tutorial levels 61 and above skip painting in state 1.
         if (isRunning && levelNumber >= 61) {

           break;
         }

         paint();
         break;


         case 25:
           if (animIndex != 0) {
             animIndex = 0;
             // When a script is defined for the outcome, it plays before the transition. Otherwise
             // the battle proceeds straight away. A value of -1 marks no script.
             if (won && goalY != -1) {
               prepareTransition();
               runScript(goalY, (short) 0, (short) 0);
             } else if (!won && sfxId != -1) {
               prepareTransition();
               runScript(sfxId, (short) 0, (short) 0);

             } else {
              proceed();

             }
           }
           paint();
           break;

         case 4:
         case 7:
         case 8:
         case 10:
         case 12:
         case 14:

            if (animIndex != 0) {

              handleCursorInput();

            }

           switch (state) {
             case 8:
               if (selectedUnit.stepMove()) {
                refreshHighlights();
               if ((updateUnit(selectedUnit)&1) == 0) {
                  changeState(15);
                }
               }
               break;
             case 14:
               selectedUnit.stepAction();
               if (selectedUnit.actionDone() && bothReady()) {
                 changeState(15);
               }
              break;
           }
            paint();
            updateEffects();


                  break;


           case 5:

            if (animIndex != 0) {
              handleCommandMenu();

            }

            paint();

            break;

         case 6:

            if (animIndex != 0) {
               handleCardMenu();

            }

           paint();

            break;

        case 16:

                  if (animIndex != 0) {
                    handleTargetMenu();

                  }
                  break;

        case 18:
            processCommand();
            paint();
            updateEffects();
            break;

         case 19:


          if (animIndex != 0) {
            // Bit 1 scrolls up one page and bit 2 scrolls down one page. Any other key closes the
            // status view.
            if ((animIndex & 1) != 0) {
              if (contentHeight >= instanceCount) {
                contentHeight -= instanceCount;

              }
            } else if ((animIndex & 2) != 0) {
              // A downward scroll is allowed only while more than one page of rows remains below.
              // For example, with 10 rows, a page of 4 and an offset of 4, 10 - 4 = 6 > 4, so the
              // offset moves to 8; at offset 8, 2 is not more than 4, so it stays.
              if (Math.max(firstTeam.unitCount, secondTeam.unitCount)
                  - contentHeight > instanceCount) {
                contentHeight += instanceCount;


              }
            } else {
              closeStatus();

            }
            animIndex = 0;
          }


            paint();
            break;

        case 22:
            if (animIndex != 0) {
              handleStatusScroll();

            }

          paint();

            break;

           case 23:
            paint();
            updateEffects();
            break;

         case 24:
            paint();
            if (bothReady()) {

               changeState(nextState);

            }
            break;

         case 32:
         case 33:

            if (animIndex != 0) {
               handleResultInput();

            }
            break;

         case 37:
           // Bit 0x10 closes the action window. Any other input keeps refreshing the chosen
           // member's sprite.
           if( (animIndex & 0x10)!=0) {
             baseAttack = -1;
             closeActionWindow();
           }
           else {
             firstTeam.memberAt(baseAttack).updateSprite();
           }
           break;

         default:
            break;
         }

         // Turn-end checks run only while the battle is the next screen, in the play states below
         // 25, and outside state 1.
         if (nextScreen == 2 && state < 25 * 1 && state != 1) {
           checkTurnEnd();
         }

         ((DemoScreen) screen).requestRepaint();
      }

      // frame pacing: about 70 ms per frame
      long duration = 70;
      // Whatever is left of the 70 ms frame budget is spent waiting. For example, if the frame
      // took 25 ms, this waits 45 ms; if the frame overran, it only yields.
      long refresh = s + duration - System.currentTimeMillis();
      if (refresh > 0) {
        synchronized (this) {
          try {
             // wait() must hold this object's monitor, which is why it sits in the synchronized
             // block. An interrupt just ends the wait early.
             wait(refresh);
          } catch (InterruptedException e) {
          }
      }

      } else {
         Thread.currentThread().yield();
      }

      return exitRequested;

  }

  private void paint() {
    updateAnimations();
    cursor.updateSprite();
    marker.updateSprite();

    stepAll(neighbors);
  }

  private void checkTurnEnd() {
    // && binds tighter than ||, so this reads as three alternatives: the first team is empty and
    // actionCount differs from its cycleIndex; or the turn limit is passed; or modes 1 and 2 have
    // reserve members left. The third alternative is parenthesised as a whole.
    if (firstTeam.isEmpty() && actionCount != firstTeam.cycleIndex || turn > maxTurns
        || (playMode == 2 * 1 || playMode == 1) && firstTeam.reserveCount > 0) {
      setSelected(false);
    }
    if (playMode == 2 * 1 && state != 8 * 1) {
      for (int a = 0; a < firstTeam.unitCount; a++) {
        Unit e = firstTeam.getUnit(a);

        updateUnit(e);
      }
    }
    // The battle ends in favour of the first team when mode 0 has emptied the second team, or when
    // modes 1 to 3 have brought actionCount to the first team's cycleIndex. This runs after the
    // defeat check, so when both hold, setSelected(true) comes last.
    if (playMode == 0&&secondTeam.isEmpty()
        || playMode == 2*1&& actionCount == firstTeam.cycleIndex
        || playMode == 1 && actionCount == firstTeam.cycleIndex
        || playMode == 3*1&& actionCount == firstTeam.cycleIndex) {
      setSelected(true);
    }
  }

  public void updateTurn(boolean aP) {
    if (aP) {
      if (playMode == 0) {
        for (int a = secondTeam.members.size() - 1; a >= 0; a--) {
          Unit e = secondTeam.getUnit(a);

          e.runAi();
        }
        focus = null;
      } else {
        setSelected(aP);
      }
    } else {
      if (playMode == 0) {
        for (int a = firstTeam.members.size() - 1; a >= 0; a--) {
          Unit e = firstTeam.getUnit(a);

          e.runAi();
        }
        enemyFocus = null;
      } else {
        setSelected(aP);
      }
    }
  }

  private void handleCommandMenu() {
    if ((animIndex & 0x80) != 0) {
     pauseRequested = true;
     return;
    } else if ((animIndex & 0x01) != 0) {
      // The four command entries wrap around, from 0 to 3 and from 3 back to 0.
      if (--kind < 0) {
        kind = 3;
      }
    } else if ((animIndex & 0x02) != 0) {
      if (++kind == 4) {
        kind = 0;
      }
    } else if ((animIndex & 0x20) != 0 || (animIndex & 8) != 0) {
      // Switching units is refused during tutorial levels 43 and below.
      if (firstTeam.selectNext(false)
          && selectedUnit.canMove()
          && (selectedUnit.canUseSkill() || selectedUnit.isHealer())) {
        if (!isRunning || levelNumber > 43) {
          changeState(4);

        }
      }
    } else if ((animIndex & 0x40) != 0 && selectedUnit.canMove()
        && (selectedUnit.canUseSkill() || selectedUnit.isHealer())) {
      if (!isRunning || levelNumber > 43) {
        selectNextUnit();

      }
    } else if ((animIndex & 0x10) != 0 || (animIndex & 4) != 0) {
      if (isRunning) {
        if (!tutorialAllows()) {
          return;
        }
      }

      switch (kind) {
      case 0:
        if (selectedUnit.isHealer()) {

          changeState(13);

        } else if (selectedUnit.canUseSkill()) {
         changeState(6);
        }
        break;
      case 1:
        if (selectedUnit.canMove()) {
          changeState(7);
        }
        break;
      case 2:
        selectedUnit.standBy();
        changeState(15);
        break;


      case 3:
        changeState(22);
        break;

      }


      // the stand-by entry is not remembered as the last menu choice
      if (kind != 2) {
        selectedUnit.lastMenu = kind;
      }

      if (isRunning) {
        if (target != null) {
          target.active = false;
        }
      }
    }

    animIndex = 0;
  }

  private void handleCardMenu() {
    // Unlike the command menu, the card list clamps at both ends instead of wrapping. leftCount is
    // the number of entries.
    short l = ((Battle)firstTeam).leftCount;

    if ((animIndex & 0x80) != 0) {
      pauseRequested = true;
      return;
    } else if ((animIndex & 0x01) != 0) {
      if (--menuIndex < 0) {
        menuIndex = 0;
      }
    } else if ((animIndex & 0x02) != 0) {
      if (++menuIndex == l) {
        menuIndex = (byte) (l - 1);
      }
    } else if ((animIndex & 0x20) != 0 || (animIndex & 8) != 0) {
      if (firstTeam.selectNext(true)) {
        if (!isRunning || levelNumber > 43) {
          changeState(5);
        }
      }
    } else if ((animIndex & 0x10) != 0 ) {
      Battle com = firstTeam.cardAt(menuIndex);
      // The chosen card's flags decide the next state: 11 when confirmation is needed, 9 to pick a
      // target when it is active, and otherwise the attack is immediate.
      if (selectedUnit.canTarget(com) && isAllowed(com.kind)) {
        selectedUnit.target = com;
        if (com.needsConfirm) {
          changeState(11);
        } else {
          if (com.active) {
            changeState(9);
           } else {
            selectedUnit.attackTarget(null);
           changeState(14);
          }
        }
      }
    }

    animIndex = 0;
  }

  private void handleTargetMenu() {
    // one entry per choice plus a final cancel entry
    int insertPos = choices.length + 1;

    if ((animIndex & 0x01) != 0) {
      if (--menuIndex < 0) {
        // Moving up from the first entry wraps to the cancel entry, and moving down from the
        // cancel entry wraps to the first.
        menuIndex = (byte) (insertPos - 1);
      }
    } else if ((animIndex & 0x02) != 0) {
      if (++menuIndex == insertPos) {
        menuIndex = 0;
      }
    } else if ((animIndex & 0x10) != 0) {
      if (menuIndex < insertPos - 1) {
        pickerUnit.selectOption(menuIndex);
        Battle t2 = (Battle) targetUnit.target;
        // selectOption is expected to leave targetUnit.target holding a Battle whose link is
        // non-null.
        t2.link.order = -1;
      } else {
        targetUnit.cancelPick();
      }
      changeState(18);
    }

    animIndex = 0;
  }

  private void handleStatusScroll() {
    if ((animIndex & 0x01) != 0) {
      if (contentHeight >= instanceCount) {
        contentHeight -= instanceCount;
      }
    } else if ((animIndex & 0x02) != 0) {
      if (Math.max(firstTeam.unitCount, secondTeam.unitCount)
          - contentHeight > instanceCount) {
        contentHeight += instanceCount;
      }
    } else if ((animIndex & 0x20) != 0) {
      changeState(5);
    }

    animIndex = 0;
  }

  private void handleCursorInput() {
    if ((animIndex & 0x80) != 0) {
      pauseRequested = true;
      return;
    }

    // the cursor moves at most once every 90 ms
    long s = System.currentTimeMillis();
    if (s < nextMoveTime) {
      return;
    }
    nextMoveTime = s + 90;

    int x = ((Battle) cursor).posX;
    int y = ((Battle) cursor).posY;


    // Tiles are isometric, so each step moves 20 pixels horizontally and 10 vertically. Left and
    // right follow one diagonal, and up and down the other.
    if ((animIndex & 0x08) != 0) { // left
      ((Battle) cursor).posX -= 20;
      ((Battle) cursor).posY -= 10;


    } else if ((animIndex & 0x04) != 0) { // right
      ((Battle) cursor).posX += 20;
      ((Battle) cursor).posY += 10;


    } else if ((animIndex & 0x01) != 0) { // up
      ((Battle) cursor).posX += 20;
      ((Battle) cursor).posY -= 10;

    } else if ((animIndex & 0x02) != 0) { // down
      ((Battle) cursor).posX -= 20;
      ((Battle) cursor).posY += 10;

    } else if ((animIndex & 0x20) != 0) {
      if (isRunning && levelNumber <= 43) {
        return;
      }
      switch (state) {
      case 7:
        focusUnit(selectedUnit, 5);
        break;
      case 10:
      case 12:
        {

          Unit att = selectedUnit;
          if (selectedUnit.isHealer()) {
            focusUnit(att, 5);

          } else {
            focusUnit(att, 6);
          }
        }
        break;
      }
      // Only the handled key bit is cleared. Other bits stay set until the caller resets
      // animIndex.
      animIndex &= ~0x20;
    } else if ((animIndex & 0x40) != 0) {

      switch (state) {
      case 4:
      case 7:
        selectNextUnit();
        break;
      case 10:
        selectNextTarget();
        break;
      }

    } else if ((animIndex & 0x10) != 0) {

      switch (state) {
      case 4:
        if (firstTeam.pickAt(cursor) != null) {
          this.selectedUnit = firstTeam.selectedUnit;
          changeState(5);
        }

        break;
      case 7:
        // Outside the tutorial, picking another unit of one's own while moving goes back to unit
        // selection.
        if (firstTeam.pickAt(cursor) != null && !isRunning) {
          changeState(4);

        } else if (Unit.isHighlighted(cursor)) {


          // during the tutorial only the prescribed tile is accepted
          if (!isRunning
              || (levelNumber == 5 ? (((Battle) cursor).tileX == 16 && ((Battle) cursor).tileY == 25)
                  : (levelNumber == 20 ? (((Battle) cursor).tileX == 16 && ((Battle) cursor).tileY == 19)
                  : (levelNumber == 23 ? (((Battle) cursor).tileX == 12 && ((Battle) cursor).tileY == 20)
                  : (levelNumber != 29 || (((Battle) cursor).tileX == 20 && ((Battle) cursor).tileY == 24)))))) {

            this.selectedUnit.moveTo(((Battle) cursor).posX, ((Battle) cursor).posY);


            changeState(8);

          }
        }

        break;

      case 10:

        if (inAttackRange(cursor)) {

          if (this.selectedUnit.isHealer()) {
            this.selectedUnit.supportTarget(secondTeam.unitOn(cursor));
          } else {
            this.selectedUnit.attackTarget(cursor);

          }
          changeState(14);

        }
        break;
      }
      animIndex &= ~0x10;
    }


    if (state == 7 * 1 || state == 10 * 1) {
      Battle t = this.selectedUnit;
      t.setDirection(t.posX - ((Battle) cursor).posX, t.posY
          - ((Battle) cursor).posY, 0);
    }

    // keep the cursor inside the map
    if (((Battle) cursor).posX < -cursor.boundLeft()
        || ((Battle) cursor).posX > ((Battle) map).animIndex - cursor.getRightEdge()
        || ((Battle) cursor).posY < -cursor.getTopEdge()
        || ((Battle) cursor).posY > map.cycleIndex - cursor.getBottomEdge()) {
      ((Battle) cursor).posX = x;
      ((Battle) cursor).posY = y;
    }

    cursor.updateSprite();

    updateSelection2();
  }

  public void updateSelection2() {


    Unit highlightedUnit;
    if ((highlightedUnit = findUnitAt(cursor)) != null) {
      // Kind bit 4 marks an enemy unit. It becomes the enemy focus only in states 1, 4 and 5.
      if ((((Battle) highlightedUnit).kind & 4) != 0) {
        if (state == 1 * 1 || state == 4 * 1 || state == 5 * 1) {
          enemyFocus = highlightedUnit;
        }
        focus = null;
      } else {

        if (state == 4 * 1) {
          enemyFocus = null;
        }
        focus = highlightedUnit;
      }
    } else {

      if (state == 4 * 1 || state == 18 * 1) {
        enemyFocus = null;
      }
      focus = null;
    }


    // While moving or targeting, the cursor mode shows whether the tile can be acted on (2), lies
    // in the highlighted area (0), or neither (1).
    if (state == 7 || state == 10 || state == 8 || state == 12) {
      if (cursor.isOn(selectedUnit) && selectedUnit.isReady()
          || inAttackRange(cursor)) {
        cursor.setMode(2);
      } else {
        if (Unit.isHighlighted(cursor)) {
          cursor.setMode(0);
        } else {
          cursor.setMode(1);
        }
      }
    } else {
      refreshHighlights();
    }
  }

  private void handleStartInput() {
    if ((animIndex & 0x10) != 0) {
      prepareTransition();

      if (isRunning) {
        advanceTutorial();
      }

      // The state is assigned directly, so the entry actions in changeState do not run for
      // nextState.
      state = nextState;

      if (DemoScreen.creditsActive) {

        DemoScreen.creditLine++;
        // Credits advance one line per press. Page 5 rolls over to page 6 after 39 lines, and
        // credits end at line 102 of page 6.
        if (DemoScreen.creditPage == 5 && DemoScreen.creditLine >= 39) {

          DemoScreen.creditLine = 0;

          DemoScreen.creditPage++;

        } else if (DemoScreen.creditPage == 6 && DemoScreen.creditLine >= 102) {

          DemoScreen.creditsActive = false;

        }

        playScript(LoadScreen.getText(DemoScreen.creditPage, DemoScreen.creditLine), 0);
      }
    }
    animIndex = 0;
  }

  private void handleResultInput() {
    if ((animIndex & 0x01) != 0) {

      if (baseFrame > 0) baseFrame--;

    } else if ((animIndex & 0x02) != 0 ) {

      if (canIncrease) baseFrame++;

    } else if ((animIndex & 0x10) != 0 ) {
      prepareTransition();
      // The last stage, sceneCount - 1, restarts the battle through state 2 instead of moving on
      // to the next stage through state 38.
      if (state == 32 * 1 && DemoScreen.stage < LoadScreen.sceneCount-1) {
        changeState(38);
      } else {
        changeState(2);
      }
    }
    animIndex = 0;
  }

  // Maps a key code to the internal key bit mask
  private int mapKey(int keyCode) {
    // In text mode, most keys collapse to confirm (16) or to the four directions. Key -7 maps to
    // 32 only in state 27. In states 1, 25, 29 and 32, or when nextScreen is 0, it maps to 0; in
    // every other state it acts as confirm.
    if (texts != null && !altMode) {
      switch (keyCode) {
      case -7:
        if (state == 27) {
          return 32;
        }
        if (state != 1 && state != 25 && nextScreen != 0 && state != 32 && state != 29) {
          break;
        }
        return 0;
      case -5:
      case 0:
      case 53:
        break;
      case -4:
      case 54:
        return 4;
      case -3:
      case 52:
        return 8;
      case -2:
      case 56:
        return 2;
      case -1:
      case 50:
        return 1;
      default:
        return 0;
      }
      return 16;
    }
    switch (keyCode) {
    case -7:
      return 32;
    case -6:
      return 256;
    case -5:
    case 53:
      return 16;
    case -4:
    case 54:
      return 4;
    case -3:
    case 52:
      return 8;
    case -2:
    case 56:
      return 2;
    case -1:
    case 50:
      return 1;
    case 42:
      return 128;
    case 48:
      return 64;
    default:
      return 0;
    }
  }

  private void selectNextUnit() {
    Unit s;
    if ((s = nextInList(firstTeam.members, firstTeam.selectedUnit, false)) != null) {
      firstTeam.selectedUnit = s;
      selectedUnit = s;
      focusUnit(selectedUnit, 5);
    }
  }

  private void selectNextTarget() {
    Unit s;
    if ((s = nextInList(targets, pickedTarget, true)) != null) {
      pickedTarget = s;
      ((Battle) cursor).posX = ((Battle) s).posX;
      ((Battle) cursor).posY = ((Battle) s).posY;
      cursor.updateSprite();
      updateSelection2();
      Battle t = this.selectedUnit;
      t.setDirection(t.posX - ((Battle) cursor).posX, ((Battle) this.selectedUnit).posY
          - ((Battle) cursor).posY, 0);
    }
  }

  // Returns the unit after current in the list that is ready (or any unit when any is set)
  public static Unit nextInList(Vector list, Unit current, boolean any) {
    int size;
    // Both i and size start at the list length. i then counts down the remaining probes, so each
    // element is looked at once, starting just after the current one.
    int i = size = list.size();
    // When current is not in the list, index stays 0, so the search begins at element 1 and
    // reaches element 0 last. The index is held in a byte, so lists longer than 127 entries wrap
    // to negative indexes.
    byte index = 0;
    for (int k = 0; k < i; k++) {
      if (current == (Unit) list.elementAt(k)) {
        index = (byte) k;
      }
    }
    // With any set, this returns the element right after current, which is current itself only
    // when the list has one element. An empty list returns null.
    while (--i >= 0) {
      if (++index >= size) {
        index = 0;
      }
      if ((current = (Unit) list.elementAt(index)).isReady() || any) {
        return current;
      }
    }
    return null;
  }

  private static Unit findUnitAt(Battle place) {
    Unit s;
    if ((s = firstTeam.unitOn(place)) == null) {
      s = secondTeam.unitOn(place);
    }
    return s;
  }

  public void changeState(int newState) {
    switch (newState) {
    case 2:
      // Both teams are reset, then the first unit is selected through state 3.
      secondTeam.reset();
      firstTeam.reset();
      changeState(3);
      return;
    case 3:
      enemyFocus = null;
      if (firstTeam.selectNext(true)) {
        this.selectedUnit = firstTeam.selectedUnit;
        focusUnit(this.selectedUnit, 5);
        refreshHighlights();
        return;
      }
      // When no first-team unit is left to act, control passes to the second team (17) once every
      // animation is idle (24).
      nextState = 17;
      changeState(24);
      return;
    case 5:
      if (pendingScript >= 0) {
        runScript(pendingScript, (short) 0, (short) 0);
        pendingScript = -1;
        // A pending script takes over with state 1 and returns to state 5 when it finishes. It is
        // cleared so that it runs only once.
        newState = 1;
        nextState = 5;
      }
      kind = this.selectedUnit.lastMenu;
      break;
    case 6:
      menuIndex = 0;
      break;
    case 7:
      {
        Unit unit = this.selectedUnit;
        unit.markArea(unit.moveRange(), 14);
        break;
      }
    case 9:
      {
        pickedTarget = null;
        this.selectedUnit.prepareSkill();
        // The state must be 10 before selectNextTarget runs, so that the cursor and facing updates
        // use targeting mode.
        changeState(10);
        selectNextTarget();
        return;
      }
    case 15:
      // A unit that can still act goes back to the command menu. Otherwise it stands by and the
      // turn passes on.
      if (this.selectedUnit.isReady()) {
        changeState(5);
        return;
      }
      this.selectedUnit.standBy();
      nextState = 17;
      changeState(24);
      return;
    case 16:
      enemyFocus = pickerUnit;
      menuIndex = 0;
      break;
    case 17:
      enemyFocus = null;
      // Second-team units act one at a time. When none is left, the first team gets the next turn;
      // when neither team has units left, a new round starts.
      if (secondTeam.selectNext(true)) {
        resolved = false;
        phase = 0;
        focus = lastUnit = secondTeam.selectedUnit;
        focusUnit(lastUnit, 18);
        return;
      }
      if (firstTeam.selectNext(false)) {
        nextState = 3;
        changeState(24);
        return;
      }
      if (bothReady()) {
        changeState(19);
      }
      return;
    case 19:
      turn++;
      firstTeam.newRound();
      secondTeam.newRound();
      contentHeight = 0;
      // Only play mode 2 resets actionCount each round. Other modes accumulate it across rounds.
      if (playMode == 2) {
        actionCount = 0;
      }
      break;
    case 22:
      contentHeight = 0;
      break;
    case 33:
      playScript(secondTeam.extraData, 33);
      break;
    case 37:
      ((Battle) firstTeam.memberAt(baseAttack)).setMode(1);
      break;
    case 38:
      prepareNext();
      break;
    default:
      break;
    }
    state = newState;
    // tutorial steps that advance when a given state is entered
    if (isRunning) {
      switch (state) {
      case 5:
        if (levelNumber != 11 && levelNumber != 17 && (levelNumber != 20 || turn != 2) && (levelNumber != 24 || turn != 3)
            && levelNumber != 48 && levelNumber != 30 && levelNumber != 32 && levelNumber != 34 && levelNumber != 38
            && levelNumber != 40) {
          break;
        }
        advanceTutorial();
        return;
      case 6:
        if (levelNumber == 13) {
          advanceTutorial();
          return;
        }
        break;
      case 7:
        if (levelNumber == 3) {
          advanceTutorial();
          return;
        }
        break;
      case 10:
        if (levelNumber != 15 && levelNumber != 33) {
          break;
        }
        advanceTutorial();
        return;
      case 16:
        if (levelNumber == 60) {
          advanceTutorial();
        }
        break;
      case 18:
        if (levelNumber != 6 && levelNumber != 45) {
          break;
        }
        advanceTutorial();
        return;
      default:
        break;
      }
    }
  }

  private static boolean bothReady() {
    if (firstTeam.isIdle() && secondTeam.isIdle()) {
      return true;
    }
    return false;
  }
}
