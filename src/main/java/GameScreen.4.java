import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] pixelBuffer;

    public static int frameCounter;
    public static int animFrame3;
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();

    public static byte[] readBuffer;

    public static byte[] dataBufferA;
    public static int animStep;
    public static int scrollOffset2;
    private static PlayerListener emptyPlayerListener;
    private static Player player;
    public static Font boldFontMedium;
    public static Font smallFont;
    public static int cursor;
    public static int clipW;
    public static int elapsed;
    public static boolean bannerVisible;
    public static int blinkStart;

    public static int[] cursorPos2;
    public static byte[] options;
    public static short[] frameIndexTable;
    public static boolean gameOver;
    public static boolean running;
    public static String[] labels;
    public static boolean[] keyStates;
    public static Graphics graphics;
    public static ByteArrayOutputStream memBuffer;
    public static DataOutputStream memWriter;
    public static ByteArrayInputStream inStream;
    public static DataInputStream inData;

    public static boolean inMenuMode;
    public static boolean gameRunning;
    public static boolean hasResult;
    public static boolean cheatEnabled;
    public static boolean demoMode;

    public static int[] buttonTimers;
    public static int[] buttonCounts;
    public static int itemCount;
    public static int focusedIndex;
    public static int lastVisibleIndex;
    public static int comboCount;
    public static int maxCombo;
    public static int bestScore;
    public static int gridCols;
    public static int visibleRows;
    public static String[] labels2;
    public static int highlightedLine;
    public static int cursorX;
    public static int lastKeyTime;
    public static int scrollRow;
    public static int gold;
    public static int ammo;
    public static int armor;
    public static int bonus;
    public static int focusIndex;
    // score table: [0..9] scores, [10..19] ranks, [20..29] extra value, [30..39] timestamps, [40..49] entry ids
    public static int[] keyMap;
    // [0..9] names, [10..19] extra text
    public static String[] letters;

    public static int cameraTileX;
    public static int cameraTileY;
    public static int listMax;
    public static int enemyCount;
    /**
     * Per-line anchor, or -65535 for a label/value line.
     */
    public static int[] enemyX;
    public static String[] enemyNames;
    public static String[] enemyLabels;
    /**
     * Per-line paragraph number, compared with bulletCount for highlighting.
     */
    public static byte[] enemyTypes;
    public static int bulletCount;
    public static int coinCount;
    public static boolean hasKey;
    public static int keyCount;
    public static int levelTimer;
    public static int bonusLevel;
    public static int doorCount;
    public static int chestCount;
    public static String dialogText2;
    public static Random random;
    public static short[] sineTable;


    /**
     * Draws into the 208x208 area. demoMode shows paged text and cheatEnabled an intro. Otherwise
     * comboCount picks the view: 0 the item list, 1 scrolling text, 2 a command, 3 the entry list.
     */
    private static void paintMenu()
    {
        final int n3 = 1024;
        setClipRect(0, 0, 208, 208);
        if (demoMode)
        {
            final int n4 = 57;
            refreshMenu();
            int n2;
            if (bonus > 0)
            {
                n2 = 1;
            }
            else
            {
                n2 = 0;
            }
            int n0;
            if (bonus < listMax - 1)
            {
                n0 = 1;
            }
            else
            {
                n0 = 0;
            }
            graphics.setColor(16777215);
            // bonus is the page index, so the page starts at bonus times the lines per page.
            drawTextLines(n3, 4, n4, bonus * cameraTileX);
            drawArrows(n2 != 0, n0 != 0);
            drawLabels(3, 4);
            return;
        }
        else if (cheatEnabled)
        {
            drawIntro();
            drawLabels(54, -1);
            return;
        }
        else
        {
            hasResult = true;
            refreshMenu();
            int n = 57;
            prepareMenuItems();
            int n7 = -1;
            int n5;
            if (itemCount > 0)
            {
                n5 = 7;
            }
            else if (inMenuMode)
            {
                n5 = 10;
            }
            else
            {
                n5 = 9;
            }
            switch (comboCount)
            {
                case 0:
                {
                    for (int i = bestScore; i < lastVisibleIndex && i - bestScore < visibleRows; ++i)
                    {
                        // Each item is four shorts from index 251 of frameIndexTable: kind, option
                        // index, disabled flag and label index.
                        final int n6 = buttonCounts[i] * 4;
                        final short a1 = frameIndexTable[251 + n6];
                        final short a2 = frameIndexTable[251 + (n6 + 1)];
                        final short a3 = frameIndexTable[251 + (n6 + 2)];
                        final short a4 = frameIndexTable[251 + (n6 + 3)];
                        String s = labels[a4];
                        int color = 5483007;
                        if (a1 == 4)
                        {
                            final String string = s + " : ";
                            if (options[a2] == 1)
                            {
                                s = string + labels[11];
                            }
                            else
                            {
                                s = string + labels[12];
                            }
                        }
                        int n8 = 104;
                        if (a1 == 5)
                        {
                            s += " : ";
                            final int n2 = getStringWidth(n3, s);
                            // Label and bar are centred together about x 104. A label 40 wide
                            // gives bar x 98 and label centre 78, so the pair spans 58..150.
                            final int n17 = 104 - (n2 + getItemWidth() >> 1) + n2;
                            n8 = n17 - (n2 >> 1);
                            // Option index 0 stands for the master volume in options[3], the one
                            // adjustVolume changes.
                            if (a2 == 0)
                            {
                                drawVolumeBar(n17, n, getItemWidth(), getFontHeight(n3), options[3]);
                            }
                            else
                            {
                                drawVolumeBar(n17, n, getItemWidth(), getFontHeight(n3), options[a2]);
                            }
                        }
                        if (a3 == 1)
                        {
                            color = 5592405;
                        }
                        else if (i == focusedIndex)
                        {
                            color = 16777215;
                            if (a1 == 4)
                            {
                                // n7 picks the left soft key label. For a volume item it is 11
                                // when muted and 12 otherwise.
                                n7 = 8;
                            }
                            else if (a1 == 5)
                            {
                                if (a2 == 0)
                                {
                                    n7 = (options[3] != 0 ? 1 : 0) + 11;
                                }
                                else
                                {
                                    n7 = (options[a2] != 0 ? 1 : 0) + 11;
                                }
                            }
                            else
                            {
                                n7 = 6;
                            }
                        }
                        cursor = 0;
                        graphics.setColor(color);
                        // 17 is TOP|HCENTER, so x 104 centres on the 208-pixel width.
                        drawStringWithBorder(n3, s, n8, n, 17);
                        if ((a1 == 5 || a1 == 6) && i == focusedIndex)
                        {
                            // n6 is a multiple of 4, so this reads the same label index as a4.
                            final int width = getStringWidth(n3, labels[frameIndexTable[251 + ((n6 >> 2) * 4 + 3)]] + ((a1 == 5) ? " : " : ""));
                            int n9 = 1;
                            if (a1 == 5)
                            {
                                n9 = getItemWidth();
                            }
                            drawSideArrows(true, true, width + n9 + 2 + 3, n);
                        }
                        n += getFontHeight(n3);
                    }
                    boolean b3;
                    boolean b4;
                    if (bestScore > 0)
                    {
                        b3 = true;
                    }
                    else
                    {
                        b3 = false;
                    }
                    // The down arrow shows while more than a window of rows remains from
                    // bestScore.
                    if (bestScore < lastVisibleIndex - visibleRows)
                    {
                        b4 = true;
                    }
                    else
                    {
                        b4 = false;
                    }
                    drawArrows(b3, b4);
                    drawLabels(n7, n5);
                    return;
                }
                case 1:
                {
                    graphics.setColor(5483007);
                    drawTextLines(n3, 4, 57, gridCols);
                    boolean b3 = false;
                    boolean b4 = false;
                    if (gridCols > 0)
                    {
                        b3 = true;
                    }
                    if (gridCols < enemyCount)
                    {
                        b4 = true;
                    }
                    drawArrows(b3, b4);
                    drawLabels(-1, n5);
                    return;
                }
                case 2:
                    handleCommand(buttonTimers[itemCount]);
                    return;
                case 3:
                {
                    final int n18 = 57;
                    int n19 = n18;
                    int n20 = scrollRow;
                    // scrollRow values -2 and -1 put header rows above the entries: the item
                    // title, then labels[62] with ammo filled in.
                    if (scrollRow == -2)
                    {
                        int color2;
                        if (highlightedLine == -2)
                        {
                            color2 = 16777215;
                        }
                        else
                        {
                            color2 = 5483007;
                        }
                        graphics.setColor(color2);
                        drawStringWithBorder(n3, labels[frameIndexTable[251 + (buttonCounts[0] * 4 + 3)]], 104, n18, 17);
                        n19 = n18 + getFontHeight(n3);
                        n20++;
                    }
                    if (scrollRow <= -1)
                    {
                        int color3;
                        if (highlightedLine == -1)
                        {
                            color3 = 16777215;
                        }
                        else
                        {
                            color3 = 5483007;
                        }
                        graphics.setColor(color3);
                        drawStringWithBorder(n3, replacePlaceholder(labels[62], "" + ammo, 1), 104, n19, 17);
                        n19 += getFontHeight(n3);
                        ++n20;
                    }
                    int i2;
                    if ((i2 = n20) < 0)
                    {
                        i2 = 0;
                    }
                    final int n21 = scrollRow + gold;
                    // Stops at armor rows, at the end of the gold-row window from scrollRow, or
                    // before the bottom edge.
                    while (i2 < armor && i2 < n21 && n19 < 207 - getFontHeight(0))
                    {
                        final int i3 = i2;
                        String s2;
                        // Rows at or past ammo have no stored text and show dashes.
                        if (i3 < ammo)
                        {
                            s2 = labels2[i3];
                        }
                        else
                        {
                            s2 = null;
                        }
                        // In cursorX mode 2 the highlighted row shows '_' as the typing cursor.
                        if (cursorX == 2 && i3 == highlightedLine)
                        {
                            s2 += '_';
                        }
                        else
                        {
                            if (s2 == null)
                            {
                                s2 = "--------";
                            }
                        }
                        int color4;
                        if (i3 == highlightedLine)
                        {
                            color4 = 16777215;
                        }
                        else
                        {
                            color4 = 5483007;
                        }
                        graphics.setColor(color4);
                        drawStringWithBorder(n3, s2, 104, n19, 17);
                        n19 += getFontHeight(n3);
                        ++i2;
                    }
                    int n23 = 28;
                    if (cursorX == 1)
                    {
                        if (highlightedLine == -2)
                        {
                            n23 = 6;
                        }
                        else
                        {
                            n23 = 8;
                        }
                    }
                    drawArrows(true, true);
                    if (cursorX != 1)
                    {
                        final int n22 = 29;
                        drawLabels(n23, n22);
                        return;
                    }
                    final int n22 = 7;
                    drawLabels(n23, n22);
                    return;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Only row 0 reacts, changing the master volume in options[3]. n == 100 toggles between 0 and
     * 64. Other positive n step up by 8 and wrap past 64 to 0, and zero or negative n step down
     * and wrap below 0 to 64. 64 + 8 still fits in a byte before the wrap check.
     */
    private static void adjustVolume(final int cursor, final int n) {
        if (cursor == 0)
        {
            if (n == 100)
            {
                if (options[3] > 0)
                {
                    options[3] = 0;
                }
                else
                {
                    options[3] = 64;
                }
            }
            else if (n > 0)
            {
                options[3] += 8;
                if (options[3] > 64)
                {
                    options[3] = 0;
                }
            }
            else
            {
                options[3] -= 8;
                if (options[3] < 0)
                {
                    options[3] = 64;
                }
            }
            // options[0] follows the level, so a level of 0 means sound off.
            if (options[3] == 0)
            {
                options[0] = 0;
            }
            else
            {
                options[0] = 1;
            }
            setVolume(options[3]);
            playSound(33, 1);
        }
    }

    private static int getItemWidth()
    {
        return 52;
    }

    /**
     * Draws 8 rising bars in width n3 and height n4 at (n, n2). Volume runs 0..64 and each lit bar
     * stands for 8, so volume 24 lights 3 bars.
     */
    private static void drawVolumeBar(final int n, final int n2, final int n3, final int n4, final int volume)
    {
        final int i = 8;
        // The bar pitch keeps 8 fraction bits. Width 52 gives 1664, or 6 pixels, so bars are 5
        // wide with a 1-pixel gap.
        final int n5 = n3 << 8;
        final int n6 = n5 / i;
        for (int j = 0; j < i; j++)
        {
            final int n7 = j + 1;
            if (volume * i >> 6 > j)
            {
                graphics.setColor(-1);
            }
            else
            {
                graphics.setColor(-12303292);
            }
            int n8;
            // Heights rise as (j+1)/9 of the inner height, bottom-aligned, and never drop below 1.
            if ((n8 = n7 * (n4 - 2) / (i + 1)) <= 0)
            {
                n8 = 1;
            }
            graphics.fillRect(n + (j * (n6 >> 8)), n2 + 1 + (n4 - 2 - n8), (n6 >> 8) - 1, n8);
        }
    }

    /**
     * Returns the row score n2 would take in slot n's table: the first row with a strictly lower
     * score, or -1 if it beats none. Against 900, 500, 500, 400, a score of 500 gives row 3.
     */
    private static int findScoreRank(final int n, final int n2) {
        int n3 = -1;
        // Only one slot's table is held at a time. A different slot, or a freed table, is read
        // from storage first.
        if (focusIndex != n || keyMap == null)
        {
            loadScores(n);
        }
        int n4 = 0;
        while (true)
        {
            final int n5 = n3;
            if (n4 >= 10)
            {
                break;
            }
            n3 = n5;
            if (n2 > keyMap[n4])
            {
                n3 = n4;
                break;
            }
            ++n4;
        }
        return n3;
    }

    /**
     * Puts score n2 into slot n's top-ten table with name s, extra value n3, entry id n4 and extra
     * text s2. Returns the row used, or -1 when the score beats no row. A tie goes below the
     * existing rows.
     */
    private static int insertScore(final int n, final String s, final int n2, final int n3, final int n4, final String s2) {
        if (focusIndex != n || keyMap == null)
        {
            loadScores(n);
        }
        int n6 = -1;
        int n8 = 0;
        while (n8 < 10)
        {
            if (n2 <= keyMap[n8])
            {
                ++n8;
                continue;
            }
            if (n4 == 0)
            {
                // Rows n8..8 move down one row in all five int columns and both string columns,
                // and row 9 falls off the table.
                for (int i = 8; i >= n8; --i)
                {
                    for (int j = 0; j < 5; ++j)
                    {
                        keyMap[i + 1 + j * 10] = keyMap[i + j * 10];
                    }
                    for (int k = 0; k < 2; ++k)
                    {
                        letters[i + 1 + k * 10] = letters[i + k * 10];
                    }
                }
            }
            else
            {
                // With a nonzero id, at most one row per id is kept, so the row with the same id
                // is looked up to be replaced.
                int n10 = -1;
                for (int l = 0; l < 10; ++l)
                {
                    if (keyMap[l + 40] == n4)
                    {
                        n10 = l;
                    }
                }
                if (n10 == -1)
                {
                    for (int n11 = 8; n11 >= n8; --n11)
                    {
                        for (int n12 = 0; n12 < 5; ++n12)
                        {
                            keyMap[n11 + 1 + n12 * 10] = keyMap[n11 + n12 * 10];
                        }
                        for (int n13 = 0; n13 < 2; ++n13)
                        {
                            letters[n11 + 1 + n13 * 10] = letters[n11 + n13 * 10];
                        }
                    }
                }
                else
                {
                    // the same entry already ranks higher: keep it
                    if (n10 < n8)
                    {
                        break;
                    }
                    if (n10 > n8)
                    {
                        // Only the rows between the new place and the old row shift, so the old
                        // row with this id is overwritten and nothing falls off the end. When n10
                        // equals n8 the row is overwritten in place.
                        for (int n14 = n10 - 1; n14 >= n8; --n14)
                        {
                            for (int n15 = 0; n15 < 5; ++n15)
                            {
                                keyMap[n14 + 1 + n15 * 10] = keyMap[n14 + n15 * 10];
                            }
                            for (int n16 = 0; n16 < 2; ++n16)
                            {
                                letters[n14 + 1 + n16 * 10] = letters[n14 + n16 * 10];
                            }
                        }
                    }
                }
            }
            // The rank is written as n8 here and rewritten by the rank pass below.
            keyMap[n8] = n2;
            keyMap[n8 + 10] = n8;
            keyMap[n8 + 20] = n3;
            keyMap[n8 + 30] = (int)(System.currentTimeMillis() / 1000L);
            keyMap[n8 + 40] = n4;
            letters[n8] = s;
            // writeUTF in saveScores throws on null, so missing extra text is stored as empty.
            letters[n8 + 10] = ((s2 == null) ? "" : s2);
            n6 = n8;
            break;
        }
        if (n6 < 0)
        {
            return -1;
        }
        // recompute ranks, equal scores share a rank
        int rank = 1;
        int previous = -1;
        for (int n18 = 0; n18 < 10; ++n18)
        {
            // Default rows have id 0, so they never share a rank, even with equal scores. Scores
            // 500, 500, 300 with nonzero ids get ranks 1, 1, 3.
            if (keyMap[n18] == previous && keyMap[n18 + 40] != 0)
            {
                keyMap[n18 + 10] = rank;
            }
            else
            {
                keyMap[n18 + 10] = n18 + 1;
                rank = n18 + 1;
                previous = keyMap[n18];
            }
        }
        saveScores();
        return n6;
    }

    /**
     * Reads the record named "420" plus the slot number as 50 ints, then 20 UTF strings, in the
     * order saveScores writes them. With no record, the defaults are built and saved, and false is
     * returned.
     */
    private static boolean loadScores(final int focusIndex) {
        if (keyMap == null)
        {
            keyMap = new int[50];
            letters = new String[20];
        }
        // Set before reading, so the table counts as this slot's on every path.
        GameScreen.focusIndex = focusIndex;
        final byte[] bytes;
        if ((bytes = readRecord(new StringBuffer("420").append(GameScreen.focusIndex).toString())) != null) {
            try
            {
                inStream = new ByteArrayInputStream(bytes);
                inData = new DataInputStream(inStream);
                for (int i = 0; i < keyMap.length; ++i)
                {
                    keyMap[i] = inData.readInt();
                }
                for (int j = 0; j < letters.length; ++j)
                {
                    letters[j] = inData.readUTF();
                }
                inStream = null;
                inData = null;
                return true;
            }
            catch (final Exception ex)
            {
                return true;
            }
        }
        resetScores(focusIndex);
        return false;
    }

    /**
     * Writes the table under the current slot's record. A negative slot saves nothing and returns
     * false, and so does any write error.
     */
    private static boolean saveScores()
    {
        boolean b = false;
        if (focusIndex < 0)
        {
            return false;
        }
        try
        {
            memBuffer = new ByteArrayOutputStream();
            memWriter = new DataOutputStream(memBuffer);
            for (int i = 0; i < keyMap.length; ++i)
            {
                memWriter.writeInt(keyMap[i]);
            }
            for (int j = 0; j < letters.length; ++j)
            {
                memWriter.writeUTF(letters[j]);
            }
            final byte[] byteArray = memBuffer.toByteArray();
            memBuffer = null;
            memWriter = null;
            return writeRecord(new StringBuffer("420").append(focusIndex).toString(), byteArray);
        }
        catch (final Exception ex)
        {
            return b;
        }
    }

    /**
     * Overwrites all four slots 0..3 with default tables, then restores the current slot number.
     */
    private static void loadAllScoreSlots()
    {
        final int focusIndex = GameScreen.focusIndex;
        for (int i = 0; i < 4; ++i)
        {
            resetScores(i);
        }
        GameScreen.focusIndex = focusIndex;
    }

    /**
     * Fills the slot with ten default rows (ranks 1..10, id 0, empty extra text) and saves them at
     * once.
     */
    private static void resetScores(final int focusIndex) {
        if (keyMap == null)
        {
            keyMap = new int[50];
            letters = new String[20];
        }
        GameScreen.focusIndex = focusIndex;
        for (int i = 0; i < 10; ++i)
        {
            keyMap[i + 10] = i + 1;
            keyMap[i] = computeScore(focusIndex, i);
            keyMap[i + 20] = getDefaultValue();
            letters[i] = getTitleText();
            keyMap[i + 40] = 0;
            keyMap[i + 30] = (int)(System.currentTimeMillis() / 1000L);
            letters[i + 10] = "";
        }
        saveScores();
    }

    /**
     * Once freed, the table is read back from storage on the next score lookup.
     */
    private static void releaseScoreTables()
    {
        if (keyMap != null)
        {
            for (int i = 0; i < 20; ++i)
            {
                letters[i] = null;
            }
            keyMap = null;
            letters = null;
        }
    }

    private static String serializeScores(final int n)
    {
        if (focusIndex != n)
        {
            loadScores(n);
        }
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 10; ++i)
        {
            sb.append('\u0014').append(keyMap[i + 10]).append(' ').append(letters[i]).append('\u0015').append(keyMap[i]);
        }
        return sb.toString();
    }

    /**
     * Word-wraps dialogText2 in font bonusLevel into at most 160 lines of width doorCount, paged
     * by height chestCount. When b is true, the arguments are kept. Lines go to enemyNames, with
     * their anchor in enemyX and their paragraph number in enemyTypes.
     */
    private static void layoutText(final int bonusLevel, final String dialogText2, final int doorCount, final int chestCount, final boolean b) {
        if (b)
        {
            GameScreen.bonusLevel = bonusLevel;
            GameScreen.dialogText2 = dialogText2;
            GameScreen.doorCount = doorCount;
            GameScreen.chestCount = chestCount;
        }
        int pos = 0;
        int lineStart = -1;
        int lastSpace = -1;
        int anchor = 17;
        for (int i = 0; i < 160; ++i)
        {
            enemyNames[i] = null;
            enemyLabels[i] = null;
        }
        System.gc();
        levelTimer = doorCount;
        // Lines per page, at least 1. For example, height 100 with a 14-pixel font gives 7.
        cameraTileX = chestCount / getFontHeight(bonusLevel);
        if (cameraTileX < 1)
        {
            cameraTileX = 1;
        }
        cameraTileY = 0;
        String label = null;
        int labelEnd = -1;
        boolean hasText = false;
        // -1 matches no paragraph, so no line is highlighted after a fresh layout.
        bulletCount = -1;
        int paragraph = 0;
        int curTime = (int)System.currentTimeMillis();
        // drawTextLines draws nothing while this is false, so half-built line tables are never
        // shown.
        hasKey = false;
        for (; pos < dialogText2.length(); ++pos)
        {
            // During long layouts the loading bar is redrawn at most every 250 ms, except in menu
            // mode while the game runs.
            if ((!inMenuMode || !gameRunning && inMenuMode) && (int)(System.currentTimeMillis() - curTime) > 250)
            {
                showLoadingBar();
                curTime = (int)System.currentTimeMillis();
            }
            boolean breakLine = true;
            boolean splitWord = false;
            int lineEnd = pos;
            int nextAnchor = -1;
            char c;
            if ((c = dialogText2.charAt(pos)) == '\n')
            {
                paragraph++;
            }
            else if (c == '\u0014')
            {
                nextAnchor = 20;
            }
            else if (c == '\u0016')
            {
                nextAnchor = 17;
            }
            else if (c == '\u0015')
            {
                // first separator on a left-aligned line splits it into label and value
                if (anchor == 20 && labelEnd < 0)
                {
                    label = dialogText2.substring(lineStart + 1, pos);
                    labelEnd = pos;
                    breakLine = false;
                    c = ' ';
                }
                else
                {
                    nextAnchor = 24;
                }
            }
            else
            {
                hasText = true;
                breakLine = false;
            }
            // A control character before any text sets the anchor of the current line and is
            // skipped. After text it ends the line, and its anchor takes effect on the next one.
            if (!hasText && nextAnchor != -1)
            {
                anchor = nextAnchor;
                breakLine = false;
                nextAnchor = -1;
                lineStart++;
            }
            else if (!breakLine && getStringWidth(bonusLevel, dialogText2.substring(lineStart + 1, pos + 1)) >= levelTimer)
            {
                breakLine = true;
                if (labelEnd >= 0)
                {
                    lineEnd = labelEnd;
                    labelEnd = -1;
                    nextAnchor = 24;
                }
                else if (lastSpace != -1)
                {
                    lineEnd = lastSpace;
                }
                else
                {
                    lineEnd = pos - 1;
                    splitWord = true;
                }
            }
            if (c == ' ')
            {
                lastSpace = pos;
            }
            if (!breakLine && pos == dialogText2.length() - 1)
            {
                breakLine = true;
                lineEnd = dialogText2.length();
            }
            if (breakLine)
            {
                if (labelEnd >= 0)
                {
                    enemyNames[cameraTileY] = label;
                    enemyLabels[cameraTileY] = dialogText2.substring(labelEnd + 1, lineEnd);
                    enemyX[cameraTileY] = -65535;
                    labelEnd = -1;
                }
                else
                {
                    enemyNames[cameraTileY] = dialogText2.substring(lineStart + 1, lineEnd);
                    enemyX[cameraTileY] = anchor;
                }
                // The loop's ++pos resumes after lineEnd, which drops the space at a break. For a
                // cut word, lineStart steps back so the carried character starts the next line.
                lineStart = lineEnd;
                pos = lineEnd;
                if (splitWord)
                {
                    lineStart--;
                }
                cameraTileY++;
                lastSpace = -1;
                hasText = false;
                if (nextAnchor != -1)
                {
                    anchor = nextAnchor;
                }
                // The entry is filled for the line about to start, so each line carries the count
                // of newlines before it.
                enemyTypes[cameraTileY] = (byte)paragraph;
                int stringWidth;
                // keyCount only grows here, tracking the widest line laid out.
                if ((stringWidth = getStringWidth(bonusLevel, enemyNames[cameraTileY - 1])) > keyCount)
                {
                    keyCount = stringWidth;
                }
            }
        }

        // Page count is rounded up, so 23 lines at 7 per page gives 4.
        listMax = 0;
        while (listMax * cameraTileX < cameraTileY) {
            ++listMax;
        }
        // This is the last top line when scrolling by single lines. It is negative when the text
        // fits on one page.
        enemyCount = cameraTileY - cameraTileX;
        hasKey = true;
        gameOver = false;
        System.gc();
    }

    /**
     * Draws one page starting at line n4 in font n, with the left edge at n2 and the top at n3.
     * Centred and right-aligned lines shift by half or all of the width levelTimer.
     */
    private static void drawTextLines(final int n, final int n2, final int n3, final int n4)
    {
        if (!hasKey)
        {
            return;
        }
        int y = n3;
        final int color = graphics.getColor();
        for (int i = n4; i < n4 + cameraTileX && i < cameraTileY; ++i)
        {
            if (i >= 0 && i < 160)
            {
                int anchor = enemyX[i];
                int n7 = n2;
                boolean b = false;
                // label/value line: label on the left, value right-aligned
                if (anchor == -65535)
                {
                    anchor = 20;
                    b = true;
                }
                if ((anchor & 0x1) != 0x0)
                {
                    n7 = n2 + (levelTimer >> 1);
                }
                if ((anchor & 0x8) != 0x0)
                {
                    n7 = n2 + levelTimer;
                }
                // Lines of paragraph bulletCount use colour coinCount. The rest use the colour set
                // before the call, which is restored at the end.
                if (enemyTypes[i] == bulletCount)
                {
                    graphics.setColor(coinCount);
                }
                else
                {
                    graphics.setColor(color);
                }
                drawStringWithBorder(n, enemyNames[i], n7, y, anchor);
                if (b)
                {
                    drawStringWithBorder(n, enemyLabels[i], n7 + levelTimer, y, 24);
                }
                y += getFontHeight(n);
            }
        }
        graphics.setColor(color);
    }

    private static int abs(final int n) {
        if (n < 0)
        {
            return -n;
        }
        return n;
    }

    private static int randomPositive() {
        if (random == null)
        {
            random = new Random();
        }
        return abs(random.nextInt());
    }

    /**
     * Builds sineTable once, with one entry per degree and 16384 standing for 1.0. So
     * sineTable[90] is 16384 and sineTable[270] is -16384.
     */
    private static void initSineTable()
    {
        if (GameScreen.sineTable != null)
        {
            return;
        }
        // first quadrant by the cosine recurrence in fixed point, the rest by symmetry
        final int[] array = new int[360];
        // The cosine recurrence holds values with 1.0 as 2^30. n starts as cos 0 and n2 as cos 1
        // degree.
        long n = 1073741824L;
        long n2 = 1073578287L;
        array[0] = (int)(n >> 14);
        array[1] = (int)(n2 >> 14);
        for (int i = 2; i < 90; ++i)
        {
            // This is cos(i) = 2*cos(1)*cos(i-1) - cos(i-2). The constant is 2*cos(1 degree)
            // scaled by 2^30, and the shift by 14 brings each value to a scale where 1.0 is 65536.
            final long n3 = (n2 * 2147156574L >> 30) - n;
            array[i] = (int)(n3 >> 14);
            n = n2;
            n2 = n3;
        }
        // cos 90 is exactly 0. The second quadrant mirrors the first with the sign flipped.
        array[90] = 0;
        for (int j = 89; j > 0; --j)
        {
            array[j + 90] = -array[90 - j];
        }
        // cos 180 is exactly -1.0. The last two quadrants mirror the first two.
        array[180] = -65536;
        for (int k = 179; k > 0; --k)
        {
            array[k + 180] = array[180 - k];
        }
        sineTable = new short[360];
        for (int l = 0; l < 360; ++l)
        {
            // Uses sin(l) = cos(l + 270). Shifting by 2 more moves 1.0 to 16384, so the full range
            // -16384..16384 fits in a short.
            sineTable[l] = (short)(array[(l + 270) % 360] >> 2);
        }
    }

    /**
     * Mixes colour n toward n2 with weight n3 out of 256. Red and blue share one multiply in the
     * 0xFF00FF lanes and green gets its own, since an 8-bit channel times at most 256 needs only 8
     * more bits. Blending 0xFF0000 with 0x0000FF at 128 gives 0x7F007F.
     */
    private static int blendColor(final int n, final int n2, final int n3) {
        final int n4 = n & 0xFF00FF;
        final int n5 = n4 * (256 - n3) + (n2 & 0xFF00FF) * n3 & 0xFF00FF00;
        return (n5 | (0xFF00 & n) * (256 - n3) + (0xFF00 & n2) * n3 & 0xFF0000) >> 8;
    }

    static {
        readBuffer = new byte[4096];
        dataBufferA = new byte[44876];
        emptyPlayerListener = new PlayerListener() {
            public final void playerUpdate(final Player player, final String s, final Object o) {
            }
        };
        // MIDP constants: proportional bold medium, and system plain small.
        boldFontMedium = Font.getFont(64, 1, 0);
        smallFont = Font.getFont(0, 0, 8);
        clipW = 208;
        cursorPos2 = new int[4];
        running = true;
        labels = new String[63];
        keyStates = new boolean[20];
        buttonTimers = new int[5];
        buttonCounts = new int[6];
        // 160 is the line limit that layoutText and drawTextLines assume.
        enemyX = new int[160];
        enemyNames = new String[160];
        enemyLabels = new String[160];
        enemyTypes = new byte[160];
    }
}
