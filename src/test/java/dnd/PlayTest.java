/*
 * Plays the levels through the emulator: each test seeds a seven-byte save record, reaches the
 * level with toLevel and drives the hero with number keys, checking hero fields, the record store
 * and screen pixels. The continue test shows the byte order: stage, lives, health, weapon kind,
 * primary shots, secondary shots and sound flag. toLevel reseeds the game's random source with 1,
 * so enemy behaviour repeats from run to run.
 */
package dnd;

import static dnd.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import app.resources.GameCanvas;

public class PlayTest {

	/**
	 * Returns the first projectile in scene layer 1 with the given mode, or null; the tests look
	 * for mode 3 after keys 1 and 2 and mode 4 after key 7.
	 */
	static Projectile shot(Hero hero, int mode) {
		for (Object o : hero.scene.layers[1].toArray())
			if (o instanceof Projectile && ((Projectile) o).mode == mode)
				return (Projectile) o;
		return null;
	}

	/**
	 * Opening with create set to false throws if the game has not made its store yet.
	 */
	static byte[] record() throws Exception {
		RecordStore store = RecordStore.openRecordStore("DND", false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data;
	}

	@Test
	public void startBeginsStageZeroAtItsStartMarkerWithNineLives() throws Exception {
		// With no record, Start begins stage 0; the hero is only built after the stage story page,
		// so it is still null there.
		toMenu(null);
		press(FIRE);
		waitFor("stage 0's story page", () -> screen().equals("story"));
		assertNull(GameCanvas.instance.hero);
		press(FIRE);
		waitFor("the hero", () -> GameCanvas.instance.hero != null && screen().equals("level"));
		Hero hero = GameCanvas.instance.hero;
		assertEquals(0, GameCanvas.instance.stage);
		assertEquals(9, GameCanvas.instance.remainingLives);
		// Full health is 73, the same value the respawn in the death test restores.
		assertEquals(10, hero.x);
		assertEquals(131, hero.y);
		assertEquals(73, hero.health);
	}

	@Test
	public void continueRestoresTheSavedGameEvenAfterASoundToggle() throws Exception {
		// Stage 2, 5 lives, 40 health, weapon kind 3 with 17 shots, 6 secondary shots, sound on;
		// with this record two DOWNs reach the sound item.
		toMenu(new byte[] {2, 5, 40, 3, 17, 6, 1});
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitFor("sound off", () -> !GameCanvas.soundOn);
		// The toggle changes only the last byte, so the saved game that Continue then loads stays
		// as it was.
		assertArrayEquals(new byte[] {2, 5, 40, 3, 17, 6, 0}, record());
		press(UP);
		press(UP);
		press(FIRE);
		waitFor("stage 2's story page", () -> screen().equals("story"));
		press(FIRE);
		waitFor("the hero", () -> GameCanvas.instance.hero != null && screen().equals("level"));
		Hero hero = GameCanvas.instance.hero;
		assertEquals(2, GameCanvas.instance.stage);
		assertEquals(5, GameCanvas.instance.remainingLives);
		assertEquals(40, hero.health);
		assertEquals(3, hero.weapon.kind);
		assertEquals(17, hero.weapon.shotsLeft);
		assertEquals(6, hero.secondaryWeapon.shotsLeft);
	}

	@Test
	public void heroWalksJumpsCrouchesFiresAndThrowsWhileTheCameraFollows() throws Exception {
		Hero hero = toLevel(new byte[] {1, 9, 73, 3, 30, 4, 1});
		walkTo(200);
		assertTrue(hero.x >= 200);
		assertTrue("camera follows", hero.scene.scrollX > 100);
		walkTo(180);
		assertTrue(hero.x <= 180);
		walkTo(200);
		// Right stays held while left is pressed, so the check is that the later key wins and the
		// hero turns left.
		GameCanvas.instance.keyPressed('6');
		frames(6);
		GameCanvas.instance.keyPressed('4');
		frames(10);
		GameCanvas.instance.keyReleased('4');
		GameCanvas.instance.keyReleased('6');
		frames(4);
		assertEquals("left turns a walk to the right", -1, hero.direction);
		walkTo(200);

		press('5');
		// Ground level is y 131; the jump must lift the hero more than 21 pixels before it lands
		// back in phase 0.
		waitFor("the jump", () -> hero.y < 110);
		waitFor("the landing", () -> hero.y == 131 && hero.phase == 0);

		press('8');
		waitFor("crouching", () -> hero.phase == 2);
		press('2');
		waitFor("standing", () -> hero.phase == 0);

		// A one-element array lets the lambdas read a count the test updates between waits.
		int[] ammo = {hero.weapon.shotsLeft};
		// Standing up with key 2 may have fired too, so each shot is told by the ammo it uses.
		GameCanvas.instance.keyPressed('1');
		waitFor("a shot", () -> shot(hero, 3) != null && hero.weapon.shotsLeft < ammo[0]);
		GameCanvas.instance.keyReleased('1');
		ammo[0] = hero.weapon.shotsLeft;
		GameCanvas.instance.keyPressed('2');
		// Holding key 2 while firing gives a shot of direction 8, told apart from the straight
		// shot by that field.
		waitFor("a shot upwards", () -> {
			Projectile p = shot(hero, 3);
			return p != null && p.direction == 8 && hero.weapon.shotsLeft < ammo[0];
		});
		GameCanvas.instance.keyReleased('2');

		// A press that lands while the hero is still busy with the last shot is not read.
		waitFor("a grenade", () -> {
			if (shot(hero, 4) == null)
				press('7');
			return shot(hero, 4) != null;
		});
		// The record gave 4 secondary shots, so the one grenade leaves 3.
		assertEquals(3, hero.secondaryWeapon.shotsLeft);
	}

	@Test
	public void deathCostsALifeAndTheLastOneEndsInGameOver() throws Exception {
		// With 1 life and 1 health the enemy near x 250 kills the hero; the same Hero object
		// respawns at full health and lives drop to 0.
		Hero hero = toLevel(new byte[] {3, 1, 1, 1, 0, 4, 1});
		walkTo(250);
		waitFor("the hero to be shot", () -> hero.phase == 3);
		waitFor("the respawn", () -> hero.phase == 0 && hero.health == 73);
		assertEquals(0, GameCanvas.instance.remainingLives);
		assertSame(hero, GameCanvas.instance.hero);

		// With 0 lives the next death ends in game over, and the canvas drops its hero.
		Hero last = toLevel(new byte[] {3, 0, 1, 1, 0, 4, 1});
		walkTo(250);
		waitFor("the hero to be shot", () -> last.phase == 3);
		waitFor("game over", () -> screen().equals("gameover"));
		assertNull(GameCanvas.instance.hero);
		press(FIRE);
		waitFor("the menu", () -> screen().equals("menu"));
	}

	@Test
	public void stageExitSavesLoadsTheNextPackAndShowsItsStory() throws Exception {
		// Walking to x 1640 drops the hero down a shaft to y 351, and walking on to x 3400 reaches
		// the exit; the record's stage byte is 3 by the time the next story shows.
		Hero hero = toLevel(new byte[] {2, 9, 73, 1, 0, 4, 1});
		walkTo(1640);
		waitFor("the fall down the shaft", () -> hero.y == 351);
		walkTo(3400);
		waitFor("stage 3's story page", () -> screen().equals("story"));
		assertEquals(3, GameCanvas.instance.stage);
		assertEquals(3, record()[0]);
		press(FIRE);
		waitFor("stage 3", () -> screen().equals("level"));
		assertEquals("stage 3's ground tiles", 0x505050, pixel(10, 180));
	}

	@Test
	public void pauseResumesTogglesSoundAndQuitsToMenu() throws Exception {
		Hero hero = toLevel(new byte[] {1, 9, 73, 1, 0, 4, 1});
		// pauseApp then startApp is a resume: the running hero stays, unlike restart, which clears
		// the MIDlet's canvas before startApp.
		DND.instance.pauseApp();
		DND.instance.startApp();
		frames(3);
		assertSame("a resume keeps the running game", hero, GameCanvas.instance.hero);
		// The right soft key opens the pause menu; FIRE on its first item resumes, and each later
		// DOWN then FIRE picks the next item: sound, then quit to the menu.
		press(SOFT_RIGHT);
		waitFor("the pause menu", () -> screen().equals("paused"));
		press(FIRE);
		waitFor("the level", () -> screen().equals("level"));
		press(SOFT_RIGHT);
		waitFor("the pause menu", () -> screen().equals("paused"));
		press(DOWN);
		press(FIRE);
		waitFor("sound off", () -> !GameCanvas.soundOn);
		press(DOWN);
		press(FIRE);
		waitFor("the menu", () -> screen().equals("menu"));
	}
}
