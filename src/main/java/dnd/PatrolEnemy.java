package dnd;

import app.resources.Behavior;
import app.resources.GameCanvas;
import app.resources.Sprite;
import javax.microedition.lcdui.Graphics;

/**
 * Ground enemy whose variant, set through setVariant, fixes its ranges, weapon and next-state
 * table. updateState writes movement flags and updateTransitions turns them into direction and
 * animation.
 */
public class PatrolEnemy extends Unit {

	private static final int STATE_IDLE = 0;
	private static final int STATE_TURN = 1;
	private static final int STATE_FLEE = 2;
	private static final int STATE_DEATH = 3;


	// variation types
	public static final short BEHAVIOR_PATROL = 1;
	public static final short BEHAVIOR_CHARGE = 2;
	public static final short BEHAVIOR_SHOOT = 3;
	public static final short BEHAVIOR_ESCAPE = 4;
	public static final short BEHAVIOR_LEAP = 5;
	public static final short BEHAVIOR_SPIN = 6;


	private static final short ANIMATIONS_MAIN[][] = {		{1,1},		{0,0},		{2,2},		{0}	};


	/**
	 * Rows are indexed by currentAnim and list candidate next values. The walking variants never
	 * enter state 3 or 7, so their empty rows are never read. Any row passed to pickRandomState
	 * must be non-empty.
	 */
	private static final short ANIMATIONS_WALK[][] ={{0},         {1},		{},			{},		{},				{},				{},				{}};
	/**
	 * Row 3 picks 7 (fire) one time in five and otherwise stays in 3. Row 7 leads back to patrol.
	 */
	private static final short ANIMATIONS_RUN[][] =	{{0},         {1},		{},			{3,3,3,3,7},	{},				{},				{},				{1}};


	private int detectRange;  //distance in pixels at which the player will be detected

	private int chaseRange = 200; //distance in pixels at which the player is chased
	/**
	 * ammo starts at 3 here. Only ESCAPE and SPIN resync it in setVariant; the other variants
	 * take their new maxAmmo at the next refill.
	 */
	private int maxAmmo = 3, ammo = maxAmmo;

	/**
	 * setVariant must run before resetState, because updateState reads variant, weapon and
	 * animSequences.
	 */
	public PatrolEnemy(Sprite[] sprites, int x, int y, GameWorld gameWorld, int direction, short variant ) {
		super(sprites, x, y, gameWorld, direction);

		speed = 5;
		maxHealth = 30;
		health = 30;


		sightRange = 300;
		setVariant(variant);


		resetState();
		width = parts[activePart].width;
		height = parts[activePart].height;

	}


	/**
	 * Each call queues another Behavior script on the scene. The default branch also covers
	 * BEHAVIOR_PATROL and any unknown id.
	 */
	public void setVariant(short variant) {
		this.variant = variant;


		switch(variant) {
		default:
			animSequences = ANIMATIONS_WALK;

			detectRange = 40;
			chaseRange = 250;
			weapon = new WeaponKind((short) 6, (short) -1, (GameWorld) scene, 0x2e0, this);
			scene.addScript(new Behavior(this, Behavior.BOB, 0));
			break;

		case BEHAVIOR_CHARGE:
			maxAmmo = 5;
			detectRange = 140;
			chaseRange = 300;
			animSequences = ANIMATIONS_WALK;
			weapon = new WeaponKind((short) 6, (short) -1, (GameWorld) scene, 0x2e0, this);
			scene.addScript(new Behavior(this, Behavior.BOB, 0));
			break;

		case BEHAVIOR_SHOOT:
			detectRange = 10;
			chaseRange = 300;
			animSequences = ANIMATIONS_RUN;
			weapon = new WeaponKind((short) 6, (short) -1, (GameWorld) scene, 0x2e0, this);
			scene.addScript(new Behavior(this, Behavior.BOB, 0));
			break;

		case BEHAVIOR_ESCAPE: case BEHAVIOR_SPIN:
			maxAmmo = 1;
			ammo = maxAmmo;
			detectRange = 10;
			chaseRange = 300;
			animSequences = ANIMATIONS_RUN;
			weapon = new WeaponKind((short) 8, (short) -1, (GameWorld) scene, 0x2e3, this);
			scene.addScript(new Behavior(this, Behavior.BOB, 0));
			break;

		case BEHAVIOR_LEAP:
			maxAmmo = 5;
			detectRange = 140;
			chaseRange = 300;
			animSequences = ANIMATIONS_WALK;
			weapon = new WeaponKind((short) 9, (short) -1, (GameWorld) scene, 0x2e0, this);
			scene.addScript(new Behavior(this, Behavior.BOB, 0));
			break;


		}



		currentAnim = animSequences[0][0];

	}


