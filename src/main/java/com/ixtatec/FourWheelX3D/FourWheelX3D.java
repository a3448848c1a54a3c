package com.ixtatec.FourWheelX3D;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameMain;
import unnamed.RaceCanvas;

/**
 * FOUR WHEEL X 3D
 * <p>
 * A polygon racing game for mobile phones
 * </p>
 */
public class FourWheelX3D extends MIDlet {

    public static FourWheelX3D instance = null;

    private RaceCanvas game;

    /**
     * Application start or resume. Called by the handset.
     */
    public void startApp() {
        // Only the first call builds the canvas and registers it; later calls reuse the same
        // canvas, so a resume never creates a second game.
        if (instance == null) {
            instance = this;
            game = new RaceCanvas(this);
            GameMain.init(this, game);
            System.gc();
            // resumeGame also shows the canvas; showing it twice makes the emulator hide it again
            game.resumeGame();
        } else {
            // MIDlet called more than once.
            System.gc();
            // A resume after pause restarts the game loop that hideNotify stopped.
            game.resumeGame();
        }
    }

    /**
     * Application should pause but continue running. Called by the handset.
     */
    public void pauseApp() {
        if (game != null) {
            game.hideNotify();
        }
    }

    /**
     * Application should exit. Called by the handset.
     * @param unconditional true if we <b><i>must</i></b> exit.
     */
    public void destroyApp(boolean unconditional) {
        // Exit does nothing beyond pausing; the handset or exit() ends the MIDlet afterwards.
        pauseApp();
    }

    /**
     * Application should exit. Called by the game.
     */
    public final void exit() {
        // Pause first so the game loop stops before the MIDlet reports itself destroyed.
        destroyApp(true);
        notifyDestroyed();
        System.gc();
    }

}
