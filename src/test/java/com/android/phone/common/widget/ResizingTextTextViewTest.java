/*
 * Checks that ResizingTextTextView's text size falls when longer text is set, stops at the
 * minimum, and returns to the default for short text.
 */
package com.android.phone.common.widget;

import android.util.AttributeSet;

import com.kk.dialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResizingTextTextViewTest {
    @Test
    public void shrinksToFitNotBelowTheMinimumAndComesBack() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textSize, "40px")
                .addAttribute(R.attr.resizing_text_min_size, "10px")
                .build();
        ResizingTextTextView view =
                new ResizingTextTextView(RuntimeEnvironment.getApplication(), attrs);
        view.setPadding(5, 0, 5, 0);
        // Laying out first gives the view a width, 210 px less 10 px of padding, to fit text into.
        view.layout(0, 0, 210, 60);

        view.setText("0123456789".repeat(30));
        assertTrue(view.getTextSize() < 40f);
        assertTrue(view.getTextSize() >= 10f);

        // Text ten times longer would need far less than 10 px, so the size sits at the minimum.
        view.setText("0123456789".repeat(300));
        assertEquals(10f, view.getTextSize(), 0.01f);

        view.setText("1");
        // One digit fits, so the size goes back to the full 40 px.
        assertEquals(40f, view.getTextSize(), 0.01f);
    }
}
