/*
 * Draws an ImageView's bitmap clipped to a rounded rectangle with an optional colored border.
 * onDraw fits the drawable's bitmap to the view's size and hands it to createRoundedBitmap, which
 * masks it and strokes the border on a new transparent bitmap. Radius, border color and border
 * width come from XML attributes.
 */
package com.mc.online.sg.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mc.online.ph.R;

public class RoundedImageView extends ImageView {
	float cornerRadius;
	int borderColor;
	int borderWidth;

	/**
	 * Built without attributes, corner radius and border width stay 0, so images get square
	 * corners and no border.
	 */
	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RoundedImageView, 0, 0);
		try {
			// Corner radius, border color and border width default to 2, LightBlue and 0.
			cornerRadius = a.getFloat(R.styleable.RoundedImageView_cornerRadius, 2f);
			borderColor = a.getColor(R.styleable.RoundedImageView_borderColor, context.getResources().getColor(R.color.LightBlue));
			borderWidth = a.getInt(R.styleable.RoundedImageView_borderWidth, 0);
		} finally {
			// Recycled in finally so the TypedArray is returned even if reading an attribute
			// throws.
			a.recycle();
		}
	}

	public static Bitmap createRoundedBitmap(Bitmap bitmap, int w, int h, float r, int borderColor, int borderWidth) {
		boolean doScale = bitmap.getWidth() != w || bitmap.getHeight() != h;
		Bitmap b = doScale ? Bitmap.createScaledBitmap(bitmap, w, h, false) : bitmap;
		
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(output);

		// Inset on every side so the border stroke fits: with w=100 and borderWidth=4 the rect
		// spans 4..96.
		Rect rect = new Rect(borderWidth, borderWidth, w - borderWidth, h - borderWidth);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		c.drawARGB(0, 0, 0, 0);
		paint.setStyle(Paint.Style.FILL);
		// This filled rounded rect is the mask; with SRC_IN the next draw keeps bitmap pixels only
		// where the mask is opaque.
		c.drawRoundRect(new RectF(rect), r, r, paint);
		
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Same source and destination rect, so the bitmap's inset edge is cropped rather than
		// scaled.
		c.drawBitmap(b, rect, rect, paint);
		
		if (borderWidth > 0) {
			paint.setColor(borderColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(borderWidth);
			// The stroke is centered on the rect edge, so half the border width falls in the inset
			// margin and half overlaps the image.
			c.drawRoundRect(new RectF(rect), r, r, paint);
		}

		return output;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable d = getDrawable();
		if (d != null) {
			int w = getWidth(),
				h = getHeight();
			if (w == 0 || h == 0) return;
			// The drawable must be a BitmapDrawable for this cast.
			Bitmap b = ((BitmapDrawable)d).getBitmap();
			
			// Example: a 500x300 bitmap in a 200x200 view exceeds 400 in width and is scaled to
			// 200x200; smaller bitmaps are copied as mutable ARGB_8888.
			if (b.getWidth() > w * 2 || b.getHeight() > h * 2) /* create a scaled down version if the bitmap is too big */
				b = Bitmap.createScaledBitmap(b, w, h, false);
			else
				b = b.copy(Bitmap.Config.ARGB_8888, true);

			Bitmap output = createRoundedBitmap(b, w, h, cornerRadius, borderColor, borderWidth);
			canvas.drawBitmap(output, 0, 0, null);
		}
	}
}
