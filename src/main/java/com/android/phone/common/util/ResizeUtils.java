/*
 * Shrinks a TextView's pixel text size so that its current text fits the view's inner width.
 */
package com.android.phone.common.util;

import android.util.TypedValue;
import android.widget.TextView;

public final class ResizeUtils {
    /**
     * Sizes are in pixels. Text that fits the view's width at defaultSize keeps that size; wider
     * text shrinks in proportion, but not below minSize. A view with no width yet is left as is.
     */
    public static void resizeText(TextView view, int defaultSize, int minSize) {
        int width = view.getWidth();
        if (width == 0) {
            return;
        }
        // Resetting to defaultSize first makes the measurement, and so the ratio, relative to
        // defaultSize, which lets text shrunk earlier grow back once it fits.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
        float available = width - view.getPaddingLeft() - view.getPaddingRight();
        float ratio = available / view.getPaint().measureText(view.getText().toString());
        // Width 210 with padding 5 and 5, and text 400 px wide, give ratio 0.5 and size 20, or
        // minSize if that is larger. Empty text measures 0, so the ratio is infinite and the
        // default stays.
        if (ratio < 1.0f) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(minSize, defaultSize * ratio));
        }
    }
}
