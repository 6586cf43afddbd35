/*
 * Delegates creation to a new HtcSimProvider and reports a fixed priority of 19, one below that
 * provider's 20.
 */
package com.zenvenex.sim;

import android.content.Context;

public final class HtcPriorityDetector implements SimProvider {
  @Override
  public final SimCallHandler create(Context context, boolean flag) {
    return (new HtcSimProvider()).create(context, flag);
  }
  
  @Override
  public final int getPriority() {
    return 19;
  }
}
