/*
 * Picks a dual-SIM handler by matching substrings of the lower-cased device model against known
 * groups, each with its own handler order. When no group produces one, it falls through to a
 * generic chain of six handlers. Each create returns null when its detection fails, and that is
 * what moves the search on to the next candidate. The first non-null handler is returned; null
 * means none recognised the device.
 */
package com.zenvenex.sim;

import android.content.Context;

import com.zenvenex.commons.DualSimUtils;

public final class CallerSelector implements SimProvider {
    @Override
    public final SimCallHandler create(Context context, boolean detectOnly) {
        SimCallHandler p = null;
        String model = DualSimUtils.getModel();
        // A null model is treated as empty so toLowerCase cannot fail; an empty model matches no
        // group and goes straight to the generic chain.
        if (model == null) {
            model = "";
        }
        model = model.toLowerCase();
        // For this group the order is MSimSubCaller, TelephonyCaller, then MSimCaller; if all
        // three return null, the later model checks and the generic chain still run.
        if (model.contains("n855d") || model.contains("v788d") || model.contains("v889d") || model.contains("v955") || model.contains("n880g") || model.contains("n880f") || model.contains("v889f")) {
            p = new MSimSubCaller().create(context, detectOnly);
            if (p == null) {
                p = new TelephonyCaller().create(context, detectOnly);
            }
            if (p == null) {
                p = new MSimCaller().create(context, detectOnly);
            }
        }
        if (p == null) {
            if (model.contains("u793") || model.contains("u808")) {
                // Only this group tries PhoneIdDualSim first; a null result continues to the next
                // group test.
                p = new PhoneIdDualSim().create(context, detectOnly);
            }
            if (p == null) {
                if (model.contains("v956") || model.contains("n980")) {
                    p = new MSimCaller().create(context, detectOnly);
                }
                if (p == null) {
                    // Example: a model containing "v987" tries GeminiSimDetector; if that returns
                    // null, the generic chain below still runs.
                    if (model.contains("v970") || model.contains("v889s") || model.contains("v889m") || model.contains("v987") || model.contains("n983") || model.contains("v967s") || model.contains("n986")) {
                        p = new GeminiSimDetector().create(context, detectOnly);
                    }
                    // fall back to trying every known implementation in turn
                    if (p == null) {
                        p = new ModeIdCaller().create(context, detectOnly);
                    }
                    if (p == null) {
                        p = new MSimSubCaller().create(context, detectOnly);
                    }
                    if (p == null) {
                        p = new TelephonyCaller().create(context, detectOnly);
                    }
                    if (p == null) {
                        p = new MSimCaller().create(context, detectOnly);
                    }
                    if (p == null) {
                        p = new PhoneIdDualSim().create(context, detectOnly);
                    }
                    if (p == null) {
                        p = new MSimAltCaller().create(context, detectOnly);
                    }
                }
            }
        }
        return p;
    }

    @Override
    public final int getPriority() {
        return 52;
    }
}
