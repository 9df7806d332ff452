import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, so one screen instance drives the game, and initState must run before any
 * update or drawing.
 */
public final class GameScreen extends GameCanvas implements Runnable {
	public static int[] sharedTable;
	public static int sharedCount;
	public static final byte[] pngIend = "IEND".getBytes();
	public static final byte[] pngIdat = "IDAT".getBytes();
	public static byte[] chunkBuffer = new byte[4096];
	public static byte[] resourceData = new byte[44876];
	public static int resourceLength;
	public static Image[] images = new Image[64];
	public static int activeImage = -1;
	public static int currentTime;
	public static boolean pendingAction;
	public static boolean[] keyFlags = new boolean[20];
	public static Graphics graphics;
	public static boolean inputHandled;
	public static boolean isDirty;
	public static int menuIndex;
	public static int menuCount;
	public static int menuOffset;
	public static int screenState;
	public static int combo;
	public static int caretPos;
	public static int goldMultiplier;
	public static int displayScore;
	public static int targetScore;
	public static int animFrame2;
	public static int animFrame;
	public static int animPhase;
	public static int frameIndex;
	public static int animStartX;
	public static int flashStart;
	public static int maxColumn;
	public static int maxRow;
	public static int moveStart;
	public static int level;
	public static int minIndex;
	public static int moveEnd;
	public static int maxLevel;
	public static int lowIndex;
	public static int highIndex;
	public static int rowOffset;
	public static int columnOffset;
	public static int cellWidth;
	public static int cellHeight;
	public static int bonusPoints;
	public static int comboPoints;
	public static int displayScore2;
	public static int difficultyTimer;
	public static int loopCount;
	public static int drawMenuFrame;
	public static int drawSelectMenu;
	public static int fadeInTime;
	public static int fadeOutTime;
	public static int[] channelVolumes;
	public static int channelCount;
	public static int bonusCount;
	public static boolean isClipping;
	public static boolean isDucking;
	public static boolean isReverbOn;
	public static boolean isChorusOn;
	public static int lastHitTime;
	public static int bonusTimer;
	public static int bonusFlag;
	public static int bonusStep;
	public static boolean isFilterOn;
	public static int bonusX;
	public static int bonusY;
	public static int filterEnvelope;
	public static int[] oscShapes;
	public static int[] oscPhases;
	public static int[] oscFrequencies;
	public static int[] oscAmplitudes;
	public static int[] oscDetunes;
	public static boolean[] keyPressed;
	public static int[] voiceLengths;
	public static int voiceCount;
	public static int voiceIndex;
	public static int voiceAttack;
	public static int voiceRelease;
	public static int voicePan;
	public static int voiceTone;
	public static int voiceGain;
	public static boolean isVoiceMuted;
	public static boolean isVoiceSoloed;
	public static int gameState;
	public static int swing;
	public static int humanize;
	public static int quantize;
	public static int gridSize;
	public static int gridOffset;
	public static int snapMode;
	public static int zoomLevel;
	public static int scrollPos;
	public static boolean[] trackMutes;
	public static int trackSolo;
	public static int selectedTrack;
	public static int selectedStep;
	public static int copyStart;
	public static int modeStartTime;
	public static int delayTime;
	public static int balance2;
	public static int dryLevel;
	public static int blinkTime;
	public static int[] reelStops;
	public static int[] reelXPositions;
	public static int panelColor;
	public static int panelSelection;
	public static int[] digitSprites;
	public static int[] letterSprites;
	public static int[] iconSprites;
	public static int[] buttonSprites;
	public static int[] arrowSprites;
	public static int[] noteChannels;
	public static int[] noteTracks;
	public static boolean labelShown;

