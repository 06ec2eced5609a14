package javaz.microedition.lcdui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The class that a patched game's canvases extend. A game canvas is never on the phone's display
 * itself, so its own repaint reaches nothing: the one Screen is on the display, painting the
 * canvas of the shown copy and handing it the events, its commands and its full-screen mode.
 */
public abstract class Canvas extends javax.microedition.lcdui.Canvas {
	private static Screen screen;
	private Vector commands = new Vector();
	private CommandListener listener;
	private boolean fullScreen;

	protected Canvas() {
	}

	public void addCommand(Command command) {
		super.addCommand(command);
		if (!this.commands.contains(command)) {
			this.commands.addElement(command);
		}
		if (screen != null && screen.target == this) {
			screen.addCommand(command);
		}
	}

	public void removeCommand(Command command) {
		super.removeCommand(command);
		this.commands.removeElement(command);
		if (screen != null && screen.target == this) {
			screen.removeCommand(command);
		}
	}

	public void setCommandListener(CommandListener listener) {
		super.setCommandListener(listener);
		this.listener = listener;
	}

	public void setFullScreenMode(boolean mode) {
		super.setFullScreenMode(mode);
		this.fullScreen = mode;
		if (screen != null && screen.target == this) {
			screen.setFullScreenMode(mode);
		}
	}

	public boolean isShown() {
		return screen != null && screen.target == this && screen.isShown();
	}

	// Points the screen at the canvas and gives the screen, to put on the phone's display
	static javax.microedition.lcdui.Canvas show(Canvas canvas) {
		if (screen == null) {
			screen = new Screen();
		}
		screen.setTarget(canvas);
		return screen;
	}

	static final class Screen extends javax.microedition.lcdui.Canvas implements CommandListener, Runnable {
		Canvas target;

		Screen() {
			setCommandListener(this);
			new Thread(this).start();
		}

		void setTarget(Canvas canvas) {
			if (this.target == canvas) {
				return;
			}
			boolean shown = isShown();
			if (this.target != null) {
				for (int i = 0; i < this.target.commands.size(); ++i) {
					removeCommand((Command) this.target.commands.elementAt(i));
				}
				if (shown) {
					this.target.hideNotify();
				}
			}
			this.target = canvas;
			for (int i = 0; i < canvas.commands.size(); ++i) {
				addCommand((Command) canvas.commands.elementAt(i));
			}
			setFullScreenMode(canvas.fullScreen);
			if (shown) {
				canvas.showNotify();
			}
		}

		protected void paint(Graphics g) {
			this.target.paint(g);
		}

		// '#' flips to the other copy; the game never gets that key
		protected void keyPressed(int keyCode) {
			if (keyCode == KEY_POUND) {
				Display.flip();
			} else {
				this.target.keyPressed(keyCode);
			}
		}

		protected void keyReleased(int keyCode) {
			if (keyCode != KEY_POUND) {
				this.target.keyReleased(keyCode);
			}
		}

		protected void keyRepeated(int keyCode) {
			if (keyCode != KEY_POUND) {
				this.target.keyRepeated(keyCode);
			}
		}

		protected void pointerPressed(int x, int y) {
			this.target.pointerPressed(x, y);
		}

		protected void pointerReleased(int x, int y) {
			this.target.pointerReleased(x, y);
		}

		protected void pointerDragged(int x, int y) {
			this.target.pointerDragged(x, y);
		}

		protected void sizeChanged(int w, int h) {
			this.target.sizeChanged(w, h);
		}

		protected void showNotify() {
			this.target.showNotify();
		}

		protected void hideNotify() {
			this.target.hideNotify();
		}

		public void commandAction(Command command, Displayable displayable) {
			if (this.target.listener != null) {
				this.target.listener.commandAction(command, this.target);
			}
		}

		// MIDP's repaint is final, so what the game canvas paints is fetched again and again
		public void run() {
			while (true) {
				if (isShown()) {
					repaint();
					serviceRepaints();
				}
				try {
					Thread.sleep(40L);
				} catch (InterruptedException e) {
				}
			}
		}
	}
}
