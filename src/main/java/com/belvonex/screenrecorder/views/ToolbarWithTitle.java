package com.belvonex.screenrecorder.views;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Toolbar that hands out the TextView showing its title, so the title can take part in shared
 * element transitions.
 */
public class ToolbarWithTitle extends Toolbar {

    public ToolbarWithTitle(Context context) {
        super(context);
    }

    public ToolbarWithTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolbarWithTitle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Toolbar adds its title view only once a non-empty title is set, so this returns null before
     * that. The title view is the child that shows the title text.
     */
    public TextView getTitleTextView() {
        CharSequence title = getTitle();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TextView && title != null
                    && title.toString().equals(((TextView) child).getText().toString())) {
                return (TextView) child;
            }
        }
        return null;
    }
}