	protected final void resetState() {	//reset enemy sprite
		startFrames(parts[activePart], ANIMATIONS_MAIN[STATE_IDLE], STATE_IDLE);
		pendingState = 0;
		moving = false;	// reset left/right movement
		// updateState reads the player's x, so without a player the flags are only cleared.
		if(GameCanvas.instance.hero != null) updateState();	//scan for player
		else flags = 0;
	}

	@Override
	public void render(Graphics g, int clipx, int clipy) {

		parts[activePart].x = x;
		parts[activePart].y = y;

		if(!skipDraw) parts[activePart].render(g, clipx, clipy);

		width = parts[activePart].width;
		height = parts[activePart].height;

		skipDraw = false;

	}

	private void reverseDirection() {
		stuckCounter = 5;

		ammo = maxAmmo;

		//Should enemy reverse direction?
		boolean changeDir = true;


		// Near either map edge the enemy always turns. This bound also keeps tilex inside the row.
		// For example, with cellWidth 16, x 100 and width 20 facing right, tilex is 120 / 16 = 7.
		if( x > 10 && x < ((GameWorld)scene).collisionMap[0].length * ((GameWorld)scene).cellWidth - width - 5 ) {

			// tile at the leading edge of the enemy
			int tilex = (x + (direction == 1 ? width : 0)) / ((GameWorld)scene).cellWidth;
			int tiley = y / ((GameWorld)scene).cellHeight;

			if( ((GameWorld)scene).collisionMap[tiley][tilex] == 1 ) changeDir = true;
			else changeDir = false;

		}

		if(changeDir) {
			if(direction == -1) direction = 1;
			else direction = -1;
		}
	}

	@Override
	public void updateTransitions() {

		int pendingUpdate = flags;


		//Check if stuck
		if(stuckCounter < 0) reverseDirection();


		// Acts only from idle and only when bit 0x80 is clear. Bit 1 (left) wins over bit 2.
		// Storing the flags in pendingState blocks this path until resetState clears it.
		if(pendingState == STATE_IDLE && (pendingUpdate & 0x80) == 0 && (pendingUpdate & 3) != 0)	{

			if((pendingUpdate & 1) != 0) {
				direction = -1;
				startFrames(parts[activePart], ANIMATIONS_MAIN[STATE_TURN], STATE_TURN);

			} else {
				direction = 1;
				startFrames(parts[activePart], ANIMATIONS_MAIN[STATE_FLEE], STATE_FLEE);
			}

			moving = true;
			pendingState  = pendingUpdate;

		}

	}



