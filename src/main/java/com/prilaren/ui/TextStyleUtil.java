package com.prilaren.ui;

import android.widget.TextView;

/**
 * The title style: bold text in the view's own font.
 */
public class TextStyleUtil {

    public static void applyStyle(TextView textView) {
        textView.getPaint().setFakeBoldText(true);
        textView.invalidate();
    }
}
