/*
 * Turns the text sources in one directory into the binary resource files the game reads, written
 * into another directory. main sets the shared src and out paths first, because rows, write and
 * every writer resolve names against them. It then builds /l and /spr from images.txt, a few fixed
 * placeholder resources, the language and text files, the font through FontBuilder, and one layout
 * or script file per gN.txt or scN.txt source. Each body is composed on a DataOutputStream inside
 * bytes, so numbers are big-endian; only the WAV header fields written through le are
 * little-endian. Every image here is a generated single-colour PNG.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Builds the MIDlet's resources from the readable sources in src/res (see shared/FORMATS.md for what each reader
 * expects). Usage: java ResourceBuilder SRC_DIR OUT_DIR
 */
public final class ResourceBuilder {

    /**
     * Set by main before anything else runs; calling rows, write or a writer earlier fails with a
     * NullPointerException on resolve.
     */
    static Path src, out;

    public static void main(String[] args) throws IOException {
        src = Paths.get(args[0]);
        out = Paths.get(args[1]);
        Files.createDirectories(out);
        // The sixth row (index 5) also gives the card size for /spr, so images.txt needs at least
        // six rows.
        List<String[]> images = rows("images.txt");
        int[] card = size(images.get(5));
        writeImages(images);
        writeCards(card);
        // l0 is a short 0 and a byte 0; br0 is one 160x80 image record; i.png is a bare PNG with
        // no record header.
        write("l0", bytes(d -> { d.writeShort(0); d.writeByte(0); }));
        write("br0", bytes(d -> imageRecord(d, png(160, 80, 0x6080D0))));
        write("i.png", png(24, 24, 0x24469D));
        writeLanguages();
        write("font", FontBuilder.build(src.resolve("font.txt")));
        // Files.list keeps the directory open until closed, hence the try block. Sorting only
        // fixes the write order. The output name drops .txt, so g3.txt becomes g3 and sc12.txt
        // becomes sc12.
        try (var files = Files.list(src)) {
            for (Path p : (Iterable<Path>) files.sorted()::iterator) {
                String name = p.getFileName().toString();
                if (name.matches("g\\d+\\.txt")) write(name.replace(".txt", ""), layout(p));
                if (name.matches("sc\\d+\\.txt")) write(name.replace(".txt", ""), scripts(p));
            }
        }
    }

    /**
     * Lets a lambda that writes to a DataOutputStream throw IOException, which a standard
     * functional interface would not allow.
     */
    interface Body { void to(DataOutputStream d) throws IOException; }

