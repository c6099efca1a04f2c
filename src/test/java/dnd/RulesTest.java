/*
 * Unit tests for the game's rule code, run on live objects after each test returns to the menu and
 * halts the canvas. Scenes and worlds are stepped by hand through applyChanges, and one listener
 * records every event code they raise so tests can count them. Later tests swap fake players into
 * the sound table and load a class anew to reach cases that the frame loop or real files would
 * hide. GameCanvas.instance, its hero and ResourceLoader's tables are static, so tests set the
 * fields they rely on themselves.
 */
package dnd;

import static dnd.Emulator.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import app.resources.Behavior;
import app.resources.EventListener;
import app.resources.GameCanvas;
import app.resources.ResourceLoader;
import app.resources.Scene;
import app.resources.Sprite;

/** The rules the jobs rest on, on the packs the game loaded, with its frame loop stopped. */
public class RulesTest {
	/**
	 * JUnit builds a fresh instance for each test method, so this list starts empty in each test
	 * and events.get(0) is that test's first event.
	 */
	final List<Integer> events = new ArrayList<>();
	final EventListener listener = (code, sender) -> events.add(code);

	@Before
	public void stopAtTheMenu() throws Exception {
		toMenu(null);
		GameCanvas.instance.stop();
		// The short pause gives a frame already in progress time to end before this thread calls
		// into the same objects.
		Thread.sleep(50);
	}

	Scene scene() {
		Scene scene = new Scene(5, false, true);
		scene.listener = listener;
		return scene;
	}

	/**
	 * One applyChanges call is one tick; every expected value below is counted in these calls.
	 */
	static void tick(Scene scene, int n) {
		for (int i = 0; i < n; i++)
			scene.applyChanges();
	}

	@Test
	public void behaviorsWaitRepeatAndEndWithTheirEvent() {
		Scene scene = scene();
		Sprite blink = new Sprite(0, 0, scene, 0), fall = new Sprite(0, 100, scene, 0);
		Sprite notify = new Sprite(0, 0, scene, 0), finish = new Sprite(0, 0, scene, 0);
		for (Sprite s : new Sprite[] {blink, fall, notify, finish})
			scene.addSprite(s);
		// Over the 13 ticks in all, blink is still visible after tick 5, hidden by tick 11 and
		// visible again by tick 13.
		scene.addScript(new Behavior(blink, Behavior.BLINK, new int[] {2}, 10));
		// The steps 3 and 2 add up to the 5 that takes y from 100 to 95, and y stays there for
		// every later tick.
		scene.addScript(new Behavior(fall, Behavior.FALL, new int[] {3, 2}, 0));
		// Event 7 comes on ticks 3, 6, 9 and 12, which is why 13 ticks end with four of them.
		scene.addScript(new Behavior(notify, Behavior.NOTIFY, new int[] {3}, 0));
		// Event 12 comes on the fourth tick while the sprite is still in layer 0; after the fifth
		// tick it is gone.
		scene.addScript(new Behavior(finish, Behavior.FINISH_NOTIFY, 12, 4));
		tick(scene, 3);
		assertEquals("falls by its table, then stops", 95, fall.y);
		assertEquals("event 7 on every third run", 1, events.stream().filter(e -> e == 7).count());
		tick(scene, 1);
		assertTrue(events.contains(12));
		assertTrue(scene.layers[0].contains(finish));
		tick(scene, 1);
		assertFalse("removed after its event", scene.layers[0].contains(finish));
		assertTrue("blink waits ten calls", blink.visible);
		tick(scene, 6);
		assertFalse(blink.visible);
		tick(scene, 2);
		assertTrue(blink.visible);
		assertEquals(95, fall.y);
		assertEquals(4, events.stream().filter(e -> e == 7).count());
	}

