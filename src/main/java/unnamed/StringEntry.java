package unnamed;

/**
 * Type code 8. Laid out as a ClassEntry: the index of the Utf8 entry that holds the string.
 */
public class StringEntry extends ClassEntry {
	public byte getType() {
		return 8;
	}
}
