/*
 * A ranged enemy whose variant sets its next-state table, attack range and ammo. updateChase scans
 * the hero's distance, advances currentAnim (the AI state, used as a row index into animSequences)
 * and writes flag bits. Bits 1 and 2 mean walk, 4 means fall, 128 means primary attack or melee,
 * and 256 means secondary attack. updateTransitions turns these flags into animations, shots and
 * pendingState, which blocks new actions until resetState clears it. onEvent reacts to animation
 * and script events. takeHit picks the hit side and animation before damage, and die plays the
 * death for that side.
 */
package dnd;

import app.resources.Behavior;
import app.resources.GameCanvas;
import app.resources.Sprite;
import javax.microedition.lcdui.Graphics;

public class ShooterEnemy extends Unit {


	private static final int STATE_IDLE = 0;
	private static final int STATE_PATROL = 1;
	private static final int STATE_APPROACH = 2;

	private static final int STATE_WINDUP = 3;
	private static final int STATE_FIRE= 4;
	private static final int STATE_RECOIL = 5;
	private static final int STATE_HURT = 6;
	private static final int STATE_DODGE = 7;
	private static final int STATE_SPECIAL = 8;
	private static final int STATE_ESCAPE = 9;
	private static final int STATE_TAUNT = 10;
	private static final int STATE_CHARGE = 11;
	private static final int STATE_BURST = 12;
	private static final int STATE_RELOAD = 13;
	private static final int STATE_FLINCH = 14;
	private static final int STATE_SUMMON = 15;
	private static final int STATE_STUN = 16;
	private static final int STATE_RAGE = 17;
	private static final int STATE_ALERT = 18;
	private static final int STATE_DEATH = 19;

	/**
	 * Frame sequences indexed by animation id; startFrames always receives the matching id
	 * alongside its row.
	 */
	private static final short ANIMATIONS_ALL[][] = {
		{2},	//0
		{0,1,2,3,4,5,6,7},
		{1,0,0,0,0,0,0,0,0,0,0,0,0,0,0, 1},
		{4, 1,2,3},
		{3},
		{3,2,1, 4},	//5
		{0,1,2},
		{0,1,2,3,4,5},
		{0,0,1,1},
		{2,2,3,3},
		{0},	//10
		{1},
		{2},
		{0,1,2,1,2,1,2},
		{1,2,3},
		{3,3}, //15
		{2,1},
		{1},
		{3},
		{0}
	};

	// Animations
	private static final int[] DEATH_ANIMS = new int[] {8,9};
	/**
	 * HIT_ANIMS and DEATH_ANIMS are indexed by sideIndex (0 or 1); ATTACK_ANIMS is indexed by
	 * attackIndex (0 to 2), which takeHit sets.
	 */
	private static final int[] HIT_ANIMS  = new int[] {17, 18};
	private static final int[] ATTACK_ANIMS  = new int[] {10, 11,12};


	private int sideIndex; // side the enemy was hit from (0 or 1)
	private int attackIndex; // index for attack animations

	/**
	 * Each variant replaces this default, most with a base value plus a random 0 to 15.
	 */
	private int attackRange = 100; // Distance to attack at

	public boolean rushing = false;

	public boolean alerted = false;
	public boolean flinching = false;

	public static final short BEHAVIOR_PATROL = 1;
	public static final short BEHAVIOR_CHASE = 2;
	public static final short BEHAVIOR_SHOOT = 3;
	public static final short BEHAVIOR_SWOOP = 4;
	public static final short BEHAVIOR_SPIT = 5;
	public static final short BEHAVIOR_CLOSE = 6;
	public static final short BEHAVIOR_JUMP = 7;
	public static final short BEHAVIOR_FLEE = 8;
	public static final short BEHAVIOR_BOMB = 9;

	/**
	 * Row i lists the AI states that may follow state i, and repeats weight the choice; for
	 * example, row 3 here picks 7 with a chance of 3 in 6.
	 */
	private static final short[][] ANIMS_DEFAULT =
	{{0},{1},{8},{7,7,3,5,3,7},		{5,1,1,3},					{5},{6},{6},{6},{9}};

	private static final short[][] ANIMS_AGGRESSIVE =
	{{0},{1},{8},{7,7,3,5,5,7},		{5,5,3,3},			{5},{6},{6},{6},{9}};

