import javax.microedition.lcdui.Graphics;

public final class SolitaireGame {
    private static final int NOP = 0;

    private int originX, originY;
    private int cardWidth, cardHeight;
    private int spacing;

    public static Animation cardSprite;
    public static int gameType;

    public int keyAction;
    public boolean playing = false;
    public static boolean hidePanel;

    public static boolean allowAnyMove = false;

    private Sprite[] columns;
    private Sprite[] extraPiles;
    private Sprite cursorMarker;
    private Sprite dragPile;

    private int[] layoutData;
    private Level owner;
    private GameCanvas resources;

    private int numColumns;
    private int[] cardPool;
    private int currentPile;
    private int selectedColumn;
    private int pickedColumn;
    private int pairPile;
    private boolean hasintihighlightcard;
    private int movePileSize;
    private boolean passtime3;

    // Power-up flags
    private boolean newPairHelper8;
    private boolean newPairHelper9;
    private boolean newPairHelper5;
    private boolean newPairHelper6;
    private boolean newPairHelper10;
    private boolean newPairHelper12;
    private boolean newPairHelper4;
    private boolean newPairHelper11;
    private boolean newPairHelper7;
    private boolean newPairHelper2;
    private boolean newPairHelper1;
    private boolean newPairHelper0;
    private boolean suitRuleRelaxed;
    private boolean newPairHelper3;

    private long powerupTimer;
    private long helpTimer;
    private long slowEvery;

    private int groupHelper;
    private int lastColumnHelper;

    private String comboName;
    private String powerupLabel;
    private String scoreAddMessage;
    private String endMessage;
    private String hintMessage;
    private String statusBarMessage;

    private int score;
    private int movePenalty;
    private int lastEmptyColumnHelper;
    private int completedSets;
    private int cardhelper4;

    private long startTime;
    private long pairStartTime;

    private boolean won;
    private boolean passed;
    private Graphics currentGraphics;
    private long lastDragTime;
    private int keyTime;

    private boolean skipCheckFirst;
    private boolean hasStartedScoreTimer;
    private boolean hasStartedStartTime;
    private long levelInfoLoaded;
    private int levelSeconds;

    private int scrollOffset;
    private int scrollOffsetHolder;
    private int scrollLimit;
    private boolean scrolling;

    private boolean needsGesture;
    private int pileHelper = -1;

    public boolean cardhelper0;
    public boolean cardhelper2;
    public boolean cardhelper3;
    public boolean cardhelper1;

    private int bestComboPoints;
    public boolean aimMode = false;

    public final void startGame(Level owner, int frame, int drawWidth, int drawHeight, int drawSpacing, GameCanvas resources) {
        this.owner = owner;
        this.resources = resources;
        Level.needsReset = false;

        cardSprite = new Animation(Animation.animations[frame]);
        cardSprite.reset();
        cardSprite.looping = true;
        cardSprite.setSequence(-1);
        cardSprite.frameIndex = NOP;

        cardWidth = drawWidth;
        cardHeight = drawHeight;
        spacing = drawSpacing;
    }

    public final void setLevel(int type) {
        int lvlIndex = type + 100;
        gameType = type;
        if (gameType >= 100) {
            lvlIndex = gameType;
            gameType = 100;
        }
        loadLevel(lvlIndex - 100);
    }

    public final void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public final void releaseResources() {
        if (cardSprite != null) {
            cardSprite.release();
        }
        if (columns != null) {
            columns = null;
        }
        if (extraPiles != null) {
            extraPiles = null;
        }
        if (dragPile != null) {
            dragPile = null;
        }
        if (cursorMarker != null) {
            cursorMarker = null;
        }
        if (cardPool != null) {
            cardPool = null;
        }
        Sprite.releasePool();
    }

    public final void paint(Graphics g) {
        render(g);
    }

    public final void handleKey(int code) {
        if (won) {
            owner.notifyHost(passed, score, gameType);
        }

        if (code == -5 || code == 53) {
            if (playing) {
                if (skipCheckFirst) {
                    if (owner.messages != null) {
                        if (owner.messages.length > owner.messageIndex + 3) {
                            owner.messageIndex += 3;
                        } else {
                            owner.messages = null;
                            owner.advanceScript();
                        }
                    }
                } else {
                    moveCursor(5);
                }
            }
        } else if (code == -2 || code == 56) {
            keyAction = 2;
        } else if (code == -1 || code == 50) {
            keyAction = 1;
        } else if (code == -4 || code == 54) {
            keyAction = 3;
        } else if (code == -3 || code == 52) {
            keyAction = 4;
        }

        if (playing && !skipCheckFirst) {
            moveCursor(keyAction);
        }
    }

    public final void handleKeyRelease(int code) {
        if (code == -2 || code == 56 || code == -1 || code == 50 || code == -4 || code == 54 || code == -3 || code == 52) {
            keyTime = NOP;
            keyAction = -1;
        }
    }

    public final void update() {
        Sprite.updateAll();

        if (playing) {
            updateScroll();
            updatePowerTimers();
            updateHint();
        }
        if (keyAction != -1 && playing && !skipCheckFirst) {
            moveCursor(keyAction);
        }
    }

    public final void loadLevel(int mode) {
        int maxX = 0;
        int maxColumn = NOP;
        layoutData = owner.readIntArray(mode);
        keyAction = -1;
        needsGesture = true;
        pileHelper = -1;
        instanceHelper0 = -1;
        cardhelper0 = false;
        cardhelper2 = false;
        cardhelper3 = false;
        cardhelper1 = false;
        scrolling = false;
        scrollOffset = NOP;
        scrollLimit = NOP;
        skipCheckFirst = false;
        hasStartedScoreTimer = false;
        hasStartedStartTime = false;
        levelInfoLoaded = -1;
        levelSeconds = -1;
        pairStartTime = -1;
        lastDragTime = -1;
        keyTime = NOP;
        won = false;
        score = NOP;
        movePenalty = NOP;
        lastEmptyColumnHelper = NOP;
        completedSets = NOP;
        cardhelper4 = NOP;
        comboName = "";
        powerupLabel = "";
        scoreAddMessage = "";
        endMessage = GameCanvas.messages[21];
        hintMessage = "";
        statusBarMessage = "";
        scoreTimer = NOP;
        newPairHelper8 = false;
        newPairHelper9 = false;
        newPairHelper5 = false;
        newPairHelper6 = false;
        newPairHelper10 = false;
        newPairHelper12 = false;
        newPairHelper4 = false;
        newPairHelper11 = false;
        newPairHelper7 = false;
        newPairHelper2 = false;
        newPairHelper1 = false;
        newPairHelper0 = false;
        suitRuleRelaxed = false;
        newPairHelper3 = false;
        groupHelper = -1;
        lastColumnHelper = -1;
        gameType = mode;
        currentPile = NOP;
        numColumns = layoutData[NOP];
        playing = true;

        Sprite.initPool(numColumns + 7, cardWidth + 2, cardHeight + 2, spacing + 4);

        cursorMarker = new Sprite(1);
        cursorMarker.initPath(2, 65);

        hasintihighlightcard = false;
        pickedColumn = -1;
        dragPile = new Sprite(3);
        dragPile.initPath(3, 50);
        dragPile.setPosition(1, NOP, dragPile.subX, dragPile.pathType);

        selectedColumn = layoutData[1];

        columns = new Sprite[numColumns];
        if (gameType == 2 || gameType == 9) {
            loadCardPool(1);
        } else if (mode == 6) {
            loadCardPool(2);
        } else if (mode == 5 || mode == 12) {
            loadCardPool(3);
        } else {
            loadCardPool(NOP);
        }

        // Each pile takes 16 ints of layout data
        int i = 1;
        for (int idx = NOP; idx < numColumns; idx++) {
            int loc6 = layoutData[i + 3];
            columns[idx] = new Sprite(3);
            columns[idx].setPosition(layoutData[i + 1], layoutData[i + 2], NOP, NOP);
            if (hasFlag(loc6, 4096)) {
                columns[idx].flipX = true;
                columns[idx].anchorX = loc6 ^ 4096;
            }

            columns[idx].initPath(layoutData[i + 3], layoutData[i + 4] + 1);
            if (hasFlag(layoutData[i + 5], 4096)) {
                columns[idx].addPoint((layoutData[i + 5] ^ 4096), NOP);
            } else {
                int facedownDepth = layoutData[i + 6];
                for (int a = NOP; a < layoutData[i + 5]; a++) {
                    columns[idx].addPoint(takeFromDeck(Math.abs(GMIDlet.randomInt(32) % cardPool.length)), (facedownDepth > NOP) ? 1 : 0);
                    facedownDepth--;
                }
            }

            columns[idx].extraValue = layoutData[i + 15];
            i += 16;
        }

        cursorMarker.setPosition(columns[selectedColumn - 1].cellX, columns[selectedColumn - 1].cellY, columns[selectedColumn - 1].pointCount - 1, columns[selectedColumn - 1].pathType);

        movePileSize = 1;
        switch (gameType) {
            case 0:
                passtime3 = false;
                break;
            case 1:
                passtime3 = false;
                break;
            case 2:
                passtime3 = false;
                break;
            case 3:
                passtime3 = false;
                break;
            case 4:
                passtime3 = false;
                break;
            case 5:
                passtime3 = false;
                break;
            case 6:
                passtime3 = false;
                break;
            case 7:
                passtime3 = false;
                break;
            case 8:
                movePileSize = 3;
                passtime3 = true;
                for (int p = NOP; p < 5; p++) {
                    columns[0].addPoint(Tables.presetC[p], 1);
                }
                shuffleColumn(NOP);
                for (int p = NOP; p < 7; p++) {
                    columns[12].addPoint(Tables.presetC[p + 5], (p == 6) ? 0 : 1);
                }
                dealToColumns(5, 8);
                for (int p = NOP; p < 7; p++) {
                    for (int h = NOP; h < p; h++) {
                        columns[6 + p].setPointY(h, 1);
                    }
                }
                break;
            case 9:
                passtime3 = false;
                for (int p = NOP; p < 17; p++) {
                    columns[35].addPoint(Tables.presetD[p], NOP);
                }
                shuffleColumn(35);
                break;
            case 10:
                passtime3 = false;
                for (int p = NOP; p < 8; p++) {
                    columns[8 + p].addPoint(Tables.presetE[p], NOP);
                }
                dealToColumns(8, 8);
                cursorMarker.setPosition(cursorMarker.cellX, cursorMarker.cellY, cursorMarker.subX + 1, cursorMarker.pathType);
                break;
            case 11:
                passtime3 = false;
                for (int p = NOP; p < 7; p++) {
                    columns[2 + p].addPoint(Tables.presetF[p], NOP);
                }
                for (int p = NOP; p < 7; p++) {
                    columns[2 + p].addPoint(Tables.presetF[7 + p], NOP);
                }
                dealToColumns(2, 7);
                break;
            case 12:
                passtime3 = false;
                for (int p = NOP; p < 10; p++) {
                    columns[5 + p].addPoint(Tables.presetG[p], NOP);
                }
                dealNewCards();
                break;
            case 13:
                if (GameCanvas.readSaveFlag(32) == 1) {
                    movePileSize = 3;
                } else {
                    movePileSize = 1;
                }
                passtime3 = true;
                break;
            case 14:
                passtime3 = false;
                break;
            default:
        }

        for (int c = NOP; c < columns.length; c++) {
            if (columns[c].cellX > maxX) {
                maxColumn = c;
                maxX = columns[c].cellX;
            }
        }

        int gameWidth = columns[maxColumn].posX + cardWidth;
        setOrigin(Level.screenWidth - gameWidth >> 1, 20);

        computeScrollThreshold();

        extraPiles = new Sprite[5];
        for (int p = NOP; p < 5; p++) {
            extraPiles[p] = new Sprite(3);
            extraPiles[p].initPath(2, 35);
        }

        startTime = System.currentTimeMillis();
        if (gameType == 8 || gameType == 10) {
            scrollColumns();
        }
    }

