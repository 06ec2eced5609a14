package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a zip archive front to back by its local headers. Entries are stored or deflated; deflated
 * data is inflated as it is read, through a 32 KiB window.
 */
public final class ZipReader {
	private static final int[] LBASE = new int[29], LEXT = new int[29], DBASE = new int[30], DEXT = new int[30];
	private static final byte[] ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

	private InputStream in;
	private byte[] buf = new byte[4096];
	private int pos, lim;
	private int bitBuf, bitCnt;
	// The last 32 KiB of output; the 'avail' bytes before wpos are not read yet
	private byte[] window = new byte[32768];
	private int wpos, avail;
	// Current entry, null when there is none or its data is used up
	private ZipEntry entry;
	private boolean atEnd;
	// -1 reads a block header, 0 copies a stored block, 1 decodes Huffman codes
	private int mode;
	private boolean last, done;
	private long stored, used, total;
	// Canonical Huffman codes: count of codes per length and the symbols in code order
	private int[] lc = new int[16], ls = new int[288], dc = new int[16], ds = new int[30];
	private int[] lengths = new int[320], offs = new int[16];

	static {
		for (int i = 0, b = 3; i < 28; i++) {
			LEXT[i] = i < 8 ? 0 : (i >> 2) - 1;
			LBASE[i] = b;
			b += 1 << LEXT[i];
		}
		LBASE[28] = 258;
		for (int i = 0, b = 1; i < 30; i++) {
			DEXT[i] = i < 4 ? 0 : (i >> 1) - 1;
			DBASE[i] = b;
			b += 1 << DEXT[i];
		}
	}

	public ZipReader(InputStream in) {
		this.in = in;
	}

	/**
	 * Skips what is left of the current entry. Returns null at the central directory or the end of
	 * the stream.
	 */
	public final ZipEntry nextEntry() throws IOException {
		while (more()) {
			avail = 0;
		}
		if (atEnd || pos == lim && !fill()) {
			return null;
		}
		int sig = u32();
		if (sig == 0x02014b50 || sig == 0x06054b50) {
			atEnd = true;
			return null;
		}
		if (sig != 0x04034b50) {
			throw new IOException("Bad zip header");
		}
		u16();
		int flags = u16(), method = u16();
		u32();
		int crc = u32();
		long csize = u32() & 0xFFFFFFFFL, size = u32() & 0xFFFFFFFFL;
		int nameLen = u16(), extraLen = u16();
		byte[] b = new byte[nameLen];
		for (int i = 0; i < nameLen; i++) {
			b[i] = (byte) u8();
		}
		while (extraLen-- > 0) {
			u8();
		}

		// UTF-8 name; 4-byte sequences become surrogate pairs
		StringBuffer name = new StringBuffer();
		for (int i = 0; i < nameLen;) {
			int c = b[i++] & 0xFF;
			if (c >= 0xC0) {
				int k = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : 1;
				for (c &= 0x3F >> k; k-- > 0 && i < nameLen;) {
					c = c << 6 | b[i++] & 0x3F;
				}
			}
			if (c >= 0x10000) {
				name.append((char) (0xD7C0 + (c >> 10)));
				c = 0xDC00 | c & 0x3FF;
			}
			name.append((char) c);
		}

		ZipEntry e = new ZipEntry(name.toString());
		e.flags = flags;
		e.method = method;
		e.crc = crc;
		e.compressedSize = csize;
		e.size = size;
		if (method == 0) {
			// A stored entry is read as one last stored block
			mode = 0;
			stored = csize;
		} else if (method == 8) {
			mode = -1;
		} else {
			throw new IOException("Unsupported method: ".concat(e.getName()));
		}
		last = method == 0;
		done = false;
		used = total = 0;
		return entry = e;
	}

	// Returns -1 at the end of the current entry
	public final int read(byte[] b, int off, int len) throws IOException {
		if (len <= 0) {
			return 0;
		}
		if (!more()) {
			return -1;
		}
		int rpos = (wpos - avail) & 32767;
		int n = Math.min(Math.min(len, avail), 32768 - rpos);
		System.arraycopy(window, rpos, b, off, n);
		avail -= n;
		return n;
	}

	public final void close() throws IOException {
		in.close();
	}

	// Refills an empty window; false once the entry is used up (its descriptor is read then)
	private boolean more() throws IOException {
		if (entry == null) {
			return false;
		}
		if (avail == 0) {
			while (!done && avail < 32768 - 258) {
				step();
			}
			if (avail == 0) {
				finish();
				return false;
			}
		}
		return true;
	}

	// Reads the data descriptor, if any, and checks the sizes
	private void finish() throws IOException {
		ZipEntry e = entry;
		entry = null;
		bitBuf = bitCnt = 0;
		long c = used;
		if ((e.flags & 8) != 0) {
			int crc = u32();
			e.crc = crc == 0x08074b50 ? u32() : crc;
			e.compressedSize = u32() & 0xFFFFFFFFL;
			e.size = u32() & 0xFFFFFFFFL;
		}
		if (c != e.compressedSize || total != e.size) {
			throw new IOException("Bad entry size: ".concat(e.getName()));
		}
	}

