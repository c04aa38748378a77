/*
 * Implements multi-tap entry of up to seven letters and digits, kept in a shared buffer where the
 * slot at cursor holds either the character being edited or a '.' placeholder. beginEntry fills
 * the buffer from a prefill and may swap in a right soft key with text 56. handleKey cycles
 * characters, moves on, backspaces or confirms, and render draws the field with a blinking cursor
 * and also commits a character after one second without key presses. getResult returns the
 * confirmed text.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

//**==========================================================================**
//** TEXT ENTRY CLASS
//**==========================================================================**
public final class TextEntry
{
    public static int font = 2;
    private static boolean centered;
    /**
     * Characters grouped by key 0 to 9, with each key's letters before its digit; cycleLengths
     * gives the size of each group.
     */
    private static String charset = "01ABC2DEF3GHI4JKL5MNO6PQRS7TUV8WXYZ9";

    private static int[] cycleLengths =
    {
        1, 1, 4, 4, 4, 4, 4, 5, 4, 5
    };

    /**
     * Start of each key's group in charset: 0, 1, 2, 6, 10, 14, 18, 22, 27, 31.
     */
    private static int[] cycleOffsets;
    private static int posX;
    private static int posY;
    public static int cursor;
    /**
     * Eight slots, so the placeholder can sit at index 7 after seven characters.
     */
    private static char[] buffer = new char[8];
    private static int frameTick;
    public static String result;
    public static int lastKey;
    public static int lastKeyTime;
    public static int repeatCount;
    /**
     * Right soft key replaced by the text-56 key; it is restored when backspacing reaches the
     * first slot.
     */
    private static Widget savedCommand;
    public static boolean backspaced = false;

    //**=======================================================================**
    //** beginEntry() — Start text entry mode with pre-filled value
    //**=======================================================================**
    public static final void beginEntry(String prompt, int x, int y, String prefill, Menu menu, boolean doCenter, int font)
    {
        TextEntry.font = font;
        centered = doCenter;

        // A null or empty prefill becomes a single placeholder and clears the previous result.
        if (prefill == null || prefill.length() == 0)
        {
            prefill = ".";
            result = "";
        }

        posX = x;
        posY = y;
        // Example: prefill "ab" copies 'A' and 'B' and the cursor starts at 1; since that slot
        // holds a letter, the cursor moves to 2 with a placeholder.
        int len = Math.min(7, prefill.length());

        for (int i = 0; i < len; i++)
        {
            char ch = Character.toUpperCase(prefill.charAt(i));

            if ((ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9'))
            {
                buffer[i] = ch;
            }
            else
            {
                buffer[i] = '.';
            }
        }

        cursor = Math.max(0, len - 1);

        if (buffer[cursor] != '.')
        {
            cursor++;
            buffer[cursor] = '.';
        }
        
        lastKeyTime = (int)System.currentTimeMillis() - 1000;
        repeatCount = 0;
        int count = 0;

        // Offset of each key's first character in the charset
        cycleOffsets = new int[cycleLengths.length];

        for (int i = 0; i < cycleOffsets.length; i++)
        {
            cycleOffsets[i] = count;
            count += cycleLengths[i];
        }

        if (cursor > 0)
        {
            // The soft key is swapped only when text already exists and the current key is not the
            // text-56 one, so savedCommand keeps the original key.
            if ((menu.rightSoftKey != null && menu.rightSoftKey.textIndex != 56) || menu.rightSoftKey == null)
            {
                savedCommand = menu.rightSoftKey;

                menu.rightSoftKey = new Widget(0, 56, null);
                menu.rightSoftKey.textIndex = 56;

                menu.layoutFocus();
            }
        }
    }

    //**=======================================================================**
    //** handleKey() — Process character entry keypress
    //**=======================================================================**
    public static final boolean handleKey(int key, Menu menu)
    {
        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9)
        {
            lastKeyTime = (int)System.currentTimeMillis();

            // A different key while a character is cycling commits that character and moves to a
            // new placeholder.
            if (lastKey != key)
            {
                if (repeatCount > 0)
                {
                    repeatCount = 0;

                    if (cursor < 7)
                    {
                        cursor++;
                        buffer[cursor] = '.';
                    }
                }
            }

            if (cursor >= 0)
            {
                if ((menu.rightSoftKey != null && menu.rightSoftKey.textIndex != 56) || menu.rightSoftKey == null)
                {
                    savedCommand = menu.rightSoftKey;

                    menu.rightSoftKey = new Widget(0, 56, null);
                    menu.rightSoftKey.textIndex = 56;

                    menu.layoutFocus();
                }
            }

            // At cursor 7, digit keys change nothing. Example: key 7 pressed three times gives
            // repeatCount 0, 1, 2 and index 22 + 2, which is 'R'; a fifth press gives '7' and a
            // sixth wraps back to 'P'.
            if (cursor < 7)
            {
                lastKey = key;
                int keyIndex = key - Canvas.KEY_NUM0; // 0-9
                int start = cycleOffsets[keyIndex];
                int idx = start + (repeatCount % cycleLengths[keyIndex]);
                buffer[cursor] = charset.charAt(idx);
                repeatCount++;
            }

            return true;
        }

        switch (key)
        {
        case -7:
        {
            // At the first slot this key leaves entry by returning false with backspaced false;
            // otherwise it steps back one slot and blanks it.
            backspaced = cursor != 0;

            if (!backspaced)
            {
                return false;
            }

            // Backspace
            if (cursor > 0)
            {
                cursor--;
            }

            buffer[cursor] = '.';
            repeatCount = 0;
            // With repeatCount at 0, the one-second commit in render cannot fire.
            lastKeyTime = 0;

            if (cursor == 0)
            {
                menu.rightSoftKey = savedCommand;
                menu.layoutFocus();
            }

            return true;
        }

        case -6:
            // Confirm — trim trailing dot
            int confirmLen = cursor + 1;

            // Example: "AB." with cursor 2 gives length 3 minus 1 and the result "AB"; returning
            // false tells the caller that entry is over.
            if (buffer[cursor] == '.')
            {
                confirmLen--;
            }

            result = new String(buffer, 0, confirmLen);
            return false;
        }

        // Other keys are ignored and keep entry active.
        return true;
    }

    public static final String getResult()
    {
        return result;
    }

    //**=======================================================================**
    //** render() — Draw the text entry field at the stored position
    //**=======================================================================**
    public static final void render()
    {
        int elapsed = (int)System.currentTimeMillis() - lastKeyTime;

        // One second after the last key press, a cycling character is committed and a new
        // placeholder opens, so the same key can then type a second letter.
        if (repeatCount > 0 && elapsed > 1000)
        {
            if (cursor < 7)
            {
                cursor++;
                repeatCount = 0;
                buffer[cursor] = '.';
            }
        }

        frameTick++;
        // Cursor visible in 5 of every 8 frames
        boolean visible;

        if ((frameTick & 7) > 2)
        {
            visible = true;
        }
        else
        {
            visible = false;
        }

        int end;

        // While the cursor is hidden, the slot at cursor is left out of the drawing.
        if (visible)
        {
            end = cursor + 1;
        }
        else
        {
            end = cursor;
        }

        int x;

        if (centered)
        {
            // The width always includes the cursor slot, so centred text does not shift as the
            // cursor blinks.
            int width = BitmapFont.measureChars(font, buffer, 0, cursor + 1);

            x = posX - (width / 2);
        }
        else
        {
            x = posX;
        }

        BitmapFont.drawChars(font, buffer, 0, end, x, posY, Graphics.BOTTOM | Graphics.LEFT);
    }
}
