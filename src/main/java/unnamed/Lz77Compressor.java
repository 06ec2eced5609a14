/*
 * Finds repeated strings for a deflate encoder. setInput hands over a buffer, and deflate copies
 * it into a 64 KiB sliding window and feeds the checksum. It then sends literals and (distance,
 * length) matches to blockWriter, and also tells blockWriter when to close stored or compressed
 * blocks into the pending output. Earlier occurrences of each 3-byte string are found through hash
 * chains in head and prev, which hold window positions. setLevel picks the search limits and one
 * of three modes, closing the open block in the old mode when the mode changes. deflate loops only
 * while pending output is flushed, and its return value says whether another call can progress.
 */
package unnamed;

final class Lz77Compressor implements DeflateConfig {
    private BitWriter blockWriter;
    private Checksum checksum;

    /**
     * head[h] holds the newest window position whose 3-byte hash is h; positions are stored in
     * shorts and read back as unsigned with & 0xffff, so 0 to 65535 fit.
     */
    private short[] head;
    /**
     * prev[p & 0x7fff] links position p to the previous position with the same hash, forming a
     * chain from newest to oldest that ends at 0.
     */
    private short[] prev;

    /* compressor parameters */
    private int goodLength;
    /**
     * Set by setLevel from DeflateConfig: maxLazy bounds the matches whose inner positions the
     * fast mode inserts into the hash, niceLength ends a search early, maxChain caps the
     * candidates tried, and goodLength quarters that cap once a match is that long.
     */
    private int maxLazy;
    private int niceLength;
    private int maxChain;
    /**
     * 0 for stored, 1 for fast, 2 for lazy; int fields start at 0, so before any setLevel deflate
     * runs in stored mode.
     */
    private int compressionFunction;

    /* sliding window of input data */
    private byte[] window;

    /* pending input data */
    private byte[] input;
    private PendingOutput pending; // output not yet handed on
    /**
     * input from inputOffset up to inputEnd is the part not yet copied into the window.
     */
    private int inputOffset;
    private int inputEnd;
    /**
     * Bytes copied into the window since the last reset.
     */
    private int totalIn;
    /* status for compressor */
    private boolean matchAvailable;

    /**
     * All of these are window indices: bytes strStart to strStart + lookahead - 1 are loaded but
     * not encoded, and blockStart to strStart - 1 are encoded into the still open block.
     */
    private int strStart;
    private int matchStart;
    private int lookahead;
    private int blockStart;
    private int hash;
    /**
     * 2 means no usable match, since deflate matches are at least 3 bytes long.
     */
    private int matchLength;

    /**
     * Set by setFlush; deflate reads value 2 to skip match searching and value 1 to make the lazy
     * mode drop matches of 5 bytes or fewer.
     */
    private int flushMode;

    /* compression function per level: 0 = stored, 1 = fast, 2 = slow */
    private static int[] funcForLevel = {0, 1, 1, 1, 1, 2, 2, 2, 2, 2};

    /**
     * strStart begins at 1, so the first inserted position is nonzero and 0 can mark an empty
     * chain in head and prev.
     */
    Lz77Compressor(PendingOutput pending) {
        this.pending = pending;
        this.blockWriter = new BitWriter(pending);
        this.checksum = new Checksum();
        window = new byte[65536];
        head = new short[32768];
        prev = new short[32768];
        strStart = 1;
        blockStart = 1;
    }

    /**
     * Restores the start state for a new stream; the hash tables are cleared because their
     * positions would point into the old data, while the level and mode are kept.
     */
    public final void reset() {
        blockWriter.reset();
        checksum.reset();
        strStart = 1;
        blockStart = 1;
        lookahead = 0;
        totalIn = 0;
        matchAvailable = false;
        matchLength = 2;

        for (int i = 0; i < 32768; i++)
            head[i] = 0;
        for (int i = 0; i < 32768; i++)
            prev[i] = 0;
    }

    public final void resetChecksum() {
        checksum.reset();
    }

    public final int getChecksum() {
        // The cast keeps the low 32 bits of the long value.
        return (int) checksum.getValue();
    }

