package com.android.internal.telephony.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Stub of a in the form the AIDL compiler writes: a turns a service binder into a.
 */
public abstract class b extends Binder implements a {
    private static final String DESCRIPTOR = "com.android.internal.telephony.a.a";

    /**
     * Null for a null binder, the local interface when the binder holds one, else a proxy.
     */
    public static a a(IBinder obj) {
        if (obj == null) {
            return null;
        }
        IInterface local = obj.queryLocalInterface(DESCRIPTOR);
        if (local instanceof a) {
            return (a) local;
        }
        return new Proxy(obj);
    }

    private static final class Proxy implements a {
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
