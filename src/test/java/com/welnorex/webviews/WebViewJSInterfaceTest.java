/*
 * Checks the Mobile JavaScript interface of ResultWebChromActivity. httpConnect turns a URL's
 * query into an encrypted gen= body and POSTs it to the URL's path. loadUrlWithTitleImag opens
 * OtherWebViewActivity with the image and url extras. A local HTTP server on the loopback address
 * records the request, so the body can be decrypted with the second AES key.
 */
package com.welnorex.webviews;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.welnorex.R;
import com.welnorex.result.ResultState;
import com.welnorex.result.ResultWebChromActivity;
import com.welnorex.scan.ScanActivity;
import com.welnorex.utills.TestAes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WebViewJSInterfaceTest {
	@Test
	public void httpConnectPostsEncryptedQueryAndLinkOpensOtherPage() throws Exception {
		// These static result fields are shared across tests, so they are set here before the page
		// is built.
		ResultState.resultText = "Hello";
		ResultState.resultCode = 2;
		ScanActivity.resultUrl = "";
		ResultWebChromActivity page = Robolectric.buildActivity(ResultWebChromActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ResultWebChromActivity.class)).setup().get();
		WebViewJSInterface mobile = (WebViewJSInterface) shadowOf((WebView) page.findViewById(R.id.webview)).getJavascriptInterface("Mobile");

		// Port 0 lets the system pick a free port, and backlog 0 uses the default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The handler runs on the server's thread. The latch's countDown and await make its writes
		// to got visible to this thread.
		String[] got = new String[2];
		CountDownLatch posted = new CountDownLatch(1);
		server.createContext("/", exchange -> {
			got[0] = exchange.getRequestMethod() + " " + exchange.getRequestURI();
			got[1] = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
			// -1 means the response has no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
			posted.countDown();
		});
		server.start();
		try {
			mobile.httpConnect("http://127.0.0.1:" + server.getAddress().getPort() + "/path?a=1&b=2");
			assertTrue(posted.await(10, TimeUnit.SECONDS));
		} finally {
			// stop(0) closes the server at once, even when the wait timed out.
			server.stop(0);
		}
		// The query is moved out of the URI, so only the path stays in the request line.
		assertEquals("POST /path", got[0]);
		assertTrue(got[1], got[1].startsWith("gen="));
		assertEquals("a=1&b=2", TestAes.decrypt(got[1].substring(4), page.getString(R.string.aes256key2)));

		mobile.loadUrlWithTitleImag("img", "https://a.example/x");
		Intent other = shadowOf(page).getNextStartedActivity();
		assertEquals(OtherWebViewActivity.class.getName(), other.getComponent().getClassName());
		assertEquals("img", other.getStringExtra("imgUrl"));
		assertEquals("https://a.example/x", other.getStringExtra("url"));
	}
}
