/*
 * Drives a multi-part boss: render places each part sprite at a fixed offset from the boss origin,
 * and tickScripts steps a state held in currentAnim through chooseAttack until health runs out and
 * die takes over. The constructor sets busy, so chooseAttack waits until something clears it, and
 * die sets it again. firstUpdate is refreshed from the size of scene layer 3 after each
 * chooseAttack and decides whether spawnMinions may run. The static positions table is shared by
 * all bosses and rewritten by each constructor.
 */
package dnd;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.resources.Behavior;
import app.resources.GameCanvas;
import app.resources.Scene;
import app.resources.Sprite;

public class Boss extends Unit
{
  /**
   * Rows hold x offset, y offset, width and height; render uses only the offsets, while overlaps
   * uses row 10 as the hit box.
   */
  private static final int[][] partLayout = 
  {
    { 85, 0, 94, 23 },
    { 77, 23, 107, 61 },
    { 0, 33, 30, 41 },
    { 36, 24, 41, 8 },
    { 30, 32, 47, 42 },
    { 33, 74, 44, 10 },
    { 184, 24, 41, 5 },
    { 184, 29, 47, 45 },
    { 184, 74, 43, 10 },
    { 231, 30, 35, 43 },
    { 73, 84, 119, 12 },
  };
  private boolean firstUpdate = true;
  /**
   * Next-state choices indexed by currentAnim. Rows 2 and 5 are empty, so those states must not
   * reach nextAttackState, whose [0] read would throw.
   */
  private static final short[][] attackPatterns = 
  {
    { SEQ_3 },
    { SEQ_3 },
    {},
    { SEQ_3 },
    { SEQ_4 },
    {},
    { SEQ_6, SEQ_3 },
    { SEQ_4 },
  };
  public boolean targeting = false;
  public boolean walking = false;
  public DiveEnemy podium;
  public static final int[][] positions = new int[2][2];
  public int startX;
  public int startY;
  private Sprite healthBar;
  
  public Boss(int x, int y, int kind, Scene scene, Sprite[] parts, DiveEnemy podium)
  {
    super(parts, x, y, scene, kind);
    this.podium = podium;
    width = parts[ 2 ].width + parts[ 4 ].width + parts[ 1 ].width + parts[ 7 ].width + parts[ 9 ].width;
    height = parts[ 0 ].height + parts[ 1 ].height + parts[ 10 ].height;
    busy = true;
    animSequences = attackPatterns;
    currentAnim = attackPatterns[ 0 ][ 0 ];
    // The boss starts at a full 150 health.
    maxHealth = health = 150;
    startX = ( ( GameWorld )this.scene ).collisionMap[ 0 ].length * ( ( GameWorld )this.scene ).cellWidth / 2 - width / 2;
    positions[ 0 ][ 0 ] = -width / 4;
    positions[ 1 ][ 0 ] = ( ( GameWorld )this.scene ).collisionMap[ 0 ].length * ( ( GameWorld )this.scene ).cellWidth - width / 4 * 3;
    positions[ 0 ][ 1 ] = 0;
    positions[ 1 ][ 1 ] = 0;
    healthBar = ( ( GameWorld )this.scene ).createSprite( 310, 0, 0, 4 );
    healthBar.y = ( ( GameWorld )this.scene ).collisionMap.length * ( ( GameWorld )this.scene ).cellHeight - ( ( GameWorld )this.scene ).cellHeight / 2;
  }
  
  public void render( Graphics g, int shiftX, int shiftY )
  {
    if( !skipDraw ) 
    {
      if( walking ) 
      {
        healthBar.x = x+ ( width - healthBar.width ) / 2;
        healthBar.render( g, shiftX, shiftY );
      }
      // Parts and layout rows line up only when parts holds one more sprite than partLayout has
      // rows: the loop pairs parts 0 to length-3 with rows of the same index, and the two final
      // alternates share row 10.
      for( int p = 0; p < ( parts.length - 2 ); ++p ) 
      {
        parts[ p ].x = x + partLayout[ p ][ 0 ];
        parts[ p ].y = y + partLayout[ p ][ 1 ] + parts[ p ].height;
        parts[ p ].render( g, shiftX, shiftY );
      }
      // the last part is drawn from one of two alternative sprites
      int p = ( targeting ? parts.length - 1 : parts.length - 2 );
      int i = partLayout.length - 1;
      parts[ p ].x = x + partLayout[ i ][ 0 ];
      parts[ p ].y = y + partLayout[ i ][ 1 ] + parts[ p ].height;
      parts[ p ].render( g, shiftX, shiftY );
    }
    skipDraw = false;
  }
  
  public void tickScripts()
  {
    // die runs once, because it sets PHASE_DEAD.
    if( health <= 0 && phase != PHASE_DEAD ) 
    {
      die();
    }
    else 
    {
      // Runs only while busy is false; the constructor and die set it true.
      if( !busy ) 
      {
        chooseAttack();
        updateTransitions();
        // Read after chooseAttack, so spawnMinions judges by the count from the tick before.
        firstUpdate = ( scene.layers[ 3 ].size() == 1 );
      }
      if( walking && GameCanvas.instance.hero != null ) 
      {
        // While walking, the health bar acts as a hazard: each tick it is offered to the hero's
        // takeHit, and a true result costs the hero 1 health.
        if( GameCanvas.instance.hero.takeHit( healthBar ) ) GameCanvas.instance.hero.takeDamage( 1 );
      }
    }
    super.tickScripts();
  }
  
