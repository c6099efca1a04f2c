/*
 * End-to-end stage tests driving the running game through the Emulator helpers. Each starts a
 * stage from a seven-byte save record laid out as saveState writes it: stage, lives, health and
 * character first, grenades at index 5 and the sound flag last. The hero is then moved with key
 * presses and walkTo while waitFor polls conditions on units, the hero, the screen name or HUD
 * pixels. An object placed in map column c stands at x = c x 44 + 10, which yields the positions
 * used below.
 */
package dnd;

import static dnd.Emulator.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import app.resources.GameCanvas;

public class StageTest {

	@Test
	public void markersSpawnEnemiesThatAttackAndDieWhenShot() throws Exception {
		Hero hero = toLevel(new byte[] {2, 9, 73, 2, 60, 4, 1});
		// Stage 2 puts a patrol, a guard and a shooter in columns 18, 21 and 25, at x 802, 934 and
		// 1110.
		waitFor("the spawns", () -> unitNear(PatrolEnemy.class, 802) != null
			&& unitNear(Guard.class, 934) != null && unitNear(ShooterEnemy.class, 1110) != null);
		Unit patrol = unitNear(PatrolEnemy.class, 802);
		Unit guard = unitNear(Guard.class, 934);
		Unit shooter = unitNear(ShooterEnemy.class, 1110);
		walkTo(780);
		int health = hero.health;
		waitFor("an attack", () -> hero.health < health);
		fight(patrol);
		fight(guard);
		fight(shooter);
		waitFor("the bodies to go", () -> !Arrays.asList(units()).contains(patrol)
			&& !Arrays.asList(units()).contains(guard) && !Arrays.asList(units()).contains(shooter));
	}

	/** The width of the red health bar in the HUD. */
	static int healthBar() {
		// Counts bar-coloured pixels from x 37 along row 7 until another colour appears; the width
		// equals health, 20 for 20.
		int w = 0;
		while (pixel(37 + w, 7) == 0xD03030)
			w++;
		return w;
	}

	@Test
	public void pickupsAndCratesChangeWhatTheHudShows() throws Exception {
		Hero hero = toLevel(new byte[] {2, 9, 20, 1, 0, 9, 1});
		assertEquals(20, healthBar());
		// Panel colours step by 0x181818 from the HUD grey: 0x585858 missiles, 0x707070 rifle,
		// 0x888888 shotgun, 0xA0A0A0 beam.
		assertEquals("rifle panel", 0x707070, pixel(117, 2));
		// The six pickups stand 88 apart at x 142 to 582, and each walkTo ends just past one.
		// Health goes 20 + 50 = 70; grenades go 9, 13, 17 and 21 in steps of 4.
		walkTo(150);
		waitFor("health", () -> hero.health == 70 && healthBar() == 70);
		walkTo(238);
		waitFor("grenades", () -> hero.secondaryWeapon.shotsLeft == 13);
		walkTo(326);
		waitFor("missiles", () -> hero.weapon.kind == 3 && hero.weapon.shotsLeft == 30
			&& pixel(117, 2) == 0x585858);
		walkTo(414);
		waitFor("the shotgun", () -> hero.weapon.kind == 2 && hero.weapon.shotsLeft == 10
			&& pixel(117, 2) == 0x888888);
		walkTo(502);
		waitFor("the beam", () -> hero.weapon.kind == 5 && hero.weapon.shotsLeft == 20
			&& pixel(117, 2) == 0xA0A0A0);
		walkTo(590);
		waitFor("the ammo refill", () -> hero.weapon.shotsLeft == 40
			&& hero.secondaryWeapon.shotsLeft == 17);
		int health = hero.health;
		walkTo(690);
		// The crate at column 15 (x 670) can drop any of several items, so any of the three
		// results passes.
		waitFor("the crate's drop", () -> hero.health > health || hero.weapon.kind == 3
			|| hero.secondaryWeapon.shotsLeft == 21);
	}

	@Test
	public void wallElevatorAndCameraZoneWork() throws Exception {
		Hero hero = toLevel(new byte[] {1, 9, 73, 1, 0, 4, 1});
		walkTo(400);
		// The trigger stands in column 5 and the wall one column right at x 264, so the hero stays
		// left of it.
		assertTrue("the wall holds", hero.x < 264);
		walkTo(150);
		hold('6', 2);
		GameCanvas.instance.keyPressed('1');
		waitFor("the wall to fall", () -> unitNear(Trigger.class, 220) == null);
		GameCanvas.instance.keyReleased('1');
		walkTo(400);
		assertTrue("through the wall", hero.x >= 400);

		hero = toLevel(new byte[] {3, 9, 73, 1, 0, 4, 1});
		walkTo(760);
		// hero is reassigned further down, so the lambda needs this effectively final copy.
		Hero rider = hero;
		waitFor("the elevator's top", () -> rider.y < 1060);
		walkTo(900);
		// The ledge row 24 starts at 24 x 44 = 1056, and the hero rests one pixel above it.
		assertEquals("on the ledge", 1055, hero.y);

		hero = toLevel(null);
		walkTo(960);
		GameCanvas.instance.keyPressed('6');
		press('5');
		walkTo(1500);
		walkTo(2100);
		// The zone spans 1672 to 2024, 352 wide, and 1848 is 2024 less 176; until the enemies
		// inside it are beaten, hero and scroll stay within it.
		assertTrue("held at the zone's edge", hero.x < 2024 && hero.scene.scrollX <= 1848);
		for (Unit u : units())
			if (u.x > 1672 && u.x < 2024 && u.y > 176)
				fight(u);
		walkTo(2100);
		assertTrue("the zone lets go", hero.x >= 2100 && hero.scene.scrollX > 1848);
	}

	@Test
	public void wormBringsTheBossWhoseDeathEndsTheStory() throws Exception {
		// The boss drains the hero while it walks: a record with many lives to outlast it.
		Hero hero = toLevel(new byte[] {4, 60, 73, 1, 0, 4, 1});
		// The worm stands in column 4 (x 186), the markers in column 8 (362) and the beam pickup
		// in column 7 (318), which walkTo(330) passes.
		waitFor("the worm", () -> unitNear(DiveEnemy.class, 186) != null);
		Unit worm = unitNear(DiveEnemy.class, 186);
		walkTo(100);
		GameCanvas.instance.keyPressed('1');
		waitFor("a hit", () -> worm.health < 100);
		GameCanvas.instance.keyReleased('1');
		waitFor("its minions from the markers", () -> unitNear(ShooterEnemy.class, 362) != null);
		fight(worm);
		walkTo(330);
		waitFor("the beam", () -> hero.weapon.kind == 5);
		waitFor("the boss", () -> units().length > 0 && units()[units().length - 1] instanceof Boss);
		Boss boss = (Boss) units()[units().length - 1];
		// Its hit box is a band 73 to 192 right of its x: stay under it and fire up.
		for (int i = 0; i < 1500 && boss.phase != Unit.PHASE_DEAD; i++) {
			// 132 lies near the middle of the 73 to 192 band; within 40 of it the hero stops
			// moving, and 1500 rounds bound the fight.
			int dx = boss.x + 132 - hero.x;
			if (Math.abs(dx) > 40)
				hold(dx > 0 ? '6' : '4', 4);
			else
				hold('2', 8);
		}
		assertEquals("the boss dies", Unit.PHASE_DEAD, boss.phase);
		waitFor("to be continued", () -> screen().equals("end"));
		press(FIRE);
		waitFor("the menu", () -> screen().equals("menu"));
	}
}
