package unnamed;

/**
 * One file of a zip archive. ZipWriter fills in the sizes, the CRC and the header offset as it
 * writes; ZipReader fills them in from the local header.
 */
public final class ZipEntry {
	private String name;
	long size;
	long compressedSize;
	int crc;
	int method;
	int flags;
	int offset;

	public ZipEntry(String name) {
		this.name = name;
	}

	public final String getName() {
		return this.name;
	}

	// Directory entries end in '/'
	public final boolean isDirectory() {
		return this.name.endsWith("/");
	}

	public final void setSize(long size) {
		this.size = size;
	}
}
