// Stand-in for the BubbleView widget library (not served here): a TextView drawn as a rounded chat
// bubble. No custom attributes.
package com.github.library.bubbleview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

public class BubbleTextVew extends TextView {

    public BubbleTextVew(Context context) {
        this(context, null);
    }

    public BubbleTextVew(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleTextVew(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        // A background given in the layout is kept; otherwise the view gets the bubble.
        if (getBackground() == null) {
            GradientDrawable bubble = new GradientDrawable();
            bubble.setColor(Color.parseColor("#EEEEEE"));
            bubble.setCornerRadius(10 * density);
            setBackground(bubble);
            int padding = (int) (10 * density);
            setPadding(padding, padding / 2, padding, padding / 2);
        }
    }
}
