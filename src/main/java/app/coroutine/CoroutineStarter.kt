@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.internal.t_2
import kotlinx.coroutines.internal.u_2
import kotlinx.coroutines.internal.z_2
import r3.f0_2
import r3.f1_2
import r3.p_2

object CoroutineStarter {
    // Runs the block right away in the caller's thread, with the completion's thread context installed
    @JvmStatic
    fun <R, T> startCoroutine(block: suspend R.() -> T, receiver: R, completion: Continuation<T>) {
        // Exceptions thrown before the first suspension go to the completion instead of the
        // caller.
        val coroutine = probeCoroutineCreated(completion)
        val result = try {
            val context = completion.context
            val oldValue = z_2.c(context, null)
            try {
                (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, coroutine)
            } finally {
                // Restored in finally so the caller's thread state comes back even when the block
                // throws.
                z_2.a(context, oldValue)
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
        coroutine: t_2<T>,
        receiver: R,
        block: suspend R.() -> T
    ): Any? {
        coroutine.p0()
        val result = try {
            (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, coroutine)
        } catch (e: Throwable) {
            // A throw is wrapped as a p_2 value so it takes the same path as a returned result.
            p_2(e)
        }
        if (result !== COROUTINE_SUSPENDED) {
            val state = coroutine.R(result)
            // If R returns f1_2.b, the method returns COROUTINE_SUSPENDED just as it does when the
            // block suspends.
            if (state !== f1_2.b) {
                if (state is p_2) {
                    val cause = state.a
                    val originalContinuation = coroutine.r
                    // When f0_2.d() holds and the continuation is a stack frame, the cause goes
                    // through u_2.a before being thrown.
                    throw if (f0_2.d() && originalContinuation is CoroutineStackFrame) u_2.a(cause, originalContinuation) else cause
                }
                return f1_2.h(state)
            }
        }
        return COROUTINE_SUSPENDED
    }
}
