// Stand-in for the third-party registration library's registration flow (its forms and
// purchase requests), which no registry serves. The flow is not rebuilt: the thread shows
// nothing and leaves the MIDlet unregistered.
package glomoRegForms;

import GlomoReg.GlomoRegistrator;
import javax.microedition.midlet.MIDlet;

public class RegThread extends Thread {
    private final GlomoRegistrator registrator;

    public RegThread(MIDlet midlet, GlomoRegistrator registrator) {
        this.registrator = registrator;
    }

    public void run() {
        if (!registrator.isRegistered()) {
            System.out.println("Registration: unregistered");
        }
    }
}
