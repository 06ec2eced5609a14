package unnamed;

/**
 * Deflate tuning per level 0..9, as in zlib.
 */
interface DeflateConfig {
	int[] goodLength = { 0, 4, 4, 4, 4, 8, 8, 8, 32, 32 };
	int[] maxLazy = { 0, 4, 5, 6, 4, 16, 16, 32, 128, 258 };
	int[] niceLength = { 0, 8, 16, 32, 16, 32, 128, 128, 258, 258 };
	int[] maxChain = { 0, 4, 8, 32, 16, 32, 128, 256, 1024, 4096 };
	// Largest stored block
	int blockSize = 65535;
}