    // Renders one frame: piles, cursor, status bar and messages.
    private void render(Graphics g) {
        currentGraphics = g;
        drawPiles();
        g.setClip(NOP, NOP, Level.screenWidth, Level.screenHeight);
        drawCursor();
        drawStatusBar();
        drawMessages();
        if (won) {
            drawEndScreen(g);
        }
    }

    private void drawStatusBar() {
        int pw = GMIDlet.imageWidth(22);
        int ph = GMIDlet.imageHeight(22);
        int pl = NOP;
        int py = Level.screenHeight - ph - 25;
        int px = pw + 3;
        int srcOffset = pl;
        int yOff = py + (ph / 4);
        int srcX = Level.screenWidth;
        int srcY = (ph - (ph / 4)) - 3;

        int i = NOP;
        while (i < srcY) {
            currentGraphics.setColor(110 - i * 3, 110 - i * 3, 110 - i * 3);
            currentGraphics.fillRect(srcOffset, yOff + i, srcX, 1);
            i += 1;
        }
        if (!hidePanel) {
            currentGraphics.setColor(16777215);
            currentGraphics.drawRect(2, py - 1, pw + 1, ph + 1);

            GMIDlet.drawImage(22 + resources.levelStats[resources.selectedLevel][1], 3, py, 20);

            int stars = resources.levelStats[resources.selectedLevel][3];

            int h = stars >> 8;

            int l = stars & 255;

            int index = (h == 0) ? 34 : ((h == 1) ? 35 : 36);
            int position = GMIDlet.images[index].getWidth() + 1;
            for (int a = NOP; a < l; a++) {
                int offset = a * position;
                GMIDlet.drawImage(index, 3 + offset, py - 2, 36);
            }
            BitmapFont.drawString(NOP, resources.levelNames[resources.selectedLevel], px + 5 + pl, yOff, 20);
        }

        BitmapFont.drawString(pl, "" + score, Level.screenWidth - BitmapFont.measureString(pl, "" + score) - 10 + pl, yOff + pl, 20);

        GMIDlet.drawImage(43, 1, Level.screenHeight - 1, 36);
        GMIDlet.drawImage(42, Level.screenWidth - 1, Level.screenHeight - 1, 40);
    }

    private void drawEndScreen(Graphics g) {
        String[] lines = Menu.wrapText(GameCanvas.messages[169], Level.screenWidth - 20, NOP);
        int panelHeight = 100;
        if (lines.length > 1) {
            panelHeight += BitmapFont.glyphAdvance(NOP);
        }

        g.setColor(NOP, NOP, NOP);
        g.fillRect(5, Level.screenHeight - panelHeight >> 1, Level.screenWidth - 10, panelHeight);

        g.setColor(255, 255, 255);
        g.drawRect(5, Level.screenHeight - panelHeight >> 1, Level.screenWidth - 10, panelHeight);

        BitmapFont.drawString(NOP, endMessage, Level.screenWidth - BitmapFont.measureString(NOP, endMessage) >> 1, Level.screenHeight - 80 >> 1, 20);
        BitmapFont.drawString(NOP, GameCanvas.strings[32] + " : " + score, Level.screenWidth - BitmapFont.measureString(NOP, GameCanvas.strings[32] + " : " + score) >> 1, (Level.screenHeight - 80 >> 1) + 2 * BitmapFont.glyphAdvance(NOP), 20);

        for (int i = NOP; i < lines.length; i++) {
            BitmapFont.drawString(NOP, lines[i], Level.screenWidth - BitmapFont.measureString(NOP, lines[i]) >> 1, (Level.screenHeight - 80 >> 1) + (3 + i) * (BitmapFont.glyphAdvance(NOP) + 2) + 5, 20);
        }
    }

    private void drawMessages() {
        BitmapFont.drawString(NOP, comboName, Level.screenWidth - BitmapFont.measureString(NOP, comboName) >> 1, Level.screenHeight - 85 - BitmapFont.glyphAdvance(NOP), 20);

        String[] lines = Menu.wrapText(hintMessage, Level.screenWidth - 20, NOP);

        for (int i = NOP; i < lines.length; i++) {
            BitmapFont.drawString(NOP, lines[i], Level.screenWidth - BitmapFont.measureString(NOP, lines[i]) >> 1, Level.screenHeight - 85 - BitmapFont.glyphAdvance(NOP) + i * BitmapFont.glyphAdvance(NOP), 20);
        }

        BitmapFont.drawString(NOP, scoreAddMessage, Level.screenWidth - BitmapFont.measureString(NOP, scoreAddMessage) >> 1, Level.screenHeight - 85, 20);

        if (statusBarMessage.equals("")) {
            int lblWidth = BitmapFont.measureString(2, powerupLabel);
            if (lblWidth > 5) {
                currentGraphics.setColor(NOP, NOP, NOP);
                currentGraphics.fillRect(Level.screenWidth - BitmapFont.measureString(2, powerupLabel) >> 1, 2, lblWidth, BitmapFont.glyphAdvance(2));
            }
            BitmapFont.drawString(2, powerupLabel, Level.screenWidth - BitmapFont.measureString(2, powerupLabel) >> 1, 2, 20);

        } else {
            String loc5 = "";
            if (slowEvery > NOP) {
                loc5 = " 0:";
                if (helpTimer < 10) {
                    loc5 += "0";
                }
                loc5 += "" + helpTimer;
            }
            BitmapFont.drawString(2, statusBarMessage + loc5, Level.screenWidth - BitmapFont.measureString(2, statusBarMessage + loc5) >> 1, 5, 20);
        }
    }

    private void drawCursor() {
        int ox = cursorMarker.posX;
        int oy = cursorMarker.posY;
        if (hasintihighlightcard) {
            ox += 6 + 3 * (GameCanvas.iconWidth / 8);
            oy += 6;
        }
        GMIDlet.drawImage(9, originX + ox + (GameCanvas.iconWidth >> 1), originY + oy + 5 * (GameCanvas.iconHeight / 6), 20);
    }

    private void drawPiles() {
        if (passtime3) {
            drawPile(dragPile.instanceIndex);
        }
        for (int i = NOP; i < numColumns; i++) {
            drawCard(columns[i].posX, columns[i].posY, 53);
            drawPile(columns[i].instanceIndex);
        }
        drawPile(cursorMarker.instanceIndex);
        for (int i = NOP; i < 5; i++) {
            drawPile(extraPiles[i].instanceIndex);
        }
    }

    private void drawPile(int idx) {
        int count = Sprite.instances[idx].pointCount;
        int baseX = Sprite.instances[idx].posX;
        int baseY = Sprite.instances[idx].posY;
        int dx = NOP;
        int dy = NOP;
        int offX = NOP;
        int offY = NOP;

        if (idx == NOP && cursorMarker.pointCount > 1) {
            baseY += Math.abs(Sprite.instances[idx].jitterY);
        }

        if (Sprite.instances[idx].pathType == 1) {
            dx = Sprite.cellSpacing;
        } else if (Sprite.instances[idx].pathType == 2) {
            dy = Sprite.cellSpacing;
        }

        for (int i = NOP; i < count; i++) {
            if (Sprite.instances[idx].getPointY(i) == 2) {
                offX = 6;
                offY = 6;
            }
            if (Sprite.instances[idx].getPointY(i) == 1 && !newPairHelper8) {
                drawCard(baseX + dx * i + offX, baseY + dy * i + offY, 52);
            } else {
                drawCard(baseX + dx * i + offX, baseY + dy * i + offY, Sprite.instances[idx].getPointX(i));
            }

            if (skipCheckFirst && (Sprite.instances[idx].timer & 8) > NOP) {
                currentGraphics.setColor(255, NOP, NOP);
                currentGraphics.drawRect(originX + baseX + dx * i, originY + baseY + dy * i, cardWidth, cardHeight);
            } else if (hasintihighlightcard && Sprite.instances[idx].getPointY(i) == 4) {
                currentGraphics.setColor(255, NOP, NOP);
                currentGraphics.drawRect(originX + baseX + dx * i, originY + baseY + dy * i, cardWidth, cardHeight);
            }
        }
        if (skipCheckFirst && count == NOP && (Sprite.instances[idx].timer & 8) > NOP) {
            currentGraphics.setColor(255, NOP, NOP);
            currentGraphics.drawRect(originX + baseX, originY + baseY, cardWidth, cardHeight);
        }
        if (hasintihighlightcard && count == NOP && Sprite.instances[idx].timer == 4) {
            currentGraphics.setColor(255, NOP, NOP);
            currentGraphics.drawRect(originX + baseX, originY + baseY, cardWidth, cardHeight);
        }
    }

    private void drawCard(int x, int y, int code) {
        cardSprite.x = originX + x;
        cardSprite.y = originY + y;
        cardSprite.frameIndex = code;
        cardSprite.draw(NOP, NOP);
    }

    private void loadCardPool(int size) {
        int uid = Tables.tableOffsets[size];
        int h = Tables.tableData[uid];
        cardPool = new int[h];
        for (int i = NOP; i < h; i++) {
            cardPool[i] = Tables.tableData[uid + 1 + i];
        }
    }

    private int takeFromDeck(int idx) {
        int chosen = idx;
        if (cardPool == null) {
            return -1;
        }
        while (cardPool[chosen] == -1) {
            chosen += 1;
            if (chosen == cardPool.length) {
                chosen = NOP;
            }
        }
        int val = cardPool[chosen];
        cardPool[chosen] = -1;
        return val;
    }

    private void moveCursor(int direction) {
        if (won || direction <= 0) {
            return;
        }
        if (gameType == 6) {
            if ((pileHelper == 2 || pileHelper == 1) && direction != 5) {
                return;
            }
        }
        if (cursorMarker.moving) {
            return;
        }
        int offset = currentPile + 2 + (selectedColumn - 1) * 16;
        if (System.currentTimeMillis() - cursorMarker.lastUpdateTime < 300 && direction != 5 && keyTime < 2 && keyTime != NOP) {
            return;
        } else if (direction != 5) {
            keyTime += 1;
        }

        switch (direction) {
            case 1:
                if (moveCursorBack(offset, 2)) {
                    return;
                }
                offset += 6;
                placeSelection(offset, 1);
                return;
            case 2:
                if (moveCursorForward(offset, 2)) {
                    return;
                }
                offset += 7;
                placeSelection(offset, 2);
                return;
            case 3:
                if (moveCursorForward(offset, 1)) {
                    return;
                }
                offset += 8;
                placeSelection(offset, 3);
                return;
            case 4:
                if (moveCursorBack(offset, 1)) {
                    return;
                }
                offset += 9;
                placeSelection(offset, 4);
                return;
            case 5:
                activateCursor(offset);
                return;
            default:
        }
    }

