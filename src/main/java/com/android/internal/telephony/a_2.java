package com.android.internal.telephony;

import android.os.IInterface;

/**
 * Binder interface that the dual-SIM classes bind a telephony service through. No method of it is
 * called, so it declares none.
 */
public interface a_2 extends IInterface {
}
