/*
 * Plays one solitaire table whose rules depend on an integer game type. loadLevel reads an int
 * layout from the owning Level, 16 ints per pile, builds one Sprite per pile and deals; startGame
 * must run first. The host calls update each tick, paint each frame and the key handlers, which
 * moveCursor turns into cursor steps or a select. A select picks cards into the cursor sprite; the
 * next drops them via dropOnColumn if isValidMove agrees, then scoreMove and afterMove score the
 * move and check for the end. Timed power-up cards relax rules until updatePowerTimers clears
 * them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Holds the game state in instance fields, while the card animation, game type and a few rule
 * switches are static and so shared by every instance.
 */
public final class SolitaireGame {
    /**
     * Screen position of the table: drawing adds it to every pile and card coordinate; loadLevel
     * centres originX and updateScroll moves originY.
     */
    private int originX, originY;
    /**
     * Card size in pixels from startGame; it sizes the padded Sprite pool cells, the red highlight
     * frames and the slot and scroll limits.
     */
    private int cardWidth, cardHeight;
    /**
     * Gap between cards from startGame; loadLevel passes spacing + 4 to Sprite.initPool.
     */
    private int spacing;

    /**
     * One card animation reused for every card: drawCard sets its frame to the card code just
     * before drawing, with frame 52 drawn for face-down cards and 53 under each pile.
     */
    public static Animation cardSprite;
    /**
     * setLevel sets it, but loadLevel overwrites it with its own argument, and nearly every rule
     * branches on it.
     */
    public static int gameType;

    /**
     * Held direction: 1 up, 2 down, 3 right, 4 left, or -1 for none; update resends it every tick
     * so a held key repeats, and handleKeyRelease clears it.
     */
    public int keyAction;
    /**
     * Set by loadLevel; while false, update and the key handlers do not move the cursor or run the
     * timers.
     */
    public boolean playing = false;
    /**
     * When set, drawStatusBar leaves out the profile picture, badges and name but still draws the
     * bar and the score.
     */
    public static boolean hidePanel;

    /**
     * When set, isValidMove accepts any move before reading a rule.
     */
    public static boolean allowAnyMove = false;

    /**
     * One sprite per pile in layout order; elsewhere piles are numbered from 1 (selectedColumn,
     * pickedColumn, pairPile and the layout's neighbour slots), so pile n is columns[n - 1].
     */
    private Sprite[] columns;
    /**
     * Five helper sprites that drawPiles draws last; index 0 carries cards in flight during
     * autoMove, and updateHint drops them onto flightTarget when the flight stops.
     */
    private Sprite[] extraPiles;
    /**
     * Cursor and hand in one sprite: subX is the card index it points at, and picked-up cards are
     * added to it with point state 2 until they are dropped.
     */
    private Sprite cursorMarker;
    /**
     * Cards kept under the waste pile (pile 2) where hasWasteUnder is set; a stock press moves the
     * current waste here, and dropOnColumn refills an emptied pile 2 from its end.
     */
    private Sprite wasteUnder;

    /**
     * Level ints from owner.readIntArray: element 0 is the pile count, then a 16-int block per
     * pile from index 1; the first int of the first block also gives the starting pile.
     */
    private int[] layoutData;
    private Level owner;
    private GameCanvas canvas;

    private int numColumns;
    /**
     * Cards not yet dealt; takeFromDeck replaces each taken code with -1.
     */
    private int[] cardPool;
    /**
     * Base added to every layoutData offset; loadLevel sets it to 0.
     */
    private int currentPile;
    /**
     * 1-based pile under the cursor; selectColumn converts from the 0-based index it is given.
     */
    private int selectedColumn;
    /**
     * 1-based pile the held or first-chosen cards came from, or -1; dropOnColumn reads the pile at
     * pickedColumn - 1, so it must be set whenever cards are held.
     */
    private int pickedColumn;
    /**
     * Second pile chosen in game type 6, kept until the pair is resolved.
     */
    private int pairPile;
    /**
     * True while the cursor holds picked cards; placeSelection then steers only among highlighted
     * targets and a select drops instead of picking.
     */
    private boolean holdingCards;
    /**
     * Cards dealt per stock press: 1, or 3 in type 8 and, when save flag 32 reads 1, in type 13;
     * the draw-one power-up lowers it to 1 for 30 seconds.
     */
    private int movePileSize;
    /**
     * Set true for types 8 and 13 and false for the other listed types; it enables the wasteUnder
     * sprite.
     */
    private boolean hasWasteUnder;

    // Power-up flags
    private boolean peekActive;
    private boolean pickAnyActive;
    private boolean digOutActive;
    private boolean drawOneActive;
    private boolean shuffleActive;
    private boolean backToHandActive;
    private boolean jumpActive;
    private boolean extraCellActive;
    private boolean freeMoveActive;
    private boolean bottomRushActive;
    private boolean reverseActive;
    private boolean bothWaysActive;
    private boolean suitRuleRelaxed;
    private boolean bottomCardActive;

    /**
     * Time the current timed power-up started, in milliseconds.
     */
    private long powerupTimer;
    /**
     * Seconds shown next to the status message; updatePowerTimers recomputes it each tick while
     * powerupSeconds is positive.
     */
    private long powerupSecondsLeft;
    /**
     * Length of the active timed power-up in seconds, or -1 when none is timed.
     */
    private long powerupSeconds;

    /**
     * Row 1 to 4 chosen by power-up codes 59 to 62, or -1; in types 2 and 9 cards from that row
     * skip the row rule, and any checked drop resets it.
     */
    private int freeRow;
    /**
     * 1-based empty pile chosen while jumpActive; the next pick from piles 8 to 35 sends the whole
     * pile there, and it then returns to -1.
     */
    private int jumpTarget;

    /**
     * Name of the last poker hand or combo; updateHint clears it 3 seconds after scoreTimer was
     * set.
     */
    private String comboName;
    /**
     * Label of the power-up card under or held by the cursor, drawn at the top when no
     * statusBarMessage is showing.
     */
    private String powerupLabel;
    /**
     * Last gain as a plus sign and number, cleared together with comboName.
     */
    private String scoreAddMessage;
    /**
     * End-screen title, chosen in endGame from message entries 20 and 21.
     */
    private String endMessage;
    /**
     * Wrapped and drawn above the gain line; set while the cursor sits on a power-up pile showing
     * a card.
     */
    private String hintMessage;
    /**
     * Set to the power-up label when one is applied; while not empty it replaces the label at the
     * top, with a countdown for timed power-ups.
     */
    private String statusBarMessage;

    /**
     * Raised by scoreMove, scoreHand and checkAcesUpEnd; scoreMove adds only positive totals.
     */
    private int score;
    /**
     * Counter with a meaning per variant: stock recycles in types 8 and 13 (capped at 3 when
     * scoring), the current run of waste plays in types 1 and 11, counted rank 0 cards in types 2
     * and 9, and discarded cards pending a point in type 4.
     */
    private int movePenalty;
    /**
     * In types 0 and 10 the number of empty piles among 1 to 4 counted by isValidRun; in type 6
     * the code of the last matched card. scoreMove reads whichever applies.
     */
    private int emptyCellsOrPairCard;
    /**
     * Per-variant progress count that ends the game at a target, such as 25 placed cards in type 3
     * or 4 finished sets in types 0, 10 and 14.
     */
    private int completedSets;
    /**
     * Number of cards in the most recent drop, used by the type 8 and 13 tableau score.
     */
    private int movedCount;

    /**
     * Game start time; several scoring tables deduct points by elapsed seconds.
     */
    private long startTime;
    /**
     * When a type 6 pair was shown, or -1; updateHint resolves the pair 2500 ms later.
     */
    private long pairStartTime;

    private boolean gameOver;
    private boolean passed;
    /**
     * Graphics of the frame being painted, kept so the draw helpers need no parameter.
     */
    private Graphics currentGraphics;
    /**
     * Time of the last pick-up, or -1; checkMoveTimer treats a drop within 350 ms of it as a
     * double press.
     */
    private long lastDragTime;
    /**
     * Moves made since the direction key went down; moveCursor uses it to delay the first repeat.
     */
    private int keyRepeats;

    /**
     * True while a scripted demo plays; select then pages messages and direction keys do not move
     * the cursor.
     */
    private boolean demoRunning;
    /**
     * Demo waits: updateHint advances the script when the cursor stops, when the flight in
     * extraPiles[0] lands, or when waitMillis have passed since waitStart, both -1 when unused.
     */
    private boolean waitingForCursor;
    private boolean waitingForAutoMove;
    private long waitStart;
    private int waitMillis;

    /**
     * How far the cursor is past scrollLimit; the table is drawn that much higher.
     */
    private int scrollOffset;
    /**
     * originY saved when scrolling starts and restored when it stops.
     */
    private int scrollOffsetHolder;
    /**
     * Cursor posY from which the table scrolls up, set by computeScrollThreshold.
     */
    private int scrollLimit;
    private boolean scrolling;

    /**
     * True until updateAutoMoveFlag finds the table settled; after that autoMove jumps the cursor
     * to the lowest top card, checkMoveTimer also acts during a flight, and selectColumn stops
     * lifting the cursor over runs.
     */
    private boolean needsGesture;
    /**
     * Type 6 pair state: -1 none, 1 match, 2 mismatch; while 1 or 2, moveCursor accepts only
     * select.
     */
    private int pairResult = -1;

    /**
     * Type 4 suit flags: the first single card of a suit to land on an empty pile sets its flag,
     * and scoreMove gives 5 points only if that card has rank 0; later cards of the suit get
     * nothing.
     */
    public boolean suitFilledEmpty0;
    public boolean suitFilledEmpty2;
    public boolean suitFilledEmpty3;
    public boolean suitFilledEmpty1;

    /**
     * Points of the first hand scored in the current scoreBonusRows call, or -1; a later hand
     * scoring less keeps the earlier combo name on screen.
     */
    private int bestComboPoints;
    /**
     * True only inside autoMove's findColumn call, so findTarget reports a power-up slot still
     * holding its card as its index plus 100.
     */
    public boolean aimMode = false;

    /**
     * Keeps the owner and canvas, builds the looping card animation and stores the card metrics;
     * loadLevel reads all of these, so this must run first.
     */
    public final void startGame(Level owner, int animation, int drawWidth, int drawHeight, int drawSpacing, GameCanvas canvas) {
        this.owner = owner;
        this.canvas = canvas;
        Level.needsReset = false;

        // Builds a fresh animation from the shared table on each start; releaseResources releases
        // it.
        cardSprite = new Animation(Animation.animations[animation]);
        cardSprite.reset();
        cardSprite.looping = true;
        cardSprite.setSequence(-1);
        cardSprite.frameIndex = 0;

        cardWidth = drawWidth;
        cardHeight = drawHeight;
        spacing = drawSpacing;
    }

    /**
     * Chooses the layout to load: types below 100 load that same index, and types of 100 or more
     * load the index minus 100. For example, 3 gives lvlIndex 103 and loads 3, while 105 keeps
     * lvlIndex 105 and loads 5. loadLevel then stores its own argument in gameType, so the value
     * 100 set here does not last.
     */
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

