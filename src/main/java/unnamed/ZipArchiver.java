/*
 * Unpacks a zip archive into a folder and packs a folder into a zip archive through the file
 * connection API, reporting steps to an optional listener. Unpacking skips directory entries and
 * names that would leave the target folder, and overwrites files that already exist. Packing
 * stores the files with names relative to the source folder, then deletes each file and each
 * folder it has read, the source folder included.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import main.DirectoryCreator;
import main.ProgressListener;

public final class ZipArchiver {
	private String zipPath;
	private int basePrefixLength;
	private ProgressListener listener;

	public ZipArchiver(String zipPath) {
		this.zipPath = zipPath;
	}

	public final void setListener(ProgressListener listener) {
		this.listener = listener;
	}

	public final void unzip(String targetDir) throws IOException {
		FileConnection zipConnection;
		if ((zipConnection = (FileConnection) Connector.open(this.zipPath)) == null) {
			throw new IOException("File not found: " + this.zipPath);
		}

		InputStream in = zipConnection.openInputStream();

		try {
			this.reportEvent((byte) 2, "Start Unzipping...");
			ZipReader reader = new ZipReader(in);
			DirectoryCreator dirCreator = new DirectoryCreator(targetDir);
			// Creates the target folder itself before any entry is written.
			dirCreator.createDirectory("");

			ZipEntry entry;
			while ((entry = reader.nextEntry()) != null) {
				if (!entry.isDirectory()) {
					if (!isWithinTarget(entry.getName())) {
						continue;
					}

					dirCreator.ensureParentDirs(entry.getName());
					FileConnection file;
					try {
						// An entry name that Connector.open rejects as malformed is skipped, not
						// treated as an error.
						file = (FileConnection) Connector.open(targetDir + entry.getName(), Connector.READ_WRITE);
					} catch (IllegalArgumentException e) {
						continue;
					}

					this.reportEvent((byte) 2, "Unzip: ".concat(entry.getName()));
					if (file.exists()) {
						// An existing file is truncated so a shorter entry does not leave old
						// bytes at its end.
						file.truncate(0L);
					} else {
						file.create();
					}

					DataOutputStream out = file.openDataOutputStream();
					try {
						byte[] buffer = new byte[2048];

						int read;
						// A negative read marks the end of the current entry's data in the reader.
						while ((read = reader.read(buffer, 0, 2048)) >= 0) {
							out.write(buffer, 0, read);
						}

						out.flush();
					} finally {
						out.close();
						file.close();
					}
				}
			}

			reader.close();
		} finally {
			in.close();
			zipConnection.close();
		}
		this.reportEvent((byte) 4, "File is extract successfully");
	}

	public final void zip(String sourceDir) throws IOException {
		this.reportEvent((byte) 2, "Start compressing files");
		this.basePrefixLength = sourceDir.length();
		FileConnection zipConnection;
		if ((zipConnection = (FileConnection) Connector.open(this.zipPath)).exists()) {
			zipConnection.truncate(0L);
		} else {
			zipConnection.create();
		}

		ZipWriter writer;
		(writer = new ZipWriter(zipConnection.openOutputStream())).setComment("Created by 2TPatcher - http://2x.example");
		this.addFiles(writer, sourceDir);
		writer.finish();
		zipConnection.close();
		this.reportEvent((byte) 2, "All is compressed!");
	}

	// Adds the files of the directory to the archive, deleting each one once it is stored
	private void addFiles(ZipWriter writer, String dir) throws IOException {
		FileConnection dirConnection;
		Enumeration entries = (dirConnection = (FileConnection) Connector.open(dir)).list();
		dirConnection.close();

		while (entries.hasMoreElements()) {
			String name;
			if ((name = (String) entries.nextElement()).endsWith("/")) {
				this.addFiles(writer, dir.concat(name));
				continue;
			}

			// The entry is added before its size is set, and its data is then streamed through
			// writer.write.
			ZipEntry entry = new ZipEntry(dir.concat(name).substring(this.basePrefixLength));
			this.reportEvent((byte) 2, "Compressing: " + entry.getName());
			writer.putEntry(entry);
			FileConnection file = (FileConnection) Connector.open(dir + name);

			entry.setSize(file.fileSize());
			InputStream in = file.openInputStream();
			byte[] buffer = new byte[2048];

			int read;
			while ((read = in.read(buffer)) >= 0) {
				writer.write(buffer, 0, read);
			}

			in.close();

			// Each source file is deleted right after its data is written, so a later failure
			// leaves the folder partly emptied.
			file.delete();
			file.close();
		}

		// Deleting the folder can fail, for example if it still holds entries. That failure is
		// printed and packing continues.
		try {
			FileConnection dirFile = (FileConnection) Connector.open(dir);
			dirFile.delete();
			dirFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// An entry name must stay below the extraction folder: no absolute path and no ".." segment
	private static boolean isWithinTarget(String name) {
		// Lowercasing lets "%2E" match like "%2e". A single pass decodes "%2e", "%2f" and "%5c"
		// and turns backslashes into '/'. For example, "a%2f..%2fb" becomes "a/../b" and is
		// rejected.
		String lower = name.toLowerCase();
		StringBuffer path = new StringBuffer();
		for (int i = 0; i < lower.length(); ++i) {
			char c = lower.charAt(i);
			if (c == '%' && i + 2 < lower.length()) {
				String code = lower.substring(i + 1, i + 3);
				if (code.equals("2e")) {
					c = '.';
					i += 2;
				} else if (code.equals("2f") || code.equals("5c")) {
					c = '/';
					i += 2;
				}
			} else if (c == '\\') {
				c = '/';
			}
			path.append(c);
		}

		String decoded = path.toString();
		if (decoded.length() > 0 && decoded.charAt(0) == '/') {
			return false;
		}

		int start = 0;
		// Checks whole segments only, so "..x" passes while "../x" and "a/.." fail.
		for (int i = 0; i <= decoded.length(); ++i) {
			if (i == decoded.length() || decoded.charAt(i) == '/') {
				if (decoded.substring(start, i).equals("..")) {
					return false;
				}
				start = i + 1;
			}
		}
		return true;
	}

	private void reportEvent(byte type, String message) {
		if (this.listener != null) {
			this.listener.onEvent(type, message);
		}

		try {
			// A two millisecond pause after every event gives other threads a chance to run.
			Thread.sleep(2L);
		} catch (InterruptedException e) {
		}
	}
}
