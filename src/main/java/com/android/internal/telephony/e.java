package com.android.internal.telephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Stub of d in the form the AIDL compiler writes: a turns a service binder into d.
 */
public abstract class e extends Binder implements d {
    private static final String DESCRIPTOR = "com.android.internal.telephony.d";

    /**
     * Null for a null binder, the local interface when the binder holds one, else a proxy.
     */
    public static d a(IBinder obj) {
        if (obj == null) {
            return null;
        }
        IInterface local = obj.queryLocalInterface(DESCRIPTOR);
        if (local instanceof d) {
            return (d) local;
        }
        return new Proxy(obj);
    }

    private static final class Proxy implements d {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }
    }
}