    /**
     * Releases the card animation, drops the pile sprites and deck and frees the sprite pool;
     * loadLevel must run again before update or paint touch the table.
     */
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
        if (wasteUnder != null) {
            wasteUnder = null;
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

    /**
     * Once the game is over, any key reports the result to the owner. Select (-5 or numeric 5)
     * pages the demo's messages or acts at the cursor; the four direction keys set keyAction and
     * also move at once below.
     */
    public final void handleKey(int code) {
        if (gameOver) {
            owner.notifyHost(passed, score, gameType);
        }

        if (code == -5 || code == Canvas.KEY_NUM5) {
            if (playing) {
                if (demoRunning) {
                    if (owner.messages != null) {
                        // Pages by three messages: with 7 messages the index goes 0, 3, 6, and the
                        // next press clears them and advances the script since 7 is not greater
                        // than 9.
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
        } else if (code == -2 || code == Canvas.KEY_NUM8) {
            keyAction = 2;
        } else if (code == -1 || code == Canvas.KEY_NUM2) {
            keyAction = 1;
        } else if (code == -4 || code == Canvas.KEY_NUM6) {
            keyAction = 3;
        } else if (code == -3 || code == Canvas.KEY_NUM4) {
            keyAction = 4;
        }

        // Also runs after a select, when keyAction is -1 unless a direction is still held;
        // moveCursor ignores values of 0 or less.
        if (playing && !demoRunning) {
            moveCursor(keyAction);
        }
    }

    /**
     * Releasing any direction key stops repeats and resets the repeat delay.
     */
    public final void handleKeyRelease(int code) {
        if (code == -2 || code == Canvas.KEY_NUM8 || code == -1 || code == Canvas.KEY_NUM2 || code == -4 || code == Canvas.KEY_NUM6 || code == -3 || code == Canvas.KEY_NUM4) {
            keyRepeats = 0;
            keyAction = -1;
        }
    }

    /**
     * Advances all sprite animations first, so the scroll, timers and landing checks in updateHint
     * see this tick's positions; the held direction is then repeated, throttled by moveCursor.
     */
    public final void update() {
        Sprite.updateAll();

        if (playing) {
            updateScroll();
            updatePowerTimers();
            updateHint();
        }
        if (keyAction != -1 && playing && !demoRunning) {
            moveCursor(keyAction);
        }
    }

    /**
     * Resets every per-game field, then builds the table from layout type: pile sprites and their
     * deals, per-variant extra cards, horizontal centring, the scroll limit and the five helper
     * sprites. Requires startGame to have set the owner and card metrics.
     */
    public final void loadLevel(int type) {
        int maxX = 0;
        int maxColumn = 0;
        layoutData = owner.readIntArray(type);
        keyAction = -1;
        needsGesture = true;
        pairResult = -1;
        lastScoredCard = -1;
        suitFilledEmpty0 = false;
        suitFilledEmpty2 = false;
        suitFilledEmpty3 = false;
        suitFilledEmpty1 = false;
        scrolling = false;
        scrollOffset = 0;
        scrollLimit = 0;
        demoRunning = false;
        waitingForCursor = false;
        waitingForAutoMove = false;
        waitStart = -1;
        waitMillis = -1;
        pairStartTime = -1;
        lastDragTime = -1;
        keyRepeats = 0;
        gameOver = false;
        score = 0;
        movePenalty = 0;
        emptyCellsOrPairCard = 0;
        completedSets = 0;
        movedCount = 0;
        comboName = "";
        powerupLabel = "";
        scoreAddMessage = "";
        // Defaults to message entry 21, the entry endGame uses for a pass.
        endMessage = GameCanvas.messages[21];
        hintMessage = "";
        statusBarMessage = "";
        scoreTimer = 0;
        peekActive = false;
        pickAnyActive = false;
        digOutActive = false;
        drawOneActive = false;
        shuffleActive = false;
        backToHandActive = false;
        jumpActive = false;
        extraCellActive = false;
        freeMoveActive = false;
        bottomRushActive = false;
        reverseActive = false;
        bothWaysActive = false;
        suitRuleRelaxed = false;
        bottomCardActive = false;
        freeRow = -1;
        jumpTarget = -1;
        gameType = type;
        currentPile = 0;
        numColumns = layoutData[0];
        playing = true;

        // The pool needs one sprite per pile plus the cursor, wasteUnder and the five extraPiles,
        // hence numColumns + 7; card cells are padded by 2 and the spacing by 4.
        Sprite.initPool(numColumns + 7, cardWidth + 2, cardHeight + 2, spacing + 4);

        cursorMarker = new Sprite(1);
        // The cursor uses path type 2, which drawPile fans downward, so held cards stack like a
        // column.
        cursorMarker.initPath(2, 65);

        holdingCards = false;
        pickedColumn = -1;
        wasteUnder = new Sprite(3);
        wasteUnder.initPath(3, 50);
        wasteUnder.setPosition(1, 0, wasteUnder.subX, wasteUnder.pathType);

        selectedColumn = layoutData[1];

        columns = new Sprite[numColumns];
        // Chooses the deck table: types 2 and 9 use table 1, type 6 table 2, types 5 and 12 table
        // 3, and every other type table 0; loadCardPool copies it so dealing can mark cards used.
        if (gameType == 2 || gameType == 9) {
            loadCardPool(1);
        } else if (type == 6) {
            loadCardPool(2);
        } else if (type == 5 || type == 12) {
            loadCardPool(3);
        } else {
            loadCardPool(0);
        }

        // Each pile takes 16 ints of layout data
        int i = 1;
        for (int idx = 0; idx < numColumns; idx++) {
            // Block layout counting from i: +1 and +2 cell position, +3 path type with bit 4096
            // marking a stock whose low bits give the 1-based pile it deals to, +4 path length
            // less one, +5 card count, +6 face-down count, +15 auto-move priority; moveCursor
            // reads the neighbour and rule slots from the same block.
            int pathType = layoutData[i + 3];
            columns[idx] = new Sprite(3);
            columns[idx].setPosition(layoutData[i + 1], layoutData[i + 2], 0, 0);
            if (hasFlag(pathType, 4096)) {
                columns[idx].isStock = true;
                columns[idx].stockTarget = pathType ^ 4096;
            }

            columns[idx].initPath(layoutData[i + 3], layoutData[i + 4] + 1);
            // A count with bit 4096 places that one fixed card face up; otherwise random cards are
            // dealt with the first layoutData[i + 6] face down, so a count of 5 with depth 3 gives
            // states 1, 1, 1, 0, 0.
            if (hasFlag(layoutData[i + 5], 4096)) {
                columns[idx].addPoint((layoutData[i + 5] ^ 4096), 0);
            } else {
                int facedownDepth = layoutData[i + 6];
                for (int a = 0; a < layoutData[i + 5]; a++) {
                    // Starts at a random pool index and takeFromDeck moves past used slots, so
                    // each card is dealt once; the pool must hold at least as many cards as the
                    // layout asks for.
                    columns[idx].addPoint(takeFromDeck(Math.abs(GMIDlet.randomInt(32) % cardPool.length)), (facedownDepth > 0) ? 1 : 0);
                    facedownDepth--;
                }
            }

            columns[idx].autoMovePriority = layoutData[i + 15];
            i += 16;
        }

        // Puts the cursor on the top card of the starting pile, which layoutData[1] gives as a
        // 1-based number.
        cursorMarker.setPosition(columns[selectedColumn - 1].cellX, columns[selectedColumn - 1].cellY, columns[selectedColumn - 1].pointCount - 1, columns[selectedColumn - 1].pathType);

        // One card per stock press by default; only types 8 and 13 change it below.
        movePileSize = 1;
        switch (gameType) {
            case 0:
                hasWasteUnder = false;
                break;
            case 1:
                hasWasteUnder = false;
                break;
            case 2:
                hasWasteUnder = false;
                break;
            case 3:
                hasWasteUnder = false;
                break;
            case 4:
                hasWasteUnder = false;
                break;
            case 5:
                hasWasteUnder = false;
                break;
            case 6:
                hasWasteUnder = false;
                break;
            case 7:
                hasWasteUnder = false;
                break;
            case 8:
                // Type 8: five cards from Tables.powerKlondikeCards are shuffled into pile 1 and
                // seven go on pile 13 with only the last face up; dealToColumns then mixes the
                // cards of piles 6 to 13 while keeping each pile's count, and the loop below turns
                // the first p cards of pile 7 + p face down, so piles 7 to 13 hide 0 to 6 cards.
                movePileSize = 3;
                hasWasteUnder = true;
                for (int p = 0; p < 5; p++) {
                    columns[0].addPoint(Tables.powerKlondikeCards[p], 1);
                }
                shuffleColumn(0);
                for (int p = 0; p < 7; p++) {
                    columns[12].addPoint(Tables.powerKlondikeCards[p + 5], (p == 6) ? 0 : 1);
                }
                dealToColumns(5, 8);
                for (int p = 0; p < 7; p++) {
                    for (int h = 0; h < p; h++) {
                        columns[6 + p].setPointY(h, 1);
                    }
                }
                break;
            case 9:
                hasWasteUnder = false;
                // Type 9: seventeen cards from Tables.powerAceClimbCards are added face up to pile
                // 36 and shuffled there.
                for (int p = 0; p < 17; p++) {
                    columns[35].addPoint(Tables.powerAceClimbCards[p], 0);
                }
                shuffleColumn(35);
                break;
            case 10:
                hasWasteUnder = false;
                // Type 10: one extra card lands on each of piles 9 to 16, those eight piles are
                // redealt with their counts kept, and the cursor's card index is raised by one.
                for (int p = 0; p < 8; p++) {
                    columns[8 + p].addPoint(Tables.powerFreeCellCards[p], 0);
                }
                dealToColumns(8, 8);
                cursorMarker.setPosition(cursorMarker.cellX, cursorMarker.cellY, cursorMarker.subX + 1, cursorMarker.pathType);
                break;
            case 11:
                hasWasteUnder = false;
                // Type 11: two extra cards go on each of piles 3 to 9, fourteen in all, then those
                // seven piles are redealt with their new counts.
                for (int p = 0; p < 7; p++) {
                    columns[2 + p].addPoint(Tables.powerGolfCards[p], 0);
                }
                for (int p = 0; p < 7; p++) {
                    columns[2 + p].addPoint(Tables.powerGolfCards[7 + p], 0);
                }
                dealToColumns(2, 7);
                break;
            case 12:
                hasWasteUnder = false;
                // Type 12: ten extra cards go on piles 6 to 15, then dealNewCards gathers and
                // redeals all the fan piles.
                for (int p = 0; p < 10; p++) {
                    columns[5 + p].addPoint(Tables.powerFansCards[p], 0);
                }
                dealNewCards();
                break;
            case 13:
                // Type 13 reads save flag 32: a value of 1 deals three cards per stock press,
                // anything else one.
                if (GameCanvas.readSaveFlag(32) == 1) {
                    movePileSize = 3;
                } else {
                    movePileSize = 1;
                }
                hasWasteUnder = true;
                break;
            case 14:
                hasWasteUnder = false;
                break;
            default:
        }

        // Finds the pile furthest right by cell column; the table width is its pixel x plus one
        // card.
        for (int c = 0; c < columns.length; c++) {
            if (columns[c].cellX > maxX) {
                maxColumn = c;
                maxX = columns[c].cellX;
            }
        }

        int gameWidth = columns[maxColumn].posX + cardWidth;
        // Centres horizontally; the shift binds after the subtraction, so a 240-pixel screen and a
        // 200-pixel table give originX 20. The top margin is 20.
        setOrigin(Level.screenWidth - gameWidth >> 1, 20);

        // Must follow setOrigin, since the limit is measured from originY.
        computeScrollThreshold();

        extraPiles = new Sprite[5];
        for (int p = 0; p < 5; p++) {
            extraPiles[p] = new Sprite(3);
            extraPiles[p].initPath(2, 35);
        }

        startTime = System.currentTimeMillis();
        if (gameType == 8 || gameType == 10) {
            // Types 8 and 10 place their lower slot piles under the tallest column straight away.
            placeSlots();
        }
    }

    // Renders one frame: piles, cursor, status bar and messages.
    private void render(Graphics g) {
        currentGraphics = g;
        drawPiles();
        // Restores a full-screen clip before the cursor, status bar and text, whatever clip the
        // pile drawing left.
        g.setClip(0, 0, Level.screenWidth, Level.screenHeight);
        drawCursor();
        drawStatusBar();
        drawMessages();
        // The end panel is drawn last so it covers the table.
        if (gameOver) {
            drawEndScreen(g);
        }
    }

    /**
     * Draws the bottom bar as one-pixel rows darkening by 3 from grey 110: with a 40-pixel image
     * 22 the bar starts 10 pixels below the image top and has 27 rows, ending at grey 32. The
     * score is right-aligned 10 pixels from the edge and two corner images sit at the bottom.
     */
    private void drawStatusBar() {
        int pw = GMIDlet.imageWidth(22);
        int ph = GMIDlet.imageHeight(22);
        int pl = 0;
        int py = Level.screenHeight - ph - 25;
        int px = pw + 3;
        int barX = pl;
        int yOff = py + (ph / 4);
        int barWidth = Level.screenWidth;
        int barHeight = (ph - (ph / 4)) - 3;

        int i = 0;
        while (i < barHeight) {
            currentGraphics.setColor(110 - i * 3, 110 - i * 3, 110 - i * 3);
            currentGraphics.fillRect(barX, yOff + i, barWidth, 1);
            i += 1;
        }
        if (!hidePanel) {
            currentGraphics.setColor(16777215);
            currentGraphics.drawRect(2, py - 1, pw + 1, ph + 1);

            // Profile picture: image 22 offset by the profile's second stat.
            GMIDlet.drawImage(22 + canvas.profileStats[canvas.selectedProfile][1], 3, py, Graphics.TOP | Graphics.LEFT);

            // The profile's fourth stat packs a badge kind above bit 8 and a count in the low
            // byte: 0x0103 draws three copies of image 35, kind 0 uses image 34 and kinds from 2
            // up image 36.
            int badge = canvas.profileStats[canvas.selectedProfile][3];

            int badgeKind = badge >> 8;

            int badgeCount = badge & 255;

            int index = (badgeKind == 0) ? 34 : ((badgeKind == 1) ? 35 : 36);
            int step = GMIDlet.images[index].getWidth() + 1;
            for (int a = 0; a < badgeCount; a++) {
                int offset = a * step;
                GMIDlet.drawImage(index, 3 + offset, py - 2, Graphics.BOTTOM | Graphics.LEFT);
            }
            BitmapFont.drawString(0, canvas.profileNames[canvas.selectedProfile], px + 5 + pl, yOff, Graphics.TOP | Graphics.LEFT);
        }

        // pl is 0 and serves both as font number and as offset.
        BitmapFont.drawString(pl, "" + score, Level.screenWidth - BitmapFont.measureString(pl, "" + score) - 10 + pl, yOff + pl, Graphics.TOP | Graphics.LEFT);

        GMIDlet.drawImage(43, 1, Level.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        GMIDlet.drawImage(42, Level.screenWidth - 1, Level.screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Draws a black framed panel centred vertically, 100 pixels tall plus one line when message
     * 169 wraps; inside come the end title, the score line two lines lower and the wrapped text
     * below them.
     */
    private void drawEndScreen(Graphics g) {
        String[] lines = Menu.wrapText(GameCanvas.messages[169], Level.screenWidth - 20, 0);
        int panelHeight = 100;
        if (lines.length > 1) {
            panelHeight += BitmapFont.glyphAdvance(0);
        }

        g.setColor(0, 0, 0);
        // The shift binds after the subtraction, so the panel top is (screenHeight - panelHeight)
        // / 2.
        g.fillRect(5, Level.screenHeight - panelHeight >> 1, Level.screenWidth - 10, panelHeight);

        g.setColor(255, 255, 255);
        g.drawRect(5, Level.screenHeight - panelHeight >> 1, Level.screenWidth - 10, panelHeight);

        BitmapFont.drawString(0, endMessage, Level.screenWidth - BitmapFont.measureString(0, endMessage) >> 1, Level.screenHeight - 80 >> 1, Graphics.TOP | Graphics.LEFT);
        BitmapFont.drawString(0, GameCanvas.strings[32] + " : " + score, Level.screenWidth - BitmapFont.measureString(0, GameCanvas.strings[32] + " : " + score) >> 1, (Level.screenHeight - 80 >> 1) + 2 * BitmapFont.glyphAdvance(0), Graphics.TOP | Graphics.LEFT);

        for (int i = 0; i < lines.length; i++) {
            BitmapFont.drawString(0, lines[i], Level.screenWidth - BitmapFont.measureString(0, lines[i]) >> 1, (Level.screenHeight - 80 >> 1) + (3 + i) * (BitmapFont.glyphAdvance(0) + 2) + 5, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the combo name and the first hint line on one row a line above the gain text at
     * screenHeight - 85; a second hint line shares the gain's row.
     */
    private void drawMessages() {
        BitmapFont.drawString(0, comboName, Level.screenWidth - BitmapFont.measureString(0, comboName) >> 1, Level.screenHeight - 85 - BitmapFont.glyphAdvance(0), Graphics.TOP | Graphics.LEFT);

        String[] lines = Menu.wrapText(hintMessage, Level.screenWidth - 20, 0);

        for (int i = 0; i < lines.length; i++) {
            BitmapFont.drawString(0, lines[i], Level.screenWidth - BitmapFont.measureString(0, lines[i]) >> 1, Level.screenHeight - 85 - BitmapFont.glyphAdvance(0) + i * BitmapFont.glyphAdvance(0), Graphics.TOP | Graphics.LEFT);
        }

        BitmapFont.drawString(0, scoreAddMessage, Level.screenWidth - BitmapFont.measureString(0, scoreAddMessage) >> 1, Level.screenHeight - 85, Graphics.TOP | Graphics.LEFT);

        // With no status message, the label of the power-up under the cursor is drawn at the top,
        // on black only when it is wider than 5 pixels; otherwise the status message is shown with
        // the countdown, 7 seconds left giving 0:07.
        if (statusBarMessage.equals("")) {
            int lblWidth = BitmapFont.measureString(2, powerupLabel);
            if (lblWidth > 5) {
                currentGraphics.setColor(0, 0, 0);
                currentGraphics.fillRect(Level.screenWidth - BitmapFont.measureString(2, powerupLabel) >> 1, 2, lblWidth, BitmapFont.glyphAdvance(2));
            }
            BitmapFont.drawString(2, powerupLabel, Level.screenWidth - BitmapFont.measureString(2, powerupLabel) >> 1, 2, Graphics.TOP | Graphics.LEFT);

        } else {
            String timeText = "";
            if (powerupSeconds > 0) {
                timeText = " 0:";
                if (powerupSecondsLeft < 10) {
                    timeText += "0";
                }
                timeText += "" + powerupSecondsLeft;
            }
            BitmapFont.drawString(2, statusBarMessage + timeText, Level.screenWidth - BitmapFont.measureString(2, statusBarMessage + timeText) >> 1, 5, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the pointer image below the middle of the cursor's card; while cards are held it
     * shifts right and down to sit over the lifted hand.
     */
    private void drawCursor() {
        int ox = cursorMarker.posX;
        int oy = cursorMarker.posY;
        if (holdingCards) {
            ox += 6 + 3 * (GameCanvas.cellWidth / 8);
            oy += 6;
        }
        GMIDlet.drawImage(9, originX + ox + (GameCanvas.cellWidth >> 1), originY + oy + 5 * (GameCanvas.cellHeight / 6), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draw order sets stacking: the waste underlay first, then each pile's empty frame 53 and its
     * cards, then the cursor so held cards float above, then the helper sprites so flying cards
     * are topmost.
     */
    private void drawPiles() {
        if (hasWasteUnder) {
            drawPile(wasteUnder.instanceIndex);
        }
        for (int i = 0; i < numColumns; i++) {
            drawCard(columns[i].posX, columns[i].posY, 53);
            drawPile(columns[i].instanceIndex);
        }
        drawPile(cursorMarker.instanceIndex);
        for (int i = 0; i < 5; i++) {
            drawPile(extraPiles[i].instanceIndex);
        }
    }

    /**
     * Draws one sprite's cards by instance index. Path type 1 fans right and 2 fans down by
     * Sprite.cellSpacing; other types stack in place. From the first card in state 2 onward each
     * card is shifted 6 pixels right and down, since offX and offY stay set.
     */
    private void drawPile(int idx) {
        int count = Sprite.instances[idx].pointCount;
        int baseX = Sprite.instances[idx].posX;
        int baseY = Sprite.instances[idx].posY;
        int dx = 0;
        int dy = 0;
        int offX = 0;
        int offY = 0;

        // Instance 0 is lowered by its vertical offset while the cursor holds more than one card.
        if (idx == 0 && cursorMarker.pointCount > 1) {
            baseY += Math.abs(Sprite.instances[idx].offsetY);
        }

        if (Sprite.instances[idx].pathType == 1) {
            dx = Sprite.cellSpacing;
        } else if (Sprite.instances[idx].pathType == 2) {
            dy = Sprite.cellSpacing;
        }

        for (int i = 0; i < count; i++) {
            if (Sprite.instances[idx].getPointY(i) == 2) {
                offX = 6;
                offY = 6;
            }
            // State 1 draws the back (frame 52) unless the peek power-up is on.
            if (Sprite.instances[idx].getPointY(i) == 1 && !peekActive) {
                drawCard(baseX + dx * i + offX, baseY + dy * i + offY, 52);
            } else {
                drawCard(baseX + dx * i + offX, baseY + dy * i + offY, Sprite.instances[idx].getPointX(i));
            }

            // Red frames mark demo-locked sprites (mark bit 8) and, while cards are held, cards
            // flagged as drop targets (state 4).
            if (demoRunning && (Sprite.instances[idx].mark & 8) > 0) {
                currentGraphics.setColor(255, 0, 0);
                currentGraphics.drawRect(originX + baseX + dx * i, originY + baseY + dy * i, cardWidth, cardHeight);
            } else if (holdingCards && Sprite.instances[idx].getPointY(i) == 4) {
                currentGraphics.setColor(255, 0, 0);
                currentGraphics.drawRect(originX + baseX + dx * i, originY + baseY + dy * i, cardWidth, cardHeight);
            }
        }
        // Empty piles get the frame too, since the card loop above draws nothing for them.
        if (demoRunning && count == 0 && (Sprite.instances[idx].mark & 8) > 0) {
            currentGraphics.setColor(255, 0, 0);
            currentGraphics.drawRect(originX + baseX, originY + baseY, cardWidth, cardHeight);
        }
        if (holdingCards && count == 0 && Sprite.instances[idx].mark == 4) {
            currentGraphics.setColor(255, 0, 0);
            currentGraphics.drawRect(originX + baseX, originY + baseY, cardWidth, cardHeight);
        }
    }

    private void drawCard(int x, int y, int code) {
        cardSprite.x = originX + x;
        cardSprite.y = originY + y;
        cardSprite.frameIndex = code;
        cardSprite.draw(0, 0);
    }

    /**
     * Copies one deck from the shared table: Tables.tableOffsets gives the start, whose first int
     * is the card count followed by the codes.
     */
    private void loadCardPool(int pool) {
        int start = Tables.tableOffsets[pool];
        int count = Tables.tableData[start];
        cardPool = new int[count];
        for (int i = 0; i < count; i++) {
            cardPool[i] = Tables.tableData[start + 1 + i];
        }
    }

    /**
     * Returns the card at idx, or the next unused one scanning forward and wrapping, and marks it
     * used with -1: in pool [-1, 7, -1, 9] idx 2 returns 9. Returns -1 when there is no pool. At
     * least one unused slot must remain, since the scan stops only on one.
     */
    private int takeFromDeck(int idx) {
        int chosen = idx;
        if (cardPool == null) {
            return -1;
        }
        while (cardPool[chosen] == -1) {
            chosen += 1;
            if (chosen == cardPool.length) {
                chosen = 0;
            }
        }
        int val = cardPool[chosen];
        cardPool[chosen] = -1;
        return val;
    }

    /**
     * Turns direction 1 to 4 into a cursor step and 5 into activateCursor. Input is ignored after
     * the end, while a cursor move animates, or in type 6 while a pair awaits resolution unless it
     * is select.
     */
    private void moveCursor(int direction) {
        if (gameOver || direction <= 0) {
            return;
        }
        if (gameType == 6) {
            if ((pairResult == 2 || pairResult == 1) && direction != 5) {
                return;
            }
        }
        if (cursorMarker.moving) {
            return;
        }
        // Points one past the start of the selected pile's 16-int block, where loadLevel reads the
        // x position; +6 to +9 hold the up, down, right and left neighbours, +11 the pick mode and
        // +12 and +13 the two drop rules.
        int offset = currentPile + 2 + (selectedColumn - 1) * 16;
        // Repeat throttle: the first press moves at once (keyRepeats 0 to 1), the next repeat
        // waits until 300 ms after the cursor sprite's lastUpdateTime, and from the third move on
        // repeats run every tick. Select never counts.
        if (System.currentTimeMillis() - cursorMarker.lastUpdateTime < 300 && direction != 5 && keyRepeats < 2 && keyRepeats != 0) {
            return;
        } else if (direction != 5) {
            keyRepeats += 1;
        }

        switch (direction) {
            // Up first tries the previous card in a vertical pile; only when that is refused does
            // the cursor leave for the up neighbour.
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
            // Right steps along a horizontal pile before moving to the right-hand neighbour.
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

    /**
     * Picks the next pile: without cards in hand the layout's 1-based neighbour slot, with cards
     * in hand the nearest highlighted target in that direction. Type 7 instead wraps between piles
     * 1 and 30 and otherwise steers among open cards.
     */
    private void placeSelection(int offset, int dir) {
        int idx;

        if (!holdingCards) {
            idx = layoutData[offset] - 1;
        } else {
            idx = findColumn(dir, selectedColumn);
        }

        if (gameType == 7 && !holdingCards) {
            if (selectedColumn == 1 && dir == 3) {
                idx = 29;
            } else if (selectedColumn == 30 && dir == 4) {
                idx = 0;
            } else {
                // pickedColumn is cleared for a moment so the source pile is marked too, and 5000
                // makes isValidMove accept every pile, leaving isColumnOpen to decide;
                // markPlayable never marks an empty pile for 5000.
                int tmp = pickedColumn;
                pickedColumn = -1;
                markPlayable(5000);

                idx = findColumn(dir, selectedColumn);
                pickedColumn = tmp;

                // With no open card that way, the cursor goes to pile 30, or to pile 1 if pile 30
                // is empty.
                if (idx < 0) {
                    idx = 29;
                    if (columns[idx].pointCount == 0) {
                        idx = 0;
                    }
                }
            }
        }

        selectColumn(idx);
    }

    /**
     * Drops the cards held by sprite idx onto 1-based pile c. A real offset (not -1) means a
     * player drop that must pass either of the pile's rules; flights landing from updateHint pass
     * -1 and skip the check. Afterward the source's new top card is turned up, the move is scored
     * and end checks run.
     */
    private void dropOnColumn(int c, int offset, int idx) {
        Sprite pile = Sprite.instances[idx];
        int count = pile.pointCount;
        if (c != pickedColumn && offset > -1) {
            if (canDropOn(offset) || canDropOn(offset + 1)) {
                // A passing drop uses up one-shot power-ups: extra cell when it lands on one of
                // piles 1 to 4 that already holds one card, the free row always, and free move on
                // piles 3 to 9.
                if (gameType == 10 && extraCellActive && c < 5 && columns[c - 1].pointCount == 1) {
                    extraCellActive = false;
                }
                if (freeRow != -1) {
                    freeRow = -1;
                }

                if (gameType == 11 && freeMoveActive && c > 2 && c < 10) {
                    freeMoveActive = false;
                }
            } else {
                return;
            }
        }
        // Type 7 removes a pair: the held card and the target's top card both go and nothing is
        // placed. A card taken from pile 2 is scored as if played on pile 2.
        if (gameType == 7) {
            if (columns[c - 1].pointCount > 0 && c != pickedColumn) {
                pile.removePoint(0);
                columns[c - 1].removePoint(columns[c - 1].pointCount - 1);
                holdingCards = false;
                if (pickedColumn == 2) {
                    c = 2;
                }
                pickedColumn = -1;

                scoreMove(c);
                afterMove();

                return;
            }
        }
        // A power-up slot (path type 4) that still holds its card loses it, and the moving
        // sprite's card index is reset to 0.
        if (columns[c - 1].pathType == 4) {
            if (columns[c - 1].pointCount > 0) {
                columns[c - 1].removePoint(0);
                pile.setPosition(pile.cellX, pile.cellY, 0, pile.mode);
            }
        }
        movedCount = count;

        for (int i = 0; i < count; i++) {
            // In type 4 a card dropped on a non-empty pile numbered above 2, not its own and not
            // coming from pile 2, is discarded and counted in movePenalty; every other drop
            // appends the card face up.
            if (gameType == 4 && c > 2 && c != pickedColumn && (gameType != 4 || pickedColumn != 2) && (gameType != 4 || columns[c - 1].pointCount != 0)) {
                movePenalty += 1;
                if (cursorMarker.instanceIndex == idx) {
                    pile.setCell(pile.cellX, pile.cellY, pile.subX - 1, pile.mode, 0, 0);
                }
            } else {
                columns[c - 1].addPoint(pile.getPointX(i), 0);
            }
            // Clears the drop-target state left on the card now second from the top, and the
            // empty-pile mark.
            if (columns[c - 1].getPointY(columns[c - 1].pointCount - 2) == 4) {
                columns[c - 1].setPointY(columns[c - 1].pointCount - 2, 0);
            }
            if (columns[c - 1].mark == 4) {
                columns[c - 1].mark = 0;
            }
            pile.removePoint(i);
            holdingCards = false;
        }
        // Refill the waste pile from the cards under it
        if (hasWasteUnder) {
            // Takes the last movePileSize cards of wasteUnder, fewer if fewer remain: with 2 left
            // and a size of 3, sta is -1, so sto becomes 2 and sta 0.
            if (columns[1].pointCount == 0 && wasteUnder.pointCount > 0) {
                int sta = wasteUnder.pointCount - movePileSize;
                int sto = movePileSize;
                if (sta < 0) {
                    sto -= Math.abs(sta);
                    sta = 0;
                }
                for (int a = 0; a < sto; a++) {
                    if (wasteUnder.pointCount == 0) {
                        break;
                    }
                    columns[1].addPoint(wasteUnder.getPointX(sta + a), 0);
                    wasteUnder.removePoint(sta + a);
                }
            }
        }
        // Turns the source pile's new top card face up.
        if (columns[pickedColumn - 1].getPointY(columns[pickedColumn - 1].pointCount - 1) == 1) {
            columns[pickedColumn - 1].setPointY(columns[pickedColumn - 1].pointCount - 1, 0);
        }

        scoreMove(c);
        afterMove();

        // Slot rows follow the new column heights in types 8 and 10; type 4 then clears highlights
        // on piles 2 to 6.
        if (gameType == 8 || gameType == 10) {
            placeSlots();
        }
        if (gameType == 4) {
            resetSuitColumns();
        }
    }

    /**
     * Compares the first held card with the card under the cursor; while holding, the cursor sits
     * one past the top card, so with subX 4 it tests card 3. offset picks the rule slot.
     */
    private boolean canDropOn(int offset) {
        return isValidMove(cursorMarker.getPointX(0), columns[selectedColumn - 1].getPointX(cursorMarker.subX - (cursorMarker.subX > 0 ? 1 : 0)), offset, selectedColumn);
    }

    /**
     * Decides whether codeFrom may go onto codeTo, the top of 1-based pile toColumn, under the
     * rule at layoutData[offset + 12]. Shortcuts return first: allowAnyMove, type 4 moves from
     * pile 2, the wildcard 5000, type 7 pairs and free move. A target of 200 is an empty pile with
     * ranks of 1000, so it passes the higher-rank, alternating-color and empty-pile tests and
     * fails the others; a held power-up card gets -1000.
     */
    private boolean isValidMove(int codeFrom, int codeTo, int offset, int toColumn) {
        int suitFrom = suitOf(codeFrom);
        int suitTo = suitOf(codeTo);
        int rankFrom = rankOf(codeFrom);
        int rankTo = rankOf(codeTo);
        int colorFrom = colorOf(codeFrom);
        int colorTo = colorOf(codeTo);
        int rule = layoutData[offset + 12];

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
            rankFrom = -1000;
            colorFrom = -1000;
            suitFrom = -1000;
        }
        if (codeTo == 200) {
            rankTo = 1000;
            colorTo = 1000;
            suitTo = 1000;
        }

        // Type 7 pairs any two cards whose ranks, counted from 1, add to 13: rank 4 and rank 7
        // give 5 + 8 = 13.
        if (gameType == 7) {
            if (rankFrom + 1 + (rankTo + 1) == 13) {
                if (codeTo != 200) {
                    return true;
                }
            }
        }

        if (freeMoveActive && toColumn > 2 && toColumn < 10) {
            return true;
        }

        // A rule of 0 forbids every drop and -1 allows every drop.
        if (rule == 0) {
            return false;
        }

        if (rule == -1) {
            return true;
        }

        // Type 4 ranks rank 0 above rank 12 by turning it into 14.
        if (gameType == 4) {
            if (rankFrom == 0) {
                rankFrom = 14;
            }
            if (rankTo == 0) {
                rankTo = 14;
            }
        }

        // Target must be exactly one rank higher
        if (hasFlag(rule, 2)) {
            if (rankFrom + 1 != rankTo) {
                canMove = false;
            }
        }

        // Target must be of higher rank
        if (hasFlag(rule, 1)) {
            if (rankTo <= rankFrom) {
                canMove = false;
            }
        }

        // Target must be exactly one rank lower
        if (hasFlag(rule, 8)) {
            // Reverse or both-ways lets piles above 5 also take a card one rank below the target;
            // in type 12 reverse instead forbids the normal step.
            if ((rankFrom - 1 != rankTo)) {
                if (reverseActive || bothWaysActive) {
                    if ((rankFrom + 1 == rankTo) && (toColumn > 5)) {
                        canMove = true;
                    } else {
                        canMove = false;
                    }
                } else {
                    canMove = false;
                }
            } else {
                if (gameType == 12) {
                    if (reverseActive) {
                        canMove = false;
                    }
                }
            }
        }

        // Target must be of lower rank
        if (hasFlag(rule, 4)) {
            if (rankTo >= rankFrom) {
                canMove = false;
            }
        }

        // Same rank rule
        if (hasFlag(rule, 16)) {
            if (rankTo != rankFrom) {
                canMove = false;
            }
        }

        // Alternating color rule
        if (hasFlag(rule, 64)) {
            if (colorTo == colorFrom) {
                canMove = false;
            }
        }

        // Same color rule
        if (hasFlag(rule, 32)) {
            if (colorTo != colorFrom) {
                canMove = false;
            }
        }

        // Same suit rule
        if (hasFlag(rule, 128)) {
            if (suitTo != suitFrom) {
                // The relaxed-suit power-up lifts this only for piles above 5.
                if (!suitRuleRelaxed || (toColumn <= 5)) {
                    canMove = false;
                }
            }
        }

        // Only onto an empty pile, optionally starting with a given rank
        if (hasFlag(rule, 4096)) {
            // The required rank is stored plus one so that 0 means any: 4097 accepts only rank 0
            // on an empty pile.
            int ruleRank = (rule ^ 4096);

            // With the extra-cell power-up in type 10, any of piles 1 to 4 holding exactly one
            // card also accepts.
            if (extraCellActive && gameType == 10 && ruleRank == 0) {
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
                if (rankFrom != (ruleRank - 1)) {
                    canMove = false;
                }
            }

            // In types 2 and 9 an empty pile in row 4 only takes cards from pile 36 or from the
            // free row.
            if (gameType == 2 | gameType == 9) {
                if ((columns[toColumn - 1].cellY == 4) && (pickedColumn != 36) && ((columns[pickedColumn - 1].cellY != freeRow))) {
                    canMove = false;
                }
            }
        }

        // Cards from the given code upwards may always be placed
        if (hasFlag(rule, 16384)) {
            // Checked after the rank, color, suit and empty-pile rules, so it overrides them; only
            // the row check below can still refuse.
            if (codeFrom >= (rule ^ 16384)) {
                canMove = true;
            }
        }

        // Row-based placement for game types 2 and 9
        if (gameType == 2 | gameType == 9) {
            // Among piles 1 to 36 a card may only go to a pile whose row number is one less than
            // its own, unless it comes from pile 36 or, for targets past pile 7, from the free
            // row; cards from pile 36 may only go to row 4.
            if (((columns[toColumn - 1].cellY + 1) != columns[pickedColumn - 1].cellY) && (toColumn < 37)
                    && (pickedColumn != 36) && (toColumn > 7 ? (columns[pickedColumn - 1].cellY != freeRow) : true)) {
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

    /**
     * Cards 0 to 51 split into four suits of 13: code 27 is suit 2, rank 1.
     */
    private int suitOf(int card) {
        return card / 13;
    }

    private int rankOf(int card) {
        return card % 13;
    }

    /**
     * Suits 0 and 3 count as color 1, suits 1 and 2 as color 0.
     */
    private int colorOf(int card) {
        int suit = suitOf(card);
        if (suit != 0 && suit != 3) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * True when any bit of mask is set in data.
     */
    private boolean hasFlag(int data, int mask) {
        if ((data & mask) > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gathers every card from piles 6 to 17 into a fresh pool and deals them back, 4 per pile in
     * type 5 and 5 otherwise, the last pile taking a single leftover: 17 cards in type 5 give 4,
     * 4, 4, 5. With 5 or fewer cards each pile gets half the total, rounded down: 5 cards give 2
     * and 3, 1 card gives one pile of 1.
     */
    private void dealNewCards() {
        int totalCards = 0;
        int cols = 4;
        if (gameType == 5) {
            cardPool = new int[52];
        } else {
            cols = 5;
            cardPool = new int[62];
        }
        // Unused slots stay -1 so takeFromDeck skips them; the pool sizes 52 and 62 bound how many
        // cards the fan piles may hold.
        for (int i = 0; i < cardPool.length; i++) {
            cardPool[i] = -1;
        }
        for (int c = 0; c < 12; c++) {
            int count = columns[5 + c].pointCount;
            for (int cc = 0; cc < count; cc++) {
                cardPool[totalCards] = columns[5 + c].getPointX(cc);
                columns[5 + c].removePoint(cc);
                totalCards += 1;
            }
        }
        if (totalCards <= 5 && totalCards > 0) {
            cols = totalCards / 2;
        }
        for (int c = 0; c < 12; c++) {
            int cc = 0;
            while (cc < cols && totalCards != 0) {
                columns[5 + c].addPoint(takeFromDeck(Math.abs(GMIDlet.randomInt(32) % cardPool.length)), 0);
                totalCards -= 1;
                cc += 1;
            }
            if (totalCards == 1) {
                columns[5 + c].addPoint(takeFromDeck(Math.abs(GMIDlet.randomInt(32) % cardPool.length)), 0);
                return;
            }
        }
    }

    /**
     * Mixes the cards of num piles from index c: collects them into a 100-slot pool, then refills
     * each pile with as many random cards as it had. Random indices span only the filled part,
     * currentTotal, and takeFromDeck moves on past taken slots.
     */
    private void dealToColumns(int c, int num) {
        int[] colCard = new int[num];
        int totalCards = 0;
        cardPool = new int[100];

        for (int i = 0; i < cardPool.length; i++) {
            cardPool[i] = -1;
        }

        for (int i = 0; i < num; i++) {
            int count = columns[c + i].pointCount;
            colCard[i] = count;
            for (int cc = 0; cc < count; cc++) {
                cardPool[totalCards] = columns[c + i].getPointX(cc);
                columns[c + i].removePoint(cc);
                totalCards += 1;
            }
        }

        int currentTotal = totalCards;
        for (int i = 0; i < num; i++) {
            for (int cc = 0; cc < colCard[i] && totalCards != 0; cc++) {
                columns[c + i].addPoint(takeFromDeck(Math.abs(GMIDlet.randomInt(32) % currentTotal)), 0);
                totalCards -= 1;
            }
        }
    }

    /**
     * Swaps each position with a random one in the same pile; an empty pile is left alone.
     */
    private void shuffleColumn(int c) {
        int count = columns[c].pointCount;
        for (int i = 0; i < count; i++) {
            columns[c].swapPoints(i, Math.abs(GMIDlet.randomInt(32) % count));
        }
    }

    /**
     * Replaces the dealt table with the variant's fixed demo layout. Power variants set slots to 3
     * and fall through to their base game's table, so their last three piles are left as dealt.
     * Each table entry is a card count, a face-down count and the codes: 3, 1, a, b, c gives three
     * cards, the first face down, and the next entry starts five ints on.
     */
    private void loadPileLayout() {
        int i = 0;
        int code = 0;
        int tbl[] = null;
        int slots = 0;
        switch (gameType) {
            case 10:
                slots = 3;
            case 0:
                tbl = Tables.freeCellDemo;
                break;
            case 11:
                slots = 3;
            case 1:
                tbl = Tables.golfDemo;
                break;
            case 9:
                slots = 3;
            case 2:
                tbl = Tables.aceClimbDemo;
                break;
            case 3:
                tbl = Tables.pokerSquaresDemo;
                break;
            case 4:
                tbl = Tables.acesUpDemo;
                break;
            case 12:
                slots = 3;
            case 5:
                tbl = Tables.fansDemo;
                break;
            case 6:
                tbl = Tables.memoryDemo;
                break;
            case 7:
                tbl = Tables.pyramidDemo;
                break;
            case 8:
                slots = 3;
            case 13:
                tbl = Tables.klondikeDemo;
                break;
            case 14:
                tbl = Tables.yukonDemo;
                break;
            default:
        }
        // Empties each pile before refilling it.
        for (int j = 0; j < columns.length - slots; j++) {
            int count = columns[j].pointCount;
            for (int p = 0; p < count; p++) {
                columns[j].removePoint(p);
            }
        }
        for (int g = 0; g < columns.length - slots; g++) {
            int faceDown = tbl[i + 1];
            for (int h = 0; h < tbl[i]; h++) {
                // A code of -1 in the table becomes card 0.
                if ((code = tbl[i + 2 + h]) == -1) {
                    code = 0;
                }
                columns[g].addPoint(code, ((faceDown > 0) ? 1 : 0));
                if (faceDown > 0) {
                    faceDown -= 1;
                }
            }
            i += tbl[i] + 2;
        }
    }

    /**
     * Type 4: clears the marks and card states on piles 2 to 6 after a move; skipped in the demo
     * so scripted highlights stay.
     */
    private void resetSuitColumns() {
        if (demoRunning) {
            return;
        }
        for (int i = 0; i < 5; i++) {
            columns[1 + i].mark = 0;
            for (int p = 0; p < columns[1 + i].pointCount; p++) {
                columns[1 + i].setPointY(p, 0);
            }
        }
    }

    /**
     * Returns the 0-based pile whose top card has the lowest rank among piles 7 to 13 (types 8 and
     * 13), piles 9 to 16 plus 1 to 4 (types 0 and 10) or piles 5 to 11 (type 14); ties keep the
     * pile found first and -1 means all are empty.
     */
    private int findLowestCard() {
        int idx = -1;
        int s = -1;
        int c = 0;
        int n = 0;
        if (gameType == 13 || gameType == 8) {
            c = 6;
            n = 7;
            // Clears gameOver while piles 1 or 2 or the underlay still hold cards.
            if (columns[0].pointCount > 0 || columns[1].pointCount > 0 || wasteUnder.pointCount > 0) {
                gameOver = false;
            }
        } else if (gameType == 0 || gameType == 10) {
            c = 8;
            n = 8;
        } else if (gameType == 14) {
            c = 4;
            n = 7;
        }
        for (int i = 0; i < n; i++) {
            int count = columns[c + i].pointCount;
            if (count > 0) {
                int r = rankOf(columns[c + i].getPointX(count - 1));
                if (s == -1 || r < s) {
                    s = r;
                    idx = c + i;
                }
            }
        }
        if (gameType == 0 || gameType == 10) {
            for (int i = 0; i < 4; i++) {
                int count = columns[i].pointCount;
                if (count > 0) {
                    int r = rankOf(columns[i].getPointX(count - 1));
                    if (s == -1 || r < s) {
                        s = r;
                        idx = i;
                    }
                }
            }
        }
        return idx;
    }

    /**
     * Keeps a row of three slot piles just below the tallest of three columns: it measures piles
     * first + 1 to first + 3 and moves piles last + 1 to last + 3. If the lowest card edge reaches
     * the slots' top they step down a cell row at a time, and if the gap exceeds a card height
     * they step up.
     */
    private void placeSlots() {
        int first = 0;
        int last = 0;
        int bottom = 0;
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
        for (int i = 0; i < 3; i++) {
            int count = columns[first + i].pointCount;
            // A pile of n cards ends cellSpacing times n - 1 plus a card height below its top: 4
            // cards with spacing 10 and height 40 reach 70 pixels down.
            int pileBottom = columns[first + i].posY + Sprite.cellSpacing * (count - 1) + cardHeight;
            if (pileBottom > bottom) {
                bottom = pileBottom;
            }
        }
        if (bottom >= columns[last].posY) {
            while (bottom >= columns[last].posY) {
                columns[last].setPosition(columns[last].cellX, columns[last].cellY + 1, columns[last].subX, columns[last].mode);
                columns[last + 1].setPosition(columns[last + 1].cellX, columns[last + 1].cellY + 1, columns[last + 1].subX, columns[last + 1].mode);
                columns[last + 2].setPosition(columns[last + 2].cellX, columns[last + 2].cellY + 1, columns[last + 2].subX, columns[last + 2].mode);
            }
        } else {
            while (bottom < columns[last].posY - cardHeight) {
                columns[last].setPosition(columns[last].cellX, columns[last].cellY - 1, columns[last].subX, columns[last].mode);
                columns[last + 1].setPosition(columns[last + 1].cellX, columns[last + 1].cellY - 1, columns[last + 1].subX, columns[last + 1].mode);
                columns[last + 2].setPosition(columns[last + 2].cellX, columns[last + 2].cellY - 1, columns[last + 2].subX, columns[last + 2].mode);
            }
        }
    }

    /**
     * Cursor posY, in table coordinates, from which scrolling starts: the bar top less originY,
     * one card and the pointer's five-sixths-cell height, plus 10. With the bar at 280, originY
     * 20, card 40 and cell 48 the limit is 190.
     */
    private void computeScrollThreshold() {
        int ph = GMIDlet.imageHeight(22);
        int py = Level.screenHeight - ph - 25;
        int yOff = py + (ph / 4);
        int height = 5 * (GameCanvas.cellHeight / 6);
        scrollLimit = yOff - originY - cardHeight - height + 10;
    }

    /**
     * While the cursor is at or past scrollLimit the table is drawn higher by the excess: with a
     * limit of 190 and the cursor at 230, originY becomes the saved value minus 40. When the
     * cursor returns above the limit, or wraps vertically, the saved origin comes back.
     */
    private void updateScroll() {
        int d = cursorMarker.posY;
        if (d >= scrollLimit && !cursorMarker.wrappingVertically) {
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
        if (scrolling && scrollOffset > 0) {
            setOrigin(originX, scrollOffsetHolder - scrollOffset);
        }
    }

    /**
     * End checks after a move: types 1 and 11 run checkGolfEnd, type 4 checkAcesUpEnd, types 0, 8,
     * 10, 13 and 14 test whether automatic moves may start, and type 7 looks for a dead end.
     */
    private void afterMove() {
        if (gameType == 1 || gameType == 11) {
            checkGolfEnd();
        } else if (gameType == 4) {
            checkAcesUpEnd();
        } else if (gameType == 13 || gameType == 8 || gameType == 0 || gameType == 10 || gameType == 14) {
            updateAutoMoveFlag();
        } else if (gameType == 7) {
            checkDeadEnd();
        }
    }

    /**
     * Demo step: moves the cursor to 0-based pile c; updateHint advances the script once the
     * cursor stops.
     */
    public final void selectColumnDelayed(int c) {
        waitingForCursor = true;
        selectColumn(c);
    }

    /**
     * Demo step: a select at the cursor, then the next script step at once.
     */
    public final void dealAction() {
        moveCursor(5);
        owner.advanceScript();
    }

    /**
     * Demo step: marks 0-based pile idx with 8, which drawPile frames in red during the demo;
     * clearLocks removes it.
     */
    public final void lockColumn(int idx) {
        columns[idx].mark = 8;
        owner.advanceScript();
    }

    /**
     * Demo step: sends the held cards to the best target; updateHint advances the script when the
     * flight stops.
     */
    public final void startAutoMove() {
        waitingForAutoMove = true;
        autoMove();
    }

    /**
     * Demo step: updateHint advances the script once timeout milliseconds have passed.
     */
    public final void startTimedAction(int timeout) {
        waitMillis = timeout;
        waitStart = System.currentTimeMillis();
    }

    public final void clearLocks() {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].mark == 8) {
                columns[i].mark = 0;
            }
        }
        owner.advanceScript();
    }

    /**
     * Sets the end title and sound and stops play; scoreMove may add bonus points after calling
     * it, and they still show because the end screen reads score each frame.
     */
    public final void endGame(boolean pass, int finalScore) {
        endMessage = pass ? GameCanvas.messages[21] : GameCanvas.messages[20];

        gameOver = true;
        passed = pass;
        if (pass) {
            SoundPlayer.playSound(2);
        } else {
            SoundPlayer.playSound(3);
        }
    }

    /**
     * Types 1 and 11, once pile 1 is empty: a win when all seven piles 3 to 9 are empty, a loss
     * unless some top card is one rank above or below the top of pile 2, so a rank 4 top allows 3
     * or 5. Waits while a flight is moving.
     */
    private void checkGolfEnd() {
        int cnt = 0;
        if (extraPiles[0].moving) {
            return;
        }
        if (columns[0].pointCount == 0) {
            int r = rankOf(columns[1].getPointX(columns[1].pointCount - 1));
            for (int i = 0; i < 7; i++) {
                if (columns[2 + i].pointCount == 0) {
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

    /**
     * Type 4 wins, with 100 extra points, when piles 3 to 6 each show rank 0 on top; skipped in
     * the demo and during a flight.
     */
    private void checkAcesUpEnd() {
        if (demoRunning || extraPiles[0].moving) {
            return;
        }
        int r1 = rankOf(columns[2].getPointX(columns[2].pointCount - 1));
        if (r1 != 0) {
            return;
        }
        int r2 = rankOf(columns[3].getPointX(columns[3].pointCount - 1));
        if (r2 != 0) {
            return;
        }
        int r3 = rankOf(columns[4].getPointX(columns[4].pointCount - 1));
        if (r3 != 0) {
            return;
        }
        int r4 = rankOf(columns[5].getPointX(columns[5].pointCount - 1));
        if (r4 != 0) {
            return;
        }
        score = score + 100;
        endGame(true, score);
    }

    // Highlights every pile the given card may be dropped on.
    private void markPlayable(int codeFrom) {
        for (int c = 0; c < columns.length; c++) {
            // The source pile is never a target, nor pile 30 in type 7.
            if (pickedColumn == c + 1 || ((gameType == 7) && ((c == 29)))) {
                continue;
            }
            boolean play = true;
            // Several held cards may only go on fanned piles, path types 1 and 2.
            if (cursorMarker.pointCount > 1) {
                if (columns[c].pathType != 1 && columns[c].pathType != 2) {
                    play = false;
                }
            }
            int offset = currentPile + 2 + c * 16;
            int codeTo = columns[c].getPointX(columns[c].pointCount - 1);
            if (play && !columns[c].isStock) {
                // A pile counts if either of its two rule slots accepts; empty piles are marked
                // through mark 4, others by setting the top card to state 4, and a pile that no
                // longer qualifies loses both.
                boolean canPlay = isValidMove(codeFrom, codeTo, offset, c + 1) || isValidMove(codeFrom, codeTo, offset + 1, c + 1);
                if (canPlay && (isColumnOpen(c))) {
                    if (columns[c].pointCount == 0) {
                        if (codeFrom != 5000) {
                            columns[c].mark = 4;
                        }
                    } else {
                        columns[c].setPointY(columns[c].pointCount - 1, 4);
                    }
                } else {
                    if ((columns[c].getPointY(columns[c].pointCount - 1) & 4) > 0) {
                        columns[c].setPointY(columns[c].pointCount - 1, 0);
                        columns[c].mark = 0;
                    } else {
                        if (columns[c].mark == 4) {
                            columns[c].mark = 0;
                        }
                    }
                }
            } else {
                if ((columns[c].getPointY(columns[c].pointCount - 1) & 4) > 0) {
                    columns[c].setPointY(columns[c].pointCount - 1, 0);
                    columns[c].mark = 0;
                } else {
                    if (columns[c].mark == 4) {
                        columns[c].mark = 0;
                    }
                }
            }
        }
    }

    /**
     * Only type 7 restricts cards. Wrap flags from findTarget are stripped first. For 0-based
     * piles 1 to 21 the layout's down-neighbour slot names the first of two covering piles, and
     * the card is open only when both are empty; a covering card held in hand still counts as
     * covering.
     */
    private boolean isColumnOpen(int col) {
        if (gameType != 7) {
            return true;
        }
        if (col == -1) {
            return false;
        }
        if (col > 100) {
            if ((col & 256) > 0) {
                col = col ^ 256;
            } else if ((col & 512) > 0) {
                col = col ^ 512;
            } else if ((col & 1024) > 0) {
                col = col ^ 1024;
            } else if ((col & 2048) > 0) {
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

    /**
     * Moves the cursor one card back within a pile of the given path type and returns true, or
     * false to let the cursor change pile. Allowed only with nothing held, when the pick mode is 2
     * or a pick power-up is on, and not onto a face-down card; the cursor is lifted two thirds of
     * a cell.
     */
    private boolean moveCursorBack(int offset, int pathType) {
        int h = cursorMarker.subX;
        if (h > 0) {
            if (!holdingCards) {
                if (layoutData[offset + 11] == 2 || digOutActive || pickAnyActive || freeMoveActive) {
                    if (columns[selectedColumn - 1].pathType == pathType) {
                        if (columns[selectedColumn - 1].getPointY(h - 1) != 1) {
                            cursorMarker.setCell(cursorMarker.cellX, cursorMarker.cellY, h - 1, cursorMarker.mode, 0, -(4 * (GameCanvas.cellHeight / 6)));
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Forward counterpart: steps toward the top card and drops the lift when it reaches it.
     */
    private boolean moveCursorForward(int offset, int pathType) {
        int h = cursorMarker.subX;
        int l = (columns[selectedColumn - 1].pointCount - 1);

        if (h < l) {
            if (!holdingCards) {
                if (layoutData[offset + 11] == 2 || digOutActive || pickAnyActive || freeMoveActive) {
                    if (columns[selectedColumn - 1].pathType == pathType) {
                        if (h + 1 == l) {
                            cursorMarker.setCell(cursorMarker.cellX, cursorMarker.cellY, h + 1, cursorMarker.mode, 0, 0);
                        } else {
                            cursorMarker.setCell(cursorMarker.cellX, cursorMarker.cellY, h + 1, cursorMarker.mode, 0, -(4 * (GameCanvas.cellHeight / 6)));
                        }

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Ends any current power-up, undoing draw-one by restoring three cards per press, then starts
     * the one for card code. Timed ones record their start and length: peek 5 seconds, bottom rush
     * 20, draw-one, reverse, both-ways and relaxed suit 30. Codes 59 to 62 choose free rows 1 to
     * 4, and 64 and 69 both arm the bottom card.
     */
    private void applyPowerUp(int code) {
        peekActive = false;
        pickAnyActive = false;
        digOutActive = false;
        if (drawOneActive) movePileSize = 3;
        drawOneActive = false;
        shuffleActive = false;
        backToHandActive = false;
        jumpActive = false;
        extraCellActive = false;
        freeMoveActive = false;
        bottomRushActive = false;
        reverseActive = false;
        bothWaysActive = false;
        suitRuleRelaxed = false;
        bottomCardActive = false;
        powerupSecondsLeft = -1;
        powerupSeconds = -1;
        switch (code) {
            case 54:
                pickAnyActive = true;
                break;
            case 55:
                shuffleActive = true;
                break;
            case 56:
                peekActive = true;
                powerupTimer = System.currentTimeMillis();
                powerupSeconds = 5;
                break;
            case 57:
                movePileSize = 1;
                drawOneActive = true;
                powerupTimer = System.currentTimeMillis();
                powerupSeconds = 30;
                break;
            case 58:
                digOutActive = true;
                break;
            case 59:
                freeRow = 1;
                break;
            case 60:
                freeRow = 2;
                break;
            case 61:
                freeRow = 3;
                break;
            case 62:
                freeRow = 4;
                break;
            case 63:
                backToHandActive = true;
                break;
            case 64:
                bottomCardActive = true;
                break;
            case 65:
                jumpActive = true;
                break;
            case 66:
                extraCellActive = true;
                break;
            case 67:
                freeMoveActive = true;
                break;
            case 68:
                bottomRushActive = true;
                powerupTimer = System.currentTimeMillis();
                powerupSeconds = 20;
                break;
            case 69:
                bottomCardActive = true;
                break;
            case 70:
                powerupTimer = System.currentTimeMillis();
                powerupSeconds = 30;
                reverseActive = true;
                break;
            case 71:
                powerupTimer = System.currentTimeMillis();
                powerupSeconds = 30;
                bothWaysActive = true;
                break;
            case 72:
                powerupTimer = System.currentTimeMillis();
                powerupSeconds = 30;
                suitRuleRelaxed = true;
                break;
            default:
        }
    }

    /**
     * Ends each timed power-up when its whole seconds reach its length; draw-one also restores
     * three cards per press. Seconds left are recomputed while a timer runs: 12.4 seconds into 30
     * shows 18. The status message is cleared once no power-up of any kind is active.
     */
    private void updatePowerTimers() {
        if (peekActive && (System.currentTimeMillis() - powerupTimer) / 1000 >= 5) {
            peekActive = false;
            powerupSeconds = -1;
        }
        if (drawOneActive && (System.currentTimeMillis() - powerupTimer) / 1000 >= 30) {
            drawOneActive = false;
            powerupSeconds = -1;
            movePileSize = 3;
        }
        if (bottomRushActive && (System.currentTimeMillis() - powerupTimer) / 1000 >= 20) {
            bottomRushActive = false;
            powerupSeconds = -1;
        }
        if (reverseActive && (System.currentTimeMillis() - powerupTimer) / 1000 >= 30) {
            reverseActive = false;
            powerupSeconds = -1;
        }
        if (bothWaysActive && (System.currentTimeMillis() - powerupTimer) / 1000 >= 30) {
            bothWaysActive = false;
            powerupSeconds = -1;
        }
        if (suitRuleRelaxed && (System.currentTimeMillis() - powerupTimer) / 1000 >= 30) {
            suitRuleRelaxed = false;
            powerupSeconds = -1;
        }

        if (powerupSeconds > 0) {
            powerupSecondsLeft = powerupSeconds - (System.currentTimeMillis() - powerupTimer) / 1000;
        }

        if (!peekActive && !pickAnyActive && !digOutActive && !drawOneActive && !shuffleActive
                && !backToHandActive && !jumpActive && !extraCellActive && !freeMoveActive && !bottomRushActive
                && !reverseActive && !bothWaysActive && !suitRuleRelaxed && !bottomCardActive) {
            statusBarMessage = "";
        }
    }

    /**
     * Per-tick work while playing: resolves type 6 pairs after 2.5 seconds, advances demo waits,
     * lands finished flights, clears the combo and gain texts after 3 seconds and sets the
     * power-up label and hint for the card under or held by the cursor.
     */
    private void updateHint() {
        int h = columns[selectedColumn - 1].getPointX(columns[selectedColumn - 1].pointCount - 1);
        int vh = columns[selectedColumn - 1].getPointY(columns[selectedColumn - 1].pointCount - 1);

        if (gameType == 6) {
            if (pairStartTime != -1 && (System.currentTimeMillis() - pairStartTime) >= 2500) {
                activateCursor(-1);
            }
        }

        if (demoRunning) {
            if (waitingForCursor && !cursorMarker.moving) {
                waitingForCursor = false;
                owner.advanceScript();
            }

            if (waitingForAutoMove && !extraPiles[0].moving) {
                waitingForAutoMove = false;
                owner.advanceScript();
            }

            if (waitStart > -1 && (System.currentTimeMillis() - waitStart) >= waitMillis) {
                waitStart = -1;
                waitMillis = -1;
                owner.advanceScript();
            }
        }
        // A flight has stopped: its cards drop on the 1-based target with offset -1, so no rule
        // check runs.
        for (int e = 0; e < 5; e++) {
            if (extraPiles[e].inFlight && !extraPiles[e].moving) {
                extraPiles[e].inFlight = false;
                dropOnColumn(extraPiles[e].flightTarget + 1, -1, extraPiles[e].instanceIndex);
            }
        }
        long scoreTime = System.currentTimeMillis();
        if (scoreTimer > 0) {
            if ((scoreTime - scoreTimer) >= 3000) {
                comboName = "";
                scoreAddMessage = "";
                scoreTimer = 0;
            }
        }
        // A held power-up card takes precedence over the card under the cursor.
        if (cursorMarker.pointCount > 0) {
            if (cursorMarker.getPointX(0) > 53) {
                h = cursorMarker.getPointX(0);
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
                // Remaining codes map in order, so 54 shows entry 30 and 56 entry 32.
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

    /**
     * Handles select, trying in order: type 5 or 12 redeal, type 4 deal, type 6 pair resolution,
     * stock press, then a pick-up when nothing is held or a drop when cards are held. offset is
     * the selected pile's layout offset; updateHint passes -1 only for the pair case.
     */
    private void activateCursor(int offset) {
        if ((gameType == 5 || gameType == 12) && selectedColumn == 1) {
            dealNewCards();
            return;
        } else if (gameType == 4 && selectedColumn == 1) {
            int count = columns[selectedColumn - 1].pointCount;
            if (count > 0) {
                columns[2].addPoint(columns[selectedColumn - 1].getPointX(count - 1), 0);
                columns[selectedColumn - 1].removePoint(count - 1);
                columns[3].addPoint(columns[selectedColumn - 1].getPointX(count - 2), 0);
                columns[selectedColumn - 1].removePoint(count - 2);
                columns[4].addPoint(columns[selectedColumn - 1].getPointX(count - 3), 0);
                columns[selectedColumn - 1].removePoint(count - 3);
                columns[5].addPoint(columns[selectedColumn - 1].getPointX(count - 4), 0);
                columns[selectedColumn - 1].removePoint(count - 4);
            }
            return;
        } else if (gameType == 6 && pairResult > 0) {
            // A match removes both cards and scores; a mismatch turns both face down again. The
            // pair state resets either way.
            if (pairResult == 1) {
                emptyCellsOrPairCard = columns[pickedColumn - 1].getPointX(0);
                columns[pickedColumn - 1].removePoint(0);
                columns[pairPile - 1].removePoint(0);

                scoreMove(selectedColumn);
            } else {
                columns[pickedColumn - 1].setPointY(0, 1);
                columns[pairPile - 1].setPointY(0, 1);
            }
            pairStartTime = -1;
            pickedColumn = -1;
            pairResult = -1;
            return;
        }
        // Stock press. Where an underlay exists the waste's cards move under it first; an empty
        // stock is refilled face down from the underlay in reverse, counting a recycle. Otherwise
        // movePileSize cards move from the stock's end to its target, skipping positions past the
        // end, so 2 cards with a size of 3 deal 2.
        if (columns[selectedColumn - 1].isStock) {
            // Types 1 and 11 restart their run of waste plays at each stock press.
            if (gameType == 1 || gameType == 11) {
                movePenalty = 0;
            }
            int count = columns[columns[selectedColumn - 1].stockTarget - 1].pointCount;
            if (hasWasteUnder) {
                for (int i = 0; i < count; i++) {
                    wasteUnder.addPoint(columns[(columns[selectedColumn - 1].stockTarget - 1)].getPointX(i), 0);
                    columns[columns[selectedColumn - 1].stockTarget - 1].removePoint(i);
                }
            }
            count = columns[selectedColumn - 1].pointCount;
            if (count == 0 && hasWasteUnder) {
                int s = wasteUnder.pointCount;

                for (int i = 0; i < s; i++) {
                    columns[selectedColumn - 1].addPoint(wasteUnder.getPointX(s - 1 - i), 1);
                    wasteUnder.removePoint(s - 1 - i);
                }
                movePenalty += 1;
                return;
            }

            for (int i = 0; i < movePileSize; i++) {
                if (columns[selectedColumn - 1].getPointX(count - 1 - i) == 200) {
                    continue;
                }
                columns[columns[selectedColumn - 1].stockTarget - 1].addPoint(columns[selectedColumn - 1].getPointX(count - 1 - i), 0);
                columns[selectedColumn - 1].removePoint(count - 1 - i);
            }
            afterMove();
            return;
        }
        if (!holdingCards && !extraPiles[0].moving) {
            int idx = cursorMarker.subX;
            // Pick mode 8 marks a pile that cannot be picked from; in type 3 selecting it while
            // empty flies the next card from pile 1 to it.
            if (layoutData[offset + 11] == 8) {
                if (gameType == 3) {
                    if (columns[selectedColumn - 1].pointCount == 0) {
                        if (!extraPiles[0].moving) {
                            autoMove();
                        }
                    }
                }
                return;
            }
            // An empty pile can only be chosen as the jump target.
            if (columns[selectedColumn - 1].pointCount == 0) {
                if (jumpActive) {
                    jumpTarget = selectedColumn;
                    jumpActive = false;
                }
                return;
            }
            // Power-up slot: applies the card and removes it, keeping its label as the status
            // message.
            if (columns[selectedColumn - 1].pathType == 4) {
                statusBarMessage = powerupLabel;
                applyPowerUp(columns[selectedColumn - 1].getPointX(0));
                columns[selectedColumn - 1].removePoint(0);
                return;
            }
            if (shuffleActive) {
                shuffleActive = false;
                shuffleColumn(selectedColumn - 1);
                return;
            }
            if (gameType == 7) {
                // Type 7 removes a rank 12 card on its own and scores it.
                if (rankOf(columns[selectedColumn - 1].getPointX(columns[selectedColumn - 1].pointCount - 1)) == 12) {
                    columns[selectedColumn - 1].removePoint(columns[selectedColumn - 1].pointCount - 1);
                    scoreMove(selectedColumn);
                    if (cursorMarker.subX > 0) {
                        cursorMarker.setPosition(cursorMarker.cellX, (cursorMarker.cellY), cursorMarker.subX - 1, cursorMarker.mode);
                    }
                    afterMove();
                    return;
                }
            }
            // Turns a face-down card up when the pile allows picks; only pair mode 3 goes on to
            // choose it in the same press.
            if (columns[selectedColumn - 1].getPointY(idx) == 1 && layoutData[offset + 11] > 0) {
                columns[selectedColumn - 1].setPointY(idx, 0);
                if (layoutData[offset + 11] != 3) {
                    return;
                }
            }
            // Pair mode: the first press chooses a pile; in type 6 a press on another pile
            // compares their first cards, the same code being a match, and starts the 2.5-second
            // reveal.
            if (layoutData[offset + 11] == 3) {
                if (pickedColumn == -1) {
                    pickedColumn = selectedColumn;
                    return;
                } else if (pickedColumn == selectedColumn) {
                    return;
                } else if (gameType == 6 && (columns[pickedColumn - 1].getPointX(0) == columns[selectedColumn - 1].getPointX(0))) {
                    pairResult = 1;
                    pairPile = selectedColumn;
                    pairStartTime = System.currentTimeMillis();
                    return;
                } else {
                    if (gameType == 6) {
                        pairResult = 2;
                        pairPile = selectedColumn;
                        pairStartTime = System.currentTimeMillis();
                    }
                    return;
                }
            }
            // Pick-any, or dig-out on pile 2, takes only the card at the cursor out of the pile.
            if (pickAnyActive || (digOutActive && selectedColumn == 2)) {
                cursorMarker.addPoint(columns[selectedColumn - 1].getPointX(idx), 2);
                columns[selectedColumn - 1].compactFrom(idx);
                cursorMarker.setPosition(cursorMarker.cellX, cursorMarker.cellY, columns[selectedColumn - 1].pointCount, cursorMarker.mode);
                pickAnyActive = false;
                digOutActive = false;
            } else {
                // Types 0, 8 and 10 only lift an ordered run that isValidRun accepts.
                if ((gameType == 0 || gameType == 10 || gameType == 8) && !isValidRun(idx)) {
                    return;
                }
                // Back-to-hand and jump take the whole pile from piles 8 to 35, sending it to pile
                // 36 or the jump target instead of the hand.
                if ((backToHandActive && selectedColumn > 7 && selectedColumn < 36) || (jumpTarget >= 0 && selectedColumn > 7 && selectedColumn < 36)) {
                    idx = 0;
                }
                for (int i = idx; columns[selectedColumn - 1].getPointX(i) != 200; i++) {
                    // Bottom rush, or the bottom-card power-up on pile 36 in type 9 or on piles
                    // above 5 in type 12, takes the card at index 0 rather than the card at i.
                    boolean singleCard = bottomRushActive || (bottomCardActive && gameType == 9 && selectedColumn == 36) || (bottomCardActive && gameType == 12 && selectedColumn > 5);
                    if ((backToHandActive && selectedColumn > 7 && selectedColumn < 36)) {
                        columns[35].addPoint(columns[(selectedColumn - 1)].getPointX(i), 0);
                    } else if (jumpTarget >= 0 && selectedColumn > 7 && selectedColumn < 36) {
                        columns[jumpTarget - 1].addPoint(columns[(selectedColumn - 1)].getPointX(i), 0);
                    } else if (!singleCard) {
                        cursorMarker.addPoint(columns[(selectedColumn - 1)].getPointX(i), 2);
                    } else {
                        cursorMarker.addPoint(columns[(selectedColumn - 1)].getPointX(0), 2);
                    }
                    if (!singleCard) {
                        columns[selectedColumn - 1].removePoint(i);
                    } else {
                        if (bottomCardActive) {
                            bottomCardActive = false;
                        }
                        columns[(selectedColumn - 1)].compactFrom(0);
                    }
                }
            }
            if (backToHandActive && selectedColumn > 7 && selectedColumn < 36) {
                backToHandActive = false;
                return;
            }
            if (jumpTarget >= 0 && selectedColumn > 7 && selectedColumn < 36) {
                jumpTarget = -1;
                return;
            }
            // Cards are now in hand: targets are highlighted and the time noted for the
            // double-press test.
            holdingCards = true;
            pickedColumn = selectedColumn;
            markPlayable(cursorMarker.getPointX(0));
            lastDragTime = System.currentTimeMillis();
            return;
        }
        // Holding: a quick second press auto-moves first, then the cards drop on the cursor's pile
        // if allowed.
        if (!extraPiles[0].moving) {
            checkMoveTimer();
            dropOnColumn(selectedColumn, offset, cursorMarker.instanceIndex);
        }
    }

    /**
     * Checks the run from idx to the top: each card must be of the other color and one rank below
     * the card beneath it. Types 8 and 13 accept any length; the rest allow one card plus one per
     * empty pile among 1 to 4, so 2 empty ones allow 3 cards.
     */
    private boolean isValidRun(int idx) {
        int i = idx;
        int count = 0;
        int emptyColumn = 0;
        if (gameType == 0 || gameType == 10) {
            if (columns[0].pointCount == 0) {
                emptyColumn += 1;
            }
            if (columns[1].pointCount == 0) {
                emptyColumn += 1;
            }
            if (columns[2].pointCount == 0) {
                emptyColumn += 1;
            }
            if (columns[3].pointCount == 0) {
                emptyColumn += 1;
            }
            emptyCellsOrPairCard = emptyColumn;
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

    /**
     * Sends cards by flight in extraPiles[0] and returns true. In type 3 with an empty selected
     * pile the top card of pile 1 flies there; otherwise the held cards go to findColumn's best
     * target, or the cursor only moves when that is a power-up slot holding a card. Returns false,
     * cards still held, when there is no target.
     */
    private boolean autoMove() {
        int idx;
        int s = 0;
        int next;
        if (gameType == 3 && columns[selectedColumn - 1].pointCount == 0) {
            next = selectedColumn - 1;
            idx = 0;
            extraPiles[0].setPosition(columns[0].cellX, columns[0].cellY, columns[0].subX, columns[0].mode);
            extraPiles[0].addPoint(columns[0].getPointX(columns[0].pointCount - 1), 0);
            columns[0].removePoint(columns[0].pointCount - 1);
            pickedColumn = 1;
        } else {
            idx = cursorMarker.pointCount;
            aimMode = true;
            next = findColumn(-1, selectedColumn);
            aimMode = false;

            extraPiles[0].setPosition(cursorMarker.cellX, cursorMarker.cellY, cursorMarker.subX, cursorMarker.mode);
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
        for (int i = 0; i < idx; i++) {
            extraPiles[0].addPoint(cursorMarker.getPointX(i), 2);
            cursorMarker.removePoint(i);
        }
        holdingCards = false;
        if (cursorMarker.subX > 0) {
            cursorMarker.offsetX = 0;
            cursorMarker.offsetY = 0;
            cursorMarker.setPosition(cursorMarker.cellX, cursorMarker.cellY, cursorMarker.subX - 1, cursorMarker.mode);
        }
        // Once the table is settled these types move the cursor to the lowest top card, ready for
        // the next automatic play.
        if (gameType == 13 || gameType == 8 || gameType == 14 || gameType == 0 || gameType == 10) {
            if (!needsGesture) {
                selectColumn(findLowestCard());
            }
        }
        // The flight aims at the target's top card (s of -1), or one past it in type 3.
        extraPiles[0].setCell(columns[next].cellX, columns[next].cellY, columns[next].pointCount + s, columns[next].pathType, columns[next].offsetX, columns[next].offsetY);
        extraPiles[0].inFlight = true;
        extraPiles[0].flightTarget = next;
        return true;
    }

    // Length of the ordered, alternating-color run at the bottom of a pile.
    private int countSequence(int c) {
        int h = 0;
        int sq = columns[c].pointCount;
        if (sq > 1) {
            // Counts only for vertical piles other than the selected one and only with nothing
            // held; it walks down from the top while cards are face up, alternate in color and
            // step up one rank, so a rank 4 on a rank 5 of the other color adds 1.
            if (columns[c].pathType == 2) {
                if (c + 1 != selectedColumn) {
                    if (!holdingCards) {
                        for (int si = 0; si < sq; si++) {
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

    /**
     * Lets automatic moves start once piles 1 and 2 and the underlay are empty (types 8 and 13)
     * and every tableau pile is one ordered run, so a 4-card pile needs a run of 3 links. Only
     * loadLevel sets needsGesture true again.
     */
    private void updateAutoMoveFlag() {
        int lower = 0;
        int upper = 0;
        boolean canAutoMove = true;
        if (gameType == 13 || gameType == 8) {
            lower = 6;
            upper = 7;
            if (columns[0].pointCount > 0 || columns[1].pointCount > 0 || wasteUnder.pointCount > 0) {
                canAutoMove = false;
            }
        } else if (gameType == 0 || gameType == 10) {
            lower = 8;
            upper = 8;
        } else if (gameType == 14) {
            lower = 4;
            upper = 7;
        }
        for (int h = 0; h < upper && canAutoMove; h++) {
            int count = columns[lower + h].pointCount;
            int i = countSequence(lower + h);
            if (count > 1 && (i + 1) < count) {
                canAutoMove = false;
                break;
            }
        }
        if (canAutoMove) {
            needsGesture = false;
        }
    }

    /**
     * Type 7: once pile 1 is empty and nothing is in flight, the game is lost unless an open card
     * among piles 2 to 30 has rank 12 or pairs, through isValidMove, with the top card of an open
     * pile among 2 to 29.
     */
    private void checkDeadEnd() {
        if (columns[0].pointCount > 0 || extraPiles[0].inFlight || gameOver) {
            return;
        }
        for (int f1 = 1; f1 < 30; f1++) {
            if (columns[f1].pointCount == 0) {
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
                if (isValidMove(c1, c2, 0, 0)) {
                    return;
                }
            }
        }
        endGame(false, score);
    }

    // A quick second press moves the picked cards automatically.
    private void checkMoveTimer() {
        // Pending one-shot pick power-ups keep the normal drop.
        if (pickAnyActive || digOutActive || shuffleActive || backToHandActive || jumpActive || bottomCardActive) {
            return;
        }
        // The second press must come within 350 ms of the pick-up; before the table settles it is
        // also ignored during a flight. Clearing the time stops a third press from repeating it.
        if (!needsGesture || (lastDragTime >= 0 && !(extraPiles[0].inFlight))) {
            if (!demoRunning && ((System.currentTimeMillis() - lastDragTime) <= 350)) {
                autoMove();
            }
            lastDragTime = -1;
        }
    }

    /**
     * Moves the cursor to 0-based pile c and stores it as the 1-based selectedColumn; -1 or the
     * current pile does nothing. A value above 100 carries a wrap flag from findTarget (256, 512,
     * 1024 or 2048), which is stripped and passed to queueMove as a direction so the cursor
     * animates across the edge.
     */
    private void selectColumn(int c) {
        // With cards held the cursor sits one past the top card.
        int offsetCard = holdingCards ? 1 : 0;
        int s = 0;
        int jx = 0;
        int jy = 0;

        if (c != -1 && c != selectedColumn - 1) {
            // The hand keeps its current offsets, except in types 7 and 9.
            if (holdingCards && gameType != 7 && gameType != 9) {
                jx = cursorMarker.offsetX;
                jy = cursorMarker.offsetY;
            }

            if (c > 100) {
                int dir = 0;
                if ((c & 256) > 0) {
                    c = c ^ 256;
                    dir = 1;
                } else if ((c & 512) > 0) {
                    c = c ^ 512;
                    dir = 0;
                } else if ((c & 1024) > 0) {
                    c = c ^ 1024;
                    dir = 2;
                } else if ((c & 2048) > 0) {
                    c = c ^ 2048;
                    dir = 3;
                }
                // Until the table settles, these types put the cursor at the bottom of the movable
                // run, s cards below the top, and lift it.
                if (needsGesture) {
                    if (gameType == 0 || gameType == 10 || gameType == 8 || gameType == 13) {
                        s = countSequence(c);
                        if (s > 0) {
                            jy = -(4 * (GameCanvas.cellHeight / 6));
                        }
                    }
                }

                // Types 1 and 11: pile 2 is reached without cards only from pile 1; from anywhere
                // else the cursor goes to pile 1 instead.
                if (gameType == 1 || gameType == 11) {
                    if (c == 1 && !holdingCards) {
                        if (selectedColumn != 1) {
                            c = 0;
                        }
                    }
                }
                cursorMarker.queueMove(columns[c].cellX, columns[c].cellY, columns[c].pointCount - 1 + offsetCard - s, columns[c].pathType, columns[selectedColumn - 1].pointCount, dir, columns[c].offsetX + jx, columns[c].offsetY + jy);

            } else {
                if (needsGesture) {
                    if (gameType == 0 || gameType == 10 || gameType == 8 || gameType == 13) {
                        s = countSequence(c);
                        if (s > 0) {
                            jy = -(4 * (GameCanvas.cellHeight / 6));
                        }
                    }
                }
                if (gameType == 1 || gameType == 11) {
                    if (c == 1 && !holdingCards) {
                        if (selectedColumn != 1) {
                            c = 0;
                        }
                    }
                }
                cursorMarker.setCell(columns[c].cellX, columns[c].cellY, columns[c].pointCount - 1 + offsetCard - s, columns[c].pathType, columns[c].offsetX + jx, columns[c].offsetY + jy);
            }
            selectedColumn = c + 1;
        }
    }

    // Scores the row and the column through the given pile as poker hands.
    private void scoreBonusRows(int column) {
        // Piles 2 to 26 form a 5 by 5 grid: row y is piles 5y + 2 to 5y + 6 and column x is
        // indices x, x + 5 up to x + 20. A hand is scored only when all five places hold a card.
        int x1 = columns[column - 1].cellX;
        int y1 = columns[column - 1].cellY;
        int r0 = columns[y1 * 5 + 1].getPointX(0);
        int r1 = columns[y1 * 5 + 2].getPointX(0);
        int r2 = columns[y1 * 5 + 3].getPointX(0);
        int r3 = columns[y1 * 5 + 4].getPointX(0);
        int r4 = columns[y1 * 5 + 5].getPointX(0);
        bestComboPoints = -1;
        if (allCardsPresent(r0, r1, r2, r3, r4)) {
            scoreHand(r0, r1, r2, r3, r4);
        }
        int c0 = columns[x1].getPointX(0);
        int c1 = columns[x1 + 5].getPointX(0);
        int c2 = columns[x1 + 10].getPointX(0);
        int c3 = columns[x1 + 15].getPointX(0);
        int c4 = columns[x1 + 20].getPointX(0);
        if (allCardsPresent(c0, c1, c2, c3, c4)) {
            scoreHand(c0, c1, c2, c3, c4);
        }
    }

    /**
     * Scores five cards as a poker hand and names it. Pairs score rank + 1, rank 0 pairs 15; a
     * second pair adds 5; three of a kind scores rank + 5, rank 0 19; pair with three adds 15;
     * four 30; straight 22, flush 25, both 40. A rank 6 pair gives 7; three rank 12 with a rank 1
     * pair give 17 + 2 + 15 = 34.
     */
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
        Shuffler.sortByRank(point);
        for (i = 0; i < 13; i++) {
            combos[i] = 0;
        }
        for (i = 0; i < 5; i++) {
            combos[rankOf(point[i])] += 1;
        }
        boolean same = false;
        boolean three = false;
        boolean straight = true;
        for (i = 0; i < 13; i++) {
            if (combos[i] == 2) {
                comboName = GameCanvas.messages[22];

                points += i + 1;
                if (i == 0) {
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
                if (i == 0) {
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
        // Straight test on neighbours in the order Shuffler.sortByRank leaves: each must be one
        // rank up, except that rank 0 first with rank 12 last passes the first gap, so ranks 0, 9,
        // 10, 11, 12 count.
        for (i = 0; i < 4; i++) {
            if ((rankOf(point[i]) + 1) != rankOf(point[i + 1])) {
                if (i == 0) {
                    if (rankOf(point[0]) == 0) {
                        if (rankOf(point[4]) == 12) {
                            continue;
                        }
                    }
                }
                straight = false;
                break;
            }
        }
        if (straight) {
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
        // The gain text shows only when this hand scores at least as much as the first hand of
        // this call; otherwise the earlier combo name is put back. All points are added either
        // way.
        if (points != 0) {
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

    /**
     * 200 is the code the table treats as an empty place.
     */
    private boolean allCardsPresent(int c0, int c1, int c2, int c3, int c4) {
        if (c0 != 200 && c1 != 200 && c2 != 200 && c3 != 200 && c4 != 200) {
            return true;
        }

        return false;
    }

    /**
     * Time the combo or gain text was set, or 0; updateHint clears both 3 seconds later.
     */
    private long scoreTimer;
    /**
     * Bottom card of the last scored tableau drop in types 8 and 13, so dropping that run again
     * scores nothing; -1 after loadLevel.
     */
    private int lastScoredCard;

    /**
     * Adds the points for a move onto 1-based pile c by variant and may end the game; only a
     * positive total is added and shown. Many tables take off points as time passes since
     * startTime.
     */
    private void scoreMove(int c) {
        int points = 0;
        // Type 3: each card placed in the grid scores its row and column hands; the 25th placement
        // wins.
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
                if (c1 == 0) {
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

        // Types 2 and 9, piles 1 to 7: ranks 1 to 9 score 13 - rank, rank 0 scores 15 and is
        // counted, the fourth adding 25; ranks 10 to 12 score nothing. After 3, 5 and 7 minutes 1,
        // 2 or 3 points come off, so rank 3 at 4 minutes gives 9. The seventh counted card adds
        // 100, less 30 to 50 by time, and wins.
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
            if (movePenalty > 0) {
                movePenalty = 0;
                points += 1;
            }
            if (columns[c - 1].pointCount == 1) {
                if (movePenalty == 0) {
                    int cc = columns[c - 1].getPointX(0);
                    int pp = 1;
                    int ss = suitOf(cc);
                    switch (ss) {
                        case 0: {
                            if (!suitFilledEmpty0) {
                                suitFilledEmpty0 = true;
                            } else {
                                pp = 0;
                            }
                        }
                        break;
                        case 1: {
                            if (!suitFilledEmpty1) {
                                suitFilledEmpty1 = true;
                            } else {
                                pp = 0;
                            }
                        }
                        break;
                        case 2: {
                            if (!suitFilledEmpty2) {
                                suitFilledEmpty2 = true;
                            } else {
                                pp = 0;
                            }
                        }
                        break;
                        case 3: {
                            if (!suitFilledEmpty3) {
                                suitFilledEmpty3 = true;
                            } else {
                                pp = 0;
                            }
                        }
                        break;
                        default:
                    }
                    if (pp != 0) {
                        if (rankOf(cc) == 0) {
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
            if (emptyCellsOrPairCard == 3) {
                points -= 3;
            } else if (emptyCellsOrPairCard == 2) {
                points -= 5;
            } else if (emptyCellsOrPairCard == 1) {
                points -= 7;
            } else if (emptyCellsOrPairCard == 0) {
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
                if (columns[pickedColumn - 1].pointCount == 0) {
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
                int row = 2 * columns[c - 1].cellY;

                long t = (System.currentTimeMillis() - startTime);
                t /= 1000;
                if (columns[c - 1].offsetY > 0) {
                    row += 1;
                }
                if (row > 0) {
                    if (row == 6) {
                        points += 3;
                    } else if (row == 5) {
                        points += 3;
                    } else if (row == 4) {
                        points += 5;
                    } else if (row == 3) {
                        points += 5;
                    } else if (row == 2) {
                        points += 6;
                    } else if (row == 1) {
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
                } else if (row == 0) {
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

                if (gameOver) {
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
                if (gameOver) {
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

                if (gameOver) {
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

                if (gameOver) {
                    points -= 90;
                }
            }
        } else if (gameType == 6) {
            long t = (System.currentTimeMillis() - startTime);
            t /= 1000;
            int h = rankOf(emptyCellsOrPairCard);
            if (h == 0) {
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
                // The first moved card sits movedCount - 1 below the new top.
                int lastC = columns[c - 1].getPointX(columns[c - 1].pointCount - 1 - (movedCount - 1));
                if (lastC == lastScoredCard) {
                    return;
                }
                if (movedCount == 1) {
                    points += 4 - movePenalty;
                } else if (movedCount == 2 || movedCount == 3) {
                    points += 5 - movePenalty;
                } else if (movedCount > 3) {
                    points += 6 - movePenalty;
                }
                lastScoredCard = lastC;
            } else {
                int c0 = rankOf(columns[c - 1].getPointX(columns[c - 1].pointCount - 1));

                if (c0 == 0) {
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
        if (points > 0) {
            scoreAddMessage = "+" + points;
            score = score + points;
            scoreTimer = System.currentTimeMillis();
        }
    }

    /**
     * Nearest highlighted pile in direction dir from 1-based pile current, or with -1 the best
     * auto-move target, as a 0-based index.
     */
    private int findColumn(int dir, int current) {
        return findTarget(dir, current, false, 0, 0);
    }

    // Finds the nearest highlighted pile in the given direction; -1 picks the best drop target.
    private int findTarget(int dir, int currentColumn, boolean wrapped, int fromX, int fromY) {
        int result = -1;
        int total = columns.length;
        int anchorX = 0;
        int anchorY = 0;
        if (wrapped) {
            anchorX = fromX;
            anchorY = fromY;
        } else {
            anchorX = columns[currentColumn - 1].cellX;
            anchorY = columns[currentColumn - 1].cellY;
        }

        int bestX = 0;
        int bestY = 0;
        int bestPriority = 0;
        for (int i = 0; i < total; i++) {
            // Only highlighted piles (empty ones marked 4, or tops in state 4) and the source pile
            // are candidates; auto-move (-1) skips the source.
            if ((i != pickedColumn - 1 && columns[i].mark != 4 && columns[i].getPointY(columns[i].pointCount - 1) != 4) || ((i == pickedColumn - 1) && dir == -1)) {
                continue;
            }

            int cellX = columns[i].cellX;
            int cellY = columns[i].cellY;
            int priority = columns[i].autoMovePriority;
            // A candidate must lie strictly above, below, right or left of the anchor cell for
            // direction 1, 2, 3 or 4.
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
                // Auto-move keeps the highest autoMovePriority, the first pile winning ties,
                // except that an empty power-up slot replaces a non-empty best at equal or lower
                // priority. In a direction, a later candidate replaces the best when it is no
                // farther on either axis.
                if (dir == -1) {
                    if (priority <= bestPriority) {
                        if (columns[i].pathType == 4 && columns[result].pointCount != 0 && columns[i].pointCount == 0) {
                            result = i;
                            bestX = cellX;
                            bestY = cellY;
                            bestPriority = priority;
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
            bestPriority = priority;
        }

        // Nothing found: wrap around from the opposite edge
        if (result == -1 && dir != -1) {
            int edgeY = 0;
            int edgeX = 0;

            // The search restarts from a point past the opposite edge, x 10 or -2 for left and
            // right, y 12 or -5 for up and down, and the result carries a flag naming the wrap:
            // 512 left, 256 right, 1024 up, 2048 down. With no candidate it falls back to the
            // source pile. Moving left with nothing there scans leftward from column 10.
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

        // Reports a power-up slot still holding its card as index + 100, so autoMove only moves
        // the cursor there.
        if (aimMode) {
            if (result != -1) {
                if (columns[result].pathType == 4) {
                    if (columns[result].pointCount > 0) {
                        result += 100;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Starts the scripted demo once: swaps in the fixed layout, loads the owner's script for this
     * type and runs its first step before demoRunning is set.
     */
    public final void startDemo() {
        if (demoRunning) {
            return;
        }
        loadPileLayout();
        owner.loadScripts(gameType);
        owner.advanceScript();
        demoRunning = true;
    }
}
