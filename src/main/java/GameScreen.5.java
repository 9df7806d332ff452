import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] intBuffer;
    public static int keyState;
    public static int coinCount;
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static byte[] readBuffer = new byte[4096];
    public static int bonus;
    public static byte[] dataBufferB = new byte[11219 * 4];
    public static int gridCols;
    public static Image imageCache[] = new Image[64];
    private static boolean[] sectionLoaded;
    private static VolumeControl volumeControl;
    private static Sound sfxClips[];
    private static boolean audioReady = false;
    public static Font boldFontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int textCursor;
    public static int cachedFontFrame = -1;
    public static Graphics cachedGraphics = null;
    public static int currentTime;
    public static int elapsed;
    public static int lastKeyTime;
    public static int frameDelta;
    public static boolean arrowsVisible;
    public static int spareTicks;
    public static boolean hasResult;
    public static int[] cursorPos2 = new int[4];
    public static byte options[];
    public static short frameIndexTable[];
    public static boolean gameOver;
    public static boolean inputReady;
    public static boolean running = true;
    public static String labels[] = new String[63];
    public static boolean keyStates[] = new boolean[20];
    public static Graphics graphics;
    public static boolean isFocused;
    public static boolean isDirty;
    public static GameScreen instance;
    public static boolean redrawRequested;
    public static boolean actionPending;
    public static int boxVisible;
    public static int boxTile;
    public static int enemyCount;
    public static int cursorX;
    public static int cursorY;
    public static int cursorX4;
    public static int cursorY4;
    public static int cameraTileY;
    public static int caretPos;
    public static int offsetC;
    public static int offsetB;
    public static int bonusTimer2;
    public static int coins;
    public static int maxCombo;
    public static int menuIndex;
    public static int selectedIndex;
    public static int[] scoreTable;
    public static String[] scoreNames;
    public static int stageIndex;
    public static int scrollX;
    public static int scrollY;
    public static int tickCount;
    public static short sineTable[];
    public static int boardWidth;
    public static int boundsHeight;
    public static int lastLevel;
    public static int attackRange;
    public static int hasSavedState;
    public static int inputActive;
    public static int magic;
    public static int cursorX2;
    public static int agility;
    public static int offsetD;
    public static int animFrame2;
    public static int animStart;
    public static int charisma;
    public static int isJumping;
    public static boolean isFading;
    public static boolean inMenuMode;
    public static int bonusDelay;
    public static int burnTurns;
    public static boolean creditsDone;
    public static int[] creditOffsets;
    public static int creditCount;
    public static int buttonFocus;
    public static boolean fromPause;
    public static boolean hasHighlight;
    public static int cursor;
    public static int cursorY2;
    public static boolean enteringName;
    public static String playerName;
    public static int insertPos;
    public static int bonusScore;
    public static int bonus2;
    public static int[] checkpointPath;
    public static int goldMultiplier;
    public static int pageIndex;
    public static int comboCount;
    public static int panelX;
    public static int panelY;
    public static int panelHeight;
    public static int menuPage;
    public static boolean isLinked;
    public static int[] leftArrowShape;
    public static int[] rightArrowShape;
    public static int[] markerWidths;
    public static int markerCount;
    public static boolean overlayActive;

    private static void fillGradientRect(int x, int y, int w, int h, int fromColor, int toColor, int n) {

        // Skip rectangles lying wholly outside the 208 x 208 screen or with negative size.
        if (x >= 208 || x + w < 0 || y >= 208 || y + h < 0 || w < 0 || h < 0) {
            return;
        }

        int fy = y << 8;

        int stepOne = fy;
        int stepF = (h << 8) / n;

        // One pixel taller than the whole-pixel band height, so fractional band positions leave no
        // uncovered rows. n must be non-zero or the divisions above throw ArithmeticException.
        int step = (stepF >> 8) + 1;

        int fromR = (fromColor >> 16) & 0x000000FF, toR = (toColor >> 16) & 0x000000FF;
        int fromG = (fromColor >> 8) & 0x000000FF, toG = (toColor >> 8) & 0x000000FF;
        int fromB = (fromColor) & 0x000000FF, toB = (toColor) & 0x000000FF;

        int deltaR = ((toR - fromR) << 8) / n;
        int deltaG = ((toG - fromG) << 8) / n;
        int deltaB = ((toB - fromB) << 8) / n;

        int tempR = fromR << 8, tempG = fromG << 8, tempB = fromB << 8;

        // Each pass moves one band of stepF (8.8 pixels) down and one colour step along. For
        // example, h 20 and n 8 give stepF 640 (2.5 px) and bands 3 px tall.
        for (; stepOne < ((y + h) << 8); stepOne += stepF, tempR += deltaR, tempG += deltaG, tempB += deltaB) {
            // A band starting at row 208 or below is off the 208-pixel-high screen, and so is
            // every later band.
            if ((stepOne >> 8) >= 208) {
                return;
            }

            // channels are kept in 8.8 fixed point
            graphics.setColor((tempR << 8) & 0xFF0000 | tempG & 0xFF00 | (tempB >> 8) & 0xFF);
            graphics.fillRect(x, stepOne >> 8, w, step);
        }
    }


    private static int max(int a, int b) {
        return a > b ? a : b;
    }

    private static int min(int a, int b) {
        return a < b ? a : b;
    }

    private static int clamp(int n, int min, int max) {
        return n < min ? min : n > max ? max : n;
    }



    private static void redraw(){

        initSineTable();

    }

    private static boolean segmentsIntersect(int p0_x, int p0_y, int p1_x, int p1_y,
                                             int p2_x, int p2_y, int p3_x, int p3_y, int fractionalBits) {

        // line through p0 and p1 as a1 * x + b1 * y + c1 = 0
        int a1 = p1_y - p0_y;
        int b1 = p0_x - p1_x;
        // Each product is shifted right by fractionalBits to return to the input scale, so every
        // product must fit in an int before the shift.
        int c1 = ((p1_x * p0_y) >> fractionalBits) - ((p0_x * p1_y) >> fractionalBits);

        // The sign of d tells which side of line 1 a point lies on, and zero puts it on the line,
        // which counts as touching. The XOR of two ints is non-negative exactly when their signs
        // match.
        int d2 = ((a1 * p2_x) >> fractionalBits) + ((b1 * p2_y) >> fractionalBits) + c1;
        int d3 = ((a1 * p3_x) >> fractionalBits) + ((b1 * p3_y) >> fractionalBits) + c1;

        // p2 and p3 lie strictly on the same side
        if (d2 != 0 && d3 != 0 && (d2 ^ d3) >= 0) {
            return false;
        }

        // line through p2 and p3
        int a2 = p3_y - p2_y;
        int b2 = p2_x - p3_x;
        int c2 = ((p3_x * p2_y) >> fractionalBits) - ((p2_x * p3_y) >> fractionalBits);

        int d0 = ((a2 * p0_x) >> fractionalBits) + ((b2 * p0_y) >> fractionalBits) + c2;
        int d1 = ((a2 * p1_x) >> fractionalBits) + ((b2 * p1_y) >> fractionalBits) + c2;

        if (d0 != 0 && d1 != 0 && (d0 ^ d1) >= 0) {
            return false;
        }

        // parallel lines do not count as intersecting
        int denom = ((a1 * b2) >> fractionalBits) - ((a2 * b1) >> fractionalBits);
        if (denom != 0) {
            return true;
        }

        return false;
    }

    private static int[] newFilledArray(int length, int value) {
        int i, arr[];

        arr = new int[length];

        for (i = 0; i < length; i++) {
            arr[i] = value;
        }

        return arr;
    }

    private static int copyArray(int[] a1, int[] a2) {
        int i, length;

        if (a1 == null || a2 == null) {
            return 0;
        }

        // This copies a1.length values, so a2 must be at least as long. A null on either side
        // copies nothing and returns 0.
        length = a1.length;
        for (i = 0; i < length; i++) {
            a2[i] = a1[i];
        }

        return length;
    }

    private static void computeBounds(int[] quads) {
        int i, length;
        int x1, y1, w, h;
        int minimumX, minimumY, maximumX, maximumY;

        // The extremes start at 0, so the origin is always inside the box. One quad at (5, 5, 10,
        // 10) gives width 15, not 10.
        minimumX = minimumY = maximumX = maximumY = 0;
        length = quads.length;
        // quads is read as x, y, w, h groups, so a length that is not a multiple of 4 reads past
        // the end.
        for (i = 0; i < length; i += 4) {
            x1 = quads[i + 0];
            y1 = quads[i + 1];
            w = quads[i + 2];
            h = quads[i + 3];
            if (x1 < minimumX) {
                minimumX = x1;
            }
            if (y1 < minimumY) {
                minimumY = y1;
            }
            if (x1 + w > maximumX) {
                maximumX = x1 + w;
            }
            if (y1 + h > maximumY) {
                maximumY = y1 + h;
            }
        }

        boardWidth = (maximumX - minimumX);
        boundsHeight = (maximumY - minimumY);
    }

    private static void drawSprites(int x, int y, int[] sprites, int start, int count, int scale, int spacing) {
        int length = start + count;

        for (int a = start; a < length; a += 4) {
            int px = sprites[a];
            int py = sprites[a + 1];
            int pw = sprites[a + 2];
            int ph = sprites[a + 3];

            int sgnX = spacing;
            int sgnY = spacing;

            // spacing pushes rects away from the origin. A rect straddling x 0 stays put, one left
            // of it moves left, and any other moves right.
            if (px < 0 && px + pw > 0) {
                sgnX = 0;
            } else if (px < 0) {
                sgnX = -spacing;
            }

            if (py < 0) {
                sgnY = -spacing;
            } else if (py + ph > 0) {
                sgnY = 0;
            }

            // Shifting left then right by 8 keeps the low 24 bits with sign extension, so values
            // that fit in 24 bits come back unchanged.
            px = (px << 8) >> 8;
            py = (py << 8) >> 8;
            // After the two shifts, pw ends as scale * pw / 256. For example, pw 3 at scale 512:
            // 768 * 512 >> 8 = 1536, then >> 8 = 6.
            pw = (scale * (pw << 8)) >> 8;
            ph = (scale * (ph << 8)) >> 8;

            sgnX = (sgnX << 8) >> 8;
            sgnY = (sgnY << 8) >> 8;

            // scale is 8.8 fixed point, with 256 meaning 1:1. At 512, a rect at x 3 lands at x 6.
            px = (scale * (px + sgnX)) >> 8;
            py = (scale * (py + sgnY)) >> 8;
            pw = (pw >> 8);
            ph = (ph >> 8);

            graphics.fillRect(x + px, y + py, pw, ph);
        }
    }

    private static void drawSpriteColumns(int x, int y, int scale, int spacing) {

        for (int a = 0; a < markerCount; a += 4) {
            int px = markerWidths[a];
            int py = markerWidths[a + 1];
            int pw = markerWidths[a + 2];
            int ph = markerWidths[a + 3];

            int sgnX = spacing;
            int sgnY = spacing;

            if (px < 0) {
                sgnX = -spacing;
            } else if (px + pw > 0) {
                sgnX = 0;
            }

            if (py < 0) {
                sgnY = -spacing;
            } else if (py + ph > 0) {
                sgnY = 0;
            }

            int code = 0xF70F1B;
            int code2 = 0xFB9503;

            // The third argument runs from 0 up to just under 256 across the list. With
            // markerCount 0 the loop never runs, so nothing is divided by zero.
            int color = blendColor(code, code2, (a << 8) / markerCount);
            graphics.setColor(color);

            // Here scale is a plain multiplier, not 8.8 as in drawSprites.
            int px1 = scale * (px + sgnX);
            int py1 = scale * (py + sgnY);
            int pw1 = scale * pw;
            int ph1 = scale * ph;

            graphics.fillRect(x + px1, y + py1, pw1, ph1);
        }
    }

    private static boolean isHighScore(int score) {
        // lastLevel records which page's scores are in memory, so they are reloaded only when
        // menuPage has changed.
        if (lastLevel != menuPage) {
            lastLevel = menuPage;
            loadScores(lastLevel);
        }
        boolean qualifies = false;
        if (findScoreRank(lastLevel, score) != -1) {
            qualifies = true;
        }
        return qualifies;
    }

    private static int addScore(String name, int score, int value) {
        // This inserts into the table for lastLevel, so isHighScore must already have loaded the
        // current page.
        return insertScore(lastLevel, name, score, value, 0, "");
    }

    private static String buildScoreText() {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            // scoreTable keeps 10 entries at 0-9 and 10 more at 10-19; the second set comes first
            // in each line. scoreTable needs at least 20 entries and scoreNames at least 10.
            String[] args = {"" + scoreTable[i + 10], scoreNames[i].toUpperCase(), "" + scoreTable[i]};
            buffer.append(formatString(labels[24], args));
        }
        return buffer.toString();
    }

    private static int computeScore(int a, int b) {

        // Scores fall linearly with b and turn negative past a point: a 0 with b 30 gives -200,
        // and a 1 with b 3 gives 11000. Any other a gives 0.
        switch (a) {

            case 0: {
                return 1000 - b * 40;
            }
            case 1: {
                return 14000 - b * 1000;
            }
            case 2: {
                return 65 - b * 2;
            }
            case 3: {
                return 3100 - b * 145;
            }

        }
        return 0;
    }


    private static int getDefaultValue() {
        return 0;
    }

    private static String getTitleText() {
        return labels[25];
    }

    private static void initMenu() {
        inMenuMode = true;
        // An out-of-range page falls back to 0, and the neighbours on each side wrap around within
        // 0 to 3.
        if (menuPage < 0 || menuPage > 3) {
            menuPage = 0;
        }
        animFrame2 = menuPage - 1;
        if (animFrame2 < 0) {
            animFrame2 = 3;
        }
        animStart = menuPage + 1;
        if (animStart > 3) {
            animStart = 0;
        }
        charisma = 2;
        // These are 16.16 positions: the current icon at x 104, its neighbours at 0 and 208, and
        // copies off-screen at -104 and 312. isJumping is y 87.
        attackRange = 6815744;
        magic = attackRange - 6815744;
        cursorX2 = attackRange + 6815744;
        agility = attackRange - 13631488;
        offsetD = attackRange + 13631488;
        isFading = false;
        isJumping = 5701632;
        isLinked = false;
    }

    private static void drawMenu() {
        redrawRequested = false;
        updateTransition();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
        int color = graphics.getColor();
        drawFrame(0, 104, 6, 33, 0);
        drawFrame(1, 32, 6, 24, 0);
        drawFrame(2, 172, 6, 20, 0);
        graphics.setColor(0);
        graphics.fillRect(17, 0, 174, 174);
        drawHeader(0, (isJumping >> 16) + 42 < 208 ? 42 : 31);
        graphics.setColor(0xFF0000);
        textCursor = 0;
        drawText(1, labels[45], 104, max(10, 13) + (getLineHeight(1) << 1) / 3, 17);
        drawFrame(8 + animFrame2, magic >> 16, 87, 17, 0);
        drawFrame(8 + animStart, cursorX2 >> 16, 87, 17, 0);
        drawFrame(8 + charisma, offsetD >> 16, 87, 17, 0);
        drawFrame(8 + charisma, agility >> 16, 87, 17, 0);
        // The arrows show only while idle and while the icon is at or above its rest height.
        if (inputActive == 0 && !isFading && arrowsVisible && isJumping <= 5701632) {
            graphics.setColor(0xFF0000);
            drawSprites(68, 108, leftArrowShape, 0, leftArrowShape.length, 512, 0);
            drawSprites(140, 108, rightArrowShape, 0, rightArrowShape.length, 512, 0);
        }
        if (inputActive == 0) {
            drawSpriteColumns(72, 87, 64, 110);
        }
        drawFrame(8 + menuPage, attackRange >> 16, isJumping >> 16, 17, 0);
        setClipRect(0, 0, 208, 208);
        drawLabels(-1, 7);
        graphics.setColor(color);
    }

    private static void updateTransition() {

        int progress = elapsed - hasSavedState;
        if (inputActive != 0) {
            if (inputActive > 0) {
                // Positions are 16.16 fixed point: 6815744 is 104 << 16 and 13631488 is 208 << 16.
                // Each time unit adds 40092, about 0.61 px, so 170 units slide one 104 px slot
                // (170 * 40092 = 6815640).
                attackRange = 6815744 + progress * 40092;
                magic = progress * 40092;
                cursorX2 = 13631488 + progress * 40092;
                agility = -6815744 + progress * 40092;
                offsetD = 20447232 + progress * 40092;
            } else {
                attackRange = 6815744 - progress * 40092;
                magic = -(progress * 40092);
                cursorX2 = 13631488 - progress * 40092;
                agility = -6815744 - progress * 40092;
                offsetD = 20447232 - progress * 40092;
            }

            // Once a slot has been covered, the page indexes rotate and the positions snap back to
            // rest, so every slide starts from the same layout. A negative inputActive advances
            // menuPage while the icons move left.
            if (progress >= 170) {
                if (inputActive < 0) {
                    menuPage++;
                    if (menuPage > (3)) {
                        menuPage = 0;
                    }
                    animFrame2++;
                    if (animFrame2 > (3)) {
                        animFrame2 = 0;
                    }
                    animStart++;
                    if (animStart > (3)) {
                        animStart = 0;
                    }
                    charisma++;
                    if (charisma > (3)) {
                        charisma = 0;
                    }
                } else {
                    menuPage--;
                    if (menuPage < (0)) {
                        menuPage = (3);
                    }
                    animFrame2--;
                    if (animFrame2 < (0)) {
                        animFrame2 = (3);
                    }
                    animStart--;
                    if (animStart < (0)) {
                        animStart = (3);
                    }
                    charisma--;
                    if (charisma < (0)) {
                        charisma = (3);
                    }
                }
                inputActive = 0;
                attackRange = 6815744;
                magic = attackRange - 6815744;
                cursorX2 = attackRange + 6815744;
                agility = -6815744;
                offsetD = 20447232;
            }
        }
        if (isFading) {
            if (progress < 300) {
                // 300 * 17257 = 5177100, so the selected icon drops from y 87 (5701632) to about y
                // 166. It is then held at 10878976 (166 << 16) until 800, when the menu is left.
                isJumping = 5701632 + progress * 17257;
                magic = -(progress * 40092);
                cursorX2 = 13631488 + progress * 40092;
                agility = -6815744 - progress * 40092;
                offsetD = 20447232 + progress * 40092;
            } else if (progress >= 800) {
                isFading = false;
                isLinked = true;
                if (fromPause) {
                    pushMenu(12);
                } else {
                    startGame();
                }
            } else {
                isJumping = 10878976;
            }
        }
    }

    private static void handleMenuKey(int key) {
        // Keys are ignored during a slide or fade. Each key that starts one stamps hasSavedState
        // and runs updateTransition at once, so this frame already moves.
        if (!isFading && inputActive == 0) {
            if (matchesKey(key, 131093)) {
                inputActive = -1;
                hasSavedState = elapsed;
                playSound(9, 1);
                updateTransition();
                return;
            }
            if (matchesKey(key, 131091)) {
                inputActive = 1;
                hasSavedState = elapsed;
                playSound(9, 1);
                updateTransition();
                return;
            }
            if (matchesKey(key, 262148)) {
                isFading = true;
                hasSavedState = elapsed;
                playSound(8, 1);
                inMenuMode = false;
                return;
            }
            if (matchesKey(key, 13)) {
                inputActive = 0;
                playSound(32, 1);
                activateItem(14, 1);
                inMenuMode = false;
                return;
            }
        }
    }

    private static void updateTimer() {
        // Paint waits happen at most once per 100 time units.
        if (elapsed - bonusDelay >= 100) {
            bonusDelay = elapsed;
            waitForPaint();
        }
    }

    private static void drawStaticNoise() {
        boolean subScreen;
        int pixelPos;
        int q;
        int sizePos;
        int code;

        subScreen = (isFocused || inMenuMode || overlayActive);

        if (subScreen) {
            beginPanel();
        }

        q = subScreen ? 161 : 208;
        sizePos = subScreen ? 10 : 0;

        while (sizePos <= q) {

            // If randomPositive never returns a negative value, bands are 4 to 10 rows tall.
            pixelPos = (7 + (-3 + randomPositive() % 7));

            code = randomPositive() % 16777216;

            graphics.setColor(code);

            // The last band is trimmed so that it ends on row q.
            if (sizePos + pixelPos > q) {
                pixelPos = q - sizePos + 1;
            }

            if (subScreen) {
                graphics.fillRect(27, sizePos, 154, pixelPos);
            } else {
                graphics.fillRect(0, sizePos, 208, pixelPos);
            }


            sizePos += pixelPos;
        }

        if (subScreen) {
            endPanel();
        }
    }


    private static void initScroll() {

        burnTurns = 0;
        creditsDone = false;
        creditOffsets = loadBlockInts(0, 62, 0x3BC, null);
        // creditOffsets holds a width and height at 0 and 1, then x, y pairs from index 3. For
        // example, length 13 gives 5 pieces.
        creditCount = (creditOffsets.length - 3) >> 1;
        buttonFocus = 0;

    }

    private static boolean isNotFireKey(int key) {
        return !matchesKey(key, 262148);
    }

    private static void advanceTimer() {
        burnTurns += frameDelta;
        int musicActivateTime = 2600 * 3;
        // This fires on the frame where the next step of frameDelta would reach 7800, so the sound
        // starts with the colour change at 7800.
        if (burnTurns <= musicActivateTime && burnTurns + frameDelta >= musicActivateTime) {
            playSound(2, 1);
        }
    }


    private static void drawIntro() {

        // After 13000 units the intro ends itself through the same keyPressed path a real key
        // takes.
        if (burnTurns >= 13000) {
            instance.keyPressed(frameIndexTable[4] - 20);
        }
        if (isDirty) {
            creditsDone = false;
        }
        if (!creditsDone) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 208, 208);
        }
        if (burnTurns <= 1500) {
            drawFrame(15, 104, 104, 3, 0);
        } else if (burnTurns <= 3000) {
            drawFrame(16, 104, 104, 3, 0);
        } else if (burnTurns <= 4500) {
            drawFrame(17, 104, 104, 3, 0);
        } else if (burnTurns <= 5000) {
            // Sections appear one by one over 500 units. drawBar draws at most 5, so the 6 reached
            // at 5000 adds nothing.
            drawBar(14, 1 + (burnTurns - 4500) * 5 / 500);
        } else if (burnTurns <= 7500) {
            int angle = (burnTurns - 5000) * 90 / 2500;

            // If sineTable holds 16384 for 1, the width runs from 14 at 0 degrees to 143 at 90,
            // the same width drawFullBar uses.
            int width = 14 + ((sineTable[angle % 360] * 129) >> 14);


            drawBar(max(width, 14), 5);

        } else if (burnTurns <= 8100) {
            drawFullBar();
            int color0, color1, color2;
            if (burnTurns <= 7800) {
                // Subtraction binds tighter than <<, so this is (7500 - burnTurns) << 8. For
                // example, burnTurns 7650 gives -38400 / 300 = -128, abs 128, grey 0x808080.
                int level = abs((7500 - burnTurns << 8) / 300);
                color0 = color1 = color2 = level | (level << 8) | (level << 16);
            } else {
                int a = abs((7800 - burnTurns << 8) / 300);
                color0 = blendColor(0xFFFFFF, 0x009AFF, a);
                color1 = blendColor(0xFFFFFF, 0x0033CD, a);
                color2 = blendColor(0xFFFFFF, 0x0033CD, a);
            }

            drawProgressBars(color0, color1, color2);

        } else if (burnTurns <= 9500) {
            drawFullBar();
            drawBlueBars();
            if (burnTurns <= 8250) {
                // The red-to-white strip shrinks: at 8100, a is 150 * 256 / 700 = 54 and the
                // height 1, and both reach 0 at 8250.
                int a = abs((8250 - burnTurns << 8) / 700);
                graphics.setColor(blendColor(0xFF0000, 0xFFFFFF, a));
                graphics.fillRect(33, 129, 143, a * 7 / 256);
            } else {
                drawFrame(12, 104, 129, 17, 0);
            }
        } else {

            if (!creditsDone) {
                drawFullBar();
                drawBlueBars();
                drawFrame(12, 104, 129, 17, 0);
                creditsDone = true;
            }

            if (isDirty || buttonFocus < creditCount) {
                // Pieces are spread over about 2500 time units. For example, 10 pieces at
                // frameDelta 50 give 50 / 250 + 1 = 1 per frame. creditCount must be 1 to 2500, or
                // the divisor is zero.
                int count = frameDelta / (2500 / creditCount) + 1;
                // A full redraw has erased every piece drawn so far, so all of them are drawn
                // again this frame, starting from the first.
                if (isDirty) {
                    count += buttonFocus;
                    buttonFocus = 0;
                }

                for (int i = 0; i < count && buttonFocus < creditCount; i++) {
                    // Clipping to one piece's rectangle makes drawing the whole of frame 18 show
                    // only that piece. The rectangle size comes from creditOffsets[0] and [1].
                    setClipRect(104 - (getFrameWidth(18) >> 1) + creditOffsets[3 + (buttonFocus << 1)], 44 + creditOffsets[3 + (buttonFocus << 1) + 1], creditOffsets[0], creditOffsets[1]);
                    drawFrame(18, 104 - (getFrameWidth(18) >> 1), 44, 20, 0);
                    buttonFocus++;
                }
            }
            setClipRect(0, 0, 208, 208);
        }
    }

    private static void drawBlueBars() {
        drawProgressBars(0x009AFF, 0x0033CD, 0x0033CD);
    }

    private static void drawProgressBars(int color0, int color1, int color2) {
        graphics.setColor(color0);
        graphics.fillRect(65, 94, 78, 7);
        graphics.setColor(color1);
        graphics.fillRect(65, 101, 78, 7);
        graphics.setColor(color2);
        graphics.fillRect(65, 108, 78, 7);
        drawFrame(19, 104, 87, 17, 0);
    }

    private static void drawFullBar() {
        drawBar(143, 5);
    }

    private static void drawBar(int width, int maxSection) {
        int scanX = 104 - (width >> 1), len = 7;

        // Sections stack downward 7 px each from y 87, centred on x 104.
        if (maxSection >= 1) {
            graphics.setColor(0xFFFFFF); // white
            graphics.fillRect(scanX, 87, width, len);
        }
        if (maxSection >= 2) {
            graphics.setColor(0xFFFFFF); // white
            graphics.fillRect(scanX, 87 + len, width, len);
        }
        if (maxSection >= 3) {
            graphics.setColor(0x009AFF); // Light Blue
            graphics.fillRect(scanX, 87 + len + len, width, len);
        }
        if (maxSection >= 4) {
            graphics.setColor(0x0033CD); // blue
            graphics.fillRect(scanX, 87 + len + len + len, width, len);
        }
        if (maxSection >= 5) {
            graphics.setColor(0x000066); // dark blue
            graphics.fillRect(scanX, 87 + len + len + len + len, width, len);
        }
        drawFrame(21, 104, 87, 17, 0);
    }

    private static void resetGame() {
        bonusDelay = 0;
        resetBonuses();
        hasHighlight = false;
        fromPause = false;
        clearSession();
        enteringName = false;
        playerName = "";
        insertPos = -1;
        bonusScore = (0);
        bonus2 = (0);
    }

    private static void handleSoftKey(int key) {

        if (key == 1) {
            fromPause = false;
            pushMenu(11);
        } else if (key == 18) {
            pushMenu(6);
        } else if (key == 27) {
            fromPause = true;
            pushMenu(13);
        } else if (key == 17) {
            // The action depends on which of the four pages is centred.
            if (menuPage == 0) {
                startContinue();
            } else if (menuPage == 1) {
                resetGame2();
            } else if (menuPage == 2) {
                openHelp();
            } else if (menuPage == 3) {
                initAll();
            }
            actionPending = true;
        } else if (key == 13) {
            actionPending = true;
            activatePanel(false);
        }
    }

    private static void startGame() {
        stopMusic();
        actionPending = true;
    }

    private static void refreshMenu() {
        rebuildMenu();
    }


    private static void handleCommand(int cmd) {
        int i;

        if (cmd == 11) {
            drawMenu();
        } else if (cmd == 13) {
            openScoreboard();
        } else if (cmd == 12) {
            if (enteringName) {
                boolean flag = validateName();
                // The name is committed only when validateName returns false; otherwise rejectName
                // runs.
                if (!flag) {
                    playerName = "";
                    for (i = 0; i < 3; i++) {
                        playerName = playerName + letterAt(checkpointPath[i]);
                    }
                    // The three letter indexes also go into options, so saveOptions stores them
                    // for next time.
                    options[5] = (byte) checkpointPath[0];
                    options[6] = (byte) checkpointPath[1];
                    options[7] = (byte) checkpointPath[2];
                    saveOptions();
                    insertPos = addScore(playerName, bonusScore, bonus2);
                    // Scroll to the new row when it is fifth or lower; otherwise stay at the top.
                    if (insertPos >= 5) {
                        cursor = cursorY2;
                    } else {
                        cursor = 0;
                    }
                    enteringName = false;
                } else {
                    rejectName();
                }
            } else {
                int x;

                drawFrame(0, 104, 6, 33, 0);
                drawFrame(1, 32, 6, 24, 0);
                drawFrame(2, 172, 6, 20, 0);
                graphics.setColor(0);
                graphics.fillRect(17, 0, 174, 174);

                drawPanelFrame();
                endPanel();

                graphics.setColor(0x53A9FF);
                textCursor = 0;
                drawLevelGrid();
                i = cursorY2 - 1;
                drawArrows(cursor > 0, cursor < i);
                x = -1;
                if (hasHighlight) {
                    x = 35;
                    i = 33;
                } else {
                    i = 7;
                }
                drawLabels(x, i);

            }

        }

    }


}
