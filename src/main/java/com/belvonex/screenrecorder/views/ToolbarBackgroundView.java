/*
 * Adds no behavior of its own to View. Each of its four constructors passes its arguments straight
 * to the matching View constructor, so it can be created from code or inflated from XML.
 */
package com.belvonex.screenrecorder.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ToolbarBackgroundView extends View {

    public ToolbarBackgroundView(Context context) {
        super(context);
    }

    public ToolbarBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolbarBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ToolbarBackgroundView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
