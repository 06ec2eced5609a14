/*
 * Shows a form with the game jar's URL, the work folder's URL and a status line. Patch makes a new
 * Patcher, registers this MIDlet as its listener and starts it. Each event's message then replaces
 * the status text.
 */
package main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the patcher: a form with the game jar's file URL and the work folder's URL (ending in
 * '/'). Patch runs a Patcher and shows each of its messages as it arrives.
 */
public final class PatcherMidlet extends MIDlet implements CommandListener, ProgressListener {
	private Form form = new Form("Patcher");
	private TextField jarField = new TextField("Game jar", "file:///c/game.jar", 256, TextField.URL);
	private TextField folderField = new TextField("Work folder", "file:///c/work/", 256, TextField.URL);
	private StringItem status = new StringItem(null, "");
	private Command patchCommand = new Command("Patch", Command.OK, 1);
	private Command exitCommand = new Command("Exit", Command.EXIT, 2);

	public PatcherMidlet() {
		this.form.append(this.jarField);
		this.form.append(this.folderField);
		this.form.append(this.status);
		this.form.addCommand(this.patchCommand);
		this.form.addCommand(this.exitCommand);
		this.form.setCommandListener(this);
	}

	protected void startApp() {
		Display.getDisplay(this).setCurrent(this.form);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	/**
	 * Each press of Patch builds its own Patcher, so several patches can be started one after
	 * another from the same form.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == this.exitCommand) {
			notifyDestroyed();
		} else if (command == this.patchCommand) {
			Patcher patcher = new Patcher();
			patcher.setListener(this);
			// Patcher.start takes the work folder first and the jar second, the reverse of the
			// order on the form.
			patcher.start(this.folderField.getString(), this.jarField.getString());
		}
	}

	/**
	 * The event type is not used, and each message overwrites the last one, so only the latest
	 * message stays on the form.
	 */
	public void onEvent(byte type, String message) {
		this.status.setText(message);
	}
}
