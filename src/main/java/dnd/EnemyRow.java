/*
 * Implements a vertically moving platform that draws one frame from its image strip plus fixed
 * decoration images, and carries six attached level sprites. The constructor creates those sprites
 * and registers them with the level. Each tickScripts call moves posY, picks speedY from who is
 * riding, clamps travel between y - height and y, realigns the attached sprites and explodes some
 * projectiles below its top. render draws at posY + offsetY, while overlaps tests against the
 * whole travel band.
 */
package dnd;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.resources.GameCanvas;
import app.resources.Sprite;

public class EnemyRow extends Sprite {
	private static final short DIR_UP = -1;

	private static final short DIR_NONE = 0;

	private static final short DIR_DOWN = 1;

	/**
	 * Change applied to posY each tick; negative values move the platform up the screen, since y
	 * grows downward.
	 */
	private short speedY = DIR_NONE;

	/**
	 * Current top of the platform. y stays the lowest point, so posY travels from y - height
	 * (raised) down to y (resting).
	 */
	public int posY;

	private int imageWidth;

	private int imageHeight;

	private int offsetY = 32;

	/**
	 * Inset used by overlaps on each horizontal side, so a sprite must reach 16 pixels into the
	 * platform to count.
	 */
	private int margin = 16;

	private boolean rising = false;

	private Image lowerImage;

	private Image upperImage;

	private Image sideImage;

	private Sprite leftSegmentA;

	private Sprite rightSegmentA;

	private Sprite leftSegmentB;

	private Sprite rightSegmentB;

	private Sprite leftLower;

	private Sprite rightLower;

	public EnemyRow(int imageClass, int[] bounds, Image spriteMask, int baseX,
			int baseY, GameWorld level, int frameDuration) {
		super(imageClass, bounds, spriteMask, level, frameDuration);
		this.x = baseX;
		this.y = baseY + this.height / this.rowCount;
		this.imageWidth = spriteMask.getWidth();
		this.imageHeight = spriteMask.getHeight();
		this.posY = this.y;

		this.lowerImage = GameCanvas.resources.getImage(GameCanvas.resources.getIntArray(191)[8]);
		this.upperImage = GameCanvas.resources.getImage(GameCanvas.resources.getIntArray(192)[8]);
		this.sideImage = GameCanvas.resources.getImage(GameCanvas.resources.getIntArray(194)[8]);
		// Each attached sprite is placed at a fixed x offset from the platform; tickScripts later
		// moves only their y.
		this.leftSegmentA = level.createSprite(195, this.x + 11, this.posY,
				0);
		level.addSprite(this.leftSegmentA);
		this.rightSegmentA = level.createSprite(195, this.x + 166, this.posY,
				0);
		level.addSprite(this.rightSegmentA);
		this.leftSegmentB = level.createSprite(196, this.x + 47, this.posY,
				0);
		level.addSprite(this.leftSegmentB);
		this.rightSegmentB = level.createSprite(196, this.x + 132,
				this.posY, 0);
		level.addSprite(this.rightSegmentB);
		this.leftLower = level.createSprite(193, this.x + 14,
				this.posY - 20, 0);
		level.addSprite(this.leftLower);
		this.rightLower = level.createSprite(193, this.x + 90,
				this.posY - 20, 0);
		level.addSprite(this.rightLower);
	}

