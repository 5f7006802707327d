package com.google.android.gms.internal.base;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class zab implements IInterface {
    private final IBinder o;
    private final String p;

    protected zab(IBinder iBinder, String str) {
        this.o = iBinder;
        this.p = str;
    }

    /**
     * Every request starts with the descriptor token that the receiving stub enforces before
     * reading arguments.
     */
    protected final Parcel I() {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(this.p);
        return obtain;
    }

    /**
     * The request is always recycled here. The caller owns the returned reply and must recycle it;
     * on a RuntimeException the reply is recycled before rethrowing.
     */
    protected final Parcel W(int i, Parcel parcel) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            this.o.transact(i, parcel, obtain, 0);
            obtain.readException();
            return obtain;
        } catch (RuntimeException e) {
            obtain.recycle();
            throw e;
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public IBinder asBinder() {
        return this.o;
    }

    /**
     * Both parcels are always recycled. readException rethrows any exception the remote side wrote
     * into the reply.
     */
    protected final void d0(int i, Parcel parcel) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            this.o.transact(i, parcel, obtain, 0);
            obtain.readException();
        } finally {
            parcel.recycle();
            obtain.recycle();
        }
    }

    protected final void e0(int i, Parcel parcel) {
        try {
            // Flag 1 is FLAG_ONEWAY, so there is no reply parcel and the call returns without
            // waiting.
            this.o.transact(i, parcel, null, 1);
        } catch (RemoteException e) {
            throw sneakyThrow(e);
        } finally {
            parcel.recycle();
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
