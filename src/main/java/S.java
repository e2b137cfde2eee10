import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet {
    private static MainCanvas game;

    private static Display display;

    /**
     * Creates the single canvas and starts its static game thread before startApp runs, so the
     * thread is already running when the canvas is first shown.
     */
    public S() {
        GlomoRegStarter.start(this);

        display = Display.getDisplay(this);
        try {
            game = new MainCanvas(this);
            MainCanvas.gameThread.start();
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void startApp() {
        display.setCurrent(game);
        MainCanvas.hiddenFlag = false;
    }

    /**
     * Sets the hidden flag after telling the platform the MIDlet is paused; startApp clears it on
     * resume.
     */
    public final void pauseApp() {
        game.hideNotify();
        notifyPaused();
        MainCanvas.hiddenFlag = true;
    }

    /**
     * Stops the game only if the constructor created it, then clears the screen before reporting
     * destruction.
     */
    public final void destroyApp(boolean flag) {
        if (game != null) {
            MainCanvas.stopGame();
        }
        game = null;
        if (display != null) {
            display.setCurrent(null);
        }
        display = null;
        notifyDestroyed();
    }
}
