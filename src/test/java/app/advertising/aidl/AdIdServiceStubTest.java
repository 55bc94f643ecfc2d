/*
 * Checks how AdIdServiceStub.asInterface chooses an implementation. An object that is itself the
 * stub comes back unchanged, and null gives null. A plain Binder gets a proxy whose method calls
 * become transactions. The fake remote binder checks the interface token, records each transaction
 * code and answers in the reply parcel, so the test can tie each proxy method to its code and its
 * reply format.
 */
package app.advertising.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AdIdServiceStub.asInterface keeps an in-process service and wraps a remote binder in a proxy. */
@RunWith(RobolectricTestRunner.class)
public class AdIdServiceStubTest {
    /**
     * Interface token the fake binder demands with enforceInterface; the proxy must write exactly
     * this string first in every request, or the transaction fails.
     */
    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    @Test
    public void localServiceAsIsRemoteBinderThroughTransactions() throws Exception {
        AdIdService local = new AdIdServiceStub() {
            public boolean exchangeFlag(boolean flag) { return flag; }
            public boolean readFlag() { return false; }
            public String readAdId() { return "local"; }
        };
        assertSame(local, AdIdServiceStub.asInterface((Binder) local));
        assertNull(AdIdServiceStub.asInterface(null));

        List<Integer> codes = new ArrayList<>();
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface(DESCRIPTOR);
                codes.add(code);
                reply.writeNoException();
                // Code 1 answers with a string, code 2 echoes the int the proxy sent, and any
                // other code answers 1.
                if (code == 1) {
                    reply.writeString("ad-id");
                } else if (code == 2) {
                    reply.writeInt(data.readInt());
                } else {
                    reply.writeInt(1);
                }
                return true;
            }
        };
        AdIdService service = AdIdServiceStub.asInterface(remote);
        assertEquals("ad-id", service.readAdId());
        // readFlag's transaction falls into the else branch and gets the int 1, which the proxy
        // reads as true.
        assertTrue(service.readFlag());
        // exchangeFlag sends its flag as an int and code 2 echoes it, so both true and false
        // round-trip.
        assertTrue(service.exchangeFlag(true));
        assertFalse(service.exchangeFlag(false));
        // Call order maps to codes: readAdId uses 1, readFlag uses 6, then exchangeFlag uses 2
        // twice.
        assertEquals(List.of(1, 6, 2, 2), codes);
    }
}
