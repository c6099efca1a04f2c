/*
 * Runs a guard enemy as chains of frame sequences. resetState shows an idle pose and calls
 * trackPlayer, which advances the state held in currentAnim. An attack starts a chain of part
 * animations, and onEvent moves that chain along link by link until it hands back to resetState.
 * The drawn sprite alternates between part slots at each link, and moving is cleared partway
 * through, so the horizontal motion stops before the chain ends.
 */
package dnd;

import app.resources.Behavior;
import app.resources.GameCanvas;
import app.resources.Sprite;

public class Guard extends Unit
{

  private static final int STATE_IDLE = 0;
  private static final int STATE_ALERT = 1;
  private static final int STATE_ATTACK = 2;
  private static final int STATE_CHASE = 3;
  private static final int STATE_RETREAT = 4;
  private static final int STATE_HIT = 5;
  private static final int STATE_SHOOT = 6;
  private static final int STATE_RELOAD = 7;
  private static final int STATE_JUMP = 8;
  private static final int STATE_FALL = 9;
  private static final int STATE_LAND = 10;
  private static final int STATE_DIE = 11;
  private static final int STATE_TAUNT = 12;
  private static final int STATE_STUN = 13;
  protected final static int[] jumpHeights = 
  {
    18, 16, 16, 14, 14, 12, 10, 8, 8, 6, 6, 4, 4,
    2, 2, 0, 0, -2, -4, -6, -6, -8, -8, -10,
  };
  /**
   * Frame rows by chain id: onEvent for id n mostly starts row n+1 with id n+1. Rows 2 to 6 form
   * one attack chain, 7 to 11 the other, and 12 to 13 the death chain.
   */
  private final static short[][] animFrames = 
  {
    { 0, 0, 0, 0, 0, 0 },
    { 4, 4, 4, 4, 4, 4 },
    { 0, 1, 0 },
    { 0, 0, 0, 0, 0 },
    { 2, 2, 2, 2, 2, 2, 2, 2 },
    { 1, 1, 1 },
    { 4 },
    { 4, 3, 4 },
    { 1, 1, 1, 1, 1 },
    { 2, 2, 2, 2, 2, 2, 2, 2 },
    { 0, 0, 0 },
    { 0 },
    { 0, 0, 0 },
    { 0, 0, 0 },
  };
  /**
   * animSequences rows by state. Row 3 (chase) holds three SEQ_7 and four SEQ_3, so nextFrameSet
   * sends a distant chasing guard to the firing state with odds of 3 in 7 and otherwise keeps it
   * chasing.
   */
  private final static short[][] frameSets = 
  {
    { SEQ_3 },
    { SEQ_3 },
    {},
    { SEQ_7, SEQ_7, SEQ_7, SEQ_3, SEQ_3, SEQ_3, SEQ_3 },
    { SEQ_6 },
    { SEQ_6 },
    { SEQ_6 },
    { SEQ_6 },
  };
  private boolean facingLeft = true;
  
  public Guard( Sprite[] parts, int x, int y, GameWorld scene, int kind )
  {
    super( parts, x, y, scene, kind );
    maxHealth = health = 100;
    animSequences = frameSets;
    sightRange = 176;
    weapon = new WeaponKind( ( short )8, ( short )-1, scene, 739, this );
    this.scene.addScript( new Behavior( this, Behavior.PROCESS, 0 ) );
    resetState();
  }
  
  protected void resetState()
  {
    activePart = SLOT_0;
    if( facingLeft ) 
    {
      startFrames( parts[ activePart ], animFrames[ 0 ], FRAME_SET_0 );
    }
    else 
    {
      startFrames( parts[ activePart ], animFrames[ 1 ], FRAME_SET_1 );
    }
    pendingState = STATE_IDLE;
    moving = false;
    // A dead guard or a missing hero stops here, so the death chain ending in resetState does not
    // restart tracking.
    if( phase == PHASE_DEAD || GameCanvas.instance.hero == null ) return;
    trackPlayer();
  }
  
