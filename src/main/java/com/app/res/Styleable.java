package com.app.res;

import com.kk.dialer.R;

/**
 * Styleable attribute arrays that the app's views pass to obtainStyledAttributes.
 */
public final class Styleable {
    public static final int[] ResizingText = R.styleable.ResizingText;
}
