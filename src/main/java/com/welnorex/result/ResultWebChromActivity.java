/*
 * Shows what a scan produced. With a result URL it appends the scan coordinates, asks
 * NetworkClient to check reachability, and loads the page when the handler hears back; without one
 * it renders the decoded text as escaped HTML. Scan data comes from static fields left by the scan
 * screen (ResultState, ScanActivity.resultUrl) plus the LAT/LON extras, so those must be set
 * before this activity starts. Back walks the page history, then returns to a fresh scan screen.
 */
package com.welnorex.result;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.welnorex.R;
import com.welnorex.network.NetworkClient;
import com.welnorex.scan.ScanActivity;
import com.welnorex.utills.ImageUtils;
import com.welnorex.utills.StringUtils;
import com.welnorex.webviews.WebViewJSInterface;

/**
 * Shows the page of a scanned code. The page may save the scan to history through an alert or the
 * "Mobile" interface.
 */
public class ResultWebChromActivity extends Activity {
	/**
	 * Static, so it holds the view of whichever instance was created most recently.
	 */
	public static View progressView;
	public String resultUrl;
	public int scanMode;
	public int historySaveFlag;
	public boolean alertDisabled = false;
	public Bitmap scanImage = null;
	WebView webView;
	private double latitude, longitude;

	// what 2 comes from NetworkClient.checkConnectivityAsync with arg1 1 when the network answers
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any other message code is ignored; the handler is bound to the main looper because
			// it is created along with the activity.
			if (msg.what == 2) {
				if (msg.arg1 == 1)
					webView.loadUrl((String) msg.obj);
				else
					Toast.makeText(ResultWebChromActivity.this, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Loads resultUrl with the scan location once the network is found reachable.
	 */
	public void loadResult() {
		String url = Uri.parse(resultUrl).buildUpon()
				.appendQueryParameter("lat", String.valueOf(latitude))
				.appendQueryParameter("lon", String.valueOf(longitude))
				.build().toString();
		new NetworkClient(this, handler).checkConnectivityAsync(url);
	}

	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.result_chrom_activity);
		webView = (WebView) findViewById(R.id.webview);
		progressView = findViewById(R.id.progress_view);

		webView.setWebViewClient(new ResultWebViewClient(this, webView));
		webView.setWebChromeClient(new JsAlertChromeClient(this));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new WebViewJSInterface(this), "Mobile");

		scanMode = ResultState.resultCode;
		if (ResultState.resultBytes != null && ResultState.resultBytes.length > 0)
			scanImage = ImageUtils.decodeBytes(ResultState.resultBytes);

		Intent intent = getIntent();
		// Missing extras give 0, which is still appended to the URL.
		latitude = intent.getDoubleExtra("LAT", 0);
		longitude = intent.getDoubleExtra("LON", 0);
		resultUrl = ScanActivity.resultUrl;

		if (StringUtils.isNotEmpty(resultUrl)) {
			loadResult();
		} else {
			progressView.setVisibility(View.GONE);
			// Escaping makes the text show literally rather than as markup; the progress view is
			// hidden first because no network load will end it.
			webView.loadDataWithBaseURL(null, TextUtils.htmlEncode(ResultState.resultText), "text/html", "UTF-8", null);
		}
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			startActivity(new Intent(this, ScanActivity.class));
			finish();
		}
	}
}
