package app.options;

import java.security.MessageDigest;

import androidx.collection.SimpleArrayMap;

import com.bumptech.glide.util.CachedHashCodeArrayMap;

/**
 * A class for storing and retrieving configuration data to configure other classes.
 */
public final class Options implements Key {

    private final SimpleArrayMap<Option<?>, Object> values = new CachedHashCodeArrayMap<>();

    /**
     * The cast is unchecked. It holds only while every key maps to a value of its own option's
     * type, which put enforces.
     */
    @SuppressWarnings("unchecked")
    private static <T> void updateWith(
            Option<T> option,
            Object value,
            MessageDigest md) {
        option.update((T) value, md);
    }

    @Override
    public void updateDigest(MessageDigest messageDigest) {
        // Feeds each stored pair to the digest in the map's index order. Options left at their
        // default are not hashed.
        for (int i = 0; i < values.size(); i++) {
            Option<?> option = values.keyAt(i);
            Object value = values.valueAt(i);

            updateWith(option, value, messageDigest);
        }
    }

    /**
     * Returns the current value of the option if it is contained in the set of options, or the
     * default value provided by the given option if no value has been set.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(Option<T> option) {
        // Tests containsKey rather than null, so an explicitly stored null wins over the default.
        return values.containsKey(option) ? (T) values.get(option) : option.getDefaultValue();
    }

    /**
     * Adds all of the values in the given {@link Options} object to this {@link Options} object.
     */
    public void putAll(Options options) {
        values.putAll(options.values);
    }

    /**
     * Sets the given option to the given value, overwriting any previous value for the option.
     */

    public <T> Options put(Option<T> option, T value) {
        values.put(option, value);
        // Returns this so puts can be chained.
        return this;
    }

    @Override
    @SuppressWarnings("EqualsHashCode")
    public boolean equals(Object o) {
        if (o instanceof Options) {
            Options other = (Options) o;
            return values.equals(other.values);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return "Options{" + "values=" + values + '}';
    }
}
