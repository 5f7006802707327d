/*
 * Launches coroutines by intercepting a continuation and resuming it with Unit through the
 * cancellable dispatch path. A Throwable raised at startup is reported as a failed result instead
 * of being thrown. The receiver variant first builds the continuation from a two-argument block,
 * and the default variant can clear the cancellation handler before delegating.
 */
package app.coroutine;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

public final class CoroutineStartKt {
    public static final void startCoroutine(Continuation<? super Unit> completion, Continuation<?> receiver) {
        // Any Throwable raised while starting is caught and passed to receiver.resumeWith instead of
        // reaching the caller.
        try {
            // The completion is wrapped by the interceptor in its context, if there is one, so the
            // resume below is dispatched there.
            Continuation cont = IntrinsicsKt.intercepted(completion);
            // Passing null here means no cancellation handler is registered for this start.
            DispatchedContinuationKt.resumeCancellableWith(cont, Unit.INSTANCE, null);
        } catch (Throwable th) {
            receiver.resumeWith(ResultKt.createFailure(th));
        }
    }

    public static final <R, T> void startCoroutineWithReceiver(Function2<? super R, ? super Continuation<? super T>, ? extends Object> block, R receiver, Continuation<? super T> completion, Function1<? super Throwable, Unit> onCancellation) {
        try {
            // Creates a new coroutine from block, bound to receiver and finishing into completion,
            // then intercepts it as in startCoroutine.
            Continuation cont = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
            DispatchedContinuationKt.resumeCancellableWith(cont, Unit.INSTANCE, onCancellation);
        } catch (Throwable th) {
            // The startup failure goes to the same completion that the coroutine would have
            // finished into.
            completion.resumeWith(ResultKt.createFailure(th));
        }
    }

    // Default-argument variant: bit 4 of the mask drops the cancellation handler
    public static void startCoroutineWithReceiverDefault(Function2 block, Object receiver, Continuation completion, Function1 onCancellation, int mask, Object marker) {
        if ((mask & 4) != 0) {
            onCancellation = null;
        }
        startCoroutineWithReceiver(block, receiver, completion, onCancellation);
    }
}
