/*
 * Gates a MIDlet's startup: an empty result from the security check creates a registrator and may
 * start a registration thread, while any other result clears the display and ends the MIDlet.
 */
import GlomoReg.GlomoRegistrator;

import glomoRegForms.RegThread;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GlomoRegStarter 
{
	/**
	 * Stays null unless the check passes, so it is only used on the allowed path.
	 */
	private static GlomoRegistrator registrator = null;
	private static String checkArg = "Delicious, /i.png, S";

	public static void start(MIDlet glomo)
	{
		boolean allowStartMidlet = false;
		String strCheckingRusult;

		// An empty returned string counts as a pass; any text means failure.
		if ((strCheckingRusult = GlomoRegistrator.CheckMidletsSecutiry(glomo, new String[] {checkArg})).compareTo("") == 0)
		{
			registrator = new GlomoRegistrator(glomo);
			allowStartMidlet = true;
		}

		if (allowStartMidlet)
		{
			RegThread regThread = new RegThread(glomo, registrator);
			// Run the registration flow while still early in demo mode or not yet registered
			if (registrator.getDemoModeElapsed() < 3 || !registrator.isRegistered())
			regThread.start();
		}
		else
		{			
			// Failures during shutdown are only printed, never rethrown to the caller.
			try
			{				
				Display display = Display.getDisplay(glomo);
				display.setCurrent(null);
				
				glomo.notifyDestroyed();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
			
	}

}
