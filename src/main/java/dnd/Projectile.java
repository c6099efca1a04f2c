/*
 * A shot sprite whose hit box, frame sequence and attached Behavior scripts are chosen by the
 * firing weapon's kind. The constructor sets all of these from the kind, so later behaviour comes
 * from the scripts and from render, takeHit, explode and onEvent. Kind 5 is a full-screen beam
 * drawn as a white rectangle, kind 6 is a grenade that explodes when another Projectile hits it,
 * and kinds 4 and 7 arc along jumpOffsets. Exploding swaps in resource 717's animation and drops
 * every script before broadcasting. onEvent removes the sprite only once it has exploded.
 */
package dnd;

import app.resources.Behavior;
import app.resources.GameCanvas;
import app.resources.Sprite;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public class Projectile
extends
        Sprite {

    public WeaponKind weapon; // the weapon that fired it

    public int posY;

    public int mode; // kind of the weapon

    public int power; // damage dealt on a hit

    public boolean mirrored;

    /**
     * Per-step vertical offsets fed to the DRIFT script for kinds 4 and 7.
     */
    public static final int[] jumpOffsets = {7, 10, 10, 8, 8, 7, 5, 5, 4, 3, 3, 1, 0, 0, -2, -2, -2, -2, -4, -4, -4, -4};

    // Layer list taken from the scene
    public Vector targets;

    /**
     * A shot of the given weapon, flying in direction dir
     * @param x int
     * @param y int
     * @param frames int[]
     * @param speed int
     * @param img int
     * @param scene GameWorld
     * @param layer int
     * @param zindex int
     * @param weapon WeaponKind
     * @param dir int
     * @param mirror int
     */
    public Projectile(int x, int y, int[] frames, int speed, int img, GameWorld scene, int layer, int zindex, WeaponKind weapon, int dir, int mirror) {
        super(x, y, scene, layer);
        int[] anim = GameCanvas.resources.getIntArray(img);
        this.weapon = weapon;
        mode = this.weapon.kind;
        if (mode != 5) {
            // Kind 5 loads no animation, because render draws it as a plain rectangle; anim[8]
            // holds the image resource index.
            applyAnim(img, anim, GameCanvas.resources.getImage(anim[8]));
        }

        // Kind 2 gets a thin box: for directions 0, 4, 8 and 9 it is 32x2 and centred on x,
        // otherwise it is 2x32 and shifted down by 16.
        if (mode == 2) {
            switch (dir) {
                case 0:
                case 4:
                case 8:
                case 9:
                    width = 32;
                    height = 2;
                    this.x -= width / 2;
                    break;

                default:
                    width = 2;
                    height = 32;
                    this.y += height / 2;
                    break;
            }
        }

        mirrored = (mirror == 1);
        // Candidate targets are the scene's layer list for zindex.
        targets = scene.layers[zindex];

        switch (mode) {
            case 4:
            case 7:
                // These kinds reuse the owner's facing. A hero facing -1 plays the reversed
                // sequence frameSeqs[2].
                this.direction = this.weapon.owner.direction;
                if (this.weapon.owner == GameCanvas.instance.hero) {
                    frameOrder = direction == -1 ? frameSeqs[2] : frameSeqs[1];
                } else {
                    frameOrder = frameSeqs[3];
                }
                this.scene.addScript(new Behavior(this, Behavior.DRIFT, jumpOffsets, speed));
                this.scene.addScript(new Behavior(this, Behavior.PROCESS, 0));
                this.scene.addScript(new Behavior(this, Behavior.WAIT_AT, new int[]{ -1, -1}, 0));
                break;

            case 5:
                this.direction = dir;
                this.scene.addScript(new Behavior(this, Behavior.FINISH_NOTIFY, 2));
                // Indexed by dir, so dir must be 0..9. Odd rows leave a zero-size beam. 176 and 208
                // are the same extents render uses for culling.
                int[][] fr = {
                        {this.x - 1, this.y, 3, 208},
                        {0, 0, 0, 0},
                        {this.x, this.y - 1, 176, 3},
                        {0, 0, 0, 0},
                        {this.x - 1, this.y + 208, 3, 208},
                        {0, 0, 0, 0},
                        {this.x - 176, this.y - 1, 176, 3},
                        {0, 0, 0, 0},
                        {this.x - 1, this.y, 3, 208},
                        {this.x - 1, this.y + 208, 3, 208},};
                // The beam is laid out from the row for its direction. For example, direction 6
                // turns the point (x, y) into a 176x3 strip from x-176 to x, one pixel above y.
                this.x = fr[direction][0];
                this.y = fr[direction][1];
                width = fr[direction][2];
                height = fr[direction][3];
                this.scene.addScript(new Behavior(this, Behavior.BROADCAST, new int[] { 2}, 0));
                break;

            case 6:
                // The grenade uses the doubled sequence, so each frame shows for two steps.
                frameOrder = frameSeqs[5];
                this.direction = 4;
                this.scene.addScript(new Behavior(this, Behavior.PROCESS, 0));
                this.scene.addScript(new Behavior(this, Behavior.END_IF_IDLE, 0));
                break;

            default:
                this.direction = dir;
                if (this.weapon.owner != GameCanvas.instance.hero) {
                    frameOrder = frameSeqs[4];
                }
                // Other kinds move along the frames offsets at speed; only non-hero shots get a
                // different sequence.
                this.scene.addScript(new Behavior(this, Behavior.MOVE_CHECK, frames, speed));
                break;
        }
    }

    public void onEvent( int event ) {
        // Events before the explosion are ignored.
        if( exploded ) {
            scene.removeSprite( this );
        }
    }

    /**
     * Paints itself
     * @param g Graphics
     * @param offsetX int
     * @param offsetY int
     */
    public void render(Graphics g, int offsetX, int offsetY) {
        if (mode == 5) {

            g.setColor(16777215);

            // For directions 0, 4, 8 and 9 y is the bottom edge, so the rectangle is drawn upward
            // by its height.
            switch (direction) {
                default:
                    g.setClip(this.x - offsetX, this.y - offsetY, this.width, this.height);
                    g.fillRect(this.x - offsetX, this.y - offsetY, this.width, this.height);
                    break;

                case 0:
                case 4:
                case 8:
                case 9:
                    g.setClip(this.x - offsetX, this.y - this.height - offsetY, this.width, this.height);
                    g.fillRect(this.x - offsetX, this.y - this.height - offsetY, this.width, this.height);
                    break;
            }
        } else if (mode != 2) {
            if (image != null) {
                final int h = height;
                final int w = width;
                final int x = this.x;
                final int y = this.y;
                // Skips drawing outside the 176x208 view; y is treated as the bottom edge, as the
                // BOTTOM anchor below shows.
                if ((x < offsetX + 176) && (x + w > offsetX) && (y > offsetY) && (y - h < offsetY + 208)) {
                    g.setClip(x - offsetX, y - offsetY - h, w, h);
                    // The image is a horizontal strip of frames w wide, so it is shifted left by
                    // frame*w to bring the current frame into the clip.
                    g.drawImage(image, x - (frame * w) - offsetX, y - offsetY, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            if (frameDelay != 0) {
                advanceFrame();
            }
        }
    }

    /**
     * Sets off a grenade when another projectile touches it; never reports a hit
     * @param t any
     * @return boolean
     */
    public boolean takeHit(Object t) {
        // Only an unexploded grenade reacts, and only to another Projectile.
        if (t instanceof Projectile && !exploded && mode == 6) {
            explode();
        }
        return false;
    }

    public final void explode() {
        // Guards against a second explosion, for example a takeHit that arrives after detonation.
        if( exploded ) return;
        exploded = true;
        x -= width / 2;
        int[] resGrView = GameCanvas.resources.getIntArray( 717 );
        applyAnim( 717, resGrView, GameCanvas.resources.getImage( resGrView[ 8 ] ) );
        frameOrder = frameSeqs[0];
        frame = frameOrder[0];
        next = this;
        frameIndex = 0;
        // Removes the movement scripts so the explosion stays in place before its broadcast is
        // added.
        clearScripts();
        speed = 0;
        scene.addScript( new Behavior( this, Behavior.BROADCAST, new int[]{ 0 }, 0 ) );
        GameCanvas.playSound( 1004, false, 50 );
    }

    private boolean exploded = false;

    /**
     * Row 0 is the explosion; rows 1 and 2 run forward and reversed; rows 3 and 4 are two-frame
     * loops; row 5 is the grenade.
     */
    private static final short[][] frameSeqs = {
            {0, 1, 2, 3, 4, 5, 6, 7},
            {0, 1, 2, 3, 4, 5, 6, 7},
            {7, 6, 5, 4, 3, 2, 1, 0},
            {0, 1},
            {0, 1},
            {0, 0, 1, 1, 2, 2, 3, 3},};

}
