package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class IntegerEntry extends ConstantPoolEntry {
	private int value;

	public final void read(DataInputStream in) throws IOException {
		this.value = in.readInt();
	}

	public final void write(DataOutputStream out) throws IOException {
		out.writeInt(this.value);
	}

	/**
	 * Type code 3. The value is stored as a four-byte big-endian int.
	 */
	public byte getType() {
		return 3;
	}
}
