/*
 * A MIDP Canvas that runs the whole game: it loads resources behind a timed splash and logo, then
 * drives a menu system and a level loop from one background thread. `run` is a phase machine.
 * Phase 1 shows the canvas and starts the thread, phase 2 loads everything, phase 3 runs menus at
 * about 70 ms per frame, phase 4 loads a level, and phase 5 ticks it. `buildScreen` creates
 * numbered Menu screens and ORs the number into the low byte of `flags`; `paint`, `drawOverlays`
 * and `handleKey` read that byte to choose per-screen drawing and keys. Widget action numbers are
 * dispatched by `handleButtonPress` and then `handleButtonAction`. Platform key events are queued
 * into `pendingKey` under the canvas lock and consumed by the loop. Settings, profiles and high
 * scores persist as one record in the record store "op".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implementing Runnable lets the same object be both the displayed screen and the body of the game
 * thread that phase 1 starts.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Static handle set by the constructor; the static loaders `loadStrings` and `loadMessages`
     * reach `getClass()` through it.
     */
    public static GameCanvas instance = null;
    /**
     * Makes `hideNotify` and `showNotify` act once per hide/show pair, even if the platform
     * repeats a notification.
     */
    private static boolean paused = false;
    /**
     * `Long.MAX_VALUE` means no pending audio restart. The phase 3 loop plays sound 0 once the
     * clock passes this time, then resets it.
     */
    public long audioResumeTime = Long.MAX_VALUE;
    /**
     * Set at the end of `initGame` from images 5 and 7 (a frame is a quarter of image 7's width);
     * used by the animated grid on screen 26.
     */
    public static int cellWidth, cellHeight, frameWidth, frameHeight;
    public static GMIDlet midlet;
    /**
     * Graphics of the paint call in progress; it is only meaningful while `paint` runs.
     */
    public static Graphics gfxCtx;
    public static Level currentScreen;
    public final Display display;
    public Image splashImage;
    /**
     * Splash stage counter advanced by `updateSplash`; `drawSplash` draws nothing once it reaches
     * 2.
     */
    public byte splashFrame;
    public static int screenWidth, screenHeight;
    /**
     * `state` selects what `paint` draws: -3 splash, -1 logo, 1 the level via
     * `currentScreen.render`, anything else the current menu. `gamePhase` selects the branch of
     * `run`, and -1 ends the loop.
     */
    public int state = -3, gamePhase = 1;
    public static boolean cheatMode = false;
    /**
     * Collects the three characters typed after '#' for `handleCheatCode`.
     */
    private StringBuffer cheatBuffer = new StringBuffer(3);
    private boolean cheatInputActive;
    public static Thread gameThread;
    /**
     * Written by `queueKey` and `updateKeyRepeat`, and read-and-cleared by the phase 3 loop under
     * the canvas lock; 0 means no key is waiting.
     */
    public int pendingKey;
    private int lastKeyPressed;
    /**
     * Time the key went down, or of its last repeat; 0 disables auto-repeat.
     */
    private long keyDownTime = 0L;
    private boolean keyRepeatActive = false;
    /**
     * `hideNotify` records `hideNotifyTime` and zeroes `lastShowNotifyTime`; `handleResume` blocks
     * until `showNotify` sets the latter again.
     */
    public long lastShowNotifyTime, hideNotifyTime;
    /**
     * Held by `paint` while it draws a panel flagged 0x200 (the settings screen with the language
     * selector).
     */
    private final Object repaintMutex = new Object();
    /**
     * Used here only as a timed-wait target, for frame pacing in `run` and for polling in
     * `handleResume`.
     */
    private final Object graceMutex = new Object();
    public static int levelFile = 0;
    public int levelCount;
    /**
     * `currentPanel` is the menu being drawn and receiving keys. `mainMenu` and `pauseMenu` are
     * rebuilt by `buildScreen` 4 and 6, for example after a language change.
     */
    public Menu currentPanel, mainMenu, pauseMenu;
    /**
     * Sound level read from the save at boot, kept so that answering yes on the sound prompt can
     * restore it; -1 until then.
     */
    public static int savedSoundLevel = -1;
    /**
     * Low two bits are the sound level 0–3 (0 is muted); masks 16 and 32 are the two on/off
     * settings on the settings screen. The default 5 means sound level 1 with the bit of value 4
     * set.
     */
    public static byte saveFlags = 5;
    public static String[] strings;
    /**
     * `languageIndex` is -1 until a language is chosen or loaded from the save; `loadLanguages`
     * relies on that to decide whether to offer the picker.
     */
    public static byte languageCount, languageIndex;
    public static String[] languages;
    public static String portalUrl;
    /**
     * Three profiles of 19 ints each: [0] total score, [1] avatar index, [2] tier, [3] badge, [4 +
     * category] wins per score category.
     */
    public int[][] profileStats;
    public String[] profileNames;
    public int selectedProfile, pendingProfile = 0, selectedAvatar;
    /**
     * 15 score categories of 10 entries each, kept in descending order by `insertScore`.
     */
    public int[][] highScores;
    public String[][] highScoreNames;
    /**
     * Set by `recordScore` and read by `insertScore` and screen 34; `scoreRank` is -1 when the
     * score does not make the table.
     */
    private int score, scoreRow, scoreRank;
    /**
     * Select which game list and titles screens 20, 25 and 91 show: hard games, career, or quick
     * play.
     */
    public static boolean hardMode = false, careerMode = false;
    private static long lastFrameTime = System.currentTimeMillis();
    /**
     * Sweep position for the screen 26 grid animation; it starts at -5 and restarts at -20, so
     * each sweep is preceded by idle frames.
     */
    private static int animFrame = -5;
    private static Random random;
    /**
     * Wrapped lines drawn under the grid on screen 26.
     */
    public String[] bubbleText = null;
    /**
     * A screen requested while the current panel slides out; the phase 3 loop switches to it once
     * the slide finishes.
     */
    private Menu pendingScreen = null;
    private boolean slideAnimating = false;
    /**
     * `paint` draws only after `repaintNow` clears this flag, so repaints the platform asks for on
     * its own are ignored and each `repaintNow` yields one drawn frame.
     */
    private static volatile boolean skipRepaint = true;
    /**
     * `landscapeMode` is set by `sizeChanged` when the height becomes 240; `sizeChanged` asks the
     * loop for one forced repaint.
     */
    public boolean landscapeMode, sizeChanged;
    public String[] landscapeHint;
    public static String[] messages;
    /**
     * Avatar grid cursor 0–11 on screen 22, with four columns and three rows (column = cursor % 4,
     * row = cursor / 4).
     */
    public static int gridCursor = 0;
    /**
     * `bodyMessageId` is the messages index shown by the text screens 17, 24 and 36;
     * `hardGameIndex` picks the row of `GameData.powerUpTextIds` on screen 17.
     */
    private int bodyMessageId = 0, hardGameIndex = 0;
    /**
     * Cursors of the three-row profile list on screen 23 and of its three-button sub-menu.
     */
    private int menuCursor = 0, subMenuCursor = 0;
    private boolean subMenuExpanded = false;
    /**
     * Counter stepped by `advanceUnlock`; it starts at 1, so the first call yields level 2.
     */
    private static int unlockLevel = 1;

    /**
     * Registers this canvas for static helpers and for `Menu.activeScreen`. `languageIndex` -1
     * marks "no language chosen", which `loadLanguages` checks.
     */
    public GameCanvas(GMIDlet parent) {
        super();
        midlet = parent;
        display = Display.getDisplay(parent);
        instance = this;
        Menu.activeScreen = this;
        languageIndex = -1;
        random = new Random();
    }

    /**
     * Returns `random.nextInt()` folded into [0, bound) by abs and remainder; a bound of 0 throws
     * ArithmeticException.
     */
    public static final int randomBelow(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Runs `run` on the caller's thread; in phase 1 that call only makes the canvas current,
     * starts the game thread and returns.
     */
    public final void runGameLoop() {
        run();
    }

    public final void paint(Graphics g) {
        // Consuming the flag here means another repaint is drawn only after the next `repaintNow`.
        if (skipRepaint) return;
        skipRepaint = true;
        // The Graphics of this pass is published to `GMIDlet` and `Level` so their drawing code
        // uses the same context.
        gfxCtx = g;
        GMIDlet.gfx = gfxCtx;
        Level.screen = gfxCtx;

        // The landscape warning overrides every other state, then `state` picks the level, splash
        // or logo before any menu drawing.
        if (landscapeMode) { drawLandscapeWarning(); return; }
        if (state == 1) { currentScreen.render(); return; }
        if (state == -3) { drawSplash(); return; }
        if (state == -1) { drawLogo(); return; }
        // Nothing is drawn for menus until `buildScreen` has produced a panel.
        if (currentPanel == null) return;

        drawMenuTitle();

        // Panels flagged 0x200 are painted under `repaintMutex`; the others are painted directly.
        if ((currentPanel.flags & 0x200) != 0) {
            synchronized (repaintMutex) {
                currentPanel.paint(GMIDlet.gfx);
            }
        } else {
            currentPanel.paint(gfxCtx);
        }

        // Overlays come last, so per-screen extras sit on top of the panel's own items.
        drawOverlays();
    }

    /**
     * Fills the screen with the splash colour and centres `splashImage` when one was loaded.
     */
    public final void drawSplash() {
        if (splashFrame == 2) return;
        Graphics g = gfxCtx;
        int w = screenWidth, h = screenHeight;
        g.setColor(0x24469D);
        g.fillRect(0, 0, w, h);
        int cx = w / 2, cy = h / 2;
        if (splashImage != null)
            g.drawImage(splashImage, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Fills the whole 240×320 logical screen with the menu background colour.
     */
    public final void clearScreen() {
        GMIDlet.gfx.setColor(0xBBBBFF);
        GMIDlet.gfx.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the background, image 8, and the snowflakes, then either image 10 (panels flagged
     * 0x2000, such as the main menu) or the panel title over a gradient.
     */
    public final void drawMenuTitle() {
        clearScreen();
        GMIDlet.drawImage(8, 0, 0, Graphics.TOP | Graphics.LEFT);
        Snowflakes.updateAll();

        if ((currentPanel.flags & 0x2000) != 0) {
            GMIDlet.drawImage(10, screenWidth >> 1, 6 + GMIDlet.imageHeight(10), Graphics.HCENTER | Graphics.VCENTER);
        } else if (currentPanel.title != null && !currentPanel.title.equals("")) {
            // vertical grey gradient behind the title
            for (int band = 0; band < 32; band++) {
                // Grey runs from 110 at band 0 down to 110 − 31×3 = 17 at band 31; a white line at
                // y 32 closes the header.
                int c = 110 - band * 3;
                gfxCtx.setColor(c, c, c);
                gfxCtx.fillRect(0, band, screenWidth, 1);
            }
            gfxCtx.setColor(0xFFFFFF);
            gfxCtx.fillRect(0, 32, screenWidth, 1);
            // Centres the title: on the 240-pixel screen a title 100 pixels wide starts at x 70.
            int tx = (screenWidth - BitmapFont.measureString(0, currentPanel.title)) >> 1;
            BitmapFont.drawString(0, currentPanel.title, tx, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws extras keyed on the panel's low-byte screen id (22 avatar grid, 23 profile list, 26
     * intro grid) and on the flags 0x800, 0x8000 and 0x10000.
     */
    public final void drawOverlays() {
        Graphics g = GMIDlet.gfx;
        // Undoes any translation and clip left by the panel painting, so overlays use absolute
        // screen coordinates.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, screenWidth, screenHeight);

        // Avatar grid: images 22–33 in four columns and three rows, starting at (8, 100), each
        // step being the image size plus 10.
        if ((currentPanel.flags & 0xff) == 22) {
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 4; col++) {
                    int idx = 22 + row * 4 + col;
                    GMIDlet.drawImage(idx,
                            8 + col * (GMIDlet.imageWidth(22) + 10),
                            100 + row * (GMIDlet.imageHeight(22) + 10),
                            Graphics.TOP | Graphics.LEFT);
                }
            }
            g.setColor(0xFFFFFF);
            // The cursor is two white rectangles 1 and 2 pixels outside the cell; for cursor 6
            // that is column 2, row 1.
            g.drawRect(7 + (gridCursor % 4) * (GMIDlet.imageWidth(22) + 10),
                    99 + (gridCursor / 4) * (GMIDlet.imageHeight(22) + 10),
                    GMIDlet.imageWidth(22) + 1, GMIDlet.imageHeight(22) + 1);
            g.drawRect(6 + (gridCursor % 4) * (GMIDlet.imageWidth(22) + 10),
                    98 + (gridCursor / 4) * (GMIDlet.imageHeight(22) + 10),
                    GMIDlet.imageWidth(22) + 3, GMIDlet.imageHeight(22) + 3);
        }

        // Three profile rows 60 pixels apart from y 70. When a row is expanded, its three buttons
        // sit at x 9, 84 and 159, 45 pixels below the row.
        if ((currentPanel.flags & 0xff) == 23) {
            int yShift = 0;
            for (int i = 0; i < 3; i++) {
                drawProfileRow(70 + i * 60 + yShift, i, i == menuCursor);
                if (i == menuCursor && subMenuExpanded) {
                    String[] subLabels = { messages[158], strings[16], strings[56] };
                    // rows below the expanded one move down to make room for the buttons
                    yShift = 30;
                    for (int sub = 0; sub < 3; sub++) {
                        drawButton(9 + sub * 75, 70 + i * 60 + 45, subLabels[sub], sub == subMenuCursor);
                    }
                }
            }
        }

        // Intro grid of 4×3 tiles from image 6, centred horizontally at y 130. A tile is
        // highlighted when `animFrame` equals row + col, giving a diagonal sweep.
        if ((currentPanel.flags & 0xff) == 26) {
            int gapX = 4, gapY = 5;
            int itemW = GMIDlet.images[6].getWidth() + gapX;
            int itemH = GMIDlet.images[6].getHeight() + gapY;
            // `animFrame` advances once more than 1 ms has passed since the last step, so nearly
            // every frame. It covers the tiles during values 0–5 and then idles until it wraps
            // from 32 to -20.
            if (System.currentTimeMillis() > lastFrameTime + 1L) {
                animFrame++;
                if (animFrame >= 32) animFrame = -20;
                lastFrameTime = System.currentTimeMillis();
            }
            // `4 * itemW - gapX >> 1` parses as `(4 * itemW - gapX) >> 1`: half the grid width
            // without the trailing gap.
            int gridX = (screenWidth >> 1) - (4 * itemW - gapX >> 1);
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 4; col++) {
                    int ix = col * itemW + gridX, iy = row * itemH + 130;
                    if (animFrame == row + col) {
                        g.drawImage(GMIDlet.images[5], ix, iy, Graphics.TOP | Graphics.LEFT);
                        // A highlighted tile shows image 5 plus one of image 7's four frames,
                        // picked at random, in two opposite corners.
                        int fi = randomBelow(4);
                        GMIDlet.drawRegion(7, ix + cellWidth - frameWidth - 3, iy + 3,
                                fi * frameWidth, 0, frameWidth, frameHeight, 0);
                        GMIDlet.drawRegion(7, ix + 3, iy + cellHeight - frameHeight - 3,
                                fi * frameWidth, 0, frameWidth, frameHeight, 0);
                    } else {
                        g.drawImage(GMIDlet.images[6], ix, iy, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            // Only the first two wrapped lines are drawn, bottom-anchored 35 pixels above the
            // bottom of the screen.
            BitmapFont.drawString(0, bubbleText[0], screenWidth >> 1,
                    screenHeight - 35, Graphics.HCENTER | Graphics.BOTTOM);
            if (bubbleText.length > 1)
                BitmapFont.drawString(0, bubbleText[1], screenWidth >> 1,
                        screenHeight - 35 + BitmapFont.glyphAdvance(0) + 3,
                        Graphics.HCENTER | Graphics.BOTTOM);
        }

        if ((currentPanel.flags & 0x800) != 0) {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            TextEntry.render();
        }

        // Each remaining overlay resets the translation again, because the drawing before it may
        // have moved the origin.
        if ((currentPanel.flags & 0x8000) != 0) {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            BitmapFont.drawString(currentPanel.subtitleFont, currentPanel.subtitle,
                    currentPanel.subtitleX, currentPanel.subtitleY, currentPanel.subtitleAnchor);
        }

        // The selected profile's name goes in the top-left corner; the main menu carries flag
        // 0x10000 through its 0x12000 flags.
        if ((currentPanel.flags & 0x10000) != 0 && selectedProfile >= 0) {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            BitmapFont.drawString(3, getProfileName(selectedProfile),
                    3, 3, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws image 1, which `initGame` reads early and clears after the menus appear.
     */
    public final void drawLogo() {
        Image logo = GMIDlet.images[1];
        if (logo != null)
            gfxCtx.drawImage(logo, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Loads the resource "/br" plus `splashFrame`; any failure is swallowed and leaves
     * `splashImage` unchanged.
     */
    public final void loadSplash() {
        try {
            DataInputStream dis = new DataInputStream(
                    this.getClass().getResourceAsStream("/br" + splashFrame));
            splashImage = GMIDlet.readImage(dis, -1);
            dis.close();
        } catch (Exception e) { }
    }

    public final boolean updateSplash(long bootT0) {
        long elapsed = System.currentTimeMillis() - bootT0;
        // A stage ends (`splashFrame` + 1) × 2500 ms after boot. At 2.5 s the splash gives way to
        // the logo (state -1). At 5 s the logo gives way to menus (state 2) only if `mainMenu`
        // exists. If it does not, `splashFrame` still advances, so the next check comes at 7.5 s,
        // and so on.
        if ((state == -3 || state == -1) && elapsed > (splashFrame + 1) * 2500) {
            if (++splashFrame >= 1) {
                // Moving to state 2 requires both the logo already showing and the main menu
                // built; otherwise the logo stays and the splash image is released.
                if (mainMenu == null || state != -1) {
                    state = -1;
                    splashImage = null;
                } else {
                    state = 2;
                    repaintNow();
                    return true;
                }
            } else {
                loadSplash();
            }
            repaintNow();
            return false;
        }
        return false;
    }

    /**
     * Boot sequence on the game thread. `updateSplash` is called between steps so the splash and
     * logo advance while loading proceeds. All exceptions are swallowed, which leaves whatever was
     * loaded so far.
     */
    public final void initGame() {
        long bootT0 = System.currentTimeMillis();
        state = -3;
        loadSplash();
        repaintNow();

        try {
            // The resource "/l" starts with two count bytes followed by image records, all read
            // through `GMIDlet.readImage` except the ones skipped.
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/l"));
            byte imageCount = dis.readByte();
            byte spriteImageCount = dis.readByte();

            GMIDlet.initImages(imageCount);
            int parsed = 0;
            // Images 0 and 1 are decoded first, because the logo (image 1) must exist before
            // `updateSplash` can switch to it.
            GMIDlet.readImage(dis, parsed++);
            GMIDlet.readImage(dis, parsed++);
            updateSplash(bootT0);

            while (parsed < imageCount) {
                // Records 11–21 are skipped, not decoded, at boot; `loadImage` can decode any one
                // of them later by index.
                if (parsed >= 11 && parsed <= 21) {
                    skipRecord(dis); parsed++;
                } else {
                    GMIDlet.readImage(dis, parsed++);
                }
                updateSplash(bootT0);
            }

            levelCount = dis.readByte();
            SoundPlayer.readSounds(dis);
            dis.close();
            updateSplash(bootT0);

            // Defaults are set before `loadSaveData`, so a missing or failed save leaves default
            // profiles and scores.
            resetProfiles();
            resetScores();
            boolean bootFresh = loadSaveData();
            // The saved sound level is remembered, then the live sound bits are cleared, so sound
            // stays muted until the sound prompt is answered (actions 20 and 21).
            if (!bootFresh) savedSoundLevel = readSaveFlag(3);
            setSaveFlag(3, 0);
            if (bootFresh) selectedProfile = -1;

            // Returns true when more than one language exists and none was chosen yet, which makes
            // `navigate` show the language picker.
            boolean multilang = loadLanguages();
            updateSplash(bootT0);

            // Sprite data: a sheet count byte, the sheets, a short animation count, then one
            // record per Animation. Failures are swallowed and the stream is closed in finally.
            InputStream spriteStream = this.getClass().getResourceAsStream("/spr");
            try {
                DataInputStream spriteData = new DataInputStream(spriteStream);
                int spriteSheets = spriteData.readByte() & 0xFF;
                Animation.initSheets(spriteSheets);
                Animation.readSheets(spriteData);
                short spriteCount = spriteData.readShort();
                Animation.initAnimations(spriteCount);
                for (int i = 0; i < spriteCount; i++) {
                    Animation anim = new Animation();
                    anim.id = i;
                    anim.read(spriteData);
                    Animation.animations[i] = anim;
                    updateSplash(bootT0);
                }
            } catch (Exception e) {
            } finally {
                try { spriteStream.close(); } catch (Exception e) { }
            }

            // Text can load only now, because `loadStrings` indexes `languages` with
            // `languageIndex`, both set above.
            loadStrings();
            updateSplash(bootT0);
            updateSplash(bootT0);
            // Building screen 4 creates `mainMenu` and, through screen 6, `pauseMenu`; that is
            // what allows `updateSplash` to reach state 2.
            buildScreen(4, null);

            // Polls every 20 ms until the splash and logo timing has run out and state 2 is
            // reached.
            while (state != 2) {
                updateSplash(bootT0);
                try { Thread.sleep(20); } catch (Exception ex) { }
            }

            navigate(bootFresh, multilang);
            // The logo image is dropped once menus take over.
            GMIDlet.images[1] = null;

            // Cell and frame sizes for the screen 26 animation; frames are four equal slices of
            // image 7.
            cellWidth = GMIDlet.imageWidth(5);
            cellHeight = GMIDlet.imageHeight(5);
            frameWidth = GMIDlet.imageWidth(7) / 4;
            frameHeight = GMIDlet.imageHeight(7);
        } catch (Exception e) { }
    }

    /**
     * Clears the key timer, so a key held across a hide does not auto-repeat. Setting
     * `lastShowNotifyTime` releases the wait in `handleResume`.
     */
    public final void showNotify() {
        clearKeyState();
        if (paused) {
            paused = false;
            lastShowNotifyTime = System.currentTimeMillis();
        }
    }

    /**
     * Zeroing `lastShowNotifyTime` makes the next `handleResume` block until `showNotify`. Any
     * pending audio restart is cancelled, sound is stopped, and a running level is paused.
     */
    public final void hideNotify() {
        if (!paused) {
            paused = true;
            hideNotifyTime = System.currentTimeMillis();
            lastShowNotifyTime = 0L;
            audioResumeTime = Long.MAX_VALUE;
            SoundPlayer.stopAllAsync();
            if (currentScreen != null) currentScreen.pause();
        }
    }

    /**
     * Called from the platform event thread. Synchronised with the loop's read-and-clear of
     * `pendingKey`, and it records the key and time for auto-repeat.
     */
    public final synchronized void queueKey(int key) {
        keyDownTime = System.currentTimeMillis();
        lastKeyPressed = key;
        pendingKey = key;
    }

    public final void clearKeyState() {
        keyDownTime = 0L;
        keyRepeatActive = false;
    }

    /**
     * Only panels flagged 0x100 get repeats (checked in `run`). The first repeat comes once the
     * key has been held over 300 ms, later ones every 140 ms. Since the loop runs about every 70
     * ms, a key pressed at t=0 repeats at the first frame after 300 ms.
     */
    public final void updateKeyRepeat() {
        if (keyDownTime > 0L) {
            long now = System.currentTimeMillis();
            if (!keyRepeatActive) {
                if (keyDownTime + 300L < now) {
                    keyRepeatActive = true;
                    pendingKey = lastKeyPressed;
                    keyDownTime = now;
                }
            } else if (keyDownTime + 140L < now) {
                pendingKey = lastKeyPressed;
                keyDownTime = now;
            }
        }
    }

    /**
     * The logical screen is fixed at 240×320, whatever the real canvas size. Each loop pass first
     * handles a pending size change or the landscape warning, then the branch for `gamePhase`.
     */
    public final void run() {
        screenWidth = 240;
        screenHeight = 320;

        while (gamePhase != -1) {
            if (sizeChanged) { sizeChanged = false; repaintNow(); }
            else if (landscapeMode) {
                // While in landscape, only the warning is redrawn every 70 ms; no keys or game
                // logic are processed.
                repaintNow();
                try { Thread.sleep(70); } catch (Exception ex) { }
                continue;
            }

            switch (gamePhase) {
                // Runs on the thread that called `run`. It makes the canvas current, starts a new
                // thread that enters `run` again in phase 2, and returns at once.
                case 1:
                    if (display.getCurrent() != this) display.setCurrent(this);
                    gamePhase = 2;
                    gameThread = new Thread(this);
                    gameThread.start();
                    return;

                case 2:
                    // Boot runs on the game thread; keys pressed during loading are dropped before
                    // the menu loop starts.
                    initGame();
                    gamePhase = 3;
                    pendingKey = 0;
                    clearKeyState();
                    break;

                // Menu loop, repeated while `gamePhase` stays 3; `handleButtonAction` or
                // `resumeGame` change the phase to leave it.
                case 3:
                    while (gamePhase == 3) {
                        handleResume();
                        long now = System.currentTimeMillis();
                        // Starts sound 0 once the delay set by `handleResume` or `handleKey` has
                        // expired, unless the player left sound suspended.
                        if (now > audioResumeTime) {
                            audioResumeTime = Long.MAX_VALUE;
                            if (!SoundPlayer.suspended) SoundPlayer.playSound(0);
                        }
                        if (!landscapeMode) {
                            boolean proceed = true;
                            // While a sliding panel (flag 0x20000) is mid-slide, keys are read but
                            // not handled. When `stepSlide` reports the slide finished, a screen
                            // deferred by `setScreen` is shown, and the slide is then stopped.
                            if (currentPanel != null
                                    && (currentPanel.flags & 0x20000) != 0
                                    && currentPanel.slideActive) {
                                if (!currentPanel.stepSlide()) proceed = false;
                                else {
                                    Menu p = currentPanel;
                                    if (slideAnimating) {
                                        slideAnimating = false;
                                        setScreen(pendingScreen);
                                    }
                                    p.stopSlide();
                                }
                            }
                            // Read-and-clear under the same lock as `queueKey`, so a key queued
                            // during the frame is neither lost nor handled twice.
                            int k; synchronized (this) { k = pendingKey; pendingKey = 0; }
                            if (k != 0 && proceed) handleKey(k);
                            // Auto-repeat is kept alive only on panels flagged 0x100 (the
                            // scrolling text screens built on screen 13).
                            if (currentPanel == null || (currentPanel.flags & 0x100) == 0)
                                clearKeyState(); else updateKeyRepeat();
                        }
                        repaintNow();
                        // Frame pacing: if the frame took 25 ms, the thread waits the remaining 45
                        // ms of the 70 ms budget.
                        long frameCost = System.currentTimeMillis() - now;
                        Thread.yield();
                        if (frameCost < 70) {
                            synchronized (graceMutex) {
                                try { graceMutex.wait(70 - frameCost); }
                                catch (InterruptedException ex) { }
                            }
                        }
                    }
                    break;

                case 4:
                    // Loads and resumes the level chosen in `handleButtonAction`, then switches to
                    // the tick loop.
                    currentScreen.load();
                    currentScreen.resume();
                    gamePhase = 5;
                    break;

                case 5:
                    while (gamePhase == 5) {
                        // True once after the app was hidden; in that case the level goes to the
                        // pause menu, and sound is not stopped again because `hideNotify` already
                        // did.
                        boolean wasHeld = handleResume();
                        if (landscapeMode) {
                            repaintNow();
                            try { Thread.sleep(70); } catch (Exception ex) { }
                            continue;
                        }
                        // Key code -6 pauses through a fresh screen 31 built with no parent, which
                        // adds a resume item and makes its right soft key resume.
                        if (!wasHeld && pendingKey == -6) {
                            pendingKey = 0; gamePhase = 3;
                            currentScreen.pause();
                            pauseMenu.layoutFocus();
                            setScreen(buildScreen(31, null));
                            if (!wasHeld) SoundPlayer.stopAllAsync();
                            break;
                        }
                        // With no hide and no key -7, the level ticks. `tick` returning true means
                        // the level is over: it is unloaded and the menu loop takes over.
                        // Exceptions from `tick` are ignored and ticking continues.
                        if (!wasHeld && pendingKey != -7) {
                            try {
                                if (currentScreen.tick()) {
                                    currentScreen.unload(); currentScreen = null;
                                    gamePhase = 3; break;
                                }
                                continue;
                            } catch (Exception e) {
                                continue;
                            }
                        }
                        // Reached after a hide or on key -7: the level is paused and `pauseMenu`
                        // is shown.
                        pendingKey = 0; gamePhase = 3;
                        currentScreen.pause();
                        pauseMenu.layoutFocus();
                        setScreen(pauseMenu);
                        if (!wasHeld) SoundPlayer.stopAllAsync();
                        break;
                    }
                    break;
            }
        }
        // `gamePhase` -1 ends the loop; sound is stopped before the MIDlet reports itself
        // destroyed.
        SoundPlayer.stopAllAsync();
        midlet.notifyDestroyed();
    }

    /**
     * Menu key handling on the game thread, called from the phase 3 loop. The intro screen (26)
     * leaves to the main menu on key -5 or '5'. Grid and profile screens are handled here, and
     * every other key goes to the panel itself.
     */
    public final void handleKey(int keyCode) {
        if (currentPanel == null) return;
        if ((currentPanel.flags & 0xff) == 26
                && (keyCode == -5 || keyCode == '5')) { setScreen(mainMenu); return; }
        // Any key ends a sound suspension. With no level loaded, setting `audioResumeTime` to now
        // makes the next loop pass restart sound 0.
        if (SoundPlayer.suspended) {
            SoundPlayer.suspended = false;
            if (currentScreen == null) audioResumeTime = System.currentTimeMillis();
        }
        if ((currentPanel.flags & 0xff) == 22) {
            // Down: cursor 11 wraps to 0, otherwise it moves 4 down, and past the bottom row it
            // jumps to the top of the next column. For example 9 → 13 → 13 % 12 + 1 = 2.
            if (keyCode == -2 || keyCode == '8') { if (gridCursor == 11) gridCursor = 0; else { gridCursor += 4; if (gridCursor >= 12) { gridCursor = gridCursor % 12 + 1; } } return; }
            // Up: 0 wraps to 11, otherwise it moves 4 up, and above the top row it goes to the
            // bottom of the previous column. For example 1 → -3 → 8.
            if (keyCode == -1 || keyCode == '2') { if (gridCursor == 0) gridCursor = 11; else { gridCursor -= 4; if (gridCursor < 0) gridCursor += 11; } return; }
            if (keyCode == -4 || keyCode == '6') { gridCursor = (gridCursor + 1) % 12; return; }
            if (keyCode == -3 || keyCode == '4') { if (--gridCursor < 0) gridCursor = 11; return; }
            // Selecting stores the avatar and opens name entry (screen 16) with the grid as its
            // parent.
            if (keyCode == -5 || keyCode == -6 || keyCode == '5') {
                selectedAvatar = gridCursor;
                setScreen(buildScreen(16, currentPanel)); return;
            }
        }
        // Profile list. Every key except -7 is handled here and returns. Key -7 collapses an open
        // sub-menu; when none is open it falls through to the panel, whose back key leaves the
        // screen.
        if ((currentPanel.flags & 0xff) == 23) {
            if (keyCode != -7) {
                if (keyCode == -2 || keyCode == '8') {
                    if (!subMenuExpanded) menuCursor++;
                } else if (keyCode == -1 || keyCode == '2') {
                    if (!subMenuExpanded) menuCursor--;
                } else if (keyCode == -4 || keyCode == '6') {
                    if (subMenuExpanded) subMenuCursor++;
                } else if (keyCode == -3 || keyCode == '4') {
                    if (subMenuExpanded) subMenuCursor--;
                } else if (keyCode == -6 || keyCode == '5' || keyCode == -5) {
                    // Sub-menu buttons: 0 selects the profile, saves and returns to the main menu;
                    // 1 edits the profile through the avatar grid; 2 asks to delete it (screen
                    // 15).
                    if (subMenuExpanded) {
                        if (subMenuCursor == 0) { selectedProfile = menuCursor; saveProgress(); setScreen(mainMenu); }
                        else if (subMenuCursor == 1) { pendingProfile = menuCursor; setScreen(buildScreen(22, currentPanel)); }
                        else if (subMenuCursor == 2) { pendingProfile = menuCursor; setScreen(buildScreen(15, currentPanel)); }
                    } else if (getProfileName(menuCursor).equals(strings[64])) {
                        pendingProfile = menuCursor; setScreen(buildScreen(22, currentPanel));
                    } else subMenuExpanded = true;
                }
                // Both cursors wrap within 0–2.
                if (menuCursor < 0) { menuCursor = 2; } else if (menuCursor > 2) { menuCursor = 0; }
                if (subMenuCursor < 0) { subMenuCursor = 2; } else if (subMenuCursor > 2) { subMenuCursor = 0; }
                return;
            }
            if (subMenuExpanded && keyCode == -7) { subMenuExpanded = false; subMenuCursor = 0; return; }
        }
        if ((currentPanel.flags & 0x800) != 0) {
            // On text-entry panels (flag 0x800) `TextEntry` sees the key first; only keys it
            // declines reach the panel.
            if (!TextEntry.handleKey(keyCode, currentPanel)) { currentPanel.handleKey(keyCode); return; }
        } else {
            currentPanel.handleKey(keyCode);
        }
    }

    /**
     * Three-character commands typed after '#': toggle `SolitaireGame.allowAnyMove`, toggle
     * `cheatMode`, end the running stage as a win or a loss, or step the selected profile's unlock
     * badge.
     */
    public final void handleCheatCode(String cheatCmd) {
        if (cheatCmd.equals("12*")) { SolitaireGame.allowAnyMove = !SolitaireGame.allowAnyMove; return; }
        if (cheatCmd.equals("11*")) { cheatMode = !cheatMode; return; }
        if (cheatCmd.equals("45*")) { if (currentScreen != null && Level.stage != null) Level.stage.endGame(true, 0); return; }
        if (cheatCmd.equals("78*")) { if (currentScreen != null && Level.stage != null) Level.stage.endGame(false, 0); return; }
        if (cheatCmd.equals("21*") && selectedProfile >= 0) advanceUnlock();
    }

    /**
     * Runs on the platform event thread. After '#', the next three key codes, cast to chars, form
     * a command and reach nothing else. Key -8 is treated as -7.
     */
    public final void keyPressed(int keyCode) {
        if (cheatInputActive) {
            cheatBuffer.append((char) keyCode);
            if (cheatBuffer.length() == 3) { handleCheatCode(cheatBuffer.toString()); cheatBuffer.setLength(0); cheatInputActive = false; }
            return;
        }
        if (keyCode == '#') { cheatInputActive = true; return; }
        if (keyCode == -8) keyCode = -7;
        // During a level (state 1), keys other than -6 and -7 go straight to the level; everything
        // else is queued for the game loop.
        if (state != 1 || keyCode == -6 || keyCode == -7) queueKey(keyCode);
        else currentScreen.keyPressed(keyCode);
    }

    /**
     * Applies the same -8 → -7 mapping as `keyPressed`, forwards releases to the level, and stops
     * auto-repeat.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode == -8) keyCode = -7;
        if (state == 1 && keyCode != -6 && keyCode != -7) currentScreen.keyReleased(keyCode);
        clearKeyState();
    }

    /**
     * Replaces entries 43–45 with bar strings; the settings screen uses them as labels for sound
     * levels 1–3 (text 22 labels level 0). Entry 60 is copied from the message table.
     */
    public static final void initStrings() {
        strings[43] = "II"; strings[44] = "IIII"; strings[45] = "IIIIII";
        strings[60] = messages[171];
    }

    /**
     * Save layout: flags byte, language byte, profiles, then scores. `loadSaveData` must read the
     * same order. Failures are swallowed.
     */
    public final void saveProgress() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(saveFlags); dos.writeByte(languageIndex);
            writeProfiles(dos); writeScores(dos);
            saveRecord(dos, baos, true);
        } catch (Exception e) { }
    }

    /**
     * Mask 3 returns the sound level 0–3; any other mask returns 1 if one of its bits is set. With
     * `saveFlags` 5, mask 3 gives 1 and mask 16 gives 0.
     */
    public static final int readSaveFlag(int mask) {
        if (mask == 3) return mask & saveFlags;
        else if ((mask & saveFlags) > 0) return 1; else return 0;
    }

    /**
     * Replaces only the two sound bits: with `saveFlags` 0x14 and v = 2 the result is 0x16. The
     * volume is set to v − 1, and nothing is played or stopped.
     */
    public static final void setSoundLevel(int v) {
        if (v > 0) SoundPlayer.setVolume(v - 1);
        saveFlags = (byte) (saveFlags & 0xFFFFFFFC | v & 0x03);
    }

    /**
     * For single-bit masks a nonzero v becomes -1 (all bits set), so `v & mask` turns the bit on:
     * mask 16 with v = 1 sets the bit. For mask 3, v 0 stops all sound. Otherwise the volume
     * becomes v − 1, and sound 0 starts if sound was muted before and no level is loaded.
     */
    public static final void setSaveFlag(int mask, int v) {
        boolean wasMuted = (saveFlags & 0x03) == 0;
        if (mask != 3 && v != 0) v = -1;
        saveFlags = (byte) (saveFlags & (~mask) | v & mask);
        if (mask == 3) {
            if (v == 0) { SoundPlayer.stopAllAsync(); return; }
            SoundPlayer.setVolume(v - 1);
            if (currentScreen == null && wasMuted) SoundPlayer.playSound(0);
        }
    }

    /**
     * On first run with several languages, only the picker is shown, and its choice later leads to
     * the sound prompt. Otherwise the font is loaded and the sound prompt is shown now.
     */
    public final void navigate(boolean freshInstall, boolean showLangPick) {
        if (showLangPick) { setScreen(buildScreen(7, null)); return; }
        BitmapFont.loadFont(this.getClass());
        showSoundPrompt(freshInstall);
    }

    /**
     * Shows the sound prompt (screen 10). Its answers, actions 21 and 20, set the sound level and
     * go on to the intro screen. The main menu's focus is laid out ahead of its first display.
     */
    private void showSoundPrompt(boolean freshInstall) {
        setScreen(buildScreen(10, null));
        mainMenu.layoutFocus();
    }

    /**
     * Factory for the numbered screens. The parent is usually the back target of the right soft
     * key. Screens 4 and 6 also store themselves in `mainMenu` and `pauseMenu`. Screen 13 is a
     * base that 17, 24 and 36 extend. An unknown id returns null.
     */
    public final Menu buildScreen(int screenId, Menu parent) {
        Menu screen = null;

        switch (screenId) {
            case 2:
            case 19: {
                screen = new Menu(screenWidth, screenHeight, -1, -1);
                screen.textAnchor = Graphics.HCENTER | Graphics.TOP;
                screen.topMargin = 95;
                Widget yes = new Widget(0, 23, mainMenu);
                // Screen 19 asks before quitting (action 4), and its back returns to the main
                // menu. Screen 2 asks before abandoning the level (action 6), and its back returns
                // to the pause menu.
                if (screenId == 19) {
                    screen.appendText(2, strings[54]);
                    yes.actionId = 4;
                    screen.rightSoftKey = new Widget(3, 24, mainMenu);
                } else {
                    screen.appendText(2, strings[40]);
                    yes.actionId = 6;
                    screen.rightSoftKey = new Widget(3, 24, pauseMenu);
                }
                screen.leftSoftKey = yes;
                screen.owner = this; screen.layoutFocus();
                break;
            }

            // Settings: the sound level (action 8), the option stored at mask 16 (action 94) and,
            // outside a level, the language (action 10, only with several languages) and the
            // option at mask 32 (action 95). Each widget starts at its current value. Back (action
            // 11) saves.
            case 3: {
                screen = new Menu(screenWidth - 10, screenHeight, -1, -1);
                screen.title = strings[3];
                screen.topMargin = 42;
                screen.xOffset = (screen.width >> 1) + 5;

                if (currentScreen == null) {
                    Widget w = new Widget(0, -1, strings[16]);
                    w.textIndex = 47; screen.addItem(w, 90);
                }

                Widget soundW = new Widget(0, new int[]{ 22, 43, 44, 45 }, null);
                soundW.textIndex = 18;
                soundW.actionId = 8;
                soundW.index = readSaveFlag(3);
                soundW.y = 8;
                screen.addItem(soundW, soundW.actionId);

                Widget backgroundW = new Widget(0, -1, new String[]{ messages[57], messages[56] });
                backgroundW.lines = new String[]{ messages[55] };
                backgroundW.textIndex = -1;
                backgroundW.actionId = 94;
                backgroundW.index = readSaveFlag(16);
                backgroundW.y = 8;
                screen.addItem(backgroundW, backgroundW.actionId);

                if (currentScreen == null && languageCount > 1) {
                    int[] langTokens = new int[languageCount];
                    for (int i = 0; i < languageCount; i++) langTokens[i] = 12;
                    Widget langW = new Widget(0, langTokens, null);
                    langW.textIndex = 11;
                    langW.actionId = 10;
                    langW.index = languageIndex;
                    langW.y = 8;
                    screen.addItem(langW, langW.actionId);
                    // Flag 0x200 makes `paint` draw this screen under `repaintMutex`.
                    screen.flags |= 0x200;
                }

                if (currentScreen == null) {
                    Widget w = new Widget(0, new int[]{ 60, 59 }, null);
                    w.textIndex = 58;
                    w.actionId = 95;
                    w.index = readSaveFlag(32);
                    w.y = 8;
                    screen.addItem(w, w.actionId);
                }

                Widget back = new Widget(3, 14, parent);
                back.actionId = 11;
                screen.rightSoftKey = back;
                screen.owner = this; screen.layoutFocus();
                break;
            }

            case 4: {
                // Flags 0x12000 add image 10 as the header and the profile name in the corner;
                // 0x20000 makes the menu slide. The portal entry exists only when `portalUrl`
                // resolved during `loadLanguages`.
                mainMenu = new Menu(screenWidth, screenHeight, -1, -1);
                Menu title = mainMenu;
                title.textAnchor = Graphics.HCENTER | Graphics.TOP;
                title.title = strings[2];
                title.flags = 0x00012000;
                title.flags |= 0x20000;
                title.topMargin = 95;
                title.addItem(new Widget(0, -1, messages[17]), 81);
                title.addItem(new Widget(0, -1, messages[18]), 88);
                title.addItem(new Widget(0, -1, messages[19]), 87);
                title.addItem(new Widget(0, 28), 3);
                if (portalUrl != null) {
                    title.addItem(new Widget(0, 41), 18);
                }
                title.addItem(new Widget(0, 3), 7);
                title.addItem(new Widget(0, 7), 82);
                title.addItem(new Widget(0, 8), 92);
                Widget quit = new Widget(0, 1);
                title.addItem(quit, 79);
                title.rightSoftKey = quit;
                title.layoutFocus(); title.owner = this;
                // The pause menu is rebuilt together with the main menu, so a language change
                // refreshes both.
                buildScreen(6, null);
                screen = title;
                break;
            }

            case 5: {
                // Plain text screen shown while phase 4 loads the level.
                screen = new Menu(screenWidth, screenHeight, -1, -1);
                screen.textAnchor = Graphics.HCENTER | Graphics.TOP;
                screen.topMargin = 95;
                screen.appendText(1, strings[31]);
                screen.layoutFocus();
                break;
            }

            case 6: {
                // The resume item (action 16) doubles as the right soft key; action 101 opens help
                // from the pause menu and action 96 asks about restarting.
                Menu lvlMenu = new Menu(screenWidth, screenHeight, -1, -1);
                pauseMenu = lvlMenu;
                lvlMenu.textAnchor = Graphics.HCENTER | Graphics.TOP;
                lvlMenu.topMargin = 95;
                lvlMenu.title = strings[61];
                Widget resume = new Widget(0, 6);
                lvlMenu.addItem(resume, 16);
                lvlMenu.rightSoftKey = resume;
                lvlMenu.addItem(new Widget(0, 3), 7);
                lvlMenu.addItem(new Widget(0, 7), 101);
                lvlMenu.addItem(new Widget(0, null, messages[61]), 96);
                lvlMenu.addItem(new Widget(0, 13), 5);
                lvlMenu.layoutFocus(); lvlMenu.owner = this;
                screen = lvlMenu;
                break;
            }

            case 7: {
                screen = new Menu(screenWidth, screenHeight, -1, -1);
                screen.textAnchor = Graphics.HCENTER | Graphics.TOP;
                screen.topMargin = 42;
                // One entry per language: two images read from "/lp__" and "/lps__" plus the
                // language code, each stored as a 2-byte length followed by the image bytes. Entry
                // i gets action 25 + i, and a language whose images fail to load is left out.
                screen.flags |= 0x400;
                screen.viewHeight = screen.height - screen.topMargin - GMIDlet.imageHeight(3);
                for (int i = 0; i < languageCount; i++) {
                    try {
                        DataInputStream flagIn = new DataInputStream(
                                this.getClass().getResourceAsStream("/lp__".concat(languages[i])));
                        short flagLen = flagIn.readShort();
                        byte[] flagData = new byte[flagLen];
                        flagIn.readFully(flagData);
                        flagIn.close();
                        Image flag = Image.createImage(flagData, 0, flagLen);
                        DataInputStream selIn = new DataInputStream(
                                this.getClass().getResourceAsStream("/lps__".concat(languages[i])));
                        short selLen = selIn.readShort();
                        byte[] selData = new byte[selLen];
                        selIn.readFully(selData);
                        selIn.close();
                        Image flagSelected = Image.createImage(selData, 0, selLen);
                        Widget w = screen.appendText(0, new Image[]{ flag, flagSelected });
                        w.actionId = 25 + i;
                    } catch (Exception e) { }
                }
                screen.leftSoftKey = new Widget(0, 0, null);
                screen.layoutFocus(); screen.owner = this;
                break;
            }

            case 8: {
                screen = new Menu(screenWidth, screenHeight, -1, -1);
                screen.textAnchor = Graphics.HCENTER | Graphics.TOP;
                screen.topMargin = 95;
                screen.appendText(2, strings[42]);
                // Confirmation before leaving for the portal; its yes (action 19) calls `openUrl`.
                screen.leftSoftKey = new Widget(0, 15, mainMenu);
                screen.leftSoftKey.actionId = 19;
                screen.rightSoftKey = new Widget(3, 14, mainMenu);
                screen.layoutFocus(); screen.owner = this;
                break;
            }

            case 9: {
                screen = new Menu(screenWidth, screenHeight, -1, -1);
                screen.topMargin = 72;
                screen.textAnchor = Graphics.HCENTER | Graphics.TOP;
                // The score row is `Level.levelId` − 100. Rows 13 and 14 use messages 0 and 1 as
                // subtitle, and rows 0–12 use messages 2–14. This matches screen 20, where message
                // 0 starts level 113 and message 2 + i starts level 100 + i.
                int lvlIdx = Level.levelId - 100;
                int msgIdx = lvlIdx >= 13 ? lvlIdx - 13 : lvlIdx + 2;
                screen.title = strings[28];
                screen.flags |= 0x40000;
                screen.flags |= 0x8000;
                screen.subtitleFont = 1;
                screen.subtitle = messages[msgIdx];
                screen.subtitleX = screenWidth >> 1;
                screen.subtitleY = 42;
                screen.subtitleAnchor = Graphics.HCENTER | Graphics.TOP;
                // Ten rows, each shown as "rank. name" and the score.
                for (int i = 0; i < 10; i++) {
                    String[] pair = {
                        new StringBuffer().append(Integer.toString(i + 1)).append(". ")
                            .append(highScoreNames[lvlIdx][i]).toString(),
                        Integer.toString(highScores[lvlIdx][i])
                    };
                    Widget entry = new Widget(9, -1, pair);
                    entry.gap = 75;
                    screen.addItem(entry);
                }
                screen.rightSoftKey = new Widget(3, 14, parent);
                screen.layoutFocus(); screen.owner = this;
                break;
            }

            case 10: {
                screen = new Menu(screenWidth, screenHeight, -1, -1);
                screen.textAnchor = Graphics.HCENTER | Graphics.TOP;
                screen.topMargin = 95;
                screen.addIconTextItem(2, 46, null);
                Widget yes = new Widget(0, 23, null);
                yes.actionId = 21;
                screen.leftSoftKey = yes;
                Widget no = new Widget(0, 24, null);
                no.actionId = 20;
                screen.rightSoftKey = no;
                screen.owner = this; screen.layoutFocus();
                break;
            }

            case 13: {
                // Base for scrolling text: 20 pixels narrower, left-aligned at x 10, with key
                // repeat (0x100). Focus is not laid out here, because callers append text first.
                Menu entry = new Menu(screenWidth - 20, screenHeight, -1, -1);
                screen = entry;
                entry.flags |= 0x100;
                screen.textAnchor = Graphics.TOP | Graphics.LEFT;
                screen.xOffset = 10;
                screen.topMargin = 32;
                screen.rightSoftKey = new Widget(3, 14, parent);
                break;
            }

            case 15: {
                screen = new Menu(screenWidth, screenHeight, -1, -1);
                screen.textAnchor = Graphics.HCENTER | Graphics.TOP;
                screen.topMargin = 95;
                screen.addIconTextItem(1, 52, null);
                // Confirms deleting the profile under edit (action 62).
                screen.leftSoftKey = new Widget(3, 0, parent);
                screen.leftSoftKey.actionId = 62;
                screen.rightSoftKey = new Widget(3, 14, parent);
                screen.layoutFocus(); screen.owner = this;
                break;
            }

            case 16: {
                Menu nameEntry = new Menu(screenWidth, screenHeight, -1, -1);
                nameEntry.flags |= 0x800;
                nameEntry.textAnchor = Graphics.HCENTER | Graphics.TOP;
                nameEntry.topMargin = 42;
                nameEntry.appendText(2, strings[57]);
                nameEntry.leftSoftKey = new Widget(0, 0, parent);
                nameEntry.leftSoftKey.actionId = 60;
                nameEntry.rightSoftKey = new Widget(3, 14, parent);
                // Name entry is pre-filled with the current name, but the placeholder name counts
                // as empty. Confirming runs action 60.
                String existName = getProfileName(pendingProfile);
                if (existName.equals(strings[64])) existName = "";
                nameEntry.owner = this;
                TextEntry.beginEntry(null, screenWidth >> 1, 280, existName, nameEntry, true, 1);
                nameEntry.layoutFocus(); screen = nameEntry;
                break;
            }

            case 17: {
                screen = buildScreen(13, parent);
                screen.appendText(2, messages[bodyMessageId]);
                // In hard mode, the power-up texts of the chosen game are appended, each after a "
                // |" separator.
                if (hardMode) {
                    for (int i = 0; i < GameData.powerUpTextIds[hardGameIndex].length; i++) {
                        screen.appendText(2, " |");
                        screen.appendText(2, messages[GameData.powerUpTextIds[hardGameIndex][i]]);
                    }
                }
                screen.title = strings[7];
                screen.layoutFocus();
                break;
            }

            case 20:
            case 32: {
                screen = new Menu(screenWidth, screenHeight, -1, -1);
                screen.textAnchor = Graphics.HCENTER | Graphics.TOP;
                // Screen 32 is the score-category picker and lists all 15 categories. Screen 20
                // picks a game: in hard mode only the five hard games (actions 210–214), otherwise
                // actions 200, 201 and 202–209.
                if (screenId == 32) {
                    screen.topMargin = 32;
                    screen.title = strings[28];
                    screen.flags |= 0x40000;
                } else if (hardMode) {
                    screen.topMargin = 95;
                    screen.title = messages[19];
                } else if (careerMode) {
                    screen.topMargin = 60;
                    screen.title = messages[18];
                } else {
                    screen.topMargin = 60;
                    screen.title = messages[17];
                }
                if (hardMode && screenId != 32) {
                    for (int i = 0; i < 5; i++) {
                        screen.addItem(new Widget(0, -1, messages[10 + i]), 202 + i + 8);
                    }
                } else {
                    screen.addItem(new Widget(0, -1, messages[0]), 200);
                    screen.addItem(new Widget(0, -1, messages[1]), 201);
                    for (int i = 0; i < 8; i++) {
                        screen.addItem(new Widget(0, -1, messages[2 + i]), 202 + i);
                    }
                    if (screenId == 32) {
                        for (int i = 0; i < 5; i++) {
                            screen.addItem(new Widget(0, -1, messages[10 + i]), 202 + i + 8);
                        }
                    }
                }
                screen.rightSoftKey = new Widget(3, 14, parent);
                screen.layoutFocus(); screen.owner = this;
                break;
            }

            case 21: {
                screen = new Menu(screenWidth, screenHeight, -1, -1);
                screen.textAnchor = Graphics.HCENTER | Graphics.TOP;
                screen.topMargin = 95;
                screen.title = strings[7];
                screen.addItem(new Widget(0, -1, messages[163]), 83);
                screen.addItem(new Widget(0, -1, messages[164]), 85);
                screen.addItem(new Widget(0, -1, messages[165]), 86);
                screen.addItem(new Widget(0, -1, messages[90]), 84);
                screen.rightSoftKey = new Widget(3, 14, parent);
                screen.layoutFocus(); screen.owner = this;
                break;
            }

            case 22: {
                // Avatar picker: the grid itself is drawn in `drawOverlays` and navigated in
                // `handleKey`, and it always starts at cell 0.
                gridCursor = 0;
                screen = new Menu(screenWidth, screenHeight, -1, -1);
                screen.textAnchor = Graphics.HCENTER | Graphics.TOP;
                screen.flags |= 0x8000;
                screen.subtitleFont = 1;
                screen.subtitle = new StringBuffer().append(messages[49]).append(":").toString();
                screen.subtitleX = screenWidth >> 1;
                screen.subtitleY = 42;
                screen.subtitleAnchor = Graphics.HCENTER | Graphics.TOP;
                screen.title = messages[170];
                screen.rightSoftKey = new Widget(3, 14, parent);
                screen.leftSoftKey = new Widget(0, 0, null);
                screen.layoutFocus(); screen.owner = this;
                break;
            }

            case 23: {
                gridCursor = 0;
                screen = new Menu(screenWidth, screenHeight, -1, -1);
                screen.textAnchor = Graphics.HCENTER | Graphics.TOP;
                screen.title = messages[170];
                // Coming from the "profile needed" prompts (27 and 28), back goes to the main menu
                // rather than returning to the prompt.
                Menu backTo = (parent.flags & 0xff) != 27 && (parent.flags & 0xff) != 28 ? parent : mainMenu;
                screen.rightSoftKey = new Widget(3, 14, backTo);
                screen.leftSoftKey = new Widget(0, 0, null);
                screen.layoutFocus(); screen.owner = this;
                break;
            }

            case 24: {
                screen = buildScreen(13, parent);
                screen.appendText(2, messages[bodyMessageId]);
                screen.title = strings[7];
                screen.layoutFocus();
                break;
            }

            case 25: {
                screen = new Menu(screenWidth, screenHeight, -1, -1);
                screen.textAnchor = Graphics.HCENTER | Graphics.TOP;
                screen.title = strings[7];
                // Every entry shares action 91, which reads the focus index to know which game's
                // rules to show.
                if (hardMode) {
                    screen.topMargin = 95;
                    for (int i = 0; i < 5; i++) {
                        screen.addItem(new Widget(0, -1, messages[10 + i]), 91);
                    }
                } else {
                    screen.topMargin = 60;
                    screen.addItem(new Widget(0, -1, messages[0]), 91);
                    screen.addItem(new Widget(0, -1, messages[1]), 91);
                    for (int i = 0; i < 8; i++) {
                        screen.addItem(new Widget(0, -1, messages[2 + i]), 91);
                    }
                }
                screen.rightSoftKey = new Widget(3, 14, parent);
                screen.layoutFocus(); screen.owner = this;
                break;
            }

            case 26: {
                Menu bubble = new Menu(screenWidth - 10, screenHeight, -1, -1);
                screen = bubble;
                bubble.flags |= 0x2000;
                // Intro screen: the text is wrapped to 10 pixels narrower than the screen and
                // drawn by `drawOverlays` under the grid.
                bubbleText = Menu.wrapText(messages[157], screenWidth - 10, 0);
                screen.layoutFocus();
                break;
            }

            case 27:
            case 28: {
                screen = new Menu(screenWidth, screenHeight, -1, -1);
                screen.textAnchor = Graphics.HCENTER | Graphics.TOP;
                screen.topMargin = 95;
                // Prompts that ask for a profile before career (27) or hard (28) play; yes (action
                // 90) opens the profile list.
                screen.appendText(2, screenId == 27 ? messages[156] : messages[155]);
                screen.leftSoftKey = new Widget(0, 23, null);
                screen.leftSoftKey.actionId = 90;
                screen.rightSoftKey = new Widget(3, 14, mainMenu);
                screen.layoutFocus(); screen.owner = this;
                break;
            }

            case 29: {
                screen = new Menu(screenWidth, screenHeight, -1, -1);
                screen.textAnchor = Graphics.HCENTER | Graphics.TOP;
                screen.topMargin = 95;
                screen.appendText(2, messages[154]);
                screen.rightSoftKey = new Widget(3, 14, parent);
                screen.layoutFocus(); screen.owner = this;
                break;
            }

            // Restart confirmation; yes is action 93, which `handleButtonAction` treats as
            // starting the level in `Level.levelId` again.
            case 30: {
                screen = new Menu(screenWidth, screenHeight, -1, -1);
                screen.textAnchor = Graphics.HCENTER | Graphics.TOP;
                screen.topMargin = 95;
                screen.addIconTextItem(2, 52, null);
                screen.rightSoftKey = new Widget(3, 14, pauseMenu);
                screen.leftSoftKey = new Widget(0, 0, null);
                screen.leftSoftKey.actionId = 93;
                screen.layoutFocus(); screen.owner = this;
                break;
            }

            case 31: {
                screen = new Menu(screenWidth, screenHeight, -1, -1);
                screen.textAnchor = Graphics.HCENTER | Graphics.TOP;
                screen.topMargin = 95;
                screen.title = strings[7];
                // Built with no parent when the level is paused with key -6: it then offers
                // resume, and its right soft key resumes (action 16). Action 97 resumes the level
                // and starts the demo.
                if (parent == null) {
                    screen.addItem(new Widget(0, 6, null), 16);
                }
                screen.addItem(new Widget(0, -1, messages[163]), 83);
                screen.addItem(new Widget(0, -1, messages[164]), 85);
                screen.addItem(new Widget(0, 62, null), 97);
                screen.addItem(new Widget(0, -1, messages[90]), 84);
                if (parent == null) {
                    screen.rightSoftKey = new Widget(0, 14, null);
                    screen.rightSoftKey.actionId = 16;
                } else {
                    screen.rightSoftKey = new Widget(3, 14, parent);
                }
                screen.layoutFocus(); screen.owner = this;
                break;
            }

            // Announces a new high score; action 98 continues to the table on screen 34.
            case 33: {
                screen = new Menu(screenWidth, screenHeight, -1, -1);
                screen.textAnchor = Graphics.HCENTER | Graphics.TOP;
                screen.topMargin = 95;
                screen.flags |= 0x8000;
                screen.flags |= 0x80000;
                screen.subtitleFont = 1;
                screen.subtitle = strings[63];
                screen.subtitleX = screenWidth >> 1;
                screen.subtitleY = 42;
                screen.subtitleAnchor = Graphics.HCENTER | Graphics.TOP;
                screen.appendText(2, messages[60]);
                screen.leftSoftKey = new Widget(0, 0, null);
                screen.leftSoftKey.actionId = 98;
                screen.owner = this; screen.layoutFocus();
                break;
            }

            case 34: {
                screen = new Menu(screenWidth, screenHeight, -1, -1);
                screen.textAnchor = Graphics.HCENTER | Graphics.TOP;
                screen.topMargin = 72;
                // Same row-to-message mapping as screen 9, using `scoreRow`.
                int scIdx = scoreRow >= 13 ? scoreRow - 13 : scoreRow + 2;
                screen.title = strings[28];
                screen.flags |= 0x80000;
                // Text entry (0x800) is used when no profile is selected or
                // `SolitaireGame.hidePanel` is set; otherwise the profile name was already
                // inserted by `insertScore`.
                if (selectedProfile < 0 || SolitaireGame.hidePanel) screen.flags |= 0x800;
                boolean showInputHint = (screen.flags & 0x800) != 0;
                screen.flags |= 0x8000;
                screen.subtitleFont = 1;
                screen.subtitle = messages[scIdx];
                screen.subtitleX = screenWidth >> 1;
                screen.subtitleY = 42;
                screen.subtitleAnchor = Graphics.HCENTER | Graphics.TOP;
                // The editor sits after "N. " on the new row. With rank 2 and a glyph advance of
                // 10, y = 72 + 22 + 2 × 15 = 124.
                int editX = (screenWidth >> 1) - 75 +
                        BitmapFont.measureString(2, new StringBuffer().append(Integer.toString(scoreRank + 1)).append(". ").toString());
                int editY = screen.topMargin + 22 + scoreRank * (BitmapFont.glyphAdvance(2) + 5);
                for (int i = 0; i < 10; i++) {
                    String[] pair2 = {
                        new StringBuffer().append(Integer.toString(i + 1)).append(". ")
                            .append(i == scoreRank && showInputHint ? "" : highScoreNames[scoreRow][i]).toString(),
                        Integer.toString(highScores[scoreRow][i])
                    };
                    Widget sc = new Widget(9, -1, pair2);
                    if (i == scoreRank) sc.state = 3;
                    sc.gap = 75;
                    screen.addItem(sc);
                }
                // Action 99 stores the typed name, saves and returns to the main menu; action 100
                // opens screen 35.
                screen.leftSoftKey = new Widget(0, 0, mainMenu);
                screen.leftSoftKey.actionId = 99;
                if (showInputHint) {
                    screen.rightSoftKey = new Widget(0, 7, null);
                    screen.rightSoftKey.actionId = 100;
                    TextEntry.beginEntry(null, editX, editY,
                            new String(highScoreNames[scoreRow][scoreRank]), screen, false, 3);
                }
                screen.layoutFocus(); screen.owner = this;
                break;
            }

            case 35: {
                screen = new Menu(screenWidth, screenHeight, -1, -1);
                screen.textAnchor = Graphics.HCENTER | Graphics.TOP;
                screen.topMargin = 95;
                screen.appendText(2, strings[57]);
                screen.rightSoftKey = new Widget(3, 14, parent);
                screen.owner = this; screen.layoutFocus();
                break;
            }

            case 36: {
                bodyMessageId = 153;
                screen = buildScreen(13, parent);
                screen.appendText(2, messages[bodyMessageId]);
                screen.title = strings[8];
                // The version line comes from the application property "MIDlet-Version".
                screen.appendText(1,
                        new StringBuffer().append(strings[25]).append(": ").append(
                                midlet.getAppProperty("MIDlet-Version")).toString());
                screen.layoutFocus();
                break;
            }

            default:
                break;
        }

        // the low byte of the flags records which screen this is
        if (screen != null) screen.flags |= screenId;
        return screen;
    }

    /**
     * Returns false for every index, so `hasLockedLevel` returns true at index 0, and the checks
     * that call these never block a level.
     */
    private final boolean isLevelLocked(int idx) { return false; }
    private final boolean hasLockedLevel() { for (int i=0;i<5;i++) if(!isLevelLocked(i)) return true; return false; }

    /**
     * `setScreen(null)` switches drawing to the level and resumes it; phase 5 restarts ticking,
     * and sound 1 is played.
     */
    public final void resumeGame() {
        setScreen(null);
        gamePhase = 5;
        SoundPlayer.playSound(1);
    }

    /**
     * First of two dispatch passes: `handleButtonAction` calls this method and then runs its own
     * switch. Both switches use distinct action numbers.
     */
    public final void handleButtonPress(Widget item, Menu parent) {
        // Any button press ends a sound suspension.
        SoundPlayer.suspended = false;
        if (item == null) return;

        switch (item.actionId) {
            case 3: hardMode = false; setScreen(buildScreen(32, parent)); return;
            case 4: midlet.quit(); return;
            case 5: setScreen(buildScreen(2, parent)); return;
            // Abandons the level: `Level.needsReset` is set, and the level is unloaded after the
            // main menu is shown.
            case 6: Level.needsReset = true; setScreen(mainMenu); currentScreen.unload(); currentScreen = null; return;
            case 7: setScreen(buildScreen(3, parent)); return;
            case 8: setSaveFlag(3, item.index); return;
            case 10:
                if (languageCount > 1) {
                    // Language change from settings. The scroll position is kept, text and font
                    // are reloaded, and existing labels are re-wrapped. The main, pause and
                    // settings screens are rebuilt, then scroll and focus return to the language
                    // item so the view stays in place.
                    int saved = currentPanel.firstVisible;
                    languageIndex = (byte) item.index;
                    Menu lm = currentPanel;
                    loadStrings(); BitmapFont.loadFont(this.getClass());
                    lm.updateSoftKeyLabels();
                    for (int i = 0; i < lm.items.size(); i++) {
                        Widget w = (Widget) lm.items.elementAt(i);
                        if (w.textIndex > -1) {
                            w.lines = Menu.wrapText(strings[w.textIndex], lm.width, w.state);
                            w.extraHeight = BitmapFont.glyphAdvance(2) * w.lines.length + 6;
                        }
                    }
                    buildScreen(4, null); buildScreen(6, null);
                    setScreen(buildScreen(3, mainMenu)); currentPanel.firstVisible = saved;
                    for (int i = 0; i < currentPanel.items.size(); i++) {
                        Widget w = (Widget) currentPanel.items.elementAt(i);
                        if (w.actionId == 10) { currentPanel.focusedItem = w; currentPanel.focusIndex = i; break; }
                    }
                    return;
                }
                break;
            case 11: saveProgress(); return;
            case 16: resumeGame(); return;
            case 18: setScreen(buildScreen(8, parent)); return;
            case 19: openUrl(portalUrl); return;
            case 20:
                // "No" on the sound prompt keeps sound off and goes on to the intro screen.
                setSaveFlag(3, 0);
                setScreen(buildScreen(26, mainMenu));
                return;
            case 21:
                // "Yes" restores the saved level, or uses 2 when none was saved, then plays sound
                // 4.
                setSoundLevel(savedSoundLevel > 0 ? savedSoundLevel : 2);
                SoundPlayer.playSound(4);
                setScreen(buildScreen(26, mainMenu));
                return;
            case 58:
                selectedProfile = pendingProfile;
                setScreen((Menu) item.content);
                saveProgress();
                return;
            case 59: setScreen(buildScreen(16, parent)); return;
            // Creates or overwrites the pending profile with the chosen avatar and the typed name.
            // An empty name becomes the placeholder plus the slot number, so slot 1 gets
            // `strings[64]` followed by "2".
            case 60: { resetProfile(pendingProfile); profileStats[pendingProfile][1] = selectedAvatar;
                    profileNames[pendingProfile] = TextEntry.getResult();
                    if ("".equals(profileNames[pendingProfile])) profileNames[pendingProfile] = new String(new StringBuffer().append(strings[64]).append(Integer.toString(pendingProfile+1)).toString());
                    selectedProfile = pendingProfile; saveProgress(); setScreen(mainMenu); return; }
            // Deleting the selected profile clears the selection; the sub-menu is collapsed and
            // the change saved.
            case 62: { resetProfile(pendingProfile); if (pendingProfile == selectedProfile) selectedProfile = -1; subMenuExpanded = false; subMenuCursor = 0; saveProgress(); return; }
            case 64: saveProgress(); return;
            case 79: setScreen(buildScreen(19, parent)); return;
            case 94: setSaveFlag(16, item.index); return;
            case 95: setSaveFlag(32, item.index); return;
            case 96: setScreen(buildScreen(30, parent)); return;
            default:
                // language chosen from the flag list
                if (item.actionId >= 25 && item.actionId <= 45 && languageCount > 1) {
                    languageIndex = (byte)(item.actionId - 25);
                    loadStrings(); BitmapFont.loadFont(this.getClass());
                    saveProgress(); buildScreen(4, null); showSoundPrompt(false);
                }
                break;
        }
    }

    /**
     * Second dispatch pass; `item` must be non-null here because its action id is read directly.
     * Actions 202 and above, as well as 12, 93, 200 and 201, end up in the level-start block at
     * the bottom.
     */
    public final void handleButtonAction(Widget item, Menu parent) {
        handleButtonPress(item, parent);

        switch (item.actionId) {
            // Quick play sets `SolitaireGame.hidePanel`, which `recordScore` checks to skip
            // profile stats and screen 34 checks to ask for a name.
            case 81: hardMode = false; careerMode = false; SolitaireGame.hidePanel = true; setScreen(buildScreen(20, parent)); break;
            case 82: setScreen(buildScreen(21, parent)); break;
            case 83:
                // With no game in progress, the full rules list is shown; during a game, a
                // synthetic action 91 jumps straight to the current game's rules.
                if (Level.needsReset) { hardMode = false; setScreen(buildScreen(25, parent)); }
                else { Widget srcW = new Widget(0, -1); srcW.actionId = 91; handleButtonAction(srcW, parent); }
                break;
            case 84: bodyMessageId = 91; setScreen(buildScreen(24, parent)); break;
            case 85: bodyMessageId = 152; setScreen(buildScreen(24, parent)); break;
            case 86: hardMode = true; setScreen(buildScreen(25, parent)); break;
            // Hard and career play need a selected profile; without one, the prompt screens 28 and
            // 27 appear.
            case 87:
                if (selectedProfile < 0) setScreen(buildScreen(28, parent));
                else if (hasLockedLevel() == false) setScreen(buildScreen(29, mainMenu));
                else { SolitaireGame.hidePanel = false; hardMode = true; careerMode = false; setScreen(buildScreen(20, mainMenu)); }
                break;
            case 88:
                if (selectedProfile < 0) setScreen(buildScreen(27, parent));
                else { hardMode = false; careerMode = true; SolitaireGame.hidePanel = false; setScreen(buildScreen(20, mainMenu)); }
                break;
            case 89: setScreen(buildScreen(22, parent)); break;
            case 90: subMenuExpanded = false; subMenuCursor = 0; menuCursor = 0; setScreen(buildScreen(23, parent)); break;
            case 91:
                { int nameOffset = 0, game = parent.focusIndex;
                    if (!hardMode) {
                        // In a running normal game the game index comes from
                        // `SolitaireGame.gameType`: 13 → 0, 14 → 1, and others + 2. So type 5
                        // gives index 7 and message 69.
                        if (!Level.needsReset) { game = SolitaireGame.gameType; if (game == 13) game = 0; else if (game == 14) game = 1; else game += 2; }
                        bodyMessageId = 62 + game;
                    } else {
                        // In hard mode the index is `gameType` − 8 (0–4). Each hard game reuses a
                        // normal game's rules text, and `nameOffset` 10 selects the hard game
                        // names for the title.
                        if (!Level.needsReset) game = SolitaireGame.gameType - 8;
                        nameOffset = 10; hardGameIndex = game;
                        switch (game) { case 0: bodyMessageId=62;break; case 1: bodyMessageId=66;break; case 2: bodyMessageId=64;break; case 3: bodyMessageId=65;break; case 4: bodyMessageId=69;break; default: break; }
                    }
                    Menu sc2 = buildScreen(17, parent); sc2.title = messages[game+nameOffset]; setScreen(sc2); }
                break;
            case 92: hardMode = false; setScreen(buildScreen(36, parent)); break;
            case 97: resumeGame(); Level.stage.startDemo(); break;
            case 98: SoundPlayer.playSound(0); setScreen(buildScreen(34, null)); break;
            // Stores the typed name in the new score row, with an empty name becoming the
            // placeholder plus rank + 1, then saves and returns to the main menu.
            case 99: if ((parent.flags & 0x800) != 0) { highScoreNames[scoreRow][scoreRank] = TextEntry.getResult(); if ("".equals(highScoreNames[scoreRow][scoreRank])) highScoreNames[scoreRow][scoreRank] = new StringBuffer().append(strings[64]).append(Integer.toString(scoreRank + 1)).toString(); } saveProgress(); setScreen(mainMenu); break;
            case 100: setScreen(buildScreen(35, parent)); break;
            case 101: setScreen(buildScreen(31, pauseMenu)); break;
            // Actions 200 and 201 set levels 113 and 114 with themes 0 and 1, then fall into the
            // start block below.
            case 200: Level.levelId = 113; Level.themeIndex = 0; break;
            case 201: Level.levelId = 114; Level.themeIndex = 1; break;
            default: break;
        }

        int action = item.actionId;
        // Game actions map linearly: action 212 gives level 110 and theme 12, which is capped to
        // 9.
        if (item.actionId >= 202 && item.actionId != 1200) {
            Level.levelId = 100 + item.actionId - 202;
            Level.themeIndex = 2 + item.actionId - 202;
            if (Level.themeIndex > 9) Level.themeIndex = 9;
            action = 12;
        }
        switch (action) {
            case 12:
            case 93:
            case 200:
            case 201:
            case 202:
            case 203: {
                // Picked from the score-category screen (32), the choice opens the high score
                // table instead of starting play.
                if ((parent.flags & 0xff) == 32) { setScreen(buildScreen(9, parent)); return; }
                int diff = Level.levelId - 100;
                // Levels 108–112 are checked against `isLevelLocked` before starting.
                if (diff >= 8 && diff <= 12 && isLevelLocked(diff - 8)) { setScreen(buildScreen(29, parent)); return; }
                // Any previous level is unloaded and a new Level created. The loading screen shows
                // while phase 4 loads it on the game thread.
                if (currentScreen != null) currentScreen.unload();
                currentScreen = new Level(this);
                setScreen(buildScreen(5, null));
                Snowflakes.resume();
                gamePhase = 4;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Stops sound, asks the platform to open the link (errors ignored), then destroys the MIDlet.
     */
    private void openUrl(String url) {
        SoundPlayer.stopAllAsync();
        try { ((MIDlet) midlet).platformRequest(url); } catch (Exception e) { }
        midlet.destroyApp(true);
    }

    /**
     * End-of-game entry point. A won game with a selected profile outside quick play updates that
     * profile. A score that ranks is inserted and announced. The save is written at most once, and
     * `state` 2 returns drawing to menus.
     */
    public final void recordScore(boolean won, int val, int category) {
        Snowflakes.pause();
        score = val; scoreRow = category; scoreRank = findScoreRank();
        boolean needSave = false;
        if (won && selectedProfile >= 0 && SolitaireGame.hidePanel == false) { updateProfileStats(); needSave = true; }
        if (scoreRank >= 0) { insertScore(); SoundPlayer.playSound(4); setScreen(buildScreen(33, null)); needSave = true; }
        else setScreen(mainMenu);
        if (needSave) saveProgress();
        state = 2;
    }

    public final int findScoreRank() {
        // The comparison is strict, so a tie ranks below the existing entry: with 500 and 400 at
        // the top, a score of 400 lands at rank 2 or lower.
        for (int i = 0; i < 10; i++) if (score > highScores[scoreRow][i]) return i;
        return -1;
    }

    public final void insertScore() {
        // Shifts lower entries down one place; the old 10th entry is dropped.
        for (int i = 9; i > scoreRank; i--) {
            highScores[scoreRow][i] = highScores[scoreRow][i-1];
            highScoreNames[scoreRow][i] = highScoreNames[scoreRow][i-1];
        }
        highScores[scoreRow][scoreRank] = score;
        // Without a selected profile the name is left empty, and screen 34 asks for one.
        highScoreNames[scoreRow][scoreRank] = selectedProfile < 0 ? "" : profileNames[selectedProfile];
    }

    /**
     * Adds the score to the profile total and derives tier and badge from
     * `GameData.scoreThresholds`.
     */
    public final void updateProfileStats() {
        int[] lvl = profileStats[selectedProfile];
        lvl[0] += score;
        int s = lvl[0], tier, badge;
        // badge: high byte is the badge kind, low byte the number of icons
        if (s < GameData.scoreThresholds[0]) { tier = 0; badge = 1; }
        else if (s < GameData.scoreThresholds[1]) { tier = 0; badge = 2; }
        else if (s < GameData.scoreThresholds[2]) { tier = 0; badge = 3; }
        else if (s < GameData.scoreThresholds[3]) { tier = 1; badge = 0x101; }
        else if (s < GameData.scoreThresholds[4]) { tier = 1; badge = 0x102; }
        else if (s < GameData.scoreThresholds[5]) { tier = 1; badge = 0x103; }
        else if (s < GameData.scoreThresholds[6]) { tier = 2; badge = 0x201; }
        else if (s < GameData.scoreThresholds[7]) { tier = 2; badge = 0x202; }
        else { tier = 2; badge = 0x203; }
        // A total between thresholds 3 and 4 gives tier 1 and badge 0x102, which `drawProfileRow`
        // draws as two icons of kind 1.
        lvl[2] = tier; lvl[3] = badge;
        // Per-category wins live at index 4 + category, and the 15 categories fill indexes 4–18.
        lvl[4 + scoreRow]++;
    }

    /**
     * Switches the current panel. If the current panel slides (0x20000) and its slide has not
     * finished, a slide-out starts and the switch is deferred to the phase 3 loop. A null target
     * leaves menus for the level.
     */
    public final void setScreen(Menu s) {
        if (s != null) {
            // Leaving the logo for the main menu, or leaving a level, puts `state` back to 2 so
            // `paint` draws menus.
            if ((state == -1 && s == mainMenu) || state == 1) state = 2;
            if (currentPanel != null && (currentPanel.flags & 0x20000) != 0) {
                if (currentPanel.slideFinished == false) {
                    currentPanel.startSlide(true); pendingScreen = s; slideAnimating = true; return;
                } else { currentPanel.stopSlide(); pendingScreen = null; }
            }
            if ((s.flags & 0x20000) != 0) {
                if (s.slideFinished == false) s.startSlide(false);
            }
            // Flags 0x40000 and 0x80000 select the smaller or larger snowflake style; panels with
            // neither reset the snowflakes.
            boolean snowflake = (s.flags & 0x40000) != 0 || (s.flags & 0x80000) != 0;
            if (snowflake) Snowflakes.setLarge((s.flags & 0x80000) != 0); else Snowflakes.reset();
            currentPanel = s;
            currentPanel.updateSoftKeyLabels();
            // Entering the main menu starts sound 0 unless sound is suspended.
            if (s == mainMenu && SoundPlayer.suspended == false) SoundPlayer.playSound(0);
        } else {
            if ((currentPanel.flags & 0x20000) != 0) {
                if (currentPanel.slideFinished == false) {
                    currentPanel.startSlide(true); pendingScreen = s; return;
                } else { currentPanel.stopSlide(); pendingScreen = null; }
            }
            Menu.animThread = null;
            // `state` 1 makes `paint` render the level, and key presses go to it directly.
            state = 1;
            currentScreen.resume();
        }
    }

    /**
     * Called each frame on the game thread. After a hide it blocks, polling every 100 ms, until
     * `showNotify` has run. In menus it suspends sound, so the next key restores it. With no level
     * it schedules sound 0 one second after showing.
     */
    public final boolean handleResume() {
        if (hideNotifyTime > 0L) {
            hideNotifyTime = 0L;
            if (state != 1) SoundPlayer.suspended = true;
            while (lastShowNotifyTime <= 0L) {
                synchronized(graceMutex) { try{graceMutex.wait(100);}catch(InterruptedException ex){} }
            }
            if (state == 2 && currentScreen == null) audioResumeTime = lastShowNotifyTime + 1000;
            return true;
        }
        return false;
    }

    public static final String[] readStringArray(DataInputStream in) throws IOException {
        // A short count followed by that many UTF strings; a negative count throws.
        short count = in.readShort();
        String[] arr = new String[count];
        for (int i = 0; i < count; i++) arr[i] = in.readUTF();
        return arr;
    }

    /**
     * Reads the first string table from "/text__" plus the language code plus ".txt". On failure
     * it retries once with language 0; the retry does not repeat, because the index is then 0.
     * Messages and the fixed entries are loaded after.
     */
    public static final synchronized void loadStrings() {
        try {
            DataInputStream dis2 = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append("/text__").append(languages[languageIndex]).append(".txt").toString()));
            strings = null; strings = readStringArray(dis2); dis2.close();
        } catch (Exception ex) { if (languageIndex!=0) { languageIndex = 0; loadStrings(); } }
        loadMessages(); initStrings();
    }

    public final boolean loadLanguages() {
        // The resource "/lang" holds a string table of language codes, then key/value UTF pairs up
        // to the end of the stream.
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/lang"));
        try {
            languages = readStringArray(dis);
            languageCount = 0;
            for (int i = 0; i < languages.length; i++) {
                try {
                    // A missing text resource gives a null stream, and closing it throws, so that
                    // language is dropped; usable codes are moved to the front and `languageCount`
                    // counts them.
                    new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/text__").append(languages[i]).append(".txt").toString())).close();
                    System.gc();
                } catch (Exception ex) { languages[i] = null; continue; }
                languages[languageCount++] = languages[i];
            }
            // key/value pairs follow until the end of the stream
            for (;;) {
                // The loop ends only when a read fails, normally at end of stream. "portalURL" is
                // resolved and kept; "communityURL" is resolved and its result discarded.
                String key = dis.readUTF(); String val = dis.readUTF();
                if ("portalURL".equals(key)) { portalUrl = resolveUrl(val); }
                if ("communityURL".equals(key)) { resolveUrl(val); }
            }
        } catch (Exception ex) {
            // With no language chosen yet, language 0 is selected, and the picker is requested
            // when more than one language exists.
            if (languageIndex < 0) { languageIndex = 0; return languageCount > 1; }
            return false;
        } finally { try { dis.close(); } catch (IOException ex) { } }
    }

    /**
     * A single record in store "op": the first save adds record 1, later saves overwrite it.
     * Closing the streams first flushes the DataOutputStream into the byte array. Store errors are
     * swallowed.
     */
    public static final void saveRecord(DataOutputStream dos, ByteArrayOutputStream baos, boolean close) throws Exception {
        if (close) { baos.close(); dos.close(); }
        byte[] data = baos.toByteArray();
        RecordStore rs = null;
        try { rs = RecordStore.openRecordStore("op", true);
            if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
            else rs.setRecord(1, data, 0, data.length);
        } catch (Exception ex) { } finally { try{if(rs!=null)rs.closeRecordStore();}catch(RecordStoreException ex){} }
    }

    /**
     * Returns true when no save could be opened. A store that exists but cannot be read is
     * deleted. If parsing fails part-way, profiles and scores go back to defaults, but the flags
     * and language already read are kept and the result stays false.
     */
    public final boolean loadSaveData() {
        boolean fresh = true;
        DataInputStream dis = null;
        RecordStore rs = null;
        boolean corrupt = false;
        if (RecordStore.listRecordStores() != null) {
            try {
                rs = RecordStore.openRecordStore("op", false);
                dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                fresh = false;
            } catch (Exception ex) {
                corrupt = true;
            } finally {
                if (rs != null) { try{rs.closeRecordStore();}catch(RecordStoreException ex){} }
                if (corrupt) { try{RecordStore.deleteRecordStore("op");}catch(RecordStoreException ex){} }
            }
        }
        if (dis != null) {
            try {
                saveFlags = dis.readByte();
                languageIndex = dis.readByte();
                readProfiles(dis); readScores(dis);
            } catch (Exception ex) {
                resetProfiles(); resetScores();
            } finally {
                try{dis.close();}catch(IOException ex){}
            }
        }
        return fresh;
    }

    /**
     * Reads and writes the 15×10 table as int and UTF pairs, in the same order on both sides.
     */
    private void readScores(DataInputStream in) throws IOException { for (int i=0;i<15;i++) for (int j=0;j<10;j++){ highScores[i][j]=in.readInt(); highScoreNames[i][j]=in.readUTF(); } }
    private void writeScores(DataOutputStream out) throws IOException { for (int i=0;i<15;i++) for (int j=0;j<10;j++){ out.writeInt(highScores[i][j]); out.writeUTF(highScoreNames[i][j]); } }
    /**
     * Default scores come from `GameData`. Each row draws its 10 names from `GameData.playerNames`
     * without replacement, so at least 10 names are needed.
     */
    public final void resetScores() { highScores=new int[15][10]; highScoreNames=new String[15][10]; for (int i=0;i<15;i++){ Vector names=new Vector(); for (int j=0;j<GameData.playerNames.length;j++) names.addElement(GameData.playerNames[j]); for (int j=0;j<10;j++){ highScores[i][j]=GameData.defaultHighScores[i][j]; int pick=randomBelow(names.size()); highScoreNames[i][j]=new String((String)names.elementAt(pick)); names.removeElementAt(pick); } } }
    /**
     * Mirror of `writeProfiles`: selection byte, three names, then 3×19 ints.
     */
    private void readProfiles(DataInputStream in) throws IOException { selectedProfile=in.readByte(); for (int i=0;i<3;i++) profileNames[i]=in.readUTF(); for (int i=0;i<3;i++){ profileStats[i]=new int[19]; for (int j=0;j<19;j++) profileStats[i][j]=in.readInt(); } }
    /**
     * Null names are written as empty strings, and `getProfileName` shows those as the
     * placeholder.
     */
    private void writeProfiles(DataOutputStream out) throws IOException { out.writeByte(selectedProfile); for (int i=0;i<3;i++){ String name=profileNames[i]; if (name!=null&&name.length()>0) out.writeUTF(name); else out.writeUTF(""); } for (int i=0;i<3;i++) for (int j=0;j<19;j++) out.writeInt(profileStats[i][j]); }
    private final void resetProfiles() { profileStats=new int[3][]; profileNames=new String[3]; for (int i=0;i<3;i++) resetProfile(i); }
    /**
     * Clears a slot: all stats are zero except badge 1 (kind 0, one icon), and the name is null so
     * the slot reads as empty.
     */
    private final void resetProfile(int i) { profileStats[i]=new int[19]; profileStats[i][0]=0; profileStats[i][2]=0; profileStats[i][3]=0x01; profileNames[i]=null; }
    /**
     * Empty names map to the placeholder `strings[64]`. Callers compare with that string to find
     * empty slots, so a profile actually named like the placeholder also counts as empty.
     */
    public final String getProfileName(int profile) { String name=profileNames[profile]; if (name==null||name.length()==0) name=strings[64]; return name; }

    /**
     * Clears the gate so the next `paint` draws; `serviceRepaints` waits until that paint has
     * finished.
     */
    public final void repaintNow() { skipRepaint=false; repaint(); serviceRepaints(); }

    public final void sizeChanged(int w, int h) {
        // For this 320-tall layout a height of 240 means landscape. The hint uses `strings[55]`,
        // or built-in English text before strings are loaded, wrapped to 240 pixels with the
        // current font.
        if (h == 240) { String msg; if (strings!=null&&strings[55]!=null) msg=strings[55]; else msg="Please close the slide to continue the game - it may not work properly in landscape view";
            landscapeHint = wrapText(msg, 240, GMIDlet.gfx.getFont()); landscapeMode = true; }
        else landscapeMode = false;
        sizeChanged = true;
    }

    /**
     * Greedy word wrap with a platform Font. It moves from space to space, and once a piece is too
     * wide it backs off to the last end that fits and breaks there. Text that already fits is
     * returned as one line.
     */
    private static String[] wrapText(String msg, int lineWidth, Font font) {
        if (font.stringWidth(msg) > lineWidth) {
            Vector lines = new Vector();
            int lineStart = 0, spaceIdx = 1, fitEnd = 1;
            while (lineStart < spaceIdx) {
                if (font.stringWidth(msg.substring(lineStart, spaceIdx)) >= lineWidth) {
                    int wb = fitEnd;
                    while (font.stringWidth(msg.substring(lineStart, wb)) >= lineWidth) wb--;
                    if (msg.charAt(wb) == ' ') lines.addElement(msg.substring(lineStart, wb));
                    else lines.addElement(msg.substring(lineStart, wb + 1));
                    lineStart = wb + 1;
                } else if (spaceIdx == msg.length()) { lines.addElement(msg.substring(lineStart, spaceIdx)); break; }
                fitEnd = spaceIdx;
                spaceIdx = msg.indexOf(' ', spaceIdx + 1);
                if (spaceIdx == -1) spaceIdx = msg.length();
            }
            String[] result = new String[lines.size()]; lines.copyInto(result);
            return result;
        }
        return new String[]{msg};
    }

    private void drawLandscapeWarning() {
        Graphics g = GMIDlet.gfx;
        g.setColor(0x000000); int w = screenWidth;
        g.fillRect(0, 0, w, screenHeight);
        g.setColor(0xFFFFFF); int fontH = g.getFont().getHeight() + 4;
        // Centres the hint block in 240 pixels: 3 lines with an 18-pixel font give a step of 22
        // and a start at y (240 − 66) / 2 = 87.
        int y = (240 - landscapeHint.length * fontH) / 2;
        for (int idx = 0; idx < landscapeHint.length; idx++) {
            g.drawString(landscapeHint[idx], w / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += fontH;
        }
    }

    /**
     * Resolves "jad:" URLs from application properties; "jad:KEY|BASE" appends the
     * encoded property value to BASE unless the result grows past 128 characters.
     */
    private static String resolveUrl(String url) {
        // Without the "jad:" prefix the value is used as is. "jad:KEY" returns the application
        // property KEY. A blank base after '|' also returns property KEY alone. A missing property
        // yields null.
        if (url.startsWith("jad:") == false) return url;
        String jadKey = url.substring(4);
        int pipeIdx = jadKey.lastIndexOf('|');
        if (pipeIdx != -1 && jadKey.substring(pipeIdx + 1).trim().length() != 0) {
            String extraKey = jadKey.substring(0, pipeIdx), baseUrl = jadKey.substring(pipeIdx + 1);
            String jadVal = ((MIDlet) GMIDlet.midlet).getAppProperty(extraKey);
            if (jadVal == null) return null;
            // With KEY whose value is "a b" and base B, the result is B followed by "&url=a+b".
            String full = new StringBuffer().append(baseUrl).append("&url=").append(urlEncode(jadVal)).toString();
            // If the combined link exceeds 128 characters, the raw property value is used instead.
            if (full.length() > 128) full = jadVal;
            return full;
        }
        String lookupKey = pipeIdx == -1 ? jadKey : jadKey.substring(0, pipeIdx);
        return ((MIDlet) GMIDlet.midlet).getAppProperty(lookupKey);
    }

    private static String urlEncode(String s) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Space becomes '+', letters, digits and "-_." are kept, and anything else becomes '%'
            // plus the uppercase hex of the char code: 'é' gives "%E9".
            if (c == ' ') { out.append("+"); continue; }
            if (c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') { out.append(c); continue; }
            if (c == '-' || c == '_' || c == '.') out.append(c);
            else { out.append("%"); out.append(Integer.toHexString(c).toUpperCase()); }
        }
        return out.toString();
    }

    /**
     * Decodes one image on demand by reopening "/l", skipping the two count bytes and `idx`
     * records; failures return null.
     */
    public final Image loadImage(int idx) {
        Image result = null;
        try { DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/l"));
            dis.readByte(); dis.readByte();
            for (int i = 0; i != idx; ++i) skipRecord(dis);
            result = GMIDlet.readImage(dis, -1); dis.close();
        } catch (Exception ex) { } return result;
    }

    /**
     * Treats a record as one byte, a short length and that many bytes; errors are swallowed, and a
     * length of 0 or less skips only the header.
     */
    public static final void skipRecord(DataInputStream in) {
        try { in.readByte(); short len = in.readShort();
            if (len > 0) in.skipBytes(len);
        } catch (Exception ex) { }
    }

    /**
     * Messages are the second table of the same language file. The first is skipped using each
     * string's 2-byte UTF length prefix, without decoding it.
     */
    private static void loadMessages() {
        if (messages != null) messages = null;
        try {
            DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append("/text__").append(languages[languageIndex]).append(".txt").toString()));
            // skip the first string table, the second one holds the messages
            short skip = dis.readShort(); for (int i = 0; i < skip; ++i) dis.skipBytes(dis.readShort());
            messages = readStringArray(dis); dis.close();
        } catch (Exception ex) { }
    }

    /**
     * One profile row: a gradient band (brighter and greener when selected), then either the
     * "create" prompt `strings[20]` for an empty slot, or the avatar, name, tier text, badge icons
     * and total score.
     */
    private void drawProfileRow(int y, int profile, boolean isSel) {
        int iconW = GMIDlet.imageWidth(22), iconH = GMIDlet.imageHeight(22);
        int bandY = y + iconH / 4;
        int bandW = screenWidth - 20;
        // With 40-pixel avatars the band starts 10 pixels down and is 40 − 10 − 3 = 27 lines tall;
        // colour components are clamped at 0.
        int bandH = iconH - iconH / 4 - 3;
        int rv = isSel ? 130 : 110, gv = isSel ? 160 : 110, bv = isSel ? 130 : 110, step = isSel ? 4 : 3;
        for (int band = 0; band < bandH; band++) {
            int r = rv - band * step, g = gv - band * step, b = bv - band * step;
            gfxCtx.setColor(r > 0 ? r : 0, g > 0 ? g : 0, b > 0 ? b : 0);
            gfxCtx.fillRect(10, bandY + band, bandW, 1);
        }
        if (getProfileName(profile).equals(strings[64])) {
            BitmapFont.drawString(2, strings[20], screenWidth >> 1, bandY + 10, Graphics.HCENTER | Graphics.LEFT); return;
        }
        gfxCtx.setColor(0xFFFFFF); gfxCtx.drawRect(9, y - 1, GMIDlet.imageWidth(22) + 1, GMIDlet.imageHeight(22) + 1);
        GMIDlet.drawImage(22 + profileStats[profile][1], 10, y, Graphics.TOP | Graphics.LEFT);
        BitmapFont.drawString(2, getProfileName(profile), 20 + iconW, bandY - 1, Graphics.TOP | Graphics.LEFT);
        // The tier (0–2) selects messages 50–52 as the description.
        String desc = messages[50 + profileStats[profile][2]];
        int descW = BitmapFont.measureString(2, desc);
        BitmapFont.drawString(2, desc, 20 + iconW, bandY + BitmapFont.glyphAdvance(2) + 3, Graphics.TOP | Graphics.LEFT);
        // The badge's high byte picks image 34, 35 or 36, and its low byte the number of icons:
        // 0x203 draws three icons of image 36.
        int badge = profileStats[profile][3], badgeKind = badge >> 8, badgeCount = badge & 0xff;
        int badgeImg = badgeKind == 0 ? 34 : badgeKind == 1 ? 35 : 36;
        int imgW = GMIDlet.images[badgeImg].getWidth() + 1;
        for (int k = 0; k < badgeCount; k++) GMIDlet.drawImage(badgeImg, 30 + iconW + descW + k * imgW, y + BitmapFont.glyphAdvance(2) + 17, Graphics.TOP | Graphics.LEFT);
        BitmapFont.drawString(2, Integer.toString(profileStats[profile][0]), screenWidth - 20, bandY - 1, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * A 70×20 button with 20 gradient lines, darkening by 6 per line when selected and 5
     * otherwise, and its label centred.
     */
    private void drawButton(int x, int y, String label, boolean isSel) {
        int iconH = GMIDlet.imageHeight(22);
        int sX = x, sY = y + iconH / 4;
        int r = isSel ? 130 : 110, g = isSel ? 160 : 110, b = isSel ? 130 : 110, step = isSel ? 4 : 3;
        step += 2;
        for (int band = 0; band < 20; band++) {
            int cr = r - band * step, cg = g - band * step, cb = b - band * step;
            gfxCtx.setColor(cr > 0 ? cr : 0, cg > 0 ? cg : 0, cb > 0 ? cb : 0);
            gfxCtx.fillRect(sX, sY + band, 70, 1);
        }
        gfxCtx.setColor(0xFFFFFF); gfxCtx.drawRect(sX, sY, 70, 20);
        BitmapFont.drawString(2, label, sX + 35, sY + 10, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Steps the shared static counter and sets the selected profile's tier and badge from that
     * count rather than from score: the first call gives badge 2, and from 9 on the top badge
     * 0x203 stays. Nothing is saved here.
     */
    private void advanceUnlock() {
        unlockLevel++;
        int[] lvl = profileStats[selectedProfile];
        int tier, badge;
        if (unlockLevel == 1) { tier=0; badge=1; } else if (unlockLevel == 2) { tier=0; badge=2; } else if (unlockLevel == 3) { tier=0; badge=3; }
        else if (unlockLevel == 4) { tier=1; badge=0x101; } else if (unlockLevel == 5) { tier=1; badge=0x102; } else if (unlockLevel == 6) { tier=1; badge=0x103; }
        else if (unlockLevel == 7) { tier=2; badge=0x201; } else if (unlockLevel == 8) { tier=2; badge=0x202; }
        else { tier=2; badge=0x203; }
        lvl[2]=tier; lvl[3]=badge;
    }
}