    private void placeSelection(int offset, int dir) {
        int idx;

        if (!hasintihighlightcard) {
            idx = layoutData[offset] - 1;
        } else {
            idx = findColumn(dir, selectedColumn);
        }

        if (gameType == 7 && !hasintihighlightcard) {
            if (selectedColumn == 1 && dir == 3) {
                idx = 29;
            } else if (selectedColumn == 30 && dir == 4) {
                idx = NOP;
            } else {
                int tmp = pickedColumn;
                pickedColumn = -1;
                markPlayable(5000);

                idx = findColumn(dir, selectedColumn);
                pickedColumn = tmp;

                if (idx < 0) {
                    idx = 29;
                    if (columns[idx].pointCount == NOP) {
                        idx = NOP;
                    }
                }
            }
        }

        selectColumn(idx);
    }

    private void dropOnColumn(int c, int fromCol, int idx) {
        Sprite pile = Sprite.instances[idx];
        int loc2 = pile.pointCount;
        if (c != pickedColumn && fromCol > -1) {
            if (canDropOn(fromCol) || canDropOn(fromCol + 1)) {
                if (gameType == 10 && newPairHelper11 && c < 5 && columns[c - 1].pointCount == 1) {
                    newPairHelper11 = false;
                }
                if (groupHelper != -1) {
                    groupHelper = -1;
                }

                if (gameType == 11 && newPairHelper7 && c > 2 && c < 10) {
                    newPairHelper7 = false;
                }
            } else {
                return;
            }
        }
        if (gameType == 7) {
            if (columns[c - 1].pointCount > NOP && c != pickedColumn) {
                pile.removePoint(NOP);
                columns[c - 1].removePoint(columns[c - 1].pointCount - 1);
                hasintihighlightcard = false;
                if (pickedColumn == 2) {
                    c = 2;
                }
                pickedColumn = -1;

                scoreMove(c);
                aiMove();

                return;
            }
        }
        if (columns[c - 1].pathType == 4) {
            if (columns[c - 1].pointCount > NOP) {
                columns[c - 1].removePoint(NOP);
                pile.setPosition(pile.cellX, pile.cellY, NOP, pile.mode);
            }
        }
        cardhelper4 = loc2;

        for (int i = NOP; i < loc2; i++) {
            if (gameType == 4 && c > 2 && c != pickedColumn && (gameType != 4 || pickedColumn != 2) && (gameType != 4 || columns[c - 1].pointCount != NOP)) {
                movePenalty += 1;
                if (cursorMarker.instanceIndex == idx) {
                    pile.setCell(pile.cellX, pile.cellY, pile.subX - 1, pile.mode, NOP, NOP);
                }
            } else {
                columns[c - 1].addPoint(pile.getPointX(i), NOP);
            }
            if (columns[c - 1].getPointY(columns[c - 1].pointCount - 2) == 4) {
                columns[c - 1].setPointY(columns[c - 1].pointCount - 2, NOP);
            }
            if (columns[c - 1].timer == 4) {
                columns[c - 1].timer = NOP;
            }
            pile.removePoint(i);
            hasintihighlightcard = false;
        }
        // Refill the waste pile from the stock
        if (passtime3) {
            if (columns[1].pointCount == NOP && dragPile.pointCount > NOP) {
                int sta = dragPile.pointCount - movePileSize;
                int sto = movePileSize;
                if (sta < NOP) {
                    sto -= Math.abs(sta);
                    sta = NOP;
                }
                for (int a = NOP; a < sto; a++) {
                    if (dragPile.pointCount == NOP) {
                        break;
                    }
                    columns[1].addPoint(dragPile.getPointX(sta + a), NOP);
                    dragPile.removePoint(sta + a);
                }
            }
        }
        if (columns[pickedColumn - 1].getPointY(columns[pickedColumn - 1].pointCount - 1) == 1) {
            columns[pickedColumn - 1].setPointY(columns[pickedColumn - 1].pointCount - 1, NOP);
        }

        scoreMove(c);
        aiMove();

        if (gameType == 8 || gameType == 10) {
            scrollColumns();
        }
        if (gameType == 4) {
            resetSuitColumns();
        }
    }

    private boolean canDropOn(int selectedColumn) {
        return isValidMove(cursorMarker.getPointX(NOP), columns[this.selectedColumn - 1].getPointX(cursorMarker.subX - (cursorMarker.subX > NOP ? 1 : NOP)), selectedColumn, this.selectedColumn);
    }

    private boolean isValidMove(int codeFrom, int codeTo, int fromColumn, int toColumn) {
        int v2f = suitOf(codeFrom);
        int v2t = suitOf(codeTo);
        int v1f = rankOf(codeFrom);
        int v1t = rankOf(codeTo);
        int c1f = colorOf(codeFrom);
        int c1t = colorOf(codeTo);
        int caseID = layoutData[fromColumn + 12];

        boolean canMove = true;
        if (allowAnyMove) {
            return true;
        }

        if (gameType == 4 && pickedColumn == 2 && toColumn != 1) {
            return true;
        }

        if (codeFrom == 5000) {
            return true;
        }

        if (codeFrom > 53) {
            v1f = -1000;
            c1f = -1000;
            v2f = -1000;
        }
        if (codeTo == 200) {
            v1t = 1000;
            c1t = 1000;
            v2t = 1000;
        }

        if (gameType == 7) {
            if (v1f + 1 + (v1t + 1) == 13) {
                if (codeTo != 200) {
                    return true;
                }
            }
        }

        if (newPairHelper7 && toColumn > 2 && toColumn < 10) {
            return true;
        }

        if (caseID == 0) {
            return false;
        }

        if (caseID == -1) {
            return true;
        }

        if (gameType == 4) {
            if (v1f == 0) {
                v1f = 14;
            }
            if (v1t == 0) {
                v1t = 14;
            }
        }

        // Target must be exactly one rank higher
        if (hasFlag(caseID, 2)) {
            if (v1f + 1 != v1t) {
                canMove = false;
            }
        }

        // Target must be of higher rank
        if (hasFlag(caseID, 1)) {
            if (v1t <= v1f) {
                canMove = false;
            }
        }

        // Target must be exactly one rank lower
        if (hasFlag(caseID, 8)) {
            if ((v1f - 1 != v1t)) {
                if (newPairHelper1 || newPairHelper0) {
                    if ((v1f + 1 == v1t) && (toColumn > 5)) {
                        canMove = true;
                    } else {
                        canMove = false;
                    }
                } else {
                    canMove = false;
                }
            } else {
                if (gameType == 12) {
                    if (newPairHelper1) {
                        canMove = false;
                    }
                }
            }
        }

        // Target must be of lower rank
        if (hasFlag(caseID, 4)) {
            if (v1t >= v1f) {
                canMove = false;
            }
        }

        // Same rank rule
        if (hasFlag(caseID, 16)) {
            if (v1t != v1f) {
                canMove = false;
            }
        }

        // Alternating color rule
        if (hasFlag(caseID, 64)) {
            if (c1t == c1f) {
                canMove = false;
            }
        }

        // Same color rule
        if (hasFlag(caseID, 32)) {
            if (c1t != c1f) {
                canMove = false;
            }
        }

        // Same suit rule
        if (hasFlag(caseID, 128)) {
            if (v2t != v2f) {
                if (!suitRuleRelaxed || (toColumn <= 5)) {
                    canMove = false;
                }
            }
        }

        // Only onto an empty pile, optionally starting with a given rank
        if (hasFlag(caseID, 4096)) {
            int ruleRank = (caseID ^ 4096);

            if (newPairHelper11 && gameType == 10 && ruleRank == 0) {
                if (toColumn < 5) {
                    if (columns[toColumn - 1].pointCount == 1) {
                        return true;
                    }
                }
            }

            if (codeTo != 200) {
                canMove = false;
            } else {
                canMove = true;
            }

            if (ruleRank > 0) {
                if (v1f != (ruleRank - 1)) {
                    canMove = false;
                }
            }

            if (gameType == 2 | gameType == 9) {
                if ((columns[toColumn - 1].cellY == 4) && (pickedColumn != 36) && ((columns[pickedColumn - 1].cellY != groupHelper))) {
                    canMove = false;
                }
            }
        }

        // Cards from the given code upwards may always be placed
        if (hasFlag(caseID, 16384)) {
            if (codeFrom >= (caseID ^ 16384)) {
                canMove = true;
            }
        }

        // Row-based placement for game types 2 and 9
        if (gameType == 2 | gameType == 9) {
            if (((columns[toColumn - 1].cellY + 1) != columns[pickedColumn - 1].cellY) && (toColumn < 37)
                    && (pickedColumn != 36) && (toColumn > 7 ? (columns[pickedColumn - 1].cellY != groupHelper) : true)) {
                canMove = false;
            }
            if (pickedColumn == 36) {
                if (columns[toColumn - 1].cellY != 4) {
                    canMove = false;
                }
            }
        }
        return canMove;
    }

    private int suitOf(int card) {
        return card / 13;
    }

    private int rankOf(int card) {
        return card % 13;
    }

    private int colorOf(int card) {
        int loc0 = suitOf(card);
        if (loc0 != 0 && loc0 != 3) {
            return 0;
        } else {
            return 1;
        }
    }

    private boolean hasFlag(int data, int mask) {
        if ((data & mask) > NOP) {
            return true;
        } else {
            return false;
        }
    }

    private void dealNewCards() {
        int totalCards = NOP;
        int cols = 4;
        if (gameType == 5) {
            cardPool = new int[52];
        } else {
            cols = 5;
            cardPool = new int[62];
        }
        for (int i = NOP; i < cardPool.length; i++) {
            cardPool[i] = -1;
        }
        for (int c = NOP; c < 12; c++) {
            int loc12 = columns[5 + c].pointCount;
            for (int cc = NOP; cc < loc12; cc++) {
                cardPool[totalCards] = columns[5 + c].getPointX(cc);
                columns[5 + c].removePoint(cc);
                totalCards += 1;
            }
        }
        if (totalCards <= 5 && totalCards > 0) {
            cols = totalCards / 2;
        }
        for (int c = NOP; c < 12; c++) {
            int cc = NOP;
            while (cc < cols && totalCards != NOP) {
                columns[5 + c].addPoint(takeFromDeck(Math.abs(GMIDlet.randomInt(32) % cardPool.length)), NOP);
                totalCards -= 1;
                cc += 1;
            }
            if (totalCards == 1) {
                columns[5 + c].addPoint(takeFromDeck(Math.abs(GMIDlet.randomInt(32) % cardPool.length)), NOP);
                return;
            }
        }
    }

