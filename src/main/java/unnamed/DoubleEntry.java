package unnamed;

/**
 * Type code 6. The double's eight bytes, laid out as a LongEntry, so it takes two pool slots too.
 */
public class DoubleEntry extends LongEntry {
	public byte getType() {
		return 6;
	}
}