	@Test
	public void behaviorsMoveByTheirTables() {
		Scene scene = scene();
		Sprite drift = new Sprite(0, 100, scene, 0), settle = new Sprite(10, 10, scene, 0);
		Sprite bob = new Sprite(0, 50, scene, 0), diagonal = new Sprite(0, 0, scene, 0);
		for (Sprite s : new Sprite[] {drift, settle, bob, diagonal})
			scene.addSprite(s);
		// After 12 ticks drift has risen 32 and moved 16 right, that is 4 and 2 per run over 8
		// runs, and four more ticks leave y at 68.
		scene.addScript(new Behavior(drift, Behavior.TABLE_DRIFT, new int[] {2}, 0));
		// Starting at (10, 10), settle must close 3 to the right and 5 upward within 7 ticks.
		scene.addScript(new Behavior(settle, Behavior.SETTLE, new int[] {13, 5}, 0));
		scene.addScript(new Behavior(bob, Behavior.BOB, 0));
		// Within 7 ticks the walker is removed and its event 14 is the first that any script in
		// this scene raises.
		Behavior walk = new Behavior(diagonal, Behavior.STEP_DIAGONAL, new int[] {8, 3}, 0);
		scene.addScript(walk);
		tick(scene, 3);
		assertEquals(1, bob.y - 50);
		tick(scene, 4);
		assertTrue("reaches both targets", settle.x == 13 && settle.y == 5);
		assertFalse(scene.layers[0].contains(diagonal));
		assertEquals(Integer.valueOf(14), events.get(0));
		tick(scene, 5);
		assertEquals("rises 32 in 8 runs", 68, drift.y);
		assertEquals(16, drift.x);
		tick(scene, 4);
		assertEquals("back to its height after 16 runs", 50, bob.y);
		assertEquals(68, drift.y);
	}

	GameWorld level(int stage) {
		GameWorld world = new GameWorld(stage, listener, (short) -1);
		world.onShow();
		return world;
	}

	/**
	 * A 16 x 30 box used to probe cells; the checks read y as the box's bottom, as the resting
	 * height 131 shows.
	 */
	static Sprite at(GameWorld world, int x, int y) {
		Sprite s = new Sprite(x, y, world, 3);
		s.width = 16;
		s.height = 30;
		return s;
	}

