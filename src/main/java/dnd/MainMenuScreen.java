/*
 * Runs the title menu and the controls, credits, ending, game-over and story screens through one
 * static screenState, which the constructor sets and handleKey changes. The constructor loads
 * images, starts the tune for its state and preselects Continue when a stage is saved. Each frame,
 * applyChanges passes the current key to handleKey, and paint draws the active state. Choosing
 * Start or Continue sets stage and lives on GameCanvas and hands off through MSG_SHOW_LEVEL.
 */
package dnd;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.resources.GameCanvas;
import app.resources.ResourceLoader;
import app.resources.Scene;

/**
 * Main menu, controls, credits, ending, game over and story screens.
 */
public class MainMenuScreen extends Scene {
	public static final int IMAGE_MENU_ITEMS = 734;

	public static final int IMAGE_LOGO = 800;

	public static final int IMAGE_FOOTER = 801;

	private Image itemImage;

	private Image logoImage;

	private Image footerImage;

	private Image[] frameImages;

	/**
	 * drawFrame places these eight pieces at the x, y pairs in framePositions; 606 ends each of
	 * the two columns.
	 */
	private static int[] frameImageIds = { 600, 601, 602, 606, 603,
			604, 605, 606 };

	private static int[] framePositions = { 0, 16, 0, 60, 0, 104, 0,
			148, 88, 16, 88, 60, 88, 104, 88, 148 };

	private static final int MENU_START = 0;

	private static final int MENU_CONTINUE = 1;

	private static final int MENU_CONTROLS = 2;

	private static final int MENU_SOUND = 3;

	private static final int MENU_CREDITS = 4;

	private static final int MENU_EXIT = 5;

	private static final int MENU_SLOT_6 = 6;

	private static final int MENU_SLOT_7 = 7;

	// triples of label image index, x, y
	private static int[] itemLayout = { 1, 61, 115, 3, 61,
			127, 4, 73, 139, 7, 62, 151, 0, 95, 151, 6,
			65, 163, 2, 74, 175 };

	/**
	 * Row y for each selectable item, indexed by selectedItem and matching MENU_START..MENU_EXIT.
	 * Row 151 holds two itemLayout triples; the one at offset 12 is the on/off label.
	 */
	private static final int[] itemY = { 115, 127, 139, 151, 163, 175 };

	/**
	 * Static, like screenState and itemHeight, so these values persist across instances.
	 */
	private static int selectedItem;

	private static int itemHeight;

	private static int screenState;

	public static final int STATE_MENU = 0;

	public static final int STATE_CONTROLS = 1;

	public static final int STATE_CREDITS = 2;

	public static final int STATE_END = 3;

	public static final int STATE_GAME_OVER = 4;

	public static final int STATE_STORY = 5;

	/**
	 * Story text wrapped to 176 pixels; assigned only in the constructor's STATE_STORY branch.
	 */
	private String[] storyLines;

	/**
	 * Index of the first visible story line, moved in pages of 18 lines.
	 */
	private int storyScroll;

	private static String[] creditLines = { "- DND -", "Mobile game", "",
			"Version 1.3 NK FULL", "Example Studio", "", "support",
			"www.studio.example", "", "Background artist", "Jordan Vale", "",
			"Character artist", "Sam Rivers", "", "Program", "Chris Lane", "",
			"Sales manager", "Dana Brooks" };

	private static String[] controlLines = { "- DND -", "Game controls", "", "",
			"go left: 4", "", "go right: 6", "", "stand up / fire up: 2", "",
			"sit down: 8", "", "fire: 1", "", "jump: 5", "",
			"grenade: LSK 7", "", "pause: RSK" };

