import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable
{
	public static int[] pixelBuffer;
	public static int resultValue;

	// PNG chunk names
	public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
	public static final byte[] IEND_CHUNK = "IEND".getBytes();
	public static final byte[] IDAT_CHUNK = "IDAT".getBytes();

	public static byte[] readBuffer = new byte[4096];  // buffer for reading records
	public static byte[] dataBufferA = new byte[44876];  // buffer for data loading
	public static int bufferLengthA;
	public static int bufferLengthB;
	public static byte[] dataBufferB = new byte[44876];  // buffer for data loading
	public static Image[] imageCache = new Image[64];
	public static int[] frameFlags = new int[64];
	private static byte[][] soundData;
	private static Player player;
	public static int cursor;
	public static int cachedFontFrame = -1;
	public static int animStep = -1;
	public static int clipX = 0;
	public static int clipY = 0;
	public static int clipW = 208;
	public static int clipH = 208;
	public static int previousTime;
	public static int currentTime;
	public static int frameDelta;
	public static int timeOffset;
	public static boolean bannerVisible;      // set when the menu selection changes
	public static int lastChangeTime;         // time of the last selection change
	public static int currentTime2;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;

	// 0: Sound package enable
	// 1: Vibra notify
	// 2: Backlight on
	// 3: Music volume
	public static byte[] options;
	public static short[] frameIndexTable;    // menu definition tables
	public static boolean paused2;
	public static byte defaultOption;  // default music volume
	public static boolean gameOver;
	public static int displayMode;
	public static long elapsedTotal = 0L;     // time of the last lights update
	public static String[] labels = new String[63];
	public static int loadedCount = 0;
	public static boolean dirty2;
	public static Graphics graphics;  // offscreen graphics (double buffer)
	public static boolean running2;
	public static ByteArrayOutputStream memBuffer;
	public static DataOutputStream memWriter;
	public static ByteArrayInputStream inStream;
	public static DataInputStream inData;
	public static boolean inMenuMode;
	public static boolean gameRunning;
	public static boolean dirtyFlag;
	public static boolean fullscreen;
	public static boolean inputHandled;
	public static boolean isDirty;
	public static GameMidlet midlet;            // reference to MIDlet
	public static Thread gameThread;            // game thread
	public static GameScreen instance;          // reference to this instance
	public static int bestTime;
	public static Object keyLock = new Object();
	public static boolean hasResult;
	public static boolean actionPending;
	public static boolean cheatEnabled;
	public static boolean demoMode;             // confirmation dialog is open
	public static boolean startHeld;
	public static boolean hintBuilt;
	public static int dialogId;                 // item waiting for confirmation
	public static String dialogText;            // confirmation message
	public static int[] buttonTimers = new int[5];   // menu ids on the menu stack
	public static int[] buttonDelays = new int[5];   // saved focus for each menu level
	public static int[] buttonCounts = new int[6];   // visible items of the current menu
	public static int itemCount;  // current menu depth
	public static int focusedIndex;  // item in focus
	public static int lastVisibleIndex;  // count of visible items
	public static int comboCount;  // type of the current menu
	public static int maxCombo;  // title string of the current menu
	public static int listTop;                 // offset of first line when scrolling a list
	public static int pendingSelection;
	public static int focusIndex;
	public static int cursorX;
	public static int visibleRows;           // maximal lines displayed at once
	public static String[] labels2;          // player names
	public static int highlightedLine;
	public static int cursorY;
	public static int lastDigitKey;
	public static int lastKeyTime;
	public static byte charRepeat;
	public static int gold;
	public static int listMax;
	public static int nameCount;
	public static int armor;
	public static byte[] mapData;              // character offsets for each digit key
	public static byte[] nameKeyChars;               // characters for the digit keys
	public static int bonus;
	public static int pendingCommand;
	public static int[] keyMap;
	public static int cameraTileX;
	public static int dialogLineCount;
	public static int enemyCount;
	public static int fadeOutTime;
	public static int channelCount;
	public static int bonusLevel;
	public static String dialogText2;
	public static int resumeValue;
	public static int pauseValue;

	// Menu item layout
	private static final int MENU_ITEM_SIZE = 4;     // number of entries for each menu item
	private static final byte ITEM_TYPE = (byte) 0;      // type of this item
	private static final byte ITEM_ID = (byte) 1;         // item value

	// Menu item types
	private static final byte MENU_ITEM = (byte) 1;      // this item is menu
	private static final byte ACTION_ITEM = (byte) 2;      // this item is an action
	private static final byte SOFTKEY_ITEM = (byte) 3;      // this item is action for softkey
	private static final byte OPTION_ITEM = (byte) 4;      // this item is an option
	private static final byte VOLUME_ITEM = (byte) 5;      // this item is volume option


	public final void run()
	{
		paused2 = false;
		pendingCommand = -1;
		running2 = true;
		loadSectionTable();
		initGame();

		// reset state flags
		inMenuMode = gameRunning = dirtyFlag = inputHandled = false;
		isDirty = true;
		gameOver = fullscreen = false;
		refreshView();
		clearKeys();
		mainLoop:
		while (true)
		{
			// stop2 nulls gameThread; the checks after each longer step let run() return promptly.
			if (gameThread == null) return;
			hasResult = false;

			do
			{
				if (!fullscreen)
				{
					updateTiming();

					// The lights are refreshed at most once every 3000 ms.
					if (currentTime2 - elapsedTotal >= 3000L)
					{
						updateLights();
						elapsedTotal = currentTime2;
					}

					// process commands (keys)
					processKeys();
					if (gameThread == null) return;

					if (gameRunning) // in this case we are in game
					{
						if (!isInputReady())
						{
							if (gameThread == null) return;

							leaveGame();

							resetTiming();

							// return to menu
							inMenuMode = gameRunning = false;
							isDirty = true;
							inputHandled = false;
							refreshView();
							clearKeys();
						}
					}
					else if (!advanceScroll())
					{
						if (gameThread == null) return;

						// run level
						inputHandled = false;
						isDirty = gameRunning = true;

						// On the first start, menu resources are unloaded and the game entered.
						// Later, only the pending dialog text is laid out again.
						if (!inMenuMode)
						{
							resetDialog();
							resetTiming();
							inMenuMode = true;
							enterGame();
						}
						else if (dialogText2 != null)
						{
							layoutText(fadeOutTime, dialogText2, channelCount, bonusLevel, false);
						}

						clearKeys();
					}
					if (gameThread == null) return;

					// double buffer flip
					if (inputHandled)
					{
						instance.repaintScreen();

						// Repeats the yield while running2 is false or dirty2 was set again, so
						// the loop waits for the flip to settle.
						do
						{
							dirty2 = false;
							try { Thread.yield(); } catch (Exception e) {}
						} while (!running2 || dirty2);
						inputHandled = false;
					}
					else
					{
						if (gameThread == null) return;

						try { Thread.yield(); } catch (Exception e) {}
					}

					// when idle in the menu, wait until woken up or the timeout passes
					boolean nonAnim = !gameRunning & hasResult;
					boolean inactivity = false;
					// Idle means no change to bestTime for 10000 ms. The wait then blocks up to 10
					// s on keyLock, and an interrupted wait restarts that period.
					if (bestTime + 10000 < (int) System.currentTimeMillis()) inactivity = true;

					if (nonAnim & inactivity)
					{
						synchronized (keyLock)
						{
							try { keyLock.wait(10000L); }
							catch (Exception e) { bestTime = (int) System.currentTimeMillis(); }
						}
					}
					continue mainLoop;
				}
				// While fullscreen is set the loop only polls every 100 ms; it returns once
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
	public static void stop2()
	{
		gameThread = null;
		stopMusic();
		saveOptions();
	}


	/**
	 * Leave the application.
	 */
	private static void disposeScreen()
	{
		midlet.exitApp();
	}

	/**
	 * Go back to the menu.
	 */
	private static void resetMenu2()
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
		cheatEnabled = true;
		pendingSelection = -1;
		startHeld = false;
		hintBuilt = false;
		maxCombo = -1;
		focusIndex = -1;
		demoMode = false;
		nameCount = 1;
	}


	/**
	 * Set the menu to open after the main menu.
	 * @param in
	 */
	private static void setSelection(int in)
	{
		pendingSelection = in;
	}


	/**
	 * Rebuild the current screen.
	 */
	private static void refreshView()
	{
		if (cheatEnabled)
		{
			loadFrameGroup(1);
			loadStrings(1);

			// Sound stays off on the start screen until the sound confirmation (item 9) is
			// answered.
			options[0] = 0;

			showItemText(9);
		}
		else
		{
			// Rows that fit between the title area and the softkey line; a 12-pixel softkey font
			// and a 15-pixel line font give (207 - 12 - 57) / 15 = 9.
			visibleRows = (207 - getFontHeight(0) - 57) / getFontHeight(1024);
			actionPending = false;
			clearMenuDepth();

			if (inMenuMode)
			{
				if (focusIndex != -1)
				{

					pushMenu(focusIndex);
					focusIndex = -1;
				}
				else pushMenu(2);

				stopMusic();
			}
			else
			{
				loadStrings(2);
				loadSection(1);

				if (!hintBuilt)
				{
					resetOptions();
					hintBuilt = true;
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
	private static void resetDialog()
	{
		clearStrings(2);

		unloadSection(1);

		dialogText = null;
	}


	/**
	 * Update the menu screen.
	 * @return false when the game is to be started
	 */
	private static boolean advanceScroll()
	{
		if (cheatEnabled)
		{
			if (!demoMode)
			{
				if (!startHeld)
				{
					prepareMenu();
					startHeld = true;
				}

				updateMenu();
			}

			return inputHandled = true;
		}

		// Set by action 12; returning false makes run() start or resume the game.
		if (actionPending)
			return false;

		while (listTop > focusedIndex) listTop--;
		while (listTop + visibleRows <= focusedIndex) listTop++;

		switch (comboCount)
		{
			case 3: // name table
				while (gold > highlightedLine) gold--;
				while (gold + listMax <= highlightedLine) gold++;
				// fall through
			case 0: // list
				getFontHeight(1024);
				break;
		}

		return (inputHandled = true);
	}


	/**
	 * Open a confirmation dialog for items that need one.
	 *
	 * @param id ID of an item being inspected
	 *
	 * @return true if the item can be executed now
	 */
	private static boolean showItemText(int id)
	{
		// Item entries start at 0xfb with MENU_ITEM_SIZE shorts each: type, value, selectability
		// (0 selectable, 2 hidden), label index. A value of 1 asks for confirmation, and the
		// dialog opens only while no other dialog is open.
		short value = frameIndexTable[0xfb + (id * MENU_ITEM_SIZE + ITEM_ID)];
		if (!demoMode && value == 1)
		{
			demoMode = true;

			dialogId = id;
			dialogText = replacePlaceholder(labels[5], labels[frameIndexTable[0xfb + (id * MENU_ITEM_SIZE + 3)]], 1);
			layoutText(1024, dialogText, 200, 207 - getFontHeight(0) - 57, false);

			bonus = 0;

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
		short type = frameIndexTable[0xfb + id * MENU_ITEM_SIZE + ITEM_TYPE];
		short value = frameIndexTable[0xfb + (id * MENU_ITEM_SIZE + ITEM_ID)];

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
			// Mode 1 adds 100, modes 2 and 3 step by one.
			if (cmd == 1) adjustVolume(value, 100);
			if (cmd == 2) adjustVolume(value, 1);
			if (cmd == 3) adjustVolume(value, -1);

			if (value == 0 && options[value] == 0)
				stopMusic();

			saveOptions();
		}

		if ((type == ACTION_ITEM) && (cmd == 1) && showItemText(id)) runAction(id);

		if ((type == SOFTKEY_ITEM) && (cmd == 1) && showItemText(id)) handleSoftKey(id);
	}


	/**
	 * Menu actions.
	 *
	 * @param id Selected option ID
	 */
	private static void runAction(int id)
	{
		// start the game
		if (id == 12) actionPending = true;

		if (id == 5) disposeScreen();
		if (id == 14) popMenu();

		// confirmation accepted
		if (id == 15)
		{
			// demoMode is still true while the accepted item runs, so showItemText lets it through
			// instead of opening the dialog again; it is cleared only afterwards.
			activateItem(dialogId, 1);
			demoMode = false;
		}

		// confirmation declined
		if (id == 16) demoMode = false;

		if (id == 7) closeScreen();

		// turn sound on with the default volume
		if (id == 9)
		{
			// A stored default of 0 would switch sound on silently, so 40 is used instead.
			options[3] = defaultOption;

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
	private static void handleKey2(int key)
	{
		// confirmation dialog
		if (demoMode)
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

			// bonus is the first dialog line shown, clamped to 0..dialogLineCount - 1.
			if (matchesKey(key, 131072) && --bonus < 0) bonus = 0;
			if (matchesKey(key, 131074) && ++bonus >= dialogLineCount - 1) bonus = dialogLineCount - 1;

			return;
		}

		if (cheatEnabled)
		{
			// The start screen is left only after prepareMenu has run and a key passes
			// isNotFireKey.
			if (startHeld && !isNotFireKey(key))
			{
				cheatEnabled = false;
				unloadFrameGroup(1);
				clearStrings(1);
				refreshView();
				clearKeys();
			}

			return;
		}

		switch (comboCount)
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
					bannerVisible = true;
					lastChangeTime = currentTime;

					focusedIndex += step;
					if (focusedIndex < 0) focusedIndex = lastVisibleIndex - 1;
					if (focusedIndex >= lastVisibleIndex) focusedIndex = 0;

					// The step is kept until focus lands on an item whose third table entry is 0,
					// so non-selectable items are skipped in either direction, wrapping past both
					// ends of the list.
					if (frameIndexTable[0xfb + (buttonCounts[focusedIndex] * MENU_ITEM_SIZE + 2)] == 0) step = 0;
				}

				int id = buttonCounts[focusedIndex];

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
					cursorX += cameraTileX;
					playSound(0, 1);
				}

				if (matchesKey(key, 131072))
				{
					cursorX -= cameraTileX;
					playSound(0, 1);
				}

				// cursorX moves in steps of cameraTileX and is clamped to 0..enemyCount.
				if (cursorX > enemyCount) cursorX = enemyCount;
				if (cursorX < 0) cursorX = 0;
				break;

			case 2:
				handleItemKey(key, buttonTimers[itemCount]);

				if (matchesKey(key, 131072) || matchesKey(key, 131074))
				{
					bannerVisible = true;
					lastChangeTime = currentTime;
				}
				return;

			case 3: // name table editing screen
			{
				if (cursorY == 1) // selecting a line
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
						bannerVisible = true;
					}
					else if (matchesKey(key, 131074))
					{
						highlightedLine++;
						if (highlightedLine == nameCount) highlightedLine = -2;
						bannerVisible = true;
					}
					else if (highlightedLine == -1) // number of names
					{
						if (matchesKey(key, 131089))
						{
							// nameCount cycles within 1..armor in both directions.
							if (--nameCount == 0) nameCount = armor;
							bannerVisible = true;
						}
						else if (matchesKey(key, 131087) || matchesKey(key, 262148))
						{
							if (++nameCount > armor) nameCount = 1;
							bannerVisible = true;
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
									if ((name = labels2[i]).equals(""))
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
							mapData = null;
							activateItem(buttonCounts[0], 1);
							return;
						}

						// start editing the name
						if (highlightedLine >= 0)
						{
							// Default names are cleared when editing starts, so typing does not
							// append to them.
							if (labels2[highlightedLine].startsWith(labels[25]))
								labels2[highlightedLine] = "";
							cursorY = 2;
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
				if ((digit = getDigitKey(key)) != -1)
				{
					String name = labels2[highlightedLine];
					// Multi-tap: the same digit within 5000 ms replaces the last character with
					// the next one of that key. charRepeat runs from 0 to mapData[digit + 1] -
					// mapData[digit] - 1 and wraps to 0.
					if (lastDigitKey == digit && currentTime - lastKeyTime < 5000)
					{
						if (++charRepeat == mapData[digit + 1] - mapData[digit]) charRepeat = 0;
						if (name.length() > 0) name = name.substring(0, name.length() - 1);
						labels2[highlightedLine] = name + (char) nameKeyChars[mapData[digit] + charRepeat];
					}
					else if (lastDigitKey != digit || currentTime - lastKeyTime >= 5000)
					{
						charRepeat = 0;
						// At 8 characters a new character replaces the last one, so names never
						// grow past 8.
						if (name.length() == 8) name = name.substring(0, name.length() - 1);
						labels2[highlightedLine] = name + (char) nameKeyChars[mapData[digit] + charRepeat];
					}
					lastKeyTime = currentTime;
					lastDigitKey = digit;
					return;
				}

				// finish editing
				if (matchesKey(key, 262148))
				{
					if (labels2[highlightedLine].length() == 0)
						labels2[highlightedLine] = labels[25] + (highlightedLine + 1);
					cursorY = 1;
					bannerVisible = true;
					return;
				}

				// delete the last character
				if (matchesKey(key, 13))
				{
					if (labels2[highlightedLine].length() > 0)
					{
						labels2[highlightedLine] = labels2[highlightedLine].substring(0, labels2[highlightedLine].length() - 1);
						charRepeat = 0;
						bannerVisible = true;
					}
					lastKeyTime = currentTime;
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
			if (itemCount == 0)
			{
				if (inMenuMode)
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
		itemCount = -1;
	}


	/**
	 * Load the menu on top of the menu stack.
	 */
	private static void loadMenu()
	{
		int type = buttonTimers[itemCount];
		// Menu definitions sit at 0xaa + offset: type, title label, then a type-dependent
		// parameter (item count for lists), followed by item ids from index 3.
		short id = frameIndexTable[0xed + type];

		comboCount = frameIndexTable[0xaa + id];

		maxCombo = frameIndexTable[0xaa + (id + 1)];

		lastVisibleIndex = 0;

		listTop = 0;

		if (comboCount == 0) // list
		{
			int startX = -1;
			for (int i = 3; i < frameIndexTable[0xaa + (id + 2)] + 3; i++)
			{
				short idt;

				// skip empty and hidden items
				if ((idt = frameIndexTable[0xaa + (id + i)]) != -1 && frameIndexTable[0xfb + (idt * MENU_ITEM_SIZE + 2)] != 2)
				{
					buttonCounts[lastVisibleIndex] = idt;

					if (startX == -1) startX = lastVisibleIndex;

					lastVisibleIndex++;
				}
			}

			// A restored focus past the end of the rebuilt list falls back to the first visible
			// item.
			if ((focusedIndex >= lastVisibleIndex) && (startX > -1)) focusedIndex = startX;
			return;
		}

		if (comboCount == 1) // text view
		{
			String text = "";

			short textId = frameIndexTable[0xaa + (id + 2)];
			short tablePosition = frameIndexTable[0xaa + (id + 3)];

			switch (textId)
			{
				case 1: // string
					text = labels[tablePosition];
					// Menu 3 gets labels[57] appended below its text.
					if (type == 3)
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

			cursorX = 0;
			// A text view counts as a single visible entry.
			lastVisibleIndex++;
			return;
		}

		if (comboCount == 3) // name table editing screen
		{
			armor = frameIndexTable[0xaa + (id + 2)];

			buttonCounts[lastVisibleIndex] = frameIndexTable[0xaa + (id + 4)];

			// Allocated once and kept, so names edited earlier survive leaving and reopening the
			// menu.
			if (labels2 == null) labels2 = new String[10];

			highlightedLine = -2;
			cursorY = 1;
			lastDigitKey = -1;
			lastKeyTime = currentTime;
			gold = -2;
			listMax = (207 - getFontHeight(0) - 57) / getFontHeight(1024);

			// The two tables are read together: mapData gives, for each digit, the start offset of
			// its characters in nameKeyChars.
			nameKeyChars = loadBlockBytes(0, 0, 51, (byte[]) null);
			mapData = loadBlockBytes(0, 51, 11, (byte[]) null);

			// load the saved names
			byte usedRecords = 0;
			byte[] data;
			if ((data = readRecord("mrgdefnames")) != null)
			{
				try
				{
					inStream = new ByteArrayInputStream(data);
					inData = new DataInputStream(inStream);
					usedRecords = inData.readByte();
					for (int i = 0; i < usedRecords; i++) labels2[i] = inData.readUTF();
					inStream = null;
					inData = null;
				}
				catch (Exception e) { }
			}

			// fill up with default names
			for (int i = usedRecords; i < 10; i++)
				labels2[i] = labels[25] + (i + 1);

			return;
		}

		if (comboCount == 2)
		{
			handleSubmenuKey(type);
		}
	}


	/**
	 * Push menu.
	 *
	 */
	private static void pushMenu(int id)
	{
		// remember focus of the current menu
		if (itemCount >= 0) buttonDelays[itemCount] = focusedIndex;
		itemCount++;

		buttonTimers[itemCount] = id;

		focusedIndex = 0;

		loadMenu();
	}


	/**
	 * Pop menu.
	 */
	private static void popMenu()
	{
		// free name table
		if (comboCount == 3)
		{
			nameKeyChars = null;
			mapData = null;
		}

		// restore saved focus position
		itemCount--;
		// Restores the focus saved for the parent level by pushMenu.
		focusedIndex = buttonDelays[itemCount];

		loadMenu();
	}


	/**
	 * Draw vertical scroll arrows.
	 *
	 */
	private static void drawArrows(boolean arrowUp, boolean arrowDown)
	{
		if (gameOver) return;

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
	private static void drawSideArrows(boolean arrowLeft, boolean arrowRight, int width, int center)
	{
		if (gameOver) return;

		int cy = center + (getFontHeight(1024) >> 1);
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

		if (drawingOk || bannerVisible)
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
		if (gameOver) return;

		cursor = 0;
		// Labels are gray on the start screen.
		graphics.setColor(cheatEnabled ? 0x808080 : 0x00ffffff);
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
		cursor = 0;
		graphics.setColor(0x00ff0000);
		drawStringWithBorder(1, labels[maxCombo], 104, 13, 17);
	}
}
