/*
 * Shrinks a TextView's text one pixel at a time while measuring, until the last laid-out line is
 * no longer cut off with an ellipsis.
 */
package com.mc.online.sg.custom;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoFitTextView extends TextView {

	public AutoFitTextView(Context context) {
		super(context);
	}

	public AutoFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoFitTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		Layout layout = getLayout();
		if(layout != null){
			int lines = layout.getLineCount();
			if(lines > 0){
				// Only the last line is checked; a nonzero count means its text was truncated.
				int ellipsisCount = layout.getEllipsisCount(lines-1);
				if(ellipsisCount > 0){
					setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize()-1f);
					// setTextSize requests a new layout, so measuring again re-enters onMeasure;
					// at 14px a truncated line next tries 13px, and so on.
					measure(widthMeasureSpec, heightMeasureSpec);
				}
			}
		}
	}

}
