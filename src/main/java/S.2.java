import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet{

    private static Display display;

    private static a canvas;

    public S() {
		// Runs the registration check before the canvas exists.
		GlomoRegStarter.start(this);    	    		
        display = Display.getDisplay(this);
        try{
		canvas = new a(this);
		a.a_24.start();}
		catch(Exception e)
		{
			e.printStackTrace();
		}
    }

    public final void startApp() {
        display.setCurrent(canvas);
		a.a_22=false;
    }

    public final void pauseApp() {
		canvas.hideNotify();
        notifyPaused();
		a.a_22=true;
    }

    public final void destroyApp(boolean unconditional) {

        // canvas stays null when the constructor's try block threw, so cleanup through a.a() is
        // skipped then.
        if(canvas != null){  a.a(); }

        canvas = null;
        if(display != null){ display.setCurrent(null); }
        display = null;
        notifyDestroyed();
    }
}
