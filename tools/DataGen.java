import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the game's data files (string tables, resource pack, menu script) from their
 * readable sources. Run it from the repository root.
 */
public class DataGen {
    static final Path OUT = Path.of("src/main/resources");
    static final int STRING_COUNT = 115;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Files.createDirectories(OUT);
        writeStrings();
        writeResources();
        writeMenu();
        writeMesh3d();
    }

    static void save(String name, byte[] data) throws IOException {
        Files.write(OUT.resolve(name), data);
        System.out.println(name + ": " + data.length + " bytes");
    }

    // ---------------------------------------------------------------- strings

    static void writeStrings() throws IOException {
        writeLanguage("l0", "en-GB", "English", "tools/strings/en.txt");
        writeLanguage("l1", "nl-NL", "Nederlands", "tools/strings/nl.txt");
    }

    /** Code (5 chars), name, 115 offsets from the file start, then the strings in id order. */
    static void writeLanguage(String file, String code, String name, String source) throws IOException {
        List<String> lines = Files.readAllLines(Path.of(source), StandardCharsets.UTF_8);
        if (lines.size() != STRING_COUNT || code.length() != 5)
            throw new IllegalStateException(source + " has " + lines.size() + " lines, " + STRING_COUNT + " expected");
        Bytes head = new Bytes().utf(code).utf(name);
        Bytes body = new Bytes();
        int[] offsets = new int[STRING_COUNT];
        int start = head.size() + 4 * STRING_COUNT;
        for (int k = 0; k < STRING_COUNT; k++) {
            offsets[k] = start + body.size();
            body.utf(lines.get(k));
        }
        for (int offset : offsets) head.s32(offset);
        save(file, head.add(body.bytes()).bytes());
    }

    // -------------------------------------------------------------- resources

    /** Colours of the four building types, as the city screen draws them. */
    static final int[] TILE_COLORS = { -12357161, -2024952, -15618292, -2449664 };

    static void writeResources() throws Exception {
        Map<Integer, byte[]> res = new TreeMap<>();
        res.put(0, png(placeholder(48, 48, 0xF8E0A0)));
        Glyphs glyphs = glyphSheet("DejaVu Sans", 11);
        res.put(1, png(glyphs.sheet));
        res.put(2, glyphs.metrics);
        res.put(3, song());
        Font narrow = new Font("Nimbus Sans Narrow", Font.PLAIN, 10).deriveFont(AffineTransform.getScaleInstance(0.75, 1));
        res.put(15, png(digitStrip(5, 7, 0, "0123456789: /", narrow, 0xFFF4C0)));
        res.put(16, png(digitStrip(7, 11, 1, "0123456789+", new Font("DejaVu Sans Mono", Font.BOLD, 12), 0x202020)));
        res.put(17, png(digitStrip(7, 11, 1, "0123456789-", new Font("DejaVu Sans Mono", Font.BOLD, 12), 0xD01010)));
        // CityScreen's art as plain placeholders, in the sizes and frame layouts its drawing code reads;
        // each building type has four frames 17 wide, one per direction.
        res.put(21, png(placeholder(12, 38, 0x7D6E6E)));
        res.put(22, png(placeholder(60, 11, 0xFFD820)));
        res.put(23, png(placeholder(44, 20, 0xF8F0D8)));
        res.put(24, png(placeholder(28, 22, 0xE06010)));
        int[] buildingHeights = { 16, 18, 22, 20 };
        for (int type = 0; type < 4; type++)
            res.put(25 + type, png(placeholder(4 * 17, buildingHeights[type], TILE_COLORS[type])));
        res.put(29, png(cursorImage()));
        res.put(30, png(placeholder(192, 30, 0xC0A080)));
        res.put(31, png(placeholder(192, 28, 0xF02020)));
        for (int product = 0; product < 9; product++)
            res.put(71 + product, png(placeholder(24, 24, 0x2060E0)));

        int[] index = new int[91];
        Arrays.fill(index, -1);
        Bytes data = new Bytes();
        int start = 4 * index.length;
        for (Map.Entry<Integer, byte[]> e : res.entrySet()) {
            index[e.getKey()] = start + data.size();
            data.add(e.getValue());
        }
        index[90] = start + data.size();
        Bytes file = new Bytes();
        for (int offset : index) file.s32(offset);
        save("r0", file.add(data.bytes()).bytes());
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static BufferedImage image(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static Graphics2D pen(BufferedImage image) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        return g;
    }

    static Color rgb(int rgb) {
        return new Color(rgb);
    }

    /** A w x h rectangle filled in one colour: a placeholder for art that no file holds. */
    static BufferedImage placeholder(int w, int h, int rgb) {
        BufferedImage im = image(w, h);
        Graphics2D g = pen(im);
        g.setColor(rgb(rgb));
        g.fillRect(0, 0, w, h);
        return im;
    }

    /**
     * Cells of cellW x cellH side by side, one character each (a space leaves the cell empty).
     * The ink is centred in all but the cell's last column, which stays empty; digit tops are at row top.
     */
    static BufferedImage digitStrip(int cellW, int cellH, int top, String chars, Font font, int color) {
        BufferedImage im = image(cellW * chars.length(), cellH);
        Graphics2D g = pen(im);
        g.setFont(font);
        g.setColor(rgb(color));
        int baseline = top - ink(font, "0123456789")[2];
        for (int i = 0; i < chars.length(); i++) {
            String c = chars.substring(i, i + 1);
            int[] box = ink(font, c);
            if (box[1] < box[0]) continue;
            g.setClip(i * cellW, 0, cellW, cellH);
            g.drawString(c, i * cellW + (cellW - 1 - (box[1] - box[0] + 1)) / 2 - box[0], baseline);
        }
        return im;
    }

    /** Ink box {left, right, top, bottom} of the text relative to its pen position and baseline (left > right when blank). */
    static int[] ink(Font font, String text) {
        BufferedImage scratch = image(96, 64);
        Graphics2D g = pen(scratch);
        g.setFont(font);
        g.setColor(Color.BLACK);
        g.drawString(text, 16, 40);
        int[] box = { 99, -99, 99, -99 };
        for (int y = 0; y < scratch.getHeight(); y++)
            for (int x = 0; x < scratch.getWidth(); x++)
                if ((scratch.getRGB(x, y) >>> 24) != 0) {
                    box[0] = Math.min(box[0], x - 16);
                    box[1] = Math.max(box[1], x - 16);
                    box[2] = Math.min(box[2], y - 40);
                    box[3] = Math.max(box[3], y - 40);
                }
        return box;
    }

    /** Five 21x30 frames, an outline only, so that the building under the cursor stays visible. */
    static BufferedImage cursorImage() {
        BufferedImage im = image(105, 30);
        Graphics2D g = pen(im);
        g.setColor(Color.WHITE);
        for (int f = 0; f < 5; f++)
            g.drawRect(f * 21, 0, 20, 29);
        return im;
    }

    record Glyphs(BufferedImage sheet, byte[] metrics) {}

    /**
     * The glyph sheet and the metrics ImageFont reads: u8 n, n u8 char map entries, 8 u8
     * metrics, u8 glyph count, then per glyph s8 offset y, u8 x, short y, u8 advance, u8 height.
     * Glyphs: ASCII 0x20-0x7E, Latin-1 0xA0-0xFF, then the trade mark sign (the char map's last entry).
     */
    static Glyphs glyphSheet(String family, int size) throws IOException {
        StringBuilder chars = new StringBuilder();
        for (char c = 0x20; c <= 0x7E; c++) chars.append(c);
        for (char c = 0xA0; c <= 0xFF; c++) chars.append(c);
        chars.append('\u2122');
        Font font = new Font(family, Font.PLAIN, size);
        int n = chars.length();

        int[] inkLeft = new int[n], inkRight = new int[n], advance = new int[n];
        int top = 0, bottom = 0;
        FontMetrics fm = pen(image(1, 1)).getFontMetrics(font);
        for (int i = 0; i < n; i++) {
            int[] box = ink(font, chars.substring(i, i + 1));
            inkLeft[i] = box[0];
            inkRight[i] = box[1];
            if (box[1] >= box[0]) { top = Math.min(top, box[2]); bottom = Math.max(bottom, box[3]); }
            advance[i] = fm.charWidth(chars.charAt(i));
        }
        int cellH = bottom - top + 1;

        // Pack glyphs into rows of at most 256 pixels; each cell is as wide as its advance.
        int[] shift = new int[n], cellX = new int[n], cellY = new int[n], width = new int[n];
        int x = 0, y = 0, sheetW = 0;
        for (int i = 0; i < n; i++) {
            shift[i] = inkRight[i] < 0 ? 0 : Math.max(0, -inkLeft[i]);
            width[i] = Math.max(advance[i], inkRight[i] + 1 + shift[i]);
            if (x + width[i] > 256) { x = 0; y += cellH; }
            cellX[i] = x; cellY[i] = y;
            x += width[i];
            sheetW = Math.max(sheetW, x);
        }
        BufferedImage sheet = image(sheetW, y + cellH);
        Graphics2D g = pen(sheet);
        g.setFont(font);
        g.setColor(Color.BLACK);
        for (int i = 0; i < n; i++) {
            g.setClip(cellX[i], cellY[i], width[i], cellH);
            g.drawString(chars.substring(i, i + 1), cellX[i] + shift[i], cellY[i] - top);
        }

        int lineSpacing = cellH;
        Bytes m = new Bytes().u8(n);
        for (int i = 0; i < n; i++) m.u8(i);
        m.u8(0x20, 0x7E, 0x20, 0xA0, 0xFF, 0xA0 - 95, 0, lineSpacing);
        m.u8(n);
        for (int i = 0; i < n; i++) m.u8(0, cellX[i]).s16(cellY[i]).u8(width[i], cellH);
        return new Glyphs(sheet, m.bytes());
    }

    /** A short tune as a type 0 Standard MIDI File. */
    static byte[] song() throws Exception {
        int ppq = 96;
        Sequence seq = new Sequence(Sequence.PPQ, ppq);
        Track track = seq.createTrack();
        int microsPerQuarter = 500_000;
        track.add(new MidiEvent(new MetaMessage(0x51, new byte[] {
            (byte) (microsPerQuarter >> 16), (byte) (microsPerQuarter >> 8), (byte) microsPerQuarter }, 3), 0));
        track.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, 12, 0), 0));
        // note (MIDI number), length in eighths
        int[][] tune = { { 60, 1 }, { 64, 1 }, { 67, 2 }, { 65, 1 }, { 64, 1 }, { 62, 2 },
                         { 64, 1 }, { 67, 1 }, { 72, 2 }, { 71, 1 }, { 69, 1 }, { 67, 2 },
                         { 65, 1 }, { 62, 1 }, { 64, 1 }, { 60, 3 } };
        long tick = 0;
        for (int[] note : tune) {
            long length = note[1] * ppq / 2;
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, note[0], 90), tick));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, note[0], 0), tick + length - 4));
            tick += length;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MidiSystem.write(seq, 0, out);
        return out.toByteArray();
    }

    // ------------------------------------------------------------ menu script

    static final int SCREEN_COUNT = 23;
    /** Screen modes. */
    static final int MENU = 0, TEXT = 1, DIALOG = 2, INPUT = 3, GAME = 4, SCORES = 5, RESET = 6, BRANCH = 7;
    /** Command types (javax.microedition.lcdui.Command). */
    static final int OK = 4, BACK = 2;
    /** Action bits of a menu item or text screen. */
    static final int GO = 1, LINK = 2, SET = 4, PRESET = 32;

    /** DialogUi's values: panel, text, highlight bar, highlight text, title, frame, disabled text colours; line spacing; margin. */
    static final int[] DIALOG_VALUES = { 0xF0E8D0, 0x000000, 0xFFB040, 0x000000, 0x603000, 0x804000, 0x909090, 2, 6 };

    /** Letters of keys 0-9 for multi-tap text input. */
    static final String[] KEY_LETTERS = { " 0", ".,!?1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };

    static void writeMenu() throws IOException {
        Map<Integer, byte[]> screens = new TreeMap<>();
        screens.put(1, branch(5, 2, 3));
        screens.put(2, text(3, 4, 27, 23, GO | PRESET, new int[] { 5, 1 }, commands(5, OK, 7, BACK)));
        screens.put(3, action(GAME, 4, 4));
        screens.put(4, menu(4, 4, 0, commands(28, OK),
            item(1, 1, GO),
            item(2, 5, GO | PRESET).presets(10, 1),
            item(3, 6, GO),
            item(6, 7, GO),
            item(8, 8, GO).hiddenBy(6),
            item(12, 9, GO)));
        screens.put(5, action(SCORES, 4, 4));
        screens.put(6, menu(4, 4, 3, commands(28, OK, 7, BACK),
            item(13, 6, SET).options(3, 14, 15),
            item(16, 23, GO).hiddenBy(2),
            item(17, 10, GO),
            item(18, 11, GO)));
        screens.put(7, text(4, 4, 6, 19, 0, new int[0], commands(7, BACK)));
        screens.put(8, text(4, 4, 8, 20, LINK, new int[0], commands(5, OK, 7, BACK)));
        screens.put(10, input(6, 6, 17, 0, 0, GO, commands(5, OK, 7, BACK)));
        screens.put(11, menu(6, 6, 21, commands(28, OK, 7, BACK),
            item(9, 12, GO),
            item(10, 6, GO)));
        screens.put(12, action(RESET, 13, 6));
        screens.put(13, dialog(6, 6, 22));
        screens.put(23, header(MENU, 6, 6, 16, commands(4, OK, 7, BACK)).bytes());

        Bytes records = new Bytes();
        Map<Integer, Integer> recordAt = new TreeMap<>();
        for (Map.Entry<Integer, byte[]> e : screens.entrySet()) {
            recordAt.put(e.getKey(), records.size());
            records.add(e.getValue());
        }
        int recordsStart = 1 + 2 * SCREEN_COUNT + 4 * DIALOG_VALUES.length + 2;
        Bytes file = new Bytes().u8(SCREEN_COUNT);
        for (int s = 1; s <= SCREEN_COUNT; s++) {
            int record = recordAt.getOrDefault(s, recordAt.get(4));
            file.s16(recordsStart + record - (2 * s + 1));
        }
        for (int v : DIALOG_VALUES) file.s32(v);
        file.s16(records.size()).add(records.bytes());
        for (String letters : KEY_LETTERS) {
            file.u8(letters.length());
            for (char c : letters.toCharArray()) file.u8(c);
        }
        save("m", file.bytes());
    }

    /** Label id and command type pairs. */
    static int[] commands(int... labelTypePairs) {
        return labelTypePairs;
    }

    /** Mode 7: goes to targets[value of the setting]. */
    static byte[] branch(int setting, int... targets) {
        return new Bytes().u8(BRANCH, 0, setting).u8(targets).bytes();
    }

    /** Modes 4-6: handed to the game. */
    static byte[] action(int mode, int primary, int secondary) {
        return new Bytes().u8(mode, primary, secondary).bytes();
    }

    static byte[] dialog(int primary, int secondary, int text) {
        return new Bytes().u8(DIALOG, primary, secondary, 0).s16(text).bytes();
    }

    /** Mode, screens, size, title, background, no-title flag, commands. */
    static Bytes header(int mode, int primary, int secondary, int title, int[] commands) {
        Bytes b = new Bytes().u8(mode, primary, secondary, 0).s16(title).s32(-1).u8(0).u8(commands.length / 2);
        for (int i = 0; i < commands.length; i += 2) b.s16(commands[i]).u8(commands[i + 1]);
        return b;
    }

    static byte[] text(int primary, int secondary, int title, int text, int actions, int[] presets, int[] commands) {
        return header(TEXT, primary, secondary, title, commands).s16(text).u8(actions).u8(presets.length).u8(presets).bytes();
    }

    static byte[] input(int primary, int secondary, int title, int slot, int inputMode, int actions, int[] commands) {
        return header(INPUT, primary, secondary, title, commands).u8(slot, inputMode).u8(actions).u8(0).bytes();
    }

    record Item(int counter, int hideable, int text, int target, int actions, int setting, int[] labels, int[] presets) {
        Item hiddenBy(int counterId) { return new Item(counterId, 1, text, target, actions, setting, labels, presets); }
        Item options(int settingId, int... labelIds) { return new Item(counter, hideable, text, target, actions, settingId, labelIds, presets); }
        Item presets(int... settingValuePairs) { return new Item(counter, hideable, text, target, actions, setting, labels, settingValuePairs); }
    }

    static Item item(int text, int target, int actions) {
        return new Item(0, 0, text, target, actions, 0, new int[0], new int[0]);
    }

    static byte[] menu(int primary, int secondary, int title, int[] commands, Item... items) {
        int labels = 0, presets = 0;
        for (Item it : items) { labels += it.labels.length; presets += it.presets.length; }
        Bytes b = header(MENU, primary, secondary, title, commands).u8(items.length, labels, presets);
        for (Item it : items) {
            b.u8(it.counter, it.hideable).s16(it.text).s32(-1).u8(it.target, it.actions, it.labels.length);
            if (it.labels.length > 0) {
                b.u8(it.setting);
                for (int label : it.labels) b.s16(label);
            }
            b.u8(it.presets.length).u8(it.presets);
        }
        return b.bytes();
    }

    // ------------------------------------------------------------- 3D (.m3g)

    /**
     * 100: a JSR 184 .m3g file, uncompressed (Renderer3D reads it through Loader). Little-endian.
     * Objects by index: 1 header (a section of its own), 2 VertexArray, 3 VertexBuffer,
     * 4 TriangleStripArray, 5 Appearance, 6 Mesh (user ID 7: one triangle), 7 World (user ID 1,
     * its child: the Mesh).
     */
    static void writeMesh3d() throws IOException {
        int[] types = {0, 20, 21, 11, 3, 14, 22};
        java.nio.ByteBuffer[] o = new java.nio.ByteBuffer[7];
        for (int i = 0; i < 7; i++) o[i] = java.nio.ByteBuffer.allocate(64).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        for (int i = 1; i < 7; i++) o[i].putInt(i == 5 ? 7 : i == 6 ? 1 : 0).putInt(0).putInt(0); // Object3D: user ID, no animation tracks, no user parameters
        o[1].put(new byte[] {1, 3, 0}).putShort((short) 3).put(new byte[] {0, 0, 0, 1, 0, 0, 0, 1, 0}); // byte x3, raw, 3 vertices
        o[2].putInt(-1).putInt(2).putFloat(0).putFloat(0).putFloat(0).putFloat(1).putInt(0).putInt(0).putInt(0); // white; positions, bias, scale; no normals, colours, texcoords
        o[3].put(new byte[] {1, 0}).putInt(1).putInt(3); // implicit indices from (byte) 0; one strip of 3
        o[4].put((byte) 0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0); // layer; no compositing mode, fog, polygon mode, material; no textures
        for (int i = 5; i < 7; i++) o[i].put(new byte[] {0, 0, 1, 1, (byte) 255}).putInt(-1).put((byte) 0); // Transformable: none; Node: rendering, picking, alpha, scope, no alignment
        o[5].putInt(3).putInt(1).putInt(4).putInt(5); // vertex buffer; 1 submesh: index buffer, appearance
        o[6].putInt(1).putInt(6).putInt(0).putInt(0); // Group: 1 child, the Mesh; World: no active camera, no background
        int size = 12 + 30 + 13; // identifier, header section, the other section's fields
        for (int i = 1; i < 7; i++) size += 5 + o[i].position();
        o[0].put(new byte[] {1, 0, 0}).putInt(size).putInt(size).put((byte) 0); // version 1.0, no external references, sizes, empty authoring field
        java.nio.ByteBuffer f = java.nio.ByteBuffer.allocate(size).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        f.put(new byte[] {(byte) 0xAB, 'J', 'S', 'R', '1', '8', '4', (byte) 0xBB, 13, 10, 26, 10});
        for (int s = 0; s < 2; s++) { // section 0: the header; section 1: the rest
            int start = f.position();
            f.put((byte) 0).putInt(0).putInt(0); // uncompressed; the two lengths are set below
            for (int i = s; i < (s == 0 ? 1 : 7); i++) {
                o[i].flip();
                f.put((byte) types[i]).putInt(o[i].remaining()).put(o[i]);
            }
            f.putInt(start + 1, f.position() + 4 - start).putInt(start + 5, f.position() - start - 9);
            java.util.zip.Adler32 sum = new java.util.zip.Adler32();
            sum.update(f.array(), start, f.position() - start);
            f.putInt((int) sum.getValue());
        }
        if (f.hasRemaining()) throw new IllegalStateException("size");
        save("100", f.array());
    }

    /** Big-endian byte writer. */
    static class Bytes {
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(buffer);

        Bytes u8(int... values) {
            for (int v : values) {
                if (v < -128 || v > 255) throw new IllegalArgumentException("not a byte: " + v);
                buffer.write(v);
            }
            return this;
        }
        Bytes s16(int v) {
            if (v < Short.MIN_VALUE || v > Short.MAX_VALUE) throw new IllegalArgumentException("not a short: " + v);
            return put(() -> out.writeShort(v));
        }
        Bytes s32(int v) { return put(() -> out.writeInt(v)); }
        Bytes utf(String s) { return put(() -> out.writeUTF(s)); }
        Bytes add(byte[] data) { buffer.writeBytes(data); return this; }
        int size() { return buffer.size(); }
        byte[] bytes() { return buffer.toByteArray(); }

        private interface Write { void run() throws IOException; }
        private Bytes put(Write w) {
            try { w.run(); } catch (IOException e) { throw new RuntimeException(e); }
            return this;
        }
    }
}