	public MainMenuScreen(int state) {
		super(0, true, false);
		screenState = state;
		this.logoImage = ResourceLoader.getImage(ResourceLoader.getIntArray(IMAGE_LOGO)[8]);
		this.footerImage = ResourceLoader.getImage(ResourceLoader.getIntArray(IMAGE_FOOTER)[8]);
		this.itemImage = ResourceLoader.getImage(ResourceLoader.getIntArray(IMAGE_MENU_ITEMS)[8]);
		itemHeight = this.itemImage.getHeight();
		this.frameImages = new Image[frameImageIds.length];
		for (int i = 0; i < this.frameImages.length; i++) {
			this.frameImages[i] = ResourceLoader.getImage(ResourceLoader.getIntArray(frameImageIds[i])[8]);
		}
		// Offset 12 is the label index of the fifth triple: 0 when sound is on, 5 when it is off.
		itemLayout[12] = (GameCanvas.instance.soundOn ? 0 : 5);
		switch (screenState) {
		case STATE_MENU:
			GameCanvas.prefetchSound(1000);
			GameCanvas.playSound(1000, true, 50);
			break;
		case STATE_END:
			GameCanvas.prefetchSound(1019);
			GameCanvas.playSound(1019, false, 50);
			break;
		case STATE_GAME_OVER:
			GameCanvas.prefetchSound(1020);
			GameCanvas.playSound(1020, false, 50);
			break;
		case STATE_STORY:
			this.storyLines = GameCanvas.instance.wrapText(GameCanvas.STORY_PAGES[0], 176);
		}

		GameCanvas.instance.selectedItem = 0;
		// saveData[0] holds the saved stage (see handleKey); a nonzero value preselects Continue.
		selectedItem = GameCanvas.instance.saveData[STATE_MENU] == 0 ? 0 : 1;
	}

