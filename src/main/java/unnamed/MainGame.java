/*
 * Static game-flow code for a two-fighter MIDP game. It builds the menu trees, handles input and
 * drawing for many GameCanvas states, scores rounds and grants achievement bits, and drives the
 * tutorial, the survival ladder, the stage sequence and an online score service reached through
 * Dialog. GameCanvas owns the state number: its states call handleAction with the decoded key
 * flags and call drawState or the draw* helpers to paint, and these move the game on through
 * changeState, changeStateFlag, closeMenu or openGameMenu. Nearly all shared data sits in static
 * fields here and in the GameCanvas fields reached as game and GameCanvas.instance, so game must
 * be set, and createEffects must run before the effect helpers. Service answers come back through
 * a MainGame instance used as the Dialog listener, whose on* methods feed the static message
 * screens; progress is stored with saveProgress and the online names in a two-record RecordStore.
 */
package unnamed;

import com.iplay.pillowfight.Pillowfight;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Every field is static, so instances carry no state of their own: startGame creates one as the
 * listener handed to Dialog, and its callback methods only forward to the static helpers below.
 */
public final class MainGame
{
	/** Tile columns of the middle background rows, 4 bits each */
	public static final int[] midTileRows =
	{
		3495251, 3495251, 3495251, 3425347, 2236962, 1118481, 0
	};

	/** Tile columns of the track rows, 4 bits each */
	public static final int[] trackTileRows =
	{
		0, 1118481, 2236962, 3355443, 4473924, 5592405, 16777215
	};

	/** Row counts of the top background and of the middle and track tile rows */
	public static final int[] tileRowCounts =
	{
		4, 7
	};

	/** Pink palette */
	public static final int[] pinkPalette =
	{
		16762854, 16747945, 16732282, 16721758, 16732282, 16747945
	};

	/** Blue palette */
	public static final int[] bluePalette =
	{
		14216447, 8438015, 821247, 224982, 821247, 8438015
	};

	/** Yellow palette */
	public static final int[] fireColors =
	{
		16775320, 16770360, 16297275, 15631909, 16297275, 16770360
	};

	/** Green palette */
	public static final int[] greenPalette =
	{
		1440686, 513168, 306042
	};

	/** All palettes */
	public static final int[][] palettes =
	{
		pinkPalette, bluePalette, fireColors, greenPalette
	};

	/** Bar end x and y pairs of the selection screen */
	public static final int[] barPositions =
	{
		100, 65, 120, 81, 140, 97, 172, 123, 172, 190
	};

	/** Vertical positions of the result rows, in percent of the screen height */
	public static final int[] resultRowPercents =
	{
		23, 34, 41, 48, 55, 66, 73, 84
	};

	/** Random generator */
	public static final Random random = new Random();

	/** Soft keys are drawn over the HUD */
	public static boolean redrawAll = true;

	/** Half a pixel in 8.8 fixed point */
	public static final int HALF_PIXEL = fixedDivide(256, 512);

	/** Blinker pulse direction */
	private static boolean pulseGrowing = true;
	/** Blinker pulse step */
	private static int pulseStep;
	/** Pinwheel angle */
	private static int spinAngle;
	/** Pinwheel rotation delay counter */
	private static int spinnerDelay = 8;
	/** Pinwheel bounce step */
	private static int bounceStep;
	/** Pinwheel bounce delay reset value */
	private static int bounceDelayReset = 8;
	/** Survival tier */
	private static int survivalTier = 0;
	/** Pinwheel bounce direction */
	private static boolean bounceDirection = true;
	/** Slots beaten in the current survival tier */
	private static int[] slotFilled =
	{
		-1, -1, -1, -1, -1
	};

	/** Player name */
	public static String playerName = "";
	/** Reward bits */
	public static int rewardBits;
	/** Effects */
	public static GameWorld effects;
	/** Language names */
	public static char[][] languageTable =
	{
		"Language".toCharArray(), "English".toCharArray(), "Fran\u00e7ais".toCharArray(),
		"Italiano".toCharArray(), "Deutsch".toCharArray(), "Espa\u00f1ol".toCharArray()
	};
	/** Message box title */
	public static char[] messageText;
	/** Second name entered on the name screen */
	public static String opponentName = "";
	/** Online community enabled */
	public static boolean multiplayer;
	/** Tick used to cycle the power bar colours */
	public static int barTick;
	/** Name being edited */
	public static char[] nameBuffer;
	/** Pinwheel rotation delay reset value */
	public static int spinnerDelayReset = 8;
	/** Pinwheel bounce delay counter */
	public static int bounceDelay = 8;
	/** Current x of the balance needle */
	public static int needleX;
	/** Upper case letters */
	public static boolean capsLock;
	/** Total width of the scenery items */
	public static int totalLength = 0;
	/** Number of items in the list menu */
	public static int itemCount;
	/** Default high score table */
	public static int[] defaultHighScores =
	{
		1, 85000, 2, 60000, 3, 50000, 4, 25000, 5, 10000
	};
	/** Dialog mode */
	public static int dialogMode = -1;
	/** Current survival slot */
	public static int currentSlot;
	/** Online dialog */
	public static Dialog dialog;
	/** Highest level reached */
	public static int maxLevel;
	/** Reward board title */
	public static String defaultTitle = "Rewards";
	/** First time in the mode */
	public static boolean firstVisit;
	/** Main game canvas */
	public static GameCanvas game;
	/** Board names */
	public static String[] modeNames =
	{
		new String("GLOBAL"), new String("Survival")
	};
	/** Selected save slot */
	public static byte saveSlot = -1;
	/** Single character buffer */
	public static char[] emptyChars = new char[1];
	/** Letters behind each keypad key */
	public static char[][] keypadLetters =
	{
		{'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'}, {'J', 'K', 'L', '5'},
		{'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'}, {'W', 'X', 'Y', 'Z', '9'}
	};
	/** First level of each level group */
	public static byte[] levelOffsets =
	{
		0, 3, 8, 13, 18
	};
	/** Last ranking */
	public static GameWorld lastRanking;
	/** Level codes */
	public static int[] levelCodes =
	{
		16, 11, 27
	};
	/** Dialog listener */
	public static MainGame listener;
	/** Cached title with the player name */
	public static char[] cachedTitle = null;
	/** CNG version */
	public static boolean cngMode;
	/** Online step already done */
	public static boolean menuActive = true;
	/** Number of scenery items */
	public static int visibleCount = 0;
	/** Current level */
	public static int currentLevel = -1;
	/** Level group */
	public static int levelGroup = 0;
	/** Scenery item types */
	public static int[] visibleTypes = new int[10];
	/** Pending mode */
	public static int pendingMode = -1;
	/** Scenery item blink flags */
	public static int[] visibleFlags = new int[10];
	/** First text of the list menu */
	public static int stageBase = -1;
	/** Board index of the score to submit */
	public static int modeIndex = -1;
	/** Score to submit */
	public static int pendingX;
	/** Reward to submit */
	public static int pendingY;
	/** Step of the score submission */
	public static int submitStep = 0;
	/** Name field being edited: 0 name, 1 second field */
	public static int nameMode = 0;
	/** Operator platform mode */
	public static int platformMode;
	/** Caret position */
	public static int caretPos;
	/** Ticks since the last key */
	public static int keyRepeat;
	/** Letter index on the last key */
	public static int keyIndex;
	/** Last key pressed */
	public static int lastKey = 0;

	/**
	 * Builds the rewards menu
	 */
	public static void buildRewardsMenu(GameWorld menu)
	{
		// Cell 0 comes first, then 27 reward cells: 87–101, 103–113 and 124, all created locked
		// (last argument 1). Their text codes run 175, 178, … 253 in steps of three, the same base
		// and stride that setSpriteLabel and drawBonusScreen use. setBonusMode maps achievement
		// bit k to the k-th of these cells, from bit 0 → 87 to bit 26 → 124, so the order here and
		// there must stay in step.
		menu.setCellWithDefault(0, 15, -2, -1);
		menu.setCell(87, 175, -1, 31, 1);
		menu.setCell(88, 178, -1, 31, 1);
		menu.setCell(89, 181, -1, 31, 1);
		menu.setCell(90, 184, -1, 31, 1);
		menu.setCell(91, 187, -1, 31, 1);
		menu.setCell(92, 190, -1, 31, 1);
		menu.setCell(93, 193, -1, 31, 1);
		menu.setCell(94, 196, -1, 31, 1);
		menu.setCell(95, 199, -1, 31, 1);
		menu.setCell(96, 202, -1, 31, 1);
		menu.setCell(97, 205, -1, 31, 1);
		menu.setCell(98, 208, -1, 31, 1);
		menu.setCell(99, 211, -1, 31, 1);
		menu.setCell(100, 214, -1, 31, 1);
		menu.setCell(101, 217, -1, 31, 1);
		menu.setCell(103, 220, -1, 31, 1);
		menu.setCell(104, 223, -1, 31, 1);
		menu.setCell(105, 226, -1, 31, 1);
		menu.setCell(106, 229, -1, 31, 1);
		menu.setCell(107, 232, -1, 31, 1);
		menu.setCell(108, 235, -1, 31, 1);
		menu.setCell(109, 238, -1, 31, 1);
		menu.setCell(110, 241, -1, 31, 1);
		menu.setCell(111, 244, -1, 31, 1);
		menu.setCell(112, 247, -1, 31, 1);
		menu.setCell(113, 250, -1, 31, 1);
		menu.setCell(124, 253, -1, 31, 1);
		// Node 19, titled by text 388, is the node that cell 14 of buildSlotMenu opens through
		// setCellFlag(14, 32, 19); it receives cell 0 and then every reward cell in ascending
		// order.
		menu.initNode(19, 388);
		menu.insertNode(0);
		menu.insertNode(87);
		menu.insertNode(88);
		menu.insertNode(89);
		menu.insertNode(90);
		menu.insertNode(91);
		menu.insertNode(92);
		menu.insertNode(93);
		menu.insertNode(94);
		menu.insertNode(95);
		menu.insertNode(96);
		menu.insertNode(97);
		menu.insertNode(98);
		menu.insertNode(99);
		menu.insertNode(100);
		menu.insertNode(101);
		menu.insertNode(103);
		menu.insertNode(104);
		menu.insertNode(105);
		menu.insertNode(106);
		menu.insertNode(107);
		menu.insertNode(108);
		menu.insertNode(109);
		menu.insertNode(110);
		menu.insertNode(111);
		menu.insertNode(112);
		menu.insertNode(113);
		menu.insertNode(124);
	}

	/**
	 * Draws a two digit number centred on the screen
	 */
	private static void drawNumber(Graphics graphics, int num, int sY)
	{
		// Splits num into a tens and a units digit; single digits get a leading 0, so 7 draws '0'
		// '7' and 45 draws '4' '5'. Callers pass whole seconds (roundTime / 12). The tens cell
		// starts 10 pixels left of the centre and is 11 wide, so the two cells share one column.
		int floorDivide = 0;
		if (num > 9)
		{
			floorDivide = num / 10;
		}
		final int mod10 = num % 10;
		drawDigit(graphics, floorDivide, (GameCanvas.screenWidth >> 1) - 11 + 1, sY);
		drawDigit(graphics, mod10, GameCanvas.screenWidth >> 1, sY);
	}

	/**
	 * Draws a framed bar with moving stripes
	 */
	public static void drawFramedBar(Graphics graphics, int x, int y, int width, int height, int offset, int tick)
	{
		// The frame's lines lie outside the band from y to y + height − 1 (its rectangles span y −
		// 4 to y + height + 3, its inner lines sit at y − 2, y − 1, y + height and y + height +
		// 1), and the stripes are clipped to that band, so drawing them second leaves the frame
		// intact.
		drawFrame(graphics, x, y, width, height, 0);
		drawBarStripes(graphics, x, y, width, height, offset, tick);
	}

	/**
	 * Draws the moving stripes of a bar
	 */
	public static void drawBarStripes(Graphics graphics, int x, int y, int width, int height, int offset, int tick)
	{
		// Pink palette 0, 30-pixel bands, axis 0. Axis 0 takes both its scroll and its band phase
		// from the offsetY slot, which receives tick, so the stripes move with the tick while
		// offset, passed as offsetX, has no effect on what is drawn.
		drawTiledBand(graphics, x, y, width, height, offset, tick, 30, 0, 0);
	}

	public static void collectGarbage()
	{
		System.gc();
	}

	/**
	 * Opens the message box state and remembers the state to return to
	 */
	private static void openMessageBox()
	{
		// state is read before changeState(17) replaces it, so returnState holds the state the
		// message box interrupted; state 17 draws the game with the wrapped text in a striped box
		// on top (drawState case 17).
		GameCanvas.instance.returnState = GameCanvas.instance.state;
		GameCanvas.instance.changeState(17);
	}

	/**
	 * Starts the tutorial
	 */
	public static void startTutorial()
	{
		// Step −1 marks the opening message: confirming it in state 17 (handleAction case 17)
		// shows text 257 as step 0. The opponent's timerLimit and targetIndex are preset here
		// before the first tutorial turn; tutorialReaction later resets timerLimit to 10 as well
		// when a command is taken with isOpen set.
		GameCanvas.setFont(1, 2);
		showMessage(-1, GameCanvas.strings[256], 0);
		GameCanvas.instance.chargeRate = 0;
		GameCanvas.instance.opponent.timerLimit = 10;
		GameCanvas.instance.opponent.targetIndex = 100;
	}

	/**
	 * Shows a tutorial message
	 */
	private static void showMessage(int step, char[] message, int subStep)
	{
		// Every tutorial message goes through here. tutorialStep and tutorialHits are both
		// overwritten, so a subStep of 0 restarts the hit count for the next step, while passing
		// the current count, as registerHit does after a first hit, keeps it. The text is wrapped
		// to menuX before state 17 opens and draws it.
		int width = GameCanvas.menuX;
		GameCanvas.instance.tutorialStep = step;
		GameCanvas.instance.tutorialHits = subStep;
		GameCanvas.instance.wrapText(message, width);
		openMessageBox();
	}

	/**
	 * Draws an empty heart slot
	 */
	private static void drawCenteredIcon(Graphics g, int x, int y)
	{
		// Offsets by half the size difference between sprite 35 (drawn for won rounds in
		// drawDualHud) and sprite 34, so the empty slot sits centred where a filled one would be;
		// for example sizes 11 × 10 and 7 × 6 give an offset of 2 in each direction.
		short[][] cc = GameCanvas.coordTable;
		GameCanvas.drawSprite(g, GameWorld.images[62], x + (cc[35][2] - cc[34][2] >> 1),
				y + (cc[35][3] - cc[34][3] >> 1), cc[34], 0);
	}

	private static void spawnSparks(GameWorld target, int x, int y)
	{
		// effects starts null; createEffects must have run before this and the other forwarding
		// helpers (spawnEffectAt, drawEffects, updateEffects, resetEffects) are called.
		effects.spawnSparks(target, x, y);
	}

	public static final int spawnEffectAt(GameWorld target, int x, int y)
	{
		return effects.spawnEffectAt(target, x, y);
	}

	public static final int randomInt(int max)
	{
		// Reduces the absolute value of a raw random int modulo max; max must be positive, since 0
		// throws ArithmeticException. randomInt(2) serves as a coin toss in the effect code, and
		// randomInt(5) picks the first survival slot to try in a five-slot tier.
		return Math.abs(random.nextInt()) % max;
	}

	/**
	 * Cosine of an angle in degrees, scaled by 100
	 */
	public static final int cos(final int angle)
	{
		// Shifting by −90 keeps the argument at −90 or above for any angle of 0 or more, so it
		// stays inside the range where sin wraps correctly.
		return sin(angle - 90);
	}

	public static final void drawEffects(final Graphics g)
	{
		effects.drawEffects(g);
	}

	public static final void updateEffects(final int key)
	{
		effects.updateEffects(key);
	}

	public final void onSelectionResult(int index)
	{
		// Dialog callback for a sent list choice; index is the 1-based choice number that
		// showSlotName turns back into the chosen entry's text.
		showSlotName(index);
	}

	public static final void resetEffectAge(int id)
	{
		GameWorld.resetEffectAge(id);
	}

	public final void onSelectionFailed()
	{
		// −1 makes showSlotName show its failure text instead of a chosen entry.
		showSlotName(-1);
	}

	public static void createEffects()
	{
		// Replaces the effects world wholesale, so anything still held by a previous one is
		// dropped with it.
		effects = new GameWorld(false, false);
	}

	private static void unlockBonusGames()
	{
		// Kind 0 opens a cell for selection; cell 12 carries action 34 in buildSlotMenu, which
		// starts the stage sequence of subModes 6, 7 and 8.
		game.ui.setCellKind(12, 0);
	}

	public static void unlockSurvival()
	{
		// Cell 10 carries action 18, which sets up survival (subMode 3).
		game.ui.setCellKind(10, 0);
	}

	public static void unlockGaugeMatch()
	{
		// Cell 11 carries action 20, which starts subMode 5.
		game.ui.setCellKind(11, 0);
	}

	public final void onScoreSubmitted(int value, String message)
	{
		// Dialog success callback for a submission: value and message go to showInfo, whose
		// submitStep handling decides between a message screen and the next parked submission.
		showInfo(value, message, true);
	}

	public final void onSubmitFailed()
	{
		// Failure passes no text; when submitStep is 0 showInfo parks the value again with
		// commitSelection and shows text 335.
		showInfo(0, null, false);
	}

	public static void showMainResults()
	{
		// Both result hooks end the same way, through pauseOrQuit.
		game.pauseOrQuit();
	}

	public static void onRoundStart()
	{
		game.pauseOrQuit();
	}

	public static void returnToMenu()
	{
		game.closeMenu();
	}

	public static final void resetEffects()
	{
		effects.resetEffects();
	}

	/**
	 * Fixed point division
	 */
	private static int fixedDivide(final int a, final int b)
	{
		// Turns a / b into 8.8 fixed point: fixedDivide(256, 512) = 65536 / 512 = 128, which is
		// 0.5 and gives HALF_PIXEL. a must stay below 2^23 in magnitude for the shift not to
		// overflow.
		return (a << 8) / b;
	}

	/**
	 * Fixed point multiplication
	 */
	private static int fixedMultiply(final int a, final int b)
	{
		// Multiplies two 8.8 values and drops the extra 8 fraction bits: 512 × 384 >> 8 = 768,
		// that is 2 × 1.5 = 3. The arithmetic shift floors negative products, so −3 >> 8 gives −1
		// rather than 0.
		return a * b >> 8;
	}

	private static int indexOfSpace(char[] chars)
	{
		// Measures the entered text: clearNameBuffer pads with spaces, so the first space ends the
		// name. 'AB CD' gives 2, and a full 15-cell buffer with no space gives 15.
		for (int i = 0; i < chars.length; i++)
		{
			if (chars[i] == ' ')
			{
				return i;
			}
		}
		return chars.length;
	}

	/**
	 * Moves the caret right, limited to the field length
	 */
	private static void advanceCaret()
	{
		int max;
		// The name field holds 15 characters (nameMode 0) and the second field 10. The caret
		// sticks at the last cell: at 14 in the name field ++ gives 15, which is set back to 14,
		// so further letters overwrite that cell.
		if (nameMode == 0)
		{
			max = 15;
		}
		else
		{
			max = 10;
		}
		if (++caretPos >= max)
		{
			caretPos = max - 1;
		}
	}

	/**
	 * Stores the score waiting to be submitted
	 */
	private static void commitSelection()
	{
		// Parks a score that was not sent: board 0 keeps score and reward in statOne and statTwo,
		// the survival board keeps its score in statThree. Saving at once lets handleMenuAction
		// case 23 send them later, reward first, then score, then survival score.
		if (modeIndex == 0)
		{
			game.statOne = pendingX;
			game.statTwo = pendingY;
		}
		else
		{
			game.statThree = pendingX;
		}
		game.saveProgress();
	}

	/**
	 * Leaves the game, offering a high score entry or an online submission
	 */
	private static void exitToMenu()
	{
		// Offline play with a nonzero score that insertScore accepts goes to high-score entry
		// through setReady(false) after a save. Otherwise, with menuActive false and a score, the
		// score is offered for the online board; returnState 4, not 109, makes finishTransition
		// close the menu after the prompt instead of showing a level-group message. With no score
		// the menu just closes.
		if (!multiplayer && game.totalScore != 0 && GameCanvas.insertScore(game.totalScore))
		{
			game.saveProgress();
			game.setReady(false);
			return;
		}
		if (!menuActive && game.totalScore != 0)
		{
			game.returnState = 4;
			submitStep = 0;
			startRound(0, game.totalScore, game.scoreLevel);
			return;
		}
		game.closeMenu();
	}

	public static void tickCooldowns()
	{
		// Each fighter's minTimer counts down only while it is idle; when it drops below 0 it is
		// reset to 12 and a positive landingTimer loses one. An idle fighter's landingTimer thus
		// falls by one every 13 calls, and a value of 0 stays 0.
		if (GameWorld.isIdle(game.player))
		{
			game.player.minTimer--;
		}
		if (game.player.minTimer < 0)
		{
			game.player.minTimer = 12;
			if (game.player.landingTimer > 0)
			{
				game.player.landingTimer--;
				if (game.player.landingTimer < 0)
				{
					game.player.landingTimer = 0;
				}
			}
		}
		if (GameWorld.isIdle(game.opponent))
		{
			game.opponent.minTimer--;
		}
		if (game.opponent.minTimer < 0)
		{
			game.opponent.minTimer = 12;
			if (game.opponent.landingTimer > 0)
			{
				game.opponent.landingTimer--;
				if (game.opponent.landingTimer < 0)
				{
					game.opponent.landingTimer = 0;
				}
			}
		}
	}

