/*
 * Runs per-tick sprite scripts. Each Behavior ties one opcode to a target sprite and, after a
 * start delay, applies that opcode's step to the target every time update runs: movement,
 * visibility, collision or an event. Scene.applyChanges calls Sprite.tickScripts, which calls
 * update on every attached script. A script ends through finishScript, which may raise an event on
 * the scene and then queues its own removal. Some opcodes chain by queuing a follow-up Behavior
 * from inside update, such as SPAWN to DESCEND to LIFT and SNAP_TO_CELL to ALIGN; shared state
 * lives in the target's fields and in params.
 */
package app.resources;

import dnd.Boss;
import dnd.DiveEnemy;
import dnd.GameWorld;
import dnd.Hero;
import dnd.Projectile;
import dnd.ShooterEnemy;
import dnd.Unit;

import java.util.Enumeration;
import java.util.Vector;

public class Behavior {
	protected Sprite target;
	/**
	 * Reference sprite for FOLLOW. No constructor sets it, so it must be assigned afterwards,
	 * otherwise FOLLOW leaves the target where it is.
	 */
	public Sprite leader;
	/**
	 * Per-opcode arguments, read by index without length checks; may be null only for opcodes that
	 * never read it, such as PROCESS, CHECK_BOUNDS or SHOW_THEN_END.
	 */
	private int[] params;
	/**
	 * Event code that finishScript raises on the scene, or -1 for none.
	 */
	private int event;
	/**
	 * Decremented on every update; the opcode acts only once it reaches zero or below, and then on
	 * every later tick. With durationTicks 10 the first nine calls return early and the tenth
	 * acts; with 0 the first call acts.
	 */
	private int ticks;
	private int opcode;
	/**
	 * Progress counter: a table index for table-driven opcodes, a tick count for timed ones.
	 */
	private int step = 0;
	
	// Behavior opcodes
	public static final int BLINK = 0; // Blink state
	public static final int FALL = 1; // Move up by table
	public static final int NOTIFY = 2; // Periodic listener event
	public static final int PROCESS = 3; // Process sprite in world
	public static final int MOVE_CHECK = 4; // Move and remove on hit
	public static final int FINISH_NOTIFY = 5; // Finish and remove sprite
	public static final int HOLD = 6; // Do nothing
	public static final int TRACK_POS = 7; // Update stored x,y
	public static final int SHOW_THEN_END = 8; // Reveal and finish
	public static final int SKIP = 9; // Do nothing
	public static final int DRIFT = 10; // Jump with velocity
	public static final int DO_ACTION = 11; // Run unit action once
	public static final int SEEK = 12; // Hand to player on contact
	public static final int BROADCAST = 13; // Knock enemies back
	public static final int END_IF_IDLE = 14; // Finish and explode once flag clears
	public static final int STEP_AND_PROCESS = 15; // Gravity + process
	public static final int CHECK_BOUNDS = 16; // Off-screen cull
	public static final int DETECT = 17; // Set AI flag
	public static final int BOB = 18; // Hover bob loop
	public static final int WAIT_AT = 19; // Finish when position stops changing
	public static final int ARC_MOVE = 20; // Arc movement
	public static final int CALL_SIGNAL = 21; // Pass target to player each tick
	public static final int APPROACH = 22; // Close to target x
	public static final int JITTER = 23; // Jitter x,y
	public static final int SPAWN = 24; // Walk in
	public static final int DESCEND = 25; // Descend onto podium
	public static final int LIFT = 26; // Move up until params[0]
	public static final int SNAP_TO_CELL = 27; // Ease to stored position
	public static final int ALIGN = 28; // Walk to stored x
	public static final int ALIGN_WAIT = 29; // Walk to stored x
	public static final int SET_X3 = 30; // Set phase 3 and finish
	public static final int CLOSE_DOOR = 31; // Move down to params[0]
	public static final int FOLLOW = 32; // Follow leader offset
	public static final int STEP_DIAGONAL = 33; // Diagonal walk
	public static final int SETTLE = 34; // Drift to params
	public static final int PULSE = 35; // Flash then hide
	public static final int TABLE_DRIFT = 36; // Use offset table

	/**
	 * Sums to zero (three +1 and three -1), so BOB returns the sprite to its starting y every 16
	 * ticks.
	 */
	private static final short[] BOB_OFFSETS = { 0, 0, 1, 0, 1, 0, 1, 0, 0, 0,
			-1, 0, -1, 0, -1, 0 };
	/**
	 * One entry per tick: ARC_X is subtracted from y and ARC_Y moves x, so over 12 ticks the
	 * sprite rises 70 and shifts 21 sideways.
	 */
	protected static final short[] ARC_X = { 5, 5, 6, 6, 7, 8, 7, 6, 6, 5, 5,
			4 };
	protected static final short[] ARC_Y = { 1, 1, 1, 2, 2, 3, 3, 2, 2, 2, 1, 1 };
	/**
	 * TABLE_DRIFT rises by 32 in total over 8 ticks.
	 */
	private static final short[] TABLE_OFFSETS = { 8, 6, 4, 4, 4, 4, 2, 0 };

