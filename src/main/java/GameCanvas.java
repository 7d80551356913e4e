/*
 * Runs a touch- and keypad-driven fighting game on a fixed 240x320 virtual screen, centred on the
 * real canvas. startThread runs run on a worker thread, which loads resources and then loops: it
 * handles one buffered key, calls update, and blocks in waitForFrame until paint has drawn.
 * UI-thread callbacks only record a key code or a pointer position. paintScreen draws the current
 * state and also turns taps on hit boxes into pending keys for the next tick. handleKey and update
 * move the game between integer screen states and a separate phase that drives the effect
 * sequences. Sound settings and run progress are kept in an RMS record store through saveSettings
 * and loadSettings.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Geometry of the main menu, help and credits panel; menuX centres it on x 120, so 120 - 150 /
	 * 2 = 45.
	 */
	private int menuY;
	private int menuWidth;
	private int menuHeight;
	private int menuX;
	private int dirX;
	private int dirY;
	/**
	 * When true, update drifts the menu panel and bounces it off the screen edges; the constructor
	 * sets it to false.
	 */
	private boolean bouncing;
	/**
	 * Pause panel geometry. panelY slides between 320 (below the screen) and 320 - panelHeight =
	 * 200 (fully shown).
	 */
	private int panelX;
	private int panelWidth;
	private int panelHeight;
	private int panelY;
	private int panelStep;
	private final String[] mainMenuItems;
	private final String[] pauseMenuItems;
	/**
	 * Baseline y for both fighters; they stand sideOffset pixels either side of x 120.
	 */
	private int fightHudY;
	private int sideOffset;
	private int stageX;
	private int stageY;
	/**
	 * Set once a loading screen has finished loading its fighters. It switches the header to the
	 * last intro line, replaces the progress marker with the tap prompt and allows fire to leave
	 * the screen.
	 */
	private boolean ready;
	private String resourcePath;
	/**
	 * Rendered text lines reused across screens. What each array holds depends on the state that
	 * last filled it, for example intro lines, help titles, opponent speech or the peace prompt.
	 */
	private Image[] headerImages;
	private Image[] buttonImages;
	private Image[] textImages;
	private Image[] hintImages;
	private Image[] panelImages;
	private Image[] resultImages;
	/**
	 * Highlighted row in the current menu, and the centred character on the selection screen;
	 * handleKey wraps it against a per-state maximum.
	 */
	private int selection;
	/**
	 * Selection on the opponent choice screen, kept while the pause menu reuses selection.
	 */
	private int savedSelection;
	private boolean running;
	/**
	 * Key codes chosen by detectPlatform and compared against pendingKey alongside game actions.
	 */
	private int keyFire;
	private int keyLeft;
	private int keyRight;
	private int keyUp;
	private int keyDown;
	private int softKeyLeft;
	private int softKeyRight;
	/**
	 * Shared timer for the menu bounce, the pause panel slide, carousel steps and the game-over
	 * wait; whichever of these runs in a tick restarts it.
	 */
	private long lastTickMillis;
	private long bounceIntervalMs;
	/**
	 * Seven points of an arc for the character carousel. x runs 0..240 in steps of 40 and y dips
	 * to 150 at the centre slot 3.
	 */
	private int[] xPositions;
	private int[] yOffsets;
	/**
	 * Characters shown beside the centred one, or, during a spin, the two sprites moving along the
	 * arc.
	 */
	private int leftIndex;
	private int rightIndex;
	/**
	 * Carousel animation step, 0..2 while spinning; spinDirection is 1 for a left move and -1 for
	 * a right move.
	 */
	private int spinStep;
	private int spinDirection;
	private boolean spinning;
	/**
	 * Single-slot input buffer. The worker thread clears it after handling, so a second press
	 * before the next tick replaces the first.
	 */
	private int pendingKey;
	private String digitText;
	/**
	 * Counter used only to number the screen states below in order; the same pattern numbers the
	 * phases with phaseCounter.
	 */
	public int stateCounter;
	// screen states, numbered in declaration order
	private final int menuState;
	private final int charactersState;
	private final int versusState;
	private final int fightState;
	private final int opponentState;
	private final int winState;
	private final int helpState;
	private final int creditsState;
	private final int lossState;
	private final int fightStartState;
	private final int resultState;
	/**
	 * State that help or credits returns to on a key press.
	 */
	private int returnState;
	/**
	 * State the pause menu returns to on resume.
	 */
	private int previousState;
	private int state;
	/**
	 * The pause menu is open; most fight input and timers check this.
	 */
	private boolean optionsOpen;
	/**
	 * The pause panel is drawn; it stays set while the panel slides back down, until update moves
	 * panelY past 320.
	 */
	private boolean scrollOpen;
	private boolean gameOverShown;
	private TextRenderer textRenderer;
	private Fighter leftFighter;
	private Fighter rightFighter;
	/**
	 * The player has won the current fight; the victory banner shows until finishDelay has passed,
	 * and then update advances to the next opponent.
	 */
	private boolean finished;
	public int phaseCounter;
	private final int startPhase;
	private final int endPhase;
	private final int idlePhase;
	/**
	 * startPhase or endPhase while an effect sequence from stage is being stepped with fire;
	 * idlePhase during normal fighting.
	 */
	private int phase;
	/**
	 * 0 when the first option was chosen on the opponent screen, 1 for the second; with turn 1,
	 * update moves on to the next opponent once the sequence is idle.
	 */
	private int turn;
	private Stage stage;
	/**
	 * fightStart and turnStart mark the last player and opponent action. paintScreen compares them
	 * to decide which delay limits the effect overlay.
	 */
	private long fightStart;
	private long fightStartDelay;
	private long turnStart;
	private long turnDelay;
	private boolean introShown;
	/**
	 * A fire press on the loss screen is ignored until lossDelay has passed since lossStart.
	 */
	private long lossStart;
	private long lossDelay;
	private long finishStart;
	private long finishDelay;
	/**
	 * Opponent order for the run: every character except the player's, so seven names from the
	 * eight in characterNames.
	 */
	private Vector shuffledOpponents;
	/**
	 * Opponents left in peace; at fight 0 the player's own name goes first. Each entry becomes a
	 * thumbnail in the win scene.
	 */
	private Vector friends;
	private Vector beatenOpponents;
	private Vector finalImages;
	/**
	 * Index of the current opponent in shuffledOpponents. It is also the progress value saved
	 * after each opponent, where 0 means no run to resume.
	 */
	private int enemyIndex;
	private boolean soundOn;
	private boolean gridOn;
	private boolean debugToggle;
	/**
	 * Volume from 10 to 100, changed in steps of 10 by keys or set freely by tapping the volume
	 * bar.
	 */
	private int soundVolume;
	/**
	 * Digits typed toward the combo code; update clears it after typedTimeout without a press or
	 * once it stops being a prefix of the code.
	 */
	private String typedText;
	private String typedTextShown;
	private long typedTime;
	private long typedTimeout;
	/**
	 * After a completed combo, showBad keeps typedTextShown drawn over the combo bar for
	 * badTimeout (200 ms).
	 */
	private long badTime;
	private long badTimeout;
	private boolean showBad;
	private final String[] choiceNames;
	public static final String[] characterNames;
	private String[] helpTexts;
	/**
	 * Current help page, wrapped to 0..3 by left and right keys.
	 */
	private int pageIndex;
	/**
	 * One- or two-line caption per character, indexed like characterNames.
	 */
	private String[][] characterDescriptions;
	private Fighter[] characterSprites;
	/**
	 * Position of the marker on the loading bar, bouncing between 0 and scrollMax.
	 */
	private int scrollX;
	private int scrollMax;
	private int scrollDir;
	private long lastScrollTime;
	private long scrollInterval;
	private boolean blinkOn;
	/**
	 * Number of fights won in this run; it scales both fighters' health and the opponent's power
	 * and stand offsets.
	 */
	private int fightIndex;
	/**
	 * Set when shuffledOpponents.size() - enemyIndex <= maxFights - fightIndex. While set, the
	 * opponent menu shows only its first option and the peace prompt is unavailable.
	 */
	private boolean lastOpponent;
	private Image winBackground;
	private Image winBadge;
	private Image winBanner;
	/**
	 * Timer, position, velocity and bob of the falling figure in the win scene.
	 */
	private long animTime;
	private long animInterval;
	private int animX;
	private int animY;
	private int animDX;
	private int animDY;
	private int animFrame;
	private int animOffset;
	private int animIndex;
	/**
	 * Index in beatenOpponents of the figure currently shown in the win scene.
	 */
	private int beatenIndex;
	/**
	 * Label shown as the first loading-screen line. detectPlatform writes a platform label here,
	 * but starting a fight replaces it with the opponent's label.
	 */
	private String platformName;
	private long pressedTime;
	private long pressedTimeout;
	/**
	 * Digits typed on the menu or result screen; update clears them after pressedTimeout or once
	 * they stop being a prefix of the code they are checked against.
	 */
	private String pressedDigits;
	private String secretCode;
	private String hintText;
	private int winCount;
	private int loseCount;
	/**
	 * Digits typed at the peace prompt, and the code that must be typed to end the fight
	 * peacefully.
	 */
	private String answerText;
	private String answerTarget;
	/**
	 * Handshake between paint on the UI thread and waitForFrame on the worker thread.
	 */
	private boolean frameDrawn;
	private boolean showLogo;
	private Image splashImage;
	private Image bottomRightImage;
	private Image bottomLeftImage;
	private Image fightBackground;
	/**
	 * The main loop calls System.gc once gcInterval (1234 ms) has passed since lastGcTime.
	 */
	private long lastGcTime;
	private long gcInterval;
	private SoundPlayer menuSound;
	private SoundPlayer winSound;
	private SoundPlayer finalSound;
	private SoundPlayer kickSound;
	private SoundPlayer hitSound;
	/**
	 * The peace prompt is open; while it is, handleKey ignores everything except digits and the
	 * toggle key.
	 */
	private boolean hintShown;
	/**
	 * Set when the peace code matches; the next update moves on and adds the current opponent to
	 * friends.
	 */
	private boolean nextFight;
	/**
	 * Losses against the current opponent; above 1 it unlocks the peace prompt. It resets when the
	 * game moves to a new opponent.
	 */
	private int defeatCount;
	/**
	 * Flips between 0 and 1 for each new opponent and picks which help text, and at what height,
	 * the loading screen shows.
	 */
	public int sideFlag;
	private boolean showFps;
	private long fpsTime;
	private int frameCount;
	private int fpsValue;
	/**
	 * Current fight background, 0..bgCount-1; index 0 also shows the tutorial image. It starts at
	 * -1 so the first increment gives 0.
	 */
	private int bgIndex;
	private int bgCount;
	private Image hudLeft;
	private Image hudBar;
	/**
	 * How far the combo bar is raised above the bottom edge, 0..slideMax pixels.
	 */
	private int slideY;
	private int slideMax;
	private int slideStep;
	private long slideTime;
	private long slideDelay;
	private Image keyIcon;
	private Image keyIconMid;
	private Image keyIconLow;
	private Image menuBackground;
	private Image tutorialImage;
	private Image tileSide;
	private Image tileTop;
	private Image tileBottom;
	private Image cornerTopLeft;
	private Image cornerBottomLeft;
	private Effects effects;
	public static boolean lowQuality;
	/**
	 * pointer is a 3x3 box at the last pointer position, so a tap overlaps small targets; the main
	 * loop moves it to -10,-10 after each tap.
	 */
	private int pointerX;
	private int pointerY;
	private HitArea pointer;
	/**
	 * A release sets pointerReleased; the loop turns it into pointerPressed for exactly one update
	 * and paint, then clears both.
	 */
	private boolean pointerPressed;
	private boolean pointerReleased;
	/**
	 * Scratch rectangle that each hit test overwrites before testing against pointer.
	 */
	private HitArea hitBox;
	private int maxFights;
	private boolean hasPointerEvents;
	private int menuShift;
	/**
	 * Offset of the 240x320 virtual screen within the real canvas, set in run.
	 */
	private int offsetX;
	private int offsetY;
	private Image dotImage;

	/**
	 * Sets fixed layout values and numbers the states 0..10 (menuState 0, resultState 10) and the
	 * phases startPhase 0, endPhase 1, idlePhase 2. Images and sounds are loaded later in run.
	 */
	public GameCanvas() {
		this.menuY = 120;
		this.menuWidth = 150;
		this.menuHeight = 168;
		this.menuX = 120 - this.menuWidth / 2;
		this.dirX = 1;
		this.dirY = 1;
		this.bouncing = false;
		this.panelX = 40;
		// 240 - 2 * 40 = 160 wide; with height 120 the panel starts fully shown at y 200.
		this.panelWidth = 240 - this.panelX * 2;
		this.panelHeight = 120;
		this.panelY = 320 - this.panelHeight;
		this.panelStep = 20;
		this.mainMenuItems = new String[] { "НОВАЯ ИГРА", "ЗВУК: ВКЛ.", "ЗВУК: ВЫКЛ.", "ПОМОЩЬ", "АВТОРЫ",
				"ВЫХОД" };
		this.pauseMenuItems = new String[] { "ПРОДОЛЖИТЬ", "ЗВУК: ВКЛ.", "ЗВУК: ВЫКЛ.", "ПОМОЩЬ", "ВЫХОД" };
		this.fightHudY = 295;
		this.sideOffset = 8;
		this.stageX = 146;
		this.stageY = 3;
		this.headerImages = null;
		this.buttonImages = null;
		this.textImages = null;
		this.hintImages = null;
		this.panelImages = null;
		this.resultImages = null;
		this.selection = 0;
		this.bounceIntervalMs = 200L;
		this.pendingKey = 0;
		this.digitText = "";
		this.stateCounter = 0;
		this.menuState = this.stateCounter++;
		this.charactersState = this.stateCounter++;
		this.versusState = this.stateCounter++;
		this.fightState = this.stateCounter++;
		this.opponentState = this.stateCounter++;
		this.winState = this.stateCounter++;
		this.helpState = this.stateCounter++;
		this.creditsState = this.stateCounter++;
		this.lossState = this.stateCounter++;
		this.fightStartState = this.stateCounter++;
		this.resultState = this.stateCounter++;
		this.state = this.menuState;
		this.leftFighter = new Fighter("");
		this.rightFighter = new Fighter("");
		this.phaseCounter = 0;
		this.startPhase = this.phaseCounter++;
		this.endPhase = this.phaseCounter++;
		this.idlePhase = this.phaseCounter++;
		this.phase = this.idlePhase;
		this.turn = 0;
		this.fightStartDelay = 1000L;
		this.turnDelay = 1000L;
		this.lossDelay = 1500L;
		this.finishDelay = 3000L;
		this.gridOn = false;
		this.debugToggle = false;
		this.soundVolume = 70;
		this.typedText = "";
		this.typedTextShown = "";
		this.typedTimeout = 1000L;
		this.badTimeout = 200L;
		this.choiceNames = new String[] { "ДРАКА", "МИРНО" };
		this.helpTexts = new String[] {
				"2, 8 - навигация по меню. 4, 6 - выбор персонажа. 5 - действие, удар.",
				"После двух ударов вы можете нанести супер-удар, для этого быстро наберите комбинацию цифр в нижней части экрана.",
				"Помните, дружить со всеми нельзя. Выбирайте друзей с умом.",
				"После двух поражений в нижней части экрана может появиться надпись МИРНО, значащая что можно помириться с противником.",
				"Приготовься к бою!" };
		this.characterDescriptions = null;
		this.scrollMax = 50;
		this.scrollDir = 1;
		this.scrollInterval = 50L;
		this.animInterval = 50L;
		this.animX = 50;
		this.animY = 100;
		this.animDX = 2;
		this.animDY = 1;
		this.animFrame = 1;
		this.animOffset = 0;
		this.platformName = "нет";
		this.pressedTimeout = 1000L;
		this.secretCode = "1397";
		this.hintText = "";
		this.answerText = "";
		this.answerTarget = "";
		this.showLogo = true;
		this.gcInterval = 1234L;
		this.bgIndex = -1;
		this.bgCount = 3;
		this.slideMax = 26;
		this.slideStep = 9;
		this.slideDelay = 150L;
		this.pointer = new HitArea();
		this.hitBox = new HitArea();
		this.maxFights = 4;
		// Full-screen mode is requested here, but offsets are taken from getWidth and getHeight
		// only in run.
		this.setFullScreenMode(true);
		lowQuality = false;
		if (!lowQuality) {
			this.resourcePath = "/res/percs_high/";
		} else {
			this.resourcePath = "/res/percs_low/";
		}
		this.pointer.width = 3;
		this.pointer.height = 3;
		this.hasPointerEvents = this.hasPointerEvents();
	}

	/**
	 * The whole virtual screen is cleared to black each frame. Before running is set, only the
	 * splash image is drawn, and only while showLogo is set and an image is loaded.
	 */
	private void drawBackground(final Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		if (this.running) {
			this.paintScreen(g);
		} else if (this.showLogo && this.splashImage != null) {
			g.drawImage(this.splashImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Draws the virtual screen shifted by the centring offsets, then fills the margins outside it
	 * with one solid colour. frameDrawn is set last, so waitForFrame returns only after a full
	 * paint.
	 */
	public final void paint(final Graphics g) {
		g.translate(this.offsetX, this.offsetY);
		this.drawBackground(g);
		g.translate(-this.offsetX, -this.offsetY);
		g.setClip(0, 0, this.getWidth(), this.getHeight());
		g.setColor(-65281);
		// Margins sit above and below the 320-pixel area; on a 240x400 canvas offsetY is 40,
		// giving bands 0..40 and 360..400.
		if (this.offsetY != 0) {
			g.fillRect(0, 0, this.getWidth(), this.offsetY);
			g.fillRect(0, 320 + this.offsetY, this.getWidth(), this.offsetY);
		}
		if (this.offsetX != 0) {
			g.fillRect(0, this.offsetY, this.offsetX, this.getHeight());
			g.fillRect(240 + this.offsetX, this.offsetY, this.offsetX, this.getHeight());
		}
		this.frameDrawn = true;
	}

	/**
	 * The flag is cleared before repaint so that a paint already finished does not count. The busy
	 * yield holds the worker thread until paint runs once more.
	 */
	private void waitForFrame() {
		this.frameDrawn = false;
		this.repaint();
		while (!this.frameDrawn) {
			Thread.yield();
		}
	}

	/**
	 * Fills order with 0..7, then swaps slot 0 with slot 1 + random(7) 24 times. It keeps every
	 * name except current, in the shuffled order. The array size of 8 must match characterNames.
	 */
	private void shuffleOpponents(final String current) {
		final int[] order = new int[8];
		for (int i = 0; i < order.length; ++i) {
			order[i] = i;
		}
		for (int i = 0; i < 24; ++i) {
			final int idx = 1 + ResourceUtil.random(order.length - 1);
			final int swap = order[idx];
			order[idx] = order[0];
			order[0] = swap;
		}
		// The list is rebuilt in place; other code keeps the same Vector.
		this.shuffledOpponents.removeAllElements();
		for (int i = 0; i < order.length; ++i) {
			final String code = GameCanvas.characterNames[order[i]];
			if (!code.equals(current)) {
				this.shuffledOpponents.addElement(code);
				System.out.println(new StringBuffer().append("yes: ").append(code).toString());
			}
		}
	}

	public final void startThread() {
		new Thread(this).start();
	}

	/**
	 * Places both fighters 8 px either side of the centre line at fightHudY. For fight 0 it also
	 * clears both result lists and puts the player's name first in friends.
	 */
	private void setupFight(final int fight) {
		this.hintShown = false;
		if (fight == 0) {
			this.beatenOpponents.removeAllElements();
			this.friends.removeAllElements();
		}
		// Each fight uses fixed stand offsets for the player. The opponent's come from Fighter,
		// while the fightStartState path in handleKey scales them with fightIndex.
		this.leftFighter.visible = true;
		this.leftFighter.setPosition(120 - this.sideOffset, this.fightHudY);
		this.leftFighter.flipped = true;
		this.leftFighter.posX = 10;
		this.leftFighter.posY = 50;
		if (fight == 0) {
			this.friends.addElement(this.leftFighter.name);
			this.lastOpponent = false;
		}
		this.fightIndex = fight;
		this.rightFighter.setPosition(120 + this.sideOffset, this.fightHudY);
		this.rightFighter.flipped = false;
		this.rightFighter.posX = Fighter.STAND_X;
		this.rightFighter.posY = Fighter.STAND_Y;
		// Each fight gets a new Stage, set up with the text renderer at stageX, stageY. The
		// fighters load into slots 1 and 2, and setMatch takes both names in that order.
		this.stage = new Stage("/res/");
		this.stage.init(this.textRenderer, this.stageX, this.stageY);
		if (this.textRenderer == null) {
			System.out.println("font is null.");
		}
		this.stage.loadFighter(this.leftFighter.name, 1);
		this.stage.loadFighter(this.rightFighter.name, 2);
		this.stage.setMatch(this.leftFighter.name, this.rightFighter.name);
		this.hudLeft = ResourceUtil.loadImage("/res/ImgFor_240x320.res", 6);
		this.hudBar = ResourceUtil.loadImage("/res/Images.res", 18);
		// Menu music is stopped once the fight is set up.
		this.menuSound.stop();
	}

	/**
	 * Worker-thread body: startup loading with minimum display times, then the game loop. When
	 * running turns false, or an exception escapes the loop, it saves with enemyIdx 0 and full
	 * set, which clears resumable progress, and quits the midlet.
	 */
	public final void run() {
		// "emulator" matches none of the named brands, so detectPlatform falls through to its
		// runtime probes.
		this.detectPlatform("emulator");
		this.xPositions = new int[7];
		this.yOffsets = new int[7];
		for (int i = 0; i < 7; ++i) {
			this.xPositions[i] = i * 40;
		}
		this.yOffsets[0] = 120;
		this.yOffsets[1] = 132;
		this.yOffsets[2] = 142;
		this.yOffsets[3] = 150;
		this.yOffsets[4] = 142;
		this.yOffsets[5] = 132;
		this.yOffsets[6] = 120;
		// A random start position and direction for the bouncing menu, skipped unless bouncing is
		// set.
		if (this.bouncing) {
			this.menuX = ResourceUtil.random(240 - this.menuWidth);
			this.menuY = ResourceUtil.random(320 - this.menuHeight);
			if (ResourceUtil.random(100) < 50) {
				this.dirX = -1;
			}
			if (ResourceUtil.random(100) < 50) {
				this.dirY = -1;
			}
		}
		// The lists are created here and not in the constructor, so shuffleOpponents, setupFight
		// and the save methods can only run after this point.
		this.friends = new Vector();
		this.beatenOpponents = new Vector();
		this.finalImages = new Vector();
		this.shuffledOpponents = new Vector();
		this.characterDescriptions = new String[8][];
		(this.characterDescriptions[0] = new String[2])[0] = "\u0420\u0415\u0410\u041b\u042c\u041d\u042b\u0419";
		this.characterDescriptions[0][1] = "\u041f\u0410\u0426\u0410\u041d";
		(this.characterDescriptions[1] = new String[2])[0] = "\u042d \u041c \u041e";
		this.characterDescriptions[1][1] = "\u0414\u0415\u0412\u041e\u0427\u041a\u0410";
		this.characterDescriptions[2] = new String[1];
		this.characterDescriptions[2][0] = "\u041c\u0415\u0422\u0410\u041b\u041b\u0418\u0421\u0422";
		this.characterDescriptions[3] = new String[1];
		this.characterDescriptions[3][0] = "\u0421\u041e\u041b\u0414\u0410\u0422";
		this.characterDescriptions[4] = new String[1];
		this.characterDescriptions[4][0] = "\u0420\u042d\u041f\u0415\u0420";
		(this.characterDescriptions[5] = new String[2])[0] = "\u0424\u0423\u0422\u0411\u041e\u041b\u042c\u041d\u042b\u0419";
		this.characterDescriptions[5][1] = "\u0424\u0410\u041d\u0410\u0422";
		this.characterDescriptions[6] = new String[1];
		this.characterDescriptions[6][0] = "\u0410\u041d\u0418\u041c\u0415\u0428\u041d\u0418\u0426\u0410";
		this.characterDescriptions[7] = new String[1];
		this.characterDescriptions[7][0] = "\u041a\u041e\u041c\u041f\u042c\u042e\u0422\u0415\u0420\u0429\u0418\u041a";
		ResourceUtil.loadCharacters(GameCanvas.characterNames, this.characterDescriptions, 20);
		// Centres the virtual screen; a 240x320 canvas gives 0,0 and a 320x480 canvas gives 40,80.
		this.offsetX = (this.getWidth() - 240) / 2;
		this.offsetY = (this.getHeight() - 320) / 2;
		System.out.println(new StringBuffer().append("scrDX: ").append(this.offsetX).toString());
		System.out.println(new StringBuffer().append("scrDY: ").append(this.offsetY).toString());
		// First splash: it is loaded, drawn once by waitForFrame, then dropped and memory
		// reclaimed before the next image is loaded.
		ResourceUtil.init();
		this.splashImage = ResourceUtil.loadImage("/res/Images.res", 0);
		this.textRenderer = new TextRenderer("/res/Images.res");
		this.waitForFrame();
		this.splashImage = null;
		collectGarbage();
		final long startTime = System.currentTimeMillis();
		this.splashImage = ResourceUtil.loadImage("/res/ImgFor_240x320.res", 0);
		// Keeps the second splash up for at least 1000 ms; if loading took 300 ms it sleeps a
		// further 700 ms.
		if (System.currentTimeMillis() - startTime < 1000L) {
			sleepMillis(1000L - (System.currentTimeMillis() - startTime));
		}
		this.waitForFrame();
		this.splashImage = null;
		collectGarbage();
		final long loadStart = System.currentTimeMillis();
		this.bottomLeftImage = ResourceUtil.loadImage("/res/Images.res", 1);
		this.bottomRightImage = ResourceUtil.loadImage("/res/Images.res", 2);
		(this.effects = new Effects(240, 320)).load("/res/Images.res", 3);
		this.characterSprites = Fighter.loadAll(GameCanvas.characterNames, this.resourcePath);
		this.tileSide = ResourceUtil.loadImage("/res/Images.res", 14);
		this.tileTop = ResourceUtil.loadImage("/res/Images.res", 17);
		this.tileBottom = ResourceUtil.loadImage("/res/Images.res", 13);
		this.cornerTopLeft = ResourceUtil.loadImage("/res/Images.res", 16);
		this.cornerBottomLeft = ResourceUtil.loadImage("/res/Images.res", 15);
		this.dotImage = ResourceUtil.loadImage("/res/Images.res", 20);
		this.menuBackground = ResourceUtil.loadImage("/res/ImgFor_240x320.res", 4);
		this.keyIcon = ResourceUtil.loadImage("/res/ImgFor_240x320.res", 9);
		this.keyIconMid = ResourceUtil.loadImage("/res/ImgFor_240x320.res", 10);
		this.keyIconLow = ResourceUtil.loadImage("/res/ImgFor_240x320.res", 11);
		this.menuSound = new SoundPlayer("/res/sound/menu.mid");
		this.winSound = new SoundPlayer("/res/sound/win.mid");
		this.finalSound = new SoundPlayer("/res/sound/final.mid");
		// One player serves both fighters' hit sounds, so kickSound and hitSound refer to the same
		// object.
		this.hitSound = (this.kickSound = new SoundPlayer("/res/sound/kick.mid"));
		// Volume is applied here and again after loadSettings reads a saved value.
		this.setSoundVolume(this.soundVolume);
		// Loading is kept on screen for at least 1500 ms after loadStart.
		if (System.currentTimeMillis() - loadStart < 1500L) {
			sleepMillis(1500L - (System.currentTimeMillis() - loadStart));
		}
		this.showLogo = false;
		this.buttonImages = this.textRenderer.renderShadowLines(this.mainMenuItems, -16777216);
		collectGarbage();
		// With saved progress this jumps straight to the versus loading screen and loads the
		// fighters before the loop starts.
		this.loadSettings("Options");
		playIfEnabled(this.menuSound, this.soundOn);
		this.running = true;
		this.pendingKey = 0;
		this.lastGcTime = System.currentTimeMillis();
		try {
			while (this.running) {
				// The loop stalls while the midlet is paused or the canvas is hidden.
				while (Midlet.onPause || !this.isShown()) {
					Thread.yield();
				}
				// Frames are counted over a 500 ms window and doubled to a per-second rate, so 12
				// frames give 24 fps.
				if (this.showFps) {
					if (System.currentTimeMillis() - this.fpsTime >= 500L) {
						this.fpsValue = this.frameCount * 2;
						this.frameCount = 0;
						this.fpsTime = System.currentTimeMillis();
					} else {
						++this.frameCount;
					}
				}
				// At most one key is handled per tick, before update, so a key set by a tap in the
				// previous paint is acted on here.
				if (this.pendingKey != 0) {
					this.handleKey();
					this.pendingKey = 0;
				}
				// The order matters: the tap is visible to update and to paintScreen's hit tests
				// in this tick, and is cleared only after the frame has been drawn.
				if (this.pointerReleased) {
					this.pointerPressed = true;
				}
				this.update();
				this.waitForFrame();
				if (System.currentTimeMillis() - this.lastGcTime > this.gcInterval) {
					System.gc();
					this.lastGcTime = System.currentTimeMillis();
				}
				if (this.pointerPressed) {
					this.pointerReleased = false;
					this.pointerPressed = false;
					this.pointer.x = -10;
					this.pointer.y = -10;
				}
				try {
					// A fixed 20 ms sleep on top of the update and draw time paces the loop.
					Thread.sleep(20L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.saveSettings("Options", this.soundOn, 0, true);
		Midlet.midlet.quit();
	}

	/**
	 * Per-tick work that does not depend on a key: menu animation, pause panel slide, input
	 * timeouts, fighter simulation, win and loss detection, and the move to the next opponent or
	 * the win scene.
	 */
	private void update() {
		if (this.state == this.menuState && this.soundOn) {
			this.menuSound.ensurePlaying();
		}
		// The menu panel moves 1 px in x and 2 px in y per bounceIntervalMs and reflects at the
		// edges. Example: menuY 150 becomes 152, 152 + 168 reaches 320, so y is clamped to 152 and
		// dirY flips.
		if (!this.optionsOpen && (this.state == this.menuState || this.state == this.helpState
				|| this.state == this.creditsState)) {
			if (this.bouncing && System.currentTimeMillis() - this.lastTickMillis > this.bounceIntervalMs) {
				this.menuX += this.dirX;
				this.menuY += this.dirY * 2;
				if (this.menuX <= 0) {
					this.menuX = 0;
					this.dirX *= -1;
				}
				if (this.menuX + this.menuWidth >= 240) {
					this.menuX = 240 - this.menuWidth;
					this.dirX *= -1;
				}
				if (this.menuY <= 0) {
					this.menuY = 0;
					this.dirY *= -1;
				}
				if (this.menuY + this.menuHeight >= 320) {
					this.menuY = 320 - this.menuHeight;
					this.dirY *= -1;
				}
				this.lastTickMillis = System.currentTimeMillis();
			}
			if (System.currentTimeMillis() - this.pressedTime > this.pressedTimeout
					|| !this.secretCode.startsWith(this.pressedDigits)) {
				this.pressedDigits = "";
			}
		}
		// Slides the pause panel up by panelStep each interval. From 320 it takes six steps (300,
		// 280, ... 200) until its bottom reaches 320, then it is clamped.
		if (this.optionsOpen && System.currentTimeMillis() - this.lastTickMillis > this.bounceIntervalMs) {
			if (this.panelY + this.panelHeight > 320) {
				this.panelY -= this.panelStep;
			}
			if (this.panelY + this.panelHeight < 320) {
				this.panelY = 320 - this.panelHeight;
			}
			this.lastTickMillis = System.currentTimeMillis();
		}
		// With the menu closed, the panel slides back down. Once panelY passes 320 it is clamped,
		// hidden and its images released.
		if (!this.optionsOpen && System.currentTimeMillis() - this.lastTickMillis > this.bounceIntervalMs) {
			if (this.panelY < 320) {
				this.panelY += this.panelStep;
			}
			if (this.panelY > 320) {
				this.panelY = 320;
				this.scrollOpen = false;
				this.panelImages = null;
			}
			this.lastTickMillis = System.currentTimeMillis();
		}
		// On the result screen, a non-empty entry that timed out or stopped matching hintText
		// counts as a loss and re-renders the "+wins / -losses" line.
		if (this.state == this.resultState && (System.currentTimeMillis() - this.pressedTime > this.pressedTimeout
				|| !this.hintText.startsWith(this.pressedDigits))) {
			if (!this.pressedDigits.equals("")) {
				++this.loseCount;
				this.textImages = this.textRenderer.renderText(new StringBuffer().append("+").append(this.winCount)
						.append(" / -").append(this.loseCount).toString(), -16777216, false);
			}
			this.pressedDigits = "";
		}
		// Peace-code input is dropped after typedTimeout or on the first wrong digit.
		if (this.hintShown && (System.currentTimeMillis() - this.typedTime > this.typedTimeout
				|| !this.answerTarget.startsWith(this.answerText))) {
			this.answerText = "";
		}
		int playerResult = 0;
		int opponentResult = 0;
		// Both fighters advance one step per tick on the opponent, fight and loss screens. Each
		// fight call returns a code: 2 from the player's call is handled as a win, 2 from the
		// opponent's as a loss, and 1 from the opponent's as the start of its attack.
		if ((this.state == this.fightState || this.state == this.opponentState || this.state == this.lossState)
				&& this.leftFighter != null && this.rightFighter != null) {
			playerResult = this.leftFighter.fight(this.rightFighter, false, this.kickSound, this.soundOn);
			opponentResult = this.rightFighter.fight(this.leftFighter, true, this.hitSound, this.soundOn);
		}
		// Fight logic below runs only in normal play: no effect sequence, pause menu or peace
		// prompt.
		if (this.state == this.fightState && this.phase == this.idlePhase && !this.optionsOpen && !this.hintShown) {
			if (this.leftFighter.comboReady && (System.currentTimeMillis() - this.typedTime > this.typedTimeout
					|| !this.leftFighter.comboCode.startsWith(this.typedText))) {
				this.typedText = "";
			}
			if (this.showBad && System.currentTimeMillis() - this.badTime > this.badTimeout) {
				this.showBad = false;
			}
			// Every 150 ms the combo bar moves 5 px up while a combo is ready and the opponent
			// lives, otherwise down, clamped to 0..26. Rising from 0 takes six steps, reaching 26
			// through the clamp.
			if (System.currentTimeMillis() - this.slideTime > this.slideDelay) {
				if (this.leftFighter.comboReady) {
					if (this.rightFighter.health > 0) {
						this.slideStep = 5;
					} else {
						this.slideStep = -5;
					}
				} else {
					this.slideStep = -5;
				}
				this.slideY += this.slideStep;
				if (this.slideY < 0) {
					this.slideY = 0;
				}
				if (this.slideY > this.slideMax) {
					this.slideY = this.slideMax;
				}
				this.slideTime = System.currentTimeMillis();
			}
			// Shifting fightStart and turnStart back by their delays makes both overlay timers
			// count as expired, so the effect overlay stops at once and the banner shows alone.
			if (playerResult == 2 && !this.finished) {
				this.finished = true;
				final String[] results = { "\u041f \u041e \u0411 \u0415 \u0414 \u0410" };
				this.resultImages = this.textRenderer.renderShadowLines(results, -16777216);
				this.fightStart = System.currentTimeMillis() - this.fightStartDelay;
				this.turnStart = System.currentTimeMillis() - this.turnDelay;
				this.rightFighter.setState(this.rightFighter.deathState);
				playIfEnabled(this.winSound, this.soundOn);
				this.finishStart = System.currentTimeMillis();
			}
			// Losses and opponent attacks are ignored once the fight is won or a peaceful exit is
			// pending.
			if (!this.finished && !this.nextFight) {
				if (opponentResult == 2) {
					++this.defeatCount;
					this.lossStart = System.currentTimeMillis();
					final String[] results = { "Вы проиграли бой!", "Нажмите 5 чтобы", "начать бой заново." };
					this.textRenderer.wrapWidth = 230;
					this.resultImages = this.textRenderer.renderLines(results, -1);
					this.leftFighter.setState(this.leftFighter.standState);
					this.slideY = 0;
					// Returning here skips the advance check for this tick; the fight restarts
					// from the loss screen through handleKey.
					this.state = this.lossState;
					return;
				}
				// Opponent attack: power grows by 4 per win, with idx one lower from fightIndex 5
				// up, so fightIndex 3 gives +12 and both 4 and 5 give +16.
				if (opponentResult == 1) {
					int idx = this.fightIndex;
					if (idx >= 5) {
						--idx;
					}
					this.rightFighter.setPower(Fighter.BASE_POWER + 4 * idx);
					this.rightFighter.setState(this.rightFighter.state);
					this.rightFighter.resetFrame();
					this.stage.setMode(2, this.turn);
					this.turnStart = System.currentTimeMillis();
					this.introShown = true;
					this.effects.start(this.stage.line(this.rightFighter.attackIndex), this.textRenderer, 'R', -1);
				}
			}
			// Moves on to the next opponent in three cases: the player chose the second option
			// (turn 1), a win has been on screen for finishDelay (3000 ms), or the peace code was
			// entered. A win adds the opponent to beatenOpponents and increments fightIndex. Any
			// other exit adds it to friends. Progress is saved right after enemyIndex is
			// advanced.
			if (this.turn == 1
					|| (this.finished && System.currentTimeMillis() - this.finishStart >= this.finishDelay)
					|| this.nextFight) {
				// Read before enemyIndex moves, so the opponent just finished is recorded.
				final String currentOpponent = (String) this.shuffledOpponents.elementAt(this.enemyIndex);
				if (this.finished) {
					++this.fightIndex;
					this.finished = false;
					this.beatenOpponents.addElement(currentOpponent);
				} else {
					this.friends.addElement(currentOpponent);
				}
				this.selection = 0;
				this.nextFight = false;
				this.defeatCount = 0;
				++this.enemyIndex;
				this.saveSettings("Options", this.soundOn, this.enemyIndex, true);
				// Example with 7 opponents and maxFights 4: after moving to enemyIndex 4 with
				// fightIndex 1, 7 - 4 = 3 <= 4 - 1 = 3, so lastOpponent is set.
				if (this.shuffledOpponents.size() - this.enemyIndex <= this.maxFights - this.fightIndex) {
					this.lastOpponent = true;
				}
				// Next opponent: stage slot 2 and the match names are updated, old fighter and
				// background references are dropped and memory reclaimed before the new ones load,
				// and the fightStartState loading screen is drawn between load steps.
				if (this.enemyIndex < this.shuffledOpponents.size()) {
					final String enemyName = (String) this.shuffledOpponents.elementAt(this.enemyIndex);
					this.platformName = Fighter.label(enemyName, null);
					this.stage.loadFighter(enemyName, 2);
					this.stage.setMatch(this.leftFighter.name, enemyName);
					this.rightFighter = null;
					this.fightBackground = null;
					this.tutorialImage = null;
					collectGarbage();
					this.rightFighter = new Fighter(enemyName);
					this.scrollX = 0;
					this.scrollDir = 1;
					this.sideFlag = (this.sideFlag + 1) % 2;
					final String[] intro = new String[3];
					intro[0] = new StringBuffer().append("[").append(this.platformName).append("]").toString();
					intro[1] = "Загрузка...";
					intro[2] = "Загрузка... ок";
					this.headerImages = this.textRenderer.renderLines(intro, -1);
					this.textRenderer.wrapWidth = 195;
					if (this.sideFlag == 1) {
						this.textImages = this.textRenderer.renderText(this.helpTexts[2], 16777215, true);
					} else {
						this.textImages = this.textRenderer.renderText(this.helpTexts[3], 16777215, true);
					}
					this.hintImages = this.textRenderer.renderText("Нажмите '5'", 16777215, false);
					this.state = this.fightStartState;
					this.waitForFrame();
					// Backgrounds cycle 0, 1, 2 through resource entries 2, 3 and 4; entry 5, the
					// tutorial image, is loaded only with background 0.
					this.bgIndex = (this.bgIndex + 1) % this.bgCount;
					this.fightBackground = ResourceUtil.loadImage("/res/ImgFor_240x320.res", 2 + this.bgIndex);
					this.waitForFrame();
					this.rightFighter.load(new StringBuffer().append(this.resourcePath).append(this.rightFighter.name)
							.toString(), -1);
					this.waitForFrame();
					if (this.bgIndex == 0) {
						this.tutorialImage = ResourceUtil.loadImage("/res/ImgFor_240x320.res", 5);
					}
					this.waitForFrame();
					// ready set and returning leaves the player on the loading screen until fire
					// is pressed.
					this.ready = true;
					return;
				}
				// All opponents have been met. Saved progress is cleared, and the win scene walks
				// beatenOpponents from index 0.
				this.fightIndex = 0;
				this.saveSettings("Options", this.soundOn, 0, true);
				this.beatenIndex = 0;
				// The win scene starts with the first beaten opponent; the player fighter is
				// released because this scene draws only the right one.
				final String finalEnemy = (String) this.beatenOpponents.elementAt(this.beatenIndex);
				this.leftFighter = null;
				this.rightFighter = null;
				this.fightBackground = null;
				this.tutorialImage = null;
				collectGarbage();
				this.rightFighter = new Fighter(finalEnemy);
				this.rightFighter.load(new StringBuffer().append(this.resourcePath).append(finalEnemy).toString(), 1);
				this.rightFighter.flipped = true;
				this.winBackground = ResourceUtil.loadImage("/res/ImgFor_240x320.res", 2);
				this.winBadge = ResourceUtil.loadImage("/res/ImgFor_240x320.res", 8);
				this.winBanner = ResourceUtil.loadImage("/res/ImgFor_240x320.res", 7);
				// One thumbnail per entry of friends, which at fight 0 starts with the
				// player's own name.
				for (int i = 0; i < this.friends.size(); ++i) {
					final String name = (String) this.friends.elementAt(i);
					// Only the first image of each friend's .res file is kept, as a thumbnail.
					final Image[] imgs = ResourceUtil.loadImages(new StringBuffer().append(this.resourcePath)
							.append(name).append(".res").toString(), 1);
					this.finalImages.addElement(imgs[0]);
				}
				this.stage.reset();
				// Start point and velocity of the falling figure; handleKey sets animDX to 3 for
				// each later figure.
				this.animX = 66;
				this.animY = 145;
				this.animDX = 2;
				this.animDY = 1;
				this.state = this.winState;
			}
		}
	}

	/**
	 * Draws a column of text images on dark rounded backings, tests each row against the pointer,
	 * and marks the selected row with a dot on each side. A hovered row becomes the selection, and
	 * a tap on it queues keyFire.
	 */
	private void drawMenu(final Graphics g, final Image[] imgs, final int mode, final int baseX, final int startY,
			final int alignX, final int alignY, int selected) {
		if (imgs == null) {
			return;
		}
		int offX = 0;
		int offY = 0;
		final int itemHeight = imgs[0].getHeight();
		final int spacing = itemHeight + 19;
		int visibleCount = imgs.length;
		// mode > 0 is a sound menu whose image list holds separate on and off entries for row 1,
		// so one fewer row is drawn. In mode 0 with lastOpponent only the first row is shown.
		if (mode > 0) {
			--visibleCount;
		} else if (this.lastOpponent) {
			visibleCount = 1;
		}
		// startY 777 means anchor the list to the bottom edge: with itemHeight 15 the spacing is
		// 34, and 5 rows give 320 - 170 - 2 = 148.
		int firstY = 320 - visibleCount * spacing - 2;
		// alignY and alignX 1 centre the image on the given point and 2 put its bottom or right
		// edge there.
		if (alignY == 1) {
			offY = -itemHeight / 2;
		}
		if (alignY == 2) {
			offY = -itemHeight;
		}
		if (startY != 777) {
			firstY = startY;
		}
		int y = firstY + offY;
		if (this.lastOpponent && mode == 0) {
			y += 15;
		}
		for (int i = 0; i < visibleCount; ++i) {
			Image img;
			// Row 0 uses imgs[0]; row 1 uses imgs[1] when sound is on and imgs[2] when off; later
			// rows use imgs[i + 1]. With six main menu images the five rows show images 0, 1 or 2,
			// 3, 4 and 5.
			if (mode > 0 && i != 0) {
				if (i != 1) {
					img = imgs[i + 1];
				} else if (!this.soundOn) {
					if (mode == 1) {
						img = imgs[i + 1];
					} else {
						img = imgs[i + 1];
					}
				} else if (mode != 1) {
					img = imgs[i];
				} else {
					img = imgs[i];
				}
			} else {
				img = imgs[i];
			}
			if (alignX == 1) {
				offX = -img.getWidth() / 2;
			}
			if (alignX == 2) {
				offX = -img.getWidth();
			}
			final int imgW = img.getWidth();
			final int drawX = baseX + offX;
			g.setColor(-16777216);
			g.fillRoundRect(drawX - 3, y + spacing * i, imgW + 6, itemHeight, 5, 5);
			g.drawImage(img, drawX, y + spacing * i, 0);
			this.hitBox.x = drawX - 5;
			this.hitBox.y = y + spacing * i - 3;
			this.hitBox.width = img.getWidth() + 10;
			this.hitBox.height = img.getHeight() + 6;
			// Hovering alone moves the selection; only pointerPressed, which lasts one tick,
			// queues fire.
			if (this.hitBox.intersects(this.pointer)) {
				this.selection = i;
				selected = i;
				if (this.pointerPressed) {
					this.pendingKey = this.keyFire;
				}
			}
			if (i == selected) {
				final int leftX = drawX - 10;
				final int rightX = drawX + imgW + 1;
				final int arrowY = y + spacing * i + 2;
				int volumeShift = 0;
				int volumeHeight = 6;
				if (this.hasPointerEvents) {
					volumeShift = 4;
					volumeHeight = 8;
				}
				// volume bar under the sound item
				if (i == 1 && this.soundOn && (mode == 1 || mode == 2)) {
					g.setColor(-2232832);
					g.drawRect(drawX + 1, y + spacing + itemHeight + 1 + volumeShift, 82, volumeHeight);
					final int bars = this.soundVolume / 10;
					g.setColor(-16716288);
					for (int col = 0; col < bars; ++col) {
						g.fillRect(drawX + col * 8 + 3, y + spacing + itemHeight + 3 + volumeShift, 7,
								volumeHeight - 3);
					}
					this.hitBox.x = drawX + 1;
					this.hitBox.y = y + spacing + itemHeight + 1 + volumeShift;
					this.hitBox.width = 82;
					this.hitBox.height = 8;
					if (this.hitBox.intersects(this.pointer)) {
						final int prevVolume = this.soundVolume;
						this.soundVolume = 7 + (this.pointer.x - this.hitBox.x) * 100 / this.hitBox.width;
						if (this.soundVolume < 10) {
							this.soundVolume = 10;
						}
						if (this.soundVolume > 100) {
							this.soundVolume = 100;
						}
						if (this.soundVolume != prevVolume) {
							this.setSoundVolume(this.soundVolume);
							this.saveSettings("Options", this.soundOn, 0, false);
						}
					}
				}
				g.drawImage(this.dotImage, leftX, arrowY, 0);
				g.drawImage(this.dotImage, rightX, arrowY, 0);
			}
		}
	}

	/**
	 * Draws the screen for the current state and also does work that happens only while drawing:
	 * carousel, loading-bar and win-scene motion, and every pointer hit test. A hit sets
	 * pendingKey and often returns at once, skipping the rest of that frame.
	 */
	private void paintScreen(final Graphics g) {
		if (this.state == this.charactersState) {
			g.drawImage(this.menuBackground, 0, 0, 0);
			// During a spin, the old centre and the arriving neighbour move along the arc for
			// three steps. For a left move they use slots 3 + step and step; for a right move, 3 -
			// step and 6 - step.
			if (this.spinning) {
				if (this.spinDirection > 0) {
					this.characterSprites[this.leftIndex].drawAt(g, this.xPositions[3 + this.spinStep],
							this.yOffsets[3 + this.spinStep] + 80, 1, 2);
					this.characterSprites[this.rightIndex].drawAt(g, this.xPositions[this.spinStep],
							this.yOffsets[this.spinStep] + 80, 1, 2);
				} else {
					this.characterSprites[this.leftIndex].drawAt(g, this.xPositions[3 - this.spinStep],
							this.yOffsets[3 - this.spinStep] + 80, 1, 2);
					this.characterSprites[this.rightIndex].drawAt(g, this.xPositions[6 - this.spinStep],
							this.yOffsets[6 - this.spinStep] + 80, 1, 2);
				}
				// Steps come every bounceIntervalMs / 2 = 100 ms, so a spin lasts about 300 ms.
				// Afterwards the neighbours are recomputed with wrap-around; selection 0 gives 7
				// and 1.
				if (System.currentTimeMillis() - this.lastTickMillis > this.bounceIntervalMs / 2L) {
					++this.spinStep;
					if (this.spinStep >= 3) {
						this.spinning = false;
						this.spinStep = 0;
						this.leftIndex = this.selection - 1;
						if (this.leftIndex < 0) {
							this.leftIndex = this.characterSprites.length - 1;
						}
						this.rightIndex = this.selection + 1;
						if (this.rightIndex > this.characterSprites.length - 1) {
							this.rightIndex = 0;
						}
					}
					System.out.println(new StringBuffer().append("mf: ").append(this.spinStep).toString());
					this.lastTickMillis = System.currentTimeMillis();
				}
			}
			if (!this.spinning) {
				this.characterSprites[this.selection].drawAt(g, this.xPositions[3], this.yOffsets[3] + 80, 1, 2);
				this.characterSprites[this.leftIndex].drawAt(g, this.xPositions[0], this.yOffsets[0] + 80, 1, 2);
				this.characterSprites[this.rightIndex].drawAt(g, this.xPositions[6], this.yOffsets[6] + 80, 1, 2);
			}
			// Two-line captions start 6 px higher so both lines fit.
			int hintY = 26;
			if (this.characterDescriptions[this.selection].length > 1) {
				hintY = 32;
			}
			this.textRenderer.drawLines(g, 120, 320 - hintY, this.characterDescriptions[this.selection]);
			// Tap zones: the bottom corners and the side strips act as left and right, and the
			// centred figure acts as fire.
			this.hitBox.x = 4;
			this.hitBox.y = 284;
			this.hitBox.width = 35;
			this.hitBox.height = 30;
			if (this.pointerPressed && this.hitBox.intersects(this.pointer)) {
				this.pendingKey = this.keyLeft;
				return;
			}
			this.hitBox.x = 200;
			this.hitBox.y = 284;
			this.hitBox.width = 35;
			this.hitBox.height = 30;
			if (this.pointerPressed && this.hitBox.intersects(this.pointer)) {
				this.pendingKey = this.keyRight;
				return;
			}
			this.hitBox.x = 80;
			this.hitBox.y = 110;
			this.hitBox.width = 74;
			this.hitBox.height = 125;
			if (this.pointerPressed && this.hitBox.intersects(this.pointer)) {
				this.pendingKey = this.keyFire;
				return;
			}
			this.hitBox.x = 0;
			this.hitBox.y = 85;
			this.hitBox.width = 40;
			this.hitBox.height = 125;
			if (this.pointerPressed && this.hitBox.intersects(this.pointer)) {
				this.pendingKey = this.keyLeft;
				return;
			}
			this.hitBox.x = 200;
			this.hitBox.y = 85;
			this.hitBox.width = 40;
			this.hitBox.height = 125;
			if (this.pointerPressed && this.hitBox.intersects(this.pointer)) {
				this.pendingKey = this.keyRight;
				return;
			}
		}
		if (this.state == this.versusState || this.state == this.fightStartState) {
			g.setColor(-16777216);
			g.fillRect(0, 0, 240, 320);
			this.drawPanel(g, 20, 6, 200, 43, -1);
			if (this.headerImages[0] != null) {
				g.drawImage(this.headerImages[0], 120, 13, Graphics.TOP | Graphics.HCENTER);
			}
			if (!this.ready) {
				if (this.headerImages[1] != null) {
					g.drawImage(this.headerImages[1], 120, 28, Graphics.TOP | Graphics.HCENTER);
				}
			} else if (this.headerImages[2] != null) {
				g.drawImage(this.headerImages[2], 120, 28, Graphics.TOP | Graphics.HCENTER);
			}
			this.drawPanel(g, 15, 54, 210, 235, -1);
			if (this.textImages != null) {
				if (this.state == this.versusState) {
					for (int i = 0; i < this.textImages.length; ++i) {
						g.drawImage(this.textImages[i], 120, 64 + i * 15, Graphics.TOP | Graphics.HCENTER);
					}
				} else if (this.sideFlag == 1) {
					for (int i = 0; i < this.textImages.length; ++i) {
						g.drawImage(this.textImages[i], 120, 74 + i * 15, Graphics.TOP | Graphics.HCENTER);
					}
				} else {
					for (int i = 0; i < this.textImages.length; ++i) {
						g.drawImage(this.textImages[i], 120, 61 + i * 15, Graphics.TOP | Graphics.HCENTER);
					}
				}
			}
			// Every 50 ms the marker moves by a random step before ready and by 1 px after,
			// reversing at 0 and scrollMax. blinkOn flips whenever the new position is a multiple
			// of 5.
			if (System.currentTimeMillis() - this.lastScrollTime > this.scrollInterval) {
				if (this.scrollX > this.scrollMax) {
					this.scrollDir = -1;
					this.scrollX = this.scrollMax;
				} else if (this.scrollX < 0) {
					this.scrollDir = 1;
					this.scrollX = 0;
				}
				if (!this.ready) {
					this.scrollX += this.scrollDir * ResourceUtil.random(10);
				} else {
					this.scrollX += this.scrollDir;
				}
				this.lastScrollTime = System.currentTimeMillis();
				if (this.scrollX % 5 == 0) {
					this.blinkOn = !this.blinkOn;
				}
			}
			if (this.ready) {
				this.drawPanel(g, 75, 293, 90, 25, -1);
				if (this.blinkOn && this.hintImages[0] != null) {
					g.drawImage(this.hintImages[0], 120, 299, Graphics.TOP | Graphics.HCENTER);
				}
				this.hitBox.x = 81;
				this.hitBox.y = 299;
				this.hitBox.width = 78;
				this.hitBox.height = 13;
				if (this.pointerPressed && this.hitBox.intersects(this.pointer)) {
					this.pendingKey = this.keyFire;
					return;
				}
			} else {
				this.drawPanel(g, 75, 293, 90, 25, -16777216);
				g.setColor(250, 240, 120);
				g.fillRoundRect(82 + this.scrollX, 300, 25, 11, 5, 5);
			}
		}
		if (this.state == this.menuState || this.state == this.helpState || this.state == this.creditsState) {
			if (this.menuBackground != null) {
				g.drawImage(this.menuBackground, 0, 0, 0);
			}
			if (this.state == this.menuState) {
				// The menu panel is drawn menuShift lower and that much shorter, and its rows
				// start 20 px under its top.
				this.drawPanel(g, this.menuX, this.menuY + this.menuShift, this.menuWidth,
						this.menuHeight - this.menuShift, -16777216);
				this.drawMenu(g, this.buttonImages, 1, this.menuX + this.menuWidth / 2,
						this.menuY + 20 + this.menuShift, 1, 0, this.selection);
			}
			if (this.state == this.helpState && !this.optionsOpen) {
				this.drawPanel(g, this.menuX, this.menuY, this.menuWidth, this.menuHeight, -1);
				int shiftY = 0;
				// Only page 0 shows the title and subtitle; later pages move the body up 35 px
				// into that space.
				if (this.pageIndex == 0) {
					if (this.headerImages[0] != null) {
						g.drawImage(this.headerImages[0], this.menuX + this.menuWidth / 2, this.menuY + 7 + 10,
								Graphics.TOP | Graphics.HCENTER);
						g.setColor(0);
						g.drawLine(120 - this.headerImages[0].getWidth() / 2,
								this.menuY + 7 + 10 + this.headerImages[0].getHeight(),
								120 + this.headerImages[0].getWidth() / 2,
								this.menuY + 7 + 10 + this.headerImages[0].getHeight());
					}
					if (this.textImages[0] != null) {
						g.drawImage(this.textImages[0], this.menuX + 10, this.menuY + 25 + 10, 0);
					}
				} else {
					shiftY = -35;
				}
				if (this.hintImages != null) {
					for (int j = 0; j < this.hintImages.length; ++j) {
						g.drawImage(this.hintImages[j], this.menuX + 10, this.menuY + 42 + j * 15 + shiftY + 10,
								0);
					}
				}
				g.setColor(200, 200, 200);
				g.fillTriangle(this.menuX + this.menuWidth / 2 - 23, this.menuY + this.menuHeight - 13,
						this.menuX + this.menuWidth / 2 - 17, this.menuY + this.menuHeight - 17,
						this.menuX + this.menuWidth / 2 - 17, this.menuY + this.menuHeight - 9);
				g.fillTriangle(this.menuX + this.menuWidth / 2 + 17, this.menuY + this.menuHeight - 17,
						this.menuX + this.menuWidth / 2 + 17, this.menuY + this.menuHeight - 9,
						this.menuX + this.menuWidth / 2 + 23, this.menuY + this.menuHeight - 13);
				this.textRenderer.drawText(g, new StringBuffer().append("[ ").append(this.pageIndex + 1).append(" ]").toString(),
						this.menuX + this.menuWidth / 2, this.menuY + this.menuHeight - 20, 1, 0, false);
				// Tap targets: the right arrow and the page number both go forward, the left arrow
				// goes back, and a tap anywhere else acts as fire, which leaves help.
				this.hitBox.x = this.menuX + this.menuWidth / 2 + 14;
				this.hitBox.y = this.menuY + this.menuHeight - 18;
				this.hitBox.width = 9;
				this.hitBox.height = 9;
				if (this.pointerPressed && this.hitBox.intersects(this.pointer)) {
					this.pendingKey = this.keyRight;
					return;
				}
				this.hitBox.x = this.menuX + this.menuWidth / 2 - 24;
				this.hitBox.y = this.menuY + this.menuHeight - 18;
				this.hitBox.width = 9;
				this.hitBox.height = 9;
				if (this.pointerPressed && this.hitBox.intersects(this.pointer)) {
					this.pendingKey = this.keyLeft;
					return;
				}
				this.hitBox.x = this.menuX + this.menuWidth / 2 - 8;
				this.hitBox.y = this.menuY + this.menuHeight - 19;
				this.hitBox.width = 14;
				this.hitBox.height = 11;
				if (this.pointerPressed && this.hitBox.intersects(this.pointer)) {
					this.pendingKey = this.keyRight;
					return;
				}
				if (this.pointerPressed) {
					this.pendingKey = this.keyFire;
					return;
				}
			}
			if (this.state == this.creditsState) {
				this.drawPanel(g, this.menuX, this.menuY, this.menuWidth, this.menuHeight, -1);
				if (this.headerImages[0] != null) {
					g.drawImage(this.headerImages[0], this.menuX + this.menuWidth / 2, this.menuY + 7 + 10,
							Graphics.TOP | Graphics.HCENTER);
					g.setColor(0);
					g.drawLine(120 - this.headerImages[0].getWidth() / 2,
							this.menuY + 7 + 10 + this.headerImages[0].getHeight(),
							120 + this.headerImages[0].getWidth() / 2,
							this.menuY + 7 + 10 + this.headerImages[0].getHeight());
				}
				if (this.textImages != null) {
					int dx = 0, dy = 0;
					// Credit lines alternate offsets: odd rows move 5 px right and even rows 2 px
					// down, and the last row gets its own offset.
					for (int k = 0; k < this.textImages.length; ++k) {
						if (k % 2 == 1) {
							dx = 5;
							dy = 0;
						} else {
							dx = 0;
							dy = 2;
						}
						if (k == this.textImages.length - 1) {
							dx = 5;
							dy = -2;
						}
						g.drawImage(this.textImages[k], this.menuX + 15 + dx, this.menuY + 20 + k * 15 + dy + 10, 0);
					}
				}
				if (this.pointerPressed) {
					this.pendingKey = this.keyFire;
					return;
				}
			}
		}
		// Fight, opponent choice and loss screens share the fight background and fighters; help
		// opened from the pause menu also draws over them.
		if (this.state == this.fightState || this.state == this.opponentState || this.state == this.lossState
				|| (this.state == this.helpState && this.optionsOpen)) {
			if (this.fightBackground != null) {
				g.drawImage(this.fightBackground, 0, 0, 0);
			}
			if (this.bgIndex == 0) {
				g.drawImage(this.tutorialImage, 182, 194, 0);
			}
			Fighter.drawPair(this.leftFighter, this.rightFighter, g, 0, 2);
			if (this.state == this.fightState) {
				// The effect overlay runs for an active sequence. Otherwise it shows until
				// fightDelay or turnDelay has passed since the later of fightStart and turnStart.
				// It stays while the pause menu is open if introShown is set; once it expires,
				// introShown is cleared.
				if (this.phase != this.idlePhase) {
					this.effects.draw(g, !this.hintShown);
				} else if (this.fightStart > this.turnStart) {
					if (System.currentTimeMillis() - this.fightStart >= this.fightStartDelay
							&& (!this.optionsOpen || !this.introShown)) {
						this.introShown = false;
					} else {
						this.effects.draw(g, !this.hintShown);
					}
				} else if (System.currentTimeMillis() - this.turnStart >= this.turnDelay
						&& (!this.optionsOpen || !this.introShown)) {
					this.introShown = false;
				} else {
					this.effects.draw(g, !this.hintShown);
				}
				if (this.phase != this.idlePhase) {
					// During a sequence a tap on the effect steps it. In play, a 70x115 box at x
					// 115, y 180 over the opponent triggers an attack.
					if (this.pointerPressed && this.effects.hitAt(this.pointerX + 1, this.pointerY + 1)) {
						this.pendingKey = this.keyFire;
					}
				} else {
					this.hitBox.x = 115;
					this.hitBox.y = this.fightHudY - 115;
					this.hitBox.width = 70;
					this.hitBox.height = 115;
					if (this.pointerPressed && this.hitBox.intersects(this.pointer)) {
						this.pendingKey = this.keyFire;
					}
				}
			} else if (this.state == this.opponentState) {
				if (!this.optionsOpen) {
					this.drawPanel(g, 70, 62, 100, 65, -16777216);
					this.drawMenu(g, this.buttonImages, 0, 120, 72, 1, 0, this.selection);
					g.setColor(-1);
					// The speech bubble is right-aligned to the screen edge, sized from the
					// rendered speech width.
					g.fillRoundRect(240 - this.headerImages[0].getWidth() - 8, 4,
							this.headerImages[0].getWidth() + 12, 13, 5, 5);
					if (this.headerImages[0] != null) {
						g.drawImage(this.headerImages[0], 240 - this.headerImages[0].getWidth() - 4, 4, 0);
					}
				}
			} else if (this.state == this.lossState) {
				this.drawPanel(g, 56, 20, 128, 60, -1);
				if (this.resultImages != null) {
					for (int i = 0; i < this.resultImages.length; ++i) {
						g.drawImage(this.resultImages[i], 120, 27 + i * 15, Graphics.TOP | Graphics.HCENTER);
					}
				}
				this.hitBox.x = 62;
				this.hitBox.y = 26;
				this.hitBox.width = 116;
				this.hitBox.height = 48;
				if (this.pointerPressed && this.hitBox.intersects(this.pointer)) {
					this.pendingKey = this.keyFire;
				}
			}
			// Peace prompt: prompt lines, with the code line at x 100 and the typed digits under
			// it. On touch devices three icons act as keys 1, 2 and 3.
			if (this.hintShown) {
				this.drawPanel(g, 56, 20, 128, 60, -4934656);
				if (this.resultImages != null) {
					for (int i = 0; i < this.resultImages.length - 1; ++i) {
						g.drawImage(this.headerImages[i], 120, 26 + i * 15, Graphics.TOP | Graphics.HCENTER);
					}
					g.drawImage(this.headerImages[this.resultImages.length - 1], 100,
							26 + (this.headerImages.length - 1) * 15, 0);
				}
				this.textRenderer.drawText(g, this.answerText, 100, 56, 0, 0, true);
				if (this.hasPointerEvents) {
					g.drawImage(this.keyIcon, 205, 180, 0);
					g.drawImage(this.keyIcon, 205, 220, 0);
					g.drawImage(this.keyIcon, 205, 260, 0);
					this.hitBox.x = 205;
					this.hitBox.width = 32;
					this.hitBox.height = 32;
					this.hitBox.y = 180;
					if (this.pointerPressed && this.hitBox.intersects(this.pointer)) {
						this.pendingKey = Canvas.KEY_NUM1;
					}
					this.hitBox.y = 220;
					if (this.pointerPressed && this.hitBox.intersects(this.pointer)) {
						this.pendingKey = Canvas.KEY_NUM2;
					}
					this.hitBox.y = 260;
					if (this.pointerPressed && this.hitBox.intersects(this.pointer)) {
						this.pendingKey = Canvas.KEY_NUM3;
					}
				}
			}
			if (this.finished) {
				this.drawPanel(g, 65, 40, 110, 32, -16777216);
				if (this.resultImages[0] != null) {
					g.drawImage(this.resultImages[0], 120, 50, Graphics.TOP | Graphics.HCENTER);
				}
			}
			if (this.state == this.fightState) {
				// Health bars: the HUD image and its mirror meet at x 120, and black covers the
				// lost share of 99 px from the centre outward. maxHealth 200 with 50 left gives 99
				// * 150 / 200 = 74 px.
				if (this.turn == 0 && this.phase == this.idlePhase) {
					g.drawImage(this.hudLeft, 120 - this.hudLeft.getWidth() - 1, 1, 0);
					ResourceUtil.drawImage(g, this.hudLeft, 121, 1, 0, Sprite.TRANS_MIRROR);
					final int leftLoss = 99 * (this.leftFighter.maxHealth - this.leftFighter.health)
							/ this.leftFighter.maxHealth;
					final int rightLoss = 99 * (this.rightFighter.maxHealth - this.rightFighter.health)
							/ this.rightFighter.maxHealth;
					g.setColor(0, 0, 0);
					g.fillRect(117 - leftLoss, 3, leftLoss, 17);
					g.fillRect(123, 3, rightLoss, 17);
				}
				// The combo bar sits slideY px above the bottom. drawTyped shows the code with the
				// typed progress, and during showBad it also shows the snapshot of the completed
				// code.
				if (this.leftFighter.comboReady) {
					g.drawImage(this.hudBar, 120, 320 - this.slideY, Graphics.TOP | Graphics.HCENTER);
					this.textRenderer.drawTyped(g, 120, 320 - this.slideY + 11,
							this.leftFighter.comboCode, this.typedText);
					if (this.showBad) {
						this.textRenderer.drawTyped(g, 120, 320 - this.slideY + 11,
								this.leftFighter.comboCode, this.typedTextShown);
					}
					if (!this.finished && this.hasPointerEvents) {
						g.drawImage(this.keyIcon, 205, 180, 0);
						g.drawImage(this.keyIconMid, 205, 220, 0);
						g.drawImage(this.keyIconLow, 205, 260, 0);
						this.hitBox.x = 205;
						this.hitBox.width = 32;
						this.hitBox.height = 32;
						this.hitBox.y = 180;
						if (this.pointerPressed && this.hitBox.intersects(this.pointer)) {
							this.pendingKey = Canvas.KEY_NUM1;
						}
						this.hitBox.y = 220;
						if (this.pointerPressed && this.hitBox.intersects(this.pointer)) {
							this.pendingKey = Canvas.KEY_NUM2;
						}
						this.hitBox.y = 260;
						if (this.pointerPressed && this.hitBox.intersects(this.pointer)) {
							this.pendingKey = Canvas.KEY_NUM3;
						}
					}
				}
			}
			// The pause panel draws the pause menu, 5 images in 4 rows through mode 2, or help
			// text when help came from it; in help any tap acts as fire to return.
			if (this.scrollOpen) {
				this.drawPanel(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight, -16777216);
				if (this.state != this.helpState) {
					this.drawMenu(g, this.panelImages, 2, this.panelX + this.panelWidth / 2, this.panelY + 10,
							1, 0, this.selection);
				} else {
					this.drawPanel(g, this.panelX, this.panelY, this.panelWidth, this.panelHeight, -1);
					if (this.textImages[0] != null) {
						g.drawImage(this.textImages[0], this.panelX + this.panelWidth / 2, this.panelY + 10,
								Graphics.TOP | Graphics.HCENTER);
					}
					if (this.hintImages != null) {
						for (int j = 0; j < this.hintImages.length; ++j) {
							g.drawImage(this.hintImages[j], this.panelX + 10, this.panelY + 27 + j * 15, 0);
						}
					}
					if (this.pointerPressed) {
						this.pendingKey = this.keyFire;
					}
				}
			}
			// Debug grid every 25 px, drawn only while gridOn is set.
			if (this.gridOn) {
				g.setColor(100, 100, 100);
				for (int j = 25; j < 240; j += 25) {
					g.drawLine(j, 0, j, 320);
				}
				for (int j = 25; j < 320; j += 25) {
					g.drawLine(0, j, 240, j);
				}
			}
		}
		if (this.state == this.resultState) {
			g.setColor(-16777216);
			g.fillRect(0, 0, 240, 320);
			if (this.headerImages[0] != null) {
				g.drawImage(this.headerImages[0], 120, 20, Graphics.TOP | Graphics.HCENTER);
			}
			if (this.textImages[0] != null) {
				g.drawImage(this.textImages[0], 120, 50, Graphics.TOP | Graphics.HCENTER);
			}
			if (this.hintImages[0] != null) {
				g.drawImage(this.hintImages[0], 97, 304, 0);
			}
			this.textRenderer.drawText(g, this.pressedDigits, 97, 304, 0, 0, true);
		}
		// The figure moves every 50 ms and bobs 2 px from frame 9 to frame 4 of a ten-frame cycle.
		// From x 203 it falls: animDY grows by 5 per step (6, 11, 16...). When it passes y 380,
		// the exit effect sequence starts and motion stops.
		if (this.state == this.winState) {
			g.drawImage(this.winBackground, 0, 0, 0);
			if (System.currentTimeMillis() - this.animTime > this.animInterval && this.animY < 380) {
				this.animFrame = (this.animFrame + 1) % 10;
				if (this.animFrame == 9) {
					this.animOffset = 2;
				}
				if (this.animFrame == 4) {
					this.animOffset = 0;
				}
				if (this.animX >= 203) {
					this.animDY += 5;
					this.animDX = 1;
					this.animOffset = 0;
				}
				this.animX += this.animDX;
				this.animY += this.animDY;
				this.animTime = System.currentTimeMillis();
				if (this.animY > 380) {
					this.stage.setMode(2, this.turn);
					this.phase = this.startPhase;
					this.animIndex = this.rightFighter.exitIndex;
					this.effects.start(this.stage.line(this.animIndex), this.textRenderer, 'R', 1);
					this.effects.looping = true;
				}
			}
			// Only the part inside x 117..239, y 0..223 is drawn, so the figure disappears as it
			// falls below y 224.
			g.setClip(117, 0, 123, 224);
			this.rightFighter.setPosition(this.animX, this.animY + this.animOffset);
			this.rightFighter.draw(g, 1, 2);
			g.setClip(0, 0, 240, 320);
			g.drawImage(this.winBanner, 117, 6, 0);
			g.drawImage(this.winBadge, 182, 212, 0);
			// Friend thumbnails are mirrored and bottom-aligned in four fixed slots; any index
			// from 3 up shares the last slot. With fewer than three they sit 15 px lower.
			for (int i = 0; i < this.finalImages.size(); ++i) {
				final Image friendImage = (Image) this.finalImages.elementAt(i);
				final int imgHeight = friendImage.getHeight();
				int drawX = 0;
				int drawY = 0;
				if (i == 0) {
					drawX = 25;
					drawY = 300;
				} else if (i == 1) {
					drawX = 70;
					drawY = 300;
				} else if (i == 2) {
					drawX = 2;
					drawY = 318;
				} else {
					drawX = 45;
					drawY = 315;
				}
				if (this.finalImages.size() < 3) {
					drawY += 15;
				}
				ResourceUtil.drawImage(g, friendImage, drawX, drawY - imgHeight, 0, Sprite.TRANS_MIRROR);
			}
			if (this.phase != this.idlePhase) {
				this.effects.draw(g, true);
				if (this.pointerPressed && this.effects.hitAt(this.pointerX + 1, this.pointerY + 1)) {
					this.pendingKey = this.keyFire;
				}
			}
		}
		if (this.gameOverShown) {
			this.drawPanel(g, 60, 50, 120, 32, -16777216);
			if (this.resultImages[0] != null) {
				g.drawImage(this.resultImages[0], 120, 60, Graphics.TOP | Graphics.HCENTER);
			}
		}
		// The right soft key label sits in the bottom-right corner; a tap in its 40x10 box acts as
		// that key and opens the pause menu.
		if (!this.optionsOpen && (this.state == this.fightState || this.state == this.opponentState
				|| this.state == this.resultState || this.state == this.lossState)) {
			this.hitBox.x = 200;
			this.hitBox.y = 310;
			this.hitBox.width = 40;
			this.hitBox.height = 10;
			g.drawImage(this.bottomRightImage, 240 - this.bottomRightImage.getWidth() - 1,
					320 - this.bottomRightImage.getHeight(), 0);
			if (this.pointerPressed && this.hitBox.intersects(this.pointer)) {
				this.pendingKey = this.softKeyRight;
				return;
			}
		}
		// The left soft key hint appears after two losses to the same opponent, except on the last
		// opponent; tapping it toggles the peace prompt.
		if (!this.lastOpponent && !this.optionsOpen && this.defeatCount > 1
				&& (this.state == this.fightState || this.state == this.opponentState || this.state == this.lossState)) {
			this.hitBox.x = 0;
			this.hitBox.y = 310;
			this.hitBox.width = 45;
			this.hitBox.height = 10;
			g.setColor(-1118482);
			g.fillRect(this.hitBox.x, this.hitBox.y, this.hitBox.width, this.hitBox.height);
			g.drawImage(this.bottomLeftImage, 1, 320 - this.bottomLeftImage.getHeight(), 0);
			if (this.pointerPressed && this.hitBox.intersects(this.pointer)) {
				this.pendingKey = this.softKeyLeft;
				return;
			}
		}
		if (this.showFps) {
			this.textRenderer.drawText(g, new StringBuffer().append("fps: ").append(this.fpsValue).toString(), 0, 0, 0, 0,
					true);
		}
	}

	/**
	 * Only records the code; handling happens on the worker thread in the next tick.
	 */
	public final void keyPressed(final int keyCode) {
		this.pendingKey = keyCode;
	}

	/**
	 * Taps act on release. The position is stored and the flag is turned into a one-tick press by
	 * the main loop.
	 */
	public final void pointerReleased(final int ptrX, final int ptrY) {
		this.pointerX = ptrX;
		this.pointerY = ptrY;
		this.pointer.x = this.pointerX;
		this.pointer.y = this.pointerY;
		this.pointerReleased = true;
	}

	/**
	 * Dragging moves the pointer without a press, so drawMenu selects the row under the finger
	 * without firing it.
	 */
	public final void pointerDragged(final int ptrX, final int ptrY) {
		this.pointerX = ptrX;
		this.pointerY = ptrY;
		this.pointer.x = this.pointerX;
		this.pointer.y = this.pointerY;
	}

	/**
	 * Handles one key against the current state. Toggle and pause keys come first, then digit
	 * entry, then the help and credits pages, navigation and selection wrap, volume, and finally
	 * fire for each state. Most branches return once they act.
	 */
	private void handleKey() {
		// left soft key or '*': toggle the peace prompt
		if (this.pendingKey == this.softKeyLeft || this.pendingKey == Canvas.KEY_STAR) {
			// On the main menu this key also flips debugToggle.
			if (this.state == this.menuState) {
				this.debugToggle = !this.debugToggle;
			}
			// Each toggle, closing included, makes a new answerTarget from Fighter.randomCode(7,
			// null); the prompt is rendered only when opening.
			if (this.defeatCount > 1 && !this.lastOpponent && !this.optionsOpen) {
				this.hintShown = !this.hintShown;
				this.answerTarget = Fighter.randomCode(7, null);
				if (this.hintShown) {
					final String[] prompt = { "Если  вы  хотите", "помириться, наберите", this.answerTarget };
					this.headerImages = this.textRenderer.renderLines(prompt, -4934656);
				}
			}
			return;
		}
		// right soft key or '#': open the pause menu during a fight, unless the peace prompt is open
		if ((this.pendingKey == this.softKeyRight || this.pendingKey == Canvas.KEY_POUND) && !this.optionsOpen
				&& !this.hintShown && (this.state == this.fightState || this.state == this.opponentState
						|| this.state == this.lossState)) {
			// The interrupted state and selection are kept for resume; the panel starts at 320 so
			// update slides it up.
			this.previousState = this.state;
			this.savedSelection = this.selection;
			this.selection = 0;
			this.optionsOpen = true;
			this.scrollOpen = true;
			this.panelY = 320;
			this.panelImages = this.textRenderer.renderShadowLines(this.pauseMenuItems, -16777216);
			return;
		}
		// Digit keys map to "0".."9"; any other key leaves digitText empty, so the appends below
		// add nothing.
		this.digitText = "";
		if (this.pendingKey == Canvas.KEY_NUM0) {
			this.digitText = "0";
		}
		if (this.pendingKey == Canvas.KEY_NUM1) {
			this.digitText = "1";
		}
		if (this.pendingKey == Canvas.KEY_NUM2) {
			this.digitText = "2";
		}
		if (this.pendingKey == Canvas.KEY_NUM3) {
			this.digitText = "3";
		}
		if (this.pendingKey == Canvas.KEY_NUM4) {
			this.digitText = "4";
		}
		if (this.pendingKey == Canvas.KEY_NUM5) {
			this.digitText = "5";
		}
		if (this.pendingKey == Canvas.KEY_NUM6) {
			this.digitText = "6";
		}
		if (this.pendingKey == Canvas.KEY_NUM7) {
			this.digitText = "7";
		}
		if (this.pendingKey == Canvas.KEY_NUM8) {
			this.digitText = "8";
		}
		if (this.pendingKey == Canvas.KEY_NUM9) {
			this.digitText = "9";
		}
		// A digit goes to both the combo buffer and the peace buffer whenever either input is
		// active; each is checked against its own target below.
		if ((this.state == this.fightState || this.state == this.lossState) && !this.optionsOpen
				&& (this.leftFighter.comboReady && !this.finished || this.hintShown)) {
			this.typedText = new StringBuffer().append(this.typedText).append(this.digitText).toString();
			this.answerText = new StringBuffer().append(this.answerText).append(this.digitText).toString();
			this.typedTextShown = this.typedText;
			this.showBad = false;
		}
		if (this.state == this.menuState || this.state == this.resultState) {
			this.pressedDigits = new StringBuffer().append(this.pressedDigits).append(this.digitText).toString();
		}
		if ((this.state == this.fightState || this.state == this.lossState)
				&& (this.leftFighter.comboReady || this.hintShown)) {
			// Completed combo: the player switches to its combo state and the overlay timer
			// restarts. The code shown in typedTextShown stays visible for badTimeout.
			if (this.typedText.equals(this.leftFighter.comboCode)) {
				this.leftFighter.setState(this.leftFighter.comboState);
				this.leftFighter.resetFrame();
				this.fightStart = System.currentTimeMillis();
				this.stage.setMode(1, this.turn);
				this.typedText = "";
				this.showBad = true;
				this.badTime = System.currentTimeMillis();
				return;
			}
			// Peace code matched: the prompt closes, and the next update moves on and adds the
			// current opponent to friends.
			if (this.answerText.equals(this.answerTarget) && this.hintShown) {
				this.nextFight = true;
				this.hintShown = false;
				this.phase = this.idlePhase;
				this.answerText = "";
				this.leftFighter.setState(this.leftFighter.standState);
				this.state = this.fightState;
				return;
			}
			// typedTime marks the last digit, so both input timeouts count from the latest press.
			this.typedTime = System.currentTimeMillis();
		}
		if (this.hintShown) {
			return;
		}
		// Left and right turn the four help pages with wrap-around. Any other key goes back to
		// returnState, re-rendering the images help overwrote: the main menu buttons, or the
		// opponent speech and combo code.
		if (this.state == this.helpState || this.state == this.creditsState) {
			if ((this.pendingKey == this.keyRight || Canvas.RIGHT == getGameAction(this.pendingKey))
					&& this.state == this.helpState && !this.scrollOpen) {
				++this.pageIndex;
				if (this.pageIndex > 3) {
					this.pageIndex = 0;
				}
				this.hintImages = this.textRenderer.renderText(this.helpTexts[this.pageIndex], -1, true);
				return;
			}
			if ((this.pendingKey == this.keyLeft || Canvas.LEFT == getGameAction(this.pendingKey))
					&& this.state == this.helpState && !this.scrollOpen) {
				--this.pageIndex;
				if (this.pageIndex < 0) {
					this.pageIndex = 3;
				}
				this.hintImages = this.textRenderer.renderText(this.helpTexts[this.pageIndex], -1, true);
				return;
			}
			if (this.returnState == this.menuState) {
				this.buttonImages = this.textRenderer.renderShadowLines(this.mainMenuItems, -16777216);
			} else {
				if (this.returnState == this.opponentState && this.rightFighter != null) {
					this.headerImages = this.textRenderer.renderText(this.rightFighter.speech, -1, false);
				}
				this.hintImages = this.textRenderer.renderText(this.leftFighter.comboCode, -10197816, false);
			}
			this.state = this.returnState;
			return;
		}
		// On the character screen left and right start a spin, ignored while one runs; selection
		// may briefly be -1 or 8 until the wrap below. Menu, opponent choice and pause screens
		// move with up and down.
		if (this.state != this.menuState && this.state != this.opponentState && !this.optionsOpen) {
			if (this.state == this.charactersState && !this.spinning) {
				if (Canvas.RIGHT == getGameAction(this.pendingKey) || this.pendingKey == this.keyRight) {
					this.leftIndex = this.selection;
					this.rightIndex = this.selection + 1;
					if (this.rightIndex > this.characterSprites.length - 1) {
						this.rightIndex = 0;
					}
					++this.selection;
					for (int i = 0; i < this.characterSprites.length; ++i) {
						this.characterSprites[i].resetAnimation();
					}
					this.spinDirection = -1;
					this.spinning = true;
				}
				if (Canvas.LEFT == getGameAction(this.pendingKey) || this.pendingKey == this.keyLeft) {
					this.leftIndex = this.selection;
					this.rightIndex = this.selection - 1;
					if (this.rightIndex < 0) {
						this.rightIndex = this.characterSprites.length - 1;
					}
					--this.selection;
					for (int i = 0; i < this.characterSprites.length; ++i) {
						this.characterSprites[i].resetAnimation();
					}
					this.spinDirection = 1;
					this.spinning = true;
				}
			}
		} else {
			if (Canvas.DOWN == getGameAction(this.pendingKey) || this.pendingKey == this.keyDown) {
				++this.selection;
			}
			if (Canvas.UP == getGameAction(this.pendingKey) || this.pendingKey == this.keyUp) {
				--this.selection;
			}
		}
		// Wrap limits: 5 for the main menu, 8 characters, 2 opponent choices and 4 pause rows, the
		// pause menu taking precedence. Main menu 5 wraps to 0 and -1 to 4. States with limit 0
		// reset selection to 0.
		int maxIndex = 0;
		if (this.state == this.menuState) {
			maxIndex = this.mainMenuItems.length - 1;
		}
		if (this.state == this.charactersState) {
			maxIndex = GameCanvas.characterNames.length;
		}
		if (this.state == this.opponentState && !this.optionsOpen) {
			maxIndex = this.choiceNames.length;
			if (this.lastOpponent) {
				this.selection = 0;
			}
		}
		if (this.optionsOpen) {
			maxIndex = this.pauseMenuItems.length - 1;
		}
		if (this.selection >= maxIndex) {
			this.selection = 0;
		}
		if (this.selection < 0) {
			this.selection = maxIndex - 1;
		}
		// Left and right on the sound row change volume by 10 within 10..100 and save only records
		// 1 and 2.
		if ((this.state == this.menuState || this.scrollOpen) && this.selection == 1 && this.soundOn) {
			final int prevVolume = this.soundVolume;
			if (Canvas.RIGHT == getGameAction(this.pendingKey) || this.pendingKey == this.keyRight) {
				this.soundVolume += 10;
				if (this.soundVolume > 100) {
					this.soundVolume = 100;
				}
			}
			if (Canvas.LEFT == getGameAction(this.pendingKey) || this.pendingKey == this.keyLeft) {
				this.soundVolume -= 10;
				if (this.soundVolume < 10) {
					this.soundVolume = 10;
				}
			}
			if (prevVolume != this.soundVolume) {
				this.setSoundVolume(this.soundVolume);
				this.saveSettings("Options", this.soundOn, this.enemyIndex, false);
			}
		}
		if (Canvas.FIRE == getGameAction(this.pendingKey) || this.pendingKey == this.keyFire) {
			// Main menu rows: 0 enters character selection with neighbours 7 and 1, 1 toggles
			// sound, 2 opens help, 3 opens credits and 4 ends the main loop.
			if (this.state == this.menuState) {
				if (this.selection == 0) {
					this.selection = 0;
					this.leftIndex = 7;
					this.rightIndex = 1;
					this.menuBackground = ResourceUtil.loadImage("/res/ImgFor_240x320.res", 1);
					this.state = this.charactersState;
				}
				if (this.selection == 1) {
					this.soundOn = !this.soundOn;
					this.saveSettings("Options", this.soundOn, this.enemyIndex, false);
					if (this.soundOn) {
						playIfEnabled(this.menuSound, this.soundOn);
					} else {
						this.menuSound.stop();
					}
				}
				if (this.selection == 2) {
					this.headerImages = this.textRenderer.renderText("П О М О Щ Ь", -1, false);
					this.textImages = this.textRenderer.renderText("Управление", -1, false);
					this.textRenderer.wrapWidth = this.menuWidth - 15;
					this.hintImages = this.textRenderer.renderText(this.helpTexts[0], -1, true);
					this.returnState = this.state;
					this.state = this.helpState;
				}
				if (this.selection == 3) {
					this.headerImages = this.textRenderer.renderText("А В Т О Р Ы", -1, false);
					final String[] authors = { "Гейм дизайн:", "Иван Сидоров", "Программирование:",
							"Пётр Кузьмин", "Графика:", "Анна Лебедева", "Мария Орлова" };
					this.textImages = this.textRenderer.renderLines(authors, -1);
					this.returnState = this.state;
					this.state = this.creditsState;
				}
				if (this.selection == 4) {
					this.running = false;
				}
				return;
			}
			// Pause rows: 0 resumes, restoring the opponent-choice selection; 1 toggles sound; 2
			// opens short help; 3 frees fight images and returns to the menu, reloading its art
			// and character sprites.
			if (this.optionsOpen) {
				if (this.selection == 0) {
					if (this.previousState == this.opponentState) {
						this.selection = this.savedSelection;
					}
					this.optionsOpen = false;
					this.state = this.previousState;
					this.pendingKey = 0;
					return;
				}
				if (this.selection == 1) {
					this.soundOn = !this.soundOn;
					this.saveSettings("Options", this.soundOn, this.enemyIndex, false);
				}
				if (this.selection == 2) {
					this.textImages = this.textRenderer.renderText("Управление", -1, false);
					this.textRenderer.wrapWidth = this.panelWidth - 10;
					final String[] help = { "5 - совершить удар.", "1,2,3 - кнопки комбо." };
					this.hintImages = this.textRenderer.renderLines(help, -1);
					this.returnState = this.state;
					this.state = this.helpState;
				}
				if (this.selection == 3) {
					this.clearImages();
					this.selection = 0;
					this.optionsOpen = false;
					this.pauseSound();
					this.buttonImages = this.textRenderer.renderShadowLines(this.mainMenuItems, -16777216);
					this.menuBackground = ResourceUtil.loadImage("/res/ImgFor_240x320.res", 4);
					this.lastOpponent = false;
					this.state = this.menuState;
					ResourceUtil.loadCharacters(GameCanvas.characterNames, this.characterDescriptions, 20);
					this.characterSprites = Fighter.loadAll(GameCanvas.characterNames, this.resourcePath);
					playIfEnabled(this.menuSound, this.soundOn);
					this.pendingKey = 0;
				}
				return;
			}
			// Starts a new run with the chosen character. Menu art and carousel sprites are
			// released before the fighters load, with a drawn frame between loads so the loading
			// bar moves.
			if (this.state == this.charactersState) {
				final String playerName = GameCanvas.characterNames[this.selection];
				this.shuffleOpponents(playerName);
				this.enemyIndex = 0;
				this.fightIndex = 0;
				this.finished = false;
				this.defeatCount = 0;
				final String enemyName = (String) this.shuffledOpponents.elementAt(this.enemyIndex);
				this.platformName = Fighter.label(enemyName, null);
				this.scrollX = 0;
				this.scrollDir = 1;
				final String[] intro = new String[3];
				intro[0] = new StringBuffer().append("[").append(this.platformName).append("]").toString();
				intro[1] = "Загрузка...";
				intro[2] = "Загрузка... ок";
				this.headerImages = this.textRenderer.renderLines(intro, -1);
				this.textRenderer.shadow = true;
				this.textRenderer.wrapWidth = 195;
				this.textImages = this.textRenderer.renderText(this.helpTexts[1], -1, true);
				this.hintImages = this.textRenderer.renderText("Нажмите '5'", -1, false);
				this.state = this.versusState;
				this.menuBackground = null;
				this.characterSprites = null;
				this.leftFighter = null;
				this.rightFighter = null;
				collectGarbage();
				this.leftFighter = new Fighter(playerName);
				this.rightFighter = new Fighter(enemyName);
				this.bgIndex = ResourceUtil.random(this.bgCount);
				this.fightBackground = ResourceUtil.loadImage("/res/ImgFor_240x320.res", 2 + this.bgIndex);
				this.waitForFrame();
				this.leftFighter.load(new StringBuffer().append(this.resourcePath).append(this.leftFighter.name)
						.toString(), -1);
				this.waitForFrame();
				this.rightFighter.load(new StringBuffer().append(this.resourcePath).append(this.rightFighter.name)
						.toString(), -1);
				this.waitForFrame();
				if (this.bgIndex == 0) {
					this.tutorialImage = ResourceUtil.loadImage("/res/ImgFor_240x320.res", 5);
				}
				this.waitForFrame();
				this.ready = true;
				return;
			}
			// From versus, setupFight does a full setup; fight 0 also resets the result lists.
			// From fightStartState only the new opponent is placed, its stand offsets growing 2
			// and 4 px per win.
			if ((this.state == this.versusState || this.state == this.fightStartState) && this.ready) {
				if (this.state == this.versusState) {
					this.setupFight(this.fightIndex);
				} else {
					this.rightFighter.setPosition(120 + this.sideOffset, this.fightHudY);
					this.rightFighter.flipped = false;
					int idx = this.fightIndex;
					if (idx >= 5) {
						--idx;
					}
					this.rightFighter.posX = Fighter.STAND_X + 2 * idx;
					this.rightFighter.posY = Fighter.STAND_Y + 4 * idx;
					this.leftFighter.setState(this.leftFighter.standState);
					this.rightFighter.setState(this.leftFighter.standState);
					if (this.fightIndex > 2) {
						this.leftFighter.setPaused(true);
					}
				}
				this.selection = 0;
				this.headerImages = this.textRenderer.renderText(this.rightFighter.speech, -1, false);
				this.buttonImages = this.textRenderer.renderShadowLines(this.choiceNames, -16777216);
				this.state = this.opponentState;
				return;
			}
			// Starting the fight: the first option sets turn 0 and the second turn 1. From the
			// loss screen selection is forced to 0 and fire is ignored for lossDelay (1500 ms).
			// The stage's opening sequence then starts.
			if (this.state == this.opponentState || this.state == this.lossState) {
				if (this.state == this.lossState) {
					this.selection = 0;
					if (System.currentTimeMillis() - this.lossStart < this.lossDelay) {
						return;
					}
				}
				if (this.selection == 0) {
					this.turn = 0;
				} else {
					this.turn = 1;
				}
				this.stage.setMode(0, this.turn);
				this.stage.lineIndex = 0;
				this.effects.start(this.stage.currentLine(), this.textRenderer, this.stage.sideOf(0), -1);
				this.phase = this.startPhase;
				// Health scales per win: the player gets BASE_HEALTH + 60 * fightIndex and the
				// opponent a further 20 * idx. At fightIndex 2 that is +120 and +160.
				final int healthBonus = this.fightIndex * 60;
				this.leftFighter.setHealth(Fighter.BASE_HEALTH + healthBonus);
				int idx = this.fightIndex;
				if (idx >= 5) {
					--idx;
				}
				this.rightFighter.setHealth(Fighter.BASE_HEALTH + 20 * idx + healthBonus);
				Fighter.prepare(5, this.leftFighter);
				this.leftFighter.setAiActive(false);
				this.selection = 0;
				this.state = this.fightState;
				return;
			}
			if (this.state == this.fightState) {
				// In play, fire attacks only from the stand state and before the fight is won.
				// During a sequence each fire shows the next line, and once the stage is done one
				// more fire returns to play.
				if (this.phase == this.idlePhase) {
					if (this.leftFighter.state == this.leftFighter.standState && !this.finished) {
						this.leftFighter.setState(this.leftFighter.attackState);
						this.leftFighter.resetFrame();
						this.fightStart = System.currentTimeMillis();
						this.stage.setMode(1, this.turn);
						this.introShown = true;
						this.effects.start(this.stage.line(this.leftFighter.attackIndex), this.textRenderer, 'L',
								-1);
						return;
					}
				} else {
					if (this.phase == this.endPhase) {
						this.phase = this.idlePhase;
						return;
					}
					this.stage.next();
					if (this.stage.isDone()) {
						this.phase = this.endPhase;
					}
					this.effects.start(this.stage.currentLine(), this.textRenderer,
							this.stage.sideOf(this.stage.lineIndex), -1);
				}
				return;
			}
			// On the win scene, fire steps the effect phases. Once the current figure has fallen
			// off screen, the next one from beatenOpponents is shown, and after the last one the
			// game-over title is shown before returning to the menu.
			if (this.state == this.winState) {
				if (this.phase == this.endPhase) {
					this.phase = this.idlePhase;
				}
				// After each figure's fall, the first fire shows one of three random lines. The
				// next fire returns to idle and moves on to the next beaten opponent.
				if (this.phase == this.startPhase) {
					this.stage.setMode(1, 0);
					this.animIndex = ResourceUtil.random(3);
					this.phase = this.endPhase;
					this.effects.start(this.stage.line(this.animIndex), this.textRenderer, 'L', 1);
					this.effects.looping = true;
				}
				if (this.phase == this.idlePhase && this.animY > 380) {
					++this.beatenIndex;
					if (this.beatenIndex < this.beatenOpponents.size()) {
						final String nextBeaten = (String) this.beatenOpponents.elementAt(this.beatenIndex);
						this.rightFighter = null;
						collectGarbage();
						this.rightFighter = new Fighter(nextBeaten);
						this.rightFighter.load(new StringBuffer().append(this.resourcePath).append(nextBeaten)
								.toString(), 1);
						this.rightFighter.flipped = true;
						this.animX = 66;
						this.animY = 145;
						this.animDX = 3;
						this.animDY = 1;
						return;
					}
					// After the last figure the title is drawn, resources are freed and the menu
					// is prepared. The worker thread then busy-waits until 2000 ms have passed
					// since the title was shown.
					final String[] endTitle = { "КОНЕЦ ИГРЫ" };
					this.resultImages = this.textRenderer.renderShadowLines(endTitle, -16777216);
					this.gameOverShown = true;
					playIfEnabled(this.finalSound, this.soundOn);
					this.lastTickMillis = System.currentTimeMillis();
					this.waitForFrame();
					this.clearImages();
					this.pauseSound();
					this.selection = 0;
					this.buttonImages = this.textRenderer.renderShadowLines(this.mainMenuItems, -16777216);
					this.menuBackground = ResourceUtil.loadImage("/res/ImgFor_240x320.res", 4);
					while (System.currentTimeMillis() - this.lastTickMillis < 2000L) {
						Thread.yield();
					}
					this.lastOpponent = false;
					this.state = this.menuState;
					this.gameOverShown = false;
					this.waitForFrame();
					ResourceUtil.loadCharacters(GameCanvas.characterNames, this.characterDescriptions, 20);
					this.characterSprites = Fighter.loadAll(GameCanvas.characterNames, this.resourcePath);
					playIfEnabled(this.menuSound, this.soundOn);
				}
				return;
			}
		}
	}

	/**
	 * Draws a framed box: a fill inset 3 px, top and bottom edge tiles and left and right side
	 * tiles, each clipped between the corners, then four corners, the right ones mirrored. Tile
	 * counts add one so the last tile is cut by the clip. The clip is reset to the full 240x320.
	 */
	private void drawPanel(final Graphics g, final int x, final int y, final int width, final int height,
			final int fillColor) {
		final int maxHorizontal = width / this.tileBottom.getWidth() + 1;
		final int maxVertical = height / this.tileBottom.getHeight() + 1;
		g.setColor(fillColor);
		g.fillRect(x + 3, y + 3, width - 6, height - 6);
		g.setClip(x + this.cornerTopLeft.getWidth(), y, width - this.cornerTopLeft.getWidth() * 2, height);
		for (int i = 0; i < maxHorizontal; ++i) {
			g.drawImage(this.tileTop, x + this.cornerTopLeft.getWidth() + i * this.tileTop.getWidth(), y, 0);
			g.drawImage(this.tileBottom,
					x + this.cornerTopLeft.getWidth() + i * this.tileBottom.getWidth(),
					y + height - this.tileBottom.getHeight(), 0);
		}
		g.setClip(x, y + this.cornerTopLeft.getHeight(), width, height - this.cornerTopLeft.getHeight() * 2);
		for (int j = 0; j < maxVertical; ++j) {
			g.drawImage(this.tileSide, x,
					y + this.cornerTopLeft.getHeight() + j * this.tileSide.getHeight(), 0);
			ResourceUtil.drawImage(g, this.tileSide, x + width - this.tileSide.getWidth(),
					y + this.cornerTopLeft.getHeight() + j * this.tileSide.getHeight(), 0, Sprite.TRANS_MIRROR);
		}
		g.setClip(0, 0, 240, 320);
		g.drawImage(this.cornerTopLeft, x, y, 0);
		ResourceUtil.drawImage(g, this.cornerTopLeft, x + width - this.cornerTopLeft.getWidth(), y, 0,
				Sprite.TRANS_MIRROR);
		g.drawImage(this.cornerBottomLeft, x, y + height - this.cornerBottomLeft.getHeight(), 0);
		ResourceUtil.drawImage(g, this.cornerBottomLeft, x + width - this.cornerBottomLeft.getWidth(),
				y + height - this.cornerBottomLeft.getHeight(), 0, Sprite.TRANS_MIRROR);
	}

	/**
	 * Requests collection, then yields until free memory rises, at most twelve times, so it
	 * returns even if memory never grows.
	 */
	private static void collectGarbage() {
		final long before = Runtime.getRuntime().freeMemory();
		System.gc();
		for (int i = 0; Runtime.getRuntime().freeMemory() <= before; ++i) {
			Thread.yield();
			if (i > 10) {
				break;
			}
		}
	}

	/**
	 * An interruption is ignored, so the sleep may end early.
	 */
	private static void sleepMillis(final long milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException ex) {
		}
	}

	public final void pauseSound() {
		if (this.menuSound != null) {
			this.menuSound.stop();
		}
	}

	/**
	 * Saves settings and run progress to a record store, addressing each value by its RMS record
	 * id. The layout is: 1 soundOn (boolean), 2 soundVolume (int) and 3 enemyIdx (int). When
	 * enemyIdx > 0 it also writes 4 the player's name, 5 fightIndex, 6-12 seven entries of
	 * shuffledOpponents, 13-16 four entries of friends and 17-20 four entries of
	 * beatenOpponents. Each record is added if the store holds fewer records than its id and
	 * overwritten otherwise, so records must be created in ascending order. When full is false,
	 * only records 1 and 2 are written and the saved progress is left as it was.
	 */
	private void saveSettings(final String storeName, final boolean soundOn, final int enemyIdx,
			final boolean full) {
		try {
			final RecordStore store = RecordStore.openRecordStore(storeName, true);
			final int recordCount = store.getNumRecords();
			System.out.println(new StringBuffer().append("write to RMS. reccount is ").append(recordCount).toString());
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeBoolean(soundOn);
			dos.flush();
			byte[] data = bos.toByteArray();
			// Records are addressed by id, so each one is added when the store is too short to
			// hold it and overwritten otherwise. This relies on RMS giving ids 1, 2, 3 in order of
			// creation.
			if (recordCount == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			dos.close();
			bos.close();
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			dos.writeInt(this.soundVolume);
			dos.flush();
			data = bos.toByteArray();
			if (recordCount < 2) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(2, data, 0, data.length);
			}
			dos.close();
			bos.close();
			// A settings-only save stops here, leaving records 3 and above untouched.
			if (!full) {
				store.closeRecordStore();
				return;
			}
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			dos.writeInt(enemyIdx);
			dos.flush();
			data = bos.toByteArray();
			if (recordCount < 3) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(3, data, 0, data.length);
			}
			dos.close();
			bos.close();
			// Progress records are written only while a run is in progress; with enemyIdx 0 the
			// old name and list records stay but are not read back.
			if (enemyIdx > 0) {
				bos = new ByteArrayOutputStream();
				dos = new DataOutputStream(bos);
				dos.writeUTF(this.leftFighter.name);
				dos.flush();
				data = bos.toByteArray();
				if (recordCount < 4) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(4, data, 0, data.length);
				}
				dos.close();
				bos.close();
				bos = new ByteArrayOutputStream();
				dos = new DataOutputStream(bos);
				dos.writeInt(this.fightIndex);
				dos.flush();
				data = bos.toByteArray();
				if (recordCount < 5) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(5, data, 0, data.length);
				}
				dos.close();
				bos.close();
				// shuffledOpponents must hold at least seven names. In a new store all seven adds
				// occur together, creating ids 6..12.
				for (int i = 0; i < 7; ++i) {
					bos = new ByteArrayOutputStream();
					dos = new DataOutputStream(bos);
					dos.writeUTF((String) this.shuffledOpponents.elementAt(i));
					dos.flush();
					data = bos.toByteArray();
					if (recordCount < 6) {
						store.addRecord(data, 0, data.length);
					} else {
						store.setRecord(6 + i, data, 0, data.length);
					}
					dos.close();
					bos.close();
				}
				for (int i = 0; i < 4; ++i) {
					bos = new ByteArrayOutputStream();
					dos = new DataOutputStream(bos);
					// Lists are padded with empty strings to four records so the ids stay fixed;
					// loadSettings skips the empty entries.
					if (i < this.friends.size()) {
						dos.writeUTF((String) this.friends.elementAt(i));
					} else {
						dos.writeUTF("");
					}
					dos.flush();
					data = bos.toByteArray();
					if (recordCount < 13) {
						store.addRecord(data, 0, data.length);
					} else {
						store.setRecord(13 + i, data, 0, data.length);
					}
					dos.close();
					bos.close();
				}
				for (int i = 0; i < 4; ++i) {
					bos = new ByteArrayOutputStream();
					dos = new DataOutputStream(bos);
					if (i < this.beatenOpponents.size()) {
						dos.writeUTF((String) this.beatenOpponents.elementAt(i));
					} else {
						dos.writeUTF("");
					}
					dos.flush();
					data = bos.toByteArray();
					if (recordCount < 17) {
						store.addRecord(data, 0, data.length);
					} else {
						store.setRecord(17 + i, data, 0, data.length);
					}
					dos.close();
					bos.close();
				}
			}
			System.out.println(new StringBuffer().append("write to RMS. onPlaySound is ").append(this.soundOn).toString());
			System.out.println(new StringBuffer().append("write to RMS. reccount is ").append(store.getNumRecords()).toString());
			store.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads settings and, if record 3 is above 0, resumes the run by rebuilding the lists and
	 * opening the versus loading screen. Every failure, including a missing store, is silently
	 * ignored, so fields read before the failure keep their new values.
	 */
	private void loadSettings(final String storeName) {
		ByteArrayInputStream bais = null;
		DataInputStream dais = null;
		RecordStore rs = null;
		try {
			if ((rs = RecordStore.openRecordStore(storeName, false)) != null) {
				System.out.println("rs is not null");
			}
			if (rs.getRecordSize(1) > 0) {
				bais = new ByteArrayInputStream(rs.getRecord(1));
				dais = new DataInputStream(bais);
				this.soundOn = dais.readBoolean();
				System.out.println(new StringBuffer().append("read from RMS. onPlaySound is ").append(this.soundOn).toString());
				dais.close();
				bais.close();
				bais = new ByteArrayInputStream(rs.getRecord(2));
				dais = new DataInputStream(bais);
				this.soundVolume = dais.readInt();
				System.out.println(new StringBuffer().append("read from RMS. soundVolume is ").append(this.soundVolume).toString());
				dais.close();
				bais.close();
				this.setSoundVolume(this.soundVolume);
				bais = new ByteArrayInputStream(rs.getRecord(3));
				dais = new DataInputStream(bais);
				this.enemyIndex = dais.readInt();
				System.out.println(new StringBuffer().append("read from RMS. indVraga is ").append(this.enemyIndex).toString());
				dais.close();
				bais.close();
				// Resuming restores the player, win count and lists; setupFight keeps friends and
				// beatenOpponents because fightIndex is usually not 0.
				if (this.enemyIndex > 0) {
					bais = new ByteArrayInputStream(rs.getRecord(4));
					dais = new DataInputStream(bais);
					final String playerName = dais.readUTF();
					dais.close();
					bais.close();
					bais = new ByteArrayInputStream(rs.getRecord(5));
					dais = new DataInputStream(bais);
					this.fightIndex = dais.readInt();
					dais.close();
					bais.close();
					this.shuffledOpponents.removeAllElements();
					for (int i = 0; i < 7; ++i) {
						bais = new ByteArrayInputStream(rs.getRecord(6 + i));
						dais = new DataInputStream(bais);
						final String elem = dais.readUTF();
						this.shuffledOpponents.addElement(elem);
						dais.close();
						bais.close();
					}
					this.friends.removeAllElements();
					for (int i = 0; i < 4; ++i) {
						bais = new ByteArrayInputStream(rs.getRecord(13 + i));
						dais = new DataInputStream(bais);
						final String elem = dais.readUTF();
						if (!elem.equals("")) {
							this.friends.addElement(elem);
						}
						dais.close();
						bais.close();
					}
					this.beatenOpponents.removeAllElements();
					for (int i = 0; i < 4; ++i) {
						bais = new ByteArrayInputStream(rs.getRecord(17 + i));
						dais = new DataInputStream(bais);
						final String elem = dais.readUTF();
						if (!elem.equals("")) {
							this.beatenOpponents.addElement(elem);
						}
						dais.close();
						bais.close();
					}
					// Same lastOpponent rule as when update advances.
					if (this.shuffledOpponents.size() - this.enemyIndex <= this.maxFights - this.fightIndex) {
						this.lastOpponent = true;
					}
					System.out.println(new StringBuffer().append("условие: ")
							.append(this.shuffledOpponents.size() - this.enemyIndex).append(" <= ")
							.append(this.maxFights - this.fightIndex).toString());
					System.out.println(new StringBuffer().append("игрок: ").append(playerName).toString());
					System.out.println(new StringBuffer().append("побед: ").append(this.fightIndex).toString());
					System.out.println("порядок:");
					for (int j = 0; j < this.shuffledOpponents.size(); ++j) {
						System.out.println(new StringBuffer().append("elem: ").append(this.shuffledOpponents.elementAt(j)).toString());
					}
					System.out.println("друзья:");
					for (int j = 0; j < this.friends.size(); ++j) {
						System.out.println(new StringBuffer().append("elem: ").append(this.friends.elementAt(j)).toString());
					}
					System.out.println("враги:");
					for (int j = 0; j < this.beatenOpponents.size(); ++j) {
						System.out.println(new StringBuffer().append("elem: ").append(this.beatenOpponents.elementAt(j)).toString());
					}
					final String enemyName = (String) this.shuffledOpponents.elementAt(this.enemyIndex);
					this.platformName = Fighter.label(enemyName, null);
					this.scrollX = 0;
					this.scrollDir = 1;
					final String[] intro = new String[3];
					intro[0] = new StringBuffer().append("[").append(this.platformName).append("]").toString();
					intro[1] = "Загрузка...";
					intro[2] = "Загрузка... ок";
					this.headerImages = this.textRenderer.renderLines(intro, -1);
					this.textRenderer.shadow = true;
					this.textRenderer.wrapWidth = 195;
					this.textImages = this.textRenderer.renderText(this.helpTexts[1], -1, true);
					this.hintImages = this.textRenderer.renderText("Нажмите '5'", -1, false);
					// Mirrors the new-run path in handleKey with the saved player. It runs before
					// running is set, so the frames drawn during loading are black.
					this.state = this.versusState;
					this.menuBackground = null;
					this.characterSprites = null;
					this.leftFighter = null;
					this.rightFighter = null;
					collectGarbage();
					this.leftFighter = new Fighter(playerName);
					this.rightFighter = new Fighter(enemyName);
					this.bgIndex = ResourceUtil.random(this.bgCount);
					this.waitForFrame();
					this.fightBackground = ResourceUtil.loadImage("/res/ImgFor_240x320.res", 2 + this.bgIndex);
					this.waitForFrame();
					this.leftFighter.load(new StringBuffer().append(this.resourcePath).append(this.leftFighter.name)
							.toString(), -1);
					this.waitForFrame();
					this.rightFighter.load(new StringBuffer().append(this.resourcePath).append(this.rightFighter.name)
							.toString(), -1);
					this.waitForFrame();
					if (this.bgIndex == 0) {
						this.tutorialImage = ResourceUtil.loadImage("/res/ImgFor_240x320.res", 5);
					}
					this.waitForFrame();
					this.ready = true;
				}
			}
		} catch (RecordStoreNotOpenException ex) {
		} catch (InvalidRecordIDException ex) {
		} catch (RecordStoreException ex) {
		} catch (IOException ex) {
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException ex) {
				}
			}
		}
	}

	/**
	 * Drops references to fight, win and menu images and the thumbnails, then reclaims memory;
	 * callers reload the menu background afterwards.
	 */
	private void clearImages() {
		this.leftFighter = null;
		this.rightFighter = null;
		this.fightBackground = null;
		this.tutorialImage = null;
		this.winBackground = null;
		this.winBadge = null;
		this.winBanner = null;
		this.panelImages = null;
		this.menuBackground = null;
		this.hudLeft = null;
		this.hudBar = null;
		this.finalImages.removeAllElements();
		collectGarbage();
	}

	/**
	 * Digit keys are fixed as 4, 6, 2, 8 and 5. Soft keys come from a named brand, then from
	 * vendor class probes, then from key names. An unknown brand passes through the probes and the
	 * key-name scan.
	 */
	private void detectPlatform(final String phone) {
		this.keyLeft = Canvas.KEY_NUM4;
		this.keyRight = Canvas.KEY_NUM6;
		this.keyUp = Canvas.KEY_NUM2;
		this.keyDown = Canvas.KEY_NUM8;
		this.keyFire = Canvas.KEY_NUM5;
		if (phone.toUpperCase().equals("MOTOROLA")) {
			if (getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
				this.softKeyLeft = -21;
				this.softKeyRight = -22;
				return;
			}
			this.softKeyLeft = 21;
			this.softKeyRight = 22;
			return;
		}
		if (phone.toUpperCase().equals("LG")) {
			this.softKeyLeft = -202;
			this.softKeyRight = -203;
			return;
		}
		if (phone.toUpperCase().equals("NOKIA")) {
			this.softKeyLeft = -6;
			this.softKeyRight = -7;
			return;
		}
		if (phone.toUpperCase().equals("SIEMENS")) {
			this.softKeyLeft = -1;
			this.softKeyRight = -4;
			return;
		}
		this.softKeyLeft = 0;
		this.softKeyRight = 0;
		this.platformName = "нет";
		try {
			// Finding a vendor class decides the soft keys and skips the scan below.
			Class.forName("com.siemens.mp.game.Light");
			this.softKeyLeft = -1;
			this.softKeyRight = -4;
			this.platformName = "сименс";
			return;
		} catch (ClassNotFoundException ex) {
			try {
				Class.forName("com.motorola.phonebook.PhoneBookRecord");
				if (getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
					this.softKeyLeft = -21;
					this.softKeyRight = -22;
				} else {
					this.softKeyLeft = 21;
					this.softKeyRight = 22;
				}
				this.platformName = "моторола";
				return;
			} catch (ClassNotFoundException ex2) {
				try {
					if (getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
						this.softKeyLeft = 21;
						this.softKeyRight = 22;
						this.platformName = "+двадцать один";
					}
					if (getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
						this.softKeyLeft = -21;
						this.softKeyRight = -22;
						this.platformName = "-двадцать один";
					}
					if (getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
						this.softKeyLeft = -6;
						this.softKeyRight = -7;
						this.platformName = "-шесть";
					}
				} catch (Exception ex3) {
				}
				// Scans key codes -127..126 for names containing "SOFT" with "1" or "2". This runs
				// after the probes above and can override them. A key whose name lookup throws
				// sets both soft keys to -6/-7 only while none has been found.
				for (int i = -127; i < 127; ++i) {
					try {
						if (getKeyName(i).toUpperCase().indexOf("SOFT") >= 0) {
							if (getKeyName(i).indexOf("1") >= 0) {
								this.softKeyLeft = i;
							}
							if (getKeyName(i).indexOf("2") >= 0) {
								this.softKeyRight = i;
							}
						}
						this.platformName = "в цикле";
					} catch (Exception ex3) {
						if (this.softKeyLeft == 0 && this.softKeyRight == 0) {
							this.softKeyLeft = -6;
							this.softKeyRight = -7;
						}
						this.platformName = "другие";
					}
				}
				return;
			}
		}
	}

	/**
	 * The player is touched only when sound is enabled.
	 */
	private static void playIfEnabled(final SoundPlayer player, final boolean soundOn) {
		if (!soundOn) {
			return;
		}
		player.play();
	}

	/**
	 * Applies one volume to every player that exists, so it is safe to call before the sounds
	 * load; the shared kick and hit player gets it twice.
	 */
	private void setSoundVolume(final int volume) {
		if (this.menuSound != null) {
			this.menuSound.setVolume(volume);
		}
		if (this.kickSound != null) {
			this.kickSound.setVolume(volume);
		}
		if (this.hitSound != null) {
			this.hitSound.setVolume(volume);
		}
		if (this.finalSound != null) {
			this.finalSound.setVolume(volume);
		}
		if (this.winSound != null) {
			this.winSound.setVolume(volume);
		}
	}

	static {
		// Eight names whose order is also used by characterDescriptions, the carousel sprites and
		// shuffleOpponents' array of 8.
		characterNames = new String[] { "Gopnik", "Emogirl", "Metal", "Soldat", "Raper", "Footfan", "Anime", "Komper" };
		GameCanvas.lowQuality = false;
	}
}
