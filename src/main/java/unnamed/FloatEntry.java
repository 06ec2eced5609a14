package unnamed;

/**
 * Type code 4. The float's four bytes, laid out as an IntegerEntry.
 */
public class FloatEntry extends IntegerEntry {
	public byte getType() {
		return 4;
	}
}
