/*
 * Measures and draws a single line of text with a fill color, an optional stroke outline and an
 * optional drop shadow. Every value comes from a fixed int[] indexed by the Params constants.
 * getTextSize writes the width and height into slots 8 and 9, which renderText reads back as its
 * drawing area. Each render allocates a new ARGB_8888 bitmap padded to multiples of 128 by 64.
 */
package com.norratro.androidndk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.text.TextPaint;

public class GgeeJNISystemFont2 {
	/**
	 * These are slot indices into params; stroke width is slot 3 and stroke color is slot 4. The
	 * last two constants are bits tested in params[0].
	 */
	private static final int ParamsFlags = 0;
	private static final int ParamsSize = 1;
	private static final int ParamsTextColor = 2;
	private static final int ParamsStrokeColor = 4;
	private static final int ParamsStrokeWidth = 3;
	private static final int ParamsShadowOffsetX = 5;
	private static final int ParamsShadowOffsetY = 6;
	private static final int ParamsShadowColor = 7;
	private static final int ParamsCanvasWidth = 8;
	private static final int ParamsCanvasHeight = 9;
	private static final int ParamsFlagsStroke = 1;
	private static final int ParamsFlagsShadow = 2;

	private static Paint getPaint (int[] params) {
		Paint paint = new TextPaint();
		paint.setTextSize(params[ParamsSize]);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setAntiAlias(true);
		return paint;
	}
	
	/**
	 * The whole string is measured as one line without splitting on newlines. The width is the
	 * ceiling of the summed advances, and the height runs from top to bottom without leading.
	 */
	public static void getTextSize (String text, int[] params) {
		Paint paint = getPaint(params);

		float[] widths = new float[text.length()];
		paint.getTextWidths(text, widths);
		
		float width_total = 0.0f;
		for (float w : widths) {
			width_total += w;
		}

		Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
		int height = (-fmi.top) + fmi.bottom;

		params[ParamsCanvasWidth] = (int)Math.ceil(width_total);
		params[ParamsCanvasHeight] = height;
	}

	public static Bitmap renderText (String text, int[] params) throws Exception {
		int flags = params[ParamsFlags];
		int width = params[ParamsCanvasWidth];
		int height = params[ParamsCanvasHeight];

	    int a_width = (width+127) & ~127;
	    int a_height = (height+63) & ~63;

	    Bitmap bitmap = Bitmap.createBitmap(a_width, a_height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.clipRect(0, 0, width, height);
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);

		Paint paint = getPaint(params);
		Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
		// Placing the baseline at -top puts the tallest glyph extent at the top edge.
		int y = -fmi.top;

		paint.setColor(params[ParamsTextColor]);
		
		// With stroke on, the first pass fills and strokes in the text color using the paint's
		// default stroke width.
		if ((flags & ParamsFlagsStroke) != 0) {
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
		}
		else {
			paint.setStyle(Paint.Style.FILL);
		}
		
		if ((flags & ParamsFlagsShadow) != 0) {
			float dx = params[ParamsShadowOffsetX];
			float dy = params[ParamsShadowOffsetY];
			int color = params[ParamsShadowColor];
			// The blur radius is fixed at 1; the offsets and the color come from slots 5 to 7.
			paint.setShadowLayer(1.0f, dx, dy, color);
		}

		canvas.drawText(text, 0, text.length(), 0.0f, y, paint);
		// The shadow is cleared before the outline pass so that only the filled text casts it.
		paint.clearShadowLayer();
		
		// The second pass draws the outline over the fill with its own width and color.
		if ((flags & ParamsFlagsStroke) != 0) {
			int stroke_width = params[ParamsStrokeWidth];
			int stroke_color = params[ParamsStrokeColor];

			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(stroke_width);
			paint.setColor(stroke_color);

			canvas.drawText(text, 0, text.length(), 0.0f, y, paint);
		}
		
		return bitmap;
	}

}
