/*
 * Keeps health, flag bits, weapons and part sprites for a unit, and renders the part at
 * activePart. tickScripts works in a fixed order: death check, updateTransitions unless busy,
 * stuck tracking and tile snapping while moving, then weapon cooldowns. Damage arrives through
 * takeHit or takeDamage and ends in hurt, which clamps health. A loss also starts a skipped frame
 * and a spark burst that paintSparks plays out. resetState, updateTransitions, spawnEffects and
 * attachProjectile are empty hooks for subclasses to fill.
 */
package dnd;

import javax.microedition.lcdui.Graphics;

import app.resources.Scene;
import app.resources.Sprite;

/**
 * A sprite built from several part sprites, drawn one at a time. health is capped at maxHealth.
 */
public class Unit extends Sprite
{
  public int flags = 0;
  public int pendingState = 0;
  /**
   * While true, tickScripts skips updateTransitions.
   */
  public boolean busy = false;
  public boolean moving = false;
  public boolean boundsCheck = false;
  public boolean blocked = false;
  public boolean dead = false;
  protected Sprite[] parts;
  public WeaponKind weapon;
  public WeaponKind secondaryWeapon;
  public int lives = 2;
  public int ammo = 0;
  protected final static int STUCK_LIMIT = 5;
  protected int blockedKeys;
  protected int lastX = -1;
  /**
   * Starts at STUCK_LIMIT and drops by one on each moving tick where x is unchanged since the last
   * one. It is reset only when a tick finds moving false, so five stalled ticks bring it to 0.
   */
  protected int stuckCounter = STUCK_LIMIT;
  protected boolean hit = false;
  protected int sparkFrame = 0;
  protected int sparkColor;
  protected int sparkRow;
  /**
   * Rows of x,y offset pairs, one pair per spark frame. paintSparks reads rows sparkRow to
   * sparkRow + 2, so sparkRow must leave two rows after it. Row 0 holds 22 values, which makes an
   * 11-frame burst.
   */
  protected final static short[][] sparkOffsets = 
  {
    { 0, 0, 3, -3, 4, -5, 7, -6, 9, -5, 12, -4, 13, -2, 14, 1, 15, 3, 16, 5, 17, 8 },
    { -1, -1, 0, -2, 1, -4, 2, -5, 3, -6, 4, -7, 6, -7, 8, -8, 9, -7, 10, -7, 12, -7 },
    { 0, -1, 3, -3, 4, -5, 7, -6, 9, -6, 12, -4, 13, -2, 14, 1, 15, 2, 16, 5, 17, 8 },
    { 3, 0, -2, -4, -5, -6, -9, -11, -12, -16, -16, -20, -18, -23, -20, -25, -30, 8 },
    { 2, 2, -5, 4, -10, 3, -12, 4, -16, 4, -20, 5, -23, 6, -27, 7, -30, 8 },
    { 0, 0, 6, -2, 12, -4, 16, -6, 24, -9, 30, -10, 35, -11, -27, 7, -30, 8 },
  };
  public final static int PHASE_NORMAL = 0;
  public final static int PHASE_ALERT = 1;
  public final static int PHASE_HIT = 2;
  public final static int PHASE_DEAD = 3;
  public int phase = PHASE_NORMAL;
  public boolean locked = false;
  protected final static int[] fallSpeeds = 
  {
    12, 11, 10, 10, 9, 8, 8, 7, 6, 6, 5, 4, 4, 4, 4, 4, 3, 2, 2,
    1, 0, 0, -1, -2, -2, -3
  };
  protected final static short FRAME_SET_0 = 0;
  protected final static short FRAME_SET_1 = 1;
  protected final static short FRAME_SET_2 = 2;
  protected final static short FRAME_SET_3 = 3;
  protected final static short FRAME_SET_4 = 4;
  protected final static short FRAME_SET_5 = 5;
  protected final static short FRAME_SET_6 = 6;
  protected final static short FRAME_SET_7 = 7;
  public final static short SEQ_0 = 0;
  public final static short SEQ_1 = 1;
  public final static short SEQ_2 = 2;
  public final static short SEQ_3 = 3;
  public final static short SEQ_4 = 4;
  public final static short SEQ_5 = 5;
  public final static short SEQ_6 = 6;
  public final static short SEQ_7 = 7;
  public final static short SEQ_8 = 8;
  public final static short SEQ_9 = 9;
  public final static short SEQ_10 = 10;
  public final static short SEQ_11 = 11;
  public final static short STATE_1 = 1;
  public final static short STATE_2 = 2;
  public final static short STATE_3 = 3;
  public final static short STATE_4 = 4;
  public final static short STATE_5 = 5;
  public final static short STATE_6 = 6;
  public final static short STATE_7 = 7;
  public final static short STATE_8 = 8;
  public final static short STATE_11 = 11;
  public final static short STATE_12 = 12;
  public final static short STATE_13 = 13;
  public final static short STATE_14 = 14;
  public final static short STATE_15 = 15;
  public final static short STATE_16 = 16;
  public final static short STATE_17 = 17;
  public final static short STATE_18 = 18;
  public final static short STATE_19 = 19;
  public final static short STATE_20 = 20;
  public final static short STATE_21 = 21;
  public final static short STATE_22 = 22;
  public final static short STATE_23 = 23;
  public final static short STATE_24 = 24;
  public final static short STATE_25 = 25;
  public final static short STATE_26 = 26;
  public final static short FRAME_0 = 0;
  public final static short FRAME_1 = 1;
  public final static short FRAME_2 = 2;
  public final static short FRAME_3 = 3;
  public final static short FRAME_4 = 4;
  public final static short FRAME_5 = 5;
  public final static short FRAME_6 = 6;
  public final static short FRAME_7 = 7;
  public final static short FRAME_8 = 8;
  public final static short FRAME_9 = 9;
  public final static short FRAME_10 = 10;
  public final static short FRAME_11 = 11;
  public final static short FRAME_12 = 12;
  public final static short FRAME_13 = 13;
  public final static short FRAME_14 = 14;
  public final static short FRAME_15 = 15;
  public final static short FRAME_16 = 16;
  public final static short FRAME_17 = 17;
  public final static short FRAME_18 = 18;
  public final static short FRAME_19 = 19;
  public final static short FRAME_20 = 20;
  public final static short FRAME_21 = 21;
  public final static short FRAME_22 = 22;
  public final static short FRAME_23 = 23;
  public final static short FRAME_24 = 24;
  public final static short FRAME_25 = 25;
  public final static short FRAME_26 = 26;
  public final static short FRAME_27 = 27;
  public final static short FRAME_28 = 28;
  public final static short FRAME_29 = 29;
  public final static short FRAME_30 = 30;
  public final static short FRAME_31 = 31;
  public final static short FRAME_32 = 32;
  public final static short FRAME_33 = 33;
  public final static short FRAME_34 = 34;
  public final static short FRAME_35 = 35;
  public final static short FRAME_36 = 36;
  public final static short FRAME_37 = 37;
  public final static short FRAME_38 = 38;
  public final static short FRAME_39 = 39;
  public final static short FRAME_40 = 40;
  public final static short FRAME_41 = 41;
  public final static short FRAME_42 = 42;
  public final static short FRAME_43 = 43;
  public final static short FRAME_44 = 44;
  public final static short FRAME_45 = 45;
  public final static int FLAG_NONE = 0;
  public final static int FLAG_1 = 1;
  public final static int FLAG_2 = 2;
  public final static int FLAG_4 = 4;
  public final static int FLAG_8 = 8;
  public final static int FLAG_16 = 16;
  public final static int FLAG_32 = 32;
  public final static int FLAG_64 = 64;
  public final static int FLAG_128 = 128;
  public final static int FLAG_256 = 256;
  public final static int FLAG_512 = 512;
  public final static int FLAG_1024 = 1024;
  public final static short NO_FRAME = 0;
  /**
   * Index into parts of the sprite that render draws; width and height follow that part.
   */
  protected int activePart = 0;
  protected int sightRange;
  public short variant = 0;
  public short currentAnim;
  public final static short SLOT_0 = 0;
  public final static short SLOT_1 = 1;
  public final static short SLOT_2 = 2;
  public final static short SLOT_3 = 3;
  public final static short SLOT_4 = 4;
  public final static short SLOT_5 = 5;
  public final static short SLOT_6 = 6;
  public final static short SLOT_7 = 7;
  public final static short SLOT_8 = 8;
  public final static short SLOT_9 = 9;
  /**
   * Per-state rows of possible next states, set by subclasses and read by their random next-state
   * pickers.
   */
  protected short[][] animSequences;
  
