package javaz.microedition;

import javax.microedition.midlet.MIDletStateChangeException;

import javaz.microedition.lcdui.Display;
import javaz.microedition.midlet.MIDlet;

/**
 * The MIDP MIDlet of a patched suite. It creates the game's two copies, the MIDlet classes named
 * by DS-1 and DS-2 (the second lives under DS/ and has its own static state), starts both and
 * shows one at a time on the whole screen. The '#' key shows the other copy.
 */
public class MainMidlet extends javax.microedition.midlet.MIDlet {
	public static MainMidlet instance;
	public static MIDlet[] copies;

	public MainMidlet() {
		instance = this;
		copies = null;
	}

	protected void startApp() throws MIDletStateChangeException {
		if (copies == null) {
			MIDlet[] created = new MIDlet[2];
			try {
				for (int i = 0; i < 2; ++i) {
					created[i] = (MIDlet) Class.forName(getAppProperty("DS-".concat(String.valueOf(i + 1)))).newInstance();
				}
			} catch (Exception e) {
				throw new MIDletStateChangeException(e.toString());
			}
			copies = created;
			Display.show(copies[0]);
		}

		for (int i = 0; i < 2; ++i) {
			MIDlet.start(copies[i]);
		}
	}

	protected void pauseApp() {
		for (int i = 0; i < 2; ++i) {
			MIDlet.pause(copies[i]);
		}
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		for (int i = 0; copies != null && i < 2; ++i) {
			MIDlet.destroy(copies[i], unconditional);
		}
	}
}
