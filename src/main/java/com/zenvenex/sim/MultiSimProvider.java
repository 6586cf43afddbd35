/*
 * Supplies a SimCallHandler by trying detectors in turn: the Gemini detector first, SimDetector
 * only if that throws, then SimIdDetector, and null if all three throw. A null from create without
 * an exception ends the search.
 */
package com.zenvenex.sim;

import android.content.Context;

public final class MultiSimProvider implements SimProvider {
    @Override
    public final int getPriority() {
        return 39;
    }

    @Override
    public final SimCallHandler create(Context context, boolean z) {
        SimCallHandler simCallHandler;
        try {
            simCallHandler = new GeminiSimDetector().create(context, z);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                simCallHandler = new SimDetector().create(context, z);
            } catch (Exception e2) {
                try {
                    simCallHandler = new SimIdDetector().create(context, z);
                } catch (Exception e3) {
                    e3.printStackTrace();
                    simCallHandler = null;
                }
            }
        }
        return simCallHandler;
    }
}
