/*
 * Walks the front screens through the in-process emulator, sending device key codes with press and
 * judging the result by screen() or by single pixel colours. The emulator and the game's fields
 * are static and shared between tests, so each test opens with restart or toMenu, which clears the
 * record store, keys, sound flag and the centre colour log before it waits for the intro story.
 */
package dnd;

import static dnd.Emulator.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import app.resources.GameCanvas;

public class MenuTest {

	@Test
	public void startShowsSplashThenIntroStoryThenMenu() throws Exception {
		restart(null);
		// centre logs each change of the colour at the screen centre in order, so the splash
		// logo's TEXT colour must be seen before the second image's colour.
		int logo = centre.indexOf(TEXT), image = centre.indexOf(0x203060);
		assertTrue("splash logo then its second image: " + centre, logo >= 0 && image > logo);
		press(FIRE);
		waitFor("the menu", () -> screen().equals("menu"));
	}

	@Test
	public void introStoryPagesDownAndBackThenFireGoesToMenu() throws Exception {
		restart(null);
		// The pixel at (167, 200) is TEXT while the next arrow is drawn and black on the last
		// page, so one DOWN here reaches the last page.
		assertEquals("next arrow on the first page", TEXT, pixel(167, 200));
		press(DOWN);
		waitFor("the last page", () -> pixel(167, 200) == 0);
		press(UP);
		waitFor("the first page", () -> pixel(167, 200) == TEXT);
		press(FIRE);
		waitFor("the menu", () -> screen().equals("menu"));
	}

	@Test
	public void controlsAndCreditsOpenAndGoBack() throws Exception {
		toMenu(null);
		// Two DOWNs from the item the menu opens on select controls; after coming back, credits
		// lies two DOWNs past the item the menu returns on.
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitFor("controls", () -> screen().equals("controls"));
		press(FIRE);
		waitFor("the menu", () -> screen().equals("menu"));
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitFor("credits", () -> screen().equals("credits"));
		// Credits is left with the right soft key, where controls was left with FIRE.
		press(SOFT_RIGHT);
		waitFor("the menu", () -> screen().equals("menu"));
	}

	@Test
	public void soundToggleFlipsLabelIsStoredAndReadAtNextStart() throws Exception {
		toMenu(null);
		for (int i = 0; i < 3; i++)
			press(DOWN);
		// This pixel reads 0xFDEA75 with sound on and TEXT with sound off, so it tells the label
		// apart without reading text.
		assertEquals("on label ends before x 111", 0xFDEA75, pixel(111, 155));
		press(FIRE);
		waitFor("the off label", () -> pixel(111, 155) == TEXT);
		assertFalse(GameCanvas.soundOn);
		RecordStore store = RecordStore.openRecordStore("DND", false);
		// The toggle writes record 1 straight away; its byte 6 is the sound flag, 0 for off.
		byte[] saved = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(0, saved[6]);

		toMenu(saved);
		assertFalse("read back at start", GameCanvas.soundOn);
		for (int i = 0; i < 3; i++)
			press(DOWN);
		assertEquals(TEXT, pixel(111, 155));
	}

	@Test
	public void exitDestroysTheMidlet() throws Exception {
		toMenu(null);
		// From the item the menu opens on, one UP reaches exit.
		press(UP);
		// press is not used here, as it goes on waiting for frames after the key and a destroyed
		// MIDlet may draw none.
		GameCanvas.instance.keyPressed(FIRE);
		waitFor("the MIDlet to end", () -> DND.instance == null);
	}
}
