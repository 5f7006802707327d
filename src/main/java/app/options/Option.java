package app.options;

import java.security.MessageDigest;

/**
 * One configurable setting of type T: the value used when none is stored, and how a stored value
 * is fed to a digest.
 */
public interface Option<T> {
    T getDefaultValue();

    void update(T value, MessageDigest messageDigest);
}
