/*
 * Shows a modal dialog for a certificate error and passes the user's choice to the WebView's
 * SslErrorHandler. The positive button calls proceed and the negative one calls cancel. Build it
 * with the handler from onReceivedSslError and an Activity context, then call show.
 */
package com.welnorex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;

/**
 * Asks whether to go on to a page whose certificate is not trusted.
 */
public class SslAlertPopup {
	private SslErrorHandler handler;
	private Context context;

	public SslAlertPopup(SslErrorHandler handler, Context context, SslError error) {
		this.handler = handler;
		this.context = context;
	}

	public void show() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// With back presses and outside taps turned off, the dialog closes only through a button,
		// so the handler always gets exactly one answer.
		builder.setCancelable(false);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.ssl_title);
		builder.setMessage(R.string.ssl_message);
		builder.setPositiveButton(R.string.ssl_continue, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handler.proceed();
			}
		});
		builder.setNegativeButton(R.string.ssl_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				handler.cancel();
			}
		});
		builder.show();
	}
}
