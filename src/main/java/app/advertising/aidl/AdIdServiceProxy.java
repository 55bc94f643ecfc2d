/*
 * Turns each interface call into one synchronous binder transaction. The request parcel starts
 * with the interface token and any arguments, goes out under a fixed code, and the reply is read
 * and recycled here.
 */
package app.advertising.aidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Implementation of {@link AdIdService} that forwards each call as a transaction to the remote AIDL binder of Google Play services.
 */
public final class AdIdServiceProxy extends BinderProxy implements AdIdService {
    //region AdIdService
    @Override
    public final boolean exchangeFlag(boolean flag) throws RemoteException {
        // Transaction code 2 carries the flag as its only argument and returns one boolean.
        Parcel data = obtainParcel();
        ParcelUtils.writeBoolean(data, flag);
        Parcel reply = transactForReply(2, data);
        boolean result = ParcelUtils.readBoolean(reply);
        // transactForReply leaves the reply open on success, so every method here recycles it
        // after reading.
        reply.recycle();
        return result;
    }

    @Override
    public final boolean readFlag() throws RemoteException {
        // Code 6 sends only the interface token.
        Parcel reply = transactForReply(6, obtainParcel());
        boolean result = ParcelUtils.readBoolean(reply);
        reply.recycle();
        return result;
    }

    @Override
    public final String readAdId() throws RemoteException {
        // Code 1; the reply holds a single string.
        Parcel reply = transactForReply(1, obtainParcel());
        String adId = reply.readString();
        reply.recycle();
        return adId;
    }
    //endregion

    AdIdServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }
}
