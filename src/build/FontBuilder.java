import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Builds the /font resource read by BitmapFont.readFontData from the text font source (src/res/font.txt).
 *
 * Source format: lines starting with ';' and blank lines are ignored; "advance N", "tracking N" and "space N" set the
 * line advance, the gap after each glyph and the width of a space; each glyph is a line "char X" followed by its rows
 * from the top of the cell, '#' a pixel and '.' empty, every row as long as the glyph is wide. Blank rows at the top and
 * bottom are trimmed (the top ones become the frame's yOffset). All 26 capitals A-Z are required; lower case is drawn
 * with the capitals (remapped font); every other glyph goes into the font's names in file order.
 *
 * Output: short fontCount (4); four image records (byte span 1, short length, PNG), fonts 0 and 2 white, 1 and 3
 * yellow (the focused / marked look); UTF extraChars ""; UTF extraCharMap ""; short 0 (no accent flags); short 0;
 * short 0; then per font: UTF names, short propCount, props 0 remapped, 1 frames, 2 tracking, 4 line advance,
 * 8 space width. Frames (x, y, w, h, yOffset): A-Z, one per names char, then 10 accent frames of an empty pixel, the
 * last with height 0 so TOP and VCENTER anchors are not shifted.
 */
public final class FontBuilder {

	/**
	 * Every font gets its own image record but the same names, frames and props, so FONT_COLOURS
	 * needs one entry per font.
	 */
	private static final int FONT_COUNT = 4;
	private static final int[] FONT_COLOURS = {0xFFFFFF, 0xFFD800, 0xFFFFFF, 0xFFD800};
	private static final int ACCENT_FRAMES = 10;
	/**
	 * Rows wrap at this width so a font of many glyphs grows downwards rather than past the
	 * 255-pixel limit checked below.
	 */
	private static final int MAX_ROW_WIDTH = 128;

	private static final class Glyph {
		final char ch;
		final List<String> rows = new ArrayList<>();
		int width, top, height; // width, first non-blank row, rows from top to last non-blank row
		int x, y;               // place in the image

		Glyph(char ch) {
			this.ch = ch;
		}
	}

	private FontBuilder() {
	}

	public static byte[] build(Path fontTxt) throws IOException {
		// -1 means not given: advance and space are then derived from the glyphs after parsing.
		// Tracking defaults to a 1-pixel gap.
		int advance = -1, tracking = 1, space = -1;
		List<Glyph> glyphs = new ArrayList<>();
		Glyph current = null;
		int lineNo = 0;
		for (String raw : Files.readAllLines(fontTxt, StandardCharsets.UTF_8)) {
			lineNo++;
			String line = raw.endsWith("\r") ? raw.substring(0, raw.length() - 1) : raw;
			if (line.trim().isEmpty() || line.startsWith(";")) {
				continue;
			}
			if (line.startsWith("char ")) {
				// Exactly one character must follow "char ", so "char AB" or a bare "char " is
				// rejected.
				if (line.length() != 6) {
					throw new IOException(fontTxt + ":" + lineNo + ": expected \"char X\" with one character");
				}
				current = new Glyph(line.charAt(5));
				glyphs.add(current);
			} else if (line.matches("[#.]+")) {
				if (current == null) {
					throw new IOException(fontTxt + ":" + lineNo + ": glyph row before any \"char\" line");
				}
				// Every row must be as wide as the glyph's first row, since measure takes the
				// width from that row.
				if (!current.rows.isEmpty() && current.rows.get(0).length() != line.length()) {
					throw new IOException(fontTxt + ":" + lineNo + ": rows of '" + current.ch + "' differ in width");
				}
				current.rows.add(line);
			} else {
				String[] parts = line.trim().split("\\s+");
				if (parts.length != 2) {
					throw new IOException(fontTxt + ":" + lineNo + ": cannot read \"" + line + "\"");
				}
				int value;
				try {
					value = Integer.parseInt(parts[1]);
				} catch (NumberFormatException e) {
					throw new IOException(fontTxt + ":" + lineNo + ": not a number: " + parts[1]);
				}
				switch (parts[0]) {
					case "advance":
						advance = value;
						break;
					case "tracking":
						tracking = value;
						break;
					case "space":
						space = value;
						break;
					default:
						throw new IOException(fontTxt + ":" + lineNo + ": unknown setting " + parts[0]);
				}
				// A setting closes the glyph, so rows after it fail until the next "char" line.
				current = null;
			}
		}

		// sort into frame order: A-Z, then the rest in file order
		Glyph[] letters = new Glyph[26];
		List<Glyph> others = new ArrayList<>();
		Set<Character> seen = new HashSet<>();
		for (Glyph g : glyphs) {
			if (!seen.add(g.ch)) {
				throw new IOException("glyph '" + g.ch + "' defined twice");
			}
			if (g.rows.isEmpty()) {
				throw new IOException("glyph '" + g.ch + "' has no rows");
			}
			// Capitals go to fixed slots, so frame i is always 'A' + i whatever order the file
			// gives them in.
			if (g.ch >= 'A' && g.ch <= 'Z') {
				letters[g.ch - 'A'] = g;
			} else if (g.ch >= 'a' && g.ch <= 'z' || g.ch == ' ' || g.ch == 160) {
				throw new IOException("glyph '" + g.ch + "' cannot be given (lower case uses the capitals; space is a setting)");
			} else {
				others.add(g);
			}
			// measure needs at least one row, which the check above guarantees; it throws if no
			// row has a pixel.
			measure(g);
		}
		List<Glyph> frames = new ArrayList<>();
		for (int i = 0; i < 26; i++) {
			if (letters[i] == null) {
				throw new IOException("capital " + (char) ('A' + i) + " is missing");
			}
			frames.add(letters[i]);
		}
		frames.addAll(others);
		StringBuilder names = new StringBuilder();
		for (Glyph g : others) {
			names.append(g.ch);
		}

		// pack the glyphs in rows, one empty pixel between glyphs and between rows
		int cellHeight = 0;
		for (Glyph g : frames) {
			// The cell reaches from the top down to the lowest inked row of any glyph, so one row
			// band holds every glyph at its own yOffset.
			cellHeight = Math.max(cellHeight, g.top + g.height);
		}
		int rowStep = cellHeight + 1;
		int px = 0, py = 0, imgW = 0;
		for (Glyph g : frames) {
			// The px > 0 test keeps a glyph wider than the limit from wrapping and leaving an
			// empty row band behind it.
			if (px > 0 && px + g.width > MAX_ROW_WIDTH) {
				px = 0;
				py += rowStep;
			}
			g.x = px;
			// The frame starts at the glyph's first inked row; the blank rows above it come back
			// as the yOffset when drawn.
			g.y = py + g.top;
			px += g.width + 1;
			imgW = Math.max(imgW, px);
		}
		// Example: cellHeight 7 gives rowStep 8, and two row bands end at py 8, so imgH is 16.
		int imgH = py + rowStep;
		// x and y are written as one byte each in the frame data.
		if (imgW > 255 || imgH > 255) {
			throw new IOException("font image " + imgW + "x" + imgH + " exceeds 255x255");
		}
		// an always empty pixel: the gap column after the first glyph, top row
		int emptyX = frames.get(0).width, emptyY = 0;

		if (advance <= 0) {
			// The default line advance is three pixels more than the cell: a cell of 7 gives 10.
			advance = cellHeight + 3;
		}
		if (space <= 0) {
			// The default space is the width of 'A', the first frame.
			space = frames.get(0).width;
		}
		checkByte("advance", advance);
		checkByte("tracking", tracking);
		checkByte("space", space);

		// Five bytes per frame (x, y, w, h, yOffset), with the accent frames after the glyph
		// frames.
		byte[] frameData = new byte[(frames.size() + ACCENT_FRAMES) * 5];
		int k = 0;
		for (Glyph g : frames) {
			checkByte("width of '" + g.ch + "'", g.width);
			checkByte("height of '" + g.ch + "'", g.height);
			frameData[k++] = (byte) g.x;
			frameData[k++] = (byte) g.y;
			frameData[k++] = (byte) g.width;
			frameData[k++] = (byte) g.height;
			frameData[k++] = (byte) g.top;
		}
		for (int a = 0; a < ACCENT_FRAMES; a++) {
			frameData[k++] = (byte) emptyX;
			frameData[k++] = (byte) emptyY;
			// Accent frames are one pixel wide and point at the empty pixel, so drawing one paints
			// nothing.
			frameData[k++] = 1;
			// drawChars adds the last accent frame's height (minus the accent y prop) to y for TOP / VCENTER anchors
			frameData[k++] = (byte) (a == ACCENT_FRAMES - 1 ? 0 : 1);
			frameData[k++] = 0;
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(FONT_COUNT);
		for (int f = 0; f < FONT_COUNT; f++) {
			byte[] png = renderPng(frames, imgW, imgH, FONT_COLOURS[f]);
			// The length goes out as an unsigned short, so 65535 bytes is the largest PNG a record
			// can carry.
			if (png.length > 0xFFFF) {
				throw new IOException("font image PNG too large: " + png.length);
			}
			out.writeByte(1); // span: one image per font
			out.writeShort(png.length);
			out.write(png);
		}
		out.writeUTF("");  // extraChars
		out.writeUTF("");  // extraCharMap
		out.writeShort(0); // accent flags
		out.writeShort(0);
		out.writeShort(0);
		for (int f = 0; f < FONT_COUNT; f++) {
			out.writeUTF(names.toString());
			// Five props follow: 0, 1, 2, 4 and 8.
			out.writeShort(5);
			out.writeByte(0); // remapped: capitals only
			out.writeBoolean(true);
			out.writeByte(1); // frames
			out.writeShort(frameData.length);
			out.write(frameData);
			out.writeByte(2); // tracking
			out.writeByte(tracking);
			out.writeByte(4); // line advance (after the frames, which set it from frame 0)
			out.writeByte(advance);
			out.writeByte(8); // space width
			out.writeByte(space);
		}
		out.flush();
		return bytes.toByteArray();
	}

	private static void measure(Glyph g) throws IOException {
		g.width = g.rows.get(0).length();
		int first = -1, last = -1;
		for (int r = 0; r < g.rows.size(); r++) {
			if (g.rows.get(r).indexOf('#') >= 0) {
				if (first < 0) {
					first = r;
				}
				last = r;
			}
		}
		if (first < 0) {
			throw new IOException("glyph '" + g.ch + "' is empty");
		}
		g.top = first;
		g.height = last - first + 1;
		// The top is written as the frame's one-byte yOffset.
		checkByte("y offset of '" + g.ch + "'", g.top);
	}

	private static void checkByte(String what, int value) throws IOException {
		// Values 0-127 read back the same whether the byte is read signed or unsigned.
		if (value < 0 || value > 127) {
			throw new IOException(what + " out of range: " + value);
		}
	}

	private static byte[] renderPng(List<Glyph> frames, int w, int h, int rgb) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); // starts fully transparent
		int argb = 0xFF000000 | rgb;
		for (Glyph g : frames) {
			for (int r = 0; r < g.height; r++) {
				// Starts at the first inked row to match g.y, skipping the trimmed blank rows.
				String row = g.rows.get(g.top + r);
				for (int c = 0; c < g.width; c++) {
					if (row.charAt(c) == '#') {
						img.setRGB(g.x + c, g.y + r, argb);
					}
				}
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		if (!ImageIO.write(img, "png", png)) {
			throw new IOException("no PNG writer");
		}
		return png.toByteArray();
	}
}