	private static final short[][] ANIMS_RUSH =
	{{0},{1},{8},{7,3,3,5,5,5},		{5,5,3,5},			{5},{6},{6},{6},{9}};

	/**
	 * Every state except idle leads to state 9, so a unit using this table only keeps fleeing.
	 */
	private static final short[][] ANIMS_STUN =
	{{0},{9},{9},{9},{9},{9},{9},{9},{9},{9}};

	private static final short[][] ANIMS_SHOOT =
	{{0},{1},{8},{7,7,3,7,3,7},		{5, 3},			{5},{6},{6},{6},{9}};

	private static final short[][] ANIMS_SPECIAL =
	{{0},{1},{8},{2},		{5,1,1,3},			{5},{6},{6},{6},{9}};


	/**
	 * Both weapons must exist before setVariant, which writes their shotsLeft. setVariant must
	 * also run before resetState, which reads variant and animSequences.
	 */
	public ShooterEnemy(Sprite[] sprites, int x, int y, GameWorld gameWorld, int direction, short variant) {
		super(sprites, x, y, gameWorld, direction);

		speed = 2;

		maxHealth = 5;
		health = 5;


		sparkColor = 2021890;

		scene.addScript( new Behavior(this, Behavior.PROCESS, 0));

		sightRange = 176;


		weapon = new WeaponKind((short) 8, (short) -1, gameWorld, 0x2e3, this);

		secondaryWeapon = new WeaponKind((short) 7, (short) 5, gameWorld, 0x2df, this);

		setVariant(variant);

		next = this;

		resetState();
	}

	@Override
	public void render(Graphics g, int clipx, int clipy) {

		super.render(g, clipx, clipy);


		// hit is set by die, so sparks show during the death animation.
		if(hit) {
			paintSparks(g, clipx, clipy);
		}


	}



	public void setVariant(short variant) {
		this.variant = variant;
		boundsCheck = true;

		switch(variant) {

		case BEHAVIOR_CHASE:
			animSequences = ANIMS_AGGRESSIVE; // animation based on behavior
			// CHASE and CLOSE start with no secondary shots, so case 7 in updateChase always
			// chooses the primary attack for them.
			secondaryWeapon.shotsLeft = 0;
			rushing = true;
			// nextInt() & 15 yields 0 to 15 even for negative ints, giving 150 to 165.
			attackRange = 150 + (GameCanvas.random.nextInt() & 15);
			break;

		case BEHAVIOR_SPIT:
			animSequences = ANIMS_SPECIAL; // animation based on behavior
			break;
		case BEHAVIOR_CLOSE:
			animSequences = ANIMS_SHOOT; // animation based on behavior
			attackRange = 150 + (GameCanvas.random.nextInt() & 15);
			secondaryWeapon.shotsLeft = 0;
			break;

		case BEHAVIOR_JUMP:
			animSequences = ANIMS_RUSH; // animation based on behavior
			rushing = true;
			attackRange = 90 + (GameCanvas.random.nextInt() & 15);
			break;

		case BEHAVIOR_FLEE:
			animSequences = ANIMS_STUN; // animation based on behavior
			rushing = true;
			sightRange = 100;
			attackRange = 200;
			break;

		case BEHAVIOR_BOMB:
			animSequences = ANIMS_DEFAULT; // animation based on behavior
			attackRange = 75 + (GameCanvas.random.nextInt() & 15);
			scene.addScript(new Behavior(this, Behavior.DETECT, 0));
			break;

		case BEHAVIOR_SHOOT:
			animSequences = ANIMS_SHOOT; // animation based on behavior
			attackRange = 90 + (GameCanvas.random.nextInt() & 15);
			// SHOOT empties only the primary weapon; updateChase switches it to FLEE once its
			// secondary shots run out too.
			weapon.shotsLeft = 0;
			break;

		default:
			animSequences = ANIMS_DEFAULT; // animation based on behavior

			attackRange = 75 + (GameCanvas.random.nextInt() & 15);
			break;
		}

		// Row 0 of every table is {0}, so each variant starts idle.
		currentAnim = animSequences[0][0];

	}


