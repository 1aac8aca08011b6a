/*
 * Robolectric tests of the result screen. open reproduces what the scan screen leaves before
 * starting it: the static ResultState fields, ScanActivity.resultUrl and the LAT/LON extras. The
 * tests then drive the screen's handler, its chrome client's onJsAlert, the Mobile interface, the
 * web view client's link handling and the certificate popup, checking loads, toasts, dialogs,
 * started intents and history rows.
 */
package com.welnorex.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welnorex.R;
import com.welnorex.database.DatabaseHelper;
import com.welnorex.scan.ScanActivity;
import com.welnorex.webviews.OtherWebViewActivity;
import com.welnorex.webviews.WebViewJSInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ResultWebChromActivityTest {
	private static final String URL = "https://a.example/p?srno=7";
	private static final String MARKED = "Rurl:U:https://a.example/p?srno=7;code:cknb_pub;";

	@Before
	@After
	public void forgetDatabase() {
		// Runs before and after each test, so no helper bound to a finished application carries
		// over into the next test.
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
	}

	/** What ScanActivity.showResult leaves behind and sends, for a QR code (2) read at 37.5/127.25. */
	private ResultWebChromActivity open(String codeUrl) {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A real encoded JPEG, so the decode in onCreate receives valid bytes.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		ResultState.resultText = "Hello code 7";
		ResultState.resultCode = 2;
		ResultState.resultBytes = jpeg.toByteArray();
		ScanActivity.resultUrl = codeUrl;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultWebChromActivity.class)
				.putExtra("LAT", 37.5).putExtra("LON", 127.25);
		return Robolectric.buildActivity(ResultWebChromActivity.class, intent).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Cursor rows(ResultWebChromActivity a) {
		// Ordered by _id, so the first row is the oldest.
		return DatabaseHelper.getInstance(a).getReadableDatabase().query("history_table", null, null, null, null, null, "_id");
	}

	@Test
	public void loadsCodeUrlWithLocationOnceReachableElseSaysSoAndShowsPlainText() {
		ResultWebChromActivity a = open(URL);
		assertEquals(View.VISIBLE, ResultWebChromActivity.progressView.getVisibility());
		String loaded = URL + "&lat=37.5&lon=127.25";
		// Posting the reply directly skips the network check; arg1 0 reports the network as
		// unreachable, so nothing loads and the toast appears.
		a.handler.sendMessage(Message.obtain(a.handler, 2, 0, 0, loaded));
		idle();
		assertNull(shadowOf(a.webView).getLastLoadedUrl());
		assertEquals(a.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
		// After the page-load callbacks and a reachable reply, the URL is loaded and the progress
		// view is gone.
		shadowOf(a.webView).performSuccessfulPageLoadClientCallbacks();
		a.handler.sendMessage(Message.obtain(a.handler, 2, 1, 0, loaded));
		idle();
		assertEquals(loaded, shadowOf(a.webView).getLastLoadedUrl());
		assertEquals(View.GONE, ResultWebChromActivity.progressView.getVisibility());

		ResultWebChromActivity text = open("");
		// An empty result URL skips the network and shows the result text directly.
		assertTrue(shadowOf(text.webView).getLastLoadDataWithBaseURL().data.contains("Hello code 7"));
		// With no page history, back returns to the scan screen and finishes this one.
		text.onBackPressed();
		assertEquals(ScanActivity.class.getName(), shadowOf(text).getNextStartedActivity().getComponent().getClassName());
		assertTrue(text.isFinishing());
	}

	@Test
	public void markedAlertOrSaveMobileDbStoresHistoryRowOtherAlertShowsDialog() {
		ResultWebChromActivity a = open("");
		JsResult result = new JsResult(r -> { });
		// A marked alert is consumed: onJsAlert returns true, the JsResult is confirmed, and one
		// row is saved with its result type taken from the Rurl prefix.
		assertTrue(shadowOf(a.webView).getWebChromeClient().onJsAlert(a.webView, URL, MARKED, result));
		assertTrue(result.getResult());
		Cursor c = rows(a);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("2", c.getString(c.getColumnIndexOrThrow("code_type")));
		assertEquals("Url", c.getString(c.getColumnIndexOrThrow("result_type")));
		assertEquals(MARKED, c.getString(c.getColumnIndexOrThrow("save_contents")));
		assertNotNull(c.getBlob(c.getColumnIndexOrThrow("image")));

		// Any other alert text shows as a dialog and saves nothing.
		shadowOf(a.webView).getWebChromeClient().onJsAlert(a.webView, URL, "Sold out", new JsResult(r -> { }));
		assertEquals("Sold out", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(1, rows(a).getCount());

		((WebViewJSInterface) shadowOf(a.webView).getJavascriptInterface("Mobile")).saveMobileDB(MARKED);
		// saveMobileDB on the Mobile interface stores the same text directly, adding a second row.
		assertEquals(2, rows(a).getCount());
	}

	/** Follows the link as a WebResourceRequest, as the WebView does, then as a plain string; both open the same. */
	private static Intent follow(ResultWebChromActivity a, String link) {
		// Both overloads must claim the link and start the same intent. toUri(0) compares action,
		// data and extras as one string, and null is allowed only when both sides are null.
		WebViewClient client = shadowOf(a.webView).getWebViewClient();
		assertTrue(link, client.shouldOverrideUrlLoading(a.webView, request(link)));
		idle();
		Intent first = shadowOf(a).getNextStartedActivity();
		assertTrue(link, client.shouldOverrideUrlLoading(a.webView, link));
		idle();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(link, first == null ? null : first.toUri(0), next == null ? null : next.toUri(0));
		return next;
	}

	private static WebResourceRequest request(String link) {
		// The dynamic proxy answers every method with the parsed link, which suits getUrl.
		return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
				new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(link));
	}

	@Test
	public void pageLinksOpenDialerMailSmsContactsStoreOrReloadResult() throws Exception {
		ResultWebChromActivity a = open("");
		Intent dial = follow(a, "tel:0101234");
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0101234", dial.getDataString());
		Intent mail = follow(a, "mailto:a@b.example");
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:a@b.example", mail.getDataString());
		// Every SMS form ends as smsto:010; a length over 9 picks the forms with a body, since
		// "sms:010;hi" is 10 characters while "smsto:010" is exactly 9.
		for (String sms : new String[] {"sms:010;hi;", "smsto:010:hi:", "sms:010;hi", "smsto:010:hi", "sms:010", "smsto:010"}) {
			Intent send = follow(a, sms);
			assertEquals(Intent.ACTION_SENDTO, send.getAction());
			assertEquals("smsto:010", send.getDataString());
			assertEquals(sms.length() > 9 ? "hi" : "", send.getStringExtra("sms_body"));
		}
		// A vcard link starts nothing until the save dialog is confirmed.
		assertNull(follow(a, "vcard:N:Kim;TEL:0101234;EMAIL:k@a.example;"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent contact = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, contact.getAction());
		assertEquals("Kim", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
		// TEL fills SECONDARY_PHONE, not PHONE.
		assertEquals("0101234", contact.getStringExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE));
		assertEquals("k@a.example", contact.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
		// Without a trailing ';' the last field is still read.
		assertNull(follow(a, "vcard:N:Lee;TEL:0109999"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("0109999", shadowOf(a).getNextStartedActivity().getStringExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE));
		Intent store = follow(a, "market://details?id=x");
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=x", store.getDataString());
		// A link with a bare '%' is not claimed, so the web view loads it itself.
		assertFalse(shadowOf(a.webView).getWebViewClient().shouldOverrideUrlLoading(a.webView, request("https://a.example/100%")));
		assertFalse(shadowOf(a.webView).getWebViewClient().shouldOverrideUrlLoading(a.webView, "https://a.example/100%"));

		// loadResult hands the link, with the location, to NetworkClient, which answers to the screen's handler
		BlockingQueue<Object> sent = new LinkedBlockingQueue<>();
		Handler screen = a.handler;
		// The replacement handler records each message's obj and forwards it; this works because
		// loadResult reads the handler field at call time.
		a.handler = new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
				sent.add(msg.obj);
				return screen.sendMessageAtTime(msg, uptimeMillis);
			}
		};
		// A result link is claimed but starts no activity; it becomes resultUrl and goes through
		// loadResult.
		assertNull(follow(a, "https://a.example/qr.do?x=1"));
		assertEquals("https://a.example/qr.do?x=1", a.resultUrl);
		// poll waits because the reply arrives asynchronously; its obj is the URL with the
		// location appended.
		assertEquals("https://a.example/qr.do?x=1&lat=37.5&lon=127.25", sent.poll(30, TimeUnit.SECONDS));

		// with no store app on the device, the link is taken and nothing opens
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// checkActivities makes starting an unresolvable intent throw ActivityNotFoundException,
		// so follow passing here shows the client catches it and still claims the link.
		assertNull(follow(a, "market://details?id=x"));
	}

	@Test
	public void certificatePopupOfBothWebViewsProceedsOrCancels() {
		ResultWebChromActivity a = open("");
		List<String> calls = new ArrayList<>();
		// Records each answer, so the order proceed, cancel, proceed, cancel proves each button
		// reached the handler once.
		SslErrorHandler handler = new SslErrorHandler() {
			@Override
			public void proceed() {
				calls.add("proceed");
			}

			@Override
			public void cancel() {
				calls.add("cancel");
			}
		};
		SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("a.example", "ca", new Date(), new Date()), URL);
		Intent otherIntent = new Intent(a, OtherWebViewActivity.class).putExtra("url", URL);
		OtherWebViewActivity other = Robolectric.buildActivity(OtherWebViewActivity.class, otherIntent).setup().get();
		// Both the result screen and OtherWebViewActivity must show the same non-cancelable popup,
		// where positive calls proceed and negative calls cancel.
		for (WebView view : new WebView[] {a.webView, other.findViewById(R.id.webview)}) {
			for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
				shadowOf(view).getWebViewClient().onReceivedSslError(view, handler, error);
				AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
				assertFalse(shadowOf(popup).isCancelable());
				popup.getButton(button).performClick();
				idle();
			}
		}
		assertEquals(Arrays.asList("proceed", "cancel", "proceed", "cancel"), calls);
	}
}
