package javaz.microedition.lcdui;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;

import javaz.microedition.MainMidlet;
import javaz.microedition.midlet.MIDlet;

/**
 * Each copy of the game gets its own Display. A copy's current screen reaches the phone's display
 * only while that copy is shown; the other members forward to the phone's display.
 */
public class Display {
	private static final Hashtable displays = new Hashtable(2);
	// The copy on the phone's display
	private static Display shown;
	private Displayable current;

	private Display() {
	}

	public static Display getDisplay(MIDlet midlet) {
		Display display = (Display) displays.get(midlet);
		if (display == null) {
			displays.put(midlet, display = new Display());
		}
		return display;
	}

	/**
	 * Shows the copy on the phone's display as it was left.
	 */
	public static void show(MIDlet midlet) {
		shown = getDisplay(midlet);
		if (shown.current != null) {
			phone().setCurrent(onPhone(shown.current));
		}
	}

	// The '#' key on a copy's canvas
	static void flip() {
		show(MainMidlet.copies[shown == getDisplay(MainMidlet.copies[0]) ? 1 : 0]);
	}

	private static javax.microedition.lcdui.Display phone() {
		return javax.microedition.lcdui.Display.getDisplay(MainMidlet.instance);
	}

	// A game canvas is never on the phone's display itself: the screen that paints it is
	private static Displayable onPhone(Displayable displayable) {
		return displayable instanceof Canvas ? Canvas.show((Canvas) displayable) : displayable;
	}

	public Displayable getCurrent() {
		return this.current;
	}

	public void setCurrent(Displayable displayable) {
		this.current = displayable;
		if (this == shown && displayable != null) {
			phone().setCurrent(onPhone(displayable));
		}
	}

	public void setCurrent(Alert alert, Displayable next) {
		this.current = next;
		if (this == shown) {
			phone().setCurrent(alert, onPhone(next));
		}
	}

	public void setCurrentItem(Item item) {
		if (this == shown) {
			phone().setCurrentItem(item);
		}
	}

	public void callSerially(Runnable runnable) {
		phone().callSerially(runnable);
	}

	public boolean flashBacklight(int duration) {
		return phone().flashBacklight(duration);
	}

	public boolean vibrate(int duration) {
		return phone().vibrate(duration);
	}

	public boolean isColor() {
		return phone().isColor();
	}

	public int numColors() {
		return phone().numColors();
	}

	public int numAlphaLevels() {
		return phone().numAlphaLevels();
	}

	public int getColor(int colorSpecifier) {
		return phone().getColor(colorSpecifier);
	}

	public int getBorderStyle(boolean highlighted) {
		return phone().getBorderStyle(highlighted);
	}

	public int getBestImageWidth(int imageType) {
		return phone().getBestImageWidth(imageType);
	}

	public int getBestImageHeight(int imageType) {
		return phone().getBestImageHeight(imageType);
	}
}
