import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

/**
 * All state is static. gameState runs 0 (1000 ms intro), then 1, then 2 (3000 ms or key), then 3
 * (play). From play it goes to 6 (3000 ms), and then back to 2 or to 7. State 4 waits 1550 ms
 * before going to 3 or 7. State 5 returns to 3 on the next update, and state 7 exits after 3000
 * ms. Every transition sets comboTimer to currentTime, and all timers are measured from it.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] pixelBuffer;
    public static int screenWidth;
    public static int screenHeight;
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static boolean initialized = false;
    public static byte[] readBuffer = new byte[4096];
    public static int readPosition;
    public static int readLength;
    public static Image[] imageCache = new Image[64];
    private static boolean[] sectionLoaded;
    private static VolumeControl volumeControl;
    public static int selectedIndex = -1;
    public static int menuItem = 0;
    public static int currentTime;
    public static int frameDelta;
    public static boolean isLoading;
    public static byte[] levelData;
    public static short[] frameIndexTable;
    public static int[] boardData;
    public static boolean doubleBufferEnabled;
    public static int[] keyQueue = new int[20];
    public static boolean[] keyStates = new boolean[20];
    public static int clipY = 0;
    public static boolean isSoundOn;
    public static Graphics graphics;
    public static boolean isPaused = false;
    public static boolean isVibrationOn;
    public static DataInputStream inData;
    public static boolean gameOver;
    public static boolean running;
    public static boolean stateUpdated;
    public static boolean isDirty;
    public static int frameCounter;
    public static int[] buttonTimers = new int[5];
    public static int[] buttonDelays = new int[5];
    public static int stageNumber;
    public static String[] enemyLabels = new String[160];
    public static short[] sineTable;
    public static int gameState;
    public static int comboTimer;
    public static int boardWidth;
    public static int boundsHeight;
    public static int cameraX;
    public static int cameraY;
    public static int scrollX;
    public static int scrollY;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    public static int cursorX;
    public static int cursorY;
    public static int targetX;
    public static int targetY;
    public static int offsetX;
    public static int offsetY;
    public static int menuTop;
    public static int menuCount;
    public static int menuSelection;
    public static int menuScroll;
    public static String playerName;
    public static int highScoreRank;
    public static int bonusScore;
    public static int bestLevel;
    public static int animTick;
    public static int[] boardCells;
    public static int score;
    public static int displayScore;
    public static int popupValue;
    public static int enemyPower;
    public static int cellsRemaining;
    public static boolean canMove;
    public static boolean canUndo;
    public static int attemptsLeft;
    public static int[] pickupIds;
    public static int missWindow;
    public static int ballX;
    public static int ballY;
    public static int cursorBlink;
    public static int cursorPos;
    public static boolean slideComplete;
    public static int animFrame;
    public static int animPhase;
    public static boolean failedSelectorTest;
    public static int frameIndex;
    public static int animStartFrame;
    public static int[] frameOffsets;
    public static boolean flashing;
    public static int flashStart;
    public static int[] flashFrames;
    public static int maxColumn;
    public static int maxRow;
    public static int moveStart;
    public static boolean fullRow;
    public static int[] arcTable;
    public static int level;
    public static int pieceCount;
    public static int firstActive;
    public static int lastActive;
    public static int clearedCount;
    public static int lastSpawnTime;
    public static int activeCount;
    public static int lastAnimTime;
    public static int playStartTime;
    public static int roundScore;
    public static int roundBonus;
    public static int livesLeft;
    public static int difficulty;
    public static boolean isNewRecord;
    public static int holdTime;
    public static int holdCount;
    public static int holdPower;
    public static int holdBonus;
    public static int[] defaultSprite;
    public static int defaultWidth;
    public static int defaultHeight;
    public static int[] cueSprite;
    public static int betAmount;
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
    public static int beatLength;
    public static int duration2;
    public static Piece[] menuScreens;
    public static int[] colorPalette;
    public static boolean isHighlighted;
    public static int highlightTime;
    public static int scrollRow;
    public static int scrollColumn;
    public static int[] labelLeft;
    public static int[] labelRight;
    public static boolean isBannerDirty;

    private static void startNextRound() {
        vibrate(400);
        // One attempt or fewer remaining ends the game. attemptsLeft itself is not decremented
        // here.
        if(attemptsLeft - 1 <= 0) {
            gameState = 7;
            comboTimer = currentTime;
            playSound(5, 1);
            failedSelectorTest = isHighScore(score);
        } else {
            gameState = 5;
            comboTimer = currentTime;
            playSound(15, 1);
        }
    }

    private static void nextStage() {
        enemyPower++;
        // Reaching 99 ends the game. Otherwise enemyPower is already raised before resetSlide, so
        // the new stage's speeds use it.
        if(enemyPower >= 99) {
            gameState = 7;
            comboTimer = currentTime;
            return;
        }
        resetSlide(true);
        resetAnim();
        gameState = 6;
        comboTimer = currentTime;
        playSound(3, 1);
    }

    private static void loadLevel2() {
        int rowIndex = min(9, enemyPower);
        for(int i = 0; i < 45; i++) {
            // The three load arguments are the triple at boardData[73 + (15 + rowIndex) * 3].
            // enemyPower 2 uses entries 124..126. The cap at 9 keeps every stage from 9 on at
            // 145..147.
            boardCells[i] = loadBlockInts(boardData[73 + (15 + rowIndex) * 3], boardData[73 + ((15 + rowIndex) * 3 + 1)], boardData[73 + ((15 + rowIndex) * 3 + 2)], (int[]) null)[i];
        }
        fillEmptyCells();
        cellsRemaining = countFilled();
        canMove = false;
        canUndo = false;
        maxColumn = 0;
        maxRow = 0;
        moveStart = currentTime;
        fullRow = false;
    }

    private static void fillEmptyCells() {
        for(int col = 0; col <= 8; col++) {
            for(int row = 0; row <= 4; row++) {
                if(boardCells[row * 9 + col] == -1) {
                    // The board is 9 columns by 5 rows, indexed row * 9 + col. -1 marks an empty
                    // cell, and it is refilled with a value 1..3 when randomPositive is
                    // non-negative.
                    boardCells[row * 9 + col] = 1 + randomPositive() % 3;
                }
            }
        }
    }

    private static int countFilled() {
        int count = 0;
        for(int col = 0; col <= 8; col++) {
            for(int row = 0; row <= 4; row++) {
                if(boardCells[row * 9 + col] > 0) {
                    count++;
                }
            }
        }
        return count;
    }

    private static void resetSlide(boolean reset) {
        // Positions here use 12 fractional bits: 425984 is 104 << 12, and 544767 is one unit below
        // 133 << 12. resetAnim starts animFrame at the same 104.
        ballX = 425984;
        ballY = 544767;
        if(reset) {
            // The speed grows 474 per stage. Stage 0 gives -5056 and stage 1 gives -5530.
            cursorBlink = -(5056 + enemyPower * 474);
            cursorPos = -(5056 + enemyPower * 474);
        }
        slideComplete = false;
        animPhase = 0;
    }

    private static void resetAnim() {
        animFrame = 425984;
        frameIndex = 0;
        animStartFrame = animFrame;
        flashing = false;
        flashStart = 0;
    }

    private static void startSlide() {
        // The slide can start only once until resetSlide clears slideComplete.
        if(slideComplete)
            return;
        flashing = true;
        flashStart = currentTime;
        cursorBlink = -(5056 + enemyPower * 474);
        cursorPos = -(5056 + enemyPower * 474);
        slideComplete = true;
        playSound(14, 1);
    }

    private static void paint2() {
        paintLayers();

        if(gameState != 4 && gameState != 0) {
            if(gameState == 2) {
                paintBoard2();
            } else if(gameState == 1) {
                paintLabels();
            } else if(gameState == 3) {
                if(enemyPower <= 0) {
                    graphics.setColor(0xFFBA00);
                    drawCountdown(3000);
                } else {
                    graphics.setColor(0);
                    drawTimerText(enemyPower + 1, 1000);
                }
            } else if(gameState == 5) {
                if(currentTime - comboTimer > 1550) {
                } else {
                    // The glyph is on during even 400 ms phases and stops at 1550 ms, so it shows
                    // twice.
                    if ((currentTime - comboTimer) / 400 % 2 == 0) {
                        drawOutlinedGlyph(104, 87, 6);
                    }
                }
            } else if(gameState == 6) {
                if(currentTime - comboTimer > 1550) {
                } else {
                    if ((currentTime - comboTimer) / 400 % 2 == 0) {
                        drawHighlightGlyph(104, 87, 5);
                    }
                }
            } else if(gameState == 7) {
                if(currentTime - comboTimer > 1550) {
                } else {
                    if ((currentTime - comboTimer) / 400 % 2 == 0) {
                        drawOutlinedGlyph(104, 87, 6);
                    }
                }
            }
        }
        isDirty = false;
    }

    private static void paintLayers() {
        // The backdrop fills the white play area first. Everything after it draws on top.
        paintBackdrop();
        paintTitle();
        if(gameState != 2 && gameState != 0)
            paintCells();

        // The cursor is drawn only in states 4, 5, 7 and any state not listed.
        if(gameState != 2 && gameState != 6 && gameState != 0 && gameState != 1 && gameState != 3)
            paintCursor();

        paintScoreBar();
        paintAttempts();
        paintPopup();
    }

    private static void enterMenu() {
        gameState = 4;
        comboTimer = currentTime;
        paintBars(true);
    }

    // 背景
    private static void paintBackdrop() {
        paintBars(false);
    }

    // 背景の横棒の描画 (paintTopが真なら白へ溶け込ませる)
    private static void paintBars(boolean paintTop) {
        graphics.setColor(0xffffff);
        graphics.fillRect(27, 10, 154, 154);

        int sec9Y = 110;
        int sec10Y = 130;
        if(gameState == 5 || gameState == 7) {
            int unused = 0;
            int time = (currentTime - comboTimer) / 7;
            // 固定小数点(14bit)のサイン表で横棒を揺らす
            if (currentTime - comboTimer > 600) {
                // time advances one table step per 7 ms, so a full 360-entry cycle takes 2520 ms.
                // The +90 offset starts at the peak, giving 154 - 44 = 110 and 154 - 24 = 130 at
                // elapsed 0. These equal the resting values, so the bounce starts without a jump.
                // After 600 ms the amplitude is halved to 22 and 12. The % 360 index relies on
                // currentTime not being behind comboTimer.
                sec9Y = 154 - abs(((sineTable[(time + 90) % 360] * 44) >> 1) >> 14);
                sec10Y = 154 - abs(((sineTable[(time + 90) % 360] * 24) >> 1) >> 14);
            } else {
                sec9Y = 154 - abs((sineTable[(time + 90) % 360] * 44) >> 14);
                sec10Y = 154 - abs((sineTable[(time + 90) % 360] * 24) >> 14);
            }
        }

        int sec10Alpha = 50;
        int fillHeight = 10;
        if(gameState == 0 && enemyPower == 0) {
            // This is the intro over the first 1000 ms of state 0. At 500 ms, fillHeight is 15,
            // sec9Y is 110 - 13 = 97, sec10Y is 127 and the alpha is 128. At 1000 ms, everything
            // reaches the resting 10/110/130 with alpha 0. updateRound leaves state 0 just after
            // 1000 ms.
            fillHeight = 20 - ((currentTime - comboTimer) * 10) / 1000;
            sec9Y -= ((1000 - (currentTime - comboTimer)) * 27) / 1000;
            sec10Y = sec9Y + 2 * fillHeight;
            sec10Alpha = 256 - ((currentTime - comboTimer) << 8) / 1000;
            paintTop = true;
        }

        graphics.setColor(!paintTop ? 4016846 : blendColor(4016846, 0xffffff, sec10Alpha));
        graphics.fillRect(27, sec9Y, 154, fillHeight);
        graphics.setColor(!paintTop ? 13253948 : blendColor(13253948, 0xffffff, sec10Alpha));
        graphics.fillRect(27, sec10Y, 154, fillHeight);
    }

    // 並べ終えた行までのマスの描画
    private static void paintBoard2() {
        int lastRow;
        if (fullRow)
            lastRow = 4;
        else
            lastRow = maxRow;
        for(int row = 0; row <= lastRow; row++) {
            int lastCol;
            // Rows above maxRow show all 9 columns, and row maxRow stops at maxColumn. With
            // fullRow set, all five rows are drawn, but those from maxRow on still stop at
            // maxColumn.
            if(row < maxRow)
                lastCol = 8;
            else
                lastCol = maxColumn;
            for(int col = 0; col <= lastCol; col++) {
                int cell;
                if ((cell = boardCells[row * 9 + col]) > 0) {
                    graphics.setColor(cellColor(cell));
                    // + binds tighter than <<, so this is (33 + col * 16) << 12 >> 12, which keeps
                    // the value unchanged at these sizes. Columns start at x 33, 49, … 161, and
                    // rows at y 33 … 73.
                    graphics.fillRect(33 + col * 16 << 12 >> 12, 33 + row * 10 << 12 >> 12, 9 + 4, 5 + 2);
                }
            }
        }
    }

    private static void paintLabels() {
        int show = 1;
        if ((currentTime - comboTimer) / 400 % 2 == 0)
            show = 0;
        if (show != 0) {
            int digitA;
            if ((digitA = keyToDigit(17)) != -1) {
                graphics.setColor(0);
                graphics.fillRect(74, 78, 12, 15);
                graphics.setColor(0xffffff);
                drawNumber(digitA, 78, 86, 256);
            }
            graphics.setColor(0);
            drawSprites(74, 86, labelLeft, 0, labelLeft.length, 512, 0);
            int digitB;
            if ((digitB = keyToDigit(16)) != -1) {
                graphics.setColor(0);
                graphics.fillRect(152, 78, 12, 15);
                graphics.setColor(0xffffff);
                drawNumber(digitB, 156, 86, 256);
            }
            graphics.setColor(0);
            drawSprites(164, 86, labelRight, 0, labelRight.length, 512, 0);
        }
    }

    // マスとアイテムの描画
    private static void paintCells() {
        for(int col = 0; col <= 8; col++) {
            for(int row = 0; row <= 4; row++) {
                int cell;
                if((cell = boardCells[row * 9 + col]) > 0) {
                    graphics.setColor(cellColor(cell));
                    graphics.fillRect(33 + col * 16 << 12 >> 12, 33 + row * 10 << 12 >> 12, 9 + 4, 5 + 2);
                } else {
                    // Negative values -5..-8 are pickups drawn with frames 1, 3, 6 and 9. Other
                    // non-positive values draw nothing.
                    if (cell == -5 || cell == -6 || cell == -7 || cell == -8) {
                        int frame = 0;
                        if (cell == -5)
                            frame = 1;
                        else if (cell == -6)
                            frame = 3;
                        else if (cell == -7)
                            frame = 6;
                        else if (cell == -8)
                            frame = 9;

                        graphics.setColor(0xffba00);
                        drawSprites((33 + col * 16 << 12 >> 12) + 6, (33 + row * 10 << 12 >> 12) + 3, pickupIds, 0, pickupIds.length, 768, frame);
                    }
                }
            }
        }
    }

    private static int cellColor(int cell) {
        // Cells 1 and 2 share the two bar colours. Any other value is black.
        if (cell == 1)
            return 4016846;
        if (cell == 2)
            return 13253948;
        if (cell == 3)
            return 16221451;
        return 0x000000;
    }

    // 得点を描画
    private static void paintScoreBar() {
        int diffSpeed;
        if((diffSpeed = score - displayScore) > 0) {
            // The shown score closes a third of the gap each frame, and at least 1, so it never
            // overshoots. A gap of 10 adds 3, and a gap of 2 adds 1. If score falls below
            // displayScore, nothing changes here.
            int step = diffSpeed / 3;
            displayScore += step > 0 ? step : 1;
        }
        graphics.setColor(0);
        int x = 37;
        int y = 25;
        int scale = 256;
        if(gameState == 7 && failedSelectorTest) {
            int widthA = new StringBuffer().append(score).toString().length() * 16;
            new StringBuffer().append(score).toString().length();
            // On a game over with failedSelectorTest set, the score slides right and down over
            // 3000 ms at double scale. It is clamped at x = 174 minus 16 per digit of bonusScore,
            // and at y = 70.
            int xA = 37 + (currentTime - comboTimer) * (174 - (widthA + 0) - 37) / 3000;
            int yA = 25 + (currentTime - comboTimer) * 45 / 3000;
            int widthB = new StringBuffer().append(bonusScore).toString().length() * 16;
            new StringBuffer().append(bonusScore).toString().length();
            x = min(174 - (widthB + 0), xA);
            y = min(70, yA);
            scale = 512;
        }
        // The digit spacing follows the scale: 256 gives 8 and 512 gives 16.
        drawNumberSpaced(displayScore, x, y, scale, scale >> 8 << 3);
    }

    // attempt(残機、チャンス)を描画
    private static void paintAttempts() {
        int show = 1;
        // During the first 2000 ms of state 4 the attempt squares blink, hidden in even 400 ms
        // phases.
        if(gameState == 4 && currentTime - comboTimer <= 2000 && (currentTime - comboTimer) / 400 % 2 == 0)
            show = 0;
        if(show != 0) {
            graphics.setColor(0);
            int count = attemptsLeft - 1;
            // Before the first undo on stage 0, one extra square is shown. The squares run
            // leftward from x 166 in 9 px steps.
            if(!canUndo && enemyPower == 0)
                count++;
            for(int i = 0; i < count; i++)
                graphics.fillRect(166 - i * 9, 24, 6, 6);
        }
    }

    // 獲得点のポップアップを描画
    private static void paintPopup() {
        int elapsed = currentTime - missWindow;
        // The popup lasts 1000 ms from missWindow. Clearing popupValue afterwards keeps it from
        // coming back.
        if (popupValue > 0 && elapsed <= 1000) {
            graphics.setColor(0);
            drawNumber(popupValue, 104, 86, 256);
        } else
            popupValue = 0;
    }

    // 位置を示すドットを描画
    private static void paintCursor() {
        int show = 1;
        if (gameState == 4 && !slideComplete && (currentTime - comboTimer) / 400 % 2 == 0)
            show = 0;
        graphics.setColor(0xffffff);
        // In the blink-off phase the dot is drawn white, which matches the white backdrop, instead
        // of being skipped.
        if(show != 0)
            graphics.setColor(0);
        // Subtracting 12288 (3 << 12) before the shift centres the 6x6 dot on the ball. For
        // example, ballX 425984 gives (425984 - 12288) >> 12 = 101, so the dot covers 101..107
        // around 104.
        graphics.fillRect(ballX - 12288 >> 12, ballY - 12288 >> 12, 6, 6);
    }

    // スプライトを描画
    private static void paintTitle() {
        if(gameState == 4 || gameState == 3 || gameState == 0 || gameState == 2) {
            if(flashing) {
                int elapsed;
                // Each flash frame lasts 133 ms, cycling through three flashFrames entries. After
                // 400 ms the flash ends on frame 0.
                int idx = (elapsed = currentTime - flashStart) / 133 % 3;
                int frame = flashFrames[idx];
                if(elapsed > 400) {
                    flashing = false;
                    frame = 0;
                }
                drawFrame(29 + frame,
                        animFrame >> 12,
                        170,
                        33, 0);
                frameIndex = 0;
            } else {
                drawFrame(22,
                        animFrame >> 12,
                        75,
                        17, 0);
                drawFrame(26 + frameOffsets[frameIndex],
                        animFrame >> 12,
                        133,
                        17, 0);
            }
        } else {
            if(gameState == 7 || gameState == 5) {
                drawFrame(23,
                        animFrame >> 12,
                        75,
                        17, 0);
                drawFrame(26,
                        animFrame >> 12,
                        133,
                        17, 0);
            } else {
                if(gameState == 6 || gameState == 1) {
                    int offset = (currentTime - comboTimer) / 500 % 2;
                    drawFrame(24 + offset,
                            animFrame >> 12,
                            75,
                            17, 0);
                }
            }
        }
    }

    private static void paintBanner() {
        int index = -1;
        if (gameState == 1 || gameState == 0 || gameState == 2) {
            index = 0x1b;
            isBannerDirty = true;
        }
        drawLabels(index, -1);
    }

    private static int getBoardColor() {
        if(difficulty == 0)
            return 360931;
        if(difficulty == 1)
            return 345735;
        if(difficulty == 2)
            return 322941;
        if(difficulty == 3)
            return 326740;
        if(difficulty == 4)
            return 368529;
        if(difficulty == 5)
            return 360931;
        if(difficulty == 6)
            return 360931;
        return 0x000000;
    }

    private static int getAccentColor() {
        if(difficulty == 0)
            return 247258;
        if(difficulty == 1)
            return 247258;
        if(difficulty == 2)
            return 247258;
        if(difficulty == 3)
            return 302664;
        if(difficulty == 4)
            return 251520;
        if(difficulty == 5)
            return 255782;
        if(difficulty == 6)
            return 247258;
        return 0x000000;
    }

    private static int getDifficultyRank() {
        if(difficulty == 1)
            return 2;
        if(difficulty == 2)
            return 1;
        if(difficulty == 3)
            return 0;
        return -1;
    }

    private static boolean isAligned(int index) {
        if(difficulty != 1 && difficulty != 2 && difficulty != 3)
            return false;
        boolean aligned = false;
        // Only poses 1 to 3 can align. The piece's centre (posX plus half its width) must lie
        // between the getBoardColor value and 442610. Its lane must also match the pose: pose 1
        // maps to lane 2, pose 2 to lane 1 and pose 3 to lane 0.
        if(menuScreens[index].posX + (spriteWidth(index) >> 1) >= getBoardColor() && menuScreens[index].posX + (spriteWidth(index) >> 1) <= 442610 && menuScreens[index].lane == getDifficultyRank())
            aligned = true;
        return aligned;
    }

    private static int getTimeLimit() {
        // The limit drops 40 per level and floors at 300. Level 12 gives 320, and from level 13 on
        // it stays at 300.
        return max(300, 800 - level * 40);
    }

    private static int getScoreStep() {
        if(level <= 4)
            return 288358 + level * 11534;
        // The level 5 term continues the level 4 value: 288358 + 4 * 11534 = 334494. The cap of
        // 2306864 first applies at level 176.
        return min(334494 + (level - 4) * 11534, 2306864);
    }

    private static int getBonusScore() {
        int value;
        // The bonus grows linearly with how long one pose is held, capped at 50. At level 0 the
        // limit is 800, so a 400 ms hold gives 25.
        return value = min(50, holdTime * 50 / getTimeLimit());
    }

    private static final int MAX_SEAT_NUM = 100;

    private static void loadSprites() {
        arcTable = newFilledArray(MAX_SEAT_NUM, 0);
        duration2 = 0;
        beatLength = 0;
        defaultSprite = loadBlockInts(0, 1338, 80, (int[]) null);
        // computeBounds leaves its results in boardWidth and boundsHeight, so each copy must
        // follow its own call before the next sprite is measured.
        computeBounds(defaultSprite);
        defaultWidth = boardWidth;
        defaultHeight = boundsHeight;
        cueSprite = loadBlockInts(0, 8554, 112, (int[]) null);
        computeBounds(cueSprite);
        betAmount = boardWidth;
        cueHeight = boundsHeight;
        alertSprite = loadBlockInts(0, 8362, 112, (int[]) null);
        computeBounds(alertSprite);
        alertWidth = boardWidth;
        alertHeight = boundsHeight;
        chordNotes = loadBlockInts(0, 8474, 80, (int[]) null);
        computeBounds(chordNotes);
        blockSprite = loadBlockInts(0, 8762, 96, (int[]) null);
        computeBounds(blockSprite);
        blockWidth = boardWidth;
        blockHeight = boundsHeight;

        ballSprite = loadBlockInts(0, 8666, 96, (int[]) null);
        computeBounds(ballSprite);
        ballWidth = boardWidth;
        ballHeight = boundsHeight;
        duration2 = alertWidth;
        beatLength = alertHeight;
        menuScreens = new Piece[MAX_SEAT_NUM];
        for(int i = 0; i < MAX_SEAT_NUM; i++) {
            Piece piece;
            (piece = new Piece()).kind = 0;
            piece.posX = 0;
            piece.speed = 0;
            piece.timer = 0;
            piece.frame = 0;
            piece.state = 0;
            piece.lane = 0;
            piece.width = 0;
            piece.height = 0;
            piece.flag = 0;
            menuScreens[i] = piece;
        }
        colorPalette = newFilledArray(7, 0);
        colorPalette[0] = 882959;
        colorPalette[1] = 8350209;
        colorPalette[2] = 9964306;
        colorPalette[3] = 8323200;
        colorPalette[4] = 397458;
        colorPalette[5] = 25961;
        colorPalette[6] = 0;
    }

    /**
     * After this, drawing or updating pieces needs loadSprites to run again.
     */
    private static void releaseSprites() {
        arcTable = null;
        defaultSprite = null;
        cueSprite = null;
        alertSprite = null;
        chordNotes = null;
        blockSprite = null;
        ballSprite = null;
        menuScreens = null;
        colorPalette = null;
    }

    private static void resetRound() {
        level = 0;
        roundScore = 0;
        roundBonus = 0;
        isNewRecord = false;
        holdTime = 0;
        holdCount = 0;
        holdBonus = 0;
        holdPower = 0;
        playStartTime = 0;
        clearPieces();
        livesLeft = 3;
        setupPieces();
        gameState = 0;
        comboTimer = currentTime;
    }

    private static void handleRoundKey(int keys) {
        if(gameState != 0 && gameState != 1 && gameState != 2 && isKeyPressed(keys, 131080)) {
            openPauseMenu();
            return;
        }
        if(gameState == 2) {
            if(isKeyPressed(keys, 13)) {
                openPauseMenu();
            } else if(isKeyPressed(keys, 262148)) {
                playSound(1, 1);
                playStartTime = currentTime;
                gameState = 3;
                comboTimer = currentTime;
            }
            return;
        }
        if(gameState == 1 || gameState == 0) {
            if(isKeyPressed(keys, 13)) {
                openPauseMenu();
                return;
            }
            if(isKeyPressed(keys, 262148)) {
                gameState = 2;
                comboTimer = currentTime;
            }
        }
    }

    private static boolean updateRound() {
        if(gameState == 3) {
            updateHighlight();
            int previousPose = difficulty;
            // A pose is read only 200 ms after play starts. When several keys are held, pose 2
            // wins over 1, and 1 wins over 3.
            if(currentTime - playStartTime > 200) {
                if(isKeyHeld(393256)) {
                    difficulty = 2;
                } else if(isKeyHeld(262180)) {
                    difficulty = 1;
                } else if(isKeyHeld(262190)) {
                    difficulty = 3;
                }
            }
            // 同じ構えを続けている間だけ保持時間を加算する
            if(difficulty != 1 && difficulty != 2 && difficulty != 3 || previousPose != difficulty) {
                holdTime = 0;
                holdPower = 0;
            } else {
                holdTime += frameDelta;
                holdPower = getBonusScore();
            }
            updatePieces();
            // Play continues until every piece is cleared, or until the last piece has spawned and
            // 2400 ms have passed since the last spawn. Either case ends the round in state 6.
            if(clearedCount != pieceCount && (lastActive != pieceCount || currentTime - lastSpawnTime <= 2400)) {
                advancePieces();
                checkPieces();
            } else {
                playSound(3, 1);
                gameState = 6;
                comboTimer = currentTime;
            }
        } else if(gameState == 0) {
            if(currentTime - comboTimer > 1000) {
                gameState = 1;
                comboTimer = currentTime;
            }
        } else if(gameState != 1) {
            if(gameState == 2) {
                if(currentTime - comboTimer > 3000) {
                    playSound(1, 1);
                    playStartTime = currentTime;
                    gameState = 3;
                    comboTimer = currentTime;
                }
            } else if(gameState == 4) {
                if(currentTime - comboTimer > 1550) {
                    if(livesLeft <= 0) {
                        gameState = 7;
                        comboTimer = currentTime;
                        playSound(5, 1);
                        isNewRecord = isHighScore(roundScore);
                    } else {
                        difficulty = 0;
                        gameState = 3;
                        comboTimer = currentTime;
                    }
                }
            } else if(gameState == 5) {
                if(currentTime - comboTimer > 0) {
                    gameState = 3;
                    comboTimer = currentTime;
                }
            } else if(gameState == 6) {
                // During the 3000 ms of state 6, difficulty alternates between 0 and 6 every 400
                // ms.
                if((currentTime - comboTimer) / 400 % 2 == 0) {
                    difficulty = 0;
                } else {
                    difficulty = 6;
                }
                if(currentTime - comboTimer > 3000) {
                    if(hasNextRound()) {
                        gameState = 2;
                        comboTimer = currentTime;
                    } else {
                        gameState = 7;
                        comboTimer = currentTime;
                    }
                }
            } else if(gameState == 7 && currentTime - comboTimer > 3000) {
                if(isNewRecord) {
                    playSound(3, 1);
                    saveHighScore(roundScore, level);
                } else {
                    menuSelection = 0;
                    highScoreRank = -1;
                    playSound(4, 1);
                }
                exitGame();
            }
        }
        stateUpdated = true;
        return true;
    }

    private static void playPoseSound(int pose) {
        playSound(16 + pose, 1);
    }

    private static void updateHighlight() {
        if(isHighlighted && currentTime - highlightTime >= 300) {
            isHighlighted = false;
        }
    }

    // 消えていくピースのアニメーションを進め、消え終えた分だけ範囲を詰める
    private static void updatePieces() {
        if(activeCount > 0) {
            int finished = 0;
            for(int index = firstActive; index <= lastActive; index++) {
                if(menuScreens[index].frame >= 13 && menuScreens[index].frame <= 16 || menuScreens[index].frame >= 17 && menuScreens[index].frame <= 20) {
                    // lastAnimTime is shared and reset by the first piece that steps, so at most
                    // one piece advances per 50 ms. Frames 16 and 20 jump straight to 21, the
                    // finished frame.
                    if(currentTime - lastAnimTime > 50) {
                        menuScreens[index].frame++;
                        if(menuScreens[index].frame - 1 == 16 || menuScreens[index].frame - 1 == 20) {
                            menuScreens[index].frame = 21;
                        }
                        lastAnimTime = currentTime;
                    }
                } else if(menuScreens[index].frame == 21) {
                    finished++;
                }
            }
            // Shrinking the range from the front by the finished count relies on the finished
            // pieces being the leading ones in firstActive..lastActive.
            activeCount -= finished;
            firstActive += finished;
            clearedCount += finished;
        }
    }

    /**
     * frame 13..16 and 17..20 are the clearing animations, and 21 marks a finished piece. lane is
     * compared with the pose rank.
     */
    public static final class Piece {
        public int kind;
        public int posX;
        public int speed;
        public int timer;
        public int frame;
        public int state;
        public int lane;
        public int width;
        public int height;
        public int order;
        public int flag;
    }
}