  // called with the id of the frame set that has just finished
  public final void onEvent( int evt )
  {
    switch( evt )
    {
      case 2: 
      {
        activePart = SLOT_1;
        startFrames( parts[ activePart ], animFrames[ 3 ], FRAME_SET_3 );
        break;
      }
      case 3: 
      {
        activePart = SLOT_0;
        startFrames( parts[ activePart ], animFrames[ 4 ], FRAME_SET_4 );
        break;
      }
      case 4: 
      {
        activePart = SLOT_1;
        startFrames( parts[ activePart ], animFrames[ 5 ], FRAME_SET_5 );
        moving = false;
        break;
      }
      case 5: 
      {
        activePart = SLOT_0;
        startFrames( parts[ activePart ], animFrames[ 6 ], FRAME_SET_6 );
        moving = false;
        break;
      }
      // Both attack chains end here and return the guard to chasing.
      case 6:
      case 11: 
      {
        currentAnim = STATE_CHASE;
        resetState();
        break;
      }
      case 7: 
      {
        activePart = SLOT_1;
        startFrames( parts[ activePart ], animFrames[ 8 ], 8 );
        break;
      }
      case 8: 
      {
        activePart = SLOT_0;
        startFrames( parts[ activePart ], animFrames[ 9 ], 9 );
        break;
      }
      case 9: 
      {
        activePart = SLOT_1;
        startFrames( parts[ activePart ], animFrames[ 10 ], 10 );
        moving = false;
        break;
      }
      case 10:
      {
        activePart = SLOT_0;
        startFrames( parts[ activePart ], animFrames[ 11 ], 11 );
        moving = false;
        break;
      }
      case 12: 
      {
        activePart = SLOT_2;
        startFrames( parts[ activePart ], animFrames[ 13 ], 13 );
        break;
      }
      // Ids 0 and 1, the idle sets, restart the idle loop through resetState. Id 13, which ends
      // the death chain, also lands here and goes no further once resetState sees PHASE_DEAD.
      default: 
      {
        resetState();
      }
    }
  }
  
  public void trackPlayer()
  {
    flags = FLAG_NONE;
    int dx = Math.abs( x - GameCanvas.instance.hero.x );
    int dy = Math.abs( y - GameCanvas.instance.hero.y );
    // Beyond 176 horizontally or 104 vertically the guard drops to idle whatever its state. A dx
    // of exactly 176 passes this test but fails the idle check below, so the guard stays idle.
    if( dx > sightRange || dy > 104 ) 
    {
      currentAnim = STATE_IDLE;
      return;
    }
    switch( currentAnim )
    {
      case STATE_IDLE: 
      {
        if( dx < sightRange ) 
        {
          currentAnim = STATE_ALERT;
        }
        break;
      }
      case STATE_ALERT: 
      {
        setFlag( FLAG_NONE );
        currentAnim = STATE_CHASE;
        break;
      }
      case STATE_CHASE: 
      {
        // Within 48 pixels it attacks; otherwise nextFrameSet may switch it to the firing state.
        if( dx < 48 ) 
        {
          currentAnim = STATE_ATTACK;
        }
        else 
        {
          currentAnim = nextFrameSet( currentAnim );
        }
        break;
      }
      case STATE_ATTACK: 
      {
        setFlag( FLAG_4 );
        // The chain and the sign of speed come from facingLeft, which then flips, so consecutive
        // attacks alternate between chains 2 and 7 and between speeds 3 and -3. STATE_SHOOT has no
        // case here, so the state holds until onEvent 6 or 11 sets chase.
        scene.addScript( new Behavior( this, Behavior.FALL, jumpHeights, 2 ) );
        activePart = SLOT_0;
        if( facingLeft ) 
        {
          startFrames( parts[ activePart ], animFrames[ 2 ], FRAME_SET_2 );
          speed = 3;
        }
        else 
        {
          startFrames( parts[ activePart ], animFrames[ 7 ], FRAME_SET_7 );
          speed = -3;
        }
        moving = true;
        facingLeft = !facingLeft;
        currentAnim = STATE_SHOOT;
        break;
      }
      case STATE_RELOAD: 
      {
        currentAnim = STATE_CHASE;
        // The shot starts 5 pixels inside the edge chosen by facingLeft and 20 pixels above y.
        weapon.fire( x + ( facingLeft ? 5 : width - 5 ), y - 20, 
          ( facingLeft ? 6 : 2 ), 1 );
      }
    }
  }
  
  private short nextFrameSet( short current )
  {
    if( animSequences[ current ].length > 1 ) 
    {
      return( animSequences[ current ][ Math.abs( GameCanvas.random.nextInt() % 
        animSequences[ current ].length ) ] );
    }
    return( animSequences[ current ][ 0 ] );
  }
  
  public void die()
  {
    phase = PHASE_DEAD;
    busy = true;
    activePart = 2;
    moving = false;
    // Dying plays set 12 on part slot 2, and onEvent then runs set 13. BLINK and FINISH_NOTIFY are
    // scheduled alongside.
    startFrames( parts[ activePart ], animFrames[ 12 ], 12 );
    scene.addScript( new Behavior( this, Behavior.BLINK, new int[]{ 2 }, 20 ) );
    scene.addScript( new Behavior( this, Behavior.FINISH_NOTIFY, 80 ) );
  }
}