  public Unit( Sprite[] parts, int x, int y, Scene scene, int kind )
  {
    super( x, y, scene, kind );
    this.parts = parts;
  }
  
  protected void resetState()
  {
  }
  
  /**
   * Restarts g on sequence from its first frame, tags it with id and points g.next at this unit.
   * sequence must be non-empty, since frameOrder[0] is read at once.
   */
  protected final void startFrames( Sprite g, short[] sequence, int id )
  {
    g.frameOrder = sequence;
    g.frameIndex = 0;
    g.delayCounter = 0;
    g.playing = true;
    g.chainId = id;
    g.next = this;
    g.frame = g.frameOrder[ 0 ];
  }
  
  public void render( Graphics g, int offsetX, int offsetY )
  {
    if( !skipDraw ) 
    {
      parts[ activePart ].x = x;
      parts[ activePart ].y = y;
      parts[ activePart ].direction = direction;
      parts[ activePart ].render( g, offsetX, offsetY );
      // Size is copied from the drawn part afterwards, so it changes as activePart switches and is
      // set only once a frame has rendered.
      width = parts[ activePart ].width;
      height = parts[ activePart ].height;
    }
    // Cleared even when the draw was skipped, so a skip requested by hurt hides exactly one frame.
    skipDraw = false;
  }
  