	@Test
	public void cellsDecideWhereSpritesStandWalkAndFall() {
		GameWorld world = level(0);
		assertTrue(world.isFreeCell(at(world, 100, 100)));
		assertFalse("solid ground", world.isFreeCell(at(world, 100, 140)));
		assertFalse("x 0", world.isFreeCell(at(world, 0, 100)));
		// With 44-pixel cells x 540 lies in column 12; y 95 is above the half cell's midpoint at 2
		// x 44 + 22 = 110, and y 120 is below it.
		assertTrue("upper half of a half cell", world.isFreeCell(at(world, 540, 95)));
		assertFalse("lower half", world.isFreeCell(at(world, 540, 120)));

		// Each row holds x, start y and expected rest y. Plain ground rests at 131, one above the
		// row-3 boundary at 3 x 44 = 132, and the half cell rests at its midpoint 110. Twenty
		// calls at four a call cover every drop here.
		int[][] settled = {{100, 120, 131}, {540, 100, 110}, {710, 100, 118}, {750, 90, 98}};
		for (int[] c : settled) {
			Sprite s = at(world, c[0], c[1]);
			for (int i = 0; i < 20; i++)
				GameWorld.settleOnGround(s);
			assertEquals("settles at x " + c[0], c[2], s.y);
			assertFalse(s.finished);
		}
		Sprite air = at(world, 100, 50);
		GameWorld.settleOnGround(air);
		assertEquals("falls four a call", 54, air.y);
		// finished is true after a call that still had to drop the sprite and false once it rests.
		assertTrue(air.finished);

		Sprite walker = at(world, 500, 131);
		walker.speed = 4;
		// snapToTile steps by speed in the given x direction: 500 + 4 = 504 on open ground.
		GameWorld.snapToTile(walker, 1, 0, 0);
		assertEquals(504, walker.x);
		walker.x = 510;
		// From 510 the step gives 514, and the 16-wide box then reaches column 12 at 528, so the
		// half cell lifts it from 131 to 110.
		GameWorld.snapToTile(walker, 1, 0, 0);
		assertEquals("lifted onto the half cell", 110, walker.y);
		Sprite blocked = at(world, 1452, 250);
		blocked.speed = 4;
		// Column 33 begins at 1452; the left step is blocked and the expected x is 1453, one past
		// that boundary.
		GameWorld.snapToTile(blocked, -1, 0, 0);
		assertEquals("stops beside solid", 33 * 44 + 1, blocked.x);
		Sprite edge = at(world, 2, 131);
		edge.speed = 4;
		// A 4-pixel left step from x 2 would give -2; the expected x is clamped to 0.
		GameWorld.snapToTile(edge, -1, 0, 0);
		assertEquals(0, edge.x);

		assertTrue("open ground ahead", GameWorld.canStandAt(at(world, 100, 131), 1));
		assertFalse("solid all round", GameWorld.canStandAt(at(world, 400, 230), 1));
		assertTrue("a pit ahead", GameWorld.canStandAt(at(world, 1015, 175), 1));

		// placeHero with null puts a new hero into GameCanvas.instance.hero, which the next lines
		// read; x 1020 is in column 23, spanning 1012 to 1055.
		world.placeHero(null, 1020, 140);
		GameWorld.snapToTile(GameCanvas.instance.hero, 1, 0, 0);
		// At y 140 the hero is only 8 into row 3 (132 to 175) and keeps phase 0; at 173 one settle
		// kills it.
		assertEquals("high in a pit cell of row 3", 0, GameCanvas.instance.hero.phase);
		world.placeHero(null, 1020, 173);
		GameWorld.settleOnGround(GameCanvas.instance.hero);
		assertEquals("the pit kills", Unit.PHASE_DEAD, GameCanvas.instance.hero.phase);
	}

	@Test
	public void cameraStaysInsideTheStageRectangles() {
		GameWorld world = level(0);
		// Each case holds hero x, hero y, expected scrollX and scrollY. The scroll trails the hero
		// by 29 (600 gives 571), clamps at 0 near the left edge, and at y 307 further right pins
		// scrollY at 176 and caps scrollX at 2024.
		int[][] cases = {{600, 131, 571, 0}, {10, 131, 0, 0}, {1900, 307, 1871, 176},
			{2150, 307, 2024, 176}};
		for (int[] c : cases) {
			world.placeHero(GameCanvas.instance.hero, c[0], c[1]);
			assertEquals("x for " + c[0], c[2], world.scrollX);
			assertEquals("y for " + c[0], c[3], world.scrollY);
		}
		GameCanvas.instance.hero = null;
		// Without a hero the camera still follows the given point and gives the same 571.
		world.placeHero(null, 600, 131);
		assertEquals(571, world.scrollX);
	}

	/**
	 * Shots fired since the last step only show in layer 1 after applyChanges.
	 */
	static int shots(GameWorld world) {
		world.applyChanges();
		return world.layers[1].size();
	}

