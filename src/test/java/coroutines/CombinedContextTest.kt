/*
 * Tests CombinedContext, the chain that CoroutineContext.plus builds in this package: lookup by
 * key, replacement, removal, equality, and where a ContinuationInterceptor sits. Name and Id are
 * element types, each with its own companion key. Interceptor uses the ContinuationInterceptor
 * key, and SubInterceptor adds an AbstractKey whose cast matches only SubInterceptor instances.
 * toString lists the elements oldest first.
 */
package coroutines

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class CombinedContextTest {
    private data class Name(val name: String) : CoroutineContext.Element {
        companion object Key : CoroutineContext.Key<Name>
        override val key get() = Key
    }

    private data class Id(val id: Int) : CoroutineContext.Element {
        companion object Key : CoroutineContext.Key<Id>
        override val key get() = Key
    }

    private open class Interceptor : ContinuationInterceptor {
        override val key get() = ContinuationInterceptor
        override fun <T> interceptContinuation(continuation: Continuation<T>) = continuation
        override fun releaseInterceptedContinuation(continuation: Continuation<*>) {}
        override fun toString() = javaClass.simpleName
    }

    private class SubInterceptor : Interceptor() {
        companion object Key : AbstractKey<ContinuationInterceptor, SubInterceptor>(
            ContinuationInterceptor, { it as? SubInterceptor })
    }

    @Test
    fun plus_buildsChain_foundByKey_replacingSameKey() {
        // Adding Name("b") drops Name("a") and appends b at the end, so the string lists Id first.
        val context = Name("a") + Id(1) + Name("b")
        assertEquals(Name("b"), context[Name])
        assertEquals(Id(1), context[Id])
        assertEquals("[Id(id=1), Name(name=b)]", context.toString())
    }

    @Test
    fun get_newestOfRepeatedKeysWins() {
        // The chain is built by hand with a repeated key, skipping plus. Lookup checks the
        // outermost, newest element first.
        val chain = CombinedContext(CombinedContext(Name("a"), Id(1)), Name("b"))
        assertEquals(Name("b"), chain[Name])
    }

    @Test
    fun minusKey_returnsLoneElement_orSameChainWhenAbsent() {
        val context = Name("a") + Id(1)
        // Removing an absent key returns the same instance. Removing Id leaves the lone Name
        // element rather than a chain.
        assertSame(context, context.minusKey(ContinuationInterceptor))
        assertEquals(Name("a"), context.minusKey(Id))
    }

    @Test
    fun equals_isOrderFree_andNeedsSameElements() {
        assertEquals(Name("a") + Id(1), Id(1) + Name("a"))
        assertEquals((Name("a") + Id(1)).hashCode(), (Id(1) + Name("a")).hashCode())
        assertNotEquals(Name("a") + Id(1), Name("a") + Id(2))
        // An extra element breaks equality even when every shared element matches.
        assertNotEquals(Name("a") + Id(1), Name("a") + Id(1) + Interceptor())
    }

    @Test
    fun interceptor_staysLast_andIsFoundByItsKeyOrAnAbstractKey() {
        val sub = SubInterceptor()
        // The interceptor is added in the middle, yet the string shows it last.
        val context = Name("a") + sub + Id(1)
        assertEquals("[Name(name=a), Id(id=1), SubInterceptor]", context.toString())
        assertSame(sub, context[ContinuationInterceptor])
        assertSame(sub, context[SubInterceptor])
        assertEquals(Name("a") + Id(1), context.minusKey(SubInterceptor))

        val plain = Name("a") + Interceptor()
        // A plain Interceptor fails the SubInterceptor cast, so the lookup gives null and minusKey
        // returns the same chain.
        assertNull(plain[SubInterceptor])
        assertSame(plain, plain.minusKey(SubInterceptor))
    }
}
