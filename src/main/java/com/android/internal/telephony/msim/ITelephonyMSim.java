/*
 * Wraps a multi-SIM telephony binder in this package's ITelephonyMSim type: Stub.asInterface
 * resolves an IBinder, and Proxy keeps the binder only to hand it back from asBinder.
 */
package com.android.internal.telephony.msim;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface of the multi-SIM telephony service ("phone_msim"). No method of it is called,
 * so it declares none; Stub is in the form the AIDL compiler writes.
 */
public interface ITelephonyMSim extends IInterface {
    abstract class Stub extends Binder implements ITelephonyMSim {
        /**
         * The token queryLocalInterface compares against; because it names this package, an object
         * registered under any other token is not returned as local.
         */
        private static final String DESCRIPTOR = "com.android.internal.telephony.msim.ITelephonyMSim";

        /**
         * Null for a null binder, the local interface when the binder holds one, else a proxy.
         */
        public static ITelephonyMSim asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ITelephonyMSim) {
                return (ITelephonyMSim) local;
            }
            // Every binder without a matching local object ends up here, wrapped without any
            // transaction.
            return new Proxy(obj);
        }

        private static final class Proxy implements ITelephonyMSim {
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
}
