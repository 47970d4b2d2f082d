package com.belvonex.screenrecorder.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * TextView that remembers the last color passed to either setTextColor overload, readable through
 * getTextColor.
 */
public class TextViewColorable extends AppCompatTextView {
	public TextViewColorable(final Context context) {
		super(context);
	}

	public TextViewColorable(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public TextViewColorable(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	private int textColor;

	@Override
	public void setTextColor(final int color) {
		super.setTextColor(color);
		textColor = color;
	}

	@Override
	public void setTextColor(final ColorStateList colors) {
		super.setTextColor(colors);
		// Only the default color of the list is kept, so per-state colors such as pressed are not
		// reported.
		textColor = colors.getDefaultColor();
	}

	/**
	 * <p>
	 * we override {@link #setTextColor(int)} and {@link #setTextColor(ColorStateList)}
	 * and save this member so we can get the last set color at any point.
	 * </p>
	 */
	public int getTextColor() {
		return textColor;
	}
}
