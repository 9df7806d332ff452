import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] colorCache;
    public static int colorCacheIndex;
    public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();
    public static short[][] levelRoom;
    public static boolean isLoading = false, paused;
    public static byte[] readBuffer = new byte[4096];
    public static byte[] dataBufferA = new byte[44876];
    public static int dungeonWidth;
    public static int dungeonHeight;
    public static byte[] dataBufferB = new byte[44876];
    public static Image[] imageCache = new Image[64];
    private static boolean[] sectionLoaded;
    private static int currentMusicId;
    private static byte[][] soundData;
    private static PlayerListener emptyPlayerListener = new PlayerListener() {
        public final void playerUpdate(Player playerRef, String str, Object obj) {
        }
    };
    private static Player player;
    private static Sound[] sfxClips;
    private static int currentMusicId2;
    private static boolean audioReady = false;

    public static Font boldFontSmall;
    public static Font boldFontMedium;
    public static Font fontSmall;
    public static Font smallFont;
    public static int cursor;
    public static int selectedIndex;
    public static int cachedFontFrame;
    public static Graphics cachedGraphics;
    public static int clipW, clipH;
    public static int clipX, clipY;

    static {
        selectedIndex = -1;
        cachedFontFrame = -1;
        cachedGraphics = null;
        clipX = 0;
        clipY = 0;
        clipW = 208;
        clipH = 208;
        // Face 64 is proportional and face 0 is system. Style 1 is bold and 0 plain. Size 8 is
        // small, 0 medium and 16 large, so fontSmall is the plain large font.
        boldFontSmall = Font.getFont(64, 1, 8);
        boldFontMedium = Font.getFont(64, 1, 0);
        fontSmall = Font.getFont(64, 0, 16);
        smallFont = Font.getFont(0, 0, 8);
    }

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
    public static String[] labels;
    public static int[] keyQueue;
    public static boolean[] keyDown;
    public static boolean[] keyStates;
    public static int gameMode;
    public static boolean dirty2;
    public static Graphics graphics;
    public static boolean initialized;
    public static boolean running2;
    public static boolean gameRunning;
    public static boolean dirtyFlag;
    public static boolean fullscreen;
    public static boolean inputHandled;
    public static boolean isDirty;
    public static GameScreen instance;
    public static int bestTime;
    public static Object keyLock;
    public static boolean cheatEnabled;
    public static boolean demoMode;
    public static int focusedIndex;
    public static int gridCols;
    public static int visibleRows;
    public static int highlightedLine;
    public static int fadeInTime;
    public static int bonusTimer;

    static {
        labels = new String[63];
        keyQueue = new int[20];
        keyDown = new boolean[80];
        keyStates = new boolean[20];
        gameMode = 0;
        initialized = false;
        keyLock = new Object();
    }

    private static void loadSection(int section) {
        if (!audioReady) {
            initAudio();
        }
        if (sectionLoaded[section]) {
            return;
        }
        // Section entries are contiguous. frameIndexTable[129 + s] is the first entry, [123 + s]
        // the count, and boardData[3 + first] the byte offset in resource "s".
        short start = frameIndexTable[129 + section];
        short count = frameIndexTable[123 + section];
        int offset = boardData[3 + start];
        try {
            openResourceStream("s", offset);
            for (int i = start; i < start + count; i++) {
                updateFrame(3, i);
                // Per entry: levelData gives the type, boardData[38 + i] the byte length, and
                // frameIndexTable[135 + i] the slot in soundData or sfxClips.
                byte type = levelData[i];
                int length = boardData[38 + i];
                switch (type) {
                case 1: { // midi sound
                    short index = frameIndexTable[135 + i];
                    if (soundData[index] != null) {
                        break;
                    }
                    soundData[index] = new byte[length];
                    readFully(0, length, soundData[index]);
                    break;
                }
                case 2: { // effect sound
                    short index = frameIndexTable[135 + i];
                    if (sfxClips[index] != null) {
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
                    skipBytes((long) length);
                    break;
                }
            }
            // Set only after every entry is read. If reading fails, the section stays unloaded and
            // a later call tries again.
            sectionLoaded[section] = true;
        } catch (Exception ex) {
        }
    }

    private static void unloadSection(int section) {
        if (!audioReady) {
            return;
        }
        // Music from an entry in this section is stopped before its data is released.
        stopMusicIfInSection(section);
        if (sectionLoaded[section]) {
            short start = frameIndexTable[129 + section];
            short count = frameIndexTable[123 + section];
            for (int i = start; i < start + count; i++) {
                byte type;
                switch (type = levelData[i]) {
                case 1: { // midi sound
                    short index = frameIndexTable[135 + i];
                    soundData[index] = null;
                    break;
                }
                case 2: { // effect sound
                    short index = frameIndexTable[135 + i];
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
        byte type2 = levelData[id];
        // options[0] of 0 mutes all sounds. Entries of type 0 are ignored.
        if (options[0] == 0 || type2 == 0) {
            return;
        }
        stopMusic();
        short index = frameIndexTable[135 + id];
        switch (type2) {
        case 1: { // midi sound
            playMusic(index, "audio/midi", loops);
            currentMusicId = id;
            return;
        }
        case 2: { // effect sound
            // Only one effect is tracked. A running effect is stopped before the next starts.
            if (currentMusicId2 != -1) {
                stopSound(currentMusicId2);
            }
            try {
                sfxClips[index].play(loops);
            } catch (Exception ex) {
            }
            // Recorded even when play threw.
            currentMusicId2 = id;
            break;
        }
        }
    }

    private static void stopSound(int id) {
        short index = frameIndexTable[135 + id];
        byte type2;
        // An effect is stopped only if it is the current one. Any other type stops whatever music
        // plays.
        if ((type2 = levelData[id]) == 2 && id == currentMusicId2) {
            currentMusicId2 = -1;
            try {
                sfxClips[index].stop();
            } catch (Exception ex) {
            }
            return;
        }
        if (type2 != 2) {
            stopMusic();
        }
    }

    private static void stopMusicIfInSection(int id) {
        if (sectionLoaded[id]) {
            short start = frameIndexTable[129 + id];
            short count = frameIndexTable[123 + id];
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
     * Bits match the Graphics anchors: HCENTER 1 and RIGHT 8 here, VCENTER 2 and BOTTOM 32 in
     * anchorY. The result is the offset from the anchor point to the left or top edge.
     */
    private static int anchorX(int anchor, int width) {
        if ((anchor & 1) != 0) {
            return width >> 1;
        }
        if ((anchor & 8) != 0) {
            return width;
        }
        return 0;
    }

    private static int anchorY(int anchor, int height) {
        if ((anchor & 2) != 0) {
            return height >> 1;
        }
        if ((anchor & 0x20) != 0) {
            return height;
        }
        return 0;
    }

    /**
     * The low 7 flag bits pick the font. 0x200 adds a shadow one pixel down-left, 0x400 a four-way
     * outline. Both use the color in cursor, and the text is drawn last, in the caller's color, on
     * top.
     */
    private static void drawStringWithBorder(int flags, String text, int x, int y, int anchor) {
        setFontOn(graphics, flags & 0x7f);
        int color = graphics.getColor();
        graphics.setColor(cursor);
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
        Font font;
        return (font = getFontForStyle(style)).stringWidth(text);
    }

    /**
     * Only styles 0, 1, 2 and 16 map to a font. Others give null, and getFontHeight gives -1.
     */
    private static Font getFontForStyle(int style) {
        int index;
        switch (index = style & 0x7f) {
        case 0:
            return boldFontSmall;
        case 1:
            return boldFontMedium;
        case 2:
            return fontSmall;
        case 16:
            return smallFont;
        default:
            return null;
        }
    }

    private static void setFontOn(Graphics g, int style) {
        int index = style & 0x7f;
        // The cache key includes the frame counter cursorX4, so the font is set again at least
        // once per frame. paint also clears selectedIndex for each new Graphics.
        if (cachedGraphics == g && cachedFontFrame == cursorX4 && selectedIndex == index) {
            return;
        }
        cachedGraphics = g;
        cachedFontFrame = cursorX4;
        selectedIndex = index;
        g.setFont(getFontForStyle(index));
    }

    private static int getFontHeight(int style) {
        int index;
        switch (index = style & 0x7f) {
        case 0:
            return boldFontSmall.getHeight();
        case 1:
            return boldFontMedium.getHeight();
        case 2:
            return fontSmall.getHeight();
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
        clipMode = (int) System.currentTimeMillis();
        elapsed = 0;
        currentTime2 = 0;
        menuCount = 0;
        resetTiming();
    }

    private static void resetTiming() {
        cursorX4 = 0;
        animPhase2 = 0;
        frameDelta = 0;
        currentTime = 0;
        hasSavedState = false;
        elapsed = (int) System.currentTimeMillis() - clipMode;
        for (int i = 0; i < 4; i++) {
            cursorPos2[i] = 0;
        }
        elapsedTotal = 0L;
        bannerVisible = true;
        blinkStart = 0;
    }

    private static void updateTiming() {
        cursorX4++;
        menuCount = elapsed;
        currentTime2 = (int) System.currentTimeMillis() - clipMode;
        int delta = currentTime2 - menuCount;
        // cursorPos2 keeps the last four frame timestamps, newest in slot 3.
        for (int i = 0; i < 3; i++) {
            cursorPos2[i] = cursorPos2[i + 1];
        }
        cursorPos2[3] = currentTime2;
        if (animPhase2 < 4) {
            animPhase2++;
        }
        // Average frame interval over the filled samples: span from the oldest used sample to now,
        // divided by animPhase2. With samples 0, 40, 80, 120 and animPhase2 4 it is (120 - 0) / 4
        // = 30. On the first frame animPhase2 is 1 and the step is 0.
        animStep2 = (currentTime2 - cursorPos2[4 - animPhase2]) / animPhase2;
        frameDelta = elapsed;
        elapsed += animStep2;
        // Subtraction binds before the shift, so this moves elapsed a quarter of the way toward
        // the real time. With elapsed 100 and currentTime2 140 it adds 10.
        elapsed += currentTime2 - elapsed >> 2;
        frameDelta = elapsed - frameDelta;
        // A jump of more than a second either way between frames gets a fixed step of 10 ms
        // instead of a huge or negative one.
        if (delta < -1000 || delta > 1000) {
            frameDelta = 10;
        }
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        // The game clock advances only while a game runs and hasSavedState is false.
        if (gameRunning && !hasSavedState) {
            currentTime += frameDelta;
        }
        // The banner toggles every time more than 400 ms have passed.
        if (elapsed - blinkStart > 400) {
            bannerVisible = !bannerVisible;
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
        // The stored volume option moves to defaultOption, and options[3] starts at 0.
        defaultOption = options[3];
        options[3] = 0;
    }

    private static void saveOptions() {
        writeRecord("ropt", options);
    }

    private static void loadSectionTable() {
        try {
            openResourceStream("i", 0L);
            // Resource "i" holds 35 type bytes, then 379 shorts, then 211 ints, all big-endian.
            levelData = new byte[35];
            readFully(0, 35, levelData);
            frameIndexTable = new short[379];
            for (int i = 0; i < 379; i++) {
                frameIndexTable[i] = resourceStream.readShort();
            }
            boardData = new int[211];
            for (int i = 0; i < 211; i++) {
                boardData[i] = resourceStream.readInt();
            }
            closeResourceStream();
        } catch (IOException ex) {
        }
    }

    private static void drawFrame() {
        if (dirtyFlag) {
            String text;
            if (gameOver) {
                text = labels[20];
                // One to three dots, cycling with activeLevel.
                for (int i = 0; i < 1 + activeLevel % 3; i++) {
                    text = new StringBuffer().append(text).append('.').toString();
                }
                activeLevel++;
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
                gameOver = false;
            } else {
                drawStaticNoise();
            }
        } else if (!gameRunning) {
            paintMenu();
        } else {
            paintGame();
        }
    }

    private static void updateFrame(int channel, int value) {
        // Does nothing until initGame finishes. After that, each loading step advances the timers.
        if (!paused2) {
            return;
        }
        updateTiming();
        updateTimer();
        isDirty = true;
    }

    private static void showLoadingBar() {
        gameOver = true;
        waitForPaint();
    }

    public final void hideNotify() {
        if (cheatEnabled && !demoMode) {
            // The code is passed 20 lower so keyPressed's +20 shift stores exactly
            // frameIndexTable[4].
            instance.keyPressed(frameIndexTable[4] - 20);
        }
        isDirty = true;
        stopMusic();
        if (gameRunning) {
            resetMenu2();
        }
        fullscreen = true;
    }

    public final void showNotify() {
        // Held keys are cleared because releases that happened while hidden were never received.
        clearKeys();
        isDirty = true;
        inputHandled = true;
        if (cheatEnabled && !demoMode) {
            instance.keyPressed(frameIndexTable[4] - 20);
        }
        fullscreen = false;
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
            updateFrame(4, (int) offset);
            closeResourceStream();
            DataInputStream stream = new DataInputStream(
                    ((Object) instance).getClass().getResourceAsStream(new StringBuffer("/").append(name).toString()));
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
        int lit = on;
        try {
            DeviceControl.setLights(0, lit != 0 ? 100 : 0);
        } catch (Exception ex) {
        }
    }

    private static void clearStrings(int group) {
        // Group g covers labels from frameIndexTable[52 + g] up to, but not including,
        // frameIndexTable[53 + g].
        for (int i = frameIndexTable[52 + group]; i < frameIndexTable[52 + (group + 1)]; i++) {
            labels[i] = null;
        }
    }

    private static void loadStrings(int group) {
        // A non-null first label means the group is loaded. Its strings start at boardData[group]
        // in resource "l".
        if (labels[frameIndexTable[52 + group]] != null) {
            return;
        }
        try {
            openResourceStream("l", boardData[group]);
            for (int i = frameIndexTable[52 + group]; i < frameIndexTable[52 + (group + 1)]; i++) {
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
        String result;
        return result = new StringBuffer().append(text.substring(0, indexOf)).append(value)
                .append(text.substring(indexOf + 2, text.length())).toString();
    }

    private static String formatString(String text, String[] args) {
        for (int i = 0; i < args.length; i++) {
            text = replacePlaceholder(text, args[i], i + 1);
        }
        return text;
    }

    private static void clearKeys() {
        gameMode = 0;
        for (int i = 0; i < 80; i++) {
            keyDown[i] = false;
        }
    }

    public final void keyPressed(int key) {
        // Time of the last key press, and a wake-up for any thread waiting on keyLock.
        bestTime = (int) System.currentTimeMillis();
        synchronized (keyLock) {
            keyLock.notifyAll();
        }
        int low = 0;
        // Only codes from -20 to 59 are accepted. After the +20 shift they index keyDown's 80
        // slots.
        if (key + 20 >= 80) {
            low = 1;
        }
        int high = 0;
        if (key < -20) {
            high = 1;
        }
        if ((low | high) != 0) {
            return;
        }
        dirty2 = true;
        // The queue has 20 slots. At 19 pending events it is emptied and held keys are cleared
        // before this one is added.
        if (gameMode >= 19) {
            clearKeys();
        }
        // key codes are stored shifted by 20 so negative soft-key codes fit the table
        key += 20;
        keyQueue[gameMode] = key;
        keyStates[gameMode] = true;
        gameMode++;
    }

    public final void keyReleased(int key) {
        int low = 0;
        if (key + 20 >= 80) {
            low = 1;
        }
        int high = 0;
        if (key < -20) {
            high = 1;
        }
        if ((low | high) != 0) {
            return;
        }
        dirty2 = true;
        if (gameMode >= 19) {
            clearKeys();
        }
        key += 20;
        keyQueue[gameMode] = key;
        keyStates[gameMode] = false;
        gameMode++;
    }

    private static void processKeys() {
        // Events are replayed in arrival order. A press marks the key held and goes to the menu or
        // game handler. A release only clears the held flag.
        for (int i = 0; i < gameMode; i++) {
            int key = keyQueue[i];
            if (keyStates[i]) {
                keyDown[key] = true;
                if (!gameRunning) {
                    handleKey2(key);
                } else {
                    handleInput(key);
                }
            } else if (keyDown[key]) {
                keyDown[key] = false;
            }
        }
        gameMode = 0;
    }

    private static boolean isKeyDown(int key) {
        if (key < 65536) {
            return keyDown[key];
        }
        // high 16 bits: number of alternative keys, low 16 bits: their offset in frameIndexTable
        for (int i = 0; i < key >> 16; i++) {
            // Casting 0xFFFFFFFF to char gives the mask 0xFFFF. For key (3 << 16) | 200,
            // frameIndexTable[200] to [202] are checked.
            if (keyDown[frameIndexTable[(key & (char) 0xFFFFFFFF) + i]]) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesKey(int code, int key) {
        if (key < 65536) {
            boolean matched = false;
            if (code == key) {
                matched = true;
            }
            return matched;
        }
        for (int i = 0; i < key >> 16; i++) {
            if (frameIndexTable[(key & (char) 0xFFFFFFFF) + i] == code) {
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
        // paint draws only after this sets initialized, and running2 stays false until that paint
        // ends.
        running2 = false;
        initialized = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics screenGraphics) {
        selectedIndex = -1;
        if (!initialized) {
            return;
        }
        initialized = false;
        DirectUtils.getDirectGraphics(screenGraphics);
        graphics = screenGraphics;
        drawFrame();
        running2 = true;
    }

    private static void waitForPaint() {
        // Returns at once if a requested paint has not completed yet.
        if (!running2) {
            return;
        }
        inputHandled = false;
        // dirtyFlag makes drawFrame paint the loading view. The loop spins until paint sets
        // running2.
        dirtyFlag = true;
        instance.requestRepaint();
        do {
            try {
                Thread.yield();
            } catch (Exception ex) {
            }
        } while (!running2);
        dirtyFlag = false;
        isDirty = true;
        System.gc();
    }

    private static void initGame() {
        // paused2 is set only after the core loads, so this body runs once, and updateFrame stays
        // idle during it.
        if (paused2) {
            return;
        }
        initTiming();
        loadOptions();
        loadSection(0);
        initState();
        prepareGame();
        loadStrings(0);
        paused2 = true;
        loadFrameGroup(0);
    }
}
