/*
 * Turns a packaged program into a "Dual Screen" build on its own thread. It unzips the input
 * archive into the output folder, rewrites every class file in place and into a DS/ mirror, edits
 * the manifest, calls FileCopier.copyFiles, and zips the folder into a new archive. A stage that
 * throws reports the error with event type 4 and ends the run. Both paths are concatenated with
 * relative names, so outputPath must end with '/'.
 */
package main;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import unnamed.ClassFile;
import unnamed.ZipArchiver;

public final class Patcher implements Runnable {
	private String inputPath;
	private ProgressListener listener;
	private String outputPath;

	public final void run() {
		// Event type 1 marks the start, 2 a progress step, and 4 the end of the run, whether it
		// failed or finished.
		this.reportEvent((byte) 1, "Bắt đầu patch");
		long startTime = System.currentTimeMillis();

		try {
			ZipArchiver archiver;
			(archiver = new ZipArchiver(this.inputPath)).setListener(this.listener);
			archiver.unzip(this.outputPath);
		} catch (Exception e) {
			e.printStackTrace();
			this.reportEvent((byte) 4, "Err: " + e.toString());
			return;
		}

		try {
			this.patchDirectory(this.outputPath);
			ManifestFile manifest;
			(manifest = new ManifestFile(new StringBuffer(this.outputPath).append("META-INF/MANIFEST.MF").toString()))
					.set("MIDlet-Description", "Dual Screen version");
			manifest.set("MIDlet-Info-URL", "http://2x.example/");
			manifest.set("MIDlet-Install-Notify", "2x.example");
			manifest.set("MIDlet-Delete-Notify", "2x.example");
			manifest.remove("MIDlet-Permissions");
			this.reportEvent((byte) 2, "Editing MANIFEST.MF");
			String midlet;
			// The class name is the text after the last comma of MIDlet-1. For "Game, /i.png,
			// com.Main" that gives "com.Main", so DS-2 becomes "DS.com.Main".
			String mainClass = (midlet = manifest.get("MIDlet-1")).substring(midlet.lastIndexOf(',') + 1).trim();
			manifest.set("DS-1", mainClass);
			manifest.set("DS-2", "DS." + mainClass);
			midlet = manifest.get("MIDlet-1");
			// Keeps the name and icon part up to the last comma and swaps in the launcher class,
			// giving "Game, /i.png, javaz.microedition.MainMidlet".
			manifest.set("MIDlet-1", midlet.substring(0, midlet.lastIndexOf(',') + 1) + " javaz.microedition.MainMidlet");
			manifest.save();
			this.reportEvent((byte) 2, "Copying files");
			FileCopier.copyFiles(this.outputPath);
		} catch (Exception e) {
			e.printStackTrace();
			this.reportEvent((byte) 4, e.toString());
			return;
		}

		try {
			String zipPath = this.inputPath.substring(0, this.inputPath.length() - 4).concat("_DS_jar");
			ZipArchiver archiver;
			(archiver = new ZipArchiver(zipPath)).setListener(this.listener);
			archiver.zip(this.outputPath);
		} catch (Exception e) {
			e.printStackTrace();
			this.reportEvent((byte) 4, "Err: " + e.toString());
			return;
		}

		this.reportEvent((byte) 4, "Hoàn thành trong " + (System.currentTimeMillis() - startTime) / 1000L + " giây");
	}

	private void patchDirectory(String dir) throws IOException {
		FileConnection dirConnection;
		Enumeration entries = (dirConnection = (FileConnection) Connector.open(dir)).list();
		dirConnection.close();
		// Mirror of this directory under the DS/ folder
		FileConnection dsDir = (FileConnection) Connector.open(
				new StringBuffer(dir).insert(this.outputPath.length(), "DS/").toString(), Connector.READ_WRITE);
		if (!dsDir.exists()) {
			dsDir.mkdir();
		}
		dsDir.close();

		while (entries.hasMoreElements()) {
			String name;
			// Names starting with '.' are neither recursed into nor patched.
			if ((name = (String) entries.nextElement()).charAt(0) != '.') {
				// Skips the DS/ directory, so the mirror is never walked or patched again.
				if (name.endsWith("/") && !name.equals("DS/")) {
					this.patchDirectory(dir.concat(name));
				} else if (name.endsWith(".class")) {
					this.reportEvent((byte) 2, "Patching file ".concat(name));
					String classPath = new StringBuffer(dir).append(name).toString();

					ClassFile classFile;
					(classFile = new ClassFile(classPath)).remapNames();
					classFile.saveTo(classPath);
					classFile.qualifyNames("DS");
					classFile.saveTo(new StringBuffer(dir)
							.insert(this.outputPath.length(), "DS/").append(name).toString());

					try {
						// A one millisecond pause after each class gives other threads, such as
						// the UI, a chance to run.
						Thread.sleep(1L);
					} catch (InterruptedException e) {
					}
				}
			}
		}

	}

	/**
	 * Both paths are set before the worker thread starts. The listener must be set beforehand as
	 * well, since run reads it from that thread.
	 */
	public final void start(String outputPath, String inputPath) {
		this.outputPath = outputPath;
		this.inputPath = inputPath;
		(new Thread(this)).start();
	}

	private void reportEvent(byte type, String message) {
		if (this.listener != null) {
			this.listener.onEvent(type, message);
		}

	}

	public final void setListener(ProgressListener listener) {
		this.listener = listener;
	}
}
