/*
 * Unit tests for the coroutine start helpers: each runs a suspend block on the receiver "abc" and
 * checks that its value, 3, or its thrown failure reaches the right place, the recording
 * completion or the caller. The file-level suppressions let the test reach internal declarations
 * such as ScopeCoroutine and allow the unchecked casts below.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.internal.ScopeCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class CoroutineStartTest {
    /**
     * Holds the last Result the completion received; each assertion reads it right after a start
     * call.
     */
    private var result: Result<Any?>? = null
    private val completion = Continuation<Any?>(EmptyCoroutineContext) { result = it }
    private val boom = IllegalStateException("boom")
    private val length: suspend String.() -> Any? = { length }
    private val fail: suspend String.() -> Any? = { throw boom }

    @Test
    fun starter_deliversResultAndFailureToCompletion() {
        CoroutineStarter.startCoroutine(length, "abc", completion)
        assertEquals(Result.success(3), result)
        CoroutineStarter.startCoroutine(fail, "abc", completion)
        assertSame(boom, result!!.exceptionOrNull())
    }

    @Test
    fun startUndispatchedOrReturn_returnsResult_orThrowsFailure() {
        // Here the value comes back as the return value, and a failure is rethrown to the caller
        // rather than sent to the completion.
        assertEquals(3, CoroutineStarter.startUndispatchedOrReturn(ScopeCoroutine(EmptyCoroutineContext, completion), "abc", length))
        assertSame(boom, assertThrows(IllegalStateException::class.java) {
            CoroutineStarter.startUndispatchedOrReturn(ScopeCoroutine(EmptyCoroutineContext, completion), "abc", fail)
        })
    }

    @Test
    fun startCoroutineWithReceiver_deliversResultAndFailureToCompletion() {
        CoroutineStartKt.startCoroutineWithReceiver(length as (String, Continuation<Any?>) -> Any?, "abc", completion, null)
        assertEquals(Result.success(3), result)
        CoroutineStartKt.startCoroutineWithReceiver(fail as (String, Continuation<Any?>) -> Any?, "abc", completion, null)
        assertSame(boom, result!!.exceptionOrNull())
    }

    @Test
    fun startCoroutine_resumesWithUnit_andReportsAStartFailureToReceiver() {
        // The recorder is passed in both places, so success(Unit) shows it was resumed with Unit.
        CoroutineStartKt.startCoroutine(completion, completion)
        assertEquals(Result.success(Unit), result)
        CoroutineStartKt.startCoroutine(Continuation<Unit>(EmptyCoroutineContext) { throw boom }, completion)
        assertSame(boom, result!!.exceptionOrNull())
    }
}
