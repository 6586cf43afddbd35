package com.android.internal.telephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Stub of g in the form the AIDL compiler writes: a turns a service binder into g.
 */
public abstract class h extends Binder implements g {
    private static final String DESCRIPTOR = "com.android.internal.telephony.g";

    /**
     * Null for a null binder, the local interface when the binder holds one, else a proxy.
     */
    public static g a(IBinder obj) {
        if (obj == null) {
            return null;
        }
        IInterface local = obj.queryLocalInterface(DESCRIPTOR);
        if (local instanceof g) {
            return (g) local;
        }
        return new Proxy(obj);
    }

    private static final class Proxy implements g {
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