	/**
	 * Uses horizontal distance only. The player must exist, and flags are rebuilt from zero on
	 * every call.
	 */
	public final void updateState() {

		flags = 0;

		int distance = Math.abs(x - GameCanvas.instance.hero.x);


		switch(currentAnim) {
		case 0:	//idle

			if( distance < sightRange ) currentAnim = 1;

			else currentAnim = 0;

			break;

		case 1: //Patrol
			switch(variant) {
			case BEHAVIOR_LEAP:
			case BEHAVIOR_CHARGE:

				// Despawns only once at least one shot has been used and the enemy is more than
				// 100 px left of the scroll position.
				if(x < scene.scrollX - 100 && ammo != maxAmmo) { // Despawn when far behind the screen
					scene.removeSprite(this);
				} else {

					if(x < scene.scrollX + 176) {
						if(weapon.fire(x + width / 2, y, 4, 3)) {
							ammo--;
							if(variant == BEHAVIOR_LEAP) scene.addSprite(((GameWorld)scene).createObject(52, x, y));
						}
					}


				}

				setFlag(direction == -1 ? 1 : 2);
				break;

			case BEHAVIOR_SHOOT: case BEHAVIOR_ESCAPE: case BEHAVIOR_SPIN:

				if(distance > detectRange) { // Player is out of range, turn toward them
					direction = ( x > GameCanvas.instance.hero.x ) ? -1 : 1;
					setFlag(direction == -1 ? 1 : 2);

				} else currentAnim = 3; // next update picks a random action
				break;

			default: //All other variants

				// Between detectRange and chaseRange the enemy keeps its current direction. Beyond
				// chaseRange it turns toward the player and refills ammo.
				if(distance > chaseRange) { //Player is out of range, turn toward them
					direction = ( x > GameCanvas.instance.hero.x ) ? -1 : 1;
					ammo = maxAmmo;

				} else if(distance < detectRange) {

					if(ammo > 0 && weapon.fire(x, y, 4, 3)) ammo--;

				}

				setFlag(direction == -1 ? 1 : 2);


				break;
			}


			break;


		case 3:	//beginning a new state.. decide what to do next
			currentAnim = pickRandomState(currentAnim);

			break;
		case 7: //Animated to shoot/fire weapon
			// With maxAmmo 1 (ESCAPE, SPIN), every successful shot ends the burst, and row 7 then
			// leads back to patrol.
			if(weapon.fire(x + width / 2 - 7, y, 4, 3)) {
				ammo--;

				//Out of shots, pick the next action
				if(ammo <= 0) {
					ammo = maxAmmo;
					currentAnim = pickRandomState(currentAnim);
				}

			}

			break;

		default:
		}
	}

	/**
	 * nextInt() % length lies in -(length-1)..length-1, so its absolute value is a valid index.
	 * For example, -7 % 5 = -2 gives index 2.
	 */
	private short pickRandomState(short i) {

		if(animSequences[i].length > 1) { //randomly choose next move
			i = animSequences[i][Math.abs(GameCanvas.random.nextInt() % animSequences[i].length )];
		} else i = animSequences[i][0];

		return (short)i;
	}



	@Override
	public final void onEvent(int eid) {

		//Restart anim
		resetState();

	}



	@Override
	public void spawnEffects() {

		// Three puff positions as x,y pairs. Integer division means a width of 30 gives 30/4*3 =
		// 21, not 22.
		int offset[] = {width/4, -height/4,		width/4*3, -height/4*3,		width/2, -height/2};


		short loop[] = {0,1,2,3, 4, 5, 6, 7};

		for(int r=0;r<3;r++) {

			Sprite poof = ((GameWorld) scene).createSprite(717, x + offset[r*2], 0,0);
			poof.frameOrder = loop;
			poof.y = y + offset[r*2+1];
			poof.frame = poof.frameOrder[0];
			poof.frameIndex = 0;

			poof.visible = false;

			// Puffs are staggered by three frames each. With frameDelay 2, puff 1 gets delays 6
			// and 22.
			scene.addScript(new Behavior(poof, Behavior.FINISH_NOTIFY, (loop.length + r * 3) * poof.frameDelay));
			scene.addScript(new Behavior(poof, Behavior.SHOW_THEN_END, r * 3 * poof.frameDelay));

			scene.addSprite(poof);
		}


		//Mark for removal
		scene.removeSprite(this);

	}



	@Override
	public void die() {

		// phase 3 makes this a one-shot. pendingState 512 keeps updateTransitions from acting
		// afterwards.
		if(phase == 3)return;

		activePart = 1;
		moving = false;	// reset left/right movement

		speed = 3;

		startFrames(parts[activePart], ANIMATIONS_MAIN[3], 3);

		scene.addScript(new Behavior(this, Behavior.STEP_AND_PROCESS, 0));

		busy = true;

		pendingState = 512;
		phase = 3;


		if(variant == BEHAVIOR_SPIN) {
		}

	}


}
