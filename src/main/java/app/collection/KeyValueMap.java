package app.collection;

import androidx.collection.SimpleArrayMap;

/**
 * An index-ordered key/value map; size, keyAt, valueAt, containsKey, get, put, putAll, equals and
 * hashCode are SimpleArrayMap's.
 */
public class KeyValueMap<K, V> extends SimpleArrayMap<K, V> {
}