  public final void chooseAttack()
  {
    flags = FLAG_NONE;
    if( !targeting )
    {
      // Eases an eighth of the gap per tick. The shift floors, so a gap of -20 steps -3 and a gap
      // of -5 steps -1, but a gap of +5 steps 0 and the boss stops short.
      y += ( -height / 2 - y ) >> 3;
      x += startX - x >> 3;
    }
    switch( currentAnim )
    {
      case SEQ_3:
      {
        if( ( System.currentTimeMillis() & 0xFF ) == 0L ) currentAnim = SEQ_7;
        break;
      }
      case SEQ_4: 
      {
        break;
      }
      case SEQ_7:
      {
        if( !spawnMinions() ) 
        {
          // Reached when spawnMinions refuses: the boss starts targeting instead, with a
          // SNAP_TO_CELL argument of 0 or 1. Both outcomes park it in SEQ_4, which chooseAttack
          // never leaves on its own.
          targeting = true;
          scene.addScript( new Behavior( this, Behavior.SNAP_TO_CELL, 
            new int[]{ Math.abs( GameCanvas.random.nextInt() & 1 ) }, 0 ) );
        }
        currentAnim = SEQ_4;
        break;
      }
      default:
      {
        currentAnim = nextAttackState( currentAnim );
      }
    }
  }
  
  private short nextAttackState( short current )
  {
    if( animSequences[ current ].length > 1 ) 
    {
      return( animSequences[ current ][ Math.abs( GameCanvas.random.nextInt() % 
        animSequences[ current ].length ) ] );
    }
    return( animSequences[ current ][ 0 ] );
  }
  
  // drops three minions, only while the boss is alone in its layer
  private boolean spawnMinions()
  {
    if( !firstUpdate ) return( false );
    for( int k = 0; k < 3; ++k ) 
    {
      PatrolEnemy m = ( PatrolEnemy )( ( GameWorld )scene ).createObject( 349, 0, y + height );
      scene.addSprite( m );
      m.x = x + width / 2 - m.width / 2;
      scene.addScript( new Behavior( m, Behavior.CLOSE_DOOR, 
        new int[]{ y + height + m.height }, k * 30 ) );
      m.busy = true;
      m.visible = false;
    }
    scene.addScript( new Behavior( this, Behavior.SET_X3, 90 ) );
    return( true );
  }
  
  public boolean overlaps( Sprite o )
  {
    // At x = 0, y = 0 the box spans x 73 to 192 and y 72 to 84, compared strictly with o's span
    // from o.y - o.height to o.y.
    return( o.x + o.width > partLayout[ 10 ][ 0 ] + x && o.x < partLayout[ 10 ][ 0 ] + x + partLayout[ 10 ][ 2 ] && o.y > partLayout[ 10 ][ 1 ] + y - partLayout[ 10 ][ 3 ] && o.y - o.height < partLayout[ 10 ][ 1 ] + y );
  }
  
  public void die()
  {
    phase = PHASE_DEAD;
    busy = true;
    Vector e = scene.layers[ 3 ];
    int i = 0;
    // Zeroes the health of everything in layer 3, so each Unit there runs its own die on its
    // next tick.
    while( i < e.size() ) 
    {
      ( ( Sprite )e.elementAt( i ) ).health = 0;
      ++i;
    }
    // Sixteen hidden 8-frame effect sprites at random points within the boss box. Sprite j shows
    // after j*3 frame delays and is finish-notified 8 delays later, so j = 2 shows at 6 and
    // notifies at 14. Each one FOLLOWs the boss at offset (x2, y2).
    for( int j = 0; j < 16; ++j ) 
    {
      int x2 = Math.abs( GameCanvas.random.nextInt() ) % width;
      int y2 = Math.abs( GameCanvas.random.nextInt() ) % height;
      Sprite c;
      c = ( ( GameWorld )scene ).createSprite( 717, 0, 0, 0 );
      c.visible = false;
      c.frameOrder = new short[]{ 0, 1, 2, 3, 4, 5, 6, 7 };
      scene.addSprite( c );
      scene.addScript( new Behavior( c, Behavior.FINISH_NOTIFY, ( c.frameOrder.length + j * 3 ) * c.frameDelay ) );
      scene.addScript( new Behavior( c, Behavior.SHOW_THEN_END, j * 3 * c.frameDelay ) );
      Behavior b = new Behavior( c, Behavior.FOLLOW, new int[]{ x2, y2 }, 0 );
      b.leader = this;
      scene.addScript( b );
    }
    GameCanvas.playSound( 1004, false, 50 );
    // Then the boss itself is sent by STEP_DIAGONAL toward the map's right edge, 30 pixels lower.
    scene.addScript( new Behavior( this, Behavior.STEP_DIAGONAL, new int[]{ ( ( GameWorld )scene ).collisionMap[ 0 ].length * ( ( GameWorld )scene ).cellWidth, y + 30 }, 10 ) );
  }
}