	// One block header, a run of stored bytes, or one Huffman symbol
	private void step() throws IOException {
		if (mode < 0) {
			last = bits(1) == 1;
			int type = bits(2);
			if (type == 0) {
				// A stored block starts at a byte boundary
				bitBuf = bitCnt = 0;
				int n = u16();
				if (n != (~u16() & 0xFFFF)) {
					throw new IOException("Bad stored block");
				}
				stored = n;
				mode = 0;
			} else if (type == 1) {
				for (int i = 0; i < 318; i++) {
					lengths[i] = i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : i < 288 ? 8 : 5;
				}
				build(lc, ls, 0, 288);
				build(dc, ds, 288, 30);
				mode = 1;
			} else if (type == 2) {
				dynamic();
				mode = 1;
			} else {
				throw new IOException("Bad block type");
			}
		} else if (mode == 0) {
			int n = (int) Math.min(stored, 32768 - avail);
			stored -= n;
			while (n-- > 0) {
				put(u8());
			}
			if (stored == 0) {
				mode = -1;
				done = last;
			}
		} else {
			int sym = decode(lc, ls);
			if (sym < 256) {
				put(sym);
			} else if (sym == 256) {
				mode = -1;
				done = last;
			} else {
				if ((sym -= 257) >= 29) {
					throw new IOException("Bad length");
				}
				int len = LBASE[sym] + bits(LEXT[sym]);
				sym = decode(dc, ds);
				int dist = DBASE[sym] + bits(DEXT[sym]);
				if (dist > total) {
					throw new IOException("Bad distance");
				}
				while (len-- > 0) {
					put(window[(wpos - dist) & 32767]);
				}
			}
		}
	}

	// Reads the code lengths of a dynamic block and builds its codes
	private void dynamic() throws IOException {
		int nlen = bits(5) + 257, ndist = bits(5) + 1, ncode = bits(4) + 4;
		if (nlen > 286 || ndist > 30) {
			throw new IOException("Bad block counts");
		}
		for (int i = 0; i < 19; i++) {
			lengths[ORDER[i]] = i < ncode ? bits(3) : 0;
		}
		// The code length code lives in the literal tables until those are built
		build(lc, ls, 0, 19);
		for (int i = 0; i < nlen + ndist;) {
			int sym = decode(lc, ls), len = 0, rep;
			if (sym < 16) {
				lengths[i++] = sym;
				continue;
			}
			if (sym == 16) {
				if (i == 0) {
					throw new IOException("Bad repeat");
				}
				len = lengths[i - 1];
				rep = 3 + bits(2);
			} else {
				rep = sym == 17 ? 3 + bits(3) : 11 + bits(7);
			}
			if (i + rep > nlen + ndist) {
				throw new IOException("Bad repeat");
			}
			while (rep-- > 0) {
				lengths[i++] = len;
			}
		}
		if (lengths[256] == 0) {
			throw new IOException("No end code");
		}
		build(lc, ls, 0, nlen);
		build(dc, ds, nlen, ndist);
	}

	// Canonical code from lengths[off..off+n); over-subscribed sets are rejected
	private void build(int[] count, int[] symbol, int off, int n) throws IOException {
		for (int i = 0; i < 16; i++) {
			count[i] = 0;
		}
		for (int s = 0; s < n; s++) {
			count[lengths[off + s]]++;
		}
		int left = 1;
		offs[1] = 0;
		for (int len = 1; len < 16; len++) {
			if ((left = (left << 1) - count[len]) < 0) {
				throw new IOException("Bad code lengths");
			}
			if (len < 15) {
				offs[len + 1] = offs[len] + count[len];
			}
		}
		for (int s = 0; s < n; s++) {
			if (lengths[off + s] != 0) {
				symbol[offs[lengths[off + s]]++] = s;
			}
		}
	}

	// Decodes one symbol bit by bit; codes of each length follow those of the length before
	private int decode(int[] count, int[] symbol) throws IOException {
		int code = 0, first = 0, index = 0;
		for (int len = 1; len < 16; len++) {
			code |= bits(1);
			int n = count[len];
			if (code - n < first) {
				return symbol[index + code - first];
			}
			index += n;
			first = (first + n) << 1;
			code <<= 1;
		}
		throw new IOException("Bad code");
	}

	private void put(int b) {
		window[wpos] = (byte) b;
		wpos = (wpos + 1) & 32767;
		avail++;
		total++;
	}

	// Bits come from the low end of each byte first
	private int bits(int n) throws IOException {
		while (bitCnt < n) {
			bitBuf |= u8() << bitCnt;
			bitCnt += 8;
		}
		int v = bitBuf & ((1 << n) - 1);
		bitBuf >>>= n;
		bitCnt -= n;
		return v;
	}

	private int u8() throws IOException {
		if (pos == lim && !fill()) {
			throw new EOFException("Unexpected end of zip");
		}
		used++;
		return buf[pos++] & 0xFF;
	}

	private int u16() throws IOException {
		return u8() | u8() << 8;
	}

	private int u32() throws IOException {
		return u16() | u16() << 16;
	}

	private boolean fill() throws IOException {
		int n;
		do {
			n = in.read(buf, 0, buf.length);
		} while (n == 0);
		pos = 0;
		lim = n < 0 ? 0 : n;
		return n > 0;
	}
}
