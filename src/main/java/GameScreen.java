import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Almost all state is static and shared by every use of the class; the PNG encoder below passes
 * values between its methods through several of these fields.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Despite its name, holds the 256-entry CRC-32 table once buildCrcTable has run; null until
     * the first updateCrc.
     */
    public static int[] pixelBuffer;
    public static int crcValue;
    public static int frameCounter;
    public static int animFrame3;
    /**
     * Four-byte PNG chunk type names, written and checksummed as raw bytes.
     */
    public static final byte[] IHDR_TYPE = "IHDR".getBytes();
    public static final byte[] PLTE_TYPE = "PLTE".getBytes();
    public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static short[][] levelCells;
    public static boolean isLoading = false;
    /**
     * Staging area for one chunk's data; no chunk payload may exceed its 4096 bytes.
     */
    public static byte[] readBuffer = new byte[4096];
    /**
     * Holds both the PNG being written (from index 0) and the raw pixels it reads; dataBufferB is
     * the same size so a saved copy maps one to one.
     */
    public static byte[] dataBufferA = new byte[44876];
    public static int paletteIndex;
    public static boolean paused;
    public static int animStep;
    public static int cameraY;
    public static byte[] dataBufferB = new byte[44876];
    public static int scrollOffset2;
    public static Image[] imageCache = new Image[64];
    public static int[] frameFlags = new int[64];
    public static int rowBytes;
    private static boolean[] sectionLoaded;
    private static int currentMusicId;
    private static byte[][] soundData;
    private static PlayerListener emptyPlayerListener = new PlayerListener() {
        public final void playerUpdate(Player source, String eventType,
                Object eventData) {
        }
    };
    private static Player player;
    private static VolumeControl volumeControl;
    private static Sound[] sfxClips;
    private static int currentMusicId2;
    private static boolean audioReady = false;
    public static Font boldFontSmall = Font.getFont(64, 1, 8);
    public static Font boldFontMedium = Font.getFont(64, 1, 0);
    public static Font fontSmall = Font.getFont(64, 0, 16);
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static int cursor;
    public static int selectedIndex = -1;
    public static int cachedFontFrame = -1;
    public static Graphics cachedGraphics = null;
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipW = 208;
    public static int clipH = 208;
    public static int cursorX4;
    public static int elapsed;
    public static int currentTime;
    public static int frameDelta;
    public static boolean bannerVisible;
    public static int blinkStart;
    public static boolean hasSavedState;
    public static int currentTime2;
    public static int menuCount;
    public static int animPhase2;
    public static int animStep2;
    public static int clipMode;
    public static int[] cursorPos2 = new int[4];
    public static byte[] options;
    public static byte[] levelData;
    public static short[] frameIndexTable;
    public static int[] boardData;
    public static boolean paused2;
    public static byte defaultOption;
    public static boolean gameOver;
    public static int activeLevel;
    public static DataInputStream resourceStream;
    public static boolean running = true;
    public static long elapsedTotal = 0L;
    public static String[] labels = new String[63];
    public static int[] keyQueue = new int[20];
    public static boolean[] keyDown = new boolean[80];
    public static boolean[] keyStates = new boolean[20];
    public static int gameMode = 0;
    public static boolean dirty2;
    public static Graphics graphics;
    public static boolean screenReady = false;
    public static boolean saveExists;
    public static ByteArrayOutputStream saveByteStream;
    public static DataOutputStream saveOutput;
    public static ByteArrayInputStream loadByteStream;
    public static DataInputStream loadInput;
    public static boolean keyUpHeld;
    public static boolean keyDownHeld;
    public static boolean keyLeftHeld;
    public static boolean keyRightHeld;
    public static boolean keyFireHeld;
    public static boolean keySoftHeld;
    public static GameMidlet midlet;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int frameDelay;
    public static Object lock = new Object();
    public static boolean repaintPending;
    public static boolean menuActive;
    public static boolean dialogActive;
    public static boolean inputLocked;
    public static boolean levelComplete;
    public static boolean levelFailed;
    public static int messageTimer;
    public static String messageText;
    public static int[] scoreDigits = new int[5];
    public static int[] bestScoreDigits = new int[5];
    public static int[] settings = new int[6];
    public static int score;
    public static int bestScore;
    public static int lives;
    public static int levelIndex;
    public static int levelCount;
    public static int stageIndex;
    public static int moveCount;
    public static int timeLeft;
    public static int bonus;
    public static int combo;
    public static String[] menuItems;
    public static int menuSelection;
    public static int menuTop;
    public static int menuScroll;
    public static int menuItemCount;
    public static byte difficulty;
    public static int boardWidth;
    public static int boardHeight;
    public static int boardX;
    public static int boardY;
    public static byte[] tiles;
    public static byte[] tileStates;
    public static int tileSize;
    public static int tileCount;
    public static int[] tileAnim;
    public static String[] textLines;
    public static int textLineCount;
    public static int textScroll;
    public static int textX;
    public static int textY;
    public static int[] recordValues = new int[160];
    public static String[] recordNames = new String[160];
    public static String[] recordTexts = new String[160];
    public static byte[] recordFlags = new byte[160];
    public static int recordCount;
    public static int recordIndex;
    public static boolean recordsLoaded;
    public static int popupX;
    public static int popupY;
    public static int popupWidth;
    public static int popupHeight;
    public static int popupTimer;
    public static String popupText;
    public static Random random;
    public static short[] offsetTable;
    public static int playerX;
    public static int playerY;
    public static int playerDir;
    public static int playerFrame;
    public static int playerState;
    public static int playerTimer;
    public static int targetX;
    public static int targetY;
    public static int cameraX;
    public static int viewTop;
    public static int viewLeft;
    public static int viewWidth;
    public static int viewHeight;
    public static int scrollSpeed;
    public static int scrollTarget;
    public static int scrollDir;
    public static boolean scrolling;
    public static boolean shaking;
    public static int shakeTimer;
    public static int shakeAmount;
    public static boolean cursorVisible;
    public static int[] cursorTrail;
    public static int cursorTimer;
    public static int cursorFrame;
    public static boolean selectionActive;
    public static boolean swapActive;
    public static int selectedX;
    public static int selectedY;
    public static boolean hintVisible;
    public static String hintText;
    public static int hintTimer;
    public static int hintX;
    public static int hintY;
    public static boolean fading;
    public static boolean fadeIn;
    public static int fadeLevel;
    public static int[] fadeColors;
    public static int[] fadeSteps;
    public static int effectX;
    public static int effectY;
    public static int effectFrame;
    public static int effectTimer;
    public static int effectType;
    public static boolean effectActive;
    public static boolean effectLoop;
    public static int particleCount;
    public static int[] particles;
    public static int particleTimer;
    public static int spawnX;
    public static int spawnY;
    public static int spawnTimer;
    public static int spawnRate;
    public static int waveIndex;
    public static int waveCount;
    public static int waveTimer;
    public static int enemyCount;
    public static boolean bossActive;
    public static int bossHealth;
    public static int bossTimer;
    public static boolean itemActive;
    public static int itemType;
    public static int itemTimer;
    public static int[] itemSlots;
    public static boolean inventoryOpen;
    public static int inventoryIndex;
    public static int[] inventory;
    public static int coins;
    public static int gems;
    public static int keys;
    public static boolean doorOpen;
    public static int[] doors;
    public static int doorCount;
    public static int switchCount;
    public static int switchState;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapX;
    public static int mapY;
    public static int mapScrollX;
    public static int mapScrollY;
    public static int mapTile;
    public static int mapLayer;
    public static int mapOffset;
    public static int mapColumns;
    public static int mapRows;
    public static int mapStride;
    public static boolean mapDirty;
    public static int tileX;
    public static int tileY;
    public static int tileW;
    public static int tileH;
    public static int[] tileTypes;
    public static int tileIndex;
    public static int tileFrame;
    public static int[] tileFrames;
    public static int pathLength;
    public static int pathIndex;
    public static int[] path;
    public static int queueHead;
    public static int queueTail;
    public static int[] queueX;
    public static int[] queueY;
    public static int matchCount;
    public static int matchScore;
    public static int[] matches;
    public static int chainLength;
    public static int chainTimer;
    public static int chainScore;
    public static int chainBonus;
    public static Entity[] entities;
    public static int[] entityOrder;
    public static boolean entitiesDirty;
    public static int entityCount;
    public static int activeEntity;
    public static int entityTimer;
    public static int dropX;
    public static int dropY;
    public static int dropSpeed;
    public static int dropTimer;
    public static int[] dropColumns;
    public static int fallCount;
    public static int fallTimer;
    public static boolean falling;
    public static boolean clearing;
    public static boolean refilling;
    public static boolean settled;
    public static int clearTimer;
    public static int clearCount;
    public static int refillTimer;
    public static int refillCount;
    public static boolean hintPending;
    public static int hintDelay;
    public static int hintFrom;
    public static int hintTo;
    public static int[] colorCounts;
    public static int[] rowCounts;
    public static int[] columnCounts;
    public static int[] markX;
    public static int[] markY;
    public static boolean[] marked;
    public static int[] markTypes;
    public static int goalType;
    public static int goalValue;
    public static int goalProgress;
    public static int goalTarget;
    public static int starCount;
    public static int starScore;
    public static int starTimer;
    public static boolean goalReached;
    public static boolean starsShown;
    public static int resultTimer;
    public static int resultStep;
    public static int resultScore;
    public static int resultBonus;
    public static int resultTotal;
    public static int resultX;
    public static int resultY;
    public static int resultCount;
    public static int resultDelay;
    public static boolean[] unlocked;
    public static int unlockedCount;
    public static int worldIndex;
    public static int worldCount;
    public static int worldX;
    public static int worldY;
    public static int worldScroll;
    public static int worldTarget;
    public static int worldTimer;
    public static int worldFrame;
    public static boolean worldMoving;
    public static int iconX;
    public static int iconY;
    public static int iconFrame;
    public static int iconTimer;
    public static int arrowX;
    public static int arrowY;
    public static int arrowFrame;
    public static int arrowTimer;
    public static int barX;
    public static int barY;
    public static int barWidth;
    public static int barHeight;
    public static int barValue;
    public static int barMax;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int panelTimer;
    public static int titleX;
    public static int titleY;
    public static int titleFrame;
    public static int titleTimer;
    public static int logoX;
    public static int logoY;
    public static int logoTimer;
    public static int splashTimer;
    public static int splashStep;
    public static int loadStep;
    public static int loadTotal;
    public static int loadProgress;
    public static int loadTimer;
    public static boolean loadDone;
    public static int soundVolume;
    public static boolean musicEnabled;
    public static int musicTrack;
    public static int[] trackOrder;
    public static int[] trackLengths;
    public static int tutorialStep;
    public static int tutorialTimer;
    public static int tutorialX;
    public static int tutorialY;
    public static int tutorialFrame;
    public static int pointerX;
    public static int pointerY;
    public static int pointerFrame;
    public static int pointerTimer;
    public static int pointerTargetX;
    public static int pointerTargetY;
    public static int pointerSpeed;
    public static int pointerState;
    public static int pointerDelay;
    public static int pointerSteps;
    public static int[] trailX;
    public static int[] trailY;
    public static int[] trailLife;
    public static int[] trailColor;
    public static int[] sparkX;
    public static int[] sparkY;
    public static int[] sparkLife;
    public static boolean sparksActive;
    public static int sparkCount;
    public static boolean starsActive;
    public static int[] starX;
    public static int[] starY;
    public static int[] starSpeed;
    public static int[] starLife;
    public static int[] floatX;
    public static int[] floatY;
    public static int[] floatValue;
    public static int[] floatLife;
    public static int[] floatColor;
    public static int floatCount;
    public static int[] bubbleX;
    public static int[] bubbleY;
    public static int bubbleCount;
    public static int bubbleTimer;
    public static int bubbleSpeed;
    public static boolean bubblesActive;
    public static int exitTimer;
    public static boolean exitRequested;

    /**
     * Reflected CRC-32 table for polynomial 0xEDB88320, the checksum PNG requires on every chunk.
     */
    private static void buildCrcTable() {
        pixelBuffer = new int[256];
        for (int n = 0; n < 256; n++) {
            int crc = n;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 1) != 0) {
                    crc = 0xedb88320 ^ (crc >>> 1);
                } else {
                    crc >>>= 1;
                }
            }
            pixelBuffer[n] = crc;
        }
    }

    /**
     * Folds length bytes of data into crcValue; the caller must preset crcValue to -1 and invert
     * the result, as writeChunk does.
     */
    private static void updateCrc(byte[] data, int length) {
        if (pixelBuffer == null) {
            buildCrcTable();
        }

        for (int i = 0; i < length; i++) {
            // The & 255 also strips the sign extension of a negative byte before it indexes the
            // table.
            crcValue = pixelBuffer[(crcValue ^ data[i]) & 255]
                    ^ (crcValue >>> 8);
        }
    }

    /**
     * Big-endian, as PNG stores all integers; writing into readBuffer makes the value chunk data.
     */
    private static void writeIntToChunk(int offset, int value) {
        readBuffer[offset] = (byte) (value >>> 24);
        readBuffer[offset + 1] = (byte) ((value >>> 16) & 255);
        readBuffer[offset + 2] = (byte) ((value >>> 8) & 255);
        readBuffer[offset + 3] = (byte) (value & 255);
    }

    /**
     * frameCounter is the write cursor into dataBufferA and must be reset before a new image.
     */
    private static void writeBytesToOut(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            dataBufferA[frameCounter++] = data[i];
        }
    }

    private static void writeIntToOut(int value) {
        dataBufferA[frameCounter++] = (byte) (value >>> 24);
        dataBufferA[frameCounter++] = (byte) (value >>> 16);
        dataBufferA[frameCounter++] = (byte) (value >>> 8);
        dataBufferA[frameCounter++] = (byte) value;
    }

    /**
     * Emits length, type, data from readBuffer, then CRC. The CRC covers type then data but not
     * the length, so the two updateCrc calls must stay in this order.
     */
    private static void writeChunk(byte[] type, int length) {
        crcValue = -1;
        writeIntToOut(length);
        writeBytesToOut(type, 4);
        writeBytesToOut(readBuffer, length);
        updateCrc(type, 4);
        updateCrc(readBuffer, length);
        writeIntToOut(~crcValue);
    }

    // Builds an indexed PNG at the start of dataBufferA from the pixels at pos,
    // storing the image data uncompressed; returns the position after the pixels.
    private static int encodePng(int pos) throws Exception {
        frameCounter = 0;
        // The standard eight-byte PNG file signature.
        writeBytesToOut(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 },
                8);

        int w;
        int h;
        int paletteIdx;
        // After rotatePixels sets paused the pixels are transposed, so width and height swap.
        w = paused ? cameraY : animStep;
        h = paused ? animStep : cameraY;
        paletteIdx = paletteIndex;
        writeIntToChunk(0, w);
        writeIntToChunk(4, h);
        // Bit depth 8 and colour type 3 (indexed), then default compression, filter and interlace.
        readBuffer[8] = 8;
        readBuffer[9] = 3;
        readBuffer[10] = 0;
        readBuffer[11] = 0;
        readBuffer[12] = 0;
        writeChunk(IHDR_TYPE, 13);

        // RGB565 palette entries expanded to 8 bits per channel
        for (int k = 1; k < levelCells[paletteIdx].length; k++) {
            short color;
            // Entry k lands at readBuffer[k*3]; entry 0 is never written and keeps
            // readBuffer[0..2] from the IHDR data.
            int red = (color = levelCells[paletteIdx][k]) >> 11 & 0x1F;
            // Top bits repeat into the low bits so full scale maps to 255: red 31 gives 248 + 7 =
            // 255.
            readBuffer[k * 3] = (byte) ((red << 3) + (red >> 2));
            int green = color >> 5 & 0x3F;
            readBuffer[k * 3 + 1] = (byte) ((green << 2) + (green >> 4));
            int blue = color & 0x1F;
            readBuffer[k * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
        }

        writeChunk(PLTE_TYPE, levelCells[paletteIdx].length * 3 + 3);
        // The single tRNS byte is the alpha of index 0, taken from readBuffer[0], still the top
        // byte of the width; any width below 2^24 makes it 0, so index 0 is fully transparent.
        writeChunk(TRNS_CHUNK, 1);
        // Distance of pos from the saved copy's start; applyTransform copies this many bytes back
        // and the transforms start writing after it.
        rowBytes = pos - scrollOffset2;
        // zlib header 0x78 0xDA in its own IDAT chunk; PNG reads all IDAT chunks as one continuous
        // zlib stream.
        readBuffer[0] = 120;
        readBuffer[1] = -38;
        writeChunk(IDAT_CHUNK, 2);

        int total;
        int remaining;
        int pixelIndex;
        int adlerA = 1;
        int adlerB = 0;
        // Each row is prefixed by filter byte 0 (none): w=3, h=2 gives 8 bytes to store.
        remaining = total = (w + 1) * h;
        pixelIndex = 0;

        while (true) {
            int chunk = remaining;
            // A stored block's 5 header bytes plus 4087 data bytes make 4092, within readBuffer.
            if (remaining > 4087) {
                chunk = 4087;
            }

            remaining -= chunk;

            for (int j = 0; j < chunk; j++) {
                int pixel = 0;
                // Position 0 of each row of w+1 is the filter byte and consumes no pixel.
                if (pixelIndex % (w + 1) != 0) {
                    // Reads from the buffer the PNG is being written into; the output cursor must
                    // never pass pos, so the pixels have to sit toward the buffer's end, as
                    // readFrame places them.
                    pixel = dataBufferA[pos];
                    pos++;
                }

                pixelIndex++;
                readBuffer[j + 5] = (byte) pixel;
                // Adler-32 needs the unsigned value; the byte already stored keeps its bits.
                if (pixel < 0) {
                    pixel += 256;
                }

                // Adler-32 over the uncompressed stream, filter bytes included, reduced modulo
                // 65521 on every byte.
                int sumA = adlerA + pixel;
                int sumB = adlerB + sumA;
                adlerA = sumA % 65521;
                adlerB = sumB % 65521;
            }

            // BFINAL is set only on the last block; the zero BTYPE bits mark a stored,
            // uncompressed block.
            if (remaining == 0) {
                readBuffer[0] = 1;
            } else {
                readBuffer[0] = 0;
            }

            // LEN little-endian, then NLEN as its 16-bit one's complement: chunk 4087 gives LEN
            // 0x0FF7 and NLEN 0xF008.
            readBuffer[1] = (byte) (chunk & 255);
            readBuffer[2] = (byte) ((chunk >>> 8) & 255);
            readBuffer[3] = (byte) (((char) -1 - chunk) & 255);
            readBuffer[4] = (byte) ((((char) -1 - chunk) >>> 8) & 255);
            writeChunk(IDAT_CHUNK, chunk + 5);
            // With h of 0 the first pass emits one empty final block, so the stream stays valid.
            if (remaining <= 0) {
                // Adler-32 follows the last block, big-endian, as a separate IDAT.
                writeIntToChunk(0, (adlerB << 16) + adlerA);
                writeChunk(IDAT_CHUNK, 4);
                writeChunk(IEND_CHUNK, 0);
                // Total PNG length, which callers pass to createImage.
                animFrame3 = frameCounter;
                return pos;
            }
        }
    }

    private static void loadPalettes() {
        // isLoading serves as the loaded flag; it is set only after every palette is read, so a
        // failed read leaves it false and the next call retries.
        if (isLoading) {
            return;
        }

        try {
            openResourceStream("p", 0L);
            int count;
            // Counts are unsigned bytes, 0 to 255.
            if ((count = resourceStream.readByte()) < 0) {
                count += 256;
            }

            levelCells = new short[count][];

            for (int i = 0; i < count; i++) {
                int len;
                if ((len = resourceStream.readByte()) < 0) {
                    len += 256;
                }

                levelCells[i] = new short[len];

                // Slot 0 is never read and stays 0; the stream holds len-1 colours per palette.
                for (int j = 1; j < len; j++) {
                    levelCells[i][j] = resourceStream.readShort();
                }
            }

            isLoading = true;
        } catch (Exception ex) {
            return;
        }
    }

    private static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    private static void copyToScratch(int srcOffset, int count) {
        // Remembered so the transforms write back to the same place in dataBufferA.
        scrollOffset2 = srcOffset;

        for (int i = 0; i < count; i++) {
            dataBufferB[i] = dataBufferA[i + srcOffset];
        }

    }

    // Writes the saved pixels back flipped horizontally and/or vertically.
    private static void mirrorPixels(boolean flipX, boolean flipY) {
        // Not transposed, so encodePng keeps width animStep and height cameraY.
        paused = false;
        int step = 1;
        int skip = 0;
        int pos = scrollOffset2 + rowBytes;
        int src = rowBytes;
        // With flipX each row is written right to left; after a row pos sits one before its start,
        // so skipping two widths reaches the end of the next row. Width 3: writes 2, 1, 0, lands
        // on -1, plus 6 gives 5.
        if (flipX) {
            step = -1;
            pos += animStep - 1;
            if (!flipY) {
                skip = animStep * 2;
            }
        }

        // flipY starts on the last row and skips back two widths to the previous row's start. With
        // both flips skip stays 0, since writing backwards from the last pixel already reverses
        // both axes.
        if (flipY) {
            pos += animStep * (cameraY - 1);
            if (!flipX) {
                skip = -animStep * 2;
            }
        }

        for (int row = 0; row < cameraY; row++) {
            for (int col = 0; col < animStep; col++) {
                dataBufferA[pos] = dataBufferB[src];
                pos += step;
                src++;
            }

            pos += skip;
        }

    }

    // Writes the saved pixels back transposed (width and height swapped), then flipped as asked.
    private static void rotatePixels(boolean flipX, boolean flipY) {
        // Tells encodePng to swap width and height.
        paused = true;
        dataBufferA[scrollOffset2] = dataBufferB[2];
        dataBufferA[scrollOffset2 + 1] = dataBufferB[3];
        dataBufferA[scrollOffset2 + 2] = dataBufferB[0];
        dataBufferA[scrollOffset2 + 3] = dataBufferB[1];
        // Plain transpose: source row r, column c goes to c*cameraY + r, so each write steps a
        // full output row and rowSkip returns to the next column.
        int stride = cameraY;
        int rowSkip = -animStep * cameraY + 1;
        int pos = scrollOffset2 + rowBytes;
        int src = rowBytes;
        if (flipX && flipY) {
            stride = -cameraY;
            rowSkip = cameraY * animStep - 1;
            pos += animStep * cameraY - 1;
        } else if (flipX) {
            rowSkip = -cameraY * animStep - 1;
            pos += cameraY - 1;
        } else if (flipY) {
            stride = -cameraY;
            rowSkip = cameraY * animStep + 1;
            pos += cameraY * (animStep - 1);
        }

        for (int row = 0; row < cameraY; row++) {
            for (int col = 0; col < animStep; col++) {
                dataBufferA[pos] = dataBufferB[src];
                pos += stride;
                ++src;
            }

            pos += rowSkip;
        }

    }

    /**
     * Each transform rebuilds the pixels from the copy in dataBufferB and re-encodes, so several
     * variants of one frame all start from the original pixels.
     */
    private static void applyTransform(int mode) throws Exception {
        for (int i = 0; i < rowBytes; i++) {
            dataBufferA[i + scrollOffset2] = dataBufferB[i];
        }
        {
            switch (mode) {
                case 1:
                    rotatePixels(true, false);
                    break;

                case 2:
                    mirrorPixels(true, true);
                    break;

                case 3:
                    rotatePixels(false, true);
                    break;

                case 4:
                    mirrorPixels(true, false);
                    break;

                case 5:
                    mirrorPixels(false, true);
                    break;

                case 6:
                    rotatePixels(false, false);
                    break;

                case 7:
                    rotatePixels(true, true);
                    break;
            }

            encodePng(scrollOffset2);
        }
    }

    /**
     * Type 0 gives the base image. Otherwise frameFlags[i] names the transform of the image at
     * i+1, and 15 marks the last variant, whose index is returned when the type is absent.
     */
    private static int findFrameIndex(int frame, int type) {
        int idx = frameIndexTable[63 + frame];
        int code;
        if (type != 0) {
            do {
                if ((code = frameFlags[idx]) == 15) {
                    return idx;
                }
                idx++;

            } while (code != type);

            return idx;
        } else {
            return idx;
        }
    }

    private static int getFrameHeight(int frame) {
        int idx = findFrameIndex(frame, 0);
        return imageCache[idx].getHeight();
    }

    private static int getFrameWidth(int frame) {
        int idx = findFrameIndex(frame, 0);
        return imageCache[idx].getWidth();
    }

    /**
     * Fills slots from frameIndexTable[56+group] up to the next group's start, reading resource
     * "g" plus the group number; a non-null first slot counts as already loaded.
     */
    private static void loadFrameGroup(int group) {
        int i = frameIndexTable[56 + group];
        // Palettes must exist before any frame is encoded.
        loadPalettes();
        if (imageCache[i] != null) {
            return;
        }

        try {
            openResourceStream(new StringBuffer().append("g").append(group).toString(), 0L);

            while (i < frameIndexTable[56 + (group + 1)]) {
                updateFrame(2, i);
                i = readFrame(i);
            }

            closeResourceStream();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Clearing the slots lets the next loadFrameGroup read the group again.
     */
    private static void unloadFrameGroup(int group) {
        for (int i = frameIndexTable[56 + group]; i < frameIndexTable[56 + (group + 1)]; i++) {
            imageCache[i] = null;
        }
    }

    /**
     * Reads one frame and its variants into consecutive slots from index and returns the next free
     * slot; read errors are dropped and index+1 is still returned.
     */
    private static int readFrame(int index) {
        try {
            animStep = resourceStream.readUnsignedShort();
            cameraY = resourceStream.readUnsignedShort();
            paletteIndex = resourceStream.readUnsignedByte();

            // Palette index 255 means four bytes per pixel.
            int size = (paletteIndex == 255 ? animStep * 4 : animStep) * cameraY;
            int start;
            // Pixels go to the tail of dataBufferA, one byte short of the end, leaving room for
            // the PNG written from index 0.
            readFully(start = 44876 - size - 1, size, dataBufferA);
            paused = false;
            // The saved copy lets each variant be rebuilt from the original pixels.
            copyToScratch(start, size);
            encodePng(start);
            imageCache[index] = createImage(dataBufferA, 0, animFrame3);

            byte flags;
            int count;
            // The low four bits give the variant count, 0 to 15.
            if ((count = (flags = resourceStream.readByte()) & 15) > 0) {
                int[] indices = new int[count];

                int k;
                for (k = 0; k < count; k++) {
                    indices[k] = resourceStream.readByte();
                }

                for (k = 0; k < count; k++) {
                    applyTransform(indices[k]);
                    imageCache[index + 1] = createImage(dataBufferA, 0,
                            animFrame3);
                    // Tagged on the slot before the image, the layout findFrameIndex expects.
                    frameFlags[index] = indices[k];
                    index++;
                }

                // End marker on the last variant's slot.
                frameFlags[index] = 15;
            }
        } catch (Exception ex) {
        }

        return index + 1;
    }

    /**
     * Draws a frame image with optional transformation.
     * Rotations 1, 3, 6, 7 swap width and height for correct positioning.
     */
    private static void drawFrame(int frame, int x, int y, int anchor, int transform) {
        int w = getFrameWidth(frame);
        int h = getFrameHeight(frame);
        if (transform == 1 || transform == 3 || transform == 6
                || transform == 7) {
            int tmp = w;
            w = h;
            h = tmp;
        }
        int drawX = x - anchorX(anchor, w);
        int drawY = y - anchorY(anchor, h);
        // Size comes from the base image; the image drawn is the variant for transform.
        int idx = findFrameIndex(frame, transform);
        graphics.drawImage(imageCache[idx], drawX, drawY, 0);
    }

    /**
     * Sound gain is volume*4 capped at 255; player level is volume*100/64 clamped to 0..100.
     * Volume 64 gives 255 and 100, volume 32 gives 128 and 50.
     */
    private static void setVolume(int volume) {
        if (sfxClips != null) {
            int level;
            if ((level = volume << 2) > 255) {
                level = 255;
            }

            for (int index = 0; index < 31; index++) {
                if (sfxClips[index] != null) {
                    sfxClips[index].setGain(level);
                }
            }
        }

        if (player != null) {
            int level;
            // The *256>>8 leaves a non-negative value unchanged; the clamps keep VolumeControl
            // within its 0 to 100 range.
            if ((level = (volume * 100 >> 6) * 256 >> 8) > 100) {
                level = 100;
            } else if (level < 0) {
                level = 0;
            }

            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            volumeControl.setLevel(level);
        }
    }

    /**
     * Resets music and effect state; the 31 clip slots match the loop in setVolume, -1 means no
     * track chosen, and audioReady is set last.
     */
    private static void initAudio() {
        player = null;
        currentMusicId = -1;
        sectionLoaded = new boolean[6];
        soundData = new byte[1][];
        sfxClips = new Sound[31];
        currentMusicId2 = -1;
        for (int i = 0; i < 6; i++) {
            sectionLoaded[i] = false;
        }
        audioReady = true;
    }

}
