package main;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * The main section of a jar's manifest, read and written back through FileConnection. A line that
 * starts with a space continues the value of the line before. Whatever follows the main section
 * (the per-entry sections) is written back as it was.
 */
public final class ManifestFile {
	private String fileUrl;
	private Vector keys = new Vector();
	private Vector values = new Vector();
	private String sections = "";

	public ManifestFile(String fileUrl) throws IOException {
		this.fileUrl = fileUrl;
		FileConnection file = (FileConnection) Connector.open(fileUrl, Connector.READ);
		InputStream in = file.openInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[2048];
		int read;
		while ((read = in.read(buffer)) >= 0) {
			bytes.write(buffer, 0, read);
		}
		in.close();
		file.close();

		String text = new String(bytes.toByteArray(), "UTF-8");
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			start = end + 1;
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}

			// A blank line ends the main section
			if (line.length() == 0) {
				this.sections = text.substring(Math.min(start, text.length()));
				break;
			}
			int last = this.values.size() - 1;
			if (line.charAt(0) == ' ' && last >= 0) {
				this.values.setElementAt(((String) this.values.elementAt(last)).concat(line.substring(1)), last);
			} else {
				int colon = line.indexOf(':');
				if (colon > 0) {
					this.keys.addElement(line.substring(0, colon).trim());
					this.values.addElement(line.substring(colon + 1).trim());
				}
			}
		}
	}

	/**
	 * Gives null for a key that is absent.
	 */
	public final String get(String key) {
		int index = this.keys.indexOf(key);
		return index < 0 ? null : (String) this.values.elementAt(index);
	}

	// Replaces the value, or adds the key at the end
	public final void set(String key, String value) {
		int index = this.keys.indexOf(key);
		if (index < 0) {
			this.keys.addElement(key);
			this.values.addElement(value);
		} else {
			this.values.setElementAt(value, index);
		}
	}

	public final void remove(String key) {
		int index = this.keys.indexOf(key);
		if (index >= 0) {
			this.keys.removeElementAt(index);
			this.values.removeElementAt(index);
		}
	}

	public final void save() throws IOException {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < this.keys.size(); ++i) {
			text.append(this.keys.elementAt(i)).append(": ").append(this.values.elementAt(i)).append("\r\n");
		}
		text.append("\r\n").append(this.sections);

		FileConnection file = (FileConnection) Connector.open(this.fileUrl, Connector.READ_WRITE);
		if (file.exists()) {
			file.truncate(0L);
		} else {
			file.create();
		}
		OutputStream out = file.openOutputStream();
		out.write(text.toString().getBytes("UTF-8"));
		out.close();
		file.close();
	}
}
