/*
 * Drives the whole game from one canvas. A thread made by start() runs a fixed-rate loop: it swaps
 * in any scene queued by setScene, paints synchronously, runs updateFrame, then clears the
 * one-frame key edges. Screens change through onEvent messages, which load resource packs, build
 * splash, menu and level scenes, and move the canvas between boot, loading, story page, pause and
 * scene states; in the scene state, painting and updates go to the current Scene. Key events
 * become bit masks in static fields that the loop and scenes read. Text is drawn from a bitmap
 * font strip, settings are kept in a record store, and static helpers run one prioritised sound
 * player.
 */
package app.resources;

import com.nokia.mid.ui.FullCanvas;

import dnd.DND;
import dnd.Hero;
import dnd.GameWorld;
import dnd.MainMenuScreen;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable, EventListener {
	
	/**
	 * Set by the constructor, so code without a reference, such as SplashScreen, reaches the
	 * canvas through it.
	 */
	public static GameCanvas instance;
	public static ResourceLoader resources;
	/**
	 * Each key is its own bit, so several held keys can share keyMask. keyCodeToMask only ever
	 * yields the four directions, fire, the two soft keys, KEY_NUM1 and KEY_NUM7.
	 */
	public final static int
		KEY_NONE = 0,
		KEY_UP = 1,
		KEY_DOWN = 2,
		KEY_LEFT = 4,
		KEY_RIGHT = 8,
		KEY_FIRE = 16,
		KEY_SOFT_LEFT = 32,
		KEY_SOFT_RIGHT = 64,
		KEY_NUM1 = 128,
		KEY_NUM2 = 256,
		KEY_NUM3 = 512,
		KEY_NUM4 = 1024,
		KEY_NUM5 = 2048,
		KEY_NUM6 = 4096,
		KEY_NUM7 = 8192,
		KEY_NUM8 = 16384,
		KEY_NUM9 = 32768,
		KEY_NUM0 = 65536,
		KEY_STAR = 131072,
		KEY_POUND = 262144;
	/**
	 * Message codes passed to onEvent; a code with no case there falls through the switch and does
	 * nothing.
	 */
	public final static int
		MSG_REPAINT = 0,
		MSG_EXIT = 1,
		MSG_PAUSE = 2,
		MSG_RESUME = 3,
		MSG_SHOW_SPLASH = 4,
		MSG_SHOW_MENU = 5,
		MSG_SHOW_LEVEL = 6,
		MSG_SPRITE_TIMER = 7,
		MSG_LOAD_LEVEL = 8,
		MSG_SPLASH_DONE = 9,
		MSG_HERO_DIED = 10,
		MSG_QUIT_TO_MENU = 11,
		MSG_GAME_END = 12,
		MSG_SPAWN_MINIONS = 13,
		MSG_BACK = 14,
		MSG_START_LEVEL = 15,
		MSG_QUIT = 16,
		MSG_TRANSITION = 17,
		MSG_START = 18;
	/**
	 * Pairs of (x offset, width) for slices of the pause-menu image strip. paint uses pair 3
	 * (72,49) for resume, pair 7 (206,32) for the sound label, pair 0 (0,14) or pair 5 (146,19)
	 * for the sound state, and pair 2 (49,23) for quit.
	 */
	public static final int[] ICON_METRICS = {0, 14, 6, 50, 49, 23, 72, 49, 121, 25, 146, 19, 165, 41, 206, 32};
	/**
	 * Pause-menu row: 0 resume, 1 sound, 2 quit. updateFrame keeps it in 0..2, and entering pause
	 * resets it to 0.
	 */
	public static short selectedItem = 0;
	public static final int HIGHLIGHT_COLOR = 0xFDEA75;
	/**
	 * The loop in run continues only while this is non-null, so stop() ends it at the next check.
	 */
	private Thread thread;
	public static final int SCREEN_WIDTH = 176;
	public static final int SCREEN_HEIGHT = 208;
	private long frameTime;
	public static Random random;
	/**
	 * scene is what the loop paints and updates; pendingScene holds a scene queued by setScene
	 * until the next frame starts.
	 */
	private Scene scene;
	private Scene pendingScene;
	/**
	 * Bytes are stage, lives, health, weapon kind, primary shots, secondary shots and the sound
	 * flag. These defaults stay in use until loadState or saveState replaces the array.
	 */
	public byte[] saveData = {0, 9, 73, 1, 0, 4, (byte)(soundOn ? 1 : 0)};
	public boolean loaded = false;
	public Hero hero;
	public static final int DEFAULT_SLOT = 9;
	private boolean sceneChanged = false;
	public int lastKey;
	public int counter = 0;
	/**
	 * Decremented on each death; the hero respawns while the result is still >= 0, so 1 gives one
	 * more try and 0 ends the run.
	 */
	public int remainingLives;
	private String message;
	protected MIDlet midlet;
	public static final short STATE_BOOT = 0;
	public static final short STATE_LOADING = 1;
	public static final short STATE_STORY_PAGE = 2;
	public static final short STATE_PAUSED = 4;
	public static final short STATE_HALTED = 5;
	public static final short STATE_SCENE = 6;
	public static final short STATE_BLANK = 7;
	/**
	 * previousState is overwritten on every setState call, and MSG_RESUME restores it.
	 */
	private short state = STATE_BLANK;
	private short previousState = STATE_BLANK;
	/**
	 * keyMask holds the keys currently down. keyDown and keyUp hold only the last press and
	 * release, and run clears both after every frame, so each edge is seen for one frame.
	 */
	public static int keyMask = 0;
	public static int keyDown = 0;
	public static int keyUp = 0;
	private static Player currentPlayer = null;
	/**
	 * 99 means no player. A new sound replaces the current one only when its priority value is <=
	 * currentPriority.
	 */
	private static int currentPriority = 99;
	public static boolean soundOn = true;
	/**
	 * Set when the splash ends if the media API class is missing; every sound helper then returns
	 * at once.
	 */
	public static boolean soundUnavailable = false;
	/**
	 * Copy of resources.progress used as the fill width, in pixels, of the progress bar.
	 */
	protected int progress = 0;
	public static String loadingText;
	private MainMenuScreen menuScene;
	private GameWorld levelScene;
	private SplashScreen splashScene;
	public int stage = 0;
	/**
	 * Stage whose packs are loaded. The initial -1 forces a load for the first level, and
	 * MSG_START_LEVEL updates it.
	 */
	public int lastStage = -1;
	/**
	 * Pages 1..5 belong to stages 0..4. Text is wrapped with wrapText and drawn with the bitmap
	 * font, which upper-cases each character.
	 */
	public static String[] STORY_PAGES = {
		"Since the day when Earth first established contact with extra-terrestrial civilizations" +
		" many things have changed... Several settlements were created where earth and extra-terrestrial " +
		"specialists could study each other`s customs and traditions. Both civilizations were happy with the " +
		"cooperation and were making plans for the future. Yet in a month something went wrong. Bersville " +
		"settlement suddenly stopped all communication with the outer world. Then twelve other settlements " +
		"went silent too. The Aliens also suddenly ceased answering the inquiries. " +
		"The world was waiting... waiting for the unknown... The patrol unit sent to Bersville " +
		"for investigation was attacked from earth...",

		"10:32 I`ve just woken up from a powerful jolt. Trying to get in touch with the Center. The radio " +
		"is silent and the capsule`s computer system is broken. Looks like I have to get to the village " +
		"by foot. There`s just a couple of miles till Bersville. Maybe I can find all the answers there...",

		"11:57 It`s all been so strange here. The first alien I met attacked me. I am not quite sure about " +
		"their friendliness anymore. Everything around is very weird and unknown. I don`t understand why " +
		"the Worm was manipulating the robot. Is that a bad dream? I`m getting close to the village...",

		"12:38 The radio is still silent! Looks like the whole village was slaughtered... " +
		"The few people left alive didn`t tell me anything... All I could find out was that there is some kind of " +
		"a bunker on the outskirts of the village. I`m heading there...",

		"13:21 horrible place. My watch has stopped several times then started working again. What`s going on? " +
		"I think I now know the answer - this is an invasion! The aliens deceived us. But who`s that worm running a robot...",

		"12:00 The time on my watch goes back. this place is very strange. I need help. and what`s up with this damn " +
		"radio... I see the elevator... It should lead me to the landing ground... I can hear the sounds of the gears and " +
		"the aliens talking... Now it`s time to learn all the answers!"
	};
	/**
	 * One flag per stage, set when its story page is dismissed; after that, MSG_SHOW_LEVEL starts
	 * the level without the page.
	 */
	private boolean[] stageRead = {false, false, false, false, false};
	private String[] pageLines;
	/**
	 * Index of the first visible story line; it moves in steps of 18, the number of lines a page
	 * shows.
	 */
	private int pageOffset;
	public Image backButton;
	public Image nextButton;
	/**
	 * A character's position in this string is its glyph number; it indexes pairs in GLYPH_WIDTHS.
	 */
	public final String GLYPHS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ.:!?/+-`";
	/**
	 * Pairs of (x in the font strip, width) per glyph; 44 pairs, one per GLYPHS character. For
	 * example, 'A' is glyph 10, read from entries 20 and 21: x 48, width 5.
	 */
	private static final short[] GLYPH_WIDTHS = {0, 5, 5, 3, 8, 5, 13, 5, 18, 5, 23, 5, 28, 5, 33, 5, 38, 5, 43, 5, 48, 5, 53, 5, 58, 5, 63, 5, 68, 5, 73, 5, 78, 5, 83, 5, 86, 2, 88, 5,  93, 5, 98, 5, 103, 7, 108, 6, 114, 5, 119, 5, 124, 5, 129, 5, 134, 5, 139, 6, 145, 5, 150, 5, 155, 7, 162, 5, 167, 5, 172, 5, 101, 2, 177, 2, 179, 2, 181, 6, 187, 5, 192, 6, 196, 5, 201, 2,};

	/**
	 * The loop does not run until start() is called.
	 */
	public GameCanvas(MIDlet midlet) {
		instance = this;
		this.midlet = midlet;
		resources = new ResourceLoader();
	}

	public void onEvent(int msg, Object caller) {
		switch (msg) {
		  case MSG_REPAINT:
			// Repaints only when the loader's progress has changed, so a callback that does not
			// move the bar costs no redraw.
			if(progress != resources.progress) {
				progress = resources.progress;
				repaint();
				serviceRepaints();
			}
			break;
		  case MSG_EXIT:
			// Ends the frame loop before the game exits.
			stop();
			DND.exitGame();
			break;
		  case MSG_PAUSE:
			if(state != STATE_PAUSED) {
				selectedItem = 0;
				setState(STATE_PAUSED);
				stopSound();
			}
			break;
		  case MSG_RESUME:
			setState(previousState);
			break;
		  case MSG_SHOW_SPLASH:
			loadingText = "LOADING";
			resources.totalSize = 116285;
			// The blank state paints nothing while the splash packs load.
			setState(STATE_BLANK);
			random = new Random(System.currentTimeMillis());
			resources.loadTempImages(this, "pack1.c");
			resources.loadTempImages(this, "prototypes.c");
			splashScene = new SplashScreen(2, 205);
			setScene(splashScene);
			setState(STATE_SCENE);
			// loadState may replace saveData with the stored record; byte 6 of whatever saveData
			// then holds sets soundOn.
			loadState();
			if(saveData[6] != 0) {
				soundOn = true;
			} else {
				soundOn = false;
			}
			break;
		  case MSG_SHOW_MENU:
			resources.loadTempImages(this, "shared.c");
			resources.loadTempImages(this, "levels.c");
			resources.loadTempImages(this, "menu.c");
			nextButton = ResourceLoader.getImage(ResourceLoader.getIntArray(350)[8]);
			backButton = ResourceLoader.getImage(ResourceLoader.getIntArray(351)[8]);
			menuScene = new MainMenuScreen(5);
			setScene(menuScene);
			setState(STATE_SCENE);
			// Splash images are dropped only after the menu scene is queued.
			if(splashScene != null) {
				splashScene.image = null;
				splashScene.logoImage = null;
				splashScene = null;
			}
			break;
		  // Both messages require caller to be a Sprite, because handleGameMessage casts it.
		  case MSG_SPAWN_MINIONS:
		  case MSG_SPRITE_TIMER:
			handleGameMessage(msg, caller);
			break;
		  case MSG_SHOW_LEVEL:
			stopSound();
			setState(STATE_LOADING);
			// Both earlier scenes are disposed before any loading, so only the new level is kept.
			if(menuScene != null) {
				menuScene.dispose();
				menuScene = null;
			}
			if(levelScene != null) {
				levelScene.dispose();
				levelScene = null;
			}			
			// Passed to GameWorld as its third argument: 6 for every stage except 3 and 4, which
			// get -1.
			int type = stage != 3 && stage != 4 ? 6 : -1;
			//Reload resources when the stage changes
			if(stage != lastStage) {
				// clearTemp drops every temporary pack, so shared.c is reloaded after the stage
				// pack. Progress counters restart at zero so the bar starts empty.
				resources.clearTemp();
				resources.progress = 0;
				resources.loadedSize = 0;
				switch (stage) {
				  case 0:
					resources.totalSize = 101388;
					resources.loadTempImages(this, "pack2.c");
					break;
				  case 1:
					resources.totalSize = 84474;
					resources.loadTempImages(this, "pack3.c");
					break;
				  case 2:
					resources.totalSize = 141051;
					resources.loadTempImages(this, "pack4.c");
					break;
				  case 3:
					resources.totalSize = 132253;
					resources.loadTempImages(this, "pack5.c");
					break;
				  case 4:
					resources.totalSize = 71704;
					resources.loadTempImages(this, "pack6.c");
				}
				resources.loadTempImages(this, "shared.c");
			}
			if(!stageRead[stage]) {
				// STORY_PAGES[0] is the intro, so stage n uses page n + 1. The level starts from
				// MSG_START_LEVEL.
				pageLines = wrapText(STORY_PAGES[stage + 1], SCREEN_WIDTH);
				pageOffset = 0;
				setState(STATE_STORY_PAGE);
				// In both branches the level is built while the story page or loading screen
				// shows; only the else branch starts it at once.
				levelScene = new GameWorld(stage, this, (short)type);
			} else {
				levelScene = new GameWorld(stage, this, (short)type);
				onEvent(MSG_START_LEVEL, null);
			}
			break;
		  case MSG_SPLASH_DONE:
			// Until this runs, soundUnavailable is false and the splash may still call the sound
			// helpers.
			soundUnavailable = !isMediaSupported();
			resources.loadImages(this, "trns.c");
			break;
		  case MSG_HERO_DIED:
			// With a life left, the player respawns at hero.savedX/savedY. Otherwise it returns to
			// menu screen 4 and discards the hero.
			if(--remainingLives >= 0) {
				hero.reset();
				levelScene.placeHero(hero, hero.savedX, hero.savedY);
			} else {
				stopSound();
				// The boot screen shows loadingText and the bar while menu.c loads.
				setState(STATE_BOOT);
				resources.loadTempImages(null, "menu.c");
				menuScene = new MainMenuScreen(4);
				setScene(menuScene);
				// With no hero, a later saveState keeps bytes 0..5 as they were.
				hero = null;
				setState(STATE_SCENE);
			}
			break;
		  case MSG_QUIT_TO_MENU:
			stopSound();
			setState(STATE_BOOT);
			if(levelScene != null) {
				levelScene.dispose();
				levelScene = null;
			}
			resources.loadTempImages(null, "menu.c");
			menuScene = new MainMenuScreen(0);
			setScene(menuScene);
			setState(STATE_SCENE);
			break;
		  case MSG_GAME_END:
			stopSound();
			// Only stage is reset; lastStage keeps its value, so the next level load compares
			// against it.
			stage = 0;
			setState(STATE_BOOT);
			resources.loadTempImages(null, "menu.c");
			menuScene = new MainMenuScreen(3);
			setScene(menuScene);
			setState(STATE_SCENE);
			break;
		  case MSG_START_LEVEL:
			// The story page state is not used after this, so its lines can be released.
			pageLines = null;
			levelScene.onShow();
			// All key state is cleared so the key that dismissed the story page does not reach the
			// level.
			keyMask = KEY_NONE;
			keyDown = KEY_NONE;
			keyUp = KEY_NONE;
			setScene(levelScene);
			// Replaying the same stage then skips the pack reload in MSG_SHOW_LEVEL.
			lastStage = stage;
			setState(STATE_SCENE);
			break;
		}
	}

	/**
	 * Any state other than STATE_SCENE resets progress and paints synchronously, so the new screen
	 * is visible before the loading calls that follow. STATE_SCENE is drawn by the frame loop
	 * through the scene.
	 */
	public void setState(short state) {
		// Calling setState twice in a row loses the first previous state, so resume only returns
		// one step.
		previousState = this.state;
		this.state = state;
		if(state != STATE_SCENE) {
			progress = 0;
			repaint();
			serviceRepaints();
		}
	}
	
	/**
	 * The outline spans x 33..136 and y 196..202; the fill starts at x 35 and is 3 pixels tall,
	 * with width equal to progress.
	 */
	public void drawProgressBar(Graphics g, int progress) {
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setColor(0xFFFF99);
		g.drawRect(33, 196, 103, 6);
		g.fillRect(35, 198, progress, 3);
	}

	public void paint(javax.microedition.lcdui.Graphics g) {
		switch (state) {
		  case STATE_BOOT:
			g.setColor(0x000000);
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			// The boot screen adds text only when loadingText is set. For example, "LOADING"
			// measures 40 pixels, so centred on 88 it starts at x 68.
			if(loadingText != null) {
				drawText(g, loadingText, 88, 104, Graphics.HCENTER);				
			}
			drawProgressBar(g, progress);
			break;
		  case STATE_LOADING:
			g.setColor(0x000000);
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			drawText(g, "LOADING...", 88, 104, Graphics.HCENTER);
			drawProgressBar(g, progress);
			break;
		  case STATE_STORY_PAGE:
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			g.setColor(0);
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			// At most 18 lines, 10 pixels apart from y 4, so the last row starts at y 174, above
			// the buttons.
			drawLines(g, pageLines, 0, 4, Graphics.LEFT, Graphics.TOP, pageOffset, 18);
			// drawGlyphs leaves the clip narrowed to the last glyph, so it is reset before the
			// buttons.
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			// The next button appears only when lines remain past this page.
			if(pageOffset + 18 < pageLines.length) {
				g.drawImage(nextButton, SCREEN_WIDTH - 1,
					SCREEN_HEIGHT - 1, Graphics.BOTTOM | Graphics.RIGHT);
			}
			g.drawImage(backButton, 1, SCREEN_HEIGHT - 1, Graphics.BOTTOM | Graphics.LEFT);
			break;
		  case STATE_HALTED:
		  case STATE_BLANK:
			break;
		  case STATE_PAUSED:
			g.setColor(0x4C4C4C);
			g.fillRect(45, 76, 88, 41);
			g.setColor(0);
			//Border
			g.drawLine(44, 77, 44, 77 + 38);
			g.drawLine(44 + 89, 77, 44 + 89, 77 + 38);
			g.drawLine(45, 76, 132, 76);
			g.drawLine(45, 116, 132, 116);
			Image font = ResourceLoader.getImage(ResourceLoader.getIntArray(734)[8]);
			if(font != null) {
				final int charSpacing = 2;
				int charHeight = font.getHeight();
				//Selection
				g.setColor(HIGHLIGHT_COLOR);
				// Rows are 2 + charHeight apart, starting at 78. With charHeight 10 they fall at
				// 78, 90 and 102, which line up with the items drawn at 79, 91 and 103.
				g.fillRect(45, 78 + (2 + charHeight) * selectedItem, 88, 2 + charHeight);
				//Resume
				int x = (SCREEN_WIDTH - ICON_METRICS[7]) / 2;
				g.setClip(x, 79, ICON_METRICS[7], charHeight);
				g.drawImage(font, x - ICON_METRICS[6], 79, Graphics.TOP |
					Graphics.LEFT);
				//Sound label followed by its on/off state
				x = (SCREEN_WIDTH - (ICON_METRICS[15] + ICON_METRICS[(soundOn ? 0 : 5) * 2 + 1]) +
					charSpacing) / 2;
				g.setClip(x, 91, ICON_METRICS[15], charHeight);
				g.drawImage(font, x - ICON_METRICS[14], 91,
					Graphics.TOP | Graphics.LEFT);
				x += ICON_METRICS[15] + charSpacing;
				g.setClip(x, 91, ICON_METRICS[(soundOn ? 0 : 5) *
					2 + 1], charHeight);
				g.drawImage(font, x - ICON_METRICS[(soundOn ? 0 : 5) * 2], 91,
					Graphics.TOP | Graphics.LEFT);
				//Quit to menu
				x = (SCREEN_WIDTH - ICON_METRICS[5]) / 2;
				g.setClip(x, 103, ICON_METRICS[5], charHeight);
				g.drawImage(font, x - ICON_METRICS[4], 103,
					Graphics.TOP | Graphics.LEFT);
			}
			break;
		  default:
			// The scene state lands here; the scene is painted only when its clipping flag is set.
			if(scene != null) {
				if(scene.clipping) {
					scene.paint(g, 0, 0);
				}
			}
		}
	}

	private void updateFrame() {
		switch (state) {
		  case STATE_STORY_PAGE:
			if((keyDown & KEY_UP) != 0) {
				pageOffset -= pageOffset < 18 ? pageOffset : 18;
			} else if((keyDown & (KEY_DOWN | KEY_SOFT_RIGHT)) != 0) {
				// Steps forward only when a later page exists. With 40 lines: 0, 18, 36, then it
				// stays at 36, since 54 is not below 40.
				pageOffset += pageOffset + 18 < pageLines.length ? 18 : 0;
			} else if((keyDown & (KEY_FIRE | KEY_SOFT_LEFT)) != 0) {
				keyDown = KEY_NONE;
				stageRead[stage] = true;
				onEvent(MSG_START_LEVEL, null);
			}
			break;
		  case STATE_PAUSED:
			if ((keyDown & KEY_UP) != 0) {
				if (selectedItem > 0) {
					selectedItem--;
				}
			} else if ((keyDown & KEY_DOWN) != 0) {
				if (selectedItem < 2) {
					selectedItem++;
				}
			} else if ((keyDown & KEY_FIRE) != 0) {
				//Perform selection
				switch (selectedItem) {
				  case 1:
					// Toggling changes only the flag; playback was already stopped when the game
					// paused.
					if(!soundUnavailable) {
						soundOn = !soundOn;
					}
					break;
				  case 2:
					onEvent(MSG_QUIT_TO_MENU, this);
					break;
				  default:
					  this.onEvent(MSG_RESUME, this);
					  // Clears keys so the fire press that resumed is not seen by the scene.
					  keyMask = 0;
					  keyDown = 0;
				}
			}
			break;
		  default:
			// Every state other than story page and pause comes here, so the current scene keeps
			// updating even while a loading or boot screen is painted.
			if(scene != null) {
				scene.applyChanges();
			}
		}
	}
	
	/**
	 * Only records the request. run swaps it in at the start of the next frame, so the scene never
	 * changes between the paint and update of one frame.
	 */
	public synchronized void setScene(Scene scene) {
		pendingScene = scene;
		sceneChanged = true;
	}

	public final void run() {
		long startTime;
		Thread current;
		try {
			while(thread != null) {
				startTime = System.currentTimeMillis();
				// The queued scene is adopted only here, before painting, so a whole frame uses
				// one scene.
				if(sceneChanged) {
					scene = pendingScene;
					sceneChanged = false;
				}
				//Render
				repaint();
				serviceRepaints();
				//Update game
				updateFrame();
				// Cleared after the update, so a press or release counts for one frame; keyMask
				// keeps held keys.
				keyUp = KEY_NONE;
				keyDown = KEY_NONE;
				//Wait
				frameTime = System.currentTimeMillis() - startTime;
				if (frameTime < Scene.FRAME_DELAY) {
					current = thread;
					Thread.sleep(Scene.FRAME_DELAY - frameTime);
				}
			}
		} catch (Exception e) {
			// Any exception ends the loop. STATE_HALTED paints nothing, so the screen is left
			// blank.
			e.printStackTrace();
			scene = null;
			resources = null;
			System.gc();
			state = STATE_HALTED;
			repaint();
			serviceRepaints();
			stop();
		}
	}

	/**
	 * Each call creates and starts a new loop thread.
	 */
	public void start() {
		thread = new Thread(this);
		thread.start();
	}
	
	public void stop() {
		thread = null;
	}
	
	/**
	 * The platform calls this when the canvas is hidden; it pauses the game and stops sound.
	 */
	public void hideNotify() {
		onEvent(MSG_PAUSE, this);
	}

	/**
	 * Returns to the state held before the last setState.
	 */
	public void onShow() {
		onEvent(MSG_RESUME, this);
	}
	
	/**
	 * Arrow keys and the number keys 2, 4, 6, 8 and 5 share the direction and fire bits. Only 1
	 * and 7 map to number bits, and any unmapped code gives KEY_NONE.
	 */
	private int keyCodeToMask(int code) {
		int action = 0;
		switch (code) {
		  case FullCanvas.KEY_UP_ARROW:
		  case '2':
			action = KEY_UP;
			break;
		  case FullCanvas.KEY_DOWN_ARROW:
		  case '8':
			action = KEY_DOWN;
			break;
		  case FullCanvas.KEY_LEFT_ARROW:
		  case '4':
			action = KEY_LEFT;
			break;
		  case FullCanvas.KEY_RIGHT_ARROW:
		  case '6':
			action = KEY_RIGHT;
			break;
		  case FullCanvas.KEY_SOFTKEY3:
		  case '5':
			action = KEY_FIRE;
			break;
		  case FullCanvas.KEY_SOFTKEY1:
			action = KEY_SOFT_LEFT;
			break;
		  case FullCanvas.KEY_SOFTKEY2:
			action = KEY_SOFT_RIGHT;
			break;
		  case '1':
			action = KEY_NUM1;
			break;
		  case '7':
			action = KEY_NUM7;
			break;
		}
		return action;
	}

	public void keyPressed(int code) {
		int action = keyCodeToMask(code);
		// A new direction clears its opposite, so keyMask never holds up and down, or left and
		// right, from two presses.
		switch (action) {
		  case KEY_UP:
			keyMask &= ~KEY_DOWN;
			break;
		  case KEY_DOWN:
			keyMask &= ~KEY_UP;
			break;
		  case KEY_LEFT:
			keyMask &= ~KEY_RIGHT;
			break;
		  case KEY_RIGHT:
			keyMask &= ~KEY_LEFT;
			break;
		}
		keyMask |= action;
		// Assigned, not OR'd, so with two presses in one frame only the last is seen.
		keyDown = action;
	}

	public void keyReleased(int code) {
		int action = keyCodeToMask(code);
		keyMask &= ~action;
		// The action's bit is cleared, even if a newer press of the same action set it.
		keyUp = action;
	}

	public void keyRepeated(int code) {
		int action = keyCodeToMask(code);
		// Restores the held bit without creating a new keyDown edge.
		keyMask |= action;
	}
	
	/**
	 * msg is not consulted; the branch comes from the sprite's animMode. Mode 6 with type 700
	 * moves the hero to the sprite and removes it. Mode 9 replaces the sprite with a new object of
	 * its type at the same spot.
	 */
	private void handleGameMessage(int msg, Object caller) {
		Sprite sprite = (Sprite)caller;
		switch (sprite.animMode) {
		  case 6:
			switch (sprite.type) {
			  case 700:
				levelScene.placeHero(hero, sprite.x, sprite.y);
				levelScene.removeSprite(sprite);
			}
			break;
		  case 9:
			levelScene.addSprite(levelScene.createObject(sprite.type, sprite.x, sprite.y));
			levelScene.removeSprite(sprite);
		}
	}
	
	/**
	 * Draws up to <code>charsPerLine</code> lines of text from an array of
	 * strings.
	 * 
	 * @param g The graphics to draw on
	 * @param lines The lines of text
	 * @param x The x coordinate of the starting point
	 * @param y The y coordinate of the starting point
	 * @param offsetX Horizontal anchor passed on to each line
	 * @param offsetY Vertical anchor; VCENTER centres the block on y
	 * @param startLine Index of the first line to be drawn
	 * @param charsPerLine Maximum number of lines to be drawn
	 */
	public void drawLines(Graphics g, String[] lines, int x, int y,
		int offsetX, int offsetY, int startLine, int charsPerLine) {
		// Clamps the count to the lines left; 40 lines from start 36 with a limit of 18 draws 4.
		if(lines.length < startLine + charsPerLine) {
			charsPerLine = lines.length - startLine;
		}
		if(offsetY == Graphics.VCENTER) {
			// Raises y by half the block, e.g. 20 pixels for 4 lines of 10.
			y -= (charsPerLine * 10) / 2;
		}
		for(int i = startLine; i < startLine + charsPerLine; i++) {
			drawText(g, lines[i], x, y, offsetX);
			y += 10;
		}
	}
	
	/**
	 * Greedy wrap. Each word is measured without its spaces, a 4-pixel gap (the space advance) is
	 * added between words on a line, and a word that would pass width ends the line.
	 */
	public final String[] wrapText(String string, int width) {
		int cursor = 0;
		int lineLength = 0;
		int lastSpace = 0;
		int whitespace = 4;
		boolean newLine = true;
		Vector wrapped = new Vector();
		String next;
		while((next = nextWordEnd(string, cursor)) != null) {
			int nextLength = measureText(charIndices(next.trim()));
			//Break lines
			if(lineLength + nextLength + (newLine ? 0 : whitespace) <= width) {
				lineLength += nextLength + (newLine ? 0 : whitespace);
				cursor += next.length();
				newLine = false;
			} else {
				// The line runs from lastSpace up to the space before the word that did not fit;
				// cursor++ skips that space so the next line starts at the word.
				wrapped.addElement(string.substring(lastSpace, cursor));
				cursor++;
				lastSpace = cursor;
				lineLength = 0;
				newLine = true;
			}
		}
		String[] lines = new String[wrapped.size()];
		wrapped.copyInto(lines);
		wrapped = null;
		return lines;
	}
	
	/**
	 * The search starts at start + 1, so when start is a space the word keeps it as a leading
	 * character. A start past the end throws inside the try, and the method returns null.
	 */
	private String nextWordEnd(String string, int start) {
		String word = null;
		try {
			int end = string.indexOf(" ", start + 1);
			if(end != -1) {
				word = string.substring(start, end);
			} else {
				word = string.substring(start);
			}
		} catch (Exception e) {}
		return word;
	}
	
	public void drawText(Graphics g, String string, int x, int y, int anchor) {
		// Element 8 of resource array 320 names the font strip, as element 8 does for the other
		// images in this file.
		Image font = ResourceLoader.getImage(ResourceLoader.getIntArray(320)[8]);
		int[] indices = charIndices(string);
		switch(anchor) {
		  case Graphics.HCENTER:
			// Only HCENTER moves x; any other anchor uses x as the left edge.
			x -= measureText(indices) / 2;
		}
		drawGlyphs(g, font, indices, x, y);
	}
	
	private int[] charIndices(String string) {
		int[] indices = new int[string.length()];
		// Letters are upper-cased first. Any character not in GLYPHS, space included, maps to -1.
		string = string.toUpperCase();
		for(int i = 0; i < string.length(); i++) {
			indices[i] = GLYPHS.indexOf(String.valueOf(string.charAt(i)));
		}
		return indices;
	}
	
	/**
	 * Each glyph is clipped to width by 8 pixels at (x, y), with the strip shifted left by the
	 * glyph's x; the pen then moves width + 1. An index of -1 only moves 4 pixels. The clip is
	 * left set.
	 */
	private void drawGlyphs(Graphics g, Image font, int[] glyphIndices, int x, int y) {
		for(int i = 0; i < glyphIndices.length; i++) {
			//Space
			if(glyphIndices[i] == -1) {
				x += 4;
			} else {
				short startX = GLYPH_WIDTHS[glyphIndices[i] * 2];
				short width = GLYPH_WIDTHS[glyphIndices[i] * 2 + 1];
				g.setClip(x, y, width, 8);
				g.drawImage(font, x - startX, y, Graphics.TOP | Graphics.LEFT);
				x += width + 1;
			}
		}
	}
	
	/**
	 * Uses the same advance rule as drawGlyphs, so the measured width matches what is drawn.
	 */
	private int measureText(int[] glyphIndices) {
		int length = 0;
		for(int i = 0; i < glyphIndices.length; i++) {
			//Space
			if(glyphIndices[i] == -1) {
				length += 4;
			} else {
				length += GLYPH_WIDTHS[glyphIndices[i] * 2 + 1] + 1;
			}
		}
		return length;
	}
	
	/**
	 * With no hero, bytes 0..5 keep the values already held. One record is kept under id 1 and
	 * overwritten once it exists. Failures are silently ignored.
	 */
	public final void saveState() {
		if (hero != null) {
			saveData = new byte[7];
			saveData[0] = (byte) stage;
			saveData[1] = (byte) remainingLives;
			saveData[2] = (byte) hero.health;
			saveData[3] = (byte) hero.weapon.kind;
			saveData[4] = (byte) hero.weapon.shotsLeft;
			saveData[5] = (byte) hero.secondaryWeapon.shotsLeft;
		}
		// The sound flag is written even when no hero exists.
		saveData[6] = (byte) (soundOn ? 1 : 0);

		try {
			RecordStore store = RecordStore.openRecordStore("DND", true);
			// Any existing record means id 1 is overwritten; otherwise the first record is added.
			if (store.getNumRecords() > 0) {
				store.setRecord(1, saveData, 0, saveData.length);
			} else {
				store.addRecord(saveData, 0, saveData.length);
			}
			store.closeRecordStore();
			store = null;
		} catch (Exception e) {}
	}

	public final void loadState() {
		byte[] data = null;
		RecordStore store;
		try {
			// The store is created if missing; getRecord(1) then throws, and saveData keeps its
			// current value.
			store = RecordStore.openRecordStore("DND", true);
			try {
				data = store.getRecord(1);
			} finally {
				// Closes the store even when the read fails.
				store.closeRecordStore();
			}
			store = null;
			saveData = data;
		} catch (Exception e) {}
	}
	
	private static final boolean isMediaSupported() {
		try {
			// Probes for the media API by class lookup; no player is created.
			Class.forName("javax.microedition.media.Manager");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static final void playSound(int id, boolean looping, int volume) {
		if(soundUnavailable || !soundOn) {
			return;
		}
		// Element 3 of the sound's array is its priority.
		int[] data = GameCanvas.resources.getIntArray(id);
		//Sound not found
		if(data == null) {
			return;
		}
		Player sound = GameCanvas.resources.getPlayer(id);
		if(currentPlayer != null) {
			// A player back in PREFETCHED is not playing, so it is cleared and currentPriority
			// returns to 99.
			if(currentPlayer.getState() == Player.PREFETCHED) {
				stopSound();
			}
		}
		// A lower or equal value wins. For example, with current 3, a new 2 plays; with current 1,
		// a new 2 is skipped.
		if(currentPlayer == null || currentPriority >= data[3]) {
			// Two priority-2 sounds never cut each other off.
			if(currentPriority == 2 && data[3] == 2) {
				return;
			}
			try {
				if(sound != null) {
					stopSound();
					currentPlayer = sound;
					currentPriority = data[3];
					if(looping) {
						// A loop count of -1 repeats until stopped.
						currentPlayer.setLoopCount(-1);
					}
					if(currentPlayer.getState() != Player.PREFETCHED) {
						sound.prefetch();
					}
					// Rewinds so a reused player starts from the beginning.
					currentPlayer.setMediaTime(0);
					currentPlayer.start();
					((VolumeControl)currentPlayer.getControl(
						"VolumeControl")).setLevel(volume);
				}
			} catch (Exception e) {}
		}
	}
	
	public static final void stopSound() {
		if(soundUnavailable) {
			return;
		}
		if(currentPlayer != null) {
			try {
				// If stop() throws, currentPlayer and the priority are left as they were.
				currentPlayer.stop();
				currentPlayer = null;
				currentPriority = 99;
			} catch(Exception e) {}
		} 
	}
	
	public static final void prefetchSound(int id) {
		if(soundUnavailable || !soundOn) {
			return;
		}
		try {
			GameCanvas.resources.getPlayer(id).prefetch();
		} catch (Exception e) {}
	}
	
	/**
	 * Frees the player's resources without closing it, so the id can be prefetched again.
	 */
	public static final void releaseSound(int id) {
		if(soundUnavailable) {
			return;
		}
		try {
			GameCanvas.resources.getPlayer(id).deallocate();
		} catch (Exception e) {}
	}
	
	/**
	 * Deallocates and closes the player; any failure is ignored.
	 */
	public static final void closeSound(int id) {
		if(soundUnavailable) {
			return;
		}
		try {
			Player player = GameCanvas.resources.getPlayer(id);
			player.deallocate();
			player.close();
		} catch (Exception e) {}
	}
}
