import java.io.*;
import java.util.*;

/**
 * Writes the resources GameScreen reads (i, l, p, g0..g5, b0, s) into the directory args[0], as
 * big-endian data in the layout notes/resources.md gives. Art and sound are placeholders: flat
 * one-colour frames, silent Nokia tones, shapes made of a few rectangles.
 */
public class DataFiles {
    /**
     * Indexed by sound id 0..34. An id with no data keeps 0.
     */
    static final byte[] L = new byte[35];  // /i soundTypes: type of sound entry i
    /**
     * Layout: 0..51 key codes, 52..55 label group starts, 56..62 image group slots and the slot
     * total, 63..122 frame slots, 123..169 sound sections and slots, 170..236 menus, 237..250 menu
     * offsets, 251..378 item quadruples.
     */
    static final short[] F = new short[379];  // /i indexShorts
    /**
     * Layout: 0..2 label group byte offsets in /l, 3..37 sound byte offsets in /s, 38..72 sound
     * lengths, 73..210 the b0 directory, three ints per entry k = 0..45.
     */
    static final int[] B = new int[211];  // /i indexInts
    static File dir;

    public static void main(String[] args) throws IOException {
        // args[0] is required. mkdirs leaves an existing directory as it is, and the files in it
        // are overwritten.
        dir = new File(args[0]);
        dir.mkdirs();
        // Each of these steps fills part of L, F and B, so /i can only be written after all of
        // them.
        keysAndMenus();
        labels();
        sounds();
        images();
        blocks();
        DataOutputStream o = open("i");  // 35 + 2 * 379 + 4 * 211 = 1637 bytes
        o.write(L);
        for (short v : F) o.writeShort(v);
        for (int v : B) o.writeInt(v);
        o.close();
    }