    private void dealToColumns(int c, int num) {
        int[] colCard = new int[num];
        int totalCards = NOP;
        cardPool = new int[100];

        for (int i = NOP; i < cardPool.length; i++) {
            cardPool[i] = -1;
        }

        for (int i = NOP; i < num; i++) {
            int loc9 = columns[c + i].pointCount;
            colCard[i] = loc9;
            for (int cc = NOP; cc < loc9; cc++) {
                cardPool[totalCards] = columns[c + i].getPointX(cc);
                columns[c + i].removePoint(cc);
                totalCards += 1;
            }
        }

        int currentTotal = totalCards;
        for (int i = NOP; i < num; i++) {
            for (int cc = NOP; cc < colCard[i] && totalCards != NOP; cc++) {
                columns[c + i].addPoint(takeFromDeck(Math.abs(GMIDlet.randomInt(32) % currentTotal)), NOP);
                totalCards -= 1;
            }
        }
    }

    private void shuffleColumn(int c) {
        int loc5 = columns[c].pointCount;
        for (int i = NOP; i < loc5; i++) {
            columns[c].swapPoints(i, Math.abs(GMIDlet.randomInt(32) % loc5));
        }
    }

    private void loadPileLayout() {
        int i = NOP;
        int col = NOP;
        int tbl[] = null;
        int mins = NOP;
        switch (gameType) {
            case 10:
                mins = 3;
            case 0:
                tbl = Tables.presetJ;
                break;
            case 11:
                mins = 3;
            case 1:
                tbl = Tables.presetK;
                break;
            case 9:
                mins = 3;
            case 2:
                tbl = Tables.presetL;
                break;
            case 3:
                tbl = Tables.presetM;
                break;
            case 4:
                tbl = Tables.presetN;
                break;
            case 12:
                mins = 3;
            case 5:
                tbl = Tables.presetO;
                break;
            case 6:
                tbl = Tables.presetP;
                break;
            case 7:
                tbl = Tables.presetQ;
                break;
            case 8:
                mins = 3;
            case 13:
                tbl = Tables.presetH;
                break;
            case 14:
                tbl = Tables.presetI;
                break;
            default:
        }
        for (int j = NOP; j < columns.length - mins; j++) {
            int loc4 = columns[j].pointCount;
            for (int p = NOP; p < loc4; p++) {
                columns[j].removePoint(p);
            }
        }
        for (int g = NOP; g < columns.length - mins; g++) {
            int loc3 = tbl[i + 1];
            for (int h = NOP; h < tbl[i]; h++) {
                if ((col = tbl[i + 2 + h]) == -1) {
                    col = NOP;
                }
                columns[g].addPoint(col, ((loc3 > NOP) ? 1 : NOP));
                if (loc3 > NOP) {
                    loc3 -= 1;
                }
            }
            i += tbl[i] + 2;
        }
    }

    private void resetSuitColumns() {
        if (skipCheckFirst) {
            return;
        }
        for (int i = NOP; i < 5; i++) {
            columns[1 + i].timer = NOP;
            for (int p = NOP; p < columns[1 + i].pointCount; p++) {
                columns[1 + i].setPointY(p, NOP);
            }
        }
    }

    private int findLowestCard() {
        int idx = -1;
        int s = -1;
        int c = NOP;
        int n = NOP;
        if (gameType == 13 || gameType == 8) {
            c = 6;
            n = 7;
            if (columns[NOP].pointCount > NOP || columns[1].pointCount > NOP || dragPile.pointCount > NOP) {
                won = false;
            }
        } else if (gameType == 0 || gameType == 10) {
            c = 8;
            n = 8;
        } else if (gameType == 14) {
            c = 4;
            n = 7;
        }
        for (int i = NOP; i < n; i++) {
            int loc5 = columns[c + i].pointCount;
            if (loc5 > NOP) {
                int r = rankOf(columns[c + i].getPointX(loc5 - 1));
                if (s == -1 || r < s) {
                    s = r;
                    idx = c + i;
                }
            }
        }
        if (gameType == 0 || gameType == 10) {
            for (int i = NOP; i < 4; i++) {
                int loc5 = columns[i].pointCount;
                if (loc5 > NOP) {
                    int r = rankOf(columns[i].getPointX(loc5 - 1));
                    if (s == -1 || r < s) {
                        s = r;
                        idx = i;
                    }
                }
            }
        }
        return idx;
    }

    private void scrollColumns() {
        int first = NOP;
        int last = NOP;
        int a = NOP;
        switch (gameType) {
            case 8:
                first = 6;
                last = 13;
                break;
            case 10:
                first = 13;
                last = 16;
                break;
            case 11:
                first = 6;
                last = 9;
                break;
            default:
                return;
        }
        for (int i = NOP; i < 3; i++) {
            int loc7 = columns[first + i].pointCount;
            int loc5 = columns[first + i].posY + Sprite.cellSpacing * (loc7 - 1) + cardHeight;
            if (loc5 > a) {
                a = loc5;
            }
        }
        if (a >= columns[last].posY) {
            while (a >= columns[last].posY) {
                columns[last].setPosition(columns[last].cellX, columns[last].cellY + 1, columns[last].subX, columns[last].mode);
                columns[last + 1].setPosition(columns[last + 1].cellX, columns[last + 1].cellY + 1, columns[last + 1].subX, columns[last + 1].mode);
                columns[last + 2].setPosition(columns[last + 2].cellX, columns[last + 2].cellY + 1, columns[last + 2].subX, columns[last + 2].mode);
            }
        } else {
            while (a < columns[last].posY - cardHeight) {
                columns[last].setPosition(columns[last].cellX, columns[last].cellY - 1, columns[last].subX, columns[last].mode);
                columns[last + 1].setPosition(columns[last + 1].cellX, columns[last + 1].cellY - 1, columns[last + 1].subX, columns[last + 1].mode);
                columns[last + 2].setPosition(columns[last + 2].cellX, columns[last + 2].cellY - 1, columns[last + 2].subX, columns[last + 2].mode);
            }
        }
    }

    private void computeScrollThreshold() {
        int ph = GMIDlet.imageHeight(22);
        int py = Level.screenHeight - ph - 25;
        int yOff = py + (ph / 4);
        int height = 5 * (GameCanvas.iconHeight / 6);
        scrollLimit = yOff - originY - cardHeight - height + 10;
    }

    private void updateScroll() {
        int d = cursorMarker.posY;
        if (d >= scrollLimit && !cursorMarker.bounce) {
            if (!scrolling) {
                scrollOffsetHolder = originY;
                scrolling = true;
            }
            scrollOffset = d - scrollLimit;
        } else {
            if (scrolling) {
                setOrigin(originX, scrollOffsetHolder);
                scrolling = false;
            }
        }
        if (scrolling && scrollOffset > NOP) {
            setOrigin(originX, scrollOffsetHolder - scrollOffset);
        }
    }

    private void aiMove() {
        if (gameType == 1 || gameType == 11) {
            checkEmptyColumnBonus();
        } else if (gameType == 4) {
            checkBonusFour();
        } else if (gameType == 13 || gameType == 8 || gameType == 0 || gameType == 10 || gameType == 14) {
            updateAutoMoveFlag();
        } else if (gameType == 7) {
            checkDeadEnd();
        }
    }

    public final void selectColumnDelayed(int c) {
        hasStartedScoreTimer = true;
        selectColumn(c);
    }

    public final void dealAction() {
        moveCursor(5);
        owner.advanceScript();
    }

    public final void lockColumn(int idx) {
        columns[idx].timer = 8;
        owner.advanceScript();
    }

    public final void startAutoMove() {
        hasStartedStartTime = true;
        AiBestmove();
    }

    public final void startTimedAction(int timeout) {
        levelSeconds = timeout;
        levelInfoLoaded = System.currentTimeMillis();
    }

    public final void clearLocks() {
        for (int i = NOP; i < columns.length; i++) {
            if (columns[i].timer == 8) {
                columns[i].timer = NOP;
            }
        }
        owner.advanceScript();
    }

    public final void endGame(boolean pass, int code) {
        endMessage = pass ? GameCanvas.messages[21] : GameCanvas.messages[20];

        won = true;
        passed = pass;
        if (pass) {
            SoundPlayer.playSound2(2);
        } else {
            SoundPlayer.playSound2(3);
        }
    }

    private void checkEmptyColumnBonus() {
        int cnt = NOP;
        if (extraPiles[NOP].moving) {
            return;
        }
        if (columns[NOP].pointCount == NOP) {
            int r = rankOf(columns[1].getPointX(columns[1].pointCount - 1));
            for (int i = NOP; i < 7; i++) {
                if (columns[2 + i].pointCount == NOP) {
                    cnt += 1;
                    if (cnt == 7) {
                        endGame(true, score);
                        return;
                    }
                } else {
                    int r2 = rankOf(columns[2 + i].getPointX(columns[2 + i].pointCount - 1));
                    if ((r + 1) == r2 || (r - 1) == r2) {
                        return;
                    }
                }
            }
            endGame(false, score);
        }
    }

    private void checkBonusFour() {
        if (skipCheckFirst || extraPiles[NOP].moving) {
            return;
        }
        int r1 = rankOf(columns[2].getPointX(columns[2].pointCount - 1));
        if (r1 != NOP) {
            return;
        }
        int r2 = rankOf(columns[3].getPointX(columns[3].pointCount - 1));
        if (r2 != NOP) {
            return;
        }
        int r3 = rankOf(columns[4].getPointX(columns[4].pointCount - 1));
        if (r3 != NOP) {
            return;
        }
        int r4 = rankOf(columns[5].getPointX(columns[5].pointCount - 1));
        if (r4 != NOP) {
            return;
        }
        score = score + 100;
        endGame(true, score);
    }

    // Highlights every pile the given card may be dropped on.
    private void markPlayable(int codeFrom) {
        for (int c = 0; c < columns.length; c++) {
            if (pickedColumn == c + 1 || ((gameType == 7) && ((c == 29)))) {
                continue;
            }
            boolean play = true;
            if (cursorMarker.pointCount > 1) {
                if (columns[c].pathType != 1 && columns[c].pathType != 2) {
                    play = false;
                }
            }
            int case_ = currentPile + 2 + c * 16;
            int codeTo = columns[c].getPointX(columns[c].pointCount - 1);
            if (play && !columns[c].flipX) {
                boolean canPlay = isValidMove(codeFrom, codeTo, case_, c + 1) || isValidMove(codeFrom, codeTo, case_ + 1, c + 1);
                if (canPlay && (isColumnOpen(c))) {
                    if (columns[c].pointCount == NOP) {
                        if (codeFrom != 5000) {
                            columns[c].timer = 4;
                        }
                    } else {
                        columns[c].setPointY(columns[c].pointCount - 1, 4);
                    }
                } else {
                    if ((columns[c].getPointY(columns[c].pointCount - 1) & 4) > NOP) {
                        columns[c].setPointY(columns[c].pointCount - 1, NOP);
                        columns[c].timer = NOP;
                    } else {
                        if (columns[c].timer == 4) {
                            columns[c].timer = NOP;
                        }
                    }
                }
            } else {
                if ((columns[c].getPointY(columns[c].pointCount - 1) & 4) > NOP) {
                    columns[c].setPointY(columns[c].pointCount - 1, NOP);
                    columns[c].timer = NOP;
                } else {
                    if (columns[c].timer == 4) {
                        columns[c].timer = NOP;
                    }
                }
            }
        }
    }