	public static void processPlayerTurn()
	{
		// Only subModes 1 and 5 do anything. In 1, each turn costs power and counts a turn against
		// the opponent; in 5, the player's landingTimer fills up. Both reach setOutcome(4) at the
		// bottom only when their own conditions hold.
		if (game.subMode != 1)
		{
			if (game.subMode != 5)
			{
				return;
			}
			// landingTimer is shown as a percentage of maxSpeed in drawVersusHud; once it reaches
			// maxSpeed while the opponent is active, it is capped there and outcome 4 is set.
			game.player.landingTimer += game.attackDamage();
			GameWorld.startMusic(25);
			if (!game.opponent.isActive() || game.player.landingTimer < game.player.maxSpeed)
			{
				return;
			}
			game.player.landingTimer = game.player.maxSpeed;
		}
		else
		{
			game.penaltyFlag = true;
			// Example: defenseBonus 3 costs 10 + (5 − 3) × 2 = 14 power per turn; a bonus of 5
			// costs only 10.
			game.player.power -= 10 + (5 - GameCanvas.defenseBonus[game.player.bonus]) * 2;
			game.opponent.totalTime++;
			// setOutcome(4) runs only after more than two turns, while the opponent is active and
			// the player still has health.
			if (!game.opponent.isActive() || game.opponent.totalTime <= 2 || game.player.health <= 0)
			{
				return;
			}
		}
		game.player.setOutcome(4);
	}

	/**
	 * Loads the tier label sprite of the opponent
	 */
	public static void showTierLabel()
	{
		String char1 = "";
		String char2 = "";
		// The sprite name is a class letter, 'b' and the item number, e.g. class 1 with item 2
		// gives 'gb2', loaded into image slot 69. char1 stays empty only when itemNumber is 0 or
		// less (a class outside 0–4 still yields 'b' plus the number), and then slot 69 is
		// reloaded by number instead.
		if (game.opponent.itemNumber > 0)
		{
			switch (GameCanvas.playerClass())
			{
				case 0:
					char1 += "c";
					char2 += "c";
					break;
				case 1:
					char1 += "g";
					char2 += "g";
					break;
				case 2:
					char1 += "m";
					char2 += "m";
					break;
				case 3:
					char1 += "f";
					char2 += "f";
					break;
				case 4:
					char1 += "h";
					char2 += "h";
					break;
				default:
					break;
			}
			char1 = new StringBuffer().append(char1).append("b").append(game.opponent.itemNumber).toString();
			new StringBuffer().append(char2).append("o").append(game.opponent.itemNumber).toString();
		}
		if (char1.equals(""))
		{
			GameWorld.reloadImage(69);
			return;
		}
		GameWorld.loadSpriteSheet(69, char1);
	}

	/**
	 * Loads the level of the opponent for the given mode
	 */
	public static void showSlotLetter(int index)
	{
		char c;
		// Index 3 takes the letter of the current survival slot, 6–8 use the fixed letters 'x',
		// 'y' and 'z', and anything else the letter of selectedChar; the opponent's level is then
		// loaded from the resource path '/' plus that letter.
		if (index == 3)
		{
			c = game.letters[currentSlot];
		}
		else if (index == 6)
		{
			c = 'x';
		}
		else if (index == 7)
		{
			c = 'y';
		}
		else if (index == 8)
		{
			c = 'z';
		}
		else
		{
			c = game.letters[GameCanvas.selectedChar];
		}
		game.opponent.loadLevel("/" + c);
	}

	/**
	 * Stores the registered name and shows the service message
	 */
	public final void onRegistered(String name, String text)
	{
		// Dialog callback after a new registration: the name is written to the record store at
		// once, menuActive is cleared, and the service text is shown in state 79 behind a
		// formatting prefix read by parseMessage. dialogMode 7 makes confirming that screen build
		// the slot menu for platformMode and open menu 2.
		playerName = name;
		saveScores();
		menuActive = false;
		GameCanvas.parseMessage(new StringBuffer().append("\\s\\n\\n").append(text).toString().toCharArray(),
				GameCanvas.menuX);
		messageText = GameCanvas.strings[359];
		game.changeState(79);
		dialogMode = 7;
	}

	/**
	 * Stores the name and opens the online menu
	 */
	public final void onLoggedIn(String name)
	{
		// Dialog callback after a login: the name is stored, menuActive is set, and menu 15 (the
		// player-title cell with text −99 and cell 68, built in buildPauseMenu) opens in state 74.
		playerName = name;
		saveScores();
		menuActive = true;
		GameCanvas.instance.ui.openMenu(15, 0, true);
		GameCanvas.instance.changeState(74);
	}

	public final void onPlayerList(Vector listParam)
	{
		showPlayerList(listParam, true);
	}

	public final void onRanking(GameWorld stats, String board, int rank)
	{
		showScoreboard(stats, true);
	}

	public final void onRankingFailed()
	{
		showScoreboard(null, false);
	}

	public final void onListFailed()
	{
		showPlayerList(null, false);
	}

	/**
	 * Loads the images of the menus
	 */
	public static void showHelpScreen()
	{
		// Loads image slots 0 and 2 by number and slots 1 and 70 from named sheets.
		GameWorld.reloadImage(0);
		GameWorld.loadSpriteSheet(1, "fg");
		GameWorld.reloadImage(2);
		GameWorld.loadSpriteSheet(70, "sy");
	}

	/**
	 * Starts the adventure from the first level
	 */
	private static void resetRound()
	{
		// resetPlayerFields saves with currentLevel −1 before it is set to 0 here; the checkpoint
		// fields flagB, savedLosses and coins are cleared too, so a later resumeRound restores
		// this fresh start. restartLevel then enters the level menu at level 0, which recomputes
		// levelGroup as 0.
		resetPlayerFields();
		game.flagB = 0;
		game.savedLosses = 0;
		game.coins = 0;
		currentLevel = 0;
		restartLevel(false);
	}

	private static void resetPlayerFields()
	{
		// Clears the per-run counters: wins and losses, the per-class win counts itemA–itemE that
		// checkSpecialUnlock tests, and the penalty count that recordResult uses for its streak
		// bits. currentLevel −1 marks that no run is in progress, which action 7 checks.
		game.levelsWon = 0;
		game.losses = 0;
		game.consecutiveLosses = 0;
		game.levelLosses = 0;
		game.totalScore = 0;
		game.itemA = 0;
		game.itemB = 0;
		game.itemC = 0;
		game.itemD = 0;
		game.itemE = 0;
		game.flagE = 0;
		game.flagF = 0;
		game.penalty = 0;
		currentLevel = -1;
		game.saveProgress();
	}

	/**
	 * Restores the last checkpoint of the level group
	 */
	private static void resumeRound(boolean toMenu)
	{
		// Rewinds a failed run to its checkpoint: the values saveCheckpoint stored in flagB,
		// savedLosses and coins go back into levelsWon, losses and totalScore, and the level
		// returns to the first of the group, e.g. group 2 → levelOffsets[2] = 8. Both loss streaks
		// restart at 0. toMenu true closes the menu instead of restarting the level; progress is
		// saved in both cases.
		GameCanvas.instance.consecutiveLosses = 0;
		GameCanvas.instance.levelLosses = 0;
		game.levelsWon = game.flagB;
		game.losses = game.savedLosses;
		game.totalScore = game.coins;
		int group = levelGroup;
		currentLevel = levelOffsets[group];
		if (!toMenu)
		{
			restartLevel(false);
		}
		else
		{
			game.closeMenu();
		}
		GameCanvas.instance.saveProgress();
	}

	/**
	 * Stores a checkpoint at the start of the level group
	 */
	private static void saveCheckpoint(boolean keepMenu)
	{
		// Mirror image of resumeRound: stores the live counters as the checkpoint of the current
		// group and clears levelLosses. keepMenu true only stores, as state 102 does before
		// starting a side mode; false also restarts the level, as state 101 does in phase 2.
		game.scoreLevel = levelGroup;
		game.levelLosses = 0;
		game.flagB = game.levelsWon;
		game.savedLosses = game.losses;
		game.coins = game.totalScore;
		GameCanvas.instance.saveProgress();
		if (!keepMenu)
		{
			restartLevel(false);
		}
	}

	public static void addCharge(int amount)
	{
		// Charge grows only once the tutorial sets chargeRate to 1, since startTutorial zeroes it.
		// The charge hint is shown once, the first time charge reaches 100.
		GameCanvas.instance.player.roundScore += GameCanvas.instance.chargeRate * amount;
		// Example: with chargeRate 1, two calls with 50 reach 100 and open the hint once;
		// powerHintShown goes back to false only when action 16 starts the tutorial again.
		if (GameCanvas.instance.player.roundScore >= 100 && !GameCanvas.instance.powerHintShown)
		{
			int width = GameCanvas.menuX;
			GameCanvas.instance.wrapText(GameCanvas.strings[264], width);
			openMessageBox();
			GameCanvas.instance.powerHintShown = true;
		}
	}

	/**
	 * Opens the name entry screen
	 */
	private static void showNameEntry(boolean reset)
	{
		// reset false keeps the typed text, as state 76 does when the service rejected a name
		// (returnState 77), so the player can correct it. The three texts become paragraphs 0, 1
		// and 2 for drawState case 77, which shows paragraph 1 only on platformMode 2.
		if (reset)
		{
			clearNameBuffer();
		}
		game.wrapTextInto(GameCanvas.strings[312], GameCanvas.menuX, 0);
		game.wrapTextInto(GameCanvas.strings[311], GameCanvas.menuX, 1);
		game.wrapTextInto(GameCanvas.strings[313], GameCanvas.rightX, 2);
		GameCanvas.instance.changeState(77);
		GameCanvas.showPortraits = true;
	}

	public static final int absolute(int value)
	{
		if (value >= 0)
		{
			return value;
		}
		return -value;
	}

	/**
	 * Returns the key if the tutorial step allows it, else -1000
	 */
	public static int validChoice(int key)
	{
		// Key codes are the ASCII values of keypad digits (50 = '2', 52 = '4', 53 = '5', 54 = '6',
		// 56 = '8'). '4' works from step 0, '2', '5' and '6' from step 2, and '8' from step 3;
		// every other key, and any key not yet allowed, yields −1000, the same no-key value the
		// name entry uses.
		switch (key)
		{
			case 50:
			case 54:
				if (GameCanvas.instance.tutorialStep < 2)
				{
					return -1000;
				}
				return key;
			case 52:
				if (GameCanvas.instance.tutorialStep >= 0)
				{
					return key;
				}
				break;
			case 53:
				if (GameCanvas.instance.tutorialStep >= 2)
				{
					return key;
				}
				break;
			case 56:
				if (GameCanvas.instance.tutorialStep < 3)
				{
					break;
				}
				return key;
			default:
				break;
		}
		return -1000;
	}

	/**
	 * Returns the level group of a level
	 */
	private static int checkTierUnlock(int level)
	{
		// Group bounds match levelOffsets {0, 3, 8, 13, 18}: levels 0–2 → 0, 3–7 → 1, 8–12 → 2,
		// 13–17 → 3, and 18 or more → 99, the finished marker that beginSlotMenu turns into the
		// final message. Example: level 9 → 2.
		if (level >= 3)
		{
			if (level >= 8)
			{
				if (level >= 13)
				{
					if (level < 18)
					{
						return 3;
					}
					return 99;
				}
				return 2;
			}
			return 1;
		}
		return 0;
	}

	public static void paintGame(Graphics graphic)
	{
		GameCanvas.clipScreen(graphic);
		// arenaIndex picks the backdrop: 0 the game background, 1 the track, 2 the middle
		// background; any other value draws nothing after clipping.
		if (GameCanvas.arenaIndex != 0)
		{
			if (GameCanvas.arenaIndex == 1)
			{
				GameCanvas.drawTrack(graphic);
			}
			else if (GameCanvas.arenaIndex == 2)
			{
				GameCanvas.drawBackgroundMid(graphic);
				return;
			}
			return;
		}
		game.drawGameBackground(graphic);
	}

	public static boolean paintPopup(Graphics graphics)
	{
		// Returns true when it drew the option labels itself: menus 14, 16, 17, 18 and 20 get
		// labels 390 and 389, menu 15 only 390; every other menu returns false and draws nothing.
		switch (game.ui.currentMenu)
		{
			case 14:
			case 16:
			case 17:
			case 18:
			case 20:
				GameCanvas.drawOptions(graphics, 390, 389);
				return true;
			case 15:
				GameCanvas.drawOptions(graphics, 390, -1);
				return true;
			default:
				return false;
		}
	}

	public static int randomArena()
	{
		// subMode 3 picks arena 1 or 2 at random, or always 2 once flag bit 24 is set. subMode 0
		// picks from 0 upward with one more arena for each of flag bits 13 and 23, so both set
		// gives 0, 1 or 2. subMode 2 uses the level group of selectedChar: group 1 → arena 1,
		// group 2 → 2, else 0. Every other mode gets 0.
		if (game.subMode != 2)
		{
			if (game.subMode == 3)
			{
				if (!GameCanvas.hasFlag(16777216L))
				{
					return 1 + randomInt(2);
				}
				return 2;
			}
			if (game.subMode == 0)
			{
				int maxBonus = 1;
				if (GameCanvas.hasFlag(8192L))
				{
					maxBonus++;
				}
				if (GameCanvas.hasFlag(8388608L))
				{
					maxBonus++;
				}
				return randomInt(maxBonus);
			}
		}
		else
		{
			switch (checkTierUnlock(GameCanvas.selectedChar))
			{
				case 1:
					return 1;
				case 2:
					return 2;
				default:
					break;
			}
		}
		return 0;
	}

	public static void applyRoundReward(int action)
	{
		// Hit effects on the player at fixed offsets: action 9 alone, actions 16 and 17 add sparks
		// when the opponent's action is in 38–43, and actions 18 and 19 add sparks on a coin toss.
		// Other actions do nothing.
		switch (action)
		{
			case 9:
			{
				spawnEffectAt(GameCanvas.instance.player, 14, 6);
				return;
			}
			case 16:
			case 17:
			{
				spawnEffectAt(GameCanvas.instance.player, 14, 10);
				if (game.opponent.action >= 38 && game.opponent.action <= 43)
				{
					spawnSparks(game.player, 14, 8);
				}
				break;
			}
			case 18:
			{
				spawnEffectAt(GameCanvas.instance.player, 10, 5);
				if (randomInt(2) == 0)
				{
					spawnSparks(GameCanvas.instance.player, 10, 2);
					return;
				}
				break;
			}
			case 19:
			{
				spawnEffectAt(GameCanvas.instance.player, 11, 5);
				if (randomInt(2) == 0)
				{
					spawnSparks(GameCanvas.instance.player, 11, 2);
					return;
				}
				break;
			}
			default:
				break;
		}
	}

	public static void applyItemEffect(int action)
	{
		// Same pattern on the opponent: actions 54 and 55 spawn one effect, 56 and 57 an effect
		// plus sparks on a coin toss; other actions do nothing.
		switch (action)
		{
			case 54:
			case 55:
			{
				spawnEffectAt(GameCanvas.instance.opponent, 32, 9);
				return;
			}
			case 56:
			{
				spawnEffectAt(GameCanvas.instance.opponent, 28, 4);
				if (randomInt(2) == 0)
				{
					spawnSparks(GameCanvas.instance.opponent, 28, 2);
				}
				break;
			}
			case 57:
			{
				spawnEffectAt(GameCanvas.instance.opponent, 29, 4);
				if (randomInt(2) == 0)
				{
					spawnSparks(GameCanvas.instance.opponent, 29, 2);
					return;
				}
				break;
			}
			default:
				break;
		}
	}

	public static void handleIntroStep(int step)
	{
		// Steps 0, 3 and 4 enter loading state 105 with progress counted from 10 over 22 steps;
		// step 2 enters state 14 instead. Steps 2–4 also start sound 1 and music 1 and 21, and
		// phase is reset to 0 on every handled step; any other step does nothing.
		switch (step)
		{
			case 0:
				game.changeState(105);
				game.phase = 0;
				GameCanvas.progressBase = 10;
				GameCanvas.progressSteps = 22;
				return;
			case 2:
				GameWorld.playSound(1);
				GameWorld.startMusic(1);
				GameWorld.startMusic(21);
				game.changeState(14);
				game.phase = 0;
				return;
			case 3:
			case 4:
				GameWorld.playSound(1);
				GameWorld.startMusic(1);
				GameWorld.startMusic(21);
				game.changeState(105);
				game.phase = 0;
				GameCanvas.progressBase = 10;
				GameCanvas.progressSteps = 22;
				break;
			default:
				break;
		}
	}

	/**
	 * Called when the online login fails
	 */
	public final void onLoginFailed(int status)
	{
		// Status −40 opens menu 14 (the name-entry cell and cell 68) in state 73, so a new name
		// can be registered; any other status shows the settings title in state 72.
		if (status == -40)
		{
			game.ui.openMenu(14, 0, true);
			game.changeState(73);
			menuActive = true;
			return;
		}
		showSettingsTitle();
	}

	/**
	 * Sine of an angle in degrees, scaled by 100
	 */
	public static final int sin(final int angle)
	{
		// Wraps angles of −180 or more into −180..179, then converts to radians × 100 in 8.8 fixed
		// point: 447/256 ≈ 1.746 ≈ 100·π/180. ratio is |x| in plain 8.8 radians, since the
		// division by 25600 removes the factor 100.
		int radians = fixedMultiply((angle + 180) % 360 - 180 << 8, 447);
		int ratio = fixedDivide(radians, 25600);
		if (ratio < 0)
		{
			ratio = -ratio;
		}
		// The parabola 4/π·x − 4/π²·x·|x|, with 326/256 ≈ 4/π and 104/256 ≈ 4/π², gives 100 × sine
		// in 8.8, and the final >> 8 makes it whole. Tracing 90: radians = 40230 and ratio = 402,
		// so 51230 − 25666 = 25564, and 25564 >> 8 = 99.
		return fixedMultiply(326, radians) + fixedMultiply(fixedMultiply(-104, radians), ratio) >> 8;
	}

	private static void appendChar(char c, boolean digitsOnly)
	{
		// A multi-tap letter is written at the caret without moving it, so in the name field an
		// occupied cell is first stepped past; the digits-only second field overwrites at the
		// caret. lastKey −1000 ends any multi-tap cycle, so the next letter key starts a new cell.
		if (nameBuffer[caretPos] != ' ' && !digitsOnly)
		{
			advanceCaret();
		}
		nameBuffer[caretPos] = c;
		advanceCaret();
		keyRepeat = 0;
		lastKey = -1000;
	}

	private static void clearNameBuffer()
	{
		// One 15-cell buffer serves both fields, the 10-character second field using its first
		// cells. Spaces mark empty cells, which indexOfSpace relies on, and capsLock starts on, so
		// typing begins in upper case.
		lastKey = -1000;
		keyIndex = 0;
		caretPos = 0;
		capsLock = true;
		keyRepeat = 0;
		if (nameBuffer == null)
		{
			// Allocated on first use and reused afterwards; only its contents are reset.
			nameBuffer = new char[15];
		}
		for (int i = 0; i < 15; i++)
		{
			nameBuffer[i] = ' ';
		}
	}

	public static void toggleBlink()
	{
		// On ticks that are multiples of 10 each visible item's flag flips between 0 and 1, which
		// drawBackdropScenery shows as a 2-pixel bob.
		for (int i = 0; i < visibleCount; i++)
		{
			if (game.tick % 10 == 0)
			{
				visibleFlags[i] = 1 - visibleFlags[i];
			}
		}
	}

	/**
	 * Picks random scenery items until the screen width is covered
	 */
	public static void initVisibleLevels()
	{
		// Picks scenery types 0–5 at random, never the same type twice in a row, until their
		// summed widths exceed screenWidth or all 10 slots are used. Example: 176-pixel screen and
		// 40-pixel items: after four items the total is 160, still ≤ 176, so a fifth is added and
		// 200 ends the loop.
		int lastType = -1;
		int type = -1;
		totalLength = 0;
		visibleCount = 0;
		for (int i = 0; i < visibleTypes.length && totalLength <= GameCanvas.screenWidth; i++)
		{
			// lastType and type both start at −1, so the first pass always draws; later passes
			// redraw until the type differs from the previous one.
			while (type == lastType)
			{
				type = randomInt(6);
			}
			visibleTypes[i] = type;
			visibleFlags[i] = randomInt(2);
			visibleCount++;
			totalLength += GameCanvas.coordTable[type + 43][2];
			lastType = type;
		}
	}

