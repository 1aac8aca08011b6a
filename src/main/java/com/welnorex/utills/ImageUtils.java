/*
 * Static helpers for bitmaps and strings: Drawable-to-Bitmap conversion, byte-array decoding, the
 * two-digit padding DateUtils uses, digit filtering and JPEG encoding.
 */
package com.welnorex.utills;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageUtils {

	
	/**
	 * Works only for a BitmapDrawable; any other Drawable throws ClassCastException.
	 */
	public static Bitmap toBitmap(Drawable drawable)
	{
		return ((BitmapDrawable)drawable).getBitmap(); 
	}
	
	public static Bitmap decodeBytes(byte[] data)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inDither = true;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
	
	/**
	 * Example: 7 gives "07" and 12 gives "12".
	 */
	public static String padTwoDigits(int i) {
		if (i < 10) {
			return "0" + i;
		}
		if (i == 0) {
			return "00";
		}
		return String.valueOf(i);
	}

	/**
	 * Removes every character except 0-9, so "978-0 12" gives "978012".
	 */
	public static String stripNonDigits(String barcode) {
		Pattern pattern = Pattern.compile("[^0-9]");
		Matcher m = pattern.matcher(barcode);

		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, "");
		}
		m.appendTail(sb);
		return sb.toString();
	}
	
	public static byte[] toJpegBytes(Bitmap result) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Quality 40 of 100 trades image detail for smaller output.
		result.compress(Bitmap.CompressFormat.JPEG, 40, output);
		return output.toByteArray();
	}
}
