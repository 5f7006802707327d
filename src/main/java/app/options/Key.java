package app.options;

import java.security.MessageDigest;

/**
 * Something that feeds its identity into a digest (Options hashes its stored pairs through it).
 */
public interface Key {
    void updateDigest(MessageDigest messageDigest);
}
