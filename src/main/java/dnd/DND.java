/*
 * Entry point of the app: the first startApp builds a single GameCanvas, makes it the current
 * display, starts it and then sends it the splash message. The static instance set by the
 * constructor lets exitGame end the app from anywhere.
 */
package dnd;

import app.resources.GameCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DND extends MIDlet {

    // Brand identifier
    private static String BRAND_ID = "Sample_Studio_www.samplestudio.example";
    public static DND instance;

    public DND() {
        instance = this;
    }

    public void startApp() {
        // A resume after pauseApp keeps the running canvas and its game.
        if( canvas != null ) return;
        canvas = new GameCanvas(this);
        Display.getDisplay( this ).setCurrent( canvas );
        canvas.start();
        canvas.onEvent( GameCanvas.MSG_SHOW_SPLASH, this );
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void exitGame() {
        // Uses the static instance, so this needs a constructed app that has not exited yet;
        // afterwards both references are null.
        instance.destroyApp( true );
        instance.notifyDestroyed();
        instance.canvas = null;
        instance = null;
    }

    private GameCanvas canvas;

}
