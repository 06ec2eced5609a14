package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type code 5. The value is stored as an eight-byte big-endian long; it takes two pool slots.
 */
public class LongEntry extends ConstantPoolEntry {
	private long value;

	public final void read(DataInputStream in) throws IOException {
		this.value = in.readLong();
	}

	public final void write(DataOutputStream out) throws IOException {
		out.writeLong(this.value);
	}

	public byte getType() {
		return 5;
	}
}