    static DataOutputStream open(String name) throws IOException {
        return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(dir, name))));
    }

    static void set(int at, int... v) {
        // Values are cut to 16 bits. at + v.length must stay within 379.
        for (int i = 0; i < v.length; i++) F[at + i] = (short) v[i];
    }

    // ---- /i: keys and menus
    // Stored key code = MIDP keyCode + 20. A constant (n << 16) | o matches any code in F[o..o+n-1].
    static final int UP = 19, DN = 18, LT = 17, RT = 16, FIRE = 15, LSOFT = 14, RSOFT = 13, K0 = 68;
    static final int[][] KEYS = {  // {F offset, codes...}; F[10..14] are unused (0)
        {0, UP, K0 + 2},  // 131072 up
        {2, DN, K0 + 8},  // 131074 down
        {4, FIRE, LSOFT, K0 + 5, FIRE},  // 262148 select; F[4] is also the synthetic select
        {8, RSOFT, LSOFT},  // 131080 pause during play
        {15, RT, K0 + 6},  // 131087 list right (volume +)
        {17, LT, K0 + 4},  // 131089 list left (volume -)
        {19, LT, K0 + 4},  // 131091 carousel / score table: previous page
        {21, RT, K0 + 6},  // 131093 carousel / score table: next page
        {23, LT, K0 + 4, K0 + 1, K0 + 7},  // 262167 paddle left, initials previous slot
        {27, RT, K0 + 6, K0 + 3, K0 + 9},  // 262171 paddle right, initials next slot
        {31, FIRE, K0 + 5, UP, K0 + 2, K0},  // 327711 bricks: launch / serve
        {36, UP, K0 + 2, UP, K0 + 2},  // 262180 notes high pose, initials letter -1
        {40, FIRE, K0 + 5, LT, RT, K0 + 4, K0 + 6},  // 393256 notes middle pose
        {46, DN, K0 + 8, DN, K0 + 8},  // 262190 notes low pose, initials letter +1
        {50, FIRE, K0 + 5},  // 131122 jump: action
    };
    // Menus {id, type, title label, ...}: lists (type 0) go on with the item count and item ids.
    static final int[][] MENUS = {
        {0, 0, 55, 6, 1, 27, 21, 22, 23, 5},  // main: Play, High scores, Options, Help, About, Exit
        {1, 0, 19, 6, 24, 25, 26, 28, 18, 7},  // options: Sound, Volume, Vibration, Backlight,
                                               // Player names, Reset scores
        {2, 0, 18, 5, 12, 17, 25, 22, 13},  // pause: Continue, Restart, Volume, Help, Quit game
        {3, 1, 23, 1, 56},  // about: text label 56 (+ "\n\n" + label 57)
        {4, 1, 16, 1, 17},  // help: text label 17
        {6, 3, 26, 10, 0, 14},  // player names: up to 10, header = item 14
        {11, 2, 45}, {12, 2, 22}, {13, 2, 22},  // carousel, after game, score browser (custom)
    };
    // Items {id, type, value, state, label}; every other id is hidden (0, 0, 2, 34). Types:
    // 1 submenu, 2 action, 3 softkey action, 4 toggles options[value] (0 sound, 1 vibration,
    // 2 backlight), 5 volume. Value 1 on types 2 and 3 asks "label?" first.
    static final int[][] ITEMS = {
        {1, 3, 0, 0, 21},  {5, 2, 1, 0, 9},   {7, 2, 1, 0, 36},  {9, 2, 1, 0, 53},
        {12, 2, 0, 0, 13}, {13, 3, 1, 0, 15}, {14, 2, 0, 0, 32}, {15, 2, 0, 0, 3},
        {16, 2, 0, 0, 4},  {17, 3, 1, 0, 14}, {18, 3, 0, 0, 26}, {21, 1, 1, 0, 19},
        {22, 1, 4, 0, 16}, {23, 1, 3, 0, 23}, {24, 4, 0, 0, 37}, {25, 5, 0, 0, 0},
        {26, 4, 1, 0, 1},  {27, 3, 0, 0, 22}, {28, 4, 2, 0, 2},
    };

    static void keysAndMenus() {
        // The first int of each row is its F offset and the rest are codes. For example, {0, UP,
        // K0 + 2} puts 19 and 70 at F[0..1], which (2 << 16) | 0 = 131072 matches.
        for (int[] k : KEYS) set(k[0], Arrays.copyOfRange(k, 1, k.length));
        int off = 0;
        int[] where = new int[14];  // unused menu ids point at menu 0
        for (int[] m : MENUS) {
            where[m[0]] = off;
            for (int i = 1; i < m.length; i++) F[170 + off++] = (short) m[i];
        }
        // The menu area is F[170..236], 67 shorts. The menus listed take 45.
        if (off > 67) throw new IllegalStateException("menu area");
        // F[237 + id] gives a menu's start within the menu area.
        for (int m = 0; m < 14; m++) F[237 + m] = (short) where[m];
        // 32 slots of four shorts fill F[251..378]. The defaults go in first so the listed items
        // overwrite them, and item ids must be below 32.
        for (int i = 0; i < 32; i++) set(251 + 4 * i, 0, 0, 2, 34);
        for (int[] it : ITEMS) set(251 + 4 * it[0], it[1], it[2], it[3], it[4]);
    }

    // ---- /l
    // Groups: 0 = labels 0..52 (always loaded), 1 = 53..54 (start screen), 2 = 55..62 (main menu).
    // U+0014 starts a left-aligned line, U+0015 splits it into text and right-aligned value,
    // U+0016 starts a centred line, \n starts a paragraph, %n is a placeholder.
    static final String[] LABELS = {
        "Volume", "Vibration", "Backlight", "Yes", "No", "%1?", "Select", "Back", "Change",  // 0..8
        "Exit", "Resume", "On", "Off", "Continue", "Restart", "Quit game", "Help",  // 9..16
        "\u0016Bricks\n\u0014Move the paddle with 4 and 6 or left and right. 5 launches the"
            + " ball. Break every brick.\n\u0016Notes\n\u0014Bounce the notes back: 2 or up is"
            + " high, 5 is middle, 8 or down is low. Catch the flashing ones.\n\u0016Corners\n"
            + "\u0014Hit the lit corner: 4 and 7 on the left, 6 and 9 on the right.\n\u0016Jump\n"
            + "\u0014Press 5 as the runner passes each mark, then 5 again to jump.\n\u0016Keys\n"
            + "\u0014The right soft key pauses a game.",  // 17 help text
        "Pause", "Options", "Loading", "Play", "High scores", "About",  // 18..23
        "\u0014%1. %2\u0015%3", "Player", "Player names", "Start", "OK",  // 24 score line, 25..28
        "Delete", "OK", "Next", "Done", "Menu", "", "Again", "Reset scores",  // 29..36
        "Sound", "", "", "", "", "", "", "", "Select game",  // 37..45
        "Bricks", "Notes", "Corners", "Jump", "", "", "",  // 46..49 games, 50..52
        "Enable sound", "Skip",  // 53..54
        "Main menu", "\u0016Four mini-games\n\u0016Bricks, Notes, Corners and Jump: play them,"
            + " beat the high scores and enter your initials.",  // 55, 56 about text
        "Version 1.0", "", "", "", "", "Players: %1",  // 57..62
    };

    /**
     * F[52..55] hold the first label of groups 0..2 and then the end, 63.
     */
    static void labels() throws IOException {
        set(52, 0, 53, 55, 63);
        DataOutputStream o = open("l");
        // LABELS must hold at least 63 entries.
        for (int i = 0; i < 63; i++) {
            // B[g] is the byte offset of group g's first label. writeUTF adds a two-byte length,
            // so a label must encode to at most 65535 bytes.
            for (int g = 0; g < 3; g++) if (i == F[52 + g]) B[g] = o.size();
            o.writeUTF(LABELS[i]);
        }
        o.close();
    }

    // ---- /s
    // Sections {first id, count}: 0 common (loaded at start), 1 menu, 2..5 the games of pages 0..3.
    static final int[][] SECTIONS = {{0, 10}, {32, 3}, {10, 6}, {16, 5}, {21, 4}, {25, 7}};
    /**
     * These ids get no data: L, F[135 + id] and the length stay 0, but the offset is still
     * recorded.
     */
    static final List<Integer> UNUSED = Arrays.asList(6, 11, 29, 34);  // type 0, length 0

    static void sounds() throws IOException {
        // F[123..128] hold section counts, and F[129..134] hold the first ids.
        for (int s = 0; s < 6; s++) set(123 + s, SECTIONS[s][1]);
        for (int s = 0; s < 6; s++) set(129 + s, SECTIONS[s][0]);
        byte[] tone = silentTone();
        DataOutputStream o = open("s");
        int slot = 0;
        for (int i = 0; i < 35; i++) {  // in id order, so each section is one contiguous run
            // The offset is set before the skip, so an unused id points at the next sound's data.
            B[3 + i] = o.size();
            if (UNUSED.contains(i)) continue;
            L[i] = 2;  // Nokia tone in a sfxClips slot of its own
            // Slots count only sounds with data, so there are 31 slots, 0..30. Each used id gets
            // its own slot even though every tone is the same.
            F[135 + i] = (short) slot++;
            B[38 + i] = tone.length;
            o.write(tone);
        }
        o.close();
    }

    /** A Smart Messaging ringing tone (Nokia FORMAT_TONE) that holds a single 1/16 rest. */
    static byte[] silentTone() {
        // Bits go most significant first. The fields add up to 75 bits, padded to 80, so the tone
        // is 10 bytes; for example, 2 in 8 bits gives 00000010.
        int[] fields = {  // value, bit count
            2, 8,  // two commands:
            0x25, 7, 0, 1,  // ringing-tone programming '0100101', filler
            0x1D, 7, 1, 3, 0, 4,  // sound '0011101', basic song '001', empty title
            1, 8, 0, 3, 0, 2, 0, 4, 1, 8,  // one pattern: header '000', part A, no loop, 1 instruction
            1, 3, 0, 4, 4, 3, 0, 2,  // note '001': rest, 1/16, plain
            0, 8,  // command end; then zero bits up to a whole byte
        };
        StringBuilder bits = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2)
            for (int b = fields[i + 1] - 1; b >= 0; b--) bits.append((fields[i] >> b) & 1);
        while (bits.length() % 8 != 0) bits.append('0');
        byte[] r = new byte[bits.length() / 8];
        for (int i = 0; i < r.length; i++)
            r[i] = (byte) Integer.parseInt(bits.substring(8 * i, 8 * i + 8), 2);
        return r;
    }

    // ---- /p, /g0../g5
    // Frame f = {width, height, RGB}: a flat block of pixel index 1 (index 0 is transparent),
    // sized to where the code draws it. Each colour is a two-entry palette of its own in /p.
    static final int[][] FRAMES = {
        // group 0 (common): 0..2 screen border, 3, 4, 7 not drawn yet, 5 level clear, 6 miss or
        // game over, 8..11 carousel icons, 12 logo, 13 menu backdrop, 14 title banner
        {208, 6, 0x506890}, {32, 202, 0x506890}, {36, 202, 0x506890}, {1, 1, 0x808080},
        {1, 1, 0x808080}, {96, 20, 0x30C040}, {96, 20, 0xD02020}, {1, 1, 0x808080},
        {48, 48, 0x3D4ACE}, {48, 48, 0x20B030}, {48, 48, 0xA040C0}, {48, 48, 0xE0C020},
        {143, 14, 0xF08020}, {208, 208, 0x081830}, {200, 24, 0xE8D890},
        // group 1 (intro): 15..17 splash screens, 18 picture revealed in 118 tiles, 19 and 21
        // strips above the bars (a full block would hide their animation), 20 not drawn
        {144, 48, 0x2060C0}, {144, 48, 0x20A0A0}, {144, 48, 0xC06020}, {144, 70, 0xFFD040},
        {78, 4, 0xF0F0F0}, {1, 1, 0x808080}, {143, 4, 0xF0F0F0},
        // group 2 (bricks): 22 player, 23 sad, 24/25 cheering, 26..28 paddle, 29/30 serve flash
        {16, 56, 0x8050C0}, {16, 56, 0x606060}, {16, 56, 0xF0A000}, {16, 56, 0xF0D000},
        {26, 6, 0xC0C0C0}, {26, 6, 0xA0A0A0}, {26, 6, 0xE0E0E0}, {26, 37, 0xFFFFFF}, {26, 37, 0xFFE080},
        // group 3 (notes): poses 31 idle, 32 high, 33 middle, 34 low, 35 bad catch, 36/37
        // cheering; each stands on the ground at y 140
        {24, 57, 0x8050C0}, {24, 57, 0x3080F0}, {24, 57, 0x30B060}, {24, 44, 0xE08030},
        {24, 56, 0x606060}, {24, 55, 0xF0A000}, {24, 57, 0xF0D000},
        // group 4 (corners): 38 board, 39..44 body animation, arms 45 rest, 46 up, 47 down, 48 across
        {78, 78, 0x705030}, {34, 44, 0x3080F0}, {34, 44, 0x2868D0}, {34, 44, 0x3080F0},
        {34, 44, 0x2868D0}, {34, 44, 0x3080F0}, {34, 44, 0x2868D0},
        {47, 8, 0xF0C090}, {48, 37, 0xF0C090}, {51, 64, 0xF0C090}, {55, 8, 0xF0C090},
        // group 5 (jump): 49 take-off stand, 50..55 runner steps, 56..59 judge board
        {30, 37, 0x808080}, {18, 30, 0xE04040}, {18, 30, 0xC03030}, {18, 30, 0xE04040},
        {18, 30, 0xC03030}, {18, 30, 0xE04040}, {18, 30, 0xC03030},
        {30, 20, 0x40A0F0}, {30, 20, 0x40D0A0}, {30, 20, 0xF0D040}, {30, 20, 0xF06040},
    };
    /**
     * Frames of group g are f in [GROUP_START[g], GROUP_START[g + 1]). The last entry must equal
     * FRAMES.length, 60.
     */
    static final int[] GROUP_START = {0, 15, 22, 31, 38, 49, 60};  // first frame of groups 0..5

    static void images() throws IOException {
        List<Integer> colours = new ArrayList<Integer>();
        // Colours keep the order of first use, and a frame's palette is its colour's index in that
        // list. The count and the index are single bytes, so more than 255 colours would not fit.
        for (int[] fr : FRAMES) if (!colours.contains(fr[2])) colours.add(fr[2]);
        DataOutputStream p = open("p");
        p.writeByte(colours.size());
        for (int c : colours) {
            p.writeByte(2);  // entry 0 (transparent) is not stored
            // RGB 8-8-8 becomes 5-6-5 by dropping low bits. For example, 0x506890 gives 0x5000 |
            // 0x0340 | 0x12 = 0x5352.
            p.writeShort((c >> 8 & 0xF800) | (c >> 5 & 0x07E0) | (c >> 3 & 0x1F));
        }
        p.close();
        int slot = 0;
        for (int g = 0; g < 6; g++) {
            // F[56 + g] is the first image slot of group g.
            F[56 + g] = (short) slot;
            DataOutputStream o = open("g" + g);
            for (int f = GROUP_START[g]; f < GROUP_START[g + 1]; f++) {
                // For the largest frame, 208x208: 43264 pixels + 208 row bytes + 17 * 11 IDAT
                // blocks + 6 + 103 = 43768, under the 44876 limit.
                int w = FRAMES[f][0], h = FRAMES[f][1];
                boolean mirrored = f >= 45 && f <= 48;  // the right arm: transform 4 (mirror X)
                // The loader builds the PNG in one 44876-byte buffer, in IDAT blocks of <= 4087.
                if (w * h + h + 17 * ((w + 1) * h / 4087 + 1) + 3 * 2 + 103 > 44876)
                    throw new IllegalStateException("frame " + f);
                F[63 + f] = (short) slot;
                // Frames 45..48 take two slots each, the plain one and its mirror, so 60 frames
                // fill 64 slots.
                slot += mirrored ? 2 : 1;
                o.writeShort(w);
                o.writeShort(h);
                o.writeByte(colours.indexOf(FRAMES[f][2]));  // palette
                // One byte per pixel, all index 1.
                byte[] px = new byte[w * h];
                Arrays.fill(px, (byte) 1);
                o.write(px);
                o.write(mirrored ? new byte[] {1, 4} : new byte[] {0});  // variant count, transforms
            }
            o.close();
        }
        // F[62] is the slot total, and the check pins it to 64.
        F[62] = (short) slot;
        if (slot != 64) throw new IllegalStateException("slots " + slot);
    }

    // ---- /b0
    static final byte[] b0 = new byte[1 << 15];
    /**
     * Highest byte offset reached by put. Only b0[0..b0End) goes to the file.
     */
    static int b0End;

    /**
     * For example, put(62, 14) stores 00 00 00 0E at 62..65 and returns 66.
     */
    static int put(int off, int... ints) {  // big-endian ints at a byte offset; returns the end
        for (int v : ints)
            for (int s = 24; s >= 0; s -= 8) b0[off++] = (byte) (v >> s);
        b0End = Math.max(b0End, off);
        return off;
    }

    /** Puts ints at off and makes directory entry k (indexInts[73 + 3k..]) = (b0, off, len). */
    static int table(int k, int off, int len, int[] v) {
        // len is the space reserved and may exceed what the ints need; table 44 reserves 288 bytes
        // for 128. Offsets are placed by hand, so callers must keep tables from overlapping.
        if (4 * v.length > len) throw new IllegalStateException("table " + k);
        // 0 selects b0 as the data source.
        B[73 + 3 * k] = 0;
        B[74 + 3 * k] = off;
        B[75 + 3 * k] = len;
        return put(off, v);
    }

    static int[] centred(int n, String bitmap) {  // shape centred on the origin
        // -w / 2 truncates toward zero, so width 5 runs x -2..2 and height 6 runs y -3..2. The
        // first row sets the width.
        return shape(n, -bitmap.indexOf('/') / 2, -bitmap.split("/").length / 2, bitmap);
    }

    /**
     * Covers the '#' cells of a bitmap (rows split by '/', cell (0,0) at unit (x0,y0)) with at
     * most n rectangles {x,y,w,h}: for each uncovered cell in reading order it takes the
     * rectangle of '#' cells through it that covers most uncovered cells (the smaller one on a
     * tie). Unused rectangles stay (0,0,0,0).
     */
    static int[] shape(int n, int x0, int y0, String bitmap) {
        String[] rows = bitmap.split("/");
        // Every row must be as long as the first, or charAt throws.
        int h = rows.length, w = rows[0].length(), k = 0;
        boolean[][] done = new boolean[h][w];
        int[] r = new int[4 * n];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            if (rows[y].charAt(x) != '#' || done[y][x]) continue;
            int best = 0, bestArea = 0, bx = 0, by = 0, bx2 = 0, by2 = 0;
            // The 1x1 rectangle at (x, y) always gains 1, so some rectangle is always chosen.
            // Rectangles may overlap cells that are already covered.
            for (int ya = 0; ya <= y; ya++) for (int xa = 0; xa <= x; xa++)
                for (int yb = y; yb < h; yb++) for (int xb = x; xb < w; xb++) {
                    int gain = 0, area = (xb - xa + 1) * (yb - ya + 1);
                    for (int yy = ya; yy <= yb && gain >= 0; yy++) for (int xx = xa; xx <= xb; xx++) {
                        // gain -1 marks a rectangle holding a non-'#' cell and also ends the outer
                        // row loop.
                        if (rows[yy].charAt(xx) != '#') { gain = -1; break; }
                        if (!done[yy][xx]) gain++;
                    }
                    if (gain > best || gain == best && area < bestArea) {
                        best = gain; bestArea = area; bx = xa; by = ya; bx2 = xb; by2 = yb;
                    }
                }
            for (int yy = by; yy <= by2; yy++) for (int xx = bx; xx <= bx2; xx++) done[yy][xx] = true;
            // Throws only when an (n+1)th rectangle is needed.
            if (k == n) throw new IllegalStateException("over " + n + " rects: " + bitmap);
            System.arraycopy(new int[] {x0 + bx, y0 + by, bx2 - bx + 1, by2 - by + 1}, 0, r, 4 * k++, 4);
        }
        return r;
    }

    static int[] decode(String s, String letters, int... values) {  // digit, or letter -> value
        int[] v = new int[s.length()];
        for (int i = 0; i < v.length; i++) {
            int j = letters.indexOf(s.charAt(i));
            // Characters not in letters count as digits. For example, "1.?" with letters ".?" and
            // values 0, -1 gives {1, 0, -1}.
            v[i] = j < 0 ? s.charAt(i) - '0' : values[j];
        }
        return v;
    }

    // Font '0'..'9', 'A'..'Z', '.': 5x7 cells (x 0..4, y -4..2), 8 rects = 32 ints per glyph.
    static final String[] GLYPHS = {
        ".###./#...#/#...#/#...#/#...#/#...#/.###.", "..#../.##../..#../..#../..#../..#../.###.",
        ".###./#...#/....#/...#./..#../.#.../#####", ".###./#...#/....#/..##./....#/#...#/.###.",
        "...#./..##./.#.#./#..#./#####/...#./...#.", "#####/#..../####./....#/....#/#...#/.###.",
        "..##./.#.../#..../####./#...#/#...#/.###.", "#####/....#/...#./..#../.#.../.#.../.#...",
        ".###./#...#/#...#/.###./#...#/#...#/.###.", ".###./#...#/#...#/.####/....#/...#./.##..",
        ".###./#...#/#...#/#####/#...#/#...#/#...#", "####./#...#/#...#/####./#...#/#...#/####.",  // A B
        ".###./#...#/#..../#..../#..../#...#/.###.", "###../#..#./#...#/#...#/#...#/#..#./###..",  // C D
        "#####/#..../#..../####./#..../#..../#####", "#####/#..../#..../####./#..../#..../#....",  // E F
        ".###./#...#/#..../#.###/#...#/#...#/.###.", "#...#/#...#/#...#/#####/#...#/#...#/#...#",  // G H
        ".###./..#../..#../..#../..#../..#../.###.", "..###/...#./...#./...#./...#./#..#./.##..",  // I J
        "#...#/#..#./#.#../##.../#.#../#..#./#...#", "#..../#..../#..../#..../#..../#..../#####",  // K L
        "#...#/##.##/#.#.#/#...#/#...#/#...#/#...#", "#...#/#...#/##..#/#.#.#/#..##/#...#/#...#",  // M N
        ".###./#...#/#...#/#...#/#...#/#...#/.###.", "####./#...#/#...#/####./#..../#..../#....",  // O P
        ".###./#...#/#...#/#...#/#.#.#/#..#./.##.#", "####./#...#/#...#/####./#.#../#..#./#...#",  // Q R
        ".####/#..../#..../.###./....#/....#/####.", "#####/..#../..#../..#../..#../..#../..#..",  // S T
        "#...#/#...#/#...#/#...#/#...#/#...#/.###.", "#...#/#...#/#...#/#...#/#...#/.#.#./..#..",  // U V
        "#...#/#...#/#...#/#.#.#/#.#.#/##.##/#...#", "#...#/#...#/.###./..#../.###./#...#/#...#",  // W X
        "#...#/#...#/.#.#./..#../..#../..#../..#..", "#####/....#/...#./..#../.#.../#..../#####",  // Y Z
        "...../...../...../...../...../.##../.##..",  // .
    };
    // Bricks boards 9x5 of stages 0..9: '.' empty, 1..3 hits, '?' random 1..3.
    static final String[] BOARDS = {
        "........./.1111111./.1111111./........./.........",
        "........./111111111/1.1.1.1.1/111111111/.........",
        "222222222/1.......1/1.22222.1/1.......1/111111111",
        "..2...2../.21.1.12./211111112/.2.....2./..?...?..",
        "?????????/1.1.1.1.1/.2.2.2.2./3.......3/111111111",
        "333...333/2.2...2.2/111...111/...???.../...???...",
        "3.3.3.3.3/.2.2.2.2./3.3.3.3.3/.1.1.1.1./?.?.?.?.?",
        "222222222/3.......3/3.?????.3/3.......3/222222222",
        "333333333/2?2?2?2?2/222222222/1?1?1?1?1/111111111",
        "333333333/333333333/3???????3/222222222/222222222",
    };
    // Notes levels 0..5, a note per character: 1..5 type, 'r' random 1..5, 'q' random 1..4.
    static final String[] NOTES = {
        "111111111111222211112222", "11121112111211123111311132",
        "1213121312131213121312134125", "qqqq1234qqqq4321qqqq5qqqq1234q",
        "qqqqqqqq5qqqqqqqqqqqqqqqqqqq5qqq", "rrrrrrrrrrrrrrrrrrrrrrrrrrrrrrrr",
    };

    static void blocks() throws IOException {
        // Multi-tap characters of keys 0..9, then digitCharStart: start of each key's run, [10] = end.
        String[] keys = {" 0", ".,?!-'1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
        // The keys take 43 bytes in all, ending before the starts at b0[51..61]. Key d's
        // characters run from b0[b0[51 + d]] up to b0[b0[52 + d]].
        int at = 0;
        for (int d = 0; d < 10; d++) {
            b0[51 + d] = (byte) at;
            for (char c : keys[d].toCharArray()) b0[at++] = (byte) c;
        }
        b0[61] = (byte) at;
        // Intro tiles over frame 18 (144x70): 118 tiles of 14x7, 12 a row at x 12c on rows 0..7
        // and 11 a row at x 13c on rows 8..9, so they cover it; shown in a scattered order.
        int o = put(62, 14, 7, 118);
        for (int j = 0; j < 118; j++) {
            // 37 and 118 share no factor, so c runs through every tile exactly once. For example,
            // j = 1 gives tile 37, at x 12, y 21.
            int c = j * 37 % 118;
            // 96 is 8 rows of 12. For example, j = 3 gives c = 111, tile 15 of the lower rows, at
            // x 52, y 63.
            o = c < 96 ? put(o, 12 * (c % 12), 7 * (c / 12))
                    : put(o, 13 * ((c - 96) % 11), 7 * (8 + (c - 96) / 11));
        }
        // Notes game: notes centred on their position (the burst pushes rects off the centre).
        put(1338, centred(5, "..##./..#.#/..#../..#../###../###.."));  // type 1 quarter note
        // The quarter note at 1338 is placed with put and so has no directory entry. These tables
        // take entries 32..36.
        table(32, 8362, 112, centred(7, "..#../..#../#####/.###./.#.#./#...#"));  // type 5 star
        table(33, 8474, 80, centred(5, "..#./..##/..#./###./###."));  // life marker
        table(34, 8554, 112, centred(7, ".#####/.#...#/.#...#/.#...#/##..##/##..##"));  // type 2
        table(35, 8666, 96, centred(6, ".###./#...#/#...#/.###."));  // type 4 whole note
        table(36, 8762, 96, centred(6, "....#/....#/....#/.###./#..#./.##.."));  // type 3 half note
        table(25, 7610, 64, new int[] {-1, -1, 1, 1, 0, -1, 1, 1, -1, 0, 1, 1, 0, 0, 1, 1});  // debris
        table(37, 8858, 48, new int[] {-1, -3, 3, 7, -3, -1, 7, 3, -2, -2, 5, 5});  // corner target
        table(38, 8906, 64, new int[] {-1, -2, 3, 5, -2, -1, 5, 3});  // its inner part
        // Jump: meter pointer (tip at x 3, 18 px right at scale 6), the jumper in flight, landed.
        table(39, 8970, 80, shape(5, 0, -1, "##./###/##."));
        table(40, 9050, 80, centred(5, "...#./#####/#...#"));  // stretched
        table(41, 9130, 48, centred(3, ".#./###/#.#"));  // landed
        table(42, 9178, 112, centred(7, "#...#/.###./..#../..#../.#.#./.#.#."));  // arms up
        table(43, 9290, 112, centred(7, "..#../.##../#.#../..###/..#.#"));  // legs forward
        // Scenery at distance marks, drawn from y 40 down to the ground: a flag (pole, foot and
        // pennant) and a board on two posts.
        table(44, 9402, 288, new int[] {0, 0, 1, 20, -1, 19, 3, 1, 1, 0, 6, 1, 1, 1, 5, 1, 1, 2, 4, 1,
            1, 3, 3, 1, 1, 4, 2, 1, 1, 5, 1, 1});
        table(45, 9690, 256, shape(16, 0, 0, "#########/#.......#/#.......#/#########/#.......#/"
            + "#.......#/#.......#/#.......#/#.......#/#.......#"));
        // Bricks boards of stages 0..9 (k = 15..24) from 5810, notes levels 0..5 (k = 26..31).
        for (int s = 0; s < 10; s++)
            table(15 + s, 5810 + 180 * s, 180, decode(BOARDS[s].replace("/", ""), ".?", 0, -1));
        // Each board is 45 cells of 4 bytes, 180 in all, and stages 0..9 end at 7610, where the
        // debris begins. The notes levels follow at 7674.
        o = 7674;
        for (int n = 0; n < 6; n++)
            o = table(26 + n, o, 4 * NOTES[n].length(), decode(NOTES[n], "rq", -1, -2));
        // The notes levels take 24 + 26 + 28 + 30 + 32 + 32 = 172 ints, 688 bytes, ending exactly
        // at 8362, where table 32 starts. Table 45 ends at 9946.
        if (o > 8362 || b0End > 9946) throw new IllegalStateException("b0 layout");
        // Shared shapes appended at 9946 (k = 0..5): arrows, font, marker.
        int[][] shared = {
            {-1, 0, 1, 1, 0, -1, 1, 3, 1, -2, 1, 5},  // k=0 left arrow
            {1, 0, 1, 1, 0, -1, 1, 3, -1, -2, 1, 5},  // k=1 right arrow
            {2, -1, 1, 1, 1, 0, 3, 1, 0, 1, 5, 1},    // k=2 up arrow, over a glyph's columns 0..4
            {0, -1, 5, 1, 1, 0, 3, 1, 2, 1, 1, 1},    // k=3 down arrow, likewise
            new int[37 * 32],  // k=4 font: glyph i at ints 32i..32i+31
            {0, 0, 1, 1},  // k=5 carousel highlight marker
        };
        // Each glyph must fit in 8 rectangles or shape throws. The 37 glyphs fill 1184 ints.
        for (int i = 0; i < 37; i++) System.arraycopy(shape(8, 0, -4, GLYPHS[i]), 0, shared[4], 32 * i, 32);
        o = 9946;
        // Tables follow one another from 9946 with no gaps, each sized exactly to its ints.
        for (int k = 0; k < 6; k++) o = table(k, o, 4 * shared[k].length, shared[k]);
        DataOutputStream out = open("b0");  // 9946 + 4 * 48 + 4736 + 16 = 14890 bytes
        out.write(b0, 0, b0End);
        out.close();
    }
}
