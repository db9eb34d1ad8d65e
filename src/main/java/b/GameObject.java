package b;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameObject implements PlayerListener {
    public static int frameDivisor = 20;
    public int value;
    public int cycleIndex;
    public int fontMode;
    public int align;
    public byte[] rawData;
    public int iconId;
    public int posX;
    public int posY;
    public int worldX;
    public int[] tableData;
    public Image sheet;
    public static Image playerImage;
    public static int frameWidth;
    public int worldY;
    public byte kind;
    public Unit activeUnit;
    public boolean active;
    public boolean ready;
    public boolean paused;
    public boolean marked;
    public boolean dirty;
    public boolean modeFlag;
    public boolean moreItems;
    public boolean hasMoved;
    public GameObject[] itemsA;
    public GameObject[] itemsB;
    public GameObject[] neighbors;
    public short rightCount;
    public short leftCount;
    public boolean locked;
    public static GameObject[] itemList;
    public static Unit targetUnit;
    public static Unit focusUnit;
    public static DemoScreen mainCanvas;
    public Widget hitBox;
    public Widget closeBox;
    public byte cardRank;
    public byte cardSuit;
    public byte baseFrame;
    public byte counter;
    public byte baseAttack;
    public byte phase;
    public byte layer;
    public GameObject overlayPanel;
    public short[][] spriteTable;
    public int offsetX;
    public int id;
    public byte[][] layoutSizes;
    public int contentHeight;
    public int currentScriptId;
    public int instanceCount;
    public static GameObject[] units;
    public static int[] indexCache;
    public static byte[] buffer;
    public static Graphics graphics;
    public LoadScreen loadScreen;
    public static int pressTicks;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static GameObject currentBattle;
    public static Random rng;
    public String[] textLines;
    public static int goalX;
    public static int goalY;
    public static int sfxId;
    public static int pendingScript;
    public static int scrollX;
    public static int cursorY;
    public static int gameType1;
    public static GameObject primaryPanel;
    public static GameObject secondaryPanel;
    public Unit selectedSprite;
    public Unit secondSprite;
    public static Unit pendingSprite;
    public static GameObject mainPanel;
    public static GameObject backdrop;
    public static GameObject appendPanel;
    public static GameObject worldView;
    public static int[] frameData;
    public int score;
    public int maxScore;
    public static int mode;
    public int previousMode;
    public static int moveTicks;
    public Unit selectedAttacker;
    public static int cooldownA;
    public static int cooldownB;
    public String[] textItems;
    public int delayTicks;
    public int levelType;
    public int skipCount;
    public static boolean isRunning;
    public static int levelNumber;
    public static int resourceId;
    public static int appState;
    public static int hudTop;
    public static char[] charBuffer;
    public static byte[] sheetBytes;
    public static byte[][] tileData;
    public static byte[] levelBytes;

    private void drawSelectionMarker() {
        boolean showMarker = false;
        int selectionIconId = -1;
        GMIDlet.drawImageById(47, 0, DemoScreen.height, Graphics.LEFT | Graphics.BOTTOM);
        switch (gameType1) {
            case 1:
                showMarker = true;
                selectionIconId = 4;
                break;
            case 2:
                switch (mode) {
                    case 1:
                    case 25:
                    case 37:
                        showMarker = true;
                        break;
                    case 2:
                    case 19:
                    case 22:
                    case 33:
                        selectionIconId = 2;
                        break;
                    case 5:
                        // Outside a running game, or after level 44, state 5 shows the action icon
                        // only when a second action plus a first or alternate action is available.
                        if (activeUnit.hasSecondAction() && (activeUnit.hasFirstAction() ||
                                activeUnit.hasAltAction())
                                && (!isRunning || levelNumber > 44)) {
                            selectionIconId = 2;
                        }
                        break;
                    case 6:
                    case 7:
                    case 10:
                    case 12:
                        if (!isRunning || levelNumber > 44) {
                            selectionIconId = 2;
                        }
                        break;
                    case 32:
                        showMarker = true;
                        break;
                }
                break;
        }
        if (showMarker) {
            graphics.setColor(16776992);
            graphics.fillArc(centerX - 3, DemoScreen.height - 7, 6, 6, 0, 360);
            graphics.setColor(0);
            graphics.drawArc(centerX - 4, DemoScreen.height - 8, 8, 8, 0, 360);
        }
        if (selectionIconId > -1) {
            GMIDlet.drawRegion(GMIDlet.images[45], screenWidth - 1 - 16 + 5, DemoScreen.height - 12, 7, 1, selectionIconId, 0);
        }
    }

    private void drawState() {
        int cameraX = -(worldX - centerX);
        int cameraY = -(worldY - centerY);
        if (cooldownA > 0) {
            --cooldownA;
            // Screen shake: while cooldownA counts down, the camera is jittered by a random offset
            // of up to 4 pixels on each axis.
            cameraX += randomBelow(5);
            cameraY += randomBelow(5);
        }
        // While running, state 1 is never drawn as such; the state saved before the text was shown
        // is restored.
        if (isRunning && mode == 1)
            mode = previousMode;

        switch (mode) {
            case 1:
                worldView.drawView(-cameraX, -cameraY);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (previousMode == 7)
                    Unit.drawEffects(cameraX, cameraY);
                drawAll(neighbors, cameraX, cameraY);
                mainPanel.drawFrame(cameraX, cameraY);
                break;
            case 7:
                worldView.drawView(-cameraX, -cameraY);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                Unit.drawEffects(cameraX, cameraY);
                drawAll(neighbors, cameraX, cameraY);
                mainPanel.drawFrame(cameraX, cameraY);
                break;
            case 10:
            case 12:
                worldView.drawView(-cameraX, -cameraY);
                graphics.setClip(0, 0, screenWidth, screenHeight);

                drawAll(neighbors, cameraX, cameraY);
                Unit.drawEffects(cameraX, cameraY);

                mainPanel.drawFrame(cameraX, cameraY);
                break;
            case 18:
                worldView.drawView(-cameraX, -cameraY);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawAll(neighbors, cameraX, cameraY);

                if (levelType == 12)
                    Unit.drawEffects(cameraX, cameraY);
                break;
            case 19:
                graphics.setColor(0);
                // Full-screen states paint over everything and return early, so the shared
                // overlays after the switch are skipped.
                graphics.fillRect(0, 0, DemoScreen.width, DemoScreen.height);
                drawMessageBox(LoadScreen.getText(3, 4) + " " + score);
                return;
            case 22:
                graphics.setColor(0);
                graphics.fillRect(0, 0, DemoScreen.width, DemoScreen.height);
                drawMessageBox(DemoScreen.texts[57] + ": " +
                        (score + 1));
                return;
            case 32:
            case 33:
                graphics.setColor(0);
                graphics.fillRect(0, 0, DemoScreen.width, DemoScreen.height);
                drawItemList();
                return;
            case 37:
                graphics.setColor(0);
                graphics.fillRect(0, 0, DemoScreen.width, DemoScreen.height);
                primaryPanel.pileByType(baseAttack).show(currentScriptId);
                return;
            default:
                worldView.drawView(-cameraX, -cameraY);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawAll(neighbors, cameraX, cameraY);
                mainPanel.drawFrame(cameraX, cameraY);
                break;
        }
        updateAll(cameraX, cameraY);

        if (selectedSprite != null) {
            selectedSprite.paintInfo(true);
            if (mode != 18) {
                backdrop.drawFrame(((GameObject) selectedSprite).posX + cameraX, ((GameObject) selectedSprite).posY + ((GameObject) selectedSprite).layoutSizes[0][2] + cameraY);
            }
        }
        if (secondSprite != null)
            secondSprite.paintInfo(false);
        if (cooldownB > 0) {
            --cooldownB;
            drawStars(graphics, screenWidth, screenHeight, 2);
        }

        switch (mode) {
            case 5:
                drawMenuPanels(false);
                break;
            case 6:
                drawMenuPanels(true);
                openSelectedMenu();
                break;
            case 14:
                if (activeUnit.hasResult)
                    showStatusText(targetUnit);
                break;
            case 16:
                applySelectedAction();
                // In state 16 the action list is drawn; outside a running game it then goes on to
                // the delayed status text of state 18.
                if (isRunning)
                    break;
                // falls through to the delayed status text
            case 18:
                if (pendingSprite != null && delayTicks > 0) {
                    --delayTicks;
                    showStatusText(pendingSprite);
                }
                break;
        }

        // On the last scene, while score is below 10, a bar shows the 10 - score points still
        // needed; it is hidden while a text box or results screen is up.
        if (DemoScreen.levelIndex == LoadScreen.sceneCount - 1 && score < 10 && textLines == null
                && mode != 22 && mode != 19) {
            int indicatorWidth = 40;
            int indicatorX = screenWidth - indicatorWidth - 4;
            Unit.drawBar(indicatorX, 4, indicatorWidth, 4, 65280, 10 - score, 10);
            indicatorX--;
            graphics.fillTriangle(indicatorX - 8, 0, indicatorX, 0, indicatorX - 4, 4);
            graphics.fillTriangle(indicatorX - 8, 9, indicatorX, 9, indicatorX - 4, 4);
        }
        if (isRunning) {
            if (overlayPanel != null) {
                overlayPanel.animate();
                overlayPanel.drawFrame(0, 0);
            }
            if (textLines != null) {
                // A pending text while running forces state 1, and the switch above turns that
                // back into previousMode on the next frame.
                mode = 1;
            }
        }
    }


    private void showStatusText(Unit sprite) {
        String text = sprite.getName() + " " + LoadScreen.getText(3, 6) + " " + sprite.getStatus();
        // Levels 61 and 62 keep the status box at the default vertical position; all others place
        // it just above the bottom bar.
        if (levelNumber != 61 && levelNumber != 62)
            align = 3;
        else
            align = 0;
        cycleIndex = Graphics.LEFT | Graphics.TOP;
        fontMode = 0;
        drawTextLines(graphics, wrapText(text, 122, 0));
    }

    /**
     * Width of the widest of the four menu entries, plus a small margin.
     */
    private static int computeMaxItemWidth() {
        int maxStringWidth = 0;
        for (int k = 0; k < 4; ++k) {
            int stringWidth;
            if ((stringWidth = stringWidth(0, LoadScreen.getText(3, k))) > maxStringWidth)
                maxStringWidth = stringWidth;
        }
        return maxStringWidth + 2;
    }

    private void drawMenuPanels(boolean left) {
        int lineSpacing = getAdvance(0) + 1;
        int left1 = 5;
        int top = 40;
        int panelWidth = computeMaxItemWidth();
        int panelHeight = lineSpacing * 4;
        drawPanel(left1, top, panelWidth, panelHeight,
                kind, lineSpacing, left);
        for (int k = 0; k < 4; ++k) {
            int mode2 = 0;
            // Entries 0 and 1 are drawn in font mode 1 when the unit lacks the matching action.
            if (k == 0 && !activeUnit.hasFirstAction() || k == 1 && !activeUnit.hasSecondAction())
                mode2 = 1;
            String messageText = LoadScreen.getText(3, k);
            // When the unit uses its alternate first action, entry 0 shows text 9 instead, and it
            // is enabled only if that alternate action exists.
            if (k == 0 && activeUnit.altFirstAction) {
                if (activeUnit.hasAltAction())
                    mode2 = 0;
                messageText = LoadScreen.getText(3, 9);
            }
            drawString(mode2, messageText, left1, top, (Graphics.LEFT | Graphics.TOP));
            top += lineSpacing;
        }
    }

    private void openSelectedMenu() {
        primaryPanel.drawUnitInfo(60, cardRank, activeUnit);
    }

    private void applySelectedAction() {
        primaryPanel.drawUnitList(10, cardRank, itemList, itemList.length, itemList.length + 1, targetUnit);
    }

    private void drawMessageBox(String text) {
        int boxWidth = screenWidth - (2 << 1);
        int boxHeight = currentScriptId + 2;
        fillFrame(2, 2, boxWidth, currentScriptId);
        drawString(2, text, screenWidth / 2, 6, (Graphics.HCENTER | Graphics.TOP));
        int cardTop = 6 + (getAdvance(2) + 2);
        int cardLeft = 2 + boxWidth / 4;
        primaryPanel.layoutUnits(cardLeft, cardTop, boxHeight, contentHeight);
        cardLeft = 2 + boxWidth / 4 * 3;
        secondaryPanel.layoutUnits(cardLeft, cardTop, boxHeight, contentHeight);

        int arrowTop = 13;
        int arrowLeft = 2 + screenWidth - (2 << 1) - 7;
        if (contentHeight > 0)
            GMIDlet.drawRegionById(3, arrowLeft, arrowTop, 1, 2, 0, 0);
        if (Math.max(primaryPanel.totalHeight, secondaryPanel.totalHeight) - contentHeight > instanceCount)
            GMIDlet.drawRegionById(3, arrowLeft, boxHeight - GMIDlet.getImageHeight(3), 1, 2, 0, 1);
    }

    /**
     * Draws a framed panel; when yinfo is not negative, the row yinfo is highlighted
     * and marked with arrows on both sides.
     */
    public static void drawPanel(int left, int top,
                                 int width, int height, int yinfo, int itemHeight, boolean right) {
        // The frame grows by 4 pixels left and right and 10 pixels top and bottom around the
        // content, so callers pass the content rectangle.
        left -= 4;
        top -= 10;
        width += 8;
        height += 20;

        Graphics g = graphics;

        if (right)
            g.setColor(9084834);
        else
            g.setColor(14137984);
        graphics.fillRect(left, top, width, height);

        if (yinfo > -1) {
            if (right)
                GMIDlet.graphics.setColor(6123636);
            else
                GMIDlet.graphics.setColor(10384182);
            // The highlighted row begins 10 pixels below the grown top, where the content starts,
            // plus yinfo rows of itemHeight.
            GMIDlet.graphics.fillRect(left,
                    (top + (yinfo * itemHeight)) + 4 + 6,
                    width, itemHeight);
        }

        if (right)
            graphics.setColor(13684944);
        else
            graphics.setColor(16777215);
        graphics.drawRect(left, top, width, height);

        if (yinfo > -1) {
            int newY = (top + (yinfo * itemHeight)) + 4;
            // The side arrows are 7 pixels tall and are centred vertically in the highlighted row.
            GMIDlet.drawRegionById(44, left - 2, newY + (itemHeight - 7) / 2 + 6, 2, 1, 0, 0);
            GMIDlet.drawRegionById(44, (left + width) - 4 + 2, newY + (itemHeight - 7) / 2 + 6, 2, 1, 1, 0);
        }

        GMIDlet.drawRegionById(43, left - 2, top - 2, 2, 2,
                0, 0);
        GMIDlet.drawRegionById(43, (left + width) - 7 + 2, top - 2, 2, 2, 1, 0);
        GMIDlet.drawRegionById(43, left - 2, (top + height) - 7 + 2, 2, 2, 0, 1);
        GMIDlet.drawRegionById(43, (left + width) - 7 + 2, (top + height) - 7 + 2, 2, 2, 1, 1);

    }

    public static void fillFrame(int x, int y, int width, int height) {
        graphics.setColor(14137984);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(16777215);
        graphics.drawRect(x, y, width, height);
    }

    /**
     * @return the y position below the last drawn line, or 0 when there are no lines
     */
    private int drawTextLines(Graphics graphics, String[] lines) {
        if (lines == null)
            return 0;

        int lineCount = lines.length;
        int lineHeight = getAdvance(fontMode);
        // The box is 10 pixels taller than its lines, and 5 more when it has fewer than 3 lines.
        int lineLength = lineCount * lineHeight + 10;
        if (lineCount < 3)
            lineLength += 5;
        int textX = (screenWidth - 124) / 2;
        int textY = (DemoScreen.height - lineLength) / 2;
        // align picks the vertical place: 0 centred, 1 top, 2 bottom, 3 bottom leaving 12 pixels
        // for the bar.
        if (align == 2)
            textY = DemoScreen.height - lineLength;
        else if (align == 1)
            textY = 0;
        else if (align == 3)
            textY = DemoScreen.height - lineLength - 12;
        fillFrame(textX, textY, 124, lineLength);

        textY += 5;

        if (iconId != -1)
            drawString(2, LoadScreen.getText(1,
                    iconId), textX, textY, Graphics.LEFT | Graphics.BOTTOM);
        // Centred text uses the screen centre as x and moves down 7 pixels to account for the
        // VCENTER anchor.
        if (cycleIndex == (Graphics.HCENTER | Graphics.VCENTER)) {
            textX = centerX;
            textY += 7;
        } else
            textX += 2;
        for (int j = 0; j < lineCount; ++j) {
            drawString(fontMode, lines[j], textX, textY, cycleIndex);
            textY += lineHeight;
        }
        return textY;
    }

    private void drawItemList() {
        fillFrame(2, 3, screenWidth - (2 << 1), currentScriptId);

        int textY = 8;
        int lineHeight = getAdvance(2);
        int rowHeight = getAdvance(0);

        for (int k = 0; k < textLines.length; k++) {
            drawString(2, textLines[k], screenWidth / 2, textY, (Graphics.HCENTER | Graphics.TOP));
            textY += lineHeight;
        }

        textY += lineHeight; // y of the first entry
        int halfArrowSize = GMIDlet.getImageHeight(3) / 2;
        // Rows fit between the first entry and 3 pixels above the frame bottom. When more remain
        // after baseFrame, a down arrow is drawn and moreItems is set so scrolling can advance.
        int linesPerScreen = (currentScriptId - 3 - textY) / rowHeight;

        int lineCount0 = textItems.length - baseFrame;
        moreItems = false;
        if (lineCount0 >= linesPerScreen) {
            if (lineCount0 > linesPerScreen) {
                GMIDlet.drawRegionById(3, centerX - GMIDlet.getImageWidth(3), 3 + currentScriptId - halfArrowSize, 1, 2, 0, 1);
                moreItems = true;
            }
            lineCount0 = baseFrame + linesPerScreen;
        }

        if (baseFrame > 0) {
            GMIDlet.drawRegionById(3, centerX, 3 + currentScriptId - halfArrowSize, 1, 2, 0, 0);
        }

        for (int j = baseFrame; j < lineCount0; j++) {
            // A leading '#' marks a heading, drawn without the '#' in font 1.
            if (textItems[j].startsWith("#")) {
                drawString(1, textItems[j].substring(1), 3, textY, (Graphics.LEFT | Graphics.TOP));
            } else {
                drawString(0, textItems[j], 3, textY, (Graphics.LEFT | Graphics.TOP));
            }
            textY += rowHeight;
        }

    }

    public void setText(String id, int iconId2) {
        if (id == null) {
            textLines = new String[1];
            // A null id produces a placeholder line and leaves iconId unchanged.
            this.textLines[0] = new String("Missing text");
        } else {
            iconId = iconId2;
            this.textLines = wrapText(id, 120, 0);
        }

        cycleIndex = Graphics.LEFT | Graphics.TOP;
        fontMode = 0;
        align = 0;

        if (gameType1 == 2) {
            // previousMode is not overwritten by state 1, so stacked texts still return to the
            // state from before the first text.
            if (mode != 1) {
                previousMode = mode;
            }
            changeState(1);
        }
    }

    private void setTextCompact(String textData) {
        cycleIndex = Graphics.HCENTER | Graphics.VCENTER;
        fontMode = 1;
        this.align = 0;
        this.iconId = -1;
        this.textLines = wrapText(textData, 120, 1);

        if (gameType1 == 2) {
            if (mode != 1)
                previousMode = mode;
            changeState(1);
        }
    }

    private void clearText() {
        this.textLines = null;
        this.iconId = -1;
    }

    private void setTextFromBytes(byte[] item, int i) {
        baseFrame = 0;

        Vector strings = new Vector();
        for (int j = 0; j < item.length; j++) {
            getUnit(item[j]).appendInfo(strings, 112, 0);
        }
        // The final element added by appendInfo is dropped; this needs at least one element, so an
        // empty item array throws here.
        strings.removeElementAt(strings.size() - 1);

        textItems = new String[strings.size()];
        strings.copyInto(textItems);

        textLines = wrapText(LoadScreen.getText(4, (i == 32 ? 1 : 2)),
                screenWidth - 6, 2);
        if (i == 32) {
            changeState(i);
        }
    }

    public void resetGame() {
        stopSound();
        currentBattle = this;
        isRunning = false;
        score = 0;
        cursorY = 0;
        // maxScore starts out unlimited; a tag-1 record in the level data replaces it with a limit
        // from 0 to 255.
        maxScore = Integer.MAX_VALUE;
        cardSuit = 0;
        goalX = -1;
        goalY = -1;
        sfxId = -1;
        pendingScript = -1;
        id = -1;
        posX = 0;
        posY = 0;

        ((DemoScreen) loadScreen).requestRepaint();
        screenWidth = (DemoScreen.width);
        screenHeight = (DemoScreen.height);
        centerX = (screenWidth >> 1);
        centerY = (screenHeight >> 1);
        active = true;
        mode = 0;
        if (gameType1 == 2) {
            loadResources();
            chooseNextScreen();
        }
        begin();
        pressTicks = 0;

        dirty = false;
        paused = false;
        LoadScreen.exitRequested = false;
    }

    private void chooseNextScreen() {
        mainPanel.active = true;
        // When a saved game is loading and it has a base attack, state 37 is shown first, unless
        // modeFlag is set.
        if (LoadScreen.loading && baseAttack != -1 && !modeFlag) {
            changeState(37);
            return;
        }
        if (modeFlag && !DemoScreen.invertControls) {
            baseAttack = -1;
            goalX = -1;
            secondaryPanel.rebuildList();
            primaryPanel.refreshAll();
            changeState(3);
            return;
        }
        if (LoadScreen.loading) {
            // When a saved game is loading, state 33 is used only if the secondary panel has
            // entries; otherwise state 2 is used.
            if (secondaryPanel.entries.length > 0) {
                changeState(33);
                return;
            }
            changeState(2);
        } else {
            changeState(2);
        }
    }

    private void loadResources() {
        GameObject k;
        hasMoved = false;

        loadScreen.addProgress(6);
        try {
            if (playerImage == null) {
                createBuffer(screenWidth, screenHeight);
            }

            byte[] backgroundIds = {1, 1, 1, 1, 1, 1, 1, 1};
            if (GMIDlet.images[5] == null) {
                // The background file name is taken from the level index, so indexes beyond the 8
                // table entries would throw and end up in the catch below.
                String backgroundName = "/bg" + backgroundIds[DemoScreen.levelIndex];
                DataInputStream stream = new DataInputStream(
                        getClass().getResourceAsStream(
                                (backgroundName.startsWith("/") ? "/b" : "/b/") + backgroundName));
                GMIDlet.readImage(stream, 5);
                stream.close();
            }

            loadScreen.addProgress(6);

            String path = "/bb";
            DataInputStream is = new DataInputStream(getClass().getResourceAsStream((path.startsWith("/") ? "/b" : "/b/") + path));
            // Each resource file holds one block per level, so the blocks before the current level
            // index are skipped first.
            GMIDlet.skipFrames(is, DemoScreen.levelIndex);


            worldView = new GameObject(screenWidth,
                    screenHeight);
            worldView.load(is);
            is.close();

            loadScreen.addProgress(6);

            worldView.setBounds(0, 0, 1, 1);
            worldView.sheet = GMIDlet.images[5];
            // The sheet width is divided into frameDivisor equal frames; a 200-pixel sheet with
            // the default 20 gives frames 10 pixels wide.
            frameWidth = worldView.sheet.getWidth() / frameDivisor;

            path = "/lx";
            is = new DataInputStream(getClass().getResourceAsStream((path.startsWith("/") ? "/b" : "/b/") + path));
            GMIDlet.skipFrames(is, DemoScreen.levelIndex);

            loadScreen.addProgress(6);
            is.readShort();
            is.readByte();
            mainPanel.posX = (is.readShort());
            mainPanel.posY = (is.readShort());
            mainPanel.prepare();
            loadScreen.addProgress(6);
            is.readByte();
            short j3 = is.readShort();
            // tagged level settings
            while (--j3 >= 0) {
                byte j4;
                switch (is.readByte()) {
                    case 0:
                        cardSuit = is.readByte();
                        moveTicks = 0;
                        break;
                    case 1:
                        maxScore = is.readByte() & 0xFF;
                        break;
                    case 2:
                        goalX = is.readShort();
                        break;
                    case 3:
                        loadUnit(j4 = is.readByte());
                        refresh();
                        overlayPanel = new GameObject(units[j4]);
                        overlayPanel.ready = true;
                        break;
                    case 4:
                        goalY = is.readShort();
                        break;
                    case 5:
                        sfxId = is.readShort();
                        break;
                    case 6:
                        id = is.readByte();
                        break;
                    case 7:
                        hasMoved = is.readBoolean();
                        break;
                    case 9:
                        pendingScript = is.readShort();
                        break;
                    case 10:
                        is.readByte();
                        break;

                    case 11:
                        is.readBoolean();
                        break;
                    case 12:
                        baseAttack = is.readByte();
                        break;
                }
            }

            loadScreen.addProgress(6);

            // Goal and sound settings read from the level only survive when a saved game is
            // loading or the inverted-controls option is on; otherwise they go back to -1.
            if (!LoadScreen.loading && !DemoScreen.invertControls) {
                goalX = -1;
                goalY = -1;
                sfxId = -1;
            }

            short j12 = is.readShort();
            primaryPanel = new GameObject(is);
            secondaryPanel = new GameObject(is);

            loadScreen.addProgress(6);
            readPrefetch(is);
            loadScreen.addProgress(6);
            is.readByte();
            // Each frame record takes two ints: the first holds the raw int, the second packs an
            // unsigned short in bits 0-15 and a byte in bits 16-23. For example, short 0x0102 and
            // byte 0x10 give 0x100102.
            frameData = new int[(j12 = is.readShort()) << 1];
            for (int i = 0; i < j12; i++) {
                frameData[i * 2] = is.readInt();
                frameData[i * 2 + 1] = ((is.readShort() & 65535)
                        | (is.readByte() & 255) << 16);
                // For a fresh, non-running start on level index 0 or 2, bit 20 (0x100000) is
                // cleared in every packed entry; that bit comes from the top bit-group of the
                // packed byte.
                if (!LoadScreen.loading && !isRunning && (DemoScreen.levelIndex == 0 || DemoScreen.levelIndex == 2))
                    frameData[i * 2 + 1] &= ~0x100000;
            }
            loadScreen.addProgress(6);
            is.readShort();
            // The short read here counts two-byte entries, so shifting it left by one skips that
            // many bytes; for example, 5 entries skip 10 bytes.
            is.skip(is.readShort() << 1);
            is.readShort();

            itemsA = readObjectArray(is, false);
            loadScreen.addProgress(6);
            itemsB = readObjectArray(is, true);
            loadScreen.addProgress(6);
            neighbors = readObjectArray(is, false);
            loadScreen.addProgress(6);
            Unit g;
            short numChars = is.readShort();
            // Units are built from the stream only when no saved game is being restored. When one
            // is, the unit records are left unread, and that is harmless only because the stream
            // is closed right after.
            if (!LoadScreen.loading || LoadScreen.savedGame == null) {
                for (int i2 = 0; i2 < numChars; ++i2) {
                    g = new Unit(is);
                    // Team 0 goes to the primary panel and every other team to the secondary
                    // panel. A type-7 unit on the last scene also marks unit 14 first.
                    if (g.team == 0)
                        primaryPanel.addSprite(g);
                    else if (g.type == 7 && DemoScreen.levelIndex == LoadScreen.sceneCount - 1) {
                        //Modify config for the last level
                        Unit lastMap = getUnit((byte) 14);
                        lastMap.mark();
                        secondaryPanel.addSprite(g);
                    } else
                        secondaryPanel.addSprite(g);
                }
            }
            loadScreen.addProgress(6);
            is.close();

            loadScreen.addProgress(6);

            loadState();
            loadScreen.addProgress(6);

            scrollX = 0;
            // The vertical cursor starts at the negated cycleIndex of the world view, so it sits
            // that far above the origin.
            cursorY = -worldView.cycleIndex;

            loadScreen.addProgress(6);
            loadScreen.addProgress(6);

            for (int i5 = 0; i5 < neighbors.length; ++i5)
                neighbors[i5].prepare();
            refresh();

            loadScreen.addProgress(6);
            k = primaryPanel;

            // Dealing depends on modeFlag, which chooseNextScreen also uses to pick the starting
            // state.
            if (!modeFlag) {
                k.dealRound(true);
            } else {
                k.dealRound(false);
            }
            init();
            loadScreen.addProgress(6);
        } catch (Exception e) {
            // a failed load leaves the level as far as it got
        }
    }

    /**
     * Reads a count-prefixed list of objects; with prepareAll set they are of kind 2
     * and prepared at once, otherwise of kind 1.
     */
    private static GameObject[] readObjectArray(DataInputStream dataStream, boolean
            prepareAll) throws IOException {
        int size = dataStream.readShort();
        GameObject[] objects = new GameObject[size];
        for (int i = 0; i < size; ++i) {
            objects[i] = new GameObject();
            objects[i].readFromStream(dataStream);
            objects[i].ready = true;
            if (prepareAll) {
                objects[i].kind = 2;
                objects[i].prepare();
            } else {
                objects[i].kind = 1;
            }
        }
        return objects;
    }

}
