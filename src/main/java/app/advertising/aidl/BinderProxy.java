/*
 * Base for binder proxies: it holds the remote binder, builds request parcels headed by the stored
 * interface token, and runs a transaction that hands back the reply parcel.
 */
package app.advertising.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderProxy implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected final Parcel obtainParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

    /**
     * The data parcel is recycled on every path. On success the caller owns the reply and must
     * recycle it; on failure the reply is recycled before the exception propagates.
     */
    protected final Parcel transactForReply(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            // Flag 0 makes this a two-way call that waits for the reply.
            binder.transact(code, data, reply, 0);
            // Rethrows any exception the remote side wrote into the reply.
            reply.readException();
            return reply;
        } catch (RemoteException | RuntimeException e) {
            // rethrows exception
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }

    protected BinderProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    }

    //region Method Getter
    @Override
    public final IBinder asBinder() {
        return binder;
    }
    //endregion
}