	public void paint(Graphics g, int width, int height) {
		switch (screenState) {
		case STATE_CONTROLS:
		case STATE_CREDITS:
			drawFrame(g);
			g.setColor(5000268);
			g.fillRect(4, 18, 168, 172);
			g.setColor(0);

			
			g.drawLine(3, 17, 3, 191);
			g.drawLine(171, 17, 171, 191);
			g.drawLine(3, 17, 171, 17);
			g.drawLine(3, 191, 171, 191);
			String[] lines = creditLines;
			int y = 20;

			if (screenState == STATE_CONTROLS) {
				lines = controlLines;
				y = 35;
			}
			// Empty strings act as 4-pixel spacers, other lines advance 10 pixels, centred at x =
			// 88.
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].length() == 0) {
					y += 4;
				} else {
					GameCanvas.instance.drawText(g, lines[i], 88, y, 1);
					y += 10;
				}
			}
			break;
		case STATE_END:
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
			GameCanvas.instance.drawText(g, "To be continued...", 88, 100,
					1);
			GameCanvas.instance.drawText(g, "Press fire", 88, 198, 1);
			break;
		case STATE_GAME_OVER:
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
			GameCanvas.instance.drawText(g, "GAME OVER", 88, 100,
					1);
			GameCanvas.instance.drawText(g, "Press fire", 88, 198, 1);
			break;
		case STATE_STORY:
			g.setClip(0, 0, 176, 208);
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
			GameCanvas.instance.drawLines(g, this.storyLines, 0, 4,
					4, 16,
					this.storyScroll, 18);
			g.setClip(0, 0, 176, 208);
			// With 40 lines, the next button shows at scroll 18 (36 < 40) and hides at scroll 36
			// (54 >= 40).
			if (this.storyScroll + 18 < this.storyLines.length) {
				g.drawImage(GameCanvas.instance.nextButton, 175, 207, Graphics.BOTTOM | Graphics.RIGHT);
			}
			g.drawImage(GameCanvas.instance.backButton, 1, 207, Graphics.BOTTOM | Graphics.LEFT);
			break;
		default:
			drawFrame(g);
			g.drawImage(this.logoImage, 31, 4, 20);
			g.setColor(5000268);
			g.fillRect(42, 113, 88, 75);
			g.setColor(0);

			g.drawLine(41, 113, 41, 187);
			g.drawLine(130, 113, 130, 187);
			g.drawLine(42, 112, 129, 112);
			g.drawLine(42, 188, 129, 188);
			g.setColor(16640629);
			// Highlight bar reaching one pixel above and below the selected row.
			g.fillRect(42, itemY[selectedItem] - 1, 88, itemHeight + 2);

			int i = 0;
			while (i < itemLayout.length) {
				int item = itemLayout[(i++)];
				int x_ = itemLayout[(i++)];
				int y_ = itemLayout[(i++)];
				// ICON_METRICS holds an x offset and a width per label index; the clip exposes
				// that width and shifting the strip left by the offset puts the label at x_, y_.
				g.setClip(x_, y_,
						GameCanvas.ICON_METRICS[item * 2 + 1], itemHeight);
				g.drawImage(this.itemImage, x_ - GameCanvas.ICON_METRICS[item * 2], y_,
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	private final void drawFrame(Graphics g) {
		int i = 0;
		// i advances twice per image, reading that image's x, y pair from framePositions.
		for (int j = 0; j < this.frameImages.length; j++) {
			g.drawImage(this.frameImages[j], framePositions[(i++)],
					framePositions[(i++)], 20);
		}
		g.setColor(0);
		// Black bars over the top and bottom 16 pixels, under the footer image.
		g.fillRect(0, 0, 176, 16);
		g.fillRect(0, 192, 176, 16);
		g.drawImage(this.footerImage, 52, 199, Graphics.TOP | Graphics.LEFT);
	}

	public void applyChanges() {
		super.applyChanges();
		handleKey(GameCanvas.keyDown);
	}

	private void handleKey(int key) {
		switch (screenState) {
		case STATE_CONTROLS:
		case STATE_CREDITS:
			// Key values 64, 32 or 16 return to the menu.
			if ((key == 64) || (key == 32) || (key == 16)) {

				screenState = STATE_MENU;
			}
			break;
		case STATE_END:
		case STATE_GAME_OVER:
			if ((key == 64) || (key == 32) || (key == 16)) {

				screenState = STATE_MENU;
				// The ending and game-over jingles are closed before the menu music restarts.
				GameCanvas.stopSound();
				GameCanvas.closeSound(1020);
				GameCanvas.closeSound(1019);
				GameCanvas.prefetchSound(1000);
				GameCanvas.playSound(1000, true, 50);
			}
			break;
		case STATE_STORY:
			if ((GameCanvas.keyDown & 0x1) != 0) {
				// Page up by 18, clamped at 0: from 10 it goes to 0, from 36 to 18.
				this.storyScroll -= (this.storyScroll < 18 ? this.storyScroll
						: 18);
			} else if ((GameCanvas.keyDown & 0x42) != 0) {
				// Page down only when another page starts before the end, so scrolling stops at
				// the last page start.
				this.storyScroll += (this.storyScroll + 18 >= this.storyLines.length ? 0
						: 18);
			} else if ((GameCanvas.keyDown & 0x30) != 0) {

				GameCanvas.keyDown = 0;
				screenState = 0;
				GameCanvas.prefetchSound(1000);
				GameCanvas.playSound(1000, true, 50);
			}
			break;
		default:
			switch (key) {
			case 1:
				// Up and down wrap around the six rows.
				if (selectedItem > 0)
					selectedItem -= 1;
				else
					selectedItem = (itemY.length - 1);
				break;
			case 2:
				if (selectedItem < itemY.length - 1)
					selectedItem += 1;
				else
					selectedItem = 0;
				break;
			case 16:
				switch (selectedItem) {
				case 0:
				case 1:
					GameCanvas.stopSound();
					GameCanvas.closeSound(1000);
					GameCanvas.instance.hero = null;
					// Continue loads stage and lives from saveData only when a stage is saved;
					// otherwise the game restarts at stage 0 with 9 lives.
					if ((selectedItem == 1)
							&& (GameCanvas.instance.saveData[0] != 0)) {

						GameCanvas.instance.stage = GameCanvas.instance.saveData[0];
						GameCanvas.instance.remainingLives = GameCanvas.instance.saveData[1];
						GameCanvas.instance.loaded = true;
					} else {

						GameCanvas.instance.stage = 0;
						GameCanvas.instance.remainingLives = 9;
						GameCanvas.instance.loaded = false;
					}
					GameCanvas.instance.onEvent(GameCanvas.MSG_SHOW_LEVEL, this);
					break;
				case 2:
					screenState = 1;
					break;
				case 3:

					// The label, the music and the stored settings all follow the new sound state.
					GameCanvas.instance.soundOn = (!GameCanvas.instance.soundOn);
					itemLayout[12] = (GameCanvas.instance.soundOn ? 0 : 5);
					if (GameCanvas.instance.soundOn)
						GameCanvas.playSound(1000, true, 50);
					else {
						GameCanvas.stopSound();
					}
					GameCanvas.instance.saveState();
					break;
				case 4:
					screenState = 2;
					break;
				case 5:
					GameCanvas.stopSound();
					GameCanvas.instance.onEvent(GameCanvas.MSG_EXIT, this);
				}
			}
			break;
		}
	}
}
