package app.util;

import app.collection.KeyValueMap;

/**
 * The KeyValueMap that Options stores its values in; all of its work is SimpleArrayMap's.
 */
public final class SimpleMap<K, V> extends KeyValueMap<K, V> {
}
