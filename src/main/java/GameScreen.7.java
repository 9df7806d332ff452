import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] pixelBuffer;
    public static int animFrame3;
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static int cameraY;
    public static int scrollOffset2;
    public static int selectedIndex = -1;
    public static int clipY = 0;
    public static int currentTime;

    public static boolean initialized = false;

    public static boolean running2;
    public static Graphics graphics;
    public static int animFrame;
    public static int frameDelta;
    public static int cursor;
    public static int[] boardData;
    public static byte defaultOption;
    public static boolean gameOver;
    public static boolean[] keyStates = new boolean[20];
    public static DataInputStream inData;
    public static boolean gameRunning;
    public static boolean fullscreen;
    public static boolean inputHandled;
    public static boolean pauseRequested;
    public static boolean isDirty;
    public static boolean needsReset;
    public static int[] buttonTimers = new int[5];
    public static int[] buttonDelays = new int[5];
    public static int[] buttonCounts = new int[6];

    public static int focusedIndex;

    public static int comboCount;
    public static int menuIndex;
    public static int menuCount;
    public static int menuOffset;

    public static byte[] mapData;
    public static short[] sineTable;
    public static int gameState;
    public static int combo;
    public static String messageText;
    public static int bonusScore;
    public static int highScore;
    public static int lastScore;
    public static int totalScore;
    public static int levelsCleared;
    public static int notesCaught;
    public static int notesBounced;
    public static int notesMissed;
    public static int bestCombo;
    public static int playCount;
    public static int menuSelection;
    public static int optionIndex;
    public static int soundVolume;
    public static int[] arcTable;

    public static int betAmount;
    public static int level;
    public static int cardIndex;
    public static int minIndex;
    public static int firstActive;
    public static int lastActive;
    public static int lowIndex;

    public static int lastHitTime;
    public static int echoDelay;
    public static int chorusDepth;

    public static int distortion;
    public static int comboPoints;
    public static int displayScore2;
    public static int envelopeSustain;
    public static int difficulty;
    public static int bonusTimer2;
    public static boolean lfoEnabled;
    public static int bonusCount2;
    public static int bonusAccum;
    public static int holdTime;
    public static int comboCount2;

    public static int[] defaultSprite;
    public static int defaultWidth;

    public static int comboTimer;
    public static int[] cueSprite;

    public static int cueHeight;
    public static int[] alertSprite;
    public static int alertWidth;
    public static int alertHeight;
    public static int[] chordNotes;
    public static int[] blockSprite;
    public static int blockWidth;
    public static int blockHeight;
    public static int[] ballSprite;

    public static int ballWidth;
    public static int ballHeight;
    public static int beatCount;

    public static int barCount;
    public static Piece[] menuScreens;
    public static int[] colorPalette;
    public static boolean isLooping;
    public static int difficultyLevel;
    public static int[] labelLeft;
    public static int[] middleDigits;
    public static int[] clipboard;

    private static void spawnNextNote() {
        // Slots past the level hold -64 from initNotes, so reaching one stops spawning. At most
        // one note is launched per getTimeLimit() of elapsed time.
        if (lastActive <= minIndex - 1 && menuScreens[lastActive].state != -64) {
            if (currentTime - lastHitTime > getTimeLimit()) {
                initSprite(lastActive);
                lastActive++;
                lastHitTime = currentTime;
                // This reads the slot after the one just launched, so the sound announces an
                // upcoming type-5 note.
                if (menuScreens[lastActive].state == 5) {
                    playSound(2);
                }
            }
        }
    }

    private static void initSprite(int index) {
        if (menuScreens[index].state == -3) {
            menuScreens[index].x = 0;
            // The special -3 note starts at x 0 with startX (170955 + 322941) >> 3 = 61737. Its
            // period is 123474 * 5 over the lane divisor: 617370 / 360 = 1714 on lane 0, 1959 on
            // lane 1 and 1371 on lane 2.
            menuScreens[index].startX = abs(-170955) + 322941 >> 3;
            menuScreens[index].period = (abs(-170955) + 322941 >> 2)
                    * 5
                    / (menuScreens[index].lane == 0 ? 360
                            : menuScreens[index].lane == 1 ? 315 : 450);
            menuScreens[index].y = 0;
            menuScreens[index].speed = getScoreStep();
            return;
        } else {
            int type;
            if ((type = menuScreens[index].state) < 0) {
                menuScreens[index].speed = getScoreStep();
            } else {
                menuScreens[index].speed = getScoreStep();
            }
            int n2 = 0;
            if (type == 4 || menuScreens[index].state == 3) {
                // Spans are multiples of (170955 + 322941) >> 2 = 123474: 3x is 370422, 5x is
                // 617370 and 7x is 864318. Types 3 and 4 always take the 7x span.
                menuScreens[index].span = (abs(-170955) + 322941 >> 2) * 7;
            } else {
                int n;
                switch (n = randomPositive() % 3) {
                    case 0: {
                        menuScreens[index].span = (abs(-170955) + 322941 >> 2) * 3;
                        break;
                    }
                    case 1: {
                        menuScreens[index].span = (abs(-170955) + 322941 >> 2) * 5;
                        break;
                    }
                    case 2: {
                        menuScreens[index].span = (abs(-170955) + 322941 >> 2) * 7;
                    }
                }
            }
            // From level 7 the span doubles. The arcType 0 overrides below for states 1 and 2 run
            // later and replace the doubled value.
            if (level >= 7) {
                menuScreens[index].span *= 2;
            }
            // The lane must be picked before arcType, because lane 2 forces arcType 0.
            menuScreens[index].lane = pickLaneVariant(type);
            if (menuScreens[index].lane == 2) {
                menuScreens[index].arcType = 0;
            } else {
                menuScreens[index].arcType = randomPositive() % 2;
            }
            if (menuScreens[index].arcType == 0) {
                if (menuScreens[index].state == 1) {
                    menuScreens[index].span = (abs(-170955) + 322941 >> 2) * 7;
                } else if (menuScreens[index].state == 2) {
                    menuScreens[index].span = (abs(-170955) + 322941 >> 2) * 5;
                }
            }
            menuScreens[index].x = -170955;
            int n3 = computeStartOffset(menuScreens[index].lane, menuScreens[index].arcType, menuScreens[index].span);
            // Example on lane 0, arcType 0, span 864318: the offset is 432159, startX is -170955 -
            // 432159 = -603114, and period is (322941 + 603114) / 360 = 2572.
            menuScreens[index].startX = menuScreens[index].x - n3;
            menuScreens[index].period = (322941 - menuScreens[index].startX)
                    / (menuScreens[index].lane == 0 ? 360 : menuScreens[index].lane == 1 ? 315 : 450);
            // initialY reads period through computeNoteY, so period has to be set first.
            menuScreens[index].y = initialY(index);
            if (type == 5) {
                menuScreens[index].color = 12388107;
            } else if (type == 4) {
                menuScreens[index].color = 3394798;
            } else if (type == 3) {
                menuScreens[index].color = 8323200;
            } else if (type == 2) {
                menuScreens[index].color = 0;
            } else {
                // Other types draw from the first seven palette entries, so colorPalette needs at
                // least 7.
                menuScreens[index].color = colorPalette[randomPositive() % 7];
            }
            return;
        }
    }

    private static void updateNotes() {
        // The range is inclusive. Hit notes (17 to 20) and missed notes (21) are not moved.
        for (int idx = firstActive; idx <= lastActive; idx++) {
            if ((menuScreens[idx].state < 17 || menuScreens[idx].state > 20) && menuScreens[idx].state != 21) {
                // Position advances by speed * frameDelta / 1024 each frame, so speed 2048 with
                // frameDelta 50 moves 100 units.
                menuScreens[idx].x += menuScreens[idx].speed * frameDelta >> 10;
                if (menuScreens[idx].state != 4) {
                    int type = menuScreens[idx].state;
                    int divisor = 1;
                    // A period of 0 or less falls back to 1 so the phase division cannot divide by
                    // zero.
                    if (menuScreens[idx].period > 0) {
                        divisor = menuScreens[idx].period;
                    }
                    int angle = computeNoteOffset(idx);
                    if (type == 3) {
                        // Type 3 follows an arc anchored to its lane. The radius is three times
                        // the sprite height in 4262-unit steps, and y rises from the lane base by
                        // the scaled sine.
                        int radius = spriteHeight(idx) * 3 / 4262;
                        int offset = sineTable[abs(angle) / divisor % 360] * radius >> 14;
                        if (menuScreens[idx].lane == 1) {
                            menuScreens[idx].y = 375288 - abs(offset) * 4262;
                        } else {
                            menuScreens[idx].y = 257743 - abs(offset) * 4262;
                        }
                    } else {
                        menuScreens[idx].y = computeNoteY(angle, idx);
                        // Phase is in degrees of the arc. The sound fires once, when a type 1, 2
                        // or 5 note at x 0 or more is within 10 degrees of 0 or 180 and isLooping
                        // is still clear.
                        int phase = abs(angle) / divisor;
                        if ((type == 1 || type == 2 || type == 5) 
                                && menuScreens[idx].x >= 0 
                                && (phase % 180 <= 10 || phase % 180 >= 170)
                                && !isLooping) {
                            isLooping = true;
                            difficultyLevel = currentTime;
                            playSound(0);
                        }
                    }
                }
                // Bounced notes and the special -3 note are only checked for leaving the board
                if (menuScreens[idx].state != -3
                        && (menuScreens[idx].state < 13 || menuScreens[idx].state > 16)
                        && (menuScreens[idx].state < 17 || menuScreens[idx].state > 20)
                        && menuScreens[idx].state != 21) {
                    // When a note is not aligned for a bounce, the catch box is x 442610 to 524288
                    // widened by half the sprite width, and the sprite's lower edge must reach
                    // getAccentColor().
                    if (isAligned(idx)) {
                        // A bounce scores 15 plus the current holdTime and stamps bonusAccum,
                        // which paintScore uses for the 350 ms combo highlight.
                        comboPoints += 15;
                        bounceNote(idx);
                        comboPoints += holdTime;
                        bonusCount2 = 0;
                        bonusAccum = currentTime;
                        comboCount2 = holdTime;
                    } else if (menuScreens[idx].x + (spriteWidth(idx) >> 1) >= 442610
                            && menuScreens[idx].x - (spriteWidth(idx) >> 1) <= 524288
                            && menuScreens[idx].y + (spriteHeight(idx) >> 1) >= getAccentColor()) {
                        holdTime = 0;
                        bonusCount2 = 0;
                        // A type-5 note in the box scores 65 and adds one envelopeSustain, up to
                        // 5. Any other note costs one, switches to state 4 and resolves the notes
                        // already on the board behind it.
                        if (menuScreens[idx].state == 5) {
                            comboPoints += 65;
                            comboPoints += holdTime;
                            menuScreens[idx].speed = 0;
                            if (menuScreens[idx].state == 5 && envelopeSustain < 5) {
                                envelopeSustain++;
                            }
                            markNoteHit(idx);
                            playSound(3);
                        } else {
                            vibrate(400);
                            envelopeSustain--;
                            difficulty = 4;
                            gameState = 4;
                            combo = currentTime;
                            markNoteHit(idx);
                            expireNotesFrom(idx + 1);
                            playSound(4);
                        }
                    } else if (menuScreens[idx].x >= 638258) {
                        markNoteMissed(idx);
                        gameState = 5;
                        combo = currentTime;
                        if (menuScreens[idx].state != -3) {
                            bonusCount2 = 0;
                            holdTime = 0;
                        }
                    }
                } else if (menuScreens[idx].x >= 638258) {
                    markNoteMissed(idx);
                    gameState = 5;
                    combo = currentTime;
                    if (menuScreens[idx].state != -3 && menuScreens[idx].state != 21) {
                        bonusCount2 = 0;
                        holdTime = 0;
                    }
                }
            }
        }
    }

    private static void expireNotesFrom(int start) {
        // This walks forward from start and stops at the first note still at x 0 or less, or at a
        // -3 note. Notes after that keep their state.
        for (int i = start; i <= lastActive; i++) {
            if (menuScreens[i].x <= 0) {
                return;
            }
            int type;
            if ((type = menuScreens[i].state) != -3) {
                markNoteMissed(i);
            } else {
                return;
            }
        }
    }

    /**
     * Both branches equal abs(startX) + x. With startX -603114 and x -170955 this gives 432159,
     * which over a period of 2572 is phase 168.
     */
    private static int computeNoteOffset(int index) {
        int unused = 0;
        int offset;
        if (menuScreens[index].x > 0) {
            offset = abs(menuScreens[index].startX) + menuScreens[index].x;
        } else {
            offset = abs(menuScreens[index].startX) - abs(menuScreens[index].x);
        }
        return offset;
    }

    private static int computeNoteY(int angle, int index) {
        // Amplitude is truncated to whole 4262-unit steps: 245962 / 4262 = 57 for arcType 0 and
        // 128417 / 4262 = 30 otherwise.
        int amplitude = (menuScreens[index].arcType == 0 ? 245962 : 128417) / 4262;
        int phase = 0;
        if (menuScreens[index].period > 0) {
            phase = abs(angle) / menuScreens[index].period;
        }
        // Phase wraps at 360. A table entry of 16384 at arcType 0 lifts y by 57 * 4262 = 242934
        // above 503705.
        return 503705 - abs(sineTable[phase % 360] * amplitude >> 14) * 4262;
    }

    /**
     * Hit and missed notes each bump echoDelay once. bounceNote bumps it too, so a bounced note
     * that later leaves the board counts twice.
     */
    private static void markNoteHit(int index) {
        menuScreens[index].state = 17;
        echoDelay++;
    }

    private static void markNoteMissed(int index) {
        menuScreens[index].state = 21;
        echoDelay++;
    }

    /**
     * This undoes this frame's advance before reversing, so the note leaves from where it stood.
     * State 13 keeps it out of later catch and bounce checks.
     */
    private static void bounceNote(int index) {
        menuScreens[index].state = 13;
        menuScreens[index].x -= menuScreens[index].speed * frameDelta >> 10;
        menuScreens[index].speed = -menuScreens[index].speed;
        echoDelay++;
        playSound(1);
    }

    /**
     * Sizes scale as 16384 * pixels / beatCount (barCount for width), so both must be non-zero.
     * Types other than 2 to 5 use the fallback size.
     */
    private static int spriteHeight(int index) {
        int n;
        if ((n = menuScreens[index].state) == 4) {
            n = ballHeight;
        } else if (n == 5) {
            n = alertHeight;
        } else if (n == 3) {
            n = blockHeight;
        } else if (n == 2) {
            n = cueHeight;
        } else {
            n = comboTimer;
        }
        int unused = 0;
        return n = 16384 * n / beatCount;
    }

    private static int spriteWidth(int index) {
        int n;
        if ((n = menuScreens[index].state) == 4) {
            n = ballWidth;
        } else if (n == 5) {
            n = alertWidth;
        } else if (n == 3) {
            n = blockWidth;
        } else if (n == 2) {
            n = betAmount;
        } else {
            n = defaultWidth;
        }
        int unused = 0;
        return n = 16384 * n / barCount;
    }

    private static boolean nextLevel() {
        // level is incremented even when the limit is reached, so after a false return it stays at
        // 99 and no level is loaded.
        if (++level >= 99) {
            return false;
        } else {
            clearIcon();
            loadLevel();
            return true;
        }
    }

    private static void clearIcon() {
        difficulty = 0;
        return;
    }

    private static void loadLevel() {
        // Levels from 5 on share one record. Each record is three boardData ints: level 0 reads
        // 151 to 153, and level 5 and above read 166 to 168.
        int levelIndex = min(level, 5);
        int levelLen = levelIndex + 26;
        int levelOffset = (levelLen << 1) + levelLen;
        int[] levelData = loadBlockInts(boardData[73 + levelOffset], boardData[74 + levelOffset], boardData[75 + levelOffset], (int[]) null);
        // minIndex takes copyArray's result and bounds every note loop. initNotes writes that many
        // slots, so menuScreens must hold at least max(100, minIndex).
        minIndex = copyArray(levelData, arcTable);
        distortion = currentTime;
        // bonusTimer2 counts type-5 notes inside initNotes, so it has to be cleared before that
        // call.
        bonusTimer2 = 0;
        lastActive = 0;
        firstActive = 0;
        lowIndex = 0;
        lastHitTime = currentTime;
        echoDelay = 0;
        chorusDepth = 0;
        initNotes();
        holdTime = 0;
        comboCount2 = 0;
    }

    private static void initNotes() {
        // All 100 slots are marked -64 first, so spawnNextNote sees an unused slot as the end of
        // the level.
        for (int i = 0; i < 100; i++) {
            menuScreens[i].state = -64;
        }
        for (int i = 0; i < minIndex; i++) {
            int type;
            // -1 picks a random type from 1 to 5 and -2 one from 1 to 4. From the third type-5
            // note on, the type is rerolled from 1 to 4, so a level holds at most two.
            if ((type = arcTable[i]) == -1) {
                type = 1 + randomPositive() % 5;
            } else if (type == -2) {
                type = 1 + randomPositive() % 4;
            }
            if (type == 5) {
                bonusTimer2++;
                if (bonusTimer2 > 2) {
                    type = 1 + randomPositive() % 4;
                }
            }
            menuScreens[i].state = type;
            // kind keeps the spawn type after state moves to 13, 17 or 21. Sprite choice and
            // shading read it.
            menuScreens[i].kind = type;
            menuScreens[i].x = -170955;
            menuScreens[i].startX = menuScreens[i].x;
            menuScreens[i].y = 503705;
            menuScreens[i].speed = 0;
            menuScreens[i].lane = 0;
            menuScreens[i].span = 0;
            menuScreens[i].arcType = 0;
            menuScreens[i].color = 0;
        }
        return;
    }

    /**
     * Types 3 and 4 sit at their lane's fixed y. Every other type starts on its arc at the current
     * offset.
     */
    private static int initialY(int index) {
        int shift;
        if (menuScreens[index].state == 4 || menuScreens[index].state == 3) {
            shift = laneYFor(menuScreens[index].lane);
        } else {
            return computeNoteY(shift = computeNoteOffset(index), index);
        }
        return shift;
    }

    /**
     * Type 4 may use any lane and type 3 only lanes 1 and 2. All others get lane 0 or 2, never 1.
     */
    private static int pickLaneVariant(int type) {
        if (type == 4) {
            return randomPositive() % 3;
        }
        if (type == 3) {
            return 1 + randomPositive() % 2;
        }
        if (randomPositive() % 2 == 0) {
            return 0;
        }
        return 2;
    }

    /**
     * Lane 0 arc 0, lane 1 arc 1 and lane 2 start half a span back. Lane 1 arc 0 starts an eighth
     * back, and lane 0 arc 1 not at all.
     */
    private static int computeStartOffset(int group, int variant, int span) {
        if (group == 0 && variant == 0) {
            return span >> 1;
        }
        if (group == 0) {
            return 0;
        }
        if (group == 1 && variant == 0) {
            return span >> 3;
        }
        if (group == 1 && variant == 1) {
            return span >> 1;
        }
        if (group == 2) {
            return span >> 1;
        }
        return 0;
    }

    private static int laneYFor(int group) {
        int laneY = 0;
        if (group == 0) {
            laneY = 503705;
        } else if (group == 1) {
            laneY = 375288;
        } else if (group == 2) {
            laneY = 257743;
        }
        // Groups other than 0 to 2 give y 0.
        return laneY;
    }

    /**
     * Paint order sets the layering: background, status icon (except in state 0), notes (except in
     * state 6), score, then the overlay for the state.
     */
    private static void paintFrame() {
        paintBackground();
        if (gameState != 0) {
            paintStatusIcon();
        }
        if (gameState != 6) {
            paintNotes();
        }
        paintScore();
        if (gameState != 3) {
            if (gameState == 0) {
                int offset;
                int startY;
                // The text slides from 208 - getBoardColor() / 3799 to 0 over the first 1000 ms
                // after combo and keeps moving past that.
                paintStatusText(startY = (offset = 208 - getBoardColor() / 3799)
                        - (currentTime - combo) * offset / 1000);
            } else if (gameState == 1) {
                paintControlHints();
            } else if (gameState == 2) {
                if (level <= 0) {
                    graphics.setColor(882959);
                    drawCountdown(3000);
                } else {
                    graphics.setColor(0);
                    drawTimerText(level + 1, 1000);
                }
            } else if (gameState == 4) {
                // Blink pattern: visible from 0 to 400 ms and from 800 to 1200 ms after combo,
                // hidden in between, and gone after 1550 ms.
                if (currentTime - combo <= 1550 && (currentTime - combo) / 400 % 2 == 0) {
                    drawOutlinedGlyph(104, 87, 6);
                }
            } else if (gameState != 5) {
                if (gameState == 6) {
                    if (currentTime - combo <= 1550 && (currentTime - combo) / 400 % 2 == 0) {
                        drawHighlightGlyph(104, 87, 5);
                    }
                } else if (gameState == 7
                        && currentTime - combo <= 1550
                        && (currentTime - combo) / 400 % 2 == 0) {
                    drawOutlinedGlyph(104, 87, 6);
                }
            }
        }
        isDirty = false;
    }

    private static void paintBoard() {
        paintBackground();
    }

    private static void paintBackground() {
        graphics.setColor(16777215);
        graphics.fillRect(27, 10, 154, 154);
        drawSpriteColumns(104, 87, 5, 0);
        graphics.setColor(4245322);
        graphics.fillRect(27, 140, 154, 24);
    }

    private static void paintNotes() {
        // spawnNextNote can leave lastActive equal to minIndex, one past the last note, so the
        // loop is capped.
        int last = min(lastActive, minIndex - 1);
        for (int idx = firstActive; idx <= last; idx++) {
            if (menuScreens[idx].state == 21 || menuScreens[idx].state == -3) {
                continue;
            }
            int flash = 0;
            if (menuScreens[idx].state >= 13 && menuScreens[idx].state <= 16) {
                // Bounced states 13 to 16 flash by (state - 10) * 4, so state 13 gives 12.
                flash = menuScreens[idx].state - 10 << 2;
            }
            int drawX = 35 + menuScreens[idx].x / 3799;
            int drawY = 25 + menuScreens[idx].y / 4262;
            int cols = spriteWidth(idx) / 3799;
            int[] sprite = spriteFor(menuScreens[idx].kind);
            int shade = menuScreens[idx].state;
            if (menuScreens[idx].state >= 13 && menuScreens[idx].state <= 16) {
                shade = menuScreens[idx].kind;
            }
            if (shade == 5) {
                if ((currentTime - combo) / 400 % 2 == 0) {
                    graphics.setColor(16753571);
                } else {
                    graphics.setColor(12388107);
                }
            } else if (menuScreens[idx].state >= 17 && menuScreens[idx].state <= 20) {
                if (menuScreens[idx].kind == 5) {
                    graphics.setColor(12388107);
                } else {
                    int color = 0;
                    // Hit shades run from black at 17 to blends toward white at 18, 19 and 20.
                    if (shade == 17) {
                        color = 0;
                    } else if (shade == 18) {
                        color = blendColor(0, 16777215, 51);
                    } else if (shade == 19) {
                        color = blendColor(0, 16777215, 102);
                    } else if (shade == 20) {
                        color = blendColor(0, 16777215, 153);
                    }
                    graphics.setColor(color);
                }
                if (menuScreens[idx].kind == 3) {
                    cols++;
                }
            } else {
                graphics.setColor(menuScreens[idx].color);
            }
            // A hit type-5 note grows by four columns, and its stored y is cut to 70% on every
            // repaint. An unhit one is drawn one column narrower.
            if (menuScreens[idx].kind == 5) {
                if (shade == menuScreens[idx].kind) {
                    cols--;
                } else {
                    cols += 4;
                    menuScreens[idx].y = menuScreens[idx].y * 70 / 100;
                }
            }
            drawSprites(drawX, drawY, sprite, 0, sprite.length, cols << 8, flash);
        }
    }

    private static int[] spriteFor(int type) {
        if (type == 5) {
            return alertSprite;
        }
        if (type == 4) {
            return ballSprite;
        }
        if (type == 3) {
            return blockSprite;
        }
        if (type == 2) {
            return cueSprite;
        }
        return defaultSprite;
    }

    private static void paintStatusIcon() {
        paintStatusText(0);
    }

    /**
     * The frame is 31 + difficulty for difficulty 0 to 6. Other values draw nothing.
     */
    private static void paintStatusText(int offset) {
        if (difficulty == 0) {
            drawFrame(31, 35 + getBoardColor() / 3799 + offset, 83, 20, 0);
        } else if (difficulty == 1) {
            drawFrame(32, 35 + getBoardColor() / 3799 + offset, 83, 20, 0);
        } else if (difficulty == 2) {
            drawFrame(33, 35 + getBoardColor() / 3799 + offset, 83, 20, 0);
        } else if (difficulty == 3) {
            drawFrame(34, 35 + getBoardColor() / 3799 + offset, 96, 20, 0);
        } else if (difficulty == 4) {
            drawFrame(35, 35 + getBoardColor() / 3799 + offset, 84, 20, 0);
        } else if (difficulty == 5) {
            drawFrame(36, 35 + getBoardColor() / 3799 + offset, 85, 20, 0);
        } else if (difficulty == 6) {
            drawFrame(37, 35 + getBoardColor() / 3799 + offset, 83, 20, 0);
        }
    }

    private static void paintScore() {
        // The score blinks for two seconds after a level is loaded
        boolean canDrawScore = true;
        int unused = 0;
        if (gameState == 3 || gameState == 2) {
            if (currentTime - distortion <= 2000) {
                int blinkInterval = 400;
                if ((currentTime - distortion) / blinkInterval % 2 == 0) {
                    canDrawScore = false;
                }
            }
        }
        if (canDrawScore) {
            // The shown score closes a third of the gap per frame, at least 1, and never
            // overshoots, so a gap of 90 moves 30, then 20. It does not follow a falling
            // comboPoints.
            int diff = comboPoints - displayScore2;
            if (diff > 0) {
                int step = diff / 3;
                int val1 = displayScore2;
                int val2 = 1;
                if (step > 0) {
                    val2 = step;
                }
                displayScore2 = val1 + val2;
            }
            int paddingX = 0;
            int x = 35;
            int y = 29;
            int scale = 256;
            // In state 7 with lfoEnabled, the score slides over 3000 ms toward the right at double
            // scale. It is clamped to x 174 minus 16 px per digit of bonusScore and to y 70.
            if (gameState == 7 && lfoEnabled) {
                int bonusLen = new StringBuffer().append(comboPoints).toString().length() * 16;
                new StringBuffer().append(comboPoints).toString().length();
                int newX = 35 + (currentTime - combo) * (174 - (bonusLen + paddingX) - 35) / 3000;
                int newY = 29 + (currentTime - combo) * 41 / 3000;
                int bonusLen2 = new StringBuffer().append(bonusScore).toString().length() * 16;
                new StringBuffer().append(bonusScore).toString().length();
                x = min(174 - (bonusLen2 + paddingX), newX);
                y = min(70, newY);
                scale = 512;
            }
            // rowHeight is 8 at scale 256 and 16 at scale 512.
            int rowHeight = scale >> 8 << 3;
            graphics.setColor(0);
            drawNumberSpaced(displayScore2, x, y, scale, rowHeight);
        }
        boolean canDrawHP = true;
        if (gameState == 4 && (currentTime - combo) / 400 % 2 == 0) {
            canDrawHP = false;
        }
        if (canDrawHP) {
            graphics.setColor(16711680);
            // One segment fewer than envelopeSustain is drawn.
            for (int k = 0; k < envelopeSustain - 1; k++) {
                // Draw HP bar segments
                drawSprites(173 - k * 12 - 4, 29, chordNotes, 0, chordNotes.length, 512, 0);
            }
        }
        boolean canDrawCombo = true;
        // The combo number is shown only in states 3, 4 and 5.
        if (gameState != 4 && gameState != 5 && gameState != 3) {
            canDrawCombo = false;
        }
        if (canDrawCombo) {
            int spacing = 1;
            measureNumber(comboCount2);
            int numX = 153;
            int numY = 25 + getAccentColor() / 4262 - 5 - 4;
            // For 350 ms after a bounce the combo is drawn black at double size. After that it is
            // resynced to holdTime.
            if (currentTime - bonusAccum <= 350) {
                graphics.setColor(0);
                spacing = 2;
                numX -= 8;
            } else {
                graphics.setColor(882959);
                comboCount2 = holdTime;
            }
            if (comboCount2 > 0) {
                if (comboCount2 < 10) {
                    drawNumber(comboCount2, numX + spacing << 3, numY, spacing << 8);
                } else {
                    drawNumber(comboCount2, numX, numY, spacing << 8);
                }
            }
        }
    }

    private static void paintControlHints() {
        // Hints show only on the odd 400 ms phases, so they blink.
        if ((currentTime - combo) / 400 % 2 != 0) {
            int digit1 = keyToDigit(17);
            int digit2 = keyToDigit(19);
            int digit3 = keyToDigit(18);
            int valid = 0;
            // A -1 from any of the three keys hides all three digits.
            if (digit1 != -1 && digit2 != -1 && digit3 != -1) {
                valid = 1;
            }
            int ok = valid;
            int top;
            int y = (top = getAccentColor() >> 12) + (152 - top >> 1);
            int x1 = 35 + getBoardColor() / 3799 - 8 + 2;
            if (ok != 0) {
                graphics.setColor(0);
                graphics.fillRect(x1, y - 8, 12, 14);
                graphics.setColor(16777215);
                drawNumber(digit1, x1 + 1, y, 256);
            }
            graphics.setColor(0);
            drawSprites(x1, y, labelLeft, 0, labelLeft.length, 512, 0);
            // x2 and x3 both sit midway between getBoardColor() and 524288, scaled to pixels.
            int x2 = 35 + (getBoardColor() + (524288 - getBoardColor() >> 1)) / 3799;
            if (ok != 0) {
                graphics.setColor(0);
                graphics.fillRect(x2 - 6 - 2, top, 14, 16);
                graphics.setColor(16777215);
                drawNumber(digit2, x2 - 6, top + 8, 256);
            }
            graphics.setColor(0);
            drawSprites(x2, top, middleDigits, 0, middleDigits.length, 512, 0);
            int x3 = 35 + (getBoardColor() + (524288 - getBoardColor() >> 1)) / 3799;
            if (ok != 0) {
                graphics.setColor(0);
                graphics.fillRect(x3 - 6 - 2, 136, 14, 16);
                graphics.setColor(16777215);
                drawNumber(digit3, x3 - 6, 144, 256);
            }
            graphics.setColor(0);
            drawSprites(x3, 152, clipboard, 0, clipboard.length, 512, 0);
        }
    }
}
