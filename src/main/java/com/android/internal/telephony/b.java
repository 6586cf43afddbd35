package com.android.internal.telephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Stub of a_2 in the form the AIDL compiler writes: a turns a service binder into a_2.
 */
public abstract class b extends Binder implements a_2 {
    private static final String DESCRIPTOR = "com.android.internal.telephony.a_2";

    /**
     * Null for a null binder, the local interface when the binder holds one, else a proxy.
     */
    public static a_2 a(IBinder obj) {
        if (obj == null) {
            return null;
        }
        IInterface local = obj.queryLocalInterface(DESCRIPTOR);
        if (local instanceof a_2) {
            return (a_2) local;
        }
        return new Proxy(obj);
    }

    private static final class Proxy implements a_2 {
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
