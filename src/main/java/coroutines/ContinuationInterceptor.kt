/*
 * Defines a context element that wraps continuations and releases wrapped ones. Its get and
 * minusKey match either the ContinuationInterceptor key itself or, for an AbstractKey, any key for
 * which isSubKey accepts this element's key and tryCast succeeds.
 */
package coroutines

import coroutines.CoroutineContext.Element

public interface ContinuationInterceptor : Element {

    public companion object Key : CoroutineContext.Key<ContinuationInterceptor>

    public fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T>

    public fun releaseInterceptedContinuation(continuation: Continuation<*>)

    @Suppress("UNCHECKED_CAST")
    override operator fun <E : Element> get(key: CoroutineContext.Key<E>): E? {
        /**
         * For an AbstractKey, both the subkey check and the cast must succeed, otherwise the
         * lookup returns null.
         */
        return if (key is AbstractKey<*, *>) {
            @Suppress("UNCHECKED_CAST", "IMPLICIT_CAST_TO_ANY")
            if (key.isSubKey(this.key)) key.tryCast(this) as? E else null
        } else {
            if (ContinuationInterceptor === key) this as E else null
        }
    }

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        return if (key is AbstractKey<*, *>) {
            // Removal returns the empty context only on a match and otherwise returns this element
            // unchanged.
            if (key.isSubKey(this.key) && key.tryCast(this) != null) EmptyCoroutineContext else this
        } else {
            if (ContinuationInterceptor === key) EmptyCoroutineContext else this
        }
    }
}
