/*
 * Asks five providers in a fixed order: MsimTypeSimAccess, LegacySimAccess, SlotSimAccess,
 * PhoneIdDualSim and then Slot2DualSim. Each later provider is tried only when the earlier one
 * returned null, and the result is null when none accepts the device.
 */
package com.zenvenex.sim;

import android.content.Context;

public final class DualSimDetectorChain
  implements SimProvider
{
  @Override
  public final SimCallHandler create(Context paramContext, boolean paramBoolean)
  {
    SimCallHandler localSimCallHandler = new MsimTypeSimAccess().create(paramContext, paramBoolean);
    if (localSimCallHandler == null)
      localSimCallHandler = new LegacySimAccess().create(paramContext, paramBoolean);
    if (localSimCallHandler == null)
      localSimCallHandler = new SlotSimAccess().create(paramContext, paramBoolean);
    if (localSimCallHandler == null)
      localSimCallHandler = new PhoneIdDualSim().create(paramContext, paramBoolean);
    if (localSimCallHandler == null)
      localSimCallHandler = new Slot2DualSim().create(paramContext, paramBoolean);
    return localSimCallHandler;
  }

  @Override
  public final int getPriority()
  {
    return 27;
  }
}
