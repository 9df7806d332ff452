import com.nokia.mid.sound.Sound;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
  implements Runnable
{
  public static int[] pixelBuffer;
  public static int imageWidth;
  public static int imageHeight;
  public static final byte[] IEND_CHUNK = "IEND".getBytes();
  public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
  public static boolean isLoading = false;
  public static byte[] readBuffer = new byte[4096];
  public static int readOffset;
  public static int readLength;
  public static Image[] imageCache = new Image[64];
  public static int imageCount;
  private static Sound[] sounds;
  private static boolean soundsLoaded = false;
  public static int cursor;
  public static int currentSound = -1;
  public static Graphics offscreenGraphics = null;
  public static int elapsed;
  public static int currentTime;
  public static int frameDelta;
  public static boolean bannerVisible;
  public static int frameCounter;
  public static int animStep;
  public static int animStep2;
  public static int animPhase;
  public static int animPhase2;
  public static byte[] options;
  public static short[] frameIndexTable;
  public static int[] boardData;
  public static boolean gameOver;
  public static int activeLevel;
  public static DataInputStream resourceStream;
  public static boolean[] keyStates = new boolean[20];
  public static Graphics graphics;
  public static boolean inputHandled;
  public static boolean demoMode;
  public static int dialogId;
  public static int[] buttonTimers = new int[5];
  public static int itemCount;
  public static int sceneId;
  public static int pendingSelection;
  public static int armor;
  public static int bonus;
  public static int focusIndex;
  public static int[] keyMap;
  public static String[] letters;
  public static int cameraTileX;
  public static int cameraTileY;
  public static int listMax;
  public static int enemyCount;
  public static String[] enemyNames = new String[160];
  public static int coinCount;
  public static int keyCount;
  public static int levelTimer;
  public static int bonusLevel;
  public static int doorCount;
  public static int chestCount;
  public static int gameState;
  public static int stateStartTime;
  public static int boardWidth;
  public static int boundsHeight;
  public static int lastLevel;
  public static int attackRange;
  public static int attackPower;
  public static boolean hasHighlight;
  public static int caretPos;
  public static int cursorY2;
  public static boolean enteringName;
  public static String playerName;
  public static int goldMultiplier;
  public static int bonusScore;
  public static int bonus2;
  public static boolean isDead;
  public static boolean isSaving;
  public static int checkpointX;
  public static int[] checkpointPath;
  public static int[] boardCells;
  public static int score;
  public static int displayScore;
  public static int popupValue;
  public static int level;
  public static int cellsRemaining;
  public static boolean levelCleared;
  public static boolean ballServed;
  public static int attemptsLeft;
  public static int[] brickData;
  public static int lastCrumbleTime;
  public static int crumblingCount;
  public static int ballX;
  public static int ballY;
  public static int prevBallX;
  public static int prevBallY;
  public static int ballSpeedX;
  public static int ballSpeedY;
  public static int lastSpeedUpTime;
  public static boolean ballMoving;
  public static int paddleX;
  public static int tickAccumulator;
  public static boolean newRecord;
  public static int paddleFrame;
  public static int lastFrameX;
  public static int[] paddleFrames;
  public static boolean paddleHit;
  public static int paddleHitTime;
  public static int[] introFrames;
  public static int introFrame;
  public static int introLoop;
  public static int lastIntroTick;
  public static boolean introDone;
  public static int clipX;
  public static int clipY;
  public static int clipWidth;
  public static int clipHeight;
  public static boolean[] keyPressed;
  public static int menuPage;
  public static int[] labelLeft;
  public static int[] labelRight;
  public static int[] middleDigits;
  public static int[] clipboard;
  public static int[] digitGlyphs;
  public static int glyphOffset;
  public static int glyphWidth;
  public static boolean isFocused;

  private static void dispatchKey(int key, int type)
  {
    if (type == 11) {
      handleMenuKey(key);
    } else if (type == 13) {
      handleTableKey(key);
    } else if (type == 12) {
      // Type 12 goes to name entry or to scrolling text, depending on enteringName.
      if (enteringName)
        handleEntryKey(key);
      else
        handleScrollKey(key);
    }
  }

  private static void runMenuAction(int key)
  {
    if (key == 11) {
      resetMenu();
    } else if (key == 13) {
      refreshTable();
    } else if (key == 12)
      resetCursorY();
  }

  private static void drawBackdrop()
  {
    isFocused = false;
    graphics.setColor(0);
    graphics.fillRect(0, 0, 208, 208);
    // These cases leave only the black 208 by 208 fill.
    if (buttonTimers[itemCount] == 12) return;
    if ((demoMode) && (dialogId == 9)) return;
    drawFrame(13, 104, 104, 3, 0);
    if ((buttonTimers[itemCount] == 0) || (buttonTimers[itemCount] == 13)) {
      drawFrame(14, 104, 3, 17, 0);
      if (buttonTimers[itemCount] == 0) {
        drawFrame(12, 104, 41, 17, 0);
      }
    }
  }

  /**
   * Scores load only when the page changed. After the text is built, the page is forgotten and the
   * tables released, so the next refresh reloads them.
   */
  private static void refreshTable()
  {
    if (lastLevel != menuPage) {
      lastLevel = menuPage;
      loadScores(lastLevel);
    }
    String str = buildTableText();
    lastLevel = -1;
    releaseScoreTables();

    layoutText(1024, str, 160, 207 - getFontHeight(0) - (41 + getFontHeight(1024) + 2), true);
    caretPos = 0;
  }

  private static void drawNameEntry()
  {
    refreshMenu();
    boolean bool = true;
    // Arrows blink, shown only in odd 400 ms periods of elapsed.
    if (elapsed / 400 % 2 == 0) bool = false;
    graphics.setColor(16711680);

    if (bool) {
      drawSprites(32, 49, labelLeft, 0, labelLeft.length, 256, 0);
    }
    drawStringWithBorder(1024, currentLabel(), 104, 41, 17);
    if (bool) {
      drawSprites(176, 49, labelRight, 0, labelRight.length, 256, 0);
    }
    graphics.setColor(5483007);
    cursor = 0;
    drawTextLines(1024, 24, 41 + getFontHeight(1024) + 2, caretPos);

    // The first marker appears only when scrolled, the second only while caretPos < enemyCount.
    if (caretPos > 0) {
      drawSprites(104, 207 - getFontHeight(0) + (getFontHeight(1024) >> 1) - 1, middleDigits, 0, middleDigits.length, 256, 0);
    }

    if (caretPos < enemyCount) {
      drawSprites(104, 207 - getFontHeight(0) + (getFontHeight(1024) >> 1) - 1 + 2, clipboard, 0, clipboard.length, 256, 0);
    }

    drawLabels(-1, 7);
  }

  private static void handleTableKey(int key) {
    if ((caretPos < enemyCount) && (matchesKey(key, 131074))) {
      caretPos += 1;
    }
    if ((caretPos > 0) && (matchesKey(key, 131072))) {
      caretPos -= 1;
    }
    if (matchesKey(key, 131091)) {
      playSound(0, 1);
      // The page wraps through 0..3 in both directions.
      menuPage -= 1;
      if (menuPage < 0) {
        menuPage = 3;
      }
      refreshTable();
    }
    if (matchesKey(key, 131093)) {
      playSound(0, 1);
      menuPage = ((menuPage + 1) % 4);
      refreshTable();
    }
    if (matchesKey(key, 13)) {
      playSound(32, 1);
      activateItem(14, 1);
    }
  }

  private static void resetCursorY() {
    cursorY2 = -5;
    if (cursorY2 < 0) {
      cursorY2 = 0;
    }
  }

  private static void handleScrollKey(int key) {
    int i = cursorY2 - 1;

    // caretPos stays within 0..cursorY2 - 1.
    if ((caretPos < i) && (matchesKey(key, 131074))) {
      caretPos += 1;
    }
    if ((caretPos > 0) && (matchesKey(key, 131072))) {
      caretPos -= 1;
    }

    if (matchesKey(key, 262148)) {
      if (hasHighlight)
        startGame();
    }
    else if (matchesKey(key, 13)) {
      hasHighlight = false;
      playSound(32, 1);
      popMenu();
    }
  }

  private static void drawScores()
  {
    if (lastLevel != menuPage) {
      lastLevel = menuPage;
      loadScores(lastLevel);
    }
    int i = 33;
    String str1 = new StringBuffer().append(keyMap[0]).toString();
    int j = keyMap[9];
    str1.length();

    // Rows are drawn 10 px apart from y 33, starting at caretPos. Drawing stops before y reaches
    // 148 or the bottom label area.
    for (int i1 = caretPos; i1 < 10; i1++) {
      String str2 = new StringBuffer().append(keyMap[(i1 + 10)]).toString();
      // The rank is zero-padded, so 5 becomes "05.".
      if (keyMap[(i1 + 10)] < 10) {
        str2 = new StringBuffer("0").append(str2).append('.').toString();
      } else
        str2 = new StringBuffer().append(str2).append('.').toString();
      str2 = new StringBuffer().append(str2).append(letters[i1]).toString();
      // The goldMultiplier row is highlighted only after entry and when bonusScore is at least
      // keyMap[9].
      if ((hasHighlight) && (bonusScore >= j)) {
        graphics.setColor(menuColor(i1 == goldMultiplier));
      }
      else graphics.setColor(menuColor(false));

      drawText(str2, 39, i + 4, 1, 2);
      String str3 = new StringBuffer().append(keyMap[i1]).toString();
      // The score is right-aligned to end at x 179.
      drawText(str3, 173 - measureText(str3, 1, 2) + 4 + 2, i + 4, 1, 2);
      i += 10;

      if (i >= min(148, 207 - getFontHeight(0) - 2)) {
        return;
      }

    }

  }

  private static void beginEntry(int paramInt1, int paramInt2)
  {
    enteringName = true;
    isDead = false;
    isSaving = false;
    bonusScore = paramInt1;
    bonus2 = paramInt2;
  }

  /**
   * Fills the three slots once per entry, guarded by isSaving. Letters come from playerName, which
   * then needs at least three characters, or from options[5..7] when there is no name.
   */
  private static void loadEntryLetters() {
    if (!isSaving) {
      checkpointX = 0;
      checkpointPath = new int[3];
      if ((playerName == null) || (playerName.equals(""))) {
        checkpointPath[0] = options[5];
        checkpointPath[1] = options[6];
        checkpointPath[2] = options[7];
      } else {
        for (int i = 0; i < 3; i++) {
          checkpointPath[i] = letterToIndex(playerName.charAt(i));
        }
      }
      isSaving = true;
    }
  }

  private static void handleEntryKey(int key) {
    if (matchesKey(key, 262171)) {
      checkpointX = (checkpointX + 1) % 3;
      playSound(1, 1);
    } else if (matchesKey(key, 262167)) {
      checkpointX -= 1;
      if (checkpointX < 0) {
        checkpointX = 2;
      }
      playSound(1, 1);
    } else if (matchesKey(key, 262190)) {
      // Indices 0..25 are 'a'..'z' and 26 is a space, so up and down wrap through 27 values.
      checkpointPath[checkpointX] = ((checkpointPath[checkpointX] + 1) % 27);
    } else if (matchesKey(key, 262180)) {
      checkpointPath[checkpointX] -= 1;

      if (checkpointPath[checkpointX] < 0) {
        checkpointPath[checkpointX] = 26;
      }
    } else if (matchesKey(key, 262148)) {
      // Confirm on the last slot ends entry. On any other slot it moves to the next one.
      if (checkpointX == 2)
        isDead = true;
      else
        checkpointX = ((checkpointX + 1) % 3);
      playSound(1, 1);
    }
  }

  /**
   * Returns false once entry is confirmed, and clears isSaving so the next entry reloads its
   * letters.
   */
  private static boolean confirmEntry() {
    if (!isDead)
      loadEntryLetters();
    else {
      isSaving = false;
    }
    inputHandled = (!isDead);
    return !isDead;
  }

  private static void drawEntryPanel() {
    if (!isSaving) return;
    drawFrame(0, 104, 6, 33, 0);
    drawFrame(1, 32, 6, 24, 0);
    drawFrame(2, 172, 6, 20, 0);
    graphics.setColor(0);
    graphics.fillRect(17, 0, 174, 174);
    beginClip();
    int i = 34;

    // Slots sit 18 px apart at x 42, 60 and 78. The current slot gets markers and the highlight
    // colour.
    for (int k = 0; k < 3; k++) {
      if (k == checkpointX) {
        graphics.setColor(0);
        drawSprites(i + 8, 54, middleDigits, 0, middleDigits.length, 512, 0);
        drawSprites(i + 8, 86, clipboard, 0, clipboard.length, 512, 0);
      }
      graphics.setColor(menuColor(k == checkpointX));
      if (selectGlyph(indexToLetter(checkpointPath[k]))) {
        drawSprites(i + 8, 70, digitGlyphs, glyphOffset, glyphWidth, 512, 0);
      }
      i += 18;
    }

    graphics.setColor(menuColor(false));

    int j = bonusScore;
    // Digits are 16 px wide and right-aligned at x 174. For example, 1234 is 64 px wide and starts
    // at x 110.
    int k = new StringBuffer().append(bonusScore).toString().length() * 16;
    drawNumber(j, 174 - k, 70, 512);
    endClip();

    int n = 0;
    // The bottom label changes when the last slot is selected.
    if (checkpointX == 2)
      n = 1;
    drawLabels(31 - n, -1);
  }

  /**
   * Highlight colour depends on pages 0..3. Plain text and other pages use 0.
   */
  private static int menuColor(boolean paramBoolean) {
    int i = 0;
    if (menuPage == 0) {
      if (paramBoolean) {
        i = 16221451;
        return i;
      }
      return 0;
    }if (menuPage == 1) {
      if (paramBoolean) {
        i = 882959;
        return i;
      }
      return 0;
    }if (menuPage == 2) {
      if (paramBoolean) {
        i = 16776960;
        return i;
      }
      return 0;
    }if (menuPage == 3) {
      if (paramBoolean) {
        i = 255;
        return i;
      }
      return 0;
    }return 0;
  }

  private static char indexToLetter(int paramInt)
  {
    if (paramInt == 26) return ' ';
    return (char)(97 + paramInt);
  }

  private static int letterToIndex(char paramChar)
  {
    if (paramChar == ' ') return 26;
    return paramChar - 'a';
  }

  /**
   * Replaces each cell in fromValue..toValue inclusive and returns the count, 0 when none match.
   */
  private static int replaceCellValues(int fromValue, int toValue, int newValue)
  {
    int k = 0;
    for (int i = 0; i < 45; i++)
      if ((boardCells[i] >= fromValue) && (boardCells[i] <= toValue)) {
        boardCells[i] = newValue;
        k++;
      }
    return k;
  }

  /**
   * The board is 9 columns by 5 rows and starts empty. The paddle frame order is 0, 1, 0, 2.
   */
  private static void initBoard()
  {
    brickData = loadInts(0, 7610, 64, (int[]) null);
    paddleFrames = new int[4];
    paddleFrames[0] = 0;
    paddleFrames[1] = 1;
    paddleFrames[2] = 0;
    paddleFrames[3] = 2;
    introFrames = new int[3];
    introFrames[0] = 1;
    introFrames[1] = 0;
    introFrames[2] = 0;
    boardCells = new int[45];
    for (int i = 0; i < 45; i++) {
      boardCells[i] = 0;
    }
  }

  private static void releaseBoard()
  {
    if (boardCells != null) {
      boardCells = null;
    }
    brickData = null;
    paddleFrames = null;
    introFrames = null;
  }

  /**
   * lastSpeedUpTime is set here so the first speed-up comes 1.3 s after the start.
   */
  private static void resetGame()
  {
    level = 0;
    score = 0;
    displayScore = 0;
    popupValue = 0;
    attemptsLeft = 3;
    loadLevel();
    resetBall();
    resetPositions(true);
    gameState = 0;
    stateStartTime = currentTime;
    newRecord = false;
    crumblingCount = 0;
    lastCrumbleTime = 0;
    lastSpeedUpTime = currentTime;
    introFrame = 0;
    introLoop = 0;
    introDone = false;
    lastIntroTick = 0;
  }

  private static void handleGameKey(int key)
  {
    // Key 131080 pauses only in states other than 0..3. States 0, 1 and 3 pause on key 13, and
    // state 2 has no pause.
    if ((gameState != 0) && (gameState != 1) && (gameState != 2) && (gameState != 3) && (matchesKey(key, 131080))) {
      showPauseMenu();
      return;
    }
    if (gameState == 4) {
      if (matchesKey(key, 327711)) {
        launchBall();
      }
      return;
    }
    if (gameState == 3) {
      if ((!matchesKey(key, 262148)) && (!matchesKey(key, 327711))) {
        if (matchesKey(key, 13)) {
          showPauseMenu();
        }
      } else {
        playSound(1, 1);
        ballServed = true;
        gameState = 4;
        stateStartTime = currentTime;
      }
      return;
    }
    if ((gameState != 1) && (gameState != 0)) {
      if ((gameState == 2) && ((matchesKey(key, 262148)) || (matchesKey(key, 327711)))) {
        gameState = 3;
        stateStartTime = currentTime;
      }
      return;
    }
    if (matchesKey(key, 13)) {
      showPauseMenu();
    } else if ((matchesKey(key, 262148)) || (matchesKey(key, 327711))) {
      // Serving from state 0 or 1 cuts the paddle slide-in short.
      resetBall();
      gameState = 3;
      stateStartTime = currentTime;
    }
  }

  private static boolean updateGame()
  {
    if (gameState == 4) {
      if ((!levelCleared) || (crumblingCount > 0)) {
        if ((ballMoving) && (currentTime - lastSpeedUpTime > 1300)) {
          // Speed grows by 131/128, about 2.3 %, every 1.3 s. For example, 5056 becomes 5174. The
          // shift rounds negative values down, so -5056 becomes -5175.
          ballSpeedX = ballSpeedX * 131 >> 7;
          ballSpeedY = ballSpeedY * 131 >> 7;
          lastSpeedUpTime = currentTime;
        }
        if (crumblingCount > 0) {
          updateCrumbling();
        }
        // Frame time is banked and spent in 20 ms steps, so ball and paddle speed do not depend on
        // frame rate. Any remainder under 20 ms carries over to the next frame.
        tickAccumulator += frameDelta;
        int move = 0;
        if (isKeyHeld(262167)) {
          // 10112 per step is about 2.5 px per 20 ms.
          move -= 10112;
        }
        if (isKeyHeld(262171)) {
          move += 10112;
        }
        if (move == 0) {
          paddleFrame = 0;
        }
        // advance the simulation in fixed steps of 20 ms
        while (tickAccumulator >= 20) {
          prevBallX = ballX;
          prevBallY = ballY;
          paddleX += move;
          // Keeps the paddle centre between 31 px and 177 px, the same limits as the side walls.
          paddleX = clamp(paddleX, 126976, 724992);
          updatePaddleFrame();
          if (ballMoving) {
            ballX += ballSpeedX;
            ballY += ballSpeedY;
            if (checkBallCollisions() == -1) {
              tickAccumulator = 0;
              break;
            }
          } else {
            // Until launched, the ball rides on the paddle.
            ballX = paddleX;
          }
          tickAccumulator -= 20;
        }
      } else {
        completeLevel();
      }
    } else if (gameState == 0) {
      // Slides the paddle in over one second. Its centre is at 104+131 = 235 px at t = 0 and at
      // 104 px at t = 1000 ms. Precedence applies the shift to the whole difference.
      paddleX = 425984 + (131 - (currentTime - stateStartTime) * 131 / 1000 << 12);
      updatePaddleFrame();
      if (currentTime - stateStartTime > 1000) {
        resetBall();
        gameState = 2;
        stateStartTime = currentTime;
      }
    } else if (gameState == 2) {
      int delta = currentTime - lastIntroTick;
      // Frames advance in 24 ms units, so a long frame skips several. Past frame 8 the animation
      // restarts at 0, and the fifth restart sets introDone.
      if (delta > 24) {
        lastIntroTick = currentTime;
        introFrame += delta / 24;
        if (introFrame > 8) {
          introFrame = 0;
          introLoop++;
          if (introLoop > 4) {
            introDone = true;
          }
        }
      }
      if (currentTime - stateStartTime > 2000) {
        // The first level waits in state 1 for a key. Later levels go straight to the serve
        // countdown.
        if (level == 0) {
          gameState = 1;
          stateStartTime = currentTime;
        } else {
          gameState = 3;
          stateStartTime = currentTime;
        }
      }
    } else if (gameState != 1) {
      if (gameState == 3) {
        if (currentTime - stateStartTime > 3000) {
          playSound(1, 1);
          ballServed = true;
          gameState = 4;
          stateStartTime = currentTime;
        }
      } else if (gameState == 5) {
        // After a lost ball there is a 1.5 s pause, then the ball and paddle reset and one attempt
        // is used.
        if (currentTime - stateStartTime > 1500) {
          resetBall();
          resetPositions(false);
          attemptsLeft--;
          gameState = 4;
          stateStartTime = currentTime;
        }
      } else if (gameState == 6) {
        if (currentTime - stateStartTime > 3000) {
          loadLevel();
          gameState = 2;
          stateStartTime = currentTime;
        }
      } else if ((gameState == 7) && (currentTime - stateStartTime > 3000)) {
        if (newRecord) {
          playSound(3, 1);
          beginEntry(score, level);
        } else {
          caretPos = 0;
          goldMultiplier = -1;
          playSound(4, 1);
        }
        finishGame();
      }
    }
    inputHandled = true;
    return true;
  }

  private static void updatePaddleFrame()
  {
    // The frame steps only after the paddle moves more than 13 px since the last step, cycling
    // through the four paddleFrames entries.
    if (abs(lastFrameX - paddleX) > 53248) {
      paddleFrame = (paddleFrame + 1) % 4;
      lastFrameX = paddleX;
    }
  }

  /**
   * Moves every crumbling cell one stage per 50 ms tick: -5, -6, -7, -8, then 0 (empty). Stages
   * are handled from the last backwards so that a cell moved this call is not moved again. Only
   * cells reaching 0 reduce crumblingCount. lastCrumbleTime advances only when some cell changed.
   */
  private static void updateCrumbling()
  {
    if (currentTime - lastCrumbleTime > 50) {
      int cleared = 0 + replaceCellValues(-8, -8, 0);
      crumblingCount -= cleared;
      int changed = cleared + replaceCellValues(-7, -7, -8);
      changed += replaceCellValues(-6, -6, -7);
      changed += replaceCellValues(-5, -5, -6);
      if (changed > 0) {
        lastCrumbleTime = currentTime;
      }
    }
  }

  // Positions and speeds are fixed point with 12 fractional bits.
  private static int checkBallCollisions()
  {
    // Returns -1 when the ball is lost or bounces off the paddle, which makes the caller drop the
    // rest of the banked time. Returns 0 after a brick hit, with the ball put back at its previous
    // position so it never rests inside a brick. Returns 1 when nothing was hit. At most one brick
    // is hit per step.
    if ((ballSpeedY > 0) && (ballY + 12288 >= 671744)) {
      loseBall();
      return -1;
    }
    // The paddle is hit when the ball, moving down, crosses the line just above 133 px and
    // overlaps the paddle's 13 px half-width plus the 3 px ball radius.
    if ((ballSpeedY > 0) && (ballY - 12288 < 544767) && (ballY + 12288 >= 544767) && (ballX + 12288 >= paddleX - 53248)
        && (ballX - 12288 <= paddleX + 53248)) {
      bounceOffPaddle();
      return -1;
    }
    // Side and top walls are at 31, 177 and 16 px. The ball is pushed back to 3 px inside the wall
    // before its speed flips, so it cannot stick.
    if (ballX - 12288 <= 126976) {
      ballX = 139264;
      ballSpeedX = -ballSpeedX;
    }
    if (ballX + 12288 >= 724992) {
      ballX = 712704;
      ballSpeedX = -ballSpeedX;
    }
    if (ballY - 12288 <= 65536) {
      ballY = 77824;
      ballSpeedY = -ballSpeedY;
    }
    if (ballY < 40960) {
      return 1;
    }
    int x = ballX >> 12;
    int y = ballY >> 12;
    int prevX = prevBallX >> 12;
    int prevY = prevBallY >> 12;
    int column = columnAt(ballX);
    int row = rowAt(ballY);
    int prevColumn = columnAt(prevX);
    int prevRow = rowAt(prevY);
    int minColumn;
    int maxColumn;
    if (column > prevColumn) {
      minColumn = prevColumn;
      maxColumn = column;
    } else {
      minColumn = column;
      maxColumn = prevColumn;
    }
    int minRow;
    int maxRow;
    if (row > prevRow) {
      minRow = prevRow;
      maxRow = row;
    } else {
      minRow = row;
      maxRow = prevRow;
    }
    int rowStep = 1;
    int columnStep = 1;
    int firstRow = minRow;
    int lastRow = maxRow;
    if (ballSpeedY < 0) {
      firstRow = maxRow;
      lastRow = minRow;
      rowStep = -1;
    }
    int firstColumn = minColumn;
    int lastColumn = maxColumn;
    if (ballSpeedX < 0) {
      firstColumn = maxColumn;
      lastColumn = minColumn;
      columnStep = -1;
    }
    // Cells are scanned in the direction of travel, so the first brick the ball reaches is the one
    // hit.
    int rowEnd = lastRow + rowStep;
    int columnEnd = lastColumn + columnStep;
    for (int r = firstRow; r != rowEnd; r += rowStep) {
      for (int col = firstColumn; col != columnEnd; col += columnStep) {
        if ((boardCells[r * 9 + col] > 0) && (r >= 0) && (col >= 0)) {
          int cell = boardCells[r * 9 + col];
          // The brick in column c, row r spans x 33+16c to 49+16c and y 33+10r to 43+10r. For
          // example, column 2, row 1 covers x 65..81 and y 43..53. The shift pair converts to
          // fixed point and back.
          int left = 33 + col * 16 << 12 >> 12;
          int right = (33 + col * 16 << 12) + 65536 >> 12;
          int top = 33 + r * 10 << 12 >> 12;
          int bottom = (33 + r * 10 << 12) + 40960 >> 12;
          // Top and bottom faces are tested before the side faces, so a corner hit reverses only
          // the vertical speed.
          boolean hit = hitsHorizontalEdge(x, y, prevX, prevY, left, right, top, bottom);
          if (!hit) {
            hit = hitsVerticalEdge(x, y, prevX, prevY, left, right, top, bottom);
          }
          if (hit) {
            ballX = prevBallX;
            ballY = prevBallY;
            // Positive cell values are remaining hits. A cell hit at 1 becomes -5 and starts
            // crumbling. Otherwise it loses one hit and scores one point, with the sound chosen by
            // the hit count it had.
            int newValue = cell - 1;
            if (newValue <= 0) {
              newValue = -5;
              destroyBricks(1);
            } else {
              score++;
              playSound(11 + (cell - 1), 1);
            }
            boardCells[r * 9 + col] = newValue;
            return 0;
          }
        }
      }
    }
    return 1;
  }

  private static boolean hitsHorizontalEdge(int x, int y, int prevX, int prevY, int left, int right, int top, int bottom)
  {
    boolean hit = false;
    if (ballSpeedY > 0) {
      hit = segmentsIntersect(x, y, prevX, prevY, left, top, right, top, 0);
    }
    if ((!hit) && (ballSpeedY < 0)) {
      hit = segmentsIntersect(x, y, prevX, prevY, left, bottom, right, bottom, 0);
    }
    if (hit) {
      ballSpeedY = -ballSpeedY;
    }
    return hit;
  }

  private static boolean hitsVerticalEdge(int x, int y, int prevX, int prevY, int left, int right, int top, int bottom)
  {
    boolean hit = false;
    if (ballSpeedX > 0) {
      hit = segmentsIntersect(x, y, prevX, prevY, left, top, left, bottom, 0);
    }
    if ((!hit) && (ballSpeedX < 0)) {
      hit = segmentsIntersect(x, y, prevX, prevY, right, top, right, bottom, 0);
    }
    if (hit) {
      ballSpeedX = -ballSpeedX;
    }
    return hit;
  }

  /**
   * Clamps to columns 0..8, as rowAt does to rows 0..4. A board index is row * 9 + column, 45
   * cells in all.
   */
  private static int columnAt(int x)
  {
    if (x < 126976) return 0;
    if (x > 724992) return 8;
    int column = x / 65536;
    if (column > 8) return 8;
    return column;
  }

  private static int rowAt(int y)
  {
    if (y < 135168) return 0;
    if (y > 299008) return 4;
    int row = y / 40960;
    if (row > 4) return 4;
    return row;
  }

  /**
   * Each destroyed brick scores 10. updateGame completes the level only after crumblingCount also
   * reaches 0.
   */
  private static void destroyBricks(int count)
  {
    crumblingCount += count;
    cellsRemaining -= count;
    score += 10 * count;
    playSound(10, 1);
    if (cellsRemaining <= 0) {
      levelCleared = true;
    }
  }

  private static void bounceOffPaddle()
  {
    paddleHitTime = currentTime;
    paddleHit = true;
    ballSpeedY = -ballSpeedY;
    score++;
    int offset = ballX - paddleX;
    int direction = offset < 0 ? -1 : 1;
    int distance = abs(offset);
    // the farther from the paddle centre, the faster the ball goes sideways
    if (distance <= 6912) {
      // Base sideways speed is 5056 + 474 per level. At level 0 the bands give 1264, 2528, 3792
      // and 5056 for offsets up to about 1.7, 6.75 and 10.1 px, and beyond.
      ballSpeedX = direction * (abs(5056 + level * 474) >> 2);
    } else if (distance <= 27648) {
      ballSpeedX = direction * (abs(5056 + level * 474) >> 1);
    } else if (distance <= 41472) {
      ballSpeedX = direction * (abs((5056 + level * 474) * 3) >> 2);
    } else {
      ballSpeedX = direction * abs(5056 + level * 474);
    }
    // Adds (nextRandom() % 7 - 3) percent of the new speed, truncated. For example, 2528 * 3 / 100
    // = 75.
    ballSpeedX += ballSpeedX * (-3 + nextRandom() % 7) / 100;
    // Speed was just negated, so ballSpeedY is negative here and adding 316 makes the ball rise
    // more slowly. Holding both keys cancels the sideways push.
    if (isKeyHeld(262167)) {
      ballSpeedX -= 1264;
      ballSpeedY += 316;
    }
    if (isKeyHeld(262171)) {
      ballSpeedX += 1264;
      ballSpeedY += 316;
    }
    playSound(14, 1);
  }
}
