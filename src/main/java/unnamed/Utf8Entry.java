package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type code 1. A length-prefixed modified UTF-8 string, the layout of readUTF/writeUTF.
 */
public class Utf8Entry extends ConstantPoolEntry {
	public String value;

	public final void read(DataInputStream in) throws IOException {
		this.value = in.readUTF();
	}

	public final void write(DataOutputStream out) throws IOException {
		out.writeUTF(this.value);
	}

	public byte getType() {
		return 1;
	}
}
