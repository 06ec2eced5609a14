package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type code 9. Two two-byte indices: the ClassEntry and the NameAndTypeEntry of the member.
 */
public class FieldRefEntry extends ConstantPoolEntry {
	private int classIndex;
	private int nameAndTypeIndex;

	public final void read(DataInputStream in) throws IOException {
		this.classIndex = in.readUnsignedShort();
		this.nameAndTypeIndex = in.readUnsignedShort();
	}

	public final void write(DataOutputStream out) throws IOException {
		out.writeShort(this.classIndex);
		out.writeShort(this.nameAndTypeIndex);
	}

	public byte getType() {
		return 9;
	}
}
