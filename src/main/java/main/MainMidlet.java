/*
 * Builds the racing canvas and starts its loop thread on the first startApp, shows the canvas on
 * every start, and stops the loop in destroyApp.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.race2.GameCanvasBase;
import app.race2.RacingCanvas;

public final class MainMidlet extends MIDlet {

    public static RacingCanvas canvas;

    protected void startApp() {
        // The static canvas keeps a later startApp, such as a resume, from creating a second
        // canvas or loop thread.
        if (canvas == null) {
            canvas = new RacingCanvas(this);
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvasBase.stop();
    }
}
