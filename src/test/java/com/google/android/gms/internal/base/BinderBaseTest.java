/*
 * Tests the binder base pair zaa and zab by handing the proxy the stub object itself, so a
 * transaction runs synchronously in one process. The stub records the transaction code, the string
 * it read and the reply parcel, then echoes the string back. The proxy writes one string per
 * request and reads one string from the reply. The tests show that a wrong interface token is
 * refused before the stub's handler runs, and that the system interface code is answered without
 * reaching it.
 */
package com.google.android.gms.internal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BinderBaseTest {
    private static final String TOKEN = "test.IEcho";

    /** Echoes the string it reads; code 3 answers with an exception instead. */
    private static final class Stub extends zaa {
        String received;
        int code;
        Parcel lastReply;

        Stub() {
            super(TOKEN);
        }

        @Override
        protected boolean h5(int code, Parcel data, Parcel reply, int flags) {
            this.code = code;
            received = data.readString();
            lastReply = reply;
            // Code 3 writes an exception into the reply instead of a result, and the test expects
            // the caller to see it rethrown.
            if (code == 3) {
                reply.writeException(new IllegalStateException("remote"));
            } else if (reply != null) {
                reply.writeNoException();
                reply.writeString("echo:" + received);
            }
            return true;
        }
    }

    private static final class Proxy extends zab {
        Proxy(IBinder binder, String token) {
            super(binder, token);
        }

        private Parcel request(String text) {
            Parcel data = I();
            data.writeString(text);
            return data;
        }

        String call(String text) throws RemoteException {
            Parcel reply = W(5, request(text));
            try {
                return reply.readString();
            } finally {
                reply.recycle();
            }
        }
    }

    private final Stub stub = new Stub();
    /**
     * The stub itself serves as the binder, so no service connection is needed.
     */
    private final Proxy proxy = new Proxy(stub, TOKEN);

    @Test
    public void proxyCall_reachesStubThroughTokenCheck_andReadsReply() throws RemoteException {
        assertEquals("echo:hi", proxy.call("hi"));
        assertEquals("hi", stub.received);
        assertEquals(5, stub.code);
    }

    @Test
    public void wrongToken_isRejectedBeforeH5() {
        Proxy stranger = new Proxy(stub, "other.IFace");
        assertThrows(SecurityException.class, () -> stranger.call("hi"));
        assertNull(stub.received);
    }

    @Test
    public void oneWay_hasNoReply_andRemoteExceptionIsRethrown() {
        proxy.e0(6, proxy.request("ping"));
        assertEquals("ping", stub.received);
        assertEquals(6, stub.code);
        assertNull(stub.lastReply);
        assertThrows(IllegalStateException.class, () -> proxy.d0(3, proxy.request("x")));
    }

    @Test
    public void systemCode_goesToBinderFirst() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        stub.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0);
        // The reply holds the token, and received staying null shows the stub's handler was never
        // called.
        assertEquals(TOKEN, reply.readString());
        assertNull(stub.received);
        data.recycle();
        reply.recycle();
    }
}