    public final void setFlush(int flush) {
        this.flushMode = flush;
    }

    /**
     * level indexes the DeflateConfig arrays and funcForLevel, so it must be 0 to 9.
     */
    public final void setLevel(int level) {
        this.goodLength = DeflateConfig.goodLength[level];
        this.maxLazy = DeflateConfig.maxLazy[level];
        this.niceLength = DeflateConfig.niceLength[level];
        this.maxChain = DeflateConfig.maxChain[level];

        // Before switching, the block built so far is closed in the old mode, since each mode
        // tracks differently what has been encoded.
        if (funcForLevel[level] != compressionFunction) {
            switch (compressionFunction) {
            case 0: // stored
                if (strStart > blockStart) {
                    blockWriter.storeBlock(window, blockStart,
                                           strStart - blockStart, false);
                    blockStart = strStart;
                }
                // Stored mode keeps no hash, so it is seeded at the current position before a
                // matching mode takes over.
                updateHash();
                break;
            case 1: // fast
                if (strStart > blockStart) {
                    blockWriter.compressBlock(window, blockStart,
                                              strStart - blockStart, false);
                    blockStart = strStart;
                }
                break;
            case 2: // slow
                // In lazy mode the byte before strStart may still be held back as a literal; it
                // must be written before the block closes.
                if (matchAvailable)
                    blockWriter.writeLiteral(window[strStart - 1] & 0xff);
                if (strStart > blockStart) {
                    blockWriter.compressBlock(window, blockStart,
                                              strStart - blockStart, false);
                    blockStart = strStart;
                }
                matchAvailable = false;
                matchLength = 2;
                break;
            }
            compressionFunction = funcForLevel[level];
        }
    }

    /**
     * Seeds the rolling hash with the two bytes at strStart; insertString mixes in the third. The
     * bytes are sign-extended here and only masked in insertString.
     */
    private final void updateHash() {
        hash = (window[strStart] << 5) ^ window[strStart + 1];
    }

    private final int insertString() {
        short match;
        // Shifting by 5 per byte and masking to 15 bits keeps the hash within 0 to 32767, the size
        // of head.
        int hash = ((this.hash << 5) ^ window[strStart + 2]) & 0x7fff;

        // The old head becomes this position's predecessor, pushing strStart onto the front of its
        // chain; the returned value is the previous newest candidate, or 0 when there is none.
        prev[strStart & 0x7fff] = match = head[hash];
        head[hash] = (short) strStart;
        this.hash = hash;
        return match & 0xffff;
    }

    /**
     * Moves the upper half of the window to the lower half and lowers every stored position by
     * 32768; strStart 65274 becomes 32506. Chain entries pointing into the discarded half become
     * 0, ending their chains.
     */
    private void slideWindow() {
        System.arraycopy(window, 32768, window, 0, 32768);
        matchStart -= 32768;
        strStart -= 32768;
        blockStart -= 32768;

        for (int i = 0; i < 32768; i++) {
            int m = head[i] & 0xffff;
            head[i] = (m >= 32768) ? (short) (m - 32768) : (short) 0;
        }

        for (int i = 0; i < 32768; i++) {
            int m = prev[i] & 0xffff;
            prev[i] = (m >= 32768) ? (short) (m - 32768) : (short) 0;
        }
    }

