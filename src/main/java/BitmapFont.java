/*
 * Draws and measures text using bitmap glyph sheets loaded from a resource chosen by the current
 * language. loadFont calls applyLanguage, which picks the resource path and the uppercase and
 * lowercase code point ranges; readFontData then parses images and per-entry metrics into parallel
 * arrays indexed by font number. drawChars and measureChar both sort each character into an
 * uppercase, lowercase or named-glyph frame. Frames are five-byte records in glyphData, and the
 * frames from ten before the end of each entry hold accents and a vertical-anchor reference.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

	/**
	 * Filled by GMIDlet.readImages, which records in glyphSpans how many consecutive entries each
	 * read covers; readFontData steps its image loop by that count.
	 */
	public static Image[] glyphImages;
	public static byte[] glyphSpans;
	public static int upperStart = 65;
	public static int upperEnd = 90;
	public static int lowerStart = 97;
	public static int lowerEnd = 122;
	/**
	 * Widths of the letter ranges minus one, recomputed by applyLanguage. Frame numbering depends
	 * on them: for Latin, 'A'..'Z' are frames 0-25, 'a'..'z' are frames 26-51 (from upperSpan+1),
	 * and named glyphs start at letterSpan+2 = 52.
	 */
	private static int upperSpan = 25, lowerSpan = 25, letterSpan = 50;
	/**
	 * Characters drawn as a base letter plus an accent: extraChars[k] is replaced by
	 * extraCharMap[k], and extraCharFlags[k] picks the accent frame and its placement.
	 */
	public static char[] extraChars;
	private static char[] extraCharMap;
	private static byte[] extraCharFlags;
	/**
	 * Per-entry list of characters outside the letter ranges; position n in the list selects frame
	 * n plus the named-glyph base.
	 */
	private static char[][] glyphNames;
	private static byte[] glyphSpacing;
	private static byte[] glyphAdvances;
	private static byte[] glyphXOffsets;
	private static byte[] glyphLowerYOffsets;
	private static byte[] glyphYOffsets;
	private static byte[][] glyphData; // per frame: x, y, width, height, yOffset
	/**
	 * When set for an entry, lowercase letters are drawn with uppercase frames and the entry has
	 * no lowercase block, so named glyphs follow the uppercase frames directly.
	 */
	private static boolean[] glyphRemapped;
	private static boolean[] glyphFlags;
	private static byte[] glyphSpaceWidths;
	public static byte[] glyphTracking;
	public static int glyphCount;
	public static String fontPath;

	/**
	 * Scratch buffer reused by drawString and grown when a longer string arrives; its contents
	 * hold only until the next call.
	 */
	private static char[] charBuffer = new char[64];

	/**
	 * Reads the resource only when applyLanguage reports a path change, so a second call for the
	 * same language does nothing. Any read error is swallowed, leaving whatever arrays were
	 * assigned before it.
	 */
	public static final void loadFont(Class cls) {
		if (applyLanguage()) {
			InputStream is = cls.getResourceAsStream(fontPath);
			DataInputStream dis = new DataInputStream(is);
			try {
				readFontData(dis);
			} catch (Exception e) {
			} finally {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Sets the letter ranges for the current language. It returns true, after storing the new path
	 * in fontPath, only when that path differs from the loaded one.
	 */
	public static final boolean applyLanguage() {
		String path;
		String lang = GameCanvas.languages[GameCanvas.languageIndex].toLowerCase();
		if (lang.equals("el")) {
			path = "/font__el";
			upperStart = 913;
			upperEnd = 937;
			lowerStart = 945;
			lowerEnd = 969;
		} else if (lang.equals("ru")) {
			path = "/font__ru";
			upperStart = 1040;
			upperEnd = 1071;
			lowerStart = 1072;
			lowerEnd = 1103;
		} else {
			path = "/font";
			upperStart = 65;
			upperEnd = 90;
			lowerStart = 97;
			lowerEnd = 122;
		}
		upperSpan = upperEnd - upperStart;
		lowerSpan = lowerEnd - lowerStart;
		letterSpan = upperSpan + lowerSpan;
		boolean changed = !path.equals(fontPath);
		// Dropping the old images on a change lets them be collected before the new font is read.
		if (changed && glyphImages != null && glyphImages.length > 0) {
			for (int i = glyphImages.length - 1; i > -1; i--) {
				glyphImages[i] = null;
			}
		}
		// The assignment runs only when the paths differ, and comparing fontPath with itself then
		// makes the whole expression true.
		return !path.equals(fontPath) && (fontPath = path) == fontPath;
	}

	/**
	 * Expects applyLanguage to have run first, as loadFont does; the call here then finds no path
	 * change but still recomputes the ranges. Stream order: entry count, images, accented and base
	 * character strings, accent flag bytes, two ignored shorts, then one named record per entry
	 * that starts an image.
	 */
	public static final void readFontData(DataInputStream dis) throws IOException {
		applyLanguage();
		glyphCount = dis.readShort();
		glyphImages = new Image[glyphCount];
		glyphSpans = new byte[glyphCount];
		// i advances by the span just read, so each image is read once even when it serves several
		// entries.
		for (int i = 0; i < glyphCount; i += glyphSpans[i]) {
			GMIDlet.readImages(dis, glyphImages, glyphSpans, i, -1, false);
		}
		extraChars = dis.readUTF().toCharArray();
		extraCharMap = dis.readUTF().toCharArray();
		extraCharFlags = new byte[dis.readShort()];
		if (extraCharFlags.length > 0) {
			dis.readFully(extraCharFlags, 0, extraCharFlags.length);
		}
		dis.readShort();
		glyphNames = new char[glyphCount][];
		glyphAdvances = new byte[glyphCount];
		glyphSpacing = new byte[glyphCount];
		glyphXOffsets = new byte[glyphCount];
		glyphLowerYOffsets = new byte[glyphCount];
		glyphYOffsets = new byte[glyphCount];
		glyphRemapped = new boolean[glyphCount];
		glyphFlags = new boolean[glyphCount];
		glyphData = new byte[glyphCount][];
		glyphTracking = new byte[glyphCount];
		glyphSpaceWidths = new byte[glyphCount];
		dis.readShort();
		for (int i = 0; i < glyphCount; i++) {
			int spanCount = glyphSpans[i];
			String name = dis.readUTF();
			glyphNames[i] = name.toCharArray();
			glyphRemapped[i] = false;
			glyphData[i] = null;
			glyphTracking[i] = 0;
			// tagged property records
			for (int propCount = dis.readShort(); --propCount >= 0;) {
				switch (dis.readByte()) {
					case 0:
						glyphRemapped[i] = dis.readBoolean();
						break;
					case 1:
						int dataLen = dis.readShort();
						glyphData[i] = new byte[dataLen];
						if (dataLen > 0) {
							dis.readFully(glyphData[i]);
						}
						// Default line height is the first frame's height plus its y offset (bytes
						// 3 and 4); a later tag 4 record overrides it.
						glyphAdvances[i] = (byte) (glyphData[i][3] + glyphData[i][4]);
						break;
					case 2:
						glyphTracking[i] = dis.readByte();
						break;
					case 3:
						glyphYOffsets[i] = dis.readByte();
						break;
					case 4:
						glyphAdvances[i] = dis.readByte();
						break;
					case 5:
						glyphXOffsets[i] = dis.readByte();
						break;
					case 6:
						glyphLowerYOffsets[i] = dis.readByte();
						break;
					case 7:
						glyphFlags[i] = dis.readByte() != 0;
						break;
					case 8:
						glyphSpaceWidths[i] = dis.readByte();
				}
			}
			// A non-positive space width falls back to the width of frame 0, the first uppercase
			// letter.
			if (glyphSpaceWidths[i] <= 0) {
				glyphSpaceWidths[i] = glyphData[i][2];
			}
			// following entries of the same image share these metrics
			for (; spanCount > 1; spanCount--) {
				int j = i + 1;
				glyphNames[j] = glyphNames[i];
				glyphAdvances[j] = glyphAdvances[i];
				glyphSpacing[j] = glyphSpacing[i];
				glyphRemapped[j] = glyphRemapped[i];
				glyphData[j] = glyphData[i];
				glyphTracking[j] = glyphTracking[i];
				glyphSpaceWidths[j] = glyphSpaceWidths[i];
				glyphXOffsets[j] = glyphXOffsets[i];
				glyphLowerYOffsets[j] = glyphLowerYOffsets[i];
				glyphYOffsets[j] = glyphYOffsets[i];
				glyphFlags[j] = glyphFlags[i];
				// Advancing i here makes the outer loop skip the entries just copied.
				i = j;
			}
		}
	}

	/**
	 * Draws the characters with entry font at x, y after applying the horizontal and vertical
	 * anchor bits; a font index past the loaded entries draws nothing.
	 */
	public static final void drawChars(int font, char[] chars, int offset, int length, int x, int y, int anchor) {
		if (glyphData != null && font < glyphData.length) {
			Image img = glyphImages[font];
			byte xOff = glyphXOffsets[font];
			byte lowerYOff = glyphLowerYOffsets[font];
			byte yOff = glyphYOffsets[font];
			boolean remapped = glyphRemapped[font];
			// Frame count minus ten. Accent frames start at frameCount+1, and the height of frame
			// frameCount+9 sets TOP and VCENTER alignment.
			int frameCount = (glyphData[font].length / 5) - 10;
			if ((anchor & Graphics.RIGHT) != 0) {
				x -= measureChars(font, chars, offset, length);
			} else if ((anchor & Graphics.HCENTER) != 0) {
				x -= measureChars(font, chars, offset, length) >> 1;
			}
			if ((anchor & Graphics.BOTTOM) != 0) {
				y -= glyphAdvances[font];
			} else if ((anchor & Graphics.VCENTER) != 0) {
				y = y - (glyphAdvances[font] >> 1) + (glyphData[font][((frameCount + 9) * 5) + 3] - yOff);
			} else if ((anchor & Graphics.TOP) != 0) {
				y += glyphData[font][((frameCount + 9) * 5) + 3] - yOff;
			}
			int frameIdx = 0, spaceAdvance = glyphSpaceWidths[font];
			byte tracking = glyphTracking[font];
			// First named-glyph frame: after both letter blocks, or after only the uppercase block
			// when lowercase is remapped.
			int upperBase = letterSpan + 2;
			if (remapped) {
				upperBase = lowerSpan + 1;
			}
			int end = offset + length;
			for (int ci = offset; ci < end; ci++) {
				int ch = chars[ci];
				// Remapped entries fold lowercase (and, for non-Latin languages, Latin lowercase)
				// onto uppercase; e.g. with Greek ranges, 'a' (97) becomes 97 + 913 - 945 = 65.
				if (remapped && (ch >= upperStart && ch <= upperEnd
						|| ch >= lowerStart && ch <= lowerEnd
						|| (lowerStart != 97 && ch >= 97 && ch <= 122))) {
					ch = mapGlyphChar((char) ch);
				} else if (lowerStart != 97 && ch >= 97 && ch <= 122) {
					ch = mapGlyphChar((char) ch);
				}
				byte accentFlag = 0;
				boolean isUpper = ch >= upperStart && ch <= upperEnd;
				boolean isLower = !isUpper && !remapped && (ch >= lowerStart && ch <= lowerEnd);
				// Accented characters are replaced by their base letter, and the accent flag is
				// kept for the overlay drawn below.
				if (!isUpper && !isLower) {
					for (int ei = 0, el = extraChars.length; ei < el; ei++) {
						if (extraChars[ei] == ch) {
							ch = extraCharMap[ei];
							accentFlag = extraCharFlags[ei];
							if (remapped) {
								ch = mapGlyphChar((char) ch);
							}
							break;
						}
					}
					isUpper = ch >= upperStart && ch <= upperEnd;
					isLower = !isUpper && !remapped && (ch >= lowerStart && ch <= lowerEnd);
				}
				if (isUpper) {
					frameIdx = ch - upperStart;
				} else if (isLower) {
					frameIdx = ch - lowerStart + upperSpan + 1;
				} else if (ch == 32 || ch == 160) {
					x += spaceAdvance + tracking;
					continue;
				} else {
					// Characters not found anywhere fall back to frame 0.
					int nameLen = glyphNames[font].length;
					frameIdx = 0;
					char altch = (char) ch;
					// For remapped entries, four lowercase code points also match their Unicode
					// uppercase forms in the name list.
					if (remapped) {
						if (ch == 231) {
							altch = 199;
						} else if (ch == 261) {
							altch = 260;
						} else if (ch == 281) {
							altch = 280;
						} else if (ch == 322) {
							altch = 321;
						}
					}
					for (int ni = 0; ni < nameLen; ni++) {
						char nc = glyphNames[font][ni];
						if (nc == ch || (remapped && nc == altch)) {
							frameIdx = ni + upperBase;
							break;
						}
					}
				}
				int dataIdx = frameIdx * 5;
				// Source x and y are stored unsigned (0-255); width, height and y offset are
				// signed.
				int sx = glyphData[font][dataIdx++] & 0xFF;
				int sy = glyphData[font][dataIdx++] & 0xFF;
				int rw = glyphData[font][dataIdx++];
				int rh = glyphData[font][dataIdx++];
				int ry = glyphData[font][dataIdx];
				GMIDlet.gfx.drawRegion(img, sx, sy, rw, rh, 0, x, y + ry, Graphics.TOP | Graphics.LEFT);
				// Flag 10 on 'i' (105) draws no accent for fonts 0 and 1.
				if (accentFlag > 0 && (accentFlag != 10 || ch != 105 || (font != 0 && font != 1))) {
					// Flags 1 and 2 both use the first accent frame; a flag n above 2 uses frame
					// frameCount+n-1.
					int accIdx = (frameCount + (accentFlag > 1 ? accentFlag - 1 : 1)) * 5;
					sx = glyphData[font][accIdx++] & 0xFF;
					sy = glyphData[font][accIdx++] & 0xFF;
					int aw = glyphData[font][accIdx++];
					int ah = glyphData[font][accIdx];
					int accentY = ry;
					int cx;
					// Flag 1 centres the accent, rounding right, flag 2 right-aligns it, and other
					// flags centre it, rounding left; e.g. with rw 7 and aw 3 these give 3, 4 and
					// 2.
					if (accentFlag == 1) {
						cx = (rw - aw + 2) >> 1;
					} else if (accentFlag == 2) {
						cx = rw - aw;
					} else {
						cx = (rw - aw + 1) >> 1;
					}
					cx += xOff;
					if (isLower) {
						accentY += lowerYOff;
					} else {
						accentY += yOff;
					}
					// The accent's bottom edge sits at the glyph's y offset plus the lowercase or
					// general accent offset.
					GMIDlet.gfx.drawRegion(img, sx, sy, aw, ah, 0, x + cx, y + accentY - ah, Graphics.TOP | Graphics.LEFT);
				}
				x += rw + tracking;
			}
		}
	}

	private static int copyToCharBuffer(String str) {
		int len = str.length();
		if (charBuffer.length < len) {
			charBuffer = new char[len];
		}
		str.getChars(0, len, charBuffer, 0);
		return len;
	}

	public static final void drawString(int font, String str, int x, int y, int anchor) {
		int len = copyToCharBuffer(str);
		drawChars(font, charBuffer, 0, len, x, y, anchor);
	}

	/**
	 * Sums per-character widths, each including tracking, then removes one tracking so none trails
	 * the last character; e.g. widths 5 and 6 with tracking 1 give 6 + 7 - 1 = 12. Returns -1 for
	 * an unknown font.
	 */
	public static final int measureString(int font, String str) {
		if (glyphData != null && font < glyphData.length) {
			int total = 0;
			for (int i = 0, len = str.length(); i < len; i++) {
				total += measureChar(font, str.charAt(i));
			}
			return total - glyphTracking[font];
		}
		return -1;
	}

	/**
	 * Same sum over a slice but without the font check; an offset past the array end gives 0.
	 */
	public static final int measureChars(int font, char[] chars, int offset, int length) {
		if (offset > chars.length) {
			return 0;
		}
		int total = 0;
		for (int i = offset; i < offset + length; i++) {
			total += measureChar(font, chars[i]);
		}
		return total - glyphTracking[font];
	}

	/**
	 * Width of one character plus tracking, using the drawChars frame numbering. Named glyphs
	 * start at letterSpan+2, or at letterSpan - lowerSpan + 1 (that is, upperSpan+1) when
	 * remapped.
	 */
	public static final int measureChar(int font, char ch) {
		if (glyphData != null && font < glyphData.length) {
			boolean remapped = glyphRemapped[font];
			int frameIdx = 0;
			boolean isUpper = ch >= upperStart && ch <= upperEnd;
			boolean isLower = !isUpper && !remapped && (ch >= lowerStart && ch <= lowerEnd);
			if (!isUpper && !isLower) {
				for (int i = 0, len = extraChars.length; i < len; i++) {
					if (extraChars[i] == ch) {
						ch = extraCharMap[i];
						break;
					}
				}
			}
			if (remapped && (ch >= upperStart && ch <= upperEnd
					|| ch >= lowerStart && ch <= lowerEnd
					|| (lowerStart != 97 && ch >= 97 && ch <= 122))) {
				ch = mapGlyphChar(ch);
			}
			if (ch >= upperStart && ch <= upperEnd) {
				frameIdx = ch - upperStart;
			} else if (ch >= lowerStart && ch <= lowerEnd) {
				frameIdx = ch - lowerStart + upperSpan + 1;
				// Remapped entries have no lowercase block, so the index is moved back into the
				// uppercase block.
				if (remapped) {
					frameIdx -= upperSpan + 1;
				}
			} else {
				if (ch == 32 || ch == 160) {
					return glyphSpaceWidths[font] + glyphTracking[font];
				}
				for (int i = 0, len = glyphNames[font].length; i < len; i++) {
					if (glyphNames[font][i] == ch) {
						if (remapped) {
							frameIdx = i + letterSpan - lowerSpan + 1;
						} else {
							frameIdx = i + letterSpan + 2;
						}
						return glyphData[font][(frameIdx * 5) + 2] + glyphTracking[font];
					}
				}
			}
			return glyphData[font][(frameIdx * 5) + 2] + glyphTracking[font];
		}
		return -1;
	}

	/**
	 * Folds a lowercase code point onto uppercase by adding upperStart - lowerStart, and passes
	 * uppercase through unchanged. 962 goes to 931 explicitly because the plain shift would give
	 * 930.
	 */
	public static final char mapGlyphChar(char ch) {
		if (ch >= upperStart && ch <= upperEnd) {
			return ch;
		}
		if (ch == 962) {
			return 931;
		}
		return (char) (ch + upperStart - lowerStart);
	}

	/**
	 * Line height of an entry, or -1 when the entry is unknown.
	 */
	public static final int glyphAdvance(int font) {
		if (glyphAdvances != null && font < glyphAdvances.length) {
			return glyphAdvances[font];
		}
		return -1;
	}
}
