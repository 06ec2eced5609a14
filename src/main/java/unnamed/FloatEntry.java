package unnamed;

/**
 * Type code 4. The float's four bytes, laid out as an IntChunk.
 */
public class FloatEntry extends IntChunk {
	public byte getType() {
		return 4;
	}
}
