/*
 * Shows one WebView page, taken from the "url" extra of the launching Intent, with back and close
 * buttons. onCreate finds the views, reads the extras and then calls setUpWebView. setUpWebView
 * turns off caching, installs PageWebViewClient and binds a WebViewJSInterface under the name
 * "Mobile" before loadPage runs, so page scripts can reach it from the first load.
 * PageWebViewClient sends store, PDF, APK and other-host links to outside apps, passes SSL errors
 * to SslAlertPopup and closes the activity on an HTTP 500.
 */
package com.welnorex.webviews;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.welnorex.R;
import com.welnorex.SslAlertPopup;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.net.ssl.HttpsURLConnection;

public class OtherWebViewActivity extends Activity {
	WebView webView;
	Button backButton, closeButton;
	Context context;
	String imageUrl, url;
	
	/**
	 * Removing the name first means calling this twice with the same name leaves only the newest
	 * object bound.
	 */
	@JavascriptInterface
	@SuppressLint("JavascriptInterface")
	public void registerJsInterface(Object object, String str) {
		webView.removeJavascriptInterface(str);
		webView.addJavascriptInterface(object, str);
		Log.d("JSINterface", "+++++++++++++++++++++");
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	void setUpWebView() {
		PageWebViewClient pageWebViewClient = new PageWebViewClient();
		webView.setWebViewClient(pageWebViewClient);
		WebSettings webSettings = this.webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setDomStorageEnabled(true);
		// The no-cache mode and the full cache clear together make each load fetch from the
		// network rather than reuse stored pages.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.clearCache(true);
		registerJsInterface(new WebViewJSInterface(this), "Mobile");
		loadPage();
	}
	void loadPage() {
		webView.loadUrl(url);
	}
	
	@Override
	public void onBackPressed() {
		// The on-screen back button also lands here, so both step back through page history and
		// only close the activity when there is none.
		if ( webView.canGoBack() )
			webView.goBack();
		else
			finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.result_web_activity);
		context = this;
		webView = (WebView) findViewById(R.id.webview);
		
		backButton = (Button) findViewById(R.id.back_btn);
		closeButton = (Button) findViewById(R.id.close_btn);
		View.OnClickListener btnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if ( view.getId() == R.id.back_btn )
					onBackPressed();
				else if ( view.getId() == R.id.close_btn )
					finish();
			}
		};
		backButton.setOnClickListener(btnClickListener);
		closeButton.setOnClickListener(btnClickListener);
		
		Intent intent = getIntent();
		imageUrl = intent.getStringExtra("imgUrl");
		// The url field must be set before setUpWebView, because loadPage and the host check in
		// shouldOverrideUrlLoading both read it.
		url = intent.getStringExtra("url");
		setUpWebView();
	}
	
	public class PageWebViewClient extends WebViewClient {
		/**
		 * Rewritten on each shouldOverrideUrlLoading call; if decoding throws
		 * UnsupportedEncodingException, it keeps the value from the previous call.
		 */
		private String decodedUrl;
		
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			setProgress(8);
			super.onPageFinished(view, url);
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// A scale of 1 percent, with the wide viewport set earlier, starts each page zoomed
			// out as far as the WebView allows.
			view.setInitialScale(1);
			setProgress(0);
		}
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			try {
				setProgress(8);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			// This fires for any resource of the page, not only the main document, so one failing
			// sub-request with status 500 shows the toast and closes the whole activity.
			int errorCode = errorResponse.getStatusCode();
			if ( errorCode == HttpsURLConnection.HTTP_INTERNAL_ERROR) {
				Toast.makeText(context, "if you not certify, you will not see history", Toast.LENGTH_SHORT).show();
				finish();
			} 
			super.onReceivedHttpError(view, request, errorResponse);
		}
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// super is not called because its default cancels the load; the popup gets the handler
			// and decides whether the load goes on.
			SslAlertPopup popup = new SslAlertPopup(handler, OtherWebViewActivity.this, error);
			popup.show();
		}
		@SuppressLint("SetJavaScriptEnabled")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				decodedUrl = URLDecoder.decode(url, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				decodedUrl = url;
			}
			// Intent "market://" 시작하는 Url들을 걸러 낸다.
			// Pages of another host open outside, away from the Mobile interface.
			String host = Uri.parse(url).getHost();
			if ( decodedUrl.startsWith("market://") || decodedUrl.startsWith("tstore://") || decodedUrl.startsWith("onestore://") || decodedUrl.endsWith(".pdf") || url.endsWith(".apk")
					|| (host != null && !host.equals(Uri.parse(OtherWebViewActivity.this.url).getHost())) ) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			}
			// For every other link the default result lets the WebView load it in place.
			return super.shouldOverrideUrlLoading(view, url);
		}
	}
}
