import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// MIDlet 입구
public final class S extends MIDlet
{
    private static GameCanvas gameCanvas;//게임화면

    private static Display display;//디스플레이

    public S()
    {
        display = Display.getDisplay(this);
        try {
            // If GameCanvas construction throws, the exception is only printed, so gameCanvas
            // stays null and startApp later shows a null displayable.
            gameCanvas = new GameCanvas(this);
            GameCanvas.gameThread.start();
        } catch (Exception exception)
        {
            exception.printStackTrace();
        }

    }

    public final void startApp()
    {
        display.setCurrent(gameCanvas);
        // Cleared after the canvas becomes current, so the already running game thread resumes on
        // a visible screen.
        GameCanvas.paused = false;
    }

    public final void pauseApp()
    {
        gameCanvas.hideNotify();
        notifyPaused();
        GameCanvas.paused = true;
    }

    public final void destroyApp(boolean unconditional)
    {
        // Releases GameCanvas static resources only when the canvas was created; fields are nulled
        // afterwards so repeated destroy calls skip this.
        if(gameCanvas != null) GameCanvas.release();
        gameCanvas = null;
        if(display != null) display.setCurrent(null);
        display = null;
        notifyDestroyed();
    }
}
