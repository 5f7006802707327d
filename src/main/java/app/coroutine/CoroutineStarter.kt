@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "EXPOSED_PARAMETER_TYPE")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.RECOVER_STACK_TRACES
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.recoverStackTrace
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

object CoroutineStarter {
    // Runs the block right away in the caller's thread, with the completion's thread context installed
    @JvmStatic
    fun <R, T> startCoroutine(block: suspend R.() -> T, receiver: R, completion: Continuation<T>) {
        // Exceptions thrown before the first suspension go to the completion instead of the
        // caller.
        val coroutine = probeCoroutineCreated(completion)
        val result = try {
            val context = completion.context
            val oldValue = updateThreadContext(context, null)
            try {
                (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, coroutine)
            } finally {
                // Restored in finally so the caller's thread state comes back even when the block
                // throws.
                restoreThreadContext(context, oldValue)
            }
        } catch (e: Throwable) {
            coroutine.resumeWith(Result.failure(e))
            return
        }
        // The block will resume the coroutine itself later, so nothing more happens here.
        if (result === COROUTINE_SUSPENDED) {
            return
        }
        coroutine.resumeWith(Result.success(result as T))
    }

    // Returns the finished value directly, or COROUTINE_SUSPENDED when the coroutine did not complete in place
    @JvmStatic
    fun <T, R> startUndispatchedOrReturn(
        coroutine: ScopeCoroutine<T>,
        receiver: R,
        block: suspend R.() -> T
    ): Any? {
        coroutine.initParentJob()
        val result = try {
            (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, coroutine)
        } catch (e: Throwable) {
            // A throw is wrapped as a CompletedExceptionally value so it takes the same path as a
            // returned result.
            CompletedExceptionally(e)
        }
        if (result !== COROUTINE_SUSPENDED) {
            val state = coroutine.makeCompletingOnce(result)
            // If makeCompletingOnce returns COMPLETING_WAITING_CHILDREN, the method returns
            // COROUTINE_SUSPENDED just as it does when the block suspends.
            if (state !== COMPLETING_WAITING_CHILDREN) {
                if (state is CompletedExceptionally) {
                    val cause = state.cause
                    val originalContinuation = coroutine.uCont
                    // When RECOVER_STACK_TRACES holds and the continuation is a stack frame, the cause
                    // goes through recoverStackTrace before being thrown.
                    throw if (RECOVER_STACK_TRACES && originalContinuation is CoroutineStackFrame) recoverStackTrace(cause, originalContinuation) else cause
                }
                return state.unboxState()
            }
        }
        return COROUTINE_SUSPENDED
    }
}
