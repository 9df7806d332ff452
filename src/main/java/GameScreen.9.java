import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] sharedData;
    public static int covers;
    public static final byte[] IEND_CHUNK;
    public static int auxValue;
    public static int auxAmount;
    public static Image[] imageCache;
    public static int lastCoverX;
    public static int elapsed;
    public static int currentTime;
    public static boolean pendingFlag;
    public static Graphics graphics;
    public static boolean inputHandled;
    public static boolean isDirty;
    public static boolean redrawFlag;
    public static int keyCode;
    public static int comboCount2;
    public static short[] SINETABLE;
    public static int caretPos;
    public static int goldMultiplier;
    public static int auxTimer;
    public static int auxCounter;
    public static int auxOffset;
    public static int auxLimit;
    public static int auxIndex;
    public static int auxSpeed;
    public static int auxDelay;
    public static int auxPhase;
    public static int auxStep;
    public static int auxWidth;
    public static int auxHeight;
    public static int auxTarget;
    public static int auxStart;
    public static int auxEnd;
    public static int auxBase;
    public static int auxScale;
    public static int auxBonus;
    public static int auxCount;
    public static int auxMode;
    public static int auxState;
    public static int auxTotal;
    public static int auxRate;
    public static int auxShift;
    public static int auxMark;
    public static int auxFlags;
    public static int copyEnd;
    public static int pasteOffset;
    public static int livesLeft;
    public static int extraLives;
    public static int flashTimer;
    public static boolean blinkOn;
    public static int carryScore;
    public static int bonusPhase;
    public static int bonusStep2;
    public static int bonusTicks;
    public static int bonusTickTime;
    public static int bonusLevel2;
    public static int motionMode;
    public static int bitDepthOut;
    public static int channelsOut;
    public static int bufferSize;
    public static int latency;
    public static int dropout;
    public static int modeStartTime;
    public static int motionStep;
    public static int clipCount;
    public static int bonusStartTime;
    public static int meterHold;
    public static int ampGain;
    public static int jumpCount;
    public static int angleScale;
    public static int midSide;
    public static int tiltAngle;
    public static int fadeCurve;
    public static int crossfade;
    public static int needleSpeed;
    public static int needleRotation;
    public static int auxLevel;
    public static int delayTime;
    public static int feedback;
    public static int balance2;
    public static int lastBonusTime;
    public static boolean bonusActive;
    public static int blinkTime;
    public static boolean blinkState;
    public static int lastReel;
    public static int[] reelStops;
    public static int[] reelXPositions;
    public static int accumulatedScore;
    public static int comboScore;
    public static int penaltyValue;
    public static int pickedX;
    public static int markerFillColor;
    public static int penaltyFlag;
    public static int bufferPos;
    public static int betDelta;
    public static int fadeStart;
    public static int fadeLevel;
    public static int aftertouch;
    public static int scrollOffset;
    public static int healthValue;
    public static int healthMax;
    public static int[] digitSprites;
    public static int[] letterSprites;
    public static int[] iconSprites;
    public static int[] buttonSprites;
    public static int[] arrowSprites;
    public static int[] noteChannels;
    public static int[] noteTracks;

    private static void loadImageTables() {
        // -1 means the lane has not been stopped this round. paintPanel draws the lane as empty
        // until the value is 0 or more.
        reelStops = new int[4];
        for (int i = 0; i < 4; i++) {
            reelStops[i] = -1;
        }
        // reel positions are 16.16 fixed point
        reelXPositions = new int[4];
        reelXPositions[0] = 8388608;
        reelXPositions[1] = 6422528;
        reelXPositions[2] = 4456448;
        reelXPositions[3] = 2490368;
        // Each block starts where the previous one ends (8970 + 80 = 9050, and so on up to 9690 +
        // 256). Changing one length means shifting every offset after it.
        digitSprites = loadBlockInts(0, 8970, 80, (int[]) null);
        letterSprites = loadBlockInts(0, 9050, 80, (int[]) null);
        iconSprites = loadBlockInts(0, 9130, 48, (int[]) null);
        buttonSprites = loadBlockInts(0, 9178, 112, (int[]) null);
        arrowSprites = loadBlockInts(0, 9290, 112, (int[]) null);
        noteChannels = loadBlockInts(0, 9402, 288, (int[]) null);
        noteTracks = loadBlockInts(0, 9690, 256, (int[]) null);
    }

    private static void resetState() {
        // copyEnd 4 is the state a session starts in, with no scroll, no extra lives and one life.
        midSide = -353;
        scrollOffset = 0;
        extraLives = 0;
        blinkOn = true;
        copyEnd = 4;
        pasteOffset = 0;
        livesLeft = 1;
        auxLevel = 0;
    }

    private static void initAll() {
        loadImageTables();
        resetTimers();
    }

    private static void startSession() {
        restartScore();
    }

    private static void onKeyPressed(int key) {
        if (matchesKey(key, 131080) && (copyEnd != 4 || matchesKey(key, 13))) {
            clearState();
            return;
        }
        if (copyEnd == 1 && (delayTime == 1 || delayTime == 3)) {
            if (matchesKey(key, 131122)) {
                processReelStop();
            }
            return;
        }
        if (copyEnd == 1 && delayTime == 0) {
            if (matchesKey(key, 131122)) {
                // This starts a new round. The marker goes back to x 158 (10354688 is 158 << 16)
                // and all lane scores are cleared. blinkState and delayTime are each set twice,
                // and only the second values, false and 1, are left when the method returns.
                feedback = 10354688;
                for (int slot = 0; slot < 4; slot++) {
                    reelStops[slot] = -1;
                }
                lastReel = -1;
                bufferPos = -1;
                blinkState = true;
                delayTime = 0;
                accumulatedScore = 0;
                comboScore = 0;
                blinkState = false;
                balance2 = 1404;
                delayTime = 1;
                return;
            }
            return;
        }
        if (copyEnd == 1 && motionMode == 3) {
            finishLevel();
            return;
        }
        if (copyEnd == 2) {
            if (matchesKey(key, 131122)) {
                playSound(1, 1);
                clearBoard();
                feedback = 10354688;
                for (int slot = 0; slot < 4; slot++) {
                    reelStops[slot] = -1;
                }
                lastReel = -1;
                bufferPos = -1;
                blinkState = true;
                delayTime = 0;
                accumulatedScore = 0;
                comboScore = 0;
                blinkState = false;
                balance2 = 1404;
                delayTime = 1;
                return;
            }
            return;
        }
        if (copyEnd == 0) {
            if (matchesKey(key, 262148) || matchesKey(key, 131122)) {
                playSound(7, 1);
                clearBoard();
                feedback = 10354688;
                for (int slot = 0; slot < 4; slot++) {
                    reelStops[slot] = -1;
                }
                lastReel = -1;
                bufferPos = -1;
                blinkState = true;
                delayTime = 0;
                accumulatedScore = 0;
                comboScore = 0;
                blinkState = false;
                balance2 = 1404;
                delayTime = 1;
                return;
            }
            return;
        }
        if (copyEnd == 4 && (matchesKey(key, 262148) || matchesKey(key, 131122))) {
            endRound();
        }
    }

    private static void processReelStop() {
        if (delayTime == 1) {
            int lane = -1;
            for (int slot = 3; slot >= 0; slot--) {
                // Positions are 16.16 fixed point and 983040 is 15 << 16, so a lane counts as hit
                // when the marker is within 15 pixels of it on either side. The scan runs from
                // slot 3 down, so a marker inside two windows goes to the higher index.
                if (feedback <= reelXPositions[slot] + 983040 && feedback + 983040 >= reelXPositions[slot]) {
                    lane = slot;
                    break;
                }
            }
            // Each lane scores once and only in rising index order, because lastReel must be
            // passed. Re-striking a lane or going back to a lower one is ignored.
            if (lane >= 0 && lane > lastReel) {
                playSound(31, 1);
                // The score falls off linearly with distance: 1000 when exactly aligned, 0 at 15
                // pixels. A 3-pixel miss (196608) gives 1000 - 1000 * 196608 / 983040 = 800. The
                // product stays under 1000 * 983040, which fits in an int.
                reelStops[lane] = 1000 - abs(1000 * (feedback - reelXPositions[lane]) / 983040);
                accumulatedScore += reelStops[lane];
                // A score of 500 leaves balance2 unchanged, 1000 adds 546 and 0 subtracts 546. The
                // floor below keeps it at or above the round's starting value of 1404.
                balance2 += 819 * (reelStops[lane] - 500) / 750;
                if (balance2 < 1404) {
                    balance2 = 1404;
                }
                if (reelStops[lane] >= 950) {
                    fadeStart = lane;
                    aftertouch = currentTime;
                    fadeLevel = 0;
                }
                lastReel = lane;
                if (lane == 0) {
                    bonusStep2 = 4;
                } else if (lane == 1) {
                    bonusStep2 = 3;
                } else if (lane == 2) {
                    bonusStep2 = 2;
                } else {
                    bonusStep2 = 1;
                    delayTime = 2;
                    bonusStep2 = 1;
                    bonusTickTime = currentTime;
                    bonusPhase = 2;
                    bonusLevel2 = 1;
                    playSound(25, 1);
                }
                bonusTicks = 0;
                bonusTickTime = currentTime;
            }
            return;
        }
        // 4456448 is 68 << 16 and 5439488 is 83 << 16, so this is the same ±15-pixel window around
        // the fixed box drawn at x 68. bufferPos < 0 makes the press count only once.
        if (delayTime == 3 && bufferPos < 0 && penaltyValue <= 5439488 && penaltyValue + 983040 >= 4456448) {
            bufferPos = 1000 - abs(1000 * (penaltyValue - 4456448) / 983040);
            if (bufferPos > 0) {
                bonusActive = true;
                lastBonusTime = currentTime;
                if (bufferPos >= 950) {
                    // Index 4 marks the single box, kept apart from reel lanes 0 to 3, so the
                    // flash code in paintPanel knows which cell to highlight.
                    fadeStart = 4;
                    aftertouch = currentTime;
                    fadeLevel = 0;
                }
                playSound(31, 1);
            }
        }
    }

    private static boolean updateState() {
        if (copyEnd == 4) {
            updateSpinEffect();
        } else if (copyEnd == 0) {
            // The countdown state starts the round by itself after 3000 ms, the same span
            // paintPanel passes to drawCountdown.
            if (currentTime - pasteOffset > 3000) {
                playSound(7, 1);
                clearBoard();
                feedback = 10354688;
                for (int slot = 0; slot < 4; slot++) {
                    reelStops[slot] = -1;
                }
                lastReel = -1;
                bufferPos = -1;
                blinkState = true;
                delayTime = 0;
                accumulatedScore = 0;
                comboScore = 0;
                blinkState = false;
                balance2 = 1404;
                delayTime = 1;
            }
        } else if (copyEnd == 1) {
            updateBetAnimation();
            advanceStage();
            updateBonusTimers();
        } else if (copyEnd == 2) {
            if (livesLeft <= 0) {
                finishLevel();
            }
        } else if (copyEnd == 3) {
            if (isMenuItemAvailable(extraLives)) {
                playSound(3, 1);
                playTrack(extraLives, 0);
            } else {
                caretPos = 0;
                goldMultiplier = -1;
                playSound(4, 1);
            }
            finishBonus();
            inputHandled = false;
            // Only the copyEnd 3 path returns false and leaves inputHandled cleared. Every other
            // state reports true.
            return false;
        }
        inputHandled = true;
        return true;
    }

    private static void updateSpinEffect() {
        int sinceStart;
        // Over the first second the offset slides from 100 pixels down to 0. 379900 is 100 * 3799,
        // and 379 is about a tenth of 3799, so one pixel is lost roughly every 10 ms. At 500 ms
        // this gives (379900 - 189500) / 3799 = 50.
        if ((sinceStart = currentTime - pasteOffset) < 1000) {
            healthMax = (379900 - sinceStart * 379) / 3799;
            healthValue = (379900 - sinceStart * 379) / 3799;
            return;
        }
        healthMax = 0;
        healthValue = 0;
    }

    private static void paintPanel() {
        int savedColor = graphics.getColor();
        // World x range currently on screen, with a 77-pixel margin on both sides. Items outside
        // it are skipped, and items inside are drawn at their world x plus scrollOffset.
        int minX = 27 + -1 * scrollOffset - 77;
        int maxX = 181 + -1 * scrollOffset + 77;
        int extraA = 0;
        int extraB = 0;
        int extraC = 0;
        // accumulatedScore / 4 is the average of the four lane scores. An average of at least 750
        // switches to the highlight background.
        if (motionMode == 1 && accumulatedScore / 4 >= 750 || bonusActive) {
            graphics.setColor(16759296);
            graphics.fillRect(27, 10, 154, 154);
            if (bonusActive && currentTime - lastBonusTime > 100) {
                bonusActive = false;
            }
        } else {
            drawMenuBackground();
        }
        if (motionMode == 2 || motionMode == 5 || motionMode == 6 || motionMode == 3) {
            graphics.setColor(16777215);
            if (797 >= minX && 797 <= maxX) {
                drawSprites(797 + scrollOffset, 40, noteChannels, 0, noteChannels.length, 1280, 0);
            }
            if (1567 >= minX && 1567 <= maxX) {
                drawSprites(1567 + scrollOffset, 40, noteTracks, 0, noteTracks.length, 1280, 0);
            }
        }
        if (181 <= maxX) {
            drawFrame(49, 43 + carryScore + scrollOffset - healthValue, 100, 20, 0);
            int frameY = 50 + carryScore + scrollOffset - healthValue;
            int frameIndex = 0;
            if (bonusLevel2 == 1) {
                if (accumulatedScore / 4 > 750) {
                    frameIndex = 2;
                } else {
                    frameIndex = 1;
                }
            } else if (bonusLevel2 == 2 && accumulatedScore / 4 > 750) {
                frameIndex = 3;
            }
            drawFrame(56 + frameIndex, frameY, 47, 20, 0);
        }
        if (motionMode == 2 || motionMode == 5 || motionMode == 6 || motionMode == 3) {
            int frameY = 0;
            graphics.setColor(0);
            for (int col = 1; col <= 100; col++) {
                int colY;
                // Labels every 100 units are 74 pixels apart starting near x 211. This matches the
                // scale where one unit is 2837 and one pixel is 3799: 283700 / 3799 is about 74.7.
                if ((colY = 211 + col * 74 - 11) >= minX && colY <= maxX) {
                    drawNumber(col * 100, colY + scrollOffset, 129, 256);
                }
            }
        }
        graphics.setColor(0);
        graphics.fillRect(139 + scrollOffset + healthMax, 42, 72, 5);
        graphics.fillRect(206 + scrollOffset + healthMax, 42, 5, 121);
        if (motionMode == 0 || motionMode == 4 || motionMode == 1) {
            // Adding 90 reads the table a quarter turn ahead, and the product is shifted by 14 to
            // give a 36-pixel swing. needleRotation + 90 must not be negative, or % yields a
            // negative index.
            int needleY = 47 + (SINETABLE[(needleRotation + 90) % 360] * 36 >> 14);
            int needleX = fadeCurve / 3799;
            // With auxLevel 0 the needle hangs straight down from x 156. This matches fadeCurve's
            // reset value, since 592644 / 3799 = 156.
            if (auxLevel == 0) {
                needleX = 156;
            }
            for (int k = 0; k < 3; k++) {
                graphics.drawLine(156 + k + scrollOffset + healthMax, 47, needleX + k + scrollOffset + healthMax, needleY);
            }
            graphics.setColor(7798784);
            int pointerX = fadeCurve / 3799 - 18;
            if (auxLevel == 0) {
                pointerX = 139;
            }
            int pointerY = channelsOut / 4262;
            if (motionMode == 1) {
                pointerY = needleY;
            }
            drawSprites(pointerX + scrollOffset + healthMax, pointerY, digitSprites, 0, digitSprites.length, 1536, 0);
        } else if (motionMode != 2 && motionMode != 5 && motionMode != 6) {
            if (motionMode == 3) {
                graphics.setColor(7798784);
                drawSprites(bitDepthOut / 3799 + scrollOffset, channelsOut / 4262, iconSprites, 0, iconSprites.length, 1024, 0);
            }
        } else {
            graphics.setColor(7798784);
            int spriteX = bitDepthOut / 3799 + scrollOffset;
            int spriteY = channelsOut / 4262;
            if (clipCount == 0) {
                drawSprites(spriteX, spriteY, buttonSprites, 0, buttonSprites.length, 1024, 0);
            } else if (clipCount == 1) {
                drawSprites(spriteX, spriteY, letterSprites, 0, letterSprites.length, 1024, 0);
            } else if (clipCount == 2) {
                drawSprites(spriteX, spriteY, arrowSprites, 0, arrowSprites.length, 1024, 0);
            }
        }
        if (motionMode == 2 || motionMode == 5 || motionMode == 6 || motionMode == 3) {
            graphics.setColor(26112);
            graphics.fillRect(27, 139, 154, 25);
        }
        if (181 <= maxX) {
            int bump = 0;
            // For lane steps 4, 3 and 2, the label is drawn one frame lower during the second 100
            // ms tick after a strike, which gives a short bounce.
            if (bonusPhase == 1 && bonusTicks < 2 && (bonusStep2 == 4 || bonusStep2 == 3 || bonusStep2 == 2)) {
                if (bonusTicks == 1) {
                    bump = -1;
                } else {
                    bump = 0;
                }
                if (currentTime - bonusTickTime >= 100) {
                    bonusTicks++;
                    bonusTickTime = currentTime;
                }
            }
            int labelY;
            int labelH;
            if (bonusStep2 + bump == 5) {
                labelY = 48 + carryScore + scrollOffset - healthValue;
                labelH = 103;
            } else if (bonusStep2 + bump == 4) {
                labelY = 49 + carryScore + scrollOffset - healthValue;
                labelH = 103;
            } else if (bonusStep2 + bump == 3) {
                labelY = 49 + carryScore + scrollOffset - healthValue;
                labelH = 101;
            } else if (bonusStep2 + bump == 2) {
                labelY = 25 + carryScore + scrollOffset - healthValue;
                labelH = 105;
            } else if (bonusStep2 + bump == 1) {
                labelY = 20 + carryScore + scrollOffset - healthValue;
                labelH = 106;
            } else {
                labelY = 46 + carryScore + scrollOffset - healthValue;
                labelH = 111;
            }
            drawFrame(50 + bonusStep2 + bump, labelY, labelH, 20, 0);
            for (int slot = 0; slot < 4; slot++) {
                int slotX = (reelXPositions[slot] >> 16) + scrollOffset;
                if (reelStops[slot] >= 0) {
                    graphics.setColor(colorForValue(reelStops[slot]));
                    graphics.fillRect(slotX, 137, 15, 15);
                    if (fadeStart == slot) {
                        // The highlight shows for 100 ms and then goes dark for one frame, and
                        // this repeats. After three passes fadeStart is cleared and the cell stops
                        // flashing.
                        if (currentTime - aftertouch < 100) {
                            graphics.setColor(16759296);
                        } else {
                            graphics.setColor(0);
                            fadeLevel++;
                            aftertouch = currentTime;
                            if (fadeLevel >= 3) {
                                fadeStart = -1;
                                fadeLevel = 0;
                            }
                        }
                    } else {
                        graphics.setColor(0);
                    }
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(slotX, 137, 15, 15);
                    graphics.setColor(16777215);
                }
                graphics.drawRect(slotX, 137, 15, 15);
                // This loop runs once, giving every cell a border two pixels thick.
                for (int inset = 1; inset < 2; inset++) {
                    graphics.drawRect(slotX + inset, 137 + inset, 15 - 2 * inset, 15 - 2 * inset);
                }
            }
            graphics.setColor(0);
            graphics.drawRect((feedback >> 16) + scrollOffset, 137, 15, 15);
            for (int inset = 1; inset < 2; inset++) {
                graphics.drawRect((feedback >> 16) + inset + scrollOffset, 137 + inset, 15 - 2 * inset, 15 - 2 * inset);
            }
        }
        if (delayTime == 3) {
            if (pickedX > -1) {
                graphics.setColor(markerFillColor);
                graphics.fillRect(pickedX >> 16, 141, 15, 15);
                graphics.setColor(penaltyFlag);
                graphics.drawRect(pickedX >> 16, 141, 15, 15);
                for (int inset = 1; inset < 2; inset++) {
                    graphics.drawRect((pickedX >> 16) + inset, 141 + inset, 15 - 2 * inset, 15 - 2 * inset);
                }
            }
            if (bufferPos >= 0) {
                graphics.setColor(colorForValue(bufferPos));
                graphics.fillRect(penaltyValue >> 16, 141, 15, 15);
                if (fadeStart == 4) {
                    if (currentTime - aftertouch < 100) {
                        graphics.setColor(16759296);
                    } else {
                        graphics.setColor(0);
                        fadeLevel++;
                        aftertouch = currentTime;
                        if (fadeLevel >= 3) {
                            fadeStart = -1;
                            fadeLevel = 0;
                        }
                    }
                } else {
                    graphics.setColor(0);
                }
            } else {
                graphics.setColor(0);
                graphics.fillRect(penaltyValue >> 16, 141, 15, 15);
                graphics.setColor(16777215);
            }
            graphics.drawRect(penaltyValue >> 16, 141, 15, 15);
            for (int inset = 1; inset < 2; inset++) {
                graphics.drawRect((penaltyValue >> 16) + inset, 141 + inset, 15 - 2 * inset, 15 - 2 * inset);
            }
            graphics.setColor(0);
            graphics.drawRect(68, 141, 15, 15);
            for (int inset = 1; inset < 2; inset++) {
                graphics.drawRect(68 + inset, 141 + inset, 15 - 2 * inset, 15 - 2 * inset);
            }
            if (currentTime - blinkTime >= 400) {
                blinkState = !blinkState;
                blinkTime = currentTime;
            }
            int keyDigit;
            if ((keyDigit = keyToDigit(73)) >= 0 && blinkState) {
                graphics.setColor(16777215);
                for (int k = 0; k < 4; k++) {
                    drawNumber(keyDigit, (penaltyValue >> 16) + 4, 149, 256);
                }
            }
        }
        if (motionMode != 2 && motionMode != 3) {
            graphics.setColor(0);
            drawNumberSpaced(extraLives, 39 + scrollOffset, 33, 256, 8);
        }
        if (motionMode == 2 || motionMode == 5 || motionMode == 3) {
            graphics.setColor(0);
            // 801589 is x 211 at 3799 per pixel, and each unit is 2837, so countValue is the
            // number of units the sprite has moved past x 211.
            int countValue = (bitDepthOut - 801589) / 2837;
            if (motionMode == 3) {
                countValue = comboScore;
            }
            int scale = 1;
            if (motionMode == 3) {
                scale = 2;
                if (currentTime - flashTimer >= 400) {
                    blinkOn = !blinkOn;
                    flashTimer = currentTime;
                }
            }
            if (countValue >= 100 && blinkOn) {
                int shift;
                // Shifting scale by 8 and back by 8 and then by 3 gives a digit spacing of 8 *
                // scale: 8 at scale 1, 16 at scale 2.
                int shiftW = (shift = scale << 8) >> 8 << 3;
                drawNumberSpaced(countValue, 39, 33, shift, shiftW);
            }
        }
        if (delayTime == 0) {
            if (elapsed - blinkTime >= 400) {
                blinkState = !blinkState;
                blinkTime = elapsed;
            }
            int keyDigit;
            if ((keyDigit = keyToDigit(73)) >= 0 && blinkState) {
                graphics.setColor(16777215);
                for (int k = 0; k < 4; k++) {
                    drawNumber(keyDigit, (reelXPositions[k] >> 16) + 4 + scrollOffset, 145, 256);
                }
            }
        }
        if (copyEnd == 0) {
            graphics.setColor(16777215);
            drawCountdown(3000);
        }
        // The caller's colour is restored. Clearing isDirty marks the panel as repainted.
        graphics.setColor(savedColor);
        isDirty = false;
    }

    private static void advanceStage() {
        // Only bonusPhase 2 does anything here, and each call advances one step: 1, then 2, then
        // 4, then 5, then the bonus starts. Step 3 is never visited.
        if (bonusPhase != 0 && bonusPhase != 1 && bonusPhase != 3) {
            if (bonusPhase == 2) {
                if (bonusStep2 == 1) {
                    if (accumulatedScore / 4 >= 750) {
                        // The -31, -31, +62 adjustments to carryScore cancel out, so a
                        // high-average run offsets the label only while the steps are running.
                        carryScore -= 31;
                    }
                    bonusStep2 = 2;
                    bonusTickTime = currentTime;
                    return;
                }
                if (bonusStep2 == 2) {
                    if (accumulatedScore / 4 >= 750) {
                        carryScore -= 31;
                    }
                    bonusStep2 = 4;
                    bonusTickTime = currentTime;
                    return;
                }
                if (bonusStep2 == 4) {
                    if (accumulatedScore / 4 >= 750) {
                        carryScore += 62;
                    }
                    bonusStep2 = 5;
                    bonusTickTime = currentTime;
                    return;
                }
                if (bonusStep2 == 5) {
                    startBonus();
                    bonusStep2 = 5;
                    bonusTickTime = currentTime;
                    bonusPhase = 3;
                }
            }
            return;
        }
    }

    private static void resetCursor() {
        bitDepthOut = 528061;
        channelsOut = 353746;
        fadeCurve = 592644;
        needleRotation = 0;
        motionMode = 0;
    }

    private static void startBonus() {
        bonusStartTime = currentTime;
        auxLevel = 1;
        needleSpeed = 729408;
        crossfade = 455880;
        // The average score is added to extraLives only below 750. A higher average leaves
        // extraLives unchanged here.
        if (accumulatedScore / 4 < 750) {
            extraLives += accumulatedScore / 4;
        }
        motionMode = 1;
        playSound(26, 1);
        vibrate(400);
    }

    private static void beginSelection() {
        // comboScore is the average lane score, from 0 to 1000. For 800: dropout = 80 * 22 = 1760,
        // bufferSize = 800 * 2837 - 283700 = 1985900, motionStep = 1128.
        comboScore = accumulatedScore / 4;
        dropout = comboScore / 10 * 22;
        bitDepthOut = 801589;
        channelsOut = 181319;
        clipCount = 0;
        bufferSize = comboScore * 2837 - 283700;
        latency = 274715;
        modeStartTime = currentTime;
        motionStep = bufferSize / dropout;
        pickedX = -1;
        jumpCount = 0;
        betDelta = 0;
        motionMode = 2;
        playSound(27, 1);
    }

    private static void beginMode3() {
        // 45588 is 12 * 3799, so the sprite stops 12 pixels short of the point comboScore units
        // past x 211.
        bitDepthOut = 801589 + comboScore * 2837 - 45588;
        channelsOut = 490130;
        // The view scrolls so that the sprite appears at screen x 68. The clamp sets how far it
        // may scroll.
        scrollOffset = -1 * (bitDepthOut / 3799 - 68);
        if (scrollOffset < -7538) {
            scrollOffset = -7538;
        }
        meterHold = currentTime;
        extraLives += comboScore;
        flashTimer = currentTime;
        blinkOn = true;
        motionMode = 3;
        playSound(28, 1);
    }

    private static void beginMode4() {
        bitDepthOut = 528061;
        channelsOut = 353746;
        tiltAngle = 0;
        modeStartTime = currentTime;
        motionMode = 4;
    }

    private static void beginMode5() {
        dropout = betDelta / 10 * 22;
        // betDelta below 10 would make dropout 0, and the division into motionStep would then
        // throw ArithmeticException.
        if (dropout == 0) {
            dropout = 1;
        }
        comboScore += betDelta;
        clipCount = 0;
        bufferSize = betDelta * 2837 - 283700;
        modeStartTime = currentTime;
        motionStep = bufferSize / dropout;
        ampGain = bitDepthOut;
        angleScale = betDelta / 10 * 413414 / 100;
        motionMode = 5;
        playSound(30, 1);
    }

    private static void applyDeposit() {
        if (betDelta > 0) {
            dropout = betDelta / 10 * 22;
            if (dropout == 0) {
                dropout = 1;
            }
            comboScore += betDelta;
            bufferSize = 801589 + comboScore * 2837 - bitDepthOut;
            // bufferSize is kept positive so the remaining distance is never zero or negative.
            // motionStep may still round down to 0.
            if (bufferSize <= 0) {
                bufferSize = 1;
            }
            motionStep = bufferSize / dropout;
            ampGain = bitDepthOut;
            angleScale = betDelta / 10 * 413414 / 100;
        } else {
            // With no deposit, fixed values are used. 220 is what a betDelta of 100 would give for
            // dropout, and 82682 is what a betDelta of 200 gives for angleScale.
            dropout = 220;
            bufferSize = 801589 + comboScore * 2837 - bitDepthOut;
            if (bufferSize <= 0) {
                bufferSize = 1;
            }
            motionStep = bufferSize / dropout;
            ampGain = bitDepthOut;
            angleScale = 82682;
        }
        clipCount = 0;
        modeStartTime = currentTime;
        delayTime = 2;
        motionMode = 6;
        playSound(30, 1);
    }

    static {
        // getBytes uses the platform default charset. The four ASCII letters come out the same in
        // the usual encodings.
        IEND_CHUNK = "IEND".getBytes();
        imageCache = new Image[64];
        lastCoverX = -1;
    }
}