	protected final void resetState() {	//reset enemy sprite
		activePart = 1;
		startFrames(parts[activePart], ANIMATIONS_ALL[STATE_IDLE], 0);
		// Clearing pendingState lets updateTransitions start a new action on the next tick.
		pendingState = 0;
		moving = false;	// reset left/right movement

		if(GameCanvas.instance.hero != null) updateChase();	//scan for player
		else flags  = 0;
	}



	@Override
	public final void onEvent( int eid1){
		switch(eid1) {

		case 1: resetState();
		break;

		case 2:

			resetState();
			// This runs after resetState because updateChase resets flags to 0; setting the bit
			// first would lose it.
			if(currentAnim == 2 && (variant == BEHAVIOR_SPIT || variant == BEHAVIOR_BOMB) ) setFlag(128);
			break;

		case 6:
			currentAnim = 4;
			resetState();
			break;

		case 7:	//Enemy attack weapon
			currentAnim = 4;
			// The shot leaves 18 pixels right of x and one height above y, with direction 6 when
			// facing -1 and 2 otherwise.
			secondaryWeapon.fire( x + 18, y - height, (direction == -1) ? 6 : 2, 1);
			resetState();
			break;

		case 8: case 9:

			activePart = 4;
			startFrames(parts[activePart], ANIMATIONS_ALL[HIT_ANIMS[sideIndex]], HIT_ANIMS[sideIndex]);

			break;

		case 10: case 11: case 12:

			break;

		case 13:
			GameCanvas.instance.hero.takeDamage(10);

			currentAnim = 4;
			resetState();

			break;

		case 14:
			activePart = 2;
			startFrames(parts[activePart], ANIMATIONS_ALL[STATE_SUMMON], STATE_SUMMON);
			// pendingState 8 stops updateTransitions from restarting the flinch, and makes
			// overlaps use its shorter vertical band.
			pendingState = 8;
			break;

		case 15:

			// While flinching, a stun request only holds pendingState at 8 and plays no stun
			// frames.
			if(flinching) {
				pendingState = 8;
				break;
			}

			startFrames(parts[activePart], ANIMATIONS_ALL[STATE_STUN], STATE_STUN);
			break;

		case 16:
			resetState();

			currentAnim = 3;
			break;


		case 17: case 18:

			// Ignored when finished is set and locked is not.
			if(finished && !locked) {
				break;
			}

			activePart = 5;
			startFrames(parts[activePart], ANIMATIONS_ALL[ATTACK_ANIMS[attackIndex]], ATTACK_ANIMS[attackIndex]);

			scene.addScript( new Behavior(this, Behavior.BLINK, new int[] {2}, 20 ));

			scene.addScript( new Behavior(this, Behavior.FINISH_NOTIFY, 80) );

			break;

		default:
			resetState();
			break;

		}

	}

	@Override
	public void die() {

		if(phase == 3) return;

		moving = false;
		activePart = 4;
		startFrames(parts[activePart], ANIMATIONS_ALL[DEATH_ANIMS[sideIndex]], DEATH_ANIMS[sideIndex]);

		if(direction == -1) {
			// Example: width 40 and part 0 width 24 move x left by 16 when facing -1.
			x -= width - parts[0].width;
		}

		busy = true;

		phase = 3;
		// Sparks use row 0 for hits on side 0 and row 3 otherwise.
		sparkRow = (sideIndex == 0) ? 0 : 3;


		hit = true;

	}



	public boolean takeHit(Object obj) {

		// Units in phase 3 take no hits. Non-Projectile objects are accepted without damage.
		if(this.phase == 3 ) return false;

		//Check what side should be played (based on attack direction)
		if(obj instanceof Projectile) {

			Projectile shot = (Projectile) obj;

			// Projectile types 7 and 4 pick the side from the shot's x. Other types use the angle,
			// mirrored by facing.
			if(shot.mode != 7 && shot.mode != 4) {

				// The shot angle is mirrored by facing; a shot with direction 2 gives side 0 when
				// facing -1 and side 1 when facing 1.
				if(direction == -1) {
					switch(shot.direction) {
					case 1: case 2: case 3:
						sideIndex = 0;
						break;
					default:
						sideIndex = 1;
					}

				} else {
					switch(shot.direction) {
					case 1: case 2: case 3:
						sideIndex = 1;
						break;
					default:
						sideIndex = 0;
					}

				}

			} else if(shot.x > x)  sideIndex = (direction == -1) ? 1 : 0;
			else sideIndex = (direction == -1) ? 0 : 1;

			//Choose one of the hit animations
			attackIndex = (sideIndex == 0) ? Math.abs(GameCanvas.random.nextInt() & 1) : 2;
			return takeDamage(shot.power);
		}

		return true;
	}

