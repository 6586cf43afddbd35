/*
 * Asks MsimDualSim first and LaDualSim only when it returns null, so the result is the first
 * accepting handler or null. It reports a priority value of 55.
 */
package com.zenvenex.sim;

import android.content.Context;

public final class PriorityDetector
  implements SimProvider
{
  @Override
  public final SimCallHandler create(Context paramContext, boolean paramBoolean)
  {
    SimCallHandler localSimCallHandler = new MsimDualSim().create(paramContext, paramBoolean);
    if (localSimCallHandler == null) {
      localSimCallHandler = new LaDualSim().create(paramContext, paramBoolean);
    }
    return localSimCallHandler;
  }

  @Override
  public final int getPriority()
  {
    return 55;
  }
}
