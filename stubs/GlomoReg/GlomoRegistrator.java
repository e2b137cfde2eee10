// Stand-in for the third-party registration (purchase and demo) library, which no registry serves.
// Only the members GlomoRegStarter calls. The MIDlet attribute check does its real work; the
// registration itself is not rebuilt: it always answers unregistered, and nothing registers it.
package GlomoReg;

import javax.microedition.midlet.MIDlet;

public class GlomoRegistrator {

    public GlomoRegistrator(MIDlet midlet) {
    }

    /**
     * Checks each expected "name, icon, class" string against the MIDlet's own MIDlet-n
     * attributes. Answers "" when every one matches an attribute, else a message naming
     * what does not match.
     */
    public static String CheckMidletsSecutiry(MIDlet midlet, String[] expected) {
        String result = "";
        for (int i = 0; i < expected.length; i++) {
            String want = normalize(expected[i]);
            boolean found = false;
            String attr;
            for (int n = 1; !found && (attr = midlet.getAppProperty("MIDlet-" + n)) != null; n++) {
                found = normalize(attr).equals(want);
            }
            if (!found) {
                result += "MIDlet attribute does not match: " + expected[i] + "\n";
            }
        }
        return result;
    }

    private static String normalize(String entry) {
        StringBuffer sb = new StringBuffer();
        int start = 0;
        while (true) {
            int comma = entry.indexOf(',', start);
            String part = (comma < 0 ? entry.substring(start) : entry.substring(start, comma)).trim();
            sb.append(part);
            if (comma < 0) {
                return sb.toString();
            }
            sb.append(',');
            start = comma + 1;
        }
    }

    /** Demo starts counted so far: the stand-in keeps no count. */
    public int getDemoModeElapsed() {
        return 0;
    }

    /** No purchase can be made through the stand-in: always unregistered. */
    public boolean isRegistered() {
        return false;
    }
}
