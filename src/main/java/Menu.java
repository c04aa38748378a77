import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu implements Runnable {

    /**
     * Callback receiver, notified with (triggeredItem, currentMenu)
     * when an item or a soft-key fires.
     */
    public GameCanvas      owner;

    /** Canvas used to repaint and to switch to another menu. */
    public static GameCanvas     activeScreen;

    /** Pointer/cursor animation overlay shown beside the focused item. */
    public static Animation  pointer;

    /** Animation thread — runs while animating==true to repaint continuously. */
    public static Thread             animThread;

    // ── Input state ────────────────────────────────────────────────────────
    /** When true, navigation, key 5 and the right soft-key are ignored. */
    public boolean   inputLocked;

    // ── Soft-key configuration ─────────────────────────────────────────────
    /** Item fired when the LEFT soft-key (or selection key) is pressed. */
    public Widget           leftSoftKey;
    /** Item fired when the RIGHT soft-key is pressed. */
    public Widget           rightSoftKey;
    /** Label texts shown for the left/right soft-keys. */
    private String                     leftLabelKey,  rightLabelKey;
    /** Icon images shown for each soft-key instead of the label text. */
    private Image                      leftIcon,      rightIcon;

    // ── Alignment ─────────────────────────────────────────────────────────
    /** Anchor passed to Widget.paint() — controls text alignment within each item. */
    public int        textAnchor = Graphics.HCENTER | Graphics.TOP;

    /**
     * Horizontal draw offset applied to the entire item block before iterating.
     * The constructor sets it to width>>1.
     */
    public int         xOffset = 0;

    /**
     * Which item index is currently visually focused (0-based into items).
     * A value of -1 means no focus yet (layoutFocus() hasn't been called).
     */
    public int         focusIndex = -1;

    /**
     * Index of the first item drawn; used as the scroll offset.
     */
    public int       firstVisible;

    /**
     * Number of items visible at once.
     * Computed by computeVisibleCount() based on remaining screen height.
     * -1 = not yet computed.
     */
    public int       visibleCount     = -1;

    // ── Dimensions ───────────────────────────────────────────────────────────
    /** Pixel width of the menu. */
    public final int     width;

    /** Logical pixel height of the menu's visible layout region. */
    public int                          height;

    /**
     * Height budget override used when computing how many items fit.
     * A positive value replaces (height - topMargin); a negative value
     * enlarges the computed budget by its magnitude.
     */
    public                              int viewHeight = -1;

    /** Vertical offset from top of the menu zone to where items start drawing. */
    public int                     topMargin = 5;

    // ── Feature flags ─────────────────────────────────────────────────────────
    /** When true, a thread repaints the screen every 100 ms. */
    public boolean      animating;

    // ── Header image / title bar ──────────────────────────────────────────────
    /**
     * Index into GMIDlet.images[] for an image drawn at the top of the menu.
     * -1 = no header image.  When > -1 the menu height is reduced to make room.
     */
    public int headerImageIndex = -1,
    /**
     * String-table index of a title string rendered above the items.
     * -1 = no title row.
     */
                    titleIndex  = -1;

    /**
     * Behaviour flags: 0x100 disables wrap-around of the focus,
     * 0x20000 shifts alternate rows by the slide offset.
     */
    public int        flags;

    public Vector  items  = new Vector();

    /**
     * Item currently highlighted by the cursor.
     * layoutFocus() and moveFocus() both keep this in sync with focusIndex.
     */
    public Widget    focusedItem;

    /** Forces the scroll arrows to be drawn. */
    public boolean     showUpArrow;

    /** Forces the scroll arrows to be drawn. */
    public boolean     showDownArrow;

    // ── Slide transition ──────────────────────────────────────────────────────
    /** Scene-transition state: is a slide animation in progress? */
    public boolean       slideActive   = false;

    /** Scene-transition state: has the slide animation completed (final frame)? */
    public boolean      slideFinished = false;

    // ── Miscellaneous ─────────────────────────────────────────────────────────
    /** Direction of the current slide (true = offset grows). */
    private                             boolean slideForward;

    private                        int slideOffset = 0;
    private                    int slideSpeed  = 0;

    /** Title drawn across the top of the screen. */
    public String title    = "";

    /** Text drawn when flag 0x8000 is set, at (subtitleX, subtitleY) in font subtitleFont with anchor subtitleAnchor. */
    public String subtitle = "";

    /** Position, font and anchor of the subtitle. */
    public int  subtitleX, subtitleY, subtitleFont, subtitleAnchor;

    // ======= End Field Declarations =======

    /** Stops an active slide transition. */
    public final void stopSlide() {
        // slideOffset is left as it is, so rows drawn with flag 0x20000 keep the last offset.
        slideFinished = false;
        slideActive = false;
    }

    /**
     * Begins a new slide transition.
     * @param fwd  true = offset grows from 1, false = offset shrinks from two thirds of the screen width
     */
    public final void startSlide(boolean fwd) {
        slideForward = fwd;
        if (fwd) slideOffset = 1;
        else slideOffset = GameCanvas.screenWidth * 2 / 3;
        // The speed starts at 30 px per step and grows by 40 each step, so the slide accelerates.
        slideSpeed = 30;
        slideActive = true;
        slideFinished = false;
    }

    /**
     * Advances the slide animation by one step.
     *
     * @return true when the slide reached its end
     */
    public final boolean stepSlide() {
        // Forward example with screenWidth 240: offsets go 1, 31, 101, 211, 361. The fifth call
        // sees 361 > 240 and only marks the slide finished, leaving the offset past the screen
        // edge.
        if (slideForward) {
            if (slideOffset > GameCanvas.screenWidth) {
                slideFinished = true;
                slideActive = false;
                slideSpeed = 0;
            } else {
                slideOffset += slideSpeed;
                slideSpeed += 40;
            }
        } else {
            // Backward: slideOffset counts down to 0
            slideOffset -= slideSpeed;
            slideSpeed += 40;
            if (slideOffset < 0) {
                slideFinished = true;
                slideActive = false;
                slideOffset = 0;
                slideSpeed = 0;
            }
        }
        return slideFinished;
    }

    /**
     * Constructs a menu with the given size and decorative header/title.
     *
     * @param width         pixel width of the menu
     * @param height        pixel height of the menu's visible area
     * @param headerImgIdx  image index for a header image (-1 = none)
     * @param titleStrIdx   string-table index for a title row (-1 = none)
     */
    public Menu(int width, int height, int headerImgIdx, int titleStrIdx) {
        this.width = width;
        this.height = height;
        // The header and title heights subtracted here are exactly the amounts paint() translates
        // down by. So y = height - 1 after those translations still lands on the original bottom
        // row. Example: 160 px with a 40 px header and a 12 px title advance gives height 108.
        // paint translates by 52, so the soft keys sit at 52 + 107 = 159.
        if (headerImgIdx >= 0) {
            headerImageIndex = headerImgIdx;
            this.height -= GMIDlet.imageHeight(headerImgIdx);
        }
        if (titleStrIdx >= 0) {
            titleIndex = titleStrIdx;
            this.height -= BitmapFont.glyphAdvance(2);
        }
        // Half the width as x origin, paired with the default HCENTER anchor, centres every item
        // in the menu.
        xOffset = width >> 1;
    }

    /**
     * Appends an item after tagging it with actionId; its label string is wrapped
     * to the menu width and its extra height set to fit the wrapped lines.
     */
    public final void addItem(Widget item, int actionId) {
        item.actionId = actionId;
        // Lines already set on the item are kept. Otherwise the string-table text is wrapped to
        // the full menu width.
        if (item.textIndex > -1 || item.lines != null) {
            item.lines =
                item.lines != null ? item.lines
                : wrapText(GameCanvas.strings[item.textIndex], width, 2);
            // Example: 3 wrapped lines at a 12 px advance give 12 * 3 + 6 = 42.
            item.extraHeight = BitmapFont.glyphAdvance(2) * item.lines.length + 6;
        }
        addItem(item);
    }

    /** Appends an item and wires its owner back-reference. */
    public final void addItem(Widget l) {
        items.addElement(l);
        // Label items created by the text-splitting methods are added directly and never get this
        // owner back-reference.
        l.owner = this;
    }

    /**
     * Creates a new menu item of the given type and appends it.
     * When type == 2 and 'data' is a String, the text is split at '\n'
     * (or '|' when no '\n' follows) and each part becomes type-1 label items.
     * Word wrapping is applied if a line is wider than (width - 10).
     *
     * @return the created item (null if text was broken into label items)
     */
    public final Widget appendText(int type, Object data) {
        Widget l;
        if (type == 2 && data != null) {
            if (data instanceof String) {
                String string = (String) data;
                int i = 0, j;
                // After the first split, '|' is used only once no further '\n' remains. "a|b\nc"
                // therefore gives "a|b" and "c", with the '|' kept as text.
                j = string.indexOf("\n");
                if (j < 0) j = string.indexOf("|");
                if (j < 0) j = string.length();
                // A leading separator, or an empty string, adds the whole string as one unwrapped
                // label.
                if (j == 0) {
                    items.addElement(new Widget(1, null, string));
                } else {
                    while (i < j) {
                        // Text is wrapped 10 px narrower than the menu. Each line gets y = 3,
                        // which computeVisibleCount adds to its height.
                        String[] lines = wrapText(string.substring(i, j), width - 10, 2);
                        for (int idx = 0; idx < lines.length; idx++) {
                            (l = new Widget(1, null, lines[idx]))
                            .y = 3;
                            items.addElement(l);
                        }
                        i = j + 1;
                        j = string.indexOf("\n", i);
                        if (j < 0) j = string.indexOf("|", i);
                        if (j < 0) j = string.length();
                    }
                }
            } else {
                int len = ((String[]) data).length;
                for (int idx = 0; idx < len; idx++) {
                    appendText(2, ((String[]) data)[idx]);
                }
            }
            // Split text returns null; only a single non-text item is returned with its owner set.
            return null;
        } else {
            l = new Widget(type, null, data);
        }
        items.addElement(l);
        l.owner = this;
        return l;
    }

    /**
     * Creates a new menu item of the given type and appends it.
     * When type == 2 and 'data' is a String, the text is split at '\n'
     * and each line becomes type-1 label items.
     * Word wrapping is applied if a line is wider than (width - 10).
     *
     * @return the created item (null if text was broken into label items)
     */
    public final Widget addLineItem(int type, Object data) {
        Widget l;
        if (type == 2 && data != null) {
            if (data instanceof String) {
                String string = (String) data;
                int i = 0, j;
                // Only '\n' splits here; '|' stays in the text.
                j = string.indexOf("\n");
                if (j < 0) j = string.length();
                if (j == 0) {
                    items.addElement(new Widget(1, null, string));
                } else {
                    while (i < j) {
                        String[] lines = wrapText(string.substring(i, j), width - 10, 2);
                        for (int idx = 0; idx < lines.length; idx++) {
                            (l = new Widget(1, null, lines[idx]))
                            .y = 3;
                            items.addElement(l);
                        }
                        i = j + 1;
                        j = string.indexOf("\n", i);
                        if (j < 0) j = string.length();
                    }
                }
            } else {
                int len = ((String[]) data).length;
                for (int idx = 0; idx < len; idx++) {
                    addLineItem(2, ((String[]) data)[idx]);
                }
            }
            return null;
        } else {
            l = new Widget(type, null, data);
        }
        items.addElement(l);
        l.owner = this;
        return l;
    }

    /**
     * Creates a text item with an optional followup label.
     *
     * @param data        multi-line or single-line text
     * @param followId    string-table index for a secondary label, or -1
     */
    public final Widget addIconTextItem(int type, int followId, Object data) {
        if (type == 2) {
            String string;
            int i, j, len;
            if (data != null) {
                if (data instanceof String) {
                    string = (String) data;
                    i = 0;
                    j = string.indexOf("\n");
                    if (j < 0) j = string.length();
                    while (i < j) {
                        // Text here is wrapped to the full width with no y spacing, unlike
                        // appendText and addLineItem.
                        String[] lines = wrapText(string.substring(i, j), width, 2);
                        for (int idx = 0; idx < lines.length; idx++) {
                            items.addElement(new Widget(1, null, lines[idx]));
                        }
                        i = j + 1;
                        j = string.indexOf("\n", i);
                        if (j < 0) j = string.length();
                    }
                } else {
                    len = ((String[]) data).length;
                    for (int idx = 0; idx < len; idx++) {
                        addIconTextItem(2, -1, ((String[]) data)[idx]);
                    }
                }
            }
            // The follow-up string's lines are appended after the data lines.
            if (followId >= 0) {
                string = GameCanvas.strings[followId];
                i = 0;
                j = string.indexOf("\n");
                if (j < 0) j = string.length();
                while (i < j) {
                    String[] lines = wrapText(string.substring(i, j), width, 2);
                    for (int idx = 0; idx < lines.length; idx++) {
                        items.addElement(new Widget(1, null, lines[idx]));
                    }
                    i = j + 1;
                    j = string.indexOf("\n", i);
                    if (j < 0) j = string.length();
                }
            } else if (data == null) {
                // This placeholder is shown only when there is neither data nor a follow-up
                // string.
                addIconTextItem(2, -1, "Error!");
            }
            return null;
        } else {
            Widget l;
            if (followId != -1) {
                l = new Widget(type, followId, data);
            } else {
                l = new Widget(type, null, data);
            }
            items.addElement(l);
            l.owner = this;
            return l;
        }
    }

    /**
     * Scrolls to the top and focuses the first selectable item among the
     * visible ones, then updates the soft-key labels.
     */
    public final void layoutFocus() {
        firstVisible = 0;
        focusIndex = -1;
        if (focusedItem != null) {
            focusedItem.scrollOffset = 0;
            focusedItem.scrollDirection    = 0;
        }
        computeVisibleCount();
        int btnCnt = Math.min(visibleCount, items.size());
        // Only the first visibleCount items are searched, so initial focus never lands on a hidden
        // item. If none of them is selectable, the last visible one is focused anyway. If nothing
        // is visible, focusIndex stays -1 and focusedItem keeps its previous value.
        while (++focusIndex < btnCnt)
            if (((Widget) items.elementAt(focusIndex)).isSelectable()) break;
        if (focusIndex == btnCnt) focusIndex = btnCnt - 1;
        if (focusIndex >= 0) {
            focusedItem = (Widget) items.elementAt(focusIndex);
            focusedItem.startScroll(width);
        }
        updateSoftKeyLabels();
    }

    /**
     * Recomputes visibleCount from the current firstVisible position.
     * Walks forward through items until the accumulated pixel height
     * exceeds the available draw area.
     */
    private void computeVisibleCount() {
        int y = 0;
        int itemsSize = items.size();

        // Available pixels for item content.
        // Reserve 20 px at the bottom for the soft-key label strip;
        // a positive viewHeight replaces the budget, a negative one adds its magnitude.
        int available = height - topMargin;
        // Worked example: height 160, topMargin 5 gives 155 - 20 = 135. viewHeight 100 gives 100 -
        // 20 = 80, and viewHeight -10 gives 135 + 10 = 145. The default -1 adds 1 px (136), and 0
        // leaves the computed budget unchanged.
        if (viewHeight > 0) available = viewHeight;
        available -= 20;
        if (viewHeight < 0) available -= viewHeight;

        int idx = firstVisible;
        while (idx < itemsSize) {
            Widget l = (Widget) this.items.elementAt(idx);
            y += l.getHeight() + l.y;
            // The item that would overflow is not counted, so visibleCount is 0 when the first
            // item alone is taller than the budget. Each item's y counts as spacing on top of its
            // height.
            if (y > available) break;
            idx++;
        }
        visibleCount = idx - firstVisible;
    }

    /**
     * Advances or retreats focus to the next selectable item.
     *
     * Handles:
     *  - Wrap-around when flag bit 0x100 is NOT set
     *  - List scroll-down: when focusIndex passes the last visible index, slides firstVisible
     *    forward
     *  - List scroll-up:   when focusIndex < firstVisible, slides firstVisible back
     *
     * @param up  true = go up (previous item), false = go down (next item)
     */
    private void moveFocus(boolean up) {
        Widget m = null;
        if (items.size() == 0) return;
        if (focusedItem != null) {
            focusedItem.scrollOffset = 0;
            focusedItem.scrollDirection    = 0;
        }

        // With flag 0x100 set and focus at an edge, neither scan loop runs and focus stays where
        // it is. prevTopIndex is one above the window, so a step up can reach at most the first
        // hidden item above it. Wrap-around happens only when focus is already at that limit.
        if (up) {
            // ── Moving backward (up) ───────────────────────────────────────
            int prevTopIndex = Math.max(0, firstVisible - 1);

            // Wrap to last item when wrapping is allowed and we're at the top
            if (focusIndex == prevTopIndex && (flags & 0x100) == 0) {
                // The new firstVisible uses the visibleCount of the window before the jump. The
                // count is recomputed only afterwards.
                focusIndex = items.size() - 1;
                focusedItem = (Widget) items.elementAt(focusIndex);
                focusedItem.startScroll(width);
                // Move firstVisible to show the last item at the bottom of the view
                firstVisible = items.size() - visibleCount;
                computeVisibleCount();
                return;
            }

            // Scan upward for the next selectable item
            while (focusIndex > prevTopIndex) {
                // If no selectable item is found, focus still ends on prevTopIndex even when that
                // item is not selectable.
                focusIndex--;
                m = (Widget) items.elementAt(focusIndex);
                if (m.isSelectable()) break;
            }

            // Scroll the visible window up if focus is above the first visible item
            while (focusIndex < firstVisible) {
                // The count is recomputed on every step because item heights differ, so the window
                // size changes while it scrolls.
                firstVisible--;
                computeVisibleCount();
            }
        } else {
            // ── Moving forward (down) ──────────────────────────────────────
            int lastVisibleIndex = Math.min(items.size() - 1, firstVisible + visibleCount);

            // Wrap to first item when wrapping is allowed and we're at the bottom
            if (focusIndex == lastVisibleIndex && (flags & 0x100) == 0) {
                focusIndex = 0;
                focusedItem = (Widget) items.elementAt(focusIndex);
                focusedItem.startScroll(width);
                firstVisible = 0;
                computeVisibleCount();
                return;
            }

            // Scan downward for the next selectable item
            while (focusIndex < lastVisibleIndex) {
                // The scan limit is firstVisible + visibleCount, one past the window and capped at
                // the last item. A step down can therefore reach the first hidden item, which the
                // loop below scrolls into view.
                focusIndex++;
                m = (Widget) items.elementAt(focusIndex);
                if (m.isSelectable()) break;
            }

            // Scroll the visible window down if focus is past the last visible item
            while (focusIndex >= firstVisible + visibleCount) {
                firstVisible++;
                computeVisibleCount();
            }
        }

        // Sync focusedItem to the new focusIndex position
        focusedItem = (Widget) items.elementAt(focusIndex);
        focusedItem.startScroll(width);
        updateSoftKeyLabels();
    }

    /**
     * Updates leftIcon based on which label string is shown for the left soft-key.
     * Only fires when leftLabelKey is not null.
     */
    public final void updateLeftIcon() {
        if (leftLabelKey == null) return;
        // The first matching string wins; later checks are skipped.
        if (leftLabelKey.equals(GameCanvas.strings[15])) {
            leftIcon = GMIDlet.images[38];
            return;
        }
        if (leftLabelKey.equals(GameCanvas.strings[0])) {
            leftIcon = GMIDlet.images[38];
            return;
        }
        if (leftLabelKey.equals(GameCanvas.strings[16])) {
            leftIcon = GMIDlet.images[38];
            return;
        }
        if (leftLabelKey.equals(GameCanvas.strings[21])) {
            leftIcon = GMIDlet.images[38];
            return;
        }
        if (leftLabelKey.equals(GameCanvas.strings[23])) {
            leftIcon = GMIDlet.images[38];
        }
    }

    /**
     * Updates rightIcon based on which label string is shown for the right soft-key.
     * Only fires when rightLabelKey is not null.
     */
    public final void updateRightIcon() {
        if (rightLabelKey == null) return;
        if (rightLabelKey.equals(GameCanvas.strings[14])) {
            rightIcon = GMIDlet.images[37];
            return;
        }
        if (rightLabelKey.equals(GameCanvas.strings[6])) {
            rightIcon = GMIDlet.images[37];
            return;
        }
        if (rightLabelKey.equals(GameCanvas.strings[22])) {
            rightIcon = GMIDlet.images[39];
            return;
        }
        if (rightLabelKey.equals(GameCanvas.strings[13])) {
            rightIcon = GMIDlet.images[41];
            return;
        }
        if (rightLabelKey.equals(GameCanvas.strings[1])) {
            rightIcon = GMIDlet.images[41];
            return;
        }
        if (rightLabelKey.equals(GameCanvas.strings[24])) {
            rightIcon = GMIDlet.images[39];
            return;
        }
        if (rightLabelKey.equals(GameCanvas.strings[56])) {
            rightIcon = GMIDlet.images[40];
            return;
        }
        if (rightLabelKey.equals(GameCanvas.strings[7])) {
            rightIcon = GMIDlet.images[43];
        }
    }

    /**
     * Recalculates leftLabelKey/rightLabelKey and the icons for both soft-keys
     * from the soft-key items and the currently focused item.
     * Without a left soft-key item, a focused type-0 item shows label 15 or 16
     * and a focused type-8 item shows label 15.
     */
    public final void updateSoftKeyLabels() {
        // Only the labels are reset. Icons keep their previous images unless a branch below or
        // updateLeftIcon/updateRightIcon replaces them.
        leftLabelKey = null;
        rightLabelKey = null;
        if (focusedItem != null) {
            if (rightSoftKey != null) {
                if (rightSoftKey.type == 4) {
                    // A type-4 soft-key holds its Image as content. A missing textIndex gives an
                    // empty label, which is still non-null and so skips the labelOf fallback.
                    rightIcon = (Image) rightSoftKey.content;
                    rightLabelKey = rightSoftKey.textIndex > -1 ?
                        GameCanvas.strings[rightSoftKey.textIndex] : "";
                } else if (rightSoftKey.iconIndex > -1) {
                    rightIcon = GMIDlet.images[rightSoftKey.iconIndex];
                    if (rightSoftKey.textIndex >= 0)
                        rightLabelKey = GameCanvas.strings[rightSoftKey.textIndex];
                    else
                        rightLabelKey = GameCanvas.strings[15];
                }
            }
            if (leftSoftKey != null) {
                if (leftSoftKey.type == 4) {
                    leftLabelKey = leftSoftKey.textIndex > -1 ?
                        GameCanvas.strings[leftSoftKey.textIndex] : "";
                    leftIcon = (Image) leftSoftKey.content;
                } else if (leftSoftKey.iconIndex > -1) {
                    leftIcon = GMIDlet.images[leftSoftKey.iconIndex];
                    if (leftSoftKey.textIndex > -1)
                        leftLabelKey = GameCanvas.strings[leftSoftKey.textIndex];
                    else
                        leftLabelKey = GameCanvas.strings[15];
                }
            } else if (focusedItem.type == 0) {
                if (((focusedItem.content instanceof String) || (focusedItem.content instanceof Widget) || focusedItem.indices != null)
                        && focusedItem.textIndex == -1)
                    leftLabelKey = GameCanvas.strings[15];
                else
                    leftLabelKey = GameCanvas.strings[16];
                leftIcon = focusedItem.iconIndex >= 0 ? GMIDlet.images[focusedItem.iconIndex] : null;
            } else if (focusedItem.type == 8)
                leftLabelKey = GameCanvas.strings[15];
        }
        if (leftLabelKey == null) leftLabelKey = labelOf(leftSoftKey);
        if (rightLabelKey == null && (focusedItem == null || !focusedItem.dirty))
            rightLabelKey = labelOf(rightSoftKey);
        // These run last, so a label matching one of the listed strings overrides any icon chosen
        // above.
        updateLeftIcon();
        updateRightIcon();
    }

    /**
     * Returns the label text of a type-0 or type-3 item, otherwise null.
     * Used as a fallback when updateSoftKeyLabels() can't determine from focus context.
     */
    private static String labelOf(Widget m) {
        if (m != null) {
            if (m.type == 0) {
                // Non-String content takes its label from indices[0], so indices must hold at
                // least one entry.
                if (m.content instanceof String) return (String) m.content;
                else return GameCanvas.strings[m.indices[0]];
            } else if (m.type == 3) {
                return GameCanvas.strings[m.indices[0]];
            }
        }
        return null;
    }

    /**
     * Sole input dispatcher for all menu types.
     *
     * Key mapping:
     *   -2, '8' (56)          →  moveFocus(false)  (next item)
     *   -1, '2' (50)          →  moveFocus(true)   (previous item)
     *   -3                    →  cycle the focused item's value backward
     *   -4, -6, -5, 0, '5' (53) →  cycle the focused item's value forward
     *   -6, -5, 0, '5' (53)   →  fire the focused item or leftSoftKey
     *   -7                    →  fire rightSoftKey
     *
     * A fired item of type 3 switches to the menu it holds; any fired item
     * is passed to owner.handleButtonAction() if an owner is set.
     */
    public final void handleKey(int keyCode) {
        Widget fired = null;

        if ((keyCode == -2 || keyCode == Canvas.KEY_NUM8) && !inputLocked) {
            moveFocus(false);
            activeScreen.repaintNow();
        } else if ((keyCode == -1 || keyCode == Canvas.KEY_NUM2) && !inputLocked) {
            moveFocus(true);
            activeScreen.repaintNow();
        } else if (focusedItem != null && (focusedItem.type == 0 || focusedItem.type == 8)) {
            if (keyCode == -3 ||
                    keyCode == -4 ||
                    keyCode == 0 ||
                    keyCode == -6 ||
                    keyCode == -5 ||
                    keyCode == Canvas.KEY_NUM5) {
                // KEY_NUM5 is not checked against inputLocked here. With inputLocked set, a
                // focused type-0 or type-8 item still cycles and fires on '5'; only the
                // leftSoftKey fallback below honours the lock.
                fired = focusedItem;

                // A type-0 item whose content is an Object[] cycles its index over that array.
                // Other items cycle over indices, but only type 0 with more than one entry.
                if (!(focusedItem.content instanceof Object[]) || focusedItem.type != 0) {
                    if (focusedItem.indices == null || focusedItem.indices.length <= 1 || !(focusedItem.type == 0)) {
                        // Items that cannot cycle ignore -3 and -4 entirely but still fire on the
                        // select keys. On cycling items a select key both advances the value and
                        // fires the item.
                        if (keyCode == -3 || keyCode == -4)
                            fired = null;
                    } else {
                        if (keyCode == -3) {
                            if (--focusedItem.index < 0)
                                focusedItem.index = focusedItem.indices.length - 1;
                        } else if (++focusedItem.index >= focusedItem.indices.length)
                            focusedItem.index = 0;
                        focusedItem.startScroll(width);
                    }
                } else {
                    if (keyCode == -3) {
                        if (--focusedItem.index < 0)
                            focusedItem.index = ((Object[]) focusedItem.content).length - 1;
                    } else if (++focusedItem.index == ((Object[]) focusedItem.content).length)
                        focusedItem.index = 0;
                    focusedItem.startScroll(width);
                }
            }
            activeScreen.repaintNow();
        }

        // leftSoftKey fires only when the focused item did not already take the key.
        if (fired == null &&
                (keyCode == -6 || keyCode == -5 || keyCode == 0 ||
                 (!inputLocked && keyCode == Canvas.KEY_NUM5)) && leftSoftKey != null)
            fired = leftSoftKey;
        // This uses the same dirty check as updateSoftKeyLabels, so the right soft-key cannot fire
        // while its label is hidden.
        if (fired == null &&
                keyCode == -7 && rightSoftKey != null && !inputLocked && (focusedItem == null || !focusedItem.dirty))
            fired = rightSoftKey;
        // The owner is notified before the screen switch. Clearing fired prevents a second
        // notification below.
        if (fired != null && fired.type == 3) {
            if (owner != null) {
                owner.handleButtonAction(fired, this);
            }
            activeScreen.setScreen((Menu) fired.content);
            fired = null;
        }
        if (fired != null && owner != null) {
            owner.handleButtonAction(fired, this);
        }
    }

    /**
     * Draws the header, title, soft-key labels, scroll arrows and the visible items.
     */
    public final void paint(Graphics graphics) {
        // One static thread serves all menus. Painting a non-animating menu clears the reference,
        // which also stops a thread started by another menu.
        if (animating) {
            if (animThread == null) {
                animThread = new Thread(this);
                animThread.start();
            }
        } else {
            animThread = null;
        }

        if (pointer != null) pointer.tick();
        if (headerImageIndex >= 0) {
            GMIDlet.drawImage(headerImageIndex, -graphics.getTranslateX() + (GameCanvas.screenWidth >> 1), 0, Graphics.TOP | Graphics.HCENTER);
            graphics.translate(0, GMIDlet.imageHeight(headerImageIndex));
        }
        if (titleIndex >= 0) {
            graphics.setColor(0xff5900);
            BitmapFont.drawString(2, GameCanvas.strings[titleIndex], width >> 1, 4, Graphics.TOP | Graphics.HCENTER);
            graphics.translate(0, BitmapFont.glyphAdvance(2));
        }
        if (leftLabelKey != null || rightLabelKey != null) {
            int btnLeft = -graphics.getTranslateX() + 1;
            int btnRight = graphics.getTranslateX() + GameCanvas.screenWidth - 1;
            if (leftIcon != null) {
                graphics.drawImage(leftIcon,
                    btnLeft, height - 1 - leftIcon.getHeight(),
                    Graphics.TOP | Graphics.LEFT);
            } else if (leftLabelKey != null)
                BitmapFont.drawString(2, leftLabelKey, btnLeft, height - 1, Graphics.BOTTOM | Graphics.LEFT);
            if (rightIcon != null) {
                graphics.drawImage(rightIcon,
                    btnRight, height - 1 - rightIcon.getHeight(),
                    Graphics.TOP | Graphics.RIGHT);
            } else if (rightLabelKey != null)
                BitmapFont.drawString(2, rightLabelKey, btnRight, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
        boolean hasMoreBelow = hasMoreBelow();
        boolean hasMoreAbove = hasMoreAbove();
        if (hasMoreBelow || hasMoreAbove || showUpArrow || showDownArrow) {
            Image arrow    = GMIDlet.images[3];
            int arrowW = arrow.getWidth();
            int arrowH = arrow.getHeight();
            int btnTop = height - arrowH;
            int midPx = GameCanvas.screenWidth >> 1;
            if (hasMoreBelow) {
                // The same arrow image is clipped to its lower half for "more below" and to its
                // upper half for "more above".
                GMIDlet.gfx.setClip(midPx - arrowW, btnTop + (arrowH >> 1),
                    arrowW << 1, arrowH);
                GMIDlet.drawImage(arrow, midPx, btnTop, Graphics.TOP | Graphics.HCENTER);
            }
            if (hasMoreAbove) {
                GMIDlet.gfx.setClip(midPx - arrowW, btnTop, arrowW << 1, arrowH >> 1);
                GMIDlet.drawImage(arrow, midPx, btnTop, Graphics.TOP | Graphics.HCENTER);
            }
        }

        graphics.translate(xOffset, topMargin);
        int slot = visibleCount;
        for (int idx = firstVisible; idx < items.size(); idx++) {
            Widget l = (Widget) items.elementAt(idx);
            boolean isFocused = focusedItem != null && l == focusedItem &&
                                (focusedItem.type == 0 || focusedItem.type == 8);
            if (pointer != null && isFocused) {
                // Translating by -(translateX + 6) puts the origin at absolute x = -6, whatever
                // offset was set before. The pointer's left edge thus lands at 12 - pointer width;
                // a 10 px pointer is drawn at x = 2.
                int shiftX = graphics.getTranslateX() + 6;
                graphics.translate(-shiftX, 0);
                int posY = focusedItem.y + (focusedItem.getHeight() >> 1);
                if (focusedItem.textIndex != -1)
                    posY += (BitmapFont.glyphAdvance(l.state) >> 1) + 3;
                pointer.draw(18 - pointer.getWidth(), posY);
                graphics.translate(shiftX, 0);
            }
            if (isFocused) {
                int shiftX = graphics.getTranslateX() + 6;
                graphics.translate(-shiftX, 0);
                focusedItem.getHeight();
                graphics.setClip(0, 0, 200, 200);
                graphics.translate(shiftX, 0);
            }
            if (l.type == 0 || l.type == 8) {
                // State and imageIndex are reassigned every frame, so a widget that has lost focus
                // is redrawn unhighlighted.
                if (idx == focusIndex) l.state = 1;
                else  l.state = 0;
            }
            if (isFocused) l.imageIndex = 1;
            else l.imageIndex = 0;
            // The clip is reset to the full screen before every item, so clips set for the arrows
            // or for earlier items do not carry over.
            graphics.setClip(-graphics.getTranslateX(), -graphics.getTranslateY(),
                GameCanvas.screenWidth, GameCanvas.screenHeight); // clip to the full screen
            // Parity is taken from the absolute index, so a given item keeps its side while the
            // list scrolls: odd rows move right, even rows move left. The shift is undone after
            // each paint so the next row starts unshifted.
            if ((flags & 0x20000) != 0) {
                if ((idx & 1) != 0) graphics.translate(slideOffset, 0);
                else      graphics.translate(-slideOffset, 0);
                l.paint(graphics, textAnchor);
                if ((idx & 1) != 0) graphics.translate(-slideOffset, 0);
                else      graphics.translate(slideOffset, 0);
            } else {
                l.paint(graphics, textAnchor);
            }
            // Painting stops after visibleCount items.
            if (--slot == 0) break;
        }
    }

    /**
     * Word-wrapping: breaks text so no line exceeds 'boxW' pixels.
     *
     * Algorithm:
     *  1. Start at position 0; look for the next space.
     *  2. If the segment [tokenStart, tokenEnd] measures >= boxW, scan backward
     *     from lastSpaceEnd until it's < boxW, then emit that segment.
     *  3. Repeat until the end of the string.
     *  4. If the whole text fits, return it as a single-element array.
     *
     * @param text      the string to wrap (may contain internal newlines — caller splits first)
     * @param boxW      maximum pixel width of each output line
     * @param font      font used to measure the text
     * @return array of line strings
     */
    public static final String[] wrapText(String text, int boxW, int font) {
        // Text that already fits is returned as one line without scanning. Otherwise
        // tokenStart..tokenEnd is the candidate line, ending at the next space, and lastSpaceEnd
        // is the end of the previous candidate. Worked example at 1 px per character, boxW 5, "aa
        // bb cc": the candidate "aa bb" measures 5, so the line backs up to the space at 2 and
        // emits "aa". Then "bb cc" yields "bb", and the tail "cc" fits and is emitted as it is.
        if (BitmapFont.measureString(font, text) > boxW) {
            Vector lines = new Vector();
            int tokenStart = 0;
            int tokenEnd = 1;
            int lastSpaceEnd = 1;
            while (tokenStart < tokenEnd) {
                if (BitmapFont.measureString(font, text.substring(tokenStart, tokenEnd)) >= boxW) {
                    // This backs up one character at a time, so a single word wider than boxW is
                    // cut inside the word. In that case the character at the cut position stays on
                    // the emitted line.
                    while (BitmapFont.measureString(font, text.substring(tokenStart, lastSpaceEnd)) >= boxW)
                        lastSpaceEnd--;
                    if (text.charAt(lastSpaceEnd) == ' ')
                        lines.addElement(text.substring(tokenStart, lastSpaceEnd));
                    else
                        lines.addElement(text.substring(tokenStart, lastSpaceEnd + 1));
                    tokenStart = lastSpaceEnd + 1;
                } else if (tokenEnd == text.length()) {
                    lines.addElement(text.substring(tokenStart, tokenEnd));
                    break;
                }
                lastSpaceEnd = tokenEnd;
                // The search starts at tokenEnd + 1 so the space just found is not found again.
                if ((tokenEnd = text.indexOf(' ', tokenEnd + 1)) == -1) {
                    tokenEnd = text.length();
                    // While lastSpaceEnd is still 1, the back-up start jumps to the end of the
                    // text, so a long leading word is cut back from its end.
                    if (lastSpaceEnd == 1)
                        lastSpaceEnd = tokenEnd;
                }
            }
            String[] lineArr = new String[lines.size()];
            lines.copyInto(lineArr);
            return lineArr;
        } else {
            return new String[] { text };
        }
    }

    /** Returns true if there are items above firstVisible (scroll-up arrow). */
    public final boolean hasMoreAbove() {
        return firstVisible > 0;
    }

    /** Returns true if there are items below the visible window (scroll-down arrow). */
    public final boolean hasMoreBelow() {
        return (firstVisible + visibleCount) < items.size();
    }

    /**
     * Animation thread body.
     * Repaints every 100 ms; exits when animThread is set to null.
     */
    public final void run() {
        while (animThread != null) {
            try { Thread.sleep(100L); } catch (InterruptedException ex) {}
            // The reference is re-checked after the sleep, so the thread ends within about 100 ms
            // of being cleared and does not repaint once more.
            if (animThread == null) return;
            activeScreen.repaintNow();
        }
    }
}
