package dnd;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import javax.microedition.rms.RecordStore;

import static org.junit.Assert.assertTrue;

import app.resources.GameCanvas;
import app.resources.Scene;

/**
 * Runs DND in MicroEmulator inside the test JVM, headless, with in-memory RMS. Every repaint is
 * painted into a 176 x 208 image, so tests see what the player sees and can count frames.
 */
public class Emulator {
	public static final BufferedImage screen = new BufferedImage(176, 208, BufferedImage.TYPE_INT_RGB);
	private static volatile int frames;
	/** Each new colour at the centre of the screen, in the order the player saw them. */
	public static final java.util.List<Integer> centre = new java.util.concurrent.CopyOnWriteArrayList<>();
	private static Common emulator;

	private static final DisplayComponent display = new DisplayComponent() {
		public void addDisplayRepaintListener(DisplayRepaintListener l) {
		}

		public void removeDisplayRepaintListener(DisplayRepaintListener l) {
		}

		public MutableImage getDisplayImage() {
			return null;
		}

		public void repaintRequest(int x, int y, int w, int h) {
			synchronized (screen) {
				Graphics g = screen.getGraphics();
				((J2SEDeviceDisplay) context.getDeviceDisplay()).paintDisplayable(g, x, y, w, h);
				g.dispose();
				int c = screen.getRGB(88, 104) & 0xFFFFFF;
				if (centre.isEmpty() || centre.get(centre.size() - 1) != c)
					centre.add(c);
			}
			frames++;
		}
	};

	private static final EmulatorContext context = new EmulatorContext() {
		private final InputMethod input = new J2SEInputMethod();
		private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
		private final FontManager fonts = new J2SEFontManager();

		public DisplayComponent getDisplayComponent() {
			return display;
		}

		public InputMethod getDeviceInputMethod() {
			return input;
		}

		public DeviceDisplay getDeviceDisplay() {
			return deviceDisplay;
		}

		public FontManager getDeviceFontManager() {
			return fonts;
		}

		public InputStream getResourceAsStream(String name) {
			return Emulator.class.getResourceAsStream(name);
		}

		public boolean platformRequest(String url) {
			return false;
		}
	};

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
		SOFT_RIGHT = -7;
	public static final int TEXT = 0xF0F0F0, MENU = 0x503070, HUD = 0x404040, BOX = 0x4C4C4C;