	@Test
	public void weaponsCoolDownSpendAmmoAndFallBackToTheRifle() {
		GameWorld world = level(1);
		world.placeHero(null, 100, 131);
		Hero hero = GameCanvas.instance.hero;
		// Kind 1 with a shot count of -1 is the unlimited rifle.
		WeaponKind rifle = new WeaponKind((short) 1, (short) -1, world, 710, hero);
		// A fresh weapon is still cooling down; 20 tickCooldown calls are enough for the rifle,
		// and the shot it then fires restarts the wait.
		assertFalse("a new weapon cools down first", rifle.fire(100, 100, 2, 1));
		for (int i = 0; i < 20; i++)
			rifle.tickCooldown();
		assertTrue(rifle.fire(100, 100, 2, 1));
		assertEquals(1, shots(world));
		assertFalse(rifle.fire(100, 100, 2, 1));
		assertTrue("unlimited", rifle.unlimited);

		// Three ticks suffice for kind 9; its fire reports success yet adds nothing to layer 1 and
		// leaves shotsLeft at 5.
		WeaponKind mortar = new WeaponKind((short) 9, (short) 5, world, 710, hero);
		for (int i = 0; i < 3; i++)
			mortar.tickCooldown();
		assertTrue(mortar.fire(100, 100, 2, 1));
		assertEquals("the mortar makes no shot", 1, shots(world));
		assertEquals(5, mortar.shotsLeft);

		hero.setCharacter(3);
		hero.weapon.shotsLeft = 2;
		// Two shots spend both rounds, after which the hero's weapon is kind 1 again.
		for (int shot = 0; shot < 2; shot++) {
			hero.weapon.tickCooldown();
			assertTrue(hero.weapon.fire(100, 100, 6, 1));
		}
		assertEquals("empty: back to the rifle", 1, hero.weapon.kind);
		assertTrue(hero.weapon.unlimited);

		// Clearing the cooldown lets the rifle fire at once. The loop keeps the last projectile
		// with direction 1, skipping shots of other directions already in the layer; one step from
		// (100, 100) puts it at (106, 94).
		rifle.cooldown = 0;
		rifle.fire(100, 100, 1, 1);
		world.applyChanges();
		Projectile diagonal = null;
		for (Object o : world.layers[1])
			if (((Projectile) o).direction == 1)
				diagonal = (Projectile) o;
		assertEquals("a diagonal shot moves 6 a tick on each axis", "106 94", diagonal.x + " " + diagonal.y);

		// With no grenades left, a thrower in anim 7 switches to anim 9 in a single updateChase
		// call.
		ShooterEnemy thrower = (ShooterEnemy) world.createObject(GameWorld.ID_50, 200, 131);
		thrower.secondaryWeapon.shotsLeft = 0;
		thrower.currentAnim = 7;
		thrower.updateChase();
		assertEquals("out of grenades it runs at once", 9, thrower.currentAnim);
	}

	@Test
	public void hurtClampsHealthAndOnlyShotsDoDamage() {
		GameWorld world = level(1);
		world.placeHero(null, 100, 131);
		Hero hero = GameCanvas.instance.hero;
		Unit unit = new Unit(null, 0, 0, world, 3);
		unit.maxHealth = 100;
		unit.health = 30;
		// 30 - 45 would give -15; health is clamped to 0, which also sets skipDraw, and two later
		// +90 calls stop at maxHealth 100.
		unit.hurt(-45);
		assertEquals(0, unit.health);
		assertTrue(unit.skipDraw);
		assertFalse("no damage once dead", unit.takeDamage(5));
		unit.hurt(90);
		unit.hurt(90);
		assertEquals(100, unit.health);

		// The kind-2 shot takes the unit from 100 to 80, so it deals 20; a plain sprite passed to
		// takeHit is accepted but deals nothing.
		WeaponKind gun = new WeaponKind((short) 2, (short) 5, world, 710, hero);
		gun.cooldown = 0;
		gun.fire(100, 100, 2, 1);
		world.applyChanges();
		Projectile shot = (Projectile) world.layers[1].firstElement();
		assertTrue(unit.takeHit(shot));
		assertEquals(80, unit.health);
		assertTrue(unit.takeHit(new Sprite(0, 0, world, 0)));
		assertEquals(80, unit.health);
	}

