/*
 * Converts a raw binder into an AdIdService. A null binder gives null, an in-process object
 * registered under the descriptor that implements AdIdService is returned as is, and any other
 * binder is wrapped in a new proxy.
 */
package app.advertising.aidl;

import android.os.IBinder;
import android.os.IInterface;

public abstract class AdIdServiceStub extends BinderStub implements AdIdService {
    public static AdIdService asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        } else {
            IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
            return localInterface instanceof AdIdService ? (AdIdService) localInterface : new AdIdServiceProxy(binder);
        }
    }
}
