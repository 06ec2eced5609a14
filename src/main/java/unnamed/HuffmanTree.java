/*
 * Builds length-limited Huffman codes for one alphabet and writes symbols through the BitWriter.
 * Callers fill frequencies, call buildTree to get codeLengths, then call generateCodes (or
 * setCodes) before writeSymbol. countCodeLengths and writeCodeLengths run-length encode this
 * tree's lengths using a second tree over the length alphabet. The first pass fills that tree's
 * frequencies and the second writes with its codes, so both passes must walk the lengths
 * identically.
 */
package unnamed;

final class HuffmanTree {
	private final BitWriter writer;
	/**
	 * One past the last used symbol, but never below minNumSymbols. Only this many lengths are
	 * sent.
	 */
	int numSymbols;
	private short[] codes;
	byte[] codeLengths;
	short[] frequencies;
	private int minNumSymbols;
	private int maxBits;
	/**
	 * lengthCounts[i] holds how many symbols have a code of length i + 1.
	 */
	private int[] lengthCounts;

	HuffmanTree(BitWriter writer, int size, int minNumSymbols, int maxBits) {
		this.writer = writer;
		this.minNumSymbols = minNumSymbols;
		this.maxBits = maxBits;
		this.frequencies = new short[size];
		this.lengthCounts = new int[this.maxBits];
	}

	final void reset() {
		for (int i = 0; i < this.frequencies.length; ++i) {
			this.frequencies[i] = 0;
		}

		this.codes = null;
		this.codeLengths = null;
	}

	/**
	 * Needs codes and codeLengths to be set first; after reset both are null.
	 */
	final void writeSymbol(int symbol) {
		this.writer.bits.writeBits(this.codes[symbol] & 0xffff, this.codeLengths[symbol]);
	}

	final void setCodes(short[] codes, byte[] codeLengths) {
		this.codes = codes;
		this.codeLengths = codeLengths;
	}

	/**
	 * Builds canonical codes, left-aligned in 16 bits. For example, with two codes of length 1,
	 * nextCode[0] starts at 0: the first symbol gets 0 and the second gets 32768, which is the top
	 * bit. The value then passes through BitWriter.reverse.
	 */
	public final void generateCodes() {
		int[] nextCode = new int[this.maxBits];

		int code = 0;
		this.codes = new short[this.frequencies.length];

		for (int bits = 0; bits < this.maxBits; bits++) {
			nextCode[bits] = code;
			// Each code of length bits + 1 takes up 1 << (15 - bits) of the 16-bit range, so the
			// next length starts after all of them.
			code += this.lengthCounts[bits] << 15 - bits;
		}

		for (int i = 0; i < this.numSymbols; ++i) {
			byte length;
			if ((length = this.codeLengths[i]) > 0) {
				this.codes[i] = BitWriter.reverse(nextCode[length - 1]);
				nextCode[length - 1] += 1 << 16 - length;
			}
		}

	}

	private void buildLengths(int[] children) {
		this.codeLengths = new byte[this.frequencies.length];
		int numNodes = children.length / 2;
		int numLeaves = (numNodes + 1) / 2;
		int overflow = 0;

		for (int i = 0; i < this.maxBits; ++i) {
			this.lengthCounts[i] = 0;
		}

		// Depth of each node, going from the root down
		int[] depths = new int[numNodes];
		depths[numNodes - 1] = 0;

		// Each parent gets a higher index than its children, so walking down from the root index
		// sets a parent's depth before its children are reached.
		for (int i = numNodes - 1; i >= 0; --i) {
			if (children[i * 2 + 1] != -1) {
				int depth;
				if ((depth = depths[i] + 1) > this.maxBits) {
					depth = this.maxBits;
					++overflow;
				}

				depths[children[i * 2 + 1]] = depth;
				depths[children[i * 2]] = depth;
			} else {
				int depth = depths[i];
				// The root is always an internal node, so each leaf depth is at least 1.
				++this.lengthCounts[depth - 1];
				this.codeLengths[children[i * 2]] = (byte) depths[i];
			}
		}

		if (overflow == 0) {
			return;
		}

		// Codes longer than maxBits were clipped; shift codes down a level until the counts fit
		int bits = this.maxBits - 1;
		// Searches down from maxBits - 1 for a length that still has a code. It moves that code
		// one level deeper and lowers overflow by the leaf slots freed, until overflow is used up.
		while (true) {
			if (this.lengthCounts[--bits] != 0) {
				do {
					--this.lengthCounts[bits];
					++this.lengthCounts[++bits];
				} while ((overflow -= 1 << this.maxBits - 1 - bits) > 0 && bits < this.maxBits - 1);

				if (overflow <= 0) {
					break;
				}
			}
		}

		this.lengthCounts[this.maxBits - 1] += overflow;
		this.lengthCounts[this.maxBits - 2] -= overflow;

		// Give the leaves their new lengths, longest first
		int nodeIndex = numLeaves * 2;

		for (int length = this.maxBits; length != 0; --length) {
			int count = this.lengthCounts[length - 1];
			while (count > 0) {
				// Walks the child slots of internal nodes in merge order, lightest first, so the
				// rarest leaves receive the longest lengths.
				int child = 2 * children[nodeIndex++];
				if (children[child + 1] == -1) {
					this.codeLengths[children[child]] = (byte) length;
					count--;
				}
			}
		}

	}

