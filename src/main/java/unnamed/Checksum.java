/*
 * Keeps a running zip CRC-32. update can be called on successive chunks, because the stored value
 * is complemented on the way in and out.
 */
package unnamed;

/**
 * Table-driven CRC-32 as used by zip.
 */
final class Checksum {
	private static final int[] table = new int[256];
	private int crc;

	static {
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				// 0xedb88320 is the bit-reversed CRC-32 polynomial, so each byte is processed low
				// bit first.
				c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
			}
			table[n] = c;
		}
	}

	final void update(byte[] buf, int off, int len) {
		int c = ~this.crc;
		while (--len >= 0) {
			c = table[(c ^ buf[off++]) & 0xff] ^ (c >>> 8);
		}
		this.crc = ~c;
	}

	final long getValue() {
		return this.crc & 0xffffffffL;
	}

	final void reset() {
		this.crc = 0;
	}
}