	/**
	 * Starts the MIDlet afresh on an empty record store, or on the given saved record, the way
	 * the device starts it, and waits for the intro story. Frames run as fast as the machine
	 * runs them.
	 */
	public static synchronized void restart(byte[] record) throws Exception {
		System.setProperty("java.awt.headless", "true");
		Scene.FRAME_DELAY = 1;
		boolean first = emulator == null;
		if (first) {
			emulator = new Common(context);
			emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader",
				"system", "dnd.DND")), new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		} else if (GameCanvas.instance != null) {
			GameCanvas.instance.stop();
			sleep(100);
		}
		try {
			RecordStore.deleteRecordStore("DND");
		} catch (Exception e) {
		}
		if (record != null) {
			RecordStore store = RecordStore.openRecordStore("DND", true);
			store.addRecord(record, 0, record.length);
			store.closeRecordStore();
		}
		GameCanvas.soundOn = true;
		centre.clear();
		GameCanvas.keyMask = GameCanvas.keyDown = GameCanvas.keyUp = 0;
		if (first || DND.instance == null) {
			emulator.initMIDlet(true);
		} else {
			// A fresh start, not a resume: the MIDlet drops its canvas first.
			java.lang.reflect.Field canvas = DND.class.getDeclaredField("canvas");
			canvas.setAccessible(true);
			canvas.set(DND.instance, null);
			DND.instance.startApp();
		}
		waitFor("the intro story", () -> screen().equals("story"));
		GameCanvas.random = new java.util.Random(1);
	}

	/** Intro story, then fire: the main menu. */
	public static void toMenu(byte[] record) throws Exception {
		restart(record);
		press(FIRE);
		waitFor("the menu", () -> screen().equals("menu"));
	}

	/** Start (or Continue with a record), the stage's story page, then fire: the level. */
	public static Hero toLevel(byte[] record) throws Exception {
		toMenu(record);
		press(FIRE);
		waitFor("the stage story", () -> screen().equals("story"));
		press(FIRE);
		waitFor("the hero", () -> GameCanvas.instance.hero != null && screen().equals("level"));
		GameCanvas.random = new java.util.Random(1);
		return GameCanvas.instance.hero;
	}

	/** Which screen the player sees, told from its pixels. */
	public static String screen() {
		if (pixel(2, 30) == MENU)
			return pixel(10, 60) != BOX ? "menu" : pixel(88, 23) == TEXT ? "credits" : "controls";
		if (pixel(100, 4) == HUD)
			return pixel(46, 115) == BOX && pixel(44, 90) == 0 ? "paused" : "level";
		if (pixel(8, 200) == TEXT)
			return "story";
		if (pixel(8, 200) == 0 && pixel(88, 200) == TEXT)
			return pixel(45, 103) == TEXT ? "end" : "gameover";
		return "other";
	}

	/** The units in the level's layer 3, enemies and walls. */
	public static Unit[] units() {
		Object[] all = GameCanvas.instance.hero.scene.layers[3].toArray();
		return Arrays.copyOf(all, all.length, Unit[].class);
	}

	/** The first unit of the class whose x lies within 60 of x. */
	public static Unit unitNear(Class<?> kind, int x) {
		for (Unit u : units())
			if (kind.isInstance(u) && Math.abs(u.x - x) < 60)
				return u;
		return null;
	}

	/** Closes in on the unit, faces it and fires or strikes with key 1 until it dies. */
	public static void fight(Unit enemy) {
		Hero hero = GameCanvas.instance.hero;
		for (int i = 0; i < 1000 && enemy.phase != Unit.PHASE_DEAD; i++) {
			int dx = enemy.x + enemy.width / 2 - hero.x - hero.width / 2;
			int side = dx > 0 ? 1 : -1;
			// Key 1 strikes a unit the hero touches; shots start some 30 pixels ahead and pass
			// over low flyers.
			if (Math.abs(dx) < 14)
				press('1');
			else if (Math.abs(dx) < 40 || Math.abs(dx) > 70 || hero.direction != side)
				hold(side > 0 ? '6' : '4', 1);
			else
				press('1');
		}
		assertTrue("the enemy dies", enemy.phase == Unit.PHASE_DEAD);
	}

	/** Walks until the hero's x passes the target, or a limit of frames. */
	public static void walkTo(int x) {
		Hero hero = GameCanvas.instance.hero;
		int key = hero.x < x ? '6' : '4';
		GameCanvas.instance.keyPressed(key);
		for (int i = 0; i < 2000 && (key == '6' ? hero.x < x : hero.x > x); i++) {
			GameCanvas.instance.keyRepeated(key);
			frames(1);
		}
		GameCanvas.instance.keyReleased(key);
		frames(4);
	}

	public interface Condition {
		boolean holds();
	}

	/** Runs frames until the condition holds; fails after 60 seconds. */
	public static void waitFor(String what, Condition c) {
		long end = System.currentTimeMillis() + 60000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " on " + screen() + ", stage "
					+ (GameCanvas.instance == null ? "-" : "" + GameCanvas.instance.stage));
			sleep(2);
		}
	}

	/** Lets n more frames run. */
	public static void frames(int n) {
		int target = frames + n;
		waitFor(n + " frames", () -> frames >= target);
	}

	/** Presses and releases a key as the device sends it, a few frames apart. */
	public static void press(int code) {
		// A screen can show before the frame that drew it has ended; that frame would drop a
		// key pressed at once.
		frames(2);
		GameCanvas.instance.keyPressed(code);
		frames(3);
		GameCanvas.instance.keyReleased(code);
		frames(3);
	}

	/** Holds a key for n frames. */
	public static void hold(int code, int n) {
		GameCanvas.instance.keyPressed(code);
		for (int i = 0; i < n; i++) {
			GameCanvas.instance.keyRepeated(code);
			frames(1);
		}
		GameCanvas.instance.keyReleased(code);
		frames(3);
	}

	/** The colour the player sees at (x, y). */
	public static int pixel(int x, int y) {
		synchronized (screen) {
			return screen.getRGB(x, y) & 0xFFFFFF;
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
