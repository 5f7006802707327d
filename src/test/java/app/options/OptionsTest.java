/*
 * Exercises Options, a map from typed options to values. Reads fall back to an option's default,
 * putAll merges, equality ignores insertion order, and updateDigest feeds each stored pair into a
 * MessageDigest. The option helper builds anonymous options whose digest input is the text
 * name=value, so the expected digest can be computed by hand.
 */
package app.options;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import org.junit.Test;

public class OptionsTest {
    private static Option<String> option(String name, String defaultValue) {
        return new Option<String>() {
            @Override
            public String getDefaultValue() {
                return defaultValue;
            }

            @Override
            public void update(String value, MessageDigest md) {
                // Option a holding x contributes exactly the UTF-8 bytes of a=x, which is what the
                // digest test rebuilds.
                md.update((name + "=" + value).getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    private final Option<String> a = option("a", "defA");
    private final Option<String> b = option("b", "defB");

    @Test
    public void get_returnsStoredValue_elseDefault_andStoredNullWins() {
        Options options = new Options().put(a, "x");
        assertEquals("x", options.get(a));
        assertEquals("defB", options.get(b));
        // A stored null comes back as null, not as defB, so whether a pair is stored decides if
        // the default applies, not its value.
        assertNull(options.put(b, null).get(b));
    }

    @Test
    public void putAll_copiesAndOverwritesPairs() {
        // a starts as old, so the test shows that putAll overwrites an existing pair and does not
        // only add new ones.
        Options target = new Options().put(a, "old");
        target.putAll(new Options().put(a, "1").put(b, "2"));
        assertEquals("1", target.get(a));
        assertEquals("2", target.get(b));
    }

    @Test
    public void equals_ignoresPutOrder_butNotValues() {
        Options ab = new Options().put(a, "1").put(b, "2");
        Options ba = new Options().put(b, "2").put(a, "1");
        assertEquals(ab, ba);
        assertEquals(ab.hashCode(), ba.hashCode());
        assertNotEquals(ab, new Options().put(a, "1").put(b, "3"));
    }

    @Test
    public void updateDigest_feedsOnlyStoredPairs() throws Exception {
        MessageDigest got = MessageDigest.getInstance("SHA-256");
        new Options().put(a, "x").updateDigest(got);
        MessageDigest want = MessageDigest.getInstance("SHA-256");
        want.update("a=x".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(want.digest(), got.digest());
    }
}