	private static void drawDigit(Graphics g, int digit, int x, int y)
	{
		// Image slot 61 holds the digits side by side in 11 × 17 cells; clipping to one cell and
		// shifting the image left by 11 × digit shows only that digit, e.g. digit 4 draws the
		// image at x − 44. Anchor 20 is TOP | LEFT. The full-screen clip is restored afterwards,
		// and nothing is drawn while the image is not loaded.
		Image img = GameWorld.images[61];
		if (img != null)
		{
			g.setClip(x, y, 11, 17);
			g.drawImage(img, x - 11 * digit, y, 20);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
	}

	public static void drawBackdrop(Graphics g, int width)
	{
		// Black vertical strips 2 × width wide every 10 pixels; width 3 leaves 4-pixel gaps and
		// width 5 or more covers the screen. Negative widths are treated as 0.
		if (width < 0)
		{
			width = 0;
		}
		g.setColor(0);
		GameCanvas.clipScreen(g);
		for (int i = 0; i < GameCanvas.screenWidth; i += 10)
		{
			g.fillRect(i, 0, width * 2, GameCanvas.screenHeight);
		}
	}

	/**
	 * Draws the opening band that grows around the screen centre
	 */
	public static void drawStatusIcon(Graphics g)
	{
		GameCanvas canvas = GameCanvas.instance;
		// The band grows 20 pixels per tick up to 80 as freezeTicks falls from 45. Below freezeTicks 4
		// it shrinks by 20 per tick, never below 0.
		int realStep = 45 - canvas.freezeTicks;
		int centerY = GameCanvas.centerY + 10;
		int height;
		if (realStep * 20 > 80)
		{
			height = 80;
		}
		else
		{
			height = realStep * 20;
		}
		if (canvas.freezeTicks < 4)
		{
			height -= (4 - canvas.freezeTicks) * 20;
		}
		if (height < 0)
		{
			height = 0;
		}
		GameCanvas.fillScreen(g, 0);
		// Axis 3 draws vertical stripes stepped along x, phased by realStep × 32 with palette 1.
		// Example: freezeTicks 43 gives realStep 2, height 40 and a band from GameCanvas.centerY −
		// 10 to GameCanvas.centerY + 30.
		drawTiledBand(g, 0, centerY - (height >> 1), GameCanvas.screenWidth, height, realStep << 5, height >> 1, 30, 1,
				3);
		// Set so drawDualHud draws its drawPortraits overlay again on later frames.
		redrawAll = true;
	}

	/**
	 * Draws a five petal pinwheel
	 */
	public static void drawPinwheel(Graphics g, int x, int y, int width, int a)
	{
		// Normalises any angle, negative ones included, into 0–359. Each of the five petals is a
		// 60° arc of a circle of radius w = width + width/16, centred width pixels from (x, y)
		// along deg, petals 72° apart; e.g. width 60 → w 63.
		int deg = (a % 360 + 360) % 360;
		// The clip is left on this 2·width square, so later drawing elsewhere needs a reset, as
		// the screens here do with clipScreen.
		g.setClip(x - width, y - width, width * 2, width * 2);
		int w = width + (width >> 4);
		for (int i = 0; i < 5; i++, deg += 72)
		{
			g.fillArc(x + width * cos(deg) / 100 - w, y + width * sin(deg) / 100 - w, w * 2, w * 2,
					deg - 30, 60);
		}
	}

	private static void drawTextBox(Graphics graphics, boolean editing, int maxLength, char[] buffer, int x, int y,
			int width, int height)
	{
		// Draws up to maxLength characters 7 pixels apart on a filled, framed box; when not
		// editing, the whole buffer is shown.
		graphics.setClip(x, y, width, height);
		graphics.setColor(16777215);
		int textY = y + 2;
		graphics.fillRect(x, y, width, height);
		int textX = x + 1;
		drawFrame(graphics, x, y, width, height, 0);
		GameCanvas.setFont(1, 2);
		if (!editing)
		{
			maxLength = buffer.length;
		}
		for (int i = 0; i < maxLength; i++)
		{
			char c = buffer[i];
			// While editing, the character at caretPos is swapped for '|' on ticks whose bit 1 is
			// clear, so the caret blinks in alternating pairs of ticks.
			if (editing && i == caretPos && (GameCanvas.instance.tick >> 1) % 2 == 0)
			{
				c = '|';
			}
			GameCanvas.drawChar(graphics, c, textX, textY, 0);
			textX += 7;
		}
	}

	public static void drawFrame(Graphics g, int x, int y, int width, int height, int colorSelect)
	{
		// Two outer rectangles, then two pairs of horizontal lines from palettes[colorSelect]:
		// entry 3 at y − 2 and y + height + 1, entry 0 at y − 1 and y + height. colorSelect must
		// pick a palette with at least four entries; every caller here passes 0.
		int bottom = y + height + 1;
		int right = x + width - 1;
		GameCanvas.clipScreen(g);
		g.setColor(16777215);
		g.drawRect(x - 2, y - 4, width + 3, height + 7);
		g.setColor(0, 37, 73);
		g.drawRect(x - 1, y - 3, width + 1, height + 5);
		g.setColor(palettes[colorSelect][3]);
		g.drawLine(x, y - 2, x + width - 2, y - 2);
		g.drawLine(x, bottom, right, bottom);
		g.setColor(palettes[colorSelect][0]);
		g.drawLine(x, y - 1, right, y - 1);
		int inner = y + height + 0;
		g.drawLine(x, inner, right, inner);
	}

	private static void drawLoginScreen(Graphics g, int rightKey)
	{
		// Shared by states 72 and 76: a title over paragraph 0 at the screen centre; rightKey goes
		// to drawPortraits, 2 for state 72 and −1 for state 76.
		GameCanvas.fillScreen(g, 10539263);
		game.drawPanel(g, 16, 15);
		GameCanvas.setFont(0, 8);
		GameCanvas.drawText(g, GameCanvas.strings[334], GameCanvas.centerX, 16, 17);
		int y = GameCanvas.centerY;
		game.drawParagraph(g, y, 0, 17);
		GameCanvas.clipScreen(g);
		GameCanvas.drawPortraits(g, 1, rightKey);
	}

	public static void drawRoundResult(Graphics g)
	{
		GameCanvas.setFont(0, 8);
		int y = GameCanvas.screenHeight / 4;
		// phase non-zero shows the winner text (289 when roundWinner is 0, else 288); phase 0
		// shows 290 once roundTime has run out and 291 otherwise.
		int textId = 291;
		if (GameCanvas.instance.phase != 0)
		{
			if (GameCanvas.roundWinner == 0)
			{
				textId = 289;
			}
			else
			{
				textId = 288;
			}
		}
		else if (GameCanvas.roundTime <= 0)
		{
			textId = 290;
		}
		GameCanvas.drawText(g, GameCanvas.strings[textId], GameCanvas.centerX, y, 17);
	}

	public static void drawRoundTitle(Graphics g)
	{
		GameCanvas.setFont(0, 8);
		int y = 1 * GameCanvas.screenHeight / 4;
		int x = GameCanvas.centerX;
		// Phase 1 shows text 294 with the attempt number as one character, '1' + attempts, so
		// attempts 0 prints '1'; phase 2 shows 293, higher phases 292, and phase 0 or below
		// nothing.
		if (GameCanvas.instance.phase != 1)
		{
			if (GameCanvas.instance.phase > 1)
			{
				int textId = 292;
				if (GameCanvas.instance.phase == 2)
				{
					textId = 293;
				}
				GameCanvas.drawText(g, GameCanvas.strings[textId], x, y, 17);
			}
			return;
		}
		GameCanvas.drawText(g, GameCanvas.strings[294], x, y, 17);
		int nextY = y + GameCanvas.lineHeight;
		GameCanvas.drawChar(g, (char) (49 + GameCanvas.attempts), x, nextY, 17);
	}

	/**
	 * Shows the message of a completed level group
	 */
	private static void beginSlotMenu()
	{
		// levelGroup 99 means the last group was finished: the final text goes to state 22.
		// Otherwise pendingMode, set from the new group in advanceRound, chooses the message that
		// introduces the newly opened mode (1 → 268, 3 → 275, 2 → 280) in state 101; any other
		// value restarts the level with no message.
		if (levelGroup != 99)
		{
			game.phase = 0;
			GameCanvas.setFont(0, 2);
			if (pendingMode != 1)
			{
				if (pendingMode != 3)
				{
					if (pendingMode != 2)
					{
						restartLevel(false);
						return;
					}
					game.wrapText(GameCanvas.strings[280], GameCanvas.rightX);
				}
				else
				{
					game.wrapText(GameCanvas.strings[275], GameCanvas.rightX);
				}
			}
			else
			{
				game.wrapText(GameCanvas.strings[268], GameCanvas.rightX);
				GameCanvas.presetArena = 0;
			}
			game.changeState(101);
		}
		else
		{
			game.phase = 0;
			GameCanvas.setFont(0, 2);
			game.wrapText(GameCanvas.strings[173], GameCanvas.screenWidth - (GameCanvas.screenWidth >> 3));
			game.changeState(22);
		}
	}

	/**
	 * Unlocks an item and shows its message
	 */
	public static void setSpriteLabel(int type)
	{
		// type is 1-based, so type 1 sets bit 0 of itemMask. The texts are chosen after the bit is
		// set; if countBits then returns 3, strings 185 and 186 fill paragraphs 0 and 1, and
		// drawBonusScreen uses 184 as the heading.
		GameCanvas.itemMask |= 1L << type - 1;
		GameCanvas.setFont(1, 2);
		game.wrapText(GameCanvas.strings[175 + GameCanvas.countBits() * 3 + 1],
				GameCanvas.screenWidth - GameCanvas.margin);
		game.wrapTextInto(GameCanvas.strings[175 + GameCanvas.countBits() * 3 + 2],
				GameCanvas.screenWidth - GameCanvas.margin, 1);
		game.changeState(18);
	}

	private static void showSettingsTitle()
	{
		// menuActive is set, and state 72 then waits for select (offline slot menu) or back (quit
		// prompt).
		GameCanvas.setFont(0, 8);
		game.wrapText(GameCanvas.strings[353], GameCanvas.menuX);
		game.changeState(72);
		menuActive = true;
	}

	/**
	 * Shows the answer of the online service
	 */
	public final void onRegisterFailed(String line, int status)
	{
		GameCanvas.setFont(0, 2);
		// status 0 falls back to the settings title. Otherwise state 76 shows the service's own
		// line and returns to name entry (returnState 77) so the name can be changed, or, with no
		// line, text 360 and returnState 3, which state 76 turns into the offline slot menu.
		if (status != 0)
		{
			if (line != null)
			{
				game.wrapText(line.toCharArray(), GameCanvas.menuX);
				game.returnState = 77;
			}
			else
			{
				game.wrapText(GameCanvas.strings[360], GameCanvas.menuX);
				game.returnState = 3;
				menuActive = true;
			}
			game.changeState(76);
			return;
		}
		showSettingsTitle();
		menuActive = true;
	}

	/**
	 * Asks whether to submit a score to the online board
	 */
	private static void startRound(int mode, int score, int reward)
	{
		// The pending values are kept for finishTransition, and prompt 328 waits in state 108.
		// When hasPendingMessage is set, which finishTransition does for a reward submission, the
		// prompt is skipped and this score is sent at once, so a score queued behind a reward goes
		// without a second question; the flag is then cleared.
		pendingX = score;
		modeIndex = mode;
		pendingY = reward;
		GameCanvas.setFont(0, 8);
		game.wrapText(GameCanvas.strings[328], GameCanvas.menuX);
		messageText = GameCanvas.strings[336];
		if (GameCanvas.hasPendingMessage)
		{
			finishTransition(true, false);
			GameCanvas.hasPendingMessage = false;
			return;
		}
		game.changeState(108);
	}

	/**
	 * Advances the tutorial opponent; returns its next command or 0
	 */
	public static int tutorialReaction(boolean answer, boolean isOpen)
	{
		int points;
		// tutorialTurns counts down turns. A new command queue is loaded only when it runs out and the
		// opponent has no energy left. tutorialStep is the tutorial step, and each step picks its own
		// queue and reload delay. Returning 0 means no command this turn.
		if (--GameCanvas.instance.tutorialTurns <= 0 && GameCanvas.instance.opponent.energy <= 0)
		{
			// With answer: steps 0 and 1 load queue 0 or 1 and wait 1 or 3 turns, step 1 also
			// clearing penaltyFlag so registerHit counts hits again, and steps 2 and 3 reload
			// queue 0 every 2 turns. Without answer, or at any other step, 0 is returned and the
			// check repeats next turn.
			if (GameCanvas.instance.tutorialStep == 0 && answer)
			{
				GameCanvas.instance.tutorialTurns = 1;
				GameCanvas.instance.opponent.loadQueueFor(0);
				points = -1;
			}
			else if (GameCanvas.instance.tutorialStep == 1 && answer)
			{
				GameCanvas.instance.tutorialTurns = 3;
				GameCanvas.instance.penaltyFlag = false;
				points = -1;
				GameCanvas.instance.opponent.loadQueueFor(1);
			}
			else if (GameCanvas.instance.tutorialStep != 2 && GameCanvas.instance.tutorialStep != 3 || !answer)
			{
				points = 0;
				GameCanvas.instance.tutorialTurns = 1;
			}
			else
			{
				GameCanvas.instance.tutorialTurns = 2;
				GameCanvas.instance.opponent.loadQueueFor(0);
				points = -1;
			}
		}
		else
		{
			points = -1;
		}
		// −1 means the opponent supplies the command; isOpen first resets its timerLimit to 10.
		if (points == -1)
		{
			if (isOpen)
			{
				GameCanvas.instance.opponent.timerLimit = 10;
			}
			return GameCanvas.instance.opponent.nextCommand();
		}
		return points;
	}

	/**
	 * Grants an achievement flag; returns true if it is new or repeatable
	 */
	public static boolean grantAchievement(long flag)
	{
		// Restricted builds never store flags and always answer false.
		if (!GameCanvas.restricted)
		{
			// A flag is new when OR-ing it changes unlockFlags. Example: granting 16 with bit 4
			// already set leaves the value unchanged, and 16 is in the repeatable list, so the
			// call still saves and returns true; a non-repeatable flag returns false without
			// saving.
			long previous = GameCanvas.unlockFlags;
			GameCanvas.unlockFlags |= flag;
			if (previous == GameCanvas.unlockFlags)
			{
				// these flags are granted again each time they are earned
				boolean repeatable;
				if (flag != 16 && flag != 32 && flag != 64 && flag != 128 && flag != 256 && flag != 8 && flag != 512
						&& flag != 1024 && flag != 2048 && flag != 33554432L && flag != 67108864L && flag != 4096)
				{
					repeatable = false;
				}
				else
				{
					repeatable = true;
				}
				if (!repeatable)
				{
					return false;
				}
			}
			// Progress is saved before itemMask is updated, so the saved state reflects
			// unlockFlags as just changed.
			game.saveProgress();
			GameCanvas.itemMask |= flag;
			return true;
		}
		return false;
	}

	/**
	 * Marks the reached levels as selectable
	 */
	public static void unlockMilestones(GameWorld menu)
	{
		for (int i = 0; i < 18; i++)
		{
			int image;
			// A level cell opens when it is below maxLevel or is level 0, and every cell opens
			// once maxLevel equals the last letter index; open cells get text 67 + 5·i, locked
			// ones text 363. Example: maxLevel 4 opens cells 16–19, levels 0–3.
			if (i < maxLevel || i == 0 || game.letters.length - 1 == maxLevel)
			{
				menu.setCellKind(16 + i, 0);
				image = 67 + i * 5;
			}
			else
			{
				menu.setCellKind(16 + i, 1);
				image = 363;
			}
			menu.setCellText(16 + i, image);
		}
	}

	public static void showInitialCells(GameWorld menu)
	{
		// Locks the three mode cells 10–12, and cells 53–56 and 58–61, every entry but the first
		// of the two five-cell lists from buildPauseMenu; setBonusMode, checkSpecialUnlock and the
		// unlock helpers reopen them.
		menu.setCellKind(12, 1);
		menu.setCellKind(10, 1);
		menu.setCellKind(11, 1);
		for (int i = 1; i < 5; i++)
		{
			menu.setCellKind(52 + i, 1);
		}
		for (int i = 1; i < 5; i++)
		{
			menu.setCellKind(57 + i, 1);
		}
	}

	/**
	 * Builds the main menu tree
	 */
	public static final void buildPauseMenu(GameWorld menu)
	{
		int locked;
		// restricted builds lock cell 128, keep only three level cells, and leave out the two
		// five-cell lists and online nodes 14 and 15.
		if (GameCanvas.restricted)
		{
			locked = 1;
		}
		else
		{
			locked = 0;
		}
		// Arguments are cell id, text code (resolved by getText, so −2..−6 are language names and
		// −99 the player title), the node the cell opens and an action code for handleMenuAction;
		// setCell adds the lock kind. For example cell 13 opens node 13 and cell 37 opens node 6,
		// both built below.
		menu.setCell(128, 364, 21, 36, locked);
		menu.setCellWithDefault(129, 42, -1, 35);
		menu.setCellFlag(130, 43, -2);
		menu.setCellWithDefault(125, 0, 0, -1);
		menu.setCellFlag(0, 0, -2);
		menu.setCellWithDefault(1, -2, -1, 0);
		menu.setCellWithDefault(2, -3, -1, 0);
		menu.setCellWithDefault(3, -4, -1, 0);
		menu.setCellWithDefault(4, -5, -1, 0);
		menu.setCellWithDefault(5, -6, -1, 0);
		menu.setCellWithDefault(6, 16, -1, 1);
		menu.setCellWithDefault(7, 17, -1, 1);
		menu.setCellWithDefault(48, 42, -1, 14);
		menu.setCellFlag(49, 43, -2);
		if (GameCanvas.restricted)
		{
			menu.setCellWithDefault(16, 67, -1, 3);
			menu.setCellWithDefault(17, 72, -1, 3);
			menu.setCellWithDefault(18, 77, -1, 3);
		}
		else
		{
			// Unrestricted builds create all 18 level cells 16–33 locked with text 363;
			// unlockMilestones later sets each one's kind and text from maxLevel.
			for (int i = 0; i < 18; i++)
			{
				menu.setCell(16 + i, 363, -1, 3, 1);
			}
		}
		menu.setCellWithDefault(36, 14, -1, 4);
		menu.setCellWithDefault(37, 8, 6, 15);
		menu.setCellWithDefault(38, 33, 7, -1);
		menu.setCellWithDefault(39, 16, -1, 5);
		menu.setCellWithDefault(40, 17, -1, 5);
		menu.setCellWithDefault(50, 44, -1, 6);
		menu.setCellWithDefault(51, 45, -2, -1);
		menu.setCellWithDefault(63, 44, -1, 17);
		menu.setCellWithDefault(64, 45, -1, 17);
		if (!GameCanvas.restricted)
		{
			menu.setCellWithDefault(41, 35, -1, 8);
			menu.setCellWithDefault(42, 36, -1, 9);
			menu.setCellWithDefault(43, 38, -1, 10);
			menu.setCellWithDefault(44, 39, 10, 11);
			menu.setCellWithDefault(45, 40, 11, 12);
			menu.setCellWithDefault(47, 33, -1, 13);
			for (int i = 0; i < 5; i++)
			{
				// Only the first cell of each list, 52 and 57, starts open.
				menu.setCell(52 + i, 53 + i, -1, 19, (i != 0) ? 1 : 0);
			}
			for (int i = 0; i < 5; i++)
			{
				menu.setCell(57 + i, 58 + i, -1, -1, (i != 0) ? 1 : 0);
			}
			// The name-entry cell 67 shows text 309 on platform 2 and 308 otherwise.
			if (platformMode != 2)
			{
				menu.setCellWithDefault(67, 308, -1, 21);
			}
			else
			{
				menu.setCellWithDefault(67, 309, -1, 21);
			}
			menu.setCellWithDefault(69, -99, -1, 23);
			menu.setCellWithDefault(68, 314, -1, 22);
			// Node 14 (name entry and cell 68) is the menu onLoginFailed and the name-entry back
			// key open; node 15 (player title and cell 68) is the one startGame and onLoggedIn
			// open.
			menu.initNode(14, 315);
			menu.insertNode(67);
			menu.insertNode(68);
			menu.initNode(15, 316);
			menu.insertNode(69);
			menu.insertNode(68);
		}
		// Root node 0, title −1, lists the five language cells; getText shows −1 as 'Language'
		// while no strings are loaded, and action 0 on these cells stores the chosen row in
		// saveSlot.
		menu.initNode(0, -1);
		menu.insertNode(1);
		menu.insertNode(2);
		menu.insertNode(3);
		menu.insertNode(4);
		menu.insertNode(5);
		menu.initNode(1, 8);
		menu.insertNode(6);
		menu.insertNode(7);
		menu.initNode(4, 11);
		menu.insertNode(48);
		menu.insertNode(49);
		menu.initNode(21, 364);
		menu.insertNode(129);
		menu.insertNode(130);
		menu.initNode(3, 10);
		if (!GameCanvas.restricted)
		{
			for (int i = 0; i < 18; i++)
			{
				menu.insertNode(16 + i);
			}
		}
		else
		{
			menu.insertNode(16);
			menu.insertNode(17);
			menu.insertNode(18);
		}
		menu.initNode(5, 12);
		menu.insertNode(36);
		menu.insertNode(37);
		menu.insertNode(38);
		menu.initNode(6, 8);
		menu.insertNode(39);
		menu.insertNode(40);
		menu.initNode(12, 13);
		menu.insertNode(63);
		menu.insertNode(64);
		if (!GameCanvas.restricted)
		{
			menu.initNode(8, 34);
			menu.insertNode(41);
			menu.insertNode(42);
			menu.initNode(9, 37);
			menu.insertNode(43);
			menu.insertNode(44);
			menu.insertNode(45);
			menu.insertNode(47);
			menu.initNode(10, 39);
			for (int i = 0; i < 5; i++)
			{
				menu.insertNode(52 + i);
			}
			menu.initNode(11, 40);
			for (int i = 0; i < 5; i++)
			{
				menu.insertNode(57 + i);
			}
		}
		menu.initNode(7, 300);
		menu.insertNode(50);
		menu.insertNode(51);
		menu.initNode(13, 25);
		// Cell 37 is inserted into node 5 and again into node 13, so both menus show it; cell 125
		// is left out in cngMode.
		menu.insertNode(37);
		if (!cngMode)
		{
			menu.insertNode(125);
		}
		menu.insertNode(128);
	}

	/**
	 * Builds the in-game menu tree for the given platform mode
	 */
	public static final void buildSlotMenu(GameWorld menu, int selectVar)
	{
		int locked;
		if (!GameCanvas.restricted)
		{
			locked = 0;
		}
		else
		{
			locked = 1;
		}
		if (GameCanvas.restricted)
		{
			selectVar = 0;
		}
		// restricted forces selectVar 0 (no choice list) and locks cell 9 through locked.
		menu.setCellWithDefault(8, 18, 3, 2);
		menu.setCell(11, 23, 3, 20, 1);
		menu.setCell(9, 19, 8, 7, locked);
		menu.setCell(10, 21, -1, 18, 1);
		menu.setCell(12, 22, -1, 34, 1);
		menu.setCellWithDefault(62, 20, -1, 16);
		menu.setCellWithDefault(13, 25, 13, -1);
		menu.setCellFlag(14, 32, 19);
		menu.setCellWithDefault(65, 29, -1, 24);
		menu.setCellWithDefault(66, 28, -1, 25);
		menu.setCellFlag(15, 30, 4);
		menu.setCellWithDefault(86, 31, -1, 32);
		// Cell 131 exists only offline in unrestricted builds, and the same test decides its
		// insertion below.
		if (!multiplayer && !GameCanvas.restricted)
		{
			menu.setCellWithDefault(131, 24, -1, 37);
		}
		int selectVar2 = -1;
		// Platform 2: a 10-entry choice list from text 373 under cell 71, and node 17 with cells
		// 72–75. Platform 1 (below): 5 entries from text 320 under cell 70, and node 16 with cells
		// 72 and 74. Any other value adds no list.
		if (selectVar == 2)
		{
			itemCount = 10;
			stageBase = 373;
			menu.setCellFlag(71, 333, 17);
			menu.setCellFlag(72, 327, 20);
			menu.setCellWithDefault(73, 329, -1, 28);
			menu.setCellWithDefault(74, 331, 18, 38);
			menu.setCellWithDefault(75, 330, -1, 29);
			menu.setCellWithDefault(126, 21, -1, 27);
			selectVar2 = 71;
			menu.setCellWithDefault(127, 19, -1, 26);
		}
		else if (selectVar == 1)
		{
			itemCount = 5;
			stageBase = 320;
			menu.setCellFlag(70, 332, 16);
			menu.setCellFlag(72, 327, 20);
			menu.setCellWithDefault(74, 331, 18, -1);
			selectVar2 = 70;
			menu.setCellWithDefault(126, 21, -1, 27);
			menu.setCellWithDefault(127, 19, -1, 26);
		}
		menu.initNode(2, 9);
		menu.insertNode(8);
		menu.insertNode(9);
		menu.insertNode(62);
		menu.insertNode(11);
		menu.insertNode(12);
		menu.insertNode(10);
		// Cell 86, whose action 32 opens state 106 for the catalog link, is listed only when
		// catalogUrl is set.
		if (game.catalogUrl != null)
		{
			menu.insertNode(86);
		}
		if (!multiplayer && !GameCanvas.restricted)
		{
			menu.insertNode(131);
		}
		if (selectVar2 != -1)
		{
			menu.insertNode(selectVar2);
		}
		menu.insertNode(13);
		menu.insertNode(14);
		menu.insertNode(65);
		menu.insertNode(66);
		menu.insertNode(15);
		if (selectVar2 != -1)
		{
			// Choice cells 76 onwards get texts stageBase + i and action 30; node 18 inserts them
			// in reverse, so row 0 shows the last cell. Action 30 sends itemCount − row, which
			// maps back: with itemCount 5, row 0 is cell 80 and choice 5, and showSlotName shows
			// text stageBase + 4, the text of cell 80.
			for (int i = 0; i < itemCount; i++)
			{
				menu.setCellWithDefault(76 + i, stageBase + i, -1, 30);
			}
			menu.initNode(18, 331);
			for (int i = 0; i < itemCount; i++)
			{
				menu.insertNode(76 + (itemCount - i) - 1);
			}
			menu.initNode(20, 327);
			menu.insertNode(127);
			menu.insertNode(126);
		}
		if (selectVar == 2)
		{
			menu.initNode(17, 333);
			menu.insertNode(72);
			menu.insertNode(73);
			menu.insertNode(74);
			menu.insertNode(75);
		}
		else if (selectVar == 1)
		{
			menu.initNode(16, 332);
			menu.insertNode(72);
			menu.insertNode(74);
			return;
		}
	}

	/**
	 * Releases the images and starts the current level
	 */
	public static void restartLevel(boolean restartLevel)
	{
		// Frees image slots 58–61, 64–66 and 72 plus the low images, and runs the collector,
		// before level menu state 11 is entered.
		GameWorld.stopMusic();
		GameWorld.releaseLowImages();
		GameWorld.images[59] = null;
		GameWorld.images[72] = null;
		GameWorld.images[58] = null;
		GameWorld.images[64] = null;
		GameWorld.images[65] = null;
		GameWorld.images[61] = null;
		GameWorld.images[60] = null;
		GameWorld.images[66] = null;
		System.gc();
		// restartLevel true returns from a selection submenu (actions 19 and 33): menu 9 is not
		// reopened and the intro sound is skipped, while music 18 starts in every case.
		if (!restartLevel)
		{
			game.ui.openMenu(9, 0, true);
		}
		game.changeStateFlag(11, !restartLevel);
		game.replayMode = false;
		// selectedChar follows currentLevel and levelGroup is recomputed, so advanceRound compares
		// the next level with the group actually shown.
		GameCanvas.selectedChar = currentLevel;
		levelGroup = checkTierUnlock(currentLevel);
		if (GameWorld.images[71] == null)
		{
			GameWorld.reloadImage(71);
		}
		if (!restartLevel)
		{
			GameWorld.playSound(0);
			GameWorld.startMusic(0);
		}
		GameWorld.startMusic(18);
	}

	public static void recordRoundLost()
	{
		// A lost round ends both knockout streaks and subtracts the time left, floored at 0; the
		// remaining health still enters the average that recordResult uses.
		game.koStreak = 0;
		game.koStreakFree = 0;
		game.healthSum += game.player.health;
		game.healthSamples++;
		game.roundTicks -= GameCanvas.roundTime;
		if (game.roundTicks < 0)
		{
			game.roundTicks = 0;
		}
	}

	public static void recordRoundWon()
	{
		// A won round adds its remaining time and health. Full health in subModes 2 or 0 counts a
		// perfect round and sets hitFlag, worth bit 9 and 500 points in recordResult.
		game.healthSum += game.player.health;
		game.healthSamples++;
		game.roundTicks += GameCanvas.roundTime;
		if (game.player.health >= game.player.maxHealth)
		{
			if (game.subMode == 2 || game.subMode == 0)
			{
				game.roundCounter++;
				game.hitFlag = true;
				// roundWins 1 means the first round was won (low nibble, see drawDualHud). A
				// perfect first round starts the flawless streak and a damaged one ends it.
				if (GameCanvas.roundWins == 1)
				{
					game.flawlessStreak = true;
				}
			}
		}
		else if (GameCanvas.roundWins == 1)
		{
			game.flawlessStreak = false;
		}
		// A knockout extends the streak of the current mode (koStreak in 2, koStreakFree in 0); a
		// win without a knockout resets both.
		if (game.opponent.health <= 0)
		{
			if (game.subMode != 2)
			{
				if (game.subMode == 0)
				{
					game.koStreakFree++;
				}
			}
			else
			{
				game.koStreak++;
			}
			// The HUD shows roundTime / 12 as seconds, so 720 means a knockout with at least 60
			// seconds left; missFlag then becomes bit 11 and 1000 points in recordResult.
			if (GameCanvas.roundTime >= 720 && (game.subMode == 2 || game.subMode == 0))
			{
				game.missFlag = true;
				return;
			}
		}
		else
		{
			game.koStreak = 0;
			game.koStreakFree = 0;
		}
	}

	/**
	 * Counts a loss; returns true if the game is over
	 */
	public static boolean checkFailure()
	{
		// Only adventure mode (subMode 2) counts losses, yet progress is saved in every mode.
		if (game.subMode == 2)
		{
			game.losses++;
			game.consecutiveLosses++;
			game.levelLosses++;
		}
		game.saveProgress();
		// Game over comes with the third loss in a row or the fifth on one level, text 298 when
		// the level limit is reached. Example: consecutiveLosses going from 2 to 3 ends the run
		// with text 297 in state 27; penalty is cleared as well.
		if (game.consecutiveLosses < 3 && game.levelLosses < 5)
		{
			return false;
		}
		game.penalty = 0;
		int strIdx = 297;
		if (game.levelLosses >= 5)
		{
			strIdx = 298;
		}
		game.wrapText(GameCanvas.strings[strIdx], GameCanvas.rightX);
		game.phase = 0;
		game.changeState(27);
		return true;
	}

	/**
	 * Moves on after a round
	 */
	public static void advanceRound()
	{
		// Only subMode 2, the adventure, advances levels. Modes 3 and 6–8 return to the adventure
		// when started as a replay; otherwise survival (3) offers its score for submission or
		// closes the menu, and the remaining cases do nothing.
		if (game.subMode != 2)
		{
			if (game.subMode == 3 || game.subMode == 6 || game.subMode == 7 || game.subMode == 8)
			{
				if (game.replayMode)
				{
					game.subMode = 2;
					restartLevel(false);
					return;
				}
				if (game.subMode == 3)
				{
					if (!menuActive && game.survivalScore != 0)
					{
						submitStep = 0;
						startRound(1, game.survivalScore, 0);
						game.survivalScore = 0;
						return;
					}
					game.closeMenu();
					return;
				}
			}
		}
		else
		{
			// matchWinner non-zero is a lost match: it is counted as in checkFailure, but below
			// the limits the same fight restarts at once.
			if (GameCanvas.matchWinner != 0)
			{
				game.losses++;
				game.consecutiveLosses++;
				game.levelLosses++;
				if (game.consecutiveLosses < 3 && game.levelLosses < 5)
				{
					GameCanvas.instance.saveProgress();
					GameCanvas.instance.startFight();
					return;
				}
				int strIdx = 297;
				game.penalty = 0;
				if (game.levelLosses >= 5)
				{
					strIdx = 298;
				}
				game.wrapText(GameCanvas.strings[strIdx], GameCanvas.rightX);
				game.phase = 0;
				game.changeState(27);
				return;
			}
			game.consecutiveLosses = 0;
			// A won match moves to the next level; a new maximum reopens the level cells through
			// unlockMilestones.
			currentLevel++;
			GameCanvas.instance.levelsWon++;
			if (currentLevel > maxLevel)
			{
				maxLevel = currentLevel;
				unlockMilestones(game.ui);
			}
			int newLevel = checkTierUnlock(currentLevel);
			// Same group: save and show the level menu. New group: remember it as pendingMode and
			// scoreLevel, then, when menuActive is false and there is a score, offer it for the
			// online board with returnState 109 so beginSlotMenu follows the prompt; otherwise go
			// to beginSlotMenu directly.
			if (newLevel == levelGroup)
			{
				GameCanvas.instance.saveProgress();
				restartLevel(false);
				return;
			}
			levelGroup = newLevel;
			pendingMode = levelGroup;
			game.scoreLevel = levelGroup;
			if (!menuActive && game.totalScore != 0)
			{
				game.returnState = 109;
				submitStep = 0;
				startRound(0, game.totalScore, game.scoreLevel);
				return;
			}
			beginSlotMenu();
		}
	}

	/**
	 * Submits the pending score or skips it
	 */
	private static void finishTransition(boolean submit, boolean skip)
	{
		if (0 == 0)
		{
			// submit sends the parked value: a non-zero reward goes first as dialogMode 5 under
			// defaultTitle and sets hasPendingMessage, so startRound later sends the score without
			// asking; otherwise the score goes to board modeNames[modeIndex] as dialogMode 6.
			// submitStep 0 waits in state 71, while resends from case 23 return to the game menu.
			if (submit)
			{
				String board = modeNames[modeIndex];
				if (pendingY != 0)
				{
					GameCanvas.hasPendingMessage = true;
					dialogMode = 5;
					dialog.show(pendingY, defaultTitle, null, listener);
				}
				else
				{
					dialogMode = 6;
					dialog.show(pendingX, board, null, listener);
				}
				if (submitStep == 0)
				{
					game.changeState(71);
				}
				else
				{
					game.openGameMenu();
				}
			}
			// skip (back) parks the value with commitSelection, then continues like a finished
			// submission: beginSlotMenu when returnState is 109, else closeMenu.
			if (skip)
			{
				commitSelection();
				if (game.returnState == 109)
				{
					beginSlotMenu();
					return;
				}
				game.closeMenu();
			}
		}
	}

	/**
	 * Returns the text of a text code; -99 is the title with the player name
	 */
	public static char[] getText(int textCode)
	{
		// −99 builds 'title name' from text 310 and playerName on the first call and returns the
		// cached array afterwards. If it is wider than rightX, characters are dropped from the end
		// until it fits in rightX minus the width of '...', which is then appended.
		if (textCode == -99)
		{
			if (cachedTitle == null)
			{
				int ellipsisWidth = GameCanvas.textWidth("...".toCharArray());
				String s2 = new StringBuffer().append(new String(GameCanvas.strings[310])).append(" ").append(playerName)
						.toString();
				int len = s2.length();
				if (GameCanvas.measureText(s2.toCharArray(), len) > GameCanvas.rightX)
				{
					int maxWidth = GameCanvas.rightX - ellipsisWidth;
					do
					{
						len--;
					}
					while (GameCanvas.measureText(s2.toCharArray(), len) > maxWidth);
					s2 = new StringBuffer().append(s2.substring(0, len)).append("...").toString();
				}
				cachedTitle = s2.toCharArray();
			}
			return cachedTitle;
		}
		// Other negative codes map to index −1 − code, e.g. −2 → 1; before strings are loaded they
		// index languageTable ('English' for −2), afterwards the loaded strings.
		if (textCode < 0)
		{
			if (GameCanvas.strings == null)
			{
				return languageTable[-1 - textCode];
			}
			return GameCanvas.strings[-1 - textCode];
		}
		return GameCanvas.strings[textCode];
	}

	/**
	 * Shows the result of a list selection sent online
	 */
	private static void showSlotName(int dialogMsg)
	{
		GameCanvas.setFont(1, 2);
		char[] message;
		// dialogMsg is the 1-based choice number, so entry n of the list shows text stageBase + n
		// − 1 between prefix 350 and suffix 351; −1 shows failure text 349. The result is read in
		// state 79 under title 352.
		if (dialogMsg != -1)
		{
			char[] prefix = GameCanvas.strings[350];
			char[] suffix = GameCanvas.strings[351];
			message = new StringBuffer().append(new String(prefix))
					.append(new String(GameCanvas.strings[stageBase + dialogMsg - 1])).append(new String(suffix))
					.toString().toCharArray();
		}
		else
		{
			message = GameCanvas.strings[349];
		}
		GameCanvas.parseMessage(message, GameCanvas.menuX);
		messageText = GameCanvas.strings[352];
		game.changeState(79);
	}

	/**
	 * Shows the player statistics received from the service
	 */
	public final void onPlayerStats(Hashtable hashtable, boolean unused1)
	{
		String dialogMsg = null;
		GameCanvas.setFont(1, 2);
		if (1 != 0)
		{
			String s1 = "\\c";
			// Each of the five optional keys that is present adds one line of label and value, in
			// the order high score, best rank, average, low score and last play; missing keys are
			// skipped.
			Object bestRank = hashtable.get("bestRank");
			Object highScore = hashtable.get("highScore");
			Object lowScore = hashtable.get("lowScore");
			Object avgScore = hashtable.get("avgScore");
			Object lastPlay = hashtable.get("lastPlay");
			if (highScore != null)
			{
				s1 = new StringBuffer().append("\\c").append("\\n ").append(new String(GameCanvas.strings[344]))
						.append(" ").append(highScore).toString();
			}
			if (bestRank != null)
			{
				s1 = new StringBuffer().append(s1).append("\\n ").append(new String(GameCanvas.strings[343]))
						.append(" ").append(bestRank).toString();
			}
			if (avgScore != null)
			{
				s1 = new StringBuffer().append(s1).append("\\n ").append(new String(GameCanvas.strings[346]))
						.append(" ").append(avgScore).toString();
			}
			if (lowScore != null)
			{
				s1 = new StringBuffer().append(s1).append("\\n ").append(new String(GameCanvas.strings[345]))
						.append(" ").append(lowScore).toString();
			}
			if (lastPlay != null)
			{
				s1 = new StringBuffer().append(s1).append("\\n ").append(new String(GameCanvas.strings[347]))
						.append(" ").append(lastPlay).toString();
			}
			dialogMsg = s1;
		}
		GameCanvas.parseMessage(dialogMsg.toCharArray(), GameCanvas.menuX);
		messageText = GameCanvas.strings[348];
		game.changeState(79);
	}

	/**
	 * Shows the list of players received from the service
	 */
	private static void showPlayerList(Vector vector, boolean isActive)
	{
		GameCanvas.setFont(1, 2);
		char[] message;
		if (isActive)
		{
			String playerText = new String(GameCanvas.strings[341]);
			if (vector != null)
			{
				int size = vector.size();
				// Names are joined with commas after header text 341, and a line break marker
				// follows the last one; a null vector leaves only the header, and a failure shows
				// text 340.
				for (int idx = 0; idx < size; idx++)
				{
					playerText = new StringBuffer().append(playerText).append((String) vector.elementAt(idx))
							.toString();
					if (idx != size - 1)
					{
						playerText = new StringBuffer().append(playerText).append(",").toString();
					}
				}
				playerText = new StringBuffer().append(playerText).append("\\n").toString();
			}
			message = playerText.toCharArray();
		}
		else
		{
			message = GameCanvas.strings[340];
		}
		GameCanvas.parseMessage(message, GameCanvas.menuX);
		messageText = GameCanvas.strings[342];
		game.changeState(79);
	}

	/**
	 * Shows the ranking received from the service
	 */
	private static void showScoreboard(GameWorld menu, boolean isActive)
	{
		lastRanking = null;
		GameCanvas.setFont(1, 2);
		if (isActive)
		{
			// A non-zero timerLimit means entries arrived: the ranking is kept in lastRanking for
			// drawState case 79, which draws up to five rows, and paragraph 1 gets text 385 with
			// totalTime, or 386 when totalTime is 0. Zero entries show 338 and a failure 337.
			if (menu.timerLimit != 0)
			{
				lastRanking = menu;
				if (menu.totalTime != 0)
				{
					String rankText = new StringBuffer().append(new String(GameCanvas.strings[385])).append(" ")
							.append(menu.totalTime).toString();
					game.wrapTextInto(rankText.toCharArray(), GameCanvas.menuX, 1);
				}
				else
				{
					game.wrapTextInto(GameCanvas.strings[386], GameCanvas.menuX, 1);
				}
			}
			else
			{
				GameCanvas.parseMessage(GameCanvas.strings[338], GameCanvas.menuX);
			}
		}
		else
		{
			GameCanvas.parseMessage(GameCanvas.strings[337], GameCanvas.menuX);
		}
		messageText = GameCanvas.strings[339];
		game.changeState(79);
	}

	/**
	 * Shows the result of a score submission and submits the next pending score
	 */
	private static void showInfo(int dialogMsg, String text, boolean success)
	{
		// submitStep 0 is a submission from a prompt. On success the parked fields of that board
		// are cleared and saved; a score (dialogMode not 5) with a non-zero value gets text 354, a
		// no-break space and the value appended.
		if (submitStep == 0)
		{
			GameCanvas.setFont(1, 2);
			if (success)
			{
				if (modeIndex == 0)
				{
					game.statOne = 0;
					game.statTwo = 0;
				}
				else
				{
					game.statThree = 0;
				}
				game.saveProgress();
				if (dialogMode != 5 && dialogMsg != 0)
				{
					text = new StringBuffer().append(text).append(new String(GameCanvas.strings[354])).append('\u00a0')
							.append(dialogMsg).toString();
				}
				GameCanvas.parseMessage(text.toCharArray(), GameCanvas.rightX);
				boolean modeInfo;
				if (text.length() <= 0)
				{
					modeInfo = false;
				}
				else
				{
					modeInfo = true;
				}
				hasText = modeInfo;
			}
			else
			{
				// Failure parks the value again and shows text 335.
				commitSelection();
				hasText = false;
				GameCanvas.parseMessage(GameCanvas.strings[335], GameCanvas.menuX);
			}
			// A message is shown unless a reward submission succeeded with empty text; then the
			// parked score follows at once through startRound, which sends it directly because
			// hasPendingMessage is set.
			if (hasText || dialogMode != 5 || !success)
			{
				messageText = GameCanvas.strings[336];
				game.changeState(79);
				return;
			}
			submitStep = 0;
			startRound(modeIndex, pendingX, 0);
		}
		else if (success)
		{
			// Non-zero submitStep comes from resending parked values (case 23): step 3 was the
			// reward, so statTwo is cleared and the parked score follows as step 1; step 1 clears
			// statOne and step 2 clears statThree. A failure at these steps changes nothing here.
			if (submitStep != 3)
			{
				if (submitStep != 1)
				{
					if (submitStep == 2)
					{
						submitStep = 0;
						game.statThree = 0;
					}
				}
				else
				{
					GameCanvas.hasPendingMessage = false;
					submitStep = 0;
					game.statOne = 0;
				}
			}
			else
			{
				game.statTwo = 0;
				submitStep = 1;
				startRound(0, game.statOne, 0);
			}
			game.saveProgress();
			return;
		}
	}

	/** The last service message has text */
	public static boolean hasText;

	/**
	 * Advances the tutorial after a hit
	 */
	public static void tutorialHit()
	{
		// Each hit restarts the tutorial opponent's charge at 10.
		GameCanvas.instance.opponent.startCharge(10);
		if (GameCanvas.instance.tutorialStep == 2)
		{
			// tutorialHits counts hits within step 2. The first hit repeats step 2 with its counter, and
			// the third advances to step 3 and turns charge gain on (chargeRate 1).
			if (++GameCanvas.instance.tutorialHits != 1)
			{
				if (GameCanvas.instance.tutorialHits == 3)
				{
					showMessage(3, GameCanvas.strings[263], 0);
					GameCanvas.instance.chargeRate = 1;
				}
			}
			else
			{
				showMessage(2, GameCanvas.strings[262], GameCanvas.instance.tutorialHits);
			}
		}
		// At any step a line-break action of the player moves the tutorial to step 4 with text
		// 265, after which confirming state 17 ends the turn and closes the menu.
		if (GameWorld.isLineBreak(GameCanvas.instance.player.currentAction))
		{
			showMessage(4, GameCanvas.strings[265], 0);
		}
	}

	/**
	 * Counts a hit and advances the tutorial
	 */
	public static void registerHit()
	{
		// comboCount feeds bestScore; in the adventure each hit also raises rating, and passing
		// 200 grants bit 23 and opens reward cell 111 the first time.
		game.comboCount++;
		if (game.subMode == 2)
		{
			game.rating++;
			if (game.rating > 200 && grantAchievement(8388608L))
			{
				game.ui.setCellKind(111, 0);
			}
		}
		if (game.bestScore < game.comboCount)
		{
			game.bestScore = game.comboCount;
		}
		// Tutorial steps 0 and 1 advance by hits: the first hit shows the step's hint and keeps
		// the count at 1, the third moves to the next step with the count reset to 0, and the
		// second shows nothing.
		if (game.subMode == 1)
		{
			int step;
			char[] message;
			int subStep;
			if (GameCanvas.instance.tutorialStep != 0)
			{
				if (GameCanvas.instance.tutorialStep != 1)
				{
					return;
				}
				boolean active = GameCanvas.instance.opponent.isActive();
				// Step 1 ignores hits while penaltyFlag is set (a turn was just played) or the
				// opponent is inactive.
				if (GameCanvas.instance.penaltyFlag || !active)
				{
					return;
				}
				if (++GameCanvas.instance.tutorialHits == 1)
				{
					step = 1;
					message = GameCanvas.strings[260];
					subStep = GameCanvas.instance.tutorialHits;
				}
				else
				{
					if (GameCanvas.instance.tutorialHits != 3)
					{
						return;
					}
					step = 2;
					message = GameCanvas.strings[261];
					subStep = 0;
				}
			}
			else if (++GameCanvas.instance.tutorialHits == 1)
			{
				message = GameCanvas.strings[258];
				subStep = GameCanvas.instance.tutorialHits;
				step = 0;
			}
			else
			{
				if (GameCanvas.instance.tutorialHits != 3)
				{
					return;
				}
				step = 1;
				message = GameCanvas.strings[259];
				subStep = 0;
			}
			showMessage(step, message, subStep);
		}
	}

	/**
	 * Counts wins per class and collected items for the special achievements
	 */
	public static void checkSpecialUnlock(int sprite)
	{
		// In the adventure each win is counted for the player's class, and reaching that class's
		// threshold (2, 3, 3, 2 and 4 wins for classes 0–4) grants bits 16–20, opening a list cell
		// and reward cell 104–108. Class values outside 0–4 count nothing.
		if (game.subMode == 2)
		{
			int cell;
			switch (GameCanvas.playerClass())
			{
				case 0:
					game.itemA++;
					if (game.itemA >= 2 && grantAchievement(65536L))
					{
						game.ui.setCellKind(53, 0);
						cell = 104;
						break;
					}
					return;
				case 1:
					game.itemB++;
					if (game.itemB >= 3 && grantAchievement(131072L))
					{
						game.ui.setCellKind(54, 0);
						cell = 105;
						break;
					}
					return;
				case 2:
					game.itemC++;
					if (game.itemC >= 3 && grantAchievement(262144L))
					{
						cell = 106;
						game.ui.setCellKind(59, 0);
						break;
					}
					return;
				case 3:
					game.itemD++;
					if (game.itemD >= 2 && grantAchievement(524288L))
					{
						cell = 107;
						game.ui.setCellKind(60, 0);
						break;
					}
					return;
				case 4:
					game.itemE++;
					if (game.itemE >= 4 && grantAchievement(1048576L))
					{
						cell = 108;
						game.ui.setCellKind(61, 0);
						break;
					}
					return;
				default:
					return;
			}
			// Reached only through the break of a newly granted class bit; every other path
			// returns before it.
			game.ui.setCellKind(cell, 0);
		}
		else if (game.subMode == 5)
		{
			// subMode 5 collects one bit per sprite index; 262143 is 2^18 − 1, so all 18 indices
			// 0–17 grant bit 21 and reward cell 109. A repeated sprite is ignored, since its bit
			// is already in rewardBits.
			int aux = 1 << sprite;
			if ((aux & rewardBits) == 0)
			{
				rewardBits += aux;
				if (rewardBits == 262143 && grantAchievement(2097152L))
				{
					game.ui.setCellKind(109, 0);
					return;
				}
			}
		}
	}

	/**
	 * Unlocks the reward cells of the earned achievements, or all of them
	 */
	public static void setBonusMode(boolean isMenu)
	{
		// Bit i maps to reward cell 87 + i for 0–14, 103 + (i − 15) for 15–25 and 124 for 26; bits
		// 0–2 also reopen the three mode cells and bits 14–20 and 22 a list cell. isMenu true
		// opens every cell whatever the flags.
		for (int i = 0; i < 27; i++)
		{
			if (GameCanvas.hasFlag(1L << i) || isMenu)
			{
				int cell;
				switch (i)
				{
					case 0:
						cell = 87;
						unlockGaugeMatch();
						break;
					case 1:
						cell = 88;
						unlockBonusGames();
						break;
					case 2:
						unlockSurvival();
						cell = 89;
						break;
					case 3:
						cell = 90;
						break;
					case 4:
						cell = 91;
						break;
					case 5:
						cell = 92;
						break;
					case 6:
						cell = 93;
						break;
					case 7:
						cell = 94;
						break;
					case 8:
						cell = 95;
						break;
					case 9:
						cell = 96;
						break;
					case 10:
						cell = 97;
						break;
					case 11:
						cell = 98;
						break;
					case 12:
						cell = 99;
						break;
					case 13:
						cell = 100;
						break;
					case 14:
						cell = 101;
						game.ui.setCellKind(58, 0);
						break;
					case 15:
						game.ui.setCellKind(55, 0);
						cell = 103;
						break;
					case 16:
						cell = 104;
						game.ui.setCellKind(53, 0);
						break;
					case 17:
						game.ui.setCellKind(54, 0);
						cell = 105;
						break;
					case 18:
						cell = 106;
						game.ui.setCellKind(59, 0);
						break;
					case 19:
						game.ui.setCellKind(60, 0);
						cell = 107;
						break;
					case 20:
						game.ui.setCellKind(61, 0);
						cell = 108;
						break;
					case 21:
						cell = 109;
						break;
					case 22:
						cell = 110;
						game.ui.setCellKind(56, 0);
						break;
					case 23:
						cell = 111;
						break;
					case 24:
						cell = 112;
						break;
					case 25:
						cell = 113;
						break;
					case 26:
						cell = 124;
						break;
					default:
						continue;
				}
				game.ui.setCellKind(cell, 0);
			}
		}
	}

	/**
	 * Opens the online service: login if no name is known, else the online menu
	 */
	public static boolean startGame()
	{
		// A fresh Dialog is made for the current save slot each time. With no stored name the
		// login runs in waiting state 71 (dialogMode 8, phase 1); otherwise menu 15 opens in state
		// 74. Both paths return true.
		dialog = new Dialog(game.midlet, GameWorld.gamePrefix(saveSlot));
		listener = new MainGame();
		if (playerName.length() == 0)
		{
			game.returnState = game.state;
			game.phase = 1;
			dialogMode = 8;
			game.setNextState(71, true, true);
			dialog.login(listener);
			return true;
		}
		menuActive = true;
		game.ui.openMenu(15, 0, true);
		game.setNextState(74, true, true);
		return true;
	}

	/**
	 * Runs a menu action; returns false if the action is not handled here
	 */
	public static boolean handleMenuAction(int action)
	{
		switch (action)
		{
			case 0:
			{
				// The chosen row of the first menu becomes saveSlot, then strings are reloaded and
				// the service is reconfigured with gamePrefix(saveSlot). In state 1 this continues
				// to asset loading, unless storeFull is set, which shows text 387 in state 122;
				// elsewhere the menu just pops back.
				saveSlot = (byte) game.ui.currentRow;
				game.saveProgress();
				if (game.state == 1)
				{
					game.ui.openMenu(1, 0, true);
					GameCanvas.loadStrings();
					if (dialog != null)
					{
						Dialog.configure(game.midlet, GameWorld.gamePrefix(saveSlot));
					}
					if (game.storeFull)
					{
						game.changeState(122);
						GameCanvas.setFont(0, 2);
						game.wrapText(GameCanvas.strings[387], GameCanvas.menuX);
						return true;
					}
					game.loadAssets();
					return true;
				}
				game.ui.popState();
				GameCanvas.loadStrings();
				Dialog.configure(game.midlet, GameWorld.gamePrefix(saveSlot));
				return true;
			}
			case 7:
			{
				// currentLevel −1 means no run is in progress, so a new one starts from level 0
				// with a cleared checkpoint; an active run goes to state 4.
				GameCanvas.instance.subMode = 2;
				boolean hasLevel;
				if (currentLevel != -1)
				{
					hasLevel = true;
				}
				else
				{
					hasLevel = false;
				}
				if (!hasLevel)
				{
					game.flagB = 0;
					game.savedLosses = 0;
					game.coins = 0;
					GameCanvas.showPortraits = false;
					resetRound();
					return true;
				}
				game.changeState(4);
				return true;
			}
			case 8:
				restartLevel(false);
				return true;
			case 9:
			{
				GameCanvas.setFont(0, 2);
				// Asks to confirm a fresh start in state 104, whose select calls resetRound.
				game.wrapText(GameCanvas.strings[299], GameCanvas.screenWidth - 4);
				game.changeState(104);
				messageText = GameCanvas.strings[362];
				return true;
			}
			case 10:
				// Continues the adventure at currentLevel.
				GameCanvas.selectedChar = currentLevel;
				game.startGameMode(2);
				return true;
			case 11:
				game.changeStateFlag(12, false);
				game.phase = 0;
				return true;
			case 12:
				game.changeStateFlag(13, false);
				game.phase = 0;
				return true;
			case 13:
				exitToMenu();
				return true;
			case 16:
				// Starts the tutorial fight at character 0 in subMode 1, with the charge hint
				// armed again.
				GameCanvas.instance.subMode = 1;
				GameCanvas.instance.powerHintShown = false;
				GameCanvas.selectedChar = 0;
				GameCanvas.instance.startGameMode(0);
				return true;
			case 18:
			{
				// Sets up survival: slot marks and tier are cleared, high images freed, and state
				// 102 shows intro text 277 with firstVisit set, so the first select there does not
				// mark the mode as a replay.
				game.subMode = 3;
				game.replayMode = false;
				currentSlot = 0;
				survivalTier = 0;
				for (int j = 0; j < slotFilled.length; j++)
				{
					slotFilled[j] = -1;
				}
				GameWorld.releaseHighImages();
				firstVisit = true;
				pendingMode = 3;
				game.wrapText(GameCanvas.strings[277], GameCanvas.screenWidth - 4);
				game.changeState(102);
				return true;
			}
			case 19:
			{
				// Selecting in the state 12 list stores the row as the player's bonus and restarts
				// the level without reopening the menu.
				game.player.bonus = game.ui.currentRow;
				game.ui.popState();
				restartLevel(true);
				return true;
			}
			case 20:
			{
				// subMode 5 intro: text 270 in state 9 with pendingMode 1 and firstVisit set.
				game.phase = 0;
				game.replayMode = false;
				game.subMode = 5;
				GameCanvas.setFont(0, 8);
				game.wrapText(GameCanvas.strings[270], GameCanvas.screenWidth - 4);
				firstVisit = true;
				pendingMode = 1;
				game.changeState(9);
				return true;
			}
			case 21:
				showNameEntry(true);
				return true;
			case 22:
				game.phase = 0;
				buildSlotMenu(game.ui, 0);
				game.openGameMenu();
				return true;
			case 23:
				// Opens the online slot menu for platformMode, but first resends anything parked
				// by commitSelection, in the order reward (statTwo, step 3), score (statOne, step
				// 1), survival score (statThree, step 2); showInfo chains from step 3 to step 1.
				menuActive = false;
				game.phase = 0;
				buildSlotMenu(game.ui, platformMode);
				if (game.statTwo == 0)
				{
					if (game.statOne == 0)
					{
						if (game.statThree != 0)
						{
							game.returnState = game.state;
							submitStep = 2;
							startRound(1, game.statThree, 0);
							return true;
						}
						game.openGameMenu();
						return true;
					}
					game.returnState = game.state;
					submitStep = 1;
					startRound(0, game.statOne, 0);
					return true;
				}
				game.returnState = game.state;
				submitStep = 3;
				startRound(0, 0, game.statTwo);
				return true;
			case 26:
			case 27:
			case 28:
			case 29:
				// Remembers the state to come back to, issues the request with the dialogMode that
				// state 79 later uses to draw and confirm the answer, and waits in state 71.
				game.returnState = game.state;
				switch (action)
				{
					case 26:
						dialogMode = 2;
						dialog.requestRanking("GLOBAL", 0, listener);
						break;
					case 27:
						dialogMode = 2;
						dialog.requestRanking("Survival", 0, listener);
						break;
					case 28:
						dialogMode = 3;
						dialog.requestScores("GLOBAL", listener);
						break;
					case 29:
						dialogMode = 4;
						dialog.requestFriends(listener);
						break;
					default:
						break;
				}
				game.changeState(71);
				return true;
			case 30:
			{
				int selected = game.ui.currentRow;
				dialogMode = 1;
				// Rows are shown in reverse, so itemCount − row gives the 1-based choice number;
				// see buildSlotMenu.
				int choice = itemCount - selected;
				dialog.sendChoice(choice, null, listener);
				game.changeState(71);
				return true;
			}
			case 31:
				game.changeState(26);
				return true;
			case 32:
			{
				GameCanvas.setFont(0, 2);
				game.wrapText(GameCanvas.strings[384], GameCanvas.screenWidth - 4);
				game.changeState(106);
				messageText = GameCanvas.strings[9];
				return true;
			}
			case 33:
			{
				// The state 13 list sets both upgradeLevel and itemNumber from the row.
				game.player.upgradeLevel = game.ui.currentRow;
				game.player.itemNumber = game.ui.currentRow;
				game.ui.popState();
				restartLevel(true);
				return true;
			}
			case 34:
			{
				// Starts the stage sequence: subMode 8 here becomes 6 on the first select in state
				// 102, then 7 and 8 on later ones.
				game.replayMode = false;
				game.subMode = 8;
				pendingMode = 2;
				game.wrapText(GameCanvas.strings[281], GameCanvas.screenWidth - 4);
				firstVisit = true;
				GameWorld.releaseHighImages();
				game.changeState(102);
				return true;
			}
			case 38:
				game.ui.setToggle(5);
				return true;
			default:
				return false;
		}
	}

	/**
	 * Handles the input of a menu state
	 */
	public static void handleAction(int state, boolean select, boolean back, int key, boolean pressed)
	{
		switch (state)
		{
			case 11:
			{
				// The menu consumes the key first; back then leaves through exitToMenu, and any
				// command the menu returned still runs afterwards.
				if (pressed)
				{
					GameWorld.playMusic(0);
				}
				int eventType = game.keyHeldCount;
				int next = GameCanvas.instance.ui.handleInput(key, eventType);
				if (back)
				{
					exitToMenu();
				}
				if (next != -1)
				{
					GameCanvas.instance.handleCommand(next);
					return;
				}
				break;
			}
			case 12:
			case 13:
			{
				if (pressed)
				{
					GameWorld.playMusic(0);
				}
				int eventType = game.keyHeldCount;
				int next = GameCanvas.instance.ui.handleInput(key, eventType);
				if (back)
				{
					GameCanvas.instance.ui.popState();
					restartLevel(true);
				}
				// The fourth value of the current cell's data record; select on a fresh press with
				// that value not 1 forces the list action (19 in state 12, 33 in state 13) even
				// when the menu returned none. Back restarts the level without reopening the level
				// menu.
				short kind = game.ui.cellData[game.ui.getSlotIndex(game.ui.currentMenu, game.ui.currentRow) * 4 + 3];
				if (select && eventType == 1 && kind != 1)
				{
					if (game.state == 12)
					{
						next = 19;
					}
					else
					{
						next = 33;
					}
				}
				if (next != -1)
				{
					GameCanvas.instance.handleCommand(next);
					return;
				}
				break;
			}
			case 14:
				// Back returns to the level menu and drops image slot 69, reloading slot 71 if it
				// was freed; select frees the high images and enters loading state 105 counting 12
				// steps from 0.
				if (back)
				{
					GameCanvas.instance.changeState(11);
					GameWorld.images[69] = null;
					System.gc();
					if (GameWorld.images[71] == null)
					{
						GameWorld.reloadImage(71);
						return;
					}
					break;
				}
				if (select)
				{
					GameCanvas.parseMessage(null, 0);
					System.gc();
					GameWorld.releaseHighImages();
					game.changeState(105);
					GameCanvas.progressBase = 0;
					GameCanvas.progressSteps = 12;
					return;
				}
				break;
			case 17:
				// Confirming a tutorial message: step −1 opens step 0 with text 257, step 4 ends
				// the turn and closes the menu, and any other step resumes play in state 60.
				if (select && game.keyHeldCount == 1)
				{
					if (game.tutorialStep == -1)
					{
						showMessage(0, GameCanvas.strings[257], game.tutorialHits);
						return;
					}
					if (game.tutorialStep == 4)
					{
						game.endTurn();
						game.closeMenu();
						return;
					}
					game.changeState(60);
					return;
				}
				break;
			case 22:
				if (select && game.keyHeldCount == 1)
				{
					// Final screen after the last group: the run and its checkpoint are cleared,
					// but the score is read first because resetPlayerFields zeroes totalScore, and
					// is then offered for the offline high-score table.
					currentLevel = -1;
					game.flagB = 0;
					game.savedLosses = 0;
					game.coins = 0;
					int score = game.totalScore;
					resetPlayerFields();
					if (!multiplayer && score != 0 && GameCanvas.insertScore(score))
					{
						game.saveProgress();
						game.setReady(false);
						return;
					}
					game.closeMenu();
					return;
				}
				break;
			case 24:
			{
				// The first calls only advance phase from 0 up to 3; the next opponent is set up
				// on the call after that.
				if (game.phase < 3)
				{
					game.phase++;
					return;
				}
				GameWorld.stopMusic();
				// fastestTicks below 0 counts as no time recorded yet.
				if (game.fastestTicks < 0 || game.fastestTicks > game.survivalRoundTicks)
				{
					game.fastestTicks = game.survivalRoundTicks;
				}
				game.survivalRoundTicks = 0;
				game.survivalRounds++;
				int bonus = 0;
				int slot = currentSlot;
				// bonus belongs to the tier just played, and slot becomes the index inside it,
				// using the tier offsets 0, 3, 8 and 13 of levelOffsets. Example: currentSlot 10
				// in tier 2 marks slotFilled[2] and earns 750.
				switch (survivalTier)
				{
					case 0:
						slot += 0;
						bonus = 250;
						break;
					case 1:
						bonus = 500;
						slot -= 3;
						break;
					case 2:
						bonus = 750;
						slot -= 8;
						break;
					case 3:
						bonus = 1000;
						slot -= 13;
						break;
					default:
						break;
				}
				slotFilled[slot] = 1;
				int slotsInTier;
				// Tier 0 has three slots (levels 0–2), the others five each.
				if (survivalTier != 0)
				{
					slotsInTier = 5;
				}
				else
				{
					slotsInTier = 3;
				}
				// a tier is complete when all its slots are beaten
				for (int i = 0; i < slotsInTier && slotFilled[i] >= 0; i++)
				{
					// Reaching the last index means every slot was marked; the tier advances, with
					// tier 3 repeating once reached, and all marks are cleared, which also ends
					// the loop.
					if (i == slotsInTier - 1)
					{
						if (survivalTier < 3)
						{
							survivalTier++;
						}
						for (int j = 0; j < slotFilled.length; j++)
						{
							slotFilled[j] = -1;
						}
					}
				}
				// pick a random slot of the tier that is not beaten yet
				switch (survivalTier)
				{
					case 0:
					{
						// Example, tier 0 with slot 0 beaten and start 0: slot 0 is taken, so the
						// scan moves on to 1, which is free. Running past the tier's last slot
						// restarts the scan at its first; a tier always has a free slot here,
						// since a completed tier was just cleared. The other tiers repeat this
						// with offsets 3, 8 and 13.
						int start = randomInt(3);
						search: while (true)
						{
							currentSlot = start;
							while (slotFilled[currentSlot - 0] >= 0)
							{
								currentSlot++;
								if (currentSlot >= 3)
								{
									start = 0;
									continue search;
								}
							}
							break;
						}
						break;
					}
					case 1:
					{
						int start = 3 + randomInt(5);
						search: while (true)
						{
							currentSlot = start;
							while (slotFilled[currentSlot - 3] >= 0)
							{
								currentSlot++;
								if (currentSlot >= 8)
								{
									start = 3;
									continue search;
								}
							}
							break;
						}
						break;
					}
					case 2:
					{
						int start = 8 + randomInt(5);
						search: while (true)
						{
							currentSlot = start;
							while (slotFilled[currentSlot - 8] >= 0)
							{
								currentSlot++;
								if (currentSlot >= 13)
								{
									start = 8;
									continue search;
								}
							}
							break;
						}
						break;
					}
					case 3:
					{
						int start = 13 + randomInt(5);
						search: while (true)
						{
							currentSlot = start;
							while (slotFilled[currentSlot - 13] >= 0)
							{
								currentSlot++;
								if (currentSlot >= 18)
								{
									start = 13;
									continue search;
								}
							}
							break;
						}
						break;
					}
					default:
						break;
				}
				// The bonus is added once per beaten opponent; currentSlot is kept below the
				// number of letters before the opponent's level '/' + letter and its second
				// resource '/o' + its first letter are loaded.
				game.survivalBonus += bonus;
				if (currentSlot >= game.letters.length)
				{
					currentSlot--;
				}
				GameWorld.stopMusic();
				game.opponent.loadLevel("/" + game.letters[currentSlot]);
				game.splash.loadLevelInto("/o" + game.opponent.letters[0], game.opponent);
				game.opponent.resetPosition(true);
				game.opponent.resetPosition(false);
				// roundWins 0 empties both nibbles, so both sides' heart counts restart for the
				// new opponent.
				GameCanvas.roundWins = 0;
				game.resetPlayers();
				GameCanvas.setFont(0, 8);
				game.wrapText(GameCanvas.strings[383], GameCanvas.menuX);
				game.changeState(110);
				game.phase = -1;
				return;
			}
			case 27:
				// Game-over screen: the first select shows question 302 and sets phase 1; in phase
				// 1 select resumes the group from its checkpoint, and back does the same but goes
				// to the menu.
				if (select && game.keyHeldCount == 1 && game.phase == 0)
				{
					game.wrapText(GameCanvas.strings[302], GameCanvas.menuX);
					game.phase = 1;
					return;
				}
				if (select && game.keyHeldCount == 1 && game.phase == 1)
				{
					resumeRound(false);
					return;
				}
				if (back && game.phase == 1)
				{
					resumeRound(true);
					return;
				}
				break;
			case 28:
				// Quit prompt: select ends the MIDlet, back returns to state 72.
				if (select && game.keyHeldCount == 1)
				{
					game.midlet.quit();
					return;
				}
				if (back)
				{
					game.changeState(72);
					return;
				}
				break;
			case 71:
				if (back)
				{
					dialog.close();
					dialog = new Dialog(game.midlet, GameWorld.gamePrefix(saveSlot));
					if (dialogMode != 5 && dialogMode != 6)
					{
						if (dialogMode != 7 && dialogMode != 8)
						{
							game.changeState(4);
							return;
						}
						showSettingsTitle();
						return;
					}
					if (game.returnState == 109)
					{
						beginSlotMenu();
						return;
					}
					game.closeMenu();
					return;
				}
				break;
			case 72:
				if (select && game.keyHeldCount == 1)
				{
					game.phase = 0;
					buildSlotMenu(game.ui, 0);
					game.openGameMenu();
					return;
				}
				if (back)
				{
					GameCanvas.setFont(0, 8);
					game.wrapTextInto(GameCanvas.strings[11], GameCanvas.menuX, 1);
					game.returnState = 72;
					game.changeState(28);
					return;
				}
				break;
			case 73:
			{
				int next = game.ui.handleInput(key, game.keyHeldCount);
				if (next != -1)
				{
					game.handleCommand(next);
					return;
				}
				break;
			}
			case 74:
			{
				int next = game.ui.handleInput(key, game.keyHeldCount);
				if (next != -1)
				{
					game.handleCommand(next);
					return;
				}
				break;
			}
			case 76:
				if (select && game.keyHeldCount == 1)
				{
					game.phase = 0;
					if (game.returnState == 77)
					{
						showNameEntry(false);
						return;
					}
					if (game.returnState == 3)
					{
						platformMode = 0;
						buildSlotMenu(game.ui, platformMode);
						game.ui.openMenu(2, 0, true);
						game.openGameMenu();
						return;
					}
					game.changeState(game.returnState);
					return;
				}
				break;
			case 77:
			{
				boolean confirm = select && game.keyHeldCount == 1;
				if (game.keyHeldCount != 1)
				{
					key = -1000;
				}
				if (key == -2)
				{
					// delete the character under the caret
					nameBuffer[caretPos] = ' ';
					lastKey = -1000;
					if (--caretPos < 0)
					{
						caretPos = 0;
					}
					break;
				}
				if (back)
				{
					game.ui.openMenu(14, 0, true);
					game.changeState(73);
					GameCanvas.showPortraits = false;
					return;
				}
				if (!confirm && key != -20)
				{
					boolean editingName = nameMode == 0;
					if (key == -6 && editingName && platformMode == 2)
					{
						nameMode = 1;
						int length = indexOfSpace(nameBuffer);
						playerName = new String(nameBuffer, 0, length);
						clearNameBuffer();
						System.arraycopy(opponentName.toCharArray(), 0, nameBuffer, 0, opponentName.length());
						caretPos = opponentName.length();
						if (caretPos == 10)
						{
							caretPos = 9;
						}
					}
					if (key == -1 && !editingName)
					{
						nameMode = 0;
						int length = indexOfSpace(nameBuffer);
						opponentName = new String(nameBuffer, 0, length);
						clearNameBuffer();
						System.arraycopy(playerName.toCharArray(), 0, nameBuffer, 0, playerName.length());
						caretPos = playerName.length();
						if (caretPos == 15)
						{
							caretPos = 14;
						}
					}
					if (++keyRepeat > 20 && lastKey != -1000)
					{
						advanceCaret();
						lastKey = -1000;
						keyRepeat = 0;
					}
					if (key != -1000)
					{
						boolean digitsOnly = nameMode == 1;
						switch (key)
						{
							case 35:
								if (!digitsOnly)
								{
									appendChar('_', digitsOnly);
									return;
								}
								break;
							case 42:
								capsLock = !capsLock;
								return;
							case 48:
							case 49:
								appendChar((char) key, digitsOnly);
								return;
							case 50:
							case 51:
							case 52:
							case 53:
							case 54:
							case 55:
							case 56:
							case 57:
							{
								int pad = key - 50;
								if (!digitsOnly)
								{
									// repeated presses cycle through the letters of the key
									if (key == lastKey)
									{
										if (++keyIndex >= keypadLetters[pad].length)
										{
											keyIndex = 0;
										}
									}
									else
									{
										if (lastKey != -1000)
										{
											advanceCaret();
										}
										keyIndex = 0;
									}
									char letter = keypadLetters[pad][keyIndex];
									if (letter >= 'A' && letter <= 'Z' && !capsLock)
									{
										letter = (char) (letter - 65 + 97);
									}
									nameBuffer[caretPos] = letter;
									lastKey = key;
									keyRepeat = 0;
									return;
								}
								appendChar((char) (50 + pad), digitsOnly);
								return;
							}
							default:
								break;
						}
					}
					break;
				}
				if (nameMode != 1)
				{
					if (nameMode == 0)
					{
						int length = indexOfSpace(nameBuffer);
						playerName = new String(nameBuffer, 0, length);
					}
				}
				else
				{
					int length = indexOfSpace(nameBuffer);
					opponentName = new String(nameBuffer, 0, length);
				}
				if (opponentName.length() < 1)
				{
					opponentName = "1";
				}
				game.returnState = game.state;
				GameCanvas.showPortraits = false;
				dialogMode = 8;
				game.changeState(71);
				String second;
				if (platformMode != 2)
				{
					second = null;
				}
				else
				{
					second = opponentName;
				}
				dialog.register(playerName, second, listener);
				return;
			}
			case 79:
			{
				boolean confirm = select && game.keyHeldCount == 1;
				if (confirm)
				{
					switch (dialogMode)
					{
						case 1:
						case 2:
						{
							game.ui.popState();
							game.changeState(4);
							break;
						}
						case 3:
						case 4:
							game.changeState(4);
							break;
						case 5:
							submitStep = 0;
							startRound(modeIndex, pendingX, 0);
							break;
						case 6:
							if (game.returnState != 109)
							{
								game.closeMenu();
								break;
							}
							beginSlotMenu();
							break;
						case 7:
							buildSlotMenu(game.ui, platformMode);
							game.ui.openMenu(2, 0, true);
							game.openGameMenu();
							break;
						default:
							break;
					}
				}
				if (back && dialogMode == 1)
				{
					game.changeState(4);
					return;
				}
				break;
			}
			case 101:
				if (select && game.keyHeldCount == 1)
				{
					if (game.phase == 2)
					{
						saveCheckpoint(false);
						return;
					}
					if (game.phase != 1)
					{
						pendingMode = levelGroup;
						GameCanvas.setFont(0, 2);
						game.wrapText(GameCanvas.strings[273], GameCanvas.screenWidth - 4);
						game.phase = 0;
						game.replayMode = true;
						game.changeState(102);
						if (pendingMode == 1)
						{
							game.wrapText(GameCanvas.strings[270], GameCanvas.screenWidth - 4);
							return;
						}
						if (pendingMode == 2)
						{
							game.wrapText(GameCanvas.strings[281], GameCanvas.screenWidth - 4);
							return;
						}
						if (pendingMode == 3)
						{
							game.wrapText(GameCanvas.strings[277], GameCanvas.screenWidth - 4);
							return;
						}
						break;
					}
					game.wrapText(GameCanvas.strings[361], GameCanvas.screenWidth - 4);
					game.phase = 2;
					return;
				}
				if (back)
				{
					GameCanvas.setFont(0, 2);
					if (game.phase != 0)
					{
						if (game.phase == 1)
						{
							pendingMode = levelGroup;
							GameCanvas.setFont(0, 2);
							game.wrapText(GameCanvas.strings[273], GameCanvas.screenWidth - 4);
							game.phase = 0;
							game.replayMode = true;
							game.changeState(102);
							if (pendingMode == 1)
							{
								game.wrapText(GameCanvas.strings[270], GameCanvas.screenWidth - 4);
								return;
							}
							if (pendingMode == 2)
							{
								game.wrapText(GameCanvas.strings[281], GameCanvas.screenWidth - 4);
								return;
							}
							if (pendingMode == 3)
							{
								game.wrapText(GameCanvas.strings[277], GameCanvas.screenWidth - 4);
								return;
							}
							break;
						}
						break;
					}
					game.wrapText(GameCanvas.strings[274], GameCanvas.screenWidth - 4);
					game.phase = 1;
					return;
				}
				break;
			case 102:
				if (back && game.keyHeldCount == 1)
				{
					if (firstVisit && game.subMode == 8)
					{
						game.subMode = 0;
						game.exitMenu(false);
						return;
					}
					break;
				}
				if (select && game.keyHeldCount == 1)
				{
					if (game.phase == 0 && pendingMode != 2)
					{
						if (pendingMode != 1)
						{
							if (pendingMode == 3)
							{
								game.wrapText(GameCanvas.strings[278], GameCanvas.screenWidth - 4);
							}
						}
						else
						{
							game.wrapText(GameCanvas.strings[271], GameCanvas.screenWidth - 4);
						}
						game.phase = 1;
						return;
					}
					saveCheckpoint(true);
					if (pendingMode == 1)
					{
						if (!firstVisit)
						{
							game.replayMode = true;
							GameCanvas.selectedChar = GameWorld.roundCount;
							game.subMode = 5;
						}
						else
						{
							firstVisit = false;
						}
						GameWorld.releaseHighImages();
						game.startGameMode(1);
						return;
					}
					if (pendingMode == 3)
					{
						if (!firstVisit)
						{
							game.subMode = 3;
							game.replayMode = true;
							currentSlot = 0;
						}
						else
						{
							firstVisit = false;
						}
						GameWorld.releaseHighImages();
						game.startGameMode(3);
						return;
					}
					if (pendingMode == 2)
					{
						int mode;
						if (game.subMode != 6)
						{
							if (game.subMode == 7)
							{
								mode = 8;
							}
							else
							{
								mode = 6;
							}
						}
						else
						{
							mode = 7;
						}
						game.subMode = mode;
						GameWorld.releaseHighImages();
						game.startGameMode(4);
						return;
					}
					break;
				}
				break;
			case 103:
				if (select && game.keyHeldCount == 1)
				{
					boolean finished = false;
					if (game.subMode != 6 && game.subMode != 7)
					{
						if (game.subMode == 8)
						{
							finished = true;
						}
					}
					else if (GameCanvas.matchWinner == 0)
					{
						int textId;
						if (game.subMode == 6)
						{
							textId = 282;
						}
						else
						{
							textId = 283;
						}
						GameCanvas.setFont(0, 2);
						game.wrapText(GameCanvas.strings[textId], GameCanvas.screenWidth - 4);
						game.phase = 0;
						game.setNextState(102, true, true);
					}
					else
					{
						finished = true;
					}
					if (finished)
					{
						if (game.replayMode)
						{
							if (GameCanvas.roundWinner == 0)
							{
								grantAchievement(67108864L);
								game.ui.setCellKind(124, 0);
								GameCanvas.setFont(1, 2);
								game.wrapText(GameCanvas.strings[254], GameCanvas.screenWidth - 4);
								game.wrapTextInto(GameCanvas.strings[255], GameCanvas.screenWidth - 4, 1);
								game.totalScore += 5000;
								game.changeState(18);
								return;
							}
							game.subMode = 2;
							restartLevel(false);
							return;
						}
						game.closeMenu();
						return;
					}
				}
				break;
			case 104:
				if (select && game.keyHeldCount == 1)
				{
					GameCanvas.showPortraits = false;
					resetRound();
					return;
				}
				if (back)
				{
					game.changeState(4);
					return;
				}
				break;
			case 106:
				if (select && game.keyHeldCount == 1)
				{
					if (game.catalogUrl != null)
					{
						try
						{
							game.midlet.platformRequest(game.catalogUrl);
						}
						catch (Exception exception)
						{
						}
					}
					game.changeState(4);
					return;
				}
				if (back)
				{
					game.changeState(4);
					return;
				}
				break;
			case 108:
			{
				boolean submit;
				if (select && game.keyHeldCount == 1)
				{
					submit = true;
				}
				else
				{
					submit = false;
				}
				finishTransition(submit, back);
				return;
			}
			default:
				break;
		}
	}

	/**
	 * Grants the rewards of a finished round and picks the next state
	 */
	public static void finishRound()
	{
		if (game.subMode == 2 && GameCanvas.matchWinner == 0)
		{
			int newLevelGroup = checkTierUnlock(currentLevel + 1);
			if (newLevelGroup != levelGroup)
			{
				switch (newLevelGroup)
				{
					case 1:
						if (grantAchievement(1L))
						{
							unlockGaugeMatch();
							game.ui.setCellKind(87, 0);
						}
						if (game.continuesUsed == 0)
						{
							grantAchievement(16L);
							game.ui.setCellKind(91, 0);
							game.totalScore += 5000;
						}
						break;
					case 2:
						if (grantAchievement(2L))
						{
							unlockBonusGames();
							game.ui.setCellKind(88, 0);
						}
						if (game.continuesUsed == 0)
						{
							grantAchievement(32L);
							game.ui.setCellKind(92, 0);
							game.totalScore += 10000;
						}
						break;
					case 3:
						if (grantAchievement(4L))
						{
							unlockSurvival();
							game.ui.setCellKind(89, 0);
						}
						if (game.continuesUsed == 0)
						{
							grantAchievement(64L);
							game.ui.setCellKind(93, 0);
							game.totalScore += 20000;
						}
						break;
					case 4:
					case 99:
						if (grantAchievement(8L))
						{
							game.ui.setCellKind(90, 0);
							game.totalScore += 30000;
						}
						if (game.continuesUsed == 0)
						{
							grantAchievement(128L);
							game.ui.setCellKind(94, 0);
							game.totalScore += 50000;
						}
						if (game.losses == 0)
						{
							grantAchievement(256L);
							game.ui.setCellKind(95, 0);
							game.totalScore += 100000;
						}
						break;
					default:
						break;
				}
			}
			if (game.totalScore > 50000 && grantAchievement(32768L))
			{
				game.ui.setCellKind(55, 0);
				game.ui.setCellKind(103, 0);
			}
		}
		int actionNo;
		if (game.subMode != 3)
		{
			if (game.subMode == 6 || game.subMode == 7)
			{
				GameCanvas.setFont(0, 8);
				int textId;
				if (GameCanvas.matchWinner != 0)
				{
					textId = 285;
				}
				else
				{
					textId = 284;
				}
				game.wrapText(GameCanvas.strings[textId], GameCanvas.menuX);
				game.phase = 0;
				actionNo = 103;
			}
			else if (game.subMode == 8)
			{
				actionNo = 103;
				GameCanvas.setFont(0, 8);
				game.wrapText(GameCanvas.strings[286], GameCanvas.menuX);
				game.phase = 0;
			}
			else
			{
				if (game.subMode == 5)
				{
					if (game.replayMode && GameCanvas.roundWinner == 0)
					{
						grantAchievement(33554432L);
						game.ui.setCellKind(113, 0);
						game.totalScore += 2000;
					}
				}
				actionNo = 15;
			}
		}
		else if (GameCanvas.matchWinner == 0)
		{
			actionNo = 24;
		}
		else
		{
			if (game.survivalRounds >= 10)
			{
				grantAchievement(16777216L);
				game.ui.setCellKind(112, 0);
			}
			actionNo = 15;
		}
		game.changeState(actionNo);
	}

	/**
	 * Computes the score of a round and grants the score achievements
	 */
	public static void recordResult()
	{
		if (game.subMode != 3)
		{
			// Average remaining health as a percentage, times 10. Example: healthSum 150 over 2
			// rounds with maxHealth 100 gives 75 × 10 = 750. healthSamples must not be zero here.
			game.roundBonus += game.healthSum * 100 / (game.player.maxHealth * game.healthSamples) * 10;
		}
		int outerHitRate = 0;
		int ohr = game.roundTries1 + game.roundTries2 + game.roundTries3;
		if (ohr > 0)
		{
			if (game.subMode != 3)
			{
				game.roundBonus += (game.roundHits1 + game.roundHits2) * 5;
				game.roundBonus += game.roundHits3 * 100;
			}
			else
			{
				game.survivalScore += (game.roundHits1 + game.roundHits2) * 5;
				game.survivalScore += game.roundHits3 * 100;
			}
			outerHitRate = (game.roundHits1 + game.roundHits2 + game.roundHits3) * 100 / ohr;
		}
		if (game.subMode != 2 && game.subMode != 0)
		{
			if (game.subMode == 3)
			{
				game.survivalScore += outerHitRate * 10;
				game.survivalScore += game.survivalBonus;
			}
		}
		else
		{
			game.roundBonus += outerHitRate * 10;
			game.roundBonus += game.roundTicks / 12 * 10;
		}
		if (outerHitRate >= 100 && (game.subMode == 2 || game.subMode == 0))
		{
			grantAchievement(4096L);
			game.bonusScore += 2000;
			if (game.subMode == 2)
			{
				game.totalScore += 2000;
			}
			game.ui.setCellKind(99, 0);
		}
		if (game.hitFlag)
		{
			if (grantAchievement(512L))
			{
				game.ui.setCellKind(96, 0);
			}
			game.bonusScore += 500;
			if (game.subMode == 2)
			{
				game.totalScore += 500;
			}
		}
		if (game.missFlag)
		{
			grantAchievement(2048L);
			game.bonusScore += 1000;
			if (game.subMode == 2)
			{
				game.totalScore += 1000;
			}
			game.ui.setCellKind(98, 0);
		}
		if (game.player.health >= game.player.maxHealth && game.flawlessStreak && GameCanvas.roundWins == 2
				&& (game.subMode == 2 || game.subMode == 0))
		{
			grantAchievement(1024L);
			game.bonusScore += 2000;
			if (game.subMode == 2)
			{
				game.totalScore += 2000;
			}
			game.ui.setCellKind(97, 0);
		}
		if (game.subMode == 2)
		{
			if (game.penalty < 0)
			{
				game.penalty = 0;
			}
			game.penalty++;
			if (game.penalty < 10)
			{
				if (game.penalty >= 5 && grantAchievement(8192L))
				{
					game.ui.setCellKind(100, 0);
				}
			}
			else if (grantAchievement(16384L))
			{
				game.ui.setCellKind(58, 0);
				game.ui.setCellKind(101, 0);
			}
		}
		else if (game.subMode == 0)
		{
			if (game.misses < 0)
			{
				game.misses = 0;
			}
			game.misses++;
		}
		if (game.penalty > game.bestStreak)
		{
			game.bestStreak = game.penalty;
		}
	}

	/**
	 * Stores both entered names in the UNITY record store
	 */
	private static void saveScores()
	{
		if (!game.storeFull)
		{
			RecordStore recordStore = null;

			try
			{
				RecordStore.deleteRecordStore("UNITY");
			}
			catch (Exception ex)
			{
			}

			try
			{
				recordStore = RecordStore.openRecordStore("UNITY", true);
				char[] playerNameArray = playerName.toCharArray();
				char[] opponentNameArray = opponentName.toCharArray();
				byte[] playerNameBuffer = new byte[playerNameArray.length * 2];
				byte[] opponentNameBuffer = new byte[opponentNameArray.length * 2];

				for (int i = 0; i < playerNameArray.length; i++)
				{
					playerNameBuffer[i * 2 + 0] = (byte) (playerNameArray[i] & 0xFF);
					playerNameBuffer[i * 2 + 1] = (byte) ((playerNameArray[i] >> 8) & 0xFF);
				}

				for (int i = 0; i < opponentNameArray.length; i++)
				{
					opponentNameBuffer[i * 2 + 0] = (byte) (opponentNameArray[i] & 0xFF);
					opponentNameBuffer[i * 2 + 1] = (byte) ((opponentNameArray[i] >> 8) & 0xFF);
				}

				if (recordStore.getNumRecords() >= 1)
				{
					recordStore.setRecord(1, playerNameBuffer, 0, playerNameBuffer.length);
					recordStore.setRecord(2, opponentNameBuffer, 0, opponentNameBuffer.length);
				}
				else
				{
					recordStore.addRecord(playerNameBuffer, 0, playerNameBuffer.length);
					recordStore.addRecord(opponentNameBuffer, 0, opponentNameBuffer.length);
				}
			}
			catch (RecordStoreFullException recordStoreFullException)
			{
				game.storeFull = true;
			}
			catch (RecordStoreException recordStoreException)
			{
			}
			finally
			{
				try
				{
					recordStore.closeRecordStore();
				}
				catch (Exception exception)
				{
				}
			}
		}
	}

	/**
	 * Reads the operator properties and the stored names
	 */
	public static void initialize(Pillowfight midlet)
	{
		boolean entitled = false;
		String oc = midlet.getAppProperty("OPERATORCOMMUNITY");
		midlet.getAppProperty("UNITYLANGUAGE");
		String deployment = midlet.getAppProperty("UNITYDEPLOYED");
		if (deployment != null && deployment.compareTo("0") != 0)
		{
			entitled = true;
		}
		platformMode = 0;
		if (oc != null && !GameCanvas.restricted && entitled)
		{
			if (!oc.equals("IPC"))
			{
				if (oc.equals("CNG"))
				{
					platformMode = 2;
					cngMode = true;
				}
			}
			else
			{
				platformMode = 1;
			}
		}
		boolean isMultiPlayerEnabled;
		if (platformMode != 0)
		{
			isMultiPlayerEnabled = true;
		}
		else
		{
			isMultiPlayerEnabled = false;
		}
		multiplayer = isMultiPlayerEnabled;
		if (platformMode != 0)
		{
			RecordStore recordStore = null;
			playerName = "";
			opponentName = "";

			try
			{
				recordStore = RecordStore.openRecordStore("UNITY", false);

				if (recordStore != null)
				{
					byte[] buffer = recordStore.getRecord(1);

					if (buffer != null)
					{
						int len = buffer.length / 2;
						char[] text = new char[len];
						for (int i = 0; i < len; i++)
						{
							text[i] = (char) ((buffer[i * 2 + 0] & 0xFF) + ((buffer[i * 2 + 1] & 0xFF) << 8));
						}
						playerName = new String(text);
					}

					byte[] buffer2 = recordStore.getRecord(2);

					if (buffer2 != null)
					{
						int len = buffer2.length / 2;
						char[] text = new char[len];
						for (int i = 0; i < len; i++)
						{
							text[i] = (char) ((buffer2[i * 2 + 0] & 0xFF) + ((buffer2[i * 2 + 1] & 0xFF) << 8));
						}
						opponentName = new String(text);
					}
				}
			}
			catch (RecordStoreNotFoundException recordStoreNotFoundException)
			{
			}
			catch (RecordStoreException recordStoreException)
			{
			}
			finally
			{
				try
				{
					recordStore.closeRecordStore();
				}
				catch (Exception exception)
				{
				}
			}
		}
	}

	/**
	 * Draws the pulsing arrows above and below a list
	 */
	public static void drawBlinkers(Graphics g, int x, int y, int height, int blinkTime, boolean up, boolean down)
	{
		// The pulse moves one step every other call, going up to 3 and back to 0. bluePalette[3 −
		// pulseStep] therefore stays inside the array.
		if (blinkTime % 2 == 0)
		{
			if (pulseGrowing)
			{
				pulseStep++;
				if (pulseStep >= 3)
				{
					pulseGrowing = !pulseGrowing;
				}
			}
			else
			{
				pulseStep--;
				if (pulseStep <= 0)
				{
					pulseGrowing = !pulseGrowing;
				}
			}
		}
		g.setColor(13179463);
		if (up)
		{
			drawTriangle(g, x, y - 5 - 5 - pulseStep - 1, x - 5 - 2, y - 5 - pulseStep + 1, x + 5 + 2,
					y - 5 - pulseStep + 1);
		}
		if (down)
		{
			int base = y + height + 5;
			drawTriangle(g, x, base + 5 + pulseStep + 1, x - 5 - 2, base + pulseStep - 1, x + 5 + 2,
					base + pulseStep - 1);
		}
		g.setColor(bluePalette[3 - pulseStep]);
		if (up)
		{
			drawTriangle(g, x, y - 5 - 5 - pulseStep, x - 5, y - 5 - pulseStep, x + 5, y - 5 - pulseStep);
		}
		if (down)
		{
			int base = y + height + 5;
			drawTriangle(g, x, base + 5 + pulseStep, x - 5, base + pulseStep, x + 5, base + pulseStep);
		}
	}

	/**
	 * Fills a triangle with horizontal lines
	 */
	private static void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
	{
		int hArg = -1;
		int lArg = -1;
		int mArg = -1;
		int[][] pt = new int[3][];
		pt[0] = new int[]{x1, y1};
		pt[1] = new int[]{x2, y2};
		pt[2] = new int[]{x3, y3};
		// mArg: top vertex, lArg: middle vertex, hArg: bottom vertex
		for (int i = 0; i < 3; i++)
		{
			int j = (i + 1) % 3;
			int k = (i + 2) % 3;
			if (pt[i][1] <= pt[j][1] && pt[i][1] <= pt[k][1] && mArg == -1)
			{
				mArg = i;
			}
			else if (pt[i][1] >= pt[j][1])
			{
				if (pt[i][1] >= pt[k][1] && hArg == -1)
				{
					hArg = i;
				}
				else
				{
					lArg = i;
				}
			}
			else
			{
				lArg = i;
			}
		}
		GameCanvas.clipScreen(g);
		int topToMiddle = pt[mArg][1] - pt[lArg][1];
		int slopeTopMiddle;
		if (topToMiddle != 0)
		{
			slopeTopMiddle = fixedDivide(pt[mArg][0] - pt[lArg][0] << 8, topToMiddle << 8);
		}
		else
		{
			slopeTopMiddle = 0;
		}
		int topToBottom = pt[mArg][1] - pt[hArg][1];
		int slopeTopBottom;
		if (topToBottom != 0)
		{
			slopeTopBottom = fixedDivide(pt[mArg][0] - pt[hArg][0] << 8, topToBottom << 8);
		}
		else
		{
			slopeTopBottom = 0;
		}
		int middleToBottom = pt[lArg][1] - pt[hArg][1];
		int slopeMiddleBottom;
		if (middleToBottom != 0)
		{
			slopeMiddleBottom = fixedDivide(pt[lArg][0] - pt[hArg][0] << 8, middleToBottom << 8);
		}
		else
		{
			slopeMiddleBottom = 0;
		}
		// Adding HALF_PIXEL, half a pixel, makes the later ">> 8" round to the nearest pixel instead of
		// truncating.
		int x = (pt[mArg][0] << 8) + HALF_PIXEL;
		int z;
		if (slopeTopMiddle == 0)
		{
			z = (pt[lArg][0] << 8) + HALF_PIXEL;
		}
		else
		{
			z = x;
		}
		for (int y = pt[mArg][1]; y < pt[hArg][1]; y++)
		{
			g.drawLine(x >> 8, y, z >> 8, y);
			x += slopeTopBottom;
			int step;
			if (y >= pt[lArg][1])
			{
				step = slopeMiddleBottom;
			}
			else
			{
				step = slopeTopMiddle;
			}
			z += step;
		}
	}

	/**
	 * Draws the scrolling scenery behind the fighters
	 */
	public static void drawBackdropScenery(Graphics g)
	{
		GameCanvas.clipScreen(g);
		Image image = GameWorld.getImage(60);
		int x;
		for (x = (GameCanvas.scrollOffset + game.player.drawOffsetX) % totalLength; x > 0; x -= totalLength)
		{
		}
		int index = 0;
		short width;
		for (; x < GameCanvas.screenWidth; x += width)
		{
			int type = visibleTypes[index];
			short height = GameCanvas.coordTable[type + 43][3];
			width = GameCanvas.coordTable[type + 43][2];
			int y = GameCanvas.screenHeight - height - 25;
			int bob;
			if (visibleFlags[index] == 0)
			{
				bob = 2;
			}
			else
			{
				bob = 0;
			}
			index++;
			GameCanvas.drawSprite(g, image, x, y + bob - 5, GameCanvas.coordTable[type + 43], 0);
			if (index >= visibleCount)
			{
				index = 0;
			}
		}
		GameCanvas.clipScreen(g);
		g.setColor(3152401);
		g.fillRect(0, GameCanvas.screenHeight - 30, GameCanvas.screenWidth, 2);
	}

	/**
	 * Draws a result stripe ending in a point
	 */
	public static void drawResultStripe(Graphics g, int width, int height, int shape, boolean withTail)
	{
		int tipX = width - 14;
		g.setColor(16747945);
		g.setClip(0, height, GameCanvas.screenWidth, 14);
		g.fillRect(0, height, tipX, 14);
		int y1;
		int y2;
		if (shape == 0)
		{
			y1 = height + 14;
			y2 = height + 14;
		}
		else
		{
			y1 = height + 14;
			y2 = height;
		}
		drawTriangle(g, tipX, height, tipX, y1, width, y2);
		if (withTail)
		{
			g.setColor(17799);
			g.fillRect(width + 3, height, GameCanvas.screenWidth - width + 3, 14);
			int x2;
			int y3;
			int y4;
			if (shape != 0)
			{
				x2 = tipX;
				y3 = height + 14;
				y4 = height + 14;
			}
			else
			{
				x2 = width + 3;
				width += 3;
				y3 = height + 14;
				y4 = height;
				tipX += 3;
			}
			drawTriangle(g, tipX, height, x2, y3, width, y4);
		}
	}

	/**
	 * Fills an area with bands of a palette, scrolling vertically (axis 0) or horizontally (axis 3)
	 */
	public static void drawTiledBand(Graphics g, int x, int y, int width, int height, int offsetX, int offsetY,
			int tile, int palette, int axis)
	{
		int scroll;
		if (axis != 0 && axis != 2)
		{
			scroll = offsetX;
		}
		else
		{
			scroll = offsetY;
		}
		int shift = scroll / tile % pinkPalette.length;
		g.setClip(x, y, width + 1, height);
		int index = 0;
		switch (axis)
		{
			case 0:
			{
				int pos = y + height + offsetY % tile;
				while (pos + tile > y)
				{
					g.setColor(palettes[palette][(index + shift) % palettes[palette].length]);
					g.fillRect(x, pos, width, tile);
					index++;
					pos -= tile;
				}
				return;
			}
			case 3:
			{
				int pos = x + width + offsetX % tile;
				while (pos + tile > x)
				{
					g.setColor(palettes[palette][(index + shift) % palettes[palette].length]);
					g.fillRect(pos, y, tile, height);
					pos -= tile;
					index++;
				}
				return;
			}
			default:
				break;
		}
	}

	/**
	 * Draws one side of the special gauge
	 */
	private static void drawWedges(Graphics g, boolean left, int progress)
	{
		int startX = GameCanvas.centerX;
		int length = progress * 52 / 100;
		int color;
		if (progress >= 66)
		{
			color = 0;
		}
		else
		{
			color = 3;
		}
		int space;
		int sX;
		int r;
		if (!left)
		{
			space = startX + 12;
			sX = space + 50;
			r = space + 54;
		}
		else
		{
			space = startX - 12;
			sX = space - 50;
			r = space - 54;
		}
		GameCanvas.clipScreen(g);
		g.setColor(16777215);
		g.drawLine(space, 17, sX, 17);
		g.drawLine(space, 25, r, 25);
		g.drawLine(sX, 17, r, 25);
		int x = GameCanvas.centerX;
		int direction = 1;
		if (left)
		{
			direction = -1;
		}
		for (int j = 0; j < 3; j++)
		{
			int ww = 52;
			g.setColor(palettes[color][j]);
			switch (j)
			{
				case 1:
					ww = 33;
					break;
				case 2:
					ww = 34;
					break;
				default:
					break;
			}
			int y = 18;
			x += direction * ww * length / 100;
			int lineX = x;
			for (; y < 25; y++)
			{
				if (y > 0 && y % 2 == 0)
				{
					lineX += direction;
				}
				int lineWidth;
				switch (y - 18)
				{
					case 0:
					case 6:
						lineWidth = ww + 20;
						break;
					default:
						lineWidth = ww;
						break;
				}
				g.drawLine(lineX, y, lineX - direction * lineWidth * length / 100, y);
			}
		}
	}

	/**
	 * Draws the charge bar of the player
	 */
	private static void drawPowerBar(Graphics g, GameWorld[] players)
	{
		int yB = GameCanvas.screenHeight - 15;
		int max = 70 * players[0].roundScore / 100 + 2;
		boolean autocharge;
		if (players[0].roundScore < 100)
		{
			autocharge = false;
		}
		else
		{
			autocharge = true;
		}
		g.setColor(16777215);
		int top = yB - 1;
		g.setClip(14, top, 72, 8);
		g.drawLine(18, top, 85, top);
		int bottom = yB + 6;
		g.drawLine(15, bottom, 82, bottom);
		g.drawLine(18, top, 15, bottom);
		g.drawLine(85, top, 82, bottom);
		int loopColor = bluePalette.length - 1;
		int c = 0;
		int greenWidth = -1;
		if (autocharge)
		{
			drawPinwheel(g, 84, yB + 3, 16, -20);
		}
		g.setClip(15, yB, max, 6);
		barTick = GameCanvas.instance.tick;
		int i = loopColor - 1;
		while (i >= 0)
		{
			if (autocharge)
			{
				c = (i + barTick) % loopColor;
			}
			else
			{
				c = i;
			}
			i--;
			g.setColor(bluePalette[c]);
			g.fillArc(greenWidth, bottom - 18, 36, 36, 0, 62);
			greenWidth += 70 / loopColor;
		}
		g.setColor(0);
		int val = 15 + max - 18;
		if (val < greenWidth)
		{
			greenWidth = val;
		}
		if (greenWidth < 15)
		{
			greenWidth = 15;
		}
		g.fillArc(greenWidth, yB - 18, 36, 36, 270, -27);
		g.setColor(bluePalette[c]);
		if (autocharge)
		{
			drawPinwheel(g, 84, yB + 3, 14, -20);
		}
	}

	/**
	 * Draws the HUD of the versus modes
	 */
	public static final void drawVersusHud(Graphics g, GameWorld[] players)
	{
		int lP = players[0].landingTimer * 100 / players[0].maxSpeed;
		int rP = players[1].landingTimer * 100 / players[1].maxSpeed;
		g.setColor(0);
		g.drawLine(GameCanvas.centerX + 12 + 56, 31, GameCanvas.centerX - 12 - 56, 31);
		g.fillRect(GameCanvas.centerX - 12 - 56, 17, 136, 13);
		drawWedges(g, true, lP);
		drawWedges(g, false, rP);
		int sX = (GameCanvas.screenWidth >> 1) - (GameCanvas.coordTable[36][2] >> 1);
		g.setClip(sX, 4, GameCanvas.coordTable[36][2], GameCanvas.coordTable[36][3]);
		g.drawImage(GameWorld.images[62], sX - GameCanvas.coordTable[36][0], 4 - GameCanvas.coordTable[36][1], 0);
		if (GameCanvas.instance.subMode != 1)
		{
			int seconds = GameCanvas.roundTime / 12;
			if (seconds < 0)
			{
				seconds = 0;
			}
			drawNumber(g, seconds, 13);
		}
		int i = 0;
		int z = 90;
		int c = 2;
		int cX = GameCanvas.centerX;
		while (i < 2)
		{
			z -= 30;
			g.setColor(palettes[2][c]);
			g.drawLine(cX + z, 38, cX + z, 42);
			g.drawLine(cX - z, 38, cX - z, 42);
			i++;
			c--;
			g.drawLine(cX - z, 40, cX + z, 40);
		}
		g.setColor(16777215);
		g.drawLine(cX, 38, cX, 42);
		int toX = cX + 30 * GameWorld.dragAmount;
		if (needleX >= toX)
		{
			if (needleX > toX)
			{
				needleX = needleX - 1;
			}
		}
		else
		{
			needleX = needleX + 1;
		}
		g.setColor(16747945);
		drawPinwheel(g, needleX, 40, 5 + bounceStep, spinAngle);
		spinnerDelay--;
		if (spinnerDelay < 0)
		{
			spinnerDelay = spinnerDelayReset;
			spinAngle = (spinAngle + 3) % 360;
		}
		bounceDelay--;
		if (bounceDelay < 0)
		{
			bounceDelay = bounceDelayReset;
			if (bounceDirection)
			{
				bounceStep++;
				if (bounceStep == 3)
				{
					bounceDirection = false;
				}
			}
			else
			{
				bounceStep--;
				if (bounceStep == 0)
				{
					bounceDirection = true;
				}
			}
		}
		drawPowerBar(g, players);
		if (game.state != 7)
		{
			GameCanvas.drawPortraits(g, -1, 0);
		}
	}

	/**
	 * Draws the health and power HUD of both fighters
	 */
	public static final void drawDualHud(Graphics g)
	{
		GameWorld[] players = GameCanvas.instance.players;
		short[][] cc = GameCanvas.coordTable;
		int l = 100 * players[0].health / players[0].maxHealth;
		int r = 100 * players[1].health / players[1].maxHealth;
		int pl = players[0].power;
		int pr = players[1].power;
		GameCanvas.clipScreen(g);
		int width = GameCanvas.menuX;
		int x = GameCanvas.centerX - (width >> 1);
		g.setColor(0);
		g.fillRect(0, 17, GameCanvas.screenWidth - 1, 8);
		g.fillRect(x, 25, width, 5);
		g.setColor(16777215);
		g.drawRect(0, 17, GameCanvas.screenWidth - 1, 8);
		g.drawRect(x, 25, width, 5);
		int slidingWindow = GameCanvas.screenWidth - 11 >> 1;
		int lA = slidingWindow * l / 100;
		int pO = GameCanvas.menuX - 11 >> 1;
		if (lA >= slidingWindow - 1)
		{
			lA = slidingWindow - 1;
		}
		g.setColor(255, 80, 122);
		g.fillRect(slidingWindow - lA, 18, lA, 7);
		int pA = pO * pl / 100;
		if (pA >= pO - 1)
		{
			pA = pO - 1;
		}
		int gap = slidingWindow - pO;
		int rA = slidingWindow * r / 100;
		g.setColor(255, 204, 8);
		g.fillRect(gap + pO - pA, 26, pA, 4);
		if (rA >= slidingWindow - 1)
		{
			rA = slidingWindow - 1;
		}
		g.setColor(255, 80, 122);
		g.fillRect(GameCanvas.screenWidth - slidingWindow, 18, rA, 7);
		g.setColor(255, 204, 8);
		g.fillRect(GameCanvas.screenWidth - gap - pO, 26, pO * pr / 100, 4);
		GameCanvas.drawSprite(g, GameWorld.images[62], GameCanvas.centerX, 4, cc[36], 17);
		if (GameCanvas.instance.subMode != 1)
		{
			int seconds = GameCanvas.roundTime / 12;
			if (seconds < 0 || game.subMode == 3)
			{
				seconds = 0;
			}
			drawNumber(g, seconds, 13);
		}
		GameCanvas.drawSprite(g, GameWorld.images[62], 0, 17, cc[37], 36);
		GameCanvas.drawSprite(g, GameWorld.images[62], GameCanvas.screenWidth, 17, cc[38], 40);
		if (game.subMode != 3)
		{
			int k = 0;
			int dx = GameCanvas.centerX - (cc[36][2] >> 1) - 2 * cc[35][2] + (cc[35][2] >> 1) - (cc[34][2] >> 1);
			drawCenteredIcon(g, dx, 31);
			drawCenteredIcon(g, dx - 11, 31);
			int dx2 = GameCanvas.centerX + (cc[36][2] >> 1) + 2 * cc[35][2] - (cc[35][2] >> 1) - (cc[34][2] >> 1);
			drawCenteredIcon(g, dx2, 31);
			drawCenteredIcon(g, dx2 + 11, 31);
			// low nibble: rounds won by the player, high nibble: by the opponent
			for (; k < (GameCanvas.roundWins & 0xf); k++)
			{
				int heartX = (GameCanvas.screenWidth >> 1) - (cc[36][2] >> 1) - 2 * cc[35][2] - k * 11;
				GameCanvas.drawSprite(g, GameWorld.images[62], heartX, 31, cc[35], 0);
			}
			for (int j = 0; j < (GameCanvas.roundWins & 0xf0) / 16; j++)
			{
				int heartX = (GameCanvas.screenWidth >> 1) + (cc[36][2] >> 1) + cc[35][2] + j * 11;
				GameCanvas.drawSprite(g, GameWorld.images[62], heartX, 31, cc[35], 0);
			}
		}
		drawPowerBar(g, players);
		if (redrawAll && game.state != 17 && game.state != 7)
		{
			GameCanvas.drawPortraits(g, -1, 0);
		}
	}

	/**
	 * Draws the level selection screens
	 */
	private static void drawHud(Graphics graphics, int row)
	{
		GameCanvas.fillScreen(graphics, 10539263);
		int i1 = -30 + game.tick * 8;
		if (i1 > 16)
		{
			i1 = 16;
		}
		GameCanvas.instance.drawPanel(graphics, i1, 15);
		GameCanvas.setFont(0, 8);
		int titleY = i1 + 1;
		if (row != 0)
		{
			if (row != 1)
			{
				if (row == 2)
				{
					GameCanvas.drawStringIdx(graphics, 40, GameCanvas.centerX, titleY, 17);
				}
			}
			else
			{
				GameCanvas.drawStringIdx(graphics, 39, GameCanvas.centerX, titleY, 17);
			}
		}
		else
		{
			GameCanvas.drawStringIdx(graphics, 37, GameCanvas.centerX, titleY, 17);
		}
		game.ui.drawMenu(graphics, GameCanvas.centerX + 40, 60, 85, false);
		int bannerX = -60 + GameCanvas.instance.tick * 8;
		if (bannerX > 0)
		{
			bannerX = 0;
		}
		GameCanvas.drawImageAt(graphics, GameWorld.images[71], bannerX, 170, 36);
		if (row != 1)
		{
			if (row == 0)
			{
				int boxHeight = GameCanvas.lineHeight * 2;
				int boxWidth = GameCanvas.screenWidth + 2;
				drawFrame(graphics, -1, 155, boxWidth, boxHeight, 0);
				drawBarStripes(graphics, -1, 155, boxWidth, boxHeight, boxWidth >> 1, GameCanvas.instance.tick);
				GameCanvas.drawText(graphics, GameCanvas.strings[169], 5, 155, 20);
				int digits = GameCanvas.digitCount(GameCanvas.instance.totalScore);
				GameCanvas.formatNumber(GameCanvas.instance.numBuf, 0, GameCanvas.instance.totalScore, digits, true);
				GameCanvas.drawString(graphics, GameCanvas.instance.numBuf, digits, GameCanvas.screenWidth - 5, 155,
						24);
				int i2 = 155 + GameCanvas.lineHeight;
				GameCanvas.drawText(graphics, GameCanvas.strings[46 + levelGroup], 5, i2, 20);
				int wonDigits = GameCanvas.digitCount(GameCanvas.instance.levelsWon);
				GameCanvas.formatNumber(GameCanvas.instance.numBuf, 0, GameCanvas.instance.levelsWon, wonDigits, true);
				GameCanvas.instance.numBuf[wonDigits] = '-';
				int lostDigits = GameCanvas.digitCount(GameCanvas.instance.losses);
				char[] buffer = GameCanvas.instance.numBuf;
				int start = wonDigits + 1;
				GameCanvas.formatNumber(buffer, start, GameCanvas.instance.losses, lostDigits, false);
				GameCanvas.drawString(graphics, GameCanvas.instance.numBuf, start + lostDigits,
						GameCanvas.screenWidth - 5, i2, 24);
				return;
			}
		}
		else
		{
			GameCanvas.instance.drawTurnTray(graphics, GameCanvas.instance.ui.currentRow);
		}
	}

	/**
	 * Draws the title of the round over screen
	 */
	public static void drawTitleScreen(Graphics g)
	{
		GameCanvas.fillScreen(g, 10539263);
		g.setColor(14216447);
		drawPinwheel(g, GameCanvas.centerX, GameCanvas.centerY, 60, game.tick);
		int y = -30 + game.tick * 8;
		if (y > 16)
		{
			y = 16;
		}
		GameCanvas.clipScreen(g);
		game.drawPanel(g, y, 15);
		GameCanvas.setFont(0, 8);
		char[][] strings = GameCanvas.strings;
		int textId;
		if (GameCanvas.matchWinner == 0)
		{
			textId = 289;
		}
		else
		{
			textId = 288;
		}
		GameCanvas.drawText(g, strings[textId], GameCanvas.centerX, y + 1, 17);
		GameCanvas.setFont(0, 2);
	}

	/**
	 * Draws the round statistics, appearing row after row
	 */
	public static void drawStatsScreen(Graphics g)
	{
		GameCanvas.fillScreen(g, 10539263);
		g.setColor(14216447);
		drawPinwheel(g, GameCanvas.centerX, GameCanvas.centerY, 60, game.tick);
		int y = -30 + game.tick * 8;
		if (y > 16)
		{
			y = 16;
		}
		GameCanvas.clipScreen(g);
		game.drawPanel(g, y, 15);
		GameCanvas.setFont(0, 8);
		char[][] strings = GameCanvas.strings;
		int textId;
		if (GameCanvas.matchWinner != 0)
		{
			textId = 288;
		}
		else
		{
			textId = 289;
		}
		GameCanvas.drawText(g, strings[textId], GameCanvas.centerX, y + 1, 17);
		GameCanvas.setFont(0, 2);
		int length = resultRowPercents.length;
		for (int i = 0; i < length; i++)
		{
			int x = -((i + 2) * 64) + game.tick * 32;
			if (x > GameCanvas.screenWidth * 81 / 100)
			{
				x = GameCanvas.screenWidth * 81 / 100;
			}
			drawResultStripe(g, x, resultRowPercents[i] * GameCanvas.screenHeight / 100, 0, true);
		}
		int accuracy = 0;
		int attempts = game.roundTries1 + game.roundTries2 + game.roundTries3;
		if (attempts > 0)
		{
			accuracy = (game.roundHits1 + game.roundHits2 + game.roundHits3) * 100 / attempts;
		}
		// The rows appear one after another as game.tick passes each threshold.
		if (game.tick > 18)
		{
			GameCanvas.drawThreeLines(g, resultRowPercents[1] * GameCanvas.screenHeight / 100, GameCanvas.strings[160],
					("" + accuracy + "%").toCharArray(), ("" + accuracy * 10).toCharArray());
		}
		if (game.tick > 20)
		{
			GameCanvas.drawThreeLines(g, resultRowPercents[2] * GameCanvas.screenHeight / 100, GameCanvas.strings[161],
					("" + game.roundHits1).toCharArray(), ("" + game.roundHits1 * 5).toCharArray());
		}
		if (game.tick > 22)
		{
			GameCanvas.drawThreeLines(g, resultRowPercents[3] * GameCanvas.screenHeight / 100, GameCanvas.strings[162],
					("" + game.roundHits2).toCharArray(), ("" + game.roundHits2 * 5).toCharArray());
		}
		if (game.tick > 24)
		{
			GameCanvas.drawThreeLines(g, resultRowPercents[4] * GameCanvas.screenHeight / 100, GameCanvas.strings[163],
					("" + game.roundHits3).toCharArray(), ("" + game.roundHits3 * 100).toCharArray());
		}
		if (game.tick > 16)
		{
			GameCanvas.drawThreeLines(g, resultRowPercents[0] * GameCanvas.screenHeight / 100, GameCanvas.strings[159],
					("" + game.survivalRounds).toCharArray(), ("" + game.survivalBonus).toCharArray());
		}
		if (game.tick > 24 && game.subMode != 5)
		{
			int average = 0;
			if (game.survivalRounds > 0)
			{
				average = game.survivalTotalTicks / (12 * (game.survivalRounds + 1));
			}
			GameCanvas.drawThreeLines(g, resultRowPercents[5] * GameCanvas.screenHeight / 100, GameCanvas.strings[307],
					null, ("" + average).toCharArray());
		}
		if (game.tick > 26 && game.subMode != 5)
		{
			int fastest = game.fastestTicks / 12;
			GameCanvas.drawThreeLines(g, resultRowPercents[6] * GameCanvas.screenHeight / 100, GameCanvas.strings[306],
					null, ("" + fastest).toCharArray());
		}
		if (game.tick > 28)
		{
			GameCanvas.drawThreeLines(g, resultRowPercents[7] * GameCanvas.screenHeight / 100, GameCanvas.strings[168],
					null, (" " + game.survivalScore).toCharArray());
		}
	}

	/**
	 * Draws the menu states handled here
	 */
	public static void drawState(Graphics g, int state)
	{
		int leftKey;
		int rightKey;
		switch (state)
		{
			case 11:
				drawHud(g, 0);
				if (game.ui.cellData[game.ui.getSlotIndex(game.ui.currentMenu, game.ui.currentRow) * 4 + 3] != 1)
				{
					leftKey = 1;
				}
				else
				{
					leftKey = -1;
				}
				rightKey = 2;
				break;
			case 12:
				drawHud(g, 1);
				if (game.ui.cellData[game.ui.getSlotIndex(game.ui.currentMenu, game.ui.currentRow) * 4 + 3] != 1)
				{
					leftKey = 1;
				}
				else
				{
					leftKey = -1;
				}
				rightKey = 2;
				break;
			case 13:
				drawHud(g, 2);
				if (game.ui.cellData[game.ui.getSlotIndex(game.ui.currentMenu, game.ui.currentRow) * 4 + 3] != 1)
				{
					leftKey = 1;
				}
				else
				{
					leftKey = -1;
				}
				rightKey = 2;
				break;
			case 14:
				rightKey = 2;
				game.drawStats(g);
				leftKey = 1;
				break;
			case 17:
			{
				game.drawGame(g);
				int y = GameCanvas.centerY;
				GameCanvas.setFont(1, 2);
				int boxWidth = GameCanvas.instance.wrapWidths[0];
				int boxHeight = GameCanvas.instance.lineCounts[0] * GameCanvas.lineHeightBox;
				int x = -1;
				if (x == -1)
				{
					x = GameCanvas.centerX;
				}
				if (y == -1)
				{
					y = (GameCanvas.screenHeight - boxHeight) / 2;
				}
				int left = x - boxWidth / 2;
				drawFrame(g, left, y, boxWidth, boxHeight, 0);
				drawBarStripes(g, left, y, boxWidth, boxHeight, boxWidth >> 1, GameCanvas.instance.tick);
				for (int i = 0; i < GameCanvas.instance.lineCounts[0]; i++)
				{
					GameCanvas.drawText(g, GameCanvas.instance.wrapped[0][i], x, y, 17);
					y += GameCanvas.lineHeight;
				}
				leftKey = 1;
				rightKey = -1;
				break;
			}
			case 22:
			{
				GameCanvas.fillScreen(g, 10539263);
				g.setColor(14216447);
				drawPinwheel(g, GameCanvas.centerX, GameCanvas.centerY, 60, game.tick);
				int y = -30 + game.tick * 8;
				if (y > 16)
				{
					y = 16;
				}
				GameCanvas.clipScreen(g);
				game.drawPanel(g, y, 15);
				GameCanvas.setFont(0, 8);
				GameCanvas.drawText(g, GameCanvas.strings[170], GameCanvas.centerX, y + 1, 17);
				if (game.tick > 14)
				{
					int i = 0;
					int rowY = GameCanvas.centerY - (GameCanvas.screenHeight >> 4);
					while (i < game.lineCounts[0])
					{
						if (game.tick > 16 + i * 2)
						{
							GameCanvas.drawText(g, game.wrapped[0][i], GameCanvas.centerX, rowY, 17);
						}
						i++;
						rowY += 14;
					}
				}
				GameCanvas.drawPortraits(g, 1, -1);
				return;
			}
			case 27:
			{
				GameCanvas.fillScreen(g, 10539263);
				g.setColor(14216447);
				drawPinwheel(g, GameCanvas.centerX, GameCanvas.centerY, 60, game.tick);
				game.drawPanel(g, 16, 15);
				GameCanvas.drawText(g, GameCanvas.strings[296], GameCanvas.centerX, 16, 17);
				game.drawParagraph(g, 46, 0, 17);
				int right;
				if (game.phase != 1)
				{
					right = -1;
				}
				else
				{
					right = 2;
				}
				GameCanvas.drawPortraits(g, 1, right);
				return;
			}
			case 28:
			{
				leftKey = 1;
				GameCanvas.fillScreen(g, 10539263);
				GameCanvas.setFont(0, 8);
				game.drawParagraph(g, GameCanvas.centerY, 1, 17);
				GameCanvas.clipScreen(g);
				rightKey = 2;
				break;
			}
			case 71:
			{
				GameCanvas.fillScreen(g, 10539263);
				game.drawPanel(g, 16, 15);
				GameCanvas.setFont(0, 2);
				GameCanvas.drawText(g, GameCanvas.strings[325], GameCanvas.centerX, 16, 17);
				g.setColor(220080);
				drawPinwheel(g, GameCanvas.centerX, GameCanvas.centerY, 60, game.tick << 1);
				g.setColor(17799);
				drawPinwheel(g, GameCanvas.centerX, GameCanvas.centerY, 50, -game.tick << 1);
				g.setColor(220080);
				drawPinwheel(g, GameCanvas.centerX, GameCanvas.centerY, 40, game.tick << 1);
				g.setColor(17799);
				drawPinwheel(g, GameCanvas.centerX, GameCanvas.centerY, 30, -game.tick << 1);
				GameCanvas.drawOptions(g, -1, 389);
				return;
			}
			default:
				return;
			case 72:
				drawLoginScreen(g, 2);
				return;
			case 73:
			case 74:
				game.ui.drawMenu(g, 70, GameCanvas.rightX);
				leftKey = 1;
				rightKey = -1;
				break;
			case 76:
				drawLoginScreen(g, -1);
				return;
			case 77:
			{
				GameCanvas.fillScreen(g, 10539263);
				game.drawPanel(g, 16, 15);
				GameCanvas.setFont(0, 8);
				GameCanvas.drawText(g, GameCanvas.strings[317], GameCanvas.centerX, 16, 17);
				boolean editingName;
				if (nameMode == 0)
				{
					editingName = true;
				}
				else
				{
					editingName = false;
				}
				GameCanvas.setFont(1, 2);
				GameCanvas.drawText(g, GameCanvas.strings[318], GameCanvas.centerX, 60, 17);
				char[] nameText;
				if (!editingName)
				{
					nameText = playerName.toCharArray();
				}
				else
				{
					nameText = nameBuffer;
				}
				drawTextBox(g, editingName, 15, nameText, (GameCanvas.screenWidth - 120) / 2, 80, 120,
						GameCanvas.lineHeight);
				if (editingName)
				{
					// shows whether letters are typed in upper or lower case
					int hintY = GameCanvas.screenHeight - 30;
					int caseOffset;
					if (!capsLock)
					{
						caseOffset = 32;
					}
					else
					{
						caseOffset = 0;
					}
					int hintX = 2;
					for (int i = 0; i < 3; i++)
					{
						hintX += GameCanvas.drawChar(g, (char) (65 + i + caseOffset), hintX, hintY, 0) + 2;
					}
				}
				int y = 80 + 2 * GameCanvas.lineHeight;
				if (platformMode == 2 && !GameCanvas.restricted)
				{
					GameCanvas.setFont(1, 2);
					GameCanvas.drawText(g, GameCanvas.strings[319], GameCanvas.centerX, 100, 17);
					char[] secondText;
					if (editingName)
					{
						secondText = opponentName.toCharArray();
					}
					else
					{
						secondText = nameBuffer;
					}
					int boxX = (GameCanvas.screenWidth - 80) / 2;
					drawTextBox(g, !editingName, 10, secondText, boxX, 120, 80, GameCanvas.lineHeight);
					y = 120 + 2 * GameCanvas.lineHeight;
				}
				GameCanvas.setFont(1, 2);
				if (platformMode == 2)
				{
					game.drawParagraph(g, y, 1, 17);
					y += game.lineCounts[1] * GameCanvas.lineHeight;
				}
				game.drawParagraph(g, y, 0, 17);
				int lastY = y + game.lineCounts[0] * GameCanvas.lineHeight;
				game.drawParagraph(g, lastY, 2, 17);
				GameCanvas.drawOptions(g, 390, 389);
				return;
			}
			case 79:
			{
				GameCanvas.fillScreen(g, 10539263);
				game.drawPanel(g, 16, 15);
				GameCanvas.setFont(0, 8);
				GameCanvas.drawText(g, messageText, GameCanvas.centerX, 16, 17);
				int y = 16 + GameCanvas.lineHeight * 3;
				GameCanvas.setFont(1, 2);
				if (dialogMode == 2 && lastRanking != null)
				{
					int i = 0;
					int rightEdge = GameCanvas.screenWidth - 5;
					int centerX = GameCanvas.centerX;
					while (i < lastRanking.timerLimit && i < 5)
					{
						GameCanvas.drawText(g, ("" + lastRanking.commandQueue[i]).toCharArray(), 5, y, 20);
						GameCanvas.drawText(g, lastRanking.labels[i].toCharArray(), centerX, y, 17);
						GameCanvas.drawText(g, ("" + lastRanking.segmentLength[i]).toCharArray(), rightEdge, y, 24);
						i++;
						y += GameCanvas.lineHeight;
					}
					game.drawParagraph(g, y, 1, 17);
				}
				else
				{
					int anchor = 1;
					int x = GameCanvas.centerX;
					for (int i = 0; i < GameCanvas.lineCount; i++)
					{
						byte format = GameCanvas.textFlags[i];
						if (format != 0)
						{
							int style = GameCanvas.flagStyle(format);
							int font = GameCanvas.flagFont(format);
							if (font != -1 || style != -1)
							{
								GameCanvas.setFont(font, style);
							}
							int align = GameCanvas.flagAnchor(format);
							if (align != -1)
							{
								x = GameCanvas.anchorX(align);
								anchor = align;
							}
						}
						GameCanvas.drawText(g, GameCanvas.menuLines[i], x, y, 0x10 | anchor);
						y += GameCanvas.lineHeight;
					}
				}
				int right;
				if (dialogMode == 1)
				{
					right = 389;
				}
				else
				{
					right = -1;
				}
				int left;
				if (dialogMode != 1)
				{
					left = 390;
				}
				else
				{
					left = 391;
				}
				GameCanvas.drawOptions(g, left, right);
				return;
			}
			case 101:
			{
				GameCanvas.fillScreen(g, 10539263);
				g.setColor(14216447);
				drawPinwheel(g, GameCanvas.centerX, GameCanvas.centerY, 60, game.tick);
				int y = -30 + game.tick * 8;
				if (y > 16)
				{
					y = 16;
				}
				GameCanvas.clipScreen(g);
				game.drawPanel(g, y, 15);
				GameCanvas.setFont(0, 8);
				GameCanvas.drawText(g, GameCanvas.strings[170], GameCanvas.centerX, y + 1, 17);
				game.drawParagraph(g, 46, 0, 17);
				int right;
				if (game.phase == 2)
				{
					right = -1;
				}
				else
				{
					right = 2;
				}
				GameCanvas.drawPortraits(g, 1, right);
				return;
			}
			case 102:
			{
				GameCanvas.fillScreen(g, 10539263);
				g.setColor(14216447);
				drawPinwheel(g, GameCanvas.centerX, GameCanvas.centerY, 60, game.tick);
				game.drawPanel(g, 16, 15);
				GameCanvas.setFont(0, 8);
				GameCanvas.drawText(g, GameCanvas.strings[358], GameCanvas.centerX, 16, 17);
				game.drawParagraph(g, 46, 0, 17);
				if (firstVisit && game.subMode == 8)
				{
					rightKey = 2;
					leftKey = 1;
					break;
				}
				leftKey = 1;
				rightKey = -1;
				break;
			}
			case 103:
			{
				GameCanvas.fillScreen(g, 10539263);
				g.setColor(14216447);
				drawPinwheel(g, GameCanvas.centerX, GameCanvas.centerY, 60, game.tick);
				game.drawPanel(g, 16, 15);
				GameCanvas.drawText(g, GameCanvas.strings[279], GameCanvas.centerX, 16, 17);
				game.drawParagraph(g, 46, 0, 17);
				GameCanvas.drawPortraits(g, 1, -1);
				return;
			}
			case 104:
			case 106:
			case 108:
			{
				GameCanvas.fillScreen(g, 10539263);
				g.setColor(14216447);
				drawPinwheel(g, GameCanvas.centerX, GameCanvas.centerY, 60, game.tick);
				game.drawPanel(g, 16, 15);
				leftKey = 1;
				GameCanvas.setFont(0, 8);
				GameCanvas.drawText(g, messageText, GameCanvas.centerX, 16, 17);
				rightKey = 2;
				game.drawParagraph(g, 46, 0, 17);
				break;
			}
		}
		GameCanvas.drawPortraits(g, leftKey, rightKey);
	}

	/**
	 * Draws the unlock screen, appearing line after line
	 */
	public static void drawBonusScreen(Graphics g)
	{
		GameCanvas.fillScreen(g, 10539263);
		g.setColor(14216447);
		drawPinwheel(g, GameCanvas.centerX, GameCanvas.centerY, 60, game.tick);
		int yA = -30 + game.tick * 8;
		if (yA > 16)
		{
			yA = 16;
		}
		GameCanvas.clipScreen(g);
		game.drawPanel(g, yA, 15);
		GameCanvas.setFont(0, 8);
		GameCanvas.drawText(g, GameCanvas.strings[170], GameCanvas.centerX, yA + 1, 17);
		if (game.tick > 12)
		{
			GameCanvas.drawText(g, GameCanvas.strings[171], GameCanvas.centerX, GameCanvas.screenHeight >> 2, 17);
		}
		if (game.tick > 14)
		{
			int textId = 175 + GameCanvas.countBits() * 3;
			GameCanvas.drawText(g, GameCanvas.strings[textId], GameCanvas.centerX,
					GameCanvas.centerY - (GameCanvas.centerY >> 2), 17);
		}
		if (game.tick > 16 + game.lineCounts[0] * 2)
		{
			GameCanvas.drawText(g, GameCanvas.strings[174], GameCanvas.centerX,
					(GameCanvas.screenHeight >> 1) + (GameCanvas.screenHeight >> 2) - (GameCanvas.screenHeight >> 4),
					17);
		}
		GameCanvas.setFont(1, 2);
		if (game.tick > 16)
		{
			int c = 0;
			int dy = (GameCanvas.screenHeight >> 1) - (GameCanvas.screenHeight >> 4) + 5;
			while (c < game.lineCounts[0])
			{
				if (game.tick > 16 + (c << 1))
				{
					GameCanvas.drawText(g, game.wrapped[0][c], GameCanvas.centerX, dy, 17);
				}
				c++;
				dy += 11;
			}
		}
		if (game.tick > 18 + (game.lineCounts[0] << 1))
		{
			int c = 0;
			int dy = (GameCanvas.screenHeight >> 1) + (GameCanvas.screenHeight >> 2) + 5;
			while (c < game.lineCounts[1])
			{
				if (game.tick > 18 + (game.lineCounts[0] << 1) + (c << 1))
				{
					GameCanvas.drawText(g, game.wrapped[1][c], GameCanvas.centerX, dy, 17);
				}
				c++;
				dy += 11;
			}
		}
	}
}
