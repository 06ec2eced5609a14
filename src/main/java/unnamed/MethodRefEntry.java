package unnamed;

/**
 * Type code 10, laid out as a FieldRefEntry.
 */
public class MethodRefEntry extends FieldRefEntry {
	public byte getType() {
		return 10;
	}
}