	/**
	 * The shorter constructors delegate to the full one with null params and/or event -1.
	 */
	public Behavior(Sprite target, int opcode, int durationTicks) {
		this(target, opcode, (int[]) null, -1, durationTicks);
	}

	public Behavior(Sprite target, int opcode, int event, int durationTicks) {
		this(target, opcode, (int[]) null, event, durationTicks);
	}

	public Behavior(Sprite target, int opcode, int[] params, int durationTicks) {
		this(target, opcode, params, -1, durationTicks);
	}

	public Behavior(Sprite target, int opcode, int[] params, int event,
			int durationTicks) {
		this.target = target;
		this.opcode = opcode;
		this.ticks = durationTicks;
		this.params = params;
		this.event = event;
	}

	/**
	 * finishScript only queues removal, so a finished script completes its current case but is
	 * detached before the next tick.
	 */
	public final void update() {
		if (--ticks > 0)
			return;
		switch (opcode) {
		case BLINK: // blink
			// Toggles visibility every params[0] active ticks; with 3 it toggles on the 3rd, 6th,
			// 9th tick and so on.
			if (++step >= params[0]) {
				step = 0;
				target.visible = !target.visible;
			}
			break;

		case FALL:
			target.y -= params[step];
			if (++step >= params.length)
				finishScript();
			break;

		case NOTIFY:
			if (++step >= params[0]) {
				step = 0;
				// notify listener
				target.scene.listener.onEvent(GameCanvas.MSG_SPRITE_TIMER, target);
			}
			break;

		case PROCESS:
			GameWorld.settleOnGround(target);
			break;

		case MOVE_CHECK:
			// A hidden projectile pauses: neither its lifetime counter nor its position advances.
			if (!target.visible)
				return;
			// params[2] is the lifetime in ticks; params[0] and params[1] are the per-tick x and y
			// steps.
			if (++step >= params[2]) {
				target.scene.removeSprite(target);
				return;
			}
			target.x += params[0];
			target.y += params[1];
			// remove when the world rejects the new position
			if (!(((GameWorld) target.scene).isFreeCell(target)))
				target.scene.removeSprite(target);
			else {
				// remove on hitting a target other than the owner's player
				Enumeration en = ((Projectile) target).targets
						.elements();
				while (en.hasMoreElements()) {
					Sprite b = (Sprite) en.nextElement();
					// A target whose takeHit returns false lets the projectile pass. A mirrored
					// projectile keeps flying after a hit and can strike more targets in the same
					// pass.
					if (b != ((Projectile) target).weapon.owner && b.overlaps(target))
						if (b.takeHit(target))
							if (!((Projectile) target).mirrored) {
								target.scene.removeSprite(target);
								break;
							}
				}

			}
			break;

		case FINISH_NOTIFY:
			// Raises the event, if any, and removes both script and sprite on the first active
			// tick, so durationTicks works as a delayed despawn.
			finishScript();
			target.scene.removeSprite(target);
			break;

		case TRACK_POS:
			if (!target.skipDraw && !target.finished) {
				if (((Hero) target).phase == 3)
					break;

				// Saves the position on every 32nd counted tick (step 32, 64, ...); ticks in phase
				// 3, or with skipDraw or finished set, are not counted.
				if (((++step) & 31) != 0)
					break;

				((Hero) target).savedX = target.x;
				((Hero) target).savedY = target.y;
			}
			break;

		case SHOW_THEN_END:
			target.visible = true;
			finishScript();
			break;

		case DRIFT:
			if (!target.visible)
				return;
			// step is pre-incremented, so rises start at params[1]. Once the table is used up the
			// sprite stops moving, but the cell check still runs every tick.
			if (++step < params.length) {
				target.y -= params[step];
				target.x += ((Projectile) target).direction
						* target.speed;
			}
			if (!(((GameWorld) target.scene).isFreeCell(target))) {
				finishScript();
				((Projectile) target).explode();
			}
			break;

		case DO_ACTION:
			((Unit) target).setFlag(params[0]);
			finishScript();
			break;

		case SEEK: {
			Hero player = GameCanvas.instance.hero;
			// Never finishes; the script stops running because its removed sprite leaves the
			// layer.
			if (player != null && target.overlaps(player)) {
				player.handleSpriteEvent(target);
				target.scene.removeSprite(target);
			}
			break;
		}

		case BROADCAST: {
			Vector targets = ((Projectile) target).targets;
			// Hits every overlapping target except the owner on each tick of a params[0]-tick
			// life, so one target can take the power several times.
			for (int i = targets.size() - 1; i >= 0; i--) {
				Sprite other = (Sprite) targets.elementAt(i);
				if (other != ((Projectile) target).weapon.owner && other.overlaps(target))
					other.takeDamage(((Projectile) target).power);
			}
			if (++step >= params[0])
				finishScript();
			break;
		}

		case END_IF_IDLE:
			if (!target.finished) {
				finishScript();
				((Projectile) target).explode();
			}
			break;

		case STEP_AND_PROCESS:
			target.y++;
			GameWorld.settleOnGround(target);

			// Keeps moving y down by one each tick while target.finished stays true; the first
			// tick it reads false ends the script and spawns the effects.
			if (target.finished)
				break;

			finishScript();
			((Unit) target).spawnEffects();

			break;

		case CHECK_BOUNDS:
			// Removes the sprite once the scroll origin is more than 176 away horizontally or 208
			// vertically; with scrollX 0 and x 200, 0 < 24 removes it.
			if (target.scene.scrollX > target.x
					+ 176
					|| target.scene.scrollX < target.x
							- 176
					|| target.scene.scrollY > target.y
							+ 208
					|| target.scene.scrollY < target.y
							- 208)
				target.scene.removeSprite(target);
			break;

		case DETECT: {
			Vector solid = ((GameWorld) target.scene).layers[1];
			// The first hero projectile found in this back-to-front scan decides the result;
			// flinching is cleared only when none is close.
			for (int i = solid.size() - 1; i >= 0; i--) {
				Sprite b2 = (Sprite) solid.elementAt(i);
				if (b2 instanceof Projectile)
					if (((Projectile) b2).weapon.owner == GameCanvas.instance.hero) {

						int delta = Math.abs(b2.x - target.x);
						int yDiff = target.y - b2.y;
						// yDiff is signed, so projectiles below the target also pass yDiff < 10.
						// Example: delta 70 and yDiff 5 set flags to 4; delta 50 and yDiff 20 with
						// height 30 set flinching.
						if (yDiff < 10 && delta < 80) {
							((ShooterEnemy) target).flags = 4;
							return;
						}
						if (yDiff < target.height
								&& delta < 60) {
							((ShooterEnemy) target).flinching = true;
							return;
						}
					}
			}
			((ShooterEnemy) target).flinching = false;
			break;
		}

		case BOB:
			if (step >= BOB_OFFSETS.length)
				step = 0;
			target.y += BOB_OFFSETS[step++];
			break;

		case WAIT_AT:
			// Overwrites the caller's params with the last seen position and ends on the first
			// tick where the position matches the previous tick's.
			if (!(params[0] == target.x && params[1] == target.y)) {
				params[0] = target.x;
				params[1] = target.y;
				break;
			}
			finishScript();
			((Projectile) target).explode();
			break;

		case ARC_MOVE:
			if (!target.finished) {
				target.y -= ARC_X[step];
				target.x += (target.direction == -1) ? ARC_Y[step]
						: -ARC_Y[step];
			}
			// step advances even while target.finished blocks movement, so the script always ends
			// after 12 active ticks.
			if (++step >= ARC_X.length)
				finishScript();
			break;

		case CALL_SIGNAL:
			// Runs every tick and never finishes.
			GameCanvas.instance.hero.positionSprite(target);
			break;

		case APPROACH: { // advance to x
			int delta = params[0] - target.x;
			if (Math.abs(delta) < 4) {
				((DiveEnemy) target).moving = false;
				finishScript();
				break;
			}
			// Moves a quarter of the remaining gap: from 0 toward 100, x goes 25, 43, 57 and so
			// on. Every gap of 4 or more moves at least 1 (4>>2 is 1, -4>>2 is -1), so the stop
			// window is always reached.
			target.x += delta >> 2;
			break;
		}

		case JITTER:
			// nextInt() & 7 gives 0..7, so the sprite shakes inside an 8-by-8 box anchored at
			// params.
			target.x = params[0] + (GameCanvas.random.nextInt() & 7);
			target.y = params[1] + (GameCanvas.random.nextInt() & 7);
			break;

		case SPAWN: // target x
			target.x += 4;
			if (target.x >= params[0]) {
				Boss robot = (Boss) target;
				// Centres the boss over its podium and sets its bottom edge to -height, so the
				// whole sprite sits above y 0; DESCEND then starts after 10 ticks.
				robot.x = robot.podium.x
						+ robot.podium.width / 2 - robot.width / 2;
				robot.y = -robot.height;
				robot.scene.addScript(new Behavior(robot,
						DESCEND, 10));
				finishScript();
			}
			break;

		case DESCEND:
			target.y++;
			// Uses integer division: with height 40 the descent stops once y reaches scrollY - 30.
			if (target.y >= target.scene.scrollY - target.height / 4 * 3) {
				finishScript();
				((Boss) target).podium.clearScripts();
				((Boss) target).podium.occupant = (Boss) target;
				// Removals apply before additions, so LIFT survives the podium's clearScripts.
				target.scene.addScript(new Behavior(
						((Boss) target).podium, LIFT,
						new int[] { target.scene.scrollY },
						20));
			}
			break;

		case LIFT:
			target.y--;
			if (target.y < params[0]) {
				// The podium rises until it is above params[0], then frees the occupant that
				// DESCEND set, moves it to layer 3 and removes itself.
				finishScript();
				((DiveEnemy) target).occupant.busy = false;
				((GameWorld) target.scene).moveToLayer(
						((DiveEnemy) target).occupant, 3);
				target.scene.removeSprite(target);
			}
			break;

		case SNAP_TO_CELL:
			// ok needs both gaps under 8; each axis that is still far closes by one eighth per
			// tick, so a gap of 40 moves 5.
			boolean ok = false;
			int xGap = Boss.positions[params[0]][0]
					- target.x;
			int yGap = Boss.positions[params[0]][1]
					- target.y;
			if (Math.abs(xGap) < 8)
				ok = true;
			else
				target.x += xGap >> 3;
			if (Math.abs(yGap) >= 8) {
				target.y += yGap >> 3;
				ok = false;
			}
			if (ok) {
				finishScript();
				// Hands over to ALIGN toward the other slot: index 0 aims at slot 1, and any other
				// index aims at slot 0.
				target.scene
						.addScript(new Behavior(target,
								ALIGN, new int[] { (params[0] == 0) ? 1 : 0 }, 0));
			}
			break;

			case ALIGN:
				int odx = Boss.positions[params[0]][0]
						- target.x;
				// Steps of 3 with a stop window under 3, so the walk settles without oscillating
				// around the goal.
				if (Math.abs(odx) < 3) {
					((Boss) target).targeting = false;
					((Boss) target).walking = false;
					((Boss) target).currentAnim = 3;
					finishScript();
				} else {
					((Boss) target).walking = true;
					target.x += odx > 0 ? 3 : -3;
				}
				break;

			case ALIGN_WAIT:
				// Same walk as ALIGN, but leaves the boss flags and animation unchanged.
				int dx = Boss.positions[params[0]][0] - target.x;
				if (Math.abs(dx) < 3) {
					finishScript();
				} else {
					target.x += dx > 0 ? 3 : -3;
				}
				break;

		case SET_X3:
			((Boss) target).currentAnim = 3;
			finishScript();
			break;

		case CLOSE_DOOR:
			target.visible = true;
			// Moves down one per tick until y reaches params[0]; a target that starts at or below
			// it finishes on the first tick.
			if (target.y < params[0])
				target.y++;
			else {
				finishScript();
				((Unit) target).busy = false;
			}
			break;

		case FOLLOW:
			if (leader != null) {
				target.x = params[0] + leader.x;
				target.y = params[1] + leader.y;
			}
			break;

		case STEP_DIAGONAL:
			target.x += 2;
			target.y += 1;
			// Ends only once both coordinates pass their limits; after any finish event it sends
			// code 14 with this Behavior, not the sprite, as sender.
			if (target.x > params[0]
					&& target.y > params[1]) {
				finishScript();
				target.scene.removeSprite(target);
				target.scene.onEvent(14, this);
			}
			break;

		case SETTLE:
			// One unit per axis per tick toward (params[0], params[1]); going from x 0 to 3 with y
			// already matching takes 3 ticks.
			if (target.y != params[1])
				target.y += target.y > params[1] ? -1 : 1;
			if (target.x != params[0])
				target.x += target.x > params[0] ? -1 : 1;
			boolean cmplt = target.y == params[1];
			cmplt &= target.x == params[0];
			if (cmplt)
				finishScript();
			break;

		case PULSE:
			// Toggles every 4th tick and always ends hidden once step reaches params[0].
			if ((++step & 0x03) == 0)
				target.visible = !target.visible;
			if (step >= params[0]) {
				target.visible = false;
				finishScript();
			}
			break;

		case TABLE_DRIFT:

			target.y -= TABLE_OFFSETS[step];
			// params[0] is a fixed horizontal step applied on each of the 8 ticks.
			target.x += params[0];
			if (++step >= TABLE_OFFSETS.length)
				finishScript();
			break;

		// HOLD, SKIP and unknown opcodes do nothing and never finish.
		default:
			break;
		}
	}

	/**
	 * Goes through scene.onEvent, which forwards to its listener; the queued removal takes effect
	 * at the next applyChanges, before scripts tick again.
	 */
	private void finishScript() {
		if (event != -1)
			target.scene.onEvent(event, target);
		target.scene.removeScript(this);
	}

}
