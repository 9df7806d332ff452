import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Almost all state is static and shared by every use of the class; the PNG encoder below passes
 * values between its methods through several of these fields.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * The 256-entry CRC-32 table once buildCrcTable has run; null until the first updateCrc.
     */
    public static int[] crcTable;
    public static int crcValue;
    public static int pngWritePos;
    public static int pngLength;
    /**
     * Four-byte PNG chunk type names, written and checksummed as raw bytes.
     */
    public static final byte[] IHDR_TYPE = "IHDR".getBytes();
    public static final byte[] PLTE_TYPE = "PLTE".getBytes();
    public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static short[][] palettes;
    public static boolean palettesLoaded = false;
    /**
     * Staging area for one chunk's data; no chunk payload may exceed its 4096 bytes.
     */
    public static byte[] chunkData = new byte[4096];
    /**
     * Holds both the PNG being written (from index 0) and the raw pixels it reads; savedPixels is
     * the same size so a saved copy maps one to one.
     */
    public static byte[] imageBuffer = new byte[44876];
    public static int paletteIndex;
    public static boolean pixelsTransposed;
    public static int frameWidth;
    public static int frameHeight;
    public static byte[] savedPixels = new byte[44876];
    public static int frameDataStart;
    public static Image[] imageCache = new Image[64];
    public static int[] frameFlags = new int[64];
    public static int pixelOffset;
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
    private static int currentSfxId;
    private static boolean audioReady = false;
    public static Font boldFontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font boldFontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font plainFontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int borderColor;
    public static int cachedFontStyle = -1;
    public static int cachedFontFrame = -1;
    public static Graphics cachedGraphics = null;
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipW = 208;
    public static int clipH = 208;
    public static int frameCount;
    public static int elapsed;
    public static int currentTime;
    public static int frameDelta;
    public static boolean blinkVisible;
    public static int blinkStart;
    public static boolean clockPaused;
    public static int realTime;
    public static int prevElapsed;
    public static int sampleCount;
    public static int avgFrameTime;
    public static int startMillis;
    public static int[] frameTimes = new int[4];
    public static byte[] options;
    public static byte[] soundTypes;
    public static short[] indexShorts;
    public static int[] indexInts;
    public static boolean coreLoaded;
    public static byte defaultVolume;
    public static boolean loadingPending;
    public static int loadingDotPhase;
    public static DataInputStream resourceStream;
    public static boolean running = true;
    public static long lastLightsTime = 0L;
    public static String[] labels = new String[63];
    public static int[] keyQueue = new int[20];
    public static boolean[] keyDown = new boolean[80];
    public static boolean[] keyQueuePressed = new boolean[20];
    public static int keyQueueCount = 0;
    public static boolean keyEventPending;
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
    public static int dialogPage;
    public static int combo;
    public static String[] menuItems;
    public static int menuSelection;
    public static int menuTop;
    public static int menuScroll;
    public static int menuItemCount;
    public static int currentPose;
    public static int boundsWidth;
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
    public static int flashCount;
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
    public static int maxTopLine;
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
    public static int wrapWidth;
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
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int crc = n;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 1) != 0) {
                    crc = 0xedb88320 ^ (crc >>> 1);
                } else {
                    crc >>>= 1;
                }
            }
            crcTable[n] = crc;
        }
    }

    /**
     * Folds length bytes of data into crcValue; the caller must preset crcValue to -1 and invert
     * the result, as writeChunk does.
     */
    private static void updateCrc(byte[] data, int length) {
        if (crcTable == null) {
            buildCrcTable();
        }

        for (int i = 0; i < length; i++) {
            // The & 255 also strips the sign extension of a negative byte before it indexes the
            // table.
            crcValue = crcTable[(crcValue ^ data[i]) & 255]
                    ^ (crcValue >>> 8);
        }
    }

    /**
     * Big-endian, as PNG stores all integers; writing into chunkData makes the value chunk data.
     */
    private static void writeIntToChunk(int offset, int value) {
        chunkData[offset] = (byte) (value >>> 24);
        chunkData[offset + 1] = (byte) ((value >>> 16) & 255);
        chunkData[offset + 2] = (byte) ((value >>> 8) & 255);
        chunkData[offset + 3] = (byte) (value & 255);
    }

    /**
     * pngWritePos is the write position in imageBuffer and must be reset before a new image.
     */
    private static void writeBytesToOut(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            imageBuffer[pngWritePos++] = data[i];
        }
    }

    private static void writeIntToOut(int value) {
        imageBuffer[pngWritePos++] = (byte) (value >>> 24);
        imageBuffer[pngWritePos++] = (byte) (value >>> 16);
        imageBuffer[pngWritePos++] = (byte) (value >>> 8);
        imageBuffer[pngWritePos++] = (byte) value;
    }

    /**
     * Emits length, type, data from chunkData, then CRC. The CRC covers type then data but not
     * the length, so the two updateCrc calls must stay in this order.
     */
    private static void writeChunk(byte[] type, int length) {
        crcValue = -1;
        writeIntToOut(length);
        writeBytesToOut(type, 4);
        writeBytesToOut(chunkData, length);
        updateCrc(type, 4);
        updateCrc(chunkData, length);
        writeIntToOut(~crcValue);
    }

    // Builds an indexed PNG at the start of imageBuffer from the pixels at pos, or a truecolour
    // one with alpha for palette index 255, storing the image data uncompressed; returns the
    // position after the pixels.
    private static int encodePng(int pos) throws Exception {
        pngWritePos = 0;
        // The standard eight-byte PNG file signature.
        writeBytesToOut(new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 },
                8);

        int w;
        int h;
        int paletteIdx;
        // After rotatePixels the pixels are transposed, so width and height swap.
        w = pixelsTransposed ? frameHeight : frameWidth;
        h = pixelsTransposed ? frameWidth : frameHeight;
        paletteIdx = paletteIndex;
        writeIntToChunk(0, w);
        writeIntToChunk(4, h);
        // Bit depth 8 and colour type 3 (indexed), then default compression, filter and interlace.
        // Palette index 255 has four bytes per pixel (readFrame), read as red, green, blue and
        // alpha: colour type 6, which has no palette.
        chunkData[8] = 8;
        chunkData[9] = (byte) (paletteIdx == 255 ? 6 : 3);
        chunkData[10] = 0;
        chunkData[11] = 0;
        chunkData[12] = 0;
        writeChunk(IHDR_TYPE, 13);

        if (paletteIdx != 255) {
            // RGB565 palette entries expanded to 8 bits per channel
            for (int k = 1; k < palettes[paletteIdx].length; k++) {
                short color;
                // Entry k lands at chunkData[k*3]; entry 0 is never written and keeps
                // chunkData[0..2] from the IHDR data.
                int red = (color = palettes[paletteIdx][k]) >> 11 & 0x1F;
                // Top bits repeat into the low bits so full scale maps to 255: red 31 gives
                // 248 + 7 = 255.
                chunkData[k * 3] = (byte) ((red << 3) + (red >> 2));
                int green = color >> 5 & 0x3F;
                chunkData[k * 3 + 1] = (byte) ((green << 2) + (green >> 4));
                int blue = color & 0x1F;
                chunkData[k * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
            }

            writeChunk(PLTE_TYPE, palettes[paletteIdx].length * 3 + 3);
            // The single tRNS byte is the alpha of index 0, taken from chunkData[0], still the top
            // byte of the width; any width below 2^24 makes it 0, so index 0 is fully transparent.
            writeChunk(TRNS_CHUNK, 1);
        }
        // Distance of pos from the saved copy's start; applyTransform copies this many bytes back
        // and the transforms start writing after it.
        pixelOffset = pos - frameDataStart;
        // zlib header 0x78 0xDA in its own IDAT chunk; PNG reads all IDAT chunks as one continuous
        // zlib stream.
        chunkData[0] = 120;
        chunkData[1] = -38;
        writeChunk(IDAT_CHUNK, 2);

        int remaining;
        int streamIndex;
        int adlerA = 1;
        int adlerB = 0;
        // Each row is prefixed by filter byte 0 (none): w=3, h=2 gives 8 bytes to store, or 26 at
        // four bytes per pixel.
        int rowLength = (paletteIdx == 255 ? w * 4 : w) + 1;
        remaining = rowLength * h;
        streamIndex = 0;

        while (true) {
            int chunk = remaining;
            // A stored block's 5 header bytes plus 4087 data bytes make 4092, within chunkData.
            if (remaining > 4087) {
                chunk = 4087;
            }

            remaining -= chunk;

            for (int j = 0; j < chunk; j++) {
                int pixel = 0;
                // Position 0 of each row is the filter byte and consumes no pixel.
                if (streamIndex % rowLength != 0) {
                    // Reads from the buffer the PNG is being written into; the write position must
                    // never pass pos, so the pixels have to sit toward the buffer's end, as
                    // readFrame places them.
                    pixel = imageBuffer[pos];
                    pos++;
                }

                streamIndex++;
                chunkData[j + 5] = (byte) pixel;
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
                chunkData[0] = 1;
            } else {
                chunkData[0] = 0;
            }

            // LEN little-endian, then NLEN as its 16-bit one's complement: chunk 4087 gives LEN
            // 0x0FF7 and NLEN 0xF008.
            chunkData[1] = (byte) (chunk & 255);
            chunkData[2] = (byte) ((chunk >>> 8) & 255);
            chunkData[3] = (byte) (((char) -1 - chunk) & 255);
            chunkData[4] = (byte) ((((char) -1 - chunk) >>> 8) & 255);
            writeChunk(IDAT_CHUNK, chunk + 5);
            // With h of 0 the first pass emits one empty final block, so the stream stays valid.
            if (remaining <= 0) {
                // Adler-32 follows the last block, big-endian, as a separate IDAT.
                writeIntToChunk(0, (adlerB << 16) + adlerA);
                writeChunk(IDAT_CHUNK, 4);
                writeChunk(IEND_CHUNK, 0);
                // Total PNG length, which callers pass to createImage.
                pngLength = pngWritePos;
                return pos;
            }
        }
    }

    private static void loadPalettes() {
        // palettesLoaded is set only after every palette is read, so a failed read leaves it
        // false and the next call retries.
        if (palettesLoaded) {
            return;
        }

        try {
            openResourceStream("p", 0L);
            int count;
            // Counts are unsigned bytes, 0 to 255.
            if ((count = resourceStream.readByte()) < 0) {
                count += 256;
            }

            palettes = new short[count][];

            for (int i = 0; i < count; i++) {
                int len;
                if ((len = resourceStream.readByte()) < 0) {
                    len += 256;
                }

                palettes[i] = new short[len];

                // Slot 0 is never read and stays 0; the stream holds len-1 colours per palette.
                for (int j = 1; j < len; j++) {
                    palettes[i][j] = resourceStream.readShort();
                }
            }

            palettesLoaded = true;
        } catch (Exception ex) {
            return;
        }
    }

    private static Image createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    private static void copyToScratch(int srcOffset, int count) {
        // Remembered so the transforms write back to the same place in imageBuffer.
        frameDataStart = srcOffset;

        for (int i = 0; i < count; i++) {
            savedPixels[i] = imageBuffer[i + srcOffset];
        }

    }

    // Writes the saved pixels back flipped horizontally and/or vertically.
    private static void mirrorPixels(boolean flipX, boolean flipY) {
        // Not transposed, so encodePng keeps width frameWidth and height frameHeight.
        pixelsTransposed = false;
        int step = 1;
        int skip = 0;
        int pos = frameDataStart + pixelOffset;
        int src = pixelOffset;
        // With flipX each row is written right to left; after a row pos sits one before its start,
        // so skipping two widths reaches the end of the next row. Width 3: writes 2, 1, 0, lands
        // on -1, plus 6 gives 5.
        if (flipX) {
            step = -1;
            pos += frameWidth - 1;
            if (!flipY) {
                skip = frameWidth * 2;
            }
        }

        // flipY starts on the last row and skips back two widths to the previous row's start. With
        // both flips skip stays 0, since writing backwards from the last pixel already reverses
        // both axes.
        if (flipY) {
            pos += frameWidth * (frameHeight - 1);
            if (!flipX) {
                skip = -frameWidth * 2;
            }
        }

        for (int row = 0; row < frameHeight; row++) {
            for (int col = 0; col < frameWidth; col++) {
                imageBuffer[pos] = savedPixels[src];
                pos += step;
                src++;
            }

            pos += skip;
        }

    }

    // Writes the saved pixels back transposed (width and height swapped), then flipped as asked.
    private static void rotatePixels(boolean flipX, boolean flipY) {
        // Tells encodePng to swap width and height.
        pixelsTransposed = true;
        imageBuffer[frameDataStart] = savedPixels[2];
        imageBuffer[frameDataStart + 1] = savedPixels[3];
        imageBuffer[frameDataStart + 2] = savedPixels[0];
        imageBuffer[frameDataStart + 3] = savedPixels[1];
        // Plain transpose: source row r, column c goes to c*frameHeight + r, so each write steps a
        // full output row and rowSkip returns to the next column.
        int stride = frameHeight;
        int rowSkip = -frameWidth * frameHeight + 1;
        int pos = frameDataStart + pixelOffset;
        int src = pixelOffset;
        if (flipX && flipY) {
            stride = -frameHeight;
            rowSkip = frameHeight * frameWidth - 1;
            pos += frameWidth * frameHeight - 1;
        } else if (flipX) {
            rowSkip = -frameHeight * frameWidth - 1;
            pos += frameHeight - 1;
        } else if (flipY) {
            stride = -frameHeight;
            rowSkip = frameHeight * frameWidth + 1;
            pos += frameHeight * (frameWidth - 1);
        }

        for (int row = 0; row < frameHeight; row++) {
            for (int col = 0; col < frameWidth; col++) {
                imageBuffer[pos] = savedPixels[src];
                pos += stride;
                ++src;
            }

            pos += rowSkip;
        }

    }

    /**
     * Each transform rebuilds the pixels from the copy in savedPixels and re-encodes, so several
     * variants of one frame all start from the original pixels.
     */
    private static void applyTransform(int mode) throws Exception {
        for (int i = 0; i < pixelOffset; i++) {
            imageBuffer[i + frameDataStart] = savedPixels[i];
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

            encodePng(frameDataStart);
        }
    }

    /**
     * Type 0 gives the base image. Otherwise frameFlags[i] names the transform of the image at
     * i+1, and 15 marks the last variant, whose index is returned when the type is absent.
     */
    private static int findFrameIndex(int frame, int type) {
        int idx = indexShorts[63 + frame];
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
        return imageCache[findFrameIndex(frame, 0)].getHeight();
    }

    private static int getFrameWidth(int frame) {
        return imageCache[findFrameIndex(frame, 0)].getWidth();
    }

    /**
     * Fills slots from indexShorts[56+group] up to the next group's start, reading resource
     * "g" plus the group number; a non-null first slot counts as already loaded.
     */
    private static void loadFrameGroup(int group) {
        int i = indexShorts[56 + group];
        // Palettes must exist before any frame is encoded.
        loadPalettes();
        if (imageCache[i] != null) {
            return;
        }

        try {
            openResourceStream(new StringBuffer().append("g").append(group).toString(), 0L);

            while (i < indexShorts[56 + (group + 1)]) {
                loadingTick(2, i);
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
        for (int i = indexShorts[56 + group]; i < indexShorts[56 + (group + 1)]; i++) {
            imageCache[i] = null;
        }
    }

    /**
     * Reads one frame and its variants into consecutive slots from index and returns the next free
     * slot; read errors are dropped and index+1 is still returned.
     */
    private static int readFrame(int index) {
        try {
            frameWidth = resourceStream.readUnsignedShort();
            frameHeight = resourceStream.readUnsignedShort();
            paletteIndex = resourceStream.readUnsignedByte();

            // Palette index 255 means four bytes per pixel.
            int size = (paletteIndex == 255 ? frameWidth * 4 : frameWidth) * frameHeight;
            int start;
            // Pixels go to the tail of imageBuffer, one byte short of the end, leaving room for
            // the PNG written from index 0.
            readFully(start = 44876 - size - 1, size, imageBuffer);
            pixelsTransposed = false;
            // The saved copy lets each variant be rebuilt from the original pixels.
            copyToScratch(start, size);
            encodePng(start);
            imageCache[index] = createImage(imageBuffer, 0, pngLength);

            int count;
            // The low four bits give the variant count, 0 to 15.
            if ((count = resourceStream.readByte() & 15) > 0) {
                int[] transforms = new int[count];

                int k;
                for (k = 0; k < count; k++) {
                    transforms[k] = resourceStream.readByte();
                }

                for (k = 0; k < count; k++) {
                    applyTransform(transforms[k]);
                    imageCache[index + 1] = createImage(imageBuffer, 0,
                            pngLength);
                    // Tagged on the slot before the image, the layout findFrameIndex expects.
                    frameFlags[index] = transforms[k];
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
        graphics.drawImage(imageCache[findFrameIndex(frame, transform)], drawX, drawY, 0);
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
        currentSfxId = -1;
        for (int i = 0; i < 6; i++) {
            sectionLoaded[i] = false;
        }
        audioReady = true;
    }

    public static int[] colorCache;
    public static int colorCacheIndex;
    public static short[][] levelRoom;
    public static int dungeonWidth;
    public static int dungeonHeight;

    static {
        cachedFontStyle = -1;
        cachedFontFrame = -1;
        cachedGraphics = null;
        clipX = 0;
        clipY = 0;
        clipW = 208;
        clipH = 208;
        boldFontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        boldFontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        plainFontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
    public static boolean paintRequested;
    public static boolean paintDone;
    public static boolean gameRunning;
    public static boolean showLoading;
    public static boolean isHidden;
    public static boolean repaintNeeded;
    public static boolean isDirty;
    public static int lastInputTime;
    public static Object keyLock;
    public static boolean onStartScreen;
    public static boolean dialogOpen;
    public static int focusedIndex;
    public static int gridCols;
    public static int visibleRows;
    public static int highlightedLine;
    public static int spark3X;
    public static int hitLock;

    static {
        labels = new String[63];
        keyQueue = new int[20];
        keyDown = new boolean[80];
        keyQueuePressed = new boolean[20];
        keyQueueCount = 0;
        paintRequested = false;
        keyLock = new Object();
    }

    private static void loadSection(int section) {
        if (!audioReady) {
            initAudio();
        }
        if (sectionLoaded[section]) {
            return;
        }
        // Section entries are contiguous. indexShorts[129 + s] is the first entry, [123 + s]
        // the count, and indexInts[3 + first] the byte offset in resource "s".
        short start = indexShorts[129 + section];
        short count = indexShorts[123 + section];
        int offset = indexInts[3 + start];
        try {
            openResourceStream("s", offset);
            for (int i = start; i < start + count; i++) {
                loadingTick(3, i);
                // Per entry: soundTypes gives the type, indexInts[38 + i] the byte length, and
                // indexShorts[135 + i] the slot in soundData or sfxClips.
                byte type = soundTypes[i];
                int length = indexInts[38 + i];
                switch (type) {
                case 1: { // midi sound
                    short index = indexShorts[135 + i];
                    // A slot already filled keeps its data; the entry is skipped by length, as
                    // below, so the next one is read from its own start.
                    if (soundData[index] != null) {
                        skipBytes(length);
                        break;
                    }
                    soundData[index] = new byte[length];
                    readFully(0, length, soundData[index]);
                    break;
                }
                case 2: { // effect sound
                    short index = indexShorts[135 + i];
                    if (sfxClips[index] != null) {
                        skipBytes(length);
                        break;
                    }
                    byte[] buf = new byte[length];
                    readFully(0, length, buf);
                    sfxClips[index] = new Sound(buf, 1);
                    break;
                }
                default:
                    // Other entry types are skipped by length so the stream stays at the start of
                    // the next entry.
                    skipBytes(length);
                    break;
                }
            }
            // Set only after every entry is read. If reading fails, the section stays unloaded and
            // a later call tries again.
            sectionLoaded[section] = true;
        } catch (Exception ex) {
        }
        closeResourceStream();
    }

    private static void unloadSection(int section) {
        if (!audioReady) {
            return;
        }
        // Music from an entry in this section is stopped before its data is released.
        stopMusicIfInSection(section);
        if (sectionLoaded[section]) {
            short start = indexShorts[129 + section];
            short count = indexShorts[123 + section];
            for (int i = start; i < start + count; i++) {
                switch (soundTypes[i]) {
                case 1: { // midi sound
                    short index = indexShorts[135 + i];
                    soundData[index] = null;
                    break;
                }
                case 2: { // effect sound
                    short index = indexShorts[135 + i];
                    sfxClips[index] = null;
                    break;
                }
                default:
                    break;
                }
            }
            sectionLoaded[section] = false;
            return;
        }
    }

    private static void playMusic(int id, String type, int loops) {
        stopMusic();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(soundData[id]), type);
            player.prefetch();
            player.addPlayerListener(emptyPlayerListener);
            setVolume(options[3]);
            // A loop count of 1 uses the player's default single play. 0 becomes -1, which loops
            // without end. Other counts are passed as they are.
            if (loops != 1) {
                if (loops == 0) {
                    loops = -1;
                }
                player.setLoopCount(loops);
            }
            player.start();
        } catch (Exception ex) {
        }
    }

    private static void playSound(int id, int loops) {
        byte type = soundTypes[id];
        // options[0] of 0 mutes all sounds. Entries of type 0 are ignored.
        if (options[0] == 0 || type == 0) {
            return;
        }
        stopMusic();
        short index = indexShorts[135 + id];
        switch (type) {
        case 1: { // midi sound
            playMusic(index, "audio/midi", loops);
            currentMusicId = id;
            return;
        }
        case 2: { // effect sound
            // Only one effect is tracked. A running effect is stopped before the next starts.
            if (currentSfxId != -1) {
                stopSound(currentSfxId);
            }
            try {
                sfxClips[index].play(loops);
            } catch (Exception ex) {
            }
            // Recorded even when play threw.
            currentSfxId = id;
            break;
        }
        }
    }

    private static void stopSound(int id) {
        short index = indexShorts[135 + id];
        byte entryType;
        // An effect is stopped only if it is the current one. Any other type stops whatever music
        // plays.
        if ((entryType = soundTypes[id]) == 2 && id == currentSfxId) {
            currentSfxId = -1;
            try {
                sfxClips[index].stop();
            } catch (Exception ex) {
            }
            return;
        }
        if (entryType != 2) {
            stopMusic();
        }
    }

    private static void stopMusicIfInSection(int section) {
        if (sectionLoaded[section]) {
            short start = indexShorts[129 + section];
            short count = indexShorts[123 + section];
            // currentMusicId is an entry index, so it is compared against the section's entry
            // range.
            if (start <= currentMusicId && start + count > currentMusicId) {
                stopMusic();
            }
        }
    }

    private static void stopMusic() {
        // -1 means no music is playing.
        if (currentMusicId == -1 || !audioReady) {
            return;
        }
        try {
            player.stop();
            player.close();
        } catch (Exception ex) {
        }
        player = null;
        currentMusicId = -1;
    }

    /**
     * The result is the offset from the anchor point to the left or top edge.
     */
    private static int anchorX(int anchor, int width) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return width >> 1;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return width;
        }
        return 0;
    }

    private static int anchorY(int anchor, int height) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return height >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return height;
        }
        return 0;
    }

    /**
     * The low 7 flag bits pick the font. 0x200 adds a shadow one pixel down-left, 0x400 a four-way
     * outline. Both use the color in borderColor, and the text is drawn last, in the caller's color, on
     * top.
     */
    private static void drawStringWithBorder(int flags, String text, int x, int y, int anchor) {
        setFontOn(graphics, flags & 0x7f);
        int color = graphics.getColor();
        graphics.setColor(borderColor);
        if ((flags & 0x200) != 0) {
            graphics.drawString(text, x - 1, y + 1, anchor);
        }
        if ((flags & 0x400) != 0) {
            graphics.drawString(text, x - 1, y, anchor);
            graphics.drawString(text, x, y - 1, anchor);
            graphics.drawString(text, x + 1, y, anchor);
            graphics.drawString(text, x, y + 1, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    private static int getStringWidth(int style, String text) {
        return getFontForStyle(style).stringWidth(text);
    }

    /**
     * Only styles 0, 1, 2 and 16 map to a font. Others give null, and getFontHeight gives -1.
     */
    private static Font getFontForStyle(int style) {
        switch (style & 0x7f) {
        case 0:
            return boldFontSmall;
        case 1:
            return boldFontMedium;
        case 2:
            return plainFontLarge;
        case 16:
            return smallFont;
        default:
            return null;
        }
    }

    private static void setFontOn(Graphics g, int style) {
        int index = style & 0x7f;
        // The cache key includes the frame counter frameCount, so the font is set again at least
        // once per frame. paint also clears cachedFontStyle for each new Graphics.
        if (cachedGraphics == g && cachedFontFrame == frameCount && cachedFontStyle == index) {
            return;
        }
        cachedGraphics = g;
        cachedFontFrame = frameCount;
        cachedFontStyle = index;
        g.setFont(getFontForStyle(index));
    }

    private static int getFontHeight(int style) {
        switch (style & 0x7f) {
        case 0:
            return boldFontSmall.getHeight();
        case 1:
            return boldFontMedium.getHeight();
        case 2:
            return plainFontLarge.getHeight();
        case 16:
            return smallFont.getHeight();
        default:
            return -1;
        }
    }

    private static void setClipRect(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipW = w;
        clipH = h;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    private static void initTiming() {
        // Start time as an int. All later times are offsets from it, so int subtraction stays
        // small.
        startMillis = (int) System.currentTimeMillis();
        elapsed = 0;
        realTime = 0;
        prevElapsed = 0;
        resetTiming();
    }

    private static void resetTiming() {
        frameCount = 0;
        sampleCount = 0;
        frameDelta = 0;
        currentTime = 0;
        clockPaused = false;
        elapsed = (int) System.currentTimeMillis() - startMillis;
        for (int i = 0; i < 4; i++) {
            frameTimes[i] = 0;
        }
        lastLightsTime = 0L;
        blinkVisible = true;
        blinkStart = 0;
    }

    private static void updateTiming() {
        frameCount++;
        prevElapsed = elapsed;
        realTime = (int) System.currentTimeMillis() - startMillis;
        int delta = realTime - prevElapsed;
        // frameTimes keeps the last four frame timestamps, newest in slot 3.
        for (int i = 0; i < 3; i++) {
            frameTimes[i] = frameTimes[i + 1];
        }
        frameTimes[3] = realTime;
        if (sampleCount < 4) {
            sampleCount++;
        }
        // Average frame interval over the filled samples: span from the oldest used sample to now,
        // divided by sampleCount. With samples 0, 40, 80, 120 and sampleCount 4 it is (120 - 0) / 4
        // = 30. On the first frame sampleCount is 1 and the step is 0.
        avgFrameTime = (realTime - frameTimes[4 - sampleCount]) / sampleCount;
        frameDelta = elapsed;
        elapsed += avgFrameTime;
        // Subtraction binds before the shift, so this moves elapsed a quarter of the way toward
        // the real time. With elapsed 100 and realTime 140 it adds 10.
        elapsed += realTime - elapsed >> 2;
        frameDelta = elapsed - frameDelta;
        // A jump of more than a second either way between frames gets a fixed step of 10 ms
        // instead of a huge or negative one.
        if (delta < -1000 || delta > 1000) {
            frameDelta = 10;
        }
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        // The game clock advances only while a game runs and clockPaused is false.
        if (gameRunning && !clockPaused) {
            currentTime += frameDelta;
        }
        // The banner toggles every time more than 400 ms have passed.
        if (elapsed - blinkStart > 400) {
            blinkVisible = !blinkVisible;
            blinkStart = elapsed;
        }
    }

    private static void loadOptions() {
        options = readRecord("ropt");
        // A missing record or one not 8 bytes long gets defaults: sound, vibration and lights on,
        // volume option 0.
        if (options == null || options.length != 8) {
            options = new byte[8];
            for (int i = 0; i < 8; i++) {
                options[i] = 0;
            }
            options[0] = 1;
            options[1] = 1;
            options[2] = 1;
            options[3] = 0;
        }
        // The stored volume option moves to defaultVolume, and options[3] starts at 0.
        defaultVolume = options[3];
        options[3] = 0;
    }

    private static void saveOptions() {
        writeRecord("ropt", options);
    }

    private static void loadIndexTables() {
        try {
            openResourceStream("i", 0L);
            // Resource "i" holds 35 type bytes, then 379 shorts, then 211 ints, all big-endian.
            soundTypes = new byte[35];
            readFully(0, 35, soundTypes);
            indexShorts = new short[379];
            for (int i = 0; i < 379; i++) {
                indexShorts[i] = resourceStream.readShort();
            }
            indexInts = new int[211];
            for (int i = 0; i < 211; i++) {
                indexInts[i] = resourceStream.readInt();
            }
            closeResourceStream();
        } catch (IOException ex) {
        }
    }

    private static void paintScreen() {
        if (showLoading) {
            String text;
            if (loadingPending) {
                text = labels[20];
                // One to three dots, cycling with loadingDotPhase.
                for (int i = 0; i < 1 + loadingDotPhase % 3; i++) {
                    text = new StringBuffer().append(text).append('.').toString();
                }
                loadingDotPhase++;
                int baseWidth;
                // The box width is fixed from the label with three dots plus a quarter, so it does
                // not resize as the dots change. A base of 80 gives 100.
                int width = (baseWidth = getStringWidth(0,
                        new StringBuffer().append(labels[20]).append("...").toString())) + (baseWidth >> 2);
                int height = boldFontSmall.getHeight();
                int top = 104 - (height >> 1) - height;
                graphics.setColor(0);
                graphics.fillRect(104 - (width >> 1) - 1, top + 2, width, height << 1);
                graphics.setColor(0);
                graphics.fillRect(104 - (width >> 1), top, width, height << 1);
                graphics.setColor(16777215);
                graphics.drawRect(104 - (width >> 1), top, width, height << 1);
                graphics.setColor(16777215);
                // Anchor 36 is BOTTOM | LEFT. x comes from the full three-dot width, so the left
                // edge stays put while the dots grow.
                drawStringWithBorder(0, text, 104
                        - (getStringWidth(0, new StringBuffer().append(labels[20]).append("...").toString()) >> 1), 104,
                        36);
                loadingPending = false;
            } else {
                drawStaticNoise();
            }
        } else if (!gameRunning) {
            paintMenu();
        } else {
            paintGame();
        }
    }

    private static void loadingTick(int channel, int value) {
        // Does nothing until initGame finishes. After that, each loading step advances the timers.
        if (!coreLoaded) {
            return;
        }
        updateTiming();
        throttlePaint();
        isDirty = true;
    }

    private static void showLoadingBar() {
        loadingPending = true;
        waitForPaint();
    }

    public final void hideNotify() {
        if (onStartScreen && !dialogOpen) {
            // The code is passed 20 lower so keyPressed's +20 shift stores exactly
            // indexShorts[4].
            instance.keyPressed(indexShorts[4] - 20);
        }
        isDirty = true;
        stopMusic();
        if (gameRunning) {
            pauseGame();
        }
        isHidden = true;
    }

    public final void showNotify() {
        // Held keys are cleared because releases that happened while hidden were never received.
        clearKeys();
        isDirty = true;
        repaintNeeded = true;
        if (onStartScreen && !dialogOpen) {
            instance.keyPressed(indexShorts[4] - 20);
        }
        isHidden = false;
    }

    private static byte[] readRecord(String name) {
        RecordStore store = null;
        byte[] data = null;
        try {
            byte[] record = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
            DataInputStream stream;
            // The record starts with the data length, followed by the data. Null is returned when
            // the store is missing.
            data = new byte[(stream = new DataInputStream(new ByteArrayInputStream(record))).readInt()];
            stream.read(data, 0, data.length);
        } catch (Exception ex) {
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        return data;
    }

    private static boolean writeRecord(String name, byte[] data) {
        RecordStore store = null;
        boolean ok = true;
        try {
            store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).writeInt(data.length);
            out.write(data, 0, data.length);
            // pad the record to a fixed size of 512 bytes
            out.write(new byte[508 - data.length], 0, 508 - data.length);
            byte[] bytes = buffer.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception ex) {
            ok = false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
        return ok;
    }

    private static void closeResourceStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception ex) {
            }
            resourceStream = null;
        }
    }

    private static void openResourceStream(String name, long offset) {
        try {
            loadingTick(4, (int) offset);
            closeResourceStream();
            DataInputStream stream = new DataInputStream(
                    instance.getClass().getResourceAsStream(new StringBuffer("/").append(name).toString()));
            // skip may skip fewer bytes than asked, so it repeats until the offset is used up.
            for (; offset > 0L; offset -= stream.skip(offset)) {
            }
            resourceStream = stream;
        } catch (Exception ex) {
        }
    }

    private static void readFully(int offset, int length, byte[] buf) throws IOException {
        int read;
        // read may return fewer bytes than asked, so it repeats until length bytes are in.
        for (; length > 0; length -= read) {
            read = resourceStream.read(buf, offset, length);
            offset += read;
        }
    }

    private static void skipBytes(long count) throws IOException {
        for (; count > 0L; count -= resourceStream.skip(count)) {
        }
    }

    private static byte[] loadBlockBytes(int blockId, int offset, int length, byte[] buf) {
        // A passed buffer is reused when large enough, so it may be longer than length.
        if (buf == null || buf.length < length) {
            buf = new byte[length];
        }
        try {
            openResourceStream(new StringBuffer("b").append(blockId).toString(), offset);
            readFully(0, length, buf);
            closeResourceStream();
        } catch (IOException ex) {
        }
        return buf;
    }

    private static int[] loadBlockInts(int blockId, int offset, int byteCount, int[] ints) {
        // byteCount is in bytes. 10 bytes read 2 big-endian ints.
        if (ints == null || ints.length < byteCount >> 2) {
            ints = new int[byteCount >> 2];
        }
        try {
            openResourceStream(new StringBuffer("b").append(blockId).toString(), offset);
            for (int i = 0; i < byteCount >> 2; i++) {
                ints[i] = resourceStream.readInt();
            }
            closeResourceStream();
            return ints;
        } catch (IOException ex) {
        }
        return ints;
    }

    private static void vibrate(int duration) {
        // options[1] of 0 disables vibration. Stopping first makes a new call restart at level 50
        // for the new duration.
        if (options[1] == 0) {
            return;
        }
        try {
            DeviceControl.stopVibra();
            DeviceControl.startVibra(50, duration);
        } catch (Exception ex) {
        }
    }

    private static void updateLights() {
        int on = 0;
        // Lights are full only while running with options[2] set, otherwise off.
        if (running && options[2] != 0) {
            on = 1;
        }
        try {
            DeviceControl.setLights(0, on != 0 ? 100 : 0);
        } catch (Exception ex) {
        }
    }

    private static void clearStrings(int group) {
        // Group g covers labels from indexShorts[52 + g] up to, but not including,
        // indexShorts[53 + g].
        for (int i = indexShorts[52 + group]; i < indexShorts[52 + (group + 1)]; i++) {
            labels[i] = null;
        }
    }

    private static void loadStrings(int group) {
        // A non-null first label means the group is loaded. Its strings start at indexInts[group]
        // in resource "l".
        if (labels[indexShorts[52 + group]] != null) {
            return;
        }
        try {
            openResourceStream("l", indexInts[group]);
            for (int i = indexShorts[52 + group]; i < indexShorts[52 + (group + 1)]; i++) {
                labels[i] = resourceStream.readUTF();
            }
            closeResourceStream();
        } catch (Exception ex) {
        }
    }

    private static String replacePlaceholder(String text, String value, int index) {
        int indexOf;
        // Only the first match is replaced, and exactly two characters are removed, so indexes %1
        // to %9 work. "Time %1" with "42" gives "Time 42".
        if ((indexOf = text.indexOf(new StringBuffer("%").append(index).toString())) == -1) {
            return text;
        }
        return new StringBuffer().append(text.substring(0, indexOf)).append(value)
                .append(text.substring(indexOf + 2, text.length())).toString();
    }

    private static String formatString(String text, String[] args) {
        for (int i = 0; i < args.length; i++) {
            text = replacePlaceholder(text, args[i], i + 1);
        }
        return text;
    }

    private static void clearKeys() {
        keyQueueCount = 0;
        for (int i = 0; i < 80; i++) {
            keyDown[i] = false;
        }
    }

    public final void keyPressed(int key) {
        // Time of the last key press, and a wake-up for any thread waiting on keyLock.
        lastInputTime = (int) System.currentTimeMillis();
        synchronized (keyLock) {
            keyLock.notifyAll();
        }
        // Only codes from -20 to 59 are accepted. After the +20 shift they index keyDown's 80
        // slots.
        if (key + 20 >= 80 || key < -20) {
            return;
        }
        keyEventPending = true;
        // The queue has 20 slots. At 19 pending events it is emptied and held keys are cleared
        // before this one is added.
        if (keyQueueCount >= 19) {
            clearKeys();
        }
        // key codes are stored shifted by 20 so negative soft-key codes fit the table
        key += 20;
        keyQueue[keyQueueCount] = key;
        keyQueuePressed[keyQueueCount] = true;
        keyQueueCount++;
    }

    public final void keyReleased(int key) {
        if (key + 20 >= 80 || key < -20) {
            return;
        }
        keyEventPending = true;
        if (keyQueueCount >= 19) {
            clearKeys();
        }
        key += 20;
        keyQueue[keyQueueCount] = key;
        keyQueuePressed[keyQueueCount] = false;
        keyQueueCount++;
    }

    private static void processKeys() {
        // Events are replayed in arrival order. A press marks the key held and goes to the menu or
        // game handler. A release only clears the held flag.
        for (int i = 0; i < keyQueueCount; i++) {
            int key = keyQueue[i];
            if (keyQueuePressed[i]) {
                keyDown[key] = true;
                if (!gameRunning) {
                    handleMenuInput(key);
                } else {
                    handleInput(key);
                }
            } else if (keyDown[key]) {
                keyDown[key] = false;
            }
        }
        keyQueueCount = 0;
    }

    private static boolean isKeyDown(int key) {
        if (key < 65536) {
            return keyDown[key];
        }
        // high 16 bits: number of alternative keys, low 16 bits: their offset in indexShorts
        for (int i = 0; i < key >> 16; i++) {
            // Casting 0xFFFFFFFF to char gives the mask 0xFFFF. For key (3 << 16) | 200,
            // indexShorts[200] to [202] are checked.
            if (keyDown[indexShorts[(key & (char) 0xFFFFFFFF) + i]]) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesKey(int code, int spec) {
        if (spec < 65536) {
            return code == spec;
        }
        for (int i = 0; i < spec >> 16; i++) {
            if (indexShorts[(spec & (char) 0xFFFFFFFF) + i] == code) {
                return true;
            }
        }
        return false;
    }

    private static int keyToDigit(int key) {
        int digit;
        // Stored codes carry the +20 shift, so 68 is the '0' key (code 48), and stored 68 to 77
        // give digits 0 to 9.
        if ((digit = key - 68) >= 0 && digit <= 9) {
            return digit;
        }
        return -1;
    }

    private void requestRepaint() {
        // paint draws only after this sets paintRequested, and paintDone stays false until that paint
        // ends.
        paintDone = false;
        paintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics screenGraphics) {
        cachedFontStyle = -1;
        if (!paintRequested) {
            return;
        }
        paintRequested = false;
        DirectUtils.getDirectGraphics(screenGraphics);
        graphics = screenGraphics;
        paintScreen();
        paintDone = true;
    }

    private static void waitForPaint() {
        // Returns at once if a requested paint has not completed yet.
        if (!paintDone) {
            return;
        }
        repaintNeeded = false;
        // showLoading makes drawFrame paint the loading view. The loop spins until paint sets
        // paintDone.
        showLoading = true;
        instance.requestRepaint();
        do {
            try {
                Thread.yield();
            } catch (Exception ex) {
            }
        } while (!paintDone);
        showLoading = false;
        isDirty = true;
        System.gc();
    }

    private static void initGame() {
        // coreLoaded is set only after the core loads, so this body runs once, and loadingTick stays
        // idle during it.
        if (coreLoaded) {
            return;
        }
        initTiming();
        loadOptions();
        loadSection(0);
        initState();
        initTables();
        loadStrings(0);
        coreLoaded = true;
        loadFrameGroup(0);
    }

    /**
     * The one screen; GameMidlet creates it and runs it on gameThread. Full screen, so the
     * game draws the whole 208 by 208 area, softkey labels included.
     */
    public GameScreen() {
        super(false);
        setFullScreenMode(true);
        instance = this;
    }

	public static int resultValue;  // buffer for data loading
	public static int bufferLengthA;
	public static int bufferLengthB;
	public static int previousTime;
	public static int timeOffset;
	public static int viewX;
	public static int viewY;
	public static int displayMode;
	public static int loadedCount = 0;
	public static ByteArrayOutputStream memBuffer;
	public static DataOutputStream memWriter;
	public static ByteArrayInputStream inStream;
	public static DataInputStream inData;
	public static boolean sessionActive;
	public static boolean canIdle;
	public static boolean playRequested;             // leave the menu and start or resume the game
	public static boolean introStarted;
	public static boolean firstMenuBuilt;
	public static int dialogId;                 // item waiting for confirmation
	public static String dialogText;            // confirmation message
	public static int[] menuStack = new int[5];   // menu ids on the menu stack
	public static int[] savedFocus = new int[5];   // saved focus for each menu level
	public static int[] visibleItems = new int[6];   // visible items of the current menu
	public static int menuDepth;  // top of the menu stack, -1 when empty
	public static int visibleCount;  // count of visible items
	public static int menuType;  // type of the current menu
	public static int menuTitle;  // title string of the current menu
	public static int listTop;                 // offset of first line when scrolling a list
	public static int pendingSelection;
	public static int resumeMenuId;
	public static int textTopLine;           // first line shown in a text view
	public static String[] nameList;
	public static int nameEditMode;
	public static int lastDigitKey;
	public static int lastKeyTime;
	public static byte charRepeat;
	public static int nameListTop;
	public static int nameListRows;
	public static int nameCount;
	public static int maxNames;
	public static byte[] digitCharStart;              // character offsets for each digit key
	public static byte[] nameKeyChars;
	public static int scoreSlot;
	public static int[] scoreTable;
	public static int linesPerPage;
	public static int pageCount;
	public static int spark3Y;
	public static int rightArmPhase;
	public static int layoutFont;
	public static String wrappedText;
	public static int resumeValue;
	public static int pauseValue;

	// Menu item layout
	private static final int MENU_ITEM_SIZE = 4;     // number of entries for each menu item
	private static final byte ITEM_TYPE = 0;      // type of this item
	private static final byte ITEM_ID = 1;         // item value

	// Menu item types
	private static final byte MENU_ITEM = 1;      // this item is menu
	private static final byte ACTION_ITEM = 2;      // this item is an action
	private static final byte SOFTKEY_ITEM = 3;      // this item is action for softkey
	private static final byte OPTION_ITEM = 4;      // this item is an option
	private static final byte VOLUME_ITEM = 5;      // this item is volume option


	public final void run()
	{
		coreLoaded = false;
		scoreSlot = -1;
		paintDone = true;
		loadIndexTables();
		initGame();

		// reset state flags
		sessionActive = gameRunning = showLoading = repaintNeeded = false;
		isDirty = true;
		loadingPending = isHidden = false;
		refreshView();
		clearKeys();
		mainLoop:
		while (true)
		{
			// shutdown nulls gameThread; the checks after each longer step let run() return promptly.
			if (gameThread == null) return;
			canIdle = false;

			do
			{
				if (!isHidden)
				{
					updateTiming();

					// The lights are refreshed at most once every 3000 ms.
					if (realTime - lastLightsTime >= 3000L)
					{
						updateLights();
						lastLightsTime = realTime;
					}

					// process commands (keys)
					processKeys();
					if (gameThread == null) return;

					if (gameRunning) // in this case we are in game
					{
						if (!runGameFrame())
						{
							if (gameThread == null) return;

							leaveGame();

							resetTiming();

							// return to menu
							sessionActive = gameRunning = false;
							isDirty = true;
							repaintNeeded = false;
							refreshView();
							clearKeys();
						}
					}
					else if (!updateMenu())
					{
						if (gameThread == null) return;

						// run level
						repaintNeeded = false;
						isDirty = gameRunning = true;

						// A new session unloads the menu resources and enters the game. Resuming a paused
						// session only lays out again the text kept by the last layoutText(..., true).
						if (!sessionActive)
						{
							unloadMenu();
							resetTiming();
							sessionActive = true;
							enterGame();
						}
						else if (wrappedText != null)
						{
							layoutText(layoutFont, wrappedText, wrapWidth, keptTextHeight, false);
						}

						clearKeys();
					}
					if (gameThread == null) return;

					// double buffer flip
					if (repaintNeeded)
					{
						instance.requestRepaint();

						// Repeats the yield while paintDone is false or keyEventPending was set again, so
						// the loop waits for the flip to settle.
						do
						{
							keyEventPending = false;
							try { Thread.yield(); } catch (Exception e) {}
						} while (!paintDone || keyEventPending);
						repaintNeeded = false;
					}
					else
					{
						if (gameThread == null) return;

						try { Thread.yield(); } catch (Exception e) {}
					}

					// when idle in the menu, wait until woken up or the timeout passes
					boolean nonAnim = !gameRunning & canIdle;
					boolean inactivity = false;
					// Idle means no change to lastInputTime for 10000 ms. The wait then blocks up to 10
					// s on keyLock, and an interrupted wait restarts that period.
					if (lastInputTime + 10000 < (int) System.currentTimeMillis()) inactivity = true;

					if (nonAnim & inactivity)
					{
						synchronized (keyLock)
						{
							try { keyLock.wait(10000L); }
							catch (Exception e) { lastInputTime = (int) System.currentTimeMillis(); }
						}
					}
					continue mainLoop;
				}
				// While isHidden is set the loop only polls every 100 ms; it returns once
				// gameThread is null.
				try { Thread.sleep(100L); } catch (Exception e) {}
			}
			while (gameThread != null);
			return;
		}
	}


	/**
	 * Stop the game thread and music, save the options.
	 */
	public static void shutdown()
	{
		gameThread = null;
		stopMusic();
		saveOptions();
	}


	/**
	 * Leave the application.
	 */
	private static void quitApp()
	{
		midlet.exitApp();
	}

	/**
	 * Go back to the menu.
	 */
	private static void pauseGame()
	{
		stopMusic();

		gameRunning = false;
		isDirty = true;
		refreshView();
	}


	/**
	 * Set the initial state.
	 */
	private static void initState()
	{
		onStartScreen = true;
		pendingSelection = -1;
		introStarted = false;
		firstMenuBuilt = false;
		menuTitle = -1;
		resumeMenuId = -1;
		dialogOpen = false;
		nameCount = 1;
	}


	/**
	 * Set the menu to open after the main menu.
	 * @param in
	 */
	private static void setSelection(int nextMenuId)
	{
		pendingSelection = nextMenuId;
	}


	/**
	 * Rebuild the current screen.
	 */
	private static void refreshView()
	{
		if (onStartScreen)
		{
			loadFrameGroup(1);
			loadStrings(1);

			// Sound stays off on the start screen until the sound confirmation (item 9) is
			// answered.
			options[0] = 0;

			confirmItem(9);
		}
		else
		{
			// Rows that fit between the title area and the softkey line; both are font style 0
			// (1024 only adds the outline), so a 12-pixel font gives (207 - 12 - 57) / 12 = 11.
			visibleRows = (207 - getFontHeight(0) - 57) / getFontHeight(1024);
			playRequested = false;
			clearMenuDepth();

			if (sessionActive)
			{
				if (resumeMenuId != -1)
				{

					pushMenu(resumeMenuId);
					resumeMenuId = -1;
				}
				else pushMenu(2);

				stopMusic();
			}
			else
			{
				loadStrings(2);
				loadSection(1);

				if (!firstMenuBuilt)
				{
					resetGame();
					firstMenuBuilt = true;
				}
				pushMenu(0);

				if (pendingSelection != -1)
				{
					pushMenu(pendingSelection);
					pendingSelection = -1;
				}
			}
		}
	}


	/**
	 * Unload menu resources before the game starts.
	 */
	private static void unloadMenu()
	{
		clearStrings(2);

		unloadSection(1);

		dialogText = null;
	}


	/**
	 * Update the menu screen.
	 * @return false when the game is to be started
	 */
	private static boolean updateMenu()
	{
		if (onStartScreen)
		{
			if (!dialogOpen)
			{
				if (!introStarted)
				{
					initIntro();
					introStarted = true;
				}

				advanceTimer();
			}

			return repaintNeeded = true;
		}

		// Set by action 12, soft-key items 17 and 13 and startGame; returning false makes run()
		// start or resume the game.
		if (playRequested)
			return false;

		while (listTop > focusedIndex) listTop--;
		while (listTop + visibleRows <= focusedIndex) listTop++;

		switch (menuType)
		{
			case 3: // name table
				while (nameListTop > highlightedLine) nameListTop--;
				while (nameListTop + nameListRows <= highlightedLine) nameListTop++;
				// fall through
			case 0: // list
				getFontHeight(1024);
				break;
		}

		return (repaintNeeded = true);
	}


	/**
	 * Open a confirmation dialog for items that need one.
	 *
	 * @param id ID of an item being inspected
	 *
	 * @return true if the item can be executed now
	 */
	private static boolean confirmItem(int id)
	{
		// Item entries start at 0xfb with MENU_ITEM_SIZE shorts each: type, value, selectability
		// (0 selectable, 2 hidden), label index. A value of 1 asks for confirmation, and the
		// dialog opens only while no other dialog is open.
		short value = indexShorts[0xfb + (id * MENU_ITEM_SIZE + ITEM_ID)];
		if (!dialogOpen && value == 1)
		{
			dialogOpen = true;

			dialogId = id;
			dialogText = replacePlaceholder(labels[5], labels[indexShorts[0xfb + (id * MENU_ITEM_SIZE + 3)]], 1);
			layoutText(1024, dialogText, 200, 207 - getFontHeight(0) - 57, false);

			dialogPage = 0;

			return false;
		}

		return true;
	}


	/**
	 * Execute a menu item.
	 *
	 * @param id ID of the item
	 * @param cmd Supplied command
	 */
	private static void activateItem(int id, int cmd)
	{
		short type = indexShorts[0xfb + id * MENU_ITEM_SIZE + ITEM_TYPE];
		short value = indexShorts[0xfb + (id * MENU_ITEM_SIZE + ITEM_ID)];

		// open another menu
		if ((type == MENU_ITEM) && (cmd == 1))
		{
			pushMenu(value);
		}

		// option state toggling
		if ((type == OPTION_ITEM) && (cmd == 1))
		{
			// Options are 0/1 flags, so 1 - x toggles them.
			options[value] = (byte) (1 - options[value]);
			saveOptions();
			if (value == 0)
			{
				stopMusic();
				playSound(33, 1);
			}
			if ((value == 1) && (options[1] != 0)) vibrate(200);
			if (value == 2) updateLights();
		}

		if (type == VOLUME_ITEM)
		{
			// Mode 1 (select) toggles the level between 0 and 64; modes 2 and 3 step it up and down by 8.
			if (cmd == 1) adjustVolume(value, 100);
			if (cmd == 2) adjustVolume(value, 1);
			if (cmd == 3) adjustVolume(value, -1);

			if (value == 0 && options[value] == 0)
				stopMusic();

			saveOptions();
		}

		if ((type == ACTION_ITEM) && (cmd == 1) && confirmItem(id)) runAction(id);

		if ((type == SOFTKEY_ITEM) && (cmd == 1) && confirmItem(id)) handleSoftKey(id);
	}


	/**
	 * Menu actions.
	 *
	 * @param id Selected option ID
	 */
	private static void runAction(int id)
	{
		// start the game
		if (id == 12) playRequested = true;

		if (id == 5) quitApp();
		if (id == 14) popMenu();

		// confirmation accepted
		if (id == 15)
		{
			// dialogOpen is still true while the accepted item runs, so confirmItem lets it through
			// instead of opening the dialog again; it is cleared only afterwards.
			activateItem(dialogId, 1);
			dialogOpen = false;
		}

		// confirmation declined
		if (id == 16) dialogOpen = false;

		if (id == 7) resetAllScores();

		// turn sound on with the default volume
		if (id == 9)
		{
			// A stored default of 0 would switch sound on silently, so 40 is used instead.
			options[3] = defaultVolume;

			if (options[3] == 0)
				options[3] = 40;

			options[0] = 1;

			setVolume(options[3]);
		}
	}


	/**
	 * Handle keys in the menu.
	 *
	 */
	private static void handleMenuInput(int key)
	{
		// confirmation dialog
		if (dialogOpen)
		{
			if (matchesKey(key, 262148))
			{
				playSound(1, 1);
				activateItem(15, 1);
			}

			if (matchesKey(key, 13))
			{
				playSound(1, 1);
				activateItem(16, 1);
			}

			// dialogPage is the dialog page shown, clamped to 0..pageCount - 1.
			if (matchesKey(key, 131072) && --dialogPage < 0) dialogPage = 0;
			if (matchesKey(key, 131074) && ++dialogPage >= pageCount - 1) dialogPage = pageCount - 1;

			return;
		}

		if (onStartScreen)
		{
			// The start screen is left only after initIntro has run and a key passes
			// isNotFireKey.
			if (introStarted && !isNotFireKey(key))
			{
				onStartScreen = false;
				unloadFrameGroup(1);
				clearStrings(1);
				refreshView();
				clearKeys();
			}

			return;
		}

		switch (menuType)
		{
			case 0: // item list menu
			{
				int step = 0;
				if (matchesKey(key, 131072))
				{
					step = -1;
					playSound(0, 1);
				}
				if (matchesKey(key, 131074))
				{
					step = 1;
					playSound(0, 1);
				}

				while (step != 0) // items that cannot be selected are skipped
				{
					blinkVisible = true;
					blinkStart = elapsed;

					focusedIndex += step;
					if (focusedIndex < 0) focusedIndex = visibleCount - 1;
					if (focusedIndex >= visibleCount) focusedIndex = 0;

					// The step is kept until focus lands on an item whose third table entry is 0,
					// so non-selectable items are skipped in either direction, wrapping past both
					// ends of the list.
					if (indexShorts[0xfb + (visibleItems[focusedIndex] * MENU_ITEM_SIZE + 2)] == 0) step = 0;
				}

				int id = visibleItems[focusedIndex];

				// Select gives mode 1; the other two keys give modes 2 and 3, which volume items
				// turn into +1 and -1.
				if (matchesKey(key, 262148) || matchesKey(key, 131087) || matchesKey(key, 131089))
				{
					int mode = 1;

					if (matchesKey(key, 262148)) playSound(1, 1);
					else if (matchesKey(key, 131087)) mode = 2;
					else if (matchesKey(key, 131089)) mode = 3;

					activateItem(id, mode);
				}
				break;
			}

			case 1: // text view

				if (matchesKey(key, 131074))
				{
					textTopLine += linesPerPage;
					playSound(0, 1);
				}

				if (matchesKey(key, 131072))
				{
					textTopLine -= linesPerPage;
					playSound(0, 1);
				}

				// textTopLine moves in steps of linesPerPage and is clamped to 0..maxTopLine.
				if (textTopLine > maxTopLine) textTopLine = maxTopLine;
				if (textTopLine < 0) textTopLine = 0;
				break;

			case 2:
				dispatchKey(key, menuStack[menuDepth]);

				if (matchesKey(key, 131072) || matchesKey(key, 131074))
				{
					blinkVisible = true;
					blinkStart = elapsed;
				}
				return;

			case 3: // name table editing screen
			{
				if (nameEditMode == 1) // selecting a line
				{
					if (matchesKey(key, 13))
					{
						activateItem(14, 1);
						return;
					}

					if (matchesKey(key, 131072))
					{
						highlightedLine--;
						// highlightedLine runs from -2 (save and continue) through -1 (number of
						// names) to nameCount - 1. Moving up from -2 wraps to the last name,
						// moving down from the last name wraps to -2.
						if (highlightedLine < -2) highlightedLine = nameCount - 1;
						blinkVisible = true;
					}
					else if (matchesKey(key, 131074))
					{
						highlightedLine++;
						if (highlightedLine == nameCount) highlightedLine = -2;
						blinkVisible = true;
					}
					else if (highlightedLine == -1) // number of names
					{
						if (matchesKey(key, 131089))
						{
							// nameCount cycles within 1..maxNames in both directions.
							if (--nameCount == 0) nameCount = maxNames;
							blinkVisible = true;
						}
						else if (matchesKey(key, 131087) || matchesKey(key, 262148))
						{
							if (++nameCount > maxNames) nameCount = 1;
							blinkVisible = true;
						}
					}
					else if (matchesKey(key, 262148))
					{
						// save the names and continue
						if (highlightedLine == -2)
						{
							try
							{
								memBuffer = new ByteArrayOutputStream();
								memWriter = new DataOutputStream(memBuffer);
								memWriter.writeByte(nameCount);
								for (int i = 0; i < nameCount; i++)
								{
									String name;
									// Empty names are stored as labels[25] followed by their
									// 1-based number, so the record always holds nameCount
									// non-empty names.
									if ((name = nameList[i]).equals(""))
										name = labels[25] + (i + 1);
									memWriter.writeUTF(name);
								}
								byte[] data = memBuffer.toByteArray();
								memBuffer = null;
								memWriter = null;
								// Record layout: one byte with the count, then that many UTF
								// strings; loadMenu reads it back in the same order.
								writeRecord("mrgdefnames", data);
							}
							catch (Exception e) { }

							nameKeyChars = null;
							digitCharStart = null;
							activateItem(visibleItems[0], 1);
							return;
						}

						// start editing the name
						if (highlightedLine >= 0)
						{
							// Default names are cleared when editing starts, so typing does not
							// append to them.
							if (nameList[highlightedLine].startsWith(labels[25]))
								nameList[highlightedLine] = "";
							nameEditMode = 2;
							charRepeat = 0;
						}
					}
					return;
				}

				if (matchesKey(key, 16))
				{
					lastDigitKey = -1;
					return;
				}

				// multi-tap text input
				int digit;
				if ((digit = keyToDigit(key)) != -1)
				{
					String name = nameList[highlightedLine];
					// Multi-tap: the same digit within 5000 ms replaces the last character with
					// the next one of that key. charRepeat runs from 0 to digitCharStart[digit + 1] -
					// digitCharStart[digit] - 1 and wraps to 0.
					if (lastDigitKey == digit && elapsed - lastKeyTime < 5000)
					{
						if (++charRepeat == digitCharStart[digit + 1] - digitCharStart[digit]) charRepeat = 0;
						if (name.length() > 0) name = name.substring(0, name.length() - 1);
						nameList[highlightedLine] = name + (char) nameKeyChars[digitCharStart[digit] + charRepeat];
					}
					else if (lastDigitKey != digit || elapsed - lastKeyTime >= 5000)
					{
						charRepeat = 0;
						// At 8 characters a new character replaces the last one, so names never
						// grow past 8.
						if (name.length() == 8) name = name.substring(0, name.length() - 1);
						nameList[highlightedLine] = name + (char) nameKeyChars[digitCharStart[digit] + charRepeat];
					}
					lastKeyTime = elapsed;
					lastDigitKey = digit;
					return;
				}

				// finish editing
				if (matchesKey(key, 262148))
				{
					if (nameList[highlightedLine].length() == 0)
						nameList[highlightedLine] = labels[25] + (highlightedLine + 1);
					nameEditMode = 1;
					blinkVisible = true;
					return;
				}

				// delete the last character
				if (matchesKey(key, 13))
				{
					if (nameList[highlightedLine].length() > 0)
					{
						nameList[highlightedLine] = nameList[highlightedLine].substring(0, nameList[highlightedLine].length() - 1);
						charRepeat = 0;
						blinkVisible = true;
					}
					lastKeyTime = elapsed;
					lastDigitKey = -1;
				}
				return;
			}

			default:
				break;
		}

		if (matchesKey(key, 13))
		{
			playSound(32, 1);
			// At the top level, back resumes the game (12) when one is running, otherwise it
			// leaves the application (5).
			if (menuDepth == 0)
			{
				if (sessionActive)
				{
					activateItem(12, 1);
				}
				else
				{
					activateItem(5, 1);
				}
				return;
			}
			activateItem(14, 1);
		}
	}


	/**
	 * Reset depth of menu.
	 */
	private static void clearMenuDepth()
	{
		// -1 so the first pushMenu lands on level 0 without saving any focus.
		menuDepth = -1;
	}


	/**
	 * Load the menu on top of the menu stack.
	 */
	private static void loadMenu()
	{
		int menuId = menuStack[menuDepth];
		// Menu definitions sit at 0xaa + offset: type, title label, then a type-dependent
		// parameter (item count for lists), followed by item ids from index 3.
		short defOffset = indexShorts[0xed + menuId];

		menuType = indexShorts[0xaa + defOffset];

		menuTitle = indexShorts[0xaa + (defOffset + 1)];

		visibleCount = 0;

		listTop = 0;

		if (menuType == 0) // list
		{
			int firstVisible = -1;
			for (int i = 3; i < indexShorts[0xaa + (defOffset + 2)] + 3; i++)
			{
				short itemId;

				// skip empty and hidden items
				if ((itemId = indexShorts[0xaa + (defOffset + i)]) != -1 && indexShorts[0xfb + (itemId * MENU_ITEM_SIZE + 2)] != 2)
				{
					visibleItems[visibleCount] = itemId;

					if (firstVisible == -1) firstVisible = visibleCount;

					visibleCount++;
				}
			}

			// A restored focus past the end of the rebuilt list falls back to the first visible
			// item.
			if ((focusedIndex >= visibleCount) && (firstVisible > -1)) focusedIndex = firstVisible;
			return;
		}

		if (menuType == 1) // text view
		{
			String text = "";

			short textKind = indexShorts[0xaa + (defOffset + 2)];
			short tablePosition = indexShorts[0xaa + (defOffset + 3)];

			switch (textKind)
			{
				case 1: // string
					text = labels[tablePosition];
					// Menu 3 gets labels[57] appended below its text.
					if (menuId == 3)
						text = text + "\n\n" + labels[57];
					break;

				case 2: // scores
					if (tablePosition < 256)
						text = serializeScores(tablePosition);
					break;

				default:
					break;
			}

			layoutText(1024, text, 200, 207 - getFontHeight(0) - 57, false);

			textTopLine = 0;
			// A text view counts as a single visible entry.
			visibleCount++;
			return;
		}

		if (menuType == 3) // name table editing screen
		{
			maxNames = indexShorts[0xaa + (defOffset + 2)];

			visibleItems[visibleCount] = indexShorts[0xaa + (defOffset + 4)];

			// Allocated once and kept, so names edited earlier survive leaving and reopening the
			// menu.
			if (nameList == null) nameList = new String[10];

			highlightedLine = -2;
			nameEditMode = 1;
			lastDigitKey = -1;
			lastKeyTime = elapsed;
			nameListTop = -2;
			nameListRows = (207 - getFontHeight(0) - 57) / getFontHeight(1024);

			// The two tables are read together: digitCharStart gives, for each digit, the start offset of
			// its characters in nameKeyChars.
			nameKeyChars = loadBlockBytes(0, 0, 51, null);
			digitCharStart = loadBlockBytes(0, 51, 11, null);

			// load the saved names
			byte savedCount = 0;
			byte[] data;
			if ((data = readRecord("mrgdefnames")) != null)
			{
				try
				{
					inStream = new ByteArrayInputStream(data);
					inData = new DataInputStream(inStream);
					nameCount = savedCount = inData.readByte();
					for (int i = 0; i < savedCount; i++) nameList[i] = inData.readUTF();
					inStream = null;
					inData = null;
				}
				catch (Exception e) { }
			}

			// fill up with default names
			for (int i = savedCount; i < 10; i++)
				nameList[i] = labels[25] + (i + 1);

			return;
		}

		if (menuType == 2)
		{
			runMenuAction(menuId);
		}
	}


	/**
	 * Push menu.
	 *
	 */
	private static void pushMenu(int id)
	{
		// remember focus of the current menu
		if (menuDepth >= 0) savedFocus[menuDepth] = focusedIndex;
		menuDepth++;

		menuStack[menuDepth] = id;

		focusedIndex = 0;

		loadMenu();
	}


	/**
	 * Pop menu.
	 */
	private static void popMenu()
	{
		// free name table
		if (menuType == 3)
		{
			nameKeyChars = null;
			digitCharStart = null;
		}

		// restore saved focus position
		menuDepth--;
		// Restores the focus saved for the parent level by pushMenu.
		focusedIndex = savedFocus[menuDepth];

		loadMenu();
	}


	/**
	 * Draw vertical scroll arrows.
	 *
	 */
	private static void drawArrows(boolean arrowUp, boolean arrowDown)
	{
		if (loadingPending) return;

		// Shift binds looser than subtraction, so this is (1 + font height) >> 1; a font height of
		// 12 gives bt = 6 and ty = 202.
		int bt = 208 - (207 - getFontHeight(0)) >> 1;
		int ty = 208 - bt;
		int co = bt;

		// shadow
		graphics.setColor(0);
		// A black shadow first, then the white arrow one pixel right and up; alpha is forced to
		// 0xff so the fill is opaque.
		if (arrowUp) DirectUtils.getDirectGraphics(graphics).fillTriangle(104 - co, ty - 1, 104, ty - bt - 1, 104 + co, ty - 1, graphics.getColor() & 0x00ffffff | 0xff000000);
		if (arrowDown) DirectUtils.getDirectGraphics(graphics).fillTriangle(104 - co, ty + 1, 104, ty + bt + 1, 104 + co, ty + 1, graphics.getColor() & 0x00ffffff | 0xff000000);
		--ty;
		graphics.setColor(0x00ffffff);
		if (arrowUp) DirectUtils.getDirectGraphics(graphics).fillTriangle(105 - co, ty - 1, 105, ty - bt - 1, 105 + co, ty - 1, graphics.getColor() & 0x00ffffff | 0xff000000);
		if (arrowDown) DirectUtils.getDirectGraphics(graphics).fillTriangle(105 - co, ty + 1, 105, ty + bt + 1, 105 + co, ty + 1, graphics.getColor() & 0x00ffffff | 0xff000000);
	}


	/**
	 * Draw horizontal arrows. These are used for menu navigation.
	 *
	 */
	private static void drawSideArrows(boolean arrowLeft, boolean arrowRight, int width, int rowTop)
	{
		if (loadingPending) return;

		int cy = rowTop + (getFontHeight(1024) >> 1);
		int bt = getFontHeight(1024) >> 1;
		int co = width >> 1;
		int cx1 = 104 - co;
		int cx2 = 104 + co;

		// odd arrow width
		int tipWidth = (bt & 1) != 0 ? bt : bt + 1;

		boolean drawingOk = true;

		// keep the arrows inside the screen
		if (cx1 - tipWidth < 0)
		{
			cx1 = tipWidth;
			drawingOk = false;
		}
		if (cx2 + tipWidth >= 208)
		{
			cx2 = 208 - tipWidth;
			drawingOk = false;
		}

		if (drawingOk || blinkVisible)
		{
			graphics.setColor(0x00ffffff);
			if (arrowLeft) DirectUtils.getDirectGraphics(graphics).fillTriangle(cx1 - 1, cy - bt, cx1 - tipWidth, cy, cx1 - 1, cy + bt, graphics.getColor() & 0x00ffffff | 0xff000000);
			if (arrowRight) DirectUtils.getDirectGraphics(graphics).fillTriangle(cx2 + 1, cy - bt, cx2 + tipWidth, cy, cx2 + 1, cy + bt, graphics.getColor() & 0x00ffffff | 0xff000000);
		}
	}


	/**
	 * Draws the softkey labels.
	 */
	private static void drawLabels(int left, int right)
	{
		if (loadingPending) return;

		borderColor = 0;
		// Labels are gray on the start screen.
		graphics.setColor(onStartScreen ? 0x808080 : 0x00ffffff);
		// Anchors 20 and 24 are TOP|LEFT and TOP|RIGHT; softkey labels sit on the bottom line.
		if (left != -1) drawStringWithBorder(1024, labels[left], 3, 207 - getFontHeight(0), 20);
		if (right != -1) drawStringWithBorder(1024, labels[right], 205, 207 - getFontHeight(0), 24);
	}

	/**
	 * Draws the title of the current menu.
	 *
	 */
	private static void drawTitle()
	{
		borderColor = 0;
		graphics.setColor(0x00ff0000);
		drawStringWithBorder(1, labels[menuTitle], 104, 13, 17);
	}
    // [0..9] names, [10..19] extra text
    public static String[] scoreTexts;
    public static int lineCount;
    /**
     * Per-line anchor, or -65535 for a label/value line.
     */
    public static int[] lineAnchors;
    public static String[] lineTexts;
    public static String[] lineValues;
    /**
     * Per-line paragraph number, compared with highlightParagraph for highlighting.
     */
    public static byte[] lineParagraphs;
    public static int highlightParagraph;
    public static int highlightColor;
    public static boolean textReady;
    public static int maxLineWidth;
    public static int layoutWidth;
    public static int keptTextHeight;
    public static short[] sineTable;


    /**
     * Draws into the 208x208 area. dialogOpen shows paged text and onStartScreen an intro. Otherwise
     * menuType picks the view: 0 the item list, 1 scrolling text, 2 a command, 3 the entry list.
     */
    private static void paintMenu()
    {
        final int textStyle = 1024;
        setClipRect(0, 0, 208, 208);
        if (dialogOpen)
        {
            refreshMenu();
            graphics.setColor(16777215);
            // dialogPage is the page index, so the page starts at dialogPage times the lines per page.
            drawTextLines(textStyle, 4, 57, dialogPage * linesPerPage);
            drawArrows(dialogPage > 0, dialogPage < pageCount - 1);
            drawLabels(3, 4);
            return;
        }
        else if (onStartScreen)
        {
            drawIntro();
            drawLabels(54, -1);
            return;
        }
        else
        {
            canIdle = true;
            refreshMenu();
            int itemY = 57;
            drawTitle();
            int leftLabel = -1;
            int rightLabel;
            if (menuDepth > 0)
            {
                rightLabel = 7;
            }
            else if (sessionActive)
            {
                rightLabel = 10;
            }
            else
            {
                rightLabel = 9;
            }
            switch (menuType)
            {
                case 0:
                {
                    for (int i = listTop; i < visibleCount && i - listTop < visibleRows; ++i)
                    {
                        // Each item is four shorts from index 251 of indexShorts: kind, option
                        // index, disabled flag and label index.
                        final int itemOffset = visibleItems[i] * MENU_ITEM_SIZE;
                        final short itemKind = indexShorts[251 + itemOffset];
                        final short itemValue = indexShorts[251 + (itemOffset + ITEM_ID)];
                        final short itemState = indexShorts[251 + (itemOffset + 2)];
                        final short labelId = indexShorts[251 + (itemOffset + 3)];
                        String s = labels[labelId];
                        int color = 5483007;
                        if (itemKind == OPTION_ITEM)
                        {
                            final String string = s + " : ";
                            if (options[itemValue] == 1)
                            {
                                s = string + labels[11];
                            }
                            else
                            {
                                s = string + labels[12];
                            }
                        }
                        int labelX = 104;
                        if (itemKind == VOLUME_ITEM)
                        {
                            s += " : ";
                            final int n2 = getStringWidth(textStyle, s);
                            // Label and bar are centred together about x 104. A label 40 wide
                            // gives bar x 98 and label centre 78, so the pair spans 58..150.
                            final int volumeX = 104 - (n2 + getVolumeBarWidth() >> 1) + n2;
                            labelX = volumeX - (n2 >> 1);
                            // Option index 0 stands for the master volume in options[3], the one
                            // adjustVolume changes.
                            if (itemValue == 0)
                            {
                                drawVolumeBar(volumeX, itemY, getVolumeBarWidth(), getFontHeight(textStyle), options[3]);
                            }
                            else
                            {
                                drawVolumeBar(volumeX, itemY, getVolumeBarWidth(), getFontHeight(textStyle), options[itemValue]);
                            }
                        }
                        if (itemState == 1)
                        {
                            color = 5592405;
                        }
                        else if (i == focusedIndex)
                        {
                            color = 16777215;
                            if (itemKind == OPTION_ITEM)
                            {
                                // leftLabel picks the left soft key label: 8 for an option. For a volume item
                                // it is 11 when muted and 12 otherwise.
                                leftLabel = 8;
                            }
                            else if (itemKind == VOLUME_ITEM)
                            {
                                if (itemValue == 0)
                                {
                                    leftLabel = (options[3] != 0 ? 1 : 0) + 11;
                                }
                                else
                                {
                                    leftLabel = (options[itemValue] != 0 ? 1 : 0) + 11;
                                }
                            }
                            else
                            {
                                leftLabel = 6;
                            }
                        }
                        borderColor = 0;
                        graphics.setColor(color);
                        // 17 is TOP|HCENTER, so x 104 centres on the 208-pixel width.
                        drawStringWithBorder(textStyle, s, labelX, itemY, 17);
                        if ((itemKind == VOLUME_ITEM || itemKind == 6) && i == focusedIndex)
                        {
                            // itemOffset is a multiple of 4, so this reads the same label index as labelId.
                            final int width = getStringWidth(textStyle, labels[indexShorts[251 + ((itemOffset >> 2) * 4 + 3)]] + ((itemKind == VOLUME_ITEM) ? " : " : ""));
                            int n9 = 1;
                            if (itemKind == VOLUME_ITEM)
                            {
                                n9 = getVolumeBarWidth();
                            }
                            drawSideArrows(true, true, width + n9 + 2 + 3, itemY);
                        }
                        itemY += getFontHeight(textStyle);
                    }
                    // The down arrow shows while more than a window of rows remains from
                    // listTop.
                    drawArrows(listTop > 0, listTop < visibleCount - visibleRows);
                    drawLabels(leftLabel, rightLabel);
                    return;
                }
                case 1:
                {
                    graphics.setColor(5483007);
                    drawTextLines(textStyle, 4, 57, textTopLine);
                    drawArrows(textTopLine > 0, textTopLine < maxTopLine);
                    drawLabels(-1, rightLabel);
                    return;
                }
                case 2:
                    paintCustomMenu(menuStack[menuDepth]);
                    return;
                case 3:
                {
                    final int tableTop = 57;
                    int rowY = tableTop;
                    int startRow = nameListTop;
                    // nameListTop values -2 and -1 put header rows above the entries: the item
                    // title, then labels[62] with nameCount filled in.
                    if (nameListTop == -2)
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
                        drawStringWithBorder(textStyle, labels[indexShorts[251 + (visibleItems[0] * MENU_ITEM_SIZE + 3)]], 104, tableTop, 17);
                        rowY = tableTop + getFontHeight(textStyle);
                        startRow++;
                    }
                    if (nameListTop <= -1)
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
                        drawStringWithBorder(textStyle, replacePlaceholder(labels[62], "" + nameCount, 1), 104, rowY, 17);
                        rowY += getFontHeight(textStyle);
                        ++startRow;
                    }
                    int i2;
                    if ((i2 = startRow) < 0)
                    {
                        i2 = 0;
                    }
                    final int windowEnd = nameListTop + nameListRows;
                    // Stops at maxNames rows, at the end of the nameListRows-row window from nameListTop, or
                    // before the bottom edge.
                    while (i2 < maxNames && i2 < windowEnd && rowY < 207 - getFontHeight(0))
                    {
                        final int i3 = i2;
                        String s2;
                        // Rows at or past nameCount have no stored text and show dashes.
                        if (i3 < nameCount)
                        {
                            s2 = nameList[i3];
                        }
                        else
                        {
                            s2 = null;
                        }
                        // In nameEditMode mode 2 the highlighted row shows '_' as the typing cursor.
                        if (nameEditMode == 2 && i3 == highlightedLine)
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
                        drawStringWithBorder(textStyle, s2, 104, rowY, 17);
                        rowY += getFontHeight(textStyle);
                        ++i2;
                    }
                    int tableLeftLabel = 28;
                    if (nameEditMode == 1)
                    {
                        if (highlightedLine == -2)
                        {
                            tableLeftLabel = 6;
                        }
                        else
                        {
                            tableLeftLabel = 8;
                        }
                    }
                    drawArrows(true, true);
                    if (nameEditMode != 1)
                    {
                        drawLabels(tableLeftLabel, 29);
                        return;
                    }
                    drawLabels(tableLeftLabel, 7);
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
    private static void adjustVolume(final int option, final int step) {
        if (option == 0)
        {
            if (step == 100)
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
            else if (step > 0)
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

    private static int getVolumeBarWidth()
    {
        return 52;
    }

    /**
     * Draws 8 rising bars in a width by height box at (x, y). Volume runs 0..64 and each lit bar
     * stands for 8, so volume 24 lights 3 bars.
     */
    private static void drawVolumeBar(final int x, final int y, final int width, final int height, final int volume)
    {
        final int bars = 8;
        // The bar pitch keeps 8 fraction bits. Width 52 gives 1664, or 6 pixels, so bars are 5
        // wide with a 1-pixel gap.
        final int pitch = (width << 8) / bars;
        for (int j = 0; j < bars; j++)
        {
            if (volume * bars >> 6 > j)
            {
                graphics.setColor(-1);
            }
            else
            {
                graphics.setColor(-12303292);
            }
            int barLength;
            // Heights rise as (j+1)/9 of the inner height, bottom-aligned, and never drop below 1.
            if ((barLength = (j + 1) * (height - 2) / (bars + 1)) <= 0)
            {
                barLength = 1;
            }
            graphics.fillRect(x + (j * (pitch >> 8)), y + 1 + (height - 2 - barLength), (pitch >> 8) - 1, barLength);
        }
    }

    /**
     * Returns the row that score would take in the table of slot: the first row with a strictly lower
     * score, or -1 if it beats none. Against 900, 500, 500, 400, a score of 500 gives row 3.
     */
    private static int findScoreRank(final int slot, final int score) {
        int row = -1;
        // Only one slot's table is held at a time. A different slot, or a freed table, is read
        // from storage first.
        if (scoreSlot != slot || scoreTable == null)
        {
            loadScores(slot);
        }
        int i = 0;
        while (true)
        {
            if (i >= 10)
            {
                break;
            }
            if (score > scoreTable[i])
            {
                row = i;
                break;
            }
            ++i;
        }
        return row;
    }

    /**
     * Puts score into the top-ten table of slot with name, extra value extra, entry id id and
     * extra text extraText. Returns the row used, or -1 when the score beats no row. A tie goes below the
     * existing rows.
     */
    private static int insertScore(final int slot, final String name, final int score, final int extra, final int id, final String extraText) {
        if (scoreSlot != slot || scoreTable == null)
        {
            loadScores(slot);
        }
        int usedRow = -1;
        int pos = 0;
        while (pos < 10)
        {
            if (score <= scoreTable[pos])
            {
                ++pos;
                continue;
            }
            if (id == 0)
            {
                // Rows pos..8 move down one row in all five int columns and both string columns,
                // and row 9 falls off the table.
                for (int i = 8; i >= pos; --i)
                {
                    for (int j = 0; j < 5; ++j)
                    {
                        scoreTable[i + 1 + j * 10] = scoreTable[i + j * 10];
                    }
                    for (int k = 0; k < 2; ++k)
                    {
                        scoreTexts[i + 1 + k * 10] = scoreTexts[i + k * 10];
                    }
                }
            }
            else
            {
                // With a nonzero id, at most one row per id is kept, so the row with the same id
                // is looked up to be replaced.
                int oldRow = -1;
                for (int l = 0; l < 10; ++l)
                {
                    if (scoreTable[l + 40] == id)
                    {
                        oldRow = l;
                    }
                }
                if (oldRow == -1)
                {
                    for (int n11 = 8; n11 >= pos; --n11)
                    {
                        for (int n12 = 0; n12 < 5; ++n12)
                        {
                            scoreTable[n11 + 1 + n12 * 10] = scoreTable[n11 + n12 * 10];
                        }
                        for (int n13 = 0; n13 < 2; ++n13)
                        {
                            scoreTexts[n11 + 1 + n13 * 10] = scoreTexts[n11 + n13 * 10];
                        }
                    }
                }
                else
                {
                    // the same entry already ranks higher: keep it
                    if (oldRow < pos)
                    {
                        break;
                    }
                    if (oldRow > pos)
                    {
                        // Only the rows between the new place and the old row shift, so the old
                        // row with this id is overwritten and nothing falls off the end. When oldRow
                        // equals pos the row is overwritten in place.
                        for (int n14 = oldRow - 1; n14 >= pos; --n14)
                        {
                            for (int n15 = 0; n15 < 5; ++n15)
                            {
                                scoreTable[n14 + 1 + n15 * 10] = scoreTable[n14 + n15 * 10];
                            }
                            for (int n16 = 0; n16 < 2; ++n16)
                            {
                                scoreTexts[n14 + 1 + n16 * 10] = scoreTexts[n14 + n16 * 10];
                            }
                        }
                    }
                }
            }
            // The rank is written as pos here and rewritten by the rank pass below.
            scoreTable[pos] = score;
            scoreTable[pos + 10] = pos;
            scoreTable[pos + 20] = extra;
            scoreTable[pos + 30] = (int)(System.currentTimeMillis() / 1000L);
            scoreTable[pos + 40] = id;
            scoreTexts[pos] = name;
            // writeUTF in saveScores throws on null, so missing extra text is stored as empty.
            scoreTexts[pos + 10] = ((extraText == null) ? "" : extraText);
            usedRow = pos;
            break;
        }
        if (usedRow < 0)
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
            if (scoreTable[n18] == previous && scoreTable[n18 + 40] != 0)
            {
                scoreTable[n18 + 10] = rank;
            }
            else
            {
                scoreTable[n18 + 10] = n18 + 1;
                rank = n18 + 1;
                previous = scoreTable[n18];
            }
        }
        saveScores();
        return usedRow;
    }

    /**
     * Reads the record named "420" plus the slot number as 50 ints, then 20 UTF strings, in the
     * order saveScores writes them. With no record, or one that cannot be read whole, the defaults
     * are built and saved, and false is returned.
     */
    private static boolean loadScores(final int scoreSlot) {
        if (scoreTable == null)
        {
            scoreTable = new int[50];
            scoreTexts = new String[20];
        }
        // Set before reading, so the table counts as this slot's on every path.
        GameScreen.scoreSlot = scoreSlot;
        final byte[] bytes;
        if ((bytes = readRecord(new StringBuffer("420").append(GameScreen.scoreSlot).toString())) != null) {
            try
            {
                inStream = new ByteArrayInputStream(bytes);
                inData = new DataInputStream(inStream);
                for (int i = 0; i < scoreTable.length; ++i)
                {
                    scoreTable[i] = inData.readInt();
                }
                for (int j = 0; j < scoreTexts.length; ++j)
                {
                    scoreTexts[j] = inData.readUTF();
                }
                inStream = null;
                inData = null;
                return true;
            }
            catch (final Exception ex)
            {
                // A half-read table would mix this record with the slot read before it.
            }
        }
        resetScores(scoreSlot);
        return false;
    }

    /**
     * Writes the table under the current slot's record. A negative slot saves nothing and returns
     * false, and so does any write error.
     */
    private static boolean saveScores()
    {
        if (scoreSlot < 0)
        {
            return false;
        }
        try
        {
            memBuffer = new ByteArrayOutputStream();
            memWriter = new DataOutputStream(memBuffer);
            for (int i = 0; i < scoreTable.length; ++i)
            {
                memWriter.writeInt(scoreTable[i]);
            }
            for (int j = 0; j < scoreTexts.length; ++j)
            {
                memWriter.writeUTF(scoreTexts[j]);
            }
            final byte[] byteArray = memBuffer.toByteArray();
            memBuffer = null;
            memWriter = null;
            return writeRecord(new StringBuffer("420").append(scoreSlot).toString(), byteArray);
        }
        catch (final Exception ex)
        {
            return false;
        }
    }

    /**
     * Overwrites all four slots 0..3 with default tables. Slot 3's table is then in memory, so
     * scoreSlot stays 3, and the page marker is cleared so that every view reloads its page.
     */
    private static void resetAllScores()
    {
        for (int i = 0; i < 4; ++i)
        {
            resetScores(i);
        }
        invalidateScores();
    }

    /**
     * Fills the slot with ten default rows (ranks 1..10, id 0, empty extra text) and saves them at
     * once.
     */
    private static void resetScores(final int scoreSlot) {
        if (scoreTable == null)
        {
            scoreTable = new int[50];
            scoreTexts = new String[20];
        }
        GameScreen.scoreSlot = scoreSlot;
        for (int i = 0; i < 10; ++i)
        {
            scoreTable[i + 10] = i + 1;
            scoreTable[i] = getDefaultScore(scoreSlot, i);
            scoreTable[i + 20] = getDefaultValue();
            scoreTexts[i] = getDefaultName();
            scoreTable[i + 40] = 0;
            scoreTable[i + 30] = (int)(System.currentTimeMillis() / 1000L);
            scoreTexts[i + 10] = "";
        }
        saveScores();
    }

    /**
     * Once freed, the table is read back from storage on the next score lookup.
     */
    private static void releaseScoreTables()
    {
        if (scoreTable != null)
        {
            for (int i = 0; i < 20; ++i)
            {
                scoreTexts[i] = null;
            }
            scoreTable = null;
            scoreTexts = null;
        }
    }

    private static String serializeScores(final int slot)
    {
        if (scoreSlot != slot || scoreTable == null)
        {
            loadScores(slot);
        }
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 10; ++i)
        {
            sb.append('\u0014').append(scoreTable[i + 10]).append(' ').append(scoreTexts[i]).append('\u0015').append(scoreTable[i]);
        }
        return sb.toString();
    }

    /**
     * Word-wraps wrappedText in font layoutFont into at most 159 lines of width wrapWidth, paged
     * by height keptTextHeight; the rest of a longer text is dropped. When keepArgs is true, the arguments
     * are kept. Lines go to lineTexts, with their anchor in lineAnchors and their paragraph number in
     * lineParagraphs, which also takes an entry for the line after the last (160 entries in all).
     */
    private static void layoutText(final int layoutFont, final String wrappedText, final int wrapWidth, final int keptTextHeight, final boolean keepArgs) {
        if (keepArgs)
        {
            GameScreen.layoutFont = layoutFont;
            GameScreen.wrappedText = wrappedText;
            GameScreen.wrapWidth = wrapWidth;
            GameScreen.keptTextHeight = keptTextHeight;
        }
        int pos = 0;
        int lineStart = -1;
        int lastSpace = -1;
        int anchor = 17;
        for (int i = 0; i < 160; ++i)
        {
            lineTexts[i] = null;
            lineValues[i] = null;
        }
        System.gc();
        layoutWidth = wrapWidth;
        // Lines per page, at least 1. For example, height 100 with a 14-pixel font gives 7.
        linesPerPage = keptTextHeight / getFontHeight(layoutFont);
        if (linesPerPage < 1)
        {
            linesPerPage = 1;
        }
        lineCount = 0;
        String label = null;
        int labelEnd = -1;
        boolean hasText = false;
        // -1 matches no paragraph, so no line is highlighted after a fresh layout.
        highlightParagraph = -1;
        int paragraph = 0;
        int lastBarTime = (int)System.currentTimeMillis();
        // drawTextLines draws nothing while this is false, so half-built line tables are never
        // shown.
        textReady = false;
        for (; pos < wrappedText.length() && lineCount < 159; ++pos)
        {
            // During long layouts the loading bar is redrawn at most every 250 ms, except in menu
            // mode while the game runs.
            if ((!sessionActive || !gameRunning && sessionActive) && (int)(System.currentTimeMillis() - lastBarTime) > 250)
            {
                showLoadingBar();
                lastBarTime = (int)System.currentTimeMillis();
            }
            boolean breakLine = true;
            boolean splitWord = false;
            int lineEnd = pos;
            int nextAnchor = -1;
            char c;
            if ((c = wrappedText.charAt(pos)) == '\n')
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
                    label = wrappedText.substring(lineStart + 1, pos);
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
            else if (!breakLine && getStringWidth(layoutFont, wrappedText.substring(lineStart + 1, pos + 1)) >= layoutWidth)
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
            if (!breakLine && pos == wrappedText.length() - 1)
            {
                breakLine = true;
                lineEnd = wrappedText.length();
            }
            if (breakLine)
            {
                if (labelEnd >= 0)
                {
                    lineTexts[lineCount] = label;
                    lineValues[lineCount] = wrappedText.substring(labelEnd + 1, lineEnd);
                    lineAnchors[lineCount] = -65535;
                    labelEnd = -1;
                }
                else
                {
                    lineTexts[lineCount] = wrappedText.substring(lineStart + 1, lineEnd);
                    lineAnchors[lineCount] = anchor;
                }
                // The loop's ++pos resumes after lineEnd, which drops the space at a break. For a
                // cut word, lineStart steps back so the carried character starts the next line.
                lineStart = lineEnd;
                pos = lineEnd;
                if (splitWord)
                {
                    lineStart--;
                }
                lineCount++;
                lastSpace = -1;
                hasText = false;
                if (nextAnchor != -1)
                {
                    anchor = nextAnchor;
                }
                // The entry is filled for the line about to start, so each line carries the count
                // of newlines before it.
                lineParagraphs[lineCount] = (byte)paragraph;
                int stringWidth;
                // maxLineWidth only grows here, tracking the widest line laid out.
                if ((stringWidth = getStringWidth(layoutFont, lineTexts[lineCount - 1])) > maxLineWidth)
                {
                    maxLineWidth = stringWidth;
                }
            }
        }

        // Page count is rounded up, so 23 lines at 7 per page gives 4.
        pageCount = 0;
        while (pageCount * linesPerPage < lineCount) {
            ++pageCount;
        }
        // This is the last top line when scrolling by single lines. It is negative when the text
        // fits on one page.
        maxTopLine = lineCount - linesPerPage;
        textReady = true;
        loadingPending = false;
        System.gc();
    }

    /**
     * Draws one page starting at line firstLine in font font, with the left edge at x and the top at top.
     * Centred and right-aligned lines shift by half or all of the width layoutWidth.
     */
    private static void drawTextLines(final int font, final int x, final int top, final int firstLine)
    {
        if (!textReady)
        {
            return;
        }
        int y = top;
        final int color = graphics.getColor();
        for (int i = firstLine; i < firstLine + linesPerPage && i < lineCount; ++i)
        {
            if (i >= 0 && i < 160)
            {
                int anchor = lineAnchors[i];
                int lineX = x;
                boolean hasValue = false;
                // label/value line: label on the left, value right-aligned
                if (anchor == -65535)
                {
                    anchor = 20;
                    hasValue = true;
                }
                if ((anchor & Graphics.HCENTER) != 0x0)
                {
                    lineX = x + (layoutWidth >> 1);
                }
                if ((anchor & Graphics.RIGHT) != 0x0)
                {
                    lineX = x + layoutWidth;
                }
                // Lines of paragraph highlightParagraph use colour highlightColor. The rest use the colour set
                // before the call, which is restored at the end.
                if (lineParagraphs[i] == highlightParagraph)
                {
                    graphics.setColor(highlightColor);
                }
                else
                {
                    graphics.setColor(color);
                }
                drawStringWithBorder(font, lineTexts[i], lineX, y, anchor);
                if (hasValue)
                {
                    drawStringWithBorder(font, lineValues[i], lineX + layoutWidth, y, 24);
                }
                y += getFontHeight(font);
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
        final int[] cosTable = new int[360];
        // The cosine recurrence holds values with 1.0 as 2^30. cosPrev starts as cos 0 and cosCur as cos 1
        // degree.
        long cosPrev = 1073741824L;
        long cosCur = 1073578287L;
        cosTable[0] = (int)(cosPrev >> 14);
        cosTable[1] = (int)(cosCur >> 14);
        for (int i = 2; i < 90; ++i)
        {
            // This is cos(i) = 2*cos(1)*cos(i-1) - cos(i-2). The constant is 2*cos(1 degree)
            // scaled by 2^30, and the shift by 14 brings each value to a scale where 1.0 is 65536.
            final long cosNext = (cosCur * 2147156574L >> 30) - cosPrev;
            cosTable[i] = (int)(cosNext >> 14);
            cosPrev = cosCur;
            cosCur = cosNext;
        }
        // cos 90 is exactly 0. The second quadrant mirrors the first with the sign flipped.
        cosTable[90] = 0;
        for (int j = 89; j > 0; --j)
        {
            cosTable[j + 90] = -cosTable[90 - j];
        }
        // cos 180 is exactly -1.0. The last two quadrants mirror the first two.
        cosTable[180] = -65536;
        for (int k = 179; k > 0; --k)
        {
            cosTable[k + 180] = cosTable[180 - k];
        }
        sineTable = new short[360];
        for (int l = 0; l < 360; ++l)
        {
            // Uses sin(l) = cos(l + 270). Shifting by 2 more moves 1.0 to 16384, so the full range
            // -16384..16384 fits in a short.
            sineTable[l] = (short)(cosTable[(l + 270) % 360] >> 2);
        }
    }

    /**
     * Mixes colour from toward colour to with weight out of 256. Red and blue share one multiply in the
     * 0xFF00FF lanes and green gets its own, since an 8-bit channel times at most 256 needs only 8
     * more bits. Blending 0xFF0000 with 0x0000FF at 128 gives 0x7F007F.
     */
    private static int blendColor(final int from, final int to, final int weight) {
        final int redBlue = (from & 0xFF00FF) * (256 - weight) + (to & 0xFF00FF) * weight & 0xFF00FF00;
        return (redBlue | (0xFF00 & from) * (256 - weight) + (0xFF00 & to) * weight & 0xFF0000) >> 8;
    }

    static {
        chunkData = new byte[4096];
        imageBuffer = new byte[44876];
        emptyPlayerListener = new PlayerListener() {
            public final void playerUpdate(final Player player, final String s, final Object o) {
            }
        };
        boldFontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        clipW = 208;
        frameTimes = new int[4];
        running = true;
        labels = new String[63];
        keyQueuePressed = new boolean[20];
        menuStack = new int[5];
        visibleItems = new int[6];
        // 160 is the line limit that layoutText and drawTextLines assume.
        lineAnchors = new int[160];
        lineTexts = new String[160];
        lineValues = new String[160];
        lineParagraphs = new byte[160];
    }

    public static int[] intBuffer;
    public static int keyState;
    public static int spareTicks;
    public static boolean inputReady;
    public static int boxVisible;
    public static int boxTile;
    public static int cursorY4;
    public static int scrollLine;
    public static int offsetC;
    public static int offsetB;
    public static int bonusNoteCount;
    public static int menuIndex;
    public static int scrollX;
    public static int scrollY;
    public static int tickCount;
    public static int boundsHeight;
    public static int loadedScorePage;
    public static int centerIconX;
    public static int carouselStart;
    public static int slideDirection;
    public static int leftIconX;
    public static int rightIconX;
    public static int farLeftIconX;
    public static int farRightIconX;
    public static int leftPage;
    public static int rightPage;
    public static int backPage;
    public static int centerIconY;
    public static boolean isSelecting;
    public static boolean carouselActive;
    public static int lastPaintWait;
    public static int introTime;
    public static boolean introBaseDrawn;
    public static int[] introTiles;
    public static int introTileCount;
    public static int introTilesShown;
    public static boolean viewingScores;
    public static boolean hasHighlight;
    public static int resultScrollLimit;
    public static boolean enteringName;
    public static String playerName;
    public static int newScoreRow;
    public static int newScore;
    public static int newScoreExtra;
    public static int[] initialLetters;
    public static int pageIndex;
    public static int menuPage;
    public static boolean selectionDone;
    public static int[] leftArrowShape;
    public static int[] rightArrowShape;
    public static int[] gradientShape;
    public static int gradientShapeLength;
    public static boolean overlayActive;

    private static void fillGradientRect(int x, int y, int w, int h, int fromColor, int toColor, int bandCount) {

        // Skip rectangles lying wholly outside the 208 x 208 screen or with negative size.
        if (x >= 208 || x + w < 0 || y >= 208 || y + h < 0 || w < 0 || h < 0) {
            return;
        }

        int bandY = y << 8;
        int stepF = (h << 8) / bandCount;

        // One pixel taller than the whole-pixel band height, so fractional band positions leave no
        // uncovered rows. bandCount must be non-zero or the divisions above throw ArithmeticException.
        int step = (stepF >> 8) + 1;

        int fromR = (fromColor >> 16) & 0x000000FF, toR = (toColor >> 16) & 0x000000FF;
        int fromG = (fromColor >> 8) & 0x000000FF, toG = (toColor >> 8) & 0x000000FF;
        int fromB = (fromColor) & 0x000000FF, toB = (toColor) & 0x000000FF;

        int deltaR = ((toR - fromR) << 8) / bandCount;
        int deltaG = ((toG - fromG) << 8) / bandCount;
        int deltaB = ((toB - fromB) << 8) / bandCount;

        int tempR = fromR << 8, tempG = fromG << 8, tempB = fromB << 8;

        // Each pass moves one band of stepF (8.8 pixels) down and one colour step along. For
        // example, h 20 and bandCount 8 give stepF 640 (2.5 px) and bands 3 px tall.
        for (; bandY < ((y + h) << 8); bandY += stepF, tempR += deltaR, tempG += deltaG, tempB += deltaB) {
            // A band starting at row 208 or below is off the 208-pixel-high screen, and so is
            // every later band.
            if ((bandY >> 8) >= 208) {
                return;
            }

            // channels are kept in 8.8 fixed point
            graphics.setColor((tempR << 8) & 0xFF0000 | tempG & 0xFF00 | (tempB >> 8) & 0xFF);
            graphics.fillRect(x, bandY >> 8, w, step);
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



    private static void initTables(){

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

    private static int copyArray(int[] source, int[] target) {
        int i, length;

        if (source == null || target == null) {
            return 0;
        }

        // This copies source.length values, so target must be at least as long. A null on either side
        // copies nothing and returns 0.
        length = source.length;
        for (i = 0; i < length; i++) {
            target[i] = source[i];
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

        boundsWidth = (maximumX - minimumX);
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

    private static void drawGradientShape(int x, int y, int scale, int spacing) {

        for (int a = 0; a < gradientShapeLength; a += 4) {
            int px = gradientShape[a];
            int py = gradientShape[a + 1];
            int pw = gradientShape[a + 2];
            int ph = gradientShape[a + 3];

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

            // The third argument runs from 0 up to just under 256 across the list. With
            // gradientShapeLength 0 the loop never runs, so nothing is divided by zero.
            graphics.setColor(blendColor(0xF70F1B, 0xFB9503, (a << 8) / gradientShapeLength));

            // Here scale is a plain multiplier, not 8.8 as in drawSprites.
            int px1 = scale * (px + sgnX);
            int py1 = scale * (py + sgnY);
            int pw1 = scale * pw;
            int ph1 = scale * ph;

            graphics.fillRect(x + px1, y + py1, pw1, ph1);
        }
    }

    private static boolean isHighScore(int score) {
        // loadedScorePage records which page's scores are in memory, so they are reloaded only when
        // menuPage has changed.
        if (loadedScorePage != menuPage) {
            loadedScorePage = menuPage;
            loadScores(loadedScorePage);
        }
        boolean qualifies = false;
        if (findScoreRank(loadedScorePage, score) != -1) {
            qualifies = true;
        }
        return qualifies;
    }

    private static int addScore(String name, int score, int value) {
        // This inserts into the table for loadedScorePage, so isHighScore must already have loaded the
        // current page.
        return insertScore(loadedScorePage, name, score, value, 0, "");
    }

    private static String buildScoreText() {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            // scoreTable keeps 10 entries at 0-9 and 10 more at 10-19; the second set comes first
            // in each line. scoreTable needs at least 20 entries and scoreTexts at least 10.
            String[] args = {"" + scoreTable[i + 10], scoreTexts[i].toUpperCase(), "" + scoreTable[i]};
            buffer.append(formatString(labels[24], args));
        }
        return buffer.toString();
    }

    private static int getDefaultScore(int slot, int row) {

        // Scores fall linearly with row and turn negative past a point: slot 0 with row 30 gives -200,
        // and slot 1 with row 3 gives 11000. Any other slot gives 0.
        switch (slot) {

            case 0: {
                return 1000 - row * 40;
            }
            case 1: {
                return 14000 - row * 1000;
            }
            case 2: {
                return 65 - row * 2;
            }
            case 3: {
                return 3100 - row * 145;
            }

        }
        return 0;
    }


    private static int getDefaultValue() {
        return 0;
    }

    private static String getDefaultName() {
        return labels[25];
    }

    private static void initMenu() {
        carouselActive = true;
        // An out-of-range page falls back to 0, and the neighbours on each side wrap around within
        // 0 to 3.
        if (menuPage < 0 || menuPage > 3) {
            menuPage = 0;
        }
        leftPage = menuPage - 1;
        if (leftPage < 0) {
            leftPage = 3;
        }
        rightPage = menuPage + 1;
        if (rightPage > 3) {
            rightPage = 0;
        }
        backPage = 2;
        // These are 16.16 positions: the current icon at x 104, its neighbours at 0 and 208, and
        // copies off-screen at -104 and 312. centerIconY is y 87.
        centerIconX = 6815744;
        leftIconX = centerIconX - 6815744;
        rightIconX = centerIconX + 6815744;
        farLeftIconX = centerIconX - 13631488;
        farRightIconX = centerIconX + 13631488;
        isSelecting = false;
        centerIconY = 5701632;
        selectionDone = false;
    }

    private static void drawMenu() {
        canIdle = false;
        updateTransition();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
        int color = graphics.getColor();
        drawFrame(0, 104, 6, 33, 0);
        drawFrame(1, 32, 6, 24, 0);
        drawFrame(2, 172, 6, 20, 0);
        graphics.setColor(0);
        graphics.fillRect(17, 0, 174, 174);
        clipCarousel(0, (centerIconY >> 16) + 42 < 208 ? 42 : 31);
        graphics.setColor(0xFF0000);
        borderColor = 0;
        drawStringWithBorder(1, labels[45], 104, max(10, 13) + (getFontHeight(1) << 1) / 3, 17);
        drawFrame(8 + leftPage, leftIconX >> 16, 87, 17, 0);
        drawFrame(8 + rightPage, rightIconX >> 16, 87, 17, 0);
        drawFrame(8 + backPage, farRightIconX >> 16, 87, 17, 0);
        drawFrame(8 + backPage, farLeftIconX >> 16, 87, 17, 0);
        // The arrows show only while idle and while the icon is at or above its rest height.
        if (slideDirection == 0 && !isSelecting && blinkVisible && centerIconY <= 5701632) {
            graphics.setColor(0xFF0000);
            drawSprites(68, 108, leftArrowShape, 0, leftArrowShape.length, 512, 0);
            drawSprites(140, 108, rightArrowShape, 0, rightArrowShape.length, 512, 0);
        }
        if (slideDirection == 0) {
            drawGradientShape(72, 87, 64, 110);
        }
        drawFrame(8 + menuPage, centerIconX >> 16, centerIconY >> 16, 17, 0);
        setClipRect(0, 0, 208, 208);
        drawLabels(-1, 7);
        graphics.setColor(color);
    }

    private static void updateTransition() {

        int progress = elapsed - carouselStart;
        if (slideDirection != 0) {
            if (slideDirection > 0) {
                // Positions are 16.16 fixed point: 6815744 is 104 << 16 and 13631488 is 208 << 16.
                // Each time unit adds 40092, about 0.61 px, so 170 units slide one 104 px slot
                // (170 * 40092 = 6815640).
                centerIconX = 6815744 + progress * 40092;
                leftIconX = progress * 40092;
                rightIconX = 13631488 + progress * 40092;
                farLeftIconX = -6815744 + progress * 40092;
                farRightIconX = 20447232 + progress * 40092;
            } else {
                centerIconX = 6815744 - progress * 40092;
                leftIconX = -(progress * 40092);
                rightIconX = 13631488 - progress * 40092;
                farLeftIconX = -6815744 - progress * 40092;
                farRightIconX = 20447232 - progress * 40092;
            }

            // Once a slot has been covered, the page indexes rotate and the positions snap back to
            // rest, so every slide starts from the same layout. A negative slideDirection advances
            // menuPage while the icons move left.
            if (progress >= 170) {
                if (slideDirection < 0) {
                    menuPage++;
                    if (menuPage > (3)) {
                        menuPage = 0;
                    }
                    leftPage++;
                    if (leftPage > (3)) {
                        leftPage = 0;
                    }
                    rightPage++;
                    if (rightPage > (3)) {
                        rightPage = 0;
                    }
                    backPage++;
                    if (backPage > (3)) {
                        backPage = 0;
                    }
                } else {
                    menuPage--;
                    if (menuPage < (0)) {
                        menuPage = (3);
                    }
                    leftPage--;
                    if (leftPage < (0)) {
                        leftPage = (3);
                    }
                    rightPage--;
                    if (rightPage < (0)) {
                        rightPage = (3);
                    }
                    backPage--;
                    if (backPage < (0)) {
                        backPage = (3);
                    }
                }
                slideDirection = 0;
                centerIconX = 6815744;
                leftIconX = centerIconX - 6815744;
                rightIconX = centerIconX + 6815744;
                farLeftIconX = -6815744;
                farRightIconX = 20447232;
            }
        }
        if (isSelecting) {
            if (progress < 300) {
                // 300 * 17257 = 5177100, so the selected icon drops from y 87 (5701632) to about y
                // 166. It is then held at 10878976 (166 << 16) until 800, when the menu is left.
                centerIconY = 5701632 + progress * 17257;
                leftIconX = -(progress * 40092);
                rightIconX = 13631488 + progress * 40092;
                farLeftIconX = -6815744 - progress * 40092;
                farRightIconX = 20447232 + progress * 40092;
            } else if (progress >= 800) {
                isSelecting = false;
                selectionDone = true;
                if (viewingScores) {
                    pushMenu(12);
                } else {
                    startGame();
                }
            } else {
                centerIconY = 10878976;
            }
        }
    }

    private static void handleMenuKey(int key) {
        // Keys are ignored during a slide or the selection drop. The slide keys stamp
        // carouselStart and run updateTransition at once, so this frame already moves. Fire
        // stamps carouselStart, and the drop starts with the next drawMenu.
        if (!isSelecting && slideDirection == 0) {
            if (matchesKey(key, 131093)) {
                slideDirection = -1;
                carouselStart = elapsed;
                playSound(9, 1);
                updateTransition();
                return;
            }
            if (matchesKey(key, 131091)) {
                slideDirection = 1;
                carouselStart = elapsed;
                playSound(9, 1);
                updateTransition();
                return;
            }
            if (matchesKey(key, 262148)) {
                isSelecting = true;
                carouselStart = elapsed;
                playSound(8, 1);
                carouselActive = false;
                return;
            }
            if (matchesKey(key, 13)) {
                slideDirection = 0;
                playSound(32, 1);
                activateItem(14, 1);
                carouselActive = false;
                return;
            }
        }
    }

    private static void throttlePaint() {
        // Paint waits happen at most once per 100 time units.
        if (elapsed - lastPaintWait >= 100) {
            lastPaintWait = elapsed;
            waitForPaint();
        }
    }

    private static void drawStaticNoise() {
        boolean subScreen;
        int bandHeight;
        int lastRow;
        int bandTop;
        int color;

        subScreen = (sessionActive || carouselActive || overlayActive);

        if (subScreen) {
            beginPanel();
        }

        lastRow = subScreen ? 161 : 208;
        bandTop = subScreen ? 10 : 0;

        while (bandTop <= lastRow) {

            // If randomPositive never returns a negative value, bands are 4 to 10 rows tall.
            bandHeight = (7 + (-3 + randomPositive() % 7));

            color = randomPositive() % 16777216;

            graphics.setColor(color);

            // The last band is trimmed so that it ends on row lastRow.
            if (bandTop + bandHeight > lastRow) {
                bandHeight = lastRow - bandTop + 1;
            }

            if (subScreen) {
                graphics.fillRect(27, bandTop, 154, bandHeight);
            } else {
                graphics.fillRect(0, bandTop, 208, bandHeight);
            }


            bandTop += bandHeight;
        }

        if (subScreen) {
            endPanel();
        }
    }


    private static void initIntro() {

        introTime = 0;
        introBaseDrawn = false;
        introTiles = loadBlockInts(0, 62, 0x3BC, null);
        // introTiles holds a width and height at 0 and 1, then x, y pairs from index 3. For
        // example, length 13 gives 5 pieces.
        introTileCount = (introTiles.length - 3) >> 1;
        introTilesShown = 0;

    }

    private static boolean isNotFireKey(int key) {
        return !matchesKey(key, 262148);
    }

    private static void advanceTimer() {
        introTime += frameDelta;
        int musicActivateTime = 2600 * 3;
        // This fires on the frame where the next step of frameDelta would reach 7800, so the sound
        // starts with the colour change at 7800.
        if (introTime <= musicActivateTime && introTime + frameDelta >= musicActivateTime) {
            playSound(2, 1);
        }
    }


    private static void drawIntro() {

        // After 13000 units the intro ends itself through the same keyPressed path a real key
        // takes.
        if (introTime >= 13000) {
            instance.keyPressed(indexShorts[4] - 20);
        }
        if (isDirty) {
            introBaseDrawn = false;
        }
        if (!introBaseDrawn) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 208, 208);
        }
        if (introTime <= 1500) {
            drawFrame(15, 104, 104, 3, 0);
        } else if (introTime <= 3000) {
            drawFrame(16, 104, 104, 3, 0);
        } else if (introTime <= 4500) {
            drawFrame(17, 104, 104, 3, 0);
        } else if (introTime <= 5000) {
            // Sections appear one by one over 500 units. drawBar draws at most 5, so the 6 reached
            // at 5000 adds nothing.
            drawBar(14, 1 + (introTime - 4500) * 5 / 500);
        } else if (introTime <= 7500) {
            int angle = (introTime - 5000) * 90 / 2500;

            // If sineTable holds 16384 for 1, the width runs from 14 at 0 degrees to 143 at 90,
            // the same width drawFullBar uses.
            int width = 14 + ((sineTable[angle % 360] * 129) >> 14);


            drawBar(max(width, 14), 5);

        } else if (introTime <= 8100) {
            drawFullBar();
            int color0, color1, color2;
            if (introTime < 7800) {
                // Subtraction binds tighter than <<, so this is (7500 - introTime) << 8. For
                // example, introTime 7650 gives -38400 / 300 = -128, abs 128, grey 0x808080.
                int level = abs((7500 - introTime << 8) / 300);
                color0 = color1 = color2 = level | (level << 8) | (level << 16);
            } else {
                int a = abs((7800 - introTime << 8) / 300);
                color0 = blendColor(0xFFFFFF, 0x009AFF, a);
                color1 = blendColor(0xFFFFFF, 0x0033CD, a);
                color2 = blendColor(0xFFFFFF, 0x0033CD, a);
            }

            drawProgressBars(color0, color1, color2);

        } else if (introTime <= 9500) {
            drawFullBar();
            drawBlueBars();
            if (introTime <= 8250) {
                // The red-to-white strip shrinks: at 8100, a is 150 * 256 / 700 = 54 and the
                // height 1, and both reach 0 at 8250.
                int a = abs((8250 - introTime << 8) / 700);
                graphics.setColor(blendColor(0xFF0000, 0xFFFFFF, a));
                graphics.fillRect(33, 129, 143, a * 7 / 256);
            } else {
                drawFrame(12, 104, 129, 17, 0);
            }
        } else {

            if (!introBaseDrawn) {
                drawFullBar();
                drawBlueBars();
                drawFrame(12, 104, 129, 17, 0);
                introBaseDrawn = true;
            }

            if (isDirty || introTilesShown < introTileCount) {
                // Pieces are spread over about 2500 time units. For example, 10 pieces at
                // frameDelta 50 give 50 / 250 + 1 = 1 per frame. introTileCount must be 1 to 2500, or
                // the divisor is zero.
                int count = frameDelta / (2500 / introTileCount) + 1;
                // A full redraw has erased every piece drawn so far, so all of them are drawn
                // again this frame, starting from the first.
                if (isDirty) {
                    count += introTilesShown;
                    introTilesShown = 0;
                }

                for (int i = 0; i < count && introTilesShown < introTileCount; i++) {
                    // Clipping to one piece's rectangle makes drawing the whole of frame 18 show
                    // only that piece. The rectangle size comes from introTiles[0] and [1].
                    setClipRect(104 - (getFrameWidth(18) >> 1) + introTiles[3 + (introTilesShown << 1)], 44 + introTiles[3 + (introTilesShown << 1) + 1], introTiles[0], introTiles[1]);
                    drawFrame(18, 104 - (getFrameWidth(18) >> 1), 44, 20, 0);
                    introTilesShown++;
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
        int barX = 104 - (width >> 1), len = 7;

        // Sections stack downward 7 px each from y 87, centred on x 104.
        if (maxSection >= 1) {
            graphics.setColor(0xFFFFFF); // white
            graphics.fillRect(barX, 87, width, len);
        }
        if (maxSection >= 2) {
            graphics.setColor(0xFFFFFF); // white
            graphics.fillRect(barX, 87 + len, width, len);
        }
        if (maxSection >= 3) {
            graphics.setColor(0x009AFF); // Light Blue
            graphics.fillRect(barX, 87 + len + len, width, len);
        }
        if (maxSection >= 4) {
            graphics.setColor(0x0033CD); // blue
            graphics.fillRect(barX, 87 + len + len + len, width, len);
        }
        if (maxSection >= 5) {
            graphics.setColor(0x000066); // dark blue
            graphics.fillRect(barX, 87 + len + len + len + len, width, len);
        }
        drawFrame(21, 104, 87, 17, 0);
    }

    private static void resetGame() {
        lastPaintWait = 0;
        loadSharedShapes();
        hasHighlight = false;
        viewingScores = false;
        invalidateScores();
        enteringName = false;
        playerName = "";
        newScoreRow = -1;
        newScore = (0);
        newScoreExtra = (0);
    }

    private static void handleSoftKey(int itemId) {

        if (itemId == 1) {
            viewingScores = false;
            pushMenu(11);
        } else if (itemId == 18) {
            pushMenu(6);
        } else if (itemId == 27) {
            viewingScores = true;
            pushMenu(13);
        } else if (itemId == 17) {
            // The action depends on which of the four pages is centred.
            if (menuPage == 0) {
                startBrickGame();
            } else if (menuPage == 1) {
                startNoteGame();
            } else if (menuPage == 2) {
                initCorners();
            } else if (menuPage == 3) {
                initJump();
            }
            playRequested = true;
        } else if (itemId == 13) {
            playRequested = true;
            setSessionAlive(false);
        }
    }

    private static void startGame() {
        stopMusic();
        playRequested = true;
    }

    private static void refreshMenu() {
        drawBackdrop();
    }


    private static void paintCustomMenu(int menuId) {
        int i;

        if (menuId == 11) {
            drawMenu();
        } else if (menuId == 13) {
            drawScoreTable();
        } else if (menuId == 12) {
            if (enteringName) {
                // The name is committed only when confirmEntry returns false; otherwise drawEntryPanel
                // runs.
                if (!confirmEntry()) {
                    playerName = "";
                    for (i = 0; i < 3; i++) {
                        playerName = playerName + indexToLetter(initialLetters[i]);
                    }
                    // The three letter indexes also go into options, so saveOptions stores them
                    // for next time.
                    options[5] = (byte) initialLetters[0];
                    options[6] = (byte) initialLetters[1];
                    options[7] = (byte) initialLetters[2];
                    saveOptions();
                    newScoreRow = addScore(playerName, newScore, newScoreExtra);
                    // A new row fifth or lower scrolls the list to its end, resultScrollLimit;
                    // otherwise it stays at the top.
                    if (newScoreRow >= 5) {
                        scrollLine = resultScrollLimit;
                    } else {
                        scrollLine = 0;
                    }
                    enteringName = false;
                } else {
                    drawEntryPanel();
                }
            } else {
                int leftLabel;

                drawFrame(0, 104, 6, 33, 0);
                drawFrame(1, 32, 6, 24, 0);
                drawFrame(2, 172, 6, 20, 0);
                graphics.setColor(0);
                graphics.fillRect(17, 0, 174, 174);

                clearPanel();
                endPanel();

                graphics.setColor(0x53A9FF);
                borderColor = 0;
                drawScores();
                i = resultScrollLimit - 1;
                drawArrows(scrollLine > 0, scrollLine < i);
                leftLabel = -1;
                if (hasHighlight) {
                    leftLabel = 35;
                    i = 33;
                } else {
                    i = 7;
                }
                drawLabels(leftLabel, i);

            }

        }

    }
  public static int imageWidth;
  public static int imageHeight;
  public static int readOffset;
  public static int readLength;
  public static int imageCount;
  private static Sound[] sounds;
  private static boolean soundsLoaded = false;
  public static int currentSound = -1;
  public static Graphics offscreenGraphics = null;
  public static int animPhase;
  public static int sceneId;
  public static int gameState;
  public static int stateStartTime;
  public static int attackPower;
  public static boolean entryConfirmed;
  public static boolean lettersLoaded;
  public static int entrySlot;
  public static int[] boardCells;
  public static int displayScore;
  public static int popupValue;
  public static int brickLevel;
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
  public static boolean ballLaunched;
  public static int paddleX;
  public static int tickAccumulator;
  public static boolean brickRecord;
  public static int frameIndex;
  public static int lastFrameX;
  public static int[] paddleFrames;
  public static boolean flashing;
  public static int flashStart;
  public static int[] flashFrames;
  public static int buildColumn;
  public static int buildRow;
  public static int lastBuildTick;
  public static boolean boardBuilt;
  public static int clipWidth;
  public static int clipHeight;
  public static boolean[] particleFlying;
  public static int[] upArrowShape;
  public static int[] downArrowShape;
  public static int[] digitGlyphs;
  public static int glyphOffset;
  public static int glyphLength;

  private static void dispatchKey(int key, int activeMenu)
  {
    if (activeMenu == 11) {
      handleMenuKey(key);
    } else if (activeMenu == 13) {
      handleTableKey(key);
    } else if (activeMenu == 12) {
      // Menu 12 is initials entry or the results list, depending on enteringName.
      if (enteringName)
        handleEntryKey(key);
      else
        handleScrollKey(key);
    }
  }

  private static void runMenuAction(int menuId)
  {
    if (menuId == 11) {
      initMenu();
    } else if (menuId == 13) {
      refreshTable();
    } else if (menuId == 12)
      resetResultScroll();
  }

  private static void drawBackdrop()
  {
    overlayActive = false;
    graphics.setColor(0);
    graphics.fillRect(0, 0, 208, 208);
    // These cases leave only the black 208 by 208 fill.
    if (menuStack[menuDepth] == 12) return;
    if ((dialogOpen) && (dialogId == 9)) return;
    drawFrame(13, 104, 104, 3, 0);
    if ((menuStack[menuDepth] == 0) || (menuStack[menuDepth] == 13)) {
      drawFrame(14, 104, 3, 17, 0);
      if (menuStack[menuDepth] == 0) {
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
    if (loadedScorePage != menuPage) {
      loadedScorePage = menuPage;
      loadScores(loadedScorePage);
    }
    String str = buildScoreText();
    loadedScorePage = -1;
    releaseScoreTables();

    layoutText(1024, str, 160, 207 - getFontHeight(0) - (41 + getFontHeight(1024) + 2), true);
    scrollLine = 0;
  }

  private static void drawScoreTable()
  {
    refreshMenu();
    boolean showArrows = true;
    // Arrows blink, shown only in odd 400 ms periods of elapsed.
    if (elapsed / 400 % 2 == 0) showArrows = false;
    graphics.setColor(16711680);

    if (showArrows) {
      drawSprites(32, 49, leftArrowShape, 0, leftArrowShape.length, 256, 0);
    }
    drawStringWithBorder(1024, currentLabel(), 104, 41, 17);
    if (showArrows) {
      drawSprites(176, 49, rightArrowShape, 0, rightArrowShape.length, 256, 0);
    }
    graphics.setColor(5483007);
    borderColor = 0;
    drawTextLines(1024, 24, 41 + getFontHeight(1024) + 2, scrollLine);

    // The first marker appears only when scrolled, the second only while scrollLine < maxTopLine.
    if (scrollLine > 0) {
      drawSprites(104, 207 - getFontHeight(0) + (getFontHeight(1024) >> 1) - 1, upArrowShape, 0, upArrowShape.length, 256, 0);
    }

    if (scrollLine < maxTopLine) {
      drawSprites(104, 207 - getFontHeight(0) + (getFontHeight(1024) >> 1) - 1 + 2, downArrowShape, 0, downArrowShape.length, 256, 0);
    }

    drawLabels(-1, 7);
  }

  private static void handleTableKey(int key) {
    if ((scrollLine < maxTopLine) && (matchesKey(key, 131074))) {
      scrollLine += 1;
    }
    if ((scrollLine > 0) && (matchesKey(key, 131072))) {
      scrollLine -= 1;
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

  private static void resetResultScroll() {
    resultScrollLimit = -5;
    if (resultScrollLimit < 0) {
      resultScrollLimit = 0;
    }
  }

  private static void handleScrollKey(int key) {
    int maxScroll = resultScrollLimit - 1;

    // scrollLine stays within 0..resultScrollLimit - 1.
    if ((scrollLine < maxScroll) && (matchesKey(key, 131074))) {
      scrollLine += 1;
    }
    if ((scrollLine > 0) && (matchesKey(key, 131072))) {
      scrollLine -= 1;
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
    if (loadedScorePage != menuPage) {
      loadedScorePage = menuPage;
      loadScores(loadedScorePage);
    }
    int rowY = 33;
    int lowestScore = scoreTable[9];

    // Rows are drawn 10 px apart from y 33, starting at scrollLine. Drawing stops before y reaches
    // 148 or the bottom label area.
    for (int row = scrollLine; row < 10; row++) {
      String rankName = new StringBuffer().append(scoreTable[(row + 10)]).toString();
      // The rank is zero-padded, so 5 becomes "05.".
      if (scoreTable[(row + 10)] < 10) {
        rankName = new StringBuffer("0").append(rankName).append('.').toString();
      } else
        rankName = new StringBuffer().append(rankName).append('.').toString();
      rankName = new StringBuffer().append(rankName).append(scoreTexts[row]).toString();
      // The newScoreRow row is highlighted only after entry and when newScore is at least
      // scoreTable[9].
      if ((hasHighlight) && (newScore >= lowestScore)) {
        graphics.setColor(menuColor(row == newScoreRow));
      }
      else graphics.setColor(menuColor(false));

      drawText(rankName, 39, rowY + 4, 1, 2);
      String scoreText = new StringBuffer().append(scoreTable[row]).toString();
      // The score is right-aligned to end at x 179.
      drawText(scoreText, 173 - measureText(scoreText, 1, 2) + 4 + 2, rowY + 4, 1, 2);
      rowY += 10;

      if (rowY >= min(148, 207 - getFontHeight(0) - 2)) {
        return;
      }

    }

  }

  private static void beginEntry(int finalScore, int reachedLevel)
  {
    enteringName = true;
    entryConfirmed = false;
    lettersLoaded = false;
    newScore = finalScore;
    newScoreExtra = reachedLevel;
  }

  /**
   * Fills the three slots once per entry, guarded by lettersLoaded. Letters come from playerName, which
   * then needs at least three characters, or from options[5..7] when there is no name.
   */
  private static void loadEntryLetters() {
    if (!lettersLoaded) {
      entrySlot = 0;
      initialLetters = new int[3];
      if ((playerName == null) || (playerName.equals(""))) {
        initialLetters[0] = options[5];
        initialLetters[1] = options[6];
        initialLetters[2] = options[7];
      } else {
        for (int i = 0; i < 3; i++) {
          initialLetters[i] = letterToIndex(playerName.charAt(i));
        }
      }
      lettersLoaded = true;
    }
  }

  private static void handleEntryKey(int key) {
    if (matchesKey(key, 262171)) {
      entrySlot = (entrySlot + 1) % 3;
      playSound(1, 1);
    } else if (matchesKey(key, 262167)) {
      entrySlot -= 1;
      if (entrySlot < 0) {
        entrySlot = 2;
      }
      playSound(1, 1);
    } else if (matchesKey(key, 262190)) {
      // Indices 0..25 are 'a'..'z' and 26 is a space, so up and down wrap through 27 values.
      initialLetters[entrySlot] = ((initialLetters[entrySlot] + 1) % 27);
    } else if (matchesKey(key, 262180)) {
      initialLetters[entrySlot] -= 1;

      if (initialLetters[entrySlot] < 0) {
        initialLetters[entrySlot] = 26;
      }
    } else if (matchesKey(key, 262148)) {
      // Confirm on the last slot ends entry. On any other slot it moves to the next one.
      if (entrySlot == 2)
        entryConfirmed = true;
      else
        entrySlot = ((entrySlot + 1) % 3);
      playSound(1, 1);
    }
  }

  /**
   * Returns false once entry is confirmed, and clears lettersLoaded so the next entry reloads its
   * letters.
   */
  private static boolean confirmEntry() {
    if (!entryConfirmed)
      loadEntryLetters();
    else {
      lettersLoaded = false;
    }
    repaintNeeded = (!entryConfirmed);
    return !entryConfirmed;
  }

  private static void drawEntryPanel() {
    if (!lettersLoaded) return;
    drawFrame(0, 104, 6, 33, 0);
    drawFrame(1, 32, 6, 24, 0);
    drawFrame(2, 172, 6, 20, 0);
    graphics.setColor(0);
    graphics.fillRect(17, 0, 174, 174);
    clearPanel();
    int slotX = 34;

    // Slots sit 18 px apart at x 42, 60 and 78. The current slot gets markers and the highlight
    // colour.
    for (int k = 0; k < 3; k++) {
      if (k == entrySlot) {
        graphics.setColor(0);
        drawSprites(slotX + 8, 54, upArrowShape, 0, upArrowShape.length, 512, 0);
        drawSprites(slotX + 8, 86, downArrowShape, 0, downArrowShape.length, 512, 0);
      }
      graphics.setColor(menuColor(k == entrySlot));
      if (selectGlyph(indexToLetter(initialLetters[k]))) {
        drawSprites(slotX + 8, 70, digitGlyphs, glyphOffset, glyphLength, 512, 0);
      }
      slotX += 18;
    }

    graphics.setColor(menuColor(false));

    // Digits are 16 px wide and right-aligned at x 174. For example, 1234 is 64 px wide and starts
    // at x 110.
    int k = new StringBuffer().append(newScore).toString().length() * 16;
    drawNumber(newScore, 174 - k, 70, 512);
    endPanel();

    int n = 0;
    // The bottom label changes when the last slot is selected.
    if (entrySlot == 2)
      n = 1;
    drawLabels(31 - n, -1);
  }

  /**
   * Highlight colour depends on pages 0..3. Plain text and other pages use 0.
   */
  private static int menuColor(boolean highlighted) {
    if (menuPage == 0) {
      if (highlighted) {
        return 16221451;
      }
      return 0;
    }if (menuPage == 1) {
      if (highlighted) {
        return 882959;
      }
      return 0;
    }if (menuPage == 2) {
      if (highlighted) {
        return 16776960;
      }
      return 0;
    }if (menuPage == 3) {
      if (highlighted) {
        return 255;
      }
      return 0;
    }return 0;
  }

  private static char indexToLetter(int letterIndex)
  {
    if (letterIndex == 26) return ' ';
    return (char)(97 + letterIndex);
  }

  private static int letterToIndex(char letter)
  {
    if (letter == ' ') return 26;
    return letter - 'a';
  }

  /**
   * Replaces each cell in fromValue..toValue inclusive and returns the count, 0 when none match.
   */
  private static int replaceCellValues(int fromValue, int toValue, int newValue)
  {
    int replaced = 0;
    for (int i = 0; i < 45; i++)
      if ((boardCells[i] >= fromValue) && (boardCells[i] <= toValue)) {
        boardCells[i] = newValue;
        replaced++;
      }
    return replaced;
  }

  /**
   * The board is 9 columns by 5 rows and starts empty. The paddle frame order is 0, 1, 0, 2.
   */
  private static void initBoard()
  {
    brickData = loadBlockInts(0, 7610, 64, null);
    paddleFrames = new int[4];
    paddleFrames[0] = 0;
    paddleFrames[1] = 1;
    paddleFrames[2] = 0;
    paddleFrames[3] = 2;
    flashFrames = new int[3];
    flashFrames[0] = 1;
    flashFrames[1] = 0;
    flashFrames[2] = 0;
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
    flashFrames = null;
  }

  /**
   * lastSpeedUpTime is set here so the first speed-up comes 1.3 s after the start.
   */
  private static void resetBoard()
  {
    brickLevel = 0;
    score = 0;
    displayScore = 0;
    popupValue = 0;
    attemptsLeft = 3;
    loadBrickLevel();
    resetPaddle();
    resetBall(true);
    gameState = 0;
    stateStartTime = currentTime;
    brickRecord = false;
    crumblingCount = 0;
    lastCrumbleTime = 0;
    lastSpeedUpTime = currentTime;
    buildColumn = 0;
    buildRow = 0;
    boardBuilt = false;
    lastBuildTick = 0;
  }

  private static void handleBricksKey(int key)
  {
    // Key 131080 pauses only in states other than 0..3. States 0, 1 and 3 pause on key 13, and
    // state 2 has no pause.
    if ((gameState != 0) && (gameState != 1) && (gameState != 2) && (gameState != 3) && (matchesKey(key, 131080))) {
      pauseGame();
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
          pauseGame();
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
      pauseGame();
    } else if ((matchesKey(key, 262148)) || (matchesKey(key, 327711))) {
      // Serving from state 0 or 1 cuts the paddle slide-in short.
      resetPaddle();
      gameState = 3;
      stateStartTime = currentTime;
    }
  }

  private static boolean updateBricks()
  {
    if (gameState == 4) {
      if ((!levelCleared) || (crumblingCount > 0)) {
        if ((ballLaunched) && (currentTime - lastSpeedUpTime > 1300)) {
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
        if (isKeyDown(262167)) {
          // 10112 per step is about 2.5 px per 20 ms.
          move -= 10112;
        }
        if (isKeyDown(262171)) {
          move += 10112;
        }
        if (move == 0) {
          frameIndex = 0;
        }
        // advance the simulation in fixed steps of 20 ms
        while (tickAccumulator >= 20) {
          prevBallX = ballX;
          prevBallY = ballY;
          paddleX += move;
          // Keeps the paddle centre between 31 px and 177 px, the same limits as the side walls.
          paddleX = clamp(paddleX, 126976, 724992);
          updatePaddleFrame();
          if (ballLaunched) {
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
        nextStage();
      }
    } else if (gameState == 0) {
      // Slides the paddle in over one second. Its centre is at 104+131 = 235 px at t = 0 and at
      // 104 px at t = 1000 ms. Precedence applies the shift to the whole difference.
      paddleX = 425984 + (131 - (currentTime - stateStartTime) * 131 / 1000 << 12);
      updatePaddleFrame();
      if (currentTime - stateStartTime > 1000) {
        resetPaddle();
        gameState = 2;
        stateStartTime = currentTime;
      }
    } else if (gameState == 2) {
      int delta = currentTime - lastBuildTick;
      // The build advances one column per 24 ms, so a long frame skips several. Past column 8 it
      // goes on at column 0 of the next row, and finishing row 4 sets boardBuilt.
      if (delta > 24) {
        lastBuildTick = currentTime;
        buildColumn += delta / 24;
        if (buildColumn > 8) {
          buildColumn = 0;
          buildRow++;
          if (buildRow > 4) {
            boardBuilt = true;
          }
        }
      }
      if (currentTime - stateStartTime > 2000) {
        // The first level waits in state 1 for a key. Later levels go straight to the serve
        // countdown.
        if (brickLevel == 0) {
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
          resetPaddle();
          resetBall(false);
          attemptsLeft--;
          gameState = 4;
          stateStartTime = currentTime;
        }
      } else if (gameState == 6) {
        if (currentTime - stateStartTime > 3000) {
          loadBrickLevel();
          gameState = 2;
          stateStartTime = currentTime;
        }
      } else if ((gameState == 7) && (currentTime - stateStartTime > 3000)) {
        if (brickRecord) {
          playSound(3, 1);
          beginEntry(score, brickLevel);
        } else {
          scrollLine = 0;
          newScoreRow = -1;
          playSound(4, 1);
        }
        finishGame();
      }
    }
    repaintNeeded = true;
    return true;
  }

  private static void updatePaddleFrame()
  {
    // The frame steps only after the paddle moves more than 13 px since the last step, cycling
    // through the four paddleFrames entries.
    if (abs(lastFrameX - paddleX) > 53248) {
      frameIndex = (frameIndex + 1) % 4;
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
    // overlaps the paddle's 13 px half-width plus the 3 px ball radius. The top is taken from
    // before the step: sped up past 6 px a step, the ball would otherwise step over the line.
    if ((ballSpeedY > 0) && (prevBallY - 12288 < 544767) && (ballY + 12288 >= 544767) && (ballX + 12288 >= paddleX - 53248)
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
   * Each destroyed brick scores 10. updateBricks completes the level only after crumblingCount also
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
    flashStart = currentTime;
    flashing = true;
    ballSpeedY = -ballSpeedY;
    score++;
    int offset = ballX - paddleX;
    int direction = offset < 0 ? -1 : 1;
    int distance = abs(offset);
    // the farther from the paddle centre, the faster the ball goes sideways
    if (distance <= 6912) {
      // Base sideways speed is 5056 + 474 per level. At level 0 the bands give 1264, 2528, 3792
      // and 5056 for offsets up to about 1.7, 6.75 and 10.1 px, and beyond.
      ballSpeedX = direction * (abs(5056 + brickLevel * 474) >> 2);
    } else if (distance <= 27648) {
      ballSpeedX = direction * (abs(5056 + brickLevel * 474) >> 1);
    } else if (distance <= 41472) {
      ballSpeedX = direction * (abs((5056 + brickLevel * 474) * 3) >> 2);
    } else {
      ballSpeedX = direction * abs(5056 + brickLevel * 474);
    }
    // Adds (randomPositive() % 7 - 3) percent of the new speed, truncated. For example, 2528 * 3 / 100
    // = 75.
    ballSpeedX += ballSpeedX * (-3 + randomPositive() % 7) / 100;
    // Speed was just negated, so ballSpeedY is negative here and adding 316 makes the ball rise
    // more slowly. Holding both keys cancels the sideways push.
    if (isKeyDown(262167)) {
      ballSpeedX -= 1264;
      ballSpeedY += 316;
    }
    if (isKeyDown(262171)) {
      ballSpeedX += 1264;
      ballSpeedY += 316;
    }
    playSound(14, 1);
  }

    /**
     * Cleared to end the current game session: quit from the pause menu (next frame) or game
     * over (this frame).
     */
    public static boolean sessionAlive;

    /**
     * Loads the game's frames and sounds and starts it fresh; run() calls this once per session.
     */
    private static void enterGame() {
        loadFrameGroup(2 + menuPage);
        loadSection(2 + menuPage);
        if (menuPage == 0) {
            startBrickGame();
        } else if (menuPage == 1) {
            startNoteGame();
        } else if (menuPage == 2) {
            initCorners();
        } else {
            initJump();
        }
        setSessionAlive(true);
    }

    /**
     * Runs one frame of the current game. False ends the session: the game said so, or quit or
     * game over cleared sessionAlive (the bricks and notes updates never return false).
     */
    private static boolean runGameFrame() {
        if (!sessionAlive) {
            return false;
        }
        boolean alive;
        if (menuPage == 0) {
            alive = updateBricks();
        } else if (menuPage == 1) {
            alive = updateRound();
        } else if (menuPage == 2) {
            alive = updateCorners();
        } else {
            alive = updateJump();
        }
        return alive && sessionAlive;
    }

    private static void handleInput(int key) {
        if (menuPage == 0) {
            handleBricksKey(key);
        } else if (menuPage == 1) {
            handleRoundKey(key);
        } else if (menuPage == 2) {
            handleCornersKey(key);
        } else {
            handleJumpKey(key);
        }
    }

    /**
     * The screen frame around the game panel (27, 10, 154, 154), the game, then its softkey label.
     */
    private static void paintGame() {
        drawFrame(0, 104, 6, 33, 0);
        drawFrame(1, 32, 6, 24, 0);
        drawFrame(2, 172, 6, 20, 0);
        graphics.setColor(0);
        graphics.fillRect(17, 0, 174, 174);
        // Loading noise drawn while the game runs stays inside the panel.
        overlayActive = true;
        // The games draw past the panel's edges (notes fly in from x -10, the jump's tower and
        // scale reach x 211 and beyond), so the panel clips them; the labels below it do not.
        beginPanel();
        if (menuPage == 0) {
            paintBrickGame();
            endPanel();
            drawBricksLabel();
        } else if (menuPage == 1) {
            paintNoteGame();
            endPanel();
            drawNotesLabel();
        } else if (menuPage == 2) {
            paintCornersGame();
            endPanel();
            drawCornersLabel();
        } else {
            paintJumpGame();
            endPanel();
        }
    }

    /**
     * Frees the game's tables, frames and sounds when its session ends.
     */
    private static void leaveGame() {
        if (menuPage == 0) {
            releaseBoard();
        } else if (menuPage == 1) {
            releaseNoteSprites();
        } else if (menuPage == 2) {
            releaseState();
        } else {
            releaseJumpSprites();
        }
        unloadFrameGroup(2 + menuPage);
        unloadSection(2 + menuPage);
    }

    /**
     * false ends the session on the next frame (quit from the pause menu).
     */
    private static void setSessionAlive(boolean alive) {
        sessionAlive = alive;
    }

    private static void startBrickGame() {
        initBoard();
        resetBoard();
    }

    private static void startNoteGame() {
        loadSprites();
        resetRound();
    }

    /**
     * Game over: the session ends on this frame and the results screen (menu 12) opens after the
     * main menu, as initials entry when the game called beginEntry for a record.
     */
    private static void finishGame() {
        stopMusic();
        hasHighlight = true;
        setSelection(12);
        sessionAlive = false;
    }

    /**
     * Loads the shapes that menus and games share, once, when the main menu is first built.
     */
    private static void loadSharedShapes() {
        leftArrowShape = loadShape(0);
        rightArrowShape = loadShape(1);
        upArrowShape = loadShape(2);
        downArrowShape = loadShape(3);
        digitGlyphs = loadShape(4);
        gradientShape = loadShape(5);
        gradientShapeLength = gradientShape.length;
    }

    /**
     * Shape k of the block directory: indexInts[73 + 3k..75 + 3k] hold block, offset and length.
     */
    private static int[] loadShape(int k) {
        return loadBlockInts(indexInts[73 + 3 * k], indexInts[74 + 3 * k], indexInts[75 + 3 * k], null);
    }

    /**
     * Marks no score page as loaded, so drawScores and isHighScore reload the table before
     * they read scoreTable.
     */
    private static void invalidateScores() {
        loadedScorePage = -1;
    }

    /**
     * The name of game menuPage, shown on its high-score page.
     */
    private static String currentLabel() {
        return labels[46 + menuPage];
    }

    /**
     * Clips the carousel to the black area from y top, leaving bottom px of the screen free.
     */
    private static void clipCarousel(int top, int bottom) {
        setClipRect(17, top, 174, 208 - bottom - top);
    }

    private static void beginPanel() {
        setClipRect(27, 10, 154, 154);
    }

    private static void endPanel() {
        setClipRect(0, 0, 208, 208);
    }

    /**
     * Clears the panel to white for the black text and glyphs drawn next; clipped until endPanel.
     */
    private static void clearPanel() {
        beginPanel();
        graphics.setColor(16777215);
        graphics.fillRect(27, 10, 154, 154);
    }

    /**
     * glyphOffset and glyphLength select c's 8 rectangles in digitGlyphs, which holds '0'..'9',
     * 'a'..'z' (either case) and '.'; false for a character with no glyph, such as a space.
     */
    private static boolean selectGlyph(char c) {
        int index;
        if (c >= '0' && c <= '9') {
            index = c - '0';
        } else if (c >= 'a' && c <= 'z') {
            index = 10 + c - 'a';
        } else if (c >= 'A' && c <= 'Z') {
            index = 10 + c - 'A';
        } else if (c == '.') {
            index = 36;
        } else {
            return false;
        }
        glyphOffset = index << 5;
        glyphLength = 32;
        return true;
    }

    /**
     * Draws text in the glyph font at scale (8.8), moving advance px per character.
     */
    private static void drawGlyphs(String text, int x, int y, int scale, int advance) {
        for (int i = 0; i < text.length(); i++) {
            if (selectGlyph(text.charAt(i))) {
                drawSprites(x, y, digitGlyphs, glyphOffset, glyphLength, scale, 0);
            }
            x += advance;
        }
    }

    /**
     * Glyphs are 5 units wide; each character takes 6 units at a whole-number scale plus gap px.
     */
    private static void drawText(String text, int x, int y, int scale, int gap) {
        drawGlyphs(text, x, y, scale << 8, 6 * scale + gap);
    }

    private static int measureText(String text, int scale, int gap) {
        return text.length() * (6 * scale + gap);
    }

    private static void drawNumber(int value, int x, int y, int scale) {
        drawNumberSpaced(value, x, y, scale, (scale >> 8) << 3);
    }

    private static void drawNumberSpaced(int value, int x, int y, int scale, int advance) {
        drawGlyphs(new StringBuffer().append(value).toString(), x, y, scale, advance);
    }

    /**
     * Width of value at scale 256: 8 px a digit.
     */
    private static int measureNumber(int value) {
        return new StringBuffer().append(value).toString().length() << 3;
    }

    /**
     * 3, 2, 1 in the panel's centre while the ms since stateStartTime (the state's start) run out.
     */
    private static void drawCountdown(int ms) {
        int left = ms - (currentTime - stateStartTime);
        if (left > 0) {
            // One digit is 20 px wide at scale 1024.
            drawNumber((left + 999) / 1000, 94, 87, 1024);
        }
    }

    /**
     * The round number, centred in the panel at scale (8.8).
     */
    private static void drawRoundNumber(int value, int scale) {
        drawNumber(value, 104 - (measureNumber(value) * scale >> 9), 87, scale);
    }

    /**
     * Overlay frame (6: miss, game over) centred on (x, y) in a black outline.
     */
    private static void drawOutlinedFrame(int x, int y, int frame) {
        int w = getFrameWidth(frame) + 2;
        int h = getFrameHeight(frame) + 2;
        graphics.setColor(0);
        graphics.drawRect(x - (w >> 1), y - (h >> 1), w - 1, h - 1);
        drawFrame(frame, x, y, 3, 0);
    }

    /**
     * Overlay frame (5: level clear) centred on (x, y) on a white box.
     */
    private static void drawFrameOnWhite(int x, int y, int frame) {
        int w = getFrameWidth(frame) + 4;
        int h = getFrameHeight(frame) + 4;
        graphics.setColor(16777215);
        graphics.fillRect(x - (w >> 1), y - (h >> 1), w, h);
        drawFrame(frame, x, y, 3, 0);
    }

    public static int screenWidth;
    public static int screenHeight;
    public static int readPosition;
    public static int menuItem = 0;
    public static boolean doubleBufferEnabled;
    public static boolean isSoundOn;
    public static boolean isPaused = false;
    public static boolean isVibrationOn;
    public static int stageNumber;
    public static int viewRight;
    public static int viewBottom;
    public static int offsetX;
    public static int offsetY;
    public static int highScoreRank;
    public static int bestLevel;
    public static int animTick;
    public static int[] noteTypes;
    public static int level;
    public static int noteCount;
    public static int firstActive;
    public static int lastActive;
    public static int clearedCount;
    public static int lastSpawnTime;
    public static int pendingClears;
    public static int lastAnimTime;
    public static int playStartTime;
    public static int noteScore;
    public static int noteDisplayScore;
    public static int livesLeft;
    public static boolean isNewRecord;
    public static int holdTime;
    public static int bounceTime;
    public static int holdPower;
    public static int shownBonus;
    public static int[] defaultSprite;
    public static int defaultWidth;
    public static int defaultHeight;
    public static int[] cueSprite;
    public static int cueWidth;
    public static int cueHeight;
    public static int[] alertSprite;
    public static int alertWidth;
    public static int alertHeight;
    public static int[] lifeSprite;
    public static int[] blockSprite;
    public static int blockWidth;
    public static int blockHeight;
    public static int[] ballSprite;
    public static int ballWidth;
    public static int ballHeight;
    public static int refHeight;
    public static int refWidth;
    public static Piece[] notePieces;
    public static int[] colorPalette;
    public static boolean arcSoundPlayed;
    public static int arcSoundTime;
    public static int scrollRow;
    public static int scrollColumn;
    public static boolean isBannerDirty;

    private static void loseBall() {
        vibrate(400);
        // One attempt or fewer remaining ends the game. attemptsLeft itself is not decremented
        // here.
        if(attemptsLeft - 1 <= 0) {
            gameState = 7;
            stateStartTime = currentTime;
            playSound(5, 1);
            brickRecord = isHighScore(score);
        } else {
            gameState = 5;
            stateStartTime = currentTime;
            playSound(15, 1);
        }
    }

    private static void nextStage() {
        brickLevel++;
        // Reaching 99 ends the game. Otherwise brickLevel is already raised before resetBall, so
        // the new stage's speeds use it.
        if(brickLevel >= 99) {
            gameState = 7;
            stateStartTime = currentTime;
            return;
        }
        resetBall(true);
        resetPaddle();
        gameState = 6;
        stateStartTime = currentTime;
        playSound(3, 1);
    }

    private static void loadBrickLevel() {
        int cappedStage = min(9, brickLevel);
        for(int i = 0; i < 45; i++) {
            // The three load arguments are the triple at indexInts[73 + (15 + cappedStage) * 3].
            // brickLevel 2 uses entries 124..126. The cap at 9 keeps every stage from 9 on at
            // 145..147.
            boardCells[i] = loadBlockInts(indexInts[73 + (15 + cappedStage) * 3], indexInts[73 + ((15 + cappedStage) * 3 + 1)], indexInts[73 + ((15 + cappedStage) * 3 + 2)], null)[i];
        }
        fillRandomCells();
        cellsRemaining = countFilled();
        levelCleared = false;
        ballServed = false;
        buildColumn = 0;
        buildRow = 0;
        lastBuildTick = currentTime;
        boardBuilt = false;
    }

    private static void fillRandomCells() {
        for(int col = 0; col <= 8; col++) {
            for(int row = 0; row <= 4; row++) {
                if(boardCells[row * 9 + col] == -1) {
                    // The board is 9 columns by 5 rows, indexed row * 9 + col. -1 in the level
                    // data marks a random brick, which gets 1..3 hits here. Empty cells are 0.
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

    private static void resetBall(boolean withSpeed) {
        // Positions here use 12 fractional bits: 425984 is 104 << 12, and 544767 is one unit below
        // 133 << 12. resetPaddle starts paddleX at the same 104.
        ballX = 425984;
        ballY = 544767;
        if(withSpeed) {
            // The speed grows 474 per stage. Stage 0 gives -5056 and stage 1 gives -5530.
            ballSpeedX = -(5056 + brickLevel * 474);
            ballSpeedY = -(5056 + brickLevel * 474);
        }
        ballLaunched = false;
        tickAccumulator = 0;
    }

    private static void resetPaddle() {
        paddleX = 425984;
        frameIndex = 0;
        lastFrameX = paddleX;
        flashing = false;
        flashStart = 0;
    }

    private static void launchBall() {
        // The ball can be launched only once, until resetBall puts it back and clears ballLaunched.
        if(ballLaunched)
            return;
        flashing = true;
        flashStart = currentTime;
        ballSpeedX = -(5056 + brickLevel * 474);
        ballSpeedY = -(5056 + brickLevel * 474);
        ballLaunched = true;
        playSound(14, 1);
    }

    private static void paintBrickGame() {
        paintLayers();

        if(gameState != 4 && gameState != 0) {
            if(gameState == 2) {
                paintBoardIntro();
            } else if(gameState == 1) {
                paintKeyHints();
            } else if(gameState == 3) {
                if(brickLevel <= 0) {
                    graphics.setColor(0xFFBA00);
                    drawCountdown(3000);
                } else {
                    graphics.setColor(0);
                    drawRoundNumber(brickLevel + 1, 1000);
                }
            } else if(gameState == 5) {
                if(currentTime - stateStartTime > 1550) {
                } else {
                    // The glyph is on during even 400 ms phases and stops at 1550 ms, so it shows
                    // twice.
                    if ((currentTime - stateStartTime) / 400 % 2 == 0) {
                        drawOutlinedFrame(104, 87, 6);
                    }
                }
            } else if(gameState == 6) {
                if(currentTime - stateStartTime > 1550) {
                } else {
                    if ((currentTime - stateStartTime) / 400 % 2 == 0) {
                        drawFrameOnWhite(104, 87, 5);
                    }
                }
            } else if(gameState == 7) {
                if(currentTime - stateStartTime > 1550) {
                } else {
                    if ((currentTime - stateStartTime) / 400 % 2 == 0) {
                        drawOutlinedFrame(104, 87, 6);
                    }
                }
            }
        }
        isDirty = false;
    }

    private static void paintLayers() {
        // The backdrop fills the white play area first. Everything after it draws on top.
        paintBackdrop();
        paintPaddle();
        if(gameState != 2 && gameState != 0)
            paintCells();

        // The ball is drawn only in states 4, 5, 7 and any state not listed.
        if(gameState != 2 && gameState != 6 && gameState != 0 && gameState != 1 && gameState != 3)
            paintBall();

        paintScoreBar();
        paintAttempts();
        paintPopup();
    }

    private static void enterMenu() {
        gameState = 4;
        stateStartTime = currentTime;
        paintBars(true);
    }

    // 背景
    private static void paintBackdrop() {
        paintBars(false);
    }

    // 背景の横棒の描画 (fadedが真なら白へ溶け込ませる)
    private static void paintBars(boolean faded) {
        graphics.setColor(0xffffff);
        graphics.fillRect(27, 10, 154, 154);

        int topBarY = 110;
        int bottomBarY = 130;
        if(gameState == 5 || gameState == 7) {
            int time = (currentTime - stateStartTime) / 7;
            // 固定小数点(14bit)のサイン表で横棒を揺らす
            if (currentTime - stateStartTime > 600) {
                // time advances one table step per 7 ms, so a full 360-entry cycle takes 2520 ms.
                // The +90 offset starts at the peak, giving 154 - 44 = 110 and 154 - 24 = 130 at
                // elapsed 0. These equal the resting values, so the bounce starts without a jump.
                // After 600 ms the amplitude is halved to 22 and 12. The % 360 index relies on
                // currentTime not being behind stateStartTime.
                topBarY = 154 - abs(((sineTable[(time + 90) % 360] * 44) >> 1) >> 14);
                bottomBarY = 154 - abs(((sineTable[(time + 90) % 360] * 24) >> 1) >> 14);
            } else {
                topBarY = 154 - abs((sineTable[(time + 90) % 360] * 44) >> 14);
                bottomBarY = 154 - abs((sineTable[(time + 90) % 360] * 24) >> 14);
            }
        }

        int fadeAlpha = 50;
        int fillHeight = 10;
        if(gameState == 0 && brickLevel == 0) {
            // This is the intro over the first 1000 ms of state 0. At 500 ms, fillHeight is 15,
            // topBarY is 110 - 13 = 97, bottomBarY is 127 and the alpha is 128. At 1000 ms, everything
            // reaches the resting 10/110/130 with alpha 0. updateBricks leaves state 0 just after
            // 1000 ms.
            fillHeight = 20 - ((currentTime - stateStartTime) * 10) / 1000;
            topBarY -= ((1000 - (currentTime - stateStartTime)) * 27) / 1000;
            bottomBarY = topBarY + 2 * fillHeight;
            fadeAlpha = 256 - ((currentTime - stateStartTime) << 8) / 1000;
            faded = true;
        }

        graphics.setColor(!faded ? 4016846 : blendColor(4016846, 0xffffff, fadeAlpha));
        graphics.fillRect(27, topBarY, 154, fillHeight);
        graphics.setColor(!faded ? 13253948 : blendColor(13253948, 0xffffff, fadeAlpha));
        graphics.fillRect(27, bottomBarY, 154, fillHeight);
    }

    // 並べ終えた行までのマスの描画
    private static void paintBoardIntro() {
        int lastRow;
        if (boardBuilt)
            lastRow = 4;
        else
            lastRow = buildRow;
        for(int row = 0; row <= lastRow; row++) {
            int lastCol;
            // Rows above buildRow show all 9 columns, and row buildRow stops at buildColumn. With
            // boardBuilt set, all five rows are drawn, but those from buildRow on still stop at
            // buildColumn.
            if(row < buildRow)
                lastCol = 8;
            else
                lastCol = buildColumn;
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

    private static void paintKeyHints() {
        int show = 1;
        if ((currentTime - stateStartTime) / 400 % 2 == 0)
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
            drawSprites(74, 86, leftArrowShape, 0, leftArrowShape.length, 512, 0);
            int digitB;
            if ((digitB = keyToDigit(16)) != -1) {
                graphics.setColor(0);
                graphics.fillRect(152, 78, 12, 15);
                graphics.setColor(0xffffff);
                drawNumber(digitB, 156, 86, 256);
            }
            graphics.setColor(0);
            drawSprites(164, 86, rightArrowShape, 0, rightArrowShape.length, 512, 0);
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
                    // Negative values -5..-8 are crumbling bricks drawn with frames 1, 3, 6 and 9. Other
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
                        drawSprites((33 + col * 16 << 12 >> 12) + 6, (33 + row * 10 << 12 >> 12) + 3, brickData, 0, brickData.length, 768, frame);
                    }
                }
            }
        }
    }

    private static int cellColor(int cell) {
        // Cells 1 and 2 share the two bar colours and cell 3 is orange. Any other value is black.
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
        int scoreGap;
        if((scoreGap = score - displayScore) > 0) {
            // The shown score closes a third of the gap each frame, and at least 1, so it never
            // overshoots. A gap of 10 adds 3, and a gap of 2 adds 1. If score falls below
            // displayScore, nothing changes here.
            int step = scoreGap / 3;
            displayScore += step > 0 ? step : 1;
        }
        graphics.setColor(0);
        int x = 37;
        int y = 25;
        int scale = 256;
        if(gameState == 7 && brickRecord) {
            int widthA = new StringBuffer().append(score).toString().length() * 16;
            // On a game over with brickRecord set, the score slides right and down over
            // 3000 ms at double scale. It is clamped at x = 174 minus 16 per digit of score,
            // and at y = 70.
            int xA = 37 + (currentTime - stateStartTime) * (174 - (widthA + 0) - 37) / 3000;
            int yA = 25 + (currentTime - stateStartTime) * 45 / 3000;
            int widthB = new StringBuffer().append(score).toString().length() * 16;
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
        if(gameState == 4 && currentTime - stateStartTime <= 2000 && (currentTime - stateStartTime) / 400 % 2 == 0)
            show = 0;
        if(show != 0) {
            graphics.setColor(0);
            int count = attemptsLeft - 1;
            // Until the ball is first served on stage 0, one extra square is shown. The squares run
            // leftward from x 166 in 9 px steps.
            if(!ballServed && brickLevel == 0)
                count++;
            for(int i = 0; i < count; i++)
                graphics.fillRect(166 - i * 9, 24, 6, 6);
        }
    }

    // 獲得点のポップアップを描画
    private static void paintPopup() {
        int elapsed = currentTime - lastCrumbleTime;
        // The popup lasts 1000 ms from lastCrumbleTime. Clearing popupValue afterwards keeps it from
        // coming back.
        if (popupValue > 0 && elapsed <= 1000) {
            graphics.setColor(0);
            drawNumber(popupValue, 104, 86, 256);
        } else
            popupValue = 0;
    }

    // 位置を示すドットを描画
    private static void paintBall() {
        int show = 1;
        if (gameState == 4 && !ballLaunched && (currentTime - stateStartTime) / 400 % 2 == 0)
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
    private static void paintPaddle() {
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
                        paddleX >> 12,
                        170,
                        33, 0);
                frameIndex = 0;
            } else {
                drawFrame(22,
                        paddleX >> 12,
                        75,
                        17, 0);
                drawFrame(26 + paddleFrames[frameIndex],
                        paddleX >> 12,
                        133,
                        17, 0);
            }
        } else {
            if(gameState == 7 || gameState == 5) {
                drawFrame(23,
                        paddleX >> 12,
                        75,
                        17, 0);
                drawFrame(26,
                        paddleX >> 12,
                        133,
                        17, 0);
            } else {
                if(gameState == 6 || gameState == 1) {
                    int offset = (currentTime - stateStartTime) / 500 % 2;
                    drawFrame(24 + offset,
                            paddleX >> 12,
                            75,
                            17, 0);
                }
            }
        }
    }

    private static void drawBricksLabel() {
        int index = -1;
        if (gameState == 1 || gameState == 0 || gameState == 2) {
            index = 0x1b;
            isBannerDirty = true;
        }
        drawLabels(index, -1);
    }

    private static int getPlayerX() {
        if(currentPose == 0)
            return 360931;
        if(currentPose == 1)
            return 345735;
        if(currentPose == 2)
            return 322941;
        if(currentPose == 3)
            return 326740;
        if(currentPose == 4)
            return 368529;
        if(currentPose == 5)
            return 360931;
        if(currentPose == 6)
            return 360931;
        return 0x000000;
    }

    private static int getPlayerTop() {
        if(currentPose == 0)
            return 247258;
        if(currentPose == 1)
            return 247258;
        if(currentPose == 2)
            return 247258;
        if(currentPose == 3)
            return 302664;
        if(currentPose == 4)
            return 251520;
        if(currentPose == 5)
            return 255782;
        if(currentPose == 6)
            return 247258;
        return 0x000000;
    }

    private static int getPoseLane() {
        if(currentPose == 1)
            return 2;
        if(currentPose == 2)
            return 1;
        if(currentPose == 3)
            return 0;
        return -1;
    }

    private static boolean isAligned(int index) {
        if(currentPose != 1 && currentPose != 2 && currentPose != 3)
            return false;
        boolean aligned = false;
        // Only poses 1 to 3 can align. The piece's centre (x plus half its width) must lie
        // between the getPlayerX value and 442610. Its lane must also match the pose: pose 1
        // maps to lane 2, pose 2 to lane 1 and pose 3 to lane 0.
        if(notePieces[index].x + (spriteWidth(index) >> 1) >= getPlayerX() && notePieces[index].x + (spriteWidth(index) >> 1) <= 442610 && notePieces[index].lane == getPoseLane())
            aligned = true;
        return aligned;
    }

    private static int getSpawnInterval() {
        // The limit drops 40 per level and floors at 300. Level 12 gives 320, and from level 13 on
        // it stays at 300.
        return max(300, 800 - level * 40);
    }

    private static int getNoteSpeed() {
        if(level <= 4)
            return 288358 + level * 11534;
        // The level 5 term continues the level 4 value: 288358 + 4 * 11534 = 334494. The cap of
        // 2306864 first applies at level 176.
        return min(334494 + (level - 4) * 11534, 2306864);
    }

    private static int getBonusScore() {
        // The bonus grows linearly with how long one pose is held, capped at 50. At level 0 the
        // limit is 800, so a 400 ms hold gives 25.
        return min(50, holdTime * 50 / getSpawnInterval());
    }

    private static final int MAX_NOTES = 100;

    private static void loadSprites() {
        noteTypes = newFilledArray(MAX_NOTES, 0);
        refWidth = 0;
        refHeight = 0;
        defaultSprite = loadBlockInts(0, 1338, 80, null);
        // computeBounds leaves its results in boundsWidth and boundsHeight, so each copy must
        // follow its own call before the next sprite is measured.
        computeBounds(defaultSprite);
        defaultWidth = boundsWidth;
        defaultHeight = boundsHeight;
        cueSprite = loadBlockInts(0, 8554, 112, null);
        computeBounds(cueSprite);
        cueWidth = boundsWidth;
        cueHeight = boundsHeight;
        alertSprite = loadBlockInts(0, 8362, 112, null);
        computeBounds(alertSprite);
        alertWidth = boundsWidth;
        alertHeight = boundsHeight;
        lifeSprite = loadBlockInts(0, 8474, 80, null);
        computeBounds(lifeSprite);
        blockSprite = loadBlockInts(0, 8762, 96, null);
        computeBounds(blockSprite);
        blockWidth = boundsWidth;
        blockHeight = boundsHeight;

        ballSprite = loadBlockInts(0, 8666, 96, null);
        computeBounds(ballSprite);
        ballWidth = boundsWidth;
        ballHeight = boundsHeight;
        refWidth = alertWidth;
        refHeight = alertHeight;
        notePieces = new Piece[MAX_NOTES];
        for(int i = 0; i < MAX_NOTES; i++) {
            Piece piece;
            (piece = new Piece()).kind = 0;
            piece.x = 0;
            piece.speed = 0;
            piece.startX = 0;
            piece.y = 0;
            piece.state = 0;
            piece.lane = 0;
            piece.span = 0;
            piece.arcType = 0;
            piece.color = 0;
            piece.period = 0;
            notePieces[i] = piece;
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
    private static void releaseNoteSprites() {
        noteTypes = null;
        defaultSprite = null;
        cueSprite = null;
        alertSprite = null;
        lifeSprite = null;
        blockSprite = null;
        ballSprite = null;
        notePieces = null;
        colorPalette = null;
    }

    private static void resetRound() {
        level = 0;
        noteScore = 0;
        noteDisplayScore = 0;
        isNewRecord = false;
        holdTime = 0;
        bounceTime = 0;
        shownBonus = 0;
        holdPower = 0;
        playStartTime = 0;
        resetPose();
        livesLeft = 3;
        loadLevel();
        gameState = 0;
        stateStartTime = currentTime;
    }

    private static void handleRoundKey(int keys) {
        if(gameState != 0 && gameState != 1 && gameState != 2 && matchesKey(keys, 131080)) {
            pauseGame();
            return;
        }
        if(gameState == 2) {
            if(matchesKey(keys, 13)) {
                pauseGame();
            } else if(matchesKey(keys, 262148)) {
                playSound(1, 1);
                playStartTime = currentTime;
                gameState = 3;
                stateStartTime = currentTime;
            }
            return;
        }
        if(gameState == 1 || gameState == 0) {
            if(matchesKey(keys, 13)) {
                pauseGame();
                return;
            }
            if(matchesKey(keys, 262148)) {
                gameState = 2;
                stateStartTime = currentTime;
            }
        }
    }

    private static boolean updateRound() {
        if(gameState == 3) {
            updateArcSound();
            int previousPose = currentPose;
            // A pose is read only 200 ms after play starts. When several keys are held, pose 2
            // wins over 1, and 1 wins over 3.
            if(currentTime - playStartTime > 200) {
                if(isKeyDown(393256)) {
                    currentPose = 2;
                } else if(isKeyDown(262180)) {
                    currentPose = 1;
                } else if(isKeyDown(262190)) {
                    currentPose = 3;
                }
            }
            // 同じ構えを続けている間だけ保持時間を加算する
            if(currentPose != 1 && currentPose != 2 && currentPose != 3 || previousPose != currentPose) {
                holdTime = 0;
                holdPower = 0;
            } else {
                holdTime += frameDelta;
                holdPower = getBonusScore();
            }
            updatePieces();
            // Play continues until every piece is cleared, or until the last piece has spawned and
            // 2400 ms have passed since the last spawn. Either case ends the round in state 6.
            if(clearedCount != noteCount && (lastActive != noteCount || currentTime - lastSpawnTime <= 2400)) {
                spawnNextNote();
                updateNotes();
            } else {
                playSound(3, 1);
                gameState = 6;
                stateStartTime = currentTime;
            }
        } else if(gameState == 0) {
            if(currentTime - stateStartTime > 1000) {
                gameState = 1;
                stateStartTime = currentTime;
            }
        } else if(gameState != 1) {
            if(gameState == 2) {
                if(currentTime - stateStartTime > 3000) {
                    playSound(1, 1);
                    playStartTime = currentTime;
                    gameState = 3;
                    stateStartTime = currentTime;
                }
            } else if(gameState == 4) {
                if(currentTime - stateStartTime > 1550) {
                    if(livesLeft <= 0) {
                        gameState = 7;
                        stateStartTime = currentTime;
                        playSound(5, 1);
                        isNewRecord = isHighScore(noteScore);
                    } else {
                        currentPose = 0;
                        gameState = 3;
                        stateStartTime = currentTime;
                    }
                }
            } else if(gameState == 5) {
                if(currentTime - stateStartTime > 0) {
                    gameState = 3;
                    stateStartTime = currentTime;
                }
            } else if(gameState == 6) {
                // During the 3000 ms of state 6, currentPose alternates between 0 and 6 every 400
                // ms.
                if((currentTime - stateStartTime) / 400 % 2 == 0) {
                    currentPose = 0;
                } else {
                    currentPose = 6;
                }
                if(currentTime - stateStartTime > 3000) {
                    if(nextLevel()) {
                        gameState = 2;
                        stateStartTime = currentTime;
                    } else {
                        gameState = 7;
                        stateStartTime = currentTime;
                    }
                }
            } else if(gameState == 7 && currentTime - stateStartTime > 3000) {
                if(isNewRecord) {
                    playSound(3, 1);
                    beginEntry(noteScore, level);
                } else {
                    scrollLine = 0;
                    newScoreRow = -1;
                    playSound(4, 1);
                }
                finishGame();
            }
        }
        repaintNeeded = true;
        return true;
    }

    private static void playNoteSound(int sound) {
        playSound(16 + sound, 1);
    }

    private static void updateArcSound() {
        if(arcSoundPlayed && currentTime - arcSoundTime >= 300) {
            arcSoundPlayed = false;
        }
    }

    // 消えていくピースのアニメーションを進め、消え終えた分だけ範囲を詰める
    private static void updatePieces() {
        if(pendingClears > 0) {
            int finished = 0;
            for(int index = firstActive; index <= lastActive; index++) {
                if(notePieces[index].state >= 13 && notePieces[index].state <= 16 || notePieces[index].state >= 17 && notePieces[index].state <= 20) {
                    // lastAnimTime is shared and reset by the first piece that steps, so at most
                    // one piece advances per 50 ms. Frames 16 and 20 jump straight to 21, the
                    // finished frame.
                    if(currentTime - lastAnimTime > 50) {
                        notePieces[index].state++;
                        if(notePieces[index].state - 1 == 16 || notePieces[index].state - 1 == 20) {
                            notePieces[index].state = 21;
                        }
                        lastAnimTime = currentTime;
                    }
                } else if(notePieces[index].state == 21) {
                    finished++;
                }
            }
            // Shrinking the range from the front by the finished count relies on the finished
            // pieces being the leading ones in firstActive..lastActive.
            pendingClears -= finished;
            firstActive += finished;
            clearedCount += finished;
        }
    }

    /**
     * state 13..16 and 17..20 are the clearing animations, and 21 marks a finished piece. lane is
     * compared with the lane of the current pose (getPoseLane).
     */
    public static final class Piece {
        public int kind;
        public int x;
        public int speed;
        public int startX;
        public int y;
        public int state;
        public int lane;
        public int span;
        public int arcType;
        public int color;
        public int period;
    }
    public static int animFrame;
    public static boolean pauseRequested;
    public static boolean needsReset;
    public static int menuOffset;
    public static int highScore;
    public static int lastScore;
    public static int totalScore;
    public static int levelsCleared;
    public static int notesCaught;
    public static int notesBounced;
    public static int notesMissed;
    public static int bestCombo;
    public static int playCount;
    public static int optionIndex;
    public static int cardIndex;

    public static int levelStartTime;

    private static void spawnNextNote() {
        // Slots past the level hold -64 from initNotes, so reaching one stops spawning. At most
        // one note is launched per getSpawnInterval() of elapsed time.
        if (lastActive <= noteCount - 1 && notePieces[lastActive].state != -64) {
            if (currentTime - lastSpawnTime > getSpawnInterval()) {
                initSprite(lastActive);
                lastActive++;
                lastSpawnTime = currentTime;
                // This reads the slot after the one just launched, so the sound announces an
                // upcoming type-5 note.
                if (notePieces[lastActive].state == 5) {
                    playNoteSound(2);
                }
            }
        }
    }

    private static void initSprite(int index) {
        if (notePieces[index].state == -3) {
            notePieces[index].x = 0;
            // The special -3 note starts at x 0 with startX (170955 + 322941) >> 3 = 61737. Its
            // period is 123474 * 5 over the lane divisor: 617370 / 360 = 1714 on lane 0, 1959 on
            // lane 1 and 1371 on lane 2.
            notePieces[index].startX = abs(-170955) + 322941 >> 3;
            notePieces[index].period = (abs(-170955) + 322941 >> 2)
                    * 5
                    / (notePieces[index].lane == 0 ? 360
                            : notePieces[index].lane == 1 ? 315 : 450);
            notePieces[index].y = 0;
            notePieces[index].speed = getNoteSpeed();
            return;
        } else {
            int type = notePieces[index].state;
            notePieces[index].speed = getNoteSpeed();
            if (type == 4 || notePieces[index].state == 3) {
                // Spans are multiples of (170955 + 322941) >> 2 = 123474: 3x is 370422, 5x is
                // 617370 and 7x is 864318. Types 3 and 4 always take the 7x span.
                notePieces[index].span = (abs(-170955) + 322941 >> 2) * 7;
            } else {
                switch (randomPositive() % 3) {
                    case 0: {
                        notePieces[index].span = (abs(-170955) + 322941 >> 2) * 3;
                        break;
                    }
                    case 1: {
                        notePieces[index].span = (abs(-170955) + 322941 >> 2) * 5;
                        break;
                    }
                    case 2: {
                        notePieces[index].span = (abs(-170955) + 322941 >> 2) * 7;
                    }
                }
            }
            // From level 7 the span doubles. The arcType 0 overrides below for states 1 and 2 run
            // later and replace the doubled value.
            if (level >= 7) {
                notePieces[index].span *= 2;
            }
            // The lane must be picked before arcType, because lane 2 forces arcType 0.
            notePieces[index].lane = pickLaneVariant(type);
            if (notePieces[index].lane == 2) {
                notePieces[index].arcType = 0;
            } else {
                notePieces[index].arcType = randomPositive() % 2;
            }
            if (notePieces[index].arcType == 0) {
                if (notePieces[index].state == 1) {
                    notePieces[index].span = (abs(-170955) + 322941 >> 2) * 7;
                } else if (notePieces[index].state == 2) {
                    notePieces[index].span = (abs(-170955) + 322941 >> 2) * 5;
                }
            }
            notePieces[index].x = -170955;
            int startOffset = computeStartOffset(notePieces[index].lane, notePieces[index].arcType, notePieces[index].span);
            // Example on lane 0, arcType 0, span 864318: the offset is 432159, startX is -170955 -
            // 432159 = -603114, and period is (322941 + 603114) / 360 = 2572.
            notePieces[index].startX = notePieces[index].x - startOffset;
            notePieces[index].period = (322941 - notePieces[index].startX)
                    / (notePieces[index].lane == 0 ? 360 : notePieces[index].lane == 1 ? 315 : 450);
            // initialY reads period through computeNoteY, so period has to be set first.
            notePieces[index].y = initialY(index);
            if (type == 5) {
                notePieces[index].color = 12388107;
            } else if (type == 4) {
                notePieces[index].color = 3394798;
            } else if (type == 3) {
                notePieces[index].color = 8323200;
            } else if (type == 2) {
                notePieces[index].color = 0;
            } else {
                // Other types draw from the first seven palette entries, so colorPalette needs at
                // least 7.
                notePieces[index].color = colorPalette[randomPositive() % 7];
            }
            return;
        }
    }

    private static void updateNotes() {
        // The range is inclusive. Hit notes (17 to 20) and missed notes (21) are not moved.
        // Capped like paintNotes: after the last spawn lastActive is one past the last note.
        for (int idx = firstActive, last = min(lastActive, noteCount - 1); idx <= last; idx++) {
            if ((notePieces[idx].state < 17 || notePieces[idx].state > 20) && notePieces[idx].state != 21) {
                // Position advances by speed * frameDelta / 1024 each frame, so speed 2048 with
                // frameDelta 50 moves 100 units.
                notePieces[idx].x += notePieces[idx].speed * frameDelta >> 10;
                if (notePieces[idx].state != 4) {
                    int type = notePieces[idx].state;
                    int divisor = 1;
                    // A period of 0 or less falls back to 1 so the phase division cannot divide by
                    // zero.
                    if (notePieces[idx].period > 0) {
                        divisor = notePieces[idx].period;
                    }
                    int arcOffset = computeNoteOffset(idx);
                    if (type == 3) {
                        // Type 3 follows an arc anchored to its lane. The radius is three times
                        // the sprite height in 4262-unit steps, and y rises from the lane base by
                        // the scaled sine.
                        int radius = spriteHeight(idx) * 3 / 4262;
                        int offset = sineTable[abs(arcOffset) / divisor % 360] * radius >> 14;
                        if (notePieces[idx].lane == 1) {
                            notePieces[idx].y = 375288 - abs(offset) * 4262;
                        } else {
                            notePieces[idx].y = 257743 - abs(offset) * 4262;
                        }
                    } else {
                        notePieces[idx].y = computeNoteY(arcOffset, idx);
                        // Phase is in degrees of the arc. The sound fires once, when a type 1, 2
                        // or 5 note at x 0 or more is within 10 degrees of 0 or 180 and arcSoundPlayed
                        // is still clear.
                        int phase = abs(arcOffset) / divisor;
                        if ((type == 1 || type == 2 || type == 5) 
                                && notePieces[idx].x >= 0 
                                && (phase % 180 <= 10 || phase % 180 >= 170)
                                && !arcSoundPlayed) {
                            arcSoundPlayed = true;
                            arcSoundTime = currentTime;
                            playNoteSound(0);
                        }
                    }
                }
                // Bounced notes and the special -3 note are only checked for leaving the board
                if (notePieces[idx].state != -3
                        && (notePieces[idx].state < 13 || notePieces[idx].state > 16)
                        && (notePieces[idx].state < 17 || notePieces[idx].state > 20)
                        && notePieces[idx].state != 21) {
                    // When a note is not aligned for a bounce, the catch box is x 442610 to 524288
                    // widened by half the sprite width, and the sprite's lower edge must reach
                    // getPlayerTop().
                    if (isAligned(idx)) {
                        // A bounce scores 15 plus the current holdPower and stamps bounceTime,
                        // which paintScore uses for the 350 ms combo highlight.
                        noteScore += 15;
                        bounceNote(idx);
                        noteScore += holdPower;
                        holdTime = 0;
                        bounceTime = currentTime;
                        shownBonus = holdPower;
                    } else if (notePieces[idx].x + (spriteWidth(idx) >> 1) >= 442610
                            && notePieces[idx].x - (spriteWidth(idx) >> 1) <= 524288
                            && notePieces[idx].y + (spriteHeight(idx) >> 1) >= getPlayerTop()) {
                        // A type-5 note in the box scores 65 plus holdPower and adds a life, up to
                        // 5. Any other note costs one, switches to state 4 and resolves the notes
                        // already on the board behind it.
                        if (notePieces[idx].state == 5) {
                            noteScore += 65;
                            noteScore += holdPower;
                            notePieces[idx].speed = 0;
                            if (notePieces[idx].state == 5 && livesLeft < 5) {
                                livesLeft++;
                            }
                            markNoteHit(idx);
                            playNoteSound(3);
                        } else {
                            vibrate(400);
                            livesLeft--;
                            currentPose = 4;
                            gameState = 4;
                            stateStartTime = currentTime;
                            markNoteHit(idx);
                            expireNotesFrom(idx + 1);
                            playNoteSound(4);
                        }
                        // The hold ends with the catch, after a type-5 note has scored it.
                        holdPower = 0;
                        holdTime = 0;
                    } else if (notePieces[idx].x >= 638258) {
                        markNoteMissed(idx);
                        gameState = 5;
                        stateStartTime = currentTime;
                        if (notePieces[idx].state != -3) {
                            holdTime = 0;
                            holdPower = 0;
                        }
                    }
                } else if (notePieces[idx].x >= 638258) {
                    markNoteMissed(idx);
                    gameState = 5;
                    stateStartTime = currentTime;
                    if (notePieces[idx].state != -3 && notePieces[idx].state != 21) {
                        holdTime = 0;
                        holdPower = 0;
                    }
                }
            }
        }
    }

    private static void expireNotesFrom(int start) {
        // This walks forward from start and stops at the first note still at x 0 or less, or at a
        // -3 note. Notes after that keep their state.
        for (int i = start; i <= min(lastActive, noteCount - 1); i++) {
            if (notePieces[i].x <= 0) {
                return;
            }
            if (notePieces[i].state != -3) {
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
        int offset;
        if (notePieces[index].x > 0) {
            offset = abs(notePieces[index].startX) + notePieces[index].x;
        } else {
            offset = abs(notePieces[index].startX) - abs(notePieces[index].x);
        }
        return offset;
    }

    private static int computeNoteY(int offset, int index) {
        // Amplitude is truncated to whole 4262-unit steps: 245962 / 4262 = 57 for arcType 0 and
        // 128417 / 4262 = 30 otherwise.
        int amplitude = (notePieces[index].arcType == 0 ? 245962 : 128417) / 4262;
        int phase = 0;
        if (notePieces[index].period > 0) {
            phase = abs(offset) / notePieces[index].period;
        }
        // Phase wraps at 360. A table entry of 16384 at arcType 0 lifts y by 57 * 4262 = 242934
        // above 503705.
        return 503705 - abs(sineTable[phase % 360] * amplitude >> 14) * 4262;
    }

    /**
     * Hit and missed notes each bump pendingClears once. bounceNote bumps it too, so a bounced note
     * that later leaves the board counts twice.
     */
    private static void markNoteHit(int index) {
        notePieces[index].state = 17;
        pendingClears++;
    }

    private static void markNoteMissed(int index) {
        notePieces[index].state = 21;
        pendingClears++;
    }

    /**
     * This undoes this frame's advance before reversing, so the note leaves from where it stood.
     * State 13 keeps it out of later catch and bounce checks.
     */
    private static void bounceNote(int index) {
        notePieces[index].state = 13;
        notePieces[index].x -= notePieces[index].speed * frameDelta >> 10;
        notePieces[index].speed = -notePieces[index].speed;
        pendingClears++;
        playNoteSound(1);
    }

    /**
     * Sizes scale as 16384 * pixels / refHeight (refWidth for width), so both must be non-zero.
     * Types other than 2 to 5 use the fallback size.
     */
    private static int spriteHeight(int index) {
        int n;
        if ((n = notePieces[index].state) == 4) {
            n = ballHeight;
        } else if (n == 5) {
            n = alertHeight;
        } else if (n == 3) {
            n = blockHeight;
        } else if (n == 2) {
            n = cueHeight;
        } else {
            n = defaultHeight;
        }
        return 16384 * n / refHeight;
    }

    private static int spriteWidth(int index) {
        int n;
        if ((n = notePieces[index].state) == 4) {
            n = ballWidth;
        } else if (n == 5) {
            n = alertWidth;
        } else if (n == 3) {
            n = blockWidth;
        } else if (n == 2) {
            n = cueWidth;
        } else {
            n = defaultWidth;
        }
        return 16384 * n / refWidth;
    }

    private static boolean nextLevel() {
        // level is incremented even when the limit is reached, so after a false return it stays at
        // 99 and no level is loaded.
        if (++level >= 99) {
            return false;
        } else {
            resetPose();
            loadLevel();
            return true;
        }
    }

    private static void resetPose() {
        currentPose = 0;
        return;
    }

    private static void loadLevel() {
        // Levels from 5 on share one record. Each record is three indexInts ints: level 0 reads
        // 151 to 153, and level 5 and above read 166 to 168.
        int levelIndex = min(level, 5);
        int tripleIndex = levelIndex + 26;
        int levelOffset = (tripleIndex << 1) + tripleIndex;
        int[] levelNotes = loadBlockInts(indexInts[73 + levelOffset], indexInts[74 + levelOffset], indexInts[75 + levelOffset], null);
        // noteCount takes copyArray's result and bounds every note loop. initNotes writes that many
        // slots, so notePieces must hold at least max(100, noteCount).
        noteCount = copyArray(levelNotes, noteTypes);
        levelStartTime = currentTime;
        // bonusNoteCount counts type-5 notes inside initNotes, so it has to be cleared before that
        // call.
        bonusNoteCount = 0;
        lastActive = 0;
        firstActive = 0;
        clearedCount = 0;
        lastSpawnTime = currentTime;
        pendingClears = 0;
        lastAnimTime = 0;
        initNotes();
        holdPower = 0;
        shownBonus = 0;
    }

    private static void initNotes() {
        // All 100 slots are marked -64 first, so spawnNextNote sees an unused slot as the end of
        // the level.
        for (int i = 0; i < MAX_NOTES; i++) {
            notePieces[i].state = -64;
        }
        for (int i = 0; i < noteCount; i++) {
            int type;
            // -1 picks a random type from 1 to 5 and -2 one from 1 to 4. From the third type-5
            // note on, the type is rerolled from 1 to 4, so a level holds at most two.
            if ((type = noteTypes[i]) == -1) {
                type = 1 + randomPositive() % 5;
            } else if (type == -2) {
                type = 1 + randomPositive() % 4;
            }
            if (type == 5) {
                bonusNoteCount++;
                if (bonusNoteCount > 2) {
                    type = 1 + randomPositive() % 4;
                }
            }
            notePieces[i].state = type;
            // kind keeps the spawn type after state moves to 13, 17 or 21. Sprite choice and
            // shading read it.
            notePieces[i].kind = type;
            notePieces[i].x = -170955;
            notePieces[i].startX = notePieces[i].x;
            notePieces[i].y = 503705;
            notePieces[i].speed = 0;
            notePieces[i].lane = 0;
            notePieces[i].span = 0;
            notePieces[i].arcType = 0;
            notePieces[i].color = 0;
        }
        return;
    }

    /**
     * Types 3 and 4 sit at their lane's fixed y. Every other type starts on its arc at the current
     * offset.
     */
    private static int initialY(int index) {
        if (notePieces[index].state == 4 || notePieces[index].state == 3) {
            return laneYFor(notePieces[index].lane);
        }
        return computeNoteY(computeNoteOffset(index), index);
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
    private static int computeStartOffset(int lane, int arcType, int span) {
        if (lane == 0 && arcType == 0) {
            return span >> 1;
        }
        if (lane == 0) {
            return 0;
        }
        if (lane == 1 && arcType == 0) {
            return span >> 3;
        }
        if (lane == 1 && arcType == 1) {
            return span >> 1;
        }
        if (lane == 2) {
            return span >> 1;
        }
        return 0;
    }

    private static int laneYFor(int lane) {
        int laneY = 0;
        if (lane == 0) {
            laneY = 503705;
        } else if (lane == 1) {
            laneY = 375288;
        } else if (lane == 2) {
            laneY = 257743;
        }
        // Groups other than 0 to 2 give y 0.
        return laneY;
    }

    /**
     * Paint order sets the layering: background, player (except in state 0), notes (except in
     * state 6), score, then the overlay for the state.
     */
    private static void paintNoteGame() {
        paintBackground();
        if (gameState != 0) {
            paintPlayer();
        }
        if (gameState != 6) {
            paintNotes();
        }
        paintScore();
        if (gameState != 3) {
            if (gameState == 0) {
                // The player slides in from the right: its x offset runs from
                // 208 - getPlayerX() / 3799 down to 0 over the first 1000 ms after stateStartTime
                // and keeps moving past that.
                int offset = 208 - getPlayerX() / 3799;
                paintPlayerAt(offset - (currentTime - stateStartTime) * offset / 1000);
            } else if (gameState == 1) {
                paintControlHints();
            } else if (gameState == 2) {
                if (level <= 0) {
                    graphics.setColor(882959);
                    drawCountdown(3000);
                } else {
                    graphics.setColor(0);
                    drawRoundNumber(level + 1, 1000);
                }
            } else if (gameState == 4) {
                // Blink pattern: visible from 0 to 400 ms and from 800 to 1200 ms after stateStartTime,
                // hidden in between, and gone after 1550 ms.
                if (currentTime - stateStartTime <= 1550 && (currentTime - stateStartTime) / 400 % 2 == 0) {
                    drawOutlinedFrame(104, 87, 6);
                }
            } else if (gameState != 5) {
                if (gameState == 6) {
                    if (currentTime - stateStartTime <= 1550 && (currentTime - stateStartTime) / 400 % 2 == 0) {
                        drawFrameOnWhite(104, 87, 5);
                    }
                } else if (gameState == 7
                        && currentTime - stateStartTime <= 1550
                        && (currentTime - stateStartTime) / 400 % 2 == 0) {
                    drawOutlinedFrame(104, 87, 6);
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
        drawGradientShape(104, 87, 5, 0);
        graphics.setColor(4245322);
        graphics.fillRect(27, 140, 154, 24);
    }

    private static void paintNotes() {
        // spawnNextNote can leave lastActive equal to noteCount, one past the last note, so the
        // loop is capped.
        int last = min(lastActive, noteCount - 1);
        for (int idx = firstActive; idx <= last; idx++) {
            if (notePieces[idx].state == 21 || notePieces[idx].state == -3) {
                continue;
            }
            int flash = 0;
            if (notePieces[idx].state >= 13 && notePieces[idx].state <= 16) {
                // Bounced states 13 to 16 flash by (state - 10) * 4, so state 13 gives 12.
                flash = notePieces[idx].state - 10 << 2;
            }
            int drawX = 35 + notePieces[idx].x / 3799;
            int drawY = 25 + notePieces[idx].y / 4262;
            int cols = spriteWidth(idx) / 3799;
            int[] sprite = spriteFor(notePieces[idx].kind);
            int shade = notePieces[idx].state;
            if (notePieces[idx].state >= 13 && notePieces[idx].state <= 16) {
                shade = notePieces[idx].kind;
            }
            if (shade == 5) {
                if ((currentTime - stateStartTime) / 400 % 2 == 0) {
                    graphics.setColor(16753571);
                } else {
                    graphics.setColor(12388107);
                }
            } else if (notePieces[idx].state >= 17 && notePieces[idx].state <= 20) {
                if (notePieces[idx].kind == 5) {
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
                if (notePieces[idx].kind == 3) {
                    cols++;
                }
            } else {
                graphics.setColor(notePieces[idx].color);
            }
            // A hit type-5 note grows by four columns, and its stored y is cut to 70% on every
            // repaint. An unhit one is drawn one column narrower.
            if (notePieces[idx].kind == 5) {
                if (shade == notePieces[idx].kind) {
                    cols--;
                } else {
                    cols += 4;
                    notePieces[idx].y = notePieces[idx].y * 70 / 100;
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

    private static void paintPlayer() {
        paintPlayerAt(0);
    }

    /**
     * The frame is 31 + currentPose for currentPose 0 to 6. Other values draw nothing.
     */
    private static void paintPlayerAt(int offset) {
        if (currentPose == 0) {
            drawFrame(31, 35 + getPlayerX() / 3799 + offset, 83, 20, 0);
        } else if (currentPose == 1) {
            drawFrame(32, 35 + getPlayerX() / 3799 + offset, 83, 20, 0);
        } else if (currentPose == 2) {
            drawFrame(33, 35 + getPlayerX() / 3799 + offset, 83, 20, 0);
        } else if (currentPose == 3) {
            drawFrame(34, 35 + getPlayerX() / 3799 + offset, 96, 20, 0);
        } else if (currentPose == 4) {
            drawFrame(35, 35 + getPlayerX() / 3799 + offset, 84, 20, 0);
        } else if (currentPose == 5) {
            drawFrame(36, 35 + getPlayerX() / 3799 + offset, 85, 20, 0);
        } else if (currentPose == 6) {
            drawFrame(37, 35 + getPlayerX() / 3799 + offset, 83, 20, 0);
        }
    }

    private static void paintScore() {
        // The score blinks for two seconds after a level is loaded
        boolean canDrawScore = true;
        if (gameState == 3 || gameState == 2) {
            if (currentTime - levelStartTime <= 2000) {
                int blinkInterval = 400;
                if ((currentTime - levelStartTime) / blinkInterval % 2 == 0) {
                    canDrawScore = false;
                }
            }
        }
        if (canDrawScore) {
            // The shown score closes a third of the gap per frame, at least 1, and never
            // overshoots, so a gap of 90 moves 30, then 20. It does not follow a falling
            // noteScore.
            int diff = noteScore - noteDisplayScore;
            if (diff > 0) {
                int step = diff / 3;
                int val2 = 1;
                if (step > 0) {
                    val2 = step;
                }
                noteDisplayScore += val2;
            }
            int paddingX = 0;
            int x = 35;
            int y = 29;
            int scale = 256;
            // In state 7 with isNewRecord, the score slides over 3000 ms toward the right at double
            // scale. It is clamped to x 174 minus 16 px per digit of noteScore and to y 70.
            if (gameState == 7 && isNewRecord) {
                int bonusLen = new StringBuffer().append(noteScore).toString().length() * 16;
                int newX = 35 + (currentTime - stateStartTime) * (174 - (bonusLen + paddingX) - 35) / 3000;
                int newY = 29 + (currentTime - stateStartTime) * 41 / 3000;
                int bonusLen2 = new StringBuffer().append(noteScore).toString().length() * 16;
                x = min(174 - (bonusLen2 + paddingX), newX);
                y = min(70, newY);
                scale = 512;
            }
            // advance is 8 at scale 256 and 16 at scale 512.
            int advance = scale >> 8 << 3;
            graphics.setColor(0);
            drawNumberSpaced(noteDisplayScore, x, y, scale, advance);
        }
        boolean canDrawHP = true;
        if (gameState == 4 && (currentTime - stateStartTime) / 400 % 2 == 0) {
            canDrawHP = false;
        }
        if (canDrawHP) {
            graphics.setColor(16711680);
            // One segment fewer than livesLeft is drawn.
            for (int k = 0; k < livesLeft - 1; k++) {
                // Draw HP bar segments
                drawSprites(173 - k * 12 - 4, 29, lifeSprite, 0, lifeSprite.length, 512, 0);
            }
        }
        boolean canDrawCombo = true;
        // The combo number is shown only in states 3, 4 and 5.
        if (gameState != 4 && gameState != 5 && gameState != 3) {
            canDrawCombo = false;
        }
        if (canDrawCombo) {
            int zoom = 1;
            measureNumber(shownBonus);
            int numX = 153;
            int numY = 25 + getPlayerTop() / 4262 - 5 - 4;
            // For 350 ms after a bounce the combo is drawn black at double size. After that it is
            // resynced to holdPower.
            if (currentTime - bounceTime <= 350) {
                graphics.setColor(0);
                zoom = 2;
                numX -= 8;
            } else {
                graphics.setColor(882959);
                shownBonus = holdPower;
            }
            if (shownBonus > 0) {
                if (shownBonus < 10) {
                    drawNumber(shownBonus, numX + (zoom << 3), numY, zoom << 8);
                } else {
                    drawNumber(shownBonus, numX, numY, zoom << 8);
                }
            }
        }
    }

    private static void paintControlHints() {
        // Hints show only on the odd 400 ms phases, so they blink.
        if ((currentTime - stateStartTime) / 400 % 2 != 0) {
            int digit1 = keyToDigit(17);
            int digit2 = keyToDigit(19);
            int digit3 = keyToDigit(18);
            int valid = 0;
            // A -1 from any of the three keys hides all three digits.
            if (digit1 != -1 && digit2 != -1 && digit3 != -1) {
                valid = 1;
            }
            int top;
            int y = (top = getPlayerTop() >> 12) + (152 - top >> 1);
            int x1 = 35 + getPlayerX() / 3799 - 8 + 2;
            if (valid != 0) {
                graphics.setColor(0);
                graphics.fillRect(x1, y - 8, 12, 14);
                graphics.setColor(16777215);
                drawNumber(digit1, x1 + 1, y, 256);
            }
            graphics.setColor(0);
            drawSprites(x1, y, leftArrowShape, 0, leftArrowShape.length, 512, 0);
            // x2 and x3 both sit midway between getPlayerX() and 524288, scaled to pixels.
            int x2 = 35 + (getPlayerX() + (524288 - getPlayerX() >> 1)) / 3799;
            if (valid != 0) {
                graphics.setColor(0);
                graphics.fillRect(x2 - 6 - 2, top, 14, 16);
                graphics.setColor(16777215);
                drawNumber(digit2, x2 - 6, top + 8, 256);
            }
            graphics.setColor(0);
            drawSprites(x2, top, upArrowShape, 0, upArrowShape.length, 512, 0);
            int x3 = 35 + (getPlayerX() + (524288 - getPlayerX() >> 1)) / 3799;
            if (valid != 0) {
                graphics.setColor(0);
                graphics.fillRect(x3 - 6 - 2, 136, 14, 16);
                graphics.setColor(16777215);
                drawNumber(digit3, x3 - 6, 144, 256);
            }
            graphics.setColor(0);
            drawSprites(x3, 152, downArrowShape, 0, downArrowShape.length, 512, 0);
        }
    }
	public static int[] sharedTable;
	public static int sharedCount;
	public static final byte[] pngIend = "IEND".getBytes();
	public static final byte[] pngIdat = "IDAT".getBytes();
	public static byte[] chunkBuffer = new byte[4096];
	public static byte[] resourceData = new byte[44876];
	public static int resourceLength;
	public static Image[] images = new Image[64];
	public static int activeImage = -1;
	public static boolean pendingAction;
	public static boolean[] keyFlags = new boolean[20];
	public static int screenState;
	public static int targetScore;
	public static int animStartX;
	public static int maxColumn;
	public static int maxRow;
	public static int moveStart;
	public static int moveEnd;
	public static int maxLevel;
	public static int lowIndex;
	public static int highIndex;
	public static int rowOffset;
	public static int columnOffset;
	public static int cellWidth;
	public static int cellHeight;
	public static int bonusPoints;
	public static int spark1X;
	public static int spark1Y;
	public static int spark2X;
	public static int spark2Y;
	public static int[] sparkDirections;
	public static int leftArmPhase;
	public static boolean leftArmUp;
	public static boolean rightArmUp;
	public static boolean leftArmHit;
	public static boolean rightArmHit;
	public static int armStepTime;
	public static int cornerX;
	public static int cornerY;
	public static boolean digitBlinkOn;
	public static int digitBlinkTime;
	public static int cornerLitTime;
	public static int cornerScale;
	public static int[] cornerOuterShape;
	public static int[] cornerInnerShape;
	public static int[] particleRestX;
	public static int[] particleRestY;
	public static int[] particleColors;
	public static int[] particleStartTimes;
	public static int figureState;
	public static int figureFrame;
	public static int figureFrameTime;
	public static int hitAnimStart;
	public static int failAnimStart;
	public static int stateAfterFail;
	public static int sparkStartTime;
	public static boolean sparksShown;
	public static boolean leftSwing;
	public static int runStartTime;
	public static int cornersStateStart;
	public static int cornersScore;
	public static int timerBarWidth;
	public static int msPerBarPixel;
	public static int barBlinkTime;
	public static int barFillColor;
	public static int barBorderColor;
	public static boolean[] cornerLit;
	public static int lastLitCorner;
	public static int shakeX;
	public static int shakeY;
	public static int sceneSlideY;
	public static int modeStartTime;
	public static int markerState;
	public static int markerSpeed;
	public static int takeOffFlashTime;
	public static int blinkTime;
	public static int[] markScores;
	public static int[] markPositions;
	public static int takeOffBoxX;
	public static int missBoxX;
	public static int[] jumperRopeShape;
	public static int[] jumperPeakShape;
	public static int[] jumperLandShape;
	public static int[] jumperRiseShape;
	public static int[] jumperFallShape;
	public static int[] firstSkyShape;
	public static int[] secondSkyShape;
	public static boolean labelShown;

	private static void drawNotesLabel() {
		int labelIndex = -1;
		if(gameState == 1) {
			labelIndex = 27;
			labelShown = true;
		}

		drawLabels(labelIndex, -1);
	}

	/**
	 * Sizes match the loops elsewhere: 4 corners, 30 particle slots, and 6 coordinates for the
	 * three sparks.
	 */
	private static void allocateTables() {
		cornerOuterShape = loadBlockInts(0, 8858, 48, null);
		cornerInnerShape = loadBlockInts(0, 8906, 64, null);
		cornerLit = new boolean[4];
		sparkDirections = new int[6];
		particleRestX = new int[30];
		particleRestY = new int[30];
		particleColors = new int[30];
		particleStartTimes = new int[30];
		particleFlying = new boolean[30];
	}

	/**
	 * After this, paintCornersGame, updateFigure and the start methods fail until allocateTables runs
	 * again.
	 */
	private static void releaseTables() {
		cornerLit = null;
		cornerOuterShape = null;
		cornerInnerShape = null;
		sparkDirections = null;
		particleRestX = null;
		particleRestY = null;
		particleColors = null;
		particleFlying = null;
		particleStartTimes = null;
	}

	private static void resetCornersShake() {
		shakeX = 0;
		shakeY = 0;
		msPerBarPixel = 379;
	}

	private static void initCorners() {
		allocateTables();
		startTitle();
		// msPerBarPixel must be set before a run: updateCornersTimer divides by it.
		resetCornersShake();
	}

	private static void releaseState() {
		releaseTables();
	}

	private static void handleCornersKey(int key) {
		// On the title screen this exit combination only counts together with action 13.
		if(matchesKey(key, 131080) && (gameState != 3 || matchesKey(key, 13))) {
			pauseGame();
			return;
		}

		if(gameState == 1) {
			// Keys are ignored while the failure animation runs or while either side is mid-swing
			// (phases 1 and 2).
			if(figureState != 3 && leftArmPhase != 1 && rightArmPhase != 1 && leftArmPhase != 2 && rightArmPhase != 2) {
				if(leftArmPhase == 0 || leftArmPhase == 3 && !leftArmHit) {
					if(matchesKey(key, 72)) {
						swingLeftArm(true);
					} else if(matchesKey(key, 75)) {
						swingLeftArm(false);
					}
				}

				if(rightArmPhase == 0 || rightArmPhase == 3 && !rightArmHit) {
					if(matchesKey(key, 74)) {
						swingRightArm(true);
					} else if(matchesKey(key, 77)) {
						swingRightArm(false);
					}
				}
			}

			return;
		}

		if(gameState == 0) {
			if(matchesKey(key, 262148) || matchesKey(key, 72) || matchesKey(key, 75) || matchesKey(key, 74) || matchesKey(key, 77)) {
				playSound(7, 1);
				startRun();
			}

			return;
		}

		if(gameState == 3) {
			if(matchesKey(key, 13)) {
				pauseGame();
				return;
			}

			if(matchesKey(key, 262148) || matchesKey(key, 72) || matchesKey(key, 75) || matchesKey(key, 74) || matchesKey(key, 77)) {
				startCornersRound();
			}
		}
	}

	private static boolean updateCorners() {
		if(gameState == 3) {
			slideSceneUp();
		} else if(gameState == 0) {
			// The countdown starts the run by itself after 3000 ms if no key did it first.
			if(currentTime - cornersStateStart > 3000) {
				playSound(7, 1);
				startRun();
			}
		} else if(gameState == 1) {
			updateFigure();
			if(currentTime - armStepTime > 75 && figureState != 3) {
				stepArm(true);
				stepArm(false);
				armStepTime = currentTime;
			}

			updateCornersTimer();
		} else if(gameState == 2) {
			slideSceneDown();
			// The result screen waits 2000 ms before resetting and returns false so the caller can
			// tell this frame ended the round.
			if(currentTime - cornersStateStart >= 2000) {
				if(isHighScore(cornersScore)) {
					playSound(3, 1);
					beginEntry(cornersScore, 0);
				} else {
					scrollLine = 0;
					newScoreRow = -1;
					playSound(4, 1);
				}

				finishGame();
				repaintNeeded = false;
				return false;
			}
		}

		repaintNeeded = true;
		return true;
	}

	private static void slideSceneUp() {
		int elapsed;
		if((elapsed = currentTime - cornersStateStart) < 1000) {
			// Slides the board in from 142 px down to 0 over one second: 605204 / 4262 is exactly
			// 142, and 605 per ms removes nearly all of it by 1000 ms (204 / 4262 rounds to 0).
			sceneSlideY = (605204 - elapsed * 605) / 4262;
			return;
		}

		sceneSlideY = 0;
	}

	private static void slideSceneDown() {
		int elapsed;
		if((elapsed = currentTime - cornersStateStart) < 1000) {
			// This reduces to elapsed * 605 / 4262, the reverse slide from 0 toward 142 px; at 500
			// ms it gives 302500 / 4262 = 70.
			sceneSlideY = (605204 - (605204 - elapsed * 605)) / 4262;
			return;
		}

		sceneSlideY = 142;
	}

	private static void paintCornersGame() {
		int color = graphics.getColor();
		if(figureState == 3) {
			graphics.setColor(16711680);
			graphics.fillRect(27, 10, 154, 154);
		} else {
			drawBoard();
		}

		if(gameState != 2) {
			for(int corner = 0; corner < 4; ++corner) {
				if(cornerLit[corner]) {
					int digit;
					if(corner == 0) {
						cornerX = 44;
						cornerY = 35;
						digit = keyToDigit(72);
					} else if(corner == 1) {
						cornerX = 166;
						cornerY = 35;
						digit = keyToDigit(74);
					} else if(corner == 2) {
						cornerX = 44;
						cornerY = 131;
						digit = keyToDigit(75);
					} else {
						cornerX = 166;
						cornerY = 131;
						digit = keyToDigit(77);
					}

					if(figureState == 3) {
						graphics.setColor(15977860);
					} else {
						graphics.setColor(14509602);
					}

					int shownFor;
					// A corner is drawn with 4 << 8 for its first 300 ms after lighting, then 3 <<
					// 8; resetLitCorner restores the 4.
					if((shownFor = currentTime - cornerLitTime) >= 300) {
						cornerScale = 3;
					}

					drawSprites(cornerX, cornerY, cornerOuterShape, 0, cornerOuterShape.length, cornerScale << 8, 0);
					graphics.setColor(11162880);
					drawSprites(cornerX, cornerY, cornerInnerShape, 0, cornerInnerShape.length, cornerScale << 8, 0);
					// The key digit only starts blinking 2 s after the corner lit, toggling every
					// 400 ms.
					if(shownFor >= 2000) {
						if(currentTime - digitBlinkTime >= 400) {
							digitBlinkOn = !digitBlinkOn;
							digitBlinkTime = currentTime;
						}

						if(digitBlinkOn) {
							graphics.setColor(16777215);
							if(digit > -1) {
								drawNumber(digit, cornerX - 4, cornerY, 256);
							}
						}
					}
				}
			}
		}

		// sceneSlideY shifts the figure, its arms, particles and sparks vertically so they slide during the
		// title and result transitions; shakeX and shakeY add the shake offsets.
		drawFrame(38, 65 + shakeX, 61 + shakeY + sceneSlideY, 20, 0);
		int bodyX = 87 + shakeX;
		int bodyY = 50 + shakeY + sceneSlideY;
		if(gameState == 0) {
			if(currentTime - figureFrameTime > 100) {
				++figureFrame;
				if(figureFrame > 5) {
					figureFrame = 0;
				}

				figureFrameTime = currentTime;
			}
		} else if(figureState == 1) {
			if(leftSwing) {
				figureFrame = 0;
			} else {
				figureFrame = 2;
			}
		}

		drawFrame(39 + figureFrame, bodyX, bodyY, 20, 0);

		// Particle positions are fixed-point; dividing by 3799 / 4262 gives screen pixels.
		for(int i = 0; i < 30; ++i) {
			if(particleRestX[i] > 0) {
				graphics.setColor(particleColors[i]);
				if(particleFlying[i]) {
					// A flying particle starts at 395096 / 358541 (exactly 104 px across, about 84 px
					// down) and closes one thousandth of the distance per ms, so it reaches its
					// stored resting point after 1000 ms, less the truncation in stepX and stepY.
					int distX = 395096 - particleRestX[i];
					int distY = 358541 - particleRestY[i];
					int stepX = distX / 1000;
					int stepY = distY / 1000;
					int age = currentTime - particleStartTimes[i];
					int particleX = 395096 - age * stepX;
					int particleY = 358541 - age * stepY;
					if(age >= 1000) {
						particleFlying[i] = false;
						graphics.fillRect(particleRestX[i] / 3799 + shakeX, particleRestY[i] / 4262 + shakeY + sceneSlideY, 2, 2);
					} else {
						graphics.fillRect(particleX / 3799, particleY / 4262 + sceneSlideY, 2, 2);
					}
				} else {
					graphics.fillRect(particleRestX[i] / 3799 + shakeX, particleRestY[i] / 4262 + shakeY + sceneSlideY, 2, 2);
				}
			}
		}

		int armX = 118 + shakeX;
		int armY = 69 + shakeY + sceneSlideY;
		int armFrame = 0;
		if(rightArmPhase == 1 || rightArmPhase == 2) {
			if(rightArmUp) {
				armX = 128 + shakeX;
				armY = 32 + shakeY + sceneSlideY;
				armFrame = 1;
			} else {
				armX = 127 + shakeX;
				armY = 69 + shakeY + sceneSlideY;
				armFrame = 2;
			}
		} else if(rightArmPhase == 3 || rightArmPhase == 4) {
			armX = 91 + shakeX;
			armY = 69 + shakeY + sceneSlideY;
			armFrame = 3;
		}

		drawFrame(45 + armFrame, armX, armY, 20, 4);
		armX = 43 + shakeX;
		armY = 69 + shakeY + sceneSlideY;
		armFrame = 0;
		if(leftArmPhase == 1 || leftArmPhase == 2) {
			if(leftArmUp) {
				armX = 32 + shakeX;
				armY = 32 + shakeY + sceneSlideY;
				armFrame = 1;
			} else {
				armX = 30 + shakeX;
				armY = 69 + shakeY + sceneSlideY;
				armFrame = 2;
			}
		} else if(leftArmPhase == 3 || leftArmPhase == 4) {
			armX = 62 + shakeX;
			armY = 69 + shakeY + sceneSlideY;
			armFrame = 3;
		}

		drawFrame(45 + armFrame, armX, armY, 20, 0);
		// Once the result slide brings the score down to y 77 it is drawn at double scale and
		// moved left to stay centred.
		if(gameState != 3 && gameState != 0) {
			int scale = 1;
			int scoreY = 45;
			int scoreX = 96;
			if(cornersScore < 10) {
				scoreX = 100;
			}

			if(gameState == 2) {
				scoreY = 45 + sceneSlideY;
				if(scoreY >= 77) {
					scoreY = 77;
					if(cornersScore >= 10) {
						scoreX = 88;
					} else {
						scoreX = 96;
					}

					scale = 2;
				}
			}

			graphics.setColor(16777215);
			drawNumber(cornersScore, scoreX, scoreY, scale << 8);
		}

		if(gameState == 1 || gameState == 2) {
			// In the last 10 s of a 30 s run the timer bar alternates its two colors every 400 ms.
			if(currentTime - runStartTime >= 20000 && currentTime - barBlinkTime >= 400) {
				if(barFillColor == 16777215) {
					barFillColor = 16711680;
					barBorderColor = 16711680;
				} else {
					barFillColor = 16777215;
					barBorderColor = 16777215;
				}

				barBlinkTime = currentTime;
			}

			if(gameState == 2) {
				barFillColor = 16711680;
				barBorderColor = 16711680;
			}

			graphics.setColor(barFillColor);
			graphics.fillRect(65, 25, timerBarWidth, 10);
			graphics.setColor(barBorderColor);
			graphics.drawRect(65, 25, 79, 10);

			for(int border = 1; border < 2; ++border) {
				graphics.drawRect(65 + border, 25 + border, 79 - 2 * border, 10 - 2 * border);
			}
		}

		if(sparksShown) {
			graphics.setColor(16777215);
			graphics.fillRect(spark1X / 3799, spark1Y / 4262 + sceneSlideY, 2, 2);
			graphics.fillRect(spark2X / 3799, spark2Y / 4262 + sceneSlideY, 2, 2);
			graphics.fillRect(spark3X / 3799, spark3Y / 4262 + sceneSlideY, 2, 2);
		}

		if(gameState == 3) {
			graphics.setColor(14509602);
			drawSprites(44, 35, cornerOuterShape, 0, cornerOuterShape.length, 768, 0);
			drawSprites(166, 35, cornerOuterShape, 0, cornerOuterShape.length, 768, 0);
			drawSprites(44, 131, cornerOuterShape, 0, cornerOuterShape.length, 768, 0);
			drawSprites(166, 131, cornerOuterShape, 0, cornerOuterShape.length, 768, 0);
			graphics.setColor(11162880);
			drawSprites(44, 35, cornerInnerShape, 0, cornerInnerShape.length, 768, 0);
			drawSprites(166, 35, cornerInnerShape, 0, cornerInnerShape.length, 768, 0);
			drawSprites(44, 131, cornerInnerShape, 0, cornerInnerShape.length, 768, 0);
			drawSprites(166, 131, cornerInnerShape, 0, cornerInnerShape.length, 768, 0);
			if(currentTime - digitBlinkTime >= 400) {
				digitBlinkOn = !digitBlinkOn;
				digitBlinkTime = currentTime;
			}

			if(digitBlinkOn) {
				graphics.setColor(16777215);
				int topLeftDigit;
				if((topLeftDigit = keyToDigit(72)) >= 0) {
					drawNumber(topLeftDigit, 40, 35, 256);
				}

				int topRightDigit;
				if((topRightDigit = keyToDigit(74)) >= 0) {
					drawNumber(topRightDigit, 162, 35, 256);
				}

				int bottomLeftDigit;
				if((bottomLeftDigit = keyToDigit(75)) >= 0) {
					drawNumber(bottomLeftDigit, 40, 131, 256);
				}

				int bottomRightDigit;
				if((bottomRightDigit = keyToDigit(77)) >= 0) {
					drawNumber(bottomRightDigit, 162, 131, 256);
				}
			}
		}

		if(gameState == 0) {
			graphics.setColor(16777215);
			drawCountdown(3000);
		}

		// The caller's color is restored because every branch above changes it.
		graphics.setColor(color);
		isDirty = false;
	}

	private static void lightRandomCorner() {
		int pick;
		// Rerolls until the pick differs from the last target, so the same corner is never chosen
		// twice in a row; lastLitCorner is -1 after a reset, so any first pick is accepted.
		for(pick = randomPositive() % 4; pick == lastLitCorner; pick = randomPositive() % 4) {
			;
		}

		lastLitCorner = pick;
		cornerLit[pick] = true;
		// paintCornersGame sets cornerX and cornerY again for each lit corner before it reads them.
		if(cornerLit[0]) {
			cornerX = 44;
			cornerY = 35;
		} else if(cornerLit[1]) {
			cornerX = 166;
			cornerY = 35;
		} else if(cornerLit[2]) {
			cornerX = 44;
			cornerY = 131;
		} else {
			cornerX = 166;
			cornerY = 131;
		}

		hitLock = 2;
		resetLitCorner();
	}

	private static void resetLitCorner() {
		digitBlinkOn = false;
		digitBlinkTime = currentTime;
		cornerLitTime = currentTime;
		cornerScale = 4;
		hitLock = 0;
	}

	private static void darkenCorner(int hitCorner) {
		digitBlinkOn = false;
		digitBlinkTime = currentTime;
		cornerLit[hitCorner] = false;
		hitLock = 1;
		playSound(22, 1);
	}

	private static void resetFigure() {
		sparksShown = false;
		figureFrame = 5;
		figureState = 0;
	}

	private static void startSwingPose(boolean leftSide) {
		leftSwing = leftSide;
		figureState = 1;
	}

	/**
	 * Only a hit that scores spawns 0..3 particles and adds to the score; a call with false just
	 * replays the hit animation.
	 */
	private static void startHitAnim(boolean scored) {
		if(scored) {
			++cornersScore;

			for(int remaining = randomPositive() % 4; remaining >= 1; --remaining) {
				int slot = -1;

				// A negative x marks a free slot; startCornersRound and startTitle set all 30 to -1.
				for(int i = 0; i < 30; ++i) {
					if(particleRestX[i] < 0) {
						slot = i;
						break;
					}
				}

				// With all 30 slots in use a random one is overwritten, and its flight flag is
				// cleared before the new values go in.
				if(slot < 0) {
					slot = randomPositive() % 30;
					particleFlying[slot] = false;
				}

				// Resting points stay within 88..121 px across (334312 / 3799 = 88, 459679 / 3799
				// = 121) and 95..122 px down (404890 / 4262 = 95, 519964 / 4262 = 122).
				particleRestX[slot] = 334312 + randomPositive() % 125368;
				particleRestY[slot] = 404890 + randomPositive() % 115075;
				int particleColor;
				if(randomPositive() % 101 == 0) {
					particleColor = 14509602;
				} else if(randomPositive() % 101 == 100) {
					particleColor = 0;
				} else {
					// The third argument runs 0..256 as the roll goes 0..100; a roll of 50 gives
					// 128.
					particleColor = blendColor(14509602, 0, (randomPositive() % 101 << 8) / 100);
				}

				particleColors[slot] = particleColor;
				particleFlying[slot] = true;
				particleStartTimes[slot] = currentTime;
			}

			playSound(23, 1);
		}

		figureFrame = 1;
		hitAnimStart = currentTime;
		figureFrameTime = 0;
		sparksShown = false;
		figureState = 2;
	}

	private static void startFailShake() {
		sparksShown = true;
		sparkStartTime = currentTime;
		if(figureState == 2) {
			stateAfterFail = 2;
		} else {
			stateAfterFail = 0;
		}

		failAnimStart = currentTime;
		figureFrame = 4;
		figureFrameTime = 0;
		shakeX = 0;
		shakeY = 0;
		playSound(21, 1);
		figureState = 3;
	}

	/**
	 * Shake offsets are -3, 0 or 3 px across and 0 or 3 px down.
	 */
	private static void randomizeOffset() {
		int choice;
		if((choice = randomPositive() % 3) == 0) {
			shakeX = 0;
		} else if(choice == 1) {
			shakeX = 3;
		} else {
			shakeX = -3;
		}

		if(randomPositive() % 2 == 0) {
			shakeY = 0;
			return;
		}

		shakeY = 3;
	}

	/**
	 * figureState 0 is idle, 1 marks a swing, 2 is the one-second hit animation and 3 the
	 * one-second failure animation.
	 */
	private static void updateFigure() {
		if(figureState == 0) {
			return;
		}

		if(figureState == 2) {
			if(currentTime - hitAnimStart < 1000) {
				if(currentTime - figureFrameTime > 100) {
					if(figureFrame == 1) {
						figureFrame = 5;
					} else if(figureFrame == 5) {
						figureFrame = 3;
					} else {
						figureFrame = 1;
					}

					figureFrameTime = currentTime;
				}
			} else {
				shakeX = 0;
				shakeY = 0;
				resetFigure();
			}

		} else if(figureState != 3) {
			return;
		} else {
			// stateAfterFail, taken in startFailShake, sends a failure that interrupted a hit animation
			// back into that animation, without spawning particles.
			if(currentTime - failAnimStart >= 1000) {
				sparksShown = false;
				shakeX = 0;
				shakeY = 0;
				if(stateAfterFail == 0) {
					resetFigure();
				} else {
					startHitAnim(false);
				}

				return;
			}

			if(currentTime - figureFrameTime > 100) {
				randomizeOffset();
				if(figureFrame == 4) {
					figureFrame = 5;
				} else {
					figureFrame = 4;
				}

				// Each new burst rolls a direction of +1 or -1 for each of the six coordinates of
				// the three sparks.
				if(figureFrame == 4 && !sparksShown) {
					sparksShown = true;
					sparkStartTime = currentTime;

					for(int i = 0; i < 6; ++i) {
						if(randomPositive() % 2 == 0) {
							sparkDirections[i] = -1;
						} else {
							sparkDirections[i] = 1;
						}
					}
				}

				figureFrameTime = currentTime;
			}

			int elapsed;
			// Sparks drift 250 units per ms for 200 ms, up to 50000 units, about 13 px across or
			// 11 px down.
			if((elapsed = currentTime - sparkStartTime) < 200) {
				spark1Y = 362270 + sparkDirections[0] * elapsed * 250;
				spark1X = 395096 + sparkDirections[1] * elapsed * 250;
				spark2X = 378476 + sparkDirections[2] * elapsed * 250;
				spark2Y = 362270 + sparkDirections[3] * elapsed * 250;
				spark3X = 411716 + sparkDirections[4] * elapsed * 250;
				spark3Y = 362270 + sparkDirections[5] * elapsed * 250;
				return;
			}

			sparksShown = false;
		}
	}

	private static void swingLeftArm(boolean up) {
		leftArmUp = up;
		leftArmPhase = 1;
		startSwingPose(true);
		// A new target is lit as the swing starts so the next one is already showing; the spot
		// being struck stays lit until phase 2 clears it.
		if(up && cornerLit[0] || !up && cornerLit[2]) {
			lightRandomCorner();
		}

	}

	private static void swingRightArm(boolean up) {
		rightArmUp = up;
		rightArmPhase = 1;
		startSwingPose(false);
		if(up && cornerLit[1] || !up && cornerLit[3]) {
			lightRandomCorner();
		}

	}

	/**
	 * Each side steps through phases 0..4, one step per call (every 75 ms from updateCorners); 0
	 * means idle. leftArm selects the leftArmPhase side, otherwise the rightArmPhase side.
	 */
	private static void stepArm(boolean leftArm) {
		int phase = rightArmPhase;
		if(leftArm) {
			phase = leftArmPhase;
		}

		if(phase == 0) {
			return;
		}

		if(phase == 1) {
			if(leftArm) {
				leftArmPhase = 2;
			} else {
				rightArmPhase = 2;
			}

		} else if(phase == 2) {
			if(leftArm) {
				if(leftArmUp) {
					// A hit needs the lit spot under the swing and hitLock at 0; darkenCorner sets
					// it to 1, so the same spot cannot score twice before lightRandomCorner resets
					// it.
					if(cornerLit[0] && hitLock == 0) {
						leftArmHit = true;
						darkenCorner(0);
					} else {
						leftArmHit = false;
					}
				} else if(cornerLit[2] && hitLock == 0) {
					leftArmHit = true;
					darkenCorner(2);
				} else {
					leftArmHit = false;
				}

				leftArmPhase = 3;
			} else {
				if(rightArmUp) {
					if(cornerLit[1] && hitLock == 0) {
						rightArmHit = true;
						darkenCorner(1);
					} else {
						rightArmHit = false;
					}
				} else if(cornerLit[3] && hitLock == 0) {
					rightArmHit = true;
					darkenCorner(3);
				} else {
					rightArmHit = false;
				}

				rightArmPhase = 3;
			}

		} else if(phase == 3) {
			// After a hit the phase stays at 3 while figureState is 3 and is retried on the next
			// step; a miss moves to phase 4 and then back to 0.
			if(leftArm) {
				if(leftArmHit && figureState != 3) {
					leftArmPhase = 0;
					leftArmHit = false;
					startHitAnim(true);
				} else if(!leftArmHit) {
					leftArmPhase = 4;
					vibrate(400);
					startFailShake();
				}
			} else if(rightArmHit && figureState != 3) {
				rightArmPhase = 0;
				rightArmHit = false;
				startHitAnim(true);
			} else if(!rightArmHit) {
				rightArmPhase = 4;
				vibrate(400);
				startFailShake();
			}

		} else if(phase == 4) {
			if(leftArm) {
				leftArmPhase = 0;
			} else {
				rightArmPhase = 0;
			}

		}
	}

	private static void updateCornersTimer() {
		int elapsed;
		if((elapsed = currentTime - runStartTime) < 30000) {
			// msPerBarPixel must be nonzero before a run; resetCornersShake sets 379, so 30000 ms / 379
			// gives 79, the full width of the 79 px bar outline drawn in paintCornersGame and the width
			// finishRun sets.
			timerBarWidth = elapsed / msPerBarPixel;
		} else {
			finishRun();
			playSound(24, 1);
		}

	}

	/**
	 * Both this and startTitle clear every particle slot and lit corner so nothing from a previous
	 * round is drawn.
	 */
	private static void startCornersRound() {
		leftArmPhase = 0;
		rightArmPhase = 0;
		resetFigure();
		hitLock = 3;

		for(int corner = 0; corner < 4; ++corner) {
			cornerLit[corner] = false;
		}

		lastLitCorner = -1;
		cornersScore = 0;
		timerBarWidth = 0;
		armStepTime = 0;
		gameState = 0;
		cornersStateStart = currentTime;
		figureFrame = 5;
		figureFrameTime = currentTime;
		barBlinkTime = currentTime;
		barFillColor = 16777215;
		barBorderColor = 16777215;
		sceneSlideY = 0;
		runStartTime = currentTime;

		for(int i = 0; i < 30; ++i) {
			particleRestX[i] = -1;
			particleRestY[i] = -1;
			particleColors[i] = -1;
			particleFlying[i] = false;
		}

		// stateStartTime is the shared state start time; drawCountdown reads it in state 0.
		stateStartTime = currentTime;
	}

	private static void startTitle() {
		leftArmPhase = 0;
		rightArmPhase = 0;
		resetFigure();
		hitLock = 3;

		for(int corner = 0; corner < 4; ++corner) {
			cornerLit[corner] = false;
		}

		lastLitCorner = -1;
		cornersScore = 0;
		timerBarWidth = 0;
		armStepTime = 0;
		figureFrame = 5;
		figureFrameTime = currentTime;
		barBlinkTime = currentTime;
		barFillColor = 16777215;
		barBorderColor = 16777215;
		// The title starts 142 px down so slideSceneUp can slide it up into place.
		sceneSlideY = 142;
		runStartTime = currentTime;

		for(int i = 0; i < 30; ++i) {
			particleRestX[i] = -1;
			particleRestY[i] = -1;
			particleColors[i] = -1;
			particleFlying[i] = false;
		}

		digitBlinkOn = false;
		digitBlinkTime = currentTime;
		gameState = 3;
		cornersStateStart = currentTime;
		stateStartTime = currentTime;
	}

	private static void startRun() {
		lightRandomCorner();
		runStartTime = currentTime;
		gameState = 1;
		figureFrame = 5;
		cornersStateStart = currentTime;
		stateStartTime = currentTime;
	}

	private static void finishRun() {
		shakeX = 0;
		shakeY = 0;
		timerBarWidth = 79;
		gameState = 2;
		cornersStateStart = currentTime;
		stateStartTime = currentTime;
	}

	private static void drawBoard() {
		fillGradientRect(27, 10, 154, 154, 3394815, 13311, 10);
	}

	private static void drawCornersLabel() {
		int labelIndex = -1;
		if(gameState == 3) {
			labelIndex = 27;
			labelShown = true;
		}

		drawLabels(labelIndex, -1);
	}

	private static void startTakeOffBox() {
		takeOffBoxX = 12845056;
		missBoxX = -1;
		markerSpeed = 1404;
		blinkTime = currentTime;
		takeOffFlashTime = modeStartTime;
		markerState = 3;
	}

	private static void releaseJumpSprites() {
		markScores = null;
		markPositions = null;
		jumperRopeShape = null;
		jumperPeakShape = null;
		jumperLandShape = null;
		jumperRiseShape = null;
		jumperFallShape = null;
		firstSkyShape = null;
		secondSkyShape = null;
	}
    public static int[] sharedData;
    public static int covers;
    public static int auxValue;
    public static int auxAmount;
    public static int lastCoverX;
    public static boolean pendingFlag;
    public static boolean redrawFlag;
    public static int keyCode;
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
    public static int jumpState;
    public static int jumpStateTime;
    public static int jumpScore;
    public static int flashTimer;
    public static boolean blinkOn;
    public static int sceneShiftX;
    public static int runUpPhase;
    public static int runnerPose;
    public static int bounceTicks;
    public static int bounceTickTime;
    public static int runUpResult;
    public static int motionMode;
    public static int jumperX;
    public static int jumperY;
    public static int legDistance;
    public static int takeOffArc;
    public static int legDuration;
    public static int motionStep;
    public static int jumperPose;
    public static int swingStartTime;
    public static int meterHold;
    public static int legStartX;
    public static int jumpCount;
    public static int hopArc;
    public static int midSide;
    public static int tiltAngle;
    public static int ropeX;
    public static int crossfade;
    public static int needleSpeed;
    public static int ropeAngle;
    public static int ropeState;
    public static int runUpX;
    public static boolean takeOffFlash;
    public static boolean blinkState;
    public static int lastMark;
    public static int accumulatedScore;
    public static int jumpDistance;
    public static int missBoxFillColor;
    public static int missBoxBorderColor;
    public static int takeOffScore;
    public static int bonusDistance;
    public static int flashCell;
    public static int flashCellTime;
    public static int scrollOffset;
    public static int leftSlideX;
    public static int rightSlideX;

    private static void loadJumpSprites() {
        // -1 means the lane has not been stopped this round. paintJumpGame draws the lane as empty
        // until the value is 0 or more.
        markScores = new int[4];
        for (int i = 0; i < 4; i++) {
            markScores[i] = -1;
        }
        // The marks' x positions (128, 98, 68 and 38 px) in 16.16 fixed point.
        markPositions = new int[4];
        markPositions[0] = 8388608;
        markPositions[1] = 6422528;
        markPositions[2] = 4456448;
        markPositions[3] = 2490368;
        // Each block starts where the previous one ends (8970 + 80 = 9050, and so on up to 9690 +
        // 256). Changing one length means shifting every offset after it.
        jumperRopeShape = loadBlockInts(0, 8970, 80, null);
        jumperPeakShape = loadBlockInts(0, 9050, 80, null);
        jumperLandShape = loadBlockInts(0, 9130, 48, null);
        jumperRiseShape = loadBlockInts(0, 9178, 112, null);
        jumperFallShape = loadBlockInts(0, 9290, 112, null);
        firstSkyShape = loadBlockInts(0, 9402, 288, null);
        secondSkyShape = loadBlockInts(0, 9690, 256, null);
    }

    private static void resetState() {
        // jumpState 4 (the title) is the state a session starts in, with no scroll, a score of 0 and one attempt.
        midSide = -353;
        scrollOffset = 0;
        jumpScore = 0;
        blinkOn = true;
        jumpState = 4;
        jumpStateTime = 0;
        livesLeft = 1;
        ropeState = 0;
    }

    private static void initJump() {
        loadJumpSprites();
        resetJumper();
        // startSession sets the title state, the score and the attempt; resetView the scene
        // before a run-up. Both must run before the first paintJumpGame.
        startSession();
        resetView();
    }

    private static void startSession() {
        resetState();
    }

    private static void handleJumpKey(int key) {
        if (matchesKey(key, 131080) && (jumpState != 4 || matchesKey(key, 13))) {
            pauseGame();
            return;
        }
        if (jumpState == 1 && (markerState == 1 || markerState == 3)) {
            if (matchesKey(key, 131122)) {
                scoreStop();
            }
            return;
        }
        if (jumpState == 1 && markerState == 0) {
            if (matchesKey(key, 131122)) {
                // This starts a new round. The marker goes back to x 158 (10354688 is 158 << 16)
                // and all lane scores are cleared. blinkState and markerState are each set twice,
                // and only the second values, false and 1, are left when the method returns.
                runUpX = 10354688;
                for (int slot = 0; slot < 4; slot++) {
                    markScores[slot] = -1;
                }
                lastMark = -1;
                takeOffScore = -1;
                blinkState = true;
                markerState = 0;
                accumulatedScore = 0;
                jumpDistance = 0;
                blinkState = false;
                markerSpeed = 1404;
                markerState = 1;
                return;
            }
            return;
        }
        if (jumpState == 1 && motionMode == 3) {
            endAttempt();
            return;
        }
        if (jumpState == 2) {
            if (matchesKey(key, 131122)) {
                playSound(1, 1);
                startAttempt();
                runUpX = 10354688;
                for (int slot = 0; slot < 4; slot++) {
                    markScores[slot] = -1;
                }
                lastMark = -1;
                takeOffScore = -1;
                blinkState = true;
                markerState = 0;
                accumulatedScore = 0;
                jumpDistance = 0;
                blinkState = false;
                markerSpeed = 1404;
                markerState = 1;
                return;
            }
            return;
        }
        if (jumpState == 0) {
            if (matchesKey(key, 262148) || matchesKey(key, 131122)) {
                playSound(7, 1);
                startAttempt();
                runUpX = 10354688;
                for (int slot = 0; slot < 4; slot++) {
                    markScores[slot] = -1;
                }
                lastMark = -1;
                takeOffScore = -1;
                blinkState = true;
                markerState = 0;
                accumulatedScore = 0;
                jumpDistance = 0;
                blinkState = false;
                markerSpeed = 1404;
                markerState = 1;
                return;
            }
            return;
        }
        if (jumpState == 4 && (matchesKey(key, 262148) || matchesKey(key, 131122))) {
            startCountdown();
        }
    }

    private static void scoreStop() {
        if (markerState == 1) {
            int lane = -1;
            for (int slot = 3; slot >= 0; slot--) {
                // Positions are 16.16 fixed point and 983040 is 15 << 16, so a lane counts as hit
                // when the marker is within 15 pixels of it on either side. The scan runs from
                // slot 3 down, so a marker inside two windows goes to the higher index.
                if (runUpX <= markPositions[slot] + 983040 && runUpX + 983040 >= markPositions[slot]) {
                    lane = slot;
                    break;
                }
            }
            // Each lane scores once and only in rising index order, because lastMark must be
            // passed. Re-striking a lane or going back to a lower one is ignored.
            if (lane >= 0 && lane > lastMark) {
                playSound(31, 1);
                // The score falls off linearly with distance: 1000 when exactly aligned, 0 at 15
                // pixels. A 3-pixel miss (196608) gives 1000 - 1000 * 196608 / 983040 = 800. The
                // product stays under 1000 * 983040, which fits in an int.
                markScores[lane] = 1000 - abs(1000 * (runUpX - markPositions[lane]) / 983040);
                accumulatedScore += markScores[lane];
                // A score of 500 leaves markerSpeed unchanged, 1000 adds 546 and 0 subtracts 546. The
                // floor below keeps it at or above the round's starting value of 1404.
                markerSpeed += 819 * (markScores[lane] - 500) / 750;
                if (markerSpeed < 1404) {
                    markerSpeed = 1404;
                }
                if (markScores[lane] >= 950) {
                    flashCell = lane;
                    flashCellTime = currentTime;
                    flashCount = 0;
                }
                lastMark = lane;
                if (lane == 0) {
                    runnerPose = 4;
                } else if (lane == 1) {
                    runnerPose = 3;
                } else if (lane == 2) {
                    runnerPose = 2;
                } else {
                    runnerPose = 1;
                    markerState = 2;
                    runnerPose = 1;
                    bounceTickTime = currentTime;
                    runUpPhase = 2;
                    runUpResult = 1;
                    playSound(25, 1);
                }
                bounceTicks = 0;
                bounceTickTime = currentTime;
            }
            return;
        }
        // 4456448 is 68 << 16 and 5439488 is 83 << 16, so this is the same ±15-pixel window around
        // the fixed box drawn at x 68. takeOffScore < 0 makes the press count only once.
        if (markerState == 3 && takeOffScore < 0 && takeOffBoxX <= 5439488 && takeOffBoxX + 983040 >= 4456448) {
            takeOffScore = 1000 - abs(1000 * (takeOffBoxX - 4456448) / 983040);
            if (takeOffScore > 0) {
                takeOffFlash = true;
                takeOffFlashTime = currentTime;
                if (takeOffScore >= 950) {
                    // Index 4 marks the take-off box, kept apart from the marks 0 to 3, so the
                    // flash code in paintJumpGame knows which cell to highlight.
                    flashCell = 4;
                    flashCellTime = currentTime;
                    flashCount = 0;
                }
                playSound(31, 1);
            }
        }
    }

    private static boolean updateJump() {
        if (jumpState == 4) {
            updateTitleSlide();
        } else if (jumpState == 0) {
            // The countdown state starts the round by itself after 3000 ms, the same span
            // paintJumpGame passes to drawCountdown.
            if (currentTime - jumpStateTime > 3000) {
                playSound(7, 1);
                startAttempt();
                runUpX = 10354688;
                for (int slot = 0; slot < 4; slot++) {
                    markScores[slot] = -1;
                }
                lastMark = -1;
                takeOffScore = -1;
                blinkState = true;
                markerState = 0;
                accumulatedScore = 0;
                jumpDistance = 0;
                blinkState = false;
                markerSpeed = 1404;
                markerState = 1;
            }
        } else if (jumpState == 1) {
            moveMarkers();
            advanceStage();
            updateMotion();
        } else if (jumpState == 2) {
            if (livesLeft <= 0) {
                endAttempt();
            }
        } else if (jumpState == 3) {
            if (isHighScore(jumpScore)) {
                playSound(3, 1);
                beginEntry(jumpScore, 0);
            } else {
                scrollLine = 0;
                newScoreRow = -1;
                playSound(4, 1);
            }
            finishGame();
            repaintNeeded = false;
            // Only the jumpState 3 path returns false and leaves repaintNeeded cleared. Every other
            // state reports true.
            return false;
        }
        repaintNeeded = true;
        return true;
    }

    private static void updateTitleSlide() {
        int sinceStart;
        // Over the first second the offset slides from 100 pixels down to 0. 379900 is 100 * 3799,
        // and 379 is about a tenth of 3799, so one pixel is lost roughly every 10 ms. At 500 ms
        // this gives (379900 - 189500) / 3799 = 50.
        if ((sinceStart = currentTime - jumpStateTime) < 1000) {
            rightSlideX = (379900 - sinceStart * 379) / 3799;
            leftSlideX = (379900 - sinceStart * 379) / 3799;
            return;
        }
        rightSlideX = 0;
        leftSlideX = 0;
    }

    private static void paintJumpGame() {
        int savedColor = graphics.getColor();
        // World x range currently on screen, with a 77-pixel margin on both sides. Items outside
        // it are skipped, and items inside are drawn at their world x plus scrollOffset.
        int minX = 27 + -1 * scrollOffset - 77;
        int maxX = 181 + -1 * scrollOffset + 77;
        // accumulatedScore / 4 is the average of the four lane scores. During the swing (motionMode 1)
        // an average of at least 750 switches to the highlight background, and so does a take-off hit
        // for 100 ms (takeOffFlash).
        if (motionMode == 1 && accumulatedScore / 4 >= 750 || takeOffFlash) {
            graphics.setColor(16759296);
            graphics.fillRect(27, 10, 154, 154);
            if (takeOffFlash && currentTime - takeOffFlashTime > 100) {
                takeOffFlash = false;
            }
        } else {
            drawBoard();
        }
        if (motionMode == 2 || motionMode == 5 || motionMode == 6 || motionMode == 3) {
            graphics.setColor(16777215);
            if (797 >= minX && 797 <= maxX) {
                drawSprites(797 + scrollOffset, 40, firstSkyShape, 0, firstSkyShape.length, 1280, 0);
            }
            if (1567 >= minX && 1567 <= maxX) {
                drawSprites(1567 + scrollOffset, 40, secondSkyShape, 0, secondSkyShape.length, 1280, 0);
            }
        }
        if (181 <= maxX) {
            drawFrame(49, 43 + sceneShiftX + scrollOffset - leftSlideX, 100, 20, 0);
            int frameX = 50 + sceneShiftX + scrollOffset - leftSlideX;
            int frameIndex = 0;
            if (runUpResult == 1) {
                if (accumulatedScore / 4 > 750) {
                    frameIndex = 2;
                } else {
                    frameIndex = 1;
                }
            } else if (runUpResult == 2 && accumulatedScore / 4 > 750) {
                frameIndex = 3;
            }
            drawFrame(56 + frameIndex, frameX, 47, 20, 0);
        }
        if (motionMode == 2 || motionMode == 5 || motionMode == 6 || motionMode == 3) {
            graphics.setColor(0);
            for (int col = 1; col <= 100; col++) {
                int labelX;
                // Labels every 100 units are 74 pixels apart starting near x 211. This matches the
                // scale where one unit is 2837 and one pixel is 3799: 283700 / 3799 is about 74.7.
                if ((labelX = 211 + col * 74 - 11) >= minX && labelX <= maxX) {
                    drawNumber(col * 100, labelX + scrollOffset, 129, 256);
                }
            }
        }
        graphics.setColor(0);
        graphics.fillRect(139 + scrollOffset + rightSlideX, 42, 72, 5);
        graphics.fillRect(206 + scrollOffset + rightSlideX, 42, 5, 121);
        if (motionMode == 0 || motionMode == 4 || motionMode == 1) {
            // Adding 90 reads the table a quarter turn ahead, and the product is shifted by 14 to
            // give a 36-pixel swing. ropeAngle + 90 must not be negative, or % yields a
            // negative index.
            int ropeEndY = 47 + (sineTable[(ropeAngle + 90) % 360] * 36 >> 14);
            int ropeEndX = ropeX / 3799;
            // With ropeState 0 the rope hangs straight down from x 156. This matches ropeX's
            // reset value, since 592644 / 3799 = 156.
            if (ropeState == 0) {
                ropeEndX = 156;
            }
            for (int k = 0; k < 3; k++) {
                graphics.drawLine(156 + k + scrollOffset + rightSlideX, 47, ropeEndX + k + scrollOffset + rightSlideX, ropeEndY);
            }
            graphics.setColor(7798784);
            int ropeJumperX = ropeX / 3799 - 18;
            if (ropeState == 0) {
                ropeJumperX = 139;
            }
            int ropeJumperY = jumperY / 4262;
            if (motionMode == 1) {
                ropeJumperY = ropeEndY;
            }
            drawSprites(ropeJumperX + scrollOffset + rightSlideX, ropeJumperY, jumperRopeShape, 0, jumperRopeShape.length, 1536, 0);
        } else if (motionMode != 2 && motionMode != 5 && motionMode != 6) {
            if (motionMode == 3) {
                graphics.setColor(7798784);
                drawSprites(jumperX / 3799 + scrollOffset, jumperY / 4262, jumperLandShape, 0, jumperLandShape.length, 1024, 0);
            }
        } else {
            graphics.setColor(7798784);
            int spriteX = jumperX / 3799 + scrollOffset;
            int spriteY = jumperY / 4262;
            if (jumperPose == 0) {
                drawSprites(spriteX, spriteY, jumperRiseShape, 0, jumperRiseShape.length, 1024, 0);
            } else if (jumperPose == 1) {
                drawSprites(spriteX, spriteY, jumperPeakShape, 0, jumperPeakShape.length, 1024, 0);
            } else if (jumperPose == 2) {
                drawSprites(spriteX, spriteY, jumperFallShape, 0, jumperFallShape.length, 1024, 0);
            }
        }
        if (motionMode == 2 || motionMode == 5 || motionMode == 6 || motionMode == 3) {
            graphics.setColor(26112);
            graphics.fillRect(27, 139, 154, 25);
        }
        if (181 <= maxX) {
            int bump = 0;
            // For runner poses 4, 3 and 2, the pose frame one index lower is drawn during the second
            // 100 ms tick after a strike, which gives a short bounce.
            if (runUpPhase == 1 && bounceTicks < 2 && (runnerPose == 4 || runnerPose == 3 || runnerPose == 2)) {
                if (bounceTicks == 1) {
                    bump = -1;
                } else {
                    bump = 0;
                }
                if (currentTime - bounceTickTime >= 100) {
                    bounceTicks++;
                    bounceTickTime = currentTime;
                }
            }
            int poseX;
            int poseY;
            if (runnerPose + bump == 5) {
                poseX = 48 + sceneShiftX + scrollOffset - leftSlideX;
                poseY = 103;
            } else if (runnerPose + bump == 4) {
                poseX = 49 + sceneShiftX + scrollOffset - leftSlideX;
                poseY = 103;
            } else if (runnerPose + bump == 3) {
                poseX = 49 + sceneShiftX + scrollOffset - leftSlideX;
                poseY = 101;
            } else if (runnerPose + bump == 2) {
                poseX = 25 + sceneShiftX + scrollOffset - leftSlideX;
                poseY = 105;
            } else if (runnerPose + bump == 1) {
                poseX = 20 + sceneShiftX + scrollOffset - leftSlideX;
                poseY = 106;
            } else {
                poseX = 46 + sceneShiftX + scrollOffset - leftSlideX;
                poseY = 111;
            }
            drawFrame(50 + runnerPose + bump, poseX, poseY, 20, 0);
            for (int slot = 0; slot < 4; slot++) {
                int slotX = (markPositions[slot] >> 16) + scrollOffset;
                if (markScores[slot] >= 0) {
                    graphics.setColor(colorForValue(markScores[slot]));
                    graphics.fillRect(slotX, 137, 15, 15);
                    if (flashCell == slot) {
                        // The highlight shows for 100 ms and then goes dark for one frame, and
                        // this repeats. After three passes flashCell is cleared and the cell stops
                        // flashing.
                        if (currentTime - flashCellTime < 100) {
                            graphics.setColor(16759296);
                        } else {
                            graphics.setColor(0);
                            flashCount++;
                            flashCellTime = currentTime;
                            if (flashCount >= 3) {
                                flashCell = -1;
                                flashCount = 0;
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
            graphics.drawRect((runUpX >> 16) + scrollOffset, 137, 15, 15);
            for (int inset = 1; inset < 2; inset++) {
                graphics.drawRect((runUpX >> 16) + inset + scrollOffset, 137 + inset, 15 - 2 * inset, 15 - 2 * inset);
            }
        }
        if (markerState == 3) {
            if (missBoxX > -1) {
                graphics.setColor(missBoxFillColor);
                graphics.fillRect(missBoxX >> 16, 141, 15, 15);
                graphics.setColor(missBoxBorderColor);
                graphics.drawRect(missBoxX >> 16, 141, 15, 15);
                for (int inset = 1; inset < 2; inset++) {
                    graphics.drawRect((missBoxX >> 16) + inset, 141 + inset, 15 - 2 * inset, 15 - 2 * inset);
                }
            }
            if (takeOffScore >= 0) {
                graphics.setColor(colorForValue(takeOffScore));
                graphics.fillRect(takeOffBoxX >> 16, 141, 15, 15);
                if (flashCell == 4) {
                    if (currentTime - flashCellTime < 100) {
                        graphics.setColor(16759296);
                    } else {
                        graphics.setColor(0);
                        flashCount++;
                        flashCellTime = currentTime;
                        if (flashCount >= 3) {
                            flashCell = -1;
                            flashCount = 0;
                        }
                    }
                } else {
                    graphics.setColor(0);
                }
            } else {
                graphics.setColor(0);
                graphics.fillRect(takeOffBoxX >> 16, 141, 15, 15);
                graphics.setColor(16777215);
            }
            graphics.drawRect(takeOffBoxX >> 16, 141, 15, 15);
            for (int inset = 1; inset < 2; inset++) {
                graphics.drawRect((takeOffBoxX >> 16) + inset, 141 + inset, 15 - 2 * inset, 15 - 2 * inset);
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
                    drawNumber(keyDigit, (takeOffBoxX >> 16) + 4, 149, 256);
                }
            }
        }
        if (motionMode != 2 && motionMode != 3) {
            graphics.setColor(0);
            drawNumberSpaced(jumpScore, 39 + scrollOffset, 33, 256, 8);
        }
        if (motionMode == 2 || motionMode == 5 || motionMode == 3) {
            graphics.setColor(0);
            // 801589 is x 211 at 3799 per pixel, and each unit is 2837, so shownDistance is the
            // number of units the sprite has moved past x 211.
            int shownDistance = (jumperX - 801589) / 2837;
            if (motionMode == 3) {
                shownDistance = jumpDistance;
            }
            int scale = 1;
            if (motionMode == 3) {
                scale = 2;
                if (currentTime - flashTimer >= 400) {
                    blinkOn = !blinkOn;
                    flashTimer = currentTime;
                }
            }
            if (shownDistance >= 100 && blinkOn) {
                drawNumber(shownDistance, 39, 33, scale << 8);
            }
        }
        if (markerState == 0) {
            if (elapsed - blinkTime >= 400) {
                blinkState = !blinkState;
                blinkTime = elapsed;
            }
            int keyDigit;
            if ((keyDigit = keyToDigit(73)) >= 0 && blinkState) {
                graphics.setColor(16777215);
                for (int k = 0; k < 4; k++) {
                    drawNumber(keyDigit, (markPositions[k] >> 16) + 4 + scrollOffset, 145, 256);
                }
            }
        }
        if (jumpState == 0) {
            graphics.setColor(16777215);
            drawCountdown(3000);
        }
        // The caller's colour is restored. Clearing isDirty marks the panel as repainted.
        graphics.setColor(savedColor);
        isDirty = false;
    }

    private static void advanceStage() {
        // Only runUpPhase 2 does anything here, and each call advances one step: 1, then 2, then
        // 4, then 5, then the rope swing starts. Step 3 is never visited.
        if (runUpPhase != 0 && runUpPhase != 1 && runUpPhase != 3) {
            if (runUpPhase == 2) {
                if (runnerPose == 1) {
                    if (accumulatedScore / 4 >= 750) {
                        // The -31, -31, +62 adjustments to sceneShiftX cancel out, so a high-average
                        // run shifts the runner and frames 49 and 56+ left only while the steps are running.
                        sceneShiftX -= 31;
                    }
                    runnerPose = 2;
                    bounceTickTime = currentTime;
                    return;
                }
                if (runnerPose == 2) {
                    if (accumulatedScore / 4 >= 750) {
                        sceneShiftX -= 31;
                    }
                    runnerPose = 4;
                    bounceTickTime = currentTime;
                    return;
                }
                if (runnerPose == 4) {
                    if (accumulatedScore / 4 >= 750) {
                        sceneShiftX += 62;
                    }
                    runnerPose = 5;
                    bounceTickTime = currentTime;
                    return;
                }
                if (runnerPose == 5) {
                    startSwing();
                    runnerPose = 5;
                    bounceTickTime = currentTime;
                    runUpPhase = 3;
                }
            }
            return;
        }
    }

    private static void resetJumper() {
        jumperX = 528061;
        jumperY = 353746;
        ropeX = 592644;
        ropeAngle = 0;
        motionMode = 0;
    }

    private static void startSwing() {
        swingStartTime = currentTime;
        ropeState = 1;
        needleSpeed = 729408;
        crossfade = 455880;
        // The average score is added to jumpScore only below 750. A higher average leaves
        // jumpScore unchanged here.
        if (accumulatedScore / 4 < 750) {
            jumpScore += accumulatedScore / 4;
        }
        motionMode = 1;
        playSound(26, 1);
        vibrate(400);
    }

    private static void beginFlight() {
        // jumpDistance is the average lane score, from 0 to 1000. For 800: legDuration = 80 * 22 = 1760,
        // legDistance = 800 * 2837 - 283700 = 1985900, motionStep = 1128.
        jumpDistance = accumulatedScore / 4;
        legDuration = jumpDistance / 10 * 22;
        // An average below 10 would make legDuration 0, and the division into motionStep would
        // then throw ArithmeticException.
        if (legDuration == 0) {
            legDuration = 1;
        }
        jumperX = 801589;
        jumperY = 181319;
        jumperPose = 0;
        legDistance = jumpDistance * 2837 - 283700;
        takeOffArc = 274715;
        modeStartTime = currentTime;
        motionStep = legDistance / legDuration;
        missBoxX = -1;
        jumpCount = 0;
        bonusDistance = 0;
        motionMode = 2;
        playSound(27, 1);
    }

    private static void beginLanding() {
        // 45588 is 12 * 3799, so the sprite stops 12 pixels short of the point jumpDistance units
        // past x 211.
        jumperX = 801589 + jumpDistance * 2837 - 45588;
        jumperY = 490130;
        // The view scrolls so that the sprite appears at screen x 68. The clamp sets how far it
        // may scroll.
        scrollOffset = -1 * (jumperX / 3799 - 68);
        if (scrollOffset < -7538) {
            scrollOffset = -7538;
        }
        meterHold = currentTime;
        jumpScore += jumpDistance;
        flashTimer = currentTime;
        blinkOn = true;
        motionMode = 3;
        playSound(28, 1);
    }

    private static void beginNoJump() {
        jumperX = 528061;
        jumperY = 353746;
        tiltAngle = 0;
        modeStartTime = currentTime;
        motionMode = 4;
    }

    private static void beginBonusHop() {
        legDuration = bonusDistance / 10 * 22;
        // bonusDistance below 10 would make legDuration 0, and the division into motionStep would then
        // throw ArithmeticException.
        if (legDuration == 0) {
            legDuration = 1;
        }
        jumpDistance += bonusDistance;
        jumperPose = 0;
        legDistance = bonusDistance * 2837 - 283700;
        modeStartTime = currentTime;
        motionStep = legDistance / legDuration;
        legStartX = jumperX;
        hopArc = bonusDistance / 10 * 413414 / 100;
        motionMode = 5;
        playSound(30, 1);
    }

    private static void beginLastHop() {
        if (bonusDistance > 0) {
            legDuration = bonusDistance / 10 * 22;
            if (legDuration == 0) {
                legDuration = 1;
            }
            jumpDistance += bonusDistance;
            legDistance = 801589 + jumpDistance * 2837 - jumperX;
            // legDistance is kept positive so the remaining distance is never zero or negative.
            // motionStep may still round down to 0.
            if (legDistance <= 0) {
                legDistance = 1;
            }
            motionStep = legDistance / legDuration;
            legStartX = jumperX;
            hopArc = bonusDistance / 10 * 413414 / 100;
        } else {
            // With no bonus distance, fixed values are used. 220 is what a bonusDistance of 100 would
            // give for legDuration, and 82682 is what a bonusDistance of 200 gives for hopArc.
            legDuration = 220;
            legDistance = 801589 + jumpDistance * 2837 - jumperX;
            if (legDistance <= 0) {
                legDistance = 1;
            }
            motionStep = legDistance / legDuration;
            legStartX = jumperX;
            hopArc = 82682;
        }
        jumperPose = 0;
        modeStartTime = currentTime;
        markerState = 2;
        motionMode = 6;
        playSound(30, 1);
    }

    /**
     * Title to countdown (jumpState 0, 3000 ms). The shared drawCountdown counts from stateStartTime,
     * so it starts here as well as jumpStateTime.
     */
    private static void startCountdown() {
        // A key during the title slide ends the slide; otherwise the scene would stay shifted.
        rightSlideX = 0;
        leftSlideX = 0;
        jumpState = 0;
        jumpStateTime = currentTime;
        stateStartTime = currentTime;
    }

    /**
     * Starts an attempt (jumpState 1). The caller then puts the run-up marker back to x 158.
     */
    private static void startAttempt() {
        // runUpPhase 1 makes paintJumpGame bounce the runner after each stop; advanceStage waits
        // for the 2 set at the fourth stop.
        runUpPhase = 1;
        flashCell = -1;
        takeOffFlash = false;
        jumpState = 1;
        jumpStateTime = currentTime;
    }

    /**
     * Ends an attempt: jumpState 2 shows the scene at the tower again and waits for 5. With no
     * attempts left it moves on to the result (jumpState 3), which updateJump handles next frame.
     */
    private static void endAttempt() {
        if (jumpState == 2) {
            jumpState = 3;
            jumpStateTime = currentTime;
            return;
        }
        // Only an attempt with no jump (motionMode 4: a run-up averaging under 750 or a missed
        // take-off box) costs an attempt; a landed jump keeps it, so the session goes on while the
        // jumps score.
        if (motionMode == 4) {
            livesLeft--;
        }
        resetJumper();
        resetView();
        jumpState = 2;
        jumpStateTime = currentTime;
    }

    /**
     * The scene before a run-up: the view at the tower, the rope not yet taken (ropeState 0), the
     * runner standing, the run-up marker at x 158, and "5" blinking on the marks (markerState 0).
     */
    private static void resetView() {
        scrollOffset = 0;
        ropeState = 0;
        runnerPose = 0;
        runUpResult = 0;
        sceneShiftX = 0;
        runUpX = 10354688;
        markerState = 0;
    }

    /**
     * Moves the run-up marker (markerState 1) and, until it is hit, the take-off marker
     * (markerState 3) to the left. markerSpeed is their speed in 1/32768 px per ms: the floor 1404 is
     * about 43 px a second, and three perfect stops raise it to 3042, about 93.
     */
    private static void moveMarkers() {
        if (markerState == 1) {
            runUpX -= markerSpeed * frameDelta << 1;
            // Past the last mark's window (38 - 15 px) without the fourth stop, the run-up has
            // failed: 5 runs it again in the same attempt.
            if (runUpX < 23 << 16) {
                runnerPose = 0;
                markerState = 0;
            }
        } else if (markerState == 3 && motionMode == 1 && takeOffScore < 0) {
            takeOffBoxX -= markerSpeed * frameDelta << 1;
        }
    }

    /**
     * Everything after the fourth stop, once advanceStage has called startSwing: the swing with
     * the take-off box, the flight and its hops, the landing, or the missed take-off.
     */
    private static void updateMotion() {
        if (motionMode == 1) {
            // The rope swings 90 degrees each way, once every 1600 ms. The x of its end is 156 px
            // plus 36 px times the sine, at 3799 per px (34191 is 36 * 3799 / 4).
            ropeAngle = sineTable[(currentTime - swingStartTime) * 360 / 1600 % 360] * 90 >> 14;
            ropeX = 592644 + (sineTable[(ropeAngle + 360) % 360] * 34191 >> 12);
            if (markerState == 2 && accumulatedScore / 4 < 750) {
                // startSwing has scored a run-up averaging under 750 as it is: no take-off, or
                // the landing would count that average a second time.
                beginNoJump();
            } else if (markerState == 2) {
                startTakeOffBox();
            } else if (takeOffScore >= 0) {
                // 5 hit the take-off box.
                beginFlight();
            } else if (takeOffBoxX < 53 << 16) {
                // The box has left its window (68 - 15 px) unhit: the target box turns red and
                // the jumper hangs back on the rope.
                missBoxX = 68 << 16;
                missBoxFillColor = 13369344;
                missBoxBorderColor = 0;
                ropeAngle = 0;
                ropeX = 592644;
                beginNoJump();
            }
        } else if (motionMode == 2) {
            // From beginFlight's start point, over the top of the post.
            if (moveJumper(801589, 181319, takeOffArc)) {
                // The take-off score is a bonus distance. beginBonusHop's hop covers it less 100
                // units, so a bonus under 100 goes into beginLastHop's last hop instead.
                bonusDistance = takeOffScore;
                if (bonusDistance >= 100) {
                    beginBonusHop();
                } else {
                    beginLastHop();
                }
            }
        } else if (motionMode == 5) {
            if (moveJumper(legStartX, 490130, hopArc)) {
                // jumpDistance holds the bonus now; the last hop covers the 100 units left.
                bonusDistance = 0;
                beginLastHop();
            }
        } else if (motionMode == 6) {
            if (moveJumper(legStartX, 490130, hopArc)) {
                beginLanding();
            }
        } else if (motionMode == 4 && currentTime - modeStartTime > 1500) {
            endAttempt();
        }
    }

    /**
     * One leg of the flight, legDuration ms from modeStartTime. x runs from fromX by motionStep per
     * ms; y runs from fromY down to the ground (490130, y 115) on an arc that rises arc above
     * the straight line at mid-leg. The view keeps the jumper at x 68, as beginLanding does.
     * Returns true when the leg is over.
     */
    private static boolean moveJumper(int fromX, int fromY, int arc) {
        int t = currentTime - modeStartTime;
        if (t > legDuration) {
            t = legDuration;
        }
        jumperX = fromX + motionStep * t;
        // The arc term is 4 * arc * s * (1 - s) with s = t / legDuration, divided in steps to stay
        // within an int.
        jumperY = fromY + (490130 - fromY) * t / legDuration - (arc * t / legDuration * (legDuration - t) / legDuration << 2);
        // Three poses: going up, at the top, coming down.
        jumperPose = t * 3 / (legDuration + 1);
        scrollOffset = -1 * (jumperX / 3799 - 68);
        if (scrollOffset < -7538) {
            scrollOffset = -7538;
        }
        return t == legDuration;
    }

    /**
     * A mark's or the take-off box's score, 0 to 1000, as a fill colour: red at 0, yellow at
     * 500, green at 1000.
     */
    private static int colorForValue(int v) {
        if (v < 500) {
            return 16711680 | (v * 255 / 500) << 8;
        }
        return (1000 - v) * 255 / 500 << 16 | 65280;
    }
}