	private void chooseTargetSide() {

		// Resetting the counter gives the unit five more ticks before the next stuck check.
		stuckCounter = 5;

		if( x > 10 && x < ((GameWorld)scene).collisionMap[0].length * ((GameWorld)scene).cellWidth - width - 5)
		{

			// tile at the leading edge of the enemy
			int tilex = (x + (direction == 1 ? width : 0)) / ((GameWorld)scene).cellWidth;
			int tiley = y / ((GameWorld)scene).cellHeight;

			// The tiley > 0 check keeps the row index from reaching -1. When the tile above the
			// leading edge is not solid, flag 4 starts a fall or hop; otherwise the unit goes to
			// state 9.
			if(tiley > 0 && ((GameWorld)scene).collisionMap[tiley-1][tilex] != 1) {
				flags = 4;
				return;
			}
			currentAnim = 9;
			return;
		}

		// Near either level edge, the unit faces the hero and enters state 9.
		direction = (x > GameCanvas.instance.hero.x)?-1:1;
		currentAnim = 9;
	}


	public void updateTransitions() {

		if(stuckCounter < 0) chooseTargetSide();

		// A flinch takes priority over every flag, and returns before the flags are read.
		if(flinching && pendingState != 8) {

			activePart = 2;
			startFrames(parts[activePart], ANIMATIONS_ALL[STATE_FLINCH], STATE_FLINCH);
			pendingState = 8;
			moving = false;
			return;
		}

		int pendingUpdate = flags;

		// New actions start only when idle, in this priority order: attack bit 128, secondary bit
		// 256, finished, walk bits, then the fall bit.
		if(pendingState == 0) {

			if((pendingUpdate & 0x80) != 0) {

				// Touching the hero starts melee animation 13. Otherwise the primary weapon fires,
				// and if fire returns false nothing starts, so the next tick tries again.
				if(overlaps(GameCanvas.instance.hero)) {

					activePart = 6;
					startFrames(parts[activePart], ANIMATIONS_ALL[13], 13);
					pendingState = 128;


				} else {

					if(weapon.fire(x, y-25, (direction == -1) ? 6 : 2, 1))
					{
						activePart = 1;
						startFrames(parts[activePart], ANIMATIONS_ALL[6], 6);
						pendingState = 128;
					}

				}


			} else if((pendingUpdate & 0x100) != 0) {

				// The secondary attack waits until its cooldown reaches zero or below.
				if(secondaryWeapon.cooldown <= 0) {
					activePart = 3;
					startFrames(parts[activePart], ANIMATIONS_ALL[7], 7);
					pendingState = 256;
				}


			} else if(finished) {

				activePart = 2;

				moving = true;
				// pendingState stays 0 here, so flags can interrupt animation 19 on a later tick.
				pendingState = 0;


				startFrames(parts[activePart], ANIMATIONS_ALL[19], 19);


			} else if((pendingUpdate & 3) != 0) { //Turn
				activePart = 0;
				startFrames(parts[activePart], ANIMATIONS_ALL[1], 1);
				moving = true;
				pendingState  = pendingUpdate;

			} else if((pendingUpdate & 4) != 0 && !finished) {

				activePart = 2;
				startFrames(parts[activePart], ANIMATIONS_ALL[2], 2);

				// The fall is driven by a FALL script using Unit.fallSpeeds.
				scene.addScript(new Behavior(this, Behavior.FALL, Unit.fallSpeeds, 2));

				pendingState  = pendingUpdate;
				moving = true;

			}

		}

	}

	private short pickRandomState(short i) {

		if(animSequences[i].length > 1) { //randomly choose next move
			i = animSequences[i][Math.abs(GameCanvas.random.nextInt() % animSequences[i].length )];
		} else i = animSequences[i][0];

		return (short)i;
	}

