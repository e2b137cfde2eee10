import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet {
    private static MainCanvas canvas; 
    private static Display display; 
    
    public S() {
        GlomoRegStarter.start(this);
        display = Display.getDisplay(this);
        try {
        	canvas = new MainCanvas(this);
        	// The worker thread starts here, before startApp first shows the canvas.
        	MainCanvas.worker.start();
        } catch(Exception e) {
        	e.printStackTrace();
        }
    }
    
    public final void startApp() {
        display.setCurrent(canvas);
        MainCanvas.paused = false;
    }
    
    public final void pauseApp() {
    	canvas.hideNotify();
        notifyPaused();
        MainCanvas.paused = true;
    }

    public final void destroyApp(boolean unconditional) {
    	// Canvas stays null when MainCanvas construction failed in the constructor, so release is
    	// skipped then.
    	if (canvas != null)
    		MainCanvas.release();
    	canvas = null;
    	if (display != null) 
    		display.setCurrent(null);
    	display = null;
        notifyDestroyed();
    }
}
