/*
 * Stand-in for the code vendor's native reader (DetNDK), which can't be had. It reads the code in
 * the crop of a luminance plane with ZXing and hands its text and link back the way ScanActivity
 * calls the native library.
 */
package ScanTag.ndk.det;

import android.content.Context;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

public class DetNDK {
	private Result result = null;

	/**
	 * Reads a code inside the crop of the width x height luminance plane. The crop is clipped to
	 * the plane. Returns 1 when a code was read, else 0.
	 */
	public int a(Context context, byte[] luminance, int width, int height, int cropX, int cropY, int cropWidth, int cropHeight) {
		int left = Math.max(0, cropX), top = Math.max(0, cropY);
		int right = Math.min(width, cropX + cropWidth), bottom = Math.min(height, cropY + cropHeight);
		result = null;
		if (right <= left || bottom <= top)
			return 0;
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height,
				left, top, right - left, bottom - top, false);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
		} catch (Exception e) {
			return 0;
		}
		return 1;
	}

	/**
	 * Copies the last code's text as UTF-8 into message (as much as fits) and returns the byte
	 * count. urls[0] is the text when it is an http(s) link, else ""; urls[1] the code's format.
	 */
	public int a(Context context, byte[] message, String[] urls) {
		if (result == null)
			return 0;
		String text = result.getText();
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		int length = Math.min(bytes.length, message.length);
		System.arraycopy(bytes, 0, message, 0, length);
		urls[0] = text.startsWith("http://") || text.startsWith("https://") ? text : "";
		urls[1] = result.getBarcodeFormat().toString();
		return length;
	}
}
