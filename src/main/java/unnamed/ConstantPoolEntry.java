/*
 * Base type for one constant pool entry: it reads and writes its own data and reports its tag
 * byte.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class ConstantPoolEntry {
	public abstract void read(DataInputStream in) throws IOException;

	public abstract void write(DataOutputStream out) throws IOException;

	public abstract byte getType();
}
