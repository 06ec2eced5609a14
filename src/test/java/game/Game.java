package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * A small MIDP game for the tests: its Board draws a counter that keys change.
 */
public class Game extends MIDlet {
	static long started = 1234567890123L;
	static double ratio = 2.718281828;
	Board board = new Board(this);

	protected void startApp() {
		Display.getDisplay(this).setCurrent(this.board);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
