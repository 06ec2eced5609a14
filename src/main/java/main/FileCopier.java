package main;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Copies the runtime that a patched game runs on (package javaz.microedition and below) out of the
 * patcher's own jar into the work folder.
 */
public final class FileCopier {
	// Every class file under src/main/java/javaz, nested classes included
	private static final String[] FILES = { "javaz/microedition/MainMidlet.class",
			"javaz/microedition/midlet/MIDlet.class", "javaz/microedition/lcdui/Display.class",
			"javaz/microedition/lcdui/Canvas.class", "javaz/microedition/lcdui/Canvas$Screen.class" };

	/**
	 * outputPath must end in '/'.
	 */
	public static void copyFiles(String outputPath) throws IOException {
		DirectoryCreator dirCreator = new DirectoryCreator(outputPath);
		byte[] buffer = new byte[2048];
		for (int i = 0; i < FILES.length; ++i) {
			InputStream in = FileCopier.class.getResourceAsStream("/".concat(FILES[i]));
			if (in == null) {
				throw new IOException("Not found: ".concat(FILES[i]));
			}

			dirCreator.ensureParentDirs(FILES[i]);
			FileConnection file = (FileConnection) Connector.open(outputPath.concat(FILES[i]), Connector.READ_WRITE);
			if (file.exists()) {
				file.truncate(0L);
			} else {
				file.create();
			}
			OutputStream out = file.openOutputStream();
			int read;
			while ((read = in.read(buffer)) >= 0) {
				out.write(buffer, 0, read);
			}
			in.close();
			out.close();
			file.close();
		}
	}
}
