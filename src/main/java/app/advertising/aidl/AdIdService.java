/*
 * Binder interface with three remote calls: exchange a boolean flag, read a flag, read an ID.
 */
package app.advertising.aidl;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdIdService extends IInterface {
    boolean exchangeFlag(boolean flag) throws RemoteException;

    boolean readFlag() throws RemoteException;

    String readAdId() throws RemoteException;
}
