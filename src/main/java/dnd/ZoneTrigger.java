/*
 * Sends scene event 16 the first time scrollX falls strictly inside the zone's horizontal span.
 * After that, each tick scans scene layer 3, and as soon as no sprite there overlaps the zone it
 * sends event 17 and removes itself.
 */
package dnd;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.resources.Scene;
import app.resources.Sprite;

public class ZoneTrigger extends Sprite
{
  private boolean triggered = false;
  
  public ZoneTrigger( int frame, int[] animData, int posX, int posY, Scene scene, int kind ) 
  {
    super( posX, posY, scene, kind );
    applyAnim( frame, animData, null );
  }
  
  public void render( Graphics g, int scrollX, int scrollY ) 
  {
    // render draws nothing; it only serves as the per-frame check against scrollX.
    if( !triggered && scrollX > x && scrollX < x + width ) 
    {
      triggered = true;
      scene.onEvent( 16, this );
    }
  }
  
  public void tickScripts() 
  {
    if( !triggered ) return;
    boolean occupied = false;
    Vector objs = ( ( GameWorld )scene ).layers[ 3 ];
    for( int i = objs.size() - 1; i >= 0; --i ) 
    {
      Sprite e = ( Sprite )objs.elementAt( i );
      if( overlaps( e ) ) 
      {
        occupied = true;
        break;
      }
    }
    // fires once the zone has been entered and emptied again
    if( !occupied ) 
    {
      scene.onEvent( 17, this );
      scene.removeSprite( this );
    }
  }
  
  public boolean overlaps( Sprite o )
  {
    // A sprite counts when its span crosses the zone horizontally and its y lies strictly between
    // y and y + height.
    return( o.x + o.width > x && o.x < x + width && o.y > y && o.y < y + height );
  }
}
