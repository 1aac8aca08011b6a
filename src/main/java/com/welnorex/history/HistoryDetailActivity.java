/*
 * Shows one saved scan result in detail and offers one action for it. onCreate rebuilds a
 * HistoryItem from the launching intent's "g_" extras. bindViews then looks up the layout's views
 * and calls bindResult, which fills the header and picks one show method by resultType to fill up
 * to nine labelled rows. The event button calls performEventAction, which picks by the same
 * resultType a system intent, a contact-save dialog or a URL chooser; for URL entries with a code
 * type other than 1 it relies on historyItem.urls, which showUrlList fills during binding. A
 * WebView gets a JavaScript interface named "Mobile" at bind time and again after each action.
 */
package com.welnorex.history;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Intents;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnorex.R;
import com.welnorex.database.model.HistoryItem;
import com.welnorex.result.QrResultParser;
import com.welnorex.utills.ImageUtils;
import com.welnorex.utills.StringUtils;
import com.welnorex.webviews.OtherWebViewActivity;
import com.welnorex.webviews.WebViewJSInterface;

import java.util.ArrayList;
import java.util.List;

public class HistoryDetailActivity extends Activity {

	public WebView webView;

	/**
	 * Built in onCreate from intent extras and read by every show and action method; showUrlList
	 * also replaces its urls list.
	 */
	private HistoryItem historyItem = null;

	private ImageView photoImage = null;
	private TextView codeTypeText = null;
	private TextView resultTypeText = null;
	private TextView dateText = null;

	private TextView midTitleText = null;

	/**
	 * Nine numbered rows, each a container, a title and a contents text. Show methods toggle the
	 * containers; single-value types put the value in the title and hide the contents view.
	 */
	private LinearLayout contentsContainer01 = null;
	private TextView contentsTitle01 = null;
	private TextView contentsContents01 = null;

	private LinearLayout contentsContainer02 = null;
	private TextView contentsTitle02 = null;
	private TextView contentsContents02 = null;

	private LinearLayout contentsContainer03 = null;
	private TextView contentsTitle03 = null;
	private TextView contentsContents03 = null;

	private LinearLayout contentsContainer04 = null;
	private TextView contentsTitle04 = null;
	private TextView contentsContents04 = null;

	private LinearLayout contentsContainer05 = null;
	private TextView contentsTitle05 = null;
	private TextView contentsContents05 = null;

	private LinearLayout contentsContainer06 = null;
	private TextView contentsTitle06 = null;
	private TextView contentsContents06 = null;

	private LinearLayout contentsContainer07 = null;
	private TextView contentsTitle07 = null;
	private TextView contentsContents07 = null;

	private LinearLayout contentsContainer08 = null;
	private TextView contentsTitle08 = null;
	private TextView contentsContents08 = null;

	private LinearLayout contentsContainer09 = null;
	private TextView contentsTitle09 = null;
	private TextView contentsContents09 = null;

	private RelativeLayout bottomBtnArea = null;

	private Button eventButton = null;
	private ImageView eventButtonImage = null;
	private Button backButton = null;

	/**
	 * Kept in a field so cancelListener can dismiss the dialog that showSaveAddressDialog created.
	 */
	private AlertDialog vcardSaveDialog = null;

	private AlertDialog urlListDialog = null;

	private void finishActivity() {
		this.finish();
	}

	/**
	 * pos indexes historyItem.urls in the order showUrlList added them, which is also the order of
	 * the chooser items.
	 */
	private void openUrlAt(int pos) {
		openWebPage(historyItem.urls.get(pos));
	}

	/**
	 * Opens the page in the app's own web view activity and passes the address under the "url"
	 * extra.
	 */
	private void openWebPage(String url) {
		Intent intent = new Intent(HistoryDetailActivity.this, OtherWebViewActivity.class);
		intent.putExtra("url", url);
		startActivity(intent);
	}