    /**
     * Walks the hash chain from curMatch for a match longer than the current matchLength, setting
     * matchStart when it finds one; matchLength ends clipped to lookahead, and true means at least
     * 3 bytes.
     */
    private boolean longestMatch(int curMatch) {
        int chainLength = this.maxChain;
        // Bytes beyond the loaded lookahead cannot be part of a match, so the early-stop length is
        // capped there.
        int niceLength = Math.min(this.niceLength, lookahead);
        short[] prev = this.prev;

        int scan = this.strStart;
        int bestEnd = scan + matchLength;

        int bestLength = Math.max(matchLength, 2);

        // Candidates at or below strStart - 32506 are not followed, keeping distances inside the
        // 32768-byte deflate limit with 262 bytes to spare.
        int limit = Math.max(strStart - 32506, 0);

        // A deflate match is at most 258 bytes, so the scan end is strStart + 257.
        int strEnd = strStart + 258 - 1;
        // Bytes at the current best end are compared first, so a candidate that cannot beat
        // bestLength is dropped after a few compares.
        byte scanEnd1 = window[bestEnd - 1];
        byte scanEnd = window[bestEnd];

        /* Do not waste too much time if we already have a good match: */
        if (bestLength >= this.goodLength)
            chainLength >>= 2;

        do {
            /* Skip to next match if the match length cannot increase
             * or if the match length is less than 2:
             */
            if (window[curMatch + bestLength] != scanEnd
                    || window[curMatch + bestLength - 1] != scanEnd1
                    || window[curMatch] != window[scan]
                    || window[curMatch + 1] != window[scan + 1])
                continue;

            /* scan[2] and match[2] are not compared; they are equal
             * when the hash keys are equal.
             */
            scan += 2;
            int match = curMatch + 2;

            /* We check for insufficient lookahead only every 8th
             * comparison.
             */
            do {
            } while (window[++scan] == window[++match]
                     && window[++scan] == window[++match]
                     && window[++scan] == window[++match]
                     && window[++scan] == window[++match]
                     && window[++scan] == window[++match]
                     && window[++scan] == window[++match]
                     && window[++scan] == window[++match]
                     && window[++scan] == window[++match]
                     && scan < strEnd);

            // Only a scan ending past bestEnd is a strictly longer match.
            if (scan > bestEnd) {
                matchStart = curMatch;
                bestEnd = scan;
                // A match reaching niceLength ends the walk; with niceLength 32, a 40-byte match
                // stops it at once.
                if ((bestLength = scan - strStart) >= niceLength)
                    break;
                scanEnd1 = window[bestEnd - 1];
                scanEnd = window[bestEnd];
            }

            // scan is rewound for the next candidate, and the loop follows prev until the chain
            // passes limit or chainLength runs out.
            scan = strStart;
        } while ((curMatch = (prev[curMatch & 0x7fff]) & 0xffff) > limit && --chainLength != 0);
        this.matchLength = Math.min(bestLength, lookahead);
        return matchLength >= 3;
    }

