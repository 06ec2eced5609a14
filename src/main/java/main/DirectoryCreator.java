/*
 * Creates folders under a root file URL for extracted entries. It records each folder it makes in
 * a vector, so later entries in a known folder cause no further file system calls.
 */
package main;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class DirectoryCreator {
	private String rootPath;
	private Vector createdDirs;

	public DirectoryCreator(String rootPath) {
		this.createdDirs = new Vector();
		this.rootPath = rootPath;
	}

	// Creates each directory on the entry's path that was not created before
	public final void ensureParentDirs(String path) throws IOException {
		int lastSlash = path.lastIndexOf('/');
		if (lastSlash >= 0) {
			// If the entry's whole folder prefix is already recorded (for example "a/b/" for
			// "a/b/c.txt"), every ancestor was recorded with it, because prefixes are added
			// shortest first.
			if (!this.createdDirs.contains(path.substring(0, lastSlash + 1))) {
				for (int i = 0; i <= lastSlash; ++i) {
					if (path.charAt(i) == '/') {
						String dir;
						if (!this.createdDirs.contains(dir = path.substring(0, i + 1))) {
							this.createDirectory(dir);
							this.createdDirs.addElement(dir);
						}
					}
				}

			}
		}
	}

	public final void createDirectory(String path) throws IOException {
		// A path that Connector.open rejects as malformed is skipped silently rather than failing
		// the extraction.
		try {
			FileConnection connection = (FileConnection) Connector.open(this.rootPath.concat(path));
			if (!connection.exists()) {
				connection.mkdir();
			}
			connection.close();
		} catch (IllegalArgumentException e) {
		}
	}
}
