/*
 * Launches the game headless with a JAD whose MIDlet-1 names another class, then checks that
 * startup never completes and no game thread exists.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The MIDlet-1 check of GlomoRegStarter stays in force. */
public class RegistrationCheckTest {

    @Test
    public void midletAttributeOtherThanCheckedOneDestroysMidlet() throws Exception {
        GameRunner.clearRecords();
        String jad = GameRunner.jadWith("MIDlet-1", "Other, /i.png, S");
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad, "S"});
        // A fixed wait stands in for polling, since the expected outcome is that no ready flag is
        // ever set.
        Thread.sleep(2000);
        assertFalse(MainCanvas.startupComplete);
        assertNull(MainCanvas.gameThread);
    }
}
