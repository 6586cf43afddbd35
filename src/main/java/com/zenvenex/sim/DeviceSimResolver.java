/*
 * Picks a dual-SIM call handler for the device by matching substrings of the model name against
 * known lists. If no list matches, it tries each access strategy in a fixed order. Each
 * candidate's create returns a handler or null, and null moves the search on to the next
 * candidate.
 */
package com.zenvenex.sim;

import android.content.Context;

import com.zenvenex.commons.DualSimUtils;

public final class DeviceSimResolver implements SimProvider {

    @Override
    public final SimCallHandler create(Context context, boolean useBusy) {
        SimCallHandler handler = null;

        // A null model becomes empty, so every contains check below is false and the generic
        // fallback chain decides.
        String model = DualSimUtils.getModel();
        if (model == null) {
            model = "";
        }

        // Matching is case-sensitive substring search, so a model reported in uppercase matches
        // none of these lists.
        if (model.contains("s868t")) {
            handler = new LinkIdCardAccess().create(context, useBusy);
        }
        if (model.contains("s680") || model.contains("s850e") || model.contains("a600e") || model.contains("a765e")
                || model.contains("a820e") || model.contains("a580") || model.contains("s870e") || model.contains("a706")
                || model.contains("s686") || model.contains("a630e")) {
            // This is assigned without checking handler first, so a model that also contained
            // s868t would lose that earlier handler, even to null.
            handler = new MSimCardAccess().create(context, useBusy);
            if (handler == null)  {
                handler = new SimSlotDualSim().create(context, useBusy);
            }
        }
        // Example: a model containing a780 tries MSimCardAccess, then PhoneCardAccess. If both
        // return null, the code goes on into the generic chain below.
        if(model.indexOf("a780")>=0)
        {
            handler = new MSimCardAccess().create(context, useBusy);
            if (handler == null)  {
                handler = new PhoneCardAccess().create(context, useBusy);
            }
        }

        if (handler == null
                && (model.contains("a278t")
                || model.contains("a390t"))) {
            handler = new PhoneIdDualSim().create(context, useBusy);
        }
        if (handler == null) {
            // SimDetector is only tried on KitKat or later; the later probes run on any version
            // and stop at the first non-null handler.
            if (DualSimUtils.isKitKatOrAbove()) {
                handler = new SimDetector().create(context, useBusy);
            }
            if (handler == null) {
                handler = new GeminiSimDetector().create(context, useBusy);
            }
            if (handler == null) {
                handler = new MSimCardAccess().create(context, useBusy);
            }
            if (handler == null) {
                handler = new SimSlotDualSim().create(context, useBusy);
            }
            if (handler == null) {
                handler = new LinkIdCardAccess().create(context, useBusy);
            }
            if (handler == null) {
                handler = new PhoneCardAccess().create(context, useBusy);
            }
            if (handler == null) {
                handler = new PhoneIdDualSim().create(context, useBusy);
            }
        }
        return handler;
    }

    @Override
    public final int getPriority() {
        return 33;
    }
}
