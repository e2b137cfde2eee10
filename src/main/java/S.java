import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet {

    private static a canvas;
    private static Display display;

    public S() {
    	
    	GlomoRegStarter.start(this);

        display=Display.getDisplay(this);
        // If construction throws, the error is only printed and canvas stays null, which is why
        // destroyApp checks it before cleanup.
        try {
            canvas = new a(this);
            a.a_23.start();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void startApp() {
        display.setCurrent(canvas);
        a.a_21 = false;
    }

    public final void pauseApp() {
        canvas.hideNotify();
        notifyPaused();
        a.a_21 = true;
    }

    public final void destroyApp(boolean unconditional) {
        if( canvas!=null ) a.a();
        // These fields are static, so they are cleared here.
        canvas=null;
        if( display!=null ) display.setCurrent(null);
        display=null;
        notifyDestroyed();
    }
}
