/*
 * Runs one solitaire level. load reads the level resource and starts the shared SolitaireGame
 * stage, tick advances every script and the stage at most once per 70 ms, render draws the
 * background, the stage and any message box, and unload drops the resources. Scripts are short
 * arrays whose first five slots hold runtime state, followed by data read from a resource; their
 * opcodes drive the stage through column selection, dealing, locking and timed actions. While a
 * message is showing and not finished, scripts stop advancing and keys map to scrolling and
 * dismissal. The static current, scripts and stage are shared with other classes, so load must run
 * before tick and render.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//**==========================================================================**
//** LEVEL CLASS
//**==========================================================================**
public final class Level
{
    /**
     * Graphics target for every drawing call in this class; render and drawMessages need it set.
     */
    public static Graphics screen;

    private GameCanvas host;

    /**
     * When true, tick skips the scripts and the stage, render draws nothing and key events are
     * dropped.
     */
    private boolean paused;
    /**
     * When true and no message is showing, key events are dropped.
     */
    private boolean locked;

    /**
     * Counts ticks since load; the start sequence fires when it first exceeds 1, which is on the
     * third tick.
     */
    public static int frameCount;
    public static int screenWidth;
    public static int screenHeight;

    public static Level current;
    /**
     * Bit set of held actions from keyToAction (1, 2, 4); pause and resume clear it.
     */
    private int keyState;
    public boolean started;
    /**
     * Set by notifyHost; tick returns it so the caller can stop the loop.
     */
    private boolean ended = false;

    // Messages
    public String[] messages;
    /**
     * First wrapped message line shown; drawMessages draws it and at most the next two lines.
     */
    public int messageIndex = -1;
    /**
     * Per script: [0] position of the next opcode (0 means idle, opcodes start at 7), [1]
     * countdown, [2] completed passes, [3] and [4] values given to startScript, and [5] pass limit
     * and [6] the value startScript reports, both read from the resource.
     */
    public static short[][] scripts;
    /**
     * When true, the next opcode to run clears the message, and tick lets scripts advance even
     * though a message is set.
     */
    private boolean messageDone = false;
    /**
     * Zeroes each delay in runScript so the following opcodes run without waiting.
     */
    public boolean fastForward;
    /**
     * runScript ignores the script at this index; -1 excludes none.
     */
    public int skipScript = -1;

    private static int startIndex = -1;
    /**
     * Starting these scripts plays sounds 2 and 3, and finishing one ends the level through
     * notifyHost as a win or a loss.
     */
    private static int winScript = -1;
    private static int loseScript = -1;
    public static SolitaireGame stage = new SolitaireGame();
    public static int levelId = -1;

    public Image themeBackground;
    public Image plainBackground;
    public static int themeIndex = 0;
    public static boolean needsReset = true;
    /**
     * Index of the next script advanceScript starts; loadScripts resets it to 0.
     */
    public int scriptCursor = -1;

    // Constructor — keeps a reference to the host canvas
    public Level(GameCanvas host)
    {
        this.host = host;
    }

    // Rewind every script to its idle state and pause the level
    public final void resetScripts()
    {
        // Setting paused here means a freshly loaded level stays frozen until resume is called,
        // because load calls this as its last step.
        for (int s = 0; s < scripts.length; s++)
        {
            short[] script = scripts[s];
            script[0] = 0; // state
            script[1] = 0; // timer
            script[2] = 0; // loop counter
        }

        paused = true;
    }

    // Mark the level as ended and pass the result to the host
    public final void notifyHost(boolean victory, int score, int id)
    {
        // ended makes the next tick return true.
        ended = true;
        needsReset = true;

        host.recordScore(victory, score, id);
    }



    // Resume gameplay — reset key state
    public final void resume()
    {
        // Clearing keyState and the stage's pending key action drops any key that was held across
        // the pause.
        keyState = 0;

        if (stage != null)
        {
            stage.keyAction = -1;
        }

        paused = false;
    }

    // Pause gameplay — lock key state
    public final void pause()
    {
        keyState = 0;
        paused = true;

        if (stage != null)
        {
            stage.keyAction = -1;
        }
    }

    public final void keyPressed(int k)
    {
        // Input is dropped while paused, and while locked unless a message is showing, so a
        // message can still be scrolled and dismissed.
        if (paused)
        {
            return;
        }

        if (locked && messages == null)
        {
            return;
        }

        // The mapped action bit is recorded in keyState, while the stage receives the raw key
        // code.
        int action = keyToAction(k);
        keyState |= action;
        stage.handleKey(k);
    }

    public final void keyReleased(int k)
    {
        if (paused)
        {
            return;
        }

        if (locked && messages == null)
        {
            return;
        }

        int action = keyToAction(k);

        // Clearing only this key's bit leaves other held actions intact.
        keyState &= ~action;
        stage.handleKeyRelease(k);
    }

    public final void render()
    {
        if (paused)
        {
            return;
        }

        // The whole screen is cleared to black first, so any area the centred image does not cover
        // stays black.
        screen.setColor(0x000000);
        screen.fillRect(0, 0, screenWidth, screenHeight);

        // Save flag 16 selects the background: 0 uses the theme image, any other value the plain
        // one.
        if (GameCanvas.readSaveFlag(16) == 0)
            GMIDlet.drawImage(themeBackground, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        else
            GMIDlet.drawImage(plainBackground, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);

        stage.paint(screen);

        // The message box is drawn last so it overlays the stage.
        if (messages != null)
        {
            drawMessages();
        }
    }

    public final void load()
    {
        // Any exception, including a missing resource, silently skips every remaining step,
        // although current has already been set.
        try
        {
            SoundPlayer.stopAllAsync();

            current = this;
            host.repaintNow();

            // The resource name is "/l" plus GameCanvas.levelFile; its first short is skipped and
            // the next byte is the card animation passed to the stage.
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/l" + GameCanvas.levelFile));
            dis.readShort();
            byte cardAnimation = dis.readByte();
            dis.close();

            stage.startGame(this, cardAnimation, GameCanvas.cellWidth, GameCanvas.cellHeight, GMIDlet.imageHeight(7), host);

            // No scripts until a script file is loaded
            scripts = new short[0][];

            screenWidth = GameCanvas.screenWidth;
            screenHeight = GameCanvas.screenHeight;

            // resume clears the input state here, but resetScripts at the end pauses the level
            // again.
            resume();

            host.repaintNow();

            // Resetting frameCount and started makes tick replay the start sequence on its third
            // call.
            frameCount = 0;
            started = false;

            stage.setLevel(levelId);

            loadImages();
            resetScripts();
        }
        catch (Exception e)
        {
        }
    }

    public final void unload()
    {
        // scripts and current are null afterwards, so tick and render must not run again until the
        // next load.
        stage.releaseResources();
        themeBackground = null;
        plainBackground = null;
        scripts = null;
        current = null;
    }

    // Main game tick — runs scripts and the stage, then waits out the rest of a 70 ms frame
    public final boolean tick()
    {
        // Level start script
        if (started == false && frameCount > 1)
        {
            // started is set first so this block runs once per load; the screen override is
            // cleared and sound 1 plays before the start script, if one is set, begins.
            started = true;
            host.setScreen(null);
            host.repaintNow();

            SoundPlayer.playSound(1);

            if (startIndex >= 0)
            {
                startScript(startIndex, (short)0, (short)0);
            }
        }

        // Timing starts after the start sequence, so its cost is not counted against the frame.
        long startTime = System.currentTimeMillis();
        frameCount++;

        if (paused == false)
        {
            // Advance scripts

            if (messages == null || messageDone)
            {
                // Scripts advance only when no message is up or the shown message is done, so an
                // unread message halts every script.
                for (int i = 0; i < scripts.length; i++)
                {
                    runScript(i);
                }
            }

            stage.update();
            host.repaintNow();
        }

        // Example: if the work took 25 ms, delay is 45 and the thread waits that long on this
        // object's monitor; a notify on this Level ends the wait early.
        long delay = startTime + 70 - System.currentTimeMillis();

        if (delay > 0)
        {
            synchronized (this)
            {
                try
                {
                    wait(delay);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
        // else: frame took too long — just yield
        else
        {
            Thread.yield();
        }

        return ended;
    }

    // Convert key code to action constant
    public final int keyToAction(int k)
    {
        // While a message is shown: scroll and dismiss keys
        if (messages != null && messageDone == false)
        {
            // NUM2 or -1 give 2, NUM8 or -2 give 1, and -7, -5, 0 or NUM5 give 4; any other key
            // gives 0.
            if (k == Canvas.KEY_NUM2 || k == -1)
            {
                return 2;
            }

            if (k == Canvas.KEY_NUM8 || k == -2)
            {
                return 1;
            }

            if (k == -7 || k == -5
                || k == 0 || k == Canvas.KEY_NUM5)
            {
                return 4;
            }

            return 0;
        }

        // Map direction key codes to the same actions as the numpad
        if (k == -3)
        {
            // The results are the bits 4, 2 and 1 that keyPressed ORs into keyState; unmapped keys
            // give 0 and change nothing.
            return 4;
        }

        if (k == -4)
        {
            return 2;
        }

        if (k == -1)
        {
            return 1;
        }

        switch (k)
        {
        case Canvas.KEY_NUM1:
        case Canvas.KEY_NUM4:
            return 4;

        case Canvas.KEY_NUM2:
            return 1;

        case Canvas.KEY_NUM3:
        case Canvas.KEY_NUM6:
            return 2;
        }

        return 0;
    }

    // Read the script table: per script a byte size followed by its opcodes
    private void readScripts(DataInputStream dis) throws IOException
    {
        // The table begins with the script count; each script then gives its own length in bytes.
        scripts = new short[dis.readShort()][];

        for (int i = 0; i < scripts.length; i++)
        {
            int idx = 5;
            int size = dis.readShort();

            // Five runtime slots come before the data: a size of 8 bytes gives 4 shorts and a
            // length of 9, filled at indices 5 to 8; an odd size drops the last byte.
            short[] arr = new short[(size / 2) + idx];

            for (; idx < arr.length; idx++)
            {
                arr[idx] = dis.readShort();
            }

            scripts[i] = arr;
        }
    }

    // Start a script unless it is already running; returns -1 if it was not started
    public static final short startScript(int index, short time, short loop)
    {
        // A negative index returns -1 without any sound; the win or lose sound plays even when
        // that script is already running.
        if (index >= 0)
        {
            if (index == winScript)
            {
                SoundPlayer.playSound(2);
            }
            else if (index == loseScript)
            {
                SoundPlayer.playSound(3);
            }

            if (!isRunning(scripts[index]))
            {
                short[] script = scripts[index];

                // script[6] is the second data short from the resource; values above 1 are
                // reported as 0.
                short pos = script[6];

                // Position 7 is the first opcode, and the zero countdown makes it run on the next
                // runScript call.
                script[0] = 7;
                script[1] = script[2] = 0;

                script[3] = time;
                script[4] = loop;

                if (pos > 1)
                {
                    return 0;
                }

                return pos;
            }
        }

        return -1;
    }

    // Check if a script is currently executing
    public static final boolean isRunning(short[] script)
    {
        // A null script, or one at position 0, counts as idle.
        return script != null && script[0] > 0;
    }

    // Step a script: each opcode is followed by a delay and, for some opcodes, one argument
    public final void runScript(int scriptIndex)
    {
        if (scriptIndex == skipScript)
        {
            return;
        }

        boolean instant = false;
        short[] script = scripts[scriptIndex];

        if (script != null && script[0] > 0)
        {
            // Each call decrements the countdown, and an opcode runs only when it passes from 0 to
            // -1; a delay of 0 chains the next opcode into the same call, and a delay of 1 runs it
            // on the next tick.
            while (--script[1] == -1)
            {
                instant = true;

                if (messageDone)
                {
                    messages = null;
                    messageDone = false;
                }

                // Reaching the array end counts one pass; with a positive limit in script[5] the
                // script stops once that many passes are done, for example after the second end
                // with a limit of 2; otherwise it restarts at position 7 within this same loop.
                if (script[0] == script.length)
                {
                    if (++script[2] >= script[5] && script[5] > 0)
                    {
                        script[0] = 0;

                        if (scriptIndex == winScript ||
                                scriptIndex == loseScript)
                        {
                            boolean victory = scriptIndex == winScript;
                            winScript = -1;
                            loseScript = -1;

                            // Finishing the win or lose script clears both indices so neither
                            // fires again, then ends the level with score 0.
                            notifyHost(victory, 0, 0);
                        }

                        return;
                    }

                    script[0] = 7; // Loop back to the first opcode
                    script[1] = 0;
                }

                // The position moves past the opcode and its delay; opcodes 1, 2, 4 and 7 also
                // consume one argument, the others none.
                int cmd = script[script[0]++];

                script[1] = script[script[0]++];

                switch (cmd)
                {
                    case 1: // MESSAGE
                    {
                        short t = script[script[0]++];
                        // The argument indexes GameCanvas.messages; the text is wrapped for font 2
                        // to the screen width minus 20 and shown from its first line.
                        messages = Menu.wrapText(GameCanvas.messages[t], screenWidth - 20, 2);
                        messageIndex = 0;
                        break;
                    }

                    case 2: // SELECT_COLUMN
                    {
                        short t = script[script[0]++];
                        stage.selectColumnDelayed(t);
                        break;
                    }

                    case 3: // DEAL
                        stage.dealAction();
                        break;

                    case 4: // LOCK
                    {
                        short t = script[script[0]++];
                        stage.lockColumn(t);
                        break;
                    }

                    case 5: // UNLOCK
                        stage.clearLocks();
                        break;

                    case 6: // AUTO_MOVE
                        stage.startAutoMove();
                        break;

                    case 7: // WAIT
                    {
                        short t = script[script[0]++];
                        stage.startTimedAction(t);
                        break;
                    }
                }

                // A zero countdown makes the while condition true again at once, so fast-forward
                // runs the following opcodes in this call.
                if (fastForward)
                    script[1] = 0;
            }

            // If nothing ran in this call, zeroing the countdown lets the next call run an opcode.
            if (fastForward && instant == false)
                script[1] = 0;
        }
    }

    private void drawBox(int x, int y, int w, int h)
    {
        // Undoing any translation and clip first makes x and y absolute screen coordinates.
        screen.translate(-screen.getTranslateX(), -screen.getTranslateY());
        screen.setClip(0, 0, screenWidth, screenHeight);

        screen.setColor(0x000000);
        screen.fillRect(x, y, w, h);

        screen.setColor(0xffffff);
        // The outline is one pixel smaller so it stays on the filled area.
        screen.drawRect(x, y, w - 1, h - 1);
    }

    // Draw a box with up to 3 lines of the current message near the bottom of the screen
    private void drawMessages()
    {
        int lineHeight = BitmapFont.glyphAdvance(2);
        int width = screenWidth - 10;
        // Room for three lines plus 20 pixels of padding; the box sits 2 pixels above the bottom,
        // raised by the height of image 37.
        int height = lineHeight * 3 + 20;
        int y = (screenHeight - 2) - height;
        int end = messageIndex + 3;
        int buttonH = GMIDlet.imageHeight(37);
        y -= buttonH;
        drawBox(5, y, width, height);
        // Because - binds tighter than >>, this evaluates to 25 >> 1 = 12 whatever the screen
        // width.
        int x = screenWidth - (screenWidth - 25) >> 1;
        int lineY = 10 + y;
        end = end > messages.length ? messages.length : end;

        for (int i = messageIndex; i < end; i++)
        {
            BitmapFont.drawString(2, messages[i], x, lineY, Graphics.TOP | Graphics.LEFT);
            lineY += lineHeight;
        }
    }

    // Read int32 array from the /g{index} resource
    public final int[] readIntArray(int index)
    {
        try
        {
            // The resource holds an int count followed by that many ints; any failure returns
            // null.
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/g" + index));
            int[] vec = new int[dis.readInt()];

            for (int i = 0; i < vec.length; i++)
            {
                vec[i] = dis.readInt();
            }

            dis.close();

            return vec;
        }
        catch (Exception e)
        {
        }

        return null;
    }

    public final void loadScripts(int scriptId)
    {
        scripts = null;

        // Ids 8 to 12 are remapped first; then ids of 13 or more drop 13 and the rest gain 2, so 8
        // becomes 0, 9 becomes 4, 10 becomes 2, 11 becomes 3, 12 becomes 7, and 3 becomes 5.
        switch (scriptId)
        {
        case 9:
            scriptId = 2;
            break;
        case 10:
            scriptId = 0;
            break;
        case 11:
            scriptId = 1;
            break;
        case 12:
            scriptId = 5;
            break;
        case 8:
            scriptId = 13;
        }

        if (scriptId >= 13)
            scriptId -= 13;
        else
            scriptId += 2;

        try
        {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/sc" + scriptId));
            readScripts(dis);
            dis.close();
        }
        catch (Exception e)
        {
        }

        // Every script starts idle, as in resetScripts, but the level is not paused.
        for (int s = 0; s < scripts.length; s++)
        {
            short[] script = scripts[s];
            script[0] = 0; // state
            script[1] = 0; // timer
            script[2] = 0; // loop counter
        }

        scriptCursor = 0;
    }

    public final void advanceScript()
    {
        // Each call starts the next script in order with -1 as both start values; past the last
        // one it asks the stage to load a level for the current game type, and the cursor keeps
        // counting.
        if (scriptCursor < scripts.length)
            startScript(scriptCursor, (short)-1, (short)-1);
        else
            stage.loadLevel(SolitaireGame.gameType);

        scriptCursor++;
    }

    // Load the two background images for the current theme
    public final void loadImages()
    {
        // Old references are dropped before loading; the theme image id is 12 plus themeIndex and
        // the plain one is 11.
        if (themeBackground != null)
        {
            themeBackground = null;
        }

        if (plainBackground != null)
        {
            plainBackground = null;
        }

        themeBackground = host.loadImage(12 + themeIndex);
        plainBackground = host.loadImage(11);
    }
}