	final void buildTree() {
		int length = this.frequencies.length;
		int[] heap = new int[length];
		int heapSize = 0;
		int lastSymbol = 0;

		// Min-heap of the used symbols, ordered by frequency
		for (int symbol = 0; symbol < length; ++symbol) {
			short frequency;
			if ((frequency = this.frequencies[symbol]) != 0) {
				int pos = heapSize++;
				int parent;
				// Sift-up insertion keeps the least frequent symbol at heap[0].
				while (pos > 0 && this.frequencies[heap[parent = (pos - 1) / 2]] > frequency) {
					heap[pos] = heap[parent];
					pos = parent;
				}

				heap[pos] = symbol;
				lastSymbol = symbol;
			}
		}

		// At least two codes are needed
		while (heapSize < 2) {
			int node;
			// With one or no used symbol, it pads with symbols 1 and 2, or with symbol 0 when the
			// used one is above 1. For example, if only symbol 5 is used, symbol 0 is added.
			if (lastSymbol < 2) {
				++lastSymbol;
				node = lastSymbol;
			} else {
				node = 0;
			}
			heap[heapSize++] = node;
		}

		// At least minNumSymbols symbols are counted, even when the trailing ones are unused.
		this.numSymbols = Math.max(lastSymbol + 1, this.minNumSymbols);
		int numLeaves = heapSize;
		// Uses two slots per node: a leaf stores (symbol, -1) and an internal node stores its two
		// children. n leaves give 2n - 1 nodes, hence 4n - 2 slots.
		int[] children = new int[heapSize * 4 - 2];
		int[] values = new int[heapSize * 2 - 1];
		int numNodes = numLeaves;

		for (int i = 0; i < heapSize; ++i) {
			int node = heap[i];
			children[i * 2] = node;
			children[i * 2 + 1] = -1;
			// The frequency goes in the high bits and the subtree depth in the low byte (0 for a
			// leaf), so among equal weights the shallower subtree sorts first.
			values[i] = this.frequencies[node] << 8;
			heap[i] = i;
		}

		// Join the two lightest nodes until one tree is left; the low byte of a value is the depth
		do {
			// Removes the root by pushing the hole down along the smaller children to a leaf, then
			// sifting the former last element up from there.
			int first = heap[0];
			int last = heap[--heapSize];

			int pos = 0;
			for (int path = 1; path < heapSize; path = (path << 1) + 1) {
				if (path + 1 < heapSize && values[heap[path]] > values[heap[path + 1]]) {
					++path;
				}

				heap[pos] = heap[path];
				pos = path;
			}

			int lastValue = values[last];

			int parent;
			while (pos > 0 && values[heap[parent = (pos - 1) / 2]] > lastValue) {
				heap[pos] = heap[parent];
				pos = parent;
			}

			heap[pos] = last;
			int second = heap[0];
			int node = numNodes++;
			children[node * 2] = first;
			children[node * 2 + 1] = second;
			int minDepth = Math.min(values[first] & 255, values[second] & 255);
			int value;
			// The summed low bytes minus the smaller depth plus one give the larger depth plus
			// one. For example, 1280 (weight 5, depth 0) plus 770 (weight 3, depth 2) gives 2051,
			// which is weight 8 with depth 3.
			values[node] = value = values[first] + values[second] - minDepth + 1;

			pos = 0;

			for (int path = 1; path < heapSize; path = (path << 1) + 1) {
				if (path + 1 < heapSize && values[heap[path]] > values[heap[path + 1]]) {
					++path;
				}

				heap[pos] = heap[path];
				pos = path;
			}

			while (pos > 0 && values[heap[parent = (pos - 1) / 2]] > value) {
				heap[pos] = heap[parent];
				pos = parent;
			}

			heap[pos] = node;
		} while (heapSize > 1);

		// After n - 1 merges the root must be the last node created, at index 2n - 2.
		if (heap[0] != children.length / 2 - 1) {
			throw new RuntimeException("Weird!");
		} else {
			this.buildLengths(children);
		}
	}