    static byte[] bytes(Body body) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bo);
        body.to(d);
        d.flush();
        return bo.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(out.resolve(name), data);
    }

    /** The lines of a source file without comments and blank lines. */
    static List<String> lines(Path p) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(p, StandardCharsets.UTF_8)) {
            // Only lines whose first character is # are dropped; an indented # line stays, and
            // layout and scripts strip such comments themselves.
            if (!line.isBlank() && !line.startsWith("#")) result.add(line);
        }
        return result;
    }

    static List<String[]> rows(String name) throws IOException {
        List<String[]> result = new ArrayList<>();
        // Trimming first keeps the first field from being empty; the limit of 5 leaves any spaces
        // after the fourth field inside the fifth.
        for (String line : lines(src.resolve(name))) result.add(line.trim().split("\\s+", 5));
        return result;
    }

    static int[] size(String[] row) {
        // Fields 1 and 2 are width and height; field 0 is not read. A non-number throws
        // NumberFormatException.
        return new int[] { Integer.parseInt(row[1]), Integer.parseInt(row[2]) };
    }

    /** A plain rectangle of one colour, as PNG bytes. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        return png(img);
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        return bo.toByteArray();
    }

    /** An image record as GMIDlet.readImage reads it: byte span, short length, PNG. */
    static void imageRecord(DataOutputStream d, byte[] png) throws IOException {
        d.writeByte(1);
        // The reader masks this short with 0xFFFF, so a PNG must stay within 65535 bytes.
        d.writeShort(png.length);
        d.write(png);
    }

    /** /l: the images, the level count and the sound table of five silent sounds, ids 0-4. */
    static void writeImages(List<String[]> images) throws IOException {
        write("l", bytes(d -> {
            d.writeByte(images.size());
            d.writeByte(0);
            for (String[] row : images) {
                int[] s = size(row);
                // Field 3 is the colour in hex with no prefix, e.g. FF8000, parsed with radix 16.
                imageRecord(d, png(s[0], s[1], Integer.parseInt(row[3], 16)));
            }
            d.writeByte(15);
            // One WAV is built and its bytes repeated for all five sound entries, which differ
            // only in the id byte.
            byte[] wav = silentWav();
            d.writeShort(5);
            for (int id = 0; id < 5; id++) {
                d.writeByte(4);
                d.writeShort(wav.length);
                d.write(wav);
                d.writeByte(1); // MIME index: audio/x-wav
                d.writeShort(1);
                d.writeByte(id);
                d.writeShort(0);
            }
        }));
    }

    /** A tenth of a second of 8 kHz 8-bit mono silence. */
    static byte[] silentWav() throws IOException {
        // 800 samples at 8000 per second last 0.1 s; with the 44-byte header the WAV is 844 bytes.
        int n = 800;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        bo.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        // The RIFF size counts everything after these 8 bytes: 4 for WAVE, 24 for the fmt chunk, 8
        // for the data header, then the samples, so 36 + 800 = 836.
        le(bo, 36 + n, 4);
        bo.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        // fmt chunk: size 16, format 1 (PCM), 1 channel, 8000 samples/s, byte rate 8000 (8000 x 1
        // byte), block align 1, 8 bits per sample.
        le(bo, 16, 4); le(bo, 1, 2); le(bo, 1, 2); le(bo, 8000, 4); le(bo, 8000, 4); le(bo, 1, 2); le(bo, 8, 2);
        bo.write("data".getBytes(StandardCharsets.US_ASCII));
        le(bo, n, 4);
        // Unsigned 8-bit PCM centres on 128, so samples of 128 are silence.
        for (int i = 0; i < n; i++) bo.write(128);
        return bo.toByteArray();
    }

    static void le(ByteArrayOutputStream bo, int v, int count) {
        // Lowest byte first; write keeps only the low 8 bits of each shift, so 8000 (0x1F40) with
        // count 4 gives 40 1F 00 00.
        for (int i = 0; i < count; i++) bo.write(v >> (8 * i));
    }

    /**
     * /spr: one sheet of four card-sized blocks (face, back, empty-pile mark, power-up) and one animation,
     * the cards, with a frame for each code 0-72 (FORMATS.md "Cards").
     */
    static void writeCards(int[] card) throws IOException {
        int w = card[0], h = card[1];
        int[] colours = { 0xFFFFFF, 0x2040C0, 0x2E7D4A, 0xF0C020 };
        BufferedImage sheet = new BufferedImage(w * 4, h, BufferedImage.TYPE_INT_RGB);
        for (int b = 0; b < 4; b++) for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) sheet.setRGB(b * w + x, y, colours[b]);
        byte[] sheetPng = png(sheet);
        write("spr", bytes(d -> {
            // One sheet, its record, one animation, then what Animation.read takes: sheet index 0,
            // frame time 0 ms, 73 frames.
            d.writeByte(1);
            imageRecord(d, sheetPng);
            d.writeShort(1);
            d.writeByte(0);
            d.writeShort(0);
            d.writeShort(73);
            for (int code = 0; code < 73; code++) {
                // Codes 0-51 use the face block, 52 and 53 the back and empty-pile mark (code - 51
                // gives 1 and 2), 54-72 the power-up block; code 53 is cut from x = 2w.
                int block = code < 52 ? 0 : code < 54 ? code - 51 : 3;
                d.writeShort(block * w); d.writeShort(0); d.writeShort(w); d.writeShort(h); d.writeShort(0); d.writeShort(0);
            }
        }));
    }

    /** /lang, /text__CODE.txt and the blank flags /lp__CODE, /lps__CODE. */
    static void writeLanguages() throws IOException {
        List<String> codes = new ArrayList<>(), pairs = new ArrayList<>();
        // A line with '=' is a pair, any other a language code; pairs are written after all codes,
        // whatever their order in the file.
        for (String line : lines(src.resolve("lang.txt"))) (line.contains("=") ? pairs : codes).add(line.trim());
        write("lang", bytes(d -> {
            d.writeShort(codes.size());
            for (String c : codes) d.writeUTF(c);
            for (String pair : pairs) {
                int eq = pair.indexOf('=');
                // Split at the first '=', so a value may itself contain '='. No pair count is
                // written, only the code count.
                d.writeUTF(pair.substring(0, eq));
                d.writeUTF(pair.substring(eq + 1));
            }
        }));
        for (String code : codes) {
            // Source text_CODE.txt (one underscore) becomes text__CODE.txt (two).
            write("text__" + code + ".txt", texts(src.resolve("text_" + code + ".txt")));
            byte[] flag = png(60, 40, 0x7080A0), selected = png(60, 40, 0xFFD800);
            // Unlike imageRecord, the flag files carry no span byte: just the short length and the
            // PNG.
            write("lp__" + code, bytes(d -> { d.writeShort(flag.length); d.write(flag); }));
            write("lps__" + code, bytes(d -> { d.writeShort(selected.length); d.write(selected); }));
        }
    }

    /** Lines sN=text and mN=text become strings[N] and messages[N]; a two-character \n is a newline. */
    static byte[] texts(Path p) throws IOException {
        List<String> strings = new ArrayList<>(), messages = new ArrayList<>();
        for (String line : lines(p)) {
            int eq = line.indexOf('=');
            // Any first character other than 's' selects messages, not only 'm'.
            List<String> table = line.charAt(0) == 's' ? strings : messages;
            // The index is the text between the first character and the first '='; a line without
            // '=' makes substring throw StringIndexOutOfBoundsException.
            int index = Integer.parseInt(line.substring(1, eq).trim());
            while (table.size() <= index) table.add("");
            // Gaps before the index are empty strings and a repeated index keeps the last line;
            // s3=Hi alone gives "", "", "", Hi.
            table.set(index, line.substring(eq + 1).replace("\\n", "\n"));
        }
        return bytes(d -> {
            for (List<String> table : List.of(strings, messages)) {
                d.writeShort(table.size());
                for (String s : table) d.writeUTF(s);
            }
        });
    }

    /** A layout /gN: int count, then the ints of the source (whitespace separated, # comments). */
    static byte[] layout(Path p) throws IOException {
        List<Integer> values = new ArrayList<>();
        for (String line : lines(p)) {
            // Strips a trailing # comment; values split on spaces or commas, so "1, 2 3" gives
            // three values.
            String code = line.replaceAll("#.*", "").trim();
            if (!code.isEmpty()) for (String v : code.split("[\\s,]+")) values.add(value(v));
        }
        return bytes(d -> {
            d.writeInt(values.size());
            for (int v : values) d.writeInt(v);
        });
    }

    /** A number, or a sum of numbers joined by | (4096|13). */
    static int value(String v) {
        int result = 0;
        // Parts are ORed, not added: 4096|13 gives 4109 as the bits don't overlap, but 3|1 gives
        // 3. Integer.decode also reads 0x hex and leading-zero octal, so 010 is 8.
        for (String part : v.split("\\|")) result |= Integer.decode(part);
        return result;
    }

    /** A script file /scN: each source line is one script, its shorts; short count, then per script its byte size and shorts. */
    static byte[] scripts(Path p) throws IOException {
        List<List<Integer>> scripts = new ArrayList<>();
        for (String line : lines(p)) {
            String code = line.replaceAll("#.*", "").trim();
            if (code.isEmpty()) continue;
            List<Integer> script = new ArrayList<>();
            for (String v : code.split("[\\s,]+")) script.add(value(v));
            scripts.add(script);
        }
        return bytes(d -> {
            d.writeShort(scripts.size());
            for (List<Integer> script : scripts) {
                d.writeShort(script.size() * 2);
                for (int v : script) d.writeShort(v);
            }
        });
    }
}
