/*
 * An enemy that bobs in place until it is hurt. The first damage starts a single slide of one to
 * three cells, either back toward its starting x or onward from it. Its AI state is currentAnim,
 * which steps through a random next-state table, and state 7 raises scene event 13 as a telegraph.
 * When health reaches zero, tickScripts runs once: it freezes the unit, makes it jitter and spawns
 * a boss that travels across the level's width.
 */
package dnd;

import app.resources.Behavior;
import app.resources.GameCanvas;
import app.resources.Scene;
import app.resources.Sprite;

public class DiveEnemy extends Unit {

	private static final int STATE_IDLE = 0;
	private static final int STATE_TELEGRAPH = 1;
	private static final int STATE_DIVE = 2;

	private static final short ANIMATIONS_MAIN[][] 	= {{0,0,0,0,0,0}, {1,1,1,1,1,1}, {2,2,2,2},};

	/**
	 * Row i lists the states that may follow state i, and repeated entries weight the random pick;
	 * for example, row 3 {7,3,6,6} goes to 6 half the time.
	 */
	private static final short ANIMATIONS_DIVE[][] 	= {{3}, {3}, {},	{7,3,6,6},				{6},			{6},							{6,6,6,6,6,6,6,6,6,6,7},{6}	};

	public boolean triggered = false;
	private int homeX;

	public Boss occupant;

	public DiveEnemy(Sprite[] sprites, int x, int y, Scene gameWorld, int direction) {
		super(sprites, x, y, gameWorld, direction);

		maxHealth = 100;
		health = 100;
		animSequences = ANIMATIONS_DIVE;
		scene.addScript( new Behavior(this, Behavior.BOB, 0));
		homeX = this.x;
		resetState();
	}

	@Override
	protected void resetState() {
		startFrames(parts[activePart], ANIMATIONS_MAIN[STATE_IDLE], STATE_IDLE);
		pendingState = 0; // no state updates pending
		moving = false;

		// Once phase is 3 the unit is dead, so the state machine is not advanced.
		if(phase != 3) updateDiveState();
	}

	public void launchDive() {

		if(triggered) return; // already diving
		triggered = true;
		int slideDist = ((GameWorld)scene).cellWidth * 2 ;
		// Example with cellWidth 16: slideDist starts at 32, becomes 16 plus (r mod 32), giving 16
		// to 47 pixels.
		slideDist= slideDist / 2 + Math.abs(GameCanvas.random.nextInt()) % slideDist; // between one and three cells
		slideDist = x > homeX ? x - slideDist : x + slideDist;
		scene.addScript(new Behavior(this, Behavior.APPROACH, new int[] {slideDist}, 0));
		startFrames(parts[activePart], ANIMATIONS_MAIN[STATE_DIVE], STATE_DIVE); // active animation

	}

	/**
	 * Returns false once health is at or below zero; otherwise returns true, and damage is applied
	 * only while dead is false.
	 */
	public boolean takeDamage(int damage) {

		// tickScripts treats health <= 0 as death, so a dead unit accepts no further damage.
		if(health <=0) return false;
		if(!dead) {
			launchDive();
			hurt(-damage);
		}

		return true;
	}

	public boolean takeHit(Object obj) {

		int damage;

		// Objects that are not projectiles are accepted but cause no damage.
		if (obj instanceof Projectile) damage = ((Projectile)obj).power;
		else return true;

		// get hurt
		return takeDamage(damage);

	}

	public final void updateDiveState() {
		flags = 0;

		switch(currentAnim) {

		case 7:
			scene.onEvent( 13,  this);
			startFrames(parts[activePart], ANIMATIONS_MAIN[STATE_TELEGRAPH], STATE_TELEGRAPH);
			currentAnim = 4;
			break;

		default:
			currentAnim = pickRandomAnimation(currentAnim);
			break;

		}

	}



	private short pickRandomAnimation(short i) {

		if(animSequences[i].length > 1) { //randomly choose next move
			// The remainder lies strictly between minus length and length, so its absolute value
			// is a valid index.
			i = animSequences[i][Math.abs(GameCanvas.random.nextInt() % animSequences[i].length )];
		} else i = animSequences[i][0];

		return (short)i;
	}

	public final void onEvent(int eid) {
		switch(eid) {

		// Forcing state 7 makes resetState's updateDiveState call take the telegraph branch.
		case 2:
			currentAnim = 7;
			resetState();
		break;
		default:
			resetState();
			break;
		}
	}

	public void tickScripts() {

		// phase 3 makes this run only once, and busy then stops updateTransitions.
		if(health <= 0 && phase != 3) {
			phase = 3;
			dead = true;
			busy = true;
			clearScripts();
			scene.addScript(new Behavior(this, Behavior.JITTER, new int[] {x, y}, 0));

			Boss boss = ((GameWorld)scene).buildBoss(this, -280, scene.scrollY);
			// The spawn behavior receives the level width in pixels, which is the column count
			// times cellWidth.
			scene.addScript(new Behavior(boss, Behavior.SPAWN, new int[] {( ((GameWorld)scene).collisionMap[0].length * ((GameWorld)scene).cellWidth)}, 100));
			scene.addSprite(boss);

		}

		// updateTransitions is skipped while busy, which includes the death sequence.
		if(!busy) updateTransitions();
		super.tickScripts();
	}


}
