/*
 * Collects a block's symbols through writeLiteral and writeMatch while counting their frequencies
 * in three HuffmanTree objects. compressBlock then prices the block as dynamic, fixed and stored,
 * writes the cheapest form to PendingOutput and resets everything for the next block.
 */
package unnamed;

/**
 * Records the literals and matches of one block, then writes it as a stored, fixed-Huffman or
 * dynamic-Huffman block, whichever is smallest.
 */
final class BitWriter {
	PendingOutput bits;
	private HuffmanTree literals;
	private HuffmanTree distances;
	private HuffmanTree lengths;
	// One entry per symbol: distance << 16 | length, or just the byte for a literal
	private int[] symbols = new int[16384];
	private int count;
	// Extra bits of the recorded lengths and distances
	private int extraBits;

	// Order in which the bit-length code lengths are sent
	private static final int[] ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };
	/**
	 * Fixed-Huffman codes, already bit-reversed so that PendingOutput can send them low bit first.
	 */
	private static final short[] fixedLitCodes = new short[286];
	private static final byte[] fixedLitLengths = new byte[286];
	private static final short[] fixedDistCodes = new short[30];
	private static final byte[] fixedDistLengths = new byte[30];

	static {
		// 0-143: 8 bits from 0x30, 144-255: 9 bits from 0x190, 256-279: 7 bits from 0, 280-: 8 bits from 0xc0
		for (int i = 0; i < 286; i++) {
			int len = i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8;
			// For i = 280 the code is 280 - 88 = 0xc0. Shifting by 16 - len moves the code's top
			// bit to bit 15, so reverse leaves the code, reversed, in the low len bits.
			int code = i < 144 ? 0x30 + i : i < 256 ? 0x100 + i : i < 280 ? i - 256 : i - 88;
			fixedLitLengths[i] = (byte) len;
			fixedLitCodes[i] = reverse(code << 16 - len);
		}
		for (int i = 0; i < 30; i++) {
			fixedDistLengths[i] = 5;
			fixedDistCodes[i] = reverse(i << 11);
		}
	}

	BitWriter(PendingOutput bits) {
		this.bits = bits;
		this.literals = new HuffmanTree(this, 286, 257, 15);
		this.distances = new HuffmanTree(this, 30, 1, 15);
		this.lengths = new HuffmanTree(this, 19, 4, 7);
	}

	// Reverses the low 16 bits
	static short reverse(int value) {
		int r = 0;
		for (int i = 0; i < 16; i++) {
			r = r << 1 | value & 1;
			value >>= 1;
		}
		return (short) r;
	}

	final void reset() {
		this.count = 0;
		this.extraBits = 0;
		this.literals.reset();
		this.distances.reset();
		this.lengths.reset();
	}

	/**
	 * writeLiteral and writeMatch store without checking the count, so callers check this first.
	 */
	final boolean isFull() {
		return this.count >= 16384;
	}

	final void writeLiteral(int literal) {
		this.symbols[this.count++] = literal;
		this.literals.frequencies[literal]++;
	}

	final void writeMatch(int distance, int length) {
		// A distance of 32768 reaches the sign bit, which is why the output loop shifts with >>>.
		// A literal leaves the high half at 0.
		this.symbols[this.count++] = distance << 16 | length;
		int code = lengthCode(length);
		this.literals.frequencies[code]++;
		this.extraBits += lengthExtra(code);
		code = distanceCode(distance);
		this.distances.frequencies[code]++;
		this.extraBits += distanceExtra(code);
	}

	// Codes 257..285 for lengths 3..258
	private static int lengthCode(int length) {
		if (length == 258) {
			return 285;
		}
		int code = 257;
		// For length 20, 17 halves to 8 and then to 4 while the code grows by 4 twice, giving 265
		// + 4 = 269, with (269 - 261) / 4 = 2 extra bits.
		for (length -= 3; length >= 8; length >>= 1) {
			code += 4;
		}
		return code + length;
	}

	private static int lengthExtra(int code) {
		return code < 265 || code == 285 ? 0 : (code - 261) / 4;
	}

	// Codes 0..29 for distances 1..32768
	private static int distanceCode(int distance) {
		int code = 0;
		// For distance 100, 99 halves to 49, 24, 12, 6 and 3, adding 2 each time, giving 10 + 3 =
		// 13, with 13 / 2 - 1 = 5 extra bits.
		for (distance--; distance >= 4; distance >>= 1) {
			code += 2;
		}
		return code + distance;
	}

	private static int distanceExtra(int code) {
		return code < 4 ? 0 : code / 2 - 1;
	}

	final void storeBlock(byte[] window, int offset, int length, boolean lastBlock) {
		// Block type 00 follows the final-block bit, then LEN and its complement NLEN, each low
		// byte first.
		this.bits.writeBits(lastBlock ? 1 : 0, 3);
		this.bits.alignToByte();
		this.bits.writeShort(length);
		this.bits.writeShort(~length);
		this.bits.writeBytes(window, offset, length);
		reset();
	}

	final void compressBlock(byte[] window, int offset, int length, boolean lastBlock) {
		// Counts the end-of-block symbol so that it gets a code before the trees are built.
		this.literals.frequencies[256]++;
		this.literals.buildTree();
		this.distances.buildTree();
		this.literals.countCodeLengths(this.lengths);
		this.distances.countCodeLengths(this.lengths);
		this.lengths.buildTree();
		// Trailing zero lengths in ORDER are not sent, but at least 4 are
		int numLengths = 19;
		while (numLengths > 4 && this.lengths.codeLengths[ORDER[numLengths - 1]] == 0) {
			numLengths--;
		}

		short[] f = this.lengths.frequencies;
		// The 17 bits are the 3-bit header plus HLIT, HDIST and HCLEN. The values 2, 3 and 7 are
		// the extra bits of repeat codes 16, 17 and 18.
		int dynamic = 17 + 3 * numLengths + this.lengths.totalBits() + 2 * f[16] + 3 * f[17] + 7 * f[18]
				+ this.literals.totalBits() + this.distances.totalBits();
		int fixed = 3;
		for (int i = 0; i < 286; i++) {
			fixed += this.literals.frequencies[i] * fixedLitLengths[i];
		}
		for (int i = 0; i < 30; i++) {
			fixed += this.distances.frequencies[i] * 5;
		}

		// A stored block needs the raw bytes still in the window: 3 bits, up to 7 of padding, 4 bytes
		if (offset >= 0 && length <= DeflateConfig.blockSize && 42 + 8 * length <= Math.min(dynamic, fixed) + this.extraBits) {
			storeBlock(window, offset, length, lastBlock);
			return;
		}

		if (fixed <= dynamic) {
			this.bits.writeBits(lastBlock ? 3 : 2, 3);
			this.literals.setCodes(fixedLitCodes, fixedLitLengths);
			this.distances.setCodes(fixedDistCodes, fixedDistLengths);
		} else {
			this.bits.writeBits(lastBlock ? 5 : 4, 3);
			this.bits.writeBits(this.literals.numSymbols - 257, 5);
			this.bits.writeBits(this.distances.numSymbols - 1, 5);
			this.bits.writeBits(numLengths - 4, 4);
			for (int i = 0; i < numLengths; i++) {
				this.bits.writeBits(this.lengths.codeLengths[ORDER[i]], 3);
			}
			// The bit-length codes must exist before the literal and distance code lengths are
			// written with them.
			this.lengths.generateCodes();
			this.literals.writeCodeLengths(this.lengths);
			this.distances.writeCodeLengths(this.lengths);
			this.literals.generateCodes();
			this.distances.generateCodes();
		}

		for (int i = 0; i < this.count; i++) {
			int symbol = this.symbols[i];
			int distance = symbol >>> 16;
			if (distance == 0) {
				this.literals.writeSymbol(symbol);
				continue;
			}
			int len = symbol & 0xffff;
			int code = lengthCode(len);
			this.literals.writeSymbol(code);
			this.bits.writeBits(len - 3 & (1 << lengthExtra(code)) - 1, lengthExtra(code));
			code = distanceCode(distance);
			this.distances.writeSymbol(code);
			this.bits.writeBits(distance - 1 & (1 << distanceExtra(code)) - 1, distanceExtra(code));
		}
		this.literals.writeSymbol(256);
		reset();
	}
}
