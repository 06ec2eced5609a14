package javaz.microedition.midlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDletStateChangeException;

import javaz.microedition.MainMidlet;

/**
 * The class that a patched game's MIDlet extends in place of MIDP's MIDlet. It is not a MIDP
 * MIDlet itself: the suite runs one, MainMidlet, which answers these members for both copies.
 */
public abstract class MIDlet {
	protected MIDlet() {
	}

	protected abstract void startApp() throws MIDletStateChangeException;

	protected abstract void pauseApp();

	protected abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;

	// Either copy ends the whole suite
	public final void notifyDestroyed() {
		MainMidlet.instance.notifyDestroyed();
	}

	public final void notifyPaused() {
		MainMidlet.instance.notifyPaused();
	}

	public final void resumeRequest() {
		MainMidlet.instance.resumeRequest();
	}

	public final String getAppProperty(String key) {
		return MainMidlet.instance.getAppProperty(key);
	}

	public final boolean platformRequest(String url) throws ConnectionNotFoundException {
		return MainMidlet.instance.platformRequest(url);
	}

	public final int checkPermission(String permission) {
		return MainMidlet.instance.checkPermission(permission);
	}

	/**
	 * MainMidlet drives the copies through these, since the lifecycle methods are protected.
	 */
	public static void start(MIDlet midlet) throws MIDletStateChangeException {
		midlet.startApp();
	}

	public static void pause(MIDlet midlet) {
		midlet.pauseApp();
	}

	public static void destroy(MIDlet midlet, boolean unconditional) throws MIDletStateChangeException {
		midlet.destroyApp(unconditional);
	}
}
