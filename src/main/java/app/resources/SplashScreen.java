/*
 * Runs as the current scene of GameCanvas: the frame loop calls applyChanges once per frame to
 * advance phase, bandTop, bandHeight and holdTimer, and paint draws only from those fields.
 */
package app.resources;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash sequence: a white band opens on the logo, holds, then black bands reveal the second
 * image, and it ends by sending MSG_SPLASH_DONE once.
 */
class SplashScreen extends Scene {

	public static final int
		STATE_FADE_IN = 0,
		STATE_HOLD = 1,
		STATE_FADE_OUT = 2,
		STATE_DONE = 3;

	public int phase = STATE_FADE_IN;
	/**
	 * In the opening phase this is the top of a band that grows from the screen centre; in the
	 * closing phase it only counts frames.
	 */
	public int bandTop;
	public int holdTimer;
	public int bandHeight;

	/**
	 * GameCanvas sets both to null once the menu is shown.
	 */
	protected Image image;
	protected Image logoImage;

	public SplashScreen(int logoId, int id) {
		super(0, true, false);
		logoImage = ResourceLoader.getImage(ResourceLoader.getIntArray(logoId)[8]);
		image = ResourceLoader.getImage(ResourceLoader.getIntArray(id)[8]);
		bandTop = GameCanvas.SCREEN_HEIGHT / 2;
		bandHeight = 0;
	}

	public void paint(Graphics g, int x, int y) {
		switch (phase) {
		  case STATE_FADE_IN:
			g.setColor(0xFFFFFF);
			g.fillRect(0, bandTop, GameCanvas.SCREEN_WIDTH, bandHeight);
			// Clipping to the band shows the logo only inside the white area.
			g.setClip(0, bandTop, GameCanvas.SCREEN_WIDTH, bandHeight);
			g.drawImage(logoImage, (GameCanvas.SCREEN_WIDTH - logoImage.getWidth()) / 2,
				(GameCanvas.SCREEN_HEIGHT - logoImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			break;
		  case STATE_FADE_OUT:
			g.setColor(0x000000);
			// Black bands grow from the top and bottom edges, each showing its own slice of the
			// centred image.
			g.fillRect(0, 0, GameCanvas.SCREEN_WIDTH, bandHeight);
			if(image != null) {
				g.setClip(0, 0, GameCanvas.SCREEN_WIDTH, bandHeight);
				g.drawImage(image, (GameCanvas.SCREEN_WIDTH - image.getWidth()) / 2,
					(GameCanvas.SCREEN_HEIGHT - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			}
			g.fillRect(0, GameCanvas.SCREEN_HEIGHT - bandHeight, GameCanvas.SCREEN_WIDTH, bandHeight);
			if(image != null) {
				g.setClip(0, GameCanvas.SCREEN_HEIGHT - bandHeight,
					GameCanvas.SCREEN_WIDTH, bandHeight);
				g.drawImage(image, (GameCanvas.SCREEN_WIDTH - image.getWidth()) / 2,
					(GameCanvas.SCREEN_HEIGHT - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
			}
			break;
		  case STATE_DONE:
			// Shows the canvas progress bar while the pack loaded on MSG_SPLASH_DONE comes in.
			GameCanvas.instance.drawProgressBar(g, GameCanvas.instance.progress);
			break;
		}
	}

	public void applyChanges() {
		switch (phase) {
		  case STATE_FADE_IN:
			bandHeight += 2;
            // The band top moves 1 up and the height grows 2 each frame, so the band stays
            // centred; after 104 frames bandTop is 0 and bandHeight 208, the full screen.
            if(--bandTop <= 0) {				
				phase = STATE_HOLD;
				holdTimer = 20;
			}
			break;
		  case STATE_HOLD:
			// Post-check on the decrement: 20 gives 21 held frames.
			if(--holdTimer < 0) {
				phase = STATE_FADE_OUT;
				bandTop = GameCanvas.SCREEN_HEIGHT / 2;
				bandHeight = 0;
			}
			break;
		  case STATE_FADE_OUT:
			bandHeight += 2;
            if(--bandTop <= 0) {
				// The phase changes before the event is sent, and the done phase has no case here,
				// so the message is sent only once.
				phase = STATE_DONE;						
                GameCanvas.instance.onEvent(GameCanvas.MSG_SPLASH_DONE, this);
			}
			break;
		}
	}
}
