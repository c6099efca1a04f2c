/*
 * An invisible rectangular unit with 40 health that raises scene event 18 when it dies.
 */
package dnd;

import app.resources.Scene;
import app.resources.Sprite;
import javax.microedition.lcdui.Graphics;

public class Trigger
extends Unit {

    public Trigger(int x, int y, int w, int h, Scene scene, int layer) {
        super(null, x, y, scene, layer);
        maxHealth = 40;
        health = 40;
        this.width = w;
        this.height = h;
    }

    public void render(Graphics g, int xOffset, int yOffset) {
    }

    public void die() {
        // Phase 3 marks the trigger as fired, so event 18 is sent once.
        if (health <= 0 && phase != 3) {
            phase = 3;
            scene.onEvent( 18, this );
        }
    }

    public boolean overlaps(Sprite sprite) {
        // Needs horizontal overlap, while the sprite's y must lie strictly inside the box.
        return sprite.x + sprite.width > x && sprite.x < x + width && sprite.y > y && sprite.y < y + height;
    }
}
