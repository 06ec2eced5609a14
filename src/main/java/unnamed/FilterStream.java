/*
 * Wraps another OutputStream and forwards flush, close and single-byte writes to it. Array writes
 * are bounds-checked and then split into write(int) calls, so a subclass that overrides write(int)
 * sees every byte.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class FilterStream extends OutputStream {
    protected OutputStream out;

    public FilterStream(OutputStream out) {
        this.out = out;
    }

    public void close() throws IOException {
        try {
            // A failing flush is ignored so that the wrapped stream still gets closed.
            flush();
        } catch (Throwable e) {}
        out.close();
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if ((off > b.length) || (off < 0)) {
            throw new ArrayIndexOutOfBoundsException("Offset out of bounds");
        } else if ((len < 0) || (len > b.length - off)) {
            throw new ArrayIndexOutOfBoundsException("Length out of bounds");
        } else {
            for (int i = 0; i < len; i++) {
                write(b[off + i]);
            }
        }
    }

    public void write(int b) throws IOException {
        out.write(b);
    }
}
