/*
 * Chooses a handler for certain models by model substring, treating a null model as empty. For
 * "xt390", GeminiSimDetector is tried first. For "xt532", LegacySimAccess is the only choice.
 * Every other model, including an xt390 whose Gemini attempt returned null, falls through
 * MSimPhoneDetector, FallbackSimDetector and MSimTelephonyDetector in turn until one returns
 * non-null.
 */
package com.zenvenex.sim;

import android.content.Context;

import com.zenvenex.commons.DualSimUtils;
import com.zenvenex.commons.Log;

/**
 * 摩托罗拉有些手机
 *
 */
public final class MotoPriorityDetector implements SimProvider {
	
    @Override
    public SimCallHandler create(final Context appContext, final boolean backupFlag) {
    	SimCallHandler simCard = null;
       	Log.d("MotoPriorityDetector detecting");
    	String model = DualSimUtils.getModel();
    	if(model == null) {
    		model = "";
    	}
    	model = model.toLowerCase();
        if (model.indexOf("xt390") >= 0) {        
            simCard = new GeminiSimDetector().create(appContext, backupFlag);
        }
        // This is not an else-if, so for a model containing "xt532" the result is replaced by
        // LegacySimAccess whatever was set above.
        if(model.indexOf("xt532") >= 0) {
            simCard = new LegacySimAccess().create(appContext, backupFlag);
        } 
        else {
            if(simCard == null) {
                simCard = new MSimPhoneDetector().create(appContext, backupFlag);
            }
            if(simCard == null) {
                simCard = new FallbackSimDetector().create(appContext, backupFlag);
            }
            if(simCard == null) {
                simCard = new MSimTelephonyDetector().create(appContext, backupFlag);
            }
        }
                
        return simCard;
    }

    @Override
    public int getPriority() {
        // Ranks between MSimTelephonyDetector (57) and MSimPhoneDetector (59).
        return 58;
    }

}
