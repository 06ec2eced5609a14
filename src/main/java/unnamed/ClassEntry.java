package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type code 7. The index of the Utf8 entry that holds the class name, as a two-byte unsigned int.
 */
public class ClassEntry extends ConstantPoolEntry {
	public int nameIndex;

	public final void read(DataInputStream in) throws IOException {
		this.nameIndex = in.readUnsignedShort();
	}

	public final void write(DataOutputStream out) throws IOException {
		out.writeShort(this.nameIndex);
	}

	public byte getType() {
		return 7;
	}
}
