/*
 * Holds one weapon's kind, ammunition and cooldown, and turns fire requests into Projectile
 * sprites added to the level. Per-kind numbers come from KIND_STATS and KIND_SOUND, indexed by
 * kind. tickCooldown counts the cooldown down; fire refuses while it is positive and restarts it
 * after a shot. When ammunition runs out, the weapon passes itself to the owner's
 * attachProjectile.
 */
package dnd;

import app.resources.EventListener;
import app.resources.GameCanvas;

/**
 * Weapon configuration and firing logic.
 */
public class WeaponKind {
	public static final short KIND_PISTOL = 0;

	public static final short KIND_RIFLE = 1;

	public static final short KIND_SHOTGUN = 2;

	public static final short KIND_MISSILE = 3;

	public static final short KIND_MINE = 4;

	public static final short KIND_ROCKET = 5;

	public static final short KIND_LASER = 6;

	public static final short KIND_PLASMA = 7;

	public static final short KIND_BOMB = 8;

	public static final short KIND_MORTAR = 9;

	public static final short NONE_ID = -1;

	public static final short ID_PISTOL = 0;

	public static final short ID_RIFLE = 1;

	public static final short ID_SHOTGUN = 2;

	public static final short ID_MISSILE = 3;

	public static final short ID_MINE = 4;

	public static final short ID_ROCKET = 5;

	public static final short ID_LASER = 6;

	public static final short ID_PLASMA = 7;

	public static final short ID_BOMB = 8;

	public static final short ID_MORTAR = 9;

	/**
	 * Columns per kind: 0 power, 1 divided by column 2 for the third velocity value, 2 speed per
	 * tick, 3 and 5 passed to Projectile, 4 cooldown in ticks.
	 */
	private static final short[][] KIND_STATS = {
			{ 20, 6, 3, 0, 0, 0 },
			{ 5, 176, 9, 0, 20, 0 },
			{ 20, 81, 9, 0, 30, 1 },
			{ 5, 176, 9, 0, 1, 0 },
			{ 20, 176, 5, 0, 0, 0 },
			{ 10, 176, 176, 0, 1, 0 },
			{ 20, 176, 1, 0, 10, 0 },
			{ 20, 176, 4, 0, 40, 0 },
			{ 10, 220, 5, 0, 40, 0 },
			{ 5, 176, 6, 0, 3, 0 } };

	public static final int[] KIND_SOUND = { -1, 1008, 1007, 1006,
			-1, 1002, 1009, -1, 1002, -1 };

	public short kind;

	public short shotsLeft;

	public boolean unlimited;

	public EventListener listener;

	public int baseX;

	public GameWorld level;

	public Unit owner;

	public short cooldown;

	public WeaponKind(short kind, short amount, GameWorld level, int baseX,
			Unit owner) {
		this.level = level;
		this.owner = owner;
		this.listener = level;
		this.baseX = baseX;
		this.kind = kind;
		this.shotsLeft = amount;
		// An amount of -1 marks unlimited ammunition; shotsLeft still decreases per shot but is
		// not checked then.
		this.unlimited = (this.shotsLeft == -1);
		// Cooldown starts full, so a new weapon needs that many tickCooldown calls before its
		// first shot.
		this.cooldown = KIND_STATS[this.kind][4];
	}

	// dir: 0 and 8 up, 2 right, 4 and 9 down, 6 left, odd values diagonal
	private int[] velocityFor(int dir) {
		int[] r = null;

		// Rifle gives 176 / 9 = 19, pistol 6 / 3 = 2.
		int velocity = KIND_STATS[this.kind][1] / KIND_STATS[this.kind][2];
		// Diagonal shots move speed * 0.7, rounded, on each axis, as fast as straight ones.
		int diagonal = (KIND_STATS[this.kind][2] * 7 + 5) / 10;
		switch (dir) {
		case 0:
		case 8:
			r = new int[] { 0, -KIND_STATS[this.kind][2], velocity };

			break;
		case 1:
			r = new int[] { diagonal,
					-diagonal, velocity };

			break;
		case 2:
			r = new int[] { KIND_STATS[this.kind][2], 0, velocity };

			break;
		case 3:
			r = new int[] { diagonal,
					diagonal, velocity };

			break;
		case 4:
		case 9:
			r = new int[] { 0, KIND_STATS[this.kind][2], velocity };

			break;
		case 5:
			r = new int[] { -diagonal,
					diagonal, velocity };

			break;
		case 6:
			r = new int[] { -KIND_STATS[this.kind][2], 0, velocity };

			break;
		case 7:
			r = new int[] { -diagonal,
					-diagonal, velocity };
		}

		// Directions outside 0..9 leave r null.
		return r;
	}

	public void tickCooldown() {
		this.cooldown = (short) (this.cooldown - (this.cooldown > 0 ? 1 : 0));
	}

	public final boolean fire(int x, int y, int dir, int classId) {
		if (this.cooldown > 0) {
			return false;
		}

		// Kind 9 creates no projectile here; it restarts the cooldown and returns true.
		if (this.kind == 9) {
			this.cooldown = KIND_STATS[this.kind][4];
			return true;
		}

		if ((this.shotsLeft > 0) || (this.unlimited)) {
			if (this.kind == 3) {
				switch (dir) {
				case 0:
				case 4:
				case 8:
				case 9:
					// Java's % keeps the dividend's sign, so the jitter is -3..3 pixels across the
					// line of travel; diagonals get none.
					x += GameCanvas.random.nextInt() % 4;
					break;
				case 2:
				case 6:
					y += GameCanvas.random.nextInt() % 4;
				}

			}

			// The argument after classId is 3 for the hero's shots and 2 for any other owner.
			Projectile sprite = new Projectile(x, y, velocityFor(dir), KIND_STATS[this.kind][3], this.baseX, this.level, classId, this.owner == GameCanvas.instance.hero ? 3 : 2, this, dir, KIND_STATS[this.kind][5]);

			sprite.power = KIND_STATS[this.kind][0];
			sprite.mode = this.kind;
			// An owner that is moving with moveTicks above zero adds its own speed to the shot.
			sprite.speed = (KIND_STATS[this.kind][2] + (this.owner.moving
					&& (this.owner.moveTicks > 0) ? this.owner.speed : 0));
			this.level.addSprite(sprite);

			this.shotsLeft = (short) (this.shotsLeft - 1);
			this.cooldown = KIND_STATS[this.kind][4];
			if (KIND_SOUND[this.kind] != -1) {
				GameCanvas.playSound(KIND_SOUND[this.kind], false, 50);
			}
		}

		// Also reached when fire runs with no ammunition left, and true is still returned.
		if ((this.shotsLeft <= 0) && (!this.unlimited)) {
			this.owner.attachProjectile(this);
		}

		return true;
	}
}
