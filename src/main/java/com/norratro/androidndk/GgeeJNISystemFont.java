/*
 * Measures and rasterises plain text through an int[] parameter block. getTextSize reports the
 * width and height in p[0] and p[1]. renderText draws into a static ALPHA_8 bitmap and returns it.
 * Both share one cached MyTextPaint, which rebuilds its Typeface only when the size, type or style
 * bits change. Text is either wrapped by a StaticLayout at the given width or split on '\n', with
 * optional "..." truncation drawn by a second cached paint. All state is static and
 * unsynchronized, and each renderText call overwrites the bitmap returned by the previous one.
 */
package com.norratro.androidndk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class GgeeJNISystemFont {

	/**
	 * These values mirror the native parameter block. The type picks a family, BOLD and ITALIC
	 * pick a style, and WRAP and ELLIPSIS choose the layout path.
	 */
	private static final int KD_SYSTEM_FONT_TYPE_MONOSPACE_ACR = 1;
	private static final int KD_SYSTEM_FONT_TYPE_SERIF_ACR = 2;
    private static final int KD_SYSTEM_FONT_FLAG_BOLD_ACR = 1;
	private static final int KD_SYSTEM_FONT_FLAG_ITALIC_ACR = 2;
	private static final int KD_SYSTEM_FONT_FLAG_OVERFLOW_WRAP_ACR = 4;
	private static final int KD_SYSTEM_FONT_FLAG_OVERFLOW_ELLIPSIS_ACR = 8;

	private static Bitmap mBitmap = null;
	private static Canvas mCanvas = null;
	private static MyTextPaint mTextPaint = null;
	private static MyTextPaint mTextPaintForDots = null;
	/**
	 * Scratch buffer for per-character advances; it grows in steps of 32 and is never shrunk.
	 */
	private static float[] mWidths = null;

	/**
	 * Writes the result over the inputs: the width goes to p[0] and the height to p[1], replacing
	 * the size and locale.
	 */
	public static void getTextSize (String text, int[] p) {
		// p[0  ... size
		//   1, locale, (not used)
		//   2  ... font type
		//   3, flags
		//   4] ... render width
		
		int size = p[0];
		int locale = p[1];
		int type = p[2];
		int flags = p[3];
		int width = p[4];
		
		if (mTextPaint == null) {
			mTextPaint = new MyTextPaint();
		}
		TextPaint paint = mTextPaint.textPaint(size, locale, type, flags);

		// In wrap mode the reported width is the requested width, not the widest line, and the
		// height spans every wrapped line.
		if ((flags & KD_SYSTEM_FONT_FLAG_OVERFLOW_WRAP_ACR) != 0) {
 			StaticLayout layout
 				= new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 1.0F, false);
	 		p[0] = layout.getWidth();
 			p[1] = layout.getHeight();
		}
		else {
			Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
			// Line height runs from top to bottom only; renderText also adds leading between
			// lines.
			int h = (-fmi.top) + fmi.bottom;

			float max_w = 0.0F;
			int total_h = 0;

			char s[] = text.toCharArray();
			final int len = text.length();
			// Each pass measures one line from i up to the next '\n' or the end. Setting i = j and
			// then applying i + 1 skips the newline. For example, "ab\n" counts one line, "a\n\nb"
			// counts three, and "" gives height 0.
			for (int i = 0; i < len; i = i + 1) {
				total_h += h;
				int j;
				for (j = i; j < len; j++) {
					if (s[j] == '\n') {
						break;
					}
				}
				
				if (mWidths == null || mWidths.length < (j - i)) {
					// Rounds up to a multiple of 32, e.g. a 40-character line gives (40+31)&~31 =
					// 64.
					mWidths = new float[((j - i) + 31) & ~31];
				}
				
				// lim is the number of widths filled; they are summed from the last one back.
				int lim = paint.getTextWidths(s, i, j - i, mWidths);
				float line_w = 0.0F;
				for (lim--; lim >= 0; lim--) {
		 			line_w += mWidths[lim];
				}
				if (line_w > max_w) {
					max_w = line_w;
				}
				i = j;
			}
			// The width is rounded up so the fractional advance of the widest line fits.
			p[0] = (int)Math.ceil((double)max_w);
			p[1] = total_h;
		}
	}
	
	/**
	 * p[4] and p[5] are the area to draw in, usually taken from getTextSize. The returned bitmap
	 * may be larger than that area.
	 */
	public static Bitmap renderText (String text, int[] p) throws Exception {
		// p[0  ... size
		//   1, locale, (not used)
		//   2  ... font type
		//   3, flags
		//   4, width
		//   5] ... height

		int size = p[0];
		int locale = p[1];
		int type = p[2];
		int flags = p[3];
		int width = p[4];
		int height = p[5];

	    // Pads the bitmap to multiples of 128 by 64, e.g. 200x30 becomes 256x64, so similar
	    // requests reuse it. It is reallocated only when a request exceeds its current size.
	    int a_width = (width+127) & ~127;
	    int a_height = (height+63) & ~63;

		if (mBitmap == null || a_width > mBitmap.getWidth()
				|| a_height > mBitmap.getHeight()) {
			mBitmap = Bitmap.createBitmap(a_width, a_height, Bitmap.Config.ALPHA_8);
			if (mCanvas == null) {
				mCanvas = new Canvas(mBitmap);
			}
			else {
				mCanvas.setBitmap(mBitmap);
			}
		}
		
		// The clip confines both the clear and the drawing to width x height. restore() removes
		// the clip so the next call can set its own.
		mCanvas.save();
		mCanvas.clipRect(0, 0, width, height);
		mCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		
		if (mTextPaint == null) {
			mTextPaint = new MyTextPaint();
		}
		TextPaint paint = mTextPaint.textPaint(size, locale, type, flags);

		if ((flags & KD_SYSTEM_FONT_FLAG_OVERFLOW_WRAP_ACR) != 0) {
			StaticLayout layout
				= new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 1.0F, false);
			layout.draw(mCanvas);
		}
		else {
			Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
			int y = -fmi.top;
			int h = (-fmi.top) + fmi.bottom + fmi.leading;
			
			if ((flags & KD_SYSTEM_FONT_FLAG_OVERFLOW_ELLIPSIS_ACR) != 0) {
				String[] strAry = text.split("\n");
				// widths must hold the longest line and also the three dots, hence the minimum of
				// 3.
				int max = 3;
				for (String s : strAry) {
					if (max < s.length()) {
						max = s.length();
					}
				}
				float[] widths = new float[max];
				float dotwidth = 0.0F;
				if (mTextPaintForDots == null) {
					mTextPaintForDots = new MyTextPaint();
				}
				// The dots use type 0, which is sans serif, at the same size and with the same
				// style bits.
				TextPaint dotpaint = mTextPaintForDots.textPaint(size, locale, 0, flags);
				dotpaint.getTextWidths("...", widths);
				for (int i = 0; i < 3; i++) {
					dotwidth += widths[i];
				}
				for (String s : strAry) {
					paint.getTextWidths(s, widths);
					int i = 0;
					float swidth = 0.0F;
					// subLen counts characters until the running width passes width minus the dot
					// width, and the dots are later drawn at that running width, subW. The second
					// loop keeps summing to learn whether the whole line fits. For example, four
					// characters of 10 px with width 50 total 40, so the line is drawn uncut.
					float subW = (float)width - dotwidth;
					for (; i < s.length() && swidth <= subW; swidth += widths[i], i++) {
					}
					int subLen = i;
					subW = swidth;
					for (; i < s.length() && swidth <= width; swidth += widths[i], i++) {
					}
					if (swidth <= width) {
						mCanvas.drawText(s, 0.0F, y, paint);
					}
					else {
						String subStr = s.substring(0, subLen);
						mCanvas.drawText(subStr, 0.0F, y, paint);
						mCanvas.drawText("...", subW, y, dotpaint);
					}
					y += h;
				}
			}
			else {
				// The same newline walk as getTextSize; each line is drawn at x 0 and y advances
				// by h.
				final int len = text.length();
				for (int i = 0; i < len; i++) {
					int j = text.indexOf('\n', i);
					if (j < 0) {
						j = len;
					}
					mCanvas.drawText(text, i, j, 0.0F, y, paint);
					y += h;
					i = j;
				}
			}
		}

		mCanvas.restore();
		return mBitmap;
	}
	
	/**
	 * Caches one TextPaint with its last size, type and style bits; the -1 start values force the
	 * first call to set all of them.
	 */
	private static class MyTextPaint {
		private TextPaint mTextPaint = null;
		private int mFontSize = -1;
		private int mFontType = -1;
		private int mFontFlag = -1;

		MyTextPaint () {
			
		}
		
		TextPaint textPaint (int fontsize, int locale, int type, int flags) {
			if (mTextPaint == null) {
				mTextPaint = new TextPaint();
				mTextPaint.setAntiAlias(true);
				mTextPaint.setTextAlign(Paint.Align.LEFT);
				mTextPaint.setColor(0xFF000000);
			}
			
			if (mFontSize != fontsize) {
				mFontSize = fontsize;
				mTextPaint.setTextSize((float) fontsize);
			}
			
			// Masks off everything except the type and the bold and italic bits, so changing the
			// wrap or ellipsis flags does not rebuild the typeface.
			type &= (KD_SYSTEM_FONT_TYPE_MONOSPACE_ACR | KD_SYSTEM_FONT_TYPE_SERIF_ACR);
			flags &= (KD_SYSTEM_FONT_FLAG_BOLD_ACR
					| KD_SYSTEM_FONT_FLAG_ITALIC_ACR);
			if ((mFontType != type)||(mFontFlag != flags)) {
				mFontType = type;
				mFontFlag = flags;
				
				int style = Typeface.NORMAL;
				if ((flags & KD_SYSTEM_FONT_FLAG_BOLD_ACR) != 0) {
					style |= Typeface.BOLD;
				}
				if ((flags & KD_SYSTEM_FONT_FLAG_ITALIC_ACR) != 0) {
					style |= Typeface.ITALIC;
				}

				Typeface base;
				switch (type) {
				case KD_SYSTEM_FONT_TYPE_MONOSPACE_ACR:
					base = Typeface.MONOSPACE;
					break;
				case KD_SYSTEM_FONT_TYPE_SERIF_ACR:
					base = Typeface.SERIF;
					break;
				default:
					base = Typeface.SANS_SERIF;
					break;
				}
				mTextPaint.setTypeface(Typeface.create(base, style));
			}

			return mTextPaint;
		}
	}

}