    /**
     * Encodes loaded input until more is needed, a block is finished, or pending output is not
     * flushed. With flush set, the tail is also encoded once all input is used, and finish marks
     * the closing block as last. Returns false when more input is needed or the last block is
     * written.
     */
    public final boolean deflate(boolean flush, boolean finish) {

        boolean progress;
        do {
            // 65274 = 65536 - 262, which leaves room for a full lookahead above strStart.
            if (strStart >= 65274)
                slideWindow();

            /* fill the window as much as possible */
            while (lookahead < 262 && inputOffset < inputEnd) {
                // The copy is limited by the free room above the loaded bytes and by the remaining
                // input, and each copied byte is checksummed.
                int more = 65536 - lookahead - strStart;

                if (more > inputEnd - inputOffset)
                    more = inputEnd - inputOffset;

                System.arraycopy(input, inputOffset,
                                 window, strStart + lookahead, more);

                checksum.update(input, inputOffset, more);
                inputOffset += more;
                totalIn += more;
                lookahead += more;
            }

            // The hash needs the first two of three loaded bytes; with fewer, no string can be
            // inserted.
            if (lookahead >= 3)
                updateHash();

            // Only when flushing with all input used may a tail shorter than 262 bytes be encoded;
            // otherwise the modes wait for more input.
            boolean flushStoredBlock = (flush && inputOffset == inputEnd);

            switch (compressionFunction) {
            case 0: { // stored
                if (!flushStoredBlock && lookahead == 0) {
                    progress = false;
                } else {
                    // Stored mode does no searching, so all loaded bytes join the block at once.
                    strStart += lookahead;
                    lookahead = 0;
                    int storedLen = strStart - blockStart;

                    if ((storedLen >= DeflateConfig.blockSize) // Block is full
                            || (blockStart < 32768
                                && storedLen >= 32506) || // Block may move out of window
                            flushStoredBlock) {
                        boolean lastBlock = finish;
                        // A block longer than blockSize is cut to blockSize and never marked last,
                        // and progress stays true so the next pass stores the rest.
                        if (storedLen > DeflateConfig.blockSize) {
                            storedLen = DeflateConfig.blockSize;
                            lastBlock = false;
                        }

                        blockWriter.storeBlock(window, blockStart, storedLen, lastBlock);
                        blockStart += storedLen;
                        progress = !lastBlock;
                    } else {
                        /* Not enough data for a block yet */
                        progress = true;
                    }
                }
            }
            break;
            case 1: { // fast
                boolean lastBlock = finish;
                // 262 = 258 + 3 + 1, the most a match can read ahead, so without flushing this
                // mode waits until that much is loaded.
                if (lookahead < 262 && !flushStoredBlock) {
                    /* We need more input now */
                    progress = false;
                } else {
                    while (true) {
                        if (lookahead < 262 && !flushStoredBlock) {
                            /* We need more input now */
                            progress = true;
                            break;
                        } else if (lookahead == 0) {
                            // With nothing left, reached only when flushing, the open block is
                            // closed and the pass ends.
                            blockWriter.compressBlock(window, blockStart,
                                                      strStart - blockStart,
                                                      lastBlock);
                            blockStart = strStart;
                            progress = false;
                            break;
                        }
                        if (strStart > 65274) {
                            /* Slide the window when the string start
                             * gets near its end.
                             */
                            slideWindow();
                        }
                        /* Insert the string window[strStart ..  strStart+2]
                         * in the dictionary, and set hashHead to the head
                         * of the hash chain:
                         */
                        int hashHead = (lookahead >= 3) ? insertString() : 0;
                        // Candidates further back than 32506 bytes are not tried, and flushMode 2
                        // skips the search so only literals are written.
                        if (hashHead != 0 && flushMode != 2
                                && strStart - hashHead <= 32506 && longestMatch(hashHead)) {
                            /* longestMatch sets matchStart and matchLength */

                            /* Emit match */
                            blockWriter.writeMatch(strStart - matchStart, matchLength);

                            /* Insert new strings in the hash table only
                             * if the match length is not too large.
                             */
                            lookahead -= matchLength;
                            // A short match has every inner position inserted so later strings can
                            // refer to it; a long one is jumped over and the hash reseeded, which
                            // is faster.
                            if (matchLength <= maxLazy
                                    && lookahead >= 3) {
                                // For matchLength 4 the loop inserts three positions, strStart+1
                                // to strStart+3, and the final strStart++ moves just past the
                                // match.
                                while (--matchLength > 0) {
                                    strStart++;
                                    insertString();
                                }
                                strStart++;
                            } else {
                                strStart += matchLength;
                                if (lookahead >= 2)
                                    updateHash();
                            }
                            matchLength = 2;
                        } else {
                            /* No match found */
                            blockWriter.writeLiteral(window[strStart] & 0xff);
                            strStart++;
                            lookahead--;
                        }

                        if (blockWriter.isFull()) {
                            /* This block is filled. */
                            lastBlock = finish && (lookahead == 0);
                            blockWriter.compressBlock(window, blockStart,
                                                      strStart - blockStart,
                                                      lastBlock);

                            blockStart = strStart;
                            progress = !lastBlock;
                            break;
                        }
                    }
                }
            }
            break;
            case 2: { // slow
                // Lazy matching holds each match for one step and writes it only if the match
                // starting at the next byte is not longer.
                boolean lastBlock = finish;

                if (lookahead < 262 && !flushStoredBlock) {
                    /* We need more input now */
                    progress = false;
                } else {
                    while (true) {
                        if (lookahead < 262 && !flushStoredBlock) {
                            /* We need more input now */
                            progress = true;
                            break;
                        } else if (lookahead == 0) {
                            if (matchAvailable)
                                blockWriter.writeLiteral(window[strStart - 1] & 0xff);

                            matchAvailable = false;
                            blockWriter.compressBlock(window, blockStart,
                                                      strStart - blockStart,
                                                      lastBlock);
                            blockStart = strStart;
                            progress = false;
                            break;
                        }
                        if (strStart >= 65274)
                            slideWindow();

                        /* Insert the string window[strStart .. strStart+2]
                         * in the dictionary, and set hashHead to the head
                         * of the hash chain:
                         */
                        int prevMatch = matchStart;
                        // The match found at the previous position, still unwritten until this
                        // step compares it with the new one.
                        int prevLength = matchLength;
                        int hashHead = 0;
                        if (lookahead >= 3) {
                            hashHead = insertString();

                            // A match of 5 bytes or fewer is dropped by resetting matchLength to
                            // 2, when flushMode is 1 or when it is exactly 3 bytes at a distance
                            // over 4096.
                            if (flushMode != 2 && hashHead != 0
                                    && strStart - hashHead <= 32506 && longestMatch(hashHead)) {
                                /* longestMatch sets matchStart and matchLength */

                                if (matchLength <= 5
                                        && (flushMode == 1 || (matchLength == 3
                                                               && strStart - matchStart > 4096)))
                                    matchLength = 2;
                            }
                        }

                        /* If there was a match at the previous step
                         * and the current match is not better,
                         * output the previous match:
                         */
                        if (prevLength >= 3
                                && matchLength <= prevLength) {

                            // The held match began one byte back, so its distance is measured from
                            // strStart - 1.
                            blockWriter.writeMatch(strStart - 1 - prevMatch, prevLength);

                            /* Insert in hash table all strings up to the
                             * end of the match.  strStart-1 and strStart
                             * are already inserted.
                             */
                            prevLength -= 2;
                            // For prevLength 4, the -2 leaves 2, the loop advances strStart twice
                            // and the step after it once more, moving from one byte into the match
                            // to just past it.
                            do {
                                strStart++;
                                lookahead--;
                                if (lookahead >= 3)
                                    insertString();
                            } while (--prevLength > 0);

                            strStart++;
                            lookahead--;
                            matchAvailable = false;
                            matchLength = 2;
                        } else {
                            /* There is no previous match to compare with,
                             * or the current match is longer, so output a 
                             * single literal. 
                             */
                            if (matchAvailable)
                                blockWriter.writeLiteral(window[strStart - 1] & 0xff);
                            // The byte at strStart is held back: the next step either writes it as
                            // a literal or covers it with a match starting here.
                            matchAvailable = true;

                            strStart++;
                            lookahead--;

                        }
                        if (blockWriter.isFull()) {
                            // A held byte is left out of the block, since it may still start a
                            // match.
                            int len = strStart - blockStart;
                            if (matchAvailable)
                                len--;
                            // The block cannot be last while a byte is held, because that byte
                            // still has to be written.
                            lastBlock = finish && lookahead == 0
                                        && !matchAvailable;

                            blockWriter.compressBlock(window, blockStart, len,
                                                      lastBlock);
                            // blockStart advances by len, so a held byte opens the next block.
                            blockStart += len;
                            progress = !lastBlock;
                            break;
                        }
                    } // while(true)
                }
            }
            break;
            default:
                System.out.println("Error compr func");
                progress = false;
                break;
            }
        } while (pending.isFlushed() && progress);
        return progress;
    }

    /**
     * Only the reference is stored and bytes are copied into the window later by deflate, so
     * changes to buf before needsInput returns true reach the output.
     */
    public final void setInput(byte[] buf, int off, int len) {
        // New input is refused until deflate has copied all of the previous buffer into the
        // window.
        if (inputOffset < inputEnd)
            throw new IllegalStateException
            ("Old input was not completely processed");

        // off > end catches both a negative len and an int overflow of off + len. Example: off 2
        // and len 5 on a 6-byte buffer give end 7, which exceeds the length and throws.
        int end = off + len;

        /* We want to throw an ArrayIndexOutOfBoundsException early. */
        if (0 > off || off > end || end > buf.length)
            throw new ArrayIndexOutOfBoundsException();

        this.input = buf;
        this.inputOffset = off;
        this.inputEnd = end;
    }

    public final boolean needsInput() {
        return inputEnd == inputOffset;
    }
}
