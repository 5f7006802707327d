package app.reader;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

final class CharsetUtil {
    /** The one charset LineReader accepts: one byte a character, so '\r' and '\n' are single bytes. */
    static final Charset SUPPORTED_CHARSET = StandardCharsets.US_ASCII;
}
