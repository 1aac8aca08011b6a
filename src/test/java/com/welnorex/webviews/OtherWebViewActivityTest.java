package com.welnorex.webviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;

import com.welnorex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OtherWebViewActivityTest {
	private static OtherWebViewActivity open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherWebViewActivity.class)
				.putExtra("imgUrl", "img").putExtra("url", "https://a.example/x");
		return Robolectric.buildActivity(OtherWebViewActivity.class, intent).setup().get();
	}

	@Test
	public void loadsUrlExtraAndClosesOnCloseOrServerError() {
		OtherWebViewActivity page = open();
		assertEquals("https://a.example/x", shadowOf(page.webView).getLastLoadedUrl());
		assertFalse(page.isFinishing());
		page.findViewById(R.id.close_btn).performClick();
		assertTrue(page.isFinishing());

		OtherWebViewActivity failed = open();
		shadowOf(failed.webView).getWebViewClient().onReceivedHttpError(failed.webView, null,
				new WebResourceResponse("text/html", "UTF-8", 500, "Internal Server Error", null, null));
		assertTrue(failed.isFinishing());
		assertTrue(ShadowToast.showedToast("if you not certify, you will not see history"));
	}
}
