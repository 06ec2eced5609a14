package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Growable output buffer: deflate bits go in LSB first, whole bytes are handed on to a stream.
 */
final class PendingOutput {
	private byte[] buf = new byte[16384];
	private int length;
	// Bits not yet making a whole byte, and their count (0..7 between calls)
	private int bitBuf;
	private int bitCount;

	// True when everything written so far has been handed on
	final boolean isFlushed() {
		return this.length == 0;
	}

	final void writeBits(int value, int count) {
		this.bitBuf |= value << this.bitCount;
		this.bitCount += count;
		while (this.bitCount >= 8) {
			writeByte(this.bitBuf);
			this.bitBuf >>>= 8;
			this.bitCount -= 8;
		}
	}

	// Pads the last partial byte with zero bits
	final void alignToByte() {
		if (this.bitCount > 0) {
			writeByte(this.bitBuf);
		}
		this.bitBuf = 0;
		this.bitCount = 0;
	}

	// The raw writes below expect the buffer to be byte aligned
	final void writeByte(int b) {
		if (this.length == this.buf.length) {
			grow(1);
		}
		this.buf[this.length++] = (byte) b;
	}

	final void writeShort(int s) {
		writeByte(s);
		writeByte(s >> 8);
	}

	final void writeBytes(byte[] b, int off, int len) {
		grow(len);
		System.arraycopy(b, off, this.buf, this.length, len);
		this.length += len;
	}

	// Hands the whole bytes on and empties the buffer; returns how many were written
	final int flushTo(OutputStream out) throws IOException {
		int n = this.length;
		out.write(this.buf, 0, n);
		this.length = 0;
		return n;
	}

	private void grow(int more) {
		if (this.length + more > this.buf.length) {
			byte[] b = new byte[Math.max(this.buf.length * 2, this.length + more)];
			System.arraycopy(this.buf, 0, b, 0, this.length);
			this.buf = b;
		}
	}
}
