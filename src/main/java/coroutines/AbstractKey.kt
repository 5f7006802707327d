package coroutines

import coroutines.CoroutineContext.Element
import coroutines.CoroutineContext.Key

/**
 * A key for a subtype E of an element whose own key is [baseKey], so that a lookup by this key
 * finds such an element (see ContinuationInterceptor.get). [safeCast] returns the element as E, or
 * null when it is not one.
 */
public abstract class AbstractKey<B : Element, E : B>(
    baseKey: Key<B>,
    private val safeCast: (element: Element) -> E?
) : Key<E> {
    // The key at the root of a chain of AbstractKeys.
    private val topmostKey: Key<*> = if (baseKey is AbstractKey<*, *>) baseKey.topmostKey else baseKey

    internal fun tryCast(element: Element): E? = safeCast(element)

    internal fun isSubKey(key: Key<*>): Boolean = key === this || topmostKey === key
}