	public final void updateChase() {

		flags = 0;

		// check enemy idle state and distances
		int distance = Math.abs(x - GameCanvas.instance.hero.x), vert = Math.abs(y - GameCanvas.instance.hero.y);


		// The unit faces the hero on every scan, before the state switch can change direction
		// again.
		direction = (x > GameCanvas.instance.hero.x)?-1:1;

		//inside check range
		if( distance <= sightRange && (vert <= 104)) {

			// A BOMB unit within 44 pixels jumps to state 2, which requests a fall or hop through
			// flag 4.
			if( distance < 44 && variant == BEHAVIOR_BOMB) currentAnim = 2;

			switch(currentAnim) {


			case 0:	//idle

				if( distance < sightRange ) currentAnim = 1;

				break;

			case 1: //Patrol


				//in range
				if( distance < attackRange) {

					setFlag(0);
					currentAnim = 3;

				} else if(!rushing) {

					// When bounds are checked and the path is blocked, the unit stops and picks a
					// new action instead of walking.
					if(boundsCheck && blocked) {
						setFlag(0);
						currentAnim = 3;
					} else setFlag(direction == -1 ? 1 : 2);

				}


				break;

			case 2:

				setFlag(4);
				break;

			case 3:	//beginning a new state.. decide what to do next
				currentAnim = pickRandomState(currentAnim);
				break;

			case 4:

				// Each pass through state 4 widens attackRange by 0 to 3 pixels.
				attackRange += GameCanvas.random.nextInt() & 3;
				currentAnim = pickRandomState(currentAnim);

				break;


			case 5:

				// Backs away from the hero; for example, a hero at x 50 with the unit at 80 gives
				// direction 1 and flag 2.
				if( distance < (attackRange + 20) && !(boundsCheck && blocked)) {
					if((x - GameCanvas.instance.hero.x) > 0) {
						direction = 1;
						setFlag(2);
					} else {
						direction = -1;
						setFlag(1);
					}
				} else {
					setFlag(0);
					currentAnim = 1;
				}
				break;

			case 7: //Animated to shoot/fire weapon


				if(GameCanvas.instance.hero == null || GameCanvas.instance.hero.phase == 3) break;


				switch(variant) {
				case BEHAVIOR_CHASE:

					setFlag(128);

					break;
				case BEHAVIOR_SHOOT:

					// Once the secondary ammo is spent, the unit becomes FLEE, which swaps in the
					// stun table and lowers sightRange to 100.
					if(secondaryWeapon.shotsLeft > 0) {
						setFlag(256);

					} else {
						setVariant(BEHAVIOR_FLEE);
						currentAnim = 9;
					}


					break;

				case BEHAVIOR_SPIT: case BEHAVIOR_CLOSE:

					setFlag(128);

					break;

				default:
					if(secondaryWeapon.shotsLeft > 0) {
						// (nextInt & 7) gives 0 to 7, so the primary attack has a 2 in 8 chance
						// and the secondary a 6 in 8 chance.
						setFlag((Math.abs(GameCanvas.random.nextInt() & 7)>5) ? 128 : 256);
					} else setFlag(128);

					break;

				}


				break;

			case 9:

				// Other variants attack from state 9; FLEE, SHOOT and CLOSE instead face away from
				// the hero and walk.
				if(variant != BEHAVIOR_FLEE && variant != BEHAVIOR_SHOOT && variant != BEHAVIOR_CLOSE) {
					setFlag(128);
					break;
				}

				direction = (x > GameCanvas.instance.hero.x) ? 1:-1;

				setFlag(direction == -1 ? 1 : 2);

				if(!alerted) enableRage();

				break;

			default:
				break;
			}

		} else currentAnim = 0;

	}


	/**
	 * Runs once, guarded by alerted, and widens sightRange to 352.
	 */
	private void enableRage() {
		sightRange = 352;
		scene.addScript(new Behavior(this, Behavior.CHECK_BOUNDS, 0));
		alerted = true;
	}


	public boolean overlaps(Sprite obj) {

		// y is the bottom edge and y minus height the top; while pendingState is 8, only the
		// lowest 12 pixels count vertically.
		if(pendingState == 8) return (obj.x + obj.width > x && obj.x < x + width   && obj.y > y - 12 &&		(obj.y - obj.height) < y );
		else return (obj.x + obj.width > x && obj.x < x + width   && obj.y > y - height &&		(obj.y - obj.height) < y );
	}

}