	public void render(Graphics g, int viewX, int viewY) {
		if (image == null)
			return;

		int frameHeight = this.imageHeight;
		int frameWidth = this.imageWidth;
		int screenX = this.x;
		int screenY = this.posY + this.offsetY;

		// screenY is the bottom edge, so the platform is visible in the 176x208 view when its
		// bottom is below viewY and its top, screenY - frameHeight, is above viewY + 208.
		if (screenX < viewX + 176
				&& screenX + frameWidth > viewX && screenY > viewY
				&& screenY - frameHeight < viewY + 208) {
			g.setClip(screenX - viewX, screenY - viewY - frameHeight, frameWidth,
					frameHeight);
			// The clip is one frame wide; shifting the strip left by frame * frameWidth places the
			// current frame inside it.
			g.drawImage(image, screenX - this.frame * frameWidth - viewX, screenY
					- viewY, Graphics.BOTTOM | Graphics.LEFT);
			g.setClip(0, 0, 176, 208);
			int sy_ = screenY - viewY - this.imageHeight;
			int sx = screenX - viewX;
			g.drawImage(this.lowerImage, sx + 47, sy_,
					Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(this.lowerImage, sx + 121, sy_,
					Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(this.sideImage, sx + 23, sy_,
					Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(this.sideImage, sx + 152, sy_,
					Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(this.upperImage, sx + 26, sy_ - 14,
					Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(this.upperImage, sx + 89, sy_ - 14,
					Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	public void rise() {
		this.rising = true;
		this.speedY = DIR_UP;
	}

	public void tickScripts() {
		this.posY += this.speedY;
		if ((GameCanvas.instance.hero != null)
				&& (overlaps(GameCanvas.instance.hero))
				&& (GameCanvas.instance.hero.y > this.posY)) {
			GameCanvas.instance.hero.y = this.posY;
			GameCanvas.instance.hero.finished = false;

			if (this.rising) {
				this.speedY = DIR_UP;
			} else {
				this.speedY = DIR_NONE;
			}

		} else if (this.rising) {
			// With nobody on a rising platform, speedY becomes 1, equal to DIR_DOWN, so it sinks
			// until the bottom clamp stops it.
			this.speedY = 1;
		} else {
			this.speedY = DIR_NONE;
		}

		if (this.rising) {
			// units standing on the platform are carried along; a crowd pushes it back down
			Vector units = ((GameWorld) this.scene).layers[3];
			int crowd = 0;
			int i = units.size() - 1;
			for (; i >= 0; i--) {
				Object obj = units.elementAt(i);
				if ((obj instanceof Unit)) {
					Unit unit = (Unit) obj;
					if ((overlaps(unit)) && (unit.y > this.posY)) {
						unit.y = this.posY;
						unit.finished = false;
						unit.locked = true;
						crowd++;
					} else {
						unit.locked = false;
					}
				}
			}

			// Two or more riders push it down and exactly one holds it still; with none, the speed
			// chosen above stands.
			if (crowd > 1) {
				this.speedY = DIR_DOWN;
			} else if (crowd == 1) {
				this.speedY = DIR_NONE;
			}

		}

		// Example: y = 300 and height = 64 give travel 236..300; at 236 upward or still motion
		// stops, at 300 downward motion stops.
		if ((this.posY <= this.y - this.height)
				&& (this.speedY != DIR_DOWN)) {
			this.speedY = DIR_NONE;
		} else if ((this.posY >= this.y) && (this.speedY == DIR_DOWN)) {
			this.speedY = DIR_NONE;
		}

		// Attached sprites sit 12 pixels below the top; the lower pair sits 23 pixels above that.
		int sy = this.posY + 12;
		this.leftSegmentA.y = sy;
		this.rightSegmentA.y = sy;
		this.leftSegmentB.y = sy;
		this.rightSegmentB.y = sy;
		this.leftLower.y = (sy - 23);
		this.rightLower.y = (sy - 23);
		Vector sprites = ((GameWorld) this.scene).layers[1];
		int i = sprites.size() - 1;
		for (; i >= 0; i--) {
			Sprite sprite = (Sprite) sprites
					.elementAt(i);
			if (!(sprite instanceof Projectile))
				continue;
			if (overlaps(sprite)) {
				// Modes 4 and 7 equal WeaponKind.KIND_MINE and KIND_PLASMA, which fire copies into
				// mode.
				if ((sprite.y > this.posY)
						&& ((((Projectile) sprite).mode == 7) || (((Projectile) sprite).mode == 4))) {
					((Projectile) sprite).explode();
				}
			}
		}

		super.tickScripts();
	}

	/**
	 * With x = 100 and width = 200, a sprite overlaps horizontally when its right edge passes 116
	 * and its left edge is before 284; vertically it uses the band y - height to y, not posY.
	 */
	public boolean overlaps(Sprite b) {
		return (b.x + b.width > this.x + this.margin)
				&& (b.x < this.x + this.width - this.margin)
				&& (b.y > this.y - this.height)
				&& (b.y - b.height < this.y);
	}
}