	@Test
	public void packsParseIntoRecordsAndClearTempKeepsRecords() throws Exception {
		// Record 717 describes 8 frames of 24 x 24 in one row: a 192 x 24 sheet, delay 2, 8
		// columns, 1 row, image id 717.
		assertArrayEquals(new int[] {192, 24, 2, 0, 0, 0, 8, 1, 717}, ResourceLoader.getIntArray(717));
		assertEquals("negative ids", -1, ResourceLoader.getIntArray(700)[8]);
		// A level's byte 0 is its stage and bytes 1 to 4 its width, low byte first, so byte 1 is
		// 50.
		assertEquals("level 0 is 50 cells wide", 50, ResourceLoader.getBytes(0)[1]);
		assertNotNull(ResourceLoader.getImage(747));
		// clearTemp drops temporary images such as 747, while image 320, the info records and the
		// level bytes remain.
		GameCanvas.resources.clearTemp();
		assertNull("temp images go", ResourceLoader.getImage(747));
		assertNotNull("permanent images stay", ResourceLoader.getImage(320));
		assertNotNull(ResourceLoader.getIntArray(717));
		assertNotNull(ResourceLoader.getBytes(4));

		GameCanvas.resources.loadTempImages(null, "missing.c");
		// A pack name with no file must not throw. With totalSize 0 only shared.c's first entry,
		// image 704, loads; with 1 the rest follow.
		GameCanvas.resources.totalSize = 0;
		GameCanvas.resources.loadTempImages(null, "shared.c");
		assertNotNull("the first entry loads", ResourceLoader.getImage(704));
		assertNull("then a zero total stops it", ResourceLoader.getImage(747));
		GameCanvas.resources.totalSize = 1;
		GameCanvas.resources.loadTempImages(null, "shared.c");
		assertNotNull(ResourceLoader.getImage(747));
		assertEquals("a two-row sheet stands one cell below y", 34,
			level(0).createSprite(704, 0, 10, 2).y);

		// Level tables are static and the reload below overwrites them, so copies are kept to
		// compare against.
		byte[] first = ResourceLoader.getBytes(0).clone(), last = ResourceLoader.getBytes(4).clone();
		// The cast works because only ChunkedLoader is defined anew; its ResourceLoader superclass
		// is the same class the test already uses.
		ResourceLoader chunked = (ResourceLoader) new ChunkedReads().loadClass(ChunkedLoader.class.getName())
			.newInstance();
		chunked.totalSize = 1;
		chunked.loadTempImages(null, "levels.c");
		assertArrayEquals("short reads still fill each entry", first, ResourceLoader.getBytes(0));
		assertArrayEquals(last, ResourceLoader.getBytes(4));
	}

	/**
	 * Public, static and with a no-argument constructor, so newInstance can build it from another
	 * class loader.
	 */
	public static class ChunkedLoader extends ResourceLoader {
	}

	/** Loads ChunkedLoader anew; its packs come at most 100 bytes a read, as a jar's can. */
	static class ChunkedReads extends ClassLoader {
		ChunkedReads() {
			super(RulesTest.class.getClassLoader());
		}

