package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Vector;

/**
 * Writes a zip archive of deflated entries. Sizes and CRC follow each entry's data in a data
 * descriptor, since they are known only after it.
 */
public final class ZipWriter extends FilterStream {
	private PendingOutput buffer = new PendingOutput();
	private Lz77Compressor compressor = new Lz77Compressor(this.buffer);
	private Vector entries = new Vector();
	private ZipEntry entry;
	private String comment = "";
	// Bytes handed on so far, where the current entry's data began, and its uncompressed size
	private int written;
	private int dataStart;
	private int size;
	// DOS time in the low half, DOS date in the high half
	private int time;

	public ZipWriter(OutputStream out) {
		super(out);
		this.compressor.setLevel(6);
		Calendar c = Calendar.getInstance();
		this.time = c.get(Calendar.YEAR) - 1980 << 25 | c.get(Calendar.MONTH) + 1 << 21
				| c.get(Calendar.DAY_OF_MONTH) << 16 | c.get(Calendar.HOUR_OF_DAY) << 11
				| c.get(Calendar.MINUTE) << 5 | c.get(Calendar.SECOND) >> 1;
	}

	public final void setComment(String comment) {
		this.comment = comment;
	}

	public final void putEntry(ZipEntry entry) throws IOException {
		closeEntry();
		this.compressor.reset();
		entry.method = 8;
		// Bit 3: sizes and CRC in a data descriptor; bit 11: UTF-8 name
		entry.flags = 0x808;
		entry.offset = this.written;
		this.size = 0;
		byte[] name = entry.getName().getBytes("UTF-8");
		writeInt(0x04034b50);
		this.buffer.writeShort(20);
		this.buffer.writeShort(entry.flags);
		this.buffer.writeShort(8);
		writeInt(this.time);
		writeInt(0);
		writeInt(0);
		writeInt(0);
		this.buffer.writeShort(name.length);
		this.buffer.writeShort(0);
		this.buffer.writeBytes(name, 0, name.length);
		handOn();
		this.dataStart = this.written;
		this.entries.addElement(entry);
		this.entry = entry;
	}

	public final void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	public final void write(byte[] b, int off, int len) throws IOException {
		this.compressor.setInput(b, off, len);
		// The compressor keeps b until it has copied all of it
		while (!this.compressor.needsInput()) {
			this.compressor.deflate(false, false);
			handOn();
		}
		this.size += len;
	}

	// Ends the last entry, writes the central directory and closes the stream
	public final void finish() throws IOException {
		closeEntry();
		int start = this.written;
		for (int i = 0; i < this.entries.size(); i++) {
			ZipEntry e = (ZipEntry) this.entries.elementAt(i);
			byte[] name = e.getName().getBytes("UTF-8");
			writeInt(0x02014b50);
			writeInt(20 | 20 << 16);
			this.buffer.writeShort(e.flags);
			this.buffer.writeShort(e.method);
			writeInt(this.time);
			writeSizes(e);
			writeInt(name.length);
			// Comment length, disk, internal and external attributes
			writeInt(0);
			writeInt(0);
			this.buffer.writeShort(0);
			writeInt(e.offset);
			this.buffer.writeBytes(name, 0, name.length);
			handOn();
		}
		byte[] text = this.comment.getBytes("UTF-8");
		writeInt(0x06054b50);
		writeInt(0);
		writeInt(this.entries.size() * 0x10001);
		writeInt(this.written - start);
		writeInt(start);
		this.buffer.writeShort(text.length);
		this.buffer.writeBytes(text, 0, text.length);
		handOn();
		close();
	}

	// Ends the deflate stream and appends the data descriptor
	private void closeEntry() throws IOException {
		if (this.entry == null) {
			return;
		}
		while (this.compressor.deflate(true, true)) {
			handOn();
		}
		this.buffer.alignToByte();
		handOn();
		this.entry.crc = this.compressor.getChecksum();
		this.entry.compressedSize = this.written - this.dataStart;
		this.entry.size = this.size;
		writeInt(0x08074b50);
		writeSizes(this.entry);
		handOn();
		this.entry = null;
	}

	private void writeSizes(ZipEntry e) {
		writeInt(e.crc);
		writeInt((int) e.compressedSize);
		writeInt((int) e.size);
	}

	private void writeInt(int i) {
		this.buffer.writeShort(i);
		this.buffer.writeShort(i >> 16);
	}

	private void handOn() throws IOException {
		this.written += this.buffer.flushTo(this.out);
	}
}
