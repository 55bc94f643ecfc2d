package app.advertising.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * An in-process binder that is its own interface, so queryLocalInterface hands it back as is.
 */
public abstract class BinderStub extends Binder implements IInterface {

    protected BinderStub() {
        attachInterface(this, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
