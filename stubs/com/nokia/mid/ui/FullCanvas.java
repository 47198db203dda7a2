/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves. It is only a
 * Canvas that turns on full-screen mode when built, which is all the game asks of it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