    private boolean isColumnOpen(int col) {
        if (gameType != 7) {
            return true;
        }
        if (col == -1) {
            return false;
        }
        if (col > 100) {
            if ((col & 256) > NOP) {
                col = col ^ 256;
            } else if ((col & 512) > NOP) {
                col = col ^ 512;
            } else if ((col & 1024) > NOP) {
                col = col ^ 1024;
            } else if ((col & 2048) > NOP) {
                col = col ^ 2048;
            }
        }

        int offset = currentPile + 2 + col * 16;
        int j = layoutData[offset + 7] - 1;
        if (col < 22 && col != 0) {
            if (pickedColumn != -1) {
                if (pickedColumn - 1 == j || (pickedColumn - 1 == j + 1)) {
                    return false;
                }
            }

            if (columns[j].pointCount == 0 && columns[j + 1].pointCount == 0) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    private boolean moveCursorBack(int offset, int a) {
        int h = cursorMarker.subX;
        if (h > NOP) {
            if (!hasintihighlightcard) {
                if (layoutData[offset + 11] == 2 || newPairHelper5 || newPairHelper9 || newPairHelper7) {
                    if (columns[selectedColumn - 1].pathType == a) {
                        if (columns[selectedColumn - 1].getPointY(h - 1) != 1) {
                            cursorMarker.setCell(cursorMarker.cellX, cursorMarker.cellY, h - 1, cursorMarker.mode, NOP, -(4 * (GameCanvas.iconHeight / 6)));
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private boolean moveCursorForward(int offset, int a) {
        int h = cursorMarker.subX;
        int l = (columns[selectedColumn - 1].pointCount - 1);

        if (h < l) {
            if (!hasintihighlightcard) {
                if (layoutData[offset + 11] == 2 || newPairHelper5 || newPairHelper9 || newPairHelper7) {
                    if (columns[selectedColumn - 1].pathType == a) {
                        if (h + 1 == l) {
                            cursorMarker.setCell(cursorMarker.cellX, cursorMarker.cellY, h + 1, cursorMarker.mode, NOP, NOP);
                        } else {
                            cursorMarker.setCell(cursorMarker.cellX, cursorMarker.cellY, h + 1, cursorMarker.mode, NOP, -(4 * (GameCanvas.iconHeight / 6)));
                        }

                        return true;
                    }
                }
            }
        }

        return false;
    }

    private void applyPowerUp(int code) {
        newPairHelper8 = false;
        newPairHelper9 = false;
        newPairHelper5 = false;
        if (newPairHelper6) movePileSize = 3;
        newPairHelper6 = false;
        newPairHelper10 = false;
        newPairHelper12 = false;
        newPairHelper4 = false;
        newPairHelper11 = false;
        newPairHelper7 = false;
        newPairHelper2 = false;
        newPairHelper1 = false;
        newPairHelper0 = false;
        suitRuleRelaxed = false;
        newPairHelper3 = false;
        helpTimer = -1;
        slowEvery = -1;
        switch (code) {
            case 54:
                newPairHelper9 = true;
                break;
            case 55:
                newPairHelper10 = true;
                break;
            case 56:
                newPairHelper8 = true;
                powerupTimer = System.currentTimeMillis();
                slowEvery = 5;
                break;
            case 57:
                movePileSize = 1;
                newPairHelper6 = true;
                powerupTimer = System.currentTimeMillis();
                slowEvery = 30;
                break;
            case 58:
                newPairHelper5 = true;
                break;
            case 59:
                groupHelper = 1;
                break;
            case 60:
                groupHelper = 2;
                break;
            case 61:
                groupHelper = 3;
                break;
            case 62:
                groupHelper = 4;
                break;
            case 63:
                newPairHelper12 = true;
                break;
            case 64:
                newPairHelper3 = true;
                break;
            case 65:
                newPairHelper4 = true;
                break;
            case 66:
                newPairHelper11 = true;
                break;
            case 67:
                newPairHelper7 = true;
                break;
            case 68:
                newPairHelper2 = true;
                powerupTimer = System.currentTimeMillis();
                slowEvery = 20;
                break;
            case 69:
                newPairHelper3 = true;
                break;
            case 70:
                powerupTimer = System.currentTimeMillis();
                slowEvery = 30;
                newPairHelper1 = true;
                break;
            case 71:
                powerupTimer = System.currentTimeMillis();
                slowEvery = 30;
                newPairHelper0 = true;
                break;
            case 72:
                powerupTimer = System.currentTimeMillis();
                slowEvery = 30;
                suitRuleRelaxed = true;
                break;
            default:
        }
    }

    private void updatePowerTimers() {
        if (newPairHelper8 && (System.currentTimeMillis() - powerupTimer) / 1000 >= 5) {
            newPairHelper8 = false;
            slowEvery = -1;
        }
        if (newPairHelper6 && (System.currentTimeMillis() - powerupTimer) / 1000 >= 30) {
            newPairHelper6 = false;
            slowEvery = -1;
            movePileSize = 3;
        }
        if (newPairHelper2 && (System.currentTimeMillis() - powerupTimer) / 1000 >= 20) {
            newPairHelper2 = false;
            slowEvery = -1;
        }
        if (newPairHelper1 && (System.currentTimeMillis() - powerupTimer) / 1000 >= 30) {
            newPairHelper1 = false;
            slowEvery = -1;
        }
        if (newPairHelper0 && (System.currentTimeMillis() - powerupTimer) / 1000 >= 30) {
            newPairHelper0 = false;
            slowEvery = -1;
        }
        if (suitRuleRelaxed && (System.currentTimeMillis() - powerupTimer) / 1000 >= 30) {
            suitRuleRelaxed = false;
            slowEvery = -1;
        }

        if (slowEvery > 0) {
            helpTimer = slowEvery - (System.currentTimeMillis() - powerupTimer) / 1000;
        }

        if (!newPairHelper8 && !newPairHelper9 && !newPairHelper5 && !newPairHelper6 && !newPairHelper10
                && !newPairHelper12 && !newPairHelper4 && !newPairHelper11 && !newPairHelper7 && !newPairHelper2
                && !newPairHelper1 && !newPairHelper0 && !suitRuleRelaxed && !newPairHelper3) {
            statusBarMessage = "";
        }
    }

    private void updateHint() {
        int h = columns[selectedColumn - 1].getPointX(columns[selectedColumn - 1].pointCount - 1);
        int vh = columns[selectedColumn - 1].getPointY(columns[selectedColumn - 1].pointCount - 1);

        if (gameType == 6) {
            if (pairStartTime != -1 && (System.currentTimeMillis() - pairStartTime) >= 2500) {
                activateCursor(-1);
            }
        }

        if (skipCheckFirst) {
            if (hasStartedScoreTimer && !cursorMarker.moving) {
                hasStartedScoreTimer = false;
                owner.advanceScript();
            }

            if (hasStartedStartTime && !extraPiles[NOP].moving) {
                hasStartedStartTime = false;
                owner.advanceScript();
            }

            if (levelInfoLoaded > -1 && (System.currentTimeMillis() - levelInfoLoaded) >= levelSeconds) {
                levelInfoLoaded = -1;
                levelSeconds = -1;
                owner.advanceScript();
            }
        }
        for (int e = NOP; e < 5; e++) {
            if (extraPiles[e].flipY && !extraPiles[e].moving) {
                extraPiles[e].flipY = false;
                dropOnColumn(extraPiles[e].phase + 1, -1, extraPiles[e].instanceIndex);
            }
        }
        long scoreTime = System.currentTimeMillis();
        if (scoreTimer > NOP) {
            if ((scoreTime - scoreTimer) >= 3000) {
                comboName = "";
                scoreAddMessage = "";
                scoreTimer = NOP;
            }
        }
        if (cursorMarker.pointCount > NOP) {
            if (cursorMarker.getPointX(NOP) > 53) {
                h = cursorMarker.getPointX(NOP);
            }
        }

        // Codes above 53 are power-up cards
        if (h > 53 && h != 200 && vh != 1) {
            if (h == 62) {
                powerupLabel = GameCanvas.messages[35];
            } else if (h == 61) {
                powerupLabel = GameCanvas.messages[36];
            } else if (h == 60) {
                powerupLabel = GameCanvas.messages[37];
            } else if (h == 59) {
                powerupLabel = GameCanvas.messages[38];
            } else if (h == 72) {
                powerupLabel = GameCanvas.messages[47];
            } else if (h == 71) {
                powerupLabel = GameCanvas.messages[46];
            } else if (h == 70) {
                powerupLabel = GameCanvas.messages[45];
            } else if (h == 69) {
                powerupLabel = GameCanvas.messages[34];
            } else {
                powerupLabel = GameCanvas.messages[h - 54 + 30];
            }
            if (columns[selectedColumn - 1].pathType == 4) {
                hintMessage = GameCanvas.messages[167];
            }
            return;
        } else {
            powerupLabel = "";
            hintMessage = "";
        }
    }

    private void activateCursor(int offset) {
        if ((gameType == 5 || gameType == 12) && selectedColumn == 1) {
            dealNewCards();
            return;
        } else if (gameType == 4 && selectedColumn == 1) {
            int count = columns[selectedColumn - 1].pointCount;
            if (count > 0) {
                columns[2].addPoint(columns[selectedColumn - 1].getPointX(count - 1), NOP);
                columns[selectedColumn - 1].removePoint(count - 1);
                columns[3].addPoint(columns[selectedColumn - 1].getPointX(count - 2), NOP);
                columns[selectedColumn - 1].removePoint(count - 2);
                columns[4].addPoint(columns[selectedColumn - 1].getPointX(count - 3), NOP);
                columns[selectedColumn - 1].removePoint(count - 3);
                columns[5].addPoint(columns[selectedColumn - 1].getPointX(count - 4), NOP);
                columns[selectedColumn - 1].removePoint(count - 4);
            }
            return;
        } else if (gameType == 6 && pileHelper > 0) {
            if (pileHelper == 1) {
                lastEmptyColumnHelper = columns[pickedColumn - 1].getPointX(NOP);
                columns[pickedColumn - 1].removePoint(NOP);
                columns[pairPile - 1].removePoint(NOP);

                scoreMove(selectedColumn);
            } else {
                columns[pickedColumn - 1].setPointY(NOP, 1);
                columns[pairPile - 1].setPointY(NOP, 1);
            }
            pairStartTime = -1;
            pickedColumn = -1;
            pileHelper = -1;
            return;
        }
        if (columns[selectedColumn - 1].flipX) {
            if (gameType == 1 || gameType == 11) {
                movePenalty = NOP;
            }
            int count = columns[columns[selectedColumn - 1].anchorX - 1].pointCount;
            if ((passtime3)) {
                for (int i = NOP; i < count; i++) {
                    dragPile.addPoint(columns[(columns[selectedColumn - 1].anchorX - 1)].getPointX(i), NOP);
                    columns[columns[selectedColumn - 1].anchorX - 1].removePoint(i);
                }
            }
            count = columns[selectedColumn - 1].pointCount;
            if (count == NOP && (passtime3)) {
                int s = dragPile.pointCount;

                for (int i = NOP; i < s; i++) {
                    columns[selectedColumn - 1].addPoint(dragPile.getPointX(s - 1 - i), 1);
                    dragPile.removePoint(s - 1 - i);
                }
                movePenalty += 1;
                return;
            }

            for (int i = NOP; i < movePileSize; i++) {
                if (columns[selectedColumn - 1].getPointX(count - 1 - i) == 200) {
                    continue;
                }
                columns[columns[selectedColumn - 1].anchorX - 1].addPoint(columns[selectedColumn - 1].getPointX(count - 1 - i), NOP);
                columns[selectedColumn - 1].removePoint(count - 1 - i);
            }
            aiMove();
            return;
        }
        if (!hasintihighlightcard && !extraPiles[NOP].moving) {
            int idx = cursorMarker.subX;
            if (layoutData[offset + 11] == 8) {
                if (gameType == 3) {
                    if (columns[selectedColumn - 1].pointCount == NOP) {
                        if (!extraPiles[NOP].moving) {
                            AiBestmove();
                        }
                    }
                }
                return;
            }
            if (columns[selectedColumn - 1].pointCount == NOP) {
                if (newPairHelper4) {
                    lastColumnHelper = selectedColumn;
                    newPairHelper4 = false;
                }
                return;
            }
            if (columns[selectedColumn - 1].pathType == 4) {
                statusBarMessage = powerupLabel;
                applyPowerUp(columns[selectedColumn - 1].getPointX(NOP));
                columns[selectedColumn - 1].removePoint(NOP);
                return;
            }
            if (newPairHelper10) {
                newPairHelper10 = false;
                shuffleColumn(selectedColumn - 1);
                return;
            }
            if (gameType == 7) {
                if (rankOf(columns[selectedColumn - 1].getPointX(columns[selectedColumn - 1].pointCount - 1)) == 12) {
                    columns[selectedColumn - 1].removePoint(columns[selectedColumn - 1].pointCount - 1);
                    scoreMove(selectedColumn);
                    if (cursorMarker.subX > NOP) {
                        cursorMarker.setPosition(cursorMarker.cellX, (cursorMarker.cellY), cursorMarker.subX - 1, cursorMarker.mode);
                    }
                    aiMove();
                    return;
                }
            }
            if (columns[selectedColumn - 1].getPointY(idx) == 1 && layoutData[offset + 11] > NOP) {
                columns[selectedColumn - 1].setPointY(idx, NOP);
                if (layoutData[offset + 11] != 3) {
                    return;
                }
            }
            if (layoutData[offset + 11] == 3) {
                if (pickedColumn == -1) {
                    pickedColumn = selectedColumn;
                    return;
                } else if (pickedColumn == selectedColumn) {
                    return;
                } else if (gameType == 6 && (columns[pickedColumn - 1].getPointX(NOP) == columns[selectedColumn - 1].getPointX(NOP))) {
                    pileHelper = 1;
                    pairPile = selectedColumn;
                    pairStartTime = System.currentTimeMillis();
                    return;
                } else {
                    if (gameType == 6) {
                        pileHelper = 2;
                        pairPile = selectedColumn;
                        pairStartTime = System.currentTimeMillis();
                    }
                    return;
                }
            }
            if (newPairHelper9 || (newPairHelper5 && selectedColumn == 2)) {
                cursorMarker.addPoint(columns[selectedColumn - 1].getPointX(idx), 2);
                columns[selectedColumn - 1].compactFrom(idx);
                cursorMarker.setPosition(cursorMarker.cellX, cursorMarker.cellY, columns[selectedColumn - 1].pointCount, cursorMarker.mode);
                newPairHelper9 = false;
                newPairHelper5 = false;
            } else {
                if ((gameType == 0 || gameType == 10 || gameType == 8) && !isValidRun(idx)) {
                    return;
                }
                if ((newPairHelper12 && selectedColumn > 7 && selectedColumn < 36) || (lastColumnHelper >= 0 && selectedColumn > 7 && selectedColumn < 36)) {
                    idx = 0;
                }
                for (int i = idx; columns[selectedColumn - 1].getPointX(i) != 200; i++) {
                    boolean singleCard = newPairHelper2 || (newPairHelper3 && gameType == 9 && selectedColumn == 36) || (newPairHelper3 && gameType == 12 && selectedColumn > 5);
                    if ((newPairHelper12 && selectedColumn > 7 && selectedColumn < 36)) {
                        columns[35].addPoint(columns[(selectedColumn - 1)].getPointX(i), NOP);
                    } else if (lastColumnHelper >= 0 && selectedColumn > 7 && selectedColumn < 36) {
                        columns[lastColumnHelper - 1].addPoint(columns[(selectedColumn - 1)].getPointX(i), NOP);
                    } else if (!singleCard) {
                        cursorMarker.addPoint(columns[(selectedColumn - 1)].getPointX(i), 2);
                    } else {
                        cursorMarker.addPoint(columns[(selectedColumn - 1)].getPointX(NOP), 2);
                    }
                    if (!singleCard) {
                        columns[selectedColumn - 1].removePoint(i);
                    } else {
                        if (newPairHelper3) {
                            newPairHelper3 = false;
                        }
                        columns[(selectedColumn - 1)].compactFrom(NOP);
                    }
                }
            }
            if (newPairHelper12 && selectedColumn > 7 && selectedColumn < 36) {
                newPairHelper12 = false;
                return;
            }
            if (lastColumnHelper >= 0 && selectedColumn > 7 && selectedColumn < 36) {
                lastColumnHelper = -1;
                return;
            }
            hasintihighlightcard = true;
            pickedColumn = selectedColumn;
            markPlayable(cursorMarker.getPointX(NOP));
            lastDragTime = System.currentTimeMillis();
            return;
        }
        if (!extraPiles[NOP].moving) {
            checkMoveTimer();
            dropOnColumn(selectedColumn, offset, cursorMarker.instanceIndex);
        }
    }

    private boolean isValidRun(int idx) {
        int i = idx;
        int count = 0;
        int emptyColumn = 0;
        if (gameType == 0 || gameType == 10) {
            if (columns[0].pointCount == NOP) {
                emptyColumn += 1;
            }
            if (columns[1].pointCount == NOP) {
                emptyColumn += 1;
            }
            if (columns[2].pointCount == NOP) {
                emptyColumn += 1;
            }
            if (columns[3].pointCount == NOP) {
                emptyColumn += 1;
            }
            lastEmptyColumnHelper = emptyColumn;
        }
        while (columns[selectedColumn - 1].getPointX(i) != 200) {
            int xn = columns[selectedColumn - 1].getPointX(i + 1);
            int xo = columns[selectedColumn - 1].getPointX(i);
            if (xn != 200) {
                if (colorOf(xn) == colorOf(xo)) {
                    return false;
                }

                if ((rankOf(xn) + 1) != rankOf(xo)) {
                    return false;
                }
            }
            count += 1;
            i += 1;
        }
        if (gameType == 13 || gameType == 8) {
            return true;
        }
        if (count > emptyColumn + 1 && count > 1) {
            return false;
        }
        return true;
    }

    private boolean AiBestmove() {
        int idx;
        int s = 0;
        int next;
        if (gameType == 3 && columns[selectedColumn - 1].pointCount == NOP) {
            next = selectedColumn - 1;
            idx = 0;
            extraPiles[NOP].setPosition(columns[0].cellX, columns[0].cellY, columns[0].subX, columns[0].mode);
            extraPiles[NOP].addPoint(columns[0].getPointX(columns[0].pointCount - 1), NOP);
            columns[0].removePoint(columns[0].pointCount - 1);
            pickedColumn = 1;
        } else {
            idx = cursorMarker.pointCount;
            aimMode = true;
            next = findColumn(-1, selectedColumn);
            aimMode = false;

            extraPiles[NOP].setPosition(cursorMarker.cellX, cursorMarker.cellY, cursorMarker.subX, cursorMarker.mode);
            s = -1;
        }

        if (next == -1) {
            return false;
        }
        if (next > 100) {
            next -= 100;
            selectColumn(next);
            return false;
        }
        for (int i = NOP; i < idx; i++) {
            extraPiles[NOP].addPoint(cursorMarker.getPointX(i), 2);
            cursorMarker.removePoint(i);
        }
        hasintihighlightcard = false;
        if (cursorMarker.subX > NOP) {
            cursorMarker.jitterX = NOP;
            cursorMarker.jitterY = NOP;
            cursorMarker.setPosition(cursorMarker.cellX, cursorMarker.cellY, cursorMarker.subX - 1, cursorMarker.mode);
        }
        if (gameType == 13 || gameType == 8 || gameType == 14 || gameType == 0 || gameType == 10) {
            if (!needsGesture) {
                selectColumn(findLowestCard());
            }
        }
        extraPiles[NOP].setCell(columns[next].cellX, columns[next].cellY, columns[next].pointCount + s, columns[next].pathType, columns[next].jitterX, columns[next].jitterY);
        extraPiles[NOP].flipY = true;
        extraPiles[NOP].phase = next;
        return true;
    }

    // Length of the ordered, alternating-color run at the bottom of a pile.
    private int countSequence(int c) {
        int h = NOP;
        int sq = columns[c].pointCount;
        if (sq > 1) {
            if (columns[c].pathType == 2) {
                if (c + 1 != selectedColumn) {
                    if (!hasintihighlightcard) {
                        for (int si = NOP; si < sq; si++) {
                            int nextCard = columns[c].getPointX(sq - 2 - si);
                            int prevCard = columns[c].getPointX(sq - 1 - si);
                            if (columns[c].getPointY(sq - 2 - si) != 1) {
                                if (colorOf(nextCard) == colorOf(prevCard)) {
                                    return h;
                                }

                                if (rankOf(nextCard) - 1 != rankOf(prevCard)) {
                                    return h;
                                }

                                h += 1;
                            } else {
                                return h;
                            }
                        }
                    }
                }
            }
        }
        return h;
    }

    private void updateAutoMoveFlag() {
        int lower = NOP;
        int upper = NOP;
        boolean canAutoMove = true;
        if (gameType == 13 || gameType == 8) {
            lower = 6;
            upper = 7;
            if (columns[0].pointCount > NOP || columns[1].pointCount > NOP || dragPile.pointCount > NOP) {
                canAutoMove = false;
            }
        } else if (gameType == 0 || gameType == 10) {
            lower = 8;
            upper = 8;
        } else if (gameType == 14) {
            lower = 4;
            upper = 7;
        }
        for (int h = NOP; h < upper && canAutoMove; h++) {
            int loc5 = columns[lower + h].pointCount;
            int i = countSequence(lower + h);
            if (loc5 > 1 && (i + 1) < loc5) {
                canAutoMove = false;
                break;
            }
        }
        if (canAutoMove) {
            needsGesture = false;
        }
    }

    private void checkDeadEnd() {
        if (columns[NOP].pointCount > NOP || extraPiles[NOP].flipY || won) {
            return;
        }
        for (int f1 = 1; f1 < 30; f1++) {
            if (columns[f1].pointCount == NOP) {
                continue;
            }
            if (!isColumnOpen(f1)) {
                continue;
            }
            int c1 = columns[f1].getPointX(columns[f1].pointCount - 1);
            if (rankOf(c1) == 12) {
                return;
            }
            for (int f2 = 1; f2 < 29; f2++) {
                if (!isColumnOpen(f2)) {
                    continue;
                }
                int c2 = columns[f2].getPointX(columns[f2].pointCount - 1);
                if (isValidMove(c1, c2, NOP, NOP)) {
                    return;
                }
            }
        }
        endGame(false, score);
    }

    // A quick second press moves the picked cards automatically.
    private void checkMoveTimer() {
        if (newPairHelper9 || newPairHelper5 || newPairHelper10 || newPairHelper12 || newPairHelper4 || newPairHelper3) {
            return;
        }
        if (!needsGesture || (lastDragTime >= 0 && !(extraPiles[NOP].flipY))) {
            if (!skipCheckFirst && ((System.currentTimeMillis() - lastDragTime) <= 350)) {
                AiBestmove();
            }
            lastDragTime = -1;
        }
    }

    private void selectColumn(int c) {
        int offsetCard = hasintihighlightcard ? 1 : NOP;
        int s = NOP;
        int jx = 0;
        int jy = 0;

        if (c != -1 && c != selectedColumn - 1) {
            if (hasintihighlightcard && gameType != 7 && gameType != 9) {
                jx = cursorMarker.jitterX;
                jy = cursorMarker.jitterY;
            }

            if (c > 100) {
                int dir = 0;
                if ((c & 256) > NOP) {
                    c = c ^ 256;
                    dir = 1;
                } else if ((c & 512) > NOP) {
                    c = c ^ 512;
                    dir = 0;
                } else if ((c & 1024) > NOP) {
                    c = c ^ 1024;
                    dir = 2;
                } else if ((c & 2048) > NOP) {
                    c = c ^ 2048;
                    dir = 3;
                }
                if (needsGesture) {
                    if (gameType == 0 || gameType == 10 || gameType == 8 || gameType == 13) {
                        s = countSequence(c);
                        if (s > 0) {
                            jy = -(4 * (GameCanvas.iconHeight / 6));
                        }
                    }
                }

                if (gameType == 1 || gameType == 11) {
                    if (c == 1 && !hasintihighlightcard) {
                        if (selectedColumn != 1) {
                            c = NOP;
                        }
                    }
                }
                cursorMarker.queueMove(columns[c].cellX, columns[c].cellY, columns[c].pointCount - 1 + offsetCard - s, columns[c].pathType, columns[selectedColumn - 1].pointCount, dir, columns[c].jitterX + jx, columns[c].jitterY + jy);

            } else {
                if (needsGesture) {
                    if (gameType == 0 || gameType == 10 || gameType == 8 || gameType == 13) {
                        s = countSequence(c);
                        if (s > 0) {
                            jy = -(4 * (GameCanvas.iconHeight / 6));
                        }
                    }
                }
                if (gameType == 1 || gameType == 11) {
                    if (c == 1 && !hasintihighlightcard) {
                        if (selectedColumn != 1) {
                            c = NOP;
                        }
                    }
                }
                cursorMarker.setCell(columns[c].cellX, columns[c].cellY, columns[c].pointCount - 1 + offsetCard - s, columns[c].pathType, columns[c].jitterX + jx, columns[c].jitterY + jy);
            }
            selectedColumn = c + 1;
        }
    }

    // Scores the row and the column through the given pile as poker hands.
    private void scoreBonusRows(int column) {
        int x1 = columns[column - 1].cellX;
        int y1 = columns[column - 1].cellY;
        int r0 = columns[y1 * 5 + 1].getPointX(NOP);
        int r1 = columns[y1 * 5 + 2].getPointX(NOP);
        int r2 = columns[y1 * 5 + 3].getPointX(NOP);
        int r3 = columns[y1 * 5 + 4].getPointX(NOP);
        int r4 = columns[y1 * 5 + 5].getPointX(NOP);
        bestComboPoints = -1;
        if (allCardsPresent(r0, r1, r2, r3, r4)) {
            scoreHand(r0, r1, r2, r3, r4);
        }
        int c0 = columns[x1].getPointX(NOP);
        int c1 = columns[x1 + 5].getPointX(NOP);
        int c2 = columns[x1 + 10].getPointX(NOP);
        int c3 = columns[x1 + 15].getPointX(NOP);
        int c4 = columns[x1 + 20].getPointX(NOP);
        if (allCardsPresent(c0, c1, c2, c3, c4)) {
            scoreHand(c0, c1, c2, c3, c4);
        }
    }

    private void scoreHand(int c0, int c1, int c2, int c3, int c4) {
        int i;
        int[] point = new int[5];
        int[] combos = new int[13];
        String combo = comboName;
        int points = 0;
        point[0] = c0;
        point[1] = c1;
        point[2] = c2;
        point[3] = c3;
        point[4] = c4;
        Shuffler.shuffle(point);
        for (i = NOP; i < 13; i++) {
            combos[i] = NOP;
        }
        for (i = NOP; i < 5; i++) {
            combos[rankOf(point[i])] += 1;
        }
        boolean same = false;
        boolean three = false;
        boolean isS = true;
        for (i = NOP; i < 13; i++) {
            if (combos[i] == 2) {
                comboName = GameCanvas.messages[22];

                points += i + 1;
                if (i == NOP) {
                    points += 15 - 1;
                }
                if (three) {
                    points += 15;
                    comboName = GameCanvas.messages[27];
                } else if (same) {
                    points += 5;
                    comboName = GameCanvas.messages[23];
                }
                same = true;
            } else if (combos[i] == 3) {
                comboName = GameCanvas.messages[24];
                points += i + 5;
                if (i == NOP) {
                    points += 19 - 5;
                }
                if (same) {
                    points += 15;
                    comboName = GameCanvas.messages[27];
                }
                three = true;
            } else if (combos[i] == 4) {
                points += 30;
                comboName = GameCanvas.messages[28];
            }
        }
        for (i = NOP; i < 4; i++) {
            if ((rankOf(point[i]) + 1) != rankOf(point[i + 1])) {
                if (i == NOP) {
                    if (rankOf(point[NOP]) == NOP) {
                        if (rankOf(point[4]) == 12) {
                            continue;
                        }
                    }
                }
                isS = false;
                break;
            }
        }
        if (isS) {
            int s0 = suitOf(point[0]);
            if (suitOf(point[1]) == s0 && suitOf(point[2]) == s0 && suitOf(point[3]) == s0 && suitOf(point[4]) == s0) {
                comboName = GameCanvas.messages[29];
                points += 40;
            } else {
                comboName = GameCanvas.messages[25];
                points += 22;
            }
        } else {
            int s0 = suitOf(point[0]);
            if (suitOf(point[1]) == s0 && suitOf(point[2]) == s0 && suitOf(point[3]) == s0 && suitOf(point[4]) == s0) {
                comboName = GameCanvas.messages[26];
                points += 25;
            }
        }
        if (points != NOP) {
            scoreTimer = System.currentTimeMillis();
            if (bestComboPoints > points) {
                comboName = combo;
            } else {
                scoreAddMessage = "+" + points;
            }

            score += points;
            if (bestComboPoints == -1) {
                bestComboPoints = points;
            }
        }
    }

    private boolean allCardsPresent(int c0, int c1, int c2, int c3, int c4) {
        if (c0 != 200 && c1 != 200 && c2 != 200 && c3 != 200 && c4 != 200) {
            return true;
        }

        return false;
    }

    private long scoreTimer;
    private int instanceHelper0;

    private void scoreMove(int c) {
        int points = NOP;
        if (gameType == 3) {
            if (c != 1) {
                scoreBonusRows(c);
                if (c != pickedColumn) {
                    completedSets += 1;
                }
                if (completedSets == 25) {
                    endGame(true, score);
                }
                return;
            }
        } else if (gameType == 14) {
            if (c == pickedColumn) {
                return;
            }
            if (c >= 1 && c <= 4) {
                int c1 = rankOf(columns[c - 1].getPointX(columns[c - 1].pointCount - 1));
                if (c1 == NOP) {
                    points += 9;
                } else {
                    points += 6;
                }

                if (c1 == 2) {
                    points += 6;
                } else if (c1 == 5) {
                    points += 10;
                } else if (c1 == 9) {
                    points += 12;
                } else if (c1 == 12) {
                    points += 14;
                    completedSets += 1;
                    if (completedSets == 4) {
                        points += 40;
                        endGame(true, score);
                    }
                }
            }
        }

        if (gameType == 2 || gameType == 9) {
            if (c >= 1 && c <= 7) {
                int cc = rankOf(columns[c - 1].getPointX(columns[c - 1].pointCount - 1));
                long r = System.currentTimeMillis() - startTime;
                r /= 1000;
                if ((cc < 10) && (cc > 0)) {
                    points += 13 - cc;
                } else if (cc == 0) {
                    points += 15;

                    movePenalty += 1;

                    if (movePenalty == 4) {
                        points += 25;
                    }
                }

                if (points > 0) {
                    if (r >= 180 && r < 300) {
                        points -= 1;
                    } else if (r >= 300 && r < 420) {
                        points -= 2;
                    } else if (r >= 420) {
                        points -= 3;
                    }
                }
                if (movePenalty == 7) {
                    points += 100;

                    if (r >= 180 && r < 300) {
                        points -= 30;
                    } else if (r >= 300 && r < 420) {
                        points -= 50;
                    } else if (r >= 420) {
                        points -= 40;
                    }
                    endGame(true, score);
                }
            }
        } else if (gameType == 4) {
            if (movePenalty > NOP) {
                movePenalty = NOP;
                points += 1;
            }
            if (columns[c - 1].pointCount == 1) {
                if (movePenalty == 0) {
                    int cc = columns[c - 1].getPointX(NOP);
                    int pp = 1;
                    int ss = suitOf(cc);
                    switch (ss) {
                        case 0: {
                            if (!cardhelper0) {
                                cardhelper0 = true;
                            } else {
                                pp = NOP;
                            }
                        }
                        break;
                        case 1: {
                            if (!cardhelper1) {
                                cardhelper1 = true;
                            } else {
                                pp = NOP;
                            }
                        }
                        break;
                        case 2: {
                            if (!cardhelper2) {
                                cardhelper2 = true;
                            } else {
                                pp = NOP;
                            }
                        }
                        break;
                        case 3: {
                            if (!cardhelper3) {
                                cardhelper3 = true;
                            } else {
                                pp = NOP;
                            }
                        }
                        break;
                        default:
                    }
                    if (pp != NOP) {
                        if (rankOf(cc) == NOP) {
                            points += 5;
                        }
                    }
                }
            }
        } else if (gameType == 0 || gameType == 10) {
            if ((c < 5) || (c > 8) || c == pickedColumn) {
                return;
            }
            int c1 = rankOf(columns[c - 1].getPointX(columns[c - 1].pointCount - 1));
            if (c1 == 0) {
                points += 15;
            } else if (c1 == 1) {
                points += 17;
            } else if (c1 == 2) {
                points += 20;
            } else if (c1 == 3) {
                points += 22;
            } else if (c1 == 4) {
                points += 25;
            } else if (c1 >= 5) {
                points += 10;
            }
            if (c1 == 12) {
                points += 15;
                completedSets += 1;
                if (completedSets == 4) {
                    points += 100;
                    endGame(true, score);
                }
            }
            if (lastEmptyColumnHelper == 3) {
                points -= 3;
            } else if (lastEmptyColumnHelper == 2) {
                points -= 5;
            } else if (lastEmptyColumnHelper == 1) {
                points -= 7;
            } else if (lastEmptyColumnHelper == 0) {
                points -= 10;
            }
        } else if (gameType == 1 || gameType == 11) {
            if (c != 2) {
                return;
            } else {
                movePenalty += 1;
                if (movePenalty > 2) {
                    if (movePenalty < 6) {
                        points += movePenalty - 2;
                    } else if (movePenalty == 6) {
                        points += 5;
                    } else if (movePenalty == 7) {
                        points += 6;
                    } else if (movePenalty == 8) {
                        points += 8;
                    } else if (movePenalty >= 9) {
                        points += 10 + (movePenalty - 9) * 5;
                    }
                }
                if (columns[pickedColumn - 1].pointCount == NOP) {
                    completedSets += 1;
                    if (completedSets == 7) {
                        endGame(true, score);
                        points += 100;
                    }
                    points += 15;
                }
            }
        } else if (gameType == 7) {
            if (c == pickedColumn) {
                return;
            }

            if (c != 1 && c != 30) {
                int r_ = 2 * columns[c - 1].cellY;

                long t = (System.currentTimeMillis() - startTime);
                t /= 1000;
                if (columns[c - 1].jitterY > NOP) {
                    r_ += 1;
                }
                if (r_ > 0) {
                    if (r_ == 6) {
                        points += 3;
                    } else if (r_ == 5) {
                        points += 3;
                    } else if (r_ == 4) {
                        points += 5;
                    } else if (r_ == 3) {
                        points += 5;
                    } else if (r_ == 2) {
                        points += 6;
                    } else if (r_ == 1) {
                        points += 7;
                    }
                    if (t > 30 && t < 60) {
                        points -= 1;
                    } else if (t >= 60 && t < 90) {
                        points -= 2;
                    } else if (t >= 90 && t < 180) {
                        points -= 2;
                    } else if (t >= 180) {
                        points -= 2;
                    }
                } else if (r_ == NOP) {
                    if (t > 30 && t < 60) {
                        points = 110;
                    } else if (t >= 60 && t < 90) {
                        points = 80;
                    } else if (t >= 90 && t < 180) {
                        points = 54;
                    } else {
                        points = 28;
                    }
                    endGame(true, score);
                }
            } else {
                points += 4;
            }
        } else if (gameType == 5 || gameType == 12) {
            if (c <= 1) {
                return;
            }
            if (c >= 6) {
                return;
            }
            int c0 = rankOf(columns[c - 1].getPointX(columns[c - 1].pointCount - 1));
            long t = (System.currentTimeMillis() - startTime);
            t /= 1000;
            if (c0 == 1 || c0 == 2 || c0 == 3) {
                points = 5;
            } else if (c0 == 4) {
                points = 6;
            } else if (c0 == 5) {
                points = 7;
            } else if (c0 == 6) {
                points = 8;
            } else if (c0 == 7) {
                points = 10;
            } else if (c0 == 8) {
                points = 11;
            } else if (c0 == 9) {
                points = 13;
            } else if (c0 == 10) {
                points = 20;
            } else if (c0 == 11) {
                points = 23;
            } else if (c0 == 12) {
                points = 50;
                completedSets += 1;
                if (completedSets == 4) {
                    endGame(true, score);
                    points += 150;
                }
            }
            if (t >= 180 && t < 300) {
                if (c0 < 10) {
                    points -= 1;
                } else if (c0 == 10) {
                    points -= 2;
                } else if (c0 == 11) {
                    points -= 3;
                } else if (c0 == 12) {
                    points -= 10;
                }

                if (won) {
                    points -= 30;
                }
            } else if (t >= 300 && t < 420) {
                if (c0 < 10) {
                    points -= 2;
                } else if (c0 == 10) {
                    points -= 3;
                } else if (c0 == 11) {
                    points -= 4;
                } else if (c0 == 12) {
                    points -= 15;
                }
                if (won) {
                    points -= 50;
                }
            } else if (t >= 420 && t < 600) {
                if (c0 < 10) {
                    points -= 3;
                } else if (c0 == 10) {
                    points -= 4;
                } else if (c0 == 11) {
                    points -= 5;
                } else if (c0 == 12) {
                    points -= 20;
                }

                if (won) {
                    points -= 70;
                }
            } else if (t >= 600) {
                if (c0 < 10) {
                    points -= 4;
                } else if (c0 == 10) {
                    points -= 5;
                } else if (c0 == 11) {
                    points -= 6;
                } else if (c0 == 12) {
                    points -= 25;
                }

                if (won) {
                    points -= 90;
                }
            }
        } else if (gameType == 6) {
            long t = (System.currentTimeMillis() - startTime);
            t /= 1000;
            int h = rankOf(lastEmptyColumnHelper);
            if (h == NOP) {
                h = 13;
            }
            points = 4 + h;
            if (t >= 180 && t < 300) {
                points -= 1;
            } else if (t >= 300 && t < 420) {
                points -= 2;
            } else if (t >= 420 && t < 600) {
                points -= 3;
            } else if (t >= 600) {
                points -= 4;
            }
            completedSets += 1;
            if (completedSets == 21) {
                endGame(true, score);
            }
        } else if (gameType == 13 || gameType == 8) {
            if (c == pickedColumn) {
                return;
            }
            if (movePenalty > 3) {
                movePenalty = 3;
            }
            if (c > 6) {
                int lastC = columns[c - 1].getPointX(columns[c - 1].pointCount - 1 - (cardhelper4 - 1));
                if (lastC == instanceHelper0) {
                    return;
                }
                if (cardhelper4 == 1) {
                    points += 4 - movePenalty;
                } else if (cardhelper4 == 2 || cardhelper4 == 3) {
                    points += 5 - movePenalty;
                } else if (cardhelper4 > 3) {
                    points += 6 - movePenalty;
                }
                instanceHelper0 = lastC;
            } else {
                int c0 = rankOf(columns[c - 1].getPointX(columns[c - 1].pointCount - 1));

                if (c0 == NOP) {
                    points += movePenalty > 2 ? 5 : 10 - movePenalty;
                } else {
                    points += 5 - movePenalty;
                    if (c0 == 2) {
                        points += movePenalty > 2 ? 5 : 10 - movePenalty;
                    } else if (c0 == 5) {
                        points += movePenalty > 2 ? 5 : 12 - movePenalty * 2;
                    } else if (c0 == 9) {
                        points += movePenalty > 2 ? 7 : 15 - movePenalty * 3;
                    } else if (c0 == 12) {
                        points += movePenalty > 2 ? 10 : 20 - movePenalty * 4;
                        completedSets += 1;
                        if (completedSets == 4) {
                            points += 100;
                            if (movePenalty == 1) {
                                points -= 50;
                            } else if (movePenalty == 2) {
                                points -= 70;
                            } else if (movePenalty == 3) {
                                points -= 80;
                            }
                            endGame(true, score);
                        }
                    }
                }
            }
        }
        if (points > NOP) {
            scoreAddMessage = "+" + points;
            score = score + points;
            scoreTimer = System.currentTimeMillis();
        }
    }

    private int findColumn(int dir, int current) {
        return findTarget(dir, current, false, 0, 0);
    }

    // Finds the nearest highlighted pile in the given direction; -1 picks the best drop target.
    private int findTarget(int dir, int currentColumn, boolean newPair, int newPairX, int newPairY) {
        int result = -1;
        int total = columns.length;
        int anchorX = 0;
        int anchorY = 0;
        if (newPair) {
            anchorX = newPairX;
            anchorY = newPairY;
        } else {
            anchorX = columns[currentColumn - 1].cellX;
            anchorY = columns[currentColumn - 1].cellY;
        }

        int bestX = 0;
        int bestY = 0;
        int bestExtra = 0;
        for (int i = NOP; i < total; i++) {
            if ((i != pickedColumn - 1 && columns[i].timer != 4 && columns[i].getPointY(columns[i].pointCount - 1) != 4) || ((i == pickedColumn - 1) && dir == -1)) {
                continue;
            }

            int cellX = columns[i].cellX;
            int cellY = columns[i].cellY;
            int extraValue = columns[i].extraValue;
            switch (dir) {
                case 1:
                    if (cellY < anchorY) {
                        break;
                    }
                    continue;
                case 2:
                    if (cellY > anchorY) {
                        break;
                    }
                    continue;
                case 3:
                    if (cellX > anchorX) {
                        break;
                    }
                    continue;
                case 4:
                    if (cellX < anchorX) {
                        break;
                    }
                    continue;
                default:
            }

            if (result != -1) {
                int deltaX = Math.abs(cellX - anchorX);
                int deltaY = Math.abs(cellY - anchorY);
                int oldDX = Math.abs(bestX - anchorX);
                int oldDY = Math.abs(bestY - anchorY);
                if (dir == -1) {
                    if (extraValue <= bestExtra) {
                        if (columns[i].pathType == 4 && columns[result].pointCount != NOP && columns[i].pointCount == NOP) {
                            result = i;
                            bestX = cellX;
                            bestY = cellY;
                            bestExtra = extraValue;
                        }
                        continue;
                    }
                } else if (deltaX > oldDX || deltaY > oldDY) {
                    continue;
                }
            }

            result = i;
            bestX = cellX;
            bestY = cellY;
            bestExtra = extraValue;
        }

        // Nothing found: wrap around from the opposite edge
        if (result == -1 && dir != -1) {
            int edgeY = 0;
            int edgeX = 0;

            if (dir == 4) {
                result = 512;
                edgeX = 10;
                edgeY = anchorY;
            } else if (dir == 3) {
                result = 256;
                edgeX = -2;
                edgeY = anchorY;
            } else if (dir == 1) {
                result = 1024;
                edgeX = anchorX;
                edgeY = 12;
            } else if (dir == 2) {
                result = 2048;
                edgeX = anchorX;
                edgeY = -5;
            }

            int altResult = findTarget(dir, selectedColumn - 1, true, edgeX, edgeY);

            if (altResult > -1 && altResult != currentColumn - 1) {
                result = result | altResult;
            } else {
                result = result | (pickedColumn - 1);
            }
        }

        if (aimMode) {
            if (result != -1) {
                if (columns[result].pathType == 4) {
                    if (columns[result].pointCount > NOP) {
                        result += 100;
                    }
                }
            }
        }

        return result;
    }

    public final void finishGame() {
        if (skipCheckFirst) {
            return;
        }
        loadPileLayout();
        owner.loadScripts(gameType);
        owner.advanceScript();
        skipCheckFirst = true;
    }
}
