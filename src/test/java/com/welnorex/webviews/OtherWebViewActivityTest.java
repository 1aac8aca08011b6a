/*
 * Checks OtherWebViewActivity opened with imgUrl and url extras. It loads the url and closes on
 * the close button or on an HTTP 500. It keeps same-host links inside and sends other hosts out,
 * and its Mobile JavaScript interface saves an entry to the history table. open() builds a fresh
 * activity from the same intent each time.
 */
package com.welnorex.webviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.welnorex.R;
import com.welnorex.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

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
		// The request argument is null; only the response with status 500 is given.
		shadowOf(failed.webView).getWebViewClient().onReceivedHttpError(failed.webView, null,
				new WebResourceResponse("text/html", "UTF-8", 500, "Internal Server Error", null, null));
		assertTrue(failed.isFinishing());
		assertTrue(ShadowToast.showedToast("if you not certify, you will not see history"));
	}

	@Test
	public void otherHostsOpenOutsideAndPageSavesCode() {
		// Clears the singleton so the helper is built again for this test's context before the row
		// count is taken.
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
		OtherWebViewActivity page = open();
		WebViewClient client = shadowOf(page.webView).getWebViewClient();
		// false lets the WebView load the same-host page itself. true means the activity handled
		// the link, here by starting a view intent for b.example.
		assertFalse(client.shouldOverrideUrlLoading(page.webView, "https://a.example/y"));
		assertTrue(client.shouldOverrideUrlLoading(page.webView, "https://b.example/"));
		assertEquals("https://b.example/", shadowOf(page).getNextStartedActivity().getDataString());

		// With checkActivities(true), startActivity throws when no activity resolves the intent,
		// so the market link must still be handled without an exception.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(page.webView, "market://details?id=x"));

		((WebViewJSInterface) shadowOf(page.webView).getJavascriptInterface("Mobile")).saveMobileDB("Rurl:U:https://a.example/x;code:cknb_pub;");
		assertEquals(1, DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(page).getReadableDatabase(), "history_table"));
	}
}