  protected void paintSparks( Graphics g, int shiftX, int shiftY )
  {
    g.setClip( 0, 0, 176, 208 );
    g.setColor( sparkColor );
    for( int i = 0; i < 3; ++i ) 
    {
      // Three 3 by 2 rectangles, each at its row's current pair added to x + width/2 and y -
      // height/2, minus the scroll shift.
      g.fillRect( sparkOffsets[ sparkRow + i ][ sparkFrame ] + x + width / 2-shiftX, 
        sparkOffsets[ sparkRow + i ][ sparkFrame + 1 ] + y-height / 2-shiftY, 
        3, 2 );
    }
    // Two values are used per frame, and hit clears once the row is used up. sparkFrame is
    // rewound only by hurt.
    sparkFrame += 2;
    if( sparkFrame >= sparkOffsets[ sparkRow ].length ) hit = false;
  }
  
  public void tickScripts()
  {
    // die must set PHASE_DEAD, as Boss and Guard do, or it repeats every tick.
    if( health <= 0 && phase != Unit.PHASE_DEAD ) 
    {
      die();
    }
    if( !busy ) updateTransitions();
    if( moving ) 
    {
      if( lastX == x ) --stuckCounter;
      // blocked is refreshed only when boundsCheck is set; snapToTile then runs with the scene's
      // scroll offsets.
      if( boundsCheck ) blocked = GameWorld.canStandAt( this, direction );
      lastX = x;
      GameWorld.snapToTile( this, direction, scene.scrollX, scene.scrollY );
    }
    else 
    {
      stuckCounter = STUCK_LIMIT;
    }
    if( weapon != null ) weapon.tickCooldown();
    if( secondaryWeapon != null ) secondaryWeapon.tickCooldown();
    super.tickScripts();
  }
  
  public void updateTransitions()
  {
  }
  
  // flags 1 and 2 exclude each other
  public final void setFlag( int mask )
  {
    // Example: flags 5 (1|4) with setFlag(FLAG_2) first clears bit 1, giving 4, then sets 2,
    // giving 6. Any other mask is ORed in without clearing anything.
    if( mask == FLAG_1 ) flags &= 0xFFFFFFFD;
    else if( mask == FLAG_2 ) flags &= 0xFFFFFFFE;
    flags |= mask;
  }
  
  public final void clearFlag( int mask )
  {
    // Clears the bits from blockedKeys too.
    flags &= ~mask;
    blockedKeys &= ~mask;
  }
  
  public void setVariant( short variant )
  {
    this.variant = variant;
  }
  
  public boolean takeDamage( int count )
  {
    // Returns false with no change once health is 0 or less; otherwise it returns true, even for a
    // count of 0. A negative count heals, up to maxHealth, without starting a flash.
    if( health <= 0 ) return( false );
    hurt( -count );
    return( true );
  }
  
  public boolean takeHit( Object o )
  {
    // Only a Projectile does damage; anything else returns true with no effect.
    return o instanceof Projectile ? takeDamage( ( ( Projectile )o ).power ) : true;
  }
  
  public void spawnEffects()
  {
  }
  
  protected final void hurt( int amount )
  {
    // Only a loss starts the flash: the next render is skipped and the spark burst restarts at its
    // first frame for paintSparks.
    if( amount < 0 ) 
    {
      skipDraw = true;
      hit = true;
      sparkFrame = 0;
    }
    // Clamped to 0..maxHealth: with a cap of 100 and health 30, -45 gives 0 and +90 gives 100.
    int newHealth = health + amount;
    if( newHealth > maxHealth ) 
    {
      health = maxHealth;
    }
    else if( newHealth <= 0 ) 
    {
      health = 0;
    }
    else 
    {
      health = newHealth;
    }
  }
  
  public void attachProjectile( WeaponKind weaponKind )
  {
  }
}
