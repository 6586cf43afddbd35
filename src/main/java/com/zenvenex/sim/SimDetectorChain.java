/*
 * Tries MSimTelephonyProvider, then MSimProvider, then MultiSimArrayProvider, returning the first
 * non-null handler or null. It reports a fixed priority of 18.
 */
package com.zenvenex.sim;

import android.content.Context;

public final class SimDetectorChain implements SimProvider {
  @Override
  public final SimCallHandler create(Context context, boolean flag) {
    SimCallHandler handler = (new MSimTelephonyProvider()).create(context, flag);
    if (handler == null) {
      handler = (new MSimProvider()).create(context, flag);
    } 
    return handler == null ? (new MultiSimArrayProvider()).create(context, flag) : handler;
  }
  
  @Override
  public final int getPriority() {
    return 18;
  }
}
