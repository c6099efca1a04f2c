/*
 * Keeps sprites in an array of layer vectors, paints them and ticks their scripts, deferring every
 * add and remove through queues. Callers queue changes with addSprite, addSpriteFront,
 * removeSprite, addScript and removeScript. applyChanges applies removals before additions and
 * then calls tickScripts on every sprite, so changes made while scripts run wait for the next
 * call. onEvent forwards to an optional listener, and dispose turns the scene off and drops its
 * collections.
 */
package app.resources;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Scene implements EventListener {
	public Vector[] layers;
	public boolean clipping;
	public boolean active = true;
	public static long FRAME_DELAY = 20L;
	private Vector removedScripts = new Vector();
	private Vector addedScripts = new Vector();
	private Vector removedSprites = new Vector();
	private Vector addedSprites = new Vector();
	private Vector frontSprites = new Vector();
	public int scrollX;
	public int scrollY;
	public EventListener listener;

	public Scene(int layerCount, boolean enableClipping, boolean active) {
		clipping = enableClipping;
		this.active = active;
		layers = new Vector[layerCount];
		int i = 0;
		while (i < layers.length)
			layers[i++] = new Vector();
	}

	public void paint(Graphics stage, int offsetX, int offsetY) {
		// Paints from the highest layer down, and each layer from its last element to index 0, so
		// layer 0 and index 0 end up on top.
		for (int l = layers.length - 1; l >= 0; l--) {
			int s = layers[l].size() - 1;
			while (s >= 0) {
				Sprite sprite = (Sprite) layers[l].elementAt(s--);
				if (sprite.visible)
					sprite.render(stage, scrollX + offsetX, scrollY + offsetY);
			}
		}
	}

	public void applyChanges() {
		// An inactive scene neither applies queued changes nor runs scripts.
		if (!active)
			return;
		int i;
		for (i = removedScripts.size() - 1; i >= 0; i--) {
			Behavior bh = (Behavior) removedScripts.elementAt(i);
			bh.target.scripts.removeElement(bh);
			bh = null;
		}
		removedScripts.removeAllElements();
		// Removals come before additions, so a sprite removed and re-added in the same pass stays
		// in its layer.
		for (i = removedSprites.size() - 1; i >= 0; i--) {
			Sprite spr = (Sprite) removedSprites.elementAt(i);
			// Uses the sprite's current layer field, so layer must not change between adding and
			// removing.
			layers[spr.layer].removeElement(spr);
			spr = null;
		}
		removedSprites.removeAllElements();
		for (i = addedSprites.size() - 1; i >= 0; i--) {
			Sprite spr = (Sprite) addedSprites.elementAt(i);
			layers[spr.layer].addElement(spr);
		}
		addedSprites.removeAllElements();
		// The front queue holds the newest sprite first; applying it from the end puts the most
		// recently queued sprite at index 0.
		for (i = frontSprites.size() - 1; i >= 0; i--) {
			Sprite spr = (Sprite) frontSprites.elementAt(i);
			layers[spr.layer].insertElementAt(spr, 0);
		}
		frontSprites.removeAllElements();
		for (i = addedScripts.size() - 1; i >= 0; i--) {
			Behavior bh = (Behavior) addedScripts.elementAt(i);
			bh.target.scripts.addElement(bh);
		}
		addedScripts.removeAllElements();
		// Removed sprites are already out of the layers, so their scripts stop running even though
		// they stay attached.
		for (i = layers.length - 1; i >= 0; i--) {
			int j = layers[i].size() - 1;
			while (j >= 0)
				((Sprite) layers[i].elementAt(j--)).tickScripts();
		}
	}

	public final Sprite findSprite(int layer, int type) {
		// Returns the most recently added sprite of that type in the layer, or null.
		for (int i = layers[layer].size() - 1; i >= 0; i--) {
			Sprite spr = (Sprite) layers[layer].elementAt(i);
			if (spr.type == type)
				return spr;
		}
		return null;
	}

	public final Enumeration spritesAt(int layer) {
		return layers[layer].elements();
	}

	public final void removeSprite(Sprite spr) {
		if (spr != null)
			removedSprites.addElement(spr);
	}

	public final void addSprite(Sprite spr) {
		if (spr != null)
			addedSprites.addElement(spr);
	}

	public final void addSpriteFront(Sprite spr) {
		if (spr != null)
			frontSprites.insertElementAt(spr, 0);
	}

	public void onEvent(int code, Object sender) {
		if (listener != null)
			listener.onEvent(code, sender);
	}

	public final void addScript(Behavior script) {
		if (script != null)
			addedScripts.addElement(script);
	}

	public final void removeScript(Behavior script) {
		if (script != null)
			removedScripts.addElement(script);
	}

	/**
	 * All queues and the layers are nulled, so the scene must not be painted or given sprites or
	 * scripts afterwards; applyChanges just returns because active is false.
	 */
	public void dispose() {
		active = false;
		for (int i = layers.length - 1; i >= 0; i--) {
			int j = layers[i].size() - 1;
			while (j >= 0) {
				Sprite s = (Sprite) layers[i].elementAt(j--);
				s = null;
			}
		}
		int i = addedScripts.size() - 1;
		while (i >= 0) {
			Behavior sc = (Behavior) addedScripts.elementAt(i--);
			sc = null;
		}
		addedScripts = null;
		for (i = addedSprites.size() - 1; i >= 0; i--) {
			Sprite s = (Sprite) addedSprites.elementAt(i);
			s = null;
		}
		addedSprites = null;
		for (i = frontSprites.size() - 1; i >= 0; i--) {
			Sprite s = (Sprite) frontSprites.elementAt(i);
			s = null;
		}
		frontSprites = null;
		for (i = removedScripts.size() - 1; i >= 0; i--) {
			Behavior bh = (Behavior) removedScripts.elementAt(i);
			bh = null;
		}
		removedScripts = null;
		for (i = removedSprites.size() - 1; i >= 0; i--) {
			Sprite spr = (Sprite) removedSprites.elementAt(i);
			spr = null;
		}
		removedSprites = null;
		layers = null;
		listener = null;
	}
}
