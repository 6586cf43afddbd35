/*
 * A TextView that calls ResizeUtils.resizeText whenever its content or its layout size changes. It
 * hands over a default size taken at construction and a minimum from the ResizingText styleable.
 */
package com.android.phone.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.android.phone.common.util.ResizeUtils;
import com.kk.dialer.R;

public class ResizingTextTextView extends TextView {
    private final int defaultTextSize;
    private final int minTextSize;

    public ResizingTextTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read from the inflated attributes before any resize call runs. The two overrides below
        // always pass this value rather than getTextSize().
        this.defaultTextSize = ((int) getTextSize());
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ResizingText);
        // When the attribute is absent, the minimum equals the default size.
        this.minTextSize = ((int) a.getDimension(R.styleable.ResizingText_resizing_text_min_size,
                this.defaultTextSize));
        a.recycle();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
    {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        ResizeUtils.resizeText(this, this.defaultTextSize, this.minTextSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        ResizeUtils.resizeText(this, this.defaultTextSize, this.minTextSize);
    }
}
