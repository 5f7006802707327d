package app.coroutine;

import coroutines.d_2;

import j3.l_2;
import j3.p_2;

import kotlinx.coroutines.internal.f_2;

import y2.j_2;
import y2.k_2;
import y2.n_2;

public final class CoroutineStartKt {
    /**
     * Starts from completion, but a failure while starting is reported to receiver, which is a
     * separate continuation.
     */
    public static final void startCoroutine(d_2<? super n_2> completion, d_2<?> receiver) {
        // Any Throwable raised while starting is caught and passed to receiver.h instead of
        // reaching the caller.
        try {
            d_2 cont = c3.b_2.b(completion);
            j_2.a_2 companion = j_2.o;
            f_2.c(cont, j_2.a(n_2.a), null, 2, null);
        } catch (Throwable th) {
            j_2.a_2 companion2 = j_2.o;
            receiver.h(j_2.a(k_2.a(th)));
        }
    }

    /**
     * onCancellation may be null, as the default variant passes it.
     */
    public static final <R, T> void startCoroutineWithReceiver(p_2<? super R, ? super d_2<? super T>, ? extends Object> continuation, R r, d_2<? super T> receiver, l_2<? super Throwable, n_2> onCancellation) {
        try {
            d_2 cont = c3.b_2.b(c3.b_2.a(continuation, r, receiver));
            j_2.a_2 companion = j_2.o;
            f_2.b(cont, j_2.a(n_2.a), onCancellation);
        } catch (Throwable th) {
            j_2.a_2 companion2 = j_2.o;
            receiver.h(j_2.a(k_2.a(th)));
        }
    }

    // Default-argument variant: bit 4 of the mask drops the cancellation handler
    public static void startCoroutineWithReceiverDefault(p_2 function2, Object obj, d_2 continuation, l_2 onCancellation, int i, Object obj2) {
        if ((i & 4) != 0) {
            onCancellation = null;
        }
        startCoroutineWithReceiver(function2, obj, continuation, onCancellation);
    }
}
