/*
 * Shows text in which each "[img:name]" marker is replaced by a picture loaded from the deck file
 * with that name. Each picture is scaled down to fit the content area of the floating card window.
 * setText wraps every incoming text in a new Spannable and runs renderImages over it. renderImages
 * attaches an ImageSpan over each marker whose file exists, so the marker's characters are drawn
 * as the picture.
 */
package me.i38.anki.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.i38.anki.FloatCardWindow;
import me.i38.anki.util.ActivityUtils;

public class TextWithImages extends TextView {

	public TextWithImages(Context context) {
		super(context);
	}
	public TextWithImages(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextWithImages(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * One factory shared by all instances; it only creates Spannable copies.
	 */
	private final static Spannable.Factory factory = Spannable.Factory.getInstance();

	private static Spannable createSpannable(Context context, CharSequence text) {
		Spannable spannable = factory.newSpannable(text);
		renderImages(context, spannable);
		return spannable;
	}

	private static boolean renderImages(Context context, Spannable spannable) {
		// Matches "[img:name]" markers
		final String regex = "\\Q[img:\\E([^\\]]+?)\\Q]\\E";
		boolean rendered = false;
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(spannable);

		while (matcher.find()) {
			// An ImageSpan that lies wholly inside the marker is removed so it can be replaced.
			// One that reaches outside the marker leaves that marker unrendered.
			boolean inImageSpan = true;
			for (ImageSpan span: spannable.getSpans(matcher.start(), matcher.end(), ImageSpan.class)) {
				if (spannable.getSpanStart(span) < matcher.start()
						|| spannable.getSpanEnd(span) > matcher.end()) {
					inImageSpan = false;
					break;
				} else {
					spannable.removeSpan(span);
				}
			}
			// The name is trimmed, so "[img: cat.png ]" looks up "cat.png".
			File file = ActivityUtils.getDeckFile(spannable.subSequence(matcher.start(1), matcher.end(1)).toString().trim());
			if (inImageSpan && file.isFile()) {
				// Reports that a marker's file was found, and is set before decoding is tried.
				rendered = true;
				try {
					// decodeFile returns null for data it cannot decode. The resulting exception
					// is caught below and the marker stays as text.
					Bitmap bmp = BitmapFactory.decodeFile(file.getPath());

					int bmpWidth = bmp.getWidth();
					int bmpHeight = bmp.getHeight();

					// A ratio above 1 means the bitmap is larger than the content area on that
					// side.
					double wRatio = bmpWidth * 1.0 / FloatCardWindow.getInstance().getContentWidth();
					double hRatio = bmpHeight * 1.0 / FloatCardWindow.getInstance().getContentHeight(true);

					// Scale down to fit the content area, keeping the aspect ratio
					if (wRatio > 1 || hRatio > 1) {
						// The larger ratio is the side that limits the size. Example: with an
						// 800x300 bitmap and a 400x300 area, wRatio is 2 and hRatio is 1, giving
						// 400x150. The division truncates to int.
						if (wRatio > hRatio) {
							bmpWidth = FloatCardWindow.getInstance().getContentWidth();
							bmpHeight /= wRatio;
						} else {
							bmpWidth /= hRatio;
							bmpHeight = FloatCardWindow.getInstance().getContentHeight(true);
						}
					}

					ImageSpan imageSpan = new ImageSpan(context, Bitmap.createScaledBitmap(bmp, bmpWidth, bmpHeight, true));
					// With exclusive ends, text inserted next to the marker is not pulled into the
					// image span.
					spannable.setSpan(imageSpan, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} catch (Throwable e) {
					Log.e("ankilog", "img render error", e);
				}
			}
		}
		return rendered;
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// Whatever buffer type the caller asks for, the text is stored as SPANNABLE so the image
		// spans stay attached.
		super.setText(createSpannable(this.getContext(), text), BufferType.SPANNABLE);
	}
}
