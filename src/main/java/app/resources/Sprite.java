/*
 * Base drawable sprite with a position, a bounding box, animation state taken from a sprite sheet,
 * and a list of attached Behavior scripts. applyAnim derives the cell size and timing from an
 * eight-entry definition and may queue a NOTIFY timer. render culls and clips one cell of the
 * sheet and then advances the animation; advanceFrame loops the frame order or hands off to a
 * chained sprite. The scene calls tickScripts on each pass; the hit and damage hooks are no-ops
 * for subclasses to override.
 */
package app.resources;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
	public static final int UNSET = -1;
	public static final int FLAG_ON = 1;
	public static final int FLAG_OFF = 0;
	public static final int MODE_ALT = 1;
	public static final int MODE_DEFAULT = 0;
	public Scene scene;
	/**
	 * Scripts are added and removed only through the scene's queues.
	 */
	protected Vector scripts = new Vector();
	public boolean visible = true;
	public boolean skipDraw = false;
	public boolean finished = false;
	public Image image;
	public int frame = 0;
	public int flip = 0;
	public int type;
	public int layer;
	public int direction = -1;
	public int x = 0;
	public int y = 0;
	public int width = 0;
	public int height = 0;
	public int frameCount = 0;
	public int rowCount = 0;
	public int health;
	public int speed = 0;
	public int moveTicks = 0;
	public int pauseTicksInit;
	public int pauseTicks = 0;
	public int frameDelay;
	public int delayCounter;
	public int animMode;
	public int maxHealth;
	public boolean playing = false;
	public int chainId = 0;
	public Sprite next = null;
	/**
	 * Each sprite has its own array, so applyAnim can replace its first row without affecting
	 * other sprites.
	 */
	public short[][] frameSeq = {{0}};
	public short[] frameOrder = frameSeq[0];
	public int frameIndex;

	public Sprite(int x, int y, Scene scene, int layer) {
		this.x = x;
		this.y = y;
		this.layer = layer;
		this.scene = scene;
	}

	public Sprite(int type, int[] animDef, Image image, int x, int y,
			Scene scene, int layer) {
		this(type, animDef, image, scene, layer);
		this.x = x;
		// y is stored as the bottom edge, as render and overlaps expect; callers of this
		// constructor pass the top.
		this.y = y + height;
	}

	public Sprite(int type, int[] animDef, Image image, Scene scene, int layer) {
		this.layer = layer;
		this.scene = scene;
		applyAnim(type, animDef, image);
	}

	/**
	 * animDef entries: [0] sheet width, [1] sheet height, [2] frame delay, [3] health, [4] NOTIFY
	 * period, [5] mode, [6] frames per row, [7] rows. A 96-wide sheet with 4 frames gives width
	 * 24. frameCount and rowCount must be non-zero and scene must be set.
	 */
	public final void applyAnim(int type, int[] animDef, Image image) {
		this.image = image;
		rowCount = animDef[7];
		frameCount = animDef[6];
		animMode = animDef[5];
		pauseTicks = animDef[4];
		health = animDef[3];
		frameDelay = animDef[2];
		height = animDef[1] / rowCount;
		width = animDef[0] / frameCount;
		this.type = type;
		pauseTicksInit = pauseTicks;
		maxHealth = health;
		flip = 1;
		// Mode 5, with a delay and more than one frame, plays every column in order.
		if (frameDelay > 0 && frameCount > 1 && animMode == 5) {
			frameSeq[0] = new short[frameCount];
			for (short t = 0; t < frameCount; t++)
				frameSeq[0][t] = t;
			frameOrder = frameSeq[0];
		}
		frame = frameOrder[0];
		if (pauseTicks > 0) {
			scene.addScript(new Behavior(this, Behavior.NOTIFY, new int[] {
					pauseTicks }, 0));
		}
	}

	public void render(Graphics stage, int offsetX, int offsetY) {
		if (!skipDraw && image != null) {
			final int cellH = height;
			final int cellW = width;
			int x0 = x;
			int y0 = y;
			if (x0 < offsetX + 176
					&& x0 + cellW > offsetX && y0 > offsetY
					&& y0 - cellH < offsetY + 208) {
				// The frame's horizontal offset and a row offset chosen by direction put one cell
				// inside the clip; anchor 36 is Graphics.BOTTOM | Graphics.LEFT.
				flip = direction == -1 ? 0 : 1;
				stage.setClip(x0 - offsetX, y0 - offsetY - cellH,
						cellW, cellH);
				stage.drawImage(image, x0 - frame * cellW - offsetX, y0 + flip
						* cellH - offsetY, 36);
			}
		}
		// The animation advances even when the sprite is culled, and skipDraw suppresses only one
		// draw.
		if (frameDelay != 0)
			advanceFrame();
		skipDraw = false;
	}

	public final void advanceFrame() {
		if (++delayCounter < frameDelay)
			return;
		delayCounter = 0;
		// With frameDelay 2 and three frames the frame changes every second render. After the last
		// frame a chained sprite receives chainId and the frame stays on the last one; otherwise
		// it wraps to the first.
		if (++frameIndex < frameOrder.length) {
			frame = frameOrder[frameIndex];
		} else {
			playing = false;
			frameIndex = 0;
			if (next != null)
				next.onEvent(chainId);
			else
				frame = frameOrder[frameIndex];
		}
	}

	public final void clearScripts() {
		// Queues removal only for scripts already attached; scripts still waiting in the scene's
		// add queue survive.
		Enumeration en = scripts.elements();
		while (en.hasMoreElements())
			scene.removeScript((Behavior) en
					.nextElement());
	}

	public boolean overlaps(Sprite other) {
		// Boxes span [x, x+width) horizontally and (y-height, y) vertically.
		return (other.x + other.width > x && other.x < x + width
				&& other.y > y - height && other.y
				- other.height < y);
	}

	public void onEvent(int eventType) {
	}

	public boolean takeDamage(int amount) {
		return true;
	}

	public boolean takeHit(Object attacker) {
		return true;
	}

	public void die() {
	}

	public void tickScripts() {
		int i = scripts.size() - 1;
		while (i >= 0)
			((Behavior) scripts.elementAt(i--)).update();
	}

}
