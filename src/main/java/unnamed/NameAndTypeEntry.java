package unnamed;

/**
 * Type code 12. Laid out as a FieldRefEntry: the indices of the Utf8 entries of the member's name
 * and descriptor.
 */
public class NameAndTypeEntry extends FieldRefEntry {
	public byte getType() {
		return 12;
	}
}
