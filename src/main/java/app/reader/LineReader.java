package app.reader;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Splits a byte stream into lines ending in "\n" or "\r\n" and decodes each line with the given
 * charset. readLine and close both lock on the wrapped stream.
 */
class LineReader implements Closeable {
    private final InputStream input;
    private final Charset charset;
    private byte[] buffer;
    private int readPosition;
    private int bufferEnd;

    /** * Constructs a LineReader instance, assigning the stream and encoding provided
     * and setting the buffer size to the buffer size given. */
    public LineReader(InputStream in, int bufferSize, Charset charset) {
        if (in == null || charset == null) {
            // Throwing null raises a NullPointerException when the stream or charset is null.
            throw null;
        }
        if (bufferSize < 0) {
            throw new IllegalArgumentException("capacity <= 0");
        }
        // Only US-ASCII is accepted: one byte a character, so '\r' and '\n' are single bytes. Any
        // other charset fails here.
        if (!charset.equals(StandardCharsets.US_ASCII)) {
            throw new IllegalArgumentException("Unsupported encoding");
        }
        this.input = in;
        this.charset = charset;
        buffer = new byte[bufferSize];
    }

    /** * Constructs a {@code LineReader} instance, assigning the stream and encoding
     * provided
     * and setting the buffer size to a default buffer size of 8k bytes. */
    public LineReader(InputStream in, Charset charset) {
        this(in, 8192, charset);
    }

    private void fillBuffer() throws IOException {
        int count = input.read(buffer, 0, buffer.length);
        // At end of stream, readPosition and bufferEnd keep their previous values.
        if (count == -1) {
            // end of stream reached, throw exception
            throw new EOFException();
        }
        readPosition = 0;
        bufferEnd = count;
    }

    /** * Closes this reader, which also closes the InputStream passed;
     * all contents of the buffer are lost. */
    @Override
    public void close() throws IOException {
        synchronized (input) {
            // A null buffer marks the reader closed, so a second close does nothing and a later
            // readLine throws IOException.
            if (buffer != null) {
                buffer = null;
                input.close();
            }
        }
    }

    /** * Returns whether the end of stream has been reached. */
    public boolean isEof() {
        return bufferEnd == -1;
    }

    /** Reads the next line, and transforms it to a String based on the Charset passed in the constructor */
    public String readLine() throws IOException {
        synchronized (input) {
            if(buffer == null) throw new IOException("LineReader is closed");
            if (readPosition >= bufferEnd) {
                fillBuffer();
            }

            for (int i = readPosition; i != bufferEnd; ++i) {
                if (buffer[i] == '\n') {
                    int readPos = readPosition;
                    // Looks back for '\r' only when the line is non-empty, so an empty line never
                    // reads bytes before readPosition. For "ab\r\n" read from 0, i=3 and start=2,
                    // giving "ab".
                    final int startPosition = (i != readPos && buffer[i-1] == '\r') ? i-1 : i;
                    String res = new String(buffer, readPos, startPosition - readPos, charset.name());
                    readPosition = i + 1;
                    return res;
                }
            }

            // Sized for the bytes already buffered plus 80 more.
            ByteArrayOutputStream out = new ByteArrayOutputStream(bufferEnd - readPosition + 80) {
                @Override
                public String toString() {
                    int len = count;
                    // Drops a '\r' that ended one fill when its '\n' begins the next.
                    if (len > 0 && buf[len - 1] == '\r') {
                        len--;
                    }
                    try {
                        return new String(buf, 0, len, charset.name());
                    } catch (UnsupportedEncodingException e) {
                        // The name comes from a Charset instance, so looking it up again is not
                        // expected to fail.
                        throw new AssertionError(e);
                    }
                }
            };


            while (true) {
                out.write(buffer, readPosition, bufferEnd - readPosition);
                // Marks end of stream before refilling. If fillBuffer throws EOFException, isEof()
                // then reports true and the bytes gathered in out are not returned.
                bufferEnd = -1;
                fillBuffer();
                for (int i = readPosition; i != bufferEnd; ++i) {
                    if (buffer[i] == '\n') {
                        // Skips an empty write when '\n' is the first byte of the new fill.
                        if(i != readPosition) out.write(buffer, readPosition, i - readPosition);
                        readPosition = i + 1;
                        return out.toString();
                    }
                }
            }
        }
    }
}
