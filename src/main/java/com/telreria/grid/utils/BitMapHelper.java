/*
 * scaleImage decodes a picked image reduced by powers of two, and getStampedQrCode copies a QR
 * bitmap onto a taller white canvas with the code written as a caption below it.
 */
package com.telreria.grid.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class BitMapHelper {

	private static final int MAX_SIDE = 1024;

	/**
	 * Decodes the picture at the content Uri, halved until no side is over MAX_SIDE.
	 */
	public static Bitmap scaleImage(Context context, Uri uri) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size, so no pixels are allocated. That stream is then used
		// up, so a second one is opened for the real decode.
		options.inJustDecodeBounds = true;
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			BitmapFactory.decodeStream(in, null, options);
		}
		options.inSampleSize = 1;
		// Example: for a 3000x2000 image, 3000 > 1024 and then 1500 > 1024, but 750 is not, so
		// inSampleSize ends at 4 and the result is about 750x500.
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE)
			options.inSampleSize *= 2;
		options.inJustDecodeBounds = false;
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			return BitmapFactory.decodeStream(in, null, options);
		}
	}

	/**
	 * The QR image with the grid code written under it on white.
	 */
	public static Bitmap getStampedQrCode(Context context, Bitmap qrCode, String gridCode) {
		float density = context.getResources().getDisplayMetrics().density;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(18 * density);
		paint.setTextAlign(Paint.Align.CENTER);
		// The caption band is twice the text size and the baseline sits at 65% of it: at density 2
		// the text is 36 px, the band 72 px, and the baseline 46.8 px below the QR.
		int band = (int) (paint.getTextSize() * 2);
		Bitmap stamped = Bitmap.createBitmap(qrCode.getWidth(), qrCode.getHeight() + band,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(stamped);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(qrCode, 0, 0, null);
		canvas.drawText(gridCode, qrCode.getWidth() / 2f, qrCode.getHeight() + band * 0.65f, paint);
		return stamped;
	}
}