		/**
		 * Every other name goes to the parent. Defining ChunkedLoader here makes this its class
		 * loader, so resource lookups made through that class reach the capped stream below.
		 */
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			if (!name.equals(ChunkedLoader.class.getName()))
				return super.loadClass(name, resolve);
			// The class file itself is read from the parent directly, not through the capped
			// stream.
			try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
				ByteArrayOutputStream code = new ByteArrayOutputStream();
				for (int b; (b = in.read()) != -1;)
					code.write(b);
				return defineClass(name, code.toByteArray(), 0, code.size());
			} catch (IOException e) {
				throw new ClassNotFoundException(name, e);
			}
		}

		/**
		 * Each bulk read returns at most 100 bytes, so a reader that expects one read to fill its
		 * buffer would get short entries.
		 */
		public InputStream getResourceAsStream(String name) {
			return new FilterInputStream(getParent().getResourceAsStream(name)) {
				public int read(byte[] b, int off, int len) throws IOException {
					return super.read(b, off, Math.min(len, 100));
				}
			};
		}
	}

	@Test
	public void textWrapsByGlyphWidths() {
		GameCanvas canvas = GameCanvas.instance;
		// "A1 A1" fits in 24 but not in 23, so it measures exactly 24; three words wrap after the
		// second.
		assertArrayEquals(new String[] {"A1 A1", "A1"}, canvas.wrapText("A1 A1 A1", 24));
		assertArrayEquals(new String[] {"A1", "A1"}, canvas.wrapText("A1 A1", 23));
		assertArrayEquals("lower case measures as upper", new String[] {"a1 a1"}, canvas.wrapText("a1 a1", 24));
		// "A#1" fits in 14 while "A#1 A" does not, with '#' measured as a space.
		assertArrayEquals("unknown glyphs count as spaces", new String[] {"A#1", "A"},
			canvas.wrapText("A#1 A", 14));
	}

	@Test
	public void saveKeepsTheGameOrJustTheSoundAndLoadNeedsARecord() throws Exception {
		GameWorld world = level(1);
		world.placeHero(null, 100, 131);
		GameCanvas canvas = GameCanvas.instance;
		canvas.stage = 2;
		canvas.remainingLives = 4;
		canvas.hero.health = 50;
		canvas.hero.setCharacter(2);
		canvas.hero.secondaryWeapon.shotsLeft = 3;
		canvas.saveState();
		// Stage, lives, health and character first, then 10, the 3 grenades and the sound flag
		// last.
		assertArrayEquals(new byte[] {2, 4, 50, 2, 10, 3, 1}, PlayTest.record());
		canvas.hero = null;
		GameCanvas.soundOn = false;
		canvas.saveState();
		// With no hero the first six bytes stay as saved before; only the sound byte becomes 0.
		assertArrayEquals(new byte[] {2, 4, 50, 2, 10, 3, 0}, PlayTest.record());

		// With the store deleted, loadState finds no record and leaves saveData unchanged.
		RecordStore.deleteRecordStore("DND");
		canvas.saveData = new byte[] {1, 2, 3, 4, 5, 6, 7};
		canvas.loadState();
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7}, canvas.saveData);
	}

	@Test
	public void lowerPriorityNumbersCutInAndTwoCannotCutTwo() throws Exception {
		List<Integer> started = new ArrayList<>();
		Field field = ResourceLoader.class.getDeclaredField("players");
		field.setAccessible(true);
		// players is a private static table keyed by sound id; fake players put in it stand in for
		// audio.
		Hashtable players = (Hashtable) field.get(null);
		for (int id : new int[] {1003, 1004, 1008, 1010})
			players.put(id, Proxy.newProxyInstance(Player.class.getClassLoader(),
				new Class<?>[] {Player.class}, (proxy, method, args) -> {
					switch (method.getName()) {
					case "start":
						started.add(id);
						return null;
					case "getState":
						return Player.STARTED;
					case "getControl":
						return Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {
							javax.microedition.media.control.VolumeControl.class}, (p, m, a) -> 0);
					default:
						return method.getReturnType() == long.class ? 0L : null;
					}
				}));
		GameCanvas.soundUnavailable = false;
		GameCanvas.stopSound();
		// The sound records give 1010 priority 5, 1008 priority 3, 1004 priority 2 and 1003
		// priority 1. So 1008 cuts 1010, the second 1010 cannot cut 1008, 1004 cuts in, the second
		// 1004 cannot cut the first, 1003 cuts in and the last 1008 cannot.
		int[] order = {1010, 1008, 1010, 1004, 1004, 1003, 1008};
		for (int id : order)
			GameCanvas.playSound(id, false, 50);
		assertEquals(java.util.Arrays.asList(1010, 1008, 1004, 1003), started);
		GameCanvas.stopSound();
		GameCanvas.playSound(1010, false, 50);
		// With sound off, playSound starts nothing, so 1003 is missing from the end.
		GameCanvas.soundOn = false;
		GameCanvas.playSound(1003, false, 50);
		assertEquals(java.util.Arrays.asList(1010, 1008, 1004, 1003, 1010), started);
	}
}
