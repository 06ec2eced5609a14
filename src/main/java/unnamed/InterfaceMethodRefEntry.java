package unnamed;

/**
 * Type code 11, laid out as a FieldRefEntry.
 */
public class InterfaceMethodRefEntry extends FieldRefEntry {
	public byte getType() {
		return 11;
	}
}