	/**
	 * Gives the bits needed for the symbols alone under the current lengths; extra repeat bits are
	 * not counted.
	 */
	final int totalBits() {
		int total = 0;

		for (int i = 0; i < this.frequencies.length; ++i) {
			total += this.frequencies[i] * this.codeLengths[i];
		}

		return total;
	}

	final void countCodeLengths(HuffmanTree lengthTree) {
		byte lastLength = -1;
		int i = 0;

		while (i < this.numSymbols) {
			int count = 1;
			int maxCount;
			byte length;
			if ((length = this.codeLengths[i]) == 0) {
				maxCount = 138;
			} else {
				maxCount = 6;
				// The first of a run of nonzero lengths is always sent literally, and count then
				// counts only its repeats. At most 6 repeats are taken per run, against 138 for
				// zeros.
				if (lastLength != length) {
					++lengthTree.frequencies[length];
					count = 0;
				}
			}

			lastLength = length;
			i++;

			while (i < this.numSymbols && lastLength == this.codeLengths[i]) {
				i++;
				if (++count >= maxCount) {
					break;
				}
			}

			// 16 repeats the previous length, 17 and 18 repeat zeros
			if (count < 3) {
				// Runs shorter than three are counted as literal lengths. For example, five 4s
				// give one literal 4, then count 4, then symbol 16.
				lengthTree.frequencies[lastLength] += count;
			} else if (lastLength != 0) {
				++lengthTree.frequencies[16];
			} else if (count <= 10) {
				++lengthTree.frequencies[17];
			} else {
				++lengthTree.frequencies[18];
			}
		}

	}

	final void writeCodeLengths(HuffmanTree lengthTree) {
		byte lastLength = -1;
		int i = 0;

		while (i < this.numSymbols) {
			int count = 1;
			int maxCount;
			byte length;
			if ((length = this.codeLengths[i]) == 0) {
				maxCount = 138;
			} else {
				maxCount = 6;
				if (lastLength != length) {
					lengthTree.writeSymbol(length);
					count = 0;
				}
			}

			lastLength = length;
			i++;

			while (i < this.numSymbols && lastLength == this.codeLengths[i]) {
				i++;
				if (++count >= maxCount) {
					break;
				}
			}

			if (count < 3) {
				while (count-- > 0) {
					lengthTree.writeSymbol(lastLength);
				}
			} else if (lastLength != 0) {
				lengthTree.writeSymbol(16);
				// The 2 extra bits hold count - 3 for 3 to 6 repeats. For five 4s: literal 4,
				// symbol 16, then value 1.
				this.writer.bits.writeBits(count - 3, 2);
			} else if (count <= 10) {
				lengthTree.writeSymbol(17);
				this.writer.bits.writeBits(count - 3, 3);
			} else {
				lengthTree.writeSymbol(18);
				// Zero runs of 11 to 138 use symbol 18 with 7 bits of count - 11. Twelve zeros
				// send 18 and 1; five zeros send 17 and 2 in 3 bits.
				this.writer.bits.writeBits(count - 11, 7);
			}
		}

	}
}
