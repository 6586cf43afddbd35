/*
 * Chooses a SIM handler from hard-coded device model substrings by calling other providers' create
 * methods in a fixed order until one returns non-null. Models outside every list yield null. Any
 * exception while matching, such as a null model from DualSimUtils.getModel, also returns null.
 */
package com.zenvenex.sim;

import android.content.Context;

import com.zenvenex.commons.DualSimUtils;

/**
 * 根据型号来识别
 *
 */
public final class ModelDetector implements SimProvider  {

    @Override
    public SimCallHandler create(Context appContext, boolean allowCheckDup) {
        SimCallHandler msim = null;
        String modelLower;
        try {
            modelLower = DualSimUtils.getModel().toLowerCase();
            // "gt-s6352" must match exactly, while "gt-s6102" may appear anywhere in the model.
            // Each later provider runs only while the previous one returned null, and
            // SingleSimProvider is the final attempt.
            if (modelLower.equals("gt-s6352") || modelLower.indexOf("gt-s6102") >= 0) {
                msim = new SlotPhoneProvider().create(appContext, allowCheckDup);
                if (msim == null) {
                    msim = new TelephonyManagerDetector().create(appContext, allowCheckDup);
                }
                if (msim == null) {
                    msim = new MultiSimProvider2().create(appContext, allowCheckDup);
                }
                if (msim == null) {
                    msim = new MsimOperatorProvider().create(appContext, allowCheckDup);
                }
                if (msim == null) {
                    msim = new IccCardProvider().create(appContext, allowCheckDup);
                }
                if (msim == null) {
                    msim = new SlotPhoneProvider().create(appContext, allowCheckDup);
                }
                if (msim == null) {
                    msim = new SingleSimProvider().create(appContext, allowCheckDup);
                }
            }
            else if (modelLower.indexOf("i9082") >= 0 || modelLower.indexOf("s5282") >= 0
                    || modelLower.indexOf("i9152") >= 0) {
                // This branch is reached only when the first branch did not match.
                msim = new MultiSimProvider2().create(appContext, allowCheckDup);
            }
            // This test does not depend on the branches above, so a model matching it replaces any
            // earlier result.
            if (modelLower.indexOf("s7562") >= 0 || modelLower.indexOf("s7572") >= 0
                    || modelLower.indexOf("i8262d") >= 0 || modelLower.indexOf("i9192") >= 0
                    || modelLower.indexOf("i8552") >= 0) {
                msim = new MultiSimProvider2().create(appContext, allowCheckDup);
                if (msim == null) {
                    msim = new MsimOperatorProvider().create(appContext, allowCheckDup);
                }
                if (msim == null) {
                    msim = new IccCardProvider().create(appContext, allowCheckDup);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // This runs after the try, so "g7106" replaces whatever was chosen before, even a non-null
        // handler.
        if (modelLower.indexOf("g7106") >= 0) {
            msim = new MultiSimProvider2().create(appContext, allowCheckDup);
        }
        return msim;
    }

    @Override
    public int getPriority() {
        // Ranks below TelephonyManagerDetector (41) and above SimIdDetector (38).
        return 40;
    }
}