	/**
	 * Shared by the back button and the event button and dispatched by view id; both are
	 * registered in bindViews.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.back_btn) {
				finishActivity();
			} else if (v.getId() == R.id.event_button) {
				performEventAction();
			}

		}

	};

	/**
	 * Positive button of the vCard dialog; it hands the stored vCard fields to the system contact
	 * editor.
	 */
	private DialogInterface.OnClickListener saveContactListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			insertContact();
		}

	};

	private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			vcardSaveDialog.dismiss();
		}

	};

	/**
	 * Must run after setContentView, since every lookup targets the inflated layout. It ends with
	 * bindResult, so all view fields are set before any show method uses them.
	 */
	private void bindViews() {
		photoImage = (ImageView)findViewById(R.id.photo_img);
		codeTypeText = (TextView)findViewById(R.id.code_type_text);
		resultTypeText = (TextView)findViewById(R.id.result_type_text);
		dateText = (TextView)findViewById(R.id.date_text);

		midTitleText = (TextView)findViewById(R.id.mid_title_text);

		contentsContainer01 = (LinearLayout)findViewById(R.id.contents_text_container_01);
		contentsTitle01 = (TextView)findViewById(R.id.contents_text_title_01);
		contentsContents01 = (TextView)findViewById(R.id.contents_text_contents_01);

		contentsContainer02 = (LinearLayout)findViewById(R.id.contents_text_container_02);
		contentsTitle02 = (TextView)findViewById(R.id.contents_text_title_02);
		contentsContents02 = (TextView)findViewById(R.id.contents_text_contents_02);

		contentsContainer03 = (LinearLayout)findViewById(R.id.contents_text_container_03);
		contentsTitle03 = (TextView)findViewById(R.id.contents_text_title_03);
		contentsContents03 = (TextView)findViewById(R.id.contents_text_contents_03);

		contentsContainer04 = (LinearLayout)findViewById(R.id.contents_text_container_04);
		contentsTitle04 = (TextView)findViewById(R.id.contents_text_title_04);
		contentsContents04 = (TextView)findViewById(R.id.contents_text_contents_04);

		contentsContainer05 = (LinearLayout)findViewById(R.id.contents_text_container_05);
		contentsTitle05 = (TextView)findViewById(R.id.contents_text_title_05);
		contentsContents05 = (TextView)findViewById(R.id.contents_text_contents_05);

		contentsContainer06 = (LinearLayout)findViewById(R.id.contents_text_container_06);
		contentsTitle06 = (TextView)findViewById(R.id.contents_text_title_06);
		contentsContents06 = (TextView)findViewById(R.id.contents_text_contents_06);

		contentsContainer07 = (LinearLayout)findViewById(R.id.contents_text_container_07);
		contentsTitle07 = (TextView)findViewById(R.id.contents_text_title_07);
		contentsContents07 = (TextView)findViewById(R.id.contents_text_contents_07);

		contentsContainer08 = (LinearLayout)findViewById(R.id.contents_text_container_08);
		contentsTitle08 = (TextView)findViewById(R.id.contents_text_title_08);
		contentsContents08 = (TextView)findViewById(R.id.contents_text_contents_08);

		contentsContainer09 = (LinearLayout)findViewById(R.id.contents_text_container_09);
		contentsTitle09 = (TextView)findViewById(R.id.contents_text_title_09);
		contentsContents09 = (TextView)findViewById(R.id.contents_text_contents_09);

		bottomBtnArea = (RelativeLayout)findViewById(R.id.bottom_btn_area);
		eventButton = (Button)findViewById(R.id.event_button);
		eventButtonImage = (ImageView)findViewById(R.id.event_button_img);

		eventButton.setOnClickListener(clickListener);
		backButton = (Button)findViewById(R.id.back_btn);
		backButton.setOnClickListener(clickListener);
		webView = (WebView)findViewById(R.id.webview);

		// Registers the interface as soon as the WebView is found, before any action runs.
		registerJsInterface(new WebViewJSInterface(this), "Mobile");

		bindResult();

	}

	/**
	 * Header titles match resultType ignoring case, but the show method is chosen by exact match.
	 * A value like "url" therefore gets a header title but no rows, and "SerialNumber" gets rows
	 * but an empty header title.
	 */
	private void bindResult() {
		photoImage.setImageBitmap(historyItem.image);
		codeTypeText.setText(QrResultParser.getQrTypeName(historyItem.codeType));
		String resultTypeId = historyItem.resultType;
		String resultType = "";
		if (resultTypeId.equalsIgnoreCase("Vcard")) {
			resultType = getString(R.string.title_vcard);
		} else if (resultTypeId.equalsIgnoreCase("Email")) {
			resultType = getString(R.string.title_email);
		} else if (resultTypeId.equalsIgnoreCase("Gps")) {
			resultType = getString(R.string.title_gps);
		} else if (resultTypeId.equalsIgnoreCase("Tel")) {
			resultType = getString(R.string.title_tel);
		} else if (resultTypeId.equalsIgnoreCase("Sms")) {
			resultType = getString(R.string.title_sms);
		} else if (resultTypeId.equalsIgnoreCase("Url")) {
			resultType = getString(R.string.title_url);
		} else if (resultTypeId.equalsIgnoreCase("Message")) {
			resultType = getString(R.string.title_message);
		}
		resultTypeText.setText(resultType);
		String date = historyItem.saveTime.replace("-", " ");
		dateText.setText(date);

		if (resultTypeId.equals("Vcard")) {
			showVcard();
		} else if (resultTypeId.equals("Email")) {
			showEmail();
		} else if (resultTypeId.equals("Gps")) {
			showGps();
		} else if (resultTypeId.equals("Tel")) {
			showTel();
		} else if (resultTypeId.equals("Sms")) {
			showSms();
		} else if (resultTypeId.equals("Url")) {
			// A code type of 1 shows contents as a single URL. Any other code type parses contents
			// as a list of "U:" entries and fills historyItem.urls, which performEventAction needs
			// later.
			if (historyItem.codeType == 1) {
				showUrl();
			} else {
				showUrlList();
			}
		} else if (resultTypeId.equals("Message")) {
			showMessage();
		} else if (resultTypeId.equals("SerialNumber")) {
			showSerialNumber();
		}
	}

	/**
	 * Each of the nine vCard fields fills its own numbered row when it is non-empty and hides that
	 * row otherwise, so the rows keep a fixed order with gaps collapsed.
	 */
	private void showVcard() {
		midTitleText.setText(R.string.title_vcard);
		bottomBtnArea.setVisibility(View.VISIBLE);
		eventButtonImage.setBackgroundResource(R.drawable.result_01);

		if (StringUtils.isNotEmpty(historyItem.vcardName)) {
			contentsContainer01.setVisibility(View.VISIBLE);
			contentsTitle01.setText("NAME : ");
			contentsContents01.setText(historyItem.vcardName);
		} else {
			contentsContainer01.setVisibility(View.GONE);
		}
		if (StringUtils.isNotEmpty(historyItem.vcardCompany)) {
			contentsContainer02.setVisibility(View.VISIBLE);
			contentsTitle02.setText("COMPANY : ");
			contentsContents02.setText(historyItem.vcardCompany);
		} else {
			contentsContainer02.setVisibility(View.GONE);
		}
		if (StringUtils.isNotEmpty(historyItem.vcardHandPhone)) {
			contentsContainer03.setVisibility(View.VISIBLE);
			contentsTitle03.setText("PHONE : ");
			contentsContents03.setText(historyItem.vcardHandPhone);
		} else {
			contentsContainer03.setVisibility(View.GONE);
		}
		if (StringUtils.isNotEmpty(historyItem.vcardTel)) {
			contentsContainer04.setVisibility(View.VISIBLE);
			contentsTitle04.setText("TEL : ");
			contentsContents04.setText(historyItem.vcardTel);
		} else {
			contentsContainer04.setVisibility(View.GONE);
		}
		if (StringUtils.isNotEmpty(historyItem.vcardFax)) {
			contentsContainer05.setVisibility(View.VISIBLE);
			contentsTitle05.setText("FAX : ");
			contentsContents05.setText(historyItem.vcardFax);
		} else {
			contentsContainer05.setVisibility(View.GONE);
		}
		if (StringUtils.isNotEmpty(historyItem.vcardEmail)) {
			contentsContainer06.setVisibility(View.VISIBLE);
			contentsTitle06.setText("MAIL : ");
			contentsContents06.setText(historyItem.vcardEmail);
		} else {
			contentsContainer06.setVisibility(View.GONE);
		}
		if (StringUtils.isNotEmpty(historyItem.vcardAddress)) {
			contentsContainer07.setVisibility(View.VISIBLE);
			contentsTitle07.setText("ADDRESS : ");
			contentsContents07.setText(historyItem.vcardAddress);
		} else {
			contentsContainer07.setVisibility(View.GONE);
		}
		if (StringUtils.isNotEmpty(historyItem.vcardUrl)) {
			contentsContainer08.setVisibility(View.VISIBLE);
			contentsTitle08.setText("URL : ");
			contentsContents08.setText(historyItem.vcardUrl);
		} else {
			contentsContainer08.setVisibility(View.GONE);
		}
		if (StringUtils.isNotEmpty(historyItem.vcardNote)) {
			contentsContainer09.setVisibility(View.VISIBLE);
			contentsTitle09.setText("NOTE : ");
			contentsContents09.setText(historyItem.vcardNote);
		} else {
			contentsContainer09.setVisibility(View.GONE);
		}
	}

	/**
	 * Single-value layout: the address becomes row one's title, its contents text is hidden, and
	 * the other rows keep their layout state.
	 */
	private void showEmail() {
		midTitleText.setText(R.string.title_email);
		bottomBtnArea.setVisibility(View.VISIBLE);
		eventButtonImage.setBackgroundResource(R.drawable.result_04);

		if (StringUtils.isNotEmpty(historyItem.emailUrl)) {
			contentsContainer01.setVisibility(View.VISIBLE);
			contentsTitle01.setText(historyItem.emailUrl);
			contentsContents01.setVisibility(View.GONE);
		} else {
			contentsContainer01.setVisibility(View.GONE);
		}
	}

	private void showGps() {
		midTitleText.setText(R.string.title_gps);
		bottomBtnArea.setVisibility(View.VISIBLE);
		eventButtonImage.setBackgroundResource(R.drawable.result_02);

		if (StringUtils.isNotEmpty(historyItem.gpsLatitude)) {
			contentsContainer01.setVisibility(View.VISIBLE);
			// Only latitude decides whether the row shows; longitude is appended as it is, so
			// "35.1" and "139.2" display as "35.1,139.2".
			contentsTitle01.setText(historyItem.gpsLatitude + "," + historyItem.gpsLongitude);
			contentsContents01.setVisibility(View.GONE);
		} else {
			contentsContainer01.setVisibility(View.GONE);
		}
	}

	private void showTel() {
		midTitleText.setText(R.string.title_tel);
		bottomBtnArea.setVisibility(View.VISIBLE);
		eventButtonImage.setBackgroundResource(R.drawable.result_06);

		if (StringUtils.isNotEmpty(historyItem.telNumber)) {
			contentsContainer01.setVisibility(View.VISIBLE);
			contentsTitle01.setText(historyItem.telNumber);
			contentsContents01.setVisibility(View.GONE);
		} else {
			contentsContainer01.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the stored contents as the only URL row; performEventAction opens the same contents
	 * string directly.
	 */
	private void showUrl() {
		midTitleText.setText(R.string.title_url);
		bottomBtnArea.setVisibility(View.VISIBLE);
		eventButtonImage.setBackgroundResource(R.drawable.result_05);

		if (StringUtils.isNotEmpty(historyItem.contents)) {
			contentsContainer01.setVisibility(View.VISIBLE);
			contentsTitle01.setText(historyItem.contents);
			contentsContents01.setVisibility(View.GONE);
		} else {
			contentsContainer01.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds historyItem.urls from contents and shows at most five of them in rows one to five.
	 * performEventAction later decides between the chooser and a direct open from the size of this
	 * list.
	 */
	private void showUrlList() {
		midTitleText.setText(R.string.title_url);
		eventButtonImage.setBackgroundResource(R.drawable.result_05);
		bottomBtnArea.setVisibility(View.VISIBLE);
		// A fresh list means urls holds only the entries from this parse.
		historyItem.urls = new ArrayList<String>();

		// Only five rows are wired; any further URLs still go into urls and so reach the chooser.
		List<LinearLayout> containerList = new ArrayList<LinearLayout>();
		containerList.add(contentsContainer01);
		containerList.add(contentsContainer02);
		containerList.add(contentsContainer03);
		containerList.add(contentsContainer04);
		containerList.add(contentsContainer05);

		List<TextView> titleList = new ArrayList<TextView>();
		titleList.add(contentsTitle01);
		titleList.add(contentsTitle02);
		titleList.add(contentsTitle03);
		titleList.add(contentsTitle04);
		titleList.add(contentsTitle05);

		List<TextView> contentsList = new ArrayList<TextView>();
		contentsList.add(contentsContents01);
		contentsList.add(contentsContents02);
		contentsList.add(contentsContents03);
		contentsList.add(contentsContents04);
		contentsList.add(contentsContents05);

		String rawUrl = historyItem.contents;

		// Count the "U:" entries, each terminated by ";"
		int startUrl = rawUrl.indexOf("U:");
		int count = 0;
		// Counting stops at the first "U:" that has no ";" after it. Tracing "U:a;U:b": a "U:" at
		// 0, its ";" at 3, another "U:" at 4, then no ";" after 4, so count is 2.
		while (startUrl != -1) {
			count++;
			int endUrl = rawUrl.indexOf(";", startUrl);
			startUrl = endUrl == -1 ? -1 : rawUrl.indexOf("U:", endUrl);
		}

		int startTagIdx = -1;
		for (int i = 0; i < count; i++) {
			// The search resumes one past the previous terminator. For "U:a;U:b" the first pass
			// reads "a" from index 2 to 3, and the second starts at 4 and reads "b".
			int localStartIdx = rawUrl.indexOf("U:", startTagIdx + 1);
			int localEndTagIdx = rawUrl.indexOf(";", localStartIdx);
			// The last entry may lack its ";", so it runs to the end of the string.
			if (localEndTagIdx == -1)
				localEndTagIdx = rawUrl.length();
			String url = rawUrl.substring(localStartIdx + 2, localEndTagIdx);
			// Add current Url:
			String dispUrl = url;
			if (dispUrl.contains("srno=")) {
				// Trimming to the part after "srno=" affects only the row text; urls keeps the
				// full address for opening.
				dispUrl = dispUrl.split("srno=", -1)[1];
			}
			historyItem.urls.add(url);
			// Set data in ui (five rows; the chooser lists every URL):
			if (i < containerList.size()) {
				containerList.get(i).setVisibility(View.VISIBLE);
				// Set serial number as title:
				titleList.get(i).setText(dispUrl);
				contentsList.get(i).setVisibility(View.GONE);
			}
			startTagIdx = localEndTagIdx;
		}
	}

	/**
	 * Both rows depend only on the phone number; the note row shows whenever a number exists, even
	 * if the note is empty.
	 */
	private void showSms() {
		midTitleText.setText(R.string.title_sms);
		bottomBtnArea.setVisibility(View.VISIBLE);
		eventButtonImage.setBackgroundResource(R.drawable.result_03);

		if (StringUtils.isNotEmpty(historyItem.smsTel)) {
			contentsContainer01.setVisibility(View.VISIBLE);
			contentsTitle01.setText("PHONE : ");
			contentsContents01.setText(historyItem.smsTel);

			contentsContainer02.setVisibility(View.VISIBLE);
			contentsTitle02.setText("NOTE : ");
			contentsContents02.setText(historyItem.smsNote);

		} else {
			contentsContainer01.setVisibility(View.GONE);
			contentsContainer02.setVisibility(View.GONE);
		}
	}

	/**
	 * Plain messages have no action, so the button area is hidden.
	 */
	private void showMessage() {
		midTitleText.setText(R.string.title_message);
		bottomBtnArea.setVisibility(View.GONE);

		if (StringUtils.isNotEmpty(historyItem.messageNote)) {
			contentsContainer01.setVisibility(View.VISIBLE);
			contentsTitle01.setText(historyItem.messageNote);
			contentsContents01.setVisibility(View.GONE);
		} else {
			contentsContainer01.setVisibility(View.GONE);
		}
	}

	/**
	 * Reuses the message title and the URL button image, and shows contents unchanged; the action
	 * searches for that text on the web.
	 */
	private void showSerialNumber() {
		midTitleText.setText(R.string.title_message);
		bottomBtnArea.setVisibility(View.VISIBLE);
		eventButtonImage.setBackgroundResource(R.drawable.result_05);

		if (StringUtils.isNotEmpty(historyItem.contents)) {
			contentsContainer01.setVisibility(View.VISIBLE);
			contentsTitle01.setText(historyItem.contents);
			contentsContents01.setVisibility(View.GONE);
		} else {
			contentsContainer01.setVisibility(View.GONE);
		}
	}

	/**
	 * Dispatches on exact resultType like bindResult, so a type that bindResult showed no rows for
	 * also gets no action here.
	 */
	private void performEventAction() {
		String resultTypeId = historyItem.resultType;
		if (resultTypeId.equals("Vcard")) {
			showSaveAddressDialog();
		} else if (resultTypeId.equals("Email")) {
			// Opens a mail composer addressed to the stored address through a mailto: URI.
			Uri uri = Uri.parse("mailto:" + historyItem.emailUrl);
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			startActivity(intent);
		} else if (resultTypeId.equals("Gps")) {
			// Coordinates go into the maps query without encoding, e.g. q=35.1,139.2.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/maps?q="+historyItem.gpsLatitude+","+historyItem.gpsLongitude));
			startActivity(i);
		} else if (resultTypeId.equals("Tel")) {
			// ACTION_DIAL only fills in the dialer; the user still places the call.
			Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + historyItem.telNumber));
			startActivity(i);
		} else if (resultTypeId.equals("Sms")) {
			Uri uri = Uri.parse("smsto:" + historyItem.smsTel);
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			// The note is passed as the message text under the "sms_body" extra.
			intent.putExtra("sms_body", historyItem.smsNote);
			startActivity(intent);
		} else if (resultTypeId.equals("Url")) {
			String url = null;
			// A code type of 1 opens contents directly. Otherwise the list from showUrlList is
			// used: more than one entry opens the chooser, exactly one opens at once, and an empty
			// list does nothing.
			if (historyItem.codeType == 1) {
				url = historyItem.contents;
				openWebPage(url);
			} else {
				if (historyItem.urls.size() > 1) {
					showUrlChooser();
				} else if (historyItem.urls.size() == 1) {
					url = historyItem.urls.get(0);
					openWebPage(url);
				}
			}
		} else if (resultTypeId.equals("Message")) {
			// No action for plain messages
		} else if (resultTypeId.equals("SerialNumber")) {
			// The serial text is encoded into the query.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q=" + Uri.encode(historyItem.contents)));
			startActivity(i);
		}
		// Register javascript interface to be able
		// to access java methods from JavaScript
		registerJsInterface(new WebViewJSInterface(this), "Mobile");
	}

	/**
	 * Theme by API level: 23 and up uses the light device-default alert theme, 14 to 22 the dark
	 * device-default theme, and below 14 the plain builder. The dialog can't be cancelled by
	 * tapping outside, so the user must press save or cancel.
	 */
	private void showSaveAddressDialog() {
		AlertDialog.Builder builder = null;
		if (Build.VERSION.SDK_INT >= 14) {
			if (Build.VERSION.SDK_INT >= 23) {
				builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
			}else{
				builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			}
		}else{
			builder = new AlertDialog.Builder(this);
		}
		builder.setCancelable(false);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(R.string.history_detail_save_address);
		builder.setPositiveButton(R.string.history_detail_save, saveContactListener);
		builder.setNegativeButton(R.string.history_detail_cancel, cancelListener);
		vcardSaveDialog = builder.create();
		vcardSaveDialog.setTitle(R.string.history_detail_address_save);
		vcardSaveDialog.show();
	}

	/**
	 * Opens the system contact editor prefilled: hand phone as mobile, tel as work, fax as work
	 * fax, and email as work. Company, address and URL are not passed, so they appear only on this
	 * screen.
	 */
	private void insertContact() {
		Intent intent = new Intent(Intents.Insert.ACTION);
		intent.setType(android.provider.ContactsContract.Contacts.CONTENT_TYPE);

		intent.putExtra(Intents.Insert.NAME, historyItem.vcardName);
		intent.putExtra(Intents.Insert.PHONE, historyItem.vcardHandPhone);
		intent.putExtra(Intents.Insert.PHONE_TYPE, Phone.TYPE_MOBILE);

		intent.putExtra(Intents.Insert.SECONDARY_PHONE, historyItem.vcardTel);
		intent.putExtra(Intents.Insert.SECONDARY_PHONE_TYPE, Phone.TYPE_WORK);

		intent.putExtra(Intents.Insert.TERTIARY_PHONE, historyItem.vcardFax);
		intent.putExtra(Intents.Insert.TERTIARY_PHONE_TYPE, Phone.TYPE_FAX_WORK);

		intent.putExtra(Intents.Insert.EMAIL, historyItem.vcardEmail);
		intent.putExtra(Intents.Insert.EMAIL_TYPE, CommonDataKinds.Email.TYPE_WORK);

		intent.putExtra(Intents.Insert.NOTES, historyItem.vcardNote);

		HistoryDetailActivity.this.startActivity(intent);
	}

	/**
	 * Items appear in urls order, so the tapped index maps straight back to a URL through
	 * openUrlAt.
	 */
	private void showUrlChooser() {
		String[] urlList = new String[historyItem.urls.size()];
		urlList = historyItem.urls.toArray(urlList);
		AlertDialog.Builder builder = null;
		if (Build.VERSION.SDK_INT >= 14) {
			if (Build.VERSION.SDK_INT >= 23) {
				builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
			}else{
				builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			}
		}else{
			builder = new AlertDialog.Builder(this);
		}
		builder.setCancelable(false);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle("WebPage");
		builder.setItems(urlList, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				openUrlAt(which);
			}
		});
		urlListDialog = builder.create();
		urlListDialog.show();
	}

	/**
	 * Removing the name first replaces any object registered earlier under it, so repeated calls
	 * from bindViews and performEventAction leave one interface per name.
	 */
	@SuppressLint("JavascriptInterface")
	public void registerJsInterface(Object jsInterface, String name) {
		webView.removeJavascriptInterface(name);
		webView.addJavascriptInterface(jsInterface, name);
		Log.d("JSINterface", "+++++++++++++++++++++");
	}

	/**
	 * Back just finishes this activity; onKeyDown does the same for the back key.
	 */
	@Override
	public void onBackPressed() {
		finishActivity();
	}

	/**
	 * The layout is set before bindViews, which runs only after every extra is copied, because
	 * bindResult reads the item at once. Missing int extras default to 0 and missing string extras
	 * come back null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_detail_activity1);
		historyItem = new HistoryItem();
		Intent i = getIntent();
		historyItem.id = i.getIntExtra("g_id", 0);
		historyItem.codeType = i.getIntExtra("g_codeType", 0);
		byte[] imageBinary = i.getByteArrayExtra("g_image");
		// The thumbnail arrives as bytes in "g_image" and is decoded here into the bitmap shown in
		// photoImage.
		historyItem.image = ImageUtils.decodeBytes(imageBinary);
		historyItem.resultType = i.getStringExtra("g_resultType");
		historyItem.saveTime = i.getStringExtra("g_saveTime");
		historyItem.contents = i.getStringExtra("g_contents");
		historyItem.vcardName = i.getStringExtra("g_vcardName");
		historyItem.vcardCompany = i.getStringExtra("g_vcardCompany");
		historyItem.vcardTel = i.getStringExtra("g_vcardTel");
		historyItem.vcardEmail = i.getStringExtra("g_vcardEmail");
		historyItem.vcardAddress = i.getStringExtra("g_vcardAddress");
		historyItem.vcardUrl = i.getStringExtra("g_vcardUrl");
		historyItem.vcardNote = i.getStringExtra("g_vcardNote");
		historyItem.vcardHandPhone = i.getStringExtra("g_vcardHandPhone");
		historyItem.vcardFax = i.getStringExtra("g_vcardFax");
		historyItem.smsTel = i.getStringExtra("g_smsTel");
		historyItem.smsNote = i.getStringExtra("g_smsNote");
		historyItem.emailUrl = i.getStringExtra("g_emailUrl");
		historyItem.gpsLatitude = i.getStringExtra("g_gpsLatitude");
		historyItem.gpsLongitude = i.getStringExtra("g_gpsLongitude");
		historyItem.telNumber = i.getStringExtra("g_telNumber");
		historyItem.urlUrl = i.getStringExtra("g_urlUrl");
		historyItem.messageNote = i.getStringExtra("g_messageNote");
		bindViews();
	}

	/**
	 * The back key finishes the activity and reports the event handled; every other key goes to
	 * the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
