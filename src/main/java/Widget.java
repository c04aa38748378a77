/*
 * Paints one menu item, with its type code choosing what is drawn and how tall it is: strings from
 * GameCanvas.strings or held directly, images or sprite frames, a progress bar, an animation,
 * stacked lines, or a left/right text pair. paint draws relative to the current translation and
 * then moves the Graphics origin down by the item's height, so painting items in order stacks
 * them; getHeight must agree with what paint draws. state doubles as the BitmapFont entry used for
 * text. Focused items wider than a given width scroll back and forth through startScroll and
 * stepScroll.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Widget {

	/**
	 * index selects among indices or array content; gap is the offset used by type 9; y starts at
	 * 5.
	 */
	public int x, y = 5, type, index, gap;
	public Object content;
	public int[] indices = null;
	public int textIndex = -1;
	/**
	 * Optional heading lines drawn with font 2 above the content.
	 */
	public String[] lines = null;
	/**
	 * Added to most heights from getHeight, but not to plain Image content.
	 */
	public int extraHeight = 0;
	public int iconIndex = -1;
	public boolean dirty;
	public Menu owner;
	public int state, actionId, imageIndex = 0;
	/**
	 * Set by startScroll: the visible width and the measured text width.
	 */
	private int scrollWidth = 0, textWidth = 0;
	/**
	 * scrollDirection is 0 when not scrolling, -1 when moving left and 1 when moving right;
	 * scrollOffset is the pixel shift applied while drawing.
	 */
	public int scrollDirection = 0, scrollOffset = 0;

	public Widget(int type, int[] indices, Object content) {
		this.type = type;
		this.indices = indices;
		this.content = content;
		initByType(type);
	}

	/**
	 * A negative index leaves indices null, so nothing is drawn from the string table.
	 */
	public Widget(int type, int index, Object content) {
		this.type = type;
		if (index >= 0) {
			indices = new int[1];
			indices[0] = index;
		}
		this.content = content;
		initByType(type);
	}

	public Widget(int type, int index) {
		this.type = type;
		if (index >= 0) {
			indices = new int[1];
			indices[0] = index;
		}
		content = null;
		initByType(type);
	}

	/**
	 * Runs after content is set, because type 6 starts the Animation it holds. state becomes 0 for
	 * type 0 and 2 otherwise, and paint uses it as the font number.
	 */
	private void initByType(int type) {
		switch(type) {
			case 0:
				state = 0;
				break;
			case 6:
				((Animation) content).start();
				((Animation) content).looping = true;
				state = 2;
				break;
			default:
				state = 2;
		}
	}

	public final void paint(Graphics g, int anchor) {
		int extraOffset = 0;
		if (lines != null && GameCanvas.strings != null) {
			for (int i = 0; i < lines.length; i++) {
				if (lines[i] != null) {
					BitmapFont.drawString(2, lines[i], x, y + extraOffset, anchor);
					extraOffset += BitmapFont.glyphAdvance(2);
				}
			}
			// Six pixels of spacing below the heading; the final translation subtracts extraOffset
			// to undo this shift.
			extraOffset += 6;
			g.translate(0, extraOffset);
		}
		if (content != null) {
			switch(type) {
				case 0:
					if (content instanceof String) {
						BitmapFont.drawString(state, (String) content, x, y, anchor);
					} else if (content instanceof String[]) {
						BitmapFont.drawString(state, ((String[]) content)[index], x, y, anchor);
					} else if (content instanceof Widget) {
						((Widget) content).paint(g, anchor);
					} else if (content instanceof Image) {
						GMIDlet.drawImage((Image) content, 0, y, anchor);
					} else if (content instanceof Image[]) {
						Image img = ((Image[]) content)[imageIndex];
						GMIDlet.drawImage(img, 0, y, anchor);
					} else if (content instanceof Widget[]) {
						((Widget[]) content)[index].paint(g, anchor);
					}
					break;
				case 1:
					BitmapFont.drawString(state, (String) content, x, y, anchor);
					break;
				case 4:
					// A two-byte array is an image id and an anchor. Longer arrays are sprite
					// frame parameters, drawn shifted left by indices[0] when present.
					if (content instanceof byte[]) {
						if (((byte[]) content).length == 2) {
							GMIDlet.drawImage(((byte[]) content)[0], 0, y, ((byte[]) content)[1]);
						} else {
							int offsetX = 0;
							if (indices != null) {
								offsetX = indices[0];
							}
							GMIDlet.drawSpriteFrame(((byte[]) content)[0], -offsetX, y, ((byte[]) content)[1], ((byte[]) content)[2], ((byte[]) content)[3], ((byte[]) content)[4]);
						}
					} else if (content instanceof Image) {
						GMIDlet.drawImage((Image) content, 0, y, anchor);
					}
					break;
				// Progress bar centred on x 0, with bytes for value, width, height and, in the
				// moving variant, a step.
				case 5:
					g.setColor(14737632);
					int val = ((byte[]) content)[0];
					// Fills from the left edge in proportion to the value capped at 100; e.g.
					// width 100 and value 40 fill 40 pixels starting at -50.
					if (((byte[]) content).length == 3) {
						g.fillRect(-(((byte[]) content)[1] >> 1), y, (((byte[]) content)[1] * Math.min(val, 100)) / 100, ((byte[]) content)[2]);
					} else {
						// A quarter-width block travels across the bar, and the value advances by
						// the step modulo 101 and is written back, so each paint moves it. E.g.
						// width 80 and value 50 put the 20-pixel block at 60*50/100 - 40 = -10.
						int fill = ((byte[]) content)[1] >> 2;
						g.fillRect((((byte[]) content)[1] - fill) * val / 100 - (((byte[]) content)[1] >> 1), y, fill, ((byte[]) content)[2]);
						val += ((byte[]) content)[3];
						((byte[]) content)[0] = (byte) (val % 101);
					}
					g.setColor(12303359);
					g.drawRect(-(((byte[]) content)[1] >> 1), y, ((byte[]) content)[1], ((byte[]) content)[2]);
					break;
				case 6:
					// Frames advance only while the owning menu is animating.
					if (owner.animating) {
						((Animation) content).update();
					}
					((Animation) content).draw(0, y);
					break;
				case 8:
					int lineY = y;
					int advance = BitmapFont.glyphAdvance(state) + 6;
					for (int i = 0; i < ((String[]) content).length; i++) {
						BitmapFont.drawString(state, ((String[]) content)[i], x, lineY, anchor);
						lineY += advance;
					}
					break;
				case 9:
					String[] pair = (String[]) content;
					// The left text starts at x - gap and the right text ends at x + gap.
					BitmapFont.drawString(state, pair[0], x - gap, y, Graphics.TOP | Graphics.LEFT);
					BitmapFont.drawString(state, pair[1], x + gap, y, Graphics.TOP | Graphics.RIGHT);
			}
			// Nested widgets already moved the origin in their own paint, so this one must not
			// move it again.
			if (type == 0 && (content instanceof Widget || content instanceof Widget[])) {
				return;
			}
		}
		if (indices != null) {
			switch(type) {
				case 0:
					if (GameCanvas.strings == null) {
						break;
					}
					String str;
					// With several indices, index picks the string; otherwise the first one is
					// used.
					if (indices.length > 1 && index < indices.length) {
						str = GameCanvas.strings[indices[index]];
					} else {
						str = GameCanvas.strings[indices[0]];
					}
					// Scrolling text is clipped to scrollWidth centred on 0 and drawn
					// left-aligned, shifted by scrollOffset; each paint advances the scroll by one
					// pixel.
					if (this == owner.focusedItem && scrollDirection != 0) {
						GMIDlet.gfx.setClip(-scrollWidth / 2, 0, scrollWidth, GameCanvas.screenHeight);
						BitmapFont.drawString(state, str, x - scrollWidth / 2 + scrollOffset, y, Graphics.TOP | Graphics.LEFT);
						stepScroll();
						break;
					}
					BitmapFont.drawString(state, str, x, y, anchor);
					break;
				case 1:
					BitmapFont.drawString(state, GameCanvas.strings[indices[0]], x, y, anchor);
					break;
				case 8:
					int lineOffset = 0;
					int advance = BitmapFont.glyphAdvance(state) + 6;
					for (int i = 0; i < indices.length; i++) {
						BitmapFont.drawString(state, GameCanvas.strings[indices[i]], x, y + lineOffset, anchor);
						lineOffset += advance;
					}
			}
		}
		// Moves the origin below this item; with the heading translation, the net shift is y plus
		// getHeight.
		g.translate(0, y + getHeight() - extraOffset);
	}

	/**
	 * Only types 0, 3 and 8 can take focus.
	 */
	public final boolean isSelectable() {
		if (type != 3 && type != 0 && type != 8) {
			return false;
		}
		return true;
	}

	/**
	 * Mirrors paint's type dispatch: text heights come from the font's line height, and stacked
	 * lines add 6 pixels per line.
	 */
	public final int getHeight() {
		int height = extraHeight;
		if (content != null) {
			switch(type) {
				case 0:
					if (content instanceof Widget) {
						return height + ((Widget) content).getHeight();
					}
					if (content instanceof Widget[]) {
						return height + ((Widget[]) content)[index].getHeight();
					}
					if (content instanceof Image) {
						return ((Image) content).getHeight();
					}
					if (content instanceof Image[]) {
						return ((Image[]) content)[0].getHeight();
					}
					return height + BitmapFont.glyphAdvance(state);
				case 1:
				case 9:
					if (content instanceof Widget) {
						return height + ((Widget) content).getHeight();
					}
					if (content instanceof Widget[]) {
						return height + ((Widget[]) content)[index].getHeight();
					}
					return height + BitmapFont.glyphAdvance(state);
				case 4:
					if (content instanceof byte[]) {
						if (((byte[]) content).length == 2) {
							return height + GMIDlet.imageHeight(((byte[]) content)[0]);
						}
						// Sprite sheet height divided by the row count held in byte 2.
						return height + GMIDlet.imageHeight(((byte[]) content)[0]) / ((byte[]) content)[2];
					}
					if (content instanceof Image) {
						return ((Image) content).getHeight();
					}
					return height + ((byte[]) content)[2];
				case 5:
					return height + ((byte[]) content)[2];
				case 6:
					return height + ((Animation) content).getFrameHeight() + ((Animation) content).getFrameOffset();
				case 8:
					return height + ((String[]) content).length * (BitmapFont.glyphAdvance(state) + 6);
			}
		}
		if (indices != null) {
			switch(type) {
				case 0:
					return height + BitmapFont.glyphAdvance(state);
				case 1:
					return height + BitmapFont.glyphAdvance(state);
				case 8:
					return height + indices.length * (BitmapFont.glyphAdvance(state) + 6);
			}
		}
		return height;
	}

	/**
	 * Resets scrolling, then turns it on, moving left, only when the selected string is wider than
	 * width; index must lie within indices.
	 */
	public final void startScroll(int width) {
		scrollDirection = 0;
		String str = null;
		if (indices != null) {
			str = GameCanvas.strings[indices[index]];
		}
		if (str != null) {
			scrollWidth = width;
			textWidth = BitmapFont.measureString(state, str);
			if (textWidth > scrollWidth) {
				scrollDirection = -1;
			}
		}
	}

	/**
	 * Moves one pixel per call and reverses at either end; e.g. with width 100 and text 130, the
	 * offset runs from 0 down to -31, back up to 1, then down again.
	 */
	public final void stepScroll() {
		if (scrollDirection != 0) {
			if (scrollDirection == -1) {
				if (scrollOffset < scrollWidth - textWidth) {
					scrollDirection = 1;
				}
			} else if (scrollOffset > 0) {
				scrollDirection = -1;
			}
			scrollOffset += scrollDirection;
		}
	}
}