	private static void resetLabels() {
		int labelIndex = -1;
		if(screenState == 1) {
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
		oscShapes = loadBlockInts(0, 8858, 48, (int[])null);
		oscPhases = loadBlockInts(0, 8906, 64, (int[])null);
		trackMutes = new boolean[4];
		channelVolumes = new int[6];
		oscFrequencies = new int[30];
		oscAmplitudes = new int[30];
		oscDetunes = new int[30];
		voiceLengths = new int[30];
		keyPressed = new boolean[30];
	}

	/**
	 * After this, drawScreen, updateVoice and the start methods fail until allocateTables runs
	 * again.
	 */
	private static void releaseTables() {
		trackMutes = null;
		oscShapes = null;
		oscPhases = null;
		channelVolumes = null;
		oscFrequencies = null;
		oscAmplitudes = null;
		oscDetunes = null;
		keyPressed = null;
		voiceLengths = null;
	}

	private static void resetCursor() {
		selectedTrack = 0;
		selectedStep = 0;
		gridOffset = 379;
	}

	private static void initState() {
		allocateTables();
		startTitle();
	}

	private static void releaseState() {
		releaseTables();
	}

	private static void handleKeyEvent(int key) {
		// On the title screen this exit combination only counts together with action 13.
		if(isKeyAction(key, 131080) && (gameState != 3 || isKeyAction(key, 13))) {
			confirmExit();
			return;
		}

		if(gameState == 1) {
			// Keys are ignored while the failure animation runs or while either side is mid-swing
			// (phases 1 and 2).
			if(voiceCount != 3 && bonusCount != 1 && channelCount != 1 && bonusCount != 2 && channelCount != 2) {
				if(bonusCount == 0 || bonusCount == 3 && !isReverbOn) {
					if(isKeyAction(key, 72)) {
						setClipping(true);
					} else if(isKeyAction(key, 75)) {
						setClipping(false);
					}
				}

				if(channelCount == 0 || channelCount == 3 && !isChorusOn) {
					if(isKeyAction(key, 74)) {
						setDucking(true);
					} else if(isKeyAction(key, 77)) {
						setDucking(false);
					}
				}
			}

			return;
		}

		if(gameState == 0) {
			if(isKeyAction(key, 262148) || isKeyAction(key, 72) || isKeyAction(key, 75) || isKeyAction(key, 74) || isKeyAction(key, 77)) {
				playSound(7, 1);
				startRun();
			}

			return;
		}

		if(gameState == 3) {
			if(isKeyAction(key, 13)) {
				confirmExit();
				return;
			}

			if(isKeyAction(key, 262148) || isKeyAction(key, 72) || isKeyAction(key, 75) || isKeyAction(key, 74) || isKeyAction(key, 77)) {
				startGame();
			}
		}
	}

	private static boolean updateState() {
		if(gameState == 3) {
			updateProgress1();
		} else if(gameState == 0) {
			// The countdown starts the run by itself after 3000 ms if no key did it first.
			if(currentTime - humanize > 3000) {
				playSound(7, 1);
				startRun();
			}
		} else if(gameState == 1) {
			updateVoice();
			if(currentTime - lastHitTime > 75 && voiceCount != 3) {
				cycleEffect(true);
				cycleEffect(false);
				lastHitTime = currentTime;
			}

			updateTiming();
		} else if(gameState == 2) {
			updateProgress2();
			// The result screen waits 2000 ms before resetting and returns false so the caller can
			// tell this frame ended the round.
			if(currentTime - humanize >= 2000) {
				if(isMenuItemAvailable(quantize)) {
					playSound(3, 1);
					triggerNote(quantize, 0);
				} else {
					caretPos = 0;
					goldMultiplier = -1;
					playSound(4, 1);
				}

				resetSequence();
				inputHandled = false;
				return false;
			}
		}

		inputHandled = true;
		return true;
	}

	private static void updateProgress1() {
		int elapsed;
		if((elapsed = currentTime - humanize) < 1000) {
			// Slides the board in from 142 px down to 0 over one second: 605204 / 4262 is exactly
			// 142, and 605 per ms removes nearly all of it by 1000 ms (204 / 4262 rounds to 0).
			copyStart = (605204 - elapsed * 605) / 4262;
			return;
		}

		copyStart = 0;
	}

	private static void updateProgress2() {
		int elapsed;
		if((elapsed = currentTime - humanize) < 1000) {
			// This reduces to elapsed * 605 / 4262, the reverse slide from 0 toward 142 px; at 500
			// ms it gives 302500 / 4262 = 70.
			copyStart = (605204 - (605204 - elapsed * 605)) / 4262;
			return;
		}

		copyStart = 142;
	}

	private static void drawScreen() {
		int color = graphics.getColor();
		if(voiceCount == 3) {
			graphics.setColor(16711680);
			graphics.fillRect(27, 10, 154, 154);
		} else {
			drawBoard();
		}

		if(gameState != 2) {
			for(int track = 0; track < 4; ++track) {
				if(trackMutes[track]) {
					int digit;
					if(track == 0) {
						bonusFlag = 44;
						bonusStep = 35;
						digit = keyToDigit(72);
					} else if(track == 1) {
						bonusFlag = 166;
						bonusStep = 35;
						digit = keyToDigit(74);
					} else if(track == 2) {
						bonusFlag = 44;
						bonusStep = 131;
						digit = keyToDigit(75);
					} else {
						bonusFlag = 166;
						bonusStep = 131;
						digit = keyToDigit(77);
					}

					if(voiceCount == 3) {
						graphics.setColor(15977860);
					} else {
						graphics.setColor(14509602);
					}

					int shownFor;
					// A corner is drawn with 4 << 8 for its first 300 ms after lighting, then 3 <<
					// 8; resetPosition restores the 4.
					if((shownFor = currentTime - bonusY) >= 300) {
						filterEnvelope = 3;
					}

					drawSprites(bonusFlag, bonusStep, oscShapes, 0, oscShapes.length, filterEnvelope << 8, 0);
					graphics.setColor(11162880);
					drawSprites(bonusFlag, bonusStep, oscPhases, 0, oscPhases.length, filterEnvelope << 8, 0);
					// The key digit only starts blinking 2 s after the corner lit, toggling every
					// 400 ms.
					if(shownFor >= 2000) {
						if(currentTime - bonusX >= 400) {
							isFilterOn = !isFilterOn;
							bonusX = currentTime;
						}

						if(isFilterOn) {
							graphics.setColor(16777215);
							if(digit > -1) {
								drawNumber(digit, bonusFlag - 4, bonusStep, 256);
							}
						}
					}
				}
			}
		}

		// copyStart shifts every element vertically so the whole scene slides during the title and
		// result transitions; selectedTrack and selectedStep add the shake offsets.
		drawFrame(38, 65 + selectedTrack, 61 + selectedStep + copyStart, 20, 0);
		int bodyX = 87 + selectedTrack;
		int bodyY = 50 + copyStart;
		if(gameState == 0) {
			if(currentTime - voiceAttack > 100) {
				++voiceIndex;
				if(voiceIndex > 5) {
					voiceIndex = 0;
				}

				voiceAttack = currentTime;
			}
		} else if(voiceCount == 1) {
			if(isVoiceSoloed) {
				voiceIndex = 0;
			} else {
				voiceIndex = 2;
			}
		}

		drawFrame(39 + voiceIndex, bodyX, bodyY, 20, 0);

		// Particle positions are fixed-point; dividing by 3799 / 4262 gives screen pixels.
		for(int i = 0; i < 30; ++i) {
			if(oscFrequencies[i] > 0) {
				graphics.setColor(oscDetunes[i]);
				if(keyPressed[i]) {
					// A flying particle starts at 395096 / 358541 (exactly 104 px across, 84 px
					// down) and closes one thousandth of the distance per ms, so it reaches its
					// stored resting point after 1000 ms, less the truncation in stepX and stepY.
					int distX = 395096 - oscFrequencies[i];
					int distY = 358541 - oscAmplitudes[i];
					int stepX = distX / 1000;
					int stepY = distY / 1000;
					int age = currentTime - voiceLengths[i];
					int particleX = 395096 - age * stepX;
					int particleY = 358541 - age * stepY;
					if(age >= 1000) {
						keyPressed[i] = false;
						graphics.fillRect(oscFrequencies[i] / 3799 + selectedTrack, oscAmplitudes[i] / 4262 + selectedStep + copyStart, 2, 2);
					} else {
						graphics.fillRect(particleX / 3799, particleY / 4262 + copyStart, 2, 2);
					}
				} else {
					graphics.fillRect(oscFrequencies[i] / 3799 + selectedTrack, oscAmplitudes[i] / 4262 + selectedStep + copyStart, 2, 2);
				}
			}
		}

		int armX = 118 + selectedTrack;
		int armY = 69 + selectedStep + copyStart;
		int armFrame = 0;
		if(channelCount == 1 || channelCount == 2) {
			if(isDucking) {
				armX = 128 + selectedTrack;
				armY = 32 + selectedStep + copyStart;
				armFrame = 1;
			} else {
				armX = 127 + selectedTrack;
				armY = 69 + selectedStep + copyStart;
				armFrame = 2;
			}
		} else if(channelCount == 3 || channelCount == 4) {
			armX = 91 + selectedTrack;
			armY = 69 + selectedStep + copyStart;
			armFrame = 3;
		}

		drawFrame(45 + armFrame, armX, armY, 20, 4);
		armX = 43 + selectedTrack;
		armY = 69 + selectedStep + copyStart;
		armFrame = 0;
		if(bonusCount == 1 || bonusCount == 2) {
			if(isClipping) {
				armX = 32 + selectedTrack;
				armY = 32 + selectedStep + copyStart;
				armFrame = 1;
			} else {
				armX = 30 + selectedTrack;
				armY = 69 + selectedStep + copyStart;
				armFrame = 2;
			}
		} else if(bonusCount == 3 || bonusCount == 4) {
			armX = 62 + selectedTrack;
			armY = 69 + selectedStep + copyStart;
			armFrame = 3;
		}

		drawFrame(45 + armFrame, armX, armY, 20, 0);
		// Once the result slide brings the score down to y 77 it is drawn at double scale and
		// moved left to stay centred.
		if(gameState != 3 && gameState != 0) {
			int scale = 1;
			int scoreY = 45;
			int scoreX = 96;
			if(quantize < 10) {
				scoreX = 100;
			}

			if(gameState == 2) {
				scoreY = 45 + copyStart;
				if(scoreY >= 77) {
					scoreY = 77;
					if(quantize >= 10) {
						scoreX = 88;
					} else {
						scoreX = 96;
					}

					scale = 2;
				}
			}

			graphics.setColor(16777215);
			drawNumber(quantize, scoreX, scoreY, scale << 8);
		}

		if(gameState == 1) {
			// In the last 10 s of a 30 s run the timer bar alternates its two colors every 400 ms.
			if(currentTime - swing >= 20000 && currentTime - snapMode >= 400) {
				if(zoomLevel == 16777215) {
					zoomLevel = 16711680;
					scrollPos = 16711680;
				} else {
					zoomLevel = 16777215;
					scrollPos = 16777215;
				}

				snapMode = currentTime;
			}

			if(gameState == 2) {
				zoomLevel = 16711680;
				scrollPos = 16711680;
			}

			graphics.setColor(zoomLevel);
			graphics.fillRect(65, 25, gridSize, 10);
			graphics.setColor(scrollPos);
			graphics.drawRect(65, 25, 79, 10);

			for(int border = 1; border < 2; ++border) {
				graphics.drawRect(65 + border, 25 + border, 79 - 2 * border, 10 - 2 * border);
			}
		}

		if(isVoiceMuted) {
			graphics.setColor(16777215);
			graphics.fillRect(difficultyTimer / 3799, loopCount / 4262 + copyStart, 2, 2);
			graphics.fillRect(drawMenuFrame / 3799, drawSelectMenu / 4262 + copyStart, 2, 2);
			graphics.fillRect(fadeInTime / 3799, fadeOutTime / 4262 + copyStart, 2, 2);
		}

		if(gameState == 3) {
			graphics.setColor(14509602);
			drawSprites(44, 35, oscShapes, 0, oscShapes.length, 768, 0);
			drawSprites(166, 35, oscShapes, 0, oscShapes.length, 768, 0);
			drawSprites(44, 131, oscShapes, 0, oscShapes.length, 768, 0);
			drawSprites(166, 131, oscShapes, 0, oscShapes.length, 768, 0);
			graphics.setColor(11162880);
			drawSprites(44, 35, oscPhases, 0, oscPhases.length, 768, 0);
			drawSprites(166, 35, oscPhases, 0, oscPhases.length, 768, 0);
			drawSprites(44, 131, oscPhases, 0, oscPhases.length, 768, 0);
			drawSprites(166, 131, oscPhases, 0, oscPhases.length, 768, 0);
			if(currentTime - bonusX >= 400) {
				isFilterOn = !isFilterOn;
				bonusX = currentTime;
			}

			if(isFilterOn) {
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

	private static void pickRandomTrack() {
		int track;
		// Rerolls until the pick differs from the last target, so the same corner is never chosen
		// twice in a row; trackSolo is -1 after a reset, so any first pick is accepted.
		for(track = randomPositive() % 4; track == trackSolo; track = randomPositive() % 4) {
			;
		}

		trackSolo = track;
		trackMutes[track] = true;
		// When several corners are lit, the lowest-numbered one decides the marker position.
		if(trackMutes[0]) {
			bonusFlag = 44;
			bonusStep = 35;
		} else if(trackMutes[1]) {
			bonusFlag = 166;
			bonusStep = 35;
		} else if(trackMutes[2]) {
			bonusFlag = 44;
			bonusStep = 131;
		} else {
			bonusFlag = 166;
			bonusStep = 131;
		}

		bonusTimer = 2;
		resetPosition();
	}

	private static void resetPosition() {
		isFilterOn = false;
		bonusX = currentTime;
		bonusY = currentTime;
		filterEnvelope = 4;
		bonusTimer = 0;
	}

	private static void muteTrack(int track) {
		isFilterOn = false;
		bonusX = currentTime;
		trackMutes[track] = false;
		bonusTimer = 1;
		playSound(22, 1);
	}

	private static void resetVoice() {
		isVoiceMuted = false;
		voiceIndex = 5;
		voiceCount = 0;
	}

	private static void setVoiceSolo(boolean solo) {
		isVoiceSoloed = solo;
		voiceCount = 1;
	}

	/**
	 * Only a hit that scores spawns 0..3 particles and adds to the score; a call with false just
	 * replays the hit animation.
	 */
	private static void startVoiceRound(boolean withSound) {
		if(withSound) {
			++quantize;

			for(int remaining = randomPositive() % 4; remaining >= 1; --remaining) {
				int slot = -1;

				// A negative x marks a free slot; startGame and startTitle set all 30 to -1.
				for(int i = 0; i < 30; ++i) {
					if(oscFrequencies[i] < 0) {
						slot = i;
						break;
					}
				}

				// With all 30 slots in use a random one is overwritten, and its flight flag is
				// cleared before the new values go in.
				if(slot < 0) {
					slot = randomPositive() % 30;
					keyPressed[slot] = false;
				}

				// Resting points stay within 88..121 px across (334312 / 3799 = 88, 459679 / 3799
				// = 121) and 95..122 px down (404890 / 4262 = 95, 519964 / 4262 = 122).
				oscFrequencies[slot] = 334312 + randomPositive() % 125368;
				oscAmplitudes[slot] = 404890 + randomPositive() % 115075;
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

				oscDetunes[slot] = particleColor;
				keyPressed[slot] = true;
				voiceLengths[slot] = currentTime;
			}

			playSound(23, 1);
		}

		voiceIndex = 1;
		voiceRelease = currentTime;
		voiceAttack = 0;
		isVoiceMuted = false;
		voiceCount = 2;
	}

	private static void startVoicePlay() {
		isVoiceMuted = true;
		voiceGain = currentTime;
		if(voiceCount == 2) {
			voiceTone = 2;
		} else {
			voiceTone = 0;
		}

		voicePan = currentTime;
		voiceIndex = 4;
		voiceAttack = 0;
		selectedTrack = 0;
		selectedStep = 0;
		playSound(21, 1);
		voiceCount = 3;
	}

	/**
	 * Shake offsets are -3, 0 or 3 px across and 0 or 3 px down.
	 */
	private static void randomizeOffset() {
		int choice;
		if((choice = randomPositive() % 3) == 0) {
			selectedTrack = 0;
		} else if(choice == 1) {
			selectedTrack = 3;
		} else {
			selectedTrack = -3;
		}

		if((choice = randomPositive() % 2) == 0) {
			selectedStep = 0;
			return;
		}

		selectedStep = 3;
	}

	/**
	 * voiceCount 0 is idle, 1 marks a swing, 2 is the one-second hit animation and 3 the
	 * one-second failure animation.
	 */
	private static void updateVoice() {
		if(voiceCount == 0) {
			return;
		}

		if(voiceCount == 2) {
			if(currentTime - voiceRelease < 1000) {
				if(currentTime - voiceAttack > 100) {
					if(voiceIndex == 1) {
						voiceIndex = 5;
					} else if(voiceIndex == 5) {
						voiceIndex = 3;
					} else {
						voiceIndex = 1;
					}

					voiceAttack = currentTime;
				}
			} else {
				selectedTrack = 0;
				selectedStep = 0;
				resetVoice();
			}

		} else if(voiceCount != 3) {
			return;
		} else {
			// voiceTone, taken in startVoicePlay, sends a failure that interrupted a hit animation
			// back into that animation, without spawning particles.
			if(currentTime - voicePan >= 1000) {
				isVoiceMuted = false;
				selectedTrack = 0;
				selectedStep = 0;
				if(voiceTone == 0) {
					resetVoice();
				} else {
					startVoiceRound(false);
				}

				return;
			}

			if(currentTime - voiceAttack > 100) {
				randomizeOffset();
				if(voiceIndex == 4) {
					voiceIndex = 5;
				} else {
					voiceIndex = 4;
				}

				// Each new burst rolls a direction of +1 or -1 for each of the six coordinates of
				// the three sparks.
				if(voiceIndex == 4 && !isVoiceMuted) {
					isVoiceMuted = true;
					voiceGain = currentTime;

					for(int i = 0; i < 6; ++i) {
						if(randomPositive() % 2 == 0) {
							channelVolumes[i] = -1;
						} else {
							channelVolumes[i] = 1;
						}
					}
				}

				voiceAttack = currentTime;
			}

			int elapsed;
			// Sparks drift 250 units per ms for 200 ms, up to 50000 units, about 13 px across or
			// 11 px down.
			if((elapsed = currentTime - voiceGain) < 200) {
				loopCount = 362270 + channelVolumes[0] * elapsed * 250;
				difficultyTimer = 395096 + channelVolumes[1];
				drawMenuFrame = 378476 + channelVolumes[2] * elapsed * 250;
				drawSelectMenu = 362270 + channelVolumes[3] * elapsed * 250;
				fadeInTime = 411716 + channelVolumes[4] * elapsed * 250;
				fadeOutTime = 362270 + channelVolumes[5] * elapsed * 250;
				return;
			}

			isVoiceMuted = false;
		}
	}

	private static void setClipping(boolean on) {
		isClipping = on;
		bonusCount = 1;
		setVoiceSolo(true);
		// A new target is lit as the swing starts so the next one is already showing; the spot
		// being struck stays lit until phase 2 clears it.
		if(on && trackMutes[0] || !on && trackMutes[2]) {
			pickRandomTrack();
		}

	}

	private static void setDucking(boolean on) {
		isDucking = on;
		channelCount = 1;
		setVoiceSolo(false);
		if(on && trackMutes[1] || !on && trackMutes[3]) {
			pickRandomTrack();
		}

	}

	/**
	 * Each side steps through phases 0..4, one step per call (every 75 ms from updateState); 0
	 * means idle. first selects the bonusCount side, otherwise the channelCount side.
	 */
	private static void cycleEffect(boolean first) {
		int phase = channelCount;
		if(first) {
			phase = bonusCount;
		}

		if(phase == 0) {
			return;
		}

		if(phase == 1) {
			if(first) {
				bonusCount = 2;
			} else {
				channelCount = 2;
			}

		} else if(phase == 2) {
			if(first) {
				if(isClipping) {
					// A hit needs the lit spot under the swing and bonusTimer at 0; muteTrack sets
					// it to 1, so the same spot cannot score twice before pickRandomTrack resets
					// it.
					if(trackMutes[0] && bonusTimer == 0) {
						isReverbOn = true;
						muteTrack(0);
					} else {
						isReverbOn = false;
					}
				} else if(trackMutes[2] && bonusTimer == 0) {
					isReverbOn = true;
					muteTrack(2);
				} else {
					isReverbOn = false;
				}

				bonusCount = 3;
			} else {
				if(isDucking) {
					if(trackMutes[1] && bonusTimer == 0) {
						isChorusOn = true;
						muteTrack(1);
					} else {
						isChorusOn = false;
					}
				} else if(trackMutes[3] && bonusTimer == 0) {
					isChorusOn = true;
					muteTrack(3);
				} else {
					isChorusOn = false;
				}

				channelCount = 3;
			}

		} else if(phase == 3) {
			// After a hit the phase stays at 3 while voiceCount is 3 and is retried on the next
			// step; a miss moves to phase 4 and then back to 0.
			if(first) {
				if(isReverbOn && voiceCount != 3) {
					bonusCount = 0;
					isReverbOn = false;
					startVoiceRound(true);
				} else if(!isReverbOn) {
					bonusCount = 4;
					vibrate(400);
					startVoicePlay();
				}
			} else if(isChorusOn && voiceCount != 3) {
				channelCount = 0;
				isChorusOn = false;
				startVoiceRound(true);
			} else if(!isChorusOn) {
				channelCount = 4;
				vibrate(400);
				startVoicePlay();
			}

		} else if(phase == 4) {
			if(first) {
				bonusCount = 0;
			} else {
				channelCount = 0;
			}

		}
	}

	private static void updateTiming() {
		int elapsed;
		if((elapsed = currentTime - swing) < 30000) {
			// gridOffset must be nonzero before a run; resetCursor sets 379, so 30000 ms / 379
			// gives 79, the full width of the 79 px bar outline drawn in drawScreen and the width
			// resetLabels2 sets.
			gridSize = elapsed / gridOffset;
		} else {
			resetLabels2();
			playSound(24, 1);
		}

	}

	/**
	 * Both this and startTitle clear every particle slot and lit corner so nothing from a previous
	 * round is drawn.
	 */
	private static void startGame() {
		bonusCount = 0;
		channelCount = 0;
		resetVoice();
		bonusTimer = 3;

		for(int track = 0; track < 4; ++track) {
			trackMutes[track] = false;
		}

		trackSolo = -1;
		quantize = 0;
		gridSize = 0;
		lastHitTime = 0;
		gameState = 0;
		humanize = currentTime;
		voiceIndex = 5;
		voiceAttack = currentTime;
		snapMode = currentTime;
		zoomLevel = 16777215;
		scrollPos = 16777215;
		copyStart = 0;
		swing = currentTime;

		for(int i = 0; i < 30; ++i) {
			oscFrequencies[i] = -1;
			oscAmplitudes[i] = -1;
			oscDetunes[i] = -1;
			keyPressed[i] = false;
		}

		screenState = gameState;
		combo = currentTime;
	}

	private static void startTitle() {
		bonusCount = 0;
		channelCount = 0;
		resetVoice();
		bonusTimer = 3;

		for(int track = 0; track < 4; ++track) {
			trackMutes[track] = false;
		}

		trackSolo = -1;
		quantize = 0;
		gridSize = 0;
		lastHitTime = 0;
		voiceIndex = 5;
		voiceAttack = currentTime;
		snapMode = currentTime;
		zoomLevel = 16777215;
		scrollPos = 16777215;
		// The title starts 142 px down so updateProgress1 can slide it up into place.
		copyStart = 142;
		swing = currentTime;

		for(int i = 0; i < 30; ++i) {
			oscFrequencies[i] = -1;
			oscAmplitudes[i] = -1;
			oscDetunes[i] = -1;
			keyPressed[i] = false;
		}

		isFilterOn = false;
		bonusX = currentTime;
		gameState = 3;
		humanize = currentTime;
		screenState = gameState;
		combo = currentTime;
	}

	private static void startRun() {
		pickRandomTrack();
		swing = currentTime;
		gameState = 1;
		voiceIndex = 5;
		humanize = currentTime;
		screenState = gameState;
		combo = currentTime;
	}

	private static void resetLabels2() {
		selectedTrack = 0;
		selectedStep = 0;
		gridSize = 79;
		gameState = 2;
		humanize = currentTime;
		screenState = gameState;
		combo = currentTime;
	}

	private static void drawBoard() {
		fillGradientRect(27, 10, 154, 154, 3394815, 13311, 10);
	}

	private static void resetLabelsIf() {
		int labelIndex = -1;
		if(gameState == 3) {
			labelIndex = 27;
			labelShown = true;
		}

		drawLabels(labelIndex, -1);
	}

	private static void initDisplay() {
		panelColor = 12845056;
		panelSelection = -1;
		balance2 = 1404;
		blinkTime = currentTime;
		dryLevel = modeStartTime;
		delayTime = 3;
	}

	private static void releaseSprites() {
		reelStops = null;
		reelXPositions = null;
		digitSprites = null;
		letterSprites = null;
		iconSprites = null;
		buttonSprites = null;
		arrowSprites = null;
		noteChannels = null;
		noteTracks = null;
	}
}
