/*
 * Tests LineReader, which reads ASCII lines from an InputStream through a buffer of a given size.
 * Lines end at LF or CRLF, and a line may span several buffer fills. Reading past the end throws
 * EOFException, a second close does nothing, and a UTF-8 charset is refused at construction.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class LineReaderTest {
    private static LineReader reader(String text, int bufferSize) {
        return new LineReader(new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)),
                bufferSize, StandardCharsets.US_ASCII);
    }

    @Test
    public void readLine_splitsOnLfAndCrLf_thenEof() throws IOException {
        LineReader lines = reader("ab\n\ncd\r\n", 8192);
        assertEquals("ab", lines.readLine());
        assertEquals("", lines.readLine());
        assertEquals("cd", lines.readLine());
        assertThrows(EOFException.class, lines::readLine);
    }

    @Test
    public void readLine_joinsRefills_andDropsCrBeforeLfOfNextFill() throws IOException {
        // With a 3-byte buffer the fills are "ab CR", "LF cd", "efg" and "LF". The CR must be
        // dropped although its LF arrives in the next fill, and cdefg must be joined from three
        // fills.
        LineReader lines = reader("ab\r\ncdefg\n", 3);
        assertEquals("ab", lines.readLine());
        assertEquals("cdefg", lines.readLine());
    }

    @Test
    public void readLine_atEofMidLine_throwsAndDropsTheBytes() {
        // abcd has no terminator, so the partial line is never returned and the reader is left at
        // EOF.
        LineReader lines = reader("abcd", 3);
        assertThrows(EOFException.class, lines::readLine);
        assertTrue(lines.isEof());
    }

    @Test
    public void closedReader_closesStreamOnce_andRefusesReads() throws IOException {
        int[] closes = {0};
        LineReader lines = new LineReader(new ByteArrayInputStream(new byte[0]) {
            @Override
            public void close() {
                closes[0]++;
            }
        }, StandardCharsets.US_ASCII);
        lines.close();
        // The second close must not reach the stream again, and any read after close fails with
        // IOException.
        lines.close();
        assertEquals(1, closes[0]);
        assertThrows(IOException.class, lines::readLine);
    }

    @Test
    public void constructor_rejectsOtherCharset() {
        assertThrows(IllegalArgumentException.class, () -> new LineReader(
                new ByteArrayInputStream(new byte[0]), StandardCharsets.UTF_8));
    }
}
