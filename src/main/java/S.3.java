import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet {
    private static a canvas;
    private static Display display;

    public S() {
        GlomoRegStarter.start(this);

        display = Display.getDisplay(this);

        try {
            canvas = new a(this);

            a.thread.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void startApp() {
        display.setCurrent(canvas);
        a.paused = false;
    }

    public final void pauseApp() {
        canvas.hideNotify();
        notifyPaused();
        a.paused = true;
    }

    public final void destroyApp(boolean unconditional) {
        // canvas stays null if the constructor threw, so a.a() runs only after successful
        // construction.
        if (canvas != null) {
            a.a();
        }

        canvas = null;

        if (display != null) {
            // Under MIDP, passing null asks the device to move this MIDlet to the background.
            display.setCurrent(null);
        }

        display = null;

        notifyDestroyed();
    }
}
